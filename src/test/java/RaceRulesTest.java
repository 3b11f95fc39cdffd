import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the race rests on, run tick by tick on a loaded race with the game loop held
 * (Races.freeze): finish and win rules per mode, laps and places, earnings, crash and respawn,
 * the camera blend and screen shake, the tracks of every stage and the car records.
 */
public class RaceRulesTest {

    @BeforeClass
    public static void loadRace() {
        Races.boot();
        Races.play();
        Races.skipCountdown();
        Races.freeze();
    }

    @AfterClass
    public static void end() {
        Races.thaw();
        Emulator.stop();
    }

    private static Object player() {
        return Races.player();
    }

    private static boolean flag(String name) {
        return (Boolean) Emulator.get(name);
    }

    private static int[] goals() {
        return (int[]) Emulator.get("raceGoals");
    }

    /** A fresh race in mode m, as the loader and the countdown leave it, on screen 53. */
    private static void race(int mode, int rivals, int laps) {
        Emulator.set("gameMode", mode);
        Emulator.set("opponentCount", rivals);
        Emulator.set("lapCount", laps);
        int[] challenge = (int[]) java.lang.reflect.Array.get(Emulator.get("challengeModeGoals"), mode);
        System.arraycopy(challenge, 0, goals(), 0, 4);
        Emulator.set("crashed", false);
        Emulator.set("chaseState", 0); // as the race setup (45) leaves it
        Emulator.call("AppFlags", "resetGame");
        Emulator.call("PlayerState", "startRace");
        Emulator.call("AppFlags", "setScreen", 53);
        Races.tick(1, 66);
    }

    /** One race tick with setup applied first; true if that tick ended the race as won. */
    private static boolean endsWon(Runnable setup) {
        setup.run();
        Races.tick(1, 66);
        assertTrue("the race ends", flag("raceFinished"));
        return flag("raceWon");
    }

    private static Runnable lapsDone(int place) {
        return () -> {
            Races.set("PlayerState", "lap", Emulator.getInt("lapCount") + 1);
            Emulator.set("racePlace", place);
        };
    }

    @Test
    public void finishAndWinRulesPerMode() {
        race(0, 3, 2); // race: the first three places win
        Races.tick(1, 66);
        assertFalse(flag("raceFinished"));
        assertTrue(endsWon(lapsDone(2)));
        race(0, 3, 2);
        assertFalse(endsWon(lapsDone(3)));

        race(1, 1, 3); // duel: first place only
        assertTrue(endsWon(lapsDone(0)));
        race(1, 1, 3);
        assertFalse(endsWon(lapsDone(1)));

        race(2, 1, 100); // elimination: ends when the round is over and the player is last
        assertTrue(endsWon(() -> { // ... or alone in front
            Emulator.set("raceTime", goals()[0] + 1);
            Emulator.set("racePlace", 0);
        }));
        race(2, 3, 100);
        assertFalse(endsWon(() -> {
            Emulator.set("raceTime", goals()[0] + 1);
            Emulator.set("racePlace", 3);
        }));

        race(3, 1, 5); // stunts: takedowns; the top goal ends it, the lowest wins
        assertTrue(endsWon(() -> Emulator.set("takedownCount", goals()[2])));
        race(3, 1, 5);
        assertFalse(endsWon(() -> {
            Emulator.set("takedownCount", goals()[0] - 1);
            Emulator.set("raceTime", goals()[3] * 1000 + 1000); // time over
        }));

        race(4, 0, 99); // time attack: the distance driven until the time limit gives the place
        Emulator.call(player(), "moveForward", 3400 * 128); // 3.4 km: 204 points (200, 300, 400)
        Races.tick(1, 66);
        assertEquals(2, Emulator.getInt("racePlace"));
        assertTrue(endsWon(() -> goals()[4] = goals()[3]));
        race(4, 0, 99);
        assertFalse(endsWon(() -> goals()[4] = goals()[3])); // not driven: place 3

        race(5, 7, 2); // countdown: the first three places
        assertTrue(endsWon(lapsDone(2)));
        race(5, 7, 2);
        assertFalse(endsWon(lapsDone(4)));

        race(6, 0, 5); // chase: caught after the survival goal wins, before it loses
        assertTrue(endsWon(() -> {
            Emulator.set("raceTime", goals()[0] * 1000);
            Emulator.set("chaseState", 1);
        }));
        race(6, 0, 5);
        assertFalse(endsWon(() -> {
            Emulator.set("raceTime", goals()[0] * 1000 - 1000);
            Emulator.set("chaseState", 1);
        }));
        race(6, 0, 5);
        assertTrue(endsWon(() -> Emulator.set("raceTime", goals()[3] * 1000 + 1000))); // never caught
    }

