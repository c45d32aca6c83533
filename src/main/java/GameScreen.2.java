import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] intData;
   public static int dataPos;
   public static int dataLength;
   public static final byte[] PNG_TRNS = "tRNS".getBytes();
   public static final byte[] iendChunk = "IEND".getBytes();
   public static final byte[] idatChunk = "IDAT".getBytes();
   public static boolean imageFlag = false;
   public static byte[] readBuffer = new byte[4096];
   public static byte[] tileBuffer = new byte[7744];
   public static int readOffset;
   public static Image[] images = new Image[60];
   private static byte[][] imageData;
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int originX = 0;
   public static int originY = 0;
   public static int screenSize = 128;
   public static int lastFrameTime;
   public static int currentTime;
   public static int elapsedBase;
   public static boolean canvasReady;
   public static int keyState;
   public static byte[] settings;
   public static short[] flagValues;
   public static int[] valueTable;
   public static boolean assetsReady;
   public static boolean cacheLoaded;
   public static String[] labels = new String[16 * 4 + 1];
   public static Graphics graphics;
   public static boolean busy;
   public static boolean hasSavedGame;
   public static boolean needsRedraw;
   public static int menuIndex;
   public static boolean demoStopped;
   public static int lastKey;
   public static int selection;
   public static int[] heroStats;
   public static int nextScreen;
   public static int prevScreen;
   public static int barMax;
   public static String[] entryNames = new String[140];
   public static String[] entryValues = new String[140];
   public static int stepIndex;
   public static int scrollTop;
   public static int barHeight;
   public static int scrollStep;
   public static int listX;
   public static int listY;
   public static int listWidth;
   public static int listHeight;
   public static int rowHeight;
   public static int visibleRows;
   public static int itemCount;
   public static int pageIndex;
   public static int pageCount;
   public static int cursorX;
   public static int cursorY;
   public static int fontHandle;
   public static String lastMessage;
   public static ItemInfo[] itemInfos;
   public static int combo;
   public static int actorCount;
   public static boolean fastBonus;
   public static int effectCount;
   public static int effectTimer;
   public static boolean bonusEnabled;
   public static boolean[] bonusClaimed;
   public static int bonusCount;
   public static int comboCount;
   public static int[] blockValues;
   public static CellInfo[] cellInfo;
   public static boolean[] enmInfoValid;
   public static int bossPhase;
   public static int[] bossHealth;
   public static int bossTimer;
   public static int bossDelay;
   public static boolean[] columnUsed;
   public static int[] pieceRotation;
   public static int dragStart;
   public static ActorInfo activePiece;
   public static ActorInfo nextPiece;
   public static boolean heroMoving;
   public static int heroX;
   public static int heroY;
   public static boolean gameOver;
   public static int pendingCount;
   public static int[] pendingCols;
   public static int[] pendingRows;
   public static int[] pendingTypes;
   public static Piece[] pieces;
   public static int activeCount;
   public static int shakeLevel;
   public static int[] outX;
   public static int[] colsOfPiece;
   public static int[] outKind;
   public static int outCount;
   public static int damageDealt;
   public static int damageTaken;
   public static int flashIndex;
   public static int iconAlt;
   public static boolean exiting;
   public static int gameState2;
   public static int difficulty;
   public static int freezeTimer;
   public static boolean bonusEnabled2;
   public static int anchorA;
   public static int anchorB;
   public static int countdownStart;
   public static boolean boardReady;
   public static boolean needsInit;
   public static boolean exitRequested;
   public static boolean boardChanged;
   public static boolean helpOpen;
   public static boolean optionsOpen;
   public static boolean hasDelay;
   public static int[] delayTable;
   public static int charWidthMax;
   public static int charsPerLine;
   public static int textLength;

   static final class ItemInfo {
      public String text;
      public boolean active;
      public int kind;
      public int x;
      public int y;
      public int targetX;
      public int targetY;
      public int startTime;
      public int duration;
   }

   static final class CellInfo {
      public int column;
      public int row;
   }

   static final class Piece {
      public int column;
      public int row;
      public int tile;
      public int motion;
   }

   private static void drawFrame(int x, int y, int w, int h, int border) {
      // Colors are 0xRRGGBB values.
      graphics.setColor(12255232);
      // A border above 1 draws corner images and fills bands border - 1 px thick. A border of 1
      // draws a plain 1 px rectangle, and 0 or less draws nothing. Edge lines stop 5 px short of
      // each corner to leave room for the corner images.
      if (border > 1) {
         drawHLine(x + 5, y, x + w - 5);
         drawVLine(x, y + 5, y + h - 5 - 1);
         drawVLine(x + w - 1, y + 5, y + h - 5 - 1);
         drawHLine(x + 5, y + h - 1, x + w - 5);
         // 20, 24, 36 and 40 equal the Graphics anchors top-left, top-right, bottom-left and
         // bottom-right, so the corners align to x + w and y + h.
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
      graphics.fillRect(87, 61, 26, 44);
      graphics.setColor(0);
      drawButton(87, 61, 25, 15);
      graphics.setColor(0);
      drawButton(87, 80, 25, 10);
      graphics.setColor(0);
      drawButton(87, 94, 25, 10);
      drawFrame(84, 58, 31, 49, 3);
      graphics.setColor(16776960);
      drawHLine(88, 76, 110);
      drawHLine(88, 104, 110);
      drawHLine(88, 90, 110);
      drawHLine(11, 121, 70);
   }

   private static void drawBorder() {
      graphics.setColor(16763904);
      // The well starts at x = 10 and is 64 px wide, or 8 cells of 8 px. This matches the 10, 7,
      // 63, 97 clip used for board drawing.
      graphics.fillRect(10, 7, 64, 3);
      graphics.fillRect(10, 102, 64, 3);
      graphics.fillRect(10, 7, 3, 97);
      graphics.fillRect(70, 7, 3, 97);
      graphics.setColor(16776960);
      drawHLine(11, 104, 71);
      drawFrame(7, 4, 69, 103, 3);
   }

   private static void drawBoard(boolean clip) {
      if (clip) {
         // The clip is reset to the full 128 x 128 screen afterwards.
         setClipRect(10, 7, 63, 97);
      }

      // start one row higher when the row above the board is occupied
      int startRow = 2;
      for (int i = 0; startRow == 2 && i <= 7; i++) {
         // Indices 8 to 15 are row 1. The loop stops at the first filled cell, so startRow never
         // goes below 1 and row 0 is never drawn.
         if (blockValues[8 + i] != 0) {
            startRow--;
         }
      }

      for (int row = startRow; row <= 17; row++) {
         // Each row is 6 px high, starting at y = 7 for row 2. Row 17 lands at y = 97 and row 1 at
         // y = 1, above the well top.
         int y = 6 * (row - 2) + 7;
         for (int col = 0; col <= 7; col++) {
            int tile;
            if ((tile = blockValues[row * 8 + col]) != 0) {
               int x;
               // Rows are staggered. Odd rows use even half-columns and even rows use odd ones, so
               // even rows sit 4 px further right. drawPieceGrid, drawPieces and drawSprites must
               // follow the same rule.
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

   private static void drawPieceGrid(int column, int row) {
      int odd = 0;
      if (row % 2 == 1) {
         odd = 1;
      }

      int oddLimit = 7 - odd;
      int evenLimit = odd + 6;
      int firstRow = min(row - 5, 2);
      int lastRow = max(row + 5, 17);

      for (int r = firstRow; r <= lastRow; r++) {
         int distance;
         if ((distance = r - row) < 0) {
            distance *= -1;
         }

         int half = distance >> 1;
         int firstCol;
         int lastCol;
         // The column span narrows by one cell on each side for every two rows of distance from
         // row. On odd distances, which side loses a cell first depends on whether row is odd,
         // following the stagger.
         if (distance % 2 == 1) {
            firstCol = min(0, odd != 0 ? column + (half - 3) : column + (half - 2));
            lastCol = max(oddLimit, odd != 0 ? column + (2 - half) : column + (3 - half));
         } else {
            firstCol = min(0, column + (half - 3));
            lastCol = max(evenLimit, column + (3 - half));
         }

         int y = 6 * (r - 2) + 7;

         for (int c = firstCol; c <= lastCol; c++) {
            int x = columnOffset(c << 1);
            x += 10;
            if (r % 2 != 1) {
               // Even rows get the same 4 px shift as in drawBoard.
               x += 4;
            }

            drawImage(43, x, y, 20, 0);
         }
      }
   }

   private static void drawTile(int tile, int x, int y) {
      // Codes outside the ranges below draw nothing, so 0 (empty) is skipped here as well.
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

      // Tiles 11 and 12 choose their frame by flashIndex.
      if (tile == 11) {
         drawImage(19 + flashIndex, x, y, 20, 0);
         return;
      }

      if (tile == 12) {
         drawImage(23 + flashIndex, x, y, 20, 0);
      }
   }

   private static void drawPieces() {
      setClipRect(10, 7, 63, 97);

      for (int i = 0; i < outCount; i++) {
         int y = 7 + (colsOfPiece[i] - 2) * 6;
         int x = 10 + columnOffset(outX[i] << 1);
         if (colsOfPiece[i] % 2 != 1) {
            x += 4;
         }

         drawTile(outKind[i], x, y);
      }

      setClipRect(0, 0, 128, 128);
   }

   private static void drawMovingPiece() {
      int leftY;
      int rightY;
      int middleY;
      // When flipped, the middle tile sits a row above the two outer tiles. When not flipped, it
      // sits a row below them.
      if (activePiece.flipped) {
         leftY = (1 + activePiece.row - 2) * 6;
         rightY = (1 + activePiece.row - 2) * 6;
         middleY = (activePiece.row - 2) * 6;
      } else {
         leftY = (activePiece.row - 2) * 6;
         rightY = (activePiece.row - 2) * 6;
         middleY = (1 + activePiece.row - 2) * 6;
      }

      // A fallProgress of 0 draws the piece one row (6 px) higher, and 1000 draws it at its row.
      // For example, 500 gives -3.
      int fall = 6 * activePiece.fallProgress / 1000 - 6;
      leftY += fall;
      rightY += fall;
      middleY += fall;

      setClipRect(10, 7, 63, 97);
      // The half-column offsets column-2, column and column-1 put the outer tiles one cell apart,
      // with the middle tile halfway between them.
      drawTile(activePiece.tileLeft, 10 + columnOffset(activePiece.column - 2), 7 + leftY);
      drawTile(activePiece.tileRight, 10 + columnOffset(activePiece.column), 7 + rightY);
      drawTile(activePiece.tileMiddle, 10 + columnOffset(activePiece.column - 1), 7 + middleY);
      setClipRect(0, 0, 128, 128);
   }

   private static int columnOffset(int halfColumn) {
      // For any non-negative half-column h this returns 4 * h. For example, h = 3 gives 7 + 1 + 4
      // = 12. A cell is therefore two half-columns, or 8 px, wide. Negative odd h breaks the rule:
      // h = -1 gives -3.
      return halfColumn % 2 == 0 ? (halfColumn * 7 >> 1) + (halfColumn >> 1) : (halfColumn >> 1) * 7 + (halfColumn > 1 ? (halfColumn >> 1) + 4 : 4);
   }

   private static void drawTimer() {
      int remaining;
      if (gameState2 == 6) {
         remaining = 30000 - (anchorB - anchorA);
      } else if (gameState2 == 8) {
         remaining = 30000;
      } else {
         remaining = 30000 - (currentTime - anchorA);
      }

      // warn once when the remaining time drops below ten seconds
      if (elapsedBase + remaining > 10000 && remaining <= 10000) {
         // The test is true only while remaining lies in (10000 - elapsedBase, 10000].
         addMessage(labels[55], 16711680, 41, 55, 250, 16776960);
      }

      int seconds;
      // The display stops at 0 while remaining itself keeps falling.
      if ((seconds = remaining / 1000) < 0) {
         seconds = 0;
      }

      graphics.setColor(0);
      graphics.fillRect(88, 81, 23, 8);
      // the last ten seconds blink
      if (gameState2 == 6 || gameState2 == 7 || gameState2 != 8 && remaining > 10000 || remaining / 250 % 2 == 0) {
         drawText(new StringBuffer().append(seconds).toString(), 99, 89, 33);
      }
   }

   private static void drawSprites() {
      setClipRect(10, 7, 63, 97);
      int progress = shakeLevel;

      for (int i = 0; i < activeCount; i++) {
         int motion = pieces[i].motion;
         int tile = pieces[i].tile;
         int column = pieces[i].column;
         int row = pieces[i].row;
         // Every motion starts from a -3 px x offset. Motion codes not listed below draw with only
         // that offset.
         int dx = -3;
         int dy = 0;
         if (motion == 0) {
            // The multiply happens before >> 13, so the delayFor result is scaled by 1/8192. A
            // result of 8192 gives the full 6 px drop.
            dy = 6 - (6 * delayFor(1000 - progress) >> 13);
            dx = -3 + (4 * delayFor(progress) >> 13);
         } else if (motion == 1) {
            dy = 6 - (6 * delayFor(1000 - progress) >> 13);
            dx = -3 - (2 + (4 * delayFor(progress) >> 13));
         } else if (motion == 2) {
            dy = 6 * progress / 1000;
         } else if (motion == 4) {
            dx = -3 + 4 * progress / 1000;
         } else if (motion == 3) {
            dx = -3 - 4 * progress / 1000;
         } else if (motion == 7) {
            dy = 6 - (6 * delayFor(1000 - progress) >> 13);
            dx = -3 + (8 * delayFor(progress) >> 13);
         } else if (motion == 8) {
            dy = 6 - (6 * delayFor(1000 - progress) >> 13);
            dx = -3 - (2 + (8 * delayFor(progress) >> 13));
         }

         drawTile(tile, 10 + columnOffset(column) + dx, 7 + 6 * (row - 2) + dy);
      }

      setClipRect(0, 0, 128, 128);
   }

   private static void measureFont() {
      textLength = 0;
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

      // A line holds as many of the widest glyph as fit in 108 px minus one underscore, capped at
      // 8. For example, a 10 px glyph and a 6 px underscore give 102 / 10 = 10, cut to 8.
      charsPerLine = (108 - measureText(0, "_")) / charWidthMax;
      if (charsPerLine > 8) {
         charsPerLine = 8;
      }

      // fontHandle becomes -1, which is non-zero, so the next finishStage reloads the scores.
      difficulty = 1;
      needsInit = false;
      fontHandle = -1;
   }

   private static void initGame() {
      delayTable = loadIntBlock(0, 62, 100, (int[]) null);
      lastMessage = null;
      stopMusic();
      helpOpen = optionsOpen = boardChanged = exitRequested = false;
      freezeTimer = 0;
      loadStrings(3);
      loadTileGroup(2);
      loadSoundGroup(1);

      int i4;

      damageDealt = damageTaken = 0;
      flashIndex = iconAlt = 0;
      itemInfos = new ItemInfo[10];

      for (i4 = 0; i4 < 10; ++i4) {
         itemInfos[i4] = new ItemInfo();
      }
      combo = 0;
      actorCount = 0;
      fastBonus = false;
      // fastBonus is set when any of labels 48 to 55 measures at least 61 with measureText(1024,
      // ...).
      for (i4 = 48; i4 <= 55; ++i4) {
         if (measureText(1024, labels[i4]) >= 61) {
            fastBonus = true;
         }
      }

      effectCount = 0;
      effectTimer = 0;
      bonusCount = 0;
      comboCount = 0;
      bonusEnabled = true;
      bonusClaimed = new boolean[8];
      for (i4 = 0; i4 < 7; ++i4) {
         bonusClaimed[i4] = false;
      }

      bossTimer = 2;
      bossDelay = 9;
      cellInfo = new CellInfo[128];

      for (i4 = 0; i4 < cellInfo.length; ++i4) {
         cellInfo[i4] = new CellInfo();
         cellInfo[i4].row = -1;
         cellInfo[i4].column = -1;
      }

      bossPhase = -1;
      enmInfoValid = new boolean[144];

      for (i4 = 0; i4 < enmInfoValid.length; ++i4) {
         enmInfoValid[i4] = false;
      }

      bossHealth = new int[0];
      columnUsed = new boolean[8];
      pieceRotation = new int[8];
      dragStart = 0;

      // With needsInit, the saved game is loaded into freshly allocated arrays. Otherwise a new
      // board is set up and the state goes to 8, waiting for the start key.
      if (needsInit) {
         blockValues = new int[144];

         for (i4 = 0; i4 < 144; ++i4) {
            blockValues[i4] = 0;
         }

         resetGame(false);
         pieces = new Piece[240];
         activeCount = 0;

         for (i4 = 0; i4 < 240; ++i4) {
            pieces[i4] = new Piece();
         }

         outX = new int[3];
         colsOfPiece = new int[3];
         outKind = new int[3];
         outCount = 0;
         pendingCols = new int[3];
         pendingRows = new int[3];
         pendingTypes = new int[3];
         pendingCount = 0;
         loadGame();
         needsInit = false;
         // A loaded game that is already in state 8 waits for the start key instead of starting a
         // round.
         if (gameState2 != 8) {
            startNewRound(false);
         }
      } else {
         loadLevelConfig();
         blockValues = new int[144];

         for (i4 = 0; i4 < 144; ++i4) {
            blockValues[i4] = 0;
         }

         resetGame(true);
         pieces = new Piece[240];
         activeCount = 0;

         for (i4 = 0; i4 < 240; ++i4) {
            pieces[i4] = new Piece();
         }

         outX = new int[3];
         colsOfPiece = new int[3];
         outKind = new int[3];
         outCount = 0;
         pendingCols = new int[3];
         pendingRows = new int[3];
         pendingTypes = new int[3];
         pendingCount = 0;
         effectCount = 0;
         effectTimer = 0;

         bonusEnabled = true;
         setupBoard();
         gameState2 = 8;
      }

      exiting = false;
      needsRedraw = true;
   }

   private static void releaseGame() {
      unloadTiles(3);
      unloadTileGroup(2);
      unloadSoundGroup(1);

      pendingCount = 0;
      pendingCols = null;
      pendingRows = null;
      pendingTypes = null;

      for (int i1 = 0; i1 < 240; ++i1) {
         pieces[i1] = null;
      }

      pieces = null;
      activeCount = 0;
      outX = null;
      colsOfPiece = null;
      outKind = null;
      outCount = 0;
      activePiece = null;
      nextPiece = null;
      if (blockValues != null) {
         blockValues = null;
      }

      int i5;
      for (i5 = 0; i5 < cellInfo.length; ++i5) {
         cellInfo[i5] = null;
      }

      cellInfo = null;
      bossPhase = -1;
      enmInfoValid = null;
      bossHealth = null;
      bonusClaimed = null;
      columnUsed = null;
      pieceRotation = null;

      for (i5 = 0; i5 < 10; ++i5) {
         itemInfos[i5] = null;
      }

      itemInfos = null;
      combo = 0;
      actorCount = 0;
      // This is the same cap as settings[3] in startLevel.
      if (difficulty > 30) {
         difficulty = 30;
      }

      delayTable = null;
      stopMusic();
      playTrack(0, 0);
   }

   private static void handleInput(int key) {
      // Scrolling works only in states 6, 7 and 8. It is also blocked when demoStopped is set, or
      // when busy is set with no saved game.
      if (!demoStopped && (hasSavedGame || !busy) && (gameState2 == 6 || gameState2 == 7 || gameState2 == 8)) {
         int couldScrollUp;
         if (barHeight > 0) {
            couldScrollUp = 1;
         } else {
            couldScrollUp = 0;
         }

         int couldScrollDown;
         if (barHeight < barMax) {
            couldScrollDown = 1;
         } else {
            couldScrollDown = 0;
         }

         int scrolledUp = 0;
         int scrolledDown = 0;
         if (barHeight > 0 && matchesKey(key, 131072)) {
            moveCursor(4);
            if (barHeight > 0) {
               scrolledUp = 1;
            } else {
               scrolledUp = 0;
            }
         } else if (barHeight < barMax && matchesKey(key, 131074)) {
            moveCursor(2);
            if (barHeight < barMax) {
               scrolledDown = 1;
            } else {
               scrolledDown = 0;
            }
         }

         // Redraw whenever a direction was scrollable before the key but was not just scrolled
         // with room left. This includes keys that are not scroll keys.
         if (couldScrollUp != 0 && scrolledUp == 0 || couldScrollDown != 0 && scrolledDown == 0) {
            needsRedraw = true;
         }
      }

      // In state 8 this key starts a round and skips all later handling, including the 131080
      // check.
      if (gameState2 == 8 && matchesKey(key, 262148)) {
         startNewRound(true);
         return;
      }

      if (matchesKey(key, 131080)) {
         restartMenu();
      }

      if (gameState2 == 8) {
         if (matchesKey(key, 131103)) {
            startNewRound(true);
         }
         return;
      }

      if (gameState2 == 0) {
         if (matchesKey(key, 131099) && !heroMoving && canDropPiece()) {
            int left = activePiece.tileLeft;
            int right = activePiece.tileRight;
            int middle = activePiece.tileMiddle;
            // Rotation trades the middle tile with one outer tile: the left one when not flipped,
            // the right one when flipped. The flag then toggles.
            if (activePiece.flipped) {
               activePiece.tileRight = middle;
               activePiece.tileMiddle = right;
            } else {
               activePiece.tileLeft = middle;
               activePiece.tileMiddle = left;
            }

            activePiece.flipped = !activePiece.flipped;
         }

         if (matchesKey(key, 131097) && !heroMoving) {
            // Swapping the left and right tiles leaves the middle tile and the flipped state
            // unchanged.
            int right = activePiece.tileRight;
            activePiece.tileRight = activePiece.tileLeft;
            activePiece.tileLeft = right;
         }

         if (matchesKey(key, 131095)) {
            // heroMoving blocks rotation, swapping and sideways moves from here on. The loop ends
            // only when hasNearbyHit returns true.
            heroMoving = true;

            // hard drop: move down until something is hit
            while (!hasNearbyHit()) {
               ++activePiece.row;
            }

            playTrack(7, 1);
            initStep();
         }

         if (isKeyDown(131091)) {
            helpOpen = true;
            if (!heroMoving) {
               // heroY and heroX hold the time of the last left or right press. helpOpen and
               // optionsOpen mark the held keys and are cleared in handleKeyRelease.
               heroY = currentTime;
               if (canMoveLeft()) {
                  --activePiece.column;
               }
            }
         }

         if (isKeyDown(131093)) {
            optionsOpen = true;
            if (!heroMoving) {
               heroX = currentTime;
               if (canMoveRight()) {
                  ++activePiece.column;
               }
            }
         }
      }
   }

   private static void handleKeyRelease(int key) {
      if (matchesKey(key, 131091)) {
         helpOpen = false;
      } else if (matchesKey(key, 131093)) {
         optionsOpen = false;
      }
   }

   private static void startCountdown() {
      gameState2 = 7;
      countdownStart = 0;
   }

   private static void finishStage() {
      // A countdownStart of 0 means not started. The first call only records the time, and the
      // stage ends 3.5 s later.
      if (countdownStart == 0) {
         countdownStart = currentTime;
         return;
      }

      if (currentTime >= countdownStart + 3500) {
         // Zeroing fontHandle first means loadScores runs only once until fontHandle is set
         // non-zero again.
         if (fontHandle != 0) {
            fontHandle = 0;
            loadScores(fontHandle);
         }

         // the score beats the lowest stored high score
         if (effectCount >= heroStats[9]) {
            String playerName = promptText(labels[63], "", 64, charsPerLine);
            submitScore(playerName, effectCount, difficulty);
         }

         deleteRecord("mrg_pup_sd");
         flagValues[173] = 2;
         applyStateFlags(false);
         setPendingMenu(6);
         gameOver = true;
         exiting = true;
      }
   }

   private static void startLevel(boolean silent) {
      boardReady = false;
      gameState2 = 6;
      int nextLevel;
      // settings[3] keeps the highest level reached, at most 30, since settings is a byte array.
      // difficulty itself goes up to 99 in updateWaiting.
      if ((nextLevel = difficulty + 1) > settings[3]) {
         if (nextLevel >= 30) {
            settings[3] = 30;
         } else {
            settings[3] = (byte) nextLevel;
         }
      }

      if (!bonusEnabled2) {
         // Level bonus. For example, difficulty 4 adds 4000.
         effectCount += 1000 * difficulty;
      }

      for (int i4 = 0; i4 < 7; ++i4) {
         bonusClaimed[i4] = false;
      }

      bonusCount = 0;
      anchorB = 0;
      // A silent start sets hasDelay now, so updateWaiting skips the 1.2 s sound.
      hasDelay = !silent;
   }

   private static void updateWaiting() {
      // As with countdownStart, 0 means unset. The sound plays at 1.2 s unless hasDelay is already
      // set, and the next level starts at 4.2 s.
      if (anchorB == 0) {
         anchorB = currentTime;
         return;
      }

      if (!hasDelay && currentTime >= anchorB + 1200) {
         playTrack(3, 1);
         hasDelay = true;
         return;
      }

      if (currentTime >= anchorB + 4200) {
         combo = 0;
         actorCount = 0;
         ++difficulty;
         if (difficulty > 99) {
            difficulty = 99;
         }
         loadLevelConfig();
         setupBoard();
         spawnNextPiece();
         saveGame();
         saveOptions();
         gameState2 = 8;
      }
   }
}
