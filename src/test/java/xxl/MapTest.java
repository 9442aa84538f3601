/*
 * Drives a fresh game on the emulated phone through its first map: the New Game intro, walking
 * against walls and people, the chief's yes and no dialogue branches, the step cell that changes
 * the map, and the star and zero keys. Each test gets its own Phone from Phone.toTitle or
 * Phone.toPlay and keeps it in the phone field, so the @After method can stop the MIDlet and fail
 * on any exception the game printed. Positions come from the player's state array, with index 0 as
 * x and 1 as y. Scene values come from Phone.stat: stat 0 is the scene state (6 in free play) and
 * stat 2 is the map number as these tests use it.
 */
package xxl;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** New game and the map: intro, walking, talk, map transfer, quest text, world map. */
public class MapTest {

    /**
     * Null until a test's start call returns, which is why stop checks it before stopping.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Returns the player's live short array, not a copy, so walking changes it afterwards; callers
     * that keep a position clone it first.
     */
    private short[] position() throws Exception {
        return (short[]) Phone.get(phone.player(), "state");
    }

    /** Walks in bursts of the key until the player stops moving; gives the last position. */
    private short[] walkToTheEnd(int key) throws Exception {
        // Cloned because position() hands back the array the game keeps updating; without the
        // copy, last and now would be one array and the first comparison would always match.
        short[] last = (short[]) position().clone();
        // At most 30 bursts of 400 ms, each followed by the 150 ms pause in hold; if the player is
        // still moving after that, the last position seen is returned.
        for (int i = 0; i < 30; i++) {
            phone.hold(key, 400);
            short[] now = position();
            // Ends when a burst left x and y unchanged, or when stat 0 is no longer 6, as when
            // walking into the chief opens his talk; && binds tighter than ||.
            if (now[0] == last[0] && now[1] == last[1] || phone.stat(0) != 6) {
                return (short[]) now.clone();
            }
            last = (short[]) now.clone();
        }
        return last;
    }

    /**
     * Gives the first line of the open box, or null when the runner's boxOpen flag is false or the
     * canvas has no lines, so callers can also wait for a box to close.
     */
    private String boxLine() throws Exception {
        String[] lines = (String[]) Phone.get(phone.game(), "lines");
        return Phone.is(phone.runner(), "boxOpen") && lines != null ? lines[0] : null;
    }

    /** Presses FIRE through the dialogue until the given line shows. */
    private void readUntil(final String line) throws Exception {
        // The wanted line is never null here, so a closed box fails the check and FIRE is simply
        // pressed again, up to eight times.
        phone.pressUntil(line, Phone.FIRE, new Phone.Check() {
            public boolean ok() throws Exception {
                return line.equals(boxLine());
            }
        });
    }

    /**
     * Walking to the left end and then the right end brings the player against the chief, where
     * stat 0 is expected to be 13; the method then waits up to 3 s for his first box line.
     */
    private void talkToTheChief() throws Exception {
        walkToTheEnd(Phone.LEFT);
        walkToTheEnd(Phone.RIGHT);
        assertEquals(13, phone.stat(0));
        phone.waitFor("the chief's first line", new Phone.Check() {
            public boolean ok() throws Exception {
                return boxLine() != null;
            }
        }, 3000);
    }

