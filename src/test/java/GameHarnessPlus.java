import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** GameHarness plus what the tests of this branch share. */
public abstract class GameHarnessPlus extends GameHarness {

    static Display display() {
        return Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Queues the key events on MicroEmulator's event thread, as its keypad does, and returns once
     * they are delivered. That thread also runs paint, so a tap cannot land inside a paint: one
     * that does (GameHarness.press calls keyPressed from the test thread) is wiped by the paint's
     * closing frameCount = 0 and lost.
     */
    static void keypad(int code, boolean press, boolean release) throws Exception {
        waitFor("input to open", () -> getInt("frameCounter") == 0);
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

    /** A tap; then waits until a paint has taken it and the next paint has begun. */
    static void key(int code) throws Exception {
        keypad(code, true, true);
        waitFor("key " + code + " to be taken", () -> getInt("frameCount") == 0 && getInt("keyHeld") == 0);
    }

    /** GameHarness.toMainMenu with key(): answers the music question, enters the main menu. */
    static void enterMenu(boolean music) throws Exception {
        key(music ? LSK : RSK);
        waitScreen(3);
        key(num(5));
        assertFalse(getBool("isLoaded"));
    }

    /** Selects main-menu item (the menu's own keys are job 3's) and confirms it. */
    static void open(int item) throws Exception {
        set("comboCount2", item);
        key(FIRE);
    }

    /** Section X of the real word.txt, read here independently: between its two </X> markers. */
    static String section(String tag) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(loader.getResource("word.txt").toURI()));
        String all = new String(b, "UTF-16LE").substring(1).replaceAll("[\r\n]", "");
        Matcher m = Pattern.compile("</" + tag + ">(.*?)</" + tag + ">").matcher(all);
        assertTrue(tag, m.find());
        return m.group(1);
    }
}
