package hud;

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

    /** Starts the MIDlet with the built descriptor and the given extra arguments. */
    static void start(String... args) {
        String[] all = new String[args.length + 5];
        all[0] = "--appclassloader";
        all[1] = "system";
        all[2] = "--propertiesjad";
        all[3] = System.getProperty("jad", "target/GameMidlet.jad");
        System.arraycopy(args, 0, all, 4, args.length);
        all[all.length - 1] = "hud.GameMidlet";
        Headless.main(all);
        waitFor("the MIDlet starts", () -> GameMidlet.instance != null);
    }

    /** Holds a key down for a few frames, as a thumb does, then lets it go. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(250);
        display.keyReleased(key);
        sleep(250);
    }

    /** Waits for the logo and the sound question, answers it and waits for the main menu. */
    static void toMainMenu() {
        waitFor("the sound question", () -> MenuCanvas.screenState == 0);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> MenuCanvas.screenState == 3);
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
