import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The canvas-based game class. This part covers entity registration, game reset,
// menu navigation, menu key handling and the menu drawing.
public final class AppFlags extends Canvas implements Runnable {
	private static int[] activeItems;
	private static int[] colorsB = {179, 172, 178, 182, 196, 174, 176, 177};
	private static int[] itemIdsShortAlt = {179, 172, 178, 196, 174, 176, 177};
	private static int[] menuLabels;
	/**
	 * Rows are menu nodes: column 0 is the screen id and columns from 3 on hold child node
	 * indices, -1 meaning none.
	 */
	private static int[][] cellGrid;
	private static int[][] cellGrid2;
	final static int[][] cardRows;
	private static int[][][] frameData;
	final static int[][] slotTable;
	final static int maxLevel;
	private static boolean buyingMode;
	static Graphics graphics;
	private static long lastFrameTime;
	static byte[] keyStates;
	static int screenId;
	static boolean needsRedraw;
	private static boolean dirty2;
	private static boolean soundStarted;
	private static boolean confirmed2;
	private static boolean backtracked;
	private static Image spriteSheet;
	private static Sprite hud;
	private static Sprite hudSprite;
	private static Sprite[] animations;
	/**
	 * Selected item per menu depth or slot; needs at least ten entries.
	 */
	private static int[] selection;
	private static boolean needsRefresh;
	private static boolean debugMode;
	private static boolean[] dirtyFlags;
	/**
	 * Node visited at each menu depth, indexed by currentIndex.
	 */
	private static int[] historyStack;
	private static int currentIndex;
	private static int currentNode;
	static byte[] playerState;
	static int gameMode;
	private static int[] cardPositions;
	private static boolean fadeActive;
	static byte difficulty;
	static boolean paused2;
	private static int[] hitCounts;
	private static byte[][][] animFrames;
	private static int[] leftColumn;
	private static byte[][] cellState;
	private static int[][] boostTable;
	private static short[][] cardDurations;
	private static boolean gameOver;
	static boolean autoSave;
	private static boolean musicEnabled;
	private static int cursorY2;
	private static byte[] axisDirection;
	private static byte activePlayer;
	private static int totalScore;
	private static int carZ;
	private static int bestScore;
	static int baseSpeed;
	static int energyRate;
	private static int bonusTicks;
	private static int animSpeed;
	private static long elapsedMillis;
	static int eventFlags;
	private static int attackPower;
	private static int defensePower;
	static int hudHeight;
	private static int moveRange;
	private static int bannerY;
	static boolean hasWon;
	private static int bannerX;
	private static int[] eventTimers;
	private static int brakeTimer;
	private static int flashTimer;
	private static int fadeTimer;
	private static int attemptCount;
	private static int blinkTimer;
	private static boolean isConfirming;
	static int camY;
	private static int cameraY;
	static int cameraOffset2;
	private static int cameraAngle2;
	private static int cameraOffset;
	private static int playerSegment;
	private static int cameraLift;
	private static int cameraPitch;
	private static int resetCounter;
	private static int horizonShift;
	static int horizonX;
	static int baseOffset;
	static int tiltTimer;
	static int horizon;
	private static int currentLevel;
	private static int menuBaseX;
	private static int menuX;
	private static int hudY;
	private static int menuBaseY;
	private static int hudTop;
	private static int horizonShift2;
	static int mapWidth;
	static int defaultLayer;
	private static int[] hpValues;
	private static short[] attackTimers;
	private static PlayerState[][] objectsA;
	private static short[] bucketCounts;
	private static PlayerState[][] bucketEntries;
	static PlayerState player;
	static PlayerState enemyEntity;
	static PlayerState chaserCar;
	static PlayerState aiCar;
	static PlayerState bossEntity;
	static PlayerState[] cursorEntities;
	static int currentLevel2;
	static int raceTime;
	private static int textScrollX;
	private static int textScrollY;
	private static String helpText;
	private static int messageLength;
	private static boolean isInputLocked;
	private static int introStep;
	private static int bonusCount;
	private static int sequenceTotal;
	static boolean crashed;
	private static int bonusTimer;
	private static boolean finalPhase;
	static int animFlags;
	static boolean hasSaved;
	private static boolean gameOver2;
	static boolean isDemo;
	static int comboCount;
	private static byte[] dataFlags;
	public static boolean isRunning;
	private static byte[][] cardLocked;
	private static byte[][] cardOwned;
	private static byte[] cardKind;
	private static int[][] cachedRows;
	private static int cellIndex;

