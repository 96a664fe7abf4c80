package norterio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

/**
 * Упорядочивает записи рекордов (счёт writeLong, затем имя writeUTF) по убыванию счёта,
 * так что лучший результат идёт первым.
 */
public class ScoresComparator implements RecordComparator {

	public int compare(byte[] rec1, byte[] rec2) {
		long score1 = readScore(rec1);
		long score2 = readScore(rec2);

		// A higher score PRECEDES, so an enumeration with this comparator lists the best first;
		// equal scores keep no defined order.
		if (score1 > score2)
			return PRECEDES;
		else if (score1 < score2)
			return FOLLOWS;
		return EQUIVALENT;
	}

	// счёт записан первым полем записи
	private static long readScore(byte[] rec) {
		try {
			return new DataInputStream(new ByteArrayInputStream(rec)).readLong();
		} catch (IOException e) {
			// A record shorter than eight bytes sorts as score 0 instead of breaking the
			// enumeration.
			return 0;
		}
	}
}
