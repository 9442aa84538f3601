package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import xxl.Main;
import xxl.constants.Constants;
import app.game.screen.GameCanvas;
import app.world.WorldMap;

public final class EventRunner implements Constants {
   public GameCanvas renderer;
   public short[] gridSizes;
   public byte[] flags;
   public byte[] tileSize = new byte[]{16, 16};
   public int[] bounds3;
   public short[][] tileMap;
   public String[][] labels;
   public int[][] commands;
   public int[][] grid;
   public WorldMap player;
   private int cursor;
   private int highlightIndex2;
   private int confirmIndex;
   private int pageStart;
   private int mode;
   private static int currentScreen;
   private static int lastState;
   private static int errorCount;
   private String[] options;
   private String[] altMenuOptions;
   private String[] descriptions;
   public String[] choices;
   private int basePrice;
   private long lastChangeTime;
   private short[] bounds2;
   private int[] colors;
   private int borderWidth;
   private int focusColorB;
   private int focusColorA;
   private int fontIdx;
   private int normalColorA;
   private int fontSize;
   private int visibleRows;
   private int hpBase;
   private int gridRows;
   private int columns2;
   private int cellPx;
   private int[] itemIds;
   private int menuWidth;
   private int menuPadding;
   private String savingText;
   private static int saveStatus;

