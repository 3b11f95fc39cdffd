import java.lang.reflect.Array;
import javax.microedition.rms.RecordStore;

/** Shared steps of the menu tests: boot to the main menu, open its entries, read the save record. */
final class Menus {
    private Menus() {
    }

    /**
     * Starts the game and waits for the sound question (16). The 4 s splash is cut short (its
     * timer set past its end): BootTest sees it in full.
     */
    static void start(boolean fileRms) {
        Emulator.start(fileRms);
        Emulator.waitUntil("the sound question", 60000, () -> {
            if (Emulator.screen() == 2 && Emulator.getInt("loadStep") == 13) {
                Emulator.set("introProgress", 1 << 20);
            }
            return Emulator.screen() == 16;
        });
    }

    /** Starts the game and answers "yes" to the sound question; ends on the main menu (18). */
    static void boot(boolean fileRms) {
        start(fileRms);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(18, 10000);
    }

    /** On the main menu: moves the cursor to the entry showing text id, presses FIRE, waits for screen. */
    static void open(int textId, int screen) {
        for (int i = 0; i < 8 && Emulator.getInt("activeItems", Emulator.getInt("selection", 0)) != textId; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(screen, 5000);
    }

    /** Career (172) for the first time: answers "no" to the tutorial offer (61); ends on 27. */
    static void openCareer() {
        open(172, 61);
        Emulator.press(Emulator.SOFT_LEFT); // "no" is preselected
        Emulator.waitScreen(27, 5000);
    }

    /** Presses key and waits until the game shows screen. */
    static void press(int key, int screen) {
        Emulator.press(key);
        Emulator.waitScreen(screen, 5000);
    }

    /** Element [i][j] of a static two-dimensional array of AppFlags. */
    static int get2(String name, int i, int j) {
        return ((Number) Array.get(Array.get(Emulator.get(name), i), j)).intValue();
    }

    /** Record 1 of the game's record store "F5". */
    static byte[] record() {
        try {
            return RecordStore.openRecordStore("F5", false).getRecord(1);
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /** Big-endian int at offset off of a record. */
    static int intAt(byte[] rec, int off) {
        return (rec[off] & 0xFF) << 24 | (rec[off + 1] & 0xFF) << 16 | (rec[off + 2] & 0xFF) << 8 | rec[off + 3] & 0xFF;
    }

    /** A SaveLayout offset, read from the game. */
    static int offset(String name) {
        try {
            java.lang.reflect.Field f = Emulator.gameClass("SaveLayout").getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
