package norterio;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Задача таймера, ведущая игру. Запускается каждые rate/30 мс: каждый запуск
 * двигает флаги очков и перерисовывает экран, каждый 30-й опускает элемент
 * на шаг, то есть один шаг за rate мс.
 */
public class PaintTask extends TimerTask {

	/**
	 * Число запусков на один шаг элемента.
	 */
	private static final int RUNS_PER_STEP = 30;

	private TetrisView tetris;
	private Display display;
	private int runs = 0;

	/**
	 * Кнопка движения, удерживаемая игроком; 0 - нет. Ставится в потоке
	 * событий (keyRepeated), читается в потоке таймера.
	 */
	private volatile byte key = 0;

	/**
	 * Шаг элемента и перерисовка после него. Выполняется в потоке событий
	 * дисплея: stepElement держит блокировку игры, пока serviceRepaints ждёт
	 * отрисовки, а paint берёт ту же блокировку.
	 */
	private Runnable step = new Runnable() {
		public void run() {
			// Шаг, поставленный в очередь до паузы или конца игры, пропускается.
			if (!tetris.paused && !tetris.game_over)
				tetris.stepElement();
			tetris.repaint();
		}
	};

	public PaintTask(TetrisView tetris) {
		this.tetris = tetris;
		// The display is taken once here, so callSerially always goes to the display of the MIDlet
		// instance current at construction.
		display = tetrisMIDlet.getInstance().getDisplay();
	}

	/**
	 * Следующий запуск сдвинет текущий элемент один раз.
	 * @param key KEYS[KEY_MOVE2LEFT] или KEYS[KEY_MOVE2RIGHT], уже с учётом ориентации.
	 */
	public void setKey(byte key) {
		this.key = key;
	}

	public void run() {
		tetris.moveNewScoresFlags();

		// Taken once and cleared, so each setKey moves the piece at most once however long the key
		// is held.
		byte k = key;
		key = 0;
		if (k != 0) {
			if (k == tetris.KEYS[TetrisView.KEY_MOVE2LEFT])
				tetris.getCur_item().moveLeft();
			else if (k == tetris.KEYS[TetrisView.KEY_MOVE2RIGHT])
				tetris.getCur_item().moveRight();
		}

		// On the 30th run the step is handed to the event thread instead of repainting here; step
		// repaints after it, so every run repaints once.
		if (++runs == RUNS_PER_STEP) {
			runs = 0;
			display.callSerially(step);
		} else
			tetris.repaint();
	}
}
