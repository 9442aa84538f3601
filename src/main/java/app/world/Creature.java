/*
 * Holds one map creature, whether the player (type 0), an ordinary monster, a boss (types 36 to
 * 46) or a summoned minion, in packed short and int arrays, and drives its animation, AI, combat
 * and drawing. Set-up runs spawn, then loadStats, then setState; after that the world calls update
 * once per tick, and it advances the frame and dispatches on the behaviour state in stats[9].
 * Walking goes through think and projectTile/findTarget, and melee goes through areaAttack,
 * calculateDamage and grantReward. Scripted events run through Actor and EventRunner, either at
 * once or queued on pendingEvents. The three static phase flags are shared by every instance.
 */
package app.world;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import xxl.Main;
import xxl.constants.Constants;
import app.menu.Actor;
import app.menu.EventRunner;
import app.menu.Messages;
import app.menu.Timers;
import app.game.screen.GameCanvas;
import xxl.util.RandomUtil;

public class Creature implements Constants {
	public EventRunner world = null;
	/**
	 * Screen and animation slots: [0],[1] pixel position, [2] countdown to event 8 for creatures
	 * without a visible animation, [3] and [4] tick counters for body and overlay frames, [5]
	 * animation index (-1 hidden, 255 drawn from HUD sprite 26), [6] spawn frame id, [7] number
	 * drawn above the sprite, [8] nonzero doubles that number's display time, [9] current frame.
	 */
	public short[] state = null;
	/**
	 * Logic slots: [0],[1] current tile, [2],[3] home tile used by revive, [4] hold countdown in
	 * state 7, [7] script row, [8] facing 0 to 3, [9] behaviour state, [10] think delay, [11]
	 * spawn mode, [12] floating-number timer, [16] health percentage that fires event 13, [17]
	 * overlay frame, [18] creatureTable row. Most writes go through byte casts, so values wrap
	 * outside -128..127.
	 */
	public short[] stats;
	/**
	 * Filled by loadStats: [0] health, [1] attack power, [3] defence, [4] near range in tiles, [5]
	 * hold length after an attack, [6] pixel step for projectTile, [7..11] drop ids, [12]
	 * experience, [13] money, [17] max health, [18] level compared with the player's stat 11.
	 */
	public int[] attributes = null;
	/**
	 * Indexed [animation][frame] to renderer frame ids; setState picks the animation index.
	 */
	public short[][] animations = null;

	/**
	 * Attack box of the current frame, relative to state[0],[1]; updateCollisionBox rewrites it on
	 * every frame change.
	 */
	protected short boxLeft;
	protected short boxRight;
	protected short boxTop;
	protected short boxBottom;
	/**
	 * Body box from loadHitBox, taken from the first frame of animation 0; collisionBoxCheck tests
	 * other creatures' attack boxes against it.
	 */
	private short hitLeft;
	private short hitRight;
	private short hitTop;
	private short hitBottom;
	/**
	 * Last inRect result, so that only a change of visibility sets redraw bit 4.
	 */
	private boolean wasInRect;
	/**
	 * Bits 4..9 give the type read by getType; the low 4 bits, times moveSpeed, give the frame
	 * delay.
	 */
	public int flags;
	public short[] overlayFrames;
	/**
	 * Its low 4 bits, times overlaySpeed, set how many ticks each overlay frame lasts.
	 */
	public int overlayTimer;
	protected byte overlaySpeed;
	/**
	 * Rewritten from bits 26..29 of each frame's renderer flag, so it changes as frames change.
	 */
	public byte moveSpeed;
	public int pathIndex = 0;
	public int stepCount = 0;
	public int lastDir = 0;
	/**
	 * Holds byte[]{x, y} tiles; followPath walks it with pathIndex and stepCount and restarts
	 * turns with lastDir.
	 */
	public Vector path = new Vector();
	private boolean flagged = false;
	private byte attackPhase = 0;
	/**
	 * Pixels the floating damage number has risen; setState (states 3 and 4) and kill reset it.
	 */
	private byte numberRise = 0;
	/**
	 * When false, walking never switches to an attack even if the boxes overlap.
	 */
	boolean enabled = true;
	/**
	 * Draws HUD sprite 27 in place of a number until stats[12] runs out; on the player it also
	 * makes enemy area attacks return early.
	 */
	private boolean hitFlash = false;
	/**
	 * Plays a two-frame hit effect from aboutItems, then clears itself in draw.
	 */
	public boolean effectPending = false;
	private boolean burning = false;
	private boolean buffed = false;
	/**
	 * Ticks since the burn began; damage lands on multiples of 10 and the burn ends after 200.
	 */
	private int burnTimer = 0;
	public boolean alive = true;
	/**
	 * prevState and prevDir keep the state and facing from before the last setState; areaAttack
	 * turns boss holds to prevDir.
	 */
	int prevState = 0;
	private int prevDir = 0;
	public boolean selected = false;
	/**
	 * One counter shared by the effect, buff and burn icons, so they step each other's frames.
	 */
	private int animFrame = 0;
	/**
	 * Static boss-phase flags. Once set, each phase fires only once for every creature until kill
	 * clears them.
	 */
	public static boolean rageActive = false;
	public static boolean furyActive = false;
	public static boolean frenzyActive = false;
	/**
	 * Passed as the damage kind to areaAttack in state 2; setState resets it to -1, the
	 * plain-attack kind in calculateDamage.
	 */
	private byte pendingDir = -1;

	/**
	 * Non-positive lengths fall back to 10 state and 20 stats slots; spawnNearby passes 0, 0 and
	 * gets those sizes. state[5] starts at -1, so the creature stays hidden until setState picks
	 * an animation.
	 */
	public Creature(EventRunner eventRunner, int stateLen, int statsLen) {
		this.world = eventRunner;
		if(stateLen <= 0) stateLen = 10;
		if(statsLen <= 0) statsLen = 20;
		this.state = new short[stateLen];
		this.stats = new short[statsLen];
		this.state[5] = -1;
		this.moveSpeed = 1;
		this.overlaySpeed = 1;
	}

	/**
	 * An animated creature that is hidden or dying (state 4) never hits. Any other creature hits
	 * when rect overlaps a 16 px square centred on the point screenToIso returns for its screen
	 * position.
	 */
	public boolean hitTest(short[] rect) {
		if((this.animations != null) && ((this.state[5] < 0 ? true : this.stats[9] == 4))) {
			return false;
		}
		short[] pos = this.world.screenToIso(this.state[0], this.state[1], null, false);
		return GameCanvas.rectsOverlap(rect, new short[] { (short) (pos[0] - 8), (short) (pos[1] - 8), (short) (pos[0] + 8), (short) (pos[1] + 8)});
	}

	/**
	 * Changes facing and behaviour state. A dir above 3 is replaced by a random one, so callers
	 * can pass 4 to mean any direction.
	 */
	public void setState(int dir, int newState) {
		if(dir > 3) {
			dir = RandomUtil.nextBelow(4);
		}

		this.pendingDir = -1;
		// Saved before the overwrite so areaAttack can turn a boss back to its earlier facing.
		this.prevState = this.stats[9];
		this.prevDir = this.stats[8];
		// Restarting the tick counter makes the new animation wait a full frame delay before its
		// first step.
		this.state[3] = 0;
		this.stats[8] = (byte) dir;
		this.stats[9] = (byte) newState;

		if(this.animations == null) {
			this.state[5] = -1;
		} else {
			this.state[9] = 0;

			// The animation index is dir + state * 4, so facing 2 walking (state 1) uses 6. Hold
			// (state 7) uses just the facing, and types 21..35 except 27 have one animation per
			// facing whatever the state.
			if(this.stats[9] == 7) {
				this.state[5] = this.stats[8];
			} else if((this.getType() >= 21) && (this.getType() <= 35) && (this.getType() != 27)) {
				this.state[5] = (byte) this.stats[8];
			} else {
				this.state[5] = (byte) (this.stats[8] + (this.stats[9] << 2));
			}
			// Refreshes the attack box for frame 0 so that hit tests match the new pose at once.
			this.updateCollisionBox(this.state[5], this.state[9]);
			if((this.stats[9] == 3) || (this.stats[9] == 4)) {
				// A number timer still running is left alone; a new one lasts 5 ticks, or 10 when
				// state[8] is nonzero.
				if(this.stats[12] <= 0) {
					this.stats[12] = (byte) (5 * (this.state[8] == 0 ? 1 : 2));
				}
				this.attackPhase = 0;
				this.numberRise = 0;
			}
		}
	}

	/**
	 * Places the creature on tile (originX, originY) and also makes that its home for revive.
	 * isoToScreen writes the pixel position into state[0],[1]. With frame -1 no flags or
	 * animations are loaded; otherwise the think delay starts at 2 ticks. state[5] stays -1 until
	 * setState runs.
	 */
	public final void spawn(int originX, int originY, int frame, int scriptId, int mode) {
		this.stats[0] = this.stats[2] = (byte) originX;
		this.stats[1] = this.stats[3] = (byte) originY;
		this.wasInRect = false;
		this.overlayFrames = null;
		world.isoToScreen(this.stats[2], this.stats[3], this.state);
		this.stats[7] = (byte) scriptId;
		this.state[5] = -1;
		this.stats[11] = (byte) mode;
		this.state[6] = (short) frame;
		if(frame != -1) {
			// The renderer key and tile group for this frame give the type bits and the animation
			// table.
			this.flags = world.renderer.keys[frame];
			this.animations = world.renderer.tileGroups[frame];
			this.stats[10] = 2;
			this.loadHitBox();
		}
		this.state[2] = 0;
	}

	/**
	 * Loads attributes from row index of creatureTable. A name string longer than 2 characters supplies
	 * digits for attributes[14..16]. attributes[15] is then scaled by 10, and max health is copied
	 * into attributes[17]. A negative index is ignored.
	 */
	public final void loadStats(int index) {
		String[] names;
		int col;
		if(index < 0) {
			return;
		}
		this.stats[18] = (byte) index;
		// Row 1's width sets the column count. Columns 2 to count-3 fill attributes from 0, so 21
		// columns fill attributes[0..16].
		int columnCount = ((int[]) GameCanvas.instance.creatureTable.elementAt(1)).length;
		this.attributes = new int[19];
		for(col = 2; col < (columnCount - 2); ++col) {
			this.attributes[col - 2] = GameCanvas.tableField(GameCanvas.instance.creatureTable, index, col, 0, null, false);
		}
		names = new String[] { ""};
		GameCanvas.tableField(GameCanvas.instance.creatureTable, index, 1, 0, names, false);
		// Each of the first three characters must be a digit; any other character makes parseInt
		// throw NumberFormatException.
		if(names[0].length() > 2) {
			for(col = 0; col < 3; ++col) {
				this.attributes[col + 14] = Integer.parseInt(names[0].substring(col, col + 1));
			}
		}
		// Runs whether or not the name held digits, so a name "123" gives attributes[15] = 20.
		this.attributes[15] *= 10;
		this.attributes[17] = this.attributes[0];
		// Column 17 is read separately into the level slot that grantReward compares.
		this.attributes[18] = GameCanvas.tableField(GameCanvas.instance.creatureTable, index, 17, 0, null, false);
	}

