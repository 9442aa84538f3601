/*
 * While active, reports overlap between a given rectangle and a box centred on its iso position.
 * It is rearmed 26 calls after active turns false. Status is kept in stats[5] as an item id. For
 * non-zero status, the constructor packs the size of hud frame 26 into flags, which hitTest
 * unpacks. draw picks a hud frame from the item's kind and field.
 */
package app.world;

import javax.microedition.lcdui.Graphics;

import app.game.screen.GameCanvas;
import app.menu.EventRunner;

public final class Trap extends Creature {
	public boolean active = true;

	public Trap(EventRunner world, int x, int y, int status) {
		super(world, 0, 0);
		this.world = world;

		// A non-negative row and a non-null animations array let draw run and make hitTest use the
		// packed size.
		state[5] = 255;
		animations = new short[1][1];

		stats[13] = 25;
		stats[5] = (short) status;

		// Status 0 leaves stats[9] at -1, so draw shows nothing.
		if (status == 0) {
			stats[9] = -1;
			
		} else {
			stats[9] = (byte) this.world.player.readItemField(status, 2, null);
			
			short frameWidth = this.world.renderer.getFrameWidth(this.world.renderer.hudSprites, 26, 0);
			short frameHeight = this.world.renderer.getFrameHeight(this.world.renderer.hudSprites, 26, 0);
			
			// Frame height goes into the top byte, frame width into the byte below it.
			flags = (flags << 8);
			flags += frameHeight;
			
			flags = (flags << 8);
			flags += frameWidth;
			
			// After this shift the width sits in bits 16–23 and the height in bits 24–31, where
			// hitTest reads them, so each size must fit in 8 bits.
			flags = (flags << 16); 
		}
	}

	public final boolean hitTest(short[] rect) {
		int width = (flags >> 16) & 255;
		int height = (flags >>> 24);

		// World flags 10 and 11 set the fallback size: a value of 20 gives 2 + 10 = 12.
		if (animations == null) {
			width = 2 + ((world.flags[10] >> 1));
			height = 2 + ((world.flags[11] >> 1));
		}
		
		short[] pos = world.screenToIso(state[0], state[1], null, false);
		// Halving truncates, so a width of 5 spans only 4 (±2).
		short[] trapRect = {(short) (pos[0] - (width / 2)),
				(short) (pos[1] - (height / 2)),
				(short) (pos[0] + (width / 2)),
				(short) (pos[1] + (height / 2))};
		
		if (active && GameCanvas.rectsOverlap(rect, trapRect)) {
			return true;
		}
		
		return false;
	}

	public final boolean update(int modifier) {

		// From 25, stats[13] counts down to 0 over 25 calls, and the 26th call resets it and
		// rearms.
		if (!active) {
			if (stats[13] > 0) {
				stats[13]--;
			} else {
				stats[13] = 25;
				active = true;
			}
		}

		return false;
	}

	public final void draw(Graphics g, short[] clip) {
		if (state[5] < 0) {
			return;
		}
		int x1 = state[0] + this.world.cameraData[6];
		int y1 = state[1] + this.world.cameraData[7];

		if (stats[9] >= 0) {
			// With item kind 2 and field 3, the frame is (2-1)*3 + 3 - 1 = 5.
			this.world.renderer.drawVectorSprite(g, this.world.renderer.hudSprites, x1, y1, 26, (this.world.player.getItemKind(stats[5]) - 1) * 3 + this.world.player.readItemField(stats[5], 2, null) - 1);
		}
	}
}
