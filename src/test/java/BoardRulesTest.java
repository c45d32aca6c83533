import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Play rules on the staggered board (blockValues[row * 8 + col], 18 rows; odd rows have
 * columns 0..7, even rows 0..6 and sit half a cell further right). The game waits in the level
 * box (state 8), where updateGame leaves the board alone, while the tests set the board up in
 * memory and call the rules by reflection.
 */
public class BoardRulesTest {

    @BeforeClass
    public static void toLevelBox() {
        GameHarness.startToMenu(false);
        GameHarness.newGame();
    }

    // Geometry model: cell (r, c) is valid for c <= 6 + r % 2; its centre in half cells is
    // 2c + 1 on odd rows and 2c + 2 on even rows. Two cells touch when their centres are 2 apart
    // in one row or 1 apart in neighbouring rows.
    static boolean valid(int r, int c) {
        return r >= 0 && r <= 17 && c >= 0 && c <= 6 + r % 2;
    }

    static int x(int r, int c) {
        // Centre in half cells. For example, (4, 3) gives 8 and (5, 4) gives 9: one apart in
        // neighbouring rows, so they touch.
        return 2 * c + 2 - r % 2;
    }

    static boolean touch(int r1, int c1, int r2, int c2) {
        int dx = Math.abs(x(r1, c1) - x(r2, c2));
        // In one row, a gap of 2 means adjacent columns. Across rows, only a direct neighbour row
        // with a gap of 1 counts, so cells two rows apart never touch.
        return r1 == r2 ? dx == 2 : Math.abs(r1 - r2) == 1 && dx == 1;
    }

    static int[] board() {
        return GameCanvas.blockValues;
    }

    static void fill(int value) {
        for (int i = 0; i < 144; i++) {
            // Slot 7 of an even row is not a cell and is always set to 0, whatever the fill value.
            board()[i] = valid(i >> 3, i & 7) ? value : 0;
        }
    }

    static int count(int row, int col) {
        // The stack is emptied first so each count starts from nothing. The game takes column
        // before row, the reverse of this helper.
        GameHarness.call("clearCellStack");
        return (Integer) GameHarness.call("countConnectedCells", col, row);
    }

    static Set<Integer> kept() {
        Set<Integer> s = new HashSet<>();
        // cellStackTop is the index of the top entry, so the bound is inclusive.
        for (int k = 0; k <= GameCanvas.cellStackTop; k++) {
            s.add(GameCanvas.cellStack[k].row * 8 + GameCanvas.cellStack[k].column);
        }
        return s;
    }

    static Set<Integer> cells(int... rc) {
        Set<Integer> s = new HashSet<>();
        for (int i = 0; i < rc.length; i += 2) {
            s.add(rc[i] * 8 + rc[i + 1]);
        }
        return s;
    }

    @Test
    public void floodFillFollowsTheStaggerAndClearingKeepsOnlyGroupsOfFour() {
        fill(0);
        // Colour 2: a zigzag joined only by diagonals (even row down-right, odd row down-left, and
        // back up), with two more 2s that would join if the diagonals were mirrored.
        Set<Integer> a = cells(4, 3, 5, 4, 6, 3, 7, 4);
        // Colour 3 at the bottom-right edge: even up-right, straight down, along row 17.
        Set<Integer> b = cells(15, 7, 16, 6, 17, 6, 17, 7);
        for (int i : a) {
            board()[i] = 2;
        }
        for (int i : b) {
            board()[i] = 3;
        }
        board()[5 * 8 + 2] = 2;
        board()[6 * 8 + 5] = 2;
        // A 4 at 5:3 touches 4:3 and 6:3 (centres 7 against 8) but must not join the 2s, being
        // another colour.
        board()[5 * 8 + 3] = 4;
        for (int i : a) {
            assertEquals("group of 2s from " + i, 4, count(i >> 3, i & 7));
        }
        for (int i : b) {
            assertEquals("group of 3s from " + i, 4, count(i >> 3, i & 7));
        }
        assertEquals("mirrored neighbour is no neighbour", 1, count(5, 2));
        assertEquals(1, count(6, 5));

        // 8 is both groups of four. The stack then holds exactly those cells and nothing the
        // smaller groups reached.
        assertEquals(8, GameHarness.call("markFittingCells", 4));
        Set<Integer> both = new HashSet<>(a);
        both.addAll(b);
        assertEquals(both, kept());

        board()[15 * 8 + 7] = 0; // the 3s are now a group of three
        assertEquals(3, count(17, 7));
        // Only the four 2s are left to mark.
        assertEquals(4, GameHarness.call("markFittingCells", 4));
        assertEquals(a, kept());
    }

