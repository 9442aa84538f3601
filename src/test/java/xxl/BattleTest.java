/*
 * Plays a running game through the Phone harness with key presses and reads or overwrites its
 * private fields by reflection to check the rules of combat and its rewards. Helpers find the
 * nearest living monster by Manhattan distance and walk to a target by holding the arrow key of
 * the larger axis. They strike with FIRE and close open boxes so that later keys reach free play.
 * roll swaps the game's random source for a fixed value, so drops and critical hits become
 * predictable. Each test builds its own phone with Phone.toPlay, writes into the arrays it reads
 * to set up a case, and the @After method stops the phone.
 */
package xxl;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Battle and its rewards: attack, monsters, level-up, drops, quick skills, flight, auto potion, game over. */
public class BattleTest {

    /**
     * Stays null when Phone.toPlay throws, which is why stop checks it.
     */
    private Phone phone;

    /**
     * Runs after every test, failing ones included, so no test leaves its phone running.
     */
    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The player's attributes: 0 HP, 1 MP, 2 attack, 3 defence, 4 experience, 10 money, 11 level, 18 flight, 19/20 max HP/MP. */
    private int[] player() throws Exception {
        // The array itself rather than a copy, so tests that assign into it change the game's own
        // values.
        return (int[]) Phone.get(phone.player(), "attributes");
    }

    /**
     * Index 0 is x and 1 is y, as approach steers by them; index 5 is -1 once the creature is
     * gone.
     */
    private static short[] where(Object creature) throws Exception {
        return (short[]) Phone.get(creature, "state");
    }

    private static int hp(Object creature) throws Exception {
        return ((int[]) Phone.get(creature, "attributes"))[0];
    }

