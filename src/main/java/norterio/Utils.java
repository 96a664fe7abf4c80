package norterio;

public class Utils {
	private static MyRandom rnd = new MyRandom();

	/**
	 * Returns the lowest set bit index from startWith up to 29, or -1 if none.
	 */
	public static int getFirstEnabledBit(int elementType, int startWith) {

		int i = startWith;

		for (; i < 30; i++) {
			if ((elementType & 1 << i) > 0) {
				break;
			}
		}
		// установленный бит не найден
		if (i == 30) {
			i = -1;
		}

		return i;
	}

	/**
	 * Returns the highest set bit among bits 0..30 for a positive value, else -1.
	 */
	public static int getLastEnabledBit(int elementType) {

		if (elementType > 0) {
			int i = 30;

			for (; i > -1; i--) {
				if ((elementType & (1 << i)) > 0) {
					break;
				}
			}

			return i;
		} else {
			return -1;
		}
	}

	/**
	 * Values above range are scaled into 0..range by multiplying by range / 16777215.
	 */
	public static int getRandomNumber(int range) {
		// оригинальный номер от рандомайзера
		int number = rnd.getNum();

		if (number > range) {
			// приводим число к заданному диапазону
			number = (int)((long)number * range / 16777215);
		}
		return number;

	}
}
