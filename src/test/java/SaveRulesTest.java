/*
 * Calls the save methods by reflection against record 1 of the "Sam_sc" store, in name order: a
 * starts with no store, b creates the record, c merges into it, and d resets and reloads. memory
 * sets the in-memory best scores and levelPassed from a 16-character bit string and clears
 * perfectLevels, so each test controls what the save code starts from. Expected records are built
 * with layout, which takes the save flag, four best scores, the passed bits and the perfect bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of record 1 of "Sam_sc": write, merge on load, reset, flag 0, a missing store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest extends MenuSteps {

    static final String NONE = "0000000000000000";

    static void memory(int[] best, String hits) {
        // Exactly four scores are copied, one per game, so best must have at least four entries.
        System.arraycopy(best, 0, get("bestScore"), 0, 4);
        boolean[][] hit = (boolean[][]) get("levelPassed");
        for (int i = 0; i < 16; i++) {
            // Character i maps to game i / 4 and level i % 4, so character 10 is game 2, level 2.
            hit[i / 4][i % 4] = hits.charAt(i) == '1';
        }
        for (boolean[] row : (boolean[][]) get("perfectLevels")) {
            Arrays.fill(row, false);
        }
    }

    @Test
    public void a_aMissingStoreIsNoSaveAndResetLeavesItMissing() throws Exception {
        // With no store, the count is 0, and neither loadSave nor resetSave may create the store.
        assertEquals(0, call("getSaveRecordCount"));
        call("loadSave");
        call("resetSave");
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void b_writeLaysOutRecordOneAndLaterWritesReplaceIt() throws Exception {
        memory(new int[] {7, 0, 0, 300}, "0000000000100000");
        ((boolean[][]) get("perfectLevels"))[3][1] = true;
        call("writeSave");
        assertArrayEquals(layout(1, new int[] {7, 0, 0, 300}, "0000000000100000", "0000000000000100"), record());
        // The passed bit at character 10, which is levelPassed[2][2], also sets unlocked[2].
        assertTrue("unlocked mirrors levelPassed[i][2]", ((boolean[]) get("unlocked"))[2]);
        ((int[]) get("bestScore"))[0] = 9;
        call("writeSave");
        // The second write replaces record 1 rather than adding a record, so the count stays 1.
        assertEquals(1, call("getSaveRecordCount"));
        assertEquals(9, record()[1]);
    }

    @Test
    public void c_syncMergesTheStoreIntoMemoryBeforeWriting() throws Exception {
        // Store: {9, 0, 0, 300} with game 2 level 2 passed; memory: a higher game-0 score, game 0 level 0.
        memory(new int[] {15, 0, 0, 0}, "1000000000000000");
        // Each best score becomes the higher of the stored and in-memory values (15 over 9, 300
        // over 0), the passed bits combine from both, and the perfect bit comes from the store.
        call("syncSave");
        assertArrayEquals(layout(1, new int[] {15, 0, 0, 300}, "1000000000100000", "0000000000000100"), record());
        assertArrayEquals(new int[] {15, 0, 0, 300}, (int[]) get("bestScore"));
        assertTrue(((boolean[][]) get("perfectLevels"))[3][1]);
    }

    @Test
    public void d_resetZeroesRecordAndMemoryAndAFlag0RecordIsNotLoaded() throws Exception {
        // Reset keeps the store but writes a flag-0 record, and getSaveRecordCount does not count
        // that record.
        call("resetSave");
        assertArrayEquals(layout(0, new int[4], NONE, NONE), record());
        assertArrayEquals(new int[4], (int[]) get("bestScore"));
        assertFalse(((boolean[][]) get("levelPassed"))[2][2]);
        assertFalse(((boolean[]) get("unlocked"))[2]);
        assertEquals(0, call("getSaveRecordCount"));
        RecordStore.deleteRecordStore("Sam_sc"); // only a closed store can be deleted
        // This flag-0 record has every passed bit set and scores of 50, and loadSave must leave
        // memory at zero.
        writeRecord(layout(0, new int[] {50, 50, 50, 50}, "1111111111111111", NONE));
        call("loadSave");
        RecordStore.deleteRecordStore("Sam_sc");
        assertArrayEquals(new int[4], (int[]) get("bestScore"));
        assertFalse(((boolean[][]) get("levelPassed"))[0][0]);
        memory(new int[] {1, 0, 0, 0}, NONE);
        call("syncSave");
        assertArrayEquals("a flag-0 record is overwritten, not merged",
                layout(1, new int[] {1, 0, 0, 0}, NONE, NONE), record());
    }
}
