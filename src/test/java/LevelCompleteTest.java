import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: a level ends (timer or counter), the box shows, the level is saved and the next begins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelCompleteTest {

    @BeforeClass
    public static void startLevelFive() {
        GameHarness.startToMenu(false);
        GameCanvas.settings[3] = 5; // highest level reached, set in memory; level 5 is timed
        GameHarness.newGame();
        assertEquals(5, GameCanvas.difficulty);
    }

    /** The first two ints of the automatic save: level and game state. */
    static String save() throws Exception {
        byte[] rec = GameHarness.record("mrg_pup_sd");
        if (rec == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        return in.readInt() + " " + in.readInt();
    }

    /** Waits for the level box of the next level, its automatic save and the saved options. */
    static void nextLevelStarts(int level) throws Exception {
        GameHarness.waitFor("level " + level + "'s box", () -> GameCanvas.gameState2 == 8, 20000);
        assertEquals(level, GameCanvas.difficulty);
        // The save written by updateWaiting must hold state 8, or Continue skips the level box.
        assertEquals("saved level and state", level + " 8", save());
        assertEquals("highest level saved", level, GameHarness.record("ropt")[3]);
        assertTrue("a fresh board", GameCanvas.bonus == GameCanvas.bonusCount2 && GameCanvas.bonus > 0);
    }

    @Test
    public void a_theTimerEndsATimedLevel() throws Exception {
        assertTrue(GameCanvas.bonusEnabled2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the timer start", () -> GameCanvas.gameState2 == 0 && !GameCanvas.flagB);
        GameCanvas.anchorA = GameCanvas.currentTime - 30000; // the 30 s have passed, set in memory
        GameHarness.waitFor("the level end", () -> GameCanvas.gameState2 == 6);
        assertEquals("highest level reached", 6, GameCanvas.settings[3]);
        GameHarness.waitFor("'Time is up!'", () -> GameCanvas.labels[46].equals(GameCanvas.lastMessage));
        nextLevelStarts(6);
    }

    @Test
    public void b_clearingTheLastBlocksCompletesTheLevel() throws Exception {
        // Set up in memory: stones on rows 15..17, 2s at 15:0, 15:3, 15:4; 4 blocks left; next piece 2 2 3.
        int[] b = GameCanvas.blockValues;
        for (int i = 0; i < 144; i++) {
            b[i] = i >= 15 * 8 ? 10 : 0;
        }
        b[15 * 8] = b[15 * 8 + 3] = b[15 * 8 + 4] = 2;
        GameCanvas.dragStart = GameCanvas.pieceRotation[0] = 3; // gem counts as setupBoard keeps them
        GameCanvas.bonus = 4;
        GameCanvas.nextPiece.slotA = 2;
        GameCanvas.nextPiece.slotB = 2;
        GameCanvas.nextPiece.slotC = 3;
        int score = GameCanvas.effectCount;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the piece", () -> GameCanvas.gameState2 == 0);
        GameHarness.press(GameHarness.DOWN); // lands as 2 3 2 on row 14: four 2s clear
        GameHarness.waitFor("the level end", () -> GameCanvas.gameState2 == 6);
        assertEquals("10 landing, 40 for four, level bonus 6 x 1000", score + 6050, GameCanvas.effectCount);
        assertEquals("highest level reached", 7, GameCanvas.settings[3]);
        String box = (GameCanvas.labels[44] + "\n" + GameCanvas.labels[57]).replace("%1", "6");
        GameHarness.waitFor("the box: " + box, () -> box.equals(GameCanvas.lastMessage));
        nextLevelStarts(7);
    }
}
