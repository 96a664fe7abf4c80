/*
 * Drives each main-menu screen the way a user does: every test starts a fresh MIDlet, picks menu
 * rows by index (0 new game, 1 saved games, 2 high scores, 3 preferences, 4 keys, 5 help, 6
 * about), presses keys and gives commands through Phone. Results are checked through getters,
 * through private fields read by reflection and by opening the record stores directly. Several
 * tests simulate a restart by calling the default and read methods on the event thread, then check
 * that the stored values come back.
 */
package norterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's screens, each reached through the menu as a user reaches it. */
public class MenuScreensTest {

	/**
	 * Linear scan by label; -1 when absent, which the delete checks use to prove a save is gone.
	 */
	private static int indexOf(List list, String item) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(item))
				return i;
		return -1;
	}

	/** Pauses the game, sets its glass cell, score and level, and saves it under the name. */
	private static int[] saveGame(TetrisView view, String name, int x, long score, byte level) throws Exception {
		// Pausing first stops the timer, so the piece cannot fall between cloning its cell and
		// storing the game.
		Phone.command("Pause");
		Phone.onEvent(() -> {
			// Marks the bottom row of column x with 9, a value the load check looks for later.
			view.getGlass_map()[x][view.getGlass_map()[0].length - 1] = 9;
			view.setLevel(level);
		});
		// The long argument boxes to Long, which Field.set unwraps into the private long field.
		Phone.set(view, "score", score);
		// The first Save game opens the naming form; the second, at the form, stores the game and
		// returns to the view.
		Phone.command("Save game");
		((TextField) Phone.current(SaveGame.class).get(0)).setString(name);
		// Cloned because getCell returns the piece's live array, which keeps changing as play goes
		// on.
		int[] cell = view.getCur_item().getCell().clone();
		Phone.command("Save game");
		Phone.current(TetrisView.class);
		return cell;
	}

	@Test
	public void loadAndDeleteSavedGames() throws Exception {
		Phone.startToMenu("en");
		Phone.select(0);
		TetrisView view = Phone.current(TetrisView.class);
		// Save "one" marks column 2, with score 20 and level 3.
		int[] cell = saveGame(view, "one", 2, 20, (byte) 3);
		// with no last game stored the first row is a named save
		SavedGames named = new SavedGames();
		assertEquals(1, named.size());
		assertEquals("one", named.getString(0));
		saveGame(view, "two", 4, 40, (byte) 1);
		// End game stores the last game, so the list now has three rows with "Last game" first.
		Phone.command("End game");
		Phone.current(Menu.class);
		Phone.select(1);
		SavedGames games = Phone.current(SavedGames.class);
		assertEquals("Last game", games.getString(0));
		assertEquals(3, games.size());
		// Selecting a save refills the same List object with its actions.
		Phone.select(indexOf(games, "one"));
		assertEquals("Load game", games.getString(0));
		assertEquals("Delete game", games.getString(1));
		assertEquals("Cancel", games.getString(2));
		Phone.select(0);
		Phone.current(TetrisView.class);
		int bottom = view.getGlass_map()[0].length - 1;
		assertEquals(9, view.getGlass_map()[2][bottom]);
		// Column 4 was marked only in save "two", so 0 here proves the glass came from "one".
		assertEquals(0, view.getGlass_map()[4][bottom]);
		assertEquals(20L, Phone.get(view, "score"));
		assertEquals(3, view.getLevel());
		// the speed and figures of level 3
		assertEquals(450, Phone.get(view, "rate"));
		assertEquals(7 << 7, view.getProhibition_elements());
		// Only the horizontal position is compared, since the piece may fall after loading.
		assertEquals(cell[0], view.getCur_item().getCell()[0]);
		assertNotNull(Phone.get(view, "timer"));

		Phone.command("End game");
		Phone.current(Menu.class);
		Phone.select(1);
		games = Phone.current(SavedGames.class);
		Phone.select(indexOf(games, "two"));
		// Row 1 is Delete game; the list goes back to the saves, now with two rows.
		Phone.select(1);
		assertEquals(2, games.size());
		assertEquals(-1, indexOf(games, "two"));
		assertTrue(indexOf(games, "one") > 0);
		// Checked in the store itself, not only in the list shown.
		assertNull(new SavedGames().getSaved_games_list().get("two"));

		// the last game offers no delete
		Phone.select(0);
		// Two rows instead of three: the last game's action list has no Delete game.
		assertEquals(2, games.size());
		Phone.select(1);
		Phone.command("Cancel");
		Phone.current(Menu.class);
	}

	@Test
	public void highScoresBestFirstAtMostTen() throws Exception {
		Phone.startToMenu("en");
		Phone.select(2);
		HighScores scores = Phone.current(HighScores.class);
		// An empty table still shows one row, the placeholder text.
		assertEquals(1, scores.size());
		assertEquals("The list is empty", scores.getString(0));
		Phone.command("OK");
		Phone.current(Menu.class);

		// an empty name is refused with an alert
		SaveScoresForm form = new SaveScoresForm(5);
		Phone.onEvent(() -> Phone.display.setCurrent(form));
		Phone.current(SaveScoresForm.class);
		Phone.command("Save");
		Phone.current(Alert.class);
		assertEquals(0, new HighScores().getScores().size());

		// Eleven scores in mixed order; after the first ten the table is full, so the last, 5,
		// stays out and the list runs from 100 down to 10.
		long[] values = {30, 10, 50, 20, 70, 60, 40, 90, 80, 100, 5};
		for (long value : values) {
			SaveScoresForm f = new SaveScoresForm(value);
			((TextField) f.get(1)).setString("p" + value);
			Displayable before = Phone.display.getCurrent();
			Phone.onEvent(() -> Phone.display.setCurrent(f));
			Phone.current(SaveScoresForm.class);
			Phone.command("Save");
			// Identity is compared so that the screen shown before the save cannot end the wait.
			Phone.until(() -> Phone.display.getCurrent() instanceof Menu && Phone.display.getCurrent() != before);
		}
		Phone.select(2);
		scores = Phone.current(HighScores.class);
		assertEquals(10, scores.size());
		assertEquals("p100: 100", scores.getString(0));
		assertEquals("p90: 90", scores.getString(1));
		assertEquals("p10: 10", scores.getString(9));
		assertEquals(100, scores.getHighScores());
		// getHighScores gives the best stored score and getLowScores the tenth.
		assertEquals(10, scores.getLowScores());
	}

	/**
	 * Requires the main menu to be shown, since it selects row 3 of the current list.
	 */
	private static PreferencesForm openPreferences() throws Exception {
		Phone.select(3);
		return Phone.current(PreferencesForm.class);
	}

	/**
	 * Items 6 to 9 are the initial rate, minimum rate, level delta and level divider.
	 */
	private static void field(PreferencesForm form, int index, String value) {
		((TextField) form.get(index)).setString(value);
	}

	@Test
	public void preferencesAreStoredAndReadAtRestart() throws Exception {
		Phone.startToMenu("en");
		TetrisView view = Phone.midlet.getTetris();
		PreferencesForm form = openPreferences();
		// The initial rate field starts at its default of 600.
		assertEquals("600", ((TextField) form.get(6)).getString());
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(4)).setSelectedFlags(new boolean[] {false, true, false, false, false, false, false, true});
		// Choice items 0, 1 and 2 above select Russian, vertical orientation and no grid.
		field(form, 6, "800");
		field(form, 7, "200");
		field(form, 8, "40");
		field(form, 9, "50");
		Phone.command("Save");
		Menu menu = Phone.current(Menu.class);
		// The title is Russian at once, so Save applies the language as well as storing it.
		assertEquals("Тетрис", menu.getTitle());
		assertEquals(TetrisView.ORIENTATION_VERTICAL, view.getOrientation());
		// keys follow the new orientation unless the user stored his own
		assertEquals("1704*", new String(view.KEYS));

		// at a restart startApp sets the defaults, then reads the stored options
		Phone.onEvent(() -> {
			Phone.midlet.setDefaultOptions();
			// Between the two calls the default is back in place, so the 800 checked below can
			// only come from readOptions.
			assertEquals(600, view.getInitial_rate());
			Phone.midlet.readOptions();
		});
		assertEquals("ru", Phone.midlet.getLng());
		assertEquals("Новая игра", Phone.midlet.getI18n("new_game"));
		assertEquals(TetrisView.ORIENTATION_VERTICAL, view.getOrientation());
		assertFalse(view.isShow_grid());
		assertEquals(800, view.getInitial_rate());
		assertEquals(200, view.getMinimum_rate());
		assertEquals(40, view.getNext_level_delta());
		assertEquals(50, view.getNext_level_devider());
		// Figure flag i of item 4 maps to bit 7 + i, so flags 1 and 7 give bits 8 and 14.
		assertEquals((1 << 8) | (1 << 14), view.getProhibition_elements());

		// a vertical game draws its score and level from the digit images
		Phone.select(0);
		Phone.current(TetrisView.class);
		Phone.onEvent(() -> {
			try {
				// Wrapped because Phone.set throws a checked exception, which a Runnable cannot
				// pass on.
				Phone.set(view, "full_repaint", true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// Painting with full_repaint set draws the whole vertical layout, digit images
			// included.
			view.paint(Image.createImage(view.getWidth(), view.getHeight()).getGraphics());
		});
		Phone.command("End game");
		Phone.current(Menu.class);

		// Default restores the defaults and the phone's language, and stores them
		form = openPreferences();
		// The label is Russian because the stored language is still ru.
		Phone.command("По умолчанию");
		Phone.current(Menu.class);
		assertEquals("en", Phone.midlet.getLng());
		assertEquals("New game", Phone.midlet.getI18n("new_game"));
		assertEquals(600, view.getInitial_rate());
		assertEquals("1304*", new String(view.KEYS));
		// The "opt" record store holds the language, orientation byte and initial rate first, in
		// that order.
		RecordStore rs = RecordStore.openRecordStore("opt", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
		// Closing is safe here because the record's bytes were already copied into the array read
		// below.
		rs.closeRecordStore();
		assertEquals("en", in.readUTF());
		assertEquals(TetrisView.ORIENTATION_HORIZONTAL, in.readByte());
		assertEquals(600, in.readInt());
	}

	@Test
	public void wrongPreferencesAlertAndStoreNothing() throws Exception {
		Phone.startToMenu("en");
		TetrisView view = Phone.midlet.getTetris();
		// Each row is expected to be refused; only a divider below 10 gets its own message.
		String[][] wrong = {
			// initial rate, minimum rate, delta, divider, alert text
			{"", "100", "50", "100", "Please check the values entered."},
			{"600", "100", "50", "9", "The level divider must be at least 10."},
			{"99", "50", "10", "100", "Please check the values entered."},
			{"600", "49", "50", "100", "Please check the values entered."},
			{"600", "601", "50", "100", "Please check the values entered."},
			{"600", "100", "301", "100", "Please check the values entered."},
		};
		for (String[] values : wrong) {
			PreferencesForm form = openPreferences();
			for (int i = 0; i < 4; i++)
				field(form, 6 + i, values[i]);
			Phone.command("Save");
			assertEquals(values[4], Phone.current(Alert.class).getString());
			// Neither the rate nor the divider changed, so a refused form applies nothing.
			assertEquals(600, view.getInitial_rate());
			assertEquals(100, view.getNext_level_devider());
			// Returns to the menu directly instead of waiting for the alert to close.
			Phone.onEvent(() -> Phone.midlet.showMenu());
			Phone.current(Menu.class);
		}
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null when no store exists, so both results mean nothing was
		// stored.
		assertTrue(stores == null || java.util.Arrays.asList(stores).indexOf("opt") < 0);

		openPreferences();
		Phone.command("Help");
		Phone.current(HelpBox.class);
		Phone.onEvent(() -> Phone.midlet.showMenu());
		Phone.current(Menu.class);
		openPreferences();
		Phone.command("Cancel");
		Phone.current(Menu.class);
	}

	@Test
	public void russianStringsByLocale() throws Exception {
		Menu menu = Phone.startToMenu("ru");
		assertEquals("Тетрис", menu.getTitle());
		assertEquals("Новая игра", menu.getString(0));
		assertEquals("О программе", menu.getString(6));
		// a phone that gives no locale gets English
		System.clearProperty("microedition.locale");
		// With the locale property cleared, setDefaultOptions falls back to English.
		Phone.onEvent(() -> Phone.midlet.setDefaultOptions());
		assertEquals("en", Phone.midlet.getLng());
	}

	@Test
	public void redefinedKeyIsStoredAndMovesThePiece() throws Exception {
		Phone.startToMenu("en");
		TetrisView view = Phone.midlet.getTetris();
		Phone.select(4);
		RedefineKeysMenu keys = Phone.current(RedefineKeysMenu.class);
		// Five rows, one per redefinable key; row 0 is the left key.
		assertEquals(5, keys.size());
		Phone.select(0);
		Phone.current(RedefineKey.class);
		// a missing icon leaves the prompt's text
		Phone.onEvent(() -> RedefineKey.beginSetKey("/res/none.png", "Left", keys));
		RedefineKey prompt = Phone.current(RedefineKey.class);
		Phone.onEvent(() -> prompt.paint(Image.createImage(prompt.getWidth(), prompt.getHeight()).getGraphics()));
		// The key pressed at the prompt becomes the new left key, the first character of KEYS.
		Phone.key('2');
		Phone.current(RedefineKeysMenu.class);
		Phone.command("Save");
		Phone.current(Menu.class);
		assertEquals("2304*", new String(view.KEYS));

		// read back at a restart
		Phone.onEvent(() -> {
			// Setting the defaults first proves readKeysPreferences restores "2304*" from the
			// store.
			view.setDefaultKeyPreferences();
			view.readKeysPreferences();
		});
		assertEquals("2304*", new String(view.KEYS));
		assertTrue(view.isKeys_settings_changed());

		Phone.select(0);
		Phone.current(TetrisView.class);
		int[] cell = view.getCur_item().getCell();
		// Set on the event thread so that the timer and the key act on the same column; '2' then
		// moves it from 4 to 3.
		Phone.onEvent(() -> cell[0] = 4);
		Phone.key('2');
		assertEquals(3, cell[0]);
		Phone.command("End game");
		Phone.current(Menu.class);

		// Cancel drops an edit, Default brings back the default keys
		Phone.select(4);
		Phone.current(RedefineKeysMenu.class);
		Phone.select(1);
		Phone.current(RedefineKey.class);
		// Row 1's new key, 9, is dropped by Cancel below, so KEYS keeps "2304*".
		Phone.key('9');
		Phone.command("Cancel");
		Phone.current(Menu.class);
		assertEquals("2304*", new String(view.KEYS));
		Phone.select(4);
		Phone.current(RedefineKeysMenu.class);
		Phone.command("Default");
		Phone.current(Menu.class);
		assertEquals("1304*", new String(view.KEYS));
		// the default keys are also what a restart reads
		Phone.onEvent(() -> view.readKeysPreferences());
		assertEquals("1304*", new String(view.KEYS));
		assertFalse(view.isKeys_settings_changed());
	}

	@Test
	public void helpPagesForwardAndBackOneAtATime() throws Exception {
		Phone.startToMenu("en");
		Phone.select(5);
		HelpBox help = Phone.current(HelpBox.class);
		// Game actions map to device key codes, so the test presses whatever this emulator uses
		// for down and up.
		int down = help.getKeyCode(Canvas.DOWN);
		int up = help.getKeyCode(Canvas.UP);
		// each paint leaves text_pos at the end of the page shown
		int[] ends = new int[4];
		for (int page = 0; page < 4; page++) {
			if (page > 0)
				Phone.key(down);
			int before = page > 0 ? ends[page - 1] : 0;
			// Each down shows the next page, and painting it moves text_pos past the previous
			// page's end.
			Phone.until(() -> (Integer) Phone.get(help, "text_pos") > before);
			// the paint under way ends first
			Phone.onEvent(() -> {});
			ends[page] = (Integer) Phone.get(help, "text_pos");
		}
		// a repaint by the system keeps the page
		Phone.onEvent(() -> {
			help.repaint();
			help.serviceRepaints();
		});
		assertEquals(ends[3], Phone.get(help, "text_pos"));
		// Each up shows the page before, ending at the end position recorded for it.
		for (int page = 2; page >= 0; page--) {
			Phone.key(up);
			int end = ends[page];
			Phone.until(() -> (Integer) Phone.get(help, "text_pos") == end);
		}
		Phone.key(down);
		Phone.until(() -> (Integer) Phone.get(help, "text_pos") == ends[1]);
		// Keeps pressing down, with a pause for painting, until the help screen gives way to the
		// menu past its last page.
		for (int i = 0; i < 30 && Phone.display.getCurrent() == help; i++) {
			Phone.key(down);
			Thread.sleep(50);
		}
		Phone.current(Menu.class);

		// a last page of one character is shown, and down then leaves
		Phone.select(5);
		HelpBox one = Phone.current(HelpBox.class);
		// A one-character text makes the last page a single character; text_size must match it.
		Phone.set(one, "text", "a");
		Phone.set(one, "text_size", 1);
		Phone.onEvent(() -> one.paint(Image.createImage(one.getWidth(), one.getHeight()).getGraphics()));
		// text_pos reaches 1, so that single character was shown.
		assertEquals(1, Phone.get(one, "text_pos"));
		Phone.key(down);
		Phone.current(Menu.class);
	}

	@Test
	public void aboutShowsThreePagesThenTheMenu() throws Exception {
		Phone.startToMenu("en");
		Phone.select(6);
		Presentation about = Phone.current(Presentation.class);
		// The first two keys turn pages; the third leaves the presentation for the menu.
		Phone.key('5');
		Phone.key('5');
		assertTrue(Phone.display.getCurrent() == about);
		Phone.key('5');
		Phone.current(Menu.class);
	}

	@Test
	public void monochromePhoneTakesItsIcons() throws Exception {
		Menu color = Phone.startToMenu("en");
		// A monochrome phone makes showMenu build a new Menu, so the wait is for a screen other
		// than the colour one.
		Phone.midlet.setColor_phone(false);
		Phone.onEvent(() -> Phone.midlet.showMenu());
		Phone.until(() -> Phone.display.getCurrent() != color);
		Menu menu = Phone.current(Menu.class);
		assertEquals(7, menu.size());
		// The monochrome icon set still supplies the last row's icon.
		assertNotNull(menu.getImage(6));
	}

	@Test
	public void exitQuits() throws Exception {
		Phone.startToMenu("en");
		Phone.command("Exit");
		// Exit quits the MIDlet, so the emulator's current MIDlet changes.
		Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
