package app.menu;

import java.util.Vector;

import xxl.Main;
import xxl.constants.Constants;
import app.game.screen.GameCanvas;
import app.world.Creature;
import app.world.WorldMap;

/**
 * Per-frame scene driver: each update() call advances one step of the scene state machine chosen
 * by statValue(0, 0), runs queued script actors, counts down two timers and rebuilds the actor
 * draw list when flagged.
 */
public final class EventRunner implements Constants {
    public GameCanvas renderer;         // 核心 Canvas
    public Vector actors;           // 物体对象
    public short[] mapCells;
    public byte[] mapFlags;
    public byte[] tileSize = {16, 16};
    public int[] gridSizes;
    public short[] cellTable;
    public short[][] tileMap;
    public String[][] labels;
    public int[][] commands;
    public byte dirtyFlags = 127;
    private boolean frozen = true;
    public int[] counters = new int[5];
    public int selectedIndex = -1;
    public byte sceneKind = 0;
    public WorldMap player;         // 玩家
    public Vector entities;         // 实体对象
    public Vector effects;          // 效果对象
    public Vector deals;            // 特效对象
    private boolean sceneChanged = true;
    private boolean fadingIn;
    public boolean autoAdvance;
    public Vector pendingEvents;
    private int dirIndex;
    private boolean inputLocked;
    public int bonusCount;
    private static int lastKey = -1;
    public boolean queueAutoEvent;
    public boolean handlingInput;
    public byte command;
    public boolean stepPending;
    public boolean stepFinished;
    public boolean actionFinished;
    private int scanIndex;
    public static boolean enabled = true;
    private static int fadeOffset = 0;
    private static int fadeRange = Main.screenHeight / 5;
    private int fadeStep;
    private int currentStep;
    private int cursorIndex;
    public int currentIndex;
    private int savedStatus;
    private boolean buying;
    private boolean dialogOpen;
    private short[] currentFrames;  // 交互效果 当前帧指针
    private int currentFrame;       // 当前效果帧索引
    private int menuScroll;
    private String[] options;
    public String[] choices;
    public short[] shopSlots;
    public short[] lineData;
    public boolean busy;
    public boolean forced;
    public boolean clearScreen;
    private int dialogPhase;
    public int[] scrollOffset;
    private int menuIndex;
    private boolean confirmPending;
    private int settingsIndex;
    private int[] itemIds;
    private static int saveStatus = 0;
    private static int nextScene = 0;

