package norterio;

import java.util.Random;

/**
 * Класс для получения случайного 24-битного числа.
 */

class MyRandom extends Random {

	public MyRandom() { super(System.currentTimeMillis()); }

	/**
	 * Returns the low 24 bits from the generator, always in the range 0 to 16777215.
	 */
	public int getNum() {
		return next(24);
	}
}
