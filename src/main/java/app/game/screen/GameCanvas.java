/*
 * Drives a MIDP game screen. The constructor reads a packed resource stream into tables of frame
 * data, sprite part words, texts and offsets, and maps, UI sprite groups and data sets are later
 * read from other resource streams by skipping to offsets held in those tables. Images are shared
 * through a per-index reference count that updateImages raises, lowers and then reconciles by
 * freeing or loading PNG files. Key events feed the app's input state, tick advances a byte state
 * machine (notice 110, sound prompt 0, loading 2, menu 100, splash 1, game 101, closing screen
 * 111), and paint draws that state, then a loading overlay or popup box, then the corner icons.
 * Popup boxes are opened by showBox, stepped by updateBox from tick and drawn by paint, sharing
 * the box fields and boxResult.
 */
package app.game.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xxl.Main;
import xxl.constants.Constants;
import xxl.core.MusicPlayer;
import app.menu.EventRunner;
import app.menu.Messages;
import xxl.story.StoryFlags;
import xxl.util.RandomUtil;

public final class GameCanvas extends Canvas implements Constants {
    // 资源表：类型0=字符串,1=整数,2=短整数,3=字节数组,4=布尔
    private Image[] images;
    /**
     * Reference count per image index, kept in step with images by updateImages: a count above
     * zero means the PNG should be loaded, zero or below means the bitmap is dropped at the next
     * reconciling call.
     */
    private byte[] imageUsage;
    /**
     * Int tables read at startup; table 1 holds byte offsets into the data-set file, table 3 gives
     * the image count by its length, table 4 holds offsets into the UI sprite file and sets the
     * number of image groups, and the length of table 5 is the number of maps.
     */
    private int[][] resourceTables;
    /**
     * Two ints per frame: the first packs the bitmap index in the top 8 bits and the source x and
     * y in 12 bits each, biased by 2048; the second packs the transform in the top 8 bits and the
     * width and height in 12 bits each.
     */
    private int[] frameData;
    private int[] boxes;
    /**
     * One sprite vector per UI resource entry, filled lazily by drawSpriteParts the first time a
     * group reference part points at it.
     */
    private Vector[] imageGroups;
    /**
     * Indexed by the reference field of a group part; the high byte chooses an imageGroups entry
     * and the low byte the chain drawn from it.
     */
    private short[] groupIds;
    /**
     * Per sprite, an array of part words. A word with the top bit clear is an image part with the
     * frame index in bits 20-30 and x and y offsets in bits 10-19 and 0-9, each biased by 512; top
     * bits 11 mark a group reference and top bits 10 a flag word read by getFlag.
     */
    private int[][] spriteParts;
    public short[][][] tileGroups;
    public int[] keys;
    public String[] texts;
    public int[] globalCommands;
    /**
     * Frame counter advanced by tick outside the sound menu and text view; it drives blinking,
     * particle spawning, icon animation and the marquee scroll.
     */
    private int tick = 0;
    /**
     * In a popup box this is the first visible line, so scrolling moves one line per step; in the
     * main menu it is the highlighted entry.
     */
    public int page;
    /**
     * Number of scroll positions of the current box beyond the first; 0 means every line fits.
     */
    private int pageCount;
    /**
     * Loading percentage; paint shows the loading screen only while this is above 0, and
     * setProgress(-1) hides it.
     */
    public byte progress;
    private String[] hintLines = null;
    private byte phase = 0;
    public Font font = Font.getFont(0, 0, 8);
    /**
     * Two pixels of spacing are added to the font height, and every text layout steps rows by this
     * value.
     */
    public byte lineHeight = (byte) (this.font.getHeight() + 2);
    /**
     * The first state is the notice screen, so paint can show it before any sprite has been
     * loaded.
     */
    private byte state = 110;
    public Vector introSprites = new Vector();
    private Vector uiSprites = new Vector();
    private Vector logoSprites = new Vector();
    public Vector menuItems = new Vector();
    public Vector menuSprites = new Vector();
    public Vector menuLoopSprites = new Vector();
    public Vector hudSprites = new Vector();
    public Vector slideLeftSprites = new Vector();
    public Vector slideRightSprites = new Vector();
    public Vector[] rowSprites = new Vector[4];
    public Vector aboutItems = new Vector();
    public Vector listItems = new Vector();
    public Vector optionItems = new Vector();
    public Vector cardItems = new Vector();
    public Vector gridItems = new Vector();
    public Vector bannerItems = new Vector();
    public Vector panelItems = new Vector();
    public Vector outfitSprites = new Vector();
    public Vector extraSprites = new Vector();
    private Vector animFrames = new Vector();
    public Vector fallingSprites = new Vector();
    private int animTick = 0;
    /**
     * Each splash step lasts this many ticks; splash times below are compared with animTick
     * divided by this value.
     */
    private int animDivisor = 2;
    private String[] splashText = null;
    /**
     * Steps up to this value show two text pages, a still frame and a third text page, a quarter
     * each; with 256 the changes fall at steps 64, 128 and 192.
     */
    private int splashDuration = 0x100;
    // 开场展示时序
    private int animEnd = splashDuration + 0x51;
    /**
     * With the values above the animation runs from step 256 to 336 and the closing text until
     * step 400; reaching step 401 ends the splash.
     */
    private int introEnd = animEnd + 0x40;
    private int introPhase = 0;
    /**
     * Pixels the title moves left per menu tick until it passes the middle of the screen.
     */
    private int introSpeed = 4;
    private Vector effects = new Vector();             // 下落粒子: [x, y, 动画帧]
    private int introX = 0;               // 入口标题当前X位置
    private int introY = 0;               // 入口标题固定Y位置
    public Vector expTable = new Vector();
    public Vector particles = new Vector();
    public Vector playerTable = new Vector();
    public Vector creatureTable = new Vector();
    public Vector itemTable = new Vector();
    public Vector questTable = new Vector();
    public Vector upgradeTable = new Vector();
    public Vector skillTable = new Vector();
    public Vector shopTable = new Vector();
    /**
     * Counts down from 10 to 0 and then reloads; the notice prompt is drawn while it is between 0
     * and 4, so it shows on 5 of every 11 ticks.
     */
    private int blinkTimer = 10;
    /**
     * -1 means the menu is taking input; any other value is the action number from lineIds being
     * run, and some actions keep it set across ticks while their popup is open.
     */
    private int nextAction = -1;
    // 入口菜单当前页标签
    private String[] menuLabels = null;
    private String[] subtitles = null;
    private int[] lineIds = null;                 // 标签名对应的文本行索引
    private int[] subtitleIds = null;                 // 字幕对应的文本行索引
    // UI状态
    private boolean inSoundMenu = false;
    public boolean inTextView = false;
    public EventRunner gameState;
    public Main app;
    public static GameCanvas instance = null;
    // 空占位帧的图片索引
    private int emptyTile = 0x5e;
    private static String[] lang;
    private static int[][] layoutTable;
    private static String[] strings;
    private static int langVersion = 0;
    public int loadedIndex = 0;
    /**
     * A '$' opens and closes a colored run in text, and the character right after an opening '$'
     * chooses the palette entry.
     */
    private char escapeChar = (char) 0x24;
    private Vector lineBuffer = null;
    // 文本内嵌颜色的调色板
    private int[] palette = new int[] { -1, 16711680, 3537664, 2279477, 15584768, 14834400, 255, 16773264,
            16125696, 15793920, 1045248, 15732480, 16711680, 1044480, 986880, 1048560, 15793935, 16715760,
            1048560, 1044720, 3840, 15728640, 16711920, 65535 };
    /**
     * Rows that fit in the last drawn lines panel, one fewer when a key-hint row is reserved.
     */
    private int linesPerPage = 0;
    private int overlayMode = 0;                      // 菜单切换动画: 1=左滑 2=右滑
    /**
     * Wrapped lines of the open box; paint draws a box only while this is non-null, so clearing it
     * hides the box.
     */
    private String[] lines = null;
    private String[] linesAlt = null;
    // 弹窗盒
    private short boxWidth;
    private short boxHeight;
    private short boxY;
    private short boxX;
    private byte boxFlags;
    private byte boxTheme;
    private byte boxKind;
    public boolean boxVisible = false;
    /**
     * Sprite frames drawn as the box icon above its top edge, or null for no icon.
     */
    public short[] boxFrame = null;
    public boolean iconOnLeft = true;               // 图标放在左侧
    public int boxResult = 0;               // 0=等待,1=确认,2=选项2,4=取消/关闭
    private String[] labels = null;
    /**
     * Set during the new-game loading sequence; while true, a map image load in updateImages
     * leaves tick alone.
     */
    public boolean loading = false;
    /**
     * While true the menu screen draws nothing, which covers the time a saved game is being
     * loaded.
     */
    public boolean busy = false;
    public String[] textLines;
    public int scrollPos = 0;
    private Image logo = null;
    private int leftIcon;                              // 左下角图标精灵索引或-1
    private int rightIcon;                              // 右下角图标精灵索引或-1

    /**
     * Reads the packed resource stream in a fixed order, so every read below must match the file
     * layout. An exception escaping any step stops reading at that point, the remaining tables
     * stay null, and full-screen mode is still set afterwards.
     */
    public GameCanvas(Main midlet) {
        Runtime.getRuntime();
        leftIcon = 5;
        rightIcon = 6;
        this.app = midlet;
        instance = this;
        try {
            InputStream in = getClass().getResourceAsStream("/res.png");
            DataInputStream ds = new DataInputStream(in);
            // The top byte of the header is the number of int tables and bit 23 says whether a
            // screen-size block follows at the end; 0x0A800000 gives 10 tables and a screen-size
            // block.
            int header = ds.readInt();
            boolean hasScreenSize = ((header >> 0x17) & 0x1) != 0;
            this.resourceTables = new int[header >> 24][];
            for (int i = 0; i < this.resourceTables.length; i++) {
                this.resourceTables[i] = (int[]) readArray(ds, 0, 1);
            }
            // Images and their counts are sized by table 3 and the image groups by table 4, so
            // both tables must be present in the stream.
            this.images = new Image[this.resourceTables[3].length];
            this.imageUsage = new byte[this.images.length];
            this.imageGroups = new Vector[this.resourceTables[4].length];
            for (int i = 0; i < this.imageGroups.length; i++) {
                this.imageGroups[i] = new Vector();
            }
            for (int i = 0; i < this.imageUsage.length; i++) {
                this.imageUsage[i] = 0;
            }
            // A string header is read only to move past it.
            ds.readUTF();
            // texts must be filled before loadTexts runs, because it overwrites entries 0, 1, 3
            // and 4 with lines from the UTF-8 text file.
            this.texts = (String[]) readArray(ds, 0, 0);
            loadTexts();
            loadStrings();
            this.globalCommands = (int[]) readArray(ds, 0, 1);
            this.boxes = (int[]) readArray(ds, 0, 1);
            this.groupIds = (short[]) readArray(ds, 0, 2);
            // A short gives the frame count and each frame takes two ints, so 300 frames yield 600
            // ints; readArray gets that length and therefore reads no length prefix of its own.
            this.frameData = new int[ds.readShort() << 1];
            this.frameData = (int[]) readArray(ds, frameData.length, 1);
            short numSprites = ds.readShort();
            this.spriteParts = new int[numSprites][];
            for (int i = 0; i < numSprites; i++) {
                this.spriteParts[i] = (int[]) readArray(ds, 0, 1);
            }
            // The key count is stored as an unsigned byte, so a read of -1 becomes 255.
            int numKeys = ds.readByte();
            if (numKeys < 0)
                numKeys += 0x100;
            this.keys = new int[numKeys];
            this.tileGroups = new short[numKeys][][];
            for (int k = 0; k < numKeys; k++) {
                this.keys[k] = ds.readInt();
                // Part counts are unsigned bytes as well, so up to 255 short arrays follow each
                // key.
                short numParts = ds.readByte();
                if (numParts < 0)
                    numParts += 0x100;
                this.tileGroups[k] = new short[numParts][];
                for (int j = 0; j < numParts; j++) {
                    this.tileGroups[k][j] = (short[]) readArray(ds, 0, 2);
                }
            }
            // The optional block sets the global screen size, replacing what Main held; the byte
            // pairs after it are read only to consume them.
            if (hasScreenSize) {
                ds.readByte();
                Main.screenWidth = ds.readShort();
                Main.screenHeight = ds.readShort();
                byte numExtra = ds.readByte();
                if (numExtra > 0) {
                    readArray(ds, numExtra << 1, 3);
                }
            }
            ds.close();
            // The nine data sets are read after the main stream is closed, each from its own
            // offset in table 1, into the public tables in index order.
            loadDataSet(0, this.expTable);
            loadDataSet(1, this.particles);
            loadDataSet(2, this.playerTable);
            loadDataSet(3, this.creatureTable);
            loadDataSet(4, this.itemTable);
            loadDataSet(5, this.questTable);
            loadDataSet(6, this.upgradeTable);
            loadDataSet(7, this.skillTable);
            loadDataSet(8, this.shopTable);
            // Text 31 is split into hint lines; the loading screen shows the first of them.
            this.hintLines = splitString(this.texts[31], (char) 0xa);
        } catch (Exception e) {
        }
        this.setFullScreenMode(true);
    }

