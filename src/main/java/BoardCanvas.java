import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas implements Runnable {
    public static int[] rgbData;
    public static int dataWidth;
    public static int dataHeight;
    /**
     * These are PNG chunk type tags.
     */
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    /**
     * The MIDP constants are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL.
     */
    public static Font font = Font.getFont(64, 1, 8);
    public static int selectedIndex = -1;
    public static int viewWidth = 128;
    public static int viewHeight = 128;
    public static byte[] pngData;
    public static int tick = 0;
    public static Graphics g;
    public static boolean paused = false;
    public static ByteArrayOutputStream pngStream;
    public static boolean dirty;
    public static int[] counters = new int[5];
    public static int[] rowValues = new int[8];
    public static int[] levelData;
    public static String[] texts;
    public static int cursorX;
    public static int cursorY;
    public static int offsetX;
    public static int offsetY;
    // Board cells, 8 per row.
    public static int[] lsCache;
    public static GemTriple nextPiece;
    public static int linNum;
    public static int[] addcol;
    public static int[] addrow;
    public static int[] advcol;
    public static Gem[] indexb;
    public static int indexa;
    public static boolean hitBonus;
    public static int markf;
    public static int markb;
    public static int count;
    public static int[] EFFECT_X1;
    public static int[] EFFECT_Y1;
    public static int[] EFFECT_STAR;
    public static int pieceIndex;
    public static boolean isObliqueAttack;
    public static int startX;
    public static int rows;
    public static int tmpX;
    public static int tmpX1;
    public static int downj;
    public static boolean MarkExplode;
    public static int gameState;
    public static boolean walkcomplete;
    public static int[] xShowTime;

    // Returns the move a gem at (x, y) makes next, or 5 when it comes to rest there.
    private static int getTmpDir(int x, int y) {
        // Codes: 2 is straight down, 1 down-left, 0 down-right, 3 left and 4 right within the row,
        // and 6 keeps the gem queued in its own row.
        boolean flag = isOddRow(x, y);
        int shift;
        int downLeft;
        int downRight;
        int farLeft;
        int farRight;
        int sideLeft;
        int sideRight;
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
        // A gem on row 17 skips the falling checks and can only slide or rest.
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
            if (flag && (downLeft == 0 || downLeft == 17) && (farLeft == 0 || farLeft == 16) && x >= 1 && flag
                    && (downRight == 0 || downRight == 16) && (farRight == 0 || farRight == 17) && x <= 16 - shift) {
                // When both diagonal landings are free, nextRandom picks the side.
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
            // A cell below holding 15, 16 or 17 is reserved by a gem still in motion, so this gem
            // is queued with 6 without leaving its row.
            if (downLeft == 17 || downLeft == 16 || downLeft == 15 || downRight == 17 || downRight == 16
                    || downRight == 15) {
                return 6;
            }
        }
        if (flag) {
            if (sideLeft == 0 && sideRight != 0 && x > 1) {
                return 3;
            }
            if (sideLeft != 0 && sideRight == 0 && x < shift + 15) {
                return 4;
            }
            if (sideLeft == 0 && sideRight == 0) {
                // At either end of the row the gem slides inward instead of choosing at random.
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

    private static int getXEndLeft(int x, int y, int direction) {
        boolean flag = isOddRow(x, y);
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
                    // The arithmetic shift keeps negatives negative ((1-3)>>1 is -1), so the left
                    // cell is clamped to column 0.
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
                break;
        }
        return result;
    }

    private static int getXEnd(int x, int y, int direction) {
        boolean flag = isOddRow(x, y);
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

    private static void linkInit(int x, int y, int direction) {
        int tmpStartX = getXEndLeft(x, y, direction);
        int tmpX = getXEnd(x, y, direction);
        // Fall moves 0, 1 and 2 reserve cells in the row below; 3, 4 and 6 reserve cells in the
        // gem's own row.
        if (direction == 2 || direction == 1 || direction == 0) {
            y++;
        }
        // A gem over a single cell marks it 15. A straddling gem marks its left cell 17 and its
        // right cell 16, and a cell claimed from both sides becomes 15.
        if (tmpStartX == tmpX) {
            lsCache[((tmpStartX) + (y * 8))] = 15;
        } else {
            if (lsCache[((tmpStartX) + (y * 8))] == 16) {
                lsCache[((tmpStartX) + (y * 8))] = 15;
            } else {
                lsCache[((tmpStartX) + (y * 8))] = 17;
            }
            if (lsCache[((tmpX) + (y * 8))] == 17) {
                lsCache[((tmpX) + (y * 8))] = 15;
            } else {
                lsCache[((tmpX) + (y * 8))] = 16;
            }
        }
    }

    private static void linkCls(int x, int y, int direction) {
        int tmpStartX = getXEndLeft(x, y, direction);
        int tmpX = getXEnd(x, y, direction);
        if (direction == 2 || direction == 1 || direction == 0) {
            y++;
        }
        if (tmpStartX == tmpX) {
            lsCache[((tmpStartX) + (y * 8))] = 0;
        } else {
            // This releases exactly what linkInit set for the same x, y and direction: 15 drops
            // back to the other half mark, and a lone half mark goes to 0.
            if (lsCache[((tmpStartX) + (y * 8))] == 17) {
                lsCache[((tmpStartX) + (y * 8))] = 0;
            } else {
                lsCache[((tmpStartX) + (y * 8))] = 16;
            }
            if (lsCache[((tmpX) + (y * 8))] == 16) {
                lsCache[((tmpX) + (y * 8))] = 0;
            } else {
                lsCache[((tmpX) + (y * 8))] = 17;
            }
        }
    }

    private static boolean placePiece(int x, int y, int direction) {
        boolean result = false;
        // Every code other than 5 queues the gem in indexb with that move and reserves its target;
        // only 5 writes it into lsCache. The result is true only when the gem was queued.
        int tmpDir = getTmpDir(x, y);
        int col;
        if (tmpDir == 2) {
            addPiece(x, y, direction, 2);
            linkInit(x, y, 2);
            result = true;
        } else if (tmpDir == 1) {
            addPiece(x, y, direction, 1);
            linkInit(x, y, 1);
            result = true;
        } else if (tmpDir == 0) {
            addPiece(x, y, direction, 0);
            linkInit(x, y, 0);
            result = true;
        } else if (tmpDir == 3) {
            addPiece(x, y, direction, 3);
            linkInit(x, y, 3);
            result = true;
        } else if (tmpDir == 4) {
            addPiece(x, y, direction, 4);
            linkInit(x, y, 4);
            result = true;
        } else if (tmpDir == 6) {
            addPiece(x, y, direction, 6);
            linkInit(x, y, 6);
            result = true;
        } else {
            // The resting column comes from the half-step x: odd rows use x>>1 and even rows
            // (x-1)>>1, so x=7 lands in column 3 on either parity.
            col = y % 2 == 1 ? x >> 1 : x - 1 >> 1;
            lsCache[(col + (y * 8))] = direction;
            // Only colours below 2 or above 10 get an effect entry, one pieceIndex slot each.
            if (direction < 2 || direction > 10) {
                EFFECT_X1[pieceIndex] = col;
                EFFECT_Y1[pieceIndex] = y;
                EFFECT_STAR[pieceIndex] = direction;
                pieceIndex++;
            }
            // While hitBonus is set, each settled gem's column goes to addrow, its row to addcol
            // and its colour to advcol.
            if (hitBonus) {
                int x2 = col;
                int y2 = y;
                int col2 = direction;
                addrow[linNum] = x2;
                addcol[linNum] = y2;
                advcol[linNum] = col2;
                linNum++;
            }
        }
        return result;
    }

    private static int eraseNubmer() {
        pieceIndex = 0;
        count = 0;
        // With hitBonus off, gems that settle during this pass are not added to addrow, addcol and
        // advcol.
        hitBonus = false;
        int num = 0;
        // Rows are scanned bottom-up, so a gem lifted here leaves 0 or a 15-17 mark that the gems
        // above it then read as missing support.
        for (int i = 16; i >= 0; i--) {
            boolean oddRow = i % 2 == 1;
            for (int j = 0; j <= 7; j++) {
                int color = lsCache[(j + (i * 8))];
                // Empty cells and the marker values are skipped, and a 13 is never lifted.
                if (color != 0 && color != 13 && color != 16 && color != 17 && color != 15) {
                    int left = getCell(oddRow ? j - 1 : j, i + 1);
                    int right = getCell(oddRow ? j : j + 1, i + 1);
                    if (left == 0 || left == 16 || left == 17 || left == 15 || right == 0 || right == 16
                            || right == 17 || right == 15) {
                        lsCache[(j + (i * 8))] = 0;
                        // This is the inverse of the column rule in placePiece. On an odd row
                        // x=2j+1 gives x>>1=j; on an even row x=2j+2 gives (x-1)>>1=j. For j=3
                        // that is x=7 or x=8.
                        placePiece(oddRow ? (j << 1) + 1 : (j << 1) + 2, i, color);
                        num++;
                    }
                }
            }
        }
        // A pass that lifts nothing while walkcomplete is false ends the turn here.
        if (num == 0 && !walkcomplete) {
            finishTurn(true);
        } else {
            gameState = 5;
        }
        return num;
    }

    private static void addPiece(int col, int row, int dir, int lab) {
        indexb[indexa].x = col;
        indexb[indexa].y = row;
        indexb[indexa].color = dir;
        indexb[indexa].move = lab;
        indexa++;
    }

    private static void deletePiece(int del) {
        // Later entries are shifted down by copying fields, which keeps their order. markb and
        // markf are decremented whenever del is at or below them.
        for (int i = del; i < indexa - 1; i++) {
            indexb[i].x = indexb[1 + i].x;
            indexb[i].y = indexb[1 + i].y;
            indexb[i].color = indexb[1 + i].color;
            indexb[i].move = indexb[1 + i].move;
        }
        indexa--;
        if (del <= markb) {
            markb--;
        }
        if (del <= markf) {
            markf--;
        }
    }

    private static int lower0(int location) {
        // The heap key is 16*y + (16 - x), so smaller rows come first and, within a row, larger x.
        // Example: y=3, x=5 gives 48 + 11 = 59.
        return ((indexb[location].y << 1) * 8) + (16 - indexb[location].x);
    }

    /**
     * This is a sift-down in a binary min-heap over indexb[0..subscript), with children at
     * 2*location+1 and +2. i keeps the moving entry's key because swap carries that entry down
     * with it.
     */
    private static void lower(int location, int subscript) {
        int tmpLowerX;
        int i = lower0(location);
        boolean swapN = false;
        while (((location << 1) + 1) < subscript && !swapN) {
            int lower1 = (location << 1) + 1;
            if ((lower1 + 1) < subscript && lower0(lower1 + 1) < lower0(lower1)) {
                lower1++;
            }
            tmpLowerX = lower0(lower1);
            if (i <= tmpLowerX) {
                swapN = true;
            } else {
                swap(location, lower1);
                location = lower1;
            }
        }
    }

    /**
     * This exchanges field values, not array slots, so each Gem object stays in its place.
     */
    private static void swap(int location, int subscript) {
        int x = indexb[location].x;
        int y = indexb[location].y;
        int color = indexb[location].color;
        int move = indexb[location].move;
        indexb[location].x = indexb[subscript].x;
        indexb[location].y = indexb[subscript].y;
        indexb[location].color = indexb[subscript].color;
        indexb[location].move = indexb[subscript].move;
        indexb[subscript].x = x;
        indexb[subscript].y = y;
        indexb[subscript].color = color;
        indexb[subscript].move = move;
    }

    private static void initStep() {
        if (gameState != 0) {
            return;
        }
        MarkExplode = false;
        count = 0;
        // tmpX, tmpX1 and downj start at 0, 1 and 2, which match the three addPiece calls only
        // when indexa is 0 on entry.
        isObliqueAttack = nextPiece.oblique;
        startX = nextPiece.x;
        rows = nextPiece.y;
        tmpX = 0;
        tmpX1 = 1;
        downj = 2;
        // In the oblique layout the two side gems sit one row below the centre; otherwise the
        // centre sits one row below them. All three start with move 9.
        addPiece(nextPiece.x - 1, nextPiece.oblique ? nextPiece.y + 1 : nextPiece.y, nextPiece.leftColor, 9);
        addPiece(nextPiece.x + 1, nextPiece.oblique ? nextPiece.y + 1 : nextPiece.y, nextPiece.rightColor, 9);
        addPiece(nextPiece.x, nextPiece.oblique ? nextPiece.y : nextPiece.y + 1, nextPiece.centerColor, 9);
        // A triple that cannot move at all is settled at once, and the state goes straight to 2.
        if (!rowMove()) {
            rowLast();
            return;
        }
        gameState = 1;
    }

    // Moves the falling triple one step; false once it can no longer move.
    private static boolean rowMove() {
        // MarkExplode is set by a final step, so the call after it reports no move and the triple
        // settles.
        if (MarkExplode) {
            return false;
        }
        boolean flag;
        boolean aligned;
        if (rows % 2 == 1) {
            flag = true;
            aligned = startX % 2 == 1;
        } else {
            flag = false;
            aligned = startX % 2 == 0;
        }
        if (isObliqueAttack) {
            int xStartLeft;
            int xEndLeft;
            if (flag) {
                xStartLeft = startX - 2 >> 1;
                xEndLeft = startX + 1 >> 1;
            } else {
                xStartLeft = startX - 3 >> 1;
                xEndLeft = startX >> 1;
            }
            boolean result = true;
            for (int i = xStartLeft; i <= xEndLeft; i++) {
                if (getCell(i, rows + 2) != 0) {
                    result = false;
                }
            }
            if (result) {
                rows++;
                indexb[tmpX].move = 2;
                indexb[tmpX1].move = 2;
                indexb[downj].move = 2;
                return true;
            }
            if (aligned && getCell(startX - 3 >> 1, rows + 2) != 0 && getCell(startX - 1 >> 1, rows + 2) == 0
                    && getCell(startX + 1 >> 1, rows + 2) == 0) {
                startX++;
                rows++;
                indexb[tmpX].move = 0;
                indexb[tmpX1].move = 0;
                indexb[downj].move = 0;
                return true;
            }
            // startX >= 3 is tested first, so getCell never sees column (startX-3)>>1 below 0;
            // with startX=2 that column would be -1.
            if (aligned && startX >= 3 && getCell(startX - 3 >> 1, rows + 2) == 0
                    && getCell(startX - 1 >> 1, rows + 2) == 0 && getCell(startX + 1 >> 1, rows + 2) != 0) {
                startX--;
                rows++;
                indexb[tmpX].move = 1;
                indexb[tmpX1].move = 1;
                indexb[downj].move = 1;
                return true;
            }
            if (!aligned && getCell(startX >> 1, rows + 1) == 0 && getCell(startX - 2 >> 1, rows + 2) != 0
                    && getCell(startX >> 1, rows + 2) == 0) {
                isObliqueAttack = false;
                startX++;
                rows++;
                // The shape changes here, so two index roles are swapped together with
                // isObliqueAttack; rowLast relies on these roles for its placing order.
                int temp = tmpX1;
                tmpX1 = downj;
                downj = temp;
                indexb[tmpX].move = 4;
                indexb[tmpX1].move = 7;
                indexb[downj].move = 2;
                return true;
            }
            if (!aligned && startX >= 3 && getCell(startX - 2 >> 1, rows + 1) == 0
                    && getCell(startX - 2 >> 1, rows + 2) == 0 && getCell(startX >> 1, rows + 2) != 0) {
                isObliqueAttack = false;
                startX--;
                rows++;
                int temp = tmpX;
                tmpX = downj;
                downj = temp;
                indexb[tmpX].move = 8;
                indexb[tmpX1].move = 3;
                indexb[downj].move = 2;
                return true;
            }
            if (!aligned && startX == 14 && getCell(startX - 2 >> 1, rows + 2) != 0
                    && getCell(startX >> 1, rows + 2) != 0) {
                isObliqueAttack = true;
                indexb[tmpX].move = 3;
                indexb[tmpX1].move = 3;
                indexb[downj].move = 4;
                MarkExplode = true;
                return true;
            }
            if (!aligned && startX == 2 && getCell(startX - 2 >> 1, rows + 2) == 0
                    && getCell(startX >> 1, rows + 2) == 0) {
                isObliqueAttack = true;
                int temp = tmpX;
                tmpX = tmpX1;
                tmpX1 = temp;
                indexb[tmpX].move = 4;
                indexb[tmpX1].move = 4;
                indexb[downj].move = 3;
                MarkExplode = true;
                return true;
            }
            if (!aligned && startX >= 3 && getCell(startX - 3 >> 1, rows + 1) == 0
                    && getCell(startX + 1 >> 1, rows + 1) == 0 && getCell(startX - 2 >> 1, rows + 2) != 0
                    && getCell(startX >> 1, rows + 2) != 0) {
                isObliqueAttack = false;
                rows++;
                indexb[tmpX].move = 3;
                indexb[tmpX1].move = 4;
                indexb[downj].move = 2;
                MarkExplode = true;
                return true;
            }
        } else {
            int yVal;
            int tmpXEnd;
            int xVal;
            int tmpYEnd;
            if (flag) {
                yVal = startX - 1 >> 1;
                tmpXEnd = startX >> 1;
                xVal = startX - 3 >> 1;
                tmpYEnd = startX >> 1;
            } else {
                yVal = startX - 2 >> 1;
                tmpXEnd = startX - 1 >> 1;
                xVal = startX - 2 >> 1;
                tmpYEnd = startX + 1 >> 1;
            }
            boolean result = true;
            for (int i = yVal; result && i <= tmpXEnd; i++) {
                if (getCell(i, rows + 2) != 0) {
                    result = false;
                }
            }
            for (int i = xVal; result && i <= tmpYEnd; i++) {
                if (getCell(i, rows + 1) != 0) {
                    result = false;
                }
            }
            if (result) {
                rows++;
                indexb[tmpX].move = 2;
                indexb[tmpX1].move = 2;
                indexb[downj].move = 2;
                return true;
            }
            if (!aligned && getCell(startX + 1 >> 1, rows + 1) == 0 && getCell(startX - 2 >> 1, rows + 2) != 0
                    && getCell(startX >> 1, rows + 2) == 0) {
                startX++;
                rows++;
                indexb[tmpX].move = 0;
                indexb[tmpX1].move = 0;
                indexb[downj].move = 0;
                return true;
            }
            if (!aligned && startX >= 3 && getCell(startX - 3 >> 1, rows + 1) == 0
                    && getCell(startX - 2 >> 1, rows + 2) == 0 && getCell(startX >> 1, rows + 2) != 0) {
                startX--;
                rows++;
                indexb[tmpX].move = 1;
                indexb[tmpX1].move = 1;
                indexb[downj].move = 1;
                return true;
            }
        }
        if (rows == 16) {
            return false;
        }
        return false;
    }

    private static void rowLast() {
        count = 0;
        pieceIndex = 0;
        int tmpLostX0 = indexb[tmpX].x;
        int tmpLostY0 = indexb[tmpX].y;
        int tmpNextRight = indexb[tmpX].color;
        int tmpBottomX = indexb[tmpX1].x;
        int tmpBottomY = indexb[tmpX1].y;
        int tmpNextLeft = indexb[tmpX1].color;
        int tmpToColumn = indexb[downj].x;
        int tmpToRow = indexb[downj].y;
        int tmpIndicatory = indexb[downj].color;
        // The three gems are copied out first because deletePiece shifts field values down the
        // pooled array. Deleting 2, then 1, then 0 keeps each index pointing at its own entry
        // until it is removed.
        deletePiece(2);
        deletePiece(1);
        deletePiece(0);
        linNum = 0;
        hitBonus = true;
        // Lower gems are placed before the ones above them, in the layout initStep builds, so the
        // upper gems find their support already written or reserved.
        if (isObliqueAttack) {
            placePiece(tmpLostX0, tmpLostY0, tmpNextRight);
            placePiece(tmpBottomX, tmpBottomY, tmpNextLeft);
            placePiece(tmpToColumn, tmpToRow, tmpIndicatory);
        } else {
            placePiece(tmpToColumn, tmpToRow, tmpIndicatory);
            placePiece(tmpLostX0, tmpLostY0, tmpNextRight);
            placePiece(tmpBottomX, tmpBottomY, tmpNextLeft);
        }
        gameState = 2;
    }

    private static int DrawMovePiece(int frame) {
        // Frames past 999 are clamped, so frame/40 is at most 24 and xShowTime needs 25 entries.
        // Frame 1200 reads index 24.
        if (frame >= 1000) {
            frame = 999;
        }
        return xShowTime[frame / 40];
    }

    // Four corner tiles of the 10..73 x 7..104 box.
    private static void drawIndicators() {
        draw(4, 10, 7, 20, 5);
        draw(4, 73, 7, 24, 6);
        draw(4, 10, 104, 36, 0);
        draw(4, 73, 104, 40, 4);
    }

    // Background panels and the screen border.
    private static void drawFrame() {
        // The panels are filled before the border, so the border lines are drawn over their edges.
        setDrawColor(0xff4411);
        g.fillRect(3, 3, 122, 49);
        setDrawColor(0xdd0000);
        g.fillRect(3, 52, 122, 73);
        int i = -1;
        // Tiles are drawn every 6 pixels from x=-1 to x=125 along the panel seam at y=52.
        while (i <= 128) {
            draw(0, i, 52, 6, 0);
            i += 6;
        }
        draw(1, 3, 125, 36, 0);

        g.setColor(0xffcc00);
        g.fillRect(0, 0, 128, 2);
        g.fillRect(0, 0, 2, 128);
        g.fillRect(126, 0, 2, 128);
        g.fillRect(0, 126, 128, 2);

        g.setColor(0xbb0000);
        drawHLine(2, 2, 125);
        drawVLine(2, 2, 126);
        drawVLine(125, 2, 126);
        drawHLine(2, 125, 125);

        g.setColor(0xffff00);
        drawHLine(0, 0, 127);
        drawHLine(2, 126, 125);
    }

    // Filled box with a corner tile at each of its four corners.
    private static void drawButton(int buttonbarY, int y1, int secondbarY, int y2) {
        // Following Graphics.fillRect, buttonbarY is the x, secondbarY the width and y2 the
        // height. The corner tiles go at x and x+width, on rows y1 and y1+y2.
        g.fillRect(buttonbarY, y1, secondbarY, y2);
        draw(4, buttonbarY, y1, 20, 5);
        draw(4, buttonbarY + secondbarY, y1, 24, 6);
        draw(4, buttonbarY, y1 + y2, 36, 0);
        draw(4, buttonbarY + secondbarY, y1 + y2, 40, 4);
    }
}
