import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game and HUD state is held in static fields, so every instance of this canvas shares and
 * draws the same state.
 */
public final class AppFlags extends Canvas implements Runnable {
    private static int[] colorsB = {179, 172, 178, 182, 196, 174, 176, 177};
    private static int[] itemIdsShortAlt = {179, 172, 178, 196, 174, 176, 177};
    private static int[] codeTable1;
    private static int[] codeTable2;
    private static int[][] cellGrid2;
    static final int[][] cardRows;
    private static int[][][] frameData;
    static final int maxLevel;
    private static boolean hasSaveData;
    static Graphics graphics;
    static byte[] keyStates;
    private static byte[] fadeLevels;
    static int frameCounter;
    private static long startTime;
    static int screenId;
    private static int currentState;
    static boolean cancelled;
    private static Image spriteSheet;
    private static Sprite hud;
    private static boolean[] dirtyFlags;
    static int gameMode;
    private static int[] cardPositions;
    private static boolean fadeActive;
    static byte difficulty;
    static boolean paused2;
    private static boolean gameOver;
    static boolean autoSave;
    private static byte[] axisDirection;
    private static byte activePlayer;
    private static int hintTimer;
    private static int[][] bestScores;
    private static int carZ;
    private static int bestScore;
    static int baseSpeed;
    private static int bonusTicks;
    private static int animSpeed;
    static int eventFlags;
    static int hudHeight;
    private static int cameraAngle;
    private static int bannerY;
    static Sprite[] sprites;
    static Sprite[] buttonSprites;
    static Sprite cursorSprite;
    private static int attemptCount;
    private static boolean isConfirming;
    private static String[] labels;
    private static int colorA;
    private static int backgroundColor;
    static int defaultLayer;
    static PlayerState player;
    static int currentLevel2;
    static int raceTime;
    private static boolean hasPlayer;
    private static String helpText;
    private static int messageLength;
    private static int bonusCount;
    static boolean crashed;
    private static int cameraX;
    static int checkpointCount;
    static int animFlags;
    static boolean isDemo;
    private static String messageText;
    public static int displayTimer;
    private static boolean confirmed;
    private static long endTime;