   // Key handling for the shop: item grid (0), quantity prompt (1), message box (2) and purchase confirmation (5).
   private void handleInput() {
      // Any key press resets hpBase to zero, before the key itself is handled.
      if (Main.current.state.anyKeyPressed()) {
         this.hpBase = 0;
      }

      // Both values are saved so that descriptions and the quantity text are rebuilt only when a
      // key really moved them.
      int oldCursor = this.cursor;
      int oldCursor2 = this.highlightIndex2;

      int currentPage;
      int totalPages;
      switch(currentScreen) {
      case 0:
         if (!Main.current.state.isKeyPressed(14) && !Main.current.state.isKeyPressed(8)) {
            if (!Main.current.state.isKeyPressed(13) && !Main.current.state.isKeyPressed(2)) {
               if (!Main.current.state.isKeyPressed(15) && !Main.current.state.isKeyPressed(4)) {
                  if (!Main.current.state.isKeyPressed(16) && !Main.current.state.isKeyPressed(6)) {
                     if (!Main.current.state.isKeyPressed(17) && !Main.current.state.isKeyPressed(20)) {
                        if ((Main.current.state.isKeyPressed(12) || Main.current.state.isKeyPressed(5) || Main.current.state.isKeyPressed(19)) && this.itemIds[this.cursor] != 0) {
                           this.highlightIndex2 = 1;
                           this.options = this.renderer.splitText("购买|" + this.player.itemName(this.itemIds[this.cursor]) + "|数量：" + this.highlightIndex2 + "|金额：" + this.player.itemAttribute(this.itemIds[this.cursor], 9, null) * this.highlightIndex2, '|', this.renderer.textWidth(("购买|" + this.player.itemName(this.itemIds[this.cursor])) + "|数量：" + this.highlightIndex2 + "|金额：" + this.player.itemAttribute(this.itemIds[this.cursor], 9, null) * this.highlightIndex2, false));
                           changeScreen(1, 0);
                        }
                     } else {
                        this.setMode(0);
                     }
                  } else if (this.cursor < this.itemIds.length) {
                     ++this.cursor;
                     // The cursor's row is ceil((cursor + 1) / columns2), counted from 1. With
                     // columns2 = 4, cursor 5 gives 6 / 4 with a remainder, so row 2. Cursor 7
                     // gives exactly 8 / 4, so row 2 too.
                     if ((this.cursor + 1) % this.columns2 == 0) {
                        currentPage = (this.cursor + 1) / this.columns2;
                     } else {
                        currentPage = (this.cursor + 1) / this.columns2 + 1;
                     }

                     // The view scrolls one row down once the cursor's row passes the last visible
                     // row, gridRows + pageStart.
                     if (currentPage > this.gridRows + this.pageStart) {
                        ++this.pageStart;
                     }

                     // Stepping past the last item wraps to the first item and the top of the
                     // list.
                     if (this.cursor >= this.itemIds.length) {
                        this.pageStart = 0;
                        this.cursor = 0;
                     }
                  }
               } else if (this.cursor >= 0) {
                  --this.cursor;
                  if ((this.cursor + 1) % this.columns2 == 0) {
                     currentPage = (this.cursor + 1) / this.columns2;
                  } else {
                     currentPage = (this.cursor + 1) / this.columns2 + 1;
                  }

                  // The view scrolls one row up when the cursor's row drops below the window.
                  if (currentPage < this.pageStart) {
                     --this.pageStart;
                  }

                  // Stepping back from the first item wraps to the last one. The view then shows
                  // the final rows. With 10 items, 4 columns and 2 visible rows there are 3 rows,
                  // so pageStart becomes 1.
                  if (this.cursor < 0) {
                     if (this.itemIds.length % this.columns2 == 0) {
                        totalPages = this.itemIds.length / this.columns2;
                     } else {
                        totalPages = this.itemIds.length / this.columns2 + 1;
                     }

                     this.pageStart = totalPages - this.gridRows;
                     this.cursor = this.itemIds.length - 1;
                  }
               }
            } else if (this.cursor >= 0) {
               this.cursor -= this.columns2;
               if ((this.cursor + 1) % this.columns2 == 0) {
                  currentPage = (this.cursor + 1) / this.columns2;
               } else {
                  currentPage = (this.cursor + 1) / this.columns2 + 1;
               }

               // Here the row is compared after taking off 1, unlike the right-step branch, which
               // compares the row itself.
               if (currentPage - 1 < this.pageStart) {
                  --this.pageStart;
               }

               // Moving up out of the top row leaves the grid through setMode(0) rather than
               // wrapping.
               if (this.cursor < 0) {
                  this.setMode(0);
               }
            }
         } else if (this.cursor < this.itemIds.length) {
            this.cursor += this.columns2;
            if ((this.cursor + 1) % this.columns2 == 0) {
               currentPage = (this.cursor + 1) / this.columns2;
            } else {
               currentPage = (this.cursor + 1) / this.columns2 + 1;
            }

            if (currentPage > this.gridRows + this.pageStart) {
               ++this.pageStart;
            }

            // Moving down past the end returns to the same column in the first row. For example,
            // cursor 9 with 4 columns gives 9 % 4 = 1.
            if (this.cursor >= this.itemIds.length) {
               this.pageStart = 0;
               this.cursor %= this.columns2;
            }
         }

         // The description is only split again when the cursor moved or none has been built yet.
         if (this.descriptions != null && oldCursor == this.cursor) {
            return;
         }

         // The description is wrapped to the width of the description area, bounds2[6] -
         // bounds2[4].
         this.descriptions = this.renderer.splitText(this.player.itemDescription(this.itemIds[this.cursor]), '|', this.bounds2[6] - this.bounds2[4]);
         return;
      case 1:
         if (!Main.current.state.isKeyPressed(15) && !Main.current.state.isKeyPressed(4)) {
            if (!Main.current.state.isKeyPressed(16) && !Main.current.state.isKeyPressed(6)) {
               if (!Main.current.state.isKeyPressed(17) && !Main.current.state.isKeyPressed(20)) {
                  if (!Main.current.state.isKeyPressed(5) && !Main.current.state.isKeyPressed(12) && !Main.current.state.isKeyPressed(19)) {
                     return;
                  }

                  // A quantity of zero cannot be bought. Keys are cleared so the confirm press is
                  // not seen again, and the prompt stays open.
                  if (this.highlightIndex2 == 0) {
                     Main.current.state.clearKeys();
                     return;
                  }

                  // Value 10 holds the player's money
                  if (this.player.getValue(10) >= this.player.itemAttribute(this.itemIds[this.cursor], 9, null) * this.highlightIndex2) {
                     // The current errorCount goes along as the screen to return to. The message
                     // and confirm screens go back to it, or to lastState when it is -1.
                     changeScreen(5, errorCount);
                     return;
                  }

                  // The message is wrapped to the width of renderer.texts[9].
                  this.choices = this.renderer.splitText("您的金钱不够", '|', this.renderer.textWidth(this.renderer.texts[9], false));
                  this.highlightIndex2 = 0;
                  changeScreen(2, errorCount);
               } else {
                  // Cancelling drops the quantity and the prompt text before leaving.
                  this.highlightIndex2 = 0;
                  this.options = null;
                  changeScreen(errorCount, -1);
               }
            } else {
               ++this.highlightIndex2;
            }
         } else {
            // The quantity is clamped at 0. It has no upper bound here, and the money check on
            // confirm limits what is bought.
            --this.highlightIndex2;
            if (this.highlightIndex2 < 0) {
               this.highlightIndex2 = 0;
            }
         }

         // The prompt text is rebuilt only when the quantity changed, since it shows the quantity
         // and the total price.
         if (oldCursor2 != this.highlightIndex2) {
            this.options = this.renderer.splitText("购买|" + this.player.itemName(this.itemIds[this.cursor]) + "|数量：" + this.highlightIndex2 + "|金额：" + this.player.itemAttribute(this.itemIds[this.cursor], 9, null) * this.highlightIndex2, '|', this.renderer.textWidth(("购买|" + this.player.itemName(this.itemIds[this.cursor])) + "|数量：" + this.highlightIndex2 + "|金额：" + this.player.itemAttribute(this.itemIds[this.cursor], 9, null) * this.highlightIndex2, false));
            return;
         }
         break;
      case 2:
         if (Main.current.state.isKeyPressed(12) || Main.current.state.isKeyPressed(5) || Main.current.state.isKeyPressed(19) || Main.current.state.isKeyPressed(20)) {
            this.choices = null;
            if (errorCount != -1) {
               changeScreen(errorCount, -1);
            } else {
               changeScreen(lastState, -1);
            }

            Main.current.state.clearKeys();
         }
         break;
      case 5:
         if (!Main.current.state.isKeyPressed(16) && !Main.current.state.isKeyPressed(6) && !Main.current.state.isKeyPressed(14) && !Main.current.state.isKeyPressed(8)) {
            if (!Main.current.state.isKeyPressed(15) && !Main.current.state.isKeyPressed(4) && !Main.current.state.isKeyPressed(13) && !Main.current.state.isKeyPressed(2)) {
               if (!Main.current.state.isKeyPressed(17) && !Main.current.state.isKeyPressed(20)) {
                  if (!Main.current.state.isKeyPressed(5) && !Main.current.state.isKeyPressed(12) && !Main.current.state.isKeyPressed(19)) {
                     return;
                  }

                  // confirmIndex only cycles between 1 and 2. 1 buys and 2 cancels. Entry 0 of
                  // altMenuOptions is the title row.
                  switch(this.confirmIndex) {
                  case 1:
                     // Pay for the items and put them into the bag
                     this.player.addValue(-this.player.itemAttribute(this.itemIds[this.cursor], 9, null) * this.highlightIndex2, 10);

                     // addItem is called once for each unit bought, so a quantity of 3 adds three
                     // separate items.
                     for(int i = 0; i < this.highlightIndex2; ++i) {
                        this.player.addItem(this.itemIds[this.cursor], 0);
                     }

                     this.choices = this.renderer.splitText("购买成功，请查看背包", '|', this.renderer.textWidth(this.renderer.texts[9], false));
                     // The quantity is reset so a later prompt starts clean.
                     this.highlightIndex2 = 0;
                     changeScreen(2, errorCount);
                     break;
                  case 2:
                     this.confirmIndex = 0;
                     this.highlightIndex2 = 0;
                     this.choices = null;
                     if (errorCount != -1) {
                        changeScreen(errorCount, -1);
                     } else {
                        changeScreen(lastState, -1);
                     }
                  }

                  return;
               }

               // The back keys (17, 20) cancel the purchase like option 2 does. They also clear
               // the keys.
               this.confirmIndex = 0;
               this.choices = null;
               if (errorCount != -1) {
                  changeScreen(errorCount, -1);
               } else {
                  changeScreen(lastState, -1);
               }

               Main.current.state.clearKeys();
               return;
            }

            // Up or left steps back and wraps from 1 to 2.
            --this.confirmIndex;
            if (this.confirmIndex < 1) {
               this.confirmIndex = 2;
               return;
            }
            break;
         }

         // Down or right steps forward and wraps from 2 to 1.
         ++this.confirmIndex;
         if (this.confirmIndex > 2) {
            this.confirmIndex = 1;
            return;
         }
      }

   }