    @Test
    public void boardFillLeavesNoGroupOfFourOnAnyLevel() {
        int level = GameCanvas.currentLevel;
        try {
            for (int l = 1; l <= 31; l++) {
                for (int round = 0; round < 2; round++) {
                    GameCanvas.currentLevel = l;
                    GameHarness.call("loadLevelConfig");
                    GameHarness.call("setupBoard");
                    int gems = 0;
                    // Rows 0 and 1 (indices 0..15) are not checked.
                    for (int i = 16; i < 144; i++) {
                        int v = board()[i];
                        boolean gem = v >= GameCanvas.minBlockValue && v <= GameCanvas.maxBlockValue;
                        assertTrue("level " + l + " cell " + i + " = " + v, v == 0 || v == 10 || v == 13 || gem);
                        if (gem) {
                            gems++;
                            // The group is measured by the geometry model here, not by the game's
                            // countConnectedCells.
                            assertTrue("level " + l + ": group of 4 at " + i, group(i) < 4);
                        }
                    }
                    assertTrue("level " + l + " has gems", gems > 0);
                }
            }
        } finally {
            // Level and board are put back so the rest of the class finds the board it started
            // with.
            GameCanvas.currentLevel = level;
            GameHarness.call("loadLevelConfig");
            GameHarness.call("setupBoard");
        }
    }

    /** Size of the same-colour group of cell i, by the geometry model. */
    static int group(int start) {
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(start);
        seen.add(start);
        while (!todo.isEmpty()) {
            int i = todo.poll();
            // Every slot is scanned for each cell taken; with 144 slots that stays small.
            for (int j = 0; j < 144; j++) {
                // The colour compared is always the start cell's.
                if (!seen.contains(j) && valid(j >> 3, j & 7) && board()[j] == board()[start]
                        && touch(i >> 3, i & 7, j >> 3, j & 7)) {
                    seen.add(j);
                    todo.add(j);
                }
            }
        }
        return seen.size();
    }

    /** Cells overlapped by a gem at half-cell x in row r (a gem is one cell wide). */
    static void gem(Set<Integer> s, int r, int x) {
        for (int c = 0; c <= 7; c++) {
            // A gem at half cell 5 overlaps only column 2 on an odd row (centre 5), but columns 1
            // and 2 on an even row (centres 4 and 6).
            if (valid(r, c) && Math.abs(x - x(r, c)) < 2) {
                s.add(r * 8 + c);
            }
        }
    }

    /**
     * Cells of the falling triple (activePiece): outer gems at half cells col - 1 and col + 1,
     * middle gem at col; flipped puts the middle in row r and the outer ones in r + 1.
     */
    static Set<Integer> piece(int r, int col, boolean flipped) {
        Set<Integer> s = new HashSet<>();
        gem(s, flipped ? r + 1 : r, col - 1);
        gem(s, flipped ? r + 1 : r, col + 1);
        gem(s, flipped ? r : r + 1, col);
        return s;
    }

    /**
     * Every position of the triple in the well (row 0..16, col 2..14, both ways up), on an empty
     * board and with one stone on each cell of rows 2.. near it (rows 0 and 1 stay empty while a
     * piece falls): the rule must agree with the cells the piece would take.
     */
    static void sweep(String rule) {
        GameCanvas.ActorInfo p = GameCanvas.activePiece;
        for (int r = 0; r <= 16; r++) {
            // With the outer gems at col - 1 and col + 1, this range spans half cells 1..15.
            for (int col = 2; col <= 14; col++) {
                for (int f = 0; f < 2; f++) {
                    p.row = r;
                    p.col = col;
                    p.flipped = f == 1;
                    Set<Integer> own = piece(r, col, p.flipped);
                    // The first slot a stone may take: the piece's own row, or row 2 when the
                    // piece is higher.
                    int top = Math.max(r, 2) * 8;
                    // The first value, top - 1, is the empty-board run. The rest are every slot
                    // from top up to the end of row r + 2, clipped at the board's end.
                    for (int k = top - 1; k < Math.min(r * 8 + 24, 144); k++) {
                        int stone = k < top ? -1 : k; // -1: empty board
                        // A stone -1 never matches here, so the empty-board case always runs.
                        if (own.contains(k) || stone >= 0 && !valid(k >> 3, k & 7)) {
                            continue;
                        }
                        fill(0);
                        if (stone >= 0) {
                            board()[stone] = 10;
                        }
                        boolean want;
                        if (rule.equals("hasLanded")) {
                            // Row 16 is the lowest, since the piece also fills row r + 1 and 17 is
                            // the last row.
                            want = r == 16 || piece(r + 1, col, p.flipped).contains(stone);
                        } else if (rule.equals("canMoveLeft")) {
                            want = col > 2 && !piece(r, col - 1, p.flipped).contains(stone);
                        } else if (rule.equals("canMoveRight")) {
                            want = col < 14 && !piece(r, col + 1, p.flipped).contains(stone);
                        } else {
                            // Rotating keeps row and col and only turns the piece over.
                            want = !piece(r, col, !p.flipped).contains(stone); // rotated
                        }
                        assertEquals(rule + " row " + r + " col " + col + " flipped " + p.flipped
                                + " stone " + stone, want, GameHarness.call(rule));
                    }
                }
            }
        }
    }

