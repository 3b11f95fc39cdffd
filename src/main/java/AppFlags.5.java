import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that keeps level, asset and loading state in static fields; loadLevel, runLoadStep and
 * clearLevel fill and empty them.
 */
public final class AppFlags extends Canvas implements Runnable {

    static final int[][] cardRows;

    private static int chosenRound;

    static final int[][] slotTable;

    static final int maxLevel;

    private static long lastFrameTime;

    static byte[] keyStates;

    static boolean paused;

    static int frameCounter;

    static int frameDelta;

    private static long startTime;

    private static int cursorY;

    private static int levelIndex;

    private static Sprite hud;

    private static Sprite hudSprite;

    private static Sprite[] animations;

    static byte[] playerState;

    static int gameMode;

    private static String statusText;

    private static String statusText2;

    private static byte[] hpValues2;

    private static byte[] dataHeader;

    private static int[] counters;

    private static byte[] flags;

    private static byte[][] cellTimer;

    private static int[][] costTable;

    private static int[][] boostTable;

    private static byte[] frameGroup;

    private static short[][] cardDurations;

    private static int[] rowWidths;

    private static byte cursor;

    private static int[] durations;

    private static int cursorX;

    private static int levelIndex2;

    private static int hintTimer;

    static Sprite[] sprites;

    private static byte[][] tileData;

    private static Image[][] imageFrames;

    static Sprite[] buttonSprites;

    private static int loadState;

    private static int cursorIndex;

    private static int[] lapFlags;

    private static int menuBaseX;

    private static int menuBaseY;

    private static int depthScaleX;

    private static int depthScaleY;

    private static int colorA;

    private static int colorB;

    private static int colorC;

    private static int colorD;

    private static int fogStart;

    private static int colorE;

    private static int colorF;

    private static int colorG;

    private static int colorH;

    private static int backgroundColor;

    private static int colorJ;

    static int roadWidth;

    static int height;

    static byte flagBits;

    static int halfWidth;

    static int halfOffset;

    private static int flagCount;

    static int flagMask;

    static int mapWidth;

    static int[] angleX;

    static int[] angleY;

    static byte[] segmentFlags;

    static boolean hasFlag;

    private static int layerCount;

    private static byte[] layerSizes;

    private static short[][][] animData;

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

    private static int trackParamA;

    private static int trackParamB;

    private static int trackParamC;

    private static int trackParamD;

    private static int entryCount;

    private static int[] palette;

    private static short[] paletteA;

    private static short[] paletteB;

    private static int colorK;

    private static int colorL;

    private static int colorM;

    private static int colorN;

    private static int colorO;

    private static int trackParamE;

    private static int trackParamF;

    private static int trackParamG;

    private static int colorP;

    private static int colorQ;

    private static int[] offsetXTable;

    private static int[] offsetYTable;

    private static int[] offsetZTable;

    public static int highlight;

    private static boolean[] visited;

