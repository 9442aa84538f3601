package app.menu;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xxl.Main;
import xxl.constants.Constants;
import xxl.core.MusicPlayer;
import app.game.screen.GameCanvas;
import xxl.util.RandomUtil;
import app.world.Creature;
import app.world.WorldMap;

public final class EventRunner implements Constants {
	public GameCanvas renderer;

	public Vector actors;

	public short[] gridSizes;

	public byte[] flags;

	public byte[] tileSize = { 16, 16 };

	public int[] bounds3;

	public short[] cellTable;

	public short[][] tileMap;

	public String[][] labels;

	public short[] cameraData;

	public byte alpha = Byte.MAX_VALUE;

	private short[] bounds;

	public int[] counters = new int[5];

	public int frameDelay = 60;

	public long timestamp = 0L;

	public WorldMap player;

	public Vector entities;

	public Vector effects;

	private Random random = new Random();

	public boolean autoAdvance;

	public int currentIndex;

	private boolean dialogOpen;

	private Image cloudImage;

	private int[][] cloudGrid;

	public Vector clouds;

	private short[] drops;

	private int cloudTileHeight;

	private int cloudTileWidth;

	private int cursor;

	private int highlightIndex2;

	private int combo;

	private int confirmIndex;

	private int pageStart;

	private int mode;

	private int lives;

	private static int currentScreen = 0;

	private static int lastState = 0;

	private static int errorCount = 0;

	private String[] options;

	private String[] descriptions;

	public String[] choices;

	private int basePrice;

	private long lastChangeTime;

	private short[] cacheA;

	private short[] bounds2;

	private short[] cacheD;

	private short[] cursorPositions;

	private int[] colors;

	private int borderWidth;

	private int focusColorB;

	private int focusColorA;

	private int fontIdx;

	private int normalColorA;

	private int fontSize;

	private int animTick;

	private int pressIndex;

	private int dragIndex;

	private int lastClick;

	private int columns;

	private int rows;

	private int pageOffset;

	public int jumpTarget;

	public boolean busy;

	public boolean forced;

	private int elapsed;

	private int highlightIndex;

	private int cardWidth;

	private int cardHeight;

	private int barWidth;

	private int visibleRows;

	private int hpBase;

	private int cellPx;

	private int menuIndex;

	// Stats 0-3 are packed as bytes into counters[1], the others as 16-bit values into counters[2].
	public final int statValue(int statId, int newVal, boolean set) {
		int currentVal = 0;
		if (set) {
			// Reading stat 0 before it is overwritten keeps its previous value in currentIndex,
			// unless that previous value is 13.
			if (statId == 0 && statValue(statId, 0, false) != 13) {
				this.currentIndex = statValue(statId, 0, false);
			}
			if (statId < 4) {
				// Stats 0-3 take 8 bits each of counters[1]: statId 2 gives shift 16, so bits
				// 16-23 hold the value.
				int shift = statId << 3;
				// XOR with all ones inverts the mask, clearing only this stat's byte before the
				// OR; without it, old and new bits would mix.
				this.counters[1] &= (255 << shift ^ 0xFFFFFFFF);
				// newVal is not masked, so a value above 255 (or 65535 below) spills into the
				// neighbouring stat's bits.
				this.counters[1] |= newVal << shift;
			} else {
				// Stats 4 and up shift by statId*16 into counters[2]; Java masks int shifts to 5
				// bits, so statId 4 shifts by 0 and statId 5 by 16.
				int shift = statId << 4;
				this.counters[2] &= (65535 << shift ^ 0xFFFFFFFF);
				this.counters[2] |= newVal << shift;
			}
		} else if (statId < 4) {
			// The arithmetic shift can copy the sign bit in, so the 0xFF mask is what keeps the
			// result within 0-255.
			currentVal = this.counters[1] >> (statId << 3) & 0xFF;
		} else {
			currentVal = this.counters[2] >> (statId << 4) & 0xFFFF;
		}
		return currentVal;
	}

	private void drawClouds(Graphics g) {
		// Cloud positions are drawn relative to the negated camera offsets held in cameraData[6]
		// and cameraData[7].
		int xOff = -this.cameraData[6];
		int yOff = -this.cameraData[7];
		for (int i = 0; i < this.clouds.size(); i++)
			g.drawImage(this.cloudImage, ((short[])this.clouds.elementAt(i))[0] - xOff, ((short[])this.clouds.elementAt(i))[1] - yOff, 0);
	}

