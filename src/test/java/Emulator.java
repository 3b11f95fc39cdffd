import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs the game in MicroEmulator's Headless mode inside the test JVM (240x320,
 * the properties of target/game.jad, classes and packs from target/classes).
 * The game's classes come from MicroEmulator's own class loader, so tests reach AppFlags only
 * through this class (reflection), never by referring to AppFlags directly.
 * MicroEmulator and the game keep static state: surefire gives each test class its own JVM.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    /** The game reads the keys once a frame, at most every 66 ms. */
    public static final int FRAME_MS = 66;

    private static final String HOME = System.getProperty("user.home");
    private static MIDlet midlet;
    private static Class<?> game;

    private Emulator() {
    }

    /** Starts the game with an in-memory record store. */
    public static void start() {
        start(false);
    }

    /**
     * Starts the game. fileRms: records go to files under target/home/.microemulator, emptied
     * at the first start(true) of the JVM; they survive a stop() and a new start(true).
     */
    public static void start(boolean fileRms) {
        if (fileRms && System.getProperty("user.home").equals(HOME)) {
            // read once by MicroEmulator's Config, so set before the first start
            System.setProperty("user.home", new File("target/home").getAbsolutePath());
            delete(new File("target/home"));
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", fileRms ? "file" : "memory",
            "--appclasspath", new File("target/classes").getAbsolutePath(),
            "--resizableDevice", "240", "320",
            "GloftASGM", "--propertiesjad", new File("target/game.jad").getAbsolutePath()});
        waitUntil("the MIDlet to start", 10000, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals("GloftASGM");
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        game = gameClass("AppFlags");
    }

    /**
     * Ends the MIDlet as the phone would (destroyApp(true)) unless it already ended, and waits
     * for the game's threads to end.
     */
    public static void stop() {
        if (midlet == null) {
            return;
        }
        if (!destroyed()) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            waitUntil("the MIDlet to end", 5000, Emulator::destroyed);
        }
        // the game's threads (MIDletThread-N) must be gone before a new start
        waitUntil("the game's threads to end", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("MIDletThread")));
    }

    /** True once the game MIDlet has been destroyed (MicroEmulator then runs its launcher). */
    public static boolean destroyed() {
        try {
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet) || MIDletBridge.getCurrentMIDlet() != midlet;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses key, holds it for 3 frames, releases it and lets 2 frames pass. */
    public static void press(int key) {
        hold(key, 3 * FRAME_MS);
    }

    /** Presses key, holds it for ms, releases it and lets 2 frames pass. */
    public static void hold(int key, long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        sleep(2 * FRAME_MS);
    }

    /** A game class (AppFlags, Assets, ...) as the running game sees it, for reflection. */
    public static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Value of a static field of AppFlags. */
    public static Object get(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls method name of a game object (or, with a class name, a static one) whose parameters fit args.
     * Through a method handle: after some calls Method.invoke would make the JVM define an accessor
     * class in MicroEmulator's class loader, which fails.
     */
    public static Object call(Object target, String name, Object... args) {
        boolean statics = target instanceof String;
        Class<?> c = statics ? Emulator.gameClass((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                try {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return statics ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                } catch (Error | RuntimeException e) {
                    throw e;
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** Sets a static field of AppFlags. */
    public static void set(String name, Object value) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Static int field of AppFlags. */
    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Element i of a static array field of AppFlags, as an int. */
    public static int getInt(String name, int i) {
        return ((Number) Array.get(get(name), i)).intValue();
    }

    /** AppFlags.screenId. */
    public static int screen() {
        return getInt("screenId");
    }

    /** Waits until AppFlags.screenId == id. */
    public static void waitScreen(int id, long timeoutMs) {
        waitUntil("screen " + id, timeoutMs, () -> screen() == id);
    }

    /** Polls cond every 20 ms; past the timeout saves target/screenshots/timeout.png and fails. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                String state = game == null ? "" : " (screenId " + screen() + ")";
                try {
                    screenshot("timeout");
                } catch (RuntimeException ignored) {
                    // no display yet
                }
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what + state);
            }
            sleep(20);
        }
    }

    /**
     * The strings that one tick() of the game draws, on an off-screen copy of the display. The
     * game loop must be held (AppFlags.paused) so that it draws nothing meanwhile.
     */
    public static List<String> textsOfOneTick() {
        List<String> texts = new ArrayList<>();
        J2SEMutableImage img = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) img.getImage().getGraphics();
        awt.setClip(0, 0, 240, 320);
        Object screen = get("graphics");
        set("graphics", new J2SEDisplayGraphics(awt, img) {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
                super.drawString(s, x, y, anchor);
            }
        });
        try {
            call("AppFlags", "tick");
        } finally {
            set("graphics", screen);
        }
        return texts;
    }

    /** Writes the display (240x320) to target/screenshots/NAME.png and returns the file. */
    public static File screenshot(String name) {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img.getImage(), 0, 0, null);
        File f = new File("target/screenshots/" + name + ".png");
        f.getParentFile().mkdirs();
        try {
            ImageIO.write(out, "png", f);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    private static void delete(File f) {
        File[] inside = f.listFiles();
        if (inside != null) {
            for (File g : inside) {
                delete(g);
            }
        }
        f.delete();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