    /**
     * Reads level id from "/2" into the static fields; index picks which leading entry becomes
     * angleTable. The reads follow the file layout, so every read, discarded ones included, must
     * stay in order.
     */
    private static void loadLevel(int id, int index)
    {
        try
        {
            Assets.open("/2");
            Assets.select(id);
            int totalCount = Assets.readByte();
            for (int i = 0; i < totalCount; ++i)
            {
                int blockCount = Assets.readByte();
                Assets.skip(blockCount * 5);
                int lengthCount = Assets.readShort();
                // Only the entry at index is kept; the others are skipped at two bytes per short.
                // The kept table must hold at least mapWidth values, because the segment loop
                // below indexes it up to mapWidth - 1.
                if (i == index)
                {
                    angleTable = new short[lengthCount];
                    for (int j = 0; j < lengthCount; ++j)
                        angleTable[j] = (short) Assets.readShort();
                }
                else
                    Assets.skip(lengthCount << 1);

            }
            lapFlags = new int[7];
            lapFlags[0] = Assets.readByte();
            lapFlags[1] = Assets.readByte();
            menuBaseX = 0 + Assets.readByte();
            menuBaseY = 0 + Assets.readByte();
            depthScaleX = Assets.readByte();
            depthScaleY = Assets.readByte();
            // The three bytes are packed as opaque RGB, so 0x12, 0x34, 0x56 become 0xff123456.
            colorA = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            // These three bytes are read and dropped to keep the later fields aligned.
            Assets.readByte();
            Assets.readByte();
            Assets.readByte();
            colorB = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorC = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorD = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            fogStart = Assets.readShort();
            lapFlags[2] = Assets.readByte();
            lapFlags[3] = Assets.readByte();
            lapFlags[4] = Assets.readShort();
            lapFlags[5] = Assets.readShort();
            lapFlags[6] = Assets.readShort();
            colorE = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorF = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            Assets.readByte();
            Assets.readByte();
            Assets.readByte();
            roadWidth = Assets.readShort();
            height = Assets.readShort();
            colorG = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorH = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            // high nibble (3 bits): number of flag bits, low nibble: flag mask
            byte laneToo = (byte) Assets.readByte();
            flagBits = (byte) ((laneToo & 0x70) >> 4);
            flagMask = laneToo & 0xf;
            // flagBits must not be 0, or the division throws and the catch ends the load. With
            // roadWidth 300 and 3 bits, halfWidth is 200 and halfOffset is -300 + 100 = -200, so
            // the lanes sit at -200, 0 and 200.
            halfWidth = (roadWidth << 1) / flagBits;
            halfOffset = -(halfWidth * flagBits) / 2 + halfWidth / 2;
            // Counts the set bits of flagMask among its low flagBits bits. Mask 0b0101 with 3 bits
            // gives 2.
            flagCount = 0;
            for (int j = 0; j < flagBits; ++j)
                if ((flagMask >> j & 0x1) == 1)
                    ++flagCount;

            backgroundColor = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorJ = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            Assets.readByte();
            colorK = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorL = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorM = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorN = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorO = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            trackParamG = Assets.readShort();
            trackParamF = Assets.readShort();
            trackParamE = Assets.readShort();
            colorP = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            colorQ = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
            trackParamA = Assets.readShort();
            trackParamB = Assets.readByte();
            trackParamC = Assets.readByte();
            trackParamD = Assets.readByte();
            entryCount = Assets.readByte();
            // With no entries the three palette arrays are null, so their readers must test for
            // null.
            if (entryCount != 0)
            {
                palette = new int[entryCount];
                paletteA = new short[entryCount];
                paletteB = new short[entryCount];
                for (int i = 0; i < entryCount; ++i)
                {
                    palette[i] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;
                    paletteA[i] = (short) Assets.readShort();
                    paletteB[i] = (short) Assets.readShort();
                }
            }
            else
            {
                palette = null;
                paletteA = null;
                paletteB = null;
            }
            int total = Assets.readShort();
            // With total 0, the id, extra and position arrays keep whatever an earlier load left
            // in them.
            if (total > 0)
            {
                ids = new int[total];
                extras = new int[total];
                enemyPos = new short[total][];
                itemPos = new short[total][];
                for (int i = 0; i < total; ++i)
                {
                    // 255 marks an absent value
                    int byte1 = Assets.readByte();
                    if (byte1 == 255)
                        byte1 = -1;

                    int byte2 = Assets.readByte();
                    if (byte2 == 255)
                        byte2 = -1;

                    int byte3 = Assets.readByte();
                    if (byte3 == 255)
                        byte3 = -1;

                    int byte4 = Assets.readByte();
                    if (byte4 == 255)
                        byte4 = -1;

                    // A pair is stored only when both bytes are present; otherwise the slot stays
                    // null, which releaseSprites checks.
                    if (byte1 >= 0 && byte2 >= 0)
                    {
                        enemyPos[i] = new short[2];
                        enemyPos[i][0] = (short) byte1;
                        enemyPos[i][1] = (short) byte2;
                    }

                    if (byte3 >= 0 && byte4 >= 0)
                    {
                        itemPos[i] = new short[3];
                        itemPos[i][0] = (short) byte3;
                        itemPos[i][1] = (short) byte4;
                        itemPos[i][2] = 0;
                    }

                    ids[i] = Assets.readShort();
                    extras[i] = Assets.readShort();
                }

            }
            layerCount = Assets.readShort();
            if (layerCount > 0)
            {
                layerSizes = new byte[layerCount];
                animData = new short[layerCount][][];
                colliders = new short[layerCount][];
                for (int i = 0; i < layerCount; ++i)
                {
                    int valueCount = Assets.readByte();
                    // colliders holds valueCount pairs, so a valueCount of 3 means six shorts.
                    // With 0, that layer's entry stays null.
                    if (valueCount > 0)
                    {
                        colliders[i] = new short[valueCount << 1];
                        for (int j = 0; j < colliders[i].length; ++j)
                            colliders[i][j] = (short) Assets.readShort();

                    }
                    layerSizes[i] = (byte) Assets.readByte();
                    animData[i] = new short[layerSizes[i]][];
                    for (int j = 0; j < layerSizes[i]; ++j)
                    {
                        // the first value is the entry kind, which decides how many values follow
                        byte kind = (byte) Assets.readByte();
                        // Kind 0 holds three bytes, kinds 1 and 3 hold four shorts, and kind 2
                        // holds six shorts. Any other kind leaves the entry null and reads nothing
                        // more for it.
                        if (kind == 0)
                        {
                            animData[i][j] = new short[4];
                            animData[i][j][0] = (short) kind;
                            animData[i][j][1] = (short) Assets.readByte();
                            animData[i][j][2] = (short) Assets.readByte();
                            animData[i][j][3] = (short) Assets.readByte();
                        }
                        else if (kind == 1)
                        {
                            animData[i][j] = new short[5];
                            animData[i][j][0] = (short) kind;
                            animData[i][j][1] = (short) Assets.readShort();
                            animData[i][j][2] = (short) Assets.readShort();
                            animData[i][j][3] = (short) Assets.readShort();
                            animData[i][j][4] = (short) Assets.readShort();
                        }
                        else if (kind == 2)
                        {
                            animData[i][j] = new short[7];
                            animData[i][j][0] = (short) kind;
                            animData[i][j][1] = (short) Assets.readShort();
                            animData[i][j][2] = (short) Assets.readShort();
                            animData[i][j][3] = (short) Assets.readShort();
                            animData[i][j][4] = (short) Assets.readShort();
                            animData[i][j][5] = (short) Assets.readShort();
                            animData[i][j][6] = (short) Assets.readShort();
                        }
                        else if (kind == 3)
                        {
                            animData[i][j] = new short[5];
                            animData[i][j][0] = (short) kind;
                            animData[i][j][1] = (short) Assets.readShort();
                            animData[i][j][2] = (short) Assets.readShort();
                            animData[i][j][3] = (short) Assets.readShort();
                            animData[i][j][4] = (short) Assets.readShort();
                        }
                    }

                }

            }
            regionCount = Assets.readShort();
            if (regionCount > 0)
            {
                lengthDeltas = new int[regionCount];
                mapBytes = new byte[regionCount];
                laneColorIndex = new int[regionCount][2];
                for (int i = 0; i < regionCount; ++i)
                {
                    lengthDeltas[i] = Assets.readShort();
                    mapBytes[i] = (byte) Assets.readByte();
                    for (int j = 0; j < 2; ++j)
                        laneColorIndex[i][j] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;

                }

            }
            shapeCount = Assets.readShort();
            if (shapeCount > 0)
            {
                shapeKinds = new byte[shapeCount];
                hitBoxes = new short[shapeCount];
                for (int i = 0; i < shapeCount; ++i)
                {
                    shapeKinds[i] = (byte) Assets.readByte();
                    hitBoxes[i] = (short) Assets.readShort();
                }

            }
            // Reset to eight pairs of zeros on every load.
            PlayerState.stateTable = new int[8][];
            for (int i = 0; i < 8; ++i)
                PlayerState.stateTable[i] = new int[2];

            Assets.readByte();
            mapWidth = Assets.readShort();
            angleX = new int[mapWidth];
            angleY = new int[mapWidth];
            segmentFlags = new byte[mapWidth];
            for (int i = 0; i < mapWidth; ++i)
            {
                // packed segment: signed 5-bit angles at bits 11 and 6, flags in the low 6 bits
                int data = Assets.readShort();
                // Each 5-bit field is sign-extended, so 16..31 become -16..-1. It is then scaled
                // by 2048 / 360 with truncation toward zero: 3 gives 6144 / 360 = 17, and -3 gives
                // -17.
                int value = data >> 11 & 0x1f;
                if (value > 15)
                    value -= 32;

                angleX[i] = (value << 11) / 360;
                int value2 = data >> 6 & 0x1f;
                if (value2 > 15)
                    value2 -= 32;

                angleY[i] = (value2 << 11) / 360;
                segmentFlags[i] = (byte) (data & 0x3f);
            }
            for (int i = 0; i < mapWidth; ++i)
            {
                short value = (short) Assets.readShort();
                // A nonzero value from the selected entry wins; this table only fills the zeros.
                if (angleTable[i] == 0)
                    angleTable[i] = value;

                // A cell whose top four bits equal 4 (0x4000) points into shapeKinds with its low
                // 11 bits. That shape kind, read unsigned, indexes enemyPos, whose entry there
                // must not be null. In gameMode 1 such a cell is cleared unless that entry's
                // second value is 1.
                if ((angleTable[i] & 0xf000) == 16384)
                {
                    int num = shapeKinds[angleTable[i] & 0x7ff] & 0xff;
                    short value4 = enemyPos[num][1];
                    if (gameMode == 1 && value4 != 1)
                        angleTable[i] = 0;

                }
            }
            cellFlags = new byte[mapWidth];
            for (int i = 0; i < mapWidth; ++i)
                cellFlags[i] = (byte) Assets.readByte();

            // Thirteen fixed slots come first, then one per entry; releaseSprites passes i + 13
            // for entry i.
            imageFrames = new Image[total + 13][];
            tileData = new byte[total + 13][];
            if (gameMode == 1 || gameMode == 4 || gameMode == 6)
                hasFlag = false;
            else
                hasFlag = true;

            offsetXTable = new int[8];
            offsetXTable[0] = 280;
            offsetXTable[1] = 280;
            offsetXTable[2] = 260;
            offsetXTable[3] = 250;
            offsetXTable[4] = 0;
            offsetXTable[5] = 240;
            offsetXTable[6] = 230;
            offsetXTable[7] = 250;
            offsetYTable = new int[8];
            offsetYTable[0] = 128;
            offsetYTable[1] = 128;
            offsetYTable[2] = 120;
            offsetYTable[3] = 115;
            offsetYTable[4] = 0;
            offsetYTable[5] = 110;
            offsetYTable[6] = 128;
            offsetYTable[7] = 128;
            offsetZTable = new int[8];
            offsetZTable[0] = 0;
            offsetZTable[1] = 0;
            offsetZTable[2] = 10;
            offsetZTable[3] = 20;
            offsetZTable[4] = 0;
            offsetZTable[5] = 30;
            offsetZTable[6] = 40;
            offsetZTable[7] = 20;
            Assets.close();
        }
        catch (Exception e)
        {
            // Any failed read ends the load here. Fields already assigned keep their new values,
            // and the rest keep their old ones.
            return;
        }
    }

