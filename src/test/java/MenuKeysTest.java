import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Key edges and held keys in paint, the secret sequences (job 22), on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuKeysTest extends GameHarness {

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    @Test
    public void a_aTapIsSeenOnceAndAHeldKeyOnceWhileHoldFramesCount() throws Exception {
        toMainMenu(false);
        assertEquals(0, getInt("mainMenuIndex"));
        // A tap, press and release queued together (usually both before the next paint): seen once.
        press(RIGHT);
        frames(3);
        assertEquals(1, getInt("mainMenuIndex"));
        // Held down: keyPressed has it for one paint only, holdFrames counts the paints after.
        keypad(RIGHT, true, false);
        waitFor("holdFrames to count", () -> getInt("holdFrames") >= 3);
        assertEquals(2, getInt("mainMenuIndex"));
        assertTrue(getBool("sameKeysHeld"));
        assertEquals(0, getInt("keyPressed"));
        keypad(RIGHT, false, true);
        waitFor("the release", () -> getInt("holdFrames") == 0 && getInt("currentKeys") == 0);
        frames(3);
        assertEquals(2, getInt("mainMenuIndex"));
        assertFalse(getBool("sameKeysHeld"));
    }

    @Test
    public void b_aKeyThatFitsNeitherSequenceResetsBoth() throws Exception {
        keys(DOWN, DOWN, STAR); // A's first two steps, then B's first; A keeps its progress
        assertEquals(2, getInt("secretIndexA"));
        assertEquals(1, getInt("secretIndexB"));
        press(num(9));
        assertEquals(0, getInt("secretIndexA"));
        assertEquals(0, getInt("secretIndexB"));
        assertFalse(getBool("cheatMode"));
    }

    @Test
    public void c_sequenceAUnlocksTheGalleryAndBTurnsOnTheOverlay() throws Exception {
        keys(DOWN, DOWN, UP, UP, RIGHT, LEFT, RIGHT, LEFT);
        assertTrue(getBool("cheatMode"));
        keys(STAR, num(3), num(3), num(7), STAR);
        assertTrue("fps/memory overlay", getBool("debugOverlay"));
        // Gallery without a save: the last comic opens (18) instead of the locked text D6.
        open(3);
        assertEquals(17, getInt("screenState"));
        keys(UP, FIRE);
        assertEquals(18, getInt("screenState"));
        keys(RSK, RSK);
        assertEquals(3, getInt("screenState"));
    }
}
