import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 and 12 in a round of mini-game 0: the pause menu (LSK or #) and quitting (RSK). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseQuitTest extends RoundPlay {

    @Test
    public void a_rskAsksWhetherToQuitAndNoPlaysOn() throws Exception {
        toGameList();
        chooseLevel(0, 0);
        closeIntros(0, 0);
        key(RSK);
        assertTrue(getBool("blocked"));
        clockStopped(0);
        key(DOWN);
        key(num(5));
        assertFalse(getBool("blocked"));
        timerRuns(0, 3);
    }

    @Test
    public void b_pauseMenuResumesAndOpensHelpAndOptionsAndItsDialogsTakeNo() throws Exception {
        key(LSK);
        assertTrue(getBool("paused2"));
        clockStopped(0);
        key(num(5)); // item 0: resume
        assertFalse(getBool("paused2"));
        key(POUND);
        assertTrue(getBool("paused2"));
        key(DOWN);
        key(num(5));
        assertEquals("help", 5, getInt("screenState"));
        key(RSK);
        assertEquals(12, getInt("screenState"));
        key(DOWN);
        key(num(5));
        assertEquals("options", 4, getInt("screenState"));
        key(RSK);
        assertEquals(12, getInt("screenState"));
        key(DOWN);
        key(num(5));
        assertTrue("back to main menu?", getBool("exitConfirmOpen"));
        key(RSK);
        key(DOWN);
        key(num(5));
        assertTrue("quit?", getBool("confirmQuit"));
        key(RSK);
        assertFalse(getBool("exitConfirmOpen") || getBool("confirmQuit"));
        assertEquals(12, getInt("screenState"));
        key(RSK); // back to the round
        assertFalse(getBool("paused2"));
        timerRuns(0, 3);
    }

    @Test
    public void c_quitYesEndsTheRoundWithItsResult() throws Exception {
        key(RSK);
        key(num(5));
        waitResult();
        assertEquals(0, timer(0));
        assertFalse("no hits: lost", flags("hitMap")[0][0]);
        resultGoesOn();
        assertEquals(16, getInt("screenState"));
    }

    @Test
    public void d_pauseMenuBackToMainMenuYesSavesAndLeaves() throws Exception {
        chooseLevel(0, 0);
        key(LSK);
        key(UP);
        key(UP);
        key(num(5));
        assertTrue(getBool("exitConfirmOpen"));
        key(LSK);
        waitScreen(3);
        assertFalse(getBool("paused2"));
        assertEquals(1, saved()[0]);
        assertEquals("continue is offered", 1, getInt("comboCount2"));
    }

    @Test
    public void e_pauseMenuQuitYesStopsTheGame() throws Exception {
        key(num(5)); // continue
        waitScreen(16);
        chooseLevel(0, 0);
        key(LSK);
        key(UP);
        key(num(5));
        key(LSK);
        waitFor("the game loop to stop", () -> !getBool("musicOn"));
    }
}
