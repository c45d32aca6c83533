import java.util.Arrays;

import javax.microedition.lcdui.Form;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Music (track 0, MIDI player) and effects (tracks 1..8, Nokia Sound) play when sound is
 * on and stop when it is off, on pause and on exit.
 */
public class SoundTest {

    /**
     * The game's currentTrack: 0 is the music, and -1 is what the assertions expect once it is
     * stopped.
     */
    static int music() {
        return (Integer) GameHarness.field("currentTrack");
    }

    /** In game: waits for a falling piece (starting a next level), hard-drops it. */
    static void drop() {
        // FIRE is pressed whenever roundState is 8, so a drop that ends a level still gets the
        // next piece.
        GameHarness.waitFor("a falling piece", () -> {
            if (GameCanvas.gameScreenActive && GameCanvas.roundState == 8) {
                GameHarness.press(GameHarness.FIRE);
            }
            return GameCanvas.gameScreenActive && GameCanvas.roundState == 0 && !GameCanvas.dropping;
        });
        // The spawn tick tells the dropped piece from the next one, so the wait also ends when the
        // state stays 0.
        int tick = GameCanvas.activePiece.spawnTick;
        GameHarness.press(GameHarness.DOWN);
        // startTripleRoll leaves state 0 after the drop's sound.
        GameHarness.waitFor("the drop", () -> GameCanvas.roundState != 0 || GameCanvas.activePiece.spawnTick != tick);
    }

    static Sound[] sounds() {
        // A copy, so a test keeps the Sound objects of this moment even if the game refills its
        // array.
        return ((Sound[]) GameHarness.field("sounds")).clone();
    }

    static boolean playing(Sound[] effects) {
        return Arrays.stream(effects).anyMatch(s -> s != null && s.isPlaying());
    }

    /** From the in-game menu: toggles Options > Sound and resumes. */
    static void toggleSound(int now) {
        GameHarness.waitFor("the in-game menu", () -> GameHarness.menu() == 3);
        GameHarness.select(2);
        GameHarness.waitFor("Options", () -> GameHarness.menu() == 2);
        GameHarness.select(6);
        GameHarness.waitFor("sound " + now, () -> GameCanvas.settings[0] == now);
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.RSK); // resume
    }

    /** A call: the host makes another screen current (hideNotify, on its event thread), then the game again. */
    static void duringACall(Runnable during) {
        // hideNotify and showNotify run on the host's event thread, hence the wait after each
        // setCurrent.
        MainMidlet.display.setCurrent(new Form("call"));
        GameHarness.waitFor("hidden", () -> GameCanvas.hidden);
        during.run();
        MainMidlet.display.setCurrent(GameCanvas.instance);
        GameHarness.waitFor("shown", () -> !GameCanvas.hidden);
    }

    // Effects (kind 2) are stopped as well as the music.
    @Test
    public void soundPlaysWhenOnAndStopsWhenOffPausedOrExited() {
        GameHarness.startToMenu(true);
        assertEquals("menu music", 0, music());
        assertNotNull(GameHarness.field("player"));
        duringACall(() -> {
            assertEquals("pause stops the music", -1, music());
            assertNull(GameHarness.field("player"));
        });

        // A game that ends drops its effects: the top-out tone still playing then was never stopped.
        GameOverTest.topOut(0);
        Sound[] topOut = sounds();
        assertTrue("the top-out tone", playing(topOut));
        GameHarness.waitFor("the score table", () -> GameHarness.menu() == 6 && music() == 0);
        // Checks the objects saved at the top-out, not whatever the game holds after it.
        assertFalse("the top-out tone stops with the game", playing(topOut));
        GameHarness.waitFor("OK: the main menu", () -> {
            if (GameHarness.menu() == 6) {
                GameHarness.press(GameHarness.FIRE); // again if the menu's key reset took it
            }
            return GameHarness.menu() == 1;
        });

        GameHarness.newGame();
        drop();
        GameHarness.waitFor("the drop effect", () -> playing(sounds()));
        // One element, because the lambda cannot assign a local.
        boolean[] afterPause = new boolean[1];
        duringACall(() -> afterPause[0] = playing(sounds())); // opens the in-game menu
        toggleSound(0);
        boolean afterOff = playing(sounds());

        for (Sound s : sounds()) {
            s.stop(); // a clean slate, set in memory
        }
        drop();
        assertFalse("no effect while sound is off", playing(sounds()));
        GameHarness.press(GameHarness.LSK);
        toggleSound(1);
        drop();
        GameHarness.waitFor("effects again when on", () -> playing(sounds()));

        Sound[] effects = sounds();
        GameHarness.press(GameHarness.LSK);
        GameHarness.waitFor("the in-game menu", () -> GameHarness.menu() == 3);
        GameHarness.select(12); // quit to menu
        GameHarness.waitFor("menu music again", () -> !GameCanvas.gameStarted && music() == 0);
        GameCanvas.stopGameLoop(); // what destroyApp runs on exit
        assertEquals("exit stops the music", -1, music());
        assertNull(GameHarness.field("player"));

        // Asserted together, so one failure shows which of the three cases left effects playing.
        assertEquals("effects still playing after [pause, sound off, exit]", "[false, false, false]",
                Arrays.toString(new boolean[] {afterPause[0], afterOff, playing(effects)}));
    }
}