	// Adds an active entity to the per-lane lists of the lanes ahead of the camera.
	private static void registerEntity(PlayerState entity) {
		if (!entity.active)
			return;
		int lane;
		// Lane is the segment distance ahead of hpValues[0], wrapped by mapWidth so entities past
		// the map seam still count; segment 2 with hpValues[0] = mapWidth - 1 gives lane 3.
		if ((lane = entity.segment - hpValues[0]) < 0) {
			lane = lane + mapWidth;
		}
		// Lanes 0 to 4 are taken whole; lane 5 only takes entities whose offset is below
		// cameraLift.
		if ((lane < 5 || (lane == 5 && entity.offset < cameraLift)) && entity.isVisible(lane)) {
			// Sorted insertion, descending by offset; equal offsets keep insertion order.
			short count = attackTimers[lane];
			PlayerState[] row = objectsA[lane];
			int pos = 0;
			// A full row leaves the entity out of the sorted list, but the bucket add below still
			// runs.
			if (count < row.length) {
				while (pos < count && row[pos].offset >= entity.offset) {
					pos = pos + 1;
				}
				// Shifting from the end toward pos moves each entry before its slot is
				// overwritten.
				for (int shift = count; shift > pos; shift--) {
					row[shift] = row[shift - 1];
				}
				row[pos] = entity;
				attackTimers[lane]++;
			}
			// Types 0 and 4 are also listed in the per-lane bucket, in arrival order.
			if (entity.type == 0 || entity.type == 4) {
				bucketEntries[lane][bucketCounts[lane]] = entity;
				bucketCounts[lane]++;
			}
		}
	}

