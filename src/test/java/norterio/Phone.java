package norterio;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator as the emulator starts it and acts on its
 * screens on the emulator's event thread, as a user's key presses and commands arrive.
 */
class Phone {

	static tetrisMIDlet midlet;
	static Display display;

	/** Starts a fresh MIDlet (empty record stores) with the given locale and waits for the splash. */
	static void start(String locale) throws Exception {
		System.setProperty("microedition.locale", locale);
		tetrisMIDlet old = tetrisMIDlet.getInstance();
		// the timer of a running game goes on beside the next MIDlet
		if (old != null && old.getTetris() != null && MIDletBridge.getCurrentMIDlet() == old)
			onEvent(() -> old.getTetris().endGame());
		// With the system class loader the MIDlet uses the same classes as the test, so
		// tetrisMIDlet.getInstance here sees it.
		Headless.main(new String[] {"--usesystemclassloader", "norterio.tetrisMIDlet"});
		// The new instance must differ from the old one, and the splash must be shown before tests
		// act.
		until(() -> tetrisMIDlet.getInstance() != old && tetrisMIDlet.getInstance() != null
				&& tetrisMIDlet.getInstance().getDisplay().getCurrent() instanceof Presentation);
		midlet = tetrisMIDlet.getInstance();
		display = midlet.getDisplay();
	}

	/** Starts the MIDlet and opens the main menu with a key on the splash. */
	static Menu startToMenu(String locale) throws Exception {
		start(locale);
		key('5');
		return current(Menu.class);
	}

	/** Polls for up to five seconds until the condition holds. */
	static void until(Check check) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!check.ok()) {
			// Fails the test after five seconds instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Waits until the display shows a screen of the given class and returns it. */
	static <T> T current(Class<T> type) throws Exception {
		until(() -> type.isInstance(display.getCurrent()));
		return type.cast(display.getCurrent());
	}

	/**
	 * Runs the action on the event thread and waits for it, then for the events it queued (a new
	 * screen among them); rethrows its error.
	 */
	static void onEvent(Runnable action) throws Exception {
		Throwable[] error = new Throwable[1];
		serially(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				// Caught on the event thread so it stays alive, and rethrown on the test thread.
				error[0] = e;
			}
		});
		// a MIDlet that quit has no event thread left
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			serially(() -> {});
		if (error[0] != null)
			throw new AssertionError(error[0]);
	}

	private static void serially(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			action.run();
			done.countDown();
		});
		// A task still waiting after ten seconds fails the test instead of blocking it.
		assertTrue("event thread busy", done.await(10, TimeUnit.SECONDS));
	}

	/** Presses a key on the screen now shown. */
	static void key(int keyCode) throws Exception {
		// The screen is taken now, so the key goes to the screen shown at the call, not one the
		// event opens.
		Displayable d = display.getCurrent();
		// Any screen not listed is cast to RedefineKey.
		onEvent(() -> {
			if (d instanceof Presentation)
				((Presentation) d).keyPressed(keyCode);
			else if (d instanceof TetrisView)
				((TetrisView) d).keyPressed(keyCode);
			else if (d instanceof HelpBox)
				((HelpBox) d).keyPressed(keyCode);
			else
				((RedefineKey) d).keyPressed(keyCode);
		});
	}

	/** Gives the command with this label, as added to the screen now shown. */
	static void command(String label) throws Exception {
		Displayable d = display.getCurrent();
		// getCommands is not public on Displayable, hence reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				onEvent(() -> ((CommandListener) d).commandAction((Command) c, d));
				return;
			}
		}
		fail("no command " + label + " on " + d);
	}

	/** Reads a private field of the game's code. */
	static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, not in inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Sets a private field of the game's code. */
	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Chooses an item of the list now shown. */
	static void select(int index) throws Exception {
		// The screen shown must be a List, or the cast fails.
		List list = (List) display.getCurrent();
		onEvent(() -> {
			// SELECT_COMMAND after choosing the item, as the list gives it on a select key.
			list.setSelectedIndex(index, true);
			((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
		});
	}
}
