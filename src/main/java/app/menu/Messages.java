/*
 * Shows text in two ways: two message lines that rise up the screen, and a centered banner near
 * the top that lasts a set number of frames. push fills the lines, tick raises them and paintSlots
 * draws them; show arms the banner and paintBanner counts it down. All state is static.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

import xxl.Main;
import app.game.screen.GameCanvas;

public final class Messages {
    /**
     * Per slot, [0] is x, [1] is the height above the bottom edge and [2] is cleared on push; slot
     * 0 holds the newest line.
     */
    private static short[][] slots = new short[2][5];
    private static String[] texts = new String[5];
    public static short countdown = -1;
    private static String banner = "";

    static {
        short i;

        for (i = 0; i < 2; i++) {
            // Starting at a third of the screen height keeps both slots hidden, because paintSlots
            // only draws below that height.
            slots[i][1] = (short) (Main.screenHeight / 3);
            slots[i][3] = 5;
            slots[i][4] = 0;
        }
    }

    public static void paintSlots(Graphics g) {
        int i;
        g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        for (i = 0; i < 2; ++i) {
            int c = 0x56C0E3;

            // The drawn y is screenHeight minus the offset, so each tick moves a line up one pixel
            // until it leaves this band.
            if (slots[i][1] < Main.screenHeight / 3) {
                GameCanvas.instance.drawStyledText(g,
                        slots[i][0],
                        Main.screenHeight - slots[i][1],
                        texts[i],
                        0,
                        3,
                        c,
                        0);
            } else {
                slots[i][4] = 0;
            }
        }
    }

    public static void paintBanner(Graphics g) {
        // show sets 40, so 40 calls paint the banner and the call that finds 0 sets -1.
        if (countdown > 0) {
            --countdown;
            g.setColor(0x000000);
            g.setClip(0,
                    20,
                    Main.screenWidth,
                    GameCanvas.instance.lineHeight);
            g.fillRect(0,
                    20,
                    Main.screenWidth,
                    GameCanvas.instance.lineHeight);
            int w = GameCanvas.instance.measureText(banner, true);
            GameCanvas.instance.drawMarkupText(g,
                    banner,
                    ((Main.screenWidth - w) >> 1),
                    20,
                            0,
                    -1);
        } else {
            countdown = -1;
        }
    }

    public static void tick() {
        int i;
        for (i = 0; i < 2; i++) {
            ++slots[i][1];
        }
    }

    /**
     * Wraps the message to the screen width and pushes each line into the
     * newest slot, moving the previous newest line into the second slot.
     */
    public static void push(String sMsg) {
        String[] text = GameCanvas.instance.wrapTextWithMarkup(GameCanvas.instance.stripMarkup(sMsg),
                '|', Main.screenWidth);

        int i = 0;
        int j;

        while (i < text.length) {
            String s = text[i];
            j = 1;
            // This loop runs exactly once, moving the newest line into slot 1 and leaving j at -1,
            // so the new text lands in slot 0.
            for (j = j - 1; j >= 0; j--) {
                int k = 0;
                for (; k < 3; k++) {
                    slots[1][k] =
                            slots[0][k];
                }
                texts[1] = texts[0];
            }
            texts[j + 1] = s;
            slots[0][0] = 10;
            // Keeps the older line at least one line height above the new one at 30; with
            // lineHeight 12, an old line at 30 moves to 42. A multi-line message leaves only its
            // last two lines.
            if (slots[1][1] -
                    GameCanvas.instance.lineHeight < 30) {
                for (j = 1;
                        j <
                        2;
                        j++) {
                    slots[1][1] +=
                            GameCanvas.instance.lineHeight;
                }
            }
            slots[0][1] = 30;
            slots[0][2] = 0;
            i++;

        }
    }

    /**
     * Shows the text in the banner for 40 frames (2 s at 50 ms).
     */
    public static void show(String text) {
        banner = text;
        countdown = 40;
    }

    public static void reset() {
        int i;

        for (i = 0; i < 2; i++) {
            slots[i][1] = (short) (Main.screenHeight / 3);
        }

        countdown = -1;
    }
}
