import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlags extends Canvas implements Runnable {

	private static int[] menuLabels;
	private static int[] menuKeys;
	private static int[] actionKeys;
	private static int[] codeTable1;
	private static int[] codeTable2;
	private static int[] colorTable;
	private static int[][] cellGrid2;
	private static int[] indexTable;
	static final int[][] cardRows;
	private static int[][][] frameData;
	static final int[][] iconTable;
	static final int[][] slotTable;
	static final int maxLevel;
	private static boolean buyingMode;
	private static int[] cellBuffer;
	static Graphics graphics;
	private static long lastFrameTime;
	static byte[] keyStates;
	static boolean paused;
	static int frameCounter;
	private static long elapsedTime;
	static int screenId;
	private static int currentState;
	static boolean needsRedraw;
	private static boolean cardFlipped;
	private static boolean confirmed2;
	private static int layoutW;
	private static Image spriteSheet;
	private static Sprite hud;
	private static Sprite[] animations;
	private static int[] selection;
	private static boolean[] dirtyFlags;
	private static int currentIndex;
	private static int currentNode;
	static byte[] playerState;
	static int gameMode;
	static boolean soundOn;
	private static byte dataByteB;
	static byte difficulty;
	private static String statusText;
	private static int[] cursorPositions;
	private static int[] slotCount;
	private static byte[][][] animFrames;
	private static int[] leftColumn;
	private static int[] counters;
	private static byte[][] cellState;
	private static byte[] flags;
	private static byte[][] cellTimer;
	private static int[][] costTable;
	private static int[][] boostTable;
	private static short[][] cardDurations;
	private static boolean gameOver;
	private static boolean soundEnabled;
	static boolean autoSave;
	private static boolean musicEnabled;
	private static byte[][] cardRows2;
	private static byte[][][] bestRecords;
	private static int totalScore;
	private static int animPhase;
	static Sprite[] sprites;
	static Sprite[] buttonSprites;
	private static String[] labels;
	private static int currentLevel;
	private static int pendingRewards;
	private static boolean hasHints;
	private static int bonusCount2;
	private static boolean assetsLoaded;
	private static boolean ammoEmpty;
	private static int routeIndex;
	private static boolean clearBackground2;
	private static boolean dirtyFlag;
	private static int selectedRow;
	private static boolean exitRequested;
	private static int scrollVelocity;

	private static byte[] dataFlags;
	private static boolean flagBool;
	private static byte[][] cardLocked;
	private static byte[][] cardOwned;
	private static boolean autoPick;

	private static void updateGarage() {
		byte carId = playerState[0];
		if (confirmed2) {
			if (cardFlipped) {
				// State 24 starts the cursor at the first part; otherwise the previously chosen
				// row is restored.
				if (currentState == 24) {
					selection[currentIndex] = 0;
				} else {
					selection[currentIndex] = selectedRow;
				}

				byte car = playerState[0];
				// Starts the preview from the owned levels of all four parts.
				for (int i = 0; i < 4; ++i) {
					flags[i] = cellState[car][i];
				}
			}

			if (!buyingMode) {
				int part = selection[currentIndex];
				byte car = playerState[0];
				// The background is redrawn in full only when this screen is marked dirty, when
				// the card has just flipped, or right after a purchase.
				if (dirtyFlags[currentIndex] || cardFlipped || exitRequested) {
					scrollVelocity = 0;
					graphics.setColor(5419502);
					clipAndDraw(0, 0, 240, 200);
					animations[mapStageIndex(bonusCount2)].drawFrame(graphics, 0, 0, 53, 0);
					animations[mapStageIndex(bonusCount2)].drawFrame(graphics, 0, 120, 53, 0);
					hud.drawFrame(graphics, 0, 120, 120, 0);
					hud.drawFrame(graphics, 1, 240, 120, 0);
					hud.drawFrame(graphics, 2, 120, 275, 0);
					hud.drawFrame(graphics, 3, 240, 275, 0);
				}

				drawBox(15, 110, 210, 79, 0, 0, 0, 0, 8974079, 30651, 8974079);
				int slot = slotTable[car][2];
				sprites[slot].drawFrame(graphics, 0, 120, 245, 0);
				if (screenId != 32 || cardFlipped || exitRequested) {
					int iconX = 4;
					drawBox(0, 32, 240, 75, 0, 0, 0, 0, 8974079, 30651, 8974079);
					drawTitleBar(191, true);
					// Keeps the selection inside a three-icon window; for example, with part 5 and
					// routeIndex 2, routeIndex becomes 3 and icons 3 to 5 are shown.
					if (part - routeIndex > 2) {
						routeIndex = part - 2;
					} else if (part < routeIndex) {
						routeIndex = part;
					}

					for (int row = routeIndex; row < 3 + routeIndex; ++row) {
						int icon = indexTable[row];
						if (screenId == 31) {
							if (part == row) {
								// The highlight alternates between frames 4 and 54 every 6 frames.
								if (frameCounter % 12 < 6) {
									sprites[25].drawFrame(graphics, 4, iconX + 35, 37, 0);
								} else {
									sprites[25].drawFrame(graphics, 54, iconX + 35, 37, 0);
								}
							}

							sprites[25].drawFrame(graphics, icon, iconX + 35, 37, 0);
						}

						iconX += (sprites[25].frameWidth(72) << 1) + 3;
					}

					// Part levels run from 0 to 5; at level 5 there is no next level, so no
					// confirm label is drawn.
					if (dataFlags[selection[currentIndex]] + 1 < 6) {
						drawLabels(Assets.getText(2), Assets.getText(1), 0);
					} else {
						drawLabels(Assets.getText(2), (String) null, 0);
					}

					buttonSprites[0].setColor(0);
					if (screenId == 31) {
						buttonSprites[1].setColor(1);
						if (cellState[playerState[0]][part] + 1 < 6) {
							// The level text id is the part's base id plus its owned level.
							drawStringAt(Assets.getText(cursorPositions[part] + cellState[playerState[0]][part]), 1, 123, 87, 17);
						} else {
							buttonSprites[1].setColor(3);
							drawImageAt(488, 1, 123, 87, 17);
						}

						buttonSprites[1].setColor(0);
						dirtyFlag = true;
						dataFlags[selection[currentIndex]] = cellState[playerState[0]][selection[currentIndex]];
						if (dataFlags[selection[currentIndex]] + 1 < 6) {
							// Price is the next level's first entry times 100; for example, an
							// entry of 12 costs $1200.
							String price = Integer.toString(animFrames[selection[currentIndex]][dataFlags[selection[currentIndex]] + 1][0] * 100);
							buttonSprites[1].setColor(3);
							drawStringAt(new StringBuffer().append("$").append(price).toString(), 1, 123, 190, 17);
							measureString(wrapText(Assets.getText(366), 1, 240), 1, 120, 277, 17);
							buttonSprites[1].setColor(0);
							drawStringAt(formatMoney(totalScore), 1, 120, 298, 17);
							// counters is built from the preview levels in flags and leftColumn
							// from the owned levels, so baseValue and newValue below differ only
							// when an upgrade would change that stat.
							sumPartValues(counters, flags);
							sumPartValues(leftColumn, cellState[playerState[0]]);
						}

						drawIcon(false, 21, 85, !buyingMode, -1);
						drawIcon(true, 219, 85, !buyingMode, -1);
						short[] durations = cardDurations[playerState[0]];
						int lineY = 120;

						// Four stat rows are drawn, 18 pixels apart, starting at y 120.
						for (int stat = 0; stat < 4; ++stat) {
							buttonSprites[0].setColor(0);
							drawImageAtFlagged(GameData.statIcons[stat], 0, 30, lineY, 20, false);
							int baseValue = applyPartOffset(durations[stat], stat + 1, leftColumn);
							int newValue = applyPartOffset(durations[stat], stat + 1, counters);
							if (stat == 1) {
								int unitText = gameOver ? 23 : 24;
								int shown;
								if (!gameOver) {
									// 1609 m per mile
									shown = newValue * 1000 / 1609;
								} else {
									shown = newValue;
								}

								if (baseValue == newValue) {
									drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitText)).toString(), 0, 150, lineY, 20, false);
								} else {
									buttonSprites[0].setColor(baseValue < newValue ? 3 : 1);
									drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitText)).toString(), 0, 150, lineY, 20, false);
								}
							} else if (stat == 0) {
								// Tenths are shown with a point; for example, 123 is drawn as
								// 12.3.
								String value = new StringBuffer().append(newValue / 10).append(".").append(newValue % 10).toString();
								drawStringFlagged(new StringBuffer().append(value).append(" ").append(Assets.getText(stat + 25)).toString(), 0, 150, lineY, 20, false);
								if (baseValue != newValue) {
									// For this stat the colours are the other way round: a higher
									// value is drawn with colour 1, while the other stats use
									// colour 3.
									buttonSprites[0].setColor(baseValue < newValue ? 1 : 3);
									drawStringFlagged(new StringBuffer().append(value).append(" ").append(Assets.getText(stat + 25)).toString(), 0, 150, lineY, 20, false);
								}
							} else {
								String value = new StringBuffer().append(newValue).append("").toString();
								if (stat == 3) {
									int parsed = Integer.parseInt(value);
									int unitText = gameOver ? 23 : 24;
									int shown;
									if (!gameOver) {
										// Same conversion as stat 1; for example, 1609 is shown as
										// 1000.
										shown = parsed * 1000 / 1609;
									} else {
										shown = parsed;
									}

									if (baseValue == parsed) {
										drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitText)).toString(), 0, 150, lineY, 20, false);
									} else {
										buttonSprites[0].setColor(baseValue < parsed ? 3 : 1);
										drawStringFlagged(new StringBuffer().append(shown).append(" ").append(Assets.getText(unitText)).toString(), 0, 150, lineY, 20, false);
									}
								} else {
									new StringBuffer().append(newValue / 100).append(".").append(newValue % 100);
									if (baseValue == newValue) {
										// The extra 57 is added only to the displayed value for
										// car 6, after baseValue and newValue have been compared,
										// so it never changes the highlight colour.
										if (playerState[0] == 6) {
											newValue += 57;
										}

										// Hundredths are shown with a point; for example, 312 is
										// drawn as 3.12.
										String decimal = new StringBuffer().append(newValue / 100).append(".").append(newValue % 100).toString();
										drawStringFlagged(new StringBuffer().append(decimal).append(" ").append(Assets.getText(stat + 24)).toString(), 0, 150, lineY, 20, false);
									} else {
										buttonSprites[0].setColor(baseValue < newValue ? 3 : 1);
										if (playerState[0] == 6) {
											newValue += 57;
										}

										String decimal = new StringBuffer().append(newValue / 100).append(".").append(newValue % 100).toString();
										drawStringFlagged(new StringBuffer().append(decimal).append(" ").append(Assets.getText(stat + 24)).toString(), 0, 150, lineY, 20, false);
									}
								}
							}

							lineY += 18;
						}
					}
				}

				// The forced redraw lasts one frame only.
				exitRequested = false;
				if (screenId == 31) {
					dirtyFlags[currentIndex] = false;
				}
			}
		}

		if (buyingMode) {
			if (cellState[playerState[0]][selectedRow] == 0) {
				dataFlags[selection[currentIndex]] = cellState[playerState[0]][selection[currentIndex]];
			}

			// A purchase is only entered when the owned level is below 5, so index dataFlags + 1
			// stays within the six levels.
			int price = animFrames[selection[currentIndex]][dataFlags[selection[currentIndex]] + 1][0] * 100;
			if (confirmDialog(7)) {
				if (selection[7] == 1) {
					++dataFlags[selection[4]];
					totalScore -= price;
					animPhase += price;
					dirtyFlags[currentIndex] = true;
					needsRedraw = true;
					// Forces a full redraw of the garage on the next frame.
					exitRequested = true;
					// The new level is written back before saveState, so the saved state already
					// includes the purchase and the deducted money.
					cellState[carId][selectedRow] = dataFlags[selection[currentIndex]];
					saveState();
					buyingMode = false;
					return;
				}

				buyingMode = false;
				needsRedraw = true;
				setScreen(31);
			}
			return;
		}

		if (handleKeyInput(currentIndex, slotCount.length, 13, 14, true)) {
			selectedRow = selection[currentIndex];
			int price = animFrames[selectedRow][1][0] * 100;
			// On confirm, a part that is not yet at level 5 opens the purchase dialog if it is
			// affordable; otherwise screen 32 is shown.
			if (cellState[playerState[0]][selectedRow] + 1 < 6) {
				if (totalScore < price) {
					screenId = 32;
				} else {
					buyingMode = true;
				}
			} else {
				if (Assets.isPlaying(0) && Assets.currentSound > 7 && Assets.currentSound != 18) {
					Assets.stop(0);
				}

				if (autoSave && !Assets.isPlaying(0)) {
					Assets.play(18, 0, 1);
				}
			}

			confirmed2 = true;
		}

		// The selected part is previewed one level above what is owned, so the stats below compare
		// the owned levels (leftColumn) with this preview (counters) and colour the difference.
		flags[selection[currentIndex]] = (byte) (dataFlags[selection[currentIndex]] + 1);
		// A negative key state counts as pressed here; keys 13 and 5 take priority over keys 14
		// and 7.
		if (keyStates[13] >= 0 && keyStates[5] >= 0) {
			if (keyStates[14] < 0 || keyStates[7] < 0) {
				scrollVelocity = 3;
				if (selection[currentIndex] != slotCount.length) {
					int current = selection[currentIndex];
					// Adding 4 before the modulo wraps part 0 back to part 3, so moving the cursor
					// restores both the part being left and its neighbour to their owned levels.
					int previous = (current + 4 - 1) % 4;
					flags[current] = cellState[carId][current];
					flags[previous] = cellState[carId][previous];
				}

				dirtyFlag = false;
				confirmed2 = true;
			}
		} else {
			scrollVelocity = -3;
			if (selection[currentIndex] != slotCount.length) {
				int current = selection[currentIndex];
				// Wraps part 3 forward to part 0.
				int next = (current + 1) % 4;
				flags[current] = cellState[carId][current];
				flags[next] = cellState[carId][next];
			}

			dirtyFlag = false;
			confirmed2 = true;
		}

		// The scroll offset moves 15 towards zero each frame and is clamped at zero, so a step of
		// 3 settles within one frame.
		if (scrollVelocity > 0) {
			scrollVelocity -= 15;
			if (scrollVelocity < 0) {
				scrollVelocity = 0;
			}
		} else if (scrollVelocity < 0) {
			scrollVelocity += 15;
			if (scrollVelocity > 0) {
				scrollVelocity = 0;
			}
		}

		if (keyStates[19] < 0) {
			goBack();
			// Where back leads depends on clearBackground2: state 18 when it is set, state 28
			// otherwise.
			if (clearBackground2) {
				currentState = 18;
				return;
			}

			currentState = 28;
		}
	}

	private static void renderPartDetail(int partIndex) {
		buyingMode = false;
		clearBackground2 = false;
		int sel = selection[currentIndex];

		buttonSprites[0].setColor(2);
		// Reads the selection one menu level up, so currentIndex must be at least 1 here.
		drawImageAt(413 + selection[currentIndex - 1], 0, 7, 12, 6);
		graphics.setColor(Layout.colors[mapStageIndex(selection[currentIndex - 1])]);
		graphics.setColor(5419502);
		clipAndDraw(0, 0, 240, 200);
		animations[mapStageIndex(selection[currentIndex - 1])].drawFrame(graphics, 0, 0, 53, 0);
		hud.drawFrame(graphics, 0, 120, 120, 0);
		hud.drawFrame(graphics, 1, 240, 120, 0);
		hud.drawFrame(graphics, 2, 120, 275, 0);
		hud.drawFrame(graphics, 3, 240, 275, 0);

		int statusBarH = (int)(Layout.scaleX * 10.0F);
		int topBarH = (int)(Layout.scaleY * 25.0F);
		int statusBarW = (int)(Layout.scaleX * 18.0F);
		int statusBarX = Layout.boxLeft - statusBarH + (Layout.boxWidth + statusBarW) / 2;
		drawTitleBar(188, true);
		buttonSprites[0].setColor(0);
		drawBox(1, topBarH + 0, Layout.boxWidth + statusBarW + 2 * (Layout.boxLeft - statusBarH) - 1, Layout.boxHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);

		int ay = topBarH + 0;
		int itemsY = ay + Layout.boxHeight - 15;
		int items;
		// A locked entry shows image 248 instead of its own image.
		if (cardLocked[selection[1]][sel] == 0) {
			items = 248;
		} else {
			items = cardRows[sel][0];
		}
		drawImageAt(items, 0, statusBarX, itemsY, 3);
		drawStringAt(formatMoney(totalScore), 1, 120, 298, 17);

		byte carId = playerState[0];
		int slot = slotTable[carId][2];
		sprites[slot].setColor(cellTimer[carId][0]);
		sprites[slot].drawFrame(graphics, 0, 120, 245, 0);
		fillRect(0, 0, 240, 320);
		dirtyFlags[currentIndex] = false;
		int iconX = 0;
		if (sel - routeIndex > 2) {
			routeIndex = sel - 2;
		} else if (sel < routeIndex) {
			routeIndex = sel;
		}

		int entry;
		for (int i = routeIndex; i < 3+routeIndex; ++i) {
			entry = cardRows[i][1];
			sprites[25].drawFrame(graphics, entry, iconX+42, 38, 0);
			if (sel == i) {
				if (frameCounter % 12 < 6) {
					sprites[25].drawFrame(graphics, 4, iconX+42, 38, 0);
				} else {
					sprites[25].drawFrame(graphics, 54, iconX+42, 38, 0);
				}
			}
			// The lock overlay is drawn over the entry's icon and its highlight.
			if (cardLocked[selection[1]][i] == 0) {
				sprites[25].drawFrame(graphics, 15, iconX+42, 38, 0);
			}
			iconX += sprites[25].frameWidth(5) *2;
		}

		// There are seven entries, 0 to 6; the left arrow is hidden on the first entry and the
		// right arrow on the last.
		if ((entry = selection[currentIndex]) == 0) {
			drawIcon(true, 192, 82, true, 1);
		} else if (entry == 6) {
			drawIcon(false, 51, 82, true, 1);
		} else {
			drawIcon(false, 51, 82, true, 1);
			drawIcon(true, 192, 82, true, 1);
		}

		if (cardLocked[selection[1]][sel] == 0) {
			drawLabels(Assets.getText(2), (String) null, 0);
		} else {
			drawLabels(Assets.getText(2), Assets.getText(1), 0);
		}

		dirtyFlag = true;

		if (handleKeyInput(currentIndex, 7, 13, 14, false)) {
			// Only unlocked entries can be chosen; a locked one ignores confirm.
			if (cardLocked[selection[currentIndex-1]][selection[currentIndex]] != 0) {
				gameMode = selection[currentIndex];
				pendingRewards = selection[currentIndex];
				setBonusLevel(selection[currentIndex]);
				navigate(0, true);
				setCellIndex(currentLevel, pendingRewards, autoPick);
			}
		}

		if (keyStates[19] < 0) {
			if (!Assets.isPlaying(0) && autoSave) {
				Assets.stop(0);
				Assets.play(9, 0, 1);
			}
			goBack();
		}
	}

	private static void renderCarDetail() {
		buyingMode = false;
		clearBackground2 = false;
		if (playerState[2] != selection[2]) {
			playerState[2] = (byte)selection[2];
		}

		// Music is restarted once, and dataByteB is cleared so it is not started again on later
		// frames.
		if (!Assets.isPlaying(0) && dataByteB == 1 && soundEnabled && musicEnabled) {
			Assets.play(0, 0, 1);
			dataByteB = 0;
		}

		// On entry the cursor comes from the saved playerState[2] when arriving from state 29, and
		// from findFlaggedColumn otherwise.
		if (cardFlipped) {
			if (currentState == 29) {
				selection[2] = playerState[2];
			} else {
				selection[2] = findFlaggedColumn(selection[1]);
			}

			playerState[1] = (byte)selection[1];
			currentLevel = selection[1];
		}

		int itemIndex = selection[currentIndex];
		int cardIndex = currentLevel;
		animations[mapStageIndex(bonusCount2)].drawFrame(graphics, 0, 0, 53, 0);
		hud.drawFrame(graphics, 0, 120, 120, 0);
		hud.drawFrame(graphics, 1, 120, 10, 0);
		hud.drawFrame(graphics, 2, 120, 275, 0);
		drawMenu(false);
		drawBox(1, (int)(Layout.scaleY * 25.0F) + 0, 238, Layout.panelHeight, 0, 0, 0, 0, 8974079, 30651, 8974079);
		graphics.setColor(15329769);
		graphics.fillRect(5, 40, 230, 25);
		drawTitleBar(188, true);
		byte carId = playerState[0];
		int slot = slotTable[carId][2];
		sprites[slot].setColor(cellTimer[carId][0]);
		sprites[slot].drawFrame(graphics, 0, 121, 245, 0);
		graphics.setColor(Layout.colors[mapStageIndex(selection[currentIndex - 1])]);
		buttonSprites[0].setColor(0);
		fillRect(0, 0, 240, 320);
		dirtyFlags[currentIndex] = false;

		if (!flagBool) {
			loadLevelLabels();
		}

		int stageBit = lowestSetBit(readStageValue(currentLevel, itemIndex, 7, itemIndex != 7));
		int bonus = readStageValue(currentLevel, itemIndex, 2, itemIndex != 7);
		int bonusIcon = iconTable[bonus][2];
		int cardIcon = cardRows[stageBit][3];
		sprites[25].drawFrame(graphics, bonusIcon, 44, 63, 0);
		sprites[25].drawFrame(graphics, cardIcon, 44, 63, 0);
		// A card that is not owned shows its requirement text, built from cellGrid2, together with
		// a lock icon.
		if (cardOwned[cardIndex][itemIndex] == 0) {
			wrapText(new StringBuffer().append(Assets.getText(306)).append(" ").append(cellGrid2[cardIndex][itemIndex]).append(" ").append(Assets.getText(479)).toString(), 0, 230);
			sprites[25].drawFrame(graphics, 64, 24, 62, 0);
			buttonSprites[0].setColor(0);
			drawStringAt(new StringBuffer().append(Assets.getText(306)).append(" ").append(cellGrid2[cardIndex][itemIndex]).append(" ").append(Assets.getText(479)).toString(), 0, 120, 165, 3);
		}

		sprites[25].frameWidth(4);
		for (int i = 0; i < 6; ++i) {
			if (cardOwned[cardIndex][i] == 1 && frameCounter % 10 < 5) {
				sprites[25].frameWidth(33 + layoutW);
			}

			sprites[25].frameWidth(4);
		}

		drawStringAt(formatMoney(totalScore), 1, 120, 298, 17);
		buttonSprites[1].setColor(1);
		measureUtf8(wrapUtf8(Assets.getTextBytes(413 + currentLevel), 1, 150), 1, 120, 52, 3);
		int stage = lowestSetBit(readStageValue(currentLevel, itemIndex, 7, itemIndex != 6));
		int iconId = cardOwned[cardIndex][itemIndex] == 0 ? 248 : cardRows[stage][0];
		int textId = cardRows[stage][4];
		buttonSprites[0].setColor(0);
		// The line spacing is changed only for the wrapped description and then set back to 7 for
		// the text that follows.
		buttonSprites[0].metrics[1] = 2;
		drawImageAt(iconId, 0, 85, 71, 20);
		drawStringAt(wrapText(Assets.getText(textId), 0, 150), 0, 85, 81, 20);
		buttonSprites[0].metrics[1] = 7;
		if (hasHints) {
			bonusCount2 = readStageValue(currentLevel, itemIndex, 2, true);
		}

		int rowY = 150;
		if (cardOwned[cardIndex][itemIndex] != 0) {
			for (int i = 0; i < 2; ++i) {
				graphics.setColor(10158195);
				graphics.fillRect(5, rowY - 7, 230, 16);
				drawCenteredText(labels[i], 15, rowY, 195, 15, 0, 1);
				if (bestRecords[cardIndex][selection[currentIndex]][i] == 1) {
					sprites[40].drawFrame(graphics, 0, 222, rowY + 6, 0);
				} else {
					sprites[40].drawFrame(graphics, 1, 222, rowY + 6, 0);
				}

				rowY += 20;
			}
		}

		if (cardOwned[cardIndex][itemIndex] == 0 || screenId == 35) {
			new StringBuffer().append(Assets.getText(306)).append(findLevelForScore(cellGrid2[cardIndex][itemIndex]));
			buttonSprites[0].setColor(0);
			buttonSprites[0].setColor(0);
		}

		buttonSprites[1].setColor(0);
		drawImageAt(iconTable[bonusCount2][1], 1, 120, 126, 17);
		// Six items, 0 to 5; each arrow is hidden at its end of the list.
		if (selection[currentIndex] != 5) {
			drawIcon(true, 195, 121, true, 1);
		}

		if (selection[currentIndex] != 0) {
			drawIcon(false, 45, 121, true, 1);
		}

		int starX = 100;
		// A lower rating fills more stars: 0 fills three, 1 fills two and 2 fills one; -1 means no
		// rating, so all three stars are empty.
		if (cardRows2[cardIndex][itemIndex] != -1) {
			byte rating = cardRows2[cardIndex][itemIndex];

			for (int star = 0; star < 3; ++star) {
				if (rating == 0) {
					sprites[40].drawFrame(graphics, 0, starX, 120, 0);
				} else if (rating == 1 && star < 2) {
					sprites[40].drawFrame(graphics, 0, starX, 120, 0);
				} else if (rating == 2 && star < 1) {
					sprites[40].drawFrame(graphics, 0, starX, 120, 0);
				} else {
					sprites[40].drawFrame(graphics, 1, starX, 120, 0);
				}

				starX += 22;
			}
		} else {
			for (int star = 0; star < 3; ++star) {
				sprites[40].drawFrame(graphics, 1, starX, 120, 0);
				starX += 22;
			}
		}

		if (cardOwned[playerState[1]][selection[currentIndex]] == 0) {
			drawLabels(Assets.getText(2), (String) null, 0);
		} else {
			drawLabels(Assets.getText(2), Assets.getText(1), 0);
		}

		dirtyFlag = true;
		loadLevelLabels();
		if (handleKeyInput(currentIndex, 6, 13, 14, false)) {
			// Only owned cards can be started; from state 37 the choice goes to enterOption,
			// otherwise to navigate.
			if (cardOwned[currentLevel][selection[currentIndex]] != 0) {
				pendingRewards = selection[currentIndex];
				setBonusLevel(selection[currentIndex]);
				playerState[2] = (byte)pendingRewards;
				if (currentState == 37) {
					currentNode = 3;
					enterOption(0);
				} else {
					if (ammoEmpty && assetsLoaded) {
						ammoEmpty = false;
					}

					navigate(0, true);
				}

				// Runs after navigation with the card index stored in pendingRewards.
				setCellIndex(currentLevel, pendingRewards, autoPick);
			}
		}

		if (keyStates[19] < 0) {
			goBack();
		}
	}

}
