/*
 * Runs a MIDP puzzle game on a 128x128 full-screen canvas. Gems fall in three-gem pieces onto an
 * 8x18 grid whose rows are staggered by half a cell, and groups of four or more matching colours
 * are cleared. The run method loops on gameThread: each pass drains the key queue filled by
 * keyPressed and keyReleased, advances either the menu system or the game by one frame, then
 * requests a paint whose renderScreen chooses the loading, text-entry, menu or game drawing. All
 * state is kept in static fields shared by the loop thread and the paint and key callbacks.
 * loadResources must fill resourceShorts and resourceOffsets before anything else, since every
 * loader, menu and key lookup indexes them at fixed offsets. Sprites are rebuilt into in-memory
 * PNG images, and options, score tables and a saved game are kept in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{


	/**
	 * Table of 256 CRC-32 remainders, one per byte value. buildCrcTable fills it the first time
	 * updateCrc runs, so nothing has to build it in advance.
	 */
	public static int[] crcTable;
	/**
	 * CRC register for the chunk writeChunk is emitting. It starts at -1 for each chunk and its
	 * complement is what gets written after the data.
	 */
	public static int crc;
	/**
	 * Next write index into tileBuffer while encodePng builds a PNG from index 0 upward.
	 */
	public static int pngWritePos;
	/**
	 * Size in bytes of the last PNG built, which becomes the length handed to Image.createImage.
	 */
	public static int pngLength;
	/**
	 * Four-byte PNG chunk type names. writeChunk writes each one before the chunk data, and the
	 * chunk CRC covers these four bytes as well as the data.
	 */
	public static final byte[] ihdrTag = "IHDR".getBytes();
	public static final byte[] plteTag = "PLTE".getBytes();
	public static final byte[] PNG_TRNS = "tRNS".getBytes();
	public static final byte[] iendChunk = "IEND".getBytes();
	public static final byte[] idatChunk = "IDAT".getBytes();
	/**
	 * Palettes read by loadPalettes, each an array of 16-bit RGB565 colours. Element 0 of every
	 * palette is left unread and stays 0, and encodePng also starts at element 1.
	 */
	public static short[][] palettes;
	/**
	 * Set once loadPalettes succeeds, so later tile loads reuse the palettes. A failed read leaves
	 * it false and the next tile group tries again.
	 */
	public static boolean palettesLoaded = false;
	/**
	 * Scratch space for one chunk's data before writeChunk copies it into tileBuffer. Its 4096
	 * bytes limit each stored deflate block in encodePng to 4087 data bytes plus a 5-byte header.
	 */
	public static byte[] chunkBuffer = new byte[4096];
	/**
	 * tileBuffer and frameCopy are the same size so loadFrame can copy any frame that fits in
	 * tileBuffer.
	 */
	public static byte[] tileBuffer = new byte[7744];
	/**
	 * Width and height of the frame loadFrame last copied, read from its first four bytes.
	 * mirrorFrame and rotateFrame walk the pixels with them.
	 */
	public static int frameWidth;
	public static int frameHeight;
	/**
	 * Untouched copy of the current frame, header included. The transforms read from it while they
	 * rewrite the frame in tileBuffer, so every variant comes from the original pixels.
	 */
	public static byte[] frameCopy = new byte[7744];
	/**
	 * Index in tileBuffer where the header of the frame being transformed starts.
	 */
	public static int frameOffset;
	/**
	 * Images by sprite slot. A tile's base image sits in slot resourceShorts[44 + tile] and its
	 * transformed variants fill the following slots.
	 */
	public static Image[] spriteImages = new Image[60];
	/**
	 * Transform code per slot. The value in slot k names the transform of the image in slot k + 1,
	 * and 15 ends a tile's list of variants.
	 */
	public static int[] spriteFlags = new int[60];
	/**
	 * Bytes in front of the pixels in a packed frame. encodePng sets it to 5: two for the width,
	 * two for the height and one for the palette index.
	 */
	public static int headerLength;
	/**
	 * One flag per sound group, true while that group's MIDI and Sound data are held in memory.
	 */
	private static boolean[] soundGroupLoaded;
	/**
	 * Track index of the MIDI music now playing, or -1. stopMusic stops and closes the player only
	 * while this is set.
	 */
	private static int currentTrack;
	/**
	 * MIDI data by slot, where the slot of a track is resourceShorts[103 + track]. initSound
	 * allocates one slot.
	 */
	private static byte[][] midiData;
	// Ignores all player events
	private static PlayerListener emptyPlayerListener = new PlayerListener()
	{
		public final void playerUpdate(Player player, String s, Object o)
		{
		}
	};
	/**
	 * The single MMAPI Player. playMidiTrack stops the old one before creating the next, so at
	 * most one is active.
	 */
	private static Player player;
	/**
	 * Nokia Sound objects by slot, built from the data of kind-2 tracks.
	 */
	private static Sound[] sounds;
	/**
	 * Track index of the last kind-2 sound started, or -1. It is what stopMusic and stopTrack
	 * stop.
	 */
	private static int currentSfx;
	/**
	 * Set by initSound. Until then stopMusic and unloadSoundGroup do nothing, and loadSoundGroup
	 * calls initSound itself.
	 */
	private static boolean soundReady = false;
	/**
	 * Font chosen by fontFor for style 0. That includes every style whose low seven bits are 0,
	 * such as 512 and 1024, since the higher bits only add a shadow or an outline.
	 */
	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font largeBoldFont = Font.getFont(64, 1, 8);
	/**
	 * Font for style 1, which includes the title style 513.
	 */
	public static Font boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font mediumBoldFont = Font.getFont(64, 1, 0);
	/**
	 * Font for style 2.
	 */
	public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Font for style 16.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font systemFont = Font.getFont(0, 0, 8);
	/**
	 * Colour drawText uses for its shadow and outline passes. Callers set it before drawing text,
	 * and drawFloatingMessage sets it to 0 on off blink phases.
	 */
	public static int outlineColor;
	public static int lineHeight;
	/**
	 * Style last passed to setFont, or -1. Any other value than the one requested makes
	 * setFontStyle call setFont again.
	 */
	public static int cachedFontStyle = -1;
	public static int pressedKey = -1;
	/**
	 * frameNumber at the time cachedFontStyle was set. A newer frame also forces setFont.
	 */
	public static int cachedFontStamp = -1;
	public static int releasedKey = -1;
	/**
	 * Graphics object that the cached font style belongs to.
	 */
	public static Graphics cachedGraphics = null;
	public static Graphics screenGraphics = null;
	/**
	 * Current clip rectangle, stored by setClipRect and handed to the Graphics by applyClip.
	 */
	public static int viewX = 0;
	public static int viewY = 0;
	public static int viewWidth = 128;
	public static int viewHeight = 128;
	/**
	 * Number of updateFrameTimer calls since resetFrameCounters. setFontStyle uses it to tell
	 * frames apart.
	 */
	public static int frameNumber;
	public static int cameraX;
	/**
	 * Smoothed milliseconds since clockStart. It drives blinking, the intro timing, text-entry
	 * taps and the loading animation, and it keeps running while the game is paused.
	 */
	public static int elapsedMs;
	public static int cameraY;
	/**
	 * Game clock in milliseconds. It grows by frameStep only while gameScreenActive is set and
	 * clockPaused is clear, so it stops while the menus are open. Every game timer is compared
	 * with it.
	 */
	public static int currentTime;
	public static int scrollX;
	/**
	 * Length of the last frame in milliseconds after smoothing. It is set to 10 after a clock jump
	 * of more than a second and clamped to be at least 0.
	 */
	public static int frameStep;
	public static int scrollY;
	/**
	 * Blink state, toggled every 300 ms of elapsedMs. Menu code sets it back to true after a move,
	 * so the highlighted item shows at once.
	 */
	public static boolean blinkPhase;
	public static boolean paused;
	public static int lastBlinkTime;
	public static int pauseTimer;
	public static boolean clockPaused;
	public static boolean menuOpen;
	/**
	 * Raw milliseconds since clockStart, taken at the last updateFrameTimer.
	 */
	public static int clockMillis;
	public static int menuIndex;
	/**
	 * Value of elapsedMs before the latest update. The size of the raw clock jump is measured
	 * against it.
	 */
	public static int lastTime;
	public static int menuCount;
	/**
	 * Number of clockSamples slots that hold readings, counting up to 4.
	 */
	public static int clockSampleCount;
	public static int menuTop;
	/**
	 * Average frame length over the readings in clockSamples.
	 */
	public static int averageFrame;
	public static int selection;
	/**
	 * System time in milliseconds, cut to an int, that startFrameTimer takes as time zero.
	 */
	public static int clockStart;
	public static int cursorX;
	/**
	 * The last four clockMillis readings, oldest first.
	 */
	public static int[] clockSamples = new int[4];
	public static int[] keyStates = new int[4];
	/**
	 * Four option bytes kept in record ropt. Byte 0 lets playTrack play music, byte 1 keeps the
	 * backlight on, and byte 3 holds the highest level reached, at most 30.
	 */
	public static byte[] settings;
	public static byte[] resourceTypes;
	/**
	 * Kind of each of the 9 tracks. 1 is MIDI music played through player, 2 is a Nokia Sound, and
	 * 0 makes playTrack do nothing. The group loaders read 1 and 2 and skip other kinds by size.
	 */
	public static byte[] trackKinds;
	/**
	 * The 247 shorts read from resource i. Sections sit at fixed offsets: key code lists from 0,
	 * string group bounds at 33, tile group counts at 38 and first tiles at 41, sprite base slots
	 * at 44, sound group counts at 99 and first tracks at 101, sound slots at 103, the menu table
	 * at 112, menu offsets at 161 and menu items at 171.
	 */
	public static short[] resourceShorts;
	/**
	 * The 272 ints read from resource i: byte offsets of the string groups from 0, tile sizes from
	 * 4, sound offsets from 59, sound sizes from 68, and block id, offset and length triples from
	 * 77 that loadLevelConfig and setupBoard use.
	 */
	public static int[] resourceOffsets;
	/**
	 * Set by initApp after the first string group has loaded. tick returns at once while it is
	 * false, so no loading paints happen before then.
	 */
	public static boolean appInitialized;
	public static boolean soundEnabled;
	/**
	 * Set once the first tile and sound groups are loaded. Until then drawLoading only fills the
	 * screen and skips the background and the label.
	 */
	public static boolean assetsReady;
	public static boolean vibrationEnabled;
	/**
	 * Asks the next loading paint to draw only the small loading box rather than the full loading
	 * screen. The paint clears it.
	 */
	public static boolean loadingBoxPending;
	public static boolean musicEnabled;
	/**
	 * Counts loading-box paints so the dots after the label cycle through one, two and three.
	 */
	public static int loadingDots;
	public static int cursorY;
	/**
	 * The stream opened by openResource. readFully, skipBytes and every loader read from it, so
	 * only one resource can be read at a time.
	 */
	public static DataInputStream resourceStream;
	/**
	 * updateLights turns the backlight on only while this and settings[1] are both set.
	 */
	public static boolean running = true;
	/**
	 * clockMillis at the last updateLights call. The loops refresh the backlight when 3000 ms have
	 * passed since.
	 */
	public static long lastLightRefresh = 0L;
	public static long lastFrameTime = 0L;
	/**
	 * Strings by index. loadStrings fills them group by group, and a null entry means its group is
	 * not loaded.
	 */
	public static String[] labels = new String[65];
	/**
	 * Queued key codes, already offset by 20 into 0..79, in arrival order.
	 */
	public static int[] keyQueue = new int[20];
	public static int[] counters = new int[20];
	/**
	 * Held state of each offset key code 0..79. processKeys sets and clears it, and isKeyDown
	 * reads it.
	 */
	public static boolean[] heldKeys = new boolean[80];
	public static boolean[] eventFlags = new boolean[80];
	/**
	 * For each keyQueue entry, true for a press and false for a release.
	 */
	public static boolean[] queuedPress = new boolean[20];
	public static boolean[] achievements = new boolean[20];
	/**
	 * Number of entries in keyQueue. processKeys resets it to 0 once it has handled them.
	 */
	public static int queuedKeyCount = 0;
	/**
	 * Set by both key callbacks. The paint waits in run and editText loop again while it keeps
	 * being set, so key bursts are absorbed before the next frame.
	 */
	public static boolean keyEventSeen;
	public static boolean repaintNeeded;
	/**
	 * Graphics of the paint in progress. Every drawing helper draws through it, so they are only
	 * meaningful while paint is running.
	 */
	public static Graphics graphics;
	/**
	 * Set by requestPaint and cleared by paint. A paint that arrives without it, such as one the
	 * platform asks for on its own, draws nothing.
	 */
	public static boolean paintRequested = false;
	public static boolean loading = false;
	/**
	 * True once the last requested paint has finished. waitForPaint and the loops poll it.
	 */
	public static boolean paintDone;
	public static boolean saveExists;
	public static ByteArrayOutputStream byteOut;
	public static ByteArrayOutputStream byteOutput;
	public static DataOutputStream dataOut;
	public static DataOutputStream dataOutput;
	public static ByteArrayInputStream byteIn;
	public static ByteArrayInputStream byteInput;
	public static DataInputStream dataIn;
	public static DataInputStream dataInput;
	/**
	 * True once a game has been set up. Leaving the menus then resumes the game rather than
	 * starting a new one, and the pause menu is shown instead of the main menu.
	 */
	public static boolean gameStarted;
	public static boolean upPressed;
	/**
	 * True while the game owns the loop, the input and the drawing, and false while menus or text
	 * entry are shown. currentTime only advances while it is true.
	 */
	public static boolean gameScreenActive;
	public static boolean downPressed;
	/**
	 * True while the paint requested by waitForPaint should draw the loading screen instead of the
	 * current screen.
	 */
	public static boolean paintingLoading;
	public static boolean leftPressed;
	/**
	 * Set by hideNotify and cleared by showNotify. The run and editText loops only sleep in 100 ms
	 * steps while it is set.
	 */
	public static boolean hidden;
	public static boolean rightPressed;
	/**
	 * Asks the loop to request a paint this pass and wait until it is done.
	 */
	public static boolean paintPending;
	public static boolean firePressed;
	/**
	 * Forces the next paint to redraw the whole current screen instead of only the parts that
	 * changed.
	 */
	public static boolean needsRedraw;
	public static boolean menuPressed;
	/**
	 * The owning MIDlet, whose quit method ends the application.
	 */
	public static MainMidlet gameApp;
	/**
	 * The loop thread. Setting it to null makes run and editText return at their next check.
	 */
	public static Thread gameThread;
	public static Thread thread;
	/**
	 * This canvas, set by the MIDlet constructor so static code can call keyPressed and
	 * requestPaint.
	 */
	public static GameCanvas instance;
	/**
	 * System time at which light 1 is put back to level 1, or -1 when no deadline is pending.
	 */
	public static long lightsDeadline = -1;
	public static long pauseTime = -1;
	/**
	 * Time of the last key press. It lets the menu loop wait on keyLock after 10 s without keys.
	 */
	public static int lastKeyTime;
	/**
	 * Monitor the run loop waits on while idle in the menus. keyPressed notifies it so the loop
	 * wakes at once.
	 */
	public static Object keyLock = new Object();
	public static Object lock = new Object();
	/**
	 * Set when a menu screen was painted during the current pass of run.
	 */
	public static boolean menuPainted;
	public static boolean upHeld;
	/**
	 * Set by actions that leave the menus. updateMenus then returns false and run switches to the
	 * game.
	 */
	public static boolean leaveMenus;
	public static boolean downHeld;
	/**
	 * True from resetMenuState until the intro is dismissed. While it is set, menus show the intro
	 * screen.
	 */
	public static boolean introActive;
	public static boolean leftHeld;
	/**
	 * True while a confirmation page is shown for confirmItem. prepareItem skips asking while it
	 * is set.
	 */
	public static boolean confirmOpen;
	public static boolean rightHeld;
	/**
	 * True once startIntro has run for the current intro.
	 */
	public static boolean introStarted;
	public static boolean fireHeld;
	/**
	 * Set after initSaveState has adjusted the menu for a saved game, so it runs once.
	 */
	public static boolean saveStateInitialized;
	public static boolean menuHeld;
	/**
	 * Menu item whose action waits for confirmation. Item 14 runs it.
	 */
	public static int confirmItem;
	public static int nextState;
	/**
	 * Text of the open confirmation, laid out by prepareItem.
	 */
	public static String confirmText;
	/**
	 * Menu ids from the root to the current menu, room for five levels.
	 */
	public static int[] menuStack = new int[5];
	public static int[] scores = new int[5];
	/**
	 * Cursor saved for each stacked menu, restored by popMenu.
	 */
	public static int[] savedCursors = new int[5];
	public static int[] bestTimes = new int[5];
	/**
	 * Item numbers shown by the current list menu, up to eight.
	 */
	public static int[] menuItemIds = new int[8];
	public static int[] stats = new int[8];
	/**
	 * Index of the top of menuStack, or -1 when the stack is empty.
	 */
	public static int menuDepth;
	/**
	 * Index into menuItemIds of the highlighted item.
	 */
	public static int cursor;
	public static int level;
	/**
	 * Number of entries of the current menu: listed items, or 1 for a text page.
	 */
	public static int menuItemCount;
	public static int lives;
	/**
	 * Kind of the current menu: 0 an item list, 1 a text page, 2 a screen drawn by drawPage.
	 */
	public static int menuKind;
	public static int energy;
	/**
	 * Label index of the current menu title, or -1 when there is none.
	 */
	public static int titleLabel;
	public static int timer;
	/**
	 * First list row drawn. updateMenus moves it so the cursor stays on screen.
	 */
	public static int firstVisibleItem;
	/**
	 * Menu pushed above the main menu the next time the menus open before a game. It is reset to
	 * -1 once used.
	 */
	public static int pendingMenu;
	public static int combo;
	/**
	 * Menu pushed instead of menu 3 the next time the menus open during a game. It is reset to -1
	 * once used.
	 */
	public static int pendingGameMenu;
	public static int stage;
	/**
	 * First line shown on a text menu page, kept between 0 and maxScroll.
	 */
	public static int textScroll;
	public static int world;
	/**
	 * Number of list rows that fit between the title and the soft-key line.
	 */
	public static int listRows;
	public static int time;
	/**
	 * Page of the confirmation text being shown.
	 */
	public static int confirmPage;
	public static int coins;
	/**
	 * Score table held in scoreData, or -1 when none is held.
	 */
	public static int loadedScoreTable;
	public static int ammo;
	/**
	 * Score table in memory, allocated by loadScores or resetHighScoreTable and freed by
	 * releaseHighScores.
	 */
	public static int[] scoreData;
	public static int[] itemCounts;
	/**
	 * Twenty strings: player names for ranks 0..9 and notes for the same ranks in 10..19.
	 */
	public static String[] scoreNames;
	public static String[] menuItems;
	/**
	 * Lines that fit the height given to the last layoutText, at least 1.
	 */
	public static int linesPerPage;
	/**
	 * Number of lines built by the last layoutText.
	 */
	public static int lineCount;
	/**
	 * Pages of linesPerPage lines needed to hold lineCount lines, rounded up.
	 */
	public static int pageCount;
	public static int textWidth;
	/**
	 * lineCount minus linesPerPage. It is negative when every line fits, and scrolling code
	 * compares against it.
	 */
	public static int maxScroll;
	public static int textHeight;
	/**
	 * Anchor of each laid-out line, or -65535 for a line split into a label and a value.
	 */
	public static int[] lineAnchors = new int[140];
	public static int[] textOffsets = new int[140];
	/**
	 * Text of each line, or the label part of a label/value line.
	 */
	public static String[] lineTexts = new String[140];
	/**
	 * The value part of a label/value line, drawn right-aligned.
	 */
	public static String[] lineValues = new String[140];
	public static String[] descriptions = new String[140];
	/**
	 * Paragraph number of each line. drawLines compares it with highlightParagraph.
	 */
	public static byte[] lineParagraphs;
	public static byte[] mapData;
	/**
	 * Paragraph drawn in highlightColor. layoutText resets it to -1, which matches no line.
	 */
	public static int highlightParagraph;
	public static int mapWidth;
	public static int highlightColor;
	public static int mapHeight;
	/**
	 * Cleared while layoutText rebuilds the line arrays, so drawLines draws nothing in that time.
	 */
	public static boolean layoutReady;
	public static boolean mapLoaded;
	/**
	 * Left edge of the box computed by setupTextBox, padding included.
	 */
	public static int boxX;
	public static int playerX;
	/**
	 * Top of the box computed by setupTextBox, padding included.
	 */
	public static int boxY;
	public static int playerY;
	/**
	 * Width of the box computed by setupTextBox, padding included.
	 */
	public static int boxWidth;
	public static int playerSpeedX;
	/**
	 * Height of the box computed by setupTextBox, padding included.
	 */
	public static int boxHeight;
	public static int playerSpeedY;
	/**
	 * x where setupTextBox places the lines.
	 */
	public static int textX;
	public static int playerDirection;
	/**
	 * y of the first line placed by setupTextBox, moved down when the text is shorter than the
	 * box.
	 */
	public static int textY;
	public static int playerFrame;
	/**
	 * Width of the widest line built by the last layoutText.
	 */
	public static int maxLineWidth;
	public static int playerState;
	/**
	 * Font given to the last setupTextBox. drawMessageBox draws its lines with it.
	 */
	public static int boxFont;
	public static int playerTimer;
	/**
	 * First line shown in the message box. scrollText keeps it between 0 and maxScroll.
	 */
	public static int scrollLine;
	public static int playerHealth;
	/**
	 * Width lines are wrapped to. drawLines also aligns lines within it.
	 */
	public static int wrapWidth;
	public static int playerMaxHealth;
	/**
	 * Font of the last layoutText called with remember set.
	 */
	public static int layoutFont;
	public static int playerWeapon;
	/**
	 * Width of the last layoutText called with remember set.
	 */
	public static int layoutWidth;
	public static int playerArmor;
	/**
	 * Height of the last layoutText called with remember set.
	 */
	public static int layoutHeight;
	public static int playerExperience;
	/**
	 * Text of the last layoutText called with remember set. run lays it out again when the game
	 * resumes.
	 */
	public static String layoutSource;
	public static String playerName;
	/**
	 * Seconds within the day, from computeDate.
	 */
	public static int timeOfDay;
	public static int dialogX;
	/**
	 * Day of the month, from computeDate.
	 */
	public static int day;
	public static int dialogY;
	/**
	 * Month 1..12, from computeDate.
	 */
	public static int month;
	public static int dialogWidth;
	/**
	 * Year, from computeDate.
	 */
	public static int year;
	public static int dialogHeight;
	public static String dateText;
	public static String dialogText;
	/**
	 * Offset of the default time zone in seconds, or -1 until insertScore first needs it.
	 */
	public static int timeZoneOffset;
	public static int dialogLine;
	/**
	 * Text being edited in editText.
	 */
	public static String inputText;
	public static String titleText;
	/**
	 * Label index of the left soft key during text entry.
	 */
	public static int inputLeftLabel;
	public static int titleTimer;
	/**
	 * Title drawn above the text-entry box.
	 */
	public static String inputTitle;
	public static String statusText;
	/**
	 * True while editText runs. processKeys then sends keys to handleInputKey, and renderScreen
	 * draws drawTextEntry.
	 */
	public static boolean inputActive;
	public static boolean statusVisible;
	/**
	 * Longest text editText accepts.
	 */
	public static int inputMaxLength;
	public static int targetX;
	/**
	 * Digit of the last multi-tap key, or -1 so the next press starts a new character.
	 */
	public static int lastInputKey;
	public static int targetY;
	/**
	 * elapsedMs of the last text-entry key. Taps within 1000 ms cycle letters, and the cursor
	 * stays hidden until 1000 ms have passed.
	 */
	public static int lastTapTime;
	public static int targetDistance;
	/**
	 * Position among the letters of the current key.
	 */
	public static int charCycle;
	public static int targetAngle;
	/**
	 * Start offset of each digit key's letters in keyChars: digit d owns
	 * keyChars[keyCharOffsets[d]] up to keyChars[keyCharOffsets[d + 1] - 1].
	 */
	public static byte[] keyCharOffsets;
	public static byte[] collisionMap;
	/**
	 * Letters for all digit keys, loaded from block 0 by editText and freed when it returns.
	 */
	public static byte[] keyChars;
	public static byte[] objectMap;
	/**
	 * Set by the confirm key to end editText.
	 */
	public static boolean inputDone;
	public static boolean collisionEnabled;
	/**
	 * elapsedMs at which the progress bar last started from empty.
	 */
	public static int loadingStart;
	public static int tileX;
	/**
	 * elapsedMs of the last paint started by updateLoading.
	 */
	public static int lastLoadingUpdate;
	public static int tileY;
	/**
	 * Filled width of the progress bar in pixels, from 0 to 63.
	 */
	public static int loadingProgress;
	public static int tileSize;
	/**
	 * Makes drawLoading redraw the background and makes updateLoading paint at once.
	 */
	public static boolean loadingRedraw;
	public static boolean shaking;
	/**
	 * Random source, created by nextRandom on first use.
	 */
	public static Random random;
	/**
	 * Line height of style 512, used as the size of the level-select arrows.
	 */
	public static int arrowSize;
	public static int shakeX;
	/**
	 * Line height of the title style 513.
	 */
	public static int titleHeight;
	public static int shakeY;
	/**
	 * Width of the character < in style 512.
	 */
	public static int arrowWidth;
	public static int shakeTimer;
	/**
	 * Top of the level selector, one pixel under the title.
	 */
	public static int arrowY;
	public static int fadeLevel;
	/**
	 * Width of the level selector from one arrow tip to the other.
	 */
	public static int levelBoxWidth;
	public static int fadeStep;
	/**
	 * x of the left arrow tip. The right tip is levelBoxWidth further right.
	 */
	public static int leftArrowX;
	public static int flashTimer;
	/**
	 * x of the right arrow tip.
	 */
	public static int rightArrowX;
	public static int flashColor;
	/**
	 * Score table submitScore writes to. Any non-zero value makes updateGameOver and the score
	 * page load table 0 first, and the score page then sets it to -1.
	 */
	public static int entryScoreTable;
	public static int backgroundColor;
	/**
	 * Text whose layout drawMessageBox cached, or null to force a new layout.
	 */
	public static String lastMessage;
	public static String hintText;
	/**
	 * x of the cached message box.
	 */
	public static int previousX;
	public static int hintTimer;
	/**
	 * y of the cached message box.
	 */
	public static int previousY;
	public static int hintX;
	/**
	 * Alignment of the cached message box.
	 */
	public static int previousAlign;
	public static int hintY;
	/**
	 * Left edge of the cached message box from setupTextBox.
	 */
	public static int msgBoxX;
	public static int enemyCount;
	/**
	 * Top of the cached message box from setupTextBox.
	 */
	public static int msgBoxY;
	public static int enemyLimit;
	/**
	 * Width of the cached message box from setupTextBox.
	 */
	public static int msgBoxWidth;
	public static int spawnTimer;
	/**
	 * Height of the cached message box from setupTextBox.
	 */
	public static int msgBoxHeight;
	public static int spawnDelay;
	/**
	 * Ring of ten floating messages. The live ones run from messageHead for messageCount slots,
	 * wrapping after slot 9.
	 */
	public static ItemInfo[] floatingMessages;
	/**
	 * Slot of the oldest live floating message.
	 */
	public static int messageHead;
	public static int actorCount;
	/**
	 * Number of live floating messages, up to ten.
	 */
	public static int messageCount;
	public static int activeActor;
	/**
	 * Set in initGame when a message label is too wide. Then only the newest message is kept and
	 * messages do not rise.
	 */
	public static boolean singleMessageMode;
	public static boolean actorsFrozen;
	/**
	 * Running game score.
	 */
	public static int score;
	/**
	 * Score shown in the panel. nextShownScore moves it toward score.
	 */
	public static int shownScore;
	public static int bossState;
	/**
	 * While set, drawGame updates the score panel on its timer even when shownScore already equals
	 * score.
	 */
	public static boolean effectsActive;
	public static boolean bossActive;
	/**
	 * One flag per colour type 2..9, set when that colour's clear bonus has been paid this level.
	 */
	public static boolean[] colorBonusGiven;
	public static boolean[] doorsOpen;
	/**
	 * Colours cleared so far this level. Each further colour's bonus grows with it.
	 */
	public static int clearedColorCount;
	public static int doorCount;
	/**
	 * Clearing passes since the last spawnNextPiece. addClearScore turns it into the combo bonus.
	 */
	public static int comboCount;
	public static int keyCount;
	/**
	 * The board: 144 cells, eight per row for 18 rows, indexed row * 8 + col. 0 is empty and 2..9
	 * are colours. 10, 11 and 12 are the special values spawnNextPiece deals. Colours raised by 32
	 * are being cleared, 42..44 mark blast and chain effects, and 15..17 are reservations by
	 * moving gems.
	 */
	public static int[] blockValues;
	public static int[] keyIds;
	/**
	 * Stack of cells gathered by collectConnectedCells. Entries 0..cellStackTop are live.
	 */
	public static CellInfo[] cellStack;
	/**
	 * One flag per cell, set by the flood fills in markFittingCells.
	 */
	public static boolean[] cellMarked;
	public static boolean[] effectActive;
	/**
	 * Index of the last live cellStack entry, or -1 when the stack is empty.
	 */
	public static int cellStackTop;
	/**
	 * Types isMatchableType refuses even inside the match range. initGame sets it to an empty
	 * array.
	 */
	public static int[] excludedTypes;
	public static int[] effectTimers;
	/**
	 * Lowest type that can form groups, 2 after initGame.
	 */
	public static int minMatchType;
	public static int pickupCount;
	/**
	 * Highest type that can form groups, 9 after initGame.
	 */
	public static int maxMatchType;
	public static int pickupTimer;
	/**
	 * One flag per colour 2..9, set once no gems of that colour remain. pickGemColor stops dealing
	 * it after that.
	 */
	public static boolean[] colorCleared;
	public static boolean[] pickupCollected;
	/**
	 * Gems of each colour 2..9 still on the board or dealt into the active piece.
	 */
	public static int[] colorGemCounts;
	public static int[] pickupTypes;
	/**
	 * Sum of colorGemCounts. Reaching 0 after something has been cleared wins the level.
	 */
	public static int colorGemTotal;
	public static int pickupIndex;
	/**
	 * The falling piece: two side gems and a middle gem. See ActorInfo for its fields.
	 */
	public static ActorInfo activePiece;
	/**
	 * Piece shown as next. spawnNextPiece copies it into activePiece and deals a new one.
	 */
	public static ActorInfo nextPiece;
	/**
	 * Set by a hard drop. While set, rotation, swapping and sideways moves are refused.
	 */
	public static boolean dropping;
	public static boolean exitOpen;
	/**
	 * currentTime of the last step to the right.
	 */
	public static int lastRightMoveTime;
	public static int exitX;
	/**
	 * currentTime of the last step to the left.
	 */
	public static int lastLeftMoveTime;
	public static int exitY;
	/**
	 * elapsedMs when the intro began.
	 */
	public static int introStartTime;
	public static int exitTimer;
	/**
	 * Intro stage last drawn, or -1 before the first.
	 */
	public static int introStage;
	public static int exitFrame;
	/**
	 * Set when a game has ended. The score page then shows soft key 30 and leaves on the confirm
	 * key.
	 */
	public static boolean gameOver;
	public static boolean levelComplete;
	/**
	 * First line shown on the score page.
	 */
	public static int scoreScrollLine;
	public static int completeTimer;
	/**
	 * Number of entries in pendingCols, pendingRows and pendingTypes.
	 */
	public static int pendingCount;
	public static int completeBonus;
	/**
	 * Rows of the gems that settled from the last triple, up to three.
	 */
	public static int[] pendingRows;
	public static int[] platformX;
	/**
	 * Columns of the gems that settled from the last triple.
	 */
	public static int[] pendingCols;
	public static int[] platformY;
	/**
	 * Types of the gems that settled from the last triple.
	 */
	public static int[] pendingTypes;
	public static int[] platformSpeed;
	/**
	 * currentTime when the clear blink started, or -1 so the next updateBlink starts it.
	 */
	public static int clearBlinkStart;
	public static int platformCount;
	/**
	 * currentTime of the last blink toggle.
	 */
	public static int blinkToggleTime;
	public static int platformTimer;
	/**
	 * Whether cells being cleared show their raised image this frame.
	 */
	public static boolean blinkOn;
	public static boolean platformsMoving;
	/**
	 * Gems in motion. Entries 0..activeCount - 1 are live; x is a half-cell column, y a row, value
	 * the type and motion the step code.
	 */
	public static Piece[] pieces;
	/**
	 * Number of live entries in pieces.
	 */
	public static int activeCount;
	/**
	 * True while the landed triple settles, so gems that come to rest are queued for
	 * processPendingActions.
	 */
	public static boolean tripleSettling;
	public static boolean shotReady;
	/**
	 * End of the entries being stepped in phase 2. Gems placePiece queues during the step lie past
	 * it and move in the next step.
	 */
	public static int placeEnd;
	public static int shotTimer;
	/**
	 * Index of the entry being stepped. deletePiece moves it back when it removes an earlier
	 * entry.
	 */
	public static int placeNext;
	public static int shotDelay;
	/**
	 * Progress through the current gem step, 0..999, where 1000 completes one step.
	 */
	public static int moveProgress;
	public static int shotPower;
	/**
	 * Columns of gems that came to rest with values outside 2..10, drawn by drawSettledGems.
	 */
	public static int[] settledCol;
	public static int[] starX;
	/**
	 * Rows of the same settled gems.
	 */
	public static int[] settledRow;
	public static int[] starY;
	/**
	 * Values of the same settled gems.
	 */
	public static int[] settledTile;
	public static int[] starSpeed;
	/**
	 * Number of settled entries, reset before each settle pass.
	 */
	public static int settledCount;
	public static int starCount;
	/**
	 * Shape of the rolling triple: true when the pair is in the lower row and the single gem above
	 * it.
	 */
	public static boolean rollFlipped;
	public static boolean starsVisible;
	/**
	 * Half-cell column of the rolling triple.
	 */
	public static int rollCol;
	public static int weatherType;
	/**
	 * Row of the rolling triple.
	 */
	public static int rollRow;
	public static int weatherTimer;
	/**
	 * Index into pieces of the first gem of the pair. It changes when the triple tips over.
	 */
	public static int rollPairA;
	public static int windSpeed;
	/**
	 * Index into pieces of the second gem of the pair.
	 */
	public static int rollPairB;
	public static int windDirection;
	/**
	 * Index into pieces of the single gem.
	 */
	public static int rollSingle;
	public static int rainCount;
	/**
	 * Set by a tipping step that ends the roll. The following rollTripleStep returns false and the
	 * triple settles.
	 */
	public static boolean rollFinalStep;
	public static boolean raining;
	/**
	 * currentTime of the last step of the score counter.
	 */
	public static int scoreTickTime;
	public static int lightningX;
	/**
	 * currentTime of the last flashIndex step.
	 */
	public static int flashTickTime;
	public static int lightningY;
	/**
	 * Animation frame 0..3 for the tiles of values 11 and 12.
	 */
	public static int flashIndex;
	public static int lightningTimer;
	/**
	 * currentTime at which the blast effect animation cycle started.
	 */
	public static int blastAnimStart;
	public static int lightningFrame;
	/**
	 * Set once the game should leave for the menus. updateGame then returns false.
	 */
	public static boolean exiting;
	public static boolean lightningActive;
	/**
	 * Game phase: 0 falling piece, 1 triple rolling, 2 loose gems moving, 3 matching, 4 clear
	 * blink, 5 one frame before phase 2, 6 level complete, 7 game over, 8 waiting for the start
	 * key.
	 */
	public static int roundState;
	/**
	 * Level being played, 1..99.
	 */
	public static int currentLevel;
	public static int comboTimer;
	/**
	 * Level shown in the panel, redrawn when it differs from currentLevel.
	 */
	public static int shownLevel;
	public static int multiplier;
	/**
	 * Gems still to clear on an untimed level.
	 */
	public static int blocksLeft;
	public static int highScore;
	/**
	 * Blocks count shown in the panel, clamped at 0 when drawn.
	 */
	public static int shownBlocksLeft;
	public static int scoreDisplay;
	/**
	 * blocksLeft at the start of the level. While blocksLeft still equals it, nothing has been
	 * cleared.
	 */
	public static int blocksAtStart;
	public static int scoreTarget;
	/**
	 * Percent chance that a newly dealt next piece gets a value 11.
	 */
	public static int blastChance;
	public static int bonusTimer;
	/**
	 * Pieces between value-12 gems, counted in steps of 3 by chainCounter; 0 turns them off.
	 */
	public static int chainInterval;
	public static int timeLeft;
	/**
	 * Percent chance that a newly dealt next piece gets a value 10.
	 */
	public static int stoneChance;
	public static int timeBonus;
	/**
	 * The level's fall speed setting. setupBoard turns it into fallDuration.
	 */
	public static int fallTimeSetting;
	public static int lifeBonus;
	/**
	 * Time the piece takes to fall 18 rows, in currentTime milliseconds.
	 */
	public static int fallDuration;
	public static int totalScore;
	/**
	 * Set once the low-blocks warning and speed-up have happened this level.
	 */
	public static boolean lowBlocksWarned;
	public static boolean newHighScore;
	/**
	 * Lowest value dealt to pieces and used to fill the board.
	 */
	public static int minBlockValue;
	public static int creditsY;
	/**
	 * Highest value dealt to pieces and used to fill the board.
	 */
	public static int maxBlockValue;
	public static int creditsSpeed;
	/**
	 * Grows by 3 per piece and resets when a value 12 is dealt.
	 */
	public static int chainCounter;
	public static int creditsLine;
	/**
	 * When set, the level ends 30 s after the first piece starts instead of when the blocks run
	 * out.
	 */
	public static boolean timedLevel;
	public static boolean creditsShown;
	/**
	 * currentTime when the first piece of the level started falling.
	 */
	public static int levelTimerStart;
	public static int introTimer;
	/**
	 * Set by setupBoard. updateGame starts the level timer on the first frame of phase 0.
	 */
	public static boolean levelStartPending;
	public static boolean introDone;
	/**
	 * currentTime when the level-complete phase began, 0 until updateLevelComplete sets it.
	 */
	public static int levelEndTime;
	public static int tutorialStep;
	/**
	 * currentTime when the game-over phase began, 0 until updateGameOver sets it.
	 */
	public static int countdownStart;
	public static int tutorialTimer;
	/**
	 * Set when the level was won between pieces. drawGame skips frames while it is set.
	 */
	public static boolean levelCleared;
	public static boolean tutorialDone;
	/**
	 * Set by the continue command so that initGame loads the saved game.
	 */
	public static boolean resumeSavedGame;
	public static boolean cheatsEnabled;
	/**
	 * Set by the exit command. updateGame saves and leaves at the next phase where that is
	 * allowed.
	 */
	public static boolean exitRequested;
	public static boolean godMode;
	/**
	 * Set by startNewRound and cleared at the start of the next updateGame, so drawGame skips that
	 * frame.
	 */
	public static boolean newRoundStarted;
	public static boolean demoMode;
	/**
	 * Set while the left key is held, cleared by handleKeyRelease; updateGame repeats moves while
	 * it is set.
	 */
	public static boolean leftKeyHeld;
	public static boolean soundLoaded;
	/**
	 * Set while the right key is held, cleared by handleKeyRelease.
	 */
	public static boolean rightKeyHeld;
	/**
	 * Whether the next-level sound has played, or should be skipped, in this level-complete phase.
	 */
	public static boolean nextLevelSoundPlayed;
	public static boolean gameWon;
	/**
	 * Twenty-five ints loaded from block 0 at offset 62, read by easeCurve.
	 */
	public static int[] easeTable;
	/**
	 * Widest single letter, underscore or angle bracket in style 0, from measureFont.
	 */
	public static int charWidthMax;
	public static int loadProgress;
	/**
	 * Longest name a high-score entry accepts, at most 8.
	 */
	public static int nameMaxLength;
	public static int loadTotal;
	/**
	 * Count of drawGame calls.
	 */
	public static int gameFrameCount;
	public static int loadStep;
	/**
	 * currentTime when the blocks counter started blinking.
	 */
	public static int counterBlinkStart;
	public static int loadStage;
	public static int[] pixels;
	public static int pixelWidth;
	public static int pixelHeight;
	public static final byte[] IEND_CHUNK = {'I', 'E', 'N', 'D'};
	public static final byte[] IDAT_CHUNK = {'I', 'D', 'A', 'T'};
	public static int dataOffset;
	public static int currentIndex = -1;
	public static int offsetX;
	public static int offsetY;
	public static int[] rectBuffer = new int[4];
	public static byte[] byteBuffer;
	public static short[] shortTable;
	public static boolean loaded;
	public static DataInputStream activeInput;
	public static boolean firstRun = true;
	public static long lastInputTime = 0L;
	public static int[] slotValues = new int[20];
	public static boolean[] slotFlags = new boolean[20];
	public static DataInputStream secondaryInput;
	public static int regionX;
	public static int regionY;
	public static int regionWidth;
	public static int regionHeight;
	public static int barLimit;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int barTop;
	public static int barWidth;
	public static int barLeft;
	public static int barHeight;
	public static int modeIndex;
	public static String previousMessage;
	public static int totalSinks;
	public static int stepTimer;
	public static int kills;
	public static int baseLength;
	public static int[] columnHeights;
	public static CellInfo[] cells;
	public static boolean[] used;
	public static int typeHp;
	public static int typeMax;
	public static boolean[] typeCleared;
	public static int[] typeRemaining;
	public static int remainingCount;
	public static ActorInfo actor;
	public static ActorInfo nextActor;
	public static int dropCol;
	public static int dropRow;
	public static int baseSize;
	public static int blockSize;
	public static int minPieceType;
	public static int maxPieceType;
	public static boolean selectionLocked;
	public static boolean stateReady;
	public static boolean playStopped;
	public static int milestoneTime;
	public static int spareInt;
	private static boolean[] soundLoops;
	public static int menuOffset;
	public static int scrollPosition;
	public static int selectedItem;
   public static int cacheKey;
   public static int highlightLine;
   public static int comboCount2;
   public static int fontWidth;
   public static int buttonX;
   public static int bestScore;
   public static String buttonLabel;
    public static int[] intBuffer;
    public static int streamPos;
    public static int streamLength;
    public static int imageCount;
    public static int keyFlags = 0;
    public static int keyRepeat = 0;
    public static int[] valueTable;
    public static boolean pendingRepaint;
    public static boolean keyHeld;
    public static DataInputStream resourceIn;
    public static boolean screenChanged;
    public static int scoreValues[] = new int[5];
    public static int scoreRanks[] = new int[5];
    public static int levelValues[] = new int[8];
    public static int menuScroll;
    public static int scrollPos;
    public static int scrollMax;
    public static int itemCount;
    public static String helpTexts[] = new String[140];
    public static int textLines;
    public static int textTop;
    public static int textPage;
    public static int textPageCount;
    public static int pageTimer;
    public static String enteredText;
    public static int animFrame2;
    public static String originalText;
    public static int pendingState;
    public static boolean inMenu;
    public static int arrowX;
    public static int boxRight;
    public static int anchorC;
   public static boolean[] flags2 = new boolean[20];
   public static Graphics og;
   public static boolean renderPending;
   public static int lastTick;
   public static int animFrame;
   public static int dropDelay;
   public static int frameTick;
   public static int lastKey;
    public static int[] intTable;
    public static int mode;
    public static byte[] imageBuffer = new byte[7744];
    public static int imageLength;
    public static byte[] decodeBuffer = new byte[7744];
    public static int decodeLength;
    public static Image[] images = new Image[60];
    private static byte[][] resourceData;
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int textStyle;
    public static int screenSize = 128;
    public static int elapsedTime;
    public static int tickCount;
    public static int keyState;
    public static boolean redrawNeeded;
    public static boolean soundOn;
    public static int[] keyCodes = new int[4];
    public static boolean resourcesLoaded;
    public static boolean frameDirty;
    public static boolean painted;
    public static boolean loopActive;
    public static boolean firstFrame;
    public static boolean fullRedraw;
    public static boolean backPressed;
    public static int menuState;
    public static int selectedLevel;
   public static int[] intData;
   public static int dataPos;
   public static int dataLength;
   public static boolean imageFlag = false;
   public static byte[] readBuffer = new byte[4096];
   public static int readOffset;
   public static int originX = 0;
   public static int originY = 0;
   public static boolean canvasReady;
   public static int nextScreen;
   public static int prevScreen;
   public static int barMax;
   public static String[] entryNames = new String[140];
   public static String[] entryValues = new String[140];
   public static int stepIndex;
   public static int scrollTop;
   public static int scrollStep;
   public static int listX;
   public static int listY;
   public static int listWidth;
   public static int listHeight;
   public static int rowHeight;
   public static int visibleRows;
   public static int pageIndex;
   public static ItemInfo[] itemInfos;
   public static boolean fastBonus;
   public static int bossPhase;
    public static int[] rgbData;
    public static int dataWidth;
    public static int dataHeight;
    public static byte[] pngData;
    public static int tick = 0;
    public static Graphics g;
    public static ByteArrayOutputStream pngStream;
    public static boolean dirty;
    public static int[] rowValues = new int[8];
    public static int[] lsCache;
    public static int linNum;
    public static int[] addcol;
    public static int[] addrow;
    public static int[] advcol;
    public static int indexa;
    public static boolean hitBonus;
    public static int markf;
    public static int markb;
    public static int count;
    public static int[] EFFECT_X1;
    public static int[] EFFECT_Y1;
    public static int[] EFFECT_STAR;
    public static int pieceIndex;
    public static int[] xShowTime;
    public static boolean walkcomplete;

   /**
    * One floating message: its text, colour and outline colour, current and starting y, the
    * currentTime it appeared, and a blink period in ms, where 0 keeps the outline steady. A
    * message marked done is drawn with the digit images instead of a font.
    */
   static final class ItemInfo {
      public String text;
      public boolean done;
      public int color;
      public int x;
      public int y;
      public int outlineColor;
      public int startY;
      public int startTime;
      public int blinkPeriod;
   }

   /**
    * A board cell on cellStack, given as a column 0..7 and a row 0..17, or -1 and -1 when unused.
    */
   static final class CellInfo {
      public int column;
      public int row;
   }

   /**
    * A gem in motion: x is a half-cell column, y a row, value the gem type and motion the step
    * code it takes next.
    */
   static final class Piece {
      public int x;
      public int y;
      public int value;
      public int motion;
   }

   /**
    * A falling three-gem piece. col is a half-cell column, row the upper row it covers,
    * fallProgress runs 0..1000 within the current row, and spawnTick is the currentTime it
    * appeared.
    */
   static final class ActorInfo {
      public int spawnTick;
      public int row;
      public int col;
      public boolean flipped;
      public int leftGem;
      public int rightGem;
      public int middleGem;
      public int fallProgress;
   }

	// CRC-32 lookup table for PNG chunks
	private static void buildCrcTable()
	{
		// Each entry is the CRC of one byte value shifted through eight rounds, so updateCrc can
		// fold in a whole byte with a single lookup.
		crcTable = new int[256];
		for(int n=0; n<256; n++)
		{
			int value = n;
			// Reflected CRC-32 with the PNG/zlib polynomial. The table is kept in crcTable.
			for(int bit=0; bit<8; bit++)
			{
				// Shifting out a 1 bit folds in the reversed polynomial; a 0 bit only shifts.
				if((value & 1) != 0)
					value = 0xedb88320 ^ (value >>> 1);
				else
					value >>>= 1;
			}
			crcTable[n] = value;
		}
	}

	/**
	 * Folds length bytes of data into the running crc, building the table on first use. The byte
	 * is sign-extended before the XOR, but the & 0xff keeps only the low eight bits for the index.
	 */
	private static void updateCrc(byte[] data, int length)
	{
		if(crcTable == null)
			buildCrcTable();
		for(int i=0; i<length; i++)
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
	}

	/**
	 * Writes value big-endian into chunkBuffer at offset, the byte order PNG uses for sizes and
	 * the Adler-32 sum.
	 */
	private static void putInt(int offset, int value)
	{
		chunkBuffer[offset] = (byte)(value >>> 24);
		chunkBuffer[offset + 1] = (byte)((value >>> 16) & 0xff);
		chunkBuffer[offset + 2] = (byte)((value >>> 8) & 0xff);
		chunkBuffer[offset + 3] = (byte)(value & 0xff);
	}

	/**
	 * Appends bytes to the PNG being built in tileBuffer at pngWritePos.
	 */
	private static void appendBytes(byte[] data, int length)
	{
		for(int i=0; i<length; i++)
			tileBuffer[pngWritePos++] = data[i];
	}

	/**
	 * Appends value big-endian to the PNG output; writeChunk uses it for the length and the CRC.
	 */
	private static void appendIntBytes(int value)
	{
		tileBuffer[pngWritePos++] = (byte)(value >>> 24);
		tileBuffer[pngWritePos++] = (byte)(value >>> 16);
		tileBuffer[pngWritePos++] = (byte)(value >>> 8);
		tileBuffer[pngWritePos++] = (byte)value;
	}

	// Writes a PNG chunk: length, type, data from chunkBuffer, CRC
	private static void writeChunk(byte[] type, int length)
	{
		// The CRC starts at all ones and covers the type and the data, not the length. Its
		// complement is the stored value.
		crc = -1;
		appendIntBytes(length);
		appendBytes(type, 4);
		appendBytes(chunkBuffer, length);
		updateCrc(type, 4);
		updateCrc(chunkBuffer, length);
		appendIntBytes(~crc);
	}

	// Builds an indexed PNG in tileBuffer from the packed sprite at offset, using stored (uncompressed) deflate blocks
	private static int encodePng(int offset) throws Exception
	{
		// Output starts at index 0 while the packed source sits at the tail of tileBuffer, so the
		// PNG is written into the same buffer the source is read from.
		pngWritePos = 0;
		// The eight-byte PNG signature.
		appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
		int width = readUnsignedShort(offset);
		offset += 2;
		int height = readUnsignedShort(offset);
		offset += 2;
		// Palette index byte, made unsigned, which selects one of the palettes loaded by
		// loadPalettes.
		int paletteIndex = tileBuffer[offset];
		offset++;
		if(paletteIndex < 0)
			paletteIndex = paletteIndex + 256;
		// IHDR: width, height, bit depth 8, colour type 3 (palette indexes), then compression,
		// filter and interlace all 0.
		putInt(0, width);
		putInt(4, height);
		chunkBuffer[8] = 8;
		chunkBuffer[9] = 3;
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writeChunk(ihdrTag, 13);
		// RGB565 palette entries expanded to RGB888
		for(int i=1; i<palettes[paletteIndex].length; i++)
		{
			short color;
			// Each 5- or 6-bit channel is widened to 8 bits by repeating its top bits in the low
			// bits: red 31 gives 248 + 7 = 255 and red 16 gives 128 + 4 = 132.
			int red = ((color = palettes[paletteIndex][i]) >> 11) & 0x1f;
			chunkBuffer[i * 3] = (byte)((red << 3) + (red >> 2));
			int green = (color >> 5) & 0x3f;
			chunkBuffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
			int blue = color & 0x1f;
			chunkBuffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
		}
		// The palette chunk length is taken from the palette's array length.
		writeChunk(plteTag, palettes[paletteIndex].length * 3 + 3);
		// A one-byte tRNS chunk sets an alpha value for palette entry 0 only; under PNG rules all
		// later entries stay opaque.
		writeChunk(PNG_TRNS, 1);
		// headerLength is 5 here, the bytes read above; the transforms copy that many header bytes
		// before rewriting pixels.
		headerLength = offset - frameOffset;
		// The two zlib header bytes go out as an IDAT chunk of their own; PNG joins all IDAT data
		// into one zlib stream, so chunks may split it anywhere.
		chunkBuffer[0] = 120;
		chunkBuffer[1] = -38;
		writeChunk(idatChunk, 2);
		// Adler-32 sums
		int sum1 = 1;
		int sum2 = 0;
		// Each image row is a filter byte plus width pixel bytes, all stored raw. For width 10 and
		// height 4 that is 44 bytes, one block.
		int remaining = (width + 1) * height;
		// column counts the bytes emitted so far, so column % (width + 1) == 0 marks the filter
		// byte at the start of each row, which is written as 0 instead of reading the source.
		int column = 0;
		do
		{
			int chunk = remaining;
			// Caps each stored block so the block plus its 5-byte header fits in the 4096-byte
			// chunkBuffer.
			if(remaining > 4087)
				chunk = 4087;
			remaining = remaining - chunk;
			for(int j=0; j<chunk; j++)
			{
				// First byte of each row is the filter type (0)
				int value = 0;
				if(column % (width + 1) != 0)
				{
					value = tileBuffer[offset];
					offset++;
				}
				column++;
				chunkBuffer[j + 5] = (byte)value;
				if(value < 0)
					value = value + 256;
				// Adler-32 sums over the uncompressed bytes, including the filter bytes, reduced
				// modulo 65521 after every byte.
				int next1 = sum1 + value;
				int next2 = sum2 + next1;
				sum1 = next1 % 65521;
				sum2 = next2 % 65521;
			}
			// Stored-block header: the first byte holds BFINAL with block type 0, and BFINAL is
			// set only on the block that uses up the remaining bytes.
			if(remaining == 0)
				chunkBuffer[0] = 1;
			else
				chunkBuffer[0] = 0;
			// LEN and its one's complement NLEN, both little-endian as deflate requires; for a
			// 4087-byte block NLEN is 65535 - 4087.
			chunkBuffer[1] = (byte)(chunk & 0xff);
			chunkBuffer[2] = (byte)((chunk >>> 8) & 0xff);
			chunkBuffer[3] = (byte)(65535 - chunk & 0xff);
			chunkBuffer[4] = (byte)((65535 - chunk >>> 8) & 0xff);
			writeChunk(idatChunk, chunk + 5);
		}
		while(remaining > 0);
		// The Adler-32 value sum2 << 16 plus sum1, big-endian, ends the zlib stream and goes out
		// as its own IDAT chunk.
		putInt(0, (sum2 << 16) + sum1);
		writeChunk(idatChunk, 4);
		writeChunk(iendChunk, 0);
		pngLength = pngWritePos;
		// Returns the source index just past the pixels, where loadTile finds the variant count
		// byte.
		return offset;
	}

	/**
	 * Reads a big-endian unsigned 16-bit value from tileBuffer at offset.
	 */
	private static int readUnsignedShort(int offset)
	{
		int high = tileBuffer[offset];
		int low = tileBuffer[offset + 1];
		if(high < 0)
			high = high + 256;
		if(low < 0)
			low = low + 256;
		return (high << 8) + low;
	}

	/**
	 * Reads the palette count, then each palette's length byte and length - 1 shorts into elements
	 * 1 onward. A failure returns with palettesLoaded still false, so the next loadTileGroup tries
	 * again.
	 */
	private static void loadPalettes()
	{
		if(palettesLoaded)
			return;
		try
		{
			openResource("p", 0L);
			int count;
			// Counts are unsigned bytes, so a stored -1 means 255.
			if((count = resourceStream.readByte()) < 0)
				count = count + 256;
			palettes = new short[count][];
			for(int i=0; i<count; i++)
			{
				int length;
				if((length = resourceStream.readByte()) < 0)
					length = length + 256;
				palettes[i] = new short[length];
				for(int j=1; j<length; j++)
					palettes[i][j] = resourceStream.readShort();
			}
			palettesLoaded = true;
		}
		catch(Exception e1)
		{
			return;
		}
	}

	/**
	 * Decodes PNG bytes from data into an Image through the MIDP decoder.
	 */
	private static Image createImageFromBytes(byte[] data, int offset, int length)
	{
		return Image.createImage(data, offset, length);
	}

	/**
	 * Remembers where the frame starts and copies length bytes into frameCopy, so every transform
	 * can rebuild the frame in tileBuffer from the original pixels.
	 */
	private static void loadFrame(int offset, int length)
	{
		frameOffset = offset;
		// frameWidth and frameHeight hold the frame width and height here, as the transforms use
		// them.
		frameWidth = readUnsignedShort(offset);
		frameHeight = readUnsignedShort(offset + 2);
		for(int i=0; i<length; i++)
			frameCopy[i] = tileBuffer[i + offset];
	}

	/**
	 * Rewrites the pixels after the header from frameCopy into tileBuffer, flipped horizontally,
	 * vertically or both. pos walks the destination by step and jumps by skip after each row.
	 */
	private static void mirrorFrame(boolean flipX, boolean flipY)
	{
		int step = 1;
		int skip = 0;
		int pos = frameOffset + headerLength;
		int src = headerLength;
		// Horizontal flip: start at the end of the first row and step left. After a row, pos is
		// one before the row start, so adding 2w reaches the end of the next row. With w 4, row 0
		// fills 3, 2, 1, 0, pos becomes -1, and plus 8 gives 7.
		if(flipX)
		{
			step = -1;
			pos += frameWidth - 1;
			if(!flipY)
				skip = frameWidth * 2;
		}
		// Vertical flip: start at the first pixel of the last row and move up one row after each.
		// With both flips the walk is one straight reversal and skip stays 0.
		if(flipY)
		{
			pos += frameWidth * (frameHeight - 1);
			if(!flipX)
				skip = -frameWidth * 2;
		}
		for(int row=0; row<frameHeight; row++)
		{
			for(int col=0; col<frameWidth; col++)
			{
				tileBuffer[pos] = frameCopy[src];
				pos += step;
				src++;
			}
			pos += skip;
		}
	}

	// Transposes the pixels, swapping width and height in the header
	private static void rotateFrame(boolean flipX, boolean flipY)
	{
		// The new header swaps the width and height fields, since the output has frameHeight
		// columns and frameWidth rows.
		tileBuffer[frameOffset] = frameCopy[2];
		tileBuffer[frameOffset + 1] = frameCopy[3];
		tileBuffer[frameOffset + 2] = frameCopy[0];
		tileBuffer[frameOffset + 3] = frameCopy[1];
		// stride moves down one output row per source pixel and rowSkip goes back to the top of
		// the next column, so source row r becomes output column r. With width 3 and height 2, row
		// 0 fills 0, 2, 4, pos becomes 6, and 6 - 5 = 1 starts row 1 at 1, 3, 5.
		int stride = frameHeight;
		int rowSkip = -frameWidth * frameHeight + 1;
		int pos = frameOffset + headerLength;
		int src = headerLength;
		// Both flips start at the last output pixel and walk the same path backwards.
		if(flipX && flipY)
		{
			stride = -frameHeight;
			rowSkip = frameHeight * frameWidth - 1;
			pos += frameWidth * frameHeight - 1;
		}
		else if(flipX)
		{
			// flipX fills the columns from the right, so source row 0 becomes the last output
			// column.
			rowSkip = -frameHeight * frameWidth - 1;
			pos += frameHeight - 1;
		}
		else if(flipY)
		{
			// flipY fills each column from the bottom up, starting at the first pixel of the last
			// output row.
			rowSkip = frameHeight * frameWidth + 1;
			stride = -frameHeight;
			pos += frameHeight * (frameWidth - 1);
		}
		for(int row=0; row<frameHeight; row++)
		{
			for(int col=0; col<frameWidth; col++)
			{
				tileBuffer[pos] = frameCopy[src];
				pos += stride;
				src++;
			}
			pos += rowSkip;
		}
	}

	/**
	 * Restores the header bytes from frameCopy, rewrites the pixels for mode 1, 3, 6 or 7 through
	 * rotateFrame or mode 2, 4 or 5 through mirrorFrame, and encodes the result into a PNG at the
	 * front of tileBuffer.
	 */
	private static void transformFrame(int mode) throws Exception
	{
		int index = 0;
		while(index < headerLength)
		{
			tileBuffer[index + frameOffset] = frameCopy[index];
			index++;
		}
		switch(mode)
		{
		case 1:
			rotateFrame(true, false);
			break;
		case 2:
			mirrorFrame(true, true);
			break;
		case 3:
			rotateFrame(false, true);
			break;
		case 4:
			mirrorFrame(true, false);
			break;
		case 5:
			mirrorFrame(false, true);
			break;
		case 6:
			rotateFrame(false, false);
			break;
		case 7:
			rotateFrame(true, true);
			break;
		}
		encodePng(frameOffset);
	}

	// Finds the image slot of a tile's transformed variant; 15 marks the end of the variant list
	private static int findTileIndex(int image, int variant)
	{
		// Base slot of the image. Variant 0 always means the base image itself.
		int tile = resourceShorts[44 + image];
		int flag;
		if(variant == 0)
			return tile;
		// Each spriteFlags slot names the transform of the image one slot later, so finding the
		// variant in slot k returns k + 1. Reaching the end mark 15 returns that slot, which holds
		// the tile's last variant.
		do
		{
			if((flag = spriteFlags[tile]) == 15)
				break;
			tile++;
		}
		while(flag != variant);
		return tile;
	}

	private static int getTileHeight(int image)
	{
		// The size of the base image; drawImage swaps it for rotated variants.
		int tile = findTileIndex(image, 0);
		return spriteImages[tile].getHeight();
	}

	private static int getTileWidth(int image)
	{
		// The width of the base image, with the same swap applied by drawImage.
		int tile = findTileIndex(image, 0);
		return spriteImages[tile].getWidth();
	}

	private static void loadTileGroup(int group)
	{
		// Group g holds resourceShorts[38 + g] images starting at image resourceShorts[41 + g],
		// stored back to back in resource g followed by the group number.
		short count = resourceShorts[38 + group];
		int tile = resourceShorts[41 + group];
		loadPalettes();
		// If the group's first image is loaded, the whole group is taken as loaded and nothing is
		// read.
		if(spriteImages[findTileIndex(tile, 0)] != null)
			return;
		try
		{
			openResource(new StringBuffer("g").append(group).toString(), 0L);
			for(int i=0; i<count; i++)
			{
				// tick lets the loading screen repaint between tiles.
				tick(2, tile);
				loadTile(tile);
				tile++;
			}
			closeResourceStream();
		}
		catch(Exception e1)
		{
			return;
		}
	}

	private static void unloadTiles(int group)
	{
		short first;
		// The range runs from the base slot of the group's first image to the base slot of its
		// last image.
		int last = (first = resourceShorts[41 + group]) + resourceShorts[38 + group] - 1;
		short firstTile = resourceShorts[44 + first];
		short lastTile = resourceShorts[44 + last];
		for(int t=firstTile; t<=lastTile; t++)
			spriteImages[t] = null;
	}

	private static void loadTile(int index)
	{
		try
		{
			// The tile's packed size, resourceOffsets[4 + index]. It is read into the tail of
			// tileBuffer, ending one byte short of the end, so encodePng can write the PNG from
			// index 0.
			int length = resourceOffsets[4 + index];
			int pos;
			readFully(pos = 7744 - length - 1, length, tileBuffer);
			// The copy in frameCopy lets later transforms rewrite the frame in tileBuffer from
			// the untouched source.
			loadFrame(pos, length);
			int next = encodePng(pos);
			// The base image goes into slot resourceShorts[44 + index], straight after encoding,
			// before the variants overwrite the PNG bytes.
			spriteImages[resourceShorts[44 + index]] = createImageFromBytes(tileBuffer, 0, pngLength);
			int count;
			// The low 4 bits give the number of extra variants. Each following byte is a transform
			// mode for transformFrame.
			if((count = tileBuffer[next++] & 15) > 0)
			{
				// The variant codes are copied out first, because each transformFrame rewrites
				// tileBuffer where they are stored.
				int[] extra = new int[count];
				for(int i=0; i<count; i++)
					extra[i] = tileBuffer[next++];
				for(int i=0; i<count; i++)
				{
					transformFrame(extra[i]);
					// Variant i goes into the slot after the base plus i, and its transform code
					// is stored one slot earlier so findTileIndex can match it.
					spriteImages[resourceShorts[44 + index] + i + 1] = createImageFromBytes(tileBuffer, 0, pngLength);
					spriteFlags[resourceShorts[44 + index] + i] = extra[i];
				}
				spriteFlags[resourceShorts[44 + index] + count] = 15;
			}
		}
		catch(Exception e1)
		{
			return;
		}
	}

	private static void drawImage(int image, int x, int y, int anchor, int transform)
	{
		int width = getTileWidth(image);
		int height = getTileHeight(image);
		// Transforms 1, 3, 6 and 7 go through rotateFrame, so the stored variant has width and
		// height swapped and the anchor must use the swapped size.
		if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
		{
			int swap = width;
			width = height;
			height = swap;
		}
		int drawX = x - anchorOffsetX(anchor, width);
		int drawY = y - anchorOffsetY(anchor, height);
		int tile = findTileIndex(image, transform);
		// The anchor was applied by hand above, so the image is drawn with anchor 0, meaning its
		// top-left corner is at drawX and drawY.
		graphics.drawImage(spriteImages[tile], drawX, drawY, 0);
	}

	private static void initSound()
	{
		// Resets all sound state: no player, no current music or effect, one MIDI slot, eight
		// Sound slots and two group flags.
		player = null;
		currentTrack = -1;
		soundGroupLoaded = new boolean[2];
		midiData = new byte[1][];
		sounds = new Sound[8];
		currentSfx = -1;
		for(int i=0; i<2; i++)
			soundGroupLoaded[i] = false;
		soundReady = true;
	}

	private static void loadSoundGroup(int group)
	{
		if(!soundReady)
			initSound();
		if(soundGroupLoaded[group])
			return;
		// Group g holds resourceShorts[99 + g] tracks starting at track resourceShorts[101 + g].
		// The stream starts at byte resourceOffsets[59 + first] of resource s, and track i is
		// resourceOffsets[68 + i] bytes long.
		short first = resourceShorts[101 + group];
		short count = resourceShorts[99 + group];
		int offset = resourceOffsets[59 + first];
		try
		{
			openResource("s", offset);
			// Tracks are read in order, so a track that is neither kind 1 nor kind 2 is skipped by
			// its size to keep the following ones aligned.
			for(int i=first; i<first + count; i++)
			{
				tick(3, i);
				byte kind = trackKinds[i];
				int size = resourceOffsets[68 + i];
				if(kind == 1)
				{
					short slot = resourceShorts[103 + i];
					midiData[slot] = new byte[size];
					readFully(0, size, midiData[slot]);
				}
				else if(kind == 2)
				{
					short slot = resourceShorts[103 + i];
					byte[] toneData = new byte[size];
					readFully(0, size, toneData);
					sounds[slot] = new Sound(toneData, 1);
				}
				else
					skipBytes(size);
			}
			// A read failure skips this, leaving the group unloaded so the next call tries again.
			soundGroupLoaded[group] = true;
		}
		catch(Exception e1)
		{
			return;
		}
	}

	private static void unloadSoundGroup(int group)
	{
		if(!soundReady)
			return;
		// Any group sound that is playing is stopped before its data is dropped.
		stopGroupSounds(group);
		if(soundGroupLoaded[group])
		{
			short first = resourceShorts[101 + group];
			short count = resourceShorts[99 + group];
			for(int i=first; i<first + count; i++)
			{
				byte kind;
				if((kind = trackKinds[i]) == 1)
				{
					short slot = resourceShorts[103 + i];
					midiData[slot] = null;
				}
				if(kind == 2)
				{
					short slot = resourceShorts[103 + i];
					sounds[slot] = null;
				}
			}
			soundGroupLoaded[group] = false;
		}
	}

	// A loop count of 0 means loop forever
	private static void playMidiTrack(int track, int loops)
	{
		// Any playing music and effect stop first, so only one Player exists at a time.
		stopMusic();
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(midiData[track]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(emptyPlayerListener);
			// A loop count of 1 keeps the player's default single play; 0 becomes -1, which MMAPI
			// treats as looping without end.
			if(loops != 1)
			{
				if(loops == 0)
					loops = -1;
				player.setLoopCount(loops);
			}
			player.start();
		}
		catch(Exception e1)
		{
			return;
		}
	}

	private static int submitScore(String playerName, int newScore, int level) {
		// Adds the entry to table entryScoreTable with no id, so no older entry is replaced, and
		// with an empty note.
		return insertScore(entryScoreTable, playerName, newScore, level, 0, "");
	}

	private static String buildScoreTableText() {
		StringBuffer sb = new StringBuffer();
		// One line per rank from labels[34], with %1 the rank, %2 the name, %3 the score with dot
		// separators and %4 the level.
		for (int i = 0; i < 10; ++i) {
			// Each of the 10 rows reads scoreData[i], [10+i] and [20+i], so scoreData needs at
			// least 30 entries.
			String[] params = {scoreData[10 + i] + "", scoreNames[i], formatThousands(scoreData[i]), scoreData[20 + i] + ""};
			sb.append(replacePlaceholders(labels[34], params));
		}
		return sb.toString();
	}

	private static int defaultScore() {
		// Score given to empty rows by resetHighScoreTable.
		return 0;
	}

	private static int defaultLevel() {
		// Level given to empty rows by resetHighScoreTable.
		return 0;
	}

	private static String defaultName() {
		// Name given to empty rows by resetHighScoreTable.
		return labels[35];
	}

	private static void drawMessageBox(String text, int x, int y, int align) {
		// Layout is cached and recomputed only when text, position or align changes.
		if (lastMessage == null || !text.equals(lastMessage)
				|| x != previousX || y != previousY
				|| align != previousAlign) {
			lastMessage = text;
			previousX = x;
			previousY = y;
			previousAlign = align;
			// Lays the text into a 120x120 box with 6 px side and 8 px top and bottom padding;
			// align 12 then shrinks the box vertically around the text.
			setupTextBox(0, text, x, y, 120, 120, 6, 8, align, true);
			msgBoxX = boxX;
			msgBoxY = boxY;
			msgBoxWidth = boxWidth;
			msgBoxHeight = boxHeight;
		}

		graphics.setColor(16776960);
		// Frame with a 3 px border; the inner fill below is inset by the same 3 px.
		drawPanel(msgBoxX, msgBoxY, msgBoxWidth, msgBoxHeight, 3);
		graphics.setColor(0);
		fillCorneredBox(msgBoxX + 3, msgBoxY + 3, msgBoxWidth - 6, msgBoxHeight - 6);
		graphics.setColor(16776960);
		drawHLine(msgBoxX + 5, msgBoxY + msgBoxHeight - 3 + 1, msgBoxX + msgBoxWidth - 5);
		graphics.setColor(16776960);
		drawLines(boxFont, textX, textY, scrollLine);
		int canScrollUp = 0;
		// Up arrow once scrolled, down arrow while below maxScroll.
		if (scrollLine > 0) {
			canScrollUp = 1;
		}

		int canScrollDown = 0;
		if (scrollLine < maxScroll) {
			canScrollDown = 1;
		}

		drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
	}

	// Floating messages live in a ring buffer of 10 entries starting at messageHead.
	private static void updateFloatingMessage(int index) {
		// A message lives 1024 ms of currentTime.
		if (currentTime > floatingMessages[index].startTime + 1024) {
			// Expiry advances messageHead rather than touching index. Messages are added in time
			// order, so the head slot is the oldest one.
			messageHead = ++messageHead % 10;
			--messageCount;
			if (singleMessageMode) {
				needsRedraw = true;
			}

		} else {
			if (!singleMessageMode) {
				// The message rises 16 px per second: 500 ms after appearing it is 8 px above
				// startY.
				floatingMessages[index].y = floatingMessages[index].startY
						- (currentTime - floatingMessages[index].startTime) * 16 / 1000;
			}

		}
	}

	private static void drawFloatingMessages() {
		if (messageCount == 0) {
			return;
		} else {
			// Clips to the well area, y 7 to 103, so risen messages disappear at its top.
			setClipRect(0, 7, 128, 97);

			int first;
			int last;
			int wrapFirst;
			int wrapLast;
			// If messageHead + messageCount is exactly 10, wrapLast becomes -1 and the second loop
			// runs zero times. Example: messageHead 7 and count 5 draw slots 7..9, then 0..1.
			if (messageHead + messageCount < 10) {
				first = messageHead;
				last = messageHead + messageCount - 1;
				wrapFirst = -1;
				wrapLast = -1;
			} else {
				first = messageHead;
				last = 9;
				wrapFirst = 0;
				wrapLast = messageHead + messageCount - 1 - 10;
			}

			int from = 0;
			if (first >= 0) {
				from = first;
			}

			for (int k = from; k <= last; ++k) {
				// Slots from messageHead to the end of the ring or to the last live slot.
				drawFloatingMessage(k);
			}

			if (wrapFirst != -1) {
				int wrapFrom = 0;
				if (wrapFirst >= 0) {
					wrapFrom = wrapFirst;
				}

				for (int k = wrapFrom; k <= wrapLast; ++k) {
					// Slots that wrapped past slot 9 back to slot 0.
					drawFloatingMessage(k);
				}
			}

			// Puts back the full-screen clip the other drawing expects.
			setClipRect(0, 0, 128, 128);
		}
	}

	private static void drawFloatingMessage(int index) {
		// A done message is drawn with the digit images instead of the font.
		if (floatingMessages[index].done) {
			drawNumber(floatingMessages[index].text, floatingMessages[index].x, floatingMessages[index].y, 33);

		} else {
			graphics.setColor(floatingMessages[index].color);
			// The outline shows in even blink periods and is off in odd ones. With blinkPeriod
			// 250, it is on for 0..249 ms, off for 250..499 ms, and so on.
			if (floatingMessages[index].blinkPeriod == 0
					|| (currentTime - floatingMessages[index].startTime)
							/ floatingMessages[index].blinkPeriod % 2 == 0) {
				outlineColor = floatingMessages[index].outlineColor;
			} else {
				outlineColor = 0;
			}

			// Style 1024 draws an outline around the text in outlineColor.
			drawText(1024, floatingMessages[index].text, floatingMessages[index].x, floatingMessages[index].y, 33);
		}
	}

	private static void addMessage(String text, int color, int x, int y,
			int blinkPeriod, int outline) {
		// In singleMessageMode only one message is shown, so existing ones are dropped and a redraw
		// requested.
		if (singleMessageMode) {
			if (messageCount != 0) {
				messageHead = 0;
				messageCount = 0;
				needsRedraw = true;
			}
		}

		// Centring the text within x 10..73: a 30 px message asked at x 20 has half 15, so it
		// moves to 10 + 15 + 1 = 26.
		int width = measureText(1024, text);
		int half = width >> 1;
		if (x - half <= 10) {
			x = 10 + half + 1;
		} else if (x + half >= 73) {
			x = 73 - half - 1;
		}

		if (!singleMessageMode) {
			// The message goes below the lowest live message, one line plus 4 px further down. At
			// or beyond y 104, the bottom of the well clip, it is dropped.
			y = nextMessageY(y, getFontHeight(1024) + 4);
			if (y >= 104) {
				return;
			}
		}

		++messageCount;
		// The tail slot wraps modulo 10. Example: messageHead 8 with count 4 after the increment
		// gives slot 1.
		int slot = (messageHead + messageCount - 1) % 10;
		floatingMessages[slot].text = text;
		floatingMessages[slot].done = false;
		floatingMessages[slot].color = color;
		floatingMessages[slot].y = y;
		floatingMessages[slot].x = x;
		floatingMessages[slot].startTime = currentTime;
		floatingMessages[slot].startY = y;
		floatingMessages[slot].blinkPeriod = blinkPeriod;
		floatingMessages[slot].outlineColor = outline;
	}

	private static int nextMessageY(int y, int spacing) {
		// With no live messages, the requested y is used as it is.
		if (messageCount == 0) {
			return y;
		} else {
			int first;
			int last;
			int wrapFirst;
			int wrapLast;
			if (messageHead + messageCount < 10) {
				first = messageHead;
				last = messageHead + messageCount - 1;
				wrapFirst = -1;
				wrapLast = -1;
			} else {
				first = messageHead;
				last = 9;
				wrapFirst = 0;
				wrapLast = messageHead + messageCount - 1 - 10;
			}

			// Top of the clip area used by drawFloatingMessages.
			int bottom = 7;

			int from = 0;
			if (first >= 0) {
				from = first;
			}

			for (int k = from; k <= last; ++k) {
				if (floatingMessages[k].y > bottom) {
					bottom = floatingMessages[k].y;
				}
			}

			if (wrapFirst != -1) {
				int wrapFrom = 0;
				if (wrapFirst >= 0) {
					wrapFrom = wrapFirst;
				}

				for (int k = wrapFrom; k <= wrapLast; ++k) {
					if (floatingMessages[k].y > bottom) {
						bottom = floatingMessages[k].y;
					}
				}
			}

			// Returns the lowest live message y plus spacing, or y if that is larger, so the new
			// message goes under the others.
			bottom += spacing;
			return bottom > y ? bottom : y;
		}
	}

	private static int nextShownScore() {
		if (shownScore == score) {
			return shownScore;
		} else {
			if (shownScore == score - 1) {
				++shownScore;
			} else {
				// This closes half the remaining gap per call, e.g. 0 toward 100 gives 50, 75, 87.
				// Without the single-step branch above, a gap of 1 would halve to 0 and never
				// reach score.
				shownScore += score - shownScore >> 1;
			}

			return shownScore;
		}
	}

	private static void addClearScore(int count, boolean special) {
		int points;
		// Points by group size: groups below 4, which the matching code does not pass, would get
		// the same 40. Sizes above 10 add 1000 per gem, so 11 gems give 3000.
		if (count < 4) {
			points = 40;
		} else if (count == 4) {
			points = 40;
		} else if (count == 5) {
			points = 60;
		} else if (count == 6) {
			points = 100;
		} else if (count == 7) {
			points = 180;
		} else if (count == 8) {
			points = 250;
		} else if (count == 9) {
			points = 1000;
		} else if (count == 10) {
			points = 2000;
		} else {
			points = 2000 + (count - 10) * 1000;
		}

		score += points;

		if (comboCount != 0) {
			int comboSum = 0;

			// comboSum is 1+..+comboCount. Example: comboCount 3, count 5, currentLevel 2 gives 110
			// * 7 = 770.
			for (int k = 1; k <= comboCount; ++k) {
				comboSum += k;
			}

			// The combo bonus grows with the level and with both the combo length and the group
			// size beyond four.
			int comboBonus = (90 + 10 * currentLevel) * (comboSum + count - 4);
			score += comboBonus;
			if (comboCount == 1) {
				addMessage(labels[48], 16711680, 41, 55, 0, 16776960);
			} else {
				// Longer combos blink faster: comboCount 2 gives a period of 500.
				addMessage(labels[48], 16711680, 41, 55, 1000 / comboCount,
						16776960);
			}
		} else if (count > 8) {
			addMessage(labels[49], 16711680, 41, 55, 250, 16776960);
		}

		// Only untimed levels have block-count milestones.
		if (!timedLevel) {
			boolean reachedGoal = false;
			// Compares the size before and after adding count. The message fires only on the call
			// where 2*size-1 first reaches blocksAtStart.
			if (((blocksLeft + count) * 2 - 1) / blocksAtStart >= 1) {
				reachedGoal = true;
			}

			boolean passedTwenty = false;
			if (blocksLeft + count > 20) {
				passedTwenty = true;
			}

			if (reachedGoal && (blocksLeft * 2 - 1) / blocksAtStart < 1) {
				addMessage(labels[52], 16711680, 41, 55, 250, 16776960);
			}

			// Fires only on the call that crosses 20, and counterBlinkStart records that moment.
			if (passedTwenty && blocksLeft <= 20) {
				addMessage(labels[53], 16711680, 41, 55, 250, 16776960);
				counterBlinkStart = currentTime;
			}
		}

		// Value-12 clears, which strikeChain reports as special, play track 6; other clears play
		// track 4.
		if (special) {
			playTrack(6, 1);
		} else {
			playTrack(4, 1);
		}

	}

	private static void awardColorClearBonus(int type, boolean showMessage) {
		// Types 2..9 map to colorBonusGiven 0..7, so each type scores once. Example: currentLevel 2
		// on the third cleared colour adds 500 + 300 = 800.
		int index = type - 2;
		if (!colorBonusGiven[index]) {
			++clearedColorCount;
			colorBonusGiven[index] = true;
			score += 250 * currentLevel + clearedColorCount * 50 * currentLevel;
			if (showMessage) {
				addMessage(labels[51], 16711680, 41, 55, 250, 16776960);
			}

			playTrack(1, 1);
		}
	}

	private static int replaceCellRange(int low, int high, int replacement) {
		int replaced = 0;

		// Scans all 144 cells and returns how many were replaced.
		for (int k = 0; k < 144; ++k) {
			if (blockValues[k] >= low && blockValues[k] <= high) {
				blockValues[k] = replacement;
				++replaced;
			}
		}

		return replaced;
	}

	private static void clearCellStack() {
		// cellStackTop is the index of the last entry, -1 when empty, hence the inclusive bound.
		for (int k = 0; k <= cellStackTop; ++k) {
			cellStack[k].column = -1;
			cellStack[k].row = -1;
		}

		cellStackTop = -1;
	}

	private static int countConnectedCells(int col, int row) {
		// Counts the group at (col, row) without marking cells. Cells already on cellStack count
		// as visited, so callers clear the stack first for a full count.
		return collectConnectedCells(col, row, 0, false);
	}

	private static boolean containsCell(int col, int row) {
		// Linear scan over the live stack entries, which serves as the visited test of the flood
		// fill.
		for (int k = 0; k <= cellStackTop; ++k) {
			if (cellStack[k].column == col && cellStack[k].row == row) {
				return true;
			}
		}

		return false;
	}

	// Flood fill over the 8x18 grid; odd rows are shifted, so their diagonal
	// neighbours lie to the left and those of even rows to the right.
	private static int collectConnectedCells(int col, int row, int found,
			boolean mark) {
		// A cell already on the stack was counted before, so the fill stops here.
		if (containsCell(col, row)) {
			return found;
		} else {
			// Types that isMatchableType refuses never join a group, not even as the start cell.
			int type = blockValues[row * 8 + col];
			if (!isMatchableType(type)) {
				return found;
			} else {
				// found is passed through the recursion and returned as the running total, so the
				// first call returns the size of the whole group.
				++found;
				++cellStackTop;
				cellStack[cellStackTop].column = col;
				cellStack[cellStackTop].row = row;
				if (mark) {
					cellMarked[row * 8 + col] = true;
				}

				if (row > 0 && blockValues[(row - 1) * 8 + col] == type) {
					found = collectConnectedCells(col, row - 1, found,
							mark);
				}

				if (row < 17 && blockValues[(row + 1) * 8 + col] == type) {
					found = collectConnectedCells(col, row + 1, found,
							mark);
				}

				if (col < 7 && blockValues[row * 8 + col + 1] == type) {
					found = collectConnectedCells(col + 1, row, found,
							mark);
				}

				if (col > 0 && blockValues[row * 8 + col - 1] == type) {
					found = collectConnectedCells(col - 1, row, found,
							mark);
				}

				if (row % 2 == 1) {
					if (row > 0 && col > 0
							&& blockValues[(row - 1) * 8 + col - 1] == type) {
						found = collectConnectedCells(col - 1, row - 1,
								found, mark);
					}

					if (row < 17 && col > 0
							&& blockValues[(row + 1) * 8 + col - 1] == type) {
						found = collectConnectedCells(col - 1, row + 1,
								found, mark);
					}
				} else {
					if (row > 0 && col < 7
							&& blockValues[(row - 1) * 8 + col + 1] == type) {
						found = collectConnectedCells(col + 1, row - 1,
								found, mark);
					}

					if (row < 17 && col < 7
							&& blockValues[(row + 1) * 8 + col + 1] == type) {
						found = collectConnectedCells(col + 1, row + 1,
								found, mark);
					}
				}

				return found;
			}
		}
	}

	private static int addToCellValues(int delta) {
		int changed = 0;

		// Adds delta to every stacked cell. With 32, colours 2..9 become 34..41, which drawGame
		// blinks and updateBlink later clears.
		for (int k = 0; k <= cellStackTop; ++k) {
			blockValues[cellStack[k].row * 8 + cellStack[k].column] = blockValues[cellStack[k].row * 8
					+ cellStack[k].column]
					+ delta;
			++changed;
		}

		return changed;
	}

	// Keeps only the groups with at least minSize cells on the cell stack.
	private static int markFittingCells(int minSize) {
		// Clears the marks and the stack first so every group is found from scratch.
		for (int k = 0; k < cellMarked.length; ++k) {
			cellMarked[k] = false;
		}

		clearCellStack();

		for (int row = 0; row <= 17; ++row) {
			for (int col = 0; col <= 7; ++col) {
				int type = blockValues[row * 8 + col];
				// Cells of groups already kept on the stack are skipped by containsCell, so each
				// group is counted once.
				if (isMatchableType(type)) {
					int size;
					// A group smaller than minSize is the top size entries of the stack, so
					// popping those drops just that group. A 2-cell group pushed at 5 and 6 resets
					// both entries and cellStackTop falls from 6 to 4.
					if ((size = collectConnectedCells(col, row, 0, true)) < minSize && size > 0) {
						for (int k = cellStackTop - size + 1; k <= cellStackTop; ++k) {
							cellStack[k].row = -1;
							cellStack[k].column = -1;
						}

						cellStackTop -= size;
					}
				}
			}
		}

		// The total number of cells in all groups that were kept.
		return cellStackTop + 1;
	}

	private static boolean isMatchableType(int type) {
		// Type 0 is an empty cell; any other type must lie in the match range and not appear in
		// excludedTypes.
		if (type == 0) {
			return false;
		} else if (type >= minMatchType && type <= maxMatchType) {
			for (int k = 0; k < excludedTypes.length; ++k) {
				if (excludedTypes[k] == type) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	private static int shiftCells(int delta, boolean countCleared) {
		int changed = 0;

		// Shifts every stacked cell by delta and returns how many were changed.
		for (int k = 0; k <= cellStackTop; ++k) {
			// The value before the shift is what is charged to removeColorGems.
			int type = blockValues[cellStack[k].row * 8 + cellStack[k].column];
			blockValues[cellStack[k].row * 8 + cellStack[k].column] = type + delta;
			if (countCleared) {
				removeColorGems(type, 1);
			}

			++changed;
		}

		return changed;
	}

	private static void removeColorGems(int type, int amount) {
		// Only types 2..9 are colours. colorGemCounts is indexed by type - 2.
		if (type >= 2 && type <= 9) {
			colorGemCounts[type - 2] -= amount;
			colorGemTotal -= amount;
			if (colorGemCounts[type - 2] <= 0) {
				colorCleared[type - 2] = true;
				boolean keepPlaying = false;
				if (blocksLeft == blocksAtStart || colorGemTotal > 0) {
					keepPlaying = true;
				}

				// This equals keepPlaying. Pending piece values naming the cleared colour are
				// redrawn only while play continues.
				if (!(keepPlaying ^ true)) {
					if (nextPiece.leftGem == type) {
						nextPiece.leftGem = pickGemColor();
					}

					if (nextPiece.rightGem == type) {
						nextPiece.rightGem = pickGemColor();
					}

					if (nextPiece.middleGem == type) {
						nextPiece.middleGem = pickGemColor();
					}
				}

				// The bonus is paid whether or not play goes on.
				awardColorClearBonus(type, true);
			}

		}
	}

	private static int pickGemColor() {
		// The loop returns at once for types above 9; for colours it repeats while the colour
		// drawn is already cleared.
		int type = 0;

		do {
			// Types above 9 have no cleared flag and are returned at once. Colour types are retried
			// until one is not yet cleared.
			if ((type = minBlockValue + nextRandom() % (maxBlockValue - minBlockValue + 1)) > 9) {
				return type;
			}
		} while (colorCleared[type - 2]);

		return type;
	}

	private static void resetPieces(boolean spawn) {
		// Both pieces start empty and flipped. With spawn set, the empty next piece moves into
		// activePiece and a fresh next piece is dealt, so one more spawn is needed before the
		// active piece has gems.
		activePiece = new ActorInfo();
		activePiece.spawnTick = 0;
		activePiece.row = 0;
		activePiece.col = 0;
		activePiece.flipped = true;
		activePiece.leftGem = 0;
		activePiece.rightGem = 0;
		activePiece.middleGem = 0;
		activePiece.fallProgress = 0;
		nextPiece = new ActorInfo();
		nextPiece.spawnTick = 0;
		nextPiece.row = 0;
		nextPiece.col = 0;
		nextPiece.flipped = true;
		nextPiece.leftGem = 0;
		nextPiece.rightGem = 0;
		nextPiece.middleGem = 0;
		if (spawn) {
			spawnNextPiece();
		}

		// Clears movement and key state so no press carries over into the new piece.
		dropping = false;
		lastRightMoveTime = 0;
		lastLeftMoveTime = 0;
		clearKeys();
		lastRightMoveTime = 0;
		lastLeftMoveTime = 0;
	}

	private static void startNewRound(boolean spawn) {
		newRoundStarted = true;
		// The level is won once something has been cleared and no colour gems are left; roundState
		// 0 lets updateGame pay the bonus and complete the level.
		if (blocksLeft != blocksAtStart && colorGemTotal <= 0) {
			levelCleared = true;
			roundState = 0;
		} else {
			// Row 1 (cells 8..15) lies above the visible well, which starts at row 2; a colour
			// there ends the game.
			int col = 0;

			while (true) {
				if (col <= 7) {
					int type;
					// A colour type in the second row (indices 8..15) starts the countdown instead
					// of spawning a piece.
					if ((type = blockValues[8 + col]) < 2 || type > 9) {
						++col;
						continue;
					}

					playTrack(5, 1);
					startGameOver();
					break;
				}

				dropping = false;
				lastRightMoveTime = 0;
				lastLeftMoveTime = 0;
				clearKeys();
				if (spawn) {
					spawnNextPiece();
					// The new piece's colour values are added to the counts that removeColorGems
					// later decrements.
					if (activePiece.leftGem >= 2 && activePiece.leftGem <= 9) {
						++colorGemCounts[activePiece.leftGem - 2];
						++colorGemTotal;
					}

					if (activePiece.rightGem >= 2 && activePiece.rightGem <= 9) {
						++colorGemCounts[activePiece.rightGem - 2];
						++colorGemTotal;
					}

					if (activePiece.middleGem >= 2 && activePiece.middleGem <= 9) {
						++colorGemCounts[activePiece.middleGem - 2];
						++colorGemTotal;
					}
				}

				roundState = 0;
				break;
			}

		}
	}

	// Checks the two rows below the piece for occupied cells; -64 marks an unused range.
	private static boolean hasLanded() {
		// Row 16 is the lowest a piece can reach, since it covers that row and the one below.
		if (activePiece.row == 16) {
			return true;
		} else {
			int lowerFrom;
			int lowerTo;
			int upperFrom;
			int upperTo;
			if (activePiece.row % 2 == 1) {
				if (activePiece.flipped) {
					lowerFrom = activePiece.col - 2 >> 1;
					lowerTo = activePiece.col + 1 >> 1;
					upperFrom = activePiece.col - 2 >> 1;
					upperTo = activePiece.col - 1 >> 1;
				} else {
					lowerFrom = activePiece.col - 1 >> 1;
					lowerTo = activePiece.col >> 1;
					upperFrom = activePiece.col - 3 >> 1;
					upperTo = activePiece.col >> 1;
				}

				if (lowerFrom < 0 && lowerFrom != -64) {
					lowerFrom = 0;
				}

				if (upperFrom < 0 && upperFrom != -64) {
					upperFrom = 0;
				}

				// Odd rows have cells 0..7 and even rows 0..6, so each tested row's upper bound
				// depends on its parity.
				if (lowerTo > 7) {
					lowerTo = 7;
				}

				if (upperTo > 6) {
					upperTo = 6;
				}
			} else {
				if (activePiece.flipped) {
					// Even row, flipped, col 8: row + 2 is tested over cells 2..4 and row + 1 over
					// cells 3..4.
					lowerFrom = activePiece.col - 3 >> 1;
					lowerTo = activePiece.col >> 1;
					upperFrom = activePiece.col - 1 >> 1;
					upperTo = activePiece.col >> 1;
				} else {
					lowerFrom = activePiece.col - 2 >> 1;
					lowerTo = activePiece.col - 1 >> 1;
					upperFrom = activePiece.col - 2 >> 1;
					upperTo = activePiece.col + 1 >> 1;
				}

				if (lowerFrom < 0 && lowerFrom != -64) {
					lowerFrom = 0;
				}

				if (upperFrom < 0 && upperFrom != -64) {
					upperFrom = 0;
				}

				// On an even row the row two below is even too, with cells up to 6, and the row
				// one below is odd, with cells up to 7.
				if (lowerTo > 6) {
					lowerTo = 6;
				}

				if (upperTo > 7) {
					upperTo = 7;
				}
			}

			if (activePiece.row + 2 >= 2 && lowerFrom != -64 && lowerTo != -64) {
				for (int k = lowerFrom; k <= lowerTo; ++k) {
					if (blockValues[(activePiece.row + 2) * 8 + k] != 0) {
						return true;
					}
				}
			}

			if (activePiece.row + 1 >= 2 && upperFrom != -64 && upperTo != -64) {
				for (int k = upperFrom; k <= upperTo; ++k) {
					if (blockValues[(activePiece.row + 1) * 8 + k] != 0) {
						return true;
					}
				}

				return false;
			} else {
				return false;
			}
		}
	}

	private static void updateFall() {
		// fallDuration is the time for 18 rows. The piece advances at most one row per call even if
		// rows is further ahead. Example: fallDuration 18000 and elapsed 2500 give rows 2 and
		// fallProgress 2500 % 2000 = 500.
		int rows = 18 * (currentTime - activePiece.spawnTick) / fallDuration;
		if (rows > activePiece.row) {
			// Landing is only tested when the clock says a new row is due, so a piece resting on
			// something stays until its time runs out.
			if (hasLanded()) {
				playTrack(7, 1);
				activePiece.fallProgress = 0;
				startTripleRoll();
				return;
			}

			++activePiece.row;
		}

		if (rows == 0) {
			activePiece.fallProgress = 1000;
		} else {
			activePiece.fallProgress = 18000 * (currentTime - activePiece.spawnTick)
					/ fallDuration % (1000 * rows);
		}

	}

// Sound and music playback, font and text drawing, clipping, frame timing, option and record-store
// storage, resource loading and key input.

	private static void setDrawColor(int color) {
		// Cuts each channel to its top four bits and repeats them in the low four, so 0x12ab34
		// becomes 0x11aa33 and 0xff4411 stays as it is.
		int shade;
		int blended = (shade = color & 0xf0f0f0) + (shade >> 4);
		graphics.setColor(blended);
	}

	private static int anchorOffsetX(int anchor, int size) {
		// The offset returned moves an anchored point back to the left edge.
		if ((anchor & Graphics.HCENTER) != 0) {
			return size >> 1;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return size;
		}
		return 0;
	}

	private static int anchorOffsetY(int anchor, int size) {
		// The same for the vertical anchor: VCENTER gives half the size, BOTTOM the full size, and
		// TOP or BASELINE 0.
		if ((anchor & Graphics.VCENTER) != 0) {
			return size >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return size;
		}
		return 0;
	}

	// Bit 512 adds a drop shadow, bit 1024 an outline, both in outlineColor.
	private static void drawText(int style, String text, int x, int y, int anchor) {
		// Only the low seven bits select the font; 512 and 1024 are effect bits.
		setFontStyle(graphics, style & 127);
		int color = graphics.getColor();
		graphics.setColor(outlineColor);
		if ((style & 512) != 0) {
			graphics.drawString(text, x - 1, y + 1, anchor);
		}
		if ((style & 1024) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		// The text itself is drawn last, in the colour the caller set, over the shadow or outline.
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static int measureText(int style, String text) {
		// Width of text in the font fontFor picks for the style.
		return fontFor(style).stringWidth(text);
	}

	private static Font fontFor(int style) {
		// Maps the low seven bits of a style to a font; any style other than 0, 1, 2 and 16 gives
		// null.
		switch (style & 127) {
		case 0:
			return boldFont;
		case 1:
			return boldMediumFont;
		case 2:
			return largeFont;
		case 16:
			return smallFont;
		}
		return null;
	}

	// Skips setFont when the same graphics and style were already set during this frame.
	private static void setFontStyle(Graphics g, int style) {
		int index = style & 127;
		// frameNumber advances once per frame and paint resets cachedFontStyle, so the first call
		// in each paint always sets the font.
		if (cachedGraphics == g && cachedFontStamp == frameNumber && cachedFontStyle == index) {
			return;
		}
		cachedGraphics = g;
		cachedFontStamp = frameNumber;
		cachedFontStyle = index;
		g.setFont(fontFor(index));
	}

	private static int getFontHeight(int style) {
		// Line heights for the same styles; any other style gives -1.
		switch (style & 127) {
		case 0:
			return boldFont.getHeight();
		case 1:
			return boldMediumFont.getHeight();
		case 2:
			return largeFont.getHeight();
		case 16:
			return smallFont.getHeight();
		}
		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h) {
		// Stores the clip so later code can read it, then applies it to graphics.
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		// Fills from the smaller x up to, but not including, the larger one.
		if (x2 < x1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
		}
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void drawVLine(int x, int y1, int y2) {
		// Fills from the smaller y up to, but not including, the larger one.
		if (y2 < y1) {
			int swap = y1;
			y1 = y2;
			y2 = swap;
		}
		graphics.fillRect(x, y1, 1, y2 - y1);
	}

	private static void startFrameTimer() {
		// Makes now the zero of all clocks, then resets the counters.
		clockStart = (int) System.currentTimeMillis();
		elapsedMs = 0;
		clockMillis = 0;
		lastTime = 0;
		resetFrameCounters();
	}

	private static void resetFrameCounters() {
		// Restarts currentTime and the frame counters, and resyncs elapsedMs to the real clock so
		// the first frame's step is small.
		frameNumber = 0;
		clockSampleCount = 0;
		frameStep = 0;
		currentTime = 0;
		clockPaused = false;
		elapsedMs = (int) System.currentTimeMillis() - clockStart;
		for (int slot = 0; slot < 4; slot++) {
			clockSamples[slot] = 0;
		}
		lastLightRefresh = 0L;
		blinkPhase = true;
		lastBlinkTime = 0;
	}

	// Smooths the frame time over the last four frames and toggles the blink state every 300 ms.
	private static void updateFrameTimer() {
		frameNumber++;
		lastTime = elapsedMs;
		clockMillis = (int) System.currentTimeMillis() - clockStart;
		// delta is the raw clock minus last frame's smoothed time. A jump of more than a second,
		// as after sleeping while hidden, sets frameStep to 10.
		int delta = clockMillis - lastTime;
		for (int slot = 0; slot < 3; slot++) {
			clockSamples[slot] = clockSamples[slot + 1];
		}
		clockSamples[3] = clockMillis;
		if (clockSampleCount < 4) {
			clockSampleCount++;
		}
		// clockSamples holds the last four clock readings and clockSampleCount counts up to 4, so
		// the divisor is never zero. With readings 0, 40, 80, 120 and clockSampleCount 4 this gives
		// (120 - 0) / 4 = 30. On the first frame it gives 0.
		averageFrame = (clockMillis - clockSamples[4 - clockSampleCount]) / clockSampleCount;
		frameStep = elapsedMs;
		// elapsedMs advances by the average frame, then closes a quarter of the gap to the real
		// clock. With elapsedMs 1000, averageFrame 30 and clockMillis 1050 this gives 1030 + 5 =
		// 1035, and frameStep is 35.
		elapsedMs += averageFrame;
		elapsedMs += clockMillis - elapsedMs >> 2;
		frameStep = elapsedMs - frameStep;
		if (delta < -1000 || delta > 1000) {
			frameStep = 10;
		}
		if (frameStep < 0) {
			frameStep = 0;
		}
		// currentTime only advances while gameScreenActive is set and clockPaused is clear.
		if (gameScreenActive && !clockPaused) {
			currentTime += frameStep;
		}
		if (elapsedMs - lastBlinkTime > 300) {
			blinkPhase = !blinkPhase;
			lastBlinkTime = elapsedMs;
		}
	}

	private static void loadOptions() {
		// A missing store gives null from readRecord and falls through to the defaults below.
		settings = readRecord("ropt");
		// Anything other than a 4-byte record falls back to defaults with bytes 0 and 1 on. Byte 0
		// gates music in playTrack and byte 1 gates the backlight in updateLights.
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

	private static void loadResources() {
		try {
			// Resource i holds 9 track kinds, 247 shorts for resourceShorts and 272 ints for
			// resourceOffsets, read in that order.
			openResource("i", 0L);
			trackKinds = new byte[9];
			readFully(0, 9, trackKinds);
			resourceShorts = new short[247];
			for (int index = 0; index < 247; index++) {
				resourceShorts[index] = resourceStream.readShort();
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
		// Priority: the loading screen or box first, then text entry, then the menus, then the
		// game.
		if (paintingLoading) {
			if (loadingBoxPending) {
				String text = labels[31];
				// One to three dots, cycling with each box paint.
				for (int dotIndex = 0; dotIndex < 1 + loadingDots % 3; dotIndex++) {
					text = new StringBuffer().append(text).append('.').toString();
				}
				loadingDots++;
				int rawWidth;
				// The box fits the label with three dots plus a quarter of that width, so its size
				// stays the same while the dots change.
				int boxWidth = (rawWidth = measureText(512, new StringBuffer().append(labels[31]).append("...").toString()))
						+ (rawWidth >> 2);
				int height = boldFont.getHeight();
				// The box is two lines tall and centred on y 64; a copy 1 px left and 2 px down is
				// drawn first as its shadow.
				int boxY = 64 - (height >> 1) - height;
				graphics.setColor(0);
				graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
				graphics.setColor(14483456);
				graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				graphics.setColor(16763904);
				graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
				graphics.setColor(16763904);
				drawText(512, text, 64
						- (measureText(512, new StringBuffer().append(labels[31]).append("...").toString()) >> 1),
						64, 36);
				loadingBoxPending = false;
				return;
			}
			drawLoading();
			return;
		}
		if (inputActive) {
			drawTextEntry();
			return;
		}
		if (!gameScreenActive) {
			paintScreen();
			return;
		}
		drawGame();
	}

	private static void tick(int channel, int amount) {
		// Called between loading steps. It advances the clock and lets updateLoading paint, but
		// only once initApp has loaded the first strings.
		if (!appInitialized) {
			return;
		}
		updateFrameTimer();
		updateLoading();
		needsRedraw = true;
	}

	private static void showLoadingBox() {
		// Asks for the small box and blocks until a paint has drawn it.
		loadingBoxPending = true;
		waitForPaint();
	}

	/**
	 * Called when the canvas is hidden: the intro is skipped, music stops, a running game switches
	 * to the pause menu, and the loops sleep while hidden is set.
	 */
	public final void hideNotify() {
		if (introActive && !confirmOpen) {
			// keyPressed adds 20 again, so this queues key code resourceShorts[4].
			instance.keyPressed(resourceShorts[4] - 20);
		}
		needsRedraw = true;
		stopMusic();
		if (gameScreenActive) {
			openPauseMenu();
		}
		hidden = true;
	}

	public final void showNotify() {
		// Drops keys pressed while hidden and forces a full repaint on the next pass.
		clearKeys();
		needsRedraw = true;
		paintPending = true;
		if (introActive && !confirmOpen) {
			instance.keyPressed(resourceShorts[4] - 20);
		}
		hidden = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			// Only record 1 is used. If the store or record is missing, null is returned and the
			// store is still closed if it opened.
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
			// Creates the store when missing. The first write adds record 1 and later writes
			// replace it.
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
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
			// Failures such as a missing store are ignored.
			RecordStore.deleteRecordStore(name);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void closeResourceStream() {
		// Closing errors are ignored and the field is cleared either way, so a later openResource
		// starts fresh.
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
			// tick comes first, so the loading screen can repaint before each resource opens.
			tick(4, (int) offset);
			closeResourceStream();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream(new StringBuffer("/").append(name).toString()));
			// skip may skip fewer bytes than asked, so the loop repeats until offset reaches 0.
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
		// read may return fewer bytes than asked, so the loop repeats until length bytes have
		// arrived.
		for (; length > 0; length -= count) {
			count = resourceStream.read(buffer, offset, length);
			offset += count;
		}
	}

	private static void skipBytes(long count) throws IOException {
		for (; count > 0L; count -= resourceStream.skip(count)) {
		}
	}

	private static byte[] loadByteBlock(int id, int offset, int length, byte[] buffer) {
		// Reads length bytes from resource b followed by id at offset, reusing buffer when it is
		// large enough.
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
		// Reads length / 4 big-endian ints from resource b followed by id at offset, reusing ints
		// when it is large enough.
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
		// Backlight at 100 while running and settings[1] are both set, otherwise 0; errors from
		// the device call are ignored.
		if (running && settings[1] != 0) {
			lit = 1;
		}
		try {
			DeviceControl.setLights(0, lit != 0 ? 100 : 0);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void clearStrings(int group) {
		// Frees the labels of one group so loadStrings reads them again when next needed.
		for (int index = resourceShorts[33 + group]; index < resourceShorts[33 + (group + 1)]; index++) {
			labels[index] = null;
		}
	}

	private static void loadStrings(int group) {
		// A group spans labels resourceShorts[33+group] up to, but not including,
		// resourceShorts[34+group]. A non-null first label means the group is already loaded.
		if (labels[resourceShorts[33 + group]] != null) {
			return;
		}
		try {
			// resourceOffsets[group] is the group's byte offset in resource l, where the strings
			// are stored in readUTF form one after another.
			openResource("l", resourceOffsets[group]);
			for (int index = resourceShorts[33 + group]; index < resourceShorts[33 + (group + 1)]; index++) {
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
		// Only the first %index is replaced, and the token is taken as two characters, so index
		// must be a single digit. ("Level %1", "5", 1) gives "Level 5".
		if ((indexOf = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
			return text;
		}
		return new StringBuffer().append(text.substring(0, indexOf)).append(value)
				.append(text.substring(indexOf + 2, text.length())).toString();
	}

	private static String replacePlaceholders(String text, String[] values) {
		// values[i] fills %(i + 1), so values[0] goes into %1.
		for (int i = 0; i < values.length; i++) {
			text = replacePlaceholder(text, values[i], i + 1);
		}
		return text;
	}

	private static void clearKeys() {
		// Drops every queued event and forgets all held keys.
		queuedKeyCount = 0;
		for (int index = 0; index < 80; index++) {
			heldKeys[index] = false;
		}
	}

	// Key events are queued here and handled later by processKeys.
	public final void keyPressed(int code) {
		// The time and the notify wake the run loop from its idle wait in the menus.
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (keyLock) {
			keyLock.notifyAll();
		}
		int high = 0;
		// Only raw codes -20..59 are kept. Adding 20 maps them to 0..79, which are the indexes
		// into heldKeys.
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
		keyEventSeen = true;
		// With 19 events queued, the queue and the held keys are dropped before the new event is
		// added, so at most 19 of the 20 slots are used.
		if (queuedKeyCount >= 19) {
			clearKeys();
		}
		code += 20;
		keyQueue[queuedKeyCount] = code;
		queuedPress[queuedKeyCount] = true;
		queuedKeyCount++;
	}

	public final void keyReleased(int code) {
		// Queued like a press but marked as a release; releases do not wake the idle wait.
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
		keyEventSeen = true;
		if (queuedKeyCount >= 19) {
			clearKeys();
		}
		code += 20;
		keyQueue[queuedKeyCount] = code;
		queuedPress[queuedKeyCount] = false;
		queuedKeyCount++;
	}

	private static void processKeys() {
		// Runs on the loop thread. Presses go to text entry, the menus or the game; a release only
		// counts when the key was held, and only the game handles releases.
		for (int i = 0; i < queuedKeyCount; i++) {
			int key = keyQueue[i];
			if (queuedPress[i]) {
				heldKeys[key] = true;
				if (inputActive) {
					handleInputKey(key);
				} else if (!gameScreenActive) {
					handleKeyInput(key);
				} else {
					handleInput(key);
				}
			} else if (heldKeys[key]) {
				heldKeys[key] = false;
				if (gameScreenActive) {
					handleKeyRelease(key);
				}
			}
		}
		queuedKeyCount = 0;
	}

	// Codes of 65536 and above hold a count in the high half and an index into resourceShorts in
	// the low half.
	private static boolean isKeyDown(int code) {
		if (code < 65536) {
			return heldKeys[code];
		}
		for (int i = 0; i < code >> 16; i++) {
			// The mask keeps the low 16 bits. A code of 0x30010 tests the keys listed in
			// resourceShorts[16..18].
			if (heldKeys[resourceShorts[(code & (char) -1) + i]]) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesKey(int key, int code) {
		// Plain codes compare directly. Packed codes match any code in their list: 131072
		// (0x20000) matches resourceShorts[0] or resourceShorts[1].
		if (code < 65536) {
			boolean matched = false;
			if (key == code) {
				matched = true;
			}
			return matched;
		}
		for (int i = 0; i < code >> 16; i++) {
			if (resourceShorts[(code & (char) -1) + i] == key) {
				return true;
			}
		}
		return false;
	}

	private static int keyToDigit(int key) {
		int index;
		// Queued codes are raw codes plus 20, so 68..77 are the MIDP number keys 48..57 and give
		// digits 0..9.
		if ((index = key - 68) >= 0 && index <= 9) {
			return index;
		}
		return -1;
	}

	private void requestPaint() {
		// serviceRepaints asks for the paint to run before it returns; callers still poll
		// paintDone.
		paintDone = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// Clearing the cached style makes the first text of each paint set its font. Paints not
		// requested through requestPaint draw nothing.
		cachedFontStyle = -1;
		if (!paintRequested) {
			return;
		}
		paintRequested = false;
		DirectUtils.getDirectGraphics(g);
		graphics = g;
		renderScreen();
		paintDone = true;
	}

	private static void waitForPaint() {
		// If a paint is already pending, this returns at once rather than waiting on it. Otherwise
		// it blocks until paint has run renderScreen with paintingLoading set.
		if (!paintDone) {
			return;
		}
		paintPending = false;
		paintingLoading = true;
		instance.requestPaint();
		do {
			try {
				Thread.yield();
			} catch (Exception ex) {
			}
		} while (!paintDone);
		paintingLoading = false;
		needsRedraw = true;
		System.gc();
	}

	private static void initApp() {
		// Runs once. appInitialized is set only after loadStrings(1), so tick stays inert while
		// that load runs, and startFrameTimer comes first so later ticks have a time base.
		if (appInitialized) {
			return;
		}
		startFrameTimer();
		loadOptions();
		timeZoneOffset = -1;
		loadStrings(1);
		appInitialized = true;
		loadTileGroup(0);
		loadSoundGroup(0);
		assetsReady = true;
		resetMenuState();
		measureFont();
	}

	private static void playTrack(int trackIndex, int loops) {
		// Plays only while music is on in settings[0] and the track's kind is not 0; any current
		// music and effect stop first.
		byte kind = trackKinds[trackIndex];
		if (settings[0] != 0 && kind != 0) {
			stopMusic();
			try {
				// Durations in ms indexed by light level, read below through the light value.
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
				int[] lights;
				// Light 1 is set to the track's level; lightsDeadline notes when that level runs
				// out.
				int light = (lights = new int[] { 54, 57, 59, 28, 47, 51, 3, 49, 46, 50, 4, 6, 34, 26, 23, 30, 52, 31 })[trackIndex
						% lights.length];
				// Each value in lights is also an index into delays. Track 2 gives level 59 and a
				// deadline 8000 ms away, while track 0 gives level 54, whose delay is 0.
				DeviceControl.setLights(1, light);
				lightsDeadline = System.currentTimeMillis() + delays[light];
			} catch (Exception ex) {
			}
			// The MIDI or Sound slot of the track.
			short sound = resourceShorts[103 + trackIndex];
			// Kind 1 goes through the player and is tracked in currentTrack. Kind 2 is a
			// Sound and stops the previous one first.
			if (kind == 1) {
				playMidiTrack(sound, loops);
				currentTrack = trackIndex;
			}
			if (kind == 2) {
				if (currentSfx != -1) {
					stopTrack(currentSfx);
				}
				try {
					sounds[sound].play(loops);
				} catch (Exception ex) {
				}
				currentSfx = trackIndex;
			}
			return;
		}
	}

	private static void stopTrack(int trackIndex) {
		try {
			// Light 1 goes back to level 1 and the pending deadline is cancelled.
			DeviceControl.setLights(1, 1);
			lightsDeadline = -1;
		} catch (Exception ex) {
		}
		short sound = resourceShorts[103 + trackIndex];
		byte kind;
		// Kinds 1, 3 and 4 stop the music player.
		if ((kind = trackKinds[trackIndex]) == 1 || kind == 4 || kind == 3) {
			stopMusic();
		}
		// A kind-2 sound only stops when it is the current effect.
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

	private static void stopGroupSounds(int index) {
		// Only loaded groups can have a sound playing.
		if (soundGroupLoaded[index]) {
			short start = resourceShorts[101 + index];
			short length = resourceShorts[99 + index];
			// Stops music and effects when the current music or effect lies in [start, start +
			// length), before the group's sounds are dropped. For start 5 and length 3, that is 5, 6
			// or 7.
			if (start <= currentTrack && start + length > currentTrack
					|| start <= currentSfx && start + length > currentSfx) {
				stopMusic();
			}
		}
	}

	private static void stopMusic() {
		// The current effect stops too, so sound off, pause and exit silence both.
		if (soundReady && currentSfx != -1) {
			stopTrack(currentSfx);
		}
		// Requires both a playing index and the soundReady flag. Afterwards player is null and
		// the index is -1.
		if (currentTrack != -1 && soundReady) {
			try {
				player.stop();
				player.close();
			} catch (Exception ex) {
			}
			player = null;
			currentTrack = -1;
		}
	}

   public final void run() {
      // The paint done flag starts true so waitForPaint can paint during loading.
      appInitialized = false;
      loadedScoreTable = -1;
      paintDone = true;
      // resourceShorts and resourceOffsets must be loaded before initApp, which indexes them.
      loadResources();
      initApp();
      gameStarted = false;
      gameScreenActive = false;
      paintingLoading = false;
      paintPending = false;
      needsRedraw = true;
      inputActive = false;
      loadingBoxPending = false;
      hidden = false;
      // Builds the first menu stack, which is the intro after resetMenuState.
      updateMenuView();
      clearKeys();

      while(gameThread != null) {
         menuPainted = false;
         // while hidden only nap; the idle flag is left as it is until the next full pass
         while (hidden) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (gameThread == null) {
               return;
            }
         }

         updateFrameTimer();
         // Puts light 1 back once the deadline set by playTrack has passed.
         if (lightsDeadline >= 0L && lightsDeadline < System.currentTimeMillis()) {
            DeviceControl.setLights(1, 1);
            lightsDeadline = -1L;
         }

         // Refreshes the backlight every 3 s of clockMillis.
         if (clockMillis - lastLightRefresh >= 3000L) {
            updateLights();
            lastLightRefresh = clockMillis;
         }

         processKeys();
         if (gameThread == null) {
            break;
         }

         // During text entry the loop only paints; editText runs its own loop on this thread.
         if (inputActive) {
            needsRedraw = false;
            paintPending = true;
         } else if (gameScreenActive) {
            // updateGame returning false means the game ended or was left: its assets are freed,
            // the clocks restart and the menus are rebuilt.
            if (!updateGame()) {
               if (gameThread == null) {
                  break;
               }

               releaseGame();
               resetFrameCounters();
               gameStarted = false;
               gameScreenActive = false;
               needsRedraw = true;
               paintPending = false;
               updateMenuView();
               clearKeys();
            }
         } else if (!updateMenus()) {
            if (gameThread == null) {
               break;
            }

            paintPending = false;
            needsRedraw = true;
            gameScreenActive = true;
            // The first exit starts a new game. If gameStarted is already set, the game resumes and
            // re-lays out its pending dialog text.
            if (!gameStarted) {
               unloadMenuTexts();
               resetFrameCounters();
               gameStarted = true;
               initGame();
            } else if (layoutSource != null) {
               layoutText(layoutFont, layoutSource, layoutWidth, layoutHeight, false);
            }

            clearKeys();
         }

         if (gameThread == null) {
            break;
         }

         if (paintPending) {
            // Waits until the paint is done and a whole yield passed with no key event.
            instance.requestPaint();

            // keyEventSeen is cleared before each yield, so the wait ends only after a yield in
            // which it stayed false while paintDone is true.
            do {
               keyEventSeen = false;

               try {
                  Thread.yield();
               } catch (Exception e) {
               }
            } while (!paintDone || keyEventSeen);

            paintPending = false;
         } else {
            if (gameThread == null) {
               break;
            }

            try {
               Thread.yield();
            } catch (Exception e) {
            }
         }

         // menuPainted is cleared at the top of every pass and set only by a menu paint. The
         // thread blocks for up to 10 s only when a menu was painted and no key came for 10 s.
         boolean idleInMenu = !gameScreenActive & menuPainted;
         boolean keysTimedOut = false;
         if (lastKeyTime + 10000 < (int)System.currentTimeMillis()) {
            keysTimedOut = true;
         }

         if (idleInMenu & keysTimedOut) {
            synchronized(keyLock) {
               try {
                  keyLock.wait(10000L);
               } catch (Exception e) {
                  lastKeyTime = (int)System.currentTimeMillis();
               }
            }
         }
      }

   }

   public static void stopGameLoop() {
      // Clearing gameThread makes run and editText return at their next check; music stops and the
      // options are saved.
      gameThread = null;
      stopMusic();
      saveOptions();
   }

   private static void shutdownEngine() {
      // Quits through the MIDlet.
      gameApp.quit();
   }

   private static void openPauseMenu() {
      // Switches the loop back to the menus. gameStarted stays set, so updateMenuView shows the
      // in-game menu and leaving it resumes the game.
      stopMusic();
      gameScreenActive = false;
      needsRedraw = true;
      updateMenuView();
   }

   // menu items are stored as four shorts each, starting at offset 171
   private static void setMenuItem(int item, int type, int value) {
      // Sets the first two of an item's four shorts, type and value. The other two are the state
      // (0 selectable, 1 greyed, 2 hidden) and the label index.
      resourceShorts[171 + item * 4] = (short)type;
      resourceShorts[171 + (item * 4 + 1)] = (short)value;
   }

   private static void resetMenuState() {
      // Starts over at the intro with no title, no pending menus and no confirmation open.
      introActive = true;
      introStarted = false;
      saveStateInitialized = false;
      titleLabel = -1;
      pendingMenu = -1;
      pendingGameMenu = -1;
      confirmOpen = false;
   }

   private static void setPendingMenu(int menu) {
      pendingMenu = menu;
   }

   private static void updateMenuView() {
      // Rebuilds the menu stack for the current situation: the intro, the in-game menu, or the
      // main menu with any pending menu on top.
      if (introActive) {
         loadTileGroup(1);
         loadStrings(2);
         // Music is off during the intro; confirming item 9 turns it back on through runAction.
         settings[0] = 0;
         // If item 9 needs confirmation, this opens its confirmation page.
         prepareItem(9);
      } else {
         // Rows of style 512 that fit between the title area (12 px plus a style-1 line) and the
         // soft-key line at the bottom of 127 px.
         listRows = (127 - getFontHeight(0) - (12 + getFontHeight(1))) / getFontHeight(512);
         leaveMenus = false;
         // Empties the stack before the pushes below.
         clearMenuIndex();
         if (gameStarted) {
            // pendingGameMenu and pendingMenu are one-shot overrides, reset to -1 once pushed.
            if (pendingGameMenu != -1) {
               pushMenu(pendingGameMenu);
               pendingGameMenu = -1;
            } else {
               pushMenu(3);
            }

            stopMusic();
         } else {
            loadStrings(0);
            if (!saveStateInitialized) {
               initSaveState();
               saveStateInitialized = true;
            }

            pushMenu(1);
            if (pendingMenu != -1) {
               pushMenu(pendingMenu);
               pendingMenu = -1;
            }
         }
      }

   }

   private static void unloadMenuTexts() {
      // Frees the main-menu strings and the confirmation text when a game starts.
      clearStrings(0);
      confirmText = null;
   }

   private static boolean updateMenus() {
      // Returns false once leaveMenus is set; otherwise it keeps the menu on screen and asks for a
      // paint.
      if (introActive) {
         if (!introStarted && !confirmOpen) {
            startIntro();
            introStarted = true;
         }

         paintPending = true;
         return true;
      } else if (leaveMenus) {
         return false;
      } else {
         // Scrolls the window so the cursor stays within firstVisibleItem to firstVisibleItem +
         // listRows - 1.
         while(firstVisibleItem > cursor) {
            --firstVisibleItem;
         }

         while(firstVisibleItem + listRows <= cursor) {
            ++firstVisibleItem;
         }

         if (menuKind == 0) {
            getFontHeight(1);
            getFontHeight(512);
         }

         paintPending = true;
         return true;
      }
   }

   // returns false when the item first needs a confirmation dialog
   private static boolean prepareItem(int item) {
      // For action and command items, a value of 1 means a confirmation is shown first.
      // confirmOpen marks the open confirmation, and confirmItem remembers the item.
      short needsConfirm = resourceShorts[171 + (item * 4 + 1)];
      // The confirmation uses confirmationText, or labels[16] with the item's label as %1 when
      // that gives null. It is laid out for the text area, and the item's action waits until item
      // 14 runs it.
      if (!confirmOpen && needsConfirm == 1) {
         confirmOpen = true;
         confirmItem = item;
         confirmText = confirmationText(item);
         if (confirmText == null) {
            confirmText = replacePlaceholder(labels[16], labels[resourceShorts[171 + (item * 4 + 3)]], 1);
         }

         layoutText(512, confirmText, 120, 127 - getFontHeight(0) - (12 + getFontHeight(1)), false);
         confirmPage = 0;
         return false;
      } else {
         return true;
      }
   }

   private static void activateItem(int item, int action) {
      // Item type: 1 opens menu value, 4 toggles setting byte value, 2 runs an action and 3 a
      // command, both after any confirmation.
      short type = resourceShorts[171 + item * 4];
      short value = resourceShorts[171 + (item * 4 + 1)];
      if (type == 1 && action == 1) {
         pushMenu(value);
      }

      if (type == 4 && action == 1) {
         // Toggles between 0 and 1 and saves at once; music and backlight changes take effect
         // straight away.
         settings[value] = (byte)(1 - settings[value]);
         saveOptions();
         if (value == 0) {
            stopMusic();
         }

         if (value == 1) {
            updateLights();
         }
      }

      if (type == 2 && action == 1 && prepareItem(item)) {
         runAction(item);
      }

      if (type == 3 && action == 1 && prepareItem(item)) {
         handleCommand(item);
      }

   }

   private static void runAction(int item) {
      // Built-in actions keyed by item number; an item can match more than one test, so each is
      // checked.
      if (item == 11) {
         leaveMenus = true;
      }

      if (item == 5) {
         shutdownEngine();
      }

      if (item == 13) {
         popMenu();
      }

      if (item == 14) {
         // confirmOpen is still true here, so prepareItem lets the saved item run instead of
         // asking again. It is cleared only afterwards.
         activateItem(confirmItem, 1);
         confirmOpen = false;
      }

      if (item == 15) {
         confirmOpen = false;
      }

      if (item == 7) {
         resetHighScores();
      }

      if (item == 9) {
         settings[0] = 1;
      }

   }

   private static void handleKeyInput(int key) {
      if (confirmOpen) {
         // While a confirmation is open, one key runs item 14 (confirm) and another runs item 15
         // (cancel). The others page confirmPage between 0 and pageCount - 1.
         if (matchesKey(key, 262148)) {
            activateItem(14, 1);
         }

         if (matchesKey(key, 13)) {
            activateItem(15, 1);
         }

         if (matchesKey(key, 131072)) {
            --confirmPage;
            if (confirmPage < 0) {
               confirmPage = 0;
            }
         }

         if (matchesKey(key, 131074)) {
            ++confirmPage;
            if (confirmPage >= pageCount - 1) {
               confirmPage = pageCount - 1;
            }
         }

      } else if (introActive) {
         // requestLoadingRedraw returns false, so once the intro has started any key ends it and
         // loads the main menu.
         if (introStarted && !requestLoadingRedraw()) {
            introActive = false;
            unloadTiles(1);
            clearStrings(2);
            updateMenuView();
            clearKeys();
         }

      } else {
         int selected;
         int step;
         switch (menuKind) {
            case 0:
               step = 0;
               if (matchesKey(key, 131072)) {
                  step = -1;
               }

               if (matchesKey(key, 131074)) {
                  step = 1;
               }

               // move on, wrapping around, until an enabled item is reached
               while(step != 0) {
                  blinkPhase = true;
                  lastBlinkTime = elapsedMs;
                  cursor += step;
                  if (cursor < 0) {
                     cursor = menuItemCount - 1;
                  }

                  if (cursor >= menuItemCount) {
                     cursor = 0;
                  }

                  // menuItemIds holds the visible item numbers, and cursor indexes into it.
                  if (resourceShorts[171 + (menuItemIds[cursor] * 4 + 2)] == 0) {
                     step = 0;
                  }
               }

               selected = menuItemIds[cursor];
               // Three key lists activate the item with actions 1, 2 and 3; activateItem only acts
               // on action 1.
               if (matchesKey(key, 262148) || matchesKey(key, 131087) || matchesKey(key, 131089)) {
                  byte action = 1;
                  if (matchesKey(key, 262148)) {
                     action = 1;
                  } else if (matchesKey(key, 131087)) {
                     action = 2;
                  } else if (matchesKey(key, 131089)) {
                     action = 3;
                  }

                  activateItem(selected, action);
               }
               break;
            case 1:
               if (matchesKey(key, 131074)) {
                  ++textScroll;
               }

               if (matchesKey(key, 131072)) {
                  --textScroll;
               }

               if (textScroll > maxScroll) {
                  textScroll = maxScroll;
               }

               if (textScroll < 0) {
                  textScroll = 0;
               }
               break;
            case 2:
               handleMenuScreenKey(key, menuStack[menuDepth]);
               if (matchesKey(key, 131072) || matchesKey(key, 131074)) {
                  blinkPhase = true;
                  lastBlinkTime = elapsedMs;
               }

               return;
         }

         // The back key pops a submenu, or at the root resumes the game (item 11) or quits (item
         // 5).
         if (matchesKey(key, 13)) {
            if (menuDepth == 0) {
               if (gameStarted) {
                  activateItem(11, 1);
               } else {
                  activateItem(5, 1);
               }
            } else {
               activateItem(13, 1);
            }

         }
      }
   }

   private static void clearMenuIndex() {
      // Marks the menu stack empty so the next pushMenu starts at level 0.
      menuDepth = -1;
   }

   /**
    * resourceShorts[161 + menu] gives an offset into the menu table at 112. A menu record holds
    * kind, title label, then either an item count and items (kind 0) or a text source and index
    * (kind 1).
    */
   private static void loadMenuItems() {
      int menu = menuStack[menuDepth];
      short offset = resourceShorts[161 + menu];
      menuKind = resourceShorts[112 + offset];
      titleLabel = resourceShorts[112 + (offset + 1)];
      int index = 0;
      menuItemCount = 0;
      firstVisibleItem = 0;
      if (menuKind == 0) {
         for(index = 3; index < resourceShorts[112 + (offset + 2)] + 3; ++index) {
            short item;
            // Empty slots (-1) and hidden items are skipped. menuItemIds has eight entries, so a
            // list shows at most eight items.
            if ((item = resourceShorts[112 + (offset + index)]) != -1 && resourceShorts[171 + (item * 4 + 2)] != 2) {
               menuItemIds[menuItemCount] = item;
               ++menuItemCount;
            }
         }

      } else if (menuKind == 1) {
         String text = "";
         short source = resourceShorts[112 + (offset + 2)];
         index = resourceShorts[112 + (offset + 3)];
         switch (source) {
            case 1:
               text = labels[index];
               if (menu == 4) {
                  text = new StringBuffer().append(text).append("\n\n").append(labels[2]).toString();
               }
               break;
            case 2:
               if (index < 256) {
                  text = highScoreText(index);
               }
               break;
            case 3:
               if (index < 256) {
                  text = emptyLabel();
               }
         }

         layoutText(512, text, 120, 127 - getFontHeight(0) - (12 + getFontHeight(1)), false);
         textScroll = 0;
         // A text page counts as one entry, so menuItemCount is 1.
         ++menuItemCount;
      } else if (menuKind == 2) {
         initMenuScreen(menu);
      }

   }

   /**
    * menuStack is the stack of menu ids and savedCursors the cursor saved for each level. menuDepth
    * is the top index, with -1 meaning empty, and there is room for five levels.
    */
   private static void pushMenu(int menu) {
      // The outgoing menu's cursor is saved so popMenu can restore it.
      if (menuDepth >= 0) {
         savedCursors[menuDepth] = cursor;
      }

      ++menuDepth;
      menuStack[menuDepth] = menu;
      cursor = 0;
      loadMenuItems();
   }

   private static void popMenu() {
      // Returns to the previous menu with its saved cursor; it expects menuDepth to be above 0.
      --menuDepth;
      cursor = savedCursors[menuDepth];
      loadMenuItems();
   }

   private static void drawScrollArrows(boolean up, boolean down) {
      if (!loadingBoxPending) {
         // The arrows sit on the soft-key line, centred at x 65, one above and one below y.
         int y = 127 - getFontHeight(1024) + (getFontHeight(512) >> 1);
         int height = getFontHeight(512) >> 1;
         int halfWidth = height;
         --y;
         graphics.setColor(16763904);
         if (up) {
            // DirectGraphics takes ARGB colours, so the alpha byte is forced to 255.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(65 - halfWidth, y - 1, 65, y - height - 1, 65 + halfWidth, y - 1, graphics.getColor() & 16777215 | 255<<24);
         }

         if (down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(65 - halfWidth, y + 1, 65, y + height + 1, 65 + halfWidth, y + 1, graphics.getColor() & 16777215 | 255<<24);
         }

         graphics.setColor(0);
         if (up) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(65 - halfWidth, y - 1, 65, y - height - 1, 65 + halfWidth, y - 1, graphics.getColor() & 16777215 | 255<<24);
         }

         if (down) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(65 - halfWidth, y + 1, 65, y + height + 1, 65 + halfWidth, y + 1, graphics.getColor() & 16777215 | 255<<24);
         }

      }
   }

   private static void drawSoftKeys(int leftLabel, int rightLabel) {
      // The left label is anchored top-left at x 2 and the right label top-right at x 126, both on
      // the last text line; -1 leaves a side empty. Nothing is drawn while the loading box is
      // pending.
      if (!loadingBoxPending) {
         outlineColor = 0;
         graphics.setColor(16763904);
         if (leftLabel != -1) {
            drawText(1024, labels[leftLabel], 2, 127 - getFontHeight(1024), 20);
         }

         if (rightLabel != -1) {
            drawText(1024, labels[rightLabel], 126, 127 - getFontHeight(1024), 24);
         }

      }
   }

   private static void drawTitleBar() {
      outlineColor = 0;
      graphics.setColor(16763904);
      // Style 513 is font 1 with a drop shadow, centred at the top of the screen.
      drawText(513, labels[titleLabel], 64, 8, 17);
   }

   private static void paintScreen() {
      setClipRect(0, 0, 128, 128);
      int y;
      int canScrollUp;
      byte canScrollDown;
      int rightKey;
      if (confirmOpen) {
         redrawScreen();
         y = 12 + getFontHeight(1);
         graphics.setColor(16763904);
         // Shows page confirmPage, starting linesPerPage lines further in per page.
         drawLines(512, 4, y, confirmPage * linesPerPage);
         canScrollUp = 0;
         if (confirmPage > 0) {
            canScrollUp = 1;
         }

         canScrollDown = 0;
         if (confirmPage < pageCount - 1) {
            canScrollDown = 1;
         }

         drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
         drawSoftKeys(14, 15);
      } else if (introActive) {
         drawIntroScreen();
         drawSoftKeys(43, -1);
      } else {
         menuPainted = true;
         redrawScreen();
         y = 12 + getFontHeight(1);
         drawTitleBar();
         byte leftKey = -1;
         canScrollUp = 0;
         canScrollDown = 0;
         // Right soft key: 18 in submenus, 21 at the root during a game and 20 at the root before
         // one.
         if (menuDepth > 0) {
            rightKey = 18;
         } else if (gameStarted) {
            rightKey = 21;
         } else {
            rightKey = 20;
         }

         String text;
         int base;
         int color;
         short type;
         short value;
         short state;
         short labelId;
         switch (menuKind) {
            case 0:
               for(int line = firstVisibleItem; line < menuItemCount && line - firstVisibleItem < listRows; ++line) {
                  base = menuItemIds[line] * 4;
                  type = resourceShorts[171 + base];
                  value = resourceShorts[171 + (base + 1)];
                  state = resourceShorts[171 + (base + 2)];
                  labelId = resourceShorts[171 + (base + 3)];
                  text = labels[labelId];
                  color = 16763904;
                  // Setting items add labels[22] when their byte is 1 and labels[23] otherwise.
                  if (type == 4) {
                     text = new StringBuffer().append(text).append(" : ").toString();
                     if (settings[value] == 1) {
                        text = new StringBuffer().append(text).append(labels[22]).toString();
                     } else {
                        text = new StringBuffer().append(text).append(labels[23]).toString();
                     }
                  }

                  // Greyed items ignore the cursor; the highlighted item is drawn in another
                  // colour and chooses the left soft key label.
                  if (state == 1) {
                     color = 5592405;
                  } else if (line == cursor) {
                     color = 16777215;
                     if (type != 4 && type != 5) {
                        leftKey = 17;
                     } else {
                        leftKey = 19;
                     }
                  }

                  outlineColor = 0;
                  graphics.setColor(color);
                  drawText(512, text, 64, y, 17);
                  y += getFontHeight(512);
               }

               if (firstVisibleItem > 0) {
                  canScrollUp = 1;
               }

               // Down arrow while rows below the window remain.
               if (firstVisibleItem < menuItemCount - listRows) {
                  canScrollDown = 1;
               }

               drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
               drawSoftKeys(leftKey, rightKey);
               break;
            case 1:
               graphics.setColor(16763904);
               drawLines(512, 4, 12 + getFontHeight(1), textScroll);
               if (textScroll > 0) {
                  canScrollUp = 1;
               }

               if (textScroll < maxScroll) {
                  canScrollDown = 1;
               }

               drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
               drawSoftKeys(-1, rightKey);
               break;
            case 2:
               drawPage(menuStack[menuDepth]);
               break;
         }

      }
   }

   // inserts an entry into the top-ten table; a non-zero id keeps only one entry per id
   private static int insertScore(int table, String name, int newScore, int extra, int entryId, String note) {
      // Reloads when another table, or no table, is in memory.
      if (loadedScoreTable != table || scoreData == null) {
         loadScores(table);
      }

      int inserted = -1;

      // The entry goes into the first row whose score it beats; equal scores go below.
      for(int slot = 0; slot < 10; ++slot) {
         if (newScore > scoreData[slot]) {
            if (entryId == 0) {
               // Rows slot..8 move down one, pushing row 9 out; all five int blocks and both name
               // blocks move in step.
               for(int row = 8; row >= slot; --row) {
                  for(int column = 0; column < 5; ++column) {
                     scoreData[row + 1 + 10 * column] = scoreData[row + 10 * column];
                  }

                  for(int column = 0; column < 2; ++column) {
                     scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                  }
               }
            } else {
               int existing = -1;

               // Looks for a stored entry with the same id; the last match wins.
               for(int row = 0; row < 10; ++row) {
                  if (scoreData[row + 40] == entryId) {
                     existing = row;
                  }
               }

               if (existing == -1) {
                  for(int row = 8; row >= slot; --row) {
                     for(int column = 0; column < 5; ++column) {
                        scoreData[row + 1 + 10 * column] = scoreData[row + 10 * column];
                     }

                     for(int column = 0; column < 2; ++column) {
                        scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                     }
                  }
               } else {
                  // An entry with this id already ranks higher, so it keeps its place and nothing
                  // is inserted.
                  if (existing < slot) {
                     break;
                  }

                  // Rows slot..existing - 1 move down one, overwriting the old entry, so the id
                  // appears once.
                  if (existing > slot) {
                     for(int row = existing - 1; row >= slot; --row) {
                        for(int column = 0; column < 5; ++column) {
                           scoreData[row + 1 + 10 * column] = scoreData[row + 10 * column];
                        }

                        for(int column = 0; column < 2; ++column) {
                           scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                        }
                     }
                  }
               }
            }

            // A null name becomes the current local date and time formatted with labels[13].
            if (name == null) {
               int now = (int)(System.currentTimeMillis() / 1000L);
               computeDate(now);
               // timeZoneOffset caches the zone offset in seconds and is only computed while it is
               // -1. getOffset takes a zero-based month and milliseconds within the day, so an
               // offset of 3600000 ms becomes 3600 added to now.
               if (timeZoneOffset == -1) {
                  timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, day, 1, timeOfDay * 1000) / 1000;
               }

               computeDate(now + timeZoneOffset);
               name = formatDate(labels[13]);
            }

            scoreData[slot] = newScore;
            // The rank written here is redone by the pass below.
            scoreData[slot + 10] = slot;
            scoreData[slot + 20] = extra;
            scoreData[slot + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreData[slot + 40] = entryId;
            scoreNames[slot] = name;
            scoreNames[slot + 10] = note == null ? "" : note;
            inserted = slot;
            break;
         }
      }

      if (inserted < 0) {
         return -1;
      } else {
         // equal scores with an id share the rank of the first of them
         int rank = 1;
         int previous = -1;

         // Ranks run 1..10, but a row with an id and the same score as the row above takes that
         // row's rank: scores 500, 500, 300 with ids give ranks 1, 1, 3.
         for(int row = 0; row < 10; ++row) {
            if (scoreData[row] == previous && scoreData[row + 40] != 0) {
               scoreData[row + 10] = rank;
            } else {
               scoreData[row + 10] = row + 1;
               rank = row + 1;
               previous = scoreData[row];
            }
         }

         // Each insert saves the whole table at once.
         saveHighScores();
         return inserted;
      }
   }

   private static boolean loadScores(int table) {
      // Score arrays: 50 ints in five blocks of ten and 20 names.
      if (scoreData == null) {
         scoreData = new int[50];
         scoreNames = new String[20];
      }

      // loadedScoreTable is set before reading, so insertScore will not reload this table again.
      loadedScoreTable = table;
      byte[] data;
      // Record names are 420 followed by the table number.
      if ((data = readRecord(new StringBuffer("420").append(loadedScoreTable).toString())) != null) {
         try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);

            int i;
            for(i = 0; i < scoreData.length; ++i) {
               scoreData[i] = dataIn.readInt();
            }

            for(i = 0; i < scoreNames.length; ++i) {
               scoreNames[i] = dataIn.readUTF();
            }

            byteIn = null;
            dataIn = null;
            return true;
         } catch (Exception e) {
            return true;
         }
      } else {
         // With no stored record, the table is filled by resetHighScoreTable and false tells the
         // caller it was not read.
         resetHighScoreTable(table);
         return false;
      }
   }

    private static void spawnNextPiece() {
        // The piece starts at half-column 8, covering cells 2..4, in row 0 above the visible well.
        activePiece.spawnTick     = currentTime;
        activePiece.col         = 8;
        activePiece.row         = 0;
        activePiece.flipped    = nextPiece.flipped;
        activePiece.leftGem = nextPiece.leftGem;
        activePiece.rightGem = nextPiece.rightGem;
        activePiece.middleGem = nextPiece.middleGem;
        activePiece.fallProgress = 0;
        nextPiece.flipped = true;

        // Each gem is drawn independently, so a piece may repeat a colour.
        nextPiece.leftGem = pickGemColor();
        nextPiece.rightGem = pickGemColor();
        nextPiece.middleGem = pickGemColor();

        // Optionally replace one random slot of the next piece with a special block
        int pick;
        // 1 + r % 100 spans 1..100 for non-negative r, so this fires in about blastChance of every
        // 100 pieces.
        if(blastChance >0 && 1 + nextRandom() % 100 <= blastChance) {
            pick = 1 + nextRandom() % 3;
            if(pick == 1)
                nextPiece.leftGem = 11;
            else if(pick == 2)
                nextPiece.rightGem = 11;
            else if(pick == 3)
                nextPiece.middleGem = 11;
        }
        if(stoneChance > 0 && 1 + nextRandom() % 100 <= stoneChance) {
            pick = 1 + nextRandom() % 3;
            if(pick == 1)
                nextPiece.leftGem = 10;
            else if(pick == 2)
                nextPiece.rightGem = 10;
            else if(pick == 3)
                nextPiece.middleGem = 10;
        }
        // A chainInterval of 0 disables this. Otherwise chainCounter grows by 3 per piece, and once
        // it reaches chainInterval a 12 is placed and the timer restarts.
        if(chainInterval != 0)
            if(chainCounter >= chainInterval) {
                pick = 1 + nextRandom() % 3;
                if(pick == 1)
                    nextPiece.leftGem = 12;
                else if(pick == 2)
                    nextPiece.rightGem = 12;
                else if(pick == 3)
                    nextPiece.middleGem = 12;
                chainCounter = 0;
            } else
                chainCounter += 3;
        // Combos are counted per piece.
        comboCount = 0;
    }

    /**
     * col is in half-cell units, and (col - 3) >> 1 .. (col + 1) >> 1 are the cells under the
     * piece. For example, col 8 covers cells 2..4. An unflipped piece is tested when row and col
     * parity differ and a flipped one when they agree; otherwise the turned piece takes only cells
     * the piece already covers. A flipped piece checks its own row, and an unflipped one checks
     * the row below. Each upper bound is the last cell of the row being
     * checked.
     */
    private static boolean canRotate() {
        int aligned = 0;
        int oddRow = 0;
        if(activePiece.row % 2 == 1) {
            oddRow = 1;
            if(activePiece.col % 2 == 0)
                aligned = 1;
        } else
        if(activePiece.col % 2 == 1)
            aligned = 1;
        if(activePiece.flipped && aligned == 0) {
            int first = max(0, activePiece.col - 3 >> 1);
            int last = min(oddRow + 6, activePiece.col + 1 >> 1);
            for(int c = first; c <= last; c++)
                if(blockValues[activePiece.row * 8 + c] != 0)
                    return false;

            return true;
        }
        if(!activePiece.flipped && aligned != 0) {
            int first = max(0, activePiece.col - 3 >> 1);
            int last = min(7 - oddRow, activePiece.col + 1 >> 1);
            for(int c = first; c <= last; c++)
                if(blockValues[(activePiece.row + 1) * 8 + c] != 0)
                    return false;

            return true;
        }
        return true;
    }

    private static boolean checkSideCells(int rowOffset, int nextRowOffset, int rowLimit, int nextRowLimit) {
        // Tests the cell a side move would enter in the piece's own row (skipped above the board)
        // and in the row below. Half-columns become cells with >> 1 and are clamped to the given
        // limits.
        if(activePiece.row >= 0) {
            int rowCell;
            if((rowCell = activePiece.col + rowOffset >> 1) < 0)
                rowCell = 0;
            else if(rowCell > rowLimit)
                rowCell = rowLimit;
            if(blockValues[activePiece.row * 8 + rowCell] != 0)
                return false;
        }
        int nextRowCell;
        if((nextRowCell = activePiece.col + nextRowOffset >> 1) < 0)
            nextRowCell = 0;
        else if(nextRowCell > nextRowLimit)
            nextRowCell = nextRowLimit;
        if(blockValues[(activePiece.row + 1) * 8 + nextRowCell] != 0)
            return false;
        return true;
    }

    private static boolean canMoveLeft() {
        // The piece's half-column stays within 2..14.
        if(activePiece.col - 1 < 2) {
            return false;
        }
        if(activePiece.row + 1 >= 0) {
            if(activePiece.flipped) {
                // The offsets pick the cell just left of the piece in each of its two rows, which
                // depends on the shape and on the row's parity.
                if(activePiece.row % 2 == 1)
                    return checkSideCells(-2, -4, 999, 999);
                else
                    return checkSideCells(-3, -3, 999, 999);
            }
            if(activePiece.row % 2 == 1)
                return checkSideCells(-3, -3, 999, 999);
            else
                return checkSideCells(-4, -2, 999, 999);
        }
        return true;
    }

    private static boolean canMoveRight() {
        // The right-hand limit of the half-column range.
        if(activePiece.col + 1 > 14)
            return false;
        if(activePiece.row + 1 >= 0) {
            if(activePiece.flipped) {
                // The limits 6 and 7 clamp to the last cell of each row, which depends on its
                // parity.
                if(activePiece.row % 2 == 1)
                    return checkSideCells(1, 1, 7, 6);
                else
                    return checkSideCells(0, 2, 6, 7);
            }
            if(activePiece.row % 2 == 1)
                return checkSideCells(2, 0, 7, 6);
            else
                return checkSideCells(1, 1, 6, 7);
        }
        return true;
    }

    private static boolean hasSaveData() {
        // Any stored record counts as a saved game.
        byte data[] = readRecord("mrg_pup_sd");
        boolean found = false;
        if(data != null)
            found = true;
        return found;
    }

    private static void loadGame() {
        // Reads the save in the exact order saveGame writes it; a field added to one must go at
        // the same position in the other.
        byte data[] = readRecord("mrg_pup_sd");
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            currentLevel = dataIn.readInt();
            // Runs once currentLevel is known and before the remaining fields are read, so every
            // saved value is assigned after it.
            loadLevelConfig();
            roundState = dataIn.readInt();
            blocksLeft = dataIn.readInt();
            fallDuration = dataIn.readInt();
            lowBlocksWarned = dataIn.readBoolean();
            chainCounter = dataIn.readInt();
            // Times were saved as ages relative to currentTime, which restarts at 0 in each
            // session, so here they become timestamps again.
            levelTimerStart = currentTime - dataIn.readInt();
            levelStartPending = dataIn.readBoolean();
            levelEndTime = currentTime - dataIn.readInt();
            countdownStart = currentTime - dataIn.readInt();
            levelCleared = dataIn.readBoolean();
            blocksAtStart = dataIn.readInt();
            int value;
            score = value = dataIn.readInt();
            shownScore = value;
            effectsActive = true;
            for(int i = 0; i < 144; i++)
                blockValues[i] = dataIn.readByte();

            // The active piece restarts at the top of the well with its saved shape and gems.
            activePiece.spawnTick = currentTime;
            activePiece.col = 8;
            activePiece.row = 0;
            activePiece.flipped = dataIn.readBoolean();
            activePiece.leftGem = dataIn.readInt();
            activePiece.rightGem = dataIn.readInt();
            activePiece.middleGem = dataIn.readInt();
            activePiece.fallProgress = dataIn.readInt();

            nextPiece.spawnTick = 0;
            nextPiece.col = dataIn.readInt();
            nextPiece.row = dataIn.readInt();
            nextPiece.flipped = dataIn.readBoolean();
            nextPiece.leftGem = dataIn.readInt();
            nextPiece.rightGem = dataIn.readInt();
            nextPiece.middleGem = dataIn.readInt();
            nextPiece.fallProgress = 0;

            for(int i = 0; i < 8; i++) {
                colorCleared[i] = dataIn.readBoolean();
                colorGemCounts[i] = dataIn.readInt();
            }

            colorGemTotal = dataIn.readInt();
            counterBlinkStart = currentTime - dataIn.readInt();
        }
        catch(Exception ex) {
        }
    }

    private static void saveGame() {
        try {
            // Writes every field loadGame reads, in the same order.
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(currentLevel);
            dataOut.writeInt(roundState);
            dataOut.writeInt(blocksLeft);
            dataOut.writeInt(fallDuration);
            dataOut.writeBoolean(lowBlocksWarned);
            dataOut.writeInt(chainCounter);
            // Stores spawnTick - levelTimerStart, the time that passed before the current piece
            // spawned. The piece's own time in play is left out because loading puts it back at the
            // top with spawnTick = currentTime.
            dataOut.writeInt(currentTime - levelTimerStart - (currentTime - activePiece.spawnTick));
            dataOut.writeBoolean(levelStartPending);
            // Ages rather than timestamps are stored, since currentTime starts again at 0 when the
            // game is resumed.
            dataOut.writeInt(currentTime - levelEndTime);
            dataOut.writeInt(currentTime - countdownStart);
            dataOut.writeBoolean(levelCleared);
            dataOut.writeInt(blocksAtStart);
            dataOut.writeInt(score);

            // Each cell is stored as a byte, which holds the board values used here.
            for(int i = 0; i < 144; i++)
                dataOut.writeByte((byte)blockValues[i]);

            dataOut.writeBoolean(activePiece.flipped);
            dataOut.writeInt(activePiece.leftGem);
            dataOut.writeInt(activePiece.rightGem);
            dataOut.writeInt(activePiece.middleGem);
            dataOut.writeInt(activePiece.fallProgress);
            dataOut.writeInt(nextPiece.col);
            dataOut.writeInt(nextPiece.row);
            dataOut.writeBoolean(nextPiece.flipped);
            dataOut.writeInt(nextPiece.leftGem);
            dataOut.writeInt(nextPiece.rightGem);
            dataOut.writeInt(nextPiece.middleGem);

            for(int i = 0; i < 8; i++) {
                dataOut.writeBoolean(colorCleared[i]);
                dataOut.writeInt(colorGemCounts[i]);
            }

            dataOut.writeInt(colorGemTotal);
            dataOut.writeInt(currentTime - counterBlinkStart);
            byte saveData[] = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("mrg_pup_sd", saveData);
            // resourceShorts[173] is the state of menu item 0. Making it 0 makes that item
            // selectable, and a new game then asks for confirmation.
            resourceShorts[173] = 0;
            setNewGameConfirm(true);
        } catch(Exception ex) {
        }
    }

    private static void initSaveState() {
        // With a save, item 0 is selectable and item 1 asks for confirmation; without one, item 0
        // gets state 2, which hides it.
        if(hasSaveData()) {
            resourceShorts[173] = 0;
            setNewGameConfirm(true);
        } else {
            resourceShorts[173] = 2;
            setNewGameConfirm(false);
        }
        gameOver = false;
    }

    private static void handleCommand(int command) {
        // Commands by item number: 1 opens menu 0, 16 opens menu 7, 0 continues the saved game and
        // 12 exits through the game loop.
        loadingRedraw = true;
        if(command == 1) {
            pushMenu(0);
            return;
        }
        if(command == 16) {
            lastMessage = null;
            pushMenu(7);
            return;
        }
        if(command == 0) {
            resumeSavedGame = true;
            leaveMenus = true;
            return;
        }
        if(command == 12) {
            exitRequested = true;
            leaveMenus = true;
        }
    }

    private static void startIntro() {
        // Starts the intro timer and track 0, looping without end.
        introStartTime = elapsedMs;
        introStage = -1;
        playTrack(0, 0);
    }

    /**
     * introStartTime holds the intro start time and introStage the last stage drawn, with -1
     * forcing the first draw. Stage 0 shows for 2000 ms and stage 1 for another 3000 ms, after
     * which a key press is injected. The screen is only repainted when the stage advances or
     * needsRedraw is set.
     */
    private static void drawIntroScreen() {
        int state = 0;
        // Stage 0 runs for the first 2000 ms, then stage 1.
        if(elapsedMs >= introStartTime + 2000) {
            state = 1;
        }
        if(elapsedMs >= introStartTime + 2000 + 3000) {
            // Injects resourceShorts[4], the first confirm code, so handleKeyInput ends the intro;
            // keyPressed adds the 20 back.
            instance.keyPressed(resourceShorts[4] - 20);
            return;
        }
        if(needsRedraw || state > introStage) {
            if(state == 0) {
                graphics.setColor(0xdd0000);
                graphics.drawRect(0, 0, 128, 128);
                graphics.fillRect(0, 0, 128, 128);
                drawImage(5, 64, 51, 3, 0);
            } else {
                graphics.setColor(0xdd0000);
                graphics.drawRect(0, 0, 128, 128);
                graphics.fillRect(0, 0, 128, 128);
                drawImage(6, 64, 39, 3, 0);
                drawImage(7, 64, 90, 3, 0);
            }
            introStage = state;
        }
    }

    private static boolean requestLoadingRedraw() {
        // Always returns false after asking for the loading redraw.
        loadingRedraw = true;
        return false;
    }

    private static void redrawScreen() {
        // Menus and text entry draw over the same background.
        drawBackground();
    }

    private static String emptyLabel() {
        return "";
    }

    private static void drawPage(int page) {
        // Page 0 is the level selector and page 6 the score table; other pages draw nothing.
        if(page == 0) {
            drawLevelSelect();
            return;
        }
        if(page == 6) {
            redrawScreen();
            int labelWidth = measureText(513, labels[4]);
            graphics.setColor(16763904);
            outlineColor = 0;
            drawText(513, labels[4], 64 - (labelWidth >> 1), 8, 20);
            drawLines(512, 4, 12 + getFontHeight(1), scoreScrollLine);
            boolean canLeft = false;
            if(scoreScrollLine > 0)
                canLeft = true;
            boolean canRight = false;
            if(scoreScrollLine < maxScroll)
                canRight = true;
            drawScrollArrows(canLeft, canRight);
            int keyB = -1;
            int keyA = -1;
            // After a game over only the left key (label 30) is shown; otherwise only the back key
            // (label 18).
            if(gameOver)
                keyA = 30;
            else
                keyB = 18;
            drawSoftKeys(keyA, keyB);
        }
    }

    private static void handleMenuScreenKey(int key, int page) {
        if(page == 0) {
            handleLevelSelectKey(key);
            return;
        }
        if(page == 6) {
            // Scrolling stops at maxScroll and at 0.
            if(scoreScrollLine < maxScroll && matchesKey(key, 131074))
                scoreScrollLine++;
            if(scoreScrollLine > 0 && matchesKey(key, 131072))
                scoreScrollLine--;
            // After a game over the confirm key leaves; otherwise the back key does.
            if(gameOver && matchesKey(key, 262148)) {
                gameOver = false;
                activateItem(13, 1);
                return;
            }
            if(!gameOver && matchesKey(key, 13))
                activateItem(13, 1);
        }
    }

    private static void initMenuScreen(int page) {
        if(page == 0) {
            clearKeys();
            // The selector starts at the highest level reached.
            currentLevel = settings[3];
            // A stored level below 1 is raised to 1.
            if(currentLevel < 1)
                currentLevel = 1;
            arrowSize = getFontHeight(512);
            titleHeight = getFontHeight(513);
            arrowWidth = measureText(512, "<");
            arrowY = 8 + titleHeight + 1;
            // The selector box is four arrow widths plus one line height, centred on x = 64. For
            // example, arrowWidth 5 and height 12 give a width of 32, leftArrowX 48 and rightArrowX
            // 80.
            levelBoxWidth = arrowWidth * 4 + arrowSize;
            leftArrowX = 64 - (levelBoxWidth >> 1);
            rightArrowX = leftArrowX + levelBoxWidth;
            return;
        }
        if(page == 6) {
            if(entryScoreTable != 0) {
                entryScoreTable = 0;
                loadScores(entryScoreTable);
            }
            // The table text is built while scoreData is loaded, then the table is released; the
            // layout keeps only the text.
            String statusText = buildScoreTableText();
            entryScoreTable = -1;
            releaseHighScores();
            // remember is set, so run lays this text out again if it is left on screen when the
            // game resumes.
            layoutText(512, statusText, 120, 127 - getFontHeight(0) - (12 + getFontHeight(1)), true);
            scoreScrollLine = 0;
        }
    }

    private static String confirmationText(int item) {
        // Only item 1 has its own confirmation text; other items use labels[16].
        if(item == 1)
            return labels[10];
        else
            return null;
    }

    private static void setNewGameConfirm(boolean on) {
        // Sets item 1's value, which prepareItem reads as a need to confirm first.
        if(on) {
            setMenuItem(1, 3, 1);
            return;
        } else {
            setMenuItem(1, 3, 0);
            return;
        }
    }

    private static void drawTextEntry() {
        redrawScreen();
        graphics.setColor(16763904);
        outlineColor = 0;
        drawText(513, inputTitle, 64, 8, 17);
        int boxWidth;
        // Room for the widest letter times the longest name, plus the cursor.
        int contentWidth = measureText(0, "_") + charWidthMax * nameMaxLength;
        boxWidth = contentWidth + 8;
        int boxHeight = getFontHeight(0) + 8;
        // Free height left below the prompt line; a third of it becomes the top margin.
        int boxTop = 127 - getFontHeight(0) - (12 + getFontHeight(1)) - getFontHeight(512) - boxHeight;
        boxTop = 12 + getFontHeight(1) + (boxTop / 3);
        int boxX = 64 - (boxWidth >> 1);
        int boxY = boxTop + getFontHeight(512) + 2;
        graphics.setColor(16763904);
        outlineColor = 0;
        drawText(512, labels[36], 64, boxTop, 17);
        drawPanel(boxX, boxY, boxWidth, boxHeight, 3);
        graphics.setColor(0);
        fillCorneredBox(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
        graphics.setColor(0xffff00);
        drawHLine(boxX + 5, boxY + boxHeight - 3 + 1, (boxX + boxWidth - 5) - 1);
        graphics.setColor(16763904);
        outlineColor = 0;
        String text = inputText;
        // cursor is shown once a second has passed since lastTapTime
        if(elapsedMs - lastTapTime > 1000)
            text = text + '_';
        drawText(0, text, boxX + (boxWidth >> 1), boxY + (boxHeight >> 2), 17);
        drawSoftKeys(inputLeftLabel, 60);
    }

    /**
     * Every 10 within five rows of the centre becomes 42, and the band narrows by one cell every
     * two rows. At distance 0 it spans col - 3 .. col + 3, and at distance 2 it spans col - 2 ..
     * col + 2. Rows of the other parity use the shifted bounds and their own last cell,
     * 7 - rowParity.
     */
    private static void explodeBlast(int col, int row) {
        int rowParity = 0;
        if(row % 2 == 1)
            rowParity = 1;
        int count = 0;
        // Odd rows have cells 0..7 and even rows 0..6; these limits are the last cell of each
        // parity relative to the blast row.
        int oddLimit = (7 - rowParity);
        int evenLimit = 6 + rowParity;
        int startRow = max(row - 5, 0);
        int endRow = min(row + 5, 17);
        for(int r = startRow; r <= endRow; r++) {
            int dr;
            if((dr = r - row) < 0)
                dr = dr * -1;
            int offset = dr >> 1;
            int startCol;
            int endCol;
            if(dr % 2 == 1) {
                startCol = max(0, rowParity == 0? col + (offset - 2): col + (offset - 3));
                endCol = min(oddLimit, rowParity == 0? col + (3 - offset): col + (2 - offset));
            } else {
                startCol = max(0, col + (offset - 3));
                endCol = min(evenLimit, col + (3 - offset));
            }
            for(int c = startCol; c <= endCol; c++)
                if(blockValues[r * 8 + c] == 10) {
                    blockValues[r * 8 + c] = 42;
                    count++;
                }

        }

        // The blast cell becomes 43, which drawGame animates during the clear blink.
        blockValues[row * 8 + col] = 43;
        // The stones it converted are scored as one clear, which also plays the normal clear
        // sound.
        addClearScore(count, false);
    }

    /**
     * Returns true at x == 0 and false at x >= 6 + oddRow. In between, the result is a coin flip.
     */
    private static boolean chooseRightStep(int x, boolean oddRow) {
        boolean result;
        if(x == 0)
            result = true;
        else
        if(x >= 6 + (oddRow? 1: 0))
            result = false;
        else
        if(nextRandom() % 2 == 0)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * The chain walks down from the next row to row 17, one cell per row. Cells holding 2..9 are
     * counted and passed to removeColorGems, and every visited cell becomes 44. count starts at 1
     * for the origin cell.
     */
    private static void strikeChain(int col, int row) {
        // The origin cell is emptied at once and counted in count.
        blockValues[row * 8 + col] = 0;
        int r = row + 1;
        int count = 1;
        int cr = col;
        while(r <= 17) {
            boolean offsetFlag = false;
            if(r % 2 == 1)
                offsetFlag = true;
            // On odd rows a true result steps cr right; on even rows a false result steps it left.
            // chooseRightStep forces true at cr 0 and false at cr >= 6 (or 7 on odd rows), which
            // keeps cr inside each row's width.
            if(chooseRightStep(cr, offsetFlag)) {
                if(offsetFlag)
                    cr++;
            } else
            if(!offsetFlag)
                cr--;
            int cell;
            if((cell = blockValues[r * 8 + cr]) >= 2 && cell <= 9) {
                removeColorGems(cell, 1);
                count++;
            }
            blockValues[r * 8 + cr] = 44;
            r++;
        }
        addClearScore(count, true);
    }

    private static void processPendingActions() {
        // changed moves the game to the blink phase; matched also counts toward the combo.
        int changed = 0;
        int matched = 0;
        // After a triple settles, only the settled gems are checked. With nothing pending, as
        // after loose gems drop, the whole board is scanned.
        if(pendingCount != 0) {
            clearCellStack();
            for(int i = 0; i < pendingCount; i++) {
                int type = pendingTypes[i];
                if(pendingTypes[i] == 11) {
                    explodeBlast(pendingCols[i], pendingRows[i]);
                    changed = 1;
                } else
                if(pendingTypes[i] == 12) {
                    strikeChain(pendingCols[i], pendingRows[i]);
                    changed = 1;
                } else
                if(pendingTypes[i] != 10) {
                    int cleared;
                    if((cleared = countConnectedCells(pendingCols[i], pendingRows[i])) >= 4) {
                        // A group of four or more is raised by 32 to blink, removed from
                        // blocksLeft, scored and charged to its colour.
                        addToCellValues(32);
                        changed = 1;
                        matched = 1;
                        blocksLeft -= cleared;
                        addClearScore(cleared, false);
                        removeColorGems(type, cleared);
                    }
                    // The stack is cleared for the next pending gem, so groups are counted
                    // separately.
                    clearCellStack();
                }
            }

            pendingCount = 0;
        } else {
            clearCellStack();
            int found;
            // The board scan keeps every group of at least four cells.
            if((found = markFittingCells(4)) >= 4) {
                changed = matched = 1;
            } else
                changed = matched = 0;
            if(changed != 0) {
                shiftCells(32, true);
                blocksLeft -= found;
                addClearScore(found, false);
            }
        }
        // Counts consecutive passes that cleared something. spawnNextPiece resets it when the next
        // piece comes in.
        if(matched != 0)
            comboCount++;
        // Something cleared: the blink in phase 4 shows it and later drops the loose gems.
        if(changed != 0) {
            clearBlinkStart = -1;
            blinkToggleTime = -1;
            blinkOn = false;
            roundState = 4;
            return;
        }
        // Nothing cleared: the next piece comes in.
        startNewRound(true);
    }

    private static void updateBlink() {
        // The first call starts the blink, later calls toggle it every 64 ms, and after 1024 ms
        // all cells 34..44 are emptied and loose gems start to fall.
        if(clearBlinkStart == -1) {
            clearBlinkStart = currentTime;
            blinkToggleTime = currentTime;
            blinkOn = true;
        } else
        if(currentTime >= clearBlinkStart + 1024) {
            replaceCellRange(34, 44, 0);
            dropLooseGems();
        } else
        if(currentTime >= blinkToggleTime + 64) {
            blinkOn = !blinkOn;
            blinkToggleTime = currentTime;
        }
    }

    private static int getCell(int x, int y) {
        // Odd rows have cells 0..7 and even rows 0..6; off the sides or below row 17 it returns
        // 14, which every caller treats as occupied.
        int colLimit = -1;
        if(y % 2 == 1)
            colLimit = 0;
        if(x < 0)
            return 14;
        if(x > 7 + colLimit)
            return 14;
        if(y > 17)
            return 14;
        return blockValues[y * 8 + x];
    }

    private static boolean isBetweenCells(int col, int row) {
        // True when col and row parity differ, the same test canRotate uses for alignment.
        if(row % 2 == 1) {
            if(col % 2 == 0)
                return true;
        } else
        if(col % 2 == 1)
            return true;
        return false;
    }

   // Advances the game by one frame; returns false once the game is exiting.
   private static boolean updateGame() {
      if(exiting) {
         return false;
      } else {
         newRoundStarted = false;
         if(exitRequested) {
            // Exit is allowed only between pieces, at a game over or before the start key; in
            // other phases moveProgress is pushed to 1000 so the current step completes.
            if(roundState == 0 || roundState == 8 || roundState == 7) {
               saveGame();
               exiting = true;
               return false;
            }

            moveProgress = 1000;
         }

         // Phase 0 starts the level timer once, checks for a win, a timeout or an empty counter,
         // applies held-key moves and lets the piece fall.
         if(roundState == 0) {
            if(levelStartPending) {
               needsRedraw = true;
               levelStartPending = false;
               levelTimerStart = currentTime;
               activePiece.spawnTick = currentTime;
               activePiece.fallProgress = 0;
            }

            // Awarded only after blocksLeft has moved off its starting value and colorGemTotal has
            // reached zero.
            if(blocksLeft != blocksAtStart && colorGemTotal <= 0) {
               // With currentLevel 5 and blocksLeft 20, this adds 2500 + 1000 = 3500.
               score += currentLevel * 500 + 10 * currentLevel * blocksLeft;
               addMessage(labels[50], 16711680, 41, 55, 250, 16776960);
               playTrack(2, 1);
               completeLevel(true);
               return true;
            }

            if(timedLevel) {
               // A timed level ends 30000 after levelTimerStart, which is set when the piece first
               // starts.
               if(currentTime >= levelTimerStart + 30000) {
                  playTrack(8, 1);
                  completeLevel(false);
                  return true;
               }
            } else {
               if(blocksLeft <= 0) {
                  if(blocksLeft != blocksAtStart && colorGemTotal <= 0) {
                     score += currentLevel * 500 + 10 * currentLevel * blocksLeft;
                     addMessage(labels[50], 16711680, 41, 55, 250, 16776960);
                     playTrack(2, 1);
                  }

                  completeLevel(true);
                  return true;
               }

               // blocksLeft is above 0 here, so the early return above has run and blocksAtStart is
               // non-zero. The warning fires once, when blocksLeft falls to a quarter of its start:
               // with a start of 300, it fires at 75 (400 * 75 / 300 = 100).
               if(!lowBlocksWarned && 400 * blocksLeft / blocksAtStart <= 100) {
                  lowBlocksWarned = true;
                  // Cuts fallDuration to two thirds; for example, 300 becomes 200.
                  fallDuration = (fallDuration << 1) / 3;
                  addMessage(labels[54], 16711680, 41, 55, 250, 16776960);
               }
            }

            // lastLeftMoveTime holds the time of the last left move, which limits held-key moves to
            // one per 100. lastRightMoveTime does the same for right moves.
            if(isKeyDown(131091) && leftKeyHeld && !dropping && currentTime >= lastLeftMoveTime + 100) {
               lastLeftMoveTime = currentTime;
               if(canMoveLeft()) {
                  --activePiece.col;
               }
            }

            if(isKeyDown(131093) && rightKeyHeld && !dropping && currentTime >= lastRightMoveTime + 100) {
               lastRightMoveTime = currentTime;
               if(canMoveRight()) {
                  ++activePiece.col;
               }
            }

            updateFall();
         }

         // Phase 1 moves the rolling triple. Each full step moves the three gems by their motion
         // code, and after the third gem the next roll step is chosen or the triple settles.
         if(roundState == 1) {
            // Every 256 units of frameStep add 1000; for example, frameStep 64 adds 250, so
            // four such frames make one step.
            moveProgress += frameStep * 1000 / 256;
            if(moveProgress >= 1000) {
               while(moveProgress >= 1000) {
                  moveProgress -= 1000;
               }

               for(int i = 0; i <= 2; ++i) {
                  // Motions 3 and 1 move left one half-column, 4 and 0 right one, 8 left two and 7
                  // right two.
                  if(pieces[i].motion == 3 || pieces[i].motion == 1) {
                     --pieces[i].x;
                  } else if(pieces[i].motion == 4 || pieces[i].motion == 0) {
                     ++pieces[i].x;
                  } else if(pieces[i].motion == 8) {
                     pieces[i].x -= 2;
                  } else if(pieces[i].motion == 7) {
                     pieces[i].x += 2;
                  }

                  if(pieces[i].motion == 1 || pieces[i].motion == 0 || pieces[i].motion == 8 || pieces[i].motion == 7 || pieces[i].motion == 2) {
                     ++pieces[i].y;
                  }

                  if(i == 2 && !rollTripleStep()) {
                     settleTriple();
                  }
               }
            }
         }

         // Phase 2 moves loose gems. At each full step, the gems are sorted and each is moved and
         // placed again.
         if(roundState == 2) {
            int step;
            // Clamped to at least 1 so the step timer still advances on a frame where frameStep
            // * 1000 / 256 rounds down to 0.
            if((step = frameStep * 1000 / 256) < 1) {
               step = 1;
            }

            moveProgress += step;
            if(moveProgress >= 1000) {
               while(moveProgress >= 1000) {
                  moveProgress -= 1000;
               }

               // A heap sort with a min-heap leaves the largest key first, so the lowest row, and
               // within it the smallest x, is moved first.
               for(int i = activeCount >> 1; i >= 0; --i) {
                  siftDown(i, activeCount);
               }

               for(int i = activeCount - 1; i > 0; --i) {
                  swap(0, i);
                  siftDown(0, i);
               }

               placeEnd = activeCount;
               placeNext = 0;

               // placePiece may append gems past placeEnd; they wait for the next step.
               while(placeNext < placeEnd) {
                  int index = placeNext;
                  // The gem's reservation is released before it moves, so its target cell is free
                  // for placePiece to test and claim again.
                  releaseTargetCells(pieces[index].x, pieces[index].y, pieces[index].motion);
                  int x = pieces[index].x;
                  int y = pieces[index].y;
                  if(pieces[index].motion == 2 || pieces[index].motion == 1 || pieces[index].motion == 0) {
                     ++y;
                  }

                  if(pieces[index].motion == 3 || pieces[index].motion == 1) {
                     --x;
                  }

                  if(pieces[index].motion == 4 || pieces[index].motion == 0) {
                     ++x;
                  }

                  placePiece(x, y, pieces[index].value);
                  pieces[index].x = -1;
                  ++placeNext;
               }

               // Compact the remaining pieces to the front of the array
               int last = -1;

               for(int i = 0; i < activeCount; ++i) {
                  if(pieces[i].x != -1 && last != i) {
                     pieces[++last].x = pieces[i].x;
                     pieces[last].y = pieces[i].y;
                     pieces[last].value = pieces[i].value;
                     pieces[last].motion = pieces[i].motion;
                     pieces[i].x = -1;
                  }
               }

               activeCount = last + 1;
               if(activeCount == 0) {
                  if(tripleSettling) {
                     // Only the settle of the landed triple pays the 10 points, since
                     // dropLooseGems clears tripleSettling.
                     score += 10;
                  }

                  roundState = 3;
               }
            }
         }

         // Phases are checked in order in one call, so a phase set earlier in the same call (0 to
         // 1, 2 to 3, 3 to 4, 4 to 5 to 2) is handled in this frame too.
         if(roundState == 3) {
            processPendingActions();
         }

         if(roundState == 4) {
            updateBlink();
         }

         if(roundState == 5) {
            roundState = 2;
         }

         if(roundState == 6) {
            updateLevelComplete();
         }

         if(roundState == 7) {
            updateGameOver();
         }

         if(exiting) {
            return false;
         } else {
            // flashIndex steps every 128 ms, animating tiles 11 and 12.
            if(currentTime > flashTickTime + 128) {
               flashTickTime = currentTime;
               flashIndex = (flashIndex + 1) % 4;
            }

            // Messages move and expire even in phases that do not draw them.
            if(messageCount > 0) {
               // The message slots form a ring of 10 entries
               int first;
               int end;
               int wrapFirst;
               int wrapEnd;
               // The live messages run from messageHead for messageCount slots in a ring of 10.
               // With messageHead 8 and messageCount 4, slots 8..9 run and then 0..1 (8 + 4 - 1 -
               // 10 = 1). With messageHead 6 and messageCount 4, wrapEnd is -1 and the second loop
               // does nothing.
               if(messageHead + messageCount < 10) {
                  first = messageHead;
                  end = messageHead + messageCount - 1;
                  wrapFirst = -1;
                  wrapEnd = -1;
               } else {
                  first = messageHead;
                  end = 9;
                  wrapFirst = 0;
                  wrapEnd = messageHead + messageCount - 1 - 10;
               }

               for(int i = first; i <= end; ++i) {
                  updateFloatingMessage(i);
               }

               if(wrapFirst != -1) {
                  for(int i = wrapFirst; i <= wrapEnd; ++i) {
                     updateFloatingMessage(i);
                  }
               }
            }

            paintPending = true;
            return true;
         }
      }
   }

   private static void drawGame() {
      // Frames are counted even when they are skipped.
      ++gameFrameCount;
      if(levelCleared || exitRequested || newRoundStarted) {
         return;
      }

      // A full redraw rebuilds the background, border and panels; otherwise only the panels that
      // changed are redrawn.
      if(needsRedraw) {
         drawBackground();
         drawBorder();
         drawPanel(7, 108, 69, 16, 3);
         graphics.setColor(0);
         fillCorneredBox(10, 111, 63, 10);
         drawImage(8, 80, 4, 20, 0);
         drawPanelStatus();
         shownLevel = currentLevel;
         graphics.setColor(0);
         graphics.fillRect(88, 95, 23, 8);
         drawNumber(shownLevel + "", 99, 103, 33);
         // The shown score steps toward score every 128 ms.
         if(currentTime > scoreTickTime + 128) {
            scoreTickTime = currentTime;
            graphics.setColor(0);
            graphics.fillRect(11, 112, 60, 8);
            drawNumber(formatThousands(nextShownScore()), 41, 120, 33);
         } else if(needsRedraw) {
            graphics.setColor(0);
            graphics.fillRect(11, 112, 60, 8);
            drawNumber(formatThousands(shownScore), 41, 120, 33);
         }

         if(timedLevel) {
            drawTimer();
         } else {
            shownBlocksLeft = blocksLeft >= 0?blocksLeft:0;
            graphics.setColor(0);
            graphics.fillRect(88, 81, 23, 8);
            // The number shows steadily in phases 6 and 7, or above 20 outside phase 8; otherwise
            // it shows only in even 250 ms periods since counterBlinkStart, which makes it blink.
            if(roundState == 6 || roundState == 7 || roundState != 8 && shownBlocksLeft > 20 || (currentTime - counterBlinkStart) / 250 % 2 == 0) {
               drawNumber(shownBlocksLeft + "", 99, 89, 33);
            }
         }
      } else {
         if(currentLevel != shownLevel) {
            shownLevel = currentLevel;
            graphics.setColor(0);
            graphics.fillRect(88, 95, 23, 8);
            drawNumber(shownLevel + "", 99, 103, 33);
         }

         if(effectsActive || score != shownScore) {
            if(currentTime > scoreTickTime + 128) {
               scoreTickTime = currentTime;
               graphics.setColor(0);
               graphics.fillRect(11, 112, 60, 8);
               drawNumber(formatThousands(nextShownScore()), 41, 120, 33);
            } else if(needsRedraw) {
               graphics.setColor(0);
               graphics.fillRect(11, 112, 60, 8);
               drawNumber(formatThousands(shownScore), 41, 120, 33);
            }
         }

         if(timedLevel) {
            drawTimer();
         } else if(shownBlocksLeft <= 20 || blocksLeft != shownBlocksLeft) {
            shownBlocksLeft = blocksLeft >= 0?blocksLeft:0;
            graphics.setColor(0);
            graphics.fillRect(88, 81, 23, 8);
            if(roundState == 6 || roundState == 7 || roundState != 8 && shownBlocksLeft > 20 || (currentTime - counterBlinkStart) / 250 % 2 == 0) {
               drawNumber(shownBlocksLeft + "", 99, 89, 33);
            }
         }
      }

      // The next piece, the well and the phase overlay are drawn every frame.
      graphics.setColor(0);
      graphics.fillRect(88, 62, 23, 13);
      drawTile(nextPiece.middleGem, 96, 62);
      drawTile(nextPiece.leftGem, 92, 68);
      drawTile(nextPiece.rightGem, 100, 68);
      graphics.setColor(0);
      graphics.fillRect(10, 7, 63, 97);
      drawWellCorners();
      drawBoard(true);
      // Phase 8 shows the level intro text: the level alone on timed levels, the level and blocks
      // to clear otherwise.
      if(roundState == 8) {
         if(timedLevel) {
            drawTimer();
         } else {
            shownBlocksLeft = blocksLeft >= 0?blocksLeft:0;
            graphics.setColor(0);
            graphics.fillRect(88, 81, 23, 8);
            if(roundState == 6 || roundState == 7 || roundState != 8 && shownBlocksLeft > 20 || (currentTime - counterBlinkStart) / 250 % 2 == 0) {
               drawNumber(shownBlocksLeft + "", 99, 89, 33);
            }
         }

         String text;
         if(timedLevel) {
            text = replacePlaceholder(labels[62], currentLevel + "", 1);
         } else {
            text = replacePlaceholder(replacePlaceholder(labels[61], currentLevel + "", 1), blocksLeft + "", 2);
         }

         drawMessageBox(text, 4, 4, 12);
      } else if(roundState == 0) {
         drawMovingPiece();
      } else if(roundState == 1) {
         drawMovingGems();
      } else if(roundState == 2) {
         drawMovingGems();
         drawSettledGems();
      } else if(roundState != 3) {
         if(roundState == 4) {
            // Clear blink: raised colours alternate with their normal image, value 44 shows the
            // chain tile and 42 and 43 play a four-frame effect.
            for(int row = 2; row <= 17; ++row) {
               int y = 7 + 6 * (row - 2);

               for(int col = 0; col <= 7; ++col) {
                  int cell = blockValues[row * 8 + col];
                  int x = 10 + columnOffset(col << 1);
                  if(row % 2 != 1) {
                     x += 4;
                  }

                  if(cell >= 34 && cell <= 41) {
                     if(!blinkOn) {
                        cell -= 32;
                     }

                     drawTile(cell, x, y);
                  } else if(cell != 42 && cell != 43) {
                     if(cell == 44) {
                        drawTile(12, x, y);
                     }
                  } else {
                     int frame;
                     // The effect loops every 1536 ms: frame 0 until 256 ms, then 1 until 512 ms,
                     // 2 until 768 ms and 3 after that.
                     if(currentTime >= blastAnimStart + 1536) {
                        blastAnimStart = currentTime;
                        frame = 0;
                     } else if(currentTime >= blastAnimStart + 768) {
                        frame = 3;
                     } else if(currentTime >= blastAnimStart + 512) {
                        frame = 2;
                     } else if(currentTime >= blastAnimStart + 256) {
                        frame = 1;
                     } else {
                        frame = 0;
                     }

                     if(cell == 42) {
                        drawImage(31 + frame, x, y, 20, 0);
                     } else if(cell == 43) {
                        // The blast area is only highlighted during the first 128 ms of each
                        // cycle.
                        if(currentTime < blastAnimStart + 128) {
                           drawBlastArea(col, row);
                        }

                        drawImage(27 + frame, x, y, 20, 0);
                     }
                  }
               }
            }
         } else if(roundState == 5) {
            drawMovingGems();
         } else if(roundState == 7) {
            drawFloatingMessages();
            drawMessageBox(labels[47], 4, 4, 12);
         } else if(roundState == 6) {
            drawFloatingMessages();
            if(timedLevel && (blocksLeft == blocksAtStart || colorGemTotal > 0)) {
               drawMessageBox(labels[46], 4, 4, 12);
            } else if(currentLevel >= 30) {
               drawMessageBox(replacePlaceholder(labels[45], currentLevel + "", 1), 4, 4, 12);
            } else {
               int labelIndex;
               // The message depends on the level band: up to 5, 6..10, 11..15 and above.
               if(currentLevel <= 5) {
                  labelIndex = 56;
               } else if(currentLevel <= 10) {
                  labelIndex = 57;
               } else if(currentLevel <= 15) {
                  labelIndex = 58;
               } else {
                  labelIndex = 59;
               }

               String text = labels[44] + "\n" + labels[labelIndex];
               text = replacePlaceholder(text, currentLevel + "", 1);
               drawMessageBox(text, 4, 4, 12);
            }
         }
      }

      if(roundState != 7 && roundState != 6) {
         drawFloatingMessages();
      }

      needsRedraw = false;
   }

   private static void loadLevelConfig() {
      int level = currentLevel;
      // Levels above 31 reuse level 31's data.
      if(currentLevel > 31) {
         level = 31;
      }

      // resourceOffsets[77 + 3k] holds a block id, offset and length for entry k; entries 3..33
      // are level configs and 34..64 level boards.
      int[] data = loadIntBlock(resourceOffsets[77 + (3 + level - 1) * 3], resourceOffsets[77 + (3 + level - 1) * 3 + 1], resourceOffsets[77 + (3 + level - 1) * 3 + 2], null);
      boolean timed = false;
      if(data[0] == 1) {
         timed = true;
      }

      timedLevel = timed;
      blocksLeft = data[1];
      blastChance = data[2];
      chainInterval = data[3];
      stoneChance = data[4];
      fallTimeSetting = data[5];
      minBlockValue = data[6];
      maxBlockValue = data[7];
      if(blocksLeft == -1) {
         // A -1 block count comes from the level number: level 31 gives 300 + 75 = 375.
         blocksLeft = 300 + 5 * (level - 16);
         if(blocksLeft > 999) {
            blocksLeft = 999;
         }
      }

   }

   private static void setupBoard() {
      int level = currentLevel;
      if(currentLevel > 31) {
         level = 31;
      }

      levelCleared = false;
      // The layout of the level's board, 144 ints.
      int[] data = loadIntBlock(resourceOffsets[77 + (34 + level - 1) * 3], resourceOffsets[77 + (34 + level - 1) * 3 + 1], resourceOffsets[77 + (34 + level - 1) * 3 + 2], null);

      for(int i = 0; i < 144; ++i) {
         blockValues[i] = data[i];
      }

      blocksAtStart = blocksLeft;
      shownBlocksLeft = blocksLeft;
      // For example, fallTimeSetting 7 gives 8192.
      fallDuration = 8192 * fallTimeSetting / 7;
      lowBlocksWarned = false;
      clearCellStack();

      // Fill random cells, rerolling while they would form a group of four or more
      for(int row = 2; row <= 17; ++row) {
         for(int col = 0; col <= 7; ++col) {
            // Cells holding 1 in the layout are filled with random values, which are drawn again
            // while they would form a group of four or more.
            if(blockValues[row * 8 + col] == 1) {
               do {
                  clearCellStack();
                  int value = minBlockValue + nextRandom() % (maxBlockValue - minBlockValue + 1);
                  blockValues[row * 8 + col] = value;
               } while(countConnectedCells(col, row) >= 4);

               clearCellStack();
            }
         }
      }

      colorGemTotal = 0;

      for(int i = 0; i < 8; ++i) {
         colorGemCounts[i] = 0;
         colorCleared[i] = false;
      }

      // Cells 2..9 are counted by kind into colorGemCounts[value - 2], and colorGemTotal holds
      // their total.
      for(int i = 0; i < 144; ++i) {
         int value;
         if((value = blockValues[i]) >= 2 && value <= 9) {
            ++colorGemCounts[value - 2];
            ++colorGemTotal;
         }
      }

      chainCounter = 3;
      levelStartPending = true;
   }

   public GameCanvas() {
      // Leaves the statics untouched; only the constructor taking the MIDlet sets instance and
      // creates the loop thread.
      super(false);
   }

   public GameCanvas(MainMidlet midlet) {
      super(false);
      gameApp = midlet;
      instance = this;
      // The canvas covers the whole screen.
      this.setFullScreenMode(true);
      gameThread = new Thread(this);
   }

    private static boolean saveHighScores() {
        // Writes scoreData and then scoreNames to record 420 followed by the table number; it does
        // nothing while no table is loaded.
        if (loadedScoreTable < 0) {
            return false;
        }
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int index = 0; index < scoreData.length; index++) {
                dataOut.writeInt(scoreData[index]);
            }
            for (int index = 0; index < scoreNames.length; index++) {
                dataOut.writeUTF(scoreNames[index]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return writeRecord(new StringBuffer("420").append(loadedScoreTable).toString(), data);
        } catch (Exception ignored) {}
        return false;
    }

    private static void resetHighScores() {
        // resetHighScoreTable overwrites loadedScoreTable, so the previously selected number is put
        // back afterwards. Only table 0 is reset.
        int table = loadedScoreTable;
        for (int index = 0; index < 1; index++) {
            resetHighScoreTable(index);
        }
        loadedScoreTable = table;
    }

    // Score values: 0-9 scores, 10-19 ranks, 20-29 levels, 30-39 timestamps, 40-49 extra.
    private static void resetHighScoreTable(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = table;
        for (int rank = 0; rank < 10; rank++) {
            scoreData[rank + 10] = rank + 1;
            scoreData[rank] = defaultScore();
            scoreData[rank + 20] = defaultLevel();
            scoreNames[rank] = defaultName();
            scoreData[rank + 40] = 0;
            scoreData[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[rank + 10] = "";
        }
        saveHighScores();
    }

    private static void releaseHighScores() {
        // Frees the table; the next use loads it again.
        if (scoreData != null) {
            for (int index = 0; index < 20; index++) {
                scoreNames[index] = null;
            }
            scoreData = null;
            scoreNames = null;
            return;
        }
    }

    private static String highScoreText(int table) {
        if (loadedScoreTable != table) {
            loadScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int rank = 0; rank < 10; rank++) {
            buffer.append('\u0014');
            buffer.append(scoreData[rank + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[rank]);
            buffer.append('\u0015');
            buffer.append(scoreData[rank]);
        }
        return buffer.toString();
    }

    // Wraps text into lines; \u0014, \u0015 and \u0016 switch the anchor of the following text.
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        // With remember set, the arguments are kept so run can lay the text out again when the
        // game resumes.
        if (remember) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        // Anchor 17 is TOP|HCENTER, 20 TOP|LEFT and 24 TOP|RIGHT.
        int anchor = 17;
        for (int line = 0; line < 140; line++) {
            lineTexts[line] = null;
            lineValues[line] = null;
        }
        System.gc();
        wrapWidth = width;
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        maxLineWidth = 0;
        String label = null;
        int valueStart = -1;
        int hasText = 0;
        highlightParagraph = -1;
        int paragraph = 0;
        lineParagraphs = new byte[140];
        int lastPump = (int) System.currentTimeMillis();
        layoutReady = false;
        for (; pos < text.length(); pos++) {
            // While the main loop is not running, a long layout calls showLoadingBox at most every
            // 250 ms.
            if ((!gameStarted || !gameScreenActive && gameStarted) && (int) (System.currentTimeMillis() - lastPump) > 250) {
                showLoadingBox();
                lastPump = (int) System.currentTimeMillis();
            }
            int breakLine = 1;
            int backStep = 0;
            int lineEnd = pos;
            int nextAnchor = -1;
            char ch;
            // A newline counts a paragraph; breakLine stays 1, so the line ends here.
            if ((ch = text.charAt(pos)) == '\n') {
                paragraph++;
            } else if (ch == '\u0014') {
                nextAnchor = 20;
            } else if (ch == '\u0016') {
                nextAnchor = 17;
            } else if (ch == '\u0015') {
                if (anchor == 20 && valueStart < 0) {
                    label = text.substring(lineStart + 1, pos);
                    valueStart = pos;
                    breakLine = 0;
                    ch = ' ';
                } else {
                    nextAnchor = 24;
                }
            } else {
                hasText = 1;
                breakLine = 0;
            }
            // Control characters before any text on a line only change its anchor and are skipped.
            if (hasText == 0 && nextAnchor != -1) {
                anchor = nextAnchor;
                breakLine = 0;
                nextAnchor = -1;
                lineStart++;
            } else if (breakLine == 0 && measureText(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = 1;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextAnchor = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    backStep = 1;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            if (breakLine == 0 && pos == text.length() - 1) {
                breakLine = 1;
                lineEnd = text.length();
            }
            if (breakLine != 0) {
                if (valueStart >= 0) {
                    lineTexts[lineCount] = label;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    // -65535 marks a label/value line. drawLines draws the label on the left
                    // and the value right-aligned at the wrap width.
                    lineAnchors[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                lineStart = lineEnd;
                pos = lineEnd;
                if (backStep != 0) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = 0;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
                lineParagraphs[lineCount] = (byte) paragraph;
                int lineWidth;
                if ((lineWidth = measureText(font, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // Pages are rounded up: 11 lines at 5 per page give 3.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        maxScroll = lineCount - linesPerPage;
        layoutReady = true;
        System.gc();
    }

    private static void drawLines(int font, int x, int y, int firstLine) {
        // Draws nothing while a layout is being built.
        if (!layoutReady) {
            return;
        }
        int line = firstLine;
        int color = graphics.getColor();
        while (line < firstLine + linesPerPage && line < lineCount) {
            // Lines outside the 140 entries are skipped.
            if (line >= 0 && line < 140) {
                int lineAnchor = lineAnchors[line];
                int lineX = x;
                int hasValue = 0;
                if (lineAnchor == -65535) {
                    lineAnchor = 20;
                    hasValue = 1;
                }
                // Bit 1 (HCENTER) moves x to the middle of the wrap width, and bit 8 (RIGHT) moves
                // it to the right edge, matching the anchor given to drawNumber.
                if ((lineAnchor & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((lineAnchor & 8) != 0) {
                    lineX = x + wrapWidth;
                }
                if (lineParagraphs[line] == highlightParagraph) {
                    graphics.setColor(highlightColor);
                } else {
                    graphics.setColor(color);
                }
                drawText(font, lineTexts[line], lineX, y, lineAnchor);
                if (hasValue != 0) {
                    drawText(font, lineValues[line], lineX + wrapWidth, y, 24);
                }
                y += getFontHeight(font);
                line++;
                continue;
            }
            line++;
        }
        graphics.setColor(color);
    }

    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
        // The text is wrapped to the box width minus the side padding.
        layoutText(font, text, width - (padX << 1), height - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        // Text shorter than the box is centred vertically.
        if ((textHeight = lineCount * getFontHeight(font)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            // The vertical shrink only applies when everything fits on one page. drawMessageBox
            // passes 12, bits 4 and 8, so its box shrinks around the text from both ends.
            if (pageCount == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            // Horizontal shrink: bits 1 and 2 together centre the box on the widest line, bit 1
            // alone takes half the spare width from the left, bit 2 alone half from the right.
            int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // The padding goes back on around the text area.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxFont = font;
        scrollLine = 0;
    }

    private static boolean scrollText(int key) {
        // Key 2 scrolls down and 4 up; the result is false when the scroll hit its limit.
        if (key == 2 && ++scrollLine > maxScroll) {
            scrollLine = maxScroll;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    // Splits a count of seconds into year, month, day and time of day.
    private static void computeDate(int seconds) {
        // Days are split into four-year blocks of 1461 days and months into groups of 153 days per
        // five months, counted from March; month / 10 carries January and February into the next
        // year.
        day = seconds / 86400 + 718812 + 730 - 28 - 31;
        timeOfDay = seconds % 86400;
        year = (day * 4 + 3) / 1461;
        day -= year * 1461 / 4;
        month = (day * 5 + 2) / 153;
        day += 1 - (month * 153 + 2) / 5;
        int yearCarry = month / 10;
        month += 3 - 12 * yearCarry;
        year += yearCarry;
    }

    private static void setDateField(int field, int value) {
        String valueText = new StringBuffer().append(value).toString();
        dateText = replacePlaceholder(dateText, valueText, field);
    }

    private static String formatDate(String pattern) {
        // Fills %1 year, %2 month, %3 day, %4 hours, %5 minutes and %6 seconds.
        dateText = pattern;
        setDateField(1, year);
        setDateField(2, month);
        setDateField(3, day);
        setDateField(4, timeOfDay / 3600);
        setDateField(5, timeOfDay / 60 % 60);
        setDateField(6, timeOfDay % 60);
        return dateText;
    }

    /**
     * Runs its own loop on the calling thread until input is confirmed or gameThread is cleared.
     * gameScreenActive is false meanwhile and is restored on return.
     */
    private static String editText(String title, String initial, int leftLabel, int maxLength) {
        inputTitle = title;
        inputLeftLabel = leftLabel;
        // The 51 letter bytes and the 11 start offsets both come from block 0.
        keyChars = loadByteBlock(0, 0, 51, null);
        keyCharOffsets = loadByteBlock(0, 51, 11, null);
        inputMaxLength = maxLength;
        if (initial == null) {
            inputText = "";
        } else {
            inputText = initial;
        }
        charCycle = 0;
        inputActive = true;
        inputDone = false;
        lastInputKey = -1;
        lastTapTime = elapsedMs;
        // gameScreenActive is cleared, so currentTime stops and keys go to text entry; it is put
        // back on return.
        boolean wasActive = gameScreenActive;
        gameScreenActive = false;
        clearKeys();
        paintPending = true;
        needsRedraw = true;
        while (!inputDone && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
                if (gameThread == null) {
                    break;
                }
            }
            // The same light handling as in run.
            if (lightsDeadline >= 0L && lightsDeadline < System.currentTimeMillis()) {
                DeviceControl.setLights(1, 1);
                lightsDeadline = -1;
            }
            if (clockMillis - lastLightRefresh >= 3000L) {
                updateLights();
                lastLightRefresh = clockMillis;
            }
            updateFrameTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestPaint();
            do {
                keyEventSeen = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {}
            } while (!paintDone || keyEventSeen);
            paintPending = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        inputActive = false;
        gameScreenActive = wasActive;
        return inputText;
    }

    // Multi-tap text entry: repeated presses of a digit key within a second cycle through its letters.
    private static void handleInputKey(int key) {
        // Key 16 ends the current letter, so the next press of the same key starts a new one.
        if (matchesKey(key, 16)) {
            lastInputKey = -1;
            return;
        }
        int digitKey;
        if ((digitKey = keyToDigit(key)) != -1) {
            // The same key within a second replaces the last letter with the key's next one,
            // wrapping to the first after the last.
            if (lastInputKey == digitKey && elapsedMs - lastTapTime < 1000) {
                if (++charCycle == keyCharOffsets[digitKey + 1] - keyCharOffsets[digitKey]) {
                    charCycle = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digitKey] + charCycle]).toString();
            } else if (lastInputKey != digitKey || elapsedMs - lastTapTime >= 1000) {
                charCycle = 0;
                // At full length, a new letter replaces the last one.
                if (inputText.length() == inputMaxLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digitKey] + charCycle]).toString();
            }
            lastTapTime = elapsedMs;
            lastInputKey = digitKey;
            return;
        }
        if (matchesKey(key, 262148)) {
            inputDone = true;
            return;
        }
        // Key 13 deletes the last character.
        if (matchesKey(key, 13)) {
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycle = 0;
                blinkPhase = true;
            }
            lastTapTime = elapsedMs;
            lastInputKey = -1;
        }
    }

    private static int min(int first, int second) {
        if (first <= second) {
            return first;
        }
        return second;
    }

    private static int max(int first, int second) {
        if (first >= second) {
            return first;
        }
        return second;
    }

    private static String formatThousands(int value) {
        // A dot goes in after every three digits from the right, but not before the first digit:
        // 1234567 gives 1.234.567.
        String digits = new StringBuffer().append(value).toString();
        String result = "";
        int length = digits.length();
        for (int index = 0; index < length; index++) {
            result = new StringBuffer().append(digits.charAt(length - index - 1)).append(result).toString();
            if (index % 3 == 2 && index < length - 1) {
                result = new StringBuffer(".").append(result).toString();
            }
        }
        return result;
    }

    private static void updateLoading() {
        // If elapsedMs went backwards, the last update counts as 100 ms ago, so a frame is drawn
        // at once.
        if (lastLoadingUpdate > elapsedMs) {
            // If elapsedMs went back, the last paint counts as 100 ms ago, so a paint happens at
            // once.
            lastLoadingUpdate = elapsedMs - 100;
        }
        if (elapsedMs - lastLoadingUpdate >= 1000) {
            loadingRedraw = true;
        }
        // Paints at most every 100 ms unless a redraw is forced.
        if (loadingRedraw || needsRedraw || elapsedMs - lastLoadingUpdate >= 100) {
            waitForPaint();
            lastLoadingUpdate = elapsedMs;
        }
    }

    private static void drawLoading() {
        // The background is only redrawn when loadingRedraw asks for it, so the bar animates over
        // what is already there.
        if (assetsReady && elapsedMs >= 1000) {
            if (loadingRedraw) {
                loadingStart = elapsedMs;
                drawBackground();
                loadingRedraw = false;
            }
        } else {
            graphics.setColor(14483456);
            graphics.fillRect(0, 0, 128, 128);
        }
        // The bar fills 64 px over 3000 ms, then starts again.
        loadingProgress = 64 * (elapsedMs - loadingStart) / 3000;
        if (loadingProgress >= 64) {
            loadingProgress = 0;
            loadingStart = elapsedMs;
        }
        if (assetsReady) {
            graphics.setColor(16763904);
            outlineColor = 0;
            drawText(512, labels[31], 64, 64, 33);
        }
        // The bar is at most 16 px tall.
        int barHeight = min(getFontHeight(512), 16);
        graphics.setColor(16776960);
        graphics.drawRect(31, 65, 66, barHeight);
        graphics.setColor(0);
        graphics.drawRect(32, 66, 64, barHeight - 2);
        graphics.fillRect(32, 66, 64, barHeight - 2);
        graphics.setColor(16776960);
        graphics.drawRect(32, 66, loadingProgress, barHeight - 2);
        graphics.fillRect(32, 66, loadingProgress, barHeight - 2);
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        // The generator is created on first use, from the default seed.
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Width in pixels of a number drawn with the digit images.
    private static int numberWidth(String text) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            int isSpace = 0;
            if (ch == ' ') {
                isSpace = 1;
            }
            int space = isSpace;
            if (ch >= '0' && ch <= '9') {
                // Digits use images 44..53, a dot is 2 px and a space 3 px; every character except
                // a space is followed by a 1 px gap, except the last.
                width += getTileWidth(44 + (ch - 48));
            } else if (ch == '.') {
                width += 2;
            } else if (space != 0) {
                width += 3;
            }
            if (space == 0 && index < text.length() - 1) {
                width++;
            }
        }
        return width;
    }

    private static void drawNumber(String text, int x, int y, int anchor) {
        // Digits are drawn bottom-anchored as 8 px high: TOP puts their top at y, VCENTER
        // centres them on y, and BOTTOM puts their bottom at y.
        y += 8;
        // The number is placed horizontally by its measured width.
        int width = numberWidth(text);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 8;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= 4;
        }
        for (int index = 0; index < text.length(); index++) {
            int glyph = -1;
            char ch;
            if ((ch = text.charAt(index)) >= '0' && ch <= '9') {
                width = getTileWidth(glyph = 44 + (ch - 48));
            } else if (ch == ' ') {
                x += 3;
            } else if (ch == '.') {
                glyph = 54;
                width = 2;
            }
            if (glyph != -1) {
                // Each glyph is drawn bottom-left at y.
                drawImage(glyph, x, y, 36, 0);
                x += width + 1;
            }
        }
    }

    private static void handleLevelSelectKey(int key) {
        // The side keys only work once more than one level has been reached.
        if (settings[3] > 1) {
            // The held state is checked, which includes the key just pressed; the level wraps
            // between 1 and settings[3].
            if (isKeyDown(131089)) {
                int level;
                if ((level = currentLevel) > 1) {
                    level--;
                    currentLevel = level;
                } else {
                    currentLevel = settings[3];
                }
            } else if (isKeyDown(131087)) {
                int level;
                if ((level = currentLevel) < settings[3]) {
                    level++;
                    currentLevel = level;
                } else {
                    currentLevel = 1;
                }
            }
        }
        // The confirm key starts the game at currentLevel, and the back key returns to the
        // previous menu.
        if (matchesKey(key, 262148)) {
            leaveMenus = true;
            return;
        }
        if (matchesKey(key, 13)) {
            activateItem(13, 1);
            return;
        }
    }

    private static void drawLevelSelect() {
        drawBackground();
        int titleWidth = measureText(513, labels[8]);
        graphics.setColor(16763904);
        outlineColor = 0;
        drawText(513, labels[8], 64 - (titleWidth >> 1), 8, 20);
        int level;
        // The shown level is at least 1, even before currentLevel is set.
        if ((level = currentLevel) < 1) {
            level = 1;
        }
        int hasLeft = 0;
        if (settings[3] > 1) {
            hasLeft = 1;
        }
        int leftEnabled = hasLeft;
        int hasRight = 0;
        if (settings[3] > 1) {
            hasRight = 1;
        }
        int rightEnabled = hasRight;
        // The arrow size is rounded down to an even number so its tip sits on a whole pixel row.
        int size = arrowSize - arrowSize % 2;
        int leftTipX = leftArrowX;
        int leftTipY = arrowY + (size >> 1);
        int leftTopX = leftArrowX + (size >> 1);
        int leftTopY = arrowY;
        int leftBottomX = leftArrowX + (size >> 1);
        int leftBottomY = arrowY + size;
        graphics.setColor(0);
        // Each arrow is drawn in black 1 px left and 1 px down first, as a shadow.
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(leftTipX - 1, leftTipY + 1, leftTopX - 1, leftTopY + 1, leftBottomX - 1, leftBottomY + 1, graphics.getColor() & 0xffffff | 0xff000000);
        if (leftEnabled == 0) {
            graphics.setColor(5592405);
        } else {
            graphics.setColor(16777215);
        }
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(leftTipX, leftTipY, leftTopX, leftTopY, leftBottomX, leftBottomY, graphics.getColor() & 0xffffff | 0xff000000);
        String levelText = new StringBuffer().append(level).toString();
        graphics.setColor(16763904);
        outlineColor = 0;
        // The level number is centred between the arrows.
        drawText(512, levelText, leftArrowX + (levelBoxWidth >> 1), arrowY + (arrowSize >> 3), 17);
        int rightTipX = rightArrowX;
        int rightTipY = arrowY + (size >> 1);
        int rightTopX = rightArrowX - (size >> 1);
        int rightTopY = arrowY;
        int rightBottomX = rightArrowX - (size >> 1);
        int rightBottomY = arrowY + size;
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(rightTipX - 1, rightTipY + 1, rightTopX - 1, rightTopY + 1, rightBottomX - 1, rightBottomY + 1,
                graphics.getColor() & 0xffffff | 0xff000000);
        if (rightEnabled == 0) {
            graphics.setColor(5592405);
        } else {
            graphics.setColor(16777215);
        }
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(rightTipX, rightTipY, rightTopX, rightTopY, rightBottomX, rightBottomY, graphics.getColor() & 0xffffff | 0xff000000);
        drawSoftKeys(3, 18);
    }

   private static void drawPanel(int x, int y, int w, int h, int border) {
      graphics.setColor(12255232);
      // Above 1, the border gets edge lines, corner images (mirrored with transform 4 on the right
      // side) and inner bands border - 1 pixels thick; a border of 1 is a plain rectangle.
      if (border > 1) {
         drawHLine(x + 5, y, x + w - 5);
         drawVLine(x, y + 5, y + h - 5 - 1);
         drawVLine(x + w - 1, y + 5, y + h - 5 - 1);
         drawHLine(x + 5, y + h - 1, x + w - 5);
         drawImage(3, x, y, 20, 0);
         drawImage(3, x + w, y, 24, 4);
         drawImage(2, x, y + h, 36, 0);
         drawImage(2, x + w, y + h, 40, 4);
         graphics.setColor(16763904);
         graphics.fillRect(x + 1, y + 5, border - 1, h - 10);
         graphics.fillRect(x + w - border, y + 5, border - 1, h - 10);
         graphics.fillRect(x + 5, y + 1, w - 10, border - 1);
         graphics.fillRect(x + 5, y + h - border, w - 10, border - 1);
         graphics.setColor(16776960);
         graphics.fillRect(x + 5, y + 1, w - 10 + 1, 1);
         return;
      }
      if (border == 1) {
         graphics.drawRect(x, y, w - 1, h - 1);
      }
   }

   private static void drawPanelStatus() {
      graphics.setColor(16763904);
      // Background and three number boxes of the side panel: the next piece, the blocks or timer,
      // and the level.
      graphics.fillRect(87, 61, 26, 44);
      graphics.setColor(0);
      fillCorneredBox(87, 61, 25, 15);
      graphics.setColor(0);
      fillCorneredBox(87, 80, 25, 10);
      graphics.setColor(0);
      fillCorneredBox(87, 94, 25, 10);
      drawPanel(84, 58, 31, 49, 3);
      graphics.setColor(16776960);
      drawHLine(88, 76, 110);
      drawHLine(88, 104, 110);
      drawHLine(88, 90, 110);
      drawHLine(11, 121, 70);
   }

   private static void drawBorder() {
      graphics.setColor(16763904);
      // Frame around the well at x 10..73 and y 7..104.
      graphics.fillRect(10, 7, 64, 3);
      graphics.fillRect(10, 102, 64, 3);
      graphics.fillRect(10, 7, 3, 97);
      graphics.fillRect(70, 7, 3, 97);
      graphics.setColor(16776960);
      drawHLine(11, 104, 71);
      drawPanel(7, 4, 69, 103, 3);
   }

   private static void drawBoard(boolean clip) {
      if (clip) {
         // Clips to the well while drawing.
         setClipRect(10, 7, 63, 97);
      }

      // start one row higher when the row above the board is occupied
      int startRow = 2;
      // Row 1 is drawn too once any of its cells is filled.
      for (int i = 0; startRow == 2 && i <= 7; i++) {
         if (blockValues[8 + i] != 0) {
            startRow--;
         }
      }

      for (int row = startRow; row <= 17; row++) {
         // Rows are 6 px apart, with row 2 at y 7.
         int y = 6 * (row - 2) + 7;
         for (int col = 0; col <= 7; col++) {
            int tile;
            if ((tile = blockValues[row * 8 + col]) != 0) {
               int x;
               // Rows are staggered. Odd rows use even half-columns and even rows use odd ones, so
               // even rows sit 4 px further right. drawBlastArea, drawSettledGems and
               // drawMovingGems must follow the same rule.
               if (row % 2 == 1) {
                  x = columnOffset(col << 1);
               } else {
                  x = columnOffset((col << 1) + 1);
               }
               x += 10;
               drawTile(tile, x, y);
            }
         }
      }

      if (clip) {
         setClipRect(0, 0, 128, 128);
      }
   }

   private static void drawBlastArea(int column, int row) {
      int odd = 0;
      if (row % 2 == 1) {
         odd = 1;
      }

      int oddLimit = 7 - odd;
      int evenLimit = odd + 6;
      // Rows above row 2 are outside the visible well, so the highlight starts at row 2.
      int firstRow = max(row - 5, 2);
      int lastRow = min(row + 5, 17);

      for (int r = firstRow; r <= lastRow; r++) {
         int distance;
         if ((distance = r - row) < 0) {
            distance *= -1;
         }

         int half = distance >> 1;
         int firstCol;
         int lastCol;
         if (distance % 2 == 1) {
            // The same band as explodeBlast, so the highlight covers exactly the cells the blast
            // turned.
            firstCol = max(0, odd != 0 ? column + (half - 3) : column + (half - 2));
            lastCol = min(oddLimit, odd != 0 ? column + (2 - half) : column + (3 - half));
         } else {
            firstCol = max(0, column + (half - 3));
            lastCol = min(evenLimit, column + (3 - half));
         }

         int y = 6 * (r - 2) + 7;

         for (int c = firstCol; c <= lastCol; c++) {
            int x = columnOffset(c << 1);
            x += 10;
            if (r % 2 != 1) {
               x += 4;
            }

            drawImage(43, x, y, 20, 0);
         }
      }
   }

   private static void drawTile(int tile, int x, int y) {
      // Values 2..10 use images 9..17, 34..41 use 35..42, 13 uses 18, and 11 and 12 animate with
      // flashIndex from images 19 and 23.
      if (tile >= 2 && tile <= 10) {
         drawImage(9 + (tile - 2), x, y, 20, 0);
         return;
      }

      if (tile >= 34 && tile <= 41) {
         drawImage(35 + (tile - 34), x, y, 20, 0);
         return;
      }

      if (tile == 13) {
         drawImage(18, x, y, 20, 0);
         return;
      }

      if (tile == 11) {
         drawImage(19 + flashIndex, x, y, 20, 0);
         return;
      }

      if (tile == 12) {
         drawImage(23 + flashIndex, x, y, 20, 0);
      }
   }

   private static void drawSettledGems() {
      setClipRect(10, 7, 63, 97);

      for (int i = 0; i < settledCount; i++) {
         // Same placement rule as drawBoard.
         int y = 7 + (settledRow[i] - 2) * 6;
         int x = 10 + columnOffset(settledCol[i] << 1);
         if (settledRow[i] % 2 != 1) {
            x += 4;
         }

         drawTile(settledTile[i], x, y);
      }

      setClipRect(0, 0, 128, 128);
   }

   private static void drawMovingPiece() {
      int leftY;
      int rightY;
      int middleY;
      // Flipped: the side gems sit in the lower row and the middle gem above them.
      if (activePiece.flipped) {
         leftY = (1 + activePiece.row - 2) * 6;
         rightY = (1 + activePiece.row - 2) * 6;
         middleY = (activePiece.row - 2) * 6;
      } else {
         leftY = (activePiece.row - 2) * 6;
         rightY = (activePiece.row - 2) * 6;
         middleY = (1 + activePiece.row - 2) * 6;
      }

      // fallProgress 0 draws the piece a row higher and 1000 at its row, so 500 gives -3 px.
      int fall = 6 * activePiece.fallProgress / 1000 - 6;
      leftY += fall;
      rightY += fall;
      middleY += fall;

      setClipRect(10, 7, 63, 97);
      // Half-columns col - 2, col - 1 and col are the left, middle and right gem positions.
      drawTile(activePiece.leftGem, 10 + columnOffset(activePiece.col - 2), 7 + leftY);
      drawTile(activePiece.rightGem, 10 + columnOffset(activePiece.col), 7 + rightY);
      drawTile(activePiece.middleGem, 10 + columnOffset(activePiece.col - 1), 7 + middleY);
      setClipRect(0, 0, 128, 128);
   }

   private static int columnOffset(int halfColumn) {
      // For non-negative input this is 4 px per half-column: 5 gives 2 * 7 + 2 + 4 = 20.
      return halfColumn % 2 == 0 ? (halfColumn * 7 >> 1) + (halfColumn >> 1) : (halfColumn >> 1) * 7 + (halfColumn > 1 ? (halfColumn >> 1) + 4 : 4);
   }

   private static void drawTimer() {
      int remaining;
      if (roundState == 6) {
         // After the level completes the time left is frozen; before the start key it shows the
         // full 30 s.
         remaining = 30000 - (levelEndTime - levelTimerStart);
      } else if (roundState == 8) {
         remaining = 30000;
      } else {
         remaining = 30000 - (currentTime - levelTimerStart);
      }

      // warn once when the remaining time drops below ten seconds
      if (frameStep + remaining > 10000 && remaining <= 10000) {
         // The test is true only while remaining lies in (10000 - frameStep, 10000].
         addMessage(labels[55], 16711680, 41, 55, 250, 16776960);
      }

      int seconds;
      if ((seconds = remaining / 1000) < 0) {
         seconds = 0;
      }

      graphics.setColor(0);
      graphics.fillRect(88, 81, 23, 8);
      // the last ten seconds blink
      if (roundState == 6 || roundState == 7 || roundState != 8 && remaining > 10000 || remaining / 250 % 2 == 0) {
         // The seconds shown are clamped at 0.
         drawNumber(new StringBuffer().append(seconds).toString(), 99, 89, 33);
      }
   }

   private static void drawMovingGems() {
      setClipRect(10, 7, 63, 97);
      // All gems share the same step progress.
      int progress = moveProgress;

      for (int i = 0; i < activeCount; i++) {
         int motion = pieces[i].motion;
         int tile = pieces[i].value;
         int column = pieces[i].x;
         int row = pieces[i].y;
         // dx starts at -3 so a gem is centred on its half-column; each motion adds its part of
         // the step for the current progress.
         int dx = -3;
         int dy = 0;
         if (motion == 0) {
            // The multiply happens before >> 13, so the easeCurve result is scaled by 1/8192. A
            // result of 8192 gives the full 6 px drop.
            dy = 6 - (6 * easeCurve(1000 - progress) >> 13);
            dx = -3 + (4 * easeCurve(progress) >> 13);
         } else if (motion == 1) {
            dy = 6 - (6 * easeCurve(1000 - progress) >> 13);
            dx = -3 - (2 + (4 * easeCurve(progress) >> 13));
         } else if (motion == 2) {
            dy = 6 * progress / 1000;
         } else if (motion == 4) {
            dx = -3 + 4 * progress / 1000;
         } else if (motion == 3) {
            dx = -3 - 4 * progress / 1000;
         } else if (motion == 7) {
            dy = 6 - (6 * easeCurve(1000 - progress) >> 13);
            dx = -3 + (8 * easeCurve(progress) >> 13);
         } else if (motion == 8) {
            dy = 6 - (6 * easeCurve(1000 - progress) >> 13);
            dx = -3 - (2 + (8 * easeCurve(progress) >> 13));
         }

         // The gem's position is its half-column and row plus the offset within the current step.
         drawTile(tile, 10 + columnOffset(column) + dx, 7 + 6 * (row - 2) + dy);
      }

      setClipRect(0, 0, 128, 128);
   }

   private static void measureFont() {
      // Finds the widest character a name can hold, to size the entry box and the name limit.
      gameFrameCount = 0;
      charWidthMax = 0;

      int width;
      for (char c1 = 'a'; c1 <= 'z'; ++c1) {
         if ((width = measureText(0, (new StringBuffer()).append(c1).toString())) > charWidthMax) {
            charWidthMax = width;
         }
      }

      for (char c2 = 'A'; c2 <= 'Z'; ++c2) {
         if ((width = measureText(0, (new StringBuffer()).append(c2).toString())) > charWidthMax) {
            charWidthMax = width;
         }
      }

      if (measureText(0, "_") > charWidthMax) {
         charWidthMax = measureText(0, "_");
      }

      if (measureText(0, "<") > charWidthMax) {
         charWidthMax = measureText(0, "<");
      }

      if (measureText(0, ">") > charWidthMax) {
         charWidthMax = measureText(0, ">");
      }

      // The name limit is what fits in 108 px next to the cursor: with a 4 px underscore and 13 px
      // letters, (108 - 4) / 13 = 8.
      nameMaxLength = (108 - measureText(0, "_")) / charWidthMax;
      if (nameMaxLength > 8) {
         nameMaxLength = 8;
      }

      // entryScoreTable becomes -1, which is non-zero, so the next updateGameOver reloads the
      // scores.
      currentLevel = 1;
      resumeSavedGame = false;
      entryScoreTable = -1;
   }

   private static void initGame() {
      // Loads the easing table, strings, tiles and sounds the game needs.
      easeTable = loadIntBlock(0, 62, 100, null);
      lastMessage = null;
      stopMusic();
      leftKeyHeld = rightKeyHeld = newRoundStarted = exitRequested = false;
      shownLevel = 0;
      loadStrings(3);
      loadTileGroup(2);
      loadSoundGroup(1);

      int i4;

      scoreTickTime = flashTickTime = 0;
      flashIndex = blastAnimStart = 0;
      // The message ring gets ten fresh entries.
      floatingMessages = new ItemInfo[10];

      for (i4 = 0; i4 < 10; ++i4) {
         floatingMessages[i4] = new ItemInfo();
      }
      messageHead = 0;
      messageCount = 0;
      singleMessageMode = false;
      // singleMessageMode is set when any of labels 48 to 55 measures at least 61 with
      // measureText(1024, ...).
      for (i4 = 48; i4 <= 55; ++i4) {
         if (measureText(1024, labels[i4]) >= 61) {
            singleMessageMode = true;
         }
      }

      score = 0;
      shownScore = 0;
      clearedColorCount = 0;
      comboCount = 0;
      effectsActive = true;
      colorBonusGiven = new boolean[8];
      for (i4 = 0; i4 < 7; ++i4) {
         colorBonusGiven[i4] = false;
      }

      // Only colours 2..9 form groups.
      minMatchType = 2;
      maxMatchType = 9;
      cellStack = new CellInfo[128];

      for (i4 = 0; i4 < cellStack.length; ++i4) {
         cellStack[i4] = new CellInfo();
         cellStack[i4].row = -1;
         cellStack[i4].column = -1;
      }

      cellStackTop = -1;
      cellMarked = new boolean[144];

      for (i4 = 0; i4 < cellMarked.length; ++i4) {
         cellMarked[i4] = false;
      }

      excludedTypes = new int[0];
      colorCleared = new boolean[8];
      colorGemCounts = new int[8];
      colorGemTotal = 0;

      // With resumeSavedGame, the saved game is loaded into freshly allocated arrays. Otherwise a
      // new board is set up and the state goes to 8, waiting for the start key.
      if (resumeSavedGame) {
         blockValues = new int[144];

         for (i4 = 0; i4 < 144; ++i4) {
            blockValues[i4] = 0;
         }

         resetPieces(false);
         pieces = new Piece[240];
         activeCount = 0;

         for (i4 = 0; i4 < 240; ++i4) {
            pieces[i4] = new Piece();
         }

         settledCol = new int[3];
         settledRow = new int[3];
         settledTile = new int[3];
         settledCount = 0;
         pendingRows = new int[3];
         pendingCols = new int[3];
         pendingTypes = new int[3];
         pendingCount = 0;
         loadGame();
         resumeSavedGame = false;
         // A resumed game in phase 8 keeps waiting for the start key; other phases go back to a
         // falling piece through startNewRound without dealing, keeping the saved pieces.
         if (roundState != 8) {
            startNewRound(false);
         }
      } else {
         // A new game reads the level config, deals the first pieces and builds the board, then
         // waits for the start key.
         loadLevelConfig();
         blockValues = new int[144];

         for (i4 = 0; i4 < 144; ++i4) {
            blockValues[i4] = 0;
         }

         resetPieces(true);
         pieces = new Piece[240];
         activeCount = 0;

         for (i4 = 0; i4 < 240; ++i4) {
            pieces[i4] = new Piece();
         }

         settledCol = new int[3];
         settledRow = new int[3];
         settledTile = new int[3];
         settledCount = 0;
         pendingRows = new int[3];
         pendingCols = new int[3];
         pendingTypes = new int[3];
         pendingCount = 0;
         score = 0;
         shownScore = 0;

         effectsActive = true;
         setupBoard();
         roundState = 8;
      }

      exiting = false;
      needsRedraw = true;
   }

   private static void releaseGame() {
      // Frees game assets and state when the game is left, then plays track 0 for the menus.
      clearStrings(3);
      unloadTiles(2);
      unloadSoundGroup(1);

      pendingCount = 0;
      pendingRows = null;
      pendingCols = null;
      pendingTypes = null;

      for (int i1 = 0; i1 < 240; ++i1) {
         pieces[i1] = null;
      }

      pieces = null;
      activeCount = 0;
      settledCol = null;
      settledRow = null;
      settledTile = null;
      settledCount = 0;
      activePiece = null;
      nextPiece = null;
      if (blockValues != null) {
         blockValues = null;
      }

      int i5;
      for (i5 = 0; i5 < cellStack.length; ++i5) {
         cellStack[i5] = null;
      }

      cellStack = null;
      cellStackTop = -1;
      cellMarked = null;
      excludedTypes = null;
      colorBonusGiven = null;
      colorCleared = null;
      colorGemCounts = null;

      for (i5 = 0; i5 < 10; ++i5) {
         floatingMessages[i5] = null;
      }

      floatingMessages = null;
      messageHead = 0;
      messageCount = 0;
      // This is the same cap as settings[3] in completeLevel.
      if (currentLevel > 30) {
         currentLevel = 30;
      }

      easeTable = null;
      stopMusic();
      playTrack(0, 0);
   }

   private static void handleInput(int key) {
      // Scrolling works only in states 6, 7 and 8. It is also blocked when confirmOpen is set, or
      // when gameStarted is set with no saved game.
      if (!confirmOpen && (gameScreenActive || !gameStarted) && (roundState == 6 || roundState == 7 || roundState == 8)) {
         int couldScrollUp;
         if (scrollLine > 0) {
            couldScrollUp = 1;
         } else {
            couldScrollUp = 0;
         }

         int couldScrollDown;
         if (scrollLine < maxScroll) {
            couldScrollDown = 1;
         } else {
            couldScrollDown = 0;
         }

         int scrolledUp = 0;
         int scrolledDown = 0;
         if (scrollLine > 0 && matchesKey(key, 131072)) {
            scrollText(4);
            if (scrollLine > 0) {
               scrolledUp = 1;
            } else {
               scrolledUp = 0;
            }
         } else if (scrollLine < maxScroll && matchesKey(key, 131074)) {
            scrollText(2);
            if (scrollLine < maxScroll) {
               scrolledDown = 1;
            } else {
               scrolledDown = 0;
            }
         }

         if (couldScrollUp != 0 && scrolledUp == 0 || couldScrollDown != 0 && scrolledDown == 0) {
            needsRedraw = true;
         }
      }

      // The confirm key, or 131103 (resourceShorts[31..32]), starts the level from phase 8.
      if (roundState == 8 && matchesKey(key, 262148)) {
         startNewRound(true);
         return;
      }

      // 131080 matches resourceShorts[8..9] and opens the pause menu in any phase.
      if (matchesKey(key, 131080)) {
         openPauseMenu();
      }

      if (roundState == 8) {
         if (matchesKey(key, 131103)) {
            startNewRound(true);
         }
         return;
      }

      if (roundState == 0) {
         // Rotation flips the shape and moves the middle gem into a side slot, so the gems keep
         // their places around the turn.
         if (matchesKey(key, 131099) && !dropping && canRotate()) {
            int left = activePiece.leftGem;
            int right = activePiece.rightGem;
            int middle = activePiece.middleGem;
            if (activePiece.flipped) {
               activePiece.rightGem = middle;
               activePiece.middleGem = right;
            } else {
               activePiece.leftGem = middle;
               activePiece.middleGem = left;
            }

            activePiece.flipped = !activePiece.flipped;
         }

         // Swaps the two side gems.
         if (matchesKey(key, 131097) && !dropping) {
            int right = activePiece.rightGem;
            activePiece.rightGem = activePiece.leftGem;
            activePiece.leftGem = right;
         }

         if (matchesKey(key, 131095)) {
            // dropping blocks rotation, swapping and sideways moves from here on. The loop ends
            // only when hasLanded returns true.
            dropping = true;

            // hard drop: move down until something is hit
            while (!hasLanded()) {
               ++activePiece.row;
            }

            playTrack(7, 1);
            startTripleRoll();
         }

         if (isKeyDown(131091)) {
            leftKeyHeld = true;
            if (!dropping) {
               // lastLeftMoveTime and lastRightMoveTime hold the time of the last left or right
               // press. leftKeyHeld and rightKeyHeld mark the held keys and are cleared in
               // handleKeyRelease.
               lastLeftMoveTime = currentTime;
               if (canMoveLeft()) {
                  --activePiece.col;
               }
            }
         }

         if (isKeyDown(131093)) {
            rightKeyHeld = true;
            if (!dropping) {
               lastRightMoveTime = currentTime;
               if (canMoveRight()) {
                  ++activePiece.col;
               }
            }
         }
      }
   }

   private static void handleKeyRelease(int key) {
      if (matchesKey(key, 131091)) {
         leftKeyHeld = false;
      } else if (matchesKey(key, 131093)) {
         rightKeyHeld = false;
      }
   }

   private static void startGameOver() {
      // The countdown starts on the first updateGameOver call, since 0 means not set.
      roundState = 7;
      countdownStart = 0;
   }

   private static void updateGameOver() {
      if (countdownStart == 0) {
         // The first call records the start of the countdown and returns.
         countdownStart = currentTime;
         return;
      }

      if (currentTime >= countdownStart + 3500) {
         // Zeroing entryScoreTable first means loadScores runs only once until entryScoreTable is
         // set non-zero again.
         if (entryScoreTable != 0) {
            entryScoreTable = 0;
            loadScores(entryScoreTable);
         }

         // the score beats the lowest stored high score
         if (score > scoreData[9]) {
            String playerName = editText(labels[63], "", 64, nameMaxLength);
            submitScore(playerName, score, currentLevel);
         }

         // The game is over, so the save is deleted, menu item 0 is hidden again and the score
         // page is queued for the menus.
         deleteRecord("mrg_pup_sd");
         resourceShorts[173] = 2;
         setNewGameConfirm(false);
         setPendingMenu(6);
         gameOver = true;
         exiting = true;
      }
   }

   private static void completeLevel(boolean playSound) {
      // Moves the game to the level-complete phase; levelCleared is cleared so drawGame draws
      // again.
      levelCleared = false;
      roundState = 6;
      int nextLevel;
      // settings[3] keeps the highest level reached, at most 30, since settings is a byte array.
      // currentLevel itself goes up to 99 in updateLevelComplete.
      if ((nextLevel = currentLevel + 1) > settings[3]) {
         if (nextLevel >= 30) {
            settings[3] = 30;
         } else {
            settings[3] = (byte) nextLevel;
         }
      }

      if (!timedLevel) {
         // Level bonus. For example, currentLevel 4 adds 4000.
         score += 1000 * currentLevel;
      }

      // Colour bonuses start over for the next level.
      for (int i4 = 0; i4 < 7; ++i4) {
         colorBonusGiven[i4] = false;
      }

      clearedColorCount = 0;
      levelEndTime = 0;
      // Only a completion without the sound (a timed level's end, after its own time-up sound) sets
      // nextLevelSoundPlayed now, so updateLevelComplete skips the 1.2 s next-level sound.
      nextLevelSoundPlayed = !playSound;
   }

   private static void updateLevelComplete() {
      // As with countdownStart, 0 means unset. The sound plays at 1.2 s unless nextLevelSoundPlayed
      // is already set, and the next level starts at 4.2 s.
      if (levelEndTime == 0) {
         levelEndTime = currentTime;
         return;
      }

      if (!nextLevelSoundPlayed && currentTime >= levelEndTime + 1200) {
         playTrack(3, 1);
         nextLevelSoundPlayed = true;
         return;
      }

      // After 4.2 s the next level is set up and saved, and waits for the start key.
      if (currentTime >= levelEndTime + 4200) {
         messageHead = 0;
         messageCount = 0;
         ++currentLevel;
         if (currentLevel > 99) {
            currentLevel = 99;
         }
         loadLevelConfig();
         setupBoard();
         spawnNextPiece();
         roundState = 8;
         saveGame();
         saveOptions();
      }
   }

    // Returns the move a gem at (x, y) makes next, or 5 when it comes to rest there.
    private static int nextMove(int x, int y) {
        // Codes: 2 straight down, 1 down-left, 0 down-right, 3 left, 4 right, 6 wait, 5 rest in
        // place.
        boolean flag = isBetweenCells(x, y);
        int shift;
        int downLeft;
        int downRight;
        int farLeft;
        int farRight;
        int sideLeft;
        int sideRight;
        // Half-column x becomes a cell with >> 1; odd rows sit half a cell left of even rows, so
        // the offsets differ by one.
        if (y % 2 == 1) {
            shift = 1;
            downLeft = getCell(x - 2 >> 1, y + 1);
            downRight = getCell(x - 1 >> 1, y + 1);
            farLeft = getCell(x - 4 >> 1, y + 1);
            farRight = getCell(x + 1 >> 1, y + 1);
            sideLeft = getCell(x - 2 >> 1, y);
            sideRight = getCell(x + 1 >> 1, y);
        } else {
            shift = 0;
            downLeft = getCell(x - 1 >> 1, y + 1);
            downRight = getCell(x >> 1, y + 1);
            farLeft = getCell(x - 3 >> 1, y + 1);
            farRight = getCell(x + 2 >> 1, y + 1);
            sideLeft = getCell(x - 3 >> 1, y);
            sideRight = getCell(x >> 1, y);
        }
        // Below the last row nothing is tested; the gem only settles or slides sideways.
        if (y != 17) {
            if (downLeft == 0 && downRight == 0) {
                return 2;
            }
            if (!flag && (downLeft == 0 || downLeft == 16) && (downRight == 0 || downRight == 17)) {
                return 2;
            }
            if (!flag && downLeft == 0 && x >= 1) {
                return 1;
            }
            if (!flag && downRight == 0 && x <= 16 - shift) {
                return 0;
            }
            // Both diagonals are open: a coin flip picks one.
            if (flag && (downLeft == 0 || downLeft == 17) && (farLeft == 0 || farLeft == 16) && x >= 1 && flag
                    && (downRight == 0 || downRight == 16) && (farRight == 0 || farRight == 17) && x <= 16 - shift) {
                if (nextRandom() % 2 == 0) {
                    return 1;
                }
                return 0;
            }
            if (flag && (downLeft == 0 || downLeft == 17) && (farLeft == 0 || farLeft == 16) && x >= 1) {
                return 1;
            }
            if (flag && (downRight == 0 || downRight == 16) && (farRight == 0 || farRight == 17) && x <= 16 - shift) {
                return 0;
            }
            // A reserved cell below that the gem cannot pass makes it wait a step.
            if (downLeft == 17 || downLeft == 16 || downLeft == 15 || downRight == 17 || downRight == 16
                    || downRight == 15) {
                return 6;
            }
        }
        // A gem between cells slides toward an open side cell; one sitting on a cell comes to rest
        // (5).
        if (flag) {
            if (sideLeft == 0 && sideRight != 0 && x > 1) {
                return 3;
            }
            if (sideLeft != 0 && sideRight == 0 && x < shift + 15) {
                return 4;
            }
            if (sideLeft == 0 && sideRight == 0) {
                if (x == 1) {
                    return 4;
                }
                if (x == shift + 15) {
                    return 3;
                }
                if (nextRandom() % 2 == 0) {
                    return 3;
                }
                return 4;
            }
            return 6;
        }
        return 5;
    }

    private static int targetLeftCol(int x, int y, int direction) {
        // Left cell of the spot a move from (x, y) ends in, in the row it lands in.
        boolean flag = isBetweenCells(x, y);
        int result = -1;
        switch (direction) {
            case 0:
                result = flag ? x - 1 >> 1 : x >> 1;
                break;
            case 4:
                result = flag ? x >> 1 : x - 1 >> 1;
                break;
            case 1:
                if (flag) {
                    result = x - 3 >> 1;
                    if (result < 0) {
                        result = 0;
                    }
                } else {
                    result = x - 2 >> 1;
                }
                break;
            case 3:
                if (flag) {
                    result = x - 2 >> 1;
                } else {
                    result = x - 3 >> 1;
                    if (result < 0) {
                        result = 0;
                    }
                }
                break;
            case 2:
                result = flag ? x - 1 >> 1 : x - 2 >> 1;
                break;
            case 6:
                result = flag ? x - 2 >> 1 : x - 1 >> 1;
                // A gem waiting half off the left edge (x 1 on an even row) keeps to column 0 too.
                if (result < 0) {
                    result = 0;
                }
                break;
        }
        return result;
    }

    private static int targetRightCol(int x, int y, int direction) {
        // Right cell of that spot; it equals targetLeftCol when the gem will sit on one cell.
        boolean flag = isBetweenCells(x, y);
        int result = -1;
        switch (direction) {
            case 0:
                result = flag ? x + 1 >> 1 : x >> 1;
                break;
            case 4:
                result = flag ? x >> 1 : x + 1 >> 1;
                break;
            case 1:
                result = flag ? x - 1 >> 1 : x - 2 >> 1;
                break;
            case 3:
                result = flag ? x - 2 >> 1 : x - 1 >> 1;
                break;
            case 2:
                result = flag ? x - 1 >> 1 : x >> 1;
                break;
            case 6:
                result = flag ? x >> 1 : x - 1 >> 1;
                break;
        }
        return result;
    }

    private static void reserveTargetCells(int x, int y, int direction) {
        // Marks the target: one cell gets 15; a straddled pair marks the left cell 17 and the
        // right 16, or 15 where the cell already had the other mark.
        int leftCol = targetLeftCol(x, y, direction);
        int rightCol = targetRightCol(x, y, direction);
        // Moves with a downward part land one row lower.
        if (direction == 2 || direction == 1 || direction == 0) {
            y++;
        }
        if (leftCol == rightCol) {
            blockValues[((leftCol) + (y * 8))] = 15;
        } else {
            if (blockValues[((leftCol) + (y * 8))] == 16) {
                blockValues[((leftCol) + (y * 8))] = 15;
            } else {
                blockValues[((leftCol) + (y * 8))] = 17;
            }
            if (blockValues[((rightCol) + (y * 8))] == 17) {
                blockValues[((rightCol) + (y * 8))] = 15;
            } else {
                blockValues[((rightCol) + (y * 8))] = 16;
            }
        }
    }

    private static void releaseTargetCells(int x, int y, int direction) {
        // Undoes reserveTargetCells for the same move.
        int leftCol = targetLeftCol(x, y, direction);
        int rightCol = targetRightCol(x, y, direction);
        if (direction == 2 || direction == 1 || direction == 0) {
            y++;
        }
        if (leftCol == rightCol) {
            blockValues[((leftCol) + (y * 8))] = 0;
        } else {
            // This releases exactly what reserveTargetCells set for the same x, y and direction: 15
            // drops back to the other half mark, and a lone half mark goes to 0.
            if (blockValues[((leftCol) + (y * 8))] == 17) {
                blockValues[((leftCol) + (y * 8))] = 0;
            } else {
                blockValues[((leftCol) + (y * 8))] = 16;
            }
            if (blockValues[((rightCol) + (y * 8))] == 16) {
                blockValues[((rightCol) + (y * 8))] = 0;
            } else {
                blockValues[((rightCol) + (y * 8))] = 17;
            }
        }
    }

    private static boolean placePiece(int x, int y, int value) {
        boolean result = false;
        // Every code other than 5 queues the gem in pieces with that move and reserves its target;
        // only 5 writes it into blockValues. The result is true only when the gem was queued.
        int move = nextMove(x, y);
        int col;
        if (move == 2) {
            addPiece(x, y, value, 2);
            reserveTargetCells(x, y, 2);
            result = true;
        } else if (move == 1) {
            addPiece(x, y, value, 1);
            reserveTargetCells(x, y, 1);
            result = true;
        } else if (move == 0) {
            addPiece(x, y, value, 0);
            reserveTargetCells(x, y, 0);
            result = true;
        } else if (move == 3) {
            addPiece(x, y, value, 3);
            reserveTargetCells(x, y, 3);
            result = true;
        } else if (move == 4) {
            addPiece(x, y, value, 4);
            reserveTargetCells(x, y, 4);
            result = true;
        } else if (move == 6) {
            addPiece(x, y, value, 6);
            reserveTargetCells(x, y, 6);
            result = true;
        } else {
            // Rest: the half-column becomes a cell, x >> 1 on odd rows and (x - 1) >> 1 on even
            // rows.
            col = y % 2 == 1 ? x >> 1 : x - 1 >> 1;
            blockValues[(col + (y * 8))] = value;
            // Only colours below 2 or above 10 get an effect entry, one settledCount slot each.
            if (value < 2 || value > 10) {
                settledCol[settledCount] = col;
                settledRow[settledCount] = y;
                settledTile[settledCount] = value;
                settledCount++;
            }
            // While tripleSettling is set, each settled gem's column goes to pendingCols, its row
            // to pendingRows and its colour to pendingTypes.
            if (tripleSettling) {
                pendingCols[pendingCount] = col;
                pendingRows[pendingCount] = y;
                pendingTypes[pendingCount] = value;
                pendingCount++;
            }
        }
        return result;
    }

    private static int dropLooseGems() {
        // Lifts every gem whose cell below is empty or reserved into pieces, scanning from row 16
        // upward so lower gems reserve their targets first.
        settledCount = 0;
        moveProgress = 0;
        // With tripleSettling off, gems that settle during this pass are not added to pendingCols,
        // pendingRows and pendingTypes.
        tripleSettling = false;
        int num = 0;
        for (int i = 16; i >= 0; i--) {
            boolean oddRow = i % 2 == 1;
            for (int j = 0; j <= 7; j++) {
                int color = blockValues[(j + (i * 8))];
                // Empty cells, value 13 and reservation marks stay in place.
                if (color != 0 && color != 13 && color != 16 && color != 17 && color != 15) {
                    int left = getCell(oddRow ? j - 1 : j, i + 1);
                    int right = getCell(oddRow ? j : j + 1, i + 1);
                    if (left == 0 || left == 16 || left == 17 || left == 15 || right == 0 || right == 16
                            || right == 17 || right == 15) {
                        blockValues[(j + (i * 8))] = 0;
                        // The cell goes back to a half-column, the inverse of placePiece: 2j + 1
                        // on odd rows and 2j + 2 on even rows.
                        placePiece(oddRow ? (j << 1) + 1 : (j << 1) + 2, i, color);
                        num++;
                    }
                }
            }
        }
        // With nothing loose the next round starts; otherwise phase 5 hands the gems to phase 2.
        if (num == 0 && !walkcomplete) {
            startNewRound(true);
        } else {
            roundState = 5;
        }
        return num;
    }

    private static void addPiece(int col, int row, int value, int move) {
        // Appends a moving gem at activeCount; callers keep the count within the 240 entries of
        // pieces.
        pieces[activeCount].x = col;
        pieces[activeCount].y = row;
        pieces[activeCount].value = value;
        pieces[activeCount].motion = move;
        activeCount++;
    }

    private static void deletePiece(int index) {
        // Later entries are shifted down by copying fields, which keeps their order. placeNext and
        // placeEnd are decremented whenever index is at or below them.
        for (int i = index; i < activeCount - 1; i++) {
            pieces[i].x = pieces[1 + i].x;
            pieces[i].y = pieces[1 + i].y;
            pieces[i].value = pieces[1 + i].value;
            pieces[i].motion = pieces[1 + i].motion;
        }
        activeCount--;
        if (index <= placeNext) {
            placeNext--;
        }
        if (index <= placeEnd) {
            placeEnd--;
        }
    }

    private static int heapKey(int location) {
        // Larger keys are lower rows, and within a row smaller x: y 10 with x 4 gives 160 + 12 =
        // 172.
        return ((pieces[location].y << 1) * 8) + (16 - pieces[location].x);
    }

    /**
     * This is a sift-down in a binary min-heap over pieces[0..heapSize), with children at
     * 2*location+1 and +2. i keeps the moving entry's key because swap carries that entry down
     * with it.
     */
    private static void siftDown(int location, int heapSize) {
        int childKey;
        int i = heapKey(location);
        boolean done = false;
        while (((location << 1) + 1) < heapSize && !done) {
            int child = (location << 1) + 1;
            if ((child + 1) < heapSize && heapKey(child + 1) < heapKey(child)) {
                child++;
            }
            childKey = heapKey(child);
            if (i <= childKey) {
                done = true;
            } else {
                swap(location, child);
                location = child;
            }
        }
    }

    private static void swap(int location, int subscript) {
        // Swaps the field values and keeps each Piece object in its slot.
        int x = pieces[location].x;
        int y = pieces[location].y;
        int color = pieces[location].value;
        int move = pieces[location].motion;
        pieces[location].x = pieces[subscript].x;
        pieces[location].y = pieces[subscript].y;
        pieces[location].value = pieces[subscript].value;
        pieces[location].motion = pieces[subscript].motion;
        pieces[subscript].x = x;
        pieces[subscript].y = y;
        pieces[subscript].value = color;
        pieces[subscript].motion = move;
    }

    private static void startTripleRoll() {
        // Only a piece still falling can start a roll.
        if (roundState != 0) {
            return;
        }
        rollFinalStep = false;
        moveProgress = 0;
        // rollPairA, rollPairB and rollSingle start at 0, 1 and 2, which match the three addPiece
        // calls only when activeCount is 0 on entry.
        rollFlipped = activePiece.flipped;
        rollCol = activePiece.col;
        rollRow = activePiece.row;
        rollPairA = 0;
        rollPairB = 1;
        rollSingle = 2;
        // Side gems at half-columns col - 1 and col + 1 and the middle gem at col, all with motion
        // 9, which moves nothing until rollTripleStep sets a real motion.
        addPiece(activePiece.col - 1, activePiece.flipped ? activePiece.row + 1 : activePiece.row, activePiece.leftGem, 9);
        addPiece(activePiece.col + 1, activePiece.flipped ? activePiece.row + 1 : activePiece.row, activePiece.rightGem, 9);
        addPiece(activePiece.col, activePiece.flipped ? activePiece.row : activePiece.row + 1, activePiece.middleGem, 9);
        // If the triple cannot move at all, it settles at once.
        if (!rollTripleStep()) {
            settleTriple();
            return;
        }
        // The roll runs in phase 1.
        roundState = 1;
    }

    // Moves the falling triple one step; false once it can no longer move.
    private static boolean rollTripleStep() {
        // rollFinalStep is set by a final step, so the call after it reports no move and the triple
        // settles.
        if (rollFinalStep) {
            return false;
        }
        boolean flag;
        boolean aligned;
        // aligned is the inverse of isBetweenCells: the triple's half-column sits on a cell of its
        // row.
        if (rollRow % 2 == 1) {
            flag = true;
            aligned = rollCol % 2 == 1;
        } else {
            flag = false;
            aligned = rollCol % 2 == 0;
        }
        if (rollFlipped) {
            int xStartLeft;
            int xEndLeft;
            if (flag) {
                xStartLeft = rollCol - 2 >> 1;
                xEndLeft = rollCol + 1 >> 1;
            } else {
                xStartLeft = rollCol - 3 >> 1;
                xEndLeft = rollCol >> 1;
            }
            boolean result = true;
            // Flipped: the whole span two rows down must be free for a straight drop.
            for (int i = xStartLeft; i <= xEndLeft; i++) {
                if (getCell(i, rollRow + 2) != 0) {
                    result = false;
                }
            }
            if (result) {
                rollRow++;
                pieces[rollPairA].motion = 2;
                pieces[rollPairB].motion = 2;
                pieces[rollSingle].motion = 2;
                return true;
            }
            // Blocked only on the left below: the triple slides down-right.
            if (aligned && getCell(rollCol - 3 >> 1, rollRow + 2) != 0 && getCell(rollCol - 1 >> 1, rollRow + 2) == 0
                    && getCell(rollCol + 1 >> 1, rollRow + 2) == 0) {
                rollCol++;
                rollRow++;
                pieces[rollPairA].motion = 0;
                pieces[rollPairB].motion = 0;
                pieces[rollSingle].motion = 0;
                return true;
            }
            // rollCol >= 3 is tested first, so getCell never sees column (rollCol-3)>>1 below 0;
            // with rollCol=2 that column would be -1.
            if (aligned && rollCol >= 3 && getCell(rollCol - 3 >> 1, rollRow + 2) == 0
                    && getCell(rollCol - 1 >> 1, rollRow + 2) == 0 && getCell(rollCol + 1 >> 1, rollRow + 2) != 0) {
                rollCol--;
                rollRow++;
                pieces[rollPairA].motion = 1;
                pieces[rollPairB].motion = 1;
                pieces[rollSingle].motion = 1;
                return true;
            }
            // Tip-overs change the shape, so the gems get different motions and the triple
            // continues unflipped.
            if (!aligned && getCell(rollCol >> 1, rollRow + 1) == 0 && getCell(rollCol - 2 >> 1, rollRow + 2) != 0
                    && getCell(rollCol >> 1, rollRow + 2) == 0) {
                rollFlipped = false;
                rollCol++;
                rollRow++;
                // The shape changes here, so two index roles are swapped together with
                // rollFlipped; settleTriple relies on these roles for its placing order.
                int temp = rollPairB;
                rollPairB = rollSingle;
                rollSingle = temp;
                pieces[rollPairA].motion = 4;
                pieces[rollPairB].motion = 7;
                pieces[rollSingle].motion = 2;
                return true;
            }
            if (!aligned && rollCol >= 3 && getCell(rollCol - 2 >> 1, rollRow + 1) == 0
                    && getCell(rollCol - 2 >> 1, rollRow + 2) == 0 && getCell(rollCol >> 1, rollRow + 2) != 0) {
                rollFlipped = false;
                rollCol--;
                rollRow++;
                int temp = rollPairA;
                rollPairA = rollSingle;
                rollSingle = temp;
                pieces[rollPairA].motion = 8;
                pieces[rollPairB].motion = 3;
                pieces[rollSingle].motion = 2;
                return true;
            }
            if (!aligned && rollCol == 14 && getCell(rollCol - 2 >> 1, rollRow + 2) != 0
                    && getCell(rollCol >> 1, rollRow + 2) != 0) {
                rollFlipped = true;
                pieces[rollPairA].motion = 3;
                pieces[rollPairB].motion = 3;
                pieces[rollSingle].motion = 4;
                rollFinalStep = true;
                return true;
            }
            if (!aligned && rollCol == 2 && getCell(rollCol - 2 >> 1, rollRow + 2) == 0
                    && getCell(rollCol >> 1, rollRow + 2) == 0) {
                rollFlipped = true;
                int temp = rollPairA;
                rollPairA = rollPairB;
                rollPairB = temp;
                pieces[rollPairA].motion = 4;
                pieces[rollPairB].motion = 4;
                pieces[rollSingle].motion = 3;
                rollFinalStep = true;
                return true;
            }
            if (!aligned && rollCol >= 3 && getCell(rollCol - 3 >> 1, rollRow + 1) == 0
                    && getCell(rollCol + 1 >> 1, rollRow + 1) == 0 && getCell(rollCol - 2 >> 1, rollRow + 2) != 0
                    && getCell(rollCol >> 1, rollRow + 2) != 0) {
                rollFlipped = false;
                rollRow++;
                pieces[rollPairA].motion = 3;
                pieces[rollPairB].motion = 4;
                pieces[rollSingle].motion = 2;
                rollFinalStep = true;
                return true;
            }
        } else {
            // Unflipped: the row below the middle gem and the row below the pair must be free for
            // a straight drop.
            int farRowFirst;
            int farRowLast;
            int nearRowFirst;
            int nearRowLast;
            if (flag) {
                farRowFirst = rollCol - 1 >> 1;
                farRowLast = rollCol >> 1;
                nearRowFirst = rollCol - 3 >> 1;
                nearRowLast = rollCol >> 1;
            } else {
                farRowFirst = rollCol - 2 >> 1;
                farRowLast = rollCol - 1 >> 1;
                nearRowFirst = rollCol - 2 >> 1;
                nearRowLast = rollCol + 1 >> 1;
            }
            boolean result = true;
            for (int i = farRowFirst; result && i <= farRowLast; i++) {
                if (getCell(i, rollRow + 2) != 0) {
                    result = false;
                }
            }
            for (int i = nearRowFirst; result && i <= nearRowLast; i++) {
                if (getCell(i, rollRow + 1) != 0) {
                    result = false;
                }
            }
            if (result) {
                rollRow++;
                pieces[rollPairA].motion = 2;
                pieces[rollPairB].motion = 2;
                pieces[rollSingle].motion = 2;
                return true;
            }
            if (!aligned && getCell(rollCol + 1 >> 1, rollRow + 1) == 0 && getCell(rollCol - 2 >> 1, rollRow + 2) != 0
                    && getCell(rollCol >> 1, rollRow + 2) == 0) {
                rollCol++;
                rollRow++;
                pieces[rollPairA].motion = 0;
                pieces[rollPairB].motion = 0;
                pieces[rollSingle].motion = 0;
                return true;
            }
            if (!aligned && rollCol >= 3 && getCell(rollCol - 3 >> 1, rollRow + 1) == 0
                    && getCell(rollCol - 2 >> 1, rollRow + 2) == 0 && getCell(rollCol >> 1, rollRow + 2) != 0) {
                rollCol--;
                rollRow++;
                pieces[rollPairA].motion = 1;
                pieces[rollPairB].motion = 1;
                pieces[rollSingle].motion = 1;
                return true;
            }
        }
        // No step found: the caller settles the triple.
        if (rollRow == 16) {
            return false;
        }
        return false;
    }

    private static void settleTriple() {
        moveProgress = 0;
        settledCount = 0;
        // Positions and values are read before the pieces are removed.
        int pairAX = pieces[rollPairA].x;
        int pairAY = pieces[rollPairA].y;
        int pairAValue = pieces[rollPairA].value;
        int pairBX = pieces[rollPairB].x;
        int pairBY = pieces[rollPairB].y;
        int pairBValue = pieces[rollPairB].value;
        int singleX = pieces[rollSingle].x;
        int singleY = pieces[rollSingle].y;
        int singleValue = pieces[rollSingle].value;
        // Deleted from the top index down so the lower indexes stay valid.
        deletePiece(2);
        deletePiece(1);
        deletePiece(0);
        // Queues start empty for the gems about to settle.
        pendingCount = 0;
        tripleSettling = true;
        // Lower gems are placed before the ones above them, in the layout startTripleRoll builds,
        // so the upper gems find their support already written or reserved.
        if (rollFlipped) {
            placePiece(pairAX, pairAY, pairAValue);
            placePiece(pairBX, pairBY, pairBValue);
            placePiece(singleX, singleY, singleValue);
        } else {
            placePiece(singleX, singleY, singleValue);
            placePiece(pairAX, pairAY, pairAValue);
            placePiece(pairBX, pairBY, pairBValue);
        }
        // Phase 2 moves any gems placePiece queued.
        roundState = 2;
    }

    private static int easeCurve(int progress) {
        // Frames past 999 are clamped, so progress/40 is at most 24 and easeTable needs 25 entries.
        // Frame 1200 reads index 24.
        if (progress >= 1000) {
            progress = 999;
        }
        return easeTable[progress / 40];
    }

    // Four corner tiles of the 10..73 x 7..104 box.
    private static void drawWellCorners() {
        // Corner tile 4 with transforms so each corner faces into the well.
        drawImage(4, 10, 7, 20, 5);
        drawImage(4, 73, 7, 24, 6);
        drawImage(4, 10, 104, 36, 0);
        drawImage(4, 73, 104, 40, 4);
    }

    // Background panels and the screen border.
    private static void drawBackground() {
        // Two bands: one above y 52 and one below it.
        setDrawColor(0xff4411);
        graphics.fillRect(3, 3, 122, 49);
        setDrawColor(0xdd0000);
        graphics.fillRect(3, 52, 122, 73);
        int i = -1;
        // Image 0 repeats every 6 px across the screen at y 52.
        while (i <= 128) {
            drawImage(0, i, 52, 6, 0);
            i += 6;
        }
        drawImage(1, 3, 125, 36, 0);

        // Outer frame 2 px wide on every side of the screen.
        graphics.setColor(0xffcc00);
        graphics.fillRect(0, 0, 128, 2);
        graphics.fillRect(0, 0, 2, 128);
        graphics.fillRect(126, 0, 2, 128);
        graphics.fillRect(0, 126, 128, 2);

        graphics.setColor(0xbb0000);
        drawHLine(2, 2, 125);
        drawVLine(2, 2, 126);
        drawVLine(125, 2, 126);
        drawHLine(2, 125, 125);

        graphics.setColor(0xffff00);
        drawHLine(0, 0, 127);
        drawHLine(2, 126, 125);
    }

    // Filled box with a corner tile at each of its four corners.
    private static void fillCorneredBox(int x, int y, int width, int height) {
        // Following Graphics.fillRect, the parameters are x, y, width and
        // height. The corner tiles go at x and x+width, on rows y and y+height.
        graphics.fillRect(x, y, width, height);
        // Corner tiles rotated to each corner of the box.
        drawImage(4, x, y, 20, 5);
        drawImage(4, x + width, y, 24, 6);
        drawImage(4, x, y + height, 36, 0);
        drawImage(4, x + width, y + height, 40, 4);
    }
}
