/*
 * Starts a fresh English MIDlet, paints its splash into an off-screen image while automatic double
 * buffering is off, then presses a key and checks the main menu's title, item count, end labels
 * and icons.
 */
package norterio;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void splashThenKeyOpensMenuWithSevenItems() throws Exception {
		Phone.start("en");
		// a phone that does not double-buffer gets the splash through an off-screen image
		Presentation splash = Phone.current(Presentation.class);
		Phone.set(splash, "autoDoubleBuffered", false);
		// The paint runs on the event thread through Phone.onEvent, so an exception thrown while
		// painting fails the test.
		Phone.onEvent(() -> splash.paint(Image.createImage(splash.getWidth(), splash.getHeight()).getGraphics()));
		Phone.key('5');
		Menu menu = Phone.current(Menu.class);
		assertEquals("Tetris", menu.getTitle());
		assertEquals(7, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("About", menu.getString(6));
		for (int i = 0; i < 7; i++)
			org.junit.Assert.assertNotNull(menu.getImage(i));
	}
}
