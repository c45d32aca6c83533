import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Hiding pauses and opens the menu, showing repaints, exit asks, saves options, ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseExitTest {

    private static void resume() {
        GameHarness.select(11);
        GameHarness.waitFor("the game", () -> GameCanvas.gameScreenActive);
    }

    /**
     * This test runs first. b_ and c_ start from the game and menu state it leaves.
     */
    @Test
    public void a_hidingPausesIntoMenuShowingRepaints() {
        GameHarness.startToMenu(false);
        GameHarness.newGame();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the piece", () -> GameCanvas.roundState == 0);

        // A call: the host makes another screen current, so the canvas gets hideNotify.
        MainMidlet.display.setCurrent(new Form("call"));
        // hideNotify arrives on the host's thread, so the test waits for it instead of checking at
        // once.
        GameHarness.waitFor("hidden", () -> GameCanvas.hidden);
        assertEquals("in-game menu", 3, GameHarness.menu());
        assertFalse(GameCanvas.gameScreenActive);
        // This lets a paint already in flight finish, so a non-null graphics below can only come
        // from a new repaint.
        GameHarness.sleep(300);
        GameCanvas.graphics = null; // set again only by a paint the game asks for

        MainMidlet.display.setCurrent(GameCanvas.instance);
        GameHarness.waitFor("a repaint", () -> !GameCanvas.hidden && GameCanvas.graphics != null);
        assertEquals(3, GameHarness.menu());
        resume();
        assertEquals(0, GameCanvas.roundState);
    }

    // Host window minimised and restored. Fails if startApp re-sets the already current canvas:
    // the host then queues a hideNotify that runs after startApp and leaves the game hidden.
    @Test
    public void b_pauseAppThenStartAppKeepsKeysWorking() {
        // Called directly on the test thread, so hidden and the menu are set by the time it
        // returns.
        GameCanvas.gameApp.pauseApp();
        assertTrue(GameCanvas.hidden);
        assertEquals(3, GameHarness.menu());
        GameHarness.sleep(300);
        int clock = GameCanvas.clockMillis;
        GameHarness.sleep(400);
        // Over 400 ms the clock must not move. A paused loop that kept ticking would advance it.
        assertEquals("loop naps while paused", clock, GameCanvas.clockMillis);
        // startApp on the host's event thread, so the events it queues run after it returns
        MainMidlet.display.callSerially(() -> GameCanvas.gameApp.startApp());
        GameHarness.sleep(600); // let the host's event queue run
        assertFalse("hidden after startApp", GameCanvas.hidden);
        GameHarness.press(GameHarness.DOWN);
        // Item 16 is the entry below Resume. It is only reached if key events still reach the
        // game.
        assertEquals("keys work: cursor moved off Resume", 16, GameHarness.item());
        // This puts the cursor back on Resume for the next select.
        GameHarness.press(GameHarness.UP);
        resume();
    }

    @Test
    public void c_exitAsksThenSavesOptionsAndEndsMidlet() throws Exception {
        GameHarness.press(GameHarness.LSK);
        GameHarness.waitFor("the in-game menu", () -> GameHarness.menu() == 3);
        // Exit first opens a confirmation with item 5 pending. It does not end anything yet.
        GameHarness.select(5);
        assertTrue("asks first", GameCanvas.confirmOpen && GameCanvas.confirmItem == 5);
        GameHarness.press(GameHarness.RSK); // No
        assertFalse(GameCanvas.confirmOpen);
        assertEquals(3, GameHarness.menu());

        GameCanvas.settings[3] = 7; // in memory only: exit must save it
        // The thread is kept here because exit sets gameThread to null.
        Thread thread = GameCanvas.gameThread;
        GameHarness.select(5);
        GameHarness.press(GameHarness.FIRE); // Yes
        // The join is bounded, so a game thread that never ends fails the test instead of hanging
        // it.
        thread.join(15000);
        assertFalse("game thread ended", thread.isAlive());
        assertNull(GameCanvas.gameThread);
        assertNull(MainMidlet.canvas);
        assertEquals("options saved", 7, GameHarness.record("ropt")[3]);
    }
}
