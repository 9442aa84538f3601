/*
 * Models the player character on top of Creature: stats live in the attributes array, and each
 * change made through setStat clamps HP and mana, turns experience into levels and spreads derived
 * stats. Bag rows (slots) and equipment rows (equipSlots) hold item ids, counts and bonus columns,
 * and equipping, unequipping, selling and using items add or remove item-table stats through
 * applyItemStats and applyItemBonus. update() does the per-tick upkeep: automatic potions, death,
 * skill cooldowns, combo decay, HUD sliding and quest checks. update(int) advances animation
 * frames, carries out the action of the current animation and hands input to onTick, which moves,
 * attacks, toggles flight or casts quick-slot skills. Quest progress sits in questFlags bit fields
 * and questIds and is checked against bag counts and counters. loadCharacter builds every table
 * from the canvas data and must run before load(), which restores the fields save() writes, in the
 * same order.
 */
package app.world;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.screen.GameCanvas;
import app.menu.Actor;
import app.menu.EventRunner;
import app.menu.Messages;
import app.menu.Timers;
import xxl.Main;
import xxl.util.RandomUtil;

/**
 * Stats are kept by index in attributes: 0 and 1 are current HP and mana, 19 and 20 their maxima,
 * 4 experience, 11 level, 18 flight mode, 21 the experience needed for the next level, and 10
 * receives sale prices.
 */
public final class WorldMap extends Creature
{
    private GameCanvas gameCanvas;
    /**
     * Number of ticks a combo survives after comboCount becomes non-negative; comboTimer is
     * restarted from this value each time the combo lapses.
     */
    private int comboTicks     = 20;
    /**
     * One row per quest: byte 0 holds the bit flags read by isVisited, isLocked and tryOpen, and
     * bytes 1 and 2 hold the offsets stored by setQuestOffset.
     */
    public byte[][]     questFlags     = null;
    /**
     * -1 means no quest selected. update() only checks values above 0 and below questFlags.length,
     * so quest 0 is never re-evaluated there.
     */
    public int           currentQuest = -1;
    /**
     * Integer quest ids added by setQuestFlag in mode 0 with a non-zero value; duplicates are
     * skipped, and save() writes them in insertion order.
     */
    public Vector       questIds       = null;
    public byte[][]     cellInfo     = null;
    /**
     * Bag row count. It grows by one whenever addItem or addOne finds no row with item id 0, and
     * load() replaces it with the saved count.
     */
    private int           slotCount     = 24;
    /**
     * Bag rows: column 0 is the item id (0 means empty), column 1 the stack count, and columns 2
     * to 10 the extra values passed to addItem.
     */
    public short[][] slots = new short[slotCount][11];
    /**
     * Equipment rows: column 0 is the item id and column 1 the value swapped with bag column 2;
     * loadCharacter reallocates this with 11 columns.
     */
    public short[][]    equipSlots  = new short[12][10];
    
    /**
     * Per upgrade row, entry 0 comes from upgradeTable column 0 and entry 1 from column 7.
     */
    public String[][]    upgradeNames;
    
    //能力
    public int[][] cooldownData;
    /**
     * Per upgrade row, columns 0 to 5 are the stat amounts from upgradeTable columns 1 to 6, and
     * column 6 is the current upgrade level, which upgrade() caps at 5.
     */
    public int[][] upgradeData;
    /**
     * Static, so shared by every instance: one flag per skill, set when a skill is cast and
     * cleared by update() once its cooldown has passed.
     */
    private static boolean[] busy;
    
    /**
     * Skill chosen in onTick and fired during the cast animation in update(int); -1 means nothing
     * is pending.
     */
    private byte pendingSkill = -1;
    
    /**
     * Skill indices bound to the four quick keys (cells 1, 3, 7 and 9, in that order); -1 marks an
     * empty slot.
     */
    private int[] quickSlots        = { -1, -1, -1, -1 };
    /**
     * While set, draw() plays the level-up sprite sequence; state[7] counts how many plays remain.
     */
    private boolean levelUpPending = false;
    /**
     * One counter per counter kind. meetsRequirements compares it with a quest's required count,
     * and resetKillCount sets it back to 0.
     */
    public int[] counters     = null;
    public int            comboCount     = -1;
    /**
     * Counts down from comboTicks while a combo is active.
     */
    private int           comboTimer     = comboTicks;
    /**
     * -1 when the player can be hurt; update() counts it up after a hit until it passes 20.
     */
    private int           hurtTimer     = -1;
    private boolean       recovered       = true;
    public boolean      active       = true;
    /**
     * Makes the low-potion warning show only once, until an item of kind 7 or 8 is added to the
     * bag.
     */
    private boolean       shopWarned   = false;
    
    
    /**
     * Set when a direction key starts movement in flight mode 2; case 7 of update(int) moves the
     * player only while it is set.
     */
    public boolean flightMoving = false;
    /**
     * Last direction applied while walking, so that a repeated key does not restart the turn.
     */
    private int           lastDirection    = -1;
    /**
     * Item ids for equipment slot 6. getEquipVariant returns an id's position modulo 4, so the
     * table gives three groups of four variants.
     */
    private int[]         frameTable    = { 58, 59, 60, 62, 64, 66, 73, 74, 75, 76, 77, 78 };

    private int           frameIndex    = 0;
    public boolean      paused       = false;
    public boolean      animDone     = false;
    public boolean      flagQ        = false;
    public boolean      idle;
    public boolean      rewardBoost;
    public boolean      effectRunning;
    /**
     * Attack presses in quick succession; setState uses actionCount % 3 to pick one of three
     * attack animation rows.
     */
    private int           actionCount   = 0;
    /**
     * Ticks spent outside the attack animation; once it reaches three animation steps, actionCount
     * is reset.
     */
    private int           actionTicks   = 0;
    
    

    /**
     * Loading character row 0 here gives questIds, slots and the other tables their initial
     * contents, which load() expects to exist.
     */
    public WorldMap(EventRunner gameWorld)
    {
        super(gameWorld, 0, 0);
        this.gameCanvas = gameWorld.renderer;
        this.loadCharacter(0);
    }

    /**
     * Rebuilds the whole player from playerTable row `row` and the skill, upgrade and quest
     * tables; row 2 of playerTable is read separately as the per-level growth row in setStat.
     */
    public final void loadCharacter(int row)
    {
        int i, j;
        // Row counts for every table are derived as (size - 2) / 2. Example: a creatureTable of 22
        // elements gives 10 counters. The same formula is used for questTable, skillTable and upgradeTable
        // below.
        this.counters = new int[ (this.gameCanvas.creatureTable.size() - 2) / 2];
        // Reallocated with slotCount, which may have grown since construction, so the bag keeps
        // its current row count but loses its contents.
        this.slots = new short[this.slotCount][11];
        this.equipSlots = new short[12][11];
        this.quickSlots = new int[] { -1, -1, -1, -1 };

        // STUDY - 二维	
        this.questFlags = new byte[ (this.gameCanvas.questTable.size() - 2) / 2][3];
        this.questIds = new Vector();

        // The column count of a player row is taken from the length of element 1 of playerTable.
        int nStat = ((int[])this.gameCanvas.playerTable.elementAt(1)).length;
        // attributes always has 30 entries, so every stat index used in this class (the highest is
        // 22) fits.
        this.attributes = new int[30];
        // The last 12 + 2 columns of the playerTable row are not stats: 12 are starting equipment and
        // the final two are the upgrade and quick-slot strings read below. Columns 0 and 1 seed
        // both the maximum (19, 20) and the current value (0, 1) of HP and mana.
        for (i = 0; i <nStat - this.equipSlots.length - 2; i++)
        {
            if (i == 0)
            {
            	this.setStat(GameCanvas.tableField(this.gameCanvas.playerTable, row, i, 0, null, false), 19, false);
            	this.setStat(GameCanvas.tableField(this.gameCanvas.playerTable, row, i, 0, null, false), 0, false);
            }
            else if (i == 1)
            {
            	this.setStat(GameCanvas.tableField(this.gameCanvas.playerTable, row, i, 0, null, false), 20, false);
            	this.setStat(GameCanvas.tableField(this.gameCanvas.playerTable, row, i, 0, null, false), 1, false);
            }
            else
            {
            	// Other stat columns add straight into the attribute with the same index;
            	// setStat's side effects also fire for indices such as 5 to 8 and 11.
            	this.setStat(GameCanvas.tableField(this.gameCanvas.playerTable, row, i, 0, null, false), i, false);
            }
        }

        // Sets the experience threshold for the starting level and clears index 22, as a level-up
        // does.
        this.attributes[21] = this.priceFor(this.attributes[11]);
        this.attributes[22] = 0;
        /*===装备加入========== ==*/
        for (i = nStat - this.equipSlots.length - 2; i < nStat - 2; i++)
        {
        	// Equipment columns follow the stats. Example: with nStat 30, columns 16 to 27 fill
        	// equipSlots rows 0 to 11, and each item's base stats are added at once.
        	this.equipSlots[i - (nStat - this.equipSlots.length - 2)][0] = (short)GameCanvas.tableField(this.gameCanvas.playerTable, row, i, 0, null, false);
        	this.applyItemStats(this.equipSlots[i - (nStat - this.equipSlots.length - 2)][0], false);
        }
        int cds = (this.gameCanvas.skillTable.size() - 2) / 2;
        int ups = (this.gameCanvas.upgradeTable.size() - 2) / 2;
        this.upgradeNames = new String[ups][2];
        this.cooldownData = new int[cds][4];
        this.upgradeData = new int[ups][7];
        // The busy flags are reset to all false, one per skill row.
        busy = new boolean[cds];
        for (i = 0; i < cds; i++)
             for (j = 1; j < 4; j++)
             {
            	 // Skill columns 1 to 3 fill cooldownData columns 0 to 2; column 3, the unlocked
            	 // flag, starts at 0 until markUnlocked sets it.
            	 this.cooldownData[i][j - 1] = GameCanvas.tableField(this.gameCanvas.skillTable, i, j, 0, null, false);
            	 this.cooldownData[i][3] = 0;
             }
        String[] tmpStr = new String[2];
        for (i = 0; i < ups; i++)
        {
        	// Passing tmpStr makes tableField put the text of the cell into tmpStr[0].
        	this.gameCanvas.tableField(this.gameCanvas.upgradeTable, i, 0, 0, tmpStr, false);
        	this.upgradeNames[i][0] = tmpStr[0];
             for (j = 1; j < 7; j++)
            	 this.upgradeData[i][j - 1] = this.gameCanvas.tableField(this.gameCanvas.upgradeTable, i, j, 0, null, false);
        	  this.gameCanvas.tableField(this.gameCanvas.upgradeTable, i, 7, 0, tmpStr, false);  
        	 this.upgradeNames[i][1] = tmpStr[0];
        }

        for (i = 0; i < this.quickSlots.length; i++)
        	this.quickSlots[i] = -1;

        this.gameCanvas.tableField(this.gameCanvas.playerTable, row, nStat - 2, 0, tmpStr, false);
        String[] parts;
        // Column nStat-2 lists "index^level" pairs and is applied only when it has an even count
        // above one. Example: "0^2^3^1" sets upgradeData[0][6] to 2 and upgradeData[3][6] to 1.
        if ((parts = this.gameCanvas.splitString(tmpStr[0], '^')).length  > 1 && parts.length  % 2 == 0)
        	for (i = 0; i < parts.length  / 2; i++)
        		this.upgradeData[Integer.parseInt(parts[i << 1])][6] = Integer.parseInt(parts[ (i << 1) + 1]);

        // The split array from the previous step is reused as the output buffer, so parts[0]
        // receives the quick-slot text of the last column.
        this.gameCanvas.tableField(this.gameCanvas.playerTable, row, nStat - 1, 0, parts, false);
        // Entries fill quickSlots from index 0 in order; a text with a single entry leaves all
        // four slots at -1.
        if ((parts = this.gameCanvas.splitString(parts[0], '^')).length > 1)
        	for (i = 0; i < parts.length; i++)
        		this.quickSlots[i] = Integer.parseInt(parts[i]);

        // The level-up animation counters in state[7] and state[8] are cleared, then setState
        // recomputes the frame row for the current direction and animation.
        this.levelUpPending = false;
        this.state[7] = 0;
        this.state[8] = 0;
        this.setState(this.stats[8], this.stats[9]);
        // The world re-reads the item ids listed in the renderer's shop table.
        this.world.parseItemIds(this.world.renderer.shopTable);
    }

