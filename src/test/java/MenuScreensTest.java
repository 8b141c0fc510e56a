/*
 * Walks the main menu's options, help, about and quit items in name order within one running game,
 * each test starting from the menu on screen 3 where the last one left it. Options toggles the
 * music player with key 5 and LSK. Help opens the paged texts I, G and C on screens 7 to 9 from
 * its list on screen 5, and about shows A on screen 6. Quit is first cancelled with RSK, then
 * confirmed with LSK, after which the MIDlet is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 16-19 from the main menu, in one game: options, help, about, then quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest extends GameHarness {

    static int musicState() {
        return ((Player) get("bgmPlayer")).getState();
    }

    /**
     * Checks the screen, that the laid-out text equals the section read from word.txt, and that
     * the first page is showing.
     */
    static void assertText(String section, int screen) throws Exception {
        assertEquals(screen, getInt("screenState"));
        assertEquals(section(section), new String((char[]) get("bufferChars")));
        assertEquals(1, getInt("pageIndex"));
    }

    @Test
    public void a_optionsTogglesTheMusicOnConfirm() throws Exception {
        toMainMenu(true);
        assertEquals(Player.STARTED, musicState());
        open(5);
        assertEquals(4, getInt("screenState"));
        // Key 5 turns the music off and the player leaves STARTED, and LSK at the next step turns
        // it back on.
        press(num(5));
        assertFalse(getBool("canPlayMusic"));
        assertNotEquals(Player.STARTED, musicState());
        press(LSK);
        assertTrue(getBool("canPlayMusic"));
        assertEquals(Player.STARTED, musicState());
        press(RSK);
        assertEquals(3, getInt("screenState"));
    }

    @Test
    public void b_helpShowsItsThreePagedTexts() throws Exception {
        open(6);
        assertEquals(5, getInt("screenState"));
        press(FIRE);
        assertText("I", 7);
        press(RSK);
        assertEquals(5, getInt("screenState"));
        press(DOWN);
        press(FIRE);
        assertText("G", 8);
        press(RSK);
        press(UP); // wraps from the first entry to the last
        press(FIRE);
        assertText("C", 9);
        // C holds a \p: two pages, turned by 8 and 2 and kept within 1..2.
        assertEquals(2, call("getPageCount"));
        // Key 8 moves from page 1 to 2, a second 8 stays on the last page, and key 2 goes back to
        // 1.
        press(num(8));
        assertEquals(2, getInt("pageIndex"));
        press(num(8));
        assertEquals(2, getInt("pageIndex"));
        press(num(2));
        assertEquals(1, getInt("pageIndex"));
        press(RSK);
        assertEquals(5, getInt("screenState"));
        press(RSK);
        assertEquals(3, getInt("screenState"));
    }

    @Test
    public void c_aboutShowsTextAThenGoesBack() throws Exception {
        open(7);
        assertText("A", 6);
        assertEquals(1, call("getPageCount"));
        press(RSK);
        assertEquals(3, getInt("screenState"));
        // Leaving the about text clears the laid-out buffer.
        assertNull(get("bufferChars"));
    }

    @Test
    public void d_quitAsksThenEndsTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        open(8);
        assertTrue(getBool("confirmQuit"));
        press(RSK);
        assertFalse(getBool("confirmQuit"));
        assertEquals(3, getInt("screenState"));
        // The cursor was on quit (8), so RIGHT wrapping it to 0 shows the menu still takes keys
        // after the cancel.
        press(RIGHT); // the menu still runs
        assertEquals(0, getInt("mainMenuIndex"));
        open(8);
        // Uses keypad alone because press would then wait for a paint to take the key, and the
        // game loop stops after this LSK.
        keypad(LSK, true, true);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse("the game loop ends", getBool("loopRunning"));
        assertNull("the music is closed", get("bgmPlayer"));
    }
}
