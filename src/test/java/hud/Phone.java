package hud;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts hud.GameMidlet in MicroEmulator with no display, as the README's start does, and
 * presses the phone's keys on its screen.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /**
     * Starts the MIDlet with the built descriptor and the given extra arguments. A MIDlet still
     * running is ended first and the screen state set back to the logo, as a new start has it.
     */
    static void start(String... args) {
        if (GameMidlet.instance != null) {
            GameMidlet.instance.exit();
            sleep(300);
            GameMidlet.instance = null;
            MenuCanvas.screenState = 1;
        }
        String[] all = new String[args.length + 5];
        all[0] = "--appclassloader";
        all[1] = "system";
        all[2] = "--propertiesjad";
        all[3] = System.getProperty("jad", "target/GameMidlet.jad");
        System.arraycopy(args, 0, all, 4, args.length);
        all[all.length - 1] = "hud.GameMidlet";
        Headless.main(all);
        waitFor("the MIDlet's screen", () -> GameMidlet.instance != null && display() != null && display().getCurrent() instanceof MenuCanvas);
    }

    /** The display of the running MIDlet, not that of one started before it. */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    /** Holds a key down for a few frames, as a thumb does, then lets it go. */
    static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(150);
        display.keyReleased(key);
        sleep(150);
    }

    /** Waits for the logo and the sound question, answers it and waits for the main menu. */
    static void toMainMenu() {
        waitFor("the sound question", () -> MenuCanvas.screenState == 0);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> MenuCanvas.screenState == 3);
    }

    /** Paints the screen once and returns what it shows, one "colour:text" entry a string. */
    static Vector screen() {
        Recorder g = new Recorder();
        ((MenuCanvas) display().getCurrent()).paint(g);
        return g.shown;
    }

    /** The entry drawn in the highlight colour, as the menus show the current one. */
    static String highlighted() {
        Vector shown = screen();
        for (int i = 0; i < shown.size(); i++) {
            String s = (String) shown.elementAt(i);
            if (s.startsWith("ff0000:")) {
                return s.substring(7);
            }
        }
        return null;
    }

    static boolean shows(String text) {
        Vector shown = screen();
        for (int i = 0; i < shown.size(); i++) {
            if (((String) shown.elementAt(i)).endsWith(":" + text)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the colour and font the screen sets and records each string it draws. */
    private static final class Recorder extends Graphics {
        final Vector shown = new Vector();
        private int color;
        private Font font = Font.getDefaultFont();

        public void setColor(int rgb) {
            color = rgb & 0xffffff;
        }

        public void setColor(int r, int g, int b) {
            setColor(r << 16 | g << 8 | b);
        }

        public int getColor() {
            return color;
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        public void drawString(String s, int x, int y, int anchor) {
            shown.addElement(Integer.toHexString(color) + ":" + s);
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        }

        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        }

        public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
