import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts MainMidlet in MicroEmulator's headless host, in this JVM, and plays it by its keys.
 * The game's state is static, so each test class runs in a JVM of its own.
 */
final class GameHarness {

    /**
     * Negative codes for the special keys. Digit keys are passed as their chars, such as '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits until the first-start sound question is up. */
    static void start() {
        // Record stores in memory, so each JVM starts with none.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        waitFor("the sound question", () -> GameCanvas.confirmOpen && GameCanvas.confirmItem == 9);
        // The game loop clears the keys once after it sets the question up, then its frame clock
        // moves on.
        int clock = GameCanvas.clockMillis;
        waitFor("the game loop", () -> GameCanvas.clockMillis != clock);
    }

    /** Starts the MIDlet, answers the sound question and skips the intro to the main menu. */
    static void startToMenu(boolean sound) {
        start();
        press(sound ? LSK : RSK);
        waitFor("the intro", () -> GameCanvas.introStarted);
        press(FIRE);
        waitFor("the main menu", () -> !GameCanvas.introActive && menu() == 1);
    }

    /** From the main menu: New game, level 1 on the level select, up to the level's text box. */
    static void newGame() {
        select(1);
        waitFor("the level select", () -> menu() == 0);
        press(FIRE);
        waitFor("the level text box", () -> GameCanvas.gameScreenActive && GameCanvas.roundState == 8);
    }

    /** The id of the menu on top of the menu stack, or -1. */
    static int menu() {
        // menuDepth is -1 when the stack is empty.
        return GameCanvas.menuDepth < 0 ? -1 : GameCanvas.menuStack[GameCanvas.menuDepth];
    }

    /** The item under the cursor of the current list menu. */
    static int item() {
        return GameCanvas.menuItemIds[GameCanvas.cursor];
    }

    /** Moves the cursor of the current list menu to the item and selects it. */
    static void select(int item) {
        // At most 8 steps down, enough with wrapping for a menu of up to 8 items; otherwise the
        // assert below fails.
        for (int i = 0; i < 8 && item() != item; i++) {
            press(DOWN);
        }
        assertTrue("item " + item + " in menu " + menu(), item() == item);
        press(FIRE);
    }

    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        // The key is held 60 ms and then left for 140 ms. tap, in contrast, queues both events and
        // waits for the queue to empty.
        sleep(60);
        GameCanvas.instance.keyReleased(key);
        sleep(140);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that already holds never times
            // out.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls one of the game's private static methods. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                // The first method with that name and argument count is taken; overloads of equal
                // count are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // null as the target, so only static methods work. A void method gives null.
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            // An exception thrown by the game's method arrives wrapped in
            // InvocationTargetException.
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** Reads one of the game's private static fields. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key in one batch and waits until the game has taken both. */
    static void tap(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        waitFor("the key handled", () -> GameCanvas.queuedKeyCount == 0);
    }

    /** The first record of a record store, to be read as the game wrote it. */
    static DataInputStream recordData(String name) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record(name)));
    }

    /** The first record of a record store, or null when it has none. */
    static byte[] record(String name) throws Exception {
        // The host keeps one open flag a store: a close from here would close it under a write of
        // the game's, so a store is opened only after the game's current frame has ended.
        if (GameCanvas.gameThread != null && !GameCanvas.hidden) {
            int clock = GameCanvas.clockMillis;
            waitFor("the next frame", () -> GameCanvas.clockMillis != clock);
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Record ids start at 1, so record 1 is the first.
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
