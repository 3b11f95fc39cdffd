import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The race jobs, each driven by keys from the main menu: race, opponents by mode, crash and
 * respawn, win, lose, pause, tutorial. To stay short a test may move the player to a finish line
 * or cut the countdown short; the screens and keys of the job itself are the user's.
 */
public class RaceTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    private static int player(String name) {
        return Races.getInt(Races.player(), name);
    }

    private static boolean flag(String name) {
        return (Boolean) Emulator.get(name);
    }

    /** Speeds up the player (m/s in 4.12) as if it had driven a while. */
    private static void speed(int value) {
        Races.set(Races.player(), "speed", value);
    }

    /** Puts every rival (the visible one and those counted in virtualRacers) ahead of the player. */
    private static void rivalsAhead() {
        int[][] rivals = (int[][]) Races.get("PlayerState", "virtualRacers");
        for (int i = 0; i < rivals.length; i++) {
            rivals[i][0] = Races.position() + 3000 + 1000 * i;
        }
        Object ai = Emulator.get("aiCar");
        Emulator.call(ai, "moveForward", 3000 - (Integer) Emulator.call(ai, "distanceTo", Races.player()));
    }

    @Test
    public void raceDrivenToItsEnd() {
        Races.boot();
        Races.open(171); // Play
        Emulator.waitScreen(46, 10000); // race loading
        Emulator.sleep(200);
        Emulator.screenshot("race-46-loading");
        Races.start();
        Emulator.sleep(1500);
        assertEquals(56, Emulator.screen()); // the countdown runs by itself
        Emulator.waitScreen(53, 15000);
        assertEquals(0, Emulator.getInt("gameMode")); // the first event: a race of 2 laps
        assertEquals(2, Emulator.getInt("lapCount"));

        int speed = player("speed");
        int position = Races.position();
        Emulator.sleep(2500);
        assertTrue(player("speed") > speed + 8192); // the throttle is automatic
        assertTrue(Races.position() > position + 512); // the road scrolls
        Emulator.screenshot("race-53-hud");

        speed(61440); // 15 m/s: full steering
        int lateral = player("lateral");
        Emulator.hold(Emulator.RIGHT, 500);
        assertTrue(player("lateral") > lateral + 200);
        lateral = player("lateral");
        Emulator.hold('4', 500); // 4 also steers left
        assertTrue(player("lateral") < lateral - 200);
        speed(61440);
        Emulator.hold(Emulator.DOWN, 500); // brake
        assertTrue(player("speed") < 61440 - 8192);

        Races.placeBeforeLine(1, 1500);
        Emulator.waitUntil("lap 2", 5000, () -> Races.getInt("PlayerState", "lap") == 2);
        assertEquals(1, Emulator.getInt("raceStats", 1)); // laps done
        assertFalse(flag("raceFinished"));

        Races.placeBeforeLine(2, 1500); // the last line: the race ends, first of four
        Emulator.waitUntil("the end of the race", 5000, () -> flag("raceFinished"));
        assertTrue((Boolean) Races.get("PlayerState", "finished"));
        assertEquals(0, Emulator.getInt("racePlace"));
        assertTrue(flag("raceWon")); // mode 0 is won in the first three places
        Emulator.sleep(2500);
        Emulator.screenshot("race-53-won");
        assertEquals(53, Emulator.screen()); // the win screen waits for FIRE
    }

    @Test
    public void winResultsAndNextEvent() {
        Races.boot();
        ((byte[][]) Emulator.get("stageMedals"))[0][1] = 0; // gold in event 1 already: 3 points
        ((byte[][]) Emulator.get("eventStates"))[0][1] = 2;
        Races.play();
        Races.skipCountdown();
        Races.placeBeforeLine(2, 1500);
        Emulator.waitUntil("the result saved", 8000, () -> flag("resultSaved"));
        int earned = Emulator.getInt("raceEarnings");
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(37, 20000); // through the teardown (47) and the menu loader (14)
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE); // shows the amounts
        Emulator.screenshot("win-37-results");
        int money = Emulator.getInt("money");
        assertEquals(earned + 5000, money); // the race's earnings and the prize of the first place
        assertEquals(money, Races.savedInt("MONEY"));
        assertEquals(2, Races.get2("eventStates", 0, 0)); // event 0 won
        assertEquals(0, Races.get2("stageMedals", 0, 0)); // gold medal

        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(39, 5000); // 6 points: event 3 opens
        assertEquals(1, Races.get2("eventStates", 0, 3));
        Emulator.sleep(300);
        Emulator.screenshot("win-39-unlocked");
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the event list", 5000, () -> Emulator.screen() == 28);
        assertEquals(2, Emulator.getInt("selection", 2)); // the next open event is chosen
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(27, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(18, 5000);
        assertEquals(179, Emulator.getInt("activeItems", 0)); // "Play" is now "Continue"
        Races.play();
        assertEquals(0, Emulator.getInt("currentLevel"));
        assertEquals(2, Emulator.getInt("currentEvent")); // event 2 of the first cup
    }

    @Test
    public void loseRetryAndQuit() {
        Races.boot();
        Races.play();
        Races.skipCountdown();
        Races.placeBeforeLine(2, 1500);
        rivalsAhead();
        Emulator.waitScreen(51, 8000); // fourth of four: lost
        assertEquals(3, Emulator.getInt("racePlace"));
        Emulator.sleep(300);
        Emulator.screenshot("lose-51");
        Races.press(Emulator.FIRE, 56); // "yes": try again, from the countdown
        assertEquals(1, Races.getInt("PlayerState", "lap"));
        assertTrue(Races.position() < 0); // back on the grid
        Races.skipCountdown();
        Races.placeBeforeLine(2, 1500);
        rivalsAhead();
        Emulator.waitScreen(51, 8000);
        Emulator.press(Emulator.DOWN); // "no": quit
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(28, 20000); // the lost race's results skip to the event list
        assertEquals(0, Emulator.getInt("money"));
        assertEquals(1, Races.get2("eventStates", 0, 0)); // still open, not won
    }

    @Test
    public void crashAndRespawn() {
        Races.boot();
        Races.play();
        Races.skipCountdown();
        speed(163840); // 40 m/s
        Races.down(Emulator.LEFT); // into the barrier
        Emulator.waitScreen(54, 5000);
        Races.up(Emulator.LEFT);
        assertTrue(flag("crashed"));
        assertEquals(0, player("speed"));
        assertEquals(1, Emulator.getInt("raceStats", 0)); // crashes this race
        int position = Races.position();
        Emulator.sleep(300);
        Emulator.screenshot("crash-54");
        Emulator.waitScreen(57, 5000);
        Emulator.waitScreen(53, 3000);
        assertFalse(flag("crashed"));
        assertTrue(Math.abs(player("lateral")) < Emulator.getInt("roadWidth")); // back on the road
        assertTrue(Math.abs(Races.position() - position) < 1024); // where it crashed
        Emulator.sleep(1000);
        assertTrue(player("speed") > 0); // and racing on
        assertFalse(flag("raceFinished"));
    }

    @Test
    public void chaseChallengeCaughtByThePursuer() {
        Races.boot();
        for (char c : "79133971*3".toCharArray()) { // the hidden key sequence, then 3: all open
            Emulator.press(c);
        }
        Races.open(178); // challenges
        Races.press(Emulator.SOFT_LEFT, 64); // no tutorial
        Races.press(Emulator.FIRE, 65); // the first place
        for (int i = 0; i < 6; i++) { // its chase
            Emulator.press(Emulator.RIGHT);
        }
        Races.press(Emulator.FIRE, 29);
        Emulator.press(Emulator.FIRE); // the car in use
        Races.start();
        Races.skipCountdown();
        assertEquals(6, Emulator.getInt("gameMode"));
        Object pursuer = Emulator.get("bossEntity");
        Races.set("PlayerState", "pursuerTimer", 30000); // it comes after 8 s; here after 0.5 s
        Emulator.waitUntil("the pursuer", 3000, () -> (Boolean) Races.get(pursuer, "active"));
        Emulator.sleep(300);
        Emulator.screenshot("chase-pursuer");
        assertFalse((Boolean) Races.get(Emulator.get("aiCar"), "active")); // no racer in a chase
        speed(0);
        Emulator.waitScreen(54, 5000); // caught
        assertEquals(1, Emulator.getInt("chaseState"));
        Emulator.waitScreen(51, 8000); // lost: caught before 40 s
        assertFalse(flag("raceWon"));
    }

    @Test
    public void tutorialFromTheOfferAndFromOptions() {
        Races.boot();
        Races.open(172); // the career's first visit offers the tutorial
        Emulator.waitScreen(61, 5000);
        Emulator.press(Emulator.UP); // "yes"
        Emulator.press(Emulator.FIRE);
        Races.start();
        Emulator.waitScreen(58, 5000);
        assertTrue(flag("isTutorial"));
        Emulator.screenshot("tutorial-58");
        Emulator.set("tutorialStep", 37); // on to its last panel
        Emulator.set("stepStartMillis", System.currentTimeMillis() - 20000L);
        Emulator.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(27, 20000); // back to the career
        Races.press(Emulator.SOFT_RIGHT, 18);

        Races.open(174);
        Emulator.waitScreen(20, 5000);
        for (int i = 0; i < 6 && Emulator.getInt("selection", 1) != 4; i++) { // Tutorial
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Races.start();
        Emulator.waitScreen(58, 5000);
        java.util.Set<Integer> steps = runTutorial();
        for (int step : new int[] {0, 2, 9, 16, 19, 24, 28, 37}) { // hints, drive, slide, nitro, gauge, end
            assertTrue("step " + step, steps.contains(step));
        }
        assertTrue(Emulator.getInt("raceStats", 4) > 0); // FIRE fired the nitro in its drill
        Emulator.waitScreen(17, 20000); // the menus loaded
        Races.press(Emulator.FIRE, 20); // back in the options
        assertFalse(flag("isTutorial"));
        assertTrue(flag("tutorialFinished")); // done
    }

    /** Runs the tutorial (58) to its end: FIRE on each hint panel, timed drills cut short. */
    private static java.util.Set<Integer> runTutorial() {
        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        java.util.List<Integer> waits = java.util.Arrays.asList(2, 4, 8, 13, 20, 21, 26);
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.screen() >= 53 && Emulator.screen() <= 58 && System.currentTimeMillis() < end) {
            int step = Emulator.getInt("tutorialStep");
            seen.add(step);
            if (Emulator.screen() != 58 || step == 10 || step == 35) {
                Emulator.sleep(100); // ends by itself
            } else if (step == 16) {
                ((int[]) Emulator.get("raceStats"))[3] = 3000; // 3 s of sliding
            } else if (step == 28) {
                if (!(Boolean) Races.get("PlayerState", "boosting")) { // once the nitro is spent
                    Emulator.set("boostEnergy", 4096); // the gauge filled
                }
            } else if (waits.contains(step)) {
                Emulator.set("stepStartMillis", System.currentTimeMillis() - 20000L);
            } else {
                Emulator.press(Emulator.FIRE); // a hint panel, or the nitro drills 24 and 32
            }
            Emulator.sleep(50);
        }
        return seen;
    }

    @Test
    public void pauseMenu() {
        Races.boot();
        Races.play();
        Races.skipCountdown();
        Races.press(Emulator.SOFT_LEFT, 49);
        int position = Races.position();
        Emulator.sleep(500);
        assertEquals(position, Races.position()); // the race stands still
        Emulator.screenshot("pause-49");
        Races.press(Emulator.SOFT_RIGHT, 53); // back: resume (through 48)
        Races.interrupt(300); // an incoming call
        Emulator.waitScreen(49, 2000);

        for (int i = 0; i < 2; i++) { // Support, Restart, Options
            Emulator.press(Emulator.DOWN);
        }
        Races.press(Emulator.FIRE, 60);
        boolean sound = flag("sfxEnabled");
        Emulator.press(Emulator.FIRE); // sound on/off
        Emulator.waitUntil("sound toggled", 2000, () -> flag("sfxEnabled") != sound);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Races.press(Emulator.FIRE, 52); // help
        Emulator.press(Emulator.RIGHT);
        Emulator.waitUntil("page 2", 2000, () -> Emulator.getInt("selection", 1) == 1);
        Emulator.screenshot("pause-52-help");
        Races.press(Emulator.SOFT_RIGHT, 60);
        Races.press(Emulator.SOFT_RIGHT, 49);

        Emulator.press(Emulator.UP); // Restart
        Races.press(Emulator.FIRE, 50);
        Emulator.press(Emulator.UP); // "yes"
        Races.press(Emulator.FIRE, 56);
        assertTrue(Races.position() < 0); // on the grid again

        Races.press(Emulator.SOFT_LEFT, 49); // the countdown pauses too
        for (int i = 0; i < 3; i++) { // Quit race
            Emulator.press(Emulator.DOWN);
        }
        Races.press(Emulator.FIRE, 50);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(17, 20000); // teardown (47), menus loaded (14)
        Races.press(Emulator.FIRE, 18);

        Races.play();
        Races.press(Emulator.SOFT_LEFT, 49);
        for (int i = 0; i < 4; i++) { // Exit game
            Emulator.press(Emulator.DOWN);
        }
        Races.press(Emulator.FIRE, 50);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the MIDlet to end", 10000, Emulator::destroyed);
    }
}
