import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Data packs (JAR resources "/1".."/9"), text tables, sounds and small maths helpers.
 * Pack and text table layout: u16 count, (count+1) x u32 offsets from the data area, data.
 * Everything is static; the one instance is the listener of the sound players.
 */
class Assets implements PlayerListener {
    // current pack: resource name, whole bytes, read cursor
    private static String packName;
    private static byte[] pack;
    private static int pos;

    // text table of the loaded language
    private static String[] texts = new String[0];
    private static byte[][] textBytes = new byte[0][];

    // id of the sound last started; id on each channel (only channel 0 is used)
    static int currentSound = -1;
    static int[] channelSound = {-1};
    private static byte[][] sounds = new byte[0][];
    private static Player[] players = new Player[1];
    private static boolean[] playing = new boolean[1];
    private static int[] volumes = {100};
    private static int pausedSound = -1;
    private static final Assets listener = new Assets();

    private static final Random rnd = new Random();

    // cosine of 2*pi*i/2048 in 4096ths; cosineTable[512 - a & 2047] is the sine of a
    static final short[] cosineTable = new short[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            cosineTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    // number of entries of the container at base
    private static int count(byte[] b, int base) {
        return (b[base] & 0xFF) << 8 | b[base + 1] & 0xFF;
    }

    // start of entry e of the container at base (e = count gives the end of the last entry)
    private static int entry(byte[] b, int base, int e) {
        int n = count(b, base);
        if (e < 0 || e > n) {
            throw new ArrayIndexOutOfBoundsException(e);
        }
        int i = base + 2 + 4 * e;
        return base + 2 + 4 * (n + 1)
                + ((b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF);
    }

    static void openPack(String name) {
        closePack();
        try {
            InputStream in = Assets.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            pack = out.toByteArray();
            packName = name;
        } catch (IOException e) {
        }
    }

    static void closePack() {
        pack = null;
        packName = null;
    }

    static void selectEntry(int entry) {
        pos = entry(pack, 0, entry);
    }

    static void skip(int n) {
        pos += n;
    }

    static int readByte() {
        return pack[pos++] & 0xFF;
    }

    static int readShort() {
        return (short) (readByte() << 8 | readByte());
    }

    static int readInt() {
        return readShort() << 16 | readShort() & 0xFFFF;
    }

    static void read(byte[] b, int off, int len) {
        System.arraycopy(pack, pos, b, off, len);
        pos += len;
    }

    // copy of entry `entry` of the current pack; null without a pack or such an entry
    static byte[] readBlock(int entry) {
        if (pack == null || entry < 0 || entry >= count(pack, 0)) {
            return null;
        }
        int start = entry(pack, 0, entry);
        byte[] b = new byte[entry(pack, 0, entry + 1) - start];
        System.arraycopy(pack, start, b, 0, b.length);
        return b;
    }

    static Image loadImage(int entry) {
        int start = entry(pack, 0, entry);
        return Image.createImage(pack, start, entry(pack, 0, entry + 1) - start);
    }

    // loads the text table in entry `entry` of "/3"; does nothing with another pack open
    private static void loadTable(int entry) {
        if (!"/3".equals(packName) || entry >= count(pack, 0)) {
            return;
        }
        int base = entry(pack, 0, entry);
        int n = entry(pack, 0, entry + 1) - base < 2 ? 0 : count(pack, base);
        String[] s = new String[n];
        byte[][] b = new byte[n][];
        try {
            for (int i = 0; i < n; i++) {
                int start = entry(pack, base, i);
                b[i] = new byte[entry(pack, base, i + 1) - start];
                System.arraycopy(pack, start, b[i], 0, b[i].length);
                s[i] = new String(b[i], "UTF-8");
            }
        } catch (IOException e) {
        }
        texts = s;
        textBytes = b;
    }

    static String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    static byte[] getTextBytes(int id) {
        return id >= 0 && id < textBytes.length ? textBytes[id] : null;
    }

    static void loadTextLanguage(int base, int language) {
        loadTable(base + Math.max(language, 0));
    }

    // boot step with "/3" open: loads language 0
    static void loadText(int n) {
        loadTable(0);
    }

    static void loadTextTable(int entry, int a, int b) {
        loadTable(entry);
    }

    static synchronized void initSound(int soundCount, int x) {
        sounds = new byte[soundCount][];
    }

    // keeps the media bytes of entry `id` of the open pack ("/7")
    static synchronized void loadSound(int id) {
        if (sounds[id] == null) {
            sounds[id] = readBlock(id);
        }
    }

    static synchronized void unloadSound(int id) {
        sounds[id] = null;
    }

    // players are created per play (playSound), so nothing to prepare
    static void prepareSound(int id, int channel) {
    }

    static synchronized boolean playSound(int id, int channel, int count) {
        stopSound(channel);
        pausedSound = -1;
        try {
            byte[] d = sounds[id];
            Player p = Manager.createPlayer(new ByteArrayInputStream(d), d[0] == 'M' ? "audio/midi" : "audio/x-wav");
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            players[channel] = p;
            setVolume(channel, volumes[channel]);
            playing[channel] = true;
            currentSound = id;
            channelSound[channel] = id;
            p.start();
            return true;
        } catch (Throwable t) {
            playing[channel] = false;
            return false;
        }
    }

    static synchronized void stopSound(int channel) {
        playing[channel] = false;
        Player p = players[channel];
        players[channel] = null;
        try {
            p.close();
        } catch (Throwable t) {
        }
    }

    static synchronized boolean isSoundPlaying(int channel) {
        return playing[channel];
    }

    // clears the playing flag when a channel's player ends
    public void playerUpdate(Player p, String event, Object data) {
        if (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event) || ERROR.equals(event)) {
            for (int c = 0; c < players.length; c++) {
                if (players[c] == p) {
                    playing[c] = false;
                }
            }
        }
    }

    static void releaseChannel(int channel) {
        stopSound(channel);
    }

    static void closeChannel(int channel) {
        stopSound(channel);
    }

    static synchronized void stopAllMusic() {
        pausedSound = -1;
        for (int c = 0; c < players.length; c++) {
            stopSound(c);
        }
    }

    // remembers the playing sound and stops it; updateSound starts it again
    static synchronized void pauseSound(int channel) {
        if (playing[channel]) {
            pausedSound = channelSound[channel];
            stopSound(channel);
        }
    }

    // resumes a paused sound, or frees a player that has ended
    static synchronized void updateSound(int channel) {
        if (pausedSound >= 0) {
            playSound(pausedSound, channel, 1);
        } else if (!playing[channel] && players[channel] != null) {
            stopSound(channel);
        }
    }

    static void onHide() {
    }

    // level 0..100, kept for later players
    static synchronized void setVolume(int channel, int level) {
        volumes[channel] = level;
        try {
            ((VolumeControl) players[channel].getControl("VolumeControl")).setLevel(level);
        } catch (Throwable t) {
        }
    }

    // lo <= r < hi; lo when hi <= lo
    static int random(int lo, int hi) {
        return hi <= lo ? lo : lo + (rnd.nextInt() >>> 1) % (hi - lo);
    }

    static int scale(int value, int k) {
        return value << k;
    }
}
