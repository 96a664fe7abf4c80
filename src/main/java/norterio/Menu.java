/*
 * Builds the game's main menu as an implicit list of seven icon entries and turns a choice into a
 * call on the shared midlet. The exit command ends the application, while a select dispatches by
 * the entry's position, so the order of the append calls in the constructor must match the case
 * numbers in commandAction.
 */
package norterio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/*
 * The Menu system.
*/
public class Menu extends List implements CommandListener {

  private tetrisMIDlet midlet;

	Command exit_cmd;

	public Menu () {
		super("", List.IMPLICIT);

		midlet = tetrisMIDlet.getInstance();

		exit_cmd = new Command(midlet.getI18n("exit_cmd"), Command.EXIT, 1);
		
		setTitle(midlet.getI18n("game_name"));
		// If an icon fails to load, the catch ends the list at that point, so later entries are
		// never appended and their positions can never be selected.
		try {
			this.setCommandListener(this);

			this.addCommand(exit_cmd);

			Image new_game_icon = Image.createImage(tetrisMIDlet.mkPath() + "new_game.png");
			this.append(midlet.getI18n("new_game"), new_game_icon);

			Image load_icon = Image.createImage(tetrisMIDlet.mkPath() + "load.png");
			this.append(midlet.getI18n("load_game"), load_icon);

			Image hight_scores_icon = Image.createImage(tetrisMIDlet.mkPath() + "high_scores.png");
			this.append(midlet.getI18n("high_scores"), hight_scores_icon);

			Image prefereces_icon = Image.createImage(tetrisMIDlet.mkPath() + "options.png");
			this.append(midlet.getI18n("preferences"), prefereces_icon);
			
			Image redefine_keys_icon = Image.createImage(tetrisMIDlet.mkPath() + "keys.png");
			this.append(midlet.getI18n("redefine_keys"), redefine_keys_icon);
			
			Image help_icon = Image.createImage(tetrisMIDlet.mkPath() + "help.png");
			this.append(midlet.getI18n("help"), help_icon);

			Image about_icon = Image.createImage(tetrisMIDlet.mkPath() + "about.png");
			this.append(midlet.getI18n("about"), about_icon);
		}
		catch (Exception e) {}
	};

	public void commandAction(Command c,Displayable d) {
		if (exit_cmd == c)
			midlet.destroyApp(false);
		else if (c == List.SELECT_COMMAND) {
			// Positions follow the append order: 0 new game, 1 load, 2 high scores, 3 preferences,
			// 4 keys, 5 help, 6 about.
			switch(getSelectedIndex()) {
			case 0:
				midlet.newGame();
				break;
			case 1: // Load
				midlet.loadGame();
				break;
			case 2:
				midlet.showHightScores();
				break;
			case 3:
				midlet.preferencesForm();
				break;
			case 4:
				midlet.redefineKeys();
				break;
			case 5:
				midlet.showHelp();
				break;
			case 6:
				// Показываем About
				midlet.getDisplay().setCurrent(new Presentation(Presentation.TYPE_ABOUT));
				break;
			}
		}
	}
}
