package norterio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A falling piece: a 4x4 bit grid in map (one byte per row, bit 0x8 is the leftmost column) placed
 * at cell in the glass, with moves, rotation, landing and drawing.
 */
public class TetrisItem {

	// смотри векторную графику точек
	private static final byte[] BIT_ACCESS = {0x8, 0x4, 0x2, 0x1};// 00000000 0000 0000 0000 0000 0000 1111
	
	private int cell[] = {0, 0};// x и y ячейки в двумерном массиве
/**
 *  [0]..[0][x]
 * ..
 * [y][0]
 */
	public byte[] map = new byte[BIT_ACCESS.length];
	public int color;
	private int[] COLORS = {
			0x0001,  0x00FF,  0xFF00, 0xFF0000, 
			0xBB0000, 0xBB00, 0x00BB,  	0xBBBB, 
			0xBBBB00, 0x222222, 0x880077,
			0xFF00FF, 0x22DD22, 0x00CCDD, 
			0xDDCC00};

	private int[] top = new int[] {0, 0};// x и y ячейки в пикселах
	private int size;
	private int orientation;
	private TetrisView tetris;
	private tetrisMIDlet midlet = tetrisMIDlet.getInstance();
	private int[][] glass_map;// колекция точек всех элементов в стакане
	private int type;
	/**
	 * ROTATE_TABLE[row][col] holds {newCol, newRow}: a point at (col, row) goes to column 3 - row,
	 * row col. Example: the point at row 0, column 1 lands at column 3, row 1.
	 */
	private byte[][][] ROTATE_TABLE = new byte[][][] {
			{{3, 0}, {3, 1}, {3, 2}, {3, 3}},
			{{2, 0}, {2, 1}, {2, 2}, {2, 3}},
			{{1, 0}, {1, 1}, {1, 2}, {1, 3}},
			{{0, 0}, {0, 1}, {0, 2}, {0, 3}}};
	private int num_colors;
	
	/**
	 * Picks a random shape first, then copies orientation, cell size and the glass from the view;
	 * the glass array is shared, not copied, so landed pieces write straight into it.
	 */
	public TetrisItem(TetrisView tetris) {
		this.tetris = tetris;
		randomize();
		orientation = this.tetris.getOrientation();
		size = this.tetris.getCell_size();
		glass_map = this.tetris.getGlass_map();
	}
	// рисуем квадратик
	public static void drawCell(Graphics g, int x, int y, int size, int color) {
		g.setColor(color);
		g.fillRect(x, y, size, size);
	}
	
	public int[] getCell() {
		return cell;
	}

	public byte[] getMap() {
		return map;
	}

