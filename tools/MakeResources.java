/*
 * Writes the game's resource files (placeholder art, silent music, texts, tables, two maps) into
 * src/main/resources in the formats GameCanvas, EventRunner and WorldMap read.
 *
 * Run from the project's root:
 *     java tools/MakeResources.java src/main/resources
 * (or: javac -d /tmp/mr tools/MakeResources.java && java -cp /tmp/mr MakeResources src/main/resources)
 *
 * The section numbers below refer to the layouts the readers expect: res.png (1), CH.txt (3),
 * resUI.bin (4), resDataSets.bin (5), resmap<N>.bin (6).
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * frame(), sprite() and key() return list positions, so the order of their calls fixes the ids
 * that later tables and maps refer to.
 */
public class MakeResources {
    static File out;
    // res.png tables
    static List<int[]> frames = new ArrayList<>();      // {image, x, y, w, h}
    static List<int[]> sprites = new ArrayList<>();     // part words
    static List<Integer> keys = new ArrayList<>();
    static List<short[][]> anims = new ArrayList<>();
    /**
     * PH lies outside COLOURS, so the size pass skips its frames and no image file is made for it.
     */
    static final int PH = 94;                            // placeholder image, never drawn
    static final int[] COLOURS = { 0x9FC8E8, 0xE07020, 0x8B4513, 0x603018, 0xE8D8A8,
            0x50A040, 0x707070, 0x2050D0, 0xE0C020, 0xC02020, 0xC0A0E0 };

    static int frame(int img, int x, int y, int w, int h) {
        frames.add(new int[] { img, x, y, w, h });
        return frames.size() - 1;
    }

    /**
     * Frame index from bit 20 up, then dx and dy in 10 bits each, biased by 0x200 so offsets from
     * -512 to 511 fit. part(3, 0, -30) gives 0x3801E2.
     */
    static int part(int f, int dx, int dy) { return f << 20 | (dx + 0x200) << 10 | (dy + 0x200); }

    // flag word: speed 1, attack box and hit box are indices into values[] (1.4, 1.7)
    static int flag(int atk, int hit) { return 0x80000000 | 1 << 26 | atk << 13 | hit; }

    /**
     * The parts array is stored as passed, not copied, so a caller must not change it afterwards.
     */
    static int sprite(int... parts) {
        sprites.add(parts);
        return sprites.size() - 1;
    }

    // a sprite of one visible part followed by placeholder parts at the given offsets
    static int layout(int first, int... xy) {
        // xy must hold whole (dx, dy) pairs; an odd length throws ArrayIndexOutOfBoundsException.
        // A negative first leaves out the visible part, so the sprite is layout points only.
        int[] p = new int[(first < 0 ? 0 : 1) + xy.length / 2];
        int n = 0;
        if (first >= 0) p[n++] = part(first, 0, 0);
        // This reads F_PH, so layout() may only run after main has assigned it.
        for (int i = 0; i < xy.length; i += 2) p[n++] = part(F_PH, xy[i], xy[i + 1]);
        return sprite(p);
    }

    // a unit: count animations of `length` frames; animations atkFrom..atkTo use the attack sprite
    static int key(int kind, int count, int length, int normal, int attack, int atkFrom, int atkTo) {
        // Every frame of every animation holds one sprite id. A range with atkFrom > atkTo, as (0,
        // -1), gives no attack animations.
        short[][] a = new short[count][length];
        for (int i = 0; i < count; i++)
            Arrays.fill(a[i], (short) (i >= atkFrom && i <= atkTo ? attack : normal));
        // The kind sits above the low four bits, which always hold 2 here.
        keys.add(kind << 4 | 2);
        anims.add(a);
        return keys.size() - 1;
    }

    static int F_PH;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();