    /**
     * Returns true only while frozen; every other path returns false. The key argument is used
     * only by the actor branch, where a key stored in lastKey takes its place.
     */
    public final boolean update(int key) {
        if (frozen)
            return true;
        // Frame counter; it is bumped before any state handling, so it also counts frames that
        // return early.
        counters[0]++;
        // Scene state read once per frame; the switch below acts on this snapshot even if a branch
        // writes a new state through statValue(0, x, true).
        int type = statValue(0, 0, false);
        //人物等待队列
        if (type != 13 && !handlingInput) {
            // bonusCount is a bit set; each picked index is cleared here, so input handling runs
            // once per set bit before the queued auto event can run.
            if (bonusCount != 0) {
                int index;
                if ((index = pickBonusIndex()) != -1) {
                    bonusCount &= ~(1 << index);
                    // A pending command is flushed through player.update(-1) before input handling
                    // takes over.
                    if (command != -1)
                        player.update(-1);
                    handlingInput = true;
                }
            } else if (queueAutoEvent) {
                // The auto event becomes an actor at the end of pendingEvents and the state
                // switches to 13. The recursive update(-1) then runs that state in the same frame,
                // and queueAutoEvent is left as it is.
                Actor actor = new Actor(0, 6, cellValue(-1, 0, 0, false), null, false);
                pendingEvents.addElement(actor);
                statValue(0, 13, true);
                update(-1);
                return false;
            }
        }
        // Labelled block: "break finish" skips the rest of the state machine and goes to the
        // shared timer and draw-list code at the end.
        finish: {
            if (handlingInput) {
                handleInput(-1, type);
                // Input handling ends only when all three flags are set. command is reset only
                // after every bonus bit is used up, so a remaining bit starts another round next
                // frame.
                if (stepFinished && stepPending && actionFinished) {
                    if (bonusCount == 0)//添加完所有可执行事件 才可执行
                        command = -1;
                    handlingInput = false;
                }
            } else {
                // "break advance" (state 3) skips the multi-step scan below but still refreshes
                // the player and moves to state 4.
                advance: {
                    switch (type) {
                        case 0:
                            inputLocked = true;
                            sceneChanged = true;
                            // currentStep is a substep counter shared by several states; each
                            // state resets it to 0 when it finishes so the next state begins at
                            // step 0.
                            switch (currentStep) {
                                case 0:
                                    triggerAction(0, false);
                                    return false;
                                case 1:
                                    // Save before prepareAll and before the move to state 1, so
                                    // the saved data holds the state as it was before preparation.
                                    saveState();
                                    player.prepareAll();
                                    statValue(0, 1, true);
                                    currentStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break finish;
                        case 1:
                            break;
                        case 2:
                            // Step 0 triggers the action and sets cursorIndex to 2, so the event
                            // scan in step 1 starts at command row 2; rows 0 and 1 are used by
                            // other paths.
                            switch (currentStep) {
                                case 0:
                                    triggerAction(0, true);
                                    cursorIndex = 2;
                                    return false;
                                case 1:
                                    // cursorIndex grows with x, so when the loop ends cursorIndex
                                    // equals commands.length and step 1 finishes in one frame.
                                    for (int x = cursorIndex; x < commands.length; x++) {
                                        cursorIndex++;
                                        Actor actor = new Actor(x, 0, cellValue(-1, x, 0, false), null);
                                        pendingEvents.addElement(actor);
                                        executeEvent(actor);
                                        // The actor is added once before it runs and again if its
                                        // script row still has commands left (timer short of the
                                        // row length). Either way the scene switches to state 13,
                                        // where the last element is run.
                                        if (commands[actor.posX] != null && actor.timer != commands[actor.posX].length) {
                                            pendingEvents.addElement(actor);
                                            statValue(0, 13, true);
                                        }
                                    }
                                    if (commands.length == cursorIndex) {
                                        currentStep++;
                                        cursorIndex = 0;
                                    }
                                    return false;
                                case 2:
                                    statValue(0, 1, true);
                                    currentStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            break advance;
                        case 4:
                            sceneChanged = true;
                            switch (currentStep) {
                                case 0:
                                    // The status is saved so step 1 can tell whether event row 1
                                    // changed it. The move to state 6 happens only when the value
                                    // is still the same.
                                    savedStatus = statValue(2, 0, false);
                                    pendingEvents.removeAllElements();
                                    // Row 1 is queued only if it exists; otherwise step 1 runs
                                    // next frame with the status unchanged.
                                    if (commands.length > 1) {
                                        Actor actor = new Actor(1, 12, cellValue(-1, 1, 0, false), null);
                                        pendingEvents.addElement(actor);
                                        statValue(0, 13, true);
                                    }
                                    currentStep++;
                                    return false;
                                case 1:
                                    if (savedStatus == statValue(2, 0, false)) {
                                        statValue(0, 6, true);
                                    }
                                    currentStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break finish;
                        case 5:
                            // Keys 0 and 20 both close this state. clear() stops the same press
                            // from being seen again in state 6.
                            if (Main.current.state.isPressed(0) || Main.current.state.isPressed(20)) {
                                player.finishAll();
                                Main.current.state.clear();
                                statValue(0, 6, true);
                            }
                            return false;
                        case 6:
                            // State 6 is the free-control state; the key checks below are
                            // independent, so several can fire in one frame and the last statValue
                            // call wins.
                            if (sceneChanged)
                                sceneChanged = false;
                            inputLocked = false;
                            if (Main.current.state.isPressed(19)) {
                                clearScreen = false;
                                busy = false;
                                forced = false;
                                // dirtyFlags 0 turns off the draw-list rebuild while the menu
                                // state 14 is open.
                                dirtyFlags = 0;

                                renderer.page = 0;
                                player.compact();
                                player.tickAll();
                                statValue(0, 14, true);
                                Main.current.state.clear();
                            }
                            if (Main.current.state.isPressed(20) || Main.current.state.isPressed(17)) {
                                options = renderer.splitLines(renderer.texts[1]);
                                dialogOpen = true;
                                statValue(0, 14, true);
                                Main.current.state.clear();
                            }
                            if (Main.current.state.isPressed(10)) {
                                clearScreen = false;
                                busy = false;
                                forced = false;

                                renderer.showMessage(player.getCellText(player.selectedCell)[1], null, 0);
                                Main.current.state.clear();
                            }
                            if (Main.current.state.isPressed(0)) {
                                clearScreen = false;
                                busy = false;
                                forced = false;
                                player.tickAll();
                                statValue(0, 5, true);
                                Main.current.state.clear();
                            }
                            // When player.update returns false, the player's turn is over: the
                            // draw list is marked dirty (bits 1 and 4) and sprites are notified.
                            if (!player.update(-1)) {
                                dirtyFlags |= 5;
                                player.settle();
                                Overlay.reset();
                                notifySprites(-1);
                                break finish;
                            }
                            return false;
                        case 7:
                            handleTransition();
                            return false;
                        case 8:
                            itemIds = null;
                            statValue(0, 6, true);
                            return false;
                        case 9:
                            statValue(0, 6, true);
                            return false;
                        case 10:
                            return false;
                        // State 13 runs the script actor at the end of pendingEvents. actor.frame
                        // picks the command phase, and actor.timer is the index into
                        // commands[actor.posX].
                        case 13: {
                            busy = false;
                            forced = false;
                            if (player.idleCounter != 0)
                                player.idleCounter = 0;
                            Actor actor = null;
                            if (pendingEvents.size() > 0) {
                                actor = (Actor) pendingEvents.elementAt(pendingEvents.size() - 1);
                                actor.update();
                            }

                            // With no actor left, the script is done: input and repainting are
                            // turned back on and the scene returns to the state saved in
                            // currentIndex.
                            if (actor == null) {
                                enabled = true;
                                statValue(0, currentIndex, true);
                                Main.repaintEnabled = true;
                                break finish;
                            }
                            switch (actor.frame) {
                                case 0:
                                    executeEvent(actor);
                                    break finish;
                                case 1: {
                                    if (actor.stats[4] == 1)
                                        autoAdvance = false;
                                    enabled = false;
                                    // Dialog text: stats[3] picks the label and stats[5] the
                                    // current line within it. A line may begin with "@n@" to
                                    // choose a portrait, then "^n^" to choose a camera target.
                                    String[] lines = renderer.splitLines(labels[actor.posX][actor.stats[3]]);
                                    int count = lines.length;
                                    short[] portrait = null;
                                    // charAt(0) throws on an empty line, so every dialog line must
                                    // hold at least one character.
                                    char first = lines[actor.stats[5]].charAt(0);
                                    boolean hasPortrait = false;
                                    int targetId = -1;
                                    // "@n@" 前缀选择头像
                                    if (first == '@') {
                                        hasPortrait = true;
                                        lines[actor.stats[5]] = lines[actor.stats[5]].substring(1);
                                        int end = lines[actor.stats[5]].indexOf("@");
                                        // The number between the markers is parsed with parseInt,
                                        // so a marker with no closing '@' or with non-digits
                                        // throws. Portrait index 2 places the portrait on the
                                        // right.
                                        int portraitIndex = Integer.parseInt(lines[actor.stats[5]].substring(0, end));
                                        renderer.portraitRight = portraitIndex == 2;
                                        lines[actor.stats[5]] = lines[actor.stats[5]].substring(end + 1);
                                        // A missing portrait only prints the stack trace; the line
                                        // is still shown without a portrait.
                                        try {
                                            portrait = (short[]) renderer.portraits[portraitIndex].elementAt(1);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                    // "^n^" 前缀指定镜头目标
                                    if (!hasPortrait) {
                                        if (first == '^') {
                                            lines[actor.stats[5]] = lines[actor.stats[5]].substring(1);
                                            int end = lines[actor.stats[5]].indexOf("^");
                                            targetId = Integer.parseInt(lines[actor.stats[5]].substring(0, end));
                                            lines[actor.stats[5]] = lines[actor.stats[5]].substring(end + 1);
                                        }
                                    } else if (lines[actor.stats[5]].charAt(0) == '^') {
                                        lines[actor.stats[5]] = lines[actor.stats[5]].substring(1);
                                        int end = lines[actor.stats[5]].indexOf("^");
                                        targetId = Integer.parseInt(lines[actor.stats[5]].substring(0, end));
                                        lines[actor.stats[5]] = lines[actor.stats[5]].substring(end + 1);
                                    }

                                    // A camera target pans first: the actor is switched to frame 5
                                    // (pan), and this line is handled again once the pan returns
                                    // to frame 1. Target 0 means the player; other ids are matched
                                    // against entity stats[7]. If no entity matches, the target is
                                    // (-1, -1).
                                    if (actor.stats[0] != 0 && targetId != -1) {
                                        short targetX = -1;
                                        short targetY = -1;
                                        if (targetId != 0) {
                                            for (int n = 0; n < entities.size(); n++) {
                                                Creature creature;
                                                if ((creature = (Creature) entities.elementAt(n)).stats[7] == targetId) {
                                                    targetX = creature.state[0];
                                                    targetY = creature.state[1];
                                                    break;
                                                }
                                            }
                                        } else {
                                            targetX = player.state[0];
                                            targetY = player.state[1];
                                        }

                                        actor.stats[0] = 16;
                                        actor.stats[1] = targetX;
                                        actor.stats[2] = targetY;
                                        actor.frame = 5;
                                        enabled = true;
                                        break finish;
                                    }
                                    // Auto-advance skips to the last line after panning to the
                                    // player, so only the final line is displayed.
                                    if (autoAdvance) {
                                        if (actor.stats[5] != count - 1) {
                                            short targetX = player.state[0];
                                            short targetY = player.state[1];
                                            actor.stats[0] = 16;
                                            actor.stats[1] = targetX;
                                            actor.stats[2] = targetY;
                                            actor.frame = 5;
                                            enabled = true;
                                            actor.stats[5] = count - 1;
                                            break finish;
                                        }
                                    } else if (!actor.alive) {
                                        actor.alive = true;
                                        // Input is turned back on only for the last line, and not
                                        // when box style 4 is used.
                                        if (actor.stats[5] + 1 >= count && actor.stats[4] != 4)
                                            enabled = true;

                                        renderer.boxFrame = null;
                                        renderer.showMessage(lines[actor.stats[5]], portrait, actor.stats[4]);
                                        break finish;
                                    }
                                    actor.stats[5]++;
                                    actor.stats[0] = 16;
                                    actor.alive = false;
                                    // Once the lines run out, the actor goes to the next script
                                    // command: frame 0 with timer + 1.
                                    if (actor.stats[5] >= count) {
                                        actor.frame = 0;
                                        actor.timer++;
                                    }
                                    break finish;
                                }
                                case 2:
                                    if (renderer.boxResult == 0) {
                                        // Bits 15 to 19 of the command word hold the label index
                                        // for the prompt. For example, a word with (w >> 15 &
                                        // 0x1f) == 3 shows labels[posX][3].
                                        int labelIndex = commands[actor.posX][actor.timer] >> 15 & 0x1f;
                                        renderer.showHint(labels[actor.posX][labelIndex], 5);
                                        break finish;
                                    }
                                    // boxResult 1 queues a branch actor of kind 9, and any other
                                    // non-zero result queues kind 10. Both are pushed above this
                                    // actor, so they run before it resumes.
                                    if (renderer.boxResult == 1) {
                                        Actor next = new Actor(actor.posX, 9, cellValue(-1, actor.posX, 0, false), actor.stage);
                                        pendingEvents.addElement(next);
                                    } else {
                                        Actor next = new Actor(actor.posX, 10, cellValue(-1, actor.posX, 0, false), actor.stage);
                                        pendingEvents.addElement(next);
                                    }

                                    actor.frame = 0;
                                    actor.timer++;
                                    break finish;
                                case 4:
                                    searchAndPan(actor, true);
                                    break finish;
                                case 5:
                                    searchAndPan(actor, false);
                                    break finish;
                                case 6:
                                    // The loop runs backwards because followPath may remove the
                                    // creature from actor.events.
                                    for (int n = actor.events.size() - 1; n >= 0; n--)
                                        ((Creature) actor.events.elementAt(n)).followPath(actor);

                                    if (actor.events.size() == 0) {
                                        actor.events.removeAllElements();
                                        dirtyFlags = 3;
                                        actor.frame = 0;
                                        actor.timer++;
                                    }
                                    break finish;
                                case 7:
                                    for (int n = 0; n < actor.events.size(); n++) {
                                        // A creature's animation frame advances every interval
                                        // ticks, where interval = (flags & 0xf) * moveSpeed. When
                                        // interval is under 2 it advances every tick; this also
                                        // avoids a modulo by 0. For example, flags&0xf = 2 and
                                        // moveSpeed = 3 gives one frame every 6 ticks.
                                        Creature creature;
                                        int interval;
                                        if ((interval = ((creature = (Creature) actor.events.elementAt(n)).flags & 0xf)
                                                * creature.moveSpeed) < 2 || creature.state[3] % interval == 0)
                                            creature.state[9]++;

                                        creature.state[3]++;
                                    }

                                    // Creatures whose animation has passed its last frame are
                                    // removed. The loop runs backwards so removeElement does not
                                    // skip the next entry.
                                    for (int n = actor.events.size() - 1; n >= 0; n--) {
                                        Creature creature;
                                        if ((creature = (Creature) actor.events.elementAt(n)).state[9] >= creature.animations[creature.state[5]].length)
                                            actor.events.removeElement(creature);
                                    }

                                    if (actor.events.size() == 0) {
                                        actor.events.removeAllElements();
                                        dirtyFlags = 3;
                                        actor.frame = 0;
                                        actor.timer++;
                                    }
                                    break finish;
                                case 8: {
                                    short group = tileMap[1][actor.stats[0]];
                                    short[][] frames = renderer.tileGroups[group];
                                    // Each tile frame lasts two update calls (currentFrame / 2).
                                    // stats[2] repeats are counted in stats[3].
                                    if (currentFrame / 2 < frames[actor.stats[1]].length) {
                                        this.currentFrames = frames[actor.stats[1]];
                                        currentFrame++;
                                    }

                                    if (currentFrame / 2 >= frames[actor.stats[1]].length) {
                                        actor.stats[3]++;
                                        currentFrame = 0;
                                        currentFrames = null;
                                        dirtyFlags = 3;
                                    }

                                    if (actor.stats[3] == actor.stats[2]) {
                                        actor.frame = 0;
                                        actor.timer++;
                                    }
                                    break finish;
                                }
                                case 9:
                                    // Fade offset moves in fifths of fadeRange (one fifth of the
                                    // screen height). fadingIn reverses the direction. fadeStep
                                    // counts down, and the step ends after the frame where it
                                    // reaches 0.
                                    if (fadingIn)
                                        fadeOffset = (5 - fadeStep) * fadeRange / 5;
                                    else
                                        fadeOffset = fadeStep * fadeRange / 5;
                                    if (fadeStep-- == 0) {
                                        actor.frame = 0;
                                        actor.timer++;
                                    }
                                    break finish;
                                case 10:
                                    if (!busy) {
                                        actor.frame = 0;
                                        actor.timer++;
                                    }
                                    break finish;
                                case 11: {
                                    boolean picked = false;
                                    // A bonus pick moves the actor to frame 12, which breaks out
                                    // of the switch into the shared input handling below; with no
                                    // pick it waits.
                                    if (bonusCount != 0) {
                                        int index = pickBonusIndex();
                                        buying = false;
                                        if (index != -1) {
                                            picked = true;
                                            bonusCount &= ~(1 << index);
                                            dirIndex = -1;
                                            actor.frame = 12;
                                        }
                                    }

                                    if (picked)
                                        break;
                                    break finish;
                                }
                                case 12:
                                    break;
                                case 13:
                                    // A boxResult of 0 means the confirm box has no answer yet, so
                                    // the prompt is shown and polled each frame. boxResult is
                                    // reset after an answer so the next box starts unanswered.
                                    if (renderer.boxResult == 0) {
                                        renderer.showHint("您确定要保存游戏吗？", 5);
                                        break finish;
                                    }
                                    if (renderer.boxResult == 1) {
                                        // nextScene 0 makes the save state return to state 6 when
                                        // it ends, not to the menu.
                                        nextScene = 0;
                                        statValue(0, 109, true);
                                        actor.frame = 0;
                                        actor.timer++;
                                        renderer.boxResult = 0;
                                        break finish;
                                    }
                                    if (renderer.boxResult == 2) {
                                        actor.frame = 0;
                                        actor.timer++;
                                        renderer.boxResult = 0;
                                    }
                                    break finish;
                                default:
                                    break finish;
                            }
                            enabled = true;
                            // A key saved from an earlier frame takes priority over this frame's
                            // key, and it is used only once.
                            if (lastKey != -1)
                                key = lastKey;

                            handleInput(key, currentIndex);
                            lastKey = -1;
                            if (stepFinished && actionFinished) {
                                // When the action is done and no bonus bits are left, the script
                                // moves on. Otherwise the actor waits in frame 11 for the next
                                // bonus pick.
                                if (bonusCount == 0) {
                                    statValue(0, 13, true);
                                    command = -1;
                                    actor.frame = 0;
                                    actor.timer++;
                                    Main.current.state.clear();
                                } else
                                    actor.frame = 11;
                            }
                            break finish;
                        }
                        case 14:
                            counters[3]++;
                            if (dialogOpen) {
                                switch (dialogPhase) {
                                    case 0: {
                                        int step = -1;
                                        // When a confirm is pending, answer 1 returns to state 6
                                        // and unloads. Any other answer just drops the pending
                                        // confirm.
                                        if (confirmPending) {
                                            if (renderer.boxResult == 1) {
                                                statValue(0, 6, true);
                                                unload();
                                                menuScroll = 0;
                                                menuIndex = 0;
                                                renderer.boxResult = 0;
                                                confirmPending = false;
                                                break;
                                            }
                                            confirmPending = false;
                                        }

                                        renderer.boxResult = 0;
                                        // step is always -1 here; navigateIndex gets
                                        // options.length as the item count.
                                        menuIndex = renderer.navigateIndex(menuIndex, options.length, step, 28);
                                        if (Main.current.state.isPressed(17) || Main.current.state.isPressed(20)) {
                                            dialogOpen = false;
                                            menuIndex = 0;
                                            statValue(0, 6, true);
                                            break;
                                        }

                                        // Keys 19, 12 and 5 confirm the highlighted menu entry;
                                        // without one of them nothing below runs this frame.
                                        if (!Main.current.state.isPressed(19) && !Main.current.state.isPressed(12) && !Main.current.state.isPressed(5))
                                            break;
                                        switch (menuIndex) {
                                            case 0:
                                                dirtyFlags = 127;
                                                menuScroll = 0;
                                                setMode(0);
                                                menuIndex = 0;
                                                Main.current.state.clear();
                                                player.finishAll();
                                                dialogOpen = false;
                                                statValue(0, 6, true);
                                                break;
                                            case 1:
                                                dialogPhase = 1;
                                                menuIndex = 0;
                                                break;
                                            case 2:
                                                // nextScene 1 makes the save state return to this
                                                // menu once the save has finished.
                                                nextScene = 1;
                                                statValue(0, 109, true);
                                                dirtyFlags = 127;
                                                Main.current.state.clear();
                                                break;
                                            case 3: {
                                                renderer.helpLines = renderer.wrapText(renderer.texts[3], Main.screenWidth - 8);
                                                int[] widths = new int[renderer.helpLines.length];
                                                renderer.helpMetrics = renderer.measureLines(renderer.helpLines, widths, false);
                                                scrollOffset[0] = 0;
                                                renderer.inTextView = true;
                                                break;
                                            }
                                            case 4:
                                                dirtyFlags = 127;
                                                Main.current.state.clear();
                                                // The quit confirm opens only while no earlier
                                                // answer is waiting; the answer is read on a later
                                                // frame through confirmPending.
                                                if (renderer.boxResult == 0) {
                                                    confirmPending = true;
                                                    renderer.showHint(renderer.getText(4, 17), 5);
                                                }
                                                break;
                                            case 6:
                                                menuIndex++;
                                                break;
                                            default:
                                                break;
                                        }

                                        Main.current.state.clear();
                                        break;
                                    }
                                    case 1: {
                                        int step = -1;
                                        // Keys 20 and 17 leave the volume settings. Keys 16/6 and
                                        // 15/4 both call navigateIndex with the same arguments and
                                        // apply the volume only when it changed.
                                        if (!Main.current.state.isPressed(20) && !Main.current.state.isPressed(17)) {
                                            if (Main.current.state.isPressed(16) || Main.current.state.isPressed(6)) {
                                                int oldVolume = Main.current.sound.volume;
                                                Main.current.sound.volume = renderer.navigateIndex(Main.current.sound.volume, 6, step, 3);
                                                if (oldVolume != Main.current.sound.volume)
                                                    Main.current.sound.applyState();
                                            }
                                        } else {
                                            dialogPhase = 0;
                                            settingsIndex = 0;
                                        }
                                        if (!Main.current.state.isPressed(15) && !Main.current.state.isPressed(4))
                                            break;
                                        int oldVolume = Main.current.sound.volume;
                                        Main.current.sound.volume = renderer.navigateIndex(Main.current.sound.volume, 6, step, 3);
                                        if (oldVolume != Main.current.sound.volume)
                                            Main.current.sound.applyState();
                                        break;
                                    }
                                    case 2: {
                                        int step = -1;
                                        if (confirmPending) {
                                            if (renderer.boxResult == 1) {
                                                statValue(0, 6, true);
                                                unload();
                                                menuScroll = 0;
                                                menuIndex = 0;
                                                renderer.boxResult = 0;
                                                confirmPending = false;
                                                break;
                                            }
                                            confirmPending = false;
                                        }

                                        renderer.boxResult = 0;
                                        menuIndex = renderer.navigateIndex(menuIndex, choices.length, step, 28);
                                        if (!Main.current.state.isPressed(17) && !Main.current.state.isPressed(20)) {
                                            if (Main.current.state.isPressed(19) || Main.current.state.isPressed(12) || Main.current.state.isPressed(5)) {
                                                switch (menuIndex) {
                                                    case 0:
                                                        player.upgrade(1);
                                                        break;
                                                    case 1:
                                                        player.addStat(20000, 10);
                                                        break;
                                                    case 2:
                                                        player.active = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // The success box appears for any confirmed index,
                                                // including ones not covered by the switch.
                                                renderer.showBox(choices[menuIndex] + "已经成功", null, 1, 8);
                                            }
                                        } else {
                                            dialogPhase = 0;
                                            // Going back sets menuIndex to 6, and confirming entry
                                            // 6 in the main menu only moves the highlight on by
                                            // one.
                                            menuIndex = 6;
                                        }
                                        Main.current.state.clear();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else
                                handleKey(-1);
                            Main.current.state.clear();
                            break finish;
                        case 109:
                            // saveStatus 0 starts the write. After saveStatus becomes 1, a confirm
                            // key chooses the next scene from nextScene and resets saveStatus.
                            if (saveStatus == 0) {
                                writeSave(0);
                            } else if ((Main.current.state.isPressed(12) || Main.current.state.isPressed(5)
                                    || Main.current.state.isPressed(19) || Main.current.state.isPressed(20)) && saveStatus == 1) {
                                if (nextScene == 0) {
                                    statValue(0, 6, true);
                                } else {
                                    dirtyFlags = 0;

                                    renderer.page = 0;
                                    player.compact();
                                    player.tickAll();
                                    statValue(0, 14, true);
                                    Main.current.state.clear();
                                }
                                saveStatus = 0;
                            }
                            Main.current.state.clear();
                            break finish;
                        default:
                            break finish;
                    }
                    // This shared sequence runs after states 1 and 2. Its steps are trigger,
                    // entity scan, then queuing the command rows from 2 upward that no entity owns
                    // through stats[7].
                    switch (currentStep) {
                        case 0:
                            triggerAction(1, true);
                            scanIndex = 0;
                            return false;
                        case 1:
                            updateScan(1);
                            if (scanIndex == entities.size()) {
                                currentStep++;
                                cursorIndex = 2;
                            }
                            return false;
                        case 2: {
                            int x = cursorIndex;
                            while (x < commands.length) {
                                int misses = 0;
                                for (int n = 0; n < entities.size() && x != ((Creature) entities.elementAt(n)).stats[7]; n++)
                                    misses++;
                                // A row is queued only when no entity's stats[7] equals the row
                                // index, meaning misses equals the entity count.
                                if (misses == entities.size()) {
                                    Actor actor = new Actor(x, 1, cellValue(-1, x, 0, false), null);
                                    pendingEvents.addElement(actor);
                                    executeEvent(actor);
                                    if (commands[actor.posX] != null && actor.timer != commands[actor.posX].length) {
                                        pendingEvents.addElement(actor);
                                        statValue(0, 13, true);
                                    }
                                }
                                x++;
                                cursorIndex++;
                            }
                            // The while loop always runs cursorIndex up to commands.length, so
                            // this step completes in the same frame.
                            if (cursorIndex == commands.length) {
                                statValue(0, 3, true);
                                currentStep = 0;
                                cursorIndex = 0;
                                break;
                            }
                            return false;
                        }
                        default:
                            break;
                    }
                    dirtyFlags |= 7;
                }
                sceneChanged = true;
                player.refresh();
                statValue(0, 4, true);
            }
        }
        // statValue slots 4 and 5 are countdown timers. A timer fires triggerAction(8) once, when
        // it reaches 0, and the flag is true for slot 5.
        for (int n = 4; n <= 5; n++) {
            int timer;
            if ((timer = statValue(n, 0, false)) > 0) {
                timer--;
                statValue(n, timer, true);
                if (timer <= 0)
                    triggerAction(8, n == 5);
            }
        }
        // Bit 2 asks for a rebuild of the sorted draw list in this order: player, entities,
        // effects, deals. The bit is not cleared here.
        if (dirtyFlags != 0 && (dirtyFlags & 2) != 0) {
            actors.removeAllElements();
            addSorted(player);
            for (int n = 0; n < entities.size(); n++)
                addSorted((Creature) entities.elementAt(n));

            for (int n = 0; n < effects.size(); n++)
                addSorted((Creature) effects.elementAt(n));

            for (int n = 0; n < deals.size(); n++)
                addSorted((Creature) deals.elementAt(n));

            // At flight level 2 the player's state is set again after sorting.
            if (player.getFlightLevel() == 2)
                player.setState(player.stats[8], 7);
        }

        return false;
    }

}