    public final void reset()
    {
        this.loadCharacter(0);
    }

    /**
     * Per-tick upkeep; death handling returns early and skips every later step of that tick.
     */
    public final void update()
    {

        // Automatic potions start at 40% HP or less, in integer arithmetic. Example: with max HP
        // 200 they start at 80 HP.
        if (this.attributes[0] <= this.attributes[19] * 40 / 100)
        {
            int i, j;
            // 自动使用药水
            int potionKind = 7;
            // One entry is added per potion unit, not per row, so the vector size equals the total
            // number of potions carried.
            Vector vector = new Vector();
            for (i = 0; i < this.slotCount; i++)
            {
                short itemId = this.slots[i][0];
                int kind = this.readItemField(itemId, 1, null);
                // Kind is column 1 of the item table; only kind 7 counts as a potion here.
                if (kind == potionKind) for (j = 0; j < this.slots[i][1]; j++)
                    vector.addElement(new int[] { i, itemId });
            }

            int[][] potions = new int[vector.size()][2];
            for (i = 0; i < vector.size(); i++)
                potions[i] = (int[])vector.elementAt(i);

            if (potions.length != 0)
            {
                // Only the first potion row is used, one unit per tick, and only while HP is below
                // the maximum.
                if (this.attributes[0] < this.attributes[19])this.useItem(potions[0][0]);

                // With five or fewer potions left the warning is shown once; shopWarned stays set
                // until addItem or addOne adds a kind 7 or 8 item.
                if (potions.length <= 5 && !this.shopWarned && potions.length <= 5)
                {
                	this.world.renderer.showWarning("药品不足，请及时购买，请注意存档", 1, 8);
                	this.shopWarned = true;
                }
            }
            else if (this.attributes[0] <= 0)
            {
            	// No potions and HP at 0: world.busy is cleared, then either the death box is
            	// shown or, when boxResult is non-zero, the scene is unloaded.
            	this.world.busy = false;
                if (this.gameCanvas.boxResult == 0)
                {
                    try
                    {
                        // Waits 200 ms before clearing input and showing the death box.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                   this.world.renderer.app.state.clear();
                	this.gameCanvas.showBox(GameCanvas.getLine(this.gameCanvas.texts[4], 15), null, 1, 16);
                }
                else
                {
                	this.world.renderer.app.state.clear();
                	this.world.unloadScene();
                }
                return;
            }
        }

        // Cooldowns are stored in seconds and compared with Timers.elapsed in milliseconds.
        // Example: cooldown 3 frees the skill after 3000 ms on timer i.
        for (int i = 0; i < busy.length; i++)
            if (busy[i] && Timers.elapsed(i) > this.cooldownData[i][0] * 1000) { busy[i] = false; }

        // combo counter
        if (this.comboCount > -1)
        {
            // The combo lapses after comboTicks + 1 decrements and the timer is refilled for the
            // next combo.
            this.comboTimer--;
            if (this.comboTimer < 0)
            {
                this.comboCount = -1;
                this.comboTimer = this.comboTicks;
            }
        }

        // HUD slide state in hudState: 0 means shown, 1 means hidden and 2 means sliding back. After
        // 20 s idle in mode 0, or while the player is near the screen edge, hudOffset drops 4 per tick
        // down to -hudSlideRange. Mode 2 raises it back 4 per tick to 0 and restarts the idle clock.
        if ( (this.world.hudState == 0 && System.currentTimeMillis() - this.world.timestamp > 20000) || this.isOutOfView())
{ if (this.world.hudOffset > -this.world.hudSlideRange)                                       this.world.hudOffset -= 4;
else {this.world.hudOffset = -this.world.hudSlideRange; this.world.hudState = 1;
 
// Remembers that the HUD hid itself through idling, so state 1 does not slide back on its own;
// isOutOfView clears this flag.
if (System.currentTimeMillis() - this.world.timestamp > 20000)   this.world.hudIdleHidden = true;}}
else if (this.world.hudState == 2){if (this.world.hudOffset < 0)
                                                        this.world.hudOffset += 4;
else {                 this.world.hudOffset = 0;  this.world.hudState = 0;  this.world.timestamp = System.currentTimeMillis();}}
else if (this.world.hudState == 1 && !this.isOutOfView() && !this.world.hudIdleHidden)            this.world.hudState = 2;
        

        // The selected quest is re-checked each tick, and listeners are notified only when tryOpen
        // reports a change.
        if (this.currentQuest > 0 && this.currentQuest < this.questFlags.length)
           if (this.tryOpen(this.currentQuest))  this.notifyListeners();
        
        
        
 // After a hit, recovered stays false for about 20 ticks. takeDamage only acts again once hurtTimer
 // is back to -1.
 if (!recovered){ hurtTimer ++;           
 // The recovery window ends after 21 counted ticks, which re-enables takeDamage.
 if(hurtTimer>20){recovered=true;hurtTimer=-1;}
          }}


    
    private boolean isOutOfView()
    {
        // Screen y is the map y in state[1] shifted by the camera offset cameraData[7].
        int y;
        // Near the top (under 50 px) or within hudSlideRange of the bottom counts as out of view.
        // This also clears hudIdleHidden so the HUD may return later.
        if ((y = this.state[1] + this.world.cameraData[7]) < 50 || y > Main.screenHeight - this.world.hudSlideRange)
           {this.world.hudIdleHidden = false;return true;}
        else   return false; 
    }
             
    
    
    /**
     * 读走者角色头部信息
     *
     * @param stream    DataInputStream
     */ 
    public final void readHeader(DataInputStream stream)
    {
    	// Reads three short arrays in a fixed order (state, stats, overlayFrames); a writer must
    	// emit them in the same order.
    	this.state = (short[])GameCanvas.readArray(stream, 0, 2);
    	this.stats = (short[])GameCanvas.readArray(stream, 0, 2);
    	this.overlayFrames = (short[])GameCanvas.readArray(stream, 0, 2);
    }

    public final void load(DataInputStream stream) throws IOException
    {
        // Creature's own fields come first, matching save(), which calls super.save before
        // anything else.
        super.load(stream);
        this.counters = (int[])GameCanvas.readArray(stream, 0, 1);
        // The saved bag size replaces slotCount, and the bag is reallocated to that size before
        // its rows are read.
        this.slotCount = stream.readInt();
        this.slots = new short[this.slotCount][11];
        this.currentQuest = stream.readInt();
        int questCount = stream.readInt();
        System.out.println("321321321+"+this.questIds.size());
 // questIds must already exist, so loadCharacter() must have run on this instance before load().
 this.questIds.removeAllElements();
        for (int i = 0; i < questCount; i++)
                this.questIds.addElement(new Integer(stream.readInt()));
        
        // Each bag row is replaced by the saved array, so row lengths follow the save rather than
        // the 11 columns allocated above.
        for (int i = 0; i < this.slots.length; i++)
        	this.slots[i] = (short[])GameCanvas.readArray(stream, 0, 2);
        for (int i = 0; i < this.equipSlots.length; i++)
        {
        	this.equipSlots[i] = (short[])GameCanvas.readArray(stream, 0, 2);
        	 // Equip rows carry their bonus columns from index 4. Only non-zero entries trigger
        	 // the itemTable write for that item.
        	 for (int j = 0; j < 6; j++)
        		 if (this.equipSlots[i][j + 5 - 1] != 0)
                {
        			// Reads the itemTable cell for this item in column i + 4 and writes that value
        			// back with the write flag set to true.
        			this.gameCanvas.tableField(this.world.renderer.itemTable, this.equipSlots[i][0], i + 4, 
        		      this.gameCanvas.tableField(this.world.renderer.itemTable, this.equipSlots[i][0], i + 4, 0, null, false), null, true);
                }
        }

        // The number of upgrade and cooldown rows comes from the tables loaded by loadCharacter,
        // so it must match the counts written by save().
        for (int i = 0; i < this.upgradeData.length; i++)
        	this.upgradeData[i] = (int[])GameCanvas.readArray(stream, 0, 1);

        for (int i = 0; i < this.cooldownData.length; i++)
        	this.cooldownData[i] = (int[])GameCanvas.readArray(stream, 0, 1);
    
        // Replaces the static busy array, so every instance sees the restored cooldown flags.
        busy = (boolean[])GameCanvas.readArray(stream, 0, 4);
        this.quickSlots = (int[])GameCanvas.readArray(stream, 0, 1);
    }

    public final void save(DataOutputStream stream) throws IOException
    {
        // Written in the same order load() reads: base, counters, slot count, current quest, quest
        // ids, bag, equipment, upgrades, cooldowns, busy flags, quick slots.
        super.save(stream);
        // The last argument of writeArray is the element type code: 1 for int arrays, 2 for
        // shorts, 4 for booleans; load() reads with the same codes.
        GameCanvas.writeArray(stream, this.counters, 1);
        stream.writeInt(this.slotCount);
        stream.writeInt(this.currentQuest);

        // The quest count is written before the ids so load() knows how many ints to read.
        stream.writeInt(this.questIds.size());
         for (int i = 0; i < this.questIds.size(); i++)
            stream.writeInt( ( ( (Integer)this.questIds.elementAt(i)).intValue()));

        for (int i = 0; i < this.slots.length; i++)
            GameCanvas.writeArray(stream, this.slots[i], 2);
        for (int i = 0; i < this.equipSlots.length; i++)
            GameCanvas.writeArray(stream, this.equipSlots[i], 2);

       
        for (int i = 0; i < this.upgradeData.length; i++)
            GameCanvas.writeArray(stream, this.upgradeData[i], 1);

        for (int i = 0; i < this.cooldownData.length; i++)
            GameCanvas.writeArray(stream, this.cooldownData[i], 1);
        // Cooldown flags are saved so a skill still cooling down stays blocked after loading.
        GameCanvas.writeArray(stream, busy, 4);

        GameCanvas.writeArray(stream, this.quickSlots, 1);
    }


    public final int getStat(int index)
    {
        // Raw read with no bounds check; valid indices are 0 to 29.
        return this.attributes[index];
    }

    // 加值
    public final void addStat(int value, int statIndex)
    {
        // Always additive, so all of setStat's side effects (clamping, level-ups, derived stats)
        // apply to the change.
        setStat(value, statIndex, false);
    }

    /**
     * With replace set, the value overwrites the stat; otherwise it is added. Either way the
     * index-specific side effects below run.
     */
    private void setStat(int value, int statIndex, boolean replace)
    {
        // At level 99 or above, changes to experience or level are dropped and experience is set
        // to 0, so the level never passes 99 through this method.
        if ( (statIndex == 4 || statIndex == 11) && this.attributes[11] >= 99)
        	{
        	this.attributes[4] = 0;
  return;}
        if (replace)
            this.attributes[statIndex] = value;
        else
            this.attributes[statIndex] += value;
        
        switch (statIndex)
        {
            // Current HP or mana is clamped to its maximum whenever either value changes, so
            // lowering a maximum also lowers the current value.
            case 0:case 19: //HP上升
                if (this.attributes[0] > this.attributes[19])
                      this.attributes[0] = this.attributes[19];
                break;
            case 1:case  20:
                if (this.attributes[1] > this.attributes[20])
                	   this.attributes[1] = this.attributes[20];
                break;
            case 4: //升级
                // Experience is spent level by level. Example: if expTable rows 0 and 1 both hold
                // 0, the costs are 100 and 110, so 250 experience at level 1 ends at level 3 with
                // 40 left.
                while (this.attributes[4] > 0 && this.attributes[4] >= this.priceFor(this.attributes[11]))
                {
                    this.attributes[4] -= this.priceFor(this.attributes[11]);
                    this.setStat(1, 11, false);
                }
                break;
            // Each point also adds 15 to max and current HP. Example: +2 gives +30 HP and +2 to
            // index 3.
            case 5:
                this.setStat(value * 15, 19, false);
                this.setStat(value * 15, 0, false);
                this.setStat(value, 3, false);
                break;
            case 6:
                // Each point adds twice its value to indices 13 and 12.
                this.setStat(value << 1, 13, false);
                this.setStat(value << 1, 12, false);
                break;
            case 7:
                // Each point adds twice its value to index 2 and to max and current HP.
                this.setStat(value << 1, 2, false);
                this.setStat(value << 1, 19, false);
                this.setStat(value << 1, 0, false);
                break;
            case 8:
                // Each point adds five times its value to max and current mana.
                this.setStat(value * 5, 20, false);
                this.setStat(value * 5, 1, false);
                break;
            case 11: //等级上升
                // Each gained level adds growth row 2 of playerTable. Column 0 goes to max HP and
                // column 1 to max mana, so current HP and mana are not raised here; they are
                // refilled to max just below.
                for (int i = 0; i < value; i++)
                    for (int j = 0; j < 10; j++)
                    	if (j == 0)
                            this.setStat(this.gameCanvas.tableField(this.gameCanvas.playerTable, 2, j, 0, null, false), 19, false);
                    	else if (j == 1)
                        this.setStat(this.gameCanvas.tableField(this.gameCanvas.playerTable, 2, j, 0, null, false), 20, false);
else this.setStat(this.gameCanvas.tableField(this.gameCanvas.playerTable, 2, j, 0, null, false), j, false);

                // The experience threshold is recomputed for the new level, and HP and mana are
                // refilled to the raised maxima.
                this.attributes[21] = this.priceFor(this.attributes[11]);
                this.attributes[0] = this.attributes[19];
                this.attributes[1] = this.attributes[20];

                this.attributes[22] = 0;

                // The level-up animation is armed only when world.statValue(0, 0, false) is not
                // 13.
                if (this.world.statValue(0, 0, false) != 13) 
                	this.levelUpPending = true;
                // Counts queued level-up animations; draw() decrements it after each full play.
                this.state[7]++;

                for (int i = 0; value > 0 && i < 10; i++)
                {
                	if (!this.levelUpPending) 
                		break;
                	// Forces up to 10 full redraws, 20 ms apart, while the animation is pending;
                	// the caller is blocked for that time.
                	this.world.redrawFlags = 127;
                	this.gameCanvas.refresh();
                    Main.sleep(20);
                }

                break;
        }

        // 属性变化动画
        if (statIndex == 18)
        {
            // For stat 18 the value picks the animation: 2 switches to flight animation 7 and 1 to
            // standing animation 0, both facing the current direction.
            if (value == 2)
                this.setState(this.stats[8], 7);

           else if (value == 1)
                this.setState(this.stats[8], 0);
        }
    }

    public final int upgradeCost(int index)
    {
        // Each level adds 500 to the base cost. Example: at upgrade level 2 the cost is 2000.
        return 1000 + 500 * upgradeData[index][6];
    }

    private int priceFor(int level)
    {
        int price = 0;
        // priceFor also backs attributes[21], the value the experience bar in paintHud divides by.
        if (level == 0) level = 1;
         // Level 0 is treated as level 1, so the table row never goes negative. Example: level 3
         // reads expTable row 2, then adds 100 + 2*10 = 120 to that value.
         price = this.gameCanvas.tableField(this.gameCanvas.expTable, level - 1, 0, 0, null, false) + 100 + (level - 1) * 10;
        return price;
    }


    public final void startTimers()
    {
        // Timers 0 to 4 are started; timers 0 to 3 double as the skill cooldown clocks used with
        // busy.
        for (int i = 0; i < 5; i++)
        	Timers.start(i);
    }

    public final void resumeTimers()
    {
        for (int i = 0; i < 5; i++)
        	Timers.resume(i);
    }
    
    public final void pauseTimers()
    {
        for (int i = 0; i < 5; i++)
        	Timers.pause(i);
    }

    // 读档后重新开始计时
    public final void restore()
    {
        // Restarting, rather than resuming, sets every cooldown clock back to zero.
        this.startTimers();
    }

    // 停止移动并站立（飞行中保持飞行动画）
    public final void stopMoving()
    {
        // Animation 7 is flight, so a flying player keeps that animation.
        this.flightMoving = false;
        if (this.stats[9] != 7)
            this.setState(this.stats[8], 0);
    }

    public final void clearPath()
    {
        // A fresh empty path with its cursor at the start.
        this.path = new Vector();
        this.pathIndex = 0;
    }

    // 卸载场景时释放精灵
    public final void dispose()
    {
        // With animations null, setState sets state[5] to -1, and draw and update(int) then skip
        // frame work.
        this.animations = null;
        this.overlayFrames = null;
    }
    
    public final void resetKillCount(int quest, int bit)
    {
        // Only bit 0 resets a counter. The counter index comes from column 1 of the questTable row,
        // and the reset happens only when that quest requires a positive count (column 2).
        if (bit==0)
             if (this.gameCanvas.tableField(this.gameCanvas.questTable, quest, 2, 0, null, false) > 0) 
             {this.counters[this.gameCanvas.tableField(this.gameCanvas.questTable, quest, 1, 0, null, false)] = 0;}
    }
    
    public final void setQuestFlag(int quest, int bit, int value, int mode)
    {
        // Bit 2 never moves the selection.
        if (mode == 0 && bit != 2){ currentQuest = quest; }
        // Only mode 0 changes flags; any other mode leaves questFlags untouched but still notifies
        // listeners.
        if (value != 0)
        {
            if (mode == 0)
            {
                boolean hasID = false;
                // The linear search keeps questIds free of duplicates.
                for (int i = 0; i < this.questIds.size(); i++)
                    if (quest == ( (Integer)this.questIds.elementAt(i)).intValue())
                            hasID = true;
                
                	if (!hasID) this.questIds.addElement(new Integer(quest));
                
                	// A negative byte (bit 7 set) is reset to 0 before the OR, which also clears
                	// any other bits it held.
                	if (this.questFlags[quest][0] < 0)this.questFlags[quest][0] = 0;
                // Bit layout of questFlags[quest][0]: bit 0 visited (isVisited), bit 1 locked
                // (isLocked), bit 2 blocks tryOpen. value is shifted into the given bit.
                this.questFlags[quest][0] |= value << bit;
            }
        }
        else
        {
        	if (mode == 0)
            {
                // The same reset applies before a bit is cleared. Example: clearing bit 1 of
                // 0b0111 leaves 0b0101.
                if (this.questFlags[quest][0] < 0)
                     this.questFlags[quest][0] = 0;

                this.questFlags[quest][0] &= ~ (1 << bit);
            }
        }

        this.notifyListeners();
    }

    /**
     * x and y are cast to bytes, so only values from -128 to 127 are kept as given.
     */
    public final void setQuestOffset(int quest, int x, int y, int mode)
    {
    	if (mode == 0)
        {
        	// Only mode 0 stores the offsets.
        	this.questFlags[quest][1] = (byte)x;
        	this.questFlags[quest][2] = (byte)y;
        }
    	this.notifyListeners();
    }

    public final void notifyListeners()
    {
        // Calls world.statValue(2, 0, false) once per entity while a quest is selected; with no
        // entities, or with currentQuest at -1, nothing is called.
        for (int i = 0; i < this.world.entities.size(); i++)
        {
            this.world.entities.elementAt(i);
            if (this.currentQuest != -1)this.world.statValue(2, 0, false);
         }
    }

    private boolean tryOpen(int quest)
    {
        // A quest is only re-evaluated while visited and bit 2 is clear. Bit 1 is flipped only when
        // the requirement result differs from it, so a quest that stays met or unmet does nothing.
        if (isVisited(quest , questFlags) && (this.questFlags[quest][0] >> 2&1) == 0)
        {
        	// Column 1 is the counter kind, 2 the required count, 3 the item id and 4 the required
        	// item count.
        	Vector quests = this.world.renderer.questTable;
        	int counterKind = this.gameCanvas.tableField(quests, quest, 1, 0, null, false);
            
        	int killsNeeded = this.gameCanvas.tableField(quests, quest, 2, 0, null, false);
        	
            int itemId = this.gameCanvas.tableField(quests, quest, 3, 0, null, false);
            int itemsNeeded = this.gameCanvas.tableField(quests, quest, 4, 0, null, false);
            
            // A quest needs at least one requirement kind other than -1 and at least one non-zero
            // amount; otherwise it is never locked or unlocked here.
            if ( ( (counterKind != -1 || itemId != -1) && (killsNeeded != 0 || itemsNeeded != 0)))
                if (meetsRequirements(quest, this.world.renderer.questTable) != isLocked(quest, this.questFlags)){
                // Bit 1 is set to the new requirement result, through setQuestFlag in mode 0.
                this.setQuestFlag(quest, 1, (meetsRequirements(quest, this.world.renderer.questTable)) ? 1 : 0, 0);
                if ((meetsRequirements(quest, this.world.renderer.questTable))){
                    int i;
                    // One Actor of type 14 is queued for each world command from index 1; when any
                    // are queued, world.statValue(0, 13, true) is called.
                    for (i = 1; i < this.world.commands.length; i++)
                    {   Actor actor = new Actor(i, 14, this.world.cellValue( -1, i, 0, false), null, false);
                        this.world.pendingEvents.addElement(actor); }
                    if (this.world.pendingEvents.size() > 0)
                        this.world.statValue(0, 13, true);

                    // A selection of 0 is consumed here so the block below does not queue the
                    // commands a second time.
                    if (this.world.selected == 0)
                        this.world.selected = -1;
                }
                // Returns true whenever bit 1 was flipped, whether the quest became met or unmet.
                return true;
            }
      }

        // A selection of 0 is consumed here even when no quest opened, so the queued commands run
        // once.
        if (this.world.selected == 0)
        {
            // Same queueing as above: one type-14 Actor per command index from 1.
            for (int i = 1; i < this.world.commands.length; i++)
            {
                Actor event = new Actor(i, 14, this.world.cellValue( -1, i, 0, false), null, false);
                this.world.pendingEvents.addElement(event);
            }

            if (this.world.pendingEvents.size() > 0)
                this.world.statValue(0, 13, true);
            this.world.selected = -1;
        }

        return false;
    }


    /**
     * Bit 0 of the quest's flag byte.
     */
    public static boolean isVisited(int quest, byte[][] flag)
    {
        if ( (flag[quest][0] & 1) != 0)  return true;
        return false;
    }

    /**
     * Bit 1 of the quest's flag byte.
     */
    public static boolean isLocked(int quest, byte[][] flag)
    {
        if ( ( (flag[quest][0] >> 1) & 1) != 0) return true;
        return false;
    }

    /**
     * Returns {name, description}: questTable column 0 and column 5, each made by joining every
     * string tableField leaves in result.
     */
    public final String[]getQuestText(int quest)
    {
        String[] result = new String[] { "" };
        StringBuffer name = new StringBuffer();
        StringBuffer desc = new StringBuffer();
        this.gameCanvas.tableField(this.gameCanvas.questTable, quest, 0, 0, result, false);
        for (int i = 0; i < result.length; i++)
            name.append(result[i]);

        this.gameCanvas.tableField(this.gameCanvas.questTable, quest, 5, 0, result, false);
        for (int i = 0; i < result.length; i++)
            desc.append(result[i]);

        String[] text = new String[2];
        text[0] = name.toString();
        text[1] = desc.toString();
        return text;
    }

    public final int getQuestMarker(int quest)
    {
        // Column 6 of questTable, returned unchanged.
        return this.gameCanvas.tableField(this.gameCanvas.questTable, quest, 6, 0, null, false);
    }

    
    private boolean meetsRequirements(int quest, Vector data)
    {
        boolean hasItems = false;
        boolean hasKills = false;

        int counterKind = this.gameCanvas.tableField(data, quest, 1, 0, null, false);
        int killsNeeded = this.gameCanvas.tableField(data, quest, 2, 0, null, false);
        int itemId = this.gameCanvas.tableField(data, quest, 3, 0, null, false);
        int itemsNeeded = this.gameCanvas.tableField(data, quest, 4, 0, null, false);

        // Both parts must hold. A negative kind leaves its flag false, so a quest whose item kind
        // or counter kind is -1 is never met here. Items are summed across all stacks of that id.
        if (itemId >= 0)
        {
            int total = 0;
            for (int i = 0; i < this.slotCount; i++)
                if (this.slots[i][0] == itemId)
                    total += this.slots[i][1];

            // A required item count of 0 is met even with no such item in the bag.
            if (total >= itemsNeeded)
                hasItems = true;
        }

        // Kill requirement: the counter for this kind must reach the required count.
        if (counterKind >= 0)
        {if (this.counters[counterKind] >= killsNeeded) hasKills = true;}

        if (hasItems && hasKills)  return true;
        return false;
    }


    // 把空格后面的物品往前移
    public final void compact()
    {
        // Moves filled rows forward while keeping their order, with count column 1 as the empty
        // test. Example: counts [0,3,0,5] end as [3,5,0,0] after two swaps.
        int i = 0;
        int j = 0;

        for (int k = 0; k < this.slotCount && j < this.slotCount; k = i)
        {
            if (this.slots[k][1] == 0)
            {
                boolean found;
                // j scans for the next filled row ahead of the empty row i; when j has fallen
                // behind i, the scan restarts just past i.
                if (j < i)
                {
                    j = i + 1;
                    found = true;
                }
                else
                    found = false;

                while (true)
                {
                    if (found)
                    {
                        if (j < this.slotCount && this.slots[j][1] == 0)
                        {
                            found = false;
                            continue;
                        }

                        if (j < this.slotCount)
                        {
                            // Whole row arrays are swapped, so item ids and extra columns move
                            // with their counts.
                            short[] tmp = this.slots[j];
                            this.slots[j] = this.slots[i];
                            this.slots[i] = tmp;
                        }

                        break;
                    }
                    j++;
                    found = true;
                }
            }
            i++;
        }
    }

    // 判斷是否全满
    private boolean isFull()
    {
        // A row counts as free only when its item id is 0, whatever its count.
        for (int i = 0; i < this.slotCount; i++)
            if (this.slots[i][0] == 0)
                return false;

        return true;
    }

    // 空格
    public final int countEmpty()
    {
        // Free rows are counted by item id 0, the same test isFull uses.
        int count = 0;
        for (int i = 0; i < this.slotCount; i++)
            if (this.slots[i][0] == 0)
                count++;

        return count;
    }

    private void clearIfEmpty(int index)
    {
        // -1, the findSlot result for a missing item, is ignored.
        if (index == -1)
            return;

        // A count of 0 or below clears every column of the row, item id included.
        if (this.slots[index][1] <= 0)
        {
        	for (int i = 0; i < this.slots[index].length; i++)
        		this.slots[index][i] = 0;
        }
    }

    private void reduceCount(int index, int n)
    {
        // -1 is ignored. The row is cleared only when the count lands on exactly 0.
        if (index == -1)
            return;
        this.slots[index][1] -= n;
        if (this.slots[index][1] == 0)
            for (int i = 0; i < this.slots[index].length; i++)
            	this.slots[index][i] = 0;
    }

    // 找物品所在格
    public final int findSlot(int index)
    {
        // Takes an item id and returns the first row holding it, or -1 when no row does.
        int result = -1;
        for (int i = 0; i < this.slotCount; i++)
            if (this.slots[i][0] == index)
            {
                result = i;
                break;
            }
        return result;
    }
    
    public final boolean addItem(short itemId, short arg2, short arg3, short arg4, short arg5, short arg6, short arg7, short arg8, short arg9, short arg10)
    {
        // Adding a kind 7 or 8 item lets the low-potion warning show again.
        if (getItemKind(itemId) == 7 || getItemKind(itemId) == 8)
            this.shopWarned = false;
        // When every row holds an item, one empty row is appended before stacking or placing, so
        // slots.length and slotCount grow together.
        if (isFull())
        {
            this.slotCount++;
            short[][] slots = new short[this.slots.length + 1][11];
            System.arraycopy(this.slots, 0, slots, 0, this.slots.length);
            this.slots = slots;
        }

        // 同类项
        int stack = this.findStack(itemId);
        // 新物品
        if (stack == -1)
        {
            // A new stack starts with count 1 in the first row with item id 0 and copies all nine
            // extra values.
            for (int i = 0; i < this.slotCount; i++)
            {
                if (this.slots[i][0] == 0)
                {
                    this.slots[i][0] = itemId;

                    this.slots[i][1] = 1;
                    this.slots[i][2] = arg2;
                    this.slots[i][3] = arg3;
                    this.slots[i][4] = arg4;
                    this.slots[i][5] = arg5;
                    this.slots[i][6] = arg6;
                    this.slots[i][7] = arg7;
                    this.slots[i][8] = arg8;
                    this.slots[i][9] = arg9;
                    this.slots[i][10] = arg10;
                    return true;
                }
            }

            return false;
        }

        this.slots[stack][1]++;

        return true;
    }

     public final boolean addOne(int itemId, int value)
    {
        // Same placement rules as addItem, except that a new row gets count 1 and column 2 set to
        // 0, and the other columns stay as they are.
        int k = findStack(itemId);

        if (getItemKind(itemId) == 7 || getItemKind(itemId) == 8)
            this.shopWarned = false;
        if (isFull())
        {
            this.slotCount++;
            short[][] slots = new short[this.slots.length + 1][11];
            System.arraycopy(this.slots, 0, slots, 0, this.slots.length);
            this.slots = slots;
        }

        if (k == -1)
        {
            for (int i = 0; i < this.slotCount; i++)
            {
                if (this.slots[i][0] == 0)
                {
                    this.slots[i][0] = (short)itemId;

                    this.slots[i][1] = 1;
                    this.slots[i][2] = 0;
                    
                    return true;
                }
            }

            return false;
        }
        // 同类物品

        this.slots[k][1]++;

        return true;
    }

    public final void consume(int itemId, int consumeNum)
    {
        // Lists every row holding the item with its count. The unused entries of indexList stay
        // {0, 0} and remove nothing.
        int[][] indexList = new int[this.slotCount][2];
        int k = 0;
        int total = consumeNum;
        for (int i = 0; i < this.slotCount; i++)
        {
            if (this.slots[i][0] == itemId)
            {
                indexList[k][0] = i;
                indexList[k][1] = this.slots[i][1];
                k++;
            }
        }

        // A negative amount is consumed as its absolute value.
        total = Math.abs(total);

        // Rows are drained in bag order. Example: stacks of 9 and 4 and an amount of 11 empty the
        // first row, then take 2 from the second, leaving 2.
        for (int i = 0; i < indexList.length; i++)
        {if (indexList[i][1] >= total)
            {
                this.reduceCount(indexList[i][0], total);
                total -= total;
            }
            else{this.reduceCount(indexList[i][0], indexList[i][1]);  total -= indexList[i][1];}
        }
    }
    // 找到同类
    private int findStack(int itemId)
    {
        // Returns the first row with the same id that is below its stack limit, or -1.
        int stack = -1;

        for (int i = 0; i < this.slotCount; i++)
            if (this.getItemKind(itemId) == 7 || this.getItemKind(itemId) == 8)  
            {
	         // Kinds 7 and 8 stack up to 99 per row.
	         if (this.slots[i][0] == itemId && this.slots[i][1] < 99)
                    return i;
            }
            //其它物品只能放9个
            else  {
            	 // All other kinds stack up to 9 per row.
            	 if (this.slots[i][0] == itemId && this.slots[i][1] < 9)
                      return i;
            }

        return stack;
    }

    // 物品数字属性
    public final int getItemKind(int itemId)
    {
        // Column 1 of the item table: 7 is a potion in update(); 7, 8 and 12 have no bonus
        // comparison; kinds below 15 carry base stats.
        return this.gameCanvas.tableField(this.world.renderer.itemTable, itemId, 1, 0, null, false);
    }

    // 物品文字属性
    public final String getItemName(int itemId)
    {
        // Column 0 of the item table as text.
        String strs[] = new String[] { "" };
        this.gameCanvas.tableField(this.world.renderer.itemTable, itemId, 0, 0, strs, false);
        return strs[0];
    }

    public final int readItemField(int itemId, int column, String[] out)
    {
        // With out null the numeric value is returned; with an array, tableField fills out with
        // the cell's text.
        return this.gameCanvas.tableField(this.world.renderer.itemTable, itemId, column, 0, out, false);
    }

    public final String getItemLabel(int index)
    {
        // Item name and column 10 text joined by '|', with the outer whitespace trimmed.
        StringBuffer result = new StringBuffer();
        String[] text = new String[] { "" };
        this.readItemField(index, 0, text);
        result.append(text[0]);
        result.append('|');
        text[0] = "";
        this.readItemField(index, 10, text);
        result.append(text[0]);
        return result.toString().trim();
    }

    
    
    public final void useItem(int bagIndex)
    {
        // Each use adds columns 3 and 4 to current HP and mana, so setStat clamps the gain at the
        // maxima; then one unit is removed.
        if (this.slots[bagIndex][1] > 0)
        {
        	this.setStat(readItemField(this.slots[bagIndex][0], 3, null), 0, false);
        	this.setStat(readItemField(this.slots[bagIndex][0], 4, null), 1, false);
        
        	this.slots[bagIndex][1]--;
            if (this.slots[bagIndex][1] > 0)
                return;
        }

        // Reached only when the count is 0 or below, either before or after the use, so the row is
        // cleared.
        this.clearIfEmpty(bagIndex);
    }

    // 结合entry名
    // 第一位是属性;第2位是索引
    public final int toCategory(int itemKind, int bagIndex)
    {
        // Maps an item kind to an equipment row index; unknown kinds give 0. Kinds 9 and 10 are
        // resolved through item column 2 of the bag row's item, so bagIndex is only read for them.
        int result = 0;
        switch (itemKind)
        {
            case 1:
            	result = 0;
                break;
            case 2:
            	result = 1;
                break;
            case 3:
            	result = 3;
                break;
            case 4:
            	result = 4;
                break;
            case 5:
            	// Kind 5 goes to equipment row 6, the row whose item picks the sprite variant in
            	// getEquipVariant.
            	result = 6;
                break;
            case 6:
            	result = 5;
                break;
            case 9:
            case 10:
                switch (this.readItemField(this.slots[bagIndex][0], 2, null))
                {
                    case 1:
                    	result = 0;
                        break;
                    case 2:
                    	result = 1;
                        break;
                    case 3:
                    	result = 3;
                        break;
                    case 4:
                    	result = 5;
                        break;
                    default:
                }
                break;
            default:
        }
        return result;
    }

    // 装备物品topdetail
    // 第1位是装置type;第2位是索引
    public final void swapSlot(int equipIndex, int bagIndex)
    {
        // Out-of-range bag indices change nothing. Otherwise the old equipment's stats come off
        // and the new item's go on before the rows are exchanged.
        if (bagIndex < 0 || bagIndex >= this.slotCount)
            return;
        // 恢复属性
        this.applyItemStats(this.equipSlots[equipIndex][0], true);
        // Bonus columns of the equipment row, read from index 4, are subtracted.
        this.applyItemBonus(this.equipSlots, equipIndex, true);
        // 应用新属性
        this.applyItemStats(this.slots[bagIndex][0], false);
        // Bonus columns of the bag row, read from index 5, are added.
        this.applyItemBonus(this.slots, bagIndex, false);
        // 易位

        if (this.slots[bagIndex][1] <= 1)
        {
            // 0=解除
            if (this.equipSlots[equipIndex][0] == 0)
                this.slots[bagIndex][1] = 0;

            // 物品id
            short itemId = this.slots[bagIndex][0];
            // A single item swaps in place: the bag row gets the old equipment id and keeps its
            // count. When the slot was empty, the count was set to 0 just above, so the bag row
            // ends empty.
            this.slots[bagIndex][0] = this.equipSlots[equipIndex][0];
            this.equipSlots[equipIndex][0] = itemId;
            // mana/stackcount值
            short mana = this.slots[bagIndex][2];
            this.slots[bagIndex][2] = this.equipSlots[equipIndex][1];
            this.equipSlots[equipIndex][1] = mana;

            // Bag columns 3 to 10 are exchanged with equipment columns 2 to 9, because equipment
            // rows carry one column fewer.
            for (int i = 0; i < 8; i++)
            {
                short cfg = this.slots[bagIndex][i + 3];
                this.slots[bagIndex][i + 3] = this.equipSlots[equipIndex][i + 3 - 1];
                this.equipSlots[equipIndex][i + 3 - 1] = cfg;
            }
        }
        else
        {
            // From a stack one unit is taken, and the old equipment is returned to the bag as a
            // new or stacked item.
            this.slots[bagIndex][1]--;
            // 把原来的装备放回背包
            if (this.equipSlots[equipIndex][0] != 0)
            {
                this.addItem(this.equipSlots[equipIndex][0], this.equipSlots[equipIndex][1],
                        		this.equipSlots[equipIndex][2], this.equipSlots[equipIndex][3], this.equipSlots[equipIndex][4],
                        		this.equipSlots[equipIndex][5], this.equipSlots[equipIndex][6], this.equipSlots[equipIndex][7],
                        		this.equipSlots[equipIndex][8], this.equipSlots[equipIndex][9]);
            }
            this.equipSlots[equipIndex][0] = this.slots[bagIndex][0];

            this.equipSlots[equipIndex][1] = this.slots[bagIndex][2];

            for (int i = 0; i < 8; i++)
            {
                short cfg = this.slots[bagIndex][i + 3];
                this.slots[bagIndex][i + 3] = this.equipSlots[equipIndex][i + 3 - 1];
                this.equipSlots[equipIndex][i + 3 - 1] = cfg;
            }
        }

        // Equipment row 6 affects the sprite variant, so the animation is re-applied to refresh
        // the frame row.
        if (equipIndex == 6)
        {
            this.setState(this.stats[8], this.stats[9]);
        }
    }

    // 卸下装备
    public final void unequip(int index)
    {
        // The item's stats and bonuses are removed first, then the row is cleared.
        this.applyItemStats(this.equipSlots[index][0], true);

        this.applyItemBonus(this.equipSlots, index, true);

        // Items in rows 7 and 8 are cleared without being put back in the bag.
        if (index != 7 && index != 8)
            this.addItem(this.equipSlots[index][0], this.equipSlots[index][1],
                    this.equipSlots[index][2], this.equipSlots[index][3],
                    this.equipSlots[index][4], this.equipSlots[index][5],
                    this.equipSlots[index][6], this.equipSlots[index][7],
                    this.equipSlots[index][8], this.equipSlots[index][9]);
        
        for (int i = 0; i < this.equipSlots[index].length; i++)
            this.equipSlots[index][i] = 0;
}

    

    public final int[] getEquipBonuses(int idx)
    {
        // Item-table columns 3 to 8 of the item in equipment row idx, in order.
        int[] bonuses = new int[6];
        for (int i = 3, j = 0; i < 9; i++, j++)
            bonuses[j] = this.readItemField(this.equipSlots[idx][0], i, null);
        return bonuses;
    }

    public final int[] getBonusDiff(int itemId, int bagIndex)
    {
        // Kinds 7, 8 and 12 have no equipment slot to compare against, so null is returned.
        if (this.getItemKind(itemId) == 7 || this.getItemKind(itemId) == 8 || this.getItemKind(itemId) == 12) return null;

        // get appropriate equip
        int[] cur = this.getEquipBonuses(this.toCategory(this.getItemKind(itemId), bagIndex));
        // 同类型的两个加成差别
        int[] diffs = new int[6];
        // Candidate minus equipped, per column. Example: a candidate column 3 of 12 against an
        // equipped 8 gives +4.
        for (int i = 3, j = 0; i < 9; i++, j++)
            diffs[j] = this.readItemField(itemId, i, null) - cur[j];
        return diffs;
    }

    
    public final int sellItem(int index)
    {
        // Sells the equipped item in row index: its stats are removed and one seventh of item
        // column 9 is added to stat 10, with integer division (100 gives 14).
        this.applyItemStats(this.equipSlots[index][0], true);

        int price = this.readItemField(this.equipSlots[index][0], 9, null) / 7;
        this.setStat(price, 10, false);
        this.applyItemBonus(this.equipSlots, index, true);
        for (int i = 0; i < this.equipSlots[index].length; i++)
        	this.equipSlots[index][i] = 0;
        return price;
    }

    public final int sellBagItem(int index)
    {
    	// One unit is sold at one seventh of column 9, and the row is cleared when the count
    	// reaches 0.
    	int price = readItemField(this.slots[index][0], 9, null) / 7;
    	this.setStat(price, 10, false);
        this.slots[index][1]--;
        this.clearIfEmpty(index);

        return price;
    }

    // 格内附加属性;装备栏的数据比背包少一位
    private void applyItemBonus(short[][] list, int index, boolean remove)
    {
        // Only a row with a positive item id has bonuses; the columns go, in order, to max HP, max
        // mana, 13, 12, 2 and 3.
        if (list[index][0] > 0)
        {
            if (remove)
            {
                this.setStat(-list[index][4], 19, false);
                this.setStat(-list[index][5], 20, false);
                this.setStat(-list[index][6], 13, false);
                this.setStat(-list[index][7], 12, false);
                this.setStat(-list[index][8], 2, false);
                this.setStat(-list[index][9], 3, false);
                return;
            }
            this.setStat(list[index][5], 19, false);
            this.setStat(list[index][6], 20, false);
            this.setStat(list[index][7], 13, false);
            this.setStat(list[index][8], 12, false);
            this.setStat(list[index][9], 2, false);
            this.setStat(list[index][10], 3, false);
        }
    }

    // 物品基础属性
    private void applyItemStats(int itemId, boolean remove)
    {
        // Only kinds below 15 carry base stats. Adding also raises current HP and mana, while
        // removing lowers only the maxima and lets setStat clamp the current values.
        if (itemId > 0)
        {
            if (remove)
            {
                if (this.getItemKind(itemId) < 15)
                {
                    this.setStat(-this.readItemField(itemId, 3, null), 19, false);
                    this.setStat(-this.readItemField(itemId, 4, null), 20, false);
                    this.setStat(-this.readItemField(itemId, 5, null), 13, false);
                    this.setStat(-this.readItemField(itemId, 6, null), 12, false);
                    this.setStat(-this.readItemField(itemId, 8, null), 3, false);
                    this.setStat(-this.readItemField(itemId, 7, null), 2, false);
                    return;
                }
            }
            else if (this.getItemKind(itemId) < 15)
            {
                this.setStat(this.readItemField(itemId, 3, null), 19, false);
                this.setStat(this.readItemField(itemId, 3, null), 0, false);
                this.setStat(this.readItemField(itemId, 4, null), 20, false);
                this.setStat(this.readItemField(itemId, 4, null), 1, false);
                this.setStat(this.readItemField(itemId, 5, null), 13, false);
                this.setStat(this.readItemField(itemId, 6, null), 12, false);
                this.setStat(this.readItemField(itemId, 8, null), 3, false);
                this.setStat(this.readItemField(itemId, 7, null), 2, false);
            }
        }
    }

    // 按键处理
    public final void onTick(int timer, boolean moved)
    {
        // In flight animation 7, any of cells 12, 1, 3, 5, 7 or 9 just clears input, so quick
        // skills and attacks are ignored while flying.
        if (this.stats[9] == 7 && (Main.current.state.checkCell(12) || Main.current.state.checkCell(1)
                || Main.current.state.checkCell(3) || Main.current.state.checkCell(5)
                || Main.current.state.checkCell(7) || Main.current.state.checkCell(9)))
        {
            this.world.renderer.app.state.clear();
            return;
        }

        // With no key held, a non-flying player that is neither standing nor waiting returns to
        // standing once its frame has moved.
        if (!Main.current.state.hasActive())
        {
            this.flightMoving = false;
            if (this.stats[9] != 7 && moved && this.stats[9] != 0)
            {
                this.setState(this.stats[8], 0);
                return;
            }
        }
        else if (this.stats[9] != 9)
        {
            int direction = -1;
            // Cell 0 only clears input and does not stop the rest of the handling.
            if (Main.current.state.checkCell(0))
                this.world.renderer.app.state.clear();

            // Keys 5 and 12 are attack; everything else is handled in this branch.
            if (!Main.current.state.isActive(5) && !Main.current.state.isActive(12))
            {
                if (!Main.current.state.checkCell(1) && !Main.current.state.checkCell(3)
                        && !Main.current.state.checkCell(7) && !Main.current.state.checkCell(9))
                {
                    if (Main.current.state.checkCell(10))
                        this.world.renderer.app.state.clear();
                    else if (Main.current.state.checkCell(11))
                    {
                        // A non-empty world.label blocks flight and shows a message box instead.
                        if (this.world.label != null && !this.world.label.equals(""))
                            this.gameCanvas.showBox("\u7531\u4e8e\u5267\u60c5\u9700\u8981\uff0c\u6b64\u573a\u666f\u4e0d\u80fd\u98de\u884c", null, 1, 8);
                        else if (this.attributes[18] != 0)
                        {
                            // Flight toggles between modes 2 and 1; mode 0 means flight is not
                            // unlocked yet, and a message box is shown.
                            if (this.attributes[18] == 2)
                                this.startFlight(1);
                            else
                                this.startFlight(2);
                            this.world.renderer.app.state.clear();
                        }
                        else
                            this.gameCanvas.showBox("\u8fd8\u672a\u5f00\u542f\u98de\u884c", null, 1, 8);
                    }
                    else if (!Main.current.state.isActive(4) && !Main.current.state.isActive(15))
                    {
                        // Direction mapping: keys 4 or 15 give 3, 8 or 14 give 0, 6 or 16 give 1,
                        // and 2 or 13 give 2.
                        if (!Main.current.state.isActive(8) && !Main.current.state.isActive(14))
                        {
                            if (!Main.current.state.isActive(6) && !Main.current.state.isActive(16))
                            {
                                if (Main.current.state.isActive(2) || Main.current.state.isActive(13))
                                    direction = 2;
                            }
                            else
                                direction = 1;
                        }
                        else
                            direction = 0;
                    }
                    else
                        direction = 3;
                }
                else
                {
                    // 快捷技能
                    int skill = -1;
                    // Cells 1, 3, 7 and 9 select quick slots 0 to 3.
                    if (Main.current.state.checkCell(1))
                        skill = this.quickSlots[0];
                    else if (Main.current.state.checkCell(3))
                        skill = this.quickSlots[1];
                    else if (Main.current.state.checkCell(7))
                        skill = this.quickSlots[2];
                    else if (Main.current.state.checkCell(9))
                        skill = this.quickSlots[3];

                    // Only skill indices 0 to 3 can be cast; an empty slot (-1) does nothing.
                    if (skill >= 0 && skill <= 3)
                    {
                        this.world.renderer.app.state.clear();
                        // The skill must be unlocked (column 3) and not cooling down.
                        if (this.cooldownData[skill][3] > 0)
                        {
                            if (!busy[skill])
                            {
                                int cost;
                                // Cost is the skill's column 1 times whole hundreds of max mana.
                                // Example: factor 5 and max mana 250 cost 10; under 100 max mana
                                // the cost is 0.
                                if ((cost = this.cooldownData[skill][1] * (this.attributes[20] / 100)) <= this.attributes[1])
                                {
                                    this.setStat(-cost, 1, false);
                                    Timers.start(skill);
                                    busy[skill] = true;
                                    // Each skill pays, starts its timer and enters cast animation
                                    // 8; skill 0 also sets the world's summon, busy and forced
                                    // flags and four shake steps.
                                    switch (skill)
                                    {
                                        case 0:
                                            this.pendingSkill = (byte)skill;
                                            this.setState(this.stats[8], 8);
                                            this.world.summonActive = true;
                                            this.world.busy = true;
                                            this.world.forced = true;
                                            this.world.shakeSteps = 4;
                                            break;
                                        case 1:
                                            this.setState(this.stats[8], 8);
                                            this.pendingSkill = (byte)skill;
                                            break;
                                        case 2:
                                            this.setState(this.stats[8], 8);
                                            this.pendingSkill = (byte)skill;
                                            break;
                                        case 3:
                                            this.setState(this.stats[8], 8);
                                            this.pendingSkill = (byte)skill;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Cleared here; update(int) sets enabled again only while the
                                    // animation index is above 8.
                                    this.enabled = false;
                                }
                                else
                                {
                                    Messages.show(GameCanvas.getLine(this.gameCanvas.texts[21], 1));
                                    this.world.addMessage(GameCanvas.getLine(this.gameCanvas.texts[21], 1));
                                }
                            }
                            else
                                Messages.show(GameCanvas.getLine(this.gameCanvas.texts[21], 2));
                        }
                    }

                    // A quick key either brings a hidden HUD back or hides it and restarts the
                    // idle clock.
                    if (this.world.hudState == 1)
                        this.world.hudState = 2;
                    else
                    {
                        this.world.hudState = 1;
                        this.world.timestamp = System.currentTimeMillis();
                    }
                }
            }
            else
            {
                // 攻击
                this.actionTicks = 0;
                this.setState(this.stats[8], 2);
                // Counting presses here is what cycles setState through the three attack rows.
                this.actionCount++;
                if (this.world.hudState == 1)
                    this.world.hudState = 2;
                else
                {
                    this.world.hudState = 1;
                    this.world.timestamp = System.currentTimeMillis();
                }
            }

            if (direction >= 0 && (this.stats[9] != 2 || this.stats[9] != 5))
            {
                // Turning while walking drops back to standing in the new direction; the branch
                // below then starts the walk again.
                if (direction != this.lastDirection && this.stats[9] == 1)
                {
                    this.lastDirection = direction;
                    this.setState(direction, 0);
                }

                // Outside flight mode 2, walking starts only from standing, at frame 1, with
                // redraw bits 1 and 4 set.
                if (this.attributes[18] != 2)
                {
                    if (this.stats[9] == 0)
                    {
                        this.setState(direction, 1);
                        this.state[9] = 1;
                        this.world.redrawFlags |= 5;
                        return;
                    }
                }
                else if (this.state[9] == this.animations[this.state[5]].length - 1)
                {
                    // In flight mode 2, a flight move starts only after the current animation
                    // reaches its last frame.
                    this.setState(direction, 7);
                    this.flightMoving = true;
                    this.state[9] = 1;
                    this.world.redrawFlags |= 5;
                }
            }
        }
    }

    // 6号装备在表中的序号
    public final int getEquipVariant()
    {
        // Example: id 64 sits at position 4, which gives variant 0; an id not in the table also
        // gives 0.
        for (int i = 0; i < this.frameTable.length; i++)
            if (this.equipSlots[6][0] == this.frameTable[i])
                return i % 4;
        return 0;
    }

    public final int getFlightState()
    {
        // 0 means no flight; 1 and 2 are the modes toggled in onTick.
        return this.attributes[18];
    }
    
    public final void startFlight(int attr)
    {
        // Leaving flight mode 2 stops any flight move.
        if (attr != 2 && this.flightMoving)
            this.flightMoving = false;
        // Written with replace, so setStat also switches the animation: 2 goes to flight and 1 to
        // standing.
        this.setStat(attr, 18, true);
    }

    public final void markUnlocked(int idx, boolean flag)
    {
    	// The flag argument is not read; the skill is simply marked unlocked, which onTick and
    	// paintHud both require.
    	this.cooldownData[idx][3] = 1;
    }

    // 第1位是index
    public final void upgrade(int index)
    {
        // At most five upgrade levels; each level adds columns 0 to 5 to the stats, with HP and
        // mana raising both current and max. Example: column 0 of 20 gives +20 max HP and +20 HP.
        if (this.upgradeData[index][6] < 5)
        {
            this.upgradeData[index][6]++;
            int amount = upgradeData[index][0];
            this.setStat(amount, 19, false);this.setStat(amount, 0, false);
            amount = upgradeData[index][1];this.setStat(amount, 20, false);this.setStat(amount, 1, false);
            amount = upgradeData[index][2];this.setStat(amount, 3, false);
            amount = upgradeData[index][3];this.setStat(amount, 13, false);
            amount = upgradeData[index][4];this.setStat(amount, 12, false);
            amount = upgradeData[index][5];this.setStat(amount, 2, false);
        }
        else
        	System.out.println(" 已经达到最高级别 ");
    }

    public final void paintHud(Graphics g)
    {
        // Nothing is drawn until the HUD sprites are loaded.
        if (this.gameCanvas.hudSprites == null) return;
         int offx = Main.screenWidth / 2;
        // 药盒
        this.gameCanvas.drawVectorSprite(g, this.gameCanvas.hudSprites,
                offx , Main.screenHeight - this.world.hudOffset - 20, 14, -1);
        // 快捷键
        offx = 0;

        // Slot i uses the x position world.iconX[2*i] and sprite frame skill + 17; empty or locked
        // slots are skipped but still take their position.
        for (int i = 0; i < this.quickSlots.length; i++)
        {
            if (this.quickSlots[i] == -1 || this.cooldownData[this.quickSlots[i]][3] == 0){}
            else{
            this.gameCanvas.drawVectorSprite(g, this.gameCanvas.hudSprites, this.world.iconX[offx * 2], Main.screenHeight - 19 - this.world.hudOffset, 20, this.quickSlots[i] + 17 );
          
            if (busy[this.quickSlots[i]])
            {
                g.setColor(0x000000);
                int coverX = this.world.iconX[offx * 2] - 7;
                int coverY = Main.screenHeight - 19 - this.world.hudOffset - 7;
                g.setClip(coverX, coverY - this.world.hudOffset, 14, 14);

                // A black 14x14 square slides down by the elapsed share of the cooldown. Example:
                // 1000 ms into a 2 s cooldown it shifts 7 px and covers the lower half of the
                // icon.
                g.fillRect(coverX, coverY + (int)( (14) * Timers.elapsed(this.quickSlots[i]) /
                		 (this.cooldownData[this.quickSlots[i]][0] * 1000)) -
                       this.world.hudOffset, 14, 14);
                // The clip is restored to the full screen so later drawing is not cut off.
                g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            }
            }
            offx++;
        }

        //-- 血
       
        this.gameCanvas.drawVectorSprite(g, this.gameCanvas.hudSprites, 51, 0+this.world.hudOffset+20, 30, 0);
        // Bar length is the hudBarRect span times the fill ratio over 4 px per segment. Example: span
        // 80 at half HP gives 10 steps. HP and mana draw one extra segment, so an empty bar still
        // shows one.
        int steps =  ( (this.world.hudBarRect[2] - this.world.hudBarRect[0])*this.attributes[0] / 
           	 (this.attributes[19] * 4));
        // Segments start at x 51 and are 4 px apart.
        for (int seg = 0; seg < steps+1; seg++)
          this.gameCanvas.drawVectorSprite(g, this.gameCanvas.hudSprites, 47 + ( (seg+1) << 2), 0+this.world.hudOffset+7, 30, 1);
 
      
        // 法力
        steps =  (this.world.hudBarRect[2] - this.world.hudBarRect[0])*this.attributes[1] /  (this.attributes[20] * 4);
        for (int seg = 0; seg < steps+1; seg++)
         this.gameCanvas.drawVectorSprite(g, this.gameCanvas.hudSprites, 47 + ( (seg+1) << 2), 0+this.world.hudOffset+12, 30, 2);
         // 经验
        steps = (this.world.hudBarRect[2] - this.world.hudBarRect[0] + 1)*this.attributes[4] /   (this.attributes[21] * 4);
        // The experience bar spans one pixel more, divides by the threshold in attributes[21] and
        // draws no extra segment, so zero experience shows nothing.
        for (int seg = 0; seg < steps; seg++)
            this.gameCanvas.drawVectorSprite(g, this.gameCanvas.hudSprites, 47 + ( (seg+1) << 2), 0+this.world.hudOffset+17, 30, 3);
    }  	
    

    // direction=方向;animIndex=动画
    public final void setState(int direction, int animIndex)
    {
        // Sets facing and animation; the frame row in state[5] is direction plus four times the
        // animation index, with adjustments for attack, death and the animations above 6.
        if (this.prevState != animIndex)
        {
            if (this.prevState == 7)
                this.flightMoving = false;
        }
        // Directions above 3 are replaced by a random one from 0 to 3.
        if (direction > 3)    direction = RandomUtil.nextBelow(4);
        this.state[3] = 0;
        this.prevState = this.stats[9];
        this.stats[8] = (byte)direction;
        this.stats[9] = (byte)animIndex;
        // selected is set only when the animation actually changes while world.completed is true.
        if (this.prevState != this.stats[9] && this.world.completed) 
        	{this.selected = true;} 
        else this.selected = false;

        // Without animations there is no frame row; state[5] at -1 makes draw and update(int) skip
        // this creature.
        if (this.animations == null)
        {this.state[5] = -1;    return;}

        this.state[9] = 0;
        int idx = this.stats[9];

        // Attack rows cycle with actionCount. Example: direction 1 with actionCount 1 gives row 1
        // + 4*3 = 13.
        if (this.stats[9] == 2)
            this.state[5] = (short) (this.stats[8] + 4  * (idx + actionCount % 3));

        else if (this.stats[9] == 6) 
            this.state[5] = (short) (this.stats[8] % 2 + idx*4);
        else if (this.stats[9] > 6)
          this.state[5] = (short) (this.stats[8] + idx * 4 - 2);
        else this.state[5] = (short) (this.stats[8] + idx*4);
        // Death (6) uses only directions 0 and 1: row direction % 2 + 24. Animations above 6 use
        // row direction + 4*index - 2, so flight (7) gives direction + 26.
        this.updateCollisionBox(this.state[5], this.state[9]);
    }

    
    /**
     * Advances frames, runs the behaviour of the current animation, then passes input to onTick;
     * it always returns false.
     */
    public final boolean update(int timer)
    {
    	boolean changed = false;
        int type = this.getType();
        boolean finished = false;

        if (this.state[5] >= 0 && this.animations != null)
        {
            // Frames advance every step ticks. Example: flags 3 with moveSpeed 1 advance every
            // third tick, and a step below 2 advances every tick.
            int step = (this.flags & 0x0f) * this.moveSpeed;

            // 动画帧

            if (step < 2 || this.state[3] % step == 0)
            {
                this.state[3] = 0;
                int count = this.animations[this.state[5]].length;

                // Wrapping past the last frame resets to frame 0 and marks the animation finished
                // for this tick.
                if (this.state[9] + 1 < count)
                    this.state[9]++;
    else {finished = true;   this.state[9] = 0;}
                this.updateCollisionBox(this.state[5], this.state[9]);
                this.world.redrawFlags |= 5;
                changed = true;
            }

            // 动画结束
            this.animDone = finished;

            // 层动画
            int overlayStep = (this.overlayTimer & 0x0f) * this.overlaySpeed;
            // The overlay frame in stats[17] advances and wraps in the same way, on its own timer.
            if (this.overlayFrames != null && (overlayStep < 2 || this.state[4] % overlayStep == 0))
            {
                this.state[4] = 0;
                int count = this.overlayFrames.length;

                if (this.stats[17] + 1 < count)
                    this.stats[17]++;
else  
                	this.stats[17] = 0;
                this.world.redrawFlags |= 5;
            }
            // 施法保护
            if (this.stats[9] != 2)
            {
                // Outside the attack animation the ticks add up, and after three steps the attack
                // sequence restarts from the first row.
                this.actionTicks++;
                if (this.actionTicks >= step * 3)
                {this.actionTicks = 0; this.actionCount = 0;}
            }
        }

        
        // Animation 9 (waiting) re-enables the player after a cast disabled it.
        if (this.stats[9] > 8)
        	this.enabled = true;

        int nextX; int nextY;
        short[] pos;
        Creature target;
        switch (this.stats[9])
        {
        case 0:// 站立
            // A finished standing animation with a wait count in stats[4] switches to waiting.
            if (finished && this.stats[4] > 0)
                this.setState(this.stats[8], 9);
            break;
        case 1:// 行走

            if (this.animations != null)
            {
            	// The next position is range pixels ahead in the facing direction: 6 on foot, 9 in
            	// flight mode 2.
            	int range = this.getAttackRange();
                pos = this.world.projectTile(this.state[0], this.state[1], range, this.stats[8]);

                nextX = pos[0];
                nextY = pos[1];
                // An 8x8 probe at the next position, which excludes this creature.
                target = this.world.findTarget(nextX, nextY, 8, 8, this, true);

                if (target != null && target != this)
                {
                    if (type == 0)
                    {
                        if (target.animations == null){return true;}

                        // When the player walks into an entity that passes canCast(4), a type-4
                        // Actor is queued for that entity and the player does not move this tick.
                        if (target.canCast(4))
                        {
                            Actor ev = new Actor(target.stats[7], 4, this.world.cellValue( -1, target.stats[7], 0, false), target);
                            this.world.pendingEvents.addElement(ev);
                            this.world.statValue(0, 13, true);
                            return true;
                        }
                    }
                    else
                    {
                    	// A non-player blocked by something turns to face the player and attacks.
                    	byte[] angles = new byte[] { 0, 0, 0, 0 };
                        this.orderDirections(angles, this.world.player.state[0], this.world.player.state[1]);
                        this.setState(angles[0], 2);
                    }

                    // A target without animations does not block movement.
                    if (target.animations == null) target = null;
                }

                if (target == null)
                {
                    // Pixel position goes to state[0] and state[1]; tile coordinates from
                    // screenToIso go to stats[0] and stats[1].
                    this.state[0] = (short)nextX;
                    this.state[1] = (short)nextY;

                    pos = this.world.screenToIso(this.state[0], this.state[1], null, true);
                    this.stats[0] = (byte)pos[0];
                    this.stats[1] = (byte)pos[1];

                    // Only the player scrolls the camera.
                    if (type == 0)
                        this.world.scrollTo(this.state[0], this.state[1], false, false);
                    this.world.redrawFlags |= 6;
                }
            }

            // A non-player stops after one walk cycle.
            if (finished && type != 0)
            {
            	this.setState(this.stats[8], 0);
            }

            break;
        case 2:// 攻击
        	//横扫千军范围攻击
        	if ((this.boxRight - this.boxLeft) != 0 && (this.boxBottom - this.boxTop) != 0)
            {this.areaAttack(true, this.attributes[2], -1);}

            // Returns to standing once the attack animation finishes.
            if (finished){this.setState(this.stats[8], 0);}

        case 5:
            if (finished)
            	this.setState(this.stats[8], 0);
            break;
        case 6:// 死亡

            // The creature is removed only after the death animation has played through.
            if (finished)this.kill();break;
        case 7:// 飞行
        	 if (this.animations != null && this.flightMoving)
            {
        	    int range = this.getAttackRange();

                pos = this.world.projectTile(this.state[0], this.state[1], range, this.stats[8]);

                nextX = pos[0];
                nextY = pos[1];
                target = this.world.findTarget(nextX, nextY, 8, 8, this, true);
                pos = this.world.screenToIso(nextX, nextY, null, false);
                
                // A 16x16 box around the target tile must stay inside the map, measured as
                // cameraData[10] and [11] tiles times tileSize; otherwise the flight move is
                // skipped.
                short region[] = new short[] { (short)(pos[0] - 8), (short)(pos[1] - 8), (short)(pos[0] + 8), (short)(pos[1] + 8) };

                if (region[0] >= 0 && region[1] >= 0 && (region[2]) < (this.world.cameraData[10] * this.world.tileSize[0]) &&
                		(region[3]) < (this.world.cameraData[11] * this.world.tileSize[1]))
                {
                	this.state[0] = (short)nextX;
                	this.state[1] = (short)nextY;

                    pos = this.world.screenToIso(this.state[0], this.state[1], null, true);
                    this.stats[0] = (byte)pos[0];
                    this.stats[1] = (byte)pos[1];

                    if (type == 0)
                        this.world.scrollTo(this.state[0], this.state[1], false, false);
                    this.world.redrawFlags |= 6;
                }
            }

            break;
        case 8:// 法术引导
        	if (finished)
        		this.setState(this.stats[8], 0);
            // The spell fires on frame 0 of the cast animation. pendingSkill is reset so it fires
            // once per cast.
            if (Math.min(this.state[9], this.animations[this.state[5]].length - 1) == 0)
            {
                // Skills 0 to 3 create effects 1 to 4, and each sets world.busy first.
                switch (pendingSkill)
                {
                    case 0: {this.world.busy = true; this.createSkillEffect(1, pendingSkill, 0, true); break;}
                    case 1: {this.world.busy = true; this.createSkillEffect(2, pendingSkill, 0, true); break;}
                    case 2: {this.world.busy = true; this.createSkillEffect(3, pendingSkill, 0, true); break;}
                    case 3: {this.world.busy = true; this.createSkillEffect(4, pendingSkill, 0, true); break;}
                }

               pendingSkill = -1;}
            break;
        case 9:// 等待
            // Counts stats[4] down to 0, then returns to standing.
            if (this.stats[4] > 0) this.stats[4]--;
            else this.setState(this.stats[8], 0);
            break;
        }

        // Input is not handled during animations 2 to 6, so attacks, hurt and death cannot be
        // interrupted by keys.
        if (this.stats[9] > 1 && this.stats[9] != 7 && this.stats[9] <= 6) {}
        else this.onTick(timer, changed);

        // Tick counter used by the frame-step test above.
        this.state[3]++;
        return false;
    }

    public final void reloadScene()
    {
        // Rebuilds the draw list from scratch: effects and actors are cleared, then the player and
        // each entity are re-inserted with addSorted.
        this.world.effects.removeAllElements();
       this.world.actors.removeAllElements();    
       this.world.addSorted(this.world.player);
       
        for (int i = 0; i < this.world.entities.size(); i++)
        {
            Creature entity = (Creature)this.world.entities.elementAt(i);
        
                {
                    this.world.addSorted(entity);
              }

        }
    }

    public final void draw(Graphics g, short[] dst)
    {
    	int x, y;

        super.draw(g, dst);

        // With no frame row there is nothing more to draw.
        if (this.state[5] < 0) return;

        x = this.state[0] + this.world.cameraData[6];
        y = this.state[1] + this.world.cameraData[7];
        	
        if (this.levelUpPending)
        {
            // Each level-up sprite frame is shown for two draws. Example: with 5 frames one play
            // takes 10 draws, then state[7] drops by one.
            if (this.state[8] / 2 < 
            		GameCanvas.getFrameCount(this.gameCanvas.menuItems))
            {
            	this.gameCanvas.drawVectorSprite(g, this.gameCanvas.menuItems, x, y,
            			this.state[8] / 2 , -1);
            	this.state[8]++;
            }
            else
            {
                this.state[8] = 0;
                this.state[7]--;
                if (this.state[7] == 0) this.levelUpPending = false;
            }
        }
    }
    
    public final void takeDamage(int amount)
    {
        // Damage is ignored until the recovery window from the previous hit has ended.
        if (this.hurtTimer<0 )
        {
        this.recovered=false;
    	this.actionTicks = 0;
        this.actionCount = 0;
        // Flight mode 2 takes no damage, but the recovery window still starts.
        if (this.attributes[18] == 2) return;

        // Each hit does at least 1 damage and never more than the current HP.
        if (amount <= 0)
            amount = 1;
if (amount > this.attributes[0])amount = this.attributes[0];
        
        this.attributes[0] -= amount;
        // A fatal hit starts death animation 6; any other hit starts hurt animation 5.
        if (this.attributes[0] <= 0)
            this.setState(this.stats[8], 6);
        else
            this.setState(this.stats[8], 5);

        // Each hit refunds 3 mana per whole hundred of max mana, up to the max; mana above the max
        // is set to the max.
        this.attributes[1] = Math.min(this.attributes[1] + (this.attributes[20] / 100) * 3, this.attributes[20]);
        // Flags that a hit effect should be shown for this creature.
        this.effectPending = true;
        }
        }
    
    public final int getAttackRange()
    {
    	// 6 px normally and 9 px in flight mode 2, since 6 * 50 / 100 adds 3.
    	return 6 + 6 * (this.attributes[18] == 2 ? 50 : 0) / 100;
    }

}
