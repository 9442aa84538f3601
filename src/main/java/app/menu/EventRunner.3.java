package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xxl.Main;
import xxl.constants.Constants;
import app.game.screen.GameCanvas;
import app.world.AnimatedSprite;
import app.world.Creature;
import app.world.Trap;
import app.world.Walker;
import app.world.WorldMap;

public final class EventRunner implements Constants {
    public GameCanvas renderer;
    public Vector actors;
    public short[] gridSizes;
    public String label;
    public byte[] flags;
    public byte[] tileSize = new byte[]{16, 16};
    public int[] bounds3;
    public short[] cellTable;
    public short[][] tileMap;
    public String[][] labels;
    public int[][] commands;
    public int[][] grid;
    public short[] cameraData;
    public byte alpha = 127;
    private short[] bounds;
    private short[] clipRect;
    private boolean initialized = true;
    private static byte[][] cacheBytes;
    public static short[][] cachedLayers;
    private static byte[][] altCache;
    private static boolean[] visitedMaps;
    public int[] counters = new int[5];
    public int selected = -1;
    public int frameDelay = 60;
    public long timestamp = 0L;
    public WorldMap player;
    public Vector entities;
    public Vector effects;
    public Vector deals;
    private static byte[][] directions = new byte[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    public boolean dirty;
    public Vector pendingEvents;
    public int count;
    public byte choice;
    public boolean allowStep;
    public boolean allowTurn;
    public boolean allowAction;
    private int fixedCount;
    private String[] history;
    private int msgHead;
    private int colCount;
    private int[] msgY;
    private Image backBuffer;
    private boolean bufferReady;
    private short bufferWidth;
    private short bufferHeight;
    private short stepX;
    private short stepY;
    private short halfTileW;
    private short halfHeight;
    private int drawCount;
    private int scanIndex;
    private int buyIndex;
    private Image cloudImage;
    private int[][] cloudGrid;
    public Vector clouds;
    private static int frameTick = 0;
    private short[] cellCache;
    private short[] armors;
    private short[] layouts;
    private short[] smoke;
    public short[] bounds2;
    public short[] highBounds;
    private short[] pathStepsX;
    private short[] pathStepsY;
    public int targetState;
    public boolean busy;
    public boolean forced;
    public boolean clearScreen;

    /**
     * Marks slot n (1-based) as used in the count bit mask, so n must be 1..32; n=1 sets bit 0.
     * When n2 is 0, n3 picks which one of step, turn or action is locked; any other n2 clears the
     * choice to -1 and leaves the three permissions unchanged.
     */
    private void setLockState(int n, int n2, int n3) {
        this.count |= 1 << n - 1;
        if (n2 == 0) {
            this.choice = (byte) n3;
            if (n3 == 0) {
                this.allowStep = false;
                this.allowTurn = true;
                this.allowAction = true;
            } else if (n3 == 1) {
                this.allowStep = true;
                this.allowTurn = false;
                this.allowAction = true;
            } else if (n3 == 2) {
                this.allowStep = true;
                this.allowTurn = true;
                this.allowAction = false;
            }
        } else {
            this.choice = -1;
        }
    }

    /**
     * Each entry packs a source in bits 28-31 and an id in bits 24-27, where id 0 matches any id.
     * Only the first entry matching both decides the result, and it counts only when its source is
     * 1 or 4; ids of 16 or more can never match a 4-bit field.
     */
    public static boolean containsEntry(int[] array, int from, int id) {
        if (array == null || id >= 16) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < array.length; ++i) {
            int field14 = (array[i] >> 28) & 0xF;
            int field24 = (array[i] >> 24) & 0xF;
            // A source match with a different non-zero id is skipped, so a later entry can still
            // match.
            if (field14 != from || field24 != 0 && field24 != id) continue;
            if (from == 4 || from == 1) found = true;
            break;
        }
        return found;
    }

