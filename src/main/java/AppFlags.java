import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas subclass that also serves as a Runnable. Every field is static, so all instances share
 * one copy of this state, and it lasts as long as the class stays loaded.
 */
public final class AppFlags extends Canvas implements Runnable {
    /**
     * Arrays declared here without an initializer stay null until assigned. Indexing one earlier
     * throws NullPointerException.
     */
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
    private static int[] listValues;
    private static int[] listOffsets;
    private static int[] listCounts;
    private static int[] listWidths;
    private static int[] listHeights;
    private static int[] listColors;
    private static int[][] tableRows;
    private static int[] rowValues;
    private static int[][] gridRows;
    private static int[] gridValues;
    /**
     * Blank static final. The language requires exactly one assignment in a static initializer.
     * The reference can never change afterwards, but the array's elements stay writable.
     */
    static final int[][] constantTable;
    private static int[][] layoutTable;
    private static int[][] positionTable;
    private static int[][] sizeTable;
    private static int chosenStage;
    private static int[][][] frameData;
    /**
     * Same rule as constantTable: assigned once during class initialization, with contents still
     * writable.
     */
    static final int[][] offsetTable;
    private static int chosenRound;
    /**
     * Same rule: assigned once during class initialization, with contents still writable.
     */
    static final int[][] valueTable;
    /**
     * Blank static final int. It must be assigned exactly once in a static initializer, and any
     * later assignment is a compile error.
     */
    static final int maxLevel;
    private static int[] indexList;
    private static int[] delays;
    private static boolean showingResult;
    private static boolean buyingMode;
    private static boolean hasSaveData;
    private static int[] leftX;
    /**
     * Package-private and static, so any class in the package can read or replace it. It is null
     * until assigned.
     */
    static Graphics graphics;
    private static long lastFrameTime;
    /**
     * Elements are signed bytes, so a stored value above 127 reads back negative unless masked
     * with 0xFF.
     */
    static byte[] keyStates;
    private static byte[] fadeLevels;
    static boolean paused;
    private static long elapsedTicks;
    private static boolean running;
    static int frameCounter;
    static int frameDelta;
    private static long elapsedTime;
    private static long startTime;
    private static boolean redrawPending;
    static int screenId;
    private static int currentState;
    private static int cursorY;
    private static int menuOffset;
    /**
     * Signed byte, so only values from -128 to 127 fit. Assigning a larger int needs a cast, and
     * the cast keeps only the low eight bits: 200 becomes -56.
     */
    private static byte phase;
    static boolean needsRedraw;
    private static boolean justShown;
    private static boolean busy;
    private static boolean cardFlipped;
    private static boolean dirty;
    private static int timeStep;
    private static boolean dirty2;
    private static boolean soundStarted;
    private static boolean confirmed2;
    private static boolean backtracked;
    static boolean cancelled;
    private static int levelIndex;
    private static int layoutW;
    private static int introProgress;
    private static Image spriteSheet;
    private static Sprite hud;
    private static Sprite hudSprite;
    private static Sprite[] animations;
    private static byte[] saveData;
    private static boolean initialized;
    private static int[] selection;
    private static boolean fullScreen;
    private static boolean needsRefresh;
    private static boolean debugMode;
    private static boolean[] dirtyFlags;
    private static int[] historyStack;
    private static int currentIndex;
    private static int currentNode;
    static byte[] playerState;
    static int gameMode;
    private static int[] cardPositions;
    static boolean soundOn;
    private static boolean fadeActive;
    private static byte dataByteA;
    private static byte dataByteB;
    private static byte dataByteC;
    /**
     * Signed byte, like phase. It is package-private, so other classes in the package may write it
     * directly.
     */
    static byte difficulty;
    private static byte bonusFlag;
    private static byte difficulty2;
    static boolean paused2;
    private static int[] hitCounts;
    private static String statusText;
    private static String statusText2;
    private static int lapNumber;
    static int lineCount2;
    private static int scrollOffset;
    private static boolean fromReplay;
    private static int cursorBank;
    private static int cursorRow;
    private static int[] cursorPositions;
    private static int[] slotCount;
    private static byte[] hpValues2;
    private static int[][] partIds;
    private static byte[][] textTable;
    private static byte[][][] animFrames;
    private static byte[] dataHeader;
    private static int[] leftColumn;
    private static int[] counters;
    private static byte[][] cellState;
    private static byte[] flags;
    private static byte[][] cellTimer;
    private static int[][] costTable;
    private static int[][] boostTable;
    private static byte[] frameGroup;
    private static short[][] cardDurations;
    private static int[] rowWidths;
    private static byte cursor;
    private static int firstVisible;
    private static int visibleCount;
    private static boolean dialogOpen;
    private static boolean dialogDone;
    private static int[] durations;
    private static boolean gameOver;
    private static boolean soundEnabled;
    static boolean autoSave;
    private static boolean musicEnabled;
    static boolean isBoss;
    private static int cursorX;
    private static int levelIndex2;
    private static int cursorY2;
    private static int[] levelScores;
    private static byte[][] cardRows2;
    private static byte[][][] bestRecords;
    private static byte[] axisDirection;
    private static byte activePlayer;
    private static int hintTimer;
    private static int[][] bestScores;
    private static int totalScore;
    private static int animPhase;
    private static int carX;
    private static int carY;
    private static int carZ;
    private static int bestScore;
    static int baseSpeed;
    static int energyRate;
    private static int bonusTicks;
    private static int animSpeed;
    private static int fuel;
    /**
     * Held as a long. An int counting milliseconds would wrap past 2,147,483,647, which is about
     * 24.8 days.
     */
    private static long elapsedMillis;
    static int eventFlags;
    private static int attackPower;
    private static int defensePower;
    static int hudHeight;
    private static int moveRange;
    private static int cameraAngle;
    private static int bannerY;
    static boolean hasWon;
    static Sprite[] sprites;
    private static int[] gradientBuf;
    private static byte[][] tileData;
    private static Image[][] imageFrames;
    private static int bannerX;
    private static int[] eventTypes;
    private static int[] eventTimers;
    private static boolean[] eventDone;
    private static int brakeTimer;
    private static int flashTimer;
    private static int fadeTimer;
    static int introTimer;
    static Sprite[] buttonSprites;
    static Sprite cursorSprite;
    private static int attemptCount;
    private static int levelStays;
    private static int blinkTimer;
    private static boolean isConfirming;
    private static short[] decodeTable;
    private static short[][] decodeRanges;
    private static byte[] introBytes;
    private static String[] labels;
    private static Sprite resultSprite;
    private static int loadState;
    private static int cursorIndex;
    static int camY;
    private static int cameraY;
    static int cameraOffset2;
    private static int cameraAngle2;
    private static int cameraOffset;
    private static int playerSegment;
    private static int cameraLift;
    private static int cameraPitch;
    private static int resetCounter;
    private static int horizonShift;
    static int horizonX;
    static int baseOffset;
    static int tiltTimer;
    static int horizon;
    private static int currentLevel;
    private static int pendingRewards;
    private static boolean raceOver;
    private static int[] lapFlags;
    private static int[] bandBuffer;
    private static Image bandImage;
    private static Sprite hud2;
    private static int menuBaseX;
    private static int menuX;
    private static int hudY;
    private static int menuBaseY;
    private static int hudTop;
    private static int depthScaleX;
    private static int depthScaleY;
    private static int horizonShift2;
    private static int colorA;
    private static int colorB;
    private static int colorC;
    private static int colorD;
    private static int fogStart;
    private static Image[] frameImages;
    private static int colorE;
    private static int colorF;
    static int roadWidth;
    static int height;
    private static int colorG;
    private static int colorH;
    private static int backgroundColor;
    private static int colorJ;
    /**
     * Signed byte used as a bit set. Mask with 0xFF before a right shift or an unsigned
     * comparison, because the top bit otherwise sign-extends: 0x80 widens to -128.
     */
    static byte flagBits;
    private static short[] frameWidths;
    static int halfWidth;
    static int halfOffset;
    private static int flagCount;
    static int flagMask;
    static int mapWidth;
    static int[] angleX;
    static int[] angleY;
    static byte[] segmentFlags;
    static int defaultLayer;
    static boolean hasFlag;
    private static int layerCount;
    private static byte[] laneData;
    private static short[][][] trackCells;
    static short[][] colliders;
    private static int regionCount;
    private static int[] lengthDeltas;
    private static int[][] laneColorIndex;
    private static byte[] mapBytes;
    static short[][] enemyPos;
    static short[][] itemPos;
    static int[] ids;
    static int[] extras;
    private static int shapeCount;
    static byte[] shapeKinds;
    static short[] hitBoxes;
    static short[] angleTable;
    static byte[] cellFlags;
    private static int[] hpValues;
    static int[] projX;
    static int[] damageValues;
    static int[] projWorldY;
    static int[] cooldowns;
    static int[] costValues;
    static int[] levelValues2;
    private static int[] posXs;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] attackTimers;
    private static Entity[][] objectsA;
    private static short[] bucketCounts;
    private static Entity[][] bucketEntries;
    private static int clipHeight;
    private static int[] projScreenX;
    private static int[] frameIndexes;
    private static int[] projScreenHeight;
    private static int stepValue;
    private static int stepCount;
    private static int stepIndex;
    private static int stepOffset;
    private static int entryCount;
    private static int[] palette;
    private static short[] paletteA;
    private static short[] paletteB;
    private static int drawLeft;
    private static int drawTop;
    private static int drawRight;
    private static int drawBottom;
    private static int drawWidth;
    private static int drawHeight;
    private static int drawCenterX;
    private static int drawCenterY;
    private static int drawStepX;
    private static int drawStepY;
    private static int[] offsetXTable;
    private static int[] offsetYTable;
    private static int[] offsetZTable;
    private static int towerSlot;
    private static int towerType;
    private static int enemySlot;
    static Entity player;
    static Entity enemyEntity;
    static Entity chaserCar;
    static int lookAhead;
    static Entity aiCar;
    static Entity bossEntity;
    static Entity[] cursorEntities;
    static int raceIndex;
    static int raceTime;
    private static boolean hasPlayer;
    private static boolean hardMode;
    private static boolean hasTimer;
    private static int textScrollX;
    private static int textScrollY;
    private static String helpText;
    private static int messageLength;
    static int[] spriteStates;
    private static boolean isInputLocked;
    private static int introStep;
    private static int bonusCount;
    private static boolean isJumping;
    private static int sequenceTotal;
    private static int nextSpawnTimer;
    static boolean crashed;
    private static int cameraX;
    private static int bonusTimer;
    static int checkpointCount;
    private static int bonusCount2;
    private static boolean finalPhase;
    private static int[][] gridCells;
    private static int bonusCount3;
    private static int sequenceIndex;
    private static boolean cycleFlip;
    private static int bonusIndex;
    static int animFlags;
    static boolean hasSaved;
    private static boolean flashPending;
    private static int lastKey;
    private static boolean clearBackground;
    private static boolean gameOver2;
    private static boolean assetsLoaded;
    static boolean isDemo;
    private static boolean ammoEmpty;
    static int comboCount;
    private static boolean debugMode2;
    private static long stepStartMillis;
    private static boolean attractMode;
    private static int stepCounter;
    private static String messageText;
    static int[] lineOffsets;
    private static int[] statTotals;
    private static int hitCountA;
    private static int hitCountB;
    private static int lineCount;
    private static int fadeOffset;
    private static boolean soundPlaying;
    /**
     * Blank static final array. It must be assigned exactly once during class initialization, and
     * its element values remain writable.
     */
    static final int[] sizes;
    private static int previousSpeed;
    private static int idleTimer;
    private static int comboTimer;
    private static int[] keyMap;
    /**
     * Public static, so code outside the package can change it at any time without going through
     * this class.
     */
    public static int highlight;
    private static boolean[] visited;
    private static int shakeTimer;
    private static int shakeDirection;
    private static int cameraShiftX;
    private static int cameraShiftY;
    /**
     * Public static, like highlight. Any class can change it.
     */
    public static int displayTimer;
    private static int altColorIndex;
    private static int[] mountainPoints;
    private static int[][] mountainSets;
    private static int routeIndex;
    private static int routeStep;
    private static boolean clearBackground2;
    private static byte[] saveData2;
    private static String labelText;
    private static int slideOffset;
    private static boolean dirtyFlag;
    private static boolean actionDone;
    private static int[] hoverTimers;
    private static int selectedRow;
    private static boolean flagBool;
    private static boolean musicMuted;
    private static int pendingInputs;
    private static byte[] controlSet;
    private static boolean headerDirty;
    private static boolean confirmed;
    private static int labelIndex;
    private static int scrollVelocity;
    private static boolean exitRequested;
    private static byte keyboardMode;
    private static char[][] keyboardChars;
    private static int selectedKeyRow;
    private static int selectedKeyCol;
    private static int blinkTimer2;
    private static String messageText2;
    private static int cueTimer;
    /**
     * Public static flag that any class may set. Nothing here makes reads and writes across
     * threads consistent.
     */
    public static boolean isRunning;
    private static int[] levelThresholds;
    private static int inputLimit;
    private static int idleTicks;
    static boolean hardMode2;
    private static boolean exitRequested2;
    private static long lastIdleMillis;
    private static long endTime;
    private static int[] levelNumbers;
    private static int[][] spawnTable;
    private static int[] spawnCounts;
    private static byte[][] cardStates;
    private static byte[][] cardTimers;
    private static byte[] cardKind;
    private static byte[][][] cellData;
    private static int[][] cachedRows;
    private static int pageIndex2;
    private static int comboCount3;
    private static int bonusCount5;
    static int[][] damageTable;
    private static boolean exitRequested3;
    private static int bonusStep2;
    private static int[] vertices;
    private static boolean isReady;
    private static short[] cellData2;
    private static short[] cellIndices;
    private static short[] cellOffsets;
    private static short[] cellSizes;
    private static short[][] cellLists;
    private static short[][][] cellBlocks;
    private static short[] cellDataB;
    private static short[][] cellListsB;
    private static short[][][] cellBlocksB;
    private static int cellIndex2;
    private static int progressLimit2;
    private static int lastScreen2;
    private static int byteOffset2;
    private static boolean autoPick2;
    private static short[] currentFrames;
    private static long deadline;
    private static boolean attractMode2;
    private static boolean flagB2;
}
