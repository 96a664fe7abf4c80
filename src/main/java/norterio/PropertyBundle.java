package norterio;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class PropertyBundle {

	/**
	 * Holds the entries read so far; a read error partway through leaves the earlier pairs in
	 * place.
	 */
	private Hashtable stringsTable;

 	public PropertyBundle(String name) {
		loadFromFile(name);
	}

	/**
	 * Возвратить строку переводимого ресурса
	 */
	
	public String getString(String s) {
		return (String)stringsTable.get(s);
	}

 	/* Load translator data from key,value seq file */
 	
	void loadFromFile(String name) {

		stringsTable = new Hashtable(50);
		InputStream unicodeInput = null;
		DataInputStream is = null;
		String key;
		String value;
		try {
			//Создаем входной поток по объектному байт-мап файлу
			unicodeInput = getClass().getResourceAsStream(name);
			is = new DataInputStream(unicodeInput);

			// Replaces the table created above, so any entries are always held in a new empty
			// table.
			stringsTable = new Hashtable();

			//Читаем из потока пока не дойдем до конца очередной индекс и значение
			while ((key = is.readUTF()) != null && (value = is.readUTF()) != null)
				stringsTable.put(key, value);
		}
		catch (EOFException e) {return;}
		catch (Exception e) {
			// Ошибка загрузки файла - остается то, что успели прочитать
		}
		finally {
			try {
				if (is != null) is.close();
			}
			catch (IOException ex) {
			}
			try {
				if (unicodeInput != null) unicodeInput.close();
			}
			catch (IOException ex) {
			}
		}

	}

}
