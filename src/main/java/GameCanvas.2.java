import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

	public static int[] pixels;
	public static int pixelWidth;
	public static int pixelHeight;
	/**
	 * PNG chunk type tags.
	 */
	public static final byte[] IEND_CHUNK = {'I', 'E', 'N', 'D'};
	public static final byte[] IDAT_CHUNK = {'I', 'D', 'A', 'T'};
	public static int dataOffset;
	private static boolean[] flags;
	/**
	 * MIDP constants: proportional face, bold style, small size.
	 */
	public static Font boldFont = Font.getFont(64, 1, 8);
	public static int textOffset;
	public static int currentIndex = -1;
	public static int currentTime;
	public static int offsetX;
	public static int offsetY;
	public static int[] rectBuffer = new int[4];
	public static byte[] byteBuffer;
	public static short[] shortTable;
	public static boolean loaded;
	public static DataInputStream activeInput;
	public static boolean firstRun = true;
	public static long lastInputTime = 0L;
	public static String[] labels = new String[65];
	public static int[] slotValues = new int[20];
	public static boolean[] slotFlags = new boolean[20];
	public static Graphics graphics;
	public static DataInputStream secondaryInput;
	public static boolean needsRedraw;
	public static long lastPageTime = -1;
	public static int regionX;
	public static int regionY;
	public static int regionWidth;
	public static int regionHeight;
	public static int[] heroStats;
	public static String[] names;
	public static int barLimit;
	public static String[] texts = new String[140];
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int barTop;
	public static int barWidth;
	public static int barLeft;
	public static int barHeight;
	public static int modeIndex;
	public static String statusText;
	public static int fontHandle;
	public static String previousMessage;
	public static int previousX;
	public static int previousY;
	public static int previousZoom;
	public static int boxX;
	public static int boxY;
	public static int boxW;
	public static int boxH;
	public static ItemInfo[] shots;
	public static int shotStart;
	public static int shotCount;
	public static boolean shotMode;
	public static int totalSinks;
	public static int stepTimer;
	public static boolean[] flagB;
	public static int kills;
	public static int baseLength;
	public static int[] columnHeights;
	public static CellInfo[] cells;
	public static boolean[] used;
	public static int cellCount;
	public static int[] flagValues;
	public static int typeHp;
	public static int typeMax;
	public static boolean[] typeCleared;
	public static int[] typeRemaining;
	public static int remainingCount;
	public static ActorInfo actor;
	public static ActorInfo nextActor;
	public static boolean dropping;
	public static int dropCol;
	public static int dropRow;
	public static int roundState;
	public static int difficulty;
	public static int baseSize;
	public static int blockSize;
	public static int bonusDecay;
	public static int minPieceType;
	public static int maxPieceType;
	public static boolean selectionLocked;
	public static boolean stateReady;
	public static boolean playStopped;
	public static int milestoneTime;

	private static int drawDefaultText(String text, int x, int y) {
		return insertScore(fontHandle, text, x, y, 0, "");
	}

	private static String buildStatusText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10; ++i) {
			// Each of the 10 rows reads heroStats[i], [10+i] and [20+i], so heroStats needs at
			// least 30 entries.
			String[] params = {heroStats[10 + i] + "", names[i], formatThousands(heroStats[i]), heroStats[20 + i] + ""};
			sb.append(replacePlaceholders(labels[34], params));
		}
		return sb.toString();
	}

	private static int getPlayerScore() {
		return 0;
	}

	private static int getBonusScore() {
		return 0;
	}

	private static String getTitleText() {
		return labels[35];
	}

	private static void drawMessageBox(String text, int x, int y, int zoom) {
		// Layout is cached and recomputed only when text, position or zoom changes.
		if (previousMessage == null || !text.equals(previousMessage)
				|| x != previousX || y != previousY
				|| zoom != previousZoom) {
			previousMessage = text;
			previousX = x;
			previousY = y;
			previousZoom = zoom;
			layoutTextInBox(0, text, x, y, 120, 120, 6, 8, zoom, true);
			boxX = clipX;
			boxY = clipY;
			boxW = clipWidth;
			boxH = clipHeight;
		}

		graphics.setColor(16776960);
		drawFrame(boxX, boxY, boxW, boxH, 3);
		graphics.setColor(0);
		drawButton(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
		graphics.setColor(16776960);
		drawHLine(boxX + 5, boxY + boxH - 3 + 1, boxX + boxW - 5);
		graphics.setColor(16776960);
		drawLines(barLeft, barTop, barWidth, barHeight);
		int canScrollUp = 0;
		// Up arrow once scrolled, down arrow while below barLimit.
		if (barHeight > 0) {
			canScrollUp = 1;
		}

		int canScrollDown = 0;
		if (barHeight < barLimit) {
			canScrollDown = 1;
		}

		drawScrollArrows(canScrollUp != 0, canScrollDown != 0);
	}

	// Floating messages live in a ring buffer of 10 entries starting at shotStart.
	private static void updateShot(int index) {
		if (currentTime > shots[index].startTime + 1024) {
			// Expiry always removes the head slot, whatever index was passed. Messages are
			// appended in start order and share one lifetime of 1024, so the head is the oldest.
			shotStart = ++shotStart % 10;
			--shotCount;
			if (shotMode) {
				needsRedraw = true;
			}

		} else {
			if (!shotMode) {
				// Rises 16 pixels per 1000 time units, e.g. 8 pixels after 500.
				shots[index].y = shots[index].startY
						- (currentTime - shots[index].startTime) * 16 / 1000;
			}

		}
	}

	private static void drawShots() {
		if (shotCount == 0) {
			return;
		} else {
			setClipRect(0, 7, 128, 97);

			int first;
			int last;
			int wrapFirst;
			int wrapLast;
			// If shotStart + shotCount is exactly 10, wrapLast becomes -1 and the second loop runs
			// zero times. Example: shotStart 7 and count 5 draw slots 7..9, then 0..1.
			if (shotStart + shotCount < 10) {
				first = shotStart;
				last = shotStart + shotCount - 1;
				wrapFirst = -1;
				wrapLast = -1;
			} else {
				first = shotStart;
				last = 9;
				wrapFirst = 0;
				wrapLast = shotStart + shotCount - 1 - 10;
			}

			int from = 0;
			if (first >= 0) {
				from = first;
			}

			for (int k = from; k <= last; ++k) {
				drawShot(k);
			}

			if (wrapFirst != -1) {
				int wrapFrom = 0;
				if (wrapFirst >= 0) {
					wrapFrom = wrapFirst;
				}

				for (int k = wrapFrom; k <= wrapLast; ++k) {
					drawShot(k);
				}
			}

			setClipRect(0, 0, 128, 128);
		}
	}

	private static void drawShot(int index) {
		if (shots[index].done) {
			drawText(shots[index].text, shots[index].x, shots[index].y, 33);

		} else {
			graphics.setColor(shots[index].color);
			if (shots[index].blinkPeriod == 0
					|| (currentTime - shots[index].startTime)
							/ shots[index].blinkPeriod % 2 == 0) {
				// The highlight offset alternates with 0 every blinkPeriod. A period of 0 means it
				// never blinks.
				textOffset = shots[index].textOffset;
			} else {
				textOffset = 0;
			}

			drawFontText(1024, shots[index].text, shots[index].x, shots[index].y, 33);
		}
	}

	private static void addMessage(String text, int color, int x, int y,
			int blinkPeriod, int offset) {
		// In shotMode only one message is shown, so existing ones are dropped and a redraw
		// requested.
		if (shotMode) {
			if (shotCount != 0) {
				shotStart = 0;
				shotCount = 0;
				needsRedraw = true;
			}
		}

		int width = measureText(1024, text);
		int half = width >> 1;
		// Keeps the text strictly between x 10 and 73. Example: width 20 at x 15 moves to 21.
		if (x - half <= 10) {
			x = 10 + half + 1;
		} else if (x + half >= 73) {
			x = 73 - half - 1;
		}

		if (!shotMode) {
			// Stacks below the lowest live message. At 104 (clip top 7 + height 97) it would fall
			// outside the clip, so it is dropped.
			y = findBarBottom(y, getFontHeight(1024) + 4);
			if (y >= 104) {
				return;
			}
		}

		++shotCount;
		// The tail slot wraps modulo 10. Example: shotStart 8 with count 4 after the increment
		// gives slot 1.
		int slot = (shotStart + shotCount - 1) % 10;
		shots[slot].text = text;
		shots[slot].done = false;
		shots[slot].color = color;
		shots[slot].y = y;
		shots[slot].x = x;
		shots[slot].startTime = currentTime;
		shots[slot].startY = y;
		shots[slot].blinkPeriod = blinkPeriod;
		shots[slot].textOffset = offset;
	}

	private static int findBarBottom(int y, int spacing) {
		if (shotCount == 0) {
			return y;
		} else {
			int first;
			int last;
			int wrapFirst;
			int wrapLast;
			if (shotStart + shotCount < 10) {
				first = shotStart;
				last = shotStart + shotCount - 1;
				wrapFirst = -1;
				wrapLast = -1;
			} else {
				first = shotStart;
				last = 9;
				wrapFirst = 0;
				wrapLast = shotStart + shotCount - 1 - 10;
			}

			// Top of the clip area used by drawShots.
			int bottom = 7;

			int from = 0;
			if (first >= 0) {
				from = first;
			}

			for (int k = from; k <= last; ++k) {
				if (shots[k].y > bottom) {
					bottom = shots[k].y;
				}
			}

			if (wrapFirst != -1) {
				int wrapFrom = 0;
				if (wrapFirst >= 0) {
					wrapFrom = wrapFirst;
				}

				for (int k = wrapFrom; k <= wrapLast; ++k) {
					if (shots[k].y > bottom) {
						bottom = shots[k].y;
					}
				}
			}

			bottom += spacing;
			// Never returns a position above the requested y.
			return bottom > y ? bottom : y;
		}
	}

	private static int nextStepCounter() {
		if (stepTimer == totalSinks) {
			return stepTimer;
		} else {
			if (stepTimer == totalSinks - 1) {
				++stepTimer;
			} else {
				// This closes half the remaining gap per call, e.g. 0 toward 100 gives 50, 75, 87.
				// Without the single-step branch above, a gap of 1 would halve to 0 and never
				// reach totalSinks.
				stepTimer += totalSinks - stepTimer >> 1;
			}

			return stepTimer;
		}
	}

	private static void addSinkBonus(int count, boolean special) {
		int points;
		if (count < 3) {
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

		totalSinks += points;

		if (baseLength != 0) {
			int comboSum = 0;

			// comboSum is 1+..+baseLength. Example: baseLength 3, count 5, difficulty 2 gives 110
			// * 7 = 770.
			for (int k = 1; k <= baseLength; ++k) {
				comboSum += k;
			}

			int comboBonus = (90 + 10 * difficulty) * (comboSum + count - 4);
			totalSinks += comboBonus;
			if (baseLength == 1) {
				addMessage(labels[48], 16711680, 41, 55, 0, 16776960);
			} else {
				// Longer combos blink faster: baseLength 2 gives a period of 500.
				addMessage(labels[48], 16711680, 41, 55, 1000 / baseLength,
						16776960);
			}
		} else if (count > 8) {
			addMessage(labels[49], 16711680, 41, 55, 250, 16776960);
		}

		if (!selectionLocked) {
			boolean reachedGoal = false;
			// Compares the size before and after adding count. The message fires only on the call
			// where 2*size-1 first reaches blockSize.
			if (((baseSize + count) * 2 - 1) / blockSize >= 1) {
				reachedGoal = true;
			}

			boolean passedTwenty = false;
			if (baseSize + count > 20) {
				passedTwenty = true;
			}

			if (reachedGoal && (baseSize * 2 - 1) / blockSize < 1) {
				addMessage(labels[52], 16711680, 41, 55, 250, 16776960);
			}

			// Fires only on the call that crosses 20, and milestoneTime records that moment.
			if (passedTwenty && baseSize <= 20) {
				addMessage(labels[53], 16711680, 41, 55, 250, 16776960);
				milestoneTime = currentTime;
			}
		}

		if (special) {
			playTrack(6, 1);
		} else {
			playTrack(4, 1);
		}

	}

	private static void markShipSunk(int type, boolean showMessage) {
		// Types 2..9 map to flagB 0..7, so each type scores once. Example: difficulty 2 on the
		// third kill adds 500 + 300 = 800.
		int index = type - 2;
		if (!flagB[index]) {
			++kills;
			flagB[index] = true;
			totalSinks += 250 * difficulty + kills * 50 * difficulty;
			if (showMessage) {
				addMessage(labels[51], 16711680, 41, 55, 250, 16776960);
			}

			playTrack(1, 1);
		}
	}

	private static int replaceCellRange(int low, int high, int replacement) {
		int replaced = 0;

		// 144 cells = 8 columns by 18 rows, indexed row*8 + col.
		for (int k = 0; k < 144; ++k) {
			if (columnHeights[k] >= low && columnHeights[k] <= high) {
				columnHeights[k] = replacement;
				++replaced;
			}
		}

		return replaced;
	}

	private static void clearCellStack() {
		// cellCount is the index of the last entry, -1 when empty, hence the inclusive bound.
		for (int k = 0; k <= cellCount; ++k) {
			cells[k].col = -1;
			cells[k].row = -1;
		}

		cellCount = -1;
	}

	private static int countConnectedCells(int col, int row) {
		return collectConnectedCells(col, row, 0, false);
	}

	private static boolean containsCell(int col, int row) {
		for (int k = 0; k <= cellCount; ++k) {
			if (cells[k].col == col && cells[k].row == row) {
				return true;
			}
		}

		return false;
	}

	// Flood fill over the 8x18 grid; odd rows are shifted, so their diagonal
	// neighbours lie to the left and those of even rows to the right.
	private static int collectConnectedCells(int col, int row, int found,
			boolean mark) {
		// Skipping cells already on the stack is what ends the recursion. Each visit scans the
		// whole stack.
		if (containsCell(col, row)) {
			return found;
		} else {
			// The start cell only has to be hittable, but neighbours are followed only when their
			// value equals it exactly.
			int type = columnHeights[row * 8 + col];
			if (!isHittableCell(type)) {
				return found;
			} else {
				++found;
				++cellCount;
				cells[cellCount].col = col;
				cells[cellCount].row = row;
				if (mark) {
					used[row * 8 + col] = true;
				}

				if (row > 0 && columnHeights[(row - 1) * 8 + col] == type) {
					found = collectConnectedCells(col, row - 1, found,
							mark);
				}

				if (row < 17 && columnHeights[(row + 1) * 8 + col] == type) {
					found = collectConnectedCells(col, row + 1, found,
							mark);
				}

				if (col < 7 && columnHeights[row * 8 + col + 1] == type) {
					found = collectConnectedCells(col + 1, row, found,
							mark);
				}

				if (col > 0 && columnHeights[row * 8 + col - 1] == type) {
					found = collectConnectedCells(col - 1, row, found,
							mark);
				}

				if (row % 2 == 1) {
					if (row > 0 && col > 0
							&& columnHeights[(row - 1) * 8 + col - 1] == type) {
						found = collectConnectedCells(col - 1, row - 1,
								found, mark);
					}

					if (row < 17 && col > 0
							&& columnHeights[(row + 1) * 8 + col - 1] == type) {
						found = collectConnectedCells(col - 1, row + 1,
								found, mark);
					}
				} else {
					if (row > 0 && col < 7
							&& columnHeights[(row - 1) * 8 + col + 1] == type) {
						found = collectConnectedCells(col + 1, row - 1,
								found, mark);
					}

					if (row < 17 && col < 7
							&& columnHeights[(row + 1) * 8 + col + 1] == type) {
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

		for (int k = 0; k <= cellCount; ++k) {
			columnHeights[cells[k].row * 8 + cells[k].col] = columnHeights[cells[k].row * 8
					+ cells[k].col]
					+ delta;
			++changed;
		}

		return changed;
	}

	// Keeps only the groups with at least minSize cells on the cell stack.
	private static int markFittingCells(int minSize) {
		for (int k = 0; k < used.length; ++k) {
			used[k] = false;
		}

		clearCellStack();

		for (int row = 0; row <= 17; ++row) {
			for (int col = 0; col <= 7; ++col) {
				int type = columnHeights[row * 8 + col];
				if (isHittableCell(type)) {
					int size;
					// Groups below minSize are the last size entries pushed, so they are popped
					// from the top. A start cell already in a kept group returns size 0 and is
					// left alone.
					if ((size = collectConnectedCells(col, row, 0, true)) < minSize && size > 0) {
						for (int k = cellCount - size + 1; k <= cellCount; ++k) {
							cells[k].row = -1;
							cells[k].col = -1;
						}

						cellCount -= size;
					}
				}
			}
		}

		// Number of cells kept on the stack.
		return cellCount + 1;
	}

	private static boolean isHittableCell(int type) {
		if (type == 0) {
			return false;
		} else if (type >= typeHp && type <= typeMax) {
			for (int k = 0; k < flagValues.length; ++k) {
				if (flagValues[k] == type) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	private static int shiftCells(int delta, boolean damage) {
		int changed = 0;

		for (int k = 0; k <= cellCount; ++k) {
			// The value before the shift is what is charged to damageShip.
			int type = columnHeights[cells[k].row * 8 + cells[k].col];
			columnHeights[cells[k].row * 8 + cells[k].col] = type + delta;
			if (damage) {
				damageShip(type, 1);
			}

			++changed;
		}

		return changed;
	}

	private static void damageShip(int type, int amount) {
		// Only types 2..9 are ships. typeRemaining is indexed by type - 2.
		if (type >= 2 && type <= 9) {
			typeRemaining[type - 2] -= amount;
			remainingCount -= amount;
			if (typeRemaining[type - 2] <= 0) {
				typeCleared[type - 2] = true;
				boolean keepPlaying = false;
				if (baseSize == blockSize || remainingCount > 0) {
					keepPlaying = true;
				}

				// This equals keepPlaying. Pending piece values naming the cleared ship are
				// redrawn only while play continues.
				if (!(keepPlaying ^ true)) {
					if (nextActor.valueA == type) {
						nextActor.valueA = pickUnsunkShip();
					}

					if (nextActor.valueB == type) {
						nextActor.valueB = pickUnsunkShip();
					}

					if (nextActor.valueC == type) {
						nextActor.valueC = pickUnsunkShip();
					}
				}

				markShipSunk(type, true);
			}

		}
	}

	private static int pickUnsunkShip() {
		int type = 0;

		do {
			// Types above 9 have no cleared flag and are returned at once. Ship types are retried
			// until one is not yet cleared.
			if ((type = minPieceType + nextRandom() % (maxPieceType - minPieceType + 1)) > 9) {
				return type;
			}
		} while (typeCleared[type - 2]);

		return type;
	}

	private static void resetGame(boolean spawn) {
		actor = new ActorInfo();
		actor.startTime = 0;
		actor.row = 0;
		actor.col = 0;
		actor.vertical = true;
		actor.valueA = 0;
		actor.valueB = 0;
		actor.valueC = 0;
		actor.stepTimer = 0;
		nextActor = new ActorInfo();
		nextActor.startTime = 0;
		nextActor.row = 0;
		nextActor.col = 0;
		nextActor.vertical = true;
		nextActor.valueA = 0;
		nextActor.valueB = 0;
		nextActor.valueC = 0;
		if (spawn) {
			spawnNextPiece();
		}

		dropping = false;
		dropCol = 0;
		dropRow = 0;
		clearKeys();
		dropCol = 0;
		dropRow = 0;
	}

	private static void startNewRound(boolean spawn) {
		playStopped = true;
		if (baseSize != blockSize && remainingCount <= 0) {
			stateReady = true;
			roundState = 0;
		} else {
			int col = 0;

			while (true) {
				if (col <= 7) {
					int type;
					// A ship type in the second row (indices 8..15) starts the countdown instead
					// of spawning a piece.
					if ((type = columnHeights[8 + col]) < 2 || type > 9) {
						++col;
						continue;
					}

					playTrack(5, 1);
					startCountdown();
					break;
				}

				dropping = false;
				dropCol = 0;
				dropRow = 0;
				clearKeys();
				if (spawn) {
					spawnNextPiece();
					// The new piece's ship values are added to the counts that damageShip later
					// decrements.
					if (actor.valueA >= 2 && actor.valueA <= 9) {
						int valueA = actor.valueA;
						++typeRemaining[valueA - 2];
						++remainingCount;
					}

					if (actor.valueB >= 2 && actor.valueB <= 9) {
						int valueB = actor.valueB;
						++typeRemaining[valueB - 2];
						++remainingCount;
					}

					if (actor.valueC >= 2 && actor.valueC <= 9) {
						int valueC = actor.valueC;
						++typeRemaining[valueC - 2];
						++remainingCount;
					}
				}

				roundState = 0;
				break;
			}

		}
	}

	// Checks the two rows below the piece for occupied cells; -64 marks an unused range.
	private static boolean hasNearbyHit() {
		// Row 16 is the lowest row the piece reaches, so it always counts as resting there.
		if (actor.row == 16) {
			return true;
		} else {
			int lowerFrom;
			int lowerTo;
			int upperFrom;
			int upperTo;
			if (actor.row % 2 == 1) {
				if (actor.vertical) {
					// col is halved with an arithmetic shift, which rounds down. Example: odd row,
					// vertical, col 5 checks lower columns 1..3 and upper columns 1..2. col 0
					// gives -1, which is clamped to 0.
					lowerFrom = actor.col - 2 >> 1;
					lowerTo = actor.col + 1 >> 1;
					upperFrom = actor.col - 2 >> 1;
					upperTo = actor.col - 1 >> 1;
				} else {
					lowerFrom = actor.col - 1 >> 1;
					lowerTo = actor.col >> 1;
					upperFrom = actor.col - 3 >> 1;
					upperTo = actor.col >> 1;
				}

				// Clamping leaves -64 untouched, since -64 marks a range to skip.
				if (lowerFrom < 0 && lowerFrom != -64) {
					lowerFrom = 0;
				}

				if (upperFrom < 0 && upperFrom != -64) {
					upperFrom = 0;
				}

				if (lowerTo > 7) {
					lowerTo = 7;
				}

				if (upperTo > 6) {
					upperTo = 6;
				}
			} else {
				if (actor.vertical) {
					lowerFrom = actor.col - 3 >> 1;
					lowerTo = actor.col >> 1;
					upperFrom = actor.col - 1 >> 1;
					upperTo = actor.col >> 1;
				} else {
					lowerFrom = actor.col - 2 >> 1;
					lowerTo = actor.col - 1 >> 1;
					upperFrom = actor.col - 2 >> 1;
					upperTo = actor.col + 1 >> 1;
				}

				if (lowerFrom < 0 && lowerFrom != -64) {
					lowerFrom = 0;
				}

				if (upperFrom < 0 && upperFrom != -64) {
					upperFrom = 0;
				}

				if (lowerTo > 6) {
					lowerTo = 6;
				}

				if (upperTo > 7) {
					upperTo = 7;
				}
			}

			if (actor.row + 2 >= 2 && lowerFrom != -64 && lowerTo != -64) {
				for (int k = lowerFrom; k <= lowerTo; ++k) {
					if (columnHeights[(actor.row + 2) * 8 + k] != 0) {
						return true;
					}
				}
			}

			if (actor.row + 1 >= 2 && upperFrom != -64 && upperTo != -64) {
				for (int k = upperFrom; k <= upperTo; ++k) {
					if (columnHeights[(actor.row + 1) * 8 + k] != 0) {
						return true;
					}
				}

				return false;
			} else {
				return false;
			}
		}
	}

	private static void updateSearch() {
		// bonusDecay is the time for 18 rows. The piece advances at most one row per call even if
		// rows is further ahead. Example: bonusDecay 18000 and elapsed 2500 give rows 2 and
		// stepTimer 2500 % 2000 = 500.
		int rows = 18 * (currentTime - actor.startTime) / bonusDecay;
		if (rows > actor.row) {
			if (hasNearbyHit()) {
				playTrack(7, 1);
				actor.stepTimer = 0;
				initStep();
				return;
			}

			++actor.row;
		}

		if (rows == 0) {
			actor.stepTimer = 1000;
		} else {
			actor.stepTimer = 18000 * (currentTime - actor.startTime)
					/ bonusDecay % (1000 * rows);
		}

	}

}
