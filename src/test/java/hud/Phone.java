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
        startWith("target/GameMidlet.jad", args);
    }

    /** Starts the MIDlet with the built descriptor and these properties added, as a distributor sets them. */
    static void startWithProperties(String... lines) throws java.io.IOException {
        java.io.File jad = new java.io.File("target/test.jad");
        java.nio.file.Files.copy(new java.io.File("target/GameMidlet.jad").toPath(), jad.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        java.io.FileWriter out = new java.io.FileWriter(jad, true);
        for (int i = 0; i < lines.length; i++) {
            out.write(lines[i] + "\n");
        }
        out.close();
        startWith(jad.getPath());
    }

    private static void startWith(String jad, String... args) {
        if (GameMidlet.instance != null) {
            GameMidlet.instance.exit();
            sleep(300);
            // The classes stay loaded between starts here, so the static state a phone starts
            // with is set back.
            GameMidlet.instance = null;
            MenuCanvas.screenState = 1;
            MenuCanvas.splashImage = null;
            MenuCanvas.itemCount = 5;
            MenuCanvas.menuKeys = new int[]{1800, 2307, 1797, 1792, 1795};
            GameMidlet.soundEnabled = true;
            setStatic("music", null);
            setStatic("demoMode", Boolean.FALSE);
            setStatic("demoUrl", null);
            setStatic("upsellMode", Boolean.FALSE);
            setStatic("upsellUrl", null);
        }
        String[] all = new String[args.length + 5];
        all[0] = "--appclassloader";
        all[1] = "system";
        all[2] = "--propertiesjad";
        all[3] = jad;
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

    /**
     * Chooses the entry that starts a game (Start on the main menu, Play on the demo screen),
     * goes through the intro and waits for the first scene.
     */
    static void newGame() {
        press(FIRE);
        waitFor("the intro", () -> GameMidlet.introPlaying);
        while (GameMidlet.introPlaying) {
            press(FIRE);
        }
        inScene(9);
    }

    /** Starts the MIDlet and a new game, and waits for its first scene. */
    static void startInTheFirstScene() {
        start();
        toMainMenu();
        newGame();
    }

    /** Takes the exit at a point and waits for the scene it leads to. */
    static void go(int x, int y, int scene) {
        choose(x, y);
        inScene(scene);
    }

    /** Waits until the scene is on screen with its transition over. */
    static void inScene(int scene) {
        waitFor("scene " + scene, () -> GameMidlet.instance.currentScene == scene && GameMidlet.instance.transition == 0
                && !GameMidlet.menuVisible && board() != null && board().selectedIndex != -1);
        sleep(150);
    }

    /** The running scene's board. */
    static SpriteManager board() {
        return (SpriteManager) field("board");
    }

    /** Makes MicroEmulator keep record stores in files under this folder, starting empty. */
    static void freshFileStore(String home) {
        deleteAll(new java.io.File(home));
        System.setProperty("user.home", home);
    }

    private static void deleteAll(java.io.File f) {
        java.io.File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                deleteAll(files[i]);
            }
        }
        f.delete();
    }

    static void setStatic(String name, Object value) {
        try {
            reflected(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the running MIDlet that the game keeps to itself. */
    static Object field(String name) {
        try {
            return reflected(name).get(GameMidlet.instance);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field reflected(String name) {
        try {
            java.lang.reflect.Field f = GameMidlet.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the cursor on a point of the scene, where the player would steer it. */
    static void pointAt(int x, int y) {
        SpriteManager board = board();
        board.xs[board.selectedIndex] = x;
        board.ys[board.selectedIndex] = y;
        sleep(200);
    }

    /** Points at a spot and chooses it: a hotspot opens the action wheel, an exit is taken. */
    static void choose(int x, int y) {
        pointAt(x, y);
        press(FIRE);
    }

    /** Opens the action wheel on a hotspot, picks the direction and confirms it. */
    static void act(int x, int y, int direction) {
        choose(x, y);
        assertTrue("the action wheel opens", board().menuOpen);
        press(direction);
        press(FIRE);
    }

    /** Takes, or uses with no item, the hotspot at a point: the right of the wheel. */
    static void take(int x, int y) {
        act(x, y, RIGHT);
    }

    /** Uses an item on the hotspot at a point: the left of the wheel, then the item's Use. */
    static void use(int kind, int x, int y) {
        act(x, y, LEFT);
        assertTrue("the item menu opens", board().focus != -1);
        for (int i = 0; i < 8 && board().focusKind != kind; i++) {
            press(RIGHT);
        }
        assertTrue("item " + kind + " is held", board().focusKind == kind);
        press(FIRE);
        assertTrue("the item's actions show", shows("Use"));
        press(FIRE);
    }

    /** Closes the pages one after another until none is left. */
    static void closePages() {
        for (int i = 0; i < 6 && GameMidlet.instance.dialogOpen; i++) {
            press(FIRE);
        }
        assertTrue("the pages close", !GameMidlet.instance.dialogOpen);
    }

    /** Paints the screen once and returns what it shows, one "colour:text" entry a string. */
    static Vector screen() {
        return paint().shown;
    }

    /** Where the screen draws the left edge of the scene image. */
    static int sceneX() {
        return paint().sceneX;
    }

    private static Recorder paint() {
        Recorder g = new Recorder();
        ((MenuCanvas) display().getCurrent()).paint(g);
        return g;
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

    /** Whether the screen shows the text, given a moment to draw what the last key did. */
    static boolean shows(String text) {
        long end = System.currentTimeMillis() + 1000;
        do {
            Vector shown = screen();
            for (int i = 0; i < shown.size(); i++) {
                if (((String) shown.elementAt(i)).endsWith(":" + text)) {
                    return true;
                }
            }
            sleep(50);
        } while (System.currentTimeMillis() < end);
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

        int sceneX;

        public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
            if (img.getWidth() == GameMidlet.instance.sceneWidth) {
                sceneX = x;
            }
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
