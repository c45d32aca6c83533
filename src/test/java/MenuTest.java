/*
 * Drives the main menu by its keys in one started game and checks the list menu rules. It covers
 * wrapping at both ends, skipping an item greyed in memory, and opening Options and going back
 * with the cursor kept. It also scrolls the Help page to its end, opens About and the level
 * select, and asks the Exit question both from its item and from back at the root.
 */
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Menus list, move (wrap, skip greyed), open, go back and confirm. */
public class MenuTest {

    @BeforeClass
    public static void toMenu() {
        GameHarness.startToMenu(false);
    }

    /** Presses a key and waits until the rule holds. */
    static void key(int key, String rule, BooleanSupplier done) {
        GameHarness.press(key);
        GameHarness.waitFor(rule, done);
    }

    static boolean at(int menu, int item) {
        return GameHarness.menu() == menu && GameHarness.item() == item;
    }

    /** Selects an item that opens a text page and waits until the page is laid out. */
    static void page(int item, int menu) {
        // Cleared first so the wait cannot pass on the flag left set by the page laid out before.
        GameCanvas.layoutReady = false;
        GameHarness.select(item);
        GameHarness.waitFor("text page " + menu, () -> GameHarness.menu() == menu && GameCanvas.layoutReady);
    }

    /** Sets an item's state in memory: 0 normal, 1 greyed. */
    static void state(int item, int state) {
        // Each item owns four shorts from 171 on, and the state is the third of them: item 3 gives
        // index 185.
        GameCanvas.resourceShorts[171 + 4 * item + 2] = (short) state;
    }

    static int[] items() {
        // Only the first menuItemCount ids belong to the current menu.
        return Arrays.copyOf(GameCanvas.menuItemIds, GameCanvas.menuItemCount);
    }

    @Test
    public void listMoveOpenBackAndConfirm() {
        // No save: Continue is hidden.
        assertArrayEquals(new int[] {1, 3, 2, 16, 4, 5}, items());
        // The cursor starts on New game, the first item, so Up wraps to the last item, Exit.
        key(GameHarness.UP, "up wraps to Exit", () -> at(1, 5));
        key(GameHarness.DOWN, "down wraps to New game", () -> at(1, 1));
        state(3, 1); // grey High scores
        // With High scores (3) greyed, Down from New game lands on Options (2).
        key(GameHarness.DOWN, "down skips greyed", () -> at(1, 2));
        key(GameHarness.UP, "up skips greyed", () -> at(1, 1));
        state(3, 0);

        GameHarness.select(2);
        GameHarness.waitFor("Options", () -> at(2, 6));
        assertArrayEquals(new int[] {6, 8, 7}, items());
        // Back pops Options off the menu stack, and the main menu's cursor is still on Options.
        key(GameHarness.RSK, "back pops, cursor kept", () -> at(1, 2));

        page(16, 7); // Help
        assertEquals(1, GameCanvas.menuKind);
        int end = GameCanvas.maxScroll;
        assertTrue("help is longer than a page", end > 0);
        // One press more than maxScroll shows that scrolling stops at the end instead of going
        // past it.
        for (int i = 0; i <= end; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.waitFor("scrolled to the end", () -> GameCanvas.textScroll == end);
        key(GameHarness.UP, "scrolls back", () -> GameCanvas.textScroll < end);
        key(GameHarness.RSK, "back", () -> at(1, 16));
        page(4, 4); // About
        assertTrue("version line", Arrays.asList(GameCanvas.lineTexts).contains(GameCanvas.labels[2]));
        key(GameHarness.RSK, "back", () -> at(1, 4));

        GameHarness.select(1);
        GameHarness.waitFor("New game runs: level select", () -> GameHarness.menu() == 0);
        key(GameHarness.RSK, "back", () -> at(1, 1));

        GameHarness.select(5);
        GameHarness.waitFor("Exit asks first", () -> GameCanvas.confirmOpen);
        assertEquals("Exit?", GameCanvas.confirmText);
        key(GameHarness.RSK, "No closes the question", () -> !GameCanvas.confirmOpen);
        // Back on the root menu opens the same question as the Exit item, confirmItem 5.
        key(GameHarness.RSK, "back at the root asks Exit?",
                () -> GameCanvas.confirmOpen && GameCanvas.confirmItem == 5);
        key(GameHarness.RSK, "No", () -> !GameCanvas.confirmOpen);
        // The pause gives the game loop time to act on No before the thread is checked.
        GameHarness.sleep(300);
        assertNotNull("still running", GameCanvas.gameThread);
        assertTrue(at(1, 5));
    }
}
