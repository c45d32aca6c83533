import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int[] palette;
   public static int appendInt;
   public static int chunkLength;
   public static final byte[] PNG_TRNS = "tRNS".getBytes();
   public static final byte[] idatChunk = "IDAT".getBytes();
   public static byte[] inflateBuffer = new byte[4096];
   public static byte[] tileBuffer = new byte[7744];
   public static int cursorPos;
   public static int fontHeight;
   public static byte[] backBuffer = new byte[7744];
   private static byte[][] imageData;
   private static PlayerListener emptyPlayerListener = new PlayerListener() {
      public final void playerUpdate(Player source, String event, Object eventData) {
      }
   };
   private static Player player = null;
   private static Sound[] sounds;
   private static boolean initialized = false;
   public static Font boldMediumFont;
   static {
      // Proportional face, bold style, medium size.
      boldMediumFont = Font.getFont(64, 1, 0);
   }
   public static int textOffset;
   public static int selectedIndex = -1;
   public static int cachedFontStamp = -1;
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
   public static short[] flagValues;
   public static int lastItem;
   public static boolean hasExtraLife;
   public static boolean bonusReady;
   public static long lastPageTime = 0L;
   public static String[] labels = new String[65];
   public static int frameCount = 0;
   public static boolean gameOver2;
   public static Graphics graphics;
   public static boolean paintDone;
   public static ByteArrayInputStream byteIn;
   public static DataInputStream cacheReader;
   public static boolean busy;
   public static boolean hasSavedGame;
   public static boolean inputLocked;
   public static boolean hidden;
   public static boolean inTextEntry;
   public static boolean needsRedraw;
   public static MainMidlet gameApp;
   public static Thread gameThread;
   public static MainCanvas instance;
   public static long lastSaveTime = -1L;
   public static int lastKeyTime;
   public static Object keyLock = new Object();
   public static boolean canContinue;
   public static boolean exitRequested3;
   public static boolean demoEnabled;
   public static boolean demoStopped;
   public static boolean isDefeated;
   public static boolean initialized2;
   public static int savedIndex;
   public static String message;
   public static int[] counts = new int[5];
   public static int[] enemyStats = new int[5];
   public static int[] bits = new int[8];
   public static int coinCount;
   public static int cursor;
   public static int cursor2;
   public static int score;
   public static int boardX;
   public static int screenIndex;
   public static int pendingMenu;
   public static int columnCount;
   public static int bonusPoints;
   public static int health;
   public static int mana;
   public static int cacheKey;
   public static int[] heroStats;
   public static String[] names;
   public static int bonusTimer;
   public static int pageCount;
   public static int maxScroll;
   public static int highlightLine;
   public static int blinkTimer;
   public static int dialogY;
   public static int comboCount2;
   public static String dialogText;
   public static int fontWidth;
   public static int day;
   public static int buttonX;
   public static int bestScore;
   public static String buttonLabel;
   public static int animStep;
   public static boolean confirmed;
   public static boolean[] bonusClaimed;
   public static byte[] settings;
   public final void run() {
      hasExtraLife = false;
      cacheKey = -1;
      paintDone = true;
      loadResources();
      initGame2();
      busy = false;
      hasSavedGame = false;
      inputLocked = false;
      inTextEntry = false;
      needsRedraw = true;
      confirmed = false;
      bonusReady = false;
      hidden = false;
      updateMenuView();
      clearKeys();

      while(gameThread != null) {
         canContinue = false;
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
         // Once the deadline passes, the lights are set once and the deadline is disabled with -1.
         if (lastSaveTime >= 0L && lastSaveTime < System.currentTimeMillis()) {
            DeviceControl.setLights(1, 1);
            lastSaveTime = -1L;
         }

         // Lights are refreshed every 3 s of clock time.
         if (clockMillis - lastPageTime >= 3000L) {
            updateLights();
            lastPageTime = clockMillis;
         }

         processKeys();
         if (gameThread == null) {
            break;
         }

         if (confirmed) {
            needsRedraw = false;
            inTextEntry = true;
         } else if (hasSavedGame) {
            // A false result ends the game, so its state is released and the menu is rebuilt
            // before keys are cleared.
            if (!updateGame()) {
               if (gameThread == null) {
                  break;
               }

               releaseGame();
               resetFrameCounters();
               busy = false;
               hasSavedGame = false;
               needsRedraw = true;
               inTextEntry = false;
               updateMenuView();
               clearKeys();
            }
         } else if (!tickTitle()) {
            if (gameThread == null) {
               break;
            }

            inTextEntry = false;
            needsRedraw = true;
            hasSavedGame = true;
            // The first exit starts a new game. If busy is already set, the game resumes and
            // re-lays out its pending dialog text.
            if (!busy) {
               clearStatusText();
               resetFrameCounters();
               busy = true;
               initGame();
            } else if (dialogText != null) {
               layoutText(blinkTimer, dialogText, dialogY, comboCount2, false);
            }

            clearKeys();
         }

         if (gameThread == null) {
            break;
         }

         if (inTextEntry) {
            instance.requestPaint();

            // gameOver2 is cleared before each yield, so the wait ends only after a yield in which
            // it stayed false while paintDone is true.
            do {
               gameOver2 = false;

               try {
                  Thread.yield();
               } catch (Exception e) {
               }
            } while (!paintDone || gameOver2);

            inTextEntry = false;
         } else {
            if (gameThread == null) {
               break;
            }

            try {
               Thread.yield();
            } catch (Exception e) {
            }
         }

         // canContinue is cleared at the top of every pass and set only by a menu paint. The
         // thread blocks for up to 10 s only when a menu was painted and no key came for 10 s.
         boolean idleInMenu = !hasSavedGame & canContinue;
         boolean keysTimedOut = false;
         if (lastKeyTime + 10000 < (int)System.currentTimeMillis()) {
            keysTimedOut = true;
         }

         if (idleInMenu & keysTimedOut) {
            synchronized(keyLock) {
               try {
                  keyLock.wait(10000L);
               } catch (Exception e) {
                  // An interrupted wait counts as activity, so the next pass does not block at
                  // once.
                  lastKeyTime = (int)System.currentTimeMillis();
               }
            }
         }
      }

   }

   public static void stop2() {
      // Clearing gameThread makes run leave its loop at the next check.
      gameThread = null;
      stopMusic();
      saveOptions();
   }

   private static void shutdownEngine() {
      gameApp.quit();
   }

   private static void restartMenu() {
      stopMusic();
      hasSavedGame = false;
      needsRedraw = true;
      updateMenuView();
   }

   // menu items are stored as four shorts each, starting at offset 171
   private static void setCell(int item, int type, int value) {
      // Each item holds type, value, state and label id. The value doubles as the confirm flag in
      // prepareItem, and a state of 2 hides the item from lists.
      flagValues[171 + item * 4] = (short)type;
      flagValues[171 + (item * 4 + 1)] = (short)value;
   }

   private static void resetState() {
      demoEnabled = true;
      isDefeated = false;
      initialized2 = false;
      boardX = -1;
      pendingMenu = -1;
      columnCount = -1;
      demoStopped = false;
   }

   private static void setPendingMenu(int menu) {
      pendingMenu = menu;
   }

   private static void updateMenuView() {
      if (demoEnabled) {
         loadTileGroup(1);
         loadStrings(2);
         // The intro resets setting 0 and asks for confirmation of item 9, whose action sets it
         // back to 1.
         settings[0] = 0;
         prepareItem(9);
      } else {
         // This is the number of list lines that fit between the title and the soft keys. With
         // heights 12, 14 and 13, (127 - 12 - 26) / 13 gives 6.
         health = (127 - getFontHeight(0) - (12 + getFontHeight(1))) / getFontHeight(512);
         exitRequested3 = false;
         clearMenuIndex();
         if (busy) {
            // columnCount and pendingMenu are one-shot overrides, reset to -1 once pushed.
            if (columnCount != -1) {
               pushMenu(columnCount);
               columnCount = -1;
            } else {
               pushMenu(3);
            }

            stopMusic();
         } else {
            loadStrings(0);
            if (!initialized2) {
               initSaveState();
               initialized2 = true;
            }

            pushMenu(1);
            if (pendingMenu != -1) {
               pushMenu(pendingMenu);
               pendingMenu = -1;
            }
         }
      }

   }

   private static void clearStatusText() {
      clearStrings(0);
      message = null;
   }

   private static boolean tickTitle() {
      if (demoEnabled) {
         if (!isDefeated && !demoStopped) {
            startDemo();
            isDefeated = true;
         }

         inTextEntry = true;
         return true;
      } else if (exitRequested3) {
         return false;
      } else {
         // Scrolls the window so the cursor stays within screenIndex to screenIndex + health - 1.
         while(screenIndex > cursor) {
            --screenIndex;
         }

         while(screenIndex + health <= cursor) {
            ++screenIndex;
         }

         if (score == 0) {
            getFontHeight(1);
            getFontHeight(512);
         }

         inTextEntry = true;
         return true;
      }
   }

   // returns false when the item first needs a confirmation dialog
   private static boolean prepareItem(int item) {
      // For action and command items, a value of 1 means a confirmation is shown first.
      // demoStopped marks the open confirmation, and savedIndex remembers the item.
      short needsConfirm = flagValues[171 + (item * 4 + 1)];
      if (!demoStopped && needsConfirm == 1) {
         demoStopped = true;
         savedIndex = item;
         message = getOptionLabel(item);
         if (message == null) {
            message = replacePlaceholder(labels[16], labels[flagValues[171 + (item * 4 + 3)]], 1);
         }

         layoutText(512, message, 120, 127 - getFontHeight(0) - (12 + getFontHeight(1)), false);
         mana = 0;
         return false;
      } else {
         return true;
      }
   }

   private static void activateItem(int item, int action) {
      short type = flagValues[171 + item * 4];
      short value = flagValues[171 + (item * 4 + 1)];
      if (type == 1 && action == 1) {
         pushMenu(value);
      }

      if (type == 4 && action == 1) {
         // Toggles between 0 and 1 and saves at once. Setting 0 also stops music, and setting 1
         // refreshes the lights.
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
      if (item == 11) {
         exitRequested3 = true;
      }

      if (item == 5) {
         shutdownEngine();
      }

      if (item == 13) {
         popMenu();
      }

      if (item == 14) {
         // demoStopped is still true here, so prepareItem lets the saved item run instead of
         // asking again. It is cleared only afterwards.
         activateItem(savedIndex, 1);
         demoStopped = false;
      }

      if (item == 15) {
         demoStopped = false;
      }

      if (item == 7) {
         resetScoreTable();
      }

      if (item == 9) {
         settings[0] = 1;
      }

   }

   private static void handleKeyInput(int keys) {
      if (demoStopped) {
         // While a confirmation is open, one key runs item 14 (confirm) and another runs item 15
         // (cancel). The others page mana between 0 and pageCount - 1.
         if (matchesKey(keys, 262148)) {
            activateItem(14, 1);
         }

         if (matchesKey(keys, 13)) {
            activateItem(15, 1);
         }

         if (matchesKey(keys, 131072)) {
            --mana;
            if (mana < 0) {
               mana = 0;
            }
         }

         if (matchesKey(keys, 131074)) {
            ++mana;
            if (mana >= pageCount - 1) {
               mana = pageCount - 1;
            }
         }

      } else if (demoEnabled) {
         if (isDefeated && !markMenuDirty()) {
            demoEnabled = false;
            unloadTiles(1);
            clearStrings(2);
            updateMenuView();
            clearKeys();
         }

      } else {
         int selected;
         int step;
         short disabled;
         switch (score) {
            case 0:
               step = 0;
               if (matchesKey(keys, 131072)) {
                  step = -1;
               }

               if (matchesKey(keys, 131074)) {
                  step = 1;
               }

               // move on, wrapping around, until an enabled item is reached
               while(step != 0) {
                  backspacePressed = true;
                  lastBlinkTime = elapsedMs;
                  cursor += step;
                  if (cursor < 0) {
                     cursor = cursor2 - 1;
                  }

                  if (cursor >= cursor2) {
                     cursor = 0;
                  }

                  // bits holds the visible item numbers, and cursor indexes into it.
                  if ((disabled = flagValues[171 + (bits[cursor] * 4 + 2)]) == 0) {
                     step = 0;
                  }
               }

               selected = bits[cursor];
               if (matchesKey(keys, 262148) || matchesKey(keys, 131087) || matchesKey(keys, 131089)) {
                  byte action = 1;
                  if (matchesKey(keys, 262148)) {
                     action = 1;
                  } else if (matchesKey(keys, 131087)) {
                     action = 2;
                  } else if (matchesKey(keys, 131089)) {
                     action = 3;
                  }

                  activateItem(selected, action);
               }
               break;
            case 1:
               if (matchesKey(keys, 131074)) {
                  ++bonusPoints;
               }

               if (matchesKey(keys, 131072)) {
                  --bonusPoints;
               }

               if (bonusPoints > maxScroll) {
                  bonusPoints = maxScroll;
               }

               if (bonusPoints < 0) {
                  bonusPoints = 0;
               }
               break;
            case 2:
               handleMenuScreenKeys(keys, counts[coinCount]);
               if (matchesKey(keys, 131072) || matchesKey(keys, 131074)) {
                  backspacePressed = true;
                  lastBlinkTime = elapsedMs;
               }

               return;
         }

         // At the root menu, back runs item 11 while a game is busy and item 5 otherwise. Deeper
         // down it runs item 13, which pops a level.
         if (matchesKey(keys, 13)) {
            if (coinCount == 0) {
               if (busy) {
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
      coinCount = -1;
   }

   /**
    * flagValues[161 + menu] gives an offset into the menu table at 112. A menu record holds kind,
    * title label, then either an item count and items (kind 0) or a text source and index (kind
    * 1).
    */
   private static void loadMenuItems() {
      int menu = counts[coinCount];
      short offset = flagValues[161 + menu];
      score = flagValues[112 + offset];
      boardX = flagValues[112 + (offset + 1)];
      int index = 0;
      cursor2 = 0;
      screenIndex = 0;
      if (score == 0) {
         for(index = 3; index < flagValues[112 + (offset + 2)] + 3; ++index) {
            short item;
            // Empty slots (-1) and hidden items are skipped. bits has eight entries, so a list
            // shows at most eight items.
            if ((item = flagValues[112 + (offset + index)]) != -1 && flagValues[171 + (item * 4 + 2)] != 2) {
               bits[cursor2] = item;
               ++cursor2;
            }
         }

      } else if (score == 1) {
         String text = "";
         short source = flagValues[112 + (offset + 2)];
         index = flagValues[112 + (offset + 3)];
         switch (source) {
            case 1:
               text = labels[index];
               if (menu == 4) {
                  text = new StringBuffer().append(text).append("\n\n").append(labels[2]).toString();
               }
               break;
            case 2:
               if (index < 256) {
                  text = formatScores(index);
               }
               break;
            case 3:
               if (index < 256) {
                  text = emptyLabel();
               }
         }

         layoutText(512, text, 120, 127 - getFontHeight(0) - (12 + getFontHeight(1)), false);
         bonusPoints = 0;
         // A text page counts as one entry, so cursor2 is 1.
         ++cursor2;
      } else if (score == 2) {
         initMenuScreen(menu);
      }

   }

   /**
    * counts is the stack of menu ids and enemyStats the cursor saved for each level. coinCount is
    * the top index, with -1 meaning empty, and there is room for five levels.
    */
   private static void pushMenu(int menu) {
      if (coinCount >= 0) {
         enemyStats[coinCount] = cursor;
      }

      ++coinCount;
      counts[coinCount] = menu;
      cursor = 0;
      loadMenuItems();
   }

   private static void popMenu() {
      --coinCount;
      cursor = enemyStats[coinCount];
      loadMenuItems();
   }

   private static void drawScrollArrows(boolean up, boolean down) {
      if (!bonusReady) {
         // Both arrows are centred at x 65 and half a line tall, with a 2-pixel gap around y.
         // 255<<24 makes the colour fully opaque for DirectGraphics.
         int y = 127 - getFontHeight(1024) + (getFontHeight(512) >> 1);
         int height = getFontHeight(512) >> 1;
         int halfWidth = height;
         --y;
         graphics.setColor(16763904);
         if (up) {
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
      if (!bonusReady) {
         textOffset = 0;
         graphics.setColor(16763904);
         if (leftLabel != -1) {
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the labels sit in the bottom corners.
            drawText(1024, labels[leftLabel], 2, 127 - getFontHeight(1024), 20);
         }

         if (rightLabel != -1) {
            drawText(1024, labels[rightLabel], 126, 127 - getFontHeight(1024), 24);
         }

      }
   }

   private static void drawTitleBar() {
      textOffset = 0;
      graphics.setColor(16763904);
      // Anchor 17 is TOP|HCENTER, which centres the title at x 64.
      drawText(513, labels[boardX], 64, 8, 17);
   }

   private static void paintScreen() {
      setClipRect(0, 0, 128, 128);
      int y;
      int canScrollUp;
      byte canScrollDown;
      int rightKey;
      if (demoStopped) {
         redrawScreen();
         y = 12 + getFontHeight(1);
         graphics.setColor(16763904);
         drawLines(512, 4, y, mana * bonusTimer);
         canScrollUp = 0;
         if (mana > 0) {
            canScrollUp = 1;
         }

         canScrollDown = 0;
         if (mana < pageCount - 1) {
            canScrollDown = 1;
         }

         drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
         drawSoftKeys(14, 15);
      } else if (demoEnabled) {
         drawIntroScreen();
         drawSoftKeys(43, -1);
      } else {
         canContinue = true;
         redrawScreen();
         y = 12 + getFontHeight(1);
         drawTitleBar();
         byte leftKey = -1;
         canScrollUp = 0;
         canScrollDown = 0;
         if (coinCount > 0) {
            rightKey = 18;
         } else if (busy) {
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
         switch (score) {
            case 0:
               for(int line = screenIndex; line < cursor2 && line - screenIndex < health; ++line) {
                  base = bits[line] * 4;
                  type = flagValues[171 + base];
                  value = flagValues[171 + (base + 1)];
                  state = flagValues[171 + (base + 2)];
                  labelId = flagValues[171 + (base + 3)];
                  text = labels[labelId];
                  color = 16763904;
                  if (type == 4) {
                     text = new StringBuffer().append(text).append(" : ").toString();
                     if (settings[value] == 1) {
                        text = new StringBuffer().append(text).append(labels[22]).toString();
                     } else {
                        text = new StringBuffer().append(text).append(labels[23]).toString();
                     }
                  }

                  // State 1 draws the item greyed, and the cursor can never stop on it.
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

                  textOffset = 0;
                  graphics.setColor(color);
                  drawText(512, text, 64, y, 17);
                  y += getFontHeight(512);
               }

               if (screenIndex > 0) {
                  canScrollUp = 1;
               }

               if (screenIndex < cursor2 - health) {
                  canScrollDown = 1;
               }

               drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
               drawSoftKeys(leftKey, rightKey);
               break;
            case 1:
               graphics.setColor(16763904);
               drawLines(512, 4, 12 + getFontHeight(1), bonusPoints);
               if (bonusPoints > 0) {
                  canScrollUp = 1;
               }

               if (bonusPoints < maxScroll) {
                  canScrollDown = 1;
               }

               drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
               drawSoftKeys(-1, rightKey);
               break;
            case 2:
               paintMenuScreen(counts[coinCount]);
               break;
         }

      }
   }

   // inserts an entry into the top-ten table; a non-zero id keeps only one entry per id
   private static int insertScore(int table, String name, int newScore, int extra, int entryId, String note) {
      // The cached table is reused only when it belongs to the same table number.
      if (cacheKey != table || heroStats == null) {
         loadScores(table);
      }

      int inserted = -1;

      for(int slot = 0; slot < 10; ++slot) {
         if (newScore > heroStats[slot]) {
            if (entryId == 0) {
               // Shifting from row 8 down to slot moves every lower row down one, so row 9 falls
               // off the table.
               for(int row = 8; row >= slot; --row) {
                  for(int column = 0; column < 5; ++column) {
                     heroStats[row + 1 + 10 * column] = heroStats[row + 10 * column];
                  }

                  for(int column = 0; column < 2; ++column) {
                     names[row + 1 + 10 * column] = names[row + 10 * column];
                  }
               }
            } else {
               int existing = -1;

               for(int row = 0; row < 10; ++row) {
                  if (heroStats[row + 40] == entryId) {
                     existing = row;
                  }
               }

               if (existing == -1) {
                  for(int row = 8; row >= slot; --row) {
                     for(int column = 0; column < 5; ++column) {
                        heroStats[row + 1 + 10 * column] = heroStats[row + 10 * column];
                     }

                     for(int column = 0; column < 2; ++column) {
                        names[row + 1 + 10 * column] = names[row + 10 * column];
                     }
                  }
               } else {
                  // The same id already sits at a better or equal-scoring row, so nothing is
                  // inserted and the call returns -1.
                  if (existing < slot) {
                     break;
                  }

                  // Rows slot to existing-1 move down one, overwriting the old entry of this id.
                  // When existing equals slot, the row is simply overwritten in place.
                  if (existing > slot) {
                     for(int row = existing - 1; row >= slot; --row) {
                        for(int column = 0; column < 5; ++column) {
                           heroStats[row + 1 + 10 * column] = heroStats[row + 10 * column];
                        }

                        for(int column = 0; column < 2; ++column) {
                           names[row + 1 + 10 * column] = names[row + 10 * column];
                        }
                     }
                  }
               }
            }

            if (name == null) {
               int now = (int)(System.currentTimeMillis() / 1000L);
               computeDate(now);
               // animStep caches the zone offset in seconds and is only computed while it is -1.
               // getOffset takes a zero-based month and milliseconds within the day, so an offset
               // of 3600000 ms becomes 3600 added to now.
               if (animStep == -1) {
                  animStep = TimeZone.getDefault().getOffset(1, bestScore, buttonX - 1, day, 1, fontWidth * 1000) / 1000;
               }

               computeDate(now + animStep);
               name = formatDateTime(labels[13]);
            }

            heroStats[slot] = newScore;
            heroStats[slot + 10] = slot;
            heroStats[slot + 20] = extra;
            heroStats[slot + 30] = (int)(System.currentTimeMillis() / 1000L);
            heroStats[slot + 40] = entryId;
            names[slot] = name;
            names[slot + 10] = note == null ? "" : note;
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

         // This overwrites the slot index stored above. For scores 500, 400, 400 where the third
         // row has a non-zero id, the ranks become 1, 2, 2.
         for(int row = 0; row < 10; ++row) {
            if (heroStats[row] == previous && heroStats[row + 40] != 0) {
               heroStats[row + 10] = rank;
            } else {
               heroStats[row + 10] = row + 1;
               rank = row + 1;
               previous = heroStats[row];
            }
         }

         saveScores();
         return inserted;
      }
   }

   private static boolean loadScores(int table) {
      if (heroStats == null) {
         heroStats = new int[50];
         names = new String[20];
      }

      // cacheKey is set before reading, so insertScore will not reload this table again.
      cacheKey = table;
      byte[] data;
      // The record name is "420" followed by the table number, e.g. table 3 reads "4203". It holds
      // 50 ints and then 20 UTF strings, in that order.
      if ((data = readRecord(new StringBuffer("420").append(cacheKey).toString())) != null) {
         try {
            byteIn = new ByteArrayInputStream(data);
            cacheReader = new DataInputStream(byteIn);

            int i;
            for(i = 0; i < heroStats.length; ++i) {
               heroStats[i] = cacheReader.readInt();
            }

            for(i = 0; i < names.length; ++i) {
               names[i] = cacheReader.readUTF();
            }

            byteIn = null;
            cacheReader = null;
            return true;
         } catch (Exception e) {
            return true;
         }
      } else {
         // With no stored record, the table is filled by fillScoreTable and false tells the caller
         // it was not read.
         fillScoreTable(table);
         return false;
      }
   }

}