    private static void paintFrame() {
        if (fadeActive) {
            return;
        }
        panView(0, 0);
        // The blinking icon shows for 6 frames out of every 12.
        if (cancelled && frameCounter % 12 < 6) {
            cursorSprite.draw(graphics, 119, 10, 45, 0);
        }
        if (!(axisDirection[0] == -1 && axisDirection[1] == -1) && hasSaveData && !isDemo && hintTimer >= 0 && !crashed) {
            // hintTimer drops by one each frame, so this block runs only on the frame where it
            // equals 23. The sound change therefore happens once per countdown.
            if (hintTimer >= 23 && hintTimer < 24) {
                try {
                    if (Resources.isPlaying(0) && ((Resources.currentTrack > 7 && Resources.currentTrack != 15) || Resources.currentTrack == 24)) {
                        Resources.stopSound(0);
                    }
                    if (!Resources.isPlaying(0)) {
                        if (autoSave) {
                            Resources.playSound(21, 0, 1);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            graphics.setColor(10158195);
            if (axisDirection[0] != -1 && activePlayer == 1) {
                graphics.fillRect(5, 251, 230, 16);
                measureString(labels[0], 15, 258, 195, 10, 0, 1);
                cursorSprite.draw(graphics, 118, 222, 264, 0);
            } else if (!(axisDirection[1] == -1 || activePlayer != 2)) {
                graphics.fillRect(5, 251, 230, 16);
                measureString(labels[1], 15, 258, 195, 10, 0, 1);
                cursorSprite.draw(graphics, 118, 222, 264, 0);
            }
            // When the counter goes below zero, the hint block stops until hintTimer is set again.
            hintTimer--;
        }
        if (crashed && screenId != 49 && screenId != 50 && screenId != 51 && screenId != 52) {
            // The message slides in during the last 2048 units before cameraX reaches 14336.
            // Offset ramps from 0 to 60, so remaining 1024 gives 30, and anything farther than
            // 2048 away stays at 60.
            int remaining = 14336 - cameraX;
            fillRect(0, 0, 240, 320);
            int offset;
            if (remaining < 2048) {
                offset = (remaining * 60) / 2048;
            } else {
                offset = 60;
            }
            graphics.setColor(0);
            if (screenId != 49) {
                sprites[24].draw(graphics, 1, 60, 275, 0);
                sprites[24].draw(graphics, 2, 180, 275, 0);
                sprites[24].draw(graphics, 0, 225, 275, 0);
                buttonSprites[0].setSequence(0);
                if (crashed) {
                    messageText = Resources.getText(74);
                    String title = Resources.getText(72);
                    drawStringAt(wrapText(title, 0, 190), 0, 10, (-6 - (60 - offset)) + 258, 6);
                    drawStringAt(wrapText(messageText, 0, 200), 0, 10, (14 - (60 - offset)) + 258, 6);
                }
            }
        } else if (!isConfirming || screenId == 49 || screenId == 50 || screenId == 51 || screenId == 52) {
            int blink = 1 << (frameCounter % 6);
            fillRect(0, 0, 240, 320);
            // bit 0x40 is always set, so the masked HUD parts below are always drawn
            int phaseMask = blink | 0x40;
            graphics.setColor(backgroundColor);
            clipAndDraw(0, 320, 240, 0);
            if ((gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 2 || gameMode == 6 || gameMode == 1) && ((player.raceState != -1 || bonusCount > 4) && !isDemo)) {
                cursorSprite.draw(graphics, 15, 206, 45, 0);
            }
            // These flag bits are only ever set here, so they stay set across frames. Bit 512 is
            // the only one this method clears.
            if (gameMode == 4 || gameMode == 6 || gameMode == 3) {
                eventFlags |= 0x138c8;
            } else {
                eventFlags |= 0x100f8;
                if (gameMode == 2) {
                    eventFlags |= 4096;
                }
            }
            if (gameMode != 4 && gameMode == 6 && !isDemo) {
                eventFlags |= 4;
            }
            if (bonusTicks > 0) {
                if (gameMode != 4) {
                    eventFlags |= 1;
                }
            }
            if ((eventFlags & 16) != 0) {
                if (!(gameMode == 6 || isDemo)) {
                    drawStringFlagged("" + (currentLevel2 + 1) + "/" + (defaultLayer + 1) + " " + Resources.getText(171), 0, 7, 4, 20, true);
                }
            }
            buttonSprites[0].setSequence(0);
            if (gameMode != 3 && gameMode != 4 && gameMode != 2 && gameMode != 6 && !isDemo) {
                // The lap shown is clamped to 1..checkpointCount, so lap 0 shows as 1.
                drawStringFlagged("" + Math.min(Math.max(player.lap, 1), checkpointCount) + "/" + checkpointCount + " " + Resources.getText(52), 0, 233, 4, 24, true);
            } else if (!(gameMode == 2 || isDemo)) {
                buttonSprites[0].setSequence(0);
                cursorSprite.draw(graphics, 88, 8, 4, 0);
            }
            if (eventFlags != 0) {
                graphics.setColor(colorA);
                if ((phaseMask & 66) != 0 && !isDemo && ((player.raceState != -1 || bonusCount > 4) && (eventFlags & 4) != 0)) {
                    // carZ runs from 0 to 250 and maps onto a bar of 0..68 pixels, so 125 gives
                    // 34. The value 250 takes the full-bar branch instead.
                    int barWidth = (carZ * 68) / 250;
                    if (barWidth > 0 && carZ != 250) {
                        cursorSprite.draw(graphics, 14, 206, 45, 0);
                        fillRect(173, 45 - cursorSprite.getFrameHeight(15), barWidth, cursorSprite.getFrameHeight(15) * 3);
                        cursorSprite.draw(graphics, 13, 206, 45, 0);
                        fillRect(0, 0, 240, 320);
                    } else if (carZ == 250 || gameMode == 6) {
                        if (gameMode == 6) {
                            cursorSprite.draw(graphics, 14, 206, 45, 0);
                            cursorSprite.draw(graphics, 13, 206, 45, 0);
                        }
                        fillRect(0, (45 + cursorSprite.getFrameHeight(15)) - barWidth, 240, barWidth);
                        fillRect(0, 0, 240, 320);
                    }
                }
                if ((eventFlags & 8) != 0 && (phaseMask & 68) != 0 && gameMode != 3 && gameMode != 4 && !isDemo) {
                    buttonSprites[0].setSequence(0);
                }
                if (!(gameMode == 4 || gameMode == 3 || isDemo || (eventFlags & 32) == 0 || (phaseMask & 72) == 0)) {
                    if (hasPlayer) {
                        drawTextBlock(wrapText(Sprite.format(Resources.getText(170), Integer.toString(defaultLayer + 2)), 1, 130), 1, 120, 85, 17);
                    }
                    if (gameMode == 5) {
                        if (!player.finished && player.remainingTime > 0 && currentLevel2 == defaultLayer) {
                            drawStringAt(Resources.getText(159) + " " + formatTime(player.remainingTime > 0 ? player.remainingTime : 0L, 2) + " " + Resources.getText(20), 1, 120, 65, 17);
                        } else if (player.finished) {
                            if (currentLevel2 != defaultLayer) {
                                drawStringAt(formatTime(player.elapsedTime > 0 ? player.elapsedTime : 0L, 2), 1, 120, 65, 17);
                            } else {
                                drawImageAt(169, 1, 120, 65, 17);
                            }
                        }
                    }
                }
                if ((eventFlags & 64) != 0 && (phaseMask & 80) != 0) {
                    if (!isDemo) {
                        drawScore(bestScore);
                    }
                    buttonSprites[0].setSequence(0);
                }
                if (player.timedMode != 0) {
                    buttonSprites[1].setSequence(0);
                    String timerText = "" + ((displayTimer * 60) / 1000);
                    drawStringAt(timerText + Resources.getText(107), 1, 237, 85, 24);
                    drawImageAt(163, 1, 237, 100, 24);
                }
                if ((eventFlags & 512) != 0) {
                    eventFlags &= -513;
                }
                if (player.raceState != -1 && !(paused2 || isDemo)) {
                    if ((eventFlags & 2048) != 0 && gameMode != 4) {
                        if (gameMode == 3) {
                            buttonSprites[0].setSequence(0);
                            // The remaining time never goes below zero. cardPositions[3] is in
                            // units 1000 times coarser than raceTime.
                            String timeText = formatTime((cardPositions[3] * 1000) - raceTime > 0 ? (long) ((cardPositions[3] * 1000) - raceTime) : 0, 10);
                            buttonSprites[0].drawText(graphics, timeText, 7, 42, 0);
                        } else if (gameMode == 6) {
                            buttonSprites[0].setSequence(0);
                            String timeText = formatTime((cardPositions[3] * 1000) - raceTime > 0 ? (long) ((cardPositions[3] * 1000) - raceTime) : 0, 10);
                            buttonSprites[0].drawText(graphics, timeText, 7, 42, 0);
                        }
                    }
                    if ((eventFlags & 4096) != 0 && !isDemo) {
                        buttonSprites[0].setSequence(1);
                        if (gameMode == 3) {
                            int medal;
                            // The medal is 2 below threshold [0], 1 below threshold [1], and
                            // otherwise 0. The target shown is cardPositions[2 - medal], so medal
                            // 2 shows threshold [0].
                            if (attemptCount < cardPositions[0]) {
                                medal = 2;
                            } else if (attemptCount < cardPositions[1]) {
                                medal = 1;
                            } else {
                                medal = 0;
                            }
                            buttonSprites[1].setSequence(1);
                            cursorSprite.draw(graphics, 100, 120, 65, 0);
                            drawStringAt("" + attemptCount + " / " + cardPositions[2 - medal], 1, 210, 170, 17);
                        } else if (gameMode != 6) {
                            if (gameMode == 2) {
                                buttonSprites[1].setSequence(1);
                                // cardPositions[3] is used here as an index into cardPositions
                                // itself, so it must be a valid index.
                                drawStringAt(formatTime(cardPositions[cardPositions[3]] - raceTime > 0 ? cardPositions[cardPositions[3]] - raceTime : 0L, 2), 1, 120, 65, 17);
                            } else if (gameMode == 5) {
                                if (player.finished || player.remainingTime <= 0 || currentLevel2 != defaultLayer) {
                                    if (player.finished) {
                                        drawStringAt(formatTime(player.elapsedTime > 0 ? player.elapsedTime : 0L, 2), 1, 120, 65, 17);
                                    }
                                } else {
                                    drawStringAt(Resources.getText(159) + " " + formatTime(player.remainingTime > 0 ? player.remainingTime : 0L, 2) + " SEC", 1, 120, 65, 17);
                                }
                            } else {
                                int seconds = (raceTime * 60) / 1000;
                                String timeText = "";
                                if (seconds != 0) {
                                    timeText = "" + timeText + seconds;
                                }
                                drawStringAt(timeText, 1, 30, 65, 17);
                            }
                        }
                    }
                    if ((eventFlags & 8192) != 0 && gameMode == 4) {
                        // This splits the difference into whole units and thousandths, then drops
                        // the last character. For example, 12345 becomes "12.345" and then
                        // "12.34".
                        int whole = (cardPositions[3] - cardPositions[4]) / 1000;
                        int fraction = (cardPositions[3] - cardPositions[4]) % 1000;
                        String full = "" + whole + "." + fraction;
                        String shortened = full.substring(0, full.length() - 1);
                        // "0.0" is shown whenever either part is zero or negative.
                        if (whole <= 0 || fraction <= 0) {
                            drawStringAt("0.0", 0, 7, 42, 20);
                        } else {
                            drawStringAt(shortened, 0, 7, 42, 20);
                        }
                        if (helpText != null) {
                            if (messageLength > 0) {
                                buttonSprites[0].setSequence(1);
                                drawStringAt(helpText, 0, 120, 120, 17);
                                // messageLength counts frames, and the help text stays up while it
                                // is positive.
                                messageLength--;
                            }
                        }
                    }
                }
                // convert the fixed-point speed into one of the two display units
                int rawSpeed = player.speed;
                int shownSpeed;
                if (rawSpeed == 0) {
                    shownSpeed = 0;
                } else if (gameOver) {
                    // Speed is fixed point with 12 fractional bits, so rawSpeed 40960 (10.0) shows
                    // as 40960*36/10 >> 12 = 36. Multiplying before dividing keeps precision.
                    shownSpeed = rawSpeed * 36 / 10 >> 12;
                } else {
                    // The other unit uses factor 2.237, so the same 40960 shows as 22. The product
                    // overflows int once rawSpeed passes about 960,000.
                    shownSpeed = rawSpeed * 2237 / 1000 >> 12;
                }
                drawCounter(shownSpeed);
                fillRect(0, 0, 240, 320);
                // The confirmation image stays up for 2500 ms after endTime, and then the flag and
                // endTime are reset.
                if (!confirmed || System.currentTimeMillis() >= 2500 + endTime) {
                    confirmed = false;
                    endTime = 0;
                } else {
                    buttonSprites[1].setSequence(0);
                    drawImageAt(160, 1, 120, 170, 3);
                }
            }
            cursorSprite.draw(graphics, 16, 120, 35, 0);
            // A value of 4096 counts as full and maps the x position onto 120..235, so 2048 gives
            // 177.
            int hudX = ((hudHeight * 115) / 4096) + 120;
            int speedX = ((baseSpeed * 115) / 4096) + 120;
            fillRect(29, 23, (hudX + 35) - 120, 24);
            if (PlayerState.boosting) {
                cursorSprite.draw(graphics, 93, 120, 35, 0);
            } else {
                cursorSprite.draw(graphics, 17, 120, 35, 0);
            }
            fillRect(29, 23, (speedX + 35) - 120, 24);
            cursorSprite.draw(graphics, 18, 120, 35, 0);
            // At full baseSpeed, bit 8 of startTime chooses between the blink frame and the normal
            // frames.
            if (baseSpeed == 4096) {
                if ((startTime & 511) <= 255) {
                    cursorSprite.draw(graphics, 17, 120, 35, 0);
                } else if (player.finished) {
                    cursorSprite.draw(graphics, 121, 120, 35, 0);
                } else {
                    cursorSprite.draw(graphics, 18, 120, 35, 0);
                }
            }
            // The marker is clamped to 125..230 so it stays on screen.
            if (hudX < 125) {
                hudX = 125;
            } else if (hudX > 230) {
                hudX = 230;
            }
            fillRect(hudX - 10, 296, 20, 24);
            fillRect(0, 0, 240, 320);
            if ((gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 2 || gameMode == 1 || gameMode == 6) && carZ == 250 && (screenId == 53 || screenId == 54 || screenId == 55 || screenId == 57)) {
                if (gameMode != 6) {
                    // Bit 3 of animFlags alternates between frames 13 and 14.
                    if (((animFlags >> 3) & 1) == 0) {
                        cursorSprite.draw(graphics, 13, 206, 45, 0);
                    } else {
                        cursorSprite.draw(graphics, 14, 206, 45, 0);
                    }
                }
                cursorSprite.draw(graphics, 87, 206, 45, 0);
            }
            buttonSprites[0].setSequence(0);
        } else {
            fillRect(0, 0, 240, 320);
            byte[] text = Resources.getTextBytes(animSpeed);
            graphics.setColor(0);
            clipAndDraw(0, 0, 240, 35);
            clipAndDraw(0, 320, 240, 0);
            if (text != null && screenId != 49) {
                buttonSprites[0].setSequence(0);
                drawStringAt(wrapUtf8(text, 0, 230), 0, 120, 15, 17);
            }
            graphics.setClip(0, 0, 240, 320);
        }
        // The bottom sprite is hidden on screen 52, while paused2 is set, or while currentState is
        // 52.
        if (screenId != 52 && !paused2 && currentState != 52) {
            sprites[23].draw(graphics, 92, 15, 306, 0);
        }
        // The result table has three rows 36 pixels apart, at y = 138, 174 and 210. Row rank shows
        // cardPositions[2 - rank], so index 2 comes first.
        if (player.raceState == -1) {
            buttonSprites[1].setSequence(0);
            drawImageAt(59, 1, 120, 86, 17);
            int rowY = 138;
            String rowText = "";
            int rank = 0;
            while (rank < 3) {
                buttonSprites[1].setSequence(1);
                if (gameMode == 3) {
                    cursorSprite.draw(graphics, rank + 114, 45, rowY, 0);
                } else {
                    cursorSprite.draw(graphics, rank + 114, 50, rowY, 0);
                }
                if (gameMode == 3) {
                    rowText = "" + cardPositions[2 - rank] + " " + Resources.getText(99);
                } else {
                    if (gameMode == 4) {
                        // In mode 4 the value is shown in units of 1000. Modes other than 3, 4 and
                        // 6 leave the row text empty.
                        rowText = "" + (cardPositions[2 - rank] / 1000);
                    } else {
                        if (gameMode == 6) {
                            rowText = formatTime((long) (cardPositions[2 - rank] * 1000), 3);
                        }
                    }
                }
                if (gameMode == 3) {
                    drawStringAt(rowText, 1, 80, rowY, 20);
                } else {
                    drawStringAt(rowText, 1, 90, rowY, 20);
                }
                rowY += 36;
                rank++;
            }
        }
    }

    private static void updateScroll(int speed) {
        int newAngle;
        // Resetting to 1024 on each call stops the angle from accumulating across frames.
        cameraAngle = 1024;
        int lo = player.gearSpeeds[PlayerState.gear - 1];
        int hi = player.gearSpeeds[PlayerState.gear];
        // This is the position within the current gear's speed range, scaled so that a full range
        // is 512. For example, lo 1000, hi 3000 and speed 2000 give 256. Gear must be at least 1
        // and below the array length, and hi must differ from lo.
        int targetAngle = ((player.speed - lo) << 9) / (hi - lo);
        if (targetAngle > 768) {
            targetAngle = 768;
        } else if (targetAngle < 0) {
            targetAngle = 0;
        }
        cameraAngle += targetAngle;
        if (player.speed != player.lastSpeed) {
            // This is the blend weight in 1/4096 steps. A speed of 820 or more gives the full
            // weight, and 410 gives about half.
            newAngle = Math.min(Math.max(speed * 5, 0), 4096);
            // Wrap to 0..2047 before interpolating toward bannerY.
            cameraAngle &= 2047;
            cameraAngle = ((cameraAngle - bannerY) * newAngle >> 12) + bannerY;
            // This adds either 0 or 16, depending on bit 4 of animFlags.
            cameraAngle += animFlags & 16;
        }
    }

    private static int drawTitle(int slots, int offset, int labelIndex, int mode) {
        // This centres a block on the 320-pixel screen: slots rows of 27 pixels, 16 pixels of
        // padding and a 27-pixel title row. For example, 4 slots give (320-124-27)/2 = 84.
        int top = (((320 - ((slots * 27) + 16)) - 27) / 2);
        if (screenId != 51) {
            graphics.setColor(7500402);
        }
        graphics.setColor(0);
        if (screenId == 51) {
            buttonSprites[1].setSequence(1);
            graphics.setColor(0);
            String title = "";
            if (gameMode == 0) {
                title = wrapText(Sprite.format(Resources.getText(172), Integer.toString(currentLevel2 + 1)), 0, 220);
            } else if (gameMode == 1) {
                title = wrapText(Resources.getText(173), 0, 220);
            } else if (gameMode == 2) {
                title = wrapText(Resources.getText(178), 0, 220);
            } else if (gameMode == 3) {
                if (attemptCount == 0) {
                    title = wrapText(Resources.getText(176), 0, 220);
                } else {
                    title = wrapText(Sprite.format(Resources.getText(174), Integer.toString(attemptCount)), 0, 220);
                }
            } else if (gameMode == 4) {
                title = wrapText(Resources.getText(177), 0, 220);
            } else if (gameMode == 6) {
                title = wrapText(Resources.getText(179), 0, 220);
            }
            if (gameMode != 5 && !isDemo) {
                drawTextBlock(title, 0, 120, top - 27, 17);
            }
            drawImageAt(65, 1, 120, (top - 27) + 20, 17);
        }
        String label = null;
        String softLabel = null;
        // Text lookup failures are ignored, and the labels that failed stay null.
        try {
            softLabel = Resources.getText(1);
            if (labelIndex >= 0) {
                label = Resources.getText(labelIndex);
            }
        } catch (Exception ex) {
        }
        // Screen 51 draws no labels, and screen 50 draws only the soft label. Screen 60 and all
        // other screens draw both.
        if (screenId != 60) {
            if (screenId == 51) {
                return top;
            }
            if (screenId == 50) {
                drawLabels(null, softLabel, 0);
                return top;
            }
        }
        drawLabels(label, softLabel, 0);
        return top;
    }

    private static void drawCounter(int value) {
        String digits = "" + value;
        // Pads to at least three digits, so 7 becomes "007". Longer values are left as they are.
        while (digits.length() < 3) {
            digits = "0" + digits;
        }
        buttonSprites[1].setSequence(0);
        drawStringAt(digits, 1, 110, 15, 17);
        if (player.raceState == 6) {
            drawImageAt(161, 1, 120, 155, 3);
        }
        int unitX = 0 + (buttonSprites[1].widths[3] * (digits.length() + 2));
        // The unit label follows the same gameOver test as the speed factor in paintFrame: text 54
        // goes with the 36/10 path and text 55 with the 2237/1000 path.
        buttonSprites[0].drawTextFlagged(graphics, Resources.getText(gameOver ? 54 : 55), (unitX + 110) + 10 + 3, 15, 17, false);
    }
}
