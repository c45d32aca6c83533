/*
 * Checks the level select and the start of a chosen level by driving the game through GameHarness.
 * With only level 1 reached, the arrows keep level 1. Once settings[3] is 5, the select opens at
 * 5, wraps between 1 and 5, and FIRE starts level 4. The test then reads that level's config and
 * layout blocks straight from the resource files and compares them with the live board, the
 * counters and the level box text. The round waits in state 8 until FIRE is pressed again.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The level select offers levels 1 .. highest reached and starts the chosen level. */
public class NewGameTest {

    /** Block descriptor r of the resource table: level L has config r = 2+L, layout r = 33+L. */
    static int[] block(int r) throws Exception {
        // The descriptor of block r is three ints from index 77+3r: file suffix, byte offset and
        // byte length. For example, r = 6 (config of level 4) reads d[95], d[96] and d[97].
        int[] d = GameCanvas.resourceOffsets;
        DataInputStream in = new DataInputStream(NewGameTest.class.getResourceAsStream("/b" + d[77 + 3 * r]));
        in.skipBytes(d[78 + 3 * r]);
        // The length is in bytes, so dividing by 4 gives the count of big-endian ints that readInt
        // takes.
        int[] v = new int[d[79 + 3 * r] / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    static void levelKey(int key, int expected) {
        GameHarness.tap(key);
        assertEquals("level after key " + key, expected, GameCanvas.currentLevel);
    }

    @Test
    public void levelSelectWrapsAndStartsTheChosenLevel() throws Exception {
        GameHarness.startToMenu(false);

        // Only level 1 reached so far: the arrows do nothing.
        GameHarness.select(1);
        GameHarness.waitFor("the level select", () -> GameHarness.menu() == 0);
        // With the highest level at 1 the range is 1..1, so neither arrow changes the level.
        levelKey(GameHarness.LEFT, 1);
        levelKey(GameHarness.RIGHT, 1);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the main menu", () -> GameHarness.menu() == 1);

        GameCanvas.settings[3] = 5; // highest level reached, set in memory
        GameHarness.select(1);
        GameHarness.waitFor("the level select", () -> GameHarness.menu() == 0);
        assertEquals("starts at the highest level", 5, GameCanvas.currentLevel);
        // Wrapping: RIGHT from 5 gives 1, then LEFT from 1 gives 5, and LEFT again gives 4.
        levelKey(GameHarness.RIGHT, 1);
        levelKey(GameHarness.LEFT, 5);
        levelKey(GameHarness.LEFT, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the level text box", () -> GameCanvas.gameScreenActive && GameCanvas.roundState == 8);
        assertEquals(4, GameCanvas.currentLevel);

        int[] config = block(2 + 4);
        int[] layout = block(33 + 4);
        assertEquals("blocks to clear", config[1], GameCanvas.blocksLeft);
        assertEquals("counter start", config[1], GameCanvas.blocksAtStart);
        // A layout value of 1 asks for a random gem in config[6]..config[7]; every other layout
        // value must appear in the cell unchanged.
        for (int i = 0; i < 144; i++) {
            int cell = GameCanvas.blockValues[i];
            if (layout[i] == 1) {
                assertTrue("random gem at " + i, cell >= config[6] && cell <= config[7]);
            } else {
                assertEquals("fixed cell " + i, layout[i], cell);
            }
        }
        assertEquals("no ready group of four", 0, GameHarness.call("markFittingCells", 4));
        // Label 61 is a template in which %1 becomes the level and %2 the number of blocks to
        // clear.
        String box = GameCanvas.labels[61].replace("%1", "4").replace("%2", "" + config[1]);
        GameHarness.waitFor("the level box: " + box, () -> box.equals(GameCanvas.lastMessage));

        // The box waits: nothing falls until the start key.
        GameHarness.sleep(1500);
        assertEquals(8, GameCanvas.roundState);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the first piece", () -> GameCanvas.roundState == 0);
    }
}
