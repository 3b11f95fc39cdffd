import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the main loop from run() and draws each frame in paint(). All state is static,
 * so every instance shares it, and the constructor resets the shared key buffers and cursor
 * fields.
 */
public final class AppFlags extends Canvas implements Runnable
{

    private static int[]  menuLabels = {19, 18, 28, 29, 175, 3};
    private static int[]  menuKeys = {5, 9, 7, 10, 11};
    private static int[]  dirKeys = {9, 7, 10, 11};
    private static int[]  actionKeys = {14, 13, 18, 6};

    private static int[] codeTable1 = {319, 321, 323, 325, 327, 329, 331,
                                       347, 349, 333, 335, 337, 339,
                                       341, 343, 345};

    private static int[] codeTable2 = {24, 25, 26, 27, 28, 29,
                                       30, 45, 46, 31, 33, 35,
                                       37, 39, 41, 43};


    private static int[][] cellGrid = {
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

    private static int[] colorTable = {0,8000,20000,40000,60000,80000,100000,120000,140000,160000,180000,200000,220000,240000,260000,280000,300000,350000,400000,450000,
            500000,550000,600000,650000,700000,750000,800000,850000,900000,950000,1000000};

    private static int[][] cellGrid2 = {
                                       {0,0,0,6,0xB,0x10},
                                       {0x10,0x10,0x10,0x24,0x2A,0x2C},
                                       {0x2E,0x2E,0x2E,0x3C,0x3E,0x40},
                                       {0x42,0x42,0x42,0x50,0x52,0x54},
                                       {0x56,0x56,0x56,0x5C,0x5E,0x60},
                                       {0x64,0x64,0x64,0x6E,0x70,0x74},
                                       {0x7E,0x7E,0x7E,0x80,0x84,0x88}
                                    };

    private static int[] indexTable = {0x1D,0x15,0x1F,0x19};

    static final int[][] cardRows = {{238, 10, 333, 19, 480}, {239, 11, 335, 53, 481}, {240, 61, 337, 27, 482},
                                     {241, 8, 339, 16, 483}, {242, 5, 341, 48, 484}, {243, 7, 343, 83, 485},
                                     {244, 63, 345, 23, 486}};

    private static int[][] levelValues = {
                                            {0,0,0,0},
                                            {0,0,0,0},
                                            {0x7530,0x88b8,0x9c40,0},
                                            {0xa,0xc,0x10,0xb4},
                                            {0x30d40,0x493e0,0x61a80,0x1fbd0},
                                            {0x2710,0x3a98,0x4e20,0x186a0},
                                            {0x28,0x3c,0x64,0x6e}
                                         };


    private static int[][] pairTable = {{7,3}, {1,3}, {7,99}, {1,5}, {0,99},{7,2},{0,5}};

    private static int[][] spriteTable = {{0,0x1be,0x72},{1,0x1bf,0x73},{2,0x1c0,0x74},{3,0x1c1,0x75},{4,0x1c2,0x76},{5,0x1c3,0x77},
                                      {6,0x1c4,0x78},{7,0x1c5,0x79}
                                      };
    /**
     * Must stay below spriteTable: a static field may not be read by simple name before its
     * declaration. Here it evaluates to 8.
     */
    private static int chosenStage = spriteTable.length;

    private static int[][][] frameData = {{{2,0,1,0},{3,6,200,1},{4,7,2,1},{3,6,200,2},{5,2,1,2},{4,3,2,300}},
                             {{2,7,2,2},{6,2,3,1},{7,2,1,2},{4,0,2,0},{2,5,3,2},{6,4,4,4}},
                             {{7,0,2,0},{3,2,200,2},{5,6,1,2},{7,2,4,2},{3,5,600,2},{4,2,4,2}},
                             {{4,6,4,4},{3,4,500,4},{5,0,2,0},{6,7,2,6},{3,4,500,6},{6,3,6,1000}},
                             {{2,7,6,6},{3,2,300,5},{0,4,0,4},{7,6,6,6},{2,3,8,0x5dc},{4,5,3,2}},
                             {{6,7,8,8},{0,6,0,10},{6,5,6,4},{3,7,800,10},{4,2,8,5},{3,0,1000,0}},
                             {{2,3,8,2000},{0,7,0,12},{5,4,6,10},{2,5,10,5},{4,0,7,0},{3,7,300,6}}
                             };

    static final int[][] iconTable = {{0,0xe0,0x54,0xd8,3},{1,0xde,0x55,0xd9,6},{2,0xe1,0x56,0xda,4},{3,0xe3,0x57,0xdb,5},
                         {4,0xe5,0x58,0x1cc,4},{5,0xdf,0x59,0x1cd,7}};
    /**
     * Evaluates to 6 (rows of iconTable); progressLimit is initialised from it further down.
     */
    private static int chosenRound = iconTable.length;

    static final int[][] slotTable = {{8,0,0x24,0x1ca,-1,2,0},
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
    /**
     * Evaluates to 10 (rows of slotTable); cardKind and cellData are sized from it, so adding a
     * slot row grows them too.
     */
    static final int maxLevel = slotTable.length;

    private static int[] colorMasks = {1450049, 2787071, 14727328, 686072, 9620735, 2255591};

    private static int[] delays = {8,10,2,4,4,10,8,2,0x10};

    private static int[] cellBuffer = {0xAF,3};

    static Graphics graphics = null;
    private static long lastFrameTime = 0L;
    /**
     * Per-frame snapshot of the key counters, filled from fadeLevels at the end of each paint.
     * Both arrays stay null until the constructor runs.
     */
    static byte[] keyStates;
    private static byte[] fadeLevels;
    static boolean paused = false;
    private static long elapsedTicks = 0L;
    private static boolean running = false;
    static int frameCounter = 0;
    static int frameDelta = 0;
    private static long elapsedTime = 0L;
    private static long startTime = 0L;
    private static boolean redrawPending = false;

    static int screenId;
    private static int currentState = 0;
    private static int cursorY;
    private static int menuOffset;
    private static int layoutW;
    private static byte phase;
    static boolean needsRedraw;
    private static boolean justShown;
    private static boolean busy;
    private static boolean cardFlipped;
    private static boolean dirty;
    private static boolean dirty2 = true;
    private static boolean soundStarted = false;
    private static boolean confirmed2 = true;
    private static boolean backtracked = true;
    static boolean cancelled = false;
    private static boolean fullScreen = false;
    private static int[] selection;
    private static int currentIndex;
    private static int focusIndex;
    private static int[] counters = new int[5];
    static boolean soundOn = false;

    private static byte dataByteA = 0x0;
    private static byte dataByteB = 0x0;
    private static byte dataByteC = 0x0;
    static byte difficulty = 0;
    private static byte bonusFlag = 0;
    private static byte difficulty2 = 0;
    private static int cursorRow = -1;
    private static boolean dialogOpen = false;
    private static boolean dialogDone = false;
    static boolean isBoss = false;
    private static byte[] axisDirection = new byte[2];
    private static byte activePlayer = 0;
    private static int hintTimer = 0;
    private static int carY = 0;
    private static int levelStays = 0;
    private static String[] labels = new String[2];
    private static boolean hasHints = false;
    private static boolean hasPlayer = false;
    private static boolean hardMode = false;
    private static boolean hasTimer = false;
    /**
     * One entry per spriteTable row (8).
     */
    static int[] spriteStates = new int[chosenStage];
    private static boolean isInputLocked = false;
    private static boolean isJumping = false;
    private static int[][] gridCells = new int[5][2];
    private static int bonusCount3 = 0;
    private static int bonusIndex = 0;
    private static boolean flashPending = false;
    private static boolean clearBackground = true;
    private static boolean gameOver2 = false;
    private static boolean assetsLoaded = false;
    static boolean isDemo = false;
    private static boolean ammoEmpty = false;
    static int comboCount = 0;
    private static boolean debugMode2 = false;
    private static boolean attractMode = false;
    private static int fadeOffset = -0xa;
    private static boolean soundPlaying = false;
    static final int[] damageValues2 = {0x8,0xa,0xf,0x32,0x64,0xc8,0x3e8,0x9c4,0x1388,0x1d4c,0x1f40,0x2710,0x3a98,0x4e20,
                                        0x7530,0xc8,0xa
    };
    private static int[] keyMap = {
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
    private static int cameraShiftX = 0;
    private static int cameraShiftY = 0;
    public static int displayTimer = 0;
    private static int altColorIndex = 0;
    private static int[] mountainPoints = {
                                         -0xf, -0x14, 0xf, 0x10, -0x14, 5, -9, -0x18, 2, 10, -0x18, 2,
                                         -4, -0x18, 2, 5, -0x18, 2, 0, -0x18, 2, -0xd, -0x14, 5, 0xe,
                                         -0x14, 0xf};
    private static int[][] mountainSets = {
                                         {2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8},
                                         {4, 5, 7, 8}, {0, 1, 2, 3, 6}};

    private static int routeIndex = 0;
    private static int routeStep = 0;
    private static boolean clearBackground2 = false;
    private static boolean dirtyFlag = false;
    private static boolean actionDone = true;
    /**
     * Sized from Catalog.entries when this class initialises, so Catalog.entries must be ready by
     * then.
     */
    private static int[] hoverTimers = new int[Catalog.entries.length];
    private static int selectedRow = 0;
    private static boolean exitRequested = false;
    private static boolean exitRequested2 = false;
    private static byte[] dataFlags = new byte[0x4];
    private static boolean flagBool = false;
    private static boolean musicMuted = false;

    private static int scrollVelX = 0;
    private static int scrollVelY = 0;
    private static boolean headerDirty = false;
    private static byte controlSet = 0;
    /**
     * Rows hold 3 or 4 characters, so any cycling through a row has to use that row's own length.
     */
    private static char[][] keyboardChars = {
                              {'.', ',','-'}, {'A','B','C'},{'D','E','F'},{'G','H','I'},{'J','K','L'},{'M','N','O'},
                              {'P','Q','R','S'},{'T','U','V'},{'W','X','Y','Z'}
                             };

    private static int cueTimer = 0;
    public static boolean isRunning = false;
    private static int[] pendingInputs = {-1,-1,-1,-1,-1};
    private static int inputLimit = 4;
    private static int idleTicks = 0;
    static boolean hardMode2 = false;
    private static boolean confirmed = false;
    private static long lastIdleMillis = 0L;
    private static long endTime = 0L;
    private static int[] levelThresholds = {0,10,0x1e,0x32,0x3c,0x64,0x7d,0x8c,0xbe,0xdc,0xf0,300,330,360,0x1a4,440,500,530,560,620,700,730,800,900,1000,1200,
                            1400,1600,1800,0x7d0
                              };
    private static int[][] spawnTable = {
                                   {5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000},{5000,2500,1000}
                               };
    private static int[] labelIndex = {
                            0, 0, 0, 0, 1, 1, 2, 4, 5, 6, 6};

    /**
     * 6 by 7: one row per iconTable entry, one column per cardRows entry.
     */
    private static byte[][] cardLocked = new byte[iconTable.length][cardRows.length];
    private static byte[][] cardOwned = new byte[7][6];
    private static byte[] cardKind = new byte[maxLevel];

    private static byte[][][] cellData = new byte[maxLevel][4][4];
    private static int bonusStep = 0;
    private static int[] levelNumbers = new int[]{0x12,0x2e,0x42,0x56,0x64,0x7e,0x7e};

    private static boolean isReady = false;
    private static int cellIndex = 0;
    private static int progressLimit = chosenRound;
    private static int lastScreen = -1;
    private static int byteOffset = 0;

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
            Assets.loadNext();
        	Thread.yield();
        }
        catch(Exception exception) { }
        // Set before the keys are cleared, so run() stops repainting and paint() stops ticking.
        paused = true;
        clearKeys();
        try
        {
            // Slot 0 is cleared when its status is below 8 and advanced otherwise; it is reset in
            // both cases.
            if(Assets.isSlotActive(0))
            {
                if(Assets.statusValues[0] < 8)
                    Assets.clearSlot(0);
                else
                    Assets.advanceSlot(0);
                Assets.resetSlot(0);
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
            	drawOptionsMenu();
        	}
        	catch(Exception e) { }
    	dirty2 = clearBackground = needsRedraw = justShown = true;
        clearKeys();
        // Restarting both clocks here keeps the time spent hidden out of the next frameDelta.
        lastFrameTime = elapsedTime = System.currentTimeMillis();
    	try {
    		// Screens below 49 update slot 0 and screens from 53 up advance and reset it. Screens
    		// 49 to 52 leave it alone.
    		if(screenId < 0x31) {
        		Assets.updateSlot(0);
    		} else {
            	if(screenId >= 0x35 && Assets.isSlotActive(0)) {
            		Assets.advanceSlot(0);
            		Assets.resetSlot(0);
            	}
        	}
    	} catch(Exception e) { }
    	// Cleared only after the slot work, so no tick runs while that work is in progress.
    	paused = false;
    	if(screenId != 28)
    		cardFlipped = true;
    	if(screenId == 27) {
    		dirtyFlag = false;
    		actionDone = true;
    	}
        headerDirty = true;
    	if(screenId == 36) {
    		// selection must already be allocated whenever screen 36 or 19 is current, or this
    		// line throws.
    		selection[2] = 0;
    	}
    	if(screenId == 19) {
    		selection[currentIndex] = 0;
        }
    }

    /**
     * A negative screenId ends the loop in run(), which then destroys the midlet.
     */
    static void resetScreen()
    {
        screenId = -1;
    }

    public final void run()
    {
        try
        {
            setCommandListener(null);
            // While paused, the loop neither repaints nor waits; it only re-checks screenId.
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
        }
        catch(Exception exception1)
        {
            graphics.setColor(0xff0000);
            String s2 = exception1.toString().substring(0, 15);
            String s3 = exception1.toString().substring(16, exception1.toString().length() - 1);
            graphics.drawString(s2, 0, 40, 0);
            graphics.drawString(s3, 0, 60, 0);
            graphics.drawString(exception1.getMessage(), 0, 80, 0);
        }
        // Reached both on a normal exit and after an uncaught exception in the loop.
        GloftASGM.midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics)
    {
    	try {
    		Assets.updateSlot(0);
    	} catch(Exception e) { }

        // The system can call paint before run() sets running or while paused; tick only runs when
        // neither is the case.
        if(running && !paused)
        {
            // busy is true for exactly one frame after showNotify, because justShown is cleared
            // straight away.
            busy = justShown;
            justShown = false;
            AppFlags.frameDelta = (int)((AppFlags.elapsedTicks = System.currentTimeMillis()) - AppFlags.elapsedTime);
            elapsedTime = elapsedTicks;
            // Caps a frame at 819 ms. After a 3 s stall, startTime advances by 819, not 3000.
            if(AppFlags.frameDelta > 0x333)
                  AppFlags.frameDelta = 0x333;
            startTime += AppFlags.frameDelta;
            frameCounter++;
            try
            {
                // Stored statically so that code called from tick() draws on this frame's
                // Graphics.
                AppFlags.graphics = graphics;
                tick();
            }
            catch(Exception exception)
            {
                AppFlags.graphics.setColor(0xff0000);
                String s = exception.toString().substring(0, 15);
                String s1 = exception.toString().substring(16, exception.toString().length() - 1);
                AppFlags.graphics.drawString(s, 0, 40, 0);
                AppFlags.graphics.drawString(s1, 0, 60, 0);
            }
            // Copy the key counters for this frame, then age them; keys 18 and 19 are cleared after one frame
            for(int i = 0; i < 20; i++)
            {
                // The copy comes after tick(), so tick reads the counters as they stood at the end
                // of the previous frame. Key events that arrive during a frame reach only
                // fadeLevels.
                keyStates[i] = fadeLevels[i];
                if(fadeLevels[i] != 0)
                {
                    // Below -1 resets to 0, and -1 becomes 1 on the next frame. Counts from 0 to
                    // 125 grow by one per frame and stop at 126, so the byte never passes 127.
                    if(fadeLevels[i] < -1)
                        fadeLevels[i] = 0;
                    else
                	if(fadeLevels[i] < 126) {
	                    if(fadeLevels[i] < 0)
	                        fadeLevels[i] = (byte)-fadeLevels[i];
	                    else
	                        fadeLevels[i]++;
	                    if(i >= 18)
	                        fadeLevels[i] = 0;
                	}
                }
            }

            // Carries this frame's dirty mark into cardFlipped for the next frame only.
            cardFlipped = dirty;
            dirty = false;
        }
        // Cleared even when no tick ran.
        AppFlags.redrawPending = false;
    }

    AppFlags()
    {
        // Length 20 must match the loop bound in paint().
        keyStates = new byte[20];
        fadeLevels = new byte[20];
        // The cursor fields below are set after setScreen, so they override whatever setScreen
        // leaves in them.
        setScreen(1);
        cursorY = -1;
        menuOffset = -1;
        layoutW = -1;
        phase = 0;
        AppFlags.needsRedraw = true;
        // Full-screen mode changes the canvas size, so layout code should read the size after
        // construction.
        setFullScreenMode(true);
    }
}
