import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A game Canvas whose state is held entirely in static fields. tick() moves one frame forward for
 * the screen whose id is in screen, and each screen keeps its own progress in screenStep,
 * loadStep, introPhase or tutorialStep.
 */
public final class AppFlags extends Canvas implements Runnable {
    private static int[] menuItems;
    /**
     * The alternate lists differ only in their first entry (179 instead of 171), and the short
     * lists leave out 182.
     */
    private static int[] pauseMenuItems = {171, 172, 178, 182, 196, 174, 176, 177};
    private static int[] pauseMenuItemsAlt = {179, 172, 178, 182, 196, 174, 176, 177};
    private static int[] pauseMenuItemsShort = {171, 172, 178, 196, 174, 176, 177};
    private static int[] pauseMenuItemsShortAlt = {179, 172, 178, 196, 174, 176, 177};
    private static int[] optionItems;
    private static int[] pauseTitles;
    private static int[] raceMenuItems;
    private static int[] infoTitles;
    private static int[] helpPages;
    private static int[] infoPages;
    private static int[][] menuTargets;
    private static int[] creditsItems;
    private static int[][] stageInfo;
    private static int[] stageOrder;
    static final int[][] carStats;
    private static int[][] modeGoals;
    private static int stageCount;
    private static int[][][] objectives;
    private static int objectiveCount;
    static final int[][] carInfo;
    static final int maxSpeed;
    private static int[] lapTimes;
    private static int[] bestTimes;
    private static boolean stageLoaded;
    private static int[] extrasItems;
    static Graphics graphics;
    private static long lastFrameTime;
    /**
     * Screens treat a negative entry as a press to act on and a value of 0 or more as no press.
     */
    static byte[] keys;
    private static byte[] prevKeys;
    static boolean repaintAll;
    private static long startTime;
    static int frameCount;
    static int frameDelta;
    private static long pauseTime;
    private static long clock;
    private static boolean redrawLoading;
    static int screen;
    private static int previousScreen;
    private static int nextScreen;
    private static int resumeScreen;
    private static byte screenStep;
    static boolean screenChanged;
    private static boolean resumed;
    private static boolean screenEntered;
    private static int deltaFixed;
    private static boolean menuDirty;
    private static boolean overlayDirty;
    static boolean raceRunning;
    private static int languageIndex;
    private static int softKeyWidth;
    private static int fadeLevel;
    private static Image splashImage;
    private static Sprite menuBackground;
    private static Sprite loadingSprite;
    private static byte[] tipText;
    /**
     * One selected index per menu level.
     */
    private static int[] selection;
    private static boolean helpDirty;
    private static boolean soundConfirm;
    private static boolean[] layerDirty;
    private static int[] menuStack;
    private static int menuLevel;
    private static int menuDepth;
    static byte[] raceConfig;
    static int gameMode;
    private static int[] modeValues;
    static boolean transitionActive;
    private static boolean raceWon;
    private static byte victoryFlag;
    private static byte menuMusicPending;
    private static byte warningPending;
    static byte winJinglePending;
    private static byte tutorialSoundPending;
    static boolean raceOver;
    private static int[] statistics;
    private static String creditsText;
    private static int scrollSpeed;
    static int lineCount;
    private static int scrollOffset;
    private static boolean quickRace;
    private static int selectedTrack;
    private static int medal;
    private static int[][] trackRecords;
    private static int[][] trackMedals;
    private static int[] labelWidths;
    private static byte itemCount;
    private static int scrollLimit;
    private static int visibleItems;
    private static boolean vibrationOn;
    private static boolean soundChosen;
    static boolean soundOn;
    private static boolean musicOn;
    private static int highlightX;
    private static int highlightY;
    private static int completedCount;
    /**
     * -1 means never won and lower values are better medals.
     */
    private static byte[][] stageMedals;
    private static byte[][][] objectiveResults;
    /**
     * -1 means the objective is not met yet and 1 means it is met, for the two objectives of the
     * current stage.
     */
    private static byte[] objectiveStatus;
    private static byte objectiveNotice;
    private static int noticeTimer;
    /**
     * -1 means no record yet.
     */
    private static int[][] bestScores;
    private static int money;
    private static int pendingMoney;
    private static int bonusTotal;
    private static int bonusShown;
    private static int comboTimer;
    private static int raceEarnings;
    static int targetSpeed;
    private static int effectTimer;
    private static int lastLap;
    private static int lapCount;
    private static long resultTimer;
    static int eventFlags;
    private static int displaySpeed;
    private static int speedTarget;
    static int speedNeedle;
    private static int zoomTarget;
    private static int zoom;
    private static int startZoom;
    static Sprite[] sprites;
    private static int comboPoints;
    private static int comboDelay;
    private static int comboCount;
    static int respawnTimer;
    static Sprite[] fonts;
    static Sprite hudSprite;
    private static int stuntScore;
    private static int chaseState;
    private static int slowMoTimer;
    private static boolean slowMotion;
    private static String[] objectiveLabels;
    private static Sprite iconSprite;
    private static int loadStep;
    private static int introStep;
    static int cameraY;
    private static int cameraDistance;
    static int shakeAmount;
    private static int respawnSpeed;
    static int cameraBlend;
    private static int stageRow;
    private static int stageColumn;
    private static boolean introActive;
    private static int cameraHeight;
    static int lapsLeft;
    static short[] trackSegments;
    private static int[] cameraDistances;
    private static int[] cameraYs;
    private static int[] cameraHeights;
    static PlayerState player;
    static PlayerState opponent;
    static PlayerState ghostCar;
    static PlayerState pursuer;
    static int racePosition;
    static int raceTime;
    private static boolean lapFlash;
    private static boolean operatorLinkEnabled;
    private static boolean supportLinkEnabled;
    static int[] raceStats;
    private static int introTimer;
    private static int introPhase;
    private static boolean introSoundPlayed;
    private static int speedFill;
    private static int startBoostTimer;
    static boolean crashed;
    private static int crashTimer;
    private static int penaltyTime;
    static int lapLimit;
    private static boolean slowMoExhausted;
    private static boolean firstStage;
    static int tickCount;
    private static boolean resultSaved;
    private static boolean returnToMenu;
    static boolean tutorialMode;
    private static boolean tutorialDone;
    static int tutorialStep;
    private static boolean tutorialRedraw;
    private static long tutorialStepTime;
    private static boolean gameStarted;
    private static int retryCount;
    static int[] lineBreaks;
    private static int textScroll;
    private static int textScrollDelay;
    static final int[] comboThresholds;
    private static int listTop;
    private static int listOffset;
    private static boolean challengeMode;
    private static boolean cardSelected;
    /**
     * Decremented every tick and held at 0; screens act on the tick it reads 1.
     */
    private static int startCountdown;
    public static boolean paused;
    private static int idleTime;
    static boolean idleReset;
    private static boolean idleBonus;
    private static long finishTime;
    private static long idleBonusTime;
    private static byte[][] stageStates;
    static int[][] rewards;
    private static int hintIndex;
    private static boolean hintsActive;
    private static short[] hintData;
    private static boolean firstAttempt;

