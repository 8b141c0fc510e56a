/*
 * Marks all three levels of game 1 passed and saves them, then opens the challenge item from
 * main-menu item 2. It checks text D5, then game 0's locked entry showing D7 on screen 22, then
 * game 1's entry starting its level 3 on screen 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: text D5, a locked entry shows D7, an unlocked one plays its level 3. */
public class ChallengeTest extends MenuSteps {

    @Test
    public void lockedChallengeShowsD7AndAnUnlockedOnePlaysLevel3() throws Exception {
        boolean[][] passed = (boolean[][]) get("levelPassed");
        // These three flags are what unlock game 1's challenge, while game 0's entries stay false.
        passed[1][0] = passed[1][1] = passed[1][2] = true;
        call("syncSave");
        toMainMenu(false);
        select(2);
        press(num(5));
        waitScreen(22);
        assertEquals(section("D5"), text());
        readThrough("challengeIntroOpen");
        assertEquals(0, getInt("stageIndex"));
        press(num(5));
        assertTrue("game 0's challenge is locked", getBool("challengeLockedOpen"));
        assertEquals(section("D7"), text());
        readThrough("challengeLockedOpen");
        assertEquals(22, getInt("screenState"));
        press(DOWN);
        press(num(5));
        waitScreen(12);
        assertEquals(1, getInt("stageIndex"));
        assertEquals("level 3, the challenge", 3, ((int[]) get("stageLevel"))[1]);
    }
}
