import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// job 10: the gallery shows a placeholder until a picture is unlocked, then the pictures, left and right browse them
public class GalleryTest {
	@Test
	public void galleryBrowsesTheUnlockedPictures() throws Exception {
		Phone.start();
		Phone.toMenu();
		openGallery();
		// the mask keeps each channel's high four bits, so any shade with channels from 0x90 to
		// 0x9f passes
		assertEquals(0x909090, Phone.pixel(120, 134) & 0xf0f0f0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.show(3);

		// unlock them all with the cheat code, typed while the finished level waits
		Phone.finishLevelByCheat();
		// 6 2 3 3, then 5 to finish the level, then 7 to unlock all
		Phone.press(54, 50, 51, 51, 53, 55);
		assertEquals(31, SnakeGame.unlockedPictures);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.show(3);
		openGallery();
		int first = Phone.pixel(120, 134);
		Phone.press(Phone.RIGHT);
		Phone.show(5);
		// gives the next picture time to be shown before its pixel is read
		Thread.sleep(300);
		int second = Phone.pixel(120, 134);
		assertNotEquals(first, second);
		assertTrue(isPicture(first) && isPicture(second));
		Phone.press(Phone.LEFT);
		Thread.sleep(300);
		// left goes back to the same picture
		assertEquals(first, Phone.pixel(120, 134));
		Phone.press(Phone.FIRE);
		Phone.show(3);
	}

	private static void openGallery() throws Exception {
		Phone.menuTo("Gallery");
		Phone.press(Phone.FIRE);
		Phone.show(5);
	}

	/**
	 * a colour counts only if it equals a picture's colour exactly
	 */
	private static boolean isPicture(int color) {
		for (int picture : Phone.PICTURES) {
			if (picture == color) {
				return true;
			}
		}
		return false;
	}
}
