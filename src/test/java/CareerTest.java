import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Career and challenges up to the race loading, the hidden key sequence. */
public class CareerTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    private static boolean flag(String name) {
        return (Boolean) Emulator.get(name);
    }

    /** Race loading (46) or, once it is done, the "press a key" screen (17) that only follows it. */
    private static void waitRaceLoading() {
        Emulator.waitUntil("race loading", 10000, () -> Emulator.screen() == 46 || Emulator.screen() == 17);
    }

    @Test
    public void careerToRaceLoading() {
        Menus.boot(false);
        Menus.openCareer(); // tutorial offer 61 answered "no"
        assertEquals(1, Menus.record()[Menus.offset("TUTORIAL_OFFERED")]);
        Menus.press(Emulator.SOFT_RIGHT, 18);
        Menus.open(172, 27); // not offered again

        Emulator.press(Emulator.RIGHT); // Club Cup, locked
        Emulator.press(Emulator.FIRE);
        assertEquals(27, Emulator.screen());
        Emulator.press(Emulator.LEFT);
        Menus.press(Emulator.FIRE, 28); // Rookie Cup events 0-2 open, 3-5 locked
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(28, Emulator.screen());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Menus.press(Emulator.FIRE, 29);
        assertEquals(0, Emulator.getInt("raceConfig", 1)); // city
        assertEquals(1, Emulator.getInt("raceConfig", 2)); // event
        Emulator.press(Emulator.FIRE); // the car in use
        waitRaceLoading();
    }

    @Test
    public void challengeToRaceLoading() {
        Menus.boot(false);
        Menus.open(178, 61);
        Menus.press(Emulator.SOFT_LEFT, 64); // map of the first place
        Menus.press(Emulator.FIRE, 65); // its modes: 0 open, 1 locked
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(65, Emulator.screen());
        Emulator.press(Emulator.LEFT);
        Menus.press(Emulator.FIRE, 29);
        Emulator.press(Emulator.FIRE);
        waitRaceLoading();
        assertEquals(0, Emulator.getInt("gameMode"));
        assertTrue(flag("challengeMode")); // a challenge race
    }

    @Test
    public void hiddenKeySequence() {
        Menus.boot(false);
        for (char c : "79133971*".toCharArray()) {
            Emulator.press(c);
        }
        assertTrue(flag("cheatsEnabled"));
        Emulator.press('1');
        Emulator.waitUntil("money", 2000, () -> Emulator.getInt("money") == 1000000);
        Emulator.press('7'); // opens the events of the next city: row 0, then row 1
        Emulator.press('7');
        Emulator.waitUntil("Club Cup open", 2000, () -> Menus.get2("eventStates", 1, 5) == 2);
        assertEquals(0, Menus.get2("eventStates", 2, 0));
        Emulator.press('9'); // every medal and objective
        Emulator.waitUntil("all gold", 2000, () -> (Integer) Emulator.call("AppFlags", "countCareerPoints") == 210);
        Emulator.press('3'); // everything open, and money
        Emulator.waitUntil("all open", 2000, () -> Emulator.getInt("money") == 2000000);
        assertEquals(2, Menus.get2("eventStates", 6, 5));
        assertEquals(2, Menus.get2("challengeStates", 5, 6));

        for (char c : "79133971*".toCharArray()) { // the sequence again turns the keys off
            Emulator.press(c);
        }
        int money = Emulator.getInt("money");
        Emulator.press('1');
        assertEquals(money, Emulator.getInt("money"));
    }
}
