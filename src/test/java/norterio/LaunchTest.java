package norterio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void splashThenKeyOpensMenuWithSevenItems() throws Exception {
		Menu menu = Phone.startToMenu("en");
		assertEquals("Tetris", menu.getTitle());
		assertEquals(7, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("About", menu.getString(6));
		for (int i = 0; i < 7; i++)
			org.junit.Assert.assertNotNull(menu.getImage(i));
	}
}
