package app.menu;

import java.util.Vector;

import xxl.Main;
import app.game.screen.GameCanvas;
import xxl.constants.Constants;
import app.world.WorldMap;

/**
 * Menu controller: handleInput dispatches on mode (0 main list, 2 equipment and bag, 3 skills, 4
 * tasks, 5 system) and then on currentScreen, a sub-screen shared across panels through static
 * fields.
 */
public final class EventRunner implements Constants {
    public GameCanvas renderer;
    public short[] tiles;
    public String label;
    public byte[] tileFlags;
    public byte[] tileSize = {16, 16};
    public int[] values;
    public short[] cellTable;
    public String[][] labels;
    public int[][] cellIds;
    public int[][] commands;
    public short[] cameraData;
    public byte alpha = 127;
    public int[] counters = new int[5];
    public int selected = -1;
    public boolean redraw = false;
    public WorldMap player;
    public Vector pendingEvents;
    public int selectedIndex;
    public boolean dirty;
    public boolean completed;
    public boolean active;
    private int cursor;
    private int optionIndex;
    private int sellCount;
    private int confirmIndex;
    private int bagIndex;
    private int pageStart;
    private int mode;
    private int mainCursor;
    /**
     * Static, so the sub-screen state is shared by every instance and survives between calls;
     * changeScreen updates it together with sourceScreen and returnScreen.
     */
    private static int currentScreen = 0;
    private static int sourceScreen = 0;
    /**
     * A returnScreen of -1 means there is no explicit return target, and closing falls back to
     * sourceScreen.
     */
    private static int returnScreen = 0;
    private String[] options;
    private String[] descriptions;
    public String[] choices;
    private short[] bounds2;
    private int visibleRows;
    // equipment slot shown at each cursor position
    private static int[] cursorOrder = {6, 4, 0, 1, 5, 3};
    private int keyTimer;
    private int gridRows;
    private int columns2;

