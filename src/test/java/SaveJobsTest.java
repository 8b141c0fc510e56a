/*
 * Runs the save-related menu flows in name order on one game. Test a writes EARLIER into the store
 * before the main menu starts, b and c use that save, and d clears it. The layout arguments are
 * the save flag, four best scores, then two strings of 16 bits read as four bits per game. Each
 * test returns to the main menu, screen 3, so the next one can start from there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 5, 14 and 20 through the menus, starting from a save an earlier run left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest extends MenuSteps {

    /** Game 0 passed levels 0-2 (so comic 0 and its challenge open), game 1 level 0. */
    static final int[] EARLIER = layout(1, new int[] {120, 40, 0, 0}, "1110100000000000", "1000000000000000");
    /**
     * These are the highestLevel values the game derives from EARLIER's passed bits: 2 for game 0,
     * 1 for game 1, and 0 for the rest.
     */
    static final int[] LEVELS = {2, 1, 0, 0};

    @Test
    public void a_newGameAsksToClearAndNoKeepsTheSave() throws Exception {
        writeRecord(EARLIER);
        toMainMenu(false);
        assertEquals("with a save the cursor starts on continue", 1, getInt("mainMenuIndex"));
        // Item 0 is new game, and with a save present, 5 asks whether to clear it.
        select(0);
        press(num(5));
        assertTrue(getBool("confirmClear"));
        // DOWN chooses no, which still opens the game list but leaves the stored record and the
        // loaded levels as they were.
        press(DOWN);
        press(num(5));
        waitScreen(16);
        assertArrayEquals(EARLIER, record());
        assertArrayEquals("levels offered from the save", LEVELS, (int[]) get("highestLevel"));
    }

    @Test
    public void b_continueLoadsTheSaveIntoTheGameList() throws Exception {
        // RSK returns to the main menu, where the cursor is still on continue because the save
        // remains.
        press(RSK);
        waitScreen(3);
        assertEquals(1, getInt("mainMenuIndex"));
        press(num(5));
        waitScreen(16);
        assertArrayEquals(LEVELS, (int[]) get("highestLevel"));
        assertArrayEquals(new int[] {120, 40, 0, 0}, (int[]) get("bestScore"));
        // 5 opens game 0's level list, and UP wraps from level 0 to the highest level offered, 2.
        press(num(5));
        press(UP);
        assertEquals("game 0 offers levels 0-2", 2, getInt("cursorY"));
        // The first RSK closes the level list and the second leaves the game list.
        press(RSK);
        press(RSK);
        waitScreen(3);
    }

    @Test
    public void c_galleryRefusesALockedComicAndPagesAnUnlockedOne() throws Exception {
        // Item 3 is the gallery, screen 17, with its cursor on entry 0.
        select(3);
        press(num(5));
        waitScreen(17);
        assertEquals(0, getInt("galleryCursor"));
        // Entry 1 is locked, so 5 shows the text of section D6 instead of a comic, and readThrough
        // pages through it until the message closes.
        press(DOWN);
        press(num(5));
        assertTrue(getBool("galleryLockedOpen"));
        assertEquals(section("D6"), text());
        readThrough("galleryLockedOpen");
        press(UP);
        press(num(5));
        waitScreen(18);
        assertEquals(0, getInt("galleryEntry"));
        assertNotNull(get("galleryImage"));
        // The comic has five pages, so LEFT from index 0 wraps to 4, and two RIGHTs go 4, 0, 1.
        press(LEFT);
        assertEquals("left from page 1 wraps to page 5", 4, getInt("galleryPage"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, getInt("galleryPage"));
        press(RSK);
        waitScreen(17);
        press(RSK);
        waitScreen(3);
    }

    @Test
    public void d_newGameYesClearsTheRecordThenContinueIsRefused() throws Exception {
        select(0);
        press(num(5));
        // UP moves the clear confirm's cursor to yes, which is index 0.
        press(UP);
        assertEquals(0, getInt("confirmChoice"));
        press(num(5));
        waitScreen(16);
        // Clearing writes a flag-0 record of zeros and zeroes highestLevel and bestScore in
        // memory.
        assertArrayEquals(layout(0, new int[4], "0000000000000000", "0000000000000000"), record());
        assertArrayEquals(new int[4], (int[]) get("highestLevel"));
        assertArrayEquals(new int[4], (int[]) get("bestScore"));
        press(RSK);
        waitScreen(3);
        assertEquals("no save any more: cursor on new game", 0, getInt("mainMenuIndex"));
        // With only a flag-0 record, continue does nothing and the menu stays on screen 3.
        select(1);
        press(num(5));
        frames(3);
        assertEquals("continue without a save stays on the menu", 3, getInt("screenState"));
        select(0);
        press(num(5));
        waitScreen(16);
        // After a clear, new game goes straight to the game list without asking.
        assertFalse("nothing left to clear", getBool("confirmClear"));
    }
}
