package app.game.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import xxl.Main;

/**
 * First screen: asks whether sound is wanted before anything is loaded. Left soft key answers yes,
 * right soft key no; Main then replaces it by the game canvas.
 */
public final class MenuCanvas extends Canvas {
    public boolean active = true;
    public boolean soundEnabled;

    public MenuCanvas(Main midlet) {
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        // Anchor 17 is HCENTER|TOP (1|16); 36 is LEFT|BOTTOM and 40 RIGHT|BOTTOM, which pin the
        // two answers to the lower corners.
        g.drawString("是否开启声音？", this.getWidth() >> 1, this.getHeight() >> 1, 17);
        g.drawString("是", 0, this.getHeight(), 36);
        g.drawString("否", this.getWidth(), this.getHeight(), 40);
    }

    protected final void keyPressed(int code) {
        // Any other key is ignored and the screen stays active.
        if (code == -6 || code == -7) {
            this.soundEnabled = code == -6;
            this.active = false;
        }
    }
}
