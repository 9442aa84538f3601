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

public final class WorldMap extends Creature
{
    private GameCanvas gameCanvas;
    private int idleLimit     = 20;
    public byte[][]     cellFlags     = null;
    public int           selectedCell = -1;
    public Vector       cellIds       = null;
    public byte[][]     cellInfo     = null;
    private int           slotCount     = 24;
    public short[][] slots = new short[slotCount][11];
    public short[][]    equipSlots  = new short[12][10];
    
    public String[][]    cellNames;
    
    //能力
    public int[][] cooldownData;
    public int[][] upgradeData;
    private static boolean[] busy;
    
    private byte lastChoice = -1;
    
    private int[] quickSlots        = { -1, -1, -1, -1 };
    private boolean effectPending2 = false;
    public int[] counters     = null;
    public int            idleCounter     = -1;
    private int           idleTimer     = idleLimit;
    private int           hideTimer     = -1;
    private boolean       canShow       = true;
    public boolean      active       = true;
    private boolean       shopWarned   = false;
    
    
    public boolean landingPending = false;
    private int           lastAction    = -1;
    private int[]         frameTable    = { 58, 59, 60, 62, 64, 66, 73, 74, 75, 76, 77, 78 };

    private int           frameIndex    = 0;
    public boolean      paused       = false;
    public boolean      animDone     = false;
    public boolean      flagQ        = false;
    public boolean      idle;
    public boolean      rewardBoost;
    public boolean      effectRunning;
    private int           actionCount   = 0;
    private int           actionTicks   = 0;
    
    