    @Test
    public void landingAndSideMovesTestExactlyTheCellsThePieceWouldTake() {
        sweep("hasLanded");
        sweep("canMoveLeft");
        sweep("canMoveRight");
    }

    /**
     * canRotate guards rotation (handleInput). Its first test reads `activePiece.flipped &&
     * aligned == 0`: a flipped piece checked in the wrong column parity could turn over a stone,
     * which was then lost when the piece landed.
     */
    @Test
    public void rotationTestsExactlyTheCellsTheTurnedPieceWouldTake() {
        sweep("canRotate");
    }

    /**
     * A gem half off the left edge (x 1 on an even row) that must wait, the cell below being
     * reserved, reserves its own cell: it once wrote the row above's last cell, losing the gem
     * there, and on row 0 an index before the board.
     */
    @Test
    public void aGemWaitingAtTheLeftEdgeReservesOnlyItsOwnCell() {
        fill(0);
        board()[13 * 8 + 7] = 5;
        // 15 in column 0 of rows 15 and 1 reserves the cells below rows 14 and 0.
        board()[15 * 8] = board()[8] = 15;
        try {
            // Half cell 1 on row 14 (even) puts the gem across the left edge.
            assertEquals(true, GameHarness.call("placePiece", 1, 14, 3));
            // 13 * 8 + 7 is the slot just before 14 * 8 in the array.
            assertEquals("the gem above kept", 5, board()[13 * 8 + 7]);
            assertEquals("its own cell reserved", 15, board()[14 * 8]);
            assertEquals(true, GameHarness.call("placePiece", 1, 0, 3));
            assertEquals(15, board()[0]);
        } finally {
            // The reset is in a finally, so activeCount is 0 for later tests even when an assert
            // fails.
            GameCanvas.activeCount = 0;
        }
    }

    /** Blast area: 3 cells either side in the centre row, half a cell less per row, 5 rows up and down. */
    @Test
    public void bombTurnsTheStonesWithinItsRadiusTo42() {
        // Centres: inside an even row, at the right end of the last (odd) row, top-left corner.
        int[][] centres = {{8, 3}, {17, 7}, {2, 0}};
        for (int[] at : centres) {
            fill(10);
            board()[at[0] * 8 + at[1]] = 11;
            // The cell below, or row 16 for row 17, with the column capped at 6 so the slot is
            // valid. Each lies within the radius, yet must keep its 5.
            int gem = (at[0] < 17 ? at[0] + 1 : 16) * 8 + Math.min(at[1], 6); // a gem next to it
            board()[gem] = 5;
            GameHarness.call("explodeBlast", at[1], at[0]); // (cell, row) as the game calls it
            for (int i = 0; i < 144; i++) {
                int r = i >> 3;
                int c = i & 7;
                // For a centre at 8:3 (x 8): row 8 takes dx up to 6, three cells each side. Row 13
                // takes only dx 1, columns 3 and 4 (x 7 and 9). Row 14 is outside.
                int want = !valid(r, c) ? 0 : i == at[0] * 8 + at[1] ? 43 : i == gem ? 5
                        : Math.abs(r - at[0]) <= 5 && Math.abs(x(r, c) - x(at[0], at[1])) + Math.abs(r - at[0]) <= 6
                        ? 42 : 10;
                assertEquals("bomb at " + at[0] + "," + at[1] + " cell " + r + "," + c, want, board()[i]);
            }
        }
    }

    @Test
    public void lightningWalksDownToTheBottomOverNeighbouringCells() {
        int[][] origins = {{2, 0}, {3, 0}, {3, 7}, {4, 6}, {9, 4}, {16, 6}, {17, 7}};
        // Forty strikes per origin; the checks must hold for whichever neighbour each step takes.
        for (int run = 0; run < 40; run++) {
            for (int[] at : origins) {
                fill(10);
                board()[at[0] * 8 + at[1]] = 12;
                GameHarness.call("strikeChain", at[1], at[0]); // (cell, row) as the game calls it
                assertEquals("origin cleared", 0, board()[at[0] * 8 + at[1]]);
                // Each row below the origin must hold exactly one 44 touching the one found in the
                // row above.
                int prev = at[1];
                for (int r = 0; r <= 17; r++) {
                    int hits = 0;
                    int col = -1;
                    for (int c = 0; c <= 7; c++) {
                        if (board()[r * 8 + c] == 44) {
                            hits++;
                            col = c;
                        }
                    }
                    String where = "chain from " + at[0] + "," + at[1] + " row " + r;
                    // Rows at or above the origin must hold no 44.
                    if (r <= at[0]) {
                        assertEquals(where, 0, hits);
                        continue;
                    }
                    assertEquals(where, 1, hits);
                    assertTrue(where + " col " + col, valid(r, col) && touch(r - 1, prev, r, col));
                    prev = col;
                }
            }
        }
    }
}
