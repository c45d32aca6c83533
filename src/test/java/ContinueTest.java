import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 8: in-game menu, resume, quit to menu (saved), confirm before a new game, continue. */
public class ContinueTest {

    private static int[] pieces() {
        GameCanvas.ActorInfo a = GameCanvas.activePiece, n = GameCanvas.nextPiece;
        return new int[] {a.slotA, a.slotB, a.slotC, a.flipped ? 1 : 0, n.slotA, n.slotB, n.slotC,
            GameCanvas.effectCount, GameCanvas.difficulty};
    }

    @Test
    public void quitToMenuSavesAndContinueRestores() throws Exception {
        GameHarness.startToMenu(false);
        GameCanvas.settings[3] = 3; // in memory: levels 1..3 reached, so level 2 can be picked
        GameHarness.select(1);
        GameHarness.waitFor("the level select", () -> GameHarness.menu() == 0);
        GameHarness.press(GameHarness.LEFT); // from the highest, 3
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the level box", () -> GameCanvas.hasSavedGame && GameCanvas.gameState2 == 8);
        assertEquals(2, GameCanvas.difficulty);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the piece", () -> GameCanvas.gameState2 == 0);

        GameHarness.press(GameHarness.LSK);
        GameHarness.waitFor("the in-game menu", () -> GameHarness.menu() == 3 && !GameCanvas.hasSavedGame);
        GameHarness.select(11); // Resume
        GameHarness.waitFor("the game", () -> GameCanvas.hasSavedGame);
        assertEquals(0, GameCanvas.gameState2);

        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the in-game menu", () -> GameHarness.menu() == 3 && !GameCanvas.hasSavedGame);
        GameCanvas.effectCount = 4321; // in memory, while the game is paused
        int[] board = GameCanvas.blockValues.clone();
        int[] pieces = pieces();
        GameHarness.select(12); // Quit to menu
        GameHarness.waitFor("the main menu", () -> GameHarness.menu() == 1 && !GameCanvas.busy);
        assertNotNull("saved", GameHarness.record("mrg_pup_sd"));
        assertEquals("Continue offered first", 0, GameHarness.item());
        GameCanvas.difficulty = 1; // in memory, as at a new start: the level must come from the save

        GameHarness.select(1); // New game asks first; No keeps the menu
        assertTrue(GameCanvas.demoStopped && GameCanvas.savedIndex == 1);
        GameHarness.press(GameHarness.RSK);
        assertFalse(GameCanvas.demoStopped);
        assertEquals(1, GameHarness.menu());

        GameHarness.select(0); // Continue
        GameHarness.waitFor("the loaded game", () -> GameCanvas.hasSavedGame && !GameCanvas.needsInit);
        assertEquals(0, GameCanvas.gameState2);
        assertArrayEquals("pieces, score, level", pieces, pieces());
        assertArrayEquals("board", board, GameCanvas.blockValues);
    }
}
