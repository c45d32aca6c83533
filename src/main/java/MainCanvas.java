import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Sound and music playback, font and text drawing, clipping, frame timing, option and record-store
// storage, resource loading and key input.
public final class MainCanvas extends GameCanvas implements Runnable {
	public static final byte[] PNG_TRNS = "tRNS".getBytes();

	public static final byte[] iendChunk = "IEND".getBytes();

	public static final byte[] idatChunk = "IDAT".getBytes();

	public static int spareInt;

	public static int chunkLength;

	public static int[] palette;

	public static byte[] inflateBuffer = new byte[4096];

	public static byte[] tileBuffer = new byte[7744];

	public static int fontHeight;

	public static byte[] backBuffer = new byte[7744];

	public static int frameOffset;

	public static Image[] spriteImages = new Image[60];

	public static int[] spriteFlags = new int[60];

	public static short[][] levelData;

	private static boolean[] soundLoops;

	private static byte[][] imageData;

	private static Player player;

	private static Sound[] sounds;

	private static int currentSoundIndex;

	private static int currentSfx;

	private static boolean initialized = false;

	public static boolean palettesLoaded = false;

	public static Font font = Font.getFont(64, 1, 8);

	public static Font boldMedium_Font = Font.getFont(64, 1, 0);

	public static Font fontSmall = Font.getFont(64, 0, 16);

	public static Font smallFont = Font.getFont(0, 0, 8);

	public static int textOffset;

	public static int selectedIndex = -1;

	public static int cachedFontStamp = -1;

	public static Graphics cachedGraphics = null;

	public static int clipX2 = 0;

	public static int clipY2 = 0;

	public static int viewWidth = 128;

	public static int viewHeight = 128;

	public static int boardX2;

	public static int elapsedMs;

	public static int currentTime;

	public static int elapsedBase;

	public static boolean backspacePressed;

	public static int lastBlinkTime;

	public static boolean cacheLoaded;

	public static int clockMillis;

	public static int lastTime;

	public static int actionTimer;

	public static int averageFrame;

	public static int fadeTimer;

	public static int[] colorSlots = new int[4];

	public static byte[] settings;

	public static boolean hasExtraLife;

	public static boolean assetsReady;

	public static boolean bonusReady;

	public static int lastItem;

	public static boolean running = true;

	public static long lastPageTime = 0L;

	public static String[] labels = new String[65];

	public static boolean[] flags = new boolean[80];

	public static boolean[] keyDown = new boolean[20];

	public static boolean gameOver2;

	public static Graphics graphics;

	public static boolean exitRequested2 = false;

	public static boolean paintDone;

	public static boolean hasSavedGame;

	public static boolean hidden;

	public static boolean inTextEntry;

	public static boolean needsRedraw;

	public static MainCanvas instance;

	public static long lastSaveTime = -1;

	public static int lastKeyTime;

	public static Object keyLock = new Object();

	public static boolean demoEnabled;

	public static boolean demoStopped;

	public static int cursor2;

	public static int screenIndex;

	public static int pendingMenu;

	public static int menuOffset;

	public static int scrollPosition;

	public static int selectedItem;

	public static boolean confirmed;

	public static int gameState;

	private static void setDrawColor(int color) {
		int shade;
		// Keeps the high nibble of each channel and copies it into the low nibble. For example,
		// 0x12AB34 becomes 0x10A030 + 0x010A03 = 0x11AA33. The low nibbles are zero before the
		// add, so nothing carries between channels.
		int blended = (shade = color & 0xf0f0f0) + (shade >> 4);
		graphics.setColor(blended);
	}

	private static int anchorOffsetX(int anchor, int size) {
		// Bits 1 and 8 are the Graphics HCENTER and RIGHT anchors. The offset returned moves an
		// anchored point back to the left edge.
		if ((anchor & 1) != 0) {
			return size >> 1;
		}
		if ((anchor & 8) != 0) {
			return size;
		}
		return 0;
	}

