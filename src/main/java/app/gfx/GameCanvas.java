/*
 * Runs the game's front-end screens on a full-screen canvas: paint draws whichever screen the
 * static screen field selects, and onAction takes at most one key from consumeKey per call and
 * changes cursor, screen, pendingState or game state in response. keyPressed and keyReleased only
 * record key state, so nothing reacts to a key until onAction runs. Startup moves from
 * animateLogo's fade-in to the language screen with PENDING_INIT, and applyPending then loads data
 * and may move to the start-game settings screen. Screen, cursor, scroll position and the wrapped
 * text arrays are static and shared by all methods, and setScreen resets cursor and scroll state,
 * so callers fill pageLines or lines before calling it.
 */
package app.gfx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
	/**
	 * Assigned once in the constructor; every text lookup, data load, game reset and exit in this
	 * class goes through it.
	 */
	GameMidlet game;		//	reference to main game class
		
	/**
	 * Layout is computed from these fixed 128 by 160 values, and updateSize does not change them.
	 */
	public static int screenWidth = 128;
	public static int screenHeight = 160;

	/**
	 * Computed once per instance from the static size, giving centre point (64, 80); most menus
	 * centre their rows on centerY.
	 */
	public int centerX = GameCanvas.screenWidth >> 1;
	public int centerY = GameCanvas.screenHeight >> 1;	
	
	//	Blinking of the scroll arrows
	private static int blinkTimer = 0;
	/**
	 * Toggled by the scrolling screens' paint every blinkPeriod + 1 frames; the arrows are drawn
	 * only while it is true.
	 */
	private static boolean blinkOn;
	/**
	 * setScreen divides by this, so it must be non-zero before the first scrolling screen is
	 * entered; the constructor and every paint set it to 11.
	 */
	private static int lineHeight;
	/*	Current screen */
	public final static int SCREEN_GAME		= 8;
	/**
	 * These ids only need to be distinct, since they are used as switch labels in paint and
	 * onAction; the private ones are reached only through setScreen calls in this class.
	 */
	public final static int SCREEN_HELP 	= 7;
	public final static int SCREEN_DELETE	= 10;
	public final static int SCREEN_CONTINUE	= 4;
	public final static int SCREEN_HELP_MENU	= 5;
	public final static int SCREEN_OPTIONS	= 6;
	public final static int SCREEN_MAIN	    = 3;
	public final static int SCREEN_SPLASH	= 2;
	public final static int SCREEN_LOGO	= 1;
	private final static int SCREEN_STARTGAME = 0;
	public final static int SCREEN_UPSELL_1 = 9;
	private final static int SCREEN_LANG = 11;
	private final static int SCREEN_NEW_ESRB = 12;    
    public final static int SCREEN_TRY_OR_BUY = 13;
    public final static int SCREEN_ENDDEMO = 14;
    private final static int SCREEN_ENDFULL = 15;
    
	/* Pending performAction */
	public static final int PENDING_INIT = 0;
	/**
	 * applyPending acts only on 0 and 1. onAction also stores 2, 3 and 4, and any value other than
	 * PENDING_NONE stops the options, language and start-game screens from drawing their rows.
	 */
	public static final int PENDING_LANG = 1;
	private static final int PENDING_NONE = -1;
	/**
	 * Starts as PENDING_NONE; animateLogo sets PENDING_INIT and the language screen's select key
	 * sets PENDING_LANG.
	 */
	public static int pendingState = PENDING_NONE;
	
	/* Wrapped text lines */
	static String[] lines;
	
    /*	Current screen and focus row */
	static int screen = SCREEN_LOGO;
	/**
	 * Index of the focused row on the current screen; its range depends on the screen, e.g. 0 to 5
	 * on the language screen and 0 to itemCount - 1 on the main menu.
	 */
	static int cursor;
	
	/*	Number of main menu entries */
	static int itemCount = 5;
	
    /**
     * Text ids of the main menu rows. paint draws the first row in the highlight font only when
     * menuKeys[0] is 2060, which these values never are.
     */
    static int menuKeys[] = { 1800, 1799, 1797, 1792, 1795 };

	 /**
	  * Text ids of the two rows on the continue screen.
	  */
	 static final int confirmKeys[] = { 2561, 2560 };
	 /**
	  * Text ids of the option rows; the last row shows the language name, and onAction detects it
	  * by optionKeys.length - 1.
	  */
	 static final int optionKeys[] = { 2307, 2308, 515 };

	/**
	 * SCREEN_HELP_MENU centres its rows with confirmKeys.length while it draws helpKeys, so both
	 * arrays must keep the same length.
	 */
	static final int helpKeys[] = { 1796, 1794 };
	
	/**
	 * Index of the first pageLines entry drawn; the scroll keys keep it between 0 and
	 * pageLines.length - visibleLines.
	 */
	static int scrollOffset;
	/**
	 * setScreen sets it to (160 - 20 - 19) / 11 = 11 rows for the help page; the end screens with
	 * demoState 1 recompute it in paint.
	 */
	static int visibleLines;
	/**
	 * Set before switching to SCREEN_HELP and set to null when leaving it; the end screens rebuild
	 * it on every paint.
	 */
	static String[] pageLines;
	/**
	 * The screen the back key on SCREEN_HELP returns to; set together with pageLines.
	 */
	static int returnScreen;
	/**
	 * Set each time an end screen is painted; this class never clears it.
	 */
	public static boolean creditsShown = false;
	/**
	 * Set by animateLogo when the logo pixels are first loaded; skipSplash also measures from it.
	 */
	long startTime;
	
	/* Logo image */
	static Image logoImage = null;
	/**
	 * Loaded by the start-game screen's back key and released by skipSplash.
	 */
	static Image splashImage = null;
	/**
	 * ARGB copy of the logo whose alpha byte setLogoAlpha rewrites; non-null only while the logo
	 * is fading in.
	 */
	int[] logoPixels = null;
    int logoWidth, logoHeight;

    /**
     * Created only by the logo-screen branch of paint, so any drawing with them before the logo
     * has painted fails and is swallowed by paint's catch.
     */
    public static BitmapFont fontNormal,fontAlt,fontHighlight;
    /**
     * Scratch selection shared by the main menu rows and drawText.
     */
    public static BitmapFont currentFont = null;
    
    /**	Key event handling variables */
	boolean keyPending = false;
	/**
	 * True between keyPressed and keyReleased; lets consumeKey report a held key.
	 */
	boolean keyDown = false;
	/**
	 * Handlers set this after acting so a held key is not reported again until the next keyPressed
	 * clears it.
	 */
	public boolean keyHandled = false;
	/**
	 * Last pressed key code; Integer.MIN_VALUE means none, and handlers reset it to that after
	 * acting.
	 */
	public static int keyCode = Integer.MIN_VALUE;
	

    /**
     * Constructor
     *
     * @param midlet	GameMidlet instance associated with this GameCanvas
     */
    public GameCanvas ( GameMidlet midlet )
    {
        game = midlet;
        updateSize();
        // Takes the whole display so the fixed 128 by 160 layout and the bottom soft-key labels
        // are not covered.
        setFullScreenMode( true );
        // Must be set before any setScreen call that computes visibleLines, which divides by it.
        lineHeight = 11;
    }
    
    /**
     * Queries the size of the visible screen. The fixed screenWidth and screenHeight values are kept.
     */
    public final void updateSize()
    {
        // Both results are discarded, so this call leaves every field unchanged.
        getWidth();
        getHeight();
    }
    
    /** Defines which menu must be shown */
    static void setScreen ( int aScreen )
    {
    	screen = aScreen;
		// Every screen change starts on the first row, so a cursor change made just before
		// setScreen does not carry over.
		cursor = 0;
		// Scrolling pages start at the top with the arrows visible on the first frame.
		if ( aScreen == SCREEN_HELP || aScreen == SCREEN_ENDDEMO || aScreen == SCREEN_ENDFULL) {
			scrollOffset = 0;
			blinkTimer = 0;
			blinkOn = true;
			// 20 pixels are left above the text and 19 for the soft-key strip: (160 - 39) / 11 =
			// 11 rows.
			visibleLines = (screenHeight - 20 - 19) / lineHeight;
		}
		if ( aScreen == SCREEN_MAIN || aScreen == SCREEN_NEW_ESRB || aScreen == SCREEN_CONTINUE || aScreen == SCREEN_HELP_MENU || aScreen == SCREEN_OPTIONS || aScreen == SCREEN_UPSELL_1 ) {
			// The header image is loaded once and kept; if loading throws it stays null, and every
			// screen checks for null before drawing it.
			if (logoImage == null) {
	        	try {
	        		logoImage = Image.createImage("/splash_en.png");
	        	} catch (java.io.IOException e) {
	        	}
			}
		}
    }
    
	// Set alpha value of every pixel from logo
	private void setLogoAlpha(int alpha) {
		// Does nothing before animateLogo has filled the pixel array.
		if (logoPixels != null) {
			for (int i=0; i < logoPixels.length; i++) {
				// Clears the alpha byte and keeps the colour; alpha must stay within 0 to 255, or
				// the shift spills into other bits.
				logoPixels[i] &= 0x00FFFFFF;
				// E.g. alpha 127 sets the top byte to 0x7F, drawing the logo about half
				// transparent.
				logoPixels[i] |= (alpha << 24);
    		}
    	}
	}

    /** Applies any required changes indicated by the pendingState flag */
    public final void applyPending()
    {
    	// Set by animateLogo as the logo ends, while the language screen is already showing but
    	// drawing nothing.
    	if(pendingState == PENDING_INIT){
    		// With stored settings, language selection is skipped: settings are stored with false,
    		// data is loaded and the start-game screen follows.
    		if (GameMidlet.hasSettings()) {
				GameMidlet.storeSettings(false);
    			game.loadRoomData(new int[] { 2, 9 });
    			setScreen(SCREEN_STARTGAME);
    		} else {
    			// Without stored settings, English is used for the load and the screen stays on
    			// language selection until the user confirms.
    			GameMidlet.language = "en";
    			game.loadRoomData(new int[] { 2, 9 });
	    		}
    		// Cleared so this runs once and the language screen starts drawing its rows.
    		pendingState = PENDING_NONE;
    		} else if (pendingState ==PENDING_LANG){
            		// cursor still holds the language screen's row, whose order matches the text
            		// ids 516 + i drawn there; a row outside 0 to 5 keeps the current language.
            		switch ( cursor )
                {	
                	case 0:
						        		GameMidlet.language = "en";
                        break;
                    case 1:
                        GameMidlet.language = "es";
                        break;
                    case 2:
                        GameMidlet.language = "fr";
                        break;
                    case 3:
                        GameMidlet.language = "de";
                        break;
                    case 4:
                        GameMidlet.language = "it"; 
                        break;
                    case 5:
                        GameMidlet.language = "pt";
                        break;
                    default:	
                        break;
                    }
                // Loads a longer list of room data than the startup path before storing the
                // choice.
                game.loadRoomData(new int[] { 2, 7, 10, 9, 4, 1, 3, 11, 29 });
 
                // Settings are stored with true here, unlike the false used when they already
                // existed.
                GameMidlet.storeSettings(true);
                
                // Both paths end on the start-game settings screen, and clearing pendingState next
                // lets it draw its rows.
                setScreen( SCREEN_STARTGAME );
                pendingState = PENDING_NONE;
        } 
        
    }
    
    /** Fades the logo in according to the time elapsed since its first frame, then moves on to the language screen */
    public final void animateLogo(){
    	// The first call loads the image, copies its pixels, makes them fully transparent and
    	// drops the Image so only the pixel array is kept. If loading throws, the array stays null
    	// and the next call tries again.
    	if (logoPixels == null) {
    		try {
    			logoImage = Image.createImage("/konami_logo.png");
    			logoWidth = logoImage.getWidth();
        		logoHeight = logoImage.getHeight();
    			logoPixels = new int[logoWidth * logoHeight];
    			logoImage.getRGB(logoPixels, 0, logoWidth, 0, 0, logoWidth, logoHeight);
    			setLogoAlpha(0);
    			logoImage = null;
    			// If loading never succeeds, startTime keeps its previous value, and with its
    			// initial 0 the elapsed time already exceeds 2668 ms, so the logo is skipped.
    			startTime = System.currentTimeMillis();
    		} catch (java.io.IOException e) {    			
    		}
        }
		// Thresholds are tested from the largest down so exactly one applies: under 167 ms the
		// logo stays transparent, then 63, 127, 191 and full 255 every 167 ms; e.g. at 400 ms the
		// 334 branch sets 127.
		long now = System.currentTimeMillis();
		if (now - startTime >= 2668) {			
    		// Frees the pixels; paint then draws nothing on the white logo screen.
    		logoPixels = null;
    		// Discards any key pressed during the logo so it does not act on the language screen.
    		keyCode = Integer.MIN_VALUE;
			// The language screen draws only black until applyPending clears this.
			pendingState = PENDING_INIT;
			setScreen(SCREEN_LANG);
		} else if (now - startTime >= 668) {
			setLogoAlpha(255);
		} else if (now - startTime >= 501) {
			setLogoAlpha(191);
		} else if (now - startTime >= 334) {
			setLogoAlpha(127);
		} else if (now - startTime >= 167) {
			setLogoAlpha(63);
    	}
	}
    
    /** Leaves the splash screen once it has been shown long enough */
    public final void skipSplash(){
        // startTime is assigned only by animateLogo in this class, so this measures from the start
        // of the logo fade.
        if ( System.currentTimeMillis() - startTime >= 2100 )
        {
            keyCode = Integer.MIN_VALUE;

            // Releases the splash picture; logoImage is kept as the menu header.
            splashImage = null;
            
            game.loadRoomData( null );
            setScreen( SCREEN_MAIN );
        }
    }
    
    /** Paints the current screen */
    protected final void paint( Graphics g )
    {
    	if (!game.started)
    		return;
    	// The shake is painted only for transition types other than 0 and 5, and only on the game
    	// screen when wipeColor is -1.
    	if (game.transitionType != 0
    			&& game.transitionType != 5) {
    		if (GameMidlet.wipeColor == -1
        			&& screen == SCREEN_GAME)
        		game.paintShake(g);
    	}
        // While a transition is active, the wipe replaces the whole screen and no menu is drawn.
        if ( GameMidlet.transitionActive )
        {
        	// While timerRunning is set, GameMidlet.startTime is moved to the current time on
        	// every such frame.
        	if (GameMidlet.timerRunning) {
        		GameMidlet.startTime = System.currentTimeMillis();
        	}
            game.paintWipe( g );
            if (GameMidlet.savingFlag) {
            	// Passes a fill colour, so drawText uses the alternative font inside a filled box
            	// anchored at the screen centre.
            	drawText( g, game.getText(7441), screenWidth >> 1, screenHeight >> 1, 0x000000, -1, 0xEBE2B3, Graphics.BOTTOM | Graphics.HCENTER );
            }
            return;
        }
        
        // Any exception while drawing is swallowed, leaving a partly drawn frame rather than
        // ending painting.
        try {
	        g.setFont( GameMidlet.font );
	        lineHeight = 11;
			switch ( screen )
			{
				case SCREEN_GAME:
					game.paintGame( g );
					return;
					
				case SCREEN_OPTIONS:
                {
                    // While an action is pending, the break skips all drawing for this frame.
                    if ( pendingState != PENDING_NONE )
                    {
                        break;
                    }
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					if (logoImage != null)
                    		g.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);

                    //	Draw options
                    int ty = centerY - ((lineHeight * optionKeys.length) / 2);
                    for ( int i = 0; i < optionKeys.length; i++ )
                    {
                        if ( cursor == i )
                        {
                            g.setColor( 0xFF0000 );
                        }
                        else
                        {
                            g.setColor( 0xFFFFFF );
                        }
                        // Row 0 adds the sound state and row 1 the vibration state, using text
                        // 2306 when on and 2305 when off.
                        String text = game.getText( optionKeys[i] ) + ": ";
                        if (i == 0)
                        	text += GameMidlet.soundEnabled ? game.getText(2306) : game.getText(2305);
                        else if (i == 1)
                        	text += GameMidlet.vibrateEnabled ? game.getText(2306) : game.getText(2305);
                        // Appends the current language name from texts 516 to 521, in the same
                        // order as the language screen; a language matching none of the six adds
                        // nothing.
                        if (i == optionKeys.length - 1) {
                            if (GameMidlet.language == "en") {
                    		text += game.getText(516);
            		} else if (GameMidlet.language == "es") {
                    		text += game.getText(517);
            		} else if (GameMidlet.language == "fr") {
                    		text += game.getText(518);
            		} else if (GameMidlet.language == "de") {
                    		text += game.getText(519);
            		} else if (GameMidlet.language == "it") {
                    		text += game.getText(520);
            		} else if (GameMidlet.language == "pt") {
                    		text += game.getText(521);
            		}
                        }                        
                        fontNormal.drawString( g, text, centerX, ty, Graphics.HCENTER | Graphics.TOP );
                        if ( cursor == i)
                        {
                        	// The marker sits 5 pixels left of the centred text's left edge, found
                        	// from half the text width.
                        	fontNormal.drawString( g, "»", centerX - (BitmapFont.textWidth( text, fontNormal ) / 2) - 5, ty, Graphics.TOP | Graphics.HCENTER );
                        }
                        ty += lineHeight;
                    }
                    g.setFont( GameMidlet.font );
                    g.setColor( 0xFFFFFF );
                	// Soft-key labels in the bottom corners, anchored 1 pixel in from the edges.
                	fontNormal.drawString( g, game.getText( 513 ), 1,  screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
                	fontNormal.drawString( g, game.getText( 512 ), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
                    return;
                }
				case SCREEN_LOGO:
					g.setColor( 0xFFFFFF );
					g.fillRect( 0, 0, screenWidth, screenHeight );
		
					// New font objects are created on every logo frame, before anything else uses
					// them.
					fontNormal = new BitmapFont(0);
					fontAlt = new BitmapFont(1);
					fontHighlight = new BitmapFont(2);
					currentFont = fontNormal;
			        if (logoPixels != null)
			        	g.drawRGB(logoPixels, 0, logoWidth, ((screenWidth - logoWidth) >> 1) + 4, screenHeight - logoHeight >> 1, logoWidth, logoHeight, true);
					return;
					

				case SCREEN_SPLASH:
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					// The splash picture is anchored to the bottom edge and the header to the top;
					// both are loaded by the start-game screen's back key.
					if (splashImage != null)
						g.drawImage(splashImage, centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    	if (logoImage != null)
                    		g.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);
					return;
					
				case SCREEN_MAIN:
				{
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					
					 if (logoImage != null)
                    		g.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);

                    // In demo mode an extra line, text 2049, is drawn at y 44 under the header.
                    if (GameMidlet.demoState() > 0) {
                            g.setColor( 0xFFB655 );
                            fontHighlight.drawString( g, game.getText(2049), centerX, 44, Graphics.HCENTER | Graphics.TOP );
                    }
                    if (GameMidlet.transitionActive) {
                    	game.paintGame(g);
                    	return;
                    }
                    // With five rows: 80 - (13 * 5) / 2 + 10 = 80 - 32 + 10 = 58; rows are 13
                    // pixels apart.
                    int ty = centerY - ((lineHeight + 2) * itemCount / 2) + 10;
                    // Keeps long menus clear of the header: e.g. seven rows give 80 - 45 + 10 =
                    // 45, which is replaced by 80 - 11 - 5 = 64.
                    if (ty <= 47)
                    	ty = centerY - lineHeight - 5;
                    for (int i = 0; i < itemCount; i++) {
                    	if (cursor == i) {
                            // The focused row is red; when the first row's id is 2060 it uses the
                            // highlight font, and in yellow when not focused.
                            if (menuKeys[0] == 2060 && i == 0) {
                                currentFont = fontHighlight;
                            } else {
                                currentFont = fontNormal;
                            }
                            g.setColor(0xFF0000);
                            } else {
                            	if (menuKeys[0] == 2060 && i == 0) {
                                    g.setColor(0xFFF000);
                                    currentFont = fontHighlight;
                                } else {
                                    g.setColor(0xFFFFFF);
                                    currentFont = fontNormal;
                                }
                        	}
                            currentFont.drawString( g, game.getText( menuKeys[i] ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
                        	if (cursor == i)
                        	{
                            	// Anchored by its right edge, so the marker ends 5 pixels left of
                            	// the centred row text.
                            	fontNormal.drawString( g, "»", centerX - (BitmapFont.textWidth( game.getText(menuKeys[cursor]), fontNormal ) / 2) - 5, ty, Graphics.TOP | Graphics.RIGHT );
                        	}
                        	ty+=lineHeight + 2;
                    }
                    g.setFont( GameMidlet.font );
                    g.setColor( 0xFFFFFF );
                    fontNormal.drawString( g, game.getText(527), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
					return;
				}
					
				case SCREEN_NEW_ESRB:
				{
                    //	Clear canvas with black
                    g.setColor( 0x000000 );
                    g.fillRect( 0, 0, screenWidth, screenHeight );

                    if (logoImage != null)
                    		g.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);
                    
					// Text 2048 is wrapped to 118 pixels again on every frame.
					String[] esrbLines = GameMidlet.wrapTextWidth( game.getText( 2048 ), screenWidth - 10 );
                    
                    // Starts at 80 - 11 = 69 whatever the line count, so the text runs downward
                    // from just above centre.
                    int ty = centerY - ((lineHeight * 2) / 2);
					for ( int i = 0; i < esrbLines.length; i++ )
					{
						g.setColor( 0xFFFFFF );
						fontNormal.drawString( g, esrbLines[i], centerX, ty, Graphics.HCENTER | Graphics.TOP );
						ty += lineHeight;
					}
					g.setFont( GameMidlet.font );
					g.setColor( 0xFFFFFF );
					fontNormal.drawString( g, game.getText( 512 ), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
                    return;
				}
				case SCREEN_HELP_MENU:
				{
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					
					if (logoImage != null)
                    		g.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);

                    // Both arrays hold two entries, giving a first row at 80 - 11 = 69.
                    int ty = centerY - ((lineHeight * confirmKeys.length) / 2);
                    for ( int i = 0; i < helpKeys.length; i ++ )
                    {
                    	if ( cursor == i )
                        {
                            // The marker is drawn before the colour is set, so it uses the colour
                            // left from the previous drawing call.
                            fontNormal.drawString( g, "»", centerX - ( BitmapFont.textWidth( game.getText( helpKeys[i] ), fontNormal ) / 2 ) - 5, ty, Graphics.TOP | Graphics.HCENTER );
                            g.setColor( 0xFF0000 );
                        }
                        else
                        {
                            g.setColor( 0xFFFFFF );
                        }
                    	fontNormal.drawString( g, game.getText( helpKeys[i] ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
                    	ty += lineHeight;
                    }

					g.setFont( GameMidlet.font );
					g.setColor( 0xFFFFFF );
					fontNormal.drawString( g, game.getText(527), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
					fontNormal.drawString( g, game.getText(512), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
					
					return;
				}
				case SCREEN_CONTINUE:
				{
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );

                    if (logoImage != null)
                    		g.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);             
                    
                    // During a transition the game frame is drawn instead of the two rows.
                    if (GameMidlet.transitionActive) {
	                    game.paintGame(g);
	                    return;
	                }

					// Two rows starting at y 69, 11 pixels apart.
					int ty = centerY - ((lineHeight * confirmKeys.length) / 2);
                    
                	for ( int i = 0; i < confirmKeys.length; i ++ )
					{
						if ( cursor == i )
						{
							g.setColor( 0xFF0000 );
							fontNormal.drawString( g, "»", centerX - ( BitmapFont.textWidth( game.getText( confirmKeys[i] ), fontNormal ) / 2 ) - 5, ty, Graphics.TOP | Graphics.HCENTER );
						}
						else
						{
							g.setColor( 0xFFFFFF );
						}
					   
						fontNormal.drawString( g, game.getText( confirmKeys[i] ), centerX, ty, Graphics.HCENTER | Graphics.TOP );   
						ty += lineHeight;
					}
                	
                	
                	g.setFont( GameMidlet.font );
                	g.setColor( 0xFFFFFF );
                	fontNormal.drawString( g, game.getText(527), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
                	fontNormal.drawString( g, game.getText(512), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
					
					return;
				}
				
				case SCREEN_HELP:
				    /* Scrollable text page */
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					g.setColor( 0xEBE2B3 );
					// A cream panel from (2, 2) sized 124 by 137 sits above the 19 pixel soft-key
					// strip, with an outline 1 pixel inside it.
					g.fillRect( 2, 2, screenWidth - 4, screenHeight - 19 - 4);
					g.setColor( 0x000000 );
					g.drawRect( 3, 3, screenWidth - 7, screenHeight - 19 - 7);
					blinkTimer++;
					if (blinkTimer > GameMidlet.blinkPeriod) {
						blinkTimer = 0;
						blinkOn = !blinkOn;
					}
					if (blinkOn) {
						// The up arrow shows only when scrolled down, and the down arrow only
						// while more lines remain below the visible ones.
						if (scrollOffset > 0 && GameMidlet.arrowUp != null)
							g.drawImage(GameMidlet.arrowUp, screenWidth - GameMidlet.arrowUp.getWidth() - 5, 5, 0);
						if (scrollOffset + visibleLines < pageLines.length && GameMidlet.arrowDown != null)
							g.drawImage(GameMidlet.arrowDown, screenWidth - GameMidlet.arrowDown.getWidth() - 5, screenHeight - GameMidlet.arrowDown.getHeight() - 19 - 5, 0);
					}

					    g.setFont( GameMidlet.font );

					    for ( int i = 0; i < visibleLines; i++ )
					    {
					    	// Row i is drawn at y = 20 + 11 * (i - 1), so the first row sits at y
					    	// 9 inside the panel.
					    	fontNormal.drawString( g, pageLines[scrollOffset + i], 5, 20 + lineHeight * (i - 1), Graphics.TOP | Graphics.LEFT );
					    }
					    
					    g.setColor( 0xFFFFFF );
					    fontNormal.drawString( g, game.getText(512), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );

					return;
				case SCREEN_ENDDEMO:
				case SCREEN_ENDFULL:
				{
					// Marked on every frame of either end screen.
					creditsShown = true;
					// Rebuilt from text 2061 on every frame, so the scroll keys always work on a
					// fresh array.
					pageLines = GameMidlet.wrapTextWidth( game.getText( 2061 ), screenWidth - 10 );
					
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					// 80 - 11 - 33 gives 36: the two fixed title lines sit at y 36 and 47, and the
					// body starts at 69.
					int ty = centerY - ((lineHeight * 2) / 2);
                                        ty -= (lineHeight * 3);
					g.setColor( 0xFFFFFF );
					fontNormal.drawString( g, "SILENT HILL", centerX, ty, Graphics.HCENTER | Graphics.TOP );
					ty += lineHeight;
					fontNormal.drawString( g, "MOBILE 2", centerX, ty, Graphics.HCENTER | Graphics.TOP );
					ty += lineHeight * 2;
	
					// demoState 2 shows five fixed lines at y 69 to 113 and no scrolling.
					if (GameMidlet.demoState() == 2) {
					    fontNormal.drawString( g, game.getText( 2064 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					    ty += lineHeight;
					    fontNormal.drawString( g, game.getText( 2050 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					    ty += lineHeight;
					    fontNormal.drawString( g, game.getText( 2053 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					    ty += lineHeight;
					    fontNormal.drawString( g, game.getText( 2054 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					    ty += lineHeight;
					    fontNormal.drawString( g, game.getText( 2055 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					} else if (GameMidlet.demoState() == 1) {
	                    //	Clear canvas with black
	                    g.setColor( 0x000000 );
	                    // Clears from y 69 down so the scrolling panel starts below the titles.
	                    g.fillRect( 0, ty, screenWidth, screenHeight - ty );

	                    g.setColor( 0xEBE2B3 );
	                    // The panel's height is 160 - 19 - 69 - 4 + 5 = 73 pixels, ending above
	                    // the soft-key strip.
	                    g.fillRect( 2, ty - 3, screenWidth - 4, screenHeight - 19 - ty - 4 + 5);
	                    g.setColor( 0x000000 );
	                    g.drawRect( 3, ty - 2, screenWidth - 7, screenHeight - 19 - ty - 7 + 5);
                            // For demoState 1 this gives (160 - 69 - 19) / 11 = 6 lines; the arrows
                            // and the scroll keys use the same count.
                            visibleLines = (screenHeight - ty - 19) / lineHeight;
	                    blinkTimer++;
	                    if (blinkTimer > GameMidlet.blinkPeriod) {
	                            blinkTimer = 0;
	                            blinkOn = !blinkOn;
	                    }
	                    if (blinkOn) {
	                            if (scrollOffset > 0 && GameMidlet.arrowUp != null)
	                                    g.drawImage(GameMidlet.arrowUp, screenWidth - GameMidlet.arrowUp.getWidth() - 5, 5 + ty, 0);
	                            if (scrollOffset + visibleLines < pageLines.length && GameMidlet.arrowDown != null)
	                                    g.drawImage(GameMidlet.arrowDown, screenWidth - GameMidlet.arrowDown.getWidth() - 5, screenHeight - GameMidlet.arrowDown.getHeight() - 19 - 5, 0);
	                    }

                            g.setFont( GameMidlet.font );

                            for ( int i = 0; i < visibleLines; i++ )
                            {
                                    // Unlike the help page, rows here start at ty itself, 11
                                    // pixels apart.
                                    fontNormal.drawString( g, pageLines[scrollOffset + i], 5, ty + lineHeight * (i), Graphics.TOP | Graphics.LEFT );
                            }
					}
					g.setFont( GameMidlet.font );
					g.setColor( 0xFFFFFF );
					// The demo end screen shows text 2059 and the full end screen text 2056 on the
					// right; text 2058 appears on the left only when demoState is 2.
					if (screen == SCREEN_ENDDEMO) {
						if (GameMidlet.demoState() == 2)
							fontNormal.drawString( g, game.getText( 2058 ), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
						fontNormal.drawString( g, game.getText( 2059 ), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
					} else if (screen == SCREEN_ENDFULL) {
						if (GameMidlet.demoState() == 2)
							fontNormal.drawString( g, game.getText( 2058 ), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
						fontNormal.drawString( g, game.getText( 2056 ), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
					}
                    return;
				}
				case SCREEN_UPSELL_1:
				case SCREEN_DELETE:
				{
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
                            
					// During a transition the game frame replaces the text.
					if (GameMidlet.transitionActive) {
	                    game.paintGame(g);
	                    return;
	                }

					g.setColor( 0xFFFFFF );
					//	Draw help text
					int ty = (screenHeight >> 1) - ( ( ( lines.length >> 1 ) + ( lines.length & 1 ) ) * lineHeight );
					for ( int i = 0; i < lines.length; i++ )
					{
						fontNormal.drawString( g, lines[i], screenWidth >> 1, ty + lineHeight *i, Graphics.TOP | Graphics.HCENTER );
					}
					g.setFont( GameMidlet.font );
					fontNormal.drawString( g, game.getText( 529 ),1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
					fontNormal.drawString( g, game.getText( 523 ), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
					return;
				}
				case SCREEN_LANG:
				{
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					// Stays black while PENDING_INIT or PENDING_LANG waits for applyPending.
					if ( pendingState != PENDING_NONE )
						return;
					// Six rows: 80 - 66 / 2 = 47 for the first, with texts 516 to 521.
					int ty = centerY - ((lineHeight * 6) / 2);
					for ( int i = 0; i < 6; i++ )
					{
						if ( cursor == i )
						{
							g.setColor( 0xFF0000 );
							fontNormal.drawString( g, "»", centerX - ( BitmapFont.textWidth( game.getText( 516 + i ), fontNormal ) / 2 ) - 5, ty, Graphics.TOP | Graphics.HCENTER );
						}
						else
						{
							g.setColor( 0xFFFFFF );
						}
						fontNormal.drawString( g, game.getText( 516 + i ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
						ty += lineHeight;
					}
					g.setFont( GameMidlet.font );
					g.setColor( 0xFFFFFF );
					fontNormal.drawString( g, game.getText( 527 ), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
					return;
				}
				case SCREEN_TRY_OR_BUY:
				{
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					if (logoImage != null)
                    		g.drawImage(logoImage, centerX, 5, Graphics.TOP | Graphics.HCENTER);

					// Three lines starting at y 69: texts 2049, 2063 and 2062.
					int ty = centerY - ((lineHeight * 2) / 2);
					g.setColor( 0xFFFFFF );
					fontNormal.drawString( g, game.getText( 2049 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					ty += lineHeight;
					fontNormal.drawString( g, game.getText( 2063 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					ty += lineHeight;
					fontNormal.drawString( g, game.getText( 2062 ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
					g.setFont( GameMidlet.font );
					g.setColor( 0xFFFFFF );
					fontNormal.drawString( g, game.getText( 2051 ), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
					fontNormal.drawString( g, game.getText( 2056 ), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
					return;
				}
				case SCREEN_STARTGAME:
				{
					//	Clear canvas with black
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, screenWidth, screenHeight );
					// Stays black while any pending value is set, including the 3 stored by this
					// screen's back key.
					if ( pendingState != PENDING_NONE )
						return;
					// Row 0 shows the sound setting and row 1 the vibration setting, starting at y
					// 69.
					int ty = centerY - ((lineHeight * 2) / 2);
					for ( int i = 0; i < 2; i++ )
					{
						if ( cursor == i )
						{
							if ( i == 0 )
								fontNormal.drawString( g, "»", centerX - ( BitmapFont.textWidth( game.getText( 2307 ) + " : " + ( GameMidlet.soundEnabled ? game.getText(2306) : game.getText(2305) ), fontNormal ) / 2 ) - 5, ty, Graphics.TOP | Graphics.HCENTER );
							else if ( i == 1 )
								fontNormal.drawString( g, "»", centerX - ( BitmapFont.textWidth( game.getText( 2308 ) + " : " + ( GameMidlet.vibrateEnabled ? game.getText(2306) : game.getText(2305) ), fontNormal ) / 2 ) - 5, ty, Graphics.TOP | Graphics.HCENTER );
						}
						if ( cursor == i )
						{
							g.setColor( 0xFF0000 );
						}
						else
						{
							g.setColor( 0xFFFFFF );
						}
						if ( i == 0 )
							fontNormal.drawString( g, game.getText( 2307 ) + ": " + ( GameMidlet.soundEnabled ? game.getText(2306) : game.getText(2305) ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
						else
							fontNormal.drawString( g, game.getText( 2308 ) + ": " + ( GameMidlet.vibrateEnabled ? game.getText(2306) : game.getText(2305) ), centerX, ty, Graphics.HCENTER | Graphics.TOP );
						ty += lineHeight;
					}
					g.setFont( GameMidlet.font );
					g.setColor( 0xFFFFFF );
					fontNormal.drawString( g, game.getText( 513 ), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
					fontNormal.drawString( g, game.getText( 514 ), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
					return;
				}
				default:
					return;
            }
        }
        catch ( Exception e )
        {
        }
    }

    /** Defines what happens depending on the current showed screen and the pressed/released keys */
    public final void onAction()
    {
		// Each branch calls consumeKey once, so a call handles at most one key. Handlers that
		// reset keyCode and set keyHandled stop a held key from repeating.
		switch ( screen )
		{
            case SCREEN_STARTGAME:
            {
            	switch (consumeKey()) {
		            // Loads the header and splash pictures for later screens, then sets pending
		            // value 3, which applyPending does not act on.
		            case -799:
		            case -7:
			            //	Load the main splash images
			            try {
		        			logoImage = Image.createImage("/splash_en.png");
		        			splashImage = Image.createImage("/splash_pic.png");
		        		} catch (java.io.IOException e) {
		        		}
			            pendingState = 3;
			            break;
				    case -699:
				    case -599:
				    case -6:
				    case -5:
				    case -4:
				    case -3:
				    case 52:
				    case 53:
				    case 54:
				    	// Forgets the key and marks it handled so a held key toggles only once.
				    	keyCode = Integer.MIN_VALUE;
				    	keyHandled = true;
				    	if (cursor == 0) {
				    		GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
				    		// Turning sound on stores 6 in pendingSound; turning it off stores
				    		// nothing here.
				    		if (GameMidlet.soundEnabled)
					    		GameMidlet.pendingSound = 6;
				    	} else if (cursor == 1){
				    		GameMidlet.vibrateEnabled = !GameMidlet.vibrateEnabled;
				    		if (GameMidlet.vibrateEnabled) {
				    			// Pauses 100 ms, vibrates for 50 ms and pauses 100 ms more, all on
				    			// the calling thread.
				    			try{
				    				Thread.sleep(50);
				    				Thread.sleep(50);
				    				GameMidlet.vibrate2(50);
				    				Thread.sleep(50);
				    				Thread.sleep(50);
				    			} catch (Exception e) {
				    			}
				    		}
				    	}
		            	break;
				    case -299:
				    case -2:
				    case 56:
				    	keyCode = Integer.MIN_VALUE;
				    	keyHandled = true;
				    	// Down wraps between the two rows.
				    	cursor++;
				    	if (cursor >= 2)
				    		cursor = 0;
				    	break;
				    case -199:
				    case -1:
				    case 50:
				    	keyCode = Integer.MIN_VALUE;
				    	keyHandled = true;
				    	// Up stops at row 0 rather than wrapping.
				    	cursor--;
				    	if (cursor < 0)
				    		cursor = 0;
				    	break;
            	}
            	break;
            }
				
			case SCREEN_MAIN:
            {
                switch ( consumeKey() )
                {
                    case -699:
                    case -599:
                    case -6:
                    case -5:
                    case 53:
                    {	
                    	keyCode = Integer.MIN_VALUE;
				    	keyHandled = true;

                        /* The upsell entry shifts the other entries down by one */
                    	if (GameMidlet.upsellState() > 0 || GameMidlet.demoState() == 2)
                        	cursor--;
                        // -1 is only reachable after the shift above; with no upsell or demo, row
                        // 0 starts a game.
                        switch (cursor) {
                        case -1:        
						    // Upsell state 1 shows the ratings screen; state 2 opens the upsell
						    // address and exits.
						    if ( GameMidlet.upsellState() == 1 ) {
		                    	setScreen( SCREEN_NEW_ESRB );
						    }
                        	if ( GameMidlet.upsellState() == 2 ) {
							    try
							    {
							    	// A failed request is ignored and the game still exits.
							    	game.platformRequest( GameMidlet.getUpsellUrl());
							    }
							    catch ( Exception e )
							    {
							    }
							    game.exit();
                        	}
						    if ( GameMidlet.demoState() == 2) {
	                        	try
							    {
							    	game.platformRequest( GameMidlet.getDemoUrl() );
							    }
							    catch ( Exception e )
							    {
							    }
							    game.exit();
                    		}
						    break;
                        case 0:
                        	// Demo mode goes to the try-or-buy screen, a save goes to the continue
                        	// screen, and otherwise a new game starts with redrawing switched on
                        	// around the reset.
                        	game.inAction = false;
                        	if (GameMidlet.demoState() > 0) {
	                        	setScreen( SCREEN_TRY_OR_BUY );
	                        } else
                        	if (GameMidlet.hasSaveGame()) {
                                setScreen( SCREEN_CONTINUE );
                            } else {
                            	game.setRedrawing( true );
                            	GameMidlet.wipeColor = 0;
                            	game.resetGame();
                            	game.setRedrawing( false );
                                setScreen( SCREEN_GAME );
                            }
						    break;
                        case 1:
                        	// The increment is lost, because setScreen resets cursor to 0.
                        	if (GameMidlet.upsellState() > 0 || GameMidlet.demoState() == 2)
                        		cursor++;
                        	setScreen( SCREEN_OPTIONS );
                            break;
                        case 2:
                            setScreen( SCREEN_HELP_MENU );
                            break;
                        case 3:
                            // Joins texts 256 to 259 with the app name, version and vendor, using
                            // "^" separators.
                            String creditText = game.getText( 256 ) + "^^" + game.getText( 257 ) + ": " + game.appName + "^" + game.getText( 259 ) + ": " + game.appVersion + "^" + game.getText( 258 ) + ": " + game.appVendor + "^^";
                            // Adds the 20 credit texts 768 to 787, each followed by "^^".
                            for ( int crTextIndex = 768; crTextIndex <= 787; crTextIndex++ )
                            {
                                creditText += game.getText( crTextIndex ) + "^^";
                            }
                            // Wrapped to 118 pixels; back on the help page returns to the main
                            // menu.
                            pageLines = GameMidlet.wrapTextWidth( creditText, screenWidth - 10 );
                            returnScreen = SCREEN_MAIN;
		                    setScreen( SCREEN_HELP );
                            break;
                        case 4:
                        // Wrapped to 128 * 3 >> 2 = 96 pixels with the platform default font, then
                        // shown by the upsell screen.
                        lines = GameMidlet.wrapText( game.getText( 1793 ), screenWidth * 3 >> 2, Font.getDefaultFont() );
                        setScreen( SCREEN_UPSELL_1 );
                        return;
                        default:
                        return;
                    }
                    break;
                }
				    case -299:
				    case -2:
				    case 56:
            			keyCode = Integer.MIN_VALUE;
				    	keyHandled = true;
                        // Down wraps from the last row to the first.
                        cursor++;
                        if (cursor >= itemCount)
                            cursor = 0;
					break;
						
				    case -199:
				    case -1:
				    case 50:
					    keyCode = Integer.MIN_VALUE;
				    	keyHandled = true;
                        // Up wraps from the first row to itemCount - 1.
                        cursor--;
                        if (cursor < 0)
                            cursor = itemCount - 1;
					break;
		    }
		    break;
            }
            case SCREEN_NEW_ESRB:
            {
            	switch (consumeKey()) {
            	case -799:
            	case -7:
            		// Only the back key does anything on the ratings screen.
            		setScreen( SCREEN_MAIN );
				    break;
            	}
             	break;
            }
            case SCREEN_HELP_MENU:
            {	
            	switch (consumeKey()) {
            	case -799:
            	case -7:
            		setScreen( SCREEN_MAIN );
				    break;
	            case -699:
	            case -599:
	            case -6:
	            case -5:
	            case 53:
					keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
					// Row 0 opens text 1025 and row 1 text 1024 as a scrolling page that returns
					// here.
					if ( cursor == 0 )
                    {
                        pageLines = GameMidlet.wrapTextWidth( game.getText( 1025 ), screenWidth - 10 );
	                    returnScreen = SCREEN_HELP_MENU;
	                    setScreen( SCREEN_HELP );
                    }
                    if ( cursor == 1 )
                    {
                        pageLines = GameMidlet.wrapTextWidth( game.getText( 1024 ), screenWidth - 10 );
	                    returnScreen = SCREEN_HELP_MENU;
	                    setScreen( SCREEN_HELP );
                    }
                    break;
				case -299:
				case -2:
				case 56:
					keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
					cursor ++;
                    if (cursor >= 2)
                    	cursor = 0;
				break;
				case -199:
				case -1:
				case 50:
					keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
					// Up wraps from row 0 to row 1.
					cursor --;
                    if (cursor < 0)
                    	cursor = 1;
				break;
            	}
				break;
            }
            case SCREEN_CONTINUE:
            {		
            	 switch (consumeKey()) {
            	case -799:
            	case -7:
            		setScreen( SCREEN_MAIN );
				    break;
	             case -699:
	             case -599:
	             case -6:
	             case -5:
	             case 53:
	            	 	keyCode = Integer.MIN_VALUE;
				    	keyHandled = true;
						// Resuming clears the menu, cutscene and intro flags and calls
						// persistGame(false) with redrawing on before entering the game.
						if ( cursor == 0 )
						{
				    	    game.running = true;
				    	    game.menuOpen = false;
				   		    GameMidlet.cutsceneActive = false;
				   		    GameMidlet.cutsceneWaiting = false;
				   		    GameMidlet.introActive = false;
                            game.setRedrawing( true );
                            GameMidlet.wipeColor = 0;
                            game.persistGame( false );
                            game.setRedrawing( false );
                            setScreen( SCREEN_GAME );
						    return;
						}
						else if ( cursor == 1 )
                        {
                            // Row 1 wraps the delete prompt, text 1798, to 98 pixels and shows the
                            // delete confirmation.
                            lines = GameMidlet.wrapText( game.getText( 1798 ), screenWidth - 30, GameMidlet.font );
                            setScreen( SCREEN_DELETE );
                        }
						break;
						 
				case -299:
				case -2:
				case 56:
						keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
						cursor ++;
                        if (cursor >= 2)
                    	   cursor = 0;
						break;

				case -199:
				case -1:
				case 50:
                        keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
				        cursor--;
                        if ( cursor < 0)
                        	cursor = 1;
						break;
            	}
				break;
            }
            case SCREEN_OPTIONS:
            {
				switch (consumeKey()) {
	            case -799:
	            case -7:
        	        // The back key only stores pending value 4; the screen stays, and paint draws
        	        // nothing for it while the value is set.
        	        pendingState = 4;
	                break;
				case -699:
				case -599:
				case -6:
				case -5:
				case -4:
				case -3:
				case 52:
				case 53:
				case 54:
		    		keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
                    if (cursor == 0) {
                    	GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
                    	// Turning sound off stops the sounds and sets soundOffPending; turning it
                    	// on stores 6 in pendingSound.
                    	if (!GameMidlet.soundEnabled)
                    		GameMidlet.stopSounds();
                    	if (GameMidlet.soundEnabled)
				    		GameMidlet.pendingSound = 6;
                    	else
                    		GameMidlet.soundOffPending = true;
                    } else if (cursor == 1){
                        GameMidlet.vibrateEnabled = !GameMidlet.vibrateEnabled;
                        // Same pause, vibrate and pause sequence as on the start-game screen, run
                        // on the calling thread.
                        if (GameMidlet.vibrateEnabled) {
			    			try{
			    				Thread.sleep(50);
			    				Thread.sleep(50);
			    				GameMidlet.vibrate2(50);
			    				Thread.sleep(50);
			    				Thread.sleep(50);
			    			} catch (Exception e) {
			    			}
			    		}
                    }
                    // Confirming the language row stores pending value 2.
                    if (cursor == optionKeys.length - 1) {
                        pendingState = 2;
                    }
                    break;
				case -299:
				case -2:
				case 56:
                    keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
					cursor ++;
                    // Up and down wrap over optionKeys.length rows.
                    if (cursor >= optionKeys.length)
						cursor = 0;
                    break;
				case -199:
				case -1:
				case 50:
	            	keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
					cursor --;
					if (cursor < 0)
						cursor = optionKeys.length - 1;
					break;
				}
				break;
            }
			case SCREEN_HELP:
			{
				switch (consumeKey()) {
				case -799:
				case -7:
	            		keyCode = Integer.MIN_VALUE;
				    		keyHandled = true;

                        // The page is dropped before returning to the screen that opened it.
                        pageLines = null;
                        setScreen( returnScreen );
                        break;

				    case -299:
				    case -2:
				    case 56:
	            		keyCode = Integer.MIN_VALUE;
				    		keyHandled = true;
	            		// Clamps so the last page ends on the last line: e.g. 20 lines and 11
	            		// visible stop at offset 9.
	            		scrollOffset++;
	            		if (scrollOffset + visibleLines >= pageLines.length)
	            			scrollOffset = pageLines.length - visibleLines;
						break;
					case -199:
					case -1:
					case 50:
	            		keyCode = Integer.MIN_VALUE;
				    		keyHandled = true;

	            		// Scrolling up stops at the first line.
	            		scrollOffset--;
	            		if (scrollOffset < 0)
	            			scrollOffset = 0;
						break;
				}
				break;
			}
            case SCREEN_UPSELL_1:
            {	
            	switch (consumeKey()) {
		            case -799:
		            case -7:
		            	keyCode = Integer.MIN_VALUE;
		            	keyHandled = true;
            			setScreen( SCREEN_MAIN );
			            break;
		            case -699:
		            case -599:
		            case -6:
		            case -5:
		            case 53:
		            	// Confirming here exits without resetting keyCode.
		            	game.exit();
		            	break;
            	}
				break;
            }
            case SCREEN_DELETE:
            {	
            switch (consumeKey()) {
            	case -799:
            	case -7:
            		keyCode = Integer.MIN_VALUE;
		    		keyHandled = true;
		            // Back returns to the continue screen, not the main menu.
		            setScreen( SCREEN_CONTINUE );
		            break;
	            case -699:
	            case -599:
	            case -6:
	            case -5:
	            case 53:
			    	keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
				    // Deletes the save, then starts a new game as the main menu does.
				    GameMidlet.deleteSave();
					game.setRedrawing( true );
					GameMidlet.wipeColor = 0;
                    game.resetGame();
                    game.setRedrawing( false );
                    setScreen( SCREEN_GAME );
		            return;
            	}
				break;
            }
			case SCREEN_LANG:
            {	
            	switch (consumeKey()) {
            	case -699:
            	case -599:
            	case -6:
            	case -5:
            	case 53:
                    keyCode = Integer.MIN_VALUE;
		    		keyHandled = true;
                    // Only records the choice; applyPending later reads cursor to pick the
                    // language, so the row used is whatever cursor holds when it runs.
                    pendingState = PENDING_LANG;
                    break;
				case -299:
				case -2:
				case 56:
                    keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
					cursor ++;
                    // Wraps over the six language rows.
                    if (cursor >= 6)
						cursor = 0;
                    break;
				case -199:
				case -1:
				case 50:
	            	keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
					cursor --;
					if (cursor < 0)
						cursor = 5;
					break;
				}
				break;
            }
            case SCREEN_TRY_OR_BUY:
            {
            	switch (consumeKey()) {
	            case -799:
	            case -7:
		            try
			        {
			        	// Any exception from exit is ignored.
			        	game.exit();
			        }
			        catch ( Exception e )
			        {
			        }
                	break;
	            case -699:
	            case -599:
	            case -6:
	            case -5:
	            case 53:
		            keyCode = Integer.MIN_VALUE;
				    keyHandled = true;
				    // Continues a save or starts a new game, and starts the game timer in both
				    // cases.
				    if (GameMidlet.hasSaveGame()) {
                    	setScreen( SCREEN_CONTINUE );
                    } else {
                    	game.setRedrawing( true );
                    	GameMidlet.wipeColor = 0;
                    	game.resetGame();
                    	game.setRedrawing( false );
                        setScreen( SCREEN_GAME );
                    }
                    GameMidlet.startTimer();
		            break;
            	}
             	break;
            }
            
            case SCREEN_ENDDEMO:
            case SCREEN_ENDFULL:
            {
				switch (consumeKey()) {
					case -799:
					case -7:
						// The demo end screen reloads data and returns to the main menu; the full
						// end screen exits.
						if (screen == SCREEN_ENDDEMO) {
							game.loadRoomData( null );
							setScreen( SCREEN_MAIN );
						} else if (screen == SCREEN_ENDFULL) {
							try
							{
								game.exit();
							}
							catch ( Exception e )
							{
							}
						}
						break;
					case -699:
					case -599:
					case -6:
					case -5:
					case 53:
						// Confirm acts only when demoState is 2: it opens the demo address and
						// exits even if the request fails.
						if (GameMidlet.demoState() == 2) {
							try
							{
								game.platformRequest( GameMidlet.getDemoUrl() );
							}
							catch ( Exception e )
							{
							}
							game.exit();
						}
						break;
			    	case -299:
			    	case -2:
			    	case 56:
						keyCode = Integer.MIN_VALUE;
			    		keyHandled = true;
            			// visibleLines here is the value paint last computed for demoState 1, or
            			// the value set by setScreen.
            			scrollOffset++;
            			if (scrollOffset + visibleLines >= pageLines.length)
            				scrollOffset = pageLines.length - visibleLines;
						break;
			    	case -199:
			    	case -1:
			    	case 50:
						keyCode = Integer.MIN_VALUE;
			    		keyHandled = true;
            			scrollOffset--;
            			if (scrollOffset < 0)
            				scrollOffset = 0;
						break;
				}
				break;
            }
            
		}
    }
    
    /** Resumes the game when the canvas is shown again */
    protected final void showNotify()
    {
        	// Clears the cutscene wait, resumes the game if a transition was running and asks for
        	// a refresh on the game screen unless the intro is playing.
        	GameMidlet.cutsceneWaiting = false;
        	if (GameMidlet.transitionActive)
        		game.running = true;
        	if (screen == SCREEN_GAME && !GameMidlet.introActive)
        		game.pendingRefresh = true;
            // Music resumes whatever screen is showing.
            GameMidlet.resumeMusic();
    }
    
    /** Pauses the music and, while playing, stops the sounds and freezes the game timers */
    protected final void hideNotify()
    {
            // Music pauses in every case; the remaining steps run only outside the intro and when
            // not inAction.
            GameMidlet.pauseMusic();
            if (!GameMidlet.introActive && !game.inAction) {
            	// With a menu open nothing else is paused.
            	if (game.menuOpen)
            		return;
            	if (GameMidlet.cutsceneActive) {
            		// A running cutscene is only marked as waiting.
            		GameMidlet.cutsceneWaiting = true;
            		return;
            	}
            	if (!GameMidlet.transitionActive && screen == SCREEN_GAME) {
            		GameMidlet.stopSounds();
        			// Replaces each stored time with the time elapsed since it, and only during
        			// play on the game screen without a transition.
        			SpriteManager.lastTime = System.currentTimeMillis() - SpriteManager.lastTime;
        			SpriteManager.stepTime = System.currentTimeMillis() - SpriteManager.stepTime;
        			GameMidlet.cutsceneWaiting = true;
            	}
            }
    }
    
    /**
     * bgcolor fills only when it is greater than 0, so both black (0) and -1 give no fill. A
     * borderColor of -1 skips the outline. The outline runs from x - 3 to x + w + 2 and from y - 2 to
     * y + h.
     */
    private static void drawHighlightBox(Graphics g, int x, int y, int w, int h, int borderColor, int bgcolor) {
            if (bgcolor > 0) {
                    g.setColor(bgcolor);
                    int arc = 5;
                    // Fills a rounded box w + 5 wide and h + 2 tall with corner arcs of 5,
                    // starting 3 pixels left and 2 above the text.
                    g.fillRoundRect(x - 3, y - 2, w + 5, h + 2, arc, arc);
            }

            if (borderColor >= 0) {
                    g.setColor(borderColor);
                    g.drawLine(x - 3, y - 2, x + w + 5 -3, y - 2);
                    g.drawLine(x + w + 5 -3, y - 2, x + w + 5 - 3, y + h);
                    g.drawLine(x + w + 5 -3, y + h, x - 3, y + h);
                    g.drawLine(x - 3, y + h, x - 3, y - 2);
            }
    }

	/** Draws a text inside a highlight box, placed according to the anchor */	
	static void drawText(Graphics g, String content, int x, int y, int fgcolor, int borderColor, int bgcolor, int anchor) {
		
		/* Text on a coloured box uses the alternative font */
		if( bgcolor == -1 )
        {
        	// Text on a coloured box uses the alternative font, so the width below is measured in
        	// the font that draws it.
        	currentFont = fontNormal;
    	}
    	else
    	{
    		currentFont = fontAlt;
    	}
		int w = BitmapFont.textWidth( content, currentFont );
		// One extra pixel of width; the box and anchor shifts use this value.
		++w;
	    // RIGHT moves the text left by its full width and HCENTER by half: e.g. a 40 pixel text
	    // gives w 41 and x 64 becomes 44.
	    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= w;
        else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= w >> 1;

	    // BOTTOM lifts the text 10 pixels and VCENTER 4, matching the 11 pixel box: e.g. y 80 with
	    // BOTTOM gives a box from 78 to 81 around text at 70.
	    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= 10;
        else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= 4;

   		drawHighlightBox(g, x, y, w, 11, borderColor, bgcolor);
        g.setColor(fgcolor);                
        
        if( bgcolor == -1 )
        {
        	fontNormal.drawString( g, content, x,y, 0 );
    	}
    	else
    	{
    		fontAlt.drawString( g, content, x,y, 0 );
    		// Puts the shared current font back after drawing with the alternative one.
    		currentFont = fontNormal;
    	}
	}

	/** Records the pressed key. */
	public final void keyPressed(int keyCode) {
		// Marks the key as held and unread, and clears keyHandled so the new press can fire even
		// if the previous one was handled.
		keyDown = true;
		keyPending = true;
		keyHandled = false; 
		// keyCode is static, so this writes the shared field that the menus read. The parameter
		// hides that field, which is why it is named through the class.
		GameCanvas.keyCode = keyCode;
	}
	public final void keyReleased(int keyCode) {
		// Only the held state changes; an unread press still reaches consumeKey after release.
		keyDown = false;
	}

	/**	Return the current key code and removes the key */
	public final int consumeKey()
	{
		// A key counts when a press is still unread, or when it is held and no handler has set
		// keyHandled yet. Handlers set keyHandled after acting, so a held key fires once until the
		// next keyPressed clears it. With nothing to report this returns Integer.MIN_VALUE, which
		// matches no case in onAction.
		if(keyPending || (keyDown && !keyHandled)){
			// keyCode itself is kept; handlers that act on it reset it.
			keyPending = false;
			return keyCode;
		}
		else
		{
			// Returned when no press is waiting and the held key, if any, has been handled.
			return Integer.MIN_VALUE;
		}
	}

}
