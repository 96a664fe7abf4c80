package norterio;

/**
 * Одна строка таблицы рекордов: имя игрока и его счёт.
 */
public class ScoreRecord {

	/**
	 * Public fields, set by the constructor but writable by any caller.
	 */
	public String name;
	public long score;

	public ScoreRecord(String name, long score) {
		this.name = name;
		this.score = score;
	}
}
