/*
 * Drives the character menu of a running game with key presses and checks the EventRunner's menu
 * fields and the player's arrays against equipping, using, selling, upgrading, the task list and
 * the shop. Navigation helpers press a key until a named int field of the runner reaches a value,
 * so a test waits on the game's own update rather than counting presses. Some checks call the
 * player's public methods by name through reflection. page paints the runner into a 176 × 208
 * image, and rowsShowing uses it to find which pixel rows change when one attribute is altered.
 * Each test builds its phone with Phone.toPlay, and the @After method stops it.
 */
package xxl;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The character menu (left soft key in free play): status, equipment and bag, skills, tasks, shop. */
public class CharacterMenuTest {

    /**
     * Null when Phone.toPlay threw, hence the check in stop.
     */
    private Phone phone;

    /**
     * Runs after each test, failing ones included.
     */
    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Reads an int field of the EventRunner by name, e.g. currentScreen or cursor.
     */
    private int field(String name) throws Exception {
        return Phone.getInt(phone.runner(), name);
    }

    /** The player's attributes: 0 HP, 1 MP, 2 attack, 3 defence, 4 experience, 10 money, 11 level, 12 dodge, 13 crit. */
    private int[] attributes() throws Exception {
        // The array itself, so assignments into it set up a case in the running game.
        return (int[]) Phone.get(phone.player(), "attributes");
    }

    /**
     * Each slot is {item id, count}; an empty slot has id 0.
     */
    private short[][] bag() throws Exception {
        return (short[][]) Phone.get(phone.player(), "slots");
    }

    /**
     * Slot 0 holds the weapon; [0][0] is its item id, 0 when nothing is worn.
     */
    private short[][] equipped() throws Exception {
        return (short[][]) Phone.get(phone.player(), "equipSlots");
    }

    /**
     * Sums every slot holding the item, so split stacks count as one total.
     */
    private int count(int item) throws Exception {
        int n = 0;
        short[][] bag = bag();
        for (int i = 0; i < bag.length; i++) {
            if (bag[i][0] == item) {
                n += bag[i][1];
            }
        }
        return n;
    }

    /** A String[] of the EventRunner (options, menuChoices …) as one string, or null. */
    private String text(String name) throws Exception {
        // No separator, as for one message wrapped over several lines.
        return join(name, "");
    }

    private String join(String name) throws Exception {
        // Menu options joined as, e.g., four options into "a|b|c|d".
        return join(name, "|");
    }

    private String join(String name, String between) throws Exception {
        String[] lines = (String[]) Phone.get(phone.runner(), name);
        if (lines == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // The separator goes before every entry but the first.
            b.append(i > 0 ? between : "").append(lines[i]);
        }
        return b.toString();
    }

