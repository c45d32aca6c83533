import java.io.DataInputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under the score table: dates, text layout, multi-tap name entry. */
public class TextRulesTest {

    private static final int LSK = GameHarness.LSK, RSK = GameHarness.RSK, RIGHT = GameHarness.RIGHT;

    @BeforeClass
    public static void startGame() {
        GameHarness.startToMenu(false);
    }

    /** computeDate counts seconds from 1970-01-01 00:00 (UTC): leap days, year turns, 2038. */
    @Test(timeout = 60000)
    public void datesFollowTheCalendar() {
        // Each value sits on a turn: a year end, a leap day in a century year, a February without
        // one, and the largest int second.
        long[] known = {0, 946684799L, 946684800L, 951782400L + 3723, 951868800L, 1677628799L, 1677628800L,
            1709164800L + 45296, Integer.MAX_VALUE};
        for (long s : known) {
            assertDate(s);
        }
        // A step of 61 days and 3607 s moves both the date and the time of day; about 400 samples
        // up to the int limit.
        for (long s = 12345; s < Integer.MAX_VALUE; s += 86400L * 61 + 3607) {
            assertDate(s);
        }
        GameHarness.call("computeDate", 951782400 + 3723); // 2000-02-29 01:02:03
        assertEquals("29.2.2000 1:2:3", GameHarness.call("formatDate", "%3.%2.%1 %4:%5:%6"));
    }

    private static void assertDate(long s) {
        GameHarness.call("computeDate", (int) s);
        LocalDateTime t = LocalDateTime.ofEpochSecond(s, 0, ZoneOffset.UTC);
        assertEquals("seconds " + s, t.getYear() + "-" + t.getMonthValue() + "-" + t.getDayOfMonth() + " "
                + t.toLocalTime().toSecondOfDay(), GameCanvas.year + "-" + GameCanvas.month + "-" + GameCanvas.day
                + " " + GameCanvas.timeOfDay);
    }

    /** layoutText: wraps below the width at spaces, keeps every character, label/value lines, pages. */
    @Test(timeout = 60000)
    public void layoutWrapsLabelsValuesAndPages() {
        int fh = (Integer) GameHarness.call("getFontHeight", 0);
        String text = "Match four or more gems of one colour to clear them.\nABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLM";
        layout(text, 60, 20 * fh);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < GameCanvas.lineCount; i++) {
            String line = GameCanvas.lineTexts[i];
            assertTrue("line " + i + " '" + line + "' fits", width(line) < 60);
            assertFalse("line " + i + " trimmed", line.startsWith(" ") || line.endsWith(" "));
            assertEquals("centred", 17, GameCanvas.lineAnchors[i]);
            all.append(line.replace(" ", ""));
        }
        assertEquals(text.replace(" ", "").replace("\n", ""), all.toString());
        String first = GameCanvas.lineTexts[0], second = GameCanvas.lineTexts[1];
        assertTrue("broken at a space", text.startsWith(first + " "));
        // The next word would reach the width, so the line is broken as late as it fits.
        assertTrue("filled", width(first + " " + second.split(" ")[0]) >= 60);
        int end = 0;
        while (!GameCanvas.lineTexts[end].endsWith("them.")) {
            end++;
        }
        assertTrue("a newline ends the line", GameCanvas.lineTexts[end + 1].startsWith("ABC"));

        // The score table's own rows (buildScoreTableText on labels[34]): label left, value right.
        GameHarness.call("loadScores", 0);
        String rows = (String) GameHarness.call("buildScoreTableText");
        int height = 127 - fh - (12 + (Integer) GameHarness.call("getFontHeight", 1));
        layout(rows, 120, height);
        assertEquals(10, GameCanvas.lineCount);
        for (int i = 0; i < 10; i++) {
            assertEquals("row " + i, -65535, GameCanvas.lineAnchors[i]);
            assertEquals(GameCanvas.scoreData[10 + i] + ". " + GameCanvas.scoreNames[i], GameCanvas.lineTexts[i]);
            assertEquals(GameHarness.call("formatThousands", GameCanvas.scoreData[i]), GameCanvas.lineValues[i]);
        }
        assertEquals(height / fh, GameCanvas.linesPerPage);
        // Pages round up: at 4 lines a page, 10 rows give (10 + 3) / 4 = 3 pages and maxScroll 6.
        assertEquals((10 + height / fh - 1) / (height / fh), GameCanvas.pageCount);
        assertEquals(10 - height / fh, GameCanvas.maxScroll);

