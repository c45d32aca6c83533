import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int[] palette;
   public static int appendInt;
   public static int chunkLength;
   public static final byte[] iendChunk = "IEND".getBytes();
   public static final byte[] idatChunk = "IDAT".getBytes();
   public static byte[] inflateBuffer = new byte[4096];
   public static byte[] tileBuffer = new byte[7744];
   public static Image[] spriteImages = new Image[60];
   public static Font font = Font.getFont(64, 1, 8);
   public static int viewWidth = 128;
   public static int viewHeight = 128;
   public static int boardX2;
   public static int currentTime;
   public static int elapsedBase;
   public static int lastTime;
   public static int[] resourceOffsets;
   public static boolean hasExtraLife;
   public static boolean bonusReady;
   public static boolean running = true;
   public static String[] labels = new String[65];
   public static boolean[] flags2 = new boolean[20];
   public static Graphics og;
   public static boolean renderPending;
   public static ByteArrayOutputStream byteOut;
   public static boolean hasSavedGame;
   public static boolean paintDone;
   public static boolean needsRedraw;
   public static MainMidlet gameApp;
   public static Thread gameThread;
   public static MainCanvas instance;
   public static int bonusPoints;
   public static int health;
   public static int mana;
   public static int[] heroStats;
   public static int lastTick;
   public static int highlightLine;
   public static int clipY;
   public static int clipWidth;
   public static int barTop;
   public static int barWidth;
   public static int animFrame;
   public static int barLeft;
   public static int barHeight;
   public static int dropDelay;
   public static int frameTick;
   public static int dialogY;
   public static int comboCount2;
   public static int animStep;
   public static int animFrame2;
   public static int gameState;
   public static int lastKey;
   public static int blinkStart;
   public static int combo;
   public static int actorCount;
   public static int effectCount;
   public static int effectTimer;
   public static boolean effectsActive;
   public static int[] blockValues;
   public static boolean[] columnUsed;
   public static int[] pieceRotation;
   public static int dragStart;
   public static ActorInfo activePiece;
   public static ActorInfo nextPiece;
   public static boolean heroMoving;
   public static int heroX;
   public static int heroY;
   public static boolean blinkOn;
   public static Piece[] pieces;
   public static int activeCount;
   public static boolean bonusEnabled;
   public static int markA;
   public static int markB;
   public static int shakeLevel;
   public static int damageDealt;
   public static int damageTaken;
   public static int flashIndex;
   public static int iconAlt;
   public static boolean exiting;
   public static int gameState2;
   public static int difficulty;
   public static int freezeTimer;
   public static int bonus;
   public static int shieldValue;
   public static int bonusCount2;
   public static int bonusParamA;
   public static int bonusParamB;
   public static int bonusParamC;
   public static int bonusParamD;
   public static int bonusDecay;
   public static boolean bonusWarned;
   public static int minBlockValue;
   public static int maxBlockValue;
   public static int randomTimer;
   public static boolean bonusEnabled2;
   public static int anchorA;
   public static boolean flagB;
   public static boolean boardReady;
   public static boolean exitRequested;
   public static boolean boardChanged;
   public static boolean helpOpen;
   public static boolean optionsOpen;
   public static int blinkTimer;
   public static int anchorD;

   // Advances the game by one frame; returns false once the game is exiting.
   private static boolean updateGame() {
      if(exiting) {
         return false;
      } else {
         boardChanged = false;
         if(exitRequested) {
            // The game is saved and stopped only in states 0, 8 and 7.
            if(gameState2 == 0 || gameState2 == 8 || gameState2 == 7) {
               saveGame();
               exiting = true;
               return false;
            }

            // In any other state the exit waits; a full step counter makes a pending state 1 or 2
            // step fire on this same frame.
            shakeLevel = 1000;
         }

         if(gameState2 == 0) {
            if(flagB) {
               needsRedraw = true;
               flagB = false;
               anchorA = currentTime;
               activePiece.startTime = currentTime;
               activePiece.state = 0;
            }

            // Awarded only after bonus has moved off its starting value and dragStart has reached
            // zero.
            if(bonus != bonusCount2 && dragStart <= 0) {
               // With difficulty 5 and bonus 20, this adds 2500 + 1000 = 3500.
               effectCount += difficulty * 500 + 10 * difficulty * bonus;
               addMessage(labels[50], 16711680, 41, 55, 250, 16776960);
               playTrack(2, 1);
               startLevel(true);
               return true;
            }

            if(bonusEnabled2) {
               // A timed level ends 30000 after anchorA, which is set when the piece first starts.
               if(currentTime >= anchorA + 30000) {
                  playTrack(8, 1);
                  startLevel(false);
                  return true;
               }
            } else {
               if(bonus <= 0) {
                  if(bonus != bonusCount2 && dragStart <= 0) {
                     effectCount += difficulty * 500 + 10 * difficulty * bonus;
                     addMessage(labels[50], 16711680, 41, 55, 250, 16776960);
                     playTrack(2, 1);
                  }

                  startLevel(true);
                  return true;
               }

               // bonus is above 0 here, so the early return above has run and bonusCount2 is
               // non-zero. The warning fires once, when bonus falls to a quarter of its start:
               // with a start of 300, it fires at 75 (400 * 75 / 300 = 100).
               if(!bonusWarned && 400 * bonus / bonusCount2 <= 100) {
                  bonusWarned = true;
                  // Cuts bonusDecay to two thirds; for example, 300 becomes 200.
                  bonusDecay = (bonusDecay << 1) / 3;
                  addMessage(labels[54], 16711680, 41, 55, 250, 16776960);
               }
            }

            // heroY holds the time of the last left move, which limits held-key moves to one per
            // 100. heroX does the same for right moves.
            if(isKeyDown(131091) && helpOpen && !heroMoving && currentTime >= heroY + 100) {
               heroY = currentTime;
               if(canMoveLeft()) {
                  --activePiece.column;
               }
            }

            if(isKeyDown(131093) && optionsOpen && !heroMoving && currentTime >= heroX + 100) {
               heroX = currentTime;
               if(canMoveRight()) {
                  ++activePiece.column;
               }
            }

            updateSearch();
         }

         if(gameState2 == 1) {
            // Every 256 units of elapsedBase add 1000; for example, elapsedBase 64 adds 250, so
            // four such frames make one step.
            shakeLevel += elapsedBase * 1000 / 256;
            if(shakeLevel >= 1000) {
               // Drops every whole thousand, so a long frame still fires only one step here
               // instead of several.
               while(shakeLevel >= 1000) {
                  shakeLevel -= 1000;
               }

               for(int i = 0; i <= 2; ++i) {
                  if(pieces[i].kind == 3 || pieces[i].kind == 1) {
                     --pieces[i].x;
                  } else if(pieces[i].kind == 4 || pieces[i].kind == 0) {
                     ++pieces[i].x;
                  } else if(pieces[i].kind == 8) {
                     pieces[i].x -= 2;
                  } else if(pieces[i].kind == 7) {
                     pieces[i].x += 2;
                  }

                  if(pieces[i].kind == 1 || pieces[i].kind == 0 || pieces[i].kind == 8 || pieces[i].kind == 7 || pieces[i].kind == 2) {
                     ++pieces[i].y;
                  }

                  if(i == 2 && !advanceCursor()) {
                     commitStep();
                  }
               }
            }
         }

         if(gameState2 == 2) {
            int step;
            // Clamped to at least 1 so the step timer still advances on a frame where elapsedBase
            // * 1000 / 256 rounds down to 0.
            if((step = elapsedBase * 1000 / 256) < 1) {
               step = 1;
            }

            shakeLevel += step;
            if(shakeLevel >= 1000) {
               while(shakeLevel >= 1000) {
                  shakeLevel -= 1000;
               }

               // Builds a heap over pieces[0..activeCount-1] and then extracts from it, so the
               // pieces are sorted before they are placed.
               for(int i = activeCount >> 1; i >= 0; --i) {
                  siftDown(i, activeCount);
               }

               for(int i = activeCount - 1; i > 0; --i) {
                  swapNodes(0, i);
                  siftDown(0, i);
               }

               markA = activeCount;
               markB = 0;

               // Every piece handled here is marked with x = -1, the marker the compaction below
               // looks for.
               while(markB < markA) {
                  int index = markB;
                  clearLinks(pieces[index].x, pieces[index].y, pieces[index].kind);
                  int x = pieces[index].x;
                  int y = pieces[index].y;
                  if(pieces[index].kind == 2 || pieces[index].kind == 1 || pieces[index].kind == 0) {
                     ++y;
                  }

                  if(pieces[index].kind == 3 || pieces[index].kind == 1) {
                     --x;
                  }

                  if(pieces[index].kind == 4 || pieces[index].kind == 0) {
                     ++x;
                  }

                  placeRun(x, y, pieces[index].value);
                  pieces[index].x = -1;
                  ++markB;
               }

               // Compact the remaining pieces to the front of the array
               int last = -1;

               for(int i = 0; i < activeCount; ++i) {
                  if(pieces[i].x != -1 && last != i) {
                     pieces[++last].x = pieces[i].x;
                     pieces[last].y = pieces[i].y;
                     pieces[last].value = pieces[i].value;
                     pieces[last].kind = pieces[i].kind;
                     pieces[i].x = -1;
                  }
               }

               activeCount = last + 1;
               if(activeCount == 0) {
                  if(bonusEnabled) {
                     effectCount += 10;
                  }

                  gameState2 = 3;
               }
            }
         }

         if(gameState2 == 3) {
            processPendingActions();
         }

         if(gameState2 == 4) {
            updateBlink();
         }

         if(gameState2 == 5) {
            gameState2 = 2;
         }

         if(gameState2 == 6) {
            updateWaiting();
         }

         if(gameState2 == 7) {
            finishStage();
         }

         if(exiting) {
            return false;
         } else {
            // flashIndex steps through 0..3, one step per 128 of time.
            if(currentTime > damageTaken + 128) {
               damageTaken = currentTime;
               flashIndex = (flashIndex + 1) % 4;
            }

            if(actorCount > 0) {
               // The shot slots form a ring of 10 entries
               int first;
               int end;
               int wrapFirst;
               int wrapEnd;
               // The live shots run from combo for actorCount slots in a ring of 10. With combo 8
               // and actorCount 4, slots 8..9 run and then 0..1 (8 + 4 - 1 - 10 = 1). With combo 6
               // and actorCount 4, wrapEnd is -1 and the second loop does nothing.
               if(combo + actorCount < 10) {
                  first = combo;
                  end = combo + actorCount - 1;
                  wrapFirst = -1;
                  wrapEnd = -1;
               } else {
                  first = combo;
                  end = 9;
                  wrapFirst = 0;
                  wrapEnd = combo + actorCount - 1 - 10;
               }

               for(int i = first; i <= end; ++i) {
                  updateShot(i);
               }

               if(wrapFirst != -1) {
                  for(int i = wrapFirst; i <= wrapEnd; ++i) {
                     updateShot(i);
                  }
               }
            }

            paintDone = true;
            return true;
         }
      }
   }

   private static void drawFrame2() {
      ++blinkTimer;
      // Nothing is drawn on a frame where the board is being rebuilt, an exit is pending, or
      // updateGame flagged a change.
      if(boardReady || exitRequested || boardChanged) {
         return;
      }

      if(needsRedraw) {
         drawFrame();
         drawBorder();
         drawPanelBox(7, 108, 69, 16, 3);
         og.setColor(0);
         drawButton(10, 111, 63, 10);
         drawSprite(8, 80, 4, 20, 0);
         drawPanelStatus();
         freezeTimer = difficulty;
         og.setColor(0);
         og.fillRect(88, 95, 23, 8);
         drawText(freezeTimer + "", 99, 103, 33);
         if(currentTime > damageDealt + 128) {
            damageDealt = currentTime;
            og.setColor(0);
            og.fillRect(11, 112, 60, 8);
            drawText(formatThousands(nextStepCounter()), 41, 120, 33);
         } else if(needsRedraw) {
            og.setColor(0);
            og.fillRect(11, 112, 60, 8);
            drawText(formatThousands(effectTimer), 41, 120, 33);
         }

         if(bonusEnabled2) {
            drawTimer();
         } else {
            shieldValue = bonus >= 0?bonus:0;
            og.setColor(0);
            og.fillRect(88, 81, 23, 8);
            // The value always shows in states 6 and 7, and while it is above 20 outside state 8.
            // Otherwise it blinks, on for 250 and off for 250.
            if(gameState2 == 6 || gameState2 == 7 || gameState2 != 8 && shieldValue > 20 || (currentTime - anchorD) / 250 % 2 == 0) {
               drawText(shieldValue + "", 99, 89, 33);
            }
         }
      } else {
         if(difficulty != freezeTimer) {
            freezeTimer = difficulty;
            og.setColor(0);
            og.fillRect(88, 95, 23, 8);
            drawText(freezeTimer + "", 99, 103, 33);
         }

         if(effectsActive || effectCount != effectTimer) {
            if(currentTime > damageDealt + 128) {
               damageDealt = currentTime;
               og.setColor(0);
               og.fillRect(11, 112, 60, 8);
               drawText(formatThousands(nextStepCounter()), 41, 120, 33);
            } else if(needsRedraw) {
               og.setColor(0);
               og.fillRect(11, 112, 60, 8);
               drawText(formatThousands(effectTimer), 41, 120, 33);
            }
         }

         if(bonusEnabled2) {
            drawTimer();
         } else if(shieldValue <= 20 || bonus != shieldValue) {
            shieldValue = bonus >= 0?bonus:0;
            og.setColor(0);
            og.fillRect(88, 81, 23, 8);
            if(gameState2 == 6 || gameState2 == 7 || gameState2 != 8 && shieldValue > 20 || (currentTime - anchorD) / 250 % 2 == 0) {
               drawText(shieldValue + "", 99, 89, 33);
            }
         }
      }

      og.setColor(0);
      og.fillRect(88, 62, 23, 13);
      drawTile(nextPiece.icon, 96, 62);
      drawTile(nextPiece.iconLeft, 92, 68);
      drawTile(nextPiece.iconRight, 100, 68);
      og.setColor(0);
      og.fillRect(10, 7, 63, 97);
      drawIndicators();
      drawBoard(true);
      if(gameState2 == 8) {
         if(bonusEnabled2) {
            drawTimer();
         } else {
            shieldValue = bonus >= 0?bonus:0;
            og.setColor(0);
            og.fillRect(88, 81, 23, 8);
            if(gameState2 == 6 || gameState2 == 7 || gameState2 != 8 && shieldValue > 20 || (currentTime - anchorD) / 250 % 2 == 0) {
               drawText(shieldValue + "", 99, 89, 33);
            }
         }

         String text;
         if(bonusEnabled2) {
            text = replacePlaceholder(labels[62], difficulty + "", 1);
         } else {
            text = replacePlaceholder(replacePlaceholder(labels[61], difficulty + "", 1), bonus + "", 2);
         }

         drawMessageBox(text, 4, 4, 12);
      } else if(gameState2 == 0) {
         drawMovingPiece();
      } else if(gameState2 == 1) {
         drawSprites();
      } else if(gameState2 == 2) {
         drawSprites();
         drawPieces();
      } else if(gameState2 != 3) {
         if(gameState2 == 4) {
            for(int row = 2; row <= 17; ++row) {
               int y = 7 + 6 * (row - 2);

               for(int col = 0; col <= 7; ++col) {
                  // The board holds 8 cells per row. Rows 2..17 are drawn at 6 pixels per row,
                  // starting at y = 7.
                  int cell = blockValues[row * 8 + col];
                  int x = 10 + columnOffset(col << 1);
                  // Even rows are shifted right by 4 pixels, so the rows interleave.
                  if(row % 2 != 1) {
                     x += 4;
                  }

                  // Cells 34..41 blink between themselves and the tile 32 lower (2..9).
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
                     // The frame is 0, 1 and 2 for the first 768 of the cycle, then holds at 3
                     // until 1536, where the cycle restarts.
                     if(currentTime >= iconAlt + 1536) {
                        iconAlt = currentTime;
                        frame = 0;
                     } else if(currentTime >= iconAlt + 768) {
                        frame = 3;
                     } else if(currentTime >= iconAlt + 512) {
                        frame = 2;
                     } else if(currentTime >= iconAlt + 256) {
                        frame = 1;
                     } else {
                        frame = 0;
                     }

                     if(cell == 42) {
                        drawSprite(31 + frame, x, y, 20, 0);
                     } else if(cell == 43) {
                        // The grid overlay shows only in the first 128 of each cycle.
                        if(currentTime < iconAlt + 128) {
                           drawPieceGrid(col, row);
                        }

                        drawSprite(27 + frame, x, y, 20, 0);
                     }
                  }
               }
            }
         } else if(gameState2 == 5) {
            drawSprites();
         } else if(gameState2 == 7) {
            drawShots();
            drawMessageBox(labels[47], 4, 4, 12);
         } else if(gameState2 == 6) {
            drawShots();
            if(bonusEnabled2 && (bonus == bonusCount2 || dragStart > 0)) {
               drawMessageBox(labels[46], 4, 4, 12);
            } else if(difficulty >= 30) {
               drawMessageBox(replacePlaceholder(labels[45], difficulty + "", 1), 4, 4, 12);
            } else {
               int labelIndex;
               if(difficulty <= 5) {
                  labelIndex = 56;
               } else if(difficulty <= 10) {
                  labelIndex = 57;
               } else if(difficulty <= 15) {
                  labelIndex = 58;
               } else {
                  labelIndex = 59;
               }

               String text = labels[44] + "\n" + labels[labelIndex];
               text = replacePlaceholder(text, difficulty + "", 1);
               drawMessageBox(text, 4, 4, 12);
            }
         }
      }

      if(gameState2 != 7 && gameState2 != 6) {
         drawShots();
      }

      // After a full redraw, later frames repaint only the fields whose values have changed.
      needsRedraw = false;
   }

   private static void loadLevelConfig() {
      int level = difficulty;
      // Levels above 31 reuse the data for level 31.
      if(difficulty > 31) {
         level = 31;
      }

      // resourceOffsets holds three values per resource starting at 77. Level configs start at
      // resource 3, so level 1 reads entries 86, 87 and 88.
      int[] data = loadIntBlock(resourceOffsets[77 + (3 + level - 1) * 3], resourceOffsets[77 + (3 + level - 1) * 3 + 1], resourceOffsets[77 + (3 + level - 1) * 3 + 2], (int[])null);
      boolean timed = false;
      // The level is timed only when the first value is exactly 1.
      if(data[0] == 1) {
         timed = true;
      }

      bonusEnabled2 = timed;
      bonus = data[1];
      bonusParamA = data[2];
      bonusParamB = data[3];
      bonusParamC = data[4];
      bonusParamD = data[5];
      minBlockValue = data[6];
      maxBlockValue = data[7];
      // A stored -1 means the bonus is derived from the level; level 31 gives 300 + 5 * 15 = 375.
      if(bonus == -1) {
         bonus = 300 + 5 * (level - 16);
         if(bonus > 999) {
            bonus = 999;
         }
      }

   }

   private static void setupBoard() {
      int level = difficulty;
      if(difficulty > 31) {
         level = 31;
      }

      boardReady = false;
      // Board layouts start at resource 34, one per level, using the same three-value lookup as
      // loadLevelConfig.
      int[] data = loadIntBlock(resourceOffsets[77 + (34 + level - 1) * 3], resourceOffsets[77 + (34 + level - 1) * 3 + 1], resourceOffsets[77 + (34 + level - 1) * 3 + 2], (int[])null);

      // 144 cells is 18 rows of 8. Rows 0, 1 and 18 onward are copied but never filled at random
      // below.
      for(int i = 0; i < 144; ++i) {
         blockValues[i] = data[i];
      }

      bonusCount2 = bonus;
      shieldValue = bonus;
      // For example, bonusParamD 7 gives 8192.
      bonusDecay = 8192 * bonusParamD / 7;
      bonusWarned = false;
      clearCellStack();

      // Fill random cells, rerolling while they would form a group of four or more
      for(int row = 2; row <= 17; ++row) {
         for(int col = 0; col <= 7; ++col) {
            // A cell holding 1 gets a random value. The draw is repeated while the new value would
            // connect to four or more cells, so the board starts with no such group.
            if(blockValues[row * 8 + col] == 1) {
               do {
                  // The cell stack is cleared before every count, because countConnectedCells
                  // works from the stack.
                  clearCellStack();
                  // The value falls in minBlockValue..maxBlockValue inclusive, so maxBlockValue
                  // must not be below minBlockValue.
                  int value = minBlockValue + nextRandom() % (maxBlockValue - minBlockValue + 1);
                  blockValues[row * 8 + col] = value;
               } while(countConnectedCells(col, row) >= 4);

               clearCellStack();
            }
         }
      }

      dragStart = 0;

      for(int i = 0; i < 8; ++i) {
         pieceRotation[i] = 0;
         columnUsed[i] = false;
      }

      // Cells 2..9 are counted by kind into pieceRotation[value - 2], and dragStart holds their
      // total.
      for(int i = 0; i < 144; ++i) {
         int value;
         if((value = blockValues[i]) >= 2 && value <= 9) {
            ++pieceRotation[value - 2];
            ++dragStart;
         }
      }

      randomTimer = 3;
      // Makes the first state 0 frame start the piece timing and force a full redraw.
      flagB = true;
   }

   public MainCanvas() {
      // false keeps the normal key events coming as well as the polled key states.
      super(false);
   }

   public MainCanvas(MainMidlet midlet) {
      super(false);
      gameApp = midlet;
      instance = this;
      this.setFullScreenMode(true);
      gameThread = new Thread(this);
   }
}
