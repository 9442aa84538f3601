/*
 * Checks the title menu reached through Phone.toTitle: its six entries and wrap-around, the text
 * splitter, sound settings, help scrolling, the more-games request, the exit question, Continue
 * without a save, and the pause when another screen is shown. Entries are picked by position with
 * chooseTitleEntry. Results are read by reflection from the GameCanvas, its runner and the static
 * fields of xxl.Main, whose current instance holds the sound object. The not helper is shared with
 * SystemMenuTest for waiting until a flag clears.
 */
package xxl;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The start and the title menu's jobs, run in MicroEmulator's headless host. */
public class TitleMenuTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Reads Main.current on each call, so checks see the sound object of the running MIDlet.
     */
    private Object sound() throws Exception {
        return Phone.get(phone.global("xxl.Main", "current"), "sound");
    }

    private Phone.Check volume(final int volume) {
        return new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt(sound(), "volume") == volume;
            }
        };
    }

    /**
     * Package-private so SystemMenuTest can reuse it; an exception from the wrapped check passes
     * through unchanged.
     */
    static Phone.Check not(final Phone.Check check) {
        return new Phone.Check() {
            public boolean ok() throws Exception {
                return !check.ok();
            }
        };
    }

    /**
     * page holds the selected entry: UP from entry 0 must wrap to 5, and DOWN from 5 must wrap
     * back to 0.
     */
    @Test
    public void startReachesTheTitleMenuWithItsSixEntries() throws Exception {
        phone = Phone.toTitle();
        int[] ids = (int[]) Phone.get(phone.game(), "lineIds");
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, ids);
        phone.pressUntil("the last entry, by wrapping", Phone.UP, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt(phone.game(), "page") == 5;
            }
        });
        phone.pressUntil("the first entry, by wrapping", Phone.DOWN, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt(phone.game(), "page") == 0;
            }
        });
    }

    @Test
    public void menuTextsSplitAtEveryDelimiter() throws Exception {
        // Each delimiter ends a field, so the leading one gives an empty first field and the
        // doubled one an empty field between a and b, four fields in all.
        assertArrayEquals(new String[] {"", "a", "", "b"}, app.game.screen.GameCanvas.splitString("|a||b", '|'));
    }

    /**
     * Volume stays within 0 to 5: two more RIGHT presses at 5 keep 5 and a LEFT at 0 keeps 0,
     * while active is false at 0 and true at 1 and 5; closing must leave title state 100.
     */
    @Test
    public void soundSettingsChangeTheVolumeWithinZeroToFive() throws Exception {
        phone = Phone.toTitle();
        phone.chooseTitleEntry(2, phone.flag("inSoundMenu"));
        phone.pressUntil("volume 5", Phone.RIGHT, volume(5));
        assertTrue(Phone.is(sound(), "active"));
        phone.press(Phone.RIGHT, 2);
        assertEquals(5, Phone.getInt(sound(), "volume"));
        phone.pressUntil("volume 4", Phone.LEFT, volume(4));
        phone.pressUntil("volume 0", Phone.LEFT, volume(0));
        assertFalse(Phone.is(sound(), "active"));
        phone.press(Phone.LEFT);
        assertEquals(0, Phone.getInt(sound(), "volume"));
        phone.pressUntil("volume 1", Phone.RIGHT, volume(1));
        assertTrue(Phone.is(sound(), "active"));
        phone.pressUntil("the sound menu to close", Phone.RIGHT_SOFT, not(phone.flag("inSoundMenu")));
        assertEquals(100, phone.state());
    }

    @Test
    public void helpTextScrollsAndCloses() throws Exception {
        phone = Phone.toTitle();
        phone.chooseTitleEntry(3, phone.flag("inTextView"));
        String[] lines = (String[]) Phone.get(phone.game(), "textLines");
        assertTrue(lines.length > 1);
        // The runner's live array, so the checks below read its first cell directly on each press.
        final int[] scroll = (int[]) Phone.get(phone.runner(), "scrollOffset");
        phone.pressUntil("a scroll down", Phone.DOWN, new Phone.Check() {
            public boolean ok() {
                return scroll[0] == 1;
            }
        });
        phone.pressUntil("a scroll up", Phone.UP, new Phone.Check() {
            public boolean ok() {
                return scroll[0] == 0;
            }
        });
        phone.pressUntil("the help to close", Phone.RIGHT_SOFT, not(phone.flag("inTextView")));
    }

    @Test
    public void moreGamesRequestsTheLocalPage() throws Exception {
        phone = Phone.toTitle();
        Phone.messages.removeAllElements();
        // The check sleeps 300 ms before each look, giving the emulator time to post the message
        // that holds the requested URL; the title state must stay 100 afterwards.
        phone.chooseTitleEntry(4, new Phone.Check() {
            public boolean ok() throws Exception {
                Thread.sleep(300);
                return Phone.messages.toString().indexOf("http://localhost/") >= 0;
            }
        });
        assertEquals(100, phone.state());
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() throws Exception {
        // No closes the box and changes nothing: nextAction is -1, no pause is shown and
        // Main.stopped is false; yes ends the MIDlet, clearing Main.current and setting stopped.
        phone = Phone.toTitle();
        phone.chooseTitleEntry(5, phone.flag("runner.boxOpen"));
        phone.pressUntil("the box to close", Phone.RIGHT_SOFT, not(phone.flag("runner.boxOpen")));
        Thread.sleep(200);
        assertEquals(-1, Phone.getInt(phone.game(), "nextAction"));
        assertFalse(Phone.is(phone.global("xxl.Main", "current"), "pauseShown"));
        assertFalse((Boolean) phone.global("xxl.Main", "stopped"));

        phone.chooseTitleEntry(5, phone.flag("runner.boxOpen"));
        phone.pressUntil("the game to end", Phone.LEFT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.global("xxl.Main", "current") == null;
            }
        });
        assertTrue((Boolean) phone.global("xxl.Main", "stopped"));
        // The MIDlet has already ended, so phone is cleared to keep the @After method from
        // stopping it again.
        phone = null;
    }

    @Test
    public void continueWithoutASaveSaysSo() throws Exception {
        phone = Phone.toTitle();
        // Continue (entry 1) without a record store opens a box with its message and stays on the
        // title.
        phone.chooseTitleEntry(1, phone.flag("runner.boxOpen"));
        String[] lines = (String[]) Phone.get(phone.game(), "lines");
        assertEquals("没有找到存档！", lines[0]);
        assertEquals(100, phone.state());
    }

    @Test
    public void hidingTheWindowPausesUntilPound() throws Exception {
        phone = Phone.toTitle();
        // Showing another Displayable and then the canvas again hides and reshows it, after which
        // Main must show its pause until POUND is pressed.
        Phone.display().setCurrent(new javax.microedition.lcdui.Form("other"));
        Thread.sleep(200);
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.game());
        Object main = phone.global("xxl.Main", "current");
        assertTrue((Boolean) Phone.get(main, "pauseShown"));
        // A final copy so that the anonymous Check can read it.
        final Object main2 = main;
        phone.pressUntil("the game to resume", Phone.POUND, new Phone.Check() {
            public boolean ok() throws Exception {
                return !Phone.is(main2, "pauseShown");
            }
        });
    }
}
