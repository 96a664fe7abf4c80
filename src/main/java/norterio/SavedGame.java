/*
 * Entry for one saved game: its name, the record id of its name record, and the id of its
 * game-data record.
 */
package norterio;

public class SavedGame{

    public String name;
    public int name_id;
    public int id;

    public SavedGame(String name, int name_id, int id) {
        this.name = name;
        this.name_id = name_id;
        this.id = id;
    }

}
