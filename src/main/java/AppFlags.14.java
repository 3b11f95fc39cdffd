import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlags extends Canvas implements Runnable
{
    private static int currentMenu[];

    private static int menuTextIds[] = { 171, 172, 178, 182, 196, 174, 176, 177 };

    private static int menuTextIdsResume[] = { 179, 172, 178, 182, 196, 174, 176, 177 };

    private static int shortMenuTextIds[] = { 171, 172, 178, 196, 174, 176, 177 };

    private static int shortMenuTextIdsResume[] = { 179, 172, 178, 196, 174, 176, 177 };

    private static int menuValues[];

    private static int lookupTable[][];

    static final int cardRows[][];

    private static int frameTables[][][];

    static final int iconTable[][];

    static final int slotTable[][];

    static final int sharedConstant;

    static Graphics graphics;

    private static long lastFrameTime;
    
    static byte keyStates[];
    
    static int frameCounter;
    
    static int frameDelta;
    
    private static long elapsedTime;
    
    private static long startTime;
    
    private static int currentState;
    
    private static int menuOffset;
    
    static boolean needsRedraw;
    
    private static boolean busy;//忙碌  
    
    private static boolean cardFlipped;
    
    private static int timeStep;
    
    private static int levelIndex;
    
    private static int layoutW;
    
    private static int introProgress;
    
    private static Image spriteSheet;
    
    private static Sprite hud;
    
    private static Sprite animations[];
    
    private static boolean dirtyFlags[];
    
    private static int currentIndex;
    
    static int gameMode;//游戏模式  
    
    static boolean soundOn;
    
    private static boolean fadeActive;
    
    static byte statusCode;
    
    private static byte pendingJingle;
    
    static boolean paused2;
    
    private static String statusText;
    
    private static byte byteRows[][];
    
    static boolean autoSave;
    
    private static boolean musicEnabled;
    
    private static int cursorY2;
    
    private static byte cardRows2[][];
    
    private static byte records[][][];
    
    private static int scores[][];
    
    private static int totalScore;
    
    static int baseSpeed;
    
    private static int attackPower;
    
    private static int defensePower;
    
    static int hudHeight;
    
    static Sprite sprites[];
    
    static Sprite buttonSprites[];
    
    private static int slowMotionTimer;
    
    private static boolean isConfirming;
    
    static int camY;
    
    private static int cameraY;
    
    static int cameraOffset2;
    
    static int tiltTimer;
    
    private static int currentLevel;
    
    private static int horizonShift2;
    
    private static int offsetXTable[];
    
    private static int offsetYTable[];
    
    private static int offsetZTable[];
    
    static PlayerState player;
    
    static int currentLevel2;
    
    static int raceTime;
    
    private static int nextSpawnTimer;
    
    static int checkpointCount;
    
    private static int lastKey;
    
    static int comboCount;
    
    private static byte bonusUnlocked;
    
    private static char keyboardChars[][];
    
    private static int selectedKeyRow;
    
    private static int selectedKeyCol;
    
    private static int blinkTimer2;
    
    private static String messageText2;
    
    private static int cueTimer;
    
    private static byte cardLocked[][];

    private static byte cardOwned[][];
    
    private static int cachedRows[][];
    
    private static int pageIndex;
    
    private static int comboCount2;
    
    private static boolean autoPick;
    
    private static void drawSelectionPage(){
    	if (cachedRows == null){
    		goToNextScreen();
    		return;
    	}
    	// An empty page is skipped without drawing this frame, and page 4 is the last one.
    	// Resetting comboCount2 makes the next page start at its first entry.
    	if (cachedRows[pageIndex] == null){
    		if (pageIndex == 4){
    			goToNextScreen();
    			return;
    		}
	    	pageIndex++;
	    	comboCount2 = 0;
	    	return;
    	}
    	
    	// The jingle waits until channel 0 is idle. The flag is cleared only once the jingle
    	// actually plays.
    	if (pendingJingle == 1 && !Assets.isPlaying(0) && autoSave){
    		Assets.play(19, 0, 1);
			pendingJingle = 0;
    	}
    	
    	String orgStr = null;
    	String nameStr = null;
    	String numStr = null;
    	int textHO = 0;
    	int textHY = 0;
    	int textHT = 0;
    	int imgIndex = 0;
    	int imgFrame = 0;
    	int imgX = 0;
    	int imgY = 0;
    	int shown = 0;
    	int entryCount = 0;
    	// The walk stops at the array end or at the first -1. Only the entry equal to comboCount2
    	// is drawn, but entryCount counts every entry before the -1 so the right arrow knows
    	// whether more follow.
    	for (int entry = 0; entry < cachedRows[pageIndex].length && cachedRows[pageIndex][entry] != -1; entry++) {
    		if (entry >= comboCount2 && entry < comboCount2 + 1){
    			// each entry packs an upper index, a middle byte index and a low byte value
    			int cIdx = cachedRows[pageIndex][entry] >> 16;
    			// Each entry packs three fields: bits 16 and up, bits 8 to 15 and bits 0 to 7. For
    			// example, 0x030205 gives cIdx 3, rIdx 2 and cost 5, and page 1 shows the cost as
    			// "6".
    			int rIdx = (cachedRows[pageIndex][entry] >> 8) & 0xFF;
    			int cost = cachedRows[pageIndex][entry] & 0xFF;
    			if (pageIndex == 0){
    				orgStr = Assets.getText(iconTable[rIdx][1]);
    				imgIndex = rIdx;
    				imgFrame = 0;
				
    				textHO = 120;
    				textHY = 105;
    				textHT = Graphics.HCENTER | Graphics.TOP;
    				imgX = 0;
    				imgY = 142;
    			}else if (pageIndex == 1){
    				orgStr = Assets.getText(iconTable[cIdx][1]);
    				nameStr = Assets.getText(cardRows[rIdx][0]);
    				numStr = Assets.getText(412) + " " + (cost + 1);
    				
    				textHO = 120;
    				// Only one entry is drawn per call, so shown is still 0 here. That gives
    				// textHY 117 and imgY 124.
    				textHY = 117 + shown * 102;
    				textHT = Graphics.HCENTER | Graphics.VCENTER;
    				imgIndex = 25;
    				imgFrame = cardRows[rIdx][1];
    				imgX = 115;
    				imgY = textHY + 7;
    			}else if (pageIndex == 2){
    				orgStr = Assets.getText(slotTable[rIdx][3]);
    				
    				textHO = 120;
    				textHY = 105;
    				textHT = Graphics.HCENTER | Graphics.TOP;
    				imgIndex = slotTable[rIdx][2];
    				imgFrame = 0;
    				imgX = 120;
    				imgY = 280;
    			}
    			
    			buttonSprites[1].setPalette(0);
    			drawBox(5, 80, 230, 198, 0, 0, 0, 0, 0x88EEFF, 0x77BB, 0x88EEFF);
    			
    			graphics.setColor(0x99DD);
    			clipAndDraw(0, 290, 240, 12);
    			graphics.setColor(0x77BB);
    			clipAndDraw(0, 302, 240, 18);
    			
    			String rightLabel = Assets.getText(1);
    			drawLabels(null, rightLabel, 0);
    			
    			buttonSprites[1].setPalette(0);
    			drawStringAt(Assets.getText(307), 1, 120, 90, Graphics.HCENTER | Graphics.TOP);
    			hud.drawFrame(graphics, 6, 120, 290, 0);
    			drawStringAt(formatMoney(totalScore), 1, 120, 298, Graphics.HCENTER | Graphics.TOP);
    			
    			measureString(wrapText(orgStr, 1, 259), 1, textHO, textHY, textHT );
    			if (nameStr != null) {
    	            measureString(wrapText(nameStr, 1, 259), 1, textHO, textHY + 81, textHT );
    	        }
    			if (numStr != null) {
    	            measureString(wrapText(numStr, 1, 259), 1, textHO, textHY + 81 + 15, textHT );
    	        }
    			
    			fillRect(0, 0, 240, 320);
    			
    			if(pageIndex == 0){
    				fillRect(7, 80, 226, 196);
    				
    				animations[mapStageIndex(imgIndex)].setPalette(0);
        			int aw = animations[mapStageIndex(imgIndex)].getFrameWidth(0);//尺寸获取
        			animations[mapStageIndex(imgIndex)].drawFrame(graphics, 0, 120 - (aw >> 1), imgY - 12, 0);
    			}else  if(pageIndex == 2){
    				fillRect(0, 0, 240, 312);
    				sprites[imgIndex].drawFrame(graphics, imgFrame, imgX, imgY - 93, 0);
    			}else{
	    			fillRect(0, 0, 240, 312);
					sprites[imgIndex].drawFrame(graphics, imgFrame, imgX, imgY, 0);
    			}
				
				fillRect(0, 0, 240, 320);
				
				shown++;
    		}
			entryCount++;
		}
    	// Arrows show only when earlier or later entries exist. For example, with 3 entries and
    	// comboCount2 at 2, only the left arrow is drawn.
    	if (comboCount2 > 0){
    		sprites[39].drawFrame(graphics, 0, 22, 160, 1);
    	}
    	if (comboCount2 + 1 < entryCount) {
            sprites[39].drawFrame(graphics, 0, 218, 160, 0);
        }
    	// cueTimer is set to 8 on confirm, and the page advances when it reads 1. Progress is
    	// saved after every advance.
    	if (cueTimer == 1) {
            if (pageIndex == 4){
            	goToNextScreen();
            }else{
            	pageIndex++;
    	    	comboCount2 = 0;
            }
            saveState();
        }
    	if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
    		if (Assets.isPlaying(0) && Assets.currentTrack > 7) {
                Assets.stop(0);
            }
            if (!Assets.isPlaying(0) && autoSave) {
                Assets.play(8, 0, 1);
            }
            cueTimer = 8;
        }
    	// Returning here means left and right are never both handled in one frame.
    	if (keyStates[13] < 0 || keyStates[5] < 0) {
            if (comboCount2 > 0){
            	if (!Assets.isPlaying(0) && autoSave) {
                    Assets.play(20, 0, 1);
                }
            	comboCount2--;
            }
            
            return;
        }
    	if (keyStates[14] < 0 || keyStates[7] < 0) {

            if (comboCount2 + 1 < entryCount){
            	if (!Assets.isPlaying(0) && autoSave) {
                    Assets.play(20, 0, 1);
                }
            	comboCount2++;
            }
        }
    }
    
    private static void drawBox(final int panX, final int panY, final int panW, final int panH, final int bx, final int by, final int bw, final int bh, final int outerC, final int innerC, final int borderC) {
        graphics.setColor(outerC);//填充
        graphics.fillRect(panX, panY, panW, panH);
        graphics.setColor(innerC);
        // The inner fill is inset 2 px, which leaves a 2 px frame in outerC. The rounded border is
        // drawn only for a positive size.
        graphics.fillRect(panX + 2, panY + 2, panW - 4, panH - 4);
        graphics.setColor(borderC);
        if (bw > 0 && bh > 0) {
            graphics.drawRoundRect(bx, by, bw, bh, 6, 6);
        }
    }
    
    private static void updateFrame() {
        // paused2 becomes true once the player has passed more checkpoints than checkpointCount.
        // Race time only accumulates before that, and only while viewIndex is not -1.
        if (!(paused2 = (player.checkpointsPassed > checkpointCount))) {
            if (player.viewIndex != -1) {
                raceTime += frameDelta;
            }
        }

        if (nextSpawnTimer >= 0) {
            nextSpawnTimer -= timeStep;
        }

        if (slowMotionTimer > 0) {
            // While slow motion runs and the race is not finished, timeStep is cut to a third, so
            // every update later in this frame uses the smaller step. For example, 30 becomes 10.
            if ((slowMotionTimer -= timeStep) > 0 && !paused2) {
                timeStep /= 3;
                isConfirming = true;
            } else {
                slowMotionTimer = 0;
                needsRedraw = true;
                isConfirming = false;
            }
        }

        if (cameraOffset2 > 0) {
            // Multiplication binds before the shift. The offset decays by 200 for every 4096 units
            // of timeStep and is clamped at 0.
            cameraOffset2 -= 200 * timeStep >> 12;
            if (cameraOffset2 < 0) {
                cameraOffset2 = 0;
            }
        }

        updateGame(timeStep);
        updateScroll(timeStep);
        initRandomPairs();
        
        // At the finish all three values snap to baseSpeed with no smoothing.
        if(paused2){
            attackPower = baseSpeed;
            defensePower = baseSpeed;
            hudHeight = baseSpeed;
        } else if (!isConfirming && PlayerState.catchUpTime <= 0) {
            // On the first frame after a speed change only attackPower moves. defensePower catches
            // up on the next frame, so it trails by one frame.
            if (attackPower != baseSpeed) {
                attackPower = baseSpeed;
            } else {
                defensePower = attackPower;
            }

            hudHeight = attackPower;
        } else {
            attackPower = baseSpeed;
            int speedDiff;
            if (isConfirming) {
                if ((speedDiff = attackPower - defensePower) > 0) {
                    // defensePower closes the gap in proportion to timeStep over the slow-motion
                    // time left, so it reaches attackPower as slow motion ends. For example, a gap
                    // of 300, a step of 10 and 100 left adds 30. isConfirming is only set true in
                    // the same step that leaves slowMotionTimer positive.
                    defensePower += timeStep * speedDiff / slowMotionTimer;
                }

                if (defensePower > attackPower) {
                    defensePower = attackPower;
                }
            } else {
                defensePower = attackPower;
            }

            if (PlayerState.catchUpTime <= 0) {
                hudHeight = attackPower;
            } else {
                if ((speedDiff = hudHeight - attackPower) > 0) {
                    // This is 12-bit fixed point. For example, a gap of 100 over a catchUpTime of
                    // 400 gives a step of 1024, and a timeStep of 40 then lowers hudHeight by
                    // 1024*40>>12 = 10.
                    int step = (speedDiff << 12) / PlayerState.catchUpTime;
                    hudHeight -= step * timeStep >> 12;
                }

                if (hudHeight < attackPower) {
                    hudHeight = attackPower;
                }
            }
        }

        renderTrack();
        paintFrame();


        if (tiltTimer > 0) {
            // The tilt countdown never goes below 0.
            if ((tiltTimer -= timeStep) < 0) {
                tiltTimer = 0;
            }

            int target;
            cameraY = (target = offsetXTable[player.viewIndex]) + (cameraY - target) * tiltTimer / 0;
            camY = (target = offsetYTable[player.viewIndex]) + (camY - target) * tiltTimer / 0;
            horizonShift2 = (target = offsetZTable[player.viewIndex]) + (horizonShift2 - target) * tiltTimer / 0;
        }

      // fadeActive is set only in mode 1 on level 0.
      if (paused2) {
          fadeActive = false;
          if (gameMode == 1) {
              fadeActive = (currentLevel2 == 0);
          }

          clearView();
          if (fadeActive) {
              comboCount = 37;
          }
      }
      
       // A redraw request lasts exactly one frame.
       needsRedraw = false;
    }
    
    private static void drawInfoPanel(final int textId, final boolean option) {
        graphics.setColor(0x0996C5);
        drawBox(PopupLayout.boxX, PopupLayout.boxY, PopupLayout.boxWidth, PopupLayout.boxHeight, 0, 0, 0, 0, 0x88EEFF, 0x77BB, 0x88EEFF);
        graphics.setColor(0xCCFF);
        buttonSprites[0].textOffset = 0;
        drawUtf8(measureUtf8(Assets.getTextBytes(textId), 0, PopupLayout.textWidth), 0, 120, 160, 3);
        drawUtf8(measureUtf8(Assets.getTextBytes(150), 0, PopupLayout.textWidth + 30), 0, 120, PopupLayout.footerY + 5, 3);
    }
    
    private static void goToNextScreen(){
    	if (lastKey == -2 || lastKey == -1){
    		if (cursorY2 >= 100){
        		lastKey = 1;
        		cursorY2 = 100;
    		}else if (lastKey == -1){
    			int k = 0;
    	        int m = 0;
    			for (int i = 0; i < cardOwned.length; i++) {
    				// m counts rows that start with 2. k counts cells up to the first 0 or 1 in
    				// each row. The scan continues only while every row so far either starts with
    				// 2 or has no 0 or 1 at all.
    				if (cardOwned[i][0] == 2){
    					m++;
    				}
    	            for (int j = 0; j < cardOwned[i].length; j++) {
    	                if (cardOwned[i][j] == 0 || cardOwned[i][j] == 1) {
    	                    break;
    	                }

    	                k++;
    	            }

    	            if (m == i + 1 || k == (i + 1) * cardOwned[i].length) {
    	                continue;
    	            }
    	            
    	            break;
    	        }
    			
    			if (fadeActive) {
    		        // This compares against rows times the width of row 0, so all rows must be the
    		        // same length. lastKey becomes 0 only when no cell anywhere is 0 or 1.
    		        if (k == cardOwned.length * cardOwned[0].length) {
    		        	lastKey = 0;
    		        }
    		    }
    		}
    	}
    	
    	// The bonus screen opens at most once. bonusUnlocked blocks a repeat, and the return skips
    	// loading the stage.
    	if (sumCellCosts() >= 210 && bonusUnlocked < 0x01){
    		// Only tracks numbered above 7 are stopped. Lower tracks keep playing across the
    		// screen change.
    		if (Assets.isPlaying(0) && Assets.currentTrack > 7) {
                Assets.stop(0);
            }
    		setScreen(40);
    		bonusUnlocked = 0x01;
    		lastKey = 2;
    		return;
    	}
    	
    	if (autoPick){
    		loadStage(currentLevel, 4, true);
    		if (Assets.isPlaying(0) && Assets.currentTrack > 7) {
                Assets.stop(0);
            }
    		setScreen(44);
    		return;
    	}
    	
    	loadStage(currentLevel, 4, true);
    	if (Assets.isPlaying(0) && Assets.currentTrack > 7) {
            Assets.stop(0);
        }
    	setScreen(44);
    }
    
    private static void drawIntro() {
        if (cardFlipped) {
            graphics.setColor(0x6DA3);
            graphics.fillRect(0, 0, 240, 320);
            drawHeader(Assets.getText(297), null, Assets.getText(0), false);

            Sprite.drawBorder(graphics, 0, 0, 240, 320);
            buttonSprites[0].setPalette(0);
            drawUtf8(measureUtf8(Assets.getTextBytes(428), 0, 230), 0, 120, 160, 3);
            
            // Showing this screen marks every cell of cardLocked as 2.
            for (int row = 0; row < cardLocked.length; row++) {
                for (int col = 0; col < cardLocked[row].length; col++) {
                    cardLocked[row][col] = 0x2;
                }
            }
        }

        if (cueTimer == 1) {
            setScreen(22);
        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
        	// The confirm sound plays only when channel 0 is idle.
        	if (autoSave && !Assets.isPlaying(0)) {
                Assets.stop(0);
                Assets.play(8, 0, 1);
            }
            cueTimer = 5;
        }
    }
    
    private static int mapStageIndex(int index){
    	//{0, 1, 2, 3, 4, 5, 5}
    	switch (index){
        case 0 : 
        	return 0;
        case 1 : 
        	return 1;
        case 2 : 
        	return 2;
        case 3 : 
        	return 3;
        case 4 : 
        	return 4;
        case 5 : 
        	return 5;
        // Index 6 shares animation 5. All other indices map to themselves.
        case 6 : 
        	return 5;
        default:
        	return index;
        }
    }
    
    private static void drawOverlays() {
		if (cardFlipped || busy || needsRedraw){
			drawHeader(null, Assets.getText(2), Assets.getText(0), false);
			graphics.setClip(0, 0, 240, 320);
			buttonSprites[1].setPalette(0);
			drawUtf8(measureUtf8(Assets.getTextBytes(445), 1, 230), 1, 120, 160, 3);
		}

		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			setScreen(6);
		}
        if (keyStates[19] < 0) {
            if (musicEnabled) {
                Assets.play(0, 0, 1);
            }
        	setScreen(18);
        }
        
	}
    
    private static int sumCellCosts() {
        int total = 0;
        for (int col = 0; true; col++) {
        	if (!(col < cardRows2.length)) {
        		break;
        	}
        	int temp = 0;
        	label0 : {
	        	int max = col;
		        for (int rIdx = 0; true; rIdx++) {
		        	if (!(rIdx < cardRows2[max].length)) {
		        		break label0;
		        	}
		        	label1 : {
			        	int temp2 = rIdx;
			        	int temp3 = max;
			        	int cost = 0;
			            if (cardRows2[temp3][temp2] >= 0) {
			                // A cell value of 0 scores 3 and a value of 3 scores 0, while negative
			                // cells add nothing. Each of the two record flags equal to 1 adds 1,
			                // so a value 1 cell with both flags scores 4. records must match the
			                // shape of cardRows2 and hold at least two flags per cell.
			                cost = 0 + (3 - cardRows2[temp3][temp2]);
			            }
			            if (records[temp3][temp2][0] == 1) {
			            	cost += 1;
			            }
			            if (records[temp3][temp2][1] == 1) {
			            	cost += 1;
			            }
			            temp += cost;
		        	}
		        }
	        }
	        total += temp;
        }
        
        return total;
    }
    
    private static void drawTitleBar(final int textId, final boolean withTitle) {
        if (withTitle) {
            drawBox(1, 1, 238, 27, 0, 0, 0, 0, 0x88EEFF, 0x77BB, 0x88EEFF);
            buttonSprites[1].setPalette(0);
            drawImageAt(textId, 1, 120, 15, 3);
        }
        graphics.setColor(0xbbff);
        clipAndDraw(0, 290, 240, 12);
        graphics.setColor(0x8ecf);
        clipAndDraw(0, 302, 240, 18);
        graphics.setColor(0x9edf);
        clipAndDraw(0, 310, 240, 30);

        hud.drawFrame(graphics, 6, 120, 290, 0);
    }
    
    private static void updateNameEntry() {
    	if (cardFlipped) {
            selectedKeyRow = -1;
            selectedKeyCol = -1;
            blinkTimer2 = 0;
            // If a name is already set, the screen is left at once instead of asking again. State
            // 18 enters option 0, and any other state goes back.
            if (messageText2 != null && messageText2.length() > 0) {
            	if (currentState == 18){
            		enterOption(0);
            		return;
            	}
                goBack();
                return;
            }
            messageText2 = new String();
            drawMenu(false);
            if (messageText2.length() > 0) {
                sprites[25].drawFrame(graphics, 81, 120, 0, 0);
            }
            buttonSprites[1].setPalette(0);
            measureString(wrapText(Assets.getText(193), 1, 230), 1, 120, 68, Graphics.HCENTER | Graphics.VCENTER);
            sprites[25].drawFrame(graphics, 80, 120, 105, 0);
            buttonSprites[1].setPalette(0);
            measureString(wrapText(Assets.getText(368), 1, 230), 1, 120, 180, Graphics.HCENTER | Graphics.TOP);
        }
        if (messageText2.length() > 0) {
            buttonSprites[1].measureText(messageText2, 0, messageText2.length());
            buttonSprites[1].setPalette(0);
            // Subtraction binds before the shift, so the name is centred. For example, a width of
            // 60 gives x 90.
            int textX = 240 - Sprite.textWidth >> 1;
            String shortened = messageText2.substring(0, messageText2.length() - 1);
            if (blinkTimer2 > 0 && frameCounter % 10 < 5) {
                if (shortened.length() > 0) {
                    drawStringAt(shortened, 1, textX, 105, Graphics.LEFT | Graphics.TOP);
                }
            } else {
            	drawStringAt(messageText2, 1, textX, 105, Graphics.LEFT | Graphics.TOP);
            }
        }
        String leftLabel = Assets.getText(2);
        String rightLabel = null;
        if (messageText2.length() > 0) {
            rightLabel = Assets.getText(1);
        }
        
        drawLabels(leftLabel, rightLabel, 0);

        if (blinkTimer2 > 0) {
            blinkTimer2--;
        }
        if (keyStates[18] < 0 && messageText2.length() > 0) {
            // A failed save is ignored, and the option is entered anyway.
            try {
                saveState();
            } catch (Exception ignored) {
            }
            enterOption(0);
        }
        // number keys cycle through the characters of their group
        for (int i = 0; i < 9; i++) {
            if (keyStates[i + 2] < 0) {
            	// Pressing the same key again while its character still blinks replaces that
            	// character with the next one in the group, wrapping to the start. A different key
            	// begins a new character, but only while fewer than 8 are entered.
            	if (i == selectedKeyRow && blinkTimer2 > 0) {
                    selectedKeyCol = (selectedKeyCol+1) % keyboardChars[selectedKeyRow].length;
                    messageText2 = messageText2.substring(0, messageText2.length() - 1);
                } else if (messageText2.length() < 8) {
                    selectedKeyRow = i;
                    selectedKeyCol = 0;
                }
                if (messageText2.length() < 8) {
                    messageText2 = new StringBuffer().append(messageText2).append(keyboardChars[selectedKeyRow][selectedKeyCol]).toString();
                    // For 27 frames the last character stays open to cycling and blinks. It is
                    // hidden on 5 of every 10 frames.
                    blinkTimer2 = 27;
                }
                // Only the first pressed number key is handled each frame.
                break;
            }
        }
        
        // Deleting resets the blink, so the next key press starts a new character instead of
        // cycling.
        if (keyStates[13] < 0 && keyStates[5] >= 0 && messageText2.length() > 0) {
            messageText2 =  messageText2.substring(0, messageText2.length() - 1);
            blinkTimer2 = 0;
        }
        if (keyStates[19] < 0) {
            goBack();
            messageText2 = null;
        }
    }
}