    /**
     * New Game leads to canvas state 1 with the intro's splash text; the right soft key skips it
     * to state 101, and free play must begin on map 1 at 40,40.
     */
    @Test
    public void newGamePlaysTheIntroAndStartsOnTheFirstMap() throws Exception {
        phone = Phone.toTitle();
        phone.chooseTitleEntry(0, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.state() == 1;
            }
        });
        String[] splash = (String[]) Phone.get(phone.game(), "splashText");
        assertEquals("很久以前，", splash[0]);
        assertTrue("the loading screen is gone while the intro plays", Phone.getInt(phone.game(), "progress") <= 0);
        phone.pressUntil("play", Phone.RIGHT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.state() == 101;
            }
        });
        phone.waitFor("free play", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 6;
            }
        }, 5000);
        assertEquals(1, phone.stat(2));
        assertEquals(40, position()[0]);
        assertEquals(40, position()[1]);
    }

    /**
     * Walking right stops short of x 80, five 16-pixel cells, because the chief stands there; the
     * bump opens his talk, so the wait presses the right soft key until free play returns.
     */
    @Test
    public void theArrowsWalkUntilAWallOrSomeoneAndTheCameraFollows() throws Exception {
        phone = Phone.toPlay();
        short[] right = walkToTheEnd(Phone.RIGHT);
        assertTrue("stopped in front of the chief: " + right[0], right[0] > 40 && right[0] < 5 * 16);
        phone.waitFor("the end of the bump", new Phone.Check() {
            public boolean ok() throws Exception {
                if (phone.stat(0) != 6) {
                    phone.press(Phone.RIGHT_SOFT);
                }
                return phone.stat(0) == 6;
            }
        }, 10000);
        // cameraData is the runner's live array, read once and checked again after later walks;
        // index 7 is expected to be 0 at the top of the map and negative once the view has
        // scrolled down.
        short[] cam = (short[]) Phone.get(phone.runner(), "cameraData");
        assertEquals(0, cam[7]);
        short[] down = walkToTheEnd(Phone.DOWN);
        assertTrue("walked down to the wall: " + down[1], down[1] > 150 && down[1] < 240);
        assertTrue("the camera scrolled down", cam[7] < 0);
        // The number key '4' is passed as its char code and is expected to walk left.
        short[] left = walkToTheEnd('4');
        assertTrue("the wall stops the walk left: " + left[0], left[0] >= 16 && left[0] < 40);
        // Walking back up to the top must bring cam[7] back to 0.
        walkToTheEnd(Phone.UP);
        assertEquals(0, cam[7]);
    }

    /**
     * Answering yes with FIRE on the question changes the chief's state, so his next talk opens
     * with a different line instead of the greeting.
     */
    @Test
    public void theChiefsYesBranchChangesWhatHeSays() throws Exception {
        phone = Phone.toPlay();
        talkToTheChief();
        assertEquals("你好，少侠！", boxLine());
        readUntil("你愿意帮我消灭三只山妖吗？");
        readUntil("太好了！消灭三只山妖后再来找我。");
        // The talk must end with stat 0 back at 6 before the second talk, or talkToTheChief's
        // walks would not move the player.
        phone.pressUntil("the end of the talk", Phone.FIRE, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 6;
            }
        });
        talkToTheChief();
        assertEquals("山妖还没除完吗？它们就在村子南边。", boxLine());
    }

    /**
     * The right soft key on the question gives the refusal line; afterwards the chief greets as at
     * the first talk.
     */
    @Test
    public void theChiefsNoBranchLeavesHisStateAsItWas() throws Exception {
        phone = Phone.toPlay();
        talkToTheChief();
        readUntil("你愿意帮我消灭三只山妖吗？");
        phone.pressUntil("the no line", Phone.RIGHT_SOFT, new Phone.Check() {
            public boolean ok() throws Exception {
                return "唉，那你再考虑考虑吧。".equals(boxLine());
            }
        });
        phone.pressUntil("the end of the talk", Phone.FIRE, new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 6;
            }
        });
        talkToTheChief();
        assertEquals("你好，少侠！", boxLine());
    }

    /**
     * Walking down and then right ends on the step cell; the wait needs map 2 together with free
     * play, so the position is read only once play has resumed.
     */
    @Test
    public void theStepCellMovesThePlayerToTheNextMap() throws Exception {
        phone = Phone.toPlay();
        walkToTheEnd(Phone.DOWN);
        walkToTheEnd(Phone.RIGHT);
        phone.waitFor("the next map", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(2) == 2 && phone.stat(0) == 6;
            }
        }, 5000);
        // The player starts at 40,40 on the new map, as on the first.
        assertEquals(40, position()[0]);
        assertEquals(40, position()[1]);
    }

    /**
     * Star opens a box with the quest text and FIRE closes it; zero then switches to the world map
     * (stat 0 of 5), and pressing zero again returns to free play.
     */
    @Test
    public void starShowsTheQuestAndZeroTheWorldMap() throws Exception {
        phone = Phone.toPlay();
        phone.pressUntil("the quest box", Phone.STAR, new Phone.Check() {
            public boolean ok() throws Exception {
                return boxLine() != null;
            }
        });
        assertEquals("村长请你消灭村外的三只山妖。", boxLine());
        phone.pressUntil("the box to close", Phone.FIRE, new Phone.Check() {
            public boolean ok() throws Exception {
                return boxLine() == null;
            }
        });
        phone.pressUntil("the world map", '0', new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 5;
            }
        });
        Thread.sleep(300);
        phone.pressUntil("free play again", '0', new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.stat(0) == 6;
            }
        });
    }
}