        // ---- frames (1.6) ----
        F_PH = frame(PH, 0, 0, 0, 0);           // layout point, never drawn
        int fBg = frame(0, 0, 0, 240, 320), fTitle = frame(1, 0, 0, 120, 32);
        // Sprites reach these six frames as fCap + k, so no other frame() call may come inside
        // this loop.
        int fCap = frames.size();
        for (int k = 0; k < 6; k++) frame(2, 0, 0, 40 + 10 * k, 20);
        int fIcon = frame(3, 0, 0, 8, 8), fDot = frame(3, 0, 0, 3, 3), fBar = frame(3, 0, 0, 100, 6);
        int fPanel = frame(4, 0, 0, 176, 208);
        int fGround = frame(5, 0, 0, 16, 16), fWall = frame(6, 0, 0, 16, 16);
        int fPlayer = frame(7, 0, 0, 16, 24), fNpc = frame(8, 0, 0, 16, 24), fMon = frame(9, 0, 0, 16, 24);
        int fHp = frame(9, 0, 0, 4, 3), fMp = frame(7, 0, 0, 4, 3), fExp = frame(8, 0, 0, 4, 3);
        int fIntroArt = frame(10, 0, 0, 120, 80);
        int fQuestMark = frame(8, 0, 0, 8, 8), fQuestBlink = frame(8, 0, 0, 6, 6);   // yellow
        int fHereMark = frame(9, 0, 0, 8, 8), fHereBlink = frame(9, 0, 0, 6, 6);     // red

        // ---- sprites (1.7) ----
        int sBlank = sprite(part(F_PH, 0, 0));
        int sIcon = sprite(part(fIcon, 0, 0));
        int[] many = new int[40];
        Arrays.fill(many, part(fIcon, 0, 0));
        int sMany = sprite(many);
        int[] six = new int[6];
        Arrays.fill(six, part(fDot, 0, 0));
        int sBorder = sprite(six);
        int sPanel = sprite(part(fPanel, 0, 0));
        int sIntro = sprite(part(fBg, 0, 0), part(fTitle, 0, 0));
        // caps[] rebuilds these ids as sCap + k, so the six sprites must stay consecutive.
        int sCap = sprites.size();
        for (int k = 0; k < 6; k++) sprite(part(fCap + k, 0, -30));
        int sLogo = sprite(part(fBar, 0, 0));
        int sPlayer = sprite(part(fPlayer, 0, 0), flag(0, 1));
        int sPlayerAtk = sprite(part(fPlayer, 0, 0), flag(2, 1));
        int sNpc = sprite(part(fNpc, 0, 0), flag(0, 1));
        int sMon = sprite(part(fMon, 0, 0), flag(0, 1));
        int sMonAtk = sprite(part(fMon, 0, 0), flag(3, 1));
        int sProj = sprite(part(fIcon, 0, 0), flag(4, 0));
        // hudSprites layout frames (4.2): each placeholder part gives a point (offset from the screen
        // centre), read by EventRunner.loadTables.
        int sTabs = layout(                  // 11: five menu tab points
                -1, -70, -95, -35, -95, 0, -95, 35, -95, 70, -95);
        int sMedBox = layout(                // 14: medicine box; quick-slot x points
                fIcon, -60, 0, 20, 0, -20, 0, 60, 0);
        int sStatus = layout(                // 21: status page: HP bar, MP bar, 7 numbers, 2 texts
                -1, -70, -60, 10, -60, -70, -45, 10, -45, -20, -25, -20, -13, -20, -1,
                -20, 11, -20, 23, -20, 35, -20, 47, 20, -62, 20, -47);
        int sEquip = layout(                 // 22: 6 equipment slots, bag, scrollbar, bonus list
                -1, -70, -70, -50, -70, -70, -50, -50, -50, -70, -30, -50, -30, -20, -70,
                60, -70, 66, 38, -70, -5);
        int sList = layout(                  // 23: scrollbar, description, skill, task, shop origins
                -1, 70, -60, 76, 60, -75, 50, 75, 95, -70, -60, 0, -60, -60, -60);
        int sBars = sprite(                  // 30: HUD bar parts, then the bar span
                part(fIcon, 0, 0), part(fHp, 0, 0), part(fMp, 0, 0), part(fExp, 0, 0),
                part(F_PH, -40, 0), part(F_PH, 40, 0), part(F_PH, 0, 0), part(F_PH, 60, 0));
        int sWorld = layout(                 // 36: world map; points of map 1.. and quest markers
                fPanel, -40, -40, 40, 30, 0, 0, 20, 20, -20, 20);
        int sBoss = layout(                  // 38: boss bar
                fIcon, -40, -90, 40, -90);
        int sIntroArt = sprite(part(fIntroArt, 0, 0));
        short[] questMarks = { (short) sprite(part(fQuestMark, 0, 0)), (short) sprite(part(fQuestBlink, 0, 0)) };
        short[] hereMarks = { (short) sprite(part(fHereMark, 0, 0)), (short) sprite(part(fHereBlink, 0, 0)) };
        // Slots not set below keep the 40-icon sprite sMany; the numbers in the layout comments
        // above are these slot indices.
        short[] hud = new short[40];
        Arrays.fill(hud, (short) sMany);
        for (int c : new int[] { 1, 2, 3, 4, 6, 8, 9, 10, 13, 24, 29 }) hud[c] = (short) sIcon;
        hud[0] = hud[5] = hud[7] = (short) sBorder;
        hud[11] = (short) sTabs;
        hud[12] = (short) sPanel;
        hud[14] = (short) sMedBox;
        hud[21] = (short) sStatus;
        hud[22] = (short) sEquip;
        hud[23] = (short) sList;
        hud[25] = (short) sBlank;
        hud[30] = (short) sBars;
        hud[36] = (short) sWorld;
        hud[38] = (short) sBoss;

