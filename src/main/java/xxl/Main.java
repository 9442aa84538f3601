/*
 * MIDlet that shows a menu canvas, builds the music player and cell grid, then runs one background
 * loop paced to about 50 ms per pass. While a GameCanvas is shown, each pass snapshots the grid's
 * cell states under the grid lock and ages them. It then ticks the game, swaps the finished menu
 * for a game canvas, or lets cell 11 close the pause screen, and repaints. The lifecycle methods
 * only set flags and clear state that this loop reads. Setting stopped ends the loop, which then
 * reports the MIDlet destroyed.
 */
package xxl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import xxl.core.CellGrid;
import xxl.core.MusicPlayer;
import app.game.screen.GameCanvas;
import app.game.screen.MenuCanvas;
import xxl.util.RandomUtil;

public class Main extends MIDlet implements Runnable {

    /**
     * Set in the constructor and used by UrlOpener; cleared to null once the loop ends.
     */
    public static Main current;

    public Canvas canvas = null;
    public MusicPlayer sound = null;
    public CellGrid state = null;

    /**
     * Stays 128 until the constructor reads the canvas size; read again on startApp and on each
     * canvas swap.
     */
    public static short screenWidth = 128;
    public static short screenHeight = 128;

    /**
     * Checked once per pass, so setting it ends the loop after the current pass.
     */
    public static boolean stopped = false;
    private boolean paused = false;
    public boolean pauseShown = false;

    /**
     * When false, the loop neither repaints nor sleeps to pace frames, so unpaused passes run back
     * to back.
     */
    public static boolean repaintEnabled = true;

    public Main() {

        current = this;

        this.canvas = new MenuCanvas(this);
        this.sound = new MusicPlayer(this);
        this.state = new CellGrid();
        Display.getDisplay(this).setCurrent(this.canvas);
        Main.screenWidth = (short) this.canvas.getWidth();
        Main.screenHeight = (short) this.canvas.getHeight();
        RandomUtil.setSeed(System.currentTimeMillis());

        // The loop starts here, before startApp, and runs at once because paused starts false.
        new Thread(this).start();

    }

    public void startApp() {
        Main.screenWidth = (short) this.canvas.getWidth();
        Main.screenHeight = (short) this.canvas.getHeight();
        // pauseShown stays as pauseApp left it, so play resumes only after cell 11 closes the
        // pause screen.
        this.paused = false;
    }

    public void pauseApp() {
        // Cleared on pause so cell states held when the app lost focus do not carry over on
        // resume. Held under the grid lock, as the loop thread updates the arrays under it.
        synchronized (this.state.lock) {
            this.state.clear();
        }
        this.paused = true;
        MusicPlayer.closePlayer();
        // Resuming lands on the pause screen, so play resumes only after cell 11 toggles it off.
        this.pauseShown = true;

    }

    public void destroyApp(boolean unconditional) {
    }

    public void run() {
        try {
            long last = System.currentTimeMillis();
            while (!Main.stopped) {

                if (this.canvas instanceof GameCanvas) {
                    synchronized (this.state.lock) {
                        // snapshot the current states, then reset states 7 and 3 and flag the other set ones with 4
                        System.arraycopy(this.state.pressed, 0, this.state.latched, 0, 21);

                        // Example: 1 becomes 5 and then stays 5, 2 becomes 6, while 3 and 7 drop
                        // to 0, so they appear in latched for only this one pass.
                        for (int i = 0; i < 21; i++) {
                            if ((this.state.pressed[i] == 7) || (this.state.pressed[i] == 3)) {
                                this.state.pressed[i] = 0;
                            } else {
                                if (this.state.pressed[i] != 0) {
                                    this.state.pressed[i] |= 4;
                                }
                            }
                        }

                    }

                }

                // While paused, nothing ticks or repaints, but the frame pacing below still runs.
                if (this.paused) {
                    sleep(50L);
                } else {
                    if (!this.pauseShown) {

                        if (this.canvas instanceof GameCanvas) {
                            ((GameCanvas) this.canvas).tick();
                        } else if ((this.canvas instanceof MenuCanvas) && (!(((MenuCanvas) this.canvas).active))) {
                            // The menu counts as finished once it is inactive; soundEnabled only
                            // picks restart or mute, as both branches build the same GameCanvas.
                            if (((MenuCanvas) this.canvas).soundEnabled) {

                                this.canvas = null;
                                this.canvas = new GameCanvas(this);
                                Display.getDisplay(this).setCurrent(this.canvas);
                                Main.screenWidth = (short) this.canvas.getWidth();
                                Main.screenHeight = (short) this.canvas.getHeight();
                                this.sound.restart();
                            } else {

                                this.canvas = null;
                                this.canvas = new GameCanvas(this);
                                Display.getDisplay(this).setCurrent(this.canvas);
                                Main.screenWidth = (short) this.canvas.getWidth();
                                Main.screenHeight = (short) this.canvas.getHeight();
                                this.sound.mute();
                            }

                        }

                    } else if (this.state.checkCell(11)) {
                        // Reached only while the pause screen is shown, so a set cell 11 clears
                        // pauseShown.
                        this.pauseShown = !this.pauseShown;
                        if (this.pauseShown) {
                            MusicPlayer.closePlayer();
                        } else if (this.canvas instanceof GameCanvas) {
                            // Music resumes from the game canvas's current state when the pause
                            // screen closes.
                            this.sound.play(((GameCanvas) this.canvas).getState());
                        }

                    }
                    // serviceRepaints blocks until painting ends, so drawing counts toward the 50
                    // ms frame.
                    if (Main.repaintEnabled) {
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                }

                if (Main.repaintEnabled) {
                    long cur = System.currentTimeMillis();

                    // Example: a 20 ms pass sleeps 30 ms; a pass of 50 ms or more is not slowed.
                    if (cur - last < 50L) {
                        sleep(50L - (cur - last));
                    }
                }
                // Taken after any sleep, so the next pass is timed from here.
                last = System.currentTimeMillis();

            }

        } catch (Exception e) {
            // Any exception leaves the loop and falls through to shutdown.
            e.printStackTrace();
        }
        current.destroyApp(true);
        // notifyDestroyed tells the platform the MIDlet has ended.
        current.notifyDestroyed();
        current = null;
    }

    /**
     * On interruption, prints the trace and returns early, so the wait can be shorter than asked.
     */
    public static void sleep(long sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