    public WorldMap(EventRunner gameWorld)
    {
        super(gameWorld, 0, 0);
        int[] aiValues = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 };
        int[] speedlevel = {100, 100, 50, 20, 10};
        this.gameCanvas = gameWorld.renderer;
        this.think(0);
    }

    public final void think(int sceneIndex)
    {
    	WorldMap self = this;
        int i, j;
        // Row counts for every table are derived as (size - 2) / 2. Example: a creatureTable of 22
        // elements gives 10 counters. The same formula is used for questTable, skillTable and upgradeTable
        // below.
        self.counters = new int[ (self.gameCanvas.creatureTable.size() - 2) / 2];
        self.slots = new short[self.slotCount][11];
        self.equipSlots = new short[12][11];
        self.quickSlots = new int[] { -1, -1, -1, -1 };

        // STUDY - 二维	
        self.cellFlags = new byte[ (self.gameCanvas.questTable.size() - 2) / 2][3];
        self.cellIds = new Vector();

        int nStat = ((int[])self.gameCanvas.playerTable.elementAt(1)).length;
        self.attributes = new int[30];
        // The last 12 + 2 columns of the playerTable row are not stats: 12 are starting equipment and
        // the final two are the upgrade and quick-slot strings read below. Columns 0 and 1 seed
        // both the maximum (19, 20) and the current value (0, 1) of HP and mana.
        for (i = 0; i <nStat - self.equipSlots.length - 2; i++)
        {
            if (i == 0)
            {
            	self.setStat(GameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, i, 0, null, false), 19, false);
            	self.setStat(GameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, i, 0, null, false), 0, false);
            }
            else if (i == 1)
            {
            	self.setStat(GameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, i, 0, null, false), 20, false);
            	self.setStat(GameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, i, 0, null, false), 1, false);
            }
            else
            {
            	self.setStat(GameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, i, 0, null, false), i, false);
            }
        }

        // Attribute 21 caches the experience needed for the next level. The HUD divides by it, so
        // it must be set before the first paint.
        self.attributes[21] = self.priceFor(self.attributes[11]);
        self.attributes[22] = 0;
        /*===装备加入========== ==*/
        for (i = nStat - self.equipSlots.length - 2; i < nStat - 2; i++)
        {
        	// Equipment starts from column nStat-14, so the subtraction maps it to equip slot
        	// 0..11.
        	self.equipSlots[i - (nStat - self.equipSlots.length - 2)][0] = (short)GameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, i, 0, null, false);
        	self.applyItemStats(self.equipSlots[i - (nStat - self.equipSlots.length - 2)][0], false);
        }
        int cds = (self.gameCanvas.skillTable.size() - 2) / 2;
        int ups = (self.gameCanvas.upgradeTable.size() - 2) / 2;
        self.cellNames = new String[ups][2];
        self.cooldownData = new int[cds][4];
        self.upgradeData = new int[ups][7];
        busy = new boolean[cds];
        for (i = 0; i < cds; i++)
             for (j = 1; j < 4; j++)
             {
            	 self.cooldownData[i][j - 1] = GameCanvas.tableField(self.gameCanvas.skillTable, i, j, 0, null, false);
            	 self.cooldownData[i][3] = 0;
             }
        String[] tmpStr = new String[2];
        for (i = 0; i < ups; i++)
        {
        	self.gameCanvas.tableField(self.gameCanvas.upgradeTable, i, 0, 0, tmpStr, false);
        	self.cellNames[i][0] = tmpStr[0];
             for (j = 1; j < 7; j++)
            	 self.upgradeData[i][j - 1] = self.gameCanvas.tableField(self.gameCanvas.upgradeTable, i, j, 0, null, false);
        	  self.gameCanvas.tableField(self.gameCanvas.upgradeTable, i, 7, 0, tmpStr, false);  
        	 self.cellNames[i][1] = tmpStr[0];
        }

        for (i = 0; i < self.quickSlots.length; i++)
        	self.quickSlots[i] = -1;

        self.gameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, nStat - 2, 0, tmpStr, false);
        String[] sa;
        // The upgrade string holds index^level pairs, so only an even number of parts is applied.
        // Example: "2^3^5^1" sets upgradeData[2][6]=3 and upgradeData[5][6]=1.
        if ((sa = self.gameCanvas.splitString(tmpStr[0], '^')).length  > 1 && sa.length  % 2 == 0)
        	for (i = 0; i < sa.length  / 2; i++)
        		self.upgradeData[Integer.parseInt(sa[i << 1])][6] = Integer.parseInt(sa[ (i << 1) + 1]);

        self.gameCanvas.tableField(self.gameCanvas.playerTable, sceneIndex, nStat - 1, 0, sa, false);
        // Quick slots take up to four skill indices in order. A string without '^' leaves all four
        // at -1.
        if ((sa = self.gameCanvas.splitString(sa[0], '^')).length > 1)
        	for (i = 0; i < sa.length; i++)
        		self.quickSlots[i] = Integer.parseInt(sa[i]);

        self.effectPending2 = false;
        self.state[7] = 0;
        self.state[8] = 0;
        self.setState(self.stats[8], self.stats[9]);
        self.world.parseItemIds(self.world.renderer.shopTable);
    }

    public final void grantReward()
    {
        this.think(0);
    }

    public final void update()
    {
    	WorldMap self = this;

        // Auto-potion only runs at or below 40% HP. Example: with max HP 200 it starts at 80. The
        // item kind compared against is 7, and one entry is listed per stacked unit.
        if (self.attributes[0] <= self.attributes[19] * 40 / 100)
        {
            int i, j;
            // 自动使用药水
            int minPotion = 0;
            int maxPotion = 7;
            Vector vector = new Vector();
            for (i = 0; i < self.slotCount; i++)
            {
                short itemId = self.slots[i][0];
                int kind = self.readItemField(itemId, 1, null);
                if (kind == maxPotion) for (j = 0; j < self.slots[i][1]; j++)
                    vector.addElement(new int[] { i, itemId });
            }

            int[][] avialblePotion = new int[vector.size()][2];
            for (i = 0; i < vector.size(); i++)
                avialblePotion[i] = (int[])vector.elementAt(i);

            int[][] tmp1 = avialblePotion;
            if (tmp1.length != 0)
            {
                // Only the first listed potion is drunk each tick, and only while HP is below max.
                if (self.attributes[0] < self.attributes[19])self.useItem(tmp1[0][0]);

                // The low-stock warning shows once until a kind 7 or 8 item is added again
                // (addItem/addOne clear shopWarned).
                if (tmp1.length <= 5 && !self.shopWarned && tmp1.length <= 5)
                {
                	self.world.renderer.showWarning("药品不足，请及时购买，请注意存档", 1, 8);
                	self.shopWarned = true;
                }
            }
            else if (self.attributes[0] <= 0)
            {
            	self.world.busy = false;
                // With no potions and HP at zero, the first pass shows the game-over box. A later
                // pass after the box has returned a non-zero result unloads the world. The 200 ms
                // sleep and the input reset keep the killing key press from dismissing the box.
                if (self.gameCanvas.boxResult == 0)
                {
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                   self.world.renderer.app.state.clear();
                	self.gameCanvas.showBox(GameCanvas.getLine(self.gameCanvas.texts[4], 15), null, 1, 16);
                }
                else
                {
                	self.world.renderer.app.state.clear();
                	self.world.unloadScene();
                }
                return;
            }
        }

        // A skill leaves cooldown once its timer passes cooldownData[i][0] seconds. Timer ids
        // equal skill indices.
        for (int i = 0; i < busy.length; i++)
            if (busy[i] && Timers.elapsed(i) > self.cooldownData[i][0] * 1000) { busy[i] = false; }

        // idle counter
        if (self.idleCounter > -1)
        {
            self.idleTimer--;
            if (self.idleTimer < 0)
            {
                self.idleCounter = -1;
                self.idleTimer = self.idleLimit;
            }
        }

        // HUD slide state in mode2: 0 means shown, 1 means hidden and 2 means sliding back. After
        // 20 s idle in mode 0, or while the player is near the screen edge, coins drops 4 per tick
        // down to -frameDelay. Mode 2 raises it back 4 per tick to 0 and restarts the idle clock.
        if ( (self.world.mode2 == 0 && System.currentTimeMillis() - self.world.timestamp > 20000) || self.isOutOfView())
{ if (self.world.coins > -self.world.frameDelay)                                       self.world.coins -= 4;
else {self.world.coins = -self.world.frameDelay; self.world.mode2 = 1;
 
if (System.currentTimeMillis() - self.world.timestamp > 20000)   self.world.dirty2 = true;}}
else if (self.world.mode2 == 2){if (self.world.coins < 0)
                                                        self.world.coins += 4;
else {                 self.world.coins = 0;  self.world.mode2 = 0;  self.world.timestamp = System.currentTimeMillis();}}
else if (self.world.mode2 == 1 && !self.isOutOfView() && !self.world.dirty2)            self.world.mode2 = 2;
        

        if (self.selectedCell > 0 && self.selectedCell < self.cellFlags.length)
           if (self.tryOpen(self.selectedCell))  self.notifyListeners();
        
        
        
 // After a hit, canShow stays false for about 20 ticks. applyRepair only acts again once hideTimer
 // is back to -1.
 if (!canShow){ hideTimer ++;           
 if(hideTimer>20){canShow=true;hideTimer=-1;}
          }}


    
    private boolean isOutOfView()
    {
        int y;
        // Near the top (under 50 px) or within frameDelay of the bottom counts as out of view.
        // This also clears dirty2 so the HUD may return later.
        if ((y = this.state[1] + this.world.cameraData[7]) < 50 || y > Main.screenHeight - this.world.frameDelay)
           {this.world.dirty2 = false;return true;}
        else   return false; 
    }
             
    
    
    /**
     * 读走者角色头部信息
     *
     * @param stream    DataInputStream
     */ 
    public final void readHeader(DataInputStream stream)
    {
    	this.state = (short[])GameCanvas.readArray(stream, 0, 2);
    	this.stats = (short[])GameCanvas.readArray(stream, 0, 2);
    	this.overlayFrames = (short[])GameCanvas.readArray(stream, 0, 2);
    }

    public final void load(DataInputStream stream) throws IOException
    {
    	WorldMap self = this;
        // Field order here must match save() exactly, including the superclass part first.
        super.load(stream);
        self.counters = (int[])GameCanvas.readArray(stream, 0, 1);
        self.slotCount = stream.readInt();
        self.slots = new short[self.slotCount][11];
        self.selectedCell = stream.readInt();
        int ivectorsize = stream.readInt();
        System.out.println("321321321+"+self.cellIds.size());
 // cellIds must already exist, so think() must have run on this instance before load().
 self.cellIds.removeAllElements();
        for (int i = 0; i < ivectorsize; i++)
                self.cellIds.addElement(new Integer(stream.readInt()));
        
        for (int i = 0; i < self.slots.length; i++)
        	self.slots[i] = (short[])GameCanvas.readArray(stream, 0, 2);
        for (int i = 0; i < self.equipSlots.length; i++)
        {
        	self.equipSlots[i] = (short[])GameCanvas.readArray(stream, 0, 2);
        	 // Equip rows carry their bonus columns from index 4. Only non-zero entries trigger
        	 // the itemTable write for that item.
        	 for (int j = 0; j < 6; j++)
        		 if (self.equipSlots[i][j + 5 - 1] != 0)
                {
        			self.gameCanvas.tableField(self.world.renderer.itemTable, self.equipSlots[i][0], i + 4, 
        		      self.gameCanvas.tableField(self.world.renderer.itemTable, self.equipSlots[i][0], i + 4, 0, null, false), null, true);
                }
        }

        for (int i = 0; i < self.upgradeData.length; i++)
        	self.upgradeData[i] = (int[])GameCanvas.readArray(stream, 0, 1);

        for (int i = 0; i < self.cooldownData.length; i++)
        	self.cooldownData[i] = (int[])GameCanvas.readArray(stream, 0, 1);
    
        // busy is static, so loading replaces the cooldown flags shared by every instance.
        busy = (boolean[])GameCanvas.readArray(stream, 0, 4);
        self.quickSlots = (int[])GameCanvas.readArray(stream, 0, 1);
    }

    public final void save(DataOutputStream stream) throws IOException
    {
    	WorldMap self = this;
        // Written in the same order load() reads: base, counters, slot count, selected cell, cell
        // ids, bag, equipment, upgrades, cooldowns, busy flags, quick slots.
        super.save(stream);
        GameCanvas.writeArray(stream, self.counters, 1);
        stream.writeInt(self.slotCount);
        stream.writeInt(self.selectedCell);

        stream.writeInt(self.cellIds.size());
         for (int i = 0; i < self.cellIds.size(); i++)
            stream.writeInt( ( ( (Integer)self.cellIds.elementAt(i)).intValue()));

        for (int i = 0; i < self.slots.length; i++)
            GameCanvas.writeArray(stream, self.slots[i], 2);
        for (int i = 0; i < self.equipSlots.length; i++)
            GameCanvas.writeArray(stream, self.equipSlots[i], 2);

       
        for (int i = 0; i < self.upgradeData.length; i++)
            GameCanvas.writeArray(stream, self.upgradeData[i], 1);

        for (int i = 0; i < self.cooldownData.length; i++)
            GameCanvas.writeArray(stream, self.cooldownData[i], 1);
        GameCanvas.writeArray(stream, busy, 4);

        GameCanvas.writeArray(stream, self.quickSlots, 1);
    }


    public final int summonMinions(int index)
    {
        return this.attributes[index];
    }

    // 加值
    public final void addStat(int value, int statIndex)
    {
        setStat(value, statIndex, false);
    }

    private void setStat(int value, int statIndex, boolean replace)
    {
        // Once level (11) reaches 99, any change to experience (4) or level (11) only zeroes
        // experience and returns. This stops both the level-up loop and further level gains.
        if ( (statIndex == 4 || statIndex == 11) && this.attributes[11] >= 99)
        	{
        	this.attributes[4] = 0;
  return;}
        if (replace)
            this.attributes[statIndex] = value;
        else
            this.attributes[statIndex] += value;
        
        WorldMap self;
        switch (statIndex)
        {
            case 0:case 19: //HP上升
                if (this.attributes[0] > this.attributes[19])
                      this.attributes[0] = this.attributes[19];
                break;
            case 1:case  20:
                if (this.attributes[1] > this.attributes[20])
                	   this.attributes[1] = this.attributes[20];
                break;
            case 4: //升级
                // Spends experience on as many levels as it covers, re-reading the price after
                // each one because the price grows with level. Example: 250 exp with prices 100
                // then 120 gives two levels and 30 exp left. The level is raised through
                // setStat(…, 11), which also runs the level-up block below.
                while (this.attributes[4] > 0 && this.attributes[4] >= this.priceFor(this.attributes[11]))
                {
                    this.attributes[4] -= this.priceFor(this.attributes[11]);
                    int attr = 11; int add = 1; self = this; self.setStat(add, attr, false);
                }
                break;
            case 5:
                // Attribute 5 fans out: each point adds 15 to max HP (19), 15 to HP (0) and 1 to
                // attribute 3. Example: +2 gives +30, +30, +2.
                int attr1 = 19; int add1 = value * 15; self = this; self.setStat(add1, attr1, false);
                int attr2 = 0;     int add2 = value * 15;  self = this;      self.setStat(add2, attr2, false);
                int attr3 = 3; int add3 = value;  self = this;   self.setStat(add3, attr3, false);
                break;
            case 6:
                // Attribute 6 gives twice its value to both 13 and 12. A shift by 1 doubles, so +3
                // becomes +6 each.
                int attr11 = 13; int add11 = value << 1; self = this;self.setStat(add11, attr11, false);
                int attr22 = 12; int add22 = value << 1;   self = this; self.setStat(add22, attr22, false);
                break;
            case 7:
                // Attribute 7 gives twice its value to 2, to max HP (19) and to HP (0).
                int attr111 = 2; int add111 = value << 1; self = this; self.setStat(add111, attr111, false);
                int attr222 = 19; int add222 = value << 1; self = this; self.setStat(add222, attr222, false);
                int attr333 = 0; int add333 = value << 1; self = this;  self.setStat(add333, attr333, false);
                break;
            case 8:
                // Attribute 8 gives five times its value to max mana (20) and to mana (1).
                int attr1111 = 20; int add1111 = value * 5; self = this;  self.setStat(add1111, attr1111, false);
                int attr2222 = 1; int add2222 = value * 5; self = this;  self.setStat(add2222, attr2222, false);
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

                this.attributes[21] = this.priceFor(this.attributes[11]);
                this.attributes[0] = this.attributes[19];
                this.attributes[1] = this.attributes[20];

                this.attributes[22] = 0;

                // The level-up effect is only queued when world state 0 is not 13. The loop below
                // then forces up to ten redraws 20 ms apart while it plays; draw() clears the flag
                // once state[7] counts back to zero.
                if (this.world.statValue(0, 0, false) != 13) 
                	this.effectPending2 = true;
                this.state[7]++;

                for (int i = 0; value > 0 && i < 10; i++)
                {
                	if (!this.effectPending2) 
                		break;
                	this.world.alpha = 127;
                	this.gameCanvas.refresh();
                    Main.sleep(20);
                }

                break;
        }

        // 属性变化动画
        if (statIndex == 18)
        {
            if (value == 2)
                this.setState(this.stats[8], 7);

           else if (value == 1)
                this.setState(this.stats[8], 0);
        }
    }

    public final int upgradeCost(int index)
    {
        // Example: upgrade level 2 costs 1000 + 500*2 = 2000.
        return 1000 + 500 * upgradeData[index][6];
    }

    private int priceFor(int level)
    {
        int i = 0;
        if (level == 0) level = 1;
         // Level 0 is treated as level 1, so the table row never goes negative. Example: level 3
         // reads expTable row 2, then adds 100 + 2*10 = 120 to that value.
         i = this.gameCanvas.tableField(this.gameCanvas.expTable, level - 1, 0, 0, null, false) + 100 + (level - 1) * 10;
        return i;
    }


    public final void prepareAll()
    {
        for (int i = 0; i < 5; i++)
        	Timers.start(i);
    }

    public final void finishAll()
    {
        for (int i = 0; i < 5; i++)
        	Timers.resume(i);
    }
    
    public final void tickAll()
    {
        for (int i = 0; i < 5; i++)
        	Timers.pause(i);
    }

    // 读档后重新开始计时
    public final void restore()
    {
        this.prepareAll();
    }

    // 停止移动并站立（飞行中保持飞行动画）
    public final void stopMoving()
    {
        this.landingPending = false;
        if (this.stats[9] != 7)
            this.setState(this.stats[8], 0);
    }

    public final void clearPath()
    {
        this.path = new Vector();
        this.pathIndex = 0;
    }

    // 卸载场景时释放精灵
    public final void dispose()
    {
        this.animations = null;
        this.overlayFrames = null;
    }
    
    public final void clearFlag(int cell, int kind)
    {
    	WorldMap self = this;
        int size;
        // Only kind 0 resets a counter. The counter index comes from column 1 of the questTable row,
        // and the reset happens only when that cell requires a positive count (column 2).
        if (kind==0)
             if ((size = self.gameCanvas.tableField(self.gameCanvas.questTable, cell, 2, 0, null, false)) > 0) 
             {self.counters[self.gameCanvas.tableField(self.gameCanvas.questTable, cell, 1, 0, null, false)] = 0;}
    }
    
    public final void spawnNearby(int cell, int kind, int visible, int mode)
    {
        // Kind 2 never moves the selection.
        if (mode == 0 && kind != 2){ selectedCell = cell; }
        if (visible != 0)
        {
            if (mode == 0)
            {
                boolean hasID = false;
                for (int i = 0; i < this.cellIds.size(); i++)
                    if (cell == ( (Integer)this.cellIds.elementAt(i)).intValue())
                            hasID = true;
                
                	if (!hasID) this.cellIds.addElement(new Integer(cell));
                
                	// Negative flags are reset to 0 before bits are combined, so a negative byte
                	// cannot leave stray high bits set.
                	if (this.cellFlags[cell][0] < 0)this.cellFlags[cell][0] = 0;
                // Bit layout of cellFlags[cell][0]: bit 0 visited (isVisited), bit 1 locked
                // (isLocked), bit 2 blocks tryOpen. visible is shifted into the bit named by kind.
                this.cellFlags[cell][0] |= visible << kind;
            }
        }
        else
        {
        	if (mode == 0)
            {
                if (this.cellFlags[cell][0] < 0)
                     this.cellFlags[cell][0] = 0;

                this.cellFlags[cell][0] &= ~ (1 << kind);
            }
        }

        this.notifyListeners();
    }

    public final void setCellOffset(int cell, int x, int y, int mode)
    {
    	if (mode == 0)
        {
        	this.cellFlags[cell][1] = (byte)x;
        	this.cellFlags[cell][2] = (byte)y;
        }
    	this.notifyListeners();
    }

    public final void notifyListeners()
    {
        for (int i = 0; i < this.world.entities.size(); i++)
        {
            this.world.entities.elementAt(i);
            if (this.selectedCell != -1)this.world.statValue(2, 0, false);
         }
    }

    private boolean tryOpen(int cell)
    {
        // A cell is only re-evaluated while visited and bit 2 is clear. Bit 1 is flipped only when
        // the requirement result differs from it, so a cell that stays met or unmet does nothing.
        if (isVisited(cell , cellFlags) && (this.cellFlags[cell][0] >> 2&1) == 0)
        {
        	Vector tmpvector = this.world.renderer.questTable;
        	int cellindex = cell;
        	WorldMap self = this;
        	int counterkind = this.gameCanvas.tableField(tmpvector, cellindex, 1, 0, null, false);
            
        	int counter = this.gameCanvas.tableField(tmpvector, cellindex, 2, 0, null, false);
        	
            int require_kind = this.gameCanvas.tableField(tmpvector, cellindex, 3, 0, null, false);
            int require_num = this.gameCanvas.tableField(tmpvector, cellindex, 4, 0, null, false);
            
            if ( ( (counterkind != -1 || require_kind != -1) && (counter != 0 || require_num != 0)))
                if (meetsRequirements(cell, this.world.renderer.questTable) != isLocked(cell, this.cellFlags)){
                this.spawnNearby(cell, 1, (meetsRequirements(cell, this.world.renderer.questTable)) ? 1 : 0, 0);
                if ((meetsRequirements(cell, this.world.renderer.questTable))){
                    int i;
                    // Queues one type-14 actor per command from index 1 upward. World state 13 is
                    // only set when something was queued.
                    for (i = 1; i < this.world.commands.length; i++)
                    {   Actor actor = new Actor(i, 14, this.world.cellValue( -1, i, 0, false), null, false);
                        this.world.pendingEvents.addElement(actor); }
                    if (this.world.pendingEvents.size() > 0)
                        this.world.statValue(0, 13, true);

                    if (this.world.selected == 0)
                        this.world.selected = -1;
                }
                return true;
            }
      }

        // A selection of 0 is consumed here even when no cell opened, so the queued commands run
        // once.
        if (this.world.selected == 0)
        {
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


    public static boolean isVisited(int cell, byte[][] flag)
    {
        if ( (flag[cell][0] & 1) != 0)  return true;
        return false;
    }

    public static boolean isLocked(int cell, byte[][] flag)
    {
        if ( ( (flag[cell][0] >> 1) & 1) != 0) return true;
        return false;
    }

    public final String[]getCellText(int cell)
    {
        String[] result = new String[] { "" };
        StringBuffer senceName = new StringBuffer();
        StringBuffer senceDesc = new StringBuffer();
        this.gameCanvas.tableField(this.gameCanvas.questTable, cell, 0, 0, result, false);
        for (int i = 0; i < result.length; i++)
            senceName.append(result[i]);

        this.gameCanvas.tableField(this.gameCanvas.questTable, cell, 5, 0, result, false);
        for (int i = 0; i < result.length; i++)
            senceDesc.append(result[i]);

        String[] s = new String[2];
        s[0] = senceName.toString();
        s[1] = senceDesc.toString();
        return s;
    }

    public final int getCellCost(int cell)
    {
        return this.gameCanvas.tableField(this.gameCanvas.questTable, cell, 6, 0, null, false);
    }

    
    private boolean meetsRequirements(int cell, Vector data)
    {
        boolean ok1 = false;
        boolean ok2 = false;

        int counterKind = this.gameCanvas.tableField(data, cell, 1, 0, null, false);
        int counter1 = this.gameCanvas.tableField(data, cell, 2, 0, null, false);
        int counterKind2 = this.gameCanvas.tableField(data, cell, 3, 0, null, false);
        int counterValue = this.gameCanvas.tableField(data, cell, 4, 0, null, false);

        // Both parts must hold. A negative kind leaves its flag false, so a cell whose item kind
        // or counter kind is -1 is never met here. Items are summed across all stacks of that id.
        if (counterKind2 >= 0)
        {
            int lEventKind = counterKind2; WorldMap self = this;
            int total = 0;
            for (int i = 0; i < self.slotCount; i++)
                if (self.slots[i][0] == lEventKind)
                    total += self.slots[i][1];

            if (total >= counterValue)
                ok1 = true;
        }

        if (counterKind >= 0)
        {int lEventKind = counterKind;  WorldMap self = this; if (self.counters[lEventKind] >= counter1) ok2 = true;}

        if (ok1 && ok2)  return true;
        return false;
    }


    // 把空格后面的物品往前移
    public final void compact()
    {
        int i = 0;
        int j = 0;

        // Moves every non-empty stack forward over empty slots, keeping their order. j scans ahead
        // for the next filled slot and swaps it into position i; the loop ends once j runs past
        // slotCount.
        for (int k = 0; k < this.slotCount && j < this.slotCount; k = i)
        {
            if (this.slots[k][1] == 0)
            {
                boolean found;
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
        // A slot counts as free when its item id is 0, while compact() looks at the count column.
        for (int i = 0; i < this.slotCount; i++)
            if (this.slots[i][0] == 0)
                return false;

        return true;
    }

    // 空格
    public final int countEmpty()
    {
        int count = 0;
        for (int i = 0; i < this.slotCount; i++)
            if (this.slots[i][0] == 0)
                count++;

        return count;
    }

    private void clearIfEmpty(int index)
    {
        if (index == -1)
            return;

        // A slot whose count is zero or below is cleared in full, so no item id stays behind with
        // no items.
        if (this.slots[index][1] <= 0)
        {
        	for (int i = 0; i < this.slots[index].length; i++)
        		this.slots[index][i] = 0;
        }
    }

    private void reduceCount(int index, int n)
    {
        if (index == -1)
            return;
        this.slots[index][1] -= n;
        // Only an exact zero clears the slot. A larger n leaves a negative count.
        if (this.slots[index][1] == 0)
            for (int i = 0; i < this.slots[index].length; i++)
            	this.slots[index][i] = 0;
    }

    // 找物品所在格
    public final int findSlot(int index)
    {
        int result = -1;
        for (int i = 0; i < this.slotCount; i++)
            if (this.slots[i][0] == index)
            {
                result = i;
                break;
            }
        return result;
    }
    
    public final boolean addItem(short arg1, short arg2, short arg3, short arg4, short arg5, short arg6, short arg7, short arg8, short arg9, short arg10)
    {
        // Adding a kind 7 or 8 item re-arms the low-potion warning.
        if (getItemKind(arg1) == 7 || getItemKind(arg1) == 8)
            this.shopWarned = false;
        // When no slot has id 0 the bag grows by one, so the search below finds a free slot.
        if (isFull())
        {
            this.slotCount++;
            short[][] slots = new short[this.slots.length + 1][11];
            System.arraycopy(this.slots, 0, slots, 0, this.slots.length);
            this.slots = slots;
        }

        // 同类项
        int itemCount = this.findStack(arg1);
        // 新物品
        if (itemCount == -1)
        {
            for (int i = 0; i < this.slotCount; i++)
            {
                if (this.slots[i][0] == 0)
                {
                    this.slots[i][0] = arg1;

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

        // An existing stack with room just gains one. The extra fields are ignored for stacked
        // items.
        this.slots[itemCount][1]++;

        return true;
    }

     public final boolean addOne(int itemId, int value)
    {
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
        int[][] indexList = new int[this.slotCount][2];
        int k = 0;
        WorldMap self = this;
        int total = consumeNum;
        for (int i = 0; i < self.slotCount; i++)
        {
            if (self.slots[i][0] == itemId)
            {
                indexList[k][0] = i;
                indexList[k][1] = self.slots[i][1];
                k++;
            }
        }

        int[][] indexListarray = indexList;

        // The sign of consumeNum is ignored. Stacks are drained in slot order until the total is
        // used up; later matches get 0 removed.
        total = Math.abs(total);

        for (int i = 0; i < indexListarray.length; i++)
        {if (indexListarray[i][1] >= total)
            {
                this.reduceCount(indexListarray[i][0], total);
                total -= total;
            }
            else{this.reduceCount(indexListarray[i][0], indexListarray[i][1]);  total -= indexListarray[i][1];}
        }
    }
    // 找到同类
    private int findStack(int itemId)
    {
        int itemCount = -1;

        for (int i = 0; i < this.slotCount; i++)
            if (this.getItemKind(itemId) == 7 || this.getItemKind(itemId) == 8)  
            {
	         if (this.slots[i][0] == itemId && this.slots[i][1] < 99)
                    return i;
            }
            //其它物品只能放9个
            else  {
            	 if (this.slots[i][0] == itemId && this.slots[i][1] < 9)
                      return i;
            }

        return itemCount;
    }

    // 物品数字属性
    public final int getItemKind(int itemId)
    {
        return this.gameCanvas.tableField(this.world.renderer.itemTable, itemId, 1, 0, null, false);
    }

    // 物品文字属性
    public final String getItemName(int itemId)
    {
        String strs[] = new String[] { "" };
        this.gameCanvas.tableField(this.world.renderer.itemTable, itemId, 0, 0, strs, false);
        return strs[0];
    }

    public final int readItemField(int itemId, int column, String[] out)
    {
        return this.gameCanvas.tableField(this.world.renderer.itemTable, itemId, column, 0, out, false);
    }

    public final String getItemLabel(int index)
    {
        StringBuffer result = new StringBuffer();
        String[] fnums = new String[] { "" };
        this.readItemField(index, 0, fnums);
        result.append(fnums[0]);
        result.append('|');
        fnums[0] = "";
        this.readItemField(index, 10, fnums);
        result.append(fnums[0]);
        return result.toString().trim();
    }

    
    
    public final void useItem(int bagIndex)
    {
        // Using an item adds its column 3 to HP and column 4 to mana. The slot is cleared when the
        // last one is used.
        if (this.slots[bagIndex][1] > 0)
        {WorldMap self;
        	self = this; self.setStat(readItemField(this.slots[bagIndex][0], 3, null), 0, false);
        	self = this; self.setStat(readItemField(this.slots[bagIndex][0], 4, null), 1, false);
        
        	this.slots[bagIndex][1]--;
            if (this.slots[bagIndex][1] > 0)
                return;
        }

        this.clearIfEmpty(bagIndex);
    }

    // 结合entry名
    // 第一位是属性;第2位是索引
    public final int toCategory(int arg0, int arg1)
    {
        // Maps item kind to the equipment slot it occupies. Kinds 9 and 10 choose by the item's
        // column 2. Any unlisted kind maps to 0.
        int result = 0;
        switch (arg0)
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
            	result = 6;
                break;
            case 6:
            	result = 5;
                break;
            case 9:
            case 10:
                switch (this.readItemField(this.slots[arg1][0], 2, null))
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
    public final void swapSlot(int a, int b)
    {
        // Stats are removed for the old item and added for the new one before any data moves. The
        // ids read here are still the pre-swap ones.
        if (b < 0 || b >= this.slotCount)
            return;
        // 恢复属性
        this.applyItemStats(this.equipSlots[a][0], true);
        this.applyItemBonus(this.equipSlots, a, true);
        // 应用新属性
        this.applyItemStats(this.slots[b][0], false);
        this.applyItemBonus(this.slots, b, false);
        // 易位

        if (this.slots[b][1] <= 1)
        {
            // 0=解除
            if (this.equipSlots[a][0] == 0)
                this.slots[b][1] = 0;

            // 物品id
            short itemId = this.slots[b][0];
            this.slots[b][0] = this.equipSlots[a][0];
            this.equipSlots[a][0] = itemId;
            // mana/stackcount值
            short mana = this.slots[b][2];
            this.slots[b][2] = this.equipSlots[a][1];
            this.equipSlots[a][1] = mana;

            for (int i = 0; i < 8; i++)
            {
                short cfg = this.slots[b][i + 3];
                // Equipment rows sit one column lower than bag rows. Bag column i+3 pairs with
                // equip column i+2, just as bag column 2 pairs with equip column 1 above. Keep
                // both sides of this swap using the same offset.
                this.slots[b][i + 3] = this.equipSlots[a][i + 3 - 1];
                this.equipSlots[a][i + 3 - 1] = cfg;
            }
        }
        else
        {
            this.slots[b][1]--;
            // 把原来的装备放回背包
            if (this.equipSlots[a][0] != 0)
            {
                this.addItem(this.equipSlots[a][0], this.equipSlots[a][1],
                        		this.equipSlots[a][2], this.equipSlots[a][3], this.equipSlots[a][4],
                        		this.equipSlots[a][5], this.equipSlots[a][6], this.equipSlots[a][7],
                        		this.equipSlots[a][8], this.equipSlots[a][9]);
            }
            this.equipSlots[a][0] = this.slots[b][0];

            this.equipSlots[a][1] = this.slots[b][2];

            for (int i = 0; i < 8; i++)
            {
                short cfg = this.slots[b][i + 3];
                // Same one-column offset between bag and equipment rows as in the swap branch
                // above.
                this.slots[b][i + 3] = this.equipSlots[a][i + 3 - 1];
                this.equipSlots[a][i + 3 - 1] = cfg;
            }
        }

        // Slot 6 drives the character frames (see getEquipVariant), so the animation is refreshed.
        if (a == 6)
        {
            this.setState(this.stats[8], this.stats[9]);
        }
    }

    // 卸下装备
    public final void unequip(int index)
    {
        this.applyItemStats(this.equipSlots[index][0], true);

        this.applyItemBonus(this.equipSlots, index, true);

        // Slots 7 and 8 are cleared without returning the item to the bag.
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
        int[] bonuses = new int[6];
        for (int i = 3, j = 0; i < 9; i++, j++)
            bonuses[j] = this.readItemField(this.equipSlots[idx][0], i, null);
        return bonuses;
    }

    public final int[] getBonusDiff(int arg0, int arg1)
    {
        // Kinds 7, 8 and 12 have no equipment to compare against.
        if (this.getItemKind(arg0) == 7 || this.getItemKind(arg0) == 8 || this.getItemKind(arg0) == 12) return null;

        // get appropriate equip
        int[] cur = this.getEquipBonuses(this.toCategory(this.getItemKind(arg0), arg1));
        // 同类型的两个加成差别
        int[] diffs = new int[6];
        for (int i = 3, j = 0; i < 9; i++, j++)
            diffs[j] = this.readItemField(arg0, i, null) - cur[j];
        return diffs;
    }

    
    public final int sellItem(int index)
    {
        this.applyItemStats(this.equipSlots[index][0], true);

        // Selling returns one seventh of the column 9 value as attribute 10. Example: 700 gives
        // 100.
        int price = this.readItemField(this.equipSlots[index][0], 9, null) / 7;
        int attr = 10; WorldMap self = this; self.setStat(price, attr, false);
        this.applyItemBonus(this.equipSlots, index, true);
        for (int i = 0; i < this.equipSlots[index].length; i++)
        	this.equipSlots[index][i] = 0;
        return price;
    }

    public final int discardItem(int index)
    {
    	int price = readItemField(this.slots[index][0], 9, null) / 7;
    	int attr = 10; WorldMap self = this; self.setStat(price, attr, false);
        this.slots[index][1]--;
        this.clearIfEmpty(index);

        return price;
    }

    // 格内附加属性;装备栏的数据比背包少一位
    private void applyItemBonus(short[][] list, int index, boolean remove)
    {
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
        if (itemId > 0)
        {
            if (remove)
            {
                // Kinds 15 and up carry no base stats. Adding raises both max and current HP and
                // mana, while removing lowers only the maxima; setStat then clamps current values
                // down.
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
    public final void onTick(int key, boolean moved)
    {
        // While flying (animation 7), the skill keys and key 12 are swallowed.
        if (this.stats[9] == 7 && (Main.current.state.checkCell(12) || Main.current.state.checkCell(1)
                || Main.current.state.checkCell(3) || Main.current.state.checkCell(5)
                || Main.current.state.checkCell(7) || Main.current.state.checkCell(9)))
        {
            this.world.renderer.app.state.clear();
            return;
        }

        if (!Main.current.state.hasActive())
        {
            this.landingPending = false;
            if (this.stats[9] != 7 && moved && this.stats[9] != 0)
            {
                this.setState(this.stats[8], 0);
                return;
            }
        }
        else if (this.stats[9] != 9)
        {
            int direction = -1;
            if (Main.current.state.checkCell(0))
                this.world.renderer.app.state.clear();

            if (!Main.current.state.isActive(5) && !Main.current.state.isActive(12))
            {
                if (!Main.current.state.checkCell(1) && !Main.current.state.checkCell(3)
                        && !Main.current.state.checkCell(7) && !Main.current.state.checkCell(9))
                {
                    if (Main.current.state.checkCell(10))
                        this.world.renderer.app.state.clear();
                    else if (Main.current.state.checkCell(11))
                    {
                        // A running scene script blocks flight.
                        if (this.world.label != null && !this.world.label.equals(""))
                            this.gameCanvas.showBox("\u7531\u4e8e\u5267\u60c5\u9700\u8981\uff0c\u6b64\u573a\u666f\u4e0d\u80fd\u98de\u884c", null, 1, 8);
                        else if (this.attributes[18] != 0)
                        {
                            // Key 11 toggles flight: state 2 goes to 1, any other non-zero state
                            // goes to 2.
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
                    if (Main.current.state.checkCell(1))
                        skill = this.quickSlots[0];
                    else if (Main.current.state.checkCell(3))
                        skill = this.quickSlots[1];
                    else if (Main.current.state.checkCell(7))
                        skill = this.quickSlots[2];
                    else if (Main.current.state.checkCell(9))
                        skill = this.quickSlots[3];

                    // Only skills 0..3 can be cast, and only once unlocked (column 3 set by
                    // markUnlocked).
                    if (skill >= 0 && skill <= 3)
                    {
                        this.world.renderer.app.state.clear();
                        if (this.cooldownData[skill][3] > 0)
                        {
                            if (!busy[skill])
                            {
                                int cost;
                                // Cost is column 1 times whole hundreds of max mana. Example: max
                                // mana 250 gives cost*2; below 100 the cost is 0.
                                if ((cost = this.cooldownData[skill][1] * (this.attributes[20] / 100)) <= this.attributes[1])
                                {
                                    this.setStat(-cost, 1, false);
                                    Timers.start(skill);
                                    busy[skill] = true;
                                    switch (skill)
                                    {
                                        case 0:
                                            this.lastChoice = (byte)skill;
                                            this.setState(this.stats[8], 8);
                                            this.world.summonActive = true;
                                            this.world.busy = true;
                                            this.world.forced = true;
                                            this.world.jumpTarget = 4;
                                            break;
                                        case 1:
                                            this.setState(this.stats[8], 8);
                                            this.lastChoice = (byte)skill;
                                            break;
                                        case 2:
                                            this.setState(this.stats[8], 8);
                                            this.lastChoice = (byte)skill;
                                            break;
                                        case 3:
                                            this.setState(this.stats[8], 8);
                                            this.lastChoice = (byte)skill;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Input stays disabled until the cast animation passes state 8
                                    // (update sets enabled when stats[9] > 8).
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

                    // Any skill press or attack toggles the HUD between hidden and sliding back.
                    if (this.world.mode2 == 1)
                        this.world.mode2 = 2;
                    else
                    {
                        this.world.mode2 = 1;
                        this.world.timestamp = System.currentTimeMillis();
                    }
                }
            }
            else
            {
                // 攻击
                this.actionTicks = 0;
                this.setState(this.stats[8], 2);
                this.actionCount++;
                if (this.world.mode2 == 1)
                    this.world.mode2 = 2;
                else
                {
                    this.world.mode2 = 1;
                    this.world.timestamp = System.currentTimeMillis();
                }
            }

            if (direction >= 0 && (this.stats[9] != 2 || this.stats[9] != 5))
            {
                if (direction != this.lastAction && this.stats[9] == 1)
                {
                    this.lastAction = direction;
                    this.setState(direction, 0);
                }

                if (this.attributes[18] != 2)
                {
                    if (this.stats[9] == 0)
                    {
                        // Starting to walk resets the frame to 1 and marks the screen dirty.
                        this.setState(direction, 1);
                        this.state[9] = 1;
                        this.world.alpha |= 5;
                        return;
                    }
                }
                else if (this.state[9] == this.animations[this.state[5]].length - 1)
                {
                    this.setState(direction, 7);
                    this.landingPending = true;
                    this.state[9] = 1;
                    this.world.alpha |= 5;
                }
            }
        }
    }

    // 6号装备在表中的序号
    public final int getEquipVariant()
    {
        for (int i = 0; i < this.frameTable.length; i++)
            if (this.equipSlots[6][0] == this.frameTable[i])
                return i % 4;
        return 0;
    }

    public final int getFlightState()
    {
        return this.attributes[18];
    }
    
    public final void startFlight(int attr)
    {
        // Leaving flight mode 2 drops any pending landing.
        if (attr != 2 && this.landingPending)
            this.landingPending = false;
        this.setStat(attr, 18, true);
    }

    public final void markUnlocked(int idx, boolean flag)
    {
    	this.cooldownData[idx][3] = 1;
    }

    // 第1位是index
    public final void upgrade(int index)
    {
        // An upgrade stops at level 5. Each level adds the six stored amounts to the max and
        // current HP and mana and to stats 3, 13, 12 and 2.
        if (this.upgradeData[index][6] < 5)
        {
            this.upgradeData[index][6]++;
            int statIndex = 0;int amount = upgradeData[index][0];
            WorldMap self = this;self.setStat(amount, 19, false);self.setStat(amount, 0, false);
            statIndex = 1;amount = upgradeData[index][1];self.setStat(amount, 20, false);self.setStat(amount, 1, false);
            statIndex = 3;amount = upgradeData[index][2];self.setStat(amount, 3, false);
            statIndex = 13;amount = upgradeData[index][3];self.setStat(amount, 13, false);
            statIndex = 12;amount = upgradeData[index][4];self.setStat(amount, 12, false);
            statIndex = 2;amount = upgradeData[index][5];self.setStat(amount, 2, false);
        }
        else
        	System.out.println(" 已经达到最高级别 ");
    }

    public final void paintHud(Graphics g)
    {
    	WorldMap self = this;
        if (self.gameCanvas.hudSprites == null) return;
         int offx = Main.screenWidth / 2;
        // 药盒
        self.gameCanvas.drawVectorSprite(g, self.gameCanvas.hudSprites,
                offx , Main.screenHeight - self.world.coins - 20, 14, -1);
        // 快捷键
        offx = 0;

        for (int i = 0; i < self.quickSlots.length; i++)
        {
            // Empty or locked quick slots are skipped but still take their icon position.
            if (self.quickSlots[i] == -1 || self.cooldownData[self.quickSlots[i]][3] == 0){}
            else{
            self.gameCanvas.drawVectorSprite(g, self.gameCanvas.hudSprites, self.world.iconX[offx * 2], Main.screenHeight - 19 - self.world.coins, 20, self.quickSlots[i] + 17 );
          
            if (busy[self.quickSlots[i]])
            {
                g.setColor(0x000000);
                int cnt = self.world.iconX[offx * 2] - 7;
                int h = Main.screenHeight - 19 - self.world.coins - 7;
                g.setClip(cnt, h - self.world.coins, 14, 14);

                // The black cover slides down as the cooldown runs. Example: halfway through, it
                // starts 7 px lower within the 14 px icon.
                g.fillRect(cnt, h + (int)( (14) * Timers.elapsed(self.quickSlots[i]) /
                		 (self.cooldownData[self.quickSlots[i]][0] * 1000)) -
                       self.world.coins, 14, 14);
                g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
            }
            }
            offx++;
        }

        //-- 血
       
        self.gameCanvas.drawVectorSprite(g, self.gameCanvas.hudSprites, 51, 0+self.world.coins+20, 30, 0);
        // Bar length is the armor span times the fill ratio over 4 px per segment. Example: span
        // 80 at half HP gives 10 steps. HP and mana draw one extra segment, so an empty bar still
        // shows one.
        int steps =  ( (self.world.armors[2] - self.world.armors[0])*self.attributes[0] / 
           	 (self.attributes[19] * 4));
        for (int mm = 0; mm < steps+1; mm++)
          self.gameCanvas.drawVectorSprite(g, self.gameCanvas.hudSprites, 47 + ( (mm+1) << 2), 0+self.world.coins+7, 30, 1);
 
      
        // 法力
        steps =  (self.world.armors[2] - self.world.armors[0])*self.attributes[1] /  (self.attributes[20] * 4);
        for (int mm = 0; mm < steps+1; mm++)
         self.gameCanvas.drawVectorSprite(g, self.gameCanvas.hudSprites, 47 + ( (mm+1) << 2), 0+self.world.coins+12, 30, 2);
         // 经验
        steps = (self.world.armors[2] - self.world.armors[0] + 1)*self.attributes[4] /   (self.attributes[21] * 4);
        for (int mm = 0; mm < steps; mm++)
            self.gameCanvas.drawVectorSprite(g, self.gameCanvas.hudSprites, 47 + ( (mm+1) << 2), 0+self.world.coins+17, 30, 3);
    }  	
    

    // direction=方向;animIndex=动画
    public final void setState(int direction, int animIndex)
    {
        if (this.prevState != animIndex)
        {
            if (this.prevState == 7)
                this.landingPending = false;
        }
        // Any direction above 3 is replaced by a random one of the four.
        if (direction > 3)    direction = RandomUtil.nextBelow(4);
        this.state[3] = 0;
        this.prevState = this.stats[9];
        this.stats[8] = (byte)direction;
        this.stats[9] = (byte)animIndex;
        if (this.prevState != this.stats[9] && this.world.completed) 
        	{this.selected = true;} 
        else this.selected = false;

        if (this.animations == null)
        {this.state[5] = -1;    return;}

        this.state[9] = 0;
        int idx = this.stats[9];

        // Frames are grouped four per animation, one per direction. Attack cycles through three
        // groups by actionCount%3, death uses only two directions, and animations above 6 sit two
        // frames lower.
        if (this.stats[9] == 2)
            this.state[5] = (short) (this.stats[8] + 4  * (idx + actionCount % 3));

        else if (this.stats[9] == 6) 
            this.state[5] = (short) (this.stats[8] % 2 + idx*4);
        else if (this.stats[9] > 6)
          this.state[5] = (short) (this.stats[8] + idx * 4 - 2);
        else this.state[5] = (short) (this.stats[8] + idx*4);
        this.updateCollisionBox(this.state[5], this.state[9]);
    }

    
    public final boolean update(int i)
    {
    	boolean changed = false;
        int type = this.getType();
        boolean finished = false;

        if (this.state[5] >= 0 && this.animations != null)
        {
            // step is the frame hold time. Below 2, the animation advances every tick.
            int step = (this.flags & 0x0f) * this.moveSpeed;

            // 动画帧

            if (step < 2 || this.state[3] % step == 0)
            {
                this.state[3] = 0;
                int count = this.animations[this.state[5]].length;

                if (this.state[9] + 1 < count)
                    this.state[9]++;
    else {finished = true;   this.state[9] = 0;}
                this.updateCollisionBox(this.state[5], this.state[9]);
                this.world.alpha |= 5;
                changed = true;
            }

            // 动画结束
            this.animDone = finished;

            // 层动画
            int overlayStep = (this.overlayTimer & 0x0f) * this.overlaySpeed;
            if (this.overlayFrames != null && (overlayStep < 2 || this.state[4] % overlayStep == 0))
            {
                this.state[4] = 0;
                int count = this.overlayFrames.length;

                if (this.stats[17] + 1 < count)
                    this.stats[17]++;
else  
                	this.stats[17] = 0;
                this.world.alpha |= 5;
            }
            // 施法保护
            if (this.stats[9] != 2)
            {
                this.actionTicks++;
                // If no attack comes within three frame periods, the attack combo restarts at its
                // first group.
                if (this.actionTicks >= step * 3)
                {this.actionTicks = 0; this.actionCount = 0;}
            }
        }

        
        if (this.stats[9] > 8)
        	this.enabled = true;

        int a; int a1;
        short[] ret;
        Creature target;
        switch (this.stats[9])
        {
        case 0:// 站立
            if (finished && this.stats[4] > 0)
                this.setState(this.stats[8], 9);
            break;
        case 1:// 行走

            if (this.animations != null)
            {
            	a = this.state[1];
            	int range = this.getAttackRange();
                ret = this.world.projectTile(this.state[0], a, range, this.stats[8]);

                a = ret[0];
                a1 = ret[1];
                target = this.world.findTarget(a, a1, 8, 8, this, true);

                if (target != null && target != this)
                {
                    if (type == 0)
                    {
                        // The player only triggers a type-4 event on a target that has animations.
                        // Hitting one stops the move for this tick.
                        if (target.animations == null){return true;}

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
                    	byte[] angles = new byte[] { 0, 0, 0, 0 };
                        this.orderDirections(angles, this.world.player.state[0], this.world.player.state[1]);
                        this.setState(angles[0], 2);
                    }

                    if (target.animations == null) target = null;
                }

                if (target == null)
                {
                    this.state[0] = (short)a;
                    this.state[1] = (short)a1;

                    ret = this.world.screenToIso(this.state[0], this.state[1], null, true);
                    this.stats[0] = (byte)ret[0];
                    this.stats[1] = (byte)ret[1];

                    if (type == 0)
                        this.world.scrollTo(this.state[0], this.state[1], false, false);
                    this.world.alpha |= 6;
                }
            }

            if (finished && type != 0)
            {
            	this.setState(this.stats[8], 0);
            }

            break;
        case 2:// 攻击
        	//横扫千军范围攻击
        	if ((this.boxRight - this.boxLeft) != 0 && (this.boxBottom - this.boxTop) != 0)
            {int index = 2; WorldMap self = this;  self.areaAttack(true, this.attributes[index], -1);}

            // This case has no break, so after an attack the hit-reaction check below also runs.
            if (finished){this.setState(this.stats[8], 0);}

        case 5:
            if (finished)
            	this.setState(this.stats[8], 0);
            break;
        case 6:// 死亡

            if (finished)this.kill();break;
        case 7:// 飞行
        	 if (this.animations != null && this.landingPending)
            {
        		a = this.state[1];
        	    int range = this.getAttackRange();

                ret = this.world.projectTile(this.state[0], a, range, this.stats[8]);

                a = ret[0];
                a1 = ret[1];
                target = this.world.findTarget(a, a1, 8, 8, this, true);
                ret = this.world.screenToIso(a, a1, null, false);
                
                short region[] = new short[] { (short)(ret[0] - 8), (short)(ret[1] - 8), (short)(ret[0] + 8), (short)(ret[1] + 8) };

                // A flight step is applied only when the 16 px box around the new tile lies inside
                // the map.
                if (region[0] >= 0 && region[1] >= 0 && (region[2]) < (this.world.cameraData[10] * this.world.tileSize[0]) &&
                		(region[3]) < (this.world.cameraData[11] * this.world.tileSize[1]))
                {
                	this.state[0] = (short)a;
                	this.state[1] = (short)a1;

                    ret = this.world.screenToIso(this.state[0], this.state[1], null, true);
                    this.stats[0] = (byte)ret[0];
                    this.stats[1] = (byte)ret[1];

                    if (type == 0)
                        this.world.scrollTo(this.state[0], this.state[1], false, false);
                    this.world.alpha |= 6;
                }
            }

            break;
        case 8:// 法术引导
        	if (finished)
        		this.setState(this.stats[8], 0);
            // The spell fires on frame 0 of the cast animation. lastChoice is reset so it fires
            // once per cast.
            if (Math.min(this.state[9], this.animations[this.state[5]].length - 1) == 0)
            {
                switch (lastChoice)
                {
                    case 0: {this.world.busy = true; this.createMinion(1, lastChoice, 0, true); break;}
                    case 1: {this.world.busy = true; this.createMinion(2, lastChoice, 0, true); break;}
                    case 2: {this.world.busy = true; this.createMinion(3, lastChoice, 0, true); break;}
                    case 3: {this.world.busy = true; this.createMinion(4, lastChoice, 0, true); break;}
                }

               lastChoice = -1;}
            break;
        case 9:// 等待
            if (this.stats[4] > 0) this.stats[4]--;
            else this.setState(this.stats[8], 0);
            break;
        }

        // Input is only polled while standing, walking, flying or in states above 6.
        if (this.stats[9] > 1 && this.stats[9] != 7 && this.stats[9] <= 6) {}
        else this.onTick(i, changed);

        this.state[3]++;
        return false;
    }

    public final void reloadScene()
    {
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

        if (this.state[5] < 0) return;

        x = this.state[0] + this.world.cameraData[6];
        y = this.state[1] + this.world.cameraData[7];
        	
        if (this.effectPending2)
        {
            // The level-up effect shows each frame for two draws and repeats state[7] times.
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
                if (this.state[7] == 0) this.effectPending2 = false;
            }
        }
    }
    
    public final void applyRepair(int amount)
    {
        if (this.hideTimer<0 )
        {
        this.canShow=false;
    	this.actionTicks = 0;
        this.actionCount = 0;
        if (this.attributes[18] == 2) return;

        // Damage is at least 1 and no more than the current HP. While in flight state 2, no HP is
        // lost.
        if (amount <= 0)
            amount = 1;
if (amount > this.attributes[0])amount = this.attributes[0];
        
        this.attributes[0] -= amount;
        if (this.attributes[0] <= 0)
            this.setState(this.stats[8], 6);
        else
            this.setState(this.stats[8], 5);

        // Each hit refunds 3 mana per whole hundred of max mana, up to the max; mana above the max
        // is set to the max.
        this.attributes[1] = Math.min(this.attributes[1] + (this.attributes[20] / 100) * 3, this.attributes[20]);
        this.effectPending = true;
        }
        }
    
    public final int getAttackRange()
    {
    	// Example: 6 normally, 6 + 300/100 = 9 in flight state 2.
    	WorldMap self = this; return 6 + 6 * (self.attributes[18] == 2 ? 50 : 0) / 100;
    }

}
