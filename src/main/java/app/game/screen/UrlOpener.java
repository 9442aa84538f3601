/*
 * Runnable that asks the running MIDlet's platform to handle one line of the owner canvas's texts,
 * ignoring any failure.
 */
package app.game.screen;

import xxl.Main;

final class UrlOpener implements Runnable {
    private final GameCanvas owner;

    UrlOpener(GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            Main.current.platformRequest(GameCanvas.getLine(this.owner.texts[4], 14));
        } catch (Exception e) {
        }
    }
}
