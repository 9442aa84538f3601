package xxl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the MIDlet xxl.Main in MicroEmulator's headless host and drives it as a player would:
 * phone key codes go in through the display, and the game's fields are read back by reflection
 * (the MIDlet's classes live in the emulator's own class loader).
 */
public final class Phone {

    /**
     * Negative codes are the arrows, fire, the soft keys and clear as the game reads them; STAR
     * and POUND, like digits such as '0', are sent as their character codes.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLR = -8, STAR = '*', POUND = '#';

    /** Messages the emulator shows, among them the URLs of platformRequest. */
    public static final Vector messages = new Vector();

    /** What the game printed on System.err, where the game loop and paint report what they catch. */
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    static {
        // Autoflush, so stop() finds all the game printed; the tee still writes to the real
        // stderr.
        System.setErr(new PrintStream(new TeeStream(System.err, err), true));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Vector is synchronized, so the emulator's thread can add while a test reads.
                messages.addElement(text);
            }
        });
    }

    /** The emulator's class loader that holds the game's classes. */
    private ClassLoader loader;

    private Phone() {
    }

    public static Phone start() throws Exception {
        // err is also the lock the tee takes, so a reset never interleaves with a write from the
        // game's thread.
        synchronized (err) {
            err.reset();
        }
        // The first screen is polled for below rather than taken as ready once this returns.
        Headless.main(new String[] {"xxl.Main"});
        Phone phone = new Phone();
        phone.waitFor("the first screen", new Check() {
            public boolean ok() throws Exception {
                return MIDletBridge.getMIDletAccess() != null && display().getCurrent() != null;
            }
        }, 5000);
        // global() resolves class names through this loader; the test's own loader would not find
        // the game's static fields.
        phone.loader = MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader();
        // Deleting a store that does not exist throws; that is ignored.
        try {
            // A fresh phone: no saved game left by an earlier test.
            javax.microedition.rms.RecordStore.deleteRecordStore("xxl_game");
        } catch (Exception e) {
        }
        return phone;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable on screen now. */
    public Object screen() {
        return display().getCurrent();
    }

    public String screenClass() {
        Object s = screen();
        return s == null ? null : s.getClass().getName();
    }

    /** Presses and releases a key, letting the game loop see both. */
    public void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    public void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Presses a key until the check holds, at most eight times. The game clears its key cells at
     * the end of each tick, so a press that lands while a tick runs is lost, on a phone as here.
     */
    public void pressUntil(String what, int key, Check check) throws Exception {
        // Eight presses of about 300 ms each, roughly 2.4 s, before failing.
        for (int i = 0; i < 8; i++) {
            press(key);
            if (check.ok()) {
                return;
            }
        }
        throw new AssertionError("pressing " + key + " never gave " + what);
    }

    /** Holds a key down for the given time. */
    public void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** A static field of one of the game's classes. */
    public Object global(String className, String field) throws Exception {
        // true loads and initializes the class in the MIDlet's loader, where the game's statics
        // live.
        Class c = Class.forName(className, true, loader);
        return read(c, null, field);
    }

    /** A field of an object of the game, public or not. */
    public static Object get(Object target, String field) throws Exception {
        // Searches from the object's runtime class upward, so a field declared in a superclass is
        // found too.
        return read(target.getClass(), target, field);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        // Works on private fields as find() makes them accessible; a value of the wrong type
        // throws IllegalArgumentException.
        find(target.getClass(), field).set(target, value);
    }

    public static int getInt(Object target, String field) throws Exception {
        // Any boxed number works: byte, short, int or long are converted to int.
        return ((Number) get(target, field)).intValue();
    }

    private static Object read(Class c, Object target, String field) throws Exception {
        return find(c, field).get(target);
    }

    private static Field find(Class c, String field) throws NoSuchFieldException {
        // The nearest declaration of the name wins, so a field in a subclass hides one of the same
        // name above it.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(field);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** The running GameCanvas (GameCanvas.instance), or null before it exists. */
    public Object game() throws Exception {
        return global("app.game.screen.GameCanvas", "instance");
    }

    /** GameCanvas's top-level state byte. */
    public int state() throws Exception {
        return getInt(game(), "state");
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds; fails the test with the description otherwise. */
    public void waitFor(String what, Check check, long millis) throws Exception {
        // Wall-clock deadline; with 50 ms between polls, a 3000 ms wait checks about 60 times.
        long end = System.currentTimeMillis() + millis;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                // A check that throws, as reading a field of a game that is still null does,
                // counts as not yet; the last exception goes into the timeout message.
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
    }

    public void waitForState(final int state, long millis) throws Exception {
        waitFor("GameCanvas state " + state, new Check() {
            public boolean ok() throws Exception {
                return game() != null && state() == state;
            }
        }, millis);
    }

    /** Starts the MIDlet, answers the sound prompt with no, passes the notice and waits for the title menu. */
    public static Phone toTitle() throws Exception {
        final Phone phone = start();
        // RIGHT_SOFT answers the sound prompt with no; state 110 follows.
        phone.press(RIGHT_SOFT);
        phone.waitForState(110, 3000);
        phone.press('0');
        phone.waitFor("the title menu", new Check() {
            public boolean ok() throws Exception {
                return phone.state() == 100 && getInt(phone.game(), "introPhase") == 1;
            }
        }, 10000);
        return phone;
    }

    /** From a fresh start: New Game, the intro skipped, until free play (scene stat 0 = 6) on the first map. */
    public static Phone toPlay() throws Exception {
        final Phone phone = toTitle();
        phone.chooseTitleEntry(0, new Check() {
            public boolean ok() throws Exception {
                // Any state other than 100 means the FIRE was taken.
                return phone.state() != 100;
            }
        });
        phone.waitFor("free play", new Check() {
            public boolean ok() throws Exception {
                // Each poll still in state 1 presses RIGHT_SOFT again to skip the intro, as a
                // single press can be lost while a tick runs.
                if (phone.state() == 1) {
                    phone.press(RIGHT_SOFT);
                }
                return phone.state() == 101 && phone.stat(0) == 6;
            }
        }, 20000);
        return phone;
    }

    /** The scene's stat (EventRunner.statValue): stat 0 is the scene state, 6 free play. */
    public int stat(int id) throws Exception {
        // Read as statValue does; Method.invoke fails after a few calls on classes of the MIDlet loader.
        int[] counters = (int[]) get(runner(), "counters");
        // Four 8-bit stats are packed in counters[1], 16-bit ones in counters[2]. E.g. counters[1]
        // = 0x00010006 gives stat 0 = 6, stat 1 = 0, stat 2 = 1. Java takes an int shift mod 32,
        // so id 4 reads bits 0-15 of counters[2] and id 5 bits 16-31.
        return id < 4 ? counters[1] >> (id << 3) & 0xFF : counters[2] >> (id << 4) & 0xFFFF;
    }

    /** The player (WorldMap). */
    public Object player() throws Exception {
        return get(runner(), "player");
    }

    /** Picks the title menu's entry at the given position. */
    public void chooseTitleEntry(final int position, Check done) throws Exception {
        // No DOWN presses when the cursor already sits on the entry.
        if (getInt(game(), "page") != position) {
            // DOWN only: the menu wraps, and pressUntil allows eight presses for the six entries.
            pressUntil("title entry " + position, DOWN, new Check() {
                public boolean ok() throws Exception {
                    return getInt(game(), "page") == position;
                }
            });
        }
        pressUntil("the action of entry " + position, FIRE, done);
    }

    /** A boolean field of an object of the game. */
    public static boolean is(Object target, String field) throws Exception {
        return Boolean.TRUE.equals(get(target, field));
    }

    /** A check that a boolean field of the GameCanvas or, with "runner.", its EventRunner holds. */
    public Check flag(final String field) {
        return new Check() {
            public boolean ok() throws Exception {
                // "runner." is 7 characters, cut off before the lookup.
                return field.startsWith("runner.") ? is(runner(), field.substring(7)) : is(game(), field);
            }
        };
    }

    /** The GameCanvas's EventRunner. */
    public Object runner() throws Exception {
        return get(game(), "gameState");
    }

    private static final class TeeStream extends OutputStream {
        private final OutputStream a, b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public void write(int c) throws IOException {
            a.write(c);
            // Same lock as start() and stop() take around err.
            synchronized (b) {
                b.write(c);
            }
        }
    }

    /** Ends the game loop of this MIDlet, and fails if the game threw a runtime exception. */
    public void stop() throws Exception {
        // The game loop ends once it reads Main.stopped; the 200 ms lets it stop and print any
        // last error before err is read.
        find(Class.forName("xxl.Main", true, loader), "stopped").set(null, Boolean.TRUE);
        Thread.sleep(200);
        String printed;
        synchronized (err) {
            printed = err.toString("UTF-8");
            err.reset();
        }
        // The game's own: a frame of xxl or app comes before any of the emulator host's (org.microemu.app,
        // whose launcher MIDlet starts in the game's thread once the MIDlet is destroyed).
        Matcher own = Pattern.compile("(^|\n)java\\.lang\\.[^\n]*(\n\tat (?!org\\.microemu\\.app\\.)[^\n]*)*?\n\tat (xxl|app)\\.").matcher(printed);
        if (own.find()) {
            // At most 400 characters from the match on.
            throw new AssertionError("the game threw: " + printed.substring(own.start(), Math.min(printed.length(), own.start() + 400)).trim());
        }
    }
}
