import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlags extends Canvas implements Runnable {
    private static int[] menuLabels;
    private static int[] menuKeys;
    private static int[] dirKeys;
    private static int[] actionKeys;
    private static int[] codeTable1;
    private static int[] codeTable2;
    private static int[][] cellGrid;
    private static int[] colorTable;
    private static int[][] cellGrid2;
    private static int[] indexTable;
    static final int[][] cardRows;
    private static int[][] spriteTable;
    private static int chosenStage;
    private static int[][][] frameData;
    private static int chosenRound;
    static final int[][] slotTable;
    static final int maxLevel;
    private static int[] colorMasks;
    private static int[] delays;
    private static boolean buyingMode;
    private static int[] cellBuffer;
    static Graphics graphics;
    static byte[] keyStates;
    private static long elapsedTicks;
    static int frameCounter;
    private static long startTime;
    static int screenId;
    private static int currentState;
    private static int cursorY;
    private static int menuOffset;
    static boolean needsRedraw;
    private static boolean busy;
    private static boolean cardFlipped;
    private static int timeStep;
    private static int levelIndex;
    private static int layoutW;
    private static int introProgress;
    private static Image spriteSheet;
    private static Sprite hud;
    private static Sprite hudSprite;
    private static byte[] saveData;
    private static int[] selection;
    private static boolean debugMode;
    private static boolean[] dirtyFlags;
    private static int currentIndex;
    private static int currentNode;
    static byte[] playerState;
    static int gameMode;
    private static int[] cardPositions;
    static boolean soundOn;
    static byte difficulty;
    private static String statusText;
    private static boolean fromReplay;
    private static int[] cursorPositions;
    private static byte[][] textTable;
    private static byte[][][] animFrames;
    private static byte[][] cellState;
    private static byte[][] cellTimer;
    private static int[][] costTable;
    private static int[][] boostTable;
    private static boolean gameOver;
    static boolean autoSave;
    private static int[] levelScores;
    private static byte[][] cardRows2;
    private static int totalScore;
    private static int carX;
    private static int bannerY;
    static Sprite[] sprites;
    private static int bannerX;
    static Sprite[] buttonSprites;
    private static byte[] introBytes;
    private static String[] labels;
    private static int loadState;
    private static int currentLevel;
    private static int pendingRewards;
    static int animFlags;
    static boolean isDemo;
    private static boolean ammoEmpty;
    private static byte[] saveData2;
    private static String labelText;
    private static boolean dirtyFlag;
    private static boolean actionDone;
    private static int[] hoverTimers;
    private static int selectedRow;
    private static byte[] dataFlags;
    private static boolean headerDirty;
    private static String messageText2;
    private static byte[] cardKind;
    private static byte[][][] cellData;

    private static boolean drawResult(int menuIndex) {
        // The selection resets to the first option only on a redraw request made while not busy.
        if (needsRedraw && !busy) {
            selection[menuIndex] = 0;
        }

        needsRedraw = false;
        dirtyFlags[menuIndex] = false;
        fillRect(0, 0, 240, 320);
        drawMenu(false);
        graphics.setColor(76117);
        graphics.fillRect(0, 0, 240, 320);
        // These four screens skip the footer frame here and the money line below. Both tests must
        // list the same screens.
        if (screenId != 29 && screenId != 36 && screenId != 19 && screenId != 61) {
            drawBox(0, 290, 240, 30, 0, 0, 0, 0, 48127, 48127, 48127);
            drawBox(10, 135, 220, 115, 0, 0, 0, 0, 184051, 756945, 184051);
            graphics.setColor(36559);
            graphics.fillRect(0, 305, 240, 10);
            graphics.setColor(40671);
            graphics.fillRect(0, 310, 240, 30);
            hud.drawFrame(graphics, 6, 120, 290, 0);
        }

        drawBox(10, 135, 220, 115, 0, 0, 0, 0, -16718850, 30651, -16718850);
        String text;
        int choice;
        if (screenId == 19) {
            drawBox(1, 1, 238, 27, 0, 0, 0, 0, 8974079, 30651, 8974079);
            buttonSprites[1].setPalette(0);
            drawImageAt(177, 1, 120, 15, 3);
        }

        if (screenId == 36) {
            text = Assets.getText(249);
            text = wrapText(text, 1, 190);
        } else if (screenId == 61) {
            text = Assets.getText(4);
            text = wrapText(text, 1, 210);
        } else if (screenId == 31) {
            buttonSprites[1].setPalette(1);
            text = Assets.getText(cursorPositions[selection[4]] + dataFlags[selection[4]]);
            drawStringAt(text, 1, 123, 50, 17);
            choice = selection[currentIndex];
            // When the current stage's cell at selectedRow is set, the stored state for choice is
            // copied into dataFlags before the price lookup reads it.
            if (cellState[playerState[0]][selectedRow] != 0) {
                dataFlags[choice] = cellState[playerState[0]][choice];
            }

            // Price is element 0 of the next frame entry times 100, so a stored 7 shows 700.
            // dataFlags[choice] + 1 must stay within animFrames[selectedRow].
            int price = animFrames[selectedRow][dataFlags[choice] + 1][0] * 100;
            text = Assets.getText(9);
            text = Sprite.formatText(text, Integer.toString(price));
            text = wrapText(text, 1, 220);
        } else if (screenId == 29) {
            text = Assets.getText(8);
            text = wrapText(text, 1, 220);
        } else {
            text = Assets.getText(7);
            text = wrapText(text, 1, 220);
        }

        buttonSprites[1].setPalette(0);
        measureString(text, 1, 120, 70, 17);
        text = Assets.getText(1);
        drawLabels(null, text, 0);
        fillRect(0, 0, 240, 320);
        dirtyFlags[menuIndex] = false;

        for (choice = 0; choice < 2; ++choice) {
            if (selection[menuIndex] == choice) {
                buttonSprites[1].setPalette(1);
                // The highlight moves up 27 px per option: option 0 sits at y 207 and option 1 at
                // y 180. Text 16 labels option 0 and text 17 labels option 1.
                sprites[25].drawFrame(graphics, 47, 120, 207 + -(selection[menuIndex] * 27), 0);
            } else {
                buttonSprites[1].setPalette(0);
            }

            drawImageAt(choice == 1 ? 17 : 16, 1, 120, 207 + 27 * -choice, 3);
        }

        int bounce;
        int wave;
        // frameCounter % 18 / 6 steps through 0, 1, 2, holding each value for six frames
        // (frameCounter 13 gives 13 / 6 = 2). It is never negative, so bounce always equals wave
        // and the else branch only ever yields 0.
        if ((wave = frameCounter % 18 / 6) > 0) {
            bounce = wave;
        } else {
            bounce = -wave;
        }

        sprites[39].drawFrame(graphics, 24, 120, 160 - bounce, 2);
        sprites[39].drawFrame(graphics, 24, 120, 225 + bounce, 0);
        buttonSprites[1].setPalette(0);
        if (screenId != 29 && screenId != 36 && screenId != 19 && screenId != 61) {
            text = formatMoney(totalScore);
            drawStringAt(text, 1, 120, 298, 17);
        }

        return drawBox2(menuIndex, 2, 11, 12, true);
    }

    private static void drawTitle() {
        if (currentState != 2) {
            fillRect(0, 0, 240, 320);
            graphics.setColor(208219);
            graphics.fillRect(0, 0, 240, 320);
            drawBox(10, 60, 220, 200, 0, 0, 0, 0, 8974079, 30651, 8974079);
        }

        if (currentState == 2) {
            if (cardFlipped) {
                hudSprite.drawFrame(graphics, 0, 120, 120, 0);
            } else {
                // When not flipped, only the bottom 60 px strip of the sprite is redrawn. The
                // full-screen clip is then restored for later drawing.
                Sprite.setClip(graphics, 0, 260, 240, 60);
                hudSprite.drawFrame(graphics, 0, 120, 120, 0);
                Sprite.setClip(graphics, 0, 0, 240, 320);
            }
        }

        // && binds tighter than ||, so screen 14 qualifies only while currentState is 47. Screens
        // 46, 15, 45 and 17 qualify in any state.
        if (screenId == 46 || screenId == 14 && currentState == 47 || screenId == 15 || screenId == 45 || screenId == 17) {
            if (labelText == null) {
                labelText = Assets.getText(238 + gameMode);
            }

            // Both strings are loaded lazily and reused on later frames while non-null. Text id
            // 333 + 2 * gameMode, so gameMode 3 reads text 339.
            if (saveData2 == null) {
                if (!isDemo && !ammoEmpty) {
                    saveData2 = Assets.getTextBytes(333 + (gameMode << 1));
                    saveData2 = wrapUtf8(saveData2, 0, 208);
                } else {
                    saveData2 = Assets.getTextBytes(351);
                    saveData2 = wrapUtf8(saveData2, 0, 208);
                }
            }

            if (!isDemo) {
                buttonSprites[1].setPalette(0);
                if (!ammoEmpty) {
                    drawStringAt(labelText, 1, 120, 15, 17);
                } else {
                    drawUtf8At(Assets.getTextBytes(352), 1, 120, 15, 17);
                }
            } else if (screenId == 17) {
                drawUtf8At(Assets.getTextBytes(180), 1, 120, 15, 17);
            } else {
                drawUtf8At(Assets.getTextBytes(352), 1, 120, 15, 17);
            }

            buttonSprites[0].setPalette(0);
            buttonSprites[0].setPalette(0);
            measureUtf8(saveData2, 0, 120, 160, 3);
        } else {
            buttonSprites[0].setPalette(0);
            if (introBytes != null) {
                measureUtf8(introBytes, 0, 120, 108, 3);
            }
        }

    }

    private static void drawProgress(int x, int y, int total) {
        try {
            String text = new String(saveData, "UTF-8");
            StringBuffer line = new StringBuffer();
            // Integer percentage, so loadState 3 of total 8 shows 37 %. A zero total throws
            // ArithmeticException, which the catch turns into a silent skip of this frame's text.
            text = line.append(text).append(loadState * 100 / total).toString();
            StringBuffer withPercent = new StringBuffer();
            text = withPercent.append(text).append("%").toString();
            buttonSprites[0].drawString(graphics, text, 120, 300, 33, false);
        } catch (Exception e) {
            return;
        }
    }

    private static void drawBar(int x, int y, int progress, int total) {
        if (progress > 0) {
            graphics.setColor(15329769);
            // Fills up to 200 px in proportion: progress 5 of 20 gives 50 px. total must be
            // non-zero whenever progress is positive.
            clipAndDraw(20, 307, progress * 200 / total, 8);
        }

        sprites[39].drawFrameTransformed(graphics, 2, animFlags & 2, 15, 307, 0);
    }

    private static void loadIntro() {
        introBytes = null;
        introBytes = Assets.getTextBytes(Assets.randomRange(300, 306));
        introBytes = wrapUtf8(introBytes, 0, 225);
        // In demo mode the random text is replaced by text 351.
        if (isDemo) {
            introBytes = Assets.getTextBytes(351);
            introBytes = wrapUtf8(introBytes, 0, 225);
        }

    }

    private static void loadLevelLabels() {
        labels[0] = null;
        labels[1] = null;
        int level = playerState[1];
        int stage = playerState[2];
        // Replay takes level and stage from currentLevel and pendingRewards. On screen 28 the
        // highlighted entry overrides the stage, and this happens after the replay check so it
        // takes precedence.
        if (fromReplay) {
            level = currentLevel;
            stage = pendingRewards;
        }

        if (screenId == 28) {
            stage = selection[currentIndex];
        }

        // Entries 0 and 1 of a stage record index spriteTable, whose column 1 holds a text id.
        // Entries 2 and 3 are the numbers substituted into those texts.
        labels[0] = Assets.getText(spriteTable[frameData[level][stage][0]][1]);
        labels[1] = Assets.getText(spriteTable[frameData[level][stage][1]][1]);

        for (int i = 0; i < 2; ++i) {
            labels[i] = Sprite.formatText(labels[i], Integer.toString(frameData[level][stage][i + 2]));
        }

    }

    private static void markRepaint() {
        gameOver = true;
    }

    private static void drawHeader(String title, String right, String left, boolean showBg) {
        // Because !dirtyFlag is already required, the bracketed test is always true. The title is
        // drawn exactly when dirtyFlag is false, actionDone is true and title is non-null,
        // whatever currentIndex holds.
        if (!dirtyFlag && actionDone && title != null && (!dirtyFlag || currentIndex == 1)) {
            buttonSprites[1].setPalette(1);
            drawStringAt(title, 1, 120, 10, 17);
        }

        if (screenId != 59) {
            drawLabels(right, left, 0);
        }

        if (screenId == 39) {
            drawPanel(0, 95, 240, 127, 0);
        } else if (screenId == 37) {
            drawPanel(0, 35, 240, 174, 0);
        }

    }

    private static void drawPanel(int x, int y, int w, int h, int tile) {
        if (tile == 0) {
            graphics.setColor(7500402);
            Sprite.fillRect(graphics, 0, y, 240, h);
        }

        fillRect(0, y, 240, h);
        int tileWidth = sprites[25].frameWidth(65);
        int tileHeight = sprites[25].frameHeight(65);

        // Frame 65 must have a positive height and width, or these loops never end. The last row
        // may extend past y + h.
        for (int tileY = y; tileY < y + h; tileY += tileHeight) {
            for (int tileX = 0; tileX < 240; tileX += tileWidth) {
                sprites[25].drawFrame(graphics, 65, tileX, tileY, 0);
            }
        }

        fillRect(0, 0, 240, 320);
        graphics.setColor(16009481);
        // The lower line starts at y + h, just below the tiled area.
        Sprite.fillRect(graphics, 0, y, 240, 2);
        Sprite.fillRect(graphics, 0, y + h, 240, 2);
    }

    private static void drawMessages(int rightTextId, int leftTextId, int palette) {
        try {
            String right = null;
            String left = null;
            // A negative id means that side gets no label. Exceptions from loading or drawing are
            // swallowed.
            if (rightTextId >= 0) {
                right = Assets.getText(rightTextId);
            }

            if (leftTextId >= 0) {
                left = Assets.getText(leftTextId);
            }

            drawLabels(right, left, 0);
        } catch (Exception e) {
            return;
        }
    }

    private static void showLabels(String right, String left) {
        drawLabels(right, left, 0);
    }

    private static void drawLabels(String right, String left, int palette) {
        buttonSprites[0].setPalette(palette);
        if (right != null) {
            // Screens 43 and 44 use frame 20 for the right label instead of 13.
            if (screenId != 43 && screenId != 44) {
                sprites[39].drawFrame(graphics, 13, 230, 317, 0);
            } else {
                sprites[39].drawFrame(graphics, 20, 230, 317, 0);
            }
        }

        if (left != null) {
            sprites[39].drawFrame(graphics, 12, 10, 317, 0);
        }

    }

    private static void drawIcon(boolean highlighted, int x, int y, boolean animated, int set) {
        // Highlighted icons use frames 4/5 and others 6/7. When animated, they alternate every 4
        // frames. Each set adds 4, so set 2, highlighted, at frameCounter % 8 = 5 gives frame 13.
        int frame = highlighted ? 4 : 6;
        if (animated) {
            frame = frameCounter % 8 < 4 ? 6 : 7;
            if (highlighted) {
                frame = frameCounter % 8 < 4 ? 4 : 5;
            }
        }

        frame += set << 2;
        sprites[39].drawFrame(graphics, frame, x, y, 0);
    }

    private static void countStats() {
        int i;
        // Every slot is reset first, so the repeated calls in drawStats do not accumulate.
        // levelScores needs at least five entries.
        for (i = 0; i < levelScores.length; ++i) {
            levelScores[i] = 0;
        }

        // Slots 0-2 count the values 0, 1 and 2 in columns 1 to 5 of each row; column 0 is
        // skipped.
        for (i = 0; i < cardRows2.length; ++i) {
            for (int j = 1; j < 6; ++j) {
                if (cardRows2[i][j] == 0) {
                    ++levelScores[0];
                }

                if (cardRows2[i][j] == 1) {
                    ++levelScores[1];
                }

                if (cardRows2[i][j] == 2) {
                    ++levelScores[2];
                }
            }
        }

        // Unlike the hoverTimers scan in updateMenu, this count includes index 0.
        for (i = 0; i < cardKind.length; ++i) {
            if (cardKind[i] == 2) {
                ++levelScores[3];
            }
        }

        for (i = 0; i < cellData.length; ++i) {
            for (int j = 0; j < cellData[i].length; ++j) {
                // This indexes cellState by the inner counter j, not by i. Each cellData row
                // therefore adds the same count, namely the nonzero entries of the current stage's
                // cellState at columns 0..cellData[i].length-1.
                if (cellState[playerState[0]][j] != 0) {
                    ++levelScores[4];
                }
            }
        }

    }

    private static void updateSelection() {
        int option;
        int y;
        byte stage;
        // cardFlipped marks the first frame: the selection resets and the stage's slot sprite is
        // drawn once.
        if (cardFlipped) {
            selection[currentIndex] = 0;
        }

        if (cardFlipped || dirtyFlags[currentIndex]) {
            if (cardFlipped) {
                stage = playerState[0];
                int slot = slotTable[stage][2];
                sprites[slot].setPalette(cellTimer[stage][0]);
                sprites[slot].drawFrame(graphics, 0, 195, 97, 0);
            }

            dirtyFlags[currentIndex] = false;
        }

        y = 127;

        for (option = 0; option < 2; ++option) {
            if (selection[currentIndex] == option) {
                sprites[25].drawFrame(graphics, 47, 135, y, 0);
            }

            buttonSprites[1].setPalette(0);
            drawImageAt(GameData.menuTextIds[option], 1, 75, y, 6);
            y += 31;
        }

        if (drawBox2(currentIndex, 2, 11, 12, true)) {
            enterOption(selection[currentIndex]);
        }

        if (keyStates[19] < 0) {
            goBack();
        }

    }

    private static void updateMenu() {
        byte stage = playerState[0];
        if (cardFlipped) {
            if (currentState == 28) {
                // On entry from state 28 the cursor starts on the last option; otherwise it starts
                // on the first.
                selection[currentIndex] = GameData.menuTextIds.length - 1;
            } else {
                selection[currentIndex] = 0;
            }
        }

        int i;
        int y;
        if (cardFlipped || dirtyFlags[currentIndex]) {
            if (cardFlipped) {
                // hoverTimers -1 means no marker and 0 means a marker is due. The scans below can
                // only set slots 0 and 1 to 0; slots 2 and 3 stay -1. The array must be at least
                // as long as GameData.menuTextIds.
                for (i = 0; i < 4; ++i) {
                    hoverTimers[i] = -1;
                }

                for (i = 1; i < cardKind.length; ++i) {
                    if (cardKind[i] == 1) {
                        hoverTimers[0] = 0;
                        break;
                    }
                }

                for (i = 0; i < cellData[stage].length; ++i) {
                    for (int j = 1; j < cellData[stage][i].length; ++j) {
                        if (cellData[stage][i][j] == 1) {
                            hoverTimers[1] = 0;
                            // This break leaves only the inner loop. The outer loop keeps
                            // scanning, but it can only set the same slot to 0 again.
                            break;
                        }
                    }
                }

                drawMenu(false);
                graphics.setColor(5419502);
                clipAndDraw(0, 0, 240, 200);
                hud.drawFrame(graphics, 0, 120, 120, 0);
                hud.drawFrame(graphics, 1, 120, 10, 0);
                hud.drawFrame(graphics, 2, 120, 275, 0);
                drawBox(Layout.menuBoxX, Layout.menuBoxY - (int)(Layout.scaleY * 10.0F), Layout.menuBoxW + (int)(Layout.scaleX * 2.0F), Layout.menuBoxH, Layout.menuInnerX - (int)(Layout.scaleX * 5.0F), Layout.menuInnerY - (int)(Layout.scaleY * 10.0F), Layout.menuInnerW + (int)(Layout.scaleX * 10.0F), Layout.menuInnerH, 0, 30651, 8974079);
                buttonSprites[1].setPalette(1);
                buttonSprites[1].drawText(graphics, messageText2, 150, 22, 1);
                int slot = slotTable[stage][2];
                sprites[slot].setPalette(cellTimer[stage][0]);
                sprites[slot].drawFrame(graphics, 0, 168, 272, 0);
            }

            y = 88;

            for (i = 0; i < GameData.menuTextIds.length; ++i) {
                sprites[25].drawFrame(graphics, GameData.menuIconFrames[i], 45, y - 10, 0);
                y += 31;
            }

            dirtyFlags[currentIndex] = false;
        }

        y = 88;

        for (i = 0; i < GameData.menuTextIds.length; ++i) {
            int palette = 1;
            if (selection[currentIndex] == i) {
                palette = 0;
                sprites[25].drawFrame(graphics, 47, 135 + i * 7, y, 0);
            }

            buttonSprites[0].setPalette(palette);
            drawImageAt(GameData.menuTextIds[i], 1, 75, y, 6);
            // place the marker just past the label that was drawn last
            if (hoverTimers[i] == 0) {
                // For example, row 1 with a 40 px label gives 75 + 7 + 40 + 4 = 126. From then on
                // the value is positive, so it is computed only once per entry into the menu.
                hoverTimers[i] = 75 + i * 7 + Sprite.lastTextWidth + 4;
            }

            y += 31;
        }

        for (i = 0; i < GameData.menuTextIds.length; ++i) {
            // The marker blinks, shown for 5 frames out of every 10.
            if (hoverTimers[i] > 0 && frameCounter % 10 < 5) {
                sprites[25].drawFrame(graphics, 33 + layoutW, hoverTimers[i], 88 + i * 31 - 4, 0);
            }
        }

        if (drawBox2(currentIndex, GameData.menuTextIds.length, 11, 12, true)) {
            // Column selection+3 of the current node names a target node. If that node's column 0
            // is 43, the menu jumps to screen 43 instead of entering the option. currentNode is
            // assigned after setScreen, so it ends as 3 regardless of what setScreen does.
            if (cellGrid[cellGrid[currentNode][selection[currentIndex] + 3]][0] == 43) {
                currentIndex = 1;
                setScreen(43);
                currentNode = 3;
            } else {
                enterOption(selection[currentIndex]);
            }
        }

        if (keyStates[19] < 0) {
            goBack();
        }

    }

    private static void drawStats() {
        int rank;
        int percent;
        countStats();
        // The hud frames are drawn only while headerDirty is set, then skipped until it is set
        // again.
        if (headerDirty) {
            hud.drawFrame(graphics, 0, 120, 120, 0);
            hud.drawFrame(graphics, 1, 120, 160, 0);
            hud.drawFrame(graphics, 2, 120, 275, 0);
            hud.drawFrame(graphics, 3, 240, 275, 0);
            headerDirty = false;
        }

        drawBox(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxW, Layout.statsBoxH + 20, Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerW, Layout.statsInnerH + 20, 0, 30651, 8974079);
        drawTitleBar(196, true);
        String text = Assets.getText(2);
        drawLabels(text, null, 0);
        if (messageText2 != null) {
            buttonSprites[1].setPalette(0);
            drawStringAt(messageText2, 1, 120, 60, 17);
        }

        countStats();
        graphics.setColor(0);
        Sprite.fillRect(graphics, 25, 243, 190, 6);
        graphics.setColor(15329769);
        // The percentage is truncated before scaling to the 190 px bar. A cost of 105 gives 50 %,
        // so the bar is 95 px wide.
        Sprite.fillRect(graphics, 25, 243, sumCellCosts() * 100 / 210 * 190 / 100, 6);
        percent = sumCellCosts() * 100 / 210;
        // Rank bands: up to 20 % gives 0, 21-40 gives 1, 41-60 gives 2, 61-80 gives 3, 81-99 gives
        // 4 and exactly 100 gives 5. Anything above 100 falls back to 0. The rank selects text 360
        // + rank.
        if (percent > 20) {
            if (percent > 20 && percent <= 40) {
                rank = 1;
            } else if (percent > 40 && percent <= 60) {
                rank = 2;
            } else if (percent > 60 && percent <= 80) {
                rank = 3;
            } else if (percent > 80 && percent <= 99) {
                rank = 4;
            } else if (percent == 100) {
                rank = 5;
            } else {
                rank = 0;
            }
        } else {
            rank = 0;
        }

        carX = rank;
        buttonSprites[1].setPalette(1);
        drawImageAt(360 + carX, 1, 120, 69, 3);
        StringBuffer percentLine = new StringBuffer();
        text = String.valueOf(sumCellCosts() * 100 / 210);
        text = percentLine.append(text).append("%").toString();
        drawStringAt(text, 0, 187, 255, 20);
        text = Assets.getText(199);
        drawStringAt(text, 0, 22, 255, 20);
        buttonSprites[1].setPalette(0);
        text = formatMoney(totalScore);
        drawStringAt(text, 1, 120, 298, 17);
        buttonSprites[0].setPalette(0);
        int offset = 0;

        // Rows 0-2 go side by side, one column step apart, and offset resets after row 2. Row 3 is
        // printed as "n/maxLevel" in the first column of the second line and leaves offset one
        // step along. Row 4 is shown later, divided by 10.
        for (int row = 0; row < 5; ++row) {
            text = String.valueOf(levelScores[row]);
            if (row < 3) {
                drawStringAt(text, 0, Layout.statsColumnX + offset, Layout.statsRowY, 17);
                offset += Layout.statsColumnStep;
                if (row == 2) {
                    offset = 0;
                }
            }

            if (row == 3) {
                StringBuffer line = (new StringBuffer()).append(text).append("/").append(maxLevel);
                text = line.toString();
                drawStringAt(text, 0, Layout.statsColumnX + offset, Layout.statsRow2Y + 10, 17);
                offset += Layout.statsColumnStep;
            }
        }

        sprites[25].drawFrame(graphics, 6, Layout.statsIconX - (int)(Layout.scaleX * 4.0F), Layout.statsIconY + (int)(Layout.scaleY * 2.0F), 0);
        sprites[25].drawFrame(graphics, 91, Layout.statsColumnX, Layout.statsLabelY, 0);
        sprites[25].drawFrame(graphics, 92, 120, Layout.statsLabelY, 0);
        sprites[25].drawFrame(graphics, 93, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsLabelY, 0);
        sprites[25].drawFrame(graphics, 94, 150, 100, 0);
        text = formatMoney(totalScore);
        drawStringAt(text, 0, 150, 120, 17);
        text = String.valueOf(sumCellCosts());
        StringBuffer costLine = new StringBuffer();
        text = costLine.append(text).append("/210").toString();
        drawStringAt(text, 0, Layout.statsCostX - 25, 120, 17);
        text = String.valueOf(levelScores[4] / 10);
        StringBuffer cellLine = new StringBuffer();
        text = cellLine.append(text).append("/20").toString();
        drawStringAt(text, 0, Layout.statsColumnX + offset + 50, Layout.statsRow2Y + 10, 17);
        sprites[25].drawFrame(graphics, 3, Layout.statsColumnX + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
        sprites[25].drawFrame(graphics, 14, Layout.statsColumnX + 2 * Layout.statsColumnStep + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
        if (messageText2 != null) {
            buttonSprites[1].setPalette(1);
            drawStringAt(messageText2, 1, 120, 60, 17);
        }

        for (int row = 0; row < 5; ++row) {
            text = String.valueOf(levelScores[row]);
            if (row == 1) {
                text = String.valueOf(levelScores[0] + levelScores[row]);
            }

            if (row == 3) {
                new StringBuffer().append(text).append("/11");
            } else if (row == 0) {
                new StringBuffer().append(text).append("/7");
            } else if (row == 1) {
                new StringBuffer().append(text).append("/35");
            }
        }

        if (keyStates[19] < 0) {
            // The sound plays only if channel 0 is idle and autoSave is on. goBack runs either
            // way.
            if (!Assets.isPlaying(0) && autoSave) {
                Assets.playSound(9, 0, 1);
            }

            goBack();
        }

    }

    private static void drawPauseScreen() {
        graphics.setColor(479131);
        graphics.fillRect(0, 0, 240, 320);
        buttonSprites[1].setPalette(0);
        String text = Assets.getText(14);
        text = wrapText(text, 1, 120);
        measureString(text, 1, 120, 85, 17);
        text = Assets.getText(1);
        drawLabels(null, text, 0);
        // Any of keys 15, 18 or 6 confirms. Sound errors are ignored so that the screen change
        // below still happens.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            try {
                // Channel 0 is stopped only when soundState is above 7.
                if (Assets.isPlaying(0) && Assets.soundState > 7) {
                    Assets.stopSound(0);
                }

                if (!Assets.isPlaying(0) && autoSave) {
                    Assets.playSound(8, 0, 1);
                }
            } catch (Exception e) {
            }

            // && binds tighter than ||, so state 29 leads back to screen 29 only when screenId is
            // not 32. Returning to 29 also clears buyingMode. Every other case goes to screen 31.
            if (currentState == 65 || currentState == 28 || currentState == 29 && screenId != 32) {
                buyingMode = false;
                setScreen(29);
            } else {
                setScreen(31);
            }
        }

    }

}
