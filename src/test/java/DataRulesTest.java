import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules boot rests on: pack reading, text lookup, the save record round trip. */
public class DataRulesTest {

    @BeforeClass
    public static void boot() {
        Emulator.start();
        Emulator.waitScreen(16, 60000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(18, 10000);
    }

    @AfterClass
    public static void end() {
        Emulator.stop();
    }

    private static Object member(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The game's car loader reads record 0 of pack /6 (src/main/packs/6/0.dat) field by field. */
    @Test
    public void carRecordIsReadFromPack6() throws Exception {
        java.lang.reflect.Constructor<?> make = Emulator.gameClass("PlayerState").getDeclaredConstructor(int.class);
        make.setAccessible(true);
        Object car = make.newInstance(1);
        assertEquals(4, Emulator.call("AppFlags", "loadCarRecord", 0, car));
        assertEquals(1250 << 8, member(car, "weight"));
        assertEquals((192 << 12) * 10 / 36, ((int[]) member(car, "gearSpeeds"))[3]);
        assertEquals((short) 32, ((short[]) member(car, "stats"))[4]);
        assertEquals((byte) 4, member(car, "colorIndex"));
    }

    /** Texts come from pack /3; an unknown id gives "", an invalid one no bytes. */
    @Test
    public void textLookup() throws Exception {
        assertEquals("Exit", Emulator.call("Assets", "getText", 177));
        assertArrayEquals("Play".getBytes("UTF-8"), (byte[]) Emulator.call("Assets", "getTextBytes", 171));
        assertEquals("", Emulator.call("Assets", "getText", 30000));
        assertNull(Emulator.call("Assets", "getTextBytes", -1));
    }

    /** saveState writes record 1 of store "F5"; loadState reads the same values back. */
    @Test
    public void saveRecordRoundTrip() throws Exception {
        Emulator.set("money", 123456);
        Emulator.set("playerName", "ACE");
        ((byte[]) Emulator.get("carStates"))[3] = 2;
        Emulator.call("AppFlags", "saveState");
        Emulator.set("money", 0);
        Emulator.set("playerName", "");
        ((byte[]) Emulator.get("carStates"))[3] = 0;
        Emulator.call("AppFlags", "loadState");
        assertEquals(123456, Emulator.getInt("money"));
        assertEquals("ACE", Emulator.get("playerName"));
        assertEquals(2, Emulator.getInt("carStates", 3));
    }
}
