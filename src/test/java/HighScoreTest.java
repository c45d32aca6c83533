/*
 * Writes a score table straight into the record store the game reads and checks that the High
 * scores page shows it. It then resets the table from Options: No must leave the stored bytes
 * unchanged, and Yes must rewrite them to zero scores, ranks 1 to 10 and "---" names, which the
 * page then shows.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** The high-score table is shown from the menu and reset after a confirmation. */
public class HighScoreTest {

    /** A table of record "4200": 50 ints (scores, ranks, levels, times, ids), 20 strings. */
    static byte[] table(String first, int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 50; i++) {
            // Ints 10 to 19 hold ranks 1 to 10 (i = 12 gives 3), index 0 holds the score and every
            // other int is zero.
            out.writeInt(i == 0 ? score : i / 10 == 1 ? i - 9 : 0);
        }
        for (int i = 0; i < 20; i++) {
            // Names 1 to 9 read "---", and the ten strings after the names are empty.
            out.writeUTF(i == 0 ? first : i < 10 ? "---" : "");
        }
        return bytes.toByteArray();
    }

    static void store(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("4200", true);
        // On an empty store the table is added as record 1, and otherwise record 1 is overwritten,
        // so the game and record() find it in the same place.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    static void showTable(String rank1, String score1) {
        GameHarness.select(3);
        // The wait also needs layoutReady, because lineTexts and lineValues are only final once
        // the page is laid out.
        GameHarness.waitFor("score page row 1: " + rank1,
                () -> GameHarness.menu() == 6 && rank1.equals(GameCanvas.lineTexts[0]) && GameCanvas.layoutReady);
        assertEquals(score1, GameCanvas.lineValues[0]);
        assertEquals("2. ---", GameCanvas.lineTexts[1]);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the main menu", () -> GameHarness.menu() == 1);
    }

    @Test
    public void tableIsShownAndResetAfterConfirmation() throws Exception {
        GameHarness.startToMenu(false);
        byte[] saved = table("ANN", 5000); // a stored table with one entry
        store(saved);
        showTable("1. ANN", "5.000");

        GameHarness.select(2);
        GameHarness.waitFor("Options", () -> GameHarness.menu() == 2);
        GameHarness.select(7);
        GameHarness.waitFor("the question", () -> GameCanvas.confirmOpen);
        assertEquals("Reset scores?", GameCanvas.confirmText);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("No", () -> !GameCanvas.confirmOpen);
        // Compared byte for byte with what store() wrote.
        assertArrayEquals("No keeps the table", saved, GameHarness.record("4200"));
        GameHarness.select(7);
        GameHarness.waitFor("the question", () -> GameCanvas.confirmOpen);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("Yes", () -> !GameCanvas.confirmOpen);
        DataInputStream in = GameHarness.recordData("4200");
        for (int i = 0; i < 20; i++) {
            assertEquals("score/rank " + i, i < 10 ? 0 : i - 9, in.readInt());
        }
        // Skips the 30 ints after the scores and ranks, which this check leaves alone.
        in.skipBytes(30 * 4);
        for (int i = 0; i < 10; i++) {
            assertEquals("---", in.readUTF());
        }
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the main menu", () -> GameHarness.menu() == 1);
        // The page shown after the reset must show the reset table, not the one stored earlier.
        showTable("1. ---", "0");
    }
}
