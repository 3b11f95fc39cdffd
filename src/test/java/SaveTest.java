import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Exit saves the profile; a restart (file-backed RMS) loads it back. */
public class SaveTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void exitSavesAndRestartLoads() {
        Menus.boot(true);
        Emulator.set("money", 12345);
        ((byte[]) Emulator.get("carStates"))[4] = 2; // a car bought
        ((byte[][]) Emulator.get("carColourChoice"))[4][0] = 3; // its colour
        ((byte[][]) Emulator.get("carPartLevels"))[4][2] = 5; // its tyres at stage 5
        ((byte[][]) Emulator.get("stageMedals"))[0][0] = 1; // a silver medal
        ((byte[][][]) Emulator.get("objectiveResults"))[0][0][1] = 1; // an objective met
        ((byte[][]) Emulator.get("eventStates"))[1][0] = 1; // an event open
        Emulator.set("playerName", "ACE");
        Menus.open(174, 20);
        Emulator.press(Emulator.FIRE); // sound off: saved on exit only
        Emulator.waitUntil("sound off", 2000, () -> !(Boolean) Emulator.get("sfxEnabled"));
        Menus.press(Emulator.SOFT_RIGHT, 18);
        Menus.open(177, 19);
        Emulator.press(Emulator.DOWN); // "yes"
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the MIDlet to end", 10000, Emulator::destroyed);
        Emulator.stop();

        Menus.start(true); // the record is loaded by now
        assertFalse((Boolean) Emulator.get("sfxEnabled"));
        assertTrue((Boolean) Emulator.get("musicEnabled"));
        assertEquals(12345, Emulator.getInt("money"));
        assertEquals(2, Emulator.getInt("carStates", 4));
        assertEquals(3, Menus.get2("carColourChoice", 4, 0));
        assertEquals(5, Menus.get2("carPartLevels", 4, 2));
        assertEquals(1, Menus.get2("stageMedals", 0, 0));
        assertEquals(1, ((byte[][][]) Emulator.get("objectiveResults"))[0][0][1]);
        assertEquals(1, Menus.get2("eventStates", 1, 0));
        assertEquals("ACE", Emulator.get("playerName"));
    }
}