    /**
     * Reads the language file: a skipped header, a count and that many strings into lang, then the
     * layout entries, then trailing numbers of which only langVersion is kept. Numbers are stored
     * as decimal strings, and every string has carriage returns turned into newlines before use.
     */
    private void loadStrings() {
        try {
            InputStream is = getClass().getResourceAsStream("/ZH.SMS.lng");
            DataInputStream ds = new DataInputStream(is);
            ds.readShort();
            ds.readByte();
            ds.readShort();
            ds.readInt();
            String line = ds.readUTF().replace('\r', (char) 0xa);
            lang = new String[Integer.parseInt(line)];
            for (int i = 0; i < lang.length; i++) {
                lang[i] = ds.readUTF().replace('\r', (char) 0xa);
            }
            line = ds.readUTF().replace('\r', (char) 0xa);
            layoutTable = new int[Integer.parseInt(line)][4];
            strings = new String[layoutTable.length];
            for (int i = 0; i < layoutTable.length; i++) {
                for (int j = 0; j < 2; j++) {
                    line = ds.readUTF().replace('\r', (char) 0xa);
                    layoutTable[i][j] = Integer.parseInt(line);
                }
                // Entry 2 is the product of the two values read, so a template can refer to either
                // value or to their product.
                layoutTable[i][2] = layoutTable[i][0] * layoutTable[i][1];
                line = ds.readUTF().replace('\r', (char) 0xa);
                // Each '$' in a template is followed by one digit k that is replaced by layout
                // value k-1; with values 3 and 4 the template a$1b$3c becomes a3b12c.
                String[] parts = splitString(line, (char) 0x24);
                StringBuffer sb = new StringBuffer();
                sb.append(parts[0]);
                for (int j = 1; j < parts.length; j++) {
                    int k = Integer.parseInt(parts[j].substring(0, 1));
                    parts[j] = parts[j].substring(1);
                    sb.append(layoutTable[i][k - 1]);
                    sb.append(parts[j]);
                }
                strings[i] = sb.toString();
            }
            line = ds.readUTF().replace('\r', (char) 0xa);
            langVersion = Integer.parseInt(line);
            line = ds.readUTF().replace('\r', (char) 0xa);
            Integer.parseInt(line);
            line = ds.readUTF().replace('\r', (char) 0xa);
            line = ds.readUTF().replace('\r', (char) 0xa);
            Integer.parseInt(line);
            ds.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads four lines from the UTF-8 text file and stores them into texts 0, 1, 4 and 3 in that
     * order; a '|' inside a line becomes a newline and carriage returns are dropped.
     */
    private void loadTexts() {
        try {
            InputStream is = getClass().getResourceAsStream("/CH.txt");
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            int[] tgt = new int[] { 0, 1, 4, 3 };
            for (int t = 0; t < tgt.length; t++) {
                String line = "";
                char c = 0x20;
                // The loop ends after a newline has been read, and neither the newline nor any
                // carriage return is added to the line.
                while (c != 0xa) {
                    c = (char) reader.read();
                    if (c == 0xd || c == 0xa)
                        continue;
                    // The end of the file ends the last line, with or without a newline.
                    if (c == (char) -1)
                        break;
                    if (c == 0x7c) {
                        line = line + '\n';
                        c = 0x7c;
                    } else {
                        line = line + c;
                    }
                }
                // The first line goes through parseLineIds, the second through parseSubtitles, the
                // third replaces text 4 and the fourth is appended to the existing text 3.
                if (t == 0) {
                    this.texts[tgt[t]] = parseLineIds(line);
                } else if (t == 2) {
                    this.texts[tgt[t]] = line;
                } else if (t == 1) {
                    this.texts[tgt[t]] = parseSubtitles(line);
                } else if (t == 3) {
                    this.texts[tgt[t]] = new StringBuffer().append(this.texts[tgt[t]])
                            .append(line).toString();
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same line format as parseLineIds, but the split lines stay in subtitles and their numbers in
     * subtitleIds.
     */
    private String parseSubtitles(String raw) {
        this.subtitles = splitString(raw, (char) 0xa);
        this.subtitleIds = new int[this.subtitles.length];
        for (int i = 0; i < this.subtitles.length; i++) {
            int sep = this.subtitles[i].indexOf(":");
            if (sep > 0) {
                this.subtitleIds[i] = Integer.parseInt(this.subtitles[i].substring(0, sep));
                this.subtitles[i] = this.subtitles[i].substring(sep + 1);
            } else {
                this.subtitleIds[i] = i;
            }
        }
        String result = "";
        for (int i = 0; i < this.subtitles.length; i++) {
            result = result + this.subtitles[i];
            result = result + '\n';
        }
        return result.trim();
    }

    /**
     * Each line may start with a number and a colon: '3:Options' records 3 for that line and keeps
     * 'Options'. A line without a colon, or with one at its very start, records its own position.
     * The main menu uses these numbers both as the action to run and as the sprite chain of the
     * highlighted entry.
     */
    private String parseLineIds(String raw) {
        String[] lines = splitString(raw, (char) 0xa);
        this.lineIds = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int sep = lines[i].indexOf(":");
            if (sep > 0) {
                this.lineIds[i] = Integer.parseInt(lines[i].substring(0, sep));
                lines[i] = lines[i].substring(sep + 1);
            } else {
                this.lineIds[i] = i;
            }
        }
        // Lines are rejoined with newlines and the whole text trimmed, so the menu recovers its
        // labels by splitting text 0 again.
        String result = "";
        for (int i = 0; i < lines.length; i++) {
            result = result + lines[i];
            result = result + '\n';
        }
        return result.trim();
    }

    // 释放引擎状态及所有资源引用，以回收内存
    public final void resetState(EventRunner runner) {
        runner.actors.removeAllElements();
        runner.entities.removeAllElements();
        runner.effects.removeAllElements();
        runner.drops.removeAllElements();
        // Counts are lowered before imageIds is cleared; mode 0 only decrements, so the bitmaps
        // are freed by the next call with mode bit 2, such as the one at the end of loadMap.
        updateImages(runner.imageIds, 0, null, false);
        runner.imageIds = null;
        runner.label = null;
        runner.flags = null;
        runner.cellMasks = null;
        runner.cellTable = null;
        runner.labels = null;
        runner.commands = null;
        runner.grid = null;
        // These resets go to gameState, not to the runner passed in.
        this.gameState.eventMask = 0;
        this.gameState.confirming = false;
        this.gameState.completed = false;
        this.gameState.choice = -1;
        this.gameState.lockH = true;
        this.gameState.lockV = true;
        this.gameState.lockA = true;
    }

    // 地图索引无效时返回-1
    public final int readScriptCount(int mapIndex, EventRunner runner) {
        if (this.resourceTables[5] == null
                || mapIndex < 0
                || mapIndex >= this.resourceTables[5].length) {
            return -1;
        }
        int result = 0;
        String filename = new StringBuffer().append("/resmap").append(mapIndex)
                .append(".bin").toString();
        InputStream is = this.getClass().getResourceAsStream(filename);
        DataInputStream dis = new DataInputStream(is);
        try {
            // The reads follow the map file layout used by loadMap up to the block count,
            // discarding everything except the 12 flag bytes, which are stored into runner.
            dis.readUTF();
            readArray(dis, 0, 2);
            readArray(dis, 0, 0);
            readArray(dis, 0, 1);
            runner.flags = new byte[0xc];
            dis.read(runner.flags);
            readArray(dis, 0x5, 1);
            int n = dis.readShort();
            if (n > 0) {
                readArray(dis, n << 1, 2);
            }
            byte[] b;
            for (int i = 0; i < 2; i++) {
                b = new byte[dis.readShort()];
                dis.read(b);
            }
            // The file holds one block before the count and count more after it, so a stored count
            // of 4 gives 5; a read error returns 0.
            result = dis.readShort() + 1;
            dis.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Clears the previous map before checking the index, so an invalid index still leaves runner empty.
     * Read errors are swallowed and the method still returns true.
     */
    public final boolean loadMap(int mapIndex, EventRunner runner, boolean force) {
        this.resetState(runner);
        if (this.resourceTables[5] == null
                || mapIndex < 0
                || mapIndex >= this.resourceTables[5].length) {
            return false;
        }
        String filename = new StringBuffer().append("/resmap").append(mapIndex)
                .append(".bin").toString();
        InputStream is = this.getClass().getResourceAsStream(filename);
        DataInputStream dis = new DataInputStream(is);
        try {
            try {
                // Fields are read in file order: label, image ids, the first block's labels and
                // commands, 12 flag bytes, 5 cell-mask ints, an optional pair table, two tile
                // rows, the remaining blocks, then the grid.
                runner.label = dis.readUTF();
                runner.imageIds = (short[]) readArray(dis, 0, 2);
                String[] firstLabels = (String[]) readArray(dis, 0, 0);
                int[] firstCommands = (int[]) readArray(dis, 0, 1);
                runner.flags = new byte[0xc];
                dis.read(runner.flags);
                runner.cellMasks = (int[]) readArray(dis, 0x5, 1);
                // n pairs of shorts follow, so 3 pairs read 6 shorts; with 0 the table stays null.
                int n = dis.readShort();
                if (n > 0) {
                    runner.cellTable = (short[]) readArray(dis, n << 1, 2);
                }
                for (int i = 0; i < 2; i++) {
                    // Tile values are stored as unsigned bytes, so a stored 0xF0 becomes 240.
                    short w = dis.readShort();
                    runner.tileMap[i] = new short[w];
                    for (int j = 0; j < w; j++) {
                        short v = dis.readByte();
                        if (v < 0) {
                            v += 0x100;
                        }
                        runner.tileMap[i][j] = v;
                    }
                }
                int subCount = dis.readShort();
                // Slot 0 takes the block read before the flags, so both arrays have count + 1
                // entries.
                runner.labels = new String[subCount + 1][];
                runner.commands = new int[subCount + 1][];
                runner.labels[0] = firstLabels;
                runner.commands[0] = firstCommands;
                for (int i = 0; i < subCount; i++) {
                    runner.labels[i + 1] = (String[]) readArray(dis, 0, 0);
                    runner.commands[i + 1] = (int[]) readArray(dis, 0, 1);
                }
                // The grid is stored row by row with cols ints per row and no length prefix.
                int cols = dis.readByte();
                int rows = dis.readByte();
                runner.grid = new int[rows][];
                for (int i = 0; i < rows; i++) {
                    runner.grid[i] = (int[]) readArray(dis, cols, 1);
                }
                // The extents combine columns and rows through flag bytes 6 to 9; for 10 columns,
                // 8 rows, flags[6]=16 and flags[9]=8, entry 8 is 10*16+8*8 = 224.
                runner.cameraData[8] = (short) (cols * runner.flags[6] + rows
                        * runner.flags[9]);
                runner.cameraData[9] = (short) (rows * runner.flags[8] + cols
                        * runner.flags[7]);
                runner.cameraData[10] = (short) cols;
                runner.cameraData[11] = (short) rows;
                // Entries 12 and 13 start at the centre of the screen.
                runner.cameraData[12] = (short) (Main.screenWidth >> 1);
                runner.cameraData[13] = (short) (Main.screenHeight >> 1);
            } catch (Exception e) {
            }
            dis.close();
            // Mode 3 raises the new map's counts and reconciles, so images released by resetState
            // and not used here are dropped, while missing ones load with the progress display.
            this.updateImages(runner.imageIds, 3, null, true);
        } catch (Exception e) {
        }
        // loadedIndex is set even when reading stopped part way.
        this.loadedIndex = mapIndex;
        return true;
    }

    /**
     * A len of 0 or below means a short length prefix is read first, and a length still 0 or below
     * returns null. An unknown type returns null after the length is consumed. Any exception,
     * IOException included, leaves unchecked through rethrow.
     */
    public static Object readArray(DataInputStream ds, int len, int type) {
        try {
            if (len <= 0) {
                len = ds.readShort();
            }
            if (len <= 0)
                return null;
            Object result = null;
            switch (type) {
            case 0: {
                String[] r = new String[len];
                for (int i = 0; i < len; i++) {
                    r[i] = ds.readUTF();
                }
                result = r;
                break;
            }
            case 1: {
                int[] r = new int[len];
                for (int i = 0; i < len; i++) {
                    r[i] = ds.readInt();
                }
                result = r;
                break;
            }
            case 2: {
                short[] r = new short[len];
                for (int i = 0; i < len; i++) {
                    r[i] = ds.readShort();
                }
                result = r;
                break;
            }
            case 3: {
                byte[] r = new byte[len];
                ds.read(r);
                result = r;
                break;
            }
            case 4: {
                boolean[] r = new boolean[len];
                for (int i = 0; i < len; i++) {
                    r[i] = ds.readBoolean();
                }
                result = r;
                break;
            }
            }
            return result;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Writes the layout readArray reads with len 0: a short length then the elements, so a null
     * array writes length 0 and reads back as null. A non-null array with a type outside 0 to 4
     * writes nothing.
     */
    public static void writeArray(DataOutputStream ds, Object arr, int type) {
        try {
            if (arr == null) {
                ds.writeShort(0);
                return;
            }
            switch (type) {
            case 0: {
                String[] a = (String[]) arr;
                ds.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    ds.writeUTF(a[i]);
                }
                break;
            }
            case 1: {
                int[] a = (int[]) arr;
                ds.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    ds.writeInt(a[i]);
                }
                break;
            }
            case 2: {
                short[] a = (short[]) arr;
                ds.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    ds.writeShort(a[i]);
                }
                break;
            }
            case 3: {
                byte[] a = (byte[]) arr;
                ds.writeShort(a.length);
                ds.write(a);
                break;
            }
            case 4: {
                boolean[] a = (boolean[]) arr;
                ds.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    ds.writeBoolean(a[i]);
                }
                break;
            }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // 读写数据集字段：元数据低8位为0时是字符串字段，否则是按位存放的整数字段
    // 元数据：8-15位=字段索引，16-23位=移位，24-31位=位数
    public static int tableField(Vector table, int row, int field,
            int value, String[] text, boolean write) {
        // Rows start at element 2 with a String[] and an int[] each, so row 3 uses elements 8 and
        // 9; a row past the end or a field past the metadata returns 0 and writes nothing.
        int fi = (row << 1) + 2;
        if (fi + 1 >= table.size())
            return 0;
        int[] fields = (int[]) table.elementAt(1);
        if (field >= fields.length)
            return 0;
        int meta = fields[field];
        int slot = (meta >> 0x8) & 0xff;
        int shift = (meta >> 0x10) & 0xff;
        int bits = meta >>> 0x18;
        int mask = meta & 0xff;
        // String fields pass through text[0]: a write stores it and a read fills it. The return
        // value is 0 either way, and a null text does nothing.
        if (mask == 0) {
            if (text == null)
                return 0;
            if (write) {
                ((String[]) table.elementAt(fi))[slot] = text[0];
            } else {
                text[0] = ((String[]) table.elementAt(fi))[slot];
            }
            return 0;
        }
        int[] vals = (int[]) table.elementAt(fi + 1);
        if (write) {
            // A width of 32 or more replaces the whole int; narrower widths clear the field's bits
            // and OR in the value cut to that width, so writing 0x1F to a 4-bit field at shift 8
            // stores 0xF in bits 8-11 and leaves the rest.
            if (bits >= 0x20) {
                vals[slot] = value;
            } else {
                int b = (1 << bits) - 1;
                mask = value & b;
                vals[slot] &= ~(b << shift);
                vals[slot] |= mask << shift;
            }
            return 0;
        }
        // Widths 8 and 16 come back sign-extended, since (byte)0xFF and (short)0xFFFF are both -1:
        // a stored 8-bit 0xC8 reads as -56. Other widths get no masking, so bits above the field
        // stay in the result.
        value = vals[slot] >> shift;
        if (bits == 0x8) {
            value = (byte) value & (byte) ((1 << bits) - 1);
        } else if (bits == 0x10) {
            value = (short) value & (short) ((1 << bits) - 1);
        }
        return value;
    }

    // 更新图片的引用计数：mode位1置位时增加，否则减少；
    // mode位2置位时释放无引用的图片并加载有引用但未加载的图片
    private void updateImages(short[] imageIds, int mode, short[] dest,
            boolean hasMapData) {
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; i++) {
                // Ids outside the image range are skipped, so negative or too-large entries change
                // no count.
                if (imageIds[i] < 0 || imageIds[i] >= this.images.length) {
                    continue;
                }
                if ((mode & 0x1) != 0) {
                    this.imageUsage[imageIds[i]]++;
                } else {
                    this.imageUsage[imageIds[i]]--;
                }
            }
        }
        // Without bit 2 only counts change; bitmaps stay as they are until a reconciling call.
        if ((mode & 0x2) == 0)
            return;
        int missing = 0;
        // Every bitmap whose count is 0 or below is dropped before any loading starts, so its
        // memory can be reclaimed ahead of the new images.
        for (int j = 0; j < this.imageUsage.length; j++) {
            if (this.imageUsage[j] <= 0) {
                this.images[j] = null;
            } else if (this.images[j] == null) {
                missing++;
            }
        }
        if (missing > 0) {
            System.gc();
            // During a map load outside the new-game sequence tick restarts at 0.
            if (this.state >= 0x2 && hasMapData && !this.loading) {
                this.tick = 0;
            }
            int loadedCount = 0;
            try {
                int lastGcLoaded = 0;
                for (int j = 0; j < this.imageUsage.length; j++) {
                    lastGcLoaded++;
                    if (this.imageUsage[j] > 0 && this.images[j] == null) {
                        System.gc();
                        try {
                            // Image j is read from the file named by its index; a failed load
                            // leaves the slot null but still counts toward progress.
                            this.images[j] = Image
                                    .createImage(new StringBuffer().append(
                                            "/").append(j).append(".png")
                                            .toString());
                        } catch (Exception e) {
                        }
                        loadedCount++;
                        lastGcLoaded = 0;
                    }
                    // lastGcLoaded counts indices since the last load, so progress is redrawn
                    // right after each load and at every tenth index between loads, only in states
                    // above 2 for map loads; 3 of 9 missing images loaded gives 10+3*90/9 = 40.
                    if (this.state > 0x2 && hasMapData
                            && (lastGcLoaded % 0xa) == 0x0) {
                        this.progress = (byte) (0xa + loadedCount * 0x5a / missing);
                        this.refresh();
                    }
                }
                // Any non-negative progress left after loading is hidden with -1 and the screen
                // redrawn.
                if (this.progress >= 0) {
                    this.setProgress(-0x1);
                    this.refresh();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lowers the counts of the image ids stored as element 0 of a sprite vector and empties it;
     * the bitmaps themselves go at the next reconciling call, such as updateImages(null, 3, ...).
     */
    public final void releaseVector(Vector items) {
        if (items.size() > 0) {
            this.updateImages((short[]) items.elementAt(0), 0, null, false);
        }
        items.removeAllElements();
    }

    // 从资源表加载UI精灵分组
    // 每组2条目：[0]图片序列，[1]精灵帧数据
    public final boolean loadUiSprites(int resourceIdx, Vector dest,
            boolean immediate) {
        // Previous contents of dest are released first, so their counts are lowered before the new
        // ones are raised.
        this.releaseVector(dest);
        InputStream is = this.getClass().getResourceAsStream("/resUI.bin");
        DataInputStream ds = new DataInputStream(is);
        short[] imageIds = null;
        try {
            try {
                // Table 4 gives the byte offset of entry resourceIdx in the UI file.
                ds.skip(this.resourceTables[4][resourceIdx]);
                imageIds = (short[]) readArray(ds, 0, 2);
                short[] frames = (short[]) readArray(ds, 0, 2);
                dest.addElement(imageIds);
                dest.addElement(frames);
            } catch (Exception e) {
            }
            ds.close();
            // With immediate the counts are raised and bitmaps loaded now through mode 3;
            // otherwise they are only counted through mode 1 and loaded by a later mode-3 call,
            // such as the one at the end of loading state 2. The method returns true even when
            // reading failed.
            this.updateImages(imageIds, immediate ? 0x3 : 0x1, null, false);
        } catch (Exception e) {
        }
        return true;
    }

    // 获取图片
    public static Image loadImage(String string) {
        Image image = null;
        try {
            image = Image.createImage(string);
        } catch (IOException e) {
            // A failed read prints the path and the method returns null.
            System.out.println(new StringBuffer().append("加载").append(string)
                    .append("出错！").toString());
        }
        return image;
    }

    // 从资源表加载数据集
    private boolean loadDataSet(int resourceIdx, Vector dest) {
        // The vector is cleared even if the read then fails, leaving it empty or partly filled.
        dest.removeAllElements();
        InputStream is = this.getClass().getResourceAsStream("/resDataSets.bin");
        DataInputStream ds = new DataInputStream(is);
        try {
            try {
                ds.skip(this.resourceTables[1][resourceIdx]);
                // Builds the shape tableField expects: element 0 the field labels, element 1 the
                // field metadata, then one String[] and one int[] per record, their sizes read
                // once for the whole set.
                int fieldCount = ds.readShort();
                int recordCount = ds.readShort();
                String[] labels = (String[]) readArray(ds, fieldCount,
                        0);
                int[] fieldMeta = (int[]) readArray(ds, fieldCount, 1);
                dest.addElement(labels);
                dest.addElement(fieldMeta);
                int stringsPerRecord = ds.readShort();
                int intsPerRecord = ds.readShort();
                for (int r = 0; r < recordCount; r++) {
                    String[] s = new String[stringsPerRecord];
                    for (int i = 0; i < stringsPerRecord; i++) {
                        s[i] = ds.readUTF();
                    }
                    dest.addElement(s);
                    int[] vals = new int[intsPerRecord];
                    for (int i = 0; i < intsPerRecord; i++) {
                        vals[i] = ds.readInt();
                    }
                    dest.addElement(vals);
                }
            } catch (Exception e) {
            }
            ds.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Draws every part, or one part, of a chain with no mirroring and no outfit swap.
     */
    public final void drawSprite(Graphics g, short[] frames, int x, int y,
            int chain, int part, short[] clip) {
        this.drawSpriteParts(g, frames, x, y, chain, part, clip, false, false);
    }

    /**
     * Draws the chosen chain, whose index wraps modulo the chain count. Each part word of its
     * sprite is either an image part drawn through renderImage or a group reference drawn
     * recursively; a part of -1 draws them all and any other value only that part.
     */
    public final void drawSpriteParts(Graphics g, short[] frames, int x, int y,
            int chain, int part, short[] clip, boolean mirror, boolean swapOutfit) {
        chain %= frames.length;
        int[] parts = this.spriteParts[frames[chain]];
        for (int p = 0; p < parts.length; p++) {
            if (part >= 0 && p != part)
                continue;
            // Negative words are not image parts: top bits 11 are group references and top bits 10
            // are flag words, which are skipped.
            if (parts[p] >> 0x1f != 0) {
                if (parts[p] >> 0x1e != -0x1)
                    continue;
                // A reference carries a 10-bit groupIds index in bits 20-29 and the same biased
                // offsets as an image part. The group vector loads immediately on first use, and
                // mirror, clip and outfit swap are not passed on to it.
                int ref = (parts[p] >> 0x14) & 0x3ff;
                int dx = ((parts[p] >> 0xa) & 0x3ff) - 0x200;
                int dy = (parts[p] & 0x3ff) - 0x200;
                int group = (this.groupIds[ref] >> 0x8) & 0xff;
                int groupChain = this.groupIds[ref] & 0xff;
                if (this.imageGroups[group].size() <= 0) {
                    this.loadUiSprites(group,
                            this.imageGroups[group], true);
                }
                this.drawVectorSprite(g, this.imageGroups[group],
                        x + dx, y + dy, groupChain, -1);
                continue;
            }
            try {
                // The word 0x00A841F0 gives frame 10, dx 0x210-512 = 16 and dy 0x1F0-512 = -16.
                // Mirroring negates only the offset; the image itself is not flipped.
                int frame = (parts[p] >> 0x14) & 0x7ff;
                int dx = ((parts[p] >> 0xa) & 0x3ff) - 0x200;
                int dy = (parts[p] & 0x3ff) - 0x200;
                if (mirror)
                    dx = -dx;
                this.renderImage(g, frame, x + dx, y + dy, clip, 0, swapOutfit);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // 绘制向量中的精灵帧
    public final void drawVectorSprite(Graphics g, Vector data, int x, int y,
            int chain, int part) {
        // Vectors with fewer than two elements, such as one emptied by releaseVector, draw
        // nothing.
        if (data.size() >= 2) {
            short[] frames = (short[]) data.elementAt(1);
            this.drawSprite(g, frames, x, y, chain, part, null);
        }
    }

    /**
     * Number of chains in a sprite vector, 0 when it has not been loaded.
     */
    public static int getFrameCount(Vector v) {
        if (v.size() < 2)
            return 0;
        return ((short[]) v.elementAt(1)).length;
    }

    /**
     * Returns the bitmap index of one image part of a chain, or -1 for an unloaded vector or part
     * -1. The chain index is not wrapped here, so it must be below the chain count.
     */
    public final int getPartImage(Vector v, int chain, int part) {
        if (v.size() < 2 || part == -1) {
            return -1;
        }
        short[] frames = (short[]) v.elementAt(1);
        int[] parts = this.spriteParts[frames[chain]];
        int frame = (parts[part] >> 0x14) & 0x7ff;
        return this.frameData[frame << 1] >>> 0x18;
    }

    /**
     * Draws one frame centred at x, y through renderImage with no source offset and no outfit
     * swap.
     */
    public final void drawImage(Graphics gr, int frameIdx, int x, int y,
            short[] clip, int pivotX, boolean scale) {
        this.renderImage(gr, frameIdx, x, y, clip, 0, false);
    }

    // 以帧数据绘制图片区域（带裁剪框和翻转/旋转）
    private void renderImage(Graphics gr, int frameIdx, int x, int y,
            short[] clip, int offsetX, boolean swapOutfit) {
        // The frame is drawn centred on x, y. clip, when given, is [left, top, right, bottom] and
        // narrows the drawn area; it is not applied to a 90-degree frame that is not square.
        int framePos = frameIdx << 1;
        int bitmapIdx = this.frameData[framePos] >>> 0x18;
        // Frames using the placeholder bitmap draw nothing; they only mark positions read by
        // collectPlaceholderPoints.
        if (bitmapIdx == this.emptyTile) {
            return;
        }
        // Outfit swap. If the image matches one of the first eight outfitSprites entries, an even
        // index is replaced with entry outfit*2 and an odd index with entry outfit*2+1.
        if (swapOutfit && this.gameState != null && this.gameState.player != null
                && this.gameState.player.equipSlots != null) {
            int outfit = this.gameState.player.getEquipVariant();
            for (int t = 0; t < 8; t++) {
                if (bitmapIdx == this.getPartImage(this.outfitSprites, t, 0)) {
                    if (this.getPartImage(this.outfitSprites, t, 0) % 2 == 0) {
                        bitmapIdx = this.getPartImage(this.outfitSprites, outfit << 1, 0);
                        break;
                    }
                    bitmapIdx = this.getPartImage(this.outfitSprites, (outfit << 1) + 1, 0);
                    break;
                }
            }
        }
        if (bitmapIdx < 0) {
            return;
        }
        Image img = this.images[bitmapIdx];
        // Source x and y carry a bias of 2048 and offsetX shifts the source; a negative source
        // corner trims the size and moves the destination so the same pixels land in place.
        int sx = ((this.frameData[framePos] >> 0xc) & 0xfff) - 0x800 + offsetX;
        int sy = (this.frameData[framePos] & 0xfff) - 0x800;
        int sf = this.frameData[framePos + 1] >>> 0x18;
        int sw = (this.frameData[framePos + 1] >> 0xc) & 0xfff;
        int sh = this.frameData[framePos + 1] & 0xfff;
        if (img == null)
            return;
        // dx, dy is the top-left of a centred frame; a 30x20 frame at (100, 50) starts at (85,
        // 40).
        int dx = x - (sw >> 1);
        int dy = y - (sh >> 1);
        int left = dx;
        int top = dy;
        int right = sw + left;
        int bottom = sh + top;
        if ((sf != 0x3 && sf != 0x1 || sw == sh) && clip != null) {
            if (left < clip[0])
                left = clip[0];
            if (top < clip[1])
                top = clip[1];
            if (right > clip[2])
                right = clip[2];
            if (bottom > clip[3])
                bottom = clip[3];
        }
        if (right <= left || bottom <= top)
            return;
        // A box lying fully left of or above the screen is not drawn.
        if (right <= 0 || bottom <= 0)
            return;
        if (sx < 0) {
            sw += sx;
            dx -= sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            dy -= sy;
            sy = 0;
        }
        // The source is trimmed to the image so drawRegion is never asked for pixels outside it.
        if (sx + sw > img.getWidth()) {
            sw = img.getWidth() - sx;
        }
        if (sy + sh > img.getHeight()) {
            sh = img.getHeight() - sy;
        }
        // Transforms 1 and 3 rotate by 90 degrees and swap width and height, so the clip and the
        // target move by half the difference to keep the same centre: a 20x10 region lands as
        // 10x20 at dx+5, dy-5.
        if (sf == 0x3 && sw != sh) {
            gr.setClip(left + (sw - sh) / 2 + (sw - sh) % 2, top
                    + (sh - sw) / 2 + (sh - sw) % 2, sh, sw);
        } else if (sf == 0x1 && sw != sh) {
            gr.setClip(left + (sw - sh) / 2 + (sw - sh) % 2, top
                    + (sh - sw) / 2 + (sh - sw) % 2, sh, sw);
        } else {
            gr.setClip(left, top, right - left, bottom - top);
        }
        // Codes map to MIDP transforms: 1 TRANS_ROT270, 2 TRANS_ROT180, 3 TRANS_ROT90, 4
        // TRANS_MIRROR, 5 TRANS_MIRROR_ROT180. Code 0 draws the whole image shifted so the region
        // falls at dx, dy and lets the clip cut the rest. Anchor 0x14 is TOP|LEFT, and other codes
        // draw nothing.
        switch (sf) {
        case 0:
            gr.drawImage(img, dx - sx, dy - sy, 0x14);
            break;
        case 1:
            gr.drawRegion(img, sx, sy, sw, sh, 0x6, dx + (sw - sh) / 2
                    + (sw - sh) % 2, dy + (sh - sw) / 2 + (sh - sw) % 2,
                    0x14);
            break;
        case 2:
            gr.drawRegion(img, sx, sy, sw, sh, 0x3, dx, dy, 0x14);
            break;
        case 3:
            gr.drawRegion(img, sx, sy, sw, sh, 0x5, dx + (sw - sh) / 2
                    + (sw - sh) % 2, dy + (sh - sw) / 2 + (sh - sw) % 2,
                    0x14);
            break;
        case 4:
            gr.drawRegion(img, sx, sy, sw, sh, 0x2, dx, dy, 0x14);
            break;
        case 5:
            gr.drawRegion(img, sx, sy, sw, sh, 0x1, dx, dy, 0x14);
            break;
        default:
            break;
        }
        // The clip is reset to the full screen so later drawing is not cut.
        gr.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    }

    // 计算向量中第26帧（取模）指定部件的边界
    public final void computeVectorBounds(int x, int y, Vector v, int frameId, short[] bounds, int partFilter) {
        // Vectors with fewer than two elements leave bounds untouched; otherwise bounds gets the
        // box of part 0 of the selected chain centred at x, y.
        if (v.size() < 2)
            return;
        short[] framesA = (short[]) v.elementAt(1);
        this.computeUnionBounds(x, y, framesA[26 % framesA.length], bounds, 0);
    }

    // 计算帧边界矩形
    private void computeFrameBounds(int cx, int cy, int frameId, short[] out) {
        // Fills out with [left, top, right, bottom] of a frame centred at cx, cy, swapping width
        // and height for transforms 1 and 3: a 20x10 frame rotated at (50, 50) gives (45, 40, 55,
        // 60).
        int fp = frameId << 1;
        int w = this.frameData[fp + 1] >> 0xc & 0xfff;
        int h = this.frameData[fp + 1] & 0xfff;
        int sf = this.frameData[fp + 1] >>> 0x18;
        if (sf == 1 || sf == 3) {
            int t = w;
            w = h;
            h = t;
        }
        out[0] = (short) (cx - (w >> 1));
        out[1] = (short) (cy - (h >> 1));
        out[2] = (short) (out[0] + w);
        out[3] = (short) (out[1] + h);
    }

    // 计算帧序列的联合边界（分组精灵的边界框）
    public final void computeUnionBounds(int centerX, int centerY, int sprite,
            short[] bounds, int partFilter) {
        // The first matching image part sets bounds and later ones widen it; reference and flag
        // parts are skipped, and when nothing matches bounds keeps its old values. The top bit of
        // sprite is masked off before indexing.
        boolean first = false;
        short[] fb = new short[4];
        int[] parts = this.spriteParts[sprite & 0x7fffffff];
        if (parts.length <= 0) {
            return;
        }
        for (int p = 0; p < parts.length; p++) {
            if (partFilter >= 0 && p != partFilter)
                continue;
            if (parts[p] < 0)
                continue;
            int frame = (parts[p] >> 0x14) & 0x7ff;
            int dx = ((parts[p]) >> 0xa & 0x3ff) - 0x200;
            int dy = (parts[p] & 0x3ff) - 0x200;
            if (!first) {
                this.computeFrameBounds(centerX + dx, centerY + dy, frame,
                        bounds);
                first = true;
            } else {
                this.computeFrameBounds(centerX + dx, centerY + dy, frame, fb);
                if (bounds[0] > fb[0])
                    bounds[0] = fb[0];
                if (bounds[1] > fb[1])
                    bounds[1] = fb[1];
                if (bounds[2] < fb[2])
                    bounds[2] = fb[2];
                if (bounds[3] < fb[3])
                    bounds[3] = fb[3];
            }
        }
    }

    // 重叠检测
    public static boolean rectsOverlap(short[] a, short[] b) {
        // Rectangles are [left, top, right, bottom] with exclusive right and bottom edges, so
        // boxes that only share an edge do not overlap: a right edge of 10 against a left edge of
        // 10 returns false.
        if (a[2] <= b[0])
            return false;
        if (a[0] >= b[2])
            return false;
        if (a[3] <= b[1])
            return false;
        if (a[1] >= b[3])
            return false;
        return true;
    }

    // 用参数填充%N占位符
    public static String formatTemplate(String template, String[] params) {
        // One digit follows '%', so '%12' inserts params[1] and then '2'; a missing or null
        // parameter inserts nothing, and '%' before any other character emits that character, so
        // '%%' gives '%'. The template must not end in a lone '%', because charAt would then run
        // past the end.
        String result = "";
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != 0x25) {
                result = result + c;
            } else {
                char next = template.charAt(++i);
                if (next >= '0' && next <= '9') {
                    int n = next - 0x30;
                    if (n < params.length && params[n] != null) {
                        result = result + params[n];
                    }
                } else {
                    result = result + next;
                }
            }
        }
        return result;
    }

    public final void refresh() {
        // repaint followed by serviceRepaints makes paint finish before this returns, so the
        // loading screen updates while a long load runs on the same thread.
        this.repaint();
        this.serviceRepaints();
    }

    public final String getHelpLine(int id, int param) {
        if (0x4 >= this.texts.length)
            return null;
        return getLine(this.texts[0x4], 0x11);
    }

    // 在换行分隔文本中获取第N行
    public static String getLine(String s, int n) {
        // Lines are numbered from 0; a negative n returns the first line, and an n past the end or
        // an empty string returns empty. For 'a\nb\nc' and n 1 the result is 'b'.
        while (s.length() > 0) {
            int end = 0;
            String seg = null;
            if ((end = s.indexOf('\n')) < 0) {
                seg = s;
                s = "";
            } else {
                seg = s.substring(0, end);
                s = s.substring(end + 1);
            }
            if (n <= 0)
                return seg;
            n--;
        }
        return "";
    }

    public final int measureLines(String[] items, int[] dest, boolean wrap) {
        if (items == null) {
            return 0;
        }
        // items needs at least one entry; each width goes to dest when given and the largest is
        // returned, measured with markup left in.
        int maxWidth = this.measureText(items[0], false);
        if (dest != null) {
            dest[0] = maxWidth;
        }
        for (int i = 1; i < items.length; i++) {
            int w = this.measureText(items[i], false);
            if (dest != null) {
                dest[i] = w;
            }
            if (maxWidth >= w)
                continue;
            maxWidth = w;
        }
        return maxWidth;
    }

    public final int measureText(String s, boolean stripMarkup) {
        if (stripMarkup) {
            s = this.stripMarkup(s);
        }
        return this.font.stringWidth(s);
    }

    public final String[] splitLines(String s) {
        return splitString(s, '\n');
    }

    public static String[] splitString(String s, char delim) {
        Vector items = new Vector();
        int i = 0;
        // The result always has at least one element: a string without the delimiter gives itself,
        // and a trailing delimiter gives an empty last element, so 'a,b,' splits into 'a', 'b' and
        // ''.
        while ((i = s.indexOf(delim)) >= 0) {
            items.addElement(s.substring(0, i));
            s = s.substring(i + 1);
        }
        items.addElement(s);
        String[] arr = new String[items.size()];
        for (int j = 0; j < items.size(); j++) {
            arr[j] = (String) items.elementAt(j);
        }
        items.removeAllElements();
        return arr;
    }

    // 按宽度换行，'^'或'\n'强制换行，保留颜色标记
    private String[] wrapMarkedText(String text, char lineBreak, int maxWidth) {
        int start = 0;
        String prefix = "";
        String saved = "";
        int i = 0;
        int charSum = 0;
        int n = text.length();
        if (this.lineBuffer == null) {
            this.lineBuffer = new Vector();
        }
        this.lineBuffer.removeAllElements();
        boolean inMarkup = false;
        // Widths count only visible characters: a '$' and the color character after an opening one
        // are stepped over without being measured.
        while (i < n) {
            char c = text.charAt(i);
            if (c == this.escapeChar) {
                inMarkup = !inMarkup;
                i++;
                if (!inMarkup) {
                    saved = "";
                    continue;
                }
                // saved keeps the opening '$' and its color character so a run cut by the width
                // limit can be reopened on the next line.
                saved = text.substring(i - 1, i - 1 + 2);
            } else {
                charSum += this.font.charWidth(c);
                // A forced break closes an open colored run with '$' and does not carry it over,
                // and the break character itself is dropped.
                if (c == '^' || c == '\n') {
                    this.lineBuffer.addElement(new StringBuffer()
                            .append(prefix).append(text.substring(start, i))
                            .append(inMarkup ? "$" : "").toString());
                    inMarkup = false;
                    prefix = "";
                    charSum = 0;
                    i++;
                    start = i;
                    continue;
                }
                // The overflowing character starts the next line, which begins with the saved
                // color when a run is open: '$1abcd$' breaking before 'c' gives '$1ab$' and
                // '$1cd$'.
                if (charSum > maxWidth) {
                    this.lineBuffer.addElement(new StringBuffer()
                            .append(prefix).append(text.substring(start, i))
                            .append(inMarkup ? "$" : "").toString());
                    prefix = inMarkup ? saved : "";
                    charSum = this.font.charWidth(c);
                    start = i++;
                    continue;
                }
            }
            i++;
        }
        this.lineBuffer.addElement(new StringBuffer().append(prefix)
                .append(text.substring(start, n)).append(inMarkup ? "$" : "")
                .toString());
        String[] out = new String[this.lineBuffer.size()];
        for (int j = 0; j < out.length; j++) {
            out[j] = (String) this.lineBuffer.elementAt(j);
        }
        this.lineBuffer.removeAllElements();
        // The shared buffer is dropped after each call and recreated on the next one.
        this.lineBuffer = null;
        return out;
    }

    /**
     * Plain wrap with no markup handling: each character is added while the whole line still fits,
     * otherwise it starts a new line. Newlines force breaks and keep inner empty lines, but an
     * empty final line is dropped, so 'ab\n\ncd' gives 'ab', '' and 'cd'. A character wider than
     * maxWidth on an empty line adds an empty line before it.
     */
    public final String[] wrapTextLines(String text, int maxWidth) {
        Vector items = new Vector();
        int n = text.length();
        String line = "";
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                items.addElement(line);
                line = "";
            } else {
                String next = new StringBuffer().append(line).append(c).toString();
                if (this.font.stringWidth(next) > maxWidth) {
                    items.addElement(line);
                    line = new StringBuffer().append("").append(c).toString();
                } else {
                    line = next;
                }
            }
        }
        if (line.length() > 0) {
            items.addElement(line);
        }
        String[] arr = new String[items.size()];
        for (int j = 0; j < items.size(); j++) {
            arr[j] = (String) items.elementAt(j);
        }
        items.removeAllElements();
        return arr;
    }

    // 按宽度换行，'|'或'\n'强制换行，保留颜色标记
    public final String[] wrapTextWithMarkup(String text, char lineBreak, int maxWidth) {
        int i = 0;
        String prefix = "";
        String saved = "";
        int start = 0;
        int width = 0;
        int len = text.length();
        boolean inMarkup = false;
        if (this.lineBuffer == null) {
            this.lineBuffer = new Vector();
        }
        this.lineBuffer.removeAllElements();
        // Follows the same rules as wrapMarkedText but breaks on '|' and newline, and runs
        // System.gc before returning.
        while (i < len) {
            char c = text.charAt(i);
            if (c == this.escapeChar) {
                inMarkup = !inMarkup;
                i++;
                if (!inMarkup) {
                    saved = "";
                    continue;
                }
                saved = text.substring(i - 1, i - 1 + 2);
            } else {
                width += this.font.charWidth(c);
                if (c == '|' || c == '\n') {
                    this.lineBuffer.addElement(new StringBuffer().append(prefix)
                            .append(text.substring(start, i)).append(inMarkup ? "$" : "")
                            .toString());
                    inMarkup = false;
                    width = 0;
                    i++;
                    start = i;
                    continue;
                }
                // The width sum includes the current character, so with maxWidth 30 and 10-pixel
                // characters 'abcd' gives 'abc' and 'd', since the fourth sum, 40, exceeds 30.
                if (width > maxWidth) {
                    this.lineBuffer.addElement(new StringBuffer().append(prefix)
                            .append(text.substring(start, i)).append(inMarkup ? "$" : "")
                            .toString());
                    if (inMarkup) {
                        prefix = saved;
                    } else {
                        prefix = "";
                    }
                    width = this.font.charWidth(c);
                    start = i++;
                    continue;
                }
            }
            i++;
        }
        this.lineBuffer.addElement(new StringBuffer().append(prefix)
                .append(text.substring(start, len)).append(inMarkup ? "$" : "")
                .toString());
        String[] arr = new String[this.lineBuffer.size()];
        for (i = 0; i < arr.length; i++) {
            arr[i] = (String) this.lineBuffer.elementAt(i);
        }
        this.lineBuffer.removeAllElements();
        this.lineBuffer = null;
        System.gc();
        return arr;
    }

    // 去掉颜色标记（转义符及其后的颜色字符）
    public final String stripMarkup(String text) {
        // A null string gives ''. An opening '$' also drops the next character as the color code,
        // so '$1Hi$!' becomes 'Hi!'.
        if (text == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        boolean skip = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == this.escapeChar) {
                skip = !skip;
                if (skip) {
                    i++;
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    // 逐字绘制带颜色标记的文本
    public final void drawMarkupText(Graphics g, String s, int x, int y,
            int colorIdx, int color) {
        // Draws character by character from x, advancing by each glyph width in the Graphics font.
        // Outside a colored run every character uses color; inside one, the palette color set at
        // the opening '$' stays.
        int j = 0;
        boolean skip = false;
        if (s == null)
            return;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == this.escapeChar) {
                skip = !skip;
                if (skip) {
                    i++;
                    // A '$' at the very end stops drawing.
                    if (i >= s.length())
                        return;
                    ch = s.charAt(i);
                    // Digits 0-9 pick palette entries 0-9 and letters pick entries from 9 up, so
                    // 'a' and '9' give the same color; with 24 entries the letters run up to 'o'.
                    // Other characters leave the current color.
                    if (ch >= '0' && ch <= '9') {
                        g.setColor(this.palette[ch - '0']);
                    } else if (ch >= 'a' && ch <= 'z') {
                        g.setColor(this.palette[ch - 'a' + 0x9]);
                    }
                }
            } else {
                if (!skip) {
                    g.setColor(color);
                }
                g.drawChar(ch, x + j, y, 0);
                j += g.getFont().charWidth(ch);
            }
        }
    }

    // 行面板（框架+图标+行+翻页箭头）
    private void drawLinesPanel(Graphics g, int x, int y, int w, int h,
            String[] lines, int firstLine, short[] icon, boolean center) {
        // center picks the frame from chain 2 of uiSprites with corners pushed out by 3 and 12;
        // otherwise chain 1 is drawn with a taller frame.
        if (center) {
            this.drawFrameBorder(g, x - 2, y - 4, w + 6, h + 8, this.uiSprites,
                    2, 0, 3, 0xc);
        } else {
            this.drawPanelFrame(g, this.uiSprites, 1, x - 2, y - 8, w + 6, h
                    + 0xc, 0, 0, 0, 0);
        }
        // With boxVisible false only the frame is drawn, which the marquee box uses before drawing
        // its own scrolled text.
        if (!this.boxVisible)
            return;
        // The icon sits above the top edge, left or right by iconOnLeft, and alternates between
        // chains 0 and 1 every 6 ticks.
        if (icon != null) {
            short[] bbox = new short[] { 0, 0, 0, 0 };
            this.computeUnionBounds(0, 0, icon[0], bbox, -1);
            if (this.iconOnLeft) {
                this.drawSprite(g, icon, x - bbox[0] - 3, y - bbox[3] - 9,
                        (this.tick / 6) % 2, -1, null);
            } else {
                this.drawSprite(g, icon, x + w - bbox[0] - bbox[2] - 0x2d,
                        y - bbox[3] - 9, (this.tick / 6) % 2, -1, null);
            }
        }
        g.setClip(x, y, w, h);
        int lineY = y + 3;
        // firstLine is the box page, so rows start from that line; the hint row takes one line
        // when any of flag bits 1, 2 or 4 is set.
        this.linesPerPage = h / this.lineHeight;
        if (this.lines != null && (this.boxFlags & 0x7) != 0) {
            this.linesPerPage = this.linesPerPage - 1;
        }
        // When centring with fewer lines than rows, text moves down by half the unused rows, and
        // lines are centred across the whole screen rather than the panel.
        if (center && lines.length < this.linesPerPage) {
            lineY += (this.linesPerPage - lines.length) * this.lineHeight / 2;
        }
        for (int i = 0; i < this.linesPerPage; i++) {
            int idx = i + firstLine;
            if (idx >= lines.length)
                break;
            int textX = center ? (Main.screenWidth - this.measureText(lines[idx], true)) >> 1
                    : x + 0x4 + 0x2;
            this.drawMarkupText(g, lines[idx], textX, lineY, 0, 0);
            lineY += this.lineHeight;
        }
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        // The arrow at the bottom shows while a later scroll position exists.
        if (this.page + 1 < this.pageCount) {
            this.drawVectorSprite(g, this.uiSprites,
                    (Main.screenWidth / 2) - 1, y + h - 4, 0, 3);
        }
    }

    private void drawScrollPanel(Graphics g, int x, int y, int w, int h,
            String[] lines, int firstLine) {
        // Same layout as the centred lines panel, framed with chain 7 of hudSprites on a fixed
        // background, and lines are always centred.
        this.drawPanelFrame(g, this.hudSprites, 7, x - 8, y - 4, w + 0x12,
                h + 8, 16775607, 0, 0, 0);
        if (!this.boxVisible) {
            return;
        }
        g.setClip(x, y, w, h);
        int lineY = y + 0x3;
        int rows = h / this.lineHeight;
        if (this.lines != null && (this.boxFlags & 0x7) != 0) {
            rows--;
        }
        if (lines.length < rows) {
            lineY += (rows - lines.length) * this.lineHeight / 2;
        }
        for (int i = 0; i < rows; i++) {
            int idx = i + firstLine;
            if (idx >= lines.length)
                break;
            int textX = Main.screenWidth - this.measureText(lines[idx], true) >> 1;
            this.drawMarkupText(g, lines[idx], textX, lineY, 0, 0);
            lineY += this.lineHeight;
        }
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        if (this.page + 1 < this.pageCount) {
            this.drawVectorSprite(g, this.uiSprites,
                    (Main.screenWidth / 2) - 1, y + h - 4, 0, 3);
        }
    }

    // 带对齐方式、火焰效果、阴影/描边的文本绘制
    // align高4位：0=顶，16=中，32=底；低4位：0=左，1=中，2=右
    // style位8=火焰效果；低3位：1=阴影，2=阴影后直接返回，3=描边
    public final void drawStyledText(Graphics g, int x, int y, String text,
            int align, int style, int color, int shadowColor) {
        if (text == null)
            return;
        switch (align & 0xf0) {
        case 0x10: {
            y -= this.lineHeight >> 1;
            break;
        }
        case 0x20: {
            y -= this.lineHeight;
            break;
        }
        default:
            break;
        }
        // Two pixels are added after vertical alignment; with align 17 (0x11) text is centred both
        // ways on x, y.
        y += 2;
        Font font = this.font;
        g.setFont(font);
        switch (align & 0xf) {
        case 1: {
            x -= (font.stringWidth(text) >> 1);
            break;
        }
        case 2: {
            x -= font.stringWidth(text);
            break;
        }
        default:
            break;
        }
        // The flame draws three bands of copies at random offsets, each band with a higher green
        // component, before the normal text.
        if ((style & 0x8) == 0x8) {
            for (int i = 0; i < 4; i++) {
                g.setColor(0xff, RandomUtil.nextBelow(8) * 0xf, 0);
                g.drawString(text, x - 2 + RandomUtil.nextBelow(5),
                        y - RandomUtil.nextBelow(8) - 4, 0x14);
            }
            for (int i = 0; i < 4; i++) {
                g.setColor(0xff, (RandomUtil.nextBelow(8) + 4) * 0xf, 0);
                g.drawString(text, x - 2 + RandomUtil.nextBelow(5),
                        y - RandomUtil.nextBelow(6) - 2, 0x14);
            }
            for (int i = 0; i < 5 + RandomUtil.nextBelow(5); i++) {
                g.setColor(0xff, (RandomUtil.nextBelow(8) + 8) * 0xf, 0);
                g.drawString(text, x - 2 + RandomUtil.nextBelow(5),
                        y + 2 - RandomUtil.nextBelow(6), 0x14);
            }
        }
        switch (style & 7) {
        case 1: {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 1, 0x14);
            break;
        }
        // Style 2 draws color one pixel down-right and then the text in shadowColor, returning
        // before the final draw, so shadowColor is the face color in that case.
        case 2: {
            g.setColor(color);
            g.drawString(text, x + 1, y + 1, 0x14);
            g.setColor(shadowColor);
            g.drawString(text, x, y, 0x14);
            return;
        }
        // Style 3 draws shadowColor at all eight neighbouring offsets, outlining the face drawn
        // next.
        case 3: {
            g.setColor(shadowColor);
            g.drawString(text, x - 1, y - 1, 0x14);
            g.drawString(text, x + 1, y - 1, 0x14);
            g.drawString(text, x + 1, y + 1, 0x14);
            g.drawString(text, x - 1, y + 1, 0x14);
            g.drawString(text, x, y - 1, 0x14);
            g.drawString(text, x, y + 1, 0x14);
            g.drawString(text, x - 1, y, 0x14);
            g.drawString(text, x + 1, y, 0x14);
            break;
        }
        default:
            break;
        }
        g.setColor(color);
        g.drawString(text, x, y, 0x14);
    }

    // 收集帧中所有空占位部件的左上角坐标
    public final short[] collectPlaceholderPoints(Vector sprites, int frameId) {
        // Returns x, y pairs, one per placeholder part of chain frameId, each the top-left of that
        // part's box when the sprite is centred on the screen; two placeholders give four shorts.
        // sprites needs at least two elements.
        short[] box = new short[0x4];
        short[] framesA = (short[]) sprites.elementAt(1);
        int[] partsA = this.spriteParts[framesA[frameId] & 0x7fffffff];
        int cnt = 0;
        for (int p = 0; p < partsA.length; p++) {
            if (this.getPartImage(sprites, frameId, p) == this.emptyTile)
                cnt++;
        }
        short[] result = new short[cnt << 1];
        int i = 0;
        for (int p2 = 0; p2 < partsA.length; p2++) {
            if (this.getPartImage(sprites, frameId, p2) != this.emptyTile)
                continue;
            int yC = Main.screenHeight >> 1;
            int xC = Main.screenWidth >> 1;
            if (sprites.size() >= 2) {
                short[] framesB = (short[]) sprites.elementAt(1);
                this.computeUnionBounds(xC, yC, framesB[frameId % framesB.length], box, p2);
            }
            result[i << 1] = box[0];
            result[(i << 1) + 1] = box[1];
            i++;
        }
        return result;
    }

    public final short getFrameWidth(Vector sprites, int frameId, int partIdx) {
        // Unloaded vectors give 0; the chain index wraps modulo the chain count.
        if (sprites.size() < 2)
            return 0;
        short[] framesA = (short[]) sprites.elementAt(1);
        short[] frameA = new short[4];
        this.computeRect(framesA[frameId % framesA.length], frameA, partIdx);
        return frameA[2];
    }

    public final short getFrameHeight(Vector sprites, int frameId, int partIdx) {
        if (sprites.size() < 2)
            return 0;
        short[] framesA = (short[]) sprites.elementAt(1);
        short[] frameA = new short[4];
        this.computeRect(framesA[frameId % framesA.length], frameA, partIdx);
        return frameA[3];
    }

    /**
     * Finds the size of the union box relative to the part offset. Entries 2 and 3 are width and
     * height, which is what getFrameWidth and getFrameHeight return.
     */
    private void computeRect(int sprite, short[] out, int partIdx) {
        short[] fb = new short[4];
        int[] parts = this.spriteParts[sprite & 0x7fffffff];
        if (parts.length <= 0) {
            return;
        }
        boolean first = false;
        for (int p = 0; p < parts.length; p++) {
            if (partIdx >= 0 && p != partIdx)
                continue;
            if (parts[p] < 0)
                continue;
            // The first matching part sets the origin to its offset and the size to its frame
            // size; later parts compare against a rect at 0, 0, so the size ends as the largest
            // single width and height among them. With partIdx set only that part counts, and no
            // match leaves out unchanged.
            if (!first) {
                this.computeFrameRect(((parts[p] >> 0x14) & 0x7ff), out);
                out[0] = (short) (((parts[p]) >> 0xa & 0x3ff) - 0x200);
                out[1] = (short) ((parts[p] & 0x3ff) - 0x200);
                first = true;
            } else {
                this.computeFrameRect(((parts[p] >> 0x14) & 0x7ff), fb);
                if (out[0] > fb[0])
                    out[0] = fb[0];
                if (out[1] > fb[1])
                    out[1] = fb[1];
                if (out[2] < fb[2])
                    out[2] = fb[2];
                if (out[3] < fb[3])
                    out[3] = fb[3];
            }
        }
    }

    private void computeFrameRect(int frameId, short[] out) {
        // Gives [0, 0, width, height], with width and height swapped for transforms 1 and 3.
        int fp = frameId << 1;
        int w = this.frameData[fp + 1] >> 0xc & 0xfff;
        int h = this.frameData[fp + 1] & 0xfff;
        int sf = this.frameData[fp + 1] >>> 0x18;
        if (sf == 1 || sf == 3) {
            int t = w;
            w = h;
            h = t;
        }
        out[0] = 0;
        out[1] = 0;
        out[2] = (short) w;
        out[3] = (short) h;
    }

    // 填充背景并用精灵部件绘制边框：部件4=竖边，5=横边，0-3=四角
    private void drawFrameBorder(Graphics g, int x, int y, int w, int h,
            Vector v, int iconIdx, int bgColor, int lc, int tc) {
        if (w == 0 || h == 0)
            return;
        // A bgColor of 0 selects the default fill, so black cannot be requested here.
        if (bgColor == 0) {
            g.setColor(14598537);
        } else {
            g.setColor(bgColor);
        }
        g.fillRect(x, y, w, h);
        short cornerH = this.getFrameHeight(v, iconIdx, 0);
        short cornerW = this.getFrameWidth(v, iconIdx, 0);
        short borW = this.getFrameWidth(v, iconIdx, 5);
        short borH = this.getFrameHeight(v, iconIdx, 4);
        // Edge parts are drawn at every pixel along each side, each offset by half its size
        // because frames are drawn centred.
        for (int j = y; j < y + h; j++) {
            this.drawVectorSprite(g, v, x + (borW / 2), j, iconIdx, 4);
            this.drawVectorSprite(g, v, x + w - borW + (borW / 2), j, iconIdx, 4);
        }
        for (int j = x; j < x + w; j++) {
            this.drawVectorSprite(g, v, j, y + (borH / 2), iconIdx, 5);
            this.drawVectorSprite(g, v, j, y + h - borH + (borH / 2), iconIdx, 5);
        }
        // Corners go last so they cover the edge ends; lc pushes them out horizontally and tc
        // vertically.
        this.drawVectorSprite(g, v, x + (cornerW / 2) - lc, y + (cornerH / 2) - tc, iconIdx, 0);
        this.drawVectorSprite(g, v, x + (cornerW / 2) - lc, y + h - cornerH + (cornerH / 2) + tc, iconIdx, 1);
        this.drawVectorSprite(g, v, x + (cornerW / 2) + w - cornerW + lc, y + (cornerH / 2) - tc, iconIdx, 2);
        this.drawVectorSprite(g, v, x + (cornerW / 2) + w - cornerW + lc, y + h - cornerH + (cornerH / 2) + tc, iconIdx, 3);
    }

    // 绘制固定176x208的面板
    public final void drawBorderBox(Graphics g, int iconIdx, int x, int y,
            int w, int h, int bgColor, int iconForm, int tc, int lc) {
        this.drawFrameBorder(g, x, y, 0xb0, 0xd0, this.hudSprites, 0, bgColor, 0, 0);
    }

    public final void drawPanelFrame(Graphics g, Vector v, int iconIdx, int x,
            int y, int w, int h, int bgColor, int param7, int tc, int lineColor) {
        // Forwards to drawFrameBorder with no corner shift.
        this.drawFrameBorder(g, x, y, w, h, v, iconIdx, bgColor, 0, 0);
    }

    // 只绘制固定176x208的边框（精灵帧5）
    public final void drawDialogFrame(Graphics g, Vector v, int iconIdx, int x, int y, int w, int h) {
        // Takes the corner and edge sizes from chain 5 of v and shifts the left corners 3 pixels
        // left and the right corners 2 pixels right.
        short cornerH = this.getFrameHeight(v, 5, 0);
        short cornerW = this.getFrameWidth(v, 5, 0);
        short borW = this.getFrameWidth(v, 5, 5);
        short borH = this.getFrameHeight(v, 5, 4);
        for (int j = y; j < y + 208; j++) {
            this.drawVectorSprite(g, v, x + borW / 2, j, 5, 4);
            this.drawVectorSprite(g, v, x + 176 - borW + borW / 2, j, 5, 4);
        }
        for (int j = x; j < x + 176; j++) {
            this.drawVectorSprite(g, v, j, y + borH / 2, 5, 5);
            this.drawVectorSprite(g, v, j, y + 208 - borH + borH / 2, 5, 5);
        }
        this.drawVectorSprite(g, v, x + cornerW / 2 - 3, y + cornerH / 2, 5, 0);
        this.drawVectorSprite(g, v, x + cornerW / 2 - 3, y + 208 - cornerH + cornerH / 2, 5, 1);
        this.drawVectorSprite(g, v, x + cornerW / 2 + 176 - cornerW + 2, y + cornerH / 2, 5, 2);
        this.drawVectorSprite(g, v, x + cornerW / 2 + 176 - cornerW + 2, y + 208 - cornerH + cornerH / 2, 5, 3);
    }

    // 带描边的字符串绘制
    public static void drawOutlinedString(Graphics g, int outlineColor,
            int textColor, String text, int x, int y, int anchor) {
        // Four copies at the orthogonal neighbours in outlineColor, then the text on top; anchor
        // is passed to every draw.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Right-aligns the value in `digits` digit slots. A value with more digits than slots starts
     * left of x.
     */
    public final void drawNumber(Graphics g, int x, int y, int digits, int chain,
            int horizGap, int value, int fieldHeight, boolean numColor) {
        String str = new StringBuffer().append("").append(value).toString();
        // Each digit d is part d of the given hudSprites chain; value 57 with 4 slots starts at
        // slot 2, drawing 5 at x+2*gap and 7 at x+3*gap. parseInt throws on '-', so value must not
        // be negative.
        int start = digits - str.length();
        for (int i = start; i < digits; i++) {
            int n = Integer.parseInt(str.substring(i - start, i - start + 1));
            this.drawVectorSprite(g, this.hudSprites, x + (i * horizGap), y,
                    chain, n);
        }
    }

    public final void drawNumberString(Graphics g, int x, int y, int chain, int spacing, String text, int align) {
        char[] nums = text.toCharArray();
        int i = 0;
        // Characters sit 4 pixels apart using chain 28 of hudSprites; '/' is part 10 and a digit d
        // is part d, and any other character makes parseInt throw.
        while (i < nums.length) {
            if (nums[i] == '/') {
                this.drawVectorSprite(g, this.hudSprites, x + (i << 2),
                        y, 0x1c, 0xa);
            } else {
                this.drawVectorSprite(g, this.hudSprites, x + (i << 2),
                        y, 0x1c,
                        Integer.parseInt(new StringBuffer().append(nums[i])
                                .append("").toString()));
            }
            i++;
        }
    }

    // 数字对齐精灵渲染（1=居中,4=左,8=右）
    public final void drawValue(Graphics g, short[] rect, int value, int align, int digitShift) {
        int x = 0;
        int y = 0;
        if (value < 0)
            return;
        String s = new StringBuffer().append("").append(value).toString();
        // Digit width comes from chain 35 part digitShift, and digit d draws part d+digitShift.
        // rect is [left, top, right, bottom]; centring 3 digits of width 6 in 10..60 starts at
        // 10+(50-18)/2 = 26. Other align values start at 0, 0.
        int dw = this.getFrameWidth(this.hudSprites, 0x23, digitShift);
        int sl = s.length();
        switch (align) {
        case 1: {
            x = rect[0] + ((rect[2] - rect[0] - sl * dw) >> 1);
            y = rect[1];
            break;
        }
        case 4: {
            x = rect[0];
            y = rect[1];
            break;
        }
        case 8: {
            x = rect[0] + (rect[2] - rect[0] - sl * dw);
            y = rect[1];
            break;
        }
        default:
            break;
        }
        for (int i = 0; i < sl; i++) {
            int digit = Integer.parseInt(s.substring(i, i + 1));
            this.drawVectorSprite(g, this.hudSprites, x + (i * dw), y, 0x23,
                    digit + digitShift);
        }
    }

    public final int navigateIndex(int pos, int totalItems, int action, int mask) {
        // Same as navigateWrap with the wrap size equal to the item count.
        return this.navigateWrap(pos, totalItems, action, mask, 1, totalItems);
    }

    // 根据按键移动索引：mask的位8/2前进，位4/1后退，位0x10允许首尾循环
    private int navigateWrap(int pos, int totalItems, int action, int mask,
            int height, int wrapSize) {
        // Each direction pairs two input cells with a forced action code, 14 and 16 forward, 13
        // and 15 back; action -1 forces none. All four checks run, so two active directions can
        // cancel out.
        if ((this.app.state.checkCell(14) || this.app.state.checkCell(8) || (action == 14))
                && (mask & 0x8) != 0) {
            if (pos + 1 < totalItems) {
                pos++;
            } else if ((mask & 0x10) != 0) {
                pos = 0;
            }
        }
        if ((this.app.state.checkCell(16) || this.app.state.checkCell(6) || (action == 16))
                && (mask & 0x2) != 0) {
            if (pos + 1 < totalItems) {
                pos++;
            } else if ((mask & 0x10) != 0) {
                pos = 0;
            }
        }
        if ((this.app.state.checkCell(13) || this.app.state.checkCell(2) || (action == 13))
                && (mask & 0x4) != 0) {
            if (pos - 1 >= 0) {
                pos--;
            } else if ((mask & 0x10) != 0) {
                // A backward wrap through bit 4 goes to wrapSize-1, stepped back once if that
                // reaches totalItems; through bit 1 it goes to the last item. With mask 0x1f, pos
                // 0 and 5 items, a back step gives 4.
                pos = wrapSize - 1;
                if (pos >= totalItems) {
                    pos--;
                }
            }
        }
        if ((this.app.state.checkCell(15) || this.app.state.checkCell(4) || (action == 15))
                && (mask & 0x1) != 0) {
            if (pos - 1 >= 0) {
                pos--;
            } else if ((mask & 0x10) != 0) {
                pos = totalItems - 1;
            }
        }
        return pos;
    }

    // 设置当前选中项的描述文本
    public final void setSelection(int current, int page) {
        if (current == 0) {
            this.gameState.menuChoices = null;
            return;
        }
        // The item label wraps at half its own width, giving about two lines; current 0 clears the
        // choices instead.
        this.gameState.menuChoices = this.wrapTextWithMarkup(this.gameState.player.getItemLabel(current), '|',
                this.measureText(this.gameState.player.getItemLabel(current), false) / 2);
    }

    // 便捷重载
    public final void showMessage(String text, short[] frames, int kind) {
        this.showBox(text, frames, kind, 0x8);
    }

    public final void showHint(String text, int flags) {
        // Opens a kind 5 box with hint flags 1 and 2 plus bit 8; kinds 5 and up close on confirm
        // with result 1 and on cancel with result 2.
        this.showBox(text, null, 0x5, 0xb);
    }

    public final void showWarning(String text, int width, int flags) {
        // Opens a centred kind 1 box with flags 8, whose result is cleared when it closes.
        this.showBox(text, null, 0x1, 0x8);
    }

    // 通用弹窗显示；flags低3位：1=确认，2=选项2，4=取消的按键提示；flags为8时结果不保留
    public final void showBox(String text, short[] frames, int kind, int flags) {
        int w;
        int maxH;
        int minH;
        this.boxKind = (byte) kind;
        // Kind sets width and height limits: 0 and unknown kinds are nearly full width and three
        // lines tall, 1 half width and 3 to 6 lines, 2 full screen, 3 two to six lines, 4 a single
        // full-width line, 6 half width plus 30.
        switch (kind) {
        case 0: {
            w = Main.screenWidth - 8;
            minH = maxH = (this.lineHeight * 3) + 6;
            break;
        }
        case 1: {
            w = Main.screenWidth >> 1;
            maxH = (this.lineHeight * 6) + 6;
            minH = (this.lineHeight * 3) + 6;
            break;
        }
        case 2: {
            w = Main.screenWidth;
            minH = maxH = Main.screenHeight;
            break;
        }
        case 3: {
            w = Main.screenWidth - 8;
            maxH = (this.lineHeight * 6) + 6;
            minH = (this.lineHeight * 2) + 6;
            break;
        }
        case 4: {
            w = Main.screenWidth;
            minH = maxH = this.lineHeight + 6;
            break;
        }
        case 6: {
            w = (Main.screenWidth >> 1) + 30;
            maxH = (this.lineHeight * 6) + 6;
            minH = (this.lineHeight * 3) + 6;
            break;
        }
        default: {
            w = Main.screenWidth - 8;
            minH = maxH = (this.lineHeight * 3) + 6;
            break;
        }
        }
        this.boxWidth = (short) w;
        this.boxFrame = frames;
        int textWidth = this.boxWidth - 8;
        this.boxFlags = (byte) flags;
        // Kind 4 keeps the text as one line for the marquee, and kind 2 wraps at three quarters of
        // the screen width.
        if (this.boxKind == 4) {
            this.lines = new String[1];
            this.lines[0] = text;
        } else if (this.boxKind == 2) {
            this.lines = this.wrapTextWithMarkup(text, '|', w - Main.screenWidth / 4);
        } else {
            this.lines = this.wrapTextWithMarkup(text, '|', textWidth);
        }
        // The hint row adds one line plus 8 pixels when any of flag bits 1, 2 or 4 is set.
        this.boxHeight = (short) ((this.lineHeight * this.lines.length) + 0x6);
        if ((this.boxFlags & 0x7) != 0) {
            this.boxHeight += this.lineHeight + 8;
        }
        // A box taller than maxH is cut to maxH and becomes scrollable: with lineHeight 14, maxH
        // 48 and 98 pixels of content, pageCount is (98-48)/14 + 1 = 4. Otherwise the height is
        // recomputed from the lines alone and clamped between minH and maxH.
        if (this.boxHeight > maxH) {
            this.pageCount = (this.boxHeight - maxH) / this.lineHeight;
            this.boxHeight = (short) maxH;
            this.pageCount++;
        } else {
            this.boxHeight = (short) Math.min(
                    Math.max((this.lineHeight * this.lines.length) + 0x6, minH), maxH);
            this.pageCount = 0;
        }
        // Result, page and theme start fresh for every new box.
        this.boxResult = 0;
        this.page = 0;
        this.boxTheme = 0;
        int boxY;
        short boxX;
        // Kinds 1, 3 and 6 are centred on screen, kind 4 sits at the top-left, and the others sit
        // 4 pixels above the bottom.
        switch (kind) {
        case 0x1:
        case 0x3:
        case 0x6: {
            boxY = (Main.screenHeight - this.boxHeight) / 2;
            boxX = (short) ((Main.screenWidth - this.boxWidth) / 2);
            break;
        }
        case 0x4: {
            boxY = 0;
            boxX = 0;
            break;
        }
        default: {
            boxY = Main.screenHeight - this.boxHeight - 4;
            boxX = (short) ((Main.screenWidth - this.boxWidth) / 2);
            break;
        }
        }
        this.boxY = (short) boxY;
        this.boxX = boxX;
        this.boxVisible = true;
        // gameState must already exist, so boxes can only open after loading state 2 creates it;
        // while boxOpen is set tick routes input to updateBox.
        this.gameState.boxOpen = true;
    }

    // 弹窗按键处理
    private void updateBox(int box) {
        // Scrollable boxes step one line per input through mask 0xc, without wrapping.
        if (this.pageCount > 0) {
            this.page = this.navigateWrap(this.page, this.pageCount, -0x1, 0xc, 1,
                    this.pageCount);
        }
        if (this.app.state.checkCell(19) || this.app.state.checkCell(12)
                || this.app.state.checkCell(5)) {
            // For kinds below 5 confirm pages forward, and when the page cannot move and no hint
            // flag is set the box closes with 4. Kinds 5 and up close on confirm with 1 when flag
            // 1 is set, or with 4 when flag 4 is set or no hint flag is.
            if (this.boxKind < 5) {
                int page = this.page;
                this.page = this.navigateIndex(this.page, this.pageCount, 0xe, 0x8);
                if (page == this.page && (this.boxFlags & 0x7) == 0) {
                    this.boxResult = 4;
                }
            } else {
                if ((this.boxFlags & 0x7) == 0) {
                    this.boxResult = 4;
                }
                if ((this.boxFlags & 0x1) == 1) {
                    this.boxResult = 1;
                }
                if ((this.boxFlags & 0x4) == 4) {
                    this.boxResult = 4;
                }
            }
        } else if ((this.app.state.checkCell(20) || this.app.state.checkCell(17))) {
            // Cancel without hint flags gives 4 and marks the cancel in gameState and
            // EventRunner.enabled; flag 2 gives 2 ahead of flag 4.
            if ((this.boxFlags & 0x7) == 0) {
                this.boxResult = 4;
                this.gameState.boxCancelled = true;
                EventRunner.enabled = true;
            }
            if ((this.boxFlags & 0x2) == 2) {
                this.boxResult = 2;
            } else if ((this.boxFlags & 0x4) == 4) {
                this.boxResult = 4;
            }
        }
        this.app.state.clear();
        if (this.boxResult == 0)
            return;
        this.gameState.boxOpen = false;
        this.app.state.clear();
        // A box opened with flags exactly 8 closes with result 0, so callers polling boxResult see
        // no choice.
        if (this.boxFlags == 0x8) {
            this.boxResult = 0;
        }
        // Lines are dropped only while EventRunner.enabled is set, and paint keeps showing a box
        // while lines is non-null.
        if (EventRunner.enabled) {
            this.boxFrame = null;
            this.lines = null;
            this.linesAlt = null;
        }
        // Closing a box in game state 101 unloads the scene when player stat 0 is 0 or below.
        if (this.gameState != null && this.gameState.player != null
                && this.state == 0x65 && this.gameState.player.getStat(0) <= 0) {
            this.gameState.unloadScene();
        }
    }

    // 逻辑更新
    public final void tick() {
        // The sound menu and text view take all input first and return before tick advances.
        if (this.inSoundMenu) {
            MusicPlayer sound = this.app.sound;
            // Volume moves between 0 and 5 without wrapping, forward through bit 2 and back
            // through bit 1, and a change is applied at once.
            int volume = this.navigateIndex(this.app.sound.volume, 0x6, -0x1, 0x3);
            if (sound.volume != volume) {
                sound.volume = volume;
                sound.applyState();
            }
            if (this.app.state.checkCell(0x11) || this.app.state.checkCell(0x14)) {
                this.inSoundMenu = false;
            }
            this.app.state.clear();
            return;
        }
        if (this.inTextView) {
            // Scrolling here only moves scrollOffset[0]; drawTextPage clamps it to the range that
            // fits.
            this.gameState.scrollOffset[0] = this.navigateIndex(this.gameState.scrollOffset[0],
                    this.textLines.length, -0x1, 0xc);
            if (this.app.state.checkCell(0x11) || this.app.state.checkCell(0x14)) {
                this.app.state.clear();
                this.inTextView = false;
                this.textLines = null;
                this.gameState.redrawFlags = 0x3f;
            }
            return;
        }
        this.tick++;
        switch (this.state) {
        case 0: {
            // State 0 waits for cell 19 or 20; 19 restarts sound and 20 mutes it, and both move on
            // to loading.
            if (!this.app.state.checkCell(0x13) && !this.app.state.checkCell(0x14)) {
                break;
            }
            if (this.app.state.checkCell(0x13)) {
                this.app.sound.restart();
            } else if (this.app.state.checkCell(0x14)) {
                this.app.sound.mute();
            }
            this.loadUiSprites(2, this.logoSprites, true);
            this.setState((byte) 2);
            return;
        }
        case 1: {
            this.animTick++;
            if (this.app.state.checkCell(0x14)) {
                // Skipping before step 256 jumps to the animation; skipping after that finishes
                // the splash.
                if (this.animTick / this.animDivisor < this.splashDuration) {
                    this.animTick = this.animDivisor * this.splashDuration;
                } else {
                    this.animTick = 0;
                    this.releaseVector(this.animFrames);
                    this.setState((byte) 101);
                    this.updateImages(null, 0x3, null, true);
                }
                this.app.state.clear();
                return;
            }
            // Text changes at quarter points: step 64 switches to text 28 and step 192 to text 29,
            // the first page having come from text 27 when the new game started.
            if (this.animTick / this.animDivisor == this.splashDuration / 4) {
                this.splashText = this.wrapTextWithMarkup(this.texts[0x1c], '|',
                        Main.screenWidth - 40);
            }
            if (this.animTick / this.animDivisor == this.splashDuration / 4 * 3) {
                this.splashText = this.wrapTextWithMarkup(this.texts[0x1d], '|',
                        Main.screenWidth - 40);
            }
            // The closing text starts when the animation ends.
            if (this.animTick / this.animDivisor == this.animEnd) {
                this.splashText = this.wrapTextWithMarkup(this.texts[0x1e], '|',
                        Main.screenWidth - 40);
            }
            if (this.animTick / this.animDivisor == this.introEnd) {
                this.animTick = 0;
                this.releaseVector(this.animFrames);
                this.setState((byte) 101);
                this.updateImages(null, 0x3, null, true);
                return;
            }
            break;
        }
        case 2: {
            // setProgress runs between steps so each one shows; most groups are only counted, and
            // the single mode-3 call at the end loads them together.
            System.gc();
            this.loadUiSprites(2, this.logoSprites, true);
            this.setProgress(5);
            this.loadUiSprites(0, this.introSprites, false);
            this.setProgress(15);
            this.setProgress(25);
            this.loadUiSprites(4, this.menuSprites, false);
            this.loadUiSprites(5, this.menuLoopSprites, false);
            this.setProgress(35);
            this.loadUiSprites(6, this.slideLeftSprites, false);
            this.setProgress(45);
            this.loadUiSprites(7, this.slideRightSprites, false);
            this.setProgress(65);
            this.loadUiSprites(22, this.fallingSprites, false);
            this.setProgress(75);
            this.loadUiSprites(1, this.uiSprites, false);
            this.setProgress(100);
            this.updateImages(null, 0x3, null, true);
            // EventRunner is created last, sized by the map count, or 0 when table 5 is missing.
            this.gameState = new EventRunner(this,
                    this.resourceTables[5] == null ? 0
                            : this.resourceTables[5].length);
            // The title starts off the right edge by half its width; with a 240-wide screen and a
            // 100-wide title it starts at 290, slides 4 per tick and drops below 120 after 43
            // ticks.
            this.introX = Main.screenWidth + (this.getFrameWidth(this.introSprites, 0, 0x1) / 2);
            this.introY = this.getFrameHeight(this.introSprites, 0, 0x1) / 2;
            this.setState((byte) 100);
            this.setProgress(-0x1);
            return;
        }
        case 0x64: {
            // An open box takes input first and the menu waits.
            if (this.gameState.boxOpen) {
                this.updateBox(-1);
                this.app.state.clear();
                return;
            }
            switch (this.introPhase) {
            case 0x0: {
                // Input is discarded while the title slides in.
                if (this.introX >= Main.screenWidth / 2) {
                    this.introX -= this.introSpeed;
                    this.app.state.clear();
                    return;
                }
                this.introPhase = 0x1;
                break;
            }
            default: {
                break;
            }
            }
            // A falling particle starts every 20 ticks at a random x, moves 2 pixels down per
            // tick, advances its animation every 4 ticks and is removed 50 pixels below the
            // screen; the index steps back after a removal so no particle is skipped.
            if (this.tick % 0x14 == 0) {
                int[] tuple = new int[] { RandomUtil.nextBelow(Main.screenWidth),
                        0, 0 };
                this.effects.addElement(tuple);
            }
            for (int i = 0; i < this.effects.size(); i++) {
                ((int[]) this.effects.elementAt(i))[1] += 2;
                if (((int[]) this.effects.elementAt(i))[1] > Main.screenHeight + 0x32) {
                    this.effects.removeElementAt(i--);
                    continue;
                }
                if (this.tick % 0x4 == 0) {
                    ((int[]) this.effects.elementAt(i))[2]++;
                }
            }
            switch (this.nextAction) {
            case -1: {
                // Labels are split again from text 0 on every menu tick.
                this.menuLabels = splitString(this.texts[0x0],
                        (char) 0xa);
                this.gameState.redrawFlags = 0x7f;
                int oldPage = this.page;
                // Mask 0x1f lets all four directions move the cursor with wrap. A change restarts
                // counters[3] and picks the right slide, or the left slide when one of the
                // backward cells is set.
                this.page = this.navigateIndex(this.page, this.menuLabels.length,
                        -0x1, 0x1f);
                if (oldPage != this.page) {
                    this.gameState.counters[3] = 0;
                    if (!this.app.state.checkCell(0xf)
                            && !this.app.state.checkCell(0x4)
                            && !this.app.state.checkCell(0xd)
                            && !this.app.state.checkCell(0x2)) {
                        this.overlayMode = 2;
                    } else {
                        this.overlayMode = 1;
                    }
                }
                if (!this.app.state.checkCell(0x13)
                        && !this.app.state.checkCell(0xc)
                        && !this.app.state.checkCell(0x5)) {
                    break;
                }
                // Confirm cells 19, 12 and 5 run the action numbered for the highlighted label.
                this.nextAction = this.lineIds[this.page];
                break;
            }
            case 0x0: {
                // With a save present the first pass asks through a hint box and leaves nextAction
                // at 0; after it closes, result 1 starts the new game and any other result returns
                // to the menu.
                if (this.boxResult == 0 && EventRunner.hasSavedGame(0)) {
                    this.showHint(getLine(this.texts[0x4], 0x7), 0x5);
                    break;
                }
                if (EventRunner.hasSavedGame(0) && this.boxResult != 1) {
                    this.boxResult = 0;
                } else {
                    // A new game clears the story flags, releases the menu sprites with progress
                    // shown, creates the game, and starts the splash with text 27 and UI sprite
                    // group 13.
                    StoryFlags.introShown = false;
                    StoryFlags.eventShown = false;
                    StoryFlags.endingShown = false;
                    this.loading = true;
                    this.setProgress(1);
                    this.gameState.newGame(0);
                    this.releaseVector(this.introSprites);
                    this.setProgress(3);
                    this.releaseVector(this.menuSprites);
                    this.setProgress(5);
                    this.releaseVector(this.menuLoopSprites);
                    this.setProgress(7);
                    this.releaseVector(this.slideLeftSprites);
                    this.setProgress(9);
                    this.releaseVector(this.slideRightSprites);
                    this.setProgress(10);
                    // Pauses for 1000 ms with the loading screen showing.
                    Main.sleep(1000L);
                    this.loading = false;
                    this.gameState.start();
                    this.menuLabels = null;
                    this.gameState.dirty = true;
                    this.gameState.statValue(0, 0, true);
                    this.gameState.dirty = true;
                    this.tick = 0;
                    this.splashText = this.wrapTextWithMarkup(this.texts[27], '|', Main.screenWidth - 40);
                    this.loadUiSprites(13, this.animFrames, true);
                    this.setState((byte) 1);
                    this.app.sound.play(this.state);
                    this.leftIcon = -1;
                    this.rightIcon = -1;
                }
                this.nextAction = -0x1;
                break;
            }
            case 0x1: {
                // Continue releases the menu sprites and loads slot 0; success restores the player
                // and enters state 101. Without a save a centred message box opens instead.
                if (EventRunner.hasSavedGame(0)) {
                    this.loading = true;
                    this.busy = true;
                    this.setProgress(2);
                    this.releaseVector(this.introSprites);
                    this.releaseVector(this.menuSprites);
                    this.setProgress(4);
                    this.releaseVector(this.menuLoopSprites);
                    this.releaseVector(this.slideLeftSprites);
                    this.setProgress(6);
                    this.releaseVector(this.slideRightSprites);
                    this.setProgress(8);
                    this.loading = false;
                    if (this.gameState.loadGame(0)) {
                        this.gameState.player.restore();
                        this.setState((byte) 101);
                    }
                    this.busy = false;
                } else {
                    this.showBox(
                            getLine(this.texts[0x4], 0x2), null, 0x1, 0x8);
                }
                this.boxResult = 0;
                this.nextAction = -0x1;
                break;
            }
            case 0x2: {
                this.nextAction = -0x1;
                this.inSoundMenu = true;
                break;
            }
            case 0x3: {
                this.nextAction = -0x1;
                this.textLines = this.wrapTextLines(this.texts[0x3],
                        Main.screenWidth - 0x8);
                this.gameState.scrollOffset[0] = 0;
                this.inTextView = true;
                break;
            }
            case 0x4: {
                // Action 4 runs UrlOpener on its own thread, so the tick returns at once.
                new Thread(new UrlOpener(this)).start();
                this.nextAction = -0x1;
                break;
            }
            case 0x5: {
                // Exit asks first; confirm sets Main.stopped, and any other result returns to the
                // menu through setState(100), which resets the page.
                if (this.boxResult == 0) {
                    this.showHint(
                            getLine(this.texts[0x4], 0xc), 0x5);
                    break;
                }
                if (this.boxResult == 1) {
                    Main.stopped = true;
                    break;
                }
                this.boxResult = 0;
                this.nextAction = -0x1;
                this.setState((byte) 100);
                break;
            }
            default:
                break;
            }
            // counters[3] picks the frame of the slide overlay in paint.
            this.gameState.counters[3]++;
            this.app.state.clear();
            return;
        }
        case 0x65: {
            // Game music starts once, on the first game tick that finds track 0.
            if (this.app.sound.track == 0) {
                this.app.sound.track = 1;
                this.app.sound.play(this.state);
            }
            if (this.gameState.cloudData != null) {
                this.gameState.updateClouds();
            }
            if (this.gameState.boxOpen) {
                this.updateBox(-1);
                this.app.state.clear();
                return;
            }
            // counters[4] holds off game updates for that many ticks.
            if (this.gameState.counters[4] > 0) {
                this.gameState.counters[4]--;
                return;
            }
            // A true result from update unloads the scene.
            if (this.gameState.update(-1)) {
                this.gameState.unloadScene();
            }
            break;
        }
        case 110: {
            if (this.blinkTimer > 0) {
                this.blinkTimer--;
            } else {
                this.blinkTimer = 10;
            }
            // Cell 0 leaves the notice screen for loading.
            if (this.app.state.checkCell(0x0)) {
                this.setState((byte) 2);
                return;
            }
            break;
        }
        case 111: {
            if (this.app.state.checkCell(0x13)) {
                try {
                    Main.current.platformRequest(getLine(this.texts[0x4], 0xe));
                } catch (Exception ex) {
                } finally {
                    Main.stopped = true;
                }
                break;
            }
            if (this.app.state.checkCell(0x14)) {
                Main.stopped = true;
                return;
            }
            break;
        }
        default:
            break;
        }
    }

    // 绘制下落粒子
    private void drawParticles(Graphics g) {
        // Each particle [x, y, frame] draws that chain of the falling sprites, which drawSprite
        // wraps by the chain count.
        int i = 0;
        while (i < this.effects.size()) {
            int x = ((int[]) this.effects.elementAt(i))[0];
            int y = ((int[]) this.effects.elementAt(i))[1];
            int frame = ((int[]) this.effects.elementAt(i))[2];
            this.drawVectorSprite(g, this.fallingSprites, x, y, frame, -0x1);
            i++;
        }
    }

    public final void paint(Graphics gr) {
        // The pause screen replaces everything else while app.pauseShown is set.
        gr.setFont(this.font);
        if (this.app.pauseShown) {
            gr.setColor(0);
            gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            gr.setColor(16777215);
            gr.drawString("暂停", Main.screenWidth >> 1,
                    Main.screenHeight - gr.getFont().getHeight() * 3,
                    17);
            gr.drawString("按键：#", Main.screenWidth >> 1,
                    Main.screenHeight - (gr.getFont().getHeight() << 1),
                    17);
            return;
        }
        // The text view and sound menu draw over any state and return without the loading overlay
        // or box.
        if (this.inTextView) {
            this.drawTextPage(gr, 0, 0, Main.screenWidth, Main.screenHeight,
                    this.textLines, this.gameState.scrollOffset, false, 0);
            this.leftIcon = -1;
            this.rightIcon = 0x4;
            this.drawIcons(gr);
            return;
        }
        if (this.inSoundMenu) {
            this.drawTextPage(
                    gr,
                    0,
                    0,
                    Main.screenWidth,
                    Main.screenHeight,
                    this.wrapTextLines(new StringBuffer().append("声音        ")
                            .append(
                                    this.app.sound.isActive() ? "开"
                                            : "关").toString(),
                            Main.screenWidth - 8), this.gameState.scrollOffset,
                    false, 1);
            // Volume shows as a percentage, 3 giving 60%; each arrow appears only while the value
            // can still move that way, nudged one pixel every 4 ticks.
            this.drawStyledText(gr, (Main.screenWidth >> 1),
                    (Main.screenHeight >> 1) + 30,
                    new StringBuffer()
                            .append(this.app.sound.volume * 20).append("%")
                            .toString(), 17, 0, 0, 0);
            if (this.app.sound.volume != 0) {
                this.drawVectorSprite(gr, this.uiSprites,
                        (Main.screenWidth >> 2) + (this.tick / 4) % 2,
                        (Main.screenHeight >> 1) + 30, 0, 0);
            }
            if (this.app.sound.volume != 5) {
                this.drawVectorSprite(gr, this.uiSprites, Main.screenWidth
                        - (Main.screenWidth >> 2) - (this.tick / 4) % 2,
                        (Main.screenHeight >> 1) + 30, 0, 1);
            }
            this.leftIcon = -1;
            this.rightIcon = 0x4;
            this.drawIcons(gr);
            return;
        }
        switch (this.state) {
        case 0: {
            gr.setColor(16777215);
            gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            String[] ss = this.wrapMarkedText(
                    getLine(this.texts[0x4], 0x6), '^',
                    Main.screenWidth - 20);
            int headlineY = (Main.screenHeight >> 1)
                    - ss.length
                    * this.lineHeight;
            if (headlineY < this.lineHeight / 2)
                headlineY = this.lineHeight / 2;
            for (int i = 0; i < ss.length; i++) {
                this.drawStyledText(gr, Main.screenWidth >> 1, headlineY
                        + (i * this.lineHeight), ss[i], 17, 0, 0, 0);
            }
            this.drawStyledText(gr, 0, Main.screenHeight,
                    getLine(this.texts[0x5], 0x4), 0x20, 0, 0, 0);
            this.drawStyledText(gr, Main.screenWidth, Main.screenHeight,
                    getLine(this.texts[0x5], 0x5), 0x22, 0, 0, 0);
            break;
        }
        case 0x1: {
            gr.setColor(0);
            gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            // Splash phases by step: text up to 127, still frame 0 up to 191, text up to 255,
            // animation frames 1 to 81 up to 336, and the closing text on white up to 400.
            if (this.animTick / this.animDivisor < this.splashDuration / 2) {
                for (int i = 0; i < this.splashText.length; i++) {
                    this.drawStyledText(
                            gr,
                            Main.screenWidth / 2,
                            (Main.screenHeight - (this.splashText.length * this.lineHeight)) / 2
                                    + (this.lineHeight * i),
                            this.splashText[i], 1, 0, 16777215, 0);
                }
            } else if (this.animTick / this.animDivisor < this.splashDuration
                    / 4 * 3) {
                this.drawVectorSprite(gr, this.animFrames, Main.screenWidth
                        / 2, Main.screenHeight / 2, 0, -1);
            } else if (this.animTick / this.animDivisor < this.splashDuration) {
                for (int i = 0; i < this.splashText.length; i++) {
                    this.drawStyledText(
                            gr,
                            Main.screenWidth / 2,
                            (Main.screenHeight - (this.splashText.length * this.lineHeight)) / 2
                                    + (this.lineHeight * i),
                            this.splashText[i], 1, 0, 16777215, 0);
                }
            } else if (this.animTick / this.animDivisor < this.animEnd) {
                this.drawVectorSprite(gr, this.animFrames, Main.screenWidth / 2,
                        Main.screenHeight / 2, this.animTick / this.animDivisor
                                - this.splashDuration + 1, -1);
            } else if (this.animTick / this.animDivisor < this.introEnd) {
                gr.setColor(16777215);
                gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
                for (int i = 0; i < this.splashText.length; i++) {
                    this.drawStyledText(gr, Main.screenWidth / 2,
                            (Main.screenHeight - (this.splashText.length * this.lineHeight))
                                    / 2 + (this.lineHeight * i),
                            this.splashText[i], 1, 0, 0, 0);
                }
            }
            // The skip label is drawn at the bottom-right in every splash phase.
            gr.setColor(16777215);
            gr.drawString("跳过", Main.screenWidth
                    - this.measureText("跳过", false), Main.screenHeight
                    - this.lineHeight, 0);
            break;
        }
        case 0x64: {
            // The menu draws nothing while busy, and the entry sprites appear only after the title
            // slide has finished and labels exist.
            if (!this.busy) {
                this.leftIcon = 0x5;
                this.rightIcon = -0x1;
                if (this.introSprites.size() > 0) {
                    gr.setColor(16777215);
                    gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
                    this.drawVectorSprite(gr, this.introSprites, 120, 160, 0, 0);
                    this.drawVectorSprite(gr, this.introSprites, this.introX,
                            this.introY, 0, 1);
                }
                this.drawParticles(gr);
                if (this.introPhase != 0
                        && this.menuLabels != null) {
                    if (this.state == 101) {
                        this.leftIcon = 0x5;
                        this.rightIcon = 0x6;
                        break;
                    }
                    // The highlighted entry's sprite chain is its action number from lineIds,
                    // drawn from the bottom centre.
                    this.drawVectorSprite(
                            gr,
                            this.menuSprites,
                            Main.screenWidth / 2,
                            Main.screenHeight,
                            this.lineIds[this.page], -1);
                    int frames = getFrameCount(this.menuLoopSprites);
                    if (frames != 0) {
                        this.drawVectorSprite(gr, this.menuLoopSprites,
                                Main.screenWidth / 2, Main.screenHeight,
                                (this.tick / 2) % frames, -1);
                    }
                    // A slide overlay plays once: counters[3] picks the frame and overlayMode is
                    // cleared at the last frame.
                    if (this.overlayMode != 0) {
                        frames = getFrameCount(this.overlayMode == 1 ? this.slideLeftSprites
                                : this.slideRightSprites);
                        this.drawVectorSprite(gr,
                                this.overlayMode == 1 ? this.slideLeftSprites
                                        : this.slideRightSprites,
                                Main.screenWidth / 2, Main.screenHeight,
                                this.gameState.counters[3] % frames, -1);
                        if (this.gameState.counters[3] >= frames - 1) {
                            this.overlayMode = 0;
                        }
                    }
                }
            }
            break;
        }
        case 0x65: {
            // statValue(0, 0, false) steers the game overlay: the shake wraps rendering unless it
            // is 14, and the value decides the corner icons and which extra layers draw.
            if (this.gameState.statValue(0, 0, false) == 0x6) {
                this.leftIcon = 0x7;
                this.rightIcon = 0x8;
            }
            if (this.gameState.statValue(0, 0, false) != 0xe) {
                this.gameState.applyShake(gr, true);
            }
            this.gameState.render(gr);
            if (this.gameState.statValue(0, 0, false) != 0xe) {
                this.gameState.applyShake(gr, false);
            }
            if (this.gameState.statValue(0, 0, false) == 0x7) {
                this.leftIcon = 0x5;
                this.rightIcon = 0x6;
                Messages.paintBanner(gr);
                break;
            }
            if (this.gameState.statValue(0, 0, false) != 0xe
                    && (this.gameState.statValue(0, 0, false) != 0xd || this.gameState.returnState != 0xe)) {
                if (this.gameState.statValue(0, 0, false) == 0x5) {
                    this.gameState.drawCursors(gr);
                } else if (this.gameState.statValue(0, 0, false) == 0x6d) {
                    this.leftIcon = 0x5;
                    this.rightIcon = 0x4;
                    this.gameState.paintSaveStatus(gr);
                    Messages.paintBanner(gr);
                    break;
                }
                Messages.paintBanner(gr);
                break;
            }
            this.gameState.paint(gr);
            this.leftIcon = 0x5;
            this.rightIcon = 0x6;
            Messages.paintBanner(gr);
            break;
        }
        case 110: {
            gr.setColor(0);
            gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            int y;
            int i;
            String title = "温馨提示";
            String prompt = "按0键继续";
            // Each notice line is drawn four times at one-pixel offsets, the last copy white,
            // giving an outlined look.
            String[] lines = this
                    .wrapMarkedText(
                            "*部分性能较低的手机运行时可能不会特别流畅\n*游戏中请及时存档",
                            '^', Main.screenWidth - 20);
            y = (Main.screenHeight >> 1) - lines.length * this.lineHeight;
            if (y < this.lineHeight / 2) {
                y = this.lineHeight / 2;
            }
            this.drawStyledText(gr, Main.screenWidth >> 1, 10, title, 17, 0, 13799497,
                    13799497);
            for (i = 0; i < lines.length; i++) {
                this.drawStyledText(gr, Main.screenWidth >> 1, y + 2
                        + ((i + 1) * this.lineHeight) + 1, lines[i], 17, 0, 1055732,
                        1055732);
                this.drawStyledText(gr, Main.screenWidth >> 1, y + 2
                        + ((i + 1) * this.lineHeight) - 1, lines[i], 17, 0, 1055732,
                        1055732);
                this.drawStyledText(gr, (Main.screenWidth >> 1) + 1, y + 2
                        + ((i + 1) * this.lineHeight), lines[i], 17, 0, 1055732,
                        1055732);
                this.drawStyledText(gr, (Main.screenWidth >> 1) - 1, y + 2
                        + ((i + 1) * this.lineHeight), lines[i], 17, 0, 16777215,
                        16777215);
            }
            if (this.blinkTimer >= 0
                    && this.blinkTimer <= 4) {
                this.drawStyledText(gr, Main.screenWidth >> 1, Main.screenHeight
                        - 10 + (0x1), prompt, 17, 0, 16777215, 16777215);
            }
            break;
        }
        case 0x6F: {
            // The closing logo is loaded once and kept; anchor 0x11 is TOP|HCENTER, 0x24
            // BOTTOM|LEFT and 0x28 BOTTOM|RIGHT.
            if (this.logo == null) {
                try {
                    this.logo = Image.createImage("/logo/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            gr.setColor(0);
            gr.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            gr.drawImage(this.logo, Main.screenWidth - this.logo.getWidth() >> 1,
                    0, 0);
            gr.setColor(16777215);
            String str = "更多精彩游戏尽在游戏频道wap.gameportal.example";
            String[] lines = this.wrapMarkedText(str, '^', Main.screenWidth - 20);
            for (int i = 0; i < lines.length; i++) {
                gr.drawString(lines[i], Main.screenWidth / 2, (Main.screenWidth
                        - (lines.length * gr.getFont().getHeight())) / 3 + i
                        * gr.getFont().getHeight(), 0x11);
            }
            gr.drawString("确定", 0, Main.screenHeight - 5, 0x24);
            gr.drawString("退出", Main.screenWidth, Main.screenHeight - 5,
                    0x28);
            break;
        }
        default:
            break;
        }
        // A positive progress covers the screen with the first hint line and a progress sprite
        // whose chain is progress/10, capped at 9, so 45 shows chain 4; no box is drawn meanwhile.
        if (this.progress > 0) {
            this.leftIcon = -1;
            this.rightIcon = -1;
            gr.setColor(0);
            gr.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
            String[] lines = this
                    .wrapTextLines(new StringBuffer().append("小提示：")
                            .append(this.hintLines[0]).toString(),
                            Main.screenWidth - 40);
            for (int i = 0; i < lines.length; i++) {
                int textX = Main.screenWidth - this.measureText(lines[i], true) >> 1;
                this.drawMarkupText(gr, lines[i], textX, 10 + i * this.lineHeight,
                        0, -1);
            }
            this.drawVectorSprite(gr, this.logoSprites, Main.screenWidth / 2,
                    (Main.screenHeight / 4) * 3,
                    this.progress / 10 == 10 ? 9 : this.progress / 10, -1);
        } else if (this.lines != null) {
            // A box is drawn after the state screen while lines is non-null.
            short boxX = this.boxX;
            short boxY = this.boxY;
            int boxEnd = boxY + this.boxHeight;
            switch (this.boxKind) {
            case 2: {
                gr.setColor(0);
                gr.setClip(0, 0, Main.screenWidth, Main.screenHeight);
                gr.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
                // Kind 2 fills the screen and shows two thirds of its height in rows from the
                // current page line, an eighth of the width in from the left.
                int rows = (Main.screenHeight - Main.screenHeight / 3) / this.lineHeight;
                int textX = Main.screenWidth / 8;
                int textY = Main.screenHeight / 6;
                if (this.lines != null && (this.boxFlags & 0x7) != 0) {
                    rows--;
                }
                if (this.lines.length < rows) {
                    textY += (rows - this.lines.length) * this.lineHeight / 2;
                }
                if (this.page < this.lines.length) {
                    for (int k = this.page; k < this.page + rows && k < this.lines.length; k++) {
                        this.drawMarkupText(gr, this.lines[k], textX + 1, textY + 3, 0,
                                -1);
                        textY += this.lineHeight;
                    }
                }
                break;
            }
            case 4: {
                // Kind 4 scrolls a too-wide line back and forth: shift counts up every 3 ticks
                // through twice the overflow and folds back, so with overflow 30 a count of 45
                // gives 15.
                int textWidth = this.boxWidth - 10;
                int sw = gr.getFont().stringWidth(this.lines[0]);
                if (sw > textWidth) {
                    int overflow = sw - textWidth;
                    int shift = (this.tick / 3) % (overflow << 1);
                    if (shift > overflow) {
                        shift -= (shift - overflow) << 1;
                    }
                    this.boxVisible = false;
                    this.drawLinesPanel(gr, boxX, boxY,
                            this.boxWidth, this.boxHeight, this.lines,
                            this.page, this.boxFrame, (this.boxKind == 4));
                    this.boxVisible = true;
                    gr.setClip(boxX + 2, boxY, this.boxWidth - 4,
                            this.boxHeight);
                    this.drawMarkupText(gr, this.lines[0], boxX - shift + 4,
                            boxY + 2, 0, 0);
                    gr.setClip(0, 0, Main.screenWidth, Main.screenHeight);
                } else {
                    this.drawLinesPanel(gr, boxX, boxY, this.boxWidth,
                            this.boxHeight, this.lines, this.page,
                            this.boxFrame, (this.boxKind == 4));
                }
                if (this.gameState != null && this.gameState.dirty) {
                    gr.setColor(0);
                    gr.fillRect(0, Main.screenHeight - 0x19, Main.screenWidth, this.lineHeight);
                    this.drawMarkupText(gr, getLine(this.texts[0x15], 0),
                            Main.screenWidth - this.measureText(getLine(this.texts[0x15], 0), true) >> 1,
                            Main.screenHeight - 0x19, 0, -1);
                }
                break;
            }
            case 6: {
                this.drawScrollPanel(gr, boxX, boxY, this.boxWidth,
                        this.boxHeight, this.lines, this.page);
                break;
            }
            default: {
                this.drawLinesPanel(gr, boxX, boxY, this.boxWidth,
                        this.boxHeight, this.lines, this.page,
                        this.boxFrame, (this.boxKind == 0x1));
                break;
            }
            }
            // Key hints come from text 5: entry 0 at the left for flag 1, entries 1 and 3 at the
            // right for flags 2 and 4; the corner icons are hidden while a box shows.
            if (this.boxVisible) {
                gr.setClip(boxX, boxY, this.boxWidth,
                        this.boxHeight);
                int y = boxEnd - 0x2;
                gr.setClip(0, 0, Main.screenWidth, Main.screenHeight);
                String[] a = splitString(this.texts[0x5], (char) 0xa);
                if ((this.boxFlags & 0x4) == 0x4) {
                    this.drawShadowText(Main.screenWidth - 8, y, gr, a[3],
                            true);
                }
                if ((this.boxFlags & 0x2) == 0x2) {
                    this.drawShadowText(Main.screenWidth - 8, y, gr, a[1],
                            true);
                }
                if ((this.boxFlags & 0x1) == 0x1) {
                    this.drawShadowText(8, y, gr, a[0], false);
                }
                this.leftIcon = -1;
                this.rightIcon = -1;
            }
        }
        this.drawIcons(gr);
    }

    // 全屏文本页（带滚动箭头）
    private void drawTextPage(Graphics g, int x, int y, int w, int h,
            String[] lines, int[] scrollPos, boolean middle, int align) {
        // Rows leave 20 pixels for the arrows, and a text that fits is centred vertically.
        int rows = (h - 20) / this.lineHeight;
        this.drawFrameBorder(g, 0, 0, w, h, this.uiSprites, 1, 14598537, 0, 0);
        int ty = 0 + (h - 20 - lines.length * this.lineHeight) / 2;
        int offset = 0;
        int tx;
        switch (align & 0xf) {
        case 1:
            tx = w / 2;
            break;
        case 2:
            tx = w + 0 - 2;
            break;
        default:
            tx = 2;
            break;
        }
        // A longer text clamps scrollPos to 0..lines-rows and writes it back: with 25 lines, 18
        // rows and scrollPos 10 the offset becomes 7.
        if (lines.length > rows) {
            if (scrollPos[0] >= lines.length - rows) {
                offset = lines.length - rows;
                scrollPos[0] = offset;
            } else if (scrollPos[0] <= 0) {
                scrollPos[0] = 0;
                offset = 0;
            } else {
                offset = scrollPos[0];
            }
            // Arrows show which way more text lies and bob by one pixel with counters[3].
            if (offset < lines.length - rows) {
                this.drawVectorSprite(
                        g,
                        this.uiSprites,
                        ((w - this.getFrameWidth(this.uiSprites, 0, 3)) >> 1) + 4,
                        h - 5
                                - this.getFrameHeight(this.uiSprites, 0, 3)
                                - ((this.gameState.counters[3] % 8) / 4 == 0 ? 0 : 1),
                        0, 3);
            }
            if (offset > 0) {
                this.drawVectorSprite(
                        g,
                        this.uiSprites,
                        ((w + this.getFrameWidth(this.uiSprites, 0, 3)) >> 1) - 4,
                        h - 5
                                - this.getFrameHeight(this.uiSprites, 0, 3)
                                - ((this.gameState.counters[3] % 8) / 4 == 0 ? 0 : 1),
                        0, 2);
            }
            ty = 5;
        }
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        for (int i = offset; (i < rows + offset)
                && (i < lines.length); i++) {
            // Lines are drawn in black, with align deciding horizontal placement.
            g.setColor(0);
            int textColor = g.getColor();
            this.drawStyledText(g, tx + 2, ty + (this.lineHeight * (i - offset)),
                    lines[i], align, 0, textColor, textColor);
        }
    }

    // 按键提示文字（白色阴影）
    private void drawShadowText(int x, int y, Graphics g, String string,
            boolean reverse) {
        // With reverse, x is the right edge; the text box is 8 pixels wider than the string and
        // sits above y, and a white copy one pixel down-right lies under the dark text.
        int strWidth = this.font.stringWidth(string) + 8;
        int strHeight = this.lineHeight + 4;
        if (reverse) {
            x -= strWidth;
        }
        int top = y - strHeight;
        g.setColor(16777215);
        g.drawString(string, x + 4 + 1, top + 3 + 1, 20);
        g.setColor(4144959);
        g.drawString(string, x + 4, top + 3, 20);
    }

    // 绘制左下/右下角图标
    private void drawIcons(Graphics g) {
        // Icons are parts of chain 0 of uiSprites placed by their own size at the bottom corners,
        // and -1 hides one; states and boxes set these fields earlier in paint, and this runs
        // last.
        if (this.leftIcon != -1) {
            this.drawVectorSprite(
                    g,
                    this.uiSprites,
                    0,
                    Main.screenHeight
                            - this.getFrameHeight(this.uiSprites, 0, this.leftIcon),
                    0, this.leftIcon);
        }
        if (this.rightIcon != -1) {
            this.drawVectorSprite(g, this.uiSprites, Main.screenWidth
                    - this.getFrameWidth(this.uiSprites, 0, this.rightIcon),
                    Main.screenHeight
                            - this.getFrameHeight(this.uiSprites, 0, this.rightIcon),
                    0, this.rightIcon);
        }
    }

    // 事件处理

    public final void keyPressed(int code) {
        // Presses are stored as 1 and releases as 2 in the app's input state, which tick reads
        // through checkCell and clears.
        System.currentTimeMillis();
        this.app.state.setKeyState(code, 1);
    }

    public final void keyReleased(int code) {
        this.app.state.setKeyState(code, 2);
    }

    protected final void hideNotify() {
        // Hiding the canvas pauses the app, and showing it again resumes it.
        Main.current.pauseApp();
    }

    protected final void showNotify() {
        Main.current.startApp();
    }

    // 获取UI标志和数值
    public final int getFlag(int idx) {
        // A sprite's last part word is a flag when its top two bits are 10; that word is returned
        // whole, otherwise -1.
        int last = this.spriteParts[idx][this.spriteParts[idx].length - 1];
        if (last >> 0x1e == -0x2)
            return last;
        return -0x1;
    }

    public final int getBox(int idx) {
        // A negative index gives 0 instead of an element.
        if (idx < 0)
            return 0;
        return this.boxes[idx];
    }

    public final void setState(byte state) {
        this.state = state;
        // Entering the menu resets the highlighted entry and plays the menu music.
        if (state == 100) {
            this.page = 0;
            this.app.sound.play(this.state);
        }
    }

    public final byte getState() {
        return this.state;
    }

    public final void setProgress(int p) {
        // Stores the value and repaints at once; 0 or -1 hide the loading screen.
        this.progress = (byte) p;
        this.refresh();
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave readArray and writeArray
     * without a throws clause; the call never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
