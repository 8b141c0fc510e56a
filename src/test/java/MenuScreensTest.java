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
public class MenuScreensTest extends GameHarnessPlus {

    static int musicState() {
        return ((Player) get("bgmPlayer")).getState();
    }

    static void assertText(String section, int screen) throws Exception {
        assertEquals(screen, getInt("screenState"));
        assertEquals(section(section), new String((char[]) get("bufferChars")));
        assertEquals(1, getInt("pageIndex"));
    }

    @Test
    public void a_optionsTogglesTheMusicOnConfirm() throws Exception {
        enterMenu(true);
        assertEquals(Player.STARTED, musicState());
        open(5);
        assertEquals(4, getInt("screenState"));
        key(num(5));
        assertFalse(getBool("canPlayMusic"));
        assertNotEquals(Player.STARTED, musicState());
        key(LSK);
        assertTrue(getBool("canPlayMusic"));
        assertEquals(Player.STARTED, musicState());
        key(RSK);
        assertEquals(3, getInt("screenState"));
    }

    @Test
    public void b_helpShowsItsThreePagedTexts() throws Exception {
        open(6);
        assertEquals(5, getInt("screenState"));
        key(FIRE);
        assertText("I", 7);
        key(RSK);
        assertEquals(5, getInt("screenState"));
        key(DOWN);
        key(FIRE);
        assertText("G", 8);
        key(RSK);
        key(UP); // wraps from the first entry to the last
        key(FIRE);
        assertText("C", 9);
        // C holds a \p: two pages, turned by 8 and 2 and kept within 1..2.
        assertEquals(2, call("getLineCount"));
        key(num(8));
        assertEquals(2, getInt("pageIndex"));
        key(num(8));
        assertEquals(2, getInt("pageIndex"));
        key(num(2));
        assertEquals(1, getInt("pageIndex"));
        key(RSK);
        assertEquals(5, getInt("screenState"));
        key(RSK);
        assertEquals(3, getInt("screenState"));
    }

    @Test
    public void c_aboutShowsTextAThenGoesBack() throws Exception {
        open(7);
        assertText("A", 6);
        assertEquals(1, call("getLineCount"));
        key(RSK);
        assertEquals(3, getInt("screenState"));
        assertNull(get("bufferChars"));
    }

    @Test
    public void d_quitAsksThenEndsTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        open(8);
        assertTrue(getBool("confirmQuit"));
        key(RSK);
        assertFalse(getBool("confirmQuit"));
        assertEquals(3, getInt("screenState"));
        key(RIGHT); // the menu still runs
        assertEquals(0, getInt("comboCount2"));
        open(8);
        keypad(LSK, true, true);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse("the game loop ends", getBool("musicOn"));
        assertNull("the music is closed", get("bgmPlayer"));
    }
}
