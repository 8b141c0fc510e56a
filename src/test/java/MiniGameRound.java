import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;

/** Reaches level 0 of a mini-game the way a user does, and closes its intro pages. */
abstract class MiniGameRound extends GameHarness {

    static void enterRound(final int row) throws Exception {
        toMainMenu(false);
        press(num(5));                          // item 0, new game: no save, so no clear dialog
        waitScreen(16);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        assertEquals(row, getInt("stageIndex"));
        press(num(5));                          // open the row's levels
        press(num(5));                          // level 0: loading screen, then the round
        waitScreen(12);
        // The game's intro (D<row+1>), then the level intro (D<row+1>0), page by page.
        for (int i = 0; i < 30 && (((boolean[]) get("categoryEnabled"))[row]
                || ((boolean[][]) get("clearedCells"))[row][0]); i++) {
            press(num(5));
        }
        assertEquals(12, getInt("screenState"));
        assertEquals(false, ((boolean[][]) get("clearedCells"))[row][0]);
    }

    /**
     * A key press through the emulator's display, as its keypad delivers it. (GameHarness.press
     * fails from the 16th key on JDK 17: Method.invoke then defines an accessor class that the
     * MIDlet class loader cannot link.)
     */
    static void press(int code) throws Exception {
        waitFor("input to open", () -> getInt("frameCounter") == 0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(3);
    }

    /** Calls a static GameCanvas method by name and argument count, through a method handle. */
    static Object invoke(String name, Object... args) throws Throwable {
        for (Method m : canvas.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int score() {
        return ((int[]) get("enemyDirX"))[getInt("stageIndex")];
    }

    static Object member(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
