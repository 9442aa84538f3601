/*
 * Plays an animated effect that attacks on each tick and removes itself when finished. setMode or
 * setDirection choose a move mode; mode 50 gives a velocity of 4 along the facing direction.
 * update calls areaAttack for the player's effect and attack otherwise, then steps frames. In mode
 * 50 it loops the animation and moves until it leaves the camera bounds. In mode 51 it starts a
 * screen shake once, and in other modes it dies after its last frame. kill takes it out of the
 * world's effect list and releases the world busy lock.
 */
package app.world;

import javax.microedition.lcdui.Graphics;

import xxl.Main;
import app.menu.EventRunner;

public final class Walker extends Creature {
	private boolean isPlayer;
	private int pauseTicks = 0;
	private int moveMode = 0;
	public int facing = -1;
	private int dx = 0;
	private int dy = 0;

	public Walker(EventRunner world, int sprId, int aFrameId, boolean isPlayer) {
		super(world, 0, 0);
		this.isPlayer = isPlayer;
	}

	/**
	 * Only mode 50 changes the velocity; other modes keep the previous dx and dy.
	 */
	public final void setMode(int mode) {
		moveMode = mode;

		switch (mode) {
			case 50:
				setVelocity(4, 0);
				break;
		}
	}

	public final void setDirection(int mode, int direction) {
		moveMode = mode;
		stats[8] = (byte) direction;

		// Directions outside 0–3 leave the velocity as it was.
		switch (mode) {
			case 50:
				switch (direction) {
					case 0:
						setVelocity(0, 4);
						break;
					case 1:
						setVelocity(4, 0);
						break;
					case 2:
						setVelocity(0, -4);
						break;
					case 3:
						setVelocity(-4, 0);
						break;
				}
				break;
		}
	 }

	private void setVelocity(int x, int y) {
		dx = x;
		dy = y;
	 }

	public final void draw(Graphics g, short[] clip) {
		// The frame index is clamped to the length of row 0, not of the row being drawn.
		if (state[5] < 0 || pauseTicks > 0) {
			return;
		}
		
		int x1 = state[0] + this.world.cameraData[6];
		int y1 = state[1] + this.world.cameraData[7];
		this.world.renderer.drawSprite(g, (animations[state[5]]), x1, y1, Math.min(state[9], animations[0].length - 1), -1,
				clip);
	 }

	public final void setState(int direction, int newState) {
		// After kill the fields below are still reset. The animation row becomes the direction
		// itself.
		if (newState == 4) {
			kill();
		}
		
		state[3] = 0;
		stats[8] = (byte) direction;
		stats[9] = 0;

		overlayFrames = null;
		state[9] = 0;
		state[5] = stats[8];
		
		updateCollisionBox(state[5], state[9]);
	 }

	public final boolean update(int modifier) {
		// While pauseTicks is positive each call uses one tick and skips everything, including the
		// frame counter.
		if (pauseTicks-- > 0) {
			return false;
		}
		
		if (state[5] >= 0 && animations != null) {

			if (isPlayer) {
				super.areaAttack(isPlayer, facing, moveMode);
			} else {
				super.attack(isPlayer, facing, moveMode, this);
			}

			int frameDelay = moveSpeed * (flags & 15);

			if (frameDelay < 2 || state[3] % frameDelay == 0) {
				state[3] = 0;

				if (state[5] == -1) {
					state[9] = 0;
					kill();
					return false;
				}

				int frameLen = (animations[state[5]].length);

				if (state[9] + 1 < frameLen) {
					state[9]++;
				} else {
					// Mode 50 loops its animation; any other mode plays once and is removed.
					if (moveMode == 50) {
						state[9] = 0;
					} else {
						state[9] = 0;
						kill();
					}
				}

				switch (moveMode) {
					case 50:
						// Movement happens once per frame step rather than once per tick. Leaving
						// the range 0 to cameraData[8] or [9] ends the effect.
						state[0] += dx;
						state[1] += dy;

						if (state[0] > this.world.cameraData[8] || state[1] > this.world.cameraData[9] || state[0] < 0 || state[1] < 0) {
							state[9] = 0;
							kill();
						}
						
						break;
					case 51:
						// In mode 51, reaching frame 5 sets shakeSteps once. The busy check stops
						// it firing again until kill() clears busy.
						if (!this.world.busy && state[5] >= 0 && Math.min(state[9], animations[state[5]].length - 1) == 5) {
							this.world.busy = true;
							this.world.shakeSteps = 1;
						}
						break;
				}

				updateCollisionBox(state[5], state[9]);
				world.redrawFlags |= 5;
			}
		}

		state[3]++;

		return false;
	 }

	public final void kill() {
		super.kill();
		// Clearing busy reopens the shake trigger for mode 51.
		this.world.effects.removeElement(this);
		this.world.busy = false;
		
		if (isPlayer) {
			this.world.player.animDone = true;
			this.world.player.effectRunning = false;
			// Killing the player's walker marks the player's effect finished and clears the keys
			// held during the cast.
			Main.current.state.clear();
		}
	}
}
