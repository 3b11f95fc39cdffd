import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


/**
 * Canvas subclass that also serves as a Runnable. Every field is static, so all instances share
 * one copy of this state, and it lasts as long as the class stays loaded.
 */
public final class AppFlags extends Canvas implements Runnable {
    private static int[] activeItems;
    /**
     * Main menu list of eight ids. Its order sets which id each menu position maps to, so moving
     * an entry moves every position after it.
     */
    private static int[] menuTextIds = {171, 172, 178, 182, 196, 174, 176, 177};
    /**
     * Matches menuTextIds except for the first entry, 179 in place of 171. Keep the other seven
     * entries in the same order as in menuTextIds so a position means the same item in either
     * list.
     */
    private static int[] menuTextIdsAlt = {179, 172, 178, 182, 196, 174, 176, 177};
    /**
     * menuTextIds with its fourth entry, 182, removed, leaving seven ids. From position 3 on, a
     * position here is one less than in the long list: position 3 holds 196 here but 182 in
     * menuTextIds.
     */
    private static int[] shortMenuTextIds = {171, 172, 178, 196, 174, 176, 177};
    /**
     * Short form of menuTextIdsAlt. It drops 182 the same way and keeps 179 as the first entry.
     * Its length must stay equal to shortMenuTextIds so the two can be swapped by position.
     */
    private static int[] shortMenuTextIdsAlt = {179, 172, 178, 196, 174, 176, 177};
    private static int[] optionsMenuTextIds = {19, 18, 28, 29, 175, 3};
    private static int[] pauseMenuTextIds = {5, 9, 7, 10, 11};
    private static int[] shortPauseMenuTextIds = {9, 7, 10, 11};
    private static int[] raceOptionsTextIds = {14, 13, 18, 6};
    private static int[] helpPageTextIds = {319, 321, 323, 325, 327, 329, 331,
                                       347, 349, 333, 335, 337, 339,
                                       341, 343, 345};
    private static int[] raceHelpPageTextIds = {24, 25, 26, 27, 28, 29,
                                       30, 45, 46, 31, 33, 35,
                                       37, 39, 41, 43};
    private static int[][] menuNodes = {
                                     {18, 10, 1, 7, 3, 27, 29, 16, 9, 11, 13},
                                     {30, 2, 1, 12, 17}, {33, 2, 1, -1}, {27, 2, 1, 4},
                                     {28, 2, 1, 12, 24}, {34, 2, 1, 6, 12}, {45}, {41}, {0}, {20, 2, 1, 0, 0, 0, 0, 10, 6},
                                     {21, 2, 10}, {22, 2, 10}, {29, 2, 1, 17, 21, 0}, {19, 10, 1, -1, 8}, {23, 2, 1, 3},
                                     {24, 2, 1, 12, 17, 3}, {25, 2, 10}, {31, 2, 10, 18, 3}, {32, 2, 10, -1},
                                     {35, 2, 10, 6}, {42, 10, 10, 3}, {43, 10, 10}, {59, 2, 1, 7, 7, 7, 7, 7, 7, 7, 7}, {61, 10, 10}, {62, 10, 10},
                                     {63, 10, 1, 9}, {65, 10, 1, 12, 24}, {64, 2, 1, 26}, {4, 10, 10, 25}, {6, 10, 10, 0},
                                     {18, 10, 1, 7, 20, 1, 9, 23, 10, 13},
                                     {11, 10, 1, 0}, {10, 10, 1, 27}, {18, 10, 1, 7, 20, 1, 16, 23, 28, 9, 13},
                                     {67, 2, 1, 10, 6}};
    private static int[] rowValues = {0,8000,20000,40000,60000,80000,100000,120000,140000,160000,180000,200000,220000,240000,260000,280000,300000,350000,400000,450000,
            500000,550000,600000,650000,700000,750000,800000,850000,900000,950000,1000000};
    private static int[][] eventUnlockPoints = {
                                       {0,0,0,6,0xB,0x10},
                                       {0x10,0x10,0x10,0x24,0x2A,0x2C},
                                       {0x2E,0x2E,0x2E,0x3C,0x3E,0x40},
                                       {0x42,0x42,0x42,0x50,0x52,0x54},
                                       {0x56,0x56,0x56,0x5C,0x5E,0x60},
                                       {0x64,0x64,0x64,0x6E,0x70,0x74},
                                       {0x7E,0x7E,0x7E,0x80,0x84,0x88}
                                    };
    private static int[] partIconFrames = {0x1D,0x15,0x1F,0x19};
    static final int[][] gameModeTable = {{238, 10, 333, 19, 480}, {239, 11, 335, 53, 481}, {240, 61, 337, 27, 482},
                                     {241, 8, 339, 16, 483}, {242, 5, 341, 48, 484}, {243, 7, 343, 83, 485},
                                     {244, 63, 345, 23, 486}};
    private static int[][] challengeModeGoals = {
                                            {0,0,0,0},
                                            {0,0,0,0},
                                            {0x7530,0x88b8,0x9c40,0},
                                            {0xa,0xc,0x10,0xb4},
                                            {0x30d40,0x493e0,0x61a80,0x1fbd0},
                                            {0x2710,0x3a98,0x4e20,0x186a0},
                                            {0x28,0x3c,0x64,0x6e}
                                         };
    private static int[][] challengeRaceSetup = {{7,3}, {1,3}, {7,99}, {1,5}, {0,99},{7,2},{0,5}};
    private static int[][] raceStatTexts = {{0,0x1be,0x72},{1,0x1bf,0x73},{2,0x1c0,0x74},{3,0x1c1,0x75},{4,0x1c2,0x76},{5,0x1c3,0x77},
                                      {6,0x1c4,0x78},{7,0x1c5,0x79}
                                      };
    private static int raceStatCount = raceStatTexts.length;
    private static int[][][] eventObjectives = {{{2,0,1,0},{3,6,200,1},{4,7,2,1},{3,6,200,2},{5,2,1,2},{4,3,2,300}},
                             {{2,7,2,2},{6,2,3,1},{7,2,1,2},{4,0,2,0},{2,5,3,2},{6,4,4,4}},
                             {{7,0,2,0},{3,2,200,2},{5,6,1,2},{7,2,4,2},{3,5,600,2},{4,2,4,2}},
                             {{4,6,4,4},{3,4,500,4},{5,0,2,0},{6,7,2,6},{3,4,500,6},{6,3,6,1000}},
                             {{2,7,6,6},{3,2,300,5},{0,4,0,4},{7,6,6,6},{2,3,8,0x5dc},{4,5,3,2}},
                             {{6,7,8,8},{0,6,0,10},{6,5,6,4},{3,7,800,10},{4,2,8,5},{3,0,1000,0}},
                             {{2,3,8,2000},{0,7,0,12},{5,4,6,10},{2,5,10,5},{4,0,7,0},{3,7,300,6}}
                             };
    static final int[][] mapTable = {{0,0xe0,0x54,0xd8,3},{1,0xde,0x55,0xd9,6},{2,0xe1,0x56,0xda,4},{3,0xe3,0x57,0xdb,5},
                         {4,0xe5,0x58,0x1cc,4},{5,0xdf,0x59,0x1cd,7}};
    private static int mapCount = mapTable.length;
    static final int[][] carTable = {{8,0,0x24,0x1ca,-1,2,0},
                      {5,0,0x21,0x1a4,0x22,1,14000},
                    {4,0,0x20,0x1cb,0x23,1,0x6590},
                    {9,0,0x25,0x1ab,-1,1,38000},
                    {0,0,0x1C,0x1a6,-1,1,0xc350},
                    {3,0,0x1f,0x1a9,-1,1,0x186a0},
                    {7,0,0x23,0x1c9,-1,1,0x249f0},
                    {6,0,0x22,0x1a5,0x25,1,0x30d40},
                    {2,0,0x1e,0x1a8,0x27,1,0x3a980},
                    {1,0,0x1d,0x1a7,0x21,1,0x445c0}
    };
    static final int carCount = carTable.length;
    private static int[] mapSkyColors = {1450049, 2787071, 14727328, 686072, 9620735, 2255591};
    private static int[] cheatKeySequence = {8,10,2,4,4,10,8,2,0x10};
    private static boolean showingResult;
    private static boolean buyingMode;
    private static boolean hasObjectives;
    private static int[] extrasMenuTextIds = {0xAF,3};
    static Graphics graphics = null;
    private static long lastFrameTime = 0L;
    static byte[] keyStates;
    private static byte[] liveKeyStates;
    static boolean paused = false;
    private static long paintTime = 0L;
    private static boolean running = false;
    static int frameCounter = 0;
    static int frameDelta = 0;
    private static long lastPaintTime = 0L;
    private static long gameClock = 0L;
    private static boolean redrawPending = false;
    static int screenId;
    private static int previousScreen = 0;
    private static int nextScreen;
    private static int resumeScreen;
    private static byte phase;
    static boolean needsRedraw;
    private static boolean justShown;
    private static boolean justResumed;
    private static boolean screenEntered;
    private static boolean screenChanged;
    private static int timeStep;
    private static boolean listDirty = true;
    private static boolean soundStarted = false;
    private static boolean confirmed2 = true;
    private static boolean backdropDirty = true;
    static boolean cancelled = false;
    private static int languageSetting;
    private static int loadedLanguage;
    private static int introProgress;
    private static Image splashImage;
    private static Sprite menuBackground;
    private static Sprite titleSprite;
    private static Sprite[] mapBackdrops;
    private static byte[] loadingText;
    private static boolean initialized;
    private static int[] selection;
    private static boolean fullScreen = false;
    private static boolean confirmEnabled;
    private static boolean confirmSoundOn;
    private static boolean[] dirtyFlags;
    private static int[] historyStack;
    private static int menuDepth;
    private static int currentNode;
    static byte[] raceConfig;
    static int gameMode;
    private static int[] raceGoals = new int[5];
    static boolean soundOn = false;
    private static boolean raceWon;
    private static byte menuMusicAfterRace = 0x0;
    private static byte menuMusicPending = 0x0;
    private static byte timeWarningArmed = 0x0;
    static byte winJinglePending = 0;
    private static byte stepSoundPending = 0;
    private static byte unlockJinglePending = 0;
    static boolean raceFinished;
    private static int[] rewardStats;
    private static String creditsText;
    private static String versionText;
    private static int creditsScrollStep;
    static int creditsLineCount;
    private static int scrollOffset;
    private static boolean fromMainMenu;
    private static int raceTrack;
    private static int chaseMedal = -1;
    private static int[] partTextBases;
    private static int[] slotCount;
    private static byte[] partLevelCounts;
    private static int[][] partIds;
    private static byte[][] textTable;
    private static byte[][][] partLevelStats;
    private static byte[] statPercents;
    private static int[] ownedStats;
    private static int[] previewStats;
    private static byte[][] carPartLevels;
    private static byte[] previewLevels;
    private static byte[][] carColourChoice;
    private static int[][] costTable;
    private static int[][] carColours;
    private static byte[] frameGroup;
    private static short[][] carBaseStats;
    private static int[] rowWidths;
    private static byte optionCount;
    private static int firstVisible;
    private static int visibleCount;
    private static boolean dialogOpen = false;
    private static boolean dialogDone = false;
    private static int[] durations;
    private static boolean metricUnits;
    private static boolean soundEnabled;
    static boolean sfxEnabled;
    private static boolean musicEnabled;
    static boolean isBoss = false;
    private static int cursorX;
    private static int scoreLevel;
    private static int stagesWon;
    private static int[] careerStats;
    private static byte[][] stageMedals;
    private static byte[][][] objectiveResults;
    private static byte[] objectiveStatus = new byte[2];
    private static byte shownObjective = 0;
    private static int hintTimer = 0;
    private static int[][] bestScores;
    private static int money;
    private static int moneySpent;
    private static int completionRank;
    private static int cheatUnlockRow = 0;
    private static int bonusMeter;
    private static int raceEarnings;
    static int boostEnergy;
    static int energyRate;
    private static int bonusTicks;
    private static int eventTextId;
    private static int fuel;
    private static long elapsedMillis;
    static int eventFlags;
    private static int boostTarget;
    private static int boostTrail;
    static int boostBarLevel;
    private static int lastPosition;
    private static int engineRevs;
    private static int idleRevs;
    static boolean hasWon;
    static Sprite[] sprites;
    private static int[] scratchPixels;
    private static byte[][] scaledOffsets;
    private static Image[][] scaledImages;
    private static int bannerSlot;
    private static int[] eventTypes;
    private static int[] eventTimers;
    private static boolean[] eventDone;
    private static int comboPoints;
    private static int comboDelay;
    private static int comboHits;
    static int respawnTimer;
    static Sprite[] fonts;
    static Sprite raceHudSprite;
    private static int takedownCount;
    private static int chaseState = 0;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static short[] fontCharMap;
    private static short[][] fontMetrics;
    private static byte[] loadingTipText;
    private static String[] objectiveTexts = new String[2];
    private static Sprite resultSprite;
    private static int loadStep;
    private static int loadRow;
    static int focalLength;
    private static int cameraY;
    static int cameraPullback;
    private static int cameraYaw;
    private static int cameraPitchAngle;
    private static int cameraSegment;
    private static int cameraSegmentPos;
    private static int cameraLateral;
    private static int resetCounter;
    private static int horizonShift;
    static int trackHeading;
    static int trackElevation;
    static int viewBlendTimer;
    static int horizon;
    private static int currentLevel;
    private static int currentEvent;
    private static boolean isCareerEvent = false;
    private static int[] lapFlags;
    private static int[] bandBuffer;
    private static Image bandImage;
    private static Sprite backdropSprite;
    private static int extraBackdropBaseY;
    private static int extraBackdropY;
    private static int backdropScrollX;
    private static int backdropBaseY;
    private static int backdropY;
    private static int extraBackdropParallax;
    private static int backdropParallax;
    private static int viewOffsetY;
    private static int hudColor;
    private static int colorB;
    private static int groundFogColor;
    private static int fogColor;
    private static int fogStart;
    private static Image[] roadRowImages;
    private static int groundColorEven;
    private static int groundColorOdd;
    static int roadWidth;
    static int height;
    private static int leftLineColor;
    private static int rightLineColor;
    private static int backgroundColor;
    private static int colorJ;
    static byte laneCount;
    private static short[] roadLaneWidths;
    static int laneWidth;
    static int firstLaneX;
    private static int maskedLaneCount;
    static int laneMask;
    static int segmentCount;
    static int[] segmentTurns;
    static int[] segmentSlopes;
    static byte[] segmentFlags;
    static int opponentCount;
    static boolean hasFlag;
    private static int partShapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] colliders;
    private static int sideStripCount;
    private static int[] sideStripWidths;
    private static int[][] sideStripColors;
    private static byte[] sideStripSides;
    static short[][] signSprites;
    static short[][] itemPos;
    static int[] signHeights;
    static int[] extras;
    private static int signCount;
    static byte[] signKinds;
    static short[] signOffsets;
    static short[] segmentDecor;
    static byte[] roadsideFlags;
    private static int[] projSegment;
    static int[] projX;
    static int[] projWorldDepth;
    static int[] projWorldY;
    static int[] projStepX;
    static int[] projStepDepth;
    static int[] projStepY;
    private static int[] projScales;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bandEntityCounts;
    private static PlayerState[][] bandEntities;
    private static short[] bucketCounts;
    private static PlayerState[][] bucketEntries;
    private static int clipHeight;
    private static int[] projScreenX;
    private static int[] projScreenY;
    private static int[] projScreenWidth;
    private static int buildingGap;
    private static int buildingFrontShade;
    private static int buildingLeftShade;
    private static int buildingRightLight;
    private static int buildingCount;
    private static int[] buildingColors;
    private static short[] buildingWidths;
    private static short[] buildingHeights;
    private static int firstUnusedColor;
    private static int secondUnusedColor;
    private static int tunnelColorEven;
    private static int tunnelColorOdd;
    private static int tunnelEntryColor;
    private static int tunnelWallWidth;
    private static int tunnelLintelHeight;
    private static int tunnelHeight;
    private static int wallColorEven;
    private static int wallColorOdd;
    private static int[] cameraYTable;
    private static int[] focalLengthTable;
    private static int[] viewOffsetYTable;
    private static int towerSlot;
    private static int towerType;
    private static int enemySlot;
    static PlayerState player;
    static PlayerState enemyEntity;
    static PlayerState chaserCar;
    static int lookAhead;
    static PlayerState aiCar;
    static PlayerState bossEntity;
    static PlayerState[] pickups;
    static int racePlace;
    static int raceTime;
    private static boolean showPeriodNotice = false;
    private static boolean hasOperatorLink = false;
    private static boolean hasSupportLink = false;
    private static int textScrollX;
    private static int textScrollY;
    private static String helpText;
    private static int helpTextFrames;
    static int[] raceStats = new int[raceStatCount];
    private static boolean isInputLocked = false;
    private static int introPhaseTimer;
    private static int introPhase;
    private static boolean countdownSoundQueued = false;
    private static int introFillTime;
    private static int raceStartTimer;
    static boolean crashed;
    private static int crashTimer;
    private static int rivalSpawnGap;
    static int lapCount;
    private static int stageMapIndex;
    private static boolean finalPhase;
    private static int[][] speedLines = new int[5][2];
    private static int roadDrift = 0;
    private static int cheatKeyIndex;
    private static boolean cheatsEnabled;
    private static int bonusIndex = 0;
    static int tickCount;
    static boolean inLongCurve;
    private static boolean flashPending = false;
    private static int completionState;
    private static boolean clearBackground = true;
    private static boolean resultSaved = false;
    private static boolean tutorialOffered = false;
    static boolean isTutorial = false;
    private static boolean tutorialFinished = false;
    static int tutorialStep = 0;
    private static boolean tutorialPanelDirty = false;
    private static long stepStartMillis;
    private static boolean gameStarted = false;
    private static int respawnCount;
    private static String messageText;
    static int[] lineOffsets;
    private static int[] statTotals;
    private static int textScrollOffset;
    private static int textScrollDelay;
    private static int lineCount;
    private static int marqueeOffset = -0xa;
    private static boolean soundPlaying = false;
    static final int[] bonusAmounts = {0x8,0xa,0xf,0x32,0x64,0xc8,0x3e8,0x9c4,0x1388,0x1d4c,0x1f40,0x2710,0x3a98,0x4e20,
                                        0x7530,0xc8,0xa
    };
    private static int previousBonusMeter;
    private static int speedCueTimer;
    private static int topSpeedCueTimer;
    private static int[] fontCharCodes = {
                           48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
                           62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 176, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                           75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225, 194, 226,
                           195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236, 205, 237, 206,
                           238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249, 218, 250, 219, 251,
                           220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280, 281, 262, 263, 321, 322,
                           323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283, 327,
                           328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076,
                           1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052,
                           1084, 1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092,
                           1061, 1093, 1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069,
                           1101, 1070, 1102, 1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211, 1, 174, 99
                            };
    public static int highlight = 0;
    private static boolean[] visited = null;
    private static int shakeTimer;
    private static int shakeDirection;
    private static int cameraShiftX = 0;
    private static int cameraShiftY = 0;
    public static int displayTimer = 0;
    private static int challengeMap = 0;
    private static int[] streakPoints = {
                                         -0xf, -0x14, 0xf, 0x10, -0x14, 5, -9, -0x18, 2, 10, -0x18, 2,
                                         -4, -0x18, 2, 5, -0x18, 2, 0, -0x18, 2, -0xd, -0x14, 5, 0xe,
                                         -0x14, 0xf};
    private static int[][] streakSets = {
                                         {2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8},
                                         {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    private static int listScrollTop = 0;
    private static int routeStep = 0;
    private static boolean openedFromMainMenu = false;
    private static byte[] modeDescBytes;
    private static String modeNameText;
    private static int slideOffset;
    private static boolean screenDrawn = false;
    private static boolean actionDone = true;
    private static int[] newMarkerX = new int[Catalog.markerSlots.length];
    private static int selectedPart = 0;
    private static boolean garageRedraw = false;
    private static boolean musicMuted = false;
    private static int partScrollOffset;
    private static byte[] partLevels = new byte[0x4];
    private static boolean challengeMode = false;
    private static boolean confirmed = false;
    private static int scrollVelocityX = 0;
    private static int scrollVelocityY = 0;
    private static boolean backgroundPending = false;
    private static byte completionShown = 0;
    private static char[][] keyboardChars = {
                              {'.', ',','-'}, {'A','B','C'},{'D','E','F'},{'G','H','I'},{'J','K','L'},{'M','N','O'},
                              {'P','Q','R','S'},{'T','U','V'},{'W','X','Y','Z'}
                             };
    private static int selectedKeyRow;
    private static int selectedKeyCol;
    private static int charCycleTimer;
    private static String playerName;
    private static int actionDelay = 0;
    public static boolean isRunning = false;
    private static int[] musicPlaylist = {-1,-1,-1,-1,-1};
    private static int playlistIndex = 4;
    private static int cleanDriveTime = 0;
    static boolean cleanTimerReset = false;
    private static boolean cleanBonusShown = false;
    private static long raceEndMillis = 0L;
    private static long cleanBonusMillis = 0L;
    private static int[] levelUpPoints = {0,10,0x1e,0x32,0x3c,0x64,0x7d,0x8c,0xbe,0xdc,0xf0,300,330,360,0x1a4,440,500,530,560,620,700,730,800,900,1000,1200,
                            1400,1600,1800,0x7d0
                              };
    private static int[][] placePrizes = {
                                   {5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000}
                               };
    private static int[] carLockTextOffsets = {
                            0, 0, 0, 0, 1, 1, 2, 4, 5, 6, 6};
    private static byte[][] challengeStates = new byte[mapTable.length][gameModeTable.length];
    private static byte[][] eventStates = new byte[7][6];
    private static byte[] carStates = new byte[carCount];
    private static byte[][][] upgradeUnlocks = new byte[carCount][4][4];
    private static int[][] unlockPages;
    private static int unlockPageIndex;
    private static int unlockEntryIndex;
    private static int levelPoints;
    static int[][] earningsRows = new int[11][2];
    private static boolean earningsRevealed;
    private static int careerPoints = 0;
    private static int[] cityUnlockPoints = new int[]{0x12,0x2e,0x42,0x56,0x64,0x7e,0x7e};
    private static boolean isReady = false;
    private static short[] cellData2;
    private static short[] cellIndices;
    private static short[] cellOffsets;
    private static short[] cityRecords;
    private static short[][] cityUnlockLists;
    private static short[][][] cityScripts;
    private static short[] eventRecords;
    private static short[][] eventLists;
    private static short[][][] eventScripts;
    private static int recordIndex = 0;
    private static int progressLimit = mapCount;
    private static int lastScreen = -1;
    private static int scriptPos = 0;
    private static boolean scriptDone;
    private static short[] currentScript;
    private static long deadline;
    private static boolean attractMode2;
    private static boolean useEventRecords;

    /** Set and cleared by OperatorUrlOpener; a later opener thread lets an earlier one loop again. */
    static volatile boolean operatorUrlRequested;

    // Unused tables
    static
    {
        // These arrays are locals of the static block and are dropped when it ends, so editing
        // them changes no behaviour.
        int[] spriteIdsA = {171, 172, 173, 178, 174, 182, 175};
        int[] spriteIdsB = {171, 172, 173, 174, 182, 395, 175};
        int[] bonusScores = {8000, 4000, 2000};
        int[] bonusGoals = {5000, 10000, 25000};
        byte[][] stageLayoutA = {{0, 0, 3, 0, 0}, {2, 1, 1, 1, 1}, {4, 5, 4, 5, 1}, {0, 3, 4, 5, 0}, {5, 1, 2, 3, 3},
                {0, 0, 0, 0, 0}, {4, 1, 3, 0, 0}};
        int[][] frameRows = {{373, -1, 0}, {471, 2, 1}, {472, 4, 3}, {473, 6, 5}, {474, 8, 7}, {475, 10, 9}, {476, 12, 11},
                {477, 15, 14}, {478, -1, 13}};
        byte[][] stageLayoutB = {{0, 0, 1, 1, 0}, {2, 2, 3, 2, 3}, {4, 5, 4, 5, 3}, {5, 6, 4, 5, 5}, {0, 3, 5, 6, 6},
                {0, 7, 7, 7, 0}, {4, 2, 8, 7, 8}};
        int[] order = {0,5,8,3,4,7,1,2,6,9};
        int[] offsets = {
                        0x3c, 0x39, 0x36, 0x33, 0x30, 0x2d, 0x2a, 0x27, 0x24, 0x21, 0x1e, 0x1b, 0x18, 0x15, 0x12, 0xf, 0xc, 9,
                        6,3,0};
        int[] steps = {5,10,0x10,0x16,0x1e};
        int[][] rowsF = {{0,0,0,6,0xB,0x10},{0x12,0x12,0x12,0x24,0x2A,0x2C},{0x2E,0x2E,0x2E,0x3C,0x3E,0x40},{0x42,0x42,0x42,0x50,0x52,0x54},{0x56,0x56,0x56,0x5C,0x5E,0x60},{0x64,0x64,0x64,0x6E,0x70,0x74},{0x7E,0x7E,0x7E,0x80,0x84,0x88}};
    }

    /**
     * Called when the canvas leaves the screen. Exceptions are swallowed so that paused is always
     * set and the keys always cleared.
     */
    public final void hideNotify()
    {
        try
        {
            Thread.yield();
            Assets.onHide();
        	Thread.yield();
        }
        catch(Exception exception) { }
        // Set before the keys are cleared, so run() stops repainting and paint() stops ticking.
        paused = true;
        clearKeys();
        try
        {
            // Channel 0 is paused when its sound is below 8 and stopped otherwise; it is released in
            // both cases.
            if(Assets.isSoundPlaying(0))
            {
                if(Assets.channelSound[0] < 8)
                    Assets.pauseSound(0);
                else
                    Assets.stopSound(0);
                Assets.releaseChannel(0);
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Called when the canvas returns. Every redraw flag is raised so the first frame after return
     * repaints fully.
     */
    public final void showNotify() {
	    redrawPending = true;
        if(screenId == 39)
            try {
            	drawRaceResults();
        	}
        	catch(Exception e) { }
    	listDirty = clearBackground = needsRedraw = justShown = true;
        clearKeys();
        // Restarting both clocks here keeps the time spent hidden out of the next frameDelta.
        lastFrameTime = lastPaintTime = System.currentTimeMillis();
    	try {
    		// Screens below 49 update slot 0 and screens from 53 up stop and release it. Screens
    		// 49 to 52 leave it alone.
    		if(screenId < 0x31) {
        		Assets.updateSound(0);
    		} else {
            	if(screenId >= 0x35 && Assets.isSoundPlaying(0)) {
            		Assets.stopSound(0);
            		Assets.releaseChannel(0);
            	}
        	}
    	} catch(Exception e) { }
    	// Cleared only after the slot work, so no tick runs while that work is in progress.
    	paused = false;
    	if(screenId != 28)
    		screenEntered = true;
    	if(screenId == 27) {
    		screenDrawn = false;
    		actionDone = true;
    	}
        backgroundPending = true;
    	if(screenId == 36) {
    		// selection must already be allocated whenever screen 36 or 19 is current, or this
    		// line throws.
    		selection[2] = 0;
    	}
    	if(screenId == 19) {
    		selection[menuDepth] = 0;
        }
    }

    /**
     * A negative screenId ends the loop in run(), which then destroys the midlet.
     */
    static void stopGameLoop()
    {
        screenId = -1;
    }

    public final void run()
    {
        try
        {
            setCommandListener(null);
            // While paused, the loop does not repaint; it yields and re-checks screenId.
            for(running = true; screenId >= 0;)
            	if(!paused)
	            {
	                lastFrameTime = System.currentTimeMillis();
	                repaint();
	                serviceRepaints();
	                // Holds each frame to at least 66 ms, about 15 frames per second, measured
	                // from the start of the frame.
	                for (; System.currentTimeMillis() - lastFrameTime < 66L;) Thread.yield();
	            }
	            else
	                // A call in the loop makes the JIT read paused again (it is not volatile).
	                Thread.yield();
        }
        catch(Exception exception)
        {
            graphics.setColor(0xff0000);
            String firstLine = exception.toString().substring(0, 15);
            String secondLine = exception.toString().substring(16, exception.toString().length() - 1);
            graphics.drawString(firstLine, 0, 40, 0);
            graphics.drawString(secondLine, 0, 60, 0);
            graphics.drawString(String.valueOf(exception.getMessage()), 0, 80, 0);
        }
        // Reached both on a normal exit and after an uncaught exception in the loop.
        GloftASGM.midlet.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
    	try {
    		Assets.updateSound(0);
    	} catch(Exception e) { }

        // The system can call paint before run() sets running or while paused; tick only runs when
        // neither is the case.
        if(running && !paused)
        {
            // justResumed is true for exactly one frame after showNotify, because justShown is cleared
            // straight away.
            justResumed = justShown;
            justShown = false;
            AppFlags.frameDelta = (int)((AppFlags.paintTime = System.currentTimeMillis()) - AppFlags.lastPaintTime);
            lastPaintTime = paintTime;
            // Caps a frame at 819 ms. After a 3 s stall, gameClock advances by 819, not 3000.
            if(AppFlags.frameDelta > 0x333)
                  AppFlags.frameDelta = 0x333;
            gameClock += AppFlags.frameDelta;
            frameCounter++;
            try
            {
                // Stored statically so that code called from tick() draws on this frame's
                // Graphics.
                AppFlags.graphics = g;
                tick();
            }
            catch(Exception exception)
            {
                AppFlags.graphics.setColor(0xff0000);
                String firstLine = exception.toString().substring(0, 15);
                String secondLine = exception.toString().substring(16, exception.toString().length() - 1);
                AppFlags.graphics.drawString(firstLine, 0, 40, 0);
                AppFlags.graphics.drawString(secondLine, 0, 60, 0);
            }
            // Copy the key counters for this frame, then age them; keys 18 and 19 are cleared after one frame
            for(int i = 0; i < 20; i++)
            {
                // The copy comes after tick(), so tick reads the counters as they stood at the end
                // of the previous frame. Key events that arrive during a frame reach only
                // liveKeyStates.
                keyStates[i] = liveKeyStates[i];
                if(liveKeyStates[i] != 0)
                {
                    // Below -1 resets to 0, and -1 becomes 1 on the next frame. Counts from 0 to
                    // 125 grow by one per frame and stop at 126, so the byte never passes 127.
                    if(liveKeyStates[i] < -1)
                        liveKeyStates[i] = 0;
                    else
                	if(liveKeyStates[i] < 126) {
	                    if(liveKeyStates[i] < 0)
	                        liveKeyStates[i] = (byte)-liveKeyStates[i];
	                    else
	                        liveKeyStates[i]++;
	                    if(i >= 18)
	                        liveKeyStates[i] = 0;
                	}
                }
            }

            // Carries this frame's screenChanged mark into screenEntered for the next frame only.
            screenEntered = screenChanged;
            screenChanged = false;
        }
        // Cleared even when no tick ran.
        AppFlags.redrawPending = false;
    }

    AppFlags()
    {
        // Length 20 must match the loop bound in paint().
        keyStates = new byte[20];
        liveKeyStates = new byte[20];
        // The cursor fields below are set after setScreen, so they override whatever setScreen
        // leaves in them.
        setScreen(1);
        nextScreen = -1;
        resumeScreen = -1;
        loadedLanguage = -1;
        phase = 0;
        AppFlags.needsRedraw = true;
        // Full-screen mode changes the canvas size, so layout code should read the size after
        // construction.
        setFullScreenMode(true);
    }

    protected final void keyPressed(int i) {
        byte b = keyToIndex(i);

        // A slot that is already held (positive) ignores the press. Unmapped keys all share slot
        // 0.
        if (liveKeyStates[b] > 0) return;

        // Every other held key is negated so it reads as released-while-held. The new key is
        // marked -1.
        int j;
        for (j = 0; j < 20; j++) {
            if (liveKeyStates[j] > 0 && b != j) {
                liveKeyStates[j] = (byte) -liveKeyStates[j];
            }
        }
        liveKeyStates[b] = -1;
    }

    protected final void keyRepeated(int i) {}

    protected final void keyReleased(int i) {
        byte b = keyToIndex(i);
        // Only -1 and 0 are cleared. Keys that were negated by a later press keep their value
        // below -1 after release.
        if (liveKeyStates[b] >= -1) {
            liveKeyStates[b] = 0;
        }
    }

    // Maps a device key code to its internal key slot (0 = unmapped)
    private static byte keyToIndex(int i) {
        // Negative device codes fold onto the same cases as positive ones. The largest slot
        // returned is 0x13, which fits the 20-entry key arrays.
        int absCode = Math.abs(i);
        switch (absCode) {
            case KEY_NUM0:  return (byte) 0x01;
            case KEY_NUM1:  return (byte) 0x02;
            case KEY_NUM2:  return (byte) 0x03;
            case KEY_NUM3:  return (byte) 0x04;
            case KEY_NUM4:  return (byte) 0x05;
            case KEY_NUM5:  return (byte) 0x06;
            case KEY_NUM6:  return (byte) 0x07;
            case KEY_NUM7:  return (byte) 0x08;
            case KEY_NUM8:  return (byte) 0x09;
            case KEY_NUM9:  return (byte) 0x0A;
            case KEY_STAR:  return (byte) 0x10;
            case KEY_POUND:  return (byte) 0x11;
            case 1: return (byte) 0x0B;
            case 2: return (byte) 0x0C;
            case 3: return (byte) 0x0D;
            case 4: return (byte) 0x0E;
            case 5: return (byte) 0x0F;
            case 6: return (byte) 0x12;
            case 7: return (byte) 0x13;
            default: break;
        }
        return (byte) 0x00;
    }

    private static void clearKeys() {
        int i;
        for (i = 0; i < 20; i++) {
            keyStates[i] = 0;
            liveKeyStates[i] = 0;
        }
    }

    private static void setScreen(int i) {
        // The previous screen is saved so returnToPreviousScreen can return to it.
        previousScreen = screenId;
        listScrollTop = 0;
        screenId = i;
        phase = 0;
        needsRedraw = true;
        screenChanged = true;
        clearBackground = true;
        screenDrawn = false;
        // Entering screen 14 or 46 resets its cursor, load progress and cached save data and
        // label.
        if (screenId == 14 || screenId == 46) {
            loadRow = 0;
            loadStep = 0;
        }
        backgroundPending = true;
        if (i == 46 || i == 14) {
            modeDescBytes = null;
            modeNameText = null;
        }
        if (screenId == 18) {
            menuDepth = 0;
        }
    }

    /**
     * Unlike setScreen, this keeps the previous screen and clears nothing else.
     */
    private static void resetScreen(int i) {
        screenId = i;
        phase = 0;
        needsRedraw = true;
        screenChanged = true;
    }

    static void setScreenWithNext(int i, int next) {
        setScreen(i);
        // The target is stored so applyPendingScreen can switch to it later. That switch
        // overwrites the saved previous screen.
        nextScreen = next;
    }

    private static void applyPendingScreen() {
        setScreen(nextScreen);
    }

    private static void returnToPreviousScreen() {
        setScreen(previousScreen);
    }

    private static void initGame() {
        completionState = -1;
        PlayerState.data = null;
        slowMotionTimer = 0;
        slowMotion = false;
        raceWon = false;
        raceFinished = true;
        sprites = new Sprite[45];
        fonts = new Sprite[2];
        // Sprite rendering and buildScaledImage share this buffer, so a frame rendered there may
        // hold at most 14000 pixels.
        Sprite.pixelBuffer = scratchPixels = new int[14000];
        raceConfig = new byte[6];
        carPartLevels = new byte[carCount][4];
        carColourChoice = new byte[carCount][3];
        rewardStats = new int[22];
        selection = new int[10];
        dirtyFlags = new boolean[10];
        historyStack = new int[10];
        confirmEnabled = true;
        careerStats = new int[5];
        ownedStats = new int[5];
        languageSetting = -1;
        Assets.initSound(27, 255);
        confirmSoundOn = false;
        sfxEnabled = false;
        musicEnabled = false;
        stageMedals = new byte[7][8];
        objectiveResults = new byte[7][8][2];
        bestScores = new int[7][8];
        // Must come after the arrays above are allocated, because resetProgress writes into
        // raceConfig and carPartLevels.
        resetProgress();
        initialized = true;
    }

    private static void resetProgress() {
        money = 0;
        levelPoints = 0;
        moneySpent = 0;
        stagesWon = 0;
        careerPoints = 0;
        updateLevelIndex();
        raceConfig[4] = -1;
        raceConfig[1] = 0;
        raceConfig[2] = 0;
        raceConfig[0] = 0;
        raceConfig[3] = 0;
        raceConfig[5] = 0;
        gameStarted = false;
        int i;
        for (i = 0; i < carCount; i++) {
            for (int j = 0; j < 4; j++) { carPartLevels[i][j] = 0; }
        }
        for (i = 0; i < partLevels.length; i++) { partLevels[i] = 0; }
        metricUnits = false;
        cheatKeyIndex = 0;
        cheatsEnabled = false;
        playerName = null;
    }

    // Reads the part tables from resource 4; the upper four bits of each part id mark negative stats
    private static void loadPartTables(int flags) {
        int i;

        Assets.selectEntry(4);
        // Index 0 is never read from the resource and stays 0, so stat 0 always scales to 0 in
        // sumPartValues.
        statPercents = new byte[5];
        for (i = 1; i < 5; i++) {
            statPercents[i] = (byte) Assets.readByte();
        }

        partTextBases = new int[4];
        slotCount = new int[4];
        partLevelCounts = new byte[4];
        partIds = new int[4][];
        textTable = new byte[4][];
        partLevelStats = new byte[4][][];

        for (i = 0; i < 4; i++) {
            partTextBases[i] = Assets.readShort();
            slotCount[i] = Assets.readByte();
            partLevelCounts[i] = (byte) Assets.readByte();
            // The count is a single byte and must be at least 1, because entry 0 is always
            // written.
            partIds[i] = new int[partLevelCounts[i]];
            partLevelStats[i] = new byte[partLevelCounts[i]][5];
            textTable[i] = new byte[partLevelCounts[i]];

            // Entry 0 carries only an id. Its stat row stays all zero.
            partIds[i][0] = Assets.readShort();
            int level = 1;
            for (; level < partLevelCounts[i]; level++) {
                int bits = Assets.readShort();
                // For example, bits 0x2ABC gives id 0xABC and a sign mask of 2, so stat 2 is
                // negated.
                partIds[i][level] = bits & 0xFFF;
                textTable[i][level] = (byte) Assets.readByte();
                partLevelStats[i][level][0] = (byte) Assets.readByte();
                int k = bits >> 12;
                bits = Assets.readShort();
                for (int j2 = 1; j2 < 5; j2++) {
                    // Stat j2 is a 4-bit magnitude taken from nibble j2-1 of the second short.
                    partLevelStats[i][level][j2] = (byte) ((bits >> ((j2 - 1) << 2)) & 0xF);
                    if (((k >> (j2 - 1)) & 1) != 0) {
                        partLevelStats[i][level][j2] = (byte) -partLevelStats[i][level][j2];
                    }
                }
            }
        }

        // For each stat, this sums the highest value any part offers in each of the four
        // categories. Entry 0 is all zero, so each maximum is at least 0.
        statTotals = new int[5];
        for (int j3 = 1; j3 < 5; j3++) {
            for (int i2 = 0; i2 < 4; i2++) {
                byte b = partLevelStats[i2][0][j3];
                for (int k = 1; k < (int) partLevelCounts[i2]; ) {
                    if (b < partLevelStats[i2][k][j3]) { b = partLevelStats[i2][k][j3]; }
                    k++;
                }
                statTotals[j3] += b;
            }
        }
    }

    private static void sumPartValues(int[] i, byte[] j) {
        int k;
        for (k = 0; k < 5; k++) { i[k] = 0; }
        for (k = 0; k < 4; k++) {
            for (int l = 0; l < 5; l++) {
                // j[k] selects the part of category k and must be below partLevelCounts[k].
                i[l] += partLevelStats[k][j[k]][l];
            }
        }
        for (k = 0; k < 5; k++) {
            // The result is in 1/4096 units, with statPercents as a percentage. For example, sum 5
            // and statPercents 50 give 5*50<<12/100 = 10240, which is 2.5.
            i[k] = i[k] * statPercents[k] << 12;
            i[k] /= 100;
        }
    }

    private static int applyPartOffset(int i, int j, int[] k) {
        int l = k[j];
        // Stat 3 works in the opposite direction.
        if (j == 3) l = -l;
        // Stat 4 adds (i+l)/4096. The other stats scale i by (1 + l/4096), so i=1000 and l=2048
        // give 1500.
        if (j == 4) i += (i + l) >> 12;
        else        i += i * l >> 12;
        return i;
    }

    // Pre-renders a sprite frame at several scales into RGB images with per-scale offsets
    private static void buildScaledImage(int imageSlot, int spriteIndex, int frame,
                                        int iskeep, int scaleCount, int iskeep2) {
        int[] frameBounds = new int[4];
        sprites[spriteIndex].getFrameBounds(frameBounds, frame, 0, 0, 0);
        int x = frameBounds[0], y = frameBounds[1];
        int frameW = frameBounds[2] - x, frameH = frameBounds[3] - y;

        Image frameImage = Image.createImage(frameW, frameH);
        Graphics frameGraphics = frameImage.getGraphics();
        // Asks the device how it stores magenta, so that background pixels can be recognised after
        // readback.
        int keyColor = frameGraphics.getDisplayColor(16711935) & 16777215;
        frameGraphics.setColor(16711935);
        frameGraphics.fillRect(0, 0, frameW, frameH);

        sprites[spriteIndex].drawFrame(frameGraphics, frame, -x, -y, 0);

        shiftImagePixels(frameImage, scratchPixels, 0, frameW, 0, 0, frameW, frameH);
        System.gc();

        int[] scaledPixels = new int[frameW * frameH];
        byte[] offsets = new byte[scaleCount << 1];
        Image[] images = new Image[scaleCount];

        for (int k = 0; k < scaleCount; k++) {
            // Scale k is (k+1)/scaleCount in 1/4096 units. For example, scaleCount=4 gives 1024, 2048, 3072
            // and 4096, which is 25% to 100%.
            int stepScale = ((k + 1) << 12) / scaleCount;
            int dstW = ((frameW * stepScale) >> 12);
            int dstH = ((frameH * stepScale) >> 12);
            if (dstW < 1) dstW = 1;
            if (dstH < 1) dstH = 1;

            // The x offset rounds down and the y offset rounds up, since negating around the shift
            // turns the floor into a ceiling. Both must fit in a signed byte.
            offsets[(k << 1)]     = (byte) ((frameBounds[0] * stepScale) >> 12);
            offsets[(k << 1) + 1] = (byte) (-((-frameBounds[1] * stepScale) >> 12));

            for (int i = 0; i < dstH; i++) {
                for (int j = 0; j < dstW; j++) {
                    // Nearest-neighbour sampling around the frame centre, clamped to the frame
                    // edges.
                    int sourceX = (((j - (dstW >> 1)) << 12) / stepScale) + (frameW >> 1);
                    int sourceY = (((i - (dstH >> 1)) << 12) / stepScale) + (frameH >> 1);
                    if (sourceX < 0) sourceX = 0;
                    if (sourceX >= frameW) sourceX = frameW - 1;
                    if (sourceY < 0) sourceY = 0;
                    if (sourceY >= frameH) sourceY = frameH - 1;
                    int px = scratchPixels[sourceX + (frameW * sourceY)];
                    // 0x00FF00FF has zero alpha, so key-colour pixels become transparent in the
                    // RGB image.
                    if ((px & 16777215) == keyColor) px = 16711935;
                    scaledPixels[j + (dstW * i)] = px;
                }
            }
            images[k] = Image.createRGBImage(scaledPixels, dstW, dstH, true);
        }

        scaledOffsets[imageSlot] = offsets;
        scaledImages[imageSlot] = images;
        System.gc();
    }

    static int drawScaledImage(int imageSlot, int signScale, int dx, int dy, int flags) {
        Image[] imgs = scaledImages[imageSlot];
        int imageCount = imgs.length;
        // signScale is a fraction in 1/4096 units. With 4 frames, 4096 gives (16384-1)>>12 = 3 and 2048
        // gives imageIndex 1, and 0 imageIndex 0.
        if (signScale > 4096) signScale = 4096;
        int imageIndex = signScale > 0 ? (signScale * imageCount - 1) >> 12 : 0;

        if (imageSlot == 18 || imageSlot == 17) {
            int[] threshold = new int[]{200, 800, 1500, 2000, 4096, 10000};
            // Because signScale is capped at 4096, the two highest bands never match. The && stops
            // threshold[i+1] from being read past the end. A signScale on or below a threshold keeps the
            // proportional imageIndex.
            for (int i = 0; i < threshold.length; i++) {
                if (signScale > threshold[i] && signScale < threshold[i + 1]) {
                    imageIndex = i;
                }
            }
        }

        int offsetIndex = imageIndex << 1;
        byte[] offsets = scaledOffsets[imageSlot];
        int drawX = dx + (int) offsets[offsetIndex];
        int drawY = dy + (int) offsets[offsetIndex + 1];
        Image img = imgs[imageIndex];
        Sprite.drawRegion(graphics, img, 0, 0, img.getWidth(), img.getHeight(), Sprite.transforms[flags], drawX, drawY, 0);
        return imageIndex;
    }

    private static void clipAndDraw(int x, int y, int w, int h) {
        int clipEndX = graphics.getClipX() + graphics.getClipWidth();
        int clipEndY = graphics.getClipY() + graphics.getClipHeight();
        // A rectangle entirely outside the current clip draws nothing. Otherwise it is trimmed to
        // the clip on each side.
        if (x >= clipEndX || x + w < graphics.getClipX() || y >= clipEndY || y + h < graphics.getClipY()) {
            return;
        }
        if (x < graphics.getClipX()) { w -= graphics.getClipX() - x; x += graphics.getClipX() - x; }
        if (x + w >= clipEndX) w -= (x + w) - clipEndX;
        if (y < graphics.getClipY()) { h -= graphics.getClipY() - y; y += graphics.getClipY() - y; }
        if (y + h >= clipEndY) h -= (y + h) - clipEndY;
        Sprite.fillRect(graphics, x, y, w, h);
    }

    static void drawFilledTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Sprite.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    // Returns the index at which the text starting at x has to break to fit into width
    private static int findLineBreak(String s, int d, int lineStart, int width) {
        int i = lineStart;
        int endIndex = s.length();
        int lineWidth = 0;
        int inWord  = 1;
        int breakAt = lineStart;
        int wordStart = lineStart;

        while (lineWidth < width) {
            if (i == endIndex || s.charAt(i) == '\n') {
                if (inWord != 0) {
                    fonts[d].measureSubstring(s, wordStart, i);
                    lineWidth += Sprite.lastTextWidth;
                }
                if (lineWidth < width || breakAt == lineStart) { breakAt = i; }
                return breakAt;
            } else if (inWord != 0) {
                if (s.charAt(i) == ' ') {
                    fonts[d].measureSubstring(s, wordStart, i);
                    if ((lineWidth += Sprite.lastTextWidth) >= width) {
                        if (breakAt == lineStart) { breakAt = i; }
                        return breakAt;
                    }
                    breakAt = i;
                    inWord  = 0;
                } else {
                    i++;
                }
            } else {
                if (s.charAt(i) == ' ') {
                    lineWidth += fonts[d].metrics[3];
                    i++;
                } else {
                    inWord  = 1;
                    wordStart = i;
                }
            }
        }

        return breakAt;
    }

    private static byte[] wrapUtf8(byte[] b, int d, int width) {
        byte[] bs = null;
        try {
            String str = new String(b, "UTF-8");
            str = wrapText(str, d, width);
            bs = str.getBytes("UTF-8");
            return bs;
        } catch (Exception ex) {
            // Any decoding or wrapping failure returns null.
            return null;
        }
    }

    private static String wrapText(String input, int d, int width) {
        // Breaks replace the character at the break position with '\n' via substring(end + 1), so
        // string length is preserved.
        String str = input.toUpperCase();
        int len = str.length();
        int lineStart = 0;
        lineCount = 0;
        String ret = new String(str);

        while (!(lineStart >= len)) {
            int end = findLineBreak(str, d, lineStart, width);
            // When no break advances, the rest of the text becomes one line. This avoids an
            // endless loop.
            if (end == lineStart && str.charAt(end) != '\n') { end = len; }
            if (end < len) {
                ret = new StringBuffer().append(ret.substring(0, end)).append('\n').append(ret.substring(end + 1)).toString();
            }
            lineStart = end + 1;
            lineCount++;
        }

        return ret;
    }

    private static String wrapTextLines(String input, int d, int width) {
        int lineStart = 0;
        int len = input.length();
        lineCount = 0;
        String ret = new String(input);

        while (!(lineStart >= len)) {
            // Same as wrapText without upper-casing, always with font 1 at width 202.
            int end = findLineBreak(input, 1, lineStart, 202);
            if (end == lineStart && input.charAt(end) != '\n') { end = len; }
            if (end < len) {
                ret = new StringBuffer().append(ret.substring(0, end)).append('\n').append(ret.substring(end + 1)).toString();
            }
            lineStart = end + 1;
            lineCount++;
        }

        return ret;
    }

    final static void drawTextId(int id, int d, int x, int y, int anchor) {
        fonts[d].drawString(graphics, Assets.getText(id), x, y, anchor, false);
    }

    private static void drawTextIdFlagged(int id, int d, int x, int y, int anchor, boolean w) {
        fonts[d].drawString(graphics, Assets.getText(id), x, y, anchor, false);
    }

    private static void drawStringAt(String s, int d, int x, int y, int anchor) {
        fonts[d].drawString(graphics, s, x, y, anchor, false);
    }

    private static void drawStringFlagged(String s, int d, int x, int y, int anchor, boolean w) {
        fonts[d].drawString(graphics, s, x, y, anchor, w);
    }

    private static void drawUtf8At(byte[] b, int d, int x, int y, int anchor) {
        try {
            String str = new String(b, "UTF-8");
            fonts[d].drawString(graphics, str, 120, y, anchor, false);
        } catch (Exception all) {}
    }

    private static int drawUtf8Lines(byte[] b, int d, int x, int y, int anchor) {
        try {
            String str = new String(b, "UTF-8");
            // Returns the drawText result, or 0 if decoding fails.
            return fonts[d].drawText(graphics, str, 120, y, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int drawTextLines(String s, int d, int x, int y, int anchor) {
        return fonts[d].drawText(graphics, s, x, y, anchor);
    }

    // Draws a text box whose content scrolls upwards when it does not fit into its height
    private static void drawScrollingText(String text, int x, int y, int areaHeight, int areaWidth) {
        Sprite.setClip(graphics, x - 5, y - 5, areaWidth + 5, areaHeight);
        // Text is drawn before the fit check, shifted up by the current scroll offset textScrollOffset.
        drawTextLines(wrapText(text, 0, 232), 0, 120, y + 1 - textScrollOffset, Graphics.TOP | Graphics.HCENTER);
        int lines = lineCount;
        int sy = fonts[0].metrics[2];
        // areaHeight is compared against the total height of the wrapped lines. Text that fits stays
        // unscrolled.
        if (areaHeight >= lines * (sy + fonts[0].metrics[1])) {
            textScrollOffset = 0;
            return;
        }
        // Waits 21 calls before scrolling starts. This counter is never reset here.
        if (textScrollDelay <= 20) {
            textScrollDelay++;
            return;
        }
        if (textScrollDelay > 20 && textScrollOffset <= (areaHeight >> 1) + lines * sy) {
            textScrollOffset++;
            return;
        }
        // After scrolling past half the box plus the text height, the offset restarts at -areaHeight so the
        // text re-enters from below.
        if (textScrollOffset > (areaHeight >> 1) + lines * sy) {
            textScrollOffset = -areaHeight;
        }
    }

    // Draws a single line clipped to the given area, scrolling it sideways when it is too wide
    private static void drawScrollingLine(String s, int x, int y, int w, int lineHeight, int der, int uw) {
        Sprite.setClip(graphics, x, y - (lineHeight >> 1), w, lineHeight);
        int digitWidth = fonts[0].charWidth(0);
        // Width is estimated from the width of character 0 times the length.
        int q = s.length() * digitWidth;
        if (q > w) {
            int textY = y;
            // Text that is too wide moves one pixel left per call, starting at the right edge of
            // the area.
            marqueeOffset--;
            fonts[0].drawString(graphics, s, x + w + marqueeOffset, textY, Graphics.VCENTER | Graphics.LEFT, false);
        } else {
            fonts[0].drawString(graphics, s, x, y, Graphics.VCENTER | Graphics.LEFT, false);
        }
        // The offset is shared and resets once the text is well past the left edge.
        if (x + marqueeOffset + q + 100 < 0) { marqueeOffset = 0; }
        // Restores the clip to the full 240x320 screen.
        Sprite.setClip(graphics, 0, 0, 240, 320);
    }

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
        buf[1] = (byte) languageSetting;
        buf[2] = (byte) (metricUnits ? 1 : 0);
        buf[5] = (byte) cursorX;
        buf[3] = (byte) (sfxEnabled ? 1 : 0);
        buf[4] = (byte) (musicEnabled ? 1 : 0);
        buf[SaveLayout.TUTORIAL_OFFERED] = (byte) (tutorialOffered ? 1 : 0);
        buf[SaveLayout.GAME_STARTED] = (byte) (gameStarted ? 1 : 0);
        buf[6] = (byte) (initialized ? 1 : 0);

        // stageMedals
        for (int i = 0; i < stageMedals.length; i++) {
            // Each stageMedals row takes 8 bytes from offset 7, so row 2 starts at 7 + 16 = 23.
            System.arraycopy(stageMedals[i], 0, buf, 7 + (i << 3), 8);
        }
        // objectiveResults
        for (int i = 0; i < objectiveResults.length; i++) {
            for (int j = 0; j < objectiveResults[i].length; j++) {
                // With two-byte entries, row i starts at 63 + i*len*2. For example, with 8 entries
                // per row, row 1 entry 3 lands at 63 + 16 + 6 = 85.
                System.arraycopy(objectiveResults[i][j], 0, buf, 63 + (i * (objectiveResults[i].length << 1) + j * objectiveResults[i][j].length), 2);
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
        // carPartLevels (owned part levels)
        for (int i = 0; i < carCount; i++) {
            System.arraycopy(carPartLevels[i], 0, buf, 399 + (i << 2), 4);
        }
        // upgradeUnlocks (unlock states)
        for (int i = 0; i < carCount; i++) {
            for (int j = 0; j < 4; j++) {
                // Each car takes 16 bytes, four groups of 4, so car 2 group 1 starts at
                // UPGRADE_UNLOCKS + 4 + 32.
                System.arraycopy(upgradeUnlocks[i][j], 0, buf, SaveLayout.UPGRADE_UNLOCKS + (j << 2) + (i << 2 << 2), 4);
            }
        }
        // eventStates
        for (int i = 0; i < eventStates.length; i++) {
            System.arraycopy(eventStates[i], 0, buf, SaveLayout.EVENT_UNLOCKS + i * eventStates[i].length, eventStates[i].length);
        }
        // carStates
        System.arraycopy(carStates, 0, buf, SaveLayout.CAR_STATES, SaveLayout.CAR_STATES_LENGTH);

        // levelPoints/money/moneySpent/stagesWon simple ints (big-endian)
        buf[SaveLayout.LEVEL_POINTS] = (byte) (levelPoints >> 24);
        buf[SaveLayout.LEVEL_POINTS + 1] = (byte) (levelPoints >>> 16);
        buf[SaveLayout.LEVEL_POINTS + 2] = (byte) (levelPoints >>> 8);
        buf[SaveLayout.LEVEL_POINTS + 3] = (byte) (levelPoints);

        buf[SaveLayout.MONEY] = (byte) (money >> 24);
        buf[SaveLayout.MONEY + 1] = (byte) (money >>> 16);
        buf[SaveLayout.MONEY + 2] = (byte) (money >>> 8);
        buf[SaveLayout.MONEY + 3] = (byte) (money);

        buf[SaveLayout.MONEY_SPENT] = (byte) (moneySpent >> 24);
        buf[SaveLayout.MONEY_SPENT + 1] = (byte) (moneySpent >>> 16);
        buf[SaveLayout.MONEY_SPENT + 2] = (byte) (moneySpent >>> 8);
        buf[SaveLayout.MONEY_SPENT + 3] = (byte) (moneySpent);

        buf[SaveLayout.EVENTS_WON] = (byte) (stagesWon >> 24);
        buf[SaveLayout.EVENTS_WON + 1] = (byte) (stagesWon >>> 16);
        buf[SaveLayout.EVENTS_WON + 2] = (byte) (stagesWon >>> 8);
        buf[SaveLayout.EVENTS_WON + 3] = (byte) (stagesWon);

        // playerName: length byte followed by the characters
        if (playerName != null && playerName.length() > 0) {
            buf[SaveLayout.PLAYER_NAME] = (byte) playerName.length();
            // Copies length() bytes of the default-encoding bytes after a one-byte length. A null
            // or empty text leaves the length byte at 0, which reads back as an empty string. The
            // length is read back as a signed byte, so it has to stay below 128.
            System.arraycopy(playerName.getBytes(), 0, buf, SaveLayout.PLAYER_NAME + 1, playerName.length());
        }

        // raceConfig (small)
        System.arraycopy(raceConfig, 0, buf, SaveLayout.RACE_CONFIG, 6);
        // partLevels
        System.arraycopy(partLevels, 0, buf, SaveLayout.UPGRADE_LEVELS, 4);
        // challengeStates
        for (int i = 0; i < challengeStates.length; i++) {
            System.arraycopy(challengeStates[i], 0, buf, SaveLayout.CHALLENGE_UNLOCKS + i * challengeStates[i].length, challengeStates[i].length);
        }
        buf[SaveLayout.PROGRESS_MILESTONE] = (byte) completionState;
        buf[SaveLayout.BONUS_SCREEN_SHOWN] = completionShown;
        for (int i = 0; i < carCount; i++) {
            buf[SaveLayout.COLOURS + i] = carColourChoice[i][0];
        }

        // save
        try {
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buf, 0, buf.length);
                return true;
            } else {
                // The state is reset only after buf has been filled, so the first record created
                // holds the values from before this reset.
                setProfileDefaults();
                rs.addRecord(buf, 0, buf.length);
                return false;
            }
        } finally {
            rs.closeRecordStore();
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
        rs.closeRecordStore();

        // A length check catches records written with a different layout before any offset is
        // trusted.
        if (buf == null || buf.length != SaveLayout.RECORD_SIZE) { // fallback defaults
            setProfileDefaults();
            saveState();
            return false;
        }

        if (buf[0] == 1) {
            languageSetting = buf[1];
            metricUnits = buf[2] != 0;
            sfxEnabled = buf[3] != 0;
            musicEnabled = buf[4] != 0;
            tutorialOffered = buf[SaveLayout.TUTORIAL_OFFERED] != 0;
            gameStarted = buf[SaveLayout.GAME_STARTED] != 0;

            soundEnabled = (sfxEnabled || musicEnabled) ? true : !sfxEnabled && !musicEnabled ? true:false;
            cursorX = buf[5];
            initialized = buf[6] != 0;

            for (int i = 0; i < stageMedals.length; i++) {
                System.arraycopy(buf, 7 + (i << 3), stageMedals[i], 0, 8);
            }
            // objectiveResults
            for (int i = 0; i < objectiveResults.length; i++) {
                for (int j = 0; j < objectiveResults[i].length; j++) {
                    System.arraycopy(buf, 63 + (i * (objectiveResults[i].length << 1) + j * objectiveResults[i][j].length), objectiveResults[i][j], 0, 2);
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
            // carPartLevels
            for (int i = 0; i < carCount; i++) {
                System.arraycopy(buf, 399 + (i << 2), carPartLevels[i], 0, 4);
            }
            // upgradeUnlocks
            for (int i = 0; i < carCount; i++) {
                for (int j = 0; j < 4; j++) {
                    System.arraycopy(buf, SaveLayout.UPGRADE_UNLOCKS + (j << 2) + (i << 2 << 2), upgradeUnlocks[i][j], 0, 4);
                }
            }
            // eventStates / challengeStates / carStates
            for (int i = 0; i < eventStates.length; i++) {
                System.arraycopy(buf, SaveLayout.EVENT_UNLOCKS + i * eventStates[i].length, eventStates[i], 0, eventStates[i].length);
            }
            for (int i = 0; i < challengeStates.length; i++) {
                System.arraycopy(buf, SaveLayout.CHALLENGE_UNLOCKS + i * challengeStates[i].length, challengeStates[i], 0, challengeStates[i].length);
            }
            System.arraycopy(buf, SaveLayout.CAR_STATES, carStates, 0, SaveLayout.CAR_STATES_LENGTH);
            // simple ints
            levelPoints = (buf[SaveLayout.LEVEL_POINTS] & 0xFF) << 24 | (buf[SaveLayout.LEVEL_POINTS + 1] & 0xFF) << 16
                    | (buf[SaveLayout.LEVEL_POINTS + 2] & 0xFF) << 8 | (buf[SaveLayout.LEVEL_POINTS + 3] & 0xFF);
            money = (buf[SaveLayout.MONEY] & 0xFF) << 24 | (buf[SaveLayout.MONEY + 1] & 0xFF) << 16
                    | (buf[SaveLayout.MONEY + 2] & 0xFF) << 8 | (buf[SaveLayout.MONEY + 3] & 0xFF);
            moneySpent = (buf[SaveLayout.MONEY_SPENT] & 0xFF) << 24 | (buf[SaveLayout.MONEY_SPENT + 1] & 0xFF) << 16
                    | (buf[SaveLayout.MONEY_SPENT + 2] & 0xFF) << 8 | (buf[SaveLayout.MONEY_SPENT + 3] & 0xFF);
            stagesWon = (buf[SaveLayout.EVENTS_WON] & 0xFF) << 24 | (buf[SaveLayout.EVENTS_WON + 1] & 0xFF) << 16
                    | (buf[SaveLayout.EVENTS_WON + 2] & 0xFF) << 8 | (buf[SaveLayout.EVENTS_WON + 3] & 0xFF);
            // partLevels
            System.arraycopy(buf, SaveLayout.UPGRADE_LEVELS, partLevels, 0, 4);
            // playerName
            {
                byte len = buf[SaveLayout.PLAYER_NAME];
                byte[] nameBytes = new byte[len];
                System.arraycopy(buf, SaveLayout.PLAYER_NAME + 1, nameBytes, 0, len);
                playerName = new String(nameBytes);
            }
            // raceConfig
            System.arraycopy(buf, SaveLayout.RACE_CONFIG, raceConfig, 0, 6);
            completionState = buf[SaveLayout.PROGRESS_MILESTONE];
            completionShown = buf[SaveLayout.BONUS_SCREEN_SHOWN];
            for (int i = 0; i < carCount; i++) {
                carColourChoice[i][0] = buf[SaveLayout.COLOURS + i];
            }

            // This has to run after raceConfig has been copied out of the record.
            currentLevel = raceConfig[1];
            // sum up careerPoints from the stored results
            for (int i = 0; i < stageMedals.length; i++) {
                for (int j = 0; j < stageMedals[i].length; j++) {
                    if (stageMedals[i][j] != -1) careerPoints += (3 - stageMedals[i][j]);
                    for (int k = 0; k < 2; k++) {
                        if (objectiveResults[i][j][k] > 0) careerPoints += objectiveResults[i][j][k];
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets the defaults for a fresh profile. The value -1 marks an unset slot in stageMedals,
     * bestScores and objectiveResults.
     */
    private static void setProfileDefaults() {
        completionState          = -1;
        levelPoints            = 0;
        stagesWon         = 0;
        scoreLevel             = 1;
        money           = 0;
        moneySpent        = 0;
        currentEvent          = 0;
        currentLevel          = 0;
        useEventRecords     = true;
        tutorialOffered                   = false;
        gameStarted             = false;

        // Clear block bests and slots
        for (int i = 0; i < stageMedals.length; i++) {
            for (int j = 0; j < stageMedals[i].length; j++) {
                stageMedals[i][j]      = -1;
                bestScores[i][j]      = -1;
                objectiveResults[i][j][0] = -1;
                objectiveResults[i][j][1] = -1;
            }
        }
        for (int i = 0; i < challengeStates.length; i++) {
            for (int j = 0; j < challengeStates[i].length; j++) {
                challengeStates[i][j] = 0;
            }
        }

        for (int i = 0; i < carStates.length; i++) {
            // Each car's starting state comes from column 5 of its carTable row.
            carStates[i] = (byte) carTable[i][5];
        }

        for (int i = 0; i < eventStates.length; i++) {
            for (int j = 0; j < eventStates[i].length; j++) {
                // Only the first three events of row 0 start out unlocked.
                if (j < 3 && i == 0) eventStates[i][j] = (byte) 1;
                else eventStates[i][j] = 0;
            }
        }

        for (int it = 0; it < carCount; it++) {
            for (int i = 0; i < upgradeUnlocks[it].length; i++) {
                for (int j = 0; j < upgradeUnlocks[it][i].length; j++) {
                    upgradeUnlocks[it][i][j] = 0;
                }
            }
        }
        eventStates[0][0] = 1;
        challengeStates[0][0] = 1;
        // These marks must come after upgradeUnlocks is cleared, or the loop above would wipe them.
        unlockChallenge(1, 0);
        unlockChallenge(2, 0);
    }

    /**
     * The crashed flag makes this run once; later calls do nothing until crashed is cleared
     * elsewhere.
     */
    static void startCrash() {
        if (crashed) return;
        try {
            // A failure in the Assets check or trigger is swallowed so the reset below still runs.
            if ((!Assets.isSoundPlaying(0) || Assets.currentSound >= 8 && Assets.currentSound != 14 && Assets.currentSound != 15
                    && Assets.currentSound != 17 && Assets.currentSound != 16) && sfxEnabled) {
                Assets.playSound(26, 0, 1);
            }
        } catch (Throwable t) {}
        // player.lateral is saved before onCrash changes the player state.
        cameraLateral = player.lateral;
        crashed = true;
        crashTimer = 14336;
        PlayerState.onCrash();
        player.gear = 1;
        PlayerState.throttle = 0;
        setScreen(54);
        if (gameMode == 6) {
            chaseState++;
        }
    }

    // Books the reward of a race event, with immediate racing consequences
    static void awardEventReward(int t, int meterGain, int energyGain, int amountStat, int countStat, boolean addsCombo) {
        if (t != 0 && t != 1 && t != 2 && t != 0xF) {
            cleanTimerReset = true;
        }
        int amount = bonusAmounts[t];

        if (!isTutorial) {
            bonusMeter += meterGain;
        }

        if (!isTutorial || tutorialStep >= 27) {
            // Scaled by energyRate/4096. For example, energyGain 74 with energyRate 2048 adds 37. In the
            // tutorial this only happens once tutorialStep is 27 or more.
            boostEnergy += energyGain * energyRate >> 12;
        }
        if (boostEnergy > 4096) boostEnergy = 4096;

        // UI indicators for effects
        eventFlags |= 0x80000;

        if (gameMode != 4 && !isTutorial) {
            eventFlags |= 0x4;
        }

        if (addsCombo) {
            // Permanent hits add to comboPoints and restart the flash. Other hits only raise flag
            // 0x40.
            comboPoints += amount;
            comboHits++;
            comboDelay = 0x2000;
        } else {
            eventFlags |= 0x40;
        }

        raceEarnings += amount;

        rewardStats[amountStat] += amount;        // primary slot
        // A negative countStat means there is no secondary slot.
        if (countStat >= 0) rewardStats[countStat]++;  // secondary slot
    }

    /**
     * Each call overwrites the previous banner, because bannerSlot wraps straight back to 0.
     */
    static void enqueueEvent(int evType, boolean noMsg) { // produce banner
        eventTypes[bannerSlot] = evType;
        // 0x1000 equals the 4096 used as the full span in drawFloatingTexts.
        eventTimers[bannerSlot] = 0x1000;
        eventDone[bannerSlot] = false;

        // only a single banner slot is in use
        if (++bannerSlot == 1) bannerSlot = 0;
    }

    static void drawFloatingTexts(int screenX, int baseY) {
        for (int i = 0; i < 1; i++) {
            final int n;
            // Skips the slot once its timer reaches 0, unless crashed is set. The timer can go
            // below zero because timeStep is subtracted unchecked.
            if (!(eventTimers[n = 0] > 0 || crashed)) continue;

            // the text rises by up to 30 pixels while its timer runs out
            int offset = ((4096 - eventTimers[n]) * 30) / 4096;
            Sprite sprite = fonts[n];
            sprite.setPalette(0);
            // Since type 16 is excluded, only type 5 shows this text.
            if (player.countdownActive && (eventTypes[n] == 5 || eventTypes[n] == 16) && gameMode == 5 && eventTypes[n] != 16) {
                drawStringAt("+ 10 sec", 0, screenX, baseY - offset, Graphics.HCENTER | Graphics.TOP);
            } else if (!crashed && eventTypes[n] == 16) {
                drawTextId(97, 0, screenX, baseY - offset, Graphics.HCENTER | Graphics.TOP);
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
                    earningsRows[3][1] += bonusAmounts[1];
                    awardEventReward(1, 3, 74, 11, 12, false);
                    earningsRows[5][1] += bonusAmounts[2];
                    awardEventReward(2, 3, 74, 11, 12, false);
                    if (PlayerState.bonusUnlocked) {
                        earningsRows[4][1] += bonusAmounts[15];
                        awardEventReward(15, 3, 74, 11, 12, false);
                    }
                }
                break;

            case 4:
                earningsRows[6][1] += bonusAmounts[0];
                awardEventReward(0, 1, 16, 9, 10, false);
                break;

            case 6:
                earningsRows[2][1] += bonusAmounts[3];
                awardEventReward(3, 2, 74, 3, 4, false);
                break;

            case 7:
            case 0xC:
                earningsRows[7][1] += bonusAmounts[4];
                awardEventReward(4, 5, 74, 3, 4, false);
                break;

            case 8:
            case 0xA:
            case 0xE:
                earningsRows[2][1] += bonusAmounts[3];
                awardEventReward(3, 5, 74, 3, 4, true);
                break;

            case 0xB:
                earningsRows[2][1] += bonusAmounts[3];
                awardEventReward(3, 5, 74, 3, 4, true);
                break;

            case 0xD:
                earningsRows[2][1] += bonusAmounts[3];
                awardEventReward(3, 5, 74, 3, 4, true);
                break;

            case 0xF:
                // Returns early, so the caps and reward check at the end are skipped for rank 2
                // and above.
                if (player.rank >= 2) {
                    return;
                }
                fuel = segmentCount - player.elapsed + rivalSpawnGap;
                // Scales the tick difference by 1024/100. For example, 500 ticks give 500 * 1024 /
                // 100 = 5120.
                fuel = (fuel << 10) / 100;
                break;

            case 20:
                finalPhase = true; // mark final phase
                // falls through
            case 0x10:
                eventTextId = 92;
                earningsRows[1][1] += bonusAmounts[5];
                awardEventReward(5, 15, 236, 1, 2, true);
                break;

            case 0x11:
                eventTextId = 86;
                earningsRows[1][1] += bonusAmounts[5];
                awardEventReward(5, 20, 256, 1, 2, true);
                break;

            case 0x12:
                eventTextId = 93;
                earningsRows[1][1] += bonusAmounts[5];
                awardEventReward(5, 20, 256, 1, 2, true);
                break;

            case 0x13:
                earningsRows[1][1] += bonusAmounts[5];
                awardEventReward(5, 15, 128, 1, 2, true);
                break;

            default:
                break;
        }

        if (bonusMeter > 250) {
            bonusMeter = 250;
        }
        if (boostEnergy > 4096) {
            boostEnergy = 4096;
        }
        // A running reward timer is restarted only when ev + 75 reaches eventTextId. 0x80 is set
        // when one was still active. Mode 4 never gets the reward.
        if ((bonusTicks <= 0 || ev + 75 >= eventTextId) && gameMode != 4) {
            if (bonusTicks > 0)
                eventFlags |= 0x80;
            eventFlags |= 0x1;
            bonusTicks = 0x4000;
        }
    }

    static void startSlowMotion() {
        slowMotionTimer = 0x3000;
        slowMotion = true;
    }

    static void onPlayerHit(PlayerState car, int hitKind) {
        if (hitKind == 0) {
            if (gameMode == 3) {
                if (car.type == 3) {
                    takedownCount++;
                } else if (car.type == 1) {
                    takedownCount++;
                }
            }
            if (car.type == 3) {
                onEvent(0x11);
                return;
            }
            if (car.type == 1) {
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
            if (car.type == 2) {
                onEvent(7);
                return;
            }
            if (car.type == 1) {
                if (gameMode == 5) {
                    enqueueEvent(0x10, false);
                    player.timeLeft += 10000;
                }
                if (hitKind == 3) {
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
            if (car.type == 3) {
                onEvent(0x0B);
            }
        }
    }

    /**
     * Reads the level entry as one sequential stream, so fields must be read in exactly the file
     * order. Any exception is swallowed, leaving best partly filled. Returns -1 if reading fails
     * before the key byte is read.
     */
    private static int loadCarRecord(int recordEntry, PlayerState car) {
        int keyIndex = -1;
        try {
            Assets.openPack("/6");
            Assets.selectEntry(recordEntry);
            car.setPosition(0, 0, 0, 0);

            keyIndex = Assets.readByte();
            Assets.readByte();

            car.size = Assets.readShort() << 12;
            car.weight = Assets.scale(Assets.readShort(), 8);
            int rawSpeed = 0;
            for (int i = 0; i < 4; i++) {
                rawSpeed = Assets.readShort();
                // Multiplies by 10/36 in 4096 fixed point, so 36 gives 10 << 12 = 40960. Values up
                // to 32767 fit in an int without overflow.
                car.gearSpeeds[i] = (rawSpeed << 12) * 10 / 36;
            }
            int stepCount = Assets.readByte();
            // Slot 0 is always zero, so there are stepCount + 1 steps.
            car.speedSteps = new int[stepCount + 1];
            car.speedSteps[0] = 0;
            for (int j = 0; j < stepCount; j++) {
                rawSpeed = Assets.readShort();
                car.speedSteps[j + 1] = (rawSpeed << 12) * 10 / 36;
            }

            car.stats = new short[12];
            // A byte of 100 gives (1000 << 12) / 1000 = 4096.
            int maxSpeed = (Assets.readByte() * 10 << 12) / 1000;
            car.stats[0] = (short) maxSpeed;
            int maxNitrous = (Assets.readByte() * 10 << 12) / 1000;
            car.stats[1] = (short) maxNitrous;

            car.stats[2] = (short) (Assets.readByte() * 100);
            car.health = car.stats[2];
            car.stats[4] = (short) Assets.readByte();
            car.stats[5] = (short) Assets.readByte();
            car.stats[6] = (short) Assets.readByte();
            car.stats[7] = (short) Assets.readByte();
            car.stats[8] = (short) Assets.readByte();
            car.stats[9] = (short) (Assets.readByte() * 10);
            car.stats[10] = (short) Assets.readByte();
            car.stats[11] = (short) Assets.readByte();
            if (car.type == 0) {
                PlayerState.carRecordLists = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int listLength = Assets.readByte();
                    PlayerState.carRecordLists[i] = new byte[listLength * 3];
                    if (listLength > 0) {
                        Assets.read(PlayerState.carRecordLists[i], 0, listLength * 3);
                    }
                }
            } else {
                // other cars skip the track data
                for (int i = 0; i < 6; i++) {
                    // Must consume the same bytes as the read branch so that colorIndex is read
                    // from the right position.
                    Assets.skip(Assets.readByte() * 3);
                }
            }
            if (car.type == 0 && raceConfig[4] == 0)
                applyEventBonus();
            car.colorIndex = (byte) Assets.readByte();
        } catch (Exception e) {
        }

        return keyIndex;
    }

    private static void initFontTables() {
        // fontCharCodes entries are used as indices, so each must be below 8365.
        fontCharMap = new short[8365];
        fontMetrics = new short[2][4];
        try {
            int n = fontCharCodes.length;
            int i = 0;
            for (; i < fontCharMap.length; i++) {
                fontCharMap[i] = 0;
            }

            for (i = 0; i < n; i++) {
                // The index is stored through a byte cast, so key positions above 127 come out
                // negative.
                fontCharMap[fontCharCodes[i]] = (byte) i;
            }
            // Set after the loop, so it overrides any fontCharCodes entry for 187.
            fontCharMap[187] = 25;

            for (i = 0; i < 2; i++) {
                // An exception here leaves the remaining fontMetrics at zero.
                Assets.selectEntry(i + 1);
                for (int j = 0; j < 4; j++)
                    fontMetrics[i][j] = (short) Assets.readShort();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each slot is created only once, and later calls are ignored. initFontTables must run first,
     * because charMap and metrics come from its tables. Only slots 0 and 1 have metrics.
     */
    private static void loadFont(int id, int fontSlot) {
        if (fonts[fontSlot] != null)
            return;
        fonts[fontSlot] = new Sprite();
        fonts[fontSlot].load(Assets.readBlock(id), 0, 0, -1);
        fonts[fontSlot].charMap = fontCharMap;
        fonts[fontSlot].buildCache(0, 0, -1, -1);
        fonts[fontSlot].buildCache(2, 0, -1, -1);
        fonts[fontSlot].buildCache(1, 0, -1, -1);
        fonts[fontSlot].buildCache(3, 0, -1, -1);
        fonts[fontSlot].metrics = fontMetrics[fontSlot];
    }

    /**
     * Reads level id from "/2" into the static fields; index picks which leading entry becomes
     * segmentDecor. The reads follow the file layout, so every read, discarded ones included, must
     * stay in order.
     */
    private static void loadLevel(int id, int index)
    {
        try
        {
            Assets.openPack("/2");
            Assets.selectEntry(id);
            int decorListCount = Assets.readByte();
            for (int i = 0; i < decorListCount; ++i)
            {
                int blockCount = Assets.readByte();
                Assets.skip(blockCount * 5);
                int decorLength = Assets.readShort();
                // Only the entry at index is kept; the others are skipped at two bytes per short.
                // The kept table must hold at least segmentCount values, because the segment loop
                // below indexes it up to segmentCount - 1.
                if (i == index)
                {
                    segmentDecor = new short[decorLength];
                    for (int j = 0; j < decorLength; ++j)
                        segmentDecor[j] = (short) Assets.readShort();
                }
                else
                    Assets.skip(decorLength << 1);

            }
            lapFlags = new int[7];
            lapFlags[0] = Assets.readByte();
            lapFlags[1] = Assets.readByte();
            extraBackdropBaseY = 0 + Assets.readByte();
            backdropBaseY = 0 + Assets.readByte();
            extraBackdropParallax = Assets.readByte();
            backdropParallax = Assets.readByte();
            // The three bytes are packed as opaque RGB, so 0x12, 0x34, 0x56 become 0xff123456.
            hudColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            // These three bytes are read and dropped to keep the later fields aligned.
            Assets.readByte();
            Assets.readByte();
            Assets.readByte();
            colorB = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            groundFogColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            fogColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            fogStart = Assets.readShort();
            lapFlags[2] = Assets.readByte();
            lapFlags[3] = Assets.readByte();
            lapFlags[4] = Assets.readShort();
            lapFlags[5] = Assets.readShort();
            lapFlags[6] = Assets.readShort();
            groundColorEven = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            groundColorOdd = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            Assets.readByte();
            Assets.readByte();
            Assets.readByte();
            roadWidth = Assets.readShort();
            height = Assets.readShort();
            leftLineColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            rightLineColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            // high nibble (3 bits): number of flag bits, low nibble: flag mask
            byte laneBits = (byte) Assets.readByte();
            laneCount = (byte) ((laneBits & 0x70) >> 4);
            laneMask = laneBits & 0xf;
            // laneCount must not be 0, or the division throws and the catch ends the load. With
            // roadWidth 300 and 3 bits, laneWidth is 200 and firstLaneX is -300 + 100 = -200, so
            // the lanes sit at -200, 0 and 200.
            laneWidth = (roadWidth << 1) / laneCount;
            firstLaneX = -(laneWidth * laneCount) / 2 + laneWidth / 2;
            // Counts the set bits of laneMask among its low laneCount bits. Mask 0b0101 with 3 bits
            // gives 2.
            maskedLaneCount = 0;
            for (int j = 0; j < laneCount; ++j)
                if ((laneMask >> j & 0x1) == 1)
                    ++maskedLaneCount;

            backgroundColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorJ = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            Assets.readByte();
            firstUnusedColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            secondUnusedColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            tunnelColorEven = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            tunnelColorOdd = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            tunnelEntryColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            tunnelHeight = Assets.readShort();
            tunnelLintelHeight = Assets.readShort();
            tunnelWallWidth = Assets.readShort();
            wallColorEven = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            wallColorOdd = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            buildingGap = Assets.readShort();
            buildingFrontShade = Assets.readByte();
            buildingLeftShade = Assets.readByte();
            buildingRightLight = Assets.readByte();
            buildingCount = Assets.readByte();
            // With no entries the three building arrays are null, so their readers must test for
            // null.
            if (buildingCount != 0)
            {
                buildingColors = new int[buildingCount];
                buildingWidths = new short[buildingCount];
                buildingHeights = new short[buildingCount];
                for (int i = 0; i < buildingCount; ++i)
                {
                    buildingColors[i] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                    buildingWidths[i] = (short) Assets.readShort();
                    buildingHeights[i] = (short) Assets.readShort();
                }
            }
            else
            {
                buildingColors = null;
                buildingWidths = null;
                buildingHeights = null;
            }
            int signKindCount = Assets.readShort();
            // With signKindCount 0, the id, extra and position arrays keep whatever an earlier load left
            // in them.
            if (signKindCount > 0)
            {
                signHeights = new int[signKindCount];
                extras = new int[signKindCount];
                signSprites = new short[signKindCount][];
                itemPos = new short[signKindCount][];
                for (int i = 0; i < signKindCount; ++i)
                {
                    // 255 marks an absent value
                    int spriteId = Assets.readByte();
                    if (spriteId == 255)
                        spriteId = -1;

                    int frameId = Assets.readByte();
                    if (frameId == 255)
                        frameId = -1;

                    int itemPosA = Assets.readByte();
                    if (itemPosA == 255)
                        itemPosA = -1;

                    int itemPosB = Assets.readByte();
                    if (itemPosB == 255)
                        itemPosB = -1;

                    // A pair is stored only when both bytes are present; otherwise the slot stays
                    // null, which buildRoadsideImages checks.
                    if (spriteId >= 0 && frameId >= 0)
                    {
                        signSprites[i] = new short[2];
                        signSprites[i][0] = (short) spriteId;
                        signSprites[i][1] = (short) frameId;
                    }

                    if (itemPosA >= 0 && itemPosB >= 0)
                    {
                        itemPos[i] = new short[3];
                        itemPos[i][0] = (short) itemPosA;
                        itemPos[i][1] = (short) itemPosB;
                        itemPos[i][2] = 0;
                    }

                    signHeights[i] = Assets.readShort();
                    extras[i] = Assets.readShort();
                }

            }
            partShapeCount = Assets.readShort();
            if (partShapeCount > 0)
            {
                shapePartCounts = new byte[partShapeCount];
                shapeParts = new short[partShapeCount][][];
                colliders = new short[partShapeCount][];
                for (int i = 0; i < partShapeCount; ++i)
                {
                    int valueCount = Assets.readByte();
                    // colliders holds valueCount pairs, so a valueCount of 3 means six shorts.
                    // With 0, that shape's entry stays null.
                    if (valueCount > 0)
                    {
                        colliders[i] = new short[valueCount << 1];
                        for (int j = 0; j < colliders[i].length; ++j)
                            colliders[i][j] = (short) Assets.readShort();

                    }
                    shapePartCounts[i] = (byte) Assets.readByte();
                    shapeParts[i] = new short[shapePartCounts[i]][];
                    for (int j = 0; j < shapePartCounts[i]; ++j)
                    {
                        // the first value is the entry kind, which decides how many values follow
                        byte kind = (byte) Assets.readByte();
                        // Kind 0 holds three bytes, kinds 1 and 3 hold four shorts, and kind 2
                        // holds six shorts. Any other kind leaves the entry null and reads nothing
                        // more for it.
                        if (kind == 0)
                        {
                            shapeParts[i][j] = new short[4];
                            shapeParts[i][j][0] = (short) kind;
                            shapeParts[i][j][1] = (short) Assets.readByte();
                            shapeParts[i][j][2] = (short) Assets.readByte();
                            shapeParts[i][j][3] = (short) Assets.readByte();
                        }
                        else if (kind == 1)
                        {
                            shapeParts[i][j] = new short[5];
                            shapeParts[i][j][0] = (short) kind;
                            shapeParts[i][j][1] = (short) Assets.readShort();
                            shapeParts[i][j][2] = (short) Assets.readShort();
                            shapeParts[i][j][3] = (short) Assets.readShort();
                            shapeParts[i][j][4] = (short) Assets.readShort();
                        }
                        else if (kind == 2)
                        {
                            shapeParts[i][j] = new short[7];
                            shapeParts[i][j][0] = (short) kind;
                            shapeParts[i][j][1] = (short) Assets.readShort();
                            shapeParts[i][j][2] = (short) Assets.readShort();
                            shapeParts[i][j][3] = (short) Assets.readShort();
                            shapeParts[i][j][4] = (short) Assets.readShort();
                            shapeParts[i][j][5] = (short) Assets.readShort();
                            shapeParts[i][j][6] = (short) Assets.readShort();
                        }
                        else if (kind == 3)
                        {
                            shapeParts[i][j] = new short[5];
                            shapeParts[i][j][0] = (short) kind;
                            shapeParts[i][j][1] = (short) Assets.readShort();
                            shapeParts[i][j][2] = (short) Assets.readShort();
                            shapeParts[i][j][3] = (short) Assets.readShort();
                            shapeParts[i][j][4] = (short) Assets.readShort();
                        }
                    }

                }

            }
            sideStripCount = Assets.readShort();
            if (sideStripCount > 0)
            {
                sideStripWidths = new int[sideStripCount];
                sideStripSides = new byte[sideStripCount];
                sideStripColors = new int[sideStripCount][2];
                for (int i = 0; i < sideStripCount; ++i)
                {
                    sideStripWidths[i] = Assets.readShort();
                    sideStripSides[i] = (byte) Assets.readByte();
                    for (int j = 0; j < 2; ++j)
                        sideStripColors[i][j] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;

                }

            }
            signCount = Assets.readShort();
            if (signCount > 0)
            {
                signKinds = new byte[signCount];
                signOffsets = new short[signCount];
                for (int i = 0; i < signCount; ++i)
                {
                    signKinds[i] = (byte) Assets.readByte();
                    signOffsets[i] = (short) Assets.readShort();
                }

            }
            // Reset to eight pairs of zeros on every load.
            PlayerState.virtualRacers = new int[8][];
            for (int i = 0; i < 8; ++i)
                PlayerState.virtualRacers[i] = new int[2];

            Assets.readByte();
            segmentCount = Assets.readShort();
            segmentTurns = new int[segmentCount];
            segmentSlopes = new int[segmentCount];
            segmentFlags = new byte[segmentCount];
            for (int i = 0; i < segmentCount; ++i)
            {
                // packed segment: signed 5-bit angles at bits 11 and 6, flags in the low 6 bits
                int packed = Assets.readShort();
                // Each 5-bit field is sign-extended, so 16..31 become -16..-1. It is then scaled
                // by 2048 / 360 with truncation toward zero: 3 gives 6144 / 360 = 17, and -3 gives
                // -17.
                int value = packed >> 11 & 0x1f;
                if (value > 15)
                    value -= 32;

                segmentTurns[i] = (value << 11) / 360;
                int slope = packed >> 6 & 0x1f;
                if (slope > 15)
                    slope -= 32;

                segmentSlopes[i] = (slope << 11) / 360;
                segmentFlags[i] = (byte) (packed & 0x3f);
            }
            for (int i = 0; i < segmentCount; ++i)
            {
                short value = (short) Assets.readShort();
                // A nonzero value from the selected entry wins; this table only fills the zeros.
                if (segmentDecor[i] == 0)
                    segmentDecor[i] = value;

                // A cell whose top four bits equal 4 (0x4000) points into signKinds with its low
                // 11 bits. That shape kind, read unsigned, indexes signSprites, whose entry there
                // must not be null. In gameMode 1 such a cell is cleared unless that entry's
                // second value is 1.
                if ((segmentDecor[i] & 0xf000) == 16384)
                {
                    int signKind = signKinds[segmentDecor[i] & 0x7ff] & 0xff;
                    short signFrame = signSprites[signKind][1];
                    if (gameMode == 1 && signFrame != 1)
                        segmentDecor[i] = 0;

                }
            }
            roadsideFlags = new byte[segmentCount];
            for (int i = 0; i < segmentCount; ++i)
                roadsideFlags[i] = (byte) Assets.readByte();

            // Thirteen fixed slots come first, then one per entry; buildRoadsideImages passes i + 13
            // for entry i.
            scaledImages = new Image[signKindCount + 13][];
            scaledOffsets = new byte[signKindCount + 13][];
            if (gameMode == 1 || gameMode == 4 || gameMode == 6)
                hasFlag = false;
            else
                hasFlag = true;

            cameraYTable = new int[8];
            cameraYTable[0] = 280;
            cameraYTable[1] = 280;
            cameraYTable[2] = 260;
            cameraYTable[3] = 250;
            cameraYTable[4] = 0;
            cameraYTable[5] = 240;
            cameraYTable[6] = 230;
            cameraYTable[7] = 250;
            focalLengthTable = new int[8];
            focalLengthTable[0] = 128;
            focalLengthTable[1] = 128;
            focalLengthTable[2] = 120;
            focalLengthTable[3] = 115;
            focalLengthTable[4] = 0;
            focalLengthTable[5] = 110;
            focalLengthTable[6] = 128;
            focalLengthTable[7] = 128;
            viewOffsetYTable = new int[8];
            viewOffsetYTable[0] = 0;
            viewOffsetYTable[1] = 0;
            viewOffsetYTable[2] = 10;
            viewOffsetYTable[3] = 20;
            viewOffsetYTable[4] = 0;
            viewOffsetYTable[5] = 30;
            viewOffsetYTable[6] = 40;
            viewOffsetYTable[7] = 20;
            Assets.closePack();
        }
        catch (Exception e)
        {
            // Any failed read ends the load here. Fields already assigned keep their new values,
            // and the rest keep their old ones.
            return;
        }
    }

    /**
     * For each present signSprites entry, this either passes its values to buildScaledImage or marks
     * its first value in visited. visited must be longer than any first value.
     */
    private static void buildRoadsideImages(boolean keepCached)
    {
        for (int i = 0; i < signSprites.length; ++i)
            if (signSprites[i] != null)
            {
                int spriteIndex = signSprites[i][0];
                short frame = signSprites[i][1];
                if (keepCached)
                    buildScaledImage(i + 13, spriteIndex, frame, -1, -1, 4);
                else
                    visited[spriteIndex] = true;

            }

        if (keepCached)
            for (int i = 0; i < signSprites.length; ++i)
            {
                if (signSprites[i] != null)
                {
                    int spriteIndex = signSprites[i][0];
                    // With keepCached set, the sprites slot named by each entry's first value is
                    // dropped unless highlight is 4.
                    if (highlight != 4)
                        sprites[spriteIndex] = null;

                }
            }

        // Requests a collection so the dropped references can be reclaimed.
        System.gc();
    }

    // Blends the RGB channels of c1 over c2 by factor/256; the result is opaque.
    private static int blendColor(int c1, int c2, int factor)
    {
        int mask = 16711680;
        int result = -16777216;
        // Factors outside 1..255 return one input unchanged, alpha included.
        if (factor <= 0)
            return c2;
        else if (factor >= 256)
            return c1;
        for (; mask > 0; mask >>= 8)
            result |= (c1 & mask) * factor + (c2 & mask) * (256 - factor) >> 8 & mask;
        return result;
    }

    private static Sprite createSprite(int index, boolean optimize, int imageFlags, int sequenceMode)
    {
        Sprite spr = new Sprite();
        byte[] rawData = Assets.readBlock(index);
        spr.load(rawData, 0, 0, -1);
        if (optimize)
        {
            for (int i = 0; i < spr.paletteCount; ++i)
                spr.buildCache(i, 0, -1, -1);

            spr.releaseData();
        }
        return spr;
    }

    /**
     * The block index and the sprite slot are the same number.
     */
    private static void loadSprite(int index, boolean optimize)
    {
        sprites[index] = createSprite(index, optimize, 0, -1);
    }

    // Runs one loading step per call; returns true once loading is finished.
    private static boolean runLoadStep()
    {
        // Each step first requests a collection, so memory freed by the previous step can be
        // reclaimed before new loading.
        System.gc();
        // Each case is one step, and loadStep advances by one after it, so numbers without a case
        // are empty steps. Cases 4, 16 and 21 first step loadStep back, so they repeat until
        // loadRow reaches carCount.
        switch (loadStep)
        {
            case 1 :
                Assets.openPack("/3");
                Assets.loadTextLanguage(0, languageSetting);
                Assets.closePack();
                break;
            case 3 :
                try { saveState(); } catch (RecordStoreException e) { }
                costTable = new int[carCount][4];
                carColours = new int[carCount][];
                frameGroup = new byte[carCount];
                carBaseStats = new short[carCount][6];
                previewLevels = new byte[4];
                previewStats = new int[5];
                durations = new int[carCount];
                // "/6" stays open across calls. Step 4 reads one row from it per call and closes
                // it once every row is read.
                Assets.openPack("/6");
                loadRow = 0;
                break;
            case 4 :
                if (loadRow < carCount)
                {
                    int row = loadRow;
                    Assets.selectEntry(carTable[row][0]);
                    durations[row] = Assets.readByte();
                    // Skips 13 fixed bytes, then a counted run of two-byte items plus 11 more
                    // bytes, then six counted runs of three-byte items.
                    Assets.skip(13);
                    Assets.skip(Assets.readByte() * 2 + 11);
                    for (int j = 0; j < 6; ++j)
                    {
                        int num = Assets.readByte();
                        Assets.skip(num * 3);
                    }

                    int colourCount = Assets.readByte();
                    carColours[row] = new int[colourCount];
                    for (int j = 0; j < colourCount; ++j)
                        carColours[row][j] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;

                    frameGroup[row] = (byte) Assets.readByte();
                    // Fields 1 and 2 are shorts read before the byte fields 0 and 3; entries 4 and
                    // 5 stay 0.
                    carBaseStats[row][1] = (short) Assets.readShort();
                    carBaseStats[row][2] = (short) Assets.readShort();
                    carBaseStats[row][0] = (short) Assets.readByte();
                    carBaseStats[row][3] = (short) Assets.readByte();
                    int num = Assets.readByte();
                    for (int j = 0; j < num; ++j)
                    {
                        // idx indexes a four-entry row, so the file must keep it within 0..3.
                        int idx = Assets.readByte();
                        costTable[row][idx] = Assets.readShort();
                    }

                    // Sets bit 0 in every cost entry, whether or not the file gave a value; entry
                    // 0 is then overwritten.
                    for (int j = 0; j < 4; ++j)
                        costTable[row][j] |= 1;

                    // One bit per colour, so 3 colours give 0b111 = 7 and no colours give 0.
                    costTable[row][0] = (1 << colourCount) - 1;
                    // stay on this step until every row is read
                    --loadStep;
                    ++loadRow;
                }
                else
                {
                    Assets.closePack();
                }
                break;
            case 5 :
                Assets.openPack("/9");
                if (titleSprite == null)
                {
                    titleSprite = new Sprite();
                    titleSprite = createSprite(0, false, 0, -1);
                    if (nextScreen == 17)
                        titleSprite.buildCache(0, 0, -1, -1);

                }
                Assets.closePack();
                // "/4" stays open for steps 6 and 8, and step 8 closes it.
                Assets.openPack("/4");
                break;
            case 6 :
                if (menuBackground == null)
                {
                    menuBackground = new Sprite();
                    menuBackground = createSprite(23, true, 0, -1);
                }
                System.gc();
                break;
            case 8 :
                mapBackdrops = new Sprite[6];
                for (int j = 0; j < 6; ++j)
                {
                    mapBackdrops[j] = createSprite(j + 24, false, 0, -1);
                }
                Assets.closePack();
                break;
            case 9 :
                // "/5" stays open for the sprite steps that follow, until step 25 closes it.
                Assets.openPack("/5");
                break;
            case 12 :
                // Clearing the old sprite and requesting a collection before loadFont lets the
                // old copy be reclaimed before the new one is built.
                fonts[1] = null;
                System.gc();
                loadFont(1, 1);
                fonts[1].buildCache(1, 0, -1, -1);
                break;
            case 13 :
                loadFont(2, 0);
                break;
            case 14 :
                // Rewinds the row counter for the loop in step 16.
                loadRow = 0;
                break;
            case 16 :
                if (loadRow < carCount)
                {
                    // A stored 255 reads back as -1 after the byte cast and means the row has no
                    // sprite.
                    if (frameGroup[loadRow] != -1)
                        loadSprite(frameGroup[loadRow], false);

                    --loadStep;
                    ++loadRow;
                }
                else
                {
                    // Rewinds the row counter again for the loop in step 21.
                    loadRow = 0;
                }
                break;
            case 18 :
                StringBuffer sb = new StringBuffer(5500);
                creditsText = Assets.getText(30) + "\n" + Assets.getText(31);
                versionText = GloftASGM.midlet.getAppProperty("MIDlet-Version");
                if (versionText == null || versionText.length() == 0)
                    versionText = "0.0.0";

                creditsText = creditsText + " " + versionText + "\n";
                sb.append(creditsText);
                // Texts 32 through 169 inclusive, 138 in all, each go on their own line, wrapped
                // to Layout.totalWidth - Layout.creditsWrapMargin.
                for (int j = 32; j <= 169; ++j)
                {
                    sb.append("\n");
                    sb.append(wrapText(Assets.getText(j), 0, Layout.totalWidth - Layout.creditsWrapMargin));
                }

                creditsText = sb.toString();
                versionText = null;
                break;
            case 19 :
                loadSprite(25, true);
                break;
            case 21 :
                if (loadRow < carCount)
                {
                    loadSprite(carTable[loadRow][2], false);
                    ++loadRow;
                    --loadStep;
                }
                else
                {
                    // Once every row is loaded, this makes sure the current player's frame in that
                    // row's sprite is set up.
                    int row = raceConfig[0];
                    int col = carColourChoice[row][0];
                    boolean cacheBuilt = false;
                    Sprite sprite = sprites[carTable[row][2]];
                    if (sprite.frames == null || sprite.frames[col] == null || sprite.frames[col][0] == null)
                    {
                        sprite.buildCache(col, 0, -1, -1);
                        cacheBuilt = true;
                    }

                    boolean frameBuilt = cacheBuilt;
                    loadRow = 0;
                }
                break;
            case 23 :
                loadSprite(39, true);
                break;
            case 25 :
                loadSprite(40, true);
                Assets.closePack();
                break;
            case 31 :
                if (statPercents == null)
                {
                    Assets.openPack("/1");
                    loadPartTables(4);
                    byte maxPartLevels = 0;
                    for (int j = 0; j < 4; ++j)
                        if (maxPartLevels < partLevelCounts[j])
                            maxPartLevels = partLevelCounts[j];

                    // rowWidths gets at least 4 entries. A highest partLevelCounts of 6 with carCount 10
                    // and mapCount 6 gives 10.
                    int maxCarRows = Math.max(maxPartLevels, carCount);
                    int maxMapRows = Math.max(maxCarRows, mapCount);
                    int maxRows = Math.max(maxMapRows, 4);
                    optionCount = 0;
                    rowWidths = new int[maxRows];
                    Assets.closePack();
                }
                break;
            case 32 :
                loadStageTables();
                break;
            case 33 :
                // releaseMenuAssets releases the same ids again except 0; 22 appears twice in both lists.
                Assets.openPack("/7");
                Assets.loadSound(0);
                Assets.loadSound(21);
                Assets.loadSound(22);
                Assets.loadSound(20);
                Assets.loadSound(19);
                Assets.loadSound(8);
                Assets.loadSound(25);
                Assets.loadSound(18);
                Assets.loadSound(22);
                Assets.loadSound(9);
                Assets.closePack();
                break;
            case 34 :
                Assets.prepareSound(0, 0);
                break;
            case 37 :
                updateLevelIndex();
                break;
            case 39 :
                // This returns before the increment, so loadStep stays at 39 and every later call
                // also returns true.
                return true;
            default :
                break;
        }
        ++loadStep;
        return false;
    }

    /**
     * Keeps the current player's row sprite and slot 39 and drops every other slot below 45, so
     * sprites must have at least 45 entries.
     */
    private static void releaseMenuAssets()
    {
        creditsText = null;
        int row = raceConfig[0];
        int idx = carTable[row][2];
        for (int i = 0; i < 45; ++i)
        {
            if (i == idx || i == 39)
                continue;
            sprites[i] = null;
        }

        // Releases the ids that step 33 reserved, except 0.
        Assets.unloadSound(21);
        Assets.unloadSound(22);
        Assets.unloadSound(20);
        Assets.unloadSound(19);
        Assets.unloadSound(8);
        Assets.unloadSound(25);
        Assets.unloadSound(18);
        Assets.unloadSound(22);
        Assets.unloadSound(9);
        previewStats = null;
        costTable = null;
        previewLevels = null;
        durations = null;
        if (mapBackdrops != null)
        {
            for (int i = 0; i < mapBackdrops.length; ++i)
            {
                mapBackdrops[i].releaseData();
                mapBackdrops[i] = null;
            }

            mapBackdrops = null;
        }
        versionText = null;
    }

    private static void drawRaceHud() {
        if (raceWon) {
            return;
        }
        panView(0, 0);
        // The blinking icon shows for 6 frames out of every 12.
        if (cancelled && frameCounter % 12 < 6) {
            raceHudSprite.drawFrame(graphics, 119, 10, 45, 0);
        }
        if (!(objectiveStatus[0] == -1 && objectiveStatus[1] == -1) && hasObjectives && !isTutorial && hintTimer >= 0 && !crashed) {
            // hintTimer drops by one each frame, so this block runs only on the frame where it
            // equals 23. The sound change therefore happens once per countdown.
            if (hintTimer >= 23 && hintTimer < 24) {
                try {
                    if (Assets.isSoundPlaying(0) && ((Assets.currentSound > 7 && Assets.currentSound != 15) || Assets.currentSound == 24)) {
                        Assets.stopSound(0);
                    }
                    if (!Assets.isSoundPlaying(0)) {
                        if (sfxEnabled) {
                            Assets.playSound(21, 0, 1);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            graphics.setColor(10158195);
            if (objectiveStatus[0] != -1 && shownObjective == 1) {
                graphics.fillRect(5, 251, 230, 16);
                drawScrollingLine(objectiveTexts[0], 15, 258, 195, 10, 0, 1);
                raceHudSprite.drawFrame(graphics, 118, 222, 264, 0);
            } else if (!(objectiveStatus[1] == -1 || shownObjective != 2)) {
                graphics.fillRect(5, 251, 230, 16);
                drawScrollingLine(objectiveTexts[1], 15, 258, 195, 10, 0, 1);
                raceHudSprite.drawFrame(graphics, 118, 222, 264, 0);
            }
            // When the counter goes below zero, the hint block stops until hintTimer is set again.
            hintTimer--;
        }
        if (crashed && screenId != 49 && screenId != 50 && screenId != 51 && screenId != 52) {
            // The message slides in during the first 2048 units after crashTimer starts at 14336.
            // Offset ramps from 0 to 60, so remaining 1024 gives 30, and anything farther than
            // 2048 away stays at 60.
            int remaining = 14336 - crashTimer;
            setClipRect(0, 0, 240, 320);
            int offset;
            if (remaining < 2048) {
                offset = (remaining * 60) / 2048;
            } else {
                offset = 60;
            }
            graphics.setColor(0);
            if (screenId != 49) {
                sprites[24].drawFrame(graphics, 1, 60, 275, 0);
                sprites[24].drawFrame(graphics, 2, 180, 275, 0);
                sprites[24].drawFrame(graphics, 0, 225, 275, 0);
                fonts[0].setPalette(0);
                if (crashed) {
                    messageText = Assets.getText(74);
                    String title = Assets.getText(72);
                    drawStringAt(wrapText(title, 0, 190), 0, 10, (-6 - (60 - offset)) + 258, Graphics.VCENTER | Graphics.LEFT);
                    drawStringAt(wrapText(messageText, 0, 200), 0, 10, (14 - (60 - offset)) + 258, Graphics.VCENTER | Graphics.LEFT);
                }
            }
        } else if (!slowMotion || screenId == 49 || screenId == 50 || screenId == 51 || screenId == 52) {
            int blink = 1 << (frameCounter % 6);
            setClipRect(0, 0, 240, 320);
            // bit 0x40 is always set, so the masked HUD parts below are always drawn
            int phaseMask = blink | 0x40;
            graphics.setColor(backgroundColor);
            clipAndDraw(0, 320, 240, 0);
            if ((gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 2 || gameMode == 6 || gameMode == 1) && ((player.viewMode != -1 || introPhase > 4) && !isTutorial)) {
                raceHudSprite.drawFrame(graphics, 15, 206, 45, 0);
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
            if (gameMode != 4 && gameMode == 6 && !isTutorial) {
                eventFlags |= 4;
            }
            if (bonusTicks > 0) {
                if (gameMode != 4) {
                    eventFlags |= 1;
                }
            }
            if ((eventFlags & 16) != 0) {
                if (!(gameMode == 6 || isTutorial)) {
                    drawStringFlagged("" + (racePlace + 1) + "/" + (opponentCount + 1) + " " + Assets.getText(171), 0, 7, 4, Graphics.TOP | Graphics.LEFT, true);
                }
            }
            fonts[0].setPalette(0);
            if (gameMode != 3 && gameMode != 4 && gameMode != 2 && gameMode != 6 && !isTutorial) {
                // The lap shown is clamped to 1..lapCount, so lap 0 shows as 1.
                drawStringFlagged("" + Math.min(Math.max(player.lap, 1), lapCount) + "/" + lapCount + " " + Assets.getText(52), 0, 233, 4, Graphics.TOP | Graphics.RIGHT, true);
            } else if (!(gameMode == 2 || isTutorial)) {
                fonts[0].setPalette(0);
                raceHudSprite.drawFrame(graphics, 88, 8, 4, 0);
            }
            if (eventFlags != 0) {
                graphics.setColor(hudColor);
                if ((phaseMask & 66) != 0 && !isTutorial && ((player.viewMode != -1 || introPhase > 4) && (eventFlags & 4) != 0)) {
                    // bonusMeter runs from 0 to 250 and maps onto a bar of 0..68 pixels, so 125 gives
                    // 34. The value 250 takes the full-bar branch instead.
                    int barWidth = (bonusMeter * 68) / 250;
                    if (barWidth > 0 && bonusMeter != 250) {
                        raceHudSprite.drawFrame(graphics, 14, 206, 45, 0);
                        setClipRect(173, 45 - raceHudSprite.getFrameHeight(15), barWidth, raceHudSprite.getFrameHeight(15) * 3);
                        raceHudSprite.drawFrame(graphics, 13, 206, 45, 0);
                        setClipRect(0, 0, 240, 320);
                    } else if (bonusMeter == 250 || gameMode == 6) {
                        if (gameMode == 6) {
                            raceHudSprite.drawFrame(graphics, 14, 206, 45, 0);
                            raceHudSprite.drawFrame(graphics, 13, 206, 45, 0);
                        }
                        setClipRect(0, (45 + raceHudSprite.getFrameHeight(15)) - barWidth, 240, barWidth);
                        setClipRect(0, 0, 240, 320);
                    }
                }
                if ((eventFlags & 8) != 0 && (phaseMask & 68) != 0 && gameMode != 3 && gameMode != 4 && !isTutorial) {
                    fonts[0].setPalette(0);
                }
                if (!(gameMode == 4 || gameMode == 3 || isTutorial || (eventFlags & 32) == 0 || (phaseMask & 72) == 0)) {
                    if (showPeriodNotice) {
                        drawTextLines(wrapText(Sprite.format(Assets.getText(170), Integer.toString(opponentCount + 2)), 1, 130), 1, 120, 85, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (gameMode == 5) {
                        if (!player.finished && player.timeLeft > 0 && racePlace == opponentCount) {
                            drawStringAt(Assets.getText(159) + " " + formatTime(player.timeLeft > 0 ? player.timeLeft : 0L, 2) + " " + Assets.getText(20), 1, 120, 65, Graphics.TOP | Graphics.HCENTER);
                        } else if (player.finished) {
                            if (racePlace != opponentCount) {
                                drawStringAt(formatTime(player.elapsedTime > 0 ? player.elapsedTime : 0L, 2), 1, 120, 65, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                drawTextId(169, 1, 120, 65, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                }
                if ((eventFlags & 64) != 0 && (phaseMask & 80) != 0) {
                    if (!isTutorial) {
                        drawScore(raceEarnings);
                    }
                    fonts[0].setPalette(0);
                }
                if (player.timedMode != 0) {
                    fonts[1].setPalette(0);
                    String timerText = "" + ((displayTimer * 60) / 1000);
                    drawStringAt(timerText + Assets.getText(107), 1, 237, 85, Graphics.TOP | Graphics.RIGHT);
                    drawTextId(163, 1, 237, 100, Graphics.TOP | Graphics.RIGHT);
                }
                if ((eventFlags & 512) != 0) {
                    eventFlags &= -513;
                }
                if (player.viewMode != -1 && !(raceFinished || isTutorial)) {
                    if ((eventFlags & 2048) != 0 && gameMode != 4) {
                        if (gameMode == 3) {
                            fonts[0].setPalette(0);
                            // The remaining time never goes below zero. raceGoals[3] is in
                            // units 1000 times coarser than raceTime.
                            String timeText = formatTime((raceGoals[3] * 1000) - raceTime > 0 ? (long) ((raceGoals[3] * 1000) - raceTime) : 0, 10);
                            fonts[0].drawText(graphics, timeText, 7, 42, 0);
                        } else if (gameMode == 6) {
                            fonts[0].setPalette(0);
                            String timeText = formatTime((raceGoals[3] * 1000) - raceTime > 0 ? (long) ((raceGoals[3] * 1000) - raceTime) : 0, 10);
                            fonts[0].drawText(graphics, timeText, 7, 42, 0);
                        }
                    }
                    if ((eventFlags & 4096) != 0 && !isTutorial) {
                        fonts[0].setPalette(1);
                        if (gameMode == 3) {
                            int medal;
                            // The medal is 2 below threshold [0], 1 below threshold [1], and
                            // otherwise 0. The target shown is raceGoals[2 - medal], so medal
                            // 2 shows threshold [0].
                            if (takedownCount < raceGoals[0]) {
                                medal = 2;
                            } else if (takedownCount < raceGoals[1]) {
                                medal = 1;
                            } else {
                                medal = 0;
                            }
                            fonts[1].setPalette(1);
                            raceHudSprite.drawFrame(graphics, 100, 120, 65, 0);
                            drawStringAt("" + takedownCount + " / " + raceGoals[2 - medal], 1, 210, 170, Graphics.TOP | Graphics.HCENTER);
                        } else if (gameMode != 6) {
                            if (gameMode == 2) {
                                fonts[1].setPalette(1);
                                // raceGoals[3] is used here as an index into raceGoals
                                // itself, so it must be a valid index.
                                drawStringAt(formatTime(raceGoals[raceGoals[3]] - raceTime > 0 ? raceGoals[raceGoals[3]] - raceTime : 0L, 2), 1, 120, 65, Graphics.TOP | Graphics.HCENTER);
                            } else if (gameMode == 5) {
                                if (player.finished || player.timeLeft <= 0 || racePlace != opponentCount) {
                                    if (player.finished) {
                                        drawStringAt(formatTime(player.elapsedTime > 0 ? player.elapsedTime : 0L, 2), 1, 120, 65, Graphics.TOP | Graphics.HCENTER);
                                    }
                                } else {
                                    drawStringAt(Assets.getText(159) + " " + formatTime(player.timeLeft > 0 ? player.timeLeft : 0L, 2) + " SEC", 1, 120, 65, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                int seconds = (raceTime * 60) / 1000;
                                String timeText = "";
                                if (seconds != 0) {
                                    timeText = "" + timeText + seconds;
                                }
                                drawStringAt(timeText, 1, 30, 65, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                    if ((eventFlags & 8192) != 0 && gameMode == 4) {
                        // This splits the difference into whole units and three-digit thousandths,
                        // then drops the last character. For example, 12345 becomes "12.345" and
                        // then "12.34", and 12045 "12.04".
                        int whole = (raceGoals[3] - raceGoals[4]) / 1000;
                        int fraction = (raceGoals[3] - raceGoals[4]) % 1000;
                        String full = "" + whole + "." + (fraction < 10 ? "00" : fraction < 100 ? "0" : "") + fraction;
                        String shortened = full.substring(0, full.length() - 1);
                        // "0.0" is shown whenever either part is zero or negative.
                        if (whole <= 0 || fraction <= 0) {
                            drawStringAt("0.0", 0, 7, 42, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawStringAt(shortened, 0, 7, 42, Graphics.TOP | Graphics.LEFT);
                        }
                        if (helpText != null) {
                            if (helpTextFrames > 0) {
                                fonts[0].setPalette(1);
                                drawStringAt(helpText, 0, 120, 120, Graphics.TOP | Graphics.HCENTER);
                                // helpTextFrames counts frames, and the help text stays up while it
                                // is positive.
                                helpTextFrames--;
                            }
                        }
                    }
                }
                // convert the fixed-point speed into one of the two display units
                int rawSpeed = player.speed;
                int shownSpeed;
                if (rawSpeed == 0) {
                    shownSpeed = 0;
                } else if (metricUnits) {
                    // Speed is fixed point with 12 fractional bits, so rawSpeed 40960 (10.0) shows
                    // as 40960*36/10 >> 12 = 36. Multiplying before dividing keeps precision.
                    shownSpeed = rawSpeed * 36 / 10 >> 12;
                } else {
                    // The other unit uses factor 2.237, so the same 40960 shows as 22. The product
                    // overflows int once rawSpeed passes about 960,000.
                    shownSpeed = rawSpeed * 2237 / 1000 >> 12;
                }
                drawSpeedometer(shownSpeed);
                setClipRect(0, 0, 240, 320);
                // The confirmation image stays up for 2500 ms after cleanBonusMillis, and then the flag and
                // cleanBonusMillis are reset.
                if (!cleanBonusShown || System.currentTimeMillis() >= 2500 + cleanBonusMillis) {
                    cleanBonusShown = false;
                    cleanBonusMillis = 0;
                } else {
                    fonts[1].setPalette(0);
                    drawTextId(160, 1, 120, 170, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            raceHudSprite.drawFrame(graphics, 16, 120, 35, 0);
            // A value of 4096 counts as full and maps the x position onto 120..235, so 2048 gives
            // 177.
            int boostLevelX = ((boostBarLevel * 115) / 4096) + 120;
            int energyX = ((boostEnergy * 115) / 4096) + 120;
            setClipRect(29, 23, (boostLevelX + 35) - 120, 24);
            if (PlayerState.boosting) {
                raceHudSprite.drawFrame(graphics, 93, 120, 35, 0);
            } else {
                raceHudSprite.drawFrame(graphics, 17, 120, 35, 0);
            }
            setClipRect(29, 23, (energyX + 35) - 120, 24);
            raceHudSprite.drawFrame(graphics, 18, 120, 35, 0);
            // At full boostEnergy, bit 8 of gameClock chooses between the blink frame and the normal
            // frames.
            if (boostEnergy == 4096) {
                if ((gameClock & 511) <= 255) {
                    raceHudSprite.drawFrame(graphics, 17, 120, 35, 0);
                } else if (player.finished) {
                    raceHudSprite.drawFrame(graphics, 121, 120, 35, 0);
                } else {
                    raceHudSprite.drawFrame(graphics, 18, 120, 35, 0);
                }
            }
            // The marker is clamped to 125..230 so it stays on screen.
            if (boostLevelX < 125) {
                boostLevelX = 125;
            } else if (boostLevelX > 230) {
                boostLevelX = 230;
            }
            setClipRect(boostLevelX - 10, 296, 20, 24);
            setClipRect(0, 0, 240, 320);
            if ((gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 2 || gameMode == 1 || gameMode == 6) && bonusMeter == 250 && (screenId == 53 || screenId == 54 || screenId == 55 || screenId == 57)) {
                if (gameMode != 6) {
                    // Bit 3 of tickCount alternates between frames 13 and 14.
                    if (((tickCount >> 3) & 1) == 0) {
                        raceHudSprite.drawFrame(graphics, 13, 206, 45, 0);
                    } else {
                        raceHudSprite.drawFrame(graphics, 14, 206, 45, 0);
                    }
                }
                raceHudSprite.drawFrame(graphics, 87, 206, 45, 0);
            }
            fonts[0].setPalette(0);
        } else {
            setClipRect(0, 0, 240, 320);
            byte[] text = Assets.getTextBytes(eventTextId);
            graphics.setColor(0);
            clipAndDraw(0, 0, 240, 35);
            clipAndDraw(0, 320, 240, 0);
            if (text != null && screenId != 49) {
                fonts[0].setPalette(0);
                drawUtf8At(wrapUtf8(text, 0, 230), 0, 120, 15, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setClip(0, 0, 240, 320);
        }
        // The bottom sprite is hidden on screen 52, while raceFinished is set, or while previousScreen is
        // 52.
        if (screenId != 52 && !raceFinished && previousScreen != 52) {
            sprites[23].drawFrame(graphics, 92, 15, 306, 0);
        }
        // The result table has three rows 36 pixels apart, at y = 138, 174 and 210. Row rank shows
        // raceGoals[2 - rank], so index 2 comes first.
        if (player.viewMode == -1) {
            fonts[1].setPalette(0);
            drawTextId(59, 1, 120, 86, Graphics.TOP | Graphics.HCENTER);
            int rowY = 138;
            String rowText = "";
            int rank = 0;
            while (rank < 3) {
                fonts[1].setPalette(1);
                if (gameMode == 3) {
                    raceHudSprite.drawFrame(graphics, rank + 114, 45, rowY, 0);
                } else {
                    raceHudSprite.drawFrame(graphics, rank + 114, 50, rowY, 0);
                }
                if (gameMode == 3) {
                    rowText = "" + raceGoals[2 - rank] + " " + Assets.getText(99);
                } else {
                    if (gameMode == 4) {
                        // In mode 4 the value is shown in units of 1000. Modes other than 3, 4 and
                        // 6 leave the row text empty.
                        rowText = "" + (raceGoals[2 - rank] / 1000);
                    } else {
                        if (gameMode == 6) {
                            rowText = formatTime((long) (raceGoals[2 - rank] * 1000), 3);
                        }
                    }
                }
                if (gameMode == 3) {
                    drawStringAt(rowText, 1, 80, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawStringAt(rowText, 1, 90, rowY, Graphics.TOP | Graphics.LEFT);
                }
                rowY += 36;
                rank++;
            }
        }
    }

    private static void updateEngineRevs(int dt) {
        int blend;
        // Resetting to 1024 on each call stops engineRevs from accumulating across frames.
        engineRevs = 1024;
        int gearLow = player.gearSpeeds[PlayerState.gear - 1];
        int gearHigh = player.gearSpeeds[PlayerState.gear];
        // This is the position within the current gear's speed range, scaled so that a full range
        // is 512. For example, gearLow 1000, gearHigh 3000 and speed 2000 give 256. Gear must be at least 1
        // and below the array length, and gearHigh must differ from gearLow.
        int gearRevs = ((player.speed - gearLow) << 9) / (gearHigh - gearLow);
        if (gearRevs > 768) {
            gearRevs = 768;
        } else if (gearRevs < 0) {
            gearRevs = 0;
        }
        engineRevs += gearRevs;
        if (player.speed != player.lastSpeed) {
            // This is the blend weight in 1/4096 steps. A dt of 820 or more gives the full
            // weight, and 410 gives about half.
            blend = Math.min(Math.max(dt * 5, 0), 4096);
            // Wrap to 0..2047 before interpolating toward idleRevs.
            engineRevs &= 2047;
            engineRevs = ((engineRevs - idleRevs) * blend >> 12) + idleRevs;
            // This adds either 0 or 16, depending on bit 4 of tickCount.
            engineRevs += tickCount & 16;
        }
    }

    private static int drawTitle(int rowCount, int offset, int labelTextId, int mode) {
        // This centres a block on the 320-pixel screen: rowCount rows of 27 pixels, 16 pixels of
        // padding and a 27-pixel title row. For example, 4 rows give (320-124-27)/2 = 84.
        int top = (((320 - ((rowCount * 27) + 16)) - 27) / 2);
        if (screenId != 51) {
            graphics.setColor(7500402);
        }
        graphics.setColor(0);
        if (screenId == 51) {
            fonts[1].setPalette(1);
            graphics.setColor(0);
            String title = "";
            if (gameMode == 0) {
                title = wrapText(Sprite.format(Assets.getText(172), Integer.toString(racePlace + 1)), 0, 220);
            } else if (gameMode == 1) {
                title = wrapText(Assets.getText(173), 0, 220);
            } else if (gameMode == 2) {
                title = wrapText(Assets.getText(178), 0, 220);
            } else if (gameMode == 3) {
                if (takedownCount == 0) {
                    title = wrapText(Assets.getText(176), 0, 220);
                } else {
                    title = wrapText(Sprite.format(Assets.getText(174), Integer.toString(takedownCount)), 0, 220);
                }
            } else if (gameMode == 4) {
                title = wrapText(Assets.getText(177), 0, 220);
            } else if (gameMode == 6) {
                title = wrapText(Assets.getText(179), 0, 220);
            }
            if (gameMode != 5 && !isTutorial) {
                drawTextLines(title, 0, 120, top - 27, Graphics.TOP | Graphics.HCENTER);
            }
            drawTextId(65, 1, 120, (top - 27) + 20, Graphics.TOP | Graphics.HCENTER);
        }
        String label = null;
        String softLabel = null;
        // Text lookup failures are ignored, and the labels that failed stay null.
        try {
            softLabel = Assets.getText(1);
            if (labelTextId >= 0) {
                label = Assets.getText(labelTextId);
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

    private static void drawSpeedometer(int value) {
        String digits = "" + value;
        // Pads to at least three digits, so 7 becomes "007". Longer values are left as they are.
        while (digits.length() < 3) {
            digits = "0" + digits;
        }
        fonts[1].setPalette(0);
        drawStringAt(digits, 1, 110, 15, Graphics.TOP | Graphics.HCENTER);
        if (player.viewMode == 6) {
            drawTextId(161, 1, 120, 155, Graphics.VCENTER | Graphics.HCENTER);
        }
        int unitX = 0 + (fonts[1].metrics[3] * (digits.length() + 2));
        // The unit label follows the same metricUnits test as the speed factor in drawRaceHud: text 54
        // goes with the 36/10 path and text 55 with the 2237/1000 path.
        fonts[0].drawString(graphics, Assets.getText(metricUnits ? 54 : 55), (unitX + 110) + 10 + 3, 15, Graphics.TOP | Graphics.HCENTER, false);
    }

   /**
    * Advances one frame by timeStep. All cars move before any collision is checked, so collisions
    * see this frame's positions.
    */
   private static void updateGame(int timeStep) {
      inLongCurve = false;
      // inLongCurve is set only when the current segment curves and each of the next 8 segments
      // curves the same way. A straight or opposite turn ahead clears it.
      if (segmentTurns[player.segment] != 0) {
         boolean isTurning = false;

         for (int ahead = 1; ahead <= 8; ahead++) {
            // The index wraps with segmentCount because the track loops.
            int futureTurn = segmentTurns[(player.segment + ahead) % segmentCount];
            if (segmentTurns[player.segment] * futureTurn <= 0) {
               isTurning = true;
               break;
            }
         }

         if (!isTurning) {
            inLongCurve = true;
         }
      }

      if (boostEnergy < 4096) {
         PlayerState.canChargeNitro = true;
      }

      player.updatePlayer(timeStep);
      player.move(timeStep);
      // Modes 4 and 6 have no AI car. Mode 4 also has no chaser or boss.
      if (gameMode != 4 && gameMode != 6) {
         aiCar.updateAi(timeStep);
         aiCar.move(timeStep);
      }

      if (gameMode != 4) {
         chaserCar.updateChaser(timeStep);
         chaserCar.move(timeStep);
      }

      for (int i = 0; i < pickups.length; i++) {
         pickups[i].updatePickup(timeStep);
      }

      player.checkCollisions();
      // While the player is crashing, no other collisions are resolved this frame.
      if (!player.crashing) {
         for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].active) {
               pickups[i].resolveCollision();
            }
         }

         if (gameMode != 4 && gameMode != 6 && aiCar.active) {
            aiCar.checkCollisions();
            aiCar.resolveCollision();
         }
      }

      if (gameMode != 4) {
         bossEntity.updatePursuer(timeStep);
      }

      if (gameMode != 4) {
         if (!player.crashing && chaserCar.active) {
            chaserCar.checkCollisions();
            chaserCar.resolveCollision();
         }
      }

      if (!raceFinished) {
         if (gameMode == 1 && !isTutorial) {
            if (!aiCar.active) {
               if (aiCar.spawnsLeft() > 0) {
                  racePlace = 1;
               } else {
                  racePlace = 0;
               }
            } else {
               racePlace = 0;
               if (aiCar.distanceTo(player) > -100) {
                  racePlace++;
               }
            }
         } else if (gameMode == 4) {
            // Reads raceGoals[3 - racePlace]; for example, racePlace = 3 reads
            // raceGoals[0], and the only value reached is 1, which reads raceGoals[2].
            if (racePlace > 0 && raceTime * 60 >= raceGoals[3 - racePlace]) {
               racePlace--;
               if (lastPosition != racePlace) {
                  needsRedraw = true;
               }

               if (racePlace < 0) {
                  racePlace = 0;
               }
            }
         } else {
            racePlace = aiCar.racePosition;
            if (aiCar.active && aiCar.distanceTo(player) > -100) {
               racePlace++;
            }
         }
      }

      // lastPosition keeps the last seen value, so flag 16 is raised once per change, not every
      // frame.
      if (lastPosition != racePlace) {
         if (gameMode != 3 && gameMode != 4 && gameMode != 6) {
            eventFlags |= 16;
         }

         lastPosition = racePlace;
      }

      horizon = 205 + (viewOffsetY >> 1);
      resetCounter = 0;
      // Smoothing step in 4096ths: each frame moves horizonShift by timeStep*5/4096 of the gap to
      // its target. For example, timeStep 100 closes about 12% of the gap. The clamp stops it from
      // overshooting.
      horizonShift += Math.min(Math.max(timeStep * 5, 0), 4096)
         * (player.horizonTarget - horizonShift) >> 12;
      cameraSegment = player.segment;
      // The camera trails 740 + cameraPullback units behind the player in 1024-unit segments. A
      // negative result places it in the previous segment, wrapping to the last segment at 0.
      cameraSegmentPos = player.offset - (740 + cameraPullback);
      if (cameraSegmentPos < 0) {
         // camera sits in the previous track segment
         cameraSegmentPos += 1024;
         if (--cameraSegment < 0) {
            cameraSegment += segmentCount;
         }

         cameraYaw = -(segmentTurns[player.segment] * player.offset) >> 10;
         cameraLateral = player.lateral;
         // cosineTable covers a full turn in 2048 steps, so 512 minus the angle gives the sine, in
         // 4096ths.
         cameraLateral -= Assets.cosineTable[512 - cameraYaw & 2047] << 10 >> 12;
         cameraLateral -= Assets.cosineTable[512 - (cameraYaw + segmentTurns[player.segment]) & 2047] * player.offset >> 12;
      } else {
         cameraYaw = segmentTurns[player.segment] * (1024 - player.offset) >> 10;
         cameraLateral = player.lateral;
         cameraLateral -= Assets.cosineTable[512 - cameraYaw & 2047] * player.offset >> 12;
      }

      cameraLateral = cameraLateral;
      cameraPitchAngle += Math.min(Math.max(timeStep * 3, 0), 4096)
         * (segmentSlopes[cameraSegment] - cameraPitchAngle) >> 12;
      // The wrapped angle (0..2047) is scaled to 0..239; for example, 1024 gives 120.
      backdropScrollX = ((trackHeading + (segmentTurns[player.segment] * player.offset >> 10) << 7) / backdropParallax & 2047)
         * 240
         >> 11;
      int elevation = trackElevation + (segmentSlopes[player.segment] * player.offset >> 10);
      int extraPitchShift = (Assets.cosineTable[512 - cameraPitchAngle & 2047] << 13) / extraBackdropParallax >> 12;
      int pitchShift = (Assets.cosineTable[512 - cameraPitchAngle & 2047] << 13) / backdropParallax >> 12;
      extraBackdropY = extraBackdropBaseY + (elevation << 2) / extraBackdropParallax + extraPitchShift + viewOffsetY;
      backdropY = backdropBaseY + (elevation << 2) / backdropParallax + pitchShift + viewOffsetY + 75;
      if (!slowMotion && !crashed && shakeTimer > 0) {
         // screen shake
         // Share of the shake left, over its length 2048 (0.5 s); no code starts a shake yet.
         int shakeProgress = (shakeTimer << 12) / 2048;
         int shakeReduction = (shakeProgress * 0) >> 12;
         int shakeX = shakeReduction * shakeDirection;
         int shakeY = shakeReduction * shakeDirection;
         panView(shakeX, shakeY);
         shakeDirection = -shakeDirection;
         shakeTimer -= timeStep;
         if (shakeTimer <= 0) {
            panView(0, 0);
         }
      }

      if (gameMode == 1 && !isTutorial) {
         byte targetSpeed = raceConfig[3];
         // The short-circuit means speedCueTimer grows only while the chaser is inactive.
         if (!chaserCar.active && (speedCueTimer += timeStep) >= 20480 && bonusMeter >= 175) {
            PlayerState.playSpeedCue();
            speedCueTimer = 0;
         }

         // topSpeedCueTimer grows only at bonusMeter >= 250, faster with a higher raceConfig[3]. The cue is
         // suppressed in the last 20 segments of the final lap.
         if (bonusMeter >= 250 && (topSpeedCueTimer += timeStep * (targetSpeed + 1)) >= 40960
            && (player.lap < lapCount || player.segment <= segmentCount - 20)) {
            PlayerState.playTopSpeedCue();
            topSpeedCueTimer = 0;
         }
      } else if (gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 2 || gameMode == 6) {
         // previousBonusMeter follows bonusMeter down at once, so the cue plays once per upward crossing of
         // 175.
         if (previousBonusMeter > bonusMeter) {
            previousBonusMeter = bonusMeter;
         }

         if (bonusMeter >= 175 && previousBonusMeter < 175 && (gameMode != 6 || raceTime >= 2000)) {
            PlayerState.playSpeedCue();
         }

         if (bonusMeter >= 250) {
            if (topSpeedCueTimer >= 20480) {
               if (player.lap < lapCount || player.segment <= segmentCount - 20) {
                  PlayerState.playTopSpeedCue();
                  topSpeedCueTimer = 0;
               }
            } else {
               topSpeedCueTimer += timeStep;
            }
         }

         if (bonusMeter >= 250 && gameMode != 4) {
            if (chaserCar.active) {
               speedCueTimer = 0;
            } else if (speedCueTimer >= 40960) {
               PlayerState.playSpeedCue();
               speedCueTimer = 0;
            } else {
               speedCueTimer += timeStep;
            }
         }

         previousBonusMeter = bonusMeter;
      }

      if (gameMode == 1 && !isTutorial) {
         // Fires once, on the frame the player enters lap 2. The AI car spawns rivalSpawnGap*1024
         // from the player at the player's speed.
         if (player.lap == 2 && player.lap != player.previousLap) {
            aiCar.active = true;
            aiCar.spawnNear(player, rivalSpawnGap << 10);
            aiCar.mode = 2;
            aiCar.speed = player.speed;
         }

         // While spawns remain, the event repeats every 50 segments.
         if (!aiCar.active && aiCar.spawnsLeft() > 0 && player.segment % 50 == 0) {
            onEvent(15);
         }
      }

      if (gameMode == 2) {
         if (player.lap != player.previousLap) {
            eventFlags |= 32;
         }

         // Cleared every frame in mode 2.
         raceGoals[3] = 0;
      }
   }

    /**
     * Draws one frame of the track. It projects six road bands ahead of the camera, paints them
     * near to far while shrinking a clip window, fills the backdrop and ground above them, and
     * then draws tunnels, roadside shapes, buildings, signs and entities far to near, each inside
     * its band's window.
     */
    private static void renderTrack() {
        int endX = 0;
        int endDepth = 0;
        int endY = 0;
        // Angles index cosineTable masked with 0x7ff, so a full turn is 2048 steps. Reading at 512 -
        // a, a quarter turn back, gives the sine paired with the cosine cosineTable[a].
        int segment = cameraSegment;
        int yaw = cameraYaw;
        int pitch = segmentSlopes[segment] - cameraPitchAngle;
        int worldX = -cameraLateral;
        int worldDepth = -cameraSegmentPos;
        int worldY0 = -cameraY;
        // Moves the view origin along the player's own segment by player.offset, scaled by the
        // segment's pitch cosine with 12 fractional bits.
        int rise = player.offset * Assets.cosineTable[512 - (segmentSlopes[player.segment] - cameraPitchAngle) & 0x7ff] >> 12;
        // When the camera segment differs from the player's, one more segment's worth is added.
        // (cos << 10) >> 12 is a 1024-unit step times the cosine.
        if (player.segment != cameraSegment) {
            rise += Assets.cosineTable[512 - (segmentSlopes[cameraSegment] - cameraPitchAngle) & 0x7ff] << 10 >> 12;
        }
        int worldY = worldY0 - (rise + horizonShift);
        int fullRoadWidth = roadWidth << 1;
        int stepDepth = 0;

        // project the road bands ahead of the camera
        int slot;
        // Each slot stores the start point of one band plus its direction, so later passes can
        // reproject points inside it. Each step moves a quarter of the unit direction vector, and
        // the segment advances once per band.
        for (slot = 0; slot < 6; slot++) {
            // Per-band entity counts are zeroed here, before anything below registers or reads
            // them for this frame.
            bandEntityCounts[slot] = 0;
            bucketCounts[slot] = 0;
            int stepX = -Assets.cosineTable[512 - yaw & 0x7ff];
            stepDepth = Assets.cosineTable[yaw & 0x7ff] * Assets.cosineTable[pitch & 0x7ff] >> 12;
            short stepY = Assets.cosineTable[512 - pitch & 0x7ff];
            projSegment[slot] = segment;
            projX[slot] = worldX;
            projWorldDepth[slot] = worldDepth;
            projWorldY[slot] = worldY;
            projStepX[slot] = stepX;
            projStepDepth[slot] = stepDepth;
            projStepY[slot] = stepY;
            int nearX = worldX - roadWidth;
            int nearDepth = worldDepth;
            int nearY = worldY;
            worldX += stepX >> 2;
            worldDepth += stepDepth >> 2;
            worldY += stepY >> 2;
            endX = worldX - roadWidth;
            endDepth = worldDepth;
            endY = worldY;
            // A zero width and scale mark the band as not projected. The road, tunnel and shape
            // code all test for this before using the slot.
            projScreenWidth[slot] = 0;
            projScales[slot] = 0;
            // Depth 500 is the near plane. A band whose far end is still in front of it is skipped
            // entirely.
            if (endDepth >= 500) {
                // clip the band against the near plane
                if (nearDepth < 500) {
                    nearX = (endX - nearX) * (500 - nearDepth) / (endDepth - nearDepth) + nearX;
                    nearY = (endY - nearY) * (500 - nearDepth) / (endDepth - nearDepth) + nearY;
                    nearDepth = 500;
                }
                // Perspective factor focalLength / depth, with 12 fractional bits. Screen x is centred on
                // 120, half the 240-pixel width.
                int scale = (focalLength << 12) / nearDepth;
                int screenY = horizon - ((nearY - 240) * scale >> 12);
                int screenX = 120 + (nearX * scale >> 12);
                int screenWidth = fullRoadWidth * scale >> 12;
                // Rounds up to an even row, because road images are drawn every second line. For
                // example 37 becomes 38 and 38 stays 38.
                int evenY = screenY + 1 & ~1;
                // 22 pixels is the narrowest road image, so a thinner band is widened about its
                // centre. Width 10 becomes 22 and x moves left by 6.
                if (screenWidth < 22) {
                    screenX += screenWidth - 22 >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 608) {
                    int excess = screenWidth - 608;
                    screenX += (excess >> 1) + excess * cameraLateral / (roadWidth << 1);
                    screenWidth = 608;
                }
                projScreenX[slot] = screenX;
                projScreenY[slot] = evenY;
                projScreenWidth[slot] = screenWidth;
                projScales[slot] = scale;
            }
            segment++;
            // The track is a closed loop of segmentCount segments.
            if (segment >= segmentCount) {
                segment = 0;
            }
            yaw += segmentTurns[segment];
            pitch = segmentSlopes[segment] - cameraPitchAngle;
        }

        // After the loop slot is 6, so every per-band array needs at least seven entries. This
        // slot holds the far edge of band 5.
        projScreenWidth[slot] = 0;
        projScales[slot] = 0;
        // A stepDepth of 0 or less means the last step does not point away from the camera. In
        // that case the far edge stays unprojected.
        if (endDepth >= 500 && stepDepth > 0) {
            int scale = (focalLength << 12) / endDepth;
            int screenY = horizon - ((endY - 240) * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int screenWidth = fullRoadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            projX[slot] = worldX;
            projWorldDepth[slot] = worldDepth;
            projWorldY[slot] = worldY;
            if (screenWidth < 22) {
                screenX += screenWidth - 22 >> 1;
                screenWidth = 22;
            }
            projScreenX[slot] = screenX;
            projScreenY[slot] = evenY;
            projScreenWidth[slot] = screenWidth;
            projScales[slot] = scale;
        }
        setClipRect(0, 0, 240, 320);
        if (isTutorial) {
            graphics.setColor(mapSkyColors[0]);
        } else if (challengeMode) {
            graphics.setColor(mapSkyColors[challengeMap]);
        } else {
            graphics.setColor(mapSkyColors[stageMapIndex]);
        }
        // The sky colour comes from mapSkyColors: index 0 in the tutorial, challengeMap when challengeMode is
        // set, otherwise stageMapIndex.
        Sprite.fillRect(graphics, 0, 0, 240, 320);
        setClipRect(0, 0, 240, 320);

        int prevLeftTrim = 0;
        int prevRightTrim = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        boolean edgeStarted = false;
        boolean leftEdge = false;
        boolean rightEdge = false;
        int roadSegment = cameraSegment;
        // clipHeight is the lowest row still free. Each drawn band lowers it, so farther bands
        // only paint above nearer ones.
        clipHeight = 320;
        int clipTop = 320;
        // The horizontal window starts as the full screen shifted by cameraShiftX, like the other
        // fills that start at 0 - cameraShiftX.
        int clipX = 0 - cameraShiftX;
        int clipW = 240;
        int clipRight = clipX + 240;
        graphics.setColor(16711680);

        // road surface, edges and ground, near to far
        for (int band = 0; band < 6; band++) {
            // A band is drawn only when both its ends were projected. The window saved for it here
            // is what its roadside objects are clipped to later.
            boolean leftDone = false;
            boolean rightDone = false;
            if (projScreenWidth[band] != 0 && projScreenWidth[band + 1] != 0) {
                clipBottom[band] = clipTop;
                clipLeft[band] = clipX;
                clipWidth[band] = clipW;
                int nearX = projScreenX[band];
                int nearY = projScreenY[band];
                int nearWidth = projScreenWidth[band];
                int farX = projScreenX[band + 1];
                int farY = projScreenY[band + 1];
                int farWidth = projScreenWidth[band + 1];
                // segmentFlags bits 2-3 and 4-5 count lanes removed from the left and right. Each
                // lane is width / laneCount. For example width 240, laneCount 4 and leftTrim 1 gives
                // x + 60 and width 180.
                int leftTrim = segmentFlags[roadSegment] >> 2 & 3;
                int rightTrim = segmentFlags[roadSegment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftTrim <= 0 && rightTrim <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                } else if (leftTrim + rightTrim >= laneCount) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    int nearLane = nearWidth / laneCount;
                    int farLane = farWidth / laneCount;
                    int nearShift = nearLane * leftTrim;
                    int farShift = farLane * leftTrim;
                    roadNearX = nearX + nearShift;
                    roadNearWidth = nearWidth - (nearShift + nearLane * rightTrim);
                    roadFarX = farX + farShift;
                    roadFarWidth = farWidth - (farShift + farLane * rightTrim);
                }
                // A change of trim restarts the edge run, so the next wall or side strip picks up
                // fresh edge flags.
                if (leftTrim != prevLeftTrim || rightTrim != prevRightTrim) {
                    edgeStarted = false;
                }
                prevLeftTrim = leftTrim;
                prevRightTrim = rightTrim;

                // The top two bits of roadsideFlags select the cell kind. 128 is a wall with left and
                // right bits 0 and 1, 64 is a side strip whose strip is the low nibble, and 192 is
                // a tunnel. Bit 0x20 ends the current edge run.
                byte sideFlags = roadsideFlags[roadSegment];
                if (nearY >= 0 && farY <= 320) {
                    int depth;
                    int fog;
                    if ((depth = projWorldDepth[band]) > fogStart) {
                        // Fog runs from 0 at fogStart to 256 at depth 6144. For example fogStart
                        // 2048 at depth 4096 gives (2048 << 8) / 4096 = 128.
                        fog = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    if ((sideFlags & 0xc0) == 128) {
                        // Edge flags are latched at the start of a run and kept while edgeStarted
                        // holds.
                        if (!edgeStarted) {
                            leftEdge = (sideFlags & 1) != 0;
                            rightEdge = (sideFlags & 2) != 0;
                        }
                        int stripeColor = (roadSegment & 1) == 0 ? wallColorEven : wallColorOdd;
                        int shaded = blendColor(fogColor, stripeColor, fog);
                        graphics.setColor(shaded);
                        int fillHeight = clipHeight;
                        if (leftEdge) {
                            int left;
                            int right;
                            if (roadNearX < roadFarX) {
                                left = roadNearX;
                                right = roadFarX;
                            } else {
                                left = roadFarX;
                                right = roadNearX;
                                // When the road bends left, this band's own window is narrowed to
                                // the road's far side as well.
                                if (roadNearX > clipX) {
                                    clipWidth[band] += clipLeft[band] - right;
                                    clipLeft[band] = right;
                                }
                            }
                            if (right > clipRight) {
                                right = clipRight;
                            }
                            if (right > clipX) {
                                // The first band, or the first band of a run, extends the wall to
                                // the screen's left edge rather than to the road.
                                if (!edgeStarted || band == 0) {
                                    left = 0 - cameraShiftX;
                                }
                                if (left < clipX) {
                                    left = clipX;
                                }
                                graphics.fillRect(left, 0, right - left, fillHeight);
                                // The shared window shrinks past the wall, so farther bands and
                                // the backdrop cannot draw over it.
                                clipW += clipX - right;
                                clipX = right;
                            }
                            leftDone = true;
                        }
                        if (rightEdge) {
                            int right = roadNearX + roadNearWidth;
                            int left;
                            if ((left = roadFarX + roadFarWidth) > right) {
                                int swap = right;
                                right = left;
                                left = swap;
                                if (swap < clipRight) {
                                    clipWidth[band] = left - clipLeft[band];
                                }
                            }
                            if (left < clipX) {
                                left = clipX;
                            }
                            if (left < clipRight) {
                                if (!edgeStarted || band == 0) {
                                    right = 240 - cameraShiftX;
                                }
                                if (right > clipRight) {
                                    right = clipRight;
                                }
                                graphics.fillRect(left, 0, right - left, fillHeight);
                                clipW = left - clipX;
                            }
                            rightDone = true;
                        }
                        edgeStarted = true;
                    }

                    // clipRight is recomputed after the walls have moved clipX and clipW.
                    clipRight = clipX + clipW;

                    // A near row above the far row means the band faces away, as beyond a crest.
                    // Only the top of the object clip is moved for it.
                    if (nearY < farY) {
                        if (nearY < clipTop) {
                            clipTop = nearY + 1;
                        }
                        clipBottom[band] = clipTop;
                    } else if (nearY >= farY) {
                        // Rows start at the near edge but never below the last drawn row
                        // (clipHeight - 2) or row 318, so nearer bands are not overdrawn.
                        int rowY = nearY;
                        if (nearY >= clipHeight) {
                            rowY = clipHeight - 2;
                        } else if (rowY >= 320) {
                            rowY = 318;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        // Nothing is drawn when the band lies wholly above the free area or its
                        // window has no width.
                        if (rowY >= farY && clipWidth[band] > 0) {
                            int groundColor = (roadSegment & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundShaded = blendColor(groundFogColor, groundColor, fog);
                            if ((sideFlags & 0xc0) == 64) {
                                int strip = sideFlags & 0xf;
                                int stripBaseColor = sideStripColors[strip][roadSegment & 1];
                                int stripShaded = blendColor(fogColor, stripBaseColor, fog);
                                int stripWidth = sideStripWidths[strip];
                                int farScale = projScales[band + 1];
                                if (!edgeStarted) {
                                    leftEdge = false;
                                    rightEdge = false;
                                    // sideStripSides bits 0 and 1 say whether the strip appears on
                                    // the left or the right. Its outer edge is stripWidth scaled by
                                    // the band's perspective factor.
                                    byte stripSides = sideStripSides[strip];
                                    int nearOffset = stripWidth * projScales[band] >> 12;
                                    if ((stripSides & 1) != 0) {
                                        leftEdgeX = roadNearX - nearOffset;
                                        leftEdge = true;
                                    }
                                    if ((stripSides & 2) != 0) {
                                        rightEdgeX = roadNearX + roadNearWidth + nearOffset;
                                        rightEdge = true;
                                    }
                                    edgeStarted = true;
                                }
                                int farOffset = stripWidth * farScale >> 12;
                                int leftLimit = 0;
                                if (leftEdge) {
                                    int prevEdge = leftEdgeX;
                                    int newEdge;
                                    // The far edge is kept in leftEdgeX, so the next band's strip
                                    // starts exactly where this one ended.
                                    leftEdgeX = newEdge = roadFarX - farOffset;
                                    int farEdge = newEdge;
                                    int nearEdge = prevEdge;
                                    int cutY = nearY;
                                    int fillX;
                                    int triY;
                                    int triTop;
                                    if (farEdge > nearEdge) {
                                        if (nearEdge < clipX) {
                                            // When the slanted edge crosses clipX, the row where
                                            // it crosses is interpolated along the band and the
                                            // edge is cut there.
                                            cutY = farY + (nearY - farY) * (clipX - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = clipX;
                                        }
                                        fillX = nearEdge;
                                        triY = farY;
                                        triTop = farEdge;
                                    } else {
                                        if (farEdge < clipX) {
                                            farEdge = clipX;
                                        }
                                        fillX = farEdge;
                                        triY = nearY;
                                        triTop = nearEdge;
                                    }
                                    int max;
                                    // Ground is filled only up to 4 pixels inside the road edge,
                                    // leaving the road images to cover the seam.
                                    if ((max = Math.max(roadNearX + 4, roadFarX + 4)) > clipX) {
                                        if (max > triTop) {
                                            graphics.setColor(groundShaded);
                                            Sprite.fillRect(graphics, fillX, farY, max - fillX, nearY - farY);
                                        }
                                        graphics.setColor(stripShaded);
                                        if (triTop > clipX) {
                                            drawFilledTriangle(nearEdge, cutY, farEdge, farY, fillX, triY);
                                        }
                                        if (fillX > clipX) {
                                            Sprite.fillRect(graphics, clipX, farY, fillX - clipX, nearY - farY);
                                        }
                                    }
                                    leftDone = true;
                                    leftLimit = Math.max(roadNearX, roadFarX);
                                }
                                if (rightEdge) {
                                    int prevEdge = rightEdgeX;
                                    int newEdge;
                                    rightEdgeX = newEdge = roadFarX + roadFarWidth + farOffset;
                                    int farEdge = newEdge;
                                    int nearEdge = prevEdge;
                                    int cutY = nearY;
                                    int fillX;
                                    int triTop;
                                    int triY;
                                    if (farEdge < nearEdge) {
                                        if (nearEdge > clipRight) {
                                            cutY = farY + (nearY - farY) * (clipRight - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = clipRight;
                                        }
                                        fillX = nearEdge;
                                        triTop = farEdge;
                                        triY = farY;
                                    } else {
                                        if (farEdge > clipRight) {
                                            farEdge = clipRight;
                                        }
                                        fillX = farEdge;
                                        triTop = nearEdge;
                                        triY = nearY;
                                    }
                                    int min;
                                    if ((min = Math.min(roadNearX + roadNearWidth - 4, roadFarX + roadFarWidth - 4)) < clipRight) {
                                        if (min < triTop) {
                                            graphics.setColor(groundShaded);
                                            // leftLimit keeps the right-hand ground fill from
                                            // reaching back over a strip already drawn on the
                                            // left.
                                            if (min < leftLimit) {
                                                min = leftLimit;
                                            }
                                            Sprite.fillRect(graphics, min, farY, fillX - min, nearY - farY);
                                        }
                                        graphics.setColor(stripShaded);
                                        if (triTop < clipRight) {
                                            drawFilledTriangle(nearEdge, cutY, farEdge, farY, fillX, triY);
                                        }
                                        if (fillX < clipRight) {
                                            Sprite.fillRect(graphics, fillX, farY, clipRight - fillX, nearY - farY);
                                        }
                                    }
                                    rightDone = true;
                                }
                            }
                            // Sides not covered by a strip get plain ground from the window edge
                            // to 4 pixels inside the road.
                            if (!leftDone) {
                                int min = Math.min(Math.max(roadNearX, roadFarX) + 4, clipRight);
                                if (clipX < min) {
                                    graphics.setColor(groundShaded);
                                    Sprite.fillRect(graphics, clipX, farY, min - clipX, nearY - farY);
                                }
                            }
                            if (!rightDone) {
                                int max = Math.max(Math.min(roadNearX + roadNearWidth, roadFarX + roadFarWidth) - 4, clipX);
                                if (clipRight > max) {
                                    graphics.setColor(groundShaded);
                                    Sprite.fillRect(graphics, max, farY, clipRight - max, nearY - farY);
                                }
                            }
                            // road rows in 16.16 fixed point, two lines per step
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            // This branch has nearY >= farY, so farY - nearY - 1 is at most -1 and
                            // never zero. The steps are negative per row upward, with 16
                            // fractional bits. For example dx 10 over rows 200 to 180 gives (10 <<
                            // 16) / -21.
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            // The start is advanced by (rowY - nearY) rows because rowY may have
                            // been clamped above the near edge.
                            int rowX = (nearX << 16) + (rowY - nearY) * xStep;
                            int rowWidth = (nearWidth << 16) + (rowY - nearY) * widthStep;
                            int xStep2 = xStep << 1;
                            int widthStep2 = widthStep << 1;
                            if (leftTrim + rightTrim < laneCount) {
                                Image[] images = roadRowImages;
                                while (rowY >= farY) {
                                    int rowPixels = rowWidth >> 16;
                                    // There is one road image per 8 pixels of width, starting at
                                    // 22: 70 pixels selects image 6. Widths are held to 22..608 at
                                    // band ends, so the index runs 0..73.
                                    int frame = rowPixels - 22 >> 3;
                                    int width = images[frame].getWidth();
                                    // Centres the image on the interpolated road span. The lane
                                    // trim then hides roadLaneWidths[frame] pixels per trimmed lane.
                                    int drawX = (rowX >> 16) - (width - rowPixels >> 1);
                                    int trimLeft = roadLaneWidths[frame] * leftTrim;
                                    int visibleX = drawX + trimLeft;
                                    int visibleWidth = width - (trimLeft + roadLaneWidths[frame] * rightTrim);
                                    int overLeft;
                                    // The visible span is checked against the band's window, but
                                    // the image is still placed at its unclipped x. visibleWidth
                                    // only decides whether the row is drawn.
                                    if ((overLeft = visibleX - clipLeft[band]) < 0) {
                                        visibleWidth += overLeft;
                                        trimLeft -= overLeft;
                                        visibleX = clipLeft[band];
                                    }
                                    int overRight;
                                    if ((overRight = clipLeft[band] + clipWidth[band] - (visibleX + visibleWidth)) < 0) {
                                        visibleWidth += overRight;
                                    }
                                    if (visibleWidth > 0) {
                                        if (player.viewMode != 6) {
                                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                            Sprite.drawImage(graphics, images[frame], visibleX - trimLeft, rowY, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.setColor(4863938);
                                            int imageWidth = images[frame].getWidth();
                                            int imageHeight = images[frame].getHeight();
                                            graphics.fillRect(visibleX - trimLeft, rowY, imageWidth, imageHeight);
                                        }
                                    }
                                    rowY -= 2;
                                    rowX -= xStep2;
                                    rowWidth -= widthStep2;
                                }
                                // rowY ends two below the last drawn row, so this sets clipHeight
                                // to that row.
                                clipHeight = rowY + 2;
                            } else {
                                // A fully trimmed road draws no rows but still claims the band's
                                // height.
                                clipHeight = farY;
                            }
                        }
                    }
                }

                roadSegment++;
                if (roadSegment >= segmentCount) {
                    roadSegment = 0;
                }
                if ((sideFlags & 0x20) != 0) {
                    edgeStarted = false;
                }

                // white markings: centre line and both barriers
                int nearScaleL = projScales[band];
                // Both ends reuse the band's projection, with screen y nudged down by one row.
                int nearScaleR = projScales[band];
                int farScaleL = projScales[band + 1];
                int farScaleR = projScales[band + 1];
                int nearWorldYL = projWorldY[band];
                int nearWorldYR = projWorldY[band];
                int farWorldYL = projWorldY[band + 1];
                int farWorldYR = projWorldY[band + 1];
                int nearScreenYL = horizon - ((nearWorldYL - 240) * nearScaleL >> 12) + 1;
                int nearScreenYR = horizon - ((nearWorldYR - 240) * nearScaleR >> 12) + 1;
                int farScreenYL = horizon - ((farWorldYL - 240) * farScaleL >> 12) + 1;
                int farScreenYR = horizon - ((farWorldYR - 240) * farScaleR >> 12) + 1;

                // The centre line is a 100-unit strip around the band's centre x, drawn on every
                // other segment. The two three-point calls take the quad's corners near-left,
                // near-right, far-left and near-right, far-left, far-right.
                if (roadSegment % 2 == 0) {
                    int nearWorldXL = -50 + projX[band];
                    int nearWorldXR = 50 + projX[band];
                    int farWorldXL = -50 + projX[band + 1];
                    int farWorldXR = 50 + projX[band + 1];
                    int nearScreenXL = 120 + (nearWorldXL * nearScaleL >> 12);
                    int nearScreenXR = 120 + (nearWorldXR * nearScaleR >> 12);
                    int farScreenXL = 120 + (farWorldXL * farScaleL >> 12);
                    int farScreenXR = 120 + (farWorldXR * farScaleR >> 12);
                    graphics.setColor(16777215);
                    // Markings are drawn only when the far end projects above the near end.
                    if (farScreenYL < nearScreenYL && farScreenYR < nearScreenYR) {
                        drawFilledTriangle(nearScreenXL, nearScreenYL, nearScreenXR, nearScreenYR, farScreenXL, farScreenYL);
                        drawFilledTriangle(nearScreenXR, nearScreenYR, farScreenXL, farScreenYL, farScreenXR, farScreenYR);
                    }
                }

                // The left barrier spans 175 units, from -738 - roadWidth / 2 to -563 - roadWidth
                // / 2. The right barrier mirrors it.
                int leftNearWorldXL = -608 - (roadWidth >> 1) - 180 + projX[band] + 50;
                int leftNearWorldXR = -608 - (roadWidth >> 1) - 5 + projX[band] + 50;
                int leftFarWorldXL = -608 - (roadWidth >> 1) - 180 + projX[band + 1] + 50;
                int leftFarWorldXR = -608 - (roadWidth >> 1) - 5 + projX[band + 1] + 50;
                int leftNearScreenXL = 120 + (leftNearWorldXL * nearScaleL >> 12);
                int leftNearScreenXR = 120 + (leftNearWorldXR * nearScaleR >> 12);
                int leftFarScreenXL = 120 + (leftFarWorldXL * farScaleL >> 12);
                int leftFarScreenXR = 120 + (leftFarWorldXR * farScaleR >> 12);
                graphics.setColor(16777215);
                if (farScreenYL < nearScreenYL && farScreenYR < nearScreenYR) {
                    drawFilledTriangle(leftNearScreenXL, nearScreenYL, leftNearScreenXR, nearScreenYR, leftFarScreenXL, farScreenYL);
                    drawFilledTriangle(leftNearScreenXR, nearScreenYR, leftFarScreenXL, farScreenYL, leftFarScreenXR, farScreenYR);
                }

                int rightNearWorldXL = 608 + (roadWidth >> 1) + 5 + projX[band] - 50;
                int rightNearWorldXR = 608 + (roadWidth >> 1) + 180 + projX[band] - 50;
                int rightFarWorldXL = 608 + (roadWidth >> 1) + 5 + projX[band + 1] - 50;
                int rightFarWorldXR = 608 + (roadWidth >> 1) + 180 + projX[band + 1] - 50;
                int rightNearScreenXL = 120 + (rightNearWorldXL * nearScaleL >> 12);
                int rightNearScreenXR = 120 + (rightNearWorldXR * nearScaleR >> 12);
                int rightFarScreenXL = 120 + (rightFarWorldXL * farScaleL >> 12);
                int rightFarScreenXR = 120 + (rightFarWorldXR * farScaleR >> 12);
                // The right barrier reuses the white set for the left one.
                if (farScreenYL < nearScreenYL && farScreenYR < nearScreenYR) {
                    drawFilledTriangle(rightNearScreenXL, nearScreenYL, rightNearScreenXR, nearScreenYR, rightFarScreenXL, farScreenYL);
                    drawFilledTriangle(rightNearScreenXR, nearScreenYR, rightFarScreenXL, farScreenYL, rightFarScreenXR, farScreenYR);
                }
            } else {
                roadSegment++;
                if (roadSegment >= segmentCount) {
                    roadSegment = 0;
                }
            }
        }

        // Slot 6 keeps the window left after all bands. The backdrop and ground are clipped to it.
        clipLeft[6] = clipX;
        clipWidth[6] = clipW;
        resetClip();

        int backdropHeight = backdropSprite.getFrameHeight(0);
        int groundTop = backdropY + backdropHeight;
        if (groundTop == 200) groundTop = 0x113;
        // The backdrop is cut off where the road already covers the screen.
        if (groundTop > clipHeight) {
            backdropHeight = clipHeight - backdropY;
            groundTop = clipHeight;
        }

        if (clipWidth[6] > 0) {
            if (backdropHeight > 0) {
                int backdropX = backdropScrollX - cameraShiftX;
                Sprite.setClip(graphics, 0, backdropY, 480, backdropHeight);

                // For these lapFlags values the backdrop frames are fixed. Otherwise they scroll
                // with backdropScrollX - cameraShiftX.
                if (lapFlags[0] == 2 || lapFlags[0] == 4 || lapFlags[0] == 6 || lapFlags[0] == 8 || lapFlags[0] == 12) {
                    backdropSprite.drawFrame(graphics, 0, 0, backdropY, 0);
                    backdropSprite.drawFrame(graphics, 1, 240, backdropY, 0);
                    if (lapFlags[0] == 8) backdropSprite.drawFrame(graphics, 2, 110, backdropY, 0);
                } else {
                    backdropSprite.drawFrame(graphics, 0, backdropX, backdropY, 0);
                    backdropSprite.drawFrame(graphics, 1, backdropX, backdropY, 0);

                    // Extra copies of frame 0 are drawn 240 pixels apart, so any scroll offset
                    // still fills the 240-pixel width without a gap.
                    if (backdropX <= 0 || backdropX >= 240) {
                        if (backdropX > 240) {
                            backdropSprite.drawFrame(graphics, 0, backdropX - 240, backdropY, 0);
                            backdropSprite.drawFrame(graphics, 0, backdropX - 0x1e0, backdropY, 0);
                        } else if (backdropX <= 0) {
                            backdropSprite.drawFrame(graphics, 0, backdropX + 240, backdropY, 0);
                        } else if (backdropX == 240) {
                            backdropSprite.drawFrame(graphics, 0, backdropX - 240, backdropY, 0);
                        }
                    } else {
                        backdropSprite.drawFrame(graphics, 0, backdropX - 240, backdropY, 0);
                        backdropSprite.drawFrame(graphics, 0, backdropX + 240, backdropY, 0);
                    }
                }
                Sprite.setClip(graphics, clipLeft[6], 0, clipWidth[6], 320);
            }

            // Ground colour fills from the backdrop's bottom down to the first row the road
            // claimed.
            if (groundTop < clipHeight) {
                graphics.setColor(groundFogColor);
                Sprite.fillRect(graphics, 0 - cameraShiftX, groundTop, 240, clipHeight - groundTop);
            }
        }

        // Which entities take part depends on the state: pickups are skipped after a
        // crash, the boss and chaser in mode 4, aiCar in modes 4 and 6. The player is always
        // included.
        if (!crashed) {
            for (int i = 0; i < pickups.length; i++) {
                registerEntity(pickups[i]);
            }
        }
        if (gameMode != 4) registerEntity(bossEntity);
        if (gameMode != 4 && gameMode != 6) registerEntity(aiCar);
        if (gameMode != 4) registerEntity(chaserCar);
        registerEntity(player);

        int windowWidth = 0;
        int windowHeight = 0;
        int windowStepX = 0;
        int windowStepY = 0;
        // The sideways drift of the road centre over three bands, divided by 10. For example a
        // drift of 300 gives 30. It shifts the far ends of the lines drawn at the end.
        roadDrift = (projX[3] - projX[0]) / 10;

        // roadside objects, far to near
        for (int band = 5; band >= 0; band--) {
            // Objects are drawn far to near so nearer ones overdraw farther ones. Each band is
            // clipped to the window saved when its road was drawn.
            resetClip();
            Sprite.clipRect(graphics, clipLeft[band], 0, clipWidth[band], clipBottom[band]);
            int segmentIndex = projSegment[band];
            int segX = projX[band];
            int segDepth = projWorldDepth[band];
            int segY = projWorldY[band];
            int segScale = projScales[band];

            int fog;
            if (segDepth > fogStart) {
                fog = (segDepth - fogStart << 8) / (6144 - fogStart);
            } else {
                fog = 0;
            }

            byte sideFlags;
            if ((sideFlags = roadsideFlags[segmentIndex]) != 0 && (sideFlags & 0xc0) == 192) {
                int left;
                int right;
                int bottom;
                // The nearest band's tunnel spans the whole screen from the top. Farther bands use
                // the band's projected width and tunnelHeight above the road.
                if (band == 0) {
                    left = 0 - cameraShiftX;
                    right = 240 - cameraShiftX;
                    bottom = 0;
                } else {
                    left = projScreenX[band];
                    right = left + projScreenWidth[band];
                    bottom = horizon - ((segY + tunnelHeight) * segScale >> 12);
                }
                // A tunnel cell between two tunnel cells is drawn as interior. Otherwise it is the
                // fogged entry face. Both use two walls and a lintel. The neighbours wrap at the
                // lap's seam.
                if ((roadsideFlags[(segmentIndex + segmentCount - 1) % segmentCount] & 0xc0) == 192 && (roadsideFlags[(segmentIndex + 1) % segmentCount] & 0xc0) == 192) {
                    // Wall thickness is the band width times tunnelWallWidth / 1024.
                    int wall = (right - left) * tunnelWallWidth >> 10;
                    int floor = projScreenY[band];
                    int top = bottom - (floor - bottom) * tunnelLintelHeight / tunnelHeight;
                    int tunnelColor;
                    if ((segmentIndex & 1) == 0) {
                        tunnelColor = tunnelColorEven;
                    } else {
                        tunnelColor = tunnelColorOdd;
                    }
                    graphics.setColor(tunnelColor);
                    clipAndDraw(left - wall, top, wall, floor - top);
                    clipAndDraw(right, top, wall, floor - top);
                    clipAndDraw(left, top, right - left, bottom - top);
                } else {
                    int wall = (right - left) * tunnelWallWidth >> 10;
                    int floor = projScreenY[band];
                    int top = bottom - (floor - bottom) * tunnelLintelHeight / tunnelHeight;
                    int entryColor = tunnelEntryColor;
                    if (fog > 0) {
                        entryColor = blendColor(fogColor, entryColor, fog);
                    }
                    graphics.setColor(entryColor);
                    clipAndDraw(left - wall, top, wall, floor - top);
                    clipAndDraw(right, top, wall, floor - top);
                    clipAndDraw(left, top, right - left, bottom - top);
                }
            }

            short decor;
            // segmentDecor's top nibble picks the decoration: 0x1000 sign, 0x2000 building, 0x3000
            // part shape. Bit 0x800 mirrors it to the other side, and the low 11 bits index the
            // shape.
            if ((decor = segmentDecor[segmentIndex]) != 0) {
                // shapes built from colour, box, triangle and line parts
                if ((decor & 0xf000) == 0x3000 && band < 0xf) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int shape = decor & 0x7ff;
                    int partColor = 0;
                    for (int partIndex = 0; partIndex < shapePartCounts[shape]; partIndex++) {
                        short[] part;
                        // Part kind 0 sets the colour from part[1..3] as red, green and blue. It
                        // stays in effect for the parts after it.
                        if ((part = shapeParts[shape][partIndex])[0] == 0) {
                            partColor = part[3] + (part[2] << 8) + (part[1] << 16);
                            if (fog != 0) {
                                partColor = blendColor(fogColor, partColor, fog);
                            }
                        } else if (part[0] == 1) {
                            int partRight;
                            int partLeft;
                            // Mirroring negates the x offset, so the box extends leftwards from
                            // segX - part[1].
                            if (mirrored) {
                                partRight = -part[1] + segX;
                                partLeft = partRight - part[3];
                            } else {
                                partLeft = part[1] + segX;
                                partRight = partLeft + part[3];
                            }
                            int partBottom = part[2] + segY;
                            int partTop = partBottom + part[4];
                            int screenLeft = 120 + (partLeft * segScale >> 12);
                            int screenRight = 120 + (partRight * segScale >> 12);
                            int screenTop = horizon - ((partTop - 240) * segScale >> 12);
                            int screenBottom = horizon - ((partBottom - 240) * segScale >> 12);
                            graphics.setColor(partColor);
                            clipAndDraw(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (part[0] == 2) {
                            // Point y values pack a band offset in the top bits (>> 14, sign kept)
                            // and a height in the low 13 bits. This lets one shape reach into
                            // later bands.
                            int bandA = band + (part[2] >> 14);
                            int bandB = band + (part[4] >> 14);
                            int bandC = band + (part[6] >> 14);
                            // Triangles stay within bands 0-5. Lines below may use slot 6, the far
                            // edge of band 5.
                            if (bandA < 6 && bandB < 6 && bandC < 6) {
                                int scaleA = projScales[bandA];
                                int scaleB = projScales[bandB];
                                int scaleC = projScales[bandC];
                                // A zero scale means that band was not projected, so the shape is
                                // dropped.
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int worldYA = (part[2] & 0x1fff) + projWorldY[bandA];
                                    int worldYB = (part[4] & 0x1fff) + projWorldY[bandB];
                                    int worldYC = (part[6] & 0x1fff) + projWorldY[bandC];
                                    int worldXA;
                                    int worldXB;
                                    int worldXC;
                                    if (mirrored) {
                                        worldXA = -part[1] + projX[bandA];
                                        worldXB = -part[3] + projX[bandB];
                                        worldXC = -part[5] + projX[bandC];
                                    } else {
                                        worldXA = part[1] + projX[bandA];
                                        worldXB = part[3] + projX[bandB];
                                        worldXC = part[5] + projX[bandC];
                                    }
                                    int screenXA = 120 + (worldXA * scaleA >> 12);
                                    int screenXB = 120 + (worldXB * scaleB >> 12);
                                    int screenXC = 120 + (worldXC * scaleC >> 12);
                                    int screenYA = horizon - ((worldYA - 240) * scaleA >> 12);
                                    int screenYB = horizon - ((worldYB - 240) * scaleB >> 12);
                                    int screenYC = horizon - ((worldYC - 240) * scaleC >> 12);
                                    graphics.setColor(partColor);
                                    drawFilledTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (part[0] == 3) {
                            int bandA = band + (part[2] >> 14);
                            int bandB = band + (part[4] >> 14);
                            if (bandA <= 6 && bandB <= 6) {
                                int scaleA = projScales[bandA];
                                int scaleB = projScales[bandB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int worldYA = (part[2] & 0x1fff) + projWorldY[bandA];
                                    int worldYB = (part[4] & 0x1fff) + projWorldY[bandB];
                                    int worldXA;
                                    int worldXB;
                                    if (mirrored) {
                                        worldXA = -part[1] + projX[bandA];
                                        worldXB = -part[3] + projX[bandB];
                                    } else {
                                        worldXA = part[1] + projX[bandA];
                                        worldXB = part[3] + projX[bandB];
                                    }
                                    int screenXA = 120 + (worldXA * scaleA >> 12);
                                    int screenXB = 120 + (worldXB * scaleB >> 12);
                                    int screenYA = horizon - ((worldYA - 240) * scaleA >> 12);
                                    int screenYB = horizon - ((worldYB - 240) * scaleB >> 12);
                                    graphics.setColor(partColor);
                                    Sprite.drawLine(graphics, screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // building with a window grid and one visible side; band 5 has no farther band
                // for its back corners, so it draws none, and its cars are still drawn below
                if (segDepth > 500 && (decor & 0xf000) == 0x2000 && band < 5) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int shape = decor & 0x7ff;
                    // The building's inner face stands roadWidth + buildingGap from the centre.
                    // When mirrored it is placed wholly on the other side.
                    int innerX = roadWidth + buildingGap;
                    short buildingWidth = buildingWidths[shape];
                    if (mirrored) {
                        innerX = -innerX - buildingWidth;
                    }
                    int outerX = innerX + buildingWidth;
                    int frontLeft = 120 + ((segX + innerX) * segScale >> 12);
                    int frontRight = 120 + ((segX + outerX) * segScale >> 12);
                    int frontTop = horizon - ((segY + buildingHeights[shape] - 240) * segScale >> 12);
                    int frontBottom = horizon - ((segY - 240) * segScale >> 12);
                    int farScale = projScales[band + 1];
                    int farWorldY = projWorldY[band + 1];
                    int backTop = horizon - ((farWorldY + buildingHeights[shape] - 240) * farScale >> 12);
                    int backBottom = horizon - ((farWorldY - 240) * farScale >> 12);
                    int frontColor = blendColor(buildingColors[shape], 0, buildingFrontShade);
                    if (fog != 0) {
                        frontColor = blendColor(fogColor, frontColor, fog);
                    }
                    graphics.setColor(frontColor);
                    clipAndDraw(frontLeft, frontTop, frontRight - frontLeft, frontBottom - frontTop);
                    // There is one window column per 400 units of width and one row per 600 of
                    // height. For example 1200 × 1800 gives 3 × 3 windows, each half a step wide,
                    // inset a quarter step.
                    int columns = buildingWidths[shape] / 400;
                    int rows = buildingHeights[shape] / 600;
                    if (columns != 0) {
                        windowStepX = (frontRight - frontLeft) / columns;
                        windowWidth = windowStepX >> 1;
                    }
                    if (rows != 0) {
                        windowStepY = (frontBottom - frontTop) / rows;
                        windowHeight = windowStepY >> 1;
                    }
                    int windowColor = blendColor(3782655, 0, buildingFrontShade);
                    if (fog != 0) {
                        windowColor = blendColor(fogColor, windowColor, fog);
                    }
                    graphics.setColor(windowColor);
                    if (columns != 0 && rows != 0) {
                        for (int column = 0; column < columns; column++) {
                            for (int row = 0; row < rows; row++) {
                                clipAndDraw(frontLeft + windowStepX * column + (windowStepX >> 2), frontTop + windowStepY * row + (windowStepY >> 2), windowWidth, windowHeight);
                            }
                        }
                    }
                    int backRight = 120 + ((projX[band + 1] + outerX) * farScale >> 12);
                    int backLeft = 120 + ((projX[band + 1] + innerX) * farScale >> 12);
                    // If the back corner projects right of the front, the right side faces the
                    // camera and is lit. Otherwise the left side shows in shade.
                    if (backRight > frontRight) {
                        int sideColor = blendColor(buildingColors[shape], 0xffffff, buildingRightLight);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawFilledTriangle(frontRight, frontTop, backRight, backTop, frontRight, frontBottom);
                        drawFilledTriangle(backRight, backTop, frontRight, frontBottom, backRight, backBottom);
                    } else {
                        int sideColor = blendColor(buildingColors[shape], 0, buildingLeftShade);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawFilledTriangle(backLeft, backTop, frontLeft, frontTop, backLeft, backBottom);
                        drawFilledTriangle(frontLeft, frontTop, backLeft, backBottom, frontLeft, frontBottom);
                    }
                }
                if ((decor & 0xf000) == 0x1000 && segDepth > 500) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int shape = decor & 0x7ff;
                    short signOffset = signOffsets[shape];
                    int kind = signKinds[shape] & 0xff;
                    int signX = signOffset + segX;
                    int signY = signHeights[kind] + segY;
                    // Sign scale is (740 + cameraPullback) / depth, capped at 4096. For example
                    // depth 1480 with offset 0 gives 2048.
                    drawScaledImage(kind + 13, Math.min(4096, (740 + cameraPullback << 12) / segDepth), 120 + (signX * segScale >> 12),
                            horizon - (signY * segScale >> 12), mirrored ? 1 : 0);
                }
            }

            if (band <= 12) {
                // drawBack runs for all of this band's bucket entries before drawFront runs for
                // its fx slots.
                PlayerState[] entries = bucketEntries[band];
                short count = bucketCounts[band];
                for (int i = 0; i < count; i++) {
                    entries[i].drawBack();
                }
                PlayerState[] fxEntries = bandEntities[band];
                count = bandEntityCounts[band];
                for (int i = 0; i < count; i++) {
                    fxEntries[i].drawFront();
                }
            }
        }

        resetClip();
        // This speed-line overlay (speedLines) is drawn only while not crashed and with player.viewMode above 1.
        if (!crashed && player.viewMode > 1) {
            resetClip();
            int lineClipX = 1;
            int lineClipY = 1;
            int lineClipWidth = 238;
            int lineClipHeight = 318;
            Sprite.clipRect(graphics, lineClipX - cameraShiftX, lineClipY - cameraShiftY, lineClipWidth, lineClipHeight);

            for (int i = 0; i < 5; i++) {
                int lineDirX = Assets.cosineTable[512 - speedLines[i][0] & 0x7ff] << 4;
                int lineDirY = Assets.cosineTable[speedLines[i][0] & 0x7ff] << 4;
                int lineReach = (60 - viewOffsetY + speedLines[i][1]) / 10;
                // Lines with angles from 624 to 1416 of the 2048-step turn use leftLineColor, the rest
                // rightLineColor.
                if (speedLines[i][0] >= 624 && speedLines[i][0] <= 1416) {
                    graphics.setColor(leftLineColor);
                } else {
                    graphics.setColor(rightLineColor);
                }
                Sprite.drawLine(graphics, 120 + (lineDirX * 20 >> 12), 170 + viewOffsetY + (lineDirY * 20 >> 12), 120 + roadDrift + (lineDirX * lineReach >> 12), 170 + viewOffsetY + (lineDirY * lineReach >> 12));
            }
            if (player.viewMode > 2) {
                // Bits 1-3 of tickCount choose one of eight index sets. Each index selects an x,
                // y, y-end triple in streakPoints.
                int streakFrame = (tickCount >> 1) & 7;
                int[] streakSet = streakSets[streakFrame];
                for (int i = 0; i < streakSet.length; i++) {
                    int pointIndex = streakSet[i] * 3;
                    int lineStartX = streakPoints[pointIndex] + player.screenX - player.steer * 15;
                    int lineStartY = streakPoints[pointIndex + 1] + player.screenY;
                    int lineEndY = 320 - streakPoints[pointIndex + 2];
                    int lineEndX;
                    // The line runs from (120, 125) through the point and is extended to row
                    // lineEndY. Row 125 itself would divide by zero, so it becomes vertical. For
                    // example (100, 105) to row 65 ends at x 60.
                    if (lineStartY == 125) {
                        lineEndX = lineStartX;
                    } else {
                        lineEndX = 120 - (((120 - lineStartX << 12) / (125 - lineStartY) * (125 - lineEndY)) >> 12);
                    }
                    graphics.setColor(14600869);
                    graphics.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
                }
            }
        }
    }

	// Adds an active entity to the per-lane lists of the lanes ahead of the camera.
	private static void registerEntity(PlayerState entity) {
		if (!entity.active)
			return;
		int band;
		// Lane is the segment distance ahead of projSegment[0], wrapped by segmentCount so entities past
		// the map seam still count; segment 2 with projSegment[0] = segmentCount - 1 gives band 3.
		if ((band = entity.segment - projSegment[0]) < 0) {
			band = band + segmentCount;
		}
		// Bands 0 to 4 are taken whole; band 5 only takes entities whose offset is below
		// cameraSegmentPos.
		if ((band < 5 || (band == 5 && entity.offset < cameraSegmentPos)) && entity.isVisible(band)) {
			// Sorted insertion, descending by offset; equal offsets keep insertion order.
			short count = bandEntityCounts[band];
			PlayerState[] bandList = bandEntities[band];
			int insertAt = 0;
			// A full bandList leaves the entity out of the sorted list, but the bucket add below still
			// runs.
			if (count < bandList.length) {
				while (insertAt < count && bandList[insertAt].offset >= entity.offset) {
					insertAt = insertAt + 1;
				}
				// Shifting from the end toward insertAt moves each entry before its slot is
				// overwritten.
				for (int shift = count; shift > insertAt; shift--) {
					bandList[shift] = bandList[shift - 1];
				}
				bandList[insertAt] = entity;
				bandEntityCounts[band]++;
			}
			// Types 0 and 4 are also listed in the per-band bucket, in arrival order.
			if (entity.type == 0 || entity.type == 4) {
				bucketEntries[band][bucketCounts[band]] = entity;
				bucketCounts[band]++;
			}
		}
	}

	// Resets the game state for a new round.
	private static void resetGame() {
		PlayerState.needsReset = true;
		objectiveStatus[0] = -1;
		objectiveStatus[1] = -1;
		shownObjective = 0;
		focalLength = 128;
		cameraY = 1080;
		viewOffsetY = 0;
		raceWon = false;
		raceFinished = false;
		soundStarted = false;
		resultSaved = false;
		for (int i = 0; i < 2; i++) {
			pickups[i].active = false;
		}
		// Modes 4 and 6 keep enemyEntity and aiCar; mode 4 also keeps chaserCar, bossEntity and
		// the boss timer.
		if (gameMode != 4 && gameMode != 6) {
			enemyEntity.active = false;
		}
		if (gameMode != 4 && gameMode != 6) {
			aiCar.active = false;
		}
		if (gameMode != 4) {
			chaserCar.active = false;
		}
		if (gameMode != 4) {
			bossEntity.active = false;
			PlayerState.pursuerTimer = 0;
		}
		// This default start is replaced below for modes 3, 4 and 6 outside the tutorial, but the
		// camera fields set next are derived from this default position, not the replacement.
		player.setPosition(0, 1, -3072, 0);
		player.speed = 0;
		player.steer = 0;
		player.active = true;
		PlayerState.frameCount = 0;
		PlayerState.lastIndex = -1;
		// Reset the camera centre.
		cameraYaw = 0;
		cameraPitchAngle = 0;
		// Player start point.
		cameraSegment = player.segment;
		// The camera starts 740 units behind the player; an offset of 500 gives -240, which the
		// wrap below turns into 784 in the previous segment, and segment 0 becomes segmentCount - 1.
		cameraSegmentPos = player.offset - 740;
		cameraLateral = player.lateral;
		resetCounter = 0;
		trackHeading = 0;
		trackElevation = 0;
		// A negative offset wraps back into the previous segment.
		if (cameraSegmentPos < 0) {
			cameraSegmentPos += 1024;
			if (--cameraSegment < 0) {
				cameraSegment += segmentCount;
			}
		}
		backdropScrollX = 0;
		horizon = 205;
		bonusMeter = 0;
		PlayerState.speedScale = 4096;
		PlayerState.turnScale = 4096;
		short carStat;
		// Since * binds tighter than >>, sum is carStat * (4096 + ownedStats[4]) / 4096, so the
		// duration cancels and energyRate is 4096 * 4096 / (4096 + ownedStats[4]) up to rounding;
		// ownedStats[4] = 4096 gives 2048.
		int sum = (carStat = carBaseStats[raceConfig[0]][3])
				+ (carStat * ownedStats[4] >> 12);
		energyRate = (carStat << 12) / sum;
		// boostTarget, boostBarLevel and boostTrail are copied from boostEnergy further down, so this
		// assignment has to stay before them.
		boostEnergy = 1024;
		raceEarnings = 0;
		introPhaseTimer = 0;
		introPhase = 0;
		// tutorialStep is cleared only in the tutorial; a normal round keeps it.
		if (isTutorial) {
			tutorialStep = 0;
		}
		introFillTime = 0;
		crashed = false;
		cameraLateral = player.lateral;
		takedownCount = 0;
		eventTextId = -1;
		bonusTicks = 0;
		// Slot 1 is set first and slot 0 copied from it, so both start at 20 in all seven rows.
		for (int i = 0; i < 7; i++) {
			PlayerState.counters[i][1] = 20;
			PlayerState.counters[i][0] = PlayerState.counters[i][1];
		}
		// PlayerState.resetAll is skipped in the same modes that keep enemyEntity and aiCar
		// active.
		if (gameMode != 4 && gameMode != 6) {
			PlayerState.resetAll();
		}
		// lastPosition later copies racePlace, so this choice must come first.
		if (gameMode == 1) {
			racePlace = 1;
		} else if (gameMode == 4) {
			racePlace = 3;
		} else {
			racePlace = opponentCount;
		}
		initRandomPairs();
		elapsedMillis = 0;
		for (int i = 0; i < rewardStats.length; i++) {
			rewardStats[i] = 0;
		}
		player.target = 0;
		PlayerState.lap = 1;
		// Only outside the tutorial; in the tutorial every mode keeps the default start and rivalSpawnGap is
		// left unchanged.
		if ((gameMode == 1) && !isTutorial) {
			rivalSpawnGap = 20;
		} else if ((gameMode == 4) && !isTutorial) {
			player.setPosition(0, segmentCount - 1, -7168, 0);
			player.startSpeed = 0x10aaa;
			textScrollX = 0;
			textScrollY = 0;
			helpText = "";
			helpTextFrames = 0;
			player.target = -1;
		} else if ((gameMode == 3) && !isTutorial) {
			player.setPosition(0, segmentCount - 1, -7168, 0);
			player.startSpeed = 0x10aaa;
			player.target = -1;
		} else if ((gameMode == 6) && !isTutorial) {
			player.setPosition(0, segmentCount - 1, -7168, 0);
			player.startSpeed = 0x10aaa;
			player.target = -1;
			isInputLocked = false;
		}
		raceTime = 0;
		raceGoals[4] = 0;
		hasWon = false;
		bannerSlot = 0;
		for (int i = 0; i < 1; i++) {
			eventTimers[i] = 0;
		}
		comboPoints = 0;
		comboDelay = 0;
		comboHits = 0;
		extraBackdropY = extraBackdropBaseY;
		backdropY = backdropBaseY + 75;
		backdropScrollX = 0;
		PlayerState.resetEffects();
		slowMotionTimer = 0;
		slowMotion = false;
		eventFlags = 0;
		boostTarget = boostEnergy;
		boostBarLevel = boostEnergy;
		boostTrail = boostEnergy;
		lastPosition = racePlace;
		idleRevs = 1024;
		cameraPullback = 0;
		resetView();
		tickCount = 0;
		viewBlendTimer = 0;
		horizonShift = 0;
		PlayerState.distance = 0;
		PlayerState.elapsedTicks = 0;
		finalPhase = false;
		inLongCurve = false;
		// Each row is cleared before the array is dropped; a null unlockPages is skipped.
		if (unlockPages != null) {
			for (int i = 0; i < unlockPages.length; i++) {
				unlockPages[i] = null;
			}
			unlockPages = null;
		}
		isRunning = false;
		PlayerState.finished = false;
	}

	// Reinitializes menu state for a new screen.
	private static void resetOptions(int option) {
		// Clears only the first ten entries, so selection and dirtyFlags need at least ten each.
		for (int i = 0; i < 10; i++) {
			selection[i] = 0;
			dirtyFlags[i] = false;
		}
		// Returns to depth 0 at node 0.
		menuDepth = 0;
		currentNode = 0;
		confirmEnabled = true;
	}

	// Opens the menu node linked from the given option of the current node.
	private static void enterOption(int choice) {
		// Is there the deeper option?
		int next;
		// Column choice + 3 of a node row holds the child node index, -1 for none; column 0 holds
		// that node's screen id. With no child this acts as going back.
		if ((next = menuNodes[currentNode][choice + 3]) == -1) {
			goBack();
		} else {
			int target = menuNodes[next][0];
			// Save history.
			historyStack[menuDepth] = currentNode;
			setScreen(target);
			currentNode = next;
			// The current node was stored at the current depth before the depth grows, which is
			// the slot goBack reads after decrementing.
			menuDepth++;
			// The new depth starts with its first item selected.
			selection[menuDepth] = 0;
		}
		// Set on both paths, including a goBack at depth 0 that changed nothing.
		confirmed2 = true;
	}

	// Handles navigation between menu screens.
	private static void navigate(int choice, boolean push) {
		// Is there the deeper option?
		int next;
		if ((next = menuNodes[currentNode][choice + 3]) == -1) {
			goBack();
		} else {
			int target = menuNodes[next][0];
			if (push) {
				historyStack[menuDepth] = currentNode;
				setScreen(target);
				currentNode = next;
				menuDepth++;
			} else {
				// Replace.
				historyStack[menuDepth] = currentNode;
				// Without push the depth stays the same, so goBack returns to the replaced node's
				// parent rather than to the replaced node.
				resetScreen(target);
				currentNode = next;
			}
		}
		confirmed2 = true;
	}

	// Navigates back to the previous screen.
	private static void goBack() {
		// At depth 0 nothing changes, and confirmed2 and backdropDirty keep their values.
		if (menuDepth > 0) {
			menuDepth--;
			currentNode = historyStack[menuDepth];
			confirmEnabled = true;
			setScreen(menuNodes[currentNode][0]);
			confirmed2 = true;
			backdropDirty = true;
		}
	}

	// Processes keyboard input and navigation logic.
	private static boolean handleKeyInput(int slot, int limit, int negKey, int posKey, boolean wrap) {
		// Keys 15, 18 and 6 confirm, but only while confirmEnabled is set; a negative keyStates
		// entry counts as pressed. This check runs before any movement, so a confirm frame never
		// changes the selection.
		if (confirmEnabled && ((keyStates[15] < 0)
				|| ((keyStates[18]) < 0)
				|| ((keyStates[6]) < 0))) {
			// Confirm sounds are chosen only in confirmSoundOn; any exception from Assets is swallowed
			// so sound never prevents the true return.
			if (confirmSoundOn) {
				try {
					if (selection[slot] == 1
							&& musicEnabled
							&& (screenId == 20 || screenId == 60)) {
						if (screenId == 20) {
							Assets.playSound(0, 0, 1);
						} else if (screenId == 60) {
							Assets.playSound(1, 0, 1);
						}
					} else if ((screenId != 20 && screenId != 60 && screenId != 49)
							|| selection[slot] != 0 || !sfxEnabled) {
						// Every sound below needs sfxEnabled and an idle channel 0.
						if (!Assets.isSoundPlaying(0) && sfxEnabled) {
							if (screenId != 18 && screenId != 64) {
								if (screenId == 61 || screenId == 19 || screenId == 36) {
									Assets.stopSound(0);
									if (selection[slot] == 0) {
										Assets.playSound(9, 0, 1);
									} else {
										Assets.playSound(8, 0, 1);
									}
								} else if (screenId == 50) {
									Assets.stopSound(0);
									if (selection[slot] == 0) {
										Assets.playSound(8, 0, 1);
									} else {
										Assets.playSound(9, 0, 1);
									}
								} else if (!(screenId != 27
										&& screenId != 29
										&& screenId != 32
										&& screenId != 49
										&& screenId != 20
										&& screenId != 60 && screenId != 51)) {
									if (!(screenId == 20
											|| screenId == 60)
											|| selection[slot] == 1) {
										if (carStates[selection[menuDepth]] == 0
												&& screenId == 29) {
											Assets.stopSound(0);
											Assets.playSound(20, 0, 1);
										} else {
											if (carStates[selection[menuDepth]] != 0
													&& screenId == 29) {
												int cost = carTable[selection[menuDepth]][6];
												Assets.stopSound(0);
												if (money < cost) {
													Assets.stopSound(0);
													Assets.playSound(18, 0, 1);
												} else {
													if (buyingMode) {
														if (selection[2] == 1) {
															Assets.stopSound(0);
															Assets.playSound(22, 0, 1);
														} else {
															Assets.stopSound(0);
															Assets.playSound(9, 0, 1);
														}
													} else {
														Assets.stopSound(0);
														Assets.playSound(8, 0, 1);
													}
												}
											} else {
												if (!(screenId == 20
														|| screenId == 60)
														&& screenId != 51) {
													if (eventStates[selection[menuDepth]][0] != 0) {
														Assets.stopSound(0);
														Assets.playSound(8, 0, 1);
													} else {
														if (screenId != 49) {
															Assets.stopSound(0);
															Assets.playSound(18, 0, 1);
														} else {
															Assets.stopSound(0);
															Assets.playSound(8, 0, 1);
														}
													}
												}
											}
										}
									} else {
										Assets.stopSound(0);
										Assets.playSound(8, 0, 1);
									}
								} else {

									if (selection[slot] == 1) {
										if (screenId == 31) {
											int cost = partLevelStats[selection[menuDepth]][partLevels[selection[menuDepth]] + 1][0]
													* 100;
											Assets.stopSound(0);
											if (buyingMode) {
												Assets.playSound(22, 0, 1);
											} else {
												if (carPartLevels[raceConfig[0]][selection[menuDepth]] + 1 < 6) {
													if (money > cost) {
														Assets.stopSound(0);
														Assets.playSound(8, 0, 1);
													} else {
														Assets.stopSound(0);
														Assets.playSound(18, 0, 1);
													}
												} else {
													Assets.stopSound(0);
													Assets.playSound(18, 0, 1);
												}
											}
										} else if (screenId == 28) {
											if (eventStates[currentLevel][selection[menuDepth]] != 0) {
												Assets.stopSound(0);
												Assets.playSound(8, 0, 1);
											} else {
												Assets.stopSound(0);
												Assets.playSound(18, 0, 1);
											}
										} else if (screenId == 65) {
											if (challengeStates[selection[1]][selection[menuDepth]] == 0) {
												Assets.stopSound(0);
												Assets.playSound(18, 0, 1);
											} else {
												Assets.stopSound(0);
												Assets.playSound(8, 0, 1);
											}
										}
									} else {
										if (!buyingMode) {
											if (screenId == 31) {
												int cost = partLevelStats[selection[menuDepth]][partLevels[selection[menuDepth]] + 1][0]
														* 100;
												if (carPartLevels[raceConfig[0]][selection[menuDepth]] + 1 < 6) {
													if (money > cost) {
														Assets.stopSound(0);
														Assets.playSound(8, 0, 1);
													} else {
														Assets.stopSound(0);
														Assets.playSound(18, 0, 1);
													}
												} else {
													Assets.stopSound(0);
													Assets.playSound(18, 0, 1);
												}
											} else {
												if (selection[slot] == 1) {
													Assets.stopSound(0);
													Assets.playSound(9, 0, 1);
												} else {
													if (screenId == 28) {
														if (eventStates[currentLevel][selection[menuDepth]] != 0) {
															Assets.stopSound(0);
															Assets.playSound(8, 0, 1);
														} else {
															Assets.stopSound(0);
															Assets.playSound(18, 0, 1);
														}
													} else if (screenId == 65) {
														if (challengeStates[selection[1]][selection[menuDepth]] == 0) {
															Assets.stopSound(0);
															Assets.playSound(18, 0, 1);
														} else {
															Assets.stopSound(0);
															Assets.playSound(8, 0, 1);
														}
													}
												}
											}
										} else {
											Assets.stopSound(0);
											Assets.playSound(9, 0, 1);
										}
									}

								}
							} else {
								Assets.stopSound(0);
								Assets.playSound(8, 0, 1);
							}
						}
					} else {
						Assets.stopSound(0);
						Assets.playSound(8, 0, 1);
					}
				} catch (Exception e) {
				}
			}
			// True means a confirm; movement frames return false.
			return true;
		}

		// Key 19 only plays a sound; the selection is untouched.
		if ((keyStates[19] < 0)) {
			try {
				if (!Assets.isSoundPlaying(0) && sfxEnabled
						&& (screenId != 18
								&& screenId != 50
								&& screenId != 19
								&& screenId != 36
								&& screenId != 60
								&& screenId != 61
								&& screenId != 16
								&& screenId != 51
								&& !buyingMode
								|| screenId == 20 && !musicEnabled)) {
					Assets.playSound(9, 0, 1);
				}
			} catch (Exception e) {
			}
		}
		// Decrement keys.
		if ((negKey == 11)
				|| (negKey == 3)) {
			// The pairs 11/3 and 12/9 always mark listDirty and the slot, even when a non-wrapping
			// step at the end leaves the value unchanged.
			if ((keyStates[11] < 0)
					|| ((keyStates[3]) < 0)) {

				try {
					if (sfxEnabled && !Assets.isSoundPlaying(0) && screenId == 29
							&& (carColours[selection[(menuDepth)]]).length > 1) {
						if (!buyingMode) {
							Assets.stopSound(0);
							Assets.playSound(25, 0, 1);
						} else {
							Assets.stopSound(0);
							Assets.playSound(20, 0, 1);
						}
					} else {
						// A sound numbered 8 or below, or 18, is left playing; anything else is
						// stopped first.
						if (Assets.isSoundPlaying(0)
								&& (Assets.currentSound <= 8 || Assets.currentSound == 18)) {

						} else {
							Assets.stopSound(0);
						}

						if (sfxEnabled && !Assets.isSoundPlaying(0)
								&& screenId != 29 && screenId != 16) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}

				// At 0 the value wraps to limit - 1 with wrap, otherwise it stays at 0.
				if (selection[slot] == 0) {
					if (wrap) {
						selection[slot] = limit - 1;
					}
				} else {
					selection[slot] = (selection[slot]) - 1;
				}
				listDirty = true;
				dirtyFlags[slot] = true;
			}
		}
		// The 13/5 and 14/7 pairs leave listDirty alone and mark the slot only on an actual change,
		// or always when wrapping; their sound also needs the value to have moved.
		if ((negKey == 13)
				|| (negKey == 5)) {
			if ((keyStates[13] < 0)
					|| ((keyStates[5]) < 0)) {
				int prev = selection[slot];
				if (selection[slot] == 0) {
					if (wrap) {
						selection[slot] = limit - 1;
					}
				} else {
					selection[slot] = (selection[slot]) - 1;
				}

				if (!wrap && prev != selection[slot]) {
					dirtyFlags[slot] = true;
				} else if (wrap) {
					dirtyFlags[slot] = true;
				}
				try {
					if ((Assets.isSoundPlaying(0)
							&& ((Assets.currentSound) <= 8 || (Assets.currentSound) == 18))) {
					} else {
						Assets.stopSound(0);
					}

					if (sfxEnabled && !Assets.isSoundPlaying(0)) {
						if (((screenId == 28 && eventStates[raceConfig[1]][1] != 0)
								|| screenId == 31
								|| screenId == 27
								|| screenId == 64
								|| screenId == 65 || screenId == 29 || screenId == 21)
								&& prev != selection[slot]) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// Increment keys.
		if ((posKey == 12)
				|| (posKey == 9)) {
			if ((keyStates[12] < 0)
					|| ((keyStates[9]) < 0)) {
				try {
					if (sfxEnabled && !Assets.isSoundPlaying(0) && screenId == 29
							&& (carColours[selection[(menuDepth)]]).length > 1) {
						if (!buyingMode) {
							Assets.stopSound(0);
							Assets.playSound(25, 0, 1);
						} else {
							Assets.stopSound(0);
							Assets.playSound(20, 0, 1);
						}
					} else {
						if (Assets.isSoundPlaying(0)
								&& (Assets.currentSound <= 8 || Assets.currentSound == 18)) {

						} else {
							Assets.stopSound(0);
						}

						if (sfxEnabled && !Assets.isSoundPlaying(0)
								&& screenId != 29 && screenId != 16) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}

				// At limit - 1 the value wraps to 0 with wrap, otherwise it stays.
				if (selection[slot] == limit - 1) {
					if (wrap) {
						selection[slot] = 0;
					}
				} else {
					selection[slot] = selection[slot] + 1;
				}
				listDirty = true;
				dirtyFlags[slot] = true;
			}
		}
		if ((posKey == 14)
				|| (posKey == 7)) {
			if ((keyStates[14] < 0)
					|| ((keyStates[7]) < 0)) {
				int prev = selection[slot];
				if (selection[slot] == limit - 1) {
					if (wrap) {
						selection[slot] = 0;
					}
				} else {
					selection[slot] = selection[slot] + 1;
				}

				if (!wrap && prev != selection[slot]) {
					dirtyFlags[slot] = true;
				} else if (wrap) {
					dirtyFlags[slot] = true;
				}
				try {
					if ((Assets.isSoundPlaying(0)
							&& ((Assets.currentSound) <= 8 || (Assets.currentSound) == 18))) {
					} else {
						Assets.stopSound(0);
					}

					if (sfxEnabled && !Assets.isSoundPlaying(0)) {
						if (((screenId == 28 && eventStates[raceConfig[1]][1] != 0)
								|| screenId == 31
								|| screenId == 27
								|| screenId == 64
								|| screenId == 65 || screenId == 29 || screenId == 21)
								&& prev != selection[slot]) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// Runs after movement so currentLevel and recordIndex follow the item selected this frame on
		// screen 27.
		if (screenId == 27) {
			recordIndex = currentLevel = selection[menuDepth];
		}
		return false;
	}

	// Draws the menu background and UI elements.
	private static void drawMenu(boolean full) {
		if (full) {

			if (screenId == 17) {

				titleSprite.drawFrame(graphics, 0, 120, 120, 0);
				titleSprite.drawFrame(graphics, 0, 120, 120, 0);
			} else {
				graphics.setColor(0x52b1ee);
				clipAndDraw(0, 0, 240, 200);

				// The stage comes from the selection one level deeper, so selection needs an entry
				// at menuDepth + 1; its frame is drawn twice, at x 0 and x 120.
				mapBackdrops[mapStageIndex(
						selection[menuDepth + 1])].drawFrame(graphics, 0,
								0, 53, 0);
				mapBackdrops[mapStageIndex(
						selection[menuDepth + 1])].drawFrame(graphics, 0,
								120, 53, 0);
				menuBackground.drawFrame(graphics, 0, 120, 120, 0);
				menuBackground.drawFrame(graphics, 1, 120, 160, 0);
				menuBackground.drawFrame(graphics, 2, 120, 275, 0);
				menuBackground.drawFrame(graphics, 3, 240, 275, 0);
			}
		} else if (screenId == 16) {
			graphics.setColor(0x032d5b);
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	// Toggles settings option.
	private static boolean toggleOption(int option) {
		boolean changed = false;

		// Each option flips on any of the confirm keys 15, 18 or 6; other option values change
		// nothing and return false.
		if (option == 0)
		{
			if ((keyStates[15]) < 0
					|| (((keyStates[18])) < 0)
					|| (keyStates[6]) < 0) {
				// All menu sounds in handleKeyInput require sfxEnabled, so turning it off silences
				// them.
				sfxEnabled = !sfxEnabled;
				changed = true;
			}
		} else if (option == 1)
		{
			if ((keyStates[15]) < 0
					|| (((keyStates[18])) < 0)
					|| (keyStates[6]) < 0) {
				musicEnabled = !musicEnabled;
				changed = true;
				// Disabling music also stops channel 0 immediately.
				if (!musicEnabled) {
					Assets.stopSound(0);
				}
			}
		} else if (option == 2)
		{
			if ((keyStates[15]) < 0
					|| (((keyStates[18])) < 0)
					|| (keyStates[6]) < 0) {
				metricUnits = !metricUnits;
				changed = true;
				// Only this option writes the setting through saveState at once.
				try { saveState(); } catch (RecordStoreException e) { }
			}

		}

		return changed;
	}

    private static boolean confirmDialog(int menuIndex) {
        // The selection resets to the first option only on a redraw request made while not justResumed.
        if (needsRedraw && !justResumed) {
            selection[menuIndex] = 0;
        }

        needsRedraw = false;
        dirtyFlags[menuIndex] = false;
        setClipRect(0, 0, 240, 320);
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
            menuBackground.drawFrame(graphics, 6, 120, 290, 0);
        }

        drawBox(10, 135, 220, 115, 0, 0, 0, 0, -16718850, 30651, -16718850);
        String text;
        int choice;
        if (screenId == 19) {
            drawBox(1, 1, 238, 27, 0, 0, 0, 0, 8974079, 30651, 8974079);
            fonts[1].setPalette(0);
            drawTextId(177, 1, 120, 15, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (screenId == 36) {
            text = Assets.getText(249);
            text = wrapText(text, 1, 190);
        } else if (screenId == 61) {
            text = Assets.getText(4);
            text = wrapText(text, 1, 210);
        } else if (screenId == 31) {
            fonts[1].setPalette(1);
            text = Assets.getText(partTextBases[selection[4]] + partLevels[selection[4]]);
            drawStringAt(text, 1, 123, 50, Graphics.TOP | Graphics.HCENTER);
            choice = selection[menuDepth];
            // When the current car's carPartLevels entry at selectedPart is set, the stored state for choice is
            // copied into partLevels before the price lookup reads it.
            if (carPartLevels[raceConfig[0]][selectedPart] != 0) {
                partLevels[choice] = carPartLevels[raceConfig[0]][choice];
            }

            // Price is element 0 of the next level entry times 100, so a stored 7 shows 700.
            // partLevels[choice] + 1 must stay within partLevelStats[selectedPart].
            int price = partLevelStats[selectedPart][partLevels[choice] + 1][0] * 100;
            text = Assets.getText(9);
            text = Sprite.format(text, Integer.toString(price));
            text = wrapText(text, 1, 220);
        } else if (screenId == 29) {
            text = Assets.getText(8);
            text = wrapText(text, 1, 220);
        } else {
            text = Assets.getText(7);
            text = wrapText(text, 1, 220);
        }

        fonts[1].setPalette(0);
        drawTextLines(text, 1, 120, 70, Graphics.TOP | Graphics.HCENTER);
        text = Assets.getText(1);
        drawLabels(null, text, 0);
        setClipRect(0, 0, 240, 320);
        dirtyFlags[menuIndex] = false;

        for (choice = 0; choice < 2; ++choice) {
            if (selection[menuIndex] == choice) {
                fonts[1].setPalette(1);
                // The highlight moves up 27 px per option: option 0 sits at y 207 and option 1 at
                // y 180. Text 16 labels option 0 and text 17 labels option 1.
                sprites[25].drawFrame(graphics, 47, 120, 207 + -(selection[menuIndex] * 27), 0);
            } else {
                fonts[1].setPalette(0);
            }

            drawTextId(choice == 1 ? 17 : 16, 1, 120, 207 + 27 * -choice, Graphics.VCENTER | Graphics.HCENTER);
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
        fonts[1].setPalette(0);
        if (screenId != 29 && screenId != 36 && screenId != 19 && screenId != 61) {
            text = formatMoney(money);
            drawStringAt(text, 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
        }

        return handleKeyInput(menuIndex, 2, 11, 12, true);
    }

    private static void drawLoadingScreen() {
        if (previousScreen != 2) {
            setClipRect(0, 0, 240, 320);
            graphics.setColor(208219);
            graphics.fillRect(0, 0, 240, 320);
            drawBox(10, 60, 220, 200, 0, 0, 0, 0, 8974079, 30651, 8974079);
        }

        if (previousScreen == 2) {
            if (screenEntered) {
                titleSprite.drawFrame(graphics, 0, 120, 120, 0);
            } else {
                // When not just entered, only the bottom 60 px strip of the sprite is redrawn. The
                // full-screen clip is then restored for later drawing.
                Sprite.setClip(graphics, 0, 260, 240, 60);
                titleSprite.drawFrame(graphics, 0, 120, 120, 0);
                Sprite.setClip(graphics, 0, 0, 240, 320);
            }
        }

        // && binds tighter than ||, so screen 14 qualifies only while previousScreen is 47. Screens
        // 46, 15, 45 and 17 qualify in any state.
        if (screenId == 46 || screenId == 14 && previousScreen == 47 || screenId == 15 || screenId == 45 || screenId == 17) {
            if (modeNameText == null) {
                modeNameText = Assets.getText(238 + gameMode);
            }

            // Both strings are loaded lazily and reused on later frames while non-null. Text id
            // 333 + 2 * gameMode, so gameMode 3 reads text 339.
            if (modeDescBytes == null) {
                if (!isTutorial && !tutorialFinished) {
                    modeDescBytes = Assets.getTextBytes(333 + (gameMode << 1));
                    modeDescBytes = wrapUtf8(modeDescBytes, 0, 208);
                } else {
                    modeDescBytes = Assets.getTextBytes(351);
                    modeDescBytes = wrapUtf8(modeDescBytes, 0, 208);
                }
            }

            if (!isTutorial) {
                fonts[1].setPalette(0);
                if (!tutorialFinished) {
                    drawStringAt(modeNameText, 1, 120, 15, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawUtf8At(Assets.getTextBytes(352), 1, 120, 15, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (screenId == 17) {
                drawUtf8At(Assets.getTextBytes(180), 1, 120, 15, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawUtf8At(Assets.getTextBytes(352), 1, 120, 15, Graphics.TOP | Graphics.HCENTER);
            }

            fonts[0].setPalette(0);
            fonts[0].setPalette(0);
            drawUtf8Lines(modeDescBytes, 0, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            fonts[0].setPalette(0);
            if (loadingTipText != null) {
                drawUtf8Lines(loadingTipText, 0, 120, 108, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

    }

    private static void drawProgress(int x, int y, int total) {
        try {
            String text = new String(loadingText, "UTF-8");
            // Integer percentage, so loadStep 3 of total 8 shows 37 %. A zero total throws
            // ArithmeticException, which the catch turns into a silent skip of this frame's text.
            text = new StringBuffer().append(text).append(loadStep * 100 / total).toString();
            text = new StringBuffer().append(text).append("%").toString();
            fonts[0].drawString(graphics, text, 120, 300, Graphics.BOTTOM | Graphics.HCENTER, false);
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

        sprites[39].drawFrameTransformed(graphics, 2, tickCount & 2, 15, 307, 0);
    }

    private static void pickLoadingTip() {
        loadingTipText = null;
        loadingTipText = Assets.getTextBytes(Assets.random(300, 306));
        loadingTipText = wrapUtf8(loadingTipText, 0, 225);
        // In the tutorial the random text is replaced by text 351.
        if (isTutorial) {
            loadingTipText = Assets.getTextBytes(351);
            loadingTipText = wrapUtf8(loadingTipText, 0, 225);
        }

    }

    private static void loadObjectiveLabels() {
        objectiveTexts[0] = null;
        objectiveTexts[1] = null;
        int level = raceConfig[1];
        int stage = raceConfig[2];
        // Replay takes level and stage from currentLevel and currentEvent. On screen 28 the
        // highlighted entry overrides the stage, and this happens after the replay check so it
        // takes precedence.
        if (fromMainMenu) {
            level = currentLevel;
            stage = currentEvent;
        }

        if (screenId == 28) {
            stage = selection[menuDepth];
        }

        // Entries 0 and 1 of a stage record index raceStatTexts, whose column 1 holds a text id.
        // Entries 2 and 3 are the numbers substituted into those texts.
        objectiveTexts[0] = Assets.getText(raceStatTexts[eventObjectives[level][stage][0]][1]);
        objectiveTexts[1] = Assets.getText(raceStatTexts[eventObjectives[level][stage][1]][1]);

        for (int i = 0; i < 2; ++i) {
            objectiveTexts[i] = Sprite.format(objectiveTexts[i], Integer.toString(eventObjectives[level][stage][i + 2]));
        }

    }

    private static void setMetricUnits() {
        metricUnits = true;
    }

    private static void drawHeader(String title, String right, String left, boolean showBg) {
        // Because !screenDrawn is already required, the bracketed test is always true. The title is
        // drawn exactly when screenDrawn is false, actionDone is true and title is non-null,
        // whatever menuDepth holds.
        if (!screenDrawn && actionDone && title != null && (!screenDrawn || menuDepth == 1)) {
            fonts[1].setPalette(1);
            drawStringAt(title, 1, 120, 10, Graphics.TOP | Graphics.HCENTER);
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

        setClipRect(0, y, 240, h);
        int tileWidth = sprites[25].getFrameWidth(65);
        int tileHeight = sprites[25].getFrameHeight(65);

        // Frame 65 must have a positive height and width, or these loops never end. The last row
        // may extend past y + h.
        for (int tileY = y; tileY < y + h; tileY += tileHeight) {
            for (int tileX = 0; tileX < 240; tileX += tileWidth) {
                sprites[25].drawFrame(graphics, 65, tileX, tileY, 0);
            }
        }

        setClipRect(0, 0, 240, 320);
        graphics.setColor(16009481);
        // The lower line starts at y + h, just below the tiled area.
        Sprite.fillRect(graphics, 0, y, 240, 2);
        Sprite.fillRect(graphics, 0, y + h, 240, 2);
    }

    private static void drawLabelsById(int rightTextId, int leftTextId, int palette) {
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
        fonts[0].setPalette(palette);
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

    private static void drawIcon(boolean pointsRight, int x, int y, boolean animated, int set) {
        // Highlighted icons use frames 4/5 and others 6/7. When animated, they alternate every 4
        // frames. Each set adds 4, so set 2, pointsRight, at frameCounter % 8 = 5 gives frame 13.
        int frame = pointsRight ? 4 : 6;
        if (animated) {
            frame = frameCounter % 8 < 4 ? 6 : 7;
            if (pointsRight) {
                frame = frameCounter % 8 < 4 ? 4 : 5;
            }
        }

        frame += set << 2;
        sprites[39].drawFrame(graphics, frame, x, y, 0);
    }

    private static void countStats() {
        int i;
        // Every slot is reset first, so the repeated calls in drawStats do not accumulate.
        // careerStats needs at least five entries.
        for (i = 0; i < careerStats.length; ++i) {
            careerStats[i] = 0;
        }

        // Slots 0-2 count the values 0, 1 and 2 in columns 1 to 5 of each row; column 0 is
        // skipped.
        for (i = 0; i < stageMedals.length; ++i) {
            for (int j = 1; j < 6; ++j) {
                if (stageMedals[i][j] == 0) {
                    ++careerStats[0];
                }

                if (stageMedals[i][j] == 1) {
                    ++careerStats[1];
                }

                if (stageMedals[i][j] == 2) {
                    ++careerStats[2];
                }
            }
        }

        // Unlike the newMarkerX scan in updateMenu, this count includes index 0.
        for (i = 0; i < carStates.length; ++i) {
            if (carStates[i] == 2) {
                ++careerStats[3];
            }
        }

        for (i = 0; i < upgradeUnlocks.length; ++i) {
            for (int j = 0; j < upgradeUnlocks[i].length; ++j) {
                // This indexes carPartLevels by the inner counter j, not by i. Each upgradeUnlocks row
                // therefore adds the same count, namely the nonzero entries of the current car's
                // carPartLevels at columns 0..upgradeUnlocks[i].length-1.
                if (carPartLevels[raceConfig[0]][j] != 0) {
                    ++careerStats[4];
                }
            }
        }

    }

    private static void updateSelection() {
        int option;
        int y;
        byte car;
        // screenEntered marks the first frame: the selection resets and the car's sprite is
        // drawn once.
        if (screenEntered) {
            selection[menuDepth] = 0;
        }

        if (screenEntered || dirtyFlags[menuDepth]) {
            if (screenEntered) {
                car = raceConfig[0];
                int spriteIndex = carTable[car][2];
                sprites[spriteIndex].setPalette(carColourChoice[car][0]);
                sprites[spriteIndex].drawFrame(graphics, 0, 195, 97, 0);
            }

            dirtyFlags[menuDepth] = false;
        }

        y = 127;

        for (option = 0; option < 2; ++option) {
            if (selection[menuDepth] == option) {
                sprites[25].drawFrame(graphics, 47, 135, y, 0);
            }

            fonts[1].setPalette(0);
            drawTextId(GameData.garageMenuTextIds[option], 1, 75, y, Graphics.VCENTER | Graphics.LEFT);
            y += 31;
        }

        if (handleKeyInput(menuDepth, 2, 11, 12, true)) {
            enterOption(selection[menuDepth]);
        }

        if (keyStates[19] < 0) {
            goBack();
        }

    }

    private static void updateMenu() {
        byte car = raceConfig[0];
        if (screenEntered) {
            if (previousScreen == 28) {
                // On entry from state 28 the cursor starts on the last option; otherwise it starts
                // on the first.
                selection[menuDepth] = GameData.garageMenuTextIds.length - 1;
            } else {
                selection[menuDepth] = 0;
            }
        }

        int i;
        int y;
        if (screenEntered || dirtyFlags[menuDepth]) {
            if (screenEntered) {
                // newMarkerX -1 means no marker and 0 means a marker is due. The scans below can
                // only set slots 0 and 1 to 0; slots 2 and 3 stay -1. The array must be at least
                // as long as GameData.garageMenuTextIds.
                for (i = 0; i < 4; ++i) {
                    newMarkerX[i] = -1;
                }

                for (i = 1; i < carStates.length; ++i) {
                    if (carStates[i] == 1) {
                        newMarkerX[0] = 0;
                        break;
                    }
                }

                for (i = 0; i < upgradeUnlocks[car].length; ++i) {
                    for (int j = 1; j < upgradeUnlocks[car][i].length; ++j) {
                        if (upgradeUnlocks[car][i][j] == 1) {
                            newMarkerX[1] = 0;
                            // This break leaves only the inner loop. The outer loop keeps
                            // scanning, but it can only set the same slot to 0 again.
                            break;
                        }
                    }
                }

                drawMenu(false);
                graphics.setColor(5419502);
                clipAndDraw(0, 0, 240, 200);
                menuBackground.drawFrame(graphics, 0, 120, 120, 0);
                menuBackground.drawFrame(graphics, 1, 120, 10, 0);
                menuBackground.drawFrame(graphics, 2, 120, 275, 0);
                drawBox(Layout.menuX, Layout.menuY - (int)(Layout.scaleY * 10.0F), Layout.menuW + (int)(Layout.scaleX * 2.0F), Layout.menuH, Layout.menuInnerX - (int)(Layout.scaleX * 5.0F), Layout.menuInnerY - (int)(Layout.scaleY * 10.0F), Layout.menuInnerW + (int)(Layout.scaleX * 10.0F), Layout.menuInnerH, 0, 30651, 8974079);
                fonts[1].setPalette(1);
                fonts[1].drawText(graphics, playerName, 150, 22, Graphics.HCENTER);
                int spriteIndex = carTable[car][2];
                sprites[spriteIndex].setPalette(carColourChoice[car][0]);
                sprites[spriteIndex].drawFrame(graphics, 0, 168, 272, 0);
            }

            y = 88;

            for (i = 0; i < GameData.garageMenuTextIds.length; ++i) {
                sprites[25].drawFrame(graphics, GameData.garageMenuIconFrames[i], 45, y - 10, 0);
                y += 31;
            }

            dirtyFlags[menuDepth] = false;
        }

        y = 88;

        for (i = 0; i < GameData.garageMenuTextIds.length; ++i) {
            int palette = 1;
            if (selection[menuDepth] == i) {
                palette = 0;
                sprites[25].drawFrame(graphics, 47, 135 + i * 7, y, 0);
            }

            fonts[0].setPalette(palette);
            drawTextId(GameData.garageMenuTextIds[i], 1, 75, y, Graphics.VCENTER | Graphics.LEFT);
            // place the marker just past the label that was drawn last
            if (newMarkerX[i] == 0) {
                // For example, row 1 with a 40 px label gives 75 + 7 + 40 + 4 = 126. From then on
                // the value is positive, so it is computed only once per entry into the menu.
                newMarkerX[i] = 75 + i * 7 + Sprite.lastTextWidth + 4;
            }

            y += 31;
        }

        for (i = 0; i < GameData.garageMenuTextIds.length; ++i) {
            // The marker blinks, shown for 5 frames out of every 10.
            if (newMarkerX[i] > 0 && frameCounter % 10 < 5) {
                sprites[25].drawFrame(graphics, 33 + loadedLanguage, newMarkerX[i], 88 + i * 31 - 4, 0);
            }
        }

        if (handleKeyInput(menuDepth, GameData.garageMenuTextIds.length, 11, 12, true)) {
            // Column selection+3 of the current node names a target node. If that node's column 0
            // is 43, the menu jumps to screen 43 instead of entering the option. currentNode is
            // assigned after setScreen, so it ends as 3 regardless of what setScreen does.
            if (menuNodes[menuNodes[currentNode][selection[menuDepth] + 3]][0] == 43) {
                menuDepth = 1;
                setScreen(43);
                currentNode = 3;
            } else {
                enterOption(selection[menuDepth]);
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
        // The menuBackground frames are drawn only while backgroundPending is set, then skipped until it is set
        // again.
        if (backgroundPending) {
            menuBackground.drawFrame(graphics, 0, 120, 120, 0);
            menuBackground.drawFrame(graphics, 1, 120, 160, 0);
            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
            menuBackground.drawFrame(graphics, 3, 240, 275, 0);
            backgroundPending = false;
        }

        drawBox(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxW, Layout.statsBoxH + 20, Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerW, Layout.statsInnerH + 20, 0, 30651, 8974079);
        drawTitleBar(196, true);
        String text = Assets.getText(2);
        drawLabels(text, null, 0);
        if (playerName != null) {
            fonts[1].setPalette(0);
            drawStringAt(playerName, 1, 120, 60, Graphics.TOP | Graphics.HCENTER);
        }

        countStats();
        graphics.setColor(0);
        Sprite.fillRect(graphics, 25, 243, 190, 6);
        graphics.setColor(15329769);
        // The percentage is truncated before scaling to the 190 px bar. A countCareerPoints of 105 gives 50 %,
        // so the bar is 95 px wide.
        Sprite.fillRect(graphics, 25, 243, countCareerPoints() * 100 / 210 * 190 / 100, 6);
        percent = countCareerPoints() * 100 / 210;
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

        completionRank = rank;
        fonts[1].setPalette(1);
        drawTextId(360 + completionRank, 1, 120, 69, Graphics.VCENTER | Graphics.HCENTER);
        text = String.valueOf(countCareerPoints() * 100 / 210);
        text = new StringBuffer().append(text).append("%").toString();
        drawStringAt(text, 0, 187, 255, Graphics.TOP | Graphics.LEFT);
        text = Assets.getText(199);
        drawStringAt(text, 0, 22, 255, Graphics.TOP | Graphics.LEFT);
        fonts[1].setPalette(0);
        text = formatMoney(money);
        drawStringAt(text, 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
        fonts[0].setPalette(0);
        int offset = 0;

        // Rows 0-2 go side by side, one column step apart, and offset resets after row 2. Row 3 is
        // printed as "n/carCount" in the first column of the second line and leaves offset one
        // step along. Row 4 is shown later, divided by 10.
        for (int row = 0; row < 5; ++row) {
            text = String.valueOf(careerStats[row]);
            if (row < 3) {
                drawStringAt(text, 0, Layout.statsColumnX + offset, Layout.statsRowY, Graphics.TOP | Graphics.HCENTER);
                offset += Layout.statsColumnStep;
                if (row == 2) {
                    offset = 0;
                }
            }

            if (row == 3) {
                StringBuffer line = (new StringBuffer()).append(text).append("/").append(carCount);
                text = line.toString();
                drawStringAt(text, 0, Layout.statsColumnX + offset, Layout.statsRow2Y + 10, Graphics.TOP | Graphics.HCENTER);
                offset += Layout.statsColumnStep;
            }
        }

        sprites[25].drawFrame(graphics, 6, Layout.statsIconX - (int)(Layout.scaleX * 4.0F), Layout.statsIconY + (int)(Layout.scaleY * 2.0F), 0);
        sprites[25].drawFrame(graphics, 91, Layout.statsColumnX, Layout.statsLabelY, 0);
        sprites[25].drawFrame(graphics, 92, 120, Layout.statsLabelY, 0);
        sprites[25].drawFrame(graphics, 93, Layout.statsColumnX + 2 * Layout.statsColumnStep, Layout.statsLabelY, 0);
        sprites[25].drawFrame(graphics, 94, 150, 100, 0);
        text = formatMoney(money);
        drawStringAt(text, 0, 150, 120, Graphics.TOP | Graphics.HCENTER);
        text = String.valueOf(countCareerPoints());
        text = new StringBuffer().append(text).append("/210").toString();
        drawStringAt(text, 0, Layout.statsCostX - 25, 120, Graphics.TOP | Graphics.HCENTER);
        text = String.valueOf(careerStats[4] / 10);
        text = new StringBuffer().append(text).append("/20").toString();
        drawStringAt(text, 0, Layout.statsColumnX + offset + 50, Layout.statsRow2Y + 10, Graphics.TOP | Graphics.HCENTER);
        sprites[25].drawFrame(graphics, 3, Layout.statsColumnX + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
        sprites[25].drawFrame(graphics, 14, Layout.statsColumnX + 2 * Layout.statsColumnStep + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
        if (playerName != null) {
            fonts[1].setPalette(1);
            drawStringAt(playerName, 1, 120, 60, Graphics.TOP | Graphics.HCENTER);
        }

        for (int row = 0; row < 5; ++row) {
            text = String.valueOf(careerStats[row]);
            if (row == 1) {
                text = String.valueOf(careerStats[0] + careerStats[row]);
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
            // The sound plays only if channel 0 is idle and sfxEnabled is on. goBack runs either
            // way.
            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                Assets.playSound(9, 0, 1);
            }

            goBack();
        }

    }

    private static void drawNoMoneyScreen() {
        graphics.setColor(479131);
        graphics.fillRect(0, 0, 240, 320);
        fonts[1].setPalette(0);
        String text = Assets.getText(14);
        text = wrapText(text, 1, 120);
        drawTextLines(text, 1, 120, 85, Graphics.TOP | Graphics.HCENTER);
        text = Assets.getText(1);
        drawLabels(null, text, 0);
        // Any of keys 15, 18 or 6 confirms. Sound errors are ignored so that the screen change
        // below still happens.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            try {
                // Channel 0 is stopped only when Assets.currentSound is above 7.
                if (Assets.isSoundPlaying(0) && Assets.currentSound > 7) {
                    Assets.stopSound(0);
                }

                if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                    Assets.playSound(8, 0, 1);
                }
            } catch (Exception e) {
            }

            // && binds tighter than ||, so state 29 leads back to screen 29 only when screenId is
            // not 32. Returning to 29 also clears buyingMode. Every other case goes to screen 31.
            if (previousScreen == 65 || previousScreen == 28 || previousScreen == 29 && screenId != 32) {
                buyingMode = false;
                setScreen(29);
            } else {
                setScreen(31);
            }
        }

    }

	private static void updateGarage() {
		byte carId = raceConfig[0];
		if (confirmed2) {
			if (screenEntered) {
				// State 24 starts the cursor at the first part; otherwise the previously chosen
				// row is restored.
				if (previousScreen == 24) {
					selection[menuDepth] = 0;
				} else {
					selection[menuDepth] = selectedPart;
				}

				byte car = raceConfig[0];
				// Starts the preview from the owned levels of all four parts.
				for (int i = 0; i < 4; ++i) {
					previewLevels[i] = carPartLevels[car][i];
				}
			}

			if (!buyingMode) {
				int part = selection[menuDepth];
				byte car = raceConfig[0];
				// The background is redrawn in full only when this screen is marked dirty, when
				// the screen has just been entered, or right after a purchase.
				if (dirtyFlags[menuDepth] || screenEntered || garageRedraw) {
					partScrollOffset = 0;
					graphics.setColor(5419502);
					clipAndDraw(0, 0, 240, 200);
					mapBackdrops[mapStageIndex(stageMapIndex)].drawFrame(graphics, 0, 0, 53, 0);
					mapBackdrops[mapStageIndex(stageMapIndex)].drawFrame(graphics, 0, 120, 53, 0);
					menuBackground.drawFrame(graphics, 0, 120, 120, 0);
					menuBackground.drawFrame(graphics, 1, 240, 120, 0);
					menuBackground.drawFrame(graphics, 2, 120, 275, 0);
					menuBackground.drawFrame(graphics, 3, 240, 275, 0);
				}

				drawBox(15, 110, 210, 79, 0, 0, 0, 0, 8974079, 30651, 8974079);
				int spriteIndex = carTable[car][2];
				sprites[spriteIndex].drawFrame(graphics, 0, 120, 245, 0);
				if (screenId != 32 || screenEntered || garageRedraw) {
					int iconX = 4;
					drawBox(0, 32, 240, 75, 0, 0, 0, 0, 8974079, 30651, 8974079);
					drawTitleBar(191, true);
					// Keeps the selection inside a three-icon window; for example, with part 5 and
					// listScrollTop 2, listScrollTop becomes 3 and icons 3 to 5 are shown.
					if (part - listScrollTop > 2) {
						listScrollTop = part - 2;
					} else if (part < listScrollTop) {
						listScrollTop = part;
					}

					for (int row = listScrollTop; row < 3 + listScrollTop; ++row) {
						int icon = partIconFrames[row];
						if (screenId == 31) {
							if (part == row) {
								// The highlight alternates between frames 4 and 54 every 6 frames.
								if (frameCounter % 12 < 6) {
									sprites[25].drawFrame(graphics, 4, iconX + 35, 37, 0);
								} else {
									sprites[25].drawFrame(graphics, 54, iconX + 35, 37, 0);
								}
							}

							sprites[25].drawFrame(graphics, icon, iconX + 35, 37, 0);
						}

						iconX += (sprites[25].getFrameWidth(72) << 1) + 3;
					}

					// Part levels run from 0 to 5; at level 5 there is no next level, so no
					// confirm label is drawn.
					if (partLevels[selection[menuDepth]] + 1 < 6) {
						drawLabels(Assets.getText(2), Assets.getText(1), 0);
					} else {
						drawLabels(Assets.getText(2), null, 0);
					}

					fonts[0].setPalette(0);
					if (screenId == 31) {
						fonts[1].setPalette(1);
						if (carPartLevels[raceConfig[0]][part] + 1 < 6) {
							// The level text id is the part's base id plus its owned level.
							drawStringAt(Assets.getText(partTextBases[part] + carPartLevels[raceConfig[0]][part]), 1, 123, 87, Graphics.TOP | Graphics.HCENTER);
						} else {
							fonts[1].setPalette(3);
							drawTextId(488, 1, 123, 87, Graphics.TOP | Graphics.HCENTER);
						}

						fonts[1].setPalette(0);
						screenDrawn = true;
						partLevels[selection[menuDepth]] = carPartLevels[raceConfig[0]][selection[menuDepth]];
						if (partLevels[selection[menuDepth]] + 1 < 6) {
							// Price is the next level's first entry times 100; for example, an
							// entry of 12 costs $1200.
							String price = Integer.toString(partLevelStats[selection[menuDepth]][partLevels[selection[menuDepth]] + 1][0] * 100);
							fonts[1].setPalette(3);
							drawStringAt(new StringBuffer().append("$").append(price).toString(), 1, 123, 190, Graphics.TOP | Graphics.HCENTER);
							drawTextLines(wrapText(Assets.getText(366), 1, 240), 1, 120, 277, Graphics.TOP | Graphics.HCENTER);
							fonts[1].setPalette(0);
							drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
							// previewStats is built from the preview levels in previewLevels and ownedStats
							// from the owned levels, so baseValue and newValue below differ only
							// when an upgrade would change that stat.
							sumPartValues(previewStats, previewLevels);
							sumPartValues(ownedStats, carPartLevels[raceConfig[0]]);
						}

						drawIcon(false, 21, 85, !buyingMode, -1);
						drawIcon(true, 219, 85, !buyingMode, -1);
						short[] baseStats = carBaseStats[raceConfig[0]];
						int lineY = 120;

						// Four stat rows are drawn, 18 pixels apart, starting at y 120.
						for (int stat = 0; stat < 4; ++stat) {
							fonts[0].setPalette(0);
							drawTextIdFlagged(IdTables.statTextIds[stat], 0, 30, lineY, Graphics.TOP | Graphics.LEFT, false);
							int baseValue = applyPartOffset(baseStats[stat], stat + 1, ownedStats);
							int newValue = applyPartOffset(baseStats[stat], stat + 1, previewStats);
							if (stat == 1) {
								int unitTextId = metricUnits ? 23 : 24;
								int shown;
								if (!metricUnits) {
									// 1609 m per mile
									shown = newValue * 1000 / 1609;
								} else {
									shown = newValue;
								}

								if (baseValue == newValue) {
									drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitTextId)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
								} else {
									fonts[0].setPalette(baseValue < newValue ? 3 : 1);
									drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitTextId)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
								}
							} else if (stat == 0) {
								// Tenths are shown with a point; for example, 123 is drawn as
								// 12.3.
								String value = new StringBuffer().append(newValue / 10).append(".").append(newValue % 10).toString();
								drawStringFlagged(new StringBuffer().append(value).append(" ").append(Assets.getText(stat + 25)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
								if (baseValue != newValue) {
									// For this stat the colours are the other way round: a higher
									// value is drawn with colour 1, while the other stats use
									// colour 3.
									fonts[0].setPalette(baseValue < newValue ? 1 : 3);
									drawStringFlagged(new StringBuffer().append(value).append(" ").append(Assets.getText(stat + 25)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
								}
							} else {
								String value = new StringBuffer().append(newValue).append("").toString();
								if (stat == 3) {
									int parsed = Integer.parseInt(value);
									int unitTextId = metricUnits ? 23 : 24;
									int shown;
									if (!metricUnits) {
										// Same conversion as stat 1; for example, 1609 is shown as
										// 1000.
										shown = parsed * 1000 / 1609;
									} else {
										shown = parsed;
									}

									if (baseValue == parsed) {
										drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitTextId)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
									} else {
										fonts[0].setPalette(baseValue < parsed ? 3 : 1);
										drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitTextId)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
									}
								} else {
									new StringBuffer().append(newValue / 100).append(".").append(newValue % 100);
									if (baseValue == newValue) {
										// The extra 57 is added only to the displayed value for
										// car 6, after baseValue and newValue have been compared,
										// so it never changes the highlight colour.
										if (raceConfig[0] == 6) {
											newValue += 57;
										}

										// Hundredths are shown with a point; for example, 312 is
										// drawn as 3.12 and 305 as 3.05.
										String decimal = new StringBuffer().append(newValue / 100).append(".").append(newValue % 100 < 10 ? "0" : "").append(newValue % 100).toString();
										drawStringFlagged(new StringBuffer().append(decimal).append(" ").append(Assets.getText(stat + 24)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
									} else {
										fonts[0].setPalette(baseValue < newValue ? 3 : 1);
										if (raceConfig[0] == 6) {
											newValue += 57;
										}

										String decimal = new StringBuffer().append(newValue / 100).append(".").append(newValue % 100 < 10 ? "0" : "").append(newValue % 100).toString();
										drawStringFlagged(new StringBuffer().append(decimal).append(" ").append(Assets.getText(stat + 24)).toString(), 0, 150, lineY, Graphics.TOP | Graphics.LEFT, false);
									}
								}
							}

							lineY += 18;
						}
					}
				}

				// The forced redraw lasts one frame only.
				garageRedraw = false;
				if (screenId == 31) {
					dirtyFlags[menuDepth] = false;
				}
			}
		}

		if (buyingMode) {
			if (carPartLevels[raceConfig[0]][selectedPart] == 0) {
				partLevels[selection[menuDepth]] = carPartLevels[raceConfig[0]][selection[menuDepth]];
			}

			// A purchase is only entered when the owned level is below 5, so index partLevels + 1
			// stays within the six levels.
			int price = partLevelStats[selection[menuDepth]][partLevels[selection[menuDepth]] + 1][0] * 100;
			if (confirmDialog(7)) {
				if (selection[7] == 1) {
					++partLevels[selection[4]];
					money -= price;
					moneySpent += price;
					dirtyFlags[menuDepth] = true;
					needsRedraw = true;
					// Forces a full redraw of the garage on the next frame.
					garageRedraw = true;
					// The new level is written back before saveState, so the saved state already
					// includes the purchase and the deducted money.
					carPartLevels[carId][selectedPart] = partLevels[selection[menuDepth]];
					try { saveState(); } catch (RecordStoreException e) { }
					buyingMode = false;
					return;
				}

				buyingMode = false;
				needsRedraw = true;
				setScreen(31);
			}
			return;
		}

		if (handleKeyInput(menuDepth, slotCount.length, 13, 14, true)) {
			selectedPart = selection[menuDepth];
			// On confirm, a part that is not yet at level 5 opens the purchase dialog if its next
			// level is affordable; otherwise screen 32 is shown.
			if (carPartLevels[raceConfig[0]][selectedPart] + 1 < 6) {
				if (money < partLevelStats[selectedPart][carPartLevels[raceConfig[0]][selectedPart] + 1][0] * 100) {
					screenId = 32;
				} else {
					buyingMode = true;
				}
			} else {
				if (Assets.isSoundPlaying(0) && Assets.currentSound > 7 && Assets.currentSound != 18) {
					Assets.stopSound(0);
				}

				if (sfxEnabled && !Assets.isSoundPlaying(0)) {
					Assets.playSound(18, 0, 1);
				}
			}

			confirmed2 = true;
		}

		// The selected part is previewed one level above what is owned, so the stats below compare
		// the owned levels (ownedStats) with this preview (previewStats) and colour the difference.
		previewLevels[selection[menuDepth]] = (byte) (partLevels[selection[menuDepth]] + 1);
		// A negative key state counts as pressed here; keys 13 and 5 take priority over keys 14
		// and 7.
		if (keyStates[13] >= 0 && keyStates[5] >= 0) {
			if (keyStates[14] < 0 || keyStates[7] < 0) {
				partScrollOffset = 3;
				if (selection[menuDepth] != slotCount.length) {
					int current = selection[menuDepth];
					// Adding 4 before the modulo wraps part 0 back to part 3, so moving the cursor
					// restores both the part being left and its neighbour to their owned levels.
					int previous = (current + 4 - 1) % 4;
					previewLevels[current] = carPartLevels[carId][current];
					previewLevels[previous] = carPartLevels[carId][previous];
				}

				screenDrawn = false;
				confirmed2 = true;
			}
		} else {
			partScrollOffset = -3;
			if (selection[menuDepth] != slotCount.length) {
				int current = selection[menuDepth];
				// Wraps part 3 forward to part 0.
				int next = (current + 1) % 4;
				previewLevels[current] = carPartLevels[carId][current];
				previewLevels[next] = carPartLevels[carId][next];
			}

			screenDrawn = false;
			confirmed2 = true;
		}

		// The scroll offset moves 15 towards zero each frame and is clamped at zero, so a step of
		// 3 settles within one frame.
		if (partScrollOffset > 0) {
			partScrollOffset -= 15;
			if (partScrollOffset < 0) {
				partScrollOffset = 0;
			}
		} else if (partScrollOffset < 0) {
			partScrollOffset += 15;
			if (partScrollOffset > 0) {
				partScrollOffset = 0;
			}
		}

		if (keyStates[19] < 0) {
			goBack();
			// Where back leads depends on openedFromMainMenu: state 18 when it is set, state 28
			// otherwise.
			if (openedFromMainMenu) {
				previousScreen = 18;
				return;
			}

			previousScreen = 28;
		}
	}

	private static void renderPartDetail(int partIndex) {
		buyingMode = false;
		openedFromMainMenu = false;
		int sel = selection[menuDepth];

		fonts[0].setPalette(2);
		// Reads the selection one menu level up, so menuDepth must be at least 1 here.
		drawTextId(413 + selection[menuDepth - 1], 0, 7, 12, Graphics.VCENTER | Graphics.LEFT);
		graphics.setColor(AppFlags.mapSkyColors[mapStageIndex(selection[menuDepth - 1])]);
		graphics.setColor(5419502);
		clipAndDraw(0, 0, 240, 200);
		mapBackdrops[mapStageIndex(selection[menuDepth - 1])].drawFrame(graphics, 0, 0, 53, 0);
		menuBackground.drawFrame(graphics, 0, 120, 120, 0);
		menuBackground.drawFrame(graphics, 1, 240, 120, 0);
		menuBackground.drawFrame(graphics, 2, 120, 275, 0);
		menuBackground.drawFrame(graphics, 3, 240, 275, 0);

		int offsetX = (int)(Layout.scaleX * 10.0F);
		int top = (int)(Layout.scaleY * 25.0F);
		int extraWidth = (int)(Layout.scaleX * 18.0F);
		int centerX = Layout.panelLeft - offsetX + (Layout.panelWidth + extraWidth) / 2;
		drawTitleBar(188, true);
		fonts[0].setPalette(0);
		drawBox(1, top + 0, Layout.panelWidth + extraWidth + 2 * (Layout.panelLeft - offsetX) - 1, Layout.mapPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);

		int panelY = top + 0;
		int titleY = panelY + Layout.mapPanelHeight - 15;
		int titleTextId;
		// A locked entry shows text 248 instead of its own text.
		if (challengeStates[selection[1]][sel] == 0) {
			titleTextId = 248;
		} else {
			titleTextId = gameModeTable[sel][0];
		}
		drawTextId(titleTextId, 0, centerX, titleY, Graphics.VCENTER | Graphics.HCENTER);
		drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);

		byte carId = raceConfig[0];
		int spriteIndex = carTable[carId][2];
		sprites[spriteIndex].setPalette(carColourChoice[carId][0]);
		sprites[spriteIndex].drawFrame(graphics, 0, 120, 245, 0);
		setClipRect(0, 0, 240, 320);
		dirtyFlags[menuDepth] = false;
		int iconX = 0;
		if (sel - listScrollTop > 2) {
			listScrollTop = sel - 2;
		} else if (sel < listScrollTop) {
			listScrollTop = sel;
		}

		int entry;
		for (int i = listScrollTop; i < 3+listScrollTop; ++i) {
			entry = gameModeTable[i][1];
			sprites[25].drawFrame(graphics, entry, iconX+42, 38, 0);
			if (sel == i) {
				if (frameCounter % 12 < 6) {
					sprites[25].drawFrame(graphics, 4, iconX+42, 38, 0);
				} else {
					sprites[25].drawFrame(graphics, 54, iconX+42, 38, 0);
				}
			}
			// The lock overlay is drawn over the entry's icon and its highlight.
			if (challengeStates[selection[1]][i] == 0) {
				sprites[25].drawFrame(graphics, 15, iconX+42, 38, 0);
			}
			iconX += sprites[25].getFrameWidth(5) *2;
		}

		// There are seven entries, 0 to 6; the left arrow is hidden on the first entry and the
		// right arrow on the last.
		if ((entry = selection[menuDepth]) == 0) {
			drawIcon(true, 192, 82, true, 1);
		} else if (entry == 6) {
			drawIcon(false, 51, 82, true, 1);
		} else {
			drawIcon(false, 51, 82, true, 1);
			drawIcon(true, 192, 82, true, 1);
		}

		if (challengeStates[selection[1]][sel] == 0) {
			drawLabels(Assets.getText(2), null, 0);
		} else {
			drawLabels(Assets.getText(2), Assets.getText(1), 0);
		}

		screenDrawn = true;

		if (handleKeyInput(menuDepth, 7, 13, 14, false)) {
			// Only unlocked entries can be chosen; a locked one ignores confirm.
			if (challengeStates[selection[menuDepth-1]][selection[menuDepth]] != 0) {
				gameMode = selection[menuDepth];
				currentEvent = selection[menuDepth];
				setBonusLevel(selection[menuDepth]);
				navigate(0, true);
				setCellIndex(currentLevel, currentEvent, useEventRecords);
			}
		}

		if (keyStates[19] < 0) {
			if (!Assets.isSoundPlaying(0) && sfxEnabled) {
				Assets.stopSound(0);
				Assets.playSound(9, 0, 1);
			}
			goBack();
		}
	}

	private static void renderCarDetail() {
		buyingMode = false;
		openedFromMainMenu = false;
		if (raceConfig[2] != selection[2]) {
			raceConfig[2] = (byte)selection[2];
		}

		// Music is restarted once, and menuMusicPending is cleared so it is not started again on later
		// frames.
		if (!Assets.isSoundPlaying(0) && menuMusicPending == 1 && soundEnabled && musicEnabled) {
			Assets.playSound(0, 0, 1);
			menuMusicPending = 0;
		}

		// On entry the cursor comes from the saved raceConfig[2] when arriving from state 29, and
		// from findFlaggedColumn otherwise.
		if (screenEntered) {
			if (previousScreen == 29) {
				selection[2] = raceConfig[2];
			} else {
				selection[2] = findFlaggedColumn(selection[1]);
			}

			raceConfig[1] = (byte)selection[1];
			currentLevel = selection[1];
		}

		int event = selection[menuDepth];
		int level = currentLevel;
		mapBackdrops[mapStageIndex(stageMapIndex)].drawFrame(graphics, 0, 0, 53, 0);
		menuBackground.drawFrame(graphics, 0, 120, 120, 0);
		menuBackground.drawFrame(graphics, 1, 120, 10, 0);
		menuBackground.drawFrame(graphics, 2, 120, 275, 0);
		drawMenu(false);
		drawBox(1, (int)(Layout.scaleY * 25.0F) + 0, 238, Layout.detailPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
		graphics.setColor(15329769);
		graphics.fillRect(5, 40, 230, 25);
		drawTitleBar(188, true);
		byte carId = raceConfig[0];
		int spriteIndex = carTable[carId][2];
		sprites[spriteIndex].setPalette(carColourChoice[carId][0]);
		sprites[spriteIndex].drawFrame(graphics, 0, 121, 245, 0);
		graphics.setColor(AppFlags.mapSkyColors[mapStageIndex(selection[menuDepth - 1])]);
		fonts[0].setPalette(0);
		setClipRect(0, 0, 240, 320);
		dirtyFlags[menuDepth] = false;

		if (!challengeMode) {
			loadObjectiveLabels();
		}

		int iconMode = lowestSetBit(readStageValue(currentLevel, event, 7, event != 7));
		int mapIndex = readStageValue(currentLevel, event, 2, event != 7);
		int mapIcon = mapTable[mapIndex][2];
		int modeIcon = gameModeTable[iconMode][3];
		sprites[25].drawFrame(graphics, mapIcon, 44, 63, 0);
		sprites[25].drawFrame(graphics, modeIcon, 44, 63, 0);
		// An event that is locked shows its requirement text, built from eventUnlockPoints, together with
		// a lock icon.
		if (eventStates[level][event] == 0) {
			wrapText(new StringBuffer().append(Assets.getText(306)).append(" ").append(eventUnlockPoints[level][event]).append(" ").append(Assets.getText(479)).toString(), 0, 230);
			sprites[25].drawFrame(graphics, 64, 24, 62, 0);
			fonts[0].setPalette(0);
			drawStringAt(new StringBuffer().append(Assets.getText(306)).append(" ").append(eventUnlockPoints[level][event]).append(" ").append(Assets.getText(479)).toString(), 0, 120, 165, Graphics.VCENTER | Graphics.HCENTER);
		}

		sprites[25].getFrameWidth(4);
		for (int i = 0; i < 6; ++i) {
			if (eventStates[level][i] == 1 && frameCounter % 10 < 5) {
				sprites[25].getFrameWidth(33 + loadedLanguage);
			}

			sprites[25].getFrameWidth(4);
		}

		drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
		fonts[1].setPalette(1);
		drawUtf8Lines(wrapUtf8(Assets.getTextBytes(413 + currentLevel), 1, 150), 1, 120, 52, Graphics.VCENTER | Graphics.HCENTER);
		int modeIndex = lowestSetBit(readStageValue(currentLevel, event, 7, event != 6));
		int modeTextId = eventStates[level][event] == 0 ? 248 : gameModeTable[modeIndex][0];
		int textId = gameModeTable[modeIndex][4];
		fonts[0].setPalette(0);
		// The line spacing is changed only for the wrapped description and then set back to 7 for
		// the text that follows.
		fonts[0].metrics[1] = 2;
		drawTextId(modeTextId, 0, 85, 71, Graphics.TOP | Graphics.LEFT);
		drawStringAt(wrapText(Assets.getText(textId), 0, 150), 0, 85, 81, Graphics.TOP | Graphics.LEFT);
		fonts[0].metrics[1] = 7;
		if (isCareerEvent) {
			stageMapIndex = readStageValue(currentLevel, event, 2, true);
		}

		int rowY = 150;
		if (eventStates[level][event] != 0) {
			for (int i = 0; i < 2; ++i) {
				graphics.setColor(10158195);
				graphics.fillRect(5, rowY - 7, 230, 16);
				drawScrollingLine(objectiveTexts[i], 15, rowY, 195, 15, 0, 1);
				if (objectiveResults[level][selection[menuDepth]][i] == 1) {
					sprites[40].drawFrame(graphics, 0, 222, rowY + 6, 0);
				} else {
					sprites[40].drawFrame(graphics, 1, 222, rowY + 6, 0);
				}

				rowY += 20;
			}
		}

		if (eventStates[level][event] == 0 || screenId == 35) {
			new StringBuffer().append(Assets.getText(306)).append(findLevelForScore(eventUnlockPoints[level][event]));
			fonts[0].setPalette(0);
			fonts[0].setPalette(0);
		}

		fonts[1].setPalette(0);
		drawTextId(mapTable[stageMapIndex][1], 1, 120, 126, Graphics.TOP | Graphics.HCENTER);
		// Six items, 0 to 5; each arrow is hidden at its end of the list.
		if (selection[menuDepth] != 5) {
			drawIcon(true, 195, 121, true, 1);
		}

		if (selection[menuDepth] != 0) {
			drawIcon(false, 45, 121, true, 1);
		}

		int starX = 100;
		// A lower rating fills more stars: 0 fills three, 1 fills two and 2 fills one; -1 means no
		// rating, so all three stars are empty.
		if (stageMedals[level][event] != -1) {
			byte rating = stageMedals[level][event];

			for (int star = 0; star < 3; ++star) {
				if (rating == 0) {
					sprites[40].drawFrame(graphics, 0, starX, 120, 0);
				} else if (rating == 1 && star < 2) {
					sprites[40].drawFrame(graphics, 0, starX, 120, 0);
				} else if (rating == 2 && star < 1) {
					sprites[40].drawFrame(graphics, 0, starX, 120, 0);
				} else {
					sprites[40].drawFrame(graphics, 1, starX, 120, 0);
				}

				starX += 22;
			}
		} else {
			for (int star = 0; star < 3; ++star) {
				sprites[40].drawFrame(graphics, 1, starX, 120, 0);
				starX += 22;
			}
		}

		if (eventStates[raceConfig[1]][selection[menuDepth]] == 0) {
			drawLabels(Assets.getText(2), null, 0);
		} else {
			drawLabels(Assets.getText(2), Assets.getText(1), 0);
		}

		screenDrawn = true;
		loadObjectiveLabels();
		if (handleKeyInput(menuDepth, 6, 13, 14, false)) {
			// Only unlocked events can be started; from state 37 the choice goes to enterOption,
			// otherwise to navigate.
			if (eventStates[currentLevel][selection[menuDepth]] != 0) {
				currentEvent = selection[menuDepth];
				setBonusLevel(selection[menuDepth]);
				raceConfig[2] = (byte)currentEvent;
				if (previousScreen == 37) {
					currentNode = 3;
					enterOption(0);
				} else {
					if (tutorialFinished && tutorialOffered) {
						tutorialFinished = false;
					}

					navigate(0, true);
				}

				// Runs after navigation with the event index stored in currentEvent.
				setCellIndex(currentLevel, currentEvent, useEventRecords);
			}
		}

		if (keyStates[19] < 0) {
			goBack();
		}
	}

    // Car screen: car details, price, colour choice and purchase confirmation.
    private static void drawCarScreen() {
        // selection and dirtyFlags are paired per screen: slot menuDepth holds the car, and slot
        // menuDepth + 1 holds that car's colour index.
        int car = selection[menuDepth];
        // && binds tighter than ||, so a pending purchase prompt always takes this cheap path,
        // which repaints only the bottom strip from y 230 and then restores the full 240x320 clip.
        if (!screenEntered && !dirtyFlags[menuDepth] && !clearBackground || buyingMode) {
            graphics.setClip(0, 230, 240, 60);
            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
            menuBackground.drawFrame(graphics, 3, 240, 275, 0);
            graphics.setClip(0, 0, 240, 320);
        } else {
            if (clearBackground) {
                clearBackground = false;
            }
            // Entering from states 65 or 28 opens on the car already in use, with no slide.
            if (screenEntered && (previousScreen == 65 || previousScreen == 28)) {
                selection[menuDepth] = raceConfig[0];
                slideOffset = 0;
                car = selection[menuDepth];
            }
            // The colour index is reloaded from the car's stored choice on every full redraw.
            selection[menuDepth + 1] = carColourChoice[selection[menuDepth]][0];
            graphics.setColor(5419502);
            clipAndDraw(0, 0, 240, 200);
            mapBackdrops[mapStageIndex(stageMapIndex)].drawFrame(graphics, 0, 0, 53, 0);
            mapBackdrops[mapStageIndex(stageMapIndex)].drawFrame(graphics, 0, 120, 53, 0);
            menuBackground.drawFrame(graphics, 0, 120, 120, 0);
            menuBackground.drawFrame(graphics, 1, 240, 120, 0);
            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
            menuBackground.drawFrame(graphics, 3, 240, 275, 0);
            int offsetX = (int) (Layout.scaleX * 10F);
            int top = (int) (Layout.scaleY * 25F);
            int extraWidth = (int) (Layout.scaleX * 18F);
            drawBox(Layout.panelLeft - offsetX, top + 0, Layout.panelWidth + extraWidth + 5, Layout.cardPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
            drawBox(Layout.panelLeft - offsetX + 2, top + 0 + 2, Layout.panelWidth + extraWidth + 1, 37, 0, 0, 0, 0, 15329769, 15329769, 15329769);
            drawTitleBar(187, true);
            fonts[0].setPalette(0);
            short[] stats = carBaseStats[selection[menuDepth]];
            fonts[1].setPalette(2);
            // fonts[1].metrics[2] is overridden only for the title and restored right after it is drawn.
            short savedLineHeight = fonts[1].metrics[2];
            fonts[1].metrics[2] = 12;
            String title = Assets.getText(carTable[selection[menuDepth]][3]);
            System.out.println((new StringBuffer()).append("ULTIMATE ULTIMATE ULTIMATE ULTIMATE ULTIMATE JOG_LEREN = ").append(title).toString());
            if (carTable[selection[menuDepth]][3] == 457) {
                fullScreen = true;
            }
            title = wrapTextLines(title, 1, 202);
            fonts[1].drawString(graphics, title, 120, 55, Graphics.VCENTER | Graphics.HCENTER, fullScreen);
            fonts[1].metrics[2] = savedLineHeight;
            fonts[1].setPalette(0);
            drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
            fonts[0].setPalette(0);
            // carStates: 0 shows locked text and cannot be chosen, 1 can be bought for
            // carTable[car][6], and 2 is owned and lets a colour be picked.
            if (carStates[car] == 0) {
                int textId = 434 + carLockTextOffsets[car];
                fonts[0].setPalette(0);
                String text = Assets.getText(10);
                text = Sprite.format(text, Assets.getText(textId));
                text = wrapText(text, 0, 165);
                drawTextLines(text, 0, 120, 97, Graphics.TOP | Graphics.HCENTER);
            } else {
                // previewStats must be filled before applyPartOffset reads it in the loop below.
                sumPartValues(previewStats, carPartLevels[selection[menuDepth]]);
                sumPartValues(ownedStats, carPartLevels[selection[menuDepth]]);
                for (int rowY = 85, stat = 0; stat < 4; stat++) {
                    int labelId = IdTables.statTextIds[stat];
                    if (stat == 0 && !metricUnits) {
                        labelId = 235;
                    }
                    int language = loadedLanguage;
                    drawStringFlagged(Assets.getText(labelId), 0, 27, rowY, Graphics.TOP | Graphics.LEFT, false);
                    int value = applyPartOffset(stats[stat], stat + 1, previewStats);
                    if (stat == 1) {
                        int unitId = metricUnits ? 23 : 24;
                        // Outside metricUnits the value is scaled by 155/250 with truncation, e.g.
                        // 200 shows as 124, and it is paired with unit text 24 instead of 23.
                        int shown = !metricUnits ? (value * 155) / 250 : value;
                        String line = (new StringBuffer()).append(shown).append(" ").append(Assets.getText(unitId)).toString();
                        drawStringFlagged(line, 0, 150, rowY, Graphics.TOP | Graphics.LEFT, false);
                    } else if (stat == 0) {
                        // Stat 0 is held in tenths, e.g. 123 shows as "12.3".
                        String number = (new StringBuffer()).append(value / 10).append(".").append(value % 10).toString();
                        String line = (new StringBuffer()).append(number).append(" ").append(Assets.getText(stat + 25)).toString();
                        drawStringFlagged(line, 0, 150, rowY, Graphics.TOP | Graphics.LEFT, false);
                    } else if (stat == 3) {
                        int unitId = metricUnits ? 23 : 24;
                        int shown = !metricUnits ? (value * 155) / 250 : value;
                        String number = Integer.toString(shown);
                        String line = (new StringBuffer()).append(number).append(" ").append(Assets.getText(unitId)).toString();
                        drawStringFlagged(line, 0, 150, rowY, Graphics.TOP | Graphics.LEFT, false);
                    } else {
                        if (selection[menuDepth] == 6) {
                            value += 57;
                        }
                        String number = (new StringBuffer()).append(value / 100).append(".").append(value % 100 < 10 ? "0" : "").append(value % 100).toString();
                        String line = (new StringBuffer()).append(number).append(" ").append(Assets.getText(stat + 24)).toString();
                        drawStringFlagged(line, 0, 150, rowY, Graphics.TOP | Graphics.LEFT, false);
                    }
                    rowY += 13;
                }
                if (carStates[selection[menuDepth]] != 1) {
                    fonts[0].setPalette(2);
                    String note = Assets.getText(462);
                    note = wrapText(note, 0, 210);
                    drawStringAt(note, 0, 120, 161, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            dirtyFlags[menuDepth] = false;
        }
        drawTitleBar(187, true);
        drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
        dirtyFlags[menuDepth + 1] = false;
        // Car 0 draws only the right arrow and car 9 only the left one; every other car gets
        // both.
        if (car == 0) {
            drawIcon(true, 219, 238, !buyingMode, 1);
        } else if (car == 9) {
            drawIcon(false, 21, 238, !buyingMode, 1);
        } else {
            drawIcon(false, 21, 238, !buyingMode, 1);
            drawIcon(true, 219, 238, !buyingMode, 1);
        }
        int current = selection[menuDepth];
        int spriteIndex = carTable[current][2];
        // Locked cards draw their sprite with palette 0 instead of a stored colour.
        byte palette = 0;
        if (carStates[current] != 0) {
            palette = carColourChoice[selection[menuDepth]][0];
        }
        sprites[spriteIndex].setPalette(palette);
        setClipRect(0, 0, 240, 320);
        sprites[spriteIndex].drawFrame(graphics, 0, 120, 245, 0);
        // slide the panel offset back towards zero
        if (slideOffset < 0) {
            screenDrawn = false;
            slideOffset += 20;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        } else if (slideOffset > 0) {
            screenDrawn = false;
            slideOffset -= 20;
            if (slideOffset < 0 && confirmed) {
                slideOffset = 0;
            } else {
                confirmed = true;
            }
        }
        if (slideOffset == 0) {
            if (carStates[selection[menuDepth]] == 0) {
                fonts[0].setPalette(0);
                drawStringAt(Assets.getText(248), 0, 120, 187, Graphics.TOP | Graphics.HCENTER);
            } else if (carStates[selection[menuDepth]] == 1) {
                // The buy prompt blinks, visible for 10 of every 15 frames, and is hidden while
                // the confirmation is open.
                if (frameCounter % 15 < 10 && !buyingMode) {
                    fonts[1].setPalette(3);
                    String prompt = Assets.getText(366);
                    prompt = wrapText(prompt, 1, 240);
                    drawTextLines(prompt, 1, 120, 277, Graphics.TOP | Graphics.HCENTER);
                }
                fonts[1].setPalette(3);
                drawStringAt(formatMoney(carTable[selection[menuDepth]][6]), 1, 120, 187, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.setColor(0);
                Sprite.fillRect(graphics, 21, 189, 17, 92);
                graphics.setColor(36552);
                Sprite.fillRect(graphics, 22, 190, 15, 90);
                // Swatches are stacked 16 px apart from y 211. The selected one gets a 17x17 light
                // frame one pixel outside it.
                int swatchY = 211;
                for (int colour = 0; colour < carColours[selection[menuDepth]].length; colour++) {
                    if (colour == selection[menuDepth + 1]) {
                        graphics.setColor(15329769);
                        graphics.fillRect(21, swatchY - 1, 17, 17);
                    }
                    graphics.setColor(carColours[selection[menuDepth]][colour]);
                    graphics.fillRect(22, swatchY, 15, 15);
                    swatchY += 16;
                }
                if (!screenDrawn) {
                    screenDrawn = true;
                }
                // Scroll arrows appear only when the car has more than one colour.
                if (carColours[selection[menuDepth]].length > 1) {
                    sprites[39].drawFrame(graphics, 22, 24, 193, 0);
                    sprites[39].drawFrame(graphics, 23, 24, swatchY + 3, 0);
                }
            }
        }
        if (carStates[selection[menuDepth]] != 1) {
            String backLabel = Assets.getText(2);
            String okLabel = Assets.getText(1);
            drawLabels(backLabel, okLabel, 0);
        } else if (buyingMode) {
            String backLabel = null;
            String okLabel = Assets.getText(1);
            drawLabels(backLabel, okLabel, 0);
        } else {
            String backLabel = Assets.getText(2);
            drawLabels(backLabel, null, 0);
        }
        if (buyingMode) {
            int selected = selection[menuDepth];
            int price = carTable[selected][6];
            // Without enough money the no-money screen replaces the confirmation for this frame.
            if (money < price && !showingResult) {
                drawNoMoneyScreen();
                return;
            }
            if (!showingResult) {
                // confirmDialog leaves the answer in selection[7]: 1 buys, 0 cancels and leaves
                // through screen 29. On a purchase, the price moves from money into moneySpent
                // and the car becomes type 2. clearBackground forces one full redraw on the next
                // frame.
                if (confirmDialog(7)) {
                    if (selection[7] == 1) {
                        carStates[selected] = 2;
                        money -= price;
                        moneySpent += price;
                        clearBackground = true;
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
                        buyingMode = false;
                        needsRedraw = true;
                        setScreen(29);
                        return;
                    }
                }
            } else {
                graphics.setColor(479131);
                graphics.fillRect(0, 0, 240, 320);
                fonts[1].setPalette(0);
                String resultText = Assets.getText(487);
                resultText = wrapText(resultText, 1, 120);
                drawTextLines(resultText, 1, 120, 160, Graphics.TOP | Graphics.HCENTER);
                String backLabel = null;
                String okLabel = Assets.getText(1);
                drawLabels(backLabel, okLabel, 0);
                // Entries 15, 18 and 6 going negative close the result screen and make the bought
                // car the one in use.
                if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                    try {
                        if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                            Assets.stopSound(0);
                            Assets.playSound(8, 0, 1);
                        }
                    } catch (Exception ignored) {
                    }
                    needsRedraw = true;
                    garageRedraw = true;
                    buyingMode = false;
                    showingResult = false;
                    raceConfig[0] = (byte) selection[menuDepth];
                }
            }
        } else {
            // Only cards of types 1 and 2 react to a selection; type 1 opens the confirmation,
            // type 2 is applied at once.
            if (handleKeyInput(menuDepth, carTable.length, 13, 14, false)
                && carStates[selection[menuDepth]] != 0) {
                if (carStates[selection[menuDepth]] == 1) {
                    // While entry 18 is negative the confirmation is not opened this frame.
                    if (keyStates[18] < 0) {
                        return;
                    }
                    buyingMode = true;
                } else {
                    raceConfig[0] = (byte) selection[menuDepth];
                    carColourChoice[selection[menuDepth]][0] = (byte) selection[menuDepth + 1];
                    try { saveState(); } catch (RecordStoreException e) { }
                    if (previousScreen == 18) {
                        enterOption(2);
                    } else if (previousScreen == 65 || previousScreen == 28) {
                        enterOption(1);
                        // The menuBackground sprite is recreated if it was released, because the next screen
                        // draws with it.
                        if (menuBackground == null) {
                            menuBackground = createSprite(23, false, 0, -1);
                        }
                        screenDrawn = false;
                    } else {
                        enterOption(1);
                    }
                }
            } else if (slideOffset == 0 && carStates[selection[menuDepth]] == 2) {
                // Colour changes are taken only after the slide has finished and only on owned
                // cars. The choice is copied into carColourChoice every frame, but saved only when
                // handleKeyInput reports a selection.
                if (handleKeyInput(menuDepth + 1, carColours[selection[menuDepth]].length, 11, 12, true)) {
                    try { saveState(); } catch (RecordStoreException e) { }
                }
                carColourChoice[selection[menuDepth]][0] = (byte) selection[menuDepth + 1];
            }
            // A car change restarts the slide from 119 and loads that car's stored colour.
            if (dirtyFlags[menuDepth]) {
                slideOffset = 119;
                selection[menuDepth + 1] = carColourChoice[selection[menuDepth]][0];
            }
            if ((dirtyFlags[menuDepth] || dirtyFlags[menuDepth + 1]) && carStates[selection[menuDepth]] == 2) {
                raceConfig[0] = (byte) selection[menuDepth];
            }
            // Going back resets the choice to the first car.
            if (keyStates[19] < 0) {
                selection[menuDepth] = 0;
                goBack();
            }
            if (keyStates[1] < 0 && carStates[selection[menuDepth]] == 2) {
                if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                    Assets.stopSound(0);
                    Assets.playSound(8, 0, 1);
                }
                // This writes to the car held at the start of the frame, not to any car selected
                // during it.
                carColourChoice[car][0] = (byte) selection[menuDepth + 1];
                enterOption(0);
            }
        }
    }

    /**
     * Map picker: shows three map icons at a time around the selected map.
     */
    private static void drawMapScreen() {
        // Music restarts only once per raised menuMusicPending flag, and only when both sound and
        // music are on.
        if (!Assets.isSoundPlaying(0) && menuMusicPending == 1 && soundEnabled && musicEnabled) {
            Assets.playSound(0, 0, 1);
            menuMusicPending = 0;
        }
        // Nothing is drawn until assets are loaded; screen 61 takes over instead.
        if (!tutorialOffered) {
            setScreen(61);
            return;
        }
        isCareerEvent = false;
        openedFromMainMenu = false;
        graphics.setColor(5419502);
        clipAndDraw(0, 0, 240, 320);
        mapBackdrops[mapStageIndex(selection[menuDepth])].drawFrame(graphics, 0, 0, 53, 0);
        menuBackground.drawFrame(graphics, 0, 120, 120, 0);
        menuBackground.drawFrame(graphics, 1, 120, 160, 0);
        menuBackground.drawFrame(graphics, 2, 120, 275, 0);
        menuBackground.drawFrame(graphics, 3, 240, 275, 0);
        // A locked map gets overlay text 248, but it can still be selected below.
        if (challengeStates[selection[menuDepth]][0] == 0) {
            fonts[1].setPalette(0);
            drawTextId(248, 0, 120, 232, Graphics.VCENTER | Graphics.HCENTER);
            fonts[0].setPalette(0);
            fonts[0].setPalette(0);
        }
        int offsetX = (int) (Layout.scaleX * 10F);
        int top = (int) (Layout.scaleY * 25F);
        int extraWidth = (int) (Layout.scaleX * 18F);
        int centerX = (Layout.panelLeft - offsetX) + (Layout.panelWidth + extraWidth) / 2;
        drawTitleBar(186, true);
        fonts[0].setPalette(0);
        drawBox(1, top + 0, Layout.panelWidth + extraWidth + 2 * (Layout.panelLeft - offsetX) - 1, Layout.mapPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
        int titleY = top + 0 + Layout.mapPanelHeight - 15;
        String title = Assets.getText(mapTable[selection[menuDepth]][3]);
        drawStringAt(title, 0, centerX, titleY, Graphics.VCENTER | Graphics.HCENTER);
        drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
        int car = raceConfig[0];
        int spriteIndex = carTable[car][2];
        sprites[spriteIndex].setPalette(carColourChoice[car][0]);
        sprites[spriteIndex].drawFrame(graphics, 0, 120, 245, 0);
        dirtyFlags[menuDepth + 1] = false;
        int iconX = 0;
        // keep the selected map inside the three visible icons
        if (selection[menuDepth] - listScrollTop > 2) {
            listScrollTop = selection[menuDepth] - 2;
        } else if (selection[menuDepth] < listScrollTop) {
            listScrollTop = selection[menuDepth];
        }
        for (int map = listScrollTop; map < 3 + listScrollTop; map++) {
            sprites[25].drawFrame(graphics, map + 68, iconX + 42, 38, 0);
            if (selection[menuDepth] == map) {
                // The selection highlight alternates between frames 4 and 54 every 6 frames.
                if (frameCounter % 12 < 6) {
                    sprites[25].drawFrame(graphics, 4, iconX + 42, 38, 0);
                } else {
                    sprites[25].drawFrame(graphics, 54, iconX + 42, 38, 0);
                }
            }
            // Icons are spaced twice the width of frame 72.
            iconX += sprites[25].getFrameWidth(72) << 1;
        }
        if (dirtyFlags[menuDepth]) {
            textScrollOffset = 0;
            textScrollDelay = 0;
        }
        dirtyFlags[menuDepth] = false;
        int current = selection[menuDepth];
        // Map 0 has no left arrow and map 5 no right arrow.
        if (current == 0) {
            drawIcon(true, 192, 82, true, 1);
        } else if (current == 5) {
            drawIcon(false, 51, 82, true, 1);
        } else {
            drawIcon(false, 51, 82, true, 1);
            drawIcon(true, 192, 82, true, 1);
        }
        String backLabel = Assets.getText(2);
        String okLabel = Assets.getText(1);
        drawLabels(backLabel, okLabel, 0);
        // The chosen map is stored in challengeMap before enterOption(0) leaves the screen.
        if (handleKeyInput(menuDepth, mapTable.length, 13, 14, false)) {
            challengeMap = selection[menuDepth];
            enterOption(0);
        }
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            dirtyFlags[menuDepth + 1] = true;
            System.gc();
        }
        if (keyStates[19] < 0) {
            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                Assets.stopSound(0);
                Assets.playSound(9, 0, 1);
            }
            goBack();
            // The strip starts at the first map the next time this screen opens.
            listScrollTop = 0;
        }
    }

    /**
     * Item summary: completion percentage, the item grid, or the unlock requirement for a locked
     * item.
     */
    private static void drawSummaryScreen() {
        if (!Assets.isSoundPlaying(0) && menuMusicPending == 1 && soundEnabled && musicEnabled) {
            Assets.playSound(0, 0, 1);
            menuMusicPending = 0;
        }
        if (!tutorialOffered) {
            setScreen(61);
            return;
        }
        openedFromMainMenu = false;
        if (screenEntered) {
            dirtyFlags[menuDepth] = true;
        }
        graphics.setColor(5419502);
        // The background and menuBackground frames are painted once per backgroundPending, not every frame.
        if (backgroundPending) {
            clipAndDraw(0, 0, 240, 320);
            menuBackground.drawFrame(graphics, 0, 120, 120, 0);
            menuBackground.drawFrame(graphics, 1, 120, 160, 0);
            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
            menuBackground.drawFrame(graphics, 3, 240, 275, 0);
            backgroundPending = false;
        }
        dirtyFlags[menuDepth + 1] = false;
        if (dirtyFlags[menuDepth]) {
            textScrollOffset = 0;
            textScrollDelay = 0;
        }
        dirtyFlags[menuDepth] = false;
        int top = (int) (Layout.scaleY * 25F) + 0;
        drawBox(1, top, 238, Layout.summaryPanelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
        drawTitleBar(189, true);
        fonts[0].setPalette(0);
        graphics.setColor(15329769);
        graphics.fillRect(5, 40, 230, 25);
        fonts[1].setPalette(1);
        // fonts[1].metrics[0] stays 0 after this call; it is not restored here.
        fonts[1].metrics[0] = 0;
        drawUtf8Lines(wrapUtf8(Assets.getTextBytes(413 + currentLevel), 1, 150), 1, 120, 52, Graphics.VCENTER | Graphics.HCENTER);
        fonts[1].setPalette(2);
        // A countCareerPoints of 210 counts as 100%, with truncation, e.g. 105 gives 50%.
        int percent = (countCareerPoints() * 100) / 210;
        String percentText = (new StringBuffer()).append(String.valueOf(percent)).append("%").toString();
        drawStringAt(percentText, 1, 210, 45, Graphics.TOP | Graphics.HCENTER);
        fonts[1].setPalette(0);
        drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
        // Item 0 must always be unlocked, because a locked item reads cityUnlockPoints at its
        // index minus one.
        if (eventStates[selection[menuDepth]][0] != 0) {
            drawSlotGrid();
        } else {
            sprites[25].drawFrame(graphics, 12, 120, 140, 0);
            fonts[1].setPalette(0);
            String lockedText = (new StringBuffer()).append(Assets.getText(306)).append(" ")
                    .append(cityUnlockPoints[selection[menuDepth] - 1]).append(" ")
                    .append(Assets.getText(479)).toString();
            lockedText = wrapText(lockedText, 1, 230);
            drawTextLines(lockedText, 1, 120, 175, Graphics.VCENTER | Graphics.HCENTER);
        }
        int car = raceConfig[0];
        int spriteIndex = carTable[car][2];
        sprites[spriteIndex].setPalette(carColourChoice[car][0]);
        sprites[spriteIndex].drawFrame(graphics, 0, 121, 245, 0);
        int current = selection[menuDepth];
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
        if (eventStates[selection[menuDepth]][0] != 0) {
            String backLabel = Assets.getText(2);
            String okLabel = Assets.getText(1);
            drawLabels(backLabel, okLabel, 0);
        } else {
            String backLabel = Assets.getText(2);
            drawLabels(backLabel, null, 0);
        }
        // actionDone is cleared every frame and set only when this frame leaves the screen.
        screenDrawn = true;
        actionDone = false;
        // Only an unlocked item can be chosen; it is stored in raceConfig[1].
        if (handleKeyInput(menuDepth, 7, 13, 14, false) && eventStates[selection[menuDepth]][0] != 0) {
            raceConfig[1] = (byte) selection[menuDepth];
            enterOption(0);
            actionDone = true;
        }
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            dirtyFlags[menuDepth + 1] = true;
            System.gc();
        }
        if (keyStates[19] < 0) {
            goBack();
            actionDone = true;
        }
    }

   /**
    * Draws and runs one frame of the main menu: cheat sequence, item list, scrolling, input and
    * soft keys.
    */
   private static void updateMainMenu() {
      openedFromMainMenu = true;
      challengeMode = false;
      tutorialFinished = false;
      isTutorial = false;
      // Sound 0 starts only when it is idle and the menuMusicPending flag is 1; clearing the flag makes
      // it start once rather than on every frame.
      if (!Assets.isSoundPlaying(0) && menuMusicPending == 1 && soundEnabled && musicEnabled) {
         Assets.playSound(0, 0, 1);
         menuMusicPending = 0;
      }

      if (!gameStarted) {
         useEventRecords = true;
      }

      // Secret key sequence: advance on the expected key, restart when any other key is pressed
      int index;
      // A pressed key reads as negative. If the expected key is up and any of keys 1 to 19 is
      // down, the sequence restarts; key 0 is never checked.
      if (keyStates[cheatKeySequence[cheatKeyIndex]] >= 0) {
         index = 1;
         boolean otherKeyDown = false;

         while(true) {
            if (index < 20) {
               if (keyStates[index] < 0) {
                  otherKeyDown = true;
               } else {
                  ++index;
                  continue;
               }
            }

            if (otherKeyDown) {
               cheatKeyIndex = 0;
            }
            break;
         }
      } else {
         ++cheatKeyIndex;
      }

      // Completing the whole sequence toggles cheatsEnabled, so entering it again turns the cheat keys
      // off.
      if (cheatKeyIndex == cheatKeySequence.length) {
         cheatKeyIndex = 0;
         cheatsEnabled = !cheatsEnabled;
      }

      int row;
      int col;
      int rowY;
      // These checks run on every call while a key is held, so holding key 2 adds 1,000,000 per
      // frame.
      if (cheatsEnabled) {
         if (keyStates[2] < 0) {
            money += 1000000;
         }

         if (keyStates[8] < 0) {
            // cheatUnlockRow advances once per call, so each frame key 8 is held marks the next row of
            // eventStates.
            row = cheatUnlockRow++;

            for(col = 0; col < eventStates[row].length; ++col) {
               eventStates[row][col] = 2;
            }
         }

         if (keyStates[4] < 0) {
            needsRedraw = true;

            // Leaves index 0 and the last two entries alone, and only turns entries equal to 0
            // into 2.
            for(index = 1; index < carStates.length - 2; ++index) {
               if (carStates[index] == 0) {
                  carStates[index] = 2;
               }
            }

            for(index = 0; index < eventStates.length; ++index) {
               for(col = 0; col < eventStates[index].length; ++col) {
                  eventStates[index][col] = 2;
               }
            }

            for(index = 0; index < carCount; ++index) {
               for(col = 0; col < upgradeUnlocks[index].length; ++col) {
                  // Element 0 of each cell is skipped, and only zero values become 2.
                  for(rowY = 1; rowY < upgradeUnlocks[index][col].length; ++rowY) {
                     if (upgradeUnlocks[index][col][rowY] == 0) {
                        upgradeUnlocks[index][col][rowY] = 2;
                     }
                  }
               }
            }

            for(index = 0; index < challengeStates.length; ++index) {
               for(col = 0; col < challengeStates[index].length; ++col) {
                  challengeStates[index][col] = 2;
               }
            }

            money += 1000000;
         }

         if (keyStates[10] < 0) {
            for(index = 0; index < stageMedals.length; ++index) {
               // Assumes every row of stageMedals and objectiveResults has at least 6 entries.
               for(col = 0; col < 6; ++col) {
                  stageMedals[index][col] = 0;
                  objectiveResults[index][col][0] = 1;
                  objectiveResults[index][col][1] = 1;
               }
            }
         }
      }

      // The hasOperatorLink lists have 8 entries, with 182 at index 3; the others have 7. Before the game
      // starts the first entry is 171, afterwards 179.
      if (hasOperatorLink) {
         if (!gameStarted) {
            activeItems = menuTextIds;
         } else {
            activeItems = menuTextIdsAlt;
         }
      } else if (!gameStarted) {
         activeItems = shortMenuTextIds;
      } else {
         activeItems = shortMenuTextIdsAlt;
      }

      fromMainMenu = false;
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
      if (backgroundPending) {
         drawMenu(true);
         backgroundPending = false;
      }

      setClipRect(0, 0, 240, 320);
      String selectLabel = Assets.getText(206);
      String exitLabel = Assets.getText(207);
      drawLabels(selectLabel, exitLabel, 0);
      fonts[1].setPalette(0);
      if (titleSprite != null) {
         graphics.setColor(61183);
         graphics.fillRect(145, 25, 95, 16);
         Sprite.fillTriangle(graphics, 135, 25, 150, 25, 150, 40);
         sprites[25].drawFrame(graphics, 0, 130, 25, 0);
         drawBox(-2, 2, 246, Layout.headerHeight - 3, 0, 0, 0, 0, 61183, 26288, 61183);
         graphics.setColor(30634);
         clipAndDraw(80, 4, 20, 20);
         graphics.setColor(26265);
         clipAndDraw(50, 4, 30, 20);
         graphics.setColor(21896);
         clipAndDraw(0, 4, 50, 20);
         titleSprite.setPalette(menuBackground.getPalette());
         titleSprite.drawFrame(graphics, 1, 120, 25, 0);
      }

      row = raceConfig[0];
      col = carTable[row][2];
      sprites[col].setPalette(carColourChoice[row][0]);
      sprites[col].drawFrame(graphics, 0, 120, 245, 0);
      drawTitleBar(0, false);
      drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
      dirtyFlags[menuDepth] = false;
      // Set on every call, so the list block below redraws every frame.
      listDirty = true;
      sprites[col].setPalette(carColourChoice[row][0]);
      sprites[col].drawFrame(graphics, 0, 120, 245, 0);
      // clearBackground is one-shot: one full-screen clip, then only the area below the 43-pixel
      // header.
      if (clearBackground) {
         setClipRect(0, 0, 240, 320);
         clearBackground = false;
      } else {
         setClipRect(0, 43, 240, 280);
      }

      // Velocity decays toward zero, 15 per frame on X and 7 on Y, and is clamped at zero. For
      // example, 40 goes to 25, 10, then 0.
      if (scrollVelocityX > 0) {
         scrollVelocityX -= 15;
         if (scrollVelocityX < 0) {
            scrollVelocityX = 0;
            listDirty = true;
         }

         listDirty = true;
      } else if (scrollVelocityX < 0) {
         scrollVelocityX += 15;
         if (scrollVelocityX > 0) {
            scrollVelocityX = 0;
            listDirty = true;
         }

         listDirty = true;
      }

      if (scrollVelocityY > 0) {
         scrollVelocityY -= 7;
         if (scrollVelocityY < 0) {
            scrollVelocityY = 0;
            listDirty = true;
         }

         listDirty = true;
      } else if (scrollVelocityY < 0) {
         scrollVelocityY += 7;
         if (scrollVelocityY > 0) {
            scrollVelocityY = 0;
            listDirty = true;
         }

         listDirty = true;
      }

      int offset;
      int item;
      if (listDirty) {
         // Rows start at y = 80 and sit 22 pixels apart: 80, 102, 124, 146, 168.
         rowY = 80;
         offset = firstVisible;
         drawBox(Layout.menuX, Layout.menuY + 3, Layout.menuW, Layout.menuH - 30, Layout.menuInnerX, Layout.menuInnerY + 3, Layout.menuInnerW, Layout.menuInnerH - 30, 8974079, 30651, 8974079);
         // Highlight row y = 80 + (selection - firstVisible) * 22.
         sprites[25].drawFrame(graphics, 47, 120, 80 + (selection[0] - offset) * 22, 0);

         // Always reads activeItems[firstVisible] through activeItems[firstVisible + 4], so
         // firstVisible + 5 must not exceed the list length. With 7 items that means firstVisible
         // is at most 2.
         for(item = offset; item < offset + 5; ++item) {
            if (selection[0] == item) {
               fonts[1].setPalette(1);
            } else if (item == 3 && hasOperatorLink) {
               fonts[1].setPalette(2);
            } else {
               fonts[1].setPalette(0);
            }

            drawTextIdFlagged(activeItems[item], 1, Layout.menuTextX, rowY, Graphics.VCENTER | Graphics.LEFT, false);
            if (item == 3 && hasOperatorLink) {
               sprites[25].drawFrame(graphics, 95, 193, rowY, 0);
            }

            if (item == 1) {
               // Integer percentage of 210. For example, a countCareerPoints of 105 shows "50%".
               drawStringFlagged(new StringBuffer().append(String.valueOf(countCareerPoints() * 100 / 210)).append("%").toString(), 1, Layout.menuTextX + 120, rowY, Graphics.VCENTER | Graphics.LEFT, false);
            }

            rowY += 22;
         }

         if (actionDelay == 0) {
            for(item = firstVisible; item < firstVisible + visibleCount; ++item) {
               int itemIndex = item;
               int selected = selection[0];
               fonts[1].setPalette(0);
               if (activeItems[item] == 182 || activeItems[item] == 183 || activeItems[item] == 395) {
                  fonts[1].setPalette(2);
               }
            }
         }

         listDirty = false;
      }

      // Bobbing offset for the scroll arrows
      rowY = frameCounter % 18 / 6;
      offset = rowY > 0 ? rowY : -rowY;
      setClipRect(0, 0, 240, 320);
      sprites[39].drawFrame(graphics, 24, 120, 60 - offset, 2);
      sprites[39].drawFrame(graphics, 24, 120, offset + 191, 0);
      // Without hasOperatorLink, entries from index 3 onward sit one place earlier than in the long
      // list, so the index is shifted up by one to keep enterOption on the long-list numbering.
      if (actionDelay == 1) {
         if (!hasOperatorLink && selection[0] > 2) {
            enterOption(selection[0] + 1);
         } else {
            enterOption(selection[0]);
         }
      }

      // Item 176 is not entered at once: actionDelay is set to 5, and the actionDelay == 1 branch above
      // enters it later.
      if (handleKeyInput(0, activeItems.length, 11, 12, true)) {
         if (!hasOperatorLink && selection[0] > 2) {
            if (selection[0] + 1 < activeItems.length && activeItems[selection[0] + 1] == 176) {
               actionDelay = 5;
            } else {
               enterOption(selection[0] + 1);
            }
         } else if (activeItems[selection[0]] == 176) {
            actionDelay = 5;
         } else {
            enterOption(selection[0]);
         }
      }

      // Keys 11 and 3 move up, 12 and 9 move down. Going down past the last visible row shifts the
      // window by one, and wrapping to item 0 resets it.
      if (keyStates[11] >= 0 && keyStates[3] >= 0) {
         if (keyStates[12] < 0 || keyStates[9] < 0) {
            scrollVelocityX = 0;
            scrollVelocityY = 0;
            if (selection[0] >= firstVisible + visibleCount && firstVisible + visibleCount < activeItems.length) {
               ++firstVisible;
            }

            if (selection[0] == 0) {
               firstVisible = 0;
            }

            listDirty = true;
         }
      } else {
         scrollVelocityX = 0;
         scrollVelocityY = 0;
         if (selection[0] < firstVisible && firstVisible > 0) {
            --firstVisible;
         }

         // Wrapping up to the last item shows the last page. For example, 7 items with 5 visible
         // gives firstVisible = 2.
         if (selection[0] == activeItems.length - 1) {
            firstVisible = activeItems.length - visibleCount;
         }

         listDirty = true;
      }

      item = 1;
      String okLabel = Assets.getText(item);
      drawLabels(null, okLabel, 0);
   }

   /**
    * Draws 6 slot icons for currentLevel in two rows of 3, with a marker over slots whose
    * eventStates entry is 0.
    */
   private static void drawSlotGrid() {
      int mapIcon = 0;
      int xAcc = 0;
      int yAcc = 0;
      isCareerEvent = true;

      for(int i = 0; i < 6; ++i) {
         if (i == 3) {
            // The second row starts one icon height lower, using the frame drawn last.
            yAcc = sprites[25].getFrameHeight(mapIcon);
            xAcc = 0;
         }

         int modeBits = readStageValue(currentLevel, i, 7, i != 7);
         // The lowest set bit of the cost value picks the gameModeTable entry that gives the shape
         // frame.
         int modeIndex = lowestSetBit(modeBits);
         int mapIndex = readStageValue(currentLevel, i, 2, i != 7);
         mapIcon = mapTable[mapIndex][2];
         int modeIcon = gameModeTable[modeIndex][3];
         sprites[25].drawFrame(graphics, mapIcon, xAcc + 42, yAcc + 63, 0);
         sprites[25].drawFrame(graphics, modeIcon, xAcc + 42, yAcc + 63, 0);
         if (eventStates[currentLevel][i] == 0) {
            sprites[25].drawFrame(graphics, 64, xAcc + 42, yAcc + 62, 0);
         }

         // Each slot advances x by twice the icon's frame width.
         xAcc += sprites[25].getFrameWidth(mapIcon) << 1;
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
      int hundredths = milli / 10;
      int tenths = milli / 100;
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
            time = (flags & 2) != 0 ? new StringBuffer().append(time).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString() : new StringBuffer().append("").append(totalCentis).toString();
         } else if ((flags & 16) != 0) {
            time = (flags & 2) != 0 ? new StringBuffer().append(time).append(".").append(tenths).toString() : new StringBuffer().append("").append(totalTenths).toString();
         }
      }

      return time;
   }

   // Formats an amount as "$ 1,234,567" with thousands separators
   private static String formatMoney(int amount) {
      String sign = amount < 0 ? " -" : " ";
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

      result = new StringBuffer().append("$").append(sign).append(num).append(count % 3 == 0 && num != absAmount ? "," : "").append(result).toString();
      return result;
   }

   /**
    * Options and results screen. On a call without raceWon it only sets the navigation state
    * and switches screen; otherwise it draws the table and handles input.
    */
   private static void drawRaceResults() {
      if (!raceWon) {
         gameStarted = true;
         menuDepth = 1;
         currentNode = 27;
         historyStack[0] = 0;
         if (challengeMode) {
            setScreen(64);
         } else {
            setScreen(28);
         }

         // Setting menuMusicPending to 1 makes the main menu start sound 0 once, unless it is already
         // playing.
         if (Assets.isSoundPlaying(0) && Assets.currentSound == 0) {
            menuMusicPending = 0;
         } else if (musicEnabled) {
            menuMusicPending = 1;
         }
      } else {
         if (sfxEnabled && !Assets.isSoundPlaying(0) && musicEnabled && menuMusicAfterRace == 1) {
            menuMusicAfterRace = 0;
            Assets.stopSound(0);
            Assets.playSound(0, 0, 1);
         }

         earningsRevealed = true;
         earningsRows[0][0] = 0;
         graphics.setColor(28067);
         Sprite.fillRect(graphics, 0, 0, 240, 320);
         drawBox(5, 80, 230, 198, 0, 0, 0, 0, 8974079, 30651, 8974079);
         graphics.setColor(39389);
         clipAndDraw(0, 290, 240, 12);
         graphics.setColor(30651);
         clipAndDraw(0, 302, 240, 18);
         drawBox(0, 290, 240, 30, 0, 0, 0, 0, 30651, 30651, 8974079);
         menuBackground.drawFrame(graphics, 6, 120, 290, 0);
         drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
         sprites[25].drawFrame(graphics, 62, 70, 50, 0);
         sprites[25].drawFrame(graphics, 17, 150, 60, 0);
         String okLabel = Assets.getText(1);
         drawLabels(null, okLabel, 0);
         int titleId = 314;
         if (raceWon) {
            titleId = 313;
            fonts[1].setPalette(0);
         }

         fonts[1].setPalette(1);
         drawStringAt(Assets.getText(titleId), 1, 100, 45, Graphics.TOP | Graphics.LEFT);
         fonts[1].setPalette(2);

         // Nine rows 17 pixels apart from y = 90, each with a label and an amount from earningsRows
         // column 1.
         for(int i = 0; i < 9; ++i) {
            drawScrollingLine(Assets.getText(IdTables.rewardTextIds[i]), 20, 90 + i * 17, 160, 15, 0, 1);
            drawStringFlagged(formatMoney(earningsRows[i][1]), 1, 220, 90 + i * 17, Graphics.TOP | Graphics.RIGHT, false);
         }

         fonts[1].setPalette(2);
         drawStringAt(Assets.getText(252), 1, 20, 260, Graphics.TOP | Graphics.LEFT);
         drawStringAt(formatMoney(raceEarnings), 1, 220, 260, Graphics.TOP | Graphics.RIGHT);
         if (raceWon) {
            fonts[1].setPalette(0);
            drawTextId(297, 1, 120, 10, Graphics.TOP | Graphics.HCENTER);
         }

         if (actionDelay == 1) {
            if (!challengeMode) {
               if (raceWon) {
                  careerPoints = 0;

                  int column;
                  // Each stageMedals entry other than -1 adds 3 minus its value, e.g. a 1 adds 2.
                  // Positive objectiveResults values are added as they are.
                  for(int row = 0; row < stageMedals.length; ++row) {
                     for(column = 0; column < stageMedals[row].length; ++column) {
                        if (stageMedals[row][column] != -1) {
                           careerPoints += 3 - stageMedals[row][column];
                        }

                        for(int objective = 0; objective < 2; ++objective) {
                           if (objectiveResults[row][column][objective] > 0) {
                              careerPoints += objectiveResults[row][column][objective];
                           }
                        }
                     }
                  }

                  unlockEntryIndex = 0;
                  activateThresholdCells();
                  gameStarted = true;
                  try { saveState(); } catch (RecordStoreException e) { }
               } else {
                  if (musicEnabled && screenId == 18) {
                     Assets.stopSound(0);
                     Assets.playSound(0, 0, 1);
                  }

                  selection[0] = 1;
                  selection[1] = raceConfig[1];
                  selection[2] = raceConfig[2];
                  menuDepth = 2;
                  currentNode = 4;
                  setScreen(28);
               }
            }

            // While recordIndex is below progressLimit, the screen moves to 39 only when raceWon
            // is set. Past the limit, sound 19 may play first.
            if (hasObjectives) {
               if (recordIndex <= progressLimit - 1) {
                  if (raceWon) {
                     unlockJinglePending = 1;
                     setScreen(39);
                     unlockEntryIndex = 0;
                  }
               } else if (raceWon) {
                  if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                     Assets.playSound(19, 0, 1);
                  }

                  setScreen(39);
                  unlockEntryIndex = 0;
               } else {
                  goToNextScreen();
               }
            } else {
               menuDepth = 1;
               currentNode = 27;
               historyStack[0] = 0;
               if (Assets.isSoundPlaying(0) && Assets.currentSound == 0) {
                  menuMusicPending = 0;
               } else if (musicEnabled) {
                  menuMusicPending = 1;
               }

               setScreen(64);
            }
         }

         // Keys 15, 18 and 6 confirm. actionDelay is set to 5 to defer the screen change to the
         // actionDelay == 1 branch above.
         if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            actionDelay = 5;
            // Only sounds above 7 are stopped, so sound 8 can start in their place.
            if (Assets.isSoundPlaying(0) && Assets.currentSound > 7) {
               Assets.stopSound(0);
            }

            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
               Assets.playSound(8, 0, 1);
            }

            if (earningsRevealed) {
               gameStarted = true;
               try { saveState(); } catch (RecordStoreException e) { }
            } else {
               for(int column = 0; column < 11; ++column) {
                  earningsRows[column + 0][0] = earningsRows[column + 0][1];
               }

               earningsRevealed = true;
            }
         }

      }
   }

    private static void drawUnlockPages(){
    	if (unlockPages == null){
    		goToNextScreen();
    		return;
    	}
    	// An empty page is skipped without drawing this frame, and page 4 is the last one.
    	// Resetting unlockEntryIndex makes the next page start at its first entry.
    	if (unlockPages[unlockPageIndex] == null){
    		if (unlockPageIndex == 4){
    			goToNextScreen();
    			return;
    		}
	    	unlockPageIndex++;
	    	unlockEntryIndex = 0;
	    	return;
    	}
    	
    	// The jingle waits until channel 0 is idle. The flag is cleared only once the jingle
    	// actually plays.
    	if (unlockJinglePending == 1 && !Assets.isSoundPlaying(0) && sfxEnabled){
    		Assets.playSound(19, 0, 1);
			unlockJinglePending = 0;
    	}
    	
    	String headText = null;
    	String modeText = null;
    	String levelText = null;
    	int textX = 0;
    	int textY = 0;
    	int textAnchor = 0;
    	int sheet = 0;
    	int imgFrame = 0;
    	int imgX = 0;
    	int imgY = 0;
    	int shown = 0;
    	int entryCount = 0;
    	// The walk stops at the array end or at the first -1. Only the entry equal to unlockEntryIndex
    	// is drawn, but entryCount counts every entry before the -1 so the right arrow knows
    	// whether more follow.
    	for (int entry = 0; entry < unlockPages[unlockPageIndex].length && unlockPages[unlockPageIndex][entry] != -1; entry++) {
    		if (entry >= unlockEntryIndex && entry < unlockEntryIndex + 1){
    			// each entry packs an upper index, a middle byte index and a low byte value
    			int mapIndex = unlockPages[unlockPageIndex][entry] >> 16;
    			// Each entry packs three fields: bits 16 and up, bits 8 to 15 and bits 0 to 7. For
    			// example, 0x030205 gives mapIndex 3, item 2 and level 5, and page 1 shows the level as
    			// "6".
    			int item = (unlockPages[unlockPageIndex][entry] >> 8) & 0xFF;
    			int level = unlockPages[unlockPageIndex][entry] & 0xFF;
    			if (unlockPageIndex == 0){
    				headText = Assets.getText(mapTable[item][1]);
    				sheet = item;
    				imgFrame = 0;
				
    				textX = 120;
    				textY = 105;
    				textAnchor = Graphics.HCENTER | Graphics.TOP;
    				imgX = 0;
    				imgY = 142;
    			}else if (unlockPageIndex == 1){
    				headText = Assets.getText(mapTable[mapIndex][1]);
    				modeText = Assets.getText(gameModeTable[item][0]);
    				levelText = Assets.getText(412) + " " + (level + 1);
    				
    				textX = 120;
    				// Only one entry is drawn per call, so shown is still 0 here. That gives
    				// textY 117 and imgY 124.
    				textY = 117 + shown * 102;
    				textAnchor = Graphics.HCENTER | Graphics.VCENTER;
    				sheet = 25;
    				imgFrame = gameModeTable[item][1];
    				imgX = 115;
    				imgY = textY + 7;
    			}else if (unlockPageIndex == 2){
    				headText = Assets.getText(carTable[item][3]);
    				
    				textX = 120;
    				textY = 105;
    				textAnchor = Graphics.HCENTER | Graphics.TOP;
    				sheet = carTable[item][2];
    				imgFrame = 0;
    				imgX = 120;
    				imgY = 280;
    			}
    			
    			fonts[1].setPalette(0);
    			drawBox(5, 80, 230, 198, 0, 0, 0, 0, 0x88EEFF, 0x77BB, 0x88EEFF);
    			
    			graphics.setColor(0x99DD);
    			clipAndDraw(0, 290, 240, 12);
    			graphics.setColor(0x77BB);
    			clipAndDraw(0, 302, 240, 18);
    			
    			String okLabel = Assets.getText(1);
    			drawLabels(null, okLabel, 0);
    			
    			fonts[1].setPalette(0);
    			drawStringAt(Assets.getText(307), 1, 120, 90, Graphics.HCENTER | Graphics.TOP);
    			menuBackground.drawFrame(graphics, 6, 120, 290, 0);
    			drawStringAt(formatMoney(money), 1, 120, 298, Graphics.HCENTER | Graphics.TOP);
    			
    			drawTextLines(wrapText(headText, 1, 259), 1, textX, textY, textAnchor );
    			if (modeText != null) {
    	            drawTextLines(wrapText(modeText, 1, 259), 1, textX, textY + 81, textAnchor );
    	        }
    			if (levelText != null) {
    	            drawTextLines(wrapText(levelText, 1, 259), 1, textX, textY + 81 + 15, textAnchor );
    	        }
    			
    			setClipRect(0, 0, 240, 320);
    			
    			if(unlockPageIndex == 0){
    				setClipRect(7, 80, 226, 196);
    				
    				mapBackdrops[mapStageIndex(sheet)].setPalette(0);
        			int backdropWidth = mapBackdrops[mapStageIndex(sheet)].getFrameWidth(0);//尺寸获取
        			mapBackdrops[mapStageIndex(sheet)].drawFrame(graphics, 0, 120 - (backdropWidth >> 1), imgY - 12, 0);
    			}else  if(unlockPageIndex == 2){
    				setClipRect(0, 0, 240, 312);
    				sprites[sheet].drawFrame(graphics, imgFrame, imgX, imgY - 93, 0);
    			}else{
	    			setClipRect(0, 0, 240, 312);
					sprites[sheet].drawFrame(graphics, imgFrame, imgX, imgY, 0);
    			}
				
				setClipRect(0, 0, 240, 320);
				
				shown++;
    		}
			entryCount++;
		}
    	// Arrows show only when earlier or later entries exist. For example, with 3 entries and
    	// unlockEntryIndex at 2, only the left arrow is drawn.
    	if (unlockEntryIndex > 0){
    		sprites[39].drawFrame(graphics, 0, 22, 160, 1);
    	}
    	if (unlockEntryIndex + 1 < entryCount) {
            sprites[39].drawFrame(graphics, 0, 218, 160, 0);
        }
    	// actionDelay is set to 8 on confirm, and the page advances when it reads 1. Progress is
    	// saved after every advance.
    	if (actionDelay == 1) {
            if (unlockPageIndex == 4){
            	goToNextScreen();
            }else{
            	unlockPageIndex++;
    	    	unlockEntryIndex = 0;
            }
            try { saveState(); } catch (RecordStoreException e) { }
        }
    	if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
    		if (Assets.isSoundPlaying(0) && Assets.currentSound > 7) {
                Assets.stopSound(0);
            }
            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                Assets.playSound(8, 0, 1);
            }
            actionDelay = 8;
        }
    	// Returning here means left and right are never both handled in one frame.
    	if (keyStates[13] < 0 || keyStates[5] < 0) {
            if (unlockEntryIndex > 0){
            	if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                    Assets.playSound(20, 0, 1);
                }
            	unlockEntryIndex--;
            }
            
            return;
        }
    	if (keyStates[14] < 0 || keyStates[7] < 0) {

            if (unlockEntryIndex + 1 < entryCount){
            	if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                    Assets.playSound(20, 0, 1);
                }
            	unlockEntryIndex++;
            }
        }
    }

    private static void drawBox(final int panX, final int panY, final int panW, final int panH, final int bx, final int by, final int bw, final int bh, final int outerC, final int innerC, final int borderC) {
        graphics.setColor(outerC);//填充
        graphics.fillRect(panX, panY, panW, panH);
        graphics.setColor(innerC);
        // The inner fill is inset 2 px, which leaves a 2 px frame in outerC. The rounded border is
        // drawn only for a positive size.
        graphics.fillRect(panX + 2, panY + 2, panW - 4, panH - 4);
        graphics.setColor(borderC);
        if (bw > 0 && bh > 0) {
            graphics.drawRoundRect(bx, by, bw, bh, 6, 6);
        }
    }

    private static void updateFrame() {
        // raceFinished becomes true once player.lap passes lapCount.
        // Race time only accumulates before that, and only while player.viewMode is not -1.
        if (!(raceFinished = (player.lap > lapCount))) {
            if (player.viewMode != -1) {
                raceTime += frameDelta;
            }
        }

        if (raceStartTimer >= 0) {
            raceStartTimer -= timeStep;
        }

        if (slowMotionTimer > 0) {
            // While slow motion runs and the race is not finished, timeStep is cut to a third, so
            // every update later in this frame uses the smaller step. For example, 30 becomes 10.
            if ((slowMotionTimer -= timeStep) > 0 && !raceFinished) {
                timeStep /= 3;
                slowMotion = true;
            } else {
                slowMotionTimer = 0;
                needsRedraw = true;
                slowMotion = false;
            }
        }

        if (cameraPullback > 0) {
            // Multiplication binds before the shift. The offset decays by 200 for every 4096 units
            // of timeStep and is clamped at 0.
            cameraPullback -= 200 * timeStep >> 12;
            if (cameraPullback < 0) {
                cameraPullback = 0;
            }
        }

        updateGame(timeStep);
        updateEngineRevs(timeStep);
        initRandomPairs();
        
        // At the finish all three values snap to boostEnergy with no smoothing.
        if(raceFinished){
            boostTarget = boostEnergy;
            boostTrail = boostEnergy;
            boostBarLevel = boostEnergy;
        } else if (!slowMotion && PlayerState.boostTimer <= 0) {
            // On the first frame after a boostEnergy change only boostTarget moves. boostTrail catches
            // up on the next frame, so it trails by one frame.
            if (boostTarget != boostEnergy) {
                boostTarget = boostEnergy;
            } else {
                boostTrail = boostTarget;
            }

            boostBarLevel = boostTarget;
        } else {
            boostTarget = boostEnergy;
            int boostGap;
            if (slowMotion) {
                if ((boostGap = boostTarget - boostTrail) > 0) {
                    // boostTrail closes the gap in proportion to timeStep over the slow-motion
                    // time left, so it reaches boostTarget as slow motion ends. For example, a gap
                    // of 300, a step of 10 and 100 left adds 30. slowMotion is only set true in
                    // the same step that leaves slowMotionTimer positive.
                    boostTrail += timeStep * boostGap / slowMotionTimer;
                }

                if (boostTrail > boostTarget) {
                    boostTrail = boostTarget;
                }
            } else {
                boostTrail = boostTarget;
            }

            if (PlayerState.boostTimer <= 0) {
                boostBarLevel = boostTarget;
            } else {
                if ((boostGap = boostBarLevel - boostTarget) > 0) {
                    // This is 12-bit fixed point. For example, a gap of 100 over a PlayerState.boostTimer of
                    // 400 gives a step of 1024, and a timeStep of 40 then lowers boostBarLevel by
                    // 1024*40>>12 = 10.
                    int step = (boostGap << 12) / PlayerState.boostTimer;
                    boostBarLevel -= step * timeStep >> 12;
                }

                if (boostBarLevel < boostTarget) {
                    boostBarLevel = boostTarget;
                }
            }
        }

        renderTrack();
        drawRaceHud();


        if (viewBlendTimer > 0) {
            // viewBlendTimer never goes below 0.
            if ((viewBlendTimer -= timeStep) < 0) {
                viewBlendTimer = 0;
            }

            int target;
            cameraY = (target = cameraYTable[player.viewMode]) + (cameraY - target) * viewBlendTimer / PlayerState.VIEW_BLEND;
            focalLength = (target = focalLengthTable[player.viewMode]) + (focalLength - target) * viewBlendTimer / PlayerState.VIEW_BLEND;
            viewOffsetY = (target = viewOffsetYTable[player.viewMode]) + (viewOffsetY - target) * viewBlendTimer / PlayerState.VIEW_BLEND;
        }

      // raceWon is set only in mode 1 at racePlace 0.
      if (raceFinished) {
          raceWon = false;
          if (gameMode == 1) {
              raceWon = (racePlace == 0);
          }

          resetClip();
          if (raceWon) {
              tutorialStep = 37;
          }
      }
      
       // A redraw request lasts exactly one frame.
       needsRedraw = false;
    }

    private static void drawInfoPanel(final int textId, final boolean option) {
        graphics.setColor(0x0996C5);
        drawBox(PopupLayout.boxX, PopupLayout.boxY, PopupLayout.boxWidth, PopupLayout.boxHeight, 0, 0, 0, 0, 0x88EEFF, 0x77BB, 0x88EEFF);
        graphics.setColor(0xCCFF);
        fonts[0].currentPalette = 0;
        drawUtf8Lines(wrapUtf8(Assets.getTextBytes(textId), 0, PopupLayout.textWidth), 0, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        drawUtf8Lines(wrapUtf8(Assets.getTextBytes(150), 0, PopupLayout.textWidth + 30), 0, 120, PopupLayout.footerY + 5, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static void goToNextScreen(){
    	if (completionState == -2 || completionState == -1){
    		if (stagesWon >= 100){
        		completionState = 1;
        		stagesWon = 100;
    		}else if (completionState == -1){
    			int k = 0;
    	        int m = 0;
    			for (int i = 0; i < eventStates.length; i++) {
    				// m counts rows that start with 2. k counts cells up to the first 0 or 1 in
    				// each row. The scan continues only while every row so far either starts with
    				// 2 or has no 0 or 1 at all.
    				if (eventStates[i][0] == 2){
    					m++;
    				}
    	            for (int j = 0; j < eventStates[i].length; j++) {
    	                if (eventStates[i][j] == 0 || eventStates[i][j] == 1) {
    	                    break;
    	                }

    	                k++;
    	            }

    	            if (m == i + 1 || k == (i + 1) * eventStates[i].length) {
    	                continue;
    	            }
    	            
    	            break;
    	        }
    			
    			if (raceWon) {
    		        // This compares against rows times the width of row 0, so all rows must be the
    		        // same length. completionState becomes 0 only when no cell anywhere is 0 or 1.
    		        if (k == eventStates.length * eventStates[0].length) {
    		        	completionState = 0;
    		        }
    		    }
    		}
    	}
    	
    	// The bonus screen opens at most once. completionShown blocks a repeat, and the return skips
    	// loading the stage.
    	if (countCareerPoints() >= 210 && completionShown < 0x01){
    		// Only tracks numbered above 7 are stopped. Lower tracks keep playing across the
    		// screen change.
    		if (Assets.isSoundPlaying(0) && Assets.currentSound > 7) {
                Assets.stopSound(0);
            }
    		setScreen(40);
    		completionShown = 0x01;
    		completionState = 2;
    		return;
    	}
    	
    	if (useEventRecords){
    		loadStage(currentLevel, 4, true);
    		if (Assets.isSoundPlaying(0) && Assets.currentSound > 7) {
                Assets.stopSound(0);
            }
    		setScreen(44);
    		return;
    	}
    	
    	loadStage(currentLevel, 4, true);
    	if (Assets.isSoundPlaying(0) && Assets.currentSound > 7) {
            Assets.stopSound(0);
        }
    	setScreen(44);
    }

    private static void drawCompletionScreen() {
        if (screenEntered) {
            graphics.setColor(0x6DA3);
            graphics.fillRect(0, 0, 240, 320);
            drawHeader(Assets.getText(297), null, Assets.getText(0), false);

            Sprite.setClip(graphics, 0, 0, 240, 320);
            fonts[0].setPalette(0);
            drawUtf8Lines(wrapUtf8(Assets.getTextBytes(428), 0, 230), 0, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            
            // Showing this screen marks every cell of challengeStates as 2.
            for (int row = 0; row < challengeStates.length; row++) {
                for (int col = 0; col < challengeStates[row].length; col++) {
                    challengeStates[row][col] = 0x2;
                }
            }
        }

        if (actionDelay == 1) {
            setScreen(22);
        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
        	// The confirm sound plays only when channel 0 is idle.
        	if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                Assets.stopSound(0);
                Assets.playSound(8, 0, 1);
            }
            actionDelay = 5;
        }
    }

    private static int mapStageIndex(int index){
    	//{0, 1, 2, 3, 4, 5, 5}
    	switch (index){
        case 0 : 
        	return 0;
        case 1 : 
        	return 1;
        case 2 : 
        	return 2;
        case 3 : 
        	return 3;
        case 4 : 
        	return 4;
        case 5 : 
        	return 5;
        // Index 6 shares backdrop 5. All other indices map to themselves.
        case 6 : 
        	return 5;
        default:
        	return index;
        }
    }

    private static void drawOperatorPrompt() {
		if (screenEntered || justResumed || needsRedraw){
			drawHeader(null, Assets.getText(2), Assets.getText(0), false);
			graphics.setClip(0, 0, 240, 320);
			fonts[1].setPalette(0);
			drawUtf8Lines(wrapUtf8(Assets.getTextBytes(445), 1, 230), 1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		}

		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			setScreen(6);
		}
        if (keyStates[19] < 0) {
            if (musicEnabled) {
                Assets.playSound(0, 0, 1);
            }
        	setScreen(18);
        }
        
	}

    private static int countCareerPoints() {
        int total = 0;
        for (int level = 0; true; level++) {
        	if (!(level < stageMedals.length)) {
        		break;
        	}
        	int levelTotal = 0;
        	label0 : {
		        for (int event = 0; true; event++) {
		        	if (!(event < stageMedals[level].length)) {
		        		break label0;
		        	}
		        	label1 : {
			        	int points = 0;
			            if (stageMedals[level][event] >= 0) {
			                // A cell value of 0 scores 3 and a value of 3 scores 0, while negative
			                // cells add nothing. Each of the two record flags equal to 1 adds 1,
			                // so a value 1 cell with both flags scores 4. objectiveResults must match the
			                // shape of stageMedals and hold at least two flags per cell.
			                points = 0 + (3 - stageMedals[level][event]);
			            }
			            if (objectiveResults[level][event][0] == 1) {
			            	points += 1;
			            }
			            if (objectiveResults[level][event][1] == 1) {
			            	points += 1;
			            }
			            levelTotal += points;
		        	}
		        }
	        }
	        total += levelTotal;
        }
        
        return total;
    }

    private static void drawTitleBar(final int textId, final boolean withTitle) {
        if (withTitle) {
            drawBox(1, 1, 238, 27, 0, 0, 0, 0, 0x88EEFF, 0x77BB, 0x88EEFF);
            fonts[1].setPalette(0);
            drawTextId(textId, 1, 120, 15, Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.setColor(0xbbff);
        clipAndDraw(0, 290, 240, 12);
        graphics.setColor(0x8ecf);
        clipAndDraw(0, 302, 240, 18);
        graphics.setColor(0x9edf);
        clipAndDraw(0, 310, 240, 30);

        menuBackground.drawFrame(graphics, 6, 120, 290, 0);
    }

    private static void updateNameEntry() {
    	if (screenEntered) {
            selectedKeyRow = -1;
            selectedKeyCol = -1;
            charCycleTimer = 0;
            // If a name is already set, the screen is left at once instead of asking again. State
            // 18 enters option 0, and any other state goes back.
            if (playerName != null && playerName.length() > 0) {
            	if (previousScreen == 18){
            		enterOption(0);
            		return;
            	}
                goBack();
                return;
            }
            playerName = new String();
            drawMenu(false);
            if (playerName.length() > 0) {
                sprites[25].drawFrame(graphics, 81, 120, 0, 0);
            }
            fonts[1].setPalette(0);
            drawTextLines(wrapText(Assets.getText(193), 1, 230), 1, 120, 68, Graphics.HCENTER | Graphics.VCENTER);
            sprites[25].drawFrame(graphics, 80, 120, 105, 0);
            fonts[1].setPalette(0);
            drawTextLines(wrapText(Assets.getText(368), 1, 230), 1, 120, 180, Graphics.HCENTER | Graphics.TOP);
        }
        if (playerName.length() > 0) {
            fonts[1].measureSubstring(playerName, 0, playerName.length());
            fonts[1].setPalette(0);
            // Subtraction binds before the shift, so the name is centred. For example, a width of
            // 60 gives x 90.
            int textX = 240 - Sprite.lastTextWidth >> 1;
            String shortened = playerName.substring(0, playerName.length() - 1);
            if (charCycleTimer > 0 && frameCounter % 10 < 5) {
                if (shortened.length() > 0) {
                    drawStringAt(shortened, 1, textX, 105, Graphics.LEFT | Graphics.TOP);
                }
            } else {
            	drawStringAt(playerName, 1, textX, 105, Graphics.LEFT | Graphics.TOP);
            }
        }
        String backLabel = Assets.getText(2);
        String okLabel = null;
        if (playerName.length() > 0) {
            okLabel = Assets.getText(1);
        }
        
        drawLabels(backLabel, okLabel, 0);

        if (charCycleTimer > 0) {
            charCycleTimer--;
        }
        if (keyStates[18] < 0 && playerName.length() > 0) {
            // A failed save is ignored, and the option is entered anyway.
            try {
                saveState();
            } catch (Exception ignored) {
            }
            enterOption(0);
        }
        // number keys cycle through the characters of their group
        for (int i = 0; i < 9; i++) {
            if (keyStates[i + 2] < 0) {
            	// Pressing the same key again while its character still blinks replaces that
            	// character with the next one in the group, wrapping to the start. A different key
            	// begins a new character, but only while fewer than 8 are entered.
            	if (i == selectedKeyRow && charCycleTimer > 0) {
                    selectedKeyCol = (selectedKeyCol+1) % keyboardChars[selectedKeyRow].length;
                    playerName = playerName.substring(0, playerName.length() - 1);
                } else if (playerName.length() < 8) {
                    selectedKeyRow = i;
                    selectedKeyCol = 0;
                }
                if (playerName.length() < 8) {
                    playerName = new StringBuffer().append(playerName).append(keyboardChars[selectedKeyRow][selectedKeyCol]).toString();
                    // For 27 frames the last character stays open to cycling and blinks. It is
                    // hidden on 5 of every 10 frames.
                    charCycleTimer = 27;
                }
                // Only the first pressed number key is handled each frame.
                break;
            }
        }
        
        // Deleting resets the blink, so the next key press starts a new character instead of
        // cycling.
        if (keyStates[13] < 0 && keyStates[5] >= 0 && playerName.length() > 0) {
            playerName =  playerName.substring(0, playerName.length() - 1);
            charCycleTimer = 0;
        }
        if (keyStates[19] < 0) {
            goBack();
            playerName = null;
        }
    }

    // Per-frame update and drawing of the current screen; timeStep is the frame time in 12-bit fixed point.
    private static void tick() {
        try {
            int pending = 0;
            if (justResumed) {
                // After a resume, the frame step is fixed at 273/4096 s, about 67 ms, so the time
                // spent suspended is not applied as one huge step. Otherwise frame time is
                // converted from milliseconds to 12-bit fixed-point seconds.
                timeStep = 273;
            } else {
                // Converts frameDelta from milliseconds to 4.12 seconds. For example, 50 ms gives
                // (50 << 12)/1000 = 204 and 1000 ms gives 4096. The shift stays within an int for
                // any frameDelta below 524288 ms.
                timeStep = (frameDelta << 12) / 1000;
            }
            // actionDelay counts down one per tick and rests at 0. Screens act when it reads 1,
            // so a value of 5 set during a tick fires four ticks later and a value of 10 fires
            // nine ticks later.
            if (--actionDelay < 0) {
                actionDelay = 0;
            }
            // During screens 53 to 58, a resume or a press of keys[18] opens screen 49 and
            // remembers the screen to return to. Only a race not already won is left this way.
            if (screenId >= 53 && screenId < 59 && (justResumed || keyStates[18] < 0)) {
                // A channel that has gone quiet is stopped and released before the pause sound.
                if (!Assets.isSoundPlaying(0)) {
                    Assets.stopSound(0);
                    Assets.releaseChannel(0);
                }
                if (screenId != 60 && !raceWon) {
                    if (sfxEnabled) {
                        Assets.stopSound(0);
                        Assets.playSound(8, 0, 1);
                    }
                    resumeScreen = screenId;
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
            switch (screenId) {
                case 0:
                    if (phase == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // All music is stopped only while channel 0's sound is below 8.
                        if (Assets.channelSound[0] < 8) {
                            Assets.stopAllMusic();
                        }
                        phase++;
                        break;
                    }
                    if (phase == 1) {
                        saveState();
                        phase++;
                        break;
                    }
                    // The exit waits until channel 0 goes quiet.
                    if (phase == 2) {
                        if (!Assets.isSoundPlaying(0)) {
                            phase++;
                        }
                        break;
                    }
                    setScreen(-1);
                    break;
                case 1:
                    graphics.setColor(0);
                    Sprite.fillRect(graphics, 0, 0, 240, 320);
                    // getAppProperty reads the MIDlet's descriptor attributes and returns null
                    // when one is absent, so both attributes must be present. A value of "0" turns
                    // the matching link off.
                    hasOperatorLink = !GloftASGM.midlet.getAppProperty("URL-OPERATOR").equals("0");
                    hasSupportLink = !GloftASGM.midlet.getAppProperty("URL-SUPPORT").equals("0");
                    // The first pass of this screen only clears the display. Setup runs on the
                    // second tick so that a black frame is shown before the load starts.
                    if (phase == 1) {
                        initGame();
                        Assets.openPack("/4");
                        splashImage = Assets.loadImage(0);
                        Assets.closePack();
                        introProgress = 0;
                        setScreen(2);
                    }
                    phase++;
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
                            initFontTables();
                            Assets.closePack();
                            break;
                        case 5:
                            {
                                Assets.openPack("/3");
                                break;
                            }
                        case 6:
                            Assets.loadText(2);
                            loadedLanguage = languageIndex(Assets.getText(1));
                            Assets.closePack();
                            break;
                        case 8:
                            {
                                Assets.openPack("/5");
                                break;
                            }
                        case 9:
                            loadFont(0, 0);
                            fonts[0].buildCache(0, 0, -1, -1);
                            fonts[0].releaseData();
                            // fonts[1] is released and collected before the second font is built,
                            // so the old and new font data never need memory at the same time.
                            loadFont(2, 0);
                            fonts[1] = null;
                            System.gc();
                            loadFont(1, 1);
                            fonts[1].buildCache(1, 0, -1, -1);
                            break;
                        case 10:
                            loadSprite(39, true);
                            break;
                        case 12:
                            (resultSprite = createSprite(42, false, 0, -1)).buildCache(0, 0, -1, -1);
                            resultSprite.releaseData();
                            break;
                        default:
                            break;
                    }
                    if (loadStep <= 12) {
                        loadStep++;
                        break;
                    }
                    if (loadStep == 13) {
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(0);
                        clipAndDraw(0, 0, 240, 320);
                        // Subtraction binds before the shift, so this is (240 - width)/2, which
                        // centers the image. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        // introProgress collects scaled frame time. The splash holds until more than
                        // 16384, which is 4 s in 12-bit fixed point.
                        if ((introProgress += timeStep) > 16384) {
                            loadStep++;
                        }
                        break;
                    }
                    if (introProgress > 16384) {
                        languageSetting = 0;
                        loadingText = Assets.getTextBytes(0 + languageSetting);
                        if (titleSprite == null) {
                            // Pack "/4" is opened again after the loading sprite is read, so the
                            // pack state matches the path that skips this block, before "/7" is
                            // opened.
                            Assets.openPack("/9");
                            titleSprite = new Sprite();
                            (titleSprite = createSprite(0, false, 0, -1)).buildCache(0, 0, -1, -1);
                            // The loading sprite is built only once and kept across later visits
                            // to this screen.
                            Assets.closePack();
                            Assets.openPack("/4");
                        }
                        Assets.openPack("/7");
                        Assets.loadSound(8);
                        setScreenWithNext(14, 16);
                        splashImage = null;
                    }
                    break;
                case 6:
                    {
                        Thread thread;
                        (thread = new Thread(new OperatorUrlOpener())).start();
                        try {
                            Thread.sleep(1000L);
                            break;
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                case 9:
                    drawOperatorPrompt();
                    break;
                case 14:
                    {
                        byte carIndex = raceConfig[0];
                        int carSprite = carTable[carIndex][2];
                        // When arriving from screen 47, the sprites the loading screen needs may
                        // have been freed, so they are read again. Any failure is dropped and
                        // loading goes on without them.
                        if (previousScreen == 47 && (sprites[carSprite] == null || sprites[25] == null)) {
                            try {
                                Assets.openPack("/3");
                                Assets.loadTextLanguage(0, languageSetting);
                                Assets.openPack("/5");
                                loadSprite(25, false);
                                loadSprite(carSprite, false);
                                Assets.closePack();
                            } catch (Exception ex) {}
                        }
                        if (justResumed || needsRedraw) {
                            drawLoadingScreen();
                        }
                        // phase goes from 0 straight to 2, so step 1 never runs here.
                        if (phase == 0) {
                            drawLoadingScreen();
                            phase = 2;
                        } else if (phase == 2) {
                            drawProgress(120, 305, 39);
                            drawBar(120, 305, loadStep, 39);
                            // runLoadStep reports completion. Until then the loop below zeroes
                            // selection on every tick, and once it completes the sound flags
                            // depend on which screen comes next.
                            if (runLoadStep()) {
                                if (nextScreen == 37) {
                                    menuMusicAfterRace = 1;
                                } else if (nextScreen == 18) {
                                    if (musicEnabled) {
                                        Assets.playSound(0, 0, 1);
                                    }
                                } else if (nextScreen == 27 && musicEnabled) {
                                    menuMusicPending = 1;
                                }
                                if (nextScreen != 16) {
                                    confirmSoundOn = true;
                                }
                                clearKeys();
                                applyPendingScreen();
                                titleSprite.loadRange(0, 0, titleSprite.moduleCount - 3);
                                break;
                            }
                        }
                        // Only reached while runLoadStep has not finished, so every selection level
                        // starts at 0 on the first menu.
                        for (int index = 0; index < selection.length; index++) {
                            selection[index] = 0;
                        }
                        break;
                    }
                case 15:
                    menuBackground = null;
                    if (phase == 1) {
                        releaseMenuAssets();
                        applyPendingScreen();
                        break;
                    }
                    phase++;
                    break;
                case 16:
                    // The "yes" item is preselected on entry and on resume.
                    if (screenEntered || justResumed) {
                        selection[0] = 1;
                    }
                    if (listDirty) {
                        graphics.fillRect(0, 0, 240, 320);
                        drawMenu(false);
                        fonts[1].setPalette(0);
                        drawUtf8Lines(wrapUtf8(Assets.getTextBytes(15), 1, 240), 1, 120, 115, Graphics.VCENTER | Graphics.HCENTER);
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
                            drawTextIdFlagged(item + 16, 1, 120, itemY, Graphics.VCENTER | Graphics.HCENTER, false);
                        }
                        drawLabelsById(-1, 1, 0);
                        listDirty = false;
                    }
                    if (handleKeyInput(0, 2, 11, 12, true)) {
                        // A single choice sets both sound and music.
                        sfxEnabled = selection[0] == 1;
                        musicEnabled = selection[0] == 1;
                        soundEnabled = true;
                        applySoundVolume();
                        confirmSoundOn = true;
                        setScreen(18);
                        // The rest only runs when item 1 was chosen and one of keys 15, 18 or 6
                        // was pressed; a negative entry is what counts as a press here.
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 || selection[0] != 1) {
                            break;
                        }
                        if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                            Assets.playSound(8, 0, 1);
                        }
                        menuMusicPending = 1;
                    }
                    break;
                case 17:
                    if (redrawPending) {
                        redrawPending = false;
                        drawLoadingScreen();
                        drawProgress(120, 305, loadStep);
                        drawBar(120, 305, loadStep, loadStep);
                    }
                    if (musicEnabled && !Assets.isSoundPlaying(0) && nextScreen == 18) {
                        Assets.playSound(0, 0, 1);
                    }
                    if (needsRedraw) {
                        needsRedraw = false;
                    }
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(208219);
                    // The prompt is shown for 255 of every 512 clock values, so it blinks at about
                    // half duty.
                    if ((gameClock & 0x1ffL) < 255L) {
                        int promptTextId;
                        if (previousScreen == 14) {
                            promptTextId = 432;
                        } else {
                            promptTextId = 150;
                        }
                        fonts[0].setPalette(2);
                        drawTextId(promptTextId, 0, 120, 253, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    // A press arms the countdown, so the screen change below happens four ticks
                    // later.
                    if (keyStates[6] < 0 || keyStates[15] < 0) {
                        actionDelay = 5;
                        if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                            Assets.stopSound(0);
                            Assets.playSound(8, 0, 1);
                        }
                    }
                    if (actionDelay == 1) {
                        if (isTutorial) {
                            lapCount = 20;
                            setScreen(58);
                            tutorialOffered = true;
                            break;
                        }
                        if (previousScreen == 14) {
                            // The target of the current menu entry decides whether control returns
                            // to screen 20 or to screen 18.
                            if (20 == menuNodes[historyStack[menuDepth]][0]) {
                                if (musicEnabled) {
                                    menuMusicPending = 1;
                                }
                                setScreen(20);
                                break;
                            }
                            if (musicEnabled) {
                                menuMusicPending = 1;
                            }
                            setScreen(18);
                            break;
                        }
                        setScreen(56);
                    }
                    break;
                case 18:
                    updateMainMenu();
                    break;
                case 19:
                    if (confirmDialog(1)) {
                        enterOption(selection[1]);
                    }
                    break;
                case 20:
                    {
                        int labelWidth = 0;
                        int lastVisible = visibleCount - 1;
                        if (!Assets.isSoundPlaying(0) && musicEnabled && menuMusicPending == 1) {
                            Assets.playSound(0, 0, 1);
                            menuMusicPending = 0;
                        }
                        if (screenEntered) {
                            // Without a started game the list is one entry shorter, because
                            // optionsMenuTextIds[3] is hidden.
                            optionCount = (byte) optionsMenuTextIds.length;
                            if (!gameStarted) {
                                optionCount--;
                            }
                            setClipRect(0, 0, 240, 320);
                            drawMenu(true);
                            drawTitleBar(174, true);
                            drawStringAt(formatMoney(money), 1, 120, 300, Graphics.TOP | Graphics.HCENTER);
                            showLabels(Assets.getText(2), Assets.getText(1));
                            needsRedraw = false;
                            dirtyFlags[1] = true;
                            listDirty = true;
                        }
                        drawBox(Layout.menuX, Layout.menuY + 3, Layout.menuW, Layout.menuH - 30, Layout.menuInnerX, Layout.menuInnerY + 3, Layout.menuInnerW, Layout.menuInnerH - 30, 8974079, 30651, 8974079);
                        // This keeps the selected row inside the visible window. With visibleCount
                        // 4, listScrollTop 0 and selection 5, 5 - 0 > 3 sets listScrollTop to 2; a selection
                        // above listScrollTop pulls the window up to it.
                        if (selection[menuDepth] - listScrollTop > lastVisible) {
                            listScrollTop = selection[menuDepth] - lastVisible;
                        } else if (selection[menuDepth] < listScrollTop) {
                            listScrollTop = selection[menuDepth];
                        }
                        for (int item = listScrollTop; item < listScrollTop + visibleCount; item++) {
                            fonts[1].setPalette(0);
                            if (selection[1] == item) {
                                sprites[25].drawFrame(graphics, 47, 120, 80 + (item - listScrollTop) * 22, 0);
                                fonts[1].setPalette(1);
                            }
                            if (item < 3) {
                                drawTextId(optionsMenuTextIds[item], 1, 55, 80 + (item - listScrollTop) * 22, Graphics.VCENTER | Graphics.LEFT);
                            }
                            if (item >= 3 && gameStarted) {
                                drawTextId(optionsMenuTextIds[item], 1, 55, 80 + (item - listScrollTop) * 22, Graphics.VCENTER | Graphics.LEFT);
                            } else if (item == 3 && !gameStarted) {
                                drawTextId(optionsMenuTextIds[4], 1, 55, 80 + (3 - listScrollTop) * 22, Graphics.VCENTER | Graphics.LEFT);
                            } else if (item == 4 && !gameStarted) {
                                drawTextId(optionsMenuTextIds[5], 1, 55, 80 + (4 - listScrollTop) * 22, Graphics.VCENTER | Graphics.LEFT);
                            }
                            // Sprite.lastTextWidth is the width of the text just drawn. The widest
                            // of the first three labels sets the column where their on/off values
                            // are drawn, so the values line up.
                            rowWidths[item] = Sprite.lastTextWidth + fonts[1].metrics[3];
                            if (item <= 2 && labelWidth < rowWidths[item]) {
                                labelWidth = rowWidths[item];
                            }
                        }
                        for (int item = listScrollTop; item < listScrollTop + optionCount; item++) {
                            int valueTextId = -1;
                            if (item == 0) {
                                valueTextId = sfxEnabled ? 21 : 22;
                            } else if (item == 1) {
                                valueTextId = musicEnabled ? 21 : 22;
                            } else if (item == 2) {
                                valueTextId = metricUnits ? 23 : 24;
                            }
                            if (valueTextId != -1) {
                                if (selection[1] == item) {
                                    fonts[1].setPalette(2);
                                } else {
                                    fonts[1].setPalette(0);
                                }
                                drawStringAt(new StringBuffer().append(" ").append(Assets.getText(valueTextId)).toString(), 1, labelWidth + 55,
                                        80 + (item - listScrollTop) * 22, Graphics.VCENTER | Graphics.LEFT);
                            }
                        }
                        listDirty = false;
                        int wave;
                        // frameCounter % 3 - 2 ranges from -2 to 0, so the absolute value cycles 2,
                        // 1, 0 and the arrows bob by up to 2 pixels.
                        int bounce = (wave = frameCounter % 3 - 2) > 0 ? wave : -wave;
                        sprites[39].drawFrame(graphics, 24, 120, 60 - bounce, 2);
                        sprites[39].drawFrame(graphics, 24, 120, bounce + 191, 0);
                        // toggleOption's result marks both the menu and the list layer dirty in
                        // one assignment.
                        listDirty = dirtyFlags[1] = toggleOption(selection[1]);
                        if (handleKeyInput(1, optionCount, 11, 12, true)) {
                            menuDepth = 1;
                            int choice = selection[menuDepth];
                            // Choices above 2 are shifted up by one when entry 3 is hidden, so
                            // they map back onto optionsMenuTextIds indices.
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
                                    isTutorial = true;
                                    enterOption(5);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (dirtyFlags[1]) {
                            backdropDirty = true;
                        }
                        if (keyStates[19] < 0) {
                            goBack();
                        }
                        break;
                    }
                case 21:
                    {
                        if (needsRedraw) {
                            if (screenEntered) {
                                selection[0] = 0;
                            }
                            dirtyFlags[0] = true;
                            needsRedraw = false;
                            setClipRect(0, 0, 240, 320);
                            confirmEnabled = false;
                        }
                        if (dirtyFlags[0]) {
                            setClipRect(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            drawMenu(true);
                            menuBackground.drawFrame(graphics, 0, 120, 120, 0);
                            menuBackground.drawFrame(graphics, 3, 120, 130, 0);
                            menuBackground.drawFrame(graphics, 1, 120, 10, 0);
                            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
                        }
                        int leftPad = (int) (Layout.scaleX * 10.0F);
                        int rightPad = (int) (Layout.scaleX * 18.0F);
                        drawBox(Layout.panelLeft - leftPad, 2, Layout.panelWidth + rightPad, Layout.titleH, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        drawBox(Layout.menuX, Layout.menuY + 3, Layout.menuW, Layout.menuH, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        fonts[1].setPalette(0);
                        drawTitleBar(175, true);
                        drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
                        fonts[0].setPalette(0);
                        // A help page's title text id is one above its body text id.
                        drawUtf8At(Assets.getTextBytes(helpPageTextIds[selection[0]] + 1), 0, 120, 60, Graphics.TOP | Graphics.HCENTER);
                        fonts[0].setPalette(0);
                        fonts[0].setPalette(0);
                        String pageLabel;
                        drawStringAt(pageLabel = new StringBuffer().append("").append(selection[0] + 1).append("/").append(helpPageTextIds.length).toString(),
                                0, 120, Layout.pageCounterY, Graphics.TOP | Graphics.HCENTER);
                        dirtyFlags[0] = false;
                        showLabels(Assets.getText(2), null);
                        // The left arrow is hidden on the first page and the right arrow on the
                        // last; paging does not wrap here.
                        if (selection[0] != 0) {
                            drawIcon(false, 70, 215, true, -1);
                        }
                        if (selection[0] != helpPageTextIds.length - 1) {
                            drawIcon(true, 170, 215, true, -1);
                        }
                        drawScrollingText(wrapText(Assets.getText(helpPageTextIds[selection[0]]), 0, 165), 35, 75, 130, 170);
                        handleKeyInput(0, helpPageTextIds.length, 13, 14, false);
                        if (keyStates[19] < 0) {
                            confirmEnabled = true;
                            if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(9, 0, 1);
                            }
                            selection[0] = 0;
                            goBack();
                        }
                        break;
                    }
                case 22:
                    {
                        if (!Assets.isSoundPlaying(0) && musicEnabled) {
                            Assets.playSound(0, 0, 1);
                        }
                        if (justResumed || screenEntered) {
                            drawMenu(true);
                            drawTitleBar(176, true);
                            drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
                            showLabels(Assets.getText(2), null);
                            setClipRect(0, 0, 240, 320);
                            // Scroll state and line breaks are rebuilt on entry but kept on
                            // resume, so resuming continues from the same place.
                            if (!justResumed) {
                                scrollOffset = 0;
                                creditsScrollStep = 2;
                                creditsLineCount = 0;
                                int length = creditsText.length();
                                // Break offsets are stored for every newline plus one final entry
                                // at the text length. The array holds 500 entries, so the credits
                                // can have at most 499 newlines.
                                lineOffsets = new int[500];
                                for (int pos = 0; pos < length; pos++) {
                                    if (creditsText.charAt(pos) == '\n') {
                                        lineOffsets[creditsLineCount++] = pos;
                                    }
                                }
                                lineOffsets[creditsLineCount++] = length;
                            }
                            if (Assets.channelSound[0] == 0 && screenId != 22) {
                                Assets.releaseChannel(0);
                            }
                        }
                        drawBox(Layout.creditsX, Layout.creditsY, Layout.creditsW, Layout.creditsH, Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW, Layout.creditsInnerH, 8974079, 30651, 8974079);
                        graphics.setColor(30651);
                        setClipRect(Layout.creditsClipX, Layout.creditsClipY, Layout.creditsClipW, Layout.creditsClipH);
                        clipAndDraw(Layout.creditsFillX, Layout.creditsClipY, Layout.creditsFillW, Layout.creditsClipH);
                        // A negative offset anchors the text block by its bottom (33 = HCENTER |
                        // BOTTOM), which lets scrolling run backwards from the end. A zero or
                        // positive offset anchors it by its top (17 = HCENTER | TOP).
                        if (scrollOffset < 0) {
                            fonts[0].drawTextBlock(graphics, creditsText, 120, Layout.creditsBottomAnchorY - scrollOffset, Graphics.BOTTOM | Graphics.HCENTER, Layout.creditsTextWidth, Layout.creditsClipH);
                        } else {
                            fonts[0].drawTextBlock(graphics, creditsText, 120, Layout.creditsTopAnchorY - scrollOffset, Graphics.TOP | Graphics.HCENTER, Layout.creditsTextWidth, Layout.creditsClipH);
                        }
                        // The offset wraps past ±4650. Going forward it restarts at 0; going back
                        // it restarts at -1, so the bottom anchor stays in use.
                        if ((scrollOffset += creditsScrollStep) > 4650) {
                            scrollOffset = 0;
                        } else if (scrollOffset < -4650) {
                            scrollOffset = -1;
                        }
                        int wave;
                        // frameCounter % 6 - 3 ranges from -3 to 2, giving a bounce of 3, 2, 1, 0,
                        // 1, 2.
                        int bounce = (wave = frameCounter % 6 - 3) > 0 ? wave : -wave;
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(30651);
                        sprites[39].drawFrame(graphics, 24, 120, 65 - bounce, 2);
                        sprites[39].drawFrame(graphics, 24, 120, bounce + 230, 0);
                        // Keys 11 or 3 scroll backward at 6 per tick, keys 12 or 9 scroll forward
                        // at 7, and otherwise it scrolls forward at 2.
                        if (keyStates[11] <= 0 && keyStates[3] <= 0) {
                            if (keyStates[12] <= 0 && keyStates[9] <= 0) {
                                creditsScrollStep = 2;
                            } else {
                                creditsScrollStep = 7;
                            }
                        } else {
                            creditsScrollStep = -6;
                        }
                        if (keyStates[19] < 0) {
                            lineOffsets = null;
                            if (soundEnabled && musicEnabled) {
                                Assets.playSound(0, 0, 1);
                            }
                            if (sfxEnabled && !musicEnabled && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(9, 0, 1);
                            }
                            if (previousScreen == 40) {
                                menuDepth = 1;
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
                    drawStats();
                    break;
                case 27:
                    drawSummaryScreen();
                    break;
                case 28:
                    renderCarDetail();
                    break;
                case 29:
                    confirmed = false;
                    drawCarScreen();
                    break;
                case 30:
                    updateSelection();
                    break;
                case 31:
                    updateGarage();
                    break;
                case 32:
                    drawNoMoneyScreen();
                    break;
                case 36:
                    if (confirmDialog(2)) {
                        // Confirming wipes progress, rebuilds state, saves it and reapplies sound
                        // settings, in that order, before the message on screen 63.
                        if (selection[2] == 1) {
                            resetProgress();
                            setMetricUnits();
                            setProfileDefaults();
                            saveState();
                            applySoundVolume();
                            setScreen(63);
                            break;
                        }
                        setScreen(20);
                    }
                    break;
                case 37:
                    drawRaceResults();
                    break;
                case 39:
                    drawUnlockPages();
                    break;
                case 40:
                    drawCompletionScreen();
                    break;
                case 41:
                    fromMainMenu = true;
                    if (gameStarted && !challengeMode) {
                        selection[0] = 1;
                        selection[1] = raceConfig[1];
                        selection[2] = raceConfig[2];
                        historyStack[1] = 3;
                        tutorialOffered = true;
                        menuDepth = 2;
                        currentNode = 4;
                        // A restart from the menu copies the saved race position into the
                        // selection levels and goes straight to stage screen 43.
                        currentLevel = findFlaggedRow();
                        currentEvent = findFlaggedColumn(findFlaggedRow());
                        playNextMusicTrack();
                        setScreen(43);
                        break;
                    }
                    if (!gameStarted && !challengeMode) {
                        setScreen(43);
                        historyStack[1] = 3;
                        break;
                    }
                    // optionCount is reused here as the number of stages whose first column is
                    // nonzero.
                    optionCount = 0;
                    if (!challengeMode) {
                        for (int row = 0; row < eventStates.length; row++) {
                            if (eventStates[row][0] != 0) {
                                optionCount++;
                            }
                        }
                        // remaining picks the n-th such stage, counting from 1. The walk stops one
                        // row past it, so the chosen row is row - 1.
                        int remaining = Assets.random(0, optionCount) + 1;
                        int row = 0;
                        while (remaining > 0) {
                            if (eventStates[row][0] != 0) {
                                remaining--;
                            }
                            row++;
                        }
                        // While cheatsEnabled is set the random choice is replaced by track 0.
                        if (!cheatsEnabled) {
                            raceTrack = (byte) (row - 1);
                        } else {
                            raceTrack = 0;
                        }
                        gameMode = 0;
                    } else {
                        gameMode = 0;
                        // Challenges always use mode 0 on track 0.
                        raceTrack = 0;
                    }
                    // Every quick race and challenge starts with opponentCount 7 and lapCount 3.
                    opponentCount = 7;
                    lapCount = 3;
                    setScreen(45);
                    break;
                case 42:
                    if (!hasAnyFlagged()) {
                        // The lowest set bit of the stage value gives the game mode.
                        gameMode = lowestSetBit(readStageValue(0, 0, 7, false));
                        raceConfig[2] = 0;
                        setCellIndex(0, 0, true);
                        hasObjectives = false;
                        currentLevel = 0;
                        useEventRecords = true;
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
                    if (needsRedraw) {
                        if (!challengeMode) {
                            playNextMusicTrack();
                        }
                        if (scriptPos == 0) {
                            loadStage(currentLevel, 0, true);
                        }
                        Assets.isSoundPlaying(0);
                        needsRedraw = false;
                    }
                    isCareerEvent = true;
                    if (gameStarted) {
                        scriptDone = true;
                    }
                    if (checkHintAdvance()) {
                        try {
                            if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                                // A back press (keys[19]) plays sound 8 on a hint advance;
                                // otherwise sound 20 plays. Sound errors are swallowed so the hint
                                // still advances.
                                if (keyStates[19] < 0) {
                                    Assets.playSound(8, 0, 1);
                                } else {
                                    Assets.playSound(20, 0, 1);
                                }
                            }
                        } catch (Exception ex) {}
                        // currentScript is a run of length-prefixed records, each starting with the
                        // count of entries that follow it. Adding that count plus one jumps to the
                        // next record; for example, currentScript[0] = 3 moves scriptPos from 0 to 4.
                        scriptPos += currentScript[scriptPos] + 1;
                    }
                    // Without a started game the stage is left on the first tick. Otherwise it
                    // stays until checkStageEnd reports the end.
                    if (!checkStageEnd() && gameStarted) {
                        break;
                    }
                    tutorialOffered = true;
                    setScreenWithNext(15, 45);
                    loadStage(currentLevel, 2, true);
                    break;
                case 44:
                    scriptDone = true;
                    if (checkHintAdvance()) {
                        try {
                            if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                                if (keyStates[19] < 0) {
                                    Assets.playSound(8, 0, 1);
                                } else {
                                    Assets.playSound(20, 0, 1);
                                }
                            }
                        } catch (Exception ex) {}
                        scriptPos += currentScript[scriptPos] + 1;
                    }
                    if (checkStageEnd()) {
                        menuDepth = 2;
                        currentNode = 4;
                        selection[menuDepth] = raceConfig[2];
                        selection[menuDepth - 1] = raceConfig[1];
                        scriptPos = 0;
                        // Music is kept pending only when channel 0 is idle and music is on, and
                        // only after a win flag was set; both branches go to screen 28.
                        if (!fromMainMenu) {
                            if (Assets.isSoundPlaying(0) && musicEnabled || menuMusicAfterRace == 0) {
                                menuMusicPending = 0;
                            } else if (musicEnabled) {
                                menuMusicPending = 1;
                            }
                            setScreen(28);
                            break;
                        }
                        if (Assets.isSoundPlaying(0) && musicEnabled || menuMusicAfterRace == 0) {
                            menuMusicPending = 0;
                        } else if (musicEnabled) {
                            menuMusicPending = 1;
                        }
                        menuDepth = 2;
                        setScreen(28);
                    }
                    break;
                case 45:
                    listScrollTop = 0;
                    routeStep = 0;
                    respawnCount = 0;
                    if (gameMode == 6) {
                        chaseState = 0;
                    }
                    if (Assets.channelSound[0] != 0) {
                        Assets.isSoundPlaying(0);
                    }
                    // raceConfig[5] cycles 0, 1, 2 on every race setup.
                    raceConfig[5] = (byte) ((raceConfig[5] + 1) % 3);
                    if (challengeMode) {
                        // Challenges take their four goal values from the mode's row in challengeModeGoals.
                        // raceGoals[4] is left for the race to count.
                        raceGoals[0] = challengeModeGoals[gameMode][0];
                        raceGoals[1] = challengeModeGoals[gameMode][1];
                        raceGoals[2] = challengeModeGoals[gameMode][2];
                        raceGoals[3] = challengeModeGoals[gameMode][3];
                        if (gameMode == 5) {
                            opponentCount = 7;
                        }
                    }
                    pickLoadingTip();
                    loadRow = 0;
                    setScreenWithNext(15, 46);
                    break;
                case 46:
                    if (phase == 0) {
                        if (loadRow == 0) {
                            drawLoadingScreen();
                            phase++;
                            loadRow = 0;
                        }
                        break;
                    }
                    if (redrawPending) {
                        redrawPending = false;
                        drawLoadingScreen();
                    }
                    graphics.setColor(208219);
                    clipAndDraw(0, 270, 240, 80);
                    drawProgress(120, 305, 28);
                    drawBar(120, 305, loadStep, 28);
                    // raceStats and the idle-bonus state are cleared only once loading finishes,
                    // right before the start screen.
                    if (advanceLoad()) {
                        for (int index = 0; index < raceStats.length; index++) {
                            raceStats[index] = 0;
                        }
                        cleanTimerReset = true;
                        cleanBonusMillis = 0L;
                        cleanBonusShown = false;
                        setScreen(17);
                    }
                    break;
                case 47:
                    // Channel 0 is stopped when its state reads 1.
                    if (Assets.channelSound[0] == 1 || Assets.channelSound[0] == 1) {
                        Assets.stopSound(0);
                    }
                    // Teardown waits for channel 0 to go quiet, then runs on the next tick. Where
                    // control goes depends on whether the race ended, whether it was the tutorial,
                    // and on challenge mode.
                    if (phase == 1) {
                        unloadLevel();
                        if (!raceFinished) {
                            if (isTutorial) {
                                isTutorial = false;
                                tutorialFinished = true;
                            }
                            // A race left early goes back to the menu root through the loading
                            // screen.
                            setScreenWithNext(14, 17);
                            menuDepth = 0;
                            currentNode = 0;
                            historyStack[0] = 0;
                            break;
                        }
                        if (isTutorial) {
                            tutorialFinished = true;
                            isTutorial = false;
                            // A tutorial started from screen 20 returns there; otherwise it
                            // returns to screen 18 in challenge mode or to screen 27 otherwise.
                            if (20 == menuNodes[historyStack[menuDepth - 1]][0]) {
                                setScreenWithNext(14, 17);
                                menuDepth = 1;
                                currentNode = 9;
                                break;
                            }
                            resetOptions(0);
                            if (challengeMode) {
                                setScreenWithNext(14, 18);
                                break;
                            }
                            menuDepth = 1;
                            currentNode = 3;
                            setScreenWithNext(14, 27);
                            break;
                        }
                        // A finished race that was not the tutorial goes to screen 37 through the
                        // loading screen.
                        setScreenWithNext(14, 37);
                        break;
                    }
                    if (!Assets.isSoundPlaying(0)) {
                        phase++;
                    }
                    break;
                case 48:
                    {
                        if (justResumed && !raceWon) {
                            // A resume during the result wait goes to screen 49 instead, unless
                            // the race was won.
                            setScreen(49);
                            clearKeys();
                            break;
                        }
                        // The result music is prepared and played only while elapsedMillis is in (0,
                        // 1000). Otherwise ready stays true and the saved screen returns at once.
                        if (elapsedMillis > 0L && elapsedMillis < 1000L) {
                            Assets.prepareSound(raceWon ? 1 : 2, 0);
                        }
                        boolean ready = true;
                        if (!Assets.isSoundPlaying(0) && elapsedMillis > 0L && elapsedMillis < 1000L && musicEnabled) {
                            ready = Assets.playSound(raceWon ? 1 : 2, 0, 1);
                        }
                        if (ready) {
                            setScreen(resumeScreen);
                            clearKeys();
                        }
                        break;
                    }
                case 49:
                    drawPauseMenu();
                    break;
                case 50:
                    {
                        if (needsRedraw) {
                            renderTrack();
                            setClipRect(0, 0, 240, 320);
                            selection[1] = 1;
                            dirtyFlags[1] = true;
                            needsRedraw = false;
                        }
                        // The dialog box is drawn with color -16718850 for its outer and inner
                        // lines, where other boxes use 8974079.
                        drawBox(30, 70, 180, 175, 0, 0, 0, 0, -16718850, 30651, -16718850);
                        setClipRect(0, 0, 240, 320);
                        int lineY = drawTitle(4, 0, 2, 1);
                        lineY += 21;
                        int option = selection[0];
                        // With the support link off, the first entry is hidden and every index
                        // moves up by one. For example, selection 0 acts as option 1.
                        if (!hasSupportLink) {
                            option++;
                        }
                        // Options 1, 3 and 4 show a title from pauseMenuTextIds, option 0 shows wrapped
                        // text 158, and any other value shows nothing.
                        if (option != 3 && option != 4 && option != 1) {
                            if (option == 0) {
                                fonts[1].setPalette(0);
                                String text;
                                drawTextLines(text = wrapText(Assets.getText(158), 1, 190), 1, 120, lineY - 7, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        } else {
                            fonts[1].setPalette(0);
                            drawTextId(pauseMenuTextIds[option], 1, 120, lineY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        lineY += 27;
                        fonts[1].setPalette(0);
                        drawTextId(21, 1, 120, lineY, Graphics.VCENTER | Graphics.HCENTER);
                        lineY += 27;
                        for (int item = 0; item < 2; item++) {
                            if (item == selection[1]) {
                                sprites[39].drawFrame(graphics, 17, 120, lineY - 12 + item * 27, 0);
                                fonts[1].setPalette(1);
                            } else {
                                fonts[1].setPalette(0);
                            }
                            drawTextId(item == 0 ? 23 : 22, 1, 120, lineY + 27 * item, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        dirtyFlags[1] = false;
                        int wave;
                        int bounce = (wave = frameCounter % 3 - 2) > 0 ? wave : -wave;
                        sprites[39].drawFrame(graphics, 24, 120, 150 - bounce, 2);
                        sprites[39].drawFrame(graphics, 24, 120, bounce + 196, 0);
                        // confirmSoundOn is set while the first item is highlighted and the second
                        // button is selected.
                        if (selection[0] == 1 && selection[1] != 0) {
                            confirmSoundOn = true;
                        }
                        if (actionDelay == 1) {
                            if (isTutorial) {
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
                            if (!hasSupportLink) {
                                choice++;
                            }
                            confirmSoundOn = true;
                            // The second button returns to screen 49 unless the race was won;
                            // every other path clears the race end flags first.
                            if (selection[1] == 1 && !raceWon) {
                                setScreen(49);
                                break;
                            }
                            raceWon = false;
                            raceFinished = false;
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
                                if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                    Assets.playSound(8, 0, 1);
                                }
                                for (int index = 0; index < raceStats.length; index++) {
                                    raceStats[index] = 0;
                                }
                                cleanTimerReset = true;
                                cleanBonusMillis = 0L;
                                cleanBonusShown = false;
                                player.elapsedTicks = 0;
                                if (gameMode == 2) {
                                    // Mode 2 reloads its period count for the current stage;
                                    // useEventRecords selects which stored value is read.
                                    opponentCount = readStageValue(currentLevel, currentEvent, 10, useEventRecords);
                                }
                                resetGame();
                                isRunning = false;
                                // Mode 5 clears the countdown on both the ghost and the player
                                // before the restart.
                                if (gameMode == 5) {
                                    aiCar.countdownActive = false;
                                    player.countdownActive = false;
                                }
                                if (isTutorial) {
                                    actionDelay = 5;
                                } else {
                                    if (gameMode == 6) {
                                        chaseState = 0;
                                    }
                                    actionDelay = 5;
                                    respawnCount = 0;
                                }
                                // Mode 2 also clears its period counter (raceGoals[3]) after the
                                // restart.
                                if (gameMode == 2) {
                                    raceGoals[3] = 0;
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
                    if (needsRedraw) {
                        renderTrack();
                        drawRaceHud();
                        selection[1] = 0;
                        dirtyFlags[1] = true;
                        needsRedraw = false;
                    }
                    if (dirtyFlags[1]) {
                        // The dialog box is only redrawn when its layer is marked dirty.
                        drawBox(Layout.dialogX - 5, Layout.menuY + 3, Layout.dialogW + 10, Layout.menuH - 30, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        setClipRect(0, 0, 240, 320);
                        int lineY = drawTitle(3, 0, -1, 1);
                        lineY += 21;
                        sprites[39].drawFrame(graphics, 12, 10, 317, 0);
                        fonts[1].setPalette(0);
                        int titleTextId;
                        // Title text ids run in game-mode order starting at 151.
                        drawTextId(titleTextId = 151 + gameMode, 1, 120, 32, Graphics.TOP | Graphics.HCENTER);
                        drawUtf8Lines(wrapUtf8(Assets.getTextBytes(53), 0, 240), 0, 120, lineY, Graphics.VCENTER | Graphics.HCENTER);
                        lineY += 27;
                        for (int item = 0; item < 2; item++) {
                            if (item == selection[1]) {
                                sprites[39].drawFrame(graphics, 17, 120, lineY + 6 - 12 + item * 27, 0);
                                fonts[1].setPalette(1);
                            } else {
                                fonts[1].setPalette(0);
                            }
                            drawTextId(item == 1 ? 22 : 23, 1, 120, lineY + 27 * item + 6, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        dirtyFlags[1] = false;
                    }
                    // confirmSoundOn follows the highlighted item on every tick.
                    confirmSoundOn = selection[1] == 0;
                    // When the countdown lands on 1, the race is rebuilt exactly as for a restart
                    // and control goes to screen 56.
                    if (actionDelay == 1) {
                        if (gameMode == 2) {
                            opponentCount = readStageValue(currentLevel, currentEvent, 10, useEventRecords);
                        }
                        if (gameMode == 6) {
                            respawnCount = 0;
                            chaseState = 0;
                        }
                        for (int index = 0; index < raceStats.length; index++) {
                            raceStats[index] = 0;
                        }
                        cleanTimerReset = true;
                        cleanBonusMillis = 0L;
                        cleanBonusShown = false;
                        respawnCount = 0;
                        resetGame();
                        setScreen(56);
                        if (gameMode == 2) {
                            raceGoals[3] = 0;
                        }
                    }
                    // The handler goes on if the menu confirmed or keys[18] reads negative;
                    // otherwise the tick ends here.
                    if (!handleKeyInput(1, 2, 11, 12, true) && keyStates[18] >= 0) {
                        break;
                    }
                    confirmSoundOn = true;
                    if (selection[1] == 1) {
                        if (Assets.channelSound[0] == 2 && sfxEnabled) {
                            Assets.stopSound(0);
                        }
                        if (sfxEnabled) {
                            Assets.playSound(9, 0, 1);
                        }
                        setScreen(47);
                        break;
                    }
                    player.countdownActive = false;
                    // A value of 10 restarts the race nine ticks later through the countdown check
                    // above.
                    actionDelay = 10;
                    if (Assets.channelSound[0] == 2 && sfxEnabled) {
                        Assets.stopSound(0);
                    }
                    if (sfxEnabled) {
                        Assets.playSound(8, 0, 1);
                    }
                    break;
                case 52:
                    {
                        if (needsRedraw) {
                            if (screenEntered) {
                                selection[1] = 0;
                            }
                            renderTrack();
                            dirtyFlags[1] = true;
                            needsRedraw = false;
                        }
                        drawBox(30, 70, 180, 200, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        drawLabelsById(2, -1, 0);
                        fonts[1].setPalette(0);
                        drawTextId(raceOptionsTextIds[selection[0]], 1, 120, 82, Graphics.VCENTER | Graphics.HCENTER);
                        // Only pages past index 8 show a subtitle, taken from the text id one
                        // above the page body.
                        if (selection[1] > 8) {
                            fonts[0].setPalette(0);
                            drawUtf8At(Assets.getTextBytes(raceHelpPageTextIds[selection[1]] + 1), 0, 120, 97, Graphics.TOP | Graphics.HCENTER);
                        }
                        fonts[0].setPalette(0);
                        fonts[0].setPalette(0);
                        String pageLabel;
                        drawStringAt(pageLabel = new StringBuffer().append("").append(selection[1] + 1).append("/").append(raceHelpPageTextIds.length).toString(),
                                0, 120, 257, Graphics.TOP | Graphics.HCENTER);
                        if (dirtyFlags[1]) {
                            textScrollOffset = 0;
                            textScrollDelay = 0;
                            dirtyFlags[1] = false;
                        }
                        int wave = frameCounter % 6 - 3;
                        sprites[39].getFrameWidth(15);
                        sprites[39].getFrameHeight(15);
                        int bounce = wave > 0 ? wave : -wave;
                        graphics.setColor(0);
                        sprites[39].drawFrame(graphics, 15, 105 - bounce, 257, 1);
                        sprites[39].drawFrame(graphics, 15, bounce + 135, 257, 0);
                        String pageText;
                        drawScrollingText(pageText = wrapText(Assets.getText(raceHelpPageTextIds[selection[1]]), 0, 173), 40, 112, 140, 173);
                        // Keys 13 or 5 page back and keys 14 or 7 page forward; a page change
                        // resets the text scroll through dirtyFlags[1].
                        if (keyStates[13] < 0 || keyStates[5] < 0) {
                            if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // Paging wraps in both directions: before the first page comes the
                            // last, and after the last comes the first.
                            selection[1]--;
                            if (selection[1] < 0) {
                                selection[1] = raceHelpPageTextIds.length - 1;
                            }
                            dirtyFlags[1] = true;
                        }
                        if (keyStates[14] < 0 || keyStates[7] < 0) {
                            if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            selection[1]++;
                            if (selection[1] > raceHelpPageTextIds.length - 1) {
                                selection[1] = 0;
                            }
                            dirtyFlags[1] = true;
                        }
                        if (keyStates[19] < 0) {
                            if (sfxEnabled && !Assets.isSoundPlaying(0)) {
                                Assets.playSound(9, 0, 1);
                            }
                            returnToPreviousScreen();
                        }
                        break;
                    }
                case 53:
                    {
                        if (gameMode == 6) {
                            bonusMeter = 250;
                        }
                        // The race ends on any one of these. player.lap passes lapCount. Slow
                        // motion is spent. Mode 3 reaches the top stunt goal or runs over the time
                        // in seconds. Mode 2 finishes a period while placed at or past opponentCount,
                        // or leads with one left. Mode 6 has been caught or runs out of time. The
                        // player has crashed. Mode 4 uses up its accumulated time or reaches its
                        // time limit.
                        raceFinished = player.lap > lapCount || slowMotionTimer <= 0 && finalPhase || gameMode == 3 && (takedownCount >= raceGoals[2] || raceTime / 1000 > raceGoals[3])
                                || gameMode == 2 && raceTime > raceGoals[0] && (racePlace > opponentCount - 1 || racePlace == 0 && opponentCount == 1)
                                || gameMode == 6 && (chaseState >= 1 || raceTime / 1000 > raceGoals[3]) || crashed || gameMode == 4 && raceGoals[4] >= raceGoals[3]
                                || gameMode == 4 && raceTime >= raceGoals[2];
                        if (gameMode == 6 && chaseState > 0) {
                            raceFinished = true;
                            // The assignment inside the test sets raceWon to whether the survived
                            // seconds reach raceGoals[0]. The win jingle is queued only on the
                            // tick chaseState first reads 1, because chaseState is moved to 2
                            // straight after.
                            if ((raceWon = raceTime / 1000 >= raceGoals[0]) && winJinglePending == 0 && chaseState == 1) {
                                winJinglePending = 1;
                            }
                            chaseState = 2;
                        }
                        if (!raceFinished) {
                            playNextMusicTrack();
                        }
                        if (!raceFinished && player.viewMode != -1) {
                            if (gameMode != 1 && gameMode != 3 && gameMode != 6) {
                                if (gameMode == 2) {
                                    // In mode 2, timeWarningArmed is armed while more than 5 s of
                                    // the period remain. The warning sound plays once when the
                                    // last 5 s start and is disarmed until the next period.
                                    if (raceTime < raceGoals[0] - 5000) {
                                        timeWarningArmed = 1;
                                    }
                                    if (raceTime >= raceGoals[0] - 5000) {
                                        if (!Assets.isSoundPlaying(0) && sfxEnabled && timeWarningArmed == 1 && !raceFinished) {
                                            Assets.playSound(18, 0, 1);
                                        }
                                        timeWarningArmed = 0;
                                    }
                                    // When a mode 2 period runs out, raceTime restarts from 0 and
                                    // opponentCount drops by one. raceGoals[4] counts
                                    // completed periods. showPeriodNotice stays on for the first 3000 ms
                                    // of the new period.
                                    if (raceTime > raceGoals[0]) {
                                        raceGoals[4]++;
                                        raceTime = 0;
                                        opponentCount--;
                                        needsRedraw = true;
                                        showPeriodNotice = true;
                                    }
                                    raceTime += frameDelta;
                                    if (showPeriodNotice && raceTime > 3000) {
                                        showPeriodNotice = false;
                                    }
                                } else if (gameMode == 4) {
                                    // In mode 4, raceGoals[4] collects the real milliseconds
                                    // driven, and the end check compares it with raceGoals[3].
                                    raceGoals[4] += frameDelta;
                                } else if (gameMode == 5 && player.countdownActive) {
                                    // In mode 5 the warning sound plays once when the player's
                                    // countdown drops to 5000 or less.
                                    if (player.timeLeft > 5000) {
                                        timeWarningArmed = 1;
                                    }
                                    if (player.timeLeft <= 5000) {
                                        if (!Assets.isSoundPlaying(0) && sfxEnabled && timeWarningArmed == 1 && !raceFinished) {
                                            Assets.playSound(18, 0, 1);
                                        }
                                        timeWarningArmed = 0;
                                    }
                                }
                            } else {
                                raceTime += frameDelta;
                            }
                        }
                        if (raceStartTimer >= 0) {
                            raceStartTimer -= timeStep;
                        }
                        if (slowMotionTimer > 0) {
                            if ((slowMotionTimer -= timeStep) > 0 && !raceFinished) {
                                // This division runs after raceTime has taken the real frameDelta,
                                // so race time is counted in real milliseconds. Every timer below
                                // this point (combo, effect, cameraPullback, camera blend, updateGame,
                                // updateEngineRevs) runs at one third speed during slow motion.
                                timeStep /= 3;
                                slowMotion = true;
                            } else {
                                slowMotionTimer = 0;
                                needsRedraw = true;
                                slowMotion = false;
                            }
                        }
                        // When the combo delay runs out, the combo is scored once, bit 0x40 is
                        // raised, and the combo counters are cleared.
                        if (comboDelay > 0 && (comboDelay -= timeStep) <= 0) {
                            int level;
                            // This finds the first threshold at or above comboPoints, but never
                            // goes past the last index. The `level < length - 1` test stops the
                            // loop at the last entry, so a score above every threshold uses the
                            // top level. rewardStats[13] then gets the gap between that threshold
                            // and the points actually scored.
                            for (level = 0; comboPoints > bonusAmounts[level] && level < bonusAmounts.length - 1; level++) {}
                            rewardStats[13] += bonusAmounts[level] - comboPoints;
                            eventFlags |= 0x40;
                            enqueueEvent(level, false);
                            comboHits = 0;
                            comboPoints = 0;
                        }
                        if (!slowMotion && bonusTicks > 0 && (bonusTicks -= timeStep) <= 0) {
                            // When the effect timer ends outside slow motion, bit 0x80 is raised
                            // and bit 0 is cleared.
                            eventFlags = (eventFlags |= 0x80) & ~1;
                        }
                        // cameraPullback decays at 200 units per second of scaled frame time. With
                        // timeStep 204 the loss is 200*204 >> 12 = 9 per tick. The
                        // multiplication binds before the shift, and a result below zero is
                        // clamped to 0.
                        if (cameraPullback > 0 && (cameraPullback -= 200 * timeStep >> 12) < 0) {
                            cameraPullback = 0;
                        }
                        // Quick races keep their stage in currentLevel and currentEvent, and other
                        // races keep it in raceConfig[1] and [2].
                        int row = raceConfig[1];
                        int column = raceConfig[2];
                        if (fromMainMenu) {
                            row = currentLevel;
                            column = currentEvent;
                        }
                        if (!cleanTimerReset) {
                            cleanDriveTime += frameDelta;
                        } else {
                            cleanTimerReset = false;
                            cleanDriveTime = 0;
                        }
                        // After more than 15000 ms without cleanTimerReset being set, the idle bonus
                        // fires once and the counter starts over. Money and reward credit are only
                        // granted while the race is still running; the flags are set either way.
                        if (cleanDriveTime > 15000) {
                            cleanTimerReset = true;
                            cleanBonusShown = true;
                            bonusMeter = 0;
                            cleanBonusMillis = System.currentTimeMillis();
                            if (!raceFinished) {
                                raceStats[5]++;
                                earningsRows[8][1] += bonusAmounts[4];
                                raceEarnings += bonusAmounts[4];
                            }
                        }
                        if (!challengeMode) {
                            // Each objective holds the raceStats index to track in [0] and [1],
                            // with the matching targets in [2] and [3]. Type 0 is an "at most"
                            // target and is only judged once the race is over; every other type is
                            // an "at least" target and is judged live. objectiveStatus -1 means
                            // not met yet, and once set to 1 it is never reset in this screen.
                            int progress = raceStats[eventObjectives[row][column][0]];
                            if (eventObjectives[row][column][0] == 3) {
                                // Objective type 3 truncates to whole seconds first and then
                                // multiplies by 60, because integer division runs left to right.
                                // For example, 2500 gives 2 * 60 = 120, not 150.
                                progress = progress / 1000 * 60;
                            }
                            if (eventObjectives[row][column][0] == 4) {
                                progress /= 1000;
                            }
                            if (eventObjectives[row][column][0] != 0) {
                                if (progress >= eventObjectives[row][column][2] && objectiveStatus[0] == -1) {
                                    objectiveStatus[0] = 1;
                                    hintTimer = 30;
                                    shownObjective = 1;
                                }
                            } else if (progress <= eventObjectives[row][column][2] && raceFinished && objectiveStatus[0] == -1) {
                                objectiveStatus[0] = 1;
                                hintTimer = 30;
                                shownObjective = 1;
                            }
                            int secondProgress = raceStats[eventObjectives[row][column][1]];
                            if (eventObjectives[row][column][1] == 3) {
                                secondProgress = secondProgress / 1000 * 60;
                            }
                            if (eventObjectives[row][column][1] == 4) {
                                secondProgress /= 1000;
                            }
                            if (eventObjectives[row][column][1] != 0) {
                                if (secondProgress >= eventObjectives[row][column][3] && objectiveStatus[1] == -1) {
                                    objectiveStatus[1] = 1;
                                    hintTimer = 30;
                                    shownObjective = 2;
                                }
                            } else if (secondProgress <= eventObjectives[row][column][3] && raceFinished && objectiveStatus[1] == -1) {
                                objectiveStatus[1] = 1;
                                hintTimer = 30;
                                shownObjective = 2;
                            }
                        }
                        updateGame(timeStep);
                        updateEngineRevs(timeStep);
                        initRandomPairs();
                        // The boost bar only follows boostEnergy while player.nitroState is 0.
                        // Otherwise all boost values lock to whichever of the needle and target is
                        // higher.
                        if (!raceFinished && player.nitroState == 0) {
                            if (!slowMotion && PlayerState.boostTimer <= 0) {
                                if (boostTarget != boostEnergy) {
                                    boostTarget = boostEnergy;
                                } else {
                                    boostTrail = boostTarget;
                                }
                                if (boostBarLevel > boostTarget) {
                                    // Without a boost, a boostBarLevel above boostTarget falls by 10 per
                                    // frame elapsed since the boost began, so the fall speeds up
                                    // over time. Once it reaches boostTarget it locks there and the
                                    // boost start is cleared.
                                    int elapsedFrames = frameCounter - PlayerState.boostStartTick;
                                    boostBarLevel -= elapsedFrames * 10;
                                } else {
                                    PlayerState.boostStartTick = -1;
                                    boostBarLevel = boostTarget;
                                }
                            } else {
                                boostTarget = boostEnergy;
                                if (slowMotion) {
                                    int gap;
                                    if ((gap = boostTarget - boostTrail) > 0) {
                                        // slowMotion is only true in a tick where slowMotionTimer was
                                        // still positive after this tick's subtraction, so the
                                        // divisor is nonzero. boostTrail closes the gap in
                                        // proportion to the slow-motion time left, so it reaches
                                        // boostTarget when slow motion ends. The clamp below
                                        // stops any overshoot from integer rounding.
                                        boostTrail += timeStep * gap / slowMotionTimer;
                                    }
                                    if (boostTrail > boostTarget) {
                                        boostTrail = boostTarget;
                                    }
                                } else {
                                    boostTrail = boostTarget;
                                }
                                if (PlayerState.boostTimer > 0) {
                                    int gap;
                                    if ((gap = boostBarLevel - boostTarget) > 0) {
                                        // While a boost is still running, the needle slides so
                                        // that it meets boostTarget just as boostTimer runs out.
                                        // step is gap/boostTimer in 4.12, and each tick moves the
                                        // needle by step*timeStep. With gap 1000 and boostTimer
                                        // 4096, step is 1000; a 204 tick drops the needle by 49.
                                        int step = (gap << 12) / PlayerState.boostTimer;
                                        boostBarLevel -= step * timeStep >> 12;
                                    }
                                    if (boostBarLevel < boostTarget) {
                                        boostBarLevel = boostTarget;
                                    }
                                } else if (boostBarLevel > boostTarget) {
                                    int elapsedFrames = frameCounter - PlayerState.boostStartTick;
                                    boostBarLevel -= elapsedFrames * 10;
                                } else {
                                    PlayerState.boostStartTick = -1;
                                    boostBarLevel = boostTarget;
                                }
                            }
                        } else if (boostBarLevel > boostTarget) {
                            boostEnergy = boostBarLevel;
                            boostTarget = boostBarLevel;
                            boostTrail = boostBarLevel;
                            boostEnergy = boostBarLevel;
                        } else {
                            boostTarget = boostEnergy;
                            boostTrail = boostEnergy;
                            boostBarLevel = boostEnergy;
                        }
                        renderTrack();
                        drawRaceHud();
                        if (viewBlendTimer > 0) {
                            if ((viewBlendTimer -= timeStep) < 0) {
                                viewBlendTimer = 0;
                            }
                            int targetCameraY;
                            cameraY = (targetCameraY = cameraYTable[player.viewMode]) + (cameraY - targetCameraY) * viewBlendTimer / PlayerState.VIEW_BLEND;
                            int targetFocalLength;
                            focalLength = (targetFocalLength = focalLengthTable[player.viewMode]) + (focalLength - targetFocalLength) * viewBlendTimer / PlayerState.VIEW_BLEND;
                            int targetViewOffsetY;
                            viewOffsetY = (targetViewOffsetY = viewOffsetYTable[player.viewMode]) + (viewOffsetY - targetViewOffsetY) * viewBlendTimer / PlayerState.VIEW_BLEND;
                        }
                        // The state is saved on every tick after the race ends, before the result
                        // is worked out.
                        if (raceFinished) {
                            saveState();
                            int resultColumn = raceConfig[2];
                            if (fromMainMenu) {
                                resultColumn = currentEvent;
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
                            cancelled = false;
                            raceWon = false;
                            // Win rules by mode: mode 1 needs first place (position 0), mode 3
                            // needs at least the lowest stunt goal, modes 2 and 4 need a top-three
                            // place, and mode 6 needs survival time of at least raceGoals[0].
                            // Modes 0 and 5, and any other mode, need position 2 or better.
                            if (gameMode == 1) {
                                raceWon = racePlace == 0;
                            } else if (gameMode == 3) {
                                raceWon = takedownCount >= raceGoals[0];
                            } else if (gameMode != 0 && gameMode != 5) {
                                if (gameMode == 4) {
                                    raceWon = racePlace < 3;
                                } else if (gameMode == 2) {
                                    raceWon = racePlace < 3;
                                } else if (gameMode == 6) {
                                    raceWon = raceTime / 1000 >= raceGoals[0];
                                }
                            } else {
                                raceWon = racePlace <= 2;
                            }
                            // raceEndMillis is refreshed on every tick until the race ends, so it
                            // holds the finishing moment. The win screen is only drawn 2 s after
                            // that, and only while the player is not in a crash state.
                            if (raceWon && System.currentTimeMillis() > raceEndMillis + 2000L && player.crashState == 0) {
                                for (int index = 0; index < 2; index++) {
                                    if (objectiveResults[row][resultColumn][index] < 1) {
                                        objectiveResults[row][resultColumn][index] = objectiveStatus[index];
                                    }
                                }
                                if (!Assets.isSoundPlaying(0) && musicEnabled && winJinglePending == 1) {
                                    Assets.stopSound(0);
                                    Assets.playSound(1, 0, 1);
                                    winJinglePending = 0;
                                }
                                if (!Assets.isSoundPlaying(0) && sfxEnabled && !musicEnabled && winJinglePending == 1) {
                                    Assets.stopSound(0);
                                    Assets.playSound(21, 0, 1);
                                    winJinglePending = 0;
                                }
                                graphics.setColor(479131);
                                graphics.setClip(0, 0, 240, 320);
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 145, 240, 25);
                                int shownPosition = racePlace;
                                // Stunt medals read raceGoals[2] as the top goal, then [1], then
                                // [0], so the goals must rise from index 0 to 2. A score below [0]
                                // keeps the race position unchanged.
                                if (gameMode == 3) {
                                    if (takedownCount >= raceGoals[2]) {
                                        shownPosition = 0;
                                    } else if (takedownCount >= raceGoals[1]) {
                                        shownPosition = 1;
                                    } else if (takedownCount >= raceGoals[0]) {
                                        shownPosition = 2;
                                    }
                                } else if (gameMode == 6) {
                                    if (chaseState == 0) {
                                        if (raceTime / 1000 >= raceGoals[2]) {
                                            shownPosition = 0;
                                            raceFinished = true;
                                        }
                                    } else if (chaseState > 0) {
                                        // A caught chase earns position 2 below raceGoals[1]
                                        // seconds and position 1 between [1] and [2]. At [2]
                                        // seconds or more it keeps its current value.
                                        if (raceTime / 1000 >= 0 && raceTime / 1000 < raceGoals[1]) {
                                            shownPosition = 2;
                                        } else if (raceTime / 1000 >= raceGoals[1] && raceTime / 1000 < raceGoals[2]) {
                                            shownPosition = 1;
                                        }
                                        raceFinished = true;
                                    }
                                    chaseMedal = shownPosition;
                                    racePlace = shownPosition;
                                }
                                // Normal races and challenges draw their medal from different
                                // frame blocks: shownPosition + 89 and shownPosition + 114.
                                if (!challengeMode) {
                                    raceHudSprite.drawFrame(graphics, shownPosition + 89, 120, 215, 0);
                                }
                                if (challengeMode) {
                                    raceHudSprite.drawFrame(graphics, shownPosition + 114, 120, 108, 0);
                                }
                                if ((liveKeyStates[6] < 0 || liveKeyStates[15] < 0) && !Assets.isSoundPlaying(0) && sfxEnabled) {
                                    Assets.playSound(8, 0, 1);
                                }
                                if (!challengeMode) {
                                    int lineY = 258;
                                    for (int index = 0; index < objectiveStatus.length; index++) {
                                        graphics.setColor(10158195);
                                        graphics.fillRect(5, lineY - 7, 230, 14);
                                        drawScrollingLine(objectiveTexts[index], 15, lineY, 195, 15, 0, 1);
                                        if (objectiveStatus[index] != -1) {
                                            raceHudSprite.drawFrame(graphics, 118, 222, lineY + 6, 0);
                                        } else {
                                            raceHudSprite.drawFrame(graphics, 117, 222, lineY + 6, 0);
                                        }
                                        lineY += 20;
                                    }
                                }
                                // The prompt blinks: on for 8 of every 16 frames.
                                if (frameCounter % 16 < 8) {
                                    fonts[0].setPalette(0);
                                    drawTextLines(Assets.getText(67), 0, 120, 300, Graphics.TOP | Graphics.HCENTER);
                                }
                                menuMusicAfterRace = 1;
                                fonts[1].setPalette(1);
                                drawTextId(64, 1, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                            }
                            if (elapsedMillis > 1000L) {
                                if (raceWon) {
                                    // resultSaved makes the record, medal and money updates run
                                    // once per race, even though this branch runs on every tick
                                    // until a key is pressed.
                                    if (!resultSaved) {
                                        int savedRow;
                                        int savedColumn;
                                        if (fromMainMenu) {
                                            savedRow = currentLevel;
                                            savedColumn = currentEvent;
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
                                            } else if (gameMode == 3 && (bestScores[savedRow][savedColumn] == -1 || takedownCount > bestScores[savedRow][savedColumn])) {
                                                bestScores[savedRow][savedColumn] = takedownCount;
                                            }
                                        } else if (bestScores[savedRow][savedColumn] == -1 || raceTime < bestScores[savedRow][savedColumn]) {
                                            bestScores[savedRow][savedColumn] = raceTime;
                                        }
                                        if (gameMode == 1) {
                                            // Mode 1 wins pay twice the lap bonus for the chosen
                                            // raceConfig[3], both into this race's earnings and
                                            // into reward row 10.
                                            raceEarnings += GameData.winBonus[raceConfig[3]] << 1;
                                            earningsRows[10][1] = GameData.winBonus[raceConfig[3]] << 1;
                                        } else if (gameMode == 3) {
                                            if (takedownCount >= raceGoals[2]) {
                                                racePlace = 0;
                                            } else if (takedownCount >= raceGoals[1]) {
                                                racePlace = 1;
                                            } else if (takedownCount >= raceGoals[0]) {
                                                racePlace = 2;
                                            }
                                        }
                                        rewardStats[16] = raceEarnings;
                                        // stageMedals -1 means never won, and lower values are
                                        // better medals. stagesWon only grows on a stage's
                                        // first win, and a later win only replaces the medal with
                                        // a better one.
                                        if (stageMedals[savedRow][savedColumn] == -1) {
                                            stagesWon++;
                                            stageMedals[savedRow][savedColumn] = (byte) racePlace;
                                        } else if (stageMedals[savedRow][savedColumn] > (byte) racePlace) {
                                            stageMedals[savedRow][savedColumn] = (byte) racePlace;
                                        }
                                        // Money is capped at 1000000 before the state is saved.
                                        if (money > 1000000) {
                                            money = 1000000;
                                        }
                                        if (!challengeMode) {
                                            eventStates[currentLevel][currentEvent] = 2;
                                        }
                                        saveState();
                                        resultSaved = true;
                                    }
                                    // After saving, the won screen waits until key 15 or 6 reads a
                                    // press.
                                    if (keyStates[15] >= 0 && keyStates[6] >= 0) {
                                        break;
                                    }
                                    applyRaceResult();
                                    saveState();
                                    // Channel 0 is stopped when its state reads 1, before leaving.
                                    if (Assets.channelSound[0] == 1) {
                                        Assets.stopSound(0);
                                    }
                                    setScreen(47);
                                    break;
                                }
                                // A lost race plays sound 2 when music is on and goes to screen
                                // 51.
                                if (musicEnabled) {
                                    Assets.playSound(2, 0, 1);
                                }
                                setScreen(51);
                                break;
                            }
                            // elapsedMillis grows by timeStep, so it is in 1/4096 s units. The
                            // 1000 threshold above is about 0.24 s after the race ends.
                            elapsedMillis += (long) timeStep;
                        } else {
                            raceEndMillis = System.currentTimeMillis();
                        }
                        needsRedraw = false;
                        if ((frameCounter & 7) == 0) {}
                        break;
                    }
                case 54:
                    resetView();
                    renderTrack();
                    drawRaceHud();
                    // When the crash timer runs out, the race is reset and goes to screen 57, with
                    // screen 53 after it. respawnTimer 819 is about 0.2 s in 4.12.
                    if ((crashTimer -= timeStep) <= 0) {
                        keyStates[15] = 0;
                        bonusMeter = 0;
                        PlayerState.resetAll();
                        bossEntity.active = false;
                        crashed = false;
                        respawnCount++;
                        respawnTimer = 819;
                        setScreenWithNext(57, 53);
                        // For raceConfig[4] == 2, applyEventBonus replaces the penalty; otherwise half
                        // of this race's earnings is booked against rewardStats[14].
                        if (raceConfig[4] == 2) {
                            applyEventBonus();
                            break;
                        }
                        int penalty = raceEarnings / 2;
                        rewardStats[14] -= penalty;
                        // rewardStats[15] counts respawns that took the penalty.
                        rewardStats[15]++;
                    }
                    break;
                case 56:
                    {
                        // introPhaseTimer only runs from phase 3 on. Phases 0 to 2 each take a single
                        // tick.
                        if (introPhase >= 3) {
                            introPhaseTimer += timeStep;
                        }
                        PlayerState.updateCountdown(timeStep);
                        int countdownFrame = -1;
                        int countdownSound = -1;
                        raceStartTimer = 0;
                        player.speed = 200;
                        switch (introPhase) {
                            case 0:
                                raceStartTimer = 0;
                                introPhase++;
                                engineRevs = 1024;
                                break;
                            case 1:
                                Assets.releaseChannel(0);
                                Assets.closeChannel(0);
                                if (!sfxEnabled && musicEnabled) {
                                    Assets.stopSound(0);
                                }
                                introPhase++;
                                break;
                            case 2:
                                introPhase++;
                                introPhaseTimer = 0;
                                break;
                            case 3:
                                {
                                    cameraY = 280;
                                    int progress;
                                    // Phase 3 eases the camera in over 6144 timer units, which is
                                    // 1.5 s in 12-bit fixed point. progress is introPhaseTimer/6144 in
                                    // 4.12, capped at 1.0, and eased is (1 - progress)^2. The
                                    // distance is 280 plus eased*800. At introPhaseTimer 0 it is 1080;
                                    // at 3072, progress 2048, remaining 2048 and eased 1024 give
                                    // 280 + 200 = 480; from 6144 on it stays 280.
                                    if ((progress = (introPhaseTimer << 12) / 6144) > 4096) {
                                        progress = 4096;
                                    }
                                    int remaining;
                                    int eased = (remaining = 4096 - progress) * remaining >> 12;
                                    if ((cameraY += eased * 800 >> 12) < 280) {
                                        cameraY = 280;
                                    }
                                    if (player.viewMode != -1) {
                                        player.viewMode = 0;
                                    }
                                    // The intro moves on after 6144 units (1.5 s). raceConfig[4]
                                    // == 3 triggers applyEventBonus at that moment.
                                    if (introPhaseTimer > 6144) {
                                        if (raceConfig[4] == 3) {
                                            applyEventBonus();
                                        }
                                        introPhaseTimer = 0;
                                        introPhase++;
                                    }
                                    break;
                                }
                            case 4:
                                cameraY = 280;
                                // Phase 4 first fills introFillTime up to 3276 (about 0.8 in 4.12),
                                // raising boostTarget by half of timeStep per tick toward
                                // boostTrail. After that it waits 4096 units (1 s). Modes 3, 4
                                // and 6 then skip straight to phase 15 and lose the earlier
                                // countdown digits.
                                if (introFillTime < 3276) {
                                    if (boostTarget < boostTrail) {
                                        introPhaseTimer = 0;
                                        if ((boostTarget += timeStep >> 1) > boostTrail) {
                                            boostTarget = boostTrail;
                                        }
                                        boostBarLevel = boostTarget;
                                    }
                                    introFillTime += timeStep >> 1;
                                    break;
                                }
                                if (introPhaseTimer > 4096) {
                                    introPhaseTimer = 0;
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
                                if (!countdownSoundQueued && gameMode != 3 && gameMode != 6) {
                                    countdownSound = 10;
                                    countdownSoundQueued = true;
                                }
                                cameraY = 280;
                                countdownFrame = 10;
                                // Each timed countdown phase adds 2 when its second is up, so the
                                // single-tick phase that follows (7, 11) is skipped; the phases
                                // reached next only pass one tick each.
                                if (introPhaseTimer > 4096) {
                                    introPhaseTimer = 0;
                                    introPhase++;
                                    countdownSoundQueued = false;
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
                                cameraY = 280;
                                if (!countdownSoundQueued && gameMode != 3 && gameMode != 6) {
                                    countdownSound = 10;
                                    countdownSoundQueued = true;
                                }
                                countdownFrame = 11;
                                if (introPhaseTimer > 4096) {
                                    introPhaseTimer = 0;
                                    introPhase++;
                                    countdownSoundQueued = false;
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
                                if (!countdownSoundQueued && gameMode != 3 && gameMode != 6) {
                                    countdownSound = 10;
                                    countdownSoundQueued = true;
                                }
                                countdownFrame = 12;
                                if (introPhaseTimer > 4096) {
                                    countdownSoundQueued = false;
                                    introPhaseTimer = 0;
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
                                if (!countdownSoundQueued) {
                                    countdownSound = 11;
                                    countdownSoundQueued = true;
                                }
                                if (introPhaseTimer > 4096) {
                                    countdownSoundQueued = false;
                                    introPhaseTimer = 0;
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
                                    raceStartTimer = 3000;
                                    PlayerState.startRace();
                                    int revsAboveIdle;
                                    // View mode 7 is picked when the zoom gained during the
                                    // countdown lies in (idleRevs/3, 2*idleRevs/3]. With
                                    // idleRevs 1024 that is a gain above 341 and at most 682.
                                    if ((revsAboveIdle = engineRevs - idleRevs) > idleRevs / 3 && revsAboveIdle <= (idleRevs << 1) / 3) {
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
                            updateGame(timeStep);
                        }
                        renderTrack();
                        drawRaceHud();
                        resetClip();
                        if (countdownFrame != -1 && player.viewMode != -1) {
                            raceHudSprite.drawFrame(graphics, countdownFrame, 120, 160, 0);
                        }
                        if (countdownSound != -1) {
                            // A queued countdown sound cuts off whatever is playing on channel 0
                            // when that sound id is above 8.
                            if (Assets.isSoundPlaying(0) && Assets.currentSound > 8) {
                                Assets.stopSound(0);
                            }
                            if (sfxEnabled && gameMode != 3 && gameMode != 6 && gameMode != 4) {
                                if (!Assets.isSoundPlaying(0)) {
                                    Assets.stopSound(0);
                                }
                                Assets.playSound(countdownSound, 0, 1);
                            }
                        }
                        if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                            // This is an exponential approach. k = clamp(3*timeStep, 0, 4096) is
                            // the share of the gap closed this tick. With no key held the zoom
                            // heads to 1024, and while one is held (below) to 1792. At a 50 ms
                            // frame, timeStep 204 gives k 612, about 15% of the remaining gap
                            // per tick; the clamp keeps a long frame from overshooting.
                            engineRevs += Math.min(Math.max(timeStep * 3, 0), 4096) * (1024 - engineRevs) >> 12;
                            break;
                        }
                        // The effect fires when one of these keys reads exactly 1, unlike the
                        // press tests elsewhere, which look for negative values.
                        if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                            PlayerState.triggerEffect(18, 4096, false, 10);
                        }
                        player.revEngine(timeStep);
                        // Same easing as above, with 1792 as the target while the key is held;
                        // player.revEngine runs first; the car itself does not move during the countdown.
                        engineRevs += Math.min(Math.max(timeStep * 3, 0), 4096) * (1792 - engineRevs) >> 12;
                        break;
                    }
                case 57:
                    graphics.setColor(0);
                    setClipRect(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    if ((respawnTimer -= timeStep) < 0) {
                        // Back where it crashed (same lap, segment and offset), in the middle of the road.
                        player.setPosition(player.lap, player.segment, player.offset, 0);
                        // segmentDecor holds shorts, so an entry with its top bit set widens to a
                        // negative int; masking with 0xf000 drops the sign extension, which is why
                        // the result can equal 32768 here. While the respawn segment's top four
                        // bits are 0x8000, the car is pushed forward 1024 per step until it leaves
                        // that run of segments.
                        while ((segmentDecor[player.segment] & 0xf000) == 32768) {
                            player.moveForward(1024);
                        }
                        horizonShift = player.speed;
                        player.isAirborne = false;
                        player.isSkidding = false;
                        player.lateralSpeed = 0;
                        PlayerState.boostTimer = 0;
                        PlayerState.boostType = -1;
                        PlayerState.resetBoost();
                        // Except in modes 4 and 6, an active ghost car is put back at the player's
                        // lap, segment and lane with its speed, steer and physics cleared.
                        if (gameMode != 4 && gameMode != 6 && aiCar.active) {
                            aiCar.setPosition(player.lap, player.segment, player.offset, 5120);
                            aiCar.crashState = 0;
                            aiCar.speed = 0;
                            aiCar.steer = 0;
                            aiCar.resetPhysics();
                        }
                        // Respawning in mode 1 before lap 2 adds 30 to rivalSpawnGap and raises
                        // event 15.
                        if (gameMode == 1 && player.lap < 2) {
                            rivalSpawnGap += 30;
                            onEvent(15);
                        }
                        // Outside mode 4 the opponent is switched off on every respawn.
                        if (gameMode != 4) {
                            chaserCar.active = false;
                        }
                        clearKeys();
                        // The tutorial always resumes its own screen after a respawn; other races
                        // go to the pending screen.
                        if (isTutorial) {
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
                        cameraY = 280;
                    }
                    if (screenEntered || justResumed) {
                        tutorialPanelDirty = true;
                    }
                    switch (tutorialStep) {
                        case 0:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawInfoPanel(125, true);
                                tutorialPanelDirty = false;
                            }
                            drawRaceHud();
                            // Channel 0 is stopped while it plays sound 0 or any sound above 7.
                            if (Assets.isSoundPlaying(0) && (Assets.currentSound == 0 || Assets.currentSound > 7)) {
                                Assets.stopSound(0);
                            }
                            // The in-race music starts on this first step while music is on.
                            if (musicEnabled) {
                                playNextMusicTrack();
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 1:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawInfoPanel(126, true);
                                tutorialPanelDirty = false;
                            }
                            drawRaceHud();
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // This blocks the game thread for 1 s before the first timed step
                            // starts.
                            Thread.sleep(1000L);
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            stepSoundPending = 1;
                            break;
                        case 2:
                            updateFrame();
                            if (System.currentTimeMillis() - stepStartMillis > 8000L) {
                                tutorialStep++;
                                tutorialPanelDirty = true;
                            }
                            // The step sound plays once per timed run, as soon as channel 0 is
                            // free.
                            if (!Assets.isSoundPlaying(0) && sfxEnabled && stepSoundPending == 1) {
                                Assets.stopSound(0);
                                Assets.playSound(15, 0, 1);
                                stepSoundPending = 0;
                            }
                            break;
                        case 3:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(127, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 4:
                            updateFrame();
                            if (System.currentTimeMillis() - stepStartMillis > 5000L) {
                                tutorialStep++;
                                tutorialPanelDirty = true;
                            }
                            break;
                        case 5:
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 6:
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 7:
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 8:
                            updateFrame();
                            if (System.currentTimeMillis() - stepStartMillis > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        case 9:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(133, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 10:
                            updateFrame();
                            // A step that succeeds in time adds 2 and skips the next hint step. A
                            // step that runs out goes to a hint step, which then steps back by one
                            // to retry with a fresh timer.
                            if (player.crashState == 0 && System.currentTimeMillis() - stepStartMillis < 5000L) {
                                tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - stepStartMillis > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        case 11:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(134, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // Going back by one reruns the timed step before this hint with a
                            // fresh start time.
                            tutorialStep--;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 12:
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            break;
                        case 13:
                            updateFrame();
                            if (System.currentTimeMillis() - stepStartMillis > 7000L) {
                                tutorialStep++;
                            }
                            break;
                        case 14:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(136, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 15:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(137, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 16:
                            updateFrame();
                            // Success here means raceStats[3] reaches 3000 within 15 s.
                            if (raceStats[3] >= 3000 && System.currentTimeMillis() - stepStartMillis < 15000L) {
                                tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - stepStartMillis > 15000L) {
                                tutorialStep++;
                            }
                            break;
                        case 17:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(147, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 18:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(138, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 19:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(139, true);
                                tutorialPanelDirty = false;
                            } else if (keyStates[6] >= 0 && keyStates[15] >= 0) {
                                drawInfoPanel(139, true);
                            } else {
                                textScrollDelay = 0;
                                textScrollOffset = 0;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 20:
                            updateFrame();
                            if (System.currentTimeMillis() - stepStartMillis > 10000L) {
                                tutorialStep++;
                            }
                            break;
                        case 21:
                            updateFrame();
                            if (System.currentTimeMillis() - stepStartMillis > 7000L) {
                                tutorialStep++;
                            }
                            break;
                        case 22:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(141, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 23:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(142, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 24:
                            {
                                updateFrame();
                                // The step waits while no key is pressed and less than 15 s have
                                // passed. A press within 15 s skips two steps; at exactly 15000 ms
                                // it waits one more tick, and past 15 s it moves on by one.
                                if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                                        || System.currentTimeMillis() - stepStartMillis >= 15000L) {
                                    if (System.currentTimeMillis() - stepStartMillis > 15000L) {
                                        tutorialStep++;
                                    }
                                    break;
                                }
                                Assets.isSoundPlaying(0);
                                tutorialStep += 2;
                                stepStartMillis = System.currentTimeMillis();
                                break;
                            }
                        case 25:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(148, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 26:
                            updateFrame();
                            if (System.currentTimeMillis() - stepStartMillis > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        case 27:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(143, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 28:
                            updateFrame();
                            // Success here means boostEnergy reaching exactly 4096 within 15 s.
                            if (boostEnergy == 4096 && System.currentTimeMillis() - stepStartMillis < 15000L) {
                                tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - stepStartMillis > 15000L) {
                                tutorialStep++;
                            }
                            break;
                        case 29:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(143, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 30:
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 31:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(142, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 32:
                            updateFrame();
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                                    || System.currentTimeMillis() - stepStartMillis >= 15000L) {
                                if (System.currentTimeMillis() - stepStartMillis > 15000L) {
                                    tutorialStep++;
                                }
                                break;
                            }
                            tutorialStep += 2;
                            tutorialPanelDirty = true;
                            break;
                        case 33:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(144, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep--;
                            stepStartMillis = System.currentTimeMillis();
                            tutorialPanelDirty = true;
                            break;
                        case 34:
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(144, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            tutorialStep++;
                            tutorialPanelDirty = true;
                            break;
                        case 35:
                            updateFrame();
                            // This step ends as soon as no boost is running.
                            if (PlayerState.boostTimer <= 0) {
                                tutorialStep++;
                                tutorialPanelDirty = true;
                            }
                            break;
                        case 36:
                            tutorialStep++;
                            // tutorialPanelDirty is cleared here so the final panel is not drawn
                            // before its own timer check.
                            tutorialPanelDirty = false;
                            break;
                        case 37:
                            // After 10 s the final panel is redrawn on every tick instead of the
                            // race being simulated.
                            if (System.currentTimeMillis() - stepStartMillis > 10000L) {
                                tutorialPanelDirty = true;
                            } else {
                                updateFrame();
                            }
                            if (tutorialPanelDirty) {
                                renderTrack();
                                drawRaceHud();
                                drawInfoPanel(146, true);
                                tutorialPanelDirty = false;
                            }
                            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                                break;
                            }
                            if (!Assets.isSoundPlaying(0) && sfxEnabled) {
                                Assets.stopSound(0);
                                Assets.playSound(20, 0, 1);
                            }
                            // Leaving the final panel marks the race over and sends control to
                            // screen 47, which routes tutorial exits.
                            raceFinished = true;
                            isCareerEvent = false;
                            setScreen(47);
                            break;
                        default:
                            break;
                    }
                    break;
                case 60:
                    drawRaceOptions();
                    break;
                case 61:
                    if (confirmDialog(1)) {
                        // The second answer starts the tutorial through screen 41; the first saves
                        // and goes back to the screen that was shown before.
                        if (selection[1] == 1) {
                            isTutorial = true;
                            tutorialOffered = true;
                            setScreen(41);
                            break;
                        }
                        tutorialOffered = true;
                        saveState();
                        setScreen(previousScreen);
                    }
                    break;
                case 63:
                    {
                        setClipRect(0, 0, 240, 320);
                        drawMenu(true);
                        drawBox(Layout.dialogX, Layout.menuY + 20, Layout.dialogW, Layout.menuH - 30, 0, 0, 0, 0, 8974079, 30651, 8974079);
                        fonts[1].setPalette(0);
                        String text;
                        drawTextLines(text = wrapText(Assets.getText(253), 1, 135), 1, 120, Layout.menuY + 20 + (Layout.menuH - 30) / 2, Graphics.VCENTER | Graphics.HCENTER);
                        showLabels(null, Assets.getText(1));
                        needsRedraw = false;
                        // The overlay is repainted only on a tick after the list layer was marked
                        // dirty, one tick late.
                        if (backdropDirty) {
                            setClipRect(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 93, 240, 165);
                            fonts[0].setPalette(0);
                            drawTextId(174, 0, 3, 30, Graphics.VCENTER | Graphics.HCENTER);
                            backdropDirty = false;
                        }
                        if (dirtyFlags[1]) {
                            backdropDirty = true;
                        }
                        // Only a press of keys[18] leaves this message, back to the options list.
                        if (keyStates[18] < 0) {
                            if (sfxEnabled && !Assets.isSoundPlaying(0)) {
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
                    renderPartDetail(1);
                    break;
                case 67:
                    {
                        int textX = Layout.listX;
                        int textY = Layout.listY + 20;
                        if (justResumed || screenEntered) {
                            setClipRect(0, 0, 240, 320);
                            menuBackground.drawFrame(graphics, 0, 120, 120, 0);
                            menuBackground.drawFrame(graphics, 3, 120, 130, 0);
                            menuBackground.drawFrame(graphics, 1, 120, 10, 0);
                            menuBackground.drawFrame(graphics, 2, 120, 275, 0);
                            drawTitleBar(175, true);
                            fonts[1].currentPalette = 0;
                            drawStringAt(formatMoney(money), 1, 120, 298, Graphics.TOP | Graphics.HCENTER);
                            showLabels(Assets.getText(2), Assets.getText(1));
                            needsRedraw = false;
                            dirtyFlags[1] = true;
                        }
                        if (dirtyFlags[1]) {
                            drawBox(Layout.menuX, Layout.menuY, Layout.menuW, Layout.menuH, Layout.menuInnerX, Layout.menuInnerY, Layout.menuInnerW, Layout.menuInnerH, 0, 30651, 8974079);
                            graphics.setColor(16777215);
                            // The highlight bar moves by listSpacing for each selected index.
                            graphics.fillRect(Layout.listHighlightX, selection[1] * Layout.listSpacing + Layout.listHighlightY, Layout.listHighlightW, Layout.listHighlightH);
                            for (int item = 0; item < extrasMenuTextIds.length; item++) {
                                if (selection[1] == item) {
                                    fonts[1].setPalette(1);
                                } else {
                                    fonts[1].setPalette(0);
                                }
                                drawTextId(extrasMenuTextIds[item], 1, textX, textY + item * Layout.listSpacing, Graphics.VCENTER | Graphics.LEFT);
                            }
                            dirtyFlags[1] = false;
                        }
                        // Confirming an extras entry runs it and then switches the tutorial flag
                        // on.
                        if (handleKeyInput(1, extrasMenuTextIds.length, 11, 12, true)) {
                            // enterOption runs while isTutorial still has its old value; the
                            // flag is only set after it.
                            enterOption(selection[1]);
                            isTutorial = true;
                        }
                        // Back plays sound 0 when music is on and channel 0 is free, then returns
                        // to the previous menu.
                        if (keyStates[19] < 0) {
                            if (musicEnabled && !Assets.isSoundPlaying(0)) {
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

   /**
    * Returns the position of code in codes, or 0 when it is not listed; "FR" gives 1, "ES" and
    * "SP" give 3.
    */
   private static int languageIndex(String code) {
      String[] codes = new String[]{"EN", "FR", "GE", "SP", "IT", "BR", "PT", "TR", "RU", "PL", "SC"};
      if (code.equals("ES")) {
         code = "SP";
      }

      for(int i = 0; i < codes.length; ++i) {
         if (code.equals(codes[i])) {
            return i;
         }
      }

      return 0;
   }

   private static void drawPauseMenu() {
      if (needsRedraw) {
         if (justResumed || screenEntered || screenChanged) {
            screenEntered = true;
         }

         // A redraw request also sets dirtyFlags[0] so the block below repaints; both flags are
         // cleared once it has run.
         dirtyFlags[0] = true;
      }

      if (needsRedraw || dirtyFlags[0]) {
         if (justResumed || screenEntered) {
            AppFlags.renderTrack();
         }

         AppFlags.setClipRect(0, 0, 240, 320);
         fonts[0].setPalette(0);
         drawBox(30, 70, 180, 175, 0, 0, 0, 0, 8974079, 30651, 8974079);
         int y = AppFlags.drawTitle(5, 0, 2, 1);
         sprites[39].drawFrame(graphics, 24, 120, 85, 2);
         sprites[39].drawFrame(graphics, 24, 120, 220, 0);
         y += 21;
         fonts[1].setPalette(0);
         AppFlags.drawTextId(3, 1, 120, y - 45, Graphics.VCENTER | Graphics.HCENTER);
         fonts[1].setPalette(0);
         y += 6;
         int itemCount;
         if (AppFlags.hasSupportLink) {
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

      if (hasObjectives && !isTutorial) {
         int rowY = 255;

         // Two label rows at y 255 and 273, each with an icon chosen by whether that row's
         // objectiveStatus is -1.
         for(int i = 0; i < 2; ++i) {
            graphics.setColor(10158195);
            graphics.fillRect(5, rowY - 7, 230, 16);
            drawScrollingLine(objectiveTexts[i], 15, rowY, 195, 15, 0, 1);
            if (objectiveStatus[i] != -1) {
               raceHudSprite.drawFrame(graphics, 118, 222, rowY + 6, 0);
            } else {
               raceHudSprite.drawFrame(graphics, 117, 222, rowY + 6, 0);
            }

            rowY += 18;
         }
      }

      // Slot 1 keeps the selection from before this frame's input.
      selection[1] = selection[0];
      int length;
      if (hasSupportLink) {
         length = pauseMenuTextIds.length;
      } else {
         length = shortPauseMenuTextIds.length;
      }

      if (handleKeyInput(0, length, 11, 12, true)) {
         int choice = selection[0];
         // Without hasSupportLink the first entry is hidden, so the index is shifted by one to keep the
         // case numbers: selection 0 then means case 1.
         if (!hasSupportLink) {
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

   private static void drawRaceOptions() {
      if (needsRedraw) {
         if (justResumed || screenEntered || screenChanged) {
            screenEntered = true;
         }

         dirtyFlags[0] = true;
      }

      if (needsRedraw || dirtyFlags[0]) {
         AppFlags.renderTrack();
         if (justResumed || screenEntered) {
            AppFlags.renderTrack();
            if (screenId != 60) {
               AppFlags.drawRaceHud();
            }
         }

         drawBox(30, 70, 180, 175, 0, 0, 0, 0, 8974079, 30651, 8974079);
         AppFlags.setClipRect(0, 0, 240, 320);
         fonts[0].setPalette(0);
         int y = AppFlags.drawTitle(4, 0, 2, 1);
         y += 21;
         fonts[1].setPalette(0);
         AppFlags.drawTextId(7, 1, 120, y - 20, Graphics.VCENTER | Graphics.HCENTER);
         fonts[1].setPalette(0);
         y += 27;

         for(int item = 0; item < 4; ++item) {
            AppFlags.drawMenuItem(y, item);
            y += 27;
         }

         needsRedraw = false;
         dirtyFlags[0] = false;
      }

      if (hasObjectives && !isTutorial) {
         int rowY = 255;

         for(int i = 0; i < 2; ++i) {
            graphics.setColor(10158195);
            graphics.fillRect(5, rowY - 7, 230, 16);
            drawScrollingLine(objectiveTexts[i], 15, rowY, 195, 10, 0, 1);
            if (objectiveStatus[i] != -1) {
               raceHudSprite.drawFrame(graphics, 118, 222, rowY + 6, 0);
            } else {
               raceHudSprite.drawFrame(graphics, 117, 222, rowY + 6, 0);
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
         if (!sfxEnabled && !musicEnabled) {
            if (!sfxEnabled && !musicEnabled) {
               soundEnabled = true;
            }
         } else {
            soundEnabled = true;
         }
      } else if (selection[0] == 1) {
         dirtyFlags[0] = AppFlags.toggleOption(1);
         if (!sfxEnabled && !musicEnabled) {
            if (!sfxEnabled && !musicEnabled) {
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
      if (handleKeyInput(0, raceOptionsTextIds.length, 11, 12, true)) {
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

      // The main menu selection is reset to the entry that reaches case 2 there: index 2 with
      // hasSupportLink, index 1 without, since that menu adds one when it is off.
      if (keyStates[19] < 0 && !raceWon) {
         if (hasSupportLink) {
            selection[0] = 2;
            selection[1] = 2;
         } else {
            selection[0] = 1;
            selection[1] = 1;
         }

         setScreen(49);
         if (Assets.isSoundPlaying(0)) {
            Assets.stopSound(0);
         }

         if (!Assets.isSoundPlaying(0) && sfxEnabled) {
            Assets.playSound(9, 0, 1);
         }
      }

   }

   private static void drawMenuItem(int y, int index) {
      int[] textIds;
      if (hasSupportLink) {
         textIds = pauseMenuTextIds;
      } else {
         textIds = shortPauseMenuTextIds;
      }

      if (selection[0] == index) {
         sprites[39].drawFrame(graphics, 17, 120, y - 12, 0);
         fonts[1].setPalette(1);
      } else {
         fonts[1].setPalette(0);
      }

      // On the options screen, items 0..2 show an on/off state next to their label
      int stateTextId = -1;
      if (screenId == 60) {
         if (index == 0) {
            if (sfxEnabled) {
               stateTextId = 17;
            } else {
               stateTextId = 16;
            }
         }

         if (index == 1) {
            if (musicEnabled) {
               stateTextId = 17;
            } else {
               stateTextId = 16;
            }
         } else if (index == 2) {
            if (metricUnits) {
               stateTextId = 54;
            } else {
               stateTextId = 55;
            }
         }
      }

      // Items without a state, and every item off the options screen, draw their label alone.
      if (stateTextId == -1) {
         if (screenId == 60) {
            drawTextId(raceOptionsTextIds[index], 1, 120, y, Graphics.VCENTER | Graphics.HCENTER);
         } else {
            drawTextId(textIds[index], 1, 120, y, Graphics.VCENTER | Graphics.HCENTER);
         }
      } else if (screenId == 60) {
         drawStringAt(Assets.getText(raceOptionsTextIds[index]) + " " + Assets.getText(stateTextId), 1, 120, y, Graphics.VCENTER | Graphics.HCENTER);
      }

   }

   private static void applySoundVolume() {
      // Channel 0 volume is 100 or 0 depending on soundEnabled.
      Assets.setVolume(0, soundEnabled ? 100 : 0);
   }

   private static void shiftImagePixels(Image image, int[] pixels, int left, int targetWidth, int top, int anchor, int sourceWidth, int imageHeight) {
      image.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, imageHeight);
      // getRGB packs rows sourceWidth apart; moving row r by r * extra puts its start at r *
      // targetWidth, so pixels needs targetWidth * imageHeight entries. From width 10 to 12, row 2
      // starts at 20 and moves to 24.
      int extra = targetWidth - sourceWidth;
      int shift = extra * imageHeight;
      if (shift != 0) {
         // Spread the rows out from the bottom up so each row starts at row * targetWidth
         for(int row = imageHeight - 1; row >= 0; --row) {
            shift -= extra;
            int rowStart = row * sourceWidth;

            // Right to left, each pixel read before its place is cleared: a row can move right by
            // less than its width (row 0 not at all), so it overlaps its own old place.
            for(int col = sourceWidth - 1; col >= 0; --col) {
               int pixel = pixels[rowStart + col];
               pixels[rowStart + col] = 0;
               pixels[rowStart + shift + col] = pixel;
            }
         }

      }
   }

   private static void playNextMusicTrack() {
      try {
         if (soundStarted || Assets.isSoundPlaying(0) || raceFinished) {
            return;
         }

         int pick;
         // A new set of five is drawn only after the last stored track has played; otherwise the
         // next stored track plays.
         if (playlistIndex == musicPlaylist.length - 1) {
            // Draw a new sequence of five tracks without repeating a neighbour
            do {
               pick = Assets.random(3, 8);
            } while(pick == musicPlaylist[4]);

            musicPlaylist[0] = pick;

            do {
               pick = Assets.random(3, 8);
            } while(pick == musicPlaylist[0]);

            musicPlaylist[1] = pick;

            do {
               pick = Assets.random(3, 8);
            } while(pick == musicPlaylist[1] || pick == musicPlaylist[0]);

            musicPlaylist[2] = pick;

            do {
               pick = Assets.random(3, 8);
            } while(pick == musicPlaylist[2] || pick == musicPlaylist[1] || pick == musicPlaylist[0]);

            musicPlaylist[3] = pick;

            // Each pick differs from all earlier ones, so the five tracks are distinct and the
            // first also differs from the previous set's last. Assets.random must yield at least
            // five values here or this loop never ends.
            do {
               pick = Assets.random(3, 8);
            } while(pick == musicPlaylist[3] || pick == musicPlaylist[2] || pick == musicPlaylist[1] || pick == musicPlaylist[0]);

            musicPlaylist[4] = pick;
            playlistIndex = 0;
         } else {
            ++playlistIndex;
         }

         // This is set even when music is off, so no further track is chosen until soundStarted is
         // cleared.
         soundStarted = true;
         if (musicEnabled) {
            Assets.playSound(musicPlaylist[playlistIndex], 0, 1);
         }
      } catch (java.lang.Exception e) {
      }

   }

   private static void applyRaceResult() {
      // From racePlace 3 on, earningsRows[0][1] keeps the value it already held.
      if (racePlace < 3) {
         earningsRows[0][1] = placePrizes[gameMode][racePlace];
      }

      // raceEarnings grows by earningsRows[0][1] on each call and money adds the running
      // raceEarnings: from 0 with 5 twice, raceEarnings goes 5 then 10 and money 5 then 15.
      raceEarnings += earningsRows[0][1];
      money += raceEarnings;
      if (raceWon) {
         unlockEntryIndex = 0;
         if (useEventRecords) {
            unlockPageIndex = 1;
            AppFlags.activateThresholdCells();
         } else {
            unlockPageIndex = 0;
            short added = -1;
            int level = currentLevel;
            short[] cells;
            // A null list adds nothing. Each listed cell whose first slot is 0 gets slots 0 to 2
            // set to 1 and is queued on queue 0, so a later call skips it.
            if ((cells = cityUnlockLists[level]) != null) {
               for(int i = 0; i < cells.length; ++i) {
                  short cell = cells[i];
                  if (eventStates[cell][0] == 0) {
                     for(int slot = 0; slot < 3; ++slot) {
                        eventStates[cell][slot] = 1;
                     }

                     AppFlags.queueUnlockNotice(0, cell);
                     added = cell;
                  }
               }
            }

            // This is set on every pass through this branch, even when no cell was added.
            eventStates[0][0] = 2;
            short lastAdded = added;
         }
      }
   }

   static void applyEventBonus() {
      // Event codes other than 0, 2, 3, 4 and 5 leave everything unchanged.
      if (raceConfig[4] == 3) {
         AppFlags.boostTrail = 4096;
         boostEnergy = 4096;
      } else {
         if (raceConfig[4] == 2) {
            --AppFlags.raceEarnings;
            --AppFlags.rewardStats[14];
            ++AppFlags.rewardStats[15];
            return;
         }

         if (raceConfig[4] == 4) {
            // The tier is only raised; a tier of 2 or more is kept and cameraPullback is left
            // alone.
            if (player.tier < 2) {
               player.tier = 2;
               AppFlags.cameraPullback = 100;
            }

            return;
         }

         if (raceConfig[4] == 5) {
            // A quarter is removed, rounded down by the shift: 100 becomes 75.
            player.weight -= player.weight >> 2;
            return;
         }

         if (raceConfig[4] == 0) {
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
      for(int row = 0; row < eventStates.length; ++row) {
         for(int col = 0; col < eventStates[row].length; ++col) {
            if (eventStates[row][col] == 1) {
               return row;
            }
         }
      }

      // 6 means no row holds a 1.
      return 6;
   }

   private static int findFlaggedColumn(int row) {
      for(int col = 0; col < eventStates[row].length; ++col) {
         if (eventStates[row][col] == 1) {
            return col;
         }

         // Once column 0 is not 1, a nonzero column 5 is returned before any later column is
         // checked, so rows need at least six entries.
         if (eventStates[row][5] != 0) {
            return 5;
         }
      }

      // 0 is returned both when nothing is flagged and when column 0 holds the flag.
      return 0;
   }

   private static boolean hasAnyFlagged() {
      for(int row = 0; row < eventStates.length; ++row) {
         // Only column 1 is tested, for any nonzero value.
         if (eventStates[row][1] != 0) {
            return true;
         }
      }

      return false;
   }

   private static void activateThresholdCells() {
      // The row count is fixed at seven, so eventUnlockPoints and eventStates need at least seven rows.
      for(int row = 0; row < 7; ++row) {
         for(int col = 0; col < eventUnlockPoints[row].length; ++col) {
            // A cell turns on once careerPoints reaches its threshold and only while it is still 0,
            // so each cell is queued at most once.
            if (careerPoints >= eventUnlockPoints[row][col] && eventStates[row][col] == 0) {
               eventStates[row][col] = 1;
               // The cell index is row * 6 + col, six cells per row in the second cell table.
               // Field 7's lowest set bit (modeIndex) and field 2 (map) give the coordinates passed to unlockChallenge.
               int modeIndex = lowestSetBit(getCellData(col + row * 6, 7));
               int map = getCellData(row * 6 + col, 2);
               // map goes in bits 16 and up, modeIndex in bits 8 to 15 and row in bits 0 to 7, so modeIndex
               // and row must stay below 256. map 2, modeIndex 3, row 1 gives 131841.
               AppFlags.queueUnlockNotice(1, (map << 16) + (modeIndex << 8) + row);
               AppFlags.unlockChallenge(map, modeIndex);
               unlockPageIndex = 1;
            }
         }
      }

   }

   private static void unlockChallenge(int row, int col) {
      challengeStates[row][col] = 2;
   }

   private static void updateLevelIndex() {
      scoreLevel = AppFlags.findLevelForScore(levelPoints);
   }

   private static int findLevelForScore(int score) {
      // The result is the first i from 1 to 29 whose threshold exceeds score, else 30; a score
      // below levelUpPoints[1] gives 1, and levelUpPoints[0] is never read.
      int level = 30;

      for(int i = 1; i < 30; ++i) {
         if (score < levelUpPoints[i]) {
            level = i;
            break;
         }
      }

      return level;
   }

   private static void queueUnlockNotice(int queue, int value) {
      // Queues are made on first use: five queues of ten slots each, -1 marking a free slot, so
      // queue must be 0 to 4.
      if (unlockPages == null) {
         unlockPages = new int[5][];
      }

      if (unlockPages[queue] == null) {
         unlockPages[queue] = new int[10];

         for(int i = 0; i < unlockPages[queue].length; ++i) {
            unlockPages[queue][i] = -1;
         }
      }

      // When all ten slots are taken the value is dropped without notice, and a value of -1 would
      // read as a free slot.
      for(int i = 0; i < unlockPages[queue].length; ++i) {
         if (unlockPages[queue][i] == -1) {
            unlockPages[queue][i] = value;
            break;
         }
      }

   }

   private static void loadStageTables() {
      try {
         Assets.openPack("/8");
      } catch (java.lang.Exception e) {
      }

      int i = 0;

      try {
         Assets.selectEntry(0);
      } catch (java.lang.Exception e) {
      }

      // Each cellData2 entry is four values, a 16-bit one followed by three signed bytes; cellIndices use six and
      // cellOffsets three per entry, each led by a 16-bit value.
      cellData2 = new short[AppFlags.readInt() << 2];

      for(i = 0; i < cellData2.length; ++i) {
         if (i % 4 == 0) {
            cellData2[i] = (short)AppFlags.readShort();
         } else {
            cellData2[i] = (short)AppFlags.readSignedByte();
         }
      }

      cellIndices = new short[AppFlags.readInt() * 6];

      for(i = 0; i < cellIndices.length; ++i) {
         if (i % 6 == 0) {
            cellIndices[i] = (short)AppFlags.readShort();
         } else {
            cellIndices[i] = (short)AppFlags.readSignedByte();
         }
      }

      cellOffsets = new short[AppFlags.readInt() * 3];

      for(i = 0; i < cellOffsets.length; ++i) {
         if (i % 3 == 0) {
            cellOffsets[i] = (short)AppFlags.readShort();
         } else {
            cellOffsets[i] = (short)AppFlags.readSignedByte();
         }
      }

      // Both cell tables hold 22 values per entry, and the count read first sets how many entries
      // follow.
      cityRecords = new short[AppFlags.readInt() * 22];
      cityUnlockLists = new short[cityRecords.length / 22][];
      cityScripts = new short[cityRecords.length / 22][5][];
      AppFlags.readCellTables(cityRecords.length / 22, cityRecords, cityUnlockLists, cityScripts);
      eventRecords = new short[AppFlags.readInt() * 22];
      eventLists = new short[eventRecords.length / 22][];
      eventScripts = new short[eventRecords.length / 22][5][];
      AppFlags.readCellTables(eventRecords.length / 22, eventRecords, eventLists, eventScripts);

      try {
         Assets.closePack();
      } catch (java.lang.Exception e) {
      }

   }

   private static void readCellTables(int count, short[] records, short[][] unlockLists, short[][][] scripts) {
      for(int entry = 0; entry < count; ++entry) {
         int field;
         // Fields 0, 7, 9, 11 and 12..21 are 16-bit values, the others signed bytes
         for(field = 0; field < 22; ++field) {
            if (field % 22 != 0 && field % 22 != 7 && field % 22 != 9 && field % 22 != 11 && field % 22 < 12) {
               records[field + entry * 22] = (short)AppFlags.readSignedByte();
            } else {
               records[field + entry * 22] = (short)AppFlags.readShort();
            }
         }

         // A list or script length of 0 or less leaves that slot null.
         int listLength;
         if ((listLength = AppFlags.readInt()) > 0) {
            unlockLists[entry] = new short[listLength];

            for(int i = 0; i < listLength; ++i) {
               unlockLists[entry][i] = (short)AppFlags.readShort();
            }
         }

         for(int script = 0; script < 5; ++script) {
            int scriptLength;
            if ((scriptLength = AppFlags.readInt()) > 0) {
               scripts[entry][script] = new short[scriptLength];
            }

            for(int i = 0; i < scriptLength; ++i) {
               scripts[entry][script][i] = (short)AppFlags.readShort();
            }
         }
      }

   }

   private static int getCellData(int index, int field) {
      return eventRecords[index * 22 + field];
   }

   private static void loadStage(int level, int scriptIndex, boolean reload) {
      int source = 1;
      short[] script;
      if (source == 0) {
         script = cityScripts[level][scriptIndex];
      } else {
         // The second table is always used, six cells per level: level 2 with currentEvent 3 is
         // eventRecord 15.
         int eventRecord = level * 6 + currentEvent;
         script = eventScripts[eventRecord][scriptIndex];
      }

      currentScript = script;
      // Playback of the chosen script restarts from the beginning with no deadline.
      scriptPos = 0;
      lastScreen = 0;
      scriptDone = false;
      deadline = -1L;
      attractMode2 = false;
      if (!challengeMode) {
         hasObjectives = true;
      } else {
         hasObjectives = false;
      }

      if (!challengeMode) {
         gameMode = lowestSetBit(readStageValue(level, currentEvent, 7, true));
      }

      raceGoals[0] = readStageValue(level, currentEvent, 12, true);
      raceGoals[1] = readStageValue(level, currentEvent, 13, true);
      raceGoals[2] = readStageValue(level, currentEvent, 14, true);
      raceGoals[3] = readStageValue(level, currentEvent, 15, true);
      // Modes 2 and 4 multiply all four values by 1000.
      if (gameMode == 4 || gameMode == 2) {
         raceGoals[0] *= 1000;
         raceGoals[1] *= 1000;
         raceGoals[2] *= 1000;
      }

      if (gameMode == 4 || gameMode == 2) {
         raceGoals[3] *= 1000;
      }

      // With challengeMode set, opponentCount and lapCount come from row currentEvent of challengeRaceSetup
      // instead of the stage data.
      if (!challengeMode) {
         opponentCount = readStageValue(level, currentEvent, 10, true);
      } else {
         opponentCount = challengeRaceSetup[currentEvent][0];
      }

      // Field 8 is the track ("/2" entry) to race on; a challenge races on its map's track.
      raceTrack = challengeMode ? challengeMap : readStageValue(level, currentEvent, 8, true);
      if (!challengeMode) {
         lapCount = readStageValue(level, currentEvent, 4, true);
      } else {
         lapCount = challengeRaceSetup[currentEvent][1];
      }

      if (isCareerEvent) {
         stageMapIndex = readStageValue(level, currentEvent, 2, true);
      }

      // The tutorial and mode 2 force lapCount 100 over either source.
      if (isTutorial || gameMode == 2) {
         lapCount = 100;
      }

   }

   private static void setCellIndex(int level, int event, boolean useSecondTable) {
      if (!useSecondTable) {
         recordIndex = level;
         return;
      }

      // The second table packs six cells per level, as in readStageValue and getCellData.
      recordIndex = level * 6 + event;
   }

   private static int readStageValue(int level, int event, int field, boolean useSecondTable) {
      // Only this path records recordIndex.
      if (!useSecondTable) {
         recordIndex = level;
         return cityRecords[level * 22 + field];
      }

      return getCellData(level * 6 + event, field);
   }

   private static void setBonusLevel(int eventIndex) {
      if (eventIndex < 6) {
         useEventRecords = true;
      } else {
         useEventRecords = false;
      }

   }

   private static boolean checkStageEnd() {
      // A stage with no frames counts as already ended.
      if (currentScript == null) {
         return true;
      } else {
         // Key 19 ends the stage at once and asks for a full redraw.
         if (keyStates[19] < 0) {
            deadline = -1L;
            scriptDone = true;
            needsRedraw = true;
            return true;
         } else {
            return scriptDone;
         }
      }
   }

   private static boolean checkHintAdvance() {
      if (currentScript == null) {
         return false;
      } else {
         if (keyStates[19] < 0 || keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0 || keyStates[18] < 0) {
            clearBackground = true;
            textScrollDelay = 0;
            textScrollOffset = 0;
            // The value at scriptPos counts the entries after it: with scriptPos 0, a value of 3
            // and four frames, 0 + 3 + 1 = 4 exceeds the last index 3 and the stage finishes.
            if (scriptPos + currentScript[scriptPos] + 1 > currentScript.length - 1) {
               scriptDone = true;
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
         // speedLines needs at least five rows of two entries each.
         speedLines[i][0] = Assets.random(0, 2048);
         speedLines[i][1] = Assets.random(0, 50);
      }

   }

    /** Sets the clip rectangle before drawing into a panel. */
    static void setClipRect(int x, int y, int w, int h) {
        Sprite.setClip(graphics, x, y, w, h);
    }

    /** Screen shake: moves the drawing origin to (x, y). */
    static void panView(int x, int y) {
        cameraShiftX = x;
        cameraShiftY = y;
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    /** Resets the clip to the whole screen, shifted with the shake. */
    static void resetClip() {
        Sprite.setClip(graphics, -cameraShiftX, -cameraShiftY, 240, 320);
    }

    /** Cancels the screen shake. */
    static void resetView() {
        shakeTimer = 0;
        panView(0, 0);
    }

    /** Draws the race earnings on the HUD. */
    static void drawScore(int value) {
        fonts[0].setPalette(2);
        drawStringAt(formatMoney(value), 0, 236, 42, Graphics.TOP | Graphics.RIGHT);
    }

    /** Index of the lowest set bit of v, 0 when v is 0. */
    static int lowestSetBit(int v) {
        for (int i = 0; i < 32; i++) {
            if ((v & (1 << i)) != 0) {
                return i;
            }
        }
        return 0;
    }

    /** Wraps any throwable as an unchecked one, so tick() needs no throws clause. */
    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * Race loader (screen 46): one step per call, true once done. Creates the cars and the band
     * arrays, loads the track ("/2"), the player's car record ("/6"), the race sprites ("/5"),
     * builds the road row images, loads the race sounds ("/7") and ends with resetGame().
     */
    static boolean advanceLoad() {
        System.gc();
        switch (loadStep) {
            case 0: {
                player = new PlayerState(0);
                aiCar = new PlayerState(1);
                chaserCar = new PlayerState(1);
                enemyEntity = new PlayerState(3);
                bossEntity = new PlayerState(4);
                pickups = new PlayerState[] {new PlayerState(2), new PlayerState(2)};
                int n = 5 + pickups.length;
                bandEntities = new PlayerState[6][n];
                bucketEntries = new PlayerState[6][n];
                bandEntityCounts = new short[6];
                bucketCounts = new short[6];
                projSegment = new int[6];
                projStepX = new int[6];
                projStepDepth = new int[6];
                projStepY = new int[6];
                clipBottom = new int[6];
                projX = new int[7];
                projWorldDepth = new int[7];
                projWorldY = new int[7];
                projScales = new int[7];
                clipLeft = new int[7];
                clipWidth = new int[7];
                projScreenX = new int[7];
                projScreenY = new int[7];
                projScreenWidth = new int[7];
                eventTypes = new int[1];
                eventTimers = new int[1];
                eventDone = new boolean[1];
                // The event's two objective texts, from the menus' table (as screen 28 shows them).
                loadObjectiveLabels();
                // The race's own text table: entry 1 of "/3" (entry 0 holds the menus' texts).
                Assets.openPack("/3");
                Assets.loadTextLanguage(1, languageSetting);
                Assets.closePack();
                break;
            }
            case 3: {
                // The track loadStage or screen 41 chose (the tutorial: track 0) and block
                // (= event column), else block 0 of it, else track 0.
                int track = isTutorial ? 0 : raceTrack;
                int block = fromMainMenu ? currentEvent : raceConfig[2];
                if (!loadTrack(track, block) && !loadTrack(track, 0)) {
                    loadTrack(0, 0);
                }
                break;
            }
            case 6:
                // Record = carTable column 0; applyEventBonus inside changes player.
                loadCarRecord(carTable[raceConfig[0]][0], player);
                Assets.closePack();
                break;
            case 9: {
                // Race sprites from "/5": HUD sheets 23 and 24, race HUD 41, backdrop 43.
                Assets.openPack("/5");
                int carSprite = carTable[raceConfig[0]][2];
                if (sprites[carSprite] == null) {
                    sprites[carSprite] = raceSprite(carSprite);
                }
                sprites[23] = raceSprite(23);
                sprites[24] = raceSprite(24);
                raceHudSprite = raceSprite(41);
                backdropSprite = raceSprite(43);
                break;
            }
            case 12:
                // Roadside sheets named by the track; still from "/5".
                if (signSprites != null) {
                    for (int i = 0; i < signSprites.length; i++) {
                        if (signSprites[i] != null && signSprites[i][0] < sprites.length && sprites[signSprites[i][0]] == null) {
                            sprites[signSprites[i][0]] = raceSprite(signSprites[i][0]);
                        }
                    }
                }
                Assets.closePack();
                break;
            case 15:
                // Pre-scaled roadside images scaledImages[13 + i]; a sheet that could not be scaled
                // gets one blank image so drawScaledImage never meets null.
                try {
                    buildRoadsideImages(true);
                } catch (Throwable t) {
                }
                if (signSprites != null) {
                    for (int i = 0; i < signSprites.length && i + 13 < scaledImages.length; i++) {
                        if (scaledImages[i + 13] == null) {
                            scaledImages[i + 13] = new Image[] {Image.createRGBImage(new int[1], 1, 1, true)};
                            scaledOffsets[i + 13] = new byte[2];
                        }
                    }
                }
                break;
            case 18: {
                // Road rows for renderTrack: image k serves spans of 22 + 8k .. 29 + 8k pixels:
                // asphalt with white edges and lane lines; roadLaneWidths = one lane in pixels.
                roadRowImages = new Image[74];
                roadLaneWidths = new short[74];
                int lanes = Math.max(laneCount, 1);
                for (int k = 0; k < 74; k++) {
                    int w = 26 + 8 * k;
                    int[] px = new int[w * 2];
                    int edge = w / 40 + 1;
                    for (int x = 0; x < w; x++) {
                        int c = x < edge || x >= w - edge ? 0xffe8e8e8 : 0xff5a5a5a;
                        for (int l = 1; l < lanes; l++) {
                            if (x == w * l / lanes) {
                                c = 0xffc8c8c8;
                            }
                        }
                        px[x] = c;
                        px[x + w] = c;
                    }
                    roadRowImages[k] = Image.createRGBImage(px, w, 2, false);
                    roadLaneWidths[k] = (short) (w / lanes);
                }
                break;
            }
            case 21: {
                // Race sounds: results 1, 2, playlist 3..7, countdown 10, 11, 15, crash 26, and
                // the effects releaseMenuAssets released (8, 9, 18, 20, 21).
                int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 18, 20, 21, 26};
                Assets.openPack("/7");
                for (int i = 0; i < ids.length; i++) {
                    Assets.loadSound(ids[i]);
                }
                Assets.closePack();
                break;
            }
            case 27:
                resetGame();
                break;
            case 28:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    // Loads track id with segmentDecor entry `block`; true when the whole entry was read.
    private static boolean loadTrack(int id, int block) {
        segmentCount = 0;
        segmentDecor = null;
        cameraYTable = null;
        loadLevel(id, block);
        Assets.closePack();
        return segmentCount > 0 && cameraYTable != null && segmentDecor != null && segmentDecor.length >= segmentCount;
    }

    // A sprite block of the open pack, or a blank sprite when it cannot be read.
    private static Sprite raceSprite(int id) {
        try {
            return createSprite(id, false, 0, -1);
        } catch (Throwable t) {
            return new Sprite();
        }
    }

    /** Race teardown (screen 47): drops the race sprites, images and race-only sounds. */
    static void unloadLevel() {
        int carSprite = carTable[raceConfig[0]][2];
        if (signSprites != null) {
            for (int i = 0; i < signSprites.length; i++) {
                if (signSprites[i] != null && signSprites[i][0] < sprites.length && signSprites[i][0] != carSprite && signSprites[i][0] != 39) {
                    sprites[signSprites[i][0]] = null;
                }
            }
        }
        sprites[23] = null;
        sprites[24] = null;
        raceHudSprite = null;
        backdropSprite = null;
        scaledImages = null;
        scaledOffsets = null;
        roadRowImages = null;
        roadLaneWidths = null;
        int[] ids = {3, 4, 5, 6, 7, 10, 11, 15, 26};
        for (int i = 0; i < ids.length; i++) {
            Assets.unloadSound(ids[i]);
        }
        System.gc();
    }
}