        // A pair too wide for one line: the label, then the value on its own line, right-aligned.
        layout("\u0014Ann\u00151.234.567", width("1.234.567") + 4, fh);
        assertEquals(2, GameCanvas.lineCount);
        assertEquals("Ann 20", GameCanvas.lineTexts[0] + " " + GameCanvas.lineAnchors[0]);
        assertEquals("1.234.567 24", GameCanvas.lineTexts[1] + " " + GameCanvas.lineAnchors[1]);

        // Pages: 7 lines (one empty) at 3 a page; at least one line a page; no text, no page.
        layout("1\n2\n\n4\n5\n6\n7", 120, 3 * fh + fh / 2);
        assertEquals("7 3 3 4 ''", GameCanvas.lineCount + " " + GameCanvas.linesPerPage + " " + GameCanvas.pageCount
                + " " + GameCanvas.maxScroll + " '" + GameCanvas.lineTexts[2] + "'");
        // A height under one line still counts one line a page.
        layout("1\n2", 120, fh - 1);
        assertEquals("2 1 2", GameCanvas.lineCount + " " + GameCanvas.linesPerPage + " " + GameCanvas.pageCount);
        layout("", 120, 3 * fh);
        assertEquals("0 0", GameCanvas.lineCount + " " + GameCanvas.pageCount);
    }

    private static void layout(String text, int width, int height) {
        GameHarness.call("layoutText", 512, text, width, height, false);
    }

    private static int width(String text) {
        return (Integer) GameHarness.call("measureText", 512, text);
    }

    /**
     * Name entry as the game runs it (editText on the game thread after a game over): a digit
     * cycles its letters, another digit, RIGHT, RSK or a second's pause starts a new letter, the
     * length holds at its maximum, LSK stores the name in "4200".
     */
    @Test(timeout = 120000)
    public void multiTapNameEntry() throws Exception {
        GameHarness.newGame();
        GameCanvas.score = 1234; // set in memory: a score, and the game over countdown
        GameHarness.call("startGameOver");
        GameHarness.waitFor("name entry", () -> GameCanvas.inputActive);
        int max = GameCanvas.inputMaxLength;
        assertEquals(GameCanvas.nameMaxLength, max);
        key('2', "A");
        key('2', "B");
        key('3', "BD");
        key('3', "BE");
        key('3', "BF");
        // After D, E and F the fourth press gives the digit itself.
        key('3', "B3");
        key('3', "BD"); // wraps to the first letter
        key(RIGHT, "BD");
        key('3', "BDD");
        // RSK deletes the last letter.
        key(RSK, "BD");
        key('3', "BDD");
        // A pause over a second closes the letter, so the same key then starts a new one.
        GameHarness.sleep(1500);
        key('3', "BDDD");
        String name = "BDDD";
        // One press each of keys 4 upward fills the rest; GJMPTW holds six, so this needs a
        // maximum length of at most 10.
        for (char d = '4'; name.length() < max; d++) {
            name += "GJMPTW".charAt(d - '4');
            key(d, name);
        }
        name = name.substring(0, max - 1);
        key('9', name + "W"); // at the maximum a new letter replaces the last
        key('9', name + "X");
        GameHarness.press(LSK);
        GameHarness.waitFor("the score table", () -> GameHarness.menu() == 6);
        DataInputStream in = GameHarness.recordData("4200");
        assertEquals("top score", 1234, in.readInt());
        // The 49 ints after the top score are passed over; the UTF string after them is the first
        // name.
        in.skipBytes(49 * 4);
        assertEquals("name stored", name + "X", in.readUTF());
    }

    /** Presses the key (a digit as its char) and waits for the entry to show the expected text. */
    private static void key(int key, String expected) {
        GameHarness.press(key);
        // Polls up to 50 x 20 ms, since editText runs on the game thread, not this one.
        for (int i = 0; i < 50 && !expected.equals(GameCanvas.inputText); i++) {
            GameHarness.sleep(20);
        }
        assertEquals("after key " + key, expected, GameCanvas.inputText);
    }
}
