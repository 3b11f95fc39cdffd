import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas: settings persistence, event bonuses and floating texts
public final class AppFlags extends Canvas implements Runnable {
    private static int[] values;
    private static int[] itemIdsShortAlt = {179, 172, 178, 196, 174, 176, 177};
    private static int[] extraValues;
    private static int[][] valueGrid;
    static final int[][] dataTable;
    private static int[][][] tableSets;
    static final int[][] slotTable;
    static final int maxLevel;
    static Graphics graphics;
    private static long startTime;
    static byte[] byteData;
    private static long lastTime;
    static int counter;
    private static long elapsedTime;
    static int stateValue;
    private static int timeStep;
    private static int levelIndex;
    private static boolean initialized;
    static byte[] playerState;
    static int gameMode;
    private static int[] hitCounts;
    private static byte[][] cellState;
    private static int[][] tileGrid;
    private static boolean gameOver;
    private static boolean soundEnabled;
    static boolean autoSave;
    private static boolean musicEnabled;
    private static int cursorX;
    private static int levelIndex2;
    private static int cursorY2;
    private static byte[][] cardRows2;
    private static byte[][][] bestRecords;
    private static int[][] bestScores;
    private static int totalScore;
    private static int animPhase;
    private static int effectTime;
    private static int bestScore;
    static int baseSpeed;
    static int powerRate;
    private static int rewardTimer;
    private static int animSpeed;
    private static int bonusTicks;
    static int eventFlags;
    private static int bannerX;
    private static int[] eventTypes;
    private static int[] eventTimers;
    private static boolean[] eventDone;
    private static int brakeTimer;
    private static int flashTimer;
    private static int fadeTimer;
    static Sprite[] buttonSprites;
    private static int collisionCount;
    private static int attemptCount;
    private static int blinkTimer;
    private static boolean isConfirming;
    private static short[] charIndexMap;
    private static short[][] spriteOffsets;
    private static int cameraPitch;
    private static int currentLevel;
    private static int pendingRewards;
    static int mapWidth;
    static PlayerState player;
    static boolean crashed;
    private static int cameraX;
    private static int bestTicks;
    private static boolean finalPhase;
    private static int lastKey;
    private static boolean assetsLoaded;
    static boolean isDemo;
    static int bestRank;
    private static boolean attractMode;
    static final int[] bonusValues;
    private static int[] keyMap;
    private static byte[] dataFlags;
    private static byte controlSet;
    private static String messageText2;
    static boolean hardMode2;
    private static byte[][] cardLocked;
    private static byte[][] cardOwned;
    private static byte[] cardKind;
    private static byte[][][] cellData;
    private static int bonusCount4;
    static int[][] eventTotals;
    private static int bonusStep;
    private static boolean autoPick;