    /**
     * Returns false, shows the message box and leaves the current scene state unchanged when the
     * page for level n fails to load. A negative n2 keeps the player's position and only rebinds
     * its graphics to the level's first tile group.
     */
    private boolean enterLevel(int n, int n2, int n3, int n4) {
        if (!this.renderer.loadPage(n, this, true)) {
            String[] arrstring = new String[]{new StringBuffer().append("").append(n).toString()};
            this.renderer.showBox(GameCanvas.formatTemplate(this.renderer.texts[9], arrstring), null, 1, 8);
            this.initialized = true;
            return false;
        }
        // Scales the level's base tile width to a 24-pixel grid per projection type; a base of 44
        // in type 2 gives 44*24/44 = 24. Only the default case takes width and height separately
        // from flags 10 and 11.
        switch (this.flags[0]) {
            case 2: {
                this.tileSize[0] = this.tileSize[1] = (byte) (this.flags[10] * 24 / 44);
                break;
            }
            case 3: {
                this.tileSize[0] = this.tileSize[1] = (byte) (this.flags[10] * 24 / 42);
                break;
            }
            case 4: {
                this.tileSize[0] = this.tileSize[1] = (byte) (this.flags[10] * 24 / 33);
                break;
            }
            case 5: {
                this.tileSize[0] = this.tileSize[1] = this.flags[10];
                break;
            }
            default: {
                this.tileSize[0] = this.flags[10];
                this.tileSize[1] = this.flags[11];
            }
        }
        this.statValue(2, n, true);
        this.counters[2] = 0;
        // The player is only placed and given a state when the level defines at least one tile
        // group.
        if (this.tileMap[1].length > 0) {
            short s = this.tileMap[1][0];
            if (n2 >= 0) {
                this.player.place(n2, n3, s, 0, 2);
            } else {
                this.player.animations = this.renderer.tileGroups[s];
                this.player.key = this.renderer.keys[s];
                this.player.initFrames();
            }
            if (this.player.getFlightLevel() == 2) {
                this.player.setState(n4, 7);
            } else {
                this.player.setState(n4, 0);
            }
        }
        // Per-level lists are emptied before the grid spawns new entities, so nothing from the
        // previous level survives.
        this.entities.removeAllElements();
        this.effects.removeAllElements();
        this.deals.removeAllElements();
        Messages.reset();
        if (this.history != null) {
            for (int i = 0; i < this.history.length; ++i) {
                this.history[i] = "";
            }
        }
        // The first visit to a map allocates per-command caches, with every cacheBytes entry set
        // to 1. Later visits reuse the stored values, so state kept there persists across
        // re-entry.
        if (!visitedMaps[n]) {
            visitedMaps[n] = true;
            if (cacheBytes[n] == null) {
                cacheBytes[n] = new byte[this.commands.length];
                altCache[n] = new byte[this.commands.length];
                if (cachedLayers[n] == null) {
                    cachedLayers[n] = new short[this.commands.length];
                }
                for (int i = 0; i < cacheBytes[n].length; ++i) {
                    cacheBytes[n][i] = 1;
                }
            }
            if (this.dirty) {
                this.statValue(0, 0, true);
            } else {
                this.statValue(0, 2, true);
            }
        } else if (this.dirty) {
            this.statValue(0, 0, true);
        } else {
            this.statValue(0, 1, true);
            this.buyIndex = 0;
        }
        // n2, n3 and n4 are reused here as row, column and unit index; the original arguments are
        // no longer needed after the player is placed.
        for (n2 = 0; n2 < this.grid.length; ++n2) {
            for (n3 = 0; n3 < this.grid[n2].length; ++n3) {
                // Each grid cell packs a unit index and a trap index at bit offsets flags[3] and
                // flags[4]; 0 means none, and unit indices are 1-based into tileMap[1].
                n4 = (this.grid[n2][n3] >> this.flags[3]) & this.bounds3[2];
                int n5 = (this.grid[n2][n3] >> this.flags[4]) & this.bounds3[3];
                if (n4 <= 0 && n5 <= 0) continue;
                Creature creature = null;
                if (n4 > 0) {
                    short s = this.tileMap[1][n4 - 1];
                    int key = this.renderer.keys[s];
                    // Sprites whose key holds a kind of 21 or more in bits 4-9 become full
                    // creatures; lower kinds use the lighter animated sprite.
                    if ((key >> 4 & 0x3F) >= 21) {
                        creature = new Creature(this, 0, 0);
                    } else {
                        creature = new AnimatedSprite(this, 0, 0);
                    }
                    creature.place(n3, n2, s, n5, 2);
                    this.entities.addElement(creature);
                    this.addSorted(creature);
                }
                if (n5 <= 0) continue;
                Creature trapActor = new Creature(this, 0, 0);
                trapActor.place(n3, n2, -1, n5, 3);
                this.entities.addElement(trapActor);
                // A trap on an otherwise empty cell stays active while its cache byte is below 16.
                // Once it reaches 16, or when a unit shares the cell, the trap is removed right
                // after being added.
                if (creature == null && cacheBytes[n][n5] < 16) continue;
                trapActor.remove();
            }
        }
        // Entities added up to here are the level's fixed set; anything appended later sits beyond
        // fixedCount.
        this.fixedCount = this.entities.size();
        this.bufferReady = false;
        this.clouds = null;
        // Levels 28-42 and 18-27 use different cloud layers; other levels get none because clouds
        // was just cleared.
        if (n > 27 && n < 43) {
            this.loadCloudImage(0);
        }
        if (n > 17 && n < 28) {
            this.loadCloudImage(1);
        }
        if (!(this.label == null || this.label.equals("") || this.player.getFlightLevel() != 2)) {
            this.player.setFlightMode(1);
        }
        return true;
    }

