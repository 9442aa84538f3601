package app.menu;

import java.util.Vector;

import xxl.Main;
import xxl.constants.Constants;
import xxl.core.CellGrid;
import xxl.core.MusicPlayer;
import app.game.screen.GameCanvas;
import app.world.AnimatedSprite;
import app.world.Creature;
import app.world.WorldMap;

/**
 * Runs scripted event commands for the current map. Each command is one packed int in
 * commands[script], and the fields are picked out with shifts and masks.
 */
public final class EventRunner implements Constants {
    public GameCanvas renderer;
    public Vector actors;
    public short[] armors;
    public byte[] flags;
    public byte[] tileSize = {16, 16};
    public int[] bounds3;
    public short[] cellTable;
    public short[][] tileMap;
    public String[][] labels;
    public int[][] commands;
    public int[][] grid;
    public byte alpha = 127;
    private static byte[][] cacheBytes;
    public static short[][] cachedLayers;
    public int[] counters = new int[5];
    public int selected = -1;
    public byte mode2 = 0;
    public WorldMap player;
    public Vector entities;
    private boolean active = true;
    private static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    private boolean paused;
    public boolean dirty;
    public boolean autoAdvance;
    public Vector pendingEvents;
    private int dirIndex;
    private boolean busy2;
    public int count;
    public boolean confirming;
    private int level;
    public static boolean enabled = true;
    private int timer;
    public short[] gridSizes;
    public int jumpTarget;
    public boolean busy;
    public boolean forced;
    public boolean mapBusy;

