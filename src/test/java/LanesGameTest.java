import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6: mini-game 0 (three lanes, keys 2/5/8), reached through the menus, and its hit rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanesGameTest extends RoundPlay {

    @Test
    public void a_levelZeroShowsIntroTextsThenTheClockRuns() throws Exception {
        toGameList();
        // A finished round of mini-game 2 leaves platformsCleared set (by its last platform). It must
        // not freeze a later round of another game: initStage's common reset clears it.
        set("platformsCleared", true);
        chooseLevel(0, 0);
        assertEquals(0, ints("stageLevel")[0]);
        assertTrue(((boolean[]) get("stageIntroPending"))[0]);
        waitFor("the intro text", () -> get("bufferChars") != null);
        assertEquals(section("D1"), text());
        for (int page = 2; page <= getInt("textPageCount"); page++) {
            press(num(5));
            assertEquals(page, getInt("pageIndex"));
        }
        press(num(5));
        waitFor("the level intro",
                () -> !((boolean[]) get("stageIntroPending"))[0] && get("bufferChars") != null);
        assertEquals(section("D10"), text());
        assertEquals("the clock waits for the intros", 700, timer(0));
        closeIntros(0, 0);
        timerRuns(0, 5);

        // Frame 150 ends the first interval of level 0 ({0, 150, 300, ...}): objectSpeedOffset moves and
        // every object on its way speeds up by it, though speedIntervalIndex has stepped on to 300.
        final int[] coming = {1, 230, 1, 10, 0, 0};
        atomically(() -> {
            list("laneObjects").removeAllElements();
            list("laneObjects").addElement(coming);
            set("laneGameTicks", 150);
            set("speedIntervalIndex", 1);
            set("objectSpeedOffset", 5);
        });
        frames(2);
        assertEquals(2, getInt("speedIntervalIndex"));
        assertEquals(1 + getInt("objectSpeedOffset"), coming[0]);
    }

    @Test
    public void b_laneKeysHitInTheWindowMissesBreakTheComboTheGoalShowsTheBanner()
            throws Exception {
        int[] hit = {0, 50, 1, 10, 0, 0}; // speed, x, lane, points, hit, gone
        pressWith(num(5), "laneObjects", hit);
        assertEquals(1, hit[4]);
        assertEquals(1, getInt("hitCount"));
        assertEquals(10, score());
        pressWith(num(2), "laneObjects", new int[] {0, 50, 0, 10, 0, 0});
        pressWith(num(8), "laneObjects", new int[] {0, 50, 2, 10, 0, 0});
        pressWith(num(2), "laneObjects", new int[] {0, 50, 3, 20, 0, 0}); // bonus: any lane key
        assertEquals(50, score());
        assertFalse(getBool("comboActive"));
        // The fifth scoring press in a row starts the combo: + comboCount * 10.
        pressWith(num(5), "laneObjects", new int[] {0, 50, 1, 10, 0, 0});
        assertEquals(50 + 10 + 50, score());
        assertTrue(getBool("comboActive"));
        assertEquals(5, getInt("hitCount"));

        int[] otherLane = {0, 50, 1, 10, 0, 0};
        int[] early = {0, 100, 0, 10, 0, 0};
        pressWith(num(2), "laneObjects", otherLane, early);
        assertEquals(0, otherLane[4] + early[4]);
        assertEquals(110, score());
        assertEquals(5, getInt("hitCount"));
        assertFalse(getBool("comboActive"));
        assertEquals(0, getInt("comboCount"));

        // Goal of level 0: 30 hits. The 30th shows the banner and stops the clock.
        set("hitCount", 29);
        pressWith(num(8), "laneObjects", new int[] {0, 50, 2, 10, 0, 0});
        assertTrue(getBool("goalReached"));
        assertTrue(getInt("goalFreeze") > 0);
        clockStopped(0);
    }
}
