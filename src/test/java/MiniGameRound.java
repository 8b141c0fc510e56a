import static org.junit.Assert.assertEquals;


/** Reaches level 0 of a mini-game the way a user does, and closes its intro pages. */
abstract class MiniGameRound extends GameHarness {

    static void enterRound(final int row) throws Exception {
        toMainMenu(false);
        press(num(5));                          // item 0, new game: no save, so no clear dialog
        waitScreen(16);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        assertEquals(row, getInt("stageIndex"));
        press(num(5));                          // open the row's levels
        press(num(5));                          // level 0: loading screen, then the round
        waitScreen(12);
        // The game's intro (D<row+1>), then the level intro (D<row+1>0), page by page.
        for (int i = 0; i < 30 && (((boolean[]) get("categoryEnabled"))[row]
                || ((boolean[][]) get("clearedCells"))[row][0]); i++) {
            press(num(5));
        }
        assertEquals(12, getInt("screenState"));
        assertEquals(false, ((boolean[][]) get("clearedCells"))[row][0]);
    }

    static int score() {
        return ((int[]) get("enemyDirX"))[getInt("stageIndex")];
    }

    static Object member(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