	// Resets the game state for a new round.
	private static void resetGame() {
		PlayerState.needsReset = true;
		axisDirection[0] = -1;
		axisDirection[1] = -1;
		activePlayer = 0;
		camY = 128;
		cameraY = 1080;
		horizonShift2 = 0;
		fadeActive = false;
		paused2 = false;
		soundStarted = false;
		gameOver2 = false;
		for (int i = 0; i < 2; i++) {
			cursorEntities[i].active = false;
		}
		// Modes 4 and 6 keep enemyEntity and aiCar; mode 4 also keeps chaserCar, bossEntity and
		// the boss timer.
		if (gameMode != 4 && gameMode != 6) {
			enemyEntity.active = false;
		}
		if (gameMode != 4 && gameMode != 6) {
			aiCar.active = false;
		}
		if (gameMode != 4) {
			chaserCar.active = false;
		}
		if (gameMode != 4) {
			bossEntity.active = false;
			PlayerState.bossTimer = 0;
		}
		// This default start is replaced below for modes 3, 4 and 6 outside demo play, but the
		// camera fields set next are derived from this default position, not the replacement.
		player.setPosition(0, 1, -3072, 0);
		player.velocity = 0;
		player.turnRate = 0;
		player.active = true;
		PlayerState.frameCount = 0;
		PlayerState.lastIndex = -1;
		// Reset the camera centre.
		cameraAngle2 = 0;
		cameraOffset = 0;
		// Player start point.
		playerSegment = player.segment;
		// The camera starts 740 units behind the player; an offset of 500 gives -240, which the
		// wrap below turns into 784 in the previous segment, and segment 0 becomes mapWidth - 1.
		cameraLift = player.offset - 740;
		cameraPitch = player.lateral;
		resetCounter = 0;
		horizonX = 0;
		baseOffset = 0;
		// A negative offset wraps back into the previous segment.
		if (cameraLift < 0) {
			cameraLift += 1024;
			if (--playerSegment < 0) {
				playerSegment += mapWidth;
			}
		}
		hudY = 0;
		horizon = 205;
		carZ = 0;
		PlayerState.speedScale = 4096;
		PlayerState.turnScale = 4096;
		short speed;
		// Since * binds tighter than >>, sum is speed * (4096 + leftColumn[4]) / 4096, so the
		// duration cancels and energyRate is 4096 * 4096 / (4096 + leftColumn[4]) up to rounding;
		// leftColumn[4] = 4096 gives 2048.
		int sum = (speed = cardDurations[playerState[0]][3])
				+ (speed * leftColumn[4] >> 12);
		energyRate = (speed << 12) / sum;
		// attackPower, hudHeight and defensePower are copied from baseSpeed further down, so this
		// assignment has to stay before them.
		baseSpeed = 1024;
		bestScore = 0;
		introStep = 0;
		bonusCount = 0;
		// comboCount is cleared only in demo play; a normal round keeps it.
		if (isDemo) {
			comboCount = 0;
		}
		sequenceTotal = 0;
		crashed = false;
		cameraPitch = player.lateral;
		attemptCount = 0;
		animSpeed = -1;
		bonusTicks = 0;
		// Slot 1 is set first and slot 0 copied from it, so both start at 20 in all seven rows.
		for (int i = 0; i < 7; i++) {
			PlayerState.counters[i][1] = 20;
			PlayerState.counters[i][0] = PlayerState.counters[i][1];
		}
		// PlayerState.resetAll is skipped in the same modes that keep enemyEntity and aiCar
		// active.
		if (gameMode != 4 && gameMode != 6) {
			PlayerState.resetAll();
		}
		// moveRange later copies currentLevel2, so this choice must come first.
		if (gameMode == 1) {
			currentLevel2 = 1;
		} else if (gameMode == 4) {
			currentLevel2 = 3;
		} else {
			currentLevel2 = defaultLayer;
		}
		initRandomPairs();
		elapsedMillis = 0;
		for (int i = 0; i < hitCounts.length; i++) {
			hitCounts[i] = 0;
		}
		player.target = 0;
		PlayerState.lap = 1;
		// Only outside demo play; in a demo every mode keeps the default start and bonusTimer is
		// left unchanged.
		if ((gameMode == 1) && !isDemo) {
			bonusTimer = 20;
		} else if ((gameMode == 4) && !isDemo) {
			player.setPosition(0, mapWidth - 1, -7168, 0);
			player.topSpeed = (int) 0x10aaa;
			textScrollX = 0;
			textScrollY = 0;
			helpText = "";
			messageLength = 0;
			player.target = -1;
		} else if ((gameMode == 3) && !isDemo) {
			player.setPosition(0, mapWidth - 1, -7168, 0);
			player.topSpeed = (int) 0x10aaa;
			player.target = -1;
		} else if ((gameMode == 6) && !isDemo) {
			player.setPosition(0, mapWidth - 1, -7168, 0);
			player.topSpeed = (int) 0x10aaa;
			player.target = -1;
			isInputLocked = false;
		}
		raceTime = 0;
		cardPositions[4] = 0;
		hasWon = false;
		bannerX = 0;
		for (int i = 0; i < 1; i++) {
			eventTimers[i] = 0;
		}
		brakeTimer = 0;
		flashTimer = 0;
		fadeTimer = 0;
		menuX = menuBaseX;
		hudTop = menuBaseY + (int) 75;
		hudY = 0;
		PlayerState.resetEffects();
		blinkTimer = 0;
		isConfirming = false;
		eventFlags = (int) (0);
		attackPower = baseSpeed;
		hudHeight = baseSpeed;
		defensePower = baseSpeed;
		moveRange = currentLevel2;
		bannerY = 1024;
		cameraOffset2 = 0;
		resetView();
		animFlags = (int) (0);
		tiltTimer = (int) 0;
		horizonShift = (int) (0);
		PlayerState.distance = 0;
		PlayerState.elapsedTicks = 0;
		finalPhase = false;
		hasSaved = false;
		// Each row is cleared before the array is dropped; a null cachedRows is skipped.
		if (cachedRows != null) {
			for (int i = 0; i < cachedRows.length; i++) {
				cachedRows[i] = null;
			}
			cachedRows = null;
		}
		isRunning = false;
		PlayerState.finished = false;
	}

