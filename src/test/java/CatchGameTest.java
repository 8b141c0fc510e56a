/*
 * Drives mini-game 1 through the running game in name order (a, b, c, f), so each test goes on
 * from the round the one before left. Test a enters level 0 and starts the clock, b plants a
 * single note on a speed-step tick, c feeds crafted notes to keys 4, 6 and 5 to check catches,
 * scores and combos, and f checks the goal. A note is an int array of speed, y, lane, points, an
 * unused slot, life and frame, read and written by name on GameCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7: mini-game 1 (catching; level 0 lanes on keys 4 and 6, bonus on 5) and its rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchGameTest extends RoundPlay {

    /**
     * Test c calls this before its miss checks, so those presses come only after the pose from the
     * fifth catch has ended.
     */
    static void poseOver() throws Exception {
        waitFor("the catch pose to end", () -> getInt("lanePoseTimer") == 0);
    }

    @Test
    public void a_levelZeroShowsIntroTextsThenTheClockRuns() throws Exception {
        toGameList();
        chooseLevel(1, 0);
        assertEquals(0, ints("stageLevel")[1]);
        waitFor("the intro text", () -> get("bufferChars") != null);
        assertEquals(section("D2"), text());
        assertEquals("the clock waits for the intros", 400, timer(1));
        closeIntros(1, 0);
        timerRuns(1, 5);
    }

    /** Mended fault: the loop read noteList.elementAt(i) again after removing note i. */
    @Test
    public void b_removingTheLastNoteOnASpeedStepTickKeepsTheRoundRunning() throws Exception {
        final int[] escaping = {5, -4, 0, 10, 0, 0, 0}; // speed, y, lane, points, -, life, frame
        // The count sits in a one-slot array because the lambda cannot assign a local, and it is
        // read in the same block that empties noteList so the baseline matches the list it was
        // taken with.
        final int[] escaped = new int[1];
        atomically(() -> {
            escaped[0] = getInt("escapedNotes");
            // The planted note is the only one in noteList, so dropping it on the speed-step tick
            // leaves the list empty.
            list("noteList").removeAllElements();
            list("noteList").addElement(escaping);
            // 400 is a speed-step tick of level 0 at its last step (speedStepIntervals[0][2]).
            set("speedStepIndex", 2);
            set("catchTicks", 400);
        });
        // A catchTicks value above 403 means a few frames have run past tick 400.
        waitFor("frames after the speed step", () -> getInt("catchTicks") > 403);
        assertEquals(escaped[0] + 1, getInt("escapedNotes"));
        assertFalse(list("noteList").contains(escaping));
    }

    @Test
    public void c_keysCatchNotesInTheWindowAndMissesBreakTheCombo() throws Exception {
        int[] note = {0, 78, 0, 10, 0, 0, 0};
        pressWith(num(4), "noteList", note);
        assertFalse(list("noteList").contains(note));
        assertEquals(1, getInt("caughtCount"));
        assertEquals(10, score());
        pressWith(num(6), "noteList", new int[] {0, 78, 3, 10, 0, 0, 0});
        // Running score: 10 + 10 + 20 + 10 = 50 after four catches in a row.
        pressWith(num(5), "noteList", new int[] {0, 78, 5, 20, 0, 50, 0}); // bonus note
        pressWith(num(4), "noteList", new int[] {0, 78, 0, 10, 0, 0, 0});
        assertEquals(50, score());
        assertFalse(getBool("comboActive"));
        // From the fifth catch in a row a note scores ten times its points.
        pressWith(num(6), "noteList", new int[] {0, 78, 3, 10, 0, 0, 0});
        assertEquals(150, score());
        assertTrue(getBool("comboActive"));

        poseOver();
        // Key 4 is lane 0: otherLane sits in lane 3 and low sits at y 120, outside the window, so
        // neither is caught, and the miss zeroes comboCount.
        int[] otherLane = {0, 78, 3, 10, 0, 0, 0};
        int[] low = {0, 120, 0, 10, 0, 0, 0};
        pressWith(num(4), "noteList", otherLane, low);
        assertTrue(list("noteList").contains(otherLane) && list("noteList").contains(low));
        assertEquals(5, getInt("caughtCount"));
        assertEquals(150, score());
        assertFalse(getBool("comboActive"));
        assertEquals(0, getInt("comboCount"));
    }

    @Test
    public void f_theGoalOfThirtyCatchesShowsTheBanner() throws Exception {
        set("caughtCount", 29);
        // With caughtCount at 29, this catch makes it 30, the goal of level 0.
        pressWith(num(4), "noteList", new int[] {0, 78, 0, 10, 0, 0, 0});
        assertTrue(getBool("goalReached"));
        assertTrue(getInt("goalFreeze") > 0);
    }
}
