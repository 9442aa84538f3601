package app.menu;

import java.util.Vector;

import app.game.screen.GameCanvas;
import app.world.Creature;

public final class Actor {
    public int scriptId  = 0;
    public int trigger  = 0;
    public int scriptState  = 0;
    public boolean lineShown  = false;
    public Creature owner  = null;

    public int frame = 0;
    public int commandIndex = 0;
    public Vector movers = new Vector();

    private boolean moving = false;
    private boolean done  =  false;
    public int[] values = new int[6];
    public Actor() {
    }

    // Creates an actor for script <id> on trigger <type> in state <state>.
    public Actor(int id, int type, int state, Creature owner) {
        this(id, type, state, owner, false);
    }

    // Creates an actor for script <id> on trigger <type> in state <state>; the move flag is not used.
    public Actor(int id, int type, int state, Creature owner, 
            boolean move) {
        this.owner = owner;
        scriptId = id;
        trigger = type;
        scriptState = state;
        moving = false;
    }

    /**
     * State is refreshed from the owner at most once, because done is set afterwards; moving is
     * never set true here, so the refresh does not run.
     */
    public final void update() {
        if (moving && !this.done &&
                this.owner != null) {
            this.scriptState = GameCanvas.instance.gameState.
                    cellValue(-1, this.owner.stats[7], 0, false);
        }

        this.done = true;
    }
}
