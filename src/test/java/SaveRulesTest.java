/*
 * Round-trips saveGame and loadGame. The test pauses the game, gives every saved field a distinct
 * value and snapshots them with state(), then saves. It then changes every field and the clock and
 * loads. The snapshot must match again, with times compared as offsets so the change of clock does
 * not matter. The test also checks that the load consumes the record exactly and resets the active
 * piece to the top.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** saveGame writes the game to "mrg_pup_sd" and loadGame reads every field back. */
public class SaveRulesTest {

    @Test(timeout = 120000)
    public void loadGameReadsBackEveryFieldSaveGameWrote() throws Exception {
        GameHarness.startToMenu(false);
        GameHarness.newGame();
        // A pause keeps the game thread from changing fields between put, state and the save.
        GameCanvas.instance.hideNotify(); // a call: the game pauses, so nothing moves below
        // The thread counts as napping once frameNumber stays the same across 300 ms.
        GameHarness.waitFor("the game thread to nap", () -> {
            int frame = GameCanvas.frameNumber;
            GameHarness.sleep(300);
            return frame == GameCanvas.frameNumber;
        });

        GameCanvas.currentTime = 100000;
        put(0, true);
        String saved = state();
        GameHarness.call("saveGame");
        assertNotNull("record written", GameHarness.record("mrg_pup_sd"));
        // After the save, resourceShorts[173] must read 0, which the assertion ties to the
        // Continue entry.
        assertEquals("Continue shown", 0, GameCanvas.resourceShorts[173]);

        GameCanvas.currentTime = 5000; // a later session: other values, another clock
        // k = 1000 gives every field a new value and flips every boolean, so a field that loadGame
        // leaves unread shows up as a mismatch.
        put(1000, false);
        GameHarness.call("loadGame");
        // An empty stream means loadGame read as many bytes as saveGame wrote, no more and no
        // fewer.
        assertEquals("every byte read", 0, GameCanvas.byteIn.available());
        assertEquals(saved, state());
        GameCanvas.ActorInfo a = GameCanvas.activePiece;
        // Col 8, row 0, and spawnTick equal to the new clock of 5000.
        assertEquals("piece back at the top, starting now", "8 0 5000", a.col + " " + a.row + " " + a.spawnTick);
        assertEquals("shown score", GameCanvas.score, GameCanvas.shownScore);
    }

    /** Sets every saved field to a value of its own (k apart between two calls). */
    private static void put(int k, boolean b) {
        // Every time below is set relative to this one reading, so state() can compare offsets
        // across the two clocks.
        int now = GameCanvas.currentTime;
        GameCanvas.currentLevel = 7 + k;
        GameCanvas.roundState = k;
        GameCanvas.blocksLeft = 123 + k;
        GameCanvas.fallDuration = 4567 + k;
        GameCanvas.lowBlocksWarned = b;
        GameCanvas.chainCounter = 21 + k;
        GameCanvas.activePiece.spawnTick = now - 500;
        // spawnTick is now-500, so spawnTick minus levelTimerStart is 3000+k: 3000 when saved,
        // 4000 before the load, and 3000 again after a correct load.
        GameCanvas.levelTimerStart = now - 3500 - k; // saved: the 3000 before the piece spawned
        GameCanvas.levelStartPending = !b;
        GameCanvas.levelEndTime = now - 1111 - k;
        GameCanvas.countdownStart = now - 2222 - k;
        GameCanvas.levelCleared = b;
        GameCanvas.blocksAtStart = 321 + k;
        GameCanvas.score = 98765 + k;
        for (int i = 0; i < 144; i++) {
            // With k = 0 this gives -16..127, which fits a signed byte. With k = 1000 the values
            // are larger, but the load overwrites them.
            GameCanvas.blockValues[i] = i - 16 + k; // -16..127: one signed byte each
        }
        set(GameCanvas.activePiece, !b, 31 + k, 32 + k, 33 + k, 34 + k);
        set(GameCanvas.nextPiece, b, 35 + k, 36 + k, 37 + k, 0); // extra is not saved
        GameCanvas.nextPiece.col = 13 + k;
        GameCanvas.nextPiece.row = 14 + k;
        for (int i = 0; i < 8; i++) {
            // This parses as (i % 3 == 0) == b, so b = true marks colours 0, 3 and 6 cleared and b
            // = false marks the other five.
            GameCanvas.colorCleared[i] = i % 3 == 0 == b;
            GameCanvas.colorGemCounts[i] = 40 + i + k;
        }
        GameCanvas.colorGemTotal = 55 + k;
        GameCanvas.counterBlinkStart = now - 3333 - k;
    }

    private static void set(GameCanvas.ActorInfo piece, boolean flipped, int a, int b, int c, int extra) {
        piece.flipped = flipped;
        piece.leftGem = a;
        piece.rightGem = b;
        piece.middleGem = c;
        piece.fallProgress = extra;
    }

    /** The saved fields in save order; times as the game keeps them, relative to now. */
    private static String state() {
        // Times are printed as differences from now or from levelTimerStart, so the 100000 and
        // 5000 clocks give the same text.
        GameCanvas.ActorInfo a = GameCanvas.activePiece, n = GameCanvas.nextPiece;
        int now = GameCanvas.currentTime;
        return GameCanvas.currentLevel + " " + GameCanvas.roundState + " " + GameCanvas.blocksLeft + " "
                + GameCanvas.fallDuration + " " + GameCanvas.lowBlocksWarned + " " + GameCanvas.chainCounter + " "
                + (a.spawnTick - GameCanvas.levelTimerStart) + " " + GameCanvas.levelStartPending + " " + (now - GameCanvas.levelEndTime)
                + " " + (now - GameCanvas.countdownStart) + " " + GameCanvas.levelCleared + " "
                + GameCanvas.blocksAtStart + " " + GameCanvas.score + " " + Arrays.toString(GameCanvas.blockValues)
                + " " + a.flipped + " " + a.leftGem + " " + a.rightGem + " " + a.middleGem + " " + a.fallProgress + " " + n.col + " "
                + n.row + " " + n.flipped + " " + n.leftGem + " " + n.rightGem + " " + n.middleGem + " " + n.fallProgress + " "
                + Arrays.toString(GameCanvas.colorCleared) + Arrays.toString(GameCanvas.colorGemCounts) + " "
                + GameCanvas.colorGemTotal + " " + (now - GameCanvas.counterBlinkStart);
    }
}
