import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Start the game, answer the sound question, reach the main menu, move its cursor,
 * then leave through Exit and its confirm dialog.
 */
public class BootTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    private static int cursor() {
        return Emulator.getInt("selection", 0);
    }

    @Test
    public void bootToMainMenuAndExit() {
        Emulator.start();
        Emulator.waitScreen(16, 60000); // sound question, after the splash and the loading
        Emulator.screenshot("boot-16-sound");
        Emulator.press(Emulator.SOFT_LEFT); // OK: "yes" is preselected
        Emulator.waitScreen(18, 10000); // main menu
        Emulator.sleep(300);
        Emulator.screenshot("boot-18-menu");

        int start = cursor(); // the sound question leaves its own choice ("yes" = 1) here
        Emulator.press(Emulator.DOWN);
        Emulator.waitUntil("cursor moved down", 2000, () -> cursor() == start + 1);
        Emulator.press(Emulator.UP);
        Emulator.waitUntil("cursor moved back up", 2000, () -> cursor() == start);
        for (int i = 0; i < 8 && Emulator.getInt("activeItems", cursor()) != 177; i++) {
            Emulator.press(Emulator.UP); // up from the first entry wraps to the last, Exit (text 177)
        }
        assertEquals(177, Emulator.getInt("activeItems", cursor()));

        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(19, 5000); // exit confirm: "no" (0) preselected, "yes" (1) above it
        Emulator.screenshot("boot-19-exit");
        Emulator.press(Emulator.DOWN);
        Emulator.waitUntil("\"yes\" selected", 2000, () -> Emulator.getInt("selection", 1) == 1);
        Emulator.press(Emulator.SOFT_LEFT);

        Emulator.waitUntil("the MIDlet to end", 10000, Emulator::destroyed);
        assertTrue(Emulator.screen() < 0);
    }
}
