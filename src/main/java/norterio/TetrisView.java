package norterio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Объект, отображающий основной игровой процесс.
 */
public class TetrisView extends Canvas implements CommandListener {

	/**
	 * Ориентация экрана в горизонтальном режиме.
	 */
	public static final byte ORIENTATION_HORIZONTAL = 1;
	
	/**
	 * Ориентация экрана в вертикальном режиме.
	 */
	public static final byte ORIENTATION_VERTICAL = 2;
	
	/**
	 * Имя хранилища настроек кнопок управления.
	 */
	public static final String RMS_KEY_PREFERENCES = "keys";
	
	/**
	 * Имя хранилища сохранённых игр.
	 */
	public static final String RMS_SAVED_GAMES = "sg";
	
	/**
	 * Высота экрана телефона
	 */
	private int height;
	
	/**
	 * Ширина экрана телефона
	 */
	private int width;
	
	/**
	 * Ориентация игрового окна. При ширине экрана больше высоты
	 * игровое окно используется в вертикальном режиме.
	 */
	private byte orientation;
	
	/**
	 * Количество вертикальных палочек в игровом поле.
	 */
	private int num_cols;
	
	/**
	 * Количество горизонтальных палочек, вычисленное учитывая размер
	 * поля и размеры элемента.
	 */
	private int num_rows;
	
	/**
	 * Левая верхняя точка отображения следующего элемента.
	 */
	private int[] next_item_lt;
	
	/**
	 * Левая верхняя точка отображения игрового поля.
	 */
	private int[] game_area_lt;
	
	/**
	 * Смещение в пикселях, используемое для выравнивания
	 * ячеек игрового поля.
	 */
	private int start_pixel;
	
	/**
	 * Ширина игрового поля.
	 */
	private int game_area_width;
	
	/**
	 * Высота игрового поля.
	 */
	private int game_area_height;
	
	/**
	 * Ширина элемента игрового поля, то есть, ширина
	 * одной ячейки.
	 */
	private int cell_size;
	
	/**
	 * Карта размером [{@link #num_cols}][{@link #num_rows}], хранящая
	 * в себе информацию о состоянии игрового поля. Нулевое значение
 	 * поля [x][y] означает отсутствие элемента, значение, отличное
	 * от нуля, означает цвет отрисовки этого элемента.
	 */
	protected int[][] glass_map;
	
	/**
	 * Текущий отображаемый и управляемый пользователем элемент.
	 */
	private TetrisItem cur_item;
	
	/**
	 * Следующий отображаемый, но еще не управляемый пользователем, элемент.
	 */
	private TetrisItem next_item;
	
	/**
	 * Признак окончания игры. Если равно true, значит игра окончена,
	 * в противном случае игра продолжается или находится на паузе.
	 */
	protected boolean game_over;
	
	/**
	 * Объект класса <code>Image</code>, используемый для предотвращения
	 * мерцания при отрисовке. Рисование ведётся в него, а после
	 * завершения отрисовки <code>offscreen</code> выводится на экран.
	 */
	private Image offscreen;
	
	/**
	 * Переменная, хранящаяя в себе массив кодов, соответствующих
	 * тем или иным командам. Элемент 0 соответствует движению
	 * влево, 1 - движение вправо, 2 - движение вниз, 3 - поворот
	 * элемента, 4 - пауза игры. 
	 */
	public byte[] KEYS;
	
	/** Общее количество кнопок управления. */
	public static final byte KEYS_COUNT = 5;
	/** Номер кнопки, отвечающей за движение налево. */
	public static final byte KEY_MOVE2LEFT = 0;
	/** Номер кнопки, отвечающей за движение направо. */
	public static final byte KEY_MOVE2RIGHT = 1;
	/** Номер кнопки, отвечающей за движение вниз. */
	public static final byte KEY_MOVE2DOWN = 2;
	/** Номер кнопки, отвечающей за поворот элемента. */
	public static final byte KEY_ROTATE = 3;
	/** Номер кнопки, отвечающей за паузу. */
	public static final byte KEY_PAUSE = 4;
	
	/**
	 * Обработчик игровых событий, как с клавиатуры,
	 * так и таймер, отвечающий за смену состояния игры.
	 */
	private PaintTask tetris_task;
	
	/**
	 * Сохранялось ли управление.
	 */
	private boolean keys_settings_changed;
	
	/**
	 * Начальная частота отрисовки в миллисекундах. Чем больше
	 * данный показатель, тем меньше скорость начального падения
	 * элементов. Данное значение сохраняется в <code>rate</code>
	 * при начале игры.
	 */
	private int initial_rate;
	
	/**
	 * Минимальная частота отрисовки. Этот показатель означает, что скорость
	 * падения элементов не может быть увеличена более чем на заданный диапазон.
	 */
	private int minimum_rate;
	
	/**
	 * Текущая частота отрисовки игры.
	 */
	private int rate;
	
	/**
	 * Счет игрока.
	 */
	private long score;
	
	/**
	 * Рекорд, установленный игроком.
	 */
	private long high_scores;
	
	/**
	 * Наименьший результат в таблице рекордов.
	 */
	private long low_scores;
	
	/**
	 * Текущий уровень игры.
	 */
	private byte level;
	
	/**
	 * Изображение, на котором содержатся цифры, используемые
	 * для отрисовки счета.
	 */
	private Image digit_images;
	
	/**
	 * Массив, содержащий вертикальные координаты цифр
	 * на изображении <code>digit_images</code>.
	 */
	private byte[] DIGIT_IMAGES_POS ;
	
	/**
	 * Изображение, на котором отображена надпись Lvl,
	 * используемая при вертикальном режиме отрисовки.
	 */
	private Image lvl_img;
	
	/**
	 * Список флагов с только что заработанными очками.
	 * Используется для реализации эффекта движущихся
	 * цифр очков.
	 */
	private Vector new_scores;

	/**
	 * Команда паузы игры.
	 */
	private Command pause_game;

	/**
	 * Признак паузы игры.
	 */
	protected boolean paused;
	
	/**
	 * Команда "Вернуться в игру" подаваемая из меню.
	 */
	private Command return2game;
	
	/**
	 * Объект <code>Timer</code>, используемый для
	 * отложенной отрисовки <code>tetris_task</code>.
	 */
	private Timer timer;

	/**
	 * Команда "Новая игра".
	 */
	private Command new_game;

	/**
	 * Команда "Сохранить игру".
	 */
	private Command save_game;

	/**
	 * Команда "Завершить игру".
	 */
	private Command end_game;

	/**
	 * Объект класса <code>tetrisMIDlet</code>.
	 */
	private tetrisMIDlet midlet;

	/**
	 * Команда "Выход" подаваемая из меню.
	 */
	private Command exit_game;

	/**
	 * Цена одной удалённой линии.
	 */
	private static final byte LINE_COST = 5;

	/**
	 * Перерисовать игру с очисткой фона.
	 */
	private boolean full_repaint;

	/**
	 * Дельта уменьшения частоты отрисовки при переходе на следующий
	 * уровень.
	 */
	private int next_level_delta;

	/**
	 * Делитель общего заработанного числа очков. При получении остатка
	 * начисления очков от данной переменной мы переходим на новый уровень.
	 * По умолчанию уровень меняется каждые 100 очков.
	 */
	private int next_level_devider;

	/**
	 * Флаг, отвечающий за отображение сетки в поле.
	 */
	private boolean show_grid;

	/**
	 * Флаг, отвечающий за отображение анимации при удалении
	 * заполненных строк.
	 */
	private boolean show_animation_on_removing_line;

	/**
	 * Игра завершена (флаг не зависит от переменной <code>game_over</code>).
	 */
	private boolean game_ended;

	/**
	 * Последний использованный стиль анимации. Нужен для чередования.
	 */
	private int anim_style;

	/**
	 * Шаг движения флагов с заработанными очками.
	 */
	private byte NEW_SCORES_FLAGS_STEP;

	/**
	 * Определяет, будут или нет использоваться новые нестандартные фигуры.
	 * Существует для того, чтобы стимулировать игрока перейти на следующий
	 * уровень.
	 * По умолчанию используется.
	 */
	private boolean usenonstdel_on_nextlvl;

