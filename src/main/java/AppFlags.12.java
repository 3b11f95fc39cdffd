import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlags extends Canvas implements Runnable {
    private static int[] spriteOffsets;
    private static int[] tileValues;
    private static int[] unitValues;
    private static int[] widths;
    private static int[] xPositions;
    private static int[] yPositions;
    private static int[][] frameData;
    static final int[][] constTable;
    private static int gameCounter;
    private static int[][][] layers;
    static final int[][] iconTable;
    static final int[][] slotTable;
    static final int BASE_VALUE;
    private static int[] buffer;
    private static boolean showingResult;
    private static boolean confirmingPurchase;
    static Graphics graphics;
    private static long lastTime;
    static byte[] inventory;
    static int frameCounter;
    private static long lastTick;
    private static int currentState;
    static boolean needsRedraw;
    private static boolean enteredFromGame;
    private static int layoutW;
    private static Image offscreen;
    private static Sprite hud;
    private static Sprite[] animations;
    private static int[] selection;
    private static boolean fullScreen;
    private static boolean pendingEvent;
    private static boolean[] screenDirty;
    private static int cardCount;
    static byte[] cardPlaysMs;
    private static int[] flagsTable;
    private static byte inventorySnapshot;
    private static String message;
    private static byte[][] byteTables;
    private static int[] counters;
    private static int[] leftColumn;
    private static byte[][] cellState;
    private static byte[][] cardPlays;
    private static int[][] boostTable;
    private static short[][] cardDataIdx;
    private static boolean gameOver;
    private static boolean soundEnabled;
    static boolean autoSaveGame;
    private static boolean musicEnabled;
    private static int totalScore;
    private static int animPhase;
    static Sprite[] sprites;
    static Sprite[] buttonSprites;
    private static int levelNumber;
    private static boolean hintShown;
    private static int stageIndex;
    private static boolean cardBuffered;
    private static boolean assetsLoaded;
    private static int scrollX;
    private static int scrollY;
    private static int selectedMap;
    private static int bonusSlot;
    private static boolean inputLocked;
    private static int currentIndex;
    private static boolean panelDrawn;
    private static boolean actionDone;
    private static boolean exitRequested;
    private static boolean musicMuted;
    private static boolean backgroundPending;
    private static int[] lockedTextOffsets;
    private static byte[][] mapUnlocked;
    private static byte[][] itemUnlocked;
    private static byte[] cardTypes;
    private static int[] unlockRequirements;

    // Card screen: card details, price, colour choice and purchase confirmation.
    private static void drawCardScreen() {
        // selection and screenDirty are paired per screen: slot cardCount holds the card, and slot
        // cardCount + 1 holds that card's colour index.
        int card = selection[cardCount];
        // && binds tighter than ||, so a pending purchase prompt always takes this cheap path,
        // which repaints only the bottom strip from y 230 and then restores the full 240x320 clip.
        if (!enteredFromGame && !screenDirty[cardCount] && !cardBuffered || confirmingPurchase) {
            graphics.setClip(0, 230, 240, 60);
            hud.drawFrame(graphics, 2, 120, 275, 0);
            hud.drawFrame(graphics, 3, 240, 275, 0);
            graphics.setClip(0, 0, 240, 320);
        } else {
            if (cardBuffered) {
                cardBuffered = false;
            }
            // Entering from states 65 or 28 opens on the card already in use, with no slide.
            if (enteredFromGame && (currentState == 65 || currentState == 28)) {
                selection[cardCount] = cardPlaysMs[0];
                currentIndex = 0;
                card = selection[cardCount];
            }
            // The colour index is reloaded from the card's stored choice on every full redraw.
            selection[cardCount + 1] = cardPlays[selection[cardCount]][0];
            graphics.setColor(5419502);
            clipAndDraw(0, 0, 240, 200);
            animations[mapStageIndex(stageIndex)].drawFrame(graphics, 0, 0, 53, 0);
            animations[mapStageIndex(stageIndex)].drawFrame(graphics, 0, 120, 53, 0);
            hud.drawFrame(graphics, 0, 120, 120, 0);
            hud.drawFrame(graphics, 1, 240, 120, 0);
            hud.drawFrame(graphics, 2, 120, 275, 0);
            hud.drawFrame(graphics, 3, 240, 275, 0);
            int offsetX = (int) (Layout.scaleX * 10F);
            int top = (int) (Layout.scaleY * 25F);
            int extraWidth = (int) (Layout.scaleX * 18F);
            drawBox(Layout.panelLeft - offsetX, top + 0, Layout.panelWidth + extraWidth + 5, Layout.cardPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
            drawBox(Layout.panelLeft - offsetX + 2, top + 0 + 2, Layout.panelWidth + extraWidth + 1, 37, 0, 0, 0, 0, 15329769, 15329769, 15329769);
            drawTitleBar(187, true);
            buttonSprites[0].setPalette(0);
            short[] stats = cardDataIdx[selection[cardCount]];
            buttonSprites[1].setPalette(2);
            // settings[2] is overridden only for the title and restored right after it is drawn.
            short savedSetting = buttonSprites[1].settings[2];
            buttonSprites[1].settings[2] = 12;
            String title = Assets.getText(slotTable[selection[cardCount]][3]);
            System.out.println((new StringBuffer()).append("ULTIMATE ULTIMATE ULTIMATE ULTIMATE ULTIMATE JOG_LEREN = ").append(title).toString());
            if (slotTable[selection[cardCount]][3] == 457) {
                fullScreen = true;
            }
            title = wrapTextLines(title, 1, 202);
            buttonSprites[1].drawText(graphics, title, 120, 55, 3, fullScreen);
            buttonSprites[1].settings[2] = savedSetting;
            buttonSprites[1].setPalette(0);
            drawStringAt(formatMoney(totalScore), 1, 120, 298, 17);
            buttonSprites[0].setPalette(0);
            // cardTypes: 0 shows locked text and cannot be chosen, 1 can be bought for
            // slotTable[card][6], and 2 is owned and lets a colour be picked.
            if (cardTypes[card] == 0) {
                int textId = 434 + lockedTextOffsets[card];
                buttonSprites[0].setPalette(0);
                String text = Assets.getText(10);
                text = Sprite.formatText(text, Assets.getText(textId));
                text = wrapText(text, 0, 165);
                measureString(text, 0, 120, 97, 17);
            } else {
                // leftColumn must be filled before partValue reads it in the loop below.
                sumPartValues(leftColumn, cellState[selection[cardCount]]);
                sumPartValues(counters, cellState[selection[cardCount]]);
                for (int rowY = 85, stat = 0; stat < 4; stat++) {
                    int labelId = IdTables.codesA[stat];
                    if (stat == 0 && !gameOver) {
                        labelId = 235;
                    }
                    int width = layoutW;
                    drawStringFlagged(Assets.getText(labelId), 0, 27, rowY, 20, false);
                    int value = partValue(stats[stat], stat + 1, leftColumn);
                    if (stat == 1) {
                        int unitId = gameOver ? 23 : 24;
                        // Outside gameOver the value is scaled by 155/250 with truncation, e.g.
                        // 200 shows as 124, and it is paired with unit text 24 instead of 23.
                        int shown = !gameOver ? (value * 155) / 250 : value;
                        String line = (new StringBuffer()).append(shown).append(" ").append(Assets.getText(unitId)).toString();
                        drawStringFlagged(line, 0, 150, rowY, 20, false);
                    } else if (stat == 0) {
                        // Stat 0 is held in tenths, e.g. 123 shows as "12.3".
                        String number = (new StringBuffer()).append(value / 10).append(".").append(value % 10).toString();
                        String line = (new StringBuffer()).append(number).append(" ").append(Assets.getText(stat + 25)).toString();
                        drawStringFlagged(line, 0, 150, rowY, 20, false);
                    } else if (stat == 3) {
                        int unitId = gameOver ? 23 : 24;
                        int shown = !gameOver ? (value * 155) / 250 : value;
                        String number = Integer.toString(shown);
                        String line = (new StringBuffer()).append(number).append(" ").append(Assets.getText(unitId)).toString();
                        drawStringFlagged(line, 0, 150, rowY, 20, false);
                    } else {
                        if (selection[cardCount] == 6) {
                            value += 57;
                        }
                        String number = (new StringBuffer()).append(value / 100).append(".").append(value % 100).toString();
                        String line = (new StringBuffer()).append(number).append(" ").append(Assets.getText(stat + 24)).toString();
                        drawStringFlagged(line, 0, 150, rowY, 20, false);
                    }
                    rowY += 13;
                }
                if (cardTypes[selection[cardCount]] != 1) {
                    buttonSprites[0].setPalette(2);
                    String note = Assets.getText(462);
                    note = wrapText(note, 0, 210);
                    drawStringAt(note, 0, 120, 161, 3);
                }
            }
            screenDirty[cardCount] = false;
        }
        drawTitleBar(187, true);
        drawStringAt(formatMoney(totalScore), 1, 120, 298, 17);
        screenDirty[cardCount + 1] = false;
        // Card 0 draws only the right arrow and card 9 only the left one; every other card gets
        // both.
        if (card == 0) {
            drawIcon(true, 219, 238, !confirmingPurchase, 1);
        } else if (card == 9) {
            drawIcon(false, 21, 238, !confirmingPurchase, 1);
        } else {
            drawIcon(false, 21, 238, !confirmingPurchase, 1);
            drawIcon(true, 219, 238, !confirmingPurchase, 1);
        }
        int current = selection[cardCount];
        int spriteIndex = slotTable[current][2];
        // Locked cards draw their sprite with palette 0 instead of a stored colour.
        byte frame = 0;
        if (cardTypes[current] != 0) {
            frame = cardPlays[selection[cardCount]][0];
        }
        sprites[spriteIndex].setPalette(frame);
        fillRect(0, 0, 240, 320);
        sprites[spriteIndex].drawFrame(graphics, 0, 120, 245, 0);
        // slide the panel offset back towards zero
        if (currentIndex < 0) {
            panelDrawn = false;
            currentIndex += 20;
            if (currentIndex > 0) {
                currentIndex = 0;
            }
        } else if (currentIndex > 0) {
            panelDrawn = false;
            currentIndex -= 20;
            if (currentIndex < 0 && musicMuted) {
                currentIndex = 0;
            } else {
                musicMuted = true;
            }
        }
        if (currentIndex == 0) {
            if (cardTypes[selection[cardCount]] == 0) {
                buttonSprites[0].setPalette(0);
                drawStringAt(Assets.getText(248), 0, 120, 187, 17);
            } else if (cardTypes[selection[cardCount]] == 1) {
                // The buy prompt blinks, visible for 10 of every 15 frames, and is hidden while
                // the confirmation is open.
                if (frameCounter % 15 < 10 && !confirmingPurchase) {
                    buttonSprites[1].setPalette(3);
                    String prompt = Assets.getText(366);
                    prompt = wrapText(prompt, 1, 240);
                    measureString(prompt, 1, 120, 277, 17);
                }
                buttonSprites[1].setPalette(3);
                drawStringAt(formatMoney(slotTable[selection[cardCount]][6]), 1, 120, 187, 17);
            } else {
                graphics.setColor(0);
                Sprite.fillPanel(graphics, 21, 189, 17, 92);
                graphics.setColor(36552);
                Sprite.fillPanel(graphics, 22, 190, 15, 90);
                // Swatches are stacked 16 px apart from y 211. The selected one gets a 17x17 light
                // frame one pixel outside it.
                for (int swatchY = 211, colour = 0; colour < boostTable[selection[cardCount]].length; colour++) {
                    if (colour == selection[cardCount + 1]) {
                        graphics.setColor(15329769);
                        graphics.fillRect(21, swatchY - 1, 17, 17);
                    }
                    graphics.setColor(boostTable[selection[cardCount]][colour]);
                    graphics.fillRect(22, swatchY, 15, 15);
                    swatchY += 16;
                }
                if (!panelDrawn) {
                    panelDrawn = true;
                }
                // Scroll arrows appear only when the card has more than one colour.
                if (boostTable[selection[cardCount]].length > 1) {
                    sprites[39].drawFrame(graphics, 22, 24, 193, 0);
                    sprites[39].drawFrame(graphics, 23, 24, swatchY + 3, 0);
                }
            }
        }
        if (cardTypes[selection[cardCount]] != 1) {
            String leftLabel = Assets.getText(2);
            String rightLabel = Assets.getText(1);
            drawLabels(leftLabel, rightLabel, 0);
        } else if (confirmingPurchase) {
            String leftLabel = null;
            String rightLabel = Assets.getText(1);
            drawLabels(leftLabel, rightLabel, 0);
        } else {
            String leftLabel = Assets.getText(2);
            String rightLabel = null;
            drawLabels(leftLabel, rightLabel, 0);
        }
        if (confirmingPurchase) {
            int selected = selection[cardCount];
            int price = slotTable[selected][6];
            // Without enough money the pause screen replaces the confirmation for this frame.
            if (totalScore < price && !showingResult) {
                drawPauseScreen();
                return;
            }
            if (!showingResult) {
                // drawResult leaves the answer in selection[7]: 1 buys, 0 cancels and leaves
                // through screen 29. On a purchase, the price moves from totalScore into animPhase
                // and the card becomes type 2. cardBuffered forces one full redraw on the next
                // frame.
                if (drawResult(7)) {
                    if (selection[7] == 1) {
                        cardTypes[selected] = 2;
                        totalScore -= price;
                        animPhase += price;
                        cardBuffered = true;
                        showingResult = true;
                        // A failed save is ignored, so the purchase still stands in memory for
                        // this session.
                        try {
                            saveState();
                        } catch (Exception ignored) {
                        }
                        needsRedraw = true;
                        return;
                    }
                    if (selection[7] == 0) {
                        confirmingPurchase = false;
                        needsRedraw = true;
                        setScreen(29);
                        return;
                    }
                }
            } else {
                graphics.setColor(479131);
                graphics.fillRect(0, 0, 240, 320);
                buttonSprites[1].setPalette(0);
                String resultText = Assets.getText(487);
                resultText = wrapText(resultText, 1, 120);
                measureString(resultText, 1, 120, 160, 17);
                String leftLabel = null;
                String rightLabel = Assets.getText(1);
                drawLabels(leftLabel, rightLabel, 0);
                // Entries 15, 18 and 6 going negative close the result screen and make the bought
                // card the one in use.
                if (inventory[15] < 0 || inventory[18] < 0 || inventory[6] < 0) {
                    try {
                        if (autoSaveGame && !Assets.isSoundPlaying(0)) {
                            Assets.stopSound(0);
                            Assets.playSound(8, 0, 1);
                        }
                    } catch (Exception ignored) {
                    }
                    needsRedraw = true;
                    exitRequested = true;
                    confirmingPurchase = false;
                    showingResult = false;
                    cardPlaysMs[0] = (byte) selection[cardCount];
                }
            }
        } else {
            // Only cards of types 1 and 2 react to a selection; type 1 opens the confirmation,
            // type 2 is applied at once.
            if (handleKeyInput(cardCount, slotTable.length, 13, 14, false)
                && cardTypes[selection[cardCount]] != 0) {
                if (cardTypes[selection[cardCount]] == 1) {
                    // While entry 18 is negative the confirmation is not opened this frame.
                    if (inventory[18] < 0) {
                        return;
                    }
                    confirmingPurchase = true;
                } else {
                    cardPlaysMs[0] = (byte) selection[cardCount];
                    cardPlays[selection[cardCount]][0] = (byte) selection[cardCount + 1];
                    saveState();
                    if (currentState == 18) {
                        enterOption(2);
                    } else if (currentState == 65 || currentState == 28) {
                        enterOption(1);
                        // The hud sprite is recreated if it was released, because the next screen
                        // draws with it.
                        if (hud == null) {
                            hud = createSprite(23, false, 0, -1);
                        }
                        panelDrawn = false;
                    } else {
                        enterOption(1);
                    }
                }
            } else if (currentIndex == 0 && cardTypes[selection[cardCount]] == 2) {
                // Colour changes are taken only after the slide has finished and only on owned
                // cards. The choice is copied into cardPlays every frame, but saved only when
                // handleKeyInput reports a selection.
                if (handleKeyInput(cardCount + 1, boostTable[selection[cardCount]].length, 11, 12, true)) {
                    saveState();
                }
                cardPlays[selection[cardCount]][0] = (byte) selection[cardCount + 1];
            }
            // A card change restarts the slide from 119 and loads that card's stored colour.
            if (screenDirty[cardCount]) {
                currentIndex = 119;
                selection[cardCount + 1] = cardPlays[selection[cardCount]][0];
            }
            if ((screenDirty[cardCount] || screenDirty[cardCount + 1]) && cardTypes[selection[cardCount]] == 2) {
                cardPlaysMs[0] = (byte) selection[cardCount];
            }
            // Going back resets the choice to the first card.
            if (inventory[19] < 0) {
                selection[cardCount] = 0;
                goBack();
            }
            if (inventory[1] < 0 && cardTypes[selection[cardCount]] == 2) {
                if (!Assets.isSoundPlaying(0) && autoSaveGame) {
                    Assets.stopSound(0);
                    Assets.playSound(8, 0, 1);
                }
                // This writes to the card held at the start of the frame, not to any card selected
                // during it.
                cardPlays[card][0] = (byte) selection[cardCount + 1];
                enterOption(0);
            }
        }
    }

    /**
     * Map picker: shows three map icons at a time around the selected map.
     */
    private static void drawMapScreen() {
        // Music restarts only once per raised inventorySnapshot flag, and only when both sound and
        // music are on.
        if (!Assets.isSoundPlaying(0) && inventorySnapshot == 1 && soundEnabled && musicEnabled) {
            Assets.playSound(0, 0, 1);
            inventorySnapshot = 0;
        }
        // Nothing is drawn until assets are loaded; screen 61 takes over instead.
        if (!assetsLoaded) {
            setScreen(61);
            return;
        }
        hintShown = false;
        inputLocked = false;
        graphics.setColor(5419502);
        clipAndDraw(0, 0, 240, 320);
        animations[mapStageIndex(selection[cardCount])].drawFrame(graphics, 0, 0, 53, 0);
        hud.drawFrame(graphics, 0, 120, 120, 0);
        hud.drawFrame(graphics, 1, 120, 160, 0);
        hud.drawFrame(graphics, 2, 120, 275, 0);
        hud.drawFrame(graphics, 3, 240, 275, 0);
        // A locked map gets overlay text 248, but it can still be selected below.
        if (mapUnlocked[selection[cardCount]][0] == 0) {
            buttonSprites[1].setPalette(0);
            drawImageAt(248, 0, 120, 232, 3);
            buttonSprites[0].setPalette(0);
            buttonSprites[0].setPalette(0);
        }
        int offsetX = (int) (Layout.scaleX * 10F);
        int top = (int) (Layout.scaleY * 25F);
        int extraWidth = (int) (Layout.scaleX * 18F);
        int centerX = (Layout.panelLeft - offsetX) + (Layout.panelWidth + extraWidth) / 2;
        drawTitleBar(186, true);
        buttonSprites[0].setPalette(0);
        drawBox(1, top + 0, Layout.panelWidth + extraWidth + 2 * (Layout.panelLeft - offsetX) - 1, Layout.mapPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
        int titleY = top + 0 + Layout.mapPanelHeight - 15;
        String title = Assets.getText(iconTable[selection[cardCount]][3]);
        drawStringAt(title, 0, centerX, titleY, 3);
        drawStringAt(formatMoney(totalScore), 1, 120, 298, 17);
        int chosenCard = cardPlaysMs[0];
        int spriteIndex = slotTable[chosenCard][2];
        sprites[spriteIndex].setPalette(cardPlays[chosenCard][0]);
        sprites[spriteIndex].drawFrame(graphics, 0, 120, 245, 0);
        screenDirty[cardCount + 1] = false;
        int iconX = 0;
        // keep the selected map inside the three visible icons
        if (selection[cardCount] - bonusSlot > 2) {
            bonusSlot = selection[cardCount] - 2;
        } else if (selection[cardCount] < bonusSlot) {
            bonusSlot = selection[cardCount];
        }
        for (int map = bonusSlot; map < 3 + bonusSlot; map++) {
            sprites[25].drawFrame(graphics, map + 68, iconX + 42, 38, 0);
            if (selection[cardCount] == map) {
                // The selection highlight alternates between frames 4 and 54 every 6 frames.
                if (frameCounter % 12 < 6) {
                    sprites[25].drawFrame(graphics, 4, iconX + 42, 38, 0);
                } else {
                    sprites[25].drawFrame(graphics, 54, iconX + 42, 38, 0);
                }
            }
            // Icons are spaced twice the width of frame 72.
            iconX += sprites[25].frameWidth(72) << 1;
        }
        if (screenDirty[cardCount]) {
            scrollX = 0;
            scrollY = 0;
        }
        screenDirty[cardCount] = false;
        int current = selection[cardCount];
        // Map 0 has no left arrow and map 5 no right arrow.
        if (current == 0) {
            drawIcon(true, 192, 82, true, 1);
        } else if (current == 5) {
            drawIcon(false, 51, 82, true, 1);
        } else {
            drawIcon(false, 51, 82, true, 1);
            drawIcon(true, 192, 82, true, 1);
        }
        String leftLabel = Assets.getText(2);
        String rightLabel = Assets.getText(1);
        drawLabels(leftLabel, rightLabel, 0);
        // The chosen map is stored in selectedMap before enterOption(0) leaves the screen.
        if (handleKeyInput(cardCount, iconTable.length, 13, 14, false)) {
            selectedMap = selection[cardCount];
            enterOption(0);
        }
        if (inventory[13] < 0 || inventory[5] < 0 || inventory[14] < 0 || inventory[7] < 0) {
            screenDirty[cardCount + 1] = true;
            System.gc();
        }
        if (inventory[19] < 0) {
            if (!Assets.isSoundPlaying(0) && autoSaveGame) {
                Assets.stopSound(0);
                Assets.playSound(9, 0, 1);
            }
            goBack();
            // The strip starts at the first map the next time this screen opens.
            bonusSlot = 0;
        }
    }

    /**
     * Item summary: completion percentage, the item grid, or the unlock requirement for a locked
     * item.
     */
    private static void drawSummaryScreen() {
        if (!Assets.isSoundPlaying(0) && inventorySnapshot == 1 && soundEnabled && musicEnabled) {
            Assets.playSound(0, 0, 1);
            inventorySnapshot = 0;
        }
        if (!assetsLoaded) {
            setScreen(61);
            return;
        }
        inputLocked = false;
        if (enteredFromGame) {
            screenDirty[cardCount] = true;
        }
        graphics.setColor(5419502);
        // The background and hud frames are painted once per backgroundPending, not every frame.
        if (backgroundPending) {
            clipAndDraw(0, 0, 240, 320);
            hud.drawFrame(graphics, 0, 120, 120, 0);
            hud.drawFrame(graphics, 1, 120, 160, 0);
            hud.drawFrame(graphics, 2, 120, 275, 0);
            hud.drawFrame(graphics, 3, 240, 275, 0);
            backgroundPending = false;
        }
        screenDirty[cardCount + 1] = false;
        if (screenDirty[cardCount]) {
            scrollX = 0;
            scrollY = 0;
        }
        screenDirty[cardCount] = false;
        int top = (int) (Layout.scaleY * 25F) + 0;
        drawBox(1, top, 238, Layout.summaryPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
        drawTitleBar(189, true);
        buttonSprites[0].setPalette(0);
        graphics.setColor(15329769);
        graphics.fillRect(5, 40, 230, 25);
        buttonSprites[1].setPalette(1);
        // settings[0] stays 0 after this call; it is not restored here.
        buttonSprites[1].settings[0] = 0;
        measureUtf8(wrapUtf8(Assets.getTextBytes(413 + levelNumber), 1, 150), 1, 120, 52, 3);
        buttonSprites[1].setPalette(2);
        // A cost sum of 210 counts as 100%, with truncation, e.g. 105 gives 50%.
        int percent = (sumCellCosts() * 100) / 210;
        String percentText = (new StringBuffer()).append(String.valueOf(percent)).append("%").toString();
        drawStringAt(percentText, 1, 210, 45, 17);
        buttonSprites[1].setPalette(0);
        drawStringAt(formatMoney(totalScore), 1, 120, 298, 17);
        // Item 0 must always be unlocked, because a locked item reads unlockRequirements at its
        // index minus one.
        if (itemUnlocked[selection[cardCount]][0] != 0) {
            drawSlotGrid();
        } else {
            sprites[25].drawFrame(graphics, 12, 120, 140, 0);
            buttonSprites[1].setPalette(0);
            String lockedText = (new StringBuffer()).append(Assets.getText(306)).append(" ")
                    .append(unlockRequirements[selection[cardCount] - 1]).append(" ")
                    .append(Assets.getText(479)).toString();
            lockedText = wrapText(lockedText, 1, 230);
            measureString(lockedText, 1, 120, 175, 3);
        }
        int chosenCard = cardPlaysMs[0];
        int spriteIndex = slotTable[chosenCard][2];
        sprites[spriteIndex].setPalette(cardPlays[chosenCard][0]);
        sprites[spriteIndex].drawFrame(graphics, 0, 121, 245, 0);
        int current = selection[cardCount];
        // Item 0 has no left arrow and item 6 no right arrow, matching the range of 7 passed to
        // handleKeyInput.
        if (current == 0) {
            drawIcon(true, 169, 43, true, 1);
        } else if (current == 6) {
            drawIcon(false, 71, 43, true, 1);
        } else {
            drawIcon(false, 71, 43, true, 1);
            drawIcon(true, 169, 43, true, 1);
        }
        if (itemUnlocked[selection[cardCount]][0] != 0) {
            String leftLabel = Assets.getText(2);
            String rightLabel = Assets.getText(1);
            drawLabels(leftLabel, rightLabel, 0);
        } else {
            String leftLabel = Assets.getText(2);
            String rightLabel = null;
            drawLabels(leftLabel, rightLabel, 0);
        }
        // actionDone is cleared every frame and set only when this frame leaves the screen.
        panelDrawn = true;
        actionDone = false;
        // Only an unlocked item can be chosen; it is stored in cardPlaysMs[1].
        if (handleKeyInput(cardCount, 7, 13, 14, false) && itemUnlocked[selection[cardCount]][0] != 0) {
            cardPlaysMs[1] = (byte) selection[cardCount];
            enterOption(0);
            actionDone = true;
        }
        if (inventory[13] < 0 || inventory[5] < 0 || inventory[14] < 0 || inventory[7] < 0) {
            screenDirty[cardCount + 1] = true;
            System.gc();
        }
        if (inventory[19] < 0) {
            goBack();
            actionDone = true;
        }
    }

}