    /** The nearest living monster (unit kind 47). */
    private Object nearestMonster() throws Exception {
        Vector all = (Vector) Phone.get(phone.runner(), "entities");
        short[] me = where(phone.player());
        Object best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < all.size(); i++) {
            Object c = all.elementAt(i);
            // Bits 4 to 9 of flags hold the unit kind: flags 0x2F3 gives 0x2F3 >> 4 = 0x2F, and &
            // 63 keeps 47, a monster. Dead monsters are skipped too.
            if ((Phone.getInt(c, "flags") >> 4 & 63) != 47 || hp(c) <= 0) {
                continue;
            }
            // Player at (80, 50) and monster at (100, 60) give 20 + 10 = 30; the strict < keeps
            // the first of equally near monsters.
            int d = Math.abs(where(c)[0] - me[0]) + Math.abs(where(c)[1] - me[1]);
            if (d < bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Closes whatever box is open (auto-potion warning, death script line) with FIRE. */
    private void closeBoxes() throws Exception {
        // At most ten presses, so a box that never closes cannot hang the test; it stops once
        // stat(0) is 6 (free play) and no box is open.
        for (int i = 0; i < 10 && (phone.stat(0) != 6 || Phone.is(phone.runner(), "boxOpen")); i++) {
            phone.press(Phone.FIRE);
        }
    }

    /** Walks towards the target until it is within reach on both axes, or gone (picked up, dead). */
    private void approach(Object target, int reach) throws Exception {
        // At most 60 steps of a 120 ms hold each.
        for (int i = 0; i < 60; i++) {
            // An open box takes the keys, so one left from a death script or warning would stop
            // the walk.
            closeBoxes();
            short[] me = where(phone.player()), it = where(target);
            int dx = it[0] - me[0], dy = it[1] - me[1];
            // With reach 20, dx 15 and dy -18 counts as reached; a target whose index 5 is -1 has
            // been picked up or has died, and walking stops as well.
            if (Math.abs(dx) <= reach && Math.abs(dy) <= reach || it[5] == -1) {
                return;
            }
            // The larger offset decides the key: dx 30 and dy -10 give RIGHT, and a tie such as dx
            // 10, dy -10 goes vertical, here UP.
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            phone.hold(key, 120);
        }
        // Reached only after all 60 steps leave the target out of reach.
        fail("never reached the target");
    }

    private int kills() throws Exception {
        // Index 1 of counters is the quest's kill counter the tests compare experience and money
        // against.
        return ((int[]) Phone.get(phone.player(), "counters"))[1];
    }

    /** Strikes the nearest monster with FIRE until it dies, then closes its death script's line; gives the monster. */
    private Object killNearest() throws Exception {
        final Object monster = nearestMonster();
        // The monster moves and chases, so each of at most 30 rounds walks back within 20 before a
        // 300 ms FIRE hold.
        for (int i = 0; i < 30 && hp(monster) > 0; i++) {
            approach(monster, 20);
            phone.hold(Phone.FIRE, 300);
        }
        // Gives the death script time to open its box, so closeBoxes below has it to close.
        Thread.sleep(300);
        closeBoxes();
        return monster;
    }

    /** The text of the open box, its wrapped lines joined. */
    private String boxLine() throws Exception {
        String[] lines = (String[]) Phone.get(phone.game(), "lines");
        // Null when no box is open, so checks compare with a constant's equals, which is false for
        // null.
        if (!Phone.is(phone.runner(), "boxOpen") || lines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    private String lastMessage(int i) throws Exception {
        // Reads the static field texts of app.menu.Messages from the running game.
        return ((String[]) phone.global("app.menu.Messages", "texts"))[i];
    }

    /** Fixes every roll of the game's RandomUtil to the value (15: no drop, no critical hit; 0: a drop). */
    private void roll(final int value) throws Exception {
        // Loads RandomUtil through the running game's own class loader, so the static field
        // replaced is the one the game reads.
        Field f = Class.forName("xxl.util.RandomUtil", true, phone.game().getClass().getClassLoader()).getDeclaredField("random");
        f.setAccessible(true);
        // Only the two nextInt overloads are fixed; any other Random method of the game stays
        // random.
        f.set(null, new Random() {
            public int nextInt() {
                return value;
            }

            public int nextInt(int bound) {
                // With value 15 and bound 10 this gives 5; value 0 gives 0 for every bound.
                return value % bound;
            }
        });
    }

    private Vector drops() throws Exception {
        return (Vector) Phone.get(phone.runner(), "drops");
    }

    /** Number of the given item in the bag. */
    private int inBag(int item) throws Exception {
        // Each slot is {item id, count}; the sum covers an item split over several slots.
        short[][] slots = (short[][]) Phone.get(phone.player(), "slots");
        int n = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == item) {
                n += slots[i][1];
            }
        }
        return n;
    }

    /** Waits until the player's HP changes; gives how much it fell. */
    private int nextHit() throws Exception {
        // Positive when HP fell; negative if a potion raised it first; fails after 8 s without a
        // change.
        final int before = player()[0];
        phone.waitFor("a monster's hit", new Phone.Check() {
            public boolean ok() throws Exception {
                return player()[0] != before;
            }
        }, 8000);
        return before - player()[0];
    }

    @Test
    public void fireKillsAMonsterThatChasesAndHitsBackForExperienceMoneyAndItsDeathScript() throws Exception {
        phone = Phone.toPlay();
        // A roll of 15 means no drop and no critical hit, so each strike does exactly attack less
        // defence.
        roll(15);
        final Object monster = nearestMonster();
        // Within 40 the monster comes on its own and hits back.
        approach(monster, 40);
        assertTrue("the monster hits back", nextHit() > 0);
        assertTrue(player()[0] < player()[19]);
        approach(monster, 20);
        // More HP for a moment, so that the strikes of one press cannot kill it.
        ((int[]) Phone.get(monster, "attributes"))[0] = 3000;
        // Presses until at least one strike has landed.
        phone.pressUntil("a strike", Phone.FIRE, new Phone.Check() {
            public boolean ok() throws Exception {
                return hp(monster) < 3000;
            }
        });
        // Each strike takes 101, so two strikes leave 3000 - 202 = 2798, and 202 % 101 is 0.
        assertEquals("attack 111 minus defence 10 per strike", 0, (3000 - hp(monster)) % 101);
        ((int[]) Phone.get(monster, "attributes"))[0] = 300;
        for (int i = 0; i < 30 && hp(monster) > 0; i++) {
            approach(monster, 20);
            phone.hold(Phone.FIRE, 300);
        }
        // Polls up to 3 s for the death script's box.
        phone.waitFor("the death script's line", new Phone.Check() {
            public boolean ok() throws Exception {
                return "山妖被消灭了！".equals(boxLine());
            }
        }, 3000);
        assertTrue("the quest's kill counter", kills() >= 1);
        // Experience starts at 0 and money at 1000, so each kill adds exactly 40 experience and 20
        // money.
        assertEquals(40 * kills(), player()[4]);
        assertEquals(1000 + 20 * kills(), player()[10]);
        // With two kills the money is 1040, and (1040 - 1000) / 2 gives 20.
        assertEquals("the money message says what a kill adds", "金钱+" + (player()[10] - 1000) / kills(), lastMessage(1));
        assertEquals("经验+40", lastMessage(0));
        assertEquals("a roll of 15 drops nothing", 0, drops().size());
    }

    @Test
    public void threeKillsRaiseTheLevelAndRefillHpAndMp() throws Exception {
        phone = Phone.toPlay();
        while (kills() < 2) {
            killNearest();
        }
        // Checked only when no extra kill landed on the way to two: 2 × 40 = 80 experience, still
        // below 100, so still level 1.
        if (kills() == 2) {
            assertEquals(80, player()[4]);
            assertEquals(1, player()[11]);
        }
        while (kills() < 3) {
            killNearest();
        }
        int[] a = player();
        assertEquals(2, a[11]);
        // Three kills give 3 × 40 = 120 experience, which passes 100; 120 - 100 leaves 20 at level
        // 2.
        assertEquals("120 experience less the 100 of level 1", 20, a[4]);
        // Level 2 raises max HP to 160 and max MP to 120, and both current values are refilled to
        // them.
        assertEquals(160, a[19]);
        assertEquals(160, a[0]);
        assertEquals(120, a[20]);
        assertEquals(120, a[1]);
    }

    @Test
    public void walkingOverADropPutsItInTheBag() throws Exception {
        phone = Phone.toPlay();
        // A roll of 0 makes the kill drop an item.
        roll(0);
        killNearest();
        assertEquals(1, drops().size());
        final Object drop = drops().elementAt(0);
        // Index 5 of a drop's stats holds its item id, here 6.
        assertEquals("妖丹", 6, ((short[]) Phone.get(drop, "stats"))[5]);
        assertEquals(0, inBag(6));
        // Reach 0 means standing on the drop's own coordinates.
        approach(drop, 0);
        assertEquals(1, inBag(6));
        assertEquals("获得妖丹", lastMessage(0));
        // The picked-up drop's state index 5 becomes -1, as for a dead creature.
        assertEquals(-1, where(drop)[5]);
    }

    @Test
    public void aQuickSkillCostsManaDamagesAndCoolsDownAndNeedsMana() throws Exception {
        phone = Phone.toPlay();
        roll(15);
        // With 0 MP key 1 shows the mana banner instead of casting.
        player()[1] = 0;
        phone.pressUntil("the mana line", '1', new Phone.Check() {
            public boolean ok() throws Exception {
                return "法力不足".equals(phone.global("app.menu.Messages", "banner"));
            }
        });
        // The refused cast leaves MP untouched.
        assertEquals(0, player()[1]);
        player()[1] = 110;
        final Object monster = nearestMonster();
        // Life for six hits, as the wave may hit more than once: a death script now would take the keys.
        ((int[]) Phone.get(monster, "attributes"))[0] = 900;
        // Within 16 the sword wave reaches the monster.
        approach(monster, 16);
        phone.pressUntil("the cast", '1', new Phone.Check() {
            public boolean ok() throws Exception {
                return player()[1] < 110;
            }
        });
        assertEquals("10 mana per whole 100 of max mana", 100, player()[1]);
        // The first wave hit takes 900 down to 750.
        phone.waitFor("the sword wave's damage", new Phone.Check() {
            public boolean ok() throws Exception {
                return hp(monster) <= 750;
            }
        }, 3000);
        // 111 / 100 is 1 in integer division, so each hit takes 150 and HP stays 900 - 150k.
        assertEquals("attack 111 / 100 * 150 a hit", 0, hp(monster) % 150);
        // A second cast during the cooldown is refused with its banner and costs nothing.
        phone.pressUntil("the cooldown line", '1', new Phone.Check() {
            public boolean ok() throws Exception {
                return "技能冷却中".equals(phone.global("app.menu.Messages", "banner"));
            }
        });
        assertEquals(100, player()[1]);
        // The death script runs during the cooldown; the cooldown still ends.
        ((int[]) Phone.get(monster, "attributes"))[0] = 150;
        killNearest();
        // Long enough for the cooldown to end even though the death script ran meanwhile.
        Thread.sleep(3000);
        // busy[0] is false once the cooldown is over and true again after the next cast.
        assertFalse(((boolean[]) Phone.get(phone.player(), "busy"))[0]);
        phone.pressUntil("a second cast", '1', new Phone.Check() {
            public boolean ok() throws Exception {
                return ((boolean[]) Phone.get(phone.player(), "busy"))[0];
            }
        });
    }

    @Test
    public void poundFliesAndLandsButNotOnAMapWithALabel() throws Exception {
        phone = Phone.toPlay();
        phone.pressUntil("flight", Phone.POUND, new Phone.Check() {
            public boolean ok() throws Exception {
                // Attribute 18 is 2 while flying and 1 once landed.
                return player()[18] == 2;
            }
        });
        short x = where(phone.player())[0];
        phone.hold(Phone.RIGHT, 400);
        assertTrue("flies to the right", where(phone.player())[0] > x);
        phone.pressUntil("landing", Phone.POUND, new Phone.Check() {
            public boolean ok() throws Exception {
                return player()[18] == 1;
            }
        });
        // Down along the west wall, then east along the south wall onto the step cell to the cave.
        for (int i = 0; i < 30 && where(phone.player())[1] < 200; i++) {
            closeBoxes();
            phone.hold(Phone.DOWN, 300);
        }
        // stat(2) becomes 2 on the cave map; at most 40 holds.
        for (int i = 0; i < 40 && phone.stat(2) != 2; i++) {
            closeBoxes();
            phone.hold(Phone.RIGHT, 300);
        }
        // Waits up to 5 s for both the cave map and free play, as entering may open a box first.
        phone.waitFor("the cave", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(2) == 2 && phone.stat(0) == 6;
            }
        }, 5000);
        closeBoxes();
        // On this map POUND opens a box instead of taking off.
        phone.pressUntil("the refusal", Phone.POUND, new Phone.Check() {
            public boolean ok() throws Exception {
                return boxLine() != null;
            }
        });
        assertEquals("由于剧情需要，此场景不能飞行", boxLine());
        // The player stays landed.
        assertEquals(1, player()[18]);
    }