   // Collects the item ids of the first four entries into itemIds.
   public final void parseItemIds(Vector itemDataList) {
      Vector itemIdVector = new Vector();

      for(int i = 0; i < 4; ++i) {
         String[] itemIndexStorage = new String[]{""};
         // Only entries 0 to 3 are read. Each holds a list of ids, and all of them are joined in
         // order into one array.
         GameCanvas.readEntry(itemDataList, 0, i, 0, itemIndexStorage, false);
         String[] itemTypeIdList;
         // A list that is just one empty string means no ids and is skipped. Any other entry must
         // be numeric, or Integer.parseInt throws NumberFormatException.
         if ((itemTypeIdList = this.renderer.splitList(itemIndexStorage[0])).length > 1 || itemTypeIdList.length == 1 && !itemTypeIdList[0].equals("")) {
            for(int j = 0; j < itemTypeIdList.length; ++j) {
               itemIdVector.addElement(itemTypeIdList[j]);
            }
         }
      }

      this.itemIds = new int[itemIdVector.size()];

      for(int j = 0; j < itemIdVector.size(); ++j) {
         this.itemIds[j] = Integer.parseInt((String)itemIdVector.elementAt(j));
      }

   }

   private void paintGrid(Graphics graphics) {
      if (this.renderer.hudSprites != null) {
         this.drawHeader(graphics);
         this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 23, -1);

         int currentPage;
         int totalPages;
         int[] scrollBounds;
         int index;
         for(currentPage = 0; currentPage < this.gridRows; ++currentPage) {
            for(totalPages = 0; totalPages < this.columns2; ++totalPages) {
               this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, this.bounds2[12] + totalPages * this.cellPx, this.bounds2[13] + currentPage * this.cellPx, 29, -1);
               // The slot index is columns2 * (row + pageStart) + column. Slots past the end or
               // holding id 0 show only the empty cell frame.
               if ((index = this.columns2 * (currentPage + this.pageStart) + totalPages) < this.itemIds.length && this.itemIds[index] != 0) {
                  int eqtype = this.player.itemType(this.itemIds[index]);
                  int eqlv = this.player.itemAttribute(this.itemIds[index], 2, null);
                  // The icon frame is (type - 1) * 3 + level - 1, so each type has three level
                  // frames. For example, type 2 at level 3 uses frame 5.
                  this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, this.bounds2[12] + totalPages * this.cellPx, this.bounds2[13] + currentPage * this.cellPx, 26, (eqtype - 1) * 3 + eqlv - 1);
               }
            }
         }

         scrollBounds = new int[4];
         scrollBounds[0] = this.bounds2[0];
         scrollBounds[1] = this.bounds2[1];
         scrollBounds[2] = this.bounds2[2];
         scrollBounds[3] = this.bounds2[3];
         // The total row count is rounded up, like the cursor row. It sizes the scrollbar at
         // cellPx per row.
         if (this.itemIds.length % this.columns2 == 0) {
            currentPage = this.itemIds.length / this.columns2;
         } else {
            currentPage = this.itemIds.length / this.columns2 + 1;
         }

         this.drawScrollbar(graphics, currentPage * this.cellPx, this.pageStart * this.cellPx, this.cellPx * this.gridRows, scrollBounds);
         // The description is drawn while less than basePrice seconds have passed. After that the
         // timer restarts and this frame skips drawing it.
         if (System.currentTimeMillis() - this.lastChangeTime < (long)(this.basePrice * 1000)) {
            if (this.descriptions != null && this.mode != 0) {
               this.drawScrollingList(graphics, this.descriptions, this.bounds2[4], this.bounds2[5], this.bounds2[6] - this.bounds2[4], this.bounds2[7] - this.bounds2[5], this.fontSize, false);
            }
         } else {
            this.lastChangeTime = System.currentTimeMillis();
         }

         switch(currentScreen) {
         case 0:
            if (this.mode == 5) {
               if ((this.cursor + 1) % this.columns2 == 0) {
                  currentPage = (this.cursor + 1) / this.columns2;
               } else {
                  currentPage = (this.cursor + 1) / this.columns2 + 1;
               }

               // This turns the cursor row into a 0-based row within the visible window. The frame
               // starts 1 px up and to the left of the cell so it surrounds it.
               currentPage = currentPage - 1 - this.pageStart;
               totalPages = this.cursor % this.columns2;
               this.drawPulseFrame(graphics, this.bounds2[12] - 1 + totalPages * this.cellPx, this.bounds2[13] - 1 + currentPage * this.cellPx, this.cellPx, this.cellPx, true);
            }
            break;
         case 1:
            if (this.options != null) {
               // The panel height is font height times lines, plus a 10 px gap above, between and
               // below. With 4 lines and a 12 px font this gives 48 + 50 = 98.
               currentPage = this.renderer.font.getHeight() * this.options.length + 10 * (this.options.length + 1);
               this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - 120) / 2, (Main.screenHeight - currentPage) / 2, 120, currentPage, 16775607, 0, 0, 0);

               for(totalPages = 0; totalPages < this.options.length; ++totalPages) {
                  GameCanvas.drawOutlinedText(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], this.options[totalPages], Main.screenWidth / 2, (Main.screenHeight - currentPage) / 2 + (10 + this.renderer.font.getHeight()) * totalPages + 10, 17);
               }

               this.drawAnimatedBar(graphics, Main.screenWidth / 2 - 50, Main.screenHeight / 2, Main.screenWidth / 2 + 50, Main.screenHeight / 2);
            }
            break;
         case 2:
            // The panel width follows the first message line plus 100 px, so a longer later line
            // can run wider than the panel.
            currentPage = this.renderer.textWidth(this.choices[0], false) + 100;
            totalPages = this.renderer.font.getHeight() * this.choices.length + 10 * (this.choices.length + 1) + 10;
            this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - currentPage) / 2, (Main.screenHeight - totalPages) / 2, currentPage, totalPages, 16775607, 0, 0, 0);

            for(index = 0; index < this.choices.length; ++index) {
               GameCanvas.drawOutlinedText(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], this.choices[index], Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
            }
            break;
         case 5:
            // altMenuOptions must have at least three entries, because confirmIndex (1 or 2)
            // indexes it directly when the focus line is redrawn.
            currentPage = this.renderer.textWidth(this.altMenuOptions[0], false) + 50;
            totalPages = this.renderer.font.getHeight() * this.altMenuOptions.length + 10 * (this.altMenuOptions.length + 1);
            this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - currentPage) / 2, (Main.screenHeight - totalPages) / 2, currentPage, totalPages, 16775607, 0, 0, 0);

            for(index = 0; index < this.altMenuOptions.length; ++index) {
               if (index == 0) {
                  // Row 0 always shows the fixed title text in place of altMenuOptions[0].
                  GameCanvas.drawOutlinedText(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], "确认购买", Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
               } else {
                  GameCanvas.drawOutlinedText(graphics, this.colors[this.normalColorA], this.colors[this.fontIdx], this.altMenuOptions[index], Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * index + 10, 17);
               }
            }

            // Redraw the selected option highlighted
            GameCanvas.drawOutlinedText(graphics, this.colors[this.focusColorA], this.colors[this.focusColorB], this.altMenuOptions[this.confirmIndex], Main.screenWidth / 2, (Main.screenHeight - totalPages) / 2 + (10 + this.renderer.font.getHeight()) * this.confirmIndex + 10, 17);
         }

      }
   }

   // Draws the entry list newest first; the newest entry gets the focus colours.
   private void paintList(Graphics graphics) {
      if (this.renderer.hudSprites != null) {
         this.drawHeader(graphics);
         this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, Main.screenWidth >> 1, Main.screenHeight >> 1, 23, -1);

         int currentPage;
         int[] scrollBounds;
         for(currentPage = 0; currentPage < this.visibleRows; ++currentPage) {
            this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, this.bounds2[10], this.bounds2[11] + currentPage * this.menuWidth, 4, -1);
            // Entries are shown newest first. Row r reads element size - 1 - (pageStart + r), so
            // the newest entry is on top and is coloured as focused.
            if (this.pageStart + currentPage < this.player.logEntries.size()) {
               GameCanvas.drawOutlinedText(graphics, this.pageStart + currentPage == 0 ? this.colors[this.focusColorA] : 2752513, this.pageStart + currentPage == 0 ? this.colors[this.borderWidth] : 12237498, this.player.entryText(((Integer)this.player.logEntries.elementAt(this.player.logEntries.size() - 1 - (this.pageStart + currentPage))).intValue())[0], this.bounds2[10], this.bounds2[11] + currentPage * this.menuWidth - this.renderer.font.getHeight() / 2 + this.menuPadding, 17);
            }
         }

         scrollBounds = new int[4];
         scrollBounds[0] = this.bounds2[0];
         scrollBounds[1] = this.bounds2[1];
         scrollBounds[2] = this.bounds2[2];
         scrollBounds[3] = this.bounds2[3];
         // Each entry counts as 25 px. Lists of four or fewer entries are given the full 100 px,
         // so the scrollbar fills.
         int totalHeight = this.player.logEntries.size() > 4 ? this.player.logEntries.size() * 25 : 100;
         this.drawScrollbar(graphics, totalHeight, this.pageStart * 25, 100, scrollBounds);
         if (System.currentTimeMillis() - this.lastChangeTime < (long)(this.basePrice * 1000)) {
            if (this.descriptions != null && this.mode != 0) {
               this.drawScrollingList(graphics, this.descriptions, this.bounds2[4], this.bounds2[5], this.bounds2[6] - this.bounds2[4], this.bounds2[7] - this.bounds2[5], this.fontSize, false);
            }
         } else {
            this.lastChangeTime = System.currentTimeMillis();
         }

         switch(currentScreen) {
         case 0:
            if (this.mode == 4) {
               this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, this.bounds2[10] + 65, this.bounds2[11] + (this.cursor - this.pageStart) * this.menuWidth, 17, 9);
               this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, this.bounds2[10] - 68, this.bounds2[11] + (this.cursor - this.pageStart) * this.menuWidth, 17, 9);
               this.renderer.drawSpriteFrame(graphics, this.renderer.hudSprites, this.bounds2[10], this.bounds2[11] + (this.cursor - this.pageStart) * this.menuWidth, 3, -1);
               // The cursor may sit past the last entry. The highlight frame is still drawn, but
               // no text.
               if (this.cursor < this.player.logEntries.size()) {
                  GameCanvas.drawOutlinedText(graphics, this.cursor != 0 ? this.colors[this.focusColorA] : this.colors[this.normalColorA], this.colors[this.focusColorB], this.player.entryText(((Integer)this.player.logEntries.elementAt(this.player.logEntries.size() - 1 - this.cursor)).intValue())[0], this.bounds2[10], this.bounds2[11] + (this.cursor - this.pageStart) * this.menuWidth - this.renderer.font.getHeight() / 2 + this.menuPadding, 17);
               }
            }
         }

      }
   }

   public final void paintSaveStatus(Graphics graphics) {
      if (saveStatus == 0) {
         this.savingText = "存储中...";
      } else if (saveStatus == 1) {
         this.savingText = "已成功保存";
      } else if (saveStatus == 2) {
         this.savingText = "保存失败";
      }

      // Drawing is clipped to the centred 120 x 60 panel, so nothing outside it is touched. The
      // clip stays set after the call.
      graphics.setClip((Main.screenWidth - 120) / 2, (Main.screenHeight - 60) / 2, 120, 60);
      this.renderer.drawPanelFrame(graphics, this.renderer.hudSprites, 7, (Main.screenWidth - 120) / 2, (Main.screenHeight - 60) / 2, 120, 60, 16775607, 0, 0, 0);
      graphics.setColor(16711680);
      graphics.drawString(this.savingText, Main.screenWidth / 2, Main.screenHeight / 2 - 5, 17);
   }

}
