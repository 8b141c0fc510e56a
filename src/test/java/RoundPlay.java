import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Displayable;

/** Steps shared by the round tests: reaching a round through the menus and playing in it. */
abstract class RoundPlay extends GameHarness {

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static boolean[][] flags(String name) {
        return (boolean[][]) get(name);
    }

    static Vector list(String name) {
        return (Vector) get(name);
    }

    /** Runs r on the event thread between two frames, so no frame sees half of it. */
    static void atomically(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    /**
     * Sets list (a Vector of objects or notes) to objects, if given, and presses key, in one step
     * on the event thread, where the emulator delivers keys: the next frame sees both.
     */
    static void pressWith(final int key, final String list, final int[]... objects)
            throws Exception {
        waitFor("input to open", () -> getInt("inputDelayFrames") == 0);
        atomically(() -> {
            try {
                if (list != null) {
                    list(list).removeAllElements();
                    for (int[] o : objects) {
                        list(list).addElement(o);
                    }
                }
                call("keyPressed", key);
                call("keyReleased", key);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        frames(3);
    }

    /** From the main menu, new game with no save: the game list (16). */
    static void toGameList() throws Exception {
        toMainMenu(false);
        press(num(5));
        waitScreen(16);
    }

    /** On the game list: row game, then its level, through loading (19) into the round (12). */
    static void chooseLevel(int game, int level) throws Exception {
        while (getInt("stageIndex") != game) {
            press(DOWN);
        }
        press(num(5));
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(num(5));
        waitScreen(12);
    }

    /** Turns the pages of the game's intro text and then its level intro with 5 until play. */
    static void closeIntros(final int game, final int level) throws Exception {
        for (int i = 0; i < 30 && (((boolean[]) get("stageIntroPending"))[game]
                || flags("levelIntroPending")[game][level]); i++) {
            press(num(5));
        }
    }

    /** Level 0 of mini-game row, reached the way a user does, with its intro pages closed. */
    static void enterRound(int row) throws Exception {
        toGameList();
        chooseLevel(row, 0);
        closeIntros(row, 0);
        assertEquals(12, getInt("screenState"));
        assertFalse(flags("levelIntroPending")[row][0]);
    }

    static int score() {
        return ints("stageScore")[getInt("stageIndex")];
    }

    static Object member(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int timer(int game) {
        return ints("roundTimer")[game];
    }

    /** Waits until the round timer of game has dropped by at least n frames. */
    static void timerRuns(final int game, final int n) throws Exception {
        final int start = timer(game);
        waitFor("the round timer to run", () -> timer(game) <= start - n);
    }

    static void clockStopped(int game) throws Exception {
        int t = timer(game);
        frames(4);
        assertEquals("the round clock stands", t, timer(game));
    }

    /** The result screen (24) after a round: through loading, with the result drawn. */
    static void waitResult() throws Exception {
        waitScreen(24);
        waitFor("the result", () -> getInt("resultPhase") == 1);
    }

    static void resultGoesOn() throws Exception {
        waitResult();
        waitFor("the result to take keys", () -> getInt("animTimer") > 11);
        press(LSK);
    }

    /** A new best score opens the score board stand-in; its Back hands the display back. */
    static void backFromScoreBoard() throws Exception {
        waitFor("the score board", () -> display().getCurrent() != engine);
        set("goToMenu", false);
        display().setCurrent((Displayable) engine);
    }
}