	public int getNum_colors() {
		return num_colors;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getSize() {
		return size;
	}

	public int[] getTop() {
		return top;
	}

	public int getType() {
		return type;
	}
	// передвигаем 
	public synchronized void moveLeft() {

		for (int i = 0; i < map.length; i++) {

			for (int j = 0; j < map.length; j++) {

				// Map rows sit one above their glass row: map row j is glass row cell[1] + j - 1.
				if ((map[j] & BIT_ACCESS[i]) > 0) {

					int x = cell[0] + i;
					int y = cell[1] + j - 1;

					// точка фигуры у левой границы стакана
					//  или слева от нее уже есть занятая ячейка
					if (x <= 0 || (y >= 0 &&  y < glass_map[x].length && glass_map[x - 1][y] != 0)) {
						return;
					}
				}
			}
		}

		// Reached only when no filled point of the shape is blocked.
		cell[0]--;
	}
// смещаем эл-т вправо в стакан
	public synchronized void moveRight() {

		// Scanning from the rightmost column finds the blocking edge first, though any blocked
		// point also stops the move.
		for (int i = map.length - 1; i >= 0; i--) {

			for (int j = 0; j < map.length; j++) {
				if ((map[j] & BIT_ACCESS[i]) > 0) {

					int x = cell[0] + i;
					int y = cell[1] + j - 1;

					// точка фигуры у правой границы стакана
					//  или справа от нее уже есть занятая ячейка
					if (x >= tetris.getNum_cols() - 1 || (y >= 0 && y < glass_map[x].length && glass_map[x + 1][y] != 0)) {
						return;
					}
				}
			}
		}

		cell[0]++;
	}
// сдвиг всех точек вверх эл-та, если это не наверху стакана
	void pack() {

		int i = 0;

		// идем пока первая подходящая линия эл-та
		while (i < map.length && map[i] == 0) {
			i++;
		}

		if (i > 0) {

			for (int j = 0, x = i; x < map.length; j++, x++) {
				map[j] = map[x];
				map[x] = 0;
			}
		}
	}
	// рисуем кадр картинки с движущейся фигурой в стакане
	public void paint(Graphics g) {

		int savedColor = g.getColor();
		// строка таблицы координат фигуры
		for (int i = 0; i < map.length; i++) {
			if (map[i] != 0) {
				for (int j = 0; j < map.length; j++) {
					// точки фигуры! x и y
					if ((map[i] & BIT_ACCESS[j]) > 0) {
						
						// When top equals the preview corner the piece is drawn as the next-item
						// preview, without glass offsets.
						if (top[0] != tetris.getNext_item_lt()[0]) {

							// The vertical orientation draws the glass turned on its side: rows map
							// to x counted back from getNum_rows, columns to y counted back from
							// getNum_cols.
							if (orientation == TetrisView.ORIENTATION_VERTICAL) {
								drawCell(g, top[0] + size * (tetris.getNum_rows() - cell[1] - i) + (tetris.isShow_grid() ? 1 : 0), 
										 top[1] + size * (tetris.getNum_cols() - cell[0] - j - 1) - 2, size, color);
							} else {
																// параметр смещения элемента влево/вправо
								drawCell(g, top[0] + size * j + cell[0] * size - (tetris.isShow_grid() ? 1 : 0), 
										 top[1] + size * i + cell[1] * size - (tetris.isShow_grid() ? 1 : 0), size, color);
							}
						} else if (orientation == TetrisView.ORIENTATION_VERTICAL) {
							drawCell(g, top[0] + size * map.length - (size * (i + 1)), top[1] + size * map.length - (size * (j + 1)), size, color);
						} else {
							drawCell(g, top[0] + size * j, top[1] + size * i, size, color);
						}
					}
				}
			}
		}

		g.setColor(savedColor);
	}
// генарация эл-тов случайным образом
	public void randomize() {
		int ridx;
		do {

			// Draws an index in 0..ELEMENT_MAPS.length - 1; shapes 0..6 are always allowed.
			type = Utils.getRandomNumber(ELEMENT_MAPS.length - 1);

			if (type < 7) {
				break;
			}

			// фигуры начиная с 7-й берем только если их бит установлен в маске
			ridx = 1 << type;
		} while ((tetris.getProhibition_elements() & ridx) <= 0);
		System.arraycopy(ELEMENT_MAPS[type], 0, map, 0, map.length);

		// Scratch buffer for rotate, which clears it on each call.
		byte[] buffer = new byte[map.length];
		// 0 to 3 quarter turns give a random starting pose.
		int i = Utils.getRandomNumber(3);

		for (int j = 0; j < i; j++) {
			rotate(buffer);// поворот фигуры
		}
		if (midlet.isColor_phone()) {
			// Monochrome screens always get color 1, which is nonzero, so a landed cell still
			// reads as occupied in glass_map.
			color = COLORS[Utils.getRandomNumber(COLORS.length - 1)];
		} else {
			color = 1;
		}
	}
	
	/**
	 * Field order must match saveToStream: cell x, cell y, color, then the four map bytes. type is
	 * not stored.
	 */
	public void readFromStream(DataInputStream in) throws IOException {
		cell[0] = in.readInt();
		cell[1] = in.readInt();
		color = in.readInt();
		in.read(map);
	}

	/**Осуществляет поворот фигуры вокруг своих осей
	 */
	public void rotate(byte[] buffer) {
// квадрат, крест и точку не поворачиваем
		if (type == ELEMENT_SQUARE || type == ELEMENT_CROSS || type == ELEMENT_DOT) {
			return;
		}
		// обнуляем массив преобразованных координат точек
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
		for (int i = 0; i < map.length; i++) {
			// если строка не пустая
			if (map[i] != 0) {
				for (int j = 0; j < map.length; j++) {
					if ((map[i] & BIT_ACCESS[j]) > 0) {
						// новые координаты точки из табл. поворота
						byte[] k = ROTATE_TABLE[i][j];
						buffer[k[1]] |= BIT_ACCESS[k[0]];
					}
				}
			}
		}
		// Копирует идентичную последовательность чисел из исходного массива в массив назначения
		System.arraycopy(buffer, 0, map, 0, map.length);
	}
	// берем координаты и смещаем фигуру
	public synchronized void rotateElement(byte[] buffer) {
		// поворачиваем фигуру
		rotate(buffer);
		// сдвигаем точки фигуры вверх
		pack();
		// перемещаем вправо-влево фигуру
		if (cell[0] < 0) {// вызывается если эл-т достиг левой кромки
			int idx = 0;

			// первый слева столбец с точкой фигуры
			search:
			for (int i = 0; i < map.length; i++) {
				for (int j = 0; j < map.length; j++) {
					if ((map[j] & BIT_ACCESS[i]) > 0) {
						idx = i;
						break search;
					}
				}
			}
						
			// Makes cell[0] + idx at most 0, so the first filled column is at or left of glass
			// column 0.
			while (cell[0] + idx > 0) {// если кромка фигуры касаеться кромки слева и прижата к кромке слева
				cell[0]--;// не смещаемся более кромки
			}
			
			if (cell[0] + idx < 0) {// если кромка фигуры не прижата к кромке стакана
				// Then snaps it to exactly column 0.
				cell[0] = -idx;
			}
		} else if (cell[0] > glass_map.length - map.length - 2) {
			int idx = 0;

			// первый справа столбец с точкой фигуры
			search:
			for (int i = map.length - 1; i >= 0; i--) {
				for (int j = 0; j < map.length; j++) {

					if ((map[j] & BIT_ACCESS[i]) > 0) {
						idx = i;
						break search;
					}
				}
			}

			while (cell[0] + idx < glass_map.length - map.length - 1) {
				cell[0]++;
			}

			if (cell[0] + idx > glass_map.length - 1) {
				// Equivalent to glass_map.length - 1 - idx: puts the last filled column on the
				// last glass column.
				cell[0] = glass_map.length - map.length + (map.length - idx) - 1;
			}
		}
	}

	public void saveToStream(DataOutputStream out) throws IOException {
		out.writeInt(cell[0]);
		out.writeInt(cell[1]);
		out.writeInt(color);
		out.write(map);
	}

	public void setCell(int x, int y) {
		cell[0] = x;
		cell[1] = y;
	}

	public void setCell(int[] cell) {
		System.arraycopy(cell, 0, this.cell, 0, this.cell.length);
	}

	public void setNum_colors(int num_colors) {
		this.num_colors = num_colors;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setTop(int x, int y) {
		top[0] = x;
		top[1] = y;
	}

	public void setTop(int[] top) {
		System.arraycopy(top, 0, this.top, 0, this.top.length);
	}

	public void setType(int type) {
		this.type = type;
	}
	// опускаем фигуру на шаг или укладываем ее в стакан
	public synchronized byte stepElement() {
		int lastBit = map.length - 1;

		try {

			// An all-empty map runs lastBit below 0; the resulting exception is caught and
			// reported as ELEMENT_STOPPED.
			while (map[lastBit] == 0) {// пропускаем пустые нижние строки фигуры
				lastBit--;
			}
			
			int tempBit = lastBit;
			
			while (lastBit >= 0) {
				for (int i = 0; i < map.length; i++) {
					int elementIndex = cell[0] + i;

					if (elementIndex < 0) {// проверка левой границы стакана
						elementIndex = 0;
					}
					
					if (elementIndex >= glass_map.length) {// проверка правой границы стакана
						elementIndex = glass_map.length - 1;
					}

					int jj = cell[1] + lastBit;
					// jj equal to the row count is still allowed here, so the check below treats
					// the floor as a blocking cell.
					if (jj < 0 || jj > glass_map[elementIndex].length) {// строка вне стакана
						break;
					}
					// A point is free if the shape has no bit there or the glass cell below it is
					// empty.
					if (jj < glass_map[elementIndex].length && ((BIT_ACCESS[i] & map[lastBit]) <= 0 || glass_map[elementIndex][jj] == 0)) {
						continue;
					}
					// фигура достигла дна стакана или легла на другие фигуры
					if (cell[1] <= 1) {
						// конец игры, фигуры в стакане дошли до верха
						return ELEMENT_GAMEOVER;
					}

					//  перемещаем точки фигуры в стакан
					for (i = 0; i < map.length; i++) {
						for (int j = 0; j <= tempBit; j++) {
							if ((map[j] & BIT_ACCESS[i]) > 0) {
								// opredelenie cveta aktivnogo elementa
								glass_map[cell[0] + i][cell[1] + j - 1] = color;
							}
						}
					}

					// Reuses this object for the next piece; cell is not reset here.
					randomize();
					return ELEMENT_STOPPED;
				}
				lastBit--;
			}
			
		} catch (Exception ex) {
			return ELEMENT_STOPPED;
		}

		cell[1]++;

		return ELEMENT_ONWAY;
	}

	public final static byte ELEMENT_LINE = 0;
	private final static byte[] ELEMENT_LINE_IMPL = {4, 4, 4, 4};
	
	public final static byte ELEMENT_SQUARE = 1;
	private final static byte[] ELEMENT_SQUARE_IMPL = {0, 6, 6, 0};
	
	/**
	 * Shares the value 2 with ELEMENT_LZIGZAG, and ELEMENT_GAMEOVER (3) shares it with
	 * ELEMENT_RZIGZAG; the status codes and the shape ids are separate value sets.
	 */
	public final static byte ELEMENT_STOPPED = 2;
	
	public final static byte ELEMENT_LZIGZAG = 2;
	private final static byte[] ELEMENT_LZIGZAG_IMPL = {4, 6, 2, 0};
	
	public final static byte ELEMENT_RZIGZAG = 3;
	private final static byte[] ELEMENT_RZIGZAG_IMPL = {2, 6, 4, 0};
	
	public final static byte ELEMENT_LG = 4;
	private final static byte[] ELEMENT_LG_IMPL = {0, 6, 2, 2};
	
	public final static byte ELEMENT_RG = 5;
	private final static byte[] ELEMENT_RG_IMPL = {0, 6, 4, 4};
	
	public final static byte ELEMENT_SMALL_T = 6;
	private final static byte[] ELEMENT_SMALL_T_IMPL = {2, 6, 2, 0};
	
	public final static byte ELEMENT_JAM = 7;
	private final static byte[] ELEMENT_JAM_IMPL = {6, 15, 0, 0};
	
	public final static byte ELEMENT_SMALL_P = 8;
	private final static byte[] ELEMENT_SMALL_P_IMPL = {0, 7, 5, 0};
	
	public final static byte ELEMENT_BIG_P = 9;
	private final static byte[] ELEMENT_BIG_P_IMPL = {0, 7, 5, 5};
	
	public final static byte ELEMENT_CROSS = 10;
	private final static byte[] ELEMENT_CROSS_IMPL = {4, 14, 4, 0};
	
	public final static byte ELEMENT_DOT = 11;
	private final static byte[] ELEMENT_DOT_IMPL = {0, 2, 0, 0};
	
	public final static byte ELEMENT_SMALL_L = 12;
	private final static byte[] ELEMENT_SMALL_L_IMPL = {4, 14, 10, 0};
	
	public final static byte ELEMENT_BIG_L = 13;
	private final static byte[] ELEMENT_BIG_L_IMPL = {4, 14, 10, 10};
	
	public final static byte ELEMENT_BIG_T = 14;
	private final static byte[] ELEMENT_BIG_T_IMPL = {0, 7, 2, 2}; 
	
	public final static byte ELEMENT_GAMEOVER = 3;
	
	public final static byte ELEMENT_ONWAY = 1;
	
	/**
	 * Positions 4 and 5 hold RG then LG, the reverse of the ELEMENT_LG/ELEMENT_RG constants, so
	 * those constants do not index this array.
	 */
	public final static byte[][] ELEMENT_MAPS = new byte[][] {
		ELEMENT_LINE_IMPL, ELEMENT_SQUARE_IMPL, ELEMENT_LZIGZAG_IMPL, ELEMENT_RZIGZAG_IMPL, 
		ELEMENT_RG_IMPL, ELEMENT_LG_IMPL, ELEMENT_SMALL_T_IMPL, ELEMENT_JAM_IMPL, 
		ELEMENT_SMALL_P_IMPL, ELEMENT_BIG_P_IMPL, ELEMENT_CROSS_IMPL, ELEMENT_DOT_IMPL, 
		ELEMENT_SMALL_L_IMPL, ELEMENT_BIG_L_IMPL, ELEMENT_BIG_T_IMPL};
}
