/*
 * Runs the game's front end on a full-screen MIDP canvas: logo and splash timing, sound setup,
 * main menu, continue or new game, help, credits, exit and demo or upsell screens, and the
 * hand-off to in-game drawing in state 8. A single static state number drives both paint, which
 * draws the current screen, and processKeys, which reads one key through pollKey and moves between
 * screens through setState. updateSplash and updateLogo move the first screens on by elapsed time
 * rather than by input. keyPressed and keyReleased only record flags, so key actions happen when
 * processKeys runs, not inside the event callbacks. Selection, wrapped text, scroll position,
 * images and fonts live in static fields shared by these methods, and GameMidlet supplies texts,
 * sound, saving and game actions.
 */
package app.screen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu states:
//   0 = sound setup, 1 = logo, 2 = splash, 3 = main menu, 4 = continue / new game,
//   5 = help menu, 7 = scrollable text view, 8 = in game, 9 = exit confirm,
//   10 = new game confirm, 12 = upsell message, 13 = demo notice, 14 / 15 = demo end screens

public final class MenuCanvas extends Canvas {

    /**
     * The midlet that supplies texts through getText, the in-game view, saving and quitting; paint
     * and processKeys call into it for every screen that needs more than menu drawing.
     */
    GameMidlet   game;

    // Screen dimensions and center
    public static int screenWidth  = 128;
    public static int screenHeight  = 128;
    /**
     * Computed once per instance from the static size, 128 >> 1 = 64, so a later change to
     * screenWidth or screenHeight does not move these centers.
     */
    public int centerX = screenWidth >> 1;
    public int centerY = screenHeight >> 1;

    /**
     * A 128x32 strip built by createFooter on the first state 0 paint and drawn at y = 128 - 32 =
     * 96 by most screens; cases 2 to 15 draw it without building it.
     */
    public static Image footerImage;
    // Blinking scroll arrows for scrolling views

    private static int blinkCounter;
    /**
     * blinkCounter counts frames and blinkOn flips when the count passes GameMidlet.scrollDelay,
     * so scroll arrows show for scrollDelay + 1 frames and hide for as many; setState restarts
     * both with the arrows visible.
     */
    private static boolean blinkOn;
    /**
     * Row spacing of 11 px, set in the constructor and again at the start of every paint;
     * visibleLines and all menu y positions are derived from it.
     */
    private static int lineHeight;

    // Menu system ───────────────────────────────────

    static String[] lines;

    /**
     * Starts at 1, so the first painted screen is the logo screen, which also creates the fonts.
     */
    static int state = 1;
    /**
     * Index into the current screen's items; setState resets it to 0, and the main menu confirm
     * path can take it down to -1 for a moment.
     */
    static int selection;
    /**
     * Number of mainMenuItems entries the main menu cycles through; both wraparound checks in
     * state 3 use it.
     */
    static int itemCount = 5;

    /**
     * Text id of the sound entry; wherever the main menu draws it, the label is followed by text
     * 2306 or 2305 depending on GameMidlet.soundOn.
     */
    static final int ITEM_SOUND = 2307;

    /**
     * Main menu text ids in display order; index 1 is ITEM_SOUND, which is why the confirm and
     * left/right handlers toggle sound at selection 1 once the offset is taken off. An entry with
     * id 2060 is drawn in yellow with titleFont.
     */
    static int[] mainMenuItems = new int[] {1800, ITEM_SOUND, 1797, 1792, 1795};
    /**
     * The two entries of state 4: selection 0 continues from the save, selection 1 leads to the
     * new game confirmation in state 10.
     */
    static final int[] pairItems = new int[] {2561, 2560};
    /**
     * The two entries of state 5; selection 0 opens text 1025 and selection 1 opens text 1024 in
     * the scroll view.
     */
    static final int[] helpItems = new int[] {1796, 1794};

    // Scrollable text view

    static int scrollOffset;
    /**
     * Rows the scroll view shows, (128 - 16 - 19) / 11 = 93 / 11 = 8, computed by setState for
     * states 7, 14 and 15.
     */
    static int visibleLines;
    /**
     * Wrapped lines shown by the scroll view; set before setState(7) and dropped by the back key
     * there, while states 14 and 15 rewrap them on every paint.
     */
    static String[] textLines;
    /**
     * State the back key in view 7 returns to: 3 after the credits, 5 after a help text.
     */
    static int returnState;

    public static boolean textMode = false;

    // Splash images
    long splashStart;

    /**
     * One image slot reused by several screens: the logo in state 1, splash_en from the state 0
     * back key or from setState for menu screens. updateSplash empties it, so the menu image is
     * loaded again later.
     */
    static Image logo = null;
    /**
     * Picture drawn bottom-centered in state 2; loaded by the state 0 back key and released by
     * updateLogo.
     */
    static Image splashPic = null;

    /**
     * Set anew on every left/right press in state 3: 1 when an extra entry sits before the regular
     * items (upsell state above 0 or demo mode 2), else 0, so selection - optionOffset == 1 always
     * means the sound entry.
     */
    private static int optionOffset = 0;// used when indexing menu items that shift down

    // Fonts for rendering text
    public static TextFont normalFont;

    /**
     * normalFont, selectedFont and titleFont are created on each state 1 paint and reused by every
     * later screen, so state 1 must have painted at least once before any text screen draws.
     */
    public static TextFont selectedFont;// highlighted/selected
    public static TextFont titleFont;
    /**
     * drawText switches this to selectedFont for highlighted text and back to normalFont
     * afterwards.
     */
    public static TextFont currentFont = null;

