/*
 * Drives the game through the emulator by key presses and checks each settings-side screen: the
 * start-up sound question, the statistics counts, the option toggles with progress reset, credits
 * scrolling, and the support and operator links. Game fields are read and set by name through
 * Emulator, and saved values are read back from the record through Menus. The two link tests see
 * the opened URL only in MicroEmulator's log, so they first call logged(), which installs an
 * appender in the shared static field; tearDown removes it again before stopping the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/** Sound question, statistics, options, credits, operator and support links. */
public class SettingsTest {

    /**
     * Holds the appender that logged() last registered, so tearDown can unregister it and a test's
     * capture does not carry over into the next test.
     */
    private static LoggerAppender appender;

    @After
    public void tearDown() {
        Logger.removeAppender(appender);
        Emulator.stop();
    }

    /**
     * Unboxes a Boolean game field, so a field of any other type fails with a ClassCastException.
     */
    private static boolean flag(String name) {
        return (Boolean) Emulator.get(name);
    }

    @Test
    public void soundQuestionNo() {
        Menus.start(false);
        Emulator.press(Emulator.DOWN); // "no"
        Menus.press(Emulator.SOFT_LEFT, 18);
        assertFalse(flag("sfxEnabled")); // sound effects
        assertFalse(flag("musicEnabled"));
        Menus.open(174, 20);
        Emulator.screenshot("options-sound-off");
    }

    @Test
    public void statistics() {
        Menus.boot(false);
        ((byte[][]) Emulator.get("stageMedals"))[0][1] = 0; // a gold medal
        ((byte[][]) Emulator.get("carPartLevels"))[0][2] = 1; // an upgrade of the car in use
        Menus.open(196, 25);
        Emulator.sleep(300);
        Emulator.screenshot("statistics");
        assertEquals(1, Emulator.getInt("careerStats", 0)); // gold medals
        assertEquals(1, Emulator.getInt("careerStats", 3)); // cars owned
        assertEquals(1, Emulator.getInt("careerStats", 4) / 10); // upgrades
        assertEquals(0, Emulator.getInt("completionRank")); // rank: 3 points of 210
        Menus.press(Emulator.SOFT_RIGHT, 18);
    }

    @Test
    public void options() {
        Menus.boot(false);
        assertTrue(flag("sfxEnabled") && flag("musicEnabled")); // "yes" at start-up
        Emulator.set("gameStarted", true); // a race was finished: reset is offered
        Emulator.set("money", 5000);
        Menus.open(174, 20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("sound off", 2000, () -> !flag("sfxEnabled"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("music off", 2000, () -> !flag("musicEnabled"));
        boolean units = flag("metricUnits");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("units changed", 2000, () -> flag("metricUnits") != units);
        // The saved byte holds the new setting: if units was true (metric) before the toggle, byte
        // 2 is expected to be 0, otherwise 1.
        assertEquals(units ? 0 : 1, Menus.record()[2]); // saved at once

        Emulator.press(Emulator.DOWN);
        // UP moves to "yes" and SOFT_LEFT confirms it; screen 63 is expected to show once the
        // reset is done.
        Menus.press(Emulator.FIRE, 36); // reset progress?
        Emulator.press(Emulator.UP);
        Menus.press(Emulator.SOFT_LEFT, 63);
        assertEquals(0, Emulator.getInt("money"));
        assertFalse(flag("gameStarted"));
        assertEquals(0, Menus.intAt(Menus.record(), Menus.offset("MONEY")));
        Menus.press(Emulator.SOFT_LEFT, 20);

        Menus.press(Emulator.FIRE, 21); // the same row is now help
        Emulator.press(Emulator.RIGHT);
        // In the help screen, selection index 0 is the page being shown, counted from 0.
        Emulator.waitUntil("page 2", 2000, () -> Emulator.getInt("selection", 0) == 1);
        Emulator.press(Emulator.LEFT);
        Emulator.waitUntil("page 1", 2000, () -> Emulator.getInt("selection", 0) == 0);
        Menus.press(Emulator.SOFT_RIGHT, 20);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // tutorial
        // The poll accepts either the loading screen (46) or the "press a key" screen (17),
        // because loading may already be over by the time the condition is checked.
        Emulator.waitUntil("tutorial loading", 10000, () -> Emulator.screen() == 46 || Emulator.screen() == 17);
        assertTrue(flag("isTutorial"));
    }

    @Test
    public void creditsScroll() throws IOException {
        Menus.boot(false);
        Menus.open(176, 22);
        // 15 is the length of "MIDlet-Version:", so substring(15).trim() leaves just the version;
        // get() throws if the descriptor has no such line.
        String version = Files.readAllLines(Paths.get("target/game.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        assertTrue(((String) Emulator.get("creditsText")).contains(" " + version + "\n"));
        int start = Emulator.getInt("scrollOffset");
        Emulator.hold(Emulator.DOWN, 600);
        int forward = Emulator.getInt("scrollOffset");
        assertTrue(forward - start > 40); // 7 a frame instead of 2
        Emulator.hold(Emulator.UP, 600);
        assertTrue(Emulator.getInt("scrollOffset") < forward);
        Menus.press(Emulator.SOFT_RIGHT, 18);
    }

    @Test
    public void supportLink() {
        List<String> log = logged();
        Menus.boot(false);
        Menus.openCareer();
        Menus.press(Emulator.FIRE, 28);
        Menus.press(Emulator.FIRE, 29);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(17, 20000); // race loaded
        Emulator.press(Emulator.FIRE); // countdown
        Emulator.waitScreen(56, 5000);
        Menus.press(Emulator.SOFT_LEFT, 49); // pause; its first entry is the support link
        Menus.press(Emulator.FIRE, 50);
        Emulator.press(Emulator.UP); // "yes"
        Emulator.press(Emulator.SOFT_LEFT);
        // The condition is checked again on each poll against the whole log turned into one
        // string, so the URL may arrive in any logged message.
        Emulator.waitUntil("the support URL", 3000, () -> log.toString().contains("http://localhost/support"));
        // After the link opens, the pause dialog (50) is still showing and the MIDlet has not
        // ended, unlike the operator link below.
        assertEquals(50, Emulator.screen());
        assertFalse(Emulator.destroyed());
    }

    /** Collects MicroEmulator's log messages (platformRequest logs the URL) until the test ends. */
    private static List<String> logged() {
        List<String> log = new CopyOnWriteArrayList<>();
        // Each entry joins the event's message and its formatted data, the part where the opened
        // URL is checked for.
        appender = e -> log.add(e.getMessage() + " " + e.getFormatedData());
        Logger.addAppender(appender);
        return log;
    }

    @Test
    public void operatorLink() {
        List<String> log = logged();
        Menus.boot(false);
        Menus.open(182, 6);
        // Choosing the operator entry (182, screen 6) opens the URL and then ends the MIDlet.
        Emulator.waitUntil("the MIDlet to end", 5000, Emulator::destroyed);
        // on a phone the VM ends with the MIDlet; here the game's loop is ended by hand
        Emulator.call("AppFlags", "stopGameLoop");
        assertTrue(log.toString().contains("http://localhost/operator"));
    }
}
