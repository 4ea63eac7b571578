/*
 * Draws and drives the game's front-end screens on a full-screen canvas: a start-up logo, a sound
 * prompt, an intro picture, a wrapping main menu, confirm, help, info, message and scrollable text
 * screens, with state 8 handing painting to the owner's scene. The static screenState selects both
 * the paint branch and the handleInput branch, and in this file setState is the only place that
 * changes it, also resetting the selection and preparing scroll or image data. Key events are only
 * recorded by keyPressed and keyReleased, and handleInput pulls at most one key per call through
 * consumeKey, so it has to be called repeatedly, as do updateSplash and updateIntro, which advance
 * the timed screens. Most state is static and shared with the owning midlet, whose flags such as
 * menuVisible, soundEnabled, demoState and upsellState change what each screen draws and does.
 */
package hud;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas, so each branch of paint fills the whole display and draws its own corner
 * labels along the bottom row.
 */
public final class MenuCanvas
        extends FullCanvas {
    /**
     * Owning midlet: it supplies texts, wrapping, scene and wipe drawing, and the running, busy,
     * active and dialogOpen flags read or set here.
     */
    private GameMidlet owner;
    /**
     * Nothing in this class assigns screenWidth or screenHeight, so every layout below works from
     * 128x128 unless other code changes these public fields.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    /**
     * Both centers come from the initial 128x128 size and do not follow later
     * changes to screenWidth or screenHeight.
     */
    public int centerX = MenuCanvas.screenWidth >> 1;
    public int centerY = MenuCanvas.screenHeight >> 1;
    /**
     * Both blink fields drive the scroll arrows in states 7, 14 and 15: paint counts frames and
     * flips blinkVisible once the count passes GameMidlet.blinkPeriod, and setState restarts them
     * so the arrows show at once.
     */
    private static int blinkCounter = 0;
    private static boolean blinkVisible = false;
    /**
     * Row pitch for text. It starts as the default font height and is overwritten on every paint
     * with the game font height plus 3, so setState computes visibleLines from whichever value was
     * set last.
     */
    private static int lineHeight;
    /**
     * Pre-wrapped lines for states 9 and 10. handleInput fills it before switching to either
     * state, and paint reads its length without a null check.
     */
    private static String[] messageLines;
    /**
     * Starts at 1, the white start-up screen whose timing updateSplash handles.
     */
    static int screenState = 1;
    /**
     * Highlighted row of the current screen; setState resets it to 0 on every switch.
     */
    private static int selection;
    /**
     * Number of main-menu rows. It must not exceed menuKeys.length, because paint reads
     * menuKeys[selection + 1] and handleInput wraps selection only at itemCount.
     */
    static int itemCount = 5;
    /**
     * Text ids of the main-menu rows, also used as row identity: the row keyed 2307 gets the sound
     * on or off text appended, and a row keyed 2060 is drawn in a separate color.
     */
    static int[] menuKeys = new int[]{1800, 2307, 1797, 1792, 1795};
    /**
     * Text ids of the two rows in state 4. Row 0 calls saveOrLoadGame(false) and enters state 8,
     * and row 1 moves on to state 10.
     */
    private static int[] confirmKeys = new int[]{2561, 2560};
    /**
     * Text ids of the two rows in state 5. Row 0 opens text 1025 and row 1 opens text 1024 in the
     * state 7 scroller.
     */
    private static int[] helpKeys = new int[]{1796, 1794};
    /**
     * Index of the first scrollLines entry shown. The up and down handlers keep it between 0 and
     * scrollLines.length - visibleLines.
     */
    private static int scrollOffset;
    /**
     * Number of rows the scroller shows, computed in setState.
     */
    private static int visibleLines;
    /**
     * Wrapped text for states 7, 14 and 15. State 7 needs it set before setState(7), while states
     * 14 and 15 rebuild it from text 2061 on every paint.
     */
    private static String[] scrollLines;
    /**
     * State that -7 or -799 in state 7 returns to. Each caller sets it just before setState(7).
     */
    private static int returnState;
    /**
     * Set when state 14 or 15 is painted and never cleared in this class.
     */
    public static boolean scrollActive = false;
    /**
     * Clock base in milliseconds for the two timed screens. It is set when the start-up logo loads
     * and again when state 0 hands over to state 2.
     */
    private long stateStartTime;
    /**
     * Shared header image: the logo in state 1, then the picture drawn at the top of most menu
     * screens. Each screen skips it while it is null.
     */
    static Image splashImage = null;
    /**
     * Second intro image, drawn at the bottom edge in state 2 and released by updateIntro.
     */
    private static Image splashPicture = null;
    /**
     * Set to 1 when the main menu has an extra first row (upsellState above 0 or demoState 2), so
     * left and right find the sound row at selection 2 instead of 1.
     */
    private static int selectionOffset = 0;
    /**
     * All three renderers are replaced with new instances on every paint in state 1.
     */
    public static TextRenderer textHelper;
    public static TextRenderer textHelperB;
    private static TextRenderer textHelperC;

    /**
     * Takes the default font height as lineHeight until the first paint replaces it, so a setState
     * that runs before any paint computes visibleLines from that height.
     */
    public MenuCanvas(GameMidlet owner) {
        this.owner = owner;
        this.updateSize();
        MenuCanvas.lineHeight = Font.getDefaultFont().getHeight();
    }

    public final void updateSize() {
        this.getWidth();
        this.getHeight();
    }

    /**
     * Switches screens. For states 3, 4, 5, 9 and 12 it loads the header picture only while
     * splashImage is null. A failed load leaves it null, and the screens that draw it then skip
     * it.
     */
    static void setState(int state) {
        MenuCanvas.screenState = state;
        MenuCanvas.selection = 0;
        if (state == 7 || state == 14 || state == 15) {
            MenuCanvas.scrollOffset = 0;
            MenuCanvas.blinkCounter = 0;
            MenuCanvas.blinkVisible = true;
            // The 39 reserves 20 pixels above the text and 19 below it. For example, a height of
            // 128 with lineHeight 15 gives 89 / 15 = 5 rows.
            MenuCanvas.visibleLines = (MenuCanvas.screenHeight - 20 - 19) / MenuCanvas.lineHeight;
        }
        // A logo still held in splashImage would block this load, which is why updateSplash clears
        // it before calling setState(0).
        if ((state == 3 || state == 12 || state == 4 || state == 5 || state == 9) && MenuCanvas.splashImage == null) {
            try {
                MenuCanvas.splashImage = Image.createImage("/splash_en.png");
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Times the start-up screen. The first call loads the logo and starts the clock, and once 2668
     * ms have passed it drops the image, discards any pending key, calls saveSoundSetting(false)
     * and moves to state 0. If the load throws, the image stays null, so the next call tries
     * again, and that failed call does not restart the clock.
     */
    public final void updateSplash() {
        if (MenuCanvas.splashImage == null) {
            try {
                MenuCanvas.splashImage = Image.createImage("/konami_logo.png");
                this.stateStartTime = System.currentTimeMillis();
            }
            catch (IOException e) {
            }
        }
        long now = System.currentTimeMillis();
        if (now - this.stateStartTime >= 2668) {
            MenuCanvas.splashImage = null;
            // Clearing lastKey makes consumeKey report no key for a press made during the logo, so
            // state 0 does not act on it.
            MenuCanvas.lastKey = Integer.MIN_VALUE;
            GameMidlet.saveSoundSetting(false);
            MenuCanvas.setState(0);
        }
    }

    /**
     * Holds state 2 until 2100 ms have passed since the stateStartTime set when state 0 was left.
     * It then frees the intro picture, passes a list of text ids to owner.loadTexts and opens the
     * main menu. splashImage is kept, so setState(3) does not load it again.
     */
    public final void updateIntro() {
        long now = System.currentTimeMillis();
        if (now - this.stateStartTime < 2100) return;
        MenuCanvas.lastKey = Integer.MIN_VALUE;
        MenuCanvas.splashPicture = null;
        this.owner.loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 21});
        MenuCanvas.setState(3);
    }

    /**
     * Paints one frame for screenState. Nothing is drawn while the owner is not running, and while
     * menuVisible is set the owner's wipe replaces every screen. Each branch clears the screen
     * itself and ends with return, and any exception lands in the final catch, which ends that
     * frame's drawing at the point it was thrown.
     */
    protected final void paint(Graphics g) {
        if (!this.owner.running) return;
        // The background is painted only in state 8 with no scene loaded and transition other than 0
        // or 5. drawScene then draws over it.
        if (this.owner.transition != 0 && this.owner.transition != 5 && GameMidlet.backgroundColor == -1 && MenuCanvas.screenState == 8) {
            this.owner.drawTransition(g);
        }
        if (GameMidlet.menuVisible) {
            if (GameMidlet.timerRunning) {
                GameMidlet.timerStart = System.currentTimeMillis();
            }
            this.owner.drawWipe(g);
            // Passing borderColor -1 makes drawBoxedString skip the border, so text 5388 is drawn
            // on a filled box with its bottom edge at the middle of the screen.
            if (GameMidlet.showingSave) {
                MenuCanvas.drawBoxedString(g, this.owner.getText(5388), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }
        try {
            g.setFont(GameMidlet.gameFont);
            // lineHeight is set here on every frame, so it follows gameFont rather than the
            // default font used in the constructor.
            MenuCanvas.lineHeight = GameMidlet.gameFont.getHeight() + 3;
            switch (MenuCanvas.screenState) {
                case 8: {
                    // In state 8 the owner draws the whole frame.
                    this.owner.drawScene(g);
                    return;
                }
                case 7: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    int boxTop = 2;
                    int boxLeft = 2;
                    int boxWidth = MenuCanvas.screenWidth - 4;
                    // The box leaves 2 pixels at the sides and top and stops 19 + 4 pixels above
                    // the bottom, which keeps the label row clear. At 128x128 it is 124 by 105.
                    int boxHeight = MenuCanvas.screenHeight - 19 - 4;
                    g.setColor(15458995);
                    g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
                    g.setColor(0);
                    g.drawRect(boxLeft + 1, boxTop + 1, boxWidth - 3, boxHeight - 3);
                    // blinkCounter counts painted frames, so the blink speed follows the frame
                    // rate. With blinkPeriod 5, for example, the arrows flip on every sixth frame.
                    if (++MenuCanvas.blinkCounter > GameMidlet.blinkPeriod) {
                        MenuCanvas.blinkCounter = 0;
                        MenuCanvas.blinkVisible = !MenuCanvas.blinkVisible;
                    }
                    if (MenuCanvas.blinkVisible) {
                        // Each arrow appears only when there is text hidden above or below the
                        // window.
                        if (MenuCanvas.scrollOffset > 0 && GameMidlet.arrowUp != null) {
                            g.drawImage(GameMidlet.arrowUp, MenuCanvas.screenWidth - GameMidlet.arrowUp.getWidth() - 5, 5, 0);
                        }
                        if (MenuCanvas.scrollOffset + MenuCanvas.visibleLines < MenuCanvas.scrollLines.length && GameMidlet.arrowDown != null) {
                            g.drawImage(GameMidlet.arrowDown, MenuCanvas.screenWidth - GameMidlet.arrowDown.getWidth() - 5, MenuCanvas.screenHeight - GameMidlet.arrowDown.getHeight() - 19 - 5, 0);
                        }
                    }
                    g.setFont(GameMidlet.gameFont);
                    int line = 0;
                    // Draws exactly visibleLines rows starting at scrollOffset, at y = 20 +
                    // lineHeight * line. With lineHeight 15 the rows sit at 20, 35, 50, 65 and 80.
                    while (line < MenuCanvas.visibleLines) {
                        TextRenderer.drawString(g, MenuCanvas.scrollLines[MenuCanvas.scrollOffset + line], 5, 20 + MenuCanvas.lineHeight * line, Graphics.TOP | Graphics.LEFT);
                        ++line;
                    }
                    g.setColor(16777215);
                    TextRenderer.drawString(g, this.owner.getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                case 14: 
                case 15: {
                    scrollActive = true;
                    // Wrapping at screenWidth - 10 leaves 5 pixels on each side for the text that
                    // is drawn at x 5.
                    MenuCanvas.scrollLines = this.owner.wrapText(this.owner.getText(2061), MenuCanvas.screenWidth - 10);
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (MenuCanvas.splashImage != null) {
                        g.drawImage(MenuCanvas.splashImage, MenuCanvas.screenWidth >> 1, 20, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // With centerY 64 and lineHeight 15, baseY starts at 49, drops to 4 for the
                    // first title line, moves to 19 for the second, and returns to 49 for what
                    // follows.
                    int baseY = this.centerY - MenuCanvas.lineHeight * 2 / 2;
                    g.setColor(16777215);
                    baseY -= MenuCanvas.lineHeight * 3;
                    // Two fixed title lines, centered on centerX.
                    TextRenderer.drawString(g, "SILENT HILL", this.centerX, baseY, Graphics.TOP | Graphics.HCENTER);
                    baseY += MenuCanvas.lineHeight;
                    TextRenderer.drawString(g, "MOBILE 2", this.centerX, baseY, Graphics.TOP | Graphics.HCENTER);
                    baseY += MenuCanvas.lineHeight * 2;
                    boolean showScroll = false;
                    // demoState 2 shows five fixed text lines, demoState 1 shows the scroll box
                    // instead, and any other value shows only the titles.
                    if (GameMidlet.demoState() == 2) {
                        TextRenderer.drawString(g, this.owner.getText(2064), this.centerX, baseY, Graphics.TOP | Graphics.HCENTER);
                        baseY += MenuCanvas.lineHeight;
                        TextRenderer.drawString(g, this.owner.getText(2050), this.centerX, baseY, Graphics.TOP | Graphics.HCENTER);
                        baseY += MenuCanvas.lineHeight;
                        TextRenderer.drawString(g, this.owner.getText(2053), this.centerX, baseY, Graphics.TOP | Graphics.HCENTER);
                        baseY += MenuCanvas.lineHeight;
                        TextRenderer.drawString(g, this.owner.getText(2054), this.centerX, baseY, Graphics.TOP | Graphics.HCENTER);
                        baseY += MenuCanvas.lineHeight;
                        TextRenderer.drawString(g, this.owner.getText(2055), this.centerX, baseY, Graphics.TOP | Graphics.HCENTER);
                    } else if (GameMidlet.demoState() == 1) {
                        showScroll = true;
                    }
                    if (showScroll) {
                        g.setColor(0);
                        g.fillRect(0, baseY, MenuCanvas.screenWidth, MenuCanvas.screenHeight - baseY);
                        g.setColor(15458995);
                        // The filled box starts 3 pixels above baseY and, like the state 7 box,
                        // stops just above the label row.
                        g.fillRect(2, baseY - 3, MenuCanvas.screenWidth - 4, MenuCanvas.screenHeight - 19 - baseY - 4 + 5);
                        g.setColor(0);
                        g.drawRect(3, baseY - 2, MenuCanvas.screenWidth - 7, MenuCanvas.screenHeight - 19 - baseY - 7 + 5);
                        if (++MenuCanvas.blinkCounter > GameMidlet.blinkPeriod) {
                            MenuCanvas.blinkCounter = 0;
                            MenuCanvas.blinkVisible = !MenuCanvas.blinkVisible;
                        }
                        if (MenuCanvas.blinkVisible) {
                            if (MenuCanvas.scrollOffset > 0 && GameMidlet.arrowUp != null) {
                                g.drawImage(GameMidlet.arrowUp, MenuCanvas.screenWidth - GameMidlet.arrowUp.getWidth() - 5, baseY + 5, 0);
                            }
                            if (MenuCanvas.scrollOffset + MenuCanvas.visibleLines < MenuCanvas.scrollLines.length && GameMidlet.arrowDown != null) {
                                g.drawImage(GameMidlet.arrowDown, MenuCanvas.screenWidth - GameMidlet.arrowDown.getWidth() - 5, MenuCanvas.screenHeight - GameMidlet.arrowDown.getHeight() - 19 - 5, 0);
                            }
                        }
                        // rows is worked out from the space below baseY, apart from the
                        // visibleLines value that bounds scrolling. For example, (128 - 49 - 19) /
                        // 15 gives 4 rows here, while setState gives 5.
                        int scrollRegionH = MenuCanvas.screenHeight - baseY - 19;
                        int rows = scrollRegionH / MenuCanvas.lineHeight;
                        g.setColor(0);
                        g.setFont(GameMidlet.gameFont);
                        int j = 0;
                        while (j < rows) {
                            // This inner catch skips rows past the end of scrollLines without
                            // ending the frame, so the labels below are still drawn.
                            try {
                                TextRenderer.drawString(g, MenuCanvas.scrollLines[MenuCanvas.scrollOffset + j], 5, baseY + MenuCanvas.lineHeight * j, Graphics.TOP | Graphics.LEFT);
                            }
                            catch (Exception e) {
                            }
                            ++j;
                        }
                    }
                    g.setFont(GameMidlet.gameFont);
                    g.setColor(16777215);
                    // Text 2058 appears at the left only for demoState 2. The right label is 2059
                    // in state 14 and 2056 in state 15, where -7 or -799 returns to the menu or
                    // exits, respectively.
                    if (MenuCanvas.screenState == 14) {
                        if (GameMidlet.demoState() == 2) {
                            TextRenderer.drawString(g, this.owner.getText(2058), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        TextRenderer.drawString(g, this.owner.getText(2059), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                        return;
                    }
                    if (MenuCanvas.screenState != 15) return;
                    if (GameMidlet.demoState() == 2) {
                        TextRenderer.drawString(g, this.owner.getText(2058), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    TextRenderer.drawString(g, this.owner.getText(2056), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                // A single-row screen whose row shows text 2307 followed by the on or off text
                // (2306 or 2305) picked from soundEnabled. selection stays 0 here, so the row is
                // always drawn in the highlight color.
                case 0: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    // Subtracting half a row centers the single row. For example, 64 - 15 / 2
                    // gives y 57.
                    int itemY = this.centerY - MenuCanvas.lineHeight * 1 / 2;
                    int i = 0;
                    while (i < 1) {
                        if (0 == MenuCanvas.selection) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(16777215);
                        }
                        String label = this.owner.getText(2307) + ": " + (GameMidlet.soundEnabled ? this.owner.getText(2306) : this.owner.getText(2305));
                        TextRenderer.drawString(g, label, this.centerX, itemY, Graphics.TOP | Graphics.HCENTER);
                        ++i;
                    }
                    g.setFont(GameMidlet.gameFont);
                    g.setColor(16777215);
                    TextRenderer.drawString(g, this.owner.getText(513), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    TextRenderer.drawString(g, this.owner.getText(514), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                // White start-up screen. It draws the logo loaded by updateSplash 4 pixels right
                // of center, and nothing else while that logo is null.
                case 1: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    textHelper = new TextRenderer();
                    textHelperB = new TextRenderer();
                    textHelperC = new TextRenderer();
                    if (MenuCanvas.splashImage == null) return;
                    g.drawImage(MenuCanvas.splashImage, (MenuCanvas.screenWidth >> 1) + 4, MenuCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    return;
                }
                // Intro screen: the header picture is centered and the second picture is anchored
                // to the bottom edge, and each is skipped while it is null.
                case 2: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (MenuCanvas.splashImage != null) {
                        g.drawImage(MenuCanvas.splashImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (MenuCanvas.splashPicture == null) return;
                    g.drawImage(MenuCanvas.splashPicture, this.centerX, MenuCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
                case 3: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (MenuCanvas.splashImage != null) {
                        g.drawImage(MenuCanvas.splashImage, MenuCanvas.screenWidth >> 1, 20, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // Any positive demoState adds text 2049 just under the header picture, at y
                    // 39.
                    if (GameMidlet.demoState() > 0) {
                        g.setColor(16758357);
                        TextRenderer.drawString(g, this.owner.getText(2049), this.centerX, 39, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (GameMidlet.menuVisible) {
                        this.owner.drawScene(g);
                        return;
                    }
                    // Only three rows are shown, and the height of all rows is used just to place
                    // them. With lineHeight 15, menuH is 85 and menuY is 64 - 42 = 22, which is
                    // not above 47, so menuY becomes 64 - 15 - 5 = 44.
                    int menuH = MenuCanvas.itemCount * (MenuCanvas.lineHeight + 2);
                    int menuY = this.centerY - menuH / 2;
                    if (menuY <= 47) {
                        menuY = this.centerY - MenuCanvas.lineHeight - 5;
                    }
                    // The previous, current and next rows sit at menuY plus one, two and three
                    // steps. With rowStep 16 and menuY 44 they fall at 60, 76 and 92, and the
                    // arrows at 64 and 99.
                    int rowStep = MenuCanvas.lineHeight + 1;
                    int upArrowY = menuY + rowStep + 4;
                    g.drawImage(GameMidlet.arrowUpMenu, MenuCanvas.screenWidth - GameMidlet.arrowUpMenu.getWidth() - 5, upArrowY, Graphics.TOP | Graphics.LEFT);
                    int downArrowY = menuY + rowStep * 3 + 7;
                    g.drawImage(GameMidlet.arrowDownMenu, MenuCanvas.screenWidth - GameMidlet.arrowUpMenu.getWidth() - 5, downArrowY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    // previous item (wraps to the last one)
                    if (MenuCanvas.selection == 0) {
                        TextRenderer.drawString(g, this.owner.getText(menuKeys[MenuCanvas.itemCount - 1]), this.centerX, menuY + rowStep, Graphics.TOP | Graphics.HCENTER);
                    } else if (menuKeys[MenuCanvas.selection - 1] == 2307) {
                        String prevLabel = this.owner.getText(menuKeys[MenuCanvas.selection - 1]) + " : " + (GameMidlet.soundEnabled ? this.owner.getText(2306) : this.owner.getText(2305));
                        TextRenderer.drawString(g, prevLabel, this.centerX, menuY + rowStep, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // A row keyed 2060 switches to a separate color, and the color is reset
                        // right after the previous row is drawn.
                        if (menuKeys[MenuCanvas.selection - 1] == 2060) {
                            g.setColor(16773120);
                        }
                        TextRenderer.drawString(g, this.owner.getText(menuKeys[MenuCanvas.selection - 1]), this.centerX, menuY + rowStep, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setColor(16777215);
                    // next item (wraps to the first one)
                    if (MenuCanvas.selection == MenuCanvas.itemCount - 1) {
                        if (menuKeys[0] == 2060) {
                            g.setColor(16773120);
                            TextRenderer.drawString(g, this.owner.getText(menuKeys[0]), this.centerX, menuY + rowStep * 3, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            TextRenderer.drawString(g, this.owner.getText(menuKeys[0]), this.centerX, menuY + rowStep * 3, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (menuKeys[MenuCanvas.selection + 1] == 2307) {
                        String nextLabel = this.owner.getText(menuKeys[MenuCanvas.selection + 1]) + " : " + (GameMidlet.soundEnabled ? this.owner.getText(2306) : this.owner.getText(2305));
                        TextRenderer.drawString(g, nextLabel, this.centerX, menuY + rowStep * 3, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        TextRenderer.drawString(g, this.owner.getText(menuKeys[MenuCanvas.selection + 1]), this.centerX, menuY + rowStep * 3, Graphics.TOP | Graphics.HCENTER);
                    }
                    // The current row is drawn last, in the highlight color, in the middle
                    // position.
                    g.setColor(16711680);
                    if (menuKeys[MenuCanvas.selection] == 2307) {
                        String curLabel = this.owner.getText(menuKeys[MenuCanvas.selection]) + " : " + (GameMidlet.soundEnabled ? this.owner.getText(2306) : this.owner.getText(2305));
                        TextRenderer.drawString(g, curLabel, this.centerX, menuY + rowStep * 2, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        TextRenderer.drawString(g, this.owner.getText(menuKeys[MenuCanvas.selection]), this.centerX, menuY + rowStep * 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setFont(GameMidlet.gameFont);
                    g.setColor(16777215);
                    // Only a left label (527) is drawn on this screen.
                    TextRenderer.drawString(g, this.owner.getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    return;
                }
                case 4: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (MenuCanvas.splashImage != null) {
                        g.drawImage(MenuCanvas.splashImage, MenuCanvas.screenWidth >> 1, 20, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (GameMidlet.menuVisible) {
                        this.owner.drawScene(g);
                        return;
                    }
                    // For two rows this places the first one lineHeight above centerY. With
                    // lineHeight 15 the rows sit at 49 and 64.
                    int itemY = this.centerY - MenuCanvas.lineHeight * 2 / 2;
                    int i = 0;
                    while (i < 2) {
                        if (i == MenuCanvas.selection) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(16777215);
                        }
                        TextRenderer.drawString(g, this.owner.getText(confirmKeys[i]), this.centerX, itemY, Graphics.TOP | Graphics.HCENTER);
                        itemY += MenuCanvas.lineHeight;
                        ++i;
                    }
                    g.setFont(GameMidlet.gameFont);
                    g.setColor(16777215);
                    TextRenderer.drawString(g, this.owner.getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    TextRenderer.drawString(g, this.owner.getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                case 5: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (MenuCanvas.splashImage != null) {
                        g.drawImage(MenuCanvas.splashImage, MenuCanvas.screenWidth >> 1, 20, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // Same two-row layout as state 4, using helpKeys and the same highlight rule.
                    int itemY = this.centerY - MenuCanvas.lineHeight * 2 / 2;
                    int i = 0;
                    while (i < 2) {
                        if (i == MenuCanvas.selection) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(16777215);
                        }
                        TextRenderer.drawString(g, this.owner.getText(helpKeys[i]), this.centerX, itemY, Graphics.TOP | Graphics.HCENTER);
                        itemY += MenuCanvas.lineHeight;
                        ++i;
                    }
                    g.setFont(GameMidlet.gameFont);
                    g.setColor(16777215);
                    TextRenderer.drawString(g, this.owner.getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    TextRenderer.drawString(g, this.owner.getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                // States 9 and 10 share this screen. handleInput prepares their text in
                // messageLines, and the labels are 529 and 523.
                case 9: 
                case 10: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (GameMidlet.menuVisible) {
                        this.owner.drawScene(g);
                        return;
                    }
                    g.setColor(16777215);
                    // Centers the block by starting ceil(n / 2) rows above the middle. Three lines
                    // with lineHeight 15 start at 64 - 30 = 34, and four lines also start at 34.
                    int y = (MenuCanvas.screenHeight >> 1) - ((MenuCanvas.messageLines.length >> 1) + (MenuCanvas.messageLines.length & 1)) * MenuCanvas.lineHeight;
                    int i = 0;
                    while (i < MenuCanvas.messageLines.length) {
                        TextRenderer.drawString(g, MenuCanvas.messageLines[i], MenuCanvas.screenWidth >> 1, y + i * MenuCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
                        ++i;
                    }
                    g.setFont(GameMidlet.gameFont);
                    TextRenderer.drawString(g, this.owner.getText(529), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    TextRenderer.drawString(g, this.owner.getText(523), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                case 12: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (MenuCanvas.splashImage != null) {
                        g.drawImage(MenuCanvas.splashImage, MenuCanvas.screenWidth >> 1, 20, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    String message = this.owner.getText(2048);
                    // Text 2048 is wrapped again on every frame and drawn downward from one row
                    // above centerY.
                    String[] wrapped = this.owner.wrapText(message, MenuCanvas.screenWidth - 10);
                    int y = this.centerY - MenuCanvas.lineHeight * 2 / 2;
                    int i = 0;
                    while (i < wrapped.length) {
                        g.setColor(16777215);
                        TextRenderer.drawString(g, wrapped[i], this.centerX, y, Graphics.TOP | Graphics.HCENTER);
                        y += MenuCanvas.lineHeight;
                        ++i;
                    }
                    g.setFont(GameMidlet.gameFont);
                    g.setColor(16777215);
                    TextRenderer.drawString(g, this.owner.getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                // Three fixed text lines with left label 2051 and right label 2056. In
                // handleInput, -7 or -799 exits from this screen.
                case 13: {
                    g.setColor(0);
                    g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    if (MenuCanvas.splashImage != null) {
                        g.drawImage(MenuCanvas.splashImage, MenuCanvas.screenWidth >> 1, 20, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    int y = this.centerY - MenuCanvas.lineHeight * 2 / 2;
                    g.setColor(16777215);
                    TextRenderer.drawString(g, this.owner.getText(2049), this.centerX, y, Graphics.TOP | Graphics.HCENTER);
                    TextRenderer.drawString(g, this.owner.getText(2063), this.centerX, y += MenuCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
                    TextRenderer.drawString(g, this.owner.getText(2062), this.centerX, y += MenuCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
                    g.setFont(GameMidlet.gameFont);
                    g.setColor(16777215);
                    TextRenderer.drawString(g, this.owner.getText(2051), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    TextRenderer.drawString(g, this.owner.getText(2056), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads at most one key through consumeKey and acts on it for the current screen; state 8
     * takes no keys here. Handlers that also set lastKey to Integer.MIN_VALUE and keyHandled stop
     * a held key from repeating, while those that do neither leave the same held key readable by
     * the next screen.
     */
    public final void handleInput() {
        int key;
        int index;
        String text;
        switch (MenuCanvas.screenState) {
            case 8: {
                return;
            }
            case 7: {
                key = this.consumeKey();
                // On -7 or -799 the scroller goes back to returnState and drops scrollLines, so
                // the state that opens state 7 must set scrollLines again first.
                if (key == -7 || key == -799) {
                    MenuCanvas.lastKey = Integer.MIN_VALUE;
                    this.keyHandled = true;
                    MenuCanvas.scrollLines = null;
                    MenuCanvas.setState(MenuCanvas.returnState);
                    return;
                }
                if (key != -2 && key != -299 && key != 56) {
                    if (key != -1 && key != -199 && key != 50) return;
                    MenuCanvas.lastKey = Integer.MIN_VALUE;
                    this.keyHandled = true;
                    // Decrementing and then clamping at 0 keeps the first line as the upper limit.
                    if (--MenuCanvas.scrollOffset >= 0) return;
                    MenuCanvas.scrollOffset = 0;
                    return;
                }
                MenuCanvas.lastKey = Integer.MIN_VALUE;
                this.keyHandled = true;
                // Incrementing and then pinning keeps the last page full. With 12 lines and 5
                // visible, scrollOffset stops at 7.
                if (++MenuCanvas.scrollOffset + MenuCanvas.visibleLines < MenuCanvas.scrollLines.length) return;
                MenuCanvas.scrollOffset = MenuCanvas.scrollLines.length - MenuCanvas.visibleLines;
                return;
            }
            case 0: {
                key = this.consumeKey();
                switch (key) {
                    case -7:
                    case -799: {
                        try {
                            // Both intro images are loaded before leaving, and stateStartTime is
                            // set for updateIntro's 2100 ms wait. If the first load throws, the
                            // second is not attempted, and paint skips whichever image is still
                            // null.
                            MenuCanvas.splashImage = Image.createImage("/splash_en.png");
                            MenuCanvas.splashPicture = Image.createImage("/splash_pic.png");
                        }
                        catch (IOException e) {
                        }
                        GameMidlet.playSound(0);
                        this.stateStartTime = System.currentTimeMillis();
                        MenuCanvas.setState(2);
                        return;
                    }
                    case -1: 
                    case -199: 
                    case 50: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        // With one row, both directions keep selection at 0.
                        if (--MenuCanvas.selection >= 0) return;
                        MenuCanvas.selection = 0;
                        return;
                    }
                    case -2: 
                    case -299: 
                    case 56: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (++MenuCanvas.selection < 1) return;
                        MenuCanvas.selection = 0;
                        return;
                    }
                    case -3: 
                    case -4: 
                    case -599: 
                    case -699: 
                    case -5: 
                    case -6: 
                    case 52: 
                    case 53: 
                    case 54: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        // Turning sound on queues sound 4, and the new setting is saved with
                        // saveSoundSetting(true). Unlike in the main menu, turning it off here
                        // does not call stopSound.
                        GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
                        if (GameMidlet.soundEnabled) {
                            GameMidlet.pendingMusic = 4;
                        }
                        GameMidlet.saveSoundSetting(true);
                        return;
                    }
                }
                return;
            }
            case 3: {
                key = this.consumeKey();
                switch (key) {
                    case -1: 
                    case -199: 
                    case 50: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (--MenuCanvas.selection >= 0) return;
                        // Moving below 0 wraps to the last row, so selection 0 becomes 4 with five
                        // rows.
                        MenuCanvas.selection = MenuCanvas.itemCount - 1;
                        return;
                    }
                    case -2: 
                    case -299: 
                    case 56: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (++MenuCanvas.selection < MenuCanvas.itemCount) return;
                        MenuCanvas.selection = 0;
                        return;
                    }
                    case -3: 
                    case -4: 
                    case 52: 
                    case 54: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        // selectionOffset follows the same shift that the select keys apply, so
                        // the toggle lands on the sound row whether or not the extra first row is
                        // present.
                        if (GameMidlet.upsellState() <= 0 && GameMidlet.demoState() != 2) {
                            MenuCanvas.selectionOffset = 0;
                        } else {
                            MenuCanvas.selectionOffset = 1;
                        }
                        // left/right only toggles the sound item
                        if (MenuCanvas.selection - MenuCanvas.selectionOffset == 1) {
                            GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
                            // Turning sound off stops it at once and also flags a pending stop.
                            // Turning it on queues sound 4, which the frame loop starts with playSound.
                            if (!GameMidlet.soundEnabled) {
                                GameMidlet.stopSound();
                            }
                            if (GameMidlet.soundEnabled) {
                                GameMidlet.pendingMusic = 4;
                            } else {
                                GameMidlet.soundReleasePending = true;
                            }
                            GameMidlet.saveSoundSetting(true);
                        }
                        return;
                    }
                    case -599: 
                    case -699: 
                    case -5: 
                    case -6: 
                    case 53: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        // With the extra first row, selection is lowered by one so the cases below
                        // keep their meaning, and the extra row arrives as case -1.
                        if (GameMidlet.upsellState() > 0 || GameMidlet.demoState() == 2) {
                            --MenuCanvas.selection;
                        }
                        switch (MenuCanvas.selection) {
                            case -1: {
                                // upsellState 1 opens state 12 and upsellState 2 exits, while
                                // demoState 2 stays on the menu.
                                if (GameMidlet.upsellState() == 1) {
                                    MenuCanvas.setState(12);
                                }
                                if (GameMidlet.upsellState() == 2) {
                                    this.owner.exit();
                                }
                                if (GameMidlet.demoState() != 2) return;
                                // The menu stays, so the shift above is undone as in case 1.
                                ++MenuCanvas.selection;
                                return;
                            }
                            case 0: {
                                // The owner's busy flag is cleared on every route. A positive
                                // demoState goes through state 13, an existing save through state
                                // 4, and otherwise a new game starts at once.
                                this.owner.busy = false;
                                if (GameMidlet.demoState() > 0) {
                                    MenuCanvas.setState(13);
                                    return;
                                }
                                if (GameMidlet.hasSaveGame()) {
                                    MenuCanvas.setState(4);
                                    return;
                                }
                                // menuVisible is set around resetGame so that paint shows only the
                                // owner's wipe meanwhile. backgroundColor 0 keeps paint's state 8
                                // transition check, which needs -1, from drawing the transition.
                                this.owner.setMenuVisible(true);
                                GameMidlet.backgroundColor = 0;
                                this.owner.resetGame();
                                this.owner.setMenuVisible(false);
                                MenuCanvas.setState(8);
                                return;
                            }
                            case 1: {
                                // Undoes the earlier shift so selection points back at the sound
                                // row, which stays highlighted.
                                if (GameMidlet.upsellState() > 0 || GameMidlet.demoState() == 2) {
                                    ++MenuCanvas.selection;
                                }
                                GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
                                if (!GameMidlet.soundEnabled) {
                                    GameMidlet.stopSound();
                                }
                                if (GameMidlet.soundEnabled) {
                                    GameMidlet.pendingMusic = 4;
                                } else {
                                    GameMidlet.soundReleasePending = true;
                                }
                                GameMidlet.saveSoundSetting(true);
                                return;
                            }
                            case 2: {
                                MenuCanvas.setState(5);
                                return;
                            }
                            case 3: {
                                // A caret is the line-break marker that wrapText understands, so
                                // a double caret leaves a blank line. Text ids 768 through 787 are
                                // appended in order.
                                text = this.owner.getText(256) + "^^" + this.owner.getText(257) + ": " + this.owner.appName + "^" + this.owner.getText(259) + ": " + this.owner.appVersion + "^" + this.owner.getText(258) + ": " + this.owner.appVendor + "^^";
                                index = 768;
                                while (index <= 787) {
                                    text = text + this.owner.getText(index) + "^^";
                                    ++index;
                                }
                                // The text is wrapped to screenWidth - 10 like the other scroller
                                // texts, and returnState 3 brings -7 or -799 back to this menu.
                                MenuCanvas.scrollLines = this.owner.wrapText(text, MenuCanvas.screenWidth - 10);
                                MenuCanvas.returnState = 3;
                                MenuCanvas.setState(7);
                                return;
                            }
                            case 4: {
                                // Wrapped to three quarters of the width (96 of 128) using the
                                // default font's metrics, then shown in state 9.
                                MenuCanvas.messageLines = GameMidlet.wrapTextWithFont(this.owner.getText(1793), MenuCanvas.screenWidth * 3 >> 2, Font.getDefaultFont());
                                MenuCanvas.setState(9);
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 5: {
                key = this.consumeKey();
                switch (key) {
                    case -1: 
                    case -199: 
                    case 50: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (--MenuCanvas.selection >= 0) return;
                        MenuCanvas.selection = 1;
                        return;
                    }
                    case -2: 
                    case -299: 
                    case 56: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (++MenuCanvas.selection < 2) return;
                        MenuCanvas.selection = 0;
                        return;
                    }
                    case -6: 
                    case -599: 
                    case -5: 
                    case -699: 
                    case 53: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        // Selection 0 opens text 1025 and selection 1 opens text 1024, and both
                        // come back here through returnState 5.
                        if (MenuCanvas.selection == 0) {
                            MenuCanvas.scrollLines = this.owner.wrapText(this.owner.getText(1025), MenuCanvas.screenWidth - 10);
                            MenuCanvas.returnState = 5;
                            MenuCanvas.setState(7);
                        }
                        if (MenuCanvas.selection != 1) return;
                        MenuCanvas.scrollLines = this.owner.wrapText(this.owner.getText(1024), MenuCanvas.screenWidth - 10);
                        MenuCanvas.returnState = 5;
                        MenuCanvas.setState(7);
                        return;
                    }
                    case -7: 
                    case -799: {
                        MenuCanvas.setState(3);
                        return;
                    }
                }
                return;
            }
            case 4: {
                key = this.consumeKey();
                switch (key) {
                    case -2: 
                    case -299: 
                    case 56: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (++MenuCanvas.selection < 2) return;
                        MenuCanvas.selection = 0;
                        return;
                    }
                    case -1: 
                    case -199: 
                    case 50: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (--MenuCanvas.selection >= 0) return;
                        MenuCanvas.selection = 1;
                        return;
                    }
                    case -6: 
                    case -599: 
                    case -5: 
                    case -699: 
                    case 53: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (MenuCanvas.selection == 0) {
                            // Row 0 resets the owner's flags, then calls saveOrLoadGame(false)
                            // inside the same menuVisible bracket used for a new game before
                            // entering state 8.
                            this.owner.active = true;
                            this.owner.dialogOpen = false;
                            GameMidlet.introPlaying = false;
                            GameMidlet.inputLocked = false;
                            GameMidlet.loaded = false;
                            this.owner.setMenuVisible(true);
                            GameMidlet.backgroundColor = 0;
                            this.owner.saveOrLoadGame(false);
                            this.owner.setMenuVisible(false);
                            MenuCanvas.setState(8);
                            return;
                        }
                        if (MenuCanvas.selection != 1) return;
                        // Row 1 wraps text 1798 to screenWidth - 30 with gameFont and shows it in
                        // state 10.
                        MenuCanvas.messageLines = GameMidlet.wrapTextWithFont(this.owner.getText(1798), MenuCanvas.screenWidth - 30, GameMidlet.gameFont);
                        MenuCanvas.setState(10);
                        return;
                    }
                    case -7: 
                    case -799: {
                        MenuCanvas.setState(3);
                        return;
                    }
                }
                return;
            }
            case 10: {
                key = this.consumeKey();
                switch (key) {
                    case -7: 
                    case -799: {
                        // Keys -7 and -799 go back to the two-row choice.
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        MenuCanvas.setState(4);
                        return;
                    }
                    case -6: 
                    case -599: 
                    case -5: 
                    case -699: 
                    case 53: {
                        // Keys -6, -599, -5, -699 and 53 delete the save and then start a new game
                        // through the same bracket as the main menu.
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        GameMidlet.deleteSaveGame();
                        this.owner.setMenuVisible(true);
                        GameMidlet.backgroundColor = 0;
                        this.owner.resetGame();
                        this.owner.setMenuVisible(false);
                        MenuCanvas.setState(8);
                        return;
                    }
                }
                return;
            }
            case 14: 
            case 15: {
                key = this.consumeKey();
                switch (key) {
                    case -1: 
                    case -199: 
                    case 50: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        // Same clamping as in state 7, with visibleLines taken from setState
                        // rather than from the row count that paint uses here.
                        if (--MenuCanvas.scrollOffset >= 0) return;
                        MenuCanvas.scrollOffset = 0;
                        return;
                    }
                    case -2: 
                    case -299: 
                    case 56: {
                        MenuCanvas.lastKey = Integer.MIN_VALUE;
                        this.keyHandled = true;
                        if (++MenuCanvas.scrollOffset + MenuCanvas.visibleLines < MenuCanvas.scrollLines.length) return;
                        MenuCanvas.scrollOffset = MenuCanvas.scrollLines.length - MenuCanvas.visibleLines;
                        return;
                    }
                    case -6: 
                    case -599: 
                    case -5: 
                    case -699: 
                    case 53: {
                        if (GameMidlet.demoState() == 2) return;
                        return;
                    }
                    case -7: 
                    case -799: {
                        // State 14 returns to the main menu. State 15 exits, and any exception
                        // from exit is swallowed.
                        if (MenuCanvas.screenState == 14) {
                            MenuCanvas.setState(3);
                            return;
                        }
                        if (MenuCanvas.screenState == 15) {
                            try {
                                this.owner.exit();
                            }
                            catch (Exception e) {
                            }
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 9: {
                key = this.consumeKey();
                if (key == -7 || key == -799) {
                    MenuCanvas.lastKey = Integer.MIN_VALUE;
                    this.keyHandled = true;
                    MenuCanvas.setState(3);
                    return;
                }
                // Keys -6, -5, -699, -599 and 53 exit through the owner.
                if (key != -6 && key != -5 && key != -699 && key != -599 && key != 53) return;
                this.owner.exit();
                return;
            }
            case 12: {
                key = this.consumeKey();
                // Only -7 and -799 act here, returning to the main menu.
                if (key == -7 || key == -799) {
                    MenuCanvas.setState(3);
                    return;
                }
                return;
            }
            case 13: {
                key = this.consumeKey();
                if (key == -7 || key == -799) {
                    try {
                        this.owner.exit();
                    }
                    catch (Exception e) {
                    }
                    return;
                }
                if (key == -6 || key == -5 || key == -699 || key == -599 || key == 53) {
                    MenuCanvas.lastKey = Integer.MIN_VALUE;
                    this.keyHandled = true;
                    // An existing save leads to the two-row choice in state 4, and otherwise a new
                    // game starts under the menuVisible bracket.
                    if (GameMidlet.hasSaveGame()) {
                        MenuCanvas.setState(4);
                    } else {
                        this.owner.setMenuVisible(true);
                        GameMidlet.backgroundColor = 0;
                        this.owner.resetGame();
                        this.owner.setMenuVisible(false);
                        MenuCanvas.setState(8);
                    }
                    // startTimer runs after either route.
                    GameMidlet.startTimer();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Runs when the canvas is shown. It unlocks input, marks the owner active while the menu is
     * visible, and raises the owner's repaint flag in state 8.
     */
    protected final void showNotify() {
        GameMidlet.inputLocked = false;
        if (GameMidlet.menuVisible) {
            this.owner.active = true;
        }
        if (MenuCanvas.screenState == 8) {
            this.owner.repaintRequested = true;
        }
    }

    /**
     * Runs when the canvas is hidden. Sound always stops. Nothing more happens while the owner is
     * busy or a dialog is open; otherwise input is locked during the intro, or in state 8 while no
     * menu is shown.
     */
    protected final void hideNotify() {
        GameMidlet.stopSound();
        if (this.owner.busy || this.owner.dialogOpen) return;
        if (GameMidlet.introPlaying) {
            GameMidlet.inputLocked = true;
            return;
        }
        if (GameMidlet.menuVisible || MenuCanvas.screenState != 8) return;
        GameMidlet.stopSound();
        GameMidlet.inputLocked = true;
    }

    /**
     * Draws text with an optional rounded box, working out the top-left corner itself because the
     * final drawString uses anchor 0. A fill is drawn only when fillColor is above 0 and a border
     * only when borderColor is 0 or more, so a fill of 0 or a border of -1 draws neither.
     */
    static void drawBoxedString(Graphics g, String text, int x, int y, int textColor, int borderColor, int fillColor, int align) {
        Font f = g.getFont();
        int w = f.stringWidth(text);
        int h = f.getHeight();
        // 8 and 1 are Graphics.RIGHT and Graphics.HCENTER. For example, a 40-pixel string centered
        // on x 64 starts at 44.
        if ((align & 8) == 8) {
            x -= w;
        } else if ((align & 1) == 1) {
            x -= w >> 1;
        }
        // 32 and 2 are Graphics.BOTTOM and Graphics.VCENTER, and each raises the text by one pixel
        // less than the full or half height. With h 14 and BOTTOM, y moves up by 13.
        if ((align & 32) == 32) {
            y -= h - 1;
        } else if ((align & 2) == 2) {
            y -= (h >> 1) - 1;
        }
        if (fillColor > 0) {
            g.setColor(fillColor);
            // The box reaches 3 pixels left of the text and 2 to its right, starts 2 pixels above
            // it, and is h + 2 tall.
            g.fillRoundRect(x - 3, y - 2, w + 5, h + 2, 5, 5);
        }
        if (borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRoundRect(x - 3, y - 2, w + 5, h + 2, 5, 5);
        }
        g.setColor(textColor);
        TextRenderer.drawString(g, text, x, y, 0);
    }

    /**
     * Set by each press and cleared by consumeKey, so every press is reported once even if the key
     * is released before the next read.
     */
    private boolean keyPending = false;
    /**
     * True from press to release, which lets consumeKey keep returning a held key.
     */
    private boolean keyDown = false;
    /**
     * Set by handlers to stop a held key from repeating, and cleared again by the next press.
     */
    public boolean keyHandled = false;
    /**
     * Code of the latest press, or Integer.MIN_VALUE once cleared. It is static, so the timed
     * updates can clear it as well.
     */
    public static int lastKey = Integer.MIN_VALUE;

    /**
     * Each press arms consumeKey again and clears keyHandled, so one press is handled even if
     * the last action blocked repeats.
     */
    public final void keyPressed(int key) {
        this.keyDown = true;
        this.keyPending = true;
        this.keyHandled = false;
        MenuCanvas.lastKey = key;
    }

    /**
     * Only ends the hold. A press that has not been read yet stays pending, and the key code
     * passed in is ignored.
     */
    public final void keyReleased(int key) {
        this.keyDown = false;
    }

    // Returns the last key once per press, and again while it stays down unless an action already handled it.
    public final int consumeKey() {
        // A press is reported once because keyPressed sets keyPending and this call clears it. After
        // that, a key still held down keeps repeating until a handler sets keyHandled; a new
        // press clears keyHandled again. Integer.MIN_VALUE means no key, and it matches no case
        // in handleInput.
        if (!this.keyPending && (!this.keyDown || this.keyHandled)) {
            return Integer.MIN_VALUE;
        }
        this.keyPending = false;
        // Returns the static lastKey, so once a handler has set it to Integer.MIN_VALUE, any
        // repeat of the held key reads as no key.
        return lastKey;
    }
}
