/*
 * Form shown with a final score that asks for a player name. It inserts a record into the
 * high-score list in descending score order and stores the list through HighScores before
 * returning to the menu. An empty name raises an alert and leaves the form open; cancel returns
 * without saving.
 */
package norterio;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SaveScoresForm extends Form implements CommandListener{
    private tetrisMIDlet midlet = tetrisMIDlet.getInstance(); 
    
    private Command save_cmd = new Command(midlet.getI18n("save"), Command.SCREEN, 0);
    private Command cancel_cmd = new Command(midlet.getI18n("cancel"), Command.SCREEN, 1);
    
    private long scores;
    private TextField name_field;
    
    public SaveScoresForm(long scores){
        super("");
        this.scores = scores;
        try{
            setCommandListener(this);
            addCommand(save_cmd);
            addCommand(cancel_cmd);
            
            StringItem score = new StringItem(midlet.getI18n("your_score"), String.valueOf(scores));
            append(score);
            
            name_field = new TextField(midlet.getI18n("your_name"), "", 15, TextField.ANY);
            append(name_field);
            
        }catch(Exception e){
        
        }
    }

    public void commandAction(Command c, Displayable s) {
        if(c == save_cmd){
            // Only an empty string is refused; a name made only of spaces passes.
            if(name_field.getString().length() > 0){
                HighScores hs = new HighScores();
                Vector scores_vector = hs.getScores();
                
                boolean inserted = false;
                
                if(scores_vector.size() != 0){
                    // The new record goes before the first entry with a strictly lower score, so
                    // on ties the older entries stay ahead; inserting 500 into 900, 500, 300 puts
                    // it at index 2.
                    for(int i = 0; i < scores_vector.size(); i ++){
                        ScoreRecord sr = (ScoreRecord)scores_vector.elementAt(i);
                        if(sr.score < scores){
                            scores_vector.insertElementAt(new ScoreRecord(name_field.getString(), scores), i);
                            inserted = true;
                            break;
                        }
                    }
                    
                    // When no lower score was found, the record goes at the end.
                    if(!inserted){
                        scores_vector.addElement(new ScoreRecord(name_field.getString(), scores));
                    }
                }else{
                    scores_vector.addElement(new ScoreRecord(name_field.getString(), scores));
                }
                // The edits are stored only if getScores handed back the same list that this
                // HighScores object saves.
                hs.saveScores();
                midlet.showMenu();
            }else{
                PreferencesForm.showAlert(midlet.getI18n("incorrect_value"), midlet.getI18n("incorrect_value_text"), midlet.getDisplay());
            }
        }else if(c == cancel_cmd){
            midlet.showMenu();
        }
    }

    /**
     * Changes the score used by the next save; the score already shown in the form keeps its old
     * text.
     */
    public void setScores(long scores) {
        this.scores = scores;
    }
}
