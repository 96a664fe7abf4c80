package norterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing a game, started from the menu's New game as a player starts it. */
public class GameTest {

	private TetrisView view;

	@Before
	public void newGame() throws Exception {
		Phone.startToMenu("en");
		Phone.select(0);
		view = Phone.current(TetrisView.class);
	}

	/** Makes the current piece a vertical line in glass column x + 1, rows y - 1 to y + 2. */
	private void placeLine(int x, int y) {
		TetrisItem item = view.getCur_item();
		item.setType(TetrisItem.ELEMENT_LINE);
		// Copied into the existing array rather than replacing it, so code holding item.map keeps
		// seeing the piece.
		System.arraycopy(TetrisItem.ELEMENT_MAPS[TetrisItem.ELEMENT_LINE], 0, item.map, 0, 4);
		item.setCell(x, y);
	}

	/** Empties the glass, fills its bottom row but for column 5 and puts a line piece above the gap. */
	private void prepareLine() {
		int[][] glass = view.getGlass_map();
		int bottom = glass[0].length - 1;
		for (int x = 0; x < glass.length; x++) {
			Arrays.fill(glass[x], 0);
			// Any nonzero value counts as a filled cell for bottomCount and for row clearing.
			glass[x][bottom] = x == 5 ? 0 : 0x123;
		}
		// Cell x 4 puts the line in column 5, rows bottom - 4 to bottom - 1, right above the gap.
		placeLine(4, bottom - 3);
	}

	private int bottomCount() {
		int[][] glass = view.getGlass_map();
		int n = 0;
		for (int x = 0; x < glass.length; x++)
			if (glass[x][glass[0].length - 1] != 0)
				n++;
		return n;
	}

	@Test
	public void timerMovesThePieceDownOneRowPerRate() throws Exception {
		int[] cell = view.getCur_item().getCell();
		int y = cell[1];
		long t = System.currentTimeMillis();
		Phone.until(() -> cell[1] > y);
		// More than 300 ms shows the step waits for the timer's 30 runs instead of coming on every
		// run.
		assertTrue(System.currentTimeMillis() - t > 300);
		Phone.until(() -> cell[1] > y + 1);
	}

	@Test
	public void keysMoveRotateAndDropThePiece() throws Exception {
		// the emulator's screen is not wider than high: horizontal, with its own default keys
		assertEquals(TetrisView.ORIENTATION_HORIZONTAL, view.getOrientation());
		// Index order of KEYS as used below: '1' left, '3' right, '0' drop, '4' rotate, '*' pause.
		assertEquals("1304*", new String(view.KEYS));
		TetrisItem item = view.getCur_item();
		Phone.onEvent(() -> placeLine(4, 2));
		Phone.key('1');
		// From cell x 4, one left gives 3; two rights then give 5.
		assertEquals(3, item.getCell()[0]);
		Phone.key('3');
		Phone.key('3');
		assertEquals(5, item.getCell()[0]);
		Phone.key('4');
		// Rotation makes the vertical line horizontal: all four cells in the first map row.
		assertArrayEquals(new byte[] {0xf, 0, 0, 0}, item.map);

		// a held key moves the piece once on the timer's next run
		Phone.onEvent(() -> view.keyRepeated('1'));
		// keyRepeated only stores the key; the move from 5 to 4 happens on a later timer run, so
		// the test polls.
		Phone.until(() -> item.getCell()[0] == 4);

		Phone.key('0');
		assertTrue(view.getCur_item() != item);
		// The horizontal line lands flat, filling four cells of the empty bottom row.
		assertEquals(4, bottomCount());
	}

