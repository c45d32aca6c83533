import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{

	public static int[] palette;
	public static int crc;
	public static int appendInt;
	public static int chunkLength;
	public static final byte[] ihdrTag = "IHDR".getBytes();
	public static final byte[] plteTag = "PLTE".getBytes();
	public static final byte[] PNG_TRNS = "tRNS".getBytes();
	public static final byte[] iendChunk = "IEND".getBytes();
	public static final byte[] idatChunk = "IDAT".getBytes();
	public static short[][] levelData;
	public static boolean palettesLoaded = false;
	public static byte[] inflateBuffer = new byte[4096];
	/**
	 * tileBuffer and backBuffer are the same size so loadFrame can copy any frame that fits in
	 * tileBuffer.
	 */
	public static byte[] tileBuffer = new byte[7744];
	public static int cursorPos;
	public static int fontHeight;
	public static byte[] backBuffer = new byte[7744];
	public static int frameOffset;
	public static Image[] spriteImages = new Image[60];
	public static int[] spriteFlags = new int[60];
	public static int headerLength;
	private static boolean[] activeTriggers;
	private static int currentSoundIndex;
	private static byte[][] imageData;
	// Ignores all player events
	private static PlayerListener emptyPlayerListener = new PlayerListener()
	{
		public final void playerUpdate(Player player, String s, Object o)
		{
		}
	};
	private static Player player;
	private static Sound[] sounds;
	private static int currentSfx;
	private static boolean initialized = false;
	/**
	 * getFont takes face, style and size constants. Face 64 is proportional and 0 is system; style
	 * 1 is bold and 0 plain; size 0 is medium, 8 small and 16 large.
	 */
	public static Font largeBoldFont = Font.getFont(64, 1, 8);
	public static Font mediumBoldFont = Font.getFont(64, 1, 0);
	public static Font smallFont = Font.getFont(64, 0, 16);
	public static Font systemFont = Font.getFont(0, 0, 8);
	public static int lineHeight;
	public static int pressedKey = -1;
	public static int releasedKey = -1;
	public static Graphics screenGraphics = null;
	public static int viewX = 0;
	public static int viewY = 0;
	public static int viewWidth = 128;
	public static int viewHeight = 128;
	public static int cameraX;
	public static int cameraY;
	public static int scrollX;
	public static int scrollY;
	public static boolean paused;
	public static int pauseTimer;
	public static boolean menuOpen;
	public static int menuIndex;
	public static int menuCount;
	public static int menuTop;
	public static int selection;
	public static int cursorX;
	public static int[] keyStates = new int[4];
	public static byte[] resourceTypes;
	public static byte[] pngBytes;
	public static short[] flagValues;
	public static int[] resourceOffsets;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean musicEnabled;
	public static int cursorY;
	public static DataInputStream resourceStream;
	public static boolean running = true;
	public static long lastFrameTime = 0L;
	public static String[] texts = new String[65];
	public static int[] counters = new int[20];
	public static boolean[] eventFlags = new boolean[80];
	public static boolean[] achievements = new boolean[20];
	public static int frameCount = 0;
	public static boolean repaintNeeded;
	public static Graphics graphics;
	public static boolean loading = false;
	public static boolean saveExists;
	public static ByteArrayOutputStream byteOutput;
	public static DataOutputStream dataOutput;
	public static ByteArrayInputStream byteInput;
	public static DataInputStream dataInput;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean firePressed;
	public static boolean menuPressed;
	public static GameMidlet midlet;
	public static Thread thread;
	public static GameCanvas instance;
	public static long pauseTime = -1;
	public static int gameState;
	public static Object lock = new Object();
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean fireHeld;
	public static boolean menuHeld;
	public static int nextState;
	public static String message;
	public static int[] scores = new int[5];
	public static int[] bestTimes = new int[5];
	public static int[] stats = new int[8];
	public static int score;
	public static int level;
	public static int lives;
	public static int energy;
	public static int timer;
	public static int bonus;
	public static int combo;
	public static int stage;
	public static int world;
	public static int time;
	public static int coins;
	public static int ammo;
	public static int[] itemCounts;
	public static String[] menuItems;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int[] textOffsets = new int[140];
	public static String[] names = new String[140];
	public static String[] descriptions = new String[140];
	public static byte[] mapData;
	public static int mapWidth;
	public static int mapHeight;
	public static boolean mapLoaded;
	public static int playerX;
	public static int playerY;
	public static int playerSpeedX;
	public static int playerSpeedY;
	public static int playerDirection;
	public static int playerFrame;
	public static int playerState;
	public static int playerTimer;
	public static int playerHealth;
	public static int playerMaxHealth;
	public static int playerWeapon;
	public static int playerArmor;
	public static int playerExperience;
	public static String playerName;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static String dialogText;
	public static int dialogLine;
	public static String titleText;
	public static int titleTimer;
	public static String statusText;
	public static boolean statusVisible;
	public static int targetX;
	public static int targetY;
	public static int targetDistance;
	public static int targetAngle;
	public static byte[] collisionMap;
	public static byte[] objectMap;
	public static boolean collisionEnabled;
	public static int tileX;
	public static int tileY;
	public static int tileSize;
	public static boolean shaking;
	public static Random random;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static int fadeLevel;
	public static int fadeStep;
	public static int flashTimer;
	public static int flashColor;
	public static int backgroundColor;
	public static String hintText;
	public static int hintTimer;
	public static int hintX;
	public static int hintY;
	public static int enemyCount;
	public static int enemyLimit;
	public static int spawnTimer;
	public static int spawnDelay;
	public static Actor[] actors;
	public static int actorCount;
	public static int activeActor;
	public static boolean actorsFrozen;
	public static int bossHealth;
	public static int bossState;
	public static boolean bossActive;
	public static boolean[] doorsOpen;
	public static int doorCount;
	public static int keyCount;
	public static int[] keyIds;
	public static Effect[] effects;
	public static boolean[] effectActive;
	public static int effectCount;
	public static int[] effectTimers;
	public static int pickupCount;
	public static int pickupTimer;
	public static boolean[] pickupCollected;
	public static int[] pickupTypes;
	public static int pickupIndex;
	public static Marker startMarker;
	public static Marker exitMarker;
	public static boolean exitOpen;
	public static int exitX;
	public static int exitY;
	public static int exitTimer;
	public static int exitFrame;
	public static boolean levelComplete;
	public static int completeTimer;
	public static int completeBonus;
	public static int[] platformX;
	public static int[] platformY;
	public static int[] platformSpeed;
	public static int platformCount;
	public static int platformTimer;
	public static boolean platformsMoving;
	public static Shot[] shots;
	public static int shotCount;
	public static boolean shotReady;
	public static int shotTimer;
	public static int shotDelay;
	public static int shotPower;
	public static int[] starX;
	public static int[] starY;
	public static int[] starSpeed;
	public static int starCount;
	public static boolean starsVisible;
	public static int weatherType;
	public static int weatherTimer;
	public static int windSpeed;
	public static int windDirection;
	public static int rainCount;
	public static boolean raining;
	public static int lightningX;
	public static int lightningY;
	public static int lightningTimer;
	public static int lightningFrame;
	public static boolean lightningActive;
	public static int comboCount;
	public static int comboTimer;
	public static int multiplier;
	public static int highScore;
	public static int scoreDisplay;
	public static int scoreTarget;
	public static int bonusTimer;
	public static int timeLeft;
	public static int timeBonus;
	public static int lifeBonus;
	public static int totalScore;
	public static boolean newHighScore;
	public static int creditsY;
	public static int creditsSpeed;
	public static int creditsLine;
	public static boolean creditsShown;
	public static int introTimer;
	public static boolean introDone;
	public static int tutorialStep;
	public static int tutorialTimer;
	public static boolean tutorialDone;
	public static boolean cheatsEnabled;
	public static boolean godMode;
	public static boolean demoMode;
	public static boolean soundLoaded;
	public static boolean gameOver;
	public static boolean gameWon;
	public static int[] scoreTable;
	public static int loadProgress;
	public static int loadTotal;
	public static int loadStep;
	public static int loadStage;

	// CRC-32 lookup table for PNG chunks
	private static void buildCrcTable()
	{
		palette = new int[256];
		for(int n=0; n<256; n++)
		{
			int value = n;
			// Reflected CRC-32 with the PNG/zlib polynomial. The table is kept in palette.
			for(int bit=0; bit<8; bit++)
			{
				if((value & 1) != 0)
					value = 0xedb88320 ^ (value >>> 1);
				else
					value >>>= 1;
			}
			palette[n] = value;
		}
	}

	private static void updateCrc(byte[] data, int length)
	{
		if(palette == null)
			buildCrcTable();
		for(int i=0; i<length; i++)
			crc = palette[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
	}

	private static void putInt(int offset, int value)
	{
		inflateBuffer[offset] = (byte)(value >>> 24);
		inflateBuffer[offset + 1] = (byte)((value >>> 16) & 0xff);
		inflateBuffer[offset + 2] = (byte)((value >>> 8) & 0xff);
		inflateBuffer[offset + 3] = (byte)(value & 0xff);
	}

	private static void appendBytes(byte[] data, int length)
	{
		for(int i=0; i<length; i++)
			tileBuffer[appendInt++] = data[i];
	}

	private static void appendIntBytes(int value)
	{
		tileBuffer[appendInt++] = (byte)(value >>> 24);
		tileBuffer[appendInt++] = (byte)(value >>> 16);
		tileBuffer[appendInt++] = (byte)(value >>> 8);
		tileBuffer[appendInt++] = (byte)value;
	}

	// Writes a PNG chunk: length, type, data from inflateBuffer, CRC
	private static void writeChunk(byte[] type, int length)
	{
		// The CRC starts at all ones, covers type and data but not the length, and is inverted at
		// the end, as PNG requires.
		crc = -1;
		appendIntBytes(length);
		appendBytes(type, 4);
		appendBytes(inflateBuffer, length);
		updateCrc(type, 4);
		updateCrc(inflateBuffer, length);
		appendIntBytes(~crc);
	}

	// Builds an indexed PNG in tileBuffer from the packed sprite at offset, using stored (uncompressed) deflate blocks
	private static int encodePng(int offset) throws Exception
	{
		appendInt = 0;
		byte[] signature;
		appendBytes(signature = new byte[]{(byte)-119, 80, 78, 71, 13, 10, 26, 10}, 8);
		int width = readUnsignedShort(offset);
		offset += 2;
		int height = readUnsignedShort(offset);
		offset += 2;
		int paletteIndex = tileBuffer[offset];
		offset++;
		if(paletteIndex < 0)
			paletteIndex = paletteIndex + 256;
		putInt(0, width);
		putInt(4, height);
		// IHDR fields: bit depth 8, color type 3 (indexed), then default compression, filter and
		// interlace.
		inflateBuffer[8] = 8;
		inflateBuffer[9] = 3;
		inflateBuffer[10] = 0;
		inflateBuffer[11] = 0;
		inflateBuffer[12] = 0;
		writeChunk(ihdrTag, 13);
		// RGB565 palette entries expanded to RGB888
		for(int i=1; i<levelData[paletteIndex].length; i++)
		{
			short color;
			int red = ((color = levelData[paletteIndex][i]) >> 11) & 0x1f;
			// Shifting the top bits back into the low bits maps full intensity to 255. For
			// example, red 31 becomes 248 + 7 and green 63 becomes 252 + 3.
			inflateBuffer[i * 3] = (byte)((red << 3) + (red >> 2));
			int green = (color >> 5) & 0x3f;
			inflateBuffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
			int blue = color & 0x1f;
			inflateBuffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
		}
		writeChunk(plteTag, levelData[paletteIndex].length * 3 + 3);
		// Only the first palette entry gets a transparency byte. PNG treats every later entry as
		// opaque.
		writeChunk(PNG_TRNS, 1);
		// This counts the bytes before the pixels: the two sizes plus the palette index. The
		// mirror and rotate steps skip this many bytes.
		headerLength = offset - frameOffset;
		// These two bytes form the zlib stream header. Read as a 16-bit value, 0x78DA is a
		// multiple of 31, as zlib requires.
		inflateBuffer[0] = 120;
		inflateBuffer[1] = (byte)-38;
		writeChunk(idatChunk, 2);
		// Adler-32 sums
		int sum1 = 1;
		int sum2 = 0;
		int rowBytes;
		// Each row gets one extra leading filter byte, so a 10x4 sprite yields 44 stream bytes.
		int remaining = rowBytes = (width + 1) * height;
		int column = 0;
		do
		{
			int chunk = remaining;
			// Caps each stored block so the block plus its 5-byte header fits in the 4096-byte
			// inflateBuffer.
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
				inflateBuffer[j + 5] = (byte)value;
				if(value < 0)
					value = value + 256;
				int next1 = sum1 + value;
				int next2 = sum2 + next1;
				sum1 = next1 % 65521;
				sum2 = next2 % 65521;
			}
			// Bit 0 of the block header is BFINAL and is set only on the last block. The zero
			// BTYPE bits mark a stored block, so the data is copied as-is.
			if(remaining == 0)
				inflateBuffer[0] = 1;
			else
				inflateBuffer[0] = 0;
			inflateBuffer[1] = (byte)(chunk & 0xff);
			inflateBuffer[2] = (byte)((chunk >>> 8) & 0xff);
			// NLEN must be the one's complement of LEN or a deflate reader rejects the block. For
			// a 4087-byte block that is 61448, written low byte first.
			inflateBuffer[3] = (byte)((char)65535 - chunk & 0xff);
			inflateBuffer[4] = (byte)(((char)65535 - chunk >>> 8) & 0xff);
			writeChunk(idatChunk, chunk + 5);
		}
		while(remaining > 0);
		// The Adler-32 trailer follows the last deflate block, big-endian. Consecutive IDAT chunks
		// together form one zlib stream.
		putInt(0, (sum2 << 16) + sum1);
		writeChunk(idatChunk, 4);
		writeChunk(iendChunk, 0);
		chunkLength = appendInt;
		// The returned position is just past the pixel data, where loadTile reads the variant
		// byte.
		return offset;
	}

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

	private static void loadPalettes()
	{
		if(palettesLoaded)
			return;
		try
		{
			openResource("p", 0L);
			int count;
			// Counts and lengths are stored as unsigned bytes.
			if((count = resourceStream.readByte()) < 0)
				count = count + 256;
			levelData = new short[count][];
			for(int i=0; i<count; i++)
			{
				int length;
				if((length = resourceStream.readByte()) < 0)
					length = length + 256;
				levelData[i] = new short[length];
				// Entry 0 of each palette is never read, so the stream holds length - 1 colors per
				// palette.
				for(int j=1; j<length; j++)
					levelData[i][j] = resourceStream.readShort();
			}
			palettesLoaded = true;
		}
		catch(Exception e1)
		{
			// palettesLoaded stays false on failure, so the next call tries again.
			return;
		}
	}

	private static Image createImageFromBytes(byte[] data, int offset, int length)
	{
		return Image.createImage(data, offset, length);
	}

	private static void loadFrame(int offset, int length)
	{
		frameOffset = offset;
		// cursorPos and fontHeight hold the frame width and height here, as the transforms use
		// them.
		cursorPos = readUnsignedShort(offset);
		fontHeight = readUnsignedShort(offset + 2);
		for(int i=0; i<length; i++)
			backBuffer[i] = tileBuffer[i + offset];
	}

	private static void mirrorFrame(boolean flipX, boolean flipY)
	{
		int step = 1;
		int skip = 0;
		int pos = frameOffset + headerLength;
		int src = headerLength;
		if(flipX)
		{
			step = -1;
			// For flipX, each row is written right to left from its last byte. The skip of twice
			// the width moves from one before the row start to the end of the next row.
			pos += cursorPos - 1;
			if(!flipY)
				skip = cursorPos * 2;
		}
		if(flipY)
		{
			// For flipY, writing starts at the last row and the negative skip steps back two rows
			// after each row. With both flips the whole frame is simply reversed.
			pos += cursorPos * (fontHeight - 1);
			if(!flipX)
				skip = -cursorPos * 2;
		}
		for(int row=0; row<fontHeight; row++)
		{
			for(int col=0; col<cursorPos; col++)
			{
				tileBuffer[pos] = backBuffer[src];
				pos += step;
				src++;
			}
			pos += skip;
		}
	}

	// Transposes the pixels, swapping width and height in the header
	private static void rotateFrame(boolean flipX, boolean flipY)
	{
		// Swaps the two big-endian size fields so the new width is the old height.
		tileBuffer[frameOffset] = backBuffer[2];
		tileBuffer[frameOffset + 1] = backBuffer[3];
		tileBuffer[frameOffset + 2] = backBuffer[0];
		tileBuffer[frameOffset + 3] = backBuffer[1];
		int stride = fontHeight;
		// After writing one source row down a destination column, this jumps back to the top of
		// the next column. For width 3 and height 2, the writes go to 0, 2, 4 and then resume at
		// 1.
		int rowSkip = -cursorPos * fontHeight + 1;
		int pos = frameOffset + headerLength;
		int src = headerLength;
		if(flipX && flipY)
		{
			stride = -fontHeight;
			rowSkip = fontHeight * cursorPos - 1;
			pos += cursorPos * fontHeight - 1;
		}
		else if(flipX)
		{
			rowSkip = -fontHeight * cursorPos - 1;
			pos += fontHeight - 1;
		}
		else if(flipY)
		{
			rowSkip = fontHeight * cursorPos + 1;
			stride = -fontHeight;
			pos += fontHeight * (cursorPos - 1);
		}
		for(int row=0; row<fontHeight; row++)
		{
			for(int col=0; col<cursorPos; col++)
			{
				tileBuffer[pos] = backBuffer[src];
				pos += stride;
				src++;
			}
			pos += rowSkip;
		}
	}

	private static void drawFrameTransform(int mode) throws Exception
	{
		int index = 0;
		// Restores the header from the copy taken by loadFrame before the pixels are rewritten.
		while(index < headerLength)
		{
			tileBuffer[index + frameOffset] = backBuffer[index];
			index++;
		}
		// Modes 1, 3, 6 and 7 transpose and modes 2, 4 and 5 mirror. Any other mode re-encodes the
		// frame unchanged.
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
	private static int findTileIndex(int group, int variant)
	{
		int tile = flagValues[44 + group];
		int flag;
		if(variant == 0)
			return tile;
		do
		{
			// Because of the one-slot offset, a matching flag leaves tile on the variant's image.
			// A variant that is not listed stops at the slot holding 15, which is the last variant
			// image.
			if((flag = spriteFlags[tile]) == 15)
				break;
			tile++;
		}
		while(flag != variant);
		return tile;
	}

	private static int getTileHeight(int group)
	{
		int tile = findTileIndex(group, 0);
		return spriteImages[tile].getHeight();
	}

	private static int getTileWidth(int group)
	{
		int tile = findTileIndex(group, 0);
		return spriteImages[tile].getWidth();
	}

	private static void loadTileGroup(int group)
	{
		short count = flagValues[38 + group];
		int tile = flagValues[41 + group];
		loadPalettes();
		// The group is treated as loaded when its first tile already has an image.
		if(spriteImages[findTileIndex(tile, 0)] != null)
			return;
		try
		{
			openResource(new StringBuffer("g").append(group).toString(), 0L);
			for(int i=0; i<count; i++)
			{
				tick(2, tile);
				loadTile(tile);
				tile++;
			}
			closeResourceStream();
		}
		catch(Exception e1)
		{
			// On an exception the resource is left unclosed and the tiles read so far stay in
			// place.
			return;
		}
	}

	private static void unloadTiles(int group)
	{
		short first;
		int last = (first = flagValues[41 + group]) + flagValues[38 + group] - 1;
		short firstTile = flagValues[44 + first];
		short lastTile = flagValues[44 + last];
		for(int t=firstTile; t<=lastTile; t++)
			spriteImages[t] = null;
	}

	private static void loadTile(int index)
	{
		try
		{
			int length = resourceOffsets[4 + index];
			int pos;
			// The packed sprite is read into the tail of tileBuffer because encodePng builds the
			// PNG from index 0 upward.
			readFully(pos = 7744 - length - 1, length, tileBuffer);
			// The copy in backBuffer lets later transforms rewrite the frame in tileBuffer from
			// the untouched source.
			loadFrame(pos, length);
			int next = encodePng(pos);
			spriteImages[flagValues[44 + index]] = createImageFromBytes(tileBuffer, 0, chunkLength);
			byte flagsByte;
			int count;
			// The low 4 bits give the number of extra variants. Each following byte is a transform
			// mode for drawFrameTransform.
			if((count = (flagsByte = tileBuffer[next++]) & 15) > 0)
			{
				int[] extra = new int[count];
				for(int i=0; i<count; i++)
					extra[i] = tileBuffer[next++];
				for(int i=0; i<count; i++)
				{
					drawFrameTransform(extra[i]);
					spriteImages[flagValues[44 + index] + i + 1] = createImageFromBytes(tileBuffer, 0, chunkLength);
					// The flag stored at slot k names the variant whose image is at slot k + 1.
					// findTileIndex depends on this one-slot offset.
					spriteFlags[flagValues[44 + index] + i] = extra[i];
				}
				// 15 terminates the variant list for findTileIndex.
				spriteFlags[flagValues[44 + index] + count] = 15;
			}
		}
		catch(Exception e1)
		{
			return;
		}
	}

	private static void drawTile(int group, int x, int y, int anchor, int flip)
	{
		int width = getTileWidth(group);
		int height = getTileHeight(group);
		// Modes 1, 3, 6 and 7 transpose the frame, so the anchor is computed from the swapped
		// size.
		if(flip == 1 || flip == 3 || flip == 6 || flip == 7)
		{
			int swap = width;
			width = height;
			height = swap;
		}
		int drawX = x - anchorOffsetX(anchor, width);
		int drawY = y - anchorOffsetY(anchor, height);
		int tile = findTileIndex(group, flip);
		// An anchor of 0 draws with the top-left corner at drawX, drawY, so the anchor offset is
		// applied here instead.
		graphics.drawImage(spriteImages[tile], drawX, drawY, 0);
	}

	private static void initSound()
	{
		player = null;
		currentSoundIndex = -1;
		activeTriggers = new boolean[2];
		imageData = new byte[1][];
		sounds = new Sound[8];
		currentSfx = -1;
		for(int i=0; i<2; i++)
			activeTriggers[i] = false;
		initialized = true;
	}

	private static void loadSoundGroup(int group)
	{
		if(!initialized)
			initSound();
		if(activeTriggers[group])
			return;
		short first = flagValues[101 + group];
		short count = flagValues[99 + group];
		int len = resourceOffsets[59 + first];
		try
		{
			openResource("s", len);
			for(int i=first; i<first + count; i++)
			{
				tick(3, i);
				byte kind = pngBytes[i];
				int size = resourceOffsets[68 + i];
				if(kind == 1)
				{
					short slot = flagValues[103 + i];
					imageData[slot] = new byte[size];
					readFully(0, size, imageData[slot]);
				}
				else if(kind == 2)
				{
					short slot = flagValues[103 + i];
					byte[] bs1 = new byte[size];
					readFully(0, size, bs1);
					// Format 1 is the tone format of the Nokia Sound API.
					sounds[slot] = new Sound(bs1, 1);
				}
				else
					skipBytes((long)size);
			}
			// The group is marked loaded only after every entry has been read. A failure part way
			// leaves it unmarked.
			activeTriggers[group] = true;
		}
		catch(Exception e1)
		{
			return;
		}
	}

	private static void unloadSoundGroup(int group)
	{
		if(!initialized)
			return;
		checkTrigger(group);
		if(activeTriggers[group])
		{
			short first = flagValues[101 + group];
			short count = flagValues[99 + group];
			for(int i=first; i<first + count; i++)
			{
				byte kind;
				if((kind = pngBytes[i]) == 1)
				{
					short slot = flagValues[103 + i];
					imageData[slot] = null;
				}
				if(kind == 2)
				{
					short slot = flagValues[103 + i];
					sounds[slot] = null;
				}
			}
			activeTriggers[group] = false;
		}
	}

	// A loop count of 0 means loop forever
	private static void playMidiTrack(int track, int loops)
	{
		// Only one music player exists at a time, so any current one is stopped first.
		stopMusic();
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(imageData[track]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(emptyPlayerListener);
			// A Player plays once by default, so the count is set only for other values. -1 means
			// loop indefinitely.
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

}
