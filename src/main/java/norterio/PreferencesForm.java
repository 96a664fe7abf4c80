/*
 * Shows the game settings as a form whose items start from the current values in the midlet and
 * game view. On save it checks the numbers, then writes them and the choices back into the shared
 * view and midlet, stores the options and returns to the menu. Each exclusive choice has a fixed
 * index mapping that is read the same way in the constructor and in commandAction, so reordering
 * entries in one place needs the same change in the other. Cancel changes nothing, and default
 * resets the options and stores them without reading the form.
 */
package norterio;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class PreferencesForm extends Form implements CommandListener {

	private tetrisMIDlet midlet;
	private TextField initial_rate_field, next_level_delta_field,
										minimum_rate_field, next_level_devider_field;
	private Command save_cmd, cancel_cmd, default_cmd, help_cmd;
	private ChoiceGroup lng_choice, prohib_elements_choice,
				orientation_choice, show_anim_ondel, show_grid_choice, usenonstd_elements_choice,
				siemens_bug_choiche;

	public PreferencesForm() {
		super("");

		midlet = tetrisMIDlet.getInstance();

		save_cmd = new Command(midlet.getI18n("save"), Command.SCREEN, 0);
		cancel_cmd = new Command(midlet.getI18n("cancel"), Command.SCREEN, 1);
		default_cmd = new Command(midlet.getI18n("default"), Command.SCREEN, 2);
		help_cmd = new Command(midlet.getI18n("help"), Command.SCREEN, 3);

		setTitle(midlet.getI18n("preferences"));

		try {
			this.setCommandListener(this);

			// Index 0 is English and 1 is Russian. Only the code "ru" selects Russian, any other
			// code shows English, and saving writes "en" or "ru" back.
			final String[] choices = {midlet.getI18n("english"),
																midlet.getI18n("russian")};
			lng_choice = new ChoiceGroup(midlet.getI18n("language"),
					ChoiceGroup.EXCLUSIVE, choices, null);
			if (midlet.getLng().equals("ru"))
				lng_choice.setSelectedIndex(1, true);
			else
				lng_choice.setSelectedIndex(0, true);
			this.append(lng_choice);


			choices[0] = midlet.getI18n("horizontal");
			choices[1] = midlet.getI18n("vertical");
			orientation_choice = new ChoiceGroup(midlet.getI18n("orientation"),
					ChoiceGroup.EXCLUSIVE, choices, null);
			// The horizontal orientation is the first choice, the vertical one the second; the save
			// branch maps them back.
			if (midlet.getTetris().getOrientation() == TetrisView.ORIENTATION_HORIZONTAL)
				orientation_choice.setSelectedIndex(0, true);
			else
				orientation_choice.setSelectedIndex(1, true);
			this.append(orientation_choice);

			// Index 0 of every enable/disable group means enabled, so a flag is true exactly when
			// the selection is 0.
			final String[] show_avail_or_no = {midlet.getI18n("enable"),
																		midlet.getI18n("disable")};
			show_grid_choice = new ChoiceGroup(midlet.getI18n("show_grid"),
					ChoiceGroup.EXCLUSIVE, show_avail_or_no, null);
			if (midlet.getTetris().isShow_grid())
				show_grid_choice.setSelectedIndex(0, true);
			else
				show_grid_choice.setSelectedIndex(1, true);
			this.append(show_grid_choice);

			show_anim_ondel = new ChoiceGroup(midlet.getI18n("show_anim_ondel"),
					ChoiceGroup.EXCLUSIVE, show_avail_or_no, null);
			if (midlet.getTetris().isShow_animation_on_removing_line())
				show_anim_ondel.setSelectedIndex(0, true);
			else
				show_anim_ondel.setSelectedIndex(1, true);
			this.append(show_anim_ondel);

			// Нестандартные фигуры идут после 7 стандартных
			int nonstand_size = TetrisItem.ELEMENT_MAPS.length-7;
			String[] nonstand_el_choices = new String[nonstand_size];
			Image[] nonstand_el_images = new Image[nonstand_size];
			String str = midlet.getI18n("use_element");
			boolean[] prohibition = new boolean[nonstand_size];
			// Entry c stands for element 7+c. Its image is /res/element(7+c).png, and its box is
			// ticked when bit c+7 of the prohibition mask is set, so entry 0 reads bit 7 (value
			// 128).
			for (int c = 0;c < nonstand_el_choices.length;c++) {
				nonstand_el_choices[c] = str;
				nonstand_el_images[c] = Image.createImage("/res/element"+(7+c)+".png");
				if ((midlet.getTetris().getProhibition_elements() & (1 << (c+7)))>0)
					prohibition[c] = true;
				else
					prohibition[c] = false;
			}
			prohib_elements_choice = new ChoiceGroup(midlet.getI18n("nonstand_el"),
					ChoiceGroup.MULTIPLE, nonstand_el_choices, nonstand_el_images);
			this.append(prohib_elements_choice);
			prohib_elements_choice.setSelectedFlags(prohibition);

			final String[] usenonstand_option = new String[2];
			usenonstand_option[0] = midlet.getI18n("always");
			usenonstand_option[1] = midlet.getI18n("on_nextlevel");
			// Использование нестандартных фигур
			usenonstd_elements_choice = new ChoiceGroup(midlet.getI18n("usenonstand_el"),
					ChoiceGroup.EXCLUSIVE, usenonstand_option, null);
			// Index 0 (always) is chosen when the on-next-level flag is off, and index 1 when it
			// is on.
			if (!midlet.getTetris().isUsenonstdel_on_nextlvl())
				usenonstd_elements_choice.setSelectedIndex(0, true);
			else
				usenonstd_elements_choice.setSelectedIndex(1, true);
			this.append(usenonstd_elements_choice);
			
			// Each rate field accepts at most five characters and starts from the view's current
			// value; the values are only checked on save.
			initial_rate_field = new TextField(midlet.getI18n("initial_rate"),
					String.valueOf(midlet.getTetris().getInitial_rate()), 5, TextField.NUMERIC);
			this.append(initial_rate_field);

			minimum_rate_field = new TextField(midlet.getI18n("minimum_rate"),
					String.valueOf(midlet.getTetris().getMinimum_rate()), 5, TextField.NUMERIC);
			this.append(minimum_rate_field);

			next_level_delta_field = new TextField(midlet.getI18n("next_level_delta"),
					String.valueOf(midlet.getTetris().getNext_level_delta()), 5, TextField.NUMERIC);
			this.append(next_level_delta_field);

			next_level_devider_field = new TextField(midlet.getI18n("next_level_devider"),
					String.valueOf(midlet.getTetris().getNext_level_devider()), 5, TextField.NUMERIC);
			this.append(next_level_devider_field);

			siemens_bug_choiche = new ChoiceGroup(midlet.getI18n("siemens_bug_fix"),
					ChoiceGroup.EXCLUSIVE, show_avail_or_no, null);
			if (midlet.isSiemens_bug_fix())
				siemens_bug_choiche.setSelectedIndex(0, true);
			else
				siemens_bug_choiche.setSelectedIndex(1, true);
			this.append(siemens_bug_choiche);

			// Commands are added after all items, so an exception while building the items also
			// leaves the form without any command.
			this.addCommand(save_cmd);
			this.addCommand(help_cmd);
			this.addCommand(default_cmd);
			this.addCommand(cancel_cmd);

		} catch (Exception e) {
		}
  }

	public void commandAction(Command c,Displayable d) {
		if (c == cancel_cmd) {
			midlet.showMenu();
		}
		else if (c == help_cmd) {
			midlet.showHelp();
		}
		else if (c == default_cmd) {
			// Defaults are written and stored at once; nothing entered in the form is read on this
			// path.
			midlet.setDefaultOptions();
			// Кнопки, не переопределённые пользователем, следуют восстановленной ориентации.
			if (!midlet.getTetris().isKeys_settings_changed())
				midlet.getTetris().setDefaultKeyPreferences();
			midlet.saveOptions();
			midlet.showMenu();
		}
		else if (c == save_cmd) {
			// Проверить значения
			int tmp_next_level_devider;
			int tmp_initial_rate;
			int tmp_minimum_rate;
			int tmp_next_level_delta;
			try {
				// An empty or non-numeric field throws here and shows the generic alert before any
				// setting is changed.
				tmp_next_level_devider = Integer.parseInt(next_level_devider_field.getString());
				tmp_initial_rate = Integer.parseInt(initial_rate_field.getString());
				tmp_minimum_rate = Integer.parseInt(minimum_rate_field.getString());
				tmp_next_level_delta = Integer.parseInt(next_level_delta_field.getString());
			} catch (NumberFormatException e) {
				showAlert(midlet.getI18n("incorrect_value"), midlet.getI18n("incorrect_value_text"), midlet.getDisplay());
				return;
			}
			// A divider below 10 only shows an alert, and nothing is saved.
			if (tmp_next_level_devider < 10)
				showAlert(midlet.getI18n("incorrect_value"), midlet.getI18n("iv_next_level_devider"), midlet.getDisplay());
			else {
				// Accepted ranges: initial rate at least 100; minimum rate at least 50 and not
				// above the initial rate; level delta from 0 to half the initial rate. For
				// example, initial 500 allows a delta up to 250, while initial 101 allows only up
				// to 50 because the halving is integer division.
				if (tmp_initial_rate < 100
								|| tmp_minimum_rate < 50
								|| tmp_next_level_delta < 0
								|| tmp_next_level_delta > tmp_initial_rate/2
								|| tmp_minimum_rate > tmp_initial_rate) {
					showAlert(midlet.getI18n("incorrect_value"), midlet.getI18n("incorrect_value_text"), midlet.getDisplay());
					return;
				}
				// All checks finish before the first setter, so a rejected save never leaves the
				// view half updated.
				TetrisView tmp_tetris = midlet.getTetris();
				tmp_tetris.setNext_level_devider(tmp_next_level_devider);
				tmp_tetris.setNext_level_delta(tmp_next_level_delta);
				tmp_tetris.setInitial_rate(tmp_initial_rate);
				tmp_tetris.setMinimum_rate(tmp_minimum_rate);

				if (lng_choice.getSelectedIndex() == 0)
					midlet.setLng("en");
				else
					midlet.setLng("ru");
				if (orientation_choice.getSelectedIndex() == 0)
					tmp_tetris.setOrientation(TetrisView.ORIENTATION_HORIZONTAL);
				else
					tmp_tetris.setOrientation(TetrisView.ORIENTATION_VERTICAL);

				tmp_tetris.setShow_grid(show_grid_choice.getSelectedIndex() == 0);
				tmp_tetris.setShow_animation_on_removing_line(show_anim_ondel.getSelectedIndex() == 0);

				// Key defaults are applied after the new orientation is set, so keys the player
				// never redefined follow that orientation.
				if (!tmp_tetris.isKeys_settings_changed())
					tmp_tetris.setDefaultKeyPreferences();

				// Rebuilds the mask from the ticked boxes alone, with box i setting bit i+7. Boxes
				// 0 and 2 ticked give 128 | 512 = 640, and bits below 7 always end up cleared.
				int tmp_prohibition_elements = 0;
				boolean[] curr_selected = new boolean[prohib_elements_choice.size()];
				prohib_elements_choice.getSelectedFlags(curr_selected);
				for (int i = 0;i < curr_selected.length;i++) {
					if (curr_selected[i])
						tmp_prohibition_elements |= 1 << (i+7);
				}
				tmp_tetris.setProhibition_elements(tmp_prohibition_elements);

				// Index 0 stores false (always), and index 1 stores true (only from the next
				// level).
				if (usenonstd_elements_choice.getSelectedIndex() == 0)
					tmp_tetris.setUsenonstdel_on_nextlvl(false);
				else
					tmp_tetris.setUsenonstdel_on_nextlvl(true);

				if (siemens_bug_choiche.getSelectedIndex() == 0) {
					midlet.setSiemens_bug_fix(true);
				}
				else {
					midlet.setSiemens_bug_fix(false);
				}
				// Options are stored only after every setter has run, and then the menu is shown.
				midlet.saveOptions();
				midlet.showMenu();
			}
		}
  }

	public void show() {
		midlet.getDisplay().setCurrent(this);
	}

	/**
	 * The alert stays until the user dismisses it. It is shown without a next screen, so the
	 * display goes back to the screen that was current before it.
	 */
	public static void showAlert(String title, String text, Display display) {
		Alert alert = new Alert(title, text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}
}
