package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import xxl.Main;
import xxl.constants.Constants;
import app.game.screen.GameCanvas;
import app.world.WorldMap;

// 场景控制器：持有地图、绘制缓冲、菜单与各数据表
public final class EventRunner implements Constants {
    public GameCanvas canvas;
    public Vector deals;
    public short[] bounds;
    public String label;
    public byte[] byteData;
    /**
     * The cell size is {width, height}, both 16, the same as the default tileWidth and tileHeight.
     */
    public byte[] cellSize = {16, 16};
    public int[] intData;
    public short[] shortData;
    public short[][] shortRows;
    public String[][] textTable;
    public int[][] intGrid;
    public int[][] valueGrid;
    public short[] stateValues;
    public byte byteLimit = 127;
    // 裁剪区域 {x, y, 宽, 高}
    private short[] clipRect;
    private short[] altBounds;
    private boolean enabledFlag = true;
    private static byte[][] slotBytes;
    public static short[][] slotShorts;
    private static byte[][] slotExtra;
    private static boolean[] slotLoaded;
    /**
     * Five counters, all starting at zero.
     */
    public int[] counters = new int[5];
    /**
     * -1 is the starting value, before any index has been set.
     */
    public int selected = -1;
    public byte mode = 0;
    public boolean busy = false;
    public int tick = 0;
    public int interval = 60;
    public long lastTime = 0L;
    public WorldMap worldMap;
    public Vector actors;
    public Vector effects;
    public Vector pending;
    private Random random = new Random();
    private boolean active = true;
    // 4方向 {dx, dy}
    private static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    private boolean paused;
    public boolean locked;
    public boolean hidden;
    public Vector queue;
    public boolean queueBusy;
    private int targetIndex;
    private boolean targetSet;
    public int stage;
    private static int lastStage = -1;
    public boolean showMenu;
    public boolean showInfo;
    public byte direction;
    public boolean canMove;
    public boolean canAct;
    public boolean canTalk;
    private int step;
    private int stepCount;
    private String[] lines;
    private int lineCount;
    private int lineOffset;
    private int[] lineColors;
    private Image buffer;
    private Graphics bufferGraphics;
    private boolean bufferReady;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private short originX;
    private short originY;
    private short tileWidth;
    private short tileHeight;
    private short halfTileWidth;
    private short halfTileHeight;
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private int offsetX;
    private int offsetY;
    private int mapColumns;
    private int mapRows;
    private int mapWidth;
    private int mapHeight;
    private int startColumn;
    private int startRow;
    private int endColumn;
    private int endRow;
    public static boolean firstRun = true;
    private static int scrollOffset = 0;
    /**
     * This is computed once at class load from the screen height, for example 320 / 5 = 64, and
     * does not follow later changes to Main.screenHeight.
     */
    private static int scrollLimit = Main.screenHeight / 5;
    private int speed;
    private int moveX;
    private int moveY;
    public int frame;
    private int frameTimer;
    private boolean animating;
    private boolean finished;
    private short[] path;
    private int pathIndex;
    private Image backgroundImage;
    private int[][] markers;
    public Vector messages;
    private short[] tileData;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuIndex;
    private int menuTop;
    private int menuCount;
    private int menuPage;
    private int menuPages;
    private int menuTimer;
    private static int savedX = 0;
    private static int savedY = 0;
    private static int savedMap = 0;
    private String[] menuItems;
    private String[] sellPrompt;
    private String[] choices;
    public String[] infoLines;
    private int infoWidth;
    private long infoTime;
    private short[] row21;
    private short[] row22;
    private short[] row23;
    private short[] row11;
    public short[] row14;
    public short[] row30;
    private short[] row36;
    private short[] row38;
    private int[] colors;
    private int boxPadding;
    private int boxMargin;
    private int boxInset;
    private int boxLineHeight;
    private int boxGap;
    private int boxRowHeight;
    private int scrollX;
    private int scrollY;
    private int scrollStep;
    private int scrollTimer;
    private int borderWidth;
    private int borderHeight;
    private int blinkTimer;
    public int counter;
    public boolean waiting;
    public boolean confirmed;
    private int confirmTimer;
    public boolean loaded;
    public boolean saving;
    private int saveTimer;
    public int[] selection;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int panelPadding;
    private static int[] order = {6, 4, 0, 1, 5, 3};
    private int orderIndex;
    private boolean orderEnabled;
    private int cursorX;
    private int cursorY;
    private int cursorFrame;
    private int gridColumns;
    private int gridRows;
    private int gridCellSize;
    private int gridIndex;
    private boolean gridOpen;
    private int listIndex;
    private int[] listValues;
    private int listItemHeight;
    private int listGap;
    private String savingText;
    private static int saveCount = 0;
    private static int saveState = 0;

