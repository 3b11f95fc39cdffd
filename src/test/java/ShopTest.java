import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Buying and recolouring a car (screen 29), upgrading it in the garage (31). */
public class ShopTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    /** Main menu → career → first event → car screen, on the car in use (car 0, owned). */
    private static void openCars() {
        Menus.openCareer();
        Menus.press(Emulator.FIRE, 28);
        Menus.press(Emulator.FIRE, 29);
    }

    @Test
    public void buyAndRecolourCar() {
        Menus.boot(false);
        openCars();
        for (int car = 0; car < 4; car++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.waitUntil("car 4 shown", 2000, () -> Emulator.getInt("selection", 3) == 4);
        Races.freeze();
        Emulator.set("clearBackground", true); // a full redraw
        assertTrue(Emulator.textsOfOneTick().contains("1.02 G")); // grip 102 hundredths
        Races.thaw();
        for (int car = 4; car > 1; car--) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.waitUntil("car 1 shown", 2000, () -> Emulator.getInt("selection", 3) == 1); // for sale at 14,000
        Emulator.set("money", 13999);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("\"not enough money\"", 2000, () -> (Boolean) Emulator.get("buyingMode"));
        Emulator.screenshot("shop-no-money");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("back to the car", 2000, () -> !(Boolean) Emulator.get("buyingMode"));
        assertEquals(1, Emulator.getInt("carStates", 1)); // still for sale

        Emulator.set("money", 14000);
        Emulator.press(Emulator.FIRE); // price confirm: "no" preselected, "yes" above it
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("car 1 bought", 2000, () -> Emulator.getInt("carStates", 1) == 2);
        assertEquals(0, Emulator.getInt("money"));
        byte[] rec = Menus.record();
        assertEquals(2, rec[Menus.offset("CAR_STATES") + 1]);
        assertEquals(0, Menus.intAt(rec, Menus.offset("MONEY")));
        Emulator.press(Emulator.SOFT_LEFT); // "car bought" → it becomes the car in use
        Emulator.waitUntil("car 1 in use", 2000, () -> Emulator.getInt("raceConfig", 0) == 1);

        Emulator.press(Emulator.DOWN); // next colour
        Emulator.waitUntil("colour 1", 2000, () -> Menus.get2("carColourChoice", 1, 0) == 1);
        Emulator.press(Emulator.FIRE); // keep it (and go on to the race)
        Emulator.waitUntil("colour saved", 2000, () -> Menus.record()[Menus.offset("COLOURS") + 1] == 1);
    }

    @Test
    public void upgradeInGarage() {
        Menus.boot(false);
        Emulator.set("money", 4499);
        openCars();
        Menus.press('0', 31); // garage of car 0, engine selected
        Emulator.press(Emulator.FIRE); // engine stage 1 for 1,500
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("engine stage 1", 2000, () -> Menus.get2("carPartLevels", 0, 0) == 1);
        assertEquals(2999, Emulator.getInt("money"));
        byte[] rec = Menus.record();
        assertEquals(1, rec[399]); // carPartLevels[0][0]
        assertEquals(2999, Menus.intAt(rec, Menus.offset("MONEY")));

        Menus.press(Emulator.FIRE, 32); // stage 2 costs 3,000: not enough money
        Menus.press(Emulator.SOFT_LEFT, 31);
        assertEquals(1, Menus.get2("carPartLevels", 0, 0));
        Menus.press(Emulator.SOFT_RIGHT, 29);
    }
}
