import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet that the phone starts: it shows the game's canvas
public final class Init extends MIDlet
{
	protected void startApp() {
		if (SnakeGame.instance == null) {
			new SnakeGame(this, Display.getDisplay(this));
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
