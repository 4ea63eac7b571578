/*
 * Exercises items in play: taking them from hotspots, listing and examining them in the item menu,
 * and using them on hotspots. It also follows the chain of item rules that carries the story
 * through to the ending. The tests reach a scene through Phone and move the cursor by writing the
 * board's coordinates. They then press keys and check GameMidlet.progressFlags, the unlocked flags
 * read through SceneTest, the pages shown and the board's focus fields. The long story test
 * depends on the order of its steps, since each item or flag set early is what a later rule needs.
 */
package hud;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ItemTest {
    /**
     * Delegates to SceneTest so that both test classes read the unlocked flags the same way.
     */
    private static boolean unlocked(int flag) {
        return SceneTest.unlocked(flag);
    }

    /**
     * Asserts that the page is on screen, then closes every open page so the next step starts with
     * no dialog.
     */
    private static void expectPage(String text) {
        assertTrue(text + " shows", Phone.shows(text));
        Phone.closePages();
    }

    @Test
    public void takingAnItemShowsItsPageAndTheItemMenuListsIt() {
        Phone.startInTheFirstScene();
        Phone.take(21, 65);
        assertTrue(Phone.shows("Text 5386"));
        assertTrue(Phone.shows("Text 1281"));
        assertEquals(1, GameMidlet.progressFlags[1]);
        assertTrue(unlocked(0));
        Phone.closePages();
        Phone.pointAt(21, 65);
        // The cursor is back on the old spot, and the icon there must no longer be 17.
        assertFalse("the item is gone from its hotspot", Phone.board().icon[Phone.board().selectedIndex] == 17);
        // Key code 42 opens the item menu, with focus on kind 0 first.
        Phone.press(42);
        SpriteManager board = Phone.board();
        assertEquals(0, board.focusKind);
        assertTrue(Phone.shows("Text 1280"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, board.focusKind);
        // The focused icon is the slot image of kind 1 with 0x30000 set above it, so it is
        // compared with that combined value.
        assertEquals(0x30000 | GameMidlet.slotImages[1], board.icon[board.focus]);
        assertTrue(Phone.shows("Text 1281"));
        Phone.press(Phone.RIGHT);
        // Only kinds 0 and 1 are held at this point, so a second right wraps back to kind 0.
        assertEquals("only held items are listed", 0, board.focusKind);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertFalse("with no hotspot the item cannot be used", Phone.shows("Use"));
        assertTrue(Phone.shows("Examine"));
        Phone.press(Phone.FIRE);
        expectPage("Text 1282");
    }

    @Test
    public void closingTheItemMenuGivesBackTheTextEntryOfItsLabel() throws Exception {
        Phone.startInTheFirstScene();
        // textCount is private to SpriteManager, so it is read by reflection before the menu opens
        // and after it closes; an equal count shows that the label's text entry was given back.
        java.lang.reflect.Field textCount = SpriteManager.class.getDeclaredField("textCount");
        textCount.setAccessible(true);
        short before = textCount.getShort(Phone.board());
        Phone.press(42);
        assertTrue(Phone.board().focus != -1);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, Phone.board().focus);
        assertEquals(before, textCount.getShort(Phone.board()));
    }

    @Test
    public void anItemUsedOnItsHotspotRunsItsRuleAndTheMapTakesYouToTheMap() {
        Phone.startInTheFirstScene();
        Phone.take(21, 65);
        Phone.closePages();
        Phone.press(35);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.inScene(0);
        Phone.go(65, 20, 0);
        // Item 1 used on the hotspot at (95, 80) in scene 0 moves play to scene 1 and sets
        // unlocked flag 4.
        Phone.use(1, 95, 80);
        Phone.inScene(1);
        assertTrue(unlocked(4));
    }

    @Test
    public void theSplashPlaysItsToneOnlyWithSoundOn() throws Exception {
        Phone.start();
        Phone.waitFor("the sound question", () -> MenuCanvas.screenState == 0);
        Phone.press(Phone.RIGHT_SOFT);
        // Right soft answers the sound question with sound still on, so the splash tone, read from
        // GameMidlet's private music field, must be playing.
        assertEquals(Sound.SOUND_PLAYING, ((Sound) Phone.field("music")).getState());

        Phone.start();
        Phone.waitFor("the sound question", () -> MenuCanvas.screenState == 0);
        // Fire flips the answer to off before right soft confirms it, and music then stays null.
        Phone.press(Phone.FIRE);
        assertFalse(GameMidlet.soundEnabled);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> MenuCanvas.screenState == 3);
        assertNull(Phone.field("music"));
    }

    @Test
    public void theItemRulesUnlockTheStoryUpToTheEnding() {
        Phone.startInTheFirstScene();
        // Scene 9: the key, the note, and the first of the four pieces.
        Phone.take(21, 65);
        Phone.closePages();
        Phone.take(18, 86);
        expectPage("Text 1293");
        Phone.take(30, 110);
        expectPage("Text 5403");
        // progressFlags[5] counts the pieces held: 1 here, 2 after scene 7, 3 after the machine, 4
        // after scene 5, and 0 again once all four are used.
        assertEquals(1, GameMidlet.progressFlags[5]);
        Phone.take(30, 110);
        expectPage("Text 5136");
        Phone.press(42);
        // Right steps through the held items until kind 5 is focused; its label carries the count
        // in parentheses.
        while (Phone.board().focusKind != 5) {
            Phone.press(Phone.RIGHT);
        }
        assertTrue("the pieces show their count", Phone.shows("Text 1289 (1)"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, Phone.board().focus);
        Phone.use(7, 60, 105);
        expectPage("Text 1295");
        Phone.go(90, 124, 0);
        Phone.go(95, 95, 6);
        // The pieces do nothing until all four are held.
        Phone.use(5, 108, 70);
        expectPage("Text 4384");
        assertFalse(unlocked(13));
        Phone.take(150, 80);
        Phone.inScene(7);
        assertEquals("scene 6 to 7 queues its tone", Sound.SOUND_PLAYING, ((Sound) Phone.field("music")).getState());
        Phone.take(98, 110);
        Phone.closePages();
        assertEquals(2, GameMidlet.progressFlags[5]);
        Phone.go(90, 124, 0);
        Phone.go(65, 20, 0);
        Phone.go(25, 42, 4);
        Phone.take(127, 111);
        Phone.closePages();
        assertEquals(1, GameMidlet.progressFlags[2]);
        Phone.go(90, 124, 0);
        Phone.go(62, 38, 0);
        Phone.go(95, 95, 7);
        Phone.take(148, 70);
        Phone.inScene(6);
        Phone.go(90, 124, 0);
        Phone.go(25, 25, 2);
        // Flags 6 and 7: the first use of item 2 sets flag 6, the next only tells; then the take
        // gives item 6 once.
        Phone.take(8, 90);
        expectPage("Text 3342");
        Phone.use(2, 8, 90);
        expectPage("Text 3345");
        assertTrue(unlocked(6));
        Phone.use(2, 8, 90);
        expectPage("Text 3346");
        Phone.take(8, 90);
        expectPage("Text 5400");
        assertTrue(unlocked(7));
        assertEquals(1, GameMidlet.progressFlags[6]);
        Phone.take(8, 90);
        expectPage("Text 3344");
        Phone.go(90, 124, 0);
        Phone.go(65, 20, 0);
        Phone.use(1, 95, 80);
        Phone.inScene(1);
        // Scene 1: item 4 works on the machine only once item 6 has opened it.
        Phone.take(74, 91);
        Phone.closePages();
        Phone.use(4, 100, 85);
        expectPage("Text 3089");
        Phone.use(6, 140, 72);
        expectPage("Text 3093");
        // progressFlags[6] is back to 0 once item 6 has been used on the machine.
        assertEquals(0, GameMidlet.progressFlags[6]);
        Phone.use(4, 100, 85);
        expectPage("Text 3090");
        assertEquals(3, GameMidlet.progressFlags[5]);
        // A further use of item 4 on the machine gives only Text 3092, not another piece.
        Phone.use(4, 100, 85);
        expectPage("Text 3092");
        Phone.go(90, 124, 0);
        Phone.go(62, 38, 0);
        Phone.go(95, 95, 6);
        Phone.take(150, 80);
        Phone.inScene(7);
        Phone.go(90, 124, 0);
        Phone.go(65, 20, 0);
        Phone.go(25, 80, 5);
        Phone.use(4, 90, 102);
        expectPage("Text 5401");
        assertEquals(4, GameMidlet.progressFlags[5]);
        Phone.go(90, 124, 0);
        Phone.go(62, 38, 0);
        Phone.go(95, 95, 7);
        Phone.take(148, 70);
        Phone.inScene(6);
        // With the fourth piece the pieces are used up and flag 13 lets hotspot 35 give item 3.
        Phone.take(123, 68);
        expectPage("Text 4378");
        Phone.use(5, 108, 70);
        expectPage("Text 4385");
        assertTrue(unlocked(13));
        assertEquals(0, GameMidlet.progressFlags[5]);
        Phone.take(123, 68);
        expectPage("Text 5402");
        assertEquals(1, GameMidlet.progressFlags[3]);
        Phone.go(90, 124, 0);
        Phone.go(65, 20, 0);
        Phone.go(95, 80, 1);
        // Item 3 on the door sets flag 15; closing its page leads to the ending and the menu.
        Phone.use(3, 40, 70);
        assertTrue(Phone.shows("Text 3087"));
        // Fire closes the door's page, which leads on to scene 8 and its own page before the
        // ending script runs.
        Phone.press(Phone.FIRE);
        Phone.inScene(8);
        expectPage("Text 5397");
        Phone.waitFor("the ending script", () -> GameMidlet.introPlaying);
        assertTrue(Phone.shows("Text 5394"));
        // Fire is pressed until the ending script stops, after which the game must be back on the
        // main menu, state 3.
        while (GameMidlet.introPlaying) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(3, MenuCanvas.screenState);
    }
}