	private static int anchorOffsetY(int anchor, int size) {
		// Bits 2 and 32 are VCENTER and BOTTOM.
		if ((anchor & 2) != 0) {
			return size >> 1;
		}
		if ((anchor & 32) != 0) {
			return size;
		}
		return 0;
	}

	// Bit 512 adds a drop shadow, bit 1024 an outline, both in the textOffset colour.
	private static void drawText(int style, String text, int x, int y, int anchor) {
		setFontStyle(graphics, style & 127);
		// The shadow and outline are drawn before the main text so it sits on top, and the
		// caller's colour is restored for it.
		int color = graphics.getColor();
		graphics.setColor(textOffset);
		if ((style & 512) != 0) {
			graphics.drawString(text, x - 1, y + 1, anchor);
		}
		if ((style & 1024) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static int measureText(int style, String text) {
		Font styleFont;
		return (styleFont = fontFor(style)).stringWidth(text);
	}

	private static Font fontFor(int style) {
		int key;
		switch (key = style & 127) {
		case 0:
			return font;
		case 1:
			return boldMedium_Font;
		case 2:
			return fontSmall;
		case 16:
			return smallFont;
		}
		// Only styles 0, 1, 2 and 16 have a font. Any other style gives null here and -1 from
		// getFontHeight.
		return null;
	}

	// Skips setFont when the same graphics and style were already set during this frame.
	private static void setFontStyle(Graphics g, int style) {
		int index = style & 127;
		// boardX2 advances once per frame and paint resets selectedIndex, so the first call in
		// each paint always sets the font.
		if (cachedGraphics == g && cachedFontStamp == boardX2 && selectedIndex == index) {
			return;
		}
		cachedGraphics = g;
		cachedFontStamp = boardX2;
		selectedIndex = index;
		g.setFont(fontFor(index));
	}

	private static int getFontHeight(int style) {
		int key;
		switch (key = style & 127) {
		case 0:
			return font.getHeight();
		case 1:
			return boldMedium_Font.getHeight();
		case 2:
			return fontSmall.getHeight();
		case 16:
			return smallFont.getHeight();
		}
		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h) {
		clipX2 = x;
		clipY2 = y;
		viewWidth = w;
		viewHeight = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX2, clipY2, viewWidth, viewHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
		}
		// fillRect excludes x2, so equal endpoints draw nothing.
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void drawVLine(int x, int y1, int y2) {
		if (y2 < y1) {
			int swap = y1;
			y1 = y2;
			y2 = swap;
		}
		graphics.fillRect(x, y1, 1, y2 - y1);
	}

	private static void startFrameTimer() {
		fadeTimer = (int) System.currentTimeMillis();
		elapsedMs = 0;
		clockMillis = 0;
		lastTime = 0;
		resetFrameCounters();
	}

	private static void resetFrameCounters() {
		boardX2 = 0;
		actionTimer = 0;
		elapsedBase = 0;
		currentTime = 0;
		cacheLoaded = false;
		elapsedMs = (int) System.currentTimeMillis() - fadeTimer;
		for (int slot = 0; slot < 4; slot++) {
			colorSlots[slot] = 0;
		}
		lastPageTime = 0L;
		backspacePressed = true;
		lastBlinkTime = 0;
	}

	// Smooths the frame time over the last four frames and toggles the blink state every 300 ms.
	private static void updateFrameTimer() {
		boardX2++;
		lastTime = elapsedMs;
		clockMillis = (int) System.currentTimeMillis() - fadeTimer;
		int delta = clockMillis - lastTime;
		for (int slot = 0; slot < 3; slot++) {
			colorSlots[slot] = colorSlots[slot + 1];
		}
		colorSlots[3] = clockMillis;
		if (actionTimer < 4) {
			actionTimer++;
		}
		// colorSlots holds the last four clock readings and actionTimer counts up to 4, so the
		// divisor is never zero. With readings 0, 40, 80, 120 and actionTimer 4 this gives (120 -
		// 0) / 4 = 30. On the first frame it gives 0.
		averageFrame = (clockMillis - colorSlots[4 - actionTimer]) / actionTimer;
		elapsedBase = elapsedMs;
		elapsedMs += averageFrame;
		// The shift binds looser than the minus, so this closes a quarter of the gap to the real
		// clock: with elapsedMs 100 and clockMillis 140, elapsedMs becomes 110.
		elapsedMs += clockMillis - elapsedMs >> 2;
		elapsedBase = elapsedMs - elapsedBase;
		// A jump of more than a second either way in the raw clock replaces this frame's step with
		// a fixed 10 ms.
		if (delta < -1000 || delta > 1000) {
			elapsedBase = 10;
		}
		if (elapsedBase < 0) {
			elapsedBase = 0;
		}
		// currentTime only advances while hasSavedGame is set and cacheLoaded is clear.
		if (hasSavedGame && !cacheLoaded) {
			currentTime += elapsedBase;
		}
		if (elapsedMs - lastBlinkTime > 300) {
			backspacePressed = !backspacePressed;
			lastBlinkTime = elapsedMs;
		}
	}

	private static void loadOptions() {
		settings = readRecord("ropt");
		// Anything other than a 4-byte record falls back to defaults with bytes 0 and 1 on. Byte 0
		// gates music in playMusic and byte 1 gates the backlight in updateLights.
		if (settings == null || settings.length != 4) {
			settings = new byte[4];
			for (int i = 0; i < 4; i++) {
				settings[i] = 0;
			}
			settings[0] = 1;
			settings[1] = 1;
			return;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", settings);
	}

	public static byte[] pngBytes;

	public static short[] flagValues;

	public static int[] resourceOffsets;

	public static DataInputStream resourceStream;

	private static void loadResources() {
		try {
			// Resource "i" holds 9 track-kind bytes, 247 shorts and 272 ints, all big-endian. An
			// IOException leaves the arrays partly filled.
			openResource("i", 0L);
			pngBytes = new byte[9];
			readFully(0, 9, pngBytes);
			flagValues = new short[247];
			for (int index = 0; index < 247; index++) {
				flagValues[index] = resourceStream.readShort();
			}
			resourceOffsets = new int[272];
			for (int index = 0; index < 272; index++) {
				resourceOffsets[index] = resourceStream.readInt();
			}
			closeResourceStream();
			return;
		} catch (IOException ex) {
			return;
		}
	}

	private static void renderScreen() {
		if (inputLocked) {
			if (bonusReady) {
				String text = labels[31];
				// Draws one to three dots, advancing each time the box is shown.
				for (int dotIndex = 0; dotIndex < 1 + lastItem % 3; dotIndex++) {
					text = new StringBuffer().append(text).append('.').toString();
				}
				lastItem++;
				int rawWidth;
				// The box is sized from the text with all three dots plus a quarter, so its width
				// stays fixed while the dots cycle. A width of 80 gives a box of 100.
				int boxWidth = (rawWidth = measureText(512, new StringBuffer().append(labels[31]).append("...").toString()))
						+ (rawWidth >> 2);
				int height = font.getHeight();
				int boxY = 64 - (height >> 1) - height;
				graphics.setColor(0);
				graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
				graphics.setColor(14483456);
				graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				graphics.setColor(16763904);
				graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				graphics.setColor(16763904);
				// Anchor 36 is BOTTOM|LEFT. The left edge is taken from the full-width string, so
				// the dots grow rightwards without shifting the text.
				drawText(512, text, 64
						- (measureText(512, new StringBuffer().append(labels[31]).append("...").toString()) >> 1),
						64, 36);
				bonusReady = false;
				return;
			}
			drawProgressBar();
			return;
		}
		if (confirmed) {
			drawScoreBoard();
			return;
		}
		if (!hasSavedGame) {
			paintScreen();
			return;
		}
		drawFrame2();
	}

	private static void tick(int channel, int amount) {
		if (!hasExtraLife) {
			return;
		}
		updateFrameTimer();
		pollRedraw();
		needsRedraw = true;
	}

	private static void showLoadingBox() {
		bonusReady = true;
		waitForPaint();
	}

	public final void hideNotify() {
		if (demoEnabled && !demoStopped) {
			// keyPressed adds 20 again, so this queues key code flagValues[4].
			instance.keyPressed(flagValues[4] - 20);
		}
		needsRedraw = true;
		stopMusic();
		if (hasSavedGame) {
			restartMenu();
		}
		hidden = true;
	}

	public final void showNotify() {
		clearKeys();
		needsRedraw = true;
		inTextEntry = true;
		if (demoEnabled && !demoStopped) {
			instance.keyPressed(flagValues[4] - 20);
		}
		hidden = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			// Only record 1 is used. The result is null when the store is missing or any step
			// fails, and the store is closed either way.
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return data;
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			// A new store gets record 1 from addRecord. After that, record 1 is overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ok = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return ok;
	}

	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void closeResourceStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long offset) {
		try {
			tick(4, (int) offset);
			closeResourceStream();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream(new StringBuffer("/").append(name).toString()));
			// skip may skip fewer bytes than asked, so this repeats until the whole offset is
			// consumed.
			for (; offset > 0L; offset -= stream.skip(offset)) {
			}
			resourceStream = stream;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void readFully(int offset, int length, byte[] buffer) throws IOException {
		int count;
		for (; length > 0; length -= count) {
			// read may return fewer bytes than requested, so this loops until length bytes are in
			// place.
			count = resourceStream.read(buffer, offset, length);
			offset += count;
		}
	}

	private static void skipBytes(long count) throws IOException {
		for (; count > 0L; count -= resourceStream.skip(count)) {
		}
	}

	private static byte[] loadByteBlock(int id, int offset, int length, byte[] buffer) {
		// A buffer already big enough is reused, so the returned array can be longer than length.
		if (buffer == null || buffer.length < length) {
			buffer = new byte[length];
		}
		try {
			openResource(new StringBuffer("b").append(id).toString(), offset);
			readFully(0, length, buffer);
			closeResourceStream();
		} catch (IOException ex) {
		}
		return buffer;
	}

	private static int[] loadIntBlock(int id, int offset, int length, int[] ints) {
		// length is in bytes, and only whole ints are read: a length of 10 reads 2 ints.
		if (ints == null || ints.length < length >> 2) {
			ints = new int[length >> 2];
		}
		try {
			openResource(new StringBuffer("b").append(id).toString(), offset);
			for (int index = 0; index < length >> 2; index++) {
				ints[index] = resourceStream.readInt();
			}
			closeResourceStream();
			return ints;
		} catch (IOException ex) {
		}
		return ints;
	}

	private static void updateLights() {
		int lit = 0;
		if (running && settings[1] != 0) {
			lit = 1;
		}
		int level = lit;
		try {
			// The backlight is at 100 only while running with the light option on. Device errors
			// are ignored.
			DeviceControl.setLights(0, level != 0 ? 100 : 0);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void clearStrings(int group) {
		for (int index = flagValues[33 + group]; index < flagValues[33 + (group + 1)]; index++) {
			labels[index] = null;
		}
	}

	private static void loadStrings(int group) {
		// A group spans labels flagValues[33+group] up to, but not including,
		// flagValues[34+group]. A non-null first label means the group is already loaded.
		if (labels[flagValues[33 + group]] != null) {
			return;
		}
		try {
			openResource("l", resourceOffsets[group]);
			for (int index = flagValues[33 + group]; index < flagValues[33 + (group + 1)]; index++) {
				labels[index] = resourceStream.readUTF();
			}
			closeResourceStream();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static String replacePlaceholder(String text, String value, int index) {
		int indexOf;
		// This replaces the first "%n" and drops exactly two characters, so n must be a single
		// digit. For example, "Hi %1!" with "Bo" gives "Hi Bo!".
		if ((indexOf = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
			return text;
		}
		String result;
		return result = new StringBuffer().append(text.substring(0, indexOf)).append(value)
				.append(text.substring(indexOf + 2, text.length())).toString();
	}

	private static String replacePlaceholders(String text, String[] values) {
		for (int i = 0; i < values.length; i++) {
			// values[i] fills placeholder %(i+1).
			text = replacePlaceholder(text, values[i], i + 1);
		}
		return text;
	}

	public static int[] keyQueue = new int[20];

	public static int frameCount = 0;

	private static void clearKeys() {
		frameCount = 0;
		for (int index = 0; index < 80; index++) {
			flags[index] = false;
		}
	}

	// Key events are queued here and handled later by processKeys.
	public final void keyPressed(int code) {
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (keyLock) {
			keyLock.notifyAll();
		}
		int high = 0;
		// Only raw codes -20..59 are kept. Adding 20 maps them to 0..79, which are the indexes
		// into flags.
		if (code + 20 >= 80) {
			high = 1;
		}
		int low = 0;
		if (code < -20) {
			low = 1;
		}
		if ((high | low) != 0) {
			return;
		}
		gameOver2 = true;
		// The queue holds 20 entries. Once 19 are waiting, the queue and all held flags are
		// cleared before adding, so the store never runs past the array.
		if (frameCount >= 19) {
			clearKeys();
		}
		code += 20;
		keyQueue[frameCount] = code;
		keyDown[frameCount] = true;
		frameCount++;
	}

	public final void keyReleased(int code) {
		int high = 0;
		if (code + 20 >= 80) {
			high = 1;
		}
		int low = 0;
		if (code < -20) {
			low = 1;
		}
		if ((high | low) != 0) {
			return;
		}
		gameOver2 = true;
		if (frameCount >= 19) {
			clearKeys();
		}
		code += 20;
		keyQueue[frameCount] = code;
		keyDown[frameCount] = false;
		frameCount++;
	}

	private static void processKeys() {
		for (int i = 0; i < frameCount; i++) {
			int key = keyQueue[i];
			if (keyDown[i]) {
				flags[key] = true;
				if (confirmed) {
					handleEditKey(key);
				} else if (!hasSavedGame) {
					handleKeyInput(key);
				} else {
					handleInput(key);
				}
			} else if (flags[key]) {
				flags[key] = false;
				if (hasSavedGame) {
					handleKeyRelease(key);
				}
			}
		}
		frameCount = 0;
	}

	// Codes of 65536 and above hold a count in the high half and an index into flagValues in the low half.
	private static boolean isKeyDown(int code) {
		if (code < 65536) {
			return flags[code];
		}
		for (int i = 0; i < code >> 16; i++) {
			// The mask keeps the low 16 bits. A code of 0x30010 tests the keys listed in
			// flagValues[16..18].
			if (flags[flagValues[(code & (char) -1) + i]]) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesKey(int key, int code) {
		if (code < 65536) {
			boolean matched = false;
			if (key == code) {
				matched = true;
			}
			return matched;
		}
		for (int i = 0; i < code >> 16; i++) {
			if (flagValues[(code & (char) -1) + i] == key) {
				return true;
			}
		}
		return false;
	}

	private static int keyToIndex(int key) {
		int index;
		// Stored codes 68..77 are raw codes 48..57, the Canvas KEY_NUM0..KEY_NUM9 keys, and they
		// map to 0..9.
		if ((index = key - 68) >= 0 && index <= 9) {
			return index;
		}
		return -1;
	}

	public static boolean inputLocked;

	public static int animStep;

	private void requestPaint() {
		paintDone = false;
		exitRequested2 = true;
		repaint();
		// serviceRepaints blocks until the pending paint has finished.
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		selectedIndex = -1;
		// Only paints asked for by requestPaint draw anything. Other repaints just reset the font
		// cache.
		if (!exitRequested2) {
			return;
		}
		exitRequested2 = false;
		DirectUtils.getDirectGraphics(g);
		graphics = g;
		renderScreen();
		paintDone = true;
	}

	private static void waitForPaint() {
		// If a paint is already pending, this returns at once rather than waiting on it. Otherwise
		// it blocks until paint has run renderScreen with inputLocked set.
		if (!paintDone) {
			return;
		}
		inTextEntry = false;
		inputLocked = true;
		instance.requestPaint();
		do {
			try {
				Thread.yield();
			} catch (Exception ex) {
			}
		} while (!paintDone);
		inputLocked = false;
		needsRedraw = true;
		System.gc();
	}

	private static void initGame2() {
		// Runs once. hasExtraLife is set only after loadStrings(1), so tick stays inert while that
		// load runs, and startFrameTimer comes first so later ticks have a time base.
		if (hasExtraLife) {
			return;
		}
		startFrameTimer();
		loadOptions();
		animStep = -1;
		loadStrings(1);
		hasExtraLife = true;
		loadTileGroup(0);
		loadSoundGroup(0);
		assetsReady = true;
		resetState();
		measureFont();
	}

	private static void playMusic(int trackIndex, int volume) {
		byte kind = pngBytes[trackIndex];
		// Nothing plays when music is off in settings[0] or when the track's kind byte is 0.
		if (settings[0] != 0 && kind != 0) {
			stopMusic();
			try {
				long[] delays = new long[60];
				delays[3] = 8000L;
				delays[4] = 8000L;
				delays[6] = 1000L;
				delays[16] = 1500L;
				delays[17] = 4000L;
				delays[20] = 3000L;
				delays[23] = 500L;
				delays[26] = 500L;
				delays[28] = 500L;
				delays[29] = 500L;
				delays[30] = 500L;
				delays[31] = 500L;
				delays[34] = 200L;
				delays[46] = 1000L;
				delays[47] = 1000L;
				delays[49] = 1000L;
				delays[50] = 1000L;
				delays[51] = 1000L;
				delays[52] = 60000L;
				delays[53] = 4000L;
				delays[56] = 2300L;
				delays[57] = 60000L;
				delays[59] = 8000L;
				long[] delayTable = delays;
				int[] lights;
				// Light 1 is set to the track's level; lastSaveTime notes when that level runs out.
				int light = (lights = new int[] { 54, 57, 59, 28, 47, 51, 3, 49, 46, 50, 4, 6, 34, 26, 23, 30, 52, 31 })[trackIndex
						% lights.length];
				DeviceControl.setLights(1, light);
				lastSaveTime = System.currentTimeMillis() + delayTable[light];
			} catch (Exception ex) {
			}
			short sound = flagValues[103 + trackIndex];
			// Kind 1 goes through the player and is tracked in currentSoundIndex. Kind 2 is a
			// Sound and stops the previous one first.
			if (kind == 1) {
				playMidiTrack(sound, volume);
				currentSoundIndex = trackIndex;
			}
			if (kind == 2) {
				if (currentSfx != -1) {
					stopTrack(currentSfx);
				}
				try {
					sounds[sound].play(volume);
				} catch (Exception ex) {
				}
				currentSfx = trackIndex;
			}
			return;
		}
	}

	private static void stopTrack(int trackIndex) {
		try {
			DeviceControl.setLights(1, 1);
			lastSaveTime = -1;
		} catch (Exception ex) {
		}
		short sound = flagValues[103 + trackIndex];
		byte kind;
		// Kinds 1, 3 and 4 stop the player. Kind 2 stops only if it is the current one.
		if ((kind = pngBytes[trackIndex]) == 1 || kind == 4 || kind == 3) {
			stopMusic();
		}
		if (kind == 2 && trackIndex == currentSfx) {
			currentSfx = -1;
			try {
				sounds[sound].stop();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	private static void checkTrigger(int index) {
		if (soundLoops[index]) {
			short start = flagValues[101 + index];
			short length = flagValues[99 + index];
			// Stops music when the current index lies in [start, start + length). For start 5 and
			// length 3, that is 5, 6 or 7.
			if (start <= currentSoundIndex && start + length > currentSoundIndex) {
				stopMusic();
			}
		}
	}

	private static void stopMusic() {
		// Requires both a playing index and the initialized flag. Afterwards player is null and
		// the index is -1.
		if (currentSoundIndex != -1 && initialized) {
			try {
				player.stop();
				player.close();
			} catch (Exception ex) {
			}
			player = null;
			currentSoundIndex = -1;
		}
	}
}
