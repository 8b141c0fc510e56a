import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 21: another screen takes the display (hideNotify); 5 or fire comes back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptionTest extends GameHarness {

    /** Another Displayable takes the display, as an incoming call would. */
    static void interrupt() throws Exception {
        display().setCurrent(new Form("call"));
        delivered(); // hideNotify has run
        assertEquals(23, getInt("screenState"));
        display().setCurrent((Displayable) engine);
        delivered();
    }

    static boolean musicPlays() {
        return ((Player) get("bgmPlayer")).getState() == Player.STARTED;
    }

    @Test
    public void a_menuStopsMusicShowsScreen23AndComesBackOn5() throws Exception {
        toMainMenu(true);
        assertTrue(musicPlays());
        interrupt();
        assertEquals(3, getInt("lastScreen"));
        assertFalse(musicPlays());
        press(num(5));
        assertEquals(3, getInt("screenState"));
        assertTrue(musicPlays());
    }

    @Test
    public void b_roundIsPausedAndOptionsGoBackToIt() throws Exception {
        // New game without a save: game list, game 0, level 0; then close both intro texts.
        open(0);
        press(FIRE);
        press(FIRE);
        waitScreen(12);
        press(FIRE);
        assertFalse(((boolean[]) get("stageIntroPending"))[0]);
        waitFor("the level intro's 5 frames", () -> getInt("introFrames") >= 5);
        press(FIRE);
        final int[] timer = (int[]) get("roundTimer");
        final int running = timer[0];
        waitFor("the round to run", () -> timer[0] < running);

        interrupt();
        assertEquals(12, getInt("lastScreen"));
        assertTrue(getBool("pauseMenuOpen"));
        assertFalse(musicPlays());
        // A second hide while on 23 must not record 23 as the screen to go back to.
        interrupt();
        assertEquals(12, getInt("lastScreen"));
        int left = timer[0];
        press(FIRE);
        assertEquals(12, getInt("screenState"));
        frames(5);
        assertEquals("the round stays paused", left, timer[0]);

        // Job 16 from the pause menu: entry 2 is options; RSK goes back to the paused round.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(4, getInt("screenState"));
        press(num(5));
        assertFalse(getBool("canPlayMusic"));
        assertFalse(musicPlays());
        press(RSK);
        assertEquals(12, getInt("screenState"));
        assertTrue(getBool("pauseMenuOpen"));
    }
}
