/*
 * Checks the main menu's navigation and what each of its entries leads to: the sound toggle and
 * its saved setting, the help pages, the credits and the exit question. Each test starts a MIDlet
 * and answers the sound question. It then steps with the arrow keys and reads the highlighted
 * entry, MenuCanvas.screenState and the drawn strings that Phone records.
 */
package hud;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {
    @Test
    public void entriesMoveWithUpAndDownAndWrapAround() {
        Phone.start();
        Phone.toMainMenu();
        assertEquals("Start", Phone.highlighted());
        Phone.press(Phone.DOWN);
        assertEquals("Sound : On", Phone.highlighted());
        // Two ups from Sound pass Start and wrap to Exit, the last entry; one down from Exit wraps
        // back to Start.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("Exit", Phone.highlighted());
        Phone.press(Phone.DOWN);
        assertEquals("Start", Phone.highlighted());
    }

    @Test
    public void soundEntryIsSavedAndReadBackAtTheNextStart() throws Exception {
        // Record stores are kept as files under target/home-sound, so the setting survives from
        // the first start to the second.
        Phone.freshFileStore("target/home-sound");
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse(GameMidlet.soundEnabled);
        assertEquals("Sound : Off", Phone.highlighted());
        // The setting is kept in record 1 of the shlang store, and its first byte is 0 once sound
        // is off.
        RecordStore store = RecordStore.openRecordStore("shlang", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();

        // soundEnabled is static and survives the restart, so it is set back to true; reading
        // false after the start then proves the value comes from the store.
        GameMidlet.soundEnabled = true;
        Phone.start("--rms", "file");
        Phone.waitFor("the sound question", () -> MenuCanvas.screenState == 0);
        assertFalse(GameMidlet.soundEnabled);
        // The start-up question shows the stored value in its own label form, Sound: Off, and Fire
        // toggles it.
        assertEquals("Sound: Off", Phone.highlighted());
        Phone.press(Phone.FIRE);
        assertTrue(GameMidlet.soundEnabled);
        assertEquals("Sound: On", Phone.highlighted());
    }

    @Test
    public void helpOpensItsTwoScrollingPagesAndBackReturns() {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, MenuCanvas.screenState);
        assertEquals("Text 1796", Phone.highlighted());
        Phone.press(Phone.FIRE);
        assertEquals(7, MenuCanvas.screenState);
        assertTrue(Phone.shows("Text 1025"));
        assertTrue(Phone.shows("Back"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, MenuCanvas.screenState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Text 1024"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.screenState);
    }

    @Test
    public void creditsShowNameVersionVendorAndTheCreditLines() {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, MenuCanvas.screenState);
        assertTrue(Phone.shows("Text 256"));
        assertTrue(Phone.shows("Name: Hud Game"));
        assertTrue(Phone.shows("Version: 1.0.0"));
        // Fifty downs scroll the credits far enough for their last line, Text 787, to be drawn.
        for (int i = 0; i < 50; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(Phone.shows("Text 787"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.screenState);
    }

    @Test
    public void exitAsksFirstNoReturnsAndYesEndsTheMidlet() {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(9, MenuCanvas.screenState);
        assertTrue(Phone.shows("Exit the game?"));
        // On the exit question, the right soft key answers no and returns to state 3; the left
        // soft key answers yes.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuCanvas.screenState);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(9, MenuCanvas.screenState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }

    @Test
    public void keysWithNoMeaningOnAScreenLeaveItAsItIs() {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Left and right have no meaning on the help list, so the highlight and the state must not
        // change.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        assertEquals(5, MenuCanvas.screenState);
        assertEquals("Text 1796", Phone.highlighted());
        Phone.press(Phone.FIRE);
        // On the help page, Left and Fire leave state 7 and its text as they were.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(7, MenuCanvas.screenState);
        assertTrue(Phone.shows("Text 1025"));
    }
}
