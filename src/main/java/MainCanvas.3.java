import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static int[] intBuffer;

    public static int streamPos;

    public static int streamLength;

    public static final byte[] iendChunk = "IEND".getBytes();

    public static final byte[] idatChunk = "IDAT".getBytes();

    public static byte[] inflateBuffer;

    public static byte[] tileBuffer;

    public static int imageCount;

    private static byte[][] imageData;

    private static boolean initialized = false;

    public static Font font = Font.getFont(64, 1, 8);

    public static int textOffset;

    public static int cachedFontStamp = -1;

    public static int pressedKey = -1;

    public static int keyFlags = 0;

    public static int keyRepeat = 0;

    public static int elapsedMs;

    public static int currentTime;

    public static boolean cacheLoaded;

    public static int clockMillis;

    public static int averageFrame;

    public static int fadeTimer;

    static {
        inflateBuffer = new byte[0x1000];
        tileBuffer = new byte[7744];
    }

    public static byte[] settings;

    public static short[] flagValues;

    public static int[] valueTable;

    public static boolean pendingRepaint;

    public static boolean keyHeld;

    public static int frameCount;

    public static DataInputStream resourceIn;

    public static boolean running = true;

    public static long lastPageTime = 0L;

    public static String labels[] = new String[65];

    public static boolean flags[] = new boolean[80];

    public static boolean screenChanged;

    public static Graphics graphics;

    public static ByteArrayOutputStream byteOut;

    public static DataOutputStream dataOut;

    public static ByteArrayInputStream byteIn;

    public static DataInputStream cacheReader;

    public static boolean needsRedraw;

    public static MainCanvas instance;

    public static boolean exitRequested3;

    public static int scoreValues[] = new int[5];

    public static int scoreRanks[] = new int[5];

    public static int levelValues[] = new int[8];

    public static int menuIndex;

    public static int menuCount;

    public static int menuTop;

    public static int menuScroll;

    public static int menuOffset;

    public static int scrollPos;

    public static int scrollMax;

    public static int itemCount;

    public static String helpTexts[] = new String[140];

    public static int textLines;

    public static int textTop;

    public static int textPage;

    public static int textPageCount;

    public static int pageTimer;

    public static String buttonLabel;

    public static String enteredText;

    public static int animFrame2;

    public static String originalText;

    public static int pendingState;

    public static int blinkStart;

    public static boolean inMenu;

    public static int canvasHeight;

    public static int spawnY;

    public static int arrowWidth;

    public static int arrowY;

    public static int canvasWidth;

    public static int arrowX;

    public static int boxRight;

    public static int fontHandle;

    public static String lastMessage;

    public static int effectCount;

    public static int effectTimer;

    public static boolean effectsActive;

    public static boolean bonusClaimed[];

    public static int comboCount;

    /**
     * Board of 18 rows by 8, indexed row * 8 + cell. Even rows use cells 0..6 and odd rows use
     * 0..7, matching the limits in getCellValue.
     */
    public static int blockValues[];

    public static boolean columnUsed[];

    public static int pieceRotation[];

    public static int dragStart;

    public static ActorInfo activePiece;

    public static ActorInfo nextPiece;

    public static int heroDirection;

    public static int heroSpeed;

    public static boolean gameOver;

    public static int cursorIndex;

    public static int pendingCount;

    public static int pendingCols[];

    public static int pendingRows[];

    public static int pendingTypes[];

    public static int dropStartTick;

    public static int blinkTick;

    public static boolean blinkOn;

    public static int gameState2;

    public static int difficulty;

    public static int bonus;

    public static int bonusCount2;

    public static int bonusParamA;

    public static int bonusParamB;

    public static int bonusParamC;

    public static int bonusDecay;

    public static boolean bonusWarned;

    public static int randomTimer;

    public static int anchorA;

    public static boolean flagB;

    public static int anchorB;

    public static int anchorC;

    public static boolean boardReady;

    public static boolean needsInit;

    public static boolean exitRequested;

    public static int charWidthMax;

    public static int charsPerLine;

    public static int anchorD;

    /**
     * Promotes the preview piece to the top of the board and rolls a new preview. Later special
     * blocks overwrite earlier ones if they land in the same slot.
     */
    private static void applyAnimation() {
        activePiece.spawnTick     = currentTime;
        activePiece.col         = 8;
        activePiece.row         = 0;
        activePiece.flipped    = nextPiece.flipped;
        activePiece.slotA = nextPiece.slotA;
        activePiece.slotB = nextPiece.slotB;
        activePiece.slotC = nextPiece.slotC;
        activePiece.extra = 0;
        nextPiece.flipped = true;

        nextPiece.slotA = pickUnsunkShip();
        nextPiece.slotB = pickUnsunkShip();
        nextPiece.slotC = pickUnsunkShip();

        // Optionally replace one random slot of the next piece with a special block
        int pick;
        // 1 + r % 100 spans 1..100 for non-negative r, so this fires in about bonusParamA of every
        // 100 pieces.
        if(bonusParamA >0 && 1 + nextRandom() % 100 <= bonusParamA) {
            pick = 1 + nextRandom() % 3;
            if(pick == 1)
                nextPiece.slotA = 11;
            else if(pick == 2)
                nextPiece.slotB = 11;
            else if(pick == 3)
                nextPiece.slotC = 11;
        }
        if(bonusParamC > 0 && 1 + nextRandom() % 100 <= bonusParamC) {
            pick = 1 + nextRandom() % 3;
            if(pick == 1)
                nextPiece.slotA = 10;
            else if(pick == 2)
                nextPiece.slotB = 10;
            else if(pick == 3)
                nextPiece.slotC = 10;
        }
        // A bonusParamB of 0 disables this. Otherwise randomTimer grows by 3 per piece, and once
        // it reaches bonusParamB a 12 is placed and the timer restarts.
        if(bonusParamB != 0)
            if(randomTimer >= bonusParamB) {
                pick = 1 + nextRandom() % 3;
                if(pick == 1)
                    nextPiece.slotA = 12;
                else if(pick == 2)
                    nextPiece.slotB = 12;
                else if(pick == 3)
                    nextPiece.slotC = 12;
                randomTimer = 0;
            } else
                randomTimer += 3;
        comboCount = 0;
    }

    /**
     * col is in half-cell units, and (col - 3) >> 1 .. (col + 1) >> 1 are the cells under the
     * piece. For example, col 8 covers cells 2..4. The test only applies when row and col parity
     * differ; otherwise the piece can always drop. A flipped piece checks its own row, and an
     * unflipped one checks the row below. Each upper bound is the last cell of the row being
     * checked.
     */
    private static boolean canDropPiece() {
        int aligned = 0;
        int oddRow = 0;
        if(activePiece.row % 2 == 1) {
            oddRow = 1;
            if(activePiece.col % 2 == 0)
                aligned = 1;
        } else
        if(activePiece.col % 2 == 1)
            aligned = 1;
        if(activePiece.flipped && aligned != 0) {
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

    /**
     * Checks one cell in the piece's row (skipped while row < 0) and one in the row below. Each
     * cell index is (col + offset) >> 1, clamped to 0..limit. A limit of 999 clamps only at zero.
     */
    private static boolean checkSideCells(int rowOffset, int nextRowOffset, int rowLimit, int nextRowLimit) {
        int scratch = 0;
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
        // col stays within 2..14, and canMoveRight keeps the upper bound. Cells are only checked
        // once the row below is on the board.
        if(activePiece.col - 1 < 2) {
            return false;
        }
        if(activePiece.row + 1 >= 0) {
            if(activePiece.flipped) {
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
        if(activePiece.col + 1 > 14)
            return false;
        if(activePiece.row + 1 >= 0) {
            if(activePiece.flipped) {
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
        byte data[] = readRecord("mrg_pup_sd");
        boolean found = false;
        if(data != null)
            found = true;
        boolean result = found;
        return found;
    }

    private static void loadGame() {
        // Fields are read in exactly the order saveGame writes them, so any change to one side
        // needs the same change to the other. A missing or short record throws here. The exception
        // is swallowed, and fields read before the failure keep their new values.
        byte data[] = readRecord("mrg_pup_sd");
        try {
            byteIn = new ByteArrayInputStream(data);
            cacheReader = new DataInputStream(byteIn);
            difficulty = cacheReader.readInt();
            // Runs once difficulty is known and before the remaining fields are read, so every
            // saved value is assigned after it.
            loadLevelConfig();
            gameState2 = cacheReader.readInt();
            bonus = cacheReader.readInt();
            bonusDecay = cacheReader.readInt();
            bonusWarned = cacheReader.readBoolean();
            randomTimer = cacheReader.readInt();
            // Times are saved as elapsed durations and turned back into anchors against the
            // current clock, so timers carry over into a new session. For example, a saved 2000
            // with currentTime 100 gives an anchor of -1900.
            anchorA = currentTime - cacheReader.readInt();
            flagB = cacheReader.readBoolean();
            anchorB = currentTime - cacheReader.readInt();
            anchorC = currentTime - cacheReader.readInt();
            boardReady = cacheReader.readBoolean();
            bonusCount2 = cacheReader.readInt();
            int value;
            effectCount = value = cacheReader.readInt();
            effectTimer = value;
            effectsActive = true;
            for(int i = 0; i < 144; i++)
                blockValues[i] = cacheReader.readByte();

            // The active piece's position is not saved: it always restarts at column 8, row 0. The
            // next piece's col and row are restored.
            activePiece.spawnTick = currentTime;
            activePiece.col = 8;
            activePiece.row = 0;
            activePiece.flipped = cacheReader.readBoolean();
            activePiece.slotA = cacheReader.readInt();
            activePiece.slotB = cacheReader.readInt();
            activePiece.slotC = cacheReader.readInt();
            activePiece.extra = cacheReader.readInt();

            nextPiece.spawnTick = 0;
            nextPiece.col = cacheReader.readInt();
            nextPiece.row = cacheReader.readInt();
            nextPiece.flipped = cacheReader.readBoolean();
            nextPiece.slotA = cacheReader.readInt();
            nextPiece.slotB = cacheReader.readInt();
            nextPiece.slotC = cacheReader.readInt();
            nextPiece.extra = 0;

            for(int i = 0; i < 8; i++) {
                columnUsed[i] = cacheReader.readBoolean();
                pieceRotation[i] = cacheReader.readInt();
            }

            dragStart = cacheReader.readInt();
            anchorD = currentTime - cacheReader.readInt();
        }
        catch(Exception ex) {
        }
    }

    private static void saveGame() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(difficulty);
            dataOut.writeInt(gameState2);
            dataOut.writeInt(bonus);
            dataOut.writeInt(bonusDecay);
            dataOut.writeBoolean(bonusWarned);
            dataOut.writeInt(randomTimer);
            // Stores spawnTick - anchorA, the time that passed before the current piece spawned.
            // The piece's own time in play is left out because loading puts it back at the top
            // with spawnTick = currentTime.
            dataOut.writeInt(currentTime - anchorA - (currentTime - activePiece.spawnTick));
            dataOut.writeBoolean(flagB);
            dataOut.writeInt(currentTime - anchorB);
            dataOut.writeInt(currentTime - anchorC);
            dataOut.writeBoolean(boardReady);
            dataOut.writeInt(bonusCount2);
            dataOut.writeInt(effectCount);

            // Each cell is stored as one signed byte, so cell values must stay within -128..127 to
            // survive the round trip.
            for(int i = 0; i < 144; i++)
                dataOut.writeByte((byte)blockValues[i]);

            dataOut.writeBoolean(activePiece.flipped);
            dataOut.writeInt(activePiece.slotA);
            dataOut.writeInt(activePiece.slotB);
            dataOut.writeInt(activePiece.slotC);
            dataOut.writeInt(activePiece.extra);
            dataOut.writeInt(nextPiece.col);
            dataOut.writeInt(nextPiece.row);
            dataOut.writeBoolean(nextPiece.flipped);
            dataOut.writeInt(nextPiece.slotA);
            dataOut.writeInt(nextPiece.slotB);
            dataOut.writeInt(nextPiece.slotC);

            for(int i = 0; i < 8; i++) {
                dataOut.writeBoolean(columnUsed[i]);
                dataOut.writeInt(pieceRotation[i]);
            }

            dataOut.writeInt(dragStart);
            dataOut.writeInt(currentTime - anchorD);
            byte saveData[] = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("mrg_pup_sd", saveData);
            // Leaves the same state that initSaveState sets when a save record exists.
            flagValues[173] = 0;
            applyStateFlags(true);
        } catch(Exception ex) {
        }
    }

    private static void initSaveState() {
        if(hasSaveData()) {
            flagValues[173] = 0;
            applyStateFlags(true);
        } else {
            flagValues[173] = 2;
            applyStateFlags(false);
        }
        gameOver = false;
    }

    private static void handleCommand(int command) {
        inMenu = true;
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
            needsInit = true;
            exitRequested3 = true;
            return;
        }
        if(command == 12) {
            exitRequested = true;
            exitRequested3 = true;
        }
    }

    private static void resetHeroState() {
        heroDirection = elapsedMs;
        heroSpeed = -1;
        setTimers(0, 0);
    }

    /**
     * heroDirection holds the intro start time and heroSpeed the last stage drawn, with -1 forcing
     * the first draw. Stage 0 shows for 2000 ms and stage 1 for another 3000 ms, after which a key
     * press is injected. The screen is only repainted when the stage advances or needsRedraw is
     * set.
     */
    private static void drawIntroScreen() {
        int state = 0;
        if(elapsedMs >= heroDirection + 2000) {
            state = 1;
        }
        if(elapsedMs >= heroDirection + 2000 + 3000) {
            instance.keyPressed(flagValues[4] - 20);
            return;
        }
        if(needsRedraw || state > heroSpeed) {
            if(state == 0) {
                graphics.setColor(0xdd0000);
                graphics.drawRect(0, 0, 128, 128);
                graphics.fillRect(0, 0, 128, 128);
                drawTile(5, 64, 51, 3, 0);
            } else {
                graphics.setColor(0xdd0000);
                graphics.drawRect(0, 0, 128, 128);
                graphics.fillRect(0, 0, 128, 128);
                drawTile(6, 64, 39, 3, 0);
                drawTile(7, 64, 90, 3, 0);
            }
            heroSpeed = state;
        }
    }

    private static boolean markMenuDirty() {
        inMenu = true;
        return false;
    }

    private static void redrawScreen() {
        drawFrame();
    }

    private static String emptyLabel() {
        return "";
    }

    private static void drawPage(int page) {
        if(page == 0) {
            drawSelector();
            return;
        }
        if(page == 6) {
            redrawScreen();
            int labelWidth = measureText(513, labels[4]);
            graphics.setColor(16763904);
            textOffset = 0;
            drawText(513, labels[4], 64 - (labelWidth >> 1), 8, 20);
            drawLines(512, 4, 12 + getFontHeight(1), cursorIndex);
            boolean canLeft = false;
            if(cursorIndex > 0)
                canLeft = true;
            boolean canRight = false;
            if(cursorIndex < itemCount)
                canRight = true;
            drawScrollArrows(canLeft, canRight);
            int keyB = -1;
            int keyA = -1;
            if(gameOver)
                keyA = 30;
            else
                keyB = 18;
            drawSoftKeys(keyA, keyB);
        }
    }

    private static void handleKeyInput(int key, int page) {
        if(page == 0) {
            handleSelectKey(key);
            return;
        }
        if(page == 6) {
            if(cursorIndex < itemCount && matchesKey(key, 131074))
                cursorIndex++;
            if(cursorIndex > 0 && matchesKey(key, 131072))
                cursorIndex--;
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
            difficulty = settings[3];
            // A stored difficulty below 1 is raised to 1.
            if(difficulty < 1)
                difficulty = 1;
            canvasHeight = getFontHeight(512);
            spawnY = getFontHeight(513);
            arrowWidth = measureText(512, "<");
            arrowY = 8 + spawnY + 1;
            // The selector box is four arrow widths plus one line height, centred on x = 64. For
            // example, arrowWidth 5 and height 12 give a width of 32, arrowX 48 and boxRight 80.
            canvasWidth = arrowWidth * 4 + canvasHeight;
            arrowX = 64 - (canvasWidth >> 1);
            boxRight = arrowX + canvasWidth;
            return;
        }
        if(page == 6) {
            if(fontHandle != 0) {
                fontHandle = 0;
                loadScores(fontHandle);
            }
            String statusText = buildStatusText();
            fontHandle = -1;
            clearScoreTable();
            // The text height available runs from below the title to above the soft-key row.
            layoutText(512, statusText, 120, 127 - getFontHeight(0) - (12 + getFontHeight(1)), true);
            cursorIndex = 0;
        }
    }

    private static String getOptionLabel(int state) {
        if(state == 1)
            return labels[10];
        else
            return null;
    }

    private static void applyStateFlags(boolean on) {
        if(on) {
            setCell(1, 3, 1);
            return;
        } else {
            setCell(1, 3, 0);
            return;
        }
    }

    private static void drawScoreBoard() {
        redrawScreen();
        graphics.setColor(16763904);
        textOffset = 0;
        drawText(513, originalText, 64, 8, 17);
        int boxWidth;
        int contentWidth = measureText(0, "_") + charWidthMax * charsPerLine;
        boxWidth = contentWidth + 8;
        int boxHeight = getFontHeight(0) + 8;
        // Free height is the span between the title area and the soft-key row, less one label line
        // and the box. A third of it goes above the label. For example, with every font height at
        // 10 the free height is 67, so boxTop is 22 + 22 = 44 and boxY is 56.
        int boxTop = 127 - getFontHeight(0) - (12 + getFontHeight(1)) - getFontHeight(512) - boxHeight;
        boxTop = 12 + getFontHeight(1) + (boxTop / 3);
        int boxX = 64 - (boxWidth >> 1);
        int boxY = boxTop + getFontHeight(512) + 2;
        graphics.setColor(16763904);
        textOffset = 0;
        drawText(512, labels[36], 64, boxTop, 17);
        drawBox(boxX, boxY, boxWidth, boxHeight, 3);
        graphics.setColor(0);
        drawButton(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
        graphics.setColor(0xffff00);
        drawHLine(boxX + 5, boxY + boxHeight - 3 + 1, (boxX + boxWidth - 5) - 1);
        graphics.setColor(16763904);
        textOffset = 0;
        String text = enteredText;
        // cursor is shown once a second has passed since blinkStart
        if(elapsedMs - blinkStart > 1000)
            text = text + '_';
        drawText(0, text, boxX + (boxWidth >> 1), boxY + (boxHeight >> 2), 17);
        drawSoftKeys(animFrame2, 60);
    }

    /**
     * The board row is col and the cell is row. Every 10 within five rows of the centre becomes
     * 42, and the band narrows by one cell every two rows. At distance 0 it spans row - 3 .. row +
     * 3, and at distance 2 it spans row - 2 .. row + 2. Rows of the other parity use the shifted
     * bounds and their own last cell, 7 - rowParity.
     */
    private static void placeBlockerPiece(int row, int col) {
        int rowParity = 0;
        if(col % 2 == 1)
            rowParity = 1;
        int count = 0;
        int minCol = (7 - rowParity);
        int maxCol = 6 + rowParity;
        int startRow = max(col - 5, 0);
        int endRow = min(col + 5, 17);
        for(int r = startRow; r <= endRow; r++) {
            int dr;
            if((dr = r - col) < 0)
                dr = dr * -1;
            int offset = dr >> 1;
            int startCol;
            int endCol;
            if(dr % 2 == 1) {
                startCol = max(0, rowParity == 0? row + (offset - 2): row + (offset - 3));
                endCol = min(minCol, rowParity == 0? row + (3 - offset): row + (2 - offset));
            } else {
                startCol = max(0, row + (offset - 3));
                endCol = min(maxCol, row + (3 - offset));
            }
            for(int c = startCol; c <= endCol; c++)
                if(blockValues[r * 8 + c] == 10) {
                    blockValues[r * 8 + c] = 42;
                    count++;
                }

        }

        // Marks the centre 43 after the sweep, so the centre is never counted.
        blockValues[col * 8 + row] = 43;
        addSinkBonus(count, false);
    }

    /**
     * Returns true at x == 0 and false at x >= 6 + flag. In between, the result is a coin flip.
     */
    private static boolean randomFlag(int x, boolean flag) {
        int scratch = 0;
        boolean result;
        if(x == 0)
            result = true;
        else
        if(x >= 6 + (flag? 1: 0))
            result = false;
        else
        if(nextRandom() % 2 == 0)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * The board row is col and the cell is row, as the index col * 8 + row shows. The chain walks
     * down from the next row to row 17, one cell per row. Cells holding 2..9 are counted and
     * passed to damageShip, and every visited cell becomes 44. count starts at 1 for the origin
     * cell.
     */
    private static void spawnChain(int row, int col) {
        blockValues[col * 8 + row] = 0;
        int r = col + 1;
        int count = 1;
        int cr = row;
        while(r <= 17) {
            boolean offsetFlag = false;
            if(r % 2 == 1)
                offsetFlag = true;
            // On odd rows a true result steps cr right; on even rows a false result steps it left.
            // randomFlag forces true at cr 0 and false at cr >= 6 (or 7 on odd rows), which keeps
            // cr inside each row's width.
            if(randomFlag(cr, offsetFlag)) {
                if(offsetFlag)
                    cr++;
            } else
            if(!offsetFlag)
                cr--;
            int cell;
            if((cell = blockValues[r * 8 + cr]) >= 2 && cell <= 9) {
                damageShip(cell, 1);
                count++;
            }
            blockValues[r * 8 + cr] = 44;
            r++;
        }
        addSinkBonus(count, true);
    }

    /**
     * A non-empty pending queue is processed entry by entry: 11 places a blocker, 12 starts a
     * chain, 10 is left alone, and any other type clears its connected group of 4 or more. With no
     * queue, the whole board is scanned instead. Any change moves to state 4 and resets the blink
     * timers to -1, so updateBlink starts timing on its next call. With no change, a new round
     * starts.
     */
    private static void processPendingActions() {
        int changed = 0;
        int sunk = 0;
        if(pendingCount != 0) {
            clearCellStack();
            for(int i = 0; i < pendingCount; i++) {
                int type = pendingTypes[i];
                if(pendingTypes[i] == 11) {
                    placeBlockerPiece(pendingRows[i], pendingCols[i]);
                    changed = 1;
                } else
                if(pendingTypes[i] == 12) {
                    spawnChain(pendingRows[i], pendingCols[i]);
                    changed = 1;
                } else
                if(pendingTypes[i] != 10) {
                    int cleared;
                    if((cleared = countConnectedCells(pendingRows[i], pendingCols[i])) >= 4) {
                        addToCellValues(32);
                        changed = 1;
                        sunk = 1;
                        bonus -= cleared;
                        addSinkBonus(cleared, false);
                        damageShip(type, cleared);
                    }
                    clearCellStack();
                }
            }

            pendingCount = 0;
        } else {
            clearCellStack();
            int found;
            if((found = markFittingCells(4)) >= 4) {
                changed = sunk = 1;
            } else
                changed = sunk = 0;
            if(changed != 0) {
                shiftCells(32, true);
                bonus -= found;
                addSinkBonus(found, false);
            }
        }
        // Counts consecutive passes that cleared something. applyAnimation resets it when the next
        // piece comes in.
        if(sunk != 0)
            comboCount++;
        if(changed != 0) {
            dropStartTick = -1;
            blinkTick = -1;
            blinkOn = false;
            gameState2 = 4;
            return;
        }
        startNewRound(true);
    }

    /**
     * The first call records the start time. Marked cells then toggle every 64 ms until 1024 ms
     * have passed, about 16 toggles. After that, values 34..44 are cleared; the 42, 43 and 44
     * written above fall in that range.
     */
    private static void updateBlink() {
        if(dropStartTick == -1) {
            dropStartTick = currentTime;
            blinkTick = currentTime;
            blinkOn = true;
        } else
        if(currentTime >= dropStartTick + 1024) {
            replaceCellRange(34, 44, 0);
            sweepGrid();
        } else
        if(currentTime >= blinkTick + 64) {
            blinkOn = !blinkOn;
            blinkTick = currentTime;
        }
    }

    /**
     * Anything past the right edge of a row, or below row 17, reads as 14. Even rows end at x = 6
     * and odd rows at x = 7.
     */
    private static int getCellValue(int x, int y) {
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

    private static boolean isDarkCell(int col, int row) {
        // True when col and row parity differ, the same test canDropPiece uses for alignment.
        if(row % 2 == 1) {
            if(col % 2 == 0)
                return true;
        } else
        if(col % 2 == 1)
            return true;
        return false;
    }
}
