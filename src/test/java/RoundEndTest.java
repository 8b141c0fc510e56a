/*
 * Plays mini-game 0 to its goal on levels 0 and 1 and checks the result screen, the saved record
 * and the screens that follow. reachGoal sets the hit count, replaces the lane list with one given
 * object and presses 5 in a single event-thread step, then shortens the goal banner. The methods
 * run in name order on one live game: a ends on the game list, where b picks level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: a round of mini-game 0 ends, the result screen (24) shows it and saves the progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundEndTest extends RoundPlay {

    /** Reaches the goal with one hit and waits for the banner's continue prompt. */
    static void reachGoal(int hitsBefore) throws Exception {
        set("hitCount", hitsBefore);
        // The list swap and the key press happen between the same two frames, so the press meets
        // exactly this object, and goalFreeze shows that the goal was reached.
        pressWith(num(5), "laneObjects", new int[] {0, 50, 1, 10, 0, 0});
        assertTrue(getInt("goalFreeze") > 0);
        set("goalTimer", 30); // skips the banner's growing frames
        // Starting goalTimer at 30 leaves only a few frames before it passes 35, which is when the
        // prompt takes keys.
        waitFor("the continue prompt", () -> getInt("goalTimer") > 35);
    }

    @Test
    public void a_goalReachedAndDeclinedShowsAWinWithTheNewBestThenTheGameList() throws Exception {
        toGameList();
        chooseLevel(0, 0);
        closeIntros(0, 0);
        // reachGoal starts the round with 29 hits already counted.
        reachGoal(29);
        press(DOWN); // "no": do not go on for a higher score
        press(num(5));
        waitResult();
        assertTrue(flags("levelPassed")[0][0]);
        int score = ints("stageScore")[0];
        assertEquals(10, score);
        // This is the level's first pass, so the new best equals the round's score, which is why
        // isNewRecord is set.
        assertEquals(score, ints("bestScore")[0]);
        assertTrue("new best with a pass plays the record effect", getBool("isNewRecord"));
        resultGoesOn();
        assertEquals(16, getInt("screenState"));
        assertEquals("level 1 opens", 1, ints("highestLevel")[0]);
        // record[0] is the save flag, record[1] is game 0's best score, and record[5] is the
        // passed bit of game 0 level 0.
        int[] record = record();
        assertEquals(1, record[0]);
        assertEquals(score, record[1]);
        assertEquals(1, record[5]);
        backFromScoreBoard();
    }

    @Test
    public void b_levelOneWonWhenTheTimeRunsOutShowsTheUnlockMessageThenTheComic()
            throws Exception {
        chooseLevel(0, 1);
        closeIntros(0, 1);
        reachGoal(49);
        // Answering yes ends the freeze, and the timer runs again.
        press(num(5)); // "yes": play on
        assertEquals(0, getInt("goalFreeze"));
        timerRuns(0, 3);
        // A timer of 3 ends the round a few frames later, and the pass then leads to result phase
        // 2.
        ints("roundTimer")[0] = 3;
        resultGoesOn();
        assertTrue(flags("levelPassed")[0][1]);
        assertEquals(2, getInt("resultPhase"));
        backFromScoreBoard();
        // The unlock message takes keys only after textTimer passes 10, and 5 then opens game 0's
        // comic.
        waitFor("the message to take keys", () -> getInt("textTimer") > 10);
        press(num(5));
        assertEquals(18, getInt("screenState"));
        assertEquals("comic of game 0", 0, getInt("galleryEntry"));
        assertEquals(0, getInt("galleryPage"));
        assertNotNull(get("galleryImage"));
        press(RSK);
        assertEquals(16, getInt("screenState"));
        // Passing level 1 opens level 2, and record[6] stores the passed bit of game 0 level 1.
        assertEquals(2, ints("highestLevel")[0]);
        assertEquals(1, record()[6]);
    }
}
