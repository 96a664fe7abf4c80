/*
 * List screen for editing the five game keys. show copies the game's current key codes into a
 * working array. Selecting a row opens a RedefineKey prompt for that action, and endSetKey writes
 * the pressed code into the slot recorded at selection time. Save copies the working array into
 * the game and stores it, cancel discards it, and the defaults command resets the game and deletes
 * the stored record.
 */
package norterio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class RedefineKeysMenu extends List implements CommandListener {
    /**
     * ICONS and ICONS_B use the same order as NAMES and the list rows: left, right, drop, rotate,
     * pause.
     */
    private static final String[] ICONS = {"left_key.png", "right_key.png", "drop_key.png", "rotate_key.png", "pause_key.png"};
    private static final String[] ICONS_B = {"left_key_b.png", "right_key_b.png", "drop_key_b.png", "rotate_key_b.png", "pause_key_b.png"};
    Command save_cmd;
    Command cancel_cmd;
    Command default_cmd;

    private tetrisMIDlet midlet;

    private String[] NAMES;
    /**
     * Working copy of the key codes, one byte per action; it reaches the game only through the
     * save command.
     */
    private byte[] KEYS;
    /**
     * Row chosen last; endSetKey relies on it still naming the action whose prompt is open.
     */
    private int key2redefine;

    public RedefineKeysMenu() {
        super("", List.IMPLICIT);
        midlet = tetrisMIDlet.getInstance();
        NAMES = new String[]{midlet.getI18n("left_key"), midlet.getI18n("right_key"), midlet.getI18n("drop_key"), midlet.getI18n("rotate_key"), midlet.getI18n("pause_key")};
        save_cmd = new Command(midlet.getI18n("save_changes"), Command.SCREEN, 2);
        cancel_cmd = new Command(midlet.getI18n("cancel_changes"), Command.SCREEN, 3);
        default_cmd = new Command(midlet.getI18n("set_default_keys"), Command.SCREEN, 4);
        KEYS = new byte[NAMES.length];
        key2redefine = 0;
        setTitle(midlet.getI18n("redefine_keys"));

        // An icon that cannot be loaded ends this block, so the rows after it are not appended.
        try {

            setCommandListener(this);
            addCommand(save_cmd);
            addCommand(cancel_cmd);
            addCommand(default_cmd);

            Image tempimg = Image.createImage(tetrisMIDlet.mkPath() + ICONS[0]);
            append(midlet.getI18n("move_left"), tempimg);
            tempimg = Image.createImage(tetrisMIDlet.mkPath() + ICONS[1]);
            append(midlet.getI18n("move_right"), tempimg);
            tempimg = Image.createImage(tetrisMIDlet.mkPath() + ICONS[2]);
            append(midlet.getI18n("drop_element"), tempimg);
            tempimg = Image.createImage(tetrisMIDlet.mkPath() + ICONS[3]);
            append(midlet.getI18n("rotate_element"), tempimg);
            tempimg = Image.createImage(tetrisMIDlet.mkPath() + ICONS[4]);
            append(midlet.getI18n("game_pause"), tempimg);
        } catch (Exception e) {
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == SELECT_COMMAND) {
            key2redefine = getSelectedIndex();
            RedefineKey.beginSetKey(tetrisMIDlet.mkPath() + ICONS_B[key2redefine], NAMES[key2redefine], this);
        } else if (c == save_cmd) {
            // Copies KEYS.length entries, so the game's array must hold at least five.
            System.arraycopy(KEYS, 0, midlet.getTetris().KEYS, 0, KEYS.length);
            midlet.getTetris().saveKeysPreferences();
            midlet.showMenu();
        } else if (c == cancel_cmd) {
            midlet.showMenu();
        } else if (c == default_cmd) {
            // Defaults apply at once and bypass any unsaved edits in this menu; the stored keys
            // are dropped, so the defaults also hold after a restart.
            midlet.getTetris().setDefaultKeyPreferences();
            try {
                RecordStore.deleteRecordStore(TetrisView.RMS_KEY_PREFERENCES);
            } catch (Exception e) {}
            midlet.showMenu();
        }
    }

    public void endSetKey(int keycode) {
        // The code is narrowed to a byte, so codes outside -128..127 wrap; 200 is stored as -56.
        KEYS[key2redefine] = (byte) keycode;
    }

    public void show() {
        // If the game has no key array, the working array keeps its previous contents, which are
        // zeros on first show.
        if (midlet.getTetris().KEYS != null) {
            System.arraycopy(midlet.getTetris().KEYS, 0, KEYS, 0, KEYS.length);
        }
        midlet.getDisplay().setCurrent(this);
    }

}