    /**
     * For each present enemyPos entry, this either passes its values to buildScaledImage or marks
     * its first value in visited. visited must be longer than any first value.
     */
    private static void releaseSprites(boolean keepCached)
    {
        for (int i = 0; i < enemyPos.length; ++i)
            if (enemyPos[i] != null)
            {
                int cacheId = enemyPos[i][0];
                short idx = enemyPos[i][1];
                if (keepCached)
                    buildScaledImage(i + 13, cacheId, idx, -1, -1, 4);
                else
                    visited[cacheId] = true;

            }

        if (keepCached)
            for (int i = 0; i < enemyPos.length; ++i)
            {
                if (enemyPos[i] != null)
                {
                    int cacheId = enemyPos[i][0];
                    // With keepCached set, the sprites slot named by each entry's first value is
                    // dropped unless highlight is 4.
                    if (highlight != 4)
                        sprites[cacheId] = null;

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
            for (int i = 0; i < spr.frameCount; ++i)
                spr.setFrame(i, 0, -1, -1);

            spr.finish();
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
        // Each case is one step, and loadState advances by one after it, so numbers without a case
        // are empty steps. Cases 4, 16 and 21 first step loadState back, so they repeat until
        // cursorIndex reaches maxLevel.
        switch (loadState)
        {
            case 1 :
                Assets.open("/3");
                Assets.loadMap(0, levelIndex);
                Assets.close();
                break;
            case 3 :
                saveState();
                costTable = new int[maxLevel][4];
                boostTable = new int[maxLevel][];
                frameGroup = new byte[maxLevel];
                cardDurations = new short[maxLevel][6];
                flags = new byte[4];
                counters = new int[5];
                durations = new int[maxLevel];
                // "/6" stays open across calls. Step 4 reads one row from it per call and closes
                // it once every row is read.
                Assets.open("/6");
                cursorIndex = 0;
                break;
            case 4 :
                if (cursorIndex < maxLevel)
                {
                    int row = cursorIndex;
                    Assets.select(slotTable[row][0]);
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

                    int colors = Assets.readByte();
                    boostTable[row] = new int[colors];
                    for (int j = 0; j < colors; ++j)
                        boostTable[row][j] = 0xff000000 | Assets.readByte() << 16 | (Assets.readByte() & 0xff) << 8 | Assets.readByte() & 0xff;

                    frameGroup[row] = (byte) Assets.readByte();
                    // Fields 1 and 2 are shorts read before the byte fields 0 and 3; entries 4 and
                    // 5 stay 0.
                    cardDurations[row][1] = (short) Assets.readShort();
                    cardDurations[row][2] = (short) Assets.readShort();
                    cardDurations[row][0] = (short) Assets.readByte();
                    cardDurations[row][3] = (short) Assets.readByte();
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
                    costTable[row][0] = (1 << colors) - 1;
                    // stay on this step until every row is read
                    --loadState;
                    ++cursorIndex;
                }
                else
                {
                    Assets.close();
                }
                break;
            case 5 :
                Assets.open("/9");
                if (hudSprite == null)
                {
                    hudSprite = new Sprite();
                    hudSprite = createSprite(0, false, 0, -1);
                    if (cursorY == 17)
                        hudSprite.setFrame(0, 0, -1, -1);

                }
                Assets.close();
                // "/4" stays open for steps 6 and 8, and step 8 closes it.
                Assets.open("/4");
                break;
            case 6 :
                if (hud == null)
                {
                    hud = new Sprite();
                    hud = createSprite(23, true, 0, -1);
                }
                System.gc();
                break;
            case 8 :
                animations = new Sprite[6];
                for (int j = 0; j < 6; ++j)
                {
                    animations[j] = createSprite(j + 24, false, 0, -1);
                }
                Assets.close();
                break;
            case 9 :
                // "/5" stays open for the sprite steps that follow, until step 25 closes it.
                Assets.open("/5");
                break;
            case 12 :
                // Clearing the old sprite and requesting a collection before initSprite lets the
                // old copy be reclaimed before the new one is built.
                buttonSprites[1] = null;
                System.gc();
                initSprite(1, 1);
                buttonSprites[1].setFrame(1, 0, -1, -1);
                break;
            case 13 :
                initSprite(2, 0);
                break;
            case 14 :
                // Rewinds the row counter for the loop in step 16.
                cursorIndex = 0;
                break;
            case 16 :
                if (cursorIndex < maxLevel)
                {
                    // A stored 255 reads back as -1 after the byte cast and means the row has no
                    // sprite.
                    if (frameGroup[cursorIndex] != -1)
                        loadSprite(frameGroup[cursorIndex], false);

                    --loadState;
                    ++cursorIndex;
                }
                else
                {
                    // Rewinds the row counter again for the loop in step 21.
                    cursorIndex = 0;
                }
                break;
            case 18 :
                StringBuffer sb = new StringBuffer(5500);
                statusText = Assets.getText(30) + "\n" + Assets.getText(31);
                statusText2 = ((MIDlet) GloftASGM.midlet).getAppProperty("MIDlet-Version") + "\n";
                if (statusText2 == null || statusText2.length() == 0)
                    statusText2 = "0.0.0\n";

                statusText = statusText + " " + statusText2;
                sb.append(statusText);
                // Texts 32 through 169 inclusive, 138 in all, each go on their own line, wrapped
                // to Layout.totalWidth - Layout.padding.
                for (int j = 32; j <= 169; ++j)
                {
                    sb.append("\n");
                    sb.append(wrapText(Assets.getText(j), 0, Layout.totalWidth - Layout.padding));
                }

                statusText = sb.toString();
                statusText2 = null;
                break;
            case 19 :
                loadSprite(25, true);
                break;
            case 21 :
                if (cursorIndex < maxLevel)
                {
                    loadSprite(slotTable[cursorIndex][2], false);
                    ++cursorIndex;
                    --loadState;
                }
                else
                {
                    // Once every row is loaded, this makes sure the current player's frame in that
                    // row's sprite is set up.
                    int row = playerState[0];
                    int col = cellTimer[row][0];
                    int level = row;
                    boolean flagHit = false;
                    Sprite sprite = sprites[slotTable[level][2]];
                    if (sprite.frames == null || sprite.frames[col] == null || sprite.frames[col][0] == null)
                    {
                        sprite.setFrame(col, 0, -1, -1);
                        flagHit = true;
                    }

                    boolean frameLoaded = flagHit;
                    cursorIndex = 0;
                }
                break;
            case 23 :
                loadSprite(39, true);
                break;
            case 25 :
                loadSprite(40, true);
                Assets.close();
                break;
            case 31 :
                if (dataHeader == null)
                {
                    Assets.open("/1");
                    loadSpriteTables(4);
                    byte maxHeight = 0;
                    for (int j = 0; j < 4; ++j)
                        if (maxHeight < hpValues2[j])
                            maxHeight = hpValues2[j];

                    // rowWidths gets at least 4 entries. A highest hpValues2 of 6 with maxLevel 5
                    // and chosenRound 3 gives 6.
                    int level = Math.max(maxHeight, maxLevel);
                    int round = Math.max(level, chosenRound);
                    int maxRows = Math.max(round, 4);
                    cursor = 0;
                    rowWidths = new int[maxRows];
                    Assets.close();
                }
                break;
            case 32 :
                loadMeshData();
                break;
            case 33 :
                // clearLevel releases the same ids again except 0; 22 appears twice in both lists.
                Assets.open("/7");
                Assets.reserve(0);
                Assets.reserve(21);
                Assets.reserve(22);
                Assets.reserve(20);
                Assets.reserve(19);
                Assets.reserve(8);
                Assets.reserve(25);
                Assets.reserve(18);
                Assets.reserve(22);
                Assets.reserve(9);
                Assets.close();
                break;
            case 34 :
                Assets.seekTo(0, 0);
                break;
            case 37 :
                updateLevelIndex();
                break;
            case 39 :
                // This returns before the increment, so loadState stays at 39 and every later call
                // also returns true.
                return true;
            default :
                break;
        }
        ++loadState;
        return false;
    }

    /**
     * Keeps the current player's row sprite and slot 39 and drops every other slot below 45, so
     * sprites must have at least 45 entries.
     */
    private static void clearLevel()
    {
        statusText = null;
        int row = playerState[0];
        int idx = slotTable[row][2];
        for (int i = 0; i < 45; ++i)
        {
            if (i == idx || i == 39)
                continue;
            sprites[i] = null;
        }

        // Releases the ids that step 33 reserved, except 0.
        Assets.release(21);
        Assets.release(22);
        Assets.release(20);
        Assets.release(19);
        Assets.release(8);
        Assets.release(25);
        Assets.release(18);
        Assets.release(22);
        Assets.release(9);
        counters = null;
        costTable = null;
        flags = null;
        durations = null;
        if (animations != null)
        {
            for (int i = 0; i < animations.length; ++i)
            {
                animations[i].finish();
                animations[i] = null;
            }

            animations = null;
        }
        statusText2 = null;
    }

}