        // ---- unit tile groups (1.8): player kind 0, NPC kind 21, monster kind 47, skill kind 1 ----
        int kPlayer = key(0, 40, 1, sPlayer, sPlayerAtk, 8, 19);
        int kNpc = key(21, 4, 1, sNpc, sNpc, 0, -1);
        int kMon = key(47, 20, 1, sMon, sMonAtk, 8, 11);
        int kProj = key(1, 4, 6, sProj, sProj, 0, -1);

        // ---- resUI.bin (4): groups 0..22 ----
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        DataOutputStream u = new DataOutputStream(ui);
        int gBlank = group(u, new short[0], new short[] { (short) sBlank, (short) sBlank, (short) sBlank,
                (short) sBlank, (short) sBlank, (short) sBlank, (short) sBlank, (short) sBlank });
        int gIntro = group(u, new short[] { 0, 1 }, new short[] { (short) sIntro });
        int gUi = group(u, new short[] { 3 }, new short[] { (short) sprite(Arrays.copyOf(many, 9)),
                (short) sBorder, (short) sBorder });
        int gLogo = group(u, new short[] { 3 }, new short[] { (short) sLogo });
        short[] caps = new short[6];
        for (int k = 0; k < 6; k++) caps[k] = (short) (sCap + k);
        int gMenu = group(u, new short[] { 2 }, caps);
        int gHud = group(u, new short[] { 3, 4, 7, 8, 9 }, hud);
        // 13: the intro's own art; 18: quest marker and screen flash; 19: current-map and direction marker
        int gIntroArt = group(u, new short[] { 10 }, new short[] { (short) sIntroArt });
        int gQuestMark = group(u, new short[] { 8 }, questMarks);
        int gHereMark = group(u, new short[] { 9 }, hereMarks);
        // All 23 UI slots start at the blank group, so a slot not named below still points at a
        // written group.
        int[] uiOffsets = new int[23];
        Arrays.fill(uiOffsets, gBlank);
        uiOffsets[0] = gIntro;
        uiOffsets[13] = gIntroArt;
        uiOffsets[18] = gQuestMark;
        uiOffsets[19] = gHereMark;
        uiOffsets[1] = gUi;
        uiOffsets[2] = gLogo;
        uiOffsets[4] = gMenu;
        uiOffsets[8] = gHud;
        write("resUI.bin", ui.toByteArray());

