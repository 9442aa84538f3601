/*
 * Cycles a creature through a looping animation and an optional overlay frame sequence, each on
 * its own tick counter. setState picks the animation row from direction and state, which update
 * then steps through. update also steps the overlay index in stats[17]. drawOverlay draws the
 * current overlay frame raised above the sprite by the height of its first frame.
 */
package app.world;

import javax.microedition.lcdui.Graphics;

import app.menu.EventRunner;

public final class AnimatedSprite extends Creature {
	public AnimatedSprite(EventRunner world, int sprId, int aFrameId) {
		super(world, 0, 0);
	}

	public final void setState(int direction, int newState) {
		// Any direction above 3 is replaced by a random one from 0 to 3. The row is direction plus
		// four times the state, so direction 2 with state 1 gives row 6.
		if (direction > 3) {
			direction = xxl.util.RandomUtil.nextBelow(4);
		}

		stats[8] = (byte) direction;
		stats[9] = (byte) newState;

		// Row -1 makes update skip all frame stepping for a sprite with no animations.
		if (animations == null) {
			state[5] = -1;
			return;
		}

		state[9] = 0;
		state[5] = (short) (stats[8] + (4 * stats[9]));
		updateCollisionBox(state[5], state[9]);
	}

	public final boolean update(int modifier) {
		if (state[5] >= 0 && animations != null) {
			
			// With moveSpeed 2 and low flag bits 3, a frame advances every 6 ticks; a delay below
			// 2 advances every tick.
			int frameDelay = moveSpeed * (flags & 15);

			if (frameDelay < 2 || state[3] % frameDelay == 0) {
				state[3] = 0;
				int frameLen = (animations[state[5]].length);

				if (state[9] + 1 < frameLen) {
					state[9]++;
					
				} else {
					state[9] = 0;
				}

				updateCollisionBox(state[5], state[9]);
				world.redrawFlags |= 5;
			}

			int overlayInterval = overlaySpeed * (overlayTimer & 15);

			if (overlayFrames != null && (overlayInterval < 2 || state[4] % overlayInterval == 0)) {
				state[4] = 0;
				int frameLen = (overlayFrames.length);

				if (stats[17] + 1 < frameLen) {
					stats[17]++;
				} else {
					stats[17] = 0;
				}

				world.redrawFlags |= 5;
			}
		}

		// Both counters grow on every call and are reset to 0 when a step fires, so the modulo
		// tests count from the last step.
		state[3]++;
		state[4]++;

		return false;
	}

	public final void drawOverlay(Graphics g, short[] clip) {
		if (overlayFrames != null && animations != null) {
			short[] box = {0, 0, 0, 0};
			// Only the bounds of the first frame of row 0 set the lift, and the overlay index is
			// clamped to its array.
			world.renderer.computeUnionBounds(0, 0, animations[0][0], box, -1);
			
			world.renderer.drawSprite(g, (overlayFrames),
					state[0] + this.world.cameraData[6],
					state[1] + this.world.cameraData[7] - (box[3] - box[1]),
					Math.min(stats[17], overlayFrames.length - 1), -1, clip);
		}
	}
}