	// Reinitializes menu state for a new screen.
	private static void resetOptions(int option) {
		// Clears only the first ten entries, so selection and dirtyFlags need at least ten each.
		for (int i = 0; i < 10; i++) {
			selection[i] = 0;
			dirtyFlags[i] = false;
		}
		// Returns to depth 0 at node 0.
		currentIndex = 0;
		currentNode = 0;
		needsRefresh = true;
	}

	// Opens the menu node linked from the given option of the current node.
	private static void enterOption(int dir) {
		// Is there the deeper option?
		int next;
		// Column dir + 3 of a node row holds the child node index, -1 for none; column 0 holds
		// that node's screen id. With no child this acts as going back.
		if ((next = cellGrid[currentNode][dir + 3]) == -1) {
			goBack();
		} else {
			int target = cellGrid[next][0];
			// Save history.
			historyStack[currentIndex] = currentNode;
			setScreen(target);
			currentNode = next;
			// The current node was stored at the current depth before the depth grows, which is
			// the slot goBack reads after decrementing.
			currentIndex++;
			// The new depth starts with its first item selected.
			selection[currentIndex] = 0;
		}
		// Set on both paths, including a goBack at depth 0 that changed nothing.
		confirmed2 = true;
	}

	// Handles navigation between menu screens.
	private static void navigate(int dir, boolean push) {
		// Is there the deeper option?
		int next;
		if ((next = cellGrid[currentNode][3]) == -1) {
			goBack();
		} else {
			int target = cellGrid[next][0];
			if (push) {
				historyStack[currentIndex] = currentNode;
				setScreen(target);
				currentNode = next;
				currentIndex++;
			} else {
				// Replace.
				historyStack[currentIndex] = currentNode;
				// Without push the depth stays the same, so goBack returns to the replaced node's
				// parent rather than to the replaced node.
				resetScreen(target);
				currentNode = next;
			}
		}
		confirmed2 = true;
	}

	// Navigates back to the previous screen.
	private static void goBack() {
		// At depth 0 nothing changes, and confirmed2 and backtracked keep their values.
		if (currentIndex > 0) {
			currentIndex--;
			currentNode = historyStack[currentIndex];
			needsRefresh = true;
			setScreen(cellGrid[currentNode][0]);
			confirmed2 = true;
			backtracked = true;
		}
	}