    // Per-frame update and drawing of the current screen; deltaFixed is the frame time in 12-bit fixed point.
    private static void tick() {
        try {
            int pending = 0;
            if (resumed) {
                // After a resume, the frame step is fixed at 273/4096 s, about 67 ms, so the time
                // spent suspended is not applied as one huge step. Otherwise frame time is
                // converted from milliseconds to 12-bit fixed-point seconds.
                deltaFixed = 273;
            } else {
                // Converts frameDelta from milliseconds to 4.12 seconds. For example, 50 ms gives
                // (50 << 12)/1000 = 204 and 1000 ms gives 4096. The shift stays within an int for
                // any frameDelta below 524288 ms.
                deltaFixed = (frameDelta << 12) / 1000;
            }
            // startCountdown counts down one per tick and rests at 0. Screens act when it reads 1,
            // so a value of 5 set during a tick fires four ticks later and a value of 10 fires
            // nine ticks later.
            if (--startCountdown < 0) {
                startCountdown = 0;
            }
            // During screens 53 to 58, a resume or a press of keys[18] opens screen 49 and
            // remembers the screen to return to. Only a race not already won is left this way.
            if (screen >= 53 && screen < 59 && (resumed || keys[18] < 0)) {
                // A channel that has gone quiet is stopped and released before the pause sound.
                if (!Assets.isSoundPlaying(0)) {
                    Assets.stopSound(0);
                    Assets.releaseChannel(0);
                }
                if (screen != 60 && !raceWon) {
                    if (soundOn) {
                        Assets.stopSound(0);
                        Assets.playSound(8, 0, 1);
                    }
                    resumeScreen = screen;
                    // The first two selection levels are cleared so the next screen starts at its
                    // first item.
                    int[] cleared = selection;
                    selection[1] = 0;
                    cleared[0] = 0;
                    setScreen(49);
                }
                // Keys are cleared so the same press is not read again by the next screen.
                clearKeys();
            }
            switch (screen) {
                case 0:
                    if (screenStep == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // The sound player is only set up while its state is below 8.
                        if (Assets.soundState[0] < 8) {
                            Assets.initSoundPlayer();
                        }
                        screenStep++;
                        break;
                    }
                    if (screenStep == 1) {
                        saveState();
                        screenStep++;
                        break;
                    }
                    // The exit waits until channel 0 goes quiet.
                    if (screenStep == 2) {
                        if (!Assets.isSoundPlaying(0)) {
                            screenStep++;
                        }
                        break;
                    }
                    setScreen(-1);
                    break;
                case 1:
                    graphics.setColor(0);
                    Sprite.clearArea(graphics, 0, 0, 240, 320);
                    // getAppProperty reads the MIDlet's descriptor attributes and returns null
                    // when one is absent, so both attributes must be present. A value of "0" turns
                    // the matching link off.
                    operatorLinkEnabled = !((MIDlet) GloftASGM.instance).getAppProperty("URL-OPERATOR").equals("0");
                    supportLinkEnabled = !((MIDlet) GloftASGM.instance).getAppProperty("URL-SUPPORT").equals("0");
                    // The first pass of this screen only clears the display. Setup runs on the
                    // second tick so that a black frame is shown before the load starts.
                    if (screenStep == 1) {
                        initGame();
                        Assets.openPack("/4");
                        splashImage = Assets.loadImage(0);
                        Assets.closePack();
                        fadeLevel = 0;
                        setScreen(2);
                    }
                    screenStep++;
                    break;
                case 2:
                    // Loading is spread out at one step per tick so the screen stays responsive.
                    // Steps 0, 7 and 11 do nothing but still use a tick, so the splash shows from
                    // step 13.
                    switch (loadStep) {
                        case 1:
                            {
                                loadState();
                                break;
                            }
                        case 2:
                            {
                                Assets.openPack("/1");
                                break;
                            }
                        case 3:
                            Assets.loadTextTable(0, -1, -1);
                            break;
                        case 4:
                            resetState();
                            Assets.closePack();
                            break;
                        case 5:
                            {
                                Assets.openPack("/3");
                                break;
                            }
                        case 6:
                            Assets.loadText(2);
                            softKeyWidth = stringWidth(Assets.getText(1));
                            Assets.closePack();
                            break;
                        case 8:
                            {
                                Assets.openPack("/5");
                                break;
                            }
                        case 9:
                            initSprite(0, 0);
                            fonts[0].loadFrames(0, 0, -1, -1);
                            fonts[0].releaseData();
                            // fonts[1] is released and collected before the second font is built,
                            // so the old and new font data never need memory at the same time.
                            initSprite(2, 0);
                            fonts[1] = null;
                            System.gc();
                            initSprite(1, 1);
                            fonts[1].loadFrames(1, 0, -1, -1);
                            break;
                        case 10:
                            loadSprite(39, true);
                            break;
                        case 12:
                            (iconSprite = createSprite(42, false, 0, -1)).loadFrames(0, 0, -1, -1);
                            iconSprite.releaseData();
                            break;
                        default:
                            break;
                    }
                    if (loadStep <= 12) {
                        loadStep++;
                        break;
                    }
                    if (loadStep == 13) {
                        clipAndDraw(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillRectArea(0, 0, 240, 320);
                        // Subtraction binds before the shift, so this is (240 - width)/2, which
                        // centers the image. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
                        // fadeLevel collects scaled frame time. The splash holds until more than
                        // 16384, which is 4 s in 12-bit fixed point.
                        if ((fadeLevel += deltaFixed) > 16384) {
                            loadStep++;
                        }
                        break;
                    }
                    if (fadeLevel > 16384) {
                        languageIndex = 0;
                        tipText = Assets.getRawText(0 + languageIndex);
                        if (loadingSprite == null) {
                            // Pack "/4" is opened again after the loading sprite is read, so the
                            // pack state matches the path that skips this block, before "/7" is
                            // opened.
                            Assets.openPack("/9");
                            loadingSprite = new Sprite();
                            (loadingSprite = createSprite(0, false, 0, -1)).loadFrames(0, 0, -1, -1);
                            // The loading sprite is built only once and kept across later visits
                            // to this screen.
                            Assets.closePack();
                            Assets.openPack("/4");
                        }
                        Assets.openPack("/7");
                        Assets.loadSoundData(8);
                        setScreenDelayed(14, 16);
                        splashImage = null;
                    }
                    break;
                case 6:
                    {
                        Thread thread;
                        (thread = new Thread(new BackgroundTask())).start();
                        try {
                            Thread.sleep(1000L);
                            break;
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                case 9:
                    drawOverlays();
                    break;
                case 14:
                    {
                        byte carIndex = raceConfig[0];
                        int carSprite = carInfo[carIndex][2];
                        // When arriving from screen 47, the sprites the loading screen needs may
                        // have been freed, so they are read again. Any failure is dropped and
                        // loading goes on without them.
                        if (previousScreen == 47 && (sprites[carSprite] == null || sprites[25] == null)) {
                            try {
                                Assets.openPack("/3");
                                Assets.loadPackEntry(0, languageIndex);
                                Assets.openPack("/5");
                                loadSprite(25, false);
                                loadSprite(carSprite, false);
                                Assets.closePack();
                            } catch (Exception ex) {}
                        }
                        if (resumed || screenChanged) {
                            drawStatusBar();
                        }
                        // screenStep goes from 0 straight to 2, so step 1 never runs here.
                        if (screenStep == 0) {
                            drawStatusBar();
                            screenStep = 2;
                        } else if (screenStep == 2) {
                            drawProgress(120, 305, 39);
                            drawBar(120, 305, loadStep, 39);
                            // initLevel reports completion. Until then the loop below zeroes
                            // selection on every tick, and once it completes the sound flags
                            // depend on which screen comes next.
                            if (initLevel()) {
                                if (nextScreen == 37) {
                                    victoryFlag = 1;
                                } else if (nextScreen == 18) {
                                    if (musicOn) {
                                        Assets.playSound(0, 0, 1);
                                    }
                                } else if (nextScreen == 27 && musicOn) {
                                    menuMusicPending = 1;
                                }
                                if (nextScreen != 16) {
                                    soundConfirm = true;
                                }
                                clearKeys();
                                applyPendingScreen();
                                loadingSprite.loadRange(0, 0, loadingSprite.moduleCount - 3);
                                break;
                            }
                        }
                        // Only reached while initLevel has not finished, so every selection level
                        // starts at 0 on the first menu.
                        for (int index = 0; index < selection.length; index++) {
                            selection[index] = 0;
                        }
                        break;
                    }
                case 15:
                    menuBackground = null;
                    if (screenStep == 1) {
                        clearLevel();
                        applyPendingScreen();
                        break;
                    }
                    screenStep++;
                    break;
                case 16:
                    // The "yes" item is preselected on entry and on resume.
                    if (screenEntered || resumed) {
                        selection[0] = 1;
                    }
                    if (menuDirty) {
                        graphics.fillRect(0, 0, 240, 320);
                        drawMenu(false);
                        fonts[1].setPalette(0);
                        drawTextAt(wrapText(Assets.getRawText(15), 1, 240), 1, 120, 115, 3);
                        drawBox(10, 140, 220, 90, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        // Item 0 sits at y 205 and item 1 at y 175, since each item index moves up
                        // by 30 pixels.
                        sprites[25].drawFrame(graphics, 47, 120, 205 + selection[0] * -30, 0);
                        for (int item = 0; item < 2; item++) {
                            int itemY = 205 + item * -30;
                            if (selection[0] == item) {
                                fonts[1].setPalette(1);
                            } else {
                                fonts[1].setPalette(0);
                            }
                            drawImageAtFlagged(item + 16, 1, 120, itemY, 3, false);
                        }
                        drawMessages(-1, 1, 0);
                        menuDirty = false;
                    }
                    if (handleKeyInput(0, 2, 11, 12, true)) {
                        // A single choice sets both sound and music.
                        soundOn = selection[0] == 1;
                        musicOn = selection[0] == 1;
                        soundChosen = true;
                        applySoundSettings();
                        soundConfirm = true;
                        setScreen(18);
                        // The rest only runs when item 1 was chosen and one of keys 15, 18 or 6
                        // was pressed; a negative entry is what counts as a press here.
                        if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0 || selection[0] != 1) {
                            break;
                        }
                        if (!Assets.isSoundPlaying(0) && soundOn) {
                            Assets.playSound(8, 0, 1);
                        }
                        menuMusicPending = 1;
                    }
                    break;
                case 17:
                    if (redrawLoading) {
                        redrawLoading = false;
                        drawStatusBar();
                        drawProgress(120, 305, loadStep);
                        drawBar(120, 305, loadStep, loadStep);
                    }
                    if (musicOn && !Assets.isSoundPlaying(0) && nextScreen == 18) {
                        Assets.playSound(0, 0, 1);
                    }
                    if (screenChanged) {
                        screenChanged = false;
                    }
                    clipAndDraw(0, 0, 240, 320);
                    graphics.setColor(208219);
                    // The prompt is shown for 255 of every 512 clock values, so it blinks at about
                    // half duty.
                    if ((clock & 0x1ffL) < 255L) {
                        int promptText;
                        if (previousScreen == 14) {
                            promptText = 432;
                        } else {
                            promptText = 150;
                        }
                        fonts[0].setPalette(2);
                        drawImageAt(promptText, 0, 120, 253, 33);
                    }
                    // A press arms the countdown, so the screen change below happens four ticks
                    // later.
                    if (keys[6] < 0 || keys[15] < 0) {
                        startCountdown = 5;
                        if (!Assets.isSoundPlaying(0) && soundOn) {
                            Assets.stopSound(0);
                            Assets.playSound(8, 0, 1);
                        }
                    }
                    if (startCountdown == 1) {
                        if (tutorialMode) {
                            lapLimit = 20;
                            setScreen(58);
                            returnToMenu = true;
                            break;
                        }
                        if (previousScreen == 14) {
                            // The target of the current menu entry decides whether control returns
                            // to screen 20 or to screen 18.
                            if (20 == menuTargets[menuStack[menuLevel]][0]) {
                                if (musicOn) {
                                    menuMusicPending = 1;
                                }
                                setScreen(20);
                                break;
                            }
                            if (musicOn) {
                                menuMusicPending = 1;
                            }
                            setScreen(18);
                            break;
                        }
                        setScreen(56);
                    }
                    break;
                case 18:
                    drawMenuFrame();
                    break;
                case 19:
                    if (drawResult(1)) {
                        enterOption(selection[1]);
                    }
                    break;
                case 20:
                    {
                        int labelWidth = 0;
                        int lastVisible = visibleItems - 1;
                        if (!Assets.isSoundPlaying(0) && musicOn && menuMusicPending == 1) {
                            Assets.playSound(0, 0, 1);
                            menuMusicPending = 0;
                        }
                        if (screenEntered) {
                            // Without a started game the list is one entry shorter, because
                            // optionItems[3] is hidden.
                            itemCount = (byte) optionItems.length;
                            if (!gameStarted) {
                                itemCount--;
                            }
                            clipAndDraw(0, 0, 240, 320);
                            drawMenu(true);
                            drawTitleBar(174, true);
                            drawStringAt(formatMoney(money), 1, 120, 300, 17);
                            showLabels(Assets.getText(2), Assets.getText(1));
                            screenChanged = false;
                            layerDirty[1] = true;
                            menuDirty = true;
                        }
                        drawBox(Layout.menuX, Layout.menuY + 3, Layout.menuW, Layout.menuH - 30, Layout.menuInnerX, Layout.menuInnerY + 3, Layout.menuInnerW, Layout.menuInnerH - 30, 8974079, 30651, 8974079);
                        // This keeps the selected row inside the visible window. With visibleItems
                        // 4, listTop 0 and selection 5, 5 - 0 > 3 sets listTop to 2; a selection
                        // above listTop pulls the window up to it.
                        if (selection[menuLevel] - listTop > lastVisible) {
                            listTop = selection[menuLevel] - lastVisible;
                        } else if (selection[menuLevel] < listTop) {
                            listTop = selection[menuLevel];
                        }
                        for (int item = listTop; item < listTop + visibleItems; item++) {
                            fonts[1].setPalette(0);
                            if (selection[1] == item) {
                                sprites[25].drawFrame(graphics, 47, 120, 80 + (item - listTop) * 22, 0);
                                fonts[1].setPalette(1);
                            }
                            if (item < 3) {
                                drawImageAt(optionItems[item], 1, 55, 80 + (item - listTop) * 22, 6);
                            }
                            if (item >= 3 && gameStarted) {
                                drawImageAt(optionItems[item], 1, 55, 80 + (item - listTop) * 22, 6);
                            } else if (item == 3 && !gameStarted) {
                                drawImageAt(optionItems[4], 1, 55, 80 + (3 - listTop) * 22, 6);
                            } else if (item == 4 && !gameStarted) {
                                drawImageAt(optionItems[5], 1, 55, 80 + (4 - listTop) * 22, 6);
                            }
                            // Sprite.lastTextWidth is the width of the text just drawn. The widest
                            // of the first three labels sets the column where their on/off values
                            // are drawn, so the values line up.
                            labelWidths[item] = Sprite.lastTextWidth + fonts[1].fontMetrics[3];
                            if (item <= 2 && labelWidth < labelWidths[item]) {
                                labelWidth = labelWidths[item];
                            }
                        }
                        for (int item = listTop; item < listTop + itemCount; item++) {
                            int valueText = -1;
                            if (item == 0) {
                                valueText = soundOn ? 21 : 22;
                            } else if (item == 1) {
                                valueText = musicOn ? 21 : 22;
                            } else if (item == 2) {
                                valueText = vibrationOn ? 23 : 24;
                            }
                            if (valueText != -1) {
                                if (selection[1] == item) {
                                    fonts[1].setPalette(2);
                                } else {
                                    fonts[1].setPalette(0);
                                }
                                drawStringAt(new StringBuffer().append(" ").append(Assets.getText(valueText)).toString(), 1, labelWidth + 55,
                                        80 + (item - listTop) * 22, 6);
                            }
                        }
                        menuDirty = false;
                        int wave;
                        // frameCount % 3 - 2 ranges from -2 to 0, so the absolute value cycles 2,
                        // 1, 0 and the arrows bob by up to 2 pixels.
                        int bounce = (wave = frameCount % 3 - 2) > 0 ? wave : -wave;
                        sprites[39].drawFrame(graphics, 24, 120, 60 - bounce, 2);
                        sprites[39].drawFrame(graphics, 24, 120, bounce + 191, 0);
                        // toggleOption's result marks both the menu and the list layer dirty in
                        // one assignment.
                        menuDirty = layerDirty[1] = toggleOption(selection[1]);
                        if (handleKeyInput(1, itemCount, 11, 12, true)) {
                            menuLevel = 1;
                            int choice = selection[menuLevel];
                            // Choices above 2 are shifted up by one when entry 3 is hidden, so
                            // they map back onto optionItems indices.
                            if (!gameStarted && choice > 2) {
                                choice++;
                            }
                            switch (choice) {
                                case 3:
                                    setScreen(36);
                                    break;
                                case 4:
                                    enterOption(4);
                                    break;
                                case 5:
                                    tutorialMode = true;
                                    enterOption(5);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (layerDirty[1]) {
                            overlayDirty = true;
                        }
                        if (keys[19] < 0) {
                            goBack();
                        }
                        break;
                    }
                case 21:
                    {
                        if (screenChanged) {
                            if (screenEntered) {
                                selection[0] = 0;
                            }
                            layerDirty[0] = true;
                            screenChanged = false;
                            clipAndDraw(0, 0, 240, 320);
                            helpDirty = false;
                        }
                        if (layerDirty[0]) {
                            clipAndDraw(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            drawMenu(true);
                            menuBackground.drawFrame(graphics, 0, 120, 120, 0);
                            menuBackground.drawFrame(graphics, 3, 120, 130, 0);
                            menuBackground.drawFrame(graphics, 1, 120, 10, 0);
                            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
                        }
                        int leftPad = (int) (Layout.scale * 10.0F);
                        int rightPad = (int) (Layout.scale * 18.0F);
                        drawBox(Layout.titleX - leftPad, 2, Layout.titleW + rightPad, Layout.titleH, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        drawBox(Layout.menuX, Layout.menuY + 3, Layout.menuW, Layout.menuH, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        fonts[1].setPalette(0);
                        drawTitleBar(175, true);
                        drawStringAt(formatMoney(money), 1, 120, 298, 17);
                        fonts[0].setPalette(0);
                        // A help page's title text id is one above its body text id.
                        drawStringAt(Assets.getRawText(helpPages[selection[0]] + 1), 0, 120, 60, 17);
                        fonts[0].setPalette(0);
                        fonts[0].setPalette(0);
                        String pageLabel;
                        drawStringAt(pageLabel = new StringBuffer().append("").append(selection[0] + 1).append("/").append(helpPages.length).toString(),
                                0, 120, Layout.pageCounterY, 17);
                        layerDirty[0] = false;
                        showLabels(Assets.getText(2), null);
                        // The left arrow is hidden on the first page and the right arrow on the
                        // last; paging does not wrap here.
                        if (selection[0] != 0) {
                            drawIcon(false, 70, 215, true, -1);
                        }
                        if (selection[0] != helpPages.length - 1) {
                            drawIcon(true, 170, 215, true, -1);
                        }
                        drawScrollingText(wrapText(Assets.getText(helpPages[selection[0]]), 0, 165), 35, 75, 130, 170);
                        handleKeyInput(0, helpPages.length, 13, 14, false);
                        if (keys[19] < 0) {
                            helpDirty = true;
                            if (soundOn && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(9, 0, 1);
                            }
                            selection[0] = 0;
                            goBack();
                        }
                        break;
                    }
                case 22:
                    {
                        if (!Assets.isSoundPlaying(0) && musicOn) {
                            Assets.playSound(0, 0, 1);
                        }
                        if (resumed || screenEntered) {
                            drawMenu(true);
                            drawTitleBar(176, true);
                            drawStringAt(formatMoney(money), 1, 120, 298, 17);
                            showLabels(Assets.getText(2), null);
                            clipAndDraw(0, 0, 240, 320);
                            // Scroll state and line breaks are rebuilt on entry but kept on
                            // resume, so resuming continues from the same place.
                            if (!resumed) {
                                scrollOffset = 0;
                                scrollSpeed = 2;
                                lineCount = 0;
                                int length = creditsText.length();
                                // Break offsets are stored for every newline plus one final entry
                                // at the text length. The array holds 500 entries, so the credits
                                // can have at most 499 newlines.
                                lineBreaks = new int[500];
                                for (int pos = 0; pos < length; pos++) {
                                    if (creditsText.charAt(pos) == '\n') {
                                        lineBreaks[lineCount++] = pos;
                                    }
                                }
                                lineBreaks[lineCount++] = length;
                            }
                            if (Assets.soundState[0] == 0 && screen != 22) {
                                Assets.releaseChannel(0);
                            }
                        }
                        drawBox(Layout.creditsX, Layout.creditsY, Layout.creditsW, Layout.creditsH, Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW, Layout.creditsInnerH, 8974079, 30651, 8974079);
                        graphics.setColor(30651);
                        clipAndDraw(Layout.creditsClipX, Layout.creditsClipY, Layout.creditsClipW, Layout.creditsClipH);
                        fillRectArea(Layout.creditsClip2X, Layout.creditsClipY, Layout.creditsClip2W, Layout.creditsClipH);
                        // A negative offset anchors the text block by its bottom (33 = HCENTER |
                        // BOTTOM), which lets scrolling run backwards from the end. A zero or
                        // positive offset anchors it by its top (17 = HCENTER | TOP).
                        if (scrollOffset < 0) {
                            fonts[0].drawTextBlock(graphics, creditsText, 120, Layout.creditsBottomY - scrollOffset, 33, Layout.creditsTextWidth, Layout.creditsClipH);
                        } else {
                            fonts[0].drawTextBlock(graphics, creditsText, 120, Layout.creditsTopY - scrollOffset, 17, Layout.creditsTextWidth, Layout.creditsClipH);
                        }
                        // The offset wraps past ±4650. Going forward it restarts at 0; going back
                        // it restarts at -1, so the bottom anchor stays in use.
                        if ((scrollOffset += scrollSpeed) > 4650) {
                            scrollOffset = 0;
                        } else if (scrollOffset < -4650) {
                            scrollOffset = -1;
                        }
                        int wave;
                        // frameCount % 6 - 3 ranges from -3 to 2, giving a bounce of 3, 2, 1, 0,
                        // 1, 2.
                        int bounce = (wave = frameCount % 6 - 3) > 0 ? wave : -wave;
                        clipAndDraw(0, 0, 240, 320);
                        graphics.setColor(30651);
                        sprites[39].drawFrame(graphics, 24, 120, 65 - bounce, 2);
                        sprites[39].drawFrame(graphics, 24, 120, bounce + 230, 0);
                        // Keys 11 or 3 scroll backward at 6 per tick, keys 12 or 9 scroll forward
                        // at 7, and otherwise it scrolls forward at 2.
                        if (keys[11] <= 0 && keys[3] <= 0) {
                            if (keys[12] <= 0 && keys[9] <= 0) {
                                scrollSpeed = 2;
                            } else {
                                scrollSpeed = 7;
                            }
                        } else {
                            scrollSpeed = -6;
                        }
                        if (keys[19] < 0) {
                            lineBreaks = null;
                            if (soundChosen && musicOn) {
                                Assets.playSound(0, 0, 1);
                            }
                            if (soundOn && !musicOn && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(9, 0, 1);
                            }
                            if (previousScreen == 40) {
                                menuLevel = 1;
                            }
                            goBack();
                        }
                        break;
                    }
                case 23:
                    updateNameEntry();
                    break;
                case 24:
                    updateMenu();
                    break;
                case 25:
                    updateStageResult();
                    break;
                case 27:
                    drawSummaryScreen();
                    break;
                case 28:
                    renderCarDetail();
                    break;
                case 29:
                    cardSelected = false;
                    drawCardScreen();
                    break;
                case 30:
                    updateSelection();
                    break;
                case 31:
                    updateGarage();
                    break;
                case 32:
                    drawPauseScreen();
                    break;
                case 36:
                    if (drawResult(2)) {
                        // Confirming wipes progress, rebuilds state, saves it and reapplies sound
                        // settings, in that order, before the message on screen 63.
                        if (selection[2] == 1) {
                            resetProgress();
                            markRepaint();
                            resetState2();
                            saveState();
                            applySoundSettings();
                            setScreen(63);
                            break;
                        }
                        setScreen(20);
                    }
                    break;
                case 37:
                    drawOptionsMenu();
                    break;
                case 39:
                    drawSelectionPage();
                    break;
                case 40:
                    updateNode();
                    break;
                case 41:
                    quickRace = true;
                    if (gameStarted && !challengeMode) {
                        selection[0] = 1;
                        selection[1] = raceConfig[1];
                        selection[2] = raceConfig[2];
                        menuStack[1] = 3;
                        returnToMenu = true;
                        menuLevel = 2;
                        menuDepth = 4;
                        // A restart from the menu copies the saved race position into the
                        // selection levels and goes straight to stage screen 43.
                        stageRow = findFlaggedRow();
                        stageColumn = findFlaggedColumn(findFlaggedRow());
                        fillRecentKeys();
                        setScreen(43);
                        break;
                    }
                    if (!gameStarted && !challengeMode) {
                        setScreen(43);
                        menuStack[1] = 3;
                        break;
                    }
                    // itemCount is reused here as the number of stages whose first column is
                    // nonzero.
                    itemCount = 0;
                    if (!challengeMode) {
                        for (int row = 0; row < stageStates.length; row++) {
                            if (stageStates[row][0] != 0) {
                                itemCount++;
                            }
                        }
                        // remaining picks the n-th such stage, counting from 1. The walk stops one
                        // row past it, so the chosen row is row - 1.
                        int remaining = Assets.randomInt(0, itemCount) + 1;
                        int row = 0;
                        while (remaining > 0) {
                            if (stageStates[row][0] != 0) {
                                remaining--;
                            }
                            row++;
                        }
                        // On the first stage the random choice is replaced by track 0.
                        if (!firstStage) {
                            selectedTrack = (byte) (row - 1);
                        } else {
                            selectedTrack = 0;
                        }
                        gameMode = 0;
                    } else {
                        gameMode = 0;
                        // Challenges always use mode 0 on track 0.
                        selectedTrack = 0;
                    }
                    // Every quick race and challenge starts with lapsLeft 7 and lapLimit 3.
                    lapsLeft = 7;
                    lapLimit = 3;
                    setScreen(45);
                    break;
                case 42:
                    if (!hasAnyFlagged()) {
                        // The lowest set bit of the stage value gives the game mode.
                        gameMode = lowestSetBit(readStageValue(0, 0, 7, false));
                        raceConfig[2] = 0;
                        selectStage(0, 0, true);
                        stageLoaded = false;
                        stageRow = 0;
                        firstAttempt = true;
                        navigate(0, false);
                        navigate(0, true);
                        resetScreen(43);
                        // Returning here skips the tickCount increment at the end of tick for this
                        // frame.
                        return;
                    }
                    navigate(0, false);
                    break;
                case 43:
                    if (screenChanged) {
                        if (!challengeMode) {
                            fillRecentKeys();
                        }
                        if (hintIndex == 0) {
                            loadStage(stageRow, 0, true);
                        }
                        Assets.isSoundPlaying(0);
                        screenChanged = false;
                    }
                    introActive = true;
                    if (gameStarted) {
                        hintsActive = true;
                    }
                    if (checkHit()) {
                        try {
                            if (soundOn && !Assets.isSoundPlaying(0)) {
                                // A back press (keys[19]) plays sound 8 on a hint advance;
                                // otherwise sound 20 plays. Sound errors are swallowed so the hint
                                // still advances.
                                if (keys[19] < 0) {
                                    Assets.playSound(8, 0, 1);
                                } else {
                                    Assets.playSound(20, 0, 1);
                                }
                            }
                        } catch (Exception ex) {}
                        // hintData is a run of length-prefixed records, each starting with the
                        // count of entries that follow it. Adding that count plus one jumps to the
                        // next record; for example, hintData[0] = 3 moves hintIndex from 0 to 4.
                        hintIndex += hintData[hintIndex] + 1;
                    }
                    // Without a started game the stage is left on the first tick. Otherwise it
                    // stays until checkStageEnd reports the end.
                    if (!checkStageEnd() && gameStarted) {
                        break;
                    }
                    returnToMenu = true;
                    setScreenDelayed(15, 45);
                    loadStage(stageRow, 2, true);
                    break;
                case 44:
                    hintsActive = true;
                    if (checkHit()) {
                        try {
                            if (soundOn && !Assets.isSoundPlaying(0)) {
                                if (keys[19] < 0) {
                                    Assets.playSound(8, 0, 1);
                                } else {
                                    Assets.playSound(20, 0, 1);
                                }
                            }
                        } catch (Exception ex) {}
                        hintIndex += hintData[hintIndex] + 1;
                    }
                    if (checkStageEnd()) {
                        menuLevel = 2;
                        menuDepth = 4;
                        selection[menuLevel] = raceConfig[2];
                        selection[menuLevel - 1] = raceConfig[1];
                        hintIndex = 0;
                        // Music is kept pending only when channel 0 is idle or music is off, and
                        // only after a win flag was set; both branches go to screen 28.
                        if (!quickRace) {
                            if (Assets.isSoundPlaying(0) && musicOn || victoryFlag == 0) {
                                menuMusicPending = 0;
                            } else if (musicOn) {
                                menuMusicPending = 1;
                            }
                            setScreen(28);
                            break;
                        }
                        if (Assets.isSoundPlaying(0) && musicOn || victoryFlag == 0) {
                            menuMusicPending = 0;
                        } else if (musicOn) {
                            menuMusicPending = 1;
                        }
                        menuLevel = 2;
                        setScreen(28);
                    }
                    break;
                case 45:
                    listTop = 0;
                    listOffset = 0;
                    retryCount = 0;
                    if (gameMode == 6) {
                        chaseState = 0;
                    }
                    if (Assets.soundState[0] != 0) {
                        Assets.isSoundPlaying(0);
                    }
                    // raceConfig[5] cycles 0, 1, 2 on every race setup.
                    raceConfig[5] = (byte) ((raceConfig[5] + 1) % 3);
                    if (challengeMode) {
                        // Challenges take their four goal values from the mode's row in modeGoals.
                        // modeValues[4] is left for the race to count.
                        modeValues[0] = modeGoals[gameMode][0];
                        modeValues[1] = modeGoals[gameMode][1];
                        modeValues[2] = modeGoals[gameMode][2];
                        modeValues[3] = modeGoals[gameMode][3];
                        if (gameMode == 5) {
                            lapsLeft = 7;
                        }
                    }
                    loadIntro();
                    introStep = 0;
                    setScreenDelayed(15, 46);
                    break;
                case 46:
                    if (screenStep == 0) {
                        if (introStep == 0) {
                            drawStatusBar();
                            screenStep++;
                            introStep = 0;
                        }
                        break;
                    }
                    if (redrawLoading) {
                        redrawLoading = false;
                        drawStatusBar();
                    }
                    graphics.setColor(208219);
                    fillRectArea(0, 270, 240, 80);
                    drawProgress(120, 305, 28);
                    drawBar(120, 305, loadStep, 28);
                    // raceStats and the idle-bonus state are cleared only once loading finishes,
                    // right before the start screen.
                    if (advanceLoad()) {
                        for (int index = 0; index < raceStats.length; index++) {
                            raceStats[index] = 0;
                        }
                        idleReset = true;
                        idleBonusTime = 0L;
                        idleBonus = false;
                        setScreen(17);
                    }
                    break;
                case 47:
                    // Channel 0 is stopped when its state reads 1.
                    if (Assets.soundState[0] == 1 || Assets.soundState[0] == 1) {
                        Assets.stopSound(0);
                    }
                    // Teardown waits for channel 0 to go quiet, then runs on the next tick. Where
                    // control goes depends on whether the race ended, whether it was the tutorial,
                    // and on challenge mode.
                    if (screenStep == 1) {
                        unloadLevel();
                        if (!raceOver) {
                            if (tutorialMode) {
                                tutorialMode = false;
                                tutorialDone = true;
                            }
                            // A race left early goes back to the menu root through the loading
                            // screen.
                            setScreenDelayed(14, 17);
                            menuLevel = 0;
                            menuDepth = 0;
                            menuStack[0] = 0;
                            break;
                        }
                        if (tutorialMode) {
                            tutorialDone = true;
                            tutorialMode = false;
                            // A tutorial started from screen 20 returns there; otherwise it
                            // returns to screen 18 in challenge mode or to screen 27 otherwise.
                            if (20 == menuTargets[menuStack[menuLevel - 1]][0]) {
                                setScreenDelayed(14, 17);
                                menuLevel = 1;
                                menuDepth = 9;
                                break;
                            }
                            resetOptions(0);
                            if (challengeMode) {
                                setScreenDelayed(14, 18);
                                break;
                            }
                            menuLevel = 1;
                            menuDepth = 3;
                            setScreenDelayed(14, 27);
                            break;
                        }
                        // A finished race that was not the tutorial goes to screen 37 through the
                        // loading screen.
                        setScreenDelayed(14, 37);
                        break;
                    }
                    if (!Assets.isSoundPlaying(0)) {
                        screenStep++;
                    }
                    break;
                case 48:
                    {
                        if (resumed && !raceWon) {
                            // A resume during the result wait goes to screen 49 instead, unless
                            // the race was won.
                            setScreen(49);
                            clearKeys();
                            break;
                        }
                        // The result music is prepared and played only while resultTimer is in (0,
                        // 1000). Otherwise ready stays true and the saved screen returns at once.
                        if (resultTimer > 0L && resultTimer < 1000L) {
                            Assets.prepareSound(raceWon ? 1 : 2, 0);
                        }
                        boolean ready = true;
                        if (!Assets.isSoundPlaying(0) && resultTimer > 0L && resultTimer < 1000L && musicOn) {
                            ready = Assets.playSound(raceWon ? 1 : 2, 0, 1);
                        }
                        if (ready) {
                            setScreen(resumeScreen);
                            clearKeys();
                        }
                        break;
                    }
                case 49:
                    drawStageIntro();
                    break;
                case 50:
                    {
                        if (screenChanged) {
                            renderTrack();
                            clipAndDraw(0, 0, 240, 320);
                            selection[1] = 1;
                            layerDirty[1] = true;
                            screenChanged = false;
                        }
                        // The dialog box is drawn with color -16718850 for its outer and inner
                        // lines, where other boxes use 8974079.
                        drawBox(30, 70, 180, 175, 0, 0, 0, 0, -16718850, 30651, -16718850);
                        clipAndDraw(0, 0, 240, 320);
                        int lineY = drawPanelHeader(4, 0, 2, 1);
                        lineY += 21;
                        int option = selection[0];
                        // With the support link off, the first entry is hidden and every index
                        // moves up by one. For example, selection 0 acts as option 1.
                        if (!supportLinkEnabled) {
                            option++;
                        }
                        // Options 1, 3 and 4 show a title from pauseTitles, option 0 shows wrapped
                        // text 158, and any other value shows nothing.
                        if (option != 3 && option != 4 && option != 1) {
                            if (option == 0) {
                                fonts[1].setPalette(0);
                                String text;
                                measureString(text = wrapText(Assets.getText(158), 1, 190), 1, 120, lineY - 7, 3);
                            }
                        } else {
                            fonts[1].setPalette(0);
                            drawImageAt(pauseTitles[option], 1, 120, lineY, 3);
                        }
                        lineY += 27;
                        fonts[1].setPalette(0);
                        drawImageAt(21, 1, 120, lineY, 3);
                        lineY += 27;
                        for (int item = 0; item < 2; item++) {
                            if (item == selection[1]) {
                                sprites[39].drawFrame(graphics, 17, 120, lineY - 12 + item * 27, 0);
                                fonts[1].setPalette(1);
                            } else {
                                fonts[1].setPalette(0);
                            }
                            drawImageAt(item == 0 ? 23 : 22, 1, 120, lineY + 27 * item, 3);
                        }
                        layerDirty[1] = false;
                        int wave;
                        int bounce = (wave = frameCount % 3 - 2) > 0 ? wave : -wave;
                        sprites[39].drawFrame(graphics, 24, 120, 150 - bounce, 2);
                        sprites[39].drawFrame(graphics, 24, 120, bounce + 196, 0);
                        // soundConfirm is set while the first item is highlighted and the second
                        // button is selected.
                        if (selection[0] == 1 && selection[1] != 0) {
                            soundConfirm = true;
                        }
                        if (startCountdown == 1) {
                            if (tutorialMode) {
                                setScreen(58);
                            } else {
                                if (gameMode == 6) {
                                    chaseState = 0;
                                }
                                setScreen(56);
                            }
                        }
                        if (handleKeyInput(1, 2, 11, 12, true)) {
                            int choice = selection[0];
                            if (!supportLinkEnabled) {
                                choice++;
                            }
                            soundConfirm = true;
                            // The second button returns to screen 49 unless the race was won;
                            // every other path clears the race end flags first.
                            if (selection[1] == 1 && !raceWon) {
                                setScreen(49);
                                break;
                            }
                            raceWon = false;
                            raceOver = false;
                            if (choice == 3) {
                                setScreen(47);
                                break;
                            }
                            if (choice == 4) {
                                setScreen(0);
                                break;
                            }
                            // Option 1 restarts the race in place. Stats, the idle bonus and the
                            // race ticks are reset, and mode 2 reloads its period count for the
                            // current stage before resetGame.
                            if (choice == 1) {
                                if (!Assets.isSoundPlaying(0) && soundOn) {
                                    Assets.playSound(8, 0, 1);
                                }
                                for (int index = 0; index < raceStats.length; index++) {
                                    raceStats[index] = 0;
                                }
                                idleReset = true;
                                idleBonusTime = 0L;
                                idleBonus = false;
                                player.raceTicks = 0;
                                if (gameMode == 2) {
                                    // Mode 2 reloads its period count for the current stage;
                                    // firstAttempt selects which stored value is read.
                                    lapsLeft = readStageValue(stageRow, stageColumn, 10, firstAttempt);
                                }
                                resetGame();
                                paused = false;
                                // Mode 5 clears the countdown on both the ghost and the player
                                // before the restart.
                                if (gameMode == 5) {
                                    ghostCar.countdownActive = false;
                                    player.countdownActive = false;
                                }
                                if (tutorialMode) {
                                    startCountdown = 5;
                                } else {
                                    if (gameMode == 6) {
                                        chaseState = 0;
                                    }
                                    startCountdown = 5;
                                    retryCount = 0;
                                }
                                // Mode 2 also clears its period counter (modeValues[3]) after the
                                // restart.
                                if (gameMode == 2) {
                                    modeValues[3] = 0;
                                }
                                break;
                            }
                            // Option 0 starts DelayedTask and blocks this thread for 300 ms; an
                            // interrupt just ends the wait.
                            if (choice == 0) {
                                Thread thread;
                                (thread = new Thread(new DelayedTask())).start();
                                try {
                                    Thread.sleep(300L);
                                } catch (InterruptedException ex) {}
                            }
                        }
                        break;
                    }
                case 51:
                    if (screenChanged) {
                        renderTrack();
                        paintFrame();
                        selection[1] = 0;
                        layerDirty[1] = true;
                        screenChanged = false;
                    }
                    if (layerDirty[1]) {
                        // The dialog box is only redrawn when its layer is marked dirty.
                        drawBox(Layout.dialogX - 5, Layout.dialogY + 3, Layout.dialogW + 10, Layout.dialogH - 30, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        clipAndDraw(0, 0, 240, 320);
                        int lineY = drawPanelHeader(3, 0, -1, 1);
                        lineY += 21;
                        sprites[39].drawFrame(graphics, 12, 10, 317, 0);
                        fonts[1].setPalette(0);
                        int titleText;
                        // Title text ids run in game-mode order starting at 151.
                        drawImageAt(titleText = 151 + gameMode, 1, 120, 32, 17);
                        drawTextAt(wrapText(Assets.getRawText(53), 0, 240), 0, 120, lineY, 3);
                        lineY += 27;
                        for (int item = 0; item < 2; item++) {
                            if (item == selection[1]) {
                                sprites[39].drawFrame(graphics, 17, 120, lineY + 6 - 12 + item * 27, 0);
                                fonts[1].setPalette(1);
                            } else {
                                fonts[1].setPalette(0);
                            }
                            drawImageAt(item == 1 ? 22 : 23, 1, 120, lineY + 27 * item + 6, 3);
                        }
                        layerDirty[1] = false;
                    }
                    // soundConfirm follows the highlighted item on every tick.
                    soundConfirm = selection[1] == 0;
                    // When the countdown lands on 1, the race is rebuilt exactly as for a restart
                    // and control goes to screen 56.
                    if (startCountdown == 1) {
                        if (gameMode == 2) {
                            lapsLeft = readStageValue(stageRow, stageColumn, 10, firstAttempt);
                        }
                        if (gameMode == 6) {
                            retryCount = 0;
                            chaseState = 0;
                        }
                        for (int index = 0; index < raceStats.length; index++) {
                            raceStats[index] = 0;
                        }
                        idleReset = true;
                        idleBonusTime = 0L;
                        idleBonus = false;
                        retryCount = 0;
                        resetGame();
                        setScreen(56);
                        if (gameMode == 2) {
                            modeValues[3] = 0;
                        }
                    }
                    // The handler goes on if the menu confirmed or keys[18] reads negative;
                    // otherwise the tick ends here.
                    if (!handleKeyInput(1, 2, 11, 12, true) && keys[18] >= 0) {
                        break;
                    }
                    soundConfirm = true;
                    if (selection[1] == 1) {
                        if (Assets.soundState[0] == 2 && soundOn) {
                            Assets.stopSound(0);
                        }
                        if (soundOn) {
                            Assets.playSound(9, 0, 1);
                        }
                        setScreen(47);
                        break;
                    }
                    player.countdownActive = false;
                    // A value of 10 restarts the race nine ticks later through the countdown check
                    // above.
                    startCountdown = 10;
                    if (Assets.soundState[0] == 2 && soundOn) {
                        Assets.stopSound(0);
                    }
                    if (soundOn) {
                        Assets.playSound(8, 0, 1);
                    }
                    break;
                case 52:
                    {
                        if (screenChanged) {
                            if (screenEntered) {
                                selection[1] = 0;
                            }
                            renderTrack();
                            layerDirty[1] = true;
                            screenChanged = false;
                        }
                        drawBox(30, 70, 180, 200, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        drawMessages(2, -1, 0);
                        fonts[1].setPalette(0);
                        drawImageAt(infoTitles[selection[0]], 1, 120, 82, 3);
                        // Only pages past index 8 show a subtitle, taken from the text id one
                        // above the page body.
                        if (selection[1] > 8) {
                            fonts[0].setPalette(0);
                            drawStringAt(Assets.getRawText(infoPages[selection[1]] + 1), 0, 120, 97, 17);
                        }
                        fonts[0].setPalette(0);
                        fonts[0].setPalette(0);
                        String pageLabel;
                        drawStringAt(pageLabel = new StringBuffer().append("").append(selection[1] + 1).append("/").append(infoPages.length).toString(),
                                0, 120, 257, 17);
                        if (layerDirty[1]) {
                            textScroll = 0;
                            textScrollDelay = 0;
                            layerDirty[1] = false;
                        }
                        int wave = frameCount % 6 - 3;
                        sprites[39].prepareFrame(15);
                        sprites[39].measureFrame(15);
                        int bounce = wave > 0 ? wave : -wave;
                        graphics.setColor(0);
                        sprites[39].drawFrame(graphics, 15, 105 - bounce, 257, 1);
                        sprites[39].drawFrame(graphics, 15, bounce + 135, 257, 0);
                        String pageText;
                        drawScrollingText(pageText = wrapText(Assets.getText(infoPages[selection[1]]), 0, 173), 40, 112, 140, 173);
                        // Keys 13 or 5 page back and keys 14 or 7 page forward; a page change
                        // resets the text scroll through layerDirty.
                        if (keys[13] < 0 || keys[5] < 0) {
                            if (soundOn && !Assets.isSoundPlaying(0)) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // Paging wraps in both directions: before the first page comes the
                            // last, and after the last comes the first.
                            selection[1]--;
                            if (selection[1] < 0) {
                                selection[1] = infoPages.length - 1;
                            }
                            layerDirty[1] = true;
                        }
                        if (keys[14] < 0 || keys[7] < 0) {
                            if (soundOn && !Assets.isSoundPlaying(0)) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            selection[1]++;
                            if (selection[1] > infoPages.length - 1) {
                                selection[1] = 0;
                            }
                            layerDirty[1] = true;
                        }
                        if (keys[19] < 0) {
                            if (soundOn && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(9, 0, 1);
                            }
                            reapplyScreen();
                        }
                        break;
                    }
                case 53:
                    {
                        if (gameMode == 6) {
                            comboTimer = 250;
                        }
                        // The race ends on any one of these. The lap count passes lapLimit. Slow
                        // motion is spent. Mode 3 reaches the top stunt goal or runs over the time
                        // in seconds. Mode 2 finishes a period while placed at or past lapsLeft,
                        // or leads with one left. Mode 6 has been caught or runs out of time. The
                        // player has crashed. Mode 4 uses up its accumulated time or reaches its
                        // time limit.
                        raceOver = player.lap > lapLimit || slowMoTimer <= 0 && slowMoExhausted || gameMode == 3 && (stuntScore >= modeValues[2] || raceTime / 1000 > modeValues[3])
                                || gameMode == 2 && raceTime > modeValues[0] && (racePosition > lapsLeft - 1 || racePosition == 0 && lapsLeft == 1)
                                || gameMode == 6 && (chaseState >= 1 || raceTime / 1000 > modeValues[3]) || crashed || gameMode == 4 && modeValues[4] >= modeValues[3]
                                || gameMode == 4 && raceTime >= modeValues[2];
                        if (gameMode == 6 && chaseState > 0) {
                            raceOver = true;
                            // The assignment inside the test sets raceWon to whether the survived
                            // seconds reach modeValues[0]. The win jingle is queued only on the
                            // tick chaseState first reads 1, because chaseState is moved to 2
                            // straight after.
                            if ((raceWon = raceTime / 1000 >= modeValues[0]) && winJinglePending == 0 && chaseState == 1) {
                                winJinglePending = 1;
                            }
                            chaseState = 2;
                        }
                        if (!raceOver) {
                            updateFrame();
                        }
                        if (!raceOver && player.viewMode != -1) {
                            if (gameMode != 1 && gameMode != 3 && gameMode != 6) {
                                if (gameMode == 2) {
                                    // In mode 2, warningPending is armed while more than 5 s of
                                    // the period remain. The warning sound plays once when the
                                    // last 5 s start and is disarmed until the next period.
                                    if (raceTime < modeValues[0] - 5000) {
                                        warningPending = 1;
                                    }
                                    if (raceTime >= modeValues[0] - 5000) {
                                        if (!Assets.isSoundPlaying(0) && soundOn && warningPending == 1 && !raceOver) {
                                            Assets.playSound(18, 0, 1);
                                        }
                                        warningPending = 0;
                                    }
                                    // When a mode 2 period runs out, raceTime restarts from 0 and
                                    // one entry is dropped from lapsLeft. modeValues[4] counts
                                    // completed periods. lapFlash stays on for the first 3000 ms
                                    // of the new period.
                                    if (raceTime > modeValues[0]) {
                                        modeValues[4]++;
                                        raceTime = 0;
                                        lapsLeft--;
                                        screenChanged = true;
                                        lapFlash = true;
                                    }
                                    raceTime += frameDelta;
                                    if (lapFlash && raceTime > 3000) {
                                        lapFlash = false;
                                    }
                                } else if (gameMode == 4) {
                                    // In mode 4, modeValues[4] collects the real milliseconds
                                    // driven, and the end check compares it with modeValues[3].
                                    modeValues[4] += frameDelta;
                                } else if (gameMode == 5 && player.countdownActive) {
                                    // In mode 5 the warning sound plays once when the player's
                                    // countdown drops to 5000 or less.
                                    if (player.countdownTime > 5000) {
                                        warningPending = 1;
                                    }
                                    if (player.countdownTime <= 5000) {
                                        if (!Assets.isSoundPlaying(0) && soundOn && warningPending == 1 && !raceOver) {
                                            Assets.playSound(18, 0, 1);
                                        }
                                        warningPending = 0;
                                    }
                                }
                            } else {
                                raceTime += frameDelta;
                            }
                        }
                        if (startBoostTimer >= 0) {
                            startBoostTimer -= deltaFixed;
                        }
                        if (slowMoTimer > 0) {
                            if ((slowMoTimer -= deltaFixed) > 0 && !raceOver) {
                                // This division runs after raceTime has taken the real frameDelta,
                                // so race time is counted in real milliseconds. Every timer below
                                // this point (combo, effect, shake, camera blend, updateTimers,
                                // updateEffects) runs at one third speed during slow motion.
                                deltaFixed /= 3;
                                slowMotion = true;
                            } else {
                                slowMoTimer = 0;
                                screenChanged = true;
                                slowMotion = false;
                            }
                        }
                        // When the combo delay runs out, the combo is scored once, bit 0x40 is
                        // raised, and the combo counters are cleared.
                        if (comboDelay > 0 && (comboDelay -= deltaFixed) <= 0) {
                            int level;
                            // This finds the first threshold at or above comboPoints, but never
                            // goes past the last index. The `level < length - 1` test stops the
                            // loop at the last entry, so a score above every threshold uses the
                            // top level. statistics[13] then gets the gap between that threshold
                            // and the points actually scored.
                            for (level = 0; comboPoints > comboThresholds[level] && level < comboThresholds.length - 1; level++) {}
                            statistics[13] += comboThresholds[level] - comboPoints;
                            eventFlags |= 0x40;
                            enqueueEvent(level, false);
                            comboCount = 0;
                            comboPoints = 0;
                        }
                        if (!slowMotion && effectTimer > 0 && (effectTimer -= deltaFixed) <= 0) {
                            // When the effect timer ends outside slow motion, bit 0x80 is raised
                            // and bit 0 is cleared.
                            eventFlags = (eventFlags |= 0x80) & ~1;
                        }
                        // Shake decays at 200 units per second of scaled frame time. With
                        // deltaFixed 204 the loss is 200*204 >> 12 = 9 per tick. The
                        // multiplication binds before the shift, and a result below zero is
                        // clamped to 0.
                        if (shakeAmount > 0 && (shakeAmount -= 200 * deltaFixed >> 12) < 0) {
                            shakeAmount = 0;
                        }
                        // Quick races keep their stage in stageRow and stageColumn, and other
                        // races keep it in raceConfig[1] and [2].
                        int row = raceConfig[1];
                        int column = raceConfig[2];
                        if (quickRace) {
                            row = stageRow;
                            column = stageColumn;
                        }
                        if (!idleReset) {
                            idleTime += frameDelta;
                        } else {
                            idleReset = false;
                            idleTime = 0;
                        }
                        // After more than 15000 ms without idleReset being set, the idle bonus
                        // fires once and the counter starts over. Money and reward credit are only
                        // granted while the race is still running; the flags are set either way.
                        if (idleTime > 15000) {
                            idleReset = true;
                            idleBonus = true;
                            comboTimer = 0;
                            idleBonusTime = System.currentTimeMillis();
                            if (!raceOver) {
                                raceStats[5]++;
                                rewards[8][1] += comboThresholds[4];
                                raceEarnings += comboThresholds[4];
                            }
                        }
                        if (!challengeMode) {
                            // Each objective holds the raceStats index to track in [0] and [1],
                            // with the matching targets in [2] and [3]. Type 0 is an "at most"
                            // target and is only judged once the race is over; every other type is
                            // an "at least" target and is judged live. objectiveStatus -1 means
                            // not met yet, and once set to 1 it is never reset in this screen.
                            int progress = raceStats[objectives[row][column][0]];
                            if (objectives[row][column][0] == 3) {
                                // Objective type 3 truncates to whole seconds first and then
                                // multiplies by 60, because integer division runs left to right.
                                // For example, 2500 gives 2 * 60 = 120, not 150.
                                progress = progress / 1000 * 60;
                            }
                            if (objectives[row][column][0] == 4) {
                                progress /= 1000;
                            }
                            if (objectives[row][column][0] != 0) {
                                if (progress >= objectives[row][column][2] && objectiveStatus[0] == -1) {
                                    objectiveStatus[0] = 1;
                                    noticeTimer = 30;
                                    objectiveNotice = 1;
                                }
                            } else if (progress <= objectives[row][column][2] && raceOver && objectiveStatus[0] == -1) {
                                objectiveStatus[0] = 1;
                                noticeTimer = 30;
                                objectiveNotice = 1;
                            }
                            int secondProgress = raceStats[objectives[row][column][1]];
                            if (objectives[row][column][1] == 3) {
                                secondProgress = secondProgress / 1000 * 60;
                            }
                            if (objectives[row][column][1] == 4) {
                                secondProgress /= 1000;
                            }
                            if (objectives[row][column][1] != 0) {
                                if (secondProgress >= objectives[row][column][3] && objectiveStatus[1] == -1) {
                                    objectiveStatus[1] = 1;
                                    noticeTimer = 30;
                                    objectiveNotice = 2;
                                }
                            } else if (secondProgress <= objectives[row][column][3] && raceOver && objectiveStatus[1] == -1) {
                                objectiveStatus[1] = 1;
                                noticeTimer = 30;
                                objectiveNotice = 2;
                            }
                        }
                        updateTimers(deltaFixed);
                        updateEffects(deltaFixed);
                        initRandomPairs();
                        // The speed display only follows targetSpeed while nitroState is 0.
                        // Otherwise all speed values lock to whichever of the needle and target is
                        // higher.
                        int canAccelerate = player.nitroState == 0 ? 1 : 0;
                        if (!raceOver && canAccelerate != 0) {
                            if (!slowMotion && PlayerState.boostTimer <= 0) {
                                if (displaySpeed != targetSpeed) {
                                    displaySpeed = targetSpeed;
                                } else {
                                    speedTarget = displaySpeed;
                                }
                                if (speedNeedle > displaySpeed) {
                                    // Without a boost, a needle above the speed falls by 10 per
                                    // frame elapsed since the boost began, so the fall speeds up
                                    // over time. Once it reaches the speed it locks there and the
                                    // boost start is cleared.
                                    int elapsedFrames = frameCount - PlayerState.boostStartTick;
                                    speedNeedle -= elapsedFrames * 10;
                                } else {
                                    PlayerState.boostStartTick = -1;
                                    speedNeedle = displaySpeed;
                                }
                            } else {
                                displaySpeed = targetSpeed;
                                if (slowMotion) {
                                    int gap;
                                    if ((gap = displaySpeed - speedTarget) > 0) {
                                        // slowMotion is only true in a tick where slowMoTimer was
                                        // still positive after this tick's subtraction, so the
                                        // divisor is nonzero. speedTarget closes the gap in
                                        // proportion to the slow-motion time left, so it reaches
                                        // displaySpeed when slow motion ends. The clamp below
                                        // stops any overshoot from integer rounding.
                                        speedTarget += deltaFixed * gap / slowMoTimer;
                                    }
                                    if (speedTarget > displaySpeed) {
                                        speedTarget = displaySpeed;
                                    }
                                } else {
                                    speedTarget = displaySpeed;
                                }
                                if (PlayerState.boostTimer > 0) {
                                    int gap;
                                    if ((gap = speedNeedle - displaySpeed) > 0) {
                                        // While a boost is still running, the needle slides so
                                        // that it meets displaySpeed just as boostTimer runs out.
                                        // step is gap/boostTimer in 4.12, and each tick moves the
                                        // needle by step*deltaFixed. With gap 1000 and boostTimer
                                        // 4096, step is 1000; a 204 tick drops the needle by 49.
                                        int step = (gap << 12) / PlayerState.boostTimer;
                                        speedNeedle -= step * deltaFixed >> 12;
                                    }
                                    if (speedNeedle < displaySpeed) {
                                        speedNeedle = displaySpeed;
                                    }
                                } else if (speedNeedle > displaySpeed) {
                                    int elapsedFrames = frameCount - PlayerState.boostStartTick;
                                    speedNeedle -= elapsedFrames * 10;
                                } else {
                                    PlayerState.boostStartTick = -1;
                                    speedNeedle = displaySpeed;
                                }
                            }
                        } else if (speedNeedle > displaySpeed) {
                            targetSpeed = speedNeedle;
                            displaySpeed = speedNeedle;
                            speedTarget = speedNeedle;
                            targetSpeed = speedNeedle;
                        } else {
                            displaySpeed = targetSpeed;
                            speedTarget = targetSpeed;
                            speedNeedle = targetSpeed;
                        }
                        renderTrack();
                        paintFrame();
                        if (cameraBlend > 0) {
                            if ((cameraBlend -= deltaFixed) < 0) {
                                cameraBlend = 0;
                            }
                            int baseDistance;
                            cameraDistance = (baseDistance = cameraDistances[player.viewMode]) + (cameraDistance - baseDistance) * cameraBlend / 0;
                            int baseY;
                            cameraY = (baseY = cameraYs[player.viewMode]) + (cameraY - baseY) * cameraBlend / 0;
                            int baseHeight;
                            cameraHeight = (baseHeight = cameraHeights[player.viewMode]) + (cameraHeight - baseHeight) * cameraBlend / 0;
                        }
                        // The state is saved on every tick after the race ends, before the result
                        // is worked out.
                        if (raceOver) {
                            saveState();
                            int resultColumn = raceConfig[2];
                            if (quickRace) {
                                resultColumn = stageColumn;
                            }
                            for (int index = 0; index < 2; index++) {
                                // A stored objective result is only overwritten while it is below
                                // 1, so an objective passed on an earlier run stays passed even if
                                // this run misses it.
                                if (objectiveResults[row][resultColumn][index] < 1) {
                                    objectiveResults[row][resultColumn][index] = objectiveStatus[index];
                                }
                            }
                            // Finishing any race marks the game as started, which unlocks the full
                            // option list.
                            gameStarted = true;
                            raceRunning = false;
                            raceWon = false;
                            // Win rules by mode: mode 1 needs first place (position 0), mode 3
                            // needs at least the lowest stunt goal, modes 2 and 4 need a top-three
                            // place, and mode 6 needs survival time of at least modeValues[0].
                            // Modes 0 and 5, and any other mode, need position 2 or better.
                            if (gameMode == 1) {
                                raceWon = racePosition == 0;
                            } else if (gameMode == 3) {
                                raceWon = stuntScore >= modeValues[0];
                            } else if (gameMode != 0 && gameMode != 5) {
                                if (gameMode == 4) {
                                    raceWon = racePosition < 3;
                                } else if (gameMode == 2) {
                                    raceWon = racePosition < 3;
                                } else if (gameMode == 6) {
                                    raceWon = raceTime / 1000 >= modeValues[0];
                                }
                            } else {
                                raceWon = racePosition <= 2;
                            }
                            // finishTime is refreshed on every tick until the race ends, so it
                            // holds the finishing moment. The win screen is only drawn 2 s after
                            // that, and only while the player is not in a crash state.
                            if (raceWon && System.currentTimeMillis() > finishTime + 2000L && player.crashState == 0) {
                                for (int index = 0; index < 2; index++) {
                                    if (objectiveResults[row][resultColumn][index] < 1) {
                                        objectiveResults[row][resultColumn][index] = objectiveStatus[index];
                                    }
                                }
                                if (!Assets.isSoundPlaying(0) && musicOn && winJinglePending == 1) {
                                    Assets.stopSound(0);
                                    Assets.playSound(1, 0, 1);
                                    winJinglePending = 0;
                                }
                                if (!Assets.isSoundPlaying(0) && soundOn && !musicOn && winJinglePending == 1) {
                                    Assets.stopSound(0);
                                    Assets.playSound(21, 0, 1);
                                    winJinglePending = 0;
                                }
                                graphics.setColor(479131);
                                graphics.setClip(0, 0, 240, 320);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 145, 240, 25);
                                int shownPosition = racePosition;
                                // Stunt medals read modeValues[2] as the top goal, then [1], then
                                // [0], so the goals must rise from index 0 to 2. A score below [0]
                                // keeps the race position unchanged.
                                if (gameMode == 3) {
                                    if (stuntScore >= modeValues[2]) {
                                        shownPosition = 0;
                                    } else if (stuntScore >= modeValues[1]) {
                                        shownPosition = 1;
                                    } else if (stuntScore >= modeValues[0]) {
                                        shownPosition = 2;
                                    }
                                } else if (gameMode == 6) {
                                    if (chaseState == 0) {
                                        if (raceTime / 1000 >= modeValues[2]) {
                                            shownPosition = 0;
                                            raceOver = true;
                                        }
                                    } else if (chaseState > 0) {
                                        // A caught chase earns position 2 below modeValues[1]
                                        // seconds and position 1 between [1] and [2]. At [2]
                                        // seconds or more it keeps its current value.
                                        if (raceTime / 1000 >= 0 && raceTime / 1000 < modeValues[1]) {
                                            shownPosition = 2;
                                        } else if (raceTime / 1000 >= modeValues[1] && raceTime / 1000 < modeValues[2]) {
                                            shownPosition = 1;
                                        }
                                        raceOver = true;
                                    }
                                    medal = shownPosition;
                                    racePosition = shownPosition;
                                }
                                // Normal races and challenges draw their medal from different
                                // frame blocks: shownPosition + 89 and shownPosition + 114.
                                if (!challengeMode) {
                                    hudSprite.drawFrame(graphics, shownPosition + 89, 120, 215, 0);
                                }
                                if (challengeMode) {
                                    hudSprite.drawFrame(graphics, shownPosition + 114, 120, 108, 0);
                                }
                                if ((prevKeys[6] < 0 || prevKeys[15] < 0) && !Assets.isSoundPlaying(0) && soundOn) {
                                    Assets.playSound(8, 0, 1);
                                }
                                if (!challengeMode) {
                                    int lineY = 258;
                                    for (int index = 0; index < objectiveStatus.length; index++) {
                                        graphics.setColor(10158195);
                                        graphics.fillRect(5, lineY - 7, 230, 14);
                                        drawLabel(objectiveLabels[index], 15, lineY, 195, 15, 0, 1);
                                        if (objectiveStatus[index] != -1) {
                                            hudSprite.drawFrame(graphics, 118, 222, lineY + 6, 0);
                                        } else {
                                            hudSprite.drawFrame(graphics, 117, 222, lineY + 6, 0);
                                        }
                                        lineY += 20;
                                    }
                                }
                                // The prompt blinks: on for 8 of every 16 frames.
                                if (frameCount % 16 < 8) {
                                    fonts[0].setPalette(0);
                                    measureString(Assets.getText(67), 0, 120, 300, 17);
                                }
                                victoryFlag = 1;
                                fonts[1].setPalette(1);
                                drawImageAt(64, 1, 120, 160, 3);
                            }
                            if (resultTimer > 1000L) {
                                if (raceWon) {
                                    // resultSaved makes the record, medal and money updates run
                                    // once per race, even though this branch runs on every tick
                                    // until a key is pressed.
                                    if (!resultSaved) {
                                        int savedRow;
                                        int savedColumn;
                                        if (quickRace) {
                                            savedRow = stageRow;
                                            savedColumn = stageColumn;
                                        } else {
                                            savedRow = raceConfig[1];
                                            savedColumn = raceConfig[2];
                                        }
                                        if (gameMode != 0 && gameMode != 5 && gameMode != 2 && gameMode != 1) {
                                            if (gameMode == 4) {
                                                // bestScores -1 means no record yet. Modes 4 and 3
                                                // keep the highest time or stunt score. Modes 0, 1,
                                                // 2 and 5 keep the lowest time. Mode 6 and any other
                                                // mode store nothing here.
                                                if (bestScores[savedRow][savedColumn] == -1 || raceTime > bestScores[savedRow][savedColumn]) {
                                                    bestScores[savedRow][savedColumn] = raceTime;
                                                }
                                            } else if (gameMode == 3 && (bestScores[savedRow][savedColumn] == -1 || stuntScore > bestScores[savedRow][savedColumn])) {
                                                bestScores[savedRow][savedColumn] = stuntScore;
                                            }
                                        } else if (bestScores[savedRow][savedColumn] == -1 || raceTime < bestScores[savedRow][savedColumn]) {
                                            bestScores[savedRow][savedColumn] = raceTime;
                                        }
                                        if (gameMode == 1) {
                                            // Mode 1 wins pay twice the lap bonus for the chosen
                                            // raceConfig[3], both into this race's earnings and
                                            // into reward row 10.
                                            raceEarnings += GameData.lapBonus[raceConfig[3]] << 1;
                                            rewards[10][1] = GameData.lapBonus[raceConfig[3]] << 1;
                                        } else if (gameMode == 3) {
                                            if (stuntScore >= modeValues[2]) {
                                                racePosition = 0;
                                            } else if (stuntScore >= modeValues[1]) {
                                                racePosition = 1;
                                            } else if (stuntScore >= modeValues[0]) {
                                                racePosition = 2;
                                            }
                                        }
                                        statistics[16] = raceEarnings;
                                        // stageMedals -1 means never won, and lower values are
                                        // better medals. completedCount only grows on a stage's
                                        // first win, and a later win only replaces the medal with
                                        // a better one.
                                        if (stageMedals[savedRow][savedColumn] == -1) {
                                            completedCount++;
                                            stageMedals[savedRow][savedColumn] = (byte) racePosition;
                                        } else if (stageMedals[savedRow][savedColumn] > (byte) racePosition) {
                                            stageMedals[savedRow][savedColumn] = (byte) racePosition;
                                        }
                                        // Money is capped at 1000000 before the state is saved.
                                        if (money > 1000000) {
                                            money = 1000000;
                                        }
                                        if (!challengeMode) {
                                            stageStates[stageRow][stageColumn] = 2;
                                        }
                                        saveState();
                                        resultSaved = true;
                                    }
                                    // After saving, the won screen waits until key 15 or 6 reads a
                                    // press.
                                    if (keys[15] >= 0 && keys[6] >= 0) {
                                        break;
                                    }
                                    updateLevelState();
                                    saveState();
                                    // Channel 0 is stopped when its state reads 1, before leaving.
                                    if (Assets.soundState[0] == 1) {
                                        Assets.stopSound(0);
                                    }
                                    setScreen(47);
                                    break;
                                }
                                // A lost race plays sound 2 when music is on and goes to screen
                                // 51.
                                if (musicOn) {
                                    Assets.playSound(2, 0, 1);
                                }
                                setScreen(51);
                                break;
                            }
                            // resultTimer grows by deltaFixed, so it is in 1/4096 s units. The
                            // 1000 threshold above is about 0.24 s after the race ends.
                            resultTimer += (long) deltaFixed;
                        } else {
                            finishTime = System.currentTimeMillis();
                        }
                        screenChanged = false;
                        if ((frameCount & 7) == 0) {}
                        break;
                    }
                case 54:
                    resetView();
                    renderTrack();
                    paintFrame();
                    // When the crash timer runs out, the race is reset and goes to screen 57, with
                    // screen 53 after it. respawnTimer 819 is about 0.2 s in 4.12.
                    if ((crashTimer -= deltaFixed) <= 0) {
                        keys[15] = 0;
                        comboTimer = 0;
                        PlayerState.resetAll();
                        pursuer.active = false;
                        crashed = false;
                        retryCount++;
                        respawnTimer = 819;
                        setScreenDelayed(57, 53);
                        // For raceConfig[4] == 2, onRaceEvent replaces the penalty; otherwise half
                        // of this race's earnings is booked against statistics[14].
                        if (raceConfig[4] == 2) {
                            onRaceEvent();
                            break;
                        }
                        int penalty = raceEarnings / 2;
                        statistics[14] -= penalty;
                        // statistics[15] counts respawns that took the penalty.
                        statistics[15]++;
                    }
                    break;
                case 56:
                    {
                        // introTimer only runs from phase 3 on. Phases 0 to 2 each take a single
                        // tick.
                        if (introPhase >= 3) {
                            introTimer += deltaFixed;
                        }
                        PlayerState.updateAll(deltaFixed);
                        int countdownFrame = -1;
                        int countdownSound = -1;
                        startBoostTimer = 0;
                        player.speed = 200;
                        switch (introPhase) {
                            case 0:
                                startBoostTimer = 0;
                                introPhase++;
                                zoom = 1024;
                                break;
                            case 1:
                                Assets.releaseChannel(0);
                                Assets.closeChannel(0);
                                if (!soundOn && musicOn) {
                                    Assets.stopSound(0);
                                }
                                introPhase++;
                                break;
                            case 2:
                                introPhase++;
                                introTimer = 0;
                                break;
                            case 3:
                                {
                                    cameraDistance = 280;
                                    int progress;
                                    // Phase 3 eases the camera in over 6144 timer units, which is
                                    // 1.5 s in 12-bit fixed point. progress is introTimer/6144 in
                                    // 4.12, capped at 1.0, and eased is (1 - progress)^2. The
                                    // distance is 280 plus eased*800. At introTimer 0 it is 1080;
                                    // at 3072, progress 2048, remaining 2048 and eased 1024 give
                                    // 280 + 200 = 480; from 6144 on it stays 280.
                                    if ((progress = (introTimer << 12) / 6144) > 4096) {
                                        progress = 4096;
                                    }
                                    int remaining;
                                    int eased = (remaining = 4096 - progress) * remaining >> 12;
                                    if ((cameraDistance += eased * 800 >> 12) < 280) {
                                        cameraDistance = 280;
                                    }
                                    if (player.viewMode != -1) {
                                        player.viewMode = 0;
                                    }
                                    // The intro moves on after 6144 units (1.5 s). raceConfig[4]
                                    // == 3 triggers onRaceEvent at that moment.
                                    if (introTimer > 6144) {
                                        if (raceConfig[4] == 3) {
                                            onRaceEvent();
                                        }
                                        introTimer = 0;
                                        introPhase++;
                                    }
                                    break;
                                }
                            case 4:
                                cameraDistance = 280;
                                // Phase 4 first fills speedFill up to 3276 (about 0.8 in 4.12),
                                // raising displaySpeed by half of deltaFixed per tick toward
                                // speedTarget. After that it waits 4096 units (1 s). Modes 3, 4
                                // and 6 then skip straight to phase 15 and lose the earlier
                                // countdown digits.
                                if (speedFill < 3276) {
                                    if (displaySpeed < speedTarget) {
                                        introTimer = 0;
                                        if ((displaySpeed += deltaFixed >> 1) > speedTarget) {
                                            displaySpeed = speedTarget;
                                        }
                                        speedNeedle = displaySpeed;
                                    }
                                    speedFill += deltaFixed >> 1;
                                    break;
                                }
                                if (introTimer > 4096) {
                                    introTimer = 0;
                                    if (gameMode != 4 && gameMode != 3 && gameMode != 6) {
                                        introPhase++;
                                    } else {
                                        introPhase = 15;
                                    }
                                }
                                break;
                            case 5:
                                introPhase++;
                                break;
                            case 6:
                                // Modes 3 and 6 never queue the countdown beeps. The sound block
                                // below also stops them for mode 4.
                                if (!introSoundPlayed && gameMode != 3 && gameMode != 6) {
                                    countdownSound = 10;
                                    introSoundPlayed = true;
                                }
                                cameraDistance = 280;
                                countdownFrame = 10;
                                // Each timed countdown phase adds 2 when its second is up, so the
                                // single-tick phase that follows (7, 11) is skipped; the phases
                                // reached next only pass one tick each.
                                if (introTimer > 4096) {
                                    introTimer = 0;
                                    introPhase++;
                                    introSoundPlayed = false;
                                    countdownFrame = 10;
                                    introPhase++;
                                }
                                break;
                            case 7:
                                countdownFrame = 10;
                                introPhase++;
                                break;
                            case 8:
                                countdownFrame = 10;
                                introPhase++;
                                break;
                            case 9:
                                introPhase++;
                                break;
                            case 10:
                                cameraDistance = 280;
                                if (!introSoundPlayed && gameMode != 3 && gameMode != 6) {
                                    countdownSound = 10;
                                    introSoundPlayed = true;
                                }
                                countdownFrame = 11;
                                if (introTimer > 4096) {
                                    introTimer = 0;
                                    introPhase++;
                                    introSoundPlayed = false;
                                    countdownFrame = 11;
                                    introPhase++;
                                }
                                break;
                            case 11:
                                countdownFrame = 11;
                                introPhase++;
                                break;
                            case 12:
                                countdownFrame = 11;
                                introPhase++;
                                break;
                            case 13:
                                introPhase++;
                                break;
                            case 14:
                                if (player.viewMode != -1) {
                                    player.viewMode = 1;
                                }
                                if (!introSoundPlayed && gameMode != 3 && gameMode != 6) {
                                    countdownSound = 10;
                                    introSoundPlayed = true;
                                }
                                countdownFrame = 12;
                                if (introTimer > 4096) {
                                    introSoundPlayed = false;
                                    introTimer = 0;
                                    introPhase++;
                                    countdownFrame = -1;
                                }
                                break;
                            case 15:
                                countdownFrame = 12;
                                introPhase++;
                                break;
                            case 16:
                                countdownFrame = 12;
                                introPhase++;
                                break;
                            case 17:
                                introPhase++;
                                break;
                            case 18:
                                if (!introSoundPlayed) {
                                    countdownSound = 11;
                                    introSoundPlayed = true;
                                }
                                if (introTimer > 4096) {
                                    introSoundPlayed = false;
                                    introTimer = 0;
                                    introPhase++;
                                    countdownFrame = -1;
                                }
                                break;
                            case 19:
                                {
                                    // Phase 19 starts the race on this tick and then hands over to
                                    // the race screen, with eventFlags bit 0x40000 raised. Modes
                                    // 1, 0, 5 and 2 also clear the player's crash state.
                                    countdownSound = 15;
                                    if (gameMode == 1 || gameMode == 0 || gameMode == 5 || gameMode == 2) {
                                        player.crashState = 0;
                                    }
                                    startBoostTimer = 3000;
                                    PlayerState.startRace();
                                    int zoomGain;
                                    // View mode 7 is picked when the zoom gained during the
                                    // countdown lies in (startZoom/3, 2*startZoom/3]. With
                                    // startZoom 1024 that is a gain above 341 and at most 682.
                                    if ((zoomGain = zoom - startZoom) > startZoom / 3 && zoomGain <= (startZoom << 1) / 3) {
                                        player.viewMode = 7;
                                        player.setViewMode(7);
                                    }
                                    countdownFrame = -1;
                                    setScreen(53);
                                    eventFlags |= 0x40000;
                                    introPhase++;
                                    break;
                                }
                            default:
                                break;
                        }
                        if (gameMode == 4 || gameMode == 3 || gameMode == 6) {
                            updateTimers(deltaFixed);
                        }
                        renderTrack();
                        paintFrame();
                        clearView();
                        if (countdownFrame != -1 && player.viewMode != -1) {
                            hudSprite.drawFrame(graphics, countdownFrame, 120, 160, 0);
                        }
                        if (countdownSound != -1) {
                            // A queued countdown sound cuts off whatever is playing on channel 0
                            // when that sound id is above 8.
                            if (Assets.isSoundPlaying(0) && Assets.currentSound > 8) {
                                Assets.stopSound(0);
                            }
                            if (soundOn && gameMode != 3 && gameMode != 6 && gameMode != 4) {
                                if (!Assets.isSoundPlaying(0)) {
                                    Assets.stopSound(0);
                                }
                                Assets.playSound(countdownSound, 0, 1);
                            }
                        }
                        if (keys[15] <= 0 && keys[11] <= 0 && keys[6] <= 0 && keys[3] <= 0) {
                            // This is an exponential approach. k = clamp(3*deltaFixed, 0, 4096) is
                            // the share of the gap closed this tick. With no key held the zoom
                            // heads to 1024, and while one is held (below) to 1792. At a 50 ms
                            // frame, deltaFixed 204 gives k 612, about 15% of the remaining gap
                            // per tick; the clamp keeps a long frame from overshooting.
                            zoom += Math.min(Math.max(deltaFixed * 3, 0), 4096) * (1024 - zoom) >> 12;
                            break;
                        }
                        // The effect fires when one of these keys reads exactly 1, unlike the
                        // press tests elsewhere, which look for negative values.
                        if (keys[15] == 1 || keys[11] == 1 || keys[6] == 1 || keys[3] == 1) {
                            PlayerState.triggerEffect(18, 4096, false, 10);
                        }
                        player.advance(deltaFixed);
                        // Same easing as above, with 1792 as the target while the key is held;
                        // player.advance runs first so the car moves during the countdown.
                        zoom += Math.min(Math.max(deltaFixed * 3, 0), 4096) * (1792 - zoom) >> 12;
                        break;
                    }
                case 57:
                    graphics.setColor(0);
                    clipAndDraw(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    if ((respawnTimer -= deltaFixed) < 0) {
                        player.placeAt(player.lap, player.segment, player.laneOffset, 0);
                        // trackSegments holds shorts, so an entry with its top bit set widens to a
                        // negative int; masking with 0xf000 drops the sign extension, which is why
                        // the result can equal 32768 here. While the respawn segment's top four
                        // bits are 0x8000, the car is pushed forward 1024 per step until it leaves
                        // that run of segments.
                        while ((trackSegments[player.segment] & 0xf000) == 32768) {
                            player.moveForward(1024);
                        }
                        respawnSpeed = player.speed;
                        player.isAirborne = false;
                        player.isSkidding = false;
                        player.lateralSpeed = 0;
                        PlayerState.boostTimer = 0;
                        PlayerState.boostType = -1;
                        PlayerState.resetBoost();
                        // Except in modes 4 and 6, an active ghost car is put back at the player's
                        // lap, segment and lane with its speed, steer and physics cleared.
                        if (gameMode != 4 && gameMode != 6 && ghostCar.active) {
                            ghostCar.placeAt(player.lap, player.segment, player.laneOffset, 5120);
                            ghostCar.crashState = 0;
                            ghostCar.speed = 0;
                            ghostCar.steer = 0;
                            ghostCar.resetPhysics();
                        }
                        // Respawning in mode 1 before lap 2 adds 30 to the penalty time and raises
                        // event 15.
                        if (gameMode == 1 && player.lap < 2) {
                            penaltyTime += 30;
                            onEvent(15);
                        }
                        // Outside mode 4 the opponent is switched off on every respawn.
                        if (gameMode != 4) {
                            opponent.active = false;
                        }
                        clearKeys();
                        // The tutorial always resumes its own screen after a respawn; other races
                        // go to the pending screen.
                        if (tutorialMode) {
                            setScreen(58);
                            break;
                        }
                        applyPendingScreen();
                    }
                    break;
                case 58:
                    // Tutorial: each step shows a hint and waits for a key or a timeout.
                    gameMode = 7;
                    if (tutorialStep < 8 || screenEntered) {
                        cameraDistance = 280;
                    }
                    if (screenEntered || resumed) {
                        tutorialRedraw = true;
                    }
                    switch (tutorialStep) {
                        case 0:
                            if (tutorialRedraw) {
                                renderTrack();
                                drawInfoPanel(125, true);
                                tutorialRedraw = false;
                            }
                            paintFrame();
                            // Channel 0 is stopped while it plays sound 0 or any sound above 7.
                            if (Assets.isSoundPlaying(0) && (Assets.currentSound == 0 || Assets.currentSound > 7)) {
                                Assets.stopSound(0);
                            }
                            // The race only advances on this first step while music is on.
                            if (musicOn) {
                                updateFrame();
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 1:
                            if (tutorialRedraw) {
                                renderTrack();
                                drawInfoPanel(126, true);
                                tutorialRedraw = false;
                            }
                            paintFrame();
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // This blocks the game thread for 1 s before the first timed step
                            // starts.
                            Thread.sleep(1000L);
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            tutorialSoundPending = 1;
                            break;
                        case 2:
                            updateFrameScreen();
                            if (System.currentTimeMillis() - tutorialStepTime > 8000L) {
                                tutorialStep++;
                                tutorialRedraw = true;
                            }
                            // The step sound plays once per timed run, as soon as channel 0 is
                            // free.
                            if (!Assets.isSoundPlaying(0) && soundOn && tutorialSoundPending == 1) {
                                Assets.stopSound(0);
                                Assets.playSound(15, 0, 1);
                                tutorialSoundPending = 0;
                            }
                            break;
                        case 3:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(127, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 4:
                            updateFrameScreen();
                            if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                tutorialStep++;
                                tutorialRedraw = true;
                            }
                            break;
                        case 5:
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 6:
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 7:
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 8:
                            updateFrameScreen();
                            if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        case 9:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(133, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 10:
                            updateFrameScreen();
                            // A step that succeeds in time adds 2 and skips the next hint step. A
                            // step that runs out goes to a hint step, which then steps back by one
                            // to retry with a fresh timer.
                            if (player.crashState == 0 && System.currentTimeMillis() - tutorialStepTime < 5000L) {
                                tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        case 11:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(134, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // Going back by one reruns the timed step before this hint with a
                            // fresh start time.
                            tutorialStep--;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 12:
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            break;
                        case 13:
                            updateFrameScreen();
                            if (System.currentTimeMillis() - tutorialStepTime > 7000L) {
                                tutorialStep++;
                            }
                            break;
                        case 14:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(136, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 15:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(137, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 16:
                            updateFrameScreen();
                            // Success here means raceStats[3] reaches 3000 within 15 s.
                            if (raceStats[3] >= 3000 && System.currentTimeMillis() - tutorialStepTime < 15000L) {
                                tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - tutorialStepTime > 15000L) {
                                tutorialStep++;
                            }
                            break;
                        case 17:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(147, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 18:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(138, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 19:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(139, true);
                                tutorialRedraw = false;
                            } else if (keys[6] >= 0 && keys[15] >= 0) {
                                drawInfoPanel(139, true);
                            } else {
                                textScrollDelay = 0;
                                textScroll = 0;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 20:
                            updateFrameScreen();
                            if (System.currentTimeMillis() - tutorialStepTime > 10000L) {
                                tutorialStep++;
                            }
                            break;
                        case 21:
                            updateFrameScreen();
                            if (System.currentTimeMillis() - tutorialStepTime > 7000L) {
                                tutorialStep++;
                            }
                            break;
                        case 22:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(141, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 23:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(142, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 24:
                            {
                                updateFrameScreen();
                                // The step waits while no key is pressed and less than 15 s have
                                // passed. A press within 15 s skips two steps; at exactly 15000 ms
                                // it waits one more tick, and past 15 s it moves on by one.
                                if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0
                                        || System.currentTimeMillis() - tutorialStepTime >= 15000L) {
                                    if (System.currentTimeMillis() - tutorialStepTime > 15000L) {
                                        tutorialStep++;
                                    }
                                    break;
                                }
                                Assets.isSoundPlaying(0);
                                tutorialStep += 2;
                                tutorialStepTime = System.currentTimeMillis();
                                break;
                            }
                        case 25:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(148, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 26:
                            updateFrameScreen();
                            if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        case 27:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(143, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 28:
                            updateFrameScreen();
                            // Success here means targetSpeed reaching exactly 4096 within 15 s.
                            if (targetSpeed == 4096 && System.currentTimeMillis() - tutorialStepTime < 15000L) {
                                tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - tutorialStepTime > 15000L) {
                                tutorialStep++;
                            }
                            break;
                        case 29:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(143, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 30:
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 31:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(142, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 32:
                            updateFrameScreen();
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0
                                    || System.currentTimeMillis() - tutorialStepTime >= 15000L) {
                                if (System.currentTimeMillis() - tutorialStepTime > 15000L) {
                                    tutorialStep++;
                                }
                                break;
                            }
                            tutorialStep += 2;
                            tutorialRedraw = true;
                            break;
                        case 33:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(144, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            tutorialStepTime = System.currentTimeMillis();
                            tutorialRedraw = true;
                            break;
                        case 34:
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(144, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialRedraw = true;
                            break;
                        case 35:
                            updateFrameScreen();
                            // This step ends as soon as no boost is running.
                            if (PlayerState.boostTimer <= 0) {
                                tutorialStep++;
                                tutorialRedraw = true;
                            }
                            break;
                        case 36:
                            tutorialStep++;
                            // tutorialRedraw is cleared here so the final panel is not drawn
                            // before its own timer check.
                            tutorialRedraw = false;
                            break;
                        case 37:
                            // After 10 s the final panel is redrawn on every tick instead of the
                            // race being simulated.
                            if (System.currentTimeMillis() - tutorialStepTime > 10000L) {
                                tutorialRedraw = true;
                            } else {
                                updateFrameScreen();
                            }
                            if (tutorialRedraw) {
                                renderTrack();
                                paintFrame();
                                drawInfoPanel(146, true);
                                tutorialRedraw = false;
                            }
                            if (keys[15] >= 0 && keys[18] >= 0 && keys[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && soundOn) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // Leaving the final panel marks the race over and sends control to
                            // screen 47, which routes tutorial exits.
                            raceOver = true;
                            introActive = false;
                            setScreen(47);
                            break;
                        default:
                            break;
                    }
                    break;
                case 60:
                    drawOptionsMenu2();
                    break;
                case 61:
                    if (drawResult(1)) {
                        // The second answer starts the tutorial through screen 41; the first saves
                        // and goes back to the screen that was shown before.
                        if (selection[1] == 1) {
                            tutorialMode = true;
                            returnToMenu = true;
                            setScreen(41);
                            break;
                        }
                        returnToMenu = true;
                        saveState();
                        setScreen(previousScreen);
                    }
                    break;
                case 63:
                    {
                        clipAndDraw(0, 0, 240, 320);
                        drawMenu(true);
                        drawBox(Layout.dialogX, Layout.menuY + 20, Layout.dialogW, Layout.menuH - 30, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        fonts[1].setPalette(0);
                        String text;
                        measureString(text = wrapText(Assets.getText(253), 1, 135), 1, 120, Layout.menuY + 20 + (Layout.menuH - 30) / 2, 3);
                        showLabels(null, Assets.getText(1));
                        screenChanged = false;
                        // The overlay is repainted only on a tick after the list layer was marked
                        // dirty, one tick late.
                        if (overlayDirty) {
                            clipAndDraw(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 93, 240, 165);
                            fonts[0].setPalette(0);
                            drawImageAt(174, 0, 3, 30, 3);
                            overlayDirty = false;
                        }
                        if (layerDirty[1]) {
                            overlayDirty = true;
                        }
                        // Only a press of keys[18] leaves this message, back to the options list.
                        if (keys[18] < 0) {
                            if (soundOn && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(8, 0, 1);
                            }
                            setScreen(20);
                        }
                        break;
                    }
                case 64:
                    challengeMode = true;
                    drawMapScreen();
                    break;
                case 65:
                    drawCardScreen2(1);
                    break;
                case 67:
                    {
                        int textX = Layout.listX;
                        int textY = Layout.listY + 20;
                        if (resumed || screenEntered) {
                            clipAndDraw(0, 0, 240, 320);
                            menuBackground.drawFrame(graphics, 0, 120, 120, 0);
                            menuBackground.drawFrame(graphics, 3, 120, 130, 0);
                            menuBackground.drawFrame(graphics, 1, 120, 10, 0);
                            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
                            drawTitleBar(175, true);
                            fonts[1].currentPalette = 0;
                            drawStringAt(formatMoney(money), 1, 120, 298, 17);
                            showLabels(Assets.getText(2), Assets.getText(1));
                            screenChanged = false;
                            layerDirty[1] = true;
                        }
                        if (layerDirty[1]) {
                            drawBox(Layout.menuX, Layout.menuY, Layout.menuW, Layout.menuH, Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 30651, 8974079);
                            graphics.setColor(16777215);
                            // The highlight bar moves by listSpacing for each selected index.
                            graphics.fillRect(Layout.listHighlightX, selection[1] * Layout.listSpacing + Layout.listHighlightY, Layout.listHighlightW, Layout.listHighlightH);
                            for (int item = 0; item < extrasItems.length; item++) {
                                if (selection[1] == item) {
                                    fonts[1].setPalette(1);
                                } else {
                                    fonts[1].setPalette(0);
                                }
                                drawImageAt(extrasItems[item], 1, textX, textY + item * Layout.listSpacing, 6);
                            }
                            layerDirty[1] = false;
                        }
                        // Confirming an extras entry runs it and then switches the tutorial flag
                        // on.
                        if (handleKeyInput(1, extrasItems.length, 11, 12, true)) {
                            // enterOption runs while tutorialMode still has its old value; the
                            // flag is only set after it.
                            enterOption(selection[1]);
                            tutorialMode = true;
                        }
                        // Back plays sound 0 when music is on and channel 0 is free, then returns
                        // to the previous menu.
                        if (keys[19] < 0) {
                            if (musicOn && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(0, 0, 1);
                            }
                            goBack();
                        }
                        break;
                    }
                default:
                    break;
            }
            // tickCount only counts ticks that reach the end of the switch.
            tickCount++;
        } catch (Throwable thrown) {
            // Every Throwable, errors included, goes through rethrow, and the throw ends the
            // method on that path.
            throw rethrow(thrown);
        }
    }
}
