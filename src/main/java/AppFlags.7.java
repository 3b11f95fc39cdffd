import javax.microedition.lcdui.Canvas;

public final class AppFlags extends Canvas implements Runnable {
   static final int[][] cardRows;
   static byte[] keyStates;
   static boolean needsRedraw;
   static byte[] playerState;
   static int gameMode;
   private static int[] cardPositions;
   static boolean paused2;
   private static int carZ;
   static int baseSpeed;
   static int eventFlags;
   private static int moveRange;
   private static boolean isConfirming;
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
   static int horizon;
   private static int menuBaseX;
   private static int menuX;
   private static int hudY;
   private static int menuBaseY;
   private static int hudTop;
   private static int depthScaleX;
   private static int depthScaleY;
   private static int horizonShift2;
   static int mapWidth;
   static int[] angleX;
   static int[] angleY;
   static PlayerState player;
   static PlayerState chaserCar;
   static PlayerState aiCar;
   static PlayerState bossEntity;
   static PlayerState[] cursorEntities;
   static int currentLevel2;
   static int raceTime;
   static boolean crashed;
   private static int bonusTimer;
   static int checkpointCount;
   static boolean hasSaved;
   static boolean isDemo;
   private static int previousSpeed;
   private static int idleTimer;
   private static int comboTimer;
   private static int shakeTimer;
   private static int shakeDirection;

