import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: game 3 (dishes), level 0; keys 1-9 strike the nine dishes, row by row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DishGameTest extends RoundPlay {

    static Vector moles(String list) {
        return (Vector) get(list);
    }

    /** The first mole in list with at least 6 ticks to live, once one comes up. */
    static int[] nextMole(final String list) throws Exception {
        final int[][] found = new int[1][];
        waitFor("a mole in " + list, () -> {
            try {
                found[0] = (int[]) moles(list).firstElement();
                return found[0][1] >= 6;
            } catch (java.util.NoSuchElementException e) {
                return false;
            }
        });
        return found[0];
    }

    static int burst() {
        return getInt("escapedMoles");
    }

    static int damage(int hole) {
        return ((int[]) get("holeDamage"))[hole];
    }

    @Test
    public void a_theKeyOfADishStrikesTheMoleOnIt() throws Exception {
        enterRound(3);
        int[] mole = nextMole("activeTargets");
        press(num(mole[0] + 1));
        assertEquals(1, mole[3]);               // the hit flag
        assertEquals(1, getInt("destroyedCount"));
        assertEquals(10, score());
        assertEquals(0, burst());
        assertFalse(moles("activeTargets").contains(mole));
    }

    @Test
    public void b_eachKeyStrikesItsOwnDishAndFromTheFifthHitInARowScoresTenfold() throws Exception {
        set("bonusSpawnTimer", 0);                    // no bonus mole during this test
        for (int key = 1; key <= 9; key++) {
            int[] mole = {key - 1, 30, 10, 0, 1, 0, 2};   // a mole as createMole makes it
            moles("activeTargets").removeAllElements();
            moles("activeTargets").addElement(mole);
            press(num(key));
            assertEquals("key " + key, 1, mole[3]);
            assertEquals(1 + key, getInt("destroyedCount"));
        }
        // Hits 1-4 in a row score 10 each, hits 5-10 score 100 each.
        assertEquals(4 * 10 + 6 * 100, score());
    }

    @Test
    public void c_anEscapedMoleDamagesItsDishAndAMissClearsTheField() throws Exception {
        set("bonusSpawnTimer", 0);                    // no bonus mole during this test
        final int[] mole = nextMole("activeTargets");
        int escaped = burst(), dented = damage(mole[0]);
        waitFor("the mole to escape", () -> !moles("activeTargets").contains(mole));
        assertEquals(escaped + 1, burst());
        assertEquals(dented + 1, damage(mole[0]));
        assertEquals(10, getInt("destroyedCount"));

        int[] next = nextMole("activeTargets");
        press(num((next[0] + 1) % 9 + 1));      // the next dish, which is empty
        assertEquals(0, moles("activeTargets").size());
        assertEquals(0, next[3]);
        assertEquals(escaped + 1, burst());
        assertEquals(0, getInt("comboCount"));
        assertEquals(640, score());
    }

    @Test
    public void e_theTwentiethHitMeetsTheGoal() throws Exception {
        if (getBool("quitDialogOpen")) {
            press(RSK);
        }
        set("destroyedCount", 19);              // as 19 earlier hits leave it
        set("bonusSpawnTimer", 0);
        int[] mole = nextMole("activeTargets");
        press(num(mole[0] + 1));
        assertEquals(20, getInt("destroyedCount"));
        assertTrue(getBool("goalReached"));
        assertTrue(getInt("goalFreeze") > 0);
    }
}