    public EventRunner(GameCanvas canvas, int slotCount) {
        short[][] levels = {{2, 200, 50}, {5, 500, 20}, {10, 1000, 10}};
        paused = false;
        hidden = false;
        queue = new Vector();
        queueBusy = false;
        targetIndex = -1;
        targetSet = false;
        stage = 0;
        showMenu = false;
        showInfo = false;
        direction = -1;
        canMove = true;
        canAct = true;
        canTalk = true;
        step = 1;
        stepCount = 0;
        // Ten empty strings, matching the ten entries of lineColors, so no line slot is ever null
        // before text is set.
        lines = new String[]{"", "", "", "", "", "", "", "", "", ""};
        lineCount = 0;
        lineOffset = 0;
        lineColors = new int[10];
        originX = 0;
        originY = 0;
        tileWidth = 16;
        tileHeight = 16;
        // The half sizes are derived from the tile sizes above, for example 16 / 2 = 8. Change the
        // tile sizes first or these go stale.
        halfTileWidth = (short) (tileWidth / 2);
        halfTileHeight = (short) (tileHeight / 2);
        cameraX = 0;
        cameraY = 0;
        targetX = 0;
        targetY = 0;
        offsetX = 0;
        offsetY = 0;
        endColumn = 0;
        endRow = 0;
        speed = 5;
        moveX = 0;
        moveY = 0;
        frame = 0;
        frameTimer = 0;
        animating = false;
        finished = false;
        path = null;
        pathIndex = 0;
        markers = null;
        messages = null;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        menuIndex = 0;
        menuTop = 0;
        menuCount = 0;
        menuPage = 0;
        menuPages = 0;
        menuTimer = 0;
        menuItems = null;
        sellPrompt = new String[]{"\u786e\u8ba4\u51fa\u552e", "\u662f", "\u5426"};
        choices = null;
        infoLines = null;
        infoWidth = 90;
        infoTime = 0L;
        colors = new int[]{2365449, 4995879, 10713856, 2365449, 2432540, 16773376, 934417, 10514487, 16777215, 3908095,
                65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680};
        boxPadding = 4;
        boxMargin = 5;
        boxInset = 7;
        boxLineHeight = 14;
        boxGap = 4;
        boxRowHeight = 15;
        scrollX = 0;
        scrollY = 0;
        scrollStep = 0;
        scrollTimer = 0;
        borderWidth = 2;
        borderHeight = 2;
        blinkTimer = 0;
        counter = 0;
        waiting = false;
        confirmed = false;
        confirmTimer = 0;
        saving = false;
        saveTimer = 0;
        String[] switchLabels = {"\u5f00", "\u5173"};
        // A one-element array starting at -1, the same starting value as selected.
        selection = new int[]{-1};
        panelX = 24;
        panelY = 25;
        panelWidth = 85;
        panelHeight = 54;
        panelPadding = 4;
        orderIndex = 0;
        orderEnabled = true;
        cursorX = 0;
        cursorY = 0;
        cursorFrame = 0;
        gridColumns = 4;
        gridRows = 6;
        gridCellSize = 18;
        gridIndex = 0;
        gridOpen = false;
        listIndex = 0;
        listValues = null;
        listItemHeight = 25;
        listGap = 2;
        savingText = "\u5b58\u50a8\u4e2d...";
        this.canvas = canvas;
        stateValues = new short[14];
        shortRows = new short[2][];
        // The clip defaults to the whole screen: origin 0,0 and the full width and height.
        clipRect = new short[4];
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = Main.screenWidth;
        clipRect[3] = Main.screenHeight;
        // 读取存档记录（读出的值不使用）
        try {
            RecordStore store;
            // Passing true creates the record store if it does not exist, so a first run finds
            // zero records and skips the read. Only record id 1 is read; if it was deleted,
            // getRecord throws and the catch below swallows it.
            if ((store = RecordStore.openRecordStore("xiuxianSms", true)).getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream;
                (dataStream = new DataInputStream(stream)).readBoolean();
                dataStream.readInt();
                dataStream.close();
                stream.close();
            }
            // This close is only reached when no exception was thrown, so on a failed read the
            // store is left open.
            store.closeRecordStore();
        } catch (Exception ignored) {}
        // These static slot arrays are reallocated on every construction, so slot data held by any
        // earlier instance is dropped for all instances. A negative slotCount throws
        // NegativeArraySizeException here.
        slotBytes = new byte[slotCount][];
        slotShorts = new short[slotCount][];
        slotExtra = new byte[slotCount][];
        slotLoaded = new boolean[slotCount];
        actors = new Vector();
        effects = new Vector();
        deals = new Vector();
        pending = new Vector();
        // WorldMap receives this before the constructor returns. Fields assigned after this line,
        // and SceneData's setup, are not yet in place while WorldMap's constructor runs.
        worldMap = new WorldMap(this);
        SceneData.init(5);
    }

