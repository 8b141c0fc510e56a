import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/** Steps shared by the menu and save tests: menu moves and writing the "Sam_sc" record. */
abstract class MenuSteps extends GameHarness {

    /** Moves the main-menu cursor the short way round to item. */
    static void select(int item) throws Exception {
        for (int i = 0; i < 9 && getInt("mainMenuIndex") != item; i++) {
            press((item - getInt("mainMenuIndex") + 9) % 9 <= 4 ? RIGHT : LEFT);
        }
        assertEquals(item, getInt("mainMenuIndex"));
    }

    /** Presses 5 through a text panel until the flag that keeps it open drops. */
    static void readThrough(String flag) throws Exception {
        for (int i = 0; i < 20 && getBool(flag); i++) {
            press(num(5));
        }
        assertFalse(flag + " panel still open", getBool(flag));
    }

    /** Record 1 as writeSave lays it out: flag, bestScore[4], levelPassed then perfectLevels as 0/1 digits. */
    static int[] layout(int flag, int[] best, String hits, String cells) {
        int[] r = new int[37];
        r[0] = flag;
        System.arraycopy(best, 0, r, 1, 4);
        for (int i = 0; i < 16; i++) {
            r[5 + i] = hits.charAt(i) - '0';
            r[21 + i] = cells.charAt(i) - '0';
        }
        return r;
    }

    /** Stores record 1 as an earlier run's writeSave would have. */
    static void writeRecord(int[] ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : ints) {
            out.writeInt(v);
        }
        RecordStore rs = RecordStore.openRecordStore("Sam_sc", true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        } else {
            rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        }
        rs.closeRecordStore();
    }
}
