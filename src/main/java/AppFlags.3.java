import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlags extends Canvas implements Runnable {

    private static int[][] gridTable;

    static final int[][] lookupTable;

    private static int[][][] layoutTable;

    static final int maxLevel;

    static Graphics graphics;

    static byte[] keyStates;

    private static byte[] fadeLevels;

    private static long startTime;

    static int screenId;

    private static int currentState;

    private static int cursorY;

    private static byte phase;

    static boolean needsRedraw;

    private static boolean dirty;

    private static int levelIndex;

    private static Sprite hud;

    private static boolean initialized;

    private static int[] selection;

    private static boolean needsRefresh;

    private static boolean debugMode;

    private static boolean[] dirtyFlags;

    private static int[] historyStack;

    private static int currentIndex;

    static byte[] playerState;

    static boolean soundOn;

    private static boolean fadeActive;

    static boolean paused2;

    private static int[] hitCounts;

    private static int[] cursorPositions;

    private static int[] slotCount;

    private static byte[] hpValues2;

    private static int[][] partIds;

    private static byte[][] textTable;

    private static byte[][][] animFrames;

    private static byte[] dataHeader;

    private static int[] leftColumn;

    private static byte[][] cellState;

    private static byte[][] cellTimer;

    private static boolean gameOver;

    static boolean autoSave;

    private static boolean musicEnabled;

    private static int cursorX, cursorY2;
    private static int[] levelScores;
    private static byte[][] cardRows2;
    private static byte[][][] bestRecords;
    private static int[][] bestScores;

    private static int totalScore;
    private static int animPhase;

    static Sprite[] sprites;

    private static int[] gradientBuf;

    private static byte[][] tileData;

    private static Image[][] imageFrames;

    static Sprite[] buttonSprites;

    private static int blinkTimer;
    private static boolean isConfirming;
    private static int loadState;
    private static int cursorIndex;

    private static int sequenceIndex;
    private static boolean cycleFlip;

    private static int lastKey;

    private static boolean clearBackground;

    private static boolean attractMode;
    private static int[] statTotals;
    private static int hitCountA;
    private static int hitCountB;

    private static int lineCount;
    private static int fadeOffset;
    private static int routeIndex;
    private static byte[] saveData2;
    private static String labelText;
    private static boolean dirtyFlag;
    private static byte[] dataFlags;
    private static boolean headerDirty;
    private static String messageText2;
    private static int bonusCount4;
    private static int bonusStep;

    protected final void keyPressed(int i) {
        byte b = keyToIndex(i);

        // A slot that is already held (positive) ignores the press. Unmapped keys all share slot
        // 0.
        if (fadeLevels[b] > 0) return;

        // Every other held key is negated so it reads as released-while-held. The new key is
        // marked -1.
        int j;
        for (j = 0; j < 20; j++) {
            if (fadeLevels[j] > 0 && b != j) {
                fadeLevels[j] = (byte) -fadeLevels[j];
            }
        }
        fadeLevels[b] = -1;
    }

    protected final void keyRepeated(int i) {}

    protected final void keyReleased(int i) {
        byte b = keyToIndex(i);
        // Only -1 and 0 are cleared. Keys that were negated by a later press keep their value
        // below -1 after release.
        if (fadeLevels[b] >= -1) {
            fadeLevels[b] = 0;
        }
    }

    // Maps a device key code to its internal key slot (0 = unmapped)
    private static byte keyToIndex(int i) {
        // Negative device codes fold onto the same cases as positive ones. 48 to 57 are the '0' to
        // '9' key codes, and 42 and 35 are '*' and '#'. The largest slot returned is 0x13, which
        // fits the 20-entry key arrays.
        int i2 = Math.abs(i);
        switch (i2) {
            case 48:  return (byte) 0x01;
            case 49:  return (byte) 0x02;
            case 50:  return (byte) 0x03;
            case 51:  return (byte) 0x04;
            case 52:  return (byte) 0x05;
            case 53:  return (byte) 0x06;
            case 54:  return (byte) 0x07;
            case 55:  return (byte) 0x08;
            case 56:  return (byte) 0x09;
            case 57:  return (byte) 0x0A;
            case 42:  return (byte) 0x10;
            case 35:  return (byte) 0x11;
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
            fadeLevels[i] = 0;
        }
    }


    private static void setScreen(int i) {
        // The previous screen is saved so reapplyScreen can return to it.
        currentState = screenId;
        routeIndex = 0;
        screenId = i;
        phase = 0;
        needsRedraw = true;
        dirty = true;
        clearBackground = true;
        dirtyFlag = false;
        // Entering screen 14 or 46 resets its cursor, load progress and cached save data and
        // label.
        if (screenId == 14 || screenId == 46) {
            cursorIndex = 0;
            loadState = 0;
        }
        headerDirty = true;
        if (i == 46 || i == 14) {
            saveData2 = null;
            labelText = null;
        }
        if (screenId == 18) {
            currentIndex = 0;
        }
    }

    /**
     * Unlike setScreen, this keeps the previous screen and clears nothing else.
     */
    private static void resetScreen(int i) {
        screenId = i;
        phase = 0;
        needsRedraw = true;
        dirty = true;
    }

    static void setScreenDelayed(int i, int i2) {
        setScreen(i);
        // The target is stored so applyPendingScreen can switch to it later. That switch
        // overwrites the saved previous screen.
        cursorY = i2;
    }

    private static void applyPendingScreen() {
        setScreen(cursorY);
    }

    private static void reapplyScreen() {
        setScreen(currentState);
    }


    private static void initGame() {
        lastKey = -1;
        PlayerState.data = null;
        blinkTimer = 0;
        isConfirming = false;
        fadeActive = false;
        paused2 = true;
        sprites = new Sprite[45];
        buttonSprites = new Sprite[2];
        // Sprite rendering and buildScaledImage share this buffer, so a frame rendered there may
        // hold at most 14000 pixels.
        Sprite.pixelBuffer = gradientBuf = new int[14000];
        playerState = new byte[6];
        cellState = new byte[maxLevel][4];
        cellTimer = new byte[maxLevel][3];
        hitCounts = new int[22];
        selection = new int[10];
        dirtyFlags = new boolean[10];
        historyStack = new int[10];
        needsRefresh = true;
        levelScores = new int[5];
        leftColumn = new int[5];
        levelIndex = -1;
        Assets.prepare(27, 255);
        debugMode = false;
        autoSave = false;
        musicEnabled = false;
        cardRows2 = new byte[7][8];
        bestRecords = new byte[7][8][2];
        bestScores = new int[7][8];
        // Must come after the arrays above are allocated, because resetState writes into
        // playerState and cellState.
        resetState();
        initialized = true;
    }

    private static void resetState() {
        totalScore = 0;
        bonusCount4 = 0;
        animPhase = 0;
        cursorY2 = 0;
        bonusStep = 0;
        updateLevelIndex();
        playerState[4] = -1;
        playerState[1] = 0;
        playerState[2] = 0;
        playerState[0] = 0;
        playerState[3] = 0;
        playerState[5] = 0;
        attractMode = false;
        int i;
        for (i = 0; i < maxLevel; i++) {
            for (int j = 0; j < 4; j++) { cellState[i][j] = 0; }
        }
        for (i = 0; i < dataFlags.length; i++) { dataFlags[i] = 0; }
        gameOver = false;
        sequenceIndex = 0;
        cycleFlip = false;
        messageText2 = null;
    }


    // Reads the part tables from resource 4; the upper four bits of each part id mark negative stats
    private static void loadSpriteTables(int flags) {
        int i;

        Assets.open(4);
        // Index 0 is never read from the resource and stays 0, so stat 0 always scales to 0 in
        // sumPartValues.
        dataHeader = new byte[5];
        for (i = 1; i < 5; i++) {
            dataHeader[i] = (byte) Assets.readByte();
        }

        cursorPositions = new int[4];
        slotCount = new int[4];
        hpValues2 = new byte[4];
        partIds = new int[4][];
        textTable = new byte[4][];
        animFrames = new byte[4][][];

        for (i = 0; i < 4; i++) {
            cursorPositions[i] = Assets.readShort();
            slotCount[i] = Assets.readByte();
            hpValues2[i] = (byte) Assets.readByte();
            // The count is a single byte and must be at least 1, because entry 0 is always
            // written.
            partIds[i] = new int[hpValues2[i]];
            animFrames[i] = new byte[hpValues2[i]][5];
            textTable[i] = new byte[hpValues2[i]];

            // Entry 0 carries only an id. Its stat row stays all zero.
            partIds[i][0] = Assets.readShort();
            int shift = 1;
            for (; shift < hpValues2[i]; shift++) {
                int bits = Assets.readShort();
                // For example, bits 0x2ABC gives id 0xABC and a sign mask of 2, so stat 2 is
                // negated.
                partIds[i][shift] = bits & 0xFFF;
                textTable[i][shift] = (byte) Assets.readByte();
                animFrames[i][shift][0] = (byte) Assets.readByte();
                int k = bits >> 12;
                bits = Assets.readShort();
                for (int j2 = 1; j2 < 5; j2++) {
                    // Stat j2 is a 4-bit magnitude taken from nibble j2-1 of the second short.
                    animFrames[i][shift][j2] = (byte) ((bits >> ((j2 - 1) << 2)) & 0xF);
                    if (((k >> (j2 - 1)) & 1) != 0) {
                        animFrames[i][shift][j2] = (byte) -animFrames[i][shift][j2];
                    }
                }
            }
        }

        // For each stat, this sums the highest value any part offers in each of the four
        // categories. Entry 0 is all zero, so each maximum is at least 0.
        statTotals = new int[5];
        for (int j3 = 1; j3 < 5; j3++) {
            for (int i2 = 0; i2 < 4; i2++) {
                byte b = animFrames[i2][0][j3];
                for (int k = 1; k < (int) hpValues2[i2]; ) {
                    if (b < animFrames[i2][k][j3]) { b = animFrames[i2][k][j3]; }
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
                // j[k] selects the part of category k and must be below hpValues2[k].
                i[l] += animFrames[k][j[k]][l];
            }
        }
        for (k = 0; k < 5; k++) {
            // The result is in 1/4096 units, with dataHeader as a percentage. For example, sum 5
            // and header 50 give 5*50<<12/100 = 10240, which is 2.5.
            i[k] = i[k] * dataHeader[k] << 12;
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
    private static void buildScaledImage(int file_no, int seg_no, int frame,
                                        int iskeep, int left, int iskeep2) {
        int[] xywh = new int[4];
        sprites[seg_no].getFrameBounds(xywh, frame, 0, 0, 0);
        int x = xywh[0], y = xywh[1];
        int frameW = xywh[2] - x, frameH = xywh[3] - y;

        Image src_img = Image.createImage(frameW, frameH);
        Graphics graphics = src_img.getGraphics();
        // Asks the device how it stores magenta, so that background pixels can be recognised after
        // readback.
        int x2 = graphics.getDisplayColor(16711935) & 16777215;
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, frameW, frameH);

        sprites[seg_no].drawFrame(graphics, frame, -x, -y, 0);

        drawScaledPixels(src_img, gradientBuf, 0, frameW, 0, 0, frameW, frameH);
        System.gc();

        int[] dstImg = new int[frameW * frameH];
        byte[] offsets = new byte[left << 1];
        Image[] imgs = new Image[left];

        for (int k = 0; k < left; k++) {
            // Scale k is (k+1)/left in 1/4096 units. For example, left=4 gives 1024, 2048, 3072
            // and 4096, which is 25% to 100%.
            int scalePercent = ((k + 1) << 12) / left;
            int dstW = ((frameW * scalePercent) >> 12);
            int dstH = ((frameH * scalePercent) >> 12);
            if (dstW < 1) dstW = 1;
            if (dstH < 1) dstH = 1;

            // The x offset rounds down and the y offset rounds up, since negating around the shift
            // turns the floor into a ceiling. Both must fit in a signed byte.
            offsets[(k << 1)]     = (byte) ((xywh[0] * scalePercent) >> 12);
            offsets[(k << 1) + 1] = (byte) (-((-xywh[1] * scalePercent) >> 12));

            for (int i = 0; i < dstH; i++) {
                for (int j = 0; j < dstW; j++) {
                    // Nearest-neighbour sampling around the frame centre, clamped to the frame
                    // edges.
                    int uh = (((j - (dstW >> 1)) << 12) / scalePercent) + (frameW >> 1);
                    int vh = (((i - (dstH >> 1)) << 12) / scalePercent) + (frameH >> 1);
                    if (uh < 0) uh = 0;
                    if (uh >= frameW) uh = frameW - 1;
                    if (vh < 0) vh = 0;
                    if (vh >= frameH) vh = frameH - 1;
                    int px = gradientBuf[uh + (frameW * vh)];
                    // 0x00FF00FF has zero alpha, so key-colour pixels become transparent in the
                    // RGB image.
                    if ((px & 16777215) == x2) px = 16711935;
                    dstImg[j + (dstW * i)] = px;
                }
            }
            imgs[k] = Image.createRGBImage(dstImg, dstW, dstH, true);
        }

        tileData[file_no] = offsets;
        imageFrames[file_no] = imgs;
        System.gc();
    }

    static int drawAnimFrame(int file_no, int val, int dx, int dy, int frame) {
        Image[] imgs = imageFrames[file_no];
        int total = imgs.length;
        // val is a fraction in 1/4096 units. With 4 frames, 4096 gives (16384-1)>>12 = 3 and 2048
        // gives frame 1.
        if (val > 4096) val = 4096;
        int frame_no = (val * total - 1) >> 12;

        if (file_no == 18 || file_no == 17) {
            int[] threshold = new int[]{200, 800, 1500, 2000, 4096, 10000};
            // Because val is capped at 4096, the two highest bands never match. The && stops
            // threshold[i+1] from being read past the end. A val on or below a threshold keeps the
            // proportional frame.
            for (int i = 0; i < threshold.length; i++) {
                if (val > threshold[i] && val < threshold[i + 1]) {
                    frame_no = i;
                }
            }
        }

        int no_shl1 = frame_no << 1;
        byte[] vec = tileData[file_no];
        int dx2 = dx + (int) vec[no_shl1];
        int dy2 = dy + (int) vec[no_shl1 + 1];
        Image img = imgs[frame_no];
        Sprite.drawRegion(graphics, img, 0, 0, img.getWidth(), img.getHeight(), Sprite.transforms[frame], dx2, dy2, 0);
        return frame_no;
    }

    private static void clipAndDraw(int x, int y, int w, int h) {
        int x_ref = graphics.getClipX() + graphics.getClipWidth();
        int y_ref = graphics.getClipY() + graphics.getClipHeight();
        // A rectangle entirely outside the current clip draws nothing. Otherwise it is trimmed to
        // the clip on each side.
        if (x >= x_ref || x + w < graphics.getClipX() || y >= y_ref || y + h < graphics.getClipY()) {
            return;
        }
        if (x < graphics.getClipX()) { w -= graphics.getClipX() - x; x += graphics.getClipX() - x; }
        if (x + w >= x_ref) w -= (x + w) - x_ref;
        if (y < graphics.getClipY()) { h -= graphics.getClipY() - y; y += graphics.getClipY() - y; }
        if (y + h >= y_ref) h -= (y + h) - y_ref;
        Sprite.fillArea(graphics, x, y, w, h);
    }

    static void drawSprite(int file_no, int seg_no, int no, int x, int y, int color) {
        Sprite.paintSprite(graphics, file_no, seg_no, no, x, y, color);
    }

    // Returns the index at which the text starting at x has to break to fit into width
    private static int wrapTextLength(String s, int d, int x, int width) {
        int i = x;
        int endIndex = s.length();
        int cur_size = 0;
        int tokens  = 1;
        int l1 = x;
        int l2 = x;

        while (cur_size < width) {
            if (i == endIndex || s.charAt(i) == '\n') {
                if (tokens != 0) {
                    buttonSprites[d].measureSubstring(s, l2, i);
                    cur_size += Sprite.lastTextWidth;
                }
                if (cur_size < width || l1 == x) { l1 = i; }
                return l1;
            } else if (tokens != 0) {
                if (s.charAt(i) == ' ') {
                    buttonSprites[d].measureSubstring(s, l2, i);
                    if ((cur_size += Sprite.lastTextWidth) >= width) {
                        if (l1 == x) { l1 = i; }
                        return l1;
                    }
                    l1 = i;
                    tokens  = 0;
                } else {
                    i++;
                }
            } else {
                if (s.charAt(i) == ' ') {
                    cur_size += buttonSprites[d].metrics[3];
                    i++;
                } else {
                    tokens  = 1;
                    l2 = i;
                }
            }
        }

        return l1;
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
        int cur_pos = 0;
        lineCount = 0;
        String ret = new String(str);

        while (!(cur_pos >= len)) {
            int end = wrapTextLength(str, d, cur_pos, width);
            // When no break advances, the rest of the text becomes one line. This avoids an
            // endless loop.
            if (end == cur_pos && str.charAt(end) != '\n') { end = len; }
            if (end < len) {
                ret = new StringBuffer().append(ret.substring(0, end)).append('\n').append(ret.substring(end + 1)).toString();
            }
            cur_pos = end + 1;
            lineCount++;
        }

        return ret;
    }

    private static String wrapTextLines(String input, int d, int width) {
        int cur_pos = 0;
        int len = input.length();
        lineCount = 0;
        String ret = new String(input);

        while (!(cur_pos >= len)) {
            // Same as wrapText without upper-casing, always with font 1 at width 202.
            int end = wrapTextLength(input, 1, cur_pos, 202);
            if (end == cur_pos && input.charAt(end) != '\n') { end = len; }
            if (end < len) {
                ret = new StringBuffer().append(ret.substring(0, end)).append('\n').append(ret.substring(end + 1)).toString();
            }
            cur_pos = end + 1;
            lineCount++;
        }

        return ret;
    }

    final static void drawImageAt(int id, int d, int x, int y, int x_tg) {
        buttonSprites[d].drawString(graphics, Assets.getText(id), x, y, x_tg, false);
    }

    private static void drawImageAtFlagged(int id, int d, int x, int y, int x_tg, boolean w) {
        buttonSprites[d].drawString(graphics, Assets.getText(id), x, y, x_tg, false);
    }

    private static void drawStringAt(String s, int d, int x, int y, int x_tg) {
        buttonSprites[d].drawString(graphics, s, x, y, x_tg, false);
    }

    private static void drawStringFlagged(String s, int d, int x, int y, int x_tg, boolean w) {
        buttonSprites[d].drawString(graphics, s, x, y, x_tg, w);
    }

    private static void drawUtf8At(byte[] b, int d, int x, int y, int x_tg) {
        try {
            String str = new String(b, "UTF-8");
            buttonSprites[d].drawString(graphics, str, 120, y, x_tg, false);
        } catch (Exception all) {}
    }

    private static int measureUtf8(byte[] b, int d, int x, int y, int x_tg) {
        try {
            String str = new String(b, "UTF-8");
            // Returns the drawText result, or 0 if decoding fails.
            return buttonSprites[d].drawText(graphics, str, 120, y, 3);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int measureString(String s, int d, int x, int y, int x_tg) {
        return buttonSprites[d].drawText(graphics, s, x, y, x_tg);
    }

    // Draws a text box whose content scrolls upwards when it does not fit into its height
    private static void drawScrollingText(String text, int x, int y, int w, int h) {
        Sprite.drawPanel(graphics, x - 5, y - 5, h + 5, w);
        // Text is drawn before the fit check, shifted up by the current scroll offset hitCountA.
        measureString(wrapText(text, 0, 232), 0, 120, y + 1 - hitCountA, 17);
        int lines = lineCount;
        int sy = buttonSprites[0].metrics[2];
        // w is compared against the total height of the wrapped lines. Text that fits stays
        // unscrolled.
        if (w >= lines * (sy + buttonSprites[0].metrics[1])) {
            hitCountA = 0;
            return;
        }
        // Waits 21 calls before scrolling starts. This counter is never reset here.
        if (hitCountB <= 20) {
            hitCountB++;
            return;
        }
        if (hitCountB > 20 && hitCountA <= (w >> 1) + lines * sy) {
            hitCountA++;
            return;
        }
        // After scrolling past half the box plus the text height, the offset restarts at -w so the
        // text re-enters from below.
        if (hitCountA > (w >> 1) + lines * sy) {
            hitCountA = -w;
        }
    }

    // Draws a single line clipped to the given area, scrolling it sideways when it is too wide
    private static void drawCenteredText(String s, int x, int y, int w, int v, int der, int uw) {
        Sprite.setClip(graphics, x, y - (v >> 1), w, v);
        int d_width = buttonSprites[0].charWidth(0);
        // Width is estimated from the width of character 0 times the length.
        int q = s.length() * d_width;
        if (q > w) {
            int yy = y;
            // Text that is too wide moves one pixel left per call, starting at the right edge of
            // the area.
            fadeOffset--;
            buttonSprites[0].drawString(graphics, s, x + w + fadeOffset, yy, 6, false);
        } else {
            buttonSprites[0].drawString(graphics, s, x, y, 6, false);
        }
        // The offset is shared and resets once the text is well past the left edge.
        if (x + fadeOffset + q + 100 < 0) { fadeOffset = 0; }
        // Restores the clip to the full 240x320 screen.
        Sprite.setClip(graphics, 0, 0, 240, 320);
    }
}
