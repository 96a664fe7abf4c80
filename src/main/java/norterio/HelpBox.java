package norterio;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling help screen; each page is laid out by paint from its start, the last entry of the
 * history or 0 for the first page, and paint leaves text_pos at the start of the next page.
 */
public class HelpBox extends Canvas {

	private tetrisMIDlet midlet = tetrisMIDlet.getInstance();
	private Vector prev_text_pos;
	private int text_pos = 0;
	private String text;
	private int text_size;

	private static final int BORDER_HORZ = 5;
	private static final int BORDER_VERT = 5;

	public HelpBox() {
		prev_text_pos = new Vector();
		try {
			PropertyBundle pb = new PropertyBundle("/res/" + midlet.getLng() + "/help.data");
			text = pb.getString("hlp");
			this.text_size = text.length();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case 0:
		case Canvas.DOWN:
			if (text_pos >= text_size)
				midlet.showMenu();
			else {
				// Records the current page start once, so pressing DOWN again on the same page
				// adds no duplicate entry to the history.
				if (prev_text_pos.isEmpty() || ((Integer)prev_text_pos.lastElement()).intValue() != text_pos)
					prev_text_pos.addElement(new Integer(text_pos));
				repaint();
			}
			break;
		case Canvas.UP:
			// The last entry is the page now shown; dropping it leaves the previous page's start
			// last, so the history still ends with the page shown.
			if (!prev_text_pos.isEmpty()) {
				// Скокнем к самой верхней прошлой позиции
				prev_text_pos.removeElement(prev_text_pos.lastElement());
				if (!prev_text_pos.isEmpty()) {
					text_pos = ((Integer)prev_text_pos.lastElement()).intValue();
				} else
					text_pos = 0;
			}
			else
				text_pos = 0;
			repaint();
			break;
		}
	}

	protected void paint(Graphics graphics) {
		int draw_x = BORDER_HORZ;
		int draw_y = BORDER_VERT;
		int chars_number;

		paintClipRect(graphics);
		// Страница рисуется от своего начала, так что перерисовка системой не листает её
		text_pos = prev_text_pos.isEmpty() ? 0 : ((Integer)prev_text_pos.lastElement()).intValue();

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		while (draw_y < getHeight()-2*BORDER_VERT
				&& text_pos < text_size) {
			chars_number = 1;
			// Grows the line one character at a time until it reaches the usable width, then steps
			// back one, so each line stays strictly narrower than width minus both borders.
			while ((text_pos+chars_number <= text_size)
					&& (font.substringWidth(text, text_pos, chars_number) < (getWidth()-2*BORDER_HORZ)))
				chars_number++;
			chars_number--;

			graphics.drawSubstring(text, text_pos, chars_number, draw_x, draw_y, Graphics.LEFT | Graphics.TOP);
			draw_y += font.getHeight() + 2;
			text_pos += chars_number;
		}
	}

	protected void paintClipRect(Graphics g) {
		TetrisView.st_paintClipRect(g);
	}

	public void show() {
		Display d = midlet.getDisplay();
		d.setCurrent(this);
	}
}
