/*
 * Form that asks for a save name of up to 10 characters and passes it to the game's saveGame with
 * true as the second argument. Cancel returns to the game screen and resumes play. The form never
 * switches screens after a save, so what follows is up to saveGame.
 */
package norterio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SaveGame extends Form implements CommandListener{
    private Command save_game;
    private Command return2game;

    private TextField game_name;

    private tetrisMIDlet midlet = tetrisMIDlet.getInstance();

    public SaveGame() {
        super("");
        setTitle(midlet.getI18n("save_game"));
        setCommandListener(this);

        return2game = new Command(midlet.getI18n("cancel"), Command.SCREEN, 1);
        save_game = new Command(midlet.getI18n("save_game"), Command.SCREEN, 1);
        addCommand(save_game);
        addCommand(return2game);

        game_name = new TextField(midlet.getI18n("entgame_name"), "", 10, TextField.ANY);
        append(game_name);

    }

    public void commandAction(Command c, Displayable s){
        if(c == return2game){
            // The game screen is made current before continueGame resumes play on it.
            midlet.getDisplay().setCurrent(midlet.getTetris());
            midlet.getTetris().continueGame();
        }else if(c == save_game){
            midlet.getTetris().saveGame(game_name.getString(), true);
        }
    }
}
