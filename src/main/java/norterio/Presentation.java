/*
 * Draws either the start-up splash, a centred image, or an about screen of three text pages that
 * advances on each key press. The splash leaves on any key. The about screen counts pages in
 * counter and returns to the menu on a key pressed while the third page is shown. When the
 * platform does not double buffer, the splash is drawn off screen first.
 */
package norterio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Presentation
// Заставка

public class Presentation extends Canvas {
  
	public final static byte TYPE_SPLASH = 0;
	public final static byte TYPE_ABOUT = 1;

	private tetrisMIDlet midlet;
	private byte type;
	private Image img;
	private boolean autoDoubleBuffered = true;
	/**
	 * Page index of the about text, from 0 to 2; it only grows, by one per key.
	 */
	private byte counter = 0;

	public Presentation(byte ntype) {
		midlet = tetrisMIDlet.getInstance();
		type = ntype;
		if (isDoubleBuffered() == false)
			autoDoubleBuffered = false;
		try {
			// Only the splash loads an image. If that load fails, img stays null and paint falls
			// back to the text pages, while any key still goes straight to the menu.
			if (type == TYPE_SPLASH)
				img = Image.createImage(tetrisMIDlet.mkPath() + "pr.png");
		}
		catch (IOException e) {}
	}

	protected void keyPressed (int keyCode) {
		// A splash or the third about page leads to the menu; otherwise the next page is painted.
		if (type == TYPE_SPLASH || counter >= 2)
			midlet.showMenu();
		else {
			counter++;
			repaint();
		}
	}

	protected void paint(Graphics g) {

		Font f;
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int center_x, cur_y;
		Graphics g_selected = g;

		// Запрос для перерисовки всей области каждый раз
		paintClipRect(g);

		if (img != null) {
			Image buffer = null;
			if (!autoDoubleBuffered) {
				// Without platform double buffering, the splash is drawn into a mutable off-screen
				// image first and then copied to the screen in one step.
				buffer = Image.createImage(screenWidth, screenHeight);
				g = buffer.getGraphics();
			}
			g.drawImage(img, screenWidth/2 - img.getWidth()/2,
											 screenHeight/2 - img.getHeight()/2,
											 Graphics.TOP | Graphics.LEFT);
			if (buffer != null)
				g_selected.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.setColor(0x000000);
			f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			center_x = screenWidth/2;
			// Strings are anchored by their bottom edge, so the first line's bottom sits one font
			// height plus 4 pixels down.
			cur_y = f.getHeight()+4;

			if (counter == 0) {
				// Spreads six lines over the height. With height 160 and font height 15, l = (160
				// - 90 - 4) / 5 = 13, and the bottoms fall at 19, 47, 75, 103, 131 and 159.
				int l = (getHeight()-f.getHeight()*6-4)/5;
				g.drawString("Classic", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("tetris game 0.9", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("Copyright (c) 2003", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("Sample Soft", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("Studio,", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("John Doe", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
			}
			else if (counter == 1) {
				int l = (getHeight()-f.getHeight()*4-4)/5;
				g.drawString("Graphic by ", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("Jane Roe", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("www.artstudio.", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("example", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
			}
			else {
				// Five lines with gaps of (height - 5 font heights - 8) / 4. For height 160 and
				// font height 15 that gap is 19, which gives bottoms at 19, 53, 87, 121 and 155.
				int l = (getHeight()-f.getHeight()*5-8)/4;
				g.drawString("Contacts:", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("support@samplesoft.example", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("ICQ: 1234567", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("www.samplesoft.example", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
				cur_y += f.getHeight()+l;
				g.drawString("cell.samplesoft.example", center_x, cur_y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	protected void paintClipRect(Graphics g) {
		TetrisView.st_paintClipRect(g);
	}

}