    /**
     * Writes into a 10-slot ring buffer of history lines, keeping only the first wrapped line of
     * the message. colCount trails msgHead as the index of the newest entry.
     */
    public void addMessage(String string) {
        String[] arrstring = null;
        arrstring = this.renderer.wrapTextWithMarkup(this.renderer.stripMarkup(string), '|', Main.screenWidth);
        this.msgY[this.msgHead] = 0;
        // When the previous entry has not yet scrolled a line plus 5 pixels, the new one starts
        // offset above it so the two do not overlap.
        if (this.msgY[this.colCount] < this.renderer.lineHeight + 5) {
            this.msgY[this.msgHead] = - this.renderer.lineHeight + 5;
        }
        this.history[this.msgHead] = arrstring[0];
        if (this.msgHead < 9) {
            this.colCount = this.msgHead++;
        } else {
            this.colCount = this.msgHead;
            this.msgHead = 0;
        }
    }

    /**
     * Returns the creature or player hit at screen point (n, n2), or the given creature when the
     * probe leaves the map or touches a blocking tile. It returns null when nothing is hit; n3, n4
     * and bl do not affect the result.
     */
    public Creature findTarget(int n, int n2, int n3, int n4, Creature creature, boolean bl) {
        short[] arrs = this.screenToIso(n, n2, null, false);
        short s = arrs[0];
        short s2 = arrs[1];
        int col = arrs[0] / this.tileSize[0];
        int row = arrs[1] / this.tileSize[1];
        // 16x16 hit box around the probed point
        short[] box = new short[]{(short)(arrs[0] - 8), (short)(arrs[1] - 8), (short)(arrs[0] + 8), (short)(arrs[1] + 8)};
        // The 16x16 box must lie fully inside the map's pixel area; partly outside counts as
        // blocked.
        if (box[0] < 0 || box[1] < 0 || box[2] >= this.cameraData[10] * this.tileSize[0] || box[3] >= this.cameraData[11] * this.tileSize[1]) {
            return creature;
        }
        // Only the player's probe picks up items from deals and fires touch triggers; other
        // creatures only test against the player.
        if (creature == this.player) {
            Creature creature3;
            for (int i = 0; i < this.deals.size(); ++i) {
                creature3 = (Creature)this.deals.elementAt(i);
                if (creature3 == creature || creature3.animations == null || creature3.state[5] != 255 || !creature3.hitTest(box)) continue;
                int[] arrn = new int[]{0, 0, 0, 0, 0, 0, 0};
                int count = this.player.readItemField(creature3.stats[5], 1, (String[])null);
                // Items whose field 1 is 1 to 6 get random extra stats; others are added with all
                // zeros.
                if (count < 7 && count > 0) {
                    this.player.readItemField(creature3.stats[5], 16, (String[])null);
                    arrn = Creature.randomStats();
                }
                if (this.player.addItem(creature3.stats[5], (short)0, (short)arrn[0], (short)0, (short)arrn[1], (short)arrn[2], (short)arrn[3], (short)arrn[4], (short)arrn[5], (short)arrn[6])) {
                    String[] arrstring = new String[]{""};
                    this.player.readItemField(creature3.stats[5], 0, arrstring);
                    Messages.push(new StringBuffer().append("\u83b7\u5f97").append(arrstring[0]).toString());
                    creature3.remove();
                    continue;
                }
                ((Trap)creature3).active = false;
                Messages.push("\u80cc\u5305\u5df2\u6ee1");
            }
            for (int i = 0; i < this.entities.size(); ++i) {
                creature3 = (Creature)this.entities.elementAt(i);
                if (creature3 == creature || creature3.getKind() >= 36 || !creature3.hitTest(box)) continue;
                if (creature3.animations != null) {
                    return creature3;
                }
                // Invisible entities (no animations) matter only when they carry trigger 4, which
                // queues an event and returns the entity as hit.
                if (!creature3.hasTrigger(4)) continue;
                Actor actor = new Actor(creature3.stats[7], 4, this.cellValue(-1, creature3.stats[7], 0, false), creature3);
                this.pendingEvents.addElement(actor);
                this.statValue(0, 13, true);
                return creature3;
            }
        } else if (this.player.hitTest(box)) {
            return this.player;
        }
        byte halfW = (byte)(this.tileSize[0] >> 1);
        byte halfH = (byte)(this.tileSize[1] >> 1);
        // Offsets from the tile centre choose which 2x2 block of neighbouring tiles around the
        // point gets tested.
        int offX = s - (col * this.tileSize[0] + halfW);
        int offY = s2 - (row * this.tileSize[1] + halfH);
        int dCol = -1;
        int dRow = -1;
        int left = (col - 1) * this.tileSize[0];
        int top = (row - 1) * this.tileSize[1];
        if (offX > 0) {
            ++dCol;
            left += this.tileSize[0];
        }
        if (offY > 0) {
            ++dRow;
            top += this.tileSize[1];
        }
        // corner offsets of the four quarter cells of a tile
        byte[][] arrby = new byte[][]{{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                int cellX = col + dCol + j;
                int cellY;
                if (cellX < 0 || cellX >= this.cameraData[10] || (cellY = row + dRow + i) < 0 || cellY >= this.cameraData[11]) continue;
                short[] cellRect = new short[]{(short)(left + j * this.tileSize[0]), (short)top, 0, 0};
                cellRect[2] = (short)(cellRect[0] + this.tileSize[0]);
                cellRect[3] = (short)(cellRect[1] + this.tileSize[1]);
                if (!GameCanvas.rectsOverlap(box, cellRect)) continue;
                // Tile values are shifted left by one, so a raw value of 1 gives 2; values below 2
                // mean no tile and block movement.
                int tile = ((this.grid[cellY][cellX] >> this.flags[1]) & this.bounds3[0]) << 1;
                if (tile < 2) {
                    return creature;
                }
                // A mask of 15 means all four quarters are solid, and 0 means the tile is fully
                // open.
                if (this.cellTable[tile - 1] == 15) {
                    return creature;
                }
                if (this.cellTable[tile - 1] == 0) continue;
                for (int k = 0; k < 4; ++k) {
                    if ((this.cellTable[tile - 1] >> k & 1) == 0) continue;
                    // Each quarter's solid area is shrunk by 2 pixels per side, so a 16-pixel tile
                    // gives 4x4 blockers.
                    short[] partRect = new short[]{(short)(left + j * this.tileSize[0] + arrby[k][0] + 2), (short)(top + arrby[k][1] + 2), 0, 0};
                    partRect[2] = (short)(partRect[0] + halfW - 4);
                    partRect[3] = (short)(partRect[1] + halfH - 4);
                    if (GameCanvas.rectsOverlap(box, partRect)) {
                        return creature;
                    }
                }
            }
            top += this.tileSize[1];
        }
        return null;
    }

