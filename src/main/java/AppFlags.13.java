import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game screens; every field is static, so all screens share one set of state.
 */
public final class AppFlags extends Canvas implements Runnable {
   private static int[] activeItems;
   private static int[] colorsA = new int[]{171, 172, 178, 182, 196, 174, 176, 177};
   private static int[] colorsB = new int[]{179, 172, 178, 182, 196, 174, 176, 177};
   private static int[] colorsC = new int[]{171, 172, 178, 196, 174, 176, 177};
   private static int[] itemIdsShortAlt = new int[]{179, 172, 178, 196, 174, 176, 177};
   private static int[] menuLabels;
   private static int[] actionKeys;
   private static int[][] cellGrid2;
   static final int[][] cardRows;
   private static int[][][] frameData;
   static final int[][] iconTable;
   private static int chosenRound;
   static final int[][] slotTable;
   static final int maxLevel;
   private static int[] delays;
   private static boolean hasSaveData;
   static Graphics graphics;
   private static long lastFrameTime;
   static byte[] keyStates;
   static boolean paused;
   private static long elapsedTicks;
   static int frameCounter;
   private static long startTime;
   static int screenId;
   private static int currentState;
   private static int cursorY;
   private static byte phase;
   static boolean needsRedraw;
   private static boolean dirty2;
   private static int levelIndex;
   private static Image spriteSheet;
   private static Sprite hud;
   private static Sprite hudSprite;
   private static int[] selection;
   private static boolean[] dirtyFlags;
   private static int[] historyStack;
   private static int currentIndex;
   private static int currentNode;
   static byte[] playerState;
   private static boolean fadeActive;
   private static byte dataByteA;
   private static byte dataByteB;
   static byte difficulty;
   private static byte difficulty2;
   private static String statusText;
   private static boolean fromReplay;
   private static byte[][] textTable;
   private static byte[][] cellTimer;
   private static int[][] costTable;
   private static int[][] boostTable;
   private static int firstVisible;
   private static int visibleCount;
   private static boolean soundEnabled;
   static boolean autoSave;
   private static boolean musicEnabled;
   private static byte[][] cardRows2;
   private static byte[][][] bestRecords;
   private static int totalScore;
   private static int carY;
   private static int bestScore;
   static Sprite[] sprites;
   static Sprite[] buttonSprites;
   private static int currentLevel;
   private static boolean hasHints;
   private static boolean hardMode;
   private static int sequenceIndex;
   private static boolean cycleFlip;
   private static boolean clearBackground;
   static boolean isDemo;
   private static boolean ammoEmpty;
   private static boolean gameStarted;
   private static boolean clearBackground2;
   private static boolean inGameMenu;
   private static int scrollVelX;
   private static int scrollVelY;
   private static boolean headerDirty;
   private static int cueTimer;
   private static byte[][] cardLocked;
   private static byte[][] cardOwned;
   private static byte[] cardKind;
   private static byte[][][] cellData;
   private static int comboCount2;
   static int[][] damageTable;
   private static boolean exitRequested3;
   private static int bonusStep;
   private static int cellIndex;
   private static int progressLimit;
   private static boolean autoPick;

