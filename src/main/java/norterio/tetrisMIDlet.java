package norterio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Application entry point; holds the display, the game view, the language bundle and the options
 * stored in the record store.
 */
public class tetrisMIDlet extends MIDlet {
	// имя файла с переводами
	private static final String I18N_FILE = "/i18n.data";
	// слоты записи
	private static final String RMS_OPTIONS = "opt";
	// дисплей
	private Display display;
	private boolean started = false;
	private boolean color_phone;
	private TetrisView tetris;
	private String lng;
	private PropertyBundle i18n;
	private boolean siemens_bug_fix;
	// поле - экземпляр рабочего окружения
	private static tetrisMIDlet instance;


	public tetrisMIDlet() {

		display = Display.getDisplay(this);
		lng = null;
		siemens_bug_fix = true;
		instance = this;
		color_phone = display.isColor();
	}

	public void destroyApp(boolean conditional) {
		notifyDestroyed();
	}
	
	public Display getDisplay() {
		return display;
	}

	public String getI18n(String key) {
		// вытащим значение по ключу
		return i18n.getString(key);
	}
	// выдает экземпляр мидлета
	public static tetrisMIDlet getInstance() {
		return instance;
	}
	
	public String getLng() {
		
		if (lng == null) {
			// Any locale that starts with "ru" selects Russian; all others, or none, use English.
			String locale = System.getProperty("microedition.locale");
			if (locale != null && locale.indexOf("ru") == 0) {
				lng = "ru";
			} else {
				lng = "en";
			}
		}
		
		return lng;
	}
	
	public TetrisView getTetris() {
		return tetris;
	}

	public boolean isColor_phone() {
		return color_phone;
	}

	public boolean isSiemens_bug_fix() {
		return siemens_bug_fix;
	}
	
	public void loadGame() {
		display.setCurrent(new SavedGames());
	}
	// путь к ресурсам
	public static String mkPath() {
		return "/res/" + (getInstance().isColor_phone() ? "" : "bw/");
	}

	public void newGame() {
		display.setCurrent(tetris);
		tetris.newGame(true);
	}

	public void pauseApp() {
		tetris.pauseGame();
	}

	public void preferencesForm() {
		new PreferencesForm().show();
	}

	/**
	 * Clears instance afterwards, so getInstance returns null from then on.
	 */
	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();

		instance = null;
	}

	// читаем настройки из хранилища записей
	public void readOptions() {

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(RMS_OPTIONS, false);
			// получаем слоты записи
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// проверяем, существует ли следующий элемент
			if (re.hasNextElement()) {
				byte b[] = re.nextRecord();
				// Creates a new byte array input stream
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				// схватим объект, промежуточный между объектом и
				// устройством ввода
				DataInputStream dis = new DataInputStream(bais);

				// setLng reloads the bundle only when the language changes.
				setLng(dis.readUTF());
				
				tetris.setOrientation(dis.readByte());
				tetris.setInitial_rate(dis.readInt());
				tetris.setMinimum_rate(dis.readInt());
				tetris.setNext_level_delta(dis.readInt());
				tetris.setNext_level_devider(dis.readInt());
				tetris.setProhibition_elements(dis.readInt());
				tetris.setUsenonstdel_on_nextlvl(dis.readBoolean());
				siemens_bug_fix = dis.readBoolean();
				tetris.setShow_grid(dis.readBoolean());
				tetris.setShow_animation_on_removing_line(dis.readBoolean());
			}
			// закрываем хранилище, и пустое тоже
			rs.closeRecordStore();
		} catch (Exception ignore) {
			// и при ошибке чтения
			try { rs.closeRecordStore(); } catch (Exception e) {}
		}
	}

	public void redefineKeys() {
		new RedefineKeysMenu().show();
	}

	public void saveOptions() {
		try {
			// The store is dropped first so it only ever holds one record, the one readOptions
			// reads.
			RecordStore.deleteRecordStore(RMS_OPTIONS);
		} catch (Exception ignore) {}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(RMS_OPTIONS, true);
			// Creates a new byte array output stream. The buffer capacity is initially 32 bytes, though its size increases if necessary.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// DataOutputStream allows an application to write primitive data types to an underlying output stream
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeUTF(lng);
			dos.writeByte(tetris.getOrientation());
			dos.writeInt(tetris.getInitial_rate());
			dos.writeInt(tetris.getMinimum_rate());
			dos.writeInt(tetris.getNext_level_delta());
			dos.writeInt(tetris.getNext_level_devider());
			dos.writeInt(tetris.getProhibition_elements());
			dos.writeBoolean(tetris.isUsenonstdel_on_nextlvl());
			dos.writeBoolean(siemens_bug_fix);
			dos.writeBoolean(tetris.isShow_grid());
			dos.writeBoolean(tetris.isShow_animation_on_removing_line());
			byte b[] = baos.toByteArray();
			rs.addRecord(b, 0, b.length);//добавляет запись в хранилище записей
			rs.closeRecordStore();// закрываем хранилище
		} catch (Exception ignore) {
			// закрываем и при ошибке записи
			try { rs.closeRecordStore(); } catch (Exception e) {}
		}
	}

	public void setColor_phone(boolean color_phone) {
		this.color_phone = color_phone;
	}

	public void setDefaultOptions() {
		// язык телефона по умолчанию, строки перечитываются
		setLng(null);
		// устанавливает стандартные настройки мидлета
		tetris.setDefaultOptions();
	}

	public void setLng(String l) {

		// A null l with a null lng passes this test, and getLng then fills in the locale default.
		if (lng == null || !lng.equals(l)) {
			// запоминаем язык
			lng = l;
			// путь по которому расположен перевод
			String fullLngPath = "/res/" + getLng() + I18N_FILE;
			// loads content of the bundle
			i18n.loadFromFile(fullLngPath);
		}
	}

	public void setSiemens_bug_fix(boolean siemens_bug_fix) {
		this.siemens_bug_fix = siemens_bug_fix;
	}

	public void showHelp() {
		new HelpBox().show();
	}

	public void showHightScores() {
		new HighScores().show();
	}

	public void showMenu() {
		display.setCurrent(new Menu());
	}
	// возобновление работы или запуск мидлета
	public void startApp() {
		// startApp runs again after each pause, so the setup below is done only once.
		if (!started) {// не был запущен
			instance = this;
			started = true;
			// The bundle has to exist before readOptions, since setLng loads into it.
			String fullLngPath = "/res/" + getLng() + I18N_FILE;
			// instantiates a bundle that contains lngs strings.
			i18n = new PropertyBundle(fullLngPath);
			//initialize-конструктор класса TetrisView
			tetris = new TetrisView();	

			// Defaults first, then stored options overwrite whatever was saved.
			setDefaultOptions();
			readOptions();
			// Стандартные кнопки зависят от ориентации, считанной из настроек.
			if (!tetris.isKeys_settings_changed())
				tetris.setDefaultKeyPreferences();
			tetris.makeCommands();
			// заставка
			display.setCurrent(new Presentation(Presentation.TYPE_SPLASH));

		} else {// продолжить работу
			tetris.continueGame();
		}
	}
}