    private static boolean active(String car) {
        return (Boolean) Races.get(Emulator.get(car), "active");
    }

    /** Puts car dist units ahead of the player (negative: behind). */
    private static void placeCar(String car, int dist) {
        Object c = Emulator.get(car);
        Emulator.call(c, "moveForward", dist - (Integer) Emulator.call(c, "distanceTo", player()));
    }

    @Test
    public void opponentsByMode() {
        for (int mode : new int[] {0, 2, 5}) { // a visible racer ahead, the others counted
            race(mode, 3, 2);
            assertTrue(active("aiCar"));
            assertEquals(3, Emulator.getInt("racePlace")); // last of four on the grid
        }
        Races.tick(30, 66);
        assertTrue(active("chaserCar")); // traffic comes up after 2 s

        race(1, 1, 3); // duel: the rival comes in lap 2, 20 segments ahead
        Races.tick(5, 66);
        assertFalse(active("aiCar"));
        assertEquals(1, Emulator.getInt("racePlace"));
        Races.set(player(), "speed", 61440);
        Races.placeBeforeLine(1, 100);
        Races.tick(3, 66);
        assertTrue(active("aiCar"));
        assertTrue((Integer) Emulator.call(Emulator.get("aiCar"), "distanceTo", player()) > 19 * 1024);
        placeCar("aiCar", -3000); // passed
        Races.tick(2, 66);
        assertFalse(active("aiCar"));
        assertEquals(0, Emulator.getInt("racePlace"));

        race(3, 1, 5); // stunts: ramming a slower car from behind is a takedown
        Races.tick(1, 66);
        Object car = Emulator.get("aiCar");
        Races.set(car, "active", true);
        placeCar("aiCar", 500); // still behind it after this tick
        Races.set(car, "lateral", Races.getInt(player(), "lateral"));
        Races.set(car, "speed", 20000);
        Races.set(player(), "speed", 90000);
        Races.tick(1, 66);
        assertEquals(1, Emulator.getInt("takedownCount"));

        race(4, 0, 99); // time attack: alone on the road, the other cars stand where they were
        int[] before = {Races.getInt(Emulator.get("aiCar"), "pos"), Races.getInt(Emulator.get("chaserCar"), "pos")};
        Races.tick(60, 66);
        assertEquals(before[0], Races.getInt(Emulator.get("aiCar"), "pos"));
        assertEquals(before[1], Races.getInt(Emulator.get("chaserCar"), "pos"));
        assertFalse(active("bossEntity"));

        race(6, 0, 5); // chase: no racer; the pursuer comes after 8 s, behind
        before[0] = Races.getInt(Emulator.get("aiCar"), "pos");
        Races.tick(130, 66);
        assertEquals(before[0], Races.getInt(Emulator.get("aiCar"), "pos"));
        assertTrue(active("bossEntity"));
        assertTrue((Integer) Emulator.call(Emulator.get("bossEntity"), "distanceTo", player()) < 0);
    }

    @Test
    public void lapsAndPlaces() {
        race(0, 3, 2);
        assertTrue(Races.position() < 0); // the grid is behind the line
        Emulator.call(player(), "moveForward", 2048 - Races.position());
        Races.tick(1, 66);
        assertEquals(1, Races.getInt("PlayerState", "lap")); // crossing it from the grid starts lap 1

        Races.set(player(), "speed", 61440); // 15 m/s: 126 units a tick
        Races.placeBeforeLine(1, 100);
        Races.tick(3, 66);
        assertEquals(2, Races.getInt("PlayerState", "lap"));
        assertEquals(1, Emulator.getInt("raceStats", 1));
        assertFalse((Boolean) Races.get("PlayerState", "finished"));

        // Places: the visible racer and the others (virtualRacers) count when ahead of the player.
        int[][] rivals = (int[][]) Races.get("PlayerState", "virtualRacers");
        Object ai = Emulator.get("aiCar");
        int p = Races.position();
        rivals[0][0] = p + 20000;
        rivals[1][0] = p - 20000;
        Emulator.call(ai, "moveForward", -20000 - (Integer) Emulator.call(ai, "distanceTo", player()));
        Races.tick(1, 66);
        assertEquals(1, Emulator.getInt("racePlace"));
        Emulator.call(ai, "moveForward", 40000);
        Races.tick(1, 66);
        assertEquals(2, Emulator.getInt("racePlace"));
        int overtakes = Emulator.getInt("raceStats", 7);
        Emulator.call(player(), "moveForward", 30000); // past both
        Races.tick(1, 66);
        assertEquals(0, Emulator.getInt("racePlace"));
        assertEquals(overtakes + 1, Emulator.getInt("raceStats", 7)); // the counted one

        Races.set(player(), "speed", 61440);
        Races.placeBeforeLine(2, 100);
        Races.tick(3, 66);
        assertTrue((Boolean) Races.get("PlayerState", "finished"));
        assertTrue(flag("raceFinished"));

        race(2, 3, 100); // elimination: each round takes one rival off
        Emulator.call(player(), "moveForward", 50000); // in front
        Races.tick(1, 66);
        assertEquals(0, Emulator.getInt("racePlace"));
        Emulator.set("raceTime", goals()[0] + 1);
        Races.tick(1, 66);
        assertEquals(2, Emulator.getInt("opponentCount"));
        assertEquals(1, goals()[4]); // rounds done
        assertFalse(flag("raceFinished"));
    }