    /**
     * Time of the previous paint; a gap longer than 3000 ms, or 6000 ms while scrolling, is
     * handled as a pause followed by a resume.
     */
    public static long lastPaintTime;
    boolean keyPending = false;   // a key event arrived since the last processKeys() call
    boolean keyDown = false;      // a key is currently physically held down
    public boolean keyHandled = false; // true once processKeys() has consumed this hold
    /**
     * 0x80000000 equals Integer.MIN_VALUE and marks "no key"; no case label in processKeys matches
     * it, so a switch on pollKey() then does nothing.
     */
    public static int lastKey = 0x80000000;   // the most-recently captured key code

    /**
     * Sets lineHeight before any paint because setState derives visibleLines from it, and switches
     * to full-screen mode so the 128x128 layout covers the display.
     */
    public MenuCanvas(GameMidlet game) {
        this.game = game;
        refreshSize();
        setFullScreenMode(true);
        lineHeight = 11;
    }

    // Queries the screen size; the layout keeps the fixed 128x128 dimensions.
    public final void refreshSize() {
        getWidth();
        getHeight();
    }

    // State transition: sets state, clears selection
    static void setState(int state) {
        MenuCanvas.state = state;
        selection = 0;
        // Scrolling screens start at the top with the arrows visible; visibleLines = (128 - 16 -
        // 19) / 11 = 8 rows.
        if(state == 7 || state == 14 || state == 15) {
            scrollOffset = 0;
            blinkCounter = 0;
            blinkOn = true;
            visibleLines = (screenHeight - 16 - 19) / lineHeight;
        }
        // Menu screens that draw the logo at the top reload splash_en only when the slot is empty;
        // a failed load leaves it null and paint skips the image.
        if((state == 3 || state == 12 || state == 4 || state == 5 || state == 9) && logo == null) {
            try {
                logo = Image.createImage("/splash_en.png");
            } catch(IOException ex) { }
        }
    }

    // Per-frame updates

    public final void updateSplash() {
        // The first call loads the logo and stamps splashStart; later calls find the image set and
        // only check the clock. If the load fails, splashStart keeps its old value, 0 on the first
        // run, so the elapsed time passes 2668 ms at once and the sequence moves on.
        if(logo == null) {
            try {
                logo = Image.createImage("/konami_logo.png");
                splashStart = System.currentTimeMillis();
            } catch(IOException ex) { }
        }
        // After 2668 ms the logo slot is emptied, a stale key is dropped so it cannot act in state
        // 0, settings are saved with false and the sound setup screen opens.
        if(System.currentTimeMillis() - splashStart >= 2668L) {
            logo = null;
            lastKey = 0x80000000;
            GameMidlet.saveSettings(false);
            setState(0);
        }
    }

    public final void updateLogo() {
        // Measured from splashStart, which the back key in state 0 stamps before switching to
        // state 2. After 2100 ms the picture is dropped, texts are loaded and the main menu
        // opens.
        if(System.currentTimeMillis() - splashStart >= 2100L) {
            // Drops any key pressed while the picture showed, so it does not carry into the main
            // menu.
            lastKey = 0x80000000;
            splashPic = null;
            // Texts are loaded before setState(3) because the main menu paints every label through
            // getText.
            game.loadTexts(null);
            setState(3);
        }
    }