	@Test
	public void piecesDoNotSlideIntoLandedBlocks() throws Exception {
		int[][] glass = view.getGlass_map();
		int bottom = glass[0].length - 1;
		int[] cell = view.getCur_item().getCell();
		// resting in the bottom row beside a block on the left
		Phone.onEvent(() -> {
			// The line sits in column 4, bottom rows; the block in column 3 must stop the left
			// move at cell 3.
			glass[3][bottom] = 1;
			placeLine(3, bottom - 2);
			view.keyPressed('1');
		});
		assertEquals(3, cell[0]);
		// beside a block in the rightmost column
		Phone.onEvent(() -> {
			// Cell glass.length - 3 puts the line in the column beside the last one, rows 3 to 6,
			// so row 5 of the last column blocks it.
			glass[glass.length - 1][5] = 1;
			placeLine(glass.length - 3, 4);
			view.keyPressed('3');
		});
		assertEquals(glass.length - 3, cell[0]);
		// the glass walls
		Phone.onEvent(() -> {
			// The line already in the last column; a right move would leave the glass.
			placeLine(glass.length - 2, 4);
			view.keyPressed('3');
		});
		assertEquals(glass.length - 2, cell[0]);
		Phone.onEvent(() -> {
			// Cell -1 puts the line in column 0, against the left wall.
			placeLine(-1, 4);
			view.keyPressed('1');
		});
		assertEquals(-1, cell[0]);
	}

	@Test
	public void timerClearsAFullRowWithAndWithoutAnimation() throws Exception {
		for (boolean animation : new boolean[] {true, false}) {
			view.setShow_animation_on_removing_line(animation);
			long score = (Long) Phone.get(view, "score");
			Phone.onEvent(this::prepareLine);
			// One cleared row is worth 5 points; the animated clear finishes over several timer
			// runs, hence the poll.
			Phone.until(() -> (Long) Phone.get(view, "score") == score + 5);
			// the rows above moved down: only the line's lowest cells remain in the bottom row
			assertEquals(1, bottomCount());
			// play goes on by the timer
			int[] cell = view.getCur_item().getCell();
			int y = cell[1];
			Phone.until(() -> cell[1] > y);
		}
	}

	@Test
	public void rowsClearedTogetherEarnTheBonusAndAFloatingFlag() throws Exception {
		Vector<?> flags = (Vector<?>) Phone.get(view, "new_scores");
		NewScore[] flag = new NewScore[1];
		Phone.onEvent(() -> {
			view.setShow_animation_on_removing_line(false);
			int[][] glass = view.getGlass_map();
			int bottom = glass[0].length - 1;
			for (int x = 0; x < glass.length; x++)
				glass[x][bottom] = glass[x][bottom - 1] = x == 5 ? 0 : 1;
			// Line in column 5, rows bottom - 6 to bottom - 3; the drop fills the gap in both
			// prepared rows.
			placeLine(4, bottom - 5);
			view.keyPressed('0');
			// Read in the same event as the drop, before the timer can move or remove the flag.
			flag[0] = (NewScore) flags.firstElement();
		});
		// Two rows together give 15, more than twice the 5 of one row.
		assertEquals(15L, Phone.get(view, "score"));
		assertEquals(15, flag[0].getScore());
		int y = flag[0].getY();
		// The flag floats up: its y only decreases as the timer moves it.
		Phone.until(() -> flag[0].getY() < y);
	}

	@Test
	public void levelRisesAtTheDividerAndSpeedsUp() throws Exception {
		// With divider 5 the single row's 5 points are enough for level 1.
		view.setNext_level_devider(5);
		Phone.onEvent(() -> {
			view.setShow_animation_on_removing_line(false);
			prepareLine();
			view.keyPressed('0');
		});
		assertEquals(1, view.getLevel());
		// Initial 600 less one level's 50 gives 550.
		assertEquals(550, Phone.get(view, "rate"));
		// the first non-standard figure is allowed on the new level
		assertEquals(1 << 7, view.getProhibition_elements());
		assertNotNull(Phone.get(view, "timer"));

		// the rate does not fall below the minimum; a score that passes 10 without landing on it
		// also raises the level
		view.setMinimum_rate(540);
		// 7 + 5 = 12 jumps over 10 without equalling it; the level must still rise.
		Phone.set(view, "score", 7L);
		Phone.onEvent(() -> {
			prepareLine();
			view.keyPressed('0');
		});
		assertEquals(2, view.getLevel());
		// Level 2 would give 500, but the minimum of 540 holds.
		assertEquals(540, Phone.get(view, "rate"));
		assertEquals(3 << 7, view.getProhibition_elements());
	}