   /**
    * Draws and runs one frame of the main menu: cheat sequence, item list, scrolling, input and
    * soft keys.
    */
   private static void drawMenuFrame() {
      clearBackground2 = true;
      inGameMenu = false;
      ammoEmpty = false;
      isDemo = false;
      // Sound 0 starts only when it is idle and the dataByteB flag is 1; clearing the flag makes
      // it start once rather than on every frame.
      if (!Resources.isSoundPlaying(0) && dataByteB == 1 && soundEnabled && musicEnabled) {
         Resources.playSound(0, 0, 1);
         dataByteB = 0;
      }

      if (!gameStarted) {
         autoPick = true;
      }

      // Secret key sequence: advance on the expected key, restart when any other key is pressed
      int index;
      // A pressed key reads as negative. If the expected key is up and any of keys 1 to 19 is
      // down, the sequence restarts; key 0 is never checked.
      if (keyStates[delays[sequenceIndex]] >= 0) {
         index = 1;
         boolean pattern = false;

         while(true) {
            if (index < 20) {
               if (keyStates[index] < 0) {
                  pattern = true;
               } else {
                  ++index;
                  continue;
               }
            }

            if (pattern) {
               sequenceIndex = 0;
            }
            break;
         }
      } else {
         ++sequenceIndex;
      }

      // Completing the whole sequence toggles cycleFlip, so entering it again turns the cheat keys
      // off.
      if (sequenceIndex == delays.length) {
         sequenceIndex = 0;
         cycleFlip = !cycleFlip;
      }

      int tempCardOwned1;
      int cardOwnedCount;
      int cellDataCount;
      // These checks run on every call while a key is held, so holding key 2 adds 1,000,000 per
      // frame.
      if (cycleFlip) {
         if (keyStates[2] < 0) {
            totalScore += 1000000;
         }

         if (keyStates[8] < 0) {
            // carY advances once per call, so each frame key 8 is held marks the next row of
            // cardOwned.
            tempCardOwned1 = carY++;

            for(cardOwnedCount = 0; cardOwnedCount < cardOwned[tempCardOwned1].length; ++cardOwnedCount) {
               cardOwned[tempCardOwned1][cardOwnedCount] = 2;
            }
         }

         if (keyStates[4] < 0) {
            needsRedraw = true;

            // Leaves index 0 and the last two entries alone, and only turns entries equal to 0
            // into 2.
            for(index = 1; index < cardKind.length - 2; ++index) {
               if (cardKind[index] == 0) {
                  cardKind[index] = 2;
               }
            }

            for(index = 0; index < cardOwned.length; ++index) {
               for(cardOwnedCount = 0; cardOwnedCount < cardOwned[index].length; ++cardOwnedCount) {
                  cardOwned[index][cardOwnedCount] = 2;
               }
            }

            for(index = 0; index < maxLevel; ++index) {
               for(cardOwnedCount = 0; cardOwnedCount < cellData[index].length; ++cardOwnedCount) {
                  // Element 0 of each cell is skipped, and only zero values become 2.
                  for(cellDataCount = 1; cellDataCount < cellData[index][cardOwnedCount].length; ++cellDataCount) {
                     if (cellData[index][cardOwnedCount][cellDataCount] == 0) {
                        cellData[index][cardOwnedCount][cellDataCount] = 2;
                     }
                  }
               }
            }

            for(index = 0; index < cardLocked.length; ++index) {
               for(cardOwnedCount = 0; cardOwnedCount < cardLocked[index].length; ++cardOwnedCount) {
                  cardLocked[index][cardOwnedCount] = 2;
               }
            }

            totalScore += 1000000;
         }

         if (keyStates[10] < 0) {
            for(index = 0; index < cardRows2.length; ++index) {
               // Assumes every row of cardRows2 and bestRecords has at least 6 entries.
               for(cardOwnedCount = 0; cardOwnedCount < 6; ++cardOwnedCount) {
                  cardRows2[index][cardOwnedCount] = 0;
                  bestRecords[index][cardOwnedCount][0] = 1;
                  bestRecords[index][cardOwnedCount][1] = 1;
               }
            }
         }
      }

      // The hard lists have 8 entries, with 182 at index 3; the others have 7. Before the game
      // starts the first entry is 171, afterwards 179.
      if (hardMode) {
         if (!gameStarted) {
            activeItems = colorsA;
         } else {
            activeItems = colorsB;
         }
      } else if (!gameStarted) {
         activeItems = colorsC;
      } else {
         activeItems = itemIdsShortAlt;
      }

      fromReplay = false;
      if (selection[0] < 5) {
         firstVisible = 0;
      }

      // At most 5 rows fit, so visibleCount is capped at 5.
      if (activeItems.length > 5) {
         visibleCount = 5;
      } else {
         visibleCount = activeItems.length;
      }

      phase = 0;
      if (headerDirty) {
         refreshHeader(true);
         headerDirty = false;
      }

      setClipArea(0, 0, 240, 320);
      String leftLabel = Resources.getText(206);
      String rightLabel = Resources.getText(207);
      drawSoftKeys(leftLabel, rightLabel, 0);
      buttonSprites[1].setFrame(0);
      if (hudSprite != null) {
         graphics.setColor(61183);
         graphics.fillRect(145, 25, 95, 16);
         Sprite.fillTriangle(graphics, 135, 25, 150, 25, 150, 40);
         sprites[25].draw(graphics, 0, 130, 25, 0);
         drawPanel(-2, 2, 246, Layout.headerHeight - 3, 0, 0, 0, 0, 61183, 26288, 61183);
         graphics.setColor(30634);
         fillArea(80, 4, 20, 20);
         graphics.setColor(26265);
         fillArea(50, 4, 30, 20);
         graphics.setColor(21896);
         fillArea(0, 4, 50, 20);
         hudSprite.setFrame(hud.getFrame());
         hudSprite.draw(graphics, 1, 120, 25, 0);
      }

      tempCardOwned1 = playerState[0];
      cardOwnedCount = slotTable[tempCardOwned1][2];
      sprites[cardOwnedCount].setFrame(cellTimer[tempCardOwned1][0]);
      sprites[cardOwnedCount].draw(graphics, 0, 120, 245, 0);
      drawStatusBar(0, false);
      drawText(formatMoney(totalScore), 1, 120, 298, 17);
      dirtyFlags[currentIndex] = false;
      // Set on every call, so the list block below redraws every frame.
      dirty2 = true;
      sprites[cardOwnedCount].setFrame(cellTimer[tempCardOwned1][0]);
      sprites[cardOwnedCount].draw(graphics, 0, 120, 245, 0);
      // clearBackground is one-shot: one full-screen clip, then only the area below the 43-pixel
      // header.
      if (clearBackground) {
         setClipArea(0, 0, 240, 320);
         clearBackground = false;
      } else {
         setClipArea(0, 43, 240, 280);
      }

      // Velocity decays toward zero, 15 per frame on X and 7 on Y, and is clamped at zero. For
      // example, 40 goes to 25, 10, then 0.
      if (scrollVelX > 0) {
         scrollVelX -= 15;
         if (scrollVelX < 0) {
            scrollVelX = 0;
            dirty2 = true;
         }

         dirty2 = true;
      } else if (scrollVelX < 0) {
         scrollVelX += 15;
         if (scrollVelX > 0) {
            scrollVelX = 0;
            dirty2 = true;
         }

         dirty2 = true;
      }

      if (scrollVelY > 0) {
         scrollVelY -= 7;
         if (scrollVelY < 0) {
            scrollVelY = 0;
            dirty2 = true;
         }

         dirty2 = true;
      } else if (scrollVelY < 0) {
         scrollVelY += 7;
         if (scrollVelY > 0) {
            scrollVelY = 0;
            dirty2 = true;
         }

         dirty2 = true;
      }

      int offset;
      int item;
      if (dirty2) {
         // Rows start at y = 80 and sit 22 pixels apart: 80, 102, 124, 146, 168.
         cellDataCount = 80;
         offset = firstVisible;
         drawPanel(Layout.panelX, Layout.panelY + 3, Layout.panelWidth, Layout.panelHeight - 30, Layout.innerX, Layout.innerY + 3, Layout.innerWidth, Layout.innerHeight - 30, 8974079, 30651, 8974079);
         // Highlight row y = 80 + (selection - firstVisible) * 22.
         sprites[25].draw(graphics, 47, 120, 80 + (selection[0] - offset) * 22, 0);

         // Always reads activeItems[firstVisible] through activeItems[firstVisible + 4], so
         // firstVisible + 5 must not exceed the list length. With 7 items that means firstVisible
         // is at most 2.
         for(item = offset; item < offset + 5; ++item) {
            if (selection[0] == item) {
               buttonSprites[1].setFrame(1);
            } else if (item == 3 && hardMode) {
               buttonSprites[1].setFrame(2);
            } else {
               buttonSprites[1].setFrame(0);
            }

            drawTextId(activeItems[item], 1, Layout.menuTextX, cellDataCount, 6, false);
            if (item == 3 && hardMode) {
               sprites[25].draw(graphics, 95, 193, cellDataCount, 0);
            }

            if (item == 1) {
               // Integer percentage of 210. For example, a cost sum of 105 shows "50%".
               drawTextAligned(new StringBuffer().append(String.valueOf(sumCellCosts() * 100 / 210)).append("%").toString(), 1, Layout.menuTextX + 120, cellDataCount, 6, false);
            }

            cellDataCount += 22;
         }

         if (cueTimer == 0) {
            for(item = firstVisible; item < firstVisible + visibleCount; ++item) {
               int itemIndex = item;
               int selected = selection[0];
               buttonSprites[1].setFrame(0);
               if (activeItems[item] == 182 || activeItems[item] == 183 || activeItems[item] == 395) {
                  buttonSprites[1].setFrame(2);
               }
            }
         }

         dirty2 = false;
      }

      // Bobbing offset for the scroll arrows
      cellDataCount = frameCounter % 18 / 6;
      offset = cellDataCount > 0 ? cellDataCount : -cellDataCount;
      setClipArea(0, 0, 240, 320);
      sprites[39].draw(graphics, 24, 120, 60 - offset, 2);
      sprites[39].draw(graphics, 24, 120, offset + 191, 0);
      // Without hard mode, entries from index 3 onward sit one place earlier than in the hard
      // list, so the index is shifted up by one to keep enterOption on the hard-list numbering.
      if (cueTimer == 1) {
         if (!hardMode && selection[0] > 2) {
            enterOption(selection[0] + 1);
         } else {
            enterOption(selection[0]);
         }
      }

      // Item 176 is not entered at once: cueTimer is set to 5, and the cueTimer == 1 branch above
      // enters it later.
      if (handleMenuInput(0, activeItems.length, 11, 12, true)) {
         if (!hardMode && selection[0] > 2) {
            if (selection[0] + 1 < activeItems.length && activeItems[selection[0] + 1] == 176) {
               cueTimer = 5;
            } else {
               enterOption(selection[0] + 1);
            }
         } else if (activeItems[selection[0]] == 176) {
            cueTimer = 5;
         } else {
            enterOption(selection[0]);
         }
      }

      // Keys 11 and 3 move up, 12 and 9 move down. Going down past the last visible row shifts the
      // window by one, and wrapping to item 0 resets it.
      if (keyStates[11] >= 0 && keyStates[3] >= 0) {
         if (keyStates[12] < 0 || keyStates[9] < 0) {
            scrollVelX = 0;
            scrollVelY = 0;
            if (selection[0] >= firstVisible + visibleCount && firstVisible + visibleCount < activeItems.length) {
               ++firstVisible;
            }

            if (selection[0] == 0) {
               firstVisible = 0;
            }

            dirty2 = true;
         }
      } else {
         scrollVelX = 0;
         scrollVelY = 0;
         if (selection[0] < firstVisible && firstVisible > 0) {
            --firstVisible;
         }

         // Wrapping up to the last item shows the last page. For example, 7 items with 5 visible
         // gives firstVisible = 2.
         if (selection[0] == activeItems.length - 1) {
            firstVisible = activeItems.length - visibleCount;
         }

         dirty2 = true;
      }

      item = 1;
      String backLabel = Resources.getText(item);
      String noLabel = null;
      drawSoftKeys(noLabel, backLabel, 0);
   }

