/*
 * Keeps a fixed pool of display slots in parallel arrays and runs them each frame: update
 * dispatches every active slot by its kind, and paint draws the slots layer by layer. Slots are
 * handed out from, and returned to, a permutation array that keeps the active ones packed at its
 * front. Removals are queued and applied at the start of the next update, together with any slots
 * linked to the removed one. A cursor slot moves on key input, hit-tests hotspot text slots, and
 * opens an action menu or an item menu built from linked slots. Static timers and a mode/step
 * state machine, advanced from the cursor's update, drive an overlay that paint draws before the
 * slot layers.
 */
package app.gfx;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the per-slot arrays, all indexed by slot number; images, timers and the overlay state are
 * static and shared by all instances.
 */
public final class SpriteManager
{
    /**
     * Supplies the key consumed each update, the centre used to place menus, and the keyHandled
     * flag that handlers set once they act on a key.
     */
    GameCanvas display;
    Font font;
    int lineHeight;
    /**
     * Shared by every instance; an imageId whose high 16 bits are zero indexes this array with its
     * low 16 bits.
     */
    public static Image[] images;
    /**
     * Filled once, from images 9 to 24, by the first constructor that finds it null; imageIds
     * tagged 0x30000 index it.
     */
    public static Image[] smallImages;
    /**
     * Per-slot frame list for animated slots, set only by addAnimated.
     */
    int[][] frames;
    /**
     * Slots removed along with the owning slot when it is flushed; an entry that reads back as 255
     * is skipped by removeSlot.
     */
    byte[][] links;
    byte pendingCount = 0;
    /**
     * A permutation of all slot numbers: the first count entries are the active slots in update
     * order, and order[count] is the free slot the next insert hands out.
     */
    byte[] order;
    byte[] removeQueue;
    /**
     * Low byte is the slot's position in order, high byte its group index; removeSlot reads both
     * to swap the slot out and to decrement the right group count.
     */
    short[] orderIndex;
    /**
     * Selects per-frame behaviour in update (8 animate, 2 cursor movement, 4 action menu, 7 item
     * menu); kind 3 marks the hotspots hitTest searches, and removeSlot resets it to 0.
     */
    byte[] kind;
    /**
     * Integer.MIN_VALUE means no key; a handler that consumes the key writes it back, so slots
     * visited later in the same update ignore it.
     */
    int keyState;
    /**
     * Set true by insert; animate loops a finished animation while this holds and removes the slot
     * otherwise.
     */
    boolean[] active;
    int[] posX;
    int[] posY;
    /**
     * Packed per kind: hotspots hold text index, box size, action and id; the cursor holds
     * velocity and target; action menus hold target and selection; animations hold the frame
     * delay.
     */
    long[] data;
    /**
     * -1 hides the slot; paint and sizeOf read the high 16 bits as the resource kind and the low
     * 16 bits as its index.
     */
    int[] imageId;
    /**
     * Text pool shared by hotspot slots and item-menu labels; allocText and freeText hand out
     * indices through freeTextSlots.
     */
    String[] texts = new String[254];
    /**
     * Slot returned by spawnCursor; the pound/star key handler reads it directly.
     */
    int cursor = -1;
    /**
     * Also the lock for insert, queueRemove and flushRemovals, so slot allocation and the removal
     * queue change under one monitor.
     */
    byte[] groupCounts;
    /**
     * Set while an action menu exists; openMenu returns early when it is set, and removing the
     * kind 4 slot clears it.
     */
    boolean dialogOpen = false;
    short groupCount = 0;
    /**
     * Total slot count, grown by reserveSlots, which must run before initArrays because that
     * method sizes every per-slot array from it.
     */
    short capacity = 0;
    short defaultGroup;
    /**
     * Read as unsigned through & 0xFF everywhere, so up to 255 active slots can be counted.
     */
    byte count = 0;
    static GameMidlet game;
    /**
     * Per-layer slot lists for paint; insert and flushRemovals set it to null, and paint rebuilds
     * it before drawing.
     */
    int[][] layerOrder;
    /**
     * Paint layer, 0 to 6; hitTest also prefers the hotspot with the higher value.
     */
    byte[] priority;
    /**
     * Maps a hotspot id to the slot insert last gave it; ids index a 116-element array created in
     * the constructor.
     */
    static int[] idIndex;
    /**
     * Free text indices, kept packed in positions 0 through 253 - textCount.
     */
    byte[] freeTextSlots = new byte[254];
    short textCount = 0;
    /**
     * Image ids that the next constructor marks not loaded and drains, after which it clears the
     * field.
     */
    static int[] pendingImageIds;
    /**
     * Cursor velocity, kept within -5..5 by updateMovement and stored back into the cursor's data
     * each tick.
     */
    int velX = 0;
    int velY = 0;
    /**
     * Slot that handleCommand and updateTimers move between spot positions; -1 when none.
     */
    static int selectedSlot = -1;
    /**
     * Time of the last spot relocation; updateTimers moves the slot again after 3000 ms.
     */
    static long lastTime;
    static long blinkTime;
    /**
     * Top-left corner of the blinking marker that paint draws according to blinkPhase.
     */
    static int cursorX;
    static int cursorY;
    /**
     * -1 stops the blink; 0 to 3 cycle on blinkTime in updateTimers, and paint draws a marker for
     * phases 0 to 2 only.
     */
    static int blinkPhase = -1;
    /**
     * 4 disables the overlay; 0 to 3 are the states that updateTimers steps through and paint
     * draws.
     */
    static int mode = 4;
    /**
     * Sub-state within mode, timed from stepTime, which is reset only on mode changes, not on each
     * step.
     */
    static int step = 0;
    static long stepTime;
    /**
     * Origin for the overlay images and for spot positions.
     */
    static int baseX;
    static int baseY;
    static int hitCount = 0;
    /**
     * Flat x,y pairs: spotIndex << 1 picks a spot's x offset and the next element its y offset.
     */
    static int[] spotCoords = null;
    static int spotIndex = 0;
    /**
     * Top-left of the hint image drawn in modes 2 and 3; moved by (-9, -5) when step 0 ends.
     */
    static int hintX;
    static int hintY;
    /**
     * Slot of the item-menu controller, -1 when none; removeSlot resets it when the kind 7 slot
     * goes.
     */
    int menuSlot = -1;
    /**
     * Item currently shown in the item menu, an index into GameMidlet.inventoryCounts.
     */
    byte menuIndex = 0;

    /**
     * Sets up one 30-slot group, the shared small-image table, the text pool and all per-slot
     * arrays, in that order, since initArrays sizes its arrays from the capacity reserveSlots has
     * just set.
     */
    public SpriteManager(final GameMidlet game, final GameCanvas gameCanvas) {
        SpriteManager.game = game;
        this.display = gameCanvas;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.lineHeight = 11;
        // Group 0 with limit 30, so defaultGroup packs to 30 and capacity becomes 30.
        this.defaultGroup = this.reserveSlots(30);
        // Ids 9 through 24 are marked only on the first construction, while smallImages has not
        // yet been built.
        if (SpriteManager.smallImages == null) {
            GameMidlet.markNotLoaded(9);
            GameMidlet.markNotLoaded(10);
            GameMidlet.markNotLoaded(11);
            GameMidlet.markNotLoaded(12);
            GameMidlet.markNotLoaded(13);
            GameMidlet.markNotLoaded(14);
            GameMidlet.markNotLoaded(15);
            GameMidlet.markNotLoaded(16);
            GameMidlet.markNotLoaded(17);
            GameMidlet.markNotLoaded(18);
            GameMidlet.markNotLoaded(19);
            GameMidlet.markNotLoaded(20);
            GameMidlet.markNotLoaded(24);
            GameMidlet.markNotLoaded(23);
            GameMidlet.markNotLoaded(22);
            GameMidlet.markNotLoaded(21);
        }
        // Ids left by an earlier instance are marked and the loader drained before smallImages is
        // filled from images.
        if (SpriteManager.pendingImageIds != null) {
            for (int i = 0; i < SpriteManager.pendingImageIds.length; ++i) {
                GameMidlet.markNotLoaded(SpriteManager.pendingImageIds[i]);
            }
            SpriteManager.pendingImageIds = null;
            GameMidlet.drainLoader();
        }
        // Copies references to images 9 to 24; later instances reuse this static table unchanged.
        if (SpriteManager.smallImages == null) {
            SpriteManager.smallImages = new Image[16];
            for (int j = 0; j < 16; ++j) {
                SpriteManager.smallImages[j] = SpriteManager.images[9 + j];
            }
        }
        this.resetTextTable();
        this.initArrays();
        // Recreated for each instance, so hotspot ids recorded by an earlier instance are dropped;
        // entries start at 0.
        SpriteManager.idIndex = new int[116];
    }
    
