import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * isRoundOver's branches, called while the game waits on the music question (screen 20), whose
 * frames read none of the round fields set here.
 */
public class RoundOverRuleTest extends RoundPlay {

    static boolean over(int game, int level, int time) throws Throwable {
        set("stageIndex", game);
        ints("stageLevel")[game] = level;
        ints("roundTimer")[game] = time;
        return (Boolean) call("isRoundOver");
    }

    @Test
    public void normalLevelsEndByTimeChallengeLevelsByEachGamesOwnCount() throws Throwable {
        assertEquals(20, getInt("screenState"));
        // Normal levels: the clock, also past the goal; mini-game 2 also ends on platformsCleared.
        set("hitCount", 50);
        assertFalse(over(0, 1, 5));
        assertTrue(over(0, 1, 0));
        set("hitCount", 0);
        set("platformsCleared", true);
        assertTrue(over(2, 0, 5));
        assertFalse(over(0, 0, 5));
        set("platformsCleared", false);

        // Challenge level 3: no clock; each game ends on its own failure count.
        String[] count = {"missedCount", "escapedNotes", "lostThrows", "escapedMoles"};
        int[] limit = {10, 10, 2, 10};
        for (int game = 0; game < 4; game++) {
            for (int other = 0; other < 4; other++) {
                set(count[other], other == game ? limit[game] - 1 : limit[other]);
            }
            assertFalse("game " + game, over(game, 3, 0));
            set(count[game], limit[game]);
            assertTrue("game " + game, over(game, 3, 0));
        }
        for (String c : count) {
            set(c, 0);
        }
        set("challengeDone", true);
        assertTrue(over(1, 3, 0));
    }
}