    // Central rendering dispatcher - draws overlays and then renders current state's UI
    protected final void paint(Graphics g) {
        // Nothing is drawn until the midlet marks itself started.
        if(!game.started) return;
        // The transition overlay is drawn only in game state 8, while transition is neither 0 nor
        // 5 and fadeColor is -1, before the state switch below runs.
        if(game.transition != 0 && game.transition != 5 && GameMidlet.fadeColor == -1 && state == 8) game.drawTransition(g);
        // While GameMidlet.scrolling is set, only the scroll bar and an optional saving message
        // are drawn, then paint returns; the timer start is pushed forward on every such frame
        // while timerRunning.
        if(GameMidlet.scrolling) {
            if(GameMidlet.timerRunning) GameMidlet.timerStart = System.currentTimeMillis();
            game.drawScrollBar(g);
            // A paint gap of more than 6000 ms is handled by running hideNotify then showNotify,
            // the same pause and resume steps the platform calls.
            if(System.currentTimeMillis() - lastPaintTime > 6000L) {
                hideNotify();
                showNotify();
            }
            lastPaintTime = System.currentTimeMillis();
            // Border -1, fill 0 and align 33 (HCENTER | BOTTOM): drawText centers the text on x 64
            // and raises it 10 px from y 64; fill 0 selects selectedFont but draws no box.
            if(GameMidlet.savingNow) drawText(g, game.getText(5388), screenWidth >> 1, screenHeight >> 1, 0, -1, 0xebe2b3, 33);
            return;
        }
        // Outside scrolling the pause threshold is 3000 ms.
        if(System.currentTimeMillis() - lastPaintTime > 3000L) {
            hideNotify();
            showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        // Any exception while drawing is caught at the end of paint, so a frame with a missing
        // image or font stops drawing there instead of reaching the platform.
        try {
            // Font and lineHeight are reset on every frame before the screen is chosen.
            g.setFont(GameMidlet.font);
            lineHeight = 11;
            switch (state) {
            case 0: {
                if(footerImage == null) createFooter();
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Single row: menuY = 64 - 11 / 2 = 59; selection can only be 0 here, so the entry
                // is drawn in red.
                int menuY = centerY - lineHeight * 1 / 2;
                for(int i = 0; i < 1; i++) {
                    if(selection == 0) g.setColor(0xff0000);
                    else g.setColor(0xffffff);
                    normalFont.drawString(g, game.getText(ITEM_SOUND) + ": " + (GameMidlet.soundOn ? game.getText(2306) : game.getText(2305)), centerX, menuY, 17);
                }
                g.setFont(GameMidlet.font);
                g.setColor(0xffffff);
                // Softkey labels: anchor 36 (BOTTOM | LEFT) at (1, 127) and anchor 40 (BOTTOM |
                // RIGHT) at (127, 127); the same pattern is used on the other screens.
                normalFont.drawString(g, game.getText(513), 1, screenHeight - 1, 36);
                normalFont.drawString(g, game.getText(514), screenWidth - 1, screenHeight - 1, 40);
                break;
            }
            case 1:
                g.setColor(0xffffff);// white background
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Fonts are rebuilt on every state 1 frame; the other screens only reuse them.
                normalFont = new TextFont(0);
                selectedFont = new TextFont(1);
                titleFont = new TextFont(2);
                currentFont = normalFont;
                // Anchor 3 (HCENTER | VCENTER) centers the logo 4 px right of the screen middle.
                if(logo != null) g.drawImage(logo, (screenWidth >> 1) + 4, screenHeight >> 1, 3);
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                if(logo != null) g.drawImage(logo, centerX, centerY, 3);
                // Anchor 33 (HCENTER | BOTTOM) sits the picture on the bottom edge.
                if(splashPic != null) g.drawImage(splashPic, centerX, screenHeight, 33);
                break;
            case 3: {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                // Logo centered at y 20; the demo banner below it sits at y 39.
                if(logo != null) g.drawImage(logo, screenWidth >> 1, 20, 3);
                if(GameMidlet.getDemoMode() > 0) {
                    g.setColor(0xffb655);
                    titleFont.drawString(g, game.getText(2049), centerX, 39, 17);// demo banner
                }
                if(GameMidlet.scrolling) {
                    game.paintScreen(g);// live game view
                    break;
                }
                // Calculate centered menu start y (accommodate demo banner)
                int menuY;
                // Worked values: without demo 64 - 13 * 5 / 2 = 32, with demo 64 - 13 * 3 / 2 =
                // 45; both are at most 47, so menuY becomes 64 - 11 - 5 = 48 and the three rows
                // land at 60, 72 and 84.
                if(GameMidlet.getDemoMode() > 0) menuY = centerY - (lineHeight + 2) * (itemCount - 2) / 2;
                else menuY = centerY - (lineHeight + 2) * itemCount / 2;
                // Keeps the rows below the logo and the demo banner when the centered start would
                // be too high.
                if(menuY <= 47) menuY = centerY - lineHeight - 5;
                // Scroll arrows beside the first and third rows
                int rowStep = lineHeight + 1;
                // Both arrows use arrowDownMenu's width for x, 5 px from the right edge; with
                // menuY 48 they sit at y 64 and 91.
                g.drawImage(GameMidlet.arrowDownMenu, screenWidth - GameMidlet.arrowDownMenu.getWidth() - 5, menuY + rowStep + 4, 20);
                g.drawImage(GameMidlet.arrowUpMenu, screenWidth - GameMidlet.arrowDownMenu.getWidth() - 5, menuY + 3 * rowStep + 7, 20);
                g.setColor(0xffffff);
                // Row 1 - item above the selected one (wraps to the last item)
                if(selection == 0) {
                    normalFont.drawString(g, game.getText(mainMenuItems[itemCount - 1]), centerX, menuY + rowStep, 17);
                } else if(mainMenuItems[selection - 1] == ITEM_SOUND) {
                    normalFont.drawString(g, game.getText(mainMenuItems[selection - 1]) + " : " + (GameMidlet.soundOn ? game.getText(2306) : game.getText(2305)), centerX, menuY + rowStep, 17);
                } else if(mainMenuItems[selection - 1] == 2060) {
                    // Entry 2060 is drawn in yellow with titleFont instead of normalFont.
                    g.setColor(0xfff000);
                    titleFont.drawString(g, game.getText(mainMenuItems[selection - 1]), centerX, menuY + rowStep, 17);
                } else {
                    normalFont.drawString(g, game.getText(mainMenuItems[selection - 1]), centerX, menuY + rowStep, 17);
                }
                // Row 3 - item below the selected one (wraps to the first item)
                g.setColor(0xffffff);
                // At the last selection the row below wraps to the first item.
                if(selection == itemCount - 1) {
                    if(mainMenuItems[0] == 2060) {
                        g.setColor(0xfff000);
                        titleFont.drawString(g, game.getText(mainMenuItems[0]), centerX, menuY + 3 * rowStep, 17);
                    } else {
                        normalFont.drawString(g, game.getText(mainMenuItems[0]), centerX, menuY + 3 * rowStep, 17);
                    }
                } else if(mainMenuItems[selection + 1] == ITEM_SOUND) {
                    normalFont.drawString(g, game.getText(mainMenuItems[selection + 1]) + " : " + (GameMidlet.soundOn ? game.getText(2306) : game.getText(2305)), centerX, menuY + 3 * rowStep, 17);
                } else {
                    normalFont.drawString(g, game.getText(mainMenuItems[selection + 1]), centerX, menuY + 3 * rowStep, 17);
                }
                // Selected item - drawn on the 2nd row with a "»" indicator 5px left of text
                g.setColor(0xff0000);
                if(mainMenuItems[selection] == ITEM_SOUND) {
                    normalFont.drawString(g, game.getText(mainMenuItems[selection]) + " : " + (GameMidlet.soundOn ? game.getText(2306) : game.getText(2305)), centerX, menuY + 2 * rowStep, 17);
                    // The "»" marker is anchored 17 (TOP | HCENTER) at centerX - width / 2 - 5, so
                    // it is centered 5 px left of the label's left edge; for a 40 px label x = 64
                    // - 20 - 5 = 39.
                    normalFont.drawString(g, "\u00bb", centerX - TextFont.textWidth(game.getText(mainMenuItems[selection]) + " : " + (GameMidlet.soundOn ? game.getText(2306) : game.getText(2305)), normalFont) / 2 - 5, menuY + 2 * rowStep, 17);
                } else if(mainMenuItems[selection] == 2060) {
                    titleFont.drawString(g, game.getText(mainMenuItems[selection]), centerX, menuY + 2 * rowStep, 17);
                    // Here the marker uses anchor 24 (TOP | RIGHT), so its right edge ends 5 px
                    // left of the label.
                    normalFont.drawString(g, "\u00bb", centerX - TextFont.textWidth(game.getText(mainMenuItems[selection]), normalFont) / 2 - 5, menuY + 2 * rowStep, 24);
                } else {
                    normalFont.drawString(g, game.getText(mainMenuItems[selection]), centerX, menuY + 2 * rowStep, 17);
                    normalFont.drawString(g, "\u00bb", centerX - TextFont.textWidth(game.getText(mainMenuItems[selection]), normalFont) / 2 - 5, menuY + 2 * rowStep, 24);
                }
                g.setFont(GameMidlet.font);
                g.setColor(0xffffff);
                // The main menu shows only a left softkey label.
                normalFont.drawString(g, game.getText(527), 1, screenHeight - 1, 36);
                break;
            }
            case 4: {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                if(logo != null) g.drawImage(logo, screenWidth >> 1, 20, 3);
                if(GameMidlet.scrolling) {
                    game.paintScreen(g);
                    break;
                }
                // Two rows centered on the middle: 64 - 22 / 2 = 53 and 53 + 11 = 64.
                int menuY = centerY - (lineHeight * 2) / 2;
                for(int i = 0; i < 2; i++) {
                    if(i == selection) {
                        g.setColor(0xff0000);
                        // The marker is drawn before the label so both share the red color of the
                        // selected row.
                        normalFont.drawString(g, "\u00bb", centerX - TextFont.textWidth(game.getText(pairItems[i]), normalFont) / 2 - 5, menuY, 17);
                    } else {
                        g.setColor(0xffffff);
                    }
                    normalFont.drawString(g, game.getText(pairItems[i]), centerX, menuY, 17);
                    menuY += lineHeight;
                }
                g.setFont(GameMidlet.font);
                g.setColor(0xffffff);
                normalFont.drawString(g, game.getText(527), 1, screenHeight - 1, 36);
                normalFont.drawString(g, game.getText(512), screenWidth - 1, screenHeight - 1, 40);
                break;
            }
            case 5: {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                if(logo != null) g.drawImage(logo, screenWidth >> 1, 20, 3);
                int menuY = centerY - (lineHeight * 2) / 2;
                for(int i = 0; i < 2; i++) {
                    if(i == selection) {
                        g.setColor(0xff0000);
                        normalFont.drawString(g, "\u00bb", centerX - TextFont.textWidth(game.getText(helpItems[i]), normalFont) / 2 - 5, menuY, 17);
                    } else {
                        g.setColor(0xffffff);
                    }
                    normalFont.drawString(g, game.getText(helpItems[i]), centerX, menuY, 17);
                    menuY += lineHeight;
                }
                g.setFont(GameMidlet.font);
                g.setColor(0xffffff);
                normalFont.drawString(g, game.getText(527), 1, screenHeight - 1, 36);
                normalFont.drawString(g, game.getText(512), screenWidth - 1, screenHeight - 1, 40);
                break;
            }
            case 7:
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                g.setColor(0xebe2b3);
                // Beige panel 124 x 105 at (2, 2) with a black outline 121 x 102 at (3, 3),
                // leaving the bottom 19 px for the softkey label.
                g.fillRect(2, 2, screenWidth - 4, screenHeight - 19 - 4);
                g.setColor(0);
                g.drawRect(3, 3, screenWidth - 7, screenHeight - 19 - 7);
                // The counter advances once per frame and flips blinkOn after scrollDelay + 1
                // frames.
                if(++blinkCounter > GameMidlet.scrollDelay) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                if(blinkOn) {
                    // The up arrow shows only when scrolled down, the down arrow only while lines
                    // remain below: with 20 lines, offset 12 and 8 visible, 12 + 8 = 20 is not
                    // below 20, so it is hidden.
                    if(scrollOffset > 0 && GameMidlet.arrowUp != null) g.drawImage(GameMidlet.arrowUp, screenWidth - GameMidlet.arrowUp.getWidth() - 5, 5, 0);
                    if(scrollOffset + visibleLines < textLines.length && GameMidlet.arrowDown != null) g.drawImage(GameMidlet.arrowDown, screenWidth - GameMidlet.arrowDown.getWidth() - 5, screenHeight - GameMidlet.arrowDown.getHeight() - 19 - 5, 0);
                }
                g.setFont(GameMidlet.font);
                // Rows scrollOffset to scrollOffset + 7 are drawn at y = 16 + 11 * i, from 16 to
                // 93.
                for(int i = 0; i < visibleLines; i++) {
                    normalFont.drawString(g, textLines[scrollOffset + i], 5, 16 + lineHeight * i, 20);
                }
                g.setColor(0xffffff);
                normalFont.drawString(g, game.getText(512), screenWidth - 1, screenHeight - 1, 40);
                break;
            case 8:
                // Game state draws only the game view and returns.
                game.paintScreen(g);
                return;
            case 9:
            case 10: {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                if(GameMidlet.scrolling) {
                    game.paintScreen(g);
                    break;
                }
                g.setColor(0xffffff);
                // Centers the lines by moving up half the count, rounded up, times 11: 3 lines
                // give 64 - 2 * 11 = 42, rows at 42, 53 and 64.
                int startY = (screenHeight >> 1) - ((lines.length >> 1) + (lines.length & 1)) * lineHeight;
                for(int i = 0; i < lines.length; i++) normalFont.drawString(g, lines[i], screenWidth >> 1, startY + lineHeight * i, 17);
                g.setFont(GameMidlet.font);
                normalFont.drawString(g, game.getText(529), 1, screenHeight - 1, 36);
                normalFont.drawString(g, game.getText(523), screenWidth - 1, screenHeight - 1, 40);
                break;
            }
            case 12: {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                if(logo != null) g.drawImage(logo, screenWidth >> 1, 20, 3);
                // Text 2048 is wrapped to 128 - 10 = 118 px on every frame.
                String[] wrapped = GameMidlet.wrapText(game.getText(2048), screenWidth - 10);

                // Rows start at 53 whatever the number of wrapped lines.
                int menuY = centerY - (lineHeight * 2) / 2;

                for(int i = 0; i < wrapped.length; i++) {
                    g.setColor(0xffffff);
                    normalFont.drawString(g, wrapped[i], centerX, menuY, 17);
                    menuY += lineHeight;
                }
                g.setFont(GameMidlet.font);
                g.setColor(0xffffff);
                normalFont.drawString(g, game.getText(512), screenWidth - 1, screenHeight - 1, 40);
                break;
            }
            case 13: {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                if(logo != null) g.drawImage(logo, screenWidth >> 1, 20, 3);
                int firstY = centerY - (lineHeight * 2) / 2;
                g.setColor(0xffffff);// white fill
                normalFont.drawString(g, game.getText(2049), centerX, firstY, 17);
                int secondY = firstY + lineHeight;
                normalFont.drawString(g, game.getText(2063), centerX, secondY, 17);
                int thirdY = secondY + lineHeight;
                normalFont.drawString(g, game.getText(2062), centerX, thirdY, 17);
                g.setFont(GameMidlet.font);
                g.setColor(0xffffff);
                normalFont.drawString(g, game.getText(2051), 1, screenHeight - 1, 36);
                normalFont.drawString(g, game.getText(2056), screenWidth - 1, screenHeight - 1, 40);
                break;
            }
            case 14:
            case 15: {
                // Demo end text is rewrapped on every frame to 128 - 10 - 5 = 113 px.
                textMode = true;
                textLines = GameMidlet.wrapText(game.getText(2061), screenWidth - 10 - 5);
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight - 32);
                g.drawImage(footerImage, 0, screenHeight - 32, 20);
                int menuY = centerY - (lineHeight * 2) / 2;
                g.setColor(0xffffff);// white fill
                // menuY = 53 - 33 = 20; the two title lines sit at 20 and 31 and content starts at
                // 31 + 22 = 53.
                menuY -= lineHeight * 3;
                normalFont.drawString(g, "SILENT HILL", centerX, menuY, 17);
                menuY += lineHeight;
                normalFont.drawString(g, "MOBILE 2", centerX, menuY, 17);
                menuY += lineHeight * 2;
                // Demo mode 2 shows five fixed texts at y 53, 64, 75, 86 and 97.
                if(GameMidlet.getDemoMode() == 2) {
                    normalFont.drawString(g, game.getText(2064), centerX, menuY, 17);
                    menuY += lineHeight;
                    normalFont.drawString(g, game.getText(2050), centerX, menuY, 17);
                    menuY += lineHeight;
                    normalFont.drawString(g, game.getText(2053), centerX, menuY, 17);
                    menuY += lineHeight;
                    normalFont.drawString(g, game.getText(2054), centerX, menuY, 17);
                    menuY += lineHeight;
                    normalFont.drawString(g, game.getText(2055), centerX, menuY, 17);
                } else if(GameMidlet.getDemoMode() == 1) {
                    g.setColor(0);
                    // Demo mode 1 blanks the lower area from y 53, then draws a beige panel from y
                    // 50 with height 128 - 19 - 53 - 4 + 10 = 62 and an outline from y 51.
                    g.fillRect(0, menuY, screenWidth, screenHeight - menuY);
                    g.setColor(0xebe2b3);
                    g.fillRect(2, menuY - 3, screenWidth - 4, screenHeight - 19 - menuY - 4 + 5 + 5);
                    g.setColor(0);
                    g.drawRect(3, menuY - 2, screenWidth - 7, screenHeight - 19 - menuY - 7 + 5 + 5);
                    if(++blinkCounter > GameMidlet.scrollDelay) {
                        blinkCounter = 0;
                        blinkOn = !blinkOn;
                    }
                    if(blinkOn) {
                        if(scrollOffset > 0 && GameMidlet.arrowUp != null) g.drawImage(GameMidlet.arrowUp, screenWidth - GameMidlet.arrowUp.getWidth() - 5, 5 + menuY, 0);
                        if(scrollOffset + visibleLines < textLines.length && GameMidlet.arrowDown != null) g.drawImage(GameMidlet.arrowDown, screenWidth - GameMidlet.arrowDown.getWidth() - 5, screenHeight - GameMidlet.arrowDown.getHeight() - 19 - 5, 0);
                    }
                    // Rows that fit below the header
                    int rows = (screenHeight - menuY - 19) / lineHeight;
                    g.setFont(GameMidlet.font);
                    for(int i = 0; i < rows; i++) {
                        normalFont.drawString(g, textLines[scrollOffset + i], 5, menuY + lineHeight * i, 20);
                    }
                }
                g.setFont(GameMidlet.font);
                g.setColor(0xffffff);
                // State 14 ends with text 2059 on the right softkey, state 15 with 2056; both show
                // 2058 on the left only in demo mode 2.
                if(state == 14) {
                    if(GameMidlet.getDemoMode() == 2) normalFont.drawString(g, game.getText(2058), 1, screenHeight - 1, 36);
                    normalFont.drawString(g, game.getText(2059), screenWidth - 1, screenHeight - 1, 40);
                    break;
                }
                if(state == 15) {
                    if(GameMidlet.getDemoMode() == 2) normalFont.drawString(g, game.getText(2058), 1, screenHeight - 1, 36);
                    normalFont.drawString(g, game.getText(2056), screenWidth - 1, screenHeight - 1, 40);
                    break;
                }
                return;
            }
            default:
                return;
            }
        } catch(Exception ex) { }
    }

