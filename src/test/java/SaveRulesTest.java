import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 8 rule: saveGame writes the game to "mrg_pup_sd" and loadGame reads every field back. */
public class SaveRulesTest {

    @Test(timeout = 120000)
    public void loadGameReadsBackEveryFieldSaveGameWrote() throws Exception {
        GameHarness.startToMenu(false);
        GameHarness.newGame();
        GameCanvas.instance.hideNotify(); // a call: the game pauses, so nothing moves below
        GameHarness.waitFor("the game thread to nap", () -> {
            int frame = GameCanvas.boardX2;
            GameHarness.sleep(300);
            return frame == GameCanvas.boardX2;
        });

        GameCanvas.currentTime = 100000;
        put(0, true);
        String saved = state();
        GameHarness.call("saveGame");
        assertNotNull("record written", GameHarness.record("mrg_pup_sd"));
        assertEquals("Continue shown", 0, GameCanvas.flagValues[173]);

        GameCanvas.currentTime = 5000; // a later session: other values, another clock
        put(1000, false);
        GameHarness.call("loadGame");
        assertEquals("every byte read", 0, GameCanvas.byteIn.available());
        assertEquals(saved, state());
        GameCanvas.ActorInfo a = GameCanvas.activePiece;
        assertEquals("piece back at the top, starting now", "8 0 5000", a.col + " " + a.row + " " + a.spawnTick);
        assertEquals("shown score", GameCanvas.effectCount, GameCanvas.effectTimer);
    }

    /** Sets every saved field to a value of its own (k apart between two calls). */
    private static void put(int k, boolean b) {
        int now = GameCanvas.currentTime;
        GameCanvas.difficulty = 7 + k;
        GameCanvas.gameState2 = k;
        GameCanvas.bonus = 123 + k;
        GameCanvas.bonusDecay = 4567 + k;
        GameCanvas.bonusWarned = b;
        GameCanvas.randomTimer = 21 + k;
        GameCanvas.activePiece.spawnTick = now - 500;
        GameCanvas.anchorA = now - 3500 - k; // saved: the 3000 before the piece spawned
        GameCanvas.flagB = !b;
        GameCanvas.anchorB = now - 1111 - k;
        GameCanvas.countdownStart = now - 2222 - k;
        GameCanvas.boardReady = b;
        GameCanvas.bonusCount2 = 321 + k;
        GameCanvas.effectCount = 98765 + k;
        for (int i = 0; i < 144; i++) {
            GameCanvas.blockValues[i] = i - 16 + k; // -16..127: one signed byte each
        }
        set(GameCanvas.activePiece, !b, 31 + k, 32 + k, 33 + k, 34 + k);
        set(GameCanvas.nextPiece, b, 35 + k, 36 + k, 37 + k, 0); // extra is not saved
        GameCanvas.nextPiece.col = 13 + k;
        GameCanvas.nextPiece.row = 14 + k;
        for (int i = 0; i < 8; i++) {
            GameCanvas.columnUsed[i] = i % 3 == 0 == b;
            GameCanvas.pieceRotation[i] = 40 + i + k;
        }
        GameCanvas.dragStart = 55 + k;
        GameCanvas.anchorD = now - 3333 - k;
    }

    private static void set(GameCanvas.ActorInfo piece, boolean flipped, int a, int b, int c, int extra) {
        piece.flipped = flipped;
        piece.slotA = a;
        piece.slotB = b;
        piece.slotC = c;
        piece.extra = extra;
    }

    /** The saved fields in save order; times as the game keeps them, relative to now. */
    private static String state() {
        GameCanvas.ActorInfo a = GameCanvas.activePiece, n = GameCanvas.nextPiece;
        int now = GameCanvas.currentTime;
        return GameCanvas.difficulty + " " + GameCanvas.gameState2 + " " + GameCanvas.bonus + " "
                + GameCanvas.bonusDecay + " " + GameCanvas.bonusWarned + " " + GameCanvas.randomTimer + " "
                + (a.spawnTick - GameCanvas.anchorA) + " " + GameCanvas.flagB + " " + (now - GameCanvas.anchorB)
                + " " + (now - GameCanvas.countdownStart) + " " + GameCanvas.boardReady + " "
                + GameCanvas.bonusCount2 + " " + GameCanvas.effectCount + " " + Arrays.toString(GameCanvas.blockValues)
                + " " + a.flipped + " " + a.slotA + " " + a.slotB + " " + a.slotC + " " + a.extra + " " + n.col + " "
                + n.row + " " + n.flipped + " " + n.slotA + " " + n.slotB + " " + n.slotC + " " + n.extra + " "
                + Arrays.toString(GameCanvas.columnUsed) + Arrays.toString(GameCanvas.pieceRotation) + " "
                + GameCanvas.dragStart + " " + (now - GameCanvas.anchorD);
    }
}
