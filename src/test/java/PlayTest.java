import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The falling triple moves by its keys, lands, and groups and special gems clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * 144 cells are 18 rows of 8, indexed row * 8 + col.
     */
    static final int[] B = new int[144];

    @BeforeClass
    public static void startLevelOne() {
        GameHarness.startToMenu(false);
        GameHarness.newGame();
    }

    /** Lays B out as the board (rows 15..17 stones plus the given gems) and recounts the gems as setupBoard does. */
    static void layBoard(int... cellValue) {
        for (int i = 0; i < 144; i++) {
            // Index 120 is row 15. Rows 15..17 are filled with stones (10) and the rest is empty.
            B[i] = i >= 15 * 8 ? 10 : 0;
        }
        for (int i = 0; i < cellValue.length; i += 2) {
            // The arguments are (index, value) pairs, e.g. 15 * 8 + 3, 2 puts a 2 at row 15,
            // column 3.
            B[cellValue[i]] = cellValue[i + 1];
        }
        for (int i = 0; i < 8; i++) {
            GameCanvas.colorGemCounts[i] = 0;
            GameCanvas.colorCleared[i] = false;
        }
        // The gem count is set once at the end: a zero on the way would end the running level.
        int gems = 0;
        for (int i = 0; i < 144; i++) {
            GameCanvas.blockValues[i] = B[i];
            // Values 2..9 are the eight gem colours, counted at index value - 2.
            if (B[i] >= 2 && B[i] <= 9) {
                GameCanvas.colorGemCounts[B[i] - 2]++;
                gems++;
            }
        }
        GameCanvas.colorGemTotal = gems;
    }

    static int at(int row, int col) {
        return GameCanvas.blockValues[row * 8 + col];
    }

    static String piece() {
        GameCanvas.ActorInfo p = GameCanvas.activePiece;
        // Gives column, v or - for flipped, then left, right and middle gem, e.g. "8 v 232".
        return p.col + (p.flipped ? " v " : " - ") + p.leftGem + p.rightGem + p.middleGem;
    }

    static boolean message(int label) {
        for (int i = 0; i < GameCanvas.messageCount; i++) {
            // The floating messages are a ring of 10, read from messageHead for messageCount
            // entries.
            if (GameCanvas.labels[label].equals(GameCanvas.floatingMessages[(GameCanvas.messageHead + i) % 10].text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_keysMoveThePieceAndAHardDropClearsAGroupWithAChainReaction() {
        // Set up in the level box: 2s at 15:3 and 15:4, three 3s in the floor, next piece 2 3 2.
        layBoard(15 * 8, 2, 15 * 8 + 3, 2, 15 * 8 + 4, 2, 16 * 8 + 2, 3, 16 * 8 + 3, 3, 17 * 8 + 3, 3, 17 * 8 + 7, 3);
        // The preview is set before the start key, so the piece that spawns is 2 3 2.
        GameCanvas.nextPiece.leftGem = 2;
        GameCanvas.nextPiece.rightGem = 3;
        GameCanvas.nextPiece.middleGem = 2;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the piece", () -> GameCanvas.roundState == 0);
        assertEquals("8 v 232", piece());
        GameHarness.tap(GameHarness.LEFT);
        assertEquals("left", "7 v 232", piece());
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals("right", "8 v 232", piece());
        // FIRE swaps the left and right gems: 232 becomes 322.
        GameHarness.tap(GameHarness.FIRE);
        assertEquals("swap", "8 v 322", piece());
        GameHarness.tap(GameHarness.UP);
        assertEquals("rotate", "8 - 322", piece());
        // Two rotations bring flipped back, but the gems have moved round: 322 becomes 223.
        GameHarness.tap(GameHarness.UP);
        assertEquals("rotate", "8 v 223", piece());
        // The preview is read now because it becomes the active piece once both clears are done.
        int a = GameCanvas.nextPiece.leftGem, b = GameCanvas.nextPiece.rightGem, c = GameCanvas.nextPiece.middleGem;

        // Lands as 2 3 2 on row 14: with 15:3 and 15:4 a group of four 2s.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("the blink", () -> GameCanvas.roundState == 4);
        assertEquals("blinking 2", 34, at(14, 2));
        assertEquals("blinking 2", 34, at(14, 4));
        assertEquals("blinking 2", 34, at(15, 3));
        assertEquals(3, at(14, 3));
        // 50 is 40 for a clear of four plus 10 for the landing.
        assertEquals("4 cleared, 10 for the landing", 50, GameCanvas.score);
        // The 3 falls to 15:3 and makes four 3s: a chain reaction.
        GameHarness.waitFor("the combo", () -> message(48));
        GameHarness.waitFor("the next piece", () -> GameCanvas.roundState == 0);
        assertEquals(0, at(14, 3));
        assertEquals("2 untouched", 2, at(15, 0));
        // Two groups of four, the 2s and then the 3s, take 8 blocks off the count.
        assertEquals("blocks left", GameCanvas.blocksAtStart - 8, GameCanvas.blocksLeft);
        // 190 is 50, plus 40 for the four 3s, plus 100 for the chain.
        assertEquals("+40 and a combo bonus of 100", 190, GameCanvas.score);
        GameHarness.waitFor("the score counting up", () -> GameCanvas.shownScore == 190);
        assertEquals("the preview came in", "8 v " + a + b + c, piece());
    }

    @Test
    public void b_blastClearsNearbyStonesAndLightningStrikesDownToTheBottom() {
        // Set up in memory while the piece is at the top: gems on row 13 over stones, piece 11 12 4.
        GameHarness.waitFor("a falling piece", () -> GameCanvas.roundState == 0);
        layBoard(13 * 8, 2, 13 * 8 + 1, 5, 13 * 8 + 2, 2, 13 * 8 + 3, 5, 13 * 8 + 4, 2, 13 * 8 + 5, 5, 13 * 8 + 6, 2,
                13 * 8 + 7, 5);
        GameCanvas.ActorInfo p = GameCanvas.activePiece;
        // The piece is put at the top with its spawn time set to now, so the drop starts from row
        // 0 at this frame.
        p.row = 0;
        p.col = 8;
        p.flipped = true;
        p.spawnTick = GameCanvas.currentTime;
        p.leftGem = 11;
        p.rightGem = 12;
        p.middleGem = 4;
        int score = GameCanvas.score;
        GameCanvas.blocksLeft = 40; // well above 20 left, so no milestone message takes the message's place
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("the blast", () -> GameCanvas.roundState == 4);
        // The triple rests on row 12 as 11 4 12 at columns 2..4.
        assertEquals("blast centre", 43, at(12, 2));
        // (Radius and walk in detail: BoardRulesTest.) Stones under the blast go, col 0 is out of reach.
        assertTrue("blasted stone", at(17, 2) == 42 || at(17, 2) == 44);
        for (int row = 15; row <= 17; row++) {
            assertEquals("stone far from the blast", 10, at(row, 0));
        }
        int struck = 0;
        // 13 * 8 is row 13. Rows 13..17 are five rows, one struck cell each.
        for (int i = 13 * 8; i < 144; i++) {
            struck += GameCanvas.blockValues[i] == 44 ? 1 : 0;
        }
        assertEquals("lightning: one cell in each row 13..17", 5, struck);
        // The message is read during the blink, because it may have faded by the time the next
        // piece comes.
        boolean superShown = message(49);
        assertEquals("1000 for 9 stones, 40 for the strike, 10 for the landing", score + 1050, GameCanvas.score);
        GameHarness.waitFor("the next piece", () -> GameCanvas.roundState == 0);
        for (int i = 0; i < 144; i++) {
            // Values above 10 are only marks and specials. Once the next piece is out, all of them
            // must be gone.
            assertTrue("cell " + i + " cleared of marks and specials", GameCanvas.blockValues[i] <= 10);
        }
        assertTrue("Super! for 9 stones", superShown);
    }
}
