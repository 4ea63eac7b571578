/*
 * Drives the demo and upsell modes that extra descriptor lines switch on. It checks which menu
 * entry each mode adds, which screen state choosing that entry reaches, and whether play is cut
 * off or the MIDlet ends. Each test starts a fresh MIDlet through Phone with the added properties
 * and answers the sound question to reach the main menu. It then presses keys and asserts on
 * GameMidlet's mode getters, MenuCanvas.screenState and the strings the screen records. The tests
 * rely on Phone resetting the static state that stays loaded between starts.
 */
package hud;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DemoTest {
    /**
     * Polls through Phone.waitFor, for up to 15 seconds, until the current MIDlet is no longer a
     * GameMidlet; this is how a test sees that a choice ended the MIDlet.
     */
    private static void ends() {
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }

    /** Moves the demo clock the way a minute of play would. */
    private static void playAMinute() {
        // Writes GameMidlet's private static elapsedMillis by reflection rather than waiting a
        // real minute, then gives the game 300 ms of frames to act on the new value.
        Phone.setStatic("elapsedMillis", Long.valueOf(60000L));
        Phone.sleep(300);
    }

    @Test
    public void demoMode1OffersTheDemoAndEndsPlayAfterAMinute() throws Exception {
        Phone.startWithProperties("ms-demoMode: 1", "ms-demoUrl: http://localhost/");
        Phone.toMainMenu();
        assertEquals(1, GameMidlet.demoState());
        assertTrue(Phone.shows("Demo"));
        assertEquals("Text 2052", Phone.highlighted());
        Phone.press(Phone.FIRE);
        assertEquals(13, MenuCanvas.screenState);
        assertTrue(Phone.shows("Text 2063"));
        assertTrue(Phone.shows("Play"));
        Phone.newGame();
        assertEquals(8, MenuCanvas.screenState);
        assertTrue(GameMidlet.timerRunning);
        // The first right soft key opens the pause menu during the demo game.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("a demo cannot be saved", Phone.shows("Save"));
        // The second right soft key leaves the pause menu, so the time limit is checked while play
        // is running.
        Phone.press(Phone.RIGHT_SOFT);
        playAMinute();
        assertEquals(14, MenuCanvas.screenState);
        assertTrue(Phone.shows("Text 2061"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.screenState);
    }

    @Test
    public void demoMode2AddsTheEntryAndItsBuyScreenEndsTheMidlet() throws Exception {
        Phone.startWithProperties("ms-demoMode: 2", "ms-demoUrl: http://localhost/");
        Phone.toMainMenu();
        assertEquals(2, GameMidlet.demoState());
        assertEquals("Text 2050", Phone.highlighted());
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuCanvas.screenState);
        // Choosing the mode 2 entry returns to state 3 and does not move the highlight off it.
        assertEquals("the menu stays as it was", "Text 2050", Phone.highlighted());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse("left and right toggle the sound entry", GameMidlet.soundEnabled);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(13, MenuCanvas.screenState);
        Phone.newGame();
        Phone.press(Phone.RIGHT_SOFT);
        // Four downs from the top of the pause menu reach the entry drawn as Text 2057.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(Phone.shows("Text 2057"));
        Phone.press(Phone.FIRE);
        assertEquals(15, MenuCanvas.screenState);
        assertTrue(Phone.shows("Text 2064"));
        Phone.press(Phone.RIGHT_SOFT);
        ends();
    }

    @Test
    public void upsellMode1ShowsItsText() throws Exception {
        Phone.startWithProperties("ms-upsell: 1", "ms-upsellUrl: http://localhost/");
        Phone.toMainMenu();
        assertEquals(1, GameMidlet.upsellState());
        assertEquals("Text 2060", Phone.highlighted());
        Phone.press(Phone.DOWN);
        // Once the highlight moves away, the entry is still drawn in its own colour fff000, while
        // the highlighted entry is recorded as ff0000, which is what Phone.highlighted looks for.
        assertTrue("the entry has its own colour", Phone.screen().contains("fff000:Text 2060"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(12, MenuCanvas.screenState);
        assertTrue(Phone.shows("Text 2048"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.screenState);
    }

    @Test
    public void upsellMode2EndsTheMidlet() throws Exception {
        Phone.startWithProperties("ms-upsell: 2", "ms-upsellUrl: http://localhost/");
        Phone.toMainMenu();
        assertEquals(2, GameMidlet.upsellState());
        Phone.press(Phone.FIRE);
        ends();
    }

    @Test
    public void withNoPropertiesNeitherEntryShowsAndPlayIsNotLimited() {
        Phone.start();
        Phone.toMainMenu();
        assertEquals("Start", Phone.highlighted());
        assertFalse(Phone.shows("Demo"));
        Phone.newGame();
        // The timer is forced on here, so staying in state 8 after the clock moves shows that,
        // with no demo mode, a minute of play ends nothing.
        GameMidlet.timerRunning = true;
        playAMinute();
        assertEquals(8, MenuCanvas.screenState);
    }

    @Test
    public void aModeThatIsNeither1Nor2LeavesTheModeOff() throws Exception {
        // Both 3 and the non-numeric "on" fall outside 1 and 2, so both getters return 0 and Start
        // keeps the highlight.
        Phone.startWithProperties("ms-demoMode: 3", "ms-demoUrl: http://localhost/", "ms-upsell: on",
                "ms-upsellUrl: http://localhost/");
        Phone.toMainMenu();
        assertEquals(0, GameMidlet.demoState());
        assertEquals(0, GameMidlet.upsellState());
        assertEquals("Start", Phone.highlighted());
    }
}
