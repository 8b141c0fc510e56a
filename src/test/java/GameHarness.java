import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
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

    static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Queues key events on MicroEmulator's event thread, as its keypad does, and returns once
     * they are handled. That thread also runs paint, so a tap never lands inside a paint, whose
     * closing currentKeys = 0 would wipe it.
     */
    static void keypad(int code, boolean press, boolean release) throws Exception {
        // keyPressed drops keys while inputDelayFrames (set by resetInput) is above 0.
        waitFor("input to open", () -> getInt("inputDelayFrames") == 0);
        DisplayAccess keypad = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (press) {
            keypad.keyPressed(code);
        }
        if (release) {
            keypad.keyReleased(code);
        }
        delivered();
    }

    /**
     * Waits until the event thread has handled the events queued so far and those they queue in
     * turn (setCurrent's show event queues the hide event of the screen it replaces).
     */
    static void delivered() throws InterruptedException {
        for (int pass = 0; pass < 2; pass++) {
            CountDownLatch reached = new CountDownLatch(1);
            display().callSerially(reached::countDown);
            assertTrue(reached.await(20, TimeUnit.SECONDS));
        }
    }

    /** A tap; then waits until a paint has taken it and the screen has drawn its answer. */
    static void press(int code) throws Exception {
        keypad(code, true, true);
        waitFor("key " + code + " to be taken", () -> getInt("currentKeys") == 0 && getInt("keyHeld") == 0);
        frames(2);
        delivered();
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
        waitFor("screen " + screen + " (at " + get("screenState") + ")", () -> getInt("screenState") == screen);
    }

    /** Answers the music question and enters the main menu. */
    static void toMainMenu(boolean music) throws Exception {
        waitScreen(20);
        press(music ? LSK : RSK);
        waitScreen(3);
        press(num(5));
        assertFalse(getBool("enterPromptOpen"));
    }

    /** Selects main-menu item (the menu's own keys are job 3's) and confirms it. */
    static void open(int item) throws Exception {
        set("mainMenuIndex", item);
        press(FIRE);
    }

    /** Section X of the real word.txt, read here independently: between its two </X> markers. */
    static String section(String tag) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(loader.getResource("word.txt").toURI()));
        String all = new String(b, "UTF-16LE").substring(1).replaceAll("[\r\n]", "");
        Matcher m = Pattern.compile("</" + tag + ">(.*?)</" + tag + ">").matcher(all);
        assertTrue(tag, m.find());
        return m.group(1);
    }

    /** The text laid out now. */
    static String text() {
        return new String((char[]) get("bufferChars"));
    }

    /** Record 1 of "Sam_sc": flag, 4 best scores, levelPassed by game and level, perfectLevels. */
    static int[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Sam_sc", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        int[] r = new int[b.length / 4];
        for (int i = 0; i < r.length; i++) {
            r[i] = in.readInt();
        }
        return r;
    }
}