    /**
     * Fixed 128 x 32 mutable image filled black, drawn at the bottom of most screens.
     */
    private static void createFooter() {
        footerImage = Image.createImage(128, 32);
        Graphics g = footerImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 32);
    }

    /**
     * Each call reads at most one key through pollKey and acts on it for the current state.
     * Handlers that set lastKey to the no-key marker and keyHandled to true stop a held key from
     * being returned again on the next call.
     */
    public final void processKeys() {
        switch (state) {
        case 0:
            switch (pollKey()) {
            case -799:// back
            case -7:
                try {
                    // Loads both images for state 2, plays sound 0 and stamps splashStart, which
                    // updateLogo measures its 2100 ms from.
                    logo = Image.createImage("/splash_en.png");
                    splashPic = Image.createImage("/splash_pic.png");
                } catch(IOException ex) { }
                GameMidlet.playSound(0);
                splashStart = System.currentTimeMillis();
                setState(2);
                break;

            case -699:// toggle sound
            case -599:
            case -6:
            case -5:
            case -4:
            case -3:
            case 52:
            case 53:
            case 54:
                lastKey = 0x80000000;
                keyHandled = true;
                // Toggling on queues music 4; either way settings are saved with true right away.
                GameMidlet.soundOn = !GameMidlet.soundOn;
                if(GameMidlet.soundOn) GameMidlet.pendingMusic = 4;
                GameMidlet.saveSettings(true);
                break;

            case -299:// next
            case -2:
            case 56:
                lastKey = 0x80000000;
                keyHandled = true;
                // The screen has a single entry, so next and previous both leave selection at 0.
                if(++selection >= 1) selection = 0;
                break;

            case -199:// previous
            case -1:
            case 50:
                lastKey = 0x80000000;
                keyHandled = true;
                if(--selection < 0) selection = 0;
                break;
            }
            break;

        case 3:
            switch (pollKey()) {
            case -699:// confirm
            case -599:
            case -6:
            case -5:
            case 53:
                lastKey = 0x80000000;
                keyHandled = true;
                // When an extra entry is in front, its index becomes -1 and the regular items line
                // up with the cases below; for example selection 2 becomes 1, the sound entry.
                if(GameMidlet.getUpsellState() > 0 || GameMidlet.getDemoMode() == 2) selection--;
                switch (selection) {
                case -1:
                    // Upsell state 1 opens the message screen; state 2 requests the upsell URL and
                    // quits, and a failing platformRequest is ignored so quit still runs.
                    if(GameMidlet.getUpsellState() == 1 || GameMidlet.getUpsellState() == 2) {
                        if(GameMidlet.getUpsellState() == 1) setState(12);
                        if(GameMidlet.getUpsellState() == 2) {
                            try {
                                game.platformRequest(GameMidlet.getUpsellUrl());
                            } catch(Exception ex) { }
                            game.quit();
                        }
                    }
                    if(GameMidlet.getDemoMode() == 2) {
                        try {
                            game.platformRequest(GameMidlet.getDemoUrl());
                        } catch(Exception ex) { }
                        game.quit();
                    }
                    break;
                case 0:
                    // Demo mode shows the demo notice first; otherwise a saved game offers
                    // continue or new game, and without one the game is reset between
                    // setScrolling(true) and setScrolling(false) with fadeColor 0 before entering
                    // state 8.
                    game.waiting = false;
                    if(GameMidlet.getDemoMode() > 0) {
                        setState(13);
                    } else {
                        if(GameMidlet.hasSave()) {
                            setState(4);
                        } else {
                            game.setScrolling(true);
                            GameMidlet.fadeColor = 0;
                            game.resetGame();
                            game.setScrolling(false);
                            setState(8);
                        }
                    }
                    break;
                case 1:
                    // Toggle sound on/off
                    if(GameMidlet.getUpsellState() > 0 || GameMidlet.getDemoMode() == 2) selection++;
                    GameMidlet.soundOn = !GameMidlet.soundOn;
                    // Switching off stops playback and sets pendingReload; switching on queues
                    // music 4 instead.
                    if(!GameMidlet.soundOn) GameMidlet.stopSound();
                    if(GameMidlet.soundOn) GameMidlet.pendingMusic = 4;
                    else GameMidlet.pendingReload = true;
                    GameMidlet.saveSettings(true);
                    break;

                case 2:
                    setState(5);
                    break;

                case 3:
                    String creditText = game.getText(256) + "^^" +
                                    game.getText(257) + ": " + game.appName + "^" + game.getText(259) + ": " + game.appVersion + "^" + game.getText(258) + ": " + game.appVendor + "^^";
                    // Credits: a header, app name, version and vendor, then texts 768 to 787, 20
                    // entries, joined with "^" markers and wrapped to 118 px for view 7.
                    for(int i = 768; i <= 787; i++) creditText = creditText + game.getText(i) + "^^";
                    textLines = GameMidlet.wrapText(creditText, screenWidth - 10);
                    returnState = 3;
                    setState(7);
                    break;

                case 4:
                    // Exit question wrapped to 128 * 3 >> 2 = 96 px with the default font; state 9
                    // centers the lines.
                    lines = GameMidlet.wrapTextWithFont(game.getText(1793), screenWidth * 3 >> 2, Font.getDefaultFont());
                    setState(9);
                    break;
                }
                break;

            case -299:// next
            case -2:
            case 56:
                lastKey = 0x80000000;
                keyHandled = true;
                // Wraps around: next from the last entry (4) goes to 0, previous from 0 goes to 4.
                if(++selection >= itemCount) selection = 0;
                break;

            case -199:// previous
            case -1:
            case 50:
                lastKey = 0x80000000;
                keyHandled = true;
                if(--selection < 0) selection = itemCount - 1;
                break;

            case -4:// left / right toggles sound on the sound item
            case -3:
            case 52:
            case 54:
                lastKey = 0x80000000;
                keyHandled = true;
                // Same offset as the confirm path, so left and right toggle sound only on the
                // sound entry; with the offset at 1 that is selection 2.
                if(GameMidlet.getUpsellState() > 0 || GameMidlet.getDemoMode() == 2) optionOffset = 1;
                else optionOffset = 0;
                if(selection - optionOffset == 1) {
                    GameMidlet.soundOn = !GameMidlet.soundOn;
                    if(!GameMidlet.soundOn) GameMidlet.stopSound();
                    if(GameMidlet.soundOn) GameMidlet.pendingMusic = 4;
                    else GameMidlet.pendingReload = true;
                    GameMidlet.saveSettings(true);
                }
                break;
            }
            break;

        case 4:
            switch (pollKey()) {
            case -799:// back
            case -7:
                setState(3);
                break;

            case -699:// confirm
            case -599:
            case -6:
            case -5:
            case 53:
                lastKey = 0x80000000;
                keyHandled = true;
                // Continue: clears the menu and dialog flags, then calls saveOrLoadGame(false) between
                // the setScrolling calls before entering the game.
                if(selection == 0) {
                    game.updating = true;
                    game.menuOpen = false;
                    GameMidlet.inDialog = false;
                    GameMidlet.dialogPaused = false;
                    GameMidlet.hintShown = false;
                    game.setScrolling(true);
                    GameMidlet.fadeColor = 0;
                    game.saveOrLoadGame(false);
                    game.setScrolling(false);
                    setState(8);
                } else if(selection == 1) {
                    // The confirmation text is wrapped to 128 - 30 = 98 px with GameMidlet.font
                    // before state 10 shows it.
                    lines = GameMidlet.wrapTextWithFont(game.getText(1798), screenWidth - 30, GameMidlet.font);
                    setState(10);
                }
                break;

            case -299:// next
            case -2:
            case 56:
                lastKey = 0x80000000;
                keyHandled = true;
                // Two entries, so next and previous wrap between 0 and 1.
                if(++selection >= 2) selection = 0;
                break;

            case -199:// previous
            case -1:
            case 50:
                lastKey = 0x80000000;
                keyHandled = true;
                if(--selection < 0) selection = 1;
                break;
            }
            break;

        case 5:
            switch (pollKey()) {
            case -799:// back
            case -7:
                setState(3);
                break;

            case -699:// confirm
            case -599:
            case -6:
            case -5:
            case 53:
                lastKey = 0x80000000;
                keyHandled = true;
                if(selection == 0) {
                    // Both entries open view 7 with return state 5, differing only in the text id.
                    textLines = GameMidlet.wrapText(game.getText(1025), screenWidth - 10);
                    returnState = 5;
                    setState(7);
                }
                if(selection == 1) {
                    textLines = GameMidlet.wrapText(game.getText(1024), screenWidth - 10);
                    returnState = 5;
                    setState(7);
                }
                break;

            case -299:// next
            case -2:
            case 56:
                lastKey = 0x80000000;
                keyHandled = true;
                if(++selection >= 2) selection = 0;
                break;

            case -199:// previous
            case -1:
            case 50:
                lastKey = 0x80000000;
                keyHandled = true;
                if(--selection < 0) selection = 1;
                break;
            }
            break;

        case 7:
            switch (pollKey()) {
            case -799:// back to the return state
            case -7:
                lastKey = 0x80000000;
                keyHandled = true;
                // Dropping the lines here means each path into view 7 must set textLines before
                // calling setState(7).
                textLines = null;
                setState(returnState);
                break;

            case -299:// scroll down
            case -2:
            case 56:
                lastKey = 0x80000000;
                keyHandled = true;
                // Clamps the offset so the last page stays full: with 20 lines and 8 visible the
                // largest offset is 12, and a further press stays at 12.
                if(++scrollOffset + visibleLines >= textLines.length) scrollOffset = textLines.length - visibleLines;
                break;

            case -199:// scroll up
            case -1:
            case 50:
                lastKey = 0x80000000;
                keyHandled = true;
                if(--scrollOffset < 0) scrollOffset = 0;
                break;
            }
            break;

        case 9:
            switch (pollKey()) {
            case -799:// back
            case -7:
                lastKey = 0x80000000;
                keyHandled = true;
                setState(3);
                break;

            case -699:// confirm exit
            case -599:
            case -6:
            case -5:
            case 53:
                // Confirm quits at once without clearing the key flags.
                game.quit();
                break;
            }
            break;

        case 10:
            switch (pollKey()) {
            case -799:// back
            case -7:
                lastKey = 0x80000000;
                keyHandled = true;
                setState(4);
                break;

            case -699:// confirm new game
            case -599:
            case -6:
            case -5:
            case 53:
                lastKey = 0x80000000;
                keyHandled = true;
                // Removes the stored save, then runs the same reset sequence as a new game from
                // the main menu.
                GameMidlet.deleteSave();
                game.setScrolling(true);
                GameMidlet.fadeColor = 0;
                game.resetGame();
                game.setScrolling(false);
                setState(8);
                break;
            }
            break;

        case 12:
            switch (pollKey()) {
            case -799:// back
            case -7:
                setState(3);
                break;
            }
            break;

        case 13:
            switch (pollKey()) {
            case -799:// back
            case -7:
                try {
                    // Back leaves the demo notice by quitting; exceptions from quit are ignored.
                    game.quit();
                } catch(Exception ex) { }
                break;

            case -699:// confirm
            case -599:
            case -6:
            case -5:
            case 53:
                lastKey = 0x80000000;
                keyHandled = true;
                if(GameMidlet.hasSave()) {
                    setState(4);
                } else {
                    game.setScrolling(true);
                    GameMidlet.fadeColor = 0;
                    game.resetGame();
                    game.setScrolling(false);
                    setState(8);
                }
                // The timer is started after either branch, whether the game continues or starts
                // fresh.
                GameMidlet.startTimer();
                break;
            }
            break;

        case 14:
        case 15:
            switch (pollKey()) {
            case -799:// back
            case -7:
                // Back returns to the main menu from state 14 but quits from state 15.
                if(state == 14) {
                    setState(3);
                } else if(state == 15) {
                    try {
                        game.quit();
                    } catch(Exception ex) { }
                }
                break;

            case -699:// confirm
            case -599:
            case -6:
            case -5:
            case 53:
                // Confirm acts only in demo mode 2: it requests the demo URL, then quits.
                if(GameMidlet.getDemoMode() == 2) {
                    try {
                        game.platformRequest(GameMidlet.getDemoUrl());
                    } catch(Exception ex) { }
                    game.quit();
                }
                break;

            case -299:// scroll down
            case -2:
            case 56:
                lastKey = 0x80000000;
                keyHandled = true;
                // Same clamp as view 7, based on visibleLines.
                if(++scrollOffset + visibleLines >= textLines.length) scrollOffset = textLines.length - visibleLines;
                break;

            case -199:// scroll up
            case -1:
            case 50:
                lastKey = 0x80000000;
                keyHandled = true;
                if(--scrollOffset < 0) scrollOffset = 0;
                break;
            }
            break;
        }
    }

    // Lifecycle and overlay helpers

    // Device resume
    protected final void showNotify() {
        // On resume the dialog pause is cleared, game updates resume while scrolling, and in game
        // state an action is queued.
        GameMidlet.dialogPaused = false;
        if(GameMidlet.scrolling) game.updating = true;
        if(state == 8) game.actionQueued = true;
    }

    // Device pause
    protected final void hideNotify() {
        // Sound is stopped on every pause; while the game is waiting nothing else changes, an open
        // menu is left alone, an open dialog is marked paused, and plain play in state 8 is marked
        // paused too.
        GameMidlet.stopSound();
        if(!game.waiting) {
            if(game.menuOpen) return;
            if(GameMidlet.inDialog) {
                GameMidlet.dialogPaused = true;
                return;
            }
            if(!GameMidlet.scrolling && state == 8) {
                GameMidlet.stopSound();
                GameMidlet.dialogPaused = true;
            }
        }
    }

    // Highlight rectangle for selected item (filled rounded rect + optional border)
    private static void drawHighlight(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
        // Fill is drawn only for positive colors, so 0 and -1 both mean no fill, while a border is
        // drawn for any value from 0 up; the box reaches 3 px left and 2 px above the text, 5 px
        // wider and 2 px taller, with 5 px corner arcs.
        if(fillColor > 0) {
            g.setColor(fillColor);
            g.fillRoundRect(x - 3, y - 2, width + 5, height + 2, 5, 5);
        }
        if(borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRoundRect(x - 3, y - 2, width + 5, height + 2, 5, 5);
        }
    }

    // Text rendering with alignment and optional highlight
    static void drawText(Graphics g, String text, int x, int y, int textColor, int borderColor, int fillColor, int align) {
        Font fnt = g.getFont();
        fnt.stringWidth(text);
        fnt.getHeight();
        // Fill -1 selects normalFont; any other value selects selectedFont, which is set back to
        // normalFont after drawing.
        if(fillColor == -1) currentFont = normalFont;
        else currentFont = selectedFont;
        // Width is the text width plus 1; right alignment (8) moves x left by the full width and
        // center (1) by half, so a 41 px width with center moves x left by 20.
        int width = TextFont.textWidth(text, currentFont) + 1;
        // Horizontal alignment: right / center
        if((align & 8) == 8) x -= width;
        else if((align & 1) == 1) x -= width >> 1;
        // Vertical alignment: bottom / center
        if((align & 32) == 32) y -= 10;
        else if((align & 2) == 2) y -= 4;
       
        // The box height is fixed at 11 px, matching lineHeight.
        drawHighlight(g, x, y, width, 11, borderColor, fillColor);
        g.setColor(textColor);
        if(fillColor == -1) {
            normalFont.drawString(g, text, x, y, 0);
            return;
        }
        selectedFont.drawString(g, text, x, y, 0);
        currentFont = normalFont;
    }

    // Key events

    // Key press - captured for processKeys() to consume
    public final void keyPressed(int keyCode) {
        // Each press sets both flags and clears keyHandled, so pollKey reports it even if a
        // handler already consumed the previous hold.
        keyDown = true;
        keyPending = true;
        keyHandled = false;// new press - allow processKeys() to handle again
        lastKey = keyCode;
    }

    // Key release - clears the held flag
    public final void keyReleased(int keyCode) {
        // Only keyDown is cleared, so a press released before the next poll is still returned once
        // through keyPending.
        keyDown = false;
    }

    // Returns the last key code and clears the pending flag; returns Integer.MIN_VALUE if nothing
    public final int pollKey() {
        // Returns the key when a new press is pending, or while it is held and not yet handled, so
        // a held key repeats on every call until a handler sets keyHandled. For example, holding
        // 56 in state 3 returns 56 once; the handler then sets keyHandled, and later polls return
        // the marker.
        if(!keyPending && (!keyDown || keyHandled)) return 0x80000000;
        keyPending = false;
        return lastKey;
    }
}
