import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The resource files, read through the game's own loaders. A wrong length, offset or index
 * makes a loader hang, so the test has a timeout.
 */
public class ResourcesTest {

    @Test(timeout = 240000)
    public void everyLoaderReadsItsGroupWhole() throws Exception {
        GameHarness.startToMenu(false);
        GameHarness.newGame(); // the game itself loaded every group; setupBoard needs its arrays
        GameCanvas.instance.hideNotify(); // a call: the game thread naps, nothing else loads
        // The wait ends only when no frame ran during 300 ms, i.e. the loop has stopped stepping.
        GameHarness.waitFor("the game thread to nap", () -> {
            int frame = GameCanvas.frameNumber;
            GameHarness.sleep(300);
            return frame == GameCanvas.frameNumber;
        });
        GameCanvas.appInitialized = false; // tick stays inert, as during the first loads (initApp)

        // "i": 9 track kinds, 247 shorts, 272 ints, nothing more.
        assertEquals("length of i", 9 + 2 * 247 + 4 * 272, file("i").length);
        GameHarness.call("loadResources");
        short[] f = GameCanvas.resourceShorts;
        int[] r = GameCanvas.resourceOffsets;

        // "l": string group g is labels F[33+g] .. F[34+g]-1, read from byte R[g].
        DataInputStream l = new DataInputStream(new ByteArrayInputStream(file("l")));
        String[] texts = new String[GameCanvas.labels.length];
        for (int i = 0; i < texts.length; i++) {
            // Labels are stored as readUTF strings back to back, with nothing between them.
            texts[i] = l.readUTF();
        }
        assertEquals("l holds exactly the labels", 0, l.available());
        // Groups cover the labels without gaps: group 0 starts at 0 and group 3 ends at the last
        // label.
        assertEquals(0, f[33]);
        assertEquals(texts.length, f[37]);
        // Cleared so each group's load is checked on its own, and the null after a group shows
        // where it stops.
        Arrays.fill(GameCanvas.labels, null);
        for (int g = 0; g < 4; g++) {
            GameHarness.call("loadStrings", g);
            for (int i = f[33 + g]; i < f[34 + g]; i++) {
                assertEquals("label " + i + " of group " + g, texts[i], GameCanvas.labels[i]);
            }
            if (g < 3) {
                assertNull("group " + g + " stops before group " + (g + 1), GameCanvas.labels[f[34 + g]]);
            }
        }

        // "g0".."g2" (palette "p"): tile t has the size that size(t) gives, in slot F[44+t],
        // its variants (same size: t4 is square) in the slots after it; a group's file is exactly
        // its tiles.
        Arrays.fill(GameCanvas.spriteImages, null);
        for (int g = 0; g < 3; g++) {
            GameHarness.call("loadTileGroup", g);
            int bytes = 0;
            // Group g holds f[38+g] tiles starting at tile f[41+g]. r[4+t] is tile t's byte
            // length, summed to check the file size.
            for (int t = f[41 + g]; t < f[41 + g] + f[38 + g]; t++) {
                bytes += r[4 + t];
                int[] size = size(t);
                int slot = f[44 + t];
                assertSize("tile " + t, size[0], size[1], GameCanvas.spriteImages[slot]);
                // Tiles 2 and 3 have one variant (mode 4). Tile 4 has three variants (modes 5, 6,
                // 4) in the next three slots in that order.
                int[] modes = t == 2 || t == 3 ? new int[] {4} : t == 4 ? new int[] {5, 6, 4} : new int[0];
                for (int k = 0; k < modes.length; k++) {
                    assertEquals("slot of tile " + t + " mode " + modes[k], slot + k + 1,
                            GameHarness.call("findTileIndex", t, modes[k]));
                    assertSize("tile " + t + " mode " + modes[k], size[0], size[1], GameCanvas.spriteImages[slot + k + 1]);
                }
            }
            assertEquals("length of g" + g, file("g" + g).length, bytes);
            if (g < 2) {
                assertNull("g" + g + " stops before g" + (g + 1), GameCanvas.spriteImages[f[44 + f[41 + g + 1]]]);
            }
        }
        // After the three groups, slots 0..59 are all filled.
        for (int s = 0; s < 60; s++) {
            assertNotNull("image slot " + s, GameCanvas.spriteImages[s]);
        }

        // "s": sound group g is tracks F[101+g] .., read from R[59+first], each R[68+i] long;
        // each track must start and end where its format does.
        boolean[] loaded = (boolean[]) GameHarness.field("soundGroupLoaded");
        byte[][] midi = (byte[][]) GameHarness.field("midiData");
        Object[] tones = (Object[]) GameHarness.field("sounds");
        for (int g = 0; g < 2; g++) {
            // Unloading first makes the loaded flag show that this call loaded the group.
            GameHarness.call("unloadSoundGroup", g);
            assertTrue(!loaded[g]);
            GameHarness.call("loadSoundGroup", g);
            assertTrue("sound group " + g + " loaded", loaded[g]);
            for (int i = f[101 + g]; i < f[101 + g] + f[99 + g]; i++) {
                // Kind 1 tracks are kept as MIDI bytes and other kinds as Sound objects. Both are
                // looked up by f[103+i].
                byte[] data = GameCanvas.trackKinds[i] == 1 ? midi[f[103 + i]] : toneData(tones[f[103 + i]]);
                if (GameCanvas.trackKinds[i] == 1) { // a MIDI file
                    // Every standard MIDI file begins with the "MThd" chunk.
                    assertEquals("MThd", new String(data, 0, 4, "ISO-8859-1"));
                } else { // ringing tone: 2 commands .. command end
                    assertEquals("tone " + i + " starts", 2, data[0]);
                    assertEquals("tone " + i + " ends", 0, data[data.length - 1]);
                }
            }
        }

        // "b0" (easing table, initGame; the multi-tap letters are TextRulesTest's).
        int[] ease = GameCanvas.easeTable;
        for (int i = 1; i < 25; i++) {
            assertTrue("easing never falls", ease[i] >= ease[i - 1]);
        }
        assertEquals("0..8192", "0 8192", ease[0] + " " + ease[24]);

        // "b1", "b2": level config and board of levels 1..31 (descriptors R[77+3r..]).
        for (int level = 1; level <= 31; level++) {
            // loadLevelConfig reads currentLevel, so the level is set first.
            GameCanvas.currentLevel = level;
            GameHarness.call("loadLevelConfig");
            int min = GameCanvas.minBlockValue, max = GameCanvas.maxBlockValue;
            String at = "level " + level + " (target " + GameCanvas.blocksLeft + ", speed " + GameCanvas.fallTimeSetting
                    + ", % bombs " + GameCanvas.blastChance + ", % stones " + GameCanvas.stoneChance + ", colours "
                    + min + ".." + max + "): ";
            assertTrue(at, GameCanvas.blocksLeft > 0 && GameCanvas.fallTimeSetting >= 1 && GameCanvas.chainInterval >= 0
                    && GameCanvas.blastChance >= 0 && GameCanvas.blastChance <= 100 && GameCanvas.stoneChance >= 0
                    && GameCanvas.stoneChance <= 100 && min >= 2 && max <= 9 && max - min >= 3);
            GameHarness.call("setupBoard");
            int gems = 0;
            for (int i = 0; i < 144; i++) {
                int v = GameCanvas.blockValues[i], row = i / 8, col = i % 8;
                // Rows 0 and 1, and column 7 of even rows, lie off the board and must stay 0.
                if (row < 2 || row % 2 == 0 && col == 7) {
                    assertEquals(at + "cell " + i + " off the board", 0, v);
                }
                assertTrue(at + "cell " + i + " = " + v, v == 0 || v == 10 || v == 13 || v >= min && v <= max);
                if (v >= 2 && v <= 9) {
                    gems++;
                }
            }
            assertTrue(at + "gems", gems > 0);
            assertEquals(at + "gem count", gems, GameCanvas.colorGemTotal);
        }
    }

    /** Width and height of tile t. */
    private static int[] size(int t) {
        // Tiles 0..8 have their own sizes. 9..43 are 7x7, 44..53 are 5x8 and the rest are 2x2.
        int[][] first = {{6, 6}, {8, 8}, {5, 5}, {5, 5}, {3, 3}, {96, 40}, {112, 48}, {112, 24}, {44, 50}};
        return t < 9 ? first[t] : t < 44 ? new int[] {7, 7} : t < 54 ? new int[] {5, 8} : new int[] {2, 2};
    }

    private static void assertSize(String what, int w, int h, Image image) {
        assertNotNull(what, image);
        assertEquals(what + " size", w + "x" + h, image.getWidth() + "x" + image.getHeight());
    }

    /** The tone bytes the Sound stand-in was given. */
    private static byte[] toneData(Object sound) throws Exception {
        assertNotNull("tone loaded", sound);
        // Reflection is used because the Sound object exposes no getter for its bytes.
        java.lang.reflect.Field data = sound.getClass().getDeclaredField("data");
        data.setAccessible(true);
        return (byte[]) data.get(sound);
    }

    private static byte[] file(String name) throws Exception {
        try (InputStream in = GameCanvas.class.getResourceAsStream("/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }
}
