/*
 * Runs the in-game scene and its menus: executeEvent interprets packed script commands, update
 * advances a scene state machine kept in stat 0 of counters, render draws the map through a
 * wrapping tile back buffer, and paint with handleKey and handleShopKey drives the stats, bag,
 * skill, quest and shop pages. Script actors wait in pendingEvents, and scene state 13 runs the
 * last one; the actor's frame holds a command across several frames (dialogue, camera pans, paths,
 * fades) before executeEvent resumes at its commandIndex. Per-map data lives in static caches
 * indexed by map id, which enterLevel creates on a first visit and saveGame and loadGame write and
 * read in one fixed order. update does nothing until clearProgress or a successful loadGame clears
 * frozen, and the menu pages need loadTables to have filled their layout arrays.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import xxl.Main;
import xxl.constants.Constants;
import xxl.core.CellGrid;
import xxl.core.MusicPlayer;
import xxl.util.RandomUtil;
import app.game.screen.GameCanvas;
import app.world.AnimatedSprite;
import app.world.Creature;
import app.world.Trap;
import app.world.Walker;
import app.world.WorldMap;

// 场景控制器：持有地图、绘制缓冲、菜单与各数据表
public final class EventRunner implements Constants {
    /**
     * Resource and drawing helper.
     */
    public GameCanvas renderer;  // 核心 Canvas
    /**
     * Creatures in drawing order.
     */
    public Vector actors;  // 物体对象
    public short[] imageIds;
    /**
     * Map label checked at the end of enterLevel: when it is non-null and non-empty and the player
     * arrives in flight state 2, startFlight(1) is called.
     */
    public String label;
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
     * The cell size is {width, height}, both 16, the same as the default stepX and stepY.
     */
    public byte[] tileSize = {16, 16};
    /**
     * Bit masks used to decode map cells; [1] masks the tile index.
     */
    public int[] cellMasks;
    /**
     * Pairs of entries per tile, indexed by the doubled tile value taken from the grid. Entry tile
     * - 2 is the image drawTiles draws, and entry tile - 1 holds collision bits: 0 is free, 15 is
     * fully blocked, and otherwise bit k blocks one quarter of the cell (see findTarget). For
     * example, a grid tile value of 3 gives tile 6, so image entry 4 and collision entry 5.
     */
    public short[] cellTable;
    /**
     * Current map data.
     */
    public short[][] tileMap;
    /**
     * Text per script row: labels[scriptId][i] is the text that dialogue frame 1 splits into lines
     * and prompt frame 2 shows as a hint. The index i comes from bits of the command word.
     */
    public String[][] labels;
    /**
     * Packed script commands, one row of 32-bit words per script id. Bits 28-31 hold the trigger
     * type, 24-27 the required script state and 20-23 the opcode; the lower bits are the opcode's
     * arguments, decoded in executeEvent. commands.length also sizes the per-map caches in
     * enterLevel.
     */
    public int[][] commands;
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
    public byte redrawFlags = 127;
    // 裁剪区域 {x, y, 宽, 高}
    private short[] viewBounds;
    /**
     * Back buffer clipping rectangle.<br><br>
     * <code>--</code> clipping[0/1] = x/y left corner offset of the clipping
     * rectangle<br>
     * <code>--</code> clipping[2/3] = x/y right corner offset of the clipping
     * rectangle
     */
    private short[] bufferBounds;
    /**
     * Cleared once a game is loaded or reset.
     */
    private boolean frozen = true;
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
     * Saved boolean flags.
     */
    private static boolean[] visitedMaps;
    /**
     * counters[0] counts update calls and drives animation timing, counters[1] packs stats 0-3 and
     * counters[2] the 16-bit stats (see statValue), counters[3] counts menu frames and is zeroed
     * by setMode, and counters[4] is written by script variable target 3. The whole array is saved
     * and loaded with the game.
     */
    public int[] counters = new int[5];
    public int selected = -1;
    public byte hudState = 0;
    public boolean hudIdleHidden = false;
    public int hudOffset = 0;
    public int hudSlideRange = 60;
    public long timestamp = 0L;
    /**
     * Player state.
     */
    public WorldMap player;  // 玩家
    /**
     * All creatures of the current map.
     */
    public Vector entities;  // 实体对象
    /**
     * Effect creatures, updated in notifySprites and drawn through the draw list; enterLevel
     * empties the list and saveGame does not write it.
     */
    public Vector effects;  // 效果对象
    /**
     * Pickups that the player's probe in findTarget can collect. Emptied on map entry, not saved,
     * and left out of the draw-list rebuild that panToTarget does.
     */
    public Vector drops;  // 特效对象
    /**
     * Gives each cloud its random drift speed in layoutClouds.
     */
    private Random random = new Random();
    /**
     * While true, nothing is rendered.
     */
    private boolean sceneChanged = true;
    // 4方向 {dx, dy}
    private static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * Direction of the fade played by script frame 9: false shrinks the black bars from full
     * height to 0, true grows them from 0 to full height.
     */
    private boolean paused;
    /**
     * When set, the next map entry starts in scene state 0 instead of 1 or 2 (see enterLevel). A
     * map-change command clears it when the scene state is above 0.
     */
    public boolean dirty;
    /**
     * When set during a dialogue, frame 1 pans back to the player and jumps to the last line. Any
     * command with a nonzero opcode clears it.
     */
    public boolean boxCancelled;
    /**
     * Queue of script actors. State 13 runs the last element, so an actor added later runs before
     * the ones already waiting, and the earlier one resumes once the newer one leaves the queue.
     */
    public Vector pendingEvents;
    public boolean boxOpen;
    /**
     * Icon frame shown in the middle of the screen; -1 hides it.
     */
    private int dirIndex;
    /**
     * True while a map is being entered; render hides the boss health bar while it is set, and
     * scene state 6 clears it.
     */
    private boolean enteringMap;
    /**
     * Bit mask of pending events.
     */
    public int eventMask;
    /**
     * A value other than -1 replaces the key given to handleInput in the input step of state 13;
     * it is set back to -1 after that step.
     */
    private static int lastKey = -1;
    /**
     * When set and no input slot is pending, update queues the auto event (script 0, trigger 6)
     * and switches to state 13 every frame. Opcode 10, op 13 sets or clears it.
     */
    public boolean confirming;
    /**
     * Set once a waited-for input slot has fired; while set, update only passes input through
     * handleInput until all three locks are free again.
     */
    public boolean completed;
    /**
     * Which lock setLockState armed: 0 for lockH, 1 for lockV, 2 for lockA, and -1 for none.
     * handleInput reads it to decide which lock follows the player.
     */
    public byte choice;
    /**
     * Each lock is true when free. setLockState clears one of the three, and handleInput sets it
     * back once the player has finished the matching action.
     */
    public boolean lockH;
    public boolean lockV;
    public boolean lockA;
    /**
     * Running counter raised by chip commands with state 15 and written as the chip value; saved
     * and loaded with the game.
     */
    private int level;
    /**
     * Number of leading creatures that are saved without a type byte.
     */
    private int fixedCount;
    /**
     * Ten-slot ring of message lines written by addMessage; enterLevel sets every slot back to the
     * empty string.
     */
    private String[] history;
    /**
     * Slot the next addMessage writes; it goes 0 to 9 and wraps back to 0.
     */
    private int msgHead;
    private int newestMsg;
    /**
     * Per-slot y offsets. addMessage starts a slot at 0, or at 5 - lineHeight when the newest
     * slot's offset is still below lineHeight + 5.
     */
    private int[] msgY;
    /**
     * Double buffered battlefield image.
     */
    private Image backBuffer;
    /**
     * Graphics of backBuffer; drawTiles paints into it.
     */
    private Graphics bufferGraphics;
    /**
     * False until the visible tile range has been painted into backBuffer. enterLevel clears it,
     * so the first render after a map load repaints the whole buffer.
     */
    private boolean bufferReady;
    /**
     * Column range already painted into backBuffer, lastCol to lastRight; render repaints only the
     * columns that scroll into view beyond it.
     */
    private int lastCol;
    private int lastRight;
    /**
     * Row range already painted, lastRow to lastBottom, kept the same way as the column range.
     */
    private int lastRow;
    private int lastBottom;
    /**
     * Double buffered image size.
     */
    private short bufferWidth;
    private short bufferHeight;
    /**
     * Battlefield square tile size.
     */
    private short stepX;
    private short stepY;
    /**
     * Half of stepX and stepY; drawTiles adds them because tile images are drawn by their centre.
     */
    private short halfTileW;
    private short halfHeight;
    /**
     * Scratch values shared by the rendering routines.
     */
    private int firstCol;
    /**
     * Visible tile range computed by render from the camera offset: the first column and row, and
     * the column and row one screen further on.
     */
    private int firstRow;
    private int endCol;
    private int visEndRow;
    /**
     * Inclusive column or row range of the strip render paints after a scroll.
     */
    private int stripStart;
    private int stripEnd;
    /**
     * Start and end of the visible window inside backBuffer, as camera offsets taken modulo the
     * buffer size. When the end is smaller than the start the window wraps, and render copies it
     * in two or four pieces.
     */
    private int bufOffX;
    private int bufEndX;
    private int bufOffY;
    private int bufEndY;
    /**
     * Tiles needed to cover the screen in each axis, rounded up.
     */
    private int colsOnScreen;
    private int rowsOnScreen;
    /**
     * Number of tile images drawTiles has drawn since the start of the current render.
     */
    private int drawCount;
    /**
     * Index of the next entity updateScan gives its trigger-1 cast; it equals entities.size() once
     * the scan is over.
     */
    private int scanIndex;
    /**
     * Cleared while a dialogue line is on screen and set again when the dialogue ends, pans or the
     * script queue empties.
     */
    public static boolean enabled = true;
    /**
     * Height of the black bars drawn at the top and bottom of the screen.
     */
    private static int fadeOffset = 0;
    /**
     * Largest fade bar height: one fifth of the screen height, fixed when the class is loaded.
     */
    private static int fadeRange = Main.screenHeight / 5;
    /**
     * Countdown of fade frames, reset to 5 by the fade command and decremented by frame 9 down
     * past 0.
     */
    private int fadeStep;
    /**
     * Sub-step of the current scene state. triggerEvent raises it by one, and the state handlers
     * in update set it back to 0 when they finish.
     */
    private int currentStep;
    /**
     * Next script row for the row sweeps of state 2 and of the trigger-1 sweep; both start it at
     * 2, because rows 0 and 1 are run by other paths.
     */
    private int cursorIndex;
    /**
     * Scene state before the last change, kept by statValue; state 13 returns to it once the
     * script queue is empty, and the input step passes it to handleInput.
     */
    public int returnState;
    /**
     * Map id saved by state 4 so that step 1 can see whether the row 1 script changed the map.
     */
    private int savedMap;
    private boolean buying;
    /**
     * True while the system dialog of state 14 is open; dialogPhase picks which of its pages is
     * shown.
     */
    private boolean dialogOpen;
    /**
     * Sprite drawn centered on the screen when set.
     */
    private short[] currentFrames;  // 交互效果 当前帧指针
    private int currentFrame;  // 当前效果帧索引
    private Image cloudImage;
    /**
     * Grid of cloud cells from RandomUtil.randomPlacement. A cell holding 1 has a cloud that has
     * not yet entered the layout rectangle, and layoutClouds sets it to 0 once the cloud is taken.
     */
    private int[][] cloudGrid;
    /**
     * Active clouds, each a short[7]: x, y, right, bottom, grid row, grid column and drift speed
     * (1 or 2). null when the map has no clouds.
     */
    public Vector cloudData;
    /**
     * Layout rectangle {left, top, right, bottom} in map pixels, reaching 50 pixels past each
     * screen edge.
     */
    private short[] cloudArea;
    /**
     * Cloud cell size, twice the cloud image's height and width.
     */
    private int cloudTileHeight;
    private int cloudTileWidth;
    /**
     * Cursor of the open panel: equipment position, skill row, quest row or shop item.
     */
    private int cursor;
    /**
     * Selected popup option, or the quantity on the shop quantity screen.
     */
    private int optionIndex;
    /**
     * Number of items chosen to sell, from 0 up to the stack size.
     */
    private int sellCount;
    /**
     * Selected row of the confirm popup; only 1 and 2 can be selected, because row 0 is the title.
     */
    private int confirmIndex;
    /**
     * Selected bag slot index.
     */
    private int bagIndex;
    /**
     * First visible row of the current list or grid.
     */
    private int pageStart;
    /**
     * Open panel: 0 main list, 2 equipment and bag, 3 skills, 4 quests, 5 shop. The main list sets
     * it to mainCursor + 1.
     */
    private int panelMode;
    /**
     * Selected entry of the main list, 0 to 4; paint uses it to pick the page to draw, so page
     * mainCursor belongs to panel mainCursor + 1.
     */
    private int mainCursor;
    /**
     * Static, so the sub-screen state is shared by every instance and survives between calls;
     * changeScreen updates it together with lastState and returnScreen.
     */
    private static int currentScreen = 0;
    /**
     * Sub-screen that was current before the last changeScreen.
     */
    private static int lastState = 0;
    /**
     * A returnScreen of -1 means there is no explicit return target, and closing falls back to
     * lastState.
     */
    private static int returnScreen = 0;
    /**
     * Lines of the current popup, the system dialog options, or the shop quantity text.
     */
    private String[] options;
    /**
     * Sell confirmation rows: a title row, then the two answers chosen by confirmIndex 1 and 2.
     */
    private String[] confirmOptions;
    /**
     * Wrapped description text drawn in the panel's description area.
     */
    public String[] descriptionLines;
    /**
     * Lines of the result message or the sell text, and the entries of system dialog page 2.
     */
    public String[] menuChoices;
    /**
     * Seconds the description stays drawn before its timer restarts.
     */
    private int descSeconds;
    private long lastChangeTime;
    /**
     * This and the short[] layout fields below are point lists read from the HUD sprite set by
     * loadTables. unloadScene sets them to null, so the menu pages and the boss bar need
     * loadTables to run again first.
     */
    private short[] statsLayout;
    public short[] hudBarRect;
    private short[] layouts;
    /**
     * Battle bar rect.
     */
    private short[] bossBarRect;
    public short[] listLayout;
    public short[] iconX;
    private short[] tabLayout;
    private short[] markerLayout;
    /**
     * Colour table; borderColorIdx, focusColorA, focusColorB, textColorIdx, normalColorA and
     * descColorIdx are indexes into it.
     */
    private int[] colors;
    private int borderColorIdx;
    private int focusColorB;
    private int focusColorA;
    private int textColorIdx;
    private int normalColorA;
    private int descColorIdx;
    /**
     * Tick and offset that drawAnimatedBar uses to swing its two arrows.
     */
    private int animTick;
    private int barOffset;
    /**
     * Tick and offset that drawPulseFrame uses to pulse its four corners.
     */
    private int pulseTick;
    private int pulseOffset;
    /**
     * Shake translation per step in pixels, and the call counter that alternates between moving
     * out and moving back.
     */
    private int shakeX;
    private int shakeY;
    private int shakeTick;
    /**
     * Shake steps left; the shake command sets it and applyShake counts it down while forced is
     * set.
     */
    public int shakeSteps;
    /**
     * True while the screen shakes; script frame 10 waits for it to clear.
     */
    public boolean busy;
    /**
     * When set, applyShake ends the shake after shakeSteps even calls; without it the shake lasts
     * until busy is cleared by other code.
     */
    public boolean forced;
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
    public boolean summonActive;
    /**
     * Page of the system dialog: 0 main options, 1 volume, 2 the menuChoices list.
     */
    private int dialogPhase;
    /**
     * One-element holder of the help text scroll position, set to 0 when the help text opens.
     */
    public int[] scrollOffset;
    /**
     * HUD sprite frame of the skill row badge; frame highlightIndex + 1 marks the cursor row.
     */
    private int highlightIndex;
    /**
     * X offsets inside a skill row: cardWidth for the badge, cardHeight for the divider and
     * barWidth for the first level pip.
     */
    private int cardWidth;
    private int cardHeight;
    private int barWidth;
    /**
     * Skill and quest rows shown at once.
     */
    private int visibleRows;
    // equipment slot shown at each cursor position
    private static int[] cursorOrder = {6, 4, 0, 1, 5, 3};
    /**
     * Vertical scroll of the description text; 0 or negative.
     */
    private int descScroll;
    /**
     * Direction of the description scroll: true moves the text up.
     */
    private boolean scrollingDown;
    private int cursorX;
    private int cursorY;
    private int cursorFrame;
    /**
     * Bag and shop grid: visible rows, columns per row and cell size in pixels.
     */
    private int visibleGridRows;
    private int gridColumns;
    private int cellPx;
    /**
     * Highlighted entry of the system dialog.
     */
    private int dialogMenuIndex;
    /**
     * Set after the quit prompt is shown; on the next pass a boxResult of 1 unloads the scene.
     */
    private boolean confirmPending;
    private int settingsIndex;
    /**
     * Shop item ids from parseItemIds; scene state 8 sets it back to null.
     */
    private int[] itemIds;
    /**
     * Row spacing of the quest list and the text offset within a row.
     */
    private int listItemHeight;
    private int menuPadding;
    private String savingText;
    /**
     * Save progress: 0 while a save is pending, 1 once saveGame has run. paintSaveStatus picks its
     * text from it, and state 109 waits on it.
     */
    private static int saveStatus = 0;
    /**
     * What state 109 opens after the save is confirmed: 0 returns to play (state 6), 1 opens the
     * menu pages (state 14).
     */
    private static int nextScene = 0;

    /**
     * Sets the defaults, sizes the static per-map caches for slotCount maps and creates the
     * player. The caches are static, so building a second instance replaces the arrays the first
     * one used. Game data stays empty until loadTables and clearProgress or loadGame run.
     */
    public EventRunner(GameCanvas canvas, int slotCount) {
        short[][] levels = {{2, 200, 50}, {5, 500, 20}, {10, 1000, 10}};
        paused = false;
        boxCancelled = false;
        pendingEvents = new Vector();
        boxOpen = false;
        dirIndex = -1;
        enteringMap = false;
        eventMask = 0;
        confirming = false;
        completed = false;
        choice = -1;
        lockH = true;
        lockV = true;
        lockA = true;
        level = 1;
        fixedCount = 0;
        // Ten empty strings, matching the ten entries of msgY, so no line slot is ever null
        // before text is set.
        history = new String[]{"", "", "", "", "", "", "", "", "", ""};
        msgHead = 0;
        newestMsg = 0;
        msgY = new int[10];
        bufferWidth = 0;
        bufferHeight = 0;
        // Placeholder tile steps; render replaces them from tileSize when it creates the back
        // buffer.
        stepX = 16;
        stepY = 16;
        halfTileW = (short) (stepX / 2);
        halfHeight = (short) (stepY / 2);
        firstCol = 0;
        firstRow = 0;
        endCol = 0;
        visEndRow = 0;
        stripStart = 0;
        stripEnd = 0;
        drawCount = 0;
        scanIndex = 0;
        fadeStep = 5;
        currentStep = 0;
        cursorIndex = 0;
        returnState = 0;
        savedMap = 0;
        buying = false;
        dialogOpen = false;
        currentFrames = null;
        currentFrame = 0;
        cloudGrid = null;
        cloudData = null;
        cloudTileHeight = 0;
        cloudTileWidth = 0;
        cursor = 0;
        optionIndex = 0;
        sellCount = 0;
        confirmIndex = 0;
        bagIndex = 0;
        pageStart = 0;
        panelMode = 0;
        mainCursor = 0;
        options = null;
        confirmOptions = new String[]{"\u786e\u8ba4\u51fa\u552e", "\u662f", "\u5426"};
        descriptionLines = null;
        menuChoices = null;
        descSeconds = 90;
        lastChangeTime = 0L;
        colors = new int[]{2365449, 4995879, 10713856, 2365449, 2432540, 16773376, 934417, 10514487, 16777215, 3908095,
                65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680};
        borderColorIdx = 4;
        focusColorB = 5;
        focusColorA = 7;
        textColorIdx = 14;
        normalColorA = 4;
        descColorIdx = 15;
        animTick = 0;
        barOffset = 0;
        pulseTick = 0;
        pulseOffset = 0;
        shakeX = 2;
        shakeY = 2;
        shakeTick = 0;
        shakeSteps = 0;
        busy = false;
        forced = false;
        flashStep = 0;
        summonActive = false;
        dialogPhase = 0;
        String[] switchLabels = {"\u5f00", "\u5173"};
        scrollOffset = new int[]{-1};
        highlightIndex = 24;
        cardWidth = 25;
        cardHeight = 85;
        barWidth = 54;
        visibleRows = 4;
        descScroll = 0;
        scrollingDown = true;
        cursorX = 0;
        cursorY = 0;
        cursorFrame = 0;
        visibleGridRows = 4;
        gridColumns = 6;
        cellPx = 18;
        dialogMenuIndex = 0;
        confirmPending = false;
        settingsIndex = 0;
        itemIds = null;
        listItemHeight = 25;
        menuPadding = 2;
        savingText = "\u5b58\u50a8\u4e2d...";
        this.renderer = canvas;
        // cameraData slots as read here: [0..1] coordinate results, [2..5] visible cell range,
        // [6..7] scroll offset, [8..9] map size in pixels, [10..11] map size in cells, [12..13]
        // camera target.
        cameraData = new short[14];
        tileMap = new short[2][];
        // Full-screen view rectangle {x, y, width, height}, used for clipping, camera centring and
        // the inRect test in addSorted.
        viewBounds = new short[4];
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        viewBounds[2] = Main.screenWidth;
        viewBounds[3] = Main.screenHeight;
        // 读取存档记录（读出的值不使用）
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("xiuxianSms", true)).getNumRecords() > 0) {
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                    DataInputStream dataStream;
                    (dataStream = new DataInputStream(stream)).readBoolean();
                    dataStream.readInt();
                    dataStream.close();
                    stream.close();
                } catch (Exception ignored) {}
            }
            // Closed whether or not the read succeeded.
            store.closeRecordStore();
        } catch (Exception ignored) {}
        // One entry per map id; each stays null until the map is first entered or read through
        // cellValue.
        cacheBytes = new byte[slotCount][];
        cachedLayers = new short[slotCount][];
        altCache = new byte[slotCount][];
        visitedMaps = new boolean[slotCount];
        entities = new Vector();
        effects = new Vector();
        actors = new Vector();
        drops = new Vector();
        // WorldMap receives this before the constructor returns. Fields assigned after this line,
        // and the Timers setup, are not yet in place while WorldMap's constructor runs.
        player = new WorldMap(this);
        Timers.initialize(5);
    }

    // 从画布载入各数据表，并取出常用的数据行
    private void loadTables() {
        try {
            renderer.loadUiSprites(14, renderer.menuItems, false);
            renderer.loadUiSprites(17, renderer.cardItems, false);
            renderer.loadUiSprites(21, renderer.listItems, false);
            renderer.loadUiSprites(15, renderer.aboutItems, false);
            renderer.loadUiSprites(19, renderer.bannerItems, false);
            renderer.loadUiSprites(20, renderer.outfitSprites, false);
            renderer.loadUiSprites(16, renderer.optionItems, false);
            renderer.loadUiSprites(18, renderer.gridItems, false);
            // One vector per row sprite set, from resource index 9 upward; the last set is loaded
            // with the flag true, as hudSprites is below. Dialogue portraits come from these sets.
            for (int i = 0; i < renderer.rowSprites.length; i++) {
                renderer.rowSprites[i] = new Vector();
                if (i == renderer.rowSprites.length - 1) {
                    renderer.loadUiSprites(i + 9, renderer.rowSprites[i], true);
                } else {
                    renderer.loadUiSprites(i + 9, renderer.rowSprites[i], false);
                }
            }
            renderer.loadUiSprites(3, renderer.panelItems, false);
            renderer.loadUiSprites(8, renderer.hudSprites, true);
            // The HUD sprite's placeholder points give the layouts: 21 the stats page, 22 the bag
            // page, 23 the list pages, 14 icon positions, 30 the HUD bar, 11 the tabs, 36 the map
            // markers and 38 the boss bar.
            statsLayout = renderer.collectPlaceholderPoints(renderer.hudSprites, 21);
            layouts = renderer.collectPlaceholderPoints(renderer.hudSprites, 22);
            listLayout = renderer.collectPlaceholderPoints(renderer.hudSprites, 23);
            iconX = renderer.collectPlaceholderPoints(renderer.hudSprites, 14);
            hudBarRect = renderer.collectPlaceholderPoints(renderer.hudSprites, 30);
            tabLayout = renderer.collectPlaceholderPoints(renderer.hudSprites, 11);
            markerLayout = renderer.collectPlaceholderPoints(renderer.hudSprites, 36);
            bossBarRect = renderer.collectPlaceholderPoints(renderer.hudSprites, 38);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the commands of one pending event, starting at actor.commandIndex. The loop stops when the
     * script ends, when a command returns, or when a command hands control to a frame state with
     * break commandLoop. actor.commandIndex keeps the resume index so a later call carries on from the
     * next command. Returns true only when the map was changed, a game was loaded or a trigger of
     * type 4 matched; the caller uses this to know the world was reset.
     */
    public final boolean executeEvent(Actor actor) {
        // Set so that render draws nothing while commands run; the first matching command clears
        // it, and a dialogue in mode 2 or a map change sets it again.
        this.sceneChanged = true;
        // An event with no script, or a state above the 4-bit range a command can match, can never
        // run. It is dropped from the queue so it is not polled again.
        if (this.commands[actor.scriptId] == null || actor.scriptState > 16) {
            this.pendingEvents.removeElement(actor);
            return false;
        }
        boolean result = false;
        // redrawFlags is reset to 3 here and again after any change that moves or re-adds actors.
        this.redrawFlags = 3;
        this.boxCancelled = false;
        // Resumes at the saved index. A frame state that finishes a command raises commandIndex
        // before control comes back here, so the loop starts after it.
        int index = actor.commandIndex;
        commandLoop:
        while (index < this.commands[actor.scriptId].length) {
            int current = index;
            // bits 28-31: trigger type, 24-27: required state (0 = any), 20-23: opcode
            if (((this.commands[actor.scriptId][current] >> 28) & 0xF) == actor.trigger) {
                int stateOp = (this.commands[actor.scriptId][current] >> 24) & 0xF;
                if (stateOp == 0 || stateOp == actor.scriptState) {
                    // Timers are paused for each matching command; state 13 resumes them once the
                    // queue is empty.
                    WorldMap worldMap = this.player;
                    worldMap.pauseTimers();
                    // A trigger of type 4 ends flight or clears flightMoving before the
                    // commands run, and it makes the call return true.
                    if (actor.trigger == 4) {
                        if (worldMap.getFlightState() != 2) {
                            worldMap.setState(worldMap.stats[8], 0);
                        } else {
                            worldMap.flightMoving = false;
                        }
                        Main.current.state.clear();
                        result = true;
                    }
                    int opc = (this.commands[actor.scriptId][current] >> 20) & 15;
                    if (opc != 0) {
                        this.boxCancelled = false;
                    }
                    // A trigger-14 script may only run opcode 10 while the scene state is below 4.
                    // Any other opcode ends the loop here, with commandIndex still on this
                    // command, so the actor stays queued.
                    if (actor.trigger == 14 && statValue(0, 0, false) < 4 && opc != 10) {
                        break;
                    }
                    if (this.sceneChanged) {
                        this.sceneChanged = false;
                    }
                    opcodeSwitch:
                    switch (opc) {
                        case 0:
                            // Dialogue: bits 14-19 select the label of this script and bits 10-13
                            // the box mode. Frame 1 then shows the label one line at a time,
                            // starting from line values[5] = 0.
                            int targetEvent = (this.commands[actor.scriptId][current] >> 14) & 63;
                            int eventMode = (this.commands[actor.scriptId][current] >> 10) & 15;
                            if (eventMode == 2) {
                                this.sceneChanged = true;
                            }
                            actor.values[3] = targetEvent;
                            actor.values[4] = eventMode;
                            actor.values[5] = 0;
                            actor.frame = 1;
                            if (opc != 9) {
                                actor.movers.removeAllElements();
                            }
                            // Returns without moving actor.commandIndex, so if this actor is run again it
                            // starts at the same command.
                            return false;
                        case 1:
                            if (statValue(0, 0, false) > 0) {
                                this.dirty = false;
                            }
                            // Map change fields: bits 14-19 map, 8-13 x, 2-7 y, 0-1 direction. For
                            // example, low bits 5 << 14 | 10 << 8 | 3 << 2 | 1 enter map 5 at cell
                            // (10, 3) facing direction 1.
                            int mapId = (this.commands[actor.scriptId][current] >> 14) & 63;
                            int startX = (this.commands[actor.scriptId][current] >> 8) & 63;
                            int startY = (this.commands[actor.scriptId][current] >> 2) & 63;
                            int startDir = this.commands[actor.scriptId][current] & 3;
                            System.out.println(new StringBuffer().append("mapid === ").append(mapId).toString());
                            this.sceneChanged = true;
                            this.enteringMap = true;
                            // enterLevel sets the scene state itself. The queue is cleared below,
                            // including this actor, and returning true tells the caller the world
                            // was rebuilt.
                            enterLevel(mapId, startX, startY, startDir);
                            scrollTo(startX, startY, true, true);
                            this.actors.removeAllElements();
                            addSorted(this.player);
                            this.summonActive = false;
                            this.busy = false;
                            this.forced = false;
                            this.shakeSteps = 0;
                            this.redrawFlags = 3;
                            this.player.stopMoving();
                            this.pendingEvents.removeAllElements();
                            return true;
                        case 2:
                            // Variable set: bits 16-19 choose the target, the low 16 bits the
                            // value. Targets 1 and 2 are the countdown timers in stats 4 and 5,
                            // which the end of update counts down each frame.
                            int varType = (this.commands[actor.scriptId][current] >> 16) & 15;
                            int varValue = this.commands[actor.scriptId][current] & 65535;
                            switch (varType) {
                                case 0:
                                    // Applies only when the owner creature has a nonzero id in
                                    // stats[7]. Trigger type 2 writes the creature's own state,
                                    // and other types write the cached layer of the current map.
                                    if (actor.owner != null && actor.owner.stats[7] != 0) {
                                        if (actor.trigger == 2) {
                                            actor.owner.state[2] = (short) varValue;
                                            break;
                                        } else {
                                            cachedLayers[statValue(2, 0, false)][actor.owner.stats[7]] = (short) varValue;
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    statValue(4, varValue, true);
                                    break;
                                case 2:
                                    statValue(5, varValue, true);
                                    break;
                                case 3:
                                    this.counters[4] = varValue;
                                    break;
                            }
                            break;
                        case 3:
                            // Chip write: the map and id fields are stored plus one, so a field of
                            // 0 means the default. A map of -1 reaches cellValue, which then uses
                            // the current map.
                            int chipMap = ((this.commands[actor.scriptId][current] >> 12) & 255) - 1;
                            int chipId = ((this.commands[actor.scriptId][current] >> 4) & 255) - 1;
                            int chipState = this.commands[actor.scriptId][current] & 15;
                            // A default chip id uses the owner creature's id, or chip 1 for
                            // trigger type 12 with no owner. Otherwise it stays -1.
                            if (chipId == -1) {
                                if (actor.owner != null) {
                                    chipId = actor.owner.stats[7];
                                } else if (actor.trigger == 12) {
                                    chipId = 1;
                                }
                            }
                            if (chipState != 15) {
                                cellValue(chipMap, chipId, chipState, true);
                                break;
                            } else {
                                // State 15 stores the running level counter instead; the cell is a
                                // byte, so only its low 8 bits are kept.
                                level++;
                                cellValue(chipMap, chipId, level, true);
                                System.out.println(new StringBuffer().append("chipTriggernum").append(level).toString());
                                break;
                            }
                        case 4:
                            // Camera, fade, spawn, music, shake and reload actions: bits 17-19
                            // pick the action, bits 12-16 its argument, and the two 6-bit fields a
                            // map cell or a track.
                            int action = (this.commands[actor.scriptId][current] >> 17) & 7;
                            int arg = (this.commands[actor.scriptId][current] >> 12) & 31;
                            int argX = (this.commands[actor.scriptId][current] >> 6) & 63;
                            int argY = this.commands[actor.scriptId][current] & 63;
                            switch (action) {
                                case 1:
                                    if (argX != -1 && argY != -1) {
                                        actor.frame = 4;
                                        short[] point = new short[2];
                                        // (0, 0) targets the player's current position; other
                                        // cells are turned into map pixels by isoToScreen. The pan
                                        // moves arg pixels per frame along each axis (see
                                        // panToTarget).
                                        if (argX == 0 && argY == 0) {
                                            point[0] = this.player.state[0];
                                            point[1] = this.player.state[1];
                                        } else {
                                            isoToScreen(argX, argY, point);
                                        }
                                        actor.values[0] = arg;
                                        actor.values[1] = point[0];
                                        actor.values[2] = point[1];
                                        break commandLoop;
                                    }
                                    break;
                                case 2:
                                    switch (arg) {
                                        case 0:
                                            this.paused = false;
                                            break;
                                        case 1:
                                            this.paused = true;
                                            break;
                                    }
                                    // The fade runs in frame 9 for six frames, while fadeStep goes
                                    // from 5 down to 0.
                                    this.fadeStep = 5;
                                    actor.frame = 9;
                                    break commandLoop;
                                case 4:
                                    Creature owner = null;
                                    int ownerIndex = 0;
                                    // Finds the first entity whose id equals arg and has
                                    // animations. If none matches, owner stays null and the new
                                    // event has no owner.
                                    while (true) {
                                        if (ownerIndex >= this.entities.size()) {
                                            break;
                                        } else {
                                            owner = (Creature) this.entities.elementAt(ownerIndex);
                                            if (owner.stats[7] != arg || owner.animations == null) {
                                                owner = null;
                                                ownerIndex++;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    // The new actor runs trigger 1 of script arg with the map cell
                                    // of that id. It goes to the end of the queue, so state 13
                                    // runs it first; this actor, already past this command,
                                    // resumes after it.
                                    Actor spawnedEvent = new Actor(arg, 1, cellValue(-1, arg, 0, false), owner);
                                    this.pendingEvents.addElement(spawnedEvent);
                                    actor.commandIndex++;
                                    return false;
                                case 5:
                                    if (arg == 0) {
                                        // Arg 0 stops the music. Otherwise argY is the track, and
                                        // it is restarted only when it differs from the current
                                        // one.
                                        Main.current.sound.track = -1;
                                        MusicPlayer.closePlayer();
                                        break;
                                    } else if (Main.current.sound.track != argY) {
                                        Main.current.sound.track = (byte) argY;
                                        Main.current.sound.play(this.renderer.getState());
                                        break;
                                    }
                                    break;
                                case 6:
                                    // Shakes for arg steps; frame 10 holds the script until
                                    // applyShake clears busy.
                                    this.shakeSteps = arg;
                                    this.busy = true;
                                    this.forced = true;
                                    actor.frame = 10;
                                    break commandLoop;
                                case 7:
                                    this.redrawFlags = 3;
                                    this.player.stopMoving();
                                    this.pendingEvents.removeAllElements();
                                    // Reloads from the saved statistics store (source 1) and
                                    // reports the reset to the caller.
                                    loadGame(1);
                                    return true;
                            }
                            break;
                        case 5:
                            // Owner reset: bits 2-7 are the stats id passed to loadStats and the
                            // low two bits the direction. addSorted then inserts the owner at its
                            // new depth.
                            int stateId = (this.commands[actor.scriptId][current] >> 2) & 63;
                            int direction = this.commands[actor.scriptId][current] & 3;
                            // The owner creature is only reset and re-inserted when it has
                            // animations. A non-animated owner is ignored.
                            if (actor.owner != null && actor.owner.animations != null) {
                                actor.owner.setState(direction, 0);
                                actor.owner.loadStats(stateId);
                                addSorted(actor.owner);
                                this.redrawFlags = 3;
                                break;
                            }
                            break;
                        case 6:
                            int statOp = (this.commands[actor.scriptId][current] >> 16) & 15;
                            // The 7-bit amount field carries a bias of 63, so it spans -63 to 64;
                            // a field of 65 gives +2, a field of 0 gives -63. The low 9 bits are
                            // the item or stat argument.
                            int amount = ((this.commands[actor.scriptId][current] >> 9) & 127) - 63;
                            int statArg = this.commands[actor.scriptId][current] & 511;
                            switch (statOp) {
                                case 0:
                                    // Op 0 adds amount * statArg to stat 10 and op 4 the same to
                                    // stat 4; for example, amount 2 and statArg 50 add 100.
                                    this.player.addStat(amount * statArg, 10);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    // Ops 1-3 move items: a negative amount consumes that many of
                                    // item statArg, a positive one adds them one call at a time.
                                    if (amount < 0) {
                                        this.player.consume(statArg, amount);
                                        break;
                                    } else {
                                        for (int step = 0; step < amount; step++) {
                                            this.player.addOne(statArg, 0);
                                        }
                                        break;
                                    }
                                case 4:
                                    this.player.addStat(amount * statArg, 4);
                                    break;
                                case 6:
                                    this.player.addStat(amount, statArg + 5);
                                    break;
                                case 7:
                                    this.player.addStat(amount, 11);
                                    break;
                                case 8:
                                    // Flight: arguments 0-2 are passed straight to startFlight.
                                    // Argument 3 calls startFlight(1) when in flight state 2, then
                                    // startFlight(0) when the state read afterwards is 0.
                                    if (statArg != 3) {
                                        this.player.startFlight(statArg);
                                        break;
                                    } else {
                                        if (this.player.getFlightState() == 2) {
                                            this.player.startFlight(1);
                                        }
                                        if (this.player.getFlightState() == 0) {
                                            this.player.startFlight(0);
                                            break;
                                        }
                                    }
                                    break;
                                case 9:
                                    // Moves the item found for statArg into slot 6 through
                                    // swapSlot.
                                    this.player.swapSlot(6, this.player.findSlot(statArg));
                                    break;
                                case 11:
                                    this.player.loadCharacter(amount);
                                    break;
                                case 12:
                                    this.player.markUnlocked(statArg, true);
                                    break;
                            }
                            break;
                        case 7:
                            // Mark: the type field is stored plus one, so 0 does nothing. Bits 7-9
                            // give the mode and the low 7 bits the value written to stats[16].
                            int typeId = ((this.commands[actor.scriptId][current] >> 10) & 127) - 1;
                            int setMode = (this.commands[actor.scriptId][current] >> 7) & 7;
                            int markValue = this.commands[actor.scriptId][current] & 127;
                            if (typeId != -1) {
                                // The owner creature is preferred when its type matches. Otherwise
                                // the first entity of that type is marked. Mode 1 sets the mark
                                // and any other mode clears it.
                                if (actor.owner != null && actor.owner.getType() == typeId) {
                                    if (setMode == 1) {
                                        actor.owner.stats[16] = (byte) markValue;
                                        break;
                                    } else {
                                        actor.owner.stats[16] = 0;
                                        break;
                                    }
                                } else {
                                    Creature match = null;
                                    int matchIndex = 0;
                                    while (true) {
                                        if (matchIndex >= this.entities.size()) {
                                            break;
                                        } else {
                                            match = (Creature) this.entities.elementAt(matchIndex);
                                            if (match.getType() != typeId) {
                                                match = null;
                                                matchIndex++;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    if (match != null) {
                                        if (setMode == 1) {
                                            match.stats[16] = (byte) markValue;
                                            break;
                                        } else {
                                            match.stats[16] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 8:
                            int currentMap = statValue(2, 0, false);
                            // A default map means the current map, and a default flag id means the
                            // owner creature's id. The default id needs actor.owner to be
                            // non-null.
                            int flagMap = ((this.commands[actor.scriptId][current] >> 12) & 255) - 1;
                            int flagId = ((this.commands[actor.scriptId][current] >> 5) & 127) - 1;
                            int flagValue = this.commands[actor.scriptId][current] & 31;
                            if (flagMap == -1) {
                                flagMap = currentMap;
                            }
                            if (flagId == -1) {
                                flagId = actor.owner.stats[7];
                            }
                            // Nothing happens for a map whose cells were never created. A value of
                            // 0 writes nothing, but on the current map each entity with that id is
                            // still killed.
                            if (cacheBytes[flagMap] != null) {
                                if (flagValue > 0) {
                                    cacheBytes[flagMap][flagId] = (byte) flagValue;
                                }
                                if (flagMap == currentMap) {
                                    for (int entityIndex = 0; entityIndex < this.entities.size(); entityIndex++) {
                                        Creature entity = (Creature) this.entities.elementAt(entityIndex);
                                        if (entity.stats[7] == flagId) {
                                            entity.kill();
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        case 9:
                            // Movement: bits 15-19 give the creature id (0 is the player), bits
                            // 12-14 the operation, and the two 6-bit fields a cell, an animation
                            // or a count. A missing creature skips every operation but 6.
                            int moverId = (this.commands[actor.scriptId][current] >> 15) & 31;
                            int moveOp = (this.commands[actor.scriptId][current] >> 12) & 7;
                            int moveX = (this.commands[actor.scriptId][current] >> 6) & 63;
                            int moveY = this.commands[actor.scriptId][current] & 63;
                            Creature mover = null;
                            if (moverId == 0) {
                                mover = this.player;
                            } else {
                                for (int searchIndex = 0; searchIndex < this.entities.size(); searchIndex++) {
                                    Creature candidate = (Creature) this.entities.elementAt(searchIndex);
                                    if (candidate.stats[7] == moverId) {
                                        mover = candidate;
                                        break;
                                    }
                                }
                            }
                            if (moveOp != 6 && mover == null) {
                                break;
                            } else {
                                switch (moveOp) {
                                    // Op 0 only queues a destination and adds the mover to
                                    // actor.movers. Op 1 later plans paths for every queued mover
                                    // together.
                                    case 0:
                                        mover.stats[14] = (byte) moveX;
                                        mover.stats[15] = (byte) moveY;
                                        actor.movers.addElement(mover);
                                        break opcodeSwitch;
                                    case 1:
                                        // Each queued mover plans around the current tiles of
                                        // every other animated actor; the obstacle list is rebuilt
                                        // for each mover.
                                        Vector obstacles = new Vector();
                                        for (int moverIndex = 0; moverIndex < actor.movers.size(); moverIndex++) {
                                            Creature walker = (Creature) actor.movers.elementAt(moverIndex);
                                            obstacles.removeAllElements();
                                            for (int actorIndex = 0; actorIndex < this.actors.size(); actorIndex++) {
                                                Creature other = (Creature) this.actors.elementAt(actorIndex);
                                                if (other != walker && other.animations != null) {
                                                    short[] blocked = new short[2];
                                                    blocked[0] = other.stats[0];
                                                    blocked[1] = other.stats[1];
                                                    obstacles.addElement(blocked);
                                                }
                                            }
                                            // setPosition snaps the walker to its tile before
                                            // planning; the path runs from its cell to the cell in
                                            // stats[14], stats[15]. Frame 6 then walks all queued
                                            // movers along their paths.
                                            walker.setPosition(walker.stats[0], walker.stats[1], true);
                                            walker.path = new PathFinder(walker, obstacles, (byte) walker.stats[0], (byte) walker.stats[1], (byte) walker.stats[14], (byte) walker.stats[15], directions, this.grid).path;
                                            walker.pathIndex = 0;
                                            walker.stepCount = 0;
                                            walker.lastDir = -1;
                                        }
                                        actor.frame = 6;
                                        break commandLoop;
                                    case 4:
                                        // Op 4 puts the mover into animation state moveX, moveY
                                        // and queues it; frame 7, started by op 5, plays the
                                        // queued animations to their end.
                                        mover.setState(moveX, moveY);
                                        actor.movers.addElement(mover);
                                        break opcodeSwitch;
                                    case 5:
                                        actor.frame = 7;
                                        break commandLoop;
                                    case 6:
                                        // Op 6 plays animation moveX of tile group
                                        // tileMap[1][moverId] in the middle of the screen moveY
                                        // times; frame 8 counts finished plays in values[3].
                                        actor.values[0] = moverId;
                                        actor.values[1] = moveX;
                                        actor.values[2] = moveY;
                                        actor.values[3] = 0;
                                        actor.frame = 8;
                                        break commandLoop;
                                    case 7:
                                        // Op 7 opens the save prompt of frame 13.
                                        actor.frame = 13;
                                        break commandLoop;
                                }
                            }
                            break;
                        case 10:
                            // Interface ops: bits 16-19 pick the op, 11-15 the argument, 5-10 x
                            // and 0-4 y.
                            int uiOp = (this.commands[actor.scriptId][current] >> 16) & 15;
                            int uiArg = (this.commands[actor.scriptId][current] >> 11) & 31;
                            int uiX = (this.commands[actor.scriptId][current] >> 5) & 63;
                            int uiY = this.commands[actor.scriptId][current] & 31;
                            switch (uiOp) {
                                case 0:
                                    // Finds the first tile group of the map whose key has bits 4-9
                                    // equal to uiX; group 0 is used when none matches.
                                    short tileId = 0;
                                    int tileIndex = 0;
                                    while (true) {
                                        if (tileIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][tileIndex]] >> 4) & 63) != uiX) {
                                            tileIndex++;
                                        } else {
                                            tileId = this.tileMap[1][tileIndex];
                                            break;
                                        }
                                    }
                                    int tileInfo = this.renderer.keys[tileId];
                                    // The owner shows animation uiArg of that group as an overlay,
                                    // with the group key as its timer, or loses its overlay when
                                    // the group has fewer animations.
                                    if (actor.owner != null) {
                                        if (uiArg < this.renderer.tileGroups[tileId].length) {
                                            actor.owner.overlayFrames = this.renderer.tileGroups[tileId][uiArg];
                                            actor.owner.overlayTimer = tileInfo;
                                            break;
                                        } else {
                                            actor.owner.overlayFrames = null;
                                            actor.owner.overlayTimer = 0;
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    // Ops 1-3 pass uiOp - 1 (0 to 2) as the flag kind. Op 1 with
                                    // uiX equal to 1 also resets the kill count, and op 3 clears
                                    // the x and y offsets.
                                    this.player.setQuestFlag(uiArg, uiOp - 1, uiX, uiY);
                                    if (uiX == 1) {
                                        this.player.resetKillCount(uiArg, uiOp - 1);
                                        break;
                                    }
                                    break;
                                case 2:
                                    this.player.setQuestFlag(uiArg, uiOp - 1, uiX, uiY);
                                    break;
                                case 3:
                                    this.player.setQuestFlag(uiArg, uiOp - 1, uiX, uiY);
                                    this.player.setQuestOffset(uiArg, -1, -1, uiY);
                                    break;
                                case 4:
                                    this.player.setQuestOffset(uiArg, uiX, uiY, 0);
                                    break;
                                case 5:
                                    this.player.setQuestOffset(uiArg, uiX, uiY, 1);
                                    break;
                                case 10:
                                    if (uiArg > 0) {
                                        // Arms input slot uiArg and, when uiX is 0, the lock uiY,
                                        // without waiting for either.
                                        setLockState(uiArg, uiX, uiY);
                                        break;
                                    }
                                    break;
                                case 11:
                                    // Like op 10, but the script waits in frame 11 until a pending
                                    // slot fires. Slots 2, 4, 8 and 10 also show the direction
                                    // icon, frames 0 to 3.
                                    if (uiArg > 0) {
                                        switch (uiArg) {
                                            case 2:
                                                this.dirIndex = 0;
                                                break;
                                            case 4:
                                                this.dirIndex = 1;
                                                break;
                                            case 8:
                                                this.dirIndex = 2;
                                                break;
                                            case 10:
                                                this.dirIndex = 3;
                                                break;
                                        }
                                        setLockState(uiArg, uiX, uiY);
                                    }
                                    actor.frame = 11;
                                    break commandLoop;
                                case 12:
                                    if (uiArg > 0) {
                                        setLockState(uiArg, uiX, uiY);
                                    }
                                    // Clears every slot, then presses and releases the key of slot
                                    // uiArg - 1 through the canvas. Setting stat 0 to its own
                                    // value stores the current state in returnState, which the
                                    // input step of frame 12 uses.
                                    this.eventMask = 0;
                                    this.renderer.keyPressed(CellGrid.indexToKey(uiArg - 1));
                                    this.renderer.keyReleased(CellGrid.indexToKey(uiArg - 1));
                                    statValue(0, statValue(0, 0, false), true);
                                    actor.frame = 12;
                                    break commandLoop;
                                case 13:
                                    // Only an argument of 1 turns the auto event on; any other
                                    // value turns it off.
                                    this.confirming = uiArg == 1;
                                    break;
                            }
                            break;
                        case 11:
                            // Checks: op 0 asks a yes/no question, op 1 tests a quest flag. Bits
                            // 5-11 give the id and the low 5 bits the target.
                            int checkOp = (this.commands[actor.scriptId][current] >> 12) & 7;
                            int checkId = (this.commands[actor.scriptId][current] >> 5) & 127;
                            int checkTarget = this.commands[actor.scriptId][current] & 31;
                            switch (checkOp) {
                                case 0:
                                    // The prompt frame reads this same command again for its label
                                    // index, so commandIndex is left pointing at it.
                                    this.renderer.boxResult = 0;
                                    actor.frame = 2;
                                    return false;
                                case 1:
                                    // A target of 0 checks the player's quest flags, and any other
                                    // target passes null. When the check passes, it moves past
                                    // this command and queues a follow-up event of type 9 (locked)
                                    // or 10 (open) for the same script.
                                    if (WorldMap.isVisited(checkId, checkTarget == 0 ? this.player.questFlags : null)) {
                                        actor.commandIndex++;
                                        if (WorldMap.isLocked(checkId, checkTarget == 0 ? this.player.questFlags : null)) {
                                            Actor lockedEvent = new Actor(actor.scriptId, 9, cellValue(-1, actor.scriptId, 0, false), actor.owner);
                                            this.pendingEvents.addElement(lockedEvent);
                                            return false;
                                        } else {
                                            Actor openEvent = new Actor(actor.scriptId, 10, cellValue(-1, actor.scriptId, 0, false), actor.owner);
                                            this.pendingEvents.addElement(openEvent);
                                            return false;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 13:
                            // Spawning: bits 14-19 select a tile group by its key bits 4-9, bits
                            // 12-13 the operation, then x and y.
                            int typeKey = (this.commands[actor.scriptId][current] >> 14) & 63;
                            int spawnOp = (this.commands[actor.scriptId][current] >> 12) & 3;
                            int spawnX = (this.commands[actor.scriptId][current] >> 6) & 63;
                            int spawnY = this.commands[actor.scriptId][current] & 63;
                            switch (spawnOp) {
                                case 0:
                                    short spawnTile = 0;
                                    int spawnIndex = 0;
                                    while (true) {
                                        if (spawnIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][spawnIndex]] >> 4) & 63) != typeKey) {
                                            spawnIndex++;
                                        } else {
                                            spawnTile = this.tileMap[1][spawnIndex];
                                            break;
                                        }
                                    }
                                    int spawnInfo = this.renderer.keys[spawnTile];
                                    // Groups whose key bits 4-9 are 21 or more become plain
                                    // creatures and lower ones animated sprites, the same rule
                                    // enterLevel uses.
                                    Creature spawned = ((spawnInfo >> 4) & 63) >= 21 ? new Creature(this, 0, 0) : new AnimatedSprite(this, 0, 0);
                                    statValue(2, 0, false);
                                    spawned.spawn(spawnX, spawnY, spawnTile, 0, 2);
                                    this.entities.addElement(spawned);
                                    addSorted(spawned);
                                    break;
                                case 1:
                                    Creature resized = null;
                                    short resizeTile = 0;
                                    int resizeIndex = 0;
                                    while (true) {
                                        if (resizeIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][resizeIndex]] >> 4) & 63) != typeKey) {
                                            resizeIndex++;
                                        } else {
                                            resizeTile = this.tileMap[1][resizeIndex];
                                            break;
                                        }
                                    }
                                    // The scan runs down to index 0. If nothing matches, resized
                                    // stays null and nothing is changed.
                                    int entityPos = this.entities.size() - 1;
                                    while (true) {
                                        if (entityPos < 0) {
                                            break;
                                        } else {
                                            resized = (Creature) this.entities.elementAt(entityPos);
                                            // Matches entities in state 2 whose flags equal the
                                            // key of the found tile, as in case 2.
                                            if (resized.stats[11] != 2 || resized.flags != this.renderer.keys[resizeTile]) {
                                                resized = null;
                                                entityPos--;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    if (resized != null) {
                                        // The stats id passed to loadStats is spawnY + spawnX.
                                        resized.loadStats(spawnY + spawnX);
                                    }
                                    break;
                                case 2:
                                    Creature retyped = null;
                                    short retypeTile = 0;
                                    int retypeIndex = 0;
                                    while (true) {
                                        if (retypeIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][retypeIndex]] >> 4) & 63) != typeKey) {
                                            retypeIndex++;
                                        } else {
                                            retypeTile = this.tileMap[1][retypeIndex];
                                            break;
                                        }
                                    }
                                    int retypePos = this.entities.size() - 1;
                                    while (true) {
                                        if (retypePos >= 0) {
                                            retyped = (Creature) this.entities.elementAt(retypePos);
                                            if (retyped.stats[11] != 2 || retyped.flags != this.renderer.keys[retypeTile]) {
                                                retyped = null;
                                                retypePos--;
                                            } else {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    if (retyped != null) {
                                        // Retype: the last state-2 entity of that group gets id
                                        // spawnY and state spawnX, and is inserted into the draw
                                        // list at its new depth.
                                        retyped.stats[7] = (byte) spawnY;
                                        retyped.setState(spawnX, 0);
                                        addSorted(retyped);
                                    }
                                    this.redrawFlags = 3;
                                    break;
                                case 3:
                                    // Needs actor.owner to be non-null.
                                    actor.owner.revive();
                                    break;
                            }
                            break;
                        case 14:
                            // Grid edit: bits 14-19 give x, 8-13 y, 6-7 the layer and the low 6
                            // bits the new field value.
                            int cellX = (this.commands[actor.scriptId][current] >> 14) & 63;
                            int cellY = (this.commands[actor.scriptId][current] >> 8) & 63;
                            int layer = (this.commands[actor.scriptId][current] >> 6) & 3;
                            int cellBits = ((this.commands[actor.scriptId][current] & 63) - 1) + 1;
                            int mask;
                            // replaces the layer's bit field inside the grid cell
                            if (layer >= 0 && layer <= 4 && (mask = this.cellMasks[layer]) != 0) {
                                byte shift = this.flags[layer + 1];
                                if (cellX >= 0 && cellY >= 0 && cellY < this.grid.length && cellX < this.grid[cellY].length) {
                                    // Example: with mask 15, shift 4 and value 5, bits 4-7 of the
                                    // cell are cleared and then set to 0101; value bits above the
                                    // mask are dropped.
                                    int bits = cellBits & mask;
                                    this.grid[cellY][cellX] &= ~(mask << shift);
                                    this.grid[cellY][cellX] |= bits << shift;
                                }
                            }
                            break;
                    }
                    // Opcode 9 keeps the mover list, so consecutive move commands can queue movers
                    // for one path or animation step; any other opcode empties it.
                    if (opc != 9) {
                        actor.movers.removeAllElements();
                    }
                }
                index++;
                // Saving the index after each matched command lets a frame state resume at the
                // next one.
                actor.commandIndex = index;
            } else {
                index = current + 1;
                actor.commandIndex = index;
            }
        }
        // Once every command has been passed, the actor leaves the queue and the player stops.
        if (actor.commandIndex == this.commands[actor.scriptId].length) {
            this.pendingEvents.removeElement(actor);
            this.player.stopMoving();
            actor.movers.removeAllElements();
        }
        return result;
    }

    /**
     * Marks the slot (1-based) as used in the eventMask bit mask, so slot must be 1..32; slot=1 sets bit 0.
     * When mode is 0, lock picks which one of step, turn or action is locked; any other mode clears the
     * choice to -1 and leaves the three permissions unchanged.
     */
    private void setLockState(int slot, int mode, int lock) {
        this.eventMask |= 1 << slot - 1;
        if (mode == 0) {
            this.choice = (byte) lock;
            if (lock == 0) {
                this.lockH = false;
                this.lockV = true;
                this.lockA = true;
            } else if (lock == 1) {
                this.lockH = true;
                this.lockV = false;
                this.lockA = true;
            } else if (lock == 2) {
                this.lockH = true;
                this.lockV = true;
                this.lockA = false;
            }
        } else {
            this.choice = -1;
        }
    }

    /**
     * Scans the packed words for the first whose trigger (bits 28-31) equals from and whose state
     * (bits 24-27) is 0 or id. It returns true only when such a word exists and from is 1 or 4. A
     * null array, an id of 16 or more, or any other trigger gives false.
     */
    public static boolean containsEntry(int[] array, int from, int id) {
        if (array == null || id >= 16) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < array.length; ++i) {
            int entrySource = (array[i] >> 28) & 0xF;
            int entryId = (array[i] >> 24) & 0xF;
            // With from 4 and id 2, 0x42000000 and 0x40000000 both match, while 0x43000000 is
            // skipped and the scan goes on.
            if (entrySource != from || entryId != 0 && entryId != id) continue;
            if (from == 4 || from == 1) found = true;
            break;
        }
        return found;
    }

    /**
     * Returns false, shows the message box and leaves the current scene state unchanged when the
     * map mapId fails to load. A negative n2 keeps the player's position and only rebinds
     * its graphics to the level's first tile group.
     */
    private boolean enterLevel(int mapId, int n2, int n3, int n4) {
        if (!this.renderer.loadMap(mapId, this, true)) {
            String[] args = new String[]{new StringBuffer().append("").append(mapId).toString()};
            this.renderer.showBox(GameCanvas.formatTemplate(this.renderer.texts[9], args), null, 1, 8);
            this.frozen = true;
            return false;
        }
        // Layouts 2-4 scale flags[10] down to a square tile: flags[10] of 44 in layout 2 gives 44
        // * 24 / 44 = 24. Layout 5 uses flags[10] as is, and other layouts use flags[10] by
        // flags[11].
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
        // Stat 2 holds the current map id; zeroing counters[2] also stops the countdown timers in
        // stats 4 and 5.
        this.statValue(2, mapId, true);
        this.counters[2] = 0;
        if (this.tileMap[1].length > 0) {
            short group = this.tileMap[1][0];
            if (n2 >= 0) {
                this.player.spawn(n2, n3, group, 0, 2);
            } else {
                this.player.animations = this.renderer.tileGroups[group];
                this.player.flags = this.renderer.keys[group];
                this.player.loadHitBox();
            }
            // A flying player keeps state 7 with the new direction; any other player gets state 0.
            if (this.player.getFlightState() == 2) {
                this.player.setState(n4, 7);
            } else {
                this.player.setState(n4, 0);
            }
        }
        this.entities.removeAllElements();
        this.effects.removeAllElements();
        this.drops.removeAllElements();
        Messages.reset();
        if (this.history != null) {
            for (int i = 0; i < this.history.length; ++i) {
                this.history[i] = "";
            }
        }
        // First visit: per-map cells are created where missing, one per script row, with every
        // byte cell set to 1, and the scene starts in state 2 (row sweep). A later visit starts in
        // state 1 at step 0. dirty forces state 0 either way.
        if (!visitedMaps[mapId]) {
            visitedMaps[mapId] = true;
            if (cacheBytes[mapId] == null) {
                cacheBytes[mapId] = new byte[this.commands.length];
                altCache[mapId] = new byte[this.commands.length];
                if (cachedLayers[mapId] == null) {
                    cachedLayers[mapId] = new short[this.commands.length];
                }
                for (int i = 0; i < cacheBytes[mapId].length; ++i) {
                    cacheBytes[mapId][i] = 1;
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
            this.currentStep = 0;
        }
        // The grid is scanned cell by cell, reusing n2, n3 and n4 as row, column and creature
        // index; their argument values are no longer needed.
        for (n2 = 0; n2 < this.grid.length; ++n2) {
            for (n3 = 0; n3 < this.grid[n2].length; ++n3) {
                // Layer 2 holds a 1-based index into tileMap[1] for a creature and layer 3 a trap
                // id; a cell with neither is skipped.
                n4 = (this.grid[n2][n3] >> this.flags[3]) & this.cellMasks[2];
                int trap = (this.grid[n2][n3] >> this.flags[4]) & this.cellMasks[3];
                if (n4 <= 0 && trap <= 0) continue;
                Creature creature = null;
                if (n4 > 0) {
                    short group = this.tileMap[1][n4 - 1];
                    int key = this.renderer.keys[group];
                    if ((key >> 4 & 0x3F) >= 21) {
                        creature = new Creature(this, 0, 0);
                    } else {
                        creature = new AnimatedSprite(this, 0, 0);
                    }
                    creature.spawn(n3, n2, group, trap, 2);
                    this.entities.addElement(creature);
                    this.addSorted(creature);
                }
                if (trap <= 0) continue;
                // The trap goes into entities without a draw-list insert. It is killed at once
                // when a creature shares its cell or its cache byte for this map is 16 or more.
                Creature trapActor = new Creature(this, 0, 0);
                trapActor.spawn(n3, n2, -1, trap, 3);
                this.entities.addElement(trapActor);
                if (creature == null && cacheBytes[mapId][trap] < 16) continue;
                trapActor.kill();
            }
        }
        // Everything built here counts as fixed: saveGame writes these without a type byte, and
        // loadGame reads their data back into the creatures this method built.
        this.fixedCount = this.entities.size();
        this.bufferReady = false;
        this.cloudData = null;
        // Maps 28-42 use the first cloud image and maps 18-27 the second; other maps have no
        // clouds.
        if (mapId > 27 && mapId < 43) {
            this.loadCloudImage(0);
        }
        if (mapId > 17 && mapId < 28) {
            this.loadCloudImage(1);
        }
        if (!(this.label == null || this.label.equals("") || this.player.getFlightState() != 2)) {
            this.player.startFlight(1);
        }
        return true;
    }

    /**
     * Writes into a 10-slot ring buffer of history lines, keeping only the first wrapped line of
     * the message. newestMsg trails msgHead as the index of the newest entry.
     */
    public void addMessage(String message) {
        String[] lines = null;
        lines = this.renderer.wrapTextWithMarkup(this.renderer.stripMarkup(message), '|', Main.screenWidth);
        this.msgY[this.msgHead] = 0;
        if (this.msgY[this.newestMsg] < this.renderer.lineHeight + 5) {
            this.msgY[this.msgHead] = - this.renderer.lineHeight + 5;
        }
        this.history[this.msgHead] = lines[0];
        // With msgHead 9 the line goes to slot 9, newestMsg becomes 9 and msgHead wraps to 0.
        if (this.msgHead < 9) {
            this.newestMsg = this.msgHead++;
        } else {
            this.newestMsg = this.msgHead;
            this.msgHead = 0;
        }
    }

    /**
     * Returns the creature or player hit at screen point (x, y), or the given creature when the
     * probe leaves the map or touches a blocking tile. It returns null when nothing is hit; n3, n4
     * and bl do not affect the result.
     */
    public Creature findTarget(int x, int y, int n3, int n4, Creature creature, boolean bl) {
        // screenToIso writes into cameraData, so its result is copied to locals before other calls
        // reuse that buffer. With flag false it gives the point in map pixels, which divided by
        // the tile size gives the cell.
        short[] point = this.screenToIso(x, y, null, false);
        short px = point[0];
        short py = point[1];
        int col = point[0] / this.tileSize[0];
        int row = point[1] / this.tileSize[1];
        // 16x16 hit box around the probed point
        short[] box = new short[]{(short)(point[0] - 8), (short)(point[1] - 8), (short)(point[0] + 8), (short)(point[1] + 8)};
        // A probe box reaching outside the map counts as blocked, so the caller's own creature
        // comes back.
        if (box[0] < 0 || box[1] < 0 || box[2] >= this.cameraData[10] * this.tileSize[0] || box[3] >= this.cameraData[11] * this.tileSize[1]) {
            return creature;
        }
        // Only the player's probe picks up items from drops and fires touch triggers; other
        // creatures only test against the player.
        if (creature == this.player) {
            Creature other;
            for (int i = 0; i < this.drops.size(); ++i) {
                other = (Creature)this.drops.elementAt(i);
                // Only drops with animations and state[5] equal to 255 can be picked up.
                if (other == creature || other.animations == null || other.state[5] != 255 || !other.hitTest(box)) continue;
                int[] extra = new int[]{0, 0, 0, 0, 0, 0, 0};
                // Items whose field 1 is between 1 and 6 get random extra stats before they go
                // into the bag.
                int count = this.player.readItemField(other.stats[5], 1, null);
                if (count < 7 && count > 0) {
                    this.player.readItemField(other.stats[5], 16, null);
                    extra = Creature.randomStats();
                }
                if (this.player.addItem(other.stats[5], (short)0, (short)extra[0], (short)0, (short)extra[1], (short)extra[2], (short)extra[3], (short)extra[4], (short)extra[5], (short)extra[6])) {
                    String[] name = new String[]{""};
                    this.player.readItemField(other.stats[5], 0, name);
                    Messages.push(new StringBuffer().append("\u83b7\u5f97").append(name[0]).toString());
                    other.kill();
                    continue;
                }
                ((Trap)other).active = false;
                Messages.push("\u80cc\u5305\u5df2\u6ee1");
            }
            for (int i = 0; i < this.entities.size(); ++i) {
                other = (Creature)this.entities.elementAt(i);
                // Entities of type 36 and above are passed over by the probe.
                if (other == creature || other.getType() >= 36 || !other.hitTest(box)) continue;
                if (other.animations != null) {
                    return other;
                }
                // A non-animated entity is only a touch trigger: when it can cast trigger 4 it
                // queues that event, switches to state 13 and is returned.
                if (!other.canCast(4)) continue;
                Actor actor = new Actor(other.stats[7], 4, this.cellValue(-1, other.stats[7], 0, false), other);
                this.pendingEvents.addElement(actor);
                this.statValue(0, 13, true);
                return other;
            }
        } else if (this.player.hitTest(box)) {
            return this.player;
        }
        // Picks the 2x2 cells nearest the point. With 16-pixel tiles, x 20 is in column 1 with
        // offX -4, so columns 0 and 1 are tested; x 28 gives offX 4, so columns 1 and 2.
        byte halfW = (byte)(this.tileSize[0] >> 1);
        byte halfH = (byte)(this.tileSize[1] >> 1);
        int offX = px - (col * this.tileSize[0] + halfW);
        int offY = py - (row * this.tileSize[1] + halfH);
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
        byte[][] corners = new byte[][]{{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                int cellX = col + dCol + j;
                int cellY;
                // Only cells inside the map whose rectangle overlaps the probe box are tested.
                if (cellX < 0 || cellX >= this.cameraData[10] || (cellY = row + dRow + i) < 0 || cellY >= this.cameraData[11]) continue;
                short[] cellRect = new short[]{(short)(left + j * this.tileSize[0]), (short)top, 0, 0};
                cellRect[2] = (short)(cellRect[0] + this.tileSize[0]);
                cellRect[3] = (short)(cellRect[1] + this.tileSize[1]);
                if (!GameCanvas.rectsOverlap(box, cellRect)) continue;
                // The grid value is doubled, so its collision entry is tile - 1; a value of 0
                // counts as blocked.
                int tile = ((this.grid[cellY][cellX] >> this.flags[1]) & this.cellMasks[0]) << 1;
                if (tile < 2) {
                    return creature;
                }
                if (this.cellTable[tile - 1] == 15) {
                    return creature;
                }
                if (this.cellTable[tile - 1] == 0) continue;
                for (int k = 0; k < 4; ++k) {
                    if ((this.cellTable[tile - 1] >> k & 1) == 0) continue;
                    // Each set bit k blocks the quarter cell at corners[k], shrunk by 2 pixels on
                    // every side.
                    short[] partRect = new short[]{(short)(left + j * this.tileSize[0] + corners[k][0] + 2), (short)(top + corners[k][1] + 2), 0, 0};
                    partRect[2] = (short)(partRect[0] + halfW - 4);
                    partRect[3] = (short)(partRect[1] + halfH - 4);
                    if (GameCanvas.rectsOverlap(box, partRect)) {
                        return creature;
                    }
                }
            }
            top += this.tileSize[1];
        }
        // null means the box touches neither a creature nor a blocking tile.
        return null;
    }

    /**
     * True when the cell has a tile and none of its four quarter bits is set.
     */
    public boolean isWalkable(int col, int row) {
        int tile = ((this.grid[row][col] >> this.flags[1]) & this.cellMasks[0]) << 1;
        if (tile < 2) {
            return false;
        }
        if ((this.cellTable[tile - 1] & 0xF) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Copies the sx by sy region at (dx, dy) of backBuffer to (drawX, drawY) by clipping to the
     * target and offsetting the whole image.
     */
    private void drawClippedImage(Graphics graphics, int dx, int dy, int sx, int sy, int drawX, int drawY) {
        if (graphics == null) {
            return;
        }
        graphics.setClip(drawX, drawY, sx, sy);
        graphics.drawImage(this.backBuffer, drawX - dx, drawY - dy, 0);
    }

    /**
     * Paints the inclusive tile range into the wrapping back buffer: cell (col, row) goes to (col
     * * stepX mod bufferWidth, row * stepY mod bufferHeight), so a cell's place in the buffer does
     * not depend on the camera. A cell without a tile, or past cellTable, is filled black.
     */
    private void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        if (this.grid == null) {
            return;
        }
        // With stepX 16 and bufferWidth 192, column 13 starts at 208 mod 192 = 16.
        int x = startCol * this.stepX % this.bufferWidth;
        int y = startRow * this.stepY % this.bufferHeight;
        for (int row = startRow; row <= endRow && row < this.grid.length; ++row) {
            int curX = x;
            for (int col = startCol; col <= endCol && col < this.grid[row].length; ++col) {
                int tileVal = ((this.grid[row][col] >> this.flags[1]) & this.cellMasks[0]) << 1;
                if (tileVal > 0 && tileVal <= this.cellTable.length) {
                    // Draws the image entry of this tile's pair, centred in its cell, clipped to
                    // the whole buffer.
                    this.renderer.drawImage(graphics, this.cellTable[tileVal - 2], curX + this.halfTileW, y + this.halfHeight, this.bufferBounds, 0, false);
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
     * Returns the point distance cells from (x, y) along directions[dir], converted to pixels with
     * the layout steps flags[6..9] divided by flags[11]. The result is written into
     * cameraData[0..1], so callers copy it before the next conversion.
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

    /**
     * Converts a map cell to map pixels: x = flags[6] * x + flags[9] * y, y = flags[8] * y +
     * flags[7] * (width - x - 1), plus half a tile to reach the centre. With flags[6] = flags[8] =
     * 16, flags[7] = flags[9] = 0 and 16-pixel tiles, cell (2, 3) gives (40, 56).
     */
    public short[] isoToScreen(int x, int y, short[] buffer) {
        if (buffer == null) {
            buffer = this.cameraData;
        }
        buffer[0] = (short)(this.flags[6] * x + this.flags[9] * y);
        buffer[1] = (short)(this.flags[8] * y + this.flags[7] * (this.cameraData[10] - x - 1));
        if (this.flags[0] == 5) {
            buffer[0] += this.flags[10] >> 1;
        }
        buffer[0] += this.flags[10] >> 1;
        buffer[1] += this.flags[11] >> 1;
        return buffer;
    }

    /**
     * Inverse of isoToScreen, always written to cameraData; the buffer argument is not read. With
     * the square steps of the isoToScreen example, pixel (40, 56) gives cell (2, 3) when flag is
     * true, and (40, 56) in map pixels when flag is false, because that result is scaled by the
     * tile size.
     */
    public short[] screenToIso(int x, int y, short[] buffer, boolean flag) {
        short[] out = this.cameraData;
        if (this.flags[0] == 5) {
            x -= this.flags[10] >> 1;
        }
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
     * Centres the camera on (x, y), clamped so the view never leaves the bounds. It returns false
     * without recomputing the visible range when the offset is unchanged and force does not demand
     * it.
     */
    public boolean scrollTo(int x, int y, boolean mapCoords, boolean force) {
        if (mapCoords) {
            this.isoToScreen(x, y, this.cameraData);
            x = this.cameraData[0];
            y = this.cameraData[1];
        }
        short oldX = this.cameraData[6];
        short oldY = this.cameraData[7];
        // Example: with a 176-pixel view, x 50 gives 88 - 50 = 38, clamped to 0. On a 480-pixel
        // map, x 450 gives -362, and since 176 + 362 is over 480 it becomes 176 - 480 = -304.
        this.cameraData[6] = (short)((this.viewBounds[2] + this.viewBounds[0] >> 1) - x);
        if (this.cameraData[6] > this.viewBounds[0]) {
            this.cameraData[6] = this.viewBounds[0];
        }
        if (this.viewBounds[2] - this.cameraData[6] > this.cameraData[8]) {
            this.cameraData[6] = (short)(this.viewBounds[2] - this.cameraData[8]);
        }
        this.cameraData[7] = (short)((this.viewBounds[3] + this.viewBounds[1] >> 1) - y);
        if (this.cameraData[7] > this.viewBounds[1]) {
            this.cameraData[7] = this.viewBounds[1];
        }
        if (this.viewBounds[3] - this.cameraData[7] > this.cameraData[9]) {
            this.cameraData[7] = (short)(this.viewBounds[3] - this.cameraData[9]);
        }
        if (!(force || oldX != this.cameraData[6] || oldY != this.cameraData[7])) {
            this.cameraData[12] = (short)x;
            this.cameraData[13] = (short)y;
            return false;
        }
        // Layouts 0 and 1 compute the cells on screen, rounding the far edge up and clamping to
        // the map; other layouts mark the whole map as visible.
        if (this.flags[0] < 2) {
            this.cameraData[2] = (short)((this.viewBounds[0] - this.cameraData[6]) / this.flags[10]);
            this.cameraData[4] = (short)((this.viewBounds[2] - this.cameraData[6] + this.flags[10] - 1) / this.flags[10]);
            this.cameraData[3] = (short)((this.viewBounds[1] - this.cameraData[7]) / this.flags[11]);
            this.cameraData[5] = (short)((this.viewBounds[3] - this.cameraData[7] + this.flags[11] - 1) / this.flags[11]);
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
        this.cameraData[12] = (short)x;
        this.cameraData[13] = (short)y;
        // Bits 0 and 2 of redrawFlags are set so the view is repainted with the HUD.
        this.redrawFlags = (byte)(this.redrawFlags | 5);
        return true;
    }

    // Inserts the creature into the draw list, kept sorted by depth.
    public boolean addSorted(Creature creature) {
        if (creature instanceof WorldMap && ((WorldMap)creature).getFlightState() == 2) {
            return false;
        }
        if (!creature.inRect(this.viewBounds)) {
            return false;
        }
        if (this.actors.size() == 0) {
            this.actors.addElement(creature);
            return true;
        }
        // Walkers are appended unsorted at the end; render's tile pass stops at the first Walker
        // and draws the rest afterwards.
        if (creature instanceof Walker) {
            this.actors.addElement(creature);
            return true;
        }
        // Binary search by depth: a depth not above the first goes to the front, one not below the
        // last goes to the end, otherwise it lands after the entry the search stops on. For depths
        // 10, 20, 30, inserting 25 stops at index 1 and goes in at 2.
        int depth = creature.getDepth(this.flags[0]);
        int index = 0;
        int next = this.actors.size() - 1;
        int middle = (next + index) / 2;
        if (depth <= ((Creature)this.actors.elementAt(index)).getDepth(this.flags[0])) {
            this.actors.insertElementAt(creature, index);
        } else if (depth < ((Creature)this.actors.elementAt(next)).getDepth(this.flags[0])) {
            while (next - index > 1) {
                int midDepth = ((Creature)this.actors.elementAt(middle)).getDepth(this.flags[0]);
                if (depth == midDepth) {
                    index = middle;
                    break;
                }
                if (depth > midDepth) {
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
     * Gives each entity from scanIndex its trigger-1 cast. A cast returning true ends the scan; a
     * queued event pauses it, and the next call resumes at the following entity.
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
     * Updates entities, then effects, then drops; the first update that returns true ends the pass
     * for this frame.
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
        for (int i = 0; i < this.drops.size(); ++i) {
            if (!((Creature)this.drops.elementAt(i)).update(arg)) continue;
            return;
        }
    }

    /**
     * If queued, queues the event through the normal queue; otherwise it replaces labels and
     * commands with the renderer's global table and runs the event at once.
     */
    private void triggerEvent(int trigger, boolean queued) {
        int loc = this.statValue(1, 0, false);
        if (queued) {
            if (this.commands != null) {
                Actor actor = new Actor(0, trigger, this.cellValue(-1, 0, 0, false), null);
                this.pendingEvents.addElement(actor);
                this.statValue(0, 13, true);
            }
        } else {
            // The immediate branch swaps in a one-row table built from the renderer's global texts
            // and commands, so script 0 is the global script until labels and commands are set
            // again.
            this.labels = new String[1][];
            this.commands = new int[1][];
            this.labels[0] = this.renderer.texts;
            this.commands[0] = this.renderer.globalCommands;
            this.executeEvent(new Actor(0, trigger, loc, null));
        }
        // Either way currentStep advances, so the calling state moves to its next step on the next
        // frame.
        ++this.currentStep;
    }

    public void unloadScene() {
        // Nothing of the disposed world is drawn while the title loads, and the system menu closes.
        this.sceneChanged = true;
        this.dialogOpen = false;
        this.player.dispose();
        this.renderer.loading = true;
        this.renderer.setProgress(2);
        this.backBuffer = null;
        this.renderer.resetState(this);
        System.gc();
        this.renderer.setProgress(20);
        // Progress runs 2, 20, 60, 80 and back to -1 as the title sprites load and the in-game
        // sprite sets are released.
        this.renderer.loadUiSprites(4, this.renderer.menuSprites, false);
        this.renderer.setProgress(60);
        this.renderer.loadUiSprites(22, this.renderer.fallingSprites, false);
        this.renderer.releaseVector(this.renderer.menuItems);
        for (int i = 0; i < this.renderer.rowSprites.length; ++i) {
            this.renderer.releaseVector(this.renderer.rowSprites[i]);
        }
        this.renderer.releaseVector(this.renderer.cardItems);
        this.renderer.releaseVector(this.renderer.listItems);
        this.renderer.releaseVector(this.renderer.aboutItems);
        this.renderer.releaseVector(this.renderer.bannerItems);
        this.statsLayout = null;
        this.hudBarRect = null;
        this.layouts = null;
        this.listLayout = null;
        this.iconX = null;
        this.bossBarRect = null;
        this.tabLayout = null;
        this.markerLayout = null;
        System.gc();
        this.renderer.setProgress(80);
        this.renderer.loadUiSprites(6, this.renderer.slideLeftSprites, false);
        this.renderer.loadUiSprites(7, this.renderer.slideRightSprites, false);
        this.renderer.loadUiSprites(5, this.renderer.menuLoopSprites, false);
        this.renderer.loadUiSprites(0, this.renderer.introSprites, true);
        this.renderer.loading = false;
        // State 100 is set on the canvas; the scene's shake, flash and cloud state is cleared
        // below.
        this.renderer.setState((byte) 100);
        this.renderer.setProgress(-1);
        this.currentStep = 0;
        this.summonActive = false;
        this.busy = false;
        this.forced = false;
        this.shakeSteps = 0;
        this.cloudImage = null;
        this.cloudGrid = null;
        this.cloudData = null;
    }

    /**
     * Routes input while a waited-for slot completes: states 4 and 6 let the player act and
     * refresh the locks, state 14 passes the key to the menu.
     */
    private void handleInput(int dir, int state) {
        switch (state) {
            case 4: 
            case 6: {
                // Cell 20 without cell 19 stops the player, clears its path and opens the menu
                // state 14.
                if (!Main.current.state.checkCell(19) && Main.current.state.checkCell(20)) {
                    this.redrawFlags = 0;
                    this.renderer.page = 0;
                    this.player.stopMoving();
                    this.player.clearPath();
                    this.statValue(0, 14, true);
                    Main.current.state.clear();
                }
                // When player.update returns true the lock refresh is skipped for this call.
                if (this.player.update(dir)) break;
                this.redrawFlags = (byte)(this.redrawFlags | 5);
                // Only the lock named by choice follows the player: lockH once the animation is
                // done or the player is idle, lockV once stats[9] is 0, lockA once idle. The
                // others stay free.
                if (this.choice == 0) {
                    this.lockH = this.player.animDone || this.player.idle;
                } else {
                    this.lockH = true;
                }
                if (this.choice == 1) {
                    this.lockV = this.player.stats[9] == 0;
                } else {
                    this.lockV = true;
                }
                if (this.choice == 2) {
                    this.lockA = this.player.idle;
                    break;
                }
                this.lockA = true;
                break;
            }
            case 14: {
                ++this.counters[3];
                this.handleKey(dir);
            }
        }
    }

    /**
     * Runs one frame of the scene: picks input slots, advances the state machine kept in stat 0,
     * ticks the stat 4 and 5 timers and rebuilds the draw list when asked. It returns true only
     * while frozen, otherwise false.
     */
    public final boolean update(int key) {
        if (frozen)
            return true;
        // Frame counter used for animation and blink timing.
        counters[0]++;
        int type = statValue(0, 0, false);
        //人物等待队列
        if (type != 13 && !completed) {
            // eventMask is a bit set; each picked index is cleared here, so input handling runs
            // once per set bit before the queued auto event can run.
            if (eventMask != 0) {
                int index;
                // A fired slot is cleared, the player gets one update without a key when a lock is
                // armed, and later frames handle input through completed.
                if ((index = findReadyEvent()) != -1) {
                    eventMask &= ~(1 << index);
                    if (choice != -1)
                        player.update(-1);
                    completed = true;
                }
            } else if (confirming) {
                // The auto event becomes an actor at the end of pendingEvents and the state
                // switches to 13. The recursive update(-1) then runs that state in the same frame,
                // and confirming is left as it is.
                Actor actor = new Actor(0, 6, cellValue(-1, 0, 0, false), null, false);
                pendingEvents.addElement(actor);
                statValue(0, 13, true);
                update(-1);
                return false;
            }
        }
        finish: {
            // While completed, only handleInput runs; once all three locks are free completed
            // ends, and choice resets when no slot remains.
            if (completed) {
                handleInput(-1, type);
                if (lockV && lockH && lockA) {
                    if (eventMask == 0)//添加完所有可执行事件 才可执行
                        choice = -1;
                    completed = false;
                }
            } else {
                advance: {
                    switch (type) {
                        case 0:
                            enteringMap = true;
                            sceneChanged = true;
                            // State 0 step 0 runs the global script's trigger 0 at once;
                            // triggerEvent moves to step 1, which saves and enters state 1.
                            switch (currentStep) {
                                case 0:
                                    triggerEvent(0, false);
                                    return false;
                                case 1:
                                    // Save before startTimers and before the move to state 1, so
                                    // the saved data holds the state as it was before preparation.
                                    saveState();
                                    player.startTimers();
                                    statValue(0, 1, true);
                                    currentStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break finish;
                        // State 1, like a finished state 2, goes on to the trigger-1 sweep after
                        // this switch.
                        case 1:
                            break;
                        case 2:
                            switch (currentStep) {
                                case 0:
                                    // Step 0 queues trigger 0 of script 0 and starts the row
                                    // cursor at 2.
                                    triggerEvent(0, true);
                                    cursorIndex = 2;
                                    return false;
                                case 1:
                                    // Step 1 starts trigger 0 of each script row from cursorIndex
                                    // to the end in this one frame.
                                    for (int x = cursorIndex; x < commands.length; x++) {
                                        cursorIndex++;
                                        Actor actor = new Actor(x, 0, cellValue(-1, x, 0, false), null);
                                        pendingEvents.addElement(actor);
                                        executeEvent(actor);
                                        // The actor is added once before it runs and again if its
                                        // script row still has commands left (commandIndex short of the
                                        // row length). Either way the scene switches to state 13,
                                        // where the last element is run.
                                        if (commands[actor.scriptId] != null && actor.commandIndex != commands[actor.scriptId].length) {
                                            pendingEvents.addElement(actor);
                                            statValue(0, 13, true);
                                        }
                                    }
                                    if (commands.length == cursorIndex) {
                                        currentStep++;
                                        cursorIndex = 0;
                                    }
                                    return false;
                                case 2:
                                    // State 1 is set, and with currentStep 0 the switch below
                                    // queues trigger 1 in this same frame.
                                    statValue(0, 1, true);
                                    currentStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            break advance;
                        case 4:
                            sceneChanged = true;
                            switch (currentStep) {
                                case 0:
                                    // The map is saved so step 1 can tell whether event row 1
                                    // changed it. The move to state 6 happens only when the value
                                    // is still the same.
                                    savedMap = statValue(2, 0, false);
                                    pendingEvents.removeAllElements();
                                    // Row 1 is queued only if it exists; otherwise step 1 runs
                                    // next frame with the map unchanged.
                                    if (commands.length > 1) {
                                        Actor actor = new Actor(1, 12, cellValue(-1, 1, 0, false), null);
                                        pendingEvents.addElement(actor);
                                        statValue(0, 13, true);
                                    }
                                    currentStep++;
                                    return false;
                                case 1:
                                    if (savedMap == statValue(2, 0, false)) {
                                        statValue(0, 6, true);
                                    }
                                    currentStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break finish;
                        case 5:
                            // State 5 waits paused for cell 0 or 20, then resumes the timers and
                            // returns to play.
                            if (Main.current.state.checkCell(0) || Main.current.state.checkCell(20)) {
                                player.resumeTimers();
                                Main.current.state.clear();
                                statValue(0, 6, true);
                            }
                            return false;
                        case 6:
                            if (sceneChanged)
                                sceneChanged = false;
                            enteringMap = false;
                            // Cell 19 opens the menu pages: shake and flash stop, the bag is
                            // compacted, timers pause and state 14 starts at page 0.
                            if (Main.current.state.checkCell(19)) {
                                summonActive = false;
                                busy = false;
                                forced = false;
                                // redrawFlags 0 turns off the draw-list rebuild while the menu
                                // state 14 is open.
                                redrawFlags = 0;

                                renderer.page = 0;
                                player.compact();
                                player.pauseTimers();
                                statValue(0, 14, true);
                                Main.current.state.clear();
                            }
                            // Cells 20 or 17 open the system dialog with the options in texts[1].
                            if (Main.current.state.checkCell(20) || Main.current.state.checkCell(17)) {
                                options = renderer.splitLines(renderer.texts[1]);
                                dialogOpen = true;
                                statValue(0, 14, true);
                                Main.current.state.clear();
                            }
                            if (Main.current.state.checkCell(10)) {
                                summonActive = false;
                                busy = false;
                                forced = false;

                                // Cell 10 shows the text of the current quest.
                                renderer.showMessage(player.getQuestText(player.currentQuest)[1], null, 0);
                                Main.current.state.clear();
                            }
                            // Cell 0 pauses the game in state 5.
                            if (Main.current.state.checkCell(0)) {
                                summonActive = false;
                                busy = false;
                                forced = false;
                                player.pauseTimers();
                                statValue(0, 5, true);
                                Main.current.state.clear();
                            }
                            // When player.update(-1) returns false the frame goes on with a HUD
                            // redraw, message tick and sprite updates; when it returns true the
                            // frame ends here without the timers or the draw-list rebuild.
                            if (!player.update(-1)) {
                                redrawFlags |= 5;
                                player.update();
                                Messages.tick();
                                notifySprites(-1);
                                break finish;
                            }
                            return false;
                        case 7:
                            handleTransition();
                            return false;
                        case 8:
                            // State 8 drops the shop item list and returns to play.
                            itemIds = null;
                            statValue(0, 6, true);
                            return false;
                        case 9:
                            statValue(0, 6, true);
                            return false;
                        case 10:
                            return false;
                        // State 13 runs the script actor at the end of pendingEvents. actor.frame
                        // picks the command phase, and actor.commandIndex is the index into
                        // commands[actor.scriptId].
                        case 13: {
                            busy = false;
                            forced = false;
                            if (player.comboCount != 0)
                                player.comboCount = 0;
                            Actor actor = null;
                            if (pendingEvents.size() > 0) {
                                actor = (Actor) pendingEvents.elementAt(pendingEvents.size() - 1);
                                // actor.update runs on each pass before its frame is handled.
                                actor.update();
                            }

                            // With no actor left, the script is done: input, repainting and the
                            // timers executeEvent paused are turned back on and the scene returns
                            // to the state saved in returnState.
                            if (actor == null) {
                                player.resumeTimers();
                                enabled = true;
                                statValue(0, returnState, true);
                                Main.repaintEnabled = true;
                                break finish;
                            }
                            switch (actor.frame) {
                                case 0:
                                    executeEvent(actor);
                                    break finish;
                                case 1: {
                                    if (actor.values[4] == 1)
                                        boxCancelled = false;
                                    enabled = false;
                                    // The label is split again on each pass, so the '@' and '^'
                                    // prefixes are parsed again each time; values[0] set to 0
                                    // after a pan is what lets the next pass show the line.
                                    // Example: '@1@^3^Hi' picks portrait set 1, pans to entity 3,
                                    // then shows 'Hi'.
                                    String[] lines = renderer.splitLines(labels[actor.scriptId][actor.values[3]]);
                                    int count = lines.length;
                                    short[] portrait = null;
                                    char first = lines[actor.values[5]].charAt(0);
                                    boolean hasPortrait = false;
                                    int targetId = -1;
                                    // "@n@" 前缀选择头像
                                    if (first == '@') {
                                        hasPortrait = true;
                                        lines[actor.values[5]] = lines[actor.values[5]].substring(1);
                                        int end = lines[actor.values[5]].indexOf("@");
                                        int portraitIndex = Integer.parseInt(lines[actor.values[5]].substring(0, end));
                                        // Portrait 2 goes on the right; any other number puts it
                                        // on the left.
                                        renderer.iconOnLeft = portraitIndex != 2;
                                        lines[actor.values[5]] = lines[actor.values[5]].substring(end + 1);
                                        try {
                                            portrait = (short[]) renderer.rowSprites[portraitIndex].elementAt(1);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                    // "^n^" 前缀指定镜头目标
                                    if (!hasPortrait) {
                                        if (first == '^') {
                                            lines[actor.values[5]] = lines[actor.values[5]].substring(1);
                                            int end = lines[actor.values[5]].indexOf("^");
                                            targetId = Integer.parseInt(lines[actor.values[5]].substring(0, end));
                                            lines[actor.values[5]] = lines[actor.values[5]].substring(end + 1);
                                        }
                                    } else if (lines[actor.values[5]].charAt(0) == '^') {
                                        lines[actor.values[5]] = lines[actor.values[5]].substring(1);
                                        int end = lines[actor.values[5]].indexOf("^");
                                        targetId = Integer.parseInt(lines[actor.values[5]].substring(0, end));
                                        lines[actor.values[5]] = lines[actor.values[5]].substring(end + 1);
                                    }

                                    // A target pans first: frame 5 moves the camera 16 pixels per
                                    // frame, then sets values[0] to 0 and returns to frame 1 to
                                    // show the line.
                                    if (actor.values[0] != 0 && targetId != -1) {
                                        short targetX = -1;
                                        short targetY = -1;
                                        if (targetId != 0) {
                                            for (int n = 0; n < entities.size(); n++) {
                                                Creature creature;
                                                if ((creature = (Creature) entities.elementAt(n)).stats[7] == targetId) {
                                                    targetX = creature.state[0];
                                                    targetY = creature.state[1];
                                                    break;
                                                }
                                            }
                                        } else {
                                            targetX = player.state[0];
                                            targetY = player.state[1];
                                        }

                                        actor.values[0] = 16;
                                        actor.values[1] = targetX;
                                        actor.values[2] = targetY;
                                        actor.frame = 5;
                                        enabled = true;
                                        break finish;
                                    }
                                    // A cancelled box pans back to the player and jumps to the
                                    // last line.
                                    if (boxCancelled) {
                                        if (actor.values[5] != count - 1) {
                                            short targetX = player.state[0];
                                            short targetY = player.state[1];
                                            actor.values[0] = 16;
                                            actor.values[1] = targetX;
                                            actor.values[2] = targetY;
                                            actor.frame = 5;
                                            enabled = true;
                                            actor.values[5] = count - 1;
                                            break finish;
                                        }
                                    } else if (!actor.lineShown) {
                                        actor.lineShown = true;
                                        // Input comes back with the last line, except in box mode
                                        // 4.
                                        if (actor.values[5] + 1 >= count && actor.values[4] != 4)
                                            enabled = true;

                                        renderer.boxFrame = null;
                                        renderer.showMessage(lines[actor.values[5]], portrait, actor.values[4]);
                                        break finish;
                                    }
                                    // The pass after a line was shown moves to the next line and
                                    // restores the pan speed for a possible target prefix.
                                    actor.values[5]++;
                                    actor.values[0] = 16;
                                    actor.lineShown = false;
                                    // Once the lines run out, the actor goes to the next script
                                    // command: frame 0 with commandIndex + 1.
                                    if (actor.values[5] >= count) {
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                    }
                                    break finish;
                                }
                                case 2:
                                    if (renderer.boxResult == 0) {
                                        // Bits 15 to 19 of the command word hold the label index
                                        // for the prompt. For example, a word with (w >> 15 &
                                        // 0x1f) == 3 shows labels[scriptId][3].
                                        int labelIndex = commands[actor.scriptId][actor.commandIndex] >> 15 & 0x1f;
                                        renderer.showHint(labels[actor.scriptId][labelIndex], 5);
                                        break finish;
                                    }
                                    // Answer 1 queues trigger 9 of the same script and any other
                                    // answer trigger 10; the new actor runs before this one
                                    // resumes.
                                    if (renderer.boxResult == 1) {
                                        Actor next = new Actor(actor.scriptId, 9, cellValue(-1, actor.scriptId, 0, false), actor.owner);
                                        pendingEvents.addElement(next);
                                    } else {
                                        Actor next = new Actor(actor.scriptId, 10, cellValue(-1, actor.scriptId, 0, false), actor.owner);
                                        pendingEvents.addElement(next);
                                    }

                                    actor.frame = 0;
                                    actor.commandIndex++;
                                    break finish;
                                case 4:
                                    panToTarget(actor, true);
                                    break finish;
                                case 5:
                                    panToTarget(actor, false);
                                    break finish;
                                case 6:
                                    // The loop runs backwards because followPath may remove the
                                    // creature from actor.movers.
                                    for (int n = actor.movers.size() - 1; n >= 0; n--)
                                        ((Creature) actor.movers.elementAt(n)).followPath(actor);

                                    if (actor.movers.size() == 0) {
                                        actor.movers.removeAllElements();
                                        redrawFlags = 3;
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                    }
                                    break finish;
                                case 7:
                                    // A mover's animation frame advances every interval ticks,
                                    // interval being flags & 0xF times moveSpeed: with 2 and 3 it
                                    // is 6, so state[9] rises when state[3] % 6 is 0. An interval
                                    // below 2 advances every tick.
                                    for (int n = 0; n < actor.movers.size(); n++) {
                                        Creature creature;
                                        int interval;
                                        if ((interval = ((creature = (Creature) actor.movers.elementAt(n)).flags & 0xf)
                                                * creature.moveSpeed) < 2 || creature.state[3] % interval == 0)
                                            creature.state[9]++;

                                        creature.state[3]++;
                                    }

                                    for (int n = actor.movers.size() - 1; n >= 0; n--) {
                                        Creature creature;
                                        if ((creature = (Creature) actor.movers.elementAt(n)).state[9] >= creature.animations[creature.state[5]].length)
                                            actor.movers.removeElement(creature);
                                    }

                                    if (actor.movers.size() == 0) {
                                        actor.movers.removeAllElements();
                                        redrawFlags = 3;
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                    }
                                    break finish;
                                case 8: {
                                    // values[0] picks the group from tileMap[1] and values[1] the
                                    // animation; each frame is shown for two passes, as the index
                                    // is currentFrame / 2.
                                    short group = tileMap[1][actor.values[0]];
                                    short[][] frames = renderer.tileGroups[group];
                                    if (currentFrame / 2 < frames[actor.values[1]].length) {
                                        this.currentFrames = frames[actor.values[1]];
                                        currentFrame++;
                                    }

                                    if (currentFrame / 2 >= frames[actor.values[1]].length) {
                                        actor.values[3]++;
                                        currentFrame = 0;
                                        currentFrames = null;
                                        redrawFlags = 3;
                                    }

                                    // The command ends once values[3] plays have finished.
                                    if (actor.values[3] == actor.values[2]) {
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                    }
                                    break finish;
                                }
                                case 9:
                                    // Fade offset moves in fifths of fadeRange (one fifth of the
                                    // screen height). paused reverses the direction. fadeStep
                                    // counts down, and the step ends after the frame where it
                                    // reaches 0.
                                    if (paused)
                                        fadeOffset = (5 - fadeStep) * fadeRange / 5;
                                    else
                                        fadeOffset = fadeStep * fadeRange / 5;
                                    // Starting at 5, this runs six frames (5, 4, 3, 2, 1, 0); with
                                    // fadeRange 40 the bars go 40, 32, 24, 16, 8, 0.
                                    if (fadeStep-- == 0) {
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                    }
                                    break finish;
                                case 10:
                                    if (!busy) {
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                    }
                                    break finish;
                                case 11: {
                                    boolean picked = false;
                                    // Waits for a pending slot to fire; its bit is cleared, the
                                    // icon hides and frame 12 handles the input.
                                    if (eventMask != 0) {
                                        int index = findReadyEvent();
                                        buying = false;
                                        if (index != -1) {
                                            picked = true;
                                            eventMask &= ~(1 << index);
                                            dirIndex = -1;
                                            actor.frame = 12;
                                        }
                                    }

                                    // A fired slot breaks out to the input step below; otherwise
                                    // the frame just waits.
                                    if (picked)
                                        break;
                                    break finish;
                                }
                                case 12:
                                    break;
                                case 13:
                                    if (renderer.boxResult == 0) {
                                        renderer.showHint("您确定要保存游戏吗？", 5);
                                        break finish;
                                    }
                                    if (renderer.boxResult == 1) {
                                        // Yes saves through state 109 and then returns to play; no
                                        // moves on without saving.
                                        nextScene = 0;
                                        statValue(0, 109, true);
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                        renderer.boxResult = 0;
                                        break finish;
                                    }
                                    if (renderer.boxResult == 2) {
                                        actor.frame = 0;
                                        actor.commandIndex++;
                                        renderer.boxResult = 0;
                                    }
                                    break finish;
                                default:
                                    break finish;
                            }
                            // Frames 11 and 12 land here: the key is handled in the state the
                            // script interrupted, and the command ends once lockV and lockA are
                            // free and no slot remains; otherwise the actor waits in frame 11
                            // again.
                            enabled = true;
                            if (lastKey != -1)
                                key = lastKey;

                            handleInput(key, returnState);
                            lastKey = -1;
                            if (lockV && lockA) {
                                if (eventMask == 0) {
                                    statValue(0, 13, true);
                                    choice = -1;
                                    actor.frame = 0;
                                    actor.commandIndex++;
                                    Main.current.state.clear();
                                } else
                                    actor.frame = 11;
                            }
                            break finish;
                        }
                        case 14:
                            counters[3]++;
                            if (dialogOpen) {
                                switch (dialogPhase) {
                                    case 0: {
                                        int step = -1;
                                        // A pending quit prompt answered with 1 returns to the
                                        // title through unloadScene.
                                        if (confirmPending) {
                                            if (renderer.boxResult == 1) {
                                                statValue(0, 6, true);
                                                unloadScene();
                                                mainCursor = 0;
                                                dialogMenuIndex = 0;
                                                renderer.boxResult = 0;
                                                confirmPending = false;
                                                break;
                                            }
                                            confirmPending = false;
                                        }

                                        renderer.boxResult = 0;
                                        // Moves the highlight over the dialog options.
                                        dialogMenuIndex = renderer.navigateIndex(dialogMenuIndex, options.length, step, 28);
                                        if (Main.current.state.checkCell(17) || Main.current.state.checkCell(20)) {
                                            dialogOpen = false;
                                            dialogMenuIndex = 0;
                                            statValue(0, 6, true);
                                            break;
                                        }

                                        if (!Main.current.state.checkCell(19) && !Main.current.state.checkCell(12) && !Main.current.state.checkCell(5))
                                            break;
                                        // Entry 0 resumes play, 1 opens the volume page, 2 saves
                                        // and then opens the menu pages, 3 shows the help text, 4
                                        // asks to quit.
                                        switch (dialogMenuIndex) {
                                            case 0:
                                                redrawFlags = 127;
                                                mainCursor = 0;
                                                setMode(0);
                                                dialogMenuIndex = 0;
                                                Main.current.state.clear();
                                                player.resumeTimers();
                                                dialogOpen = false;
                                                statValue(0, 6, true);
                                                break;
                                            case 1:
                                                dialogPhase = 1;
                                                dialogMenuIndex = 0;
                                                break;
                                            case 2:
                                                nextScene = 1;
                                                statValue(0, 109, true);
                                                redrawFlags = 127;
                                                Main.current.state.clear();
                                                break;
                                            case 3: {
                                                renderer.textLines = renderer.wrapTextLines(renderer.texts[3], Main.screenWidth - 8);
                                                scrollOffset[0] = 0;
                                                renderer.inTextView = true;
                                                break;
                                            }
                                            case 4:
                                                redrawFlags = 127;
                                                Main.current.state.clear();
                                                if (renderer.boxResult == 0) {
                                                    confirmPending = true;
                                                    renderer.showHint(renderer.getHelpLine(4, 17), 5);
                                                }
                                                break;
                                            case 6:
                                                dialogMenuIndex++;
                                                break;
                                            default:
                                                break;
                                        }

                                        Main.current.state.clear();
                                        break;
                                    }
                                    case 1: {
                                        int step = -1;
                                        if (!Main.current.state.checkCell(20) && !Main.current.state.checkCell(17)) {
                                            if (Main.current.state.checkCell(16) || Main.current.state.checkCell(6)) {
                                                // Volume runs from 0 to 5, shown as 0 to 100 % in
                                                // steps of 20, and is applied only when it changed.
                                                int oldVolume = Main.current.sound.volume;
                                                Main.current.sound.volume = renderer.navigateIndex(Main.current.sound.volume, 6, step, 3);
                                                if (oldVolume != Main.current.sound.volume)
                                                    Main.current.sound.applyState();
                                            }
                                        } else {
                                            dialogPhase = 0;
                                            settingsIndex = 0;
                                        }
                                        if (!Main.current.state.checkCell(15) && !Main.current.state.checkCell(4))
                                            break;
                                        int oldVolume = Main.current.sound.volume;
                                        Main.current.sound.volume = renderer.navigateIndex(Main.current.sound.volume, 6, step, 3);
                                        if (oldVolume != Main.current.sound.volume)
                                            Main.current.sound.applyState();
                                        break;
                                    }
                                    case 2: {
                                        int step = -1;
                                        if (confirmPending) {
                                            if (renderer.boxResult == 1) {
                                                statValue(0, 6, true);
                                                unloadScene();
                                                mainCursor = 0;
                                                dialogMenuIndex = 0;
                                                renderer.boxResult = 0;
                                                confirmPending = false;
                                                break;
                                            }
                                            confirmPending = false;
                                        }

                                        renderer.boxResult = 0;
                                        dialogMenuIndex = renderer.navigateIndex(dialogMenuIndex, menuChoices.length, step, 28);
                                        if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                                            if (Main.current.state.checkCell(19) || Main.current.state.checkCell(12) || Main.current.state.checkCell(5)) {
                                                // Page 2 actions: 0 upgrades skill 1, 1 adds 20000
                                                // to stat 10, 2 sets player.active; each shows its
                                                // entry text with a success suffix.
                                                switch (dialogMenuIndex) {
                                                    case 0:
                                                        player.upgrade(1);
                                                        break;
                                                    case 1:
                                                        player.addStat(20000, 10);
                                                        break;
                                                    case 2:
                                                        player.active = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                renderer.showBox(menuChoices[dialogMenuIndex] + "已经成功", null, 1, 8);
                                            }
                                        } else {
                                            dialogPhase = 0;
                                            // Going back sets dialogMenuIndex to 6, and confirming entry
                                            // 6 in the main menu only moves the highlight on by
                                            // one.
                                            dialogMenuIndex = 6;
                                        }
                                        Main.current.state.clear();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else
                                handleKey(-1);
                            Main.current.state.clear();
                            break finish;
                        case 109:
                            // The first pass saves; later passes wait for a confirm or cell 20,
                            // then go back to play or open the menu pages as nextScene says.
                            if (saveStatus == 0) {
                                saveGame(0);
                            } else if ((Main.current.state.checkCell(12) || Main.current.state.checkCell(5)
                                    || Main.current.state.checkCell(19) || Main.current.state.checkCell(20)) && saveStatus == 1) {
                                if (nextScene == 0) {
                                    statValue(0, 6, true);
                                } else {
                                    redrawFlags = 0;

                                    renderer.page = 0;
                                    player.compact();
                                    player.pauseTimers();
                                    statValue(0, 14, true);
                                    Main.current.state.clear();
                                }
                                saveStatus = 0;
                            }
                            Main.current.state.clear();
                            break finish;
                        default:
                            break finish;
                    }
                    // Trigger-1 sweep shared by state 1 and a finished state 2: queue trigger 1,
                    // scan entities, then run the rows that no entity owns.
                    switch (currentStep) {
                        case 0:
                            triggerEvent(1, true);
                            scanIndex = 0;
                            return false;
                        case 1:
                            updateScan(1);
                            if (scanIndex == entities.size()) {
                                currentStep++;
                                cursorIndex = 2;
                            }
                            return false;
                        case 2: {
                            int x = cursorIndex;
                            while (x < commands.length) {
                                int misses = 0;
                                // misses reaches entities.size() only when no entity has stats[7]
                                // equal to row x.
                                for (int n = 0; n < entities.size() && x != ((Creature) entities.elementAt(n)).stats[7]; n++)
                                    misses++;
                                if (misses == entities.size()) {
                                    Actor actor = new Actor(x, 1, cellValue(-1, x, 0, false), null);
                                    pendingEvents.addElement(actor);
                                    executeEvent(actor);
                                    if (commands[actor.scriptId] != null && actor.commandIndex != commands[actor.scriptId].length) {
                                        pendingEvents.addElement(actor);
                                        statValue(0, 13, true);
                                    }
                                }
                                x++;
                                cursorIndex++;
                            }
                            if (cursorIndex == commands.length) {
                                // The state passes through 3 and ends at 4 in this same frame,
                                // because the code after the switch reloads the scene.
                                statValue(0, 3, true);
                                currentStep = 0;
                                cursorIndex = 0;
                                break;
                            }
                            return false;
                        }
                        default:
                            break;
                    }
                    redrawFlags |= 7;
                }
                // State 3 (after a load) and the end of the sweep both reload the scene and enter
                // state 4.
                sceneChanged = true;
                player.reloadScene();
                statValue(0, 4, true);
            }
        }
        // statValue slots 4 and 5 are countdown timers. A timer fires triggerEvent(8) once, when
        // it reaches 0, and the flag is true for slot 5.
        for (int n = 4; n <= 5; n++) {
            int timer;
            // A timer of 1 becomes 0 this frame and fires trigger 8: slot 4 runs it at once
            // (queued false), slot 5 queues it.
            if ((timer = statValue(n, 0, false)) > 0) {
                timer--;
                statValue(n, timer, true);
                if (timer <= 0)
                    triggerEvent(8, n == 5);
            }
        }
        // Bit 2 asks for a rebuild of the sorted draw list in this order: player, entities,
        // effects, drops. The bit is not cleared here.
        if (redrawFlags != 0 && (redrawFlags & 2) != 0) {
            actors.removeAllElements();
            addSorted(player);
            for (int n = 0; n < entities.size(); n++)
                addSorted((Creature) entities.elementAt(n));

            for (int n = 0; n < effects.size(); n++)
                addSorted((Creature) effects.elementAt(n));

            for (int n = 0; n < drops.size(); n++)
                addSorted((Creature) drops.elementAt(n));

            // A flying player is not in the draw list, so only its state is refreshed.
            if (player.getFlightState() == 2)
                player.setState(player.stats[8], 7);
        }

        return false;
    }

    /*
     * Game logic container: map data, creature lists, player data, rendering
     * and save &amp; load routines.
     */
    /**
     * Returns the first pending event below 21 whose quest is done, or else
     * the last pending event from 21 to 25 for which one of its two quests is
     * done; -1 if there is none.
     */
    private int findReadyEvent() {
        int result = -1;
        for (int bit = 0; bit < 26; bit++) {
            int set;
            if ((set = eventMask >> bit & 1) == 1) {
                if (bit < 21) {
                    // Bits 0-20 fire when the state cell with the same index is set; the lowest
                    // such bit is returned at once.
                    if (Main.current.state.checkCell(bit)) {
                        return bit;
                    }
                } else {
                    // Bits 21-25 each accept two cells (21: 12 or 5, 22: 13 or 2, 23: 14 or 8, 24:
                    // 15 or 4, 25: 16 or 6); the highest firing bit is kept.
                    switch (bit) {
                        case 21:
                            if (!Main.current.state.checkCell(12) && !Main.current.state.checkCell(5)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 22:
                            if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 23:
                            if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 24:
                            if (!Main.current.state.checkCell(15) && !Main.current.state.checkCell(4)) {
                                break;
                            }
                            result = bit;
                            break;
                        case 25:
                            if (!Main.current.state.checkCell(16) && !Main.current.state.checkCell(6)) {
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

    // New Game: loads the in-game sprite tables while the loading screen is shown.
    public void newGame(int slot) {
        loadTables();
    }

    // Resets the progress; this also clears frozen, without which update ends play at once.
    public void start() {
        clearProgress();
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
        for (int i = 0; i < visitedMaps.length; i++) {
            visitedMaps[i] = false;
        }
        // The player is reset too, and frozen is cleared so update can run.
        player.reset();
        frozen = false;
        return true;
    }

    /**
     * Writes the current game into the "xxl_game" record store (slot 0) or "xxl_gamestat".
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
                // Record layout, which loadGame reads in the same order: counters, visitedMaps,
                // then for each map its byte cells, short layer and extra cells, each behind a
                // length byte that is 0 for a missing array.
                GameCanvas.writeArray(out, counters, 1);
                GameCanvas.writeArray(out, visitedMaps, 4);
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
                        GameCanvas.writeArray(out, cachedLayers[index], 2);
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
                // Player data follows, then the creature count, the creatures, gameVars, and the
                // input slot and lock state.
                player.save(out);
                // A Walker is not saved, so it is not counted.
                int total = this.entities.size();
                for (int index = this.fixedCount; index < this.entities.size(); index++) {
                    if (this.entities.elementAt(index) instanceof Walker) {
                        total--;
                    }
                }
                out.writeInt(total);
                // The leading fixedCount creatures are written without a type byte. Loading reads
                // them into the creatures that enterLevel has already built for the map.
                for (int index = 0; index < this.fixedCount; index++) {
                    ((Creature) this.entities.elementAt(index)).save(out);
                }
                for (int index = this.fixedCount; index < this.entities.size(); index++) {
                    Creature creature;
                    if (!((creature = (Creature) this.entities.elementAt(index)) instanceof Walker)) {
                        out.writeByte(creature.getType());
                        creature.save(out);
                        // The three static creature flags are written after each extra creature.
                        out.writeBoolean(Creature.rageActive);
                        out.writeBoolean(Creature.furyActive);
                        out.writeBoolean(Creature.frenzyActive);
                    }
                }
                for (int index = 0; index < Constants.gameVars.length; index++) {
                    out.writeInt(Constants.gameVars[index]);
                }
                out.writeInt(eventMask);
                out.writeBoolean(confirming);
                out.writeByte(choice);
                out.writeBoolean(completed);
                out.writeInt(level);
                // The old store is removed before writing, so the new store holds a single record.
                RecordStore.deleteRecordStore(slot == 0 ? "xxl_game" : "xxl_gamestat");
            } catch (Exception e) {}
            out.close();
            byte[] data = stream.toByteArray();
            RecordStore store = RecordStore.openRecordStore(slot == 0 ? "xxl_game" : "xxl_gamestat", true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            saved = true;
        } catch (Exception e) {}
        saveStatus = 1;
        return saved;
    }

    // Saves the new game into "xxl_gamestat", leaving the player's save alone until the player
    // saves; saveStatus goes back to 0 so the first save point still writes.
    private void saveState() {
        saveGame(1);
        saveStatus = 0;
    }

    // Scene state 7 hands over to state 8, which returns to free play.
    private void handleTransition() {
        statValue(0, 8, true);
    }

    /**
     * Loads the saved game (source 0) or the saved statistics (source 1).
     */
    public final boolean loadGame(int source) {
        // The UI tables load first so the menu pages work after loading.
        loadTables();
        boolean loaded = false;
        if (source == 0) {
            clearProgress();
        }
        try {
            sceneChanged = true;
            RecordStore store = RecordStore.openRecordStore(source == 0 ? "xxl_game" : "xxl_gamestat", true);
            int recordId = 1;
            // Reads the first record that has data, then stops.
            while (recordId < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
                    recordId++;
                    continue;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream in = new DataInputStream(stream);
                try {
                    counters = (int[]) GameCanvas.readArray(in, 0, 1);
                    visitedMaps = (boolean[]) GameCanvas.readArray(in, 0, 4);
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
                            // The length byte only marks presence here; readArray reads its own
                            // length.
                            cachedLayers[index] = (short[]) GameCanvas.readArray(in, 0, 2);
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
                        player.load(in);
                    } else if (source == 1) {
                        player.readHeader(in);
                    }
                    // total counts every saved creature, including the ones that enterLevel creates
                    // again for the map.
                    int total = in.readInt();
                    // The map must be loaded first, because the creature data that follows is read
                    // into the creatures enterLevel builds. If enterLevel fails, the creature block
                    // is never read, and the fields after it are read from the wrong place.
                    if (enterLevel(statValue(2, 0, false), -1, -1, 0)) {
                        for (int index = 0; index < this.entities.size(); index++) {
                            ((Creature) this.entities.elementAt(index)).load(in);
                        }
                        for (int index = this.entities.size(); index < total; index++) {
                            byte type;
                            Creature creature;
                            // Type 21 and above is rebuilt as a plain Creature, and anything lower
                            // as an AnimatedSprite.
                            if ((type = in.readByte()) >= 21) {
                                creature = new Creature(this, 0, 0);
                            } else {
                                creature = new AnimatedSprite(this, 0, 0);
                            }
                            creature.load(in);
                            // Extra creatures are spawned at their saved cell with their saved
                            // group, id and kind; those not in state 4 get state 0 with their
                            // saved direction.
                            creature.spawn(creature.stats[0], creature.stats[1], creature.state[6], creature.stats[7], creature.stats[11]);
                            if (creature.stats[9] != 4) {
                                creature.setState(creature.stats[8], 0);
                            }
                            this.entities.addElement(creature);
                            addSorted(creature);
                            Creature.rageActive = in.readBoolean();
                            Creature.furyActive = in.readBoolean();
                            Creature.frenzyActive = in.readBoolean();
                        }
                        // The camera is centred on the player's pixel position, and state 3 makes
                        // the next update reload the scene.
                        scrollTo(player.state[0], player.state[1], false, true);
                        statValue(0, 3, true);
                        loaded = true;
                        frozen = false;
                    }
                    if (source == 0) {
                        for (int index = 0; index < Constants.gameVars.length; index++) {
                            Constants.gameVars[index] = in.readInt();
                        }
                    }
                    eventMask = in.readInt();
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
        Main.current.state.clear();
        dialogOpen = false;
        return loaded;
    }

    /**
     * Returns true if the "xxl_game" record store exists.
     */
    public static boolean hasSavedGame(int slot) {
        RecordStore store;
        try {
            // Opening without create throws when the store does not exist.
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

    /**
     * Deletes the only record when there is exactly one, then the whole store; errors end it
     * quietly. slot is not read.
     */
    public final void deleteSavedGame(int slot) {
        if (!hasSavedGame(0)) {
            return;
        }
        try {
            RecordStore store;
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

    /**
     * Draws the map view: scrolls the tile back buffer, draws objects and actors in depth order,
     * then the HUD and screen effects. Nothing is drawn while sceneChanged is set.
     */
    public final void render(Graphics g) {
        if(sceneChanged) return;
        // Bits 0 and 1 of redrawFlags are forced on while no message countdown is running. redrawFlags is
        // cleared again later in this method.
        if(Messages.countdown == 0) redrawFlags |= 3;
        g.setColor(0);

        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);

        // tiles, copied from the scrolling back buffer
        g.translate(viewBounds[0], viewBounds[1]);
        int offX = -cameraData[6];
        int offY = -this.cameraData[7];
        this.drawCount = 0;
        // The buffer is one tile larger than the screen in each axis, so a column or row about to
        // scroll in can be painted off screen. Example: a 176-pixel screen with 16-pixel tiles
        // gives 11 columns on screen and a 192-pixel buffer.
        if(this.backBuffer == null) {
            this.stepX = this.tileSize[0];
            this.stepY = this.tileSize[1];
            this.halfTileW = (short)(this.stepX / 2);
            this.halfHeight = (short)(this.stepY / 2);
            this.colsOnScreen = Main.screenWidth / this.stepX + ((Main.screenWidth % this.stepX == 0) ? 0 : 1);
            this.rowsOnScreen = Main.screenHeight / this.stepY + ((Main.screenHeight % this.stepY == 0) ? 0 : 1);
            this.bufferWidth = (short)(((Main.screenWidth / this.stepX + 1) + ((Main.screenWidth % this.stepX == 0) ? 0 : 1)) * this.stepX);
            this.bufferHeight = (short)((Main.screenHeight / this.stepY + 1 + ((Main.screenHeight % this.stepY == 0) ? 0 : 1)) * this.stepY);
            this.bufferBounds = new short[4];
            this.bufferBounds[0] = 0;
            this.bufferBounds[1] = 0;
            this.bufferBounds[2] = this.bufferWidth;
            this.bufferBounds[3] = this.bufferHeight;
            this.backBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics = this.backBuffer.getGraphics();
            this.bufferReady = false;
        }
        // Visible cell range from the camera offset.
        this.firstCol = offX / this.tileSize[0];
        this.endCol = this.firstCol + this.colsOnScreen;
        this.firstRow = offY / this.tileSize[1];
        this.visEndRow = this.firstRow + this.rowsOnScreen;
        if(!this.bufferReady) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
            this.drawTiles(this.bufferGraphics, this.firstCol, this.firstRow, this.endCol, this.visEndRow);
            this.lastCol = this.firstCol;
            this.lastRow = this.firstRow;
            this.lastRight = this.endCol;
            this.lastBottom = this.visEndRow;
            this.bufferReady = true;
        }
        // A horizontal scroll paints only the columns that entered the view: past the old right
        // edge when moving right, before the old left edge when moving left.
        if(this.lastCol != this.firstCol) {
            if(this.lastCol < this.firstCol) {
                this.stripStart = this.lastRight + 1;
                this.stripEnd = this.endCol;
            } else {
                this.stripStart = this.firstCol;
                this.stripEnd = this.lastCol - 1;
            }
            this.drawTiles(this.bufferGraphics, this.stripStart, this.firstRow, this.stripEnd, this.visEndRow);
            this.lastCol = this.firstCol;
            this.lastRight = this.endCol;
        }
        if(this.lastRow != this.firstRow) {
            if(this.lastRow < this.firstRow) {
                this.stripStart = this.lastBottom + 1;
                this.stripEnd = this.visEndRow;
            } else {
                this.stripStart = this.firstRow;
                this.stripEnd = this.lastRow - 1;
            }
            this.drawTiles(this.bufferGraphics, this.firstCol, this.stripStart, this.endCol, this.stripEnd);
            this.lastRow = this.firstRow;
            this.lastBottom = this.visEndRow;
        }
        // Example: buffer 192, offset 100, screen 176: the window runs from 100 to 276 mod 192 =
        // 84, so it wraps and is copied as 92 pixels from x 100 plus 84 pixels from x 0 placed at
        // screen x 92.
        this.bufOffX = offX % this.bufferWidth;
        this.bufEndX = (offX + Main.screenWidth) % this.bufferWidth;
        this.bufOffY = offY % this.bufferHeight;
        this.bufEndY = (offY + Main.screenHeight) % this.bufferHeight;
        // One copy covers a window that does not wrap, two cover a wrap in one axis, and four a
        // wrap in both.
        if(this.bufEndX > this.bufOffX) {
            if(this.bufEndY > this.bufOffY){
                this.drawClippedImage(g, this.bufOffX, this.bufOffY, Main.screenWidth, Main.screenHeight, 0, 0);
            }else{
                this.drawClippedImage(g, this.bufOffX, this.bufOffY, Main.screenWidth, Main.screenHeight - this.bufEndY, 0, 0);
                this.drawClippedImage(g, this.bufOffX, 0, Main.screenWidth, this.bufEndY, 0, 0 + Main.screenHeight - this.bufEndY);
            }
        }else if(this.bufEndY > this.bufOffY) {
            this.drawClippedImage(g, this.bufOffX, this.bufOffY, Main.screenWidth - this.bufEndX, Main.screenHeight, 0, 0);
            this.drawClippedImage(g, 0, this.bufOffY, this.bufEndX, Main.screenHeight, Main.screenWidth - this.bufEndX, 0);
        } else {
            this.drawClippedImage(g, this.bufOffX, this.bufOffY, Main.screenWidth - this.bufEndX, Main.screenHeight - this.bufEndY, 0, 0);
            this.drawClippedImage(g, this.bufOffX, 0, Main.screenWidth - this.bufEndX, this.bufEndY, 0, 0 + Main.screenHeight - this.bufEndY);
            this.drawClippedImage(g, 0, this.bufOffY, this.bufEndX, Main.screenHeight - this.bufEndY, Main.screenWidth - this.bufEndX, 0);
            this.drawClippedImage(g, 0, 0, this.bufEndX, this.bufEndY, Main.screenWidth - this.bufEndX, 0 + Main.screenHeight - this.bufEndY);
        }

        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        if(grid != null) {
            int cols = this.grid[0].length;
            int rows = this.grid.length;
            // Object pass: starts at the screen point of the last column of row 0 and walks each
            // row from its last column to its first, stepping by the layout steps, so farther
            // cells are drawn first.
            this.isoToScreen(cols - 1, 0, this.cameraData);
            int baseX = this.cameraData[0] + this.cameraData[6];
            int baseY = this.cameraData[1] + this.cameraData[7];
            int k = 0;
            int hasHpBar = 0;
            int barHp = 0;
            int barMaxHp = 0;
            for(int row = 0; row < rows; row++) {
                int x = baseX;
                int y = baseY;
                for(int col = cols - 1; col >= 0; col--) {
                    int index;
                    if((index = (this.grid[row][col] >> this.flags[2]) & this.cellMasks[1]) > 0) {
                        // The object layer (flags[2], cellMasks[1]) holds a 1-based index into
                        // tileMap[0]; its frames advance every fourth update.
                        this.renderer.drawSprite(g, this.renderer.tileGroups[this.tileMap[0][index - 1]][0], x, y, this.counters[0] >> 2, -1, this.viewBounds);
                    }
                    Creature actor;
                    // Actors are taken from the sorted list while their row is above this one, or
                    // on this row at this column or to its right; a Walker ends the taking.
                    for(; k < this.actors.size() && !((actor = (Creature)this.actors.elementAt(k)) instanceof Walker) && (actor.stats[1] <= row) && ((actor.stats[1] != row) || (actor.stats[0] >= col)); k++) {
                        actor.draw(g, this.viewBounds);
                        // The last alive actor of type 36-46, other than 42, drawn in this pass
                        // supplies the boss bar values.
                        if(actor.getType() >= 36 && actor.getType() <= 46 && actor.getType() != 42 && actor.alive) {
                            hasHpBar = 1;
                            barMaxHp = actor.attributes[17];
                            barHp = actor.attributes[0];
                        }
                    }
                    x -= this.flags[6];
                    y += this.flags[7];
                }
                baseX += this.flags[9];
                baseY += this.flags[8];
            }
            // Overlays of the whole draw list go above the tile pass, then the actors the pass did
            // not reach.
            for(int k2 = 0; k2 < this.actors.size(); k2++) {
                ((Creature)this.actors.elementAt(k2)).drawOverlay(g, this.viewBounds);
            }
            for(int k2 = k; k2 < this.actors.size(); k2++) {
                ((Creature)this.actors.elementAt(k2)).draw(g, this.viewBounds);
            }
            if(this.player.getFlightState() == 2) {
                this.player.draw(g, this.viewBounds);
            }
            if(hasHpBar != 0 && !this.enteringMap && this.statValue(0,0, false) != 13) {
                this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight>> 1, 38, -1);
                // The bar length scales attributes[0] against attributes[17] times 4 across the
                // bar width. For example, a value of 50 with max 25 and an 80 pixel bar gives
                // 4000 / 100 = 40.
                int segments = (barHp * (this.bossBarRect[2] - this.bossBarRect[0])) / (barMaxHp * 4);
                for(int h = 0; h < segments; h++) {
                    this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.bossBarRect[0], this.bossBarRect[1] , 39, 0);
                    if(segments > 2) {
                        this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.bossBarRect[0] + (h << 2), this.bossBarRect[1], 39, 1);
                        this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.bossBarRect[0] + ((h + 1) << 2), this.bossBarRect[1], 39, 2);
                    }
                }
            }
            if(this.player.comboCount > 0) {
                this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth - 50, Main.screenHeight / 4, 27, Graphics.VCENTER | Graphics.RIGHT);
                this.renderer.drawNumber(g, Main.screenWidth - 20, Main.screenHeight / 4, String.valueOf(this.player.comboCount).length(), 27, 8, this.player.comboCount, 0, false);
            }
        }
        g.translate(-viewBounds[0], -viewBounds[1]);

        // The HUD is shown when bit 2 of redrawFlags is set and stat 0 is at least 6, or when the player
        // position flag is -1. It is never shown while stat 0 is 0, 13 or 14, nor while progress
        // is between 2 and 90.
        if((((redrawFlags & 4) != 0 && statValue(0, 0, false) >= 6) || player.state[5] == -1) && statValue(0, 0, false) != 14 && statValue(0, 0, false) != 0 && statValue(0, 0, false) != 13 && (renderer.progress < 2 || renderer.progress > 90)) {

            // draw information about stats, etc.
            player.paintHud(g);
            if(statValue(2, 2, false) < 45) {
                Messages.paintSlots(g);
            }
        }
        if(currentFrames != null) renderer.drawSprite(g, currentFrames, Main.screenWidth >> 1, Main.screenHeight >> 1, currentFrame / 2, -1, viewBounds);
        // redrawFlags is cleared here, so the bits update sets last one frame.
        redrawFlags = 0;
        if(cloudData != null) {
            drawClouds(g);
        }
        if(flashing) {
            // The flash shows frames 0 and 1 on two renders and turns itself off on the third.
            if(this.flashStep <= 1) {
                this.renderer.drawVectorSprite(g, this.renderer.gridItems, Main.screenWidth >> 1, Main.screenHeight >> 1, this.flashStep, -1);
                this.flashStep++;
            } else {
                this.flashStep = 0;
                this.flashing = false;
            }
        }
        if(summonActive) {
            g.setColor(0xffffff);
            g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            g.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            this.summonActive = false;
        }

        if(dirIndex > -1) {
            // The banner blinks on counters[0] % 8 behind the direction icon.
            renderer.drawVectorSprite(g, renderer.bannerItems, Main.screenWidth / 2, Main.screenHeight / 3, counters[0] % 8 > 4 ? 0 : 1, -1);
            renderer.drawVectorSprite(g, renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 3, 37, dirIndex);
        }

        // fadeOffset is the height of the black bars. The same height is filled at the top and
        // at the bottom.
        if(fadeOffset > 0) {
            g.setColor(0);
            g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            g.fillRect(0, 0, Main.screenWidth, fadeOffset);
            g.fillRect(0, Main.screenHeight - fadeOffset, Main.screenWidth, fadeOffset);
        }
    }

    /**
     * Reads or writes one byte cell of a map, creating the map's cells on
     * first use. Returns 16 when the index is out of range.
     */
    public final byte cellValue(int layer, int index, int value, boolean write) {
        // A negative layer means the current map. Example: cellValue(-1, 5, 0, false) on a map
        // whose cells were just created reads 1.
        if(layer < 0) layer = statValue(2, 0, false);
        byte[] cells;
        if((cells = cacheBytes[layer]) == null) {
            int length;
            // The cells are created with one more slot than the script count, and every cell starts
            // at 1. The short layer is created only when it is missing, so existing values there
            // are kept.
            if((length = renderer.readScriptCount(layer, this)) > 0) {
                cacheBytes[layer] = new byte[length + 1];
                if(cachedLayers[layer] == null) {
                    cachedLayers[layer] = new short[length + 1];
                }
                for(int k = 0; k < cacheBytes[layer].length; k++) {
                    cacheBytes[layer][k] = 1;
                }
                cells = cacheBytes[layer];
            }
        }

        // A write returns 0. A read outside the range, or of a map with no cells, returns 16
        // instead of throwing.
        if(cells != null && index >= 0 && index < cells.length) {
            if(write) {
                cells[index] = (byte)value;
                return 0;
            }
            return cells[index];
        }
        return 0x10;
    }

	// Stats 0-3 are packed as bytes into counters[1], the others as 16-bit values into counters[2].
	public final int statValue(int statId, int newVal, boolean set) {
		int currentVal = 0;
		if (set) {
			// Reading stat 0 before it is overwritten keeps its previous value in returnState,
			// unless that previous value is 13.
			if (statId == 0 && statValue(statId, 0, false) != 13) {
				this.returnState = statValue(statId, 0, false);
			}
			if (statId < 4) {
				// Example: setting stat 2 to 7 clears bits 16-23 of counters[1] and ors in 7 <<
				// 16; reading then gives (counters[1] >> 16) & 0xFF = 7.
				int shift = statId << 3;
				this.counters[1] &= (255 << shift ^ 0xFFFFFFFF);
				this.counters[1] |= newVal << shift;
			} else {
				// Java masks int shift counts to 5 bits, so stat 4 uses 64 → 0 (bits 0-15) and
				// stat 5 uses 80 → 16 (bits 16-31). newVal is not masked, so it has to fit its
				// field.
				int shift = statId << 4;
				this.counters[2] &= (65535 << shift ^ 0xFFFFFFFF);
				this.counters[2] |= newVal << shift;
			}
		} else if (statId < 4) {
			currentVal = this.counters[1] >> (statId << 3) & 0xFF;
		} else {
			currentVal = this.counters[2] >> (statId << 4) & 0xFFFF;
		}
		return currentVal;
	}

	/**
	 * Draws each active cloud at its map position minus the camera offset.
	 */
	private void drawClouds(Graphics g) {
		int xOff = -this.cameraData[6];
		int yOff = -this.cameraData[7];
		for (int i = 0; i < this.cloudData.size(); i++)
			g.drawImage(this.cloudImage, ((short[])this.cloudData.elementAt(i))[0] - xOff, ((short[])this.cloudData.elementAt(i))[1] - yOff, 0);
	}

	public final void updateClouds() {
		// The layout rectangle in cloudArea is rebuilt only when the camera has moved since the last
		// layout.
		if (this.cloudArea[0] != -this.cameraData[6] - 50 || this.cloudArea[1] != -this.cameraData[7] - 50)
			layoutClouds();
		// Each cloud drifts left by its speed cloud[6] per call; cloudArea must already exist, so
		// loadCloudImage has to run first.
		for (int i = 0; i < this.cloudData.size(); i++) {
			((short[])this.cloudData.elementAt(i))[0] = (short)(((short[])this.cloudData.elementAt(i))[0] - ((short[])this.cloudData.elementAt(i))[6]);
			// A cloud more than 120 pixels past the left edge of the layout rectangle wraps around
			// to its right edge (cloudArea[2]).
			if (((short[])this.cloudData.elementAt(i))[0] < this.cloudArea[0] - 120)
				((short[])this.cloudData.elementAt(i))[0] = this.cloudArea[2];
		}
	}

	private void loadCloudImage(int id) {
		switch (id) {
			case 0:
				this.cloudImage = GameCanvas.loadImage("/cloud_1.png");
				break;
			case 1:
				this.cloudImage = GameCanvas.loadImage("/cloud_2.png");
				break;
		}
		// Cloud cells are twice the image size; the grid gets one more cell than fits into the
		// map's pixel height and width.
		this.cloudTileHeight = this.cloudImage.getHeight() << 1;
		this.cloudTileWidth = this.cloudImage.getWidth() << 1;
		int dx = (this.cameraData[9] / this.cloudTileHeight) + 1;
		int dy = (this.cameraData[8] / this.cloudTileWidth) + 1;
		this.cloudGrid = null;
		this.cloudGrid = RandomUtil.randomPlacement(dx, dy);
		this.cloudData = new Vector();
		// cloudArea is sized from bounds, which must therefore have at least 4 entries for
		// layoutClouds.
		this.cloudArea = new short[this.viewBounds.length];
		layoutClouds();
	}

	/**
	 * Rebuilds the layout rectangle around the current view and activates the cloud cells that
	 * overlap it; a taken cell is set to 0 so it joins once. Clouds already active stay.
	 */
	private void layoutClouds() {
		this.cloudArea[0] = (short)(-this.cameraData[6] - 50);
		this.cloudArea[1] = (short)(-this.cameraData[7] - 50);
		this.cloudArea[2] = (short)(Main.screenWidth + this.cloudArea[0] + 100);
		this.cloudArea[3] = (short)(Main.screenHeight + this.cloudArea[1] + 100);
		short[] cloud;
		for (int i = 0; i < this.cloudGrid.length; i++) {
			for (int j = 0; j < this.cloudGrid[0].length; j++) {
				if (this.cloudGrid[i][j] == 1) {
					(cloud = new short[7])[0] = (short)(j * this.cloudTileWidth);
					cloud[1] = (short)(i * this.cloudTileHeight);
					cloud[2] = (short)(cloud[0] + this.cloudTileWidth);
					cloud[3] = (short)(cloud[1] + this.cloudTileHeight);
					cloud[4] = (short)i;
					cloud[5] = (short)j;
					// Drift speed of 1 or 2 pixels per update.
					cloud[6] = (short)(this.random.nextInt(2) + 1);
					if (GameCanvas.rectsOverlap(this.cloudArea, cloud)) {
						this.cloudGrid[i][j] = 0;
						this.cloudData.addElement(cloud);
					}
				}
			}
		}
	}

	/**
	 * Steps the camera target toward (values[1], values[2]) by values[0] pixels per axis without
	 * overshooting: from 100 to 130 at speed 16 it goes 116, then 130.
	 */
	private void panToTarget(Actor target, boolean advance) {
		if (this.cameraData[12] > target.values[1]) {
			this.cameraData[12] = (short)(this.cameraData[12] - target.values[0]);
			if (this.cameraData[12] < target.values[1])
				this.cameraData[12] = (short)target.values[1];
		}
		if (this.cameraData[12] < target.values[1]) {
			this.cameraData[12] = (short)(this.cameraData[12] + target.values[0]);
			if (this.cameraData[12] > target.values[1])
				this.cameraData[12] = (short)target.values[1];
		}
		if (this.cameraData[13] > target.values[2]) {
			this.cameraData[13] = (short)(this.cameraData[13] - target.values[0]);
			if (this.cameraData[13] < target.values[2])
				this.cameraData[13] = (short)target.values[2];
		}
		if (this.cameraData[13] < target.values[2]) {
			this.cameraData[13] = (short)(this.cameraData[13] + target.values[0]);
			if (this.cameraData[13] > target.values[2])
				this.cameraData[13] = (short)target.values[2];
		}
		scrollTo(this.cameraData[12], this.cameraData[13], false, true);
		// redrawFlags is set to 3 on the line before, so this test always passes and the actor list is
		// rebuilt on every pan step.
		this.redrawFlags = 3;
		if (this.redrawFlags != 0) {
			// Drops are left out of this rebuild.
			this.actors.removeAllElements();
			addSorted(this.player);
			for (int i = 0; i < this.entities.size(); i++)
				addSorted((Creature)this.entities.elementAt(i));
			for (int j = 0; j < this.effects.size(); j++)
				addSorted((Creature)this.effects.elementAt(j));
		}
		// Arrival is checked only after both axes have stepped: advancing moves the target on to
		// its next command, otherwise the pan stops with speed 0.
		if (target.values[1] == this.cameraData[12] && target.values[2] == this.cameraData[13]) {
			if (advance) {
				target.frame = 0;
				target.commandIndex++;
			} else {
				target.values[0] = 0;
				target.frame = 1;
			}
			return;
		}
	}

	/**
	 * Moves to sub-screen nextScreen and records returnTo as where the message and confirm screens
	 * go back. Entering 4 starts the sell count at 1, entering 5 selects the first answer.
	 */
	private void changeScreen(int nextScreen, int returnTo) {
		switch (nextScreen) {
			case 4:
				this.menuChoices = null;
				this.sellCount = 1;
				break;
			case 5:
				this.confirmIndex = 1;
				break;
		}
		lastState = currentScreen;
		currentScreen = nextScreen;
		returnScreen = returnTo;
		// Changing screens drops any description text shown and resets its timer and descScroll.
		if (this.descriptionLines != null) {
			this.descriptionLines = null;
			this.lastChangeTime = 0L;
			this.descScroll = 0;
		}
	}

	/**
	 * Draws the menu side: the system dialog when it is open, otherwise the page for mainCursor (0
	 * stats, 1 bag, 2 skills, 3 quests, 4 shop).
	 */
	public final void paint(Graphics g) {
		if (this.dialogOpen) {
			switch (this.dialogPhase) {
				case 0:
					try {
						int top = (Main.screenHeight - 208) / 2;
						this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 12, -1);
						this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 25, -1);
						if (this.options != null) {
							for (int i = 0; i < this.options.length; i++) {
								int w = this.renderer.measureText(this.options[i], false) + 30;
								int h = this.renderer.font.getHeight() + 7;
								// Options are spread evenly over 208 pixels: with 5 options each
								// step is 208 / 6 = 34, so rows sit at 34, 68, 102, 136 and 170
								// from the top.
								this.renderer.drawPanelFrame(g, this.renderer.hudSprites, 5, (Main.screenWidth - w) / 2, top + 208 / (this.options.length + 1) * (i + 1) - h / 2, w, h, 14598537, 0, 0, 0);
								GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.borderColorIdx], this.options[i], Main.screenWidth / 2, top + 208 / (this.options.length + 1) * (i + 1) - this.renderer.font.getHeight() / 2, 17);
							}
						}
						// The selected option is drawn again in the focus colours.
						GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.focusColorB], this.options[this.dialogMenuIndex], Main.screenWidth / 2, top + 208 / (this.options.length + 1) * (this.dialogMenuIndex + 1) - this.renderer.font.getHeight() / 2, 17);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				case 1: {
					// Sound volume setting
					int left = (Main.screenWidth - 176) / 2;
					int top = (Main.screenHeight - 208) / 2;
					this.renderer.drawBorderBox(g, 0, left, top, 176, 208, 14598537, 0, 0, 0);
					this.renderer.drawStyledText(g, Main.screenWidth >> 1, Main.screenHeight >> 1, "\u58f0\u97f3", 17, 1, this.colors[this.textColorIdx], this.colors[this.normalColorA]);
					g.setColor(16711680);
					// volume * 20 gives the percentage, 0 to 100.
					g.drawString(new StringBuffer().append(Main.current.sound.volume * 20).append("%").toString(), Main.screenWidth >> 1, (Main.screenHeight >> 1) + (this.renderer.lineHeight << 1), 33);
					drawAnimatedBar(g, left + 20, Main.screenHeight >> 1, left + 176 - 20, Main.screenHeight >> 1);
					return;
				}
				case 2:
					drawMenu(g);
					break;
			}
			return;
		}
		try {
			switch (this.mainCursor) {
				case 0:
					drawStats(g);
					break;
				case 1:
					drawBagPage(g);
					break;
				case 2:
					drawLevelList(g);
					break;
				case 3:
					paintList(g);
					break;
				case 4:
					paintGrid(g);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as dialog page 0, for the menuChoices entries.
	 */
	private void drawMenu(Graphics g) {
		int y = (Main.screenHeight - 208) / 2;
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 12, -1);
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 25, -1);
		if (this.menuChoices != null) {
			int i, w, h;
			for (i = 0; i < this.menuChoices.length; i++) {
				w = this.renderer.measureText(this.menuChoices[i], false) + 20;
				h = this.renderer.font.getHeight() + 7;
				this.renderer.drawPanelFrame(g, this.renderer.hudSprites, 5, (Main.screenWidth - w) / 2, y + 208 / (this.menuChoices.length + 1) * (i + 1) - h / 2, w, h, 14598537, 0, 0, 0);
				GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.borderColorIdx], this.menuChoices[i], Main.screenWidth / 2, y + 208 / (this.menuChoices.length + 1) * (i + 1) - this.renderer.font.getHeight() / 2, 17);
			}
		}
		GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.focusColorB], this.menuChoices[this.dialogMenuIndex], Main.screenWidth / 2, y + 208 / (this.menuChoices.length + 1) * (this.dialogMenuIndex + 1) - this.renderer.font.getHeight() / 2, 17);
	}

	private void drawStats(Graphics g) {
		if (this.renderer.hudSprites != null) {
			drawHeader(g);
			this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 21, -1);
			int hpWidth = this.statsLayout[2] - this.statsLayout[0];
			int curHp = this.player.getStat(0);
			int maxHp = this.player.getStat(19);

			// One 6-pixel dot per share of the bar: width 60, 50 of 100 gives 3000 / 600 = 5 dots.
			int hpDots = curHp * hpWidth / (maxHp * 6);
			for (int i = 0; i < hpDots; i++)
				this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.statsLayout[0] + (i + 1) * 6, this.statsLayout[1], 19, 4);
			this.renderer.drawNumberString(g, this.statsLayout[22], this.statsLayout[23], 28, 4, new StringBuffer().append(curHp).append("/").append(maxHp).toString(), 0);
			int mpWidth = this.statsLayout[6] - this.statsLayout[4];
			int curMp = this.player.getStat(1);
			int maxMp = this.player.getStat(20);

			int mpDots = curMp * mpWidth / (maxMp * 6);
			for (int i = 0; i < mpDots; i++)
				this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.statsLayout[4] + (i + 1) * 6, this.statsLayout[5], 19, 2);
			this.renderer.drawNumberString(g, this.statsLayout[24], this.statsLayout[25], 28, 4, new StringBuffer().append(curMp).append("/").append(maxMp).toString(), 0);
			int atk = this.player.getStat(11);
			// Each number is drawn with its digit count as the length.
			int atkLen = new StringBuffer().append(atk).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.statsLayout[8], this.statsLayout[9], atkLen, 15, 8, atk, 0, false);
			int def = this.player.getStat(4);
			int defLen = new StringBuffer().append(def).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.statsLayout[10], this.statsLayout[11], defLen, 15, 8, def, 0, false);
			int spd = this.player.getStat(2);
			int spdLen = new StringBuffer().append(spd).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.statsLayout[12], this.statsLayout[13], spdLen, 15, 8, spd, 0, false);
			int crit = this.player.getStat(3);
			int critLen = new StringBuffer().append(crit).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.statsLayout[14], this.statsLayout[15], critLen, 15, 8, crit, 0, false);
			int mAtk = this.player.getStat(12);
			int mAtkLen = new StringBuffer().append(mAtk).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.statsLayout[16], this.statsLayout[17], mAtkLen, 15, 8, mAtk, 0, false);
			int mDef = this.player.getStat(13);
			int mDefLen = new StringBuffer().append(mDef).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.statsLayout[18], this.statsLayout[19], mDefLen, 15, 8, mDef, 0, false);
			int exp = this.player.getStat(10);
			int expLen = new StringBuffer().append(exp).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.statsLayout[20], this.statsLayout[21], expLen, 15, 8, exp, 0, false);
		}
	}

	/**
	 * Two arrows swing toward each other and back: barOffset grows on ticks 6-9 of every 10 and
	 * shrinks toward 0 on the rest, so it moves between 0 and 4.
	 */
	private void drawAnimatedBar(Graphics g, int x1, int y1, int x2, int y2) {
		x1 -= 5;
		this.animTick++;
		if (this.animTick % 10 > 5) {
			this.barOffset++;
		} else if (this.barOffset > 0) {
			this.barOffset--;
		}
		int ax1 = x1 + this.barOffset;
		int ax2 = x2 - this.barOffset;
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, ax1, y1, 34, 6);
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, ax2, y2, 34, 5);
	}

	/**
	 * Draws the four corner sprites of a w by h frame, the right and bottom ones 9 pixels in from
	 * the edge and all shifted by cellPx / 4. On two ticks of every six pulseOffset grows and the
	 * corners move outward; otherwise it shrinks and they sit inward by it.
	 */
	private void drawPulseFrame(Graphics g, int x, int y, int w, int h, boolean delay) {
		int x1 = x;
		int y1 = y;
		int x2 = x + w - 9;
		int y2 = y;
		int x3 = x2;
		int y3 = y + h - 9;
		int x4 = x;
		int y4 = y3;
		this.pulseTick++;
		int cornerOff;
		if (this.pulseTick % 6 > 3) {
			this.pulseOffset++;
			x1 = x - this.pulseOffset;
			y1 = y - this.pulseOffset;
			x2 = x2 + this.pulseOffset;
			y2 = y2 - this.pulseOffset;
			x3 = x3 + this.pulseOffset;
			y3 = y3 + this.pulseOffset;
			x4 = x4 - this.pulseOffset;
			y4 = y4 + this.pulseOffset;
		} else {
			if (this.pulseOffset > 0)
				this.pulseOffset--;
			x1 = x + this.pulseOffset;
			y1 = y + this.pulseOffset;
			x2 = x2 - this.pulseOffset;
			y2 = y2 + this.pulseOffset;
			x3 = x3 - this.pulseOffset;
			y3 = y3 - this.pulseOffset;
			x4 = x4 + this.pulseOffset;
			y4 = y4 - this.pulseOffset;
		}
		cornerOff = this.cellPx >> 2;
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, x1 - cornerOff, y1 - cornerOff, 31, 0);
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, x4 - cornerOff, y4 - cornerOff, 31, 1);
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, x2 - cornerOff, y2 - cornerOff, 31, 2);
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, x3 - cornerOff, y3 - cornerOff, 31, 3);
	}

	/**
	 * With b true it moves the canvas on even calls and moves it back on odd ones; with b false it
	 * resets the translation to the origin. Example: shakeSteps 3 with forced ends the shake on
	 * the third even call.
	 */
	public final void applyShake(Graphics g, boolean b) {
		if (!this.busy)
			return;
		if (b) {
			// On alternate calls the canvas is moved by (+shakeX, +shakeY) and then back, which
			// makes the screen shake.
			if (this.shakeTick % 2 == 0) {
				if (this.forced) {
					// shakeSteps counts down one step per even call while forced, and the shake
					// ends when it reaches 0.
					this.shakeSteps--;
					if (this.shakeSteps <= 0) {
						this.shakeSteps = 0;
						this.forced = false;
						this.busy = false;
					}
				}
				g.translate(this.shakeX, this.shakeY);
			} else {
				g.translate(-this.shakeX, -this.shakeY);
			}
			this.shakeTick++;
		} else {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
	}

	private int drawHeader(Graphics g) {
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 12, -1);
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 25, -1);
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 11, -1);
		// tabLayout holds one x,y pair per page: the page index selects the pair and the tab sprite
		// frame.
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.tabLayout[0 + 2 * this.mainCursor], this.tabLayout[1 + 2 * this.mainCursor], 16, 5 + this.mainCursor);
		return 28;
	}

	public final void drawCursors(Graphics g) {
		this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 36, -1);
		// loadedIndex starts at 1, so subtracting 1 selects the pair in markerLayout; the frame
		// toggles on counters[0] % 8.
		this.renderer.drawVectorSprite(g, this.renderer.bannerItems, this.markerLayout[0 + 2 * (this.renderer.loadedIndex - 1)], this.markerLayout[1 + 2 * (this.renderer.loadedIndex - 1)], this.counters[0] % 8 > 4 ? 0 : 1, -1);
		this.renderer.drawVectorSprite(g, this.renderer.gridItems, this.markerLayout[0 + 2 * (this.player.getQuestMarker(this.player.currentQuest) - 1)], this.markerLayout[1 + 2 * (this.player.getQuestMarker(this.player.currentQuest) - 1)], this.counters[0] % 8 > 4 ? 0 : 1, -1);
		this.renderer.drawDialogFrame(g, this.renderer.hudSprites, 5, (Main.screenWidth - 176) / 2, (Main.screenHeight - 208) / 2, 176, 208);
	}

	/**
	 * Skills page: 25-pixel rows from pageStart, each with icon frame 7 + row, the badge and five
	 * level pips filled up to upgradeData[row][6].
	 */
	private void drawLevelList(Graphics g) {
		if (this.renderer.hudSprites != null) {
			drawHeader(g);
			this.renderer.drawVectorSprite(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 23, -1);
			int i, k;
			for (i = 0; i < this.visibleRows; i++) {
				if (this.pageStart + i < this.player.upgradeData.length) {
					this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.listLayout[8], this.listLayout[9] + i * 25, 20, i + 7 + this.pageStart);
					this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.listLayout[8] + this.cardWidth, this.listLayout[9] + i * 25, 16, this.highlightIndex);
					this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.listLayout[8] + this.cardHeight, this.listLayout[9] + i * 25, 24, -1);
					for (k = 0; k < 5; k++) {
						this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.listLayout[8] + this.barWidth + (k << 4), this.listLayout[9] + i * 25, 32, 0);
						if (k + 1 <= this.player.upgradeData[this.pageStart + i][6])
							this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.listLayout[8] + this.barWidth + (k << 4), this.listLayout[9] + i * 25, 32, k + 1);
					}
				}
			}
			int[] scrollRect = new int[4];
			scrollRect[0] = this.listLayout[0];
			scrollRect[1] = this.listLayout[1];
			scrollRect[2] = this.listLayout[2];
			scrollRect[3] = this.listLayout[3];
			// Scroll length is 25 pixels per skill with a 100-pixel (four-row) window.
			drawScrollbar(g, this.player.upgradeData.length * 25, this.pageStart * 25, 100, scrollRect);
			// Descriptions are shown for descSeconds seconds, after which the timer restarts.
			if (System.currentTimeMillis() - this.lastChangeTime < this.descSeconds * 1000) {
				if (this.descriptionLines != null && this.panelMode != 0)
					drawScrollingList(g, this.descriptionLines, this.listLayout[4], this.listLayout[5], this.listLayout[6] - this.listLayout[4], this.listLayout[7] - this.listLayout[5], this.descColorIdx, false);
			} else {
				this.lastChangeTime = System.currentTimeMillis();
			}
			switch (currentScreen) {
				case 1:
					i = this.renderer.measureText(this.options[0], false) + 50;
					k = this.renderer.font.getHeight() * this.options.length + 10 * (this.options.length + 1);
					this.renderer.drawPanelFrame(g, this.renderer.hudSprites, 7, (Main.screenWidth - i) / 2, (Main.screenHeight - k) / 2, i, k, 16775607, 0, 0, 0);
					for (i = 0; i < this.options.length; i++)
						GameCanvas.drawOutlinedString(g, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.options[i], Main.screenWidth / 2, (Main.screenHeight - k) / 2 + (10 + this.renderer.font.getHeight()) * i + 10, 17);
					GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.focusColorB], this.options[this.optionIndex], Main.screenWidth / 2, (Main.screenHeight - k) / 2 + (10 + this.renderer.font.getHeight()) * this.optionIndex + 10, 17);
					break;
				case 2:
					i = this.renderer.measureText(this.menuChoices[0], false) + 100;
					k = this.renderer.font.getHeight() * this.menuChoices.length + 10 * (this.menuChoices.length + 1);
					this.renderer.drawPanelFrame(g, this.renderer.hudSprites, 7, (Main.screenWidth - i) / 2, (Main.screenHeight - k) / 2, i, k, 16775607, 0, 0, 0);
					for (i = 0; i < this.menuChoices.length; i++)
						GameCanvas.drawOutlinedString(g, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.menuChoices[i], Main.screenWidth / 2, (Main.screenHeight - k) / 2 + (10 + this.renderer.font.getHeight()) * i + 10, 17);
					break;
				case 0:
					if (this.panelMode == 3)
						this.renderer.drawVectorSprite(g, this.renderer.hudSprites, this.listLayout[8] + this.cardWidth, this.listLayout[9] + (this.cursor - this.pageStart) * 25, 16, this.highlightIndex + 1);
					break;
			}
		}
	}

    /**
     * Example: 6 lines of 14 pixels in a 60-pixel box need 98 > 56, so the text scrolls up one
     * pixel per frame until descScroll reaches -39, then back down to 0.
     */
    private void drawScrollingList(Graphics graphics, String[] lines, int x, int y, int w, int h, int colorIndex, boolean z) {
        // text taller than the box scrolls up and down in turn
        if ((lines.length + 1) * this.renderer.lineHeight > h - 4) {
            if (this.scrollingDown) {
                --this.descScroll;
                // Reverses direction once the text has moved up by its full overflow, so the last
                // line stays reachable. descScroll is always 0 or negative here.
                if (this.descScroll < -((lines.length + 1) * this.renderer.lineHeight - h)) {
                    this.scrollingDown = false;
                }
            } else {
                ++this.descScroll;
                if (this.descScroll >= 0) {
                    this.scrollingDown = true;
                }
            }
        }
        graphics.setClip(x, y + 2, w, h - 4);
        for (int row = 0; row < lines.length; ++row) {
            this.renderer.drawMarkupText(graphics, lines[row], x + 3, y + row * this.renderer.lineHeight + 3 + this.descScroll, 0, this.colors[colorIndex]);
        }
        graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    }

    /**
     * Example: height 120, count 300, offset 50, visible 100: the thumb starts 50 * 120 / 300 = 20
     * pixels down and is drawn as 100 * 120 / 300 / 6 = 6, so 7 sprites.
     */
    private void drawScrollbar(Graphics graphics, int count, int offset, int visible, int[] bounds) {
        if (count == 0) {
            return;
        }
        int start = offset * (bounds[3] - bounds[1]) / count + bounds[1];
        int steps = visible * (bounds[3] - bounds[1]) / count / 6;
        for (int step = 0; step <= steps; ++step) {
            this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, bounds[0], start + step * 6, 18, 1);
        }
    }

    private void drawBagPage(Graphics graphics) {
        if (this.renderer.hudSprites != null) {
            this.drawHeader(graphics);
            this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 22, -1);
            // layouts holds an x,y pair per equipment slot in pairs 0 to 5, so index * 2 reaches at
            // most 11. cursorOrder maps each drawn position to the equipSlots row it shows.
            for (int index = 0; index < cursorOrder.length; ++index) {
                this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.layouts[0 + index * 2], this.layouts[1 + index * 2], 29, -1);
                if (this.player.equipSlots[cursorOrder[index]][0] == 0) continue;
                int level = this.player.getItemKind(this.player.equipSlots[cursorOrder[index]][0]);
                int variant = this.player.readItemField(this.player.equipSlots[cursorOrder[index]][0], 2, null);
                // Sprite frame is (kind - 1) * 3 + variant - 1; kind 2 with variant 3 gives frame
                // 5.
                this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.layouts[0 + index * 2], this.layouts[1 + index * 2], 26, (level - 1) * 3 + variant - 1);
            }
            for (int index = 0; index < this.visibleGridRows; ++index) {
                for (int col = 0; col < this.gridColumns; ++col) {
                    int cell;
                    this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.layouts[12] + col * this.cellPx, this.layouts[13] + index * this.cellPx, 29, -1);
                    // Bag cells run gridColumns per row from pageStart; an empty slot shows only
                    // the frame.
                    if ((cell = this.gridColumns * (index + this.pageStart) + col) >= this.player.slots.length || this.player.slots[cell][0] == 0) continue;
                    int level = this.player.getItemKind(this.player.slots[cell][0]);
                    int variant = this.player.readItemField(this.player.slots[cell][0], 2, null);
                    this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.layouts[12] + col * this.cellPx, this.layouts[13] + index * this.cellPx, 26, (level - 1) * 3 + variant - 1);
                    // The stack count slots[cell][1] is drawn over the cell.
                    this.renderer.drawValue(graphics, new short[]{(short)(this.layouts[12] + col * this.cellPx - this.cellPx / 4), (short)(this.layouts[13] + index * this.cellPx - this.cellPx / 4), (short)(this.layouts[12] + col * this.cellPx + this.cellPx), (short)(this.layouts[13] + index * this.cellPx + this.cellPx)}, this.player.slots[cell][1], 4, 0);
                }
            }
            int[] bounds = new int[4];
            bounds[0] = this.layouts[14];
            bounds[1] = this.layouts[15];
            bounds[2] = this.layouts[16];
            bounds[3] = this.layouts[17];
            // Total scroll length counts at least 4 rows. Otherwise it is one row more than the
            // filled slots divided by gridColumns. With 23 filled slots and gridColumns = 5 that gives 5
            // rows, so count = 5 * cellPx.
            this.drawScrollbar(graphics, ((this.player.slots.length - this.player.countEmpty()) / this.gridColumns < 4 ? 4 : (this.player.slots.length - this.player.countEmpty()) / this.gridColumns + 1) * this.cellPx, this.pageStart * this.cellPx, this.cellPx * this.visibleGridRows, bounds);
            switch (currentScreen) {
                case 0: {
                    if (this.panelMode == 2) {
                        this.drawPulseFrame(graphics, this.layouts[0 + 2 * this.cursor] - 1, this.layouts[1 + 2 * this.cursor] - 1, this.cellPx, this.cellPx, true);
                        // On the equipment screen the bonuses of the selected slot are listed, one
                        // row every 12 pixels.
                        int[] values = this.player.getEquipBonuses(cursorOrder[this.cursor]);
                        for (int index = 0; index < values.length; ++index) {
                            this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.layouts[18], this.layouts[19] + index * 12, 33, index);
                            this.renderer.drawNumber(graphics, this.layouts[18] + 10, this.layouts[19] + index * 12 - 2, new StringBuffer().append(values[index]).append("").toString().trim().length(), 28, 4, values[index], 0, false);
                        }
                        break;
                    }
                    return;
                }
                case 1: {
                    int width = this.renderer.measureText(this.options[0], false) + 50;
                    int height = this.renderer.font.getHeight() * this.options.length + 10 * (this.options.length + 1);
                    this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - width) / 2, (Main.screenHeight - height) / 2, width, height, 16775607, 0, 0, 0);
                    for (int row = 0; row < this.options.length; ++row) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.options[row], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * row + 10, 17);
                    }
                    GameCanvas.drawOutlinedString(graphics, this.colors[this.focusColorA], this.colors[this.focusColorB], this.options[this.optionIndex], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * this.optionIndex + 10, 17);
                    break;
                }
                case 2: {
                    int width = 0;
                    for (int index = 0; index < this.menuChoices.length; ++index) {
                        if (width >= this.renderer.measureText(this.menuChoices[index], false)) continue;
                        width = this.renderer.measureText(this.menuChoices[index], false);
                    }
                    width += 100;
                    int height = this.renderer.font.getHeight() * this.menuChoices.length + 10 * (this.menuChoices.length + 1);
                    this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - width) / 2, (Main.screenHeight - height) / 2, width, height, 16775607, 0, 0, 0);
                    for (int row = 0; row < this.menuChoices.length; ++row) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.menuChoices[row], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * row + 10, 17);
                    }
                    break;
                }
                case 3: {
                    if (this.panelMode != 2) break;
                    // Converts the selected slot index to a 1-based row by rounding (index + 1) /
                    // gridColumns up. With gridColumns = 5 and bagIndex = 7, 8 / 5 rounds up to row 2,
                    // which is 1 after subtracting pageStart 0 and the 1-based offset.
                    int absRow = (this.bagIndex + 1) % this.gridColumns == 0 ? (this.bagIndex + 1) / this.gridColumns : (this.bagIndex + 1) / this.gridColumns + 1;
                    int visRow = absRow - 1 - this.pageStart;
                    int col = this.bagIndex % this.gridColumns;
                    this.drawPulseFrame(graphics, this.layouts[12] - 1 + col * this.cellPx, this.layouts[13] - 1 + visRow * this.cellPx, this.cellPx, this.cellPx, true);
                    if (this.player.slots[this.bagIndex][0] == 0) break;
                    int slot = this.player.findSlot(this.player.slots[this.bagIndex][0]);
                    int category = this.player.toCategory(this.player.getItemKind(this.player.slots[this.bagIndex][0]), slot);
                    int[] values = this.player.getEquipBonuses(category);
                    // For a bag item the bonuses of its slot are shown, with the change it would
                    // bring as an up or down sprite and the size of that change.
                    int[] deltas = this.player.getBonusDiff(this.player.slots[this.bagIndex][0], slot);
                    for (int index = 0; index < values.length; ++index) {
                        this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.layouts[18], this.layouts[19] + index * 12, 33, index);
                        this.renderer.drawNumber(graphics, this.layouts[18] + 10, this.layouts[19] + index * 12 - 2, new StringBuffer().append(values[index]).append("").toString().trim().length(), 28, 4, values[index], 0, false);
                        if (deltas == null || deltas[index] == 0) continue;
                        this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.layouts[18] + 30, this.layouts[19] + index * 12, 33, deltas[index] > 0 ? 6 : 7);
                        this.renderer.drawNumber(graphics, this.layouts[18] + 35, this.layouts[19] + index * 12 - 2, new StringBuffer().append(Math.abs(deltas[index])).append("").toString().trim().length(), 28, 4, Math.abs(deltas[index]), 0, false);
                    }
                    break;
                }
                case 4: {
                    if (this.menuChoices == null) break;
                    int height = this.renderer.font.getHeight() * this.menuChoices.length + 10 * (this.menuChoices.length + 1);
                    this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - 120) / 2, (Main.screenHeight - height) / 2, 120, height, 16775607, 0, 0, 0);
                    for (int index = 0; index < this.menuChoices.length; ++index) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.menuChoices[index], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
                    }
                    this.drawAnimatedBar(graphics, Main.screenWidth / 2 - 50, Main.screenHeight / 2, Main.screenWidth / 2 + 50, Main.screenHeight / 2);
                    break;
                }
                case 5: {
                    int width = this.renderer.measureText(this.confirmOptions[0], false) + 50;
                    int height = this.renderer.font.getHeight() * this.confirmOptions.length + 10 * (this.confirmOptions.length + 1);
                    this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - width) / 2, (Main.screenHeight - height) / 2, width, height, 16775607, 0, 0, 0);
                    for (int row = 0; row < this.confirmOptions.length; ++row) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.confirmOptions[row], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * row + 10, 17);
                    }
                    GameCanvas.drawOutlinedString(graphics, this.colors[this.focusColorA], this.colors[this.focusColorB], this.confirmOptions[this.confirmIndex], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * this.confirmIndex + 10, 17);
                }
            }
        }
    }

    /**
     * Opens panel mode on sub-screen 0 at the top of its list, with the description cleared and
     * its timer restarted; mode 0 also drops menuChoices.
     */
    private void setMode(int mode) {
        this.panelMode = mode;
        currentScreen = 0;
        this.descriptionLines = null;
        this.pageStart = 0;
        this.cursor = 0;
        this.descScroll = 0;
        this.lastChangeTime = System.currentTimeMillis();
        if (this.panelMode == 0) {
            this.menuChoices = null;
        }
        this.counters[3] = 0;
    }

    /*
     * Menu controller: handleKey dispatches on mode (0 main list, 2 equipment and bag, 3 skills, 4
     * tasks, 5 shop) and then on currentScreen, a sub-screen shared across panels through static
     * fields.
     */
    // Handles a key press for the panel that is currently open
    private void handleKey(int key) {
        panels:
        switch (panelMode) {
            case 0:
                {
                    // Five entries; cells 17 or 20 leave the menu pages and resume play.
                    mainCursor = renderer.navigateIndex(mainCursor, 5, key, 19);
                    if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                        // Entry 0 would open mode 1, which handleKey never handles, so a confirm
                        // on the first entry is ignored.
                        if (!Main.current.state.checkCell(19) && !Main.current.state.checkCell(12)
                                && !Main.current.state.checkCell(5) && !Main.current.state.checkCell(14)
                                && !Main.current.state.checkCell(8) || mainCursor + 1 == 1) {
                            break;
                        }
                        setMode(mainCursor + 1);
                        break;
                    }
                    statValue(0, 6, true);
                    player.resumeTimers();
                    mainCursor = 0;
                    System.currentTimeMillis();
                    Main.current.state.clear();
                    return;
                }
            case 2:
                {
                    // equipment and bag
                    player.compact();
                    // Kept so screen 4 can tell whether the sell count changed.
                    int previousCount = sellCount;
                    switch (currentScreen) {
                        case 0:
                            {
                                int previousCursor = cursor;
                                if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
                                    if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
                                        if (Main.current.state.checkCell(15) || Main.current.state.checkCell(4)) {
                                            if (cursor >= 0) {
                                                // The six positions form two columns of three:
                                                // moving across adds or subtracts 3 and wraps to the
                                                // other column, so 1 becomes 4 and 4 becomes 1.
                                                cursor -= 3;
                                                if (cursor < 0) {
                                                    cursor = previousCursor + 3;
                                                }
                                            }
                                        } else if (Main.current.state.checkCell(16) || Main.current.state.checkCell(6)) {
                                            if (cursor < cursorOrder.length) {
                                                cursor += 3;
                                                if (cursor >= cursorOrder.length) {
                                                    cursor = previousCursor - 3;
                                                }
                                            }
                                        } else if (Main.current.state.checkCell(17) || Main.current.state.checkCell(20)) {
                                            setMode(0);
                                        }
                                    } else if (cursor >= 0) {
                                        // Moving back from position 0 returns to the main list.
                                        cursor--;
                                        if (cursor < 0) {
                                            setMode(0);
                                        }
                                    }
                                } else if (cursor < cursorOrder.length) {
                                    // the last row of a column moves on to the bag
                                    if ((cursor + 1) % 3 == 0) {
                                        changeScreen(3, -1);
                                        break panels;
                                    }
                                    cursor++;
                                    if (cursor == cursorOrder.length) {
                                        cursor = 0;
                                    }
                                }
                                // Confirm on a filled slot opens the item popup with the options
                                // in texts[8].
                                if (!Main.current.state.checkCell(12) && !Main.current.state.checkCell(19)
                                        && !Main.current.state.checkCell(5)
                                        || player.equipSlots[cursorOrder[cursor]][0] == 0) {
                                    break panels;
                                }
                                options = renderer.wrapTextWithMarkup(renderer.texts[8], '|',
                                        renderer.measureText(renderer.texts[8], false));
                                // The popup is opened with lastState 0, the equipment side;
                                // later branches test lastState == 0 to tell equipped items
                                // from bag items.
                                changeScreen(1, 0);
                                break panels;
                            }
                        case 1:
                            // option popup for the selected item
                            if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
                                if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
                                    if (!Main.current.state.checkCell(20) && !Main.current.state.checkCell(17)) {
                                        if (!Main.current.state.checkCell(12) && !Main.current.state.checkCell(19)
                                                && !Main.current.state.checkCell(5)) {
                                            break;
                                        }
                                        // Option 0 on an equipped item unequips it when the bag
                                        // has room. On a bag item it shows details (kind 12),
                                        // equips it after a level check, or uses it (kinds 7 and
                                        // 8).
                                        switch (optionIndex) {
                                            case 0:
                                                if (lastState == 0) {
                                                    if (player.countEmpty() > 0) {
                                                        player.unequip(cursorOrder[cursor]);
                                                        menuChoices = renderer.wrapTextWithMarkup(renderer.texts[9], '|',
                                                                renderer.measureText(renderer.texts[9], false));
                                                    } else {
                                                        menuChoices = renderer.wrapTextWithMarkup("\u80cc\u5305\u5df2\u6ee1", '|',
                                                                renderer.measureText(renderer.texts[9], false));
                                                    }
                                                } else if (player.getItemKind(player.slots[bagIndex][0]) == 12) {
                                                    renderer.setSelection(player.slots[bagIndex][0], player.slots[bagIndex][2]);
                                                } else if (player.getItemKind(player.slots[bagIndex][0]) != 7
                                                        && player.getItemKind(player.slots[bagIndex][0]) != 8) {
                                                    // Item attribute 11 (level required) is compared with
                                                    // the player's level, attribute 11, and equipping is
                                                    // refused while the item's is higher.
                                                    if (player.readItemField(player.slots[bagIndex][0], 11, null) > player.attributes[11]) {
                                                        menuChoices = renderer.wrapTextWithMarkup("\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f", '|',
                                                                renderer.measureText("\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f", false));
                                                    } else {
                                                        // toCategory gives the equipment slot for the item's
                                                        // kind, and swapSlot exchanges the item with that
                                                        // slot.
                                                        int slot = player.toCategory(player.getItemKind(player.slots[bagIndex][0]), bagIndex);
                                                        player.swapSlot(slot, bagIndex);
                                                        menuChoices = renderer.wrapTextWithMarkup(renderer.texts[12], '|',
                                                                renderer.measureText(renderer.texts[12], false));
                                                    }
                                                } else {
                                                    player.useItem(bagIndex);
                                                    menuChoices = renderer.wrapTextWithMarkup(renderer.texts[12], '|',
                                                            renderer.measureText(renderer.texts[12], false));
                                                }
                                                optionIndex = 0;
                                                changeScreen(2, returnScreen);
                                                break;
                                            case 1:
                                                if (player.getItemKind(player.slots[bagIndex][0]) == 12) {
                                                    if (returnScreen != -1) {
                                                        changeScreen(returnScreen, -1);
                                                    } else {
                                                        changeScreen(lastState, 0);
                                                    }
                                                } else if (lastState == 0) {
                                                    // Selling an equipped item goes straight to the
                                                    // confirm screen; a bag item first asks how many.
                                                    changeScreen(5, returnScreen);
                                                } else {
                                                    sellCount = 1;
                                                    // The price line shows field 9 divided by 5 times
                                                    // the count.
                                                    menuChoices = renderer.wrapTextWithMarkup(new StringBuffer().append("\u51fa\u552e|")
                                                            .append(player.getItemName(player.slots[bagIndex][0])).append("|")
                                                            .append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                                            .append("\u91d1\u989d\uff1a")
                                                            .append(player.readItemField(player.slots[bagIndex][0], 9, null) / 5 * sellCount)
                                                            .toString(), '|',
                                                            renderer.measureText(new StringBuffer().append("\u51fa\u552e|")
                                                            .append(player.getItemName(player.slots[bagIndex][0])).append("|")
                                                            .append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                                            .append("\u91d1\u989d\uff1a")
                                                            .append(player.readItemField(player.slots[bagIndex][0], 9, null) / 5 * sellCount)
                                                            .toString(), false));
                                                    changeScreen(4, 3);
                                                }
                                                optionIndex = 0;
                                                break;
                                            case 2:
                                                if (lastState == 0) {
                                                    renderer.setSelection(player.equipSlots[cursorOrder[cursor]][0],
                                                            player.equipSlots[cursorOrder[cursor]][1]);
                                                } else {
                                                    renderer.setSelection(player.slots[bagIndex][0], player.slots[bagIndex][2]);
                                                }
                                                optionIndex = 0;
                                                changeScreen(2, returnScreen);
                                                break;
                                            case 3:
                                                if (returnScreen != -1) {
                                                    changeScreen(returnScreen, -1);
                                                } else {
                                                    changeScreen(lastState, 0);
                                                }
                                                optionIndex = 0;
                                                break panels;
                                            default:
                                                break panels;
                                        }
                                        break;
                                    }
                                    // Back closes the popup and returns to returnScreen, or to
                                    // lastState when it is -1.
                                    optionIndex = 0;
                                    options = null;
                                    if (returnScreen != -1) {
                                        changeScreen(returnScreen, -1);
                                        break panels;
                                    }
                                    changeScreen(lastState, -1);
                                    break panels;
                                }
                                // The option highlight wraps at both ends.
                                optionIndex--;
                                if (optionIndex < 0) {
                                    optionIndex = options.length - 1;
                                    break panels;
                                }
                                break;
                            }
                            optionIndex++;
                            if (optionIndex >= options.length) {
                                optionIndex = 0;
                                break panels;
                            }
                            break;
                        case 2:
                            // result message
                            if (!Main.current.state.checkCell(12) && !Main.current.state.checkCell(5)
                                    && !Main.current.state.checkCell(19) && !Main.current.state.checkCell(20)) {
                                break;
                            }
                            // A confirm or back closes the message.
                            menuChoices = null;
                            if (returnScreen != -1) {
                                changeScreen(returnScreen, -1);
                            } else {
                                changeScreen(lastState, -1);
                            }
                            Main.current.state.clear();
                            break;
                        case 3:
                            // bag grid
                            if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
                                if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
                                    if (!Main.current.state.checkCell(15) && !Main.current.state.checkCell(4)) {
                                        if (!Main.current.state.checkCell(16) && !Main.current.state.checkCell(6)) {
                                            if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                                                if (!Main.current.state.checkCell(12) && !Main.current.state.checkCell(19)
                                                        && !Main.current.state.checkCell(5)
                                                        || player.slots[bagIndex][0] == 0) {
                                                    break;
                                                }
                                                // Kinds 7 and 8 use the options in texts[11]; kind
                                                // 12 gets two options and other items four.
                                                if (player.getItemKind(player.slots[bagIndex][0]) != 7
                                                        && player.getItemKind(player.slots[bagIndex][0]) != 8) {
                                                    if (player.getItemKind(player.slots[bagIndex][0]) == 12) {
                                                        options = renderer.wrapTextWithMarkup("\u8bf4\u660e|\u53d6\u6d88", '|',
                                                                renderer.measureText("\u8bf4\u660e|\u53d6\u6d88", false));
                                                    } else {
                                                        options = renderer.wrapTextWithMarkup("\u88c5\u5907|\u51fa\u552e|\u8bf4\u660e|\u53d6\u6d88",
                                                                '|',
                                                                renderer.measureText("\u88c5\u5907|\u51fa\u552e|\u8bf4\u660e|\u53d6\u6d88",
                                                                false));
                                                    }
                                                } else {
                                                    options = renderer.wrapTextWithMarkup(renderer.texts[11], '|',
                                                            renderer.measureText(renderer.texts[11], false));
                                                }
                                                changeScreen(1, 3);
                                                break panels;
                                            }
                                            // Back from the bag returns to the equipment screen
                                            // with the bag cursor at its first slot.
                                            bagIndex = 0;
                                            pageStart = 0;
                                            changeScreen(0, -1);
                                            break panels;
                                        }
                                        // The bag cursor stays below slots.length - countEmpty();
                                        // stepping past the last item wraps to slot 0.
                                        if (bagIndex < player.slots.length - player.countEmpty()) {
                                            bagIndex++;
                                            int row = (bagIndex + 1) % gridColumns == 0 ? (bagIndex + 1) / gridColumns
                                                    : (bagIndex + 1) / gridColumns + 1;
                                            // Scrolls down one row once the cursor passes the last
                                            // visible row (visibleGridRows rows from pageStart).
                                            if (row > visibleGridRows + pageStart) {
                                                pageStart++;
                                            }
                                            if (bagIndex >= player.slots.length - player.countEmpty()) {
                                                pageStart = 0;
                                                bagIndex = 0;
                                            }
                                            break panels;
                                        }
                                        break;
                                    }
                                    if (bagIndex >= 0) {
                                        bagIndex--;
                                        // Rows are 1-based: with 6 columns, index 5 is row 1 and
                                        // index 6 row 2.
                                        int row = (bagIndex + 1) % gridColumns == 0 ? (bagIndex + 1) / gridColumns
                                                : (bagIndex + 1) / gridColumns + 1;
                                        if (row - 1 < pageStart) {
                                            pageStart--;
                                        }
                                        if (bagIndex < 0) {
                                            pageStart = 0;
                                            bagIndex = 0;
                                        }
                                        break panels;
                                    }
                                    break;
                                }
                                if (bagIndex >= 0) {
                                    bagIndex -= gridColumns;
                                    int row = (bagIndex + 1) % gridColumns == 0 ? (bagIndex + 1) / gridColumns
                                            : (bagIndex + 1) / gridColumns + 1;
                                    if (row - 1 < pageStart) {
                                        pageStart--;
                                    }
                                    if (bagIndex < 0) {
                                        pageStart = 0;
                                        bagIndex = 0;
                                    }
                                    break panels;
                                }
                                break;
                            }
                            // Moving a row down past the last item returns to the top row in the
                            // same column: with 6 columns and 10 items, index 8 + 6 = 14 wraps to
                            // 14 % 6 = 2.
                            if (bagIndex < player.slots.length - player.countEmpty()) {
                                bagIndex += gridColumns;
                                int row = (bagIndex + 1) % gridColumns == 0 ? (bagIndex + 1) / gridColumns
                                        : (bagIndex + 1) / gridColumns + 1;
                                if (row > visibleGridRows + pageStart) {
                                    pageStart++;
                                }
                                if (bagIndex >= player.slots.length - player.countEmpty()) {
                                    pageStart = 0;
                                    bagIndex %= gridColumns;
                                }
                                break panels;
                            }
                            break;
                        case 4:
                            // choosing how many to sell
                            if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)
                                    && !Main.current.state.checkCell(16) && !Main.current.state.checkCell(6)) {
                                if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)
                                        && !Main.current.state.checkCell(15) && !Main.current.state.checkCell(4)) {
                                    if (!Main.current.state.checkCell(20) && !Main.current.state.checkCell(17)) {
                                        // A confirm with a count above 0 goes to the sell
                                        // confirmation.
                                        if ((Main.current.state.checkCell(12) || Main.current.state.checkCell(19)
                                                || Main.current.state.checkCell(5)) && sellCount != 0) {
                                            changeScreen(5, returnScreen);
                                        }
                                    } else {
                                        sellCount = 0;
                                        menuChoices = null;
                                        if (returnScreen != -1) {
                                            changeScreen(returnScreen, -1);
                                        } else {
                                            changeScreen(lastState, -1);
                                        }
                                        Main.current.state.clear();
                                    }
                                } else {
                                    sellCount--;
                                    if (sellCount <= 0) {
                                        sellCount = 0;
                                    }
                                }
                            } else {
                                sellCount++;
                                // The count is capped at the stack size slots[bagIndex][1].
                                if (sellCount >= player.slots[bagIndex][1]) {
                                    sellCount = player.slots[bagIndex][1];
                                }
                            }
                            // The text is rebuilt only when the count changed or no text exists
                            // yet.
                            if (menuChoices != null && previousCount == sellCount) {
                                break;
                            }
                            // Example: field 9 of 70 and a count of 2 show 70 / 7 * 2 = 20; the
                            // division comes first, so 75 also gives 20.
                            menuChoices = renderer.wrapTextWithMarkup(new StringBuffer().append("\u51fa\u552e|")
                                    .append(player.getItemName(player.slots[bagIndex][0]))
                                    .append("|").append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                    .append("\u91d1\u989d\uff1a")
                                    .append(player.readItemField(player.slots[bagIndex][0], 9, null) / 7 * sellCount)
                                    .toString(), '|',
                                    renderer.measureText(new StringBuffer().append("\u51fa\u552e|")
                                    .append(player.getItemName(player.slots[bagIndex][0]))
                                    .append("|").append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                    .append("\u91d1\u989d\uff1a")
                                    .append(player.readItemField(player.slots[bagIndex][0], 9, null) / 7 * sellCount)
                                    .toString(), false));
                            break panels;
                        case 5:
                            // sale confirmation
                            if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)
                                    && !Main.current.state.checkCell(16) && !Main.current.state.checkCell(6)) {
                                if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)
                                        && !Main.current.state.checkCell(15) && !Main.current.state.checkCell(4)) {
                                    if (!Main.current.state.checkCell(20) && !Main.current.state.checkCell(17)) {
                                        if (!Main.current.state.checkCell(12) && !Main.current.state.checkCell(19)
                                                && !Main.current.state.checkCell(5)) {
                                            break;
                                        }
                                        switch (confirmIndex) {
                                            case 1:
                                                {
                                                    int money = 0;
                                                    // returnScreen 0 means the item came from the
                                                    // equipment screen and is sold whole; otherwise
                                                    // sellBagItem runs once per counted item.
                                                    if (returnScreen == 0) {
                                                        money = player.sellItem(cursorOrder[cursor]);
                                                    } else {
                                                        for (int n = 0; n < sellCount; n++) {
                                                            money += player.sellBagItem(bagIndex);
                                                        }
                                                    }
                                                    menuChoices = renderer.wrapTextWithMarkup(new StringBuffer().append(renderer.texts[10])
                                                            .append(money).toString(), '|',
                                                            renderer.measureText(renderer.texts[10], false));
                                                    changeScreen(2, returnScreen);
                                                    break;
                                                }
                                            case 2:
                                                confirmIndex = 0;
                                                menuChoices = null;
                                                if (returnScreen != -1) {
                                                    changeScreen(returnScreen, -1);
                                                    break;
                                                }
                                                changeScreen(lastState, -1);
                                                break panels;
                                            default:
                                                break panels;
                                        }
                                        break;
                                    }
                                    confirmIndex = 0;
                                    menuChoices = null;
                                    if (returnScreen != -1) {
                                        changeScreen(returnScreen, -1);
                                    } else {
                                        changeScreen(lastState, -1);
                                    }
                                    Main.current.state.clear();
                                    break panels;
                                }
                                confirmIndex--;
                                if (confirmIndex < 1) {
                                    confirmIndex = 2;
                                    break panels;
                                }
                                break;
                            }
                            confirmIndex++;
                            if (confirmIndex > 2) {
                                confirmIndex = 1;
                                break panels;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 3:
                {
                    // skills
                    if (Main.current.state.hasActive()) {
                        // Any active cell restarts the description scroll.
                        descScroll = 0;
                    }
                    int previousCursor = cursor;
                    switch (currentScreen) {
                        case 0:
                            if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
                                if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
                                    if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                                        if (Main.current.state.checkCell(12) || Main.current.state.checkCell(19)
                                                || Main.current.state.checkCell(5)) {
                                            options = renderer.wrapTextWithMarkup(renderer.texts[13], '|',
                                                    renderer.measureText(renderer.texts[13], false));
                                            descriptionLines = null;
                                            changeScreen(1, 0);
                                            break panels;
                                        }
                                    } else {
                                        setMode(0);
                                    }
                                } else {
                                    cursor--;
                                    if (cursor < pageStart) {
                                        pageStart--;
                                    }
                                    if (cursor < 0) {
                                        setMode(0);
                                    }
                                }
                            } else {
                                cursor++;
                                // Scrolls one row once the cursor passes the last visible row;
                                // past the last skill it wraps to the top.
                                if (cursor > pageStart + visibleRows - 1) {
                                    pageStart++;
                                }
                                if (cursor >= player.upgradeData.length) {
                                    cursor = 0;
                                    pageStart = 0;
                                }
                            }
                            if (descriptionLines != null && previousCursor == cursor) {
                                break;
                            }
                            descriptionLines = renderer.wrapTextWithMarkup(new StringBuffer().append(player.upgradeNames[cursor][0])
                                    .append('|').append(player.upgradeNames[cursor][1]).toString(), '|',
                                    listLayout[6] - listLayout[4]);
                            break panels;
                        case 1:
                            {
                                // Cost of the next level of the selected skill.
                                int cost = player.upgradeCost(cursor);
                                if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
                                    if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
                                        if (Main.current.state.checkCell(17) || Main.current.state.checkCell(20)) {
                                            changeScreen(returnScreen, -1);
                                            descriptionLines = null;
                                            break panels;
                                        }
                                        if (Main.current.state.checkCell(12) || Main.current.state.checkCell(19)
                                                || Main.current.state.checkCell(5)) {
                                            switch (optionIndex) {
                                                case 0:
                                                    // Level 5 is the cap; otherwise stat 10 has to cover
                                                    // the cost, which is then taken from it before the
                                                    // upgrade.
                                                    if (player.upgradeData[cursor][6] >= 5) {
                                                        menuChoices = renderer.wrapTextWithMarkup("\u6280\u80fd\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7",
                                                                '|',
                                                                renderer.measureText("\u6280\u80fd\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7",
                                                                false));
                                                        optionIndex = 0;
                                                        changeScreen(2, returnScreen);
                                                        break;
                                                    }
                                                    if (player.getStat(10) < cost) {
                                                        menuChoices = renderer.wrapTextWithMarkup("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f", '|',
                                                                renderer.measureText("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f", false));
                                                        optionIndex = 0;
                                                        changeScreen(2, returnScreen);
                                                        break;
                                                    }
                                                    player.addStat(-cost, 10);
                                                    player.upgrade(cursor);
                                                    menuChoices = renderer.wrapTextWithMarkup("\u6280\u80fd\u5347\u7ea7\u6210\u529f", '|',
                                                            renderer.measureText("\u6280\u80fd\u5347\u7ea7\u6210\u529f", false));
                                                    optionIndex = 0;
                                                    changeScreen(2, returnScreen);
                                                    break;
                                                case 1:
                                                    optionIndex = 0;
                                                    changeScreen(returnScreen, -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            descriptionLines = null;
                                            break panels;
                                        }
                                    } else {
                                        optionIndex--;
                                        if (optionIndex < 0) {
                                            optionIndex = options.length - 1;
                                        }
                                    }
                                } else {
                                    optionIndex++;
                                    if (optionIndex >= options.length) {
                                        optionIndex = 0;
                                    }
                                }
                                if (descriptionLines != null && previousCursor == cursor) {
                                    break panels;
                                }
                                descriptionLines = renderer.wrapTextLines(new StringBuffer()
                                        .append("\u672c\u6280\u80fd\u5347\u7ea7\u9700\u8981\u7684\u91d1\u94b1\u4e3a\uff1a")
                                        .append(cost).toString(), listLayout[6] - listLayout[4]);
                                break panels;
                            }
                        case 2:
                            if (!Main.current.state.checkCell(12) && !Main.current.state.checkCell(5)
                                    && !Main.current.state.checkCell(19) && !Main.current.state.checkCell(20)) {
                                break;
                            }
                            menuChoices = null;
                            if (returnScreen != -1) {
                                changeScreen(returnScreen, -1);
                            } else {
                                changeScreen(lastState, -1);
                            }
                            Main.current.state.clear();
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                {
                    // task list, newest entry first
                    if (Main.current.state.hasActive()) {
                        descScroll = 0;
                    }
                    int previousCursor = cursor;
                    switch (currentScreen) {
                        case 0:
                            if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
                                if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
                                    if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                                        break;
                                    }
                                    pageStart = 0;
                                    setMode(0);
                                    break;
                                }
                                cursor--;
                                if (cursor < pageStart) {
                                    pageStart--;
                                }
                                if (cursor < 0) {
                                    setMode(0);
                                }
                                break;
                            }
                            cursor++;
                            if (cursor > pageStart + visibleRows - 1) {
                                pageStart++;
                            }
                            if (cursor > player.questIds.size() - 1) {
                                pageStart = 0;
                                cursor = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (player.questIds.size() > 0 && (descriptionLines == null || previousCursor != cursor)) {
                        // Quests are listed newest first, so cursor 0 reads the last entry of
                        // questIds.
                        descriptionLines = renderer.wrapTextLines(player.getQuestText(((Integer) player.questIds
                                .elementAt(player.questIds.size() - 1 - cursor)).intValue())[1],
                                listLayout[6] - listLayout[4]);
                    }
                    return;
                }
            case 5:
                handleShopKey();
                return;
            default:
                break;
        }
    }

   // Key handling for the shop: item grid (0), quantity prompt (1), message box (2) and purchase confirmation (5).
   private void handleShopKey() {
      // Any key press resets descScroll to zero, before the key itself is handled.
      if (Main.current.state.hasActive()) {
         this.descScroll = 0;
      }

      int oldCursor = this.cursor;
      int oldOptionIndex = this.optionIndex;

      int cursorRow;
      int totalRows;
      switch(currentScreen) {
      case 0:
         if (!Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
            if (!Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
               if (!Main.current.state.checkCell(15) && !Main.current.state.checkCell(4)) {
                  if (!Main.current.state.checkCell(16) && !Main.current.state.checkCell(6)) {
                     if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                        // Confirm on a slot with an item opens the quantity screen at 1 with its
                        // price line.
                        if ((Main.current.state.checkCell(12) || Main.current.state.checkCell(5) || Main.current.state.checkCell(19)) && this.itemIds[this.cursor] != 0) {
                           this.optionIndex = 1;
                           this.options = this.renderer.wrapTextWithMarkup("购买|" + this.player.getItemName(this.itemIds[this.cursor]) + "|数量：" + this.optionIndex + "|金额：" + this.player.readItemField(this.itemIds[this.cursor], 9, null) * this.optionIndex, '|', this.renderer.measureText(("购买|" + this.player.getItemName(this.itemIds[this.cursor])) + "|数量：" + this.optionIndex + "|金额：" + this.player.readItemField(this.itemIds[this.cursor], 9, null) * this.optionIndex, false));
                           changeScreen(1, 0);
                        }
                     } else {
                        this.setMode(0);
                     }
                  } else if (this.cursor < this.itemIds.length) {
                     ++this.cursor;
                     // The cursor's row is ceil((cursor + 1) / gridColumns), counted from 1. With
                     // gridColumns = 4, cursor 5 gives 6 / 4 with a remainder, so row 2. Cursor 7
                     // gives exactly 8 / 4, so row 2 too.
                     if ((this.cursor + 1) % this.gridColumns == 0) {
                        cursorRow = (this.cursor + 1) / this.gridColumns;
                     } else {
                        cursorRow = (this.cursor + 1) / this.gridColumns + 1;
                     }

                     // The view scrolls one row down once the cursor's row passes the last visible
                     // row, visibleGridRows + pageStart.
                     if (cursorRow > this.visibleGridRows + this.pageStart) {
                        ++this.pageStart;
                     }

                     if (this.cursor >= this.itemIds.length) {
                        this.pageStart = 0;
                        this.cursor = 0;
                     }
                  }
               } else if (this.cursor >= 0) {
                  --this.cursor;
                  if ((this.cursor + 1) % this.gridColumns == 0) {
                     cursorRow = (this.cursor + 1) / this.gridColumns;
                  } else {
                     cursorRow = (this.cursor + 1) / this.gridColumns + 1;
                  }

                  // The view scrolls one row up when the cursor's row rises above the window, whose
                  // first row is pageStart + 1.
                  if (cursorRow - 1 < this.pageStart) {
                     --this.pageStart;
                  }

                  // Moving back past the first item jumps to the last one and scrolls to show it:
                  // 10 items in 6 columns make 2 rows, so pageStart is max(0, 2 - 4) = 0 and the
                  // cursor is 9.
                  if (this.cursor < 0) {
                     if (this.itemIds.length % this.gridColumns == 0) {
                        totalRows = this.itemIds.length / this.gridColumns;
                     } else {
                        totalRows = this.itemIds.length / this.gridColumns + 1;
                     }

                     this.pageStart = Math.max(0, totalRows - this.visibleGridRows);
                     this.cursor = this.itemIds.length - 1;
                  }
               }
            } else if (this.cursor >= 0) {
               this.cursor -= this.gridColumns;
               if ((this.cursor + 1) % this.gridColumns == 0) {
                  cursorRow = (this.cursor + 1) / this.gridColumns;
               } else {
                  cursorRow = (this.cursor + 1) / this.gridColumns + 1;
               }

               if (cursorRow - 1 < this.pageStart) {
                  --this.pageStart;
               }

               // Moving up from the top row leaves the shop for the main list.
               if (this.cursor < 0) {
                  this.setMode(0);
               }
            }
         } else if (this.cursor < this.itemIds.length) {
            this.cursor += this.gridColumns;
            if ((this.cursor + 1) % this.gridColumns == 0) {
               cursorRow = (this.cursor + 1) / this.gridColumns;
            } else {
               cursorRow = (this.cursor + 1) / this.gridColumns + 1;
            }

            if (cursorRow > this.visibleGridRows + this.pageStart) {
               ++this.pageStart;
            }

            // Moving down past the last item keeps the column: with 4 columns and 9 items, cursor
            // 6 goes to 10 and wraps to 10 % 4 = 2.
            if (this.cursor >= this.itemIds.length) {
               this.pageStart = 0;
               this.cursor %= this.gridColumns;
            }
         }

         if (this.descriptionLines != null && oldCursor == this.cursor) {
            return;
         }

         // The description is wrapped to the width of the description area, listLayout[6] -
         // listLayout[4].
         this.descriptionLines = this.renderer.wrapTextWithMarkup(this.player.getItemLabel(this.itemIds[this.cursor]), '|', this.listLayout[6] - this.listLayout[4]);
         return;
      case 1:
         if (!Main.current.state.checkCell(15) && !Main.current.state.checkCell(4)) {
            if (!Main.current.state.checkCell(16) && !Main.current.state.checkCell(6)) {
               if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                  if (!Main.current.state.checkCell(5) && !Main.current.state.checkCell(12) && !Main.current.state.checkCell(19)) {
                     return;
                  }

                  // A quantity of 0 does nothing.
                  if (this.optionIndex == 0) {
                     Main.current.state.clear();
                     return;
                  }

                  // Value 10 holds the player's money
                  if (this.player.getStat(10) >= this.player.readItemField(this.itemIds[this.cursor], 9, null) * this.optionIndex) {
                     // The current returnScreen goes along as the screen to return to. The message
                     // and confirm screens go back to it, or to lastState when it is -1.
                     changeScreen(5, returnScreen);
                     return;
                  }

                  // Otherwise a not-enough-money message is shown and the quantity resets.
                  this.menuChoices = this.renderer.wrapTextWithMarkup("您的金钱不够", '|', this.renderer.measureText(this.renderer.texts[9], false));
                  this.optionIndex = 0;
                  changeScreen(2, returnScreen);
               } else {
                  this.optionIndex = 0;
                  this.options = null;
                  changeScreen(returnScreen, -1);
               }
            } else {
               // The quantity has no upper limit here; the money check on confirm bounds it.
               ++this.optionIndex;
            }
         } else {
            --this.optionIndex;
            if (this.optionIndex < 0) {
               this.optionIndex = 0;
            }
         }

         // The price line is rebuilt only when the quantity changed; price 30 and quantity 3 show
         // 90.
         if (oldOptionIndex != this.optionIndex) {
            this.options = this.renderer.wrapTextWithMarkup("购买|" + this.player.getItemName(this.itemIds[this.cursor]) + "|数量：" + this.optionIndex + "|金额：" + this.player.readItemField(this.itemIds[this.cursor], 9, null) * this.optionIndex, '|', this.renderer.measureText(("购买|" + this.player.getItemName(this.itemIds[this.cursor])) + "|数量：" + this.optionIndex + "|金额：" + this.player.readItemField(this.itemIds[this.cursor], 9, null) * this.optionIndex, false));
            return;
         }
         break;
      case 2:
         if (Main.current.state.checkCell(12) || Main.current.state.checkCell(5) || Main.current.state.checkCell(19) || Main.current.state.checkCell(20)) {
            this.menuChoices = null;
            if (returnScreen != -1) {
               changeScreen(returnScreen, -1);
            } else {
               changeScreen(lastState, -1);
            }

            Main.current.state.clear();
         }
         break;
      case 5:
         if (!Main.current.state.checkCell(16) && !Main.current.state.checkCell(6) && !Main.current.state.checkCell(14) && !Main.current.state.checkCell(8)) {
            if (!Main.current.state.checkCell(15) && !Main.current.state.checkCell(4) && !Main.current.state.checkCell(13) && !Main.current.state.checkCell(2)) {
               if (!Main.current.state.checkCell(17) && !Main.current.state.checkCell(20)) {
                  if (!Main.current.state.checkCell(5) && !Main.current.state.checkCell(12) && !Main.current.state.checkCell(19)) {
                     return;
                  }

                  // confirmIndex only cycles between 1 and 2. 1 buys and 2 cancels. Entry 0 of
                  // confirmOptions is the title row.
                  switch(this.confirmIndex) {
                  case 1:
                     // Pay for the items and put them into the bag
                     this.player.addStat(-this.player.readItemField(this.itemIds[this.cursor], 9, null) * this.optionIndex, 10);

                     // Each unit goes into the bag with its own addOne call.
                     for(int i = 0; i < this.optionIndex; ++i) {
                        this.player.addOne(this.itemIds[this.cursor], 0);
                     }

                     this.menuChoices = this.renderer.wrapTextWithMarkup("购买成功，请查看背包", '|', this.renderer.measureText(this.renderer.texts[9], false));
                     this.optionIndex = 0;
                     changeScreen(2, returnScreen);
                     break;
                  case 2:
                     this.confirmIndex = 0;
                     this.optionIndex = 0;
                     this.menuChoices = null;
                     if (returnScreen != -1) {
                        changeScreen(returnScreen, -1);
                     } else {
                        changeScreen(lastState, -1);
                     }
                  }

                  return;
               }

               this.confirmIndex = 0;
               this.menuChoices = null;
               if (returnScreen != -1) {
                  changeScreen(returnScreen, -1);
               } else {
                  changeScreen(lastState, -1);
               }

               Main.current.state.clear();
               return;
            }

            --this.confirmIndex;
            if (this.confirmIndex < 1) {
               this.confirmIndex = 2;
               return;
            }
            break;
         }

         ++this.confirmIndex;
         if (this.confirmIndex > 2) {
            this.confirmIndex = 1;
            return;
         }
      }

   }

   // Collects the item ids of the first four entries into itemIds.
   public final void parseItemIds(Vector itemDataList) {
      // Each of rows 0 to 3 holds '^'-separated ids in column 0: "3^7^12" adds 3, 7 and 12, and an
      // empty field adds nothing.
      Vector itemIdVector = new Vector();

      for(int i = 0; i < 4; ++i) {
         String[] itemIndexStorage = new String[]{""};
         GameCanvas.tableField(itemDataList, 0, i, 0, itemIndexStorage, false);
         String[] itemTypeIdList;
         if ((itemTypeIdList = this.renderer.splitString(itemIndexStorage[0], '^')).length > 1 || itemTypeIdList.length == 1 && !itemTypeIdList[0].equals("")) {
            for(int j = 0; j < itemTypeIdList.length; ++j) {
               itemIdVector.addElement(itemTypeIdList[j]);
            }
         }
      }

      this.itemIds = new int[itemIdVector.size()];

      for(int j = 0; j < itemIdVector.size(); ++j) {
         // Integer.parseInt throws NumberFormatException for a part that is not a number.
         this.itemIds[j] = Integer.parseInt((String)itemIdVector.elementAt(j));
      }

   }

   /**
    * Shop page: the item grid from pageStart, a scrollbar over its rows, the description, and the
    * popup of the current sub-screen.
    */
   private void paintGrid(Graphics graphics) {
      if (this.renderer.hudSprites != null) {
         this.drawHeader(graphics);
         this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 23, -1);

         int currentPage;
         int totalPages;
         int[] scrollBounds;
         int index;
         for(currentPage = 0; currentPage < this.visibleGridRows; ++currentPage) {
            for(totalPages = 0; totalPages < this.gridColumns; ++totalPages) {
               this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.listLayout[12] + totalPages * this.cellPx, this.listLayout[13] + currentPage * this.cellPx, 29, -1);
               // The slot index is gridColumns * (row + pageStart) + column. Slots past the end or
               // holding id 0 show only the empty cell frame.
               if ((index = this.gridColumns * (currentPage + this.pageStart) + totalPages) < this.itemIds.length && this.itemIds[index] != 0) {
                  int eqtype = this.player.getItemKind(this.itemIds[index]);
                  int eqlv = this.player.readItemField(this.itemIds[index], 2, null);
                  // Sprite frame is (kind - 1) * 3 + field 2 - 1; kind 2 with field 2 equal to 1
                  // gives frame 3.
                  this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.listLayout[12] + totalPages * this.cellPx, this.listLayout[13] + currentPage * this.cellPx, 26, (eqtype - 1) * 3 + eqlv - 1);
               }
            }
         }

         scrollBounds = new int[4];
         scrollBounds[0] = this.listLayout[0];
         scrollBounds[1] = this.listLayout[1];
         scrollBounds[2] = this.listLayout[2];
         scrollBounds[3] = this.listLayout[3];
         // Row count rounded up: 10 items in 6 columns give 2 rows.
         if (this.itemIds.length % this.gridColumns == 0) {
            currentPage = this.itemIds.length / this.gridColumns;
         } else {
            currentPage = this.itemIds.length / this.gridColumns + 1;
         }

         this.drawScrollbar(graphics, currentPage * this.cellPx, this.pageStart * this.cellPx, this.cellPx * this.visibleGridRows, scrollBounds);
         // The description is drawn while less than descSeconds seconds have passed. After that the
         // timer restarts and this frame skips drawing it.
         if (System.currentTimeMillis() - this.lastChangeTime < this.descSeconds * 1000) {
            if (this.descriptionLines != null && this.panelMode != 0) {
               this.drawScrollingList(graphics, this.descriptionLines, this.listLayout[4], this.listLayout[5], this.listLayout[6] - this.listLayout[4], this.listLayout[7] - this.listLayout[5], this.descColorIdx, false);
            }
         } else {
            this.lastChangeTime = System.currentTimeMillis();
         }

         switch(currentScreen) {
         case 0:
            if (this.panelMode == 5) {
               // The cursor's 1-based row minus pageStart and its column place the pulse frame.
               if ((this.cursor + 1) % this.gridColumns == 0) {
                  currentPage = (this.cursor + 1) / this.gridColumns;
               } else {
                  currentPage = (this.cursor + 1) / this.gridColumns + 1;
               }

               currentPage = currentPage - 1 - this.pageStart;
               totalPages = this.cursor % this.gridColumns;
               this.drawPulseFrame(graphics, this.listLayout[12] - 1 + totalPages * this.cellPx, this.listLayout[13] - 1 + currentPage * this.cellPx, this.cellPx, this.cellPx, true);
            }
            break;
         case 1:
            if (this.options != null) {
               currentPage = this.renderer.font.getHeight() * this.options.length + 10 * (this.options.length + 1);
               this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - 120) / 2, (Main.screenHeight - currentPage) / 2, 120, currentPage, 16775607, 0, 0, 0);

               for(totalPages = 0; totalPages < this.options.length; ++totalPages) {
                  GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.options[totalPages], Main.screenWidth / 2, (Main.screenHeight - currentPage) / 2 + (10 + this.renderer.font.getHeight()) * totalPages + 10, 17);
               }

               this.drawAnimatedBar(graphics, Main.screenWidth / 2 - 50, Main.screenHeight / 2, Main.screenWidth / 2 + 50, Main.screenHeight / 2);
            }
            break;
         case 2:
            currentPage = this.renderer.measureText(this.menuChoices[0], false) + 100;
            totalPages = this.renderer.font.getHeight() * this.menuChoices.length + 10 * (this.menuChoices.length + 1) + 10;
            this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - currentPage) / 2, (Main.screenHeight - totalPages) / 2, currentPage, totalPages, 16775607, 0, 0, 0);

            for(index = 0; index < this.menuChoices.length; ++index) {
               GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.menuChoices[index], Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
            }
            break;
         case 5:
            // confirmOptions must have at least three entries, because confirmIndex (1 or 2)
            // indexes it directly when the focus line is redrawn.
            currentPage = this.renderer.measureText(this.confirmOptions[0], false) + 50;
            totalPages = this.renderer.font.getHeight() * this.confirmOptions.length + 10 * (this.confirmOptions.length + 1);
            this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - currentPage) / 2, (Main.screenHeight - totalPages) / 2, currentPage, totalPages, 16775607, 0, 0, 0);

            for(index = 0; index < this.confirmOptions.length; ++index) {
               if (index == 0) {
                  // Row 0 always shows the fixed title text in place of confirmOptions[0].
                  GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], "确认购买", Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
               } else {
                  GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.textColorIdx], this.confirmOptions[index], Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
               }
            }

            // Redraw the selected option highlighted
            GameCanvas.drawOutlinedString(graphics, this.colors[this.focusColorA], this.colors[this.focusColorB], this.confirmOptions[this.confirmIndex], Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * this.confirmIndex + 10, 17);
         }

      }
   }

   // Draws the entry list newest first; the newest entry gets the focus colours.
   private void paintList(Graphics graphics) {
      if (this.renderer.hudSprites != null) {
         this.drawHeader(graphics);
         this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 23, -1);

         int row;
         int[] scrollBounds;
         for(row = 0; row < this.visibleRows; ++row) {
            this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.listLayout[10], this.listLayout[11] + row * this.listItemHeight, 4, -1);
            if (this.pageStart + row < this.player.questIds.size()) {
               GameCanvas.drawOutlinedString(graphics, this.pageStart + row == 0 ? this.colors[this.focusColorA] : 2752513, this.pageStart + row == 0 ? this.colors[this.borderColorIdx] : 12237498, this.player.getQuestText(((Integer)this.player.questIds.elementAt(this.player.questIds.size() - 1 - (this.pageStart + row))).intValue())[0], this.listLayout[10], this.listLayout[11] + row * this.listItemHeight - this.renderer.font.getHeight() / 2 + this.menuPadding, 17);
            }
         }

         scrollBounds = new int[4];
         scrollBounds[0] = this.listLayout[0];
         scrollBounds[1] = this.listLayout[1];
         scrollBounds[2] = this.listLayout[2];
         scrollBounds[3] = this.listLayout[3];
         // At least 100 pixels of scroll length, so four quests or fewer fill the bar.
         int totalHeight = this.player.questIds.size() > 4 ? this.player.questIds.size() * 25 : 100;
         this.drawScrollbar(graphics, totalHeight, this.pageStart * 25, 100, scrollBounds);
         if (System.currentTimeMillis() - this.lastChangeTime < this.descSeconds * 1000) {
            if (this.descriptionLines != null && this.panelMode != 0) {
               this.drawScrollingList(graphics, this.descriptionLines, this.listLayout[4], this.listLayout[5], this.listLayout[6] - this.listLayout[4], this.listLayout[7] - this.listLayout[5], this.descColorIdx, false);
            }
         } else {
            this.lastChangeTime = System.currentTimeMillis();
         }

         switch(currentScreen) {
         case 0:
            if (this.panelMode == 4) {
               // The cursor row gets two markers 65 and 68 pixels either side of the list centre
               // and a highlight behind its title.
               this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.listLayout[10] + 65, this.listLayout[11] + (this.cursor - this.pageStart) * this.listItemHeight, 17, 9);
               this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.listLayout[10] - 68, this.listLayout[11] + (this.cursor - this.pageStart) * this.listItemHeight, 17, 9);
               this.renderer.drawVectorSprite(graphics, this.renderer.hudSprites, this.listLayout[10], this.listLayout[11] + (this.cursor - this.pageStart) * this.listItemHeight, 3, -1);
               if (this.cursor < this.player.questIds.size()) {
                  GameCanvas.drawOutlinedString(graphics, this.cursor != 0 ? this.colors[this.focusColorA] : this.colors[this.normalColorA], this.colors[this.focusColorB], this.player.getQuestText(((Integer)this.player.questIds.elementAt(this.player.questIds.size() - 1 - this.cursor)).intValue())[0], this.listLayout[10], this.listLayout[11] + (this.cursor - this.pageStart) * this.listItemHeight - this.renderer.font.getHeight() / 2 + this.menuPadding, 17);
               }
            }
         }

      }
   }

   /**
    * Draws the save progress box, 120 by 60, in the middle of the screen; the clip is left set to
    * the box.
    */
   public final void paintSaveStatus(Graphics graphics) {
      if (saveStatus == 0) {
         this.savingText = "存储中...";
      } else if (saveStatus == 1) {
         this.savingText = "已成功保存";
      } else if (saveStatus == 2) {
         this.savingText = "保存失败";
      }

      graphics.setClip((Main.screenWidth - 120) / 2, (Main.screenHeight - 60) / 2, 120, 60);
      this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - 120) / 2, (Main.screenHeight - 60) / 2, 120, 60, 16775607, 0, 0, 0);
      graphics.setColor(16711680);
      graphics.drawString(this.savingText, Main.screenWidth / 2, Main.screenHeight / 2 - 5, 17);
   }
}
