package game.board;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneBoard {

	private static GameMain game;
	private Camera camera;
	private boolean[] active;
	private byte[] layer;
	private byte[] kind;
	int[] xs;
	int[] ys;
	long[] data;
	int[] frame;
	private byte pendingCount;
	private byte activeCount;
	private int[][] frames;
	private byte[][] links;
	private short[] offsets;
	private short[] slotIndex;
	private byte[] order;
	private byte[] pendingRemoval;
	private byte[] slotCounts;
	private short groupCount;
	private short capacity;
	private short defaultHandle;
	private int[][] layerIndex;
	int selected;
	boolean menuOpen;
	public static Image[] sprites;
	public static Image[] bigSprites;
	private static int[] idByTag;
	private String[] texts;
	private byte[] textOrder;
	private short textCount;
	static int[] pendingIds;
	private int dragX;
	private int dragY;
	static int cursorId = -1;
	static long lastMoveTime;
	static long lastBlinkTime;
	static int cursorX;
	static int cursorY;
	static int blinkStage = -1;
	static int mode = 4;
	static int subState = 0;
	static long stateTime;
	static int originX;
	static int originY;
	static int hitCount = 0;
	static int[] waypoints = null;
	static int waypointIndex = 0;
	private static int targetX;
	private static int targetY;
	int itemMenuSlot;
	byte itemIndex;
	private Font font;
	private int fontHeight;
	private int pendingKey;

	public SceneBoard(GameMain gameMain, Camera cam) {
		pendingCount = 0;
		activeCount = 0;
		groupCount = 0;
		capacity = 0;
		selected = -1;
		menuOpen = false;
		texts = new String[254];
		textOrder = new byte[254];
		textCount = 0;
		dragX = 0;
		dragY = 0;
		itemMenuSlot = -1;
		itemIndex = 0;
		game = gameMain;
		camera = cam;
		// A proportional, bold, small font.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		int initialCapacity = 30;
		short tag = this.groupCount++;
		// initArrays sizes every array from capacity and groupCount, so these must be set first;
		// this gives one group of 30 slots.
		this.capacity += 30;
		// handle: group index in the high byte, slot limit of the group in the low byte
		this.defaultHandle = (short) ((tag & 0xFF) << 8 | initialCapacity & 0xFF);
		if (bigSprites == null) {
			GameMain.loadImage(9);
			GameMain.loadImage(10);
			GameMain.loadImage(11);
			GameMain.loadImage(12);
			GameMain.loadImage(13);
			GameMain.loadImage(14);
			GameMain.loadImage(15);
			GameMain.loadImage(16);
			GameMain.loadImage(17);
			GameMain.loadImage(18);
			GameMain.loadImage(19);
			GameMain.loadImage(20);
			GameMain.loadImage(24);
			GameMain.loadImage(23);
			GameMain.loadImage(22);
			GameMain.loadImage(21);
		}
		// Queued loads finish before the copy below reads sprites.
		if (pendingIds != null) {
			for (int idx = 0; idx < pendingIds.length; ++idx) {
				GameMain.loadImage(pendingIds[idx]);
			}
			pendingIds = null;
			GameMain.finishLoading();
		}
		// Big sprite n is sprites[n + 9] for n 0..15. The array is static, so only the first board
		// fills it.
		if (bigSprites == null) {
			bigSprites = new Image[16];
			for (int idx = 0; idx < 16; ++idx) {
				bigSprites[idx] = sprites[idx + 9];
			}
		}
		this.resetTexts();
		this.initArrays();
		// Tags run from 0 to 115.
		idByTag = new int[116];
	}

	private void initArrays() {
		this.active = new boolean[this.capacity];
		this.layer = new byte[this.capacity];
		this.kind = new byte[this.capacity];
		this.xs = new int[this.capacity];
		this.ys = new int[this.capacity];
		this.data = new long[this.capacity];
		this.frame = new int[this.capacity];
		this.frames = new int[this.capacity][];
		this.links = new byte[this.capacity][];
		this.offsets = new short[this.capacity];
		this.activeCount = 0;
		this.order = new byte[this.capacity];
		this.pendingRemoval = new byte[this.capacity];
		this.slotIndex = new short[this.capacity];
		this.slotCounts = new byte[this.groupCount];
		for (short idx = 0; idx < this.capacity; ++idx) {
			this.order[idx] = (byte) idx;
		}
	}

	static int getIdByTag(final int tag) {
		return SceneBoard.idByTag[tag];
	}

	/**
	 * Returns a slot in the handle's group, or -1 when the group is full. The lock covers only the
	 * counters and the order array.
	 */
	private int allocate(final short handle, final byte kind, final int px, final int py, final long payload, final byte depth) {
		final int group = handle >> 8 & 0xFF;
		final int limit = handle & 0xFF;
		byte slot;
		synchronized (this.slotCounts) {
			// A full group returns -1 without touching any array.
			if (this.slotCounts[group] >= limit) {
				return -1;
			}
			++this.slotCounts[group];
			// order[0..activeCount-1] lists the active slots, and the entry at activeCount is the
			// slot freed most recently, so allocation reuses that slot first.
			slot = this.order[this.activeCount & 0xFF];
			// slotIndex holds the slot's position in order in the low byte and its group in the
			// high byte. releaseSlot needs both to swap the slot out and to decrement the right
			// group count.
			this.slotIndex[slot] = (short) ((this.activeCount & 0xFF) | group << 8);
			++this.activeCount;
		}
		this.xs[slot] = px;
		this.ys[slot] = py;
		this.kind[slot] = kind;
		this.data[slot] = payload;
		this.layer[slot] = depth;
		this.frame[slot] = -1;
		this.offsets[slot] = 0;
		this.active[slot] = true;
		// Drops the per-layer draw lists so that draw rebuilds them with the new slot.
		this.layerIndex = null;
		if (kind == 3) {
			// Bits 32-47 of the payload index idByTag, so a zone tag must be below 116.
			SceneBoard.idByTag[(int) (payload >> 32 & 0xFFFFL)] = slot;
		}
		return slot;
	}

	/**
	 * The payload is the tick period between frames.
	 */
	final int addAnimated(final int px, final int py, final int[] frameList, final long payload, final byte depth) {
		final int slot = this.allocate(this.defaultHandle, (byte) 8, px, py, payload, depth);
		// first entry holds the current frame position
		this.frames[slot] = new int[frameList.length + 1];
		this.frames[slot][0] = 1;
		System.arraycopy(frameList, 0, this.frames[slot], 1, frameList.length);
		this.frame[slot] = this.frames[slot][1];
		return slot;
	}

	public final void update() {
		// Removals wait until here so that releasing slots never reorders order while the loop
		// below walks it.
		this.flushRemovals();
		this.pendingKey = this.camera.pollKey();
		// count is read once, so slots allocated during this pass are first updated on the next
		// one.
		for (int count = this.activeCount & 0xFF, idx = 0; idx < count; ++idx) {
			final int slot = this.order[idx] & 0xFF;
			switch (this.kind[slot]) {
				case 2: {
					this.updateCursor(slot);
					break;
				}
				case 4: {
					this.onKey(slot);
					break;
				}
				case 7: {
					int delta = 0;
					if (!game.busy) {
						switch (this.pendingKey) {
							case -799:
							case -7: {
								this.scheduleRemoval(slot);
								break;
							}
							case -699:
							case -599:
							case -6:
							case -5:
							case 53: {
								game.triggerAction(2);
								break;
							}
							case -4:
							case 54: {
								delta = 1;
								break;
							}
							case -3:
							case 52: {
								delta = -1;
								break;
							}
						}
						if (this.pendingKey != Integer.MIN_VALUE) {
							this.camera.dirty = true;
						}
						if (delta != 0) {
							// step to the next item that is in stock
							do {
								this.itemIndex += (byte) delta;
								if (this.itemIndex < 0) {
									this.itemIndex += 16;
								}
								else if (this.itemIndex >= 16) {
									this.itemIndex = 0;
								}
							} while (GameMain.itemCounts[this.itemIndex] == 0);
							this.refreshItemLabel(this.itemIndex);
							this.frame[slot] = 0x30000 | GameMain.itemIcons[this.itemIndex];
							this.alignToBox(slot, 9);
						}
					}
					break;
				}
				case 8: {
					boolean removed = false;
					// A list with one frame has length 2 and never advances.
					if (this.frames[slot].length > 2) {
						// frames[slot][0] is a 1-based index into the list and advances every
						// data[slot] ticks, so the payload must be nonzero here. The
						// post-increment test fires when the index was already on the last frame.
						if (game.tick % this.data[slot] == 0L && this.frames[slot][0]++ == this.frames[slot].length - 1) {
							if (this.active[slot]) {
								// An active animation loops back to the first frame; any other is
								// removed at once rather than at the next update.
								this.frames[slot][0] = 1;
							}
							else {
								this.scheduleRemoval(slot);
								this.flushRemovals();
								removed = true;
							}
						}
						if (!removed) {
							this.frame[slot] = this.frames[slot][this.frames[slot][0]];
						}
					}
					break;
				}
			}
		}
		this.pendingKey = Integer.MIN_VALUE;
	}

	final void draw(final Graphics graphics, int offX, int offY) {
		boolean fontSet = false;
		if (SceneBoard.mode != 4) {
			switch (SceneBoard.mode) {
				case 1: {
					graphics.setClip(0, GameMain.headerHeight, Camera.screenWidth, game.viewHeight);
					switch (SceneBoard.subState) {
						case 0: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 1: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[143], SceneBoard.originX + 11 - offX, SceneBoard.originY + 28 - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 2: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[144], SceneBoard.originX + 8 - offX, SceneBoard.originY + 47 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[146], SceneBoard.originX + 16 - offX, SceneBoard.originY + 33 - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 3: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[145], SceneBoard.originX + 8 - offX, SceneBoard.originY + 66 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[147], SceneBoard.originX + 16 - offX, SceneBoard.originY + 42 - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 4: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[148], SceneBoard.originX + 15 - offX, SceneBoard.originY + 71 - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 5: {
							for (int tx = 0; tx < Camera.screenWidth; tx += 32) {
								for (int ty = 0; ty < game.viewHeight + GameMain.headerHeight; ty += 32) {
									graphics.drawImage(SceneBoard.sprites[154], tx, ty, Graphics.TOP | Graphics.LEFT);
								}
							}
							break;
						}
					}
					break;
				}
				case 2: {
					switch (SceneBoard.subState) {
						case 0: {
							graphics.drawImage(SceneBoard.sprites[149], SceneBoard.targetX - offX, SceneBoard.targetY - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 1: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[150], SceneBoard.targetX - offX, SceneBoard.targetY - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 2: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
					}
					break;
				}
				case 3: {
					switch (SceneBoard.subState) {
						case 0: {
							graphics.drawImage(SceneBoard.sprites[142], SceneBoard.originX + 14 - offX, SceneBoard.originY + 25 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[149], SceneBoard.targetX - offX, SceneBoard.targetY - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 1: {
							graphics.drawImage(SceneBoard.sprites[141], 72 - offX, 60 - offY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(SceneBoard.sprites[150], SceneBoard.targetX - offX, SceneBoard.targetY - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
						case 2: {
							graphics.drawImage(SceneBoard.sprites[141], 72 - offX, 60 - offY, Graphics.TOP | Graphics.LEFT);
							break;
						}
					}
					break;
				}
			}
			switch (SceneBoard.blinkStage) {
				case 0: {
					graphics.drawImage(SceneBoard.sprites[151], SceneBoard.cursorX - offX, SceneBoard.cursorY - offY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 1: {
					graphics.drawImage(SceneBoard.sprites[152], SceneBoard.cursorX - offX, SceneBoard.cursorY - offY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 2: {
					graphics.drawImage(SceneBoard.sprites[153], SceneBoard.cursorX - offX, SceneBoard.cursorY - offY, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
		// The lists are rebuilt only after allocate or flushRemovals clears them. Within a layer,
		// slots keep their order-array order, and a layer outside 0..6 is never drawn.
		if (this.layerIndex == null) {
			// group the active slots by layer
			final int[][] lists = new int[7][];
			final int[] tmp = new int[this.activeCount];
			for (int lay = 0; lay < 7; ++lay) {
				int count = 0;
				for (int idx = 0; idx < (this.activeCount & 0xFF); ++idx) {
					final int slot = this.order[idx] & 0xFF;
					if (this.layer[slot] == lay) {
						tmp[count++] = slot;
					}
				}
				final int[] list = new int[count];
				System.arraycopy(tmp, 0, list, 0, count);
				lists[lay] = list;
			}
			this.layerIndex = lists;
		}
		for (int i = 0; i < 7; ++i) {
			// layers above 3 are drawn in screen coordinates
			if (i > 3) {
				offX = 0;
				offY = 0;
			}
			for (int j = 0; j < this.layerIndex[i].length; ++j) {
				final int slot = this.layerIndex[i][j];
				// Frame -1 hides a slot without freeing it.
				if (this.frame[slot] != -1) {
					final short packed = this.offsets[slot];
					final byte ox = (byte) packed;
					final byte oy = (byte) (packed >> 8);
					final int spr = this.frame[slot] & 0xFFFF;
					final int kindBits = this.frame[slot] & 0xFFFF0000;
					// upper bits: 0 sprite, 0x10000 text, 0x20000 filled box, 0x30000 big sprite
					if (kindBits == 0) {
						// Subtracting the offsets puts the packed (ox, oy) point of the image on
						// (x, y).
						graphics.drawImage(SceneBoard.sprites[spr], this.xs[slot] - offX - ox, this.ys[slot] - offY - oy, Graphics.TOP | Graphics.LEFT);
						// Sprite 27 always gets a label; sprite 26 gets one only while tool 2 is
						// selected.
						if ((spr == 26 || spr == 27) && (game.currentTool == 2 || spr == 27)) {
							int imgW = 0;
							int imgH = 0;
							if (SceneBoard.sprites[spr] != null) {
								imgW = SceneBoard.sprites[spr].getWidth();
								imgH = SceneBoard.sprites[spr].getHeight();
							}
							final int labelX = this.xs[slot] - offX - ox + imgW + 3;
							final int labelY = this.ys[slot] - offY - oy + (imgH - this.fontHeight >> 1);
							int zone;
							final int labelCode = ((zone = this.findZoneAt(slot)) >= 0) ? ((int) (this.data[zone] >> 32 & 0xFFFFL)) : -1;
							graphics.setFont(GameMain.smallFont);
							switch (labelCode) {
								case 115:
								case 103:
								case 104: {
									String text;
									if (labelCode == 115) {
										text = game.getText(512);
									}
									else {
										text = game.getText(7440);
									}
									final int textWidth = GameMain.smallFont.stringWidth(text);
									final int tx = this.xs[slot] - offX - (textWidth >> 1);
									final int ty = this.ys[slot] - offY - imgH - GameMain.smallFontHeight - 1;
									// Keeps the text between x 1 and the right edge; when the text
									// is wider than the screen, the right-edge bound wins.
									Camera.drawText(graphics, text, Math.min(Math.max(1, tx), Camera.screenWidth - textWidth), ty, 16777215, -1, -1, Graphics.TOP | Graphics.LEFT);
									break;
								}
								case 90: {
									Camera.drawText(graphics, game.getText(7432), labelX, labelY, 0, 0, 16777215, 0);
									break;
								}
								case 91: {
									Camera.drawText(graphics, game.getText(7431), labelX, labelY, 0, 0, 16777215, 0);
									break;
								}
							}
						}
					}
					else if (kindBits == 65536) {
						if (!fontSet) {
							graphics.setFont(this.font);
							fontSet = true;
						}
						final String[] lines = GameMain.wrapText(this.texts[spr], Camera.screenWidth - 20);
						// Wrapped lines are stacked upward so the last line stays at the slot's y.
						if (lines.length > 1) {
							final int lineH = this.font.getHeight() + 1;
							for (int li = 0; li < lines.length; ++li) {
								Camera.drawText(graphics, lines[li], this.xs[slot] - offX, this.ys[slot] - offY - lineH * (lines.length - li - 1), 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
							}
						}
						else {
							Camera.drawText(graphics, this.texts[spr], this.xs[slot] - offX, this.ys[slot] - offY, 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
					else if (kindBits == 131072 && this.kind[slot] == 6) {
						// expand the 4-bit channels to a 24-bit color
						final int color = (spr & 0xF) << 4 | (spr & 0xF0) << 8 | (spr & 0xF00) << 12 | (spr & 0xF000) << 16;
						final int fillW = (int) (this.data[slot] & 0xFFL);
						final int fillH = (int) (this.data[slot] >> 8 & 0xFFL);
						graphics.setColor(color);
						graphics.fillRect(this.xs[slot] - offX - ox, this.ys[slot] - offY - oy, fillW, fillH);
					}
					else if (kindBits == 196608) {
						// MIDP treats anchor 0 as TOP|LEFT.
						graphics.drawImage(bigSprites[spr], this.xs[slot] - offX - ox, this.ys[slot] - offY - oy, 0);
					}
				}
			}
		}
	}

	final void scheduleRemoval(final int slot) {
		synchronized (this.slotCounts) {
			// Each slot must be scheduled at most once between flushes, because a second release
			// would decrement the active and group counts again.
			this.pendingRemoval[this.pendingCount++] = (byte) slot;
		}
	}

	private void flushRemovals() {
		if (this.pendingCount > 0) {
			synchronized (this.slotCounts) {
				for (int idx = 0; idx < this.pendingCount; ++idx) {
					final int slot = this.pendingRemoval[idx] & 0xFF;
					if (this.links[slot] != null) {
						// Linked slots are released with their owner, one level deep; their own
						// links are not followed.
						for (int linkIdx = 0; linkIdx < this.links[slot].length; ++linkIdx) {
							this.releaseSlot(0xFF & this.links[slot][linkIdx]);
						}
					}
					this.releaseSlot(slot);
				}
				this.pendingCount = 0;
			}
			this.layerIndex = null;
		}
	}

	private void releaseSlot(final int slot) {
		// 255 marks an empty link entry, because a -1 slot stored in a byte reads back as 255.
		if (slot == 255) {
			return;
		}
		final int spr = this.frame[slot] & 0xFFFF;
		// A kind 1 slot can show a text id owned by another slot, since the menu label reuses its
		// zone's text. So its text is not returned to the pool.
		if ((this.frame[slot] & 0xFFFF0000) == 65536 && this.kind[slot] != 1) {
			synchronized (this.texts) {
				this.texts[spr & 0xFF] = null;
				--this.textCount;
				// A freed id goes back to the end of the free range textOrder[0..253-textCount].
				this.textOrder[253 - (this.textCount & 0xFF)] = (byte) spr;
			}
		}
		switch (this.kind[slot]) {
			case 4: {
				this.menuOpen = false;
				break;
			}
			case 7: {
				this.itemMenuSlot = -1;
				break;
			}
		}
		this.frame[slot] = -1;
		this.links[slot] = null;
		final int index = this.slotIndex[slot] & 0xFF;
		final int group = this.slotIndex[slot] >> 8 & 0xFF;
		--this.activeCount;
		// move the last active slot into the freed position
		if ((this.activeCount & 0xFF) > 0 && index < (this.activeCount & 0xFF)) {
			final int moved = this.order[index] & 0xFF;
			final int last = this.order[this.activeCount & 0xFF] & 0xFF;
			this.order[index] = (byte) last;
			this.order[this.activeCount & 0xFF] = (byte) moved;
			// The slot moved in keeps its group byte and takes the freed position, and the freed
			// slot now sits at position activeCount. Example: order [4,7,2] with 4 released
			// becomes [2,7,4] with a count of 2.
			this.slotIndex[this.order[index] & 0xFF] = (short) ((this.slotIndex[this.order[index]] & 0xFF00) | (index & 0xFF));
		}
		this.kind[slot] = 0;
		--this.slotCounts[group];
	}

	private int findZoneAt(final int slot) {
		final int px = this.xs[slot];
		final int py = this.ys[slot];
		int found = -1;
		byte bestLayer = -1;
		for (int idx = 0; idx < (this.activeCount & 0xFF); ++idx) {
			final int other = this.order[idx] & 0xFF;
			if (this.kind[other] == 3) {
				final int dx = px - this.xs[other];
				final int dy = py - this.ys[other];
				final int zoneW = (int) (this.data[other] >> 8 & 0xFFL);
				final int zoneH = (int) (this.data[other] >> 16 & 0xFFL);
				// Bounds are inclusive, so a W×H zone covers W+1 by H+1 pixels. Among overlapping
				// zones the highest layer wins, and on equal layers the one earlier in order wins.
				if (dx >= 0 && dy >= 0 && dx <= zoneW && dy <= zoneH && bestLayer < this.layer[other]) {
					found = other;
					bestLayer = this.layer[other];
				}
			}
		}
		return found;
	}

	private void setOffset(final int slot, final int ox, final int oy) {
		// Both offsets are signed bytes, so each must stay within -128..127.
		this.offsets[slot] = (short) ((ox & 0xFF) | (oy & 0xFF) << 8);
	}

	/**
	 * Align bits 0-1 pick the horizontal anchor (1 centre, 2 right) and bits 2-3 the vertical one
	 * (8 centre, 12 bottom). So 9 centres the image and 13 anchors it at bottom centre; a 20×10
	 * sprite with 13 gets offsets (10, 10).
	 */
	private void alignToBox(final int slot, final int align) {
		int ax = 0;
		int ay = 0;
		final int value = this.frame[slot];
		int w = 0;
		int h = 0;
		final int spr = value & 0xFFFF;
		final int bits = value & 0xFFFF0000;
		if (bits == 0) {
			w = SceneBoard.sprites[spr].getWidth();
			h = SceneBoard.sprites[spr].getHeight();
		}
		else if (bits == 65536 && this.texts[spr] != null) {
			w = this.font.stringWidth(this.texts[spr]);
			h = this.font.getHeight();
		}
		else if (this.kind[slot] == 6) {
			w = (int) (this.data[slot] & 0xFFL);
			h = (int) (this.data[slot] >> 8 & 0xFFL);
		}
		else if (bits == 196608) {
			w = SceneBoard.bigSprites[spr].getWidth();
			h = SceneBoard.bigSprites[spr].getHeight();
		}
		if ((align & 0x3) == 0x1) {
			ax = w >> 1;
		}
		else if ((align & 0x3) == 0x2) {
			ax = w;
		}
		if ((align & 0xC) == 0x8) {
			ay = h >> 1;
		}
		else if ((align & 0xC) == 0xC) {
			ay = h;
		}
		this.setOffset(slot, ax, ay);
	}

	private void resetTexts() {
		this.textCount = 0;
		for (short idx = 0; idx < 254; ++idx) {
			this.textOrder[idx] = (byte) (0xFF & idx);
		}
	}

	private short addText(final String text) {
		synchronized (this.texts) {
			if ((this.textCount & 0xFF) < 254) {
				// textOrder[0..253-textCount] holds the free ids; take the first and fill its
				// place with the last free one. From empty, the first call returns 0 and moves 253
				// to the front, so the next call returns 253.
				final short id = (short) (0xFF & this.textOrder[0]);
				this.textOrder[0] = this.textOrder[253 - (this.textCount & 0xFF)];
				this.texts[id] = text;
				++this.textCount;
				return id;
			}
		}
		return -1;
	}

	public final void spawnCursor() {
		final int width = game.viewWidth;
		final int height = game.viewHeight;
		this.selected = this.allocate(this.defaultHandle, (byte) 2, width >> 1, height >> 1, 16711680L, (byte) 3);
		this.updateCursor(this.selected);
	}

	private void updateCursor(final int slot) {
		// The default steps cancel the current velocity, so without a key the cursor stops. A
		// direction key replaces only the step of its own axis.
		int stepX = -this.dragX;
		int stepY = -this.dragY;
		// Byte 2 of the cursor payload is the zone slot under it, and the cast turns 255 back into
		// -1. The initial payload 0xFF0000 uses that value for no zone.
		int linked = (byte) (int) (this.data[slot] >> 16 & 0xFFL);
		boolean idle = false;
		boolean onTarget = false;
		// onTarget uses the zone found on the previous frame, before this frame moves the cursor.
		if (SceneBoard.cursorId != -1 && (this.frame[slot] == 28 || this.frame[slot] == 29)) {
			if (((linked >= 0) ? ((int) (this.data[linked] >> 24) & 0xFF) : -1) == 3) {
				onTarget = true;
			}
		}
		if (!game.paused) {
			if (SceneBoard.blinkStage != -1) {
				switch (SceneBoard.blinkStage) {
					case 0: {
						// Stage times count from lastBlinkTime, so stages change at 200, 400 and
						// 600 ms and restart at 1000 ms. Stage 3 draws nothing.
						if (System.currentTimeMillis() - SceneBoard.lastBlinkTime > 200L) {
							++SceneBoard.blinkStage;
						}
						break;
					}
					case 1: {
						if (System.currentTimeMillis() - SceneBoard.lastBlinkTime > 400L) {
							++SceneBoard.blinkStage;
						}
						break;
					}
					case 2: {
						if (System.currentTimeMillis() - SceneBoard.lastBlinkTime > 600L) {
							++SceneBoard.blinkStage;
						}
						break;
					}
					case 3: {
						if (System.currentTimeMillis() - SceneBoard.lastBlinkTime > 1000L) {
							SceneBoard.blinkStage = 0;
							SceneBoard.lastBlinkTime = System.currentTimeMillis();
						}
						break;
					}
				}
				// Every 3 s the target jumps to one of the (x, y) waypoint pairs relative to
				// originX/originY. Its slot sits at cursorX+3, cursorY+3.
				if (System.currentTimeMillis() - SceneBoard.lastMoveTime > 3000L) {
					SceneBoard.waypointIndex = GameMain.random(3);
					SceneBoard.cursorX = SceneBoard.originX + SceneBoard.waypoints[SceneBoard.waypointIndex << 1] - 6;
					SceneBoard.cursorY = SceneBoard.originY + SceneBoard.waypoints[(SceneBoard.waypointIndex << 1) + 1] - 6;
					this.xs[SceneBoard.cursorId] = SceneBoard.cursorX + 3;
					this.ys[SceneBoard.cursorId] = SceneBoard.cursorY + 3;
					SceneBoard.lastMoveTime = System.currentTimeMillis();
				}
			}
			if (SceneBoard.mode != 4) {
				switch (SceneBoard.mode) {
					case 0: {
						// Running out of tries ends the sequence and removes the target.
						if (game.tries <= 0) {
							game.performAction(6, 49);
							this.scheduleRemoval(SceneBoard.cursorId);
							SceneBoard.blinkStage = -1;
							break;
						}
						if (GameMain.random(150) == 0 || System.currentTimeMillis() - SceneBoard.stateTime > 4000L) {
							SceneBoard.mode = 1;
							SceneBoard.subState = 0;
							SceneBoard.stateTime = System.currentTimeMillis();
						}
						break;
					}
					case 1: {
						switch (SceneBoard.subState) {
							case 5: {
								// Each completed sequence costs one try.
								if (System.currentTimeMillis() - SceneBoard.stateTime > 2000L) {
									--game.tries;
									SceneBoard.mode = 0;
									SceneBoard.subState = 0;
									SceneBoard.stateTime = System.currentTimeMillis();
								}
								break;
							}
							case 0:
							case 1:
							case 2:
							case 3:
							case 4: {
								// All thresholds count from the same stateTime, so sub-states 1 to
								// 5 start at 500, 700, 900, 1100 and 1300 ms.
								if (System.currentTimeMillis() - SceneBoard.stateTime > 500 + SceneBoard.subState * 200) {
									++SceneBoard.subState;
								}
								break;
							}
						}
						break;
					}
					case 2: {
						switch (SceneBoard.subState) {
							case 0: {
								if (System.currentTimeMillis() - SceneBoard.stateTime > 500L) {
									++SceneBoard.subState;
									SceneBoard.targetX -= 9;
									SceneBoard.targetY -= 5;
								}
								break;
							}
							case 1: {
								if (System.currentTimeMillis() - SceneBoard.stateTime > 1000L) {
									++SceneBoard.subState;
								}
								break;
							}
							case 2: {
								if (System.currentTimeMillis() - SceneBoard.stateTime > 3500L) {
									SceneBoard.mode = 1;
									SceneBoard.subState = 0;
									SceneBoard.stateTime = System.currentTimeMillis();
								}
								break;
							}
						}
						break;
					}
					case 3: {
						// Sub-state 2 of mode 3 has no exit here, so the sequence stays there.
						switch (SceneBoard.subState) {
							case 0: {
								if (System.currentTimeMillis() - SceneBoard.stateTime > 500L) {
									++SceneBoard.subState;
									SceneBoard.targetX -= 9;
									SceneBoard.targetY -= 5;
								}
								break;
							}
							case 1: {
								if (System.currentTimeMillis() - SceneBoard.stateTime > 1000L) {
									++SceneBoard.subState;
									GameMain.flags[25] = true;
									this.addLabelStyled(game.getText(4624), 50, 1, 123, 109, 10, 4, (byte) 1);
									this.frame[SceneBoard.idByTag[50]] = 134;
								}
								break;
							}
						}
						break;
					}
				}
			}
		}
		// A hidden cursor comes back by itself only when no hint selector, menu or busy state
		// holds it; otherwise its velocity is dropped.
		if (this.frame[slot] == -1) {
			if (this.itemMenuSlot == -1 && !this.menuOpen && !game.busy) {
				idle = true;
				linked = 0;
			}
			else {
				this.dragX = 0;
				this.dragY = 0;
			}
		}
		else if (this.pendingKey != Integer.MIN_VALUE && !game.busy) {
			switch (this.pendingKey) {
				case 56:
				case -299:
				case -2: {
					stepY = 1;
					break;
				}
				case 50:
				case -199:
				case -1: {
					stepY = -1;
					break;
				}
				case 54:
				case -4: {
					stepX = 1;
					break;
				}
				case 52:
				case -3: {
					stepX = -1;
					break;
				}
				case 35:
				case 42: {
					// The item menu with no target is not opened while aiming.
					if (this.frame[this.selected] != 28 && this.frame[this.selected] != 29) {
						this.frame[this.selected] = -1;
						this.openItemMenu(-1);
						GameMain.returnState = GameMain.fieldState;
						this.camera.dirty = true;
					}
					break;
				}
				// Key 49 toggles aiming: frame 28 turns it on if the current tool can be used, and
				// frame 25 turns it off.
				case 49: {
					if (this.frame[slot] != 28 && this.frame[slot] != 29) {
						if (this.frame[slot] != -1 && GameMain.canUseTool(game.currentTool)) {
							this.frame[slot] = 28;
							this.alignToBox(slot, 9);
							this.pendingKey = Integer.MIN_VALUE;
							this.camera.dirty = true;
						}
						break;
					}
					this.frame[slot] = 25;
					linked = -1;
					this.pendingKey = Integer.MIN_VALUE;
					this.camera.dirty = true;
					break;
				}
				case 51: {
					game.openScreen(-1, (byte) 3, (byte) 2);
					this.camera.dirty = true;
					break;
				}
				case -6:
				case -5:
				case 53:
				case -699:
				case -599: {
					this.pendingKey = Integer.MIN_VALUE;
					this.camera.dirty = true;
					final int linkedKind = (linked >= 0) ? ((int) (this.data[linked] >> 24) & 0xFF) : -1;
					final int linkedValue = (linked >= 0) ? ((int) (this.data[linked] >> 32 & 0xFFFFL)) : -1;
					if (this.frame[slot] == 28 || this.frame[slot] == 29) {
						if (game.ammo > 0) {
							--game.ammo;
							// When the last shot is spent, a reload is requested if item 2 is in
							// stock; otherwise the message is shown and flag 17 cleared.
							if (game.ammo == 0) {
								if (GameMain.itemCounts[2] > 0) {
									game.reloadRequested = true;
								}
								else {
									GameMain.flags[17] = false;
									game.showMessage(4, 7436);
								}
							}
							// recoil
							this.dragX = GameMain.random(10) - 5;
							this.dragY = -(GameMain.random(5) + 5);
							if (onTarget) {
								switch (linkedValue) {
									case 49: {
										++SceneBoard.hitCount;
										SceneBoard.targetX = SceneBoard.cursorX + 10 - 18;
										SceneBoard.targetY = SceneBoard.cursorY + 10 - 19;
										// The fourth hit removes the target and moves to mode 3;
										// earlier hits move it and play mode 2.
										if (SceneBoard.hitCount > 3) {
											this.scheduleRemoval(SceneBoard.cursorId);
											SceneBoard.blinkStage = -1;
											SceneBoard.mode = 3;
										}
										else {
											SceneBoard.waypointIndex = GameMain.random(3);
											SceneBoard.cursorX = SceneBoard.originX + SceneBoard.waypoints[SceneBoard.waypointIndex << 1] - 6;
											SceneBoard.cursorY = SceneBoard.originY + SceneBoard.waypoints[(SceneBoard.waypointIndex << 1) + 1] - 6;
											this.xs[SceneBoard.cursorId] = SceneBoard.cursorX + 3;
											this.ys[SceneBoard.cursorId] = SceneBoard.cursorY + 3;
											SceneBoard.lastMoveTime = System.currentTimeMillis();
											SceneBoard.mode = 2;
										}
										SceneBoard.subState = 0;
										SceneBoard.stateTime = System.currentTimeMillis();
										break;
									}
									case 61: {
										// The three prop slots are hidden before being scheduled,
										// since removal only happens at the next flush.
										this.frame[GameMain.propSlot] = -1;
										this.frame[GameMain.propDetailSlot] = -1;
										this.frame[GameMain.propExtraSlot] = -1;
										this.scheduleRemoval(GameMain.propSlot);
										this.scheduleRemoval(GameMain.propDetailSlot);
										this.scheduleRemoval(GameMain.propExtraSlot);
										this.scheduleRemoval(SceneBoard.cursorId);
										this.scheduleRemoval(getIdByTag(60));
										this.scheduleRemoval(getIdByTag(62));
										this.addLabel(game.getText(5635), 62, 1, 50, 106, 46, 12);
										this.addLabel(game.getText(5635), 62, 1, 60, 98, 36, 8);
										GameMain.propSlot = this.addAnimated(47, 92, new int[] { 122 }, 1L, (byte) 1);
										SceneBoard.cursorId = -1;
										GameMain.flags[7] = true;
										break;
									}
								}
							}
							GameMain.pendingEffect = 6;
						}
						break;
					}
					switch (linkedKind) {
						case 0: {
							game.performAction(4, linkedValue);
							break;
						}
						case 2: {
							game.performAction(9, linkedValue);
							break;
						}
						default: {
							if (linkedKind != -1) {
								this.frame[slot] = -1;
								int labelSlot = -1;
								// Only one context menu exists at a time; removing its kind-4 slot
								// clears menuOpen.
								if (!this.menuOpen) {
									this.menuOpen = true;
									byte[] bs;
									if (linked != -1) {
										labelSlot = this.allocate(this.defaultHandle, (byte) 1, this.camera.focusX, this.camera.focusY - SceneBoard.sprites[30].getHeight() / 2 - 5, 0L, (byte) 4);
										// The label shows the zone's own text id from payload byte
										// 0. Being kind 1, it does not free that id on release.
										this.frame[labelSlot] = (int) (0x10000L | (0xFFL & this.data[linked]));
										this.alignToBox(labelSlot, 13);
									}
									final int menuSlot = this.allocate(this.defaultHandle, (byte) 1, this.camera.focusX, this.camera.focusY, 0L, (byte) 4);
									this.frame[menuSlot] = 30;
									this.alignToBox(menuSlot, 9);
									final int menuItem = this.allocate(this.defaultHandle, (byte) 1, this.camera.focusX + 1, this.camera.focusY, 0L, (byte) 6);
									this.frame[menuItem] = 31;
									this.alignToBox(menuItem, 9);
									if (labelSlot != -1) {
										bs = new byte[] { (byte) labelSlot, (byte) menuSlot, (byte) menuItem };
									}
									else {
										bs = new byte[] { (byte) menuSlot, (byte) menuItem };
									}
									// The controller's payload holds the zone slot in byte 1 and
									// choice 0 in byte 0, and its links make the menu parts go
									// with it.
									final int menuLink = this.allocate(this.defaultHandle, (byte) 4, this.camera.focusX, this.camera.focusY, (linked & 0xFF) << 8, (byte) 5);
									this.links[menuLink] = bs;
									// run the new menu once without a key
									final int savedKey = this.pendingKey;
									// Key -1 takes the up branch of onKey, so the menu opens
									// with choice 3 selected, box (7, 21) and frame 32.
									this.pendingKey = -1;
									this.onKey(menuLink);
									this.pendingKey = savedKey;
								}
							}
							break;
						}
					}
					break;
				}
			}
		}
		// Velocity stays within ±5, and a step that would leave that range is dropped. Example:
		// dragX 5 plus a right step stays 5.
		if (Math.abs(this.dragX + stepX) <= 5) {
			this.dragX += stepX;
		}
		if (Math.abs(this.dragY + stepY) <= 5) {
			this.dragY += stepY;
		}
		this.xs[slot] += this.dragX;
		this.ys[slot] += this.dragY;
		// Hitting a view edge clamps the position and stops that axis.
		if (this.xs[slot] < 0 || this.xs[slot] >= game.viewWidth) {
			this.xs[slot] = Math.min(game.viewWidth - 1, Math.max(0, this.xs[slot]));
			this.dragX = 0;
		}
		if (this.ys[slot] < 0 || this.ys[slot] >= game.viewHeight) {
			this.ys[slot] = Math.min(game.viewHeight - 1, Math.max(0, this.ys[slot]));
			this.dragY = 0;
		}
		if (this.frame[slot] != -1 || idle) {
			final int prevLink = linked;
			final int newKind = ((linked = this.findZoneAt(slot)) != -1) ? ((int) (this.data[linked] >> 24) & 0xFF) : -1;
			// While aiming, the frame is kept; otherwise it follows the kind of zone under the
			// cursor once that zone changes.
			if (!idle && (prevLink == linked || this.frame[slot] == 28 || this.frame[slot] == 29)) {
				if ((this.frame[slot] == 28 || this.frame[slot] == 29) && !game.busy) {
					if (onTarget) {
						this.frame[slot] = 29;
					}
					else {
						this.frame[slot] = 28;
					}
					// aim wobble grows as tries run out
					// half is 2 at 5 tries, 4 at 3 tries and 6 at 1 try.
					final int half = (((5 - game.tries) >> 1) + 1) << 1;
					final int shiftX = GameMain.random(half + 1) - half;
					final int shiftY = GameMain.random((half << 1) + 1) - half;
					this.xs[slot] += shiftX;
					this.ys[slot] += shiftY;
				}
			}
			else if (newKind == 0) {
				this.frame[slot] = 27;
				this.alignToBox(slot, 13);
			}
			else if (newKind == 1 || newKind == 2 || newKind == 3) {
				this.frame[slot] = 26;
				this.setOffset(slot, 3, 2);
			}
			else {
				this.frame[slot] = 25;
				this.setOffset(slot, 5, 3);
			}
		}
		// Stored as bytes in this order: dragX, dragY, zone slot, with -1 becoming 255.
		this.data[slot] = ((this.dragX & 0xFF) | (this.dragY & 0xFF) << 8 | (linked & 0xFF) << 16);
		// State 5 hides the cursor on every frame.
		if (game.state == 5) {
			this.frame[slot] = -1;
		}
	}

	public final int addLabel(final String text, final int tag, final int zoneKind, final int px, final int py, final int width, final int height) {
		return this.addLabelStyled(text, tag, zoneKind, px, py, width, height, (byte) 0);
	}

	public final int addLabelStyled(final String text, final int tag, final int zoneKind, final int px, final int py, final int width, final int height, final byte depth) {
		// payload: text id, width, height, zone kind, tag
		final long payload = (0xFF & this.addText(text)) | width << 8 | height << 16 | (long) zoneKind << 24 | (long) tag << 32;
		return this.allocate(this.defaultHandle, (byte) 3, px, py, payload, depth);
	}

	private void onKey(final int slot) {
		// Payload byte 0 is the choice (0 for none, or 1 to 3), and byte 1 is the zone slot, or
		// 255 for none.
		int selection = (int) (this.data[slot] & 0xFFL);
		final boolean firstSelection = selection == 0;
		if (this.pendingKey != Integer.MIN_VALUE && !game.busy) {
			switch (this.pendingKey) {
				case -799:
				case -7: {
					this.scheduleRemoval(slot);
					break;
				}
				case -6:
				case -5:
				case 53:
				case -699:
				case -599: {
					// Confirming with no choice just closes. Choice 2 opens the item selector for
					// the zone's tag, and the other choices go to performAction.
					if (selection != 0) {
						final int link = (int) (this.data[slot] >> 8 & 0xFFL);
						final int target = (link == 255) ? -1 : ((int) (this.data[link] >> 32 & 0xFFFFL));
						if (selection == 2) {
							this.openItemMenu(target);
							GameMain.returnState = GameMain.itemState;
							this.scheduleRemoval(slot);
							break;
						}
						game.performAction(selection, target);
					}
					this.scheduleRemoval(slot);
					break;
				}
				case 54:
				case -4: {
					selection = 1;
					// The offset moves the highlight to the chosen option; negative values fit
					// because setOffset keeps signed bytes.
					this.setOffset(slot, -8, -3);
					break;
				}
				case 52:
				case -3: {
					selection = 2;
					this.setOffset(slot, 23, -3);
					break;
				}
				case 50:
				case -1:
				case -199: {
					selection = 3;
					this.setOffset(slot, 7, 21);
					break;
				}
			}
			this.camera.dirty = true;
		}
		// The frame shows only once the first choice has been made.
		if (firstSelection && selection != 0) {
			this.frame[slot] = 32;
		}
		// Byte 1 is kept so the zone link survives each update.
		this.data[slot] = ((this.data[slot] & 0xFF00L) | (selection & 0xFF));
	}

	private void openItemMenu(final int target) {
		if (this.itemMenuSlot == -1) {
			this.itemIndex = 0;
			// With nothing in stock, no menu is opened.
			boolean noneFound = true;
			for (int idx = 0; idx < GameMain.itemCounts.length; ++idx) {
				if (GameMain.itemCounts[idx] != 0) {
					this.itemIndex = (byte) idx;
					noneFound = false;
					break;
				}
			}
			if (noneFound) {
				return;
			}
			final int menuSlot = this.allocate(this.defaultHandle, (byte) 1, this.camera.focusX, this.camera.focusY, 0L, (byte) 4);
			this.frame[menuSlot] = 35;
			this.alignToBox(menuSlot, 9);
			final int iconSlot = this.itemMenuSlot = this.allocate(this.defaultHandle, (byte) 7, this.camera.focusX, this.camera.focusY, target, (byte) 5);
			this.frame[iconSlot] = (0x30000 | GameMain.itemIcons[this.itemIndex]);
			this.alignToBox(iconSlot, 9);
			final int sideSlot = this.allocate(this.defaultHandle, (byte) 1, this.camera.focusX + 15, this.camera.focusY - 15, 0L, (byte) 6);
			// Kind 5 draws like kind 1 but owns its text id, so release frees it.
			final int textSlot = this.allocate(this.defaultHandle, (byte) 5, this.camera.focusX, this.camera.focusY - 12 - this.fontHeight, 0L, (byte) 5);
			this.frame[textSlot] = (0x10000 | this.addText(""));
			// refreshItemLabel reads links[1] as the text slot, so this order must stay.
			this.links[this.itemMenuSlot] = new byte[] { (byte) sideSlot, (byte) textSlot, (byte) menuSlot };
			this.refreshItemLabel(this.itemIndex);
		}
	}

	public static int itemTextKey(final int index) {
		// index<<1 stays below 0x100 for index up to 127, so | acts as +. Examples: 0 gives 0x500,
		// 1 gives 0x501, 13 gives 0x519, 14 gives 0x51C, 15 gives 0x51F (0x520 with flags[19]),
		// and 16 gives 0x523.
		int glyph = 0x500 | index << 1;
		if (index > 0) {
			--glyph;
		}
		if (index > 13) {
			++glyph;
		}
		if (index > 14) {
			++glyph;
		}
		if (index > 15) {
			glyph += 2;
		}
		if (index == 15 && GameMain.flags[19]) {
			++glyph;
		}
		return glyph;
	}

	public final void refreshItemLabel(final byte index) {
		// Does nothing unless the selector is open and showing this item.
		if (this.itemMenuSlot != -1 && this.itemIndex == index) {
			boolean showCount;
			// Items 2, 3 and 11 show their stock count after the name.
			switch (this.itemIndex) {
				case 2:
				case 3:
				case 11: {
					showCount = true;
					break;
				}
				default: {
					showCount = false;
					break;
				}
			}
			final byte textRef = this.links[this.itemMenuSlot][1];
			final int textIdx = this.frame[textRef] & 0xFFFF;
			final String label = game.getText(itemTextKey(this.itemIndex));
			// != compares references. Counted items build a new string each time, so they are
			// rebuilt on every call.
			if (this.texts[textIdx] != label) {
				if (showCount) {
					final String count = Integer.toString(GameMain.itemCounts[this.itemIndex]);
					this.texts[textIdx] = label + " (" + count + ")";
				}
				else {
					this.texts[textIdx] = label;
				}
				this.alignToBox(textRef, 13);
			}
		}
	}

}