   /**
    * Draws 6 slot icons for currentLevel in two rows of 3, with a marker over slots whose
    * cardOwned entry is 0.
    */
   private static void drawSlotGrid() {
      int iconIdx = 0;
      int xAcc = 0;
      int yAcc = 0;
      hasHints = true;

      for(int i = 0; i < 6; ++i) {
         if (i == 3) {
            // The second row starts one icon height lower, using the frame drawn last.
            yAcc = sprites[25].getFrameHeight(iconIdx);
            xAcc = 0;
         }

         int costValue = readStageValue(currentLevel, i, 7, i != 7);
         // The lowest set bit of the cost value picks the cardRows entry that gives the shape
         // frame.
         int bits = lowestSetBit(costValue);
         int iconCode = readStageValue(currentLevel, i, 2, i != 7);
         iconIdx = iconTable[iconCode][2];
         int shapeIdx = cardRows[bits][3];
         sprites[25].draw(graphics, iconIdx, xAcc + 42, yAcc + 63, 0);
         sprites[25].draw(graphics, shapeIdx, xAcc + 42, yAcc + 63, 0);
         if (cardOwned[currentLevel][i] == 0) {
            sprites[25].draw(graphics, 64, xAcc + 42, yAcc + 62, 0);
         }

         // Each slot advances x by twice the icon's frame width.
         xAcc += sprites[25].getFrameWidth(iconIdx) << 1;
      }

   }

