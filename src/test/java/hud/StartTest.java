/*
 * Walks the startup sequence, checking MenuCanvas.screenState moves from 1 to 0, to 2 after
 * RIGHT_SOFT, then to 3, where the first menu key reads Start.
 */
package hud;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void passesLogoSoundQuestionAndSplashToTheMainMenu() {
        Phone.start();
        assertEquals(1, MenuCanvas.screenState);
        Phone.waitFor("the sound question", () -> MenuCanvas.screenState == 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, MenuCanvas.screenState);
        Phone.waitFor("the main menu", () -> MenuCanvas.screenState == 3);
        assertEquals("Start", GameMidlet.instance.getText(MenuCanvas.menuKeys[0]));
        assertEquals("Hud Game", GameMidlet.instance.appName);
    }
}
