import java.lang.reflect.Field;
import java.lang.reflect.Array;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.microemu.MIDletBridge;

/** Shared steps of the race tests: reach a race by keys, read and move the cars, run ticks by hand. */
final class Races {
    private Races() {
    }

    /** Starts the game (the splash cut short), answers "no" to sound; ends on the main menu (18). */
    static void boot() {
        Emulator.start();
        Emulator.waitUntil("the sound question", 60000, () -> {
            if (Emulator.screen() == 2 && Emulator.getInt("loadStep") == 13) {
                Emulator.set("introProgress", 1 << 20);
            }
            return Emulator.screen() == 16;
        });
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(18, 10000);
    }

    /** On the main menu: moves to the entry showing text id and presses FIRE. */
    static void open(int textId) {
        for (int i = 0; i < 8 && Emulator.getInt("activeItems", Emulator.getInt("selection", 0)) != textId; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Presses key and waits until the game shows screen. */
    static void press(int key, int screen) {
        Emulator.press(key);
        Emulator.waitScreen(screen, 5000);
    }

    /** Waits for the race's "press a key" screen (17), presses FIRE: countdown (56) or tutorial (58). */
    static void start() {
        Emulator.waitScreen(17, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the countdown", 5000, () -> Emulator.screen() == 56 || Emulator.screen() == 58);
    }

    /** Main menu entry 0 (Play) up to the countdown. */
    static void play() {
        open(Emulator.getInt("activeItems", 0));
        start();
    }

    /** Cuts the countdown (56) short at its last step (camera as it leaves it); waits for the race. */
    static void skipCountdown() {
        Emulator.waitUntil("the race", 10000, () -> {
            if (Emulator.screen() == 56 && Emulator.getInt("introPhase") < 19) {
                Emulator.set("cameraY", 280);
                Emulator.set("introPhase", 19);
            }
            return Emulator.screen() == 53;
        });
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Hides the game behind another screen for ms and shows it again, as an incoming call would. */
    static void interrupt(long ms) {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        Emulator.sleep(ms);
        display.setCurrent(game);
        Emulator.sleep(3 * Emulator.FRAME_MS);
    }

    /** A field of a game object (a car) or, with a class name, a static field of that class. */
    static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(target instanceof String ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof String ? Emulator.gameClass((String) target) : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }


    static Object player() {
        return Emulator.get("player");
    }

    /** Track position of the player in units (1024 a segment) from the start line of lap 1. */
    static int position() {
        return getInt(player(), "pos");
    }

    /** Moves the player forward to units before the end of lap `lap` (the line it then crosses). */
    static void placeBeforeLine(int lap, int units) {
        Emulator.call(player(), "moveForward", lap * Emulator.getInt("segmentCount") * 1024 - position() - units);
    }

    /** Element [i][j] of a static two-dimensional array of AppFlags. */
    static int get2(String name, int i, int j) {
        return ((Number) Array.get(Array.get(Emulator.get(name), i), j)).intValue();
    }

    /** The int at SaveLayout offset `name` of the saved record (store "F5", record 1). */
    static int savedInt(String name) {
        try {
            byte[] r = javax.microedition.rms.RecordStore.openRecordStore("F5", false).getRecord(1);
            int off = getInt("SaveLayout", name);
            return (r[off] & 0xFF) << 24 | (r[off + 1] & 0xFF) << 16 | (r[off + 2] & 0xFF) << 8 | r[off + 3] & 0xFF;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the game loop from ticking (as hideNotify does) so that ticks run only by tick(). */
    static void freeze() {
        Emulator.set("paused", true);
        Emulator.sleep(300);
    }

    static void thaw() {
        Emulator.set("paused", false);
    }

    /** Runs n ticks of the frozen game, each of ms milliseconds. */
    static void tick(int n, int ms) {
        for (int i = 0; i < n; i++) {
            Emulator.set("frameDelta", ms);
            Emulator.call("AppFlags", "tick");
        }
    }
}