    /**
     * Runs the commands of one pending event, starting at actor.timer. The loop stops when the
     * script ends, when a command returns, or when a command hands control to a frame state with
     * break commandLoop. actor.timer keeps the resume index so a later call carries on from the
     * next command. Returns true only when the map was changed, a game was loaded or a trigger of
     * type 4 matched; the caller uses this to know the world was reset.
     */
    public final boolean executeEvent(Actor actor) {
        this.active = true;
        // An event with no script, or a speed above the 4-bit range a command can match, can never
        // run. It is dropped from the queue so it is not polled again.
        if (this.commands[actor.posX] == null || actor.speed > 16) {
            this.pendingEvents.removeElement(actor);
            return false;
        }
        boolean result = false;
        // Alpha is reset to 3 here and again after any change that moves or re-adds actors.
        this.alpha = (byte) 3;
        this.autoAdvance = false;
        int index = actor.timer;
        commandLoop:
        while (index < this.commands[actor.posX].length) {
            // Keeps the index of the command under test so a skipped command can move on from it
            // exactly.
            int current = index;
            // bits 28-31: trigger type, 24-27: required speed (0 = any), 20-23: opcode
            if (((this.commands[actor.posX][current] >> 28) & 0xF) == actor.posY) {
                int timerOp = (this.commands[actor.posX][current] >> 24) & 0xF;
                if (timerOp == 0 || timerOp == actor.speed) {
                    WorldMap worldMap = this.player;
                    worldMap.tickAll();
                    // A trigger of type 4 ends flight or clears the landing flag before the
                    // commands run, and it makes the call return true.
                    if (actor.posY == 4) {
                        if (worldMap.getFlightLevel() != 2) {
                            worldMap.setState(worldMap.stats[8], 0);
                        } else {
                            worldMap.landingPending = false;
                        }
                        Main.current.state.reset();
                        result = true;
                    }
                    int opc = (this.commands[actor.posX][current] >> 20) & 15;
                    if (opc != 0) {
                        this.autoAdvance = false;
                    }
                    // Trigger type 14 only runs while stat 0 is at least 4. Below that it stops
                    // scanning, except for opcode 10, which still runs.
                    if (actor.posY == 14 && statValue(0, 0, false) < 4 && opc != 10) {
                        break;
                    }
                    if (this.active) {
                        this.active = false;
                    }
                    opcodeSwitch:
                    switch (opc) {
                        case 0:
                            // Bits 14-19 give the target event (0..63) and bits 10-13 give the
                            // mode. Mode 2 keeps this runner active.
                            int targetEvent = (this.commands[actor.posX][current] >> 14) & 63;
                            int eventMode = (this.commands[actor.posX][current] >> 10) & 15;
                            if (eventMode == 2) {
                                this.active = true;
                            }
                            actor.stats[3] = targetEvent;
                            actor.stats[4] = eventMode;
                            actor.stats[5] = 0;
                            actor.frame = 1;
                            // opc is always 0 in this branch, so the events are always cleared
                            // before the early return.
                            if (opc != 9) {
                                actor.events.removeAllElements();
                            }
                            // Returns without moving actor.timer, so if this actor is run again it
                            // starts at the same command.
                            return false;
                        case 1:
                            if (statValue(0, 0, false) > 0) {
                                this.dirty = false;
                            }
                            // The map change is packed as map id in bits 14-19, start x in bits
                            // 8-13, start y in bits 2-7 and facing in bits 0-1. For example,
                            // 0x00045218 gives map 17, x 18, y 6 and dir 0.
                            int mapId = (this.commands[actor.posX][current] >> 14) & 63;
                            int startX = (this.commands[actor.posX][current] >> 8) & 63;
                            int startY = (this.commands[actor.posX][current] >> 2) & 63;
                            int startDir = this.commands[actor.posX][current] & 3;
                            System.out.println(new StringBuffer().append("mapid === ").append(mapId).toString());
                            this.active = true;
                            this.busy2 = true;
                            // Enters the level before scrolling and rebuilding actors, so the
                            // camera and the actor list refer to the new map.
                            enterLevel(mapId, startX, startY, startDir);
                            scrollTo(startX, startY, true, true);
                            this.actors.removeAllElements();
                            insertActor(this.player);
                            this.mapBusy = false;
                            this.busy = false;
                            this.forced = false;
                            this.jumpTarget = 0;
                            this.alpha = (byte) 3;
                            WorldMap worldMap2 = this.player;
                            worldMap2.stopMoving();
                            // Every queued event, this one included, is dropped because it
                            // belonged to the old map.
                            this.pendingEvents.removeAllElements();
                            return true;
                        case 2:
                            int varType = (this.commands[actor.posX][current] >> 16) & 15;
                            // The low 16 bits are stored as-is. Values above 32767 become negative
                            // when cast to short.
                            int varValue = this.commands[actor.posX][current] & 65535;
                            switch (varType) {
                                case 0:
                                    // Applies only when the stage creature has a nonzero id in
                                    // stats[7]. Trigger type 2 writes the creature's own state,
                                    // and other types write the cached layer of the current map.
                                    if (actor.stage != null && actor.stage.stats[7] != 0) {
                                        if (actor.posY == 2) {
                                            actor.stage.state[2] = (short) varValue;
                                            break;
                                        } else {
                                            cachedLayers[statValue(2, 0, false)][actor.stage.stats[7]] = (short) varValue;
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    statValue(4, varValue, true);
                                    break;
                                case 2:
                                    statValue(5, varValue, true);
                                    break;
                                case 3:
                                    this.counters[4] = varValue;
                                    break;
                            }
                            break;
                        case 3:
                            // Map and chip ids are stored plus one, so a raw 0 decodes to -1 and
                            // means "default". For example, a raw 5 means chip 4.
                            int chipMap = ((this.commands[actor.posX][current] >> 12) & 255) - 1;
                            int chipId = ((this.commands[actor.posX][current] >> 4) & 255) - 1;
                            int chipState = this.commands[actor.posX][current] & 15;
                            // A default chip id uses the stage creature's id, or chip 1 for
                            // trigger type 12 with no stage. Otherwise it stays -1.
                            if (chipId == -1) {
                                if (actor.stage != null) {
                                    chipId = actor.stage.stats[7];
                                } else if (actor.posY == 12) {
                                    chipId = 1;
                                }
                            }
                            // A state of 15 is a marker. It stores the next value of the level
                            // counter instead, so repeated triggers get 1, 2, 3 and so on.
                            if (chipState != 15) {
                                cellValue(chipMap, chipId, chipState, true);
                                break;
                            } else {
                                level++;
                                cellValue(chipMap, chipId, level, true);
                                System.out.println(new StringBuffer().append("chipTriggernum").append(level).toString());
                                break;
                            }
                        case 4:
                            // Action is bits 17-19, arg bits 12-16, x bits 6-11 and y bits 0-5.
                            int action = (this.commands[actor.posX][current] >> 17) & 7;
                            int arg = (this.commands[actor.posX][current] >> 12) & 31;
                            int argX = (this.commands[actor.posX][current] >> 6) & 63;
                            int argY = this.commands[actor.posX][current] & 63;
                            switch (action) {
                                case 1:
                                    // argX and argY come from masks and are never negative, so
                                    // this test always passes.
                                    if (argX != -1 && argY != -1) {
                                        actor.frame = 4;
                                        short[] point = new short[2];
                                        // The position (0,0) stands for the player's current
                                        // screen point. Any other value is converted from map
                                        // coordinates.
                                        if (argX == 0 && argY == 0) {
                                            point[0] = this.player.state[0];
                                            point[1] = this.player.state[1];
                                        } else {
                                            isoToScreen(argX, argY, point);
                                        }
                                        actor.stats[0] = arg;
                                        actor.stats[1] = point[0];
                                        actor.stats[2] = point[1];
                                        break commandLoop;
                                    }
                                    break;
                                case 2:
                                    switch (arg) {
                                        case 0:
                                            this.paused = false;
                                            break;
                                        case 1:
                                            this.paused = true;
                                            break;
                                    }
                                    // The pause toggle is held for 5 ticks in frame state 9 before
                                    // the script goes on.
                                    this.timer = 5;
                                    actor.frame = 9;
                                    break commandLoop;
                                case 4:
                                    Creature owner = null;
                                    int ownerIndex = 0;
                                    // Finds the first entity whose id equals arg and has
                                    // animations. If none matches, owner stays null and the new
                                    // event has no stage.
                                    while (true) {
                                        if (ownerIndex >= this.entities.size()) {
                                            break;
                                        } else {
                                            owner = (Creature) this.entities.elementAt(ownerIndex);
                                            if (owner.stats[7] != arg || owner.animations == null) {
                                                owner = null;
                                                ownerIndex++;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    Actor spawnedEvent = new Actor(arg, 1, cellValue(-1, arg, 0, false), owner);
                                    this.pendingEvents.addElement(spawnedEvent);
                                    // Moves past this command before returning, so a later call
                                    // does not spawn the event again.
                                    actor.timer++;
                                    return false;
                                case 5:
                                    // arg 0 stops the music. Otherwise the track number comes from
                                    // argY, and a new track is started only when it differs from
                                    // the one already playing.
                                    if (arg == 0) {
                                        Main.current.sound.track = -1;
                                        MusicPlayer.closePlayer();
                                        break;
                                    } else if (Main.current.sound.track != argY) {
                                        Main.current.sound.track = (byte) argY;
                                        Main.current.sound.play(this.renderer.getState());
                                        break;
                                    }
                                    break;
                                case 6:
                                    this.jumpTarget = arg;
                                    this.busy = true;
                                    this.forced = true;
                                    actor.frame = 10;
                                    break commandLoop;
                                case 7:
                                    this.alpha = (byte) 3;
                                    WorldMap worldMap3 = this.player;
                                    worldMap3.stopMoving();
                                    this.pendingEvents.removeAllElements();
                                    // Like a map change, this clears all queued events before
                                    // loading, so nothing from the current script runs after the
                                    // load.
                                    loadGame(1);
                                    return true;
                            }
                            break;
                        case 5:
                            int stateId = (this.commands[actor.posX][current] >> 2) & 63;
                            int direction = this.commands[actor.posX][current] & 3;
                            // The stage creature is only reset and re-inserted when it has
                            // animations. A non-animated stage is ignored.
                            if (actor.stage != null && actor.stage.animations != null) {
                                actor.stage.setState(direction, 0);
                                actor.stage.loadStats(stateId);
                                insertActor(actor.stage);
                                this.alpha = (byte) 3;
                                break;
                            }
                            break;
                        case 6:
                            int statOp = (this.commands[actor.posX][current] >> 16) & 15;
                            // Amount is stored with an offset of 63 in 7 bits, so it ranges from
                            // -63 to 64. For example, a raw 60 means -3 and a raw 70 means +7.
                            int amount = ((this.commands[actor.posX][current] >> 9) & 127) - 63;
                            int statArg = this.commands[actor.posX][current] & 511;
                            switch (statOp) {
                                case 0:
                                    this.player.addStat(amount * statArg, 10);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    if (amount < 0) {
                                        this.player.consume(statArg, amount);
                                        break;
                                    } else {
                                        // Positive amounts add one unit per step. Negative amounts
                                        // are taken in a single consume call.
                                        for (int step = 0; step < amount; step++) {
                                            this.player.addOne(statArg, 0);
                                        }
                                        break;
                                    }
                                case 4:
                                    this.player.addStat(amount * statArg, 4);
                                    break;
                                case 6:
                                    this.player.addStat(amount, statArg + 5);
                                    break;
                                case 7:
                                    this.player.addStat(amount, 11);
                                    break;
                                case 8:
                                    if (statArg != 3) {
                                        this.player.startFlight(statArg);
                                        break;
                                    } else {
                                        if (this.player.getFlightLevel() == 2) {
                                            this.player.startFlight(1);
                                        }
                                        if (this.player.getFlightLevel() == 0) {
                                            this.player.startFlight(0);
                                            break;
                                        }
                                    }
                                    break;
                                case 9:
                                    WorldMap worldMap4 = this.player;
                                    worldMap4.swapSlot(6, worldMap4.findSlot(statArg));
                                    break;
                                case 11:
                                    this.player.think(amount);
                                    break;
                                case 12:
                                    this.player.markUnlocked(statArg, true);
                                    break;
                            }
                            break;
                        case 7:
                            // The type is stored plus one, so a raw 0 (-1) means "no target" and
                            // the command does nothing.
                            int typeId = ((this.commands[actor.posX][current] >> 10) & 127) - 1;
                            int setMode = (this.commands[actor.posX][current] >> 7) & 7;
                            int markValue = this.commands[actor.posX][current] & 127;
                            if (typeId != -1 && actor.stage != null) {
                                // The stage creature is preferred when its type matches. Otherwise
                                // the first entity of that type is marked. Mode 1 sets the mark
                                // and any other mode clears it.
                                if (actor.stage.getType() == typeId) {
                                    if (setMode == 1) {
                                        actor.stage.stats[16] = (byte) markValue;
                                        break;
                                    } else {
                                        actor.stage.stats[16] = 0;
                                        break;
                                    }
                                } else {
                                    Creature match = null;
                                    int matchIndex = 0;
                                    while (true) {
                                        if (matchIndex >= this.entities.size()) {
                                            break;
                                        } else {
                                            match = (Creature) this.entities.elementAt(matchIndex);
                                            if (match.getType() != typeId) {
                                                match = null;
                                                matchIndex++;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    if (match != null) {
                                        if (setMode == 1) {
                                            match.stats[16] = (byte) markValue;
                                            break;
                                        } else {
                                            match.stats[16] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 8:
                            int currentMap = statValue(2, 0, false);
                            // A default map means the current map, and a default flag id means the
                            // stage creature's id. The default id needs actor.stage to be
                            // non-null.
                            int flagMap = ((this.commands[actor.posX][current] >> 12) & 255) - 1;
                            int flagId = ((this.commands[actor.posX][current] >> 5) & 127) - 1;
                            int flagValue = this.commands[actor.posX][current] & 31;
                            if (flagMap == -1) {
                                flagMap = currentMap;
                            }
                            if (flagId == -1) {
                                flagId = actor.stage.stats[7];
                            }
                            if (cacheBytes[flagMap] != null) {
                                // A flag value of 0 does not write, but it still kills the
                                // matching entities on the current map.
                                if (flagValue > 0) {
                                    cacheBytes[flagMap][flagId] = (byte) flagValue;
                                }
                                // Entities with that id are only killed when the flag belongs to
                                // the map now loaded. Other maps only get the cached byte.
                                if (flagMap == currentMap) {
                                    for (int entityIndex = 0; entityIndex < this.entities.size(); entityIndex++) {
                                        Creature entity = (Creature) this.entities.elementAt(entityIndex);
                                        if (entity.stats[7] == flagId) {
                                            entity.kill();
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        case 9:
                            int moverId = (this.commands[actor.posX][current] >> 15) & 31;
                            int moveOp = (this.commands[actor.posX][current] >> 12) & 7;
                            int moveX = (this.commands[actor.posX][current] >> 6) & 63;
                            int moveY = this.commands[actor.posX][current] & 63;
                            Creature mover = null;
                            // Mover id 0 is the player. Other ids select the first entity with
                            // that stats[7].
                            if (moverId == 0) {
                                mover = this.player;
                            } else {
                                for (int searchIndex = 0; searchIndex < this.entities.size(); searchIndex++) {
                                    Creature candidate = (Creature) this.entities.elementAt(searchIndex);
                                    if (candidate.stats[7] == moverId) {
                                        mover = candidate;
                                        break;
                                    }
                                }
                            }
                            // Only op 6 may run without a mover, because it just stores the id for
                            // later. All other ops would use a null mover.
                            if (moveOp != 6 && mover == null) {
                                break;
                            } else {
                                switch (moveOp) {
                                    // Op 0 only queues a destination and adds the mover to
                                    // actor.events. Op 1 later plans paths for every queued mover
                                    // together.
                                    case 0:
                                        mover.stats[14] = (byte) moveX;
                                        mover.stats[15] = (byte) moveY;
                                        actor.events.addElement(mover);
                                        // Leaves by opcodeSwitch, which skips the events clear
                                        // below, so queued movers survive until op 1.
                                        break opcodeSwitch;
                                    case 1:
                                        Vector obstacles = new Vector();
                                        for (int moverIndex = 0; moverIndex < actor.events.size(); moverIndex++) {
                                            Creature walker = (Creature) actor.events.elementAt(moverIndex);
                                            // The obstacle list is rebuilt for each walker so that
                                            // it lists every other animated actor but not the
                                            // walker itself.
                                            obstacles.removeAllElements();
                                            for (int actorIndex = 0; actorIndex < this.actors.size(); actorIndex++) {
                                                Creature other = (Creature) this.actors.elementAt(actorIndex);
                                                if (other != walker && other.animations != null) {
                                                    short[] blocked = new short[2];
                                                    blocked[0] = other.stats[0];
                                                    blocked[1] = other.stats[1];
                                                    obstacles.addElement(blocked);
                                                }
                                            }
                                            // Snaps the walker to its stored tile before path
                                            // planning, so the path starts from that tile.
                                            walker.setPosition(walker.stats[0], walker.stats[1], true);
                                            walker.path = new PathFinder(walker, obstacles, (byte) walker.stats[0], (byte) walker.stats[1], (byte) walker.stats[14], (byte) walker.stats[15], directions, this.grid).path;
                                            walker.pathIndex = 0;
                                            walker.stepCount = 0;
                                            walker.lastDir = -1;
                                        }
                                        actor.frame = 6;
                                        break commandLoop;
                                    case 4:
                                        mover.setState(moveX, moveY);
                                        actor.events.addElement(mover);
                                        break opcodeSwitch;
                                    case 5:
                                        actor.frame = 7;
                                        break commandLoop;
                                    case 6:
                                        actor.stats[0] = moverId;
                                        actor.stats[1] = moveX;
                                        actor.stats[2] = moveY;
                                        actor.stats[3] = 0;
                                        actor.frame = 8;
                                        break commandLoop;
                                    case 7:
                                        actor.frame = 13;
                                        break commandLoop;
                                }
                            }
                            break;
                        case 10:
                            // The UI fields are op in bits 16-19, arg in bits 11-15, x in bits
                            // 5-10 and y in bits 0-4. The y field is 5 bits, unlike other opcodes.
                            int uiOp = (this.commands[actor.posX][current] >> 16) & 15;
                            int uiArg = (this.commands[actor.posX][current] >> 11) & 31;
                            int uiX = (this.commands[actor.posX][current] >> 5) & 63;
                            int uiY = this.commands[actor.posX][current] & 31;
                            switch (uiOp) {
                                case 0:
                                    short tileId = 0;
                                    int tileIndex = 0;
                                    // Looks for the first layer-1 tile whose key type (bits 4-9)
                                    // equals uiX. If none is found, tile 0 is used.
                                    while (true) {
                                        if (tileIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][tileIndex]] >> 4) & 63) != uiX) {
                                            tileIndex++;
                                        } else {
                                            tileId = this.tileMap[1][tileIndex];
                                            break;
                                        }
                                    }
                                    int tileInfo = this.renderer.keys[tileId];
                                    if (actor.stage != null) {
                                        // An arg past the end of the tile's frame groups clears
                                        // the overlay instead of failing.
                                        if (uiArg < this.renderer.tileGroups[tileId].length) {
                                            actor.stage.overlayFrames = this.renderer.tileGroups[tileId][uiArg];
                                            actor.stage.overlayTimer = tileInfo;
                                            break;
                                        } else {
                                            actor.stage.overlayFrames = null;
                                            actor.stage.overlayTimer = 0;
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    // uiOp - 1 passes 0, 1 or 2 for ops 1-3.
                                    this.player.spawnNearby(uiArg, uiOp - 1, uiX, uiY);
                                    if (uiX == 1) {
                                        this.player.clearFlag(uiArg, uiOp - 1);
                                        break;
                                    }
                                    break;
                                case 2:
                                    this.player.spawnNearby(uiArg, uiOp - 1, uiX, uiY);
                                    break;
                                case 3:
                                    this.player.spawnNearby(uiArg, uiOp - 1, uiX, uiY);
                                    this.player.setCellOffset(uiArg, -1, -1, uiY);
                                    break;
                                case 4:
                                    this.player.setCellOffset(uiArg, uiX, uiY, 0);
                                    break;
                                case 5:
                                    this.player.setCellOffset(uiArg, uiX, uiY, 1);
                                    break;
                                case 10:
                                    if (uiArg > 0) {
                                        setLockState(uiArg, uiX, uiY);
                                        break;
                                    }
                                    break;
                                case 11:
                                    if (uiArg > 0) {
                                        // Only args 2, 4, 8 and 10 change the direction index.
                                        // Other args keep the previous one.
                                        switch (uiArg) {
                                            case 2:
                                                this.dirIndex = 0;
                                                break;
                                            case 4:
                                                this.dirIndex = 1;
                                                break;
                                            case 8:
                                                this.dirIndex = 2;
                                                break;
                                            case 10:
                                                this.dirIndex = 3;
                                                break;
                                        }
                                        setLockState(uiArg, uiX, uiY);
                                    }
                                    actor.frame = 11;
                                    break commandLoop;
                                case 12:
                                    if (uiArg > 0) {
                                        setLockState(uiArg, uiX, uiY);
                                    }
                                    this.count = 0;
                                    // Sends a press and a release of the key for uiArg - 1, so the
                                    // renderer sees one full keystroke.
                                    this.renderer.keyPressed(CellGrid.indexToKey(uiArg - 1));
                                    this.renderer.keyReleased(CellGrid.indexToKey(uiArg - 1));
                                    // Writes stat 0 back with its own value, which runs the stat's
                                    // write path without changing the value.
                                    statValue(0, statValue(0, 0, false), true);
                                    actor.frame = 12;
                                    break commandLoop;
                                case 13:
                                    this.confirming = uiArg == 1;
                                    break;
                            }
                            break;
                        case 11:
                            int checkOp = (this.commands[actor.posX][current] >> 12) & 7;
                            int checkId = (this.commands[actor.posX][current] >> 5) & 127;
                            int checkTarget = this.commands[actor.posX][current] & 31;
                            switch (checkOp) {
                                case 0:
                                    // Waits from a fresh tick count. The command is not advanced,
                                    // so it runs again when the actor resumes.
                                    this.renderer.scriptTicks = 0;
                                    actor.frame = 2;
                                    return false;
                                case 1:
                                    // A target of 0 checks the player's cell flags, and any other
                                    // target passes null. When the check passes, it moves past
                                    // this command and queues a follow-up event of type 9 (locked)
                                    // or 10 (open) for the same script.
                                    if (WorldMap.meetsRequirements(checkId, checkTarget == 0 ? this.player.cellFlags : null)) {
                                        actor.timer++;
                                        if (WorldMap.isLocked(checkId, checkTarget == 0 ? this.player.cellFlags : null)) {
                                            Actor lockedEvent = new Actor(actor.posX, 9, cellValue(-1, actor.posX, 0, false), actor.stage);
                                            this.pendingEvents.addElement(lockedEvent);
                                            return false;
                                        } else {
                                            Actor openEvent = new Actor(actor.posX, 10, cellValue(-1, actor.posX, 0, false), actor.stage);
                                            this.pendingEvents.addElement(openEvent);
                                            return false;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 13:
                            int typeKey = (this.commands[actor.posX][current] >> 14) & 63;
                            int spawnOp = (this.commands[actor.posX][current] >> 12) & 3;
                            int spawnX = (this.commands[actor.posX][current] >> 6) & 63;
                            int spawnY = this.commands[actor.posX][current] & 63;
                            switch (spawnOp) {
                                case 0:
                                    short spawnTile = 0;
                                    int spawnIndex = 0;
                                    while (true) {
                                        if (spawnIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][spawnIndex]] >> 4) & 63) != typeKey) {
                                            spawnIndex++;
                                        } else {
                                            spawnTile = this.tileMap[1][spawnIndex];
                                            break;
                                        }
                                    }
                                    int spawnInfo = this.renderer.keys[spawnTile];
                                    // Tiles whose key type is 21 or more become plain Creatures.
                                    // Lower types become AnimatedSprites.
                                    Creature spawned = ((spawnInfo >> 4) & 63) >= 21 ? new Creature(this, 0, 0) : new AnimatedSprite(this, 0, 0);
                                    statValue(2, 0, false);
                                    spawned.setState(spawnX, spawnY, spawnTile, 0, 2);
                                    this.entities.addElement(spawned);
                                    insertActor(spawned);
                                    break;
                                case 1:
                                    Creature resized = null;
                                    short resizeTile = 0;
                                    int resizeIndex = 0;
                                    while (true) {
                                        if (resizeIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][resizeIndex]] >> 4) & 63) != typeKey) {
                                            resizeIndex++;
                                        } else {
                                            resizeTile = this.tileMap[1][resizeIndex];
                                            break;
                                        }
                                    }
                                    // This scan stops before index 0, so the first entity is never
                                    // matched. If nothing matches, resized stays null and
                                    // loadStats fails.
                                    int entityPos = this.entities.size() - 1;
                                    while (true) {
                                        if (entityPos <= 0) {
                                            break;
                                        } else {
                                            resized = (Creature) this.entities.elementAt(entityPos);
                                            // Matches entities in state 2 whose flags equal the
                                            // key of the found tile. Case 2 uses the same rule but
                                            // also checks index 0.
                                            if (resized.stats[11] != 2 || resized.flags != this.renderer.keys[resizeTile]) {
                                                resized = null;
                                                entityPos--;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    resized.loadStats(spawnY + spawnX);
                                    break;
                                case 2:
                                    Creature retyped = null;
                                    short retypeTile = 0;
                                    int retypeIndex = 0;
                                    while (true) {
                                        if (retypeIndex >= this.tileMap[1].length) {
                                            break;
                                        } else if (((this.renderer.keys[this.tileMap[1][retypeIndex]] >> 4) & 63) != typeKey) {
                                            retypeIndex++;
                                        } else {
                                            retypeTile = this.tileMap[1][retypeIndex];
                                            break;
                                        }
                                    }
                                    int retypePos = this.entities.size() - 1;
                                    while (true) {
                                        if (retypePos >= 0) {
                                            retyped = (Creature) this.entities.elementAt(retypePos);
                                            if (retyped.stats[11] != 2 || retyped.flags != this.renderer.keys[retypeTile]) {
                                                retyped = null;
                                                retypePos--;
                                            } else {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    if (retyped != null) {
                                        retyped.stats[7] = (byte) spawnY;
                                        retyped.setState(spawnX, 0);
                                        insertActor(retyped);
                                    }
                                    this.alpha = (byte) 3;
                                    break;
                                case 3:
                                    // Needs actor.stage to be non-null.
                                    actor.stage.revive();
                                    break;
                            }
                            break;
                        case 14:
                            int cellX = (this.commands[actor.posX][current] >> 14) & 63;
                            int cellY = (this.commands[actor.posX][current] >> 8) & 63;
                            int layer = (this.commands[actor.posX][current] >> 6) & 3;
                            // The minus one and plus one cancel out, so cellBits is the raw low 6
                            // bits.
                            int cellBits = ((this.commands[actor.posX][current] & 63) - 1) + 1;
                            int mask;
                            // replaces the layer's bit field inside the grid cell
                            if (layer >= 0 && layer <= 4 && (mask = this.bounds3[layer]) != 0) {
                                byte shift = this.flags[layer + 1];
                                if (cellX >= 0 && cellY >= 0 && cellY < this.grid.length && cellX < this.grid[cellY].length) {
                                    int bits = cellBits & mask;
                                    // Clears the old field first so that leftover bits do not
                                    // merge with the new value. For example, with mask 0x7 and
                                    // shift 4, cell 0x75 with bits 2 becomes 0x25.
                                    this.grid[cellY][cellX] &= ~(mask << shift);
                                    this.grid[cellY][cellX] |= bits << shift;
                                }
                            }
                            break;
                    }
                    // Opcode 9 keeps its list of queued movers between commands. Every other
                    // opcode clears it.
                    if (opc != 9) {
                        actor.events.removeAllElements();
                    }
                }
                index++;
                actor.timer = index;
            } else {
                // A command whose trigger type does not match is skipped. The index is saved so a
                // resumed run does not test it again.
                index = current + 1;
                actor.timer = index;
            }
        }
        // Once the script has run to its end, the event is removed, the player stops and the mover
        // list is cleared. An event stopped by a frame state stays queued.
        if (actor.timer == this.commands[actor.posX].length) {
            this.pendingEvents.removeElement(actor);
            WorldMap worldMap5 = this.player;
            worldMap5.stopMoving();
            actor.events.removeAllElements();
        }
        return result;
    }

}
