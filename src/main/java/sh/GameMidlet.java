/*
 * Drives the whole game from one MIDlet: a loop thread started by startApp runs roughly every 70
 * ms, updates the current room, its transition or its overlay menu, and repaints MenuCanvas.
 * Entering a room goes through startTransition, enterLevel, buildMap and setupLevelSprites: image
 * slots are marked pending, loaded from numbered pack files by loadNextResource, composed into
 * mapImage and given hotspots in Level, and clearLevelItems releases them on the way out. Player
 * choices flow from handleChoice and handleInteraction into dispatchMenu, which builds text menus
 * from queued text references, and handleMenuAction acts on the chosen row using a Long-encoded
 * history for nested menus. Texts, lookup tables, settings and a 29-byte save record come from
 * bundled binary files and the record store, and the pieces communicate through shared static and
 * instance fields rather than parameters.
 */
package sh;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable{
	/**
	 * Set only by readAppProperties; getDemoMode folds demoMode and demoUrl into 0 (off), 1 (on
	 * without URL) or 2 (on with URL), and upsellEnabled/upsellUrl follow the same scheme through
	 * getUpsellState.
	 */
	public static boolean demoMode;
	public static String demoUrl;
	public static String upsellUrl;
	public static boolean upsellEnabled;
	/**
	 * Trial play-time bookkeeping in milliseconds: timerStart is the last sample point and
	 * timerElapsed the sum since startTimer; run() moves timerStart to now while the pause menu is
	 * waiting, so paused time is not added.
	 */
	public static long timerStart=0L,timerElapsed=0L;
	public static boolean timerRunning;

        /**
         * Example: ms-demoMode=1 together with an ms-demoUrl property leaves demoMode true and
         * demoUrl null, so this returns 1.
         */
        public static int getDemoMode() {
            if(demoMode) {
                if(demoUrl==null) return 1;
                return 2;
            }
            return 0;
        }
        
        public static String getDemoUrl() {
            return demoUrl;
        }
        
        public static String getUpsellUrl() {
            return upsellUrl;
        }
        
        public static int getUpsellState() {
            if(upsellEnabled) {
                if(upsellUrl==null) return 1;
                return 2;
            }
            return 0;
        }

        /**
         * Restarts the trial clock from zero; until this runs timerRunning is false and
         * isTrialExpired reports expiry.
         */
        public static void startTimer() {
            timerElapsed = 0L;
            timerStart = System.currentTimeMillis();
            timerRunning = true;
        }

        /**
         * Adds the time since the last sample and moves the sample point, so calling it every
         * frame sums play time without counting any interval twice. Example: start at 1000, calls
         * at 1070 and 1140 leave timerElapsed at 140.
         */
        public static void accumulateTimer() {
            timerElapsed += System.currentTimeMillis() - timerStart;
            timerStart = System.currentTimeMillis();
        }

        /**
         * Expiry is reached at 60000 ms of accumulated time: 59930 still counts as running, 60000
         * does not. It also returns true whenever the timer has not been started.
         */
        public static boolean isTrialExpired() {
            if(60000L > timerElapsed && timerRunning) {
                return false;
            }
            return true;
        }

        /**
         * Each mode takes effect only when its companion URL property also exists: value 2 keeps
         * the URL, value 1 enables the mode but sets the URL to null, and any other or unparsable
         * value leaves the flag off. Reads properties through instance, so the constructor assigns
         * instance before calling this.
         */
        public static void readAppProperties() {
            String s = instance.getAppProperty("ms-demoMode");
            if(s!=null) {
                demoUrl = instance.getAppProperty("ms-demoUrl");
                if(demoUrl!=null) {
                    try {
                        int i = Integer.parseInt(s);
                        if(i==2) {
                            demoMode = true;
                        }
                        else
                        if(i==1) {
                            demoMode = true;
                            demoUrl = null;
                        }
                    }
                    catch(Throwable t) {
                    }
                }
            }           

            String t = instance.getAppProperty("ms-upsell");
            if(t!=null) {
                upsellUrl = instance.getAppProperty("ms-upsellUrl");
                if(upsellUrl!=null) {
                    try {
                        int i = Integer.parseInt(t);
                        if(i==2) {
                            upsellEnabled = true;
                            return;
                        }
                        if(i==1) {
                            upsellEnabled = true;
                            upsellUrl = null;
                        }
                        return;
                    }
                    catch(Throwable t2) {
                        return;
                    }
                }
            }           
        }

	/**
	 * The running MIDlet, assigned first thing in the constructor; the static resource and
	 * property helpers reach getClass() and getAppProperty through it.
	 */
	static GameMidlet instance;

	MenuCanvas canvas = new MenuCanvas(this);

	/**
	 * waiting is true while the pause menu opened by openMenu(0) is up: it freezes the trial clock
	 * and pushes dialogTimeout back each frame. actionQueued asks the loop to open that menu at
	 * the next safe frame, updating gates level.update, and destroyed ends the loop.
	 */
	boolean waiting = false;
	boolean actionQueued = false;
	boolean destroyed = false;
	boolean updating = false;
	boolean started = false;

	public static Font font = null;
	/**
	 * Fixed at 11 px by startApp; it is the per-line step for menu rows, header lines and the hint
	 * row.
	 */
	static int lineHeight;
	/**
	 * Prefix of the text resource names read by loadTexts, also compared by breakLineWithFont to
	 * pick a splitting strategy.
	 */
	static String localeSuffix = "";
	static int textMargin = 2;
	/**
	 * Number of menu updates between blink toggles of the scroll arrows; with 5 the arrows flip on
	 * every sixth update.
	 */
	static int scrollDelay = 5;

	String appName, appVersion, appVendor;
	/**
	 * frameCount counts loop passes and is the clock for dialog auto-advance; launched keeps a
	 * resumed startApp from starting a second loop thread.
	 */
	long frameCount = 0L, launched = 0L;

	static Random random = new Random();

	private int messageKey;

	/**
	 * scrolling is true while a room is loading: loadImage and loadTexts repaint during it and
	 * drawScrollBar moves its thumb along scrollX. fadeColor, when not -1, is painted over the
	 * whole screen before the bar.
	 */
	static boolean scrolling = false;
	static int scrollX = 0;
	static int fadeColor = -1;
	public int fillColor = 0;

	/**
	 * pendingScreen is the room a transition is heading to, screenId the room now shown (-1 before
	 * the first) and previousScreen the one left last; enterLevel copies pendingScreen into
	 * screenId and onLevelExit uses previousScreen to pick music.
	 */
	int pendingScreen = 0;
	int screenId = -1;
	int previousScreen = 0;

	/**
	 * Transition type, 0 when none: 1 wipes down then loads, 2 reveals the freshly loaded room, 3
	 * loads at once then reveals, 4 swaps within one frame and 5 waits transitionTimer frames
	 * first. transitionOffset is the wipe edge in pixels.
	 */
	byte transition = 0;
	short transitionOffset = 0;
	int transitionTimer = 10;

	// pack file currently being read and index of the next entry in it
	static int currentResource;
	static int resourceEntry;

	// bits 8-15: pack file number, bits 0-7: entry within the pack
	protected static int [] resourceInfo;
	/**
	 * Per image slot: 0 means waiting to be loaded, -1 means nothing to do (loaded, released or
	 * failed); markResourcePending sets 0, loadImage and clearResourceImage set -1.
	 */
	protected static int [] resourceState;

	/**
	 * instance must be set before loadGameData and readAppProperties, which reach the MIDlet
	 * through it. A missing arrow image leaves its field null, which drawMenu checks before
	 * drawing.
	 */
	public GameMidlet() {
		instance = this;
		try
		{
			arrowUp = Image.createImage("/arrow_up.png");
			arrowDown = Image.createImage("/arrow_down.png");
			arrowUpMenu = Image.createImage("/arrow_up_menu.png");
			arrowDownMenu = Image.createImage("/arrow_down_menu.png");
		}
		catch (Exception e){}

                loadGameData();

                // 67 image slots, all empty and not pending; resourceInfo gives each slot's pack
                // and entry (see the field comment), and loadNextResource never loads a slot whose
                // value is 0 or negative.
                Level.images = new Image[67];
                resourceInfo = new int[67];
                resourceState = new int[67];

	        for(int i=0;i<67;i++) {
	            Level.images[i] = null;
	            resourceState[i] = -1;
	        }

                resourceInfo[0] = 125829121;
                resourceInfo[1] = 68878343;
                resourceInfo[2] = 158662656;
                resourceInfo[3] = 95158276;
                resourceInfo[4] = 116260866;
                resourceInfo[5] = 74383365;
                resourceInfo[6] = 41615370;
                resourceInfo[7] = 72089606;
                resourceInfo[8] = 9699627;
                resourceInfo[9] = 10223907;
                resourceInfo[10] = 9699626;
                resourceInfo[11] = 11075871;
                resourceInfo[12] = 9961768;
                resourceInfo[13] = 12321049;
                resourceInfo[14] = 12517655;
                resourceInfo[15] = 10092837;
                resourceInfo[16] = 10158372;
                resourceInfo[17] = 9765161;
                resourceInfo[18] = 10879265;
                resourceInfo[19] = 35651844;
                resourceInfo[20] = 20119828;
                resourceInfo[21] = 11141406;
                resourceInfo[22] = 11665691;
                resourceInfo[31] = 29229324;
                resourceInfo[32] = 13434894;
                resourceInfo[33] = 44171272;
                resourceInfo[34] = 15204365;
                resourceInfo[35] = 13435158;
                resourceInfo[36] = 38928395;
                resourceInfo[37] = 42074121;
                resourceInfo[38] = 11731226;
                resourceInfo[39] = 24576271;
                resourceInfo[40] = 21299212;
                resourceInfo[41] = 10879266;
                resourceInfo[42] = 25493773;
                resourceInfo[43] = 22282514;
                resourceInfo[44] = 21168403;
                resourceInfo[45] = 17105173;
                resourceInfo[46] = 31523079;
                resourceInfo[47] = 64815361;
                resourceInfo[51] = 30998792;
                resourceInfo[48] = 8519984;
                resourceInfo[49] = 9306412;
                resourceInfo[50] = 30343433;
                resourceInfo[52] = 29491467;
                resourceInfo[53] = 30015754;
                resourceInfo[54] = 24903950;
                resourceInfo[55] = 24510736;
                resourceInfo[56] = 37552387;
                resourceInfo[57] = 38076674;
                resourceInfo[58] = 23462161;
                resourceInfo[59] = 32440582;
                resourceInfo[60] = 10027302;
                resourceInfo[61] = 33423621;
                resourceInfo[62] = 69796096;
                resourceInfo[63] = 7995699;
                resourceInfo[64] = 11534620;
                resourceInfo[65] = 12452120;
                resourceInfo[66] = 8913199;

                resourceInfo[23] = 8061234;
                resourceInfo[24] = 7930164;
                resourceInfo[25] = 10879264;
                resourceInfo[26] = 11469085;
                resourceInfo[27] = 9044270;
                resourceInfo[28] = 9240877;
                resourceInfo[29] = 9961767;
                resourceInfo[30] = 8061233;

                // With the properties read, upsell or demo mode replaces MenuCanvas.mainMenuItems;
                // upsell and demo mode 2 also raise MenuCanvas.itemCount by one. The upsell branch
                // returns first, so demo handling is skipped whenever upsell is on.
                readAppProperties();
		
                if(getUpsellState() > 0) {
                    MenuCanvas.itemCount++;
                    MenuCanvas.mainMenuItems = new int[] {};
                    return;
                }
                if(getDemoMode() > 0) {
                    if(getDemoMode()==1) {
                        MenuCanvas.mainMenuItems = new int[] {};
                        return;
                    }
                    MenuCanvas.itemCount++;
                    MenuCanvas.mainMenuItems = new int[] {};
                }

	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

	}

	/**
	 * Only stops level updates; the loop thread keeps repainting and polling keys.
	 */
	protected void pauseApp() {
		updating = false;
	}

	/**
	 * Runs on every start or resume: the canvas, font and screen size are refreshed each time, but
	 * loading text groups 2 and 9, resetting frameCount and starting the loop thread happen only
	 * on the first call, guarded by launched.
	 */
	protected void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(canvas);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = 11;
		canvas.refreshSize();

		appName    = getAppProperty("MIDlet-Name");
		appVersion = getAppProperty("MIDlet-Version");
		appVendor  = getAppProperty("MIDlet-Vendor");

		if (launched == 0) {
			loadTexts( new int[] {2, 9} );
			frameCount  = 0;
			launched    = 1;
			new Thread(this).start();
		}
	}

	/**
	 * Each pass targets 70 ms, about 14 frames per second, by yielding until destTime. An
	 * exception ends the current pass, is printed, and the inner loop restarts; the tenth such
	 * failure quits the MIDlet.
	 */
	public void run() {
		int badCount = 10;
		started = true;
		while (!destroyed) {
			try {
				while (!destroyed) {
					long destTime = System.currentTimeMillis() + 70;
					// In-game work for canvas state 8: trial timing, one transition step or level
					// update, and the overlay menu.
					if (MenuCanvas.state == 8) { // game
						// While the pause menu is up the sample point is moved to now, so the
						// accumulateTimer call below adds almost nothing for this frame.
						if (waiting) {
						    timerStart = System.currentTimeMillis();
						}
                                                // Running out of trial time releases the room's
                                                // images and any sound, clears the menu history and
                                                // switches the canvas to state 14.
                                                if(getDemoMode()>0 && timerRunning) {
                                                    accumulateTimer();
                                                    if(isTrialExpired()) {
                                                        backStack.removeAllElements();
                                                        waiting = false;
                                                        clearLevelItems(screenId);
                                                        stopSound();
                                                        if(pendingReload) {
                                                            releaseSound();
                                                            pendingReload = false;
                                                        }
                                                        if(getDemoMode()>0) {
                                                            MenuCanvas.setState(14);
                                                        }
                                                        else {
                                                            MenuCanvas.setState(3); // mainMenu
                                                        }
                                                    }
                                                }
						// The level only runs when updates are on and no dialog is showing; a
						// running transition takes the place of the level update for that frame.
						if (updating && !inDialog) {
							if (transition != 0) {
								updateTransition();
							} else {
								// Keys -7 or -799 with the level idle and no menu open: on screen
								// 0 they start a type 3 transition to the room stored in chapter,
								// elsewhere they open the pause menu. Keys -6 or -699 on screen 0
								// are passed on as key 53.
								if((canvas.pollKey() == -7 || canvas.pollKey() == -799) && !level.busy && level.selected == -1 && !menuOpen) {
									canvas.keyHandled = true;
									if (screenId == 0) {
										startTransition(chapter, (byte)3);
									}
									else {
										openMenu(0);
									}
								}
								if((canvas.pollKey() == -6 || canvas.pollKey() == -699) && !level.busy && level.selected == -1 && !menuOpen) {
									canvas.keyHandled = true;
									if (screenId == 0) {
										canvas.keyPressed(53);
									}
								}
								level.update();
							}
						}
						// Menu keys are handled every frame while a menu is open, even with level
						// updates switched off.
						if(menuOpen)
							updateMenu(false);
					}
					switch (MenuCanvas.state) {
					case 1:
						canvas.updateSplash();
						break;
					case 2:
						canvas.updateLogo();
						break;
					}
					// A queued request opens the pause menu once no transition runs or loading is
					// over. A menu already open is recorded in the saved fields so
					// handleMenuAction(4) can rebuild it; dialogPaused is cleared for openMenu and
					// then set, which keeps drawDialog from reading keys behind the menu.
					if (actionQueued && (transition == 0 || !scrolling) && MenuCanvas.state == 8) {
						if (!waiting) {
							if (menuOpen) {
								savedAction = menuKind;
								savedArg1 = menuArg;
								savedArg2 = menuArg2;
								savedRepeat = actionRepeats;
							}
							else {
								savedAction = -1;
							}
							backStack.removeAllElements();
							menuOpen = false;
							updating = true;
							actionQueue = null;
							dialogPaused = false;
							openMenu(0);
							dialogPaused = true;
						}
						actionQueued = false;
					}
					canvas.repaint();
					canvas.serviceRepaints();
					if (MenuCanvas.state == 2) {
						try {
							RecordStore.openRecordStore(saveName, false).closeRecordStore();
						}
						catch(Exception ex) {}
					}
					// Outside state 8 the canvas processes keys itself; in state 8 they are polled
					// by the code above, updateMenu and drawDialog.
					if (MenuCanvas.state != 8)
						canvas.processKeys();
					// Pushes the dialog auto-advance deadline back one frame for every frame the
					// pause menu stays open.
					if (waiting)
					    dialogTimeout++;
					// Sound requests made elsewhere are applied here on the loop thread:
					// pendingMusic plays one tune index, pendingReload stops and drops the current
					// Sound.
					if (pendingMusic != -1) {
						playSound(pendingMusic);
						pendingMusic = -1;
					}
					if (pendingReload) {
						stopSound();
						releaseSound();
						pendingReload = false;
					}
					// Yields at least once, then until the deadline; a pass that already took
					// longer than 70 ms continues immediately.
					do {
						Thread.yield();
					} while (System.currentTimeMillis() < destTime);
					frameCount++;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				if (--badCount <= 0) {
					quit();
				}
			}
		}
	}

	public final void quit() {
		destroyed = true;
		notifyDestroyed();
	}
	
	/**
	 * Maps a random 32-bit value onto 0..range-1 by multiplying its unsigned value by range and
	 * keeping the top 32 bits. Example: rand 0x80000000 (2147483648) with range 20 gives 20 * 2^31
	 * >> 32 = 10.
	 */
	static int randomScaled(int range) {
		long rand = random.nextInt() & 0xFFFFffffL;
		return (int)((rand * range) >> 32);
	}
	
	/**
	 * In-place bubble sort that stops after a pass without swaps; each pass moves the largest
	 * remaining value to position last, which then shrinks. A null array is ignored and a 0- or
	 * 1-element array needs no pass.
	 */
	static void sortIntArray(int [] elements) {
		if (elements == null) return;
		boolean again = true;
		int last = elements.length - 1;
		while (last > 0 && again) {
			again = false;
			for (int i = 0; i < last; ++i) {
				int a = elements[i];
				int b = elements[i+1];
				if (a > b) {
					elements[i]   = b;
					elements[i+1] = a;
					again = true;
				}
			}
			--last; // all elements after are now sorted
		}
	}

	/**
	 * Draws either the dialog card or the room map with the level over it, then the soft-key
	 * labels for the open menu or the room, and the saving notice last so it sits on top.
	 */
	public final void paintScreen(Graphics g) {
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		if (inDialog) {
			drawDialog(g);
		}
		else {
			int offX = 0, offY = 0;
			// A map larger than the screen is centred, then shifted by one and a half times half
			// the gap between half the map width and the hovered item's width, and clamped to the
			// map. Example: map 180 wide on a 128 screen gives ideal 26; a hovered width of 20
			// gives 35, then 52, so ideal becomes -26 and clamps to 0.
			if (mapWidth > MenuCanvas.screenWidth || mapHeight > MenuCanvas.screenHeight) {
				int ideal = (mapWidth - MenuCanvas.screenWidth) >> 1;
				int idealy = (mapHeight - MenuCanvas.screenHeight) >> 1;
				if (level != null && level.hovered != -1) {
					// Subtraction binds tighter than >>, so this is ((mapWidth >> 1) - width) >>
					// 1.
					int ofx = (mapWidth >> 1)  - level.widths[level.hovered]   >> 1;
					int ofy = (mapHeight >> 1) - level.heights[level.hovered] >> 1;
					int midX = (ofx * 6) >> 2;
					int midY = (ofy * 6) >> 2;
					ideal -= midX;
					idealy -= midY;
				}
				offX = Math.max(0, Math.min(ideal, mapWidth - MenuCanvas.screenWidth));
				offY = Math.max(0, Math.min(idealy, mapHeight - MenuCanvas.screenHeight));
			}
			if (mapImage != null) {
				g.setColor(0);
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				g.drawImage(mapImage, -offX, -offY, Graphics.TOP | Graphics.LEFT);
			}
			if (level != null)
				level.draw(g, offX, offY);
		}
		if (menuOpen) {
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setFont(font);
			// Soft-key labels depend on the menu kind; unlisted kinds get none and kind 21 shows
			// only the right-hand label.
			switch (menuKind) {
			case 0:
			case 2:
			case 14:
			case 18:
			case 20:
			case 21:
				if (menuKind != 21)
				MenuCanvas.normalFont.drawString(g, getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				MenuCanvas.normalFont.drawString(g, getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			case 1:
			case 3:
			case 4:
			case 5:
			case 9:
			case 11:
			case 13:
			case 15:
			case 16:
				MenuCanvas.normalFont.drawString(g, getText(524), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				break;
			case 10:
				MenuCanvas.normalFont.drawString(g, getText(524), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				MenuCanvas.normalFont.drawString(g, getText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}
			drawMenu(g);
		}
		else if (!inDialog && transition == 0 && MenuCanvas.state != 3) {
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setFont(font);
			if (hintShown) {
				MenuCanvas.normalFont.drawString(g, getText(522), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				MenuCanvas.normalFont.drawString(g, getText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
			}
			else if ((level.busy || level.selected != -1)) {
				MenuCanvas.normalFont.drawString(g, getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				MenuCanvas.normalFont.drawString(g, getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
			}
			else {
				if (screenId == 0)
					messageKey = 512;
				else
					messageKey = 525;
				if (screenId == 0 && level.hovered != -1 && level.kinds[level.hovered] == 17)
					MenuCanvas.normalFont.drawString(g, getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);							
				MenuCanvas.normalFont.drawString(g, getText(messageKey), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);				
			}
		}
		if (savingNow)
			MenuCanvas.drawText(g, getText(5388), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, 0xEBE2B3, 33);

	}

	/**
	 * Turning loading on restarts the progress thumb at the left edge; turning it off removes the
	 * full-screen fade and marks the canvas key as handled.
	 */
	public final void setScrolling(boolean isScrolling) {
		scrolling = isScrolling;
		if (scrolling) {
			scrollX = 0;
			return;
		}
		fadeColor = -1;
		canvas.keyHandled = true;
	}

	/**
	 * Paints the fade if set, then a 6 px bar along the bottom with a 20 px thumb at scrollX. Each
	 * call moves the thumb 3 px right; once past the screen width it restarts at -20 and slides in
	 * from the left. The clip is reset to the full screen afterwards.
	 */
	public final void drawScrollBar(Graphics g) {
		if (fadeColor != -1) {
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setColor(fadeColor);
			g.fillRect(0,0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		}
		int ofs = MenuCanvas.screenHeight - 6;
		g.setClip(0, ofs, MenuCanvas.screenWidth, 6);
		g.setColor(0);
		g.fillRect(0, ofs, MenuCanvas.screenWidth, 6);
		g.setColor(0xCDCDCD);
		g.fillRect(0, ofs+1, MenuCanvas.screenWidth, 4);
		g.setColor(0);
		g.fillRect(scrollX, ofs, 20, 6);
		g.setColor(0xFFFFFF);
		g.fillRect(scrollX + 1, ofs + 1, 18, 4);
		if (scrollX < MenuCanvas.screenWidth)
			scrollX += 3;
		else
			scrollX = -20;
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
	}

	/**
	 * Type 1 fills from the top down to transitionOffset with fillColor and adds eight 1 px lines
	 * up to 19 px below the edge, giving a ragged wipe. Type 2 shows the map and level above the
	 * edge and black below, plus eight random 1 px rows of map under the edge. Other types, or a
	 * missing mapImage, draw nothing.
	 */
	public final void drawTransition(Graphics g) {
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		if (mapImage == null) return;		
		switch (transition) {
		case 1:
			g.setColor(fillColor);
			g.fillRect(0, 0, MenuCanvas.screenWidth, transitionOffset);			
			for (int i = 0; i < 8; ++i) {
				int p = randomScaled(20);
				int o = transitionOffset + p;
				g.fillRect(0, o, MenuCanvas.screenWidth, 1);
				
			}
			break;
			
		case 2:
			g.setClip(0, transitionOffset, MenuCanvas.screenWidth, MenuCanvas.screenHeight - transitionOffset);
			g.setColor(0);
			g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setClip(0, 0, MenuCanvas.screenWidth, transitionOffset);
			g.drawImage(mapImage, MenuCanvas.screenWidth >> 1, mapHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

			if (level != null) {
				int ideal = (mapWidth - MenuCanvas.screenWidth) >> 1;
				int idealy = (mapHeight - MenuCanvas.screenHeight) >> 1;
				int offX = Math.max(0, Math.min(ideal, mapWidth - MenuCanvas.screenWidth));
				int offY = Math.max(0, Math.min(idealy, mapHeight - MenuCanvas.screenHeight));
				level.draw(g, offX, offY);
			}
			for (int i = 0; i < 8; ++i) {
				int p = randomScaled(20);
				int o = transitionOffset + p;
				g.setClip(0, o, MenuCanvas.screenWidth, 1);
				g.setColor(0);
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				g.drawImage(mapImage, MenuCanvas.screenWidth >> 1, mapHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		}
	}

	/**
	 * Records target and type; only type 2 does work here, loading the room synchronously with
	 * repaints before and between the steps. Other types are advanced frame by frame in
	 * updateTransition, which calls back here with type 2 when the load is due.
	 */
	public final void startTransition(int targetScreen, byte type) {
		transitionOffset = 0;
		pendingScreen = targetScreen;
		transition    = type;
		
		switch (type) {
		case 2:
			canvas.repaint();
			canvas.serviceRepaints();			
			enterLevel(targetScreen);
			canvas.repaint();
			canvas.serviceRepaints();
			setupLevelSprites();
			canvas.repaint();
			canvas.serviceRepaints();
			fadeColor = -1;
			break;
		}
	}

	/**
	 * Type 3 loads at offset 0 (the type 2 call switches transition to 2) and falls into the
	 * shared step; types 1 and 2 move 10 px per frame and finish once the edge passes screenHeight
	 * + 20. Example: on a 128 px screen the edge passes 148 after 15 frames, about one second.
	 */
	public final void updateTransition() {
		switch (transition) {
		// Swaps within one frame: unload, load, hotspots and onLevelExit all run before returning.
		case 4:
			resetLevel();
			enterLevel(pendingScreen);
			setupLevelSprites();
			onLevelExit();
			transition = 0;
			transitionOffset = 0;			
			break;

		// Counts transitionTimer down from 10 and loads on the frame it reaches 0, then resets it
		// to 10 for the next use.
		case 5:
			if (transitionTimer == 0) {
				resetLevel();
				startTransition(pendingScreen, (byte)2);
				transition = 0;					
				onLevelExit();
				transitionTimer = 10;
			}
			else {
				--transitionTimer;
			}
			break;
		case 3:
			if (transitionOffset == 0) {
				resetLevel();
				startTransition(pendingScreen, (byte)2);
			}
			// no break
			
		case 1:
		case 2:
			transitionOffset += 10;
			if (transitionOffset > MenuCanvas.screenHeight + 20) {
				if (transition == 1) {
					resetLevel();
					startTransition(pendingScreen, (byte)2);
				}
				else if (transition == 2) {
					onLevelExit();
					transition = 0;
				}			
				transitionOffset = 0;				
			}
			break;
		}
		
		// Once finished, loading mode ends and MenuCanvas.lastKey is set to Integer.MIN_VALUE, the
		// value updateMenu treats as no key.
		if (transition == 0) {
			setScrolling(false);
			MenuCanvas.lastKey = Integer.MIN_VALUE;
			canvas.keyHandled = true;
		}
	}

	/**
	 * The single open resource stream used by every static reader below; openResource replaces it
	 * and closeResource drops it, so only one file is read at a time.
	 */
	static InputStream resourceStream;

	/**
	 * Paths are absolute within the jar, such as "/arrays.bin" or "/" followed by a pack number.
	 */
	public static void openResource(String file) throws Exception {		
		resourceStream = instance.getClass().getResourceAsStream(file);
	}

	/**
	 * Close errors are ignored; the reference is dropped and a garbage collection requested.
	 */
	public static void closeResource() {
		try {
			resourceStream.close();
		}
		catch (Exception e) {}
		resourceStream = null;
		System.gc();
	}
	
	public static void skipResource(int count) throws Exception {
		resourceStream.skip(count);
	}

	/**
	 * Copies byte by byte until size bytes or end of stream and returns how many arrived; an
	 * IOException ends the copy with the count reached so far.
	 */
	public static int readResource(byte[] buffer, int offset, int size) throws Exception {
		int read = 0;
		try {
			while (read < size) {
				int value = resourceStream.read();
				if (value == -1) {
					break;
				}
				buffer[offset + read++] = (byte)value;
			}
		} catch(IOException ex) { }
		return read;
	}

	public static void clearResourceImage(int index) {
		Level.images[index] = null;
		resourceState[index] = -1;
	}
	/**
	 * Also forgets the open pack, so the next loadNextResource scans from slot 0 and opens the
	 * pack of the first pending slot.
	 */
	public static void markResourcePending(int index) {
		resourceState[index] = 0;
		currentResource = -1;
	}
	/**
	 * Loads every pending slot before returning; an exception stops the drain and leaves the
	 * remaining slots pending.
	 */
	public static void drainResources() {
		try {
			while (instance.loadNextResource() != -1) {}
		}
		catch (Exception e) {}
	}

	static int mapType;
	Graphics mapGraphics = null;	
	Level level;
	Image mapImage;
	static Image arrowUp, arrowDown;
	static Image arrowDownMenu, arrowUpMenu;
	int mapWidth, mapHeight;
	
	short [][] textRefs;
	String  [] texts;
	

	/**
	 * Decodes one pack entry into Level.images[index]. Slots 0 to 2 when mapType is not 0, and a
	 * few named slots in map types 1 and 3, go through Sprites.load with a part name and theme;
	 * all others use Image.createImage on the raw bytes.
	 */
	public final void loadImage(byte[] data, int length, int index) {
		int theme = 0;
		try {
			if ((index == 0 || index == 1 || index == 2) && mapType != 0) {
				String type = null;
				switch (index) {
				case 0:
					type = "ceiling";
					break;
				case 1:
					type = "floor";
					break;
				case 2:
					type = "walls";
					break;
				}
				// Map type 1 uses theme 1, type 2 theme 3, type 3 theme 2, any other type theme 0.
				switch (mapType) {
				case 1:
					theme = 1;
					break;
				case 2:
					theme = 3;
					break;
				case 3:
					theme = 2;
					break;
				}
				Level.images[index] = Sprites.load(new DataInputStream(new ByteArrayInputStream(data)), type, theme);
				
			}
			else {
				if (mapType == 1) {
					String type = null;
					switch (index) {
					case 32:
						type = "d_off_deadplant";
						break;
					case 33:
						type = "d_off_desk";
						break;
					case 36:
						type = "d_off_shelf1";
						break;
					case 37:
						type = "d_off_shelf2";
						break;
					}
					if (type != null) {
						Level.images[index] = Sprites.load(new DataInputStream(new ByteArrayInputStream(data)), type, 1);
					}
					else {
						Level.images[index] = Image.createImage(data, 0, length);						
					}
				}
				else if (mapType == 3) {
					String type = null;
					if (index == 40) type = "w_room_windowlight";
					if (type != null) {
						Level.images[index] = Sprites.load(new DataInputStream(new ByteArrayInputStream(data)), type, 1);					
					}
					else {
						Level.images[index] = Image.createImage(data, 0, length);												
					}
				}
				else {
					Level.images[index] = Image.createImage(data, 0, length);					
				}
			}
		}
		catch (Exception e) {

		}
		// A failed decode leaves the slot null but still clears its pending mark, so it is not
		// retried; while loading, each finished slot triggers a repaint.
		System.gc();
		resourceState[index] = -1;
		if (scrolling) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	// Loads at most one pending image; returns -1 once nothing is pending any more.
	public final synchronized int loadNextResource() throws Exception {
		// First phase: with no pack open, find the lowest pending slot that has pack info and open
		// that pack at entry 0.
		if (currentResource == -1) {
			for (int i = 0; i < resourceState.length && currentResource == -1; i++) {
				if (resourceState[i] == 0 && resourceInfo[i] > 0) {
					// Example: info 0x0305 gives pack 3, entry 5, read from the resource "/3".
					int pack = resourceInfo[i] >> 8 & 0xFF;
					currentResource = pack;
					try {
						openResource("/" + Integer.toString(pack));
					}
					catch (Exception e) {
						currentResource = -1;
						throw e;
					}
					resourceEntry = 0;
				}
			}
		}
		if (currentResource != -1) {
			// Second phase: walk the pack's entries in order, each a 32-bit size followed by that
			// many bytes. End of stream reads as -1, which closes the pack and returns 0 so the
			// caller comes back and opens the next pending pack. An entry wanted by a pending slot
			// is decoded and the call returns; otherwise its bytes are skipped.
			while (true) {
				int size = readInt32();
				if (size == -1) {
					currentResource = -1;
					closeResource();
					return 0;
				}
				for (int i = 0; i < resourceState.length; i++) {
					// A pending slot that already holds an image is dropped instead of reloaded,
					// except slots 0 to 2, which are read again whenever pending.
					if (resourceState[i] == 0 && Level.images[i] != null && i != 0 && i != 1 && i != 2) {
						resourceState[i] = -1;
						continue;
					}
					if (resourceState[i] == 0 && resourceInfo[i] > 0) {
						int pack = resourceInfo[i] >> 8 & 0xFF;
						int entry = resourceInfo[i] & 0xFF;
						// resourceEntry counts entries from the start of the pack and is advanced
						// for served and skipped entries alike, keeping it equal to the position
						// of the next size word.
						if (pack == currentResource && entry == resourceEntry) {
							byte[] data = new byte[size];
							readResource(data, 0, size);
							loadImage(data, size, i);
							resourceEntry++;
							return 0;
						}
					}
				}
				skipResource(size);
				resourceEntry++;
			}
		}
		return -1;
	}

	/**
	 * Draws a line-art floor plan on mapImage for map types 4 to 7: types 4 and 6 get two columns
	 * of three 35 px cells between y 8 and 116 with the label "1", other types two columns of two
	 * cells between y 27 and 100 with the label "2". Each type shades its own 33 px cells and
	 * stamps fixed image slots, which buildMap has loaded first; anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	final void drawFloorPlan() {
		mapGraphics.setColor(0x797C7E);
		switch (mapType) {
		case 4:
		case 6:
			for (int i = 0; i < 4; ++i) {			
				mapGraphics.drawLine(11+i*35, 11, 11+i*35, 114);
				mapGraphics.drawLine(12+i*35, 11, 12+i*35, 114);
				mapGraphics.drawLine(11, 9+i*35, 47, 9+i*35);
				mapGraphics.drawLine(11, 10+i*35, 47, 10+i*35);
				mapGraphics.drawLine(81, 9+i*35, 117, 9+i*35);
				mapGraphics.drawLine(81, 10+i*35, 117, 10+i*35);			
			}
			mapGraphics.drawLine(10, 8, 10, 116);
			mapGraphics.drawLine(10, 8, 118, 8);
			mapGraphics.drawLine(118, 116, 10, 116);
			mapGraphics.drawLine(118, 116, 118, 8);
			if (mapType == 4) {
				int oldColor = mapGraphics.getColor();
				mapGraphics.setColor(0xD3CAC0);
				mapGraphics.fillRect(13, 81, 33, 33);
				mapGraphics.fillRect(83, 11, 33, 33);
				mapGraphics.fillRect(83, 46, 33, 33);
				mapGraphics.setColor(oldColor);
			}
			else if (mapType == 6) {
				int oldColor = mapGraphics.getColor();
				mapGraphics.setColor(0xD3CAC0);
				mapGraphics.fillRect(13, 11, 33, 33);
				mapGraphics.fillRect(13, 46, 33, 33);
				mapGraphics.fillRect(13, 81, 33, 33);
				mapGraphics.fillRect(83, 11, 33, 33);
				mapGraphics.fillRect(83, 46, 33, 33);
				mapGraphics.setColor(oldColor);				
			}
			mapGraphics.fillRect(45, 11+12, 4, 12);
			mapGraphics.fillRect(45, 11+48, 4, 12);
			mapGraphics.fillRect(45, 11+85, 4, 12);

			mapGraphics.fillRect(80, 11+12, 4, 12);
			mapGraphics.fillRect(80, 11+48, 4, 12);
			mapGraphics.fillRect(80, 11+85, 4, 12);
			
			mapGraphics.drawImage(Level.images[23], 57, 13, 20);
			mapGraphics.drawImage(Level.images[30], 89, 85+11, 20);
			mapGraphics.drawImage(Level.images[60], 89+3, 76+11, 20);
			mapGraphics.drawImage(Level.images[25], 63+11, 85+11, 20);

			if (mapType == 6) {
				mapGraphics.drawImage(Level.images[26], 43, 19, 20);
				mapGraphics.drawImage(Level.images[26], 43, 55, 20);
				mapGraphics.drawImage(Level.images[26], 43, 92, 20);
				
				mapGraphics.drawImage(Level.images[26], 78, 19, 20);
				mapGraphics.drawImage(Level.images[26], 78, 55, 20);
			}
			else {
				mapGraphics.drawImage(Level.images[27], 15, 59, 20);
				mapGraphics.drawImage(Level.images[27], 15, 23, 20);
				mapGraphics.drawImage(Level.images[25], 39, 23, 20);
				mapGraphics.drawImage(Level.images[25], 39, 59, 20);
				mapGraphics.drawImage(Level.images[26], 43, 92, 20);
				mapGraphics.drawImage(Level.images[26], 78, 19, 20);
				mapGraphics.drawImage(Level.images[26], 78, 55, 20);				
			}
			mapGraphics.setColor(0);
			mapGraphics.drawString("1", 1, 1, Graphics.TOP | Graphics.LEFT);
			break;

		default:
			for (int i = 0; i < 3; ++i) {			
				mapGraphics.drawLine(11+i*35, 30, 11+i*35, 99);
				mapGraphics.drawLine(12+i*35, 30, 12+i*35, 99);
				mapGraphics.drawLine(11, 28+i*35, 47, 28+i*35);
				mapGraphics.drawLine(11, 29+i*35, 47, 29+i*35);
				mapGraphics.drawLine(81, 28+i*35, 117, 28+i*35);
				mapGraphics.drawLine(81, 29+i*35, 117, 29+i*35);			
			}
			mapGraphics.drawLine(116, 30, 116, 99);
			mapGraphics.drawLine(117, 30, 117, 99);
			mapGraphics.drawLine(10, 27, 10, 100);
			mapGraphics.drawLine(10, 27, 118, 27);
			mapGraphics.drawLine(118, 100, 10, 100);
			mapGraphics.drawLine(118, 100, 118, 27);
			if (mapType == 5) {
				int oldColor = mapGraphics.getColor();
				mapGraphics.setColor(0xD3CAC0);
				mapGraphics.fillRect(83, 30, 33, 33);
				mapGraphics.fillRect(13, 30, 33, 33);
				mapGraphics.fillRect(13, 65, 33, 33);
				mapGraphics.setColor(oldColor);				
			}
			else if (mapType == 7) {
				int oldColor = mapGraphics.getColor();
				mapGraphics.setColor(0xD3CAC0);
				mapGraphics.fillRect(83, 65, 33, 33);
				mapGraphics.setColor(oldColor);				
			}
			mapGraphics.fillRect(45, 39, 4, 12);
			mapGraphics.fillRect(45, 77, 4, 12);
			
			mapGraphics.fillRect(80, 39, 4, 12);
			mapGraphics.fillRect(80, 77, 4, 12);
			
			mapGraphics.drawImage(Level.images[23], 57, 32, 20);
			if (mapType == 7) {
				mapGraphics.drawImage(Level.images[28], 16, 75, 20);
				mapGraphics.drawImage(Level.images[28], 16, 38, 20);
				mapGraphics.drawImage(Level.images[28], 88, 39, 20);

				mapGraphics.drawImage(Level.images[25], 41, 39, 20);
				mapGraphics.drawImage(Level.images[25], 41, 77, 20);
			}
			if (mapType == 7) {
				mapGraphics.drawImage(Level.images[26], 78, 73, 20);
				mapGraphics.drawImage(Level.images[25], 76, 39, 20);
				mapGraphics.drawImage(Level.images[25], 41, 77, 20);
			}
			else {		
				mapGraphics.drawImage(Level.images[26], 78, 35, 20);
				mapGraphics.drawImage(Level.images[26], 43, 73, 20);
				mapGraphics.drawImage(Level.images[26], 43, 35, 20);
				
				mapGraphics.drawImage(Level.images[25], 76, 77, 20);
				mapGraphics.drawImage(Level.images[29], 91, 75, 20);
			}
			mapGraphics.setColor(0);
			mapGraphics.drawString("2", 1, 1, Graphics.TOP | Graphics.LEFT);
			break;
		}		
	}
	/**
	 * Marks the background slots each map type needs, sizes and clears mapImage, loads every
	 * pending slot (including those marked by enterLevel) and paints the room. Types 4 to 8 are
	 * screen-wide, the rest 180 px; all are 128 px high. Types 4 to 7 are filled white except the
	 * right 52 columns, the others black, with the right 52 columns taken from a separately filled
	 * image.
	 */
	final void buildMap() {
		mapImage = null;
		if (mapType == 10 || mapType == 11 || mapType == 12) {
			markResourcePending(3);
			markResourcePending(4);
			markResourcePending(5);
			markResourcePending(6);
			markResourcePending(7);
		}		
		else if (mapType == 9) {
			markResourcePending(3);
			markResourcePending(5);
			markResourcePending(6);
			markResourcePending(7);
		}
		else if ((mapType != 4) && (mapType != 5) && (mapType != 6) && (mapType != 7) && (mapType != 8)) {
			markResourcePending(0);
			markResourcePending(1);
			markResourcePending(2);
		}

		if (mapType == 4 || mapType == 5 || mapType == 6 || mapType == 7 || mapType == 8) {
			mapWidth  = MenuCanvas.screenWidth;
			mapHeight = 128;			
		}
		else {
			mapWidth  = 180;
			mapHeight = 128;			
		}
		mapImage = Image.createImage(mapWidth, mapHeight);
		mapGraphics = mapImage.getGraphics();
		if (mapType == 6 || mapType == 7 || mapType == 4 || mapType == 5) {
			mapGraphics.setColor(0xFFFFFF);
		}
		else {
			mapGraphics.setColor(0x000000);
			mapGraphics.setClip(0, 0, mapWidth, mapHeight);
			
			Image i = Image.createImage(52, 128);
			Graphics g = i.getGraphics();
			g.fillRect(0, 0, i.getWidth(), i.getHeight());
			mapGraphics.drawImage(i, mapWidth - i.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		}
		mapGraphics.fillRect(0, 0, mapWidth - 52, mapHeight);

		// Map type 8 keeps the blank image and loads nothing.
		if (mapType == 8) return;
		
		// All slots marked so far are loaded here, synchronously, before any of them is drawn.
		drainResources();
		if (mapType == 6 || mapType == 7 || mapType == 4 || mapType == 5) {
			drawFloorPlan();
		}
		else {
			if (mapType == 8) {
				mapGraphics.drawImage(Level.images[5], 10, 41, Graphics.TOP | Graphics.LEFT);				

				mapGraphics = null;
				mapImage = mirrorHorizontal(mapImage);
				mapGraphics = mapImage.getGraphics();
				mapGraphics.drawImage(Level.images[1], -39, 95, Graphics.TOP | Graphics.LEFT);				
				mapGraphics.drawImage(Level.images[62], -6, 54, Graphics.TOP | Graphics.LEFT);
			}
			else if (mapType == 9) {
				// Type 9: the slot 3 layer is drawn, the whole image flipped top to bottom, and
				// the remaining layers, slot 3 included again, drawn upright on top.
				mapGraphics.drawImage(Level.images[3],   0, 0, Graphics.TOP | Graphics.LEFT);

				mapGraphics = null;
				mapImage = mirrorVertical(mapImage);
				mapGraphics = mapImage.getGraphics();
				mapGraphics.drawImage(Level.images[5],  20,  38, Graphics.TOP | Graphics.LEFT);				
				mapGraphics.drawImage(Level.images[6],   0,  29, Graphics.TOP | Graphics.LEFT);
				mapGraphics.drawImage(Level.images[7], 124,  41, Graphics.TOP | Graphics.LEFT);

				mapGraphics.drawImage(Level.images[3],   0, 0, Graphics.TOP | Graphics.LEFT);
				
				mapGraphics.drawImage(Level.images[61],  96, 45, Graphics.TOP | Graphics.LEFT);
				mapGraphics.drawImage(Level.images[61],  41, 43, Graphics.TOP | Graphics.LEFT);
				mapGraphics.drawImage(Level.images[59],   0, 82, Graphics.TOP | Graphics.LEFT);
				mapGraphics.drawImage(Level.images[60], 143, 66, Graphics.TOP | Graphics.LEFT);
				mapGraphics.drawImage(Level.images[58], 112, 73, Graphics.TOP | Graphics.LEFT);
			}
			else {
				if (mapType == 10 || mapType == 11 || mapType == 12) {
					mapGraphics.drawImage(Level.images[5],  24, 39, Graphics.TOP | Graphics.LEFT);				
					mapGraphics.drawImage(Level.images[3],   1, 0, Graphics.TOP | Graphics.LEFT);
					mapGraphics.drawImage(Level.images[6],   0, 33, Graphics.TOP | Graphics.LEFT);
					mapGraphics.drawImage(Level.images[7], 125, 42, Graphics.TOP | Graphics.LEFT);
					mapGraphics.drawImage(Level.images[4],   0, 93, Graphics.TOP | Graphics.LEFT);
					mapGraphics.drawImage(Level.images[62], 67, 51, Graphics.TOP | Graphics.LEFT);
					if (mapType == 12) {
						mapGraphics.drawImage(Level.images[65], 40,  62, Graphics.TOP | Graphics.LEFT);
						mapGraphics.drawImage(Level.images[64], 82,  98, Graphics.TOP | Graphics.LEFT);
					}
				}
				else {
					// Default layout: slots 0, 1 and 2 form the base; for map types 1 to 3 that
					// base is then mirrored left to right, so only layers drawn before the flip
					// appear reversed.
					mapGraphics.drawImage(Level.images[0],   0,  0, Graphics.TOP | Graphics.LEFT);
					mapGraphics.drawImage(Level.images[1],   0, 95, Graphics.TOP | Graphics.LEFT);
					mapGraphics.drawImage(Level.images[2],   0, 22, Graphics.TOP | Graphics.LEFT);

					switch (mapType) {
					case 1:
						mapGraphics.drawImage(Level.images[33],   0, 73, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[36], 82, 56, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[37], 133, 33, Graphics.TOP | Graphics.LEFT);
						mapGraphics.drawImage(Level.images[32],  0, 68, Graphics.TOP | Graphics.LEFT);				
						break;
					}

					if (mapType == 1 || mapType == 2 || mapType == 3) {
						mapGraphics = null;
						mapImage = mirrorHorizontal(mapImage);
						mapGraphics = mapImage.getGraphics();
					}
					
					switch (mapType) {
					case 0:
						mapGraphics.drawImage(Level.images[32], 70, 72, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[33],  0, 73, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[36], 82, 56, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[37], 133, 33, Graphics.TOP | Graphics.LEFT);
						mapGraphics.drawImage(Level.images[38],  24, 58, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[39],  65, 36, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[40],  58, 24, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[31],  52, 74, Graphics.TOP | Graphics.LEFT);					
						break;
						
					case 1:
						mapGraphics.drawImage(Level.images[42], 99, 80, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[43], 0, 66, Graphics.TOP | Graphics.LEFT);				
						break;
							
					case 2:
						mapGraphics.drawImage(Level.images[45], 132, 64, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[46], 81, 0, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[47], 55, 77, Graphics.TOP | Graphics.LEFT);
						mapGraphics.drawImage(Level.images[51], 5, 72, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[50], 29, 46, Graphics.TOP | Graphics.LEFT);
						break;
					
					case 3:
						mapGraphics.drawImage(Level.images[52], 0, 82, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[53], 115, 96, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[54], 132, 71, Graphics.TOP | Graphics.LEFT);				

						mapGraphics.drawImage(Level.images[55], 1, 38, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[56], 33, 38, Graphics.TOP | Graphics.LEFT);				
						mapGraphics.drawImage(Level.images[57], 90, 48, Graphics.TOP | Graphics.LEFT);				
						break;
					}
				}
			}
		}
		// The Graphics is dropped once drawing ends; drawFloorPlan uses mapGraphics, so it can
		// only run inside buildMap.
		mapGraphics = null;
	}
	
	/**
	 * Mirrors left to right one column at a time: with the clip on column i the source is drawn at
	 * x = 2i + 1 - w, which puts source column w - 1 - i there. Example: w = 180 and i = 0 draws
	 * at -179, so source column 179 lands in column 0. Costs one drawImage per column.
	 */
	static Image mirrorHorizontal(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();
		Image newImage = Image.createImage(w, h);
		Graphics g = newImage.getGraphics();
		for (int i = 0; i < w; ++i) {
			g.setClip(i, 0, 1, h);
			g.drawImage(image, 0 - (w - 2 * (i + 1)) - 1, 0, 0);
		}
		return newImage;
	}

	/**
	 * Same technique per row: row i receives source row h - 1 - i.
	 */
	static Image mirrorVertical(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();
		Image newImage = Image.createImage(w, h);
		Graphics g = newImage.getGraphics();
		for (int i = 0; i < h; ++i) {
			g.setClip(0, i, w, 1);
			g.drawImage(image, 0, 0 - (h - 2 * (i + 1)) - 1, 0);
		}
		return newImage;
	}

	/**
	 * Searches array[offset .. offset + count - 1] from the end and returns the last index holding
	 * toFind, or -1; count 0 returns -1 without reading.
	 */
	static int lastIndexOf(int [] array, int offset, int count, int toFind) {
		int max = offset + count - 1;
		for (int i = max; i >= offset; --i) {
			if (toFind == array[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces all loaded texts with those used by the requested groups (null means every group).
	 * The _vincent.bin file lists per group the text numbers it uses; wanted numbers go into
	 * textRefs and v. The _txt.bin file holds the texts in readUTF format, so unwanted ones are
	 * skipped by their 2-byte length, and reading stops once v is empty.
	 */
	final void loadTexts(int [] groups) {
		textRefs = null;
		texts = null;
		System.gc();
		// The caller's array is sorted in place.
		sortIntArray(groups);
		try {
			Vector v = new Vector();
			DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(localeSuffix + "_vincent.bin"));
			int groupCount = is.readUnsignedByte();
			textRefs = new short[groupCount][];
			int progressPeriod = groupCount / 5;
			for (int i = 0; i < groupCount; ++i) {
				int amount = is.readUnsignedByte();
				// Example: groups {2, 9} keeps those two groups and skips every other group's
				// entries at 2 bytes each (amount << 1).
				if (groups == null || lastIndexOf(groups, 0, groups.length, i) != -1) {
					textRefs[i] = new short[amount];
					for (int j = 0; j < amount; ++j) {
						short value = is.readShort();
						textRefs[i][j] = value;
						v.addElement(new Short(value));
					}
				}
				else {
					is.skip(amount << 1);					
				}
				if (scrolling && (i % progressPeriod) == 0) {
					canvas.repaint();
					canvas.serviceRepaints();					
				}
			}
			is.close();
			is = new DataInputStream(this.getClass().getResourceAsStream(localeSuffix + "_txt.bin"));
			int textCount = is.readInt();
			texts = new String[textCount];
			progressPeriod = textCount / 15;
			for (int i = 0; i < textCount; ++i) {
				if (v.size() == 0) break;
				// Each wanted text removes one matching entry from v; a number listed twice leaves
				// one copy behind, and the scan then runs to the end of the file.
				if (v.removeElement(new Short((short)i))) {
					texts[i] = is.readUTF();
				}
				else {
					is.skip(is.readUnsignedShort());
				}
				if (scrolling && (i % progressPeriod) == 0) {
					canvas.repaint();
					canvas.serviceRepaints();					
				}
			}
			is.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A reference holds a group in bits 8-15 and a position in bits 0-7; textRefs turns it into a
	 * text number. Example: 0x0203 reads textRefs[2][3]. Returns "-" before any texts are loaded
	 * and "---" when that text slot is empty.
	 */
	final String getText(int reference) {
		int a = (reference >> 8) & 0xFF;
		int b =  reference       & 0xFF;
		String text;
		if (texts == null)
			text = "-";
		else if ((text = texts[textRefs[a][b]]) == null)
			text = "---";
		return text;
	}

	/**
	 * Replaces only the first occurrence; when the pattern is absent the same String object is
	 * returned, which wrapTextWithFont relies on to end its loop.
	 */
	public static String replaceFirst(String original, String pattern, String repl) {
		int p = original.indexOf(pattern);
		if (p > -1) {
			original = original.substring(0, p) + repl + original.substring(p + pattern.length());
		}
		return original; 
	}		
	/**
	 * Selects the break-character set and splitting strategy by locale and returns a hyphenated
	 * head of text that fits maxWidth, or text itself when no split fits.
	 */
	private static String breakLineWithFont(String text, int maxWidth, Font font)
		{
			if(localeSuffix.equals("")) {
				wordBreakChars = wordBreakChars1;
				return breakAtChars(text,maxWidth);
			}
			if(localeSuffix.equals("")){
				wordBreakChars = wordBreakChars2;
				return breakAtChars(text, maxWidth);
			}
			if(localeSuffix.equals("")){
				wordBreakChars = wordBreakChars3;
				return breakAtChars(text, maxWidth);
			}
			if(localeSuffix.equals("")) {
				wordBreakChars = wordBreakChars4;
				return breakAtPunctuation(text, maxWidth);
			}
			if(localeSuffix.equals("")) {
				wordBreakChars = wordBreakChars5;
				return breakAtWordGap(text, maxWidth);
			}
			wordBreakChars = "";
			return breakAtChars(text, maxWidth);
		}


	/**
	 * Tries each split after a break character that is followed by a non-break one, measuring the
	 * head plus "-"; keeps the longest head that fits and stops at the first that does not, since
	 * heads only grow. Splits run from position 1 to length - 3, so at least two characters stay
	 * behind.
	 */
	private static String breakAtChars(String text, int maxWidth)
		{
			int limit = text.length()-2;
			String lastGoodSplit = "";
			String lastTry = null;
			for(int i=1; i<limit; i++)
				if((wordBreakChars.indexOf(text.charAt(i))!=-1) && (wordBreakChars.indexOf(text.charAt(i+1))==-1))
				{
					lastTry = new StringBuffer().append(text.substring(0, i+1)).append("-").toString();
					if(TextFont.stringWidth(lastTry, MenuCanvas.currentFont)<=maxWidth)
					{
						lastGoodSplit = lastTry;
						i++;
					} else
					{
						break;
					}
				}

			if("".equals(lastGoodSplit))
			{
				return text;
			} else
			{
				return lastGoodSplit;
			}
		}

	/**
	 * Splits between two non-break characters instead. When the character after the split point is
	 * l, L, r or R the head ends one character earlier. After a fitting split the scan jumps past
	 * the current run of non-break characters, so each run offers at most one candidate.
	 */
	private static String breakAtPunctuation(String text, int maxWidth)
		{
			int limit = text.length()-1;
			String lastGoodSplit = "";
			String lastTry = null;
			for(int i=0; i<limit; i++)
				if(wordBreakChars.indexOf(text.charAt(i))==-1)
				{
					if(wordBreakChars.indexOf(text.charAt(i+1))==-1)
					{
						if(text.charAt(i+1) == 'l' || text.charAt(i+1) == 'L' || text.charAt(i+1) == 'r' || text.charAt(i+1) == 'R')
						{
							lastTry = new StringBuffer().append(text.substring(0, i)).append("-").toString();
						} else
						{
							lastTry = new StringBuffer().append(text.substring(0, i+1)).append("-").toString();
						}
						if(TextFont.stringWidth(lastTry, MenuCanvas.currentFont)<=maxWidth)
						{
							lastGoodSplit = lastTry;
							for(i+=2; i<limit && wordBreakChars.indexOf(text.charAt(i))==-1; i++);
						} else
						{
							break;
						}
					} else
					{
						i++;
					}
				}

			if("".equals(lastGoodSplit))
			{
				return text;
			} else
			{
				return lastGoodSplit;
			}
		}

	/**
	 * Same scheme as breakAtPunctuation, but starting at position 1, leaving at least two
	 * characters, and skipping any character pair found in the literal exclusion string.
	 */
	private static String breakAtWordGap(String text, int maxWidth)
		{
			int limit = text.length()-2;
			String lastGoodSplit = "";
			String lastTry = null;
			for(int i=1; i<limit; i++)
				if(wordBreakChars.indexOf(text.charAt(i))==-1)
				{
					if(wordBreakChars.indexOf(text.charAt(i+1))==-1)
					{
						if("".indexOf(text.substring(i, i+2))==-1)
						{
							lastTry = new StringBuffer().append(text.substring(0, i+1)).append("-").toString();
							if(TextFont.stringWidth(lastTry, MenuCanvas.currentFont)<=maxWidth)
							{
								lastGoodSplit = lastTry;
								for(i+=2; i<limit && wordBreakChars.indexOf(text.charAt(i))==-1; i++);
							} else
							{
								break;
							}
						}
					} else
					{
						i++;
					}
				}

			if("".equals(lastGoodSplit))
			{
				return text;
			} else
			{
				return lastGoodSplit;
			}
		}

    public static final String wordBreakChars1 = new StringBuffer().append("")
            .append(String.valueOf(new char[] {})).toString();
    public static final String wordBreakChars2 = new StringBuffer().append("")
            .append(String.valueOf(new char[] {})).toString();
    public static final String wordBreakChars3 = new StringBuffer().append("")
            .append(String.valueOf(new char[] {})).toString();
    public static final String wordBreakChars4 = new StringBuffer().append("")
            .append(String.valueOf(new char[] {})).toString();
    public static final String wordBreakChars5 = new StringBuffer().append("")
            .append(String.valueOf(new char[] {})).toString();
    /**
     * Break-character set read by the three break helpers; breakLineWithFont assigns it before
     * each call.
     */
    private static String wordBreakChars;
    public static String[] wrapText(String text, int maxWidth) {
		return wrapTextWithFont(text, maxWidth, font);
	}

	/**
	 * Splits text into lines no wider than maxWidth, measured with MenuCanvas.currentFont. Each
	 * '^' becomes a forced line break, and '+' turns into a space only after splitting, so it
	 * joins words that must share a line. Tokens end just after the first space, '/' or newline
	 * and keep that delimiter.
	 */
	public static String[] wrapTextWithFont(String text, int maxWidth, Font font) {
		String last = text;
		while (true) {
			text = replaceFirst(text, "^", "\n");
			// Identity test: replaceFirst hands back the same object once no '^' remains.
			if (text == last) {
				break;
			}
			last = text;
		}
		if (TextFont.stringWidth(text, MenuCanvas.currentFont) <= maxWidth && text.indexOf('\n') == -1) {
			return new String[] { text.replace('+', ' ') };
		}

		Vector vector = new Vector();
		String line   = "";
		String token  = null;
			
		// Example: "ab cd" where only "ab " fits: "ab " is taken, "cd" does not fit, so "ab" is
		// emitted and "cd" starts the next line; a token that does not fit is not consumed.
		// Emitted lines are trimmed and a kept newline becomes a space.
		while (text.length() > 0) {
			int pos =  text.indexOf(' ');
			int end = -1;
			int p = text.indexOf('/');
			if (p != -1 && (p < pos || pos == -1)) {
				pos = p;
			}
			end = text.indexOf('\n');
			boolean forceNewLine = false;
			if (end != -1 && (end < pos || pos == -1)) {
				pos = end;
				forceNewLine = true;
			}
			if (pos != -1) {
				token = text.substring(0, pos + 1);
			}
			else token = text;
			token = token.replace('+', ' ');
			int lineWidth    = TextFont.stringWidth(line, MenuCanvas.currentFont);
			int wrappedWidth = TextFont.stringWidth(token, MenuCanvas.currentFont);
			if (lineWidth + wrappedWidth > maxWidth) {
				// A single token wider than the line is hyphenated; text advances by the head
				// length minus one because the added hyphen is not in the source.
				if (line.length() == 0) {
					line = breakLineWithFont(token, maxWidth, font);
					text = text.substring(line.length() - 1);
				}				
				forceNewLine = true;
			}
			else {
				line = line + token;
				text = text.substring(token.length());
			}
			if (forceNewLine || text.length() == 0) {
				vector.addElement(line.replace('\n', ' ').trim());
				line = "";
			}
		}
		String[] wrappedText;
		// Text mode appends three null slots after the lines and clears the flag, so it affects
		// one call only.
		if (MenuCanvas.textMode) {
			wrappedText = new String[vector.size() + 3];
			MenuCanvas.textMode = false;
		}
		else
			wrappedText = new String[vector.size()];
		vector.copyInto(wrappedText);
		return wrappedText;
	}

	final void setTextMessage(int textId) {
		setMessage(getText(textId));
	}

	/**
	 * Starts a fresh menu: items, heights, scroll and selection are reset and text, if given, is
	 * wrapped into the header lines above the rows. Must precede adding rows, since it replaces
	 * menuItems.
	 */
	final void setMessage(String text) {
		menuItems = new Vector();
		menuContentHeight = 0;
		menuTargetOffset = 0;
		menuDrawOffset = 0;
		menuSelection = 0;
		menuHasAction = false;
		menuSelectedAction = -1;
		menuHeight = 0;
		menuFooterHeight = 0;
		menuBlinkTimer = 0;
		menuBlinkOn = true;		
		if (text != null) {
			menuTextLines = wrapText(text, MenuCanvas.screenWidth);
		}
		else {
			menuTextLines = null;
		}
	}

	/**
	 * Pages waiting in the open menu: each entry is an int[] whose first element is the header
	 * text reference (-1 for none) and the rest body references. The head is the page on screen;
	 * confirm or back removes it and shows the next.
	 */
	Vector       actionQueue;
	int          menuKind;
	int          menuArg, menuArg2, actionRepeats;
	/**
	 * Snapshot of a menu interrupted by the pause menu; handleMenuAction(4) rebuilds it from these
	 * and replays savedRepeat confirm presses.
	 */
	int          savedAction, savedArg1, savedArg2, savedRepeat = 0;
	/**
	 * Menu history as Long values: handleMenuAction(4) drops the top entry and reopens the one
	 * below, decoding (l >> 24) & 0xFFFF as kind, (l >> 16) & 0xFFFF as argument and the low 16
	 * bits as second argument.
	 */
	Vector       backStack = new Vector();	

	/**
	 * The queue is created on demand; null means no pages are pending.
	 */
	final void queueAction(int[] action) {
		if (actionQueue == null) actionQueue = new Vector();
		actionQueue.addElement(action);
	}

	final void queueActionPair(int a, int b) {
		queueAction(new int[] { a, b });
	}

	/**
	 * Shows the head page without removing it: the header through setMessage, then each body
	 * reference as a row with no action. Needs a non-empty queue.
	 */
	final void showNextAction() {
		int [] action = (int [])actionQueue.firstElement();
		int ref = action[0];
		if (ref != -1)
			setTextMessage(ref);
		else
			setMessage(null);
		for (int i=1; i<action.length; ++i) {
			appendText(action[i]);
		}
	}

	/**
	 * Example: "<VALUE> found" with storyCounters[5] = 3 becomes "3 found"; p + 7 skips the
	 * seven-character tag, and only the first tag is replaced.
	 */
	final void appendText(int id) {
		String text = getText(id);
		int p = text.indexOf("<VALUE>");
		if (p != -1) {
			text = text.substring(0, p) + String.valueOf(storyCounters[5]) + text.substring(p+7, text.length());
		}
		addMenuItem(-1, text);
	}

	final void addContent(Object object) {
		addMenuItem(-1, object);
	}

	/**
	 * Page tables for menu kinds 10 and 11, one row per argument, each a flat list of header/body
	 * reference pairs; menuTableB is filled by loadTables as table 0. pendingLevel is the dialog
	 * started when a kind 11 menu closes.
	 */
	static int [][] menuTableA;
	static int [][] menuTableB;
	static int pendingLevel;
	
	/**
	 * Adds a selectable row at once; only queueAction and queueActionPair touch actionQueue.
	 */
	final void queueTextAction(int action, int textId) {
		addMenuItem(action, getText(textId));
	}

	/**
	 * Stores each row as Object[] {desc, content}, desc being {0 text or 1 image, action, row
	 * height[, image width]}. Text wraps to screenWidth - 8 and every line becomes its own row
	 * sharing desc, so all lines of an entry carry its action and highlight together. Example:
	 * lineHeight 11 gives 12 px rows, so a three-line entry adds 36 px. menuHeight is capped at
	 * menuMaxHeight; the first row's action becomes the selection.
	 */
	final void addMenuItem(int action, Object content) {
		int [] desc = null;
		menuHasAction |= (action != -1);
		if (menuItems.size() == 0) menuSelectedAction = action;
		int numLines = 1;
		if (content instanceof String) {
			desc = new int[] { 0, action, lineHeight + 1 };
			String [] wrappedText = wrapText((String)content, MenuCanvas.screenWidth - 8);
			for (int i = 0; i < wrappedText.length; ++i) {
				menuItems.addElement(new Object[] { desc, wrappedText[i] });
			}
			numLines = wrappedText.length;
		}
		else if (content instanceof Image || content.getClass().getName().indexOf("Image") > -1) {
			desc = new int[] { 1, action, ((Image)content).getHeight() + 3, ((Image)content).getWidth() };
			menuItems.addElement(new Object[] { desc, content });
		}
		if (desc != null) {
			menuContentHeight = menuContentHeight + desc[2] * numLines;
			menuHeight = menuHeight + desc[2] * numLines;
			menuHeight = Math.min(menuHeight, menuMaxHeight);
		}
	}
	
	/**
	 * Handles one key for the open menu, then recomputes the scroll target; opening = true skips
	 * the keys and only lays out. Back pops pages or goes back, confirm pops pages or runs the
	 * selected action, and up/down move the selection, wrapping only in selectable menus with more
	 * than two rows.
	 */
	final void updateMenu(boolean opening) {
		int lastKey = canvas.pollKey();
		if (!opening) {
			switch (lastKey) {
			case -799:
			case -7:
				// Back is ignored for kinds 1, 3, 4, 5, 9, 11, 13, 15 and 16, which react only to
				// the confirm keys.
				if (menuKind != 1 && menuKind != 3 && menuKind != 4 && menuKind != 5 && menuKind != 9
						&& menuKind != 13 && menuKind != 15 && menuKind != 16 && menuKind != 11) {
					// Kind 10 drops history and pages first, so back closes it through the back
					// action and then lets onNoAction check its story condition.
					if (menuKind == 10) {
						backStack.removeAllElements();
						actionQueue = null;
						onNoAction();						
					}
					if (actionQueue != null) {
						actionQueue.removeElementAt(0);
						if (!actionQueue.isEmpty()) {
							showNextAction();
							showMenu(menuKind);
							opening = true;
							break;
						}
						actionQueue = null;
					}
					// With no pages left, back on any kind but 2 runs the back action; kind 2
					// closes directly when the history is empty.
					if (menuKind != 2) {
						handleMenuAction(4);
					}
					else if (backStack.size() == 0) {
						menuOpen = false;
						menuKind = -1;
						updating = true;
						actionQueue = null;
						dialogPaused = false;
					}
				}
				canvas.keyHandled = true;
				return;
			case -699:
			case -599:
			case -6:
			case -5:
			case 53:
				if (menuKind == 21) {
					return;
				}
				// Confirm acts when the highlighted row has an action, or when no row has one (a
				// plain text page). Presses on kinds 10 and 11 are counted so a rebuilt menu can
				// be advanced to the same page.
				if (menuHasAction && menuSelectedAction != -1 || !menuHasAction) {
					if (menuKind == 10 || menuKind == 11) {
						actionRepeats++;
					}
					if (actionQueue != null) {
						actionQueue.removeElementAt(0);
						if (!actionQueue.isEmpty()) {
							showNextAction();
							showMenu(menuKind);
							opening = true;
							break;
						}
						actionQueue = null;
					}
					canvas.keyHandled = true;
					int selected = menuSelectedAction;
					handleMenuAction(menuSelectedAction);
					// Actions 11, 14 and 15 also go back one level; with an empty history the menu
					// then closes and play resumes.
					if (selected == 11 || selected == 14 || selected == 15) {
						handleMenuAction(4);
						if (backStack.size() == 0) {
							menuOpen = false;
							menuKind = -1;
							updating = true;
							actionQueue = null;
							dialogPaused = false;
						}							
					}
					// A plain page closed without an action clears the history and gives
					// onNoAction its chance to start a transition.
					if (selected == -1) {
						backStack.removeAllElements();
						onNoAction();						
					}
					return;
				}
				break;
			case -299:
			case -2:
			case 56:
				if (menuSelection < menuItems.size() - 1)
					menuSelection++;
				else if (menuSelectedAction != -1 && menuItems.size() > 2)
					menuSelection = 0;
				break;
			case -199:
			case -1:
			case 50:
				if (menuSelection > 0)
					menuSelection--;
				else if (menuSelectedAction != -1 && menuItems.size() > 2)
					menuSelection = menuItems.size() - 1;
				break;
			}			
		}
		// Layout assumes every row is as tall as the first. Text-only menus clamp the selection so
		// the last page stays full; the target offset is selection times row height, and
		// selectable menus keep one row of context above, two when the last row is selected.
		// Example: 12 px rows, six rows: selection 3 gives 36 - 12 = 24, selection 5 gives 60 - 24
		// = 36.
		if (lastKey != Integer.MIN_VALUE || opening) {
			canvas.keyHandled = true;		
			int [] desc = (int [])((Object [])menuItems.elementAt(0))[0];
			int fontHeight = desc[2];
			int visibleItems = (menuHeight - menuFooterHeight) / fontHeight;
			menuTargetOffset = -fontHeight;
			if (menuSelectedAction == -1 && menuSelection > menuItems.size() - visibleItems)
				menuSelection = menuItems.size() - visibleItems;

			for (int i = 0; i <= menuSelection; ++i) {
				if (i == menuSelection)
					menuSelectedAction = ((int [])((Object [])menuItems.elementAt(i))[0])[1];
				menuTargetOffset = menuTargetOffset + fontHeight;
			}
			if (menuSelectedAction != -1 && menuSelection > 0) {
				menuTargetOffset -= fontHeight;
				if (menuSelection >= menuItems.size() - 1)
					menuTargetOffset -= fontHeight;
			}
		}
		// Scrollable menus jump to the target and blink their arrows; non-scrollable ones keep the
		// draw offset of 0 set by setMessage.
		if (menuScrollable) {
			menuDrawOffset = menuTargetOffset;
			menuBlinkTimer++;
			if (menuBlinkTimer > scrollDelay) {
				menuBlinkTimer = 0;
				menuBlinkOn = !menuBlinkOn;
			}
		}
	}

	/**
	 * On screen 1 with storyDone[15] set this starts an immediate switch to screen 8; otherwise
	 * nothing happens.
	 */
	final void onNoAction() {
		if (screenId == 1 && storyDone[15]) {
			startTransition(8, (byte)4);	
		}		
	}
	
	/**
	 * The panel sits just above the hint row: its top line is at screenHeight - menuHeight - 2 -
	 * (lineHeight + 2), header lines and a divider come first, and rows are clipped to the space
	 * between header and hint row. Example: a 128 px screen with menuHeight 40 puts the top line
	 * at 128 - 40 - 2 - 13 = 73.
	 */
	final void drawMenu(Graphics g) {
		g.setFont(font);
		int hintSize = lineHeight + 2;
		int boxTop = MenuCanvas.screenHeight - menuHeight - 2 - hintSize;
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		g.setColor(0x000000);
		g.drawLine(0, boxTop, MenuCanvas.screenWidth, boxTop);
		boxTop++;
		g.setColor(0xEBE2B3);
		g.fillRect(0, boxTop, MenuCanvas.screenWidth, menuHeight);
		boxTop++;
		g.setColor(0x000000);
		if (menuTextLines != null) {
			// Header and text rows use a different colour when the first header line equals the
			// text of reference 5389 or 5380.
			if (menuTextLines[0].equals(getText(5389))) {
				g.setColor(0x1C0E70);
			}
			else if (menuTextLines[0].equals(getText(5380))) {
				g.setColor(0xA20B8A);		
			}

			MenuCanvas.currentFont = MenuCanvas.selectedFont;

			for (int i = 0; i < menuTextLines.length; ++i) {
				MenuCanvas.selectedFont.drawString(g, menuTextLines[i], textMargin, boxTop, 0);							
				boxTop += lineHeight;
			}
			g.setColor(0x000000);
			g.drawLine(0, boxTop, MenuCanvas.screenWidth, boxTop);
			boxTop++;			
			boxTop += 2;
		}
		g.setClip(0, boxTop, MenuCanvas.screenWidth, MenuCanvas.screenHeight - boxTop - hintSize + 1);
		// Arrows show only on the visible half of the blink: up once scrolled past row 0, down
		// while rows remain below. While the pause menu waits, the down test allows one extra row,
		// and two more after choice 20 or 21 at the end of the list.
		if (menuScrollable && menuBlinkOn) {
		    if (menuSelection > 0 && arrowUp!=null)
		    	g.drawImage(arrowUp, MenuCanvas.screenWidth - arrowUp.getWidth() - 1, boxTop, 0);
			int [] desc = (int []) ((Object []) menuItems.elementAt(0))[0];
			int numVisible = (menuHeight - menuFooterHeight) / desc[2];
			if (waiting) {
				if ((menuLastChoice == 20 || menuLastChoice == 21) && menuSelection + numVisible == menuItems.size())
					numVisible += 2;
				if (menuSelection + numVisible <= menuItems.size() + 1 && arrowDown!=null)
					g.drawImage(arrowDown, MenuCanvas.screenWidth - arrowDown.getWidth() - 1, MenuCanvas.screenHeight - hintSize - arrowDown.getHeight() - 1, 0);
			}				
			else if (menuSelection + numVisible < menuItems.size() && arrowDown!=null)
				g.drawImage(arrowDown, MenuCanvas.screenWidth - arrowDown.getWidth() - 1, MenuCanvas.screenHeight - hintSize - arrowDown.getHeight() - 1, 0);
		}
		int menuScroll = -menuDrawOffset;
		if (menuItems.isEmpty()) return;
		Enumeration items = menuItems.elements();
		Object [] nextItem = (Object [])items.nextElement();
		int [] desc = (int [])nextItem[0];
		int itemY;
		// skip the items scrolled above the visible area
		while (menuScroll + desc[2] < 0) {
			menuScroll += desc[2];
			nextItem = (Object [])items.nextElement();
			desc = (int [])nextItem[0];
		}
		// Rows are drawn from the first partly visible one until the next would cross the hint
		// row; a selected row gets a grey bar starting 2 px above its text.
		itemY = boxTop + menuScroll;
		while (itemY + desc[2] < MenuCanvas.screenHeight - hintSize + 1) {		
			boolean selected = (menuSelectedAction != -1 && desc[1] == menuSelectedAction);
			int h = desc[2];
			if (selected) {
				g.setColor(0x777777);
				g.fillRect(0, itemY - 2, MenuCanvas.screenWidth, h);
			}
			g.setColor(0x000000);
			if (desc[0] == 0) {
				String text = (String)nextItem[1];
				if (menuTextLines != null) {
					if (menuTextLines[0].equals(getText(5389))) {
						g.setColor(0x1C0E70);
					}
					else if (menuTextLines[0].equals(getText(5380))) {
						g.setColor(0xA20B8A);		
					}
				}
				MenuCanvas.currentFont = MenuCanvas.selectedFont;
				MenuCanvas.selectedFont.drawString(g, text, textMargin, itemY, 0);
			}
			else if (desc[0] == 1) {
				g.drawImage((Image)nextItem[1], textMargin, itemY, 0);
			}
			itemY = itemY + h;
			if (!items.hasMoreElements()) break;
			nextItem = (Object [])items.nextElement();
			desc = (int [])nextItem[0];
		}

		// Restores MenuCanvas.currentFont, which the rows switched to selectedFont and which
		// wrapText measures with.
		MenuCanvas.currentFont = MenuCanvas.normalFont;
		g.setColor(0x000000);
		g.drawLine(0, MenuCanvas.screenHeight - hintSize - 1, MenuCanvas.screenWidth, MenuCanvas.screenHeight - hintSize - 1);
	}

	/**
	 * Opens a kind 21 page showing text reference kind at near full-screen height (screenHeight -
	 * lineHeight - 4) and records it in the history with 21 in the top byte, so back returns to
	 * the menu below. Confirm keys do nothing on kind 21.
	 */
	final void pushMenu(int kind) {
		backStack.addElement(new Long(0x15000000 | (0xFFFF & kind) << 16));
		menuMaxHeight = MenuCanvas.screenHeight - lineHeight - 4;
		queueActionPair(-1, kind);
		if (actionQueue != null)
			showNextAction();
		showMenu(21);
		menuArg = kind;
	}
	
	/**
	 * Menu geometry in pixels: menuContentHeight is the total row height, menuHeight the panel
	 * (rows capped at menuMaxHeight, plus header), menuFooterHeight the header part of it,
	 * menuTargetOffset and menuDrawOffset the scroll position. menuSelection counts rows, not
	 * entries.
	 */
	int menuSelection, menuContentHeight, menuTargetOffset, menuDrawOffset, menuSelectedAction, menuHeight, menuFooterHeight, menuMaxHeight;
	/**
	 * Last action passed to handleMenuAction; drawMenu reads it for the down-arrow test.
	 */
	public int menuLastChoice = -1;
	byte menuBlinkTimer;
	boolean menuBlinkOn, menuOpen = false, menuHasAction, menuScrollable = false;
	String [] menuTextLines;
	Vector menuItems;

	/**
	 * Kind 0 is the pause menu: opening it sets waiting, which freezes the trial clock, and stops
	 * the sound.
	 */
	final void openMenu(int kind) {
		if (kind == 0) {
			waiting = true;
			stopSound();
		}
		openMenuWith(kind, 0);
	}

	final void openMenuWith(int kind, int arg) {
		dispatchMenu(kind, arg, 0);
	}
	
	/**
	 * Builds and opens a menu of the given kind. Kinds 0, 14, 18 and 20 are recorded in the
	 * history as kind << 24 | arg << 16. Queued pages are shown with showNextAction except for
	 * kind 0, whose rows are added directly, and showMenu then opens it.
	 */
	final void dispatchMenu(int kind, int arg, int arg2) {
		actionRepeats = 0;
		if (kind == 0 || kind == 20 || kind == 14 || kind == 18)
			backStack.addElement(new Long((0xFFFF & kind) << 24 | (0xFFFF & arg) << 16));
		// Default height is three text lines plus 4 px; kind 5 overrides it to fit its picture.
		menuMaxHeight = lineHeight * 3 + 4;
		switch (kind) {
		case 0:
			updating = false;
			setTextMessage(2818);
			queueTextAction(4, 2816);
			// Saving (action 2) is offered only outside dialogs and hints, off screens 0 and 8,
			// and with demo mode off; demo mode adds action 29.
			if (!inDialog && !hintShown && screenId != 8 && screenId != 0 && getDemoMode() == 0) {
				queueTextAction(2, 2817);
			}
			queueTextAction(13, 2307);			
			queueTextAction(19, 1797);			
			queueTextAction(0, 2819);
			if (getDemoMode()>0) queueTextAction(29, 2057);
			break;

		// Lists the items usable on level.current: bit i of itemMasks[level.current] adds a row
		// with action 1 << i and text 0x600 | i. Example: mask 5 adds actions 1 and 4. The chosen
		// action reaches handleInteraction as actionIndex.
		case 2:
			setMessage(null);
			for (int i = 0; i < 8; ++i) {
				int v = 1 << i;			
				if ((itemMasks[level.current] & v) > 0)
					queueTextAction(v, 0x600 | i);
			}
			menuHasAction = false;
			break;

		// One page whose header reference comes from Level.findGroup(arg) and whose body is the
		// next reference.
		case 3: {
			int slot = Level.findGroup(arg);
			queueActionPair(slot, slot + 1);
			break;
		}

		case 4:
			queueActionPair(5389, arg);
			break;

		// Shows the item picture: selectedItem keeps arg, itemIds[arg] picks the image in
		// Level.itemImages, the height fits two lines plus the image, and '^' in the description
		// becomes a space.
		case 5: {
			selectedItem = (byte)arg;
			int slot = Level.findGroup(arg);
			arg = itemIds[arg];
			menuMaxHeight = lineHeight * 2+Level.itemImages[arg].getHeight();
			setTextMessage(5386);
			addContent(Level.itemImages[arg]);
			addMenuItem(-1, getText(slot).replace('^',' '));
			break;
		}

		// Builds the kind 4 page for itemTable[2 * arg] and keeps itemTable[2 * arg + 1] in
		// selectedItem; the outer call then relabels the menu as kind 9, so closing it opens the
		// kind 5 picture for that item.
		case 9:
			openMenuWith(4, itemTable[arg << 1]);
			selectedItem = itemTable[(arg << 1) + 1];
			break;

		// Kinds 10 and 11 queue every header/body pair of their table row as consecutive pages.
		case 10:
			for (int i = 0; i < menuTableA[arg].length; i += 2) {
				queueActionPair(menuTableA[arg][i], menuTableA[arg][i+1]);
			}
			break;

		case 11:
			for (int i = 0; i < menuTableB[arg].length; i += 2) {
				queueActionPair(menuTableB[arg][i], menuTableB[arg][i+1]);
			}
			break;

		case 13:
			queueActionPair(-1, 5379);
			break;

		case 14:
			setTextMessage(2820);
			queueTextAction(10, 529);
			queueTextAction(11, 523);
			break;

		case 15:
			queueActionPair(-1, arg);
			break;
			
		case 16:
			// Only these three header references queue a page; any other arg2 queues nothing.
			if (arg2 == 5389 || arg2 == 5380 || arg2 == 5390) {
				queueActionPair(arg2, arg);
			}
			break;

		case 18:
			setTextMessage(2307);
			queueTextAction(14, 2306);			
			queueTextAction(15, 2305);			
			// Preselects row 0 or 1 to match the current sound setting.
			menuSelection = soundOn ? 0 : 1;
			break;
		case 20:
			setTextMessage(1797);
			queueTextAction(20, 1796);			
			queueTextAction(21, 1794);			
			break;			
		}
		if (actionQueue != null && kind != 0 ) {
			showNextAction();
		}
		showMenu(kind);
		menuArg = arg;
		menuArg2 = arg2;
	}

	/**
	 * Adds the header height (lines * lineHeight + 3) to the panel, marks the menu scrollable when
	 * the rows need more than the space left, then opens it and lays it out with updateMenu(true).
	 * Example: two header lines add 25 px.
	 */
	private void showMenu(int kind) {
		if (menuTextLines != null) {
			menuFooterHeight = (menuTextLines.length * lineHeight) + 3;
			menuHeight += menuFooterHeight;
		}
		menuScrollable = (menuHeight - menuFooterHeight) < menuContentHeight;
		menuKind = kind;
		menuOpen = true;
		updateMenu(true);		
	}
	
	/**
	 * Closes the menu and acts on action for the kind that was open. Kinds 2, 3, 5, 9, 10 and 11
	 * have fixed follow-ups whatever the action; other kinds dispatch on the action number. Level
	 * updates resume only if the pause menu is not waiting.
	 */
	final void handleMenuAction(int action) {
		int kind = menuKind;
		menuLastChoice = action;
		menuOpen = false;
		if (!waiting)
			updating = true;
		dialogPaused = false;		
		menuKind = -1;
		if (kind == 10) return;
		switch (kind) {
		case 2:
			// The low 16 bits of the selected target name the hotspot; the chosen item bit becomes
			// actionIndex.
			handleInteraction((int)(level.targets[level.selected] & 0xFFFFL), level.current, (byte)action);
			return;
			
		case 3:
			return;

		case 5:
			return;
			
		case 9:
			openMenuWith(5, selectedItem);
			return;

		case 11:
			startDialog(pendingLevel);
			return;

		default:
			switch (action) {
			
			// The full game asks for confirmation with kind 14; demo mode leaves the room at once
			// for canvas state 14.
			case 0:
				if (getDemoMode() == 0) {
					openMenu(14);
					return;
				}
				backStack.removeAllElements();
				waiting = false;
				clearLevelItems(screenId);
				stopSound();
				if (pendingReload) {
					releaseSound();
					pendingReload = false;
				}
				MenuCanvas.setState(14);
				return;
				
			case 2:
				saveOrLoadGame(true);
				waiting = false;
				openMenu(13);
				return;

			// Back drops the current history entry; if one remains it is popped too and rebuilt by
			// dispatchMenu, which records it again for kinds 0, 14, 18 and 20. With an empty
			// history play resumes, and an interrupted menu is rebuilt and advanced by replaying
			// savedRepeat presses of key -6, clearing the key after each.
			case 4:
				if (backStack.size() != 0) backStack.removeElementAt(backStack.size() - 1);
				if (backStack.size() != 0) {
	                long l = ((Long)backStack.elementAt(backStack.size() - 1)).longValue();
					backStack.removeElementAt(backStack.size() - 1);
					dispatchMenu((int)((l >> 24) & 0xffffL), (int)((l >> 16) & 0xffffL), (int)(l & 0xffffL));
					return;
				}
				waiting       = false;
				updating      = true;
				if (savedAction != -1 && savedAction != 0) {
					dispatchMenu(savedAction, savedArg1, savedArg2);
					savedAction = -1;
					for (int i = 0; i < savedRepeat; ++i) {
						canvas.keyPressed(-6);
						updateMenu(false);
						MenuCanvas.lastKey = Integer.MIN_VALUE;
					}
					savedRepeat = 0;
					return;
				}
				break;

			// Leaves the game: releases the room's images and sound, then goes to canvas state 14
			// in demo mode or 3 otherwise.
			case 10:
				backStack.removeAllElements();
				waiting = false;
				clearLevelItems(screenId);
				stopSound();
				if (pendingReload) {
					releaseSound();
					pendingReload = false;
				}
				if (getDemoMode() > 0) {
					MenuCanvas.setState(14);
					return;
				}
				MenuCanvas.setState(3);	
				break;

			case 13:
				openMenu(18);
				return;

			// The sound choice is stored at once; switching on queues tune 4 for the loop thread.
			case 14:
				soundOn = true;
				pendingMusic = 4;
				saveSettings(true);
				return;

			case 15:
				soundOn = false;
				stopSound();
				saveSettings(true);
				return;

			case 19:
				openMenu(20);
				return;

			case 20:
				pushMenu(1025);
				return;

			case 21:
				pushMenu(1024);
				return;

			// Switches the canvas to state 15 unless loading is in progress.
			case 29:
				if(!scrolling) {
					MenuCanvas.setState(15);
					return;
				}
				break;
			}
		}
	}

	/**
	 * Persists or restores the sound flag as bit 7 of one-byte record 1 in the settings store.
	 * Saving opens the store, creating it only when opening fails, then adds or overwrites record
	 * 1; loading leaves soundOn as it is when the store or record is missing. Record-store errors
	 * are ignored.
	 */
	static void saveSettings(boolean save) {
		RecordStore r;
		byte [] data = new byte[1];
		try {
			if (save) {
				try {
					r = RecordStore.openRecordStore(settingsName, false);
				} catch (Exception e) { r = RecordStore.openRecordStore(settingsName, true); }

				data[0] = 0x0;
				if (soundOn) {
					data[0] |= 0x80;
				}
				else {
					data[0] &= 0x7f;
				}
				if (r.getNumRecords() == 0) {
					r.addRecord(data, 0, data.length);
				}
				else {
					r.setRecord(1, data, 0, data.length);
				}
			}
			else {
				r = RecordStore.openRecordStore(settingsName, false);
				if (r.getNumRecords() > 0) {
					r.getRecord(1, data, 0);
					if ((data[0] & 0x80) != 0) {
						soundOn = true;
					}
					else {
						soundOn = false;
					}
					if (r.getNumRecords() > 1)
						r.getRecord(2, data, 0);
				}
			}
			r.closeRecordStore();
		}
		catch (Exception e) {
		}		
	}

	/**
	 * Record 1 layout, 29 bytes: byte 0 screenId, 1-8 storyCounters, 9-25 one byte per storyDone
	 * flag (1 = set), 26 storyVariant, 27 savedVariant, 28 chapter. Values are cut to bytes, so
	 * anything outside -128..127 wraps. Errors are swallowed and savingNow is cleared at the end
	 * either way.
	 */
	final void saveOrLoadGame(boolean save) {
		RecordStore r;
		byte [] data = new byte[29];
		try {
			r = RecordStore.openRecordStore(saveName, true);
			if (save) {
				// The saving notice is painted before the write starts.
				savingNow = true;
				canvas.repaint();
				canvas.serviceRepaints();
				data[0] = (byte)screenId;
				System.arraycopy(storyCounters, 0, data, 1, 8);
				for (int i = 0; i < 17; ++i) {
					if (storyDone[i]) {
						data[9 + i] = 1;
					}
				}
				data[26] = (byte)storyVariant;
				data[27] = (byte)savedVariant;
				data[28] = (byte)chapter;

				if (r.getNumRecords() == 0) {
					r.addRecord(data, 0, data.length);
				}
				else {
					r.setRecord(1, data, 0, data.length);
				}
			}
			else {
				// Loading restores the state, starts a type 3 transition into the saved room and
				// cancels any pause request and waiting state; with no record nothing changes.
				if (r.getNumRecords() > 0) {
					r.getRecord(1, data, 0);		
					screenId = data[0];
					System.arraycopy(data, 1, storyCounters, 0, 8);
					for (int i = 0; i < 17; ++i) {
						if (data[9 + i] == 1)
							storyDone[i] = true;
						else
							storyDone[i] = false;
					}
					storyVariant = data[26];
					savedVariant = data[27];
					chapter      = data[28];
					resetLevel();
					startTransition(screenId, (byte)3);
					actionQueued = false;
					waiting      = false;
				}
			}
			r.closeRecordStore();
		}
		catch (Exception e) {
		}	
		savingNow = false;
	}

	/**
	 * True when the save store exists, whether or not it holds a record.
	 */
	static boolean hasSave() {
		RecordStore r;
		boolean b = false;
		try {
			r = RecordStore.openRecordStore(saveName, false);
			b = true;
			r.closeRecordStore();
		}
		catch (Exception e) {}
		return b;
	}
	
	static void deleteSave() {
		try {
			RecordStore.deleteRecordStore(saveName);
		}
		catch (Exception e) {}		
	}

	final static String saveName = "shsav";
	final static String settingsName = "shlang";
	static boolean savingNow = false;

	/**
	 * Clears story progress (storyCounters[0] starts at 1, the rest at 0) and menu state, then
	 * opens dialog 0.
	 */
	public final void resetGame() {
		screenId   = -1;
		pendingScreen = 0;
		menuKind     = -1;
		menuArg      = -1;
		menuOpen     = false;
		actionQueue  = null;
		level        = null;
		for (int i = 0; i < 17; ++i)
			storyDone[i] = false;
		storyCounters[0] = 1;
		for (int i = 1; i < storyCounters.length; ++i)
			storyCounters[i] = 0;
		hintShown = false;
		startDialog(0);
	}

	static boolean hintShown;	
	int selectedItem, chapter;

	
	/**
	 * Story flags 0-16, set and tested throughout handleChoice, handleInteraction, enterLevel and
	 * setupLevelSprites; flag 16 switches handleChoice between destination and world targets.
	 */
	static boolean [] storyDone = new boolean[17];

	/**
	 * storyVariant picks screen 0's layout; savedVariant remembers the variant read from levelData
	 * when leaving a room, and setupLevelSprites adds the return marker only when the two match.
	 * startRoom is the slot used for screen 0's first image and that marker.
	 */
	int storyVariant = 0;
	static int savedVariant;
	static int startRoom = 24;

	/**
	 * Switches rooms synchronously. Leaving a room numbered above 0 takes screen 0's variant from
	 * levelData and stores the room in chapter. The old room's images are released, pendingScreen
	 * becomes screenId (so callers set it first, as startTransition does), the new room's slots
	 * are marked, and buildMap loads them and paints the map.
	 */
	public final void enterLevel(int targetScreen) {
		backStack.removeAllElements();
		if (this.screenId > 0) {
			// levelData holds three bytes per room from room 1 on: the screen-0 variant and the x,
			// y of that room's return marker. Example: leaving room 3 reads levelData[6].
			storyVariant = levelData[(this.screenId - 1) * 3];
			savedVariant = storyVariant;
			chapter      = this.screenId;
		}
		clearLevelItems(this.screenId);
		if (pendingReload) {
			releaseSound();
			pendingReload = false;
		}
		previousScreen = this.screenId;
		this.screenId = pendingScreen;
		mapImage = null;
		MenuCanvas.screenCache = null;
		switch (targetScreen) {

		case 9:
			markResourcePending(31);
			markResourcePending(32);
			markResourcePending(33);
			markResourcePending(34);
			// Some slots are marked only while a storyDone flag is clear; the same flags decide in
			// setupLevelSprites whether the matching hotspot is added.
			if (!storyDone[0])
				markResourcePending(35);
			markResourcePending(36);
			markResourcePending(37);
			markResourcePending(38);
			markResourcePending(39);
			markResourcePending(40);
			if (!storyDone[1])
				markResourcePending(41);
			mapType = 0;
			buildMap();
		break;

		case 6:
			markResourcePending(40);
			markResourcePending(52);
			markResourcePending(53);
			markResourcePending(54);
			markResourcePending(55);
			markResourcePending(56);
			markResourcePending(57);
			mapType = 3;
			buildMap();
		break;			

		case 7:
			if (!storyDone[12])
				markResourcePending(63);
			markResourcePending(58);
			markResourcePending(59);
			markResourcePending(60);
			markResourcePending(61);
			mapType = 9;
			buildMap();
		break;			

		case 8:
			mapType = 8;
			buildMap();
		break;			

		case 0:
			startRoom = 24;
			markResourcePending(startRoom);
			markResourcePending(23);
			markResourcePending(25);
			switch (storyVariant) {						
			case 0:
				if (storyDone[16]) {
					markResourcePending(26);
					markResourcePending(60);
					markResourcePending(30);
					mapType = 6;								
				}
				else {
					markResourcePending(60);
					markResourcePending(26);
					markResourcePending(27);
					markResourcePending(30);
					mapType = 4;
				}
			break;

			case 1:
				if (storyDone[16]) {
					markResourcePending(26);
					markResourcePending(28);
					mapType = 7;
				}
				else {
					markResourcePending(26);
					markResourcePending(29);
					mapType = 5;
				}
			break;
			}
			buildMap();
			break;			

		case 1:
			markResourcePending(50);
			markResourcePending(45);
			markResourcePending(46);
			markResourcePending(47);
			markResourcePending(51);
			if (!storyDone[5])
				markResourcePending(48);
			markResourcePending(49);
			mapType = 2;
			buildMap();
			break;			

		case 2:
			markResourcePending(42);
			markResourcePending(43);
			markResourcePending(44);
			markResourcePending(32);
			markResourcePending(33);
			markResourcePending(36);
			markResourcePending(37);
			mapType = 1;
			buildMap();
			break;			

		case 3:
			markResourcePending(62);
			mapType = 10;
			buildMap();
			break;			

		case 4:
			markResourcePending(62);
			markResourcePending(38);
			if (!storyDone[10])
				markResourcePending(66);
			mapType = 11;
			buildMap();
			break;			

		case 5:
			markResourcePending(62);
			markResourcePending(65);
			if (!storyDone[11])
				markResourcePending(63);
			markResourcePending(64);
			mapType = 12;
			buildMap();
			break;			
		}

		// A Level is created here whenever resetLevel or resetGame left it null.
		if (level == null)
			level = new Level(this, canvas);
		System.gc();
	}

	/**
	 * Releases the slots enterLevel marked for screenId. Screens 6 and 7 share background slots:
	 * leaving 6 releases slots 0-2 only when heading to 7, and leaving 7 releases slot 4 only when
	 * heading to 6.
	 */
	public final void clearLevelItems(int screenId) {
		switch (screenId) {

		case 9:
			clearResourceImage(31);
			clearResourceImage(32);
			clearResourceImage(33);
			clearResourceImage(34);
			clearResourceImage(35);
			clearResourceImage(36);
			clearResourceImage(37);
			clearResourceImage(38);
			clearResourceImage(39);
			clearResourceImage(40);
			clearResourceImage(41);
		break;

		case 6:
			if (pendingScreen == 7) {
			clearResourceImage(0);
			clearResourceImage(1);
			clearResourceImage(2);
			}
			clearResourceImage(52);
			clearResourceImage(53);
			clearResourceImage(54);
			
			clearResourceImage(55);
			clearResourceImage(40);			
			clearResourceImage(56);
			clearResourceImage(57);			
		break;

		case 7:
			if (pendingScreen == 6) {
				clearResourceImage(3);
				clearResourceImage(4);
				clearResourceImage(5);
				clearResourceImage(6);
				clearResourceImage(7);
			}
			else {
				clearResourceImage(3);
				clearResourceImage(5);
				clearResourceImage(6);
				clearResourceImage(7);
			}
			clearResourceImage(58);
			clearResourceImage(59);
			clearResourceImage(60);
			clearResourceImage(61);
			clearResourceImage(63);
		break;

		case 0:
			clearResourceImage(23);
			clearResourceImage(24);
			clearResourceImage(25);
			clearResourceImage(26);
			clearResourceImage(27);
			clearResourceImage(28);
			clearResourceImage(60);
			clearResourceImage(29);
			clearResourceImage(30);
		break;

		case 1:
			clearResourceImage(45);
			clearResourceImage(46);
			clearResourceImage(47);
			clearResourceImage(51);
			clearResourceImage(48);
			clearResourceImage(49);
			clearResourceImage(50);
		break;			

		case 2:
			clearResourceImage(42);
			clearResourceImage(43);
			clearResourceImage(44);
			clearResourceImage(32);
			clearResourceImage(33);
			clearResourceImage(34);
			clearResourceImage(36);
			clearResourceImage(37);
		break;			

		case 3:
			clearResourceImage(3);
			clearResourceImage(4);
			clearResourceImage(5);
			clearResourceImage(6);
			clearResourceImage(7);
			clearResourceImage(62);
		break;	
		case 4:
			clearResourceImage(3);
			clearResourceImage(4);
			clearResourceImage(5);
			clearResourceImage(6);
			clearResourceImage(7);
			clearResourceImage(62);
			clearResourceImage(38);
			clearResourceImage(66);
		break;	
		case 5:
			clearResourceImage(3);
			clearResourceImage(4);
			clearResourceImage(5);
			clearResourceImage(6);
			clearResourceImage(7);
			clearResourceImage(62);
			clearResourceImage(65);
			clearResourceImage(63);
			clearResourceImage(64);
		break;
		}
		System.gc();
	}

	/**
	 * Registers the current room's hotspots with level. The second addSprite argument is the
	 * hotspot id that handleChoice switches on and the first the label text, null for unlabelled
	 * ones; level.kinds entries set through Level.findSlot override the kind recorded for a
	 * hotspot depending on story flags.
	 */
	public final void setupLevelSprites() {
		switch (screenId) {

		case 0:
			switch (storyVariant) {
			case 0:
				level.addSprite(null, 46, 2, 59, 15, 16, 12);
				level.addSprite(null, 51, 2, 85, 84, 29, 29);
				if (!storyDone[16]) {
					level.addSprite(null, 48, 2, 16, 47, 29, 29);
					level.addSprite(null, 49, 2, 16, 14, 29, 29);
				}
				break;
			case 1:
				level.addSprite(null, 47, 2, 57, 33, 16, 14);
				if (storyDone[16]) {
					level.addSprite(null, 52, 2, 87, 34, 29, 29);
					level.addSprite(null, 53, 2, 15, 34, 29, 29);
					level.addSprite(null, 54, 2, 15, 70, 29, 29);
				}
				if (!storyDone[16]) {
					if (isSpriteEnabled(55))
						level.addSprite(null, 55, 2, 87, 70, 29, 29);
					else
						level.addSprite(getText(5384), 55, 1, 87, 70, 29, 29);
				}
				break;
			}
			// marker at the position the player entered from
			if (savedVariant == storyVariant && chapter > 0) {
				byte x = levelData[(chapter - 1) * 3 + 1];
				byte y = levelData[(chapter - 1) * 3 + 2];
				level.addTrigger(x, y, new int[] { startRoom, -1 }, 4L, (byte)1);
			}
			break;

		case 9:
			level.addSprite(null,          56, 0, 0, mapHeight - 8, 180, 8);
			level.addSprite(getText(5127), 40,   1,  60,   76,  9,  6);
			level.addSprite(getText(5127), 40,   1,  57,   80, 11, 21);
			level.addSprite(getText(5127), 40,   1,  68,   92,  6,  9);
			level.addSprite(getText(5126),    42,   1,  53, 101, 22, 14);
			if (!storyDone[1]) {
				level.addSprite(getText(5129),      43,   1,  13,  83, 13,  7);				
				level.kinds[Level.findSlot(43)] = 41;
			}
			if (!storyDone[0]) {				
				level.addSprite(getText(5131),      45,   1,  19,  55,  4, 25);
				level.kinds[Level.findSlot(45)] = 35;				
			}
			level.addSprite(getText(5130),     44,   1,  19,  94, 20, 25);
			if (storyDone[3]) {
				level.kinds[Level.findSlot(44)] = 34;				
			}
			level.addSprite(getText(5128),  41,   1,  31,  83, 35,  8);
			level.addSprite(getText(5128),  41,   1,   0,  93, 31,  5);
			level.addSprite(getText(5128),  41,   1,  12,  88, 19,  5);				
			break;			

		case 7:
			level.addSprite(null,          56, 0, 0, mapHeight - 8, 180, 8);
			if (!storyDone[12])
			{
				level.addSprite(getText(4613),          39,   1,  96,  108,  6,  4);
				level.kinds[Level.findSlot(39)] = 63;				
			}
			level.addSprite(getText(4611), 36,   1, 120,  80, 18, 21);
			level.addSprite(getText(4612),  37,   1,  37,  85, 27, 15);
			level.addSprite(getText(4612),  37,   1,   9,  87, 30, 20);				
			level.addSprite(getText(4614),  38,   1, 143,  66, 13, 13);
			break;
		case 6:
			level.addSprite(null,          56, 0, 0, mapHeight - 8, 180, 8);
			level.addSprite(getText(4369), 25,   1, 116, 105, 10, 19);
			level.addSprite(getText(4369), 25,   1, 144, 103, 10, 13);
			level.addSprite(getText(4369), 25,   1, 118,  96,  7, 10);				
			level.addSprite(getText(4362), 26,   1,   0, 102, 19, 26);
			level.addSprite(getText(4362), 26,   1,   3,  86, 12, 17);
			level.addSprite(getText(4362), 26,   1,  15,  99, 13, 12);				
			level.addSprite(getText(4363), 27,   1,  38,  81, 33, 24);
			level.addSprite(getText(4364), 28,   1,  41,  40, 32, 41);
			level.addSprite(getText(4366), 29,   1,   3,  41, 17, 38);				
			level.addSprite(getText(4372), 31,   1, 129, 107, 13, 5);
			level.addSprite(getText(4370),     30,   1, 125, 106, 18, 10);
			level.addSprite(getText(4368),        33,   1, 144,  73, 13, 14);
			level.addSprite(getText(4365),       32,   1, 142,  74, 19, 13);
			level.addSprite(getText(4367),       35,   1, 121,  65,  5,  6);
			level.addSprite(getText(4371),        34,   1,  90,  48, 37, 50);
			break;			

		case 4:
			if (!storyDone[10])
			{
				level.addSprite(getText(3843), 22,   1, 123, 109, 10, 4);
				level.kinds[Level.findSlot(22)] = 66;				
			}
			level.addSprite(null, 57, 0, 0, mapHeight - 8, 180, 8);

			level.addSprite(getText(3842),      21,   1,  76,  65, 26, 50);
			break;			

		case 5:
 			level.addSprite(null, 57, 0, 0, mapHeight - 8, 180, 8);
			if (!storyDone[11])
			{
				level.addSprite(getText(4099),      24,   1,  88, 100,  6, 4);
				level.kinds[Level.findSlot(24)] = 63;				
			}
			level.addSprite(getText(4098),      23,   1,  76,  65, 26, 50);
			break;			

		case 3:
			level.addSprite(null,   57, 0, 0, mapHeight - 8, 180, 8);
			level.addSprite(getText(3585), 20,   1,  76,  65, 26, 50);
			break;			


		case 1:
			level.addSprite(null, 57, 0, 0, mapHeight - 8, 180, 8);
		if (!storyDone[5])
			{
				level.addSprite(getText(3082), 11,   1,  72,  88,  5,  7);
				level.kinds[Level.findSlot(11)] = 48;				
			}
		if (storyDone[8])
				level.addTrigger(137,66,new int[]{14},1L,(byte)1);
		if (storyDone[9]) {
				level.addTrigger(99, 84, new int[]{49}, 1L, (byte)1);
			}
			level.addSprite(getText(3078), 10,   1,  90,  80, 24, 14);
			level.addSprite(getText(3078), 10,   1,  70,  94, 32, 12);
			level.addSprite(getText(3078), 10,   1,  78,  86, 12,  8);
			level.addSprite(getText(3081), 12,   1, 100,  79, 25, 49);
			level.addSprite(getText(3081), 12,   1,  57,  97, 43, 19);
			level.addSprite(getText(3081), 12,   1,  64, 116, 36, 12);
			level.addSprite(getText(3080), 13,   1, 134,  65, 19, 18);
			level.addSprite(getText(3079),  14,   1,  31,  50, 27, 49);
			break;

		case 2:
			level.addSprite(null, 56, 0,  0,  mapHeight - 8, 180, 8);
			level.addSprite(getText(3336), 19,   1, 141, 96, 19, 25);
			level.addSprite(getText(3334), 16,   1, 102, 82, 19, 34);
			level.addSprite(getText(3335), 15,   1, 119, 83, 30, 9);
			level.addSprite(getText(3335), 15,   1, 149, 94, 31, 6);
			level.addSprite(getText(3335), 15,   1, 149, 88, 19, 7);
			level.addSprite(getText(3333), 17,   1,  55, 70, 43, 28);
			level.addSprite(getText(3337), 18,   1,  0, 66, 17, 62);
			if (storyDone[7]) {
				level.kinds[Level.findSlot(18)] = 44;
			}
		break;			

		}
	}

	/**
	 * Runs once a transition has finished: queues music for moves between rooms 6 and 7, opens the
	 * kind 11 menu with pendingLevel 1 on room 8, and refreshes the level.
	 */
	public final void onLevelExit() {
		switch (screenId) {			
		case 6:
			if (previousScreen == 7)
				pendingMusic = 1;
		break;
		case 7:
			if (previousScreen == 6)
				pendingMusic = 2;
		break;			
		case 8:
			pendingLevel = 1;
			openMenuWith(11, 0);
			pendingMusic = 3;
		break;			
		}
		level.refreshAll();
	}

	/**
	 * Prepares a load: starts loading mode with a black fade, drops the level and asks the loop
	 * thread to release the current sound.
	 */
	public final void resetLevel() {
		setScrolling(true);
		fadeColor        = 0;
		level            = null;		
		pendingReload    = true;
	}

	/**
	 * Hotspot 55 is enabled only once storyDone[4] is set and while storyDone[16] is clear; every
	 * other id is enabled.
	 */
	static boolean isSpriteEnabled(int id) {
		boolean enabled = true;
		if (id == 55) {
			if (!storyDone[4])
				enabled = false;
			if (storyDone[16])
				enabled = false;
		}
		return enabled;
	}

	/**
	 * Reacts to a button on a hotspot id from setupLevelSprites; for most hotspots buttons 3 and 1
	 * are handled and other values count as unhandled. Most show a kind 4 text page, some set
	 * flags, counters and level state, and exits pick a destination used while storyDone[16] is
	 * clear or a world used while it is set. Anything unhandled opens menu kind 1.
	 */
	public final void handleChoice(int button, int hotspot) {
		boolean handled = true;
		int destination = -1, world = -1;
		switch (hotspot) {

		case 10:
			if (button == 3) openMenuWith(4, 3072);
			else if (button == 1) openMenuWith(4, 3083);
			else handled = false;
			break;

		case 11:
			if (button == 3) {
				openMenuWith(4, 3077);
			}
			else if (button == 1) {
				// Taking the item sets its counter, shows its picture, marks the hotspot done and
				// sets storyDone[5], which stops enterLevel and setupLevelSprites from adding it
				// again.
				storyCounters[4] = 1;
				openMenuWith(5, 4);
				level.markDone(Level.findSlot(11));
				storyDone[5] = true;
			}
			else handled = false;
			break;

		case 12:
			if (button == 3) openMenuWith(4, 3076);
			else if (button == 1) openMenuWith(4, 3086);
			else handled = false;
			break;

		case 13:
			if (button == 3) {
				if (storyDone[8])
					openMenuWith(4, 3075);
				else
					openMenuWith(4, 3074);	
			}
			else if (button == 1) {
				openMenuWith(4, 3085);
			}
			else handled = false;
			break;

		case 14:
			if (button == 3) {
				if (storyDone[15])
					openMenuWith(4, 3088);
				else
					openMenuWith(4, 3073);	
			}
			else if (button == 1) {
				openMenuWith(4, 3084);
			}
			else handled = false;
			break;

		case 15:
			if (button == 3) openMenuWith(4, 3330);
			else if (button == 1) openMenuWith(4, 3340);
			else handled = false;
			break;

		case 16:
			if (button == 3) openMenuWith(4, 3329);
			else if (button == 1) openMenuWith(4, 3339);
			else handled = false;
			break;

		case 17:
			if (button == 3) openMenuWith(4, 3328);
			else if (button == 1) openMenuWith(4, 3338);
			else handled = false;
			break;

		case 18:
			if (button == 3) {
				openMenuWith(4, 3332);
			}
			else if (button == 1) {
				// The item is handed out only once storyDone[6] is set (by handleInteraction) and
				// storyDone[7] is still clear.
				if (storyDone[6]) {
					if (storyDone[7]) {
						openMenuWith(4, 3344);
					}
					else {
						openMenuWith(9, 1);
						level.kinds[Level.findSlot(18)] = 44;
						storyDone[7] = true;
						storyCounters[6] = 1;
					}
				}
				else {
					openMenuWith(4, 3342);
				}
			}
			else handled = false;
			break;

		case 19:
			if (button == 3) openMenuWith(4, 3331);
			else if (button == 1) openMenuWith(4, 3341);
			else handled = false;
			break;

		case 20:
			if (button == 3) openMenuWith(4, 3584);
			else if (button == 1) openMenuWith(4, 3586);
			else handled = false;
			break;

		case 21:
			if (button == 3) openMenuWith(4, 3840);
			else if (button == 1) openMenuWith(4, 3844);
			else handled = false;
			break;

		case 22:
			if (button == 3) {
				openMenuWith(4, 3841);
			}
			else if (button == 1) {
				storyCounters[2] = 1;
				openMenuWith(5, 2);
				level.markDone(Level.findSlot(22));
				storyDone[10] = true;
			}
			else handled = false;
			break;

		case 23:
			if (button == 3) openMenuWith(4, 4096);
			else if (button == 1) openMenuWith(4, 4100);
			else handled = false;
			break;

		case 24:
			if (button == 3) openMenuWith(4, 4097);
			else if (button == 1) openMenuWith(4, 4101);
			else handled = false;
			break;

		case 25:
			if (button == 3) openMenuWith(4, 4358);
			else if (button == 1) openMenuWith(4, 4380);
			else handled = false;
			break;

		case 26:
			if (button == 3) openMenuWith(4, 4352);
			else if (button == 1) openMenuWith(4, 4373);
			else handled = false;
			break;

		case 27:
			if (button == 3) openMenuWith(4, 4353);
			else if (button == 1) openMenuWith(4, 4374);
			else handled = false;
			break;

		case 28:
			if (button == 3) openMenuWith(4, 4354);
			else if (button == 1) openMenuWith(4, 4375);
			else handled = false;
			break;

		case 29:
			if (button == 3) openMenuWith(4, 4356);
			else if (button == 1) openMenuWith(4, 4377);
			else handled = false;
			break;

		case 30:
			if (button == 3) openMenuWith(4, 4359);
			else if (button == 1) openMenuWith(4, 4381);
			else handled = false;
			break;

		case 31:
			if (button == 3) openMenuWith(4, 4361);
			else if (button == 1) openMenuWith(4, 4383);
			else handled = false;
			break;

		case 32:
			if (button == 3) openMenuWith(4, 4355);
			else if (button == 1) openMenuWith(4, 4376);
			else handled = false;
			break;

		case 33:
			if (button != 3 && button != 1) {
				handled = false;
				break;
			}
			startTransition(7, (byte)3);
			storyDone[16] = true;
			break;

		case 34:
			if (button == 3) openMenuWith(4, 4360);
			else if (button == 1) openMenuWith(4, 4382);
			else handled = false;
			break;

		case 35:
			if (button == 3) {
				openMenuWith(4, 4357);
			}
			else if (button == 1) {
				if (storyDone[13]) {
					if (storyDone[14]) {
						openMenuWith(4, 4378);
					}
					else {
						openMenuWith(9, 3);
						storyDone[14] = true;
						storyCounters[3] = 1;
					}
				}
				else {
					openMenuWith(4, 4378);
				}
			}
			else handled = false;
			break;

		case 36:
			if (button == 3) openMenuWith(4, 4608);
			else if (button == 1) openMenuWith(4, 4615);
			else handled = false;
			break;

		case 37:
			if (button == 3) openMenuWith(4, 4609);
			else if (button == 1) openMenuWith(4, 4616);
			else handled = false;
			break;

		case 38:
			if (button != 3 && button != 1) {
				handled = false;
				break;
			}
			startTransition(6, (byte)3);
			storyDone[16] = false;
			break;

		case 39:
			if (button == 3) {
				openMenuWith(4, 4610);
			}
			else if (button == 1) {
				if (!storyDone[12]) {
					storyCounters[5]++;
				    openMenuWith(5, 5);
					level.kinds[Level.findSlot(39)] = -1;
					level.markDone(Level.findSlot(39));
					storyDone[12] = true;
				}
			}
			else handled = false;
			break;

		case 40:
			if (button == 3) openMenuWith(4, 5121);
			else if (button == 1) openMenuWith(4, 5133);
			else handled = false;
			break;

		case 41:
			if (button == 3) openMenuWith(4, 5122);
			else if (button == 1) openMenuWith(4, 5134);
			else handled = false;
			break;

		case 42:
			if (button == 3) openMenuWith(4, 5120);
			else if (button == 1) openMenuWith(4, 5132);
			else handled = false;
			break;

		case 43:
			if (button == 3) {
				openMenuWith(4, 5123);
			}
			else if (button == 1) {
				storyCounters[7] = 1;
			    openMenuWith(5, 7);
				level.markDone(Level.findSlot(43));
				storyDone[1] = true;
			}
			else handled = false;
			break;

		case 44:
			if (button == 3) {
				openMenuWith(4, 5124);
			}
			else if (button == 1) {	
				if (storyDone[3]) {
					openMenuWith(4, 5136);
				}
				else {
				    openMenuWith(9, 4);
					level.kinds[Level.findSlot(44)] = 34;
					storyDone[3] = true;
					storyCounters[5]++;
				}
			}
			else handled = false;
			break;

		case 45:
			if (button == 3) {
				openMenuWith(4, 5125);
			}
			else if (button == 1) {
				storyCounters[1] = 1;
			    openMenuWith(5, 1);
				level.kinds[Level.findSlot(45)] = -1;
				level.markDone(Level.findSlot(45));
				storyDone[0] = true;
			}
			else handled = false;
			break;
			
		case 46:
			storyVariant = 1;
			startTransition(0, (byte)4);
		break;
			
		case 47:
			storyVariant = 0;
			startTransition(0, (byte)4);
		break;

		case 48:
			destination = 9;
		break;

		case 49:
			destination = 2;
		break;

		case 51:
			if (storyDone[16])
				world = 7;
			else
				destination = 6;
		break;			

		case 52:
			world = 3;
		break;
			
		case 53:
			world = 4;
		break;

		case 54:
			world = 5;
		break;

		case 55:
		if (!storyDone[4]) {
			if (button == 3) {
				openMenuWith(4, 5383);
			}
			else if (button == 1) {
				openMenuWith(4, 5385);
			}
			else handled = false;
			}
		else {
			destination = 1;
		}
		break;

		case 56:
		case 57:
		startTransition(0, (byte)4);
		break;
		}

		// Example: hotspot 51 with storyDone[16] set yields world 7 and a type 3 transition to
		// room 7; with the flag clear it yields destination 6. A target not matching the flag,
		// such as hotspot 52 with it clear, counts as unhandled.
		if (destination != -1 || world != -1) {
			if (!storyDone[16] && destination != -1)
				startTransition(destination, (byte)3);
			else if (storyDone[16] && world != -1)
				startTransition(world, (byte)3);
			else
				handled = false;
		}
		if (!handled)
			openMenu(1);
	}
	
	/**
	 * Uses item on hotspot, actionIndex being the item-menu action from kind 2 (1, 2 or 4 for the
	 * first bits). Matching pairs advance the story; unmatched ones show the kind 3 page for
	 * action 2 or a generic text for other actions except 4, and the selection is marked done in
	 * every unmatched case.
	 */
	final void handleInteraction(int hotspot, byte item, byte actionIndex) {
		boolean handled = false;
		switch (item) {

			case 0:
			if ((actionIndex == 2) || (actionIndex == 1)) {
				if (screenId != 0)
					startTransition(0, (byte)4);
				else
					level.markDone(level.selected);				
				handled = true;
			}
			break;
			
			case 1:
			if (actionIndex == 1 && hotspot == 55) {
				storyDone[4] = true;
				startTransition(1, (byte)3);
				level.markDone(level.selected);
				handled = true;
			}
			break;

			case 2:
			if (actionIndex == 1 && hotspot == 18) {
				if (storyDone[6]) {
					openMenuWith(4, 3346);
				}
				else {
					openMenuWith(4, 3345);
					storyDone[6] = true;	
				}					
				level.markDone(level.selected);
				handled = true;
			}				
			break;

			case 3:
			if (actionIndex == 1 && hotspot == 14) {
				if (storyDone[15])
					openMenuWith(4, 3088);
				else {
					openMenuWith(4, 3087);
					storyDone[15] = true;	
				}					
				level.markDone(level.selected);				
				handled = true;
			}
			break;
			
			case 4:
			if (actionIndex == 1) {
				if (hotspot == 10) {
					if (storyDone[9]) {
						openMenuWith(4, 3092);
					}
					else if (storyDone[8]) {
						openMenuWith(4, 3090);
						level.addTrigger(99, 84, new int[]{49}, 1L, (byte)1);
						openMenuWith(9, 0);
						storyDone[9] = true;
						storyCounters[5]++;
					}
					else {
						openMenuWith(4, 3089);
					}				
					level.markDone(level.selected);								
					handled = true;
					break;
				}
				if (hotspot == 24) {
					level.markDone(Level.findSlot(24));
					openMenuWith(9, 2);
					storyDone[11] = true;
					storyCounters[5]++;
					level.markDone(level.selected);								
					handled = true;
				}
			}				
			break;

			case 5:
			if (actionIndex == 1 && hotspot == 34) {
				// Works only once storyCounters[5] reaches 4; it is raised by hotspots 39 and 44
				// in handleChoice and by item 4 on hotspots 10 and 24 here.
				if (storyCounters[5] == 4) {
					storyCounters[item] = 0;
					level.clearSprite(item);
					storyDone[13] = true;					
					openMenuWith(4, 4385);
				}
				else {
					openMenuWith(4, 4384);
				}					
				level.markDone(level.selected);								
				handled = true;
			}
			break;
			
			case 6:
			if (actionIndex == 1 && hotspot == 13) {
				level.clearSprite(item);
				storyCounters[item] = 0;
				level.addTrigger(137, 66, new int[]{14}, 1L, (byte)1);
				storyDone[8] = true;
				openMenuWith(4, 3093);
				level.markDone(level.selected);												
				handled = true;
			}
			break;

			case 7:
			if (actionIndex == 1) {
				dispatchMenu(16, 1295, 5380);						
				level.markDone(level.selected);								
				handled = true;
			}
			break;
		}

		if (!handled) {
			if (actionIndex == 2) {
				openMenuWith(3, item);
				level.markDone(level.selected);								
				return;
			}
			level.markDone(level.selected);								
			if (actionIndex != 4) {
				openMenuWith(4, 5378);
			}
		}
	}

	/**
	 * dialogScripts[i] holds fill colour, text colour, follow-up room (100 for none) and from
	 * index 3 the text references of its pages; dialogStep is the page shown, dialogTimeout the
	 * frame at which it advances by itself, and dialogPaused stops key handling while a menu
	 * covers it.
	 */
	static boolean inDialog;
	static int [][] dialogScripts;
	static int dialogIndex, dialogStep;
	static int dialogTimeout;
	static boolean dialogPaused;
	
	/**
	 * Paints the current page centred, 18 px per line, wrapped to 100 px, and handles input
	 * because it runs while painting: keys -7 or -799 end the whole dialog (except dialog 1),
	 * confirm keys or reaching dialogTimeout turn the page and set the next deadline 60 frames
	 * ahead, about 4.2 s at 70 ms per frame. Example: three lines on a 128 px screen start at 64 -
	 * 27 = 37.
	 */
	final void drawDialog(Graphics g) {
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);				
		g.setColor(dialogScripts[dialogIndex][0]);
		g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		String [] wrapped = wrapText(getText(dialogScripts[dialogIndex][dialogStep]), 100);
		int offset = (MenuCanvas.screenHeight >> 1) - ((wrapped.length * 18) >> 1);
		g.setColor(dialogScripts[dialogIndex][1]);
		for (int i = 0; i < wrapped.length; ++i) {
			MenuCanvas.normalFont.drawString(g, wrapped[i],  MenuCanvas.screenWidth >> 1, offset, Graphics.TOP | Graphics.HCENTER);
			offset += 18;
		}
		if (!menuOpen) {
			g.setFont(font);
			if (dialogIndex == 1) {
				MenuCanvas.normalFont.drawString(g, getText(524), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
			}
			else {
				MenuCanvas.normalFont.drawString(g, getText(522), 1, MenuCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				MenuCanvas.normalFont.drawString(g, getText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);							
			}
		}
		if (dialogPaused) return;
		int lastKey = canvas.pollKey();
		if (dialogIndex != 1 && (lastKey == -7 || lastKey == -799)) {
			canvas.keyHandled = true;
			advanceDialog();
			return;
		}
		if (frameCount >= dialogTimeout || lastKey == -5 || lastKey == -599 || lastKey == 53 || lastKey == -6 || lastKey == -699) {
			canvas.keyHandled = true;
			dialogTimeout = (int)frameCount + 60;
			dialogStep++;
			if (dialogStep >= dialogScripts[dialogIndex].length) {
				advanceDialog();
			}
		}
	}
	
	/**
	 * Starts at step 3 because entries 0-2 of a script are the colours and follow-up room; level
	 * updates and menus stop until advanceDialog.
	 */
	final void startDialog(int index) {
		dialogIndex = index;
		dialogStep  = 3;
		dialogTimeout = (int)frameCount + 60;
		inDialog    = true;
		updating    = false;
		menuOpen    = false;
		dialogPaused = false;
	}

	/**
	 * With a follow-up room a type 3 transition goes there; otherwise dialog 1 releases the room
	 * and returns to canvas state 3, and any other dialog chains into dialog 1.
	 */
	final void advanceDialog() {
		updating = true;
		menuOpen = false;
		inDialog = false;
		dialogPaused = false;
		menuKind = -1;
		menuArg  = -1;
		actionQueue = null;
		if (dialogScripts[dialogIndex][2] != 100)
			startTransition(dialogScripts[dialogIndex][2], (byte)3);
		else {
			if (dialogIndex == 1) {
				clearLevelItems(screenId);
				pendingReload = true;
				MenuCanvas.setState(3);
			}
			else {
				startDialog(1);
			}
		}
	}

	/**
	 * Turns pairs of hex digits into bytes, high digit first; letters must be lowercase and the
	 * length even. Example: "1f" gives 1 * 16 + 15 = 31.
	 */
	private static byte[] hexToBytes(String hexStr)
	{
		byte bytes[] = new byte[hexStr.length() >> 1];
		for(int j = 0; j < hexStr.length(); j += 2)
		{
			char c;
			c = hexStr.charAt(j + 1);
			int a = c < '0' || c > '9' ? (c - 97) + 10 : c - 48;
			c = hexStr.charAt(j);
			a += (c < '0' || c > '9' ? (c - 97) + 10 : c - 48) * 16;
			bytes[j >> 1] = (byte)a;
		}

		return bytes;
	}

   
	/**
	 * currentSound is the one Sound in use; pendingMusic and pendingReload are requests that the
	 * loop thread carries out.
	 */
	static Sound currentSound = null;
	static boolean soundOn = true;
	static int pendingMusic = -1;
	static boolean pendingReload = false;

	static String soundData[] = {
		"",
		"",
		"",
		"",
		""
	};
	/**
	 * Plays tune index once when sound is on and the index lies within soundData, replacing any
	 * current sound; decode or playback errors are ignored.
	 */
	static void playSound(int index) {
		if (soundOn && index >= 0 && index < soundData.length) {
			stopSound();
			try {
				currentSound = new Sound(hexToBytes(soundData[index]), 1);
				currentSound.play(1);
			} catch (Exception e){ }
		}
	}

	/**
	 * Stops the sound if playing and releases it but keeps the reference; releaseSound also clears
	 * it.
	 */
	static void stopSound() {
		if (currentSound != null) {
			if (currentSound.getState() == Sound.SOUND_PLAYING) {
				currentSound.stop();
			}
			currentSound.release();
		}
	}

	static void releaseSound() {
		stopSound();
		currentSound = null;
	}

	/**
	 * menuTableB and dialogScripts get their outer arrays here because loadTables only allocates
	 * rows; a failure part-way leaves the tables partly filled.
	 */
	static void loadGameData() {
		try {
			openResource("/arrays.bin");
			menuTableB = new int[1][];
			dialogScripts = new int[3][];
			loadTables();
			closeResource();
		}
		catch (Exception e) {
		}		
	}
	
	/**
	 * Big-endian 16 bits; at end of stream each read() returns -1, which masks to 0xFF, so the
	 * result is 0xFFFF.
	 */
	public static int readUnsignedShort() throws Exception {
		return ((resourceStream.read() << 8) & 0xFF00) | (resourceStream.read() & 0xFF);
	}

	public static int readInt24() throws Exception {
		return ((resourceStream.read() << 16) & 0xff0000) | (readUnsignedShort() & 0xFFFF);
	}

	/**
	 * Two big-endian shorts; at end of stream this gives 0xFFFFFFFF, that is -1, which loadTables
	 * and loadNextResource treat as their end marker.
	 */
	public static int readInt32() throws Exception {
		return ((readUnsignedShort() << 16) & 0xFFFF0000) | (readUnsignedShort() & 0x0000FFFF);
	}

	/**
	 * Table numbers follow file order: 0 is menuTableB[0], 1-3 are dialogScripts[0..2], then 4
	 * itemTable, 5 Level.offsets, 6 itemIds, 7 itemTypes, 8 itemFlags, 9 storyCounters and 10
	 * levelData; other numbers are ignored. Example: table 6 becomes 5 after the first step and 2
	 * after the second, so itemIds.
	 */
	public static void allocTable(int table, int length) {
		if (table < 0) return;
		if (table < 1) {
			menuTableB[table] = new int[length];
			return;
		}
		table = table - 1;
		if (table < 3) {
			dialogScripts[table] = new int[length];
			return;
		}
		table = table - 3;
		switch (table) {
		case 0:
			itemTable = new int[length];
		return;
		case 1:
			Level.offsets = new int[length];
		return;
		case 2:
			itemIds = new byte[length];
		return;
		case 3:
			itemTypes = new byte[length];
		return;
		case 4:
			itemFlags = new byte[length];
		return;
		case 5:
			storyCounters = new byte[length];
		return;
		case 6:
			levelData = new byte[length];
		return;
		}
	}
	
	/**
	 * Same numbering as allocTable; byte tables keep only the low 8 bits of value.
	 */
	public static void storeTableValue(int table, int index, long value) {
		if (table < 0) return;
		if (table < 1) {
			menuTableB[table][index] = (int)value;
			return;
		}
		table = table - 1;
		if (table < 3) {
			dialogScripts[table][index] = (int)value;
			return;
		}
		table = table - 3;
		switch (table) {
		case 0:
			itemTable[index] = (int)value;
		return;
		case 1:
			Level.offsets[index] = (int)value;
		return;
		case 2:
			itemIds[index] = (byte)value;
		return;
		case 3:
			itemTypes[index] = (byte)value;
		return;
		case 4:
			itemFlags[index] = (byte)value;
		return;
		case 5:
			storyCounters[index] = (byte)value;
		return;
		case 6:
			levelData[index] = (byte)value;
		return;
		}
	}

	// Each table starts with a header word: bits 29-31 give the element encoding, the rest the element count.
	public static void loadTables() throws Exception {
		// Type 0 packs eight 1-bit values per byte, lowest bit first; types 1-4 are 1-, 2-, 3- and
		// 4-byte big-endian values. Example: header 0x80000010 shifts to -4, so abs gives type 4,
		// with 16 elements. A header of -1, also what end of stream reads as, ends loading.
		int bitBuf = 0, table = 0;
		while (true) {
			int code = readInt32();
			if (code == -1) return;

			int type = Math.abs(code >> 29);
			int length = Math.abs(code & 0x1FFFFFFF);
			allocTable(table, length);
			
			for (int i=0; i<length; ++i) {
				switch (type) {

				case 0: {
					int b = i % 8;
					if (b == 0) {
						bitBuf = resourceStream.read();
					}
					storeTableValue(table, i, ((bitBuf >> b) & 0x01));
				} break;

				case 1:
					storeTableValue(table, i, resourceStream.read());
					break;

				case 2:
					storeTableValue(table, i, readUnsignedShort());
					break;

				case 3:
					storeTableValue(table, i, readInt24());
					break;

				case 4:
					storeTableValue(table, i, readInt32());
					break;
				}			
			}
			
			++table;
			if (length == -1) break;
		}
	}
	
	/**
	 * itemTable holds pairs per entry, a text reference then an item number, read by dispatchMenu
	 * kind 9. storyCounters starts with 8 entries, is replaced when arrays.bin supplies table 9,
	 * and saves copy exactly 8 of them.
	 */
	static int [] itemTable;
	static byte [] levelData, itemIds, itemTypes, itemFlags, itemMasks;

	static byte [] storyCounters = new byte[8];
}
