/*
 * Two-stage list for browsing saved games. In the names stage it reads each record of the name
 * store, a UTF name followed by an int game-record id, and keys the entries by name in a table. It
 * shows those names, with a localized last-game row in front when the reserved name is present.
 * Choosing a row turns the same list into an action stage: load, delete (named saves only) and
 * cancel. Delete removes both records, and delete or cancel rebuilds the names stage from storage.
 */
package norterio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SavedGames extends List implements CommandListener{
    public static final String RMS_SAVED_GAMES_LIST = "g";
    /**
     * Reserved name for the last-game entry; it is left out of the name rows and reached through
     * the localized last-game row.
     */
    public static final String LAST_GAME_NAME = "x|||&&|||x";
    /**
     * Maps each name to its SavedGame; when a name repeats, only the last record read is kept.
     */
    private Hashtable saved_games_list = new Hashtable();
    private SavedGame saved_game;
    private tetrisMIDlet midlet = tetrisMIDlet.getInstance();

    /**
     * True while the rows are names and false while they are actions; commandAction branches on
     * it.
     */
    private boolean names_stage = true;

    private Command cancel;

    public SavedGames() {
        super("", List.IMPLICIT);
        loadNames();

        setCommandListener(this);
        cancel = new Command(midlet.getI18n("cancel"), Command.SCREEN, 1);
        addCommand(cancel);
    }

    public void commandAction(Command c, Displayable s) {
        if(c == SELECT_COMMAND){
            if(names_stage){
                int select = getSelectedIndex();

                // Index 0 is the "last game" row when the last game is stored, so other rows are
                // named saves.
                boolean last_game = select == 0 && saved_games_list.containsKey(LAST_GAME_NAME);
                if(!last_game){
                    // Every other row shows the save name itself, so the row text is the table
                    // key.
                    saved_game = (SavedGame)saved_games_list.get(getString(select));
                }else{
                    saved_game = (SavedGame)saved_games_list.get(LAST_GAME_NAME);
                }

                // The rows are replaced in place, and the cancel command is removed so that only
                // the action rows act in this stage.
                deleteAllItems();
                
                removeCommand(cancel);
                append(midlet.getI18n("load_game"), null);
                if(!last_game){
                    append(midlet.getI18n("del_game"), null);
                }
                append(midlet.getI18n("cancel"), null);

                names_stage = false;
            }else{
                switch(getSelectedIndex()){
                    // loadGame takes over from here; this list stays in the action stage.
                    case 0: midlet.getTetris().loadGame(saved_game.id);
                            break;
                    case 1: // del_game, or cancel when the delete item is absent
                            // Three rows mean the delete row exists; with two rows, index 1 is
                            // cancel and nothing is deleted.
                            if(size() > 2){
                                // Failures are ignored; if the first delete throws, the name
                                // record is left in place.
                                try{
                                    RecordStore rs = RecordStore.openRecordStore(TetrisView.RMS_SAVED_GAMES, false);
                                    rs.deleteRecord(saved_game.id);
                                    rs.closeRecordStore();

                                    rs = RecordStore.openRecordStore(RMS_SAVED_GAMES_LIST, false);
                                    rs.deleteRecord(saved_game.name_id);
                                    rs.closeRecordStore();
                                }catch(Exception e){}
                            }
                    // Case 1 falls through to here, so both delete and cancel rebuild the names
                    // from storage.
                    case 2: // back to the list of names
                            names_stage = true;
                            deleteAllItems();
                            saved_games_list.clear();
                            loadNames();
                            addCommand(cancel);
                }
            }
        }else if(c == cancel){
            midlet.showMenu();
        }
    }

    private void deleteAllItems(){
        while(size() > 0){delete(0);}
    }

    public Hashtable getSaved_games_list() {
        return saved_games_list;
    }

    private void loadNames(){
        try{
            // Opened without create, so a missing store throws and leaves the list empty.
            RecordStore rs = RecordStore.openRecordStore(RMS_SAVED_GAMES_LIST, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            
            while(re.hasNextElement()){
                int id = re.nextRecordId();
                byte[] b = rs.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                // Layout is a readUTF name, then a readInt game-record id; the enumerated record
                // id becomes name_id.
                SavedGame sg = new SavedGame(dis.readUTF(), id, dis.readInt());
                saved_games_list.put(sg.name, sg);

                if(!sg.name.equals(LAST_GAME_NAME)){
                    append(sg.name, null);
                }
            }
            // The last-game row heads the list only when the last game is stored.
            if(saved_games_list.containsKey(LAST_GAME_NAME)){
                insert(0, midlet.getI18n("last_game"), null);
            }

            rs.closeRecordStore();
        }catch(Exception e){
        }
    }
}