	public final void setPosition(int isoX, int isoY, boolean flag) {
		this.stats[0] = this.stats[2] = (byte) isoX;
		this.stats[1] = this.stats[3] = (byte) isoY;
		world.isoToScreen(this.stats[2], this.stats[3], this.state);
	}

	/**
	 * Sort key for drawing order. Modes below 2 use the screen y, so type 37 sorts 40 px lower.
	 * Other modes use tiles, so tile (3, 5) gives 5 * 100 + 100 - 3 = 597.
	 */
	public final int getDepth(int mode) {
		if(this.getType() == 37) {
			if(mode < 2) {
				return this.state[1] + 40;
			}
			return (this.stats[1] * 100) + 100 - this.stats[0];
		}
		if(mode < 2) {
			return this.state[1];
		}
		return (this.stats[1] * 100) + 100 - this.stats[0];
	}

	/**
	 * Also reports visibility changes by setting bit 4 in world.redrawFlags. Creatures without
	 * animations are tested by tile against the camera window with a one-tile margin.
	 */
	public final boolean inRect(short[] rect) {
		// A creature hidden by state[5] = -1 is outside only if it has animations; creatures
		// without animations are tested by tile below.
		boolean inside = (this.state[5] >= 0) || (this.animations == null);
		if(inside) {
			if(this.animations == null) {
				inside = (
					(this.stats[0] >= (this.world.cameraData[2] - 1)) && (this.stats[0] < (this.world.cameraData[4] + 1))
							&& (this.stats[1] >= (this.world.cameraData[3] - 1)) && (this.stats[1] < (this.world.cameraData[5] + 1)));
			} else if(this.state[5] == 255) {
				short[] bounds = new short[] { 0, 0, 0, 0};
				int x = this.state[0] + this.world.cameraData[6];
				int y = this.state[1] + this.world.cameraData[7];
				// Animation 255 has no frame table, so the bounds come from HUD vector sprite 26.
				this.world.renderer.computeVectorBounds(x, y, this.world.renderer.hudSprites, 26, bounds, 0);
				inside = GameCanvas.rectsOverlap(rect, bounds);
			} else {
				short[] bounds = new short[] { 0, 0, 0, 0};
				int x = this.state[0] + this.world.cameraData[6];
				int y = this.state[1] + this.world.cameraData[7];
				short[] frames = this.animations[this.state[5]];
				// Clamped because a shorter animation may now hold a frame index left over from a
				// longer one.
				int frame = Math.min(this.state[9], frames.length - 1);
				this.world.renderer.computeUnionBounds(x, y, frames[frame], bounds, -1);
				inside = GameCanvas.rectsOverlap(rect, bounds);
			}
		}
		if(this.wasInRect != inside) {
			this.world.redrawFlags |= 4;
			this.wasInRect = inside;
		}
		return inside;
	}