	@Test
	public void pauseByKeyCommandAndHost() throws Exception {
		int[] cell = view.getCur_item().getCell();
		Phone.key('*');
		assertTrue(view.paused);
		// Pause cancels the timer instead of leaving it idle; resuming creates a new one.
		assertNull(Phone.get(view, "timer"));
		Phone.key('*');
		assertFalse(view.paused);
		int y = cell[1];
		Phone.until(() -> cell[1] > y);

		Phone.command("Pause");
		assertTrue(view.paused);
		assertNull(Phone.get(view, "timer"));
		Phone.command("Return to game");
		assertFalse(view.paused);
		assertNotNull(Phone.get(view, "timer"));

		// The host's pauseApp and startApp pause and resume just like the key and command.
		Phone.onEvent(() -> Phone.midlet.pauseApp());
		assertTrue(view.paused);
		assertNull(Phone.get(view, "timer"));
		Phone.onEvent(() -> Phone.midlet.startApp());
		assertFalse(view.paused);
		int y2 = cell[1];
		Phone.until(() -> cell[1] > y2);
	}

	@Test
	public void pieceLandingAtTheTopEndsTheGame() throws Exception {
		Phone.set(view, "score", 7L);
		Phone.onEvent(() -> {
			int[][] glass = view.getGlass_map();
			for (int x = 0; x < glass.length; x++)
				for (int y = 1; y < glass[x].length; y++)
					glass[x][y] = 1;
			// Every row but the top is full, so the line placed at rows -3 to 0 cannot fall and
			// lands at the top.
			placeLine(4, -2);
		});
		Phone.until(() -> view.game_over);
		assertNull(Phone.get(view, "timer"));
		// After game over a key press opens the score form showing the final score.
		Phone.key('5');
		SaveScoresForm form = Phone.current(SaveScoresForm.class);
		assertEquals("7", ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
	}

	@Test
	public void inGameCommands() throws Exception {
		Phone.command("Save game");
		SaveGame form = Phone.current(SaveGame.class);
		Phone.command("Cancel");
		Phone.current(TetrisView.class);
		// Cancel leaves the save form and restarts the game's timer.
		assertNotNull(Phone.get(view, "timer"));

		Phone.command("Save game");
		form = Phone.current(SaveGame.class);
		((javax.microedition.lcdui.TextField) form.get(0)).setString("mine");
		Phone.command("Save game");
		Phone.current(TetrisView.class);
		assertNotNull(Phone.get(view, "timer"));
		assertNotNull(new SavedGames().getSaved_games_list().get("mine"));

		// A marked cell shows that New game empties the glass.
		Phone.onEvent(() -> view.getGlass_map()[0][5] = 1);
		Phone.command("New game");
		assertEquals(0, view.getGlass_map()[0][5]);
		assertNotNull(Phone.get(view, "timer"));

		Phone.command("End game");
		Phone.current(Menu.class);
		// the figures of the preferences are kept through the new game
		assertEquals(0xff << 7, view.getProhibition_elements());
		assertNull(Phone.get(view, "timer"));
		SavedGames saved = new SavedGames();
		assertNotNull(saved.getSaved_games_list().get(SavedGames.LAST_GAME_NAME));
		// Ending a game stores it as the last game, listed first among the saves.
		assertEquals("Last game", saved.getString(0));
	}

	@Test
	public void exitStoresTheLastGameAndQuits() throws Exception {
		Phone.command("Exit");
		// Exit is asynchronous; wait until the emulator no longer runs this MIDlet.
		Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
		assertNull(Phone.get(view, "timer"));
		assertNotNull(new SavedGames().getSaved_games_list().get(SavedGames.LAST_GAME_NAME));
	}
}