    @Test
    public void aPotionIsDrunkAtLowHpAndWithoutPotionsDeathEndsTheGame() throws Exception {
        phone = Phone.toPlay();
        // The game starts with three potions, item 1.
        assertEquals(3, inBag(1));
        // HP 50 is low enough for the automatic potion.
        player()[0] = 50;
        phone.waitFor("the potion", new Phone.Check() {
            public boolean ok() throws Exception {
                return inBag(1) == 2;
            }
        }, 3000);
        // The potion adds its 50: 50 + 50 = 100.
        assertEquals(100, player()[0]);
        // The warning follows the potion in the same tick of the game's thread.
        phone.waitFor("the low-stock warning", new Phone.Check() {
            public boolean ok() throws Exception {
                return "药品不足，请及时购买，请注意存档".equals(boxLine());
            }
        }, 1000);
        closeBoxes();
        // Clearing every potion slot leaves the player with none for the next low HP.
        short[][] slots = (short[][]) Phone.get(phone.player(), "slots");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == 1) {
                slots[i][0] = slots[i][1] = 0;
            }
        }
        // Low enough that a monster's hits kill.
        player()[0] = 20;
        final Object monster = nearestMonster();
        // Polls up to 20 s; while no box is open it walks back to the monster so it keeps hitting.
        phone.waitFor("the game-over box", new Phone.Check() {
            public boolean ok() throws Exception {
                if (boxLine() == null) {
                    approach(monster, 16);
                }
                return "你已经阵亡，药品也已用完，游戏结束。".equals(boxLine());
            }
        }, 20000);
        // Death left HP at exactly 0.
        assertEquals(0, player()[0]);
        // FIRE leaves the game-over box for state 100.
        phone.pressUntil("the title", Phone.FIRE, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.state() == 100;
            }
        });
    }

    @Test
    public void aMonstersHitCostsAttackLessDefenceAndAtLeastOne() throws Exception {
        phone = Phone.toPlay();
        // As after any map change: hits then count once the scripts have let timer 4 run 3 s.
        Phone.set(phone.runner(), "dirty", Boolean.FALSE);
        approach(nearestMonster(), 20);
        // One below max, so the refund after the hit is visible.
        player()[1] = player()[20] - 1;
        assertEquals("attack 30 less defence 12", 18, nextHit());
        assertEquals("a hit refunds mana up to the max", player()[20], player()[1]);
        // Defence 1000 is far above attack 30, so the hit is floored at 1.
        player()[3] = 1000;
        assertEquals(1, nextHit());
    }

    @Test
    public void theLevelRisesWhenExperienceReachesTheTableValue() throws Exception {
        phone = Phone.toPlay();
        Object me = phone.player();
        // addStat(amount, attribute index), called by reflection as the test cannot name the
        // game's classes directly.
        java.lang.reflect.Method addStat = me.getClass().getMethod("addStat", int.class, int.class);
        // HP 1, so a refill on level-up is visible.
        player()[0] = 1;
        addStat.invoke(me, 99, 4);
        assertEquals("one short of table row 0 + 100", 1, player()[11]);
        assertEquals(99, player()[4]);
        addStat.invoke(me, 1, 4);
        // Adding the last 1 reaches 100: level 2, experience back to 0.
        assertEquals(2, player()[11]);
        assertEquals(0, player()[4]);
        assertEquals("refilled", 160, player()[0]);
        assertEquals("row 1 + 100 + 10 for level 2", 130, player()[21]);
    }

    @Test
    public void aFullBagGrowsByASlotForTheDrop() throws Exception {
        phone = Phone.toPlay();
        short[][] slots = (short[][]) Phone.get(phone.player(), "slots");
        // Puts one of item 3 in every empty slot, so no slot is free for the drop.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == 0) {
                slots[i][0] = 3;
                slots[i][1] = 1;
            }
        }
        // A roll of 0 forces the drop.
        roll(0);
        killNearest();
        final Object drop = drops().elementAt(0);
        approach(drop, 0);
        assertEquals(1, inBag(6));
        // The full bag had 24 slots; picking up the drop made it 25.
        assertEquals(25, ((short[][]) Phone.get(phone.player(), "slots")).length);
    }
}
