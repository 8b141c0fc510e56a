import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: game 2 (throwing), level 0, and the rules its throws are scored by. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThrowGameTest extends RoundPlay {

    /**
     * Throws the next item: 5 starts the angle gauge, 5 fixes the angle, fire fixes the power.
     * Each press waits until its gauge is inside the given range, rising: that is the user's
     * timing. Returns once the item has landed or been lost.
     */
    static void throwAt(final int angleLo, final int angleHi, final int powerLo, final int powerHi)
            throws Exception {
        waitFor("an item to throw", () -> getInt("nextItemType") >= 0 && !getBool("itemThrown"));
        press(num(5));
        waitFor("the angle gauge", () -> getInt("angleDir") == 1
                && getInt("angle") >= angleLo && getInt("angle") <= angleHi);
        press(num(5));
        waitFor("the power gauge", () -> getInt("powerDir") == 1
                && getInt("powerLevel") >= powerLo && getInt("powerLevel") <= powerHi);
        press(FIRE);
        assertTrue(getBool("itemThrown"));
        waitFor("the item to land or be lost", () -> get("thrownItem") == null);
    }

    static Object platform(int i) {
        return ((Object[]) get("platforms"))[i];
    }

    static int pile(int i) throws Exception {
        return ((Vector) member(platform(i), "children")).size();
    }

    static int needed(int i) throws Exception {
        return (Integer) member(platform(i), "itemsNeeded");
    }

    @Test
    public void a_threePressesThrowAnItemThatLandsOnAPlatform() throws Exception {
        enterRound(2);
        assertNull(platform(2));                    // level 0: two platforms needing 5 items each
        assertEquals(5, needed(0));
        // Angle 35-55 with power 4-7 reaches a platform (the game's own flight rule).
        throwAt(30, 40, 3, 4);
        assertEquals(1, getInt("itemsPlaced"));
        assertEquals(0, getInt("lostThrows"));
        assertEquals(50, score());
        assertEquals(1, pile(0) + pile(1));
        int on = pile(0) == 1 ? 0 : 1;
        assertEquals(4, needed(on));
        assertEquals(5, needed(1 - on));
    }

    @Test
    public void b_aMissIsAFailedThrowAndTheFifthLandingInARowScoresTenfoldAndFillsAPlatform() throws Exception {
        // Angle 80-90 throws past every platform at any power.
        throwAt(85, 90, 0, 10);
        assertEquals(1, getInt("lostThrows"));    // failed throws (the challenge counts them)
        assertEquals(1, getInt("itemsPlaced"));
        assertEquals(0, getInt("comboCount"));
        assertEquals(50, score());
        assertEquals(1, pile(0) + pile(1));

        // As four landings in a row would leave it, with five items placed and each platform
        // one item short of full.
        set("comboCount", 4);
        set("itemsPlaced", 5);
        for (int i = 0; i < 2; i++) {
            java.lang.reflect.Field f = platform(i).getClass().getDeclaredField("itemsNeeded");
            f.setAccessible(true);
            f.set(platform(i), 1);
        }
        int piled = pile(0);
        throwAt(30, 40, 3, 4);
        assertEquals(50 + 10 * 50, score());
        assertEquals(6, getInt("itemsPlaced"));
        // The goal of level 0 (6 items) is met: the round freezes on the goal banner.
        assertTrue(getBool("goalReached"));
        assertTrue(getInt("goalFreeze") > 0);
        // The full platform rises off the screen and is removed; the other one stays.
        final int on = pile(0) > piled ? 0 : 1;
        assertEquals(0, needed(on));
        waitFor("the full platform to leave", () -> platform(on) == null);
        assertNotNull(platform(1 - on));
        assertFalse(getBool("platformsCleared"));
    }
}
