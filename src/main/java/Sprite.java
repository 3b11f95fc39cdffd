import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in sprite sheet: palettes and frame bounds only, no pixels, so frames draw nothing;
 * a solid sheet (bit 0x80 of the font style byte; a backdrop) fills each frame in its palette colour.
 * A font sheet draws text with the device font in its palette colours.
 * Block: u8 palettes, palettes x RGB, u8 font size, u8 font style (MIDP Font constants),
 * u16 frames, frames x (s16 w, h, ox, oy); a frame covers (x+ox, y+oy, w, h).
 * Also static Graphics wrappers.
 */
class Sprite {
    // width of the last measured or drawn text
    static int lastTextWidth;
    // scratch pixels shared with the game
    static int[] pixelBuffer;
    // frame flags (bit0 mirror, bit1 flip) -> lcdui.game.Sprite transform
    static int[] transforms = {javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180};

    int paletteCount;
    int moduleCount;
    // cache [palette][module], rows made by buildCache
    Image[][] frames;
    int currentPalette;
    // code point -> glyph, set by the game
    short[] charMap;
    // glyph spacing, line gap, line height, space width
    short[] metrics = new short[4];

    private int[] colors = {0xFFFFFF};
    private Font font = Font.getDefaultFont();
    // w, h, ox, oy per frame
    private short[] bounds = new short[0];
    private boolean solid;

    Sprite() {
    }

    // parses a block at offset; a null or short block leaves a sprite without frames
    void load(byte[] data, int offset, int a, int b) {
        try {
            int p = data[offset++] & 0xFF;
            int[] c = new int[p];
            for (int i = 0; i < p; i++, offset += 3) {
                c[i] = (data[offset] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | data[offset + 2] & 0xFF;
            }
            solid = (data[offset + 1] & 0x80) != 0;
            Font f = Font.getFont(Font.FACE_SYSTEM, data[offset + 1] & 0x7F, data[offset]);
            int n = (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
            offset += 4;
            short[] r = new short[n * 4];
            for (int i = 0; i < r.length; i++, offset += 2) {
                r[i] = (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
            }
            colors = p > 0 ? c : colors;
            font = f;
            bounds = r;
            paletteCount = p;
            moduleCount = n;
            frames = new Image[p][];
        } catch (RuntimeException e) {
        }
    }

    // makes the cache row of a palette (no pixels to render)
    void buildCache(int palette, int firstModule, int lastModule, int copyPalette) {
        if (palette >= 0 && palette < paletteCount && frames[palette] == null) {
            frames[palette] = new Image[Math.max(moduleCount, 1)];
        }
    }

    // stand-in art has no module data to free
    void loadRange(int palette, int first, int last) {
    }

    void releaseData() {
    }

    void setPalette(int p) {
        currentPalette = p;
    }

    int getPalette() {
        return currentPalette;
    }

    // frames have no pixels
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (solid && frame >= 0 && frame < moduleCount) {
            int c = g.getColor();
            g.setColor(colors[currentPalette >= 0 && currentPalette < colors.length ? currentPalette : 0]);
            g.fillRect(x + bound(frame, 2), y + bound(frame, 3), bound(frame, 0), bound(frame, 1));
            g.setColor(c);
        }
    }

    void drawFrameTransformed(Graphics g, int frame, int b, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    // value k (0 w, 1 h, 2 ox, 3 oy) of a frame; 0 for unknown frames
    private int bound(int frame, int k) {
        return frame >= 0 && frame < moduleCount ? bounds[frame * 4 + k] : 0;
    }

    int getFrameWidth(int frame) {
        return bound(frame, 0);
    }

    int getFrameHeight(int frame) {
        return bound(frame, 1);
    }

    // left, top, right, bottom of the frame drawn at (x, y) with flags
    void getFrameBounds(int[] rect, int frame, int x, int y, int flags) {
        int l = bound(frame, 2), t = bound(frame, 3), r = l + bound(frame, 0), b = t + bound(frame, 1), v;
        if ((flags & 1) != 0) {
            v = l;
            l = -r;
            r = -v;
        }
        if ((flags & 2) != 0) {
            v = t;
            t = -b;
            b = -v;
        }
        rect[0] = x + l;
        rect[1] = y + t;
        rect[2] = x + r;
        rect[3] = y + b;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor, boolean flag) {
        drawText(g, s, x, y, anchor);
    }

    // draws lines split on '\n' as one block; returns the line count
    int drawText(Graphics g, String s, int x, int y, int anchor) {
        int step = metrics[2] + metrics[1], lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (lines * step - metrics[1]) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * step - metrics[1];
        }
        int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        int color = g.getColor(), top = g.getClipY(), bottom = top + g.getClipHeight();
        Font f = g.getFont();
        g.setColor(colors[currentPalette >= 0 && currentPalette < colors.length ? currentPalette : 0]);
        g.setFont(font);
        lastTextWidth = 0;
        for (int start = 0, end; start <= s.length(); start = end + 1, y += step) {
            end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            lastTextWidth = Math.max(lastTextWidth, font.stringWidth(line));
            if (y + font.getHeight() > top && y < bottom) {
                g.drawString(line, x, y, Graphics.TOP | h);
            }
        }
        g.setColor(color);
        g.setFont(f);
        return lines;
    }

    // long pre-wrapped text; lines outside the clip are skipped
    void drawTextBlock(Graphics g, String s, int x, int y, int anchor, int width, int clipH) {
        drawText(g, s, x, y, anchor);
    }

    void measureSubstring(String s, int start, int end) {
        lastTextWidth = font.substringWidth(s, start, end - start);
    }

    // glyphs 0..9 are the digits
    int charWidth(int glyph) {
        return font.charWidth((char) ('0' + glyph));
    }

    // puts value in place of the first %-token (% and the next character), else appends it
    static String format(String template, String value) {
        int i = template.indexOf('%');
        if (i < 0) {
            return template + " " + value;
        }
        return template.substring(0, i) + value + template.substring(Math.min(i + 2, template.length()));
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }
}