    /**
     * Writes every setting into one fixed-size buffer at fixed offsets, and load reads back the
     * same offsets, so moving or resizing any field here needs the same change in loadState.
     * Returns true when record 1 was overwritten and false when the store was empty and the record
     * had to be created.
     */
    private static boolean saveState() throws RecordStoreException {
        byte[] buf = new byte[SaveLayout.RECORD_SIZE];
        RecordStore rs = RecordStore.openRecordStore("F5", true);

        buf[0] = 1; // version
        buf[1] = (byte) levelIndex;
        buf[2] = (byte) (gameOver ? 1 : 0);
        buf[5] = (byte) cursorX;
        buf[3] = (byte) (autoSave ? 1 : 0);
        buf[4] = (byte) (musicEnabled ? 1 : 0);
        buf[SaveLayout.ASSETS_LOADED] = (byte) (assetsLoaded ? 1 : 0);
        buf[SaveLayout.ATTRACT_MODE] = (byte) (attractMode ? 1 : 0);
        buf[6] = (byte) (initialized ? 1 : 0);

        // cardRows2
        for (int i = 0; i < cardRows2.length; i++) {
            // Each card row takes 8 bytes from offset 7, so row 2 starts at 7 + 16 = 23.
            System.arraycopy(cardRows2[i], 0, buf, 7 + (i << 3), 8);
        }
        // bestRecords
        for (int i = 0; i < bestRecords.length; i++) {
            for (int j = 0; j < bestRecords[i].length; j++) {
                // With two-byte entries, row i starts at 63 + i*len*2. For example, with 8 entries
                // per row, row 1 entry 3 lands at 63 + 16 + 6 = 85.
                System.arraycopy(bestRecords[i][j], 0, buf, 63 + (i * (bestRecords[i].length << 1) + j * bestRecords[i][j].length), 2);
            }
        }
        // bestScores (big-endian ints)
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                // The addition binds before the shift, so the offset is 175 + (i*len + j)*4. Row
                // 1, column 3 with 8 columns gives 175 + 44 = 219. The >> and >>> shifts give the
                // same low byte after the cast.
                buf[175 + (i * bestScores[i].length + j << 2)] = (byte) (bestScores[i][j] >> 24);
                buf[175 + (i * bestScores[i].length + j << 2) + 1] = (byte) (bestScores[i][j] >>> 16);
                buf[175 + (i * bestScores[i].length + j << 2) + 2] = (byte) (bestScores[i][j] >>> 8);
                buf[175 + (i * bestScores[i].length + j << 2) + 3] = (byte) (bestScores[i][j]);
            }
        }
        // cellState (level locks)
        for (int i = 0; i < maxLevel; i++) {
            System.arraycopy(cellState[i], 0, buf, 399 + (i << 2), 4);
        }
        // cellData (done cell bits)
        for (int i = 0; i < maxLevel; i++) {
            for (int j = 0; j < 4; j++) {
                // Each level takes 16 bytes, four groups of 4, so level 2 group 1 starts at
                // CELL_DATA + 4 + 32.
                System.arraycopy(cellData[i][j], 0, buf, SaveLayout.CELL_DATA + (j << 2) + (i << 2 << 2), 4);
            }
        }
        // cardOwned
        for (int i = 0; i < cardOwned.length; i++) {
            System.arraycopy(cardOwned[i], 0, buf, SaveLayout.CARD_OWNED + i * cardOwned[i].length, cardOwned[i].length);
        }
        // cardKind
        System.arraycopy(cardKind, 0, buf, SaveLayout.CARD_KIND, SaveLayout.CARD_KIND_LENGTH);

        // bonus/score/coins simple ints (big-endian)
        buf[SaveLayout.BONUS_COUNT] = (byte) (bonusCount4 >> 24);
        buf[SaveLayout.BONUS_COUNT + 1] = (byte) (bonusCount4 >>> 16);
        buf[SaveLayout.BONUS_COUNT + 2] = (byte) (bonusCount4 >>> 8);
        buf[SaveLayout.BONUS_COUNT + 3] = (byte) (bonusCount4);

        buf[SaveLayout.TOTAL_SCORE] = (byte) (totalScore >> 24);
        buf[SaveLayout.TOTAL_SCORE + 1] = (byte) (totalScore >>> 16);
        buf[SaveLayout.TOTAL_SCORE + 2] = (byte) (totalScore >>> 8);
        buf[SaveLayout.TOTAL_SCORE + 3] = (byte) (totalScore);

        buf[SaveLayout.ANIM_PHASE] = (byte) (animPhase >> 24);
        buf[SaveLayout.ANIM_PHASE + 1] = (byte) (animPhase >>> 16);
        buf[SaveLayout.ANIM_PHASE + 2] = (byte) (animPhase >>> 8);
        buf[SaveLayout.ANIM_PHASE + 3] = (byte) (animPhase);

        buf[SaveLayout.CURSOR_Y] = (byte) (cursorY2 >> 24);
        buf[SaveLayout.CURSOR_Y + 1] = (byte) (cursorY2 >>> 16);
        buf[SaveLayout.CURSOR_Y + 2] = (byte) (cursorY2 >>> 8);
        buf[SaveLayout.CURSOR_Y + 3] = (byte) (cursorY2);

        // messageText: length byte followed by the characters
        if (messageText2 != null && messageText2.length() > 0) {
            buf[SaveLayout.MESSAGE] = (byte) messageText2.length();
            // Copies length() bytes of the default-encoding bytes after a one-byte length. A null
            // or empty text leaves the length byte at 0, which reads back as an empty string. The
            // length is read back as a signed byte, so it has to stay below 128.
            System.arraycopy(messageText2.getBytes(), 0, buf, SaveLayout.MESSAGE + 1, messageText2.length());
        }

        // playerState (small)
        System.arraycopy(playerState, 0, buf, SaveLayout.PLAYER_STATE, 6);
        // dataFlags
        System.arraycopy(dataFlags, 0, buf, SaveLayout.DATA_FLAGS, 4);
        // cardLocked
        for (int i = 0; i < cardLocked.length; i++) {
            System.arraycopy(cardLocked[i], 0, buf, SaveLayout.CARD_LOCKED + i * cardLocked[i].length, cardLocked[i].length);
        }
        buf[SaveLayout.LAST_KEY] = (byte) lastKey;
        buf[SaveLayout.CONTROL_SET] = controlSet;

        // save
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, buf, 0, buf.length);
            return true;
        } else {
            // The state is reset only after buf has been filled, so the first record created holds
            // the values from before this reset.
            resetState2();
            rs.addRecord(buf, 0, buf.length);
            return false;
        }
    }

    /**
     * Returns false when the record is missing or has the wrong size; defaults are then written
     * back at once. A record whose version byte is not 1 is left unread and the fields keep their
     * current values.
     */
    private static boolean loadState() throws RecordStoreException {
        RecordStore rs  = RecordStore.openRecordStore("F5", true);
        byte[]      buf = null;
        if (rs.getNumRecords() > 0) buf = rs.getRecord(1);

        // A length check catches records written with a different layout before any offset is
        // trusted.
        if (buf == null || buf.length != SaveLayout.RECORD_SIZE) { // fallback defaults
            resetState2();
            saveState();
            return false;
        }

        if (buf[0] == 1) {
            levelIndex = buf[1];
            gameOver = buf[2] != 0;
            autoSave = buf[3] != 0;
            musicEnabled = buf[4] != 0;
            assetsLoaded = buf[SaveLayout.ASSETS_LOADED] != 0;
            attractMode = buf[SaveLayout.ATTRACT_MODE] != 0;

            soundEnabled = (autoSave || musicEnabled) ? true : !autoSave && !musicEnabled ? true:false;
            cursorX = buf[5];
            initialized = buf[6] != 0;

            for (int i = 0; i < cardRows2.length; i++) {
                System.arraycopy(buf, 7 + (i << 3), cardRows2[i], 0, 8);
            }
            // bestRecords
            for (int i = 0; i < bestRecords.length; i++) {
                for (int j = 0; j < bestRecords[i].length; j++) {
                    System.arraycopy(buf, 63 + (i * (bestRecords[i].length << 1) + j * bestRecords[i][j].length), bestRecords[i][j], 0, 2);
                }
            }
            // bestScores
            for (int i = 0; i < bestScores.length; i++) {
                for (int j = 0; j < bestScores[i].length; j++) {
                    bestScores[i][j] = (buf[175 + (i * bestScores[i].length + j << 2)] & 0xFF) << 24
                            | (buf[175 + (i * bestScores[i].length + j << 2) + 1] & 0xFF) << 16
                            | (buf[175 + (i * bestScores[i].length + j << 2) + 2] & 0xFF) << 8
                            | (buf[175 + (i * bestScores[i].length + j << 2) + 3] & 0xFF);
                }
            }
            // cellState
            for (int i = 0; i < maxLevel; i++) {
                System.arraycopy(buf, 399 + (i << 2), cellState[i], 0, 4);
            }
            // cellData
            for (int i = 0; i < maxLevel; i++) {
                for (int j = 0; j < 4; j++) {
                    System.arraycopy(buf, SaveLayout.CELL_DATA + (j << 2) + (i << 2 << 2), cellData[i][j], 0, 4);
                }
            }
            // cardOwned / cardLocked / cardKind
            for (int i = 0; i < cardOwned.length; i++) {
                System.arraycopy(buf, SaveLayout.CARD_OWNED + i * cardOwned[i].length, cardOwned[i], 0, cardOwned[i].length);
            }
            for (int i = 0; i < cardLocked.length; i++) {
                System.arraycopy(buf, SaveLayout.CARD_LOCKED + i * cardLocked[i].length, cardLocked[i], 0, cardLocked[i].length);
            }
            System.arraycopy(buf, SaveLayout.CARD_KIND, cardKind, 0, SaveLayout.CARD_KIND_LENGTH);
            // simple ints
            bonusCount4 = (buf[SaveLayout.BONUS_COUNT] & 0xFF) << 24 | (buf[SaveLayout.BONUS_COUNT + 1] & 0xFF) << 16
                    | (buf[SaveLayout.BONUS_COUNT + 2] & 0xFF) << 8 | (buf[SaveLayout.BONUS_COUNT + 3] & 0xFF);
            totalScore = (buf[SaveLayout.TOTAL_SCORE] & 0xFF) << 24 | (buf[SaveLayout.TOTAL_SCORE + 1] & 0xFF) << 16
                    | (buf[SaveLayout.TOTAL_SCORE + 2] & 0xFF) << 8 | (buf[SaveLayout.TOTAL_SCORE + 3] & 0xFF);
            animPhase = (buf[SaveLayout.ANIM_PHASE] & 0xFF) << 24 | (buf[SaveLayout.ANIM_PHASE + 1] & 0xFF) << 16
                    | (buf[SaveLayout.ANIM_PHASE + 2] & 0xFF) << 8 | (buf[SaveLayout.ANIM_PHASE + 3] & 0xFF);
            cursorY2 = (buf[SaveLayout.CURSOR_Y] & 0xFF) << 24 | (buf[SaveLayout.CURSOR_Y + 1] & 0xFF) << 16
                    | (buf[SaveLayout.CURSOR_Y + 2] & 0xFF) << 8 | (buf[SaveLayout.CURSOR_Y + 3] & 0xFF);
            // dataFlags
            System.arraycopy(buf, SaveLayout.DATA_FLAGS, dataFlags, 0, 4);
            // messageText
            {
                byte len = buf[SaveLayout.MESSAGE];
                byte[] tmp = new byte[len];
                System.arraycopy(buf, SaveLayout.MESSAGE + 1, tmp, 0, len);
                messageText2 = new String(tmp);
            }
            // playerState
            System.arraycopy(buf, SaveLayout.PLAYER_STATE, playerState, 0, 6);
            lastKey = buf[SaveLayout.LAST_KEY];
            controlSet = buf[SaveLayout.CONTROL_SET];

            // This has to run after playerState has been copied out of the record.
            currentLevel = playerState[1];
            // sum up earned bonus steps from the stored results
            for (int i = 0; i < cardRows2.length; i++) {
                for (int j = 0; j < cardRows2[i].length; j++) {
                    if (cardRows2[i][j] != -1) bonusStep += (3 - cardRows2[i][j]);
                    for (int k = 0; k < 2; k++) {
                        if (bestRecords[i][j][k] > 0) bonusStep += bestRecords[i][j][k];
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets the defaults for a fresh profile. The value -1 marks an unset slot in the card rows,
     * best scores and best records.
     */
    private static void resetState2() {
        lastKey          = -1;
        bonusCount4            = 0;
        cursorY2         = 0;
        levelIndex2             = 1;
        totalScore           = 0;
        animPhase        = 0;
        pendingRewards          = 0;
        currentLevel          = 0;
        autoPick     = true;
        assetsLoaded                   = false;
        attractMode             = false;

        // Clear block bests and slots
        for (int i = 0; i < cardRows2.length; i++) {
            for (int j = 0; j < cardRows2[i].length; j++) {
                cardRows2[i][j]      = -1;
                bestScores[i][j]      = -1;
                bestRecords[i][j][0] = -1;
                bestRecords[i][j][1] = -1;
            }
        }
        for (int i = 0; i < cardLocked.length; i++) {
            for (int j = 0; j < cardLocked[i].length; j++) {
                cardLocked[i][j] = 0;
            }
        }

        for (int i = 0; i < cardKind.length; i++) {
            // Each card's starting kind comes from column 5 of its slotTable row.
            cardKind[i] = (byte) slotTable[i][5];
        }

        for (int i = 0; i < cardOwned.length; i++) {
            for (int j = 0; j < cardOwned[i].length; j++) {
                // Only the first three cards of row 0 start out owned.
                if (j < 3 && i == 0) cardOwned[i][j] = (byte) 1;
                else cardOwned[i][j] = 0;
            }
        }

        for (int it = 0; it < maxLevel; it++) {
            for (int i = 0; i < cellData[it].length; i++) {
                for (int j = 0; j < cellData[it][i].length; j++) {
                    cellData[it][i][j] = 0;
                }
            }
        }
        cardOwned[0][0] = 1;
        cardLocked[0][0] = 1;
        // These marks must come after cellData is cleared, or the loop above would wipe them.
        markCellDone(1, 0);
        markCellDone(2, 0);
    }

    /**
     * The crashed flag makes this run once; later calls do nothing until crashed is cleared
     * elsewhere.
     */
    static void initLevel() {
        if (crashed) return;
        try {
            // A failure in the Util check or trigger is swallowed so the reset below still runs.
            if ((!Util.isActive(0) || Util.currentTile >= 8 && Util.currentTile != 14 && Util.currentTile != 15
                    && Util.currentTile != 17 && Util.currentTile != 16) && autoSave) {
                Util.trigger(26, 0, 1);
            }
        } catch (Throwable t) {}
        // The pitch is saved before resetRace changes the player state.
        cameraPitch = player.pitch;
        crashed = true;
        cameraX = 14336;
        PlayerState.resetRace();
        player.gear = 1;
        PlayerState.throttle = 0;
        setScreen(54);
        if (gameMode == 6) {
            attemptCount++;
        }
    }

    // Apply weapon/box/oil effects with immediate racing consequences
    static void applyWeapon(int t, int effDur, int soft, int slotIdx, int slot2, boolean perm) {
        if (t != 0 && t != 1 && t != 2 && t != 0xF) {
            hardMode2 = true;
        }
        int factor = bonusValues[t];

        if (!isDemo) {
            effectTime += effDur;
        }

        if (!isDemo || bestRank >= 27) {
            // Scaled by powerRate/4096. For example, soft 74 with powerRate 2048 adds 37. In demo
            // mode this only happens once bestRank is 27 or more.
            baseSpeed += soft * powerRate >> 12;
        }
        if (baseSpeed > 4096) baseSpeed = 4096;

        // UI indicators for effects
        eventFlags |= 0x80000;

        if (gameMode != 4 && !isDemo) {
            eventFlags |= 0x4;
        }

        if (perm) {
            // Permanent hits add to brakeTimer and restart the flash. Other hits only raise flag
            // 0x40.
            brakeTimer += factor;
            fadeTimer++;
            flashTimer = 0x2000;
        } else {
            eventFlags |= 0x40;
        }

        bestScore += factor;

        hitCounts[slotIdx] += factor;        // primary slot
        // A negative slot2 means there is no secondary slot.
        if (slot2 >= 0) hitCounts[slot2]++;  // secondary slot
    }

    /**
     * Each call overwrites the previous banner, because bannerX wraps straight back to 0.
     */
    static void enqueueEvent(int evType, boolean noMsg) { // produce banner
        eventTypes[bannerX] = evType;
        // 0x1000 equals the 4096 used as the full span in drawFloatingTexts.
        eventTimers[bannerX] = 0x1000;
        eventDone[bannerX] = false;

        // only a single banner slot is in use
        if (++bannerX == 1) bannerX = 0;
    }

    static void drawFloatingTexts(int screenX, int baseY) {
        for (int i = 0; i < 1; i++) {
            final int n;
            // Skips the slot once its timer reaches 0, unless crashed is set. The timer can go
            // below zero because timeStep is subtracted unchecked.
            if (!(eventTimers[n = 0] > 0 || crashed)) continue;

            // the text rises by up to 30 pixels while its timer runs out
            int offset = ((4096 - eventTimers[n]) * 30) / 4096;
            Sprite sprite = buttonSprites[n];
            sprite.setAnimation(0);
            // Since type 16 is excluded, only type 5 shows this text.
            if (player.timeMode && (eventTypes[n] == 5 || eventTypes[n] == 16) && gameMode == 5 && eventTypes[n] != 16) {
                drawStringAt("+ 10 sec", 0, screenX, baseY - offset, Graphics.HCENTER | Graphics.TOP);
            } else if (!crashed && eventTypes[n] == 16) {
                drawImageAt(97, 0, screenX, baseY - offset, Graphics.HCENTER | Graphics.TOP);
            }
            // The timer keeps counting down while crashed, so the offset can grow past 30.
            eventTimers[n] -= timeStep;
        }
    }

    // onEvent processing flow
    static void onEvent(int ev) {
        switch (ev) {
            case 3:
                if (player.distance > 227555) {
                    eventTotals[3][1] += bonusValues[1];
                    applyWeapon(1, 3, 74, 11, 12, false);
                    eventTotals[5][1] += bonusValues[2];
                    applyWeapon(2, 3, 74, 11, 12, false);
                    if (PlayerState.bonusUnlocked) {
                        eventTotals[4][1] += bonusValues[15];
                        applyWeapon(15, 3, 74, 11, 12, false);
                    }
                }
                break;

            case 4:
                eventTotals[6][1] += bonusValues[0];
                applyWeapon(0, 1, 16, 9, 10, false);
                break;

            case 6:
                eventTotals[2][1] += bonusValues[3];
                applyWeapon(3, 2, 74, 3, 4, false);
                break;

            case 7:
            case 0xC:
                eventTotals[7][1] += bonusValues[4];
                applyWeapon(4, 5, 74, 3, 4, false);
                break;

            case 8:
            case 0xA:
            case 0xE:
                eventTotals[2][1] += bonusValues[3];
                applyWeapon(3, 5, 74, 3, 4, true);
                break;

            case 0xB:
                eventTotals[2][1] += bonusValues[3];
                applyWeapon(3, 5, 74, 3, 4, true);
                break;

            case 0xD:
                eventTotals[2][1] += bonusValues[3];
                applyWeapon(3, 5, 74, 3, 4, true);
                break;

            case 0xF:
                // Returns early, so the caps and reward check at the end are skipped for rank 2
                // and above.
                if (player.rank >= 2) {
                    return;
                }
                bonusTicks = mapWidth - player.elapsed + bestTicks;
                // Scales the tick difference by 1024/100. For example, 500 ticks give 500 * 1024 /
                // 100 = 5120.
                bonusTicks = (bonusTicks << 10) / 100;
                break;

            case 20:
                finalPhase = true; // mark final phase
                // falls through
            case 0x10:
                animSpeed = 92;
                eventTotals[1][1] += bonusValues[5];
                applyWeapon(5, 15, 236, 1, 2, true);
                break;

            case 0x11:
                animSpeed = 86;
                eventTotals[1][1] += bonusValues[5];
                applyWeapon(5, 20, 256, 1, 2, true);
                break;

            case 0x12:
                animSpeed = 93;
                applyWeapon(5, 20, 256, 1, 2, true);
                break;

            case 0x13:
                eventTotals[1][1] += bonusValues[5];
                applyWeapon(5, 15, 128, 1, 2, true);
                break;

            default:
                break;
        }

        if (effectTime > 250) {
            effectTime = 250;
        }
        if (baseSpeed > 4096) {
            baseSpeed = 4096;
        }
        // A running reward timer is restarted only when ev + 75 reaches animSpeed. 0x80 is set
        // when one was still active. Mode 4 never gets the reward.
        if ((rewardTimer <= 0 || ev + 75 >= animSpeed) && gameMode != 4) {
            if (rewardTimer > 0)
                eventFlags |= 0x80;
            eventFlags |= 0x1;
            rewardTimer = 0x4000;
        }
    }

    static void resetRage() {
        blinkTimer = 0x3000;
        isConfirming = true;
    }

    static void onPlayerHit(PlayerState pa, int pb) {
        if (pb == 0) {
            if (gameMode == 3) {
                PlayerState st = pa;
                if (pa.type == 3) {
                    collisionCount++;
                } else if (st.type == 1) {
                    collisionCount++;
                }
            }
            if (pa.type == 3) {
                onEvent(0x11);
                return;
            }
            if (pa.type == 1) {
                if (gameMode == 5) {
                    // In mode 5 a hit adds 10000 to the time left, and the banner type chooses
                    // which floating text is drawn.
                    enqueueEvent(5, false);
                    player.timeLeft += 10000;
                }
                onEvent(0x10);
                return;
            }
        } else {
            if (pa.type == 2) {
                onEvent(7);
                return;
            }
            if (pa.type == 1) {
                if (gameMode == 5) {
                    enqueueEvent(0x10, false);
                    player.timeLeft += 10000;
                }
                if (pb == 3) {
                    if (player.gear > 1) {
                        // Event 9 has no case of its own, so only the caps and reward check in
                        // onEvent apply.
                        onEvent(9);
                        return;
                    }
                    onEvent(8);
                    return;
                }
                onEvent(0xA);
                return;
            }
            if (pa.type == 3) {
                onEvent(0x0B);
            }
        }
    }

    /**
     * Reads the level entry as one sequential stream, so fields must be read in exactly the file
     * order. Any exception is swallowed, leaving best partly filled. Returns -1 if reading fails
     * before the key byte is read.
     */
    private static int loadLevel(int levelIdx, PlayerState best) {
        int keyIndex = -1;
        try {
            Util.open("/6");
            Util.seek(levelIdx);
            best.setPosition(0, 0, 0, 0);

            keyIndex = Util.readByte();
            Util.readByte();

            best.size = Util.readShort() << 12;
            best.weight = Util.scale(Util.readShort(), 8);
            int ii = 0;
            for (int i = 0; i < 4; i++) {
                ii = Util.readShort();
                // Multiplies by 10/36 in 4096 fixed point, so 36 gives 10 << 12 = 40960. Values up
                // to 32767 fit in an int without overflow.
                best.gearSpeeds[i] = (ii << 12) * 10 / 36;
            }
            int count = Util.readByte();
            // Slot 0 is always zero, so there are count + 1 steps.
            best.speedSteps = new int[count + 1];
            best.speedSteps[0] = 0;
            for (int j = 0; j < count; j++) {
                ii = Util.readShort();
                best.speedSteps[j + 1] = (ii << 12) * 10 / 36;
            }

            best.stats = new short[12];
            // A byte of 100 gives (1000 << 12) / 1000 = 4096.
            int maxSpeed = (Util.readByte() * 10 << 12) / 1000;
            best.stats[0] = (short) maxSpeed;
            int maxNitrous = (Util.readByte() * 10 << 12) / 1000;
            best.stats[1] = (short) maxNitrous;

            best.stats[2] = (short) (Util.readByte() * 100);
            best.health = best.stats[2];
            best.stats[4] = (short) Util.readByte();
            best.stats[5] = (short) Util.readByte();
            best.stats[6] = (short) Util.readByte();
            best.stats[7] = (short) Util.readByte();
            best.stats[8] = (short) Util.readByte();
            best.stats[9] = (short) (Util.readByte() * 10);
            best.stats[10] = (short) Util.readByte();
            best.stats[11] = (short) Util.readByte();
            if (best.type == 0) {
                PlayerState.trackData = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int len1 = Util.readByte();
                    PlayerState.trackData[i] = new byte[len1 * 3];
                    if (len1 > 0) {
                        Util.read(PlayerState.trackData[i], 0, len1 * 3);
                    }
                }
            } else {
                // other cars skip the track data
                for (int i = 0; i < 6; i++) {
                    // Must consume the same bytes as the read branch so that colorIndex is read
                    // from the right position.
                    Util.skip(Util.readByte() * 3);
                }
            }
            if (best.type == 0 && playerState[4] == 0)
                applyEventBonus();
            best.colorIndex = (byte) Util.readByte();
        } catch (Exception e) {
        }

        return keyIndex;
    }

    private static void initTables() {
        // keyMap entries are used as indices, so each must be below 8365.
        charIndexMap = new short[8365];
        spriteOffsets = new short[2][4];
        try {
            int n = keyMap.length;
            int i = 0;
            for (; i < charIndexMap.length; i++) {
                charIndexMap[i] = 0;
            }

            for (i = 0; i < n; i++) {
                // The index is stored through a byte cast, so key positions above 127 come out
                // negative.
                charIndexMap[keyMap[i]] = (byte) i;
            }
            // Set after the loop, so it overrides any keyMap entry for 187.
            charIndexMap[187] = 25;

            for (i = 0; i < 2; i++) {
                // An exception here leaves the remaining offsets at zero.
                Util.seek(i + 1);
                for (int j = 0; j < 4; j++)
                    spriteOffsets[i][j] = (short) Util.readShort();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each slot is created only once, and later calls are ignored. initTables must run first,
     * because charMap and offsets come from its tables. Only slots 0 and 1 have offsets.
     */
    private static void initSprite(int id, int digitIndex) {
        if (buttonSprites[digitIndex] != null)
            return;
        buttonSprites[digitIndex] = new Sprite();
        buttonSprites[digitIndex].init(Util.loadImage(id), 0, 0, -1);
        buttonSprites[digitIndex].charMap = charIndexMap;
        buttonSprites[digitIndex].addAnimation(0, 0, -1, -1);
        buttonSprites[digitIndex].addAnimation(2, 0, -1, -1);
        buttonSprites[digitIndex].addAnimation(1, 0, -1, -1);
        buttonSprites[digitIndex].addAnimation(3, 0, -1, -1);
        buttonSprites[digitIndex].offsets = spriteOffsets[digitIndex];
    }
}
