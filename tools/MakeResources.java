// MakeResources: writes the game's class-path resource files i, l, p, g0, g1, g2, s, b0, b1, b2
// (in the byte layout that GameCanvas reads). All content is a blank
// placeholder: flat-colour rectangles, short English labels, a few MIDI notes, tiny
// ringing-tone tunes and simple levels.
// Deterministic (no random, no dates). Run from the repository root:
//   java tools/MakeResources.java src/main/resources
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MakeResources {

    // labels[0..64]; groups 0..12 | 13..40 | 41..43 | 44..64 (F[33..37])
    static final String[] LABELS = {
        /* group 0: main menu only */
        "Main menu", "Continue", "Version 1.0", "Start", "High scores", "New game", "About",
        "Placeholder resources.\nDrop gems in threes and match 4 or more of one colour.",
        "Select level", "", "Start a new game? The saved game will be lost.", "", "",
        /* group 1: always loaded */
        "%3.%2.%1", "Yes", "No", "%1?", "Select", "Back", "Change", "Exit", "Resume", "On", "Off",
        "Options", "Paused", "Help",
        "4/6: move\n2: rotate\n5: swap\n8: drop\nSoft key: menu\n"
            + "Match 4 or more gems of one colour. Bombs and lightning clear extra gems; "
            + "only bombs break stones.\nClear the target number of gems to finish a level.",
        "Sound", "Lights", "OK", "Loading", "Reset scores", "Quit to menu",
        "\u0014%1. %2\u0015%3", "---", "Your name:", "", "", "", "",
        /* group 2: intro and start-up question */
        "Enable sound", "", "Skip",
        /* group 3: in game */
        "Level %1 complete!", "Level %1 complete!\nTop level reached!", "Time is up!", "Game over",
        "Combo!", "Super!", "Clear!", "Colour gone!", "Halfway!", "20 to go!", "Faster!",
        "10 seconds!", "Good start!", "Well done!", "Great job!", "Excellent!", "Delete",
        "Level %1\nClear %2 gems.\nPress 5 to start.",
        "Bonus level %1\nClear the board in 30 seconds.\nPress 5 to start.",
        "Enter your name", "OK",
    };
    /**
     * Start index of each label group; the last, 65, is LABELS.length and only closes group 3.
     */
    static final int[] STRING_GROUPS = {0, 13, 41, 44, 65};

    // palette entries 1..11 (entry 0 = transparent, not stored), RGB565
    static final int BLACK = 1, WHITE = 2, GEM = 3, GREY = 11;
    static final int[] PALETTE = {
        0x0000, 0xFFFF,                                                  // 1 black, 2 white
        0xF800, 0x07E0, 0x001F, 0xFFE0, 0xF81F, 0x07FF, 0xFC00, 0x801F,  // 3..10 gem colours
        0x8410,                                                          // 11 grey
    };

    static final int[] KEYS = { // F[0..32], stored key code = raw + 20
        19, 70, 18, 76, 14, 15, 73, 0, 13, 14, 0, 0, 0, 0, 0, 16, 74,
        17, 72, 17, 72, 16, 74, 18, 76, 15, 73, 19, 70, 0, 0, 15, 73};
    static final int[] MENUS = { // F[112..160]: records of menus 0, 6, 1, 2, 3, 4, 7, then spares
        2, 8,  2, 4,  0, 0, 7, 0, 1, 3, 2, 16, 4, 5,  0, 24, 3, 6, 8, 7,
        0, 25, 5, 11, 16, 2, 12, 5,  1, 6, 1, 7,  1, 26, 1, 27,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] MENU_OFFSETS = {0, 4, 14, 20, 28, 4, 2, 32, 4, 4}; // F[161..170]
    static final int[] ITEMS = { // F[171..246]: type, value, state, label
        3, 0, 2, 1,   3, 0, 0, 5,   1, 2, 0, 24,  1, 6, 0, 4,   1, 4, 0, 6,
        2, 1, 0, 20,  4, 0, 0, 28,  2, 1, 0, 32,  4, 1, 0, 29,  2, 1, 2, 41,
        0, 0, 2, 18,  2, 0, 0, 21,  3, 0, 0, 33,  2, 0, 2, 18,  2, 0, 2, 14,
        2, 0, 2, 15,  3, 0, 0, 26,  0, 0, 2, 18,  0, 0, 2, 18};

    // Tone tracks 1..8: pairs of (note 1=C..12=B, duration 2=1/4 3=1/8 4=1/16)
    static final int[][] TONES = {
        {5, 3, 3, 3, 1, 2},              // 1 a colour is gone
        {1, 4, 5, 4, 8, 4, 1, 2},        // 2 board cleared
        {1, 3, 5, 3, 8, 3, 10, 2},       // 3 next level
        {8, 4, 12, 4},                   // 4 clear
        {8, 3, 6, 3, 3, 3, 1, 2},        // 5 game over
        {1, 4, 8, 4, 1, 4, 8, 4},        // 6 special clear
        {1, 4},                          // 7 piece lands
        {10, 3, 10, 3, 10, 2},           // 8 time up
    };

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);
        // Index size: 9 kind bytes + 247 shorts + 272 ints = 9 + 494 + 1088 = 1591 bytes, checked
        // below.
        short[] F = new short[247];
        int[] R = new int[272];

        // "l": all labels back to back; R[g] = offset of the first label of group g
        Out l = new Out();
        for (int i = 0; i < LABELS.length; i++) {
            // R[g] is a byte offset in "l", where writeUTF puts a 2-byte length before each label.
            for (int g = 0; g < 4; g++) if (STRING_GROUPS[g] == i) R[g] = l.size();
            l.writeUTF(LABELS[i]);
        }
        write(dir, "l", l.bytes());

        // "p": one palette of 12 entries (entry 0 transparent)
        Out p = new Out();
        p.writeByte(1);
        // 12 counts entry 0, which has no bytes: only the 11 colours follow.
        p.writeByte(PALETTE.length + 1);
        for (int c : PALETTE) p.writeShort(c);
        write(dir, "p", p.bytes());

        // tiles t0..54, grouped t0-4 | t5-7 | t8-54
        byte[][] tiles = new byte[55][];
        tiles[0] = tile(6, 6, GREY);             // panel seam
        tiles[1] = tile(8, 8, GREY);             // bottom-left ornament
        // Trailing arguments are the modes; their number is the tile's variant count.
        tiles[2] = tile(5, 5, WHITE, 4);         // frame corner, bottom
        tiles[3] = tile(5, 5, WHITE, 4);         // frame corner, top
        tiles[4] = tile(3, 3, WHITE, 5, 6, 4);   // rounded box corner
        tiles[5] = tile(96, 40, GEM + 2);        // splash
        tiles[6] = tile(112, 48, GEM);           // title
        tiles[7] = tile(112, 24, GEM + 3);       // subtitle
        tiles[8] = tile(44, 50, GEM + 2);        // in-game logo
        for (int c = 0; c < 8; c++) tiles[9 + c] = tile(7, 7, GEM + c);   // gems 2..9
        tiles[17] = tile(7, 7, GREY);            // stone
        tiles[18] = tile(7, 7, BLACK);           // wall
        for (int f = 0; f < 4; f++) {
            tiles[19 + f] = tile(7, 7, BLACK);   // bomb
            tiles[23 + f] = tile(7, 7, WHITE);   // lightning
            tiles[27 + f] = tile(7, 7, GEM + 6); // bomb explosion
            tiles[31 + f] = tile(7, 7, GREY);    // stone blown up
        }
        for (int c = 0; c < 8; c++) tiles[35 + c] = tile(7, 7, WHITE);    // cleared gems
        tiles[43] = tile(7, 7, GREY);            // bomb-radius overlay
        for (int d = 0; d < 10; d++) tiles[44 + d] = tile(5, 8, WHITE);   // digits
        tiles[54] = tile(2, 2, WHITE);           // thousands dot

        int[] tileGroups = {0, 5, 8, 55};
        int slot = 0;
        for (int g = 0; g < 3; g++) {
            F[38 + g] = (short) (tileGroups[g + 1] - tileGroups[g]);
            F[41 + g] = (short) tileGroups[g];
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int t = tileGroups[g]; t < tileGroups[g + 1]; t++) {
                F[44 + t] = (short) slot;
                // Each tile takes one image slot plus one per variant: 55 tiles, and 1 + 1 + 3
                // variants on t2..t4, give 60.
                slot += 1 + variantCount(tiles[t]);
                // R[4..58] hold the tile lengths, so the tracks start at R[59].
                R[4 + t] = tiles[t].length;
                file.write(tiles[t]);
            }
            write(dir, "g" + g, file.toByteArray());
        }
        if (slot != 60) throw new IllegalStateException("image slots: " + slot);

        // "s": track 0 = MIDI (kind 1), tracks 1..8 = ringing-tone data for Sound (kind 2)
        byte[] K = {1, 2, 2, 2, 2, 2, 2, 2, 2};
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int i = 0; i < 9; i++) {
            byte[] track = i == 0 ? midi(60, 64, 67, 72) : tone(TONES[i - 1]);
            R[59 + i] = s.size();
            R[68 + i] = track.length;
            s.write(track);
        }
        write(dir, "s", s.toByteArray());
        // Fills F[99..111], ending just before MENUS at F[112]; F[44..98] hold the 55 tile slots.
        put(F, 99, new int[] {1, 8, 0, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7}); // groups, track slots

        // "b0": multi-tap characters, their offsets per digit, easing table
        Out b0 = new Out();
        b0.writeBytes(" 0.,?!-'&@/()_:;1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9");
        // Where each digit's characters start: digit 2 runs from 17 to 21, "ABC2"; the last, 51,
        // ends digit 9.
        for (int off : new int[] {0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51}) b0.writeByte(off);
        // 25 ints of 8192 * sin over a quarter turn, from 0 to 8192; i = 8 gives 4096.
        for (int i = 0; i <= 24; i++) b0.writeInt((int) Math.round(8192 * StrictMath.sin(i * Math.PI / 48)));
        write(dir, "b0", b0.bytes());
        // Three (file, offset, length) entries in b0: 51 characters, 11 digit offsets, 25 ints =
        // 100 bytes.
        put(R, 77, new int[] {0, 0, 51, 0, 51, 11, 0, 62, 100});

        // "b1": 31 level configs (8 ints), "b2": 31 board layouts (144 ints)
        Out b1 = new Out(), b2 = new Out();
        for (int L = 1; L <= 31; L++) {
            boolean timed = L % 5 == 0;
            int band = L <= 5 ? 0 : L <= 10 ? 1 : L <= 20 ? 2 : 3;
            int target = timed ? 15 : L <= 15 ? 20 * L : -1;   // -1: the game uses 300+5*(L-16)
            // The sixth value falls by one every 4 levels from 10 and holds at 3 from level 29.
            int[] config = {timed ? 1 : 0, target, new int[] {0, 5, 8, 10}[band], 30,
                new int[] {0, 5, 10, 15}[band], Math.max(3, 10 - (L - 1) / 4), 2, 5 + band};
            for (int v : config) b1.writeInt(v);
            int top = timed ? 16 : L <= 3 ? 12 : L <= 10 ? 10 : L <= 20 ? 9 : 8;
            // 18 rows of 8 cells = 144 ints; below row top every cell is 1, except column 7 on
            // even rows.
            for (int row = 0; row < 18; row++)
                for (int col = 0; col < 8; col++)
                    b2.writeInt(row >= top && (col < 7 || row % 2 == 1) ? 1 : 0);
            // Entries fill R[86..178] (b1) and R[179..271] (b2); offsets are in bytes, 8 ints = 32
            // and 144 ints = 576.
            put(R, 77 + 3 * (2 + L), new int[] {1, 32 * (L - 1), 32});
            put(R, 77 + 3 * (33 + L), new int[] {2, 576 * (L - 1), 576});
        }
        write(dir, "b1", b1.bytes());
        write(dir, "b2", b2.bytes());

        // "i": K[0..8], F[0..246] (shorts), R[0..271] (ints)
        put(F, 0, KEYS);
        put(F, 33, STRING_GROUPS);
        put(F, 112, MENUS);
        put(F, 161, MENU_OFFSETS);
        put(F, 171, ITEMS);
        Out i = new Out();
        i.write(K);
        for (short f : F) i.writeShort(f);
        for (int r : R) i.writeInt(r);
        byte[] index = i.bytes();
        if (index.length != 1591) throw new IllegalStateException("i: " + index.length);
        write(dir, "i", index);
    }

    /** A packed sprite: w, h, palette 0, w*h pixels of one colour, variant count, modes. */
    static byte[] tile(int w, int h, int colour, int... modes) throws IOException {
        Out d = new Out();
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(0);
        for (int k = 0; k < w * h; k++) d.writeByte(colour);
        d.writeByte(modes.length);
        for (int m : modes) d.writeByte(m);
        return d.bytes();
    }

    /** The low 4 bits of a packed sprite's variant byte (after its w*h pixels). */
    static int variantCount(byte[] tile) {
        // Width and height are the big-endian shorts writeShort put first; the variant byte
        // follows the palette byte and w*h pixels.
        int w = (tile[0] & 255) << 8 | tile[1] & 255, h = (tile[2] & 255) << 8 | tile[3] & 255;
        return tile[5 + w * h] & 15;
    }

    /** A type-0 standard MIDI file: one quarter note (96 ticks) per key, 120 bpm. */
    static byte[] midi(int... keys) throws IOException {
        Out t = new Out();
        // 0x07A120 = 500000 us a quarter note, which is 120 bpm.
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us
        // Delta 96 fits one variable-length byte; a value of 128 or more would need two.
        for (int k : keys) t.write(new byte[] {0, (byte) 0x90, (byte) k, 100, 96, (byte) 0x80, (byte) k, 0});
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});                           // end of track
        byte[] track = t.bytes();
        Out m = new Out();
        m.writeBytes("MThd");
        m.writeInt(6);
        m.writeShort(0);   // format 0
        m.writeShort(1);   // one track
        m.writeShort(96);  // ticks per quarter note
        m.writeBytes("MTrk");
        m.writeInt(track.length);
        m.write(track);
        return m.bytes();
    }

    /** Smart-messaging ringing-tone bytes (Sound, FORMAT_TONE): one pattern of notes. */
    static byte[] tone(int[] notes) {
        Bits b = new Bits();
        b.put(2, 8);                                  // command length: 2 commands
        // Each command ends on a byte boundary, hence the align.
        b.put(0b0100101, 7); b.align();               // ringing-tone programming
        b.put(0b0011101, 7);                          // sound
        b.put(0b001, 3);                              // basic song
        b.put(0, 4);                                  // no title
        b.put(1, 8);                                  // one pattern in the sequence
        b.put(0b000, 3); b.put(0, 2); b.put(0, 4);    // pattern header: A-part, no loop
        // Scale, style and tempo plus one per note; more than 252 notes would overflow the byte.
        b.put(3 + notes.length / 2, 8);               // instructions in the pattern
        b.put(0b010, 3); b.put(1, 2);                 // scale 2 (A = 880 Hz)
        b.put(0b011, 3); b.put(0, 2);                 // natural style
        b.put(0b100, 3); b.put(16, 5);                // tempo 160 bpm
        // notes holds (note, duration) pairs; an odd length throws on notes[k + 1].
        for (int k = 0; k < notes.length; k += 2) {
            // Each note takes 3 + 4 + 3 + 2 = 12 bits.
            b.put(0b001, 3); b.put(notes[k], 4); b.put(notes[k + 1], 3); b.put(0, 2);
        }
        // Pads the last note to a whole byte before the end command.
        b.align();
        b.put(0, 8);                                  // command end
        return b.out.toByteArray();
    }

    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, n;
        void put(int value, int bits) {
            for (int k = bits - 1; k >= 0; k--) {
                // Most significant bit first; a byte is written once 8 bits collect, and a partial
                // byte stays in acc until align.
                acc = acc << 1 | (value >> k & 1);
                if (++n == 8) { out.write(acc); acc = 0; n = 0; }
            }
        }
        /**
         * Adds nothing when already on a boundary.
         */
        void align() { while (n != 0) put(0, 1); }
    }

    static void put(short[] a, int at, int[] values) {
        // Narrowed to 16 bits; every value given fits, and -1 stays -1.
        for (int k = 0; k < values.length; k++) a[at + k] = (short) values[k];
    }

    static void put(int[] a, int at, int[] values) {
        System.arraycopy(values, 0, a, at, values.length);
    }

    /** A DataOutputStream into memory. */
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        /**
         * DataOutputStream does not buffer, so every write is already in the byte stream.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static void write(Path dir, String name, byte[] data) throws IOException {
        Files.write(dir.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }
}
