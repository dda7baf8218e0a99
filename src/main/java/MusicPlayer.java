import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// the game's sounds, played through javax.microedition.media
public final class MusicPlayer
{
	private final Player[] players;
	private int loaded;
	private boolean muted;

	public MusicPlayer(int slots) {
		players = new Player[slots];
	}

	// a handle for the sound in that resource; -1 where it can't be loaded or played here
	public int load(String path) {
		Player player = null;
		try {
			// the type follows the name: ".mid" is MIDI, any other name is taken as WAV
			player = Manager.createPlayer(getClass().getResourceAsStream(path), path.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
			player.realize();
			// handles are handed out in order; a load past the last slot throws here, so the
			// player is closed and -1 returned
			players[loaded] = player;
			return loaded++;
		} catch (Exception ex) {
			if (player != null) {
				player.close();
			}
			return -1;
		}
	}

	// loops 1 plays once, 0 until stopped
	public void play(int handle, int loops) {
		if (handle < 0 || muted) {
			return;
		}
		try {
			// stop and rewind first, so a sound that is still playing starts again from its
			// beginning
			players[handle].stop();
			players[handle].setMediaTime(0);
			// MMAPI takes -1 as loop forever and won't take 0, so 0 here is turned into -1
			players[handle].setLoopCount(loops == 0 ? -1 : loops);
			players[handle].start();
		} catch (Exception ex) {
		}
	}

	public void stop(int handle) {
		if (handle < 0) {
			return;
		}
		try {
			players[handle].stop();
		} catch (Exception ex) {
		}
	}

	public void stopAll() {
		for (int i = 0; i < loaded; i++) {
			stop(i);
		}
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
		// muting also silences what is playing; unmuting starts nothing again
		if (muted) {
			stopAll();
		}
	}
}
