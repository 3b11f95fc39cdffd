import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlags extends Canvas implements Runnable {
   private static int[] colorsB = new int[]{179, 172, 178, 182, 196, 174, 176, 177};
   private static int[] colorsC = new int[]{171, 172, 178, 196, 174, 176, 177};
   private static int[] menuKeys;
   private static int[] dirKeys;
   private static int[] actionKeys;
   private static int[][] cellGrid2;
   static final int[][] cardRows;
   private static int[][] pairTable;
   private static int[][][] frameData;
   static final int maxLevel;
   private static boolean hasSaveData;
   static Graphics graphics;
   static byte[] keyStates;
   private static byte[] fadeLevels;
   static boolean paused;
   private static long elapsedTime;
   static int screenId;
   private static byte phase;
   static boolean needsRedraw;
   private static boolean busy;
   private static boolean cardFlipped;
   private static boolean dirty;
   private static boolean soundStarted;
   private static Image spriteSheet;
   private static Sprite hud;
   private static byte[] saveData;
   private static int[] selection;
   private static boolean[] dirtyFlags;
   static byte[] playerState;
   static int gameMode;
   private static int[] cardPositions;
   static boolean soundOn;
   private static boolean fadeActive;
   private static byte dataByteA;
   private static byte dataByteB;
   private static byte dataByteC;
   static boolean paused2;
   private static int[] hitCounts;
   private static int tick;
   private static int scrollOffset;
   private static int cursorBank;
   private static int cursorRow;
   private static byte[][][] animFrames;
   private static int[][] boostTable;
   private static int firstVisible;
   private static int visibleCount;
   private static boolean gameOver;
   private static boolean soundEnabled;
   static boolean autoSave;
   private static boolean musicEnabled;
   private static int cursorX;
   private static int levelIndex2;
   private static int cursorY2;
   private static byte[] axisDirection;
   private static int totalScore;
   private static int bestScore;
   static int baseSpeed;
   private static int defensePower;
   static Sprite[] sprites;
   static Sprite[] buttonSprites;
   static Sprite cursorSprite;
   private static String[] labels;
   static int cameraOffset2;
   private static int currentLevel;
   private static int pendingRewards;
   private static boolean hasHints;
   static int defaultLayer;
   static PlayerState player;
   static int currentLevel2;
   private static boolean hasTimer;
   static int checkpointCount;
   private static int bonusCount2;
   private static int[][] gridCells;
   private static boolean clearBackground;
   static boolean isDemo;
   private static int hitCountA;
   private static int hitCountB;
   private static boolean flagBool;
   private static int[] pendingInputs;
   private static int inputLimit;
   private static int[] levelThresholds;
   private static int[][] spawnTable;
   private static byte[][] cardLocked;
   private static byte[][] cardOwned;
   private static int[][] cachedRows;
   private static int pageIndex;
   private static int comboCount2;
   private static int bonusCount4;
   static int[][] damageTable;
   private static int bonusStep;
   private static short[] vertices;
   private static short[] faces;
   private static short[] normals;
   private static short[] cellData2;
   private static short[][] cellLists;
   private static short[][][] cellBlocks;
   private static short[] cellDataB;
   private static short[][] cellListsB;
   private static short[][][] cellBlocksB;
   private static int cellIndex;
   private static int lastScreen;
   private static int byteOffset;
   private static boolean finished;
   private static short[] currentFrames;
   private static long deadline;
   private static boolean flagB;
   private static boolean autoPick;

   /**
    * Returns the position of code in codes, or 0 when it is not listed; "FR" gives 1.
    */
   private static int languageIndex(String code) {
      String[] codes = new String[]{"EN", "FR", "GE", "SP", "IT", "BR", "PT", "TR", "RU", "PL", "SC"};
      if (code == "SP") {
         code = "ES";
      }

      for(int i = 0; i < codes.length; ++i) {
         if (code.equals(codes[i])) {
            return i;
         }
      }

      return 0;
   }

   private static void drawMainMenu() {
      if (needsRedraw) {
         if (busy || cardFlipped || dirty) {
            cardFlipped = true;
         }

         // A redraw request also sets dirtyFlags[0] so the block below repaints; both flags are
         // cleared once it has run.
         dirtyFlags[0] = true;
      }

      if (needsRedraw || dirtyFlags[0]) {
         if (busy || cardFlipped) {
            AppFlags.renderTrack();
         }

         AppFlags.fillRect(0, 0, 240, 320);
         buttonSprites[0].setPalette(0);
         drawBox(30, 70, 180, 175, 0, 0, 0, 0, 8974079, 30651, 8974079);
         int y = AppFlags.drawTitle(5, 0, 2, 1);
         sprites[39].drawFrame(graphics, 24, 120, 85, 2);
         sprites[39].drawFrame(graphics, 24, 120, 220, 0);
         y += 21;
         buttonSprites[1].setPalette(0);
         AppFlags.drawImageAt(3, 1, 120, y - 45, 3);
         buttonSprites[1].setPalette(0);
         y += 6;
         int itemCount;
         if (AppFlags.hasTimer) {
            itemCount = 5;
         } else {
            itemCount = 4;
         }

         for(int item = 0; item < itemCount; ++item) {
            AppFlags.drawMenuItem(y, item);
            y += 27;
         }

         needsRedraw = false;
         dirtyFlags[0] = false;
      }

      if (hasSaveData && !isDemo) {
         int rowY = 255;

         // Two label rows at y 255 and 273, each with an icon chosen by whether that row's
         // axisDirection is -1.
         for(int i = 0; i < 2; ++i) {
            graphics.setColor(10158195);
            graphics.fillRect(5, rowY - 7, 230, 16);
            drawCenteredText(labels[i], 15, rowY, 195, 15, 0, 1);
            if (axisDirection[i] != -1) {
               cursorSprite.drawFrame(graphics, 118, 222, rowY + 6, 0);
            } else {
               cursorSprite.drawFrame(graphics, 117, 222, rowY + 6, 0);
            }

            rowY += 18;
         }
      }

      // Slot 1 keeps the selection from before this frame's input.
      selection[1] = selection[0];
      int length;
      if (hasTimer) {
         length = menuKeys.length;
      } else {
         length = dirKeys.length;
      }

      if (handleKeyInput(0, length, 11, 12, true)) {
         int choice = selection[0];
         // Without the timer the first entry is hidden, so the index is shifted by one to keep the
         // case numbers: selection 0 then means case 1.
         if (!hasTimer) {
            choice = selection[0] + 1;
         }

         switch (choice) {
            case 0:
               setScreen(50);
               break;
            case 1:
               setScreen(50);
               break;
            case 2:
               // The options screen opens on its first item.
               selection[0] = 0;
               setScreen(60);
               break;
            case 3:
               setScreen(50);
               break;
            case 4:
               setScreen(50);
         }
      }

      if (keyStates[19] < 0) {
         setScreen(48);
      }

   }

   private static void drawOptionsMenu2() {
      if (needsRedraw) {
         if (busy || cardFlipped || dirty) {
            cardFlipped = true;
         }

         dirtyFlags[0] = true;
      }

      if (needsRedraw || dirtyFlags[0]) {
         AppFlags.renderTrack();
         if (busy || cardFlipped) {
            AppFlags.renderTrack();
            if (screenId != 60) {
               AppFlags.paintFrame();
            }
         }

         drawBox(30, 70, 180, 175, 0, 0, 0, 0, 8974079, 30651, 8974079);
         AppFlags.fillRect(0, 0, 240, 320);
         buttonSprites[0].setPalette(0);
         int y = AppFlags.drawTitle(4, 0, 2, 1);
         y += 21;
         buttonSprites[1].setPalette(0);
         AppFlags.drawImageAt(7, 1, 120, y - 20, 3);
         buttonSprites[1].setPalette(0);
         y += 27;

         for(int item = 0; item < 4; ++item) {
            AppFlags.drawMenuItem(y, item);
            y += 27;
         }

         needsRedraw = false;
         dirtyFlags[0] = false;
      }

      if (hasSaveData && !isDemo) {
         int rowY = 255;

         for(int i = 0; i < 2; ++i) {
            graphics.setColor(10158195);
            graphics.fillRect(5, rowY - 7, 230, 16);
            drawCenteredText(labels[i], 15, rowY, 195, 10, 0, 1);
            if (axisDirection[i] != -1) {
               cursorSprite.drawFrame(graphics, 118, 222, rowY + 6, 0);
            } else {
               cursorSprite.drawFrame(graphics, 117, 222, rowY + 6, 0);
            }

            rowY += 20;
         }
      }

      sprites[39].drawFrame(graphics, 24, 120, 102, 2);
      sprites[39].drawFrame(graphics, 24, 120, 220, 0);
      if (selection[0] == 0) {
         // A true toggle result sets dirtyFlags[0], which repaints the menu on the next frame.
         dirtyFlags[0] = AppFlags.toggleOption(0);
         // Whichever way these tests go, soundEnabled ends true while item 0 or 1 is selected.
         if (!autoSave && !musicEnabled) {
            if (!autoSave && !musicEnabled) {
               soundEnabled = true;
            }
         } else {
            soundEnabled = true;
         }
      } else if (selection[0] == 1) {
         dirtyFlags[0] = AppFlags.toggleOption(1);
         if (!autoSave && !musicEnabled) {
            if (!autoSave && !musicEnabled) {
               soundEnabled = true;
            }
         } else {
            soundEnabled = true;
         }
      } else if (selection[0] == 2) {
         dirtyFlags[0] = AppFlags.toggleOption(2);
      } else if (selection[0] == 3) {
         dirtyFlags[0] = false;
      }

      selection[1] = selection[0];
      if (handleKeyInput(0, actionKeys.length, 11, 12, true)) {
         switch (selection[0]) {
            case 0:
            case 1:
            case 2:
               dirtyFlags[1] = true;
               break;
            case 3:
               setScreen(52);
         }
      }

      // The main menu selection is reset to the entry that reaches case 2 there: index 2 with the
      // timer, index 1 without, since that menu adds one when the timer is off.
      if (keyStates[19] < 0 && !fadeActive) {
         if (hasTimer) {
            selection[0] = 2;
            selection[1] = 2;
         } else {
            selection[0] = 1;
            selection[1] = 1;
         }

         setScreen(49);
         if (Assets.isPlaying(0)) {
            Assets.stop(0);
         }

         if (!Assets.isPlaying(0) && autoSave) {
            Assets.play(9, 0, 1);
         }
      }

   }

   private static void drawMenuItem(int y, int index) {
      int[] textIds;
      if (hasTimer) {
         textIds = menuKeys;
      } else {
         textIds = dirKeys;
      }

      if (selection[0] == index) {
         sprites[39].drawFrame(graphics, 17, 120, y - 12, 0);
         buttonSprites[1].setPalette(1);
      } else {
         buttonSprites[1].setPalette(0);
      }

      // On the options screen, items 0..2 show an on/off state next to their label
      int stateText = -1;
      if (screenId == 60) {
         if (index == 0) {
            if (autoSave) {
               stateText = 17;
            } else {
               stateText = 16;
            }
         }

         if (index == 1) {
            if (musicEnabled) {
               stateText = 17;
            } else {
               stateText = 16;
            }
         } else if (index == 2) {
            if (gameOver) {
               stateText = 54;
            } else {
               stateText = 55;
            }
         }
      }

      // Items without a state, and every item off the options screen, draw their label alone.
      if (stateText == -1) {
         if (screenId == 60) {
            drawImageAt(actionKeys[index], 1, 120, y, 3);
         } else {
            drawImageAt(textIds[index], 1, 120, y, 3);
         }
      } else if (screenId == 60) {
         drawStringAt(Assets.getText(actionKeys[index]) + " " + Assets.getText(stateText), 1, 120, y, 3);
      }

   }

   private static void drawStatusBar() {
      // Channel 0 volume is 100 or 0 depending on soundEnabled.
      Assets.setVolume(0, soundEnabled ? 100 : 0);
   }

   private static void shiftImagePixels(Image image, int[] pixels, int left, int targetWidth, int top, int anchor, int sourceWidth, int height) {
      image.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, height);
      // getRGB packs rows sourceWidth apart; moving row r by r * extra puts its start at r *
      // targetWidth, so pixels needs targetWidth * height entries. From width 10 to 12, row 2
      // starts at 20 and moves to 24.
      int extra = targetWidth - sourceWidth;
      int shift = extra * height;
      if (shift != 0) {
         // Spread the rows out from the bottom up so each row starts at row * targetWidth
         for(int row = height - 1; row >= 0; --row) {
            shift -= extra;
            int rowStart = row * sourceWidth;

            for(int col = 0; col < sourceWidth; ++col) {
               pixels[rowStart + shift + col] = pixels[rowStart + col];
               pixels[rowStart + col] = 0;
            }
         }

      }
   }

   private static void fillRecentKeys() {
      try {
         if (soundStarted || Assets.isPlaying(0) || paused2) {
            return;
         }

         int pick;
         // A new set of five is drawn only after the last stored track has played; otherwise the
         // next stored track plays.
         if (inputLimit == pendingInputs.length - 1) {
            // Draw a new sequence of five tracks without repeating a neighbour
            do {
               pick = Assets.random(3, 8);
            } while(pick == pendingInputs[4]);

            pendingInputs[0] = pick;

            do {
               pick = Assets.random(3, 8);
            } while(pick == pendingInputs[0]);

            pendingInputs[1] = pick;

            do {
               pick = Assets.random(3, 8);
            } while(pick == pendingInputs[1] || pick == pendingInputs[0]);

            pendingInputs[2] = pick;

            do {
               pick = Assets.random(3, 8);
            } while(pick == pendingInputs[2] || pick == pendingInputs[1] || pick == pendingInputs[0]);

            pendingInputs[3] = pick;

            // Each pick differs from all earlier ones, so the five tracks are distinct and the
            // first also differs from the previous set's last. Assets.random must yield at least
            // five values here or this loop never ends.
            do {
               pick = Assets.random(3, 8);
            } while(pick == pendingInputs[3] || pick == pendingInputs[2] || pick == pendingInputs[1] || pick == pendingInputs[0]);

            pendingInputs[4] = pick;
            inputLimit = 0;
         } else {
            ++inputLimit;
         }

         // This is set even when music is off, so no further track is chosen until soundStarted is
         // cleared.
         soundStarted = true;
         if (musicEnabled) {
            Assets.play(pendingInputs[inputLimit], 0, 1);
         }
      } catch (java.lang.Exception e) {
      }

   }

   private static void updateLevelState() {
      // From level 3 on, damageTable[0][1] keeps the value it already held.
      if (currentLevel2 < 3) {
         damageTable[0][1] = spawnTable[gameMode][currentLevel2];
      }

      // bestScore grows by the damage value on each call and totalScore adds the running
      // bestScore: from 0 with 5 twice, bestScore goes 5 then 10 and totalScore 5 then 15.
      bestScore += damageTable[0][1];
      totalScore += bestScore;
      if (fadeActive) {
         comboCount2 = 0;
         if (autoPick) {
            pageIndex = 1;
            AppFlags.activateThresholdCells();
         } else {
            pageIndex = 0;
            short added = -1;
            int level = currentLevel;
            short[] cells;
            // A null list adds nothing. Each listed cell whose first slot is 0 gets slots 0 to 2
            // set to 1 and is queued on queue 0, so a later call skips it.
            if ((cells = cellLists[level]) != null) {
               for(int i = 0; i < cells.length; ++i) {
                  short cell = cells[i];
                  if (cardOwned[cell][0] == 0) {
                     for(int slot = 0; slot < 3; ++slot) {
                        cardOwned[cell][slot] = 1;
                     }

                     AppFlags.enqueueEvent(0, cell);
                     added = cell;
                  }
               }
            }

            // This is set on every pass through this branch, even when no cell was added.
            cardOwned[0][0] = 2;
            short lastAdded = added;
         }
      }
   }

   static void applyEventBonus() {
      // Event codes other than 0, 2, 3, 4 and 5 leave everything unchanged.
      if (playerState[4] == 3) {
         AppFlags.defensePower = 4096;
         baseSpeed = 4096;
      } else {
         if (playerState[4] == 2) {
            --AppFlags.bestScore;
            --AppFlags.hitCounts[14];
            ++AppFlags.hitCounts[15];
            return;
         }

         if (playerState[4] == 4) {
            // The tier is only raised; a tier of 2 or more is kept and cameraOffset2 is left
            // alone.
            if (player.tier < 2) {
               player.tier = 2;
               AppFlags.cameraOffset2 = 100;
            }

            return;
         }

         if (playerState[4] == 5) {
            // A quarter is removed, rounded down by the shift: 100 becomes 75.
            player.weight -= player.weight >> 2;
            return;
         }

         if (playerState[4] == 0) {
            // A tenth is added with integer division: 95 becomes 104, and values from -9 to 9 do
            // not change.
            player.baseStat += player.baseStat / 10;

            for(int i = 0; i < 4; ++i) {
               player.stats[i] += player.stats[i] / 10;
            }

            return;
         }
      }

   }

   private static int findFlaggedRow() {
      for(int row = 0; row < cardOwned.length; ++row) {
         for(int col = 0; col < cardOwned[row].length; ++col) {
            if (cardOwned[row][col] == 1) {
               return row;
            }
         }
      }

      // 6 means no row holds a 1.
      return 6;
   }

   private static int findFlaggedColumn(int row) {
      for(int col = 0; col < cardOwned[row].length; ++col) {
         if (cardOwned[row][col] == 1) {
            return col;
         }

         // Once column 0 is not 1, a nonzero column 5 is returned before any later column is
         // checked, so rows need at least six entries.
         if (cardOwned[row][5] != 0) {
            return 5;
         }
      }

      // 0 is returned both when nothing is flagged and when column 0 holds the flag.
      return 0;
   }

   private static boolean hasAnyFlagged() {
      for(int row = 0; row < cardOwned.length; ++row) {
         // Only column 1 is tested, for any nonzero value.
         if (cardOwned[row][1] != 0) {
            return true;
         }
      }

      return false;
   }

   private static void activateThresholdCells() {
      // The row count is fixed at seven, so cellGrid2 and cardOwned need at least seven rows.
      for(int row = 0; row < 7; ++row) {
         for(int col = 0; col < cellGrid2[row].length; ++col) {
            // A cell turns on once bonusStep reaches its threshold and only while it is still 0,
            // so each cell is queued at most once.
            if (bonusStep >= cellGrid2[row][col] && cardOwned[row][col] == 0) {
               cardOwned[row][col] = 1;
               // The cell index is row * 6 + col, six cells per row in the second cell table.
               // Field 7's lowest set bit and field 2 give the coordinates passed to markCellDone.
               int bit = lowestSetBit(getCellData(col + row * 6, 7));
               int group = getCellData(row * 6 + col, 2);
               // Group goes in bits 16 and up, bit in bits 8 to 15 and row in bits 0 to 7, so bit
               // and row must stay below 256. Group 2, bit 3, row 1 gives 131841.
               AppFlags.enqueueEvent(1, (group << 16) + (bit << 8) + row);
               AppFlags.markCellDone(group, bit);
               pageIndex = 1;
            }
         }
      }

   }

   private static void markCellDone(int row, int col) {
      cardLocked[row][col] = 2;
   }

   private static void updateLevelIndex() {
      levelIndex2 = AppFlags.findLevelForScore(bonusCount4);
   }

   private static int findLevelForScore(int score) {
      // The result is the first i from 1 to 29 whose threshold exceeds score, else 30; a score
      // below levelThresholds[1] gives 1, and levelThresholds[0] is never read.
      int level = 30;

      for(int i = 1; i < 30; ++i) {
         if (score < levelThresholds[i]) {
            level = i;
            break;
         }
      }

      return level;
   }

   private static void enqueueEvent(int queue, int value) {
      // Queues are made on first use: five queues of ten slots each, -1 marking a free slot, so
      // queue must be 0 to 4.
      if (cachedRows == null) {
         cachedRows = new int[5][];
      }

      if (cachedRows[queue] == null) {
         cachedRows[queue] = new int[10];

         for(int i = 0; i < cachedRows[queue].length; ++i) {
            cachedRows[queue][i] = -1;
         }
      }

      // When all ten slots are taken the value is dropped without notice, and a value of -1 would
      // read as a free slot.
      for(int i = 0; i < cachedRows[queue].length; ++i) {
         if (cachedRows[queue][i] == -1) {
            cachedRows[queue][i] = value;
            break;
         }
      }

   }

   private static void loadMeshData() {
      String path = "/8";

      try {
         Assets.openResource(path);
      } catch (java.lang.Exception e) {
      }

      int i = 0;

      try {
         Assets.selectEntry(0);
      } catch (java.lang.Exception e) {
      }

      // Each vertex is four values, a 16-bit one followed by three signed bytes; faces use six and
      // normals three per entry, each led by a 16-bit value.
      vertices = new short[AppFlags.readInt() << 2];

      for(i = 0; i < vertices.length; ++i) {
         if (i % 4 == 0) {
            vertices[i] = (short)AppFlags.readShort();
         } else {
            vertices[i] = (short)AppFlags.readSignedByte();
         }
      }

      faces = new short[AppFlags.readInt() * 6];

      for(i = 0; i < faces.length; ++i) {
         if (i % 6 == 0) {
            faces[i] = (short)AppFlags.readShort();
         } else {
            faces[i] = (short)AppFlags.readSignedByte();
         }
      }

      normals = new short[AppFlags.readInt() * 3];

      for(i = 0; i < normals.length; ++i) {
         if (i % 3 == 0) {
            normals[i] = (short)AppFlags.readShort();
         } else {
            normals[i] = (short)AppFlags.readSignedByte();
         }
      }

      // Both cell tables hold 22 values per entry, and the count read first sets how many entries
      // follow.
      cellData2 = new short[AppFlags.readInt() * 22];
      cellLists = new short[cellData2.length / 22][];
      cellBlocks = new short[cellData2.length / 22][5][];
      AppFlags.readCellTables(cellData2.length / 22, cellData2, cellLists, cellBlocks);
      cellDataB = new short[AppFlags.readInt() * 22];
      cellListsB = new short[cellDataB.length / 22][];
      cellBlocksB = new short[cellDataB.length / 22][5][];
      AppFlags.readCellTables(cellDataB.length / 22, cellDataB, cellListsB, cellBlocksB);

      try {
         Assets.closeResource();
      } catch (java.lang.Exception e) {
      }

   }

   private static void readCellTables(int count, short[] data, short[][] lists, short[][][] blocks) {
      for(int entry = 0; entry < count; ++entry) {
         int field;
         // Fields 0, 7, 9, 11 and 12..21 are 16-bit values, the others signed bytes
         for(field = 0; field < 22; ++field) {
            if (field % 22 != 0 && field % 22 != 7 && field % 22 != 9 && field % 22 != 11 && field % 22 < 12) {
               data[field + entry * 22] = (short)AppFlags.readSignedByte();
            } else {
               data[field + entry * 22] = (short)AppFlags.readShort();
            }
         }

         // A list or block length of 0 or less leaves that slot null.
         int listLength;
         if ((listLength = AppFlags.readInt()) > 0) {
            lists[entry] = new short[listLength];

            for(int i = 0; i < listLength; ++i) {
               lists[entry][i] = (short)AppFlags.readShort();
            }
         }

         for(int block = 0; block < 5; ++block) {
            int blockLength;
            if ((blockLength = AppFlags.readInt()) > 0) {
               blocks[entry][block] = new short[blockLength];
            }

            for(int i = 0; i < blockLength; ++i) {
               blocks[entry][block][i] = (short)AppFlags.readShort();
            }
         }
      }

   }

   private static int getCellData(int index, int field) {
      return cellDataB[index * 22 + field];
   }

   private static void loadStage(int stage, int frameSet, boolean reload) {
      int source = 1;
      short[] frames;
      if (source == 0) {
         frames = cellBlocks[stage][frameSet];
      } else {
         // The second table is always used, six cells per stage: stage 2 with pendingRewards 3 is
         // cell 15.
         int cell = stage * 6 + pendingRewards;
         frames = cellBlocksB[cell][frameSet];
      }

      currentFrames = frames;
      // Playback of the chosen frames restarts from the beginning with no deadline.
      byteOffset = 0;
      lastScreen = 0;
      finished = false;
      deadline = -1L;
      flagB = false;
      if (!flagBool) {
         hasSaveData = true;
      } else {
         hasSaveData = false;
      }

      if (!flagBool) {
         gameMode = lowestSetBit(readStageValue(stage, pendingRewards, 7, true));
      }

      cardPositions[0] = readStageValue(stage, pendingRewards, 12, true);
      cardPositions[1] = readStageValue(stage, pendingRewards, 13, true);
      cardPositions[2] = readStageValue(stage, pendingRewards, 14, true);
      cardPositions[3] = readStageValue(stage, pendingRewards, 15, true);
      // Modes 2 and 4 multiply all four values by 1000.
      if (gameMode == 4 || gameMode == 2) {
         cardPositions[0] *= 1000;
         cardPositions[1] *= 1000;
         cardPositions[2] *= 1000;
      }

      if (gameMode == 4 || gameMode == 2) {
         cardPositions[3] *= 1000;
      }

      // With flagBool set, layer and checkpoint count come from row pendingRewards of pairTable
      // instead of the stage data.
      if (!flagBool) {
         defaultLayer = readStageValue(stage, pendingRewards, 10, true);
      } else {
         defaultLayer = pairTable[pendingRewards][0];
      }

      readStageValue(stage, pendingRewards, 8, true);
      if (!flagBool) {
         checkpointCount = readStageValue(stage, pendingRewards, 4, true);
      } else {
         checkpointCount = pairTable[pendingRewards][1];
      }

      if (hasHints) {
         bonusCount2 = readStageValue(stage, pendingRewards, 2, true);
      }

      // Demo play and mode 2 force 100 checkpoints over either source.
      if (isDemo || gameMode == 2) {
         checkpointCount = 100;
      }

   }

   private static void setCellIndex(int index, int offset, boolean useSecondTable) {
      if (!useSecondTable) {
         cellIndex = index;
         return;
      }

      // The second table packs six cells per index, as in readStageValue and getCellData.
      cellIndex = index * 6 + offset;
   }

   private static int readStageValue(int index, int offset, int field, boolean useSecondTable) {
      // Only this path records cellIndex.
      if (!useSecondTable) {
         cellIndex = index;
         return cellData2[index * 22 + field];
      }

      return getCellData(index * 6 + offset, field);
   }

   private static void setBonusLevel(int level) {
      if (level < 6) {
         autoPick = true;
      } else {
         autoPick = false;
      }

   }

   private static boolean checkStageEnd() {
      // A stage with no frames counts as already ended.
      if (currentFrames == null) {
         return true;
      } else {
         // Key 19 ends the stage at once and asks for a full redraw.
         if (keyStates[19] < 0) {
            deadline = -1L;
            finished = true;
            needsRedraw = true;
            return true;
         } else {
            return finished;
         }
      }
   }

   private static boolean checkHit() {
      if (currentFrames == null) {
         return false;
      } else {
         if (keyStates[19] < 0 || keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0 || keyStates[18] < 0) {
            clearBackground = true;
            hitCountB = 0;
            hitCountA = 0;
            // The value at byteOffset counts the entries after it: with byteOffset 0, a value of 3
            // and four frames, 0 + 3 + 1 = 4 exceeds the last index 3 and the stage finishes.
            if (byteOffset + currentFrames[byteOffset] + 1 > currentFrames.length - 1) {
               finished = true;
               deadline = -1L;
            } else if (lastScreen == 3) {
               // True is returned only when more data remains and lastScreen is 3.
               deadline = -1L;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The read helpers turn any exception into -1.
    */
   private static int readInputByte() {
      try {
         return Assets.readByte();
      } catch (java.lang.Exception e) {
         return -1;
      }
   }

   private static int readInt() {
      try {
         return Assets.readInt();
      } catch (java.lang.Exception e) {
         return -1;
      }
   }

   private static int readShort() {
      try {
         return Assets.readShort();
      } catch (java.lang.Exception e) {
         return -1;
      }
   }

   // Interprets the low byte of the next input value as a signed two's-complement number
   private static int readSignedByte() {
      int raw = readInputByte();
      int value;
      // For example raw 200 has bit 7 set, ~200 & 127 is 55, so the value is -56, the same as 200
      // - 256, while raw 100 stays 100. A failed read gives -1, which comes out as -1, the same as
      // byte 255.
      if ((raw & 128) >> 7 == 1) {
         value = -((~raw & 127) + 1);
      } else {
         value = raw & 127;
      }

      return value;
   }

   private static void initRandomPairs() {
      for(int i = 0; i < 5; ++i) {
         // gridCells needs at least five rows of two entries each.
         gridCells[i][0] = Assets.random(0, 2048);
         gridCells[i][1] = Assets.random(0, 50);
      }

   }
}
