package norterio;

/**
 * Флаг с только что заработанными очками, уплывающий с игрового поля.
 */
public class NewScore {

	private int x;
	private int y;
	private int score;

	/**
	 * Position changes through setX and setY as the flag floats; the score never changes after
	 * construction.
	 */
	public NewScore(int x, int y, int score) {
		this.x = x;
		this.y = y;
		this.score = score;
	}

	public int getScore() {
		return score;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}
}
