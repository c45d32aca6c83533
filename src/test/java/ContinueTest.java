import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The in-game menu, resume, quit to menu (saved), confirm before a new game, continue. */
public class ContinueTest {

    private static int[] pieces() {
        GameCanvas.ActorInfo a = GameCanvas.activePiece, n = GameCanvas.nextPiece;
        // Both pieces' gems, the flip, the score and the level, to be compared after Continue.
        return new int[] {a.leftGem, a.rightGem, a.middleGem, a.flipped ? 1 : 0, n.leftGem, n.rightGem, n.middleGem,
            GameCanvas.score, GameCanvas.currentLevel};
    }

    @Test
    public void quitToMenuSavesAndContinueRestores() throws Exception {
        GameHarness.startToMenu(false);
        GameCanvas.settings[3] = 3; // in memory: levels 1..3 reached, so level 2 can be picked
        GameHarness.select(1);
        GameHarness.waitFor("the level select", () -> GameHarness.menu() == 0);
        // The cursor starts on the highest level reached, 3, so one step left is level 2.
        GameHarness.press(GameHarness.LEFT); // from the highest, 3
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the level box", () -> GameCanvas.gameScreenActive && GameCanvas.roundState == 8);
        assertEquals(2, GameCanvas.currentLevel);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the piece", () -> GameCanvas.roundState == 0);

        GameHarness.press(GameHarness.LSK);
        GameHarness.waitFor("the in-game menu", () -> GameHarness.menu() == 3 && !GameCanvas.gameScreenActive);
        GameHarness.select(11); // Resume
        GameHarness.waitFor("the game", () -> GameCanvas.gameScreenActive);
        assertEquals(0, GameCanvas.roundState);

        // RSK opens the same in-game menu as LSK.
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the in-game menu", () -> GameHarness.menu() == 3 && !GameCanvas.gameScreenActive);
        // Changed while paused, so the save must take the live score.
        GameCanvas.score = 4321; // in memory, while the game is paused
        int[] board = GameCanvas.blockValues.clone();
        int[] pieces = pieces();
        GameHarness.select(12); // Quit to menu
        GameHarness.waitFor("the main menu", () -> GameHarness.menu() == 1 && !GameCanvas.gameStarted);
        assertNotNull("saved", GameHarness.record("mrg_pup_sd"));
        assertEquals("Continue offered first", 0, GameHarness.item());
        GameCanvas.currentLevel = 1; // in memory, as at a new start: the level must come from the save

        GameHarness.select(1); // New game asks first; No keeps the menu
        // The question belongs to item 1, New game.
        assertTrue(GameCanvas.confirmOpen && GameCanvas.confirmItem == 1);
        GameHarness.press(GameHarness.RSK);
        assertFalse(GameCanvas.confirmOpen);
        assertEquals(1, GameHarness.menu());

        GameHarness.select(0); // Continue
        // resumeSavedGame is clear once the save has been loaded.
        GameHarness.waitFor("the loaded game", () -> GameCanvas.gameScreenActive && !GameCanvas.resumeSavedGame);
        // Continue returns to the falling piece, not the level box.
        assertEquals(0, GameCanvas.roundState);
        assertArrayEquals("pieces, score, level", pieces, pieces());
        assertArrayEquals("board", board, GameCanvas.blockValues);
    }
}
