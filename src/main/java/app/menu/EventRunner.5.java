package app.menu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import xxl.Main;
import xxl.constants.Constants;
import xxl.engine.Renderer;
import app.world.Creature;
import xxl.world.Monster;
import app.world.Walker;
import app.world.WorldMap;

/**
 * Game logic container: map data, creature lists, player data, rendering
 * and save &amp; load routines.
 */
public final class EventRunner implements Constants {

    /**
     * Resource and drawing helper.
     */
    public Renderer renderer;

    /**
     * Player state.
     */
    public WorldMap player;

    /**
     * Current map data.
     */
    public short[][] tileMap;

    /**
     * Current map layout.
     */
    public int[][] grid;

    /**
     * Camera data; [6]/[7] hold the scroll offset.
     */
    public short[] cameraData;

    /**
     * Redraw flags, cleared after each frame.
     */
    public byte alpha = 127;

    /**
     * Battlefield square tile size.
     */
    public byte[] tileSize = { 16, 16 };

    /**
     * Creatures in drawing order.
     */
    public Vector actors;

    /**
     * All creatures of the current map.
     */
    public Vector creatures;

    public short[] values;

    public String text;

    /**
     * Bit masks used to decode map cells; [1] masks the tile index.
     */
    public int[] bounds3;

    /**
     * Active battlefield variables.<br><br>
     * <code>--</code>flags[2] = right shift applied to a map cell before
     * masking<br>
     * <code>--</code>flags[6] = x square tile diagonal<br>
     * <code>--</code>flags[7] = y square tile diagonal<br>
     * <code>--</code>flags[8] = y step per map row<br>
     * <code>--</code>flags[9] = x step per map row
     */
    public byte[] flags;

    /**
     * Drawing offset; [0]/[1] are the x/y translation of the battlefield.
     */
    private short[] bounds;

    /**
     * Back buffer clipping rectangle.<br><br>
     * <code>--</code> clipping[0/1] = x/y left corner offset of the clipping
     * rectangle<br>
     * <code>--</code> clipping[2/3] = x/y right corner offset of the clipping
     * rectangle
     */
    private short[] clipRect;

    /**
     * Saved boolean flags.
     */
    private static boolean[] boolFlags;

    /**
     * Active game indicators.
     */
    public int[] counters = new int[5];

    public byte mode2 = 0;

    public int frameDelay = 60;

    /**
     * While true, nothing is rendered.
     */
    private boolean active = true;

    /**
     * Cleared once a game is loaded or reset.
     */
    private boolean initialized = true;

    /**
     * Per-map byte cells, created on demand.
     */
    private static byte[][] cacheBytes;

    /**
     * Per-map short cells.
     */
    public static short[][] cachedLayers;

    /**
     * Further per-map byte data, saved with the game.
     */
    private static byte[][] altCache;

    /**
     * Bit mask of pending events.
     */
    public int count;

    public boolean completed;

    public boolean confirming;

    public byte choice;

    public boolean allowTurn;

    private int level;

    /**
     * Number of leading creatures that are saved without a type byte.
     */
    private int fixedCount;

    /**
     * Double buffered battlefield image.
     */
    private Image backBuffer;

    private Graphics bufferGraphics;
    private boolean bufferReady;
    private int lastCol, lastRight, lastRow, lastBottom;

    /**
     * Double buffered image size.
     */
    private short bufferWidth, bufferHeight;

    /**
     * Battlefield square tile size.
     */
    private short stepX, stepY, halfTileW, halfHeight;

    /**
     * Scratch values shared by the rendering routines.
     */
    private int firstCol, firstRow, endCol, endRow, bonusCount, lostCount, bufOffX, bufEndX, bufOffY, bufEndY, colsOnScreen, maxQuantity;

    private int drawCount;

    /**
     * Height of the black bars drawn at the top and bottom of the screen.
     */
    private static int frameCounter = 0;

    private boolean dialogOpen;

    /**
     * Sprite drawn centered on the screen when set.
     */
    private short[] currentFrames;

    private int frameCounter2;

    public Vector clouds;

    private static int errorCount = 0;

    /**
     * Battle bar rect.
     */
    private short[] barBounds;

    /**
     * Frame of the flash effect.
     */
    private int flashStep;

    /**
     * Plays the flash effect when set.
     */
    public boolean flashing;

    /**
     * If true, the screen is filled with white once.
     */
    public boolean clearScreen;

