package hud;

import javax.microedition.lcdui.Graphics;

/**
 * The one text call of the screens: draws with the Graphics' own font and colour.
 */
public final class TextRenderer {
    static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
}