   /**
    * Flag bits: 0 gives raw millis, 1 gives two-digit minutes, 2 gives seconds, and 4, 8 or 16
    * give milli, centi or tenth digits (only the first of these counts). For example, 75,250 ms
    * with flags 1|2|8 gives "01 : 15.25".
    */
   private static String formatTime(long millis, int flags) {
      int min = (int)(millis / 60000L);
      int sec = (int)(millis % 60000L / 1000L);
      int totalSeconds = (int)(millis / 1000L);
      int totalCentis = (int)millis / 10;
      int totalTenths = (int)millis / 100;
      int milli = (int)(millis % 1000L);
      int sub100 = milli / 10;
      int decimal = milli / 100;
      String time = "";
      if (flags == 0) {
         time = new StringBuffer().append(time).append(millis).toString();
      } else {
         if ((flags & 1) != 0) {
            time = new StringBuffer().append(time).append(min < 10 ? "0" : "").append(min).toString();
         }

         if ((flags & 2) != 0) {
            // Without minutes, seconds are the total, e.g. 75,250 ms gives "75".
            time = (flags & 1) != 0 ? new StringBuffer().append(time).append(" : ").append(sec < 10 ? "0" : "").append(sec).toString() : new StringBuffer().append(time).append("").append(totalSeconds).toString();
         }

         if ((flags & 4) != 0) {
            // Without flag 2, a sub-second flag replaces the whole string with a total count, e.g.
            // flags 8 on 75,250 ms gives "7525".
            time = (flags & 2) != 0 ? new StringBuffer().append(time).append(".").append(milli < 10 ? "00" : milli < 100 ? "0" : "").append(milli).toString() : new StringBuffer().append("").append(millis).toString();
         } else if ((flags & 8) != 0) {
            time = (flags & 2) != 0 ? new StringBuffer().append(time).append(".").append(sub100 < 10 ? "0" : "").append(sub100).toString() : new StringBuffer().append("").append(totalCentis).toString();
         } else if ((flags & 16) != 0) {
            time = (flags & 2) != 0 ? new StringBuffer().append(time).append(".").append(decimal).toString() : new StringBuffer().append("").append(totalTenths).toString();
         }
      }

      return time;
   }

