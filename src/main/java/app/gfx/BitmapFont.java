/*
 * Draws text from a horizontal strip image of fixed-height glyphs. A character is found by its
 * position in FONT_CHARS, and that index selects both its width and its x offset in the strip, the
 * offset being a running sum of widths. drawString hands off to drawText, which measures the line,
 * applies the anchor, then draws each glyph through drawGlyph by clipping the Graphics to one
 * cell; the caller's clip is saved first and restored at the end. The static clipMinY/clipMaxY
 * band is shared by every instance and trims glyphs vertically when set. textWidth measures a
 * string without drawing it.
 */
package app.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Glyph order in the strip; each width table must have one entry per character here, in the
     * same order.
     */
    private static final char[] FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZÀÁÂÃÄÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÛÜÝßŒabcdefghijklmnopqrstuvwxyzàáâãäæçèéêëìíîïñóòôõöùúûüýÿœ!\"#$%'()*+,-./0123456789:;<»=?@„ÿ¡©¿".toCharArray();
    private static final int[] CHAR_WIDTHS = { 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 9, 8, 7, 7, 8, 7, 7, 8, 7, 8, 9, 8, 8, 8, 7, 7, 7, 7, 7, 10, 8, 7, 7, 7, 7, 5, 5, 6, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 11, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 7, 4, 8, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 11, 7, 7, 7, 7, 7, 6, 5, 6, 5, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 11, 4, 5, 10, 8, 9, 3, 6, 6, 7, 8, 5, 7, 4, 7, 7, 6, 7, 7, 8, 7, 7, 7, 7, 7, 4, 5, 7, 7, 7, 8, 10, 5, 8, 4, 11, 8 };
    private static final int[] ALT_CHAR_WIDTHS = { 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 6, 4, 4, 4, 5, 4, 4, 5, 4, 5, 6, 5, 5, 5, 4, 4, 4, 4, 4, 7, 5, 4, 4, 4, 4, 2, 2, 3, 3, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 7, 4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 1, 5, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 8, 4, 4, 4, 4, 4, 3, 2, 3, 3, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 7, 1, 3, 7, 5, 4, 1, 3, 3, 5, 5, 2, 5, 1, 4, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 1, 2, 4, 4, 5, 5, 7, 3, 5, 1, 7, 5 };
    /**
     * Vertical band shared by all fonts; -1 means unset, and drawGlyph trims glyphs to it once
     * either bound is set.
     */
    public static int clipMinY = -1, clipMaxY = -1;
    private int[] widths, offsets;
    /**
     * spacing is 0 or 1 and changes the gap between glyphs; the clip fields hold the caller's
     * clip, captured by drawText for drawGlyph's visibility test and the final restore.
     */
    private int spacing = 0, clipX = 0, clipWidth = 0, clipY = 0, clipHeight = 0;
    public Image image;

    /**
     * Types 0 and 2 use the wide table with spacing 0 on different images; type 1 uses the narrow
     * table with spacing 1.
     */
    public BitmapFont(int type) {
        try {
            if (type == 0) {
                this.image = Image.createImage("/GraphicFont.png");
                this.widths = CHAR_WIDTHS;
            } else if (type == 1) {
                this.image = Image.createImage("/GraphicFont2.png");
                this.widths = ALT_CHAR_WIDTHS;
                this.spacing = 1;
            } else if (type == 2) {
                this.image = Image.createImage("/GraphicFontYellow.png");
                this.widths = CHAR_WIDTHS;
            }
        } catch (Exception ex) {
        }

        // offsets[i] is the sum of all earlier widths, so widths 7,7,7 give offsets 0,7,14, the
        // left edge of each glyph in the strip.
        this.offsets = new int[this.widths.length];
        this.offsets[0] = 0;
        for (int i = 1; i < this.widths.length; i++)
            this.offsets[i] = this.offsets[i - 1] + this.widths[i - 1];
    }

    private int glyphWidth(int i) {
        // -1 marks a character absent from FONT_CHARS; it takes the width of the glyph for
        // character code 63 instead.
        if (i == -1)
            i = charIndex(63);
        return this.widths[i];
    }

    private int glyphOffset(int i) {
        return this.offsets[i];
    }

    private static int charIndex(int i) {
        // Linear search on each call; returns -1 when the character is not in the strip.
        return new String(FONT_CHARS).indexOf(i);
    }

    private void drawGlyph(Graphics g, int x, int y, int i) {
        if (i == -1 || i >= FONT_CHARS.length)
            i = charIndex(63);
        int glyphDestX = x, glyphDestY = y;
        int glyphW = glyphWidth(i), glyphH = 11;
        int bottom = clipMaxY, top = clipMinY;
        // The top is moved down to the band and the height shortened at both ends, e.g. a glyph at
        // y=95 with band 100..104 becomes y=100, height 4.
        if (bottom != -1 || top != -1) {
            if (glyphDestY < top) {
                glyphH -= top - glyphDestY;
                glyphDestY = top;
            }
            if (glyphDestY + glyphH > bottom)
                glyphH -= glyphDestY + glyphH - bottom;
        }
        // Drawn only when the glyph's top-left corner lies inside the caller's clip, edges
        // inclusive; the clip set here replaces the caller's, which drawText restores.
        if (this.clipY <= glyphDestY && glyphDestY <= this.clipY + this.clipHeight)
            if (this.clipX <= glyphDestX && glyphDestX <= this.clipX + this.clipWidth) {
                g.setClip(glyphDestX, glyphDestY, glyphW, glyphH);
                // The whole strip is drawn shifted left by the glyph's offset so only its cell
                // shows through the clip.
                g.drawImage(this.image, x - glyphOffset(i), y, Graphics.TOP | Graphics.LEFT);
            }
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        int len = text.length();
        char[] chars = new char[len];
        // per character: glyph index (-1 for blanks) and advance width
        int[][] glyphs = new int[len][2];
        int n = 0;
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
        text.getChars(0, len, chars, 0);
        for (int j = 0; j < len; j++) {
            // These four characters draw nothing and advance 3 pixels.
            if ((chars[j] == ' ') || (chars[j] == '+') || (chars[j] == '^') || (chars[j] == '&')) {
                glyphs[j][0] = -1;
                glyphs[j][1] = 3;
                n += 3;
            } else {
                // The whole character is looked up, so the strip's glyphs above 255 are found.
                int k = charIndex(chars[j]);
                glyphs[j][0] = k;
                glyphs[j][1] = glyphWidth(k);
                n += glyphs[j][1];
            }
        }
        // With spacing 0 neighbours overlap by one pixel, with spacing 1 they sit one pixel apart:
        // "AB" is 7+7-1 = 13 pixels in the wide font and 4+4+1 = 9 in the narrow one.
        n += (len - 1) * (-1 + 2 * this.spacing);
        // BASELINE and VCENTER both centre vertically on an 11-pixel line; BOTTOM bottom-aligns.
        if (((anchor & Graphics.BASELINE) != 0) || ((anchor & Graphics.VCENTER) != 0)) {
            y -= 5;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 11;
        }
        // HCENTER centres horizontally, RIGHT right-aligns, using the total width n.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (n >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= n;
        }
        for (int m = 0; m < len; m++) {
            if (glyphs[m][0] != -1) {
                // Glyph m is pulled back m pixels when spacing is 0 and not at all when it is 1,
                // which with the advance below reproduces the gaps counted in n.
                drawGlyph(g, x - (1 - this.spacing) * m, y, glyphs[m][0]);
            }
            x += glyphs[m][1] + this.spacing;
        }
        // Needed because each drawGlyph call overwrote the clip.
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    /**
     * Adds width-1 per glyph for spacing 0 or width+1 for spacing 1, 3 for blanks and unknown
     * characters, then one more spacing; "AB" in the wide font gives 6+6 = 12.
     */
    public static int textWidth(String s, BitmapFont f) {
        int len = s.length();
        char[] chars = new char[len];
        int width = 0;
        s.getChars(0, len, chars, 0);
        for (int i = 0; i < len; i++) {
            if (chars[i] == ' ' || chars[i] == '+' || chars[i] == '^' || chars[i] == '&')
                width += 3;
            else if (charIndex(chars[i]) != -1)
                width += f.widths[charIndex(chars[i])] + f.spacing - (1 - f.spacing);
            else
                width += 3;
        }
        width += f.spacing;
        return width;
    }

    public final void drawString(Graphics g, String s, int x, int y, int flags) {
        drawText(g, s, x, y, flags);
    }
}
