package app.menu;

import javax.microedition.lcdui.Graphics;

import xxl.Main;
import xxl.constants.Constants;
import app.game.screen.GameCanvas;
import app.world.WorldMap;

public final class EventRunner
implements Constants {
    public GameCanvas renderer;
    public byte[] byteValues;
    public byte[] tileSize = {16, 16};
    public int[] intValues;
    public short[] shortValues;
    public short[][] shortTables;
    public String[][] textTables;
    public int[] counters = new int[5];
    public WorldMap player;
    private int cursor;
    private int highlightIndex2;
    private int confirmIndex;
    private int bestScore;
    private int pageStart;
    private int mode;
    private static int currentScreen = 0;
    private String[] options;
    private String[] altMenuOptions;
    private String[] descriptions;
    public String[] choices;
    private long lastChangeTime;
    private short[] cacheB;
    private int[] colors;
    private int focusColorB;
    private int focusColorA;
    private int fontIdx;
    private int normalColorA;
    private static int[] cursorOrder = {6, 4, 0, 1, 5, 3};
    private int hpBase;
    private boolean scrollingDown;
    private int gridRows;
    private int columns2;
    private int cellPx;

    private void drawScrollingList(Graphics graphics, String[] lines, int x, int y, int w, int h, int colorIndex, boolean z) {
        // text taller than the box scrolls up and down in turn
        if ((lines.length + 1) * this.renderer.lineHeight > h - 4) {
            if (this.scrollingDown) {
                --this.hpBase;
                // Reverses direction once the text has moved up by its full overflow, so the last
                // line stays reachable. hpBase is always 0 or negative here.
                if (this.hpBase < -((lines.length + 1) * this.renderer.lineHeight - h)) {
                    this.scrollingDown = false;
                }
            } else {
                ++this.hpBase;
                // Upward travel stops at 0, so the first line never drops below its resting
                // position.
                if (this.hpBase >= 0) {
                    this.scrollingDown = true;
                }
            }
        }
        graphics.setClip(x, y + 2, w, h - 4);
        for (int row = 0; row < lines.length; ++row) {
            this.renderer.drawText(graphics, lines[row], x + 3, y + row * this.renderer.lineHeight + 3 + this.hpBase, 0, this.colors[colorIndex]);
        }
        // The clip is reset to the full screen so later drawing is not cut to this box.
        graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
    }

    private void drawScrollbar(Graphics graphics, int count, int offset, int visible, int[] bounds) {
        // Returning here avoids dividing by zero when there is nothing to scroll.
        if (count == 0) {
            return;
        }
        // Maps offset out of count onto the track from bounds[1] to bounds[3]. With a 60-pixel
        // track, offset 20 and count 120, the thumb starts 10 pixels below bounds[1].
        int start = offset * (bounds[3] - bounds[1]) / count + bounds[1];
        // Thumb length is drawn as 6-pixel segments. The loop uses <=, so it always draws at least
        // one segment, even when steps is 0.
        int steps = visible * (bounds[3] - bounds[1]) / count / 6;
        for (int step = 0; step <= steps; ++step) {
            this.renderer.drawSprite(graphics, this.renderer.hudSprites, bounds[0], start + step * 6, 18, 1);
        }
    }

    private void drawMenu2(Graphics graphics) {
        if (this.renderer.hudSprites != null) {
            // Draws nothing until the HUD sprite sheet is loaded, so this method is safe to call
            // before the sprites exist.
            this.drawHeader(graphics);
            this.renderer.drawSprite(graphics, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 22, -1);
            // cacheB holds an x,y pair per equipment slot in pairs 0 to 5, so index * 2 reaches at
            // most 11. cursorOrder maps each drawn position to the equipSlots row it shows.
            for (int index = 0; index < cursorOrder.length; ++index) {
                this.renderer.drawSprite(graphics, this.renderer.hudSprites, this.cacheB[0 + index * 2], this.cacheB[1 + index * 2], 29, -1);
                // An item id of 0 marks an empty equipment slot. Only its frame is drawn.
                if (this.player.equipSlots[cursorOrder[index]][0] == 0) continue;
                int level = this.player.getItemKind(this.player.equipSlots[cursorOrder[index]][0]);
                int variant = this.player.readItemField(this.player.equipSlots[cursorOrder[index]][0], 2, null);
                // Sprite frame is (kind - 1) * 3 + (field 2 - 1). Kind 2 with field 2 = 3 gives
                // frame 5. Both values must be 1 or more, or the frame goes negative.
                this.renderer.drawSprite(graphics, this.renderer.hudSprites, this.cacheB[0 + index * 2], this.cacheB[1 + index * 2], 26, (level - 1) * 3 + variant - 1);
            }
            for (int index = 0; index < this.gridRows; ++index) {
                for (int col = 0; col < this.columns2; ++col) {
                    int cell;
                    this.renderer.drawSprite(graphics, this.renderer.hudSprites, this.cacheB[12] + col * this.cellPx, this.cacheB[13] + index * this.cellPx, 29, -1);
                    // Cells past the end of the slot array or holding item id 0 get only the empty
                    // frame. The last page may be partly filled.
                    if ((cell = this.columns2 * (index + this.pageStart) + col) >= this.player.slots.length || this.player.slots[cell][0] == 0) continue;
                    int level = this.player.getItemKind(this.player.slots[cell][0]);
                    int variant = this.player.readItemField(this.player.slots[cell][0], 2, null);
                    this.renderer.drawSprite(graphics, this.renderer.hudSprites, this.cacheB[12] + col * this.cellPx, this.cacheB[13] + index * this.cellPx, 26, (level - 1) * 3 + variant - 1);
                    // The count box extends a quarter cell above and left of the cell and one cell
                    // right and below, stored as short coordinates.
                    this.renderer.drawNumberInBox(graphics, new short[]{(short)(this.cacheB[12] + col * this.cellPx - this.cellPx / 4), (short)(this.cacheB[13] + index * this.cellPx - this.cellPx / 4), (short)(this.cacheB[12] + col * this.cellPx + this.cellPx), (short)(this.cacheB[13] + index * this.cellPx + this.cellPx)}, this.player.slots[cell][1], 4, 0);
                }
            }
            int[] bounds = new int[4];
            bounds[0] = this.cacheB[14];
            bounds[1] = this.cacheB[15];
            bounds[2] = this.cacheB[16];
            bounds[3] = this.cacheB[17];
            // Total scroll length counts at least 4 rows. Otherwise it is one row more than the
            // filled slots divided by columns2. With 23 filled slots and columns2 = 5 that gives 5
            // rows, so count = 5 * cellPx.
            this.drawScrollbar(graphics, ((this.player.slots.length - this.player.countEmpty()) / this.columns2 < 4 ? 4 : (this.player.slots.length - this.player.countEmpty()) / this.columns2 + 1) * this.cellPx, this.pageStart * this.cellPx, this.cellPx * this.gridRows, bounds);
            switch (currentScreen) {
                case 0: {
                    // On screen 0 the cursor frame and bonuses are shown only in mode 2. In any
                    // other mode the method returns without drawing further.
                    if (this.mode == 2) {
                        this.drawPulseFrame(graphics, this.cacheB[0 + 2 * this.cursor] - 1, this.cacheB[1 + 2 * this.cursor] - 1, this.cellPx, this.cellPx, true);
                        int[] values = this.player.getEquipBonuses(cursorOrder[this.cursor]);
                        for (int index = 0; index < values.length; ++index) {
                            this.renderer.drawSprite(graphics, this.renderer.hudSprites, this.cacheB[18], this.cacheB[19] + index * 12, 33, index);
                            // Digit count for drawNumber is the length of the value as text, so a
                            // minus sign counts as one digit.
                            this.renderer.drawNumber(graphics, this.cacheB[18] + 10, this.cacheB[19] + index * 12 - 2, new StringBuffer().append(values[index]).append("").toString().trim().length(), 28, 4, values[index], 0, false);
                        }
                        break;
                    }
                    return;
                }
                case 1: {
                    // Panel width comes from the first option only. Longer later options may
                    // extend past the panel.
                    int width = this.renderer.measureText(this.options[0], false) + 50;
                    int height = this.renderer.font.getHeight() * this.options.length + 10 * (this.options.length + 1);
                    this.renderer.drawPanel(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - width) / 2, (Main.screenHeight - height) / 2, width, height, 16775607, 0, 0, 0);
                    for (int row = 0; row < this.options.length; ++row) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], this.options[row], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * row + 10, 17);
                    }
                    // Redraws the highlighted row on top in focus colours, replacing the
                    // normal-colour drawing of the same text.
                    GameCanvas.drawOutlinedString(graphics, this.colors[this.focusColorA], this.colors[this.focusColorB], this.options[this.highlightIndex2], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * this.highlightIndex2 + 10, 17);
                    break;
                }
                case 2: {
                    int width = 0;
                    for (int index = 0; index < this.choices.length; ++index) {
                        // Keeps the widest choice. The panel is then 100 pixels wider than that
                        // choice.
                        if (width >= this.renderer.measureText(this.choices[index], false)) continue;
                        width = this.renderer.measureText(this.choices[index], false);
                    }
                    width += 100;
                    int height = this.renderer.font.getHeight() * this.choices.length + 10 * (this.choices.length + 1);
                    this.renderer.drawPanel(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - width) / 2, (Main.screenHeight - height) / 2, width, height, 16775607, 0, 0, 0);
                    for (int row = 0; row < this.choices.length; ++row) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], this.choices[row], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * row + 10, 17);
                    }
                    break;
                }
                case 3: {
                    if (this.mode != 2) break;
                    // Converts the selected slot index to a 1-based row by rounding (index + 1) /
                    // columns2 up. With columns2 = 5 and bestScore = 7, 8 / 5 rounds up to row 2,
                    // which is 1 after subtracting pageStart 0 and the 1-based offset.
                    int absRow = (this.bestScore + 1) % this.columns2 == 0 ? (this.bestScore + 1) / this.columns2 : (this.bestScore + 1) / this.columns2 + 1;
                    int visRow = absRow - 1 - this.pageStart;
                    int col = this.bestScore % this.columns2;
                    this.drawPulseFrame(graphics, this.cacheB[12] - 1 + col * this.cellPx, this.cacheB[13] - 1 + visRow * this.cellPx, this.cellPx, this.cellPx, true);
                    // The pulse frame is drawn even on an empty slot. Stat comparison needs an
                    // item id other than 0.
                    if (this.player.slots[this.bestScore][0] == 0) break;
                    int slot = this.player.findSlot(this.player.slots[this.bestScore][0]);
                    int category = this.player.toCategory(this.player.getItemKind(this.player.slots[this.bestScore][0]), slot);
                    int[] values = this.player.getEquipBonuses(category);
                    int[] deltas = this.player.getBonusDiff(this.player.slots[this.bestScore][0], slot);
                    for (int index = 0; index < values.length; ++index) {
                        this.renderer.drawSprite(graphics, this.renderer.hudSprites, this.cacheB[18], this.cacheB[19] + index * 12, 33, index);
                        this.renderer.drawNumber(graphics, this.cacheB[18] + 10, this.cacheB[19] + index * 12 - 2, new StringBuffer().append(values[index]).append("").toString().trim().length(), 28, 4, values[index], 0, false);
                        // Up and down arrows, frames 6 and 7, are drawn only for a non-zero delta.
                        // A null delta array skips all arrows.
                        if (deltas == null || deltas[index] == 0) continue;
                        this.renderer.drawSprite(graphics, this.renderer.hudSprites, this.cacheB[18] + 30, this.cacheB[19] + index * 12, 33, deltas[index] > 0 ? 6 : 7);
                        this.renderer.drawNumber(graphics, this.cacheB[18] + 35, this.cacheB[19] + index * 12 - 2, new StringBuffer().append(Math.abs(deltas[index])).append("").toString().trim().length(), 28, 4, Math.abs(deltas[index]), 0, false);
                    }
                    break;
                }
                case 4: {
                    // Screen 4 draws nothing while choices is null. Mode 0 clears choices in
                    // setMode.
                    if (this.choices == null) break;
                    int height = this.renderer.font.getHeight() * this.choices.length + 10 * (this.choices.length + 1);
                    this.renderer.drawPanel(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - 120) / 2, (Main.screenHeight - height) / 2, 120, height, 16775607, 0, 0, 0);
                    for (int index = 0; index < this.choices.length; ++index) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], this.choices[index], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
                    }
                    this.drawAnimatedBar(graphics, Main.screenWidth / 2 - 50, Main.screenHeight / 2, Main.screenWidth / 2 + 50, Main.screenHeight / 2);
                    break;
                }
                case 5: {
                    int width = this.renderer.measureText(this.altMenuOptions[0], false) + 50;
                    int height = this.renderer.font.getHeight() * this.altMenuOptions.length + 10 * (this.altMenuOptions.length + 1);
                    this.renderer.drawPanel(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - width) / 2, (Main.screenHeight - height) / 2, width, height, 16775607, 0, 0, 0);
                    for (int row = 0; row < this.altMenuOptions.length; ++row) {
                        GameCanvas.drawOutlinedString(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], this.altMenuOptions[row], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * row + 10, 17);
                    }
                    GameCanvas.drawOutlinedString(graphics, this.colors[this.focusColorA], this.colors[this.focusColorB], this.altMenuOptions[this.confirmIndex], Main.screenWidth / 2, (Main.screenHeight - height) / 2 + (10 + this.renderer.font.getHeight()) * this.confirmIndex + 10, 17);
                }
            }
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
        // Changing mode always returns to screen 0 and resets the scroll, page and cursor state.
        // Indices from the previous list cannot carry over.
        currentScreen = 0;
        this.descriptions = null;
        this.pageStart = 0;
        this.cursor = 0;
        this.hpBase = 0;
        // Records the time of the mode change.
        this.lastChangeTime = System.currentTimeMillis();
        if (this.mode == 0) {
            this.choices = null;
        }
        this.counters[3] = 0;
    }
}
