/*
 * Drives the MIDlet through start-up with the harness: it waits for the frame clock to advance,
 * checks that sound is off and labels are loaded, answers the sound question with the left soft
 * key, then waits up to 20 seconds for the intro to time out into the main menu, checking that the
 * intro tiles were loaded and later released.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The MIDlet starts, loads, asks the sound question, shows the intro and the main menu. */
public class StartupTest {

    @Test
    public void startsAsksForSoundShowsIntroThenMainMenu() {
        GameHarness.start();
        assertNotNull(GameCanvas.instance);
        int clock = GameCanvas.clockMillis;
        // Waiting for more than 100 ms of frame clock shows the game loop is running before any
        // key is pressed.
        GameHarness.waitFor("the frame clock", () -> GameCanvas.clockMillis > clock + 100);
        assertEquals("sound is off until answered", 0, GameCanvas.settings[0]);
        assertNotNull("labels loaded", GameCanvas.labels[41]);

        GameHarness.press(GameHarness.LSK);
        assertEquals("yes turns sound on", 1, GameCanvas.settings[0]);
        GameHarness.waitFor("the intro", () -> GameCanvas.introStarted);
        assertNotNull("intro tiles loaded", GameCanvas.spriteImages[GameCanvas.resourceShorts[44 + 5]]);

        // The intro ends by itself after its timeout.
        GameHarness.waitFor("the main menu", () -> !GameCanvas.introActive && GameHarness.menu() == 1, 20000);
        assertEquals("New game is the first item", 1, GameHarness.item());
        // A null slot shows that the intro images were dropped once the menu appeared.
        assertTrue("intro tiles released", GameCanvas.spriteImages[GameCanvas.resourceShorts[44 + 5]] == null);
    }
}
