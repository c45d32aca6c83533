import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Scoring and score-table rules, called by reflection while the game waits in the level box
 * (state 8), where nothing else changes the score or the score table.
 */
public class ScoreRulesTest {

    @BeforeClass
    public static void toLevelBox() {
        GameHarness.startToMenu(false);
        GameHarness.newGame();
    }

    static int bonus(int count, int combo) {
        // The score is zeroed, so the return value is this clear's points alone.
        GameCanvas.score = 0;
        GameCanvas.comboCount = combo;
        GameHarness.call("addClearScore", count, false);
        return GameCanvas.score;
    }

    @Test
    public void clearedGemsScoreByTheTableAndCombosAddTheirSum() {
        // Points for 1..12 gems in one clear. Counts below 4 (a bomb or lightning with few
        // stones) score like 4; 3 once fell through to 2000 + (3 - 10) * 1000.
        int[] points = {0, 40, 40, 40, 40, 60, 100, 180, 250, 1000, 2000, 3000, 4000};
        for (int count = 1; count <= 12; count++) {
            assertEquals("count " + count, points[count], bonus(count, 0));
        }
        // The third clear of a chain at level 3: (90 + 10 * 3) * (1 + 2 + 3 + 5 - 4) more.
        int level = GameCanvas.currentLevel;
        GameCanvas.currentLevel = 3;
        // The level is restored in finally, so a failure does not leave level 3 for the next test.
        try {
            assertEquals(60 + 120 * 7, bonus(5, 3));
        } finally {
            GameCanvas.currentLevel = level;
            GameCanvas.comboCount = 0;
            GameCanvas.score = 0;
        }
    }

    static int insert(String name, int score, int id) {
        // Arguments: table 0, display name, score, level 7 (kept at 20+row), entry id (kept at
        // 40+row), and a second name kept at scoreNames[10+row].
        return (Integer) GameHarness.call("insertScore", 0, name, score, 7, id, "n" + id);
    }

    static int[] stats() {
        return GameCanvas.scoreData;
    }

    /** Rows 0..9: scores at 0.., ranks at 10.., levels at 20.., entry ids at 40..; scoreNames[row]. */
    @Test
    public void scoresGoInByRankAndTheLastRowFallsOff() throws Exception {
        GameHarness.call("resetHighScoreTable", 0);
        for (int i = 1; i <= 10; i++) {
            // Each score beats every one before it, so each goes into row 0 and the earlier ones
            // move down.
            assertEquals(0, insert("P" + i, 100 * i, 0)); // each new best goes on top
        }
        // 550 falls between 600 (row 4) and 500, so it goes into row 5, with its level 7 at 25.
        assertEquals(5, insert("K", 550, 0));
        assertEquals("K", GameCanvas.scoreNames[5]);
        assertEquals(7, stats()[25]);
        assertEquals("P2", GameCanvas.scoreNames[9]); // 100 fell off
        assertEquals(200, stats()[9]);
        // 200 only equals the last row, and an equal score does not get in.
        assertEquals("not better than the last row", -1, insert("T", 200, 0));
        assertEquals(200, stats()[9]);
        assertEquals("a tie goes below the older entry", 4, insert("L", 700, 0));
        assertEquals("P7", GameCanvas.scoreNames[3]);
        for (int row = 0; row < 10; row++) {
            assertEquals("rank of row " + row, row + 1, stats()[10 + row]);
        }
        // Table: 1000 900 800 700 700 600 550 500 400 300.
        // An entry id keeps one row per id: a worse score is refused, a better one moves it up.
        assertEquals(5, insert("X", 650, 9));
        assertEquals("n9", GameCanvas.scoreNames[15]);
        assertEquals(-1, insert("X", 640, 9));
        // The row for id 9 moves from 650 up to row 1. Because that row is reused rather than a
        // new one added, 400 stays last.
        assertEquals(1, insert("X", 950, 9));
        int rows = 0;
        for (int row = 0; row < 10; row++) {
            rows += stats()[40 + row] == 9 ? 1 : 0;
        }
        assertEquals("one row for id 9", 1, rows);
        assertEquals("nothing fell off", 400, stats()[9]);
        // Equal scores with ids share the rank of the first of them.
        assertEquals(2, insert("Y", 950, 8));
        // Y's 950 ties X's 950, so row 2 shares rank 2. The 900 in row 3 then gets rank 4.
        assertEquals(2, stats()[12]);
        assertEquals(4, stats()[13]);

        // The table is saved in record store "4200": 50 ints, then 20 strings.
        DataInputStream in = GameHarness.recordData("4200");
        // The stored ints mirror scoreData in order, and the strings mirror scoreNames 0..19.
        for (int i = 0; i < 50; i++) {
            assertEquals("stored int " + i, stats()[i], in.readInt());
        }
        for (int i = 0; i < 20; i++) {
            assertEquals("stored name " + i, GameCanvas.scoreNames[i], in.readUTF());
        }
    }
}
