import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int mode;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[7744];
    public static int imageLength;
    public static byte[] decodeBuffer = new byte[7744];
    public static int decodeLength;
    public static Image[] images = new Image[60];
    public static int imageCount;
    private static byte[][] resourceData;
    private static Player player;
    private static Sound[] sounds;
    private static boolean soundReady = false;
    /**
     * Proportional face, bold style, small size.
     */
    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int textStyle;
    public static int selection = -1;
    public static Graphics screenGraphics = null;
    public static int screenSize = 128;
    public static int elapsedTime;
    public static int tickCount;
    public static int keyState;
    public static boolean redrawNeeded;
    public static int scrollPos;
    public static boolean soundOn;
    public static int currentTime;
    public static int[] keyCodes = new int[4];
    public static byte[] settings;
    public static int[] palette;
    public static boolean resourcesLoaded;
    public static long lastLightRefresh = 0L;
    public static String[] texts = new String[65];
    public static boolean[] flags = new boolean[20];
    public static boolean frameDirty;
    public static Graphics graphics;
    public static boolean painted;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static DataInputStream dataIn;
    public static boolean initialized;
    public static boolean loopActive;
    public static boolean paused;
    public static boolean firstFrame;
    public static boolean fullRedraw;
    public static Thread gameThread;
    public static GameScreen instance;
    public static long lightsDeadline = -1;
    public static boolean backPressed;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuOffset;
    public static int menuState;
    public static int scoreTable;
    public static int[] scoreValues;
    public static String[] scoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] lineAnchors = new int[140];
    public static String[] lineTexts = new String[140];
    public static String[] lineValues = new String[140];
    public static byte[] lineParagraphs;
    public static int highlightParagraph;
    public static int highlightColor;
    public static boolean layoutReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int boxFont;
    public static int scrollLine;
    public static int wrapWidth;
    public static int layoutFont;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutSource;
    public static int timeOfDay;
    public static int day;
    public static int month;
    public static int year;
    public static String dateText;
    public static String inputText;
    public static int inputMode;
    public static String inputTitle;
    public static boolean inputActive;
    public static int inputMaxLength;
    public static int lastInputKey;
    public static int lastInputTime;
    public static int charCycle;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static int loadingStart;
    public static int lastLoadingUpdate;
    public static int loadingProgress;
    public static boolean loadingRedraw;
    public static Random random;
    public static int arrowSize;
    public static int arrowY;
    public static int levelBoxWidth;
    public static int leftArrowX;
    public static int rightArrowX;
    public static int selectedLevel;

    /**
     * Record layout is 50 ints, then 20 UTF strings, stored under "420" plus the table number.
     * Returns false when no table is selected or writing fails. writeUTF throws on a null name, so
     * every name must be set.
     */
    private static boolean saveHighScores() {
        if (scoreTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int index = 0; index < scoreValues.length; index++) {
                dataOut.writeInt(scoreValues[index]);
            }
            for (int index = 0; index < scoreNames.length; index++) {
                dataOut.writeUTF(scoreNames[index]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return saveRecord(new StringBuffer("420").append(scoreTable).toString(), data);
        } catch (Exception ignored) {}
        return saved;
    }

    private static void resetHighScores() {
        // resetHighScoreTable overwrites scoreTable, so the previously selected number is put back
        // afterwards. Only table 0 is reset.
        int table = scoreTable;
        for (int index = 0; index < 1; index++) {
            resetHighScoreTable(index);
        }
        scoreTable = table;
    }

    // Score values: 0-9 scores, 10-19 ranks, 20-29 levels, 30-39 timestamps, 40-49 extra.
    private static void resetHighScoreTable(int table) {
        // Arrays are allocated on first use; an existing set is overwritten.
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        for (int rank = 0; rank < 10; rank++) {
            scoreValues[rank + 10] = rank + 1;
            scoreValues[rank] = defaultScore();
            scoreValues[rank + 20] = defaultLevel();
            scoreNames[rank] = defaultName();
            scoreValues[rank + 40] = 0;
            scoreValues[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            // Names 10-19 get empty strings so that saving never meets a null.
            scoreNames[rank + 10] = "";
        }
        saveHighScores();
    }

    private static void releaseHighScores() {
        if (scoreValues != null) {
            for (int index = 0; index < 20; index++) {
                scoreNames[index] = null;
            }
            scoreValues = null;
            scoreNames = null;
            return;
        }
    }

    private static String highScoreText(int table) {
        if (scoreTable != table) {
            // Loads the requested table first if another one is in memory.
            loadHighScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int rank = 0; rank < 10; rank++) {
            buffer.append('\u0014');
            buffer.append(scoreValues[rank + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[rank]);
            buffer.append('\u0015');
            buffer.append(scoreValues[rank]);
        }
        return buffer.toString();
    }

    // Wraps text into lines; \u0014, \u0015 and \u0016 switch the anchor of the following text.
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        // Anchors are Graphics constants: 17 is HCENTER|TOP, 20 is LEFT|TOP, 24 is RIGHT|TOP. Text
        // starts centred.
        int anchor = 17;
        for (int line = 0; line < 140; line++) {
            lineTexts[line] = null;
            lineValues[line] = null;
        }
        System.gc();
        wrapWidth = width;
        // At least one line per page, even when the height is smaller than a line.
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String label = null;
        int valueStart = -1;
        int hasText = 0;
        highlightParagraph = -1;
        int paragraph = 0;
        lineParagraphs = new byte[140];
        int lastPump = (int) System.currentTimeMillis();
        layoutReady = false;
        for (; pos < text.length(); pos++) {
            // While the main loop is not running, a long layout calls keepAlive at most every 250
            // ms.
            if ((!initialized || !loopActive && initialized) && (int) (System.currentTimeMillis() - lastPump) > 250) {
                keepAlive();
                lastPump = (int) System.currentTimeMillis();
            }
            int breakLine = 1;
            int backStep = 0;
            int lineEnd = pos;
            int nextAnchor = -1;
            char ch;
            // A newline always ends the current line, and the lines after it belong to the next
            // paragraph.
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
            // A control character before any visible text only changes this line's anchor and is
            // skipped. After text it ends the line, and the new anchor applies to the next one.
            if (hasText == 0 && nextAnchor != -1) {
                anchor = nextAnchor;
                breakLine = 0;
                nextAnchor = -1;
                lineStart++;
            } else if (breakLine == 0 && stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = 1;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextAnchor = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the line stops before pos - 1, and backStep moves
                    // lineStart back so that character starts the next line instead of being lost.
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
                    // -65535 marks a label/value line. drawTextLines draws the label on the left
                    // and the value right-aligned at the wrap width.
                    lineAnchors[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                // The loop's pos++ resumes just after lineEnd, so a space or newline at a break is
                // not carried into the next line.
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
                // Stored after lineCount++, so the entry belongs to the next line; line 0 keeps
                // paragraph 0. Paragraph numbers are cut to a byte.
                lineParagraphs[lineCount] = (byte) paragraph;
                int lineWidth;
                if ((lineWidth = stringWidth(font, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // Rounds lineCount / linesPerPage up and gives 0 for empty text; e.g. 7 lines at 3 per
        // page give 3 pages.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        // Negative when all lines fit on one page.
        maxScroll = lineCount - linesPerPage;
        layoutReady = true;
        System.gc();
    }

    private static void drawTextLines(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int line = firstLine;
        int color = graphics.getColor();
        while (line < firstLine + linesPerPage && line < lineCount) {
            // Indices outside the 140-entry tables are skipped without moving y.
            if (line >= 0 && line < 140) {
                int lineAnchor = lineAnchors[line];
                int lineX = x;
                int hasValue = 0;
                if (lineAnchor == -65535) {
                    lineAnchor = 20;
                    hasValue = 1;
                }
                // Bit 1 (HCENTER) moves x to the middle of the wrap width, and bit 8 (RIGHT) moves
                // it to the right edge, matching the anchor given to drawString.
                if ((lineAnchor & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((lineAnchor & 8) != 0) {
                    lineX = x + wrapWidth;
                }
                // Lines of highlightParagraph use highlightColor; other lines use the colour
                // current on entry, which is restored at the end.
                if (lineParagraphs[line] == highlightParagraph) {
                    graphics.setColor(highlightColor);
                } else {
                    graphics.setColor(color);
                }
                drawString(font, lineTexts[line], lineX, y, lineAnchor);
                if (hasValue != 0) {
                    drawString(font, lineValues[line], lineX + wrapWidth, y, 24);
                }
                y += fontHeight(font);
                line++;
                continue;
            }
            line++;
        }
        graphics.setColor(color);
    }

    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
        // Layout uses the inner size, with padding removed on both sides.
        layoutText(font, text, width - (padX << 1), height - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        // Text shorter than the box is centred vertically; e.g. box 100 and text 40 put textY 30
        // below boxY.
        if ((textHeight = lineCount * fontHeight(font)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        // Bits 4 and 8 shrink the box vertically to the text, but only when it fits on one page.
        // Bits 1 and 2 shrink it horizontally to the widest line. Both bits of a pair centre it.
        if (align != 0) {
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
        // Padding is added back so the box fields describe the outer frame.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxFont = font;
        scrollLine = 0;
    }

    /**
     * Key 2 scrolls forward and key 4 back. Returns false when the position was already at its
     * limit and was clamped.
     */
    private static boolean scrollText(int key) {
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
    private static void decodeDate(int seconds) {
        // Shifts the day count by a fixed offset so the arithmetic below works on years that start
        // on March 1, which puts any leap day at the end of a year. Seconds must not be negative,
        // or timeOfDay comes out negative.
        day = seconds / 86400 + 718812 + 730 - 28 - 31;
        timeOfDay = seconds % 86400;
        // Four years span 1461 days, and the +3 gives the 366-day year the last place in each
        // cycle; e.g. day 364 is still year 0, and day 365 starts year 1.
        year = (day * 4 + 3) / 1461;
        // Leaves day as the 0-based day within the March-based year.
        day -= year * 1461 / 4;
        // From March on, every five months span 153 days; e.g. day 31 gives (155 + 2) / 153 = 1,
        // month index 1.
        month = (day * 5 + 2) / 153;
        // Turns this into a 1-based day of the month: day 31 in month index 1 gives 31 + 1 - 155 /
        // 5 = 1.
        day += 1 - (month * 153 + 2) / 5;
        // month / 10 is 1 only for indices 10 and 11, which become months 1 and 2 of the next
        // year.
        int yearCarry = month / 10;
        month += 3 - 12 * yearCarry;
        year += yearCarry;
    }

    private static void setDateField(int field, int value) {
        String valueText = new StringBuffer().append(value).toString();
        dateText = replacePlaceholder(dateText, valueText, field);
    }

    private static String formatDate(String pattern) {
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
     * loopActive is false meanwhile and is restored on return.
     */
    private static String editText(String title, String initial, int textMode, int maxLength) {
        inputTitle = title;
        inputMode = textMode;
        keyChars = loadResource(0, 0, 51, (byte[]) null);
        // keyCharOffsets[d] to keyCharOffsets[d + 1] bound the characters of digit d in keyChars;
        // 11 entries cover digits 0-9.
        keyCharOffsets = loadResource(0, 51, 11, (byte[]) null);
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
        lastInputTime = elapsedTime;
        boolean wasActive = loopActive;
        loopActive = false;
        clearKeys();
        firstFrame = true;
        fullRedraw = true;
        while (!inputDone && gameThread != null) {
            // While paused, polls every 100 ms; clearing gameThread also ends the wait.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
                if (gameThread == null) {
                    break;
                }
            }
            // Once lightsDeadline has passed, the lights are set once and the deadline is disarmed
            // with -1.
            if (lightsDeadline >= 0L && lightsDeadline < System.currentTimeMillis()) {
                DeviceControl.setLights(1, 1);
                lightsDeadline = -1;
            }
            if (currentTime - lastLightRefresh >= 3000L) {
                refreshLights();
                lastLightRefresh = currentTime;
            }
            updateTime();
            processInput();
            if (gameThread == null) {
                break;
            }
            instance.repaintNow();
            // Waits until the frame has been painted and no further redraw was requested
            // meanwhile.
            do {
                frameDirty = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {}
            } while (!painted || frameDirty);
            firstFrame = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        inputActive = false;
        loopActive = wasActive;
        return inputText;
    }

    // Multi-tap text entry: repeated presses of a digit key within a second cycle through its letters.
    private static void handleInputKey(int key) {
        // Key 16 ends the current multi-tap, so the next press adds a new character.
        if (isKey(key, 16)) {
            lastInputKey = -1;
            return;
        }
        int digitKey;
        if ((digitKey = keyToDigit(key)) != -1) {
            // The same digit within 1000 ms replaces the last character with the next one of its
            // group, wrapping to the first after the last.
            if (lastInputKey == digitKey && elapsedTime - lastInputTime < 1000) {
                if (++charCycle == keyCharOffsets[digitKey + 1] - keyCharOffsets[digitKey]) {
                    charCycle = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                String previous = inputText;
                inputText = new StringBuffer().append(previous).append((char) keyChars[keyCharOffsets[digitKey] + charCycle]).toString();
            } else if (lastInputKey != digitKey || elapsedTime - lastInputTime >= 1000) {
                charCycle = 0;
                // A new character at maximum length overwrites the last one instead of lengthening
                // the text.
                if (inputText.length() == inputMaxLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                String previous = inputText;
                inputText = new StringBuffer().append(previous).append((char) keyChars[keyCharOffsets[digitKey] + charCycle]).toString();
            }
            lastInputTime = elapsedTime;
            lastInputKey = digitKey;
            return;
        }
        if (isKey(key, 262148)) {
            inputDone = true;
            return;
        }
        // Deletes one character and restarts multi-tap; 262148 above confirms the entry.
        if (isKey(key, 13)) {
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycle = 0;
                redrawNeeded = true;
            }
            lastInputTime = elapsedTime;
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

    /**
     * Groups digits in threes from the right with '.' between groups; e.g. 1234567 gives
     * "1.234.567", and 999 stays "999".
     */
    private static String formatThousands(int value) {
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
        // If elapsedTime went backwards, the last update counts as 100 ms ago, so a frame is drawn
        // at once.
        if (lastLoadingUpdate > elapsedTime) {
            lastLoadingUpdate = elapsedTime - 100;
        }
        // A full redraw is requested once a second. Otherwise frames are drawn at most every 100
        // ms unless a redraw is forced.
        if (elapsedTime - lastLoadingUpdate >= 1000) {
            loadingRedraw = true;
        }
        if (loadingRedraw || fullRedraw || elapsedTime - lastLoadingUpdate >= 100) {
            drawFrame();
            lastLoadingUpdate = elapsedTime;
        }
    }

    private static void drawLoading() {
        // The background is drawn only once resources are loaded and a second has passed; before
        // that the screen is a solid colour.
        if (resourcesLoaded && elapsedTime >= 1000) {
            if (loadingRedraw) {
                loadingStart = elapsedTime;
                drawBackground();
                loadingRedraw = false;
            }
        } else {
            graphics.setColor(14483456);
            graphics.fillRect(0, 0, 128, 128);
        }
        // The bar fills 64 px over 3000 ms and then restarts; e.g. 1500 ms gives 32.
        loadingProgress = 64 * (elapsedTime - loadingStart) / 3000;
        if (loadingProgress >= 64) {
            loadingProgress = 0;
            loadingStart = elapsedTime;
        }
        if (resourcesLoaded) {
            graphics.setColor(16763904);
            textStyle = 0;
            drawString(512, texts[31], 64, 64, 33);
        }
        // Bar height follows the font but never exceeds 16 px.
        int barHeight = min(fontHeight(512), 16);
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

    private static int randomInt() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Width in pixels of a number drawn with the digit images.
    private static int numberWidth(String text) {
        // Digit d uses image 44 + d, '.' is 2 px and a space is 3 px. Every non-space character
        // except the last adds a 1 px gap. This must match the advance in drawNumber.
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            int isSpace = 0;
            if (ch == ' ') {
                isSpace = 1;
            }
            int space = isSpace;
            if (ch >= '0' && ch <= '9') {
                width += imageWidth(44 + (ch - 48));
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
        // Digits are drawn bottom-anchored as 8 px high: TOP puts their top at y, VCENTER (2)
        // centres them on y, and BOTTOM (0x20) puts their bottom at y.
        y += 8;
        int width = numberWidth(text);
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= 8;
        } else if ((anchor & 2) != 0) {
            y -= 4;
        }
        for (int index = 0; index < text.length(); index++) {
            int glyph = -1;
            char ch;
            if ((ch = text.charAt(index)) >= '0' && ch <= '9') {
                width = imageWidth(glyph = 44 + (ch - 48));
            } else if (ch == ' ') {
                x += 3;
            } else if (ch == '.') {
                glyph = 54;
                width = 2;
            }
            if (glyph != -1) {
                drawSprite(glyph, x, y, 36, 0);
                x += width + 1;
            }
        }
    }

    private static void handleLevelSelectKey(int key) {
        // The two keys cycle the level between 1 and settings[3], wrapping, and only when more
        // than one level exists.
        if (settings[3] > 1) {
            if (isKeyDown(131089)) {
                int level;
                if ((level = selectedLevel) > 1) {
                    level--;
                    selectedLevel = level;
                } else {
                    selectedLevel = settings[3];
                }
            } else if (isKeyDown(131087)) {
                int level;
                if ((level = selectedLevel) < settings[3]) {
                    level++;
                    selectedLevel = level;
                } else {
                    selectedLevel = 1;
                }
            }
        }
        if (isKey(key, 262148)) {
            backPressed = true;
            return;
        }
        if (isKey(key, 13)) {
            setState(13, 1);
            return;
        }
    }

    private static void drawLevelSelect() {
        drawBackground();
        int titleWidth = stringWidth(513, texts[8]);
        graphics.setColor(16763904);
        textStyle = 0;
        // Centred on x = 64, the middle of the 128-pixel screen.
        drawString(513, texts[8], 64 - (titleWidth >> 1), 8, 20);
        int level;
        // The shown level is at least 1, even before selectedLevel is set.
        if ((level = selectedLevel) < 1) {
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
        // Rounded down to even so that size >> 1 is the exact middle of each arrow.
        int size = arrowSize - arrowSize % 2;
        int leftTipX = leftArrowX;
        int leftTipY = arrowY + (size >> 1);
        int leftTopX = leftArrowX + (size >> 1);
        int leftTopY = arrowY;
        int leftBottomX = leftArrowX + (size >> 1);
        int leftBottomY = arrowY + size;
        // Each arrow is first filled in black one pixel left and down as a shadow, then in white,
        // or in grey when only one level exists.
        graphics.setColor(0);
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
        textStyle = 0;
        drawString(512, levelText, leftArrowX + (levelBoxWidth >> 1), arrowY + (arrowSize >> 3), 17);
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
}