    private static int saveStatus = 0;

    /**
     * Icon frame shown in the middle of the screen; -1 hides it.
     */
    private int dirIndex;

    private boolean busy2;

    /**
     * Returns the first pending event below 21 whose quest is done, or else
     * the last pending event from 21 to 25 for which one of its two quests is
     * done; -1 if there is none.
     */
    private int findReadyEvent() {
        int result = -1;
        // Bits 0 to 20 return at the first match, so the lowest ready bit wins. Bits 21 to 25 only
        // overwrite result and the scan goes on, so the highest ready bit among them is the one
        // returned. Any ready bit below 21 takes priority over all of them.
        for (int bit = 0; bit < 26; bit++) {
            int set;
            if ((set = count >> bit & 1) == 1) {
                if (bit < 21) {
                    if (Main.instance.quests.isDone(bit)) {
                        return bit;
                    }
                } else {
                    // Each of events 21 to 25 is ready when either of its two quests is done. For
                    // example, event 21 needs quest 12 or quest 5.
                    switch (bit) {
                        case 21:
                            if (!Main.instance.quests.isDone(12) && !Main.instance.quests.isDone(5)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 22:
                            if (!Main.instance.quests.isDone(13) && !Main.instance.quests.isDone(2)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 23:
                            if (!Main.instance.quests.isDone(14) && !Main.instance.quests.isDone(8)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 24:
                            if (!Main.instance.quests.isDone(15) && !Main.instance.quests.isDone(4)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 25:
                            if (!Main.instance.quests.isDone(16) && !Main.instance.quests.isDone(6)) {
                                break;
                            }
                            result = bit;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears all cached map data, counters and flags.
     */
    public final boolean clearProgress() {
        for (int i = 0; i < cacheBytes.length; i++) {
            cacheBytes[i] = null;
        }
        for (int i = 0; i < altCache.length; i++) {
            altCache[i] = null;
        }
        for (int i = 0; i < cachedLayers.length; i++) {
            cachedLayers[i] = null;
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < boolFlags.length; i++) {
            boolFlags[i] = false;
        }
        player.clear();
        initialized = false;
        return true;
    }

    /**
     * Writes the current game into the "xxl_game" record store.
     */
    private boolean saveGame(int slot) {
        if (grid == null) {
            return false;
        }
        boolean saved = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            try {
                // The field order written here must match the order read back in loadGame. Any
                // field added, removed or reordered here must be changed there too, or every later
                // field is read from the wrong position.
                Renderer.writeArray(out, counters, 1);
                Renderer.writeArray(out, boolFlags, 4);
                // Each cache slot is written as a length byte followed by its cells. A length of 0
                // marks an empty slot, so loading puts null back into it.
                for (int index = 0; index < cacheBytes.length; index++) {
                    if (cacheBytes[index] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(cacheBytes[index].length);
                        out.write(cacheBytes[index]);
                    }
                }
                for (int index = 0; index < cachedLayers.length; index++) {
                    if (cachedLayers[index] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(cachedLayers[index].length);
                        // This length byte only marks the slot as present. The array written by
                        // writeArray is read back by readArray, not by this count.
                        Renderer.writeArray(out, cachedLayers[index], 2);
                    }
                }
                for (int index = 0; index < altCache.length; index++) {
                    if (altCache[index] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(altCache[index].length);
                        out.write(altCache[index]);
                    }
                }
                player.write(out);
                out.writeInt(this.creatures.size());
                // The leading fixedCount creatures are written without a type byte. Loading reads
                // them into the creatures that loadLevel has already built for the map.
                for (int index = 0; index < this.fixedCount; index++) {
                    ((Creature) this.creatures.elementAt(index)).write(out);
                }
                // Creatures past fixedCount are the ones loadGame must rebuild, and it uses the
                // type byte to choose the class.
                for (int index = this.fixedCount; index < this.creatures.size(); index++) {
                    Creature creature;
                    if (!((creature = (Creature) this.creatures.elementAt(index)) instanceof Walker)) {
                        out.writeByte(creature.getType());
                        creature.write(out);
                    }
                    // These three static flags are written after every extra creature, not once.
                    // Loading reads them back per creature, and the last value read is the one
                    // that stays.
                    out.writeBoolean(Creature.rageActive);
                    out.writeBoolean(Creature.furyActive);
                    out.writeBoolean(Creature.frenzyActive);
                }
                for (int index = 0; index < Constants.GAME_VARS.length; index++) {
                    out.writeInt(Constants.GAME_VARS[index]);
                }
                out.writeInt(count);
                out.writeBoolean(confirming);
                out.writeByte(choice);
                out.writeBoolean(completed);
                out.writeInt(level);
                // The old store is deleted before the new one is created, so the store never holds
                // more than the one record that loadGame reads. If no store exists yet, the delete
                // throws, and the inner catch swallows that so the save still goes ahead.
                RecordStore.deleteRecordStore("xxl_game");
            } catch (Exception e) {}
            out.close();
            byte[] data = stream.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("xxl_game", true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {}
        // saveStatus is set whether or not the write succeeded. Only the return value tells the
        // two cases apart.
        saveStatus = 1;
        return saved;
    }

    /**
     * Loads the saved game (source 0) or the saved statistics (source 1).
     */
    public final boolean loadGame(int source) {
        renderer.attach(this);
        boolean loaded = false;
        if (source == 0) {
            resetWorld();
        }
        try {
            // Setting active makes render draw nothing while the world is being rebuilt.
            active = true;
            // Source 0 reads the full game and source 1 reads the statistics store. Both stores
            // share the layout up to the player block.
            RecordStore store = RecordStore.openRecordStore(source == 0 ? "xxl_game" : "xxl_gamestat", true);
            int recordId = 1;
            // Record ids start at 1. Deleted or empty ids are skipped, and the loop stops after
            // the first record that has data.
            while (recordId < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
                    recordId++;
                    continue;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream in = new DataInputStream(stream);
                try {
                    counters = (int[]) Renderer.readArray(in, 0, 1);
                    boolFlags = (boolean[]) Renderer.readArray(in, 0, 4);
                    for (int index = 0; index < cacheBytes.length; index++) {
                        byte length;
                        if ((length = in.readByte()) == 0) {
                            cacheBytes[index] = null;
                        } else {
                            cacheBytes[index] = new byte[length];
                            in.read(cacheBytes[index]);
                        }
                    }
                    for (int index = 0; index < cachedLayers.length; index++) {
                        byte length;
                        if ((length = in.readByte()) == 0) {
                            cachedLayers[index] = null;
                        } else {
                            // The length byte is only checked for zero. readArray reads the
                            // array's own length from the stream.
                            cachedLayers[index] = (short[]) Renderer.readArray(in, 0, 2);
                        }
                    }
                    for (int index = 0; index < altCache.length; index++) {
                        byte length;
                        if ((length = in.readByte()) == 0) {
                            altCache[index] = null;
                        } else {
                            altCache[index] = new byte[length];
                            in.read(altCache[index]);
                        }
                    }
                    if (source == 0) {
                        player.read(in);
                    } else if (source == 1) {
                        player.readStats(in);
                    }
                    // total counts every saved creature, including the ones that loadLevel creates
                    // again for the map.
                    int total = in.readInt();
                    // The map must be loaded first, because the creature data that follows is read
                    // into the creatures loadLevel builds. If loadLevel fails, the creature block
                    // is never read, and the fields after it are read from the wrong place.
                    if (loadLevel(statValue(2, 0, false), -1, -1, 0)) {
                        for (int index = 0; index < this.creatures.size(); index++) {
                            ((Creature) this.creatures.elementAt(index)).read(in);
                        }
                        for (int index = this.creatures.size(); index < total; index++) {
                            byte type;
                            Creature creature;
                            // Type 21 and above is rebuilt as a plain Creature, and anything lower
                            // as a Monster.
                            if ((type = in.readByte()) >= 21) {
                                creature = new Creature(this, 0, 0);
                            } else {
                                creature = new Monster(this, 0, 0);
                            }
                            creature.read(in);
                            // Position and facing come from the data just read, so place has to
                            // run after read.
                            creature.place(creature.stats[0], creature.stats[1], creature.baseStats[6], creature.stats[7], creature.stats[11]);
                            // Animation is restored for every creature except those whose stats[9]
                            // is 4.
                            if (creature.stats[9] != 4) {
                                creature.setAnimation(creature.stats[8], 0);
                            }
                            this.creatures.addElement(creature);
                            register(creature);
                            Creature.rageActive = in.readBoolean();
                            Creature.furyActive = in.readBoolean();
                            Creature.frenzyActive = in.readBoolean();
                        }
                        scrollTo(player.position[0], player.position[1], false, true);
                        statValue(0, 3, true);
                        loaded = true;
                        initialized = false;
                    }
                    // Only a full game carries GAME_VARS. A statistics record goes straight on to
                    // the event fields.
                    if (source == 0) {
                        for (int index = 0; index < Constants.GAME_VARS.length; index++) {
                            Constants.GAME_VARS[index] = in.readInt();
                        }
                    }
                    count = in.readInt();
                    confirming = in.readBoolean();
                    choice = in.readByte();
                    completed = in.readBoolean();
                    level = in.readInt();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                in.close();
                break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The quests are refreshed even when loading failed, so they always match whatever state
        // is left.
        Main.instance.quests.refresh();
        dialogOpen = false;
        return loaded;
    }

    /**
     * Returns true if the "xxl_game" record store exists.
     */
    public static boolean hasSavedGame(int slot) {
        RecordStore store;
        try {
            // Opening with create set to false throws when the store is absent, and that exception
            // is the only path that returns false. The slot argument is not used.
            store = RecordStore.openRecordStore("xxl_game", false);
        } catch (Exception e) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        return true;
    }

    public final void deleteSavedGame(int slot) {
        if (!hasSavedGame(0)) {
            return;
        }
        try {
            RecordStore store;
            // Record 1 is deleted only when the store holds exactly one record. The whole store is
            // deleted afterwards in any case.
            if ((store = RecordStore.openRecordStore("xxl_game", false)).getNumRecords() == 1) {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore("xxl_game");
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void render(Graphics g) {
        // While active is set, as during loading, nothing is drawn.
        if(active) return;
        // Bits 0 and 1 of alpha are forced on while no message countdown is running. alpha is
        // cleared again later in this method.
        if(MessagesEngine.countdown == 0) alpha |= 3;
        g.setColor(0);

        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);

        // tiles, copied from the scrolling back buffer
        g.translate(bounds[0], bounds[1]);
        Graphics canvasGraphics = g;
        EventRunner runner = this;
        int offX = -cameraData[6];
        int offY = -runner.cameraData[7];
        runner.drawCount = 0;
        // The back buffer is built once, on the first frame, and is one tile wider and taller than
        // the screen after rounding up. For example, a 176 wide screen with 16 pixel tiles gives
        // 11 columns and a 192 pixel buffer width, and a 170 wide screen also gives 192. The spare
        // tile gives room for the next column or row before it scrolls into view.
        if(runner.backBuffer == null) {
            runner.stepX = (short)runner.tileSize[0];
            runner.stepY = (short)runner.tileSize[1];
            runner.halfTileW = (short)(runner.stepX / 2);
            runner.halfHeight = (short)(runner.stepY / 2);
            runner.colsOnScreen = Main.screenWidth / runner.stepX + ((Main.screenWidth % runner.stepX == 0) ? 0 : 1);
            runner.maxQuantity = Main.screenHeight / runner.stepY + ((Main.screenHeight % runner.stepY == 0) ? 0 : 1);
            runner.bufferWidth = (short)(((Main.screenWidth / runner.stepX + 1) + ((Main.screenWidth % runner.stepX == 0) ? 0 : 1)) * runner.stepX);
            runner.bufferHeight = (short)((Main.screenHeight / runner.stepY + 1 + ((Main.screenHeight % runner.stepY == 0) ? 0 : 1)) * runner.stepY);
            runner.clipRect = new short[4];
            runner.clipRect[0] = 0;
            runner.clipRect[1] = 0;
            runner.clipRect[2] = runner.bufferWidth;
            runner.clipRect[3] = runner.bufferHeight;
            runner.backBuffer = Image.createImage(runner.bufferWidth, runner.bufferHeight);
            runner.bufferGraphics = runner.backBuffer.getGraphics();
            runner.bufferReady = false;
        }
        runner.firstCol = offX / runner.tileSize[0];
        runner.endCol = runner.firstCol + runner.colsOnScreen;
        runner.firstRow = offY / runner.tileSize[1];
        runner.endRow = runner.firstRow + runner.maxQuantity;
        // The whole visible window is painted only when the buffer is fresh. After that, only
        // newly exposed strips are drawn.
        if(!runner.bufferReady) {
            runner.bufferGraphics.setColor(0);
            runner.bufferGraphics.fillRect(0, 0, runner.bufferWidth, runner.bufferHeight);
            runner.drawTiles(runner.bufferGraphics, runner.firstCol, runner.firstRow, runner.endCol, runner.endRow);
            runner.lastCol = runner.firstCol;
            runner.lastRow = runner.firstRow;
            runner.lastRight = runner.endCol;
            runner.lastBottom = runner.endRow;
            runner.bufferReady = true;
        }
        if(runner.lastCol != runner.firstCol) {
            // When scrolling right, only the columns past the old right edge, lastRight+1 up to
            // endCol, are drawn. When scrolling left, only firstCol up to lastCol-1 are drawn.
            // Columns already in the buffer are kept.
            if(runner.lastCol < runner.firstCol) {
                runner.bonusCount = runner.lastRight + 1;
                runner.lostCount = runner.endCol;
            } else {
                runner.bonusCount = runner.firstCol;
                runner.lostCount = runner.lastCol - 1;
            }
            runner.drawTiles(runner.bufferGraphics, runner.bonusCount, runner.firstRow, runner.lostCount, runner.endRow);
            runner.lastCol = runner.firstCol;
            runner.lastRight = runner.endCol;
        }
        // The rows are handled the same way as the columns, using the column range that has just
        // been updated.
        if(runner.lastRow != runner.firstRow) {
            if(runner.lastRow < runner.firstRow) {
                runner.bonusCount = runner.lastBottom + 1;
                runner.lostCount = runner.endRow;
            } else {
                runner.bonusCount = runner.firstRow;
                runner.lostCount = runner.lastRow - 1;
            }
            runner.drawTiles(runner.bufferGraphics, runner.firstCol, runner.bonusCount, runner.endCol, runner.lostCount);
            runner.lastRow = runner.firstRow;
            runner.lastBottom = runner.endRow;
        }
        // The buffer is used as a ring, so a screen position is found by taking the offset modulo
        // the buffer size. For example, with buffer width 192, offX 150 and screen width 176,
        // bufOffX is 150 and bufEndX is 326 % 192 = 134. The screen is then copied in two parts:
        // 42 pixels from x 150, then 134 pixels from x 0.
        runner.bufOffX = offX % runner.bufferWidth;
        runner.bufEndX = (offX + Main.screenWidth) % runner.bufferWidth;
        runner.bufOffY = offY % runner.bufferHeight;
        runner.bufEndY = (offY + Main.screenHeight) % runner.bufferHeight;
        // The cases split by whether the screen wraps past the buffer edge. No wrap needs one
        // copy, a wrap on one axis needs two, and a wrap on both axes needs four quadrants.
        if(runner.bufEndX > runner.bufOffX) {
            if(runner.bufEndY > runner.bufOffY){
                runner.drawClippedImage(canvasGraphics, runner.bufOffX, runner.bufOffY, Main.screenWidth, Main.screenHeight, 0, 0);
            }else{
                runner.drawClippedImage(canvasGraphics, runner.bufOffX, runner.bufOffY, Main.screenWidth, Main.screenHeight - runner.bufEndY, 0, 0);
                runner.drawClippedImage(canvasGraphics, runner.bufOffX, 0, Main.screenWidth, runner.bufEndY, 0, 0 + Main.screenHeight - runner.bufEndY);
            }
        }else if(runner.bufEndY > runner.bufOffY) {
            runner.drawClippedImage(canvasGraphics, runner.bufOffX, runner.bufOffY, Main.screenWidth - runner.bufEndX, Main.screenHeight, 0, 0);
            runner.drawClippedImage(canvasGraphics, 0, runner.bufOffY, runner.bufEndX, Main.screenHeight, Main.screenWidth - runner.bufEndX, 0);
        } else {
            runner.drawClippedImage(canvasGraphics, runner.bufOffX, runner.bufOffY, Main.screenWidth - runner.bufEndX, Main.screenHeight - runner.bufEndY, 0, 0);
            runner.drawClippedImage(canvasGraphics, runner.bufOffX, 0, Main.screenWidth - runner.bufEndX, runner.bufEndY, 0, 0 + Main.screenHeight - runner.bufEndY);
            runner.drawClippedImage(canvasGraphics, 0, runner.bufOffY, runner.bufEndX, Main.screenHeight - runner.bufEndY, Main.screenWidth - runner.bufEndX, 0);
            runner.drawClippedImage(canvasGraphics, 0, 0, runner.bufEndX, runner.bufEndY, Main.screenWidth - runner.bufEndX, 0 + Main.screenHeight - runner.bufEndY);
        }

        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        Graphics sceneGraphics = g;
        EventRunner game = this;
        if(grid != null) {
            int cols = game.grid[0].length;
            int rows = game.grid.length;
            // The walk starts at the top-right cell. Each step inside a row moves left by flags[6]
            // and down by flags[7], and each new row moves by flags[9] and flags[8], which gives
            // the isometric stepping.
            game.isoToScreen(cols - 1, 0, game.cameraData);
            int baseX = game.cameraData[0] + game.cameraData[6];
            int baseY = game.cameraData[1] + game.cameraData[7];
            int k = 0;
            int hasBonus = 0;
            int bonusBase = 0;
            int bonusLevel = 0;
            for(int y = 0; y < rows; y++) {
                int x = baseX;
                int y2 = baseY;
                for(int x2 = cols - 1; x2 >= 0; x2--) {
                    int index;
                    if((index = (game.grid[y][x2] >> game.flags[2]) & game.bounds3[1]) > 0) {
                        game.renderer.drawSprite(sceneGraphics, game.renderer.tileGroups[game.tileMap[0][index - 1]][0], x, y2, game.counters[0] >> 2, -1, game.bounds);
                    }
                    Creature actor;
                    // The actors are merged into the tile walk through one shared index k. This
                    // relies on actors being sorted by row, then by descending column. An actor is
                    // drawn once its cell has been passed, and the loop stops at the first Walker.
                    for(; k < game.actors.size() && !((actor = (Creature)game.actors.elementAt(k)) instanceof Walker) && (actor.stats[1] <= y) && ((actor.stats[1] != y) || (actor.stats[0] >= x2)); k++) {
                        actor.draw(sceneGraphics, game.bounds);
                        // Types 36 to 46, except 42, mark a living actor whose health bar is
                        // shown. The last such actor drawn sets the bar values.
                        if(actor.getType() >= 36 && actor.getType() <= 46 && actor.getType() != 42 && actor.alive) {
                            hasBonus = 1;
                            bonusLevel = actor.attributes[17];
                            bonusBase = actor.attributes[0];
                        }
                    }
                    x -= game.flags[6];
                    y2 += game.flags[7];
                }
                baseX += game.flags[9];
                baseY += game.flags[8];
            }
            for(int k2 = 0; k2 < game.actors.size(); k2++) {
                ((Creature)game.actors.elementAt(k2)).drawOverlay(sceneGraphics, game.bounds);
            }
            // Actors that were not reached in the tile walk, from the first Walker onwards, are
            // drawn on top of all tiles.
            for(int k2 = k; k2 < game.actors.size(); k2++) {
                ((Creature)game.actors.elementAt(k2)).draw(sceneGraphics, game.bounds);
            }
            if(game.player.getFlightLevel() == 2) {
                game.player.draw(sceneGraphics, game.bounds);
            }
            if(hasBonus != 0 && !game.busy2 && game.statValue(0,0, false) != 13) {
                game.renderer.drawFrameAt(sceneGraphics, game.renderer.iconSprite, Main.screenWidth >> 1, Main.screenHeight>> 1, 38, -1);
                // The bar length scales attributes[0] against attributes[17] times 4 across the
                // bar width. For example, a value of 50 with level 25 and an 80 pixel bar gives
                // 4000 / 100 = 40.
                int hits = (bonusBase * (game.barBounds[2] - game.barBounds[0])) / (bonusLevel * 4);
                for(int h = 0; h < hits; h++) {
                    game.renderer.drawFrameAt(sceneGraphics, game.renderer.iconSprite, game.barBounds[0], game.barBounds[1] , 39, 0);
                    if(hits > 2) {
                        game.renderer.drawFrameAt(sceneGraphics, game.renderer.iconSprite, game.barBounds[0] + (h << 2), game.barBounds[1], 39, 1);
                        game.renderer.drawFrameAt(sceneGraphics, game.renderer.iconSprite, game.barBounds[0] + ((h + 1) << 2), game.barBounds[1], 39, 2);
                    }
                }
            }
            if(game.player.idleCounter > 0) {
                game.renderer.drawFrameAt(sceneGraphics, game.renderer.iconSprite, Main.screenWidth - 50, Main.screenHeight / 4, 27, Graphics.VCENTER | Graphics.RIGHT);
                game.renderer.drawNumber(sceneGraphics, Main.screenWidth - 20, Main.screenHeight / 4, String.valueOf(game.player.idleCounter).length(), 27, 8, game.player.idleCounter, 0, false);
            }
        }
        g.translate(-bounds[0], -bounds[1]);

        // The HUD is shown when bit 2 of alpha is set and stat 0 is at least 6, or when the player
        // position flag is -1. It is never shown while stat 0 is 0, 13 or 14, nor while progress
        // is between 2 and 90.
        if((((alpha & 4) != 0 && statValue(0, 0, false) >= 6) || player.position[5] == -1) && statValue(0, 0, false) != 14 && statValue(0, 0, false) != 0 && statValue(0, 0, false) != 13 && (renderer.progress < 2 || renderer.progress > 90)) {

            // draw information about stats, etc.
            player.paintHud(g);
            if(statValue(2, 2, false) < 45) {
                MessagesEngine.paintSlots(g);
            }
        }
        if(currentFrames != null) renderer.drawSprite(g, currentFrames, Main.screenWidth >> 1, Main.screenHeight >> 1, frameCounter2 / 2, -1, bounds);
        // The redraw flags are cleared only after the HUD check has read them.
        alpha = 0;
        if(clouds != null) {
            drawClouds(g);
        }
        Graphics graphics3 = g;
        EventRunner runner3 = this;
        if(flashing) {
            // The flash shows frames 0 and 1 on two calls. The third call resets it and draws
            // nothing.
            if(runner3.flashStep <= 1) {
                runner3.renderer.drawFrameAt(graphics3, runner3.renderer.dotSprite, Main.screenWidth >> 1, Main.screenHeight >> 1, runner3.flashStep, -1);
                runner3.flashStep++;
            } else {
                runner3.flashStep = 0;
                runner3.flashing = false;
            }
        }
        Graphics graphics4 = g;
        EventRunner runner4 = this;
        if(clearScreen) {
            graphics4.setColor(0xffffff);
            graphics4.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            graphics4.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            runner4.clearScreen = false;
        }

        if(dirIndex > -1) {
            // The marker blinks on an 8 frame cycle. Frame 0 shows when counters[0] % 8 is 5, 6 or
            // 7, and frame 1 shows otherwise.
            renderer.drawFrameAt(g, renderer.markerSprite, Main.screenWidth / 2, Main.screenHeight / 3, counters[0] % 8 > 4 ? 0 : 1, -1);
            renderer.drawFrameAt(g, renderer.iconSprite, Main.screenWidth / 2, Main.screenHeight / 3, 37, dirIndex);
        }

        // frameCounter is the height of the black bars. The same height is filled at the top and
        // at the bottom.
        if(frameCounter > 0) {
            g.setColor(0);
            g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            g.fillRect(0, 0, Main.screenWidth, frameCounter);
            g.fillRect(0, Main.screenHeight - frameCounter, Main.screenWidth, frameCounter);
        }
    }

    /**
     * Reads or writes one byte cell of a map, creating the map's cells on
     * first use. Returns 16 when the index is out of range.
     */
    public final byte cellValue(int layer, int index, int value, boolean write) {
        // A negative layer means the current map, taken from statValue.
        if(layer < 0) layer = statValue(2, 0, false);
        byte[] cells;
        if((cells = cacheBytes[layer]) == null) {
            int layerIndex = layer;
            int length;
            byte[] newCells;
            // The cells are created with one more slot than the page count, and every cell starts
            // at 1. The short layer is created only when it is missing, so existing values there
            // are kept.
            if((length = renderer.readPageCount(layerIndex, this)) > 0) {
                cacheBytes[layerIndex] = new byte[length + 1];
                if(cachedLayers[layerIndex] == null) {
                    cachedLayers[layerIndex] = new short[length + 1];
                }
                for(int k = 0; k < cacheBytes[layerIndex].length; k++) {
                    cacheBytes[layerIndex][k] = 1;
                }
                newCells = cacheBytes[layerIndex];
            } else {
                newCells = null;
            }
            cells = newCells;
        }

        // A write returns 0. A read outside the range returns 16 instead of throwing.
        if(index >= 0 && index < cells.length) {
            if(write) {
                cells[index] = (byte)value;
                return 0;
            }
            return cells[index];
        }
        return 0x10;
    }
}