	/**
	 * Данное поле содержит в себе битовую маску. Каждый бит
	 * отвечает за включение в игру определёных нестандартных
	 * фигурок. Номера включаемых нестандартных фигурок
	 * соответствуют номерам включенных бит в данной маске.
	 */
	private int prohibition_elements;

	/**
	 * Рабочий буфер поворота, передаваемый в
	 * {@link TetrisItem#rotateElement(byte[])}.
	 * Хранится здесь для ускорения работы, чтобы
	 * не создавать массив при каждом повороте.
	 */
	private byte[] rotate_buffer;

	/**
	 * В этой переменной сохраняется маска для
	 * запрещённых элементов. При запуске игры
	 * в неё копируется значение
	 * {@link #prohibition_elements}, а
	 * после завершения игры данная переменная
	 * снова восстанавливает значение
	 * <code>prohibition_elements</code>.
	 */
	private int bck_prohibition_elements;

	/**
	 * Создание нового объекта игры.
	 */
	public TetrisView() {
		// Определить размеры окна
		height = getHeight();
		width = getWidth();
		
		// Стандартная ориентация - вертикальная
		orientation = ORIENTATION_VERTICAL;
		// Стандартное количество палочек по горизонтали равно 10
		num_cols = 10;
		// Количество элементов по вертикали вычислим позднее
		num_rows = 0;
		next_item_lt = new int[] { 0, 0 };
		game_area_lt = new int[] { 0, 0 };
		start_pixel = 0;
		game_over = false;
		offscreen = null;
		KEYS = null;
		keys_settings_changed = false;
		initial_rate = 1000;
		minimum_rate = 100;
		score = 0;
		high_scores = 0;
		low_scores = 0;
		level = 0;
		midlet = tetrisMIDlet.getInstance();
		digit_images = null;
		DIGIT_IMAGES_POS = new byte[]{0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58};
		lvl_img = null;
		new_scores = new Vector();
		paused = false;
		next_level_delta = 100;
		next_level_devider = 100;
		show_grid = true;
		show_animation_on_removing_line = true;
		full_repaint = false;
		game_ended = false;
		anim_style = -1;
		NEW_SCORES_FLAGS_STEP = 4;
		rotate_buffer = new byte[] { 0, 0, 0, 0};
	
		// Собственный буфер создаётся, если экран не имеет двойной
		// буферизации или телефон не цветной.
		if(!isDoubleBuffered() || !midlet.isColor_phone())
			offscreen = Image.createImage(getWidth(), getHeight());
		// Считать клавиатуру из файла настроек
		readKeysPreferences();
		// Установить ориентацию и другие поля по умолчанию
		setDefaultOptions();
	}
	
	/**
	 * Мы слушаем события и описываем функции, вызываемые при
	 * различных действиях пользователя.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c == new_game) {
			// Вернём маску фигур прерванной игры, как при её завершении, иначе она потеряется
			if(usenonstdel_on_nextlvl)
				prohibition_elements = bck_prohibition_elements;
			newGame(true);
		} else if(c == save_game) {
			// Прекратим отображение игры, не нужно тратить ресурсы
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
			
			// Перейдём на форму сохранения данных об игре.
			SaveGame sg = new SaveGame();
			midlet.getDisplay().setCurrent(sg);
		} else if(c == end_game) {
			endGame();
			// Вернуться в главное меню
			saveGame(SavedGames.LAST_GAME_NAME, false);
			midlet.showMenu();
		} else if(c == return2game) {
			// Продолжить дальнейшую прорисовку экрана
			continueGame();
		} else if(c == exit_game) {
			endGame();
			// Завершение работы
			saveGame(SavedGames.LAST_GAME_NAME, false);
			midlet.destroyApp(false);
		} else if(c == pause_game) {
			midlet.pauseApp();
			// Отобразим паузу, как и кнопка паузы
			repaint();
		}
	}
	
	/**
	 * Снятие флага паузы и активация всех
	 * слушателей событий.
	 */
	public void continueGame() {
		full_repaint = true;
		// Запускаем таймер для периодической отрисовки если он не запущен
		if(timer == null) {
			// Запускаем таймер для периодического отображения текущего состояния.
			timer = new Timer();
			tetris_task = new PaintTask(this);
			// The task runs every rate/30 ms. With a rate of 600 that is 20 ms, which means rate
			// must be at least 30, or the period is zero and scheduleAtFixedRate throws.
			timer.scheduleAtFixedRate(tetris_task, this.rate/30, this.rate/30);
		}
		paused = false;
	}
	
