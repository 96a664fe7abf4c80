/*
 * Full-screen prompt that captures one key press for the key-redefinition menu. beginSetKey builds
 * the canvas, loads the icon and makes the canvas current. paint centres the icon above the
 * description. The first keyPressed hands the key code back to the menu and returns to it.
 * Painting goes through an offscreen image only when the device does not double-buffer by itself.
 */
package norterio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RedefineKey extends Canvas {
    private RedefineKeysMenu rk_menu;
    private String descr;
    private Image image;
    private Image offscreen = null;

    public RedefineKey() {
        // The buffer exists only on devices without built-in double buffering, and paint tests it
        // for null to pick its drawing path.
        if (!isDoubleBuffered()) {
            offscreen = Image.createImage(getWidth(), getHeight());
        }
    }

    public static void beginSetKey(String path, String descr, RedefineKeysMenu rk_menu) {
        RedefineKey rk = new RedefineKey();
        rk.rk_menu = rk_menu;
        rk.descr = descr;
        try {
            rk.image = Image.createImage(path);
        } catch (Exception e) {
            // Without its icon the prompt shows a blank one-pixel image and the text alone.
            rk.image = Image.createImage(1, 1);
        }
        tetrisMIDlet.getInstance().getDisplay().setCurrent(rk);
    }

    /**
     * Any key, soft keys included, ends the prompt; the menu stores the raw code before it is
     * shown again.
     */
    protected void keyPressed(int i) {
        rk_menu.endSetKey(i);
        tetrisMIDlet.getInstance().getDisplay().setCurrent(rk_menu);
    }

    protected void paint(Graphics g) {
        Graphics realg = null;
        final int inter = 5;
        final int width = getWidth();
        final int height = getHeight();
        int all_height;
        int x;
        int y;

        if (offscreen != null) {
            realg = g;
            g = offscreen.getGraphics();
        }

        paintClipRect(g);

        // The block's height is the icon, one font line and the 5-pixel gap; a 16-pixel icon with
        // a 14-pixel font gives 35, so the icon's top sits 17 pixels above centre.
        all_height = image.getHeight() + g.getFont().getHeight() + inter;

        x = width / 2 - image.getWidth() / 2;
        y = height / 2 - (all_height) / 2;

        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

        // y moves to just below the icon and the gap, where the description goes.
        y += (image.getHeight() + inter);

        TetrisView.drawString(g, descr, width, 0, width / 2, y);

        if (offscreen != null) {
            realg.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Only the clip area is cleared to white, and the caller's colour is put back afterwards.
     */
    protected void paintClipRect(Graphics g) {
        int c = g.getColor();
        g.setColor(0xffffff);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(c);
    }
}
