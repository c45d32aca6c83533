import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A level ends (timer or counter), the box shows, the level is saved and the next begins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelCompleteTest {

    @BeforeClass
    public static void startLevelFive() {
        GameHarness.startToMenu(false);
        // The level select starts on the highest level, so newGame picks level 5.
        GameCanvas.settings[3] = 5; // highest level reached, set in memory; level 5 is timed
        GameHarness.newGame();
        assertEquals(5, GameCanvas.currentLevel);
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
        // 20 s, since the level box and the change of level come first.
        GameHarness.waitFor("level " + level + "'s box", () -> GameCanvas.roundState == 8, 20000);
        assertEquals(level, GameCanvas.currentLevel);
        // The save written by updateLevelComplete must hold state 8, or Continue skips the level box.
        assertEquals("saved level and state", level + " 8", save());
        // Byte 3 of the options record holds settings[3].
        assertEquals("highest level saved", level, GameHarness.record("ropt")[3]);
        // blocksLeft back at its start value, so nothing carried over from the last level.
        assertTrue("a fresh board", GameCanvas.blocksLeft == GameCanvas.blocksAtStart && GameCanvas.blocksLeft > 0);
    }

    @Test
    public void a_theTimerEndsATimedLevel() throws Exception {
        assertTrue(GameCanvas.timedLevel);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the timer start", () -> GameCanvas.roundState == 0 && !GameCanvas.levelStartPending);
        // The timer start is moved 30 s back instead of waiting.
        GameCanvas.levelTimerStart = GameCanvas.currentTime - 30000; // the 30 s have passed, set in memory
        GameHarness.waitFor("the level end", () -> GameCanvas.roundState == 6);
        // The highest level is raised when the level ends, before the box.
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
        // Three 2s on the board, all of colour index 0.
        GameCanvas.colorGemTotal = GameCanvas.colorGemCounts[0] = 3; // gem counts as setupBoard keeps them
        GameCanvas.blocksLeft = 4;
        GameCanvas.nextPiece.leftGem = 2;
        GameCanvas.nextPiece.rightGem = 2;
        GameCanvas.nextPiece.middleGem = 3;
        int score = GameCanvas.score;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the piece", () -> GameCanvas.roundState == 0);
        GameHarness.press(GameHarness.DOWN); // lands as 2 3 2 on row 14: four 2s clear
        GameHarness.waitFor("the level end", () -> GameCanvas.roundState == 6);
        assertEquals("10 landing, 40 for four, level bonus 6 x 1000", score + 6050, GameCanvas.score);
        assertEquals("highest level reached", 7, GameCanvas.settings[3]);
        // The box text is labels 44 and 57 joined, with %1 as the level just completed.
        String box = (GameCanvas.labels[44] + "\n" + GameCanvas.labels[57]).replace("%1", "6");
        GameHarness.waitFor("the box: " + box, () -> box.equals(GameCanvas.lastMessage));
        nextLevelStarts(7);
    }
}