	/**
	 * Draws the body, then the overlays that depend on the timers: the floating number or health
	 * bar, the hit flash, the player's effect icons, and the hit, buff and burn icons. A hidden
	 * creature (state[5] < 0) draws nothing.
	 */
	public void draw(Graphics graphics, short[] clip) {
		if(this.state[5] < 0) {
			return;
		}
		int x = this.state[0] + this.world.cameraData[6];
		int y = this.state[1] + this.world.cameraData[7];
		this.world.renderer.drawSpriteParts(graphics, this.animations[this.state[5]], x, y, Math.min(this.state[9], this.animations[this.state[5]].length - 1), -1, clip, false, this.getType() == 0);
		short[] bounds = new short[] { 0, 0, 0, 0};
		// The label box comes from the first frame of animation 0 at the origin; when set, the
		// body box's left and right edges replace its horizontal extent.
		this.world.renderer.computeUnionBounds(0, 0, this.animations[0][0], bounds, -1);
		if((this.hitLeft != 0) && (this.hitRight != 0)) {
			bounds[0] = this.hitLeft;
			bounds[2] = this.hitRight;
		}
		// Only non-player creatures show a number. Each draw counts stats[12] down by one.
		if((this.getType() != 0) && (this.stats[12] > 0)) {
			--this.stats[12];
			int numberStyle = 60;
			if(this.getType() >= 46) {
				// health bar above the sprite
				try {
					// Width is the health share of 20 px, so 30 of 120 gives 5 px. Any exception
					// here, such as max health 0 or no attributes, is printed and the bar is
					// skipped.
					int barWidth = this.attributes[0] * 20 / this.attributes[17];
					int barX = x - 10;
					int barY = y - (-bounds[1] + 2);
					// Opens the clip to the whole screen so that the bar can draw outside the
					// sprite's clip.
					graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
					graphics.setColor(0, 0, 0);
					graphics.fillRect(barX, barY, 20, 4);
					graphics.setColor(255, 0, 0);
					graphics.fillRect(barX, barY, barWidth, 4);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Style and rise follow the remaining timer. With state[8] = 0 and a 5-tick timer,
			// draws see 4 (style 30, rise 1), 3 (style 40, rise 1), then 2, 1 and 0 (style 60,
			// rise 2 each).
			if(this.stats[12] <= (4 * (this.state[8] + 1))) {
				if(this.stats[12] > (3 * (this.state[8] + 1))) {
					numberStyle = this.state[8] == 0 ? 30 : 50;
					++this.numberRise;
				} else if(this.stats[12] > (2 * (this.state[8] + 1))) {
					numberStyle = 40;
					++this.numberRise;
				} else {
					numberStyle = 60;
					this.numberRise += 2;
				}
			} else {
				numberStyle = 60;
				this.numberRise += 2;
			}
			// Dying creatures keep the timer running but show no number.
			if(this.stats[9] != 4) {
				// The number box spans twice the label width on each side of x and moves up as
				// numberRise grows.
				this.world.renderer.drawValue(graphics, new short[] { (short) (x - (bounds[2] - bounds[0])), (short) (y + this.stats[12] - (((bounds[3] - bounds[1]) / 2 - 15) + 5) - 12 - this.numberRise), (short) (x + (bounds[2] - bounds[0])), (short) (y + this.stats[12] - 5 - 12)}, this.state[7], 1, numberStyle);
			}
		} else if(this.hitFlash) {
			--this.stats[12];
			// Reuses stats[12] as the flash timer and ends the flash once it drops below 1.
			this.world.renderer.drawVectorSprite(graphics, this.world.renderer.hudSprites, (short) (x - (bounds[2] - bounds[0])) - 5, (short) (y + this.stats[12] - (bounds[3] - bounds[1]) - 5 - 5), 27, 11);
			if(this.stats[12] < 1) {
				this.hitFlash = false;
			}
		}
		// For the player, each set bit in world.eventMask draws an effect icon. Bits 21..25 reuse
		// icons 5, 2, 8, 4 and 6.
		if((this.getType() == 0) && (this.world.eventMask != 0) && (this.world.choice != -1)) {
			for(int bit = 0; bit < 26; ++bit) {
				int isSet = this.world.eventMask >> bit & 1;
				if(isSet == 1) {
					if(bit < 21) {
						this.world.renderer.drawVectorSprite(graphics, this.world.renderer.listItems, x, y, bit, -1);
					} else {
						switch(bit) {
							case 21:
								this.world.renderer.drawVectorSprite(graphics, this.world.renderer.listItems, x, y, 5, -1);
								break;
							case 22:
								this.world.renderer.drawVectorSprite(graphics, this.world.renderer.listItems, x, y, 2, -1);
								break;
							case 23:
								this.world.renderer.drawVectorSprite(graphics, this.world.renderer.listItems, x, y, 8, -1);
								break;
							case 24:
								this.world.renderer.drawVectorSprite(graphics, this.world.renderer.listItems, x, y, 4, -1);
								break;
							case 25:
								this.world.renderer.drawVectorSprite(graphics, this.world.renderer.listItems, x, y, 6, -1);
								break;
							default:
						}
					}
				}
			}
		}
		if(this.effectPending) {
			// Two frames, 0 then 1, after which the effect ends and animFrame goes back to 0.
			this.world.renderer.drawVectorSprite(graphics, this.world.renderer.aboutItems, x, y - 10, this.animFrame, -1);
			++this.animFrame;
			if(this.animFrame > 1) {
				this.animFrame = 0;
				this.effectPending = false;
			}
		}
		if(this.buffed) {
			this.world.renderer.drawVectorSprite(graphics, this.world.renderer.optionItems, x, y - ((bounds[3] - bounds[1]) / 2) - 15, this.animFrame % 2, -1);
			// The buff icon changes frame only on even world ticks, so it blinks at half rate.
			if(this.world.counters[0] % 2 == 0) {
				++this.animFrame;
			}
		}
		if(this.burning) {
			this.world.renderer.drawVectorSprite(graphics, this.world.renderer.cardItems, x, y - (bounds[3] - bounds[1]), this.animFrame % 2, -1);
			++this.animFrame;
		}
	}

	/**
	 * The overlay frame is stats[17], clamped to the overlay's length; update advances it.
	 */
	public void drawOverlay(Graphics graphics, short[] clip) {
		if(this.overlayFrames != null) {
			this.world.renderer.drawSprite(graphics, this.overlayFrames, this.state[0] + this.world.cameraData[6], this.state[1] + this.world.cameraData[7], Math.min(this.stats[17], this.overlayFrames.length - 1), -1, clip);
		}
	}

	/**
	 * Hook called by update when the creature stands or walks; frameAdvanced tells whether the
	 * body frame changed this tick.
	 */
	public void onTick(int timer, boolean animated) {
	}

	/**
	 * Marks the creature dead and puts it in state 4. Killing a boss (types 36..46) also removes
	 * every type-42 minion from entities and actors, clears all three phase flags and empties
	 * effects. A visible creature with a valid script row then runs event 2, and queues it if it
	 * does not finish.
	 */
	public void kill() {
		this.alive = false;
		this.overlayTimer = 0;
		this.overlayFrames = null;
		this.stats[9] = 4;
		if((this.getType() >= 36) && (this.getType() <= 46)) {
			int j = 0;
			while(j < this.world.entities.size()) {
				Creature entity = (Creature) this.world.entities.elementAt(j);
				if(entity.getType() == 42) {
					rageActive = false;
					furyActive = false;
					frenzyActive = false;
					entity.setState(entity.stats[8], 4);
					this.world.entities.removeElementAt(j);
					this.world.actors.removeElement(entity);
					// Steps back because removeElementAt shifted the next entity into slot j.
					--j;
				}
				++j;
			}
			this.world.effects.removeAllElements();
		}
		if((this.state[5] >= 0) && (this.stats[7] != 0) && (this.stats[7] < this.world.commands.length)) {
			this.state[5] = -1;
			// state[5] is cleared first, so the script runs with the creature already hidden.
			Actor script = new Actor(this.stats[7], 2, this.world.cellValue(-1, this.stats[7], 0, false), this);
			this.world.executeEvent(script);
			if(this.world.commands[this.stats[7]] != null && script.commandIndex != this.world.commands[this.stats[7]].length) {
				// A script whose commandIndex stopped short of the row's end is queued to finish
				// later.
				this.world.pendingEvents.addElement(script);
				this.world.statValue(0, 13, true);
			}
		}
		// Value 7 sets all three redraw bits, so the next frame redraws everything.
		this.world.redrawFlags = 7;
		this.stats[9] = 4;
		this.stats[12] = 0;
		this.attackPhase = 0;
		this.numberRise = 0;
		this.state[5] = -1;
	}

	/**
	 * Reads the four arrays and the overlay timer in exactly the order save writes them; the two
	 * must change together.
	 */
	public void load(DataInputStream stream) throws IOException {
		this.state = (short[]) GameCanvas.readArray(stream, 0, 2);
		this.stats = (short[]) GameCanvas.readArray(stream, 0, 2);
		this.attributes = (int[]) GameCanvas.readArray(stream, 0, 1);
		this.overlayFrames = (short[]) GameCanvas.readArray(stream, 0, 2);
		this.overlayTimer = stream.readInt();
	}

	public void save(DataOutputStream stream) throws IOException {
		GameCanvas.writeArray(stream, this.state, 2);
		GameCanvas.writeArray(stream, this.stats, 2);
		GameCanvas.writeArray(stream, this.attributes, 1);
		GameCanvas.writeArray(stream, this.overlayFrames, 2);
		stream.writeInt(this.overlayTimer);
	}

	/**
	 * Fills dirs with 0..3, then moves the directions that point at the target to the front,
	 * counting them in j. Two random passes then swap pairs within the favoured part and within
	 * the rest. Example: target 10 px right and 4 px down matches only right, giving [1, 0, 2, 3]
	 * with j = 1; the second pass may then swap slots 1 and 3.
	 */
	public final void orderDirections(byte[] dirs, int targetX, int targetY) {
		byte swap;
		for(byte i = 0; i < dirs.length; ++i) {
			dirs[i] = i;
		}
		int j = 0;
		// Right (1) is favoured only when the horizontal gap is at least the vertical one; the
		// left and up/down tests below use the same rule.
		if(((targetX - this.state[0]) > 0) && ((targetX - this.state[0]) >= Math.abs(targetY - this.state[1]))) {
			swap = dirs[0];
			dirs[0] = dirs[1];
			dirs[1] = swap;
			++j;
		}
		if(((targetX - this.state[0]) < 0) && ((targetX - this.state[0]) <= -Math.abs(targetY - this.state[1]))) {
			swap = dirs[j];
			dirs[j] = dirs[3];
			dirs[3] = swap;
			++j;
		}
		if(((targetY - this.state[1]) > 0) && ((targetY - this.state[1]) >= Math.abs(targetX - this.state[0]))) {
			// Down (0) sits at index 3 once left has taken its slot.
			int down = dirs[3] == 0 ? 3 : 0;
			swap = dirs[j];
			dirs[j] = dirs[down];
			dirs[down] = swap;
			++j;
		}
		if(((targetY - this.state[1]) < 0) && ((targetY - this.state[1]) <= -Math.abs(targetX - this.state[0]))) {
			swap = dirs[j];
			dirs[j] = dirs[2];
			dirs[2] = swap;
			++j;
		}
		// Swapping k with j-1-k mirrors a random subset of pairs, so ties between favoured
		// directions are broken randomly.
		for(int k = 0; k < j / 2; ++k) {
			if(RandomUtil.nextBelow(2) > 0) {
				swap = dirs[k];
				dirs[k] = dirs[j - 1 - k];
				dirs[j - 1 - k] = swap;
			}
		}
		for(int k = 0; k < (4 - j) / 2; ++k) {
			if(RandomUtil.nextBelow(2) > 0) {
				swap = dirs[k + j];
				dirs[k + j] = dirs[3 - k];
				dirs[3 - k] = swap;
			}
		}
	}

	/** Tries to move along the Y axis before X axis. */
	private void preferDirections(byte[] dirs, int targetX, int targetY) {
		// Each branch flattens one axis before ordering. A wider horizontal gap orders toward the
		// target's y only; otherwise toward its x only. A zero remaining gap favours nothing, so
		// the whole order comes from the random passes.
		if(Math.abs(targetX - this.state[0]) >= Math.abs(targetY - this.state[1])) {
			this.orderDirections(dirs, this.state[0], targetY);
		} else if(Math.abs(targetX - this.state[0]) <= Math.abs(targetY - this.state[1])) {
			this.orderDirections(dirs, targetX, this.state[1]);
		}
	}

	/** Orders directions towards a point three tiles away from the target, on the dominant axis first. */
	private void orderEvadeDirections(byte[] dirs, int targetX, int targetY, int distance) {
		if(Math.abs(targetX - this.state[0]) >= Math.abs(targetY - this.state[1])) {
			if((targetX - this.state[0]) > 0) {
				// cameraData[10] and [11] serve as one tile step in x and y. When the target is to
				// the right, it flees three steps left if that stays above 0, otherwise up or down
				// at random.
				if((this.state[0] - (3 * this.world.cameraData[10])) > 0) {
					this.orderDirections(dirs, this.state[0] - (3 * this.world.cameraData[10]), this.state[1]);
				} else if(RandomUtil.nextBelow(100) < 50) {
					this.orderDirections(dirs, this.state[0], this.state[1] - (3 * this.world.cameraData[11]));
				} else {
					this.orderDirections(dirs, this.state[0], this.state[1] + (3 * this.world.cameraData[11]));
				}
			} else if((this.state[0] + (3 * this.world.cameraData[10])) < (this.world.cameraData[10] * this.world.tileSize[0])) {
				this.orderDirections(dirs, this.state[0] + (3 * this.world.cameraData[10]), this.state[1]);
			} else if(RandomUtil.nextBelow(100) < 50) {
				this.orderDirections(dirs, this.state[0], this.state[1] - (3 * this.world.cameraData[11]));
			} else {
				this.orderDirections(dirs, this.state[0], this.state[1] + (3 * this.world.cameraData[11]));
			}
		} else if(Math.abs(targetX - this.state[0]) <= Math.abs(targetY - this.state[1])) {
			if((targetY - this.state[1]) > 0) {
				if((this.state[1] - (3 * this.world.cameraData[11])) > 0) {
					this.orderDirections(dirs, this.state[0], this.state[1] - (3 * this.world.cameraData[11]));
				} else if(RandomUtil.nextBelow(100) < 50) {
					this.orderDirections(dirs, this.state[0] - (3 * this.world.cameraData[10]), this.state[1]);
				} else {
					this.orderDirections(dirs, this.state[0] + (3 * this.world.cameraData[10]), this.state[1]);
				}
			} else if((this.state[1] + (3 * this.world.cameraData[11])) < (this.world.cameraData[11] * this.world.tileSize[1])) {
				this.orderDirections(dirs, this.state[0], this.state[1] + (3 * this.world.cameraData[11]));
			} else if(RandomUtil.nextBelow(100) < 50) {
				this.orderDirections(dirs, this.state[0] - (3 * this.world.cameraData[10]), this.state[1]);
			} else {
				this.orderDirections(dirs, this.state[0] + (3 * this.world.cameraData[10]), this.state[1]);
			}
		}
	}

	/**
	 * Returns 1 or 3 when the horizontal gap is wider, otherwise 0 or 2. The second test also
	 * catches equal gaps, so (4, -4) gives 2. At zero distance it returns 2, while getFacing
	 * returns 0.
	 */
	private int directionTo(Creature target) {
		int dir = -1;
		if(Math.abs(target.state[0] - this.state[0]) >= Math.abs(target.state[1] - this.state[1])) {
			if((target.state[0] - this.state[0]) > 0) {
				dir = 1;
			} else {
				dir = 3;
			}
		}
		if(Math.abs(target.state[0] - this.state[0]) <= Math.abs(target.state[1] - this.state[1])) {
			if((target.state[1] - this.state[1]) > 0) {
				dir = 0;
			} else {
				dir = 2;
			}
		}
		return dir;
	}

	/**
	 * Chooses the next move for AI types once the think delay in stats[10] has run out. It orders
	 * directions toward the player when the player is near; otherwise it has an even chance of a
	 * random direction or standing still for 4 ticks. Then it takes the first direction whose
	 * projected spot is free, or holds the player or a hidden creature, and enters walk state 1.
	 * If every spot is blocked nothing changes.
	 */
	private void think(int type) {
		if(this.animations == null) return;
		byte[] dirs = new byte[4];
		for(int i = 0; i < dirs.length; i++)
			dirs[i] = (byte) i;

		int dir = 0, pick = 0;
		boolean shouldMove = true;

		switch (type) {
			case 36:
				if(this.stats[10] > 0) {
					--this.stats[10];
					return;
				}
				// While the player is in state 7 monsters only wander.
				if(this.world.player.stats[9] == 7) {
					if(RandomUtil.nextBelow(100) < 50) {
						pick = RandomUtil.nextBelow(dirs.length);
						dir = dirs[pick];
						dirs[pick] = dirs[0];
						dirs[0] = (byte) dir;
					} else {
						shouldMove = false;
					}
				} else {
					if(this.isNear(this.world.player)) {
						// At or below a tenth of max health (20 of 200) type 36 jumps straight to
						// a spot three steps from the player on a random axis, without a walk
						// animation.
						if(this.attributes[0] <= (this.attributes[17] * 10 / 100)) {
							// low health: jump three tiles away from the player
							switch(RandomUtil.nextBelow(4)) {
								case 0:
									this.state[0] = (short) (this.world.player.state[0] + 3 * this.world.cameraData[10]);
									this.state[1] = this.world.player.state[1];
									return;
								case 1:
									this.state[0] = (short) (this.world.player.state[0] - 3 * this.world.cameraData[10]);
									this.state[1] = this.world.player.state[1];
									return;
								case 2:
									this.state[0] = this.world.player.state[0];
									this.state[1] = (short) (this.world.player.state[1] + 3 * this.world.cameraData[11]);
									return;
								case 3:
									this.state[0] = this.world.player.state[0];
									this.state[1] = (short) (this.world.player.state[1] - 3 * this.world.cameraData[11]);
									break;
								default:
							}
							return;
						}
						this.orderDirections(dirs, this.world.player.state[0], this.world.player.state[1]);
					} else if(RandomUtil.nextBelow(100) < 50) {
						pick = RandomUtil.nextBelow(dirs.length);
						dir = dirs[pick];
						dirs[pick] = dirs[0];
						dirs[0] = (byte) dir;
					} else {
						shouldMove = false;
					}
				}
				if(shouldMove) {
					// Projects one step of attributes[6] pixels and probes an 8 by 8 area there.
					int range = this.getAttackRange();
					for(int i = 0; i < dirs.length; i++) {
						short[] next = this.world.projectTile(this.state[0], this.state[1], range, dirs[i]);
						Creature occupant = this.world.findTarget(next[0], next[1], 8, 8, this, true);
						if((occupant == null) || (occupant == this.world.player) || (occupant.state[5] < 0)) {
							this.setState(dirs[i], 1);
							return;
						}
					}
					return;
				} else {
					this.setState(this.stats[8], 0);
					this.stats[10] = 4;
					return;
				}

			case 37:
				if(this.stats[10] > 0) {
					--this.stats[10];
					return;
				}
				if(this.isNear(this.world.player)) {
					// Above half health type 37 closes in; at or below half it backs off three
					// steps.
					if(this.attributes[0] > (this.attributes[17] * 50 / 100)) {
						this.orderDirections(dirs, this.world.player.state[0], this.world.player.state[1]);
					} else {
						this.orderEvadeDirections(dirs, this.world.player.state[0], this.world.player.state[1], 3);
					}
				} else if(RandomUtil.nextBelow(100) < 50) {
					pick = RandomUtil.nextBelow(dirs.length);
					dir = dirs[pick];
					dirs[pick] = dirs[0];
					dirs[0] = (byte) dir;
				} else {
					shouldMove = false;
				}
				if(shouldMove) {
					int range = this.getAttackRange();
					for(int i = 0; i < dirs.length; i++) {
						short[] next = this.world.projectTile(this.state[0], this.state[1], range, dirs[i]);
						Creature occupant = this.world.findTarget(next[0], next[1], 8, 8, this, true);
						// Unlike the other types, type 37 does not treat the player as a free
						// spot.
						if((occupant == null) || (occupant.state[5] < 0)) {
							this.setState(dirs[i], 1);
							return;
						}
					}
					return;
				} else {
					this.setState(this.stats[8], 0);
					this.stats[10] = 4;
					return;
				}

			case 41:
				if(this.stats[10] > 0) {
					--this.stats[10];
					return;
				}
				if(this.isNear(this.world.player)) {
					if(this.attributes[0] > (this.attributes[17] * 50 / 100)) {
						this.preferDirections(dirs, this.world.player.state[0], this.world.player.state[1]);
					} else {
						this.orderEvadeDirections(dirs, this.world.player.state[0], this.world.player.state[1], 3);
					}
				} else if(RandomUtil.nextBelow(100) < 50) {
					pick = RandomUtil.nextBelow(dirs.length);
					dir = dirs[pick];
					dirs[pick] = dirs[0];
					dirs[0] = (byte) dir;
				} else {
					shouldMove = false;
				}
				if(shouldMove) {
					int range = this.getAttackRange();
					for(int i = 0; i < dirs.length; i++) {
						short[] next = this.world.projectTile(this.state[0], this.state[1], range, dirs[i]);
						Creature occupant = this.world.findTarget(next[0], next[1], 8, 8, this, true);
						if((occupant == null) || (occupant.state[5] < 0)) {
							this.setState(dirs[i], 1);
							return;
						}
					}
					return;
				} else {
					this.setState(this.stats[8], 0);
					this.stats[10] = 4;
					return;
				}
			case 42:
				// Type 42 keeps walking until it shares the player's row or column, then fires at
				// once without waiting for the think delay.
				if((this.state[1] != this.world.player.state[1]) && (this.state[0] != this.world.player.state[0])) {
					if(this.stats[10] > 0) {
						--this.stats[10];
						return;
					}
					this.orderDirections(dirs, this.world.player.state[0], this.world.player.state[1]);
					int range = this.getAttackRange();
					for(int i = 0; i < dirs.length; i++) {
						short[] next = this.world.projectTile(this.state[0], this.state[1], range, dirs[i]);
						Creature occupant = this.world.findTarget(next[0], next[1], 8, 8, this, true);
						if((occupant == null) || (occupant == this.world.player) || (occupant.state[5] < 0)) {
							this.setState(dirs[i], 1);
							return;
						}
					}
					return;
				} else {
					this.startAttack(this.getFacing(this.world.player));
					return;
				}
			default:
				if(this.stats[10] > 0) {
					--this.stats[10];
					return;
				}
				if(this.world.player.stats[9] == 7) {
					if(RandomUtil.nextBelow(100) < 50) {
						pick = RandomUtil.nextBelow(dirs.length);
						dir = dirs[pick];
						dirs[pick] = dirs[0];
						dirs[0] = (byte) dir;
					} else {
						shouldMove = false;
					}
				} else {
					if(this.isNear(this.world.player)) {
						this.orderDirections(dirs, this.world.player.state[0], this.world.player.state[1]);
					} else if(RandomUtil.nextBelow(100) < 50) {
						pick = RandomUtil.nextBelow(dirs.length);
						dir = dirs[pick];
						dirs[pick] = dirs[0];
						dirs[0] = (byte) dir;
					} else {
						shouldMove = false;
					}
				}
				if(shouldMove) {
					int range = this.getAttackRange();
					for(int i = 0; i < dirs.length; i++) {
						short[] next = this.world.projectTile(this.state[0], this.state[1], range, dirs[i]);
						Creature occupant = this.world.findTarget(next[0], next[1], 8, 8, this, true);
						if((occupant == null) || (occupant == this.world.player) || (occupant.state[5] < 0)) {
							this.setState(dirs[i], 1);
							return;
						}
					}
					return;
				} else {
					this.setState(this.stats[8], 0);
					this.stats[10] = 4;
					return;
				}
		}
	}

	/**
	 * Tile distance on each axis must be within attributes[4]. With range 3, offsets (2, 3) are
	 * near and (4, 0) are not. areaAttack doubles the range when a hit lands from farther away.
	 */
	private boolean isNear(Creature other) {
		if(Math.abs(this.stats[0] - other.stats[0]) <= this.attributes[4] && Math.abs(this.stats[1] - other.stats[1]) <= this.attributes[4]) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first value is set, to a random 0..3; the other six stay 0 on both return paths.
	 */
	public static int[] randomStats() {
		int[] values = new int[7];
		values[0] = RandomUtil.nextBelow(4);
		if(values[0] == 0) {
			return values;
		}
		return values;
	}

	/**
	 * Bits 4..9 of flags: flags 0x2A3 gives type 42, and its low nibble 3 is the frame delay.
	 */
	public final int getType() {
		return flags >> 4 & 0x3f;
	}

	/**
	 * Pixel step used by projectTile; creatures without loaded attributes step 4 px.
	 */
	public int getAttackRange() {
		if(this.attributes == null) {
			return 4;
		}
		return this.attributes[6];
	}

	/**
	 * Player-type creatures with animations, and dying ones, always answer false. Otherwise it
	 * asks EventRunner.containsEntry whether the script row has entry 4 for this creature's cell
	 * value; rows 0 and below answer false.
	 */
	public final boolean canCast(int event) {
		if((this.getType() <= 0) && (this.animations != null)) {
			return false;
		}
		if(this.stats[9] == 4) {
			return false;
		}
		if(this.stats[7] > 0) {
			return EventRunner.containsEntry(this.world.commands[this.stats[7]], 4, this.world.cellValue(-1, this.stats[7], 0, false));
		}
		return false;
	}

	/**
	 * Runs script event `event` for this creature and returns executeEvent's result. While dying,
	 * only event 8 may run. A script that stops before its row's end is queued on pendingEvents,
	 * and statValue(0, 13, true) is set.
	 */
	public final boolean cast(int event) {
		if(event >= 0) {
			if((this.getType() <= 0) && (this.animations != null)) {
				return false;
			}

			if(this.stats[9] == 4 && event != 8) return false;

			if(this.stats[7] <= 0) return false;

			Actor s = new Actor(this.stats[7], event, this.world.cellValue(-1, this.stats[7], 0, false), this, false);

			boolean r = this.world.executeEvent(s);
			if(this.world.commands[this.stats[7]] != null && s.commandIndex != this.world.commands[this.stats[7]].length) {
				this.world.pendingEvents.addElement(s);
				this.world.statValue(0, 13, true);
			}
			return r;
		}

		return false;
	}

	/**
	 * Runs one tick. It checks the low-health trigger, applies burn damage, advances the body and
	 * overlay frames, dispatches on stats[9], calls onTick, and counts down the timer that fires
	 * event 8. It returns true when a bumped script was queued or event 8 ran, otherwise the
	 * result of cast or false.
	 */
	public boolean update(int timer) {
		int type = this.getType();
		Actor lowHealthScript;
		// With stats[16] = 30, health 25 of 100 gives 25 percent, so event 13 is queued. The rest
		// of the tick is skipped on every tick while health stays at or below that share.
		if((this.stats[16] > 0) && (this.stats[16] >= ((this.attributes[0] * 100) / this.attributes[17]))) {
			lowHealthScript = new Actor(this.stats[7], 13, this.world.cellValue(-1, this.stats[7], 0, false), this, false);
			this.world.pendingEvents.addElement(lowHealthScript);
			this.world.statValue(0, 13, true);
			return false;
		}
		boolean frameAdvanced = false;
		boolean cycleDone = false;

		if((this.burning) && (this.stats[9] != 4)) {
			// Every tenth tick the burn takes a tenth of max health (20 of 200). When that would
			// leave nothing it kills the creature and grants the reward instead. Ticks 0 to 200
			// give up to 21 hits.
			if(this.burnTimer % 10 == 0) {
				if(this.attributes[0] > (this.attributes[17] / 10)) {
					this.attributes[0] -= this.attributes[17] / 10;
				} else {
					this.setState(this.stats[8], 4);
					this.burning = false;
					this.grantReward();
				}
			}
			++this.burnTimer;
			if(this.burnTimer > 200) {
				this.burning = false;
				this.animFrame = 0;
			}
		}

		if((this.stats[9] != 7) && (this.state[5] >= 0) && (this.animations != null)) {
			int frameDelay = (this.flags & 15) * this.moveSpeed;
			// Delay = low nibble of flags times moveSpeed. With 3 * 2 = 6, state[3] resets here
			// and is bumped at the end of update, so the frame changes every 6 ticks. A delay
			// below 2 changes it every tick.
			if((frameDelay < 2) || (this.state[3] % frameDelay == 0)) {
				this.state[3] = 0;
				int frameCount = this.animations[this.state[5]].length;
				if((this.state[9] + 1) < (frameCount)) {
					++this.state[9];
				} else {
					this.state[9] = 0;
					// cycleDone marks that the animation wrapped back to frame 0. The state
					// machine below uses it to act once per full cycle.
					cycleDone = true;
				}
				this.updateCollisionBox(this.state[5], this.state[9]);
				// Bits 1 and 4 ask for a redraw of this area.
				this.world.redrawFlags |= 5;
				frameAdvanced = true;
			}
			int overlayDelay = (this.overlayTimer & 15) * this.overlaySpeed;
			if((this.overlayFrames != null) && ((overlayDelay < 2) || (this.state[4] % overlayDelay == 0))) {
				this.state[4] = 0;
				int overlayLength = this.overlayFrames.length;
				if((this.stats[17] + 1) < overlayLength) {
					++this.stats[17];
				} else {
					this.stats[17] = 0;
				}
				this.world.redrawFlags |= 5;
			}
		}

		// States seen here: 0 idle, 1 walk, 2 attack, 3 set by areaAttack when hit, 4 dying, 6,
		// and 7 a timed hold with no animation stepping.
		switch (this.stats[9]) {
			case 0:
				if(cycleDone) {
					// A hold still left in stats[4] puts the creature back into state 7 when its
					// idle cycle ends.
					if(this.stats[4] > 0) {
						this.setState(this.stats[8], 7);
						break;
					}
					if(type >= 36) {
						this.think(type);
					}
				}
				break;
			case 1:
				if(this.animations == null) {
					break;
				}
				Creature target = null;
				int facing = this.getFacing(this.world.player);
				boolean shouldAttack = false;
				if(this.world.player.stats[9] == 7) {
					shouldAttack = false;
				} else {
					// Tries the strike pose (animation facing + 8, the state-2 index for that
					// facing) without committing. The pose is saved and restored below whatever
					// the outcome.
					short savedAnim = this.state[5];
					short savedFrame = this.state[9];
					short savedDir = this.stats[8];
					this.stats[8] = (byte) facing;
					this.state[5] = (byte) (facing + 8);
					this.state[9] = 0;
					boolean canStrike = false;
					// While the player's stats[13] is positive, no creature starts an attack.
					if(this.world.player.stats[13] > 0) {
						this.state[5] = savedAnim;
						this.state[9] = savedFrame;
						this.stats[8] = savedDir;
						shouldAttack = false;
					} else {
						switch (this.getType()) {
							case 36:
								if(this.isNear(this.world.player)) {
									if(this.attributes[0] > ((this.attributes[17] * 50) / 100)) {
										// Scans every frame of the strike animation; an attack box
										// that meets the player in any frame means a strike can
										// land.
										for(int i = 0; i < this.animations[this.state[5]].length; ++i) {
											this.updateCollisionBox(this.state[5], i);
											canStrike = this.collisionBoxCheck(this.world.player);
											if(canStrike) {
												break;
											}
										}
									} else if((Math.abs(this.world.player.state[0] - this.state[0]) < (3 * this.world.cameraData[10])) && (Math.abs(this.world.player.state[1] - this.state[1])
											< (3 * this.world.cameraData[11]))) {
									} else if(((this.state[1] < (this.world.player.state[1] - 21)) || (this.state[1] > (this.world.player.state[1] + 21)))
											&& ((this.state[0] < (this.world.player.state[0] - 33)) || (this.state[0] > (this.world.player.state[0] + 33)))) {
									} else {
										canStrike = true;
									}
								}
								break;
							case 37:
								if(this.isNear(this.world.player)) {
									if(this.attributes[0] > ((this.attributes[17] * 50) / 100)) {
										for(int i = 0; i < this.animations[this.state[5]].length; ++i) {
											this.updateCollisionBox(this.state[5], i);
											canStrike = this.collisionBoxCheck(this.world.player);
											if(canStrike) {
												break;
											}
										}
									} else if((Math.abs(this.world.player.state[0] - this.state[0]) < (3 * this.world.cameraData[10])) && (Math.abs(this.world.player.state[1] - this.state[1])
											< (3 * this.world.cameraData[11]))) {
									} else {
										canStrike = true;
									}
								}
								break;
							case 41:
								if(this.isNear(this.world.player)) {
									if(this.attributes[0] > ((this.attributes[17] * 50) / 100)) {
										// Above half health types 41 and 42 strike whenever they
										// are inside the 21 px row band or the 33 px column band,
										// with no box test.
										if(((this.state[1] >= (this.world.player.state[1] - 21)) && (this.state[1] <= (this.world.player.state[1] + 21)))
												|| ((this.state[0] >= (this.world.player.state[0] - 33)) && (this.state[0] <= (this.world.player.state[0] + 33)))) {
											canStrike = true;
										}
									} else if(Math.abs(this.world.player.state[0] - this.state[0]) < 3 * this.world.cameraData[10]
											&& Math.abs(this.world.player.state[1] - this.state[1]) < 3 * this.world.cameraData[11]) {
									} else if(((this.state[1] < (this.world.player.state[1] - 21)) || (this.state[1] > (this.world.player.state[1] + 21)))
											&& ((this.state[0] < (this.world.player.state[0] - 33)) || (this.state[0] > (this.world.player.state[0] + 33)))) {
									} else {
										canStrike = true;
									}
								}
								break;
							case 42:
								if(this.isNear(this.world.player)) {
									if(this.attributes[0] > ((this.attributes[17] * 50) / 100)) {
										if(((this.state[1] >= (this.world.player.state[1] - 21)) && (this.state[1] <= (this.world.player.state[1] + 21)))
												|| ((this.state[0] >= (this.world.player.state[0] - 33)) && (this.state[0] <= (this.world.player.state[0] + 33)))) {
											canStrike = true;
										}
									} else if(Math.abs(this.world.player.state[0] - this.state[0]) < 3 * this.world.cameraData[10]
											&& Math.abs(this.world.player.state[1] - this.state[1]) < 3 * this.world.cameraData[11]) {
									} else if(((this.state[1] < (this.world.player.state[1] - 21)) || (this.state[1] > (this.world.player.state[1] + 21)))
											&& ((this.state[0] < (this.world.player.state[0] - 33)) || (this.state[0] > (this.world.player.state[0] + 33)))) {
									} else {
										canStrike = true;
									}
								}
								break;
							default:
								for(int i = 0; i < this.animations[this.state[5]].length; ++i) {
									this.updateCollisionBox(this.state[5], i);
									canStrike = this.collisionBoxCheck(this.world.player);
									if(canStrike) {
										break;
									}
								}
						}

						this.state[5] = savedAnim;
						this.state[9] = savedFrame;
						this.stats[8] = savedDir;
						// Rebuilds the real frame's attack box after the trial poses overwrote it.
						this.updateCollisionBox(this.state[5], this.state[9]);
						if((this.enabled) && (canStrike)) {
							shouldAttack = true;
						} else {
							shouldAttack = false;
						}
					}
				}
				if(shouldAttack) {
					this.startAttack(this.getFacing(this.world.player));
					break;
				}
				// No attack, so it tries to step forward one attributes[6] step in the current
				// facing.
				int range = this.getAttackRange();
				short[] next = this.world.projectTile(this.state[0], this.state[1], range, this.stats[8]);
				int nextX = next[0];
				int nextY = next[1];
				target = this.world.findTarget(nextX, nextY, 8, 8, this, true);
				if((target != null) && (target != this)) {
					// The player bumping into a creature whose script has event 4 queues that
					// event and ends the tick. Creatures without animations stop nothing.
					if(type == 0) {
						if(target.animations == null) {
							return true;
						}
						if(target.canCast(4)) {
							Actor script = new Actor(target.stats[7], 4, this.world.cellValue(-1, target.stats[7], 0, false), target);
							this.world.pendingEvents.addElement(script);
							this.world.statValue(0, 13, true);
							return true;
						}
					} else {
						if(this.world.player.stats[9] != 7) {
							byte[] dirs = new byte[] { 0, 0, 0, 0};
							switch (type) {
								case 41:
									if(this.attributes[0] > ((this.attributes[17] * 50) / 100)) {
										this.preferDirections(dirs, this.world.player.state[0], this.world.player.state[1]);
									} else {
										this.orderEvadeDirections(dirs, this.world.player.state[0], this.world.player.state[1], 3);
									}
									break;
								default:
									// A blocked monster turns to the best direction toward the
									// player and switches to attack state 2.
									this.orderDirections(dirs, this.world.player.state[0], this.world.player.state[1]);
									this.setState(dirs[0], 2);
							}
						}

						if(target.animations == null) {
							target = null;
						}
					}
				}

				// Nothing in the way: commit the pixel move and recompute the tile. The player
				// also scrolls the camera.
				if(target == null) {
					this.state[0] = (short) nextX;
					this.state[1] = (short) nextY;
					short[] tile = this.world.screenToIso(this.state[0], this.state[1], null, true);
					this.stats[0] = (byte) tile[0];
					this.stats[1] = (byte) tile[1];
					if(type == 0) {
						this.world.scrollTo(this.state[0], this.state[1], false, false);
					}
					this.world.redrawFlags |= 6;
				}

				if(cycleDone && type != 0) {
					this.think(type);
				}
				break;
			case 2:
				// Damage is tested on every tick of the attack animation. When the cycle ends the
				// creature holds in state 7 for attributes[5] ticks.
				this.areaAttack(this == this.world.player, this.attributes[1], this.pendingDir);
				if(cycleDone) {
					this.setState(this.stats[8], 7);
					this.stats[4] = (byte) this.attributes[5];
				}
				break;
			case 3:
				if(cycleDone) {
					this.think(type);
				}
				break;
			case 4:
				if(cycleDone) {
					this.kill();
				}
				break;
			case 6:
				if(cycleDone) {
					this.think(type);
				}
				break;
			case 7:
				// Counts the hold down; at 0 the boss phase that started the hold takes effect,
				// and the creature returns to idle.
				if(this.stats[4] > 0) {
					--this.stats[4];
				} else {
					switch(type) {
						case 37:
							if(this.buffed) {
								if(rageActive) {
									this.buffed = false;
									// Type 37: rage calls one type-42 minion next to the player,
									// fury calls two. buffed is cleared, so each fires once.
									this.spawnNearby(42, this.world.player.stats[0], this.world.player.stats[1], 1);
								}
								if(furyActive) {
									this.buffed = false;
									for(int i = 0; i < 2; ++i) {
										this.spawnNearby(42, this.world.player.stats[0], this.world.player.stats[1], 1);
									}
								}
							}
							break;
						case 39:
							if(this.buffed) {
								if(rageActive) {
									this.buffed = false;
									this.animFrame = 0;
									// Type 39 rage doubles its step size and halves its hold time.
									this.attributes[6] = this.attributes[6] << 1;
									this.attributes[5] = this.attributes[5] / 2;
								}
							}
							break;
						case 40:
							if(this.buffed) {
								this.buffed = false;
								this.animFrame = 0;
								if(furyActive) {
									this.spawnNearby(42, this.world.player.stats[0], this.world.player.stats[1], 1);
								}
								if(frenzyActive) {
									for(int i = 0; i < 2; ++i) {
										this.spawnNearby(42, this.world.player.stats[0], this.world.player.stats[1], 1);
									}
								}
							}
							break;
						default:
							if(this.buffed) {
								this.buffed = false;
							}
					}
					this.setState(this.stats[8], 0);
				}
				break;
		}

		// Only standing (0) and walking (1) creatures get the onTick hook.
		if(this.stats[9] <= 1) { // standing or walking
			this.onTick(timer, frameAdvanced);
		}

		++this.state[3];
		++this.state[4];
		if((this.state[5] >= 0) || (this.animations == null)) {
			// Visible creatures count down a per-layer, per-script slot in
			// EventRunner.cachedLayers; when it reaches 0 they run event 8.
			if((this.stats[7] != 0) && (EventRunner.cachedLayers[this.world.statValue(2, 0, false)][this.stats[7]] > 0)) {
				--EventRunner.cachedLayers[this.world.statValue(2, 0, false)][this.stats[7]];
				if(EventRunner.cachedLayers[this.world.statValue(2, 0, false)][this.stats[7]] <= 0) {
					return this.cast(8);
				}
			}
		} else if(this.state[2] > 0) {
			// Creatures without a visible animation use state[2] as their own countdown to event
			// 8.
			--this.state[2];
			if(this.state[2] <= 0) {
				return this.cast(8);
			}
		}
		return false;
	}

	/**
	 * Picks the boss's ranged attack. Summons are Walkers whose facing is set to attributes[1].
	 * Type 36 at or above half health does nothing at all. Type 37 above half has a 40 percent
	 * chance of a projectile and otherwise melees. Type 39 fires one projectile, three, or melees
	 * depending on health. Types 41 and 42 fire and melee.
	 */
	private void startAttack(int dir) {
		switch(this.getType()) {
			case 36:
				if(this.attributes[0] < (this.attributes[17] * 50 / 100)) {
					((Walker) this.createSummon(52, 52, this.directionTo(this.world.player))).facing = this.attributes[1];
				} else {
					return;
				}
				break;
			case 37:
				if(this.attributes[0] > (this.attributes[17] * 50 / 100)) {
					if(RandomUtil.nextBelow(100) < 40) {
						((Walker) this.createSummon(51, 51, this.directionTo(this.world.player))).facing = this.attributes[1];
						return;
					} else {
						this.setState(dir, 2);
						return;
					}
				} else {
					((Walker) this.createSummon(51, 51, this.directionTo(this.world.player))).facing = this.attributes[1];
				}
				break;
			case 39:
				if(this.attributes[0] > (this.attributes[17] * 50 / 100)) {
					if(RandomUtil.nextBelow(100) < 40) {
						((Walker) this.createSummon(52, 52, this.directionTo(this.world.player))).facing = this.attributes[1];
						return;
					} else {
						this.setState(dir, 2);
						return;
					}
				} else if(this.attributes[0] > (this.attributes[17] * 10 / 100)) {
					if(RandomUtil.nextBelow(100) < 40) {
						for(int i = 0; i < 3; ++i) {
							((Walker) this.createSummon(52, 52, this.directionTo(this.world.player))).facing = this.attributes[1];
						}
						return;
					} else {
						this.setState(dir, 2);
						return;
					}
				} else {
					((Walker) this.createSummon(52, 52, this.directionTo(this.world.player))).facing = this.attributes[1];
				}
				break;
			case 41:
				((Walker) this.createSummon(50, 50, this.directionTo(this.world.player))).facing = this.attributes[1];
				break;
			case 42:
				((Walker) this.createSummon(50, 50, this.directionTo(this.world.player))).facing = this.attributes[1];
				break;
		}
		// Every type that reaches here, including types without a case, ends in attack state 2
		// facing dir.
		this.setState(dir, 2);
	}

	/**
	 * Faces vertically unless the horizontal gap is strictly wider. A null target keeps the
	 * current facing.
	 */
	private int getFacing(Creature target) {
		int facing = 0;
		if(target == null) {
			return this.stats[8];
		}
		short targetX = target.state[0];
		short targetY;
		if((targetY = target.state[1]) < this.state[1]) {
			facing = 2;
		} else {
			facing = 0;
		}
		if(Math.abs(targetX - this.state[0]) > Math.abs(targetY - this.state[1])) {
			if(targetX > this.state[0]) {
				facing = 1;
			} else {
				facing = 3;
			}
		}
		return facing;
	}

	/**
	 * Returns raw damage and may be negative; areaAttack clamps it, attack does not.
	 */
	private int calculateDamage(boolean byPlayer, int power, Creature target, int kind) {
		int damage = 0;

		if(byPlayer) {
			switch(kind) {
				case -1:
					damage = power - target.attributes[3];
					break;
				case 0:
					// Skill damage uses integer division first. Player stat 2 = 250 with cooldown
					// entry 40 gives 2 * 40 = 80.
					damage = this.world.player.getStat(2) / 100 * this.world.player.cooldownData[0][2];
					break;
				case 1:
					damage = this.world.player.getStat(2) / 100 * this.world.player.cooldownData[1][2];
					break;
				case 2:
					damage = this.world.player.getStat(2) / 100 * this.world.player.cooldownData[2][2];
					break;
				case 3:
					damage = this.world.player.getStat(2) / 100 * this.world.player.cooldownData[3][2];
					break;
				default:
					damage = 60;
			}

			int roll = RandomUtil.nextBelow(100);
			// A roll below the player's stat 13 is a critical hit: damage doubles and the world
			// flags busy, forced and flashing are set. Otherwise the target's state[8] is cleared.
			if(roll < this.world.player.getStat(13)) {
				if(!this.world.busy) {
					this.world.busy = true;
				}
				this.world.forced = true;
				this.world.flashing = true;
				damage <<= 1;
			} else {
				target.state[8] = 0;
			}
		} else {
			switch(kind) {
				case -1:
					damage = power - this.world.player.getStat(3);
					break;
				case 50:
					// Projectile kinds 50 to 52 scale by 500 / (defence + 500): power 100 against
					// defence 500 deals 50. Other kinds deal 0.
					damage = power * 500 / (this.world.player.getStat(3) + 500);
					break;
				case 51:
					damage = power * 500 / (this.world.player.getStat(3) + 500);
					break;
				case 52:
					damage = power * 500 / (this.world.player.getStat(3) + 500);
					break;
				default:
			}
		}

		return damage;
	}

	/**
	 * Hits the player from a projectile source. It applies only when world.dirty is set or timer 4
	 * has run over 3000 ms, the player is not in state 8, and this attack box meets the player's
	 * body box. Kind 50 also kills the source Walker.
	 */
	public final void attack(boolean byPlayer, int power, int kind, Creature source) {
		if(((this.world.dirty) || (Timers.elapsed(4) > 3000L)) && (this.world.player.stats[9] != 8) && this.collisionBoxCheck(this.world.player)) {
			int damage = this.calculateDamage(byPlayer, power, this.world.player, kind);
			this.world.player.takeDamage(damage);
			if((kind != -1) && (kind == 50)) {
				((Walker) source).kill();
			}
		}
	}

	/**
	 * Resolves a melee hit. For the player it damages every overlapped actor and applies boss
	 * phases and status effects. For a monster it rolls the player's dodge, then damages the
	 * player under the same gate as attack.
	 */
	public final void areaAttack(boolean byPlayer, int power, int kind) {
		if(byPlayer) {
			int i = 0;
			while(i < this.world.actors.size()) {
				Creature victim = (Creature) this.world.actors.elementAt(i);
				if((victim != this.world.player) && (victim != this) && this.collisionBoxCheck(victim)) {
					power = this.calculateDamage(byPlayer, power, victim, kind);
					// Hitting a type-42 minion only flashes it and ends the whole attack, so
					// actors later in the list are not hit that swing.
					if(victim.getType() == 42) {
						victim.hitFlash = true;
						return;
					}
					victim.state[7] = (short) power;
					if(victim.stats[12] <= 0) {
						victim.stats[12] = 5;
					}
					if(kind == -1) {
						// Only plain hits (kind -1) add to the player's combo count.
						++this.world.player.comboCount;
					}
					// at least 1 and at most the remaining health
					int damage = power;
					if(damage <= 0) {
						damage = 1;
					}
					if(damage > victim.attributes[0]) {
						damage = victim.attributes[0];
					}
					victim.attributes[0] -= damage;
					victim.state[7] = (short) damage;
					if(victim.attributes[0] <= 0) {
						// Lethal damage starts the dying animation; kill runs when that cycle
						// ends.
						victim.setState(victim.stats[8], 4);
						victim.grantReward();
					} else {
						switch(victim.getType()) {
							case 37:
								// Type 37 phases: rage at half health and fury at a fifth, each a
								// 100-tick hold turned to prevDir. With max 100, health 50 starts
								// rage and 20 starts fury.
								if(victim.attributes[0] <= victim.attributes[17] * 50 / 100 && !rageActive) {
									victim.setState(victim.prevDir, 7);
									victim.stats[4] = 100;
									victim.buffed = true;
									rageActive = true;
								}
								if(victim.attributes[0] <= victim.attributes[17] * 20 / 100 && !furyActive) {
									victim.setState(victim.prevDir, 7);
									victim.stats[4] = 100;
									victim.buffed = true;
									furyActive = true;
								}
								// A hit that starts no phase staggers the creature (state 3). If
								// the player is outside its near range, that range doubles, so it
								// chases from farther next time.
								if(!victim.buffed) {
									victim.setState(victim.stats[8], 3);
									if(!victim.isNear(victim.world.player)) {
										victim.attributes[4] <<= 1;
									}
								}
								break;
							case 39:
								if(victim.attributes[0] <= victim.attributes[17] * 60 / 100 && !rageActive) {
									victim.setState(victim.prevDir, 7);
									victim.stats[4] = 100;
									victim.buffed = true;
									rageActive = true;
								}
								if(!victim.buffed) {
									victim.setState(victim.stats[8], 3);
									if(!victim.isNear(victim.world.player)) {
										victim.attributes[4] <<= 1;
									}
								}
								break;
							case 40:
								if(victim.attributes[0] <= victim.attributes[17] * 70 / 100 && !rageActive) {
									victim.setState(victim.prevDir, 7);
									victim.stats[4] = 100;
									victim.buffed = true;
									rageActive = true;
								}
								if(victim.attributes[0] <= victim.attributes[17] * 60 / 100 && !furyActive) {
									// Fury for type 40 sets the flag and buff without a hold;
									// frenzy at 30 percent adds another 100-tick hold.
									victim.buffed = true;
									furyActive = true;
								}
								if(victim.attributes[0] <= victim.attributes[17] * 30 / 100 && !frenzyActive) {
									victim.setState(victim.prevDir, 7);
									victim.stats[4] = 100;
									victim.buffed = true;
									frenzyActive = true;
								}
								if(!victim.buffed) {
									victim.setState(victim.stats[8], 3);
									if(!victim.isNear(victim.world.player)) {
										victim.attributes[4] <<= 1;
									}
								}
								break;
							default:
								if(victim.buffed) {
									victim.buffed = false;
									victim.animFrame = 0;
								}
								// Ordinary monsters turn to face the player: player facing 1 gives
								// (1 + 2) % 4 = 3.
								victim.stats[8] = (byte) ((this.world.player.stats[8] + 2) % 4);
								victim.setState(victim.stats[8], 3);
								if(!victim.isNear(victim.world.player)) {
									victim.attributes[4] <<= 1;
								}
								break;
						}
						switch(kind) {
							case 0:
								// Skill kind 0 holds a type 47-or-above creature, except type 57,
								// for 100 ticks.
								if(victim.getType() >= 47 && victim.getType() != 57) {
									victim.setState(victim.prevDir, 7);
									victim.stats[4] = 100;
									victim.buffed = true;
								}
								break;
							case 2:
								if(victim.getType() >= 47 && victim.getType() != 57) {
									// A new burn, not one still running, starts its 200 ticks afresh.
									if(!victim.burning) {
										victim.burnTimer = 0;
									}
									victim.burning = true;
								}
								break;
							default:
						}
						victim.effectPending = true;
						// Restarts the number only if none is showing, so rapid hits keep the
						// running number.
						if(victim.stats[12] <= 0) {
							victim.stats[12] = 5;
							victim.state[7] = (short) damage;
						}
					}
				}
				++i;
			}
			return;
		}
		int roll = RandomUtil.nextBelow(1000);
		// Dodge chance in thousandths is player stat 12 / 20 * 10. Stat 45 gives 20, a 2 percent
		// dodge.
		if(roll < (this.world.player.getStat(12) / 20 * 10)) {
			((Creature) this.world.player).hitFlash = true;
			this.world.player.stats[12] = 5;
			return;
		}
		// While the player's flash from a dodge is showing, every further enemy attack is ignored.
		if(((Creature) this.world.player).hitFlash) {
			return;
		}
		if(((this.world.dirty) || (Timers.elapsed(4) > 3000L)) && (this.world.player.stats[9] != 8) && this.collisionBoxCheck(this.world.player)) {
			int damage = this.calculateDamage(byPlayer, power, this.world.player, kind);
			this.world.player.takeDamage(damage);
		}
	}

	/**
	 * Tests this creature's attack box against the other's body box, both moved to camera-relative
	 * pixels. Non-player creatures holding in state 7 can be hit only on ticks where stats[4] % 4
	 * == 0.
	 */
	private boolean collisionBoxCheck(Creature other) {
		int x = this.state[0] + this.world.cameraData[6];
		int y = this.state[1] + this.world.cameraData[7];
		if((other != this.world.player) && (other.stats[9] == 7)) {
			if(this.isTargetable(other) && (other.stats[4] % 4 == 0) && GameCanvas.rectsOverlap(new short[] { (short) (this.boxLeft + x), (short) (this.boxTop + y), (short) (this.boxRight + x), (short) (this.boxBottom + y)},
									new short[] { (short) (other.hitLeft + other.state[0] + this.world.cameraData[6]), (short) (other.hitTop + other.state[1] + this.world.cameraData[7]),
											(short) (other.hitRight + other.state[0] + this.world.cameraData[6]), (short) (other.hitBottom + other.state[1] + this.world.cameraData[7])})) {
				return true;
			}
			return false;
		}
		if(this.isTargetable(other) && GameCanvas.rectsOverlap(new short[] { (short) (this.boxLeft + x), (short) (this.boxTop + y), (short) (this.boxRight + x), (short) (this.boxBottom + y)},
				new short[] { (short) (other.hitLeft + other.state[0] + this.world.cameraData[6]), (short) (other.hitTop + other.state[1] + this.world.cameraData[7]),
						(short) (other.hitRight + other.state[0] + this.world.cameraData[6]), (short) (other.hitBottom + other.state[1] + this.world.cameraData[7])})) {
			return true;
		}
		return false;
	}

	private boolean isTargetable(Creature other) {
		// A target must be another animated, visible creature that is the player or of type 36 or
		// above. It must not be a Walker, not be staggered (state 3), and not be dying (state 4,
		// or state 6 for the player).
		if((other != this) && (other.animations != null) && (other.state[5] != -1) && (other.state[5] != 255) && ((other.getType() >= 36) || (other.getType() == 0))
				&& ((other == this.world.player ? (other.stats[9] != 6) : (other.stats[9] != 4)))
				&& (other.stats[9] != 3) && (!(other instanceof Walker))) {
			return true;
		}
		return false;
	}

	/**
	 * Credits the kill to the player. The count for this table row goes up, and experience and
	 * money are scaled by level gap: more than 10 gives nothing, more than 5 gives half. Exp 30
	 * and money 11 at a gap of 7 give 15 and 5. Bosses always drop attributes[7]; other monsters
	 * have a 15 percent chance of one of five drop ids. Any positive id becomes a Trap on this
	 * tile.
	 */
	private void grantReward() {
		int exp;
		int money;
		++this.world.player.counters[this.stats[18]];
		if((this.world.player.getStat(11) - this.attributes[18]) > 10) {
			exp = 0;
			money = 0;
		} else if((this.world.player.getStat(11) - this.attributes[18]) > 5) {
			exp = this.attributes[12] / 2;
			money = this.attributes[13] / 2;
		} else {
			exp = this.attributes[12];
			money = this.attributes[13];
		}
		// A player with attributes[11] at 99 or more gains no experience.
		if(this.world.player.attributes[11] >= 99) {
			exp = 0;
		}
		// The money value is added once before the boost check, so boosted kills add twice the money
		// and 4 times the experience, as their messages show.
		this.world.player.addStat(money, 10);
		if(this.world.player.rewardBoost) {
			this.world.player.addStat(exp << 2, 4);
			this.world.player.addStat(money, 10);
			Messages.push("金钱+" + (money << 1));
			Messages.push("经验+" + (exp << 2));
		} else {
			this.world.player.addStat(exp, 4);
			Messages.push("金钱+" + money);
			Messages.push("经验+" + exp);
		}
		int drop = -1;
		if(this.getType() != 0) {
			if((this.getType() >= 36) && (this.getType() <= 46)) {
				drop = this.attributes[7];
			} else if(RandomUtil.nextBelow(100) < 15) {
				switch(RandomUtil.nextBelow(5)) {
					case 0:
						drop = this.attributes[7];
						break;
					case 1:
						drop = this.attributes[8];
						break;
					case 2:
						drop = this.attributes[9];
						break;
					case 3:
						drop = this.attributes[10];
						break;
					case 4:
						drop = this.attributes[11];
				}
			}
			if(drop > 0) {
				Trap loot = new Trap(this.world, 0, 0, drop);
				loot.setPosition(this.stats[0], this.stats[1], true);
				this.world.drops.addElement(loot);
			}
		}
	}

	/**
	 * Advances one step along path toward the next tile at 6 px per call. It moves to the next
	 * tile once it arrives or after 5 steps, and removes itself from actor.movers when the path
	 * ends.
	 */
	public final void followPath(Actor actor) {
		byte[] dirs = new byte[] { 0, 0, 0, 0};

		if(this.pathIndex == this.path.size()) {
			this.state[9] = 0;
			actor.movers.removeElement(this);
			return;
		}

		byte[] tile = (byte[]) this.path.elementAt(this.pathIndex);
		// Only the array is needed here; isoToScreen overwrites both entries with the tile's pixel
		// position.
		short[] goal = new short[] { (short) (tile[0] << 4), (short) (tile[1] << 4)};
		this.world.isoToScreen(tile[0], tile[1], goal);
		short goalX = goal[0];
		short goalY = goal[1];
		// Extends the remaining vector tenfold so that a gap of a few pixels still lands on a
		// neighbouring tile: 6 px ahead becomes 60 px.
		int aheadX = (goalX - this.state[0]) * 10 + this.state[0];
		int aheadY = (goalY - this.state[1]) * 10 + this.state[1];
		short[] aheadTile = this.world.screenToIso(aheadX, aheadY, null, true);
		int dx = aheadTile[0] - this.stats[0];
		int dy = aheadTile[1] - this.stats[1];
		// Orders directions by the larger tile difference first. Only dirs[0] is used for the
		// step.
		if(Math.abs(dy) > Math.abs(dx)) {
			if(dy > 0) {
				dirs[0] = 0;
				dirs[3] = 2;
			} else {
				dirs[0] = 2;
				dirs[3] = 0;
			}
			if(dx > 0) {
				dirs[1] = 1;
				dirs[2] = 3;
			} else {
				dirs[1] = 3;
				dirs[2] = 1;
			}
		} else {
			if(dx > 0) {
				dirs[0] = 1;
				dirs[3] = 3;
			} else {
				dirs[0] = 3;
				dirs[3] = 1;
			}
			if(dy > 0) {
				dirs[1] = 0;
				dirs[2] = 2;
			} else {
				dirs[1] = 2;
				dirs[2] = 0;
			}
		}
		int i = this.stepCount;
		// Turns only at the start of a segment, and only when the direction differs from the last
		// segment's.
		if((i == 0) && (this.lastDir != dirs[0])) {
			this.setState(dirs[0], 1);
		}
		++this.stepCount;
		int frameDelay = (this.flags & 15) * this.moveSpeed;
		if((frameDelay < 2) || (this.state[3] % frameDelay == 0)) {
			++this.state[9];
			// Wraps the frame within the current animation, because update does not animate this
			// creature while it follows the path.
			this.state[9] %= this.animations[this.state[5]].length;
		}
		++this.state[3];
		switch(dirs[0]) {
			case 0:
				// Moves 6 px toward the goal on the chosen axis and clamps so it never overshoots.
				if(this.state[1] < goal[1]) {
					this.state[1] += 6;
					if(this.state[1] > goal[1]) {
						this.state[1] = goal[1];
					}
				}
				break;
			case 1:
				if(this.state[0] < goal[0]) {
					this.state[0] += 6;
					if(this.state[0] > goal[0]) {
						this.state[0] = goal[0];
					}
				}
				break;
			case 2:
				if(this.state[1] > goal[1]) {
					this.state[1] -= 6;
					if(this.state[1] < goal[1]) {
						this.state[1] = goal[1];
					}
				}
				break;
			case 3:
				if(this.state[0] > goal[0]) {
					this.state[0] -= 6;
					if(this.state[0] < goal[0]) {
						this.state[0] = goal[0];
					}
				}
		}
		short[] currentTile = this.world.screenToIso(this.state[0], this.state[1], null, true);
		this.stats[0] = (byte) currentTile[0];
		this.stats[1] = (byte) currentTile[1];
		this.world.scrollTo(this.state[0], this.state[1], false, true);
		// Rebuilds the whole draw list in sort order, because moving changes this creature's depth
		// against all others.
		this.world.actors.removeAllElements();
		this.world.addSorted(this.world.player);
		i = 0;
		while(i < this.world.entities.size()) {
			this.world.addSorted((Creature) this.world.entities.elementAt(i));
			++i;
		}
		i = 0;
		while(i < this.world.effects.size()) {
			this.world.addSorted((Creature) this.world.effects.elementAt(i));
			++i;
		}
		this.world.redrawFlags = 3;
		// A segment ends on arrival or after 5 steps, so a goal that cannot be reached on one axis
		// cannot stall the path.
		if((this.stepCount >= 5) || ((this.state[0] == goal[0]) && (this.state[1] == goal[1]))) {
			this.lastDir = this.stats[8];
			this.stepCount = 0;
			++this.pathIndex;
			if(this.pathIndex == this.path.size()) {
				this.state[9] = 0;
				actor.movers.removeElement(this);
			}
		}
	}

	/**
	 * Decodes the body box from the first frame of animation 0. Each of the four packed bytes,
	 * read unsigned and minus 128, is one edge: 0x78 gives -8 and 0x90 gives 16. A flag of -1 or a
	 * box of 0 leaves all edges at 0.
	 */
	public final void loadHitBox() {
		this.hitBottom = 0;
		this.hitTop = 0;
		this.hitRight = 0;
		this.hitLeft = 0;
		int flag = this.world.renderer.getFlag(this.animations[0][0]);
		if(flag != -1) {
			// Bits 26..29 of the frame flag set moveSpeed.
			this.moveSpeed = (byte) (flag >> 26 & 15);
			int boundsKey = (byte) (flag & 8191);
			if(boundsKey != -1) {
				boundsKey = (short) (flag & 8191);
			}
			int bounds = this.world.renderer.getBox(boundsKey);
			if(bounds != 0) {
				this.hitLeft = (byte) ((byte) (bounds >>> 24) - 128);
				this.hitTop = (byte) ((byte) (bounds >> 16) - 128);
				this.hitRight = (byte) ((byte) (bounds >> 8) - 128);
				this.hitBottom = (byte) ((byte) bounds - 128);
			}
		}
	}

	/**
	 * Restores full health, stops burning, returns to the home tile from spawn and goes idle.
	 */
	public final void revive() {
		if(this.burning) {
			this.burning = false;
		}
		this.world.redrawFlags = 7;
		this.attributes[0] = this.attributes[17];
		this.setPosition(this.stats[2], this.stats[3], true);
		this.setState(this.stats[8], 0);
	}

	/**
	 * Loads the attack box for frame `frame` of animation `anim`, keyed by bits 13 and up of the
	 * frame flag. Returns true only for a box with nonzero width and height. moveSpeed is reset to
	 * 1 first and replaced when the frame has a flag.
	 */
	public final boolean updateCollisionBox(int anim, int frame) {
		this.boxBottom = 0;
		this.boxTop = 0;
		this.boxRight = 0;
		this.boxLeft = 0;
		if(anim == -1) {
			return false;
		}
		this.moveSpeed = 1;
		int flag = this.world.renderer.getFlag(this.animations[anim][frame]);
		if(flag != -1) {
			this.moveSpeed = (byte) (flag >> 26 & 15);
			int boundsKey = (byte) (flag >> 13 & 511);
			if(boundsKey != -1) {
				boundsKey = (short) (flag >> 13 & 8191);
			}
			int bounds = this.world.renderer.getBox(boundsKey);
			if(bounds != 0) {
				this.boxLeft = (byte) ((byte) (bounds >>> 24) - 128);
				this.boxTop = (byte) ((byte) (bounds >> 16) - 128);
				this.boxRight = (byte) ((byte) (bounds >> 8) - 128);
				this.boxBottom = (byte) ((byte) bounds - 128);
				// An edge at the byte limit is pushed out by the box width. Left -128 with right
				// -100 (width 28) becomes -156, so boxes can reach past the 8-bit range.
				if(this.boxLeft == -128) {
					this.boxLeft = (short) (this.boxLeft - (this.boxRight - this.boxLeft));
				}
				if(this.boxTop == -128) {
					this.boxTop = (short) (this.boxTop - (this.boxBottom - this.boxTop));
				}
				if(this.boxRight == 127) {
					this.boxRight = (short) (this.boxRight + (this.boxRight - this.boxLeft));
				}
				if(this.boxBottom == 127) {
					this.boxBottom = (short) (this.boxBottom + (this.boxBottom - this.boxTop));
				}
			}
			// A box that is zero-width or zero-height after decoding is cleared and counts as no
			// attack box.
			if((this.boxLeft == this.boxRight) || (this.boxTop == this.boxBottom)) {
				this.boxBottom = 0;
				this.boxTop = 0;
				this.boxRight = 0;
				this.boxLeft = 0;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates a Walker effect on this creature's tile. The frame is the first tileMap[1] entry
	 * whose renderer key has the requested type, or type itself when none matches. The effect
	 * joins both world.effects and the sorted actors.
	 */
	public final Creature createSkillEffect(int type, int skill, int extra, boolean flag) {
		int frame = type;
		for(int i = 0; i < this.world.tileMap[1].length; ++i) {
			if((this.world.renderer.keys[this.world.tileMap[1][i]] >> 4 & 63) == type) {
				frame = this.world.tileMap[1][i];
				break;
			}
		}
		Walker effect = new Walker(this.world, 0, 0, true);
		effect.setMode(skill);
		effect.spawn(this.stats[0], this.stats[1], frame, 0, 2);
		effect.setState(0, 0);
		this.world.effects.addElement(effect);
		this.world.addSorted(effect);
		return effect;
	}

	private Creature createSummon(int type, int kind, int direction) {
		int frame = type;
		for(int i = 0; i < this.world.tileMap[1].length; ++i) {
			if((this.world.renderer.keys[this.world.tileMap[1][i]] >> 4 & 63) == type) {
				frame = this.world.tileMap[1][i];
				break;
			}
		}
		Walker projectile = new Walker(this.world, 0, 0, false);
		projectile.setDirection(kind, direction);
		switch(kind) {
			case 52:
				// Kind 52 appears on the player's tile; every other kind starts on the caster's
				// tile.
				projectile.spawn(this.world.player.stats[0], this.world.player.stats[1], frame, 0, 2);
				break;
			default:
				projectile.spawn(this.stats[0], this.stats[1], frame, 0, 2);
		}

		projectile.setState(direction, 0);
		this.world.effects.addElement(projectile);
		this.world.addSorted(projectile);
		return projectile;
	}

	/**
	 * Calls one minion onto a random tile next to (tileX, tileY), with the frame looked up for
	 * type 42. Its stats come from creatureTable row 1, and it joins entities and the sorted
	 * actors in idle state.
	 */
	private void spawnNearby(int type, int tileX, int tileY, int mode) {
		int frame = 42;
		for(int i = 0; i < this.world.tileMap[1].length; ++i) {
			if((this.world.renderer.keys[this.world.tileMap[1][i]] >> 4 & 63) == 42) {
				frame = this.world.tileMap[1][i];
				break;
			}
		}
		Creature minion = new Creature(this.world, 0, 0);
		int spawnX = 0;
		int spawnY = 0;
		switch(RandomUtil.nextBelow(4)) {
			case 0:
				spawnX = tileX + 1;
				spawnY = tileY;
				break;
			case 1:
				spawnX = tileX - 1;
				spawnY = tileY;
				break;
			case 2:
				spawnX = tileX;
				spawnY = tileY + 1;
				break;
			case 3:
				spawnX = tileX;
				spawnY = tileY - 1;
		}
		minion.spawn(spawnX, spawnY, frame, 0, 2);
		minion.loadStats(1);
		minion.setState(0, 0);
		this.world.entities.addElement(minion);
		this.world.addSorted(minion);
	}
}
