/*
 * Keeps a table of up to 30 sprites in parallel arrays indexed by slot, draws them in seven
 * layers, and drives a key-controlled cursor and the menus it opens. addSprite hands out free
 * slots from the order permutation, and addLabel also stores text in a shared text table.
 * markDirty queues removals, which flushDirty later carries out together with each slot's linked
 * sprites. paint rebuilds its per-layer lists whenever an add or a flush has cleared groups.
 * updateSprite moves the cursor and picks its icon from the label found under it, and a select key
 * there or in handleTouch calls back into the canvas or opens menu sprites.
 */
package hud;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {
    static GameMidlet canvas;
    MenuCanvas view;

    private Font font;
    private int fontHeight;

    /**
     * Pending key code; Integer.MIN_VALUE means none is pending, and the select handlers set it so
     * the same press is not handled twice.
     */
    int key;
    boolean[] used;

    /* Sprite storage */
    private byte[] layer;
    /**
     * Type code per slot: 3 marks a label that findSpriteAt can hit, and removing a type 4 or type
     * 7 sprite resets menuOpen or focus; removal sets it to 0.
     */
    byte[] type;
    int[] xs;
    int[] ys;
    /**
     * Packed payload whose layout depends on the type; for a label, bits 0-7 hold the text index,
     * 8-15 width, 16-23 height, 24-31 kind and 32-47 id, as built by addLabel.
     */
    long[] data;
    /**
     * Low 16 bits are an index and the high 16 bits pick its source: 0 an entry of images, 1<<16
     * an entry of texts, 2<<16 a packed colour for a type 6 rectangle, 3<<16 an entry of
     * cursorImages; -1 hides the sprite.
     */
    int[] icon;
    int[][] extra;
    /**
     * Slots that flushDirty removes together with this slot; an entry of -1 (255 after masking) is
     * skipped by removeSprite.
     */
    private byte[][] links;
    /**
     * Draw offset subtracted from the position, signed x in the low byte and signed y in the high
     * byte, as packed by setOffset.
     */
    private short[] offsets;
    /**
     * Per slot, the low byte is its position in order and the high byte its group, so removeSprite
     * can repair both without a search.
     */
    private short[] slots;
    /**
     * Permutation of slot numbers: the first count entries are live slots, and the rest are free
     * slots in the order they will be handed out.
     */
    byte[] order;
    /**
     * Slots queued by markDirty for the next flushDirty.
     */
    private byte[] dirty;
    private byte dirtyCount = 0;
    byte count = 0;
    /**
     * Live sprites per group, indexed by the group id in the flags' high byte; the array also
     * serves as the lock for the slot and dirty tables.
     */
    private byte[] counters;
    private short nextId = 0;
    /**
     * Total slots over all reserved groups; allocate sizes every per-slot array from it.
     */
    private short capacity = 0;
    // high byte: group id, low byte: maximum number of sprites in the group
    short defaultFlags;
    /**
     * Per-layer lists of live slots built by paint; null means stale and forces a rebuild.
     */
    private int[][] groups;
    int selectedIndex = -1;
    boolean menuOpen = false;
    public static Image[] images;
    public static Image[] cursorImages;
    /**
     * Maps a label id from data bits 32-47 to the slot of the label carrying it.
     */
    static int[] lookup;
    /**
     * Shared text table of 254 entries, indexed by the low 16 bits of a text-mode icon.
     */
    private String[] texts = new String[Byte.MAX_VALUE << 1];
    /**
     * Free list for texts: entry 0 is the next index addText hands out, and it is refilled from
     * entry 0xFD - textCount.
     */
    private byte[] textSlots = new byte[Byte.MAX_VALUE << 1];
    private short textCount = 0;
    static int[] pendingIcons;
    /**
     * Cursor speed in pixels per updateSprite call, kept between -5 and 5 while a direction key is
     * held.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Slot of the focus sprite built by buildMenu, or -1 when none is shown; removeSprite resets
     * it.
     */
    int focus = -1;
    byte focusKind = 0;

    public SpriteManager(GameMidlet canvas, MenuCanvas view) {
        this.canvas = canvas;
        this.view = view;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        // reserve a group of 30 sprite slots
        short group = nextId++;
        capacity += 30;
        // With one reserved group, group is 0 and defaultFlags is 30: group 0 in the high byte and
        // a limit of 30 in the low byte.
        defaultFlags = (short) (((group & 0x00FF) << 8) | 30);
        // The first instance takes images entries 8 to 15 as its cursor images; these ids are
        // passed to markResourceReady before the copy below reads them.
        if(cursorImages == null) {
            GameMidlet.markResourceReady(8);
            GameMidlet.markResourceReady(9);
            GameMidlet.markResourceReady(10);
            GameMidlet.markResourceReady(11);
            GameMidlet.markResourceReady(12);
            GameMidlet.markResourceReady(13);
            GameMidlet.markResourceReady(15);
            GameMidlet.markResourceReady(14);
        }
        if(pendingIcons != null) {
            for(int i = 0; i < pendingIcons.length; i++) {
                GameMidlet.markResourceReady(pendingIcons[i]);
            }
            GameMidlet.drainResources();
        }
        if(cursorImages == null) {
            cursorImages = new Image[8];
            for(int i = 0; i < 8; i++) {
                cursorImages[i] = images[i + 8];
            }
        }
        // The text free list and the slot arrays must exist before any sprite is added; allocate
        // sizes counters from nextId, so groups must be reserved before it runs.
        initTextTable();
        allocate();
        this.lookup = new int[58];
    }

    private void allocate() {
        used = new boolean[capacity];

        this.layer = new byte[capacity];
        this.type = new byte[capacity];
        this.xs = new int[capacity];
        this.ys = new int[capacity];

        data = new long[capacity];
        icon = new int[capacity];
        extra = new int[capacity][];
        links = new byte[capacity][];
        offsets = new short[capacity];
        count = 0;
        order = new byte[capacity];
        dirty = new byte[capacity];
        slots = new short[capacity];
        counters = new byte[nextId];

        for(short i = 0; i < capacity; i++) {
            order[i] = (byte) i;
        }
    }

    /**
     * Claims the next free slot in the group packed in flags and returns it, or -1 when the group
     * already holds its maximum. With defaultFlags the limit of 30 equals capacity, so the check
     * also keeps count inside the order table.
     */
    final int addSprite(short flags, byte type, int x, int y, long data, byte layer) {
        int group = flags >> 8 & 0x00FF;
        int max = flags & 0x00FF;
        byte slot;
        synchronized(counters) {
            if(counters[group] >= max) {
                return -1;
            }
            counters[group]++;
            // The entry just past the live ones in order is a free slot, so no search is needed.
            slot = order[count & 0x00FF];
            slots[slot] = (short) ((count & 0x00FF) | (group << 8));
            count++;
        }
        this.xs[slot] = x;
        this.ys[slot] = y;
        this.type[slot] = type;
        this.data[slot] = data;
        this.layer[slot] = layer;
        this.icon[slot] = -1;
        this.offsets[slot] = 0;
        this.used[slot] = true;
        // Dropping the cached layer lists makes the next paint include the new slot.
        this.groups = null;
        // Labels are registered by id so their slot can be found from the id in data bits 32-47.
        if(type == 3) {
            lookup[(int) ((data >> 32) & 0x000000000000FFFFL)] = slot;
        }
        return slot;
    }

    /**
     * Adds a type 8 sprite on layer 1 whose extra array holds 1 followed by a copy of spriteData;
     * its icon starts as spriteData[0], drawn from images.
     */
    final int addSpriteWithData(int x, int y, int[] spriteData, long data, byte layer) {
        int s = addSprite(defaultFlags, (byte) 8, x, y, data, (byte) 1);
        extra[s] = new int[spriteData.length + 1];
        extra[s][0] = 1;
        System.arraycopy(spriteData, 0, extra[s], 1, spriteData.length);
        this.icon[s] = extra[s][1];
        return s;
    }

    /**
     * Draws every live sprite with a visible icon, layer by layer from 0 to 6, using (x, y) as the
     * view origin for layers 0 to 3.
     */
    final void paint(Graphics g, int x, int y) {
        boolean changeFont = false;
        int z;
        // Rebuilds the per-layer lists from the live part of order; within a layer sprites keep
        // their order position, so later entries draw on top.
        if(groups == null) {
            int[][] lists = new int[7][];
            int[] buffer = new int[count];
            for(int i = 0; i < 7; i++) {
                int k = 0;
                for(int j = 0; j < (count & 0x00FF); j++) {
                    int live = order[j] & 0x00FF;
                    if(layer[live] == i) {
                        buffer[k++] = live;
                    }
                }
                int[] list = new int[k];
                System.arraycopy(buffer, 0, list, 0, k);
                lists[i] = list;
            }
            groups = lists;
        }
        for(int i = 0; i < 7; i++) {
            // Layers 4 to 6 ignore the view origin and stay fixed on screen; because x and y are
            // overwritten, every later layer uses origin 0 as well.
            if(i > 3) {
                y = 0;
                x = 0;
            }
            for(int j = 0; j < groups[i].length; j++) {
                z = groups[i][j];
                if(icon[z] != -1) {
                    // Offsets are signed bytes, so a stored 0xF8 reads back as -8.
                    byte offsetX = (byte) (offsets[z]);
                    byte offsetY = (byte) (offsets[z] >> 8);
                    int ico = icon[z] & 0xFFFF;
                    int iconMode = icon[z] & 0xFFFF0000;
                    if(iconMode == 0) {
                        g.drawImage(images[ico], xs[z] - x - offsetX, ys[z] - y - offsetY, Graphics.TOP | Graphics.LEFT);
                        // Cursor icons 17 and 18 draw a hint beside the label under the cursor;
                        // icon 17 only does so in scene 0.
                        if((ico == 17 || ico == 18) && (canvas.currentScene == 0 || ico == 18)) {
                            int height = 0;
                            int w = 0;
                            if(images[ico] != null) {
                                w = images[ico].getWidth();
                                height = images[ico].getHeight();
                            }
                            int hintX = xs[z] - x - offsetX + w + 3;
                            // hintY centres the text on the icon: with an icon 12 high and
                            // fontHeight 8, the text starts 2 pixels below the icon's top.
                            int hintY = ys[z] - y - offsetY + (height - fontHeight >> 1);
                            // The hint depends on the topmost label under this sprite; with no
                            // label, labelId is -1 and nothing is drawn.
                            int p = findSpriteAt(z);
                            int labelId = p >= 0 ? (int) (data[p] >> 32 & 0x000000000000FFFFL) : -1;
                            g.setFont(GameMidlet.gameFont);
                            switch(labelId) {
                            case 46:
                                MenuCanvas.drawBoxedString(g, canvas.getText(5382), hintX, hintY, 0x00000000, 0x00000000, 0x00FFFFFF, 0x00000000);
                                break;
                            case 47:
                                MenuCanvas.drawBoxedString(g, canvas.getText(5381), hintX, hintY, 0x00000000, 0x00000000, 0x00FFFFFF, 0x00000000);
                                break;
                            case 56:
                            case 57:
                                String hint = canvas.getText(5387);
                                int hintWidth = GameMidlet.gameFont.stringWidth(hint);
                                // The hint is centred above the sprite and clamped to the screen:
                                // with screenWidth 176, hintWidth 60 and a centred x of -10, it
                                // starts at 1; with a centred x of 150 it starts at 116.
                                int centredX = xs[z] - x - (hintWidth >> 1);
                                int aboveY = ys[z] - y - height - GameMidlet.fontHeight - 1;
                                centredX = Math.min(Math.max(1, centredX), MenuCanvas.screenWidth - hintWidth);
                                MenuCanvas.drawBoxedString(g, hint, centredX, aboveY, 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                break;
                            }
                        }
                    } else if (iconMode == (1 << 16)) {
                        if(!changeFont) {
                            g.setFont(this.font);
                            changeFont = true;
                        }
                        String[] split = canvas.wrapText(texts[ico], MenuCanvas.screenWidth - 20);
                        if(split.length > 1) {
                            int lh = this.font.getHeight() + 1;
                            for(int k = 0; k < split.length; k++) {
                                MenuCanvas.drawBoxedString(g, split[k], xs[z] - x, ys[z] - y - lh * (split.length - k - 1), 0x00000000, 0xFFFFFFFF, 0x00EBE2B3, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        } else {
                            MenuCanvas.drawBoxedString(g, texts[ico], xs[z] - x, ys[z] - y, 0x00000000, 0xFFFFFFFF, 0x00EBE2B3, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    } else if (iconMode == (1 << 17) && type[z] == 6) {
                        // Spreads each 4-bit nibble of the 16-bit colour into the high nibble of a
                        // byte: 0x0F80 becomes 0x00F08000, which is red 0xF0, green 0x80 and blue
                        // 0.
                        ico = ((ico & 0x000F) << 4) | ((ico & 0x00F0) << 8) | ((ico & 0x0F00) << 12) | ((ico & 0xF000) << 16);
                        // Rectangle width and height come from data bits 0-7 and 8-15.
                        int u = (int) (data[z] & 0x00000000000000FFL);
                        int v = (int) (data[z] >> 8 & 0x00000000000000FFL);
                        g.setColor(ico);
                        g.fillRect(xs[z] - x - offsetX, ys[z] - y - offsetY, u, v);
                    } else if (iconMode == (3 << 16)) {
                        g.drawImage(cursorImages[ico], xs[z] - x - offsetX, ys[z] - y - offsetY, 0);
                    }
                }
            }
        }
    }

    /**
     * Queues a slot for removal; nothing is freed until flushDirty, so the slot stays live and
     * drawn until then.
     */
    final void markDirty(int slot) {
        synchronized(counters) {
            dirty[dirtyCount++] = (byte) slot;
        }
    }

    /**
     * Removes each queued slot after the slots linked to it, then clears the queue and the cached
     * layer lists. Links are followed only one level deep.
     */
    final void flushDirty() {
        if(dirtyCount > 0) {
            synchronized(counters) {
                for(int i = 0; i < dirtyCount; i++) {
                    int k = dirty[i] & 0x00FF;
                    if(links[k] != null) {
                        for(int j = 0; j < links[k].length; j++) {
                            removeSprite(0x00FF & links[k][j]);
                        }
                    }
                    removeSprite(k);
                }
                dirtyCount = 0;
            }
            groups = null;
        }
    }

    /**
     * Frees one slot: releases its text entry if it owns one, clears the state its type stands
     * for, and moves the last live entry of order into its position so the live part stays packed.
     */
    private void removeSprite(int slot) {
        if(slot == 0x00FF) {
            return;
        }
        int textIndex = icon[slot] & 0xFFFF;
        int iconMode = icon[slot] & 0xFFFF0000;
        // Type 1 sprites can show a label's text index, as the menu title does, so they never free
        // it; other text-mode sprites own their entry.
        if(iconMode == (1 << 16) && type[slot] != 1) {
            synchronized(texts) {
                texts[0x00FF & textIndex] = null;
                textCount--;
                textSlots[0x00FD - (textCount & 0xFF)] = (byte) textIndex;
            }
        }
        switch(type[slot]) {
        case 4:
            this.menuOpen = false;
            break;
        case 7:
            this.focus = -1;
            break;
        default:
            break;
        }
        icon[slot] = -1;
        links[slot] = null;
        int k = slots[slot] & 0x00FF;
        int group = slots[slot] >> 8 & 0x00FF;
        count--;
        // Swap example: with live order [4, 9, 2], removing slot 9 at position 1 leaves count 2
        // and order [4, 2, 9], and slot 2's stored position becomes 1; the freed slot 9 is the
        // next one addSprite hands out.
        if((count & 0x00FF) > 0 && k < (count & 0x00FF)) {
            int a = order[k] & 0x00FF;
            int b = order[count & 0x00FF] & 0x00FF;
            order[k] = (byte) b;
            order[count & 0x00FF] = (byte) a;
            slots[order[k] & 0x00FF] = (short) ((slots[order[k]] & 0xFF00) | (k & 0x00FF));
        }
        type[slot] = 0;
        counters[group]--;
    }

    /**
     * Returns the label whose box contains the given slot's position, edges included; the box
     * spans from the label's position by the width and height in data bits 8-15 and 16-23. On
     * overlap the higher layer wins, equal layers keep the earliest in order, and -1 means no
     * label.
     */
    private int findSpriteAt(int slot) {
        int x = xs[slot];
        int y = ys[slot];
        int closest = -1;
        byte maxZ = -1;
        for(int i = 0; i < (count & 0x00FF); i++) {
            int k = order[i] & 0x00FF;
            if(type[k] == 3) {
                int dx = x - xs[k];
                int dy = y - ys[k];
                int u = (int) (data[k] >> 8 & 0x00000000000000FFL);
                int v = (int) (data[k] >> 16 & 0x00000000000000FFL);
                if(dx >= 0 && dy >= 0 && dx <= u && dy <= v) {
                    if(maxZ < layer[k]) {
                        maxZ = layer[k];
                        closest = k;
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Only the low byte of each value is kept, so -8 is stored as 0xF8 and paint reads it back as
     * -8.
     */
    private void setOffset(int slot, int x, int y) {
        offsets[slot] = (short) ((x & 0x00FF) | ((y & 0x00FF) << 8));
    }

    // mode bits 0-1: 1 centers, 2 right-aligns horizontally; bits 2-3: 8 centers, 12 bottom-aligns vertically
    public final void alignSprite(int slot, int mode) {
        // Measures what the sprite shows and stores the offset that puts the chosen anchor at its
        // position: mode 13 centres horizontally and puts the bottom edge on y, and mode 9 centres
        // both ways. A 40 by 20 image with mode 9 gets offset (20, 10).
        int width = 0;
        int height = 0;
        int offsetX = 0;
        int offsetY = 0;
        int iconData = icon[slot];
        int index = iconData & 0xFFFF;
        int iconMode = iconData & 0xFFFF0000;
        if(iconMode == 0) {
            width = images[index].getWidth();
            height = images[index].getHeight();
        } else if (iconMode == (1 << 16) && texts[index] != null) {
            width = this.font.stringWidth(texts[index]);
            height = this.font.getHeight();
        } else if (type[slot] == 6) {
            width = (int) (data[slot] & 0x00000000000000FFL);
            height = (int) (data[slot] >> 8 & 0x00000000000000FFL);
        } else if (iconMode == (3 << 16)) {
            width = cursorImages[index].getWidth();
            height = cursorImages[index].getHeight();
        }
        // If no source matched above, width and height stay 0 and the stored offset is 0.
        if((mode & 3) == 1) {
            offsetX = width >> 1;
        } else if ((mode & 3) == 2) {
            offsetX = width;
        }
        if((mode & (4 | 8)) == 8) {
            offsetY = height >> 1;
        } else if ((mode & (4 | 8)) == (4 | 8)) {
            offsetY = height;
        }
        setOffset(slot, offsetX, offsetY);
    }

    /**
     * Starts the free list as the identity, so the first addText returns index 0.
     */
    private void initTextTable() {
        textCount = 0;
        for(short i = 0; i < (Byte.MAX_VALUE << 1); i++) {
            textSlots[i] = (byte) (0x00FF & i);
        }
    }

    /**
     * Stores text in the next free entry and returns its index, or -1 once all 254 entries are
     * taken. From a fresh table, three calls return 0, 253 and 252. An index freed by removeSprite
     * is handed out by the second addText after the removal.
     */
    private short addText(String text) {
        short slot = -1;
        synchronized(texts) {
            if((textCount & 0x00FF) < (Byte.MAX_VALUE << 1)) {
                slot = (short) (0x00FF & textSlots[0]);
                textSlots[0] = textSlots[0x00FD - (textCount & 0x00FF)];
                texts[slot] = text;
                textCount++;
                return slot;
            }
        }
        return slot;
    }

    /**
     * Moves the cursor sprite in slot by one step: direction keys change its speed, select keys
     * act on the label under it, and the icon is chosen from the label it now points at. Its data
     * is rewritten each call with scrollX in bits 0-7, scrollY in bits 8-15 and the label slot in
     * bits 16-23.
     */
    final void updateSprite(int slot) {
        // With no direction key, the offset is minus the current speed, so the speed drops to 0 at
        // once; a held key adds 1 per call instead, so holding up from rest gives scrollY -1, -2
        // and so on down to -5.
        int offsetX = -this.scrollX;
        int offsetY = -this.scrollY;
        // The stored label slot is read as a signed byte, so 0xFF comes back as -1.
        int p = (byte) (data[slot] >> 16 & 0x00000000000000FFL);
        int reshow = 0;
        // A hidden cursor comes back only when no focus sprite, menu or dialog is open; reshow
        // then forces its icon to be chosen again below.
        if(icon[slot] == -1) {
            if(focus == -1 && !this.menuOpen && !canvas.dialogOpen) {
                reshow = 1;
                p = 0;
            } else {
                scrollY = 0;
                scrollX = 0;
            }
        } else {
            if(key != Integer.MIN_VALUE && !canvas.dialogOpen) {
                switch (key) {
                case -199:
                case -1:
                case 50:
                    offsetY = -1;
                    break;
                case -299:
                case -2:
                case 56:
                    offsetY = 1;
                    break;
                case -3:
                case 52:
                    offsetX = -1;
                    break;
                case -4:
                case 54:
                    offsetX = 1;
                    break;
                case -5:
                case -6:
                case  53:
                case -599:
                case -699:
                    key = Integer.MIN_VALUE;
                    view.keyHandled    = true;
                    // kind and labelId come from data bits 24-31 and 32-47 of the label under the
                    // cursor.
                    int kind = p >= 0 ? (int) (data[p] >> 24 ) & 0x000000FF : -1;
                    int labelId  = p >= 0 ? (int) (data[p] >> 32 & 0x0000FFFF) : -1;
                    // Kinds 0 and 2 go straight to handleAction; any other label opens the menu,
                    // made of its title text, images 19 and 20 and a type 4 controller that owns
                    // them through links.
                    switch (kind) {
                    case 0:
                        canvas.handleAction(4, labelId);
                        break;
                    case 2:
                        canvas.handleAction(9, labelId);
                        break;
                    default:
                        if(kind != -1) {
                            icon[slot] = -1;
                            int target = p;
                            int a = -1;
                            if(!this.menuOpen) {
                                this.menuOpen = true;
                                if(target != -1) {
                                    a = addSprite(this.defaultFlags, (byte) 1, view.centerX, view.centerY - images[19].getHeight() / 2 - 5, 0, (byte) 4);
                                    // The title reuses the label's text index from the low byte of
                                    // its data, so this sprite is type 1 and removeSprite leaves
                                    // that text in place.
                                    icon[a] = (int) ((1 << 16) | (0x0000000000000FFL & data[target]));
                                    alignSprite(a, 13);
                                }
                                int c = addSprite(this.defaultFlags, (byte) 1, view.centerX, view.centerY, 0, (byte) 4);
                                icon[c] = 19;
                                alignSprite(c, 9);
                                int d = addSprite(this.defaultFlags, (byte) 1, view.centerX + 1, view.centerY, 0, (byte) 6);
                                icon[d] = 20;
                                alignSprite(d, 9);
                                byte[] l = a != -1 ? new byte[]{(byte) a, (byte) c, (byte) d} : new byte[]{(byte) c, (byte) d};
                                // The controller keeps the label slot in data bits 8-15, where
                                // handleTouch reads it.
                                int s = addSprite(this.defaultFlags, (byte) 4, view.centerX, view.centerY, ((target & 0x0000000000000FFL) << 8), (byte) 5);
                                links[s] = l;
                                // key is set to -1 for this call, so handleTouch preselects
                                // choice 3, and is then restored.
                                int savedKey = key;
                                key = -1;
                                handleTouch(s);
                                key = savedKey;
                            }
                        }
                        break;
                    }
                    break;
                case 35:
                case 42:
                    icon[selectedIndex] = -1;
                    buildMenu(-1);
                    GameMidlet.slotMasks = GameMidlet.slotStates;
                    view.keyHandled = true;
                    break;
                default:
                    break;
                }
            }
        }
        // The speed changes only while its magnitude stays at most 5.
        if(Math.abs(scrollX + offsetX) <= 5) {
            scrollX += offsetX;
        }
        if(Math.abs(scrollY + offsetY) <= 5) {
            scrollY += offsetY;
        }
        this.xs[slot] += this.scrollX;
        this.ys[slot] += this.scrollY;
        // Leaving the scene clamps the position to the last valid pixel and stops motion on that
        // axis: with sceneWidth 240, x 238 and speed 5, the cursor ends at x 239 with scrollX 0.
        if(this.xs[slot] < 0 || this.xs[slot] >= canvas.sceneWidth) {
            this.xs[slot] = Math.min(canvas.sceneWidth - 1, Math.max(0, this.xs[slot]));
            this.scrollX = 0;
        }
        if(this.ys[slot] < 0 || this.ys[slot] >= canvas.sceneHeight) {
            this.ys[slot] = Math.min(canvas.sceneHeight - 1, Math.max(0, this.ys[slot]));
            this.scrollY = 0;
        }
        if (icon[slot] != -1 || reshow != 0) {
            int previous = p;
            int kind = (p = findSpriteAt(slot)) != -1 ? (int) (data[p] >> 24) & 0x000000FF : -1;
            // The icon changes only when the label under the cursor changed or on reshow: 17 over
            // kinds 1 to 3, 18 centred above the point over kind 0, and 16 over no label.
            if(reshow != 0 || previous != p) {
                switch (kind) {
                case 1:
                case 2:
                case 3:
                    this.icon[slot] = 17;
                    setOffset(slot, 3, 2);
                    break;
                case 0:
                    this.icon[slot] = 18;
                    alignSprite(slot, 13);
                    break;
                default:
                    this.icon[slot] = 16;
                    setOffset(slot, 5, 3);
                    break;
                }
            }
        }
        this.data[slot] = ((this.scrollX & 0x000000FF) | ((this.scrollY & 0x000000FF) << 8) | ((p & 0x000000FF) << 16));
        if (canvas.transition == 5) {
            this.icon[slot] = -1;
        }
    }

    /**
     * Adds a hit-testable label on layer 0 whose data packs the text index, box size, kind and id;
     * when the text table is full, masking -1 stores text index 255.
     */
    public final int addLabel(String text, int id, int kind, int x, int y, int width, int height) {
        int textIndex = 0xFF & addText(text);
        long meta = textIndex | width << 8 | height << 16 | (long) kind << 24 | (long) id << 32;
        return addSprite(this.defaultFlags, (byte) 3, x, y, meta, (byte) 0);
    }

    /**
     * Runs the menu controller: direction keys choose action 3, 1 or 2 and move the marker, a
     * select key closes the menu after acting on the choice, and -7 or -799 closes it without
     * acting.
     */
    final void handleTouch(int slot) {
        // low byte of the data holds the chosen action, 0 when none is chosen yet
        int choice = (int) (data[slot] & 0x00000000000000FFL);
        // Icon 21 is set the first time a choice is made; until then the controller has no icon
        // and draws nothing.
        boolean firstChoice = choice == 0;
        if(key != Integer.MIN_VALUE && !canvas.dialogOpen) {
            switch (key) {
            case -799:
            case -7:
                markDirty(slot);
                break;
            case -599:
            case -699:
            case -6:
            case -5:
            case 53:
                if(choice != 0) {
                    int t = (int) (data[slot] >> 8 & 0x00000000000000FFL);
                    // Target slot 0xFF means no label and gives id -1; otherwise the id is the
                    // label's data bits 32-47.
                    t = t == 0xFF ? -1 : (int) (data[t] >> 32 & 0x000000000000FFFF);
                    // Choice 2 opens the focus view instead of calling handleAction.
                    if(choice == 2) {
                        buildMenu(t);
                        GameMidlet.slotMasks = GameMidlet.slotFlags;
                        markDirty(slot);
                        break;
                    }
                    canvas.handleAction(choice, t);
                }
                markDirty(slot);
                break;
            case -199:
            case -1:
            case 50:
                choice = 3;
                setOffset(slot, 7, 21);
                break;
            case -4:
            case 54:
                choice = 1;
                setOffset(slot, -8, -3);
                break;
            case -3:
            case 52:
                choice = 2;
                setOffset(slot, 23, -3);
                break;
            default:
                break;
            }
            this.view.keyHandled = true;
        }
        if(firstChoice && choice != 0) {
            icon[slot] = 21;
        }
        // Keeps the target slot in bits 8-15 and stores the choice in bits 0-7.
        this.data[slot] = (this.data[slot] & 0xFF00L) | (choice & 0xFF);
    }

    /**
     * Builds the focus view once, for the first kind with a non-zero progress flag: a background,
     * a focus sprite drawn from cursorImages, a sprite at (+15, -15) and a text sprite. The three
     * extra sprites are linked to the focus sprite, so flushing it removes them too; with no flag
     * set nothing is built.
     */
    private void buildMenu(int labelId) {
        if(focus == -1) {
            focusKind = 0;
            boolean none = true;
            for (int i = 0; i < GameMidlet.progressFlags.length; i++) {
                if(GameMidlet.progressFlags[i] != 0) {
                    focusKind = (byte) i;
                    none = false;
                    break;
                }
            }
            if(none) {
                return;
            }
            int background = addSprite(this.defaultFlags, (byte) 1, view.centerX, view.centerY, 0, (byte) 4);
            icon[background] = 22;
            alignSprite(background, 9);
            // labelId goes into the low bits of data, so a labelId of -1 fills every bit.
            focus = addSprite(this.defaultFlags, (byte) 7, view.centerX, view.centerY, labelId, (byte) 5);
            icon[focus] = 0x30000 | GameMidlet.slotImages[focusKind];
            alignSprite(focus, 9);
            int i = addSprite(this.defaultFlags, (byte) 1, view.centerX + 15, view.centerY - 15, 0, (byte) 6);
            // Type 5 draws like type 1 but owns its text entry, so removeSprite frees it.
            int j = addSprite(this.defaultFlags, (byte) 5, view.centerX, view.centerY - 12 - this.fontHeight, 0, (byte) 5);
            icon[j] = 0x10000 | addText("");
            links[focus] = new byte[]{(byte) i, (byte) j, (byte) background};
            refreshLabel(focusKind);
        }
    }

    /**
     * Positive kinds map to odd ids, 1 to 0x501 and 2 to 0x503; the OR acts as addition while kind
     * << 1 stays below 0x100.
     */
    public final static int textIdFor(int kind) {
        // Text id from kind: 0 gives 0x500, and kind 3 gives 0x505.
        int o = 0x00000500 | (kind << 1);
        return kind > 0 ? o - 1 : o;
    }

    /**
     * Updates the text of the focus sprite's second link, and only for the kind being shown; kind
     * 5 appends the count from progressFlags, as in "name (3)".
     */
    public final void refreshLabel(byte type) {
        if(focus == -1 || focusKind != type) {
            return;
        }
        int showCount;
        switch (focusKind) {
        case 5:
            showCount = 1;
            break;
        default:
            showCount = 0;
            break;
        }
        int j = links[focus][1];
        int k = icon[j] & 0xFFFF;
        String name = canvas.getText(textIdFor(focusKind));
        // This compares references, not contents: a newly built count string never equals name, so
        // it is rebuilt and realigned on every call.
        if(texts[k] != name) {
            if(showCount != 0) {
                String countText = Integer.toString(GameMidlet.progressFlags[focusKind]);
                texts[k] = new StringBuffer().append(name).append(" (").append(countText).append(")").toString();
            } else {
                texts[k] = name;
            }
            // Realigns the text so it stays centred with its bottom on the sprite's y.
            alignSprite(j, 13);
        }
    }
}