    @Test
    public void earnings() {
        race(0, 3, 2);
        int money = 1500000;
        Emulator.set("money", money);
        Emulator.set("cleanDriveTime", 15000); // 15 s without a crash or a scrape
        Races.tick(1, 66);
        int clean = Emulator.getInt("bonusAmounts", 4);
        assertEquals(clean, Emulator.getInt("raceEarnings"));
        assertEquals(clean, Races.get2("earningsRows", 8, 1));

        lapsDone(1).run(); // second place
        Emulator.waitUntil("the result", 100, () -> {
            Races.tick(1, 66);
            return flag("resultSaved");
        });
        assertEquals(1000000, Emulator.getInt("money")); // money is capped at the end
        ((byte[]) Emulator.get("keyStates"))[15] = -1; // FIRE on the win screen
        Races.tick(1, 66);
        int prize = Races.get2("placePrizes", 0, 1);
        assertEquals(prize, Races.get2("earningsRows", 0, 1));
        assertEquals(clean + prize, Emulator.getInt("raceEarnings"));
        assertEquals(1000000 + clean + prize, Emulator.getInt("money"));
        assertEquals(1000000 + clean + prize, Races.savedInt("MONEY"));
        assertEquals(47, Emulator.screen());
    }

    /** Ticks through the crash screen (54) and the respawn (57) back to the race. */
    private static void respawn() {
        for (int i = 0; i < 100 && Emulator.screen() != 53; i++) {
            Races.tick(1, 66);
        }
        assertEquals(53, Emulator.screen());
    }

    @Test
    public void crashAndRespawn() {
        race(0, 3, 2);
        Emulator.call(player(), "moveForward", 30 * 1024 + 500 - Races.position());
        Races.set(player(), "speed", 150000);
        Races.set(player(), "lateral", -900);
        Emulator.call("AppFlags", "startCrash");
        assertEquals(54, Emulator.screen());
        assertTrue(flag("crashed"));
        assertEquals(0, Races.getInt(player(), "speed"));
        assertEquals(1, Emulator.getInt("raceStats", 0));
        Emulator.call("AppFlags", "startCrash"); // already crashed: nothing more
        assertEquals(1, Emulator.getInt("raceStats", 0));
        respawn();
        assertFalse(flag("crashed"));
        assertEquals(30 * 1024 + 500, Races.position()); // where it crashed
        assertEquals(0, Races.getInt(player(), "lateral")); // in the middle of the road
        assertFalse((Boolean) Races.get(Emulator.get("chaserCar"), "active"));
        Races.tick(5, 66);
        assertTrue(Races.getInt(player(), "speed") > 0);
        assertFalse(flag("raceFinished"));

        short[] kinds = (short[]) Emulator.get("segmentDecor"); // no respawn on segment 31
        short kind = kinds[31];
        kinds[31] = (short) 0x8000;
        Emulator.call(player(), "moveForward", 31 * 1024 + 10 - Races.position());
        Emulator.call("AppFlags", "startCrash");
        respawn();
        kinds[31] = kind;
        assertEquals(32, Races.getInt(player(), "segment"));

        race(1, 1, 3); // duel: a crash in lap 1 costs 30 s
        int penalty = Emulator.getInt("rivalSpawnGap");
        Emulator.call("AppFlags", "startCrash");
        respawn();
        assertEquals(penalty + 30, Emulator.getInt("rivalSpawnGap"));

        race(6, 0, 5); // chase: a crash is being caught
        Emulator.call("AppFlags", "startCrash");
        assertEquals(1, Emulator.getInt("chaseState"));
        respawn();
        Races.tick(1, 66);
        assertTrue(flag("raceFinished"));
    }

