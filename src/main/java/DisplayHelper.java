import javax.microedition.lcdui.Display;

// the phone's backlight and vibration, through the Display
public final class DisplayHelper
{
	private static Display display;

	public DisplayHelper(Display display) {
		DisplayHelper.display = display;
	}

	public static void setBacklight(boolean on) {
		display.flashBacklight(on ? Integer.MAX_VALUE : 0);
	}

	public static void vibrate(int duration) {
		display.vibrate(duration);
	}
}