	public final void updateClouds() {
		// The layout rectangle in drops is rebuilt only when the camera has moved since the last
		// layout.
		if (this.drops[0] != -this.cameraData[6] - 50 || this.drops[1] != -this.cameraData[7] - 50)
			layoutClouds();
		for (int i = 0; i < this.clouds.size(); i++) {
			((short[])this.clouds.elementAt(i))[0] = (short)(((short[])this.clouds.elementAt(i))[0] - ((short[])this.clouds.elementAt(i))[6]);
			// A cloud more than 120 pixels past the left edge of the layout rectangle wraps around
			// to its right edge (drops[2]).
			if (((short[])this.clouds.elementAt(i))[0] < this.drops[0] - 120)
				((short[])this.clouds.elementAt(i))[0] = this.drops[2];
		}
	}

	private void loadCloudImage(int id) {
		switch (id) {
			case 0:
				this.cloudImage = GameCanvas.loadImage("/cloud_1.png");
				break;
			case 1:
				this.cloudImage = GameCanvas.loadImage("/cloud_2.png");
				break;
		}
		// Grid cells are twice the image size, so a 32x20 image gives 64x40 cells and leaves gaps
		// between clouds.
		this.cloudTileHeight = this.cloudImage.getHeight() << 1;
		this.cloudTileWidth = this.cloudImage.getWidth() << 1;
		// dx uses cameraData[9] with the cell height and dy uses cameraData[8] with the cell
		// width; one extra cell covers any remainder.
		int dx = (this.cameraData[9] / this.cloudTileHeight) + 1;
		int dy = (this.cameraData[8] / this.cloudTileWidth) + 1;
		this.cloudGrid = (int[][])null;
		this.cloudGrid = RandomUtil.randomPlacement(dx, dy);
		this.clouds = new Vector();
		// drops is sized from bounds, which must therefore have at least 4 entries for
		// layoutClouds.
		this.drops = new short[this.bounds.length];
		layoutClouds();
	}

	private void layoutClouds() {
		// The layout rectangle reaches 50 pixels beyond the view on every side: the screen size
		// plus 100 in each axis.
		this.drops[0] = (short)(-this.cameraData[6] - 50);
		this.drops[1] = (short)(-this.cameraData[7] - 50);
		this.drops[2] = (short)(Main.screenWidth + this.drops[0] + 100);
		this.drops[3] = (short)(Main.screenHeight + this.drops[1] + 100);
		short[] temp;
		for (int i = 0; i < this.cloudGrid.length; i++) {
			for (int j = 0; j < this.cloudGrid[0].length; j++) {
				// A grid cell with value 1 is still unplaced; it becomes a cloud only if it
				// overlaps the layout rectangle.
				if (this.cloudGrid[i][j] == 1) {
					(temp = new short[7])[0] = (short)(j * this.cloudTileWidth);
					temp[1] = (short)(i * this.cloudTileHeight);
					temp[2] = (short)(temp[0] + this.cloudTileWidth);
					temp[3] = (short)(temp[1] + this.cloudTileHeight);
					temp[4] = (short)i;
					temp[5] = (short)j;
					temp[6] = (short)(this.random.nextInt(2) + 1);
					if (GameCanvas.rectsOverlap(this.drops, temp)) {
						// Clearing the cell ensures a later relayout never adds the same cloud
						// twice.
						this.cloudGrid[i][j] = 0;
						this.clouds.addElement(temp);
					}
				}
			}
		}
	}