    // 从画布载入各数据表，并取出常用的数据行
    private void loadTables() {
        try {
            canvas.loadTable(14, canvas.table14, false);
            canvas.loadTable(17, canvas.table17, false);
            canvas.loadTable(21, canvas.table21, false);
            canvas.loadTable(15, canvas.table15, false);
            canvas.loadTable(19, canvas.table19, false);
            canvas.loadTable(20, canvas.table20, false);
            canvas.loadTable(16, canvas.table16, false);
            canvas.loadTable(18, canvas.table18, false);
            // Each group gets a fresh Vector before loading, so earlier contents are discarded.
            // Group i comes from table i + 9, for example group 0 from table 9. Only the last
            // group is loaded with the flag set to true.
            for (int i = 0; i < canvas.tableGroup.length; i++) {
                canvas.tableGroup[i] = new Vector();
                if (i == canvas.tableGroup.length - 1) {
                    canvas.loadTable(i + 9, canvas.tableGroup[i], true);
                } else {
                    canvas.loadTable(i + 9, canvas.tableGroup[i], false);
                }
            }
            canvas.loadTable(3, canvas.table3, false);
            // The index is built only after table 3 has been loaded, so these two calls must stay
            // in this order.
            canvas.indexTable(canvas.table3, 0, 0);
            canvas.loadTable(8, canvas.table8, true);
            // The rows are taken from table 8 only after it has loaded. If any earlier load
            // throws, these fields keep their previous values, which are null on a first call.
            row21 = canvas.getRow(canvas.table8, 21);
            row22 = canvas.getRow(canvas.table8, 22);
            row23 = canvas.getRow(canvas.table8, 23);
            row14 = canvas.getRow(canvas.table8, 14);
            row30 = canvas.getRow(canvas.table8, 30);
            row11 = canvas.getRow(canvas.table8, 11);
            row36 = canvas.getRow(canvas.table8, 36);
            row38 = canvas.getRow(canvas.table8, 38);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