        // ---- resDataSets.bin (5) ----
        ByteArrayOutputStream dso = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dso);
        int[] dsOffsets = new int[9];
        // ds0 = expTable, experience per level: need(level) = row(level-1) + 100 + 10*(level-1)
        dsOffsets[0] = dsOffsets[1] = dataSet(d, new String[] { "经验" }, "I",
                new Object[][] { { 0 }, { 20 }, { 40 }, { 80 }, { 150 } });
        // ds2 = playerTable, the player: 19 stats, 12 starting equipment ids, upgrade string, quick slots
        String a = "IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIISS";
        Object[] start = { 120, 100, 100, 5, 0, 0, 0, 0, 0, 0, 1000, 1, 5, 5, 0, 0, 0, 0, 0,
                3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "0^1", "0^-1^-1^-1" };
        Object[] grow = { 20, 10, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "" };
        dsOffsets[2] = dataSet(d, labels(33), a, new Object[][] { start, start, grow });
        // ds3 = creatureTable, creature stats: 0 name, 1 digits, 2 HP, 3 attack, 5 defence, 6 sight, 7 pause,
        // 8 step, 9-13 drops, 14 exp, 15 money, 17 level
        dsOffsets[3] = dataSet(d, labels(18), "SSIIIIIIIIIIIIIIII", new Object[][] {
                { "村长", "", 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
                { "山妖", "", 300, 30, 0, 10, 4, 10, 2, 6, 1, 0, 0, 0, 40, 20, 0, 1 } });
        // ds4 = itemTable, items: 0 name, 1 kind, 2 variant, 3 HP, 4 MP, 5 crit, 6 dodge, 7 attack,
        // 8 defence, 9 price, 10 description, 11 level required, 12-16 unused
        String it = "SIIIIIIIIISIIIIII";
        dsOffsets[4] = dataSet(d, labels(17), it, new Object[][] {
                { "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0, 0, 0, 0 },
                { "小还丹", 7, 1, 50, 0, 0, 0, 0, 0, 50, "恢复50点生命。", 1, 0, 0, 0, 0, 0 },
                { "回气丹", 8, 1, 0, 30, 0, 0, 0, 0, 60, "恢复30点法力。", 1, 0, 0, 0, 0, 0 },
                { "铁剑", 1, 1, 0, 0, 0, 0, 8, 0, 300, "普通的铁剑，攻击+8。", 1, 0, 0, 0, 0, 0 },
                { "布衣", 2, 1, 0, 0, 0, 0, 0, 5, 200, "粗布衣服，防御+5。", 1, 0, 0, 0, 0, 0 },
                { "玄铁剑", 1, 2, 0, 0, 3, 0, 20, 0, 1500, "玄铁打造，攻击+20，暴击+3。", 3, 0, 0, 0, 0, 0 },
                { "妖丹", 12, 1, 0, 0, 0, 0, 0, 0, 70, "山妖的内丹，可以卖钱。", 1, 0, 0, 0, 0, 0 } });
        // ds5 = questTable, quests: 0 name, 1 kill counter (creatureTable row), 2 kills, 3 item, 4 count,
        // 5 description, 6 world-map marker. Row -1 (no quest yet) reads the field labels.
        dsOffsets[5] = dataSet(d, new String[] { "任务", "当前没有任务。", "", "", "", "", "" },
                "SIIIISI", new Object[][] {
                        { "无", -1, 0, -1, 0, "无", 1 },
                        { "除妖", 1, 3, 0, 0, "村长请你消灭村外的三只山妖。", 2 },
                        { "拜见村长", -1, 0, -1, 0, "去村子里拜见村长，听听他有什么吩咐。", 1 } });
        // ds6 = upgradeTable, skill upgrades: 0 name, 1-6 per level HP, MP, defence, crit, dodge, attack, 7 text
        dsOffsets[6] = dataSet(d, labels(8), "SIIIIIIS", new Object[][] {
                { "剑气", 10, 5, 1, 1, 1, 2, "向四周释放剑气。" } });
        // ds7 = skillTable, skills: 1 cooldown seconds, 2 mana per 100 max mana, 3 damage per 100 attack
        dsOffsets[7] = dataSet(d, labels(4), "SIII", new Object[][] { { "剑气", 3, 10, 150 } });
        // ds8 = shopTable, shop: row 0 fields 0-3 each one item id
        dsOffsets[8] = dataSet(d, labels(4), "SSSS", new Object[][] { { "1", "2", "3", "5" } });
        write("resDataSets.bin", dso.toByteArray());

        // ---- maps (6) ----
        int G = 1, W = 2;                       // ground values: floor, wall
        // Packed as in writeMap's layout: npc is ground 1, unit 2 and script 2; exit has no unit
        // and runs script 4.
        int npc = 1 | 2 << 16 | 2 << 24, mon = 1 | 3 << 16 | 3 << 24, exit = 1 | 4 << 24;
        int[][] m0 = room(16, 15);
        m0[2][5] = npc;                         // NPC three cells right of the start (2,2)
        m0[9][4] = m0[11][8] = m0[7][12] = mon;
        m0[13][14] = exit;                      // step cell, bottom right corner
        // Read as pairs, since writeMap writes cells.length / 2 as the count, so the length must
        // stay even.
        short[] cells = { (short) fGround, 0, (short) fWall, 15 };
        // The byte cast keeps only the low eight bits of each key index.
        byte[] palette = { (byte) kPlayer, (byte) kNpc, (byte) kMon, (byte) kProj };
        String[][] labels0 = { null, null, {
                "你好，少侠！\n村外的山妖越来越多了。",
                "你愿意帮我消灭三只山妖吗？",
                "太好了！消灭三只山妖后再来找我。",
                "唉，那你再考虑考虑吧。",
                "山妖还没除完吗？它们就在村子南边。",
                "多谢少侠除掉了山妖！五百两银子请收下。" }, { "山妖被消灭了！" }, null };
        int[][] cmds0 = { null, null, {
                0x10500000,                     // trigger 1: appear with creatureTable row 0
                0x41000000,                     // talk (state 1): label 0
                0x41B00000 | 1 << 15,           // talk (state 1): yes/no prompt, label 1
                0x91000000 | 2 << 14,           // yes: label 2
                0x91300002,                     // yes: own event state := 2
                0xA1000000 | 3 << 14,           // no: label 3
                0x42000000 | 4 << 14,           // talk (state 2): label 4
                0xE2300033,                     // quest done (state 2): script 2 state := 3
                0xE2600000 | 64 << 9 | 500,     // quest done: money + 1 * 500
                0x43000000 | 5 << 14 },         // talk (state 3): label 5
                { 0x10500004,                   // monster: appear with creatureTable row 1
                  0x20000000 },                 // death: label 0
                { 0x40108208 } };               // step cell: map 2, column 2, row 2
        // The world map marks maps from 1 on (EventRunner.drawCursors), so the maps are 1 and 2.
        writeMap("resmap1.bin", "", new short[] { 3, 5, 6, 7, 8, 9 }, cells, palette, labels0, cmds0, m0);
        int[][] m1 = room(12, 14);
        // m1 is 12 columns by 14 rows, so [12][10] is the bottom-right floor cell.
        m1[12][10] = 1 | 2 << 24;               // step cell back to map 1, column 13, row 13
        writeMap("resmap2.bin", "山洞", new short[] { 3, 5, 6, 7 }, cells, new byte[] { (byte) kPlayer, (byte) kProj },
                new String[][] { null, null, null }, new int[][] { null, null, { 0x40104D34 } }, m1);

        // ---- res.png (1) ----
        String[] texts = new String[32];
        // writeUTF(null) throws NullPointerException, so every unused text slot gets "" first.
        Arrays.fill(texts, "");
        texts[3] = "【操作说明】\n方向键或2/4/6/8：行走\n5或确定键：攻击\n1/3/7/9：快捷技能\n#键：飞行/降落\n*键：查看当前任务\n"
                + "0键：查看地图\n左软键：人物菜单\n右软键：系统菜单\n碰到人物即可对话\n走到出口即可进入下一场景\n"
                + "【人物】\n生命为零且没有药品时游戏结束\n生命低于四成时自动服用小还丹\n消灭妖怪可获得经验和金钱\n"
                + "经验足够即可升级\n";
        texts[5] = "是\n否\n确定\n取消\n是\n否";
        texts[8] = "卸下|出售|说明|取消";
        texts[9] = "装备已卸下，放入背包";        // also the wrap width of shop messages
        texts[10] = "出售成功，获得金钱：";
        texts[11] = "使用|出售|说明|取消";
        texts[12] = "操作成功";
        texts[13] = "升级|取消";
        texts[21] = "剧情进行中\n法力不足\n技能冷却中";
        texts[27] = "很久以前，|山中妖怪横行，|百姓苦不堪言。";
        texts[28] = "一位少年|离开了师门，|踏上了除妖之路。";
        texts[29] = "他来到山脚下的|一个小村子……";
        texts[30] = "修仙之路|从此开始";
        texts[31] = "按*键可以查看当前任务。";
        // global script, trigger 0: potions, skill, flight, quests 2 then 1 known (1 current), map 1 at (2,2)
        int[] layout = { 0x00618401, 0x00618202, 0x006C7E00, 0x00687E01, 0x00A10020 | 2 << 11, 0x00A10020 | 1 << 11,
                0x00104208 };
        // boxes (1.4): 1 body, 2 player attack (24 px round), 3 monster attack (16 px), 4 skill (40 px)
        int[] values = { 0, 0x7874888C, 0x68689898, 0x70709090, 0x5858A8A8 };
        ByteArrayOutputStream rp = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(rp);
        r.writeInt(6 << 24);
        int[] mapsTable = { 0, 1, 2 }, imgTable = new int[COLOURS.length];
        // Written in this fixed order; a null entry still takes its place as a zero count, so the
        // tables after it keep their positions.
        int[][] tables = { null, dsOffsets, null, imgTable, uiOffsets, mapsTable };
        for (int[] t : tables) ints(r, t);
        r.writeUTF("");
        r.writeShort(texts.length);
        for (String s : texts) r.writeUTF(s);
        ints(r, layout);
        ints(r, values);
        r.writeShort(0);                        // groupIds: none
        r.writeShort(frames.size());
        for (int[] f : frames) {
            // Image number in the top byte, x and y biased by 0x800 in 12 bits each, then width <<
            // 12 | height. fBg gives 0x00800800 and 0x000F0140.
            r.writeInt(f[0] << 24 | (f[1] + 0x800) << 12 | (f[2] + 0x800));
            r.writeInt((f[3] << 12) | f[4]);
        }
        r.writeShort(sprites.size());
        for (int[] s : sprites) ints(r, s);
        // The key count and each animation count go out as one byte, so both must stay below 256.
        r.writeByte(keys.size());
        for (int k = 0; k < keys.size(); k++) {
            r.writeInt(keys.get(k));
            r.writeByte(anims.get(k).length);
            for (short[] s : anims.get(k)) shorts(r, s);
        }
        write("res.png", rp.toByteArray());

        // ---- CH.txt (3), ZH.SMS.lng (2) ----
        String[] texts4 = new String[18];
        // String.join writes "null" for a null element, so unused slots are set to "" to leave
        // nothing between the bars.
        Arrays.fill(texts4, "");
        texts4[2] = "没有找到存档！";
        texts4[6] = "是否开启声音？";
        texts4[7] = "已有存档，开始新游戏后保存将覆盖原有进度，确定吗？";
        texts4[12] = "确定要退出游戏吗？";
        texts4[14] = "http://localhost/";
        texts4[15] = "你已经阵亡，药品也已用完，游戏结束。";
        texts4[17] = "确定返回主菜单吗？未保存的进度将会丢失。";
        String ch = "0:新游戏|1:继续游戏|2:声音设置|3:帮助|4:更多游戏|5:退出\n"
                + "继续游戏|音量设置|保存游戏|游戏帮助|返回主菜单\n"
                + String.join("|", texts4) + "\n"
                + "【关于】|本游戏的图片和音乐为空白占位资源。\n";
        write("CH.txt", ch.getBytes("UTF-8"));
        ByteArrayOutputStream lng = new ByteArrayOutputStream();
        DataOutputStream l = new DataOutputStream(lng);
        l.write(new byte[9]);
        for (String s : new String[] { "0", "0", "0", "0", "", "0" }) l.writeUTF(s);
        write("ZH.SMS.lng", lng.toByteArray());

        // ---- images (7): one flat colour each, as large as the frames cut from it ----
        int[][] size = new int[COLOURS.length][2];
        // Each image is as large as the furthest right and bottom edge of its frames, so every
        // frame fits: image 3 holds 8x8, 3x3 and 100x6 frames and comes out 100x8.
        for (int[] f : frames) {
            // size[] has only COLOURS.length rows and PH is beyond them, so indexing with it would
            // throw.
            if (f[0] == PH) continue;
            size[f[0]][0] = Math.max(size[f[0]][0], f[1] + f[3]);
            size[f[0]][1] = Math.max(size[f[0]][1], f[2] + f[4]);
        }
        for (int i = 0; i < COLOURS.length; i++) png(i + ".png", size[i][0], size[i][1], COLOURS[i]);
        png("cloud_1.png", 32, 20, 0xFFFFFF);
        png("cloud_2.png", 32, 20, 0xF0F0F0);
        new File(out, "logo").mkdirs();
        png("logo/last.png", 176, 60, 0x404040);

        // ---- music: silent MIDI, 0 = title and intro, 1 = play ----
        byte[] mid = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,   // format 0, 96 ticks a beat
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 };  // 2 s rest, end
        // Header length 6, format 0, one track, 96 ticks a quarter note. The 5-byte track is delta
        // 0x83 0x00 (384 ticks, four beats, 2 s at the default 120 bpm), then the end-of-track
        // event FF 2F 00. Both music files share these bytes.
        write("0.mid", mid);
        write("1.mid", mid);
    }

    /**
     * Indexed [row][column]. The outer ring is wall (2) and the rest floor (1), so floor runs from
     * column 1 to cols - 2 and row 1 to rows - 2.
     */
    static int[][] room(int cols, int rows) {
        int[][] g = new int[rows][cols];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                g[y][x] = (x == 0 || y == 0 || x == cols - 1 || y == rows - 1) ? 2 : 1;
        return g;
    }

    static String[] labels(int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) s[i] = "f" + i;
        return s;
    }

    // one UI group: A<short> image ids, A<short> frames; returns its offset
    static int group(DataOutputStream u, short[] images, short[] frameList) throws IOException {
        // The stream holds only groups, so its size before writing is this group's byte offset in
        // resUI.bin.
        int at = u.size();
        shorts(u, images);
        shorts(u, frameList);
        return at;
    }

    // one data set (5): types "S"/"I" per field; returns its offset
    static int dataSet(DataOutputStream d, String[] labels, String types, Object[][] rows) throws IOException {
        // Labels go out without a count, so there must be one label per type letter. Each row also
        // needs one value per letter, a String for S and an Integer for I, or the casts below
        // throw.
        int at = d.size();
        int n = types.length(), ns = 0, ni = 0;
        d.writeShort(n);
        d.writeShort(rows.length);
        for (String s : labels) d.writeUTF(s);
        for (int i = 0; i < n; i++)
            d.writeInt(types.charAt(i) == 'S' ? ns++ << 8 : 0x20000001 | ni++ << 8);
        d.writeShort(ns);
        d.writeShort(ni);
        // Within a row all string fields go first and then all int fields, each kind in field
        // order.
        for (Object[] row : rows) {
            for (int i = 0; i < n; i++) if (types.charAt(i) == 'S') d.writeUTF((String) row[i]);
            for (int i = 0; i < n; i++) if (types.charAt(i) == 'I') d.writeInt((Integer) row[i]);
        }
        return at;
    }

    // orthogonal 16x16 map: cell = ground | overlay<<8 | unit<<16 | script<<24 (6.1)
    static void writeMap(String name, String label, short[] images, short[] cells, byte[] units,
            String[][] labels, int[][] cmds, int[][] grid) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(bo);
        m.writeUTF(label);
        shorts(m, images);
        strings(m, labels[0]);
        ints(m, cmds[0]);
        m.write(new byte[] { 0, 0, 8, 16, 24, 0, 16, 0, 16, 0, 16, 16 });
        for (int v : new int[] { 0xFF, 0xFF, 0xFF, 0x7F, 0 }) m.writeInt(v);
        m.writeShort(cells.length / 2);
        for (short c : cells) m.writeShort(c);
        m.writeShort(0);                        // overlay palette: none
        m.writeShort(units.length);
        m.write(units);
        // Script i is labels[i] with cmds[i], and entry 0 of both is written earlier, so the two
        // arrays need the same length. The script values in map 1's cells (2, 3, 4) match these
        // indices.
        m.writeShort(cmds.length - 1);
        for (int i = 1; i < cmds.length; i++) {
            strings(m, labels[i]);
            ints(m, cmds[i]);
        }
        // Columns, then rows, one byte each, so a side can have at most 255 cells. Cells follow
        // row by row.
        m.writeByte(grid[0].length);
        m.writeByte(grid.length);
        for (int[] row : grid) for (int c : row) m.writeInt(c);
        write(name, bo.toByteArray());
    }

    // arrays with an s2 count, as GameCanvas.writeArray writes them (null = count 0)
    static void ints(DataOutputStream o, int[] a) throws IOException {
        // The count goes out as 16 bits. A null array writes 0 and no elements, the same as an
        // empty one.
        o.writeShort(a == null ? 0 : a.length);
        if (a != null) for (int v : a) o.writeInt(v);
    }

    static void shorts(DataOutputStream o, short[] a) throws IOException {
        o.writeShort(a == null ? 0 : a.length);
        if (a != null) for (short v : a) o.writeShort(v);
    }

    static void strings(DataOutputStream o, String[] a) throws IOException {
        o.writeShort(a == null ? 0 : a.length);
        if (a != null) for (String v : a) o.writeUTF(v);
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // BufferedImage rejects a zero width or height, so an image no frame reaches still gets a
        // 1x1 file.
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(out, name));
    }

    static void write(String name, byte[] b) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(b);
        f.close();
    }
}