    /**
     * Allocates every per-slot array at the current capacity and resets count, so all slots start
     * free.
     */
    private void initArrays() {
        this.active = new boolean[this.capacity];
        this.priority = new byte[this.capacity];
        this.kind = new byte[this.capacity];
        this.posX = new int[this.capacity];
        this.posY = new int[this.capacity];
        this.data = new long[this.capacity];
        this.imageId = new int[this.capacity];
        this.frames = new int[this.capacity][];
        this.links = new byte[this.capacity][];
        this.anchor = new short[this.capacity];
        this.count = 0;
        this.order = new byte[this.capacity];
        this.removeQueue = new byte[this.capacity];
        this.orderIndex = new short[this.capacity];
        // One counter per reserved group; insert compares it with the group's limit.
        this.groupCounts = new byte[this.groupCount];
        // Identity permutation: with count 0, inserts hand out slots 0, 1, 2 in turn.
        for (short slot = 0; slot < this.capacity; ++slot) {
            this.order[slot] = (byte)slot;
        }
    }
    
    /**
     * Groups the active slots by priority while keeping their update order inside each layer, so
     * paint draws lower layers first and, within a layer, later slots over earlier ones.
     */
    private void buildLayerIndex() {
        final int[][] layers = new int[7][];
        // Scratch sized to the active count, which is large enough for any single layer.
        final int[] buffer = new int[this.count];
        for (int layer = 0; layer < 7; ++layer) {
            int found = 0;
            for (int j = 0; j < (this.count & 0xFF); ++j) {
                // Slots whose priority lies outside 0..6 fall into no layer and are never drawn.
                final int slot = this.order[j] & 0xFF;
                if (this.priority[slot] == layer) {
                    buffer[found++] = slot;
                }
            }
            final int[] slots = new int[found];
            System.arraycopy(buffer, 0, slots, 0, found);
            layers[layer] = slots;
        }
        this.layerOrder = layers;
    }
    
    // Returns the group index in the high byte and the group's slot limit in the low byte.
    private short reserveSlots(final int size) {
        // Example: a first call with 30 yields group 0 and returns 0x001E; a size above 255 would
        // keep only its low byte as the limit.
        final short group = this.groupCount++;
        this.capacity += (short)size;
        return (short)((group & 0xFF) << 8 | (size & 0xFF));
    }
    
    /**
     * Returns the slot recorded for a hotspot id, or 0 for an id never registered, since the array
     * starts zeroed.
     */
    static int slotOf(final int id) {
        return SpriteManager.idIndex[id];
    }
    
    /**
     * Takes the next free slot from the free part of order, records its position and group, and
     * fills its fields; returns -1 and changes nothing when the group is full.
     */
    private int insert(final short group, final byte type, final int x, final int y, final long value, final byte layer) {
        // Unpacks the value built by reserveSlots; for defaultGroup 30 this gives group 0 and
        // limit 30.
        final int groupIndex = (group & 0xFF00) >> 8;
        final int limit = group & 0xFF;
        byte slot;
        // The count check, the slot choice and the increment share the removal queue's lock, so
        // two threads cannot take the same slot.
        synchronized (this.groupCounts) {
            if (this.groupCounts[groupIndex] >= limit)
                return -1;
            ++this.groupCounts[groupIndex];
            slot = this.order[this.count & 0xFF];
            this.orderIndex[slot] = (short)((this.count & 0xFF) | (groupIndex << 8));
            ++this.count;
        }
        // Every field is overwritten because a reused slot keeps whatever its previous occupant
        // left behind.
        this.posX[slot] = x;
        this.posY[slot] = y;
        this.kind[slot] = type;
        this.data[slot] = value;
        this.priority[slot] = layer;
        this.imageId[slot] = -1;
        this.anchor[slot] = 0;
        this.active[slot] = true;
        // Forces paint to rebuild the layer lists with the new slot included.
        this.layerOrder = null;
        // Hotspots register their id (bits 32 to 47 of value) so slotOf can find them; a later
        // hotspot with the same id replaces the entry.
        if (type == 3)
            SpriteManager.idIndex[(int)((value >> 32) & 0xFFFFL)] = slot;
        return slot;
    }
    
    /**
     * Inserts a kind 8 slot whose data is the frame delay in game frames, and shows the first
     * frame at once.
     */
    final int addAnimated(final int x, final int y, final int[] frameIds, final long delay, final byte layer) {
        final int slot = this.insert(this.defaultGroup, (byte)8, x, y, delay, layer);
        // Element 0 holds the index of the current frame.
        this.frames[slot] = new int[frameIds.length + 1];
        // Example: frameIds {10, 11} gives {1, 10, 11}, and imageId becomes 10.
        this.frames[slot][0] = 1;
        System.arraycopy(frameIds, 0, this.frames[slot], 1, frameIds.length);
        this.imageId[slot] = this.frames[slot][1];
        return slot;
    }
    
    /**
     * Applies queued removals first, so slots queued during the previous frame are gone before any
     * slot runs.
     */
    public final void update() {
        this.flushRemovals();
        this.keyState = this.display.consumeKey();
        // total is fixed at the start, so slots inserted by a handler during this loop are first
        // visited on the next update.
        for (int total = this.count & 0xFF, i = 0; i < total; ++i) {
            final int slot = this.order[i] & 0xFF;
            switch (this.kind[slot]) {
                case 8: {
                    this.animate(slot);
                    continue;
                }
                case 2: {
                    this.updateMovement(slot);
                    continue;
                }
                case 4: {
                    this.onKey(slot);
                    continue;
                }
                case 7: {
                    this.cycleItem(slot);
                    continue;
                }
            }
        }
        // Clears any key no handler consumed, so each key is acted on in one update only.
        this.keyState = Integer.MIN_VALUE;
    }
    
