/*
 * Exercises the free-play system menu, opened with the right soft key: resume, volume, save with
 * its messages and record, help, back to title with its confirm box, Continue from the save, and
 * New Game's question before a save is overwritten. Each test starts from Phone.toPlay and steers
 * the menu through choose, which waits on runner fields read by reflection (dialogMenuIndex,
 * dialogPhase, saveStatus) or on stat 0. Stat 0 is 14 while a menu is open and 6 in free play.
 * Saves go to the record store xxl_game, which Phone.start deletes, so each test begins without a
 * save.
 */
package xxl;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The system menu of free play (right soft key): resume, volume, save, help, back to title, and Continue. */
public class SystemMenuTest {

    /**
     * Null until Phone.toPlay returns, so stop skips a phone whose setup failed.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Read fresh on each call through the canvas, so a check always sees the runner the canvas
     * holds at that moment.
     */
    private Object runner() throws Exception {
        return phone.runner();
    }

    /**
     * The player's live position array; tests clone it before play moves on.
     */
    private short[] position() throws Exception {
        return (short[]) Phone.get(phone.player(), "state");
    }

    /**
     * A Check for pressUntil and waitFor that holds when stat 0 has the given value.
     */
    private Phone.Check stat0(final int value) {
        return new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == value;
            }
        };
    }

    /**
     * A Check on an int field of the runner, read by reflection each time it runs.
     */
    private Phone.Check field(final String field, final int value) {
        return new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt(runner(), field) == value;
            }
        };
    }

    /** Opens the system menu, moves to the entry and confirms it until the check holds. */
    private void choose(final int entry, Phone.Check done) throws Exception {
        // The menu counts as open only when stat 0 is 14 and the runner's dialogOpen flag is set;
        // stat 0 alone would also match the character menu.
        phone.pressUntil("the system menu", Phone.RIGHT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 14 && Phone.is(runner(), "dialogOpen");
            }
        });
        // The tests treat entry 0 as where the menu opens, so no DOWN press is made for it;
        // otherwise DOWN is pressed until dialogMenuIndex equals the entry, at most eight times.
        if (entry != 0) {
            phone.pressUntil("system menu entry " + entry, Phone.DOWN, field("dialogMenuIndex", entry));
        }
        phone.pressUntil("the action of system menu entry " + entry, Phone.FIRE, done);
    }

    /**
     * Entry 2 saves: it waits for the runner's saveStatus to be 1, then presses FIRE until stat 0
     * is back to 14, leaving the system menu open for the caller.
     */
    private void save() throws Exception {
        choose(2, field("saveStatus", 1));
        phone.pressUntil("the menu after saving", Phone.FIRE, stat0(14));
    }

    /** Back to title from the open system menu's last entry, answering yes. */
    private void backToTitle() throws Exception {
        // Expects the system menu to be open already; entry 4 puts up the quit question in a box,
        // and the left soft key answers yes, which leads to title state 100.
        phone.pressUntil("the quit question", Phone.DOWN, field("dialogMenuIndex", 4));
        phone.pressUntil("the quit question", Phone.FIRE, phone.flag("runner.boxOpen"));
        phone.pressUntil("the title", Phone.LEFT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.state() == 100;
            }
        });
    }

    /** Back to title, then Continue until free play. */
    private void backToTitleAndContinue() throws Exception {
        backToTitle();
        // Title entry 1 is Continue; it must lead to play state 101, and free play is then awaited
        // for up to 10 s.
        phone.chooseTitleEntry(1, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.state() == 101;
            }
        });
        phone.waitFor("free play", stat0(6), 10000);
    }

    /**
     * Resume must leave the position unchanged and give the keys back to walking: holding DOWN for
     * 300 ms must raise y.
     */
    @Test
    public void resumeClosesTheMenuAndPlayGoesOn() throws Exception {
        phone = Phone.toPlay();
        short[] before = (short[]) position().clone();
        choose(0, stat0(6));
        assertFalse(Phone.is(runner(), "dialogOpen"));
        assertEquals(before[0], position()[0]);
        assertEquals(before[1], position()[1]);
        phone.hold(Phone.DOWN, 300);
        assertTrue(position()[1] > before[1]);
    }

    /**
     * The sound object is read once from Main.current; its volume and active fields follow the
     * volume page (dialogPhase 1). A further RIGHT at 5 keeps 5, active is false at 0, and the
     * right soft key returns to the menu page (dialogPhase 0).
     */
    @Test
    public void volumeGoesFromZeroToFiveAndTheMusicFollows() throws Exception {
        phone = Phone.toPlay();
        final Object sound = Phone.get(phone.global("xxl.Main", "current"), "sound");
        choose(1, field("dialogPhase", 1));
        phone.pressUntil("volume 5", Phone.RIGHT, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt(sound, "volume") == 5;
            }
        });
        assertTrue(Phone.is(sound, "active"));
        phone.press(Phone.RIGHT);
        assertEquals(5, Phone.getInt(sound, "volume"));
        phone.pressUntil("volume 0", Phone.LEFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt(sound, "volume") == 0;
            }
        });
        assertFalse(Phone.is(sound, "active"));
        phone.pressUntil("the menu", Phone.RIGHT_SOFT, field("dialogPhase", 0));
        assertEquals(14, phone.stat(0));
    }

    /**
     * Help (entry 3) opens the canvas text view with more than one line; the right soft key closes
     * it and leaves the system menu open with stat 0 of 14.
     */
    @Test
    public void helpShowsTheTextThenReturnsToTheMenu() throws Exception {
        phone = Phone.toPlay();
        choose(3, phone.flag("inTextView"));
        assertTrue(((String[]) Phone.get(phone.game(), "textLines")).length > 1);
        phone.pressUntil("the help to close", Phone.RIGHT_SOFT, TitleMenuTest.not(phone.flag("inTextView")));
        assertEquals(14, phone.stat(0));
        assertTrue(Phone.is(runner(), "dialogOpen"));
    }

    @Test
    public void saveShowsItsMessagesAndWritesTheStore() throws Exception {
        phone = Phone.toPlay();
        // savingText is cleared first so that the watcher records only texts from this save.
        Phone.set(runner(), "savingText", null);
        final Vector seen = new Vector();
        // Polls every 2 ms and appends each non-null text that differs from the last one recorded,
        // so each message is listed once and in order; it stops at the second expected message or
        // on any exception.
        Thread watch = new Thread() {
            public void run() {
                try {
                    while (!seen.contains("已成功保存")) {
                        Object text = Phone.get(runner(), "savingText");
                        if (text != null && !text.equals(seen.isEmpty() ? null : seen.lastElement())) {
                            seen.addElement(text);
                        }
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                }
            }
        };
        watch.start();
        // Stat 0 of 109 is what the test waits for once the save is chosen; the watcher then has
        // up to 3 s to see the last message.
        choose(2, stat0(109));
        watch.join(3000);
        assertEquals("[存储中..., 已成功保存]", seen.toString());
        // With false the store is not created, so the open succeeds only if the save wrote it, and
        // it must hold exactly one record.
        RecordStore store = RecordStore.openRecordStore("xxl_game", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        phone.pressUntil("the menu after saving", Phone.FIRE, stat0(14));
    }

    @Test
    public void backToTitleAsksThenContinueReturnsToTheSavedPlace() throws Exception {
        // Saves after a short walk down, then walks on so y differs, answers no to the quit box
        // and must stay in the menu in state 101; back to title and Continue must then bring back
        // the saved map and position, not the later ones.
        phone = Phone.toPlay();
        phone.hold(Phone.DOWN, 300);
        short[] saved = (short[]) position().clone();
        int map = phone.stat(2);
        save();
        phone.pressUntil("free play", Phone.RIGHT_SOFT, stat0(6));
        phone.hold(Phone.DOWN, 300);
        assertTrue(position()[1] != saved[1]);

        choose(4, phone.flag("runner.boxOpen"));
        phone.pressUntil("no", Phone.RIGHT_SOFT, TitleMenuTest.not(phone.flag("runner.boxOpen")));
        // Gives the game time to act on the no answer before the states are checked.
        Thread.sleep(200);
        assertEquals(14, phone.stat(0));
        assertEquals(101, phone.state());
        backToTitleAndContinue();
        assertEquals(map, phone.stat(2));
        assertEquals(saved[0], position()[0]);
        assertEquals(saved[1], position()[1]);
    }

    @Test
    public void newGameAsksBeforeOverwritingTheSave() throws Exception {
        // With a save in the store, New Game asks first: no keeps title state 100 and the record
        // byte for byte, while yes starts the intro (state 1), which is skipped with the right
        // soft key as in toPlay.
        phone = Phone.toPlay();
        save();
        backToTitle();
        RecordStore store = RecordStore.openRecordStore("xxl_game", false);
        byte[] before = store.getRecord(1);
        store.closeRecordStore();
        phone.chooseTitleEntry(0, phone.flag("runner.boxOpen"));
        assertEquals(100, phone.state());
        phone.pressUntil("no", Phone.RIGHT_SOFT, TitleMenuTest.not(phone.flag("runner.boxOpen")));
        Thread.sleep(300);
        assertEquals(100, phone.state());
        store = RecordStore.openRecordStore("xxl_game", false);
        assertArrayEquals(before, store.getRecord(1));
        store.closeRecordStore();
        phone.chooseTitleEntry(0, phone.flag("runner.boxOpen"));
        phone.pressUntil("a new game", Phone.LEFT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.state() == 1;
            }
        });
        phone.waitFor("free play of the new game", new Phone.Check() {
            public boolean ok() throws Exception {
                if (phone.state() == 1) {
                    phone.press(Phone.RIGHT_SOFT);
                }
                return phone.state() == 101 && phone.stat(0) == 6;
            }
        }, 20000);
        store = RecordStore.openRecordStore("xxl_game", false);
        assertArrayEquals("the old save stays until the player saves", before, store.getRecord(1));
        store.closeRecordStore();
        // The left soft key opens the character menu, not the system menu left open before.
        phone.pressUntil("the character menu", Phone.LEFT_SOFT, stat0(14));
        // dialogOpen false tells the character menu apart from the system menu, since both give
        // stat 0 of 14.
        assertFalse(Phone.is(runner(), "dialogOpen"));
    }

    @Test
    public void aSavedGameReadsBackWhole() throws Exception {
        // Sets chosen values in the player's live arrays, quest list and the runner's level,
        // saves, and takes a snapshot; the same values are zeroed before Continue, so an equal
        // snapshot afterwards can only come from reading the save back.
        phone = Phone.toPlay();
        Object player = phone.player();
        int[] attributes = (int[]) Phone.get(player, "attributes");
        attributes[4] = 37;     // experience
        attributes[10] = 4321;  // money
        attributes[11] = 7;     // level
        short[][] bag = (short[][]) Phone.get(player, "slots");
        bag[0][0] = 2;
        bag[0][1] = 3;
        ((Vector) Phone.get(player, "questIds")).addElement(new Integer(1));
        Phone.set(player, "currentQuest", new Integer(1));
        Phone.set(runner(), "level", new Integer(5));
        save();
        String whole = snapshot();

        attributes[4] = attributes[10] = attributes[11] = 0;
        bag[0][0] = bag[0][1] = 0;
        ((Vector) Phone.get(player, "questIds")).removeAllElements();
        Phone.set(player, "currentQuest", new Integer(0));
        Phone.set(runner(), "level", new Integer(0));
        backToTitleAndContinue();
        assertEquals(whole, snapshot());
    }

    /** Map, position, stats, bag, equipment, quests and the last field of the save, as text. */
    private String snapshot() throws Exception {
        // Joins map, position and the player's arrays into one string with Arrays.toString and
        // deepToString, so a single assertEquals compares them all and shows any difference.
        Object player = phone.player();
        short[] state = (short[]) Phone.get(player, "state");
        StringBuffer s = new StringBuffer("map " + phone.stat(2) + " at " + state[0] + "," + state[1]);
        s.append(" stats ").append(java.util.Arrays.toString((short[]) Phone.get(player, "stats")));
        s.append(" attributes ").append(java.util.Arrays.toString((int[]) Phone.get(player, "attributes")));
        s.append(" bag ").append(java.util.Arrays.deepToString((short[][]) Phone.get(player, "slots")));
        s.append(" equipment ").append(java.util.Arrays.deepToString((short[][]) Phone.get(player, "equipSlots")));
        s.append(" quests ").append(Phone.get(player, "questIds")).append(" current ").append(Phone.get(player, "currentQuest"));
        s.append(" level ").append(Phone.get(runner(), "level"));
        return s.toString();
    }
}