	private void panToTarget(Actor target, boolean advance) {
		// The camera x (cameraData[12]) steps toward stats[1] by stats[0] per call and clamps so
		// it never passes the target.
		if (this.cameraData[12] > target.stats[1]) {
			this.cameraData[12] = (short)(this.cameraData[12] - target.stats[0]);
			if (this.cameraData[12] < target.stats[1])
				this.cameraData[12] = (short)target.stats[1];
		}
		if (this.cameraData[12] < target.stats[1]) {
			this.cameraData[12] = (short)(this.cameraData[12] + target.stats[0]);
			if (this.cameraData[12] > target.stats[1])
				this.cameraData[12] = (short)target.stats[1];
		}
		// The same stepping and clamping is applied to camera y (cameraData[13]) toward stats[2].
		if (this.cameraData[13] > target.stats[2]) {
			this.cameraData[13] = (short)(this.cameraData[13] - target.stats[0]);
			if (this.cameraData[13] < target.stats[2])
				this.cameraData[13] = (short)target.stats[2];
		}
		if (this.cameraData[13] < target.stats[2]) {
			this.cameraData[13] = (short)(this.cameraData[13] + target.stats[0]);
			if (this.cameraData[13] > target.stats[2])
				this.cameraData[13] = (short)target.stats[2];
		}
		scrollTo(this.cameraData[12], this.cameraData[13], false, true);
		// alpha is set to 3 on the line before, so this test always passes and the actor list is
		// rebuilt on every pan step.
		this.alpha = 3;
		if (this.alpha != 0) {
			// The draw list is cleared and refilled through addSorted for the player, the entities
			// and the effects, in that order.
			this.actors.removeAllElements();
			syncPlayer(this.player);
			for (int i = 0; i < this.entities.size(); i++)
				addSorted((Creature)this.entities.elementAt(i));
			for (int j = 0; j < this.effects.size(); j++)
				addSorted((Creature)this.effects.elementAt(j));
		}
		// Arrival is checked only after both axes have stepped: advancing moves the target on to
		// its next timer step, otherwise the pan stops with speed 0.
		if (target.stats[1] == this.cameraData[12] && target.stats[2] == this.cameraData[13]) {
			if (advance) {
				target.frame = 0;
				target.timer++;
			} else {
				target.stats[0] = 0;
				target.frame = 1;
			}
			return;
		}
	}

	private void changeScreen(int nextScreen, int error) {
		switch (nextScreen) {
			case 4:
				this.choices = null;
				this.combo = 1;
				break;
			case 5:
				this.confirmIndex = 1;
				break;
		}
		// The previous screen is saved before the switch so that lastState can return to it.
		lastState = currentScreen;
		currentScreen = nextScreen;
		errorCount = error;
		// Changing screens drops any description text shown and resets its timer and hpBase.
		if (this.descriptions != null) {
			this.descriptions = null;
			this.lastChangeTime = 0L;
			this.hpBase = 0;
		}
	}