   /**
    * Advances one frame by timeStep. All cars move before any collision is checked, so collisions
    * see this frame's positions.
    */
   private static void updateGame(int timeStep) {
      hasSaved = false;
      // hasSaved is set only when the current segment curves and each of the next 8 segments
      // curves the same way. A straight or opposite turn ahead clears it.
      if (angleX[player.segment] != 0) {
         boolean isTurning = false;

         for (int lookAhead = 1; lookAhead <= 8; lookAhead++) {
            // The index wraps with mapWidth because the track loops.
            int futureTurn = angleX[(player.segment + lookAhead) % mapWidth];
            if (angleX[player.segment] * futureTurn <= 0) {
               isTurning = true;
               break;
            }
         }

         if (!isTurning) {
            hasSaved = true;
         }
      }

      if (baseSpeed < 4096) {
         PlayerState.saveData = true;
      }

      player.updatePlayer(timeStep);
      player.move(timeStep);
      // Modes 4 and 6 have no AI car. Mode 4 also has no chaser or boss.
      if (gameMode != 4 && gameMode != 6) {
         aiCar.updateAi(timeStep);
         aiCar.move(timeStep);
      }

      if (gameMode != 4) {
         chaserCar.updateChaser(timeStep);
         chaserCar.move(timeStep);
      }

      for (int i = 0; i < cursorEntities.length; i++) {
         cursorEntities[i].animate(timeStep);
      }

      player.checkCollisions();
      // While the player is crashing, no other collisions are resolved this frame.
      if (!player.crashing) {
         for (int i = 0; i < cursorEntities.length; i++) {
            if (cursorEntities[i].active) {
               cursorEntities[i].resolveCollision();
            }
         }

         if (gameMode != 4 && gameMode != 6 && aiCar.active) {
            aiCar.checkCollisions();
            aiCar.resolveCollision();
         }
      }

      if (gameMode != 4) {
         bossEntity.updateBoss(timeStep);
      }

      if (gameMode != 4) {
         if (!player.crashing && chaserCar.active) {
            chaserCar.checkCollisions();
            chaserCar.resolveCollision();
         }
      }

      if (!paused2) {
         if (gameMode == 1 && !isDemo) {
            if (!aiCar.active) {
               if (aiCar.spawnsLeft() > 0) {
                  currentLevel2 = 1;
               } else {
                  currentLevel2 = 0;
               }
            } else {
               currentLevel2 = 0;
               if (aiCar.distanceTo(player) > -100) {
                  currentLevel2++;
               }
            }
         } else if (gameMode == 4) {
            // Reads cardPositions[3 - currentLevel2]; for example, currentLevel2 = 3 reads
            // cardPositions[0], and the only value reached is 1, which reads cardPositions[2].
            if (currentLevel2 > 0 && raceTime * 60 >= cardPositions[3 - currentLevel2]) {
               currentLevel2--;
               if (moveRange != currentLevel2) {
                  needsRedraw = true;
               }

               if (currentLevel2 < 0) {
                  currentLevel2 = 0;
               }
            }
         } else {
            currentLevel2 = aiCar.racePosition;
            if (aiCar.active && aiCar.distanceTo(player) > -100) {
               currentLevel2++;
            }
         }
      }

      // moveRange keeps the last seen value, so flag 16 is raised once per change, not every
      // frame.
      if (moveRange != currentLevel2) {
         if (gameMode != 3 && gameMode != 4 && gameMode != 6) {
            eventFlags |= 16;
         }

         moveRange = currentLevel2;
      }

      horizon = 205 + (horizonShift2 >> 1);
      resetCounter = 0;
      // Smoothing step in 4096ths: each frame moves horizonShift by timeStep*5/4096 of the gap to
      // its target. For example, timeStep 100 closes about 12% of the gap. The clamp stops it from
      // overshooting.
      horizonShift += Math.min(Math.max(timeStep * 5, 0), 4096)
         * (player.horizonTarget - horizonShift) >> 12;
      playerSegment = player.segment;
      // The camera trails 740 + cameraOffset2 units behind the player in 1024-unit segments. A
      // negative result places it in the previous segment, wrapping to the last segment at 0.
      cameraLift = player.segmentOffset - (740 + cameraOffset2);
      if (cameraLift < 0) {
         // camera sits in the previous track segment
         cameraLift += 1024;
         if (--playerSegment < 0) {
            playerSegment += mapWidth;
         }

         cameraAngle2 = -(angleX[player.segment] * player.segmentOffset) >> 10;
         cameraPitch = player.baseHeight;
         // sineTable covers a full turn in 2048 steps, so 512 minus the angle gives the cosine, in
         // 4096ths.
         cameraPitch -= Trig.sineTable[512 - cameraAngle2 & 2047] << 10 >> 12;
         cameraPitch -= Trig.sineTable[512 - (cameraAngle2 + angleX[player.segment]) & 2047] * player.segmentOffset >> 12;
      } else {
         cameraAngle2 = angleX[player.segment] * (1024 - player.segmentOffset) >> 10;
         cameraPitch = player.baseHeight;
         cameraPitch -= Trig.sineTable[512 - cameraAngle2 & 2047] * player.segmentOffset >> 12;
      }

      cameraPitch = cameraPitch;
      cameraOffset += Math.min(Math.max(timeStep * 3, 0), 4096)
         * (angleY[playerSegment] - cameraOffset) >> 12;
      // The wrapped angle (0..2047) is scaled to 0..239; for example, 1024 gives 120.
      hudY = ((horizonX + (angleX[player.segment] * player.segmentOffset >> 10) << 7) / depthScaleY & 2047)
         * 240
         >> 11;
      int newMenuX = baseOffset + (angleY[player.segment] * player.segmentOffset >> 10);
      int tempCalc1 = (Trig.sineTable[512 - cameraOffset & 2047] << 13) / depthScaleX >> 12;
      int tempCalc2 = (Trig.sineTable[512 - cameraOffset & 2047] << 13) / depthScaleY >> 12;
      menuX = menuBaseX + (newMenuX << 2) / depthScaleX + tempCalc1 + horizonShift2;
      hudTop = menuBaseY + (newMenuX << 2) / depthScaleY + tempCalc2 + horizonShift2 + 75;
      if (!isConfirming && !crashed && shakeTimer > 0) {
         // screen shake
         int shakeStart = shakeTimer;
         int shakeProgress = (0 << 12) / 0;
         int shakeReduction = (shakeProgress * 0) >> 12;
         int shakeX = shakeReduction * shakeDirection;
         int shakeY = shakeReduction * shakeDirection;
         panView(shakeX, shakeY);
         shakeDirection = -shakeDirection;
         shakeTimer -= timeStep;
         if (shakeTimer <= 0) {
            panView(0, 0);
         }
      }

      if (gameMode == 1 && !isDemo) {
         byte targetSpeed = playerState[3];
         // The short-circuit means idleTimer grows only while the chaser is inactive.
         if (!chaserCar.active && (idleTimer += timeStep) >= 20480 && carZ >= 175) {
            PlayerState.playSpeedCue();
            idleTimer = 0;
         }

         // comboTimer grows only at carZ >= 250, faster with a higher playerState[3]. The cue is
         // suppressed in the last 20 segments of the final lap.
         if (carZ >= 250 && (comboTimer += timeStep * (targetSpeed + 1)) >= 40960
            && (player.lap < checkpointCount || player.segment <= mapWidth - 20)) {
            PlayerState.playTopSpeedCue();
            comboTimer = 0;
         }
      } else if (gameMode == 0 || gameMode == 3 || gameMode == 5 || gameMode == 2 || gameMode == 6) {
         // previousSpeed follows carZ down at once, so the cue plays once per upward crossing of
         // 175.
         if (previousSpeed > carZ) {
            previousSpeed = carZ;
         }

         if (carZ >= 175 && previousSpeed < 175 && (gameMode != 6 || raceTime >= 2000)) {
            PlayerState.playSpeedCue();
         }

         if (carZ >= 250) {
            if (comboTimer >= 20480) {
               if (player.lap < checkpointCount || player.segment <= mapWidth - 20) {
                  PlayerState.playTopSpeedCue();
                  comboTimer = 0;
               }
            } else {
               comboTimer += timeStep;
            }
         }

         if (carZ >= 250 && gameMode != 4) {
            if (chaserCar.active) {
               idleTimer = 0;
            } else if (idleTimer >= 40960) {
               PlayerState.playSpeedCue();
               idleTimer = 0;
            } else {
               idleTimer += timeStep;
            }
         }

         previousSpeed = carZ;
      }

      if (gameMode == 1 && !isDemo) {
         // Fires once, on the frame the player enters lap 2. The AI car spawns bonusTimer*1024
         // from the player at the player's speed.
         if (player.lap == 2 && player.lap != player.previousLap) {
            aiCar.active = true;
            aiCar.spawnNear(player, bonusTimer << 10);
            aiCar.mode = 2;
            aiCar.speed = player.speed;
         }

         // While spawns remain, the event repeats every 50 segments.
         if (!aiCar.active && aiCar.spawnsLeft() > 0 && player.segment % 50 == 0) {
            onEvent(15);
         }
      }

      if (gameMode == 2) {
         if (player.lap != player.previousLap) {
            eventFlags |= 32;
         }

         // Cleared every frame in mode 2.
         cardPositions[3] = 0;
      }
   }
}