    /** Calls a method of the player, the running game's WorldMap. */
    private Object call(String name, Object... args) throws Exception {
        // Takes the first public method with that name and argument count; boxed Integer arguments
        // are unboxed for int parameters by invoke.
        Method[] methods = phone.player().getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                return methods[i].invoke(phone.player(), args);
            }
        }
        // No public method matched the name and argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads the field anew on every poll, so pressUntil sees the game's updates.
     */
    private Phone.Check is(final String field, final int value) {
        return new Phone.Check() {
            public boolean ok() throws Exception {
                return field(field) == value;
            }
        };
    }

    /** Presses the key until the menu shows the given sub-screen. */
    private void toScreen(int key, int screen) throws Exception {
        // The screen number goes into the label, so a failure names the screen that was never
        // reached.
        phone.pressUntil("menu screen " + screen, key, is("currentScreen", screen));
    }

    /** From free play: opens the character menu and enters the tab (0 status … 4 shop). */
    private void openTab(final int tab) throws Exception {
        // stat(0) is 14 once the character menu is open.
        phone.pressUntil("the character menu", Phone.LEFT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 14;
            }
        });
        if (tab > 0) {
            // Tab 4 is reached by LEFT, wrapping from tab 0; the others by RIGHT, e.g. tab 2
            // presses RIGHT until mainCursor is 2.
            phone.pressUntil("tab " + tab, tab == 4 ? Phone.LEFT : Phone.RIGHT, is("mainCursor", tab));
            // FIRE enters the tab's panel, whose panelMode is one above the tab: tab 3 gives 4.
            // Tab 0 needs neither step.
            phone.pressUntil("panel " + tab, Phone.FIRE, is("panelMode", tab + 1));
        }
    }

    /** In the bag grid: moves the cursor onto the item (RIGHT wraps over the items; off them, LEFT steps back). */
    private void bagCursorTo(int item) throws Exception {
        // At most 12 presses; on an empty slot (id 0) it steps LEFT back onto the items, otherwise
        // RIGHT.
        for (int i = 0; i < 12 && bag()[field("bagIndex")][0] != item; i++) {
            phone.press(bag()[field("bagIndex")][0] == 0 ? Phone.LEFT : Phone.RIGHT);
        }
        // Fails when twelve presses never reached the item.
        assertEquals(item, bag()[field("bagIndex")][0]);
    }

    /** In the equipment tab: down from the first slot to the weapon slot (cursor 2), then into the bag. */
    private void intoTheBag() throws Exception {
        // From the weapon slot one more DOWN moves the menu into the bag, screen 3.
        phone.pressUntil("the weapon slot", Phone.DOWN, is("cursor", 2));
        toScreen(Phone.DOWN, 3);
    }

    /** Paints the menu page as the game does into an image of the screen's size; gives its pixels. */
    private int[] page() throws Exception {
        Image image = Image.createImage(176, 208);
        Object runner = phone.runner();
        // Calls the runner's own paint with the image's Graphics, outside the game's painting.
        runner.getClass().getMethod("paint", Graphics.class).invoke(runner, image.getGraphics());
        int[] pixels = new int[176 * 208];
        // Pixels are row-major with scanlength 176, so pixel i lies in row i / 176.
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    /**
     * The first and last row where the page differs from before when the attribute takes the value.
     * (Few paints a test: Method.invoke fails after about 15 calls on the MIDlet's classes.)
     */
    private int[] rowsShowing(int[] before, int attribute, int value) throws Exception {
        // The attribute is set only for this paint and restored after it, so the game keeps its
        // value.
        int[] a = attributes();
        int old = a[attribute];
        a[attribute] = value;
        int[] after = page();
        a[attribute] = old;
        int[] rows = { -1, -1 };
        for (int i = 0; i < after.length; i++) {
            if (after[i] != before[i]) {
                // The first changed pixel fixes rows[0] once, and every later one moves rows[1]:
                // changes at pixels 352 and 1000 give rows 2 and 5. No change leaves {-1, -1}.
                rows[0] = rows[0] < 0 ? i / 176 : rows[0];
                rows[1] = i / 176;
            }
        }
        return rows;
    }

    @Test
    public void theStatusTabShowsEachValueOfThePlayerInItsPlace() throws Exception {
        phone = Phone.toPlay();
        openTab(0);
        // No dialog may cover the status page being compared.
        assertFalse(Phone.is(phone.runner(), "dialogOpen"));
        // hudSprites frame 21: HP bar and MP bar (points 0, 2), then the seven numbers (points 4..10)
        short[] at = (short[]) Phone.get(phone.runner(), "statsLayout");
        String[] names = { "HP", "MP", "level", "experience", "attack", "defence", "dodge", "crit", "money" };
        int[] attribute = { 0, 1, 11, 4, 2, 3, 12, 13, 10 };
        // Point k is stored as x at 2k and y at 2k + 1, so the HP bar's y is at[1] and the seven
        // numbers use at[9] to at[21].
        int[] y = { at[1], at[5], at[9], at[11], at[13], at[15], at[17], at[19], at[21] };
        int[] before = page();
        for (int k = 0; k < names.length; k++) {
            // The bars get 1, which changes their fill; the numbers get 12345678, wide enough to
            // change pixels.
            int[] rows = rowsShowing(before, attribute[k], k < 2 ? 1 : 12345678);
            // Every changed row must lie within 8 rows of the value's own y.
            assertTrue(names[k] + " drawn at row " + y[k] + ", changed rows " + rows[0] + ".." + rows[1],
                    rows[0] >= y[k] - 8 && rows[1] <= y[k] + 8);
        }
        // RIGHT_SOFT closes the menu until stat(0) is 6 again.
        phone.pressUntil("free play", Phone.RIGHT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 6;
            }
        });
    }

    @Test
    public void theSwordIsUnequippedAndEquippedAndAHigherLevelItemIsRefused() throws Exception {
        phone = Phone.toPlay();
        call("addOne", 5, 0);                                   // 玄铁剑, level 3
        // Attack includes the worn sword's +8.
        int attack = attributes()[2];
        openTab(1);
        phone.pressUntil("the weapon slot", Phone.DOWN, is("cursor", 2));
        assertEquals(3, equipped()[0][0]);                      // 铁剑, attack +8
        // FIRE on the slot opens the options, screen 1; FIRE on the first option does it and shows
        // the result, screen 2.
        toScreen(Phone.FIRE, 1);
        assertEquals("卸下|出售|说明|取消", join("options"));
        toScreen(Phone.FIRE, 2);
        assertEquals("装备已卸下，放入背包", text("menuChoices"));
        assertEquals(0, equipped()[0][0]);
        assertEquals(1, count(3));
        assertEquals(attack - 8, attributes()[2]);
        // FIRE leaves the result for screen 0, then DOWN enters the bag, screen 3.
        toScreen(Phone.FIRE, 0);
        toScreen(Phone.DOWN, 3);
        bagCursorTo(3);
        toScreen(Phone.FIRE, 1);
        assertEquals("装备|出售|说明|取消", join("options"));
        toScreen(Phone.FIRE, 2);
        assertEquals("操作成功", text("menuChoices"));
        assertEquals(3, equipped()[0][0]);
        assertEquals(attack, attributes()[2]);
        // From this result FIRE returns straight to the bag, screen 3.
        toScreen(Phone.FIRE, 3);
        bagCursorTo(5);
        toScreen(Phone.FIRE, 1);
        toScreen(Phone.FIRE, 2);
        // Level 1 is below the sword's 3, so it stays in the bag and the weapon slot keeps item 3.
        assertEquals("您的等级不够", text("menuChoices"));
        assertEquals(3, equipped()[0][0]);
        assertEquals(1, count(5));
    }

    @Test
    public void aPotionIsDescribedUsedAndSoldByQuantity() throws Exception {
        phone = Phone.toPlay();
        openTab(1);
        intoTheBag();
        bagCursorTo(1);                                         // 小还丹 ×3, price 50
        assertEquals(3, count(1));
        toScreen(Phone.FIRE, 1);
        assertEquals("使用|出售|说明|取消", join("options"));
        // optionIndex 2 is the third option.
        phone.pressUntil("说明", Phone.DOWN, is("optionIndex", 2));
        toScreen(Phone.FIRE, 2);
        assertEquals("小还丹恢复50点生命。", text("menuChoices"));
        // FIRE returns from the description to the bag.
        toScreen(Phone.FIRE, 3);

        // HP 10, so the potion's 50 shows: 10 + 50 = 60.
        attributes()[0] = 10;
        toScreen(Phone.FIRE, 1);
        toScreen(Phone.FIRE, 2);
        assertEquals("操作成功", text("menuChoices"));
        assertEquals(60, attributes()[0]);
        assertEquals(2, count(1));
        toScreen(Phone.FIRE, 3);

        int money = attributes()[10];
        toScreen(Phone.FIRE, 1);
        phone.pressUntil("出售", Phone.DOWN, is("optionIndex", 1));
        toScreen(Phone.FIRE, 4);
        // RIGHT raises sellCount; after two, more presses keep it at 2, as only two are left.
        phone.pressUntil("two to sell", Phone.RIGHT, is("sellCount", 2));
        phone.pressUntil("no more than the stack", Phone.RIGHT, is("sellCount", 2));
        // A seventh of the price: 50 / 7 is 7, and 7 × 2 = 14.
        assertEquals("出售小还丹数量：2金额：14", text("menuChoices"));
        // FIRE confirms on screen 5, then shows the result on screen 2.
        toScreen(Phone.FIRE, 5);
        toScreen(Phone.FIRE, 2);
        assertEquals("出售成功，获得金钱：14", text("menuChoices"));
        assertEquals(money + 14, attributes()[10]);
        assertEquals(0, count(1));
    }

    @Test
    public void aSkillIsUpgradedForItsCostAndRefusedWithoutTheMoney() throws Exception {
        phone = Phone.toPlay();
        // upgradeData[0][6] is skill 0's level; the array itself, so later reads see the upgrade.
        int[][] skills = (int[][]) Phone.get(phone.player(), "upgradeData");
        assertEquals(1, skills[0][6]);
        openTab(2);
        toScreen(Phone.FIRE, 1);
        assertEquals("升级|取消", join("options"));
        // The cost line is filled in after the options appear, so it is polled up to 2 s.
        phone.waitFor("the cost", new Phone.Check() {
            public boolean ok() throws Exception {
                return "本技能升级需要的金钱为：1500".equals(text("descriptionLines"));
            }
        }, 2000);
        toScreen(Phone.FIRE, 2);
        // 1000 money is below the 1500 cost, so level and money stay as they were.
        assertEquals("您的金钱不够", text("menuChoices"));
        assertEquals(1, skills[0][6]);
        assertEquals(1000, attributes()[10]);
        toScreen(Phone.FIRE, 0);

        attributes()[10] = 5000;
        int maxHp = attributes()[19];
        toScreen(Phone.FIRE, 1);
        toScreen(Phone.FIRE, 2);
        assertEquals("技能升级成功", text("menuChoices"));
        assertEquals(2, skills[0][6]);
        // 5000 - 1500 = 3500, and the new level adds 10 to max HP.
        assertEquals(3500, attributes()[10]);
        assertEquals(maxHp + 10, attributes()[19]);
    }

    @Test
    public void theTaskListShowsTheKnownQuestsNewestFirstWithTheirText() throws Exception {
        phone = Phone.toPlay();
        openTab(3);
        phone.waitFor("the newest quest's text", new Phone.Check() {
            public boolean ok() throws Exception {
                return "村长请你消灭村外的三只山妖。".equals(text("descriptionLines"));
            }
        }, 2000);
        // The known quest ids, newest first.
        assertEquals("[2, 1]", Phone.get(phone.player(), "questIds").toString());
        // DOWN to cursor 1 shows the older quest's text.
        phone.pressUntil("the older quest", Phone.DOWN, is("cursor", 1));
        phone.waitFor("the older quest's text", new Phone.Check() {
            public boolean ok() throws Exception {
                return "去村子里拜见村长，听听他有什么吩咐。".equals(text("descriptionLines"));
            }
        }, 2000);
    }

    @Test
    public void theShopSellsByQuantityAndRefusesWithoutTheMoney() throws Exception {
        phone = Phone.toPlay();
        openTab(4);
        assertEquals(0, field("cursor"));                       // 小还丹, price 50
        toScreen(Phone.FIRE, 1);
        // Here options holds the quantity line, and optionIndex below is the quantity.
        assertEquals("购买小还丹数量：1金额：50", text("options"));
        phone.pressUntil("two to buy", Phone.RIGHT, is("optionIndex", 2));
        assertEquals("购买小还丹数量：2金额：100", text("options"));
        toScreen(Phone.FIRE, 5);
        toScreen(Phone.FIRE, 2);
        assertEquals("购买成功，请查看背包", text("menuChoices"));
        // 1000 - 2 × 50 = 900, and 3 + 2 = 5 potions.
        assertEquals(900, attributes()[10]);
        assertEquals(5, count(1));
        toScreen(Phone.FIRE, 0);

        phone.pressUntil("玄铁剑", Phone.RIGHT, is("cursor", 3));  // price 1500
        toScreen(Phone.FIRE, 1);
        toScreen(Phone.FIRE, 2);
        assertEquals("您的金钱不够", text("menuChoices"));
        assertEquals(900, attributes()[10]);
        // 900 is below 1500, so nothing is bought.
        assertEquals(0, count(5));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void leftFromTheFirstShopItemWrapsToTheLastWithTheGridInView() throws Exception {
        phone = Phone.toPlay();
        openTab(4);
        // LEFT from cursor 0 wraps to 3, the last of the four items.
        phone.pressUntil("the last item", Phone.LEFT, is("cursor", 3));
        assertEquals("one row of four items needs no scrolling", 0, field("pageStart"));
        // Painting must still work with the cursor on the last item.
        page();
    }

    @Test
    public void theFirstSalePriceShownIsWhatIsPaidASeventhOfThePrice() throws Exception {
        phone = Phone.toPlay();
        int money = attributes()[10];
        openTab(1);
        intoTheBag();
        bagCursorTo(2);                                         // 回气丹, price 60
        toScreen(Phone.FIRE, 1);
        phone.pressUntil("出售", Phone.DOWN, is("optionIndex", 1));
        toScreen(Phone.FIRE, 4);
        // 60 / 7 is 8 in integer division.
        assertEquals("出售回气丹数量：1金额：8", text("menuChoices"));
        toScreen(Phone.FIRE, 5);
        toScreen(Phone.FIRE, 2);
        assertEquals(money + 8, attributes()[10]);
        // One of the two 回气丹 remains.
        assertEquals(1, count(2));

        // an equipped item is sold at once, also for a seventh: 铁剑 300 → 42
        assertEquals(42, ((Integer) call("sellItem", 0)).intValue());
        assertEquals(money + 8 + 42, attributes()[10]);
        assertEquals(0, equipped()[0][0]);
    }

    @Test
    public void anUpgradeCostsMoreEachLevelAndStopsAtFive() throws Exception {
        phone = Phone.toPlay();
        int[][] skills = (int[][]) Phone.get(phone.player(), "upgradeData");
        int maxHp = attributes()[19];
        for (int level = 1; level < 5; level++) {
            // 1500, 2000, 2500 and 3000 for levels 1 to 4.
            assertEquals(1000 + 500 * level, ((Integer) call("upgradeCost", 0)).intValue());
            call("upgrade", 0);
        }
        // Four upgrades reach level 5, each adding 10 to max HP.
        assertEquals(5, skills[0][6]);
        assertEquals(maxHp + 4 * 10, attributes()[19]);
        // A fifth call at level 5 changes neither level nor max HP.
        call("upgrade", 0);
        assertEquals(5, skills[0][6]);
        assertEquals(maxHp + 4 * 10, attributes()[19]);

        // the menu refuses a sixth level and keeps the money
        attributes()[10] = 99999;
        openTab(2);
        toScreen(Phone.FIRE, 1);
        toScreen(Phone.FIRE, 2);
        assertEquals("技能已经达到最高级", text("menuChoices"));
        assertEquals(99999, attributes()[10]);
    }

    @Test
    public void anItemIsEquippedOnceThePlayersLevelReachesItsOwn() throws Exception {
        phone = Phone.toPlay();
        call("addOne", 5, 0);                                   // 玄铁剑, level 3, attack +20
        // Level 3 equals the sword's own level, which is enough.
        attributes()[11] = 3;
        int attack = attributes()[2];
        openTab(1);
        intoTheBag();
        bagCursorTo(5);
        toScreen(Phone.FIRE, 1);
        toScreen(Phone.FIRE, 2);
        assertEquals("操作成功", text("menuChoices"));
        assertEquals(5, equipped()[0][0]);
        assertEquals(1, count(3));                              // the old sword went to the bag
        // The old sword's +8 leaves and the new one's +20 comes in.
        assertEquals(attack - 8 + 20, attributes()[2]);
    }

    @Test
    public void theShopTakesExactlyPriceTimesQuantity() throws Exception {
        phone = Phone.toPlay();
        // 119 is one short of 2 × 60.
        attributes()[10] = 119;                                 // one short of two 回气丹 at 60
        openTab(4);
        phone.pressUntil("回气丹", Phone.RIGHT, is("cursor", 1));
        toScreen(Phone.FIRE, 1);
        phone.pressUntil("two to buy", Phone.RIGHT, is("optionIndex", 2));
        toScreen(Phone.FIRE, 2);
        assertEquals("您的金钱不够", text("menuChoices"));
        toScreen(Phone.FIRE, 0);

        // Exactly 2 × 60, which must leave 0.
        attributes()[10] = 120;
        toScreen(Phone.FIRE, 1);
        phone.pressUntil("two to buy", Phone.RIGHT, is("optionIndex", 2));
        toScreen(Phone.FIRE, 5);
        toScreen(Phone.FIRE, 2);
        assertEquals(0, attributes()[10]);
        // The two bought join the two the game starts with.
        assertEquals(4, count(2));
    }
}
