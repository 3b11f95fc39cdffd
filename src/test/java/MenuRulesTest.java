import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on, computed by the game's own code and tables. */
public class MenuRulesTest {

    @BeforeClass
    public static void boot() {
        Menus.boot(false);
    }

    @AfterClass
    public static void end() {
        Emulator.stop();
    }

    /** Car 0 is owned, the other nine are for sale, dearer as they get faster; part levels get dearer. */
    @Test
    public void prices() {
        int[][] cars = (int[][]) Emulator.get("carTable");
        short[][] stats = (short[][]) Emulator.get("carBaseStats");
        assertEquals(2, cars[0][5]);
        for (int car = 1; car < 10; car++) {
            assertEquals(1, cars[car][5]);
            assertTrue(cars[car][6] > cars[car - 1][6]);
            assertTrue(stats[car][1] > stats[car - 1][1]); // top speed
        }
        byte[][][] parts = (byte[][][]) Emulator.get("partLevelStats");
        for (int part = 0; part < 4; part++) {
            assertEquals(6, parts[part].length); // stock and stages 1-5
            for (int level = 2; level < 6; level++) {
                assertTrue(parts[part][level][0] > parts[part][level - 1][0]);
            }
        }
        assertEquals(1500, parts[0][1][0] * 100); // engine stage 1
    }

    /** Each engine stage lowers the 0-100 time and raises top speed; tyres raise grip. */
    @Test
    public void partStats() {
        short[] car = ((short[][]) Emulator.get("carBaseStats"))[0];
        int[] sums = new int[5];
        int time = Integer.MAX_VALUE;
        int top = 0;
        for (int level = 0; level < 6; level++) {
            Emulator.call("AppFlags", "sumPartValues", sums, new byte[] {(byte) level, 0, 0, 0});
            int t = (Integer) Emulator.call("AppFlags", "applyPartOffset", (int) car[0], 1, sums);
            int s = (Integer) Emulator.call("AppFlags", "applyPartOffset", (int) car[1], 2, sums);
            assertTrue(t < time && s > top);
            time = t;
            top = s;
        }
        assertEquals(99, time); // 11.0 s with the stock engine, 9.9 s with stage 5
        Emulator.call("AppFlags", "sumPartValues", sums, new byte[] {0, 0, 5, 0});
        assertTrue((Integer) Emulator.call("AppFlags", "applyPartOffset", (int) car[2], 3, sums) > car[2]);
    }

    /** Events open when the points reach their threshold; a city opens with its first event. */
    @Test
    public void unlockByPoints() {
        byte[][] events = (byte[][]) Emulator.get("eventStates");
        Emulator.set("careerPoints", 15);
        Emulator.call("AppFlags", "activateThresholdCells");
        assertEquals(0, events[1][0]);
        assertEquals(1, events[0][3]); // Rookie Cup event 3 needs 6
        Emulator.set("careerPoints", 16);
        Emulator.call("AppFlags", "activateThresholdCells");
        assertEquals(1, events[1][0]); // Club Cup events 0-2 need 16
        assertEquals(1, events[1][2]);
        assertEquals(0, events[1][3]);
    }

    /** Gold scores 3, silver 2, bronze 1, each objective 1 more; all 42 events perfect are 210 = 100%. */
    @Test
    public void completion() {
        byte[][] medals = (byte[][]) Emulator.get("stageMedals");
        byte[][][] objectives = (byte[][][]) Emulator.get("objectiveResults");
        assertEquals(0, Emulator.call("AppFlags", "countCareerPoints"));
        medals[0][0] = 1;
        objectives[0][0][0] = 1;
        assertEquals(3, Emulator.call("AppFlags", "countCareerPoints"));
        for (int city = 0; city < 7; city++) {
            for (int event = 0; event < 6; event++) {
                medals[city][event] = 0;
                objectives[city][event][0] = 1;
                objectives[city][event][1] = 1;
            }
        }
        assertEquals(210, Emulator.call("AppFlags", "countCareerPoints"));
        Emulator.call("AppFlags", "setProfileDefaults");
    }

    /** A record of the wrong size is replaced by a fresh profile. */
    @Test
    public void damagedRecordStartsFresh() throws Exception {
        Emulator.set("money", 999);
        ((byte[]) Emulator.get("carStates"))[5] = 2;
        Emulator.call("AppFlags", "saveState");
        RecordStore.openRecordStore("F5", false).setRecord(1, new byte[10], 0, 10);
        assertFalse((Boolean) Emulator.call("AppFlags", "loadState"));
        assertEquals(0, Emulator.getInt("money"));
        assertEquals(1, Emulator.getInt("carStates", 5));
        assertEquals(Menus.offset("RECORD_SIZE"), Menus.record().length);
    }
}