    /**
     * Draws the overlay for the current mode and step, then the blink marker, then every visible
     * slot layer by layer; offsetX and offsetY are the view offset subtracted from world
     * positions.
     */
    final void paint(final Graphics graphics, int offsetX, int offsetY) {
        // Tracks whether the slot text font is already set, so text slots set it only once per
        // call.
        boolean fontSet = false;
        if (SpriteManager.mode != 4) {
            switch (SpriteManager.mode) {
                case 1: {
                    // Mode 1 limits drawing to the map area below the menu offset; the clip stays
                    // set for the slot layers drawn afterwards in this call.
                    graphics.setClip(0, GameMidlet.menuOffsetY, GameCanvas.screenWidth, SpriteManager.game.mapHeight);
                    switch (SpriteManager.step) {
                        case 0: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 1: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[143], SpriteManager.baseX + 11 - offsetX, SpriteManager.baseY + 28 - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[144], SpriteManager.baseX + 8 - offsetX, SpriteManager.baseY + 47 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[146], SpriteManager.baseX + 16 - offsetX, SpriteManager.baseY + 33 - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 3: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[145], SpriteManager.baseX + 8 - offsetX, SpriteManager.baseY + 66 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[147], SpriteManager.baseX + 16 - offsetX, SpriteManager.baseY + 42 - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 4: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[148], SpriteManager.baseX + 15 - offsetX, SpriteManager.baseY + 71 - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 5: {
                            // Step 5 tiles image 154 on a 32-pixel grid over the screen width and
                            // the map height plus menu offset, ignoring the view offset.
                            for (int i = 0; i < GameCanvas.screenWidth; i += 32) {
                                for (int j = 0; j < SpriteManager.game.mapHeight + GameMidlet.menuOffsetY; j += 32) {
                                    graphics.drawImage(SpriteManager.images[154], i, j, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (SpriteManager.step) {
                        case 0: {
                            graphics.drawImage(SpriteManager.images[149], SpriteManager.hintX - offsetX, SpriteManager.hintY - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 1: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[150], SpriteManager.hintX - offsetX, SpriteManager.hintY - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (SpriteManager.step) {
                        case 0: {
                            graphics.drawImage(SpriteManager.images[142], SpriteManager.baseX + 14 - offsetX, SpriteManager.baseY + 25 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[149], SpriteManager.hintX - offsetX, SpriteManager.hintY - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 1: {
                            graphics.drawImage(SpriteManager.images[141], 72 - offsetX, 60 - offsetY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(SpriteManager.images[150], SpriteManager.hintX - offsetX, SpriteManager.hintY - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            graphics.drawImage(SpriteManager.images[141], 72 - offsetX, 60 - offsetY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                    }
                    break;
                }
            }
            // Phase 3 and -1 draw nothing, which gives the blink its off time.
            switch (SpriteManager.blinkPhase) {
                case 0: {
                    graphics.drawImage(SpriteManager.images[151], SpriteManager.cursorX - offsetX, SpriteManager.cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    graphics.drawImage(SpriteManager.images[152], SpriteManager.cursorX - offsetX, SpriteManager.cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 2: {
                    graphics.drawImage(SpriteManager.images[153], SpriteManager.cursorX - offsetX, SpriteManager.cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }
        // Rebuilt lazily here, because insert and removal only clear it.
        if (this.layerOrder == null) {
            this.buildLayerIndex();
        }
        int layer = 0;
        while (layer < 7) {
            // Layers above 3 are drawn in screen coordinates.
            if (layer > 3) {
                offsetY = 0;
                offsetX = 0;
            }
            for (int k = 0; k < this.layerOrder[layer].length; ++k) {
                final int slot = this.layerOrder[layer][k];
                if (this.imageId[slot] != -1) {
                    // Anchor offsets are signed bytes subtracted from the position, so a negative
                    // dx draws the image to the right of posX.
                    final short offset = this.anchor[slot];
                    final byte dx = (byte)(offset & 0xFF);
                    final byte dy = (byte)(offset >> 8 & 0xFF);
                    final int resource = this.imageId[slot] & 0xFFFF;
                    // The high bits select the resource: image, text, colour box or small image.
                    switch (this.imageId[slot] & 0xFFFF0000) {
                        case 0: {
                            graphics.drawImage(SpriteManager.images[resource], this.posX[slot] - offsetX - dx, this.posY[slot] - offsetY - dy, Graphics.TOP | Graphics.LEFT);
                            // Images 26 and 27 are the ones updateMovement assigns on hover; image
                            // 27 always goes through the label step and image 26 only in room 2.
                            if ((resource == 26 || resource == 27) && (SpriteManager.game.currentRoom == 2 || resource == 27)) {
                                int width = 0;
                                int height = 0;
                                if (SpriteManager.images[resource] != null) {
                                    width = SpriteManager.images[resource].getWidth();
                                    height = SpriteManager.images[resource].getHeight();
                                }
                                // The label starts 3 pixels right of the image, and its y centres
                                // an 11-pixel line on it: a 15-pixel image gives (15 - 11) >> 1 =
                                // 2.
                                final int textX = this.posX[slot] - offsetX - dx + width + 3;
                                final int textY = this.posY[slot] - offsetY - dy + (height - this.lineHeight >> 1);
                                // The hotspot under this slot's position decides which label, if
                                // any, is drawn.
                                final int target = this.hitTest(slot);
                                final int targetId = (target >= 0) ? ((int)(this.data[target] >> 32 & 0xFFFFL)) : -1;
                                graphics.setFont(GameMidlet.font);
                                switch (targetId) {
                                    case 90: {
                                        GameCanvas.drawText(graphics, SpriteManager.game.getText(7432), textX, textY, 0, 0, 16777215, 0);
                                        continue;
                                    }
                                    case 91: {
                                        GameCanvas.drawText(graphics, SpriteManager.game.getText(7431), textX, textY, 0, 0, 16777215, 0);
                                        continue;
                                    }
                                    case 115:
                                    case 103:
                                    case 104: {
                                        String label;
                                        if (targetId == 115) {
                                            label = SpriteManager.game.getText(512);
                                        }
                                        else {
                                            label = SpriteManager.game.getText(7440);
                                        }
                                        final int labelWidth = BitmapFont.textWidth(label, GameCanvas.currentFont) + 1;
                                        // Centred above the image and kept on screen: with
                                        // labelWidth 41 and the slot at screen x 10, labelX is -10
                                        // and the label is drawn at 1.
                                        final int labelX = this.posX[slot] - offsetX - (labelWidth >> 1);
                                        final int labelY = this.posY[slot] - offsetY - height - GameMidlet.lineHeight - 1;
                                        GameCanvas.drawText(graphics, label, Math.min(GameCanvas.screenWidth - labelWidth, Math.max(1, labelX)), labelY, 16777215, -1, -1, Graphics.TOP | Graphics.LEFT);
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            else {
                                continue;
                            }
                        }
                        case 65536: {
                            if (!fontSet) {
                                graphics.setFont(this.font);
                                fontSet = true;
                            }
                            // Lines wrap at the screen width less 20 pixels.
                            final String[] lines = GameMidlet.wrapTextWidth(this.texts[resource], GameCanvas.screenWidth - 20);
                            if (lines.length > 1) {
                                // Lines are bottom-anchored and stacked upward from the slot
                                // position: with 3 lines the first is drawn 22 pixels above it,
                                // the second 11, and the last at it.
                                for (int line = 0; line < lines.length; ++line) {
                                    GameCanvas.drawText(graphics, lines[line], this.posX[slot] - offsetX, this.posY[slot] - offsetY - 11 * (lines.length - line - 1), 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                                continue;
                            }
                            GameCanvas.drawText(graphics, this.texts[resource], this.posX[slot] - offsetX, this.posY[slot] - offsetY, 0, -1, 15458995, Graphics.BOTTOM | Graphics.HCENTER);
                            continue;
                        }
                        case 131072: {
                            // Only kind 6 slots are drawn as colour boxes; other slots tagged
                            // 0x20000 draw nothing.
                            if (this.kind[slot] == 6) {
                                // Expands a 4-bit per channel colour to 8 bits per channel.
                                final int color = (resource & 0xF) << 4 | (resource & 0xF0) << 8 | (resource & 0xF00) << 12 | (resource & 0xF000) << 16;
                                // Box width and height come from the low two bytes of data, so
                                // each is at most 255.
                                final int width = (int)(this.data[slot] & 0xFFL);
                                final int height = (int)(this.data[slot] >> 8 & 0xFFL);
                                // Example: resource 0x0F80 gives 0xF08000; each channel's low
                                // nibble stays 0, and MIDP's setColor ignores the top byte the
                                // fourth nibble lands in.
                                graphics.setColor(color);
                                graphics.fillRect(this.posX[slot] - offsetX - dx, this.posY[slot] - offsetY - dy, width, height);
                            }
                            continue;
                        }
                        case 196608: {
                            // An anchor of 0 is taken by MIDP as top-left, matching the other
                            // image draws.
                            graphics.drawImage(SpriteManager.smallImages[resource], this.posX[slot] - offsetX - dx, this.posY[slot] - offsetY - dy, 0);
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
            ++layer;
        }
    }
    
    /**
     * Only records the slot; its arrays stay valid until the next flushRemovals, and the queue has
     * one entry per slot of capacity.
     */
    final void queueRemove(final int slot) {
        synchronized (this.groupCounts) {
            this.removeQueue[this.pendingCount++] = (byte)slot;
        }
    }
    
    /**
     * Removes each queued slot together with the slots in its links list, then empties the queue
     * and clears the cached layer lists.
     */
    private void flushRemovals() {
        if (this.pendingCount > 0) {
            synchronized (this.groupCounts) {
                for (int i = 0; i < this.pendingCount; ++i) {
                    final int slot = this.removeQueue[i] & 0xFF;
                    // Linked slots go first, while the owner's links array is still in place;
                    // removeSlot clears it afterwards.
                    if (this.links[slot] != null) {
                        for (int j = 0; j < this.links[slot].length; ++j) {
                            this.removeSlot(0xFF & this.links[slot][j]);
                        }
                    }
                    this.removeSlot(slot);
                }
                this.pendingCount = 0;
            }
            this.layerOrder = null;
        }
    }
    
    /**
     * Releases a slot's text, resets the menu flags for menu controllers, and swaps the slot to
     * the end of the active part of order so order stays packed.
     */
    private void removeSlot(final int slot) {
        // 255 is what a linked entry of -1 reads back as after & 0xFF, and stands for no slot.
        if (slot == 255) {
            return;
        }
        final int resource = this.imageId[slot] & 0xFFFF;
        // Kind 1 slots never own their text: the action-menu label shows the hotspot's own text
        // index, so freeing it here would release text the hotspot still uses.
        if ((this.imageId[slot] & 0xFFFF0000) == 65536 && this.kind[slot] != 1) {
            this.freeText(resource);
        }
        switch (this.kind[slot]) {
            case 4: {
                this.dialogOpen = false;
                break;
            }
            case 7: {
                this.menuSlot = -1;
                break;
            }
        }
        this.imageId[slot] = -1;
        this.links[slot] = null;
        final int position = this.orderIndex[slot] & 0xFF;
        final int group = this.orderIndex[slot] >> 8 & 0xFF;
        --this.count;
        // Moves the last active slot into the freed position.
        if ((this.count & 0xFF) > 0 && position < (this.count & 0xFF)) {
            final int removed = this.order[position] & 0xFF;
            final int last = this.order[this.count & 0xFF] & 0xFF;
            this.order[position] = (byte)last;
            this.order[this.count & 0xFF] = (byte)removed;
            // Only the moved slot needs its position updated; the removed slot's orderIndex is
            // rewritten when it is next inserted.
            this.orderIndex[this.order[position] & 0xFF] = (short)((this.orderIndex[this.order[position]] & 0xFF00) | (position & 0xFF));
        }
        this.kind[slot] = 0;
        // Frees one place in the slot's group for a later insert.
        --this.groupCounts[group];
    }
    
    /**
     * Finds the kind 3 hotspot whose box, from its position to position plus width and height
     * inclusive, contains this slot's position; among overlapping boxes the highest priority wins,
     * ties keep the one earlier in order, and -1 means none.
     */
    private int hitTest(final int slot) {
        final int x = this.posX[slot];
        final int y = this.posY[slot];
        int best = -1;
        // Starting at -1 lets a layer-0 hotspot qualify.
        byte bestLayer = -1;
        for (int i = 0; i < (this.count & 0xFF); ++i) {
            final int other = this.order[i] & 0xFF;
            if (this.kind[other] == 3) {
                final int dx = x - this.posX[other];
                final int dy = y - this.posY[other];
                // Width and height are bytes 1 and 2 of data, as packed by addStyledText.
                final int width = (int)(this.data[other] >> 8 & 0xFFL);
                final int height = (int)(this.data[other] >> 16 & 0xFFL);
                if (dx >= 0 && dy >= 0 && dx <= width && dy <= height && bestLayer < this.priority[other]) {
                    best = other;
                    bestLayer = this.priority[other];
                }
            }
        }
        return best;
    }
    
    /**
     * Packs dx into the low byte and dy into the high byte; values outside -128..127 wrap when
     * paint reads them back as signed bytes.
     */
    private void setOffset(final int slot, final int dx, final int dy) {
        this.anchor[slot] = (short)((dx & 0xFF) | (dy & 0xFF) << 8);
    }
    
    /**
     * Turns an alignment code into the offset paint subtracts: bits 0-1 pick left (0), centre (1)
     * or right (2), and bits 2-3 pick top (0 or 4), middle (8) or bottom (12). A 20x10 image with
     * 13 gets (10, 10), so its bottom centre sits on the slot position.
     */
    private void computeAnchor(final int slot, final int alignment) {
        int dx = 0;
        int dy = 0;
        final int[] size = this.sizeOf(this.imageId[slot], slot);
        final int width = size[0];
        final int height = size[1];
        if ((alignment & 0x3) == 0x1) {
            dx = width >> 1;
        }
        else if ((alignment & 0x3) == 0x2) {
            dx = width;
        }
        if ((alignment & 0xC) == 0x8) {
            dy = height >> 1;
        }
        else if ((alignment & 0xC) == 0xC) {
            dy = height;
        }
        this.setOffset(slot, dx, dy);
    }
    
    /**
     * Measures the slot's current resource: images by their own size, text by bitmap-font width
     * with an 11-pixel line, kind 6 boxes from data, and small images by their size; anything else
     * gives 0x0.
     */
    private int[] sizeOf(final int id, final int slot) {
        int width = 0;
        int height = 0;
        final int resource = id & 0xFFFF;
        final int type = id & 0xFFFF0000;
        if (type == 0) {
            width = SpriteManager.images[resource].getWidth();
            height = SpriteManager.images[resource].getHeight();
        }
        else if (type == 65536 && this.texts[resource] != null) {
            width = BitmapFont.textWidth(this.texts[resource], GameCanvas.currentFont);
            height = 11;
        }
        else if (this.kind[slot] == 6) {
            width = (int)(this.data[slot] & 0xFFL);
            height = (int)(this.data[slot] >> 8 & 0xFFL);
        }
        else if (type == 196608) {
            width = SpriteManager.smallImages[resource].getWidth();
            height = SpriteManager.smallImages[resource].getHeight();
        }
        return new int[] { width, height };
    }
    
    /**
     * Fills the free list with 0 to 253 in order and marks no text as in use.
     */
    private void resetTextTable() {
        this.textCount = 0;
        for (short index = 0; index < 254; ++index) {
            this.freeTextSlots[index] = (byte)(0xFF & index);
        }
    }
    
    /**
     * Takes the free index at position 0 and moves the last free entry into its place, keeping the
     * list packed. From a fresh table the first call returns 0 and puts 253 at position 0, so the
     * second call returns 253; with all 254 in use it returns -1.
     */
    private short allocText(final String s) {
        short index;
        // Locks on texts, separately from the slot lock.
        synchronized (this.texts) {
            if ((this.textCount & 0xFF) < 254) {
                index = (short)(0xFF & this.freeTextSlots[0]);
                this.freeTextSlots[0] = this.freeTextSlots[253 - (this.textCount & 0xFF)];
                this.texts[index] = s;
                ++this.textCount;
            }
            else {
                index = -1;
            }
        }
        return index;
    }
    
    /**
     * Clears the string and appends the index just past the end of the free list: with 2 in use,
     * the count drops to 1 and the index is stored at position 252.
     */
    private void freeText(final int index) {
        synchronized (this.texts) {
            this.texts[index & 0xFF] = null;
            --this.textCount;
            this.freeTextSlots[253 - (this.textCount & 0xFF)] = (byte)index;
        }
    }
    
    /**
     * Creates the cursor at the map centre on layer 3, the last layer paint shifts by the view
     * offset. Data 0xFF0000 means zero velocity and a target byte that reads back as -1 (none).
     * The following updateMovement call gives the cursor its image and anchor at once when no menu
     * is open.
     */
    public final void spawnCursor() {
        final int mapWidth = SpriteManager.game.mapWidth;
        final int mapHeight = SpriteManager.game.mapHeight;
        this.cursor = this.insert(this.defaultGroup, (byte)2, mapWidth >> 1, mapHeight >> 1, 16711680L, (byte)3);
        this.updateMovement(this.cursor);
    }
    
    /**
     * Moves the cursor one tick: reads the key, adjusts velocity, clamps to the map, re-targets
     * the hotspot underneath, picks the cursor image, and packs velocity and target back into
     * data.
     */
    private void updateMovement(final int slot) {
        // The default acceleration cancels the current velocity, so with no direction key the
        // cursor stops within one tick; a direction key changes only its own axis, by 1.
        int accelX = -this.velX;
        int accelY = -this.velY;
        // The target is stored as a signed byte, so 0xFF reads as -1 (none).
        int target = (byte)(this.data[slot] >> 16 & 0xFFL);
        boolean reactivate = false;
        boolean onTarget = false;
        // onTarget needs a selected slot, the cursor showing image 28 or 29, and a target whose
        // action byte is 3.
        if (SpriteManager.selectedSlot != -1 && (this.imageId[slot] == 28 || this.imageId[slot] == 29) && ((target >= 0) ? ((int)(this.data[target] >> 24) & 0xFF) : -1) == 3) {
            onTarget = true;
        }
        // The overlay timers advance only from here, so they pause whenever the cursor is not
        // updated or the game is in an action.
        if (!SpriteManager.game.inAction) {
            this.updateTimers();
        }
        // A hidden cursor is brought back only when no item menu, action menu or game menu is
        // open; reactivate then makes the re-target step below choose a fresh image and anchor.
        if (this.imageId[slot] == -1) {
            if (this.menuSlot == -1 && !this.dialogOpen && !SpriteManager.game.menuOpen) {
                reactivate = true;
                target = 0;
            }
            else {
                // While something is open, the hidden cursor is held still.
                this.velY = 0;
                this.velX = 0;
            }
        }
        else if (this.keyState != Integer.MIN_VALUE && !SpriteManager.game.menuOpen) {
            switch (this.keyState) {
                // 53 is MIDP's KEY_NUM5; this group of codes is the select action.
                case -699:
                case -599:
                case -6:
                case -5:
                case 53: {
                    // Consumed here so slots later in this update do not act on the same key.
                    this.keyState = Integer.MIN_VALUE;
                    this.display.keyHandled = true;
                    final int action = (target >= 0) ? ((int)(this.data[target] >> 24) & 0xFF) : -1;
                    final int targetId = (target >= 0) ? ((int)(this.data[target] >> 32 & 0xFFFFL)) : -1;
                    // With a normal pointer image, select acts on the hotspot's action byte: 0 and
                    // 2 go straight to the game, any other hotspot hides the cursor and opens the
                    // action menu, and no hotspot does nothing.
                    if (this.imageId[slot] != 28 && this.imageId[slot] != 29) {
                        switch (action) {
                            case 0: {
                                SpriteManager.game.handleAction(4, targetId);
                                break;
                            }
                            case 2: {
                                SpriteManager.game.handleAction(9, targetId);
                                break;
                            }
                            default: {
                                if (action != -1) {
                                    this.imageId[slot] = -1;
                                    this.openMenu(target);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // With image 28 or 29, select spends one hungerLevel and kicks the cursor with
                    // a random velocity; reaching zero either flags item use when inventory entry
                    // 2 is non-zero or clears room flag 17 and opens a game menu.
                    if (SpriteManager.game.hungerLevel > 0) {
                        --SpriteManager.game.hungerLevel;
                        if (SpriteManager.game.hungerLevel == 0) {
                            if (GameMidlet.inventoryCounts[2] > 0) {
                                SpriteManager.game.useItemFlag = true;
                            }
                            else {
                                GameMidlet.roomFlags[17] = false;
                                SpriteManager.game.openMenuAt(4, 7436);
                            }
                        }
                        // The kick replaces the velocity before the acceleration step below, whose
                        // acceleration was computed from the old velocity.
                        this.velX = GameMidlet.randomBelow(10) - 5;
                        this.velY = -(GameMidlet.randomBelow(5) + 5);
                        // onTarget was decided before this key, from the target stored on the
                        // previous tick.
                        if (onTarget) {
                            this.handleCommand(targetId);
                        }
                        GameMidlet.pendingSound = 6;
                    }
                    break;
                }
                // Down: KEY_NUM8 and its aliases.
                case -299:
                case -2:
                case 56: {
                    accelY = 1;
                    break;
                }
                // Up: KEY_NUM2 and its aliases.
                case -199:
                case -1:
                case 50: {
                    accelY = -1;
                    break;
                }
                // Right: KEY_NUM6 and its alias.
                case -4:
                case 54: {
                    accelX = 1;
                    break;
                }
                // Left: KEY_NUM4 and its alias.
                case -3:
                case 52: {
                    accelX = -1;
                    break;
                }
                // Pound and star open the item menu with no target, except with image 28 or 29;
                // the cursor is hidden and comes back once no menu is open.
                case 35:
                case 42: {
                    if (this.imageId[this.cursor] != 28 && this.imageId[this.cursor] != 29) {
                        this.imageId[this.cursor] = -1;
                        this.openItemMenu(-1);
                        GameMidlet.itemMaskTable = GameMidlet.valueTable;
                        this.display.keyHandled = true;
                    }
                    break;
                }
                // KEY_NUM1 toggles image 28: leaving it restores image 25 and clears the target,
                // and entering it needs a visible cursor in a room where canInteractAt allows it.
                case 49: {
                    if (this.imageId[slot] == 28 || this.imageId[slot] == 29) {
                        this.imageId[slot] = 25;
                        target = -1;
                        this.keyState = Integer.MIN_VALUE;
                        this.display.keyHandled = true;
                        break;
                    }
                    if (this.imageId[slot] != -1 && GameMidlet.canInteractAt(SpriteManager.game.currentRoom)) {
                        this.imageId[slot] = 28;
                        // Alignment 9 centres the image on the cursor point.
                        this.computeAnchor(slot, 9);
                        this.keyState = Integer.MIN_VALUE;
                        this.display.keyHandled = true;
                    }
                    break;
                }
                // KEY_NUM3 passes an item-use request to the game.
                case 51: {
                    SpriteManager.game.handleItemUse(-1, (byte)3, (byte)2);
                    this.display.keyHandled = true;
                    break;
                }
            }
        }
        // A step that would take the speed past 5 is skipped and the old velocity kept: velX 5
        // with accelX 1 stays 5.
        if (Math.abs(this.velX + accelX) <= 5) {
            this.velX += accelX;
        }
        if (Math.abs(this.velY + accelY) <= 5) {
            this.velY += accelY;
        }
        this.posX[slot] += this.velX;
        this.posY[slot] += this.velY;
        // Clamped to 0..mapWidth - 1; hitting an edge also stops motion on that axis.
        if (this.posX[slot] < 0 || this.posX[slot] >= SpriteManager.game.mapWidth) {
            this.posX[slot] = Math.min(SpriteManager.game.mapWidth - 1, Math.max(0, this.posX[slot]));
            this.velX = 0;
        }
        if (this.posY[slot] < 0 || this.posY[slot] >= SpriteManager.game.mapHeight) {
            this.posY[slot] = Math.min(SpriteManager.game.mapHeight - 1, Math.max(0, this.posY[slot]));
            this.velY = 0;
        }
        // Re-targeting runs for a visible cursor, or for a hidden one that reactivate is bringing
        // back.
        if (this.imageId[slot] != -1 || reactivate) {
            final int previous = target;
            target = this.hitTest(slot);
            final int hoverAction = (target != -1) ? ((int)(this.data[target] >> 24) & 0xFF) : -1;
            // The image is kept while the hovered hotspot is unchanged, and images 28 and 29 only
            // switch between each other according to onTarget.
            if (!reactivate && (previous == target || this.imageId[slot] == 28 || this.imageId[slot] == 29)) {
                if ((this.imageId[slot] == 28 || this.imageId[slot] == 29) && !SpriteManager.game.menuOpen) {
                    if (onTarget) {
                        this.imageId[slot] = 29;
                    }
                    else {
                        this.imageId[slot] = 28;
                    }
                    // Jitter shrinks as the stock level rises.
                    final int spread = (5 - SpriteManager.game.stockLevel >> 1) + 1;
                    // spread is ((5 - stockLevel) >> 1) + 1: a stockLevel of 5 gives 1, and a
                    // stockLevel of 1 gives 3.
                    final int jitterX = GameMidlet.randomBelow(spread * 2 + 1) - spread;
                    final int jitterY = GameMidlet.randomBelow(spread * 2 + 1) - spread;
                    this.posX[slot] += jitterX;
                    this.posY[slot] += jitterY;
                }
            }
            else if (hoverAction == 0) {
                this.imageId[slot] = 27;
                this.computeAnchor(slot, 13);
            }
            else if (hoverAction == 1 || hoverAction == 2 || hoverAction == 3) {
                this.imageId[slot] = 26;
                this.setOffset(slot, 3, 2);
            }
            else {
                this.imageId[slot] = 25;
                this.setOffset(slot, 5, 3);
            }
        }
        // Rewrites data with the velocities and target as bytes; bits above 23 are cleared, and a
        // target of -1 is stored as 0xFF.
        this.data[slot] = ((this.velX & 0xFF) | (this.velY & 0xFF) << 8 | (target & 0xFF) << 16);
        // Transition type 5 hides the cursor after the move.
        if (SpriteManager.game.transitionType == 5) {
            this.imageId[slot] = -1;
        }
    }
    
    /**
     * Same as addStyledText on layer 0.
     */
    public final int addText(final String s, final int id, final int type, final int x, final int y, final int width, final int height) {
        return this.addStyledText(s, id, type, x, y, width, height, (byte)0);
    }
    
    // Packs the text index, hit box size, action type and id into the slot data.
    public final int addStyledText(final String s, final int id, final int type, final int x, final int y, final int width, final int height, final byte layer) {
        // Each field must fit its place: width and height 0..255, and id below 116 because insert
        // stores it in idIndex. Example: width 46, height 12, type 1 and id 62 pack as
        // 0x3E010C2E00 plus the text index.
        final long packed = (0xFF & this.allocText(s)) | width << 8 | height << 16 | ((long)type << 24) | ((long)id << 32);
        return this.insert(this.defaultGroup, (byte)3, x, y, packed, layer);
    }
    
    /**
     * Builds the action menu for a hotspot from four linked slots: an optional label showing the
     * hotspot's text, the frame image, a pointer, and the kind 4 controller that owns them. It
     * then primes the controller with one onKey call.
     */
    private void openMenu(final int target) {
        int label = -1;
        if (this.dialogOpen) {
            return;
        }
        this.dialogOpen = true;
        if (target != -1) {
            // The label sits above the frame, anchored at its bottom centre, and shows the
            // hotspot's own text index from the low byte of its data; being kind 1, its removal
            // does not free that text.
            label = this.insert(this.defaultGroup, (byte)1, this.display.centerX, this.display.centerY - SpriteManager.images[30].getHeight() / 2 - 5, 0L, (byte)4);
            this.imageId[label] = (int)(0x10000L | (0xFFL & this.data[target]));
            this.computeAnchor(label, 13);
        }
        final int frame = this.insert(this.defaultGroup, (byte)1, this.display.centerX, this.display.centerY, 0L, (byte)4);
        this.imageId[frame] = 30;
        this.computeAnchor(frame, 9);
        final int pointer = this.insert(this.defaultGroup, (byte)1, this.display.centerX + 1, this.display.centerY, 0L, (byte)6);
        this.imageId[pointer] = 31;
        this.computeAnchor(pointer, 9);
        final byte[] parts = (label != -1) ? new byte[] { (byte)label, (byte)frame, (byte)pointer } : new byte[] { (byte)frame, (byte)pointer };
        // Data byte 1 holds the target slot; a target of -1 is stored as 255, which onKey reads as
        // no target.
        final int menu = this.insert(this.defaultGroup, (byte)4, this.display.centerX, this.display.centerY, (target & 0xFF) << 8, (byte)5);
        // Removing the controller removes these parts with it.
        this.links[menu] = parts;
        // keyState -1 is one of the up codes, so the priming call selects option 3, sets the
        // controller's offset and gives it image 32; the real key is restored afterwards.
        final int savedKey = this.keyState;
        this.keyState = -1;
        this.onKey(menu);
        this.keyState = savedKey;
    }
    
    /**
     * Runs the action-menu controller: right, left and up choose options 1, 2 and 3 and move its
     * highlight offset, back closes the menu, and select carries out the chosen option and closes
     * it.
     */
    private void onKey(final int slot) {
        int selection = (int)(this.data[slot] & 0xFFL);
        // The controller has no image until its first selection; firstSelection lets this call
        // give it image 32 once.
        final boolean firstSelection = selection == 0;
        if (this.keyState != Integer.MIN_VALUE && !SpriteManager.game.menuOpen) {
            switch (this.keyState) {
                case -4:
                case 54: {
                    selection = 1;
                    this.setOffset(slot, -8, -3);
                    break;
                }
                case -3:
                case 52: {
                    selection = 2;
                    this.setOffset(slot, 23, -3);
                    break;
                }
                case -199:
                case -1:
                case 50: {
                    selection = 3;
                    this.setOffset(slot, 7, 21);
                    break;
                }
                // These codes close the menu without acting.
                case -799:
                case -7: {
                    this.queueRemove(slot);
                    break;
                }
                case -699:
                case -599:
                case -6:
                case -5:
                case 53: {
                    // With nothing selected, select only closes the menu.
                    if (selection != 0) {
                        final int target = (int)(this.data[slot] >> 8 & 0xFFL);
                        final int targetId = (target == 255) ? -1 : ((int)(this.data[target] >> 32 & 0xFFFFL));
                        // Option 2 opens the item menu for the hotspot's id with flagTable as the
                        // item mask; the other options go to handleAction with the option number.
                        if (selection == 2) {
                            this.openItemMenu(targetId);
                            GameMidlet.itemMaskTable = GameMidlet.flagTable;
                            this.queueRemove(slot);
                            break;
                        }
                        SpriteManager.game.handleAction(selection, targetId);
                    }
                    this.queueRemove(slot);
                    break;
                }
            }
            // Marks the key handled even when it matched no case.
            this.display.keyHandled = true;
        }
        if (firstSelection && selection != 0) {
            this.imageId[slot] = 32;
        }
        // Keeps the target byte and stores the selection in the low byte.
        this.data[slot] = ((this.data[slot] & 0xFF00L) | (selection & 0xFF));
    }
    
    /**
     * Acts on a hotspot id when select is pressed with image 28 or 29 over a hotspot whose action
     * is 3; ids other than 49 and 61 do nothing.
     */
    private void handleCommand(final int id) {
        switch (id) {
            case 49: {
                // On the fourth hit the selected slot is removed and the overlay goes to mode 3;
                // before that the slot jumps to a random spot and the overlay runs mode 2.
                ++SpriteManager.hitCount;
                // The hint image is placed relative to the blink marker's current corner.
                SpriteManager.hintX = SpriteManager.cursorX + 10 - 18;
                SpriteManager.hintY = SpriteManager.cursorY + 10 - 19;
                if (SpriteManager.hitCount > 3) {
                    this.queueRemove(SpriteManager.selectedSlot);
                    SpriteManager.blinkPhase = -1;
                    SpriteManager.mode = 3;
                }
                else {
                    SpriteManager.spotIndex = GameMidlet.randomBelow(3);
                    // The marker sits 6 pixels up and left of the spot, and the selected slot 3
                    // pixels inside the marker.
                    SpriteManager.cursorX = SpriteManager.baseX + SpriteManager.spotCoords[SpriteManager.spotIndex << 1] - 6;
                    SpriteManager.cursorY = SpriteManager.baseY + SpriteManager.spotCoords[(SpriteManager.spotIndex << 1) + 1] - 6;
                    this.posX[SpriteManager.selectedSlot] = SpriteManager.cursorX + 3;
                    this.posY[SpriteManager.selectedSlot] = SpriteManager.cursorY + 3;
                    SpriteManager.lastTime = System.currentTimeMillis();
                    SpriteManager.mode = 2;
                }
                // Step and its timer restart for the new mode.
                SpriteManager.step = 0;
                SpriteManager.stepTime = System.currentTimeMillis();
                return;
            }
            case 61: {
                // Hidden at once because removal waits for the next flush; until then these slots
                // still count against the group limit, while the slots added below are inserted
                // immediately.
                this.imageId[GameMidlet.drawerId] = -1;
                this.imageId[GameMidlet.lampId] = -1;
                this.imageId[GameMidlet.doorId] = -1;
                this.queueRemove(GameMidlet.drawerId);
                this.queueRemove(GameMidlet.lampId);
                this.queueRemove(GameMidlet.doorId);
                this.queueRemove(SpriteManager.selectedSlot);
                this.queueRemove(slotOf(60));
                this.queueRemove(slotOf(62));
                // Both hotspots use id 62, so the second insert overwrites idIndex[62] and
                // slotOf(62) afterwards returns the second one.
                this.addText(SpriteManager.game.getText(5635), 62, 1, 50, 106, 46, 12);
                this.addText(SpriteManager.game.getText(5635), 62, 1, 60, 98, 36, 8);
                // A single-frame animation, so animate never changes it and its delay is never
                // used as a divisor.
                GameMidlet.drawerId = this.addAnimated(47, 92, new int[] { 122 }, 1L, (byte)1);
                SpriteManager.selectedSlot = -1;
                GameMidlet.roomFlags[7] = true;
                return;
            }
        }
    }
    
    /**
     * Advances the blink, the 3-second spot relocation and the overlay's mode/step machine from
     * wall-clock time; updateMovement calls it when the game is not in an action.
     */
    private void updateTimers() {
        // Phase thresholds count from blinkTime: phase 1 after 200 ms, 2 after 400 ms, 3 after 600
        // ms, and a restart at 0 after 1000 ms.
        if (SpriteManager.blinkPhase != -1) {
            switch (SpriteManager.blinkPhase) {
                case 0: {
                    if (System.currentTimeMillis() - SpriteManager.blinkTime > 200L) {
                        ++SpriteManager.blinkPhase;
                    }
                    break;
                }
                case 1: {
                    if (System.currentTimeMillis() - SpriteManager.blinkTime > 400L) {
                        ++SpriteManager.blinkPhase;
                    }
                    break;
                }
                case 2: {
                    if (System.currentTimeMillis() - SpriteManager.blinkTime > 600L) {
                        ++SpriteManager.blinkPhase;
                    }
                    break;
                }
                case 3: {
                    if (System.currentTimeMillis() - SpriteManager.blinkTime > 1000L) {
                        SpriteManager.blinkPhase = 0;
                        SpriteManager.blinkTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
            // Uses the same spot formula as handleCommand, and needs selectedSlot to be a valid
            // slot whenever blinkPhase is not -1.
            if (System.currentTimeMillis() - SpriteManager.lastTime > 3000L) {
                SpriteManager.spotIndex = GameMidlet.randomBelow(3);
                SpriteManager.cursorX = SpriteManager.baseX + SpriteManager.spotCoords[SpriteManager.spotIndex << 1] - 6;
                SpriteManager.cursorY = SpriteManager.baseY + SpriteManager.spotCoords[(SpriteManager.spotIndex << 1) + 1] - 6;
                this.posX[SpriteManager.selectedSlot] = SpriteManager.cursorX + 3;
                this.posY[SpriteManager.selectedSlot] = SpriteManager.cursorY + 3;
                SpriteManager.lastTime = System.currentTimeMillis();
            }
        }
        if (SpriteManager.mode != 4) {
            switch (SpriteManager.mode) {
                case 0: {
                    // With the stock used up, the game gets action 6 for id 49, the selected slot
                    // is queued for removal and the blink stops; the mode stays 0.
                    if (SpriteManager.game.stockLevel <= 0) {
                        SpriteManager.game.handleAction(6, 49);
                        this.queueRemove(SpriteManager.selectedSlot);
                        SpriteManager.blinkPhase = -1;
                        break;
                    }
                    // Mode 1 starts either on a random roll or after 4000 ms in mode 0.
                    if (GameMidlet.randomBelow(150) == 0 || System.currentTimeMillis() - SpriteManager.stepTime > 4000L) {
                        SpriteManager.mode = 1;
                        SpriteManager.step = 0;
                        SpriteManager.stepTime = System.currentTimeMillis();
                    }
                    break;
                }
                case 1: {
                    switch (SpriteManager.step) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            // All thresholds count from the same stepTime, so steps 1 to 5 are
                            // reached after 500, 700, 900, 1100 and 1300 ms, at most one step per
                            // call.
                            if (System.currentTimeMillis() - SpriteManager.stepTime > (500 + SpriteManager.step * 200)) {
                                ++SpriteManager.step;
                            }
                            break;
                        }
                        case 5: {
                            // Step 5 lasts until 2000 ms from the start of mode 1; then one stock
                            // is spent and mode 0 restarts its 4000 ms wait.
                            if (System.currentTimeMillis() - SpriteManager.stepTime > 2000L) {
                                --SpriteManager.game.stockLevel;
                                SpriteManager.mode = 0;
                                SpriteManager.step = 0;
                                SpriteManager.stepTime = System.currentTimeMillis();
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (SpriteManager.step) {
                        case 0: {
                            // Leaving step 0 also shifts the hint image by (-9, -5), as paint
                            // switches to the second hint picture.
                            if (System.currentTimeMillis() - SpriteManager.stepTime > 500L) {
                                ++SpriteManager.step;
                                SpriteManager.hintX -= 9;
                                SpriteManager.hintY -= 5;
                            }
                            break;
                        }
                        case 1: {
                            if (System.currentTimeMillis() - SpriteManager.stepTime > 1000L) {
                                ++SpriteManager.step;
                            }
                            break;
                        }
                        case 2: {
                            // After 3500 ms, mode 2 hands over to mode 1.
                            if (System.currentTimeMillis() - SpriteManager.stepTime > 3500L) {
                                SpriteManager.mode = 1;
                                SpriteManager.step = 0;
                                SpriteManager.stepTime = System.currentTimeMillis();
                            }
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (SpriteManager.step) {
                        case 0: {
                            if (System.currentTimeMillis() - SpriteManager.stepTime > 500L) {
                                ++SpriteManager.step;
                                SpriteManager.hintX -= 9;
                                SpriteManager.hintY -= 5;
                            }
                            break;
                        }
                        case 1: {
                            // At 1000 ms mode 3 adds hotspot 50 and gives it image 134 through
                            // slotOf, which works because insert registers the id immediately; no
                            // case here leaves step 2.
                            if (System.currentTimeMillis() - SpriteManager.stepTime > 1000L) {
                                ++SpriteManager.step;
                                GameMidlet.roomFlags[25] = true;
                                this.addStyledText(SpriteManager.game.getText(4624), 50, 1, 123, 109, 10, 4, (byte)1);
                                this.imageId[slotOf(50)] = 134;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Steps a kind 8 slot through its frames once every data[slot] game frames; on wrapping, an
     * active slot loops and an inactive one is removed at once.
     */
    private void animate(final int slot) {
        boolean removed = false;
        // Single-frame lists (length 2) are left untouched, so their delay is never used;
        // multi-frame lists need a non-zero delay, as it is a divisor.
        if (this.frames[slot].length > 2) {
            // The post-increment compares the old index with the last one: with {1, 10, 11, 12},
            // index 3 becomes 4, matches 3, and the active branch resets it to 1 so image 10 shows
            // again.
            if (SpriteManager.game.frameCount % this.data[slot] == 0L && this.frames[slot][0]++ == this.frames[slot].length - 1) {
                if (this.active[slot]) {
                    this.frames[slot][0] = 1;
                }
                else {
                    // Flushed here rather than at the next update, so the slot is gone before
                    // paint; any other queued removals are applied now too.
                    this.queueRemove(slot);
                    this.flushRemovals();
                    removed = true;
                }
            }
            if (!removed) {
                this.imageId[slot] = this.frames[slot][this.frames[slot][0]];
            }
        }
    }
    
    /**
     * Opens the item menu unless one is already open, starting at the first item with a non-zero
     * count; with no items it does nothing.
     */
    private void openItemMenu(final int targetId) {
        if (this.menuSlot == -1) {
            this.menuIndex = 0;
            boolean noItems = true;
            for (int i = 0; i < GameMidlet.inventoryCounts.length; ++i) {
                if (GameMidlet.inventoryCounts[i] != 0) {
                    this.menuIndex = (byte)i;
                    noItems = false;
                    break;
                }
            }
            if (noItems) {
                return;
            }
            final int frame = this.insert(this.defaultGroup, (byte)1, this.display.centerX, this.display.centerY, 0L, (byte)4);
            this.imageId[frame] = 35;
            this.computeAnchor(frame, 9);
            // Data holds targetId as a long, so -1 is stored sign-extended.
            final int menuSlot = this.menuSlot = this.insert(this.defaultGroup, (byte)7, this.display.centerX, this.display.centerY, targetId, (byte)5);
            // Tag 0x30000 makes paint draw smallImages at the index itemSlotTable gives for the
            // item.
            this.imageId[menuSlot] = (0x30000 | GameMidlet.itemSlotTable[this.menuIndex]);
            this.computeAnchor(menuSlot, 9);
            // The pointer gets no image here, so paint skips it while its imageId is -1.
            final int pointer = this.insert(this.defaultGroup, (byte)1, this.display.centerX + 15, this.display.centerY - 15, 0L, (byte)6);
            // Kind 5 draws like kind 1 but owns its text entry, so removeSlot frees it.
            final int label = this.insert(this.defaultGroup, (byte)5, this.display.centerX, this.display.centerY - 12 - this.lineHeight, 0L, (byte)5);
            // An empty string is allocated so the label has its own text index for selectItem to
            // overwrite.
            this.imageId[label] = (0x10000 | this.allocText(""));
            // Order matters: selectItem reads the label at index 1.
            this.links[this.menuSlot] = new byte[] { (byte)pointer, (byte)label, (byte)frame };
            this.selectItem(this.menuIndex);
        }
    }
    
    /**
     * Maps an item number to a text key: 1280 + 2 * item, adjusted by the steps below. Item 0
     * gives 1280, item 2 gives 1283, item 14 gives 1308, item 15 gives 1311 (1312 with room flag
     * 19), and item 16 gives 1315.
     */
    public static int itemTextKey(final int item) {
        // The OR acts as addition because item << 1 stays below 256, clear of 1280's set bits.
        int key = 1280 | item << 1;
        if (item > 0) {
            --key;
        }
        if (item > 13) {
            ++key;
        }
        if (item > 14) {
            ++key;
        }
        if (item > 15) {
            key += 2;
        }
        if (item == 15 && GameMidlet.roomFlags[19]) {
            ++key;
        }
        return key;
    }
    
    /**
     * Refreshes the item-menu label for the given item; it does nothing unless the item menu is
     * open and the item is the one shown.
     */
    public final void selectItem(final byte item) {
        if (this.menuSlot == -1 || this.menuIndex != item) {
            return;
        }
        boolean showCount = false;
        // Items 2, 3 and 11 show their inventory count in parentheses, so a count of 3 appends "
        // (3)".
        switch (this.menuIndex) {
            case 2:
            case 3:
            case 11: {
                showCount = true;
                break;
            }
        }
        final int label = this.links[this.menuSlot][1];
        final int textIndex = this.imageId[label] & 0xFFFF;
        final String text = SpriteManager.game.getText(itemTextKey(this.menuIndex));
        // Identity comparison: a counted label is a new concatenated string that never matches, so
        // it is rebuilt and re-anchored on every call.
        if (this.texts[textIndex] != text) {
            if (showCount) {
                final String amount = Integer.toString(GameMidlet.inventoryCounts[this.menuIndex]);
                this.texts[textIndex] = text + " (" + amount + ")";
            }
            else {
                this.texts[textIndex] = text;
            }
            // Re-anchored at bottom centre because the text width may have changed.
            this.computeAnchor(label, 13);
        }
    }
    
    /**
     * Runs the item-menu controller: left and right step through owned items, select asks the game
     * to open menu 2, and back closes the menu.
     */
    private void cycleItem(final int slot) {
        int direction = 0;
        if (SpriteManager.game.menuOpen) {
            return;
        }
        switch (this.keyState) {
            case -3:
            case 52: {
                direction = -1;
                break;
            }
            case -4:
            case 54: {
                direction = 1;
                break;
            }
            case -699:
            case -599:
            case -6:
            case -5:
            case 53: {
                SpriteManager.game.openMenu(2);
                break;
            }
            case -799:
            case -7: {
                this.queueRemove(slot);
                break;
            }
        }
        // Any key reaching this controller counts as handled, even one that matched no case.
        if (this.keyState != Integer.MIN_VALUE) {
            this.display.keyHandled = true;
        }
        if (direction != 0) {
            // Skips items the player does not have.
            do {
                // Wraps over 16 items, so stepping left from 0 gives 15; the loop ends only if
                // some count is non-zero, which openItemMenu ensures when it opens.
                this.menuIndex += (byte)direction;
                if (this.menuIndex < 0) {
                    this.menuIndex += 16;
                }
                else if (this.menuIndex >= 16) {
                    this.menuIndex = 0;
                }
            } while (GameMidlet.inventoryCounts[this.menuIndex] == 0);
            // Updates the label first, then the icon and its centring for the new item.
            this.selectItem(this.menuIndex);
            this.imageId[slot] = (0x30000 | GameMidlet.itemSlotTable[this.menuIndex]);
            this.computeAnchor(slot, 9);
        }
    }
    
    /**
     * Per-slot draw offset packed by setOffset; insert resets it to 0.
     */
    short[] anchor;
}
