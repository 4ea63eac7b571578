/*
 * Drives the game end to end through the Phone helper, which starts it, presses keys, and points
 * at or chooses screen positions, then checks the static state that GameMidlet, MenuCanvas and
 * SpriteManager expose. Each test starts the game anew with Phone.start or
 * Phone.startInTheFirstScene, so no test depends on another's run. Fields the tests cannot reach
 * directly, the map's stageVariant and the unlocked flag array, are read by name through
 * Phone.field in the helpers at the end.
 */
package hud;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SceneTest {
    private static GameMidlet game() {
        return GameMidlet.instance;
    }

    @Test
    public void newGameWithNoSaveShowsTheIntroThenTheFirstScene() {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        // With no record store present, FIRE on Start goes straight to screen state 8 with the
        // intro playing, and the soft key later ends it in scene 9.
        assertEquals(8, MenuCanvas.screenState);
        assertTrue(GameMidlet.introPlaying);
        assertTrue(Phone.shows("Text 5391"));
        assertTrue(Phone.shows("Skip"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Text 5392"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.inScene(9);
        assertTrue(Phone.shows("Menu"));
        assertEquals(1, GameMidlet.progressFlags[0]);
    }

    @Test
    public void withASaveStartOffersContinueAndNewGameDeletesItOnceConfirmed() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Creating the empty "shsav" store before FIRE is enough for the game to see a save, so
        // Start shows state 4 with Continue highlighted instead of playing the intro.
        RecordStore.openRecordStore("shsav", true).closeRecordStore();
        Phone.press(Phone.FIRE);
        assertEquals(4, MenuCanvas.screenState);
        assertEquals("Continue", Phone.highlighted());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(10, MenuCanvas.screenState);
        // RIGHT_SOFT on the state 10 prompt backs out to state 4 and leaves the save in place,
        // while LEFT_SOFT on the same prompt deletes it and starts the intro.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, MenuCanvas.screenState);
        assertTrue(GameMidlet.hasSaveGame());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, MenuCanvas.screenState);
        assertFalse(GameMidlet.hasSaveGame());
        assertTrue(GameMidlet.introPlaying);
    }

    @Test
    public void aLookActionShowsItsPageWhichThenCloses() {
        Phone.startInTheFirstScene();
        Phone.choose(60, 105);
        assertTrue(Phone.shows("Text 5126"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(game().dialogOpen);
        assertTrue(Phone.shows("Text 5389"));
        assertTrue(Phone.shows("Text 5120"));
        Phone.press(Phone.FIRE);
        assertFalse(game().dialogOpen);
        assertFalse(Phone.board().menuOpen);
    }

    @Test
    public void aLargeSceneScrollsWithTheCursor() {
        Phone.startInTheFirstScene();
        assertEquals(180, game().sceneWidth);
        Phone.pointAt(0, 64);
        int left = Phone.sceneX();
        Phone.pointAt(179, 64);
        int right = Phone.sceneX();
        assertEquals(0, left);
        // At x 0 the view stays at offset 0, and at x 179 it scrolls until the scene's right edge
        // meets the 128-wide view, giving 128 - 180 = -52.
        assertEquals(128 - 180, right);
    }

    @Test
    public void exitsLeadToTheMapAndFromItToTheirScenes() {
        Phone.startInTheFirstScene();
        Phone.go(90, 124, 0);
        Phone.go(25, 25, 2);
        Phone.go(90, 124, 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.inScene(2);
    }

    @Test
    public void theMapVariantAndFlag16ChooseWhichExitsItOffers() {
        Phone.startInTheFirstScene();
        Phone.go(90, 124, 0);
        // Variant 1 without flag 16: the door is locked, so it opens the wheel.
        Phone.go(65, 20, 0);
        assertEquals(1, stageVariant());
        Phone.choose(95, 80);
        // Choosing this point opens the board menu instead of changing scene, and RIGHT_SOFT
        // closes it before the next move.
        assertTrue(Phone.board().menuOpen);
        assertEquals(0, game().currentScene);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.go(62, 38, 0);
        assertEquals(0, stageVariant());
        // Without flag 16 exit 51 leads to scene 6, where hotspot 33 sets it on the way to 7.
        Phone.go(95, 95, 6);
        Phone.act(150, 80, Phone.RIGHT);
        Phone.inScene(7);
        assertTrue(unlocked(16));
        Phone.go(90, 124, 0);
        // With flag 16 exits 48 and 49 are gone and 51 leads to scene 7.
        Phone.choose(25, 25);
        // The point 25,25 led to scene 2 earlier, but now choosing it leaves the game in scene 0
        // even after the pause.
        Phone.sleep(500);
        assertEquals(0, game().currentScene);
        Phone.go(95, 95, 7);
        Phone.go(90, 124, 0);
        Phone.go(65, 20, 0);
        Phone.go(95, 42, 3);
        Phone.go(90, 124, 0);
        Phone.go(25, 42, 4);
        Phone.go(90, 124, 0);
        Phone.go(25, 80, 5);
        // Hotspot 38 in scene 7 goes back to scene 6 and clears flag 16.
        Phone.go(90, 124, 0);
        Phone.go(62, 38, 0);
        Phone.go(95, 95, 7);
        Phone.act(148, 70, Phone.RIGHT);
        Phone.inScene(6);
        assertFalse(unlocked(16));
    }

    @Test
    public void aSlotQueuedAgainWithItsImageLeavesTheChunkToTheOtherSlots() {
        Phone.startInTheFirstScene();
        // Slot 9 already holds its image on entry and slot 62 does not, so a single drain after
        // marking both must still load 62.
        assertNotNull(SpriteManager.images[9]);
        assertNull(SpriteManager.images[62]);
        GameMidlet.markResourceReady(9);
        GameMidlet.markResourceReady(62);
        GameMidlet.drainResources();
        assertNotNull(SpriteManager.images[62]);
    }

    @Test
    public void aPaletteImageLoadsFromAStreamThatGivesAFewBytesAtATime() {
        Phone.start();
        // Each read returns at most 2 bytes, so the loader passes only if it keeps reading until
        // it has all the bytes it needs; the decoded image is 7 wide.
        java.io.InputStream trickle = new java.io.FilterInputStream(GameMidlet.class.getResourceAsStream("/arrow_up.png")) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        assertEquals(7, app.gfx.PaletteImageLoader.readImageWithPalette(new java.io.DataInputStream(trickle), "walls", 1).getWidth());
    }

    static int stageVariant() {
        return ((Integer) Phone.field("stageVariant")).intValue();
    }

    static boolean unlocked(int flag) {
        return unlockedFlags()[flag];
    }

    static boolean[] unlockedFlags() {
        return (boolean[]) Phone.field("unlocked");
    }
}