    @Test
    public void cameraBlendAndScreenShake() {
        race(0, 3, 2);
        Emulator.call("AppFlags", "setScreen", 56); // the countdown's last step, with a good rev
        Emulator.set("introPhase", 19);
        Emulator.set("engineRevs", Emulator.getInt("idleRevs") * 3 / 2);
        Races.tick(1, 66);
        assertEquals(53, Emulator.screen());
        assertEquals(7, Races.getInt(player(), "viewMode"));
        int blend = Races.getInt("PlayerState", "VIEW_BLEND");
        assertTrue(Emulator.getInt("viewBlendTimer") > 0 && Emulator.getInt("viewBlendTimer") <= blend);
        Races.tick(blend / 270 + 2, 66); // 66 ms is 270 in 4.12 s
        assertEquals(0, Emulator.getInt("viewBlendTimer"));
        assertEquals(Emulator.getInt("cameraYTable", 7), Emulator.getInt("cameraY"));
        assertEquals(Emulator.getInt("focalLengthTable", 7), Emulator.getInt("focalLength"));
        assertEquals(Emulator.getInt("viewOffsetYTable", 7), Emulator.getInt("viewOffsetY"));

        Emulator.call(player(), "setViewMode", 1); // the same blend in the tutorial's frame update
        Emulator.call("AppFlags", "updateFrame");
        assertTrue(Emulator.getInt("viewBlendTimer") < blend);

        Emulator.set("shakeTimer", 2048);
        Races.tick(3, 66);
        assertTrue(Emulator.getInt("shakeTimer") < 2048);
        Races.tick(10, 66);
        assertEquals(0, Emulator.getInt("cameraShiftX"));
    }

    @Test
    public void everyStageRacesOnAReadableTrack() {
        Object frames = Emulator.get("scaledImages");
        Object tiles = Emulator.get("scaledOffsets");
        java.util.Set<Integer> lengths = new java.util.HashSet<>();
        try {
            for (int stage = 0; stage < 42; stage++) {
                int track = (Integer) Emulator.call("AppFlags", "readStageValue", stage / 6, stage % 6, 8, true);
                assertTrue("stage " + stage, (Boolean) Emulator.call("AppFlags", "loadTrack", track, 0));
                lengths.add(Emulator.getInt("segmentCount"));
                int curves = 0;
                for (int a : (int[]) Emulator.get("segmentTurns")) {
                    curves += a != 0 ? 1 : 0;
                }
                assertTrue(curves > 0);
            }
            assertEquals(7, lengths.size()); // seven tracks

            Emulator.set("challengeMode", false); // a career event: the track of its stage
            Emulator.call("AppFlags", "loadStage", 3, 0, true);
            assertEquals(3, Emulator.getInt("raceTrack"));
            Emulator.set("challengeMode", true); // a challenge: the track of its map
            Emulator.set("challengeMap", 5);
            Emulator.call("AppFlags", "loadStage", 0, 0, true);
            assertEquals(5, Emulator.getInt("raceTrack"));
        } finally {
            Emulator.set("challengeMode", false);
            Emulator.call("AppFlags", "loadTrack", 0, 0);
            Emulator.set("scaledImages", frames);
            Emulator.set("scaledOffsets", tiles);
        }
    }

    /** A tunnel across the start line is drawn on both sides of the lap's seam. */
    @Test
    public void tunnelAcrossTheStartLine() {
        race(0, 3, 2);
        byte[] cells = (byte[]) Emulator.get("roadsideFlags");
        byte[] before = cells.clone();
        try {
            for (int i = -3; i < 3; i++) {
                cells[(i + cells.length) % cells.length] = (byte) 0xE0;
            }
            Races.tick(3, 66);
        } finally {
            System.arraycopy(before, 0, cells, 0, cells.length);
        }
    }

    /** Speed and lateral position of car record `record` after seconds of driving (keys as set). */
    private static int[] drive(int record, int seconds) {
        Object car;
        try {
            java.lang.reflect.Constructor<?> make = Emulator.gameClass("PlayerState").getDeclaredConstructor(int.class);
            make.setAccessible(true);
            car = make.newInstance(1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Emulator.call("AppFlags", "loadCarRecord", record, car);
        for (int i = 0; i < seconds * 15; i++) {
            Emulator.call(car, "updatePlayer", 273);
        }
        return new int[] {Races.getInt(car, "speed"), Races.getInt(car, "lateral")};
    }

    @Test
    public void carsDriveByTheirRecords() {
        race(0, 3, 2);
        byte[] keys = (byte[]) Emulator.get("keyStates");
        java.util.Arrays.fill(keys, (byte) 0);
        int[] fast = drive(1, 5); // record 1: 240 km/h, acceleration 47
        int[] slow = drive(8, 5); // record 8: 160 km/h, acceleration 20
        assertTrue(fast[0] > slow[0] * 3 / 2);
        assertTrue(drive(1, 60)[0] > drive(8, 60)[0] * 4 / 3);
        keys[14] = 5; // right held
        assertTrue(drive(1, 1)[1] > drive(8, 1)[1]); // steering 38 against 20
        keys[14] = 0;
    }
}