   // Formats an amount as "$ 1,234,567" with thousands separators
   private static String formatMoney(int amount) {
      String str = amount < 0 ? " -" : " ";
      int absAmount = Math.abs(amount);
      String result = "";
      int num = absAmount;

      int count;
      for(count = 0; num >= 10; num /= 10) {
         int digit = num % 10;
         // A comma goes before every third digit from the right, never after the last digit. For
         // example, 1234567 gives "$ 1,234,567", and a negative amount gives "$ -1,234".
         result = new StringBuffer().append(digit).append(count % 3 == 0 && num != absAmount ? "," : "").append(result).toString();
         ++count;
      }

      result = new StringBuffer().append("$").append(str).append(num).append(count % 3 == 0 && num != absAmount ? "," : "").append(result).toString();
      return result;
   }

   /**
    * Options and results screen. On a call without fadeActive it only sets the navigation state
    * and switches screen; otherwise it draws the table and handles input.
    */
   private static void drawOptionsMenu() {
      if (!fadeActive) {
         gameStarted = true;
         currentIndex = 1;
         currentNode = 27;
         historyStack[0] = 0;
         if (inGameMenu) {
            changeScreen(64);
         } else {
            changeScreen(28);
         }

         // Setting dataByteB to 1 makes the main menu start sound 0 once, unless it is already
         // playing.
         if (Resources.isSoundPlaying(0) && Resources.currentSound == 0) {
            dataByteB = 0;
         } else if (musicEnabled) {
            dataByteB = 1;
         }
      } else {
         if (autoSave && !Resources.isSoundPlaying(0) && musicEnabled && dataByteA == 1) {
            dataByteA = 0;
            Resources.stopSound(0);
            Resources.playSound(0, 0, 1);
         }

         exitRequested3 = true;
         damageTable[0][0] = 0;
         graphics.setColor(28067);
         Sprite.fillRect(graphics, 0, 0, 240, 320);
         drawPanel(5, 80, 230, 198, 0, 0, 0, 0, 8974079, 30651, 8974079);
         graphics.setColor(39389);
         fillArea(0, 290, 240, 12);
         graphics.setColor(30651);
         fillArea(0, 302, 240, 18);
         drawPanel(0, 290, 240, 30, 0, 0, 0, 0, 30651, 30651, 8974079);
         hud.draw(graphics, 6, 120, 290, 0);
         drawText(formatMoney(totalScore), 1, 120, 298, 17);
         sprites[25].draw(graphics, 62, 70, 50, 0);
         sprites[25].draw(graphics, 17, 150, 60, 0);
         int backTextId = 1;
         String backLabel = Resources.getText(backTextId);
         String noLabel = null;
         drawSoftKeys(noLabel, backLabel, 0);
         int titleId = 314;
         if (fadeActive) {
            titleId = 313;
            buttonSprites[1].setFrame(0);
         }

         buttonSprites[1].setFrame(1);
         drawText(Resources.getText(titleId), 1, 100, 45, 20);
         buttonSprites[1].setFrame(2);

         // Nine rows 17 pixels apart from y = 90, each with a label and an amount from damageTable
         // column 1.
         for(int i = 0; i < 9; ++i) {
            drawWrappedText(Resources.getText(Tables.codesB[i]), 20, 90 + i * 17, 160, 15, 0, 1);
            drawTextAligned(formatMoney(damageTable[i][1]), 1, 220, 90 + i * 17, 24, false);
         }

         buttonSprites[1].setFrame(2);
         drawText(Resources.getText(252), 1, 20, 260, 20);
         drawText(formatMoney(bestScore), 1, 220, 260, 24);
         if (fadeActive) {
            buttonSprites[1].setFrame(0);
            drawImageAt(297, 1, 120, 10, 17);
         }

         if (cueTimer == 1) {
            if (!inGameMenu) {
               if (fadeActive) {
                  bonusStep = 0;

                  int column;
                  // Each cardRows2 entry other than -1 adds 3 minus its value, e.g. a 1 adds 2.
                  // Positive bestRecords values are added as they are.
                  for(int row = 0; row < cardRows2.length; ++row) {
                     for(column = 0; column < cardRows2[row].length; ++column) {
                        if (cardRows2[row][column] != -1) {
                           bonusStep += 3 - cardRows2[row][column];
                        }

                        for(int cellIdx = 0; cellIdx < 2; ++cellIdx) {
                           if (bestRecords[row][column][cellIdx] > 0) {
                              bonusStep += bestRecords[row][column][cellIdx];
                           }
                        }
                     }
                  }

                  comboCount2 = 0;
                  activateThresholdCells();
                  gameStarted = true;
                  saveState();
               } else {
                  if (musicEnabled && screenId == 18) {
                     Resources.stopSound(0);
                     Resources.playSound(0, 0, 1);
                  }

                  selection[0] = 1;
                  selection[1] = playerState[1];
                  selection[2] = playerState[2];
                  currentIndex = 2;
                  currentNode = 4;
                  changeScreen(28);
               }
            }

            // While cellIndex is below progressLimit, the screen moves to 39 only when fadeActive
            // is set. Past the limit, sound 19 may play first.
            if (hasSaveData) {
               if (cellIndex <= progressLimit - 1) {
                  if (fadeActive) {
                     difficulty2 = 1;
                     changeScreen(39);
                     comboCount2 = 0;
                  }
               } else if (fadeActive) {
                  if (!Resources.isSoundPlaying(0) && autoSave) {
                     Resources.playSound(19, 0, 1);
                  }

                  changeScreen(39);
                  comboCount2 = 0;
               } else {
                  goToNextScreen();
               }
            } else {
               currentIndex = 1;
               currentNode = 27;
               historyStack[0] = 0;
               if (Resources.isSoundPlaying(0) && Resources.currentSound == 0) {
                  dataByteB = 0;
               } else if (musicEnabled) {
                  dataByteB = 1;
               }

               changeScreen(64);
            }
         }

         // Keys 15, 18 and 6 confirm. cueTimer is set to 5 to defer the screen change to the
         // cueTimer == 1 branch above.
         if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            cueTimer = 5;
            // Only sounds above 7 are stopped, so sound 8 can start in their place.
            if (Resources.isSoundPlaying(0) && Resources.currentSound > 7) {
               Resources.stopSound(0);
            }

            if (!Resources.isSoundPlaying(0) && autoSave) {
               Resources.playSound(8, 0, 1);
            }

            if (exitRequested3) {
               gameStarted = true;
               saveState();
            } else {
               for(int column = 0; column < 11; ++column) {
                  damageTable[column + 0][0] = damageTable[column + 0][1];
               }

               exitRequested3 = true;
            }
         }

      }
   }
}
