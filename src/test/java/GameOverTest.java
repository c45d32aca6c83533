import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stack reaches the top, the name is typed by multi-tap, the score table is shown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    /** New game, rows 2..17 filled with stones in memory, the piece dropped: it stops in row 1;
     *  during the 3.5 s countdown the score is set in memory. */
    static void topOut(int score) {
        GameHarness.newGame();
        for (int i = 16; i < 144; i++) {
            // Rows 2..17 all stones; slot 7 of even rows is not a cell and stays 0.
            GameCanvas.blockValues[i] = (i / 8) % 2 == 0 && i % 8 == 7 ? 0 : 10;
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the piece", () -> GameCanvas.roundState == 0);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("the countdown", () -> GameCanvas.roundState == 7);
        // The score is set before the game compares it with the table.
        GameCanvas.score = score;
    }

    private static void type(String expected, int... keys) {
        for (int k : keys) {
            GameHarness.press(k);
        }
        assertEquals(expected, GameCanvas.inputText);
    }

    /** Record "4200": 50 ints (scores, ranks, levels, times, ids), then 20 names. */
    private static Object[] table() throws Exception {
        DataInputStream in = GameHarness.recordData("4200");
        int[] stats = new int[50];
        String[] names = new String[20];
        // stats[0] is the first score, stats[20] its level and stats[30] its time in seconds.
        for (int i = 0; i < 50; i++) {
            stats[i] = in.readInt();
        }
        for (int i = 0; i < 20; i++) {
            names[i] = in.readUTF();
        }
        return new Object[] {stats, names};
    }

    @Test
    public void a_gameOverAsksForNameStoresItAndShowsTable() throws Exception {
        GameHarness.startToMenu(false);
        topOut(1234);
        GameHarness.waitFor("the name entry", () -> GameCanvas.inputActive);
        // '2' twice gives B. RIGHT ends that letter so the next '2' starts A; RSK removes the last
        // letter.
        type("B", '2', '2');
        type("BA", GameHarness.RIGHT, '2');
        type("B", GameHarness.RSK); // details of multi-tap: TextRulesTest
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the score table", () -> GameHarness.menu() == 6 && !GameCanvas.inputActive);
        // The score is shown with a dot every three digits.
        assertTrue("shown", GameCanvas.layoutSource.contains("1.234"));

        Object[] t = table();
        int[] stats = (int[]) t[0];
        assertEquals("B", ((String[]) t[1])[0]);
        assertEquals(1234, stats[0]);
        assertEquals("level", 1, stats[20]);
        // The time is in seconds since the epoch and must be within five minutes of now.
        assertTrue("date", Math.abs(System.currentTimeMillis() / 1000 - stats[30]) < 300);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("OK: the main menu", () -> GameHarness.menu() == 1);
    }

    // A score equal to the last row is not better than it, so it asks for no name and goes
    // straight to the table.
    @Test
    public void b_scoreEqualToLastRowAsksNoName() throws Exception {
        // Relies on NAME_ASCENDING running test a first in this JVM.
        topOut(0); // table after test a: 1234 and nine default 0 entries
        GameHarness.waitFor("the table, no name entry", () -> GameHarness.menu() == 6);
        assertFalse(GameCanvas.inputActive);
    }
}
