/*
 * Covers the pause menu during play, its return after an interruption, and saving and continuing a
 * game across MIDlet starts. The tests open the pause menu with the right soft key. They check
 * GameMidlet's busy, dialogOpen and active fields and the strings on screen. The save test also
 * reads the record that a save writes, then restarts the MIDlet on the same file store to check
 * what Continue brings back.
 */
package hud;

import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    private static GameMidlet game() {
        return GameMidlet.instance;
    }

    private static MenuCanvas canvas() {
        // The display's current screen is cast to MenuCanvas so that its hideNotify and showNotify
        // can be called directly.
        return (MenuCanvas) Phone.display().getCurrent();
    }

    @Test
    public void theSoftKeyOpensThePauseMenuWhoseItemsDoWhatTheySay() {
        Phone.startInTheFirstScene();
        Phone.press(Phone.RIGHT_SOFT);
        // busy stays set while the pause menu is open; Resume clears it.
        assertTrue(game().busy);
        assertTrue(Phone.shows("Pause"));
        assertTrue(Phone.shows("Save"));
        assertTrue(Phone.shows("Sound"));
        // Sound: the page offers On and Off; Off turns it off and goes back to the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("On"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameMidlet.soundEnabled);
        assertTrue(Phone.shows("Pause"));
        // Help: two entries, each a text page; back returns.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Quit is the last entry and is only drawn once the list has scrolled down to it.
        assertTrue("the list scrolls to its last item", Phone.shows("Quit"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Text 1796"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Text 1025"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.shows("Text 1796"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.shows("Pause"));
        // Resume closes it.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(game().dialogOpen);
        assertFalse(game().busy);
        assertTrue(game().active);
    }

    @Test
    public void anInterruptionPausesAndTheOpenPageComesBackOnResume() {
        Phone.startInTheFirstScene();
        Phone.act(60, 105, Phone.UP);
        assertTrue(Phone.shows("Text 5120"));
        // hideNotify followed by showNotify is the pair of calls an interruption causes; the game
        // answers by putting the pause menu over the open page.
        canvas().hideNotify();
        canvas().showNotify();
        Phone.waitFor("the pause menu", () -> Phone.shows("Pause"));
        assertTrue(game().busy);
        assertFalse(Phone.shows("Text 5120"));
        // Fire resumes play, and the page that was open before the interruption is shown again.
        Phone.press(Phone.FIRE);
        assertFalse(game().busy);
        assertTrue(game().dialogOpen);
        assertTrue(Phone.shows("Text 5120"));
    }

    @Test
    public void saveWritesTheRecordAndContinueRestoresItInANewMidlet() throws Exception {
        // Record stores go to files under target/home-save, so the save is still there for the
        // second start.
        Phone.freshFileStore("target/home-save");
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Phone.newGame();
        Phone.take(21, 65);
        Phone.closePages();
        Phone.go(90, 124, 0);
        Phone.go(25, 25, 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Text 5379"));
        assertTrue(GameMidlet.hasSaveGame());
        RecordStore store = RecordStore.openRecordStore("shsav", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record length and a handful of byte values are pinned here, so any change to the
        // save layout fails this test.
        assertEquals(29, record.length);
        assertEquals(2, record[0]);
        assertEquals(1, record[1]);
        assertEquals(1, record[2]);
        assertEquals(1, record[9]);
        assertEquals(0, record[10]);
        assertEquals(9, record[28]);
        Phone.closePages();

        // A new MIDlet on the same store starts with nothing held.
        SceneTest.unlockedFlags()[0] = false;
        GameMidlet.progressFlags[1] = 0;
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        // With a save present, Fire on the first entry leads to state 4 instead of the intro, and
        // the second Fire continues into scene 2, where the save was made.
        assertEquals(4, MenuCanvas.screenState);
        Phone.press(Phone.FIRE);
        Phone.inScene(2);
        assertEquals(1, GameMidlet.progressFlags[1]);
        assertTrue(SceneTest.unlocked(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.go(90, 124, 0);
        Phone.go(25, 55, 9);
        Phone.pointAt(21, 65);
        assertFalse("the item taken before the save stays taken", Phone.board().icon[Phone.board().selectedIndex] == 17);
    }

    @Test
    public void withNoSaveStartBeginsAnewAndQuitReturnsToTheMenuWithTheSceneUnloaded() {
        Phone.start();
        Phone.toMainMenu();
        assertFalse(GameMidlet.hasSaveGame());
        Phone.newGame();
        Phone.go(90, 124, 0);
        Phone.go(25, 25, 2);
        // Scene 2's image 44 is loaded while the scene is on screen; after Quit it must be null
        // again.
        assertTrue(SpriteManager.images[44] != null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Quit the game?"));
        // Down then Fire picks the second answer to the quit question, which goes back to the
        // pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("no goes back to the pause menu", Phone.shows("Pause"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuCanvas.screenState);
        assertNull(SpriteManager.images[44]);
        Sound music = (Sound) Phone.field("music");
        // After Quit, music may be null or stopped, but it must not still be playing.
        assertTrue(music == null || music.getState() != Sound.SOUND_PLAYING);
        // With no save, Fire on the main menu starts the intro again in state 8.
        Phone.press(Phone.FIRE);
        assertEquals(8, MenuCanvas.screenState);
        assertTrue(GameMidlet.introPlaying);
    }
}
