package norterio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Класс для отображения списка рекордов пользователей
 */

public class HighScores extends List implements CommandListener {
	/**
	 * Record store name; saveScores deletes and rewrites this whole store each time.
	 */
	private static final String RMS_SCORES = "s";
	private Vector scores;
	private tetrisMIDlet midlet;

	public HighScores() {
		super("", List.IMPLICIT);
		midlet = tetrisMIDlet.getInstance();
		scores = new Vector(10);
		setTitle(midlet.getI18n("high_scores"));
		try {
			setCommandListener(this);
			Command back = new Command(midlet.getI18n("ok"), Command.EXIT, 1);
			this.addCommand(back);

			RecordStore rs_scores = RecordStore.openRecordStore(RMS_SCORES, false);
			// Records come back in the order set by ScoresComparator, so scores stays sorted as
			// shown and its first element is the best score.
			RecordEnumeration enumeration = rs_scores.enumerateRecords(null, new ScoresComparator(), false);

			//Пока в списке имеется элемент
			while (enumeration.hasNextElement()) {
				byte[] record = enumeration.nextRecord();
				//Создаем поток(массив) из записи
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bis);
				//Читаем с потока значение рекорда
				long rec = dis.readLong();
				//Читаем имя
				String name = dis.readUTF();
				//Добавляем в список
				scores.addElement(new ScoreRecord(name, rec));

				this.append(name + ": " + String.valueOf(rec), null);
			}
			rs_scores.closeRecordStore();
		}
		catch (Exception e) {
			// A missing store (opened with create set to false) lands here, so a first run shows
			// the empty-list text.
			this.append(midlet.getI18n("list_empty"), null);
			e.printStackTrace();
		}
	}

	public void commandAction(Command c,Displayable d) {
		midlet.showMenu();
	}

	public long getHighScores() {
		if (scores.size() > 0)
			return ((ScoreRecord)scores.firstElement()).score;
		else
			return 0;
	}

	/**
	 * Returns 0 unless there are at least two entries, so a single record never counts as the
	 * lowest score.
	 */
	public long getLowScores() {
		if (scores.size() > 1)
			return ((ScoreRecord)scores.lastElement()).score;
		else
			return 0;
	}

	public Vector getScores() {
		return this.scores;
	}

	/**
	 * Сохранение лучших рекордов
	 */
	public void saveScores() {

		// Keeps only the first ten entries; this relies on scores already being sorted best first.
		while (scores.size() > 10)
			scores.removeElement(scores.lastElement());

		//Удаляем старое хранилище перед записью в него новых данных
		try {
			// Deleting first keeps old records from piling up beside the new ones; the error when
			// no store exists yet is ignored.
			RecordStore.deleteRecordStore(RMS_SCORES);
		} catch (Exception e) {}

		try {
			//Открываем его и если его нет создаем(true - созд. если нет)
			RecordStore rs_scores = RecordStore.openRecordStore(RMS_SCORES, true);

			// Преобразуем данные в двоичный поток с разделителями
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			Enumeration en = scores.elements();
			ScoreRecord rec;

			while(en.hasMoreElements()) {
				rec = (ScoreRecord)en.nextElement();

				dos.writeLong(rec.score);
				dos.writeUTF(rec.name);
				dos.flush();

				//Помещаем данные рекорда в Record
				byte[] data = bos.toByteArray();
				//Добавляем этот Record в RecordStore
				rs_scores.addRecord(data, 0, data.length);
				// Reset after each record so every addRecord gets exactly one score and name, in
				// the order that the HighScores constructor reads them back.
				bos.reset();
			}
			rs_scores.closeRecordStore();
		} catch (Exception e) {}
	}

	public void show() {
		Display d = midlet.getDisplay();
		d.setCurrent(this);
	}

}