	/**
	 * Нарисовать строку с использованием максимально
	 * крупного из доступных шрифтов.
	 * @param g Контекст для рисования строки.
	 * @param title Заголовок, который нужно нарисовать.
	 * @param width Максимальная ширина строки.
	 * @param col Цвет, которым нужно нарисовать строку.
	 * @param x Горизонтальный центр строки.
	 * @param y Верхний край строки.
	 * @return Реальная высота шрифта.
	 */
	public static int drawString(Graphics g, String title, int width, int col, int x, int y) {
		Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// The 6-pixel slack lets a string slightly wider than the limit keep the larger font.
		// SIZE_SMALL is used even if the string still does not fit.
		if(f.stringWidth(title) - 6 > width) {
			f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			if(f.stringWidth(title) - 6 > width) {
				f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
		}
		g.setColor(col);
		g.setFont(f);
		g.drawString(title, x, y, Graphics.HCENTER | Graphics.TOP);
		return f.getHeight();
	}
	
	/**
	 * Завершить игру.
	 */
	public synchronized void endGame() {
		// Если таймер не остановлен, то останавливаем его.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		// Отображаем завершение игры
		game_ended = true;
		// Восстанавливаем бекап запрета фигур, если он был
		if(usenonstdel_on_nextlvl)
			this.prohibition_elements = bck_prohibition_elements;
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Размер стороны квадратного элемента.
	 */
	public int getCell_size() {
		return cell_size;
	}

	/**
	 * Элемент, которым управляет пользователь.
	 */
	public TetrisItem getCur_item() {
		return cur_item;
	}

	/**
	 * Высота игрового поля в пикселях.
	 */
	public int getGame_area_height() {
		return game_area_height;
	}

	/**
	 * Ширина игрового поля в пикселях.
	 */
	public int getGame_area_width() {
		return game_area_width;
	}

	/**
	 * Карта размером [{@link #num_cols}][{@link #num_rows}], хранящая
	 * в себе информацию о состоянии игрового поля. Нулевое значение
 	 * поля [x][y] означает отсутствие элемента, значение, отличное
	 * от нуля, означает цвет отрисовки этого элемента.
	 */
	public int[][] getGlass_map() {
		return glass_map;
	}

	/**
	 * Начальная частота отрисовки.
	 */
	public int getInitial_rate() {
		return initial_rate;
	}

	/**
	 * Текущий уровень игры.
	 */
	public synchronized byte getLevel() {
		return level;
	}

	/**
	 * Минимальная частота отрисовки.
	 */
	public int getMinimum_rate() {
		return minimum_rate;
	}

	/**
	 * Следующий элемент, который будет управляться игроком.
	 */
	public TetrisItem getNext_item() {
		return next_item;
	}

	/**
	 * Массив, определяющий координаты для отображения следующего
	 * конструктора. Первый элемент отвечает за отображение по
	 * горизонтали, второй - по вертикали.
	 */
	public int[] getNext_item_lt() {
		return next_item_lt;
	}

	/**
	 * Дельта уменьшения частоты отрисовки при переходе на следующий
	 * уровень.
	 */
	public int getNext_level_delta() {
		return next_level_delta;
	}

	/**
	 * Делитель общего заработанного числа очков. При получении остатка
	 * начисления очков от данной переменной мы переходим на новый уровень.
	 */
	public int getNext_level_devider() {
		return next_level_devider;
	}

	/**
	 * Количество вертикальных палочек в игровом поле.
	 */
	public int getNum_cols() {
		return num_cols;
	}

	/**
	 * Количество горизонтальных палочек в игровом поле.
	 */
	public int getNum_rows() {
		return num_rows;
	}

	/**
	 * Ориентация экрана.
	 */
	public byte getOrientation() {
		return orientation;
	}
	
	/**
	 * Получить данные из {@link #prohibition_elements}.
	 */
	public int getProhibition_elements() {
		return prohibition_elements;
	}

	/**
	 * Приостановка исполнения тетриса при уходе
	 * телефона в фон или сообщении по телефону.
	 */
	protected void hideNotify() {
		// Уходим на паузу, если не включён обход ошибки Siemens.
		if(!midlet.isSiemens_bug_fix()) {
			super.hideNotify();
			pauseGame();
			paused = true;
		}
	}
	
	/**
	 * Инициализация переменных, отвечающих за игровой
	 * процесс.
	 */
	private void init() {
		// Размер одного элемента определяется ориентацией.
		if(orientation == ORIENTATION_HORIZONTAL) {
			// Зная ширину экрана, можем вычислить размерность
			// одного элемента. Слева будет отображение
			// следующего элемента.
			cell_size = (width-4)/(14);
			// Задаем левую верхнюю точку для отображения игрового
			// поля.
			game_area_lt[0] = 4*cell_size + 2 + (width - 4) % (this.num_cols + 4);
			game_area_lt[1] = 0;
			// Размер игрового поля
			game_area_width = cell_size * num_cols;
			// Для игрового поля мы выделим весь объём по высоте экрана
			// минуснув 6 пикселей.
			game_area_height = height - 6;
			// Расширяем игровое поле, пока остаётся свободное место
			// больше одной ячейки.
			int empty_width = width - game_area_width - cell_size*4;
			// Columns are added while more than one cell of free width remains, so num_cols can
			// grow past 10. The field also moves left to stay right-aligned.
			while(empty_width > cell_size) {
				// Пропорционально расширяем игровое поле
				game_area_width += cell_size;
				game_area_lt[0] -= cell_size;
				empty_width -= cell_size;
				num_cols++;
			}
			
			// Следующий элемент располагается по центру свободного
			// места слева от игрового поля.
			next_item_lt[0] = (width - game_area_width - cell_size*4)/2 - 1;
			next_item_lt[1] = 1;
			// Количество горизонталей мы вычислим как частное от
			// высоты игрового поля на размер элемента.
			num_rows = game_area_height/cell_size;
			// start_pixel is how far the top row is pushed above the field so the bottom row sits
			// flush. With a height of 214 and cells of 12, 214 % 12 = 10, so start_pixel is 2; an
			// exact fit gives a full cell_size.
			start_pixel = cell_size-(game_area_height % cell_size);
		} else {
			// Зная высоту экрана, можем вычислить размерность
			// одного элемента. Сверху будет отображение
			// следующего элемента и счета.
			cell_size = (height-4)/(14);
			// Задаем левую верхнюю точку для отображения игрового
			// поля.
			game_area_lt[0] = 1;
			game_area_lt[1] = 4*cell_size + 2;
			// Размер игрового поля
			game_area_width = width;
			// In vertical mode the board is rotated: columns run down the screen and rows run
			// across, so num_cols grows with the free height.
			game_area_height = cell_size * num_cols;
			// Расширяем игровое поле, пока остаётся свободное место
			// больше одной ячейки.
			int empty_height = height - game_area_height
				- cell_size*4 - 2;
			while(empty_height > cell_size) {
				// Пропорциональное расширение игрового поля
				game_area_height += cell_size;
				empty_height -= cell_size;
				num_cols++;
			}
			
			// Следующий элемент будет расположен в правом верхнем углу.
			next_item_lt[0] = width - cell_size*4 - 1;
			// Выровняем игровое поле, чтобы оно снизу стояло вплотную (ну,
			// оставить зазор в 1 пиксель), а следующий элемент, чтобы он
			// был расположен в центре над игровым полем.
			int bottom_empty_height = height - game_area_height - cell_size*4 - 2;
			if(bottom_empty_height > 0) {
				game_area_lt[1] += bottom_empty_height - 1;
				next_item_lt[1] = (game_area_lt[1] - 4*cell_size)/2;
			} else
				next_item_lt[1] = 1;
			// Количество горизонталей мы вычислим как частное от
			// ширины игрового поля на размер элемента.
			num_rows = game_area_width/cell_size;
			// Here start_pixel is the leftover width when the field is not a whole number of cells
			// wide; paint subtracts it from the x position of the cells.
			start_pixel = game_area_width % cell_size;
		}
		// Подготавливаем пространство игрового поля
		glass_map = new int[num_cols][num_rows];
		// Инициализируем следующий элемент
		next_item = new TetrisItem(this);
		next_item.setTop(next_item_lt[0], next_item_lt[1]);
		// Создаем первый (текущий) элемент
		cur_item = new TetrisItem(this);
		byte[] item = cur_item.getMap();
		// Если нужно то переместим его повыше вверх.
		int pos = item.length-1;
		for(; pos > -1; pos--)
			if(item[pos] != 0)
				break;
		cur_item.setCell(Utils.getRandomNumber(num_cols-cur_item.getMap().length-1), -pos);
		// Поместим текущий элемент в начало игрового поля.
		if(orientation == ORIENTATION_HORIZONTAL)
			cur_item.setTop(game_area_lt[0]+1, game_area_lt[1] + 1 - start_pixel);
		else
			cur_item.setTop(game_area_lt[0], game_area_lt[1]+2);
	}

	/**
	 * Метод вернет <code>true</code>, если настройки кнопок управления
	 * были считаны из RMS или сохранены методом {@link #saveKeysPreferences()}.
	 */
	public boolean isKeys_settings_changed() {
		return keys_settings_changed;
	}

	/**
	 * Нужно ли отображать анимацию удаления заполненной линии.
	 */
	public boolean isShow_animation_on_removing_line() {
		return show_animation_on_removing_line;
	}

	/**
	 * Отображение сетки поля.
	 */
	public boolean isShow_grid() {
		return show_grid;
	}

	/**
	 * Определяет, будут или нет использоваться новые нестандартные фигуры.
	 * Существует для того, чтобы стимулировать игрока перейти на следующий
	 * уровень.
	 * По умолчанию используется.
	 */
	public boolean isUsenonstdel_on_nextlvl() {
		return usenonstdel_on_nextlvl;
	}

	/**
	 * Обработка нажатия клавиши.
	 */
	protected synchronized void keyPressed(int keyCode) {
		// Once the game is over, any key leaves the field: to the high-score form if the score
		// beats the lowest saved score, otherwise to the menu.
		if(game_over) {
			// Если результат попадает в таблицу рекордов, предлагаем его сохранить
			if(score > low_scores) {
				SaveScoresForm sv = new SaveScoresForm(score);
				midlet.getDisplay().setCurrent(sv);
			} else {
				// Показываем меню
				midlet.showMenu();
			}
		} else {
			// Если таймер остановлен, то игра на паузе.
			if(timer != null) {
				if(keyCode == KEYS[KEY_MOVE2LEFT]) {
					// In vertical mode the field is rotated, so the left key moves the piece with
					// moveRight and the right key with moveLeft.
					if(this.orientation == ORIENTATION_HORIZONTAL)
						getCur_item().moveLeft();
					else
						getCur_item().moveRight();
					repaint();
				} else if(keyCode == KEYS[KEY_MOVE2RIGHT]) {
					if(this.orientation == ORIENTATION_HORIZONTAL)
						getCur_item().moveRight();
					else
						getCur_item().moveLeft();
					repaint();
				} else if(keyCode == KEYS[KEY_MOVE2DOWN]) {
					// Шаг "вперед", пока элемент движется
					byte element_stop_move = TetrisItem.ELEMENT_ONWAY;
					// Drops the piece until it stops moving: a landing or game over ends the loop.
					// Each step is synchronized on this object.
					while(element_stop_move == TetrisItem.ELEMENT_ONWAY) {
						element_stop_move = stepElement();
						// Выведем изменения на экран
						repaint();
				    }
					return;
				} else if(keyCode == KEYS[KEY_PAUSE]) {
					pauseGame();
					repaint();
				} else if(keyCode == KEYS[KEY_ROTATE]) {
					// Поворачиваем элемент через рабочий буфер.
					cur_item.rotateElement(rotate_buffer);
					// Нужно вывести изменения на экран
					repaint();
				}
			} else if(keyCode == KEYS[KEY_PAUSE]) {
				// Позволяем продолжить игру.
				if(paused)
					continueGame();
			}
		}
	}
	
	/**
	 * Метод вызывается, когда пользователь удерживает нажатой
	 * клавишу\кнопку.
	 */
	protected void keyRepeated(int keyCode) {
		// Если игра сейчас идет
		if(timer != null) {
			// Движение влево
			if(keyCode == KEYS[KEY_MOVE2LEFT]) {
				// В вертикальном режиме направления меняются местами
				if(this.orientation == ORIENTATION_HORIZONTAL) {
					tetris_task.setKey(KEYS[KEY_MOVE2LEFT]);
				} else {
					tetris_task.setKey(KEYS[KEY_MOVE2RIGHT]);
				}
			} else if(keyCode == KEYS[KEY_MOVE2RIGHT]) {
				if(this.orientation == ORIENTATION_HORIZONTAL) {
					tetris_task.setKey(KEYS[KEY_MOVE2RIGHT]);
				} else {
					tetris_task.setKey(KEYS[KEY_MOVE2LEFT]);
				}
			}
		}
    }
	
	/**
	 * Считывание сохранённой игры с сохранённым идентификатором.
	 * @param id Идентификатор сохранённой игры.
	 */
	public void loadGame(int id) {
		// Начнем новую игру не запуская её.
		this.newGame(false);
		// Откроем сохранение игр.
		try {
			RecordStore rms_game = RecordStore.openRecordStore(RMS_SAVED_GAMES, false);
			byte[] data = rms_game.getRecord(id);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// Считаем ориентацию
			orientation = dis.readByte();

			// Считаем текущий конструктор и установим ему ориентацию.
			this.cur_item.readFromStream(dis);
			this.cur_item.setOrientation(this.orientation);

			// Заодно считаем и следующий конструктор
			this.next_item.readFromStream(dis);
			this.next_item.setOrientation(this.orientation);			

			// Считаем очки и уровень.
			score = dis.readLong();
			level = dis.readByte();
			// Скорость и нестандартные фигуры - как после переходов на этот уровень
			rate = Math.max(initial_rate - level * next_level_delta, minimum_rate);
			for(int l = 0; usenonstdel_on_nextlvl && bck_prohibition_elements != 0 && l < level; l++)
				prohibition_elements |= 1 << Utils.getFirstEnabledBit(bck_prohibition_elements,
						Utils.getLastEnabledBit(prohibition_elements) + 1);
				
			// Rows are read from the bottom up in the order saveGame writes them, and reading
			// stops at end of stream. Rows that were not saved stay zero from the new game.
			try {
				// Считаем массив собственно игрового поля
				for(int i=this.glass_map[0].length-1; i>-1; i--) {
					for(int j=0; j<this.glass_map.length; j++) {
						this.glass_map[j][i] = dis.readInt();
					}
				}
			}catch(EOFException eofe) {
				// Сохранены только непустые строки поля
			}
			rms_game.closeRecordStore();
		}catch(Exception e) {
			// Ошибки чтения игнорируются
		}
		// Переходим на основную форму с игровым процессом
		midlet.getDisplay().setCurrent(this);
		// И стартуем все заново.
		continueGame();
	}
	
	/**
	 * Создание команд для игры.
	 */
	public void makeCommands() {
		pause_game = new Command(midlet.getI18n("pause_game"), Command.SCREEN, 0);
		new_game = new Command(midlet.getI18n("new_game"), Command.SCREEN, 1);
		save_game = new Command(midlet.getI18n("save_game"), Command.SCREEN, 1);
		end_game = new Command(midlet.getI18n("end_game"), Command.SCREEN, 2);
		return2game = new Command(midlet.getI18n("return_game"), Command.SCREEN, 3);
		exit_game = new Command(midlet.getI18n("exit_cmd"), Command.SCREEN, 4);
		// Начинаем слушать события
		this.setCommandListener(this);
		// Добавляем команды.
		addCommand(pause_game);
		addCommand(new_game);
		addCommand(save_game);
		addCommand(end_game);
		addCommand(return2game);
		addCommand(exit_game);
	}
	
	/**
	 * Подвигаем флаги и делаем это регулярно.
	 * Данное действие следует выполнять вне
	 * метода paint, чтобы не замедлять отрисовку.
	 */
	public synchronized void moveNewScoresFlags() {
		// Числовые флаги регулярно сдвигаем
		if(new_scores.size() > 0) {
			Enumeration flags = new_scores.elements();
			while(flags.hasMoreElements()) {
				NewScore sc = (NewScore)flags.nextElement();
				// Все типы ориентации имеют разный метод подвигания флагов.
				if(orientation == ORIENTATION_HORIZONTAL) {
					sc.setY(sc.getY() - NEW_SCORES_FLAGS_STEP);
					if(sc.getY() < (this.game_area_lt[1] - 4)) {
						new_scores.removeElementAt(0);
						flags = new_scores.elements();
					}
				} else {
					sc.setX(sc.getX() + NEW_SCORES_FLAGS_STEP);
					if(sc.getX() > (game_area_lt[0] + cell_size * num_rows + 10)) {
						new_scores.removeElementAt(0);
						flags = new_scores.elements();
					}
				}
			}
		}
	}
	
	/**
	 * Начало новой игры со всеми последствиями.
	 * @param start_now <code>true</code>, если нужно
	 * сразу запустить игру, в противном случае
	 * <code>false</code> (например, при загрузке игры).
	 */
	public void newGame(boolean start_now) {
		// Перерисуем все с нуля
		full_repaint = true;
		// Игра еще не окончена
		game_ended = false;
		
		// Загрузим изображения цифр и надписи уровня
		if(orientation == ORIENTATION_VERTICAL && digit_images == null) {
			try {
				// Откроем файл "/res/numb.png" и считаем нужное изображение.
				digit_images = Image.createImage("/res/numb.png");
				lvl_img = Image.createImage("/res/lvl.png");
			} catch (IOException e) {
			}
		}
		
		// Устанавливаем маску запрещения фигур.
		if(usenonstdel_on_nextlvl) {
			// Резервируем старое состояние маски.
			bck_prohibition_elements = prohibition_elements;
			// Затираем маску.
			prohibition_elements = 0;
		}
		
		// Если таймер отображения выполнения игры запущен
		if(timer != null) {
			// Останавливаем его
			timer.cancel();
			timer = null;
		}
		// Верно расчитаем размерность элементов игры
		init();
		// Инициируем первые фигуры
		next_item.randomize();
		cur_item.randomize();
		// Поместим текущий элемент в начало игрового поля.
		cur_item.setCell(Utils.getRandomNumber(num_cols-cur_item.getMap().length-1), -cur_item.getMap().length+1);

		// Не закончилась игра, просто началась.
		game_over = false;
		// Всяческое приведение значений к начальным (стартовым)
		score = 0;
		// Обнулим уровень
		level = 0;
		// Установим начальную частоту отрисовки
		rate = initial_rate;
		
		// Попытаемся считать обновленные данные о рекордах.
		HighScores hs = new HighScores();
		high_scores = hs.getHighScores();
		low_scores = hs.getLowScores();
		
		// Удалим все флаги заработанных очков
		new_scores.removeAllElements();
		
		// Запускаем таймер, если нужно
		if(start_now) {
			continueGame();
		}
	}
	
	/**
	 * Главный метод, отрисовущий игру на экране.
	 * @param g Собственно, графический контекст, в который
	 * ведётся отрисовка. Если {@link #offscreen} равен
	 * <code>null</code>, то отрисовка ведётся непосредственно
	 * в этот контекст, в противном случае - в буфер.
	 */
	protected void paint(Graphics g) {
		// Контекст экрана, когда рисование идёт в буфер.
		Graphics realg = null;
		
		// Если нужна двойная буфферизация, то заменим <code>Graphics</code>
		// на <code>offscreen.getGraphics()</code> - он невидим и позволяет
		// рисовать без мерцаний. По окончанию всего рисования
		// мы перенесем этот <code>offscreen</code> на экран.
		if(offscreen != null) {
			// Запомним контекст экрана
			realg = g;
			// Переключим нашу запись на буффер
			g = offscreen.getGraphics();
		}
		
		// Отрисовка выполняется синхронно с изменением состояния игры.
		synchronized(this) {
			// Если нужно полностью все очистить?
			if(full_repaint) {
				paintClipRect(g);
				if(midlet.isColor_phone())
					g.setColor(0x0000cc);
				else
					g.setColor(0x000001);
				if(this.orientation == ORIENTATION_HORIZONTAL) {
					// Левая граница
					g.drawLine(game_area_lt[0], game_area_lt[1],
						game_area_lt[0], game_area_lt[1] + this.game_area_height);
					// Левая граница, вторая линия
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1],
						game_area_lt[0] - 1, game_area_lt[1] + this.game_area_height);
					g.drawLine(game_area_lt[0] + this.game_area_width, game_area_lt[1],
							game_area_lt[0] + this.game_area_width, game_area_lt[1] + game_area_height);
					// Правая граница, вторая линия
					g.drawLine(game_area_lt[0] + this.game_area_width + 1, game_area_lt[1],
						game_area_lt[0] + this.game_area_width + 1, game_area_lt[1] + game_area_height);
					// Первая нижняя граница
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1] + this.game_area_height,
						game_area_lt[0] + this.game_area_width + 1, game_area_lt[1] + game_area_height);
					// А вторую еще дальше вниз
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1] + this.game_area_height + 1,
							game_area_lt[0] + this.game_area_width + 1, game_area_lt[1] + game_area_height + 1);
				} else {
					// Первая верхняя
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1],
						game_area_lt[0] + this.game_area_width + 1, game_area_lt[1]);
					// Вторая верхняя
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1] - 1,
						game_area_lt[0] + this.game_area_width + 1, game_area_lt[1] - 1);

					// Первая нижняя
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1] + this.game_area_height,
						game_area_lt[0] + this.game_area_width + 1, game_area_lt[1] + game_area_height);
					// Вторая нижняя
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1] + this.game_area_height - 1,
						game_area_lt[0] + this.game_area_width + 1, game_area_lt[1] + game_area_height - 1);
						
					// Первая левая
					g.drawLine(game_area_lt[0], game_area_lt[1] - 1,
						game_area_lt[0], game_area_lt[1] + this.game_area_height);
					// Вторая левая
					g.drawLine(game_area_lt[0] - 1, game_area_lt[1],
						game_area_lt[0] - 1, game_area_lt[1] + this.game_area_height);
				}
			}
			// Отобразим следующий конструктор. Обрежем по
			// его размеру.
			g.setClip(next_item_lt[0], next_item_lt[1], cell_size * 4, cell_size * 4);
			// The next-piece box and the field are cleared on every frame, but the frame and score
			// area only when full_repaint is set.
			paintClipRect(g);
			next_item.paint(g);
			
			// Ограничим отрисовку игровым полем.
			if(this.orientation == ORIENTATION_HORIZONTAL)
				g.setClip(game_area_lt[0]+1, game_area_lt[1], game_area_width-1, game_area_height);
			else
				g.setClip(game_area_lt[0]+1, game_area_lt[1]+1, game_area_width, game_area_height-1);
			paintClipRect(g);

			// Отобразим заполненные ячейки поля.
			for(int i=0; i<this.glass_map.length; i++) {
				for(int j=0; j<this.glass_map[i].length; j++) {
					if(this.glass_map[i][j] != 0) {
						if(this.orientation == ORIENTATION_HORIZONTAL)
							TetrisItem.drawCell(
								g, game_area_lt[0]+1 + cell_size * i,
								game_area_lt[1] + cell_size * (j+1) - start_pixel, cell_size,
								this.glass_map[i][j]);
						else
							TetrisItem.drawCell(
								g, game_area_lt[0]+1 + game_area_width - cell_size * (j+1) - start_pixel,
								game_area_lt[1] + game_area_height - cell_size * (i+1),
								cell_size, this.glass_map[i][j]);
					}
				}
			}

			// Отрисуем сетку
			if(show_grid) {
				int border_position = 0;
				g.setColor(0x555555);
				
				if(this.orientation == ORIENTATION_HORIZONTAL) {
					// Отобразим еще сетки со столбиками,
					// чтобы всем было легче играть
					for(int i=0; i<this.num_rows+1; i++) {
						border_position = game_area_lt[1] + this.game_area_height - i*cell_size;
						g.drawLine(game_area_lt[0], border_position, game_area_lt[0] + this.game_area_width, border_position);
					}
					
					for(int i=0; i<this.num_cols+1; i++) {
						border_position = game_area_lt[0] + this.game_area_width - i*cell_size;
						g.drawLine(border_position, game_area_lt[1],
							border_position, game_area_lt[1] + this.game_area_height);
					}
				} else{
					// Отобразим еще сетки со столбиками,
					// чтобы всем было легче играть
					for(int i=0; i<this.num_cols+1; i++) {
						border_position = game_area_lt[1] + this.game_area_height - i*cell_size;
						g.drawLine(game_area_lt[0], border_position, game_area_lt[0] + this.game_area_width, border_position);
					}
					
					for(int i=0; i<this.num_rows+1; i++) {
						border_position = game_area_lt[0] + i*cell_size;
						g.drawLine(border_position, game_area_lt[1],
							border_position, game_area_lt[1] + this.game_area_height);
					}
				}
			}

			// Отобразим еще текущий конструктор, которым можно управлять
			cur_item.paint(g);

			if(paused) {
				// Нужно отобразить сообщение о паузе во весь экран.
				g.setClip(0, 0, width, height);
				if(midlet.isColor_phone())
					g.setColor(0x0000cc);
				else {
					g.setColor(0x000001);
				}
				// Нарисуем на весь экран прямоугольник
				g.fillRoundRect(5, 5, width - 10, height - 10, 9, 9);
				// Надпись белым цветом
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE));
				// Отрисовка надписи о паузе
				if(this.orientation == ORIENTATION_HORIZONTAL)
					g.drawString(midlet.getI18n("game_paused"), width/2, height/2, Graphics.BOTTOM | Graphics.HCENTER);
				else
					try {
						Image pause_label = Image.createImage("/res/" + midlet.getLng()+"/pause.png");
						int x = (width - pause_label.getWidth())/2;
						int y = (height - pause_label.getHeight())/2;
						g.drawImage(pause_label, x, y, Graphics.LEFT | Graphics.TOP);
					} catch (IOException e) {
					}
			} else if(timer!=null && game_over == false) {
				// Отрисовка флагов с заработанными очками.
				if(new_scores.size() > 0) {
					g.setColor(0xff0000);
					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
					Enumeration flags = new_scores.elements();
					while(flags.hasMoreElements()) {
						NewScore sc = (NewScore)flags.nextElement();
						g.drawString("" + sc.getScore(), sc.getX(), sc.getY(), Graphics.LEFT | Graphics.TOP);
					}
				}

				// Отрисуем очки и уровень.
				if(this.full_repaint) {
					String scores = String.valueOf(this.score);
					if(this.orientation != ORIENTATION_HORIZONTAL) {
						// Для вертикального режима очки отрисовываются
						// изображениями цифр.
						// Вычислим общую высоту числа.
						int y = 0;
						int x = game_area_lt[0] + game_area_width - cell_size * 4 - 4 - digit_images.getWidth();
						for(int i=0; i<scores.length(); i++) {
							int digit = 0;
							try {
								// Every character of a non-negative long is a digit, so this parse
								// is not expected to fail. If it did, digit would stay 0.
								digit = Integer.parseInt(String.valueOf(scores.charAt(i)));
							} catch(NumberFormatException e) {
								System.err.println(e.getClass().getName());
							}
							// DIGIT_IMAGES_POS holds 11 edges for 10 digits, so the height of
							// digit d is POS[d+1]-POS[d]; for example, digit 1 is 10-6 = 4 pixels.
							// Each digit adds a 2-pixel gap.
							y += DIGIT_IMAGES_POS[digit + 1] - DIGIT_IMAGES_POS[digit];
							y += 2;
						}
						// The total height of the digits is centred in the space above the field.
						y = (game_area_lt[1] - y)/2;
						for(int i=0; i<scores.length(); i++) {
							int digit = Integer.parseInt(String.valueOf(scores.charAt(i)));
							// Узнаем высоту этой цифры.
							int digit_height = DIGIT_IMAGES_POS[digit + 1] - DIGIT_IMAGES_POS[digit];
							g.setClip(x, y, digit_images.getWidth(), digit_height);
							paintClipRect(g);
							g.drawImage(digit_images, x, y - DIGIT_IMAGES_POS[digit],
							Graphics.LEFT | Graphics.TOP);
							// Переместим позицию отрисовки
							y += digit_height;
							y += 2;
						}

						// Выведем метку "Уровень" (только первую цифру номера уровня)
						int level_digit = Integer.valueOf(String.valueOf(String.valueOf(level + 1).charAt(0)));
						int level_digit_height = DIGIT_IMAGES_POS[level_digit + 1] - DIGIT_IMAGES_POS[level_digit];
						// Переместим позицию отрисовки и приступим к отображению
						// самой метки.
						x -= digit_images.getWidth();
						x -= 4;
						y = (game_area_lt[1] - (level_digit_height + lvl_img.getHeight()) - 2) /2;
						g.setClip(x, y, lvl_img.getWidth(), lvl_img.getHeight());
						// Отрисовываем
						g.drawImage(lvl_img, x, y, Graphics.LEFT | Graphics.TOP);
						// Переместим Y под метку.
						y += lvl_img.getHeight();
						y += 2;

						// Отрисуем цифру уровня
						g.setClip(x, y, digit_images.getWidth(), level_digit_height);
						paintClipRect(g);
						g.drawImage(digit_images, x, y - DIGIT_IMAGES_POS[level_digit],
							Graphics.LEFT | Graphics.TOP);
							
						// Полоски сравнения счёта с рекордом
						g.setClip(0, 0, width, height);
						y = (game_area_lt[1] - cell_size * 3) / 2;
						// Максимальная длина полосок
						int zx = x - 5;
						// Длины красной (рекорд) и зелёной (текущий счёт) полосок
						int red = 0;
						int green = 0;
						if(zx > 5 && high_scores > 0) {
							// Работаем только с целыми числами, поэтому для точности
							// всё умножаем на тысячу.
							if(score < high_scores && score > 0) {
								// Доля текущего счёта от рекорда
								long how_fast = 100000 / ((high_scores*1000) / score);
								red = zx;
								green = zx * (int)how_fast * 100 / 10000;
							} else if(score > high_scores) {
								// When the score beats the record, the roles swap: green is full
								// length and red is the record's share of the score.
								long how_fast = 100000 / ((score*1000) / high_scores);
								green = zx;
								red = green * (int)how_fast * 100 / 10000;
							} else if(score == high_scores && score > 0) {
								// Полоски закрашиваем все
								green = zx;
								red = zx;
							}
	
							if(red > 0) {
								// Нарисуем красную полоску.
								g.setColor(0xff0000);
								g.fillRect(0, y, red, cell_size);
								// Нарисуем зелёную полоску
								g.setColor(0x00ff00);
								g.fillRect(0, y + cell_size*2, green, cell_size);
								// Нарисовали, теперь и в рамочку всё надо взять.
								g.setColor(0x777777);
								g.drawLine(0, y+cell_size, red-2, y+cell_size);
								g.drawLine(0, y, 0, y + cell_size);
								g.drawLine(0, y+3*cell_size, green - 2, y+3*cell_size);
								g.drawLine(0, y+2*cell_size, 0, y + 3*cell_size);
							}
						}
					} else {
						// Выведем счёт крупным шрифтом слева от поля, а уровень
						// мелким шрифтом второй строкой
						g.setClip(0, 0, width, height);
						// Стартовый Y и X
						int y = cell_size*4 + 4;
						int x = game_area_lt[0];
						// Максимальная ширина строки
						int wf = x;
						int drawed_scores_heigth = drawString(g, scores, wf, 0x000000, x/2, y);
						// Новый Y для подписи уровня
						y += drawed_scores_heigth;
						y += 4;
						Font fnt = Font.getFont(
							Font.FACE_SYSTEM,
							Font.STYLE_PLAIN,
							Font.SIZE_SMALL
						);
						g.setFont(fnt);
						g.drawString("L: " + (level + 1), x/2, y, Graphics.HCENTER | Graphics.TOP);
						y += fnt.getHeight();

						y += 5;
						int zx = y; // верхняя граница полосок
						// In horizontal mode the bars grow upward from the bottom of the screen,
						// so their maximum length is the height left below the text.
						x = height - zx;
						// Длины красной (рекорд) и зелёной (текущий счёт) полосок
						int red = 0;
						int green = 0;
						if(x > 5 && high_scores > 0) {
							// Работаем только с целыми числами, поэтому для точности
							// всё умножаем на тысячу.
							if(score < high_scores && score > 0) {
								// Доля текущего счёта от рекорда
								long how_fast = 100000 / ((high_scores*1000) / score);
								red = x;
								green = x * (int)how_fast * 100 / 10000;
							} else if(score > high_scores) {
								long how_fast = 100000 / ((score*1000) / high_scores);
								green = x;
								red = green * (int)how_fast * 100 / 10000;
							} else if(score == high_scores && score > 0) {
								// Полоски закрашиваем все
								green = x;
								red = x;
							}

							if(red > 0) {
								// Расположим полоски по центру слева от поля.
								x = (game_area_lt[0] - cell_size * 3)/2;
								// Нарисуем красную полоску.
								g.setColor(0xff0000);
								g.fillRect(x, height - red, cell_size, red);
								// Нарисуем зелёную полоску
								g.setColor(0x00ff00);
								g.fillRect(x + cell_size*2, height - green, cell_size, green);
								// Нарисовали, теперь и в рамочку всё надо взять.
								g.setColor(0x777777);
								g.drawLine(x+cell_size, height - red - 1, x+cell_size, height);
								g.drawLine(x, height - 1, x + cell_size, height - 1);
								g.drawLine(x+3*cell_size, height - green - 1, x+3*cell_size, height);
								g.drawLine(x+2*cell_size, height - 1, x + 3*cell_size, height - 1);
							}
						}
					}
				}
			} else if(game_over) {
				// Нужно отобразить сообщение о завершении
				// игры во весь экран.
				g.setClip(0, 0, width, height);
				g.setColor(0x0000cc);
				// Нарисуем на весь экран прямоугольник
				g.fillRoundRect(5, 5, width - 10, height - 10, 9, 9);
				// Надпись белым цветом
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_ITALIC, Font.SIZE_LARGE));
				// Отрисовка надписи об окончании игры
				if(this.orientation == ORIENTATION_HORIZONTAL)
					g.drawString(midlet.getI18n("game_over"), width/2,
							height/2,
							Graphics.BOTTOM | Graphics.HCENTER);
				else
					try {
						Image game_over = Image.createImage("/res/" + midlet.getLng() + "/game_over.png");
						int x = (width - game_over.getWidth())/2;
						int y = (height - game_over.getHeight())/2;
						g.drawImage(game_over, x, y,
								Graphics.LEFT | Graphics.TOP);
					} catch(IOException e) {
					}
			}
			// Полная перерисовка выполнена.
			full_repaint = false;
		}
		// Если был использован <code>offscreen</code>, то
		// выводим его на экран.
		if(offscreen != null)
			realg.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Очистка текущей области отсечения белым цветом.
	 * @param g Графический контекст.
	 */
	protected void paintClipRect(Graphics g) {
		st_paintClipRect(g);
	}

	/**
	 * Остановить игру.
	 */
	public void pauseGame() {
		if(timer != null) {
			// Останавливаем таймер.
			timer.cancel();
			timer = null;
		}
		
		// Отображаем паузу
		this.paused = true;
		this.full_repaint = true;
	}
	
	/**
	 * Чтение массива кнопок, используемых для
	 * управления игрой, из RMS.
	 */
	public void readKeysPreferences() {
		try {
			RecordStore rms_keys = RecordStore.openRecordStore(RMS_KEY_PREFERENCES, false);
			// Only the first record is read, as saveKeysPreferences stores a single one. Its
			// length is not checked against KEYS_COUNT.
			RecordEnumeration re = rms_keys.enumerateRecords(null, null, false);
			if(re.hasNextElement()) {
				// Считываем кнопки из файла
				this.KEYS = re.nextRecord();
				this.keys_settings_changed = true;
			} else {
				// Установка по умолчанию.
				this.setDefaultKeyPreferences();
			}
			// Закрываем, иначе хранилище нельзя удалить при сохранении или сбросе кнопок.
			re.destroy();
			rms_keys.closeRecordStore();
		} catch (Exception e) {
			this.setDefaultKeyPreferences();
		}
	}
	
	/**
	 * Сохранение текущего состояния игры с указанием имени и одновременным переключением отображения
	 * @param games_name Имя игры при сохранении
	 * @param return2game Возвращение на нашу форму с игровым процессом после сохранения
	 */
	public void saveGame(String games_name, boolean return2game) {
		try {
			// 0. Создадим хранилище сохранений, если его не было.
			RecordStore rms_game = RecordStore.openRecordStore(RMS_SAVED_GAMES, true);

			// 1. Создаем поток данных, в который все и запишем.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// 2. Сохраним ориентацию.
			dos.writeByte(this.orientation);

			// 3. Сохраним текущий конструктор.
			this.cur_item.saveToStream(dos);
	
			// 4. Сохраним следующий конструктор.
			this.next_item.saveToStream(dos);
	
			// 5. Сохраним очки и уровень
			dos.writeLong(score);
			dos.writeByte(level);
	
			// 6. Сохраним игровое поле до первой пустой строки.
			for(int i=glass_map[0].length-1; i>-1; i--) {
				// Проверим, есть ли в строке хоть одна ячейка.
				int check_sum = 0;
	
				for(int j=0; j<glass_map.length; j++) {
					check_sum += glass_map[j][i];
	
					// check_sum stops at the first non-zero cell, which is enough to tell an empty
					// row from a non-empty one.
					if(check_sum > 0)
						break;
				}
	
				// Строка пустая - выше сохранять нечего.
				if(check_sum == 0)
					break;
				
				// Запишем строку в поток.
				for(int j=0; j<glass_map.length; j++) {
					dos.writeInt(glass_map[j][i]);
				}
			}
	
			byte[] data = baos.toByteArray();
			
			// 7. Ищем сохранённую игру с таким именем.
			SavedGames sg = new SavedGames();
			// Games are matched by name; an existing name has its record overwritten, while a new
			// name adds a game record and a name-to-id record in the saved games list.
			SavedGame game = (SavedGame)sg.getSaved_games_list().get(games_name);
	
			int index;
			
			if(game == null) {
				// 7.1 Добавляем результирующую запись
				index = rms_game.addRecord(data, 0, data.length);
				
				// 7.2 Откроем или создадим список имён сохранений.
				RecordStore rms_names = RecordStore.openRecordStore(SavedGames.RMS_SAVED_GAMES_LIST, true);
				
				// 7.3 Создадим и заполним запись с именем и номером сохранения.
				ByteArrayOutputStream nbaos = new ByteArrayOutputStream();
				DataOutputStream ndos = new DataOutputStream(nbaos);
				ndos.writeUTF(games_name);
				ndos.writeInt(index);
				data = nbaos.toByteArray();
				
				// 7.4 Добавим.
				rms_names.addRecord(data, 0, data.length);
				
				// 7.5 Закроем хранилище.
				rms_names.closeRecordStore();
			} else {
				// 7.1 Запись уже существует - перезапишем её
				rms_game.setRecord(game.id, data, 0, data.length);
			}

			rms_game.closeRecordStore();
		} catch(Exception e) {
			// Ошибки сохранения игнорируются
		}
		
		// 8. Если нужно, то вернемся
		if(return2game) {
			midlet.getDisplay().setCurrent(this);
			continueGame();
		}
	}
	
	/**
	 * Сохранение массива кнопок, используемых для
	 * управления игрой, в RMS.
	 */
	public void saveKeysPreferences() {
		this.keys_settings_changed = true;
		// Записываем сделанные изменения.
		try {
			try {
				// The store is deleted first so that the single record in it is always the current
				// key set.
				RecordStore.deleteRecordStore(RMS_KEY_PREFERENCES);
			}catch(Exception e){}
			RecordStore rms_game = RecordStore.openRecordStore(RMS_KEY_PREFERENCES, true);
			rms_game.addRecord(this.KEYS, 0, this.KEYS.length);
			rms_game.closeRecordStore();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Установка всех кнопок методом по умолчанию.
	 */
	public void setDefaultKeyPreferences() {
		keys_settings_changed = false;
		// An existing KEYS array is reused, so defaults overwrite the first five entries of
		// whatever array was loaded.
		if(KEYS == null) {
			KEYS = new byte[KEYS_COUNT];
		}
		
		if(orientation == ORIENTATION_HORIZONTAL) {
			KEYS[KEY_MOVE2LEFT] = '1';
			KEYS[KEY_MOVE2RIGHT] = '3';
			KEYS[KEY_MOVE2DOWN] = '0';
			KEYS[KEY_ROTATE] = '4';
			KEYS[KEY_PAUSE] = '*';
		} else {
			KEYS[KEY_MOVE2LEFT] = '1';
			KEYS[KEY_MOVE2RIGHT] = '7';
			KEYS[KEY_MOVE2DOWN] = '0';
			KEYS[KEY_ROTATE] = '4';
			KEYS[KEY_PAUSE] = '*';
		}
	}

	/**
	 * Установка основных настроечных полей.
	 */
	public void setDefaultOptions() {
		// Установить ориентацию игрового поля
		if(width > height) {
			// A screen wider than it is tall uses the vertical mode, with the field rotated so its
			// long side runs across the screen.
			orientation = TetrisView.ORIENTATION_VERTICAL;
		} else {
			orientation = TetrisView.ORIENTATION_HORIZONTAL;
		}
		
		// Установить значения ниже
		setInitial_rate(600);
		setMinimum_rate(100);
		setNext_level_delta(50);
		setNext_level_devider(100);

		// Маска нестандартных фигур: биты с 7 по 14
		prohibition_elements = 0xff << 7;

		// Нестандартные фигурки добавляются при переходе на новый уровень
		usenonstdel_on_nextlvl = true;
		
		// Установить включенность сетки поля по умолчанию
		show_grid = true;
		// И анимацию удаления завершённых строк
		show_animation_on_removing_line = true;
	}
	
	/**
	 * Установка начальной частоты отрисовки.
	 * @param initial_rate Начальная частота отрисовки.
	 */
	public void setInitial_rate(int initial_rate) {
		this.initial_rate = initial_rate;
	}
	
	/**
	 * Установка текущего уровня игры. Метод синхронизирован,
	 * чтобы разные потоки знали текущий уровень игры.
	 * @param level Текущий уровень игры.
	 */
	public synchronized void setLevel(byte level) {
		this.level = level;
	}
	
	/**
	 * Установка минимальной частоты отрисовки.
	 * @param minimum_rate Миинимальная частота отрисовки.
	 */
	public void setMinimum_rate(int minimum_rate) {
		this.minimum_rate = minimum_rate;
	}
	
	/**
	 * Дельта уменьшения частоты отрисовки при переходе на следующий
	 * уровень.
	 * @param next_level_delta Дельта уменьшения частоты отрисовки при переходе на
	 * следующий уровень.
	 */
	public void setNext_level_delta(int next_level_delta) {
		this.next_level_delta = next_level_delta;
	}
	
	/**
	 * Делитель общего заработанного числа очков. При получении остатка
	 * начисления очков от данной переменной мы переходим на новый уровень.
	 * @param next_level_devider Делитель общего заработанного числа очков. При получении остатка
	 * начисления очков от данной переменной мы переходим на новый уровень.
	 */
	public void setNext_level_devider(int next_level_devider) {
		this.next_level_devider = next_level_devider;
	}
	
	/**
	 * Установить ориентацию игры или же режим на построение игрового
	 * поля. Доступно два режима:
	 * TetrisView.ORIENTATION_HORIZONTAL и TetrisView.ORIENTATION_VERTICAL.
	 * @param orientation Ориентация игрового поля.
	 */
	public void setOrientation(byte orientation) {
		this.orientation = orientation;
	}

	/**
	 * Установить маску нестандартных фигур.
	 * @param prohibition_elements
	 */
	public void setProhibition_elements(int prohibition_elements) {
		this.prohibition_elements = prohibition_elements;
	}

	/**
	 * Установка флага, отображачего анимацию при удалении
	 * заполненной строки.
	 * @param show_animation_on_removing_line Нужно ли отображать анимацию удаления
	 * заполненной линии.
	 */
	public void setShow_animation_on_removing_line(boolean show_animation_on_removing_line) {
		this.show_animation_on_removing_line = show_animation_on_removing_line;
	}

	/**
	 * Данный метод переключает режим отображения сетки.
	 * @param show_grid Отображать ли сетку.
	 */
	public void setShow_grid(boolean show_grid) {
		this.show_grid = show_grid;
	}

	/**
	 * Парные методы к {@link #isUsenonstdel_on_nextlvl()}.
	 */
	public void setUsenonstdel_on_nextlvl(boolean b) {
		usenonstdel_on_nextlvl = b;
	}

	/**
	 * Возобновление игры после паузы при возвращении на экран.
	 */
	protected void showNotify() {
		super.showNotify();
		// Resuming here follows a pause set by hideNotify, or by the pause key or command, since
		// pauseGame also sets paused.
		if(paused) {
			paused = false;
			continueGame();
		}
		full_repaint = true;
		repaint();
	}
	
	/**
	 * Заливка текущей области отсечения белым цветом.
	 * @param g Графический контекст.
	 */
	public static void st_paintClipRect(Graphics g) {
		int first_color = g.getColor();
		g.setColor(0xffffff);
		// The previous colour is restored so callers that set a colour before clearing keep it.
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.setColor(first_color);
	}
	
	/**
	 * Основная функция, которая регулярно спускает игровые
	 * элементы. Вызывается также из других методов (например,
	 * обработчика событий клавитауры).
	 */
	public synchronized byte stepElement() {
		byte element_stop_move = cur_item.stepElement();
		
		// Элемент установлен на место.
		if(element_stop_move == TetrisItem.ELEMENT_STOPPED) {
			// Для оптимизации подмены конструкторов они соответственно
			// меняются местами.
			TetrisItem bck_item = next_item;
			// The landed piece object is reused as the new "next" piece and the old "next" becomes
			// the current piece, so no new TetrisItem is allocated on each landing.
			next_item = cur_item;
			next_item.randomize();
			next_item.setTop(next_item_lt[0], next_item_lt[1]);
			cur_item = bck_item;
			// Поместим текущий элемент в начало игрового поля.
			byte[] item = cur_item.getMap();
			// Если нужно то переместим его повыше вверх.
			int pos = item.length-1;
			// pos is the index of the last non-zero byte in the piece's map. Using -pos as the
			// starting row lifts the piece so its lower part starts at the top of the field; pos
			// is -1 if the map is all zero.
			for(; pos > -1; pos--)
				if(item[pos] != 0)
					break;
			// The random column leaves room for the piece map's length plus one cell on the right.
			cur_item.setCell(Utils.getRandomNumber(num_cols-cur_item.getMap().length-1), -pos);
			if(this.orientation == ORIENTATION_HORIZONTAL)
				cur_item.setTop(game_area_lt[0]+1, game_area_lt[1] + 1 - start_pixel);
			else
				cur_item.setTop(game_area_lt[0], game_area_lt[1]+2);
			
			// Очки за удалённые линии.
			int lines_score = 0;
			// Бонус за удаление нескольких линий подряд.
			int times = 0;
			
			// Пошли искать заполненные строки
			int to_line = -1;
			for(int i=this.glass_map[0].length-1; i>=0; i--) {
				int check_sum = 0;
				boolean have_zero = false;
				for(int j=0; j<this.glass_map.length; j++) {
					if(this.glass_map[j][i] == 0)
						have_zero = true;
					check_sum += this.glass_map[j][i];
				}

				// Строка заполнена полностью.
				if(have_zero == false) {
					// Если линия удаляется не первой подряд, удваиваем бонус.
					if(to_line == i) {
						if(times > 0)
							times *= 2;
						else
							times = lines_score*2;
					} else
						lines_score += LINE_COST;
					
					if(this.show_animation_on_removing_line) {
						// Остановим таймер, организующий отрисовку
						timer.cancel();
						
						// Запустим на экран
						repaint();
						serviceRepaints();

						// Произведем анимацию удаления элемента
						int start = this.glass_map.length;
						anim_style++;
						if(anim_style > 2)
							anim_style = 0;

						int diff = 1;
						int anim_pos = 0;
						switch(anim_style) {
							case 0:
								diff = 1;
								anim_pos = 0;
								break;
							case 1:
								diff = -1;
								anim_pos = this.glass_map.length;
								break;
							default:
								diff = 0;
								anim_pos = start / 2;
								break;
						}
						
						if(anim_style < 2) {
							do {
								// Style 1 starts at glass_map.length, one past the last index, so
								// the bounds check skips that first frame and the loop still runs
								// glass_map.length times.
								if(anim_pos > -1 && anim_pos < this.glass_map.length)
									this.glass_map[anim_pos][i] = 0;
							
								// Переводим экран
								repaint();
								serviceRepaints();
								
								try {
									Thread.sleep(25);
								} catch (InterruptedException e) {
								}
							
								anim_pos += diff;
								start--;
							} while(start > 0);
						} else {
							int pos_var = anim_pos;
							do {
								if(anim_pos > -1)
									this.glass_map[anim_pos][i] = 0;
								if(pos_var < this.glass_map.length)
									this.glass_map[pos_var][i] = 0;
								
								// Переводим экран
								repaint();
								serviceRepaints();
								
								anim_pos--;
								pos_var++;
								
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
								}
							} while(anim_pos > -1 || pos_var < this.glass_map.length);
						}
						
						// Опять запустим таймер продолжения
						timer = null;
						continueGame();
					}
					
					// Сдвигаем вышележащие строки на место удалённой.
					for(int j=0; j<this.glass_map.length; j++) {
						// Shift rows 0..i-1 down by one into 1..i, overwriting the full row i;
						// the top row is then emptied, as nothing lies above it.
						System.arraycopy(this.glass_map[j], 0, this.glass_map[j], 1, i);
						this.glass_map[j][0] = 0;
					}
					
					// Мы вновь хотим проверить ту же строку.
					to_line = i;
					// Re-check the same row after the shift, since it now holds the row that was
					// above; the loop's i-- cancels this increment, and to_line marks the next
					// full row as consecutive.
					i++;
				} else {
					// Начислим накопленный бонус
					if(times > 0) {
						lines_score += times;
						times = 0;
					}
					to_line = -1;
					
					// Регулярное отображение очков
					if(lines_score > 0) {
						full_repaint = true;
						
						if(this.orientation == ORIENTATION_HORIZONTAL) {
							NewScore flag = new NewScore(game_area_lt[0] + cell_size * (num_cols / 2),
								game_area_lt[1] + cell_size * i, lines_score);
							new_scores.addElement(flag);
						} else {
							NewScore flag = new NewScore(
								game_area_lt[0] + cell_size * (num_rows - i),
								game_area_lt[1] + cell_size * (num_cols / 2), lines_score);
							new_scores.addElement(flag);
						}
						score += lines_score;
						lines_score = 0;
						
						// Проверка перехода на новый уровень
						// Уровень растёт, когда очки перешли очередное кратное делителю
						if(score / next_level_devider > level) {
							// Приостанавливаем игру на время смены уровня
							pauseGame();
							// Увеличиваем уровень
							setLevel(++level);
							// Надо сменить скорость отрисовки: увеличить
							rate -= next_level_delta;
							// Если скорость меньше минимального значения, то
							// лучше поставим его самого.
							if(rate < minimum_rate)
								rate = minimum_rate;

							// Разрешим ещё одну нестандартную фигуру
							if(usenonstdel_on_nextlvl && bck_prohibition_elements != 0) {
								// With an empty mask the first allowed bit of the backup is
								// enabled. Otherwise the first backup bit above the highest bit
								// now set is enabled, so non-standard figures unlock one per level
								// in ascending bit order.
								if(prohibition_elements == 0) {
									int bp = Utils.getFirstEnabledBit(bck_prohibition_elements, 0);
									bp = 1 << bp;
									prohibition_elements |= bp;
								} else {
									int lp = Utils.getLastEnabledBit(prohibition_elements);
									int bp = Utils.getFirstEnabledBit(
											bck_prohibition_elements, lp + 1);
									bp = 1 << bp;
									prohibition_elements |= bp;
								}
							}
							
							// Продолжаем игру с новой скоростью.
							continueGame();
						}
					}
				}

				// Выше только пустые строки - выходим
				if(check_sum == 0)
					break;
			}
		} else if(element_stop_move == TetrisItem.ELEMENT_GAMEOVER) { // Игра окончена.
			// Завершаем игру.
			endGame();
			// Состояние игры - проиграли.
			game_over = true;
		}
		return element_stop_move;
	}
	
}
