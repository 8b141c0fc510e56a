/*
 * Runs the first steps of a fresh game in name order on an empty store. It answers the music
 * question with LSK, moves the nine-item main menu's cursor round in both directions, and opens
 * the more-games item, which puts a portal Form in place of the canvas until its back command
 * returns to screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Jobs 2, 3 and 15 on a fresh store, as steps of one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MenuSteps {

    @Test
    public void a_musicYesPlaysTheMenuTuneThenFiveEntersTheMenu() throws Exception {
        // LSK answers yes on screen 20, where startGame leaves the game.
        press(LSK);
        waitScreen(3);
        assertTrue(getBool("canPlayMusic"));
        assertEquals(Player.STARTED, ((Player) get("bgmPlayer")).getState());
        assertTrue("the entry prompt shows first", getBool("enterPromptOpen"));
        assertEquals("no save: the cursor starts on new game", 0, getInt("mainMenuIndex"));
        press(num(5));
        assertFalse(getBool("enterPromptOpen"));
    }

    @Test
    public void b_nineItemsWrapBothWays() throws Exception {
        // Trace: LEFT from 0 wraps to 8, then the first RIGHT wraps to 0 and the next eight step
        // through 1 to 8.
        press(LEFT);
        assertEquals(8, getInt("mainMenuIndex"));
        for (int i = 0; i < 9; i++) {
            press(RIGHT);
            assertEquals(i, getInt("mainMenuIndex"));
        }
    }

    @Test
    public void c_moreGamesTakesTheDisplayAndItsBackCommandHandsItBack() throws Exception {
        select(4);
        press(num(5));
        final DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("the portal screen", () -> da.getCurrent() instanceof Form);
        Form form = (Form) da.getCurrent();
        assertTrue(((StringItem) form.get(0)).getText().startsWith("游戏编号: 147"));
        assertEquals("更多游戏", form.getTitle());
        assertTrue(getBool("goToMenu"));
        // The form's first command is fired through the display access, as a softkey press in the
        // emulator would fire it.
        Command back = ((CommandUI) da.getCurrentUI().getCommandsUI().get(0)).getCommand();
        da.commandAction(back, form);
        waitFor("the canvas back", () -> da.getCurrent() == engine);
        assertFalse(getBool("goToMenu"));
        assertEquals(3, getInt("screenState"));
        // The cursor was left on item 4, so one RIGHT moves it to 5.
        press(RIGHT);
        assertEquals("the menu still takes keys", 5, getInt("mainMenuIndex"));
    }
}
