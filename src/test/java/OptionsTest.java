/*
 * Starts with sound on and checks that the backlight is at 100 and a music player exists. It then
 * opens Options and reads what the menu draws through screen(). Item 8 toggles the lights and item
 * 6 the sound. After each toggle the test checks the device state and the byte stored in record
 * "ropt": byte 0 is sound, byte 1 is lights. Finally it overwrites settings and checks that
 * loadOptions restores the saved bytes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DeviceControl;
import org.junit.Test;

import static org.junit.Assert.*;

/** Sound and lights toggle, are saved in "ropt" at once and are read back. */
public class OptionsTest {

    /** The strings one menu frame draws (the game loop is held by hidden meanwhile). */
    static String screen() {
        // The 400 ms sleep gives the loop time to reach its pause before this thread calls paint
        // itself.
        GameCanvas.hidden = true;
        GameHarness.sleep(400);
        StringBuilder out = new StringBuilder();
        GameCanvas.paintRequested = true;
        // Every call is a no-op except drawString, which appends the string and a '|'. This lets
        // callers match a whole label such as "Sound : On|".
        GameCanvas.instance.paint(new Graphics() {
            int c;
            public void setColor(int v) { c = v; }
            public int getColor() { return c; }
            public void setFont(Font f) { }
            public void setClip(int x, int y, int w, int h) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawLine(int x, int y, int w, int h) { }
            public void drawImage(Image i, int x, int y, int a) { }
            public void fillTriangle(int a, int b, int c, int d, int e, int f) { }
            public void drawString(String s, int x, int y, int a) { out.append(s).append('|'); }
        });
        // Clears hidden so the game loop runs again before the next key press.
        GameCanvas.hidden = false;
        return out.toString();
    }

    @Test
    public void soundAndLightsToggleSaveAndComeBack() throws Exception {
        GameHarness.startToMenu(true);
        GameHarness.waitFor("the backlight", () -> DeviceControl.lights[0] == 100);
        assertNotNull("music plays", GameHarness.field("player"));

        GameHarness.select(2);
        GameHarness.waitFor("Options", () -> GameHarness.menu() == 2);
        String s = screen();
        assertTrue(s, s.contains("Sound : On|") && s.contains("Lights : On|"));

        // Turning the lights off drops lights[0] to 0 and writes 0 to "ropt" byte 1; the second
        // select restores 100 and 1.
        GameHarness.select(8);
        GameHarness.waitFor("backlight off", () -> DeviceControl.lights[0] == 0);
        assertEquals("lights off saved", 0, GameHarness.record("ropt")[1]);
        assertTrue(screen().contains("Lights : Off|"));
        GameHarness.select(8);
        GameHarness.waitFor("backlight on", () -> DeviceControl.lights[0] == 100);
        assertEquals("lights on saved", 1, GameHarness.record("ropt")[1]);

        // Sound off also releases the music player and leaves currentTrack at -1, checked below.
        GameHarness.select(6);
        GameHarness.waitFor("sound off", () -> GameCanvas.settings[0] == 0);
        GameHarness.waitFor("music stopped", () -> GameHarness.field("player") == null);
        assertEquals("sound off saved", 0, GameHarness.record("ropt")[0]);
        assertEquals(-1, GameHarness.field("currentTrack"));
        assertTrue(screen().contains("Sound : Off|"));

        // Next start: loadOptions reads the saved bytes back over changed settings.
        GameCanvas.settings = new byte[] {1, 0, 0, 0};
        GameHarness.call("loadOptions");
        assertArrayEquals(new byte[] {0, 1, 0, 0}, GameCanvas.settings);
    }
}