    /**
     * Returns true only for an existing tile whose low four quarter bits are all clear. Arguments
     * are column then row.
     */
    public boolean isBlocked(int n, int n2) {
        int n3 = ((this.grid[n2][n] >> this.flags[1]) & this.bounds3[0]) << 1;
        if (n3 < 2) {
            return false;
        }
        if ((this.cellTable[n3 - 1] & 0xF) == 0) {
            return true;
        }
        return false;
    }

    private void drawClippedImage(Graphics graphics, int dx, int dy, int sx, int sy, int drawX, int drawY) {
        if (graphics == null) {
            return;
        }
        graphics.setClip(drawX, drawY, sx, sy);
        graphics.drawImage(this.backBuffer, drawX - dx, drawY - dy, 0);
    }

    /**
     * Draws into the back buffer, which wraps: positions are taken modulo the buffer size, so
     * scrolling only redraws the newly exposed cells.
     */
    private void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        if (this.grid == null) {
            return;
        }
        int x = startCol * this.stepX % this.bufferWidth;
        int y = startRow * this.stepY % this.bufferHeight;
        for (int row = startRow; row <= endRow && row < this.grid.length; ++row) {
            int curX = x;
            for (int col = startCol; col <= endCol && col < this.grid[row].length; ++col) {
                int tileVal = ((this.grid[row][col] >> this.flags[1]) & this.bounds3[0]) << 1;
                if (tileVal > 0 && tileVal <= this.cellTable.length) {
                    // Uses the even index tileVal - 2, while collision reads the mask at tileVal -
                    // 1, so each tile occupies a pair of cellTable entries.
                    this.renderer.drawImageRegion(graphics, this.cellTable[tileVal - 2], curX + this.halfTileW, y + this.halfHeight, this.clipRect, 0, false);
                    this.drawCount++;
                } else {
                    graphics.setColor(0);
                    graphics.setClip(curX, y, 16, 16);
                    graphics.fillRect(curX, y, 16, 16);
                }
                curX += this.stepX;
                if (curX >= this.bufferWidth) {
                    curX -= this.bufferWidth;
                }
            }
            if ((y += this.stepY) >= this.bufferHeight) {
                y -= this.bufferHeight;
            }
        }
    }

    /**
     * Moves a point by distance steps along dir (0 down, 1 right, 2 up, 3 left in grid terms)
     * using projection factors scaled by flags[11]. The result goes into cameraData[0..1], which
     * is shared and overwritten by the next call.
     */
    public short[] projectTile(int x, int y, int distance, int dir) {
        int dx = distance * directions[dir][0];
        int dy = distance * directions[dir][1];
        int offsetX = dx * this.flags[6] / this.flags[11] + dy * this.flags[9] / this.flags[11];
        int offsetY = dy * this.flags[8] / this.flags[11] + -dx * this.flags[7] / this.flags[11];
        this.cameraData[0] = (short)(x + offsetX);
        this.cameraData[1] = (short)(y + offsetY);
        return this.cameraData;
    }

    public short[] isoToScreen(int x, int y, short[] buffer) {
        if (buffer == null) {
            buffer = this.cameraData;
        }
        buffer[0] = (short)(this.flags[6] * x + this.flags[9] * y);
        // The x axis is mirrored against the map width cameraData[10], so column 0 maps to the far
        // end.
        buffer[1] = (short)(this.flags[8] * y + this.flags[7] * (this.cameraData[10] - x - 1));
        if (this.flags[0] == 5) {
            buffer[0] += this.flags[10] >> 1;
        }
        buffer[0] += this.flags[10] >> 1;
        buffer[1] += this.flags[11] >> 1;
        return buffer;
    }

    /**
     * Inverse of isoToScreen, always written into cameraData and ignoring buffer. With flag false
     * the results are pixel positions scaled by tile size; with flag true they are cell indices,
     * and negative results become -1.
     */
    public short[] screenToIso(int x, int y, short[] buffer, boolean flag) {
        short[] out = this.cameraData;
        int projX = this.flags[7] * x + this.flags[6] * y - this.cameraData[10] * this.flags[7] * this.flags[6];
        int projY;
        if (!flag) {
            projX *= this.tileSize[1];
        }
        if (projX < 0 && flag) {
            out[1] = -1;
        } else {
            out[1] = (short)(projX / (this.flags[7] * this.flags[9] + this.flags[6] * this.flags[8]));
        }
        if (this.flags[0] == 5) {
            x -= this.flags[10] >> 1;
        }
        projY = this.flags[8] * x - this.flags[9] * y + this.flags[9] * this.flags[7] * this.cameraData[10];
        if (!flag) {
            projY *= this.tileSize[0];
        }
        if (projY < 0 && flag) {
            out[0] = -1;
        } else {
            out[0] = (short)(projY / (this.flags[6] * this.flags[8] + this.flags[9] * this.flags[7]));
        }
        return out;
    }

    /**
     * Centres the camera on (n, n2), clamped so the view never leaves the bounds. It returns false
     * without recomputing the visible range when the offset is unchanged and bl2 does not force
     * it.
     */
    public boolean scrollTo(int n, int n2, boolean bl, boolean bl2) {
        if (bl) {
            this.isoToScreen(n, n2, this.cameraData);
            n = this.cameraData[0];
            n2 = this.cameraData[1];
        }
        short s = this.cameraData[6];
        short s2 = this.cameraData[7];
        this.cameraData[6] = (short)((this.bounds[2] + this.bounds[0] >> 1) - n);
        if (this.cameraData[6] > this.bounds[0]) {
            this.cameraData[6] = this.bounds[0];
        }
        if (this.bounds[2] - this.cameraData[6] > this.cameraData[8]) {
            this.cameraData[6] = (short)(this.bounds[2] - this.cameraData[8]);
        }
        this.cameraData[7] = (short)((this.bounds[3] + this.bounds[1] >> 1) - n2);
        if (this.cameraData[7] > this.bounds[1]) {
            this.cameraData[7] = this.bounds[1];
        }
        if (this.bounds[3] - this.cameraData[7] > this.cameraData[9]) {
            this.cameraData[7] = (short)(this.bounds[3] - this.cameraData[9]);
        }
        if (!(bl2 || s != this.cameraData[6] || s2 != this.cameraData[7])) {
            this.cameraData[12] = (short)n;
            this.cameraData[13] = (short)n2;
            return false;
        }
        // Projection types 0 and 1 limit drawing to the visible cell range, rounded outward; other
        // types always cover the whole map.
        if (this.flags[0] < 2) {
            this.cameraData[2] = (short)((this.bounds[0] - this.cameraData[6]) / this.flags[10]);
            this.cameraData[4] = (short)((this.bounds[2] - this.cameraData[6] + this.flags[10] - 1) / this.flags[10]);
            this.cameraData[3] = (short)((this.bounds[1] - this.cameraData[7]) / this.flags[11]);
            this.cameraData[5] = (short)((this.bounds[3] - this.cameraData[7] + this.flags[11] - 1) / this.flags[11]);
            if (this.cameraData[2] < 0) {
                this.cameraData[2] = 0;
            }
            if (this.cameraData[3] < 0) {
                this.cameraData[3] = 0;
            }
            if (this.cameraData[5] > this.cameraData[11]) {
                this.cameraData[5] = this.cameraData[11];
            }
            if (this.cameraData[4] > this.cameraData[10]) {
                this.cameraData[4] = this.cameraData[10];
            }
        } else {
            this.cameraData[2] = this.cameraData[3] = 0;
            this.cameraData[4] = this.cameraData[10];
            this.cameraData[5] = this.cameraData[11];
        }
        this.cameraData[12] = (short)n;
        this.cameraData[13] = (short)n2;
        // Sets the bits that request a redraw.
        this.alpha = (byte)(this.alpha | 5);
        return true;
    }

    // Inserts the creature into the draw list, kept sorted by depth.
    public boolean addSorted(Creature creature) {
        // Player states at flight level 2 and anything outside the view are never drawn. Walkers
        // are appended unsorted, so they draw last.
        if (creature instanceof WorldMap && ((WorldMap)creature).getFlightLevel() == 2) {
            return false;
        }
        if (!creature.inRect(this.bounds)) {
            return false;
        }
        if (this.actors.size() == 0) {
            this.actors.addElement(creature);
            return true;
        }
        if (creature instanceof Walker) {
            this.actors.addElement(creature);
            return true;
        }
        int depth = creature.getDepth(this.flags[0]);
        int index = 0;
        int next = this.actors.size() - 1;
        int middle = (next + index) / 2;
        // Binary search keeps the list ordered by depth; equal depths insert after the found
        // match.
        if (depth <= ((Creature)this.actors.elementAt(index)).getDepth(this.flags[0])) {
            this.actors.insertElementAt(creature, index);
        } else if (depth < ((Creature)this.actors.elementAt(next)).getDepth(this.flags[0])) {
            while (next - index > 1) {
                int d2 = ((Creature)this.actors.elementAt(middle)).getDepth(this.flags[0]);
                if (depth == d2) {
                    index = middle;
                    break;
                }
                if (depth > d2) {
                    index = middle;
                } else {
                    next = middle;
                }
                middle = (index + next) / 2;
            }
            this.actors.insertElementAt(creature, index + 1);
        } else {
            this.actors.insertElementAt(creature, next + 1);
        }
        return true;
    }

    /**
     * Resumes from scanIndex across frames. Stops for good once an entity's cast(1) succeeds, or
     * pauses one entity after an event is queued so the event runs first.
     */
    private void updateScan(int arg) {
        for (int i = this.scanIndex; i < this.entities.size(); ++i) {
            if (((Creature)this.entities.elementAt(i)).cast(1)) {
                this.scanIndex = this.entities.size();
                break;
            }
            if (this.pendingEvents.size() > 0) {
                ++this.scanIndex;
                break;
            }
            this.scanIndex = i + 1;
        }
    }

    /**
     * Stops at the first sprite whose update returns true, so later sprites skip this tick.
     */
    private void notifySprites(int arg) {
        for (int i = 0; i < this.entities.size(); ++i) {
            if (!((Creature)this.entities.elementAt(i)).update(arg)) continue;
            return;
        }
        for (int i = 0; i < this.effects.size(); ++i) {
            if (!((Creature)this.effects.elementAt(i)).update(arg)) continue;
            return;
        }
        for (int i = 0; i < this.deals.size(); ++i) {
            if (!((Creature)this.deals.elementAt(i)).update(arg)) continue;
            return;
        }
    }

    /**
     * With forceNew, queues the event through the normal queue; otherwise it replaces labels and
     * commands with the renderer's global table and runs the event at once.
     */
    private void spawnSprite(int id, boolean forceNew) {
        int loc = this.statValue(1, 0, false);
        if (forceNew) {
            if (this.commands != null) {
                Actor actor = new Actor(0, id, this.cellValue(-1, 0, 0, false), null);
                this.pendingEvents.addElement(actor);
                this.statValue(0, 13, true);
            }
        } else {
            this.labels = new String[1][];
            this.commands = new int[1][];
            this.labels[0] = this.renderer.texts;
            this.commands[0] = this.renderer.layout;
            this.executeEvent(new Actor(0, id, loc, null));
        }
        ++this.buyIndex;
    }

    /**
     * Order matters: memory is released and collected before the menu resources load, so both sets
     * never reside at once.
     */
    public void unloadScene() {
        this.player.dispose();
        this.renderer.loading = true;
        this.renderer.setLoadProgress(2);
        this.backBuffer = null;
        this.renderer.detachScene(this);
        System.gc();
        this.renderer.setLoadProgress(20);
        this.renderer.loadResource(4, this.renderer.faceImages, false);
        this.renderer.setLoadProgress(60);
        this.renderer.loadResource(22, this.renderer.effectImages, false);
        this.renderer.freeResource(this.renderer.npcImages);
        for (int i = 0; i < this.renderer.monsterImages.length; ++i) {
            this.renderer.freeResource(this.renderer.monsterImages[i]);
        }
        this.renderer.freeResource(this.renderer.tileSheets);
        this.renderer.freeResource(this.renderer.shadowImages);
        this.renderer.freeResource(this.renderer.weaponImages);
        this.renderer.freeResource(this.renderer.objectImages);
        this.cellCache = null;
        this.armors = null;
        this.layouts = null;
        this.bounds2 = null;
        this.highBounds = null;
        this.smoke = null;
        this.pathStepsX = null;
        this.pathStepsY = null;
        System.gc();
        this.renderer.setLoadProgress(80);
        this.renderer.loadResource(6, this.renderer.itemImages, false);
        this.renderer.loadResource(7, this.renderer.skillImages, false);
        this.renderer.loadResource(5, this.renderer.panelImages, false);
        this.renderer.loadResource(0, this.renderer.mapImages, true);
        this.renderer.loading = false;
        this.renderer.setPhase((byte) 100);
        this.renderer.setLoadProgress(-1);
        this.buyIndex = 0;
        this.clearScreen = false;
        this.busy = false;
        this.forced = false;
        this.targetState = 0;
        this.cloudImage = null;
        this.cloudGrid = null;
        this.clouds = null;
    }

    private void handleInput(int dir, int action) {
        switch (action) {
            case 4: 
            case 6: {
                // Fires the guide step once when step 20 is done but 19 is not, resetting the page
                // and stopping the player.
                if (!Main.current.guide.isDone(19) && Main.current.guide.isDone(20)) {
                    this.alpha = 0;
                    this.renderer.page = 0;
                    this.player.stopMoving();
                    this.player.clearPath();
                    this.statValue(0, 14, true);
                    Main.current.guide.advance();
                }
                if (this.player.update(dir)) break;
                this.alpha = (byte)(this.alpha | 5);
                // Each lock choice limits only its own permission: step waits for the animation to
                // finish, turn for stats[9] to reach 0, and action for idle.
                if (this.choice == 0) {
                    this.allowStep = this.player.animDone || this.player.idle;
                } else {
                    this.allowStep = true;
                }
                if (this.choice == 1) {
                    this.allowTurn = this.player.stats[9] == 0;
                } else {
                    this.allowTurn = true;
                }
                if (this.choice == 2) {
                    this.allowAction = this.player.idle;
                    break;
                }
                this.allowAction = true;
                break;
            }
            case 14: {
                ++this.counters[3];
                this.handleKey(dir);
            }
        }
    }

}