	// Processes keyboard input and navigation logic.
	private static boolean handleKeyInput(int slot, int limit, int negKey, int posKey, boolean wrap) {
		// Keys 15, 18 and 6 confirm, but only while needsRefresh is set; a negative keyStates
		// entry counts as pressed. This check runs before any movement, so a confirm frame never
		// changes the selection.
		if (needsRefresh && ((keyStates[15] < 0)
				|| ((keyStates[18]) < 0)
				|| ((keyStates[6]) < 0))) {
			// Confirm sounds are chosen only in debugMode; any exception from Assets is swallowed
			// so sound never prevents the true return.
			if (debugMode) {
				try {
					if (selection[slot] == 1
							&& musicEnabled
							&& (screenId == 20 || screenId == 60)) {
						if (screenId == 20) {
							Assets.playSound(0, 0, 1);
						} else if (screenId == 60) {
							Assets.playSound(1, 0, 1);
						}
					} else if ((screenId != 20 && screenId != 60 && screenId != 49)
							|| selection[slot] != 0 || !autoSave) {
						// Every sound below needs autoSave and an idle channel 0.
						if (!Assets.isPlaying(0) && autoSave) {
							if (screenId != 18 && screenId != 64) {
								if (screenId == 61 || screenId == 19 || screenId == 36) {
									Assets.stop(0);
									if (selection[slot] == 0) {
										Assets.playSound(9, 0, 1);
									} else {
										Assets.playSound(8, 0, 1);
									}
								} else if (screenId == 50) {
									Assets.stop(0);
									if (selection[slot] == 0) {
										Assets.playSound(8, 0, 1);
									} else {
										Assets.playSound(9, 0, 1);
									}
								} else if (!(screenId != 27
										&& screenId != 29
										&& screenId != 32
										&& screenId != 49
										&& screenId != 20
										&& screenId != 60 && screenId != 51)) {
									if (!(screenId == 20
											|| screenId == 60)
											|| selection[slot] == 1) {
										if (cardKind[selection[currentIndex]] == 0
												&& screenId == 29) {
											Assets.stop(0);
											Assets.playSound(20, 0, 1);
										} else {
											if (cardKind[selection[currentIndex]] != 0
													&& screenId == 29) {
												int cost = slotTable[selection[currentIndex]][6];
												Assets.stop(0);
												if (totalScore < cost) {
													Assets.stop(0);
													Assets.playSound(18, 0, 1);
												} else {
													if (buyingMode) {
														if (selection[2] == 1) {
															Assets.stop(0);
															Assets.playSound(22, 0, 1);
														} else {
															Assets.stop(0);
															Assets.playSound(9, 0, 1);
														}
													} else {
														Assets.stop(0);
														Assets.playSound(8, 0, 1);
													}
												}
											} else {
												if (!(screenId == 20
														|| screenId == 60)
														&& screenId != 51) {
													if (cardOwned[selection[currentIndex]][0] != 0) {
														Assets.stop(0);
														Assets.playSound(8, 0, 1);
													} else {
														if (screenId != 49) {
															Assets.stop(0);
															Assets.playSound(18, 0, 1);
														} else {
															Assets.stop(0);
															Assets.playSound(8, 0, 1);
														}
													}
												}
											}
										}
									} else {
										Assets.stop(0);
										Assets.playSound(8, 0, 1);
									}
								} else {

									if (selection[slot] == 1) {
										if (screenId == 31) {
											int cost = animFrames[selection[currentIndex]][dataFlags[selection[currentIndex]] + 1][0]
													* 100;
											Assets.stop(0);
											if (buyingMode) {
												Assets.playSound(22, 0, 1);
											} else {
												if (cellState[playerState[0]][selection[currentIndex]] + 1 < 6) {
													if (totalScore > cost) {
														Assets.stop(0);
														Assets.playSound(8, 0, 1);
													} else {
														Assets.stop(0);
														Assets.playSound(18, 0, 1);
													}
												} else {
													Assets.stop(0);
													Assets.playSound(18, 0, 1);
												}
											}
										} else if (screenId == 28) {
											if (cardOwned[currentLevel][selection[currentIndex]] != 0) {
												Assets.stop(0);
												Assets.playSound(8, 0, 1);
											} else {
												Assets.stop(0);
												Assets.playSound(18, 0, 1);
											}
										} else if (screenId == 65) {
											if (cardLocked[selection[(int) 1]][selection[currentIndex]] == 0) {
												Assets.stop(0);
												Assets.playSound(18, 0, 1);
											} else {
												Assets.stop(0);
												Assets.playSound(8, 0, 1);
											}
										}
									} else {
										if (!buyingMode) {
											if (screenId == 31) {
												int cost = animFrames[selection[currentIndex]][dataFlags[selection[currentIndex]] + 1][0]
														* 100;
												if (cellState[playerState[0]][selection[currentIndex]] + 1 < 6) {
													if (totalScore > cost) {
														Assets.stop(0);
														Assets.playSound(8, 0, 1);
													} else {
														Assets.stop(0);
														Assets.playSound(18, 0, 1);
													}
												} else {
													Assets.stop(0);
													Assets.playSound(18, 0, 1);
												}
											} else {
												if (selection[slot] == 1) {
													Assets.stop(0);
													Assets.playSound(9, 0, 1);
												} else {
													if (screenId == 28) {
														if (cardOwned[currentLevel][selection[currentIndex]] != 0) {
															Assets.stop(0);
															Assets.playSound(8, 0, 1);
														} else {
															Assets.stop(0);
															Assets.playSound(18, 0, 1);
														}
													} else if (screenId == 65) {
														if (cardLocked[selection[1]][selection[currentIndex]] == 0) {
															Assets.stop(0);
															Assets.playSound(18, 0, 1);
														} else {
															Assets.stop(0);
															Assets.playSound(8, 0, 1);
														}
													}
												}
											}
										} else {
											Assets.stop(0);
											Assets.playSound(9, 0, 1);
										}
									}

								}
							} else {
								Assets.stop(0);
								Assets.playSound(8, 0, 1);
							}
						}
					} else {
						Assets.stop(0);
						Assets.playSound(8, 0, 1);
					}
				} catch (Exception e) {
				}
			}
			// True means a confirm; movement frames return false.
			return true;
		}

		// Key 19 only plays a sound; the selection is untouched.
		if ((keyStates[19] < 0)) {
			try {
				if (!Assets.isPlaying(0) && autoSave
						&& (screenId != 18
								&& screenId != 50
								&& screenId != 19
								&& screenId != 36
								&& screenId != 60
								&& screenId != 61
								&& screenId != 16
								&& screenId != 51
								&& !buyingMode
								|| screenId == 20 && !musicEnabled)) {
					Assets.playSound(9, 0, 1);
				}
			} catch (Exception e) {
			}
		}
		// Decrement keys.
		if ((negKey == 11)
				|| (negKey == 3)) {
			// The pairs 11/3 and 12/9 always mark dirty2 and the slot, even when a non-wrapping
			// step at the end leaves the value unchanged.
			if ((keyStates[11] < 0)
					|| ((keyStates[3]) < 0)) {

				try {
					if (autoSave && !Assets.isPlaying(0) && screenId == 29
							&& (boostTable[selection[(currentIndex)]]).length > 1) {
						if (!buyingMode) {
							Assets.stop(0);
							Assets.playSound(25, 0, 1);
						} else {
							Assets.stop(0);
							Assets.playSound(20, 0, 1);
						}
					} else {
						// A sound numbered 8 or below, or 18, is left playing; anything else is
						// stopped first.
						if (Assets.isPlaying(0)
								&& (Assets.currentSound <= 8 || Assets.currentSound == 18)) {

						} else {
							Assets.stop(0);
						}

						if (autoSave && !Assets.isPlaying(0)
								&& screenId != 29 && screenId != 16) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}

				// At 0 the value wraps to limit - 1 with wrap, otherwise it stays at 0.
				if (selection[slot] == 0) {
					if (wrap) {
						selection[slot] = limit - 1;
					}
				} else {
					selection[slot] = (selection[slot]) - 1;
				}
				dirty2 = true;
				dirtyFlags[slot] = true;
			}
		}
		// The 13/5 and 14/7 pairs leave dirty2 alone and mark the slot only on an actual change,
		// or always when wrapping; their sound also needs the value to have moved.
		if ((negKey == 13)
				|| (negKey == 5)) {
			if ((keyStates[13] < 0)
					|| ((keyStates[5]) < 0)) {
				int prev = selection[slot];
				if (selection[slot] == 0) {
					if (wrap) {
						selection[slot] = limit - 1;
					}
				} else {
					selection[slot] = (selection[slot]) - 1;
				}

				if (!wrap && prev != selection[slot]) {
					dirtyFlags[slot] = true;
				} else if (wrap) {
					dirtyFlags[slot] = true;
				}
				try {
					if ((Assets.isPlaying(0)
							&& ((Assets.currentSound) <= 8 || (Assets.currentSound) == 18))) {
					} else {
						Assets.stop(0);
					}

					if (autoSave && !Assets.isPlaying(0)) {
						if (((screenId == 28 && cardOwned[playerState[1]][1] != 0)
								|| screenId == 31
								|| screenId == 27
								|| screenId == 64
								|| screenId == 65 || screenId == 29 || screenId == 21)
								&& prev != selection[slot]) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// Increment keys.
		if ((posKey == 12)
				|| (posKey == 9)) {
			if ((keyStates[12] < 0)
					|| ((keyStates[9]) < 0)) {
				try {
					if (autoSave && !Assets.isPlaying(0) && screenId == 29
							&& (boostTable[selection[(currentIndex)]]).length > 1) {
						if (!buyingMode) {
							Assets.stop(0);
							Assets.playSound(25, 0, 1);
						} else {
							Assets.stop(0);
							Assets.playSound(20, 0, 1);
						}
					} else {
						if (Assets.isPlaying(0)
								&& (Assets.currentSound <= 8 || Assets.currentSound == 18)) {

						} else {
							Assets.stop(0);
						}

						if (autoSave && !Assets.isPlaying(0)
								&& screenId != 29 && screenId != 16) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}

				// At limit - 1 the value wraps to 0 with wrap, otherwise it stays.
				if (((int) selection[slot]) == limit - 1) {
					if (wrap) {
						selection[slot] = (int) (0);
					}
				} else {
					selection[slot] = (int) ((selection[slot]) + 1);
				}
				dirty2 = true;
				dirtyFlags[slot] = true;
			}
		}
		if ((posKey == 14)
				|| (posKey == 7)) {
			if ((keyStates[14] < 0)
					|| ((keyStates[7]) < 0)) {
				int prev = selection[slot];
				if ((int) (selection[slot]) == limit - 1) {
					if (wrap) {
						selection[slot] = (int) (0);
					}
				} else {
					selection[slot] = (int) ((selection[slot]) + 1);
				}

				if (!wrap && prev != selection[slot]) {
					dirtyFlags[slot] = true;
				} else if (wrap) {
					dirtyFlags[slot] = true;
				}
				try {
					if ((Assets.isPlaying(0)
							&& ((Assets.currentSound) <= 8 || (Assets.currentSound) == 18))) {
					} else {
						Assets.stop(0);
					}

					if (autoSave && !Assets.isPlaying(0)) {
						if (((screenId == 28 && cardOwned[playerState[1]][1] != 0)
								|| screenId == 31
								|| screenId == 27
								|| screenId == 64
								|| screenId == 65 || screenId == 29 || screenId == 21)
								&& prev != selection[slot]) {
							Assets.playSound(20, 0, 1);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// Runs after movement so currentLevel and cellIndex follow the item selected this frame on
		// screen 27.
		if (screenId == 27) {
			cellIndex = currentLevel = selection[currentIndex];
		}
		return false;
	}

	// Draws the menu background and UI elements.
	private static void drawMenu(boolean full) {
		if (full) {

			if (screenId == 17) {

				hudSprite.drawFrame(graphics, 0, 120, 120, 0);
				hudSprite.drawFrame(graphics, 0, 120, 120, 0);
			} else {
				graphics.setColor(0x52b1ee);
				clipAndDraw(0, 0, 240, 200);

				// The stage comes from the selection one level deeper, so selection needs an entry
				// at currentIndex + 1; its frame is drawn twice, at x 0 and x 120.
				animations[mapStageIndex(
						selection[currentIndex + 1])].drawFrame(graphics, 0,
								0, 53, 0);
				animations[mapStageIndex(
						selection[currentIndex + 1])].drawFrame(graphics, 0,
								120, 53, 0);
				hud.drawFrame(graphics, 0, 120, 120, 0);
				hud.drawFrame(graphics, 1, 120, 160, 0);
				hud.drawFrame(graphics, 2, 120, 275, 0);
				hud.drawFrame(graphics, 3, 240, 275, 0);
			}
		} else if (screenId == 16) {
			graphics.setColor(0x032d5b);
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	// Toggles settings option.
	private static boolean toggleOption(int option) {
		boolean changed = false;

		// Each option flips on any of the confirm keys 15, 18 or 6; other option values change
		// nothing and return false.
		if (option == 0)
		{
			if ((keyStates[15]) < 0
					|| (((keyStates[18])) < 0)
					|| (keyStates[6]) < 0) {
				// All menu sounds in handleKeyInput require autoSave, so turning it off silences
				// them.
				autoSave = !autoSave;
				changed = true;
			}
		} else if (option == 1)
		{
			if ((keyStates[15]) < 0
					|| (((keyStates[18])) < 0)
					|| (keyStates[6]) < 0) {
				musicEnabled = !musicEnabled;
				changed = true;
				// Disabling music also stops channel 0 immediately.
				if (!musicEnabled) {
					Assets.stop(0);
				}
			}
		} else if (option == 2)
		{
			if ((keyStates[15]) < 0
					|| (((keyStates[18])) < 0)
					|| (keyStates[6]) < 0) {
				gameOver = !gameOver;
				changed = true;
				// Only this option writes the setting through saveState at once.
				saveState();
			}

		}

		return changed;
	}

}
