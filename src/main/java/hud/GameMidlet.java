/*
 * Runs the game as a MIDlet: the constructor loads arrow images, the packed tables in /arrays.bin
 * and the 67-slot image table, and reads the demo and upsell properties; startApp shows MenuCanvas
 * and starts run, a frame loop of about 70 ms. In screen state 8 each frame advances scene
 * transitions, passes one key to the SpriteManager sprites or the open dialog, then repaints and
 * plays queued sounds. changeScene queues image slots, buildScene composites them from numbered
 * resource files, and addSceneHotspots adds labels that handleAction answers with buildDialog
 * pages or new transitions. Static state such as unlocked and progressFlags is shared with
 * MenuCanvas and SpriteManager and saved by saveOrLoadGame.
 */
package hud;

import app.gfx.PaletteImageLoader;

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
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable
{
	/**
	 * Set only by the constructor, and only when both ms-demoMode and ms-demoUrl are present and
	 * the mode parses as 1 or 2; demoState turns it and demoUrl into 0, 1 or 2.
	 */
	private static boolean demoMode;
	private static String demoUrl;
	/**
	 * Same scheme as the demo pair, read from ms-upsell and ms-upsellUrl; a mode of 1 clears the
	 * URL so upsellState reports 1 instead of 2.
	 */
	private static String upsellUrl;
	private static boolean upsellMode;

	/**
	 * Start of the current timing slice; run adds each slice to elapsedMillis and restarts the
	 * slice, so the sum only grows while the slice keeps being closed.
	 */
	public static long timerStart = 0L;
	/**
	 * Demo play time in milliseconds; run ends the demo session once this reaches 60000.
	 */
	private static long elapsedMillis = 0L;
	public static boolean timerRunning;
	/**
	 * The one running MIDlet, assigned first in the constructor because openResource and
	 * drainResources reach the instance through this static field.
	 */
	public static GameMidlet instance;

	private MenuCanvas gameCanvas = new MenuCanvas(this);
	/**
	 * True while the pause menu built by selectOption(0) is up; run then keeps restarting the demo
	 * slice and moving introDeadline, so paused frames count toward neither limit.
	 */
	boolean busy = false;
	/**
	 * When set in screen state 8, run opens the pause menu on the next frame after saving any open
	 * dialog so it can be restored later.
	 */
	boolean repaintRequested = false;
	private boolean exitRequested = false;
	/**
	 * Gameplay updates in run happen only while this is true; pauseApp, buildDialog type 0 and
	 * startIntro clear it.
	 */
	boolean active = false;
	boolean running = false;
	public static Font gameFont = null;
	static int fontHeight;
	private static String language = "en";
	private static int textX = 2;
	static int blinkPeriod = 5;
	String appName;
	String appVersion;
	String appVendor;
	/**
	 * Counts finished frames; intro deadlines and the frame divider of animated sprites are
	 * measured against it.
	 */
	long frameCount = 0L;
	private long started = 0L;
	private static Random random = new Random();
	private int messageId;
	static boolean menuVisible = false;
	private static int wipeX = 0;
	/**
	 * Colour drawWipe fills the screen with before drawing the bar; -1 means no fill, so the scene
	 * stays visible behind the bar.
	 */
	static int backgroundColor = -1;
	private int yValue = 0;
	private int targetScene = 0;
	/**
	 * -1 until changeScene runs for the first time; otherwise the scene number used by every scene
	 * switch below.
	 */
	int currentScene = -1;
	private int previousScene = 0;
	/**
	 * 0 means no transition; 1 covers the screen, then loads; 2 reveals a scene already loaded; 3
	 * loads at once, then reveals; 4 switches with no animation; 5 waits transitionWait frames,
	 * then loads.
	 */
	byte transition = 0;
	/**
	 * Height in pixels of the covered or revealed band; run adds 10 per frame and drawTransition
	 * draws the edge at this line.
	 */
	private short transitionTimer = 0;
	private int transitionWait = 10;
	/**
	 * Number of the resource file that is open right now, or -1 when the next loadNextResource
	 * call must choose a file again.
	 */
	private static int resourceGroup;
	/**
	 * Position of the next chunk in the open resource file, counted from 0 in the order the chunks
	 * appear.
	 */
	private static int resourceChunk;
	/**
	 * One packed entry per image slot: bits 8 to 15 name the resource file and bits 0 to 7 the
	 * chunk within it; entries of zero or less are never loaded.
	 */
	private static int[] resourceTable;
	/**
	 * Per image slot: 0 means queued for loading, -1 means not queued (loaded, released or never
	 * asked for).
	 */
	private static int[] resourceState;
	private static InputStream resourceStream;
	/**
	 * Chooses how loadNextResource decodes and where it draws each piece, and how buildScene sizes
	 * and fills the scene image; set by changeScene before buildScene.
	 */
	private static int layoutType;
	/**
	 * Lets layout 9 draw image slot 3 twice, once before and once after the scene image is
	 * mirrored vertically.
	 */
	private boolean extraDrawn;
	/**
	 * Drawing surface of sceneImage, held only while buildScene and loadNextResource composite
	 * pieces; set back to null when composition ends.
	 */
	private Graphics sceneGraphics = null;
	private SpriteManager board;
	private Image sceneImage;
	static Image arrowUp;
	static Image arrowDown;
	static Image arrowDownMenu;
	static Image arrowUpMenu;
	int sceneWidth;
	int sceneHeight;
	/**
	 * textIndexes[group][index] is a position in texts; groups that loadTexts skipped stay null.
	 */
	private short[][] textIndexes;
	private String[] texts;
	/**
	 * Each element is Object[]{status, content}, where status is {0 for text or 1 for image, item
	 * id, row height} plus the image width for image rows.
	 */
	private Vector menuItems;
	private int scrollOffset;
	private int menuScrollPos;
	private int menuSelected;
	private int menuContentHeight;
	private int menuFocusId;
	private byte blinkCounter;
	private boolean blinkOn;
	boolean dialogOpen = false;
	private boolean menuHasFocus;
	private String[] titleLines;
	private int dialogHeight;
	private int titleHeight;
	private int dialogMaxHeight;
	private boolean scrollable = false;
	/**
	 * Queue of int[]{titleId, itemId} pages; only the first element is shown, and the back or
	 * confirm key removes it to reveal the next.
	 */
	private Vector pendingCommands;
	private int dialogType;
	/**
	 * arg1 and arg2 of the last buildDialog call, kept so the open dialog can be rebuilt after the
	 * pause menu closes.
	 */
	private int lastSelection;
	private int lastMode;
	/**
	 * Number of confirm presses in dialog types 10 and 11; replayed as -6 key presses when the
	 * dialog is rebuilt.
	 */
	private int keyRepeats;
	private int savedType;
	private int savedArg1;
	private int savedArg2;
	private int pendingKeyRepeats = 0;
	/**
	 * Long entries packed as type << 24 | arg1 << 16 | arg2; closeDialog result 4 pops the top
	 * entry and rebuilds the one below it.
	 */
	private Vector historyStack = new Vector();
	private static int[][] arrayBlocks;
	private static int pendingIntro;
	private int lastResult = -1;
	private static byte[] stageData;
	static byte[] slotImages;
	static byte[] slotStates;
	static byte[] slotFlags;
	static byte[] slotMasks;
	private static int[] sceneLinks;
	/**
	 * readArrayBlocks replaces this array from its table 9; the type 7 selector skips kinds whose
	 * entry is zero, and entry 5 is also used as a counter shown in <VALUE> texts.
	 */
	static byte[] progressFlags = new byte[8];
	private int pendingSlot;
	private int savedScene;
	/**
	 * Story flags, saved as bytes 9 to 25 of the save record; flag 16 selects between the two sets
	 * of exits in handleAction.
	 */
	private static boolean[] unlocked = new boolean[17];
	static boolean showingSave = false;
	static boolean loaded;
	private int stageVariant = 0;
	private static int savedVariant;
	/**
	 * Id of the marker sprite addSceneHotspots places in scene 0 at the position of the scene left
	 * last.
	 */
	private static int hotspotId = 24;
	/**
	 * Three int arrays: entry 0 is the intro background colour, entry 1 the text colour, entry 2
	 * the scene to go to at the end (100 for none), entries from 3 on are text ids shown one per
	 * step.
	 */
	private static int[][] introScripts;
	private static int introIndex;
	private static int introStep;
	private static int introDeadline;
	/**
	 * While true, drawScene ignores keys during an intro; selectOption(0) inside run is bracketed
	 * by clearing and setting it.
	 */
	static boolean inputLocked;
	static boolean introPlaying;
	static boolean soundEnabled = true;
	/**
	 * Index into soundData to play at the end of the current frame, or -1; run plays it on the
	 * game thread and clears it.
	 */
	static int pendingMusic = -1;
	/**
	 * Set by resetBoard and endIntro; run or changeScene then stops the sound and drops the Sound
	 * object.
	 */
	static boolean soundReleasePending = false;

	// Ring tones, hex encoded.
	private static String[] soundData =
	{
		"024a3a59d1a195b594c82002171ecbc5185985d86d85185985d8698010822c26c28c30c22c26c28c2ec00841461661761b61461661761a60042cc30d30db144d8930c34c36c51260042525185985d86d85185985d8698010822c26c28c30c22c26c28c2ec00841461661761b61461661761a600044c30d30db144d8936c34c30c34c36c34c30c513624c2000",
		"024a3a55b1a59da1d004002120cbc4684e85285a85e86686a8728a2342742942d400",
		"024a3a5195d9a5b004003b1ecbca2b721727721725721749cb90b9bb90b99b90b98b90b96b90b94b90b92b90ba0e5c85cd5c00",
		"024a3a4004000f22c2a02e028022022100",
		"024a3a4004000b24865b369000"
	};

	/**
	 * The one Sound object alive; playSound replaces it and stopSound stops and releases it.
	 */
	private static Sound music = null;

	/**
	 * Checked by the menu key setup, by run when the demo time runs out, and by closeDialog to
	 * pick screen state 14 instead of 3.
	 */
	public static int demoState()
	{
		if (demoMode)
		{
			if (demoUrl == null)
			{
				// Demo mode without a URL.
				return 1;
			}

			// Demo mode with a URL.
			return 2;
		}

		// No demo.
		return 0;
	}

	/**
	 * Returns 0 when upsell mode is off, 1 when it is on with no URL and 2 when it is on with a
	 * URL.
	 */
	public static int upsellState()
	{
		if (upsellMode)
		{
			if (upsellUrl == null)
			{
				return 1;
			}
			return 2;
		}
		return 0;
	}

	/**
	 * Starts the demo clock from zero; run only counts time while timerRunning is true.
	 */
	public static void startTimer()
	{
		elapsedMillis = 0L;
		timerStart = System.currentTimeMillis();
		timerRunning = true;
	}

	public GameMidlet()
	{
		instance = this;
		// A missing arrow image leaves its field null; drawScene checks each arrow for null before
		// drawing it.
		try
		{
			arrowUp = Image.createImage("/arrow_up.png");
			arrowDown = Image.createImage("/arrow_down.png");
			arrowUpMenu = Image.createImage("/arrow_up_menu.png");
			arrowDownMenu = Image.createImage("/arrow_down_menu.png");
		}
		catch (Exception ex)
		{
			// Ignore.
		}
		try
		{
			// Tables are read in file order into the arrays allocated here: one block table and
			// three intro scripts must exist before readArrayBlocks indexes them; a read failure
			// leaves the remaining tables unset.
			openResource("/arrays.bin");
			arrayBlocks = new int[1][];
			introScripts = new int[3][];
			readArrayBlocks();
			closeResource();
		}
		catch (Exception ex)
		{
			// Ignore.
		}
		// 67 image slots, all starting empty and unqueued so loadNextResource finds nothing to do
		// until changeScene marks slots ready.
		SpriteManager.images = new Image[67];
		resourceTable = new int[67];
		resourceState = new int[67];
		for (int i = 0; i < 67; i++)
		{
			SpriteManager.images[i] = null;
			resourceState[i] = -1;
		}
		// Each entry packs a file number and a chunk number; for example an entry of 0x0305 would
		// have loadNextResource open "/3" and decode its sixth chunk, counting from zero.
		resourceTable[0] = 32702475;
		resourceTable[1] = 68878342;
		resourceTable[2] = 158662656;
		resourceTable[3] = 95158275;
		resourceTable[4] = 116260865;
		resourceTable[5] = 74383364;
		resourceTable[6] = 41615368;
		resourceTable[7] = 72089605;
		resourceTable[8] = 9699627;
		resourceTable[9] = 10223907;
		resourceTable[10] = 9699626;
		resourceTable[11] = 11075871;
		resourceTable[12] = 9961768;
		resourceTable[13] = 12321048;
		resourceTable[14] = 12124441;
		resourceTable[15] = 10092837;
		resourceTable[16] = 10158372;
		resourceTable[17] = 9765161;
		resourceTable[18] = 10879265;
		resourceTable[19] = 35651844;
		resourceTable[20] = 20119828;
		resourceTable[21] = 11141406;
		resourceTable[22] = 11665691;
		resourceTable[31] = 29229322;
		resourceTable[32] = 13434894;
		resourceTable[33] = 40894473;
		resourceTable[34] = 15204365;
		resourceTable[35] = 13435158;
		resourceTable[36] = 38928394;
		resourceTable[37] = 42074119;
		resourceTable[38] = 11731226;
		resourceTable[39] = 24576270;
		resourceTable[40] = 21299212;
		resourceTable[41] = 10879266;
		resourceTable[42] = 25493773;
		resourceTable[43] = 22282513;
		resourceTable[44] = 21168403;
		resourceTable[45] = 17105173;
		resourceTable[46] = 31523079;
		resourceTable[47] = 64815361;
		resourceTable[51] = 30998792;
		resourceTable[48] = 8519984;
		resourceTable[49] = 9306412;
		resourceTable[50] = 30343433;
		resourceTable[52] = 26280204;
		resourceTable[53] = 28180747;
		resourceTable[54] = 21758226;
		resourceTable[55] = 24510735;
		resourceTable[56] = 37552387;
		resourceTable[57] = 38076674;
		resourceTable[58] = 23462160;
		resourceTable[59] = 32440582;
		resourceTable[60] = 10027302;
		resourceTable[61] = 33423621;
		resourceTable[62] = 69796096;
		resourceTable[63] = 7995699;
		resourceTable[64] = 11534620;
		resourceTable[65] = 12452119;
		resourceTable[66] = 8913199;
		resourceTable[23] = 8061234;
		resourceTable[24] = 7930164;
		resourceTable[25] = 10879264;
		resourceTable[26] = 11469085;
		resourceTable[27] = 9044270;
		resourceTable[28] = 9240877;
		resourceTable[29] = 9961767;
		resourceTable[30] = 8061233;
		String value;
		// The URL is read only when the mode property exists; mode 2 keeps the URL, mode 1 clears
		// it, and any other value or a parse failure leaves demo mode off.
		if ((value = ((MIDlet) instance).getAppProperty("ms-demoMode")) != null && (demoUrl = ((MIDlet) instance).getAppProperty("ms-demoUrl")) != null)
		{
			try
			{
				int mode;
				if ((mode = Integer.parseInt(value)) == 2)
				{
					GameMidlet.demoMode = true;
				}
				else if (mode == 1)
				{
					GameMidlet.demoMode = true;
					GameMidlet.demoUrl = null;
				}
			}
			catch (Throwable t)
			{
				// Ignore.
			}
		}
		// Same rule for upsell: mode 2 keeps the URL, mode 1 clears it so upsellState returns 1.
		if ((value = ((MIDlet) instance).getAppProperty("ms-upsell")) != null && (upsellUrl = ((MIDlet) instance).getAppProperty("ms-upsellUrl")) != null)
		{
			try
			{
				int mode;
				if ((mode = Integer.parseInt(value)) == 2)
				{
					upsellMode = true;
				}
				else if (mode == 1)
				{
					upsellMode = true;
					upsellUrl = null;
				}
			}
			catch (Throwable t)
			{
				// Ignore.
			}
		}
		// Upsell wins over demo; the menu gets six keys and one more item. Demo without a URL uses
		// five keys and keeps itemCount, demo with a URL uses six and adds one.
		if (upsellState() > 0)
		{
			MenuCanvas.itemCount++;
			MenuCanvas.menuKeys = new int[]
			{
				2060, 1800, 2307, 1797, 1792, 1795
			};
		}
		else if (demoState() > 0)
		{
			if (demoState() == 1)
			{
				MenuCanvas.menuKeys = new int[]
				{
					2052, 2307, 1797, 1792, 1795
				};
			}
			else
			{
				MenuCanvas.itemCount++;
				MenuCanvas.menuKeys = new int[]
				{
					2050, 2052, 2307, 1797, 1792, 1795
				};
			}
		}
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Clearing active stops gameplay updates in run; the frame loop itself keeps running.
	 */
	protected void pauseApp()
	{
		this.active = false;
	}

	/**
	 * May be called again after pauseApp; the display, font and size are set every time, but the
	 * text load and thread start happen only while started is still 0.
	 */
	protected void startApp()
	{
		Display.getDisplay(this).setCurrent(this.gameCanvas);
		// Face 0, style 0 and size 8 are the system face, plain style and small size of the MIDP
		// Font constants; fontHeight sizes every dialog row.
		gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = gameFont.getHeight();
		this.gameCanvas.updateSize();
		this.appName = getAppProperty("MIDlet-Name");
		this.appVersion = getAppProperty("MIDlet-Version");
		this.appVendor = getAppProperty("MIDlet-Vendor");
		if (this.started == 0L)
		{
			// Only text groups 2 and 9 are loaded at start; changeScene reloads the groups each
			// scene needs.
			loadTexts(new int[]
			{
				2, 9
			});
			this.frameCount = 0L;
			this.started = 1L;
			new Thread(this).start();
		}
	}

	/**
	 * Any exception in a frame is printed and the frame loop restarts; after ten such failures
	 * exit ends the app.
	 */
	public void run()
	{
		int failures = 10;
		this.running = true;
		while (!this.exitRequested)
		{
			try
			{
				while (!this.exitRequested)
				{
					// Each frame aims at 70 ms; the wait at the end spins on Thread.yield until
					// this time.
					long nextFrame = System.currentTimeMillis() + 70L;
					// Screen state 8 is the game scene; other states only use the splash, intro
					// and canvas input handling below.
					if (MenuCanvas.screenState == 8)
					{
						if (busy)
						{
							timerStart = System.currentTimeMillis();
						}
						// Example: each frame adds about 70 ms, so about 857 frames of unpaused
						// play reach the 60000 ms limit.
						if (demoState() > 0 && timerRunning)
						{
							elapsedMillis += System.currentTimeMillis() - timerStart;
							timerStart = System.currentTimeMillis();
							// The demo ends after one minute of play.
							if (!(60000L > elapsedMillis && timerRunning))
							{
								// Same teardown closeDialog uses for quitting: clear history,
								// reload the menu text groups, drop the scene images and sound,
								// then show state 14 in demo mode or 3 otherwise.
								historyStack.removeAllElements();
								loadTexts(new int[]
								{
									8, 2, 7, 10, 9, 4, 1, 3, 11, 21
								});
								busy = false;
								unloadScene(currentScene);
								stopSound();
								if (soundReleasePending)
								{
									stopSound();
									music = null;
									soundReleasePending = false;
								}
								if (demoState() > 0)
								{
									MenuCanvas.setState(14);
								}
								else
								{
									MenuCanvas.setState(3);
								}
							}
						}

						// Scene logic runs only while the game is active and no intro text is on
						// screen.
						if (active && !introPlaying)
						{
							if (transition != 0)
							{
								switch (transition)
								{
								// Type 3 loads the target at once on its first frame;
								// beginTransition sets the type to 2, and the fall-through starts
								// counting the reveal in the same frame.
								case 3:
									if (transitionTimer == 0)
									{
										resetBoard();
										beginTransition(targetScene, (byte) 2);
									}
									// Falls through.
								case 1:
								case 2:
								{
									// Done once the band passes screenHeight + 20; for a 128-pixel
									// screen that is 148, reached on the fifteenth frame when the
									// timer hits 150.
									transitionTimer += 10;
									int h = MenuCanvas.screenHeight + 20;
									if (transitionTimer > h)
									{
										// Type 1 has just covered the screen, so the new scene is
										// loaded and revealed; type 2 has finished revealing, so
										// the cursor is placed and the transition ends.
										if (transition == 1)
										{
											resetBoard();
											beginTransition(targetScene, (byte) 2);
										}
										else if (transition == 2)
										{
											placeCursor();
											transition = 0;
										}
										transitionTimer = 0;
									}
									break;
								}
								// Type 4 switches scenes inside a single frame with no cover or
								// reveal.
								case 4:
									resetBoard();
									changeScene(targetScene);
									addSceneHotspots();
									placeCursor();
									transition = 0;
									transitionTimer = 0;
									break;
								case 5:
									// Type 5 waits ten frames before loading; the counter is reset
									// to 10 so the next type 5 waits as long.
									if (transitionWait == 0)
									{
										resetBoard();
										beginTransition(targetScene, (byte) 2);
										transition = 0;
										placeCursor();
										transitionWait = 10;
									}
									else
									{
										transitionWait--;
									}
									break;
								default:
									break;
								}
								// On the frame a transition ends, the wipe bar is hidden, any held
								// key is discarded and the canvas is told an action happened.
								if (transition == 0)
								{
									setMenuVisible(false);
									MenuCanvas.lastKey = Integer.MIN_VALUE;
									gameCanvas.keyHandled = true;
								}
							}
							else
							{
								// Key codes -7 and -799 act alike throughout this class, as do -6
								// and -699. Only with no sprite menu, no focus and no dialog:
								// scene 0 goes back to savedScene, other scenes open the pause
								// menu.
								if ((gameCanvas.consumeKey() == -7 || gameCanvas.consumeKey() == -799) && !board.menuOpen && board.focus == -1 && !dialogOpen)
								{
									gameCanvas.keyHandled = true;
									if (currentScene == 0)
									{
										beginTransition(savedScene, (byte) 3);
									}
									else
									{
										selectOption(0);
									}
								}
								// In scene 0 this key is turned into a 53 key press for the
								// canvas.
								if ((gameCanvas.consumeKey() == -6 || gameCanvas.consumeKey() == -699) && !board.menuOpen && board.focus == -1 && !dialogOpen)
								{
									gameCanvas.keyHandled = true;
									if (currentScene == 0)
									{
										gameCanvas.keyPressed(53);
									}
								}
								SpriteManager sprites = board;
								sprites.flushDirty();
								sprites.key = sprites.view.consumeKey();
								// count and order are bytes, so & 0xff reads them as 0 to 255.
								int count = sprites.count & 0xff;
								for (int n = 0; n < count; n++)
								{
									int index = sprites.order[n] & 0xff;
									// Type 2 sprites update themselves, type 4 react to touch,
									// type 7 is the kind selector and type 8 is a frame animation.
									switch (sprites.type[index])
									{
									case 2:
										sprites.updateSprite(index);
										break;
									case 4:
										sprites.handleTouch(index);
										break;
									case 7:
									{
										// Confirm keys open the action list of the selected kind;
										// left and right keys step the kind.
										int dir = 0;
										if (!SpriteManager.canvas.dialogOpen)
										{
											switch (sprites.key)
											{
											case -799:
											case -7:
												sprites.markDirty(index);
												break;
											case -699:
											case -599:
											case -6:
											case -5:
											case 53:
												SpriteManager.canvas.selectOption(2);
												break;
											case -4:
											case 54:
												dir = 1;
												break;
											case -3:
											case 52:
												dir = -1;
												break;
											default:
												break;
											}
											// Any key taken this frame, even one this sprite
											// ignores, marks an action for the canvas.
											if (sprites.key != Integer.MIN_VALUE)
											{
												sprites.view.keyHandled = true;
											}
											if (dir != 0)
											{
												// Steps through the eight kinds with wraparound and
												// skips kinds whose progressFlags entry is zero; for
												// example from kind 7 stepping right gives 0, and if
												// kind 0 is zero, 1. resetGame sets entry 0 so a new
												// game has one kind to land on.
												do
												{
													sprites.focusKind += dir;
													if (sprites.focusKind < 0)
													{
														sprites.focusKind += 8;
													}
													else if (sprites.focusKind >= 8)
													{
														sprites.focusKind = 0;
													}
												} while (progressFlags[sprites.focusKind] == 0);
												// The sprite shows the slot image of the new kind,
												// ORed with 0x30000, and is realigned with 9.
												sprites.refreshLabel(sprites.focusKind);
												sprites.icon[index] = 0x30000 | slotImages[sprites.focusKind];
												sprites.alignSprite(index, 9);
											}
										}
										break;
									}
									case 8:
									{
										// extra[index][0] is the current frame position, frames
										// are extra[index][1..length-1], and data[index] divides
										// frameCount. Example with extra {1, a, b} and data 4: on
										// a frame count that is a multiple of 4, 1 is not the last
										// position, so it becomes 2 and shows b; next time 2 is
										// the last, so a used sprite goes back to 1 and shows a,
										// otherwise it is removed.
										boolean disposed = false;
										if (sprites.extra[index].length > 2)
										{
											if (SpriteManager.canvas.frameCount % sprites.data[index] == 0L && sprites.extra[index][0]++ == sprites.extra[index].length - 1)
											{
												if (sprites.used[index])
												{
													sprites.extra[index][0] = 1;
												}
												else
												{
													sprites.markDirty(index);
													sprites.flushDirty();
													disposed = true;
												}
											}
											if (!disposed)
											{
												sprites.icon[index] = sprites.extra[index][sprites.extra[index][0]];
											}
										}
										break;
									}
									default:
										break;
									}
								}
								sprites.key = Integer.MIN_VALUE;
							}
						}
						// Dialog keys are handled every frame even while scene updates are off.
						if (dialogOpen)
						{
							updateMenuSelection(false);
						}
					}
					switch (MenuCanvas.screenState)
					{
					case 1:
						gameCanvas.updateSplash();
						break;
					case 2:
						gameCanvas.updateIntro();
						break;
					default:
						break;
					}
					// The pause menu opens only with no transition running or with the wipe
					// hidden; an open dialog is saved first so closeDialog result 4 can rebuild it
					// and replay its confirm presses.
					if (this.repaintRequested && (this.transition == 0 || !menuVisible) && MenuCanvas.screenState == 8)
					{
						if (!busy)
						{
							if (dialogOpen)
							{
								savedType = dialogType;
								savedArg1 = lastSelection;
								savedArg2 = lastMode;
								pendingKeyRepeats = keyRepeats;
							}
							else
							{
								savedType = -1;
							}
							historyStack.removeAllElements();
							dialogOpen = false;
							active = true;
							pendingCommands = null;
							inputLocked = false;
							selectOption(0);
							// selectOption(0) runs with inputLocked cleared, and the flag is set
							// again afterwards.
							inputLocked = true;
						}
						this.repaintRequested = false;
					}
					// serviceRepaints waits for the paint, so drawing always sees the state of
					// this frame.
					gameCanvas.repaint();
					gameCanvas.serviceRepaints();
					if (MenuCanvas.screenState == 2)
					{
						try
						{
							// Opens and closes the save store while the intro runs.
							RecordStore.openRecordStore("shsav", false).closeRecordStore();
						}
						catch (Exception ex)
						{
							// Ignore.
						}
					}
					// Outside the game scene the canvas handles its own key input.
					if (MenuCanvas.screenState != 8)
					{
						gameCanvas.handleInput();
					}
					if (busy)
					{
						// introDeadline moves with frameCount while paused, so the paused frames
						// do not use up the time of the intro step on screen.
						introDeadline++;
					}
					// Sounds asked for from other code are started here, once per frame at most.
					if (pendingMusic != -1)
					{
						playSound(pendingMusic);
						pendingMusic = -1;
					}
					if (soundReleasePending)
					{
						stopSound();
						stopSound();
						music = null;
						soundReleasePending = false;
					}
					// A frame that ran past its 70 ms goes straight on to the next frame without
					// waiting.
					do
					{
						Thread.yield();
					}
					while (System.currentTimeMillis() < nextFrame);
					this.frameCount += 1L;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// The counter is never reset, so ten failures in total end the app, however far
				// apart they are.
				if (--failures <= 0)
				{
					exit();
				}
			}
		}
	}

	/**
	 * The flag ends the run loop after its current frame; notifyDestroyed then tells the platform
	 * the MIDlet has ended.
	 */
	public final void exit()
	{
		this.exitRequested = true;
		notifyDestroyed();
	}

	/**
	 * Maps the unsigned 32-bit random value into 0 to 19 by multiplying by 20 and keeping the top
	 * 32 bits; for example 2^31 becomes 10.
	 */
	private static int randomBelow(int limit)
	{
		long value = random.nextInt() & 0xffffffffL;
		return (int) (value * 20 >> 32);
	}

	public final void drawScene(Graphics g)
	{
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		// Intro text is wrapped to 100 pixels and centred with 18 pixels per line; three lines
		// start at screenHeight / 2 - 27.
		if (introPlaying)
		{
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setColor(introScripts[introIndex][0]);
			g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			String[] lines = wrapText(getText(introScripts[introIndex][introStep]), 100);
			int dy = (MenuCanvas.screenHeight >> 1) - (lines.length * 18 >> 1);
			g.setColor(introScripts[introIndex][1]);
			for (int i = 0; i < lines.length; i++)
			{
				TextRenderer.drawString(g, lines[i], MenuCanvas.screenWidth >> 1, dy, Graphics.TOP | Graphics.HCENTER);
				dy += 18;
			}
			// Intro script 1 shows only one soft key label; the others show a label on each side.
			if (!dialogOpen)
			{
				g.setFont(gameFont);
				if (introIndex == 1)
				{
					TextRenderer.drawString(g, getText(524), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				else
				{
					TextRenderer.drawString(g, getText(522), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					TextRenderer.drawString(g, getText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			// Intro keys are read while drawing. Outside intro script 1 the -7 key skips the whole
			// intro; a confirm key or the deadline shows the next step and sets a new deadline 60
			// frames ahead, about 4.2 seconds at 70 ms a frame.
			if (!inputLocked)
			{
				int k = gameCanvas.consumeKey();
				if (introIndex != 1 && (k == -7 || k == -799))
				{
					gameCanvas.keyHandled = true;
					endIntro();
				}
				else if (frameCount >= introDeadline || k == -5 || k == -599 || k == 53 || k == -6 || k == -699)
				{
					gameCanvas.keyHandled = true;
					introDeadline = (int) frameCount + 60;
					if (++introStep >= introScripts[introIndex].length)
					{
						endIntro();
					}
				}
			}
		}
		else
		{
			int dx = 0;
			int dy = 0;
			// Only a scene larger than the screen scrolls; the view starts centred and is clamped
			// to 0 through sceneWidth - screenWidth.
			if (sceneWidth > MenuCanvas.screenWidth || sceneHeight > MenuCanvas.screenHeight)
			{
				int cx = sceneWidth - MenuCanvas.screenWidth >> 1;
				int cy = sceneHeight - MenuCanvas.screenHeight >> 1;
				// Example with a 180-pixel scene on a 128-pixel screen: the centre offset is 26; a
				// sprite at x 150 gives ox = (90 - 150) >> 1 = -30 and sx = -45, so cx is 71,
				// clamped to 52.
				if (board != null && board.selectedIndex != -1)
				{
					// Shift the view towards the selected sprite.
					int ox = (sceneWidth >> 1) - board.xs[board.selectedIndex] >> 1;
					int oy = (sceneHeight >> 1) - board.ys[board.selectedIndex] >> 1;
					int sx = ox * 6 >> 2;
					int sy = oy * 6 >> 2;
					cx -= sx;
					cy -= sy;
				}
				dx = Math.max(0, Math.min(cx, sceneWidth - MenuCanvas.screenWidth));
				dy = Math.max(0, Math.min(cy, sceneHeight - MenuCanvas.screenHeight));
			}
			if (sceneImage != null)
			{
				// The black fill covers the screen area the scene image does not reach.
				g.setColor(0);
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				g.drawImage(sceneImage, -dx, -dy, Graphics.TOP | Graphics.LEFT);
			}
			if (board != null)
			{
				board.paint(g, dx, dy);
			}
		}
		if (dialogOpen)
		{
			// Scene 0 has a light background and gets black labels; other scenes get white ones.
			if (currentScene == 0)
			{
				g.setColor(0);
			}
			else
			{
				g.setColor(16777215);
			}
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setFont(gameFont);
			// Soft key labels depend on the dialog type; in scenes 3 to 5 the right label is drawn
			// boxed.
			switch (dialogType)
			{
			case 0:
			case 2:
			case 14:
			case 18:
			case 20:
			case 21:
				if (dialogType != 21)
				{
					TextRenderer.drawString(g, getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (currentScene == 3 || currentScene == 4 || currentScene == 5)
				{
					MenuCanvas.drawBoxedString(g, getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 16777215, -1, 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else
				{
					TextRenderer.drawString(g, getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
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
				TextRenderer.drawString(g, getText(524), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 10:
				TextRenderer.drawString(g, getText(524), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				if (currentScene == 3 || currentScene == 4 || currentScene == 5)
				{
					MenuCanvas.drawBoxedString(g, getText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 16777215, -1, 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else
				{
					TextRenderer.drawString(g, getText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			default:
				break;
			}
			g.setFont(gameFont);
			// The dialog panel sits just above the soft key row. Example: a 160-pixel screen,
			// fontHeight 14 and a 50-pixel panel give softKeyHeight 16 and the top line at 160 -
			// 50 - 2 - 16 = 92.
			int softKeyHeight = fontHeight + 2;
			int p = MenuCanvas.screenHeight - dialogHeight - 2 - softKeyHeight;
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setColor(0);
			g.drawLine(0, p, MenuCanvas.screenWidth, p);
			p++;
			g.setColor(15458995);
			g.fillRect(0, p, MenuCanvas.screenWidth, dialogHeight);
			p++;
			g.setColor(0);
			if (titleLines != null)
			{
				// Pages titled with text 5389 or 5380, the titles buildDialog uses for types 4 and
				// 16, draw their title and text in their own colours.
				if (titleLines[0].equals(getText(5389)))
				{
					g.setColor(1838704);
				}
				else if (titleLines[0].equals(getText(5380)))
				{
					g.setColor(10619786);
				}
				for (int i = 0; i < titleLines.length; i++)
				{
					TextRenderer.drawString(g, titleLines[i], textX, p, 0);
					p += fontHeight;
				}
				g.setColor(0);
				g.drawLine(0, p, MenuCanvas.screenWidth, p);
				p++;
				p += 2;
			}
			// Clips the list to the space between the title and the soft key row so scrolled rows
			// stay inside the panel.
			g.setClip(0, p, MenuCanvas.screenWidth, MenuCanvas.screenHeight - p - softKeyHeight + 1);
			// Arrows blink with blinkOn; the up arrow shows when the selection is past the first
			// row.
			if (scrollable && blinkOn)
			{
				if (menuSelected > 0 && arrowUp != null)
				{
					g.drawImage(arrowUp, MenuCanvas.screenWidth - arrowUp.getWidth() - 1, p, 0);
				}
				// Row count uses the height of the first row, so every row is taken to be as tall
				// as the first.
				int visibleRows = (dialogHeight - titleHeight) / ((int[]) ((Object[]) menuItems.elementAt(0))[0])[2];
				// In the pause menu, once result 20 or 21 was chosen and the list is at its end,
				// two more rows are counted; the down arrow shows while menuSelected plus the rows
				// is at most one past the list size.
				if (busy)
				{
					if ((lastResult == 20 || lastResult == 21) && menuSelected + visibleRows == menuItems.size())
					{
						visibleRows += 2;
					}
					if (menuSelected + visibleRows <= menuItems.size() + 1 && arrowDown != null)
					{
						g.drawImage(arrowDown, MenuCanvas.screenWidth - arrowDown.getWidth() - 1, MenuCanvas.screenHeight - softKeyHeight - arrowDown.getHeight() - 1, 0);
					}
				}
				else if (menuSelected + visibleRows < menuItems.size() && arrowDown != null)
				{
					g.drawImage(arrowDown, MenuCanvas.screenWidth - arrowDown.getWidth() - 1, MenuCanvas.screenHeight - softKeyHeight - arrowDown.getHeight() - 1, 0);
				}
			}
			// rowY starts at minus the scroll offset; drawing goes on while a row's bottom stays
			// above the soft key row.
			int rowY = -scrollOffset;
			if (!menuItems.isEmpty())
			{
				Enumeration e = menuItems.elements();
				Object[] data = (Object[]) e.nextElement();
				int[] status = (int[]) data[0];
				// Skip the rows scrolled out above the list.
				while (rowY + status[2] < 0)
				{
					rowY += status[2];
					data = (Object[]) e.nextElement();
					status = (int[]) data[0];
				}
				int drawY = p + rowY;
				while (drawY + status[2] < MenuCanvas.screenHeight - softKeyHeight + 1)
				{
					// The row whose item id matches menuFocusId is highlighted; every wrapped row
					// of one item shares its id, so all of them light up.
					boolean focused = menuFocusId != -1 && status[1] == menuFocusId;
					int dh = status[2];
					if (focused)
					{
						g.setColor(7829367);
						g.fillRect(0, drawY - 2, MenuCanvas.screenWidth, dh);
					}
					g.setColor(0);
					if (status[0] == 0)
					{
						String str = (String) data[1];
						if (titleLines != null)
						{
							if (titleLines[0].equals(getText(5389)))
							{
								g.setColor(1838704);
							}
							else if (titleLines[0].equals(getText(5380)))
							{
								g.setColor(10619786);
							}
						}
						TextRenderer.drawString(g, str, textX, drawY, 0);
					}
					else if (status[0] == 1)
					{
						g.drawImage((Image) data[1], textX, drawY, 0);
					}
					drawY += dh;
					if (!e.hasMoreElements())
					{
						break;
					}
					data = (Object[]) e.nextElement();
					status = (int[]) data[0];
				}
				g.setColor(0);
				g.drawLine(0, MenuCanvas.screenHeight - softKeyHeight - 1, MenuCanvas.screenWidth, MenuCanvas.screenHeight - softKeyHeight - 1);
			}
		}
		else if (!introPlaying && transition == 0 && MenuCanvas.screenState != 3)
		{
			if (currentScene == 0)
			{
				g.setColor(0);
			}
			else
			{
				g.setColor(16777215);
			}
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setFont(gameFont);
			if (board.menuOpen || board.focus != -1)
			{
				TextRenderer.drawString(g, getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				if (currentScene == 3 || currentScene == 4 || currentScene == 5)
				{
					MenuCanvas.drawBoxedString(g, getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 16777215, -1, 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else
				{
					TextRenderer.drawString(g, getText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			else
			{
				// The right label is text 512 in scene 0 and 525 elsewhere, stored in messageId.
				if (currentScene == 0)
				{
					messageId = 512;
				}
				else
				{
					messageId = 525;
				}
				// In scene 0 the left label shows only while the selected sprite's icon is 0x11.
				if (currentScene == 0 && board.icon[board.selectedIndex] == 0x11)
				{
					TextRenderer.drawString(g, getText(527), 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (currentScene == 3 || currentScene == 4 || currentScene == 5)
				{
					MenuCanvas.drawBoxedString(g, getText(messageId), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 16777215, -1, 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else
				{
					TextRenderer.drawString(g, getText(messageId), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}
		// The saving notice is drawn last so it covers the scene and any dialog.
		if (showingSave)
		{
			MenuCanvas.drawBoxedString(g, getText(5388), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Showing restarts the wipe bar at the left edge; hiding drops the background fill and marks
	 * an action for the canvas.
	 */
	public final void setMenuVisible(boolean visible)
	{
		menuVisible = visible;
		if (visible)
		{
			wipeX = 0;
		}
		else
		{
			backgroundColor = -1;
			gameCanvas.keyHandled = true;
		}
	}

	/**
	 * Draws a 6-pixel progress strip along the bottom with a 20-pixel block moving 3 pixels a
	 * call; on a 128-pixel screen the block passes the edge after 43 calls and restarts at -20.
	 */
	public final void drawWipe(Graphics g)
	{
		if (backgroundColor != -1)
		{
			g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setColor(backgroundColor);
			g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		}
		int y = MenuCanvas.screenHeight - 6;
		g.setClip(0, y, MenuCanvas.screenWidth, 6);
		g.setColor(0);
		g.fillRect(0, y, MenuCanvas.screenWidth, 6);
		g.setColor(13487565);
		g.fillRect(0, y + 1, MenuCanvas.screenWidth, 4);
		g.setColor(0);
		g.fillRect(wipeX, y, 20, 6);
		g.setColor(16777215);
		g.fillRect(wipeX + 1, y + 1, 18, 4);
		if (wipeX < MenuCanvas.screenWidth)
		{
			wipeX += 3;
		}
		else
		{
			wipeX = -20;
		}
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
	}

	/**
	 * Type 1 blacks out the screen from the top down to transitionTimer with eight random bars
	 * below the edge; type 2 shows the scene above the line, black below it, and eight one-pixel
	 * lines of the scene just below the line.
	 */
	public final void drawTransition(Graphics g)
	{
		g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
		if (sceneImage == null)
		{
			return;
		}
		switch (transition)
		{
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, MenuCanvas.screenWidth, transitionTimer);
			for (int i = 0; i < 8; i++)
			{
				int y = transitionTimer + randomBelow(20);
				g.fillRect(0, y, MenuCanvas.screenWidth, 1);
			}
			break;
		case 2:
			g.setClip(0, transitionTimer, MenuCanvas.screenWidth, MenuCanvas.screenHeight - transitionTimer);
			g.setColor(0);
			g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
			g.setClip(0, 0, MenuCanvas.screenWidth, transitionTimer);
			g.drawImage(sceneImage, MenuCanvas.screenWidth >> 1, sceneHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			if (board != null)
			{
				// The board uses the centred, clamped offset that drawScene uses, without the
				// shift toward the selected sprite.
				int dx = sceneWidth - MenuCanvas.screenWidth >> 1;
				int dy = sceneHeight - MenuCanvas.screenHeight >> 1;
				int viewX = Math.max(0, Math.min(dx, sceneWidth - MenuCanvas.screenWidth));
				int viewY = Math.max(0, Math.min(dy, sceneHeight - MenuCanvas.screenHeight));
				board.paint(g, viewX, viewY);
			}
			for (int i = 0; i < 8; i++)
			{
				g.setClip(0, transitionTimer + randomBelow(20), MenuCanvas.screenWidth, 1);
				g.setColor(0);
				g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
				g.drawImage(sceneImage, MenuCanvas.screenWidth >> 1, sceneHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only type 2 changes the scene here, repainting between steps so the wipe bar moves while
	 * images load; other types only set state that run advances frame by frame.
	 */
	private void beginTransition(int targetScene, byte type)
	{
		transitionTimer = 0;
		this.targetScene = targetScene;
		this.transition = type;
		switch (type)
		{
		case 2:
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			changeScene(targetScene);
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			addSceneHotspots();
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			backgroundColor = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * getResourceAsStream returns null for a missing resource, so later reads on resourceStream
	 * fail and are caught by their callers.
	 */
	private static void openResource(String name)
	{
		// A file still open, as when a slot is queued again while it is read, is closed first.
		closeResource();
		resourceStream = instance.getClass().getResourceAsStream(name);
	}

	/**
	 * Close errors are ignored; the stream is always cleared and the garbage collector asked to
	 * run to free the file buffers.
	 */
	private static void closeResource()
	{
		try
		{
			resourceStream.close();
		}
		catch (Exception ex)
		{
			// Ignore.
		}
		resourceStream = null;
		System.gc();
	}

	/**
	 * Copies bytes one at a time from buf[0] until max bytes are read or the stream ends; the
	 * return value is short when the stream ends early, and read errors end the copy.
	 */
	private static int readResource(byte[] buf, int off, int max)
	{
		int count = 0;
		int ch;
		try
		{
			while (count < max && (ch = resourceStream.read()) != -1)
			{
				buf[count] = (byte) ch;
				count++;
			}
		}
		catch (IOException ex)
		{
			// Ignore.
		}
		return count;
	}

	/**
	 * Drops the decoded image and removes the slot from the load queue.
	 */
	private static void releaseImage(int imageId)
	{
		SpriteManager.images[imageId] = null;
		resourceState[imageId] = -1;
	}

	/**
	 * Queues the slot; resetting resourceGroup makes the next loadNextResource call choose a file
	 * anew from the lowest queued slot.
	 */
	public static void markResourceReady(int imageId)
	{
		resourceState[imageId] = 0;
		resourceGroup = -1;
	}

	/**
	 * Decodes images one call at a time until loadNextResource reports nothing queued; an
	 * exception ends the drain, leaving the rest queued.
	 */
	public static void drainResources()
	{
		try
		{
			while (instance.loadNextResource() != -1)
			{
				// Keep reading until there are no more images to read.
			}
		}
		catch (Exception ex)
		{
			// Ignore.
		}
	}

	/**
	 * A resource file is a series of chunks, each a 4-byte big-endian length then that many bytes.
	 * Returns 0 after decoding one image or reaching the end of the file, and -1 when no slot is
	 * queued, which ends drainResources.
	 */
	private synchronized int loadNextResource() throws Exception
	{
		if (resourceGroup == -1)
		{
			// The lowest queued slot with a positive entry picks the file; for a file number of 3
			// the name is "/3".
			for (int i = 0; i < resourceState.length && resourceGroup == -1; i++)
			{
				if (resourceState[i] == 0 && resourceTable[i] > 0)
				{
					int group;
					resourceGroup = group = resourceTable[i] >> 8 & 0xff;
					try
					{
						openResource("/" + Integer.toString(group));
					}
					catch (Exception ex)
					{
						resourceGroup = -1;
						throw ex;
					}
					resourceChunk = 0;
				}
			}
		}
		if (resourceGroup != -1)
		{
			while (true)
			{
				int chunk;
				// readInt32 gives -1 at the end of the stream, so the file is closed and the next
				// call picks a new file for any slots still queued.
				if ((chunk = readInt32()) == -1)
				{
					resourceGroup = -1;
					closeResource();
					return 0;
				}
				for (int i = 0; i < resourceState.length; i++)
				{
					// A queued slot other than 0 to 2 that already holds an image is taken off the
					// queue without being read again; the chunk just announced still goes to the
					// other slots.
					if (resourceState[i] == 0 && SpriteManager.images[i] != null && i != 0 && i != 1 && i != 2)
					{
						resourceState[i] = -1;
						continue;
					}
					if (resourceState[i] == 0 && resourceTable[i] > 0)
					{
						int group = resourceTable[i] >> 8 & 0xff;
						int chunkIndex = resourceTable[i] & 0xff;
						// Only the chunk at the current position is decoded; a slot whose chunk
						// comes later is matched on a later pass of this loop.
						if (group == resourceGroup && chunkIndex == resourceChunk)
						{
							byte[] data = new byte[chunk];
							readResource(data, 0, chunk);
							int imageId = i;
							int size = chunk;
							String fileName = null;
							int layout = 0;
							try
							{
								// Slots 0 to 2 under a layout other than 0 go through
								// PaletteImageLoader with a name and layout code; so do a few
								// named slots under layouts 1 and 3; everything else is decoded
								// with Image.createImage.
								if ((imageId != 0 && imageId != 1 && imageId != 2) || layoutType == 0)
								{
									if (layoutType == 1)
									{
										String spriteName = null;
										switch (imageId)
										{
										case 32:
											spriteName = "d_off_deadplant";
											break;
										case 33:
											spriteName = "d_off_desk";
											break;
										case 36:
											spriteName = "d_off_shelf1";
											break;
										case 37:
											spriteName = "d_off_shelf2";
											break;
										default:
											break;
										}
										if (spriteName != null)
										{
											SpriteManager.images[imageId] = PaletteImageLoader.readImageWithPalette(new DataInputStream(new ByteArrayInputStream(data)), spriteName, 1);
										}
										else
										{
											SpriteManager.images[imageId] = Image.createImage(data, 0, size);
										}
									}
									else if (layoutType == 3)
									{
										String spriteName = null;
										if (imageId == 40)
										{
											spriteName = "w_room_windowlight";
										}
										if (spriteName != null)
										{
											SpriteManager.images[imageId] = PaletteImageLoader.readImageWithPalette(new DataInputStream(new ByteArrayInputStream(data)), spriteName, 1);
										}
										else
										{
											SpriteManager.images[imageId] = Image.createImage(data, 0, size);
										}
									}
									else
									{
										SpriteManager.images[imageId] = Image.createImage(data, 0, size);
									}
								}
								else
								{
									switch (imageId)
									{
									case 0:
										fileName = "ceiling";
										break;
									case 1:
										fileName = "floor";
										break;
									case 2:
										fileName = "walls";
										break;
									default:
										break;
									}
									// Layout type 1 gives code 1, type 2 gives 3, type 3 gives 2,
									// and any other type gives 0.
									switch (layoutType)
									{
									case 1:
										layout = 1;
										break;
									case 2:
										layout = 3;
										break;
									case 3:
										layout = 2;
										break;
									default:
										break;
									}
									SpriteManager.images[imageId] = PaletteImageLoader.readImageWithPalette(new DataInputStream(new ByteArrayInputStream(data)), fileName, layout);
								}
							}
							catch (Exception ex)
							{
								// Ignore.
							}
							// The slot leaves the queue even if decoding failed, so a bad chunk is
							// not read again.
							System.gc();
							resourceState[imageId] = -1;
							// While the wipe bar shows, each decoded image triggers a repaint so
							// the bar keeps moving during long loads.
							if (menuVisible)
							{
								gameCanvas.repaint();
								gameCanvas.serviceRepaints();
							}
							// Layouts 4 to 7 keep the decoded images for buildScene to draw later;
							// every other layout draws each piece into the scene image as it
							// arrives and releases it at once.
							if (layoutType != 6 && layoutType != 7 && layoutType != 4 && layoutType != 5)
							{
								boolean wasExtraDrawn = this.extraDrawn;
								if (layoutType == 9)
								{
									switch (imageId)
									{
									// The first copy of slot 3 is drawn, the scene is mirrored and
									// the slot queued again; markResourceReady resets the group,
									// so the next call reopens the file from its first chunk and
									// draws slot 3 a second time.
									case 3:
										if (this.extraDrawn)
										{
											this.sceneGraphics.drawImage(SpriteManager.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
											releaseImage(3);
										}
										else
										{
											// Draw the image once more, mirrored vertically.
											this.sceneGraphics.drawImage(SpriteManager.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
											releaseImage(3);
											this.sceneGraphics = null;
											// sceneGraphics draws into the old image, so a new one
											// is taken from the mirrored image.
											this.sceneImage = flipVertical(this.sceneImage);
											this.sceneGraphics = this.sceneImage.getGraphics();
											markResourceReady(3);
											this.extraDrawn = true;
										}
										break;
									case 5:
										this.sceneGraphics.drawImage(SpriteManager.images[5], 30, 40, Graphics.TOP | Graphics.LEFT);
										releaseImage(5);
										break;
									case 6:
										this.sceneGraphics.drawImage(SpriteManager.images[6], 0, 29, Graphics.TOP | Graphics.LEFT);
										releaseImage(6);
										break;
									case 7:
										this.sceneGraphics.drawImage(SpriteManager.images[7], 124, 41, Graphics.TOP | Graphics.LEFT);
										releaseImage(7);
										break;
									case 58:
										this.sceneGraphics.drawImage(SpriteManager.images[58], 112, 73, Graphics.TOP | Graphics.LEFT);
										releaseImage(58);
										break;
									case 59:
										this.sceneGraphics.drawImage(SpriteManager.images[59], 0, 82, Graphics.TOP | Graphics.LEFT);
										releaseImage(59);
										break;
									case 60:
										this.sceneGraphics.drawImage(SpriteManager.images[60], 143, 66, Graphics.TOP | Graphics.LEFT);
										releaseImage(60);
										break;
									case 61:
										this.sceneGraphics.drawImage(SpriteManager.images[61], 96, 45, Graphics.TOP | Graphics.LEFT);
										this.sceneGraphics.drawImage(SpriteManager.images[61], 41, 43, Graphics.TOP | Graphics.LEFT);
										releaseImage(61);
										break;
									default:
										break;
									}
								}
								else if (layoutType == 10 || layoutType == 11 || layoutType == 12)
								{
									// Layouts 10 to 12 share pieces 3 to 7 and 62; layout 11 adds
									// slot 38 three times and layout 12 adds slots 64 and 65.
									switch (imageId)
									{
									case 3:
										this.sceneGraphics.drawImage(SpriteManager.images[3], 1, 0, Graphics.TOP | Graphics.LEFT);
										releaseImage(3);
										break;
									case 4:
										this.sceneGraphics.drawImage(SpriteManager.images[4], 0, 93, Graphics.TOP | Graphics.LEFT);
										releaseImage(4);
										break;
									case 5:
										this.sceneGraphics.drawImage(SpriteManager.images[5], 30, 42, Graphics.TOP | Graphics.LEFT);
										releaseImage(5);
										break;
									case 6:
										this.sceneGraphics.drawImage(SpriteManager.images[6], 0, 29, Graphics.TOP | Graphics.LEFT);
										releaseImage(6);
										break;
									case 7:
										this.sceneGraphics.drawImage(SpriteManager.images[7], 125, 38, Graphics.TOP | Graphics.LEFT);
										releaseImage(7);
										break;
									case 62:
										this.sceneGraphics.drawImage(SpriteManager.images[62], 67, 51, Graphics.TOP | Graphics.LEFT);
										releaseImage(62);
										break;
									default:
										break;
									}
									if (layoutType == 11)
									{
										switch (imageId)
										{
										case 38:
											this.sceneGraphics.drawImage(SpriteManager.images[38], 143, 65, Graphics.TOP | Graphics.LEFT);
											this.sceneGraphics.drawImage(SpriteManager.images[38], 53, 54, Graphics.TOP | Graphics.LEFT);
											this.sceneGraphics.drawImage(SpriteManager.images[38], -5, 65, Graphics.TOP | Graphics.LEFT);
											releaseImage(38);
											break;
										default:
											break;
										}
									}
									else if (layoutType == 12)
									{
										switch (imageId)
										{
										case 64:
											this.sceneGraphics.drawImage(SpriteManager.images[64], 82, 98, Graphics.TOP | Graphics.LEFT);
											releaseImage(64);
											break;
										case 65:
											this.sceneGraphics.drawImage(SpriteManager.images[65], 40, 62, Graphics.TOP | Graphics.LEFT);
											releaseImage(65);
											break;
										default:
											break;
										}
									}
								}
								else
								{
									// Slots 0, 1 and 2 form the base of the remaining layouts at y
									// 0, 95 and 22.
									switch (imageId)
									{
									case 0:
										this.sceneGraphics.drawImage(SpriteManager.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
										releaseImage(0);
										break;
									case 1:
										this.sceneGraphics.drawImage(SpriteManager.images[1], 0, 95, Graphics.TOP | Graphics.LEFT);
										releaseImage(1);
										// Layout 2 mirrors the scene when slot 1 arrives, so
										// pieces drawn before it end up mirrored and pieces drawn
										// after it do not; the order of chunks in the file decides
										// which is which.
										if (layoutType == 2)
										{
											this.sceneGraphics = null;
											this.sceneImage = flipHorizontal(this.sceneImage);
											this.sceneGraphics = this.sceneImage.getGraphics();
											System.gc();
										}
										break;
									case 2:
										this.sceneGraphics.drawImage(SpriteManager.images[2], 0, 22, Graphics.TOP | Graphics.LEFT);
										releaseImage(2);
										break;
									default:
										break;
									}
									switch (layoutType)
									{
									case 0:
										switch (imageId)
										{
										case 31:
											this.sceneGraphics.drawImage(SpriteManager.images[31], 52, 74, Graphics.TOP | Graphics.LEFT);
											releaseImage(31);
											break;
										case 32:
											this.sceneGraphics.drawImage(SpriteManager.images[32], 70, 72, Graphics.TOP | Graphics.LEFT);
											releaseImage(32);
											break;
										case 33:
											this.sceneGraphics.drawImage(SpriteManager.images[33], 0, 79, Graphics.TOP | Graphics.LEFT);
											releaseImage(33);
											break;
										case 36:
											this.sceneGraphics.drawImage(SpriteManager.images[36], 82, 56, Graphics.TOP | Graphics.LEFT);
											releaseImage(36);
											break;
										case 37:
											this.sceneGraphics.drawImage(SpriteManager.images[37], 137, 33, Graphics.TOP | Graphics.LEFT);
											releaseImage(37);
											break;
										case 38:
											this.sceneGraphics.drawImage(SpriteManager.images[38], 24, 58, Graphics.TOP | Graphics.LEFT);
											releaseImage(38);
											break;
										case 39:
											// Slot 39 also draws slot 40, which layout 0 keeps
											// loaded, so slot 40's chunk must come before slot
											// 39's.
											this.sceneGraphics.drawImage(SpriteManager.images[40], 66, 31, Graphics.TOP | Graphics.LEFT);
											this.sceneGraphics.drawImage(SpriteManager.images[39], 65, 41, Graphics.TOP | Graphics.LEFT);
											releaseImage(40);
											releaseImage(39);
											break;
										default:
											break;
										}
										break;
									case 1:
										switch (imageId)
										{
										// Layout 1 mirrors the scene once slot 32 is drawn; as
										// with layout 2, chunk order decides which pieces are
										// mirrored.
										case 32:
											this.sceneGraphics.drawImage(SpriteManager.images[32], 0, 68, Graphics.TOP | Graphics.LEFT);
											releaseImage(32);
											this.sceneGraphics = null;
											this.sceneImage = flipHorizontal(this.sceneImage);
											this.sceneGraphics = this.sceneImage.getGraphics();
											System.gc();
											break;
										case 33:
											this.sceneGraphics.drawImage(SpriteManager.images[33], 0, 79, Graphics.TOP | Graphics.LEFT);
											releaseImage(33);
											break;
										case 36:
											this.sceneGraphics.drawImage(SpriteManager.images[36], 82, 56, Graphics.TOP | Graphics.LEFT);
											releaseImage(36);
											break;
										case 37:
											this.sceneGraphics.drawImage(SpriteManager.images[37], 137, 33, Graphics.TOP | Graphics.LEFT);
											releaseImage(37);
											break;
										case 42:
											this.sceneGraphics.drawImage(SpriteManager.images[42], 99, 80, Graphics.TOP | Graphics.LEFT);
											releaseImage(42);
											break;
										case 43:
											this.sceneGraphics.drawImage(SpriteManager.images[43], 0, 66, Graphics.TOP | Graphics.LEFT);
											releaseImage(43);
											break;
										default:
											break;
										}
										break;
									case 2:
										switch (imageId)
										{
										case 45:
											this.sceneGraphics.drawImage(SpriteManager.images[45], 132, 64, Graphics.TOP | Graphics.LEFT);
											releaseImage(45);
											break;
										case 46:
											this.sceneGraphics.drawImage(SpriteManager.images[46], 85, 0, Graphics.TOP | Graphics.LEFT);
											releaseImage(46);
											break;
										case 47:
											this.sceneGraphics.drawImage(SpriteManager.images[47], 55, 77, Graphics.TOP | Graphics.LEFT);
											releaseImage(47);
											break;
										case 50:
											this.sceneGraphics.drawImage(SpriteManager.images[50], 29, 46, Graphics.TOP | Graphics.LEFT);
											releaseImage(50);
											break;
										case 51:
											this.sceneGraphics.drawImage(SpriteManager.images[51], 5, 72, Graphics.TOP | Graphics.LEFT);
											releaseImage(51);
											break;
										default:
											break;
										}
										break;
									case 3:
										switch (imageId)
										{
										// Layout 3 mirrors after slot 40 the same way.
										case 40:
											this.sceneGraphics.drawImage(SpriteManager.images[40], 92, 27, Graphics.TOP | Graphics.LEFT);
											releaseImage(40);
											this.sceneGraphics = null;
											this.sceneImage = flipHorizontal(this.sceneImage);
											this.sceneGraphics = this.sceneImage.getGraphics();
											System.gc();
											break;
										case 52:
											this.sceneGraphics.drawImage(SpriteManager.images[52], 0, 82, Graphics.TOP | Graphics.LEFT);
											releaseImage(52);
											break;
										case 53:
											this.sceneGraphics.drawImage(SpriteManager.images[53], 115, 96, Graphics.TOP | Graphics.LEFT);
											releaseImage(53);
											break;
										case 54:
											this.sceneGraphics.drawImage(SpriteManager.images[54], 132, 71, Graphics.TOP | Graphics.LEFT);
											releaseImage(54);
											break;
										case 55:
											this.sceneGraphics.drawImage(SpriteManager.images[55], 1, 38, Graphics.TOP | Graphics.LEFT);
											releaseImage(55);
											break;
										case 56:
											this.sceneGraphics.drawImage(SpriteManager.images[56], 33, 38, Graphics.TOP | Graphics.LEFT);
											releaseImage(56);
											break;
										case 57:
											this.sceneGraphics.drawImage(SpriteManager.images[57], 90, 48, Graphics.TOP | Graphics.LEFT);
											releaseImage(57);
											break;
										default:
											break;
										}
										break;
									default:
										break;
									}
								}
								// A re-queued image is read again from the same chunk.
								if (wasExtraDrawn != this.extraDrawn)
								{
									resourceChunk--;
								}
							}
							// The chunk has been read, so the position moves past it.
							resourceChunk++;
							return 0;
						}
					}
				}
				// A chunk no queued slot wants is skipped by its length and the loop reads the
				// next header.
				resourceStream.skip((long) chunk);
				resourceChunk++;
			}
		}
		return -1;
	}

	/**
	 * Queues the base pieces of the layout, makes and fills the scene image, and drains the queue.
	 * Layouts 4 to 8 use a screen-wide image; the rest use 180 by 128. Layout 8 stays empty, and
	 * layouts 4 to 7 draw a board from images already loaded.
	 */
	private void buildScene()
	{
		this.sceneImage = null;
		// changeScene has already queued the scene's own slots, so these base slots drain in the
		// same pass.
		if (layoutType == 10 || layoutType == 11 || layoutType == 12)
		{
			markResourceReady(3);
			markResourceReady(4);
			markResourceReady(5);
			markResourceReady(6);
			markResourceReady(7);
		}
		else if (layoutType == 9)
		{
			markResourceReady(3);
			markResourceReady(5);
			markResourceReady(6);
			markResourceReady(7);
		}
		else if (layoutType != 4 && layoutType != 5 && layoutType != 6 && layoutType != 7 && layoutType != 8)
		{
			markResourceReady(0);
			markResourceReady(1);
			markResourceReady(2);
		}
		if (layoutType == 4 || layoutType == 5 || layoutType == 6 || layoutType == 7 || layoutType == 8)
		{
			this.sceneWidth = MenuCanvas.screenWidth;
			this.sceneHeight = 128;
		}
		else
		{
			this.sceneWidth = 180;
			this.sceneHeight = 128;
		}
		// Drawing stays white for layouts 4 to 7 and black for the others until the fill below.
		this.sceneImage = Image.createImage(this.sceneWidth, this.sceneHeight);
		this.sceneGraphics = this.sceneImage.getGraphics();
		if (layoutType == 6 || layoutType == 7 || layoutType == 4 || layoutType == 5)
		{
			this.sceneGraphics.setColor(16777215);
		}
		else
		{
			this.sceneGraphics.setColor(0);
		}
		this.sceneGraphics.fillRect(0, 0, this.sceneWidth, this.sceneHeight);
		if (layoutType == 8)
		{
			return;
		}
		drainResources();
		// Composited layouts are finished once the queue drains, so the drawing surface is dropped
		// here.
		if (layoutType != 6 && layoutType != 7 && layoutType != 4 && layoutType != 5)
		{
			this.sceneGraphics = null;
			return;
		}
		this.sceneGraphics.setColor(7961726);
		if (layoutType == 4 || layoutType == 6)
		{
			// Four grid steps 35 pixels apart; for i = 1 the vertical pair is at x 46 and 47 and
			// the horizontal pairs are at y 44 and 45.
			for (int i = 0; i < 4; i++)
			{
				this.sceneGraphics.drawLine(11 + i * 35, 11, 11 + i * 35, 114);
				this.sceneGraphics.drawLine(12 + i * 35, 11, 12 + i * 35, 114);
				this.sceneGraphics.drawLine(11, 9 + i * 35, 47, 9 + i * 35);
				this.sceneGraphics.drawLine(11, 10 + i * 35, 47, 10 + i * 35);
				this.sceneGraphics.drawLine(81, 9 + i * 35, 117, 9 + i * 35);
				this.sceneGraphics.drawLine(81, 10 + i * 35, 117, 10 + i * 35);
			}
			this.sceneGraphics.drawLine(10, 8, 10, 116);
			this.sceneGraphics.drawLine(10, 8, 118, 8);
			this.sceneGraphics.drawLine(118, 116, 10, 116);
			this.sceneGraphics.drawLine(118, 116, 118, 8);
			// Layout 4 highlights three cells and layout 6 five cells in 13880000, then the grid
			// colour is restored.
			if (layoutType == 4)
			{
				int color = this.sceneGraphics.getColor();
				this.sceneGraphics.setColor(13880000);
				this.sceneGraphics.fillRect(13, 81, 33, 33);
				this.sceneGraphics.fillRect(83, 11, 33, 33);
				this.sceneGraphics.fillRect(83, 46, 33, 33);
				this.sceneGraphics.setColor(color);
			}
			else if (layoutType == 6)
			{
				int color = this.sceneGraphics.getColor();
				this.sceneGraphics.setColor(13880000);
				this.sceneGraphics.fillRect(13, 11, 33, 33);
				this.sceneGraphics.fillRect(13, 46, 33, 33);
				this.sceneGraphics.fillRect(13, 81, 33, 33);
				this.sceneGraphics.fillRect(83, 11, 33, 33);
				this.sceneGraphics.fillRect(83, 46, 33, 33);
				this.sceneGraphics.setColor(color);
			}
			this.sceneGraphics.fillRect(45, 23, 4, 12);
			this.sceneGraphics.fillRect(45, 59, 4, 12);
			this.sceneGraphics.fillRect(45, 96, 4, 12);
			this.sceneGraphics.fillRect(80, 23, 4, 12);
			this.sceneGraphics.fillRect(80, 59, 4, 12);
			this.sceneGraphics.fillRect(80, 96, 4, 12);
			this.sceneGraphics.drawImage(SpriteManager.images[23], 57, 13, Graphics.TOP | Graphics.LEFT);
			this.sceneGraphics.drawImage(SpriteManager.images[30], 89, 96, Graphics.TOP | Graphics.LEFT);
			this.sceneGraphics.drawImage(SpriteManager.images[60], 92, 87, Graphics.TOP | Graphics.LEFT);
			this.sceneGraphics.drawImage(SpriteManager.images[25], 74, 96, Graphics.TOP | Graphics.LEFT);
			if (layoutType == 6)
			{
				this.sceneGraphics.drawImage(SpriteManager.images[26], 43, 19, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 43, 55, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 43, 92, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 78, 19, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 78, 55, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				this.sceneGraphics.drawImage(SpriteManager.images[27], 15, 59, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[27], 15, 23, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[25], 39, 23, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[25], 39, 59, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 43, 92, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 78, 19, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 78, 55, Graphics.TOP | Graphics.LEFT);
			}
			this.sceneGraphics.setColor(0);
			// The digit marks which board form is shown: "1" for the four-row form, "2" for the
			// three-row form.
			this.sceneGraphics.drawString("1", 1, 1, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Layouts 5 and 7 use a three-row board starting lower, at y 27.
			for (int i = 0; i < 3; i++)
			{
				this.sceneGraphics.drawLine(11 + i * 35, 30, 11 + i * 35, 99);
				this.sceneGraphics.drawLine(12 + i * 35, 30, 12 + i * 35, 99);
				this.sceneGraphics.drawLine(11, 28 + i * 35, 47, 28 + i * 35);
				this.sceneGraphics.drawLine(11, 29 + i * 35, 47, 29 + i * 35);
				this.sceneGraphics.drawLine(81, 28 + i * 35, 117, 28 + i * 35);
				this.sceneGraphics.drawLine(81, 29 + i * 35, 117, 29 + i * 35);
			}
			this.sceneGraphics.drawLine(116, 30, 116, 99);
			this.sceneGraphics.drawLine(117, 30, 117, 99);
			this.sceneGraphics.drawLine(10, 27, 10, 100);
			this.sceneGraphics.drawLine(10, 27, 118, 27);
			this.sceneGraphics.drawLine(118, 100, 10, 100);
			this.sceneGraphics.drawLine(118, 100, 118, 27);
			if (layoutType == 5)
			{
				int color = this.sceneGraphics.getColor();
				this.sceneGraphics.setColor(13880000);
				this.sceneGraphics.fillRect(83, 30, 33, 33);
				this.sceneGraphics.fillRect(13, 30, 33, 33);
				this.sceneGraphics.fillRect(13, 65, 33, 33);
				this.sceneGraphics.setColor(color);
			}
			else if (layoutType == 7)
			{
				int color = this.sceneGraphics.getColor();
				this.sceneGraphics.setColor(13880000);
				this.sceneGraphics.fillRect(83, 65, 33, 33);
				this.sceneGraphics.setColor(color);
			}
			this.sceneGraphics.fillRect(45, 39, 4, 12);
			this.sceneGraphics.fillRect(45, 77, 4, 12);
			this.sceneGraphics.fillRect(80, 39, 4, 12);
			this.sceneGraphics.fillRect(80, 77, 4, 12);
			this.sceneGraphics.drawImage(SpriteManager.images[23], 57, 32, Graphics.TOP | Graphics.LEFT);
			if (layoutType == 7)
			{
				this.sceneGraphics.drawImage(SpriteManager.images[28], 16, 75, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[28], 16, 38, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[28], 88, 39, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[25], 41, 39, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[25], 41, 77, Graphics.TOP | Graphics.LEFT);
			}
			if (layoutType == 7)
			{
				this.sceneGraphics.drawImage(SpriteManager.images[26], 78, 73, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[25], 76, 39, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[25], 41, 77, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				this.sceneGraphics.drawImage(SpriteManager.images[26], 78, 35, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 43, 73, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[26], 43, 35, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[25], 76, 77, Graphics.TOP | Graphics.LEFT);
				this.sceneGraphics.drawImage(SpriteManager.images[29], 91, 75, Graphics.TOP | Graphics.LEFT);
			}
			this.sceneGraphics.setColor(0);
			this.sceneGraphics.drawString("2", 1, 1, Graphics.TOP | Graphics.LEFT);
		}
		this.sceneGraphics = null;
	}

	/**
	 * Draws one column at a time through a 1-pixel clip, placing src so its column width - 1 - x
	 * lands on x; for width 180 and x 0 the offset is -179, so source column 179 fills column 0.
	 */
	private static Image flipHorizontal(Image src)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		Image result = Image.createImage(width, height);
		Graphics g = result.getGraphics();
		for (int x = 0; x < width; x++)
		{
			g.setClip(x, 0, 1, height);
			g.drawImage(src, -(width - 2 * (x + 1)) - 1, 0, 0);
		}
		return result;
	}

	/**
	 * Same as flipHorizontal with rows: source row height - 1 - y lands on row y.
	 */
	private static Image flipVertical(Image src)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		Image result = Image.createImage(width, height);
		Graphics g = result.getGraphics();
		for (int y = 0; y < height; y++)
		{
			g.setClip(0, y, width, 1);
			g.drawImage(src, 0, -(height - 2 * (y + 1)) - 1, 0);
		}
		return result;
	}

	/**
	 * Scans positions count - 1 down to 0 and returns the last position holding want, or -1 when
	 * it is absent.
	 */
	private static int indexOfInt(int[] hs, int start, int count, int want)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			if (want == hs[i])
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Groups are sorted in place, so the caller's array comes back reordered. A null array loads
	 * every group.
	 */
	final void loadTexts(int[] groups)
	{
		this.textIndexes = null;
		this.texts = null;
		System.gc();
		if (groups != null)
		{
			int swapped, i, tmp;
			swapped = -1;
			for (i = groups.length - 1; i > 0 && swapped != 0; i--)
			{
				swapped = 0;
				for (int j = 0; j < i; j++)
				{
					if (groups[j] > groups[j + 1])
					{
						tmp = groups[j];
						groups[j] = groups[j + 1];
						groups[j + 1] = tmp;
						swapped++;
					}
				}
			}
		}
		try
		{
			Vector vector = new Vector();
			// Index file: a group count byte, then per group a count byte and that many 2-byte
			// text positions; unrequested groups skip 2 bytes per entry and stay null.
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/l_" + language + "_vincent.bin"));
			int groupCount = stream.readUnsignedByte();
			this.textIndexes = new short[groupCount][];
			int repaintStep = groupCount / 5;
			for (int i = 0; i < groupCount; i++)
			{
				int textCount = stream.readUnsignedByte();
				if (groups != null && indexOfInt(groups, 0, groups.length, i) == -1)
				{
					stream.skip((long) (textCount << 1));
				}
				else
				{
					this.textIndexes[i] = new short[textCount];
					for (int j = 0; j < textCount; j++)
					{
						short sh = stream.readShort();
						this.textIndexes[i][j] = sh;
						vector.addElement(new Short(sh));
					}
				}
				// While the wipe bar shows, every repaintStep groups triggers a repaint so
				// the bar moves during loading.
				if (menuVisible && i % repaintStep == 0)
				{
					this.gameCanvas.repaint();
					this.gameCanvas.serviceRepaints();
				}
			}
			stream.close();
			// Text file: a 4-byte count, then each string as modified UTF-8 with a 2-byte length;
			// only referenced strings are kept, the rest skipped by their length, and reading
			// stops once every needed string is found.
			stream = new DataInputStream(this.getClass().getResourceAsStream("/l_" + language + "_txt.bin"));
			int textCount = stream.readInt();
			this.texts = new String[textCount];
			repaintStep = textCount / 15;
			for (int i = 0; i < textCount && vector.size() != 0; i++)
			{
				if (vector.removeElement(new Short((short) i)))
				{
					this.texts[i] = stream.readUTF();
				}
				else
				{
					stream.skip(stream.readUnsignedShort());
				}
				if (menuVisible && i % repaintStep == 0)
				{
					this.gameCanvas.repaint();
					this.gameCanvas.serviceRepaints();
				}
			}
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The high byte picks the group and the low byte the entry, for example 0x0205 = 517 gives
	 * group 2, entry 5; the group must have been loaded. Returns "-" with no texts and "---" for a
	 * string not loaded.
	 */
	final String getText(int textId)
	{
		int group = textId >> 8 & 0xff;
		int index = textId & 0xff;
		if (this.texts == null)
		{
			return "-";
		}
		String s;
		if ((s = this.texts[this.textIndexes[group][index]]) == null)
		{
			return "---";
		}
		return s;
	}

	final String[] wrapText(String s, int n)
	{
		return wrapTextWithFont(s, n, gameFont);
	}

	/**
	 * Control characters and spaces become break points, '^' forces a line end and '+' becomes a
	 * space that never breaks. At each break the word in tmp is tried on the current line; a line
	 * is emitted when the word does not fit or a line end is forced, and the loop then places the
	 * word again on a fresh line.
	 */
	static String[] wrapTextWithFont(String text, int maxWidth, Font font)
	{
		Vector lines;
		StringBuffer buf, tmp;
		int i;
		char c;
		byte movedChars;
		boolean atBreak, wasWordEnd;
		lines = new Vector(10);
		buf = new StringBuffer();
		tmp = new StringBuffer();
		movedChars = 0;
		for (i = 0; i < text.length(); i++)
		{
			c = text.charAt(i);
			wasWordEnd = text.length() == i + 1;
			atBreak = false;
			if (c <= ' ')
			{
				c = ' ';
				atBreak = true;
			}
			else if (c == '^')
			{
				c = ' ';
				wasWordEnd = true;
			}
			else if (c == '+')
			{
				c = ' ';
			}
			tmp.append(c);
			if (atBreak || wasWordEnd)
			{
				while (tmp.length() > 0)
				{
					int lineLength = buf.length();
					buf.append((Object) tmp);
					// A line fits only when strictly narrower than maxWidth.
					boolean fits = font.stringWidth(new String(buf)) < maxWidth;
					if (fits && !wasWordEnd)
					{
						tmp = new StringBuffer();
						continue;
					}
					// The line was empty, so the word alone is too wide: characters are moved from
					// its end back into tmp, and after three counted characters a hyphen is added
					// and the width tested again; punctuation moved is not counted.
					if (lineLength == 0)
					{
						// A single word too wide for the line: break it with a hyphen.
						tmp = new StringBuffer();
						boolean hyphenate = false;
						int last;
						while ((font.stringWidth(new String(buf)) >= maxWidth || hyphenate) && (last = buf.length() - 1) != -1)
						{
							if (!hyphenate)
							{
								hyphenate = true;
								movedChars = 0;
							}
							char ch = buf.charAt(last);
							if (hyphenate)
							{
								if (movedChars > 2)
								{
									hyphenate = false;
									if (ch != '-')
									{
										buf.append('-');
									}
									continue;
								}
								buf.setLength(last);
								tmp.insert(0, ch);
								if (ch != ' ' && ch != '.' && ch != ',' && ch != ':' && ch != '!' && ch != '?')
								{
									movedChars++;
								}
							}
						}
					}
					else if (!fits)
					{
						buf.setLength(lineLength);
					}
					else
					{
						tmp = new StringBuffer();
						wasWordEnd = false;
					}
					lines.addElement(new String(buf).trim());
					buf = new StringBuffer();
				}
			}
		}
		String[] rval;
		// When MenuCanvas set scrollActive, the array gets three extra null slots at the end and
		// the flag is cleared, so only one call gets the padding.
		if (MenuCanvas.scrollActive)
		{
			rval = new String[lines.size() + 3];
			MenuCanvas.scrollActive = false;
		}
		else
		{
			rval = new String[lines.size()];
		}
		lines.copyInto(rval);
		return rval;
	}

	private void setTitleFromId(int textId)
	{
		setMenuTitle(getText(textId));
	}

	/**
	 * Starts an empty page with no selection and all sizes reset; the title is wrapped to the full
	 * screen width.
	 */
	private void setMenuTitle(String title)
	{
		this.menuItems = new Vector();
		this.menuContentHeight = 0;
		this.menuScrollPos = 0;
		this.scrollOffset = 0;
		this.menuSelected = 0;
		this.menuHasFocus = false;
		this.menuFocusId = -1;
		this.dialogHeight = 0;
		this.titleHeight = 0;
		this.blinkCounter = 0;
		this.blinkOn = true;
		if (title != null)
		{
			this.titleLines = this.wrapText(title, MenuCanvas.screenWidth);
		}
		else
		{
			this.titleLines = null;
		}
	}

	private void queueCommand(int title, int item)
	{
		int[] command = {title, item};
		if (this.pendingCommands == null)
		{
			this.pendingCommands = new Vector();
		}
		this.pendingCommands.addElement(command);
	}

	/**
	 * Shows the first queued page without removing it; a title of -1 means no title. "<VALUE>" is
	 * replaced by progressFlags[5], so "Got <VALUE>" with the entry at 3 reads "Got 3". Items get
	 * id -1 and cannot be selected.
	 */
	private void showQueuedCommand()
	{
		int[] data = (int[]) this.pendingCommands.firstElement();
		int titleId = data[0];
		if (titleId != -1)
		{
			this.setTitleFromId(titleId);
		}
		else
		{
			this.setMenuTitle(null);
		}
		for (int i = 1; i < data.length; i++)
		{
			int textId = data[i];
			String s;
			int v;
			if ((v = (s = this.getText(textId)).indexOf("<VALUE>")) != -1)
			{
				s = s.substring(0, v) + String.valueOf(progressFlags[5]) + s.substring(v + 7, s.length());
			}
			this.appendLine(-1, s);
		}
	}

	private void addTextLine(int itemId, int textId)
	{
		this.appendLine(itemId, getText(textId));
	}

	/**
	 * Every wrapped row becomes its own item sharing one status array. Example with fontHeight 14
	 * and three rows: 45 pixels are added, and the panel stays capped at dialogMaxHeight, 46 for
	 * the default three rows, while menuContentHeight grows in full.
	 */
	private void appendLine(int itemId, Object content)
	{
		int[] status = null;
		this.menuHasFocus |= itemId != -1;
		if (this.menuItems.size() == 0)
		{
			// The first line added sets the focus id, so a page opens with its first item
			// selected.
			this.menuFocusId = itemId;
		}
		int h = 1;
		if (content instanceof String)
		{
			status = new int[]
			{
				0, itemId, fontHeight + 1
			};
			// Text is wrapped 8 pixels narrower than the screen to leave room for the scroll
			// arrows.
			String[] rows = this.wrapText((String) content, MenuCanvas.screenWidth - 8);
			for (int i = 0; i < rows.length; i++)
			{
				this.menuItems.addElement(new Object[]
				{
					status, rows[i]
				});
			}
			h = rows.length;
		}
		else if (content instanceof Image || content.getClass().getName().indexOf("Image") > -1)
		{
			status = new int[]
			{
				1, itemId, ((Image) content).getHeight() + 3, ((Image) content).getWidth()
			};
			this.menuItems.addElement(new Object[]
			{
				status, content
			});
		}
		if (status != null)
		{
			this.menuContentHeight += status[2] * h;
			this.dialogHeight += status[2] * h;
			this.dialogHeight = Math.min(this.dialogHeight, this.dialogMaxHeight);
		}
	}

	/**
	 * Takes one key per call; init skips key handling and only recomputes scrolling, which
	 * finishDialog uses when a page opens.
	 */
	private void updateMenuSelection(boolean init)
	{
		int k = this.gameCanvas.consumeKey();
		if (!init)
		{
			switch (k)
			{
			case -799:
			case -7:
				// Back does nothing in these types beyond marking an action; elsewhere it moves to
				// the next queued page, or closes with result 4 and so goes back one history
				// level.
				if (this.dialogType != 1 && this.dialogType != 3 && this.dialogType != 4 && this.dialogType != 5 && this.dialogType != 9 && this.dialogType != 13 && this.dialogType != 15 && this.dialogType != 16 && this.dialogType != 11)
				{
					if (this.dialogType == 10)
					{
						this.historyStack.removeAllElements();
						this.pendingCommands = null;
						this.checkUnlockPrompt();
					}
					if (this.pendingCommands != null)
					{
						this.pendingCommands.removeElementAt(0);
						if (!this.pendingCommands.isEmpty())
						{
							this.showQueuedCommand();
							this.finishDialog(this.dialogType);
							init = true;
							break;
						}
						this.pendingCommands = null;
					}
					if (this.dialogType != 2)
					{
						this.closeDialog(4);
					}
					else if (this.historyStack.size() == 0)
					{
						this.dialogOpen = false;
						this.dialogType = -1;
						this.active = true;
						this.pendingCommands = null;
						inputLocked = false;
					}
				}
				this.gameCanvas.keyHandled = true;
				return;
			case -699:
			case -599:
			case -6:
			case -5:
			case 53:
				if (this.dialogType == 21)
				{
					return;
				}
				// Confirm acts when a selectable item has focus or the page has no selectable
				// items; otherwise nothing happens.
				if (this.menuHasFocus && this.menuFocusId != -1 || !this.menuHasFocus)
				{
					if (this.dialogType == 10 || this.dialogType == 11)
					{
						this.keyRepeats++;
					}
					if (this.pendingCommands != null)
					{
						this.pendingCommands.removeElementAt(0);
						if (!this.pendingCommands.isEmpty())
						{
							this.showQueuedCommand();
							this.finishDialog(this.dialogType);
							init = true;
							break;
						}
						this.pendingCommands = null;
					}
					this.gameCanvas.keyHandled = true;
					int selected = this.menuFocusId;
					// The focused item id is the result closeDialog acts on; results 11, 14 and 15
					// also step back one level, and -1 from a text page clears the history.
					this.closeDialog(this.menuFocusId);
					if (selected == 11 || selected == 14 || selected == 15)
					{
						this.closeDialog(4);
						if (this.historyStack.size() == 0)
						{
							this.dialogOpen = false;
							this.dialogType = -1;
							this.active = true;
							this.pendingCommands = null;
							inputLocked = false;
						}
					}
					if (selected == -1)
					{
						this.historyStack.removeAllElements();
						this.checkUnlockPrompt();
					}
					return;
				}
				break;
			case -299:
			case -2:
			case 56:
				// Wraparound is allowed only on selectable pages with more than two rows.
				if (this.menuSelected < this.menuItems.size() - 1)
				{
					this.menuSelected++;
				}
				else if (this.menuFocusId != -1 && this.menuItems.size() > 2)
				{
					this.menuSelected = 0;
				}
				break;
			case -199:
			case -1:
			case 50:
				if (this.menuSelected > 0)
				{
					this.menuSelected--;
				}
				else if (this.menuFocusId != -1 && this.menuItems.size() > 2)
				{
					this.menuSelected = this.menuItems.size() - 1;
				}
				break;
			default:
				break;
			}
		}
		if (k != Integer.MIN_VALUE || init)
		{
			this.gameCanvas.keyHandled = true;
			int rowHeight = ((int[]) ((Object[]) this.menuItems.elementAt(0))[0])[2];
			// Example with 15-pixel rows and menuSelected 2 on a selectable page: the position
			// goes -15, 0, 15, 30, then back one row to 15, and back once more when the last row
			// is selected. Text pages clamp menuSelected so the last page fills the panel.
			int visibleCount = (this.dialogHeight - this.titleHeight) / rowHeight;
			this.menuScrollPos = -rowHeight;
			if (this.menuFocusId == -1 && this.menuSelected > this.menuItems.size() - visibleCount)
			{
				this.menuSelected = this.menuItems.size() - visibleCount;
			}
			for (int i = 0; i <= this.menuSelected; i++)
			{
				if (i == this.menuSelected)
				{
					this.menuFocusId = ((int[]) ((Object[]) this.menuItems.elementAt(i))[0])[1];
				}
				this.menuScrollPos += rowHeight;
			}
			if (this.menuFocusId != -1 && this.menuSelected > 0)
			{
				this.menuScrollPos -= rowHeight;
				if (this.menuSelected >= this.menuItems.size() - 1)
				{
					this.menuScrollPos -= rowHeight;
				}
			}
		}
		if (this.scrollable)
		{
			this.scrollOffset = this.menuScrollPos;
			// The arrows flip every blinkPeriod + 1 calls, six frames or about 420 ms at 70 ms a
			// frame.
			this.blinkCounter++;
			if (this.blinkCounter > blinkPeriod)
			{
				this.blinkCounter = 0;
				this.blinkOn = !this.blinkOn;
			}
		}
	}

	/**
	 * Closing the last message in scene 1 with flag 15 set switches at once to scene 8.
	 */
	private void checkUnlockPrompt()
	{
		if (this.currentScene == 1 && unlocked[15])
		{
			this.beginTransition(8, (byte) 4);
		}
	}

	/**
	 * Pushes a history entry of type 21 with the message in arg1 and shows a text page sized to
	 * nearly the full screen; type 21 ignores the confirm key.
	 */
	private void pushDialog(int messageId)
	{
		this.historyStack.addElement(new Long(0x15000000 | (0xffff & messageId) << 16));
		this.dialogMaxHeight = MenuCanvas.screenHeight - fontHeight - 4;
		this.queueCommand(-1, messageId);
		if (this.pendingCommands != null)
		{
			this.showQueuedCommand();
		}
		this.finishDialog(21);
		this.lastSelection = messageId;
	}

	/**
	 * Option 0 is the pause menu: play is marked busy and music stops before it is built.
	 */
	final void selectOption(int option)
	{
		if (option == 0)
		{
			this.busy = true;
			stopSound();
		}
		this.buildDialog(option, 0, 0);
	}

	private void buildDialog(int type, int arg1, int arg2)
	{
		keyRepeats = 0;
		// Only the menu pages are pushed; the others return through result 4 to whichever menu
		// page is below them.
		if (type == 0 || type == 20 || type == 14 || type == 18)
		{
			historyStack.addElement(new Long((0xffff & type) << 24 | (0xffff & arg1) << 16));
		}
		// The panel defaults to three text rows plus 4 pixels.
		dialogMaxHeight = fontHeight * 3 + 4;
		switch (type)
		{
		// Item ids are results for closeDialog: 4 back, 2 save, 13 sound, 19 the type 20 page, 0
		// quit and 29 the demo link.
		case 0:
			active = false;
			setTitleFromId(2818);
			addTextLine(4, 2816);
			if (!introPlaying && currentScene != 8 && currentScene != 0 && demoState() == 0)
				addTextLine(2, 2817);
			addTextLine(13, 2307);
			addTextLine(19, 1797);
			addTextLine(0, 2819);
			if (demoState() > 0)
				addTextLine(29, 2057);
			break;
		case 2:
			setMenuTitle(null);
			// Bit i of the kind's mask adds an item whose id is the bit and whose text is 0x600 |
			// i; a mask of 0b101 gives items 1 and 4 with texts 0x600 and 0x602.
			for (int i = 0; i < 8; i++)
			{
				int mask = 1 << i;
				if ((slotMasks[board.focusKind] & mask) > 0)
				{
					this.addTextLine(mask, 0x600 | i);
				}
			}
			menuHasFocus = false;
			break;
		case 3:
		{
			int textId = SpriteManager.textIdFor(arg1);
			this.queueCommand(textId, textId + 1);
			break;
		}
		case 4:
			this.queueCommand(5389, arg1);
			break;
		case 5:
		{
			// Shows the slot's cursor image above its label, with the panel sized for two text
			// rows and the image.
			pendingSlot = (byte) arg1;
			int label = SpriteManager.textIdFor(arg1);
			arg1 = slotImages[arg1];
			dialogMaxHeight = (fontHeight << 1) + SpriteManager.cursorImages[arg1].getHeight();
			setTitleFromId(5386);
			this.appendLine(-1, SpriteManager.cursorImages[arg1]);
			this.appendLine(-1, getText(label).replace('^', ' '));
			break;
		}
		case 9:
		{
			// sceneLinks holds pairs: a message text id, then the slot to show once the message
			// closes through closeDialog type 9.
			this.buildDialog(4, sceneLinks[arg1 << 1], 0);
			pendingSlot = sceneLinks[(arg1 << 1) + 1];
			break;
		}
		case 10:
			for (int i = 0; i < ((Object[]) null).length; i += 2)
			{
				this.queueCommand(((int[]) null)[i], ((int[]) null)[i + 1]);
			}
			break;
		case 11:
			// arrayBlocks[arg1] is a flat list of title and item pairs, queued as pages.
			for (int i = 0; i < arrayBlocks[arg1].length; i += 2)
			{
				this.queueCommand(arrayBlocks[arg1][i], arrayBlocks[arg1][i + 1]);
			}
			break;
		case 13:
			this.queueCommand(-1, 5379);
			break;
		case 14:
			setTitleFromId(2820);
			addTextLine(10, 529);
			addTextLine(11, 523);
			break;
		case 15:
			queueCommand(-1, arg1);
			break;
		case 16:
			// Only these three titles are accepted; any other leaves the page empty.
			if (arg2 != 5389 && arg2 != 5380 && arg2 != 5390)
			{
				break;
			}
			queueCommand(arg2, arg1);
			break;
		case 18:
			setTitleFromId(2307);
			this.addTextLine(14, 2306);
			this.addTextLine(15, 2305);
			// Preselects the row for the current sound setting.
			this.menuSelected = (soundEnabled ? 0 : 1);
			break;
		case 20:
			setTitleFromId(1797);
			this.addTextLine(20, 1796);
			this.addTextLine(21, 1794);
			break;
		default:
			break;
		}
		// The pause menu is excluded so a queued page does not replace its items.
		if (this.pendingCommands != null && type != 0)
		{
			this.showQueuedCommand();
		}
		finishDialog(type);
		lastSelection = arg1;
		lastMode = arg2;
	}

	/**
	 * Example: a two-line title with fontHeight 14 is 31 pixels; the list scrolls when the panel
	 * minus the title is smaller than the content.
	 */
	private void finishDialog(int type)
	{
		if (this.titleLines != null)
		{
			this.titleHeight = this.titleLines.length * fontHeight + 3;
			this.dialogHeight += this.titleHeight;
		}
		this.scrollable = (this.dialogHeight - this.titleHeight < this.menuContentHeight);
		this.dialogType = type;
		this.dialogOpen = true;
		this.updateMenuSelection(true);
	}

	/**
	 * Result is the focused item id or 4 for back; the dialog is closed before any follow-up, so a
	 * follow-up may open a new one.
	 */
	private void closeDialog(int result)
	{
		int type = dialogType;
		lastResult = result;
		dialogOpen = false;
		if (!busy)
		{
			active = true;
		}
		inputLocked = false;
		dialogType = -1;
		if (type == 10)
		{
			return;
		}
		switch (type)
		{
		case 2:
		{
			// The focused sprite's data holds a value in its low 16 bits that names the object the
			// chosen kind is used on.
			int controlValue = (int) (board.data[board.focus] & 0xffffL);
			byte kind = board.focusKind;
			byte choice = (byte) result;
			boolean handled = false;
			switch (kind)
			{
			// For kind 0, choices 1 and 2 go back to scene 0 from any other scene; in scene 0 they
			// remove the focused sprite.
			case 0:
				if (choice != 2 && choice != 1)
				{
					break;
				}
				if (currentScene != 0)
				{
					beginTransition(0, (byte) 4);
				}
				else
				{
					board.markDirty(board.focus);
				}
				handled = true;
				break;
			case 1:
				if (choice == 1 && controlValue == 55)
				{
					unlocked[4] = true;
					beginTransition(1, (byte) 3);
					board.markDirty(board.focus);
					handled = true;
				}
				break;
			case 2:
				if (choice == 1 && controlValue == 18)
				{
					if (unlocked[6])
					{
						buildDialog(4, 3346, 0);
					}
					else
					{
						buildDialog(4, 3345, 0);
						unlocked[6] = true;
					}
					board.markDirty(board.focus);
					handled = true;
				}
				break;
			case 3:
				if (choice == 1 && controlValue == 14)
				{
					if (unlocked[15])
					{
						buildDialog(4, 3088, 0);
					}
					else
					{
						buildDialog(4, 3087, 0);
						unlocked[15] = true;
					}
					board.markDirty(board.focus);
					handled = true;
				}
				break;
			case 4:
				if (choice == 1)
				{
					// On object 10, flag 8 then flag 9 gate the steps: the second use adds a
					// sprite, shows a link page and raises the counter in progressFlags[5].
					if (controlValue == 10)
					{
						if (unlocked[9])
						{
							buildDialog(4, 3092, 0);
						}
						else if (unlocked[8])
						{
							buildDialog(4, 3090, 0);
							board.addSpriteWithData(99, 84, new int[]
							{
								49
							}, 1L, (byte) 1);
							buildDialog(9, 0, 0);
							unlocked[9] = true;
							progressFlags[5]++;
						}
						else
						{
							buildDialog(4, 3089, 0);
						}
						board.markDirty(board.focus);
						handled = true;
						break;
					}
					if (controlValue == 24)
					{
						board.markDirty(SpriteManager.lookup[24]);
						buildDialog(9, 2, 0);
						unlocked[11] = true;
						progressFlags[5]++;
						board.markDirty(board.focus);
						handled = true;
					}
				}
				break;
			case 5:
				if (choice == 1 && controlValue == 34)
				{
					// Kind 5 works only once the counter in progressFlags[5] reaches 4; the kind
					// is then disabled and flag 13 set.
					if (progressFlags[5] == 4)
					{
						progressFlags[kind] = 0;
						board.refreshLabel(kind);
						unlocked[13] = true;
						buildDialog(4, 4385, 0);
					}
					else
					{
						buildDialog(4, 4384, 0);
					}
					board.markDirty(board.focus);
					handled = true;
				}
				break;
			case 6:
				if (choice == 1 && controlValue == 13)
				{
					board.refreshLabel(kind);
					progressFlags[kind] = 0;
					board.addSpriteWithData(137, 66, new int[]
					{
						14
					}, 1L, (byte) 1);
					unlocked[8] = true;
					buildDialog(4, 3093, 0);
					board.markDirty(board.focus);
					handled = true;
				}
				break;
			case 7:
				if (choice == 1)
				{
					buildDialog(16, 1295, 5380);
					board.markDirty(board.focus);
					handled = true;
				}
				break;
			default:
				break;
			}
			// Choices nothing handled: choice 2 describes the kind, choice 4 closes silently and
			// any other choice shows message 5378.
			if (!handled)
			{
				if (choice == 2)
				{
					buildDialog(3, kind, 0);
					board.markDirty(board.focus);
					return;
				}
				board.markDirty(board.focus);
				if (choice != 4)
				{
					buildDialog(4, 5378, 0);
				}
			}
			return;
		}
		case 3:
			return;
		case 5:
			return;
		case 9:
			buildDialog(5, pendingSlot, 0);
			return;
		case 11:
			startIntro(pendingIntro);
			return;
		default:
			// Results from the menu pages: 0 quits (asking first outside demo mode), 2 saves, 4
			// goes back, 10 quits to the menu, 13 and 19 open sub-pages, 14 and 15 set sound, 20
			// and 21 show messages and 29 opens state 15.
			switch (result)
			{
			case 0:
				if (demoState() == 0)
				{
					this.selectOption(14);
					return;
				}
				this.historyStack.removeAllElements();
				this.loadTexts(new int[]
				{
					8, 2, 7, 10, 9, 4, 1, 3, 11, 21
				});
				this.busy = false;
				this.unloadScene(this.currentScene);
				stopSound();
				if (soundReleasePending)
				{
					stopSound();
					music = null;
					soundReleasePending = false;
				}
				MenuCanvas.setState(14);
				return;
			case 2:
				this.saveOrLoadGame(true);
				this.busy = false;
				this.selectOption(13);
				return;
			case 4:
				// The top entry belongs to the page being left; the one below is popped too
				// because buildDialog pushes it again. Example: [pause, sound] leaves [pause]
				// after rebuilding it.
				if (this.historyStack.size() != 0)
				{
					this.historyStack.removeElementAt(this.historyStack.size() - 1);
				}
				if (this.historyStack.size() != 0)
				{
					long state = ((Long) this.historyStack.elementAt(this.historyStack.size() - 1)).longValue();
					this.historyStack.removeElementAt(this.historyStack.size() - 1);
					this.buildDialog((int) (0xffffL & state >> 24), (int) (0xffffL & state >> 16), (int) (0xffffL & state));
					return;
				}
				this.busy = false;
				this.active = true;
				// With no history left, a dialog saved when the pause menu opened is rebuilt and
				// its confirm presses replayed through updateMenuSelection.
				if (this.savedType != -1 && this.savedType != 0)
				{
					this.buildDialog(this.savedType, this.savedArg1, this.savedArg2);
					this.savedType = -1;
					for (int j = 0; j < this.pendingKeyRepeats; j++)
					{
						this.gameCanvas.keyPressed(-6);
						this.updateMenuSelection(false);
						MenuCanvas.lastKey = Integer.MIN_VALUE;
					}
					this.pendingKeyRepeats = 0;
					return;
				}
				break;
			case 10:
				this.historyStack.removeAllElements();
				this.loadTexts(new int[]
				{
					8, 2, 7, 10, 9, 4, 1, 3, 11, 21
				});
				this.busy = false;
				this.unloadScene(this.currentScene);
				stopSound();
				if (soundReleasePending)
				{
					stopSound();
					music = null;
					soundReleasePending = false;
				}
				if (demoState() > 0)
				{
					MenuCanvas.setState(14);
					return;
				}
				MenuCanvas.setState(3);
				break;
			case 13:
				this.selectOption(18);
				return;
			case 14:
				soundEnabled = true;
				// Sound 4 is queued so it plays on the game thread as confirmation.
				pendingMusic = 4;
				saveSoundSetting(true);
				return;
			case 15:
				soundEnabled = false;
				stopSound();
				saveSoundSetting(true);
				return;
			case 19:
				this.selectOption(20);
				return;
			case 20:
				this.pushDialog(1025);
				return;
			case 21:
				this.pushDialog(1024);
				return;
			case 29:
				if (!menuVisible)
				{
					MenuCanvas.setState(15);
					return;
				}
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * The setting lives in store "shlang" as one byte whose bit 7 means sound on. Saving creates
	 * the store when missing; loading a missing store throws, which is ignored, so soundEnabled
	 * keeps its value.
	 */
	static void saveSoundSetting(boolean save)
	{
		RecordStore r;
		byte[] data = new byte[1];

		try
		{
			if (save)
			{
				try
				{
					// Open user record store.
					r = RecordStore.openRecordStore("shlang", false);
				}
				catch (Exception ex)
				{
					// Create and open user record store.
					r = RecordStore.openRecordStore("shlang", true);
				}
				data[0] = 0;
				if (soundEnabled)
				{
					data[0] |= 0x80;
				}
				else
				{
					data[0] &= 0x7f;
				}
				if (r.getNumRecords() == 0)
				{
					// Add the user record.
					r.addRecord(data, 0, 1);
				}
				else
				{
					// Update the user record.
					r.setRecord(1, data, 0, 1);
				}
			}
			else
			{
				r = RecordStore.openRecordStore("shlang", false);
				if (r.getNumRecords() > 0)
				{
					// Read the user record.
					r.getRecord(1, data, 0);
					if ((data[0] & 0x80) != 0)
					{
						soundEnabled = true;
					}
					else
					{
						soundEnabled = false;
					}
					if (r.getNumRecords() > 1)
					{
						r.getRecord(2, data, 0);
					}
				}
			}
			r.closeRecordStore();
		}
		catch (Exception ex)
		{
			// Ignore.
		}
	}

	/**
	 * The record is 29 bytes: byte 0 the scene, 1 to 8 progressFlags, 9 to 25 the unlocked flags,
	 * then stageVariant, savedVariant and savedScene. Opening creates the store, so it exists
	 * after any call.
	 */
	final void saveOrLoadGame(boolean save)
	{
		RecordStore r;
		byte[] data = new byte[29];
		try
		{
			// Open user record store.
			r = RecordStore.openRecordStore("shsav", true);
			if (save)
			{
				// Flag for saving message.
				showingSave = true;

				// Display saving message.
				this.gameCanvas.repaint();
				this.gameCanvas.serviceRepaints();
				data[0] = (byte) currentScene;
				System.arraycopy(progressFlags, 0, data, 1, 8);
				for (int i = 0; i < 17; i++)
				{
					if (unlocked[i])
					{
						data[i + 9] = 1;
					}
				}
				data[26] = (byte) stageVariant;
				data[27] = (byte) savedVariant;
				data[28] = (byte) savedScene;
				if (r.getNumRecords() == 0)
				{
					// Add the user record.
					r.addRecord(data, 0, data.length);
				}
				else
				{
					// Update the user record.
					r.setRecord(1, data, 0, data.length);
				}
			}
			else if (r.getNumRecords() > 0)
			{
				// Read the user record.
				r.getRecord(1, data, 0);
				// Loading restores the flags and then starts a type 3 transition to the saved
				// scene with a fresh board.
				currentScene = data[0];
				System.arraycopy(data, 1, progressFlags, 0, 8);
				for (int i = 0; i < 17; i++)
				{
					if (data[i + 9] == 1)
					{
						unlocked[i] = true;
					}
					else
					{
						unlocked[i] = false;
					}
				}
				stageVariant = data[26];
				savedVariant = data[27];
				savedScene = data[28];
				resetBoard();
				beginTransition(currentScene, (byte) 3);
				repaintRequested = false;
				busy = false;
			}
			r.closeRecordStore();
		}
		catch (Exception ex)
		{
			// Ignore.
		}
		if (showingSave)
		{
			showingSave = false;
		}
	}

	/**
	 * Reports whether store "shsav" exists, not whether it holds a record.
	 */
	static boolean hasSaveGame()
	{
		// Try to open the user record store.
		boolean found = false;
		try
		{
			RecordStore r = RecordStore.openRecordStore("shsav", false);
			found = true;
			r.closeRecordStore();
		}
		catch (Exception ex)
		{
			// Ignore.
		}
		return found;
	}

	static void deleteSaveGame()
	{
		try
		{
			RecordStore.deleteRecordStore("shsav");
		}
		catch (Exception ex)
		{
			// Ignore.
		}
	}

	/**
	 * Clears all story state, enables kind 0 and starts intro script 0; the scene loads when that
	 * intro ends.
	 */
	public final void resetGame()
	{
		this.currentScene = -1;
		this.targetScene = 0;
		this.dialogType = -1;
		this.lastSelection = -1;
		this.dialogOpen = false;
		this.pendingCommands = null;
		this.board = null;
		for (int i = 0; i < 17; i++)
		{
			unlocked[i] = false;
		}
		progressFlags[0] = 1;
		for (int i = 1; i < progressFlags.length; i++)
		{
			progressFlags[i] = 0;
		}
		loaded = false;
		startIntro(0);
	}

	/**
	 * currentScene takes targetScene, so callers must set targetScene to scene first, as
	 * beginTransition does. Leaving scene n (n > 0) records stageData[(n - 1) * 3] as the stage
	 * variant and n as savedScene; the next three bytes per scene give addSceneHotspots the marker
	 * position.
	 */
	private void changeScene(int scene)
	{
		historyStack.removeAllElements();
		if (currentScene > 0)
		{
			stageVariant = stageData[(currentScene - 1) * 3];
			savedVariant = stageVariant;
			savedScene = currentScene;
		}
		// Old images, texts and lookup tables go before the new scene loads, so both scenes never
		// fill memory at once.
		unloadScene(currentScene);
		if (soundReleasePending)
		{
			stopSound();
			music = null;
			soundReleasePending = false;
		}
		previousScene = currentScene;
		currentScene = targetScene;
		sceneImage = null;
		MenuCanvas.splashImage = null;
		textIndexes = null;
		texts = null;
		SpriteManager.cursorImages = null;
		releaseImage(8);
		releaseImage(10);
		releaseImage(11);
		releaseImage(12);
		releaseImage(13);
		releaseImage(14);
		releaseImage(15);
		releaseImage(16);
		releaseImage(17);
		releaseImage(18);
		releaseImage(19);
		releaseImage(20);
		releaseImage(21);
		releaseImage(22);
		SpriteManager.lookup = null;
		System.gc();
		int[] textGroups = null;
		// Each scene queues its pieces, sets layoutType, then builds; the text group list always
		// holds the menu groups plus one scene group.
		switch (scene)
		{
		case 0:
			hotspotId = 24;
			markResourceReady(24);
			markResourceReady(23);
			markResourceReady(25);
			switch (stageVariant)
			{
			case 0:
				if (unlocked[16])
				{
					markResourceReady(26);
					markResourceReady(60);
					markResourceReady(30);
					layoutType = 6;
				}
				else
				{
					markResourceReady(60);
					markResourceReady(26);
					markResourceReady(27);
					markResourceReady(30);
					layoutType = 4;
				}
				break;
			case 1:
				if (unlocked[16])
				{
					markResourceReady(26);
					markResourceReady(28);
					layoutType = 7;
				}
				else
				{
					markResourceReady(26);
					markResourceReady(29);
					layoutType = 5;
				}
				break;
			default:
				break;
			}
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6
			};
			break;
		case 1:
			markResourceReady(50);
			markResourceReady(45);
			markResourceReady(46);
			markResourceReady(47);
			markResourceReady(51);
			if (!unlocked[5])
			{
				markResourceReady(48);
			}
			markResourceReady(49);
			layoutType = 2;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 12
			};
			break;
		case 2:
			markResourceReady(42);
			markResourceReady(43);
			markResourceReady(44);
			markResourceReady(32);
			markResourceReady(33);
			markResourceReady(36);
			markResourceReady(37);
			layoutType = 1;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 13
			};
			break;
		case 3:
			markResourceReady(62);
			layoutType = 10;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 14
			};
			break;
		case 4:
			markResourceReady(62);
			markResourceReady(38);
			if (!unlocked[10])
			{
				markResourceReady(66);
			}
			layoutType = 11;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 15
			};
			break;
		case 5:
			markResourceReady(62);
			markResourceReady(65);
			if (!unlocked[11])
			{
				markResourceReady(63);
			}
			markResourceReady(64);
			layoutType = 12;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 16
			};
			break;
		case 6:
			markResourceReady(40);
			markResourceReady(52);
			markResourceReady(53);
			markResourceReady(54);
			markResourceReady(55);
			markResourceReady(56);
			markResourceReady(57);
			layoutType = 3;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 17
			};
			break;
		case 7:
			if (!unlocked[12])
			{
				markResourceReady(63);
			}
			markResourceReady(58);
			markResourceReady(59);
			markResourceReady(60);
			markResourceReady(61);
			extraDrawn = false;
			layoutType = 9;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 18
			};
			break;
		// Scene 8 passes no group list, so loadTexts loads every group.
		case 8:
			layoutType = 8;
			buildScene();
			break;
		case 9:
			markResourceReady(31);
			markResourceReady(32);
			markResourceReady(33);
			markResourceReady(34);
			if (!unlocked[0])
			{
				markResourceReady(35);
			}
			markResourceReady(36);
			markResourceReady(37);
			markResourceReady(38);
			markResourceReady(39);
			markResourceReady(40);
			if (!unlocked[1])
			{
				markResourceReady(41);
			}
			layoutType = 0;
			buildScene();
			textGroups = new int[]
			{
				8, 2, 11, 7, 10, 9, 4, 21, 5, 6, 20
			};
			break;
		default:
			break;
		}
		loadTexts(textGroups);
		// resetBoard clears board, so a new SpriteManager is made after each transition that went
		// through it.
		if (board == null)
		{
			board = new SpriteManager(this, this.gameCanvas);
		}
		System.gc();
	}

	/**
	 * Releases the image slots the scene queued; scenes 6 and 7 share base slots and release them
	 * according to targetScene.
	 */
	private void unloadScene(int scene)
	{
		switch (scene)
		{
		case 0:
			releaseImage(23);
			releaseImage(24);
			releaseImage(25);
			releaseImage(26);
			releaseImage(27);
			releaseImage(28);
			releaseImage(60);
			releaseImage(29);
			releaseImage(30);
			break;
		case 1:
			releaseImage(45);
			releaseImage(46);
			releaseImage(47);
			releaseImage(51);
			releaseImage(48);
			releaseImage(49);
			releaseImage(50);
			break;
		case 2:
			releaseImage(42);
			releaseImage(43);
			releaseImage(44);
			releaseImage(32);
			releaseImage(33);
			releaseImage(34);
			releaseImage(36);
			releaseImage(37);
			break;
		case 3:
			releaseImage(3);
			releaseImage(4);
			releaseImage(5);
			releaseImage(6);
			releaseImage(7);
			releaseImage(62);
			break;
		case 4:
			releaseImage(3);
			releaseImage(4);
			releaseImage(5);
			releaseImage(6);
			releaseImage(7);
			releaseImage(62);
			releaseImage(38);
			releaseImage(66);
			break;
		case 5:
			releaseImage(3);
			releaseImage(4);
			releaseImage(5);
			releaseImage(6);
			releaseImage(7);
			releaseImage(62);
			releaseImage(65);
			releaseImage(63);
			releaseImage(64);
			break;
		case 6:
			if (targetScene == 7)
			{
				releaseImage(0);
				releaseImage(1);
				releaseImage(2);
			}
			releaseImage(52);
			releaseImage(53);
			releaseImage(54);
			releaseImage(55);
			releaseImage(40);
			releaseImage(56);
			releaseImage(57);
			break;
		case 7:
			if (targetScene == 6)
			{
				releaseImage(3);
				releaseImage(4);
				releaseImage(5);
				releaseImage(6);
				releaseImage(7);
			}
			else
			{
				releaseImage(3);
				releaseImage(5);
				releaseImage(6);
				releaseImage(7);
			}
			releaseImage(58);
			releaseImage(59);
			releaseImage(60);
			releaseImage(61);
			releaseImage(63);
			break;
		case 9:
			releaseImage(31);
			releaseImage(32);
			releaseImage(33);
			releaseImage(34);
			releaseImage(35);
			releaseImage(36);
			releaseImage(37);
			releaseImage(38);
			releaseImage(39);
			releaseImage(40);
			releaseImage(41);
			break;
		default:
			break;
		}
		System.gc();
	}

	/**
	 * The second argument of addLabel matches a hotspot case in handleAction; labels 56 and 57
	 * span the bottom 8 pixels across the 180-pixel scene and lead back to scene 0.
	 */
	private void addSceneHotspots()
	{
		switch (currentScene)
		{
		case 0:
			switch (stageVariant)
			{
			case 0:
				this.board.addLabel(null, 46, 2, 59, 15, 16, 12);
				this.board.addLabel(null, 51, 2, 85, 84, 29, 29);
				if (!unlocked[16])
				{
					this.board.addLabel(null, 48, 2, 16, 47, 29, 29);
					this.board.addLabel(null, 49, 2, 16, 14, 29, 29);
				}
				break;
			case 1:
				this.board.addLabel(null, 47, 2, 57, 33, 16, 14);
				if (unlocked[16])
				{
					this.board.addLabel(null, 52, 2, 87, 34, 29, 29);
					this.board.addLabel(null, 53, 2, 15, 34, 29, 29);
					this.board.addLabel(null, 54, 2, 15, 70, 29, 29);
				}
				if (!unlocked[16])
				{
					boolean open = true;
					if (!unlocked[4])
					{
						open = false;
					}
					if (open)
					{
						this.board.addLabel(null, 55, 2, 87, 70, 29, 29);
						break;
					}
					this.board.addLabel(this.getText(5384), 55, 1, 87, 70, 29, 29);
				}
				break;
			default:
				break;
			}
			// The marker of the scene left last is placed only when it was left from the current
			// stage variant.
			if (savedVariant == stageVariant && savedScene >= 0 && savedScene > 0)
			{
				byte markerX = stageData[(savedScene - 1) * 3 + 1];
				byte markerY = stageData[(savedScene - 1) * 3 + 2];
				this.board.addSpriteWithData(markerX, markerY, new int[]
				{
					hotspotId, -1
				}, 4L, (byte) 1);
				return;
			}
			break;
		case 1:
			this.board.addLabel(null, 57, 0, 0, sceneHeight - 8, 180, 8);
			if (!unlocked[5])
			{
				this.board.addLabel(this.getText(3082), 11, 1, 72, 88, 5, 7);
				this.board.icon[SpriteManager.lookup[11]] = 48;
			}
			if (unlocked[8])
			{
				this.board.addSpriteWithData(137, 66, new int[]
				{
					14
				}, 1L, (byte) 1);
			}
			if (unlocked[9])
			{
				this.board.addSpriteWithData(99, 84, new int[]
				{
					49
				}, 1L, (byte) 1);
			}
			this.board.addLabel(this.getText(3078), 10, 1, 90, 80, 24, 14);
			this.board.addLabel(this.getText(3078), 10, 1, 70, 94, 32, 12);
			this.board.addLabel(this.getText(3078), 10, 1, 78, 86, 12, 8);
			this.board.addLabel(this.getText(3081), 12, 1, 100, 79, 25, 49);
			this.board.addLabel(this.getText(3081), 12, 1, 57, 97, 43, 19);
			this.board.addLabel(this.getText(3081), 12, 1, 64, 116, 36, 12);
			this.board.addLabel(this.getText(3080), 13, 1, 134, 65, 19, 18);
			this.board.addLabel(this.getText(3079), 14, 1, 31, 50, 27, 49);
			return;
		case 2:
			this.board.addLabel(null, 56, 0, 0, sceneHeight - 8, 180, 8);
			this.board.addLabel(this.getText(3336), 19, 1, 141, 96, 19, 25);
			this.board.addLabel(this.getText(3334), 16, 1, 102, 82, 19, 34);
			this.board.addLabel(this.getText(3335), 15, 1, 119, 83, 30, 9);
			this.board.addLabel(this.getText(3335), 15, 1, 149, 94, 31, 6);
			this.board.addLabel(this.getText(3335), 15, 1, 149, 88, 19, 7);
			this.board.addLabel(this.getText(3333), 17, 1, 55, 70, 43, 28);
			this.board.addLabel(this.getText(3337), 18, 1, 0, 66, 17, 62);
			if (unlocked[7])
			{
				this.board.icon[SpriteManager.lookup[18]] = 44;
				return;
			}
			break;
		case 3:
			this.board.addLabel(null, 57, 0, 0, sceneHeight - 8, 180, 8);
			this.board.addLabel(this.getText(3585), 20, 1, 76, 65, 26, 50);
			return;
		case 4:
			if (!unlocked[10])
			{
				this.board.addLabel(this.getText(3843), 22, 1, 123, 109, 10, 4);
				this.board.icon[SpriteManager.lookup[22]] = 66;
			}
			this.board.addLabel(null, 57, 0, 0, sceneHeight - 8, 180, 8);
			this.board.addLabel(this.getText(3842), 21, 1, 76, 65, 26, 50);
			return;
		case 5:
			this.board.addLabel(null, 57, 0, 0, sceneHeight - 8, 180, 8);
			if (!unlocked[11])
			{
				this.board.addLabel(this.getText(4099), 24, 1, 88, 100, 6, 4);
				this.board.icon[SpriteManager.lookup[24]] = 63;
			}
			this.board.addLabel(this.getText(4098), 23, 1, 76, 65, 26, 50);
			return;
		case 6:
			this.board.addLabel(null, 56, 0, 0, sceneHeight - 8, 180, 8);
			this.board.addLabel(this.getText(4369), 25, 1, 116, 105, 10, 19);
			this.board.addLabel(this.getText(4369), 25, 1, 144, 103, 10, 13);
			this.board.addLabel(this.getText(4369), 25, 1, 118, 96, 7, 10);
			this.board.addLabel(this.getText(4362), 26, 1, 0, 102, 19, 26);
			this.board.addLabel(this.getText(4362), 26, 1, 3, 86, 12, 17);
			this.board.addLabel(this.getText(4362), 26, 1, 15, 99, 13, 12);
			this.board.addLabel(this.getText(4363), 27, 1, 38, 81, 33, 24);
			this.board.addLabel(this.getText(4364), 28, 1, 41, 40, 32, 41);
			this.board.addLabel(this.getText(4366), 29, 1, 3, 41, 17, 38);
			this.board.addLabel(this.getText(4372), 31, 1, 129, 107, 13, 5);
			this.board.addLabel(this.getText(4370), 30, 1, 125, 106, 18, 10);
			this.board.addLabel(this.getText(4368), 33, 1, 144, 73, 13, 14);
			this.board.addLabel(this.getText(4365), 32, 1, 142, 74, 19, 13);
			this.board.addLabel(this.getText(4367), 35, 1, 121, 65, 5, 6);
			this.board.addLabel(this.getText(4371), 34, 1, 90, 48, 37, 50);
			return;
		case 7:
			this.board.addLabel(null, 56, 0, 0, sceneHeight - 8, 180, 8);
			if (!unlocked[12])
			{
				this.board.addLabel(this.getText(4613), 39, 1, 96, 108, 6, 4);
				this.board.icon[SpriteManager.lookup[39]] = 63;
			}
			this.board.addLabel(this.getText(4611), 36, 1, 120, 80, 18, 21);
			this.board.addLabel(this.getText(4612), 37, 1, 37, 85, 27, 15);
			this.board.addLabel(this.getText(4612), 37, 1, 9, 87, 30, 20);
			this.board.addLabel(this.getText(4614), 38, 1, 143, 66, 13, 13);
			return;
		case 9:
			this.board.addLabel(null, 56, 0, 0, sceneHeight - 8, 180, 8);
			this.board.addLabel(this.getText(5127), 40, 1, 60, 76, 9, 6);
			this.board.addLabel(this.getText(5127), 40, 1, 57, 80, 11, 21);
			this.board.addLabel(this.getText(5127), 40, 1, 68, 92, 6, 9);
			this.board.addLabel(this.getText(5126), 42, 1, 53, 101, 22, 14);
			if (!unlocked[1])
			{
				this.board.addLabel(this.getText(5129), 43, 1, 13, 83, 13, 7);
				this.board.icon[SpriteManager.lookup[43]] = 41;
			}
			if (!unlocked[0])
			{
				this.board.addLabel(this.getText(5131), 45, 1, 19, 55, 4, 25);
				this.board.icon[SpriteManager.lookup[45]] = 35;
			}
			this.board.addLabel(this.getText(5130), 44, 1, 19, 94, 20, 25);
			if (unlocked[3])
			{
				this.board.icon[SpriteManager.lookup[44]] = 34;
			}
			this.board.addLabel(this.getText(5128), 41, 1, 31, 83, 35, 8);
			this.board.addLabel(this.getText(5128), 41, 1, 0, 93, 31, 5);
			this.board.addLabel(this.getText(5128), 41, 1, 12, 88, 19, 5);
			break;
		default:
			break;
		}
	}

	/**
	 * Moving between scenes 6 and 7 queues a sound; scene 8 shows the arrayBlocks[0] pages, and
	 * closing them starts intro script 1. The cursor sprite is then centred, at 90, 64 for a 180
	 * by 128 scene.
	 */
	private void placeCursor()
	{
		switch (currentScene)
		{
		case 6:
			if (previousScene == 7)
			{
				pendingMusic = 1;
			}
			break;
		case 7:
			if (previousScene == 6)
			{
				pendingMusic = 2;
			}
			break;
		case 8:
			pendingIntro = 1;
			buildDialog(11, 0, 0);
			pendingMusic = 3;
			break;
		default:
			break;
		}
		SpriteManager sprites = this.board;
		int width = SpriteManager.canvas.sceneWidth;
		int height = SpriteManager.canvas.sceneHeight;
		sprites.selectedIndex = sprites.addSprite(sprites.defaultFlags, (byte) 2, width >> 1, height >> 1, 16711680L, (byte) 3);
		sprites.updateSprite(sprites.selectedIndex);
	}

	/**
	 * Shows the wipe over black, drops the board so changeScene makes a new one, and asks for the
	 * sound to be released next frame.
	 */
	private void resetBoard()
	{
		setMenuVisible(true);
		backgroundColor = 0;
		board = null;
		soundReleasePending = true;
	}

	/**
	 * Button 3 and button 1 give each hotspot its two responses; any other button, or an exit not
	 * open under the current flag 16, falls back to selectOption(1).
	 */
	public final void handleAction(int button, int hotspot)
	{
		boolean handled = true;
		int destination = -1;
		int world = -1;

		switch (hotspot)
		{
		case 10:
			if (button == 3)
			{
				buildDialog(4, 3072, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3083, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 11:
			if (button == 3)
			{
				buildDialog(4, 3077, 0);
			}
			else if (button == 1)
			{
				// Picking up an object enables its kind in progressFlags, shows the slot page,
				// removes the sprite and sets its flag.
				progressFlags[4] = 1;
				buildDialog(5, 4, 0);
				board.markDirty(SpriteManager.lookup[11]);
				unlocked[5] = true;
			}
			else
			{
				handled = false;
			}
			break;
		case 12:
			if (button == 3)
			{
				buildDialog(4, 3076, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3086, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 13:
			if (button == 3)
			{
				if (unlocked[8])
				{
					buildDialog(4, 3075, 0);
				}
				else
				{
					buildDialog(4, 3074, 0);
				}
			}
			else if (button == 1)
			{
				buildDialog(4, 3085, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 14:
			if (button == 3)
			{
				if (unlocked[15])
				{
					buildDialog(4, 3088, 0);
				}
				else
				{
					buildDialog(4, 3073, 0);
				}
			}
			else if (button == 1)
			{
				buildDialog(4, 3084, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 15:
			if (button == 3)
			{
				buildDialog(4, 3330, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3340, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 16:
			if (button == 3)
			{
				buildDialog(4, 3329, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3339, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 17:
			if (button == 3)
			{
				buildDialog(4, 3328, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3338, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 18:
			if (button == 3)
			{
				buildDialog(4, 3332, 0);
			}
			else if (button == 1)
			{
				if (unlocked[6])
				{
					if (unlocked[7])
					{
						buildDialog(4, 3344, 0);
					}
					else
					{
						buildDialog(9, 1, 0);
						board.icon[SpriteManager.lookup[18]] = 44;
						unlocked[7] = true;
						progressFlags[6] = 1;
					}
				}
				else
				{
					buildDialog(4, 3342, 0);
				}
			}
			else
			{
				handled = false;
			}
			break;
		case 19:
			if (button == 3)
			{
				buildDialog(4, 3331, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3341, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 20:
			if (button == 3)
			{
				buildDialog(4, 3584, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3586, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 21:
			if (button == 3)
			{
				buildDialog(4, 3840, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 3844, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 22:
			if (button == 3)
			{
				buildDialog(4, 3841, 0);
			}
			else if (button == 1)
			{
				progressFlags[2] = 1;
				buildDialog(5, 2, 0);
				board.markDirty(SpriteManager.lookup[22]);
				unlocked[10] = true;
			}
			else
			{
				handled = false;
			}
			break;
		case 23:
			if (button == 3)
			{
				buildDialog(4, 4096, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4100, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 24:
			if (button == 3)
			{
				buildDialog(4, 4097, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4101, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 25:
			if (button == 3)
			{
				buildDialog(4, 4358, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4380, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 26:
			if (button == 3)
			{
				buildDialog(4, 4352, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4373, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 27:
			if (button == 3)
			{
				buildDialog(4, 4353, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4374, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 28:
			if (button == 3)
			{
				buildDialog(4, 4354, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4375, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 29:
			if (button == 3)
			{
				buildDialog(4, 4356, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4377, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 30:
			if (button == 3)
			{
				buildDialog(4, 4359, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4381, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 31:
			if (button == 3)
			{
				buildDialog(4, 4361, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4383, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 32:
			if (button == 3)
			{
				buildDialog(4, 4355, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4376, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 33:
			if (button != 3 && button != 1)
			{
				handled = false;
				break;
			}
			// Hotspots 33 and 38 switch between scenes 6 and 7 and set or clear flag 16, which
			// changes the exits scene 0 offers.
			beginTransition(7, (byte) 3);
			unlocked[16] = true;
			break;
		case 34:
			if (button == 3)
			{
				buildDialog(4, 4360, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4382, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 35:
			if (button == 3)
			{
				buildDialog(4, 4357, 0);
			}
			else if (button == 1)
			{
				if (unlocked[13])
				{
					if (unlocked[14])
					{
						buildDialog(4, 4378, 0);
					}
					else
					{
						buildDialog(9, 3, 0);
						unlocked[14] = true;
						progressFlags[3] = 1;
					}
				}
				else
				{
					buildDialog(4, 4378, 0);
				}
			}
			else
			{
				handled = false;
			}
			break;
		case 36:
			if (button == 3)
			{
				buildDialog(4, 4608, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4615, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 37:
			if (button == 3)
			{
				buildDialog(4, 4609, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 4616, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 38:
			if (button != 3 && button != 1)
			{
				handled = false;
				break;
			}
			beginTransition(6, (byte) 3);
			unlocked[16] = false;
			break;
		case 39:
			if (button == 3)
			{
				buildDialog(4, 4610, 0);
			}
			else if (button == 1)
			{
				if (!unlocked[12])
				{
					progressFlags[5]++;
					buildDialog(5, 5, 0);
					board.icon[SpriteManager.lookup[39]] = -1;
					board.markDirty(SpriteManager.lookup[39]);
					unlocked[12] = true;
				}
			}
			else
			{
				handled = false;
			}
			break;
		case 40:
			if (button == 3)
			{
				buildDialog(4, 5121, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 5133, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 41:
			if (button == 3)
			{
				buildDialog(4, 5122, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 5134, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 42:
			if (button == 3)
			{
				buildDialog(4, 5120, 0);
			}
			else if (button == 1)
			{
				buildDialog(4, 5132, 0);
			}
			else
			{
				handled = false;
			}
			break;
		case 43:
			if (button == 3)
			{
				buildDialog(4, 5123, 0);
			}
			else if (button == 1)
			{
				progressFlags[7] = 1;
				buildDialog(5, 7, 0);
				board.markDirty(SpriteManager.lookup[43]);
				unlocked[1] = true;
			}
			else
			{
				handled = false;
			}
			break;
		case 44:
			if (button == 3)
			{
				buildDialog(4, 5124, 0);
			}
			else if (button == 1)
			{
				if (unlocked[3])
				{
					buildDialog(4, 5136, 0);
				}
				else
				{
					buildDialog(9, 4, 0);
					board.icon[SpriteManager.lookup[44]] = 34;
					unlocked[3] = true;
					progressFlags[5]++;
				}
			}
			else
			{
				handled = false;
			}
			break;
		case 45:
			if (button == 3)
			{
				buildDialog(4, 5125, 0);
			}
			else if (button == 1)
			{
				progressFlags[1] = 1;
				buildDialog(5, 1, 0);
				board.icon[SpriteManager.lookup[45]] = -1;
				board.markDirty(SpriteManager.lookup[45]);
				unlocked[0] = true;
			}
			else
			{
				handled = false;
			}
			break;
		case 46:
			// The variant change takes effect because changeScene only reads stageData when
			// leaving a scene above 0.
			stageVariant = 1;
			beginTransition(0, (byte) 4);
			break;
		case 47:
			stageVariant = 0;
			beginTransition(0, (byte) 4);
			break;
		case 48:
			destination = 9;
			break;
		case 49:
			destination = 2;
			break;
		case 51:
			if (unlocked[16])
			{
				world = 7;
				break;
			}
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
			if (!unlocked[4])
			{
				if (button == 3)
				{
					buildDialog(4, 5383, 0);
				}
				else if (button == 1)
				{
					buildDialog(4, 5385, 0);
				}
				else
				{
					handled = false;
				}
				break;
			}
			destination = 1;
			break;
		case 56:
		case 57:
			beginTransition(0, (byte) 4);
			break;
		default:
			break;
		}

		// Flag 16 selects which set of destinations applies.
		if (destination != -1 || world != -1)
		{
			if (!unlocked[16] && destination != -1)
			{
				beginTransition(destination, (byte) 3);
			}
			else if (unlocked[16] && world != -1)
			{
				beginTransition(world, (byte) 3);
			}
			else
			{
				handled = false;
			}
		}

		if (!handled)
		{
			selectOption(1);
		}
	}

	/**
	 * Text steps start at script entry 3 and the first deadline is 60 frames away.
	 */
	private void startIntro(int index)
	{
		introIndex = index;
		introStep = 3;
		introDeadline = (int) this.frameCount + 60;
		introPlaying = true;
		this.active = false;
		this.dialogOpen = false;
		inputLocked = false;
	}

	/**
	 * Script entry 2 names the scene to enter; 100 means none, so script 1 returns to screen
	 * state 3 and any other script chains into script 1.
	 */
	private void endIntro()
	{
		this.active = true;
		this.dialogOpen = false;
		introPlaying = false;
		inputLocked = false;
		this.dialogType = -1;
		this.lastSelection = -1;
		this.pendingCommands = null;
		if (introScripts[introIndex][2] != 100)
		{
			this.beginTransition(introScripts[introIndex][2], (byte) 3);
		}
		else
		{
			if (introIndex == 1)
			{
				this.unloadScene(this.currentScene);
				soundReleasePending = true;
				MenuCanvas.setState(3);
			}
			else
			{
				this.startIntro(1);
			}
		}
	}

	/**
	 * Two lowercase hex digits per byte, high digit first; "7f" gives 127.
	 */
	private static byte[] hexToBytes(String s)
	{
		byte[] bytes = new byte[s.length() >> 1];
		for (int i = 0; i < s.length(); i += 2)
		{
			char ch = s.charAt(i + 1);
			int v = ch >= 48 && ch <= 57 ? ch - 48 : ch - 97 + 10;
			ch = s.charAt(i);
			v += ch >= 48 && ch <= 57 ? ch - 48 << 4 : ch - 97 + 10 << 4;
			bytes[i >> 1] = (byte) v;
		}
		return bytes;
	}

	/**
	 * Ignored when sound is off or the id is outside soundData; any current tone is stopped first.
	 */
	static void playSound(int id)
	{
		if (soundEnabled && id >= 0 && id < soundData.length)
		{
			stopSound();
			try
			{
				music = new Sound(hexToBytes(soundData[id]), 1);
				music.play(1);
			}
			catch (Exception ex)
			{
				// Ignore.
			}
		}
	}

	/**
	 * The reference is kept; callers that want it gone set music to null themselves.
	 */
	static void stopSound()
	{
		if (music != null)
		{
			if (music.getState() == Sound.SOUND_PLAYING)
			{
				music.stop();
			}
			music.release();
		}
	}

	/**
	 * Reads a big-endian 16-bit value; at the end of the stream both reads return -1 and the
	 * result is 0xffff.
	 */
	private static int readShort() throws IOException
	{
		int high = resourceStream.read() << 8 & 0xff00;
		return high | resourceStream.read() & 0xff;
	}

	/**
	 * Joins two shorts big-endian; at the end of the stream both are 0xffff, giving -1, which
	 * callers treat as the end marker.
	 */
	private static int readInt32() throws IOException
	{
		int high = readShort() << 16 & ~0xffff;
		return high | readShort() & 0xffff;
	}

	/**
	 * Table numbers follow file order: 0 arrayBlocks, 1 to 3 the intro scripts, then sceneLinks,
	 * pendingIcons, slotImages, slotStates, slotFlags, progressFlags and stageData; higher numbers
	 * are dropped, and byte tables keep only the low 8 bits.
	 */
	private static void storeArrayValue(int table, int index, long value)
	{
		if (table >= 0)
		{
			if (table < 1)
			{
				arrayBlocks[table][index] = (int) value;
				return;
			}
			if (table < 4)
			{
				introScripts[table - 1][index] = (int) value;
				return;
			}
			switch (table - 4)
			{
			case 0:
				sceneLinks[index] = (int) value;
				return;
			case 1:
				SpriteManager.pendingIcons[index] = (int) value;
				return;
			case 2:
				slotImages[index] = (byte) (int) value;
				return;
			case 3:
				slotStates[index] = (byte) (int) value;
				return;
			case 4:
				slotFlags[index] = (byte) (int) value;
				return;
			case 5:
				progressFlags[index] = (byte) (int) value;
				return;
			case 6:
				stageData[index] = (byte) (int) value;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each table has a 4-byte header: the top three bits, after the arithmetic shift and Math.abs,
	 * give the element type and the low 29 bits the length. Example: 0x80000003 gives -4, so type
	 * 4 and three 32-bit values. Type 0 packs eight values per byte, low bit first; types 1, 2 and
	 * 3 read 8, 16 and 24 bits.
	 */
	private static void readArrayBlocks() throws IOException
	{
		int cachedByte = 0;
		int tableCount = 0;
		int header;
		// Reading stops at the end of the stream, where readInt32 returns -1.
		while ((header = readInt32()) != -1)
		{
			// The top three bits give the element size, the rest the length.
			int type = Math.abs(header >> 29);
			int length = Math.abs(header & 0x1fffffff);
			if (tableCount >= 0)
			{
				if (tableCount < 1)
				{
					// Each new array replaces the one before, so a table in the file overrides
					// initial values such as the 8-entry progressFlags.
					arrayBlocks[tableCount] = new int[length];
				}
				else if (tableCount < 4)
				{
					introScripts[tableCount - 1] = new int[length];
				}
				else
				{
					switch (tableCount - 4)
					{
					case 0:
						sceneLinks = new int[length];
						break;
					case 1:
						SpriteManager.pendingIcons = new int[length];
						break;
					case 2:
						slotImages = new byte[length];
						break;
					case 3:
						slotStates = new byte[length];
						break;
					case 4:
						slotFlags = new byte[length];
						break;
					case 5:
						progressFlags = new byte[length];
						break;
					case 6:
						stageData = new byte[length];
						break;
					default:
						break;
					}
				}
			}
			for (int index = 0; index < length; index++)
			{
				switch (type)
				{
				case 0:
				{
					int bit;
					if ((bit = index % 8) == 0)
					{
						cachedByte = resourceStream.read();
					}
					storeArrayValue(tableCount, index, (long) (cachedByte >> bit & 1));
					break;
				}
				case 1:
					storeArrayValue(tableCount, index, (long) resourceStream.read());
					break;
				case 2:
					storeArrayValue(tableCount, index, (long) readShort());
					break;
				case 3:
				{
					int high = resourceStream.read() << 16 & 0xff0000;
					storeArrayValue(tableCount, index, (long) (high | readShort() & 0xffff));
					break;
				}
				case 4:
					storeArrayValue(tableCount, index, (long) readInt32());
					break;
				default:
					break;
				}
			}
			tableCount++;
			if (length == -1)
			{
				break;
			}
		}
	}
}