	public final void paint(Graphics g) {
		if (this.dialogOpen) {
			switch (this.elapsed) {
				case 0:
					try {
						// The dialog is laid out inside a 208-pixel-high area centred vertically
						// on the screen.
						int top = (Main.screenHeight - 208) / 2;
						this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 12, -1);
						this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 25, -1);
						if (this.options != null) {
							for (int i = 0; i < this.options.length; i++) {
								int w = this.renderer.measureText(this.options[i], false) + 30;
								int h = this.renderer.font.getHeight() + 7;
								// Options are spread evenly over the 208 pixels: with 3 options,
								// row centres sit at 52, 104 and 156 from the top.
								this.renderer.drawPanelBox(g, this.renderer.hudSprites, 5, (Main.screenWidth - w) / 2, top + 208 / (this.options.length + 1) * (i + 1) - h / 2, w, h, 14598537, 0, 0, 0);
								GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.borderWidth], this.options[i], Main.screenWidth / 2, top + 208 / (this.options.length + 1) * (i + 1) - this.renderer.font.getHeight() / 2, 17);
							}
						}
						// The selected option is drawn a second time in the focus colours, on top
						// of its normal rendering.
						GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.focusColorB], this.options[this.menuIndex], Main.screenWidth / 2, top + 208 / (this.options.length + 1) * (this.menuIndex + 1) - this.renderer.font.getHeight() / 2, 17);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				case 1: {
					// Sound volume setting
					int left = (Main.screenWidth - 176) / 2;
					int top = (Main.screenHeight - 208) / 2;
					this.renderer.drawBox(g, 0, left, top, 176, 208, 14598537, 0, 0, 0);
					this.renderer.drawTitle(g, Main.screenWidth >> 1, Main.screenHeight >> 1, "\u58f0\u97f3", 17, 1, this.colors[this.fontIdx], this.colors[this.normalColorA]);
					g.setColor(16711680);
					MusicPlayer music = Main.instance.musicPlayer;
					// Volume is shown as a percentage by multiplying it by 20, so volume 5 reads
					// 100%.
					g.drawString(new StringBuffer().append(music.volume * 20).append("%").toString(), Main.screenWidth >> 1, (Main.screenHeight >> 1) + (this.renderer.lineHeight << 1), 33);
					drawAnimatedBar(g, left + 20, Main.screenHeight >> 1, left + 176 - 20, Main.screenHeight >> 1);
					return;
				}
				case 2:
					drawMenu(g);
					break;
			}
			return;
		}
		try {
			switch (this.lives) {
				case 0:
					drawStats(g);
					break;
				case 1:
					drawItemsPage(g);
					break;
				case 2:
					drawLevelList(g);
					break;
				case 3:
					paintList(g);
					break;
				case 4:
					paintGrid(g);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawMenu(Graphics g) {
		int y = (Main.screenHeight - 208) / 2;
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 12, -1);
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 25, -1);
		if (this.choices != null) {
			int i, w, h;
			for (i = 0; i < this.choices.length; i++) {
				w = this.renderer.measureText(this.choices[i], false) + 20;
				h = this.renderer.font.getHeight() + 7;
				this.renderer.drawPanelBox(g, this.renderer.hudSprites, 5, (Main.screenWidth - w) / 2, y + 208 / (this.choices.length + 1) * (i + 1) - h / 2, w, h, 14598537, 0, 0, 0);
				GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.borderWidth], this.choices[i], Main.screenWidth / 2, y + 208 / (this.choices.length + 1) * (i + 1) - this.renderer.font.getHeight() / 2, 17);
			}
		}
		// choices must be non-null here even though the loop above checks for null, because this
		// line indexes it without a check.
		GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.focusColorB], this.choices[this.menuIndex], Main.screenWidth / 2, y + 208 / (this.choices.length + 1) * (this.menuIndex + 1) - this.renderer.font.getHeight() / 2, 17);
	}

	private void drawStats(Graphics g) {
		if (this.renderer.hudSprites != null) {
			drawHeader(g);
			this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 21, -1);
			int w = this.cacheA[2] - this.cacheA[0];
			int curHp = this.player.summonMinions(0);
			int maxHp = this.player.summonMinions(19);
			String showHp = new StringBuffer().append(curHp).append("/").append(maxHp).toString();
			int showHpLen = showHp.trim().length();

			// Each HP dot is 6 pixels wide, so the dot count is the fraction of bar width filled
			// divided by 6; maxHp must not be 0.
			int hpDots = curHp * w / (maxHp * 6);
			for (int i = 0; i < hpDots; i++)
				this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.cacheA[0] + (i + 1) * 6, this.cacheA[1], 19, 4);
			this.renderer.drawNumberString(g, this.cacheA[22], this.cacheA[23], 28, 4, new StringBuffer().append(curHp).append("/").append(maxHp).toString(), 0);
			int w2 = this.cacheA[6] - this.cacheA[4];
			int curMp = this.player.summonMinions(1);
			int maxMp = this.player.summonMinions(20);
			String showMp = new StringBuffer().append(curMp).append("/").append(maxMp).toString();
			int showMpLen = showMp.trim().length();

			// The MP bar uses the same 6-pixel dot scaling with the second bar's width; maxMp must
			// not be 0.
			int mpDots = curMp * w2 / (maxMp * 6);
			for (int i = 0; i < mpDots; i++)
				this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.cacheA[4] + (i + 1) * 6, this.cacheA[5], 19, 2);
			this.renderer.drawNumberString(g, this.cacheA[24], this.cacheA[25], 28, 4, new StringBuffer().append(curMp).append("/").append(maxMp).toString(), 0);
			int atk = this.player.summonMinions(11);
			int atkLen = new StringBuffer().append(atk).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.cacheA[8], this.cacheA[9], atkLen, 15, 8, atk, 0, false);
			int def = this.player.summonMinions(4);
			int defLen = new StringBuffer().append(def).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.cacheA[10], this.cacheA[11], defLen, 15, 8, def, 0, false);
			int spd = this.player.summonMinions(2);
			int spdLen = new StringBuffer().append(spd).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.cacheA[12], this.cacheA[13], spdLen, 15, 8, spd, 0, false);
			int crit = this.player.summonMinions(3);
			int critLen = new StringBuffer().append(crit).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.cacheA[14], this.cacheA[15], critLen, 15, 8, crit, 0, false);
			int mAtk = this.player.summonMinions(12);
			int mAtkLen = new StringBuffer().append(mAtk).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.cacheA[16], this.cacheA[17], mAtkLen, 15, 8, mAtk, 0, false);
			int mDef = this.player.summonMinions(13);
			int mDefLen = new StringBuffer().append(mDef).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.cacheA[18], this.cacheA[19], mDefLen, 15, 8, mDef, 0, false);
			int exp = this.player.summonMinions(10);
			int expLen = new StringBuffer().append(exp).append("").toString().trim().length();
			this.renderer.drawNumber(g, this.cacheA[20], this.cacheA[21], expLen, 15, 8, exp, 0, false);
		}
	}

	private void drawAnimatedBar(Graphics g, int x1, int y1, int x2, int y2) {
		x1 -= 5;
		this.animTick++;
		// In each 10-frame cycle the offset grows on 4 frames and shrinks on the other 6, down to
		// a floor of 0.
		if (this.animTick % 10 > 5) {
			this.pressIndex++;
		} else if (this.pressIndex > 0) {
			this.pressIndex--;
		}
		int ax1 = x1 + this.pressIndex;
		int ax2 = x2 - this.pressIndex;
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, ax1, y1, 34, 6);
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, ax2, y2, 34, 5);
	}

	private void drawPulseFrame(Graphics g, int x, int y, int w, int h, boolean delay) {
		int x1 = x;
		int y1 = y;
		int x2 = x + w - 9;
		int y2 = y;
		int x3 = x2;
		int y3 = y + h - 9;
		int x4 = x;
		int y4 = y3;
		this.dragIndex++;
		int yOff;
		// Over each 6 frames the corners spread outward on 2 frames and pull back on the other 4.
		if (this.dragIndex % 6 > 3) {
			this.lastClick++;
			x1 = x - this.lastClick;
			y1 = y - this.lastClick;
			x2 = x2 + this.lastClick;
			y2 = y2 - this.lastClick;
			x3 = x3 + this.lastClick;
			y3 = y3 + this.lastClick;
			x4 = x4 - this.lastClick;
			y4 = y4 + this.lastClick;
		} else {
			if (this.lastClick > 0)
				this.lastClick--;
			x1 = x + this.lastClick;
			y1 = y + this.lastClick;
			x2 = x2 - this.lastClick;
			y2 = y2 + this.lastClick;
			x3 = x3 - this.lastClick;
			y3 = y3 - this.lastClick;
			x4 = x4 + this.lastClick;
			y4 = y4 - this.lastClick;
		}
		// The corner sprites are pulled up and left by a quarter of a cell.
		yOff = this.cellPx >> 2;
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, x1 - yOff, y1 - yOff, 31, 0);
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, x4 - yOff, y4 - yOff, 31, 1);
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, x2 - yOff, y2 - yOff, 31, 2);
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, x3 - yOff, y3 - yOff, 31, 3);
	}

	public final void applyShake(Graphics g, boolean b) {
		if (!this.busy)
			return;
		if (b) {
			// On alternate calls the canvas is moved by (+columns, +rows) and then back, which
			// makes the screen shake.
			if (this.pageOffset % 2 == 0) {
				if (this.forced) {
					// jumpTarget counts down one step per even call while forced, and the shake
					// ends when it reaches 0.
					this.jumpTarget--;
					if (this.jumpTarget <= 0) {
						this.jumpTarget = 0;
						this.forced = false;
						this.busy = false;
					}
				}
				g.translate(this.columns, this.rows);
			} else {
				g.translate(-this.columns, -this.rows);
			}
			this.pageOffset++;
		} else {
			// Translating by the negated current offset returns the origin to 0,0.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
	}

	private int drawHeader(Graphics g) {
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 12, -1);
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 25, -1);
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 11, -1);
		// cacheD holds one x,y pair per page: the page index selects the pair and the tab sprite
		// frame.
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.cacheD[0 + 2 * this.lives], this.cacheD[1 + 2 * this.lives], 16, 5 + this.lives);
		return 28;
	}

	public final void drawCursors(Graphics g) {
		this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth / 2, Main.screenHeight / 2, 36, -1);
		// loadedIndex starts at 1, so subtracting 1 selects the pair in cursorPositions; the frame
		// toggles on counters[0] % 8.
		this.renderer.drawSpriteAt(g, this.renderer.bannerItems, this.cursorPositions[0 + 2 * (this.renderer.loadedIndex - 1)], this.cursorPositions[1 + 2 * (this.renderer.loadedIndex - 1)], this.counters[0] % 8 > 4 ? 0 : 1, -1);
		this.renderer.drawSpriteAt(g, this.renderer.gridItems, this.cursorPositions[0 + 2 * (this.player.getCellCost(this.player.selectedCell) - 1)], this.cursorPositions[1 + 2 * (this.player.getCellCost(this.player.selectedCell) - 1)], this.counters[0] % 8 > 4 ? 0 : 1, -1);
		this.renderer.drawPanel(g, this.renderer.hudSprites, 5, (Main.screenWidth - 176) / 2, (Main.screenHeight - 208) / 2, 176, 208);
	}

	private void drawLevelList(Graphics g) {
		if (this.renderer.hudSprites != null) {
			drawHeader(g);
			this.renderer.drawSpriteAt(g, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 23, -1);
			int i, k;
			for (i = 0; i < this.visibleRows; i++) {
				// Rows past the end of upgradeData stay blank, which handles a short last page.
				if (this.pageStart + i < this.player.upgradeData.length) {
					this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.bounds2[8], this.bounds2[9] + i * 25, 20, i + 7 + this.pageStart);
					this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.bounds2[8] + this.cardWidth, this.bounds2[9] + i * 25, 16, this.highlightIndex);
					this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.bounds2[8] + this.cardHeight, this.bounds2[9] + i * 25, 24, -1);
					for (k = 0; k < 5; k++) {
						this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.bounds2[8] + this.barWidth + (k << 4), this.bounds2[9] + i * 25, 32, 0);
						// Each row fills as many of its 5 pips as its upgrade level in slot 6.
						if (k + 1 <= this.player.upgradeData[this.pageStart + i][6])
							this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.bounds2[8] + this.barWidth + (k << 4), this.bounds2[9] + i * 25, 32, k + 1);
					}
				}
			}
			int[] scrollRect = new int[4];
			scrollRect[0] = this.bounds2[0];
			scrollRect[1] = this.bounds2[1];
			scrollRect[2] = this.bounds2[2];
			scrollRect[3] = this.bounds2[3];
			// Rows are 25 pixels tall, so the scrollbar works with pixel totals: 12 entries give a
			// content height of 300.
			drawScrollbar(g, this.player.upgradeData.length * 25, this.pageStart * 25, 100, scrollRect);
			// Descriptions are shown for basePrice seconds, after which the timer restarts.
			if (System.currentTimeMillis() - this.lastChangeTime < this.basePrice * 1000) {
				if (this.descriptions != null && this.mode != 0)
					drawScrollingList(g, this.descriptions, this.bounds2[4], this.bounds2[5], this.bounds2[6] - this.bounds2[4], this.bounds2[7] - this.bounds2[5], this.fontSize, false);
			} else {
				this.lastChangeTime = System.currentTimeMillis();
			}
			switch (currentScreen) {
				case 1:
					i = this.renderer.measureText(this.options[0], false) + 50;
					k = this.renderer.font.getHeight() * this.options.length + 10 * (this.options.length + 1);
					this.renderer.drawPanelBox(g, this.renderer.hudSprites, 7, (Main.screenWidth - i) / 2, (Main.screenHeight - k) / 2, i, k, 16775607, 0, 0, 0);
					for (i = 0; i < this.options.length; i++)
						GameCanvas.drawOutlinedString(g, this.colors[this.normalColorA], this.colors[this.fontIdx], this.options[i], Main.screenWidth / 2, (Main.screenHeight - k) / 2 + (10 + this.renderer.font.getHeight()) * i + 10, 17);
					GameCanvas.drawOutlinedString(g, this.colors[this.focusColorA], this.colors[this.focusColorB], this.options[this.highlightIndex2], Main.screenWidth / 2, (Main.screenHeight - k) / 2 + (10 + this.renderer.font.getHeight()) * this.highlightIndex2 + 10, 17);
					break;
				case 2:
					i = this.renderer.measureText(this.choices[0], false) + 100;
					k = this.renderer.font.getHeight() * this.choices.length + 10 * (this.choices.length + 1);
					this.renderer.drawPanelBox(g, this.renderer.hudSprites, 7, (Main.screenWidth - i) / 2, (Main.screenHeight - k) / 2, i, k, 16775607, 0, 0, 0);
					for (i = 0; i < this.choices.length; i++)
						GameCanvas.drawOutlinedString(g, this.colors[this.normalColorA], this.colors[this.fontIdx], this.choices[i], Main.screenWidth / 2, (Main.screenHeight - k) / 2 + (10 + this.renderer.font.getHeight()) * i + 10, 17);
					break;
				case 0:
					if (this.mode == 3)
						this.renderer.drawSpriteAt(g, this.renderer.hudSprites, this.bounds2[8] + this.cardWidth, this.bounds2[9] + (this.cursor - this.pageStart) * 25, 16, this.highlightIndex + 1);
					break;
			}
		}
	}
}