    // Handles a key press for the panel that is currently open
    private void handleInput(int key) {
        // The panels label lets nested switch cases leave the whole dispatch at once; a plain
        // break only leaves the innermost switch.
        panels:
        switch (mode) {
            case 0:
                {
                    // mainCursor moves over 5 entries; the panel opened is mainCursor + 1, so
                    // entries map to modes 1..5.
                    mainCursor = renderer.moveCursor(mainCursor, 5, key, 19);
                    if (!Main.current.state.isPressed(17) && !Main.current.state.isPressed(20)) {
                        // Entry 0 would open mode 1, which handleInput never handles, so a confirm
                        // on the first entry is ignored.
                        if (!Main.current.state.isPressed(19) && !Main.current.state.isPressed(12)
                                && !Main.current.state.isPressed(5) && !Main.current.state.isPressed(14)
                                && !Main.current.state.isPressed(8) || mainCursor + 1 == 1) {
                            break;
                        }
                        openPanel(mainCursor + 1);
                        break;
                    }
                    // Closing the menu resets state and clears keys, so the same back press is not
                    // seen again by the game screen.
                    switchState(0, 6, true);
                    player.closeMenu();
                    mainCursor = 0;
                    System.currentTimeMillis();
                    Main.current.state.held = false;
                    Main.current.state.clearKeys();
                    return;
                }
            case 2:
                {
                    // equipment and bag
                    player.updateEquipment();
                    // Kept to detect whether sellCount changed on screen 4, which avoids
                    // rebuilding the sale text every frame.
                    int previousCount = sellCount;
                    switch (currentScreen) {
                        case 0:
                            {
                                // The equipment grid is 2 columns of 3 rows over the six
                                // cursorOrder entries; up and down move by 3 to switch column.
                                int previousCursor = cursor;
                                if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)) {
                                    if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)) {
                                        if (Main.current.state.isPressed(15) || Main.current.state.isPressed(4)) {
                                            if (cursor >= 0) {
                                                // Leaving the grid upward falls back to the same row
                                                // in the other column, so cursor 1 goes to 4.
                                                cursor -= 3;
                                                if (cursor < 0) {
                                                    cursor = previousCursor + 3;
                                                }
                                            }
                                        } else if (Main.current.state.isPressed(16) || Main.current.state.isPressed(6)) {
                                            if (cursor < cursorOrder.length) {
                                                cursor += 3;
                                                if (cursor >= cursorOrder.length) {
                                                    // Leaving the grid downward mirrors this, so cursor
                                                    // 4 goes to 1.
                                                    cursor = previousCursor - 3;
                                                }
                                            }
                                        } else if (Main.current.state.isPressed(17) || Main.current.state.isPressed(20)) {
                                            openPanel(0);
                                        }
                                    } else if (cursor >= 0) {
                                        // Moving left from the first slot (cursor 0 becomes -1)
                                        // leaves the panel and returns to the main list.
                                        cursor--;
                                        if (cursor < 0) {
                                            openPanel(0);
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
                                if (!Main.current.state.isPressed(12) && !Main.current.state.isPressed(19)
                                        && !Main.current.state.isPressed(5)
                                        || player.equipment[cursorOrder[cursor]][0] == 0) {
                                    break panels;
                                }
                                options = renderer.splitText(renderer.texts[8], '|',
                                        renderer.textWidth(renderer.texts[8], false));
                                // The popup is opened with sourceScreen 0, the equipment side;
                                // later branches test sourceScreen == 0 to tell equipped items
                                // from bag items.
                                changeScreen(1, 0);
                                break panels;
                            }
                        case 1:
                            // option popup for the selected item
                            if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)) {
                                if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)) {
                                    if (!Main.current.state.isPressed(20) && !Main.current.state.isPressed(17)) {
                                        if (!Main.current.state.isPressed(12) && !Main.current.state.isPressed(19)
                                                && !Main.current.state.isPressed(5)) {
                                            break;
                                        }
                                        switch (optionIndex) {
                                            case 0:
                                                // Option 0 unequips from the equipment side and
                                                // needs one free bag slot, or uses or equips from
                                                // the bag side.
                                                if (sourceScreen == 0) {
                                                    if (player.freeBagSlots() > 0) {
                                                        player.unequip(cursorOrder[cursor]);
                                                        choices = renderer.splitText(renderer.texts[9], '|',
                                                                renderer.textWidth(renderer.texts[9], false));
                                                    } else {
                                                        choices = renderer.splitText("\u80cc\u5305\u5df2\u6ee1", '|',
                                                                renderer.textWidth(renderer.texts[9], false));
                                                    }
                                                } else if (player.itemType(player.bag[bagIndex][0]) == 12) {
                                                    renderer.showItemInfo(player.bag[bagIndex][0], player.bag[bagIndex][2]);
                                                } else if (player.itemType(player.bag[bagIndex][0]) != 7
                                                        && player.itemType(player.bag[bagIndex][0]) != 8) {
                                                    // Item attribute 11 is compared with player stat 11,
                                                    // and equipping is refused while the attribute is
                                                    // higher.
                                                    if (player.itemAttribute(player.bag[bagIndex][0], 11, null) > player.stats[11]) {
                                                        choices = renderer.splitText("\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f", '|',
                                                                renderer.textWidth("\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f", false));
                                                    } else {
                                                        int index = bagIndex;
                                                        int slot = player.equipSlotFor(player.itemType(player.bag[bagIndex][0]), index);
                                                        player.equip(slot, index);
                                                        choices = renderer.splitText(renderer.texts[12], '|',
                                                                renderer.textWidth(renderer.texts[12], false));
                                                    }
                                                } else {
                                                    player.useItem(bagIndex);
                                                    choices = renderer.splitText(renderer.texts[12], '|',
                                                            renderer.textWidth(renderer.texts[12], false));
                                                }
                                                optionIndex = 0;
                                                changeScreen(2, returnScreen);
                                                break;
                                            case 1:
                                                // For type 12 the second option is cancel, not sell.
                                                if (player.itemType(player.bag[bagIndex][0]) == 12) {
                                                    if (returnScreen != -1) {
                                                        changeScreen(returnScreen, -1);
                                                    } else {
                                                        changeScreen(sourceScreen, 0);
                                                    }
                                                } else if (sourceScreen == 0) {
                                                    // Selling from the equipment side skips the quantity
                                                    // screen and goes straight to confirmation.
                                                    changeScreen(5, returnScreen);
                                                } else {
                                                    // The bag side first asks for a quantity, starting
                                                    // at 1; the popup's price is attribute 9 / 5 per
                                                    // unit, so a value of 100 shows 20.
                                                    sellCount = 1;
                                                    choices = renderer.splitText(new StringBuffer().append("\u51fa\u552e|")
                                                            .append(player.itemName(player.bag[bagIndex][0])).append("|")
                                                            .append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                                            .append("\u91d1\u989d\uff1a")
                                                            .append(player.itemAttribute(player.bag[bagIndex][0], 9, null) / 5 * sellCount)
                                                            .toString(), '|',
                                                            renderer.textWidth(new StringBuffer().append("\u51fa\u552e|")
                                                            .append(player.itemName(player.bag[bagIndex][0])).append("|")
                                                            .append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                                            .append("\u91d1\u989d\uff1a")
                                                            .append(player.itemAttribute(player.bag[bagIndex][0], 9, null) / 5 * sellCount)
                                                            .toString(), false));
                                                    changeScreen(4, 3);
                                                }
                                                optionIndex = 0;
                                                break;
                                            case 2:
                                                if (sourceScreen == 0) {
                                                    renderer.showItemInfo(player.equipment[cursorOrder[cursor]][0],
                                                            player.equipment[cursorOrder[cursor]][1]);
                                                } else {
                                                    renderer.showItemInfo(player.bag[bagIndex][0], player.bag[bagIndex][2]);
                                                }
                                                optionIndex = 0;
                                                changeScreen(2, returnScreen);
                                                break;
                                            // Option 3 is cancel in the four-entry bag menu.
                                            case 3:
                                                if (returnScreen != -1) {
                                                    changeScreen(returnScreen, -1);
                                                } else {
                                                    changeScreen(sourceScreen, 0);
                                                }
                                                optionIndex = 0;
                                                break panels;
                                            default:
                                                break panels;
                                        }
                                        break;
                                    }
                                    // Back closes the popup without acting and drops the option
                                    // list.
                                    optionIndex = 0;
                                    options = null;
                                    if (returnScreen != -1) {
                                        changeScreen(returnScreen, -1);
                                        break panels;
                                    }
                                    changeScreen(sourceScreen, -1);
                                    break panels;
                                }
                                optionIndex--;
                                if (optionIndex < 0) {
                                    // Moving up from the first option wraps to the last one.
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
                            if (!Main.current.state.isPressed(12) && !Main.current.state.isPressed(5)
                                    && !Main.current.state.isPressed(19) && !Main.current.state.isPressed(20)) {
                                break;
                            }
                            choices = null;
                            if (returnScreen != -1) {
                                changeScreen(returnScreen, -1);
                            } else {
                                changeScreen(sourceScreen, -1);
                            }
                            // Keys are cleared so the dismiss press does not also act on the
                            // screen that opens next.
                            Main.current.state.clearKeys();
                            break;
                        case 3:
                            // bag grid
                            if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)) {
                                if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)) {
                                    if (!Main.current.state.isPressed(15) && !Main.current.state.isPressed(4)) {
                                        if (!Main.current.state.isPressed(16) && !Main.current.state.isPressed(6)) {
                                            if (!Main.current.state.isPressed(17) && !Main.current.state.isPressed(20)) {
                                                if (!Main.current.state.isPressed(12) && !Main.current.state.isPressed(19)
                                                        && !Main.current.state.isPressed(5)
                                                        || player.bag[bagIndex][0] == 0) {
                                                    break;
                                                }
                                                if (player.itemType(player.bag[bagIndex][0]) != 7
                                                        && player.itemType(player.bag[bagIndex][0]) != 8) {
                                                    if (player.itemType(player.bag[bagIndex][0]) == 12) {
                                                        options = renderer.splitText("\u8bf4\u660e|\u53d6\u6d88", '|',
                                                                renderer.textWidth("\u8bf4\u660e|\u53d6\u6d88", false));
                                                    } else {
                                                        options = renderer.splitText("\u88c5\u5907|\u51fa\u552e|\u8bf4\u660e|\u53d6\u6d88",
                                                                '|',
                                                                renderer.textWidth("\u88c5\u5907|\u51fa\u552e|\u8bf4\u660e|\u53d6\u6d88",
                                                                false));
                                                    }
                                                } else {
                                                    options = renderer.splitText(renderer.texts[11], '|',
                                                            renderer.textWidth(renderer.texts[11], false));
                                                }
                                                changeScreen(1, 3);
                                                break panels;
                                            }
                                            // Leaving the bag resets its position, so the next
                                            // visit starts at the first cell and first page.
                                            bagIndex = 0;
                                            pageStart = 0;
                                            changeScreen(0, -1);
                                            break panels;
                                        }
                                        // The bag is taken as filled from index 0 with no gaps;
                                        // bag.length - freeBagSlots() is the count of used cells.
                                        if (bagIndex < player.bag.length - player.freeBagSlots()) {
                                            bagIndex++;
                                            // The 1-based grid row of bagIndex; with 4 columns,
                                            // index 3 gives row 1 and index 4 gives row 2.
                                            int row = (bagIndex + 1) % columns2 == 0 ? (bagIndex + 1) / columns2
                                                    : (bagIndex + 1) / columns2 + 1;
                                            // Scrolls down one row once the cursor passes the last
                                            // visible row (gridRows rows from pageStart).
                                            if (row > gridRows + pageStart) {
                                                pageStart++;
                                            }
                                            // Moving past the last used cell wraps to the first
                                            // one.
                                            if (bagIndex >= player.bag.length - player.freeBagSlots()) {
                                                pageStart = 0;
                                                bagIndex = 0;
                                            }
                                            break panels;
                                        }
                                        break;
                                    }
                                    if (bagIndex >= 0) {
                                        bagIndex--;
                                        int row = (bagIndex + 1) % columns2 == 0 ? (bagIndex + 1) / columns2
                                                : (bagIndex + 1) / columns2 + 1;
                                        // Scrolls up one row when the cursor moves above the first
                                        // visible row.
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
                                    // Moving up by a full row; above the top row the cursor is
                                    // clamped to cell 0.
                                    bagIndex -= columns2;
                                    int row = (bagIndex + 1) % columns2 == 0 ? (bagIndex + 1) / columns2
                                            : (bagIndex + 1) / columns2 + 1;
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
                            if (bagIndex < player.bag.length - player.freeBagSlots()) {
                                bagIndex += columns2;
                                int row = (bagIndex + 1) % columns2 == 0 ? (bagIndex + 1) / columns2
                                        : (bagIndex + 1) / columns2 + 1;
                                if (row > gridRows + pageStart) {
                                    pageStart++;
                                }
                                if (bagIndex >= player.bag.length - player.freeBagSlots()) {
                                    pageStart = 0;
                                    // Moving down past the used cells wraps to the same column in
                                    // the first row.
                                    bagIndex %= columns2;
                                }
                                break panels;
                            }
                            break;
                        case 4:
                            // choosing how many to sell
                            if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)
                                    && !Main.current.state.isPressed(16) && !Main.current.state.isPressed(6)) {
                                if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)
                                        && !Main.current.state.isPressed(15) && !Main.current.state.isPressed(4)) {
                                    if (!Main.current.state.isPressed(20) && !Main.current.state.isPressed(17)) {
                                        if ((Main.current.state.isPressed(12) || Main.current.state.isPressed(19)
                                                || Main.current.state.isPressed(5)) && sellCount != 0) {
                                            changeScreen(5, returnScreen);
                                        }
                                    } else {
                                        sellCount = 0;
                                        choices = null;
                                        if (returnScreen != -1) {
                                            changeScreen(returnScreen, -1);
                                        } else {
                                            changeScreen(sourceScreen, -1);
                                        }
                                        Main.current.state.clearKeys();
                                    }
                                } else {
                                    sellCount--;
                                    if (sellCount <= 0) {
                                        sellCount = 0;
                                    }
                                }
                            } else {
                                sellCount++;
                                // The count is capped at the stack size held in bag[bagIndex][1].
                                if (sellCount >= player.bag[bagIndex][1]) {
                                    sellCount = player.bag[bagIndex][1];
                                }
                            }
                            // The text is rebuilt only when the count changed or no text exists
                            // yet.
                            if (choices != null && previousCount == sellCount) {
                                break;
                            }
                            choices = renderer.splitText(new StringBuffer().append("\u51fa\u552e|")
                                    .append(player.itemName(player.bag[bagIndex][0]))
                                    .append("|").append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                    .append("\u91d1\u989d\uff1a")
                                    .append(player.itemAttribute(player.bag[bagIndex][0], 9, null) / 7 * sellCount)
                                    .toString(), '|',
                                    renderer.textWidth(new StringBuffer().append("\u51fa\u552e|")
                                    .append(player.itemName(player.bag[bagIndex][0]))
                                    .append("|").append("\u6570\u91cf\uff1a").append(sellCount).append("|")
                                    .append("\u91d1\u989d\uff1a")
                                    .append(player.itemAttribute(player.bag[bagIndex][0], 9, null) / 7 * sellCount)
                                    .toString(), false));
                            break panels;
                        case 5:
                            // sale confirmation
                            if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)
                                    && !Main.current.state.isPressed(16) && !Main.current.state.isPressed(6)) {
                                if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)
                                        && !Main.current.state.isPressed(15) && !Main.current.state.isPressed(4)) {
                                    if (!Main.current.state.isPressed(20) && !Main.current.state.isPressed(17)) {
                                        if (!Main.current.state.isPressed(12) && !Main.current.state.isPressed(19)
                                                && !Main.current.state.isPressed(5)) {
                                            break;
                                        }
                                        // confirmIndex runs over 1..2 (1 sells, 2 cancels); while
                                        // it is 0 confirm does nothing until a direction is
                                        // pressed.
                                        switch (confirmIndex) {
                                            case 1:
                                                {
                                                    int money = 0;
                                                    // returnScreen is 0 only when the sale started from
                                                    // the equipment side.
                                                    if (returnScreen == 0) {
                                                        money = player.sellEquipped(cursorOrder[cursor]);
                                                    } else {
                                                        // Each call sells one unit of the stack, repeated
                                                        // sellCount times, and the returned money is added
                                                        // up.
                                                        for (int n = 0; n < sellCount; n++) {
                                                            money += player.sellBagItem(bagIndex);
                                                        }
                                                    }
                                                    choices = renderer.splitText(new StringBuffer().append(renderer.texts[10])
                                                            .append(money).toString(), '|',
                                                            renderer.textWidth(renderer.texts[10], false));
                                                    changeScreen(2, returnScreen);
                                                    break;
                                                }
                                            case 2:
                                                confirmIndex = 0;
                                                choices = null;
                                                if (returnScreen != -1) {
                                                    changeScreen(returnScreen, -1);
                                                    break;
                                                }
                                                changeScreen(sourceScreen, -1);
                                                break panels;
                                            default:
                                                break panels;
                                        }
                                        break;
                                    }
                                    confirmIndex = 0;
                                    choices = null;
                                    if (returnScreen != -1) {
                                        changeScreen(returnScreen, -1);
                                    } else {
                                        changeScreen(sourceScreen, -1);
                                    }
                                    Main.current.state.clearKeys();
                                    break panels;
                                }
                                confirmIndex--;
                                // Moving left wraps 1 to 2, and moving right wraps 2 to 1.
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
                    if (Main.current.state.hasInput()) {
                        keyTimer = 0;
                    }
                    // Compared after input so descriptions are rebuilt only when the cursor moves.
                    int previousCursor = cursor;
                    switch (currentScreen) {
                        case 0:
                            if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)) {
                                if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)) {
                                    if (!Main.current.state.isPressed(17) && !Main.current.state.isPressed(20)) {
                                        if (Main.current.state.isPressed(12) || Main.current.state.isPressed(19)
                                                || Main.current.state.isPressed(5)) {
                                            options = renderer.splitText(renderer.texts[13], '|',
                                                    renderer.textWidth(renderer.texts[13], false));
                                            descriptions = null;
                                            changeScreen(1, 0);
                                            break panels;
                                        }
                                    } else {
                                        openPanel(0);
                                    }
                                } else {
                                    cursor--;
                                    if (cursor < pageStart) {
                                        pageStart--;
                                    }
                                    if (cursor < 0) {
                                        openPanel(0);
                                    }
                                }
                            } else {
                                cursor++;
                                // Scrolls the list so the cursor stays within visibleRows rows
                                // from pageStart.
                                if (cursor > pageStart + visibleRows - 1) {
                                    pageStart++;
                                }
                                // Moving past the last skill wraps to the top.
                                if (cursor >= player.skills.length) {
                                    cursor = 0;
                                    pageStart = 0;
                                }
                            }
                            if (descriptions != null && previousCursor == cursor) {
                                break;
                            }
                            descriptions = renderer.splitText(new StringBuffer().append(player.skillInfo[cursor][0])
                                    .append('|').append(player.skillInfo[cursor][1]).toString(), '|',
                                    bounds2[6] - bounds2[4]);
                            break panels;
                        case 1:
                            {
                                // Worked out before handling keys so the cost text below matches
                                // the current skill.
                                int cost = player.skillUpgradeCost(cursor);
                                if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)) {
                                    if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)) {
                                        if (Main.current.state.isPressed(17) || Main.current.state.isPressed(20)) {
                                            changeScreen(returnScreen, -1);
                                            descriptions = null;
                                            break panels;
                                        }
                                        if (Main.current.state.isPressed(12) || Main.current.state.isPressed(19)
                                                || Main.current.state.isPressed(5)) {
                                            switch (optionIndex) {
                                                case 0:
                                                    // Skill entry 6 counts as the level; 5 or above is
                                                    // treated as the top level.
                                                    if (player.skills[cursor][6] >= 5) {
                                                        choices = renderer.splitText("\u6280\u80fd\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7",
                                                                '|',
                                                                renderer.textWidth("\u6280\u80fd\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7",
                                                                false));
                                                        optionIndex = 0;
                                                        changeScreen(2, returnScreen);
                                                        break;
                                                    }
                                                    // Stat 10 holds the player's money; the cost is
                                                    // checked before it is taken.
                                                    if (player.getStat(10) < cost) {
                                                        choices = renderer.splitText("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f", '|',
                                                                renderer.textWidth("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f", false));
                                                        optionIndex = 0;
                                                        changeScreen(2, returnScreen);
                                                        break;
                                                    }
                                                    // Money is taken before the upgrade, with stat 10
                                                    // already checked to cover the cost.
                                                    player.addStat(-cost, 10);
                                                    player.upgradeSkill(cursor);
                                                    choices = renderer.splitText("\u6280\u80fd\u5347\u7ea7\u6210\u529f", '|',
                                                            renderer.textWidth("\u6280\u80fd\u5347\u7ea7\u6210\u529f", false));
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
                                            descriptions = null;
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
                                // The cost text is built once and stays until the cursor changes
                                // or descriptions is cleared.
                                if (descriptions != null && previousCursor == cursor) {
                                    break panels;
                                }
                                descriptions = renderer.wrapText(new StringBuffer()
                                        .append("\u672c\u6280\u80fd\u5347\u7ea7\u9700\u8981\u7684\u91d1\u94b1\u4e3a\uff1a")
                                        .append(cost).toString(), bounds2[6] - bounds2[4]);
                                break panels;
                            }
                        case 2:
                            if (!Main.current.state.isPressed(12) && !Main.current.state.isPressed(5)
                                    && !Main.current.state.isPressed(19) && !Main.current.state.isPressed(20)) {
                                break;
                            }
                            choices = null;
                            if (returnScreen != -1) {
                                changeScreen(returnScreen, -1);
                            } else {
                                changeScreen(sourceScreen, -1);
                            }
                            Main.current.state.clearKeys();
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                {
                    // task list, newest entry first
                    if (Main.current.state.hasInput()) {
                        keyTimer = 0;
                    }
                    int previousCursor = cursor;
                    switch (currentScreen) {
                        case 0:
                            if (!Main.current.state.isPressed(14) && !Main.current.state.isPressed(8)) {
                                if (!Main.current.state.isPressed(13) && !Main.current.state.isPressed(2)) {
                                    if (!Main.current.state.isPressed(17) && !Main.current.state.isPressed(20)) {
                                        break;
                                    }
                                    pageStart = 0;
                                    openPanel(0);
                                    break;
                                }
                                cursor--;
                                if (cursor < pageStart) {
                                    pageStart--;
                                }
                                if (cursor < 0) {
                                    openPanel(0);
                                }
                                break;
                            }
                            cursor++;
                            if (cursor > pageStart + visibleRows - 1) {
                                pageStart++;
                            }
                            // Moving past the last task wraps to the top.
                            if (cursor > player.tasks.size() - 1) {
                                pageStart = 0;
                                cursor = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Cursor 0 shows the last element of tasks, so the list displays newest first;
                    // with no tasks nothing is read.
                    if (player.tasks.size() > 0 && (descriptions == null || previousCursor != cursor)) {
                        descriptions = renderer.wrapText(player.taskInfo(((Integer) player.tasks
                                .elementAt(player.tasks.size() - 1 - cursor)).intValue())[1],
                                bounds2[6] - bounds2[4]);
                    }
                    return;
                }
            case 5:
                handleSystemInput();
                return;
            default:
                break;
        }
    }
}
