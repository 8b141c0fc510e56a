import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: splash and loading screen, then the music question; job 2 follows it to the menu. */
public class StartTest extends GameHarness {
    @Test
    public void startsThroughLoadingToTheMusicQuestionThenTheMenu() throws Exception {
        // The harness waited for screen 20: the loading screen has loaded the menu assets.
        assertEquals(20, getInt("screenState"));
        assertNotNull(get("newRecordSprite"));
        toMainMenu(false);
        assertEquals(3, getInt("screenState"));
        assertFalse(getBool("canPlayMusic"));
    }
}
