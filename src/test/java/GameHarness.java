import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator headless, in this JVM, the way the emulator runs it: the MIDlet
 * classes come from MicroEmulator's own class loader, so the game's state is reached through
 * reflection on that loader's GameCanvas. Each test class runs in a fresh JVM (Surefire
 * reuseForks=false), so it starts from a new game with an empty record store.
 */
public abstract class GameHarness {

    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42, POUND = 35;

    static ClassLoader loader;
    static Class canvas;
    static Object engine;

    @BeforeClass
    public static void startGame() throws Exception {
        if (engine != null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "GTSMIDlet"});
            }
        }).start();
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = loader.loadClass("GameCanvas");
        while ((engine = loader.loadClass("GTSMIDlet").getField("engine").get(null)) == null) {
            Thread.sleep(50);
        }
        waitScreen(20);
    }

    /** A digit key's code as the emulator sends it. */
    static int num(int digit) {
        return '0' + digit;
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    static boolean getBool(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = canvas.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a GameCanvas method by name; the argument count picks the overload. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A method handle, not Method.invoke: after 15 calls the JDK would generate an
                // accessor class that MicroEmulator's class loader cannot define.
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                if (!Modifier.isStatic(m.getModifiers())) {
                    h = h.bindTo(engine);
                }
                try {
                    return h.invokeWithArguments(args);
                } catch (Exception e) {
                    throw e;
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key as the emulator delivers it, then lets the game see it. */
    static void press(int code) throws Exception {
        // keyPressed drops keys while frameCounter (set by resetInput) is above 0.
        waitFor("input to open", new Condition() {
            public boolean holds() {
                return getInt("frameCounter") == 0;
            }
        });
        call("keyPressed", code);
        call("keyReleased", code);
        frames(3);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(110L * n);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitScreen(final int screen) throws Exception {
        waitFor("screen " + screen + " (at " + get("screenState") + ")", new Condition() {
            public boolean holds() {
                return getInt("screenState") == screen;
            }
        });
    }

    /** Answers the music question and enters the main menu. */
    static void toMainMenu(boolean music) throws Exception {
        waitScreen(20);
        press(music ? LSK : RSK);
        waitScreen(3);
        press(num(5));
        waitFor("the main menu to take keys", new Condition() {
            public boolean holds() {
                return !getBool("isLoaded");
            }
        });
        frames(3);
    }
}
