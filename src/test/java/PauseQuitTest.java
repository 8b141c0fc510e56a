/*
 * Drives one round of mini-game 0, level 0, through its quit dialog and pause menu, pressing keys
 * through the harness and reading game fields by name. The methods run in name order on one live
 * game, and each starts where the last one stopped. Test a enters the round and leaves it running,
 * and b and c reuse it. Test c ends the round on the game list, d starts a new round and leaves
 * for the main menu, and e continues from there and quits the game.
 */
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
        // In play, RSK opens the quit dialog, and clockStopped checks that the round timer stays
        // still for four frames.
        press(RSK);
        assertTrue(getBool("quitDialogOpen"));
        clockStopped(0);
        // The dialog's cursor starts on yes, so DOWN moves it to no and 5 confirms that choice.
        press(DOWN);
        press(num(5));
        assertFalse(getBool("quitDialogOpen"));
        timerRuns(0, 3);
    }

    @Test
    public void b_pauseMenuResumesAndOpensHelpAndOptionsAndItsDialogsTakeNo() throws Exception {
        press(LSK);
        assertTrue(getBool("pauseMenuOpen"));
        clockStopped(0);
        press(num(5)); // item 0: resume
        assertFalse(getBool("pauseMenuOpen"));
        // POUND opens the same pause menu as LSK, with the cursor back on item 0.
        press(POUND);
        assertTrue(getBool("pauseMenuOpen"));
        // Each DOWN steps through resume, help, options, back to main menu and quit, in the order
        // the asserts below follow.
        press(DOWN);
        press(num(5));
        assertEquals("help", 5, getInt("screenState"));
        // RSK from help returns to the open pause menu on screen 12 with the cursor still on help,
        // so one DOWN reaches options.
        press(RSK);
        assertEquals(12, getInt("screenState"));
        press(DOWN);
        press(num(5));
        assertEquals("options", 4, getInt("screenState"));
        press(RSK);
        assertEquals(12, getInt("screenState"));
        press(DOWN);
        press(num(5));
        assertTrue("back to main menu?", getBool("exitConfirmOpen"));
        // RSK answers no, and the cursor stays on back to main menu, so the next DOWN reaches
        // quit.
        press(RSK);
        press(DOWN);
        press(num(5));
        assertTrue("quit?", getBool("confirmQuit"));
        press(RSK);
        assertFalse(getBool("exitConfirmOpen") || getBool("confirmQuit"));
        assertEquals(12, getInt("screenState"));
        press(RSK); // back to the round
        assertFalse(getBool("pauseMenuOpen"));
        timerRuns(0, 3);
    }

    @Test
    public void c_quitYesEndsTheRoundWithItsResult() throws Exception {
        // The cursor starts on yes, so 5 quits the round at once.
        press(RSK);
        press(num(5));
        waitResult();
        // Quitting leaves game 0's timer at 0, and with no hits the level counts as lost.
        assertEquals(0, timer(0));
        assertFalse("no hits: lost", flags("levelPassed")[0][0]);
        resultGoesOn();
        assertEquals(16, getInt("screenState"));
    }

    @Test
    public void d_pauseMenuBackToMainMenuYesSavesAndLeaves() throws Exception {
        // The game list from c is still showing, so the level is chosen from it directly.
        chooseLevel(0, 0);
        press(LSK);
        // From resume, UP wraps to quit, and a second UP lands on back to main menu.
        press(UP);
        press(UP);
        press(num(5));
        assertTrue(getBool("exitConfirmOpen"));
        // In this confirm, LSK answers yes, where RSK answered no in b.
        press(LSK);
        waitScreen(3);
        assertFalse(getBool("pauseMenuOpen"));
        // Leaving this way saves a record with flag 1, so the main menu starts on continue.
        assertEquals(1, record()[0]);
        assertEquals("continue is offered", 1, getInt("mainMenuIndex"));
    }

    @Test
    public void e_pauseMenuQuitYesStopsTheGame() throws Exception {
        press(num(5)); // continue
        waitScreen(16);
        chooseLevel(0, 0);
        press(LSK);
        // A single UP wraps to quit, and LSK then accepts its confirm, which must stop the game
        // loop.
        press(UP);
        press(num(5));
        press(LSK);
        waitFor("the game loop to stop", () -> !getBool("loopRunning"));
    }
}
