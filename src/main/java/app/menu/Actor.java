package app.menu;

import java.util.Vector;

import app.game.screen.GameCanvas;
import app.world.Creature;

public final class Actor {
    public int posX  = 0;
    public int posY  = 0;
    public int speed  = 0;
    public boolean alive  = false;
    public Creature stage  = null;

    public int frame = 0;
    public int timer = 0;
    public Vector events = new Vector();

    private boolean moving = false;
    private boolean done  =  false;
    public int[] values = new int[6];
    public Actor() {
    }

    // Creates an actor at position <x><y> with speed <v>.
    public Actor(int x, int y, int v, Creature stage) {
        this(x, y, v, stage, false);
    }

    // Creates an actor at position <x><y> with speed <v>; the move flag is not used.
    public Actor(int x, int y, int v, Creature stage, 
            boolean move) {
        this.stage = stage;
        posX = x;
        posY = y;
        speed = v;
        moving = false;
    }

    /**
     * Speed is refreshed from the stage at most once, because done is set afterwards; moving is
     * never set true here, so the refresh does not run.
     */
    public final void update() {
        Actor q = this;

        if (moving && !q.done &&
                q.stage != null) {
            q.speed = GameCanvas.instance.gameState.
                    cellValue(-1, q.stage.stats[7], 0, false);
        }

        q.done = true;
    }
}
