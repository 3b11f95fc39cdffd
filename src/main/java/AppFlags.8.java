import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppFlags extends Canvas implements Runnable {

    private static int[] bufferA;
    private static int[] colorsA = new int[] { 171, 172, 178, 182, 196, 174, 176, 177 };
    private static int[] colorsB = new int[] { 179, 172, 178, 182, 196, 174, 176, 177 };
    private static int[] colorsC = new int[] { 171, 172, 178, 196, 174, 176, 177 };
    private static int[] menuKeys;
    private static int[] dirKeys;
    static final int[][] cardRows;
    private static int[] colorMasks;
    static Graphics graphics;
    static byte[] keyStates;
    private static long startTime;
    static int gameMode;
    private static int[][] boostTable;
    static int camY;
    private static int cameraY;
    static int cameraOffset2;
    private static int cameraAngle2;
    private static int cameraOffset;
    private static int playerSegment;
    private static int cameraLift;
    private static int cameraPitch;
    private static int horizonShift;
    static int horizon;
    private static int[] lapFlags;
    private static Sprite hud2;
    private static int hudY;
    private static int hudTop;
    private static int horizonShift2;
    private static int colorC;
    private static int colorD;
    private static int fogStart;
    private static Image[] frameImages;
    private static int colorE;
    private static int colorF;
    static int roadWidth;
    private static int colorG;
    private static int colorH;
    static byte flagBits;
    private static short[] frameWidths;
    static int mapWidth;
    static int[] angleX;
    static int[] angleY;
    static byte[] segmentFlags;
    private static byte[] partCounts;
    private static short[][][] animData;
    private static int[] lengthDeltas;
    private static int[][] laneColorIndex;
    private static byte[] mapBytes;
    static int[] ids;
    static byte[] shapeKinds;
    static short[] hitBoxes;
    static short[] angleTable;
    static byte[] cellFlags;
    private static int[] hpValues;
    static int[] projX;
    static int[] damageValues;
    static int[] projWorldY;
    static int[] cooldowns;
    static int[] costValues;
    static int[] levelValues2;
    private static int[] posXs;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] attackTimers;
    private static PlayerState[][] fxSlotsA;
    private static short[] bucketCounts;
    private static PlayerState[][] bucketEntries;
    private static int clipHeight;
    private static int[] projScreenX;
    private static int[] frameIndexes;
    private static int[] projScreenHeight;
    private static int buildingGap;
    private static int buildingShade;
    private static int buildingSideShade;
    private static int buildingSideLight;
    private static int[] palette;
    private static short[] paletteA;
    private static short[] paletteB;
    private static int tunnelColorEven;
    private static int tunnelColorOdd;
    private static int tunnelEntryColor;
    private static int tunnelWallWidth;
    private static int tunnelTopScale;
    private static int tunnelHeight;
    private static int stripeColorEven;
    private static int stripeColorOdd;
    static PlayerState player;
    static PlayerState chaserCar;
    static PlayerState aiCar;
    static PlayerState bossEntity;
    static PlayerState[] cursorEntities;
    static boolean crashed;
    private static int bonusCount2;
    private static int[][] gridCells;
    private static int bonusCount3;
    static int animFlags;
    static boolean isDemo;
    private static int cameraShiftX;
    private static int cameraShiftY;
    private static int altColorIndex;
    private static int[] mountainPoints;
    private static int[][] mountainSets;
    private static boolean flagBool;

    /**
     * Draws one frame of the track. It projects six road bands ahead of the camera, paints them
     * near to far while shrinking a clip window, fills the backdrop and ground above them, and
     * then draws tunnels, roadside shapes, buildings, signs and entities far to near, each inside
     * its band's window.
     */
    private static void renderTrack() {
        int endX = 0;
        int endDepth = 0;
        int endY = 0;
        // Angles index sineTable masked with 0x7ff, so a full turn is 2048 steps. Reading at 512 -
        // a, a quarter turn back, gives the cosine paired with sineTable[a].
        int segment = playerSegment;
        int yaw = cameraAngle2;
        int pitch = angleY[segment] - cameraOffset;
        int worldX = -cameraPitch;
        int worldDepth = -cameraLift;
        int worldY0 = -cameraY;
        // Moves the view origin along the player's own segment by segmentPos, scaled by the
        // segment's pitch cosine with 12 fractional bits.
        int lookahead = player.segmentPos * Assets.sineTable[512 - (angleY[player.segment] - cameraOffset) & 0x7ff] >> 12;
        // When the camera segment differs from the player's, one more segment's worth is added.
        // (cos << 10) >> 12 is a 1024-unit step times the cosine.
        if (player.segment != playerSegment) {
            lookahead += Assets.sineTable[512 - (angleY[playerSegment] - cameraOffset) & 0x7ff] << 10 >> 12;
        }
        int worldY = worldY0 - (lookahead + horizonShift);
        int fullRoadWidth = roadWidth << 1;
        int stepDepth = 0;

        // project the road bands ahead of the camera
        int slot;
        // Each slot stores the start point of one band plus its direction, so later passes can
        // reproject points inside it. Each step moves a quarter of the unit direction vector, and
        // the segment advances once per band.
        for (slot = 0; slot < 6; slot++) {
            // Per-band entity counts are zeroed here, before anything below registers or reads
            // them for this frame.
            attackTimers[slot] = 0;
            bucketCounts[slot] = 0;
            int stepX = -Assets.sineTable[512 - yaw & 0x7ff];
            stepDepth = Assets.sineTable[yaw & 0x7ff] * Assets.sineTable[pitch & 0x7ff] >> 12;
            short stepY = Assets.sineTable[512 - pitch & 0x7ff];
            hpValues[slot] = segment;
            projX[slot] = worldX;
            damageValues[slot] = worldDepth;
            projWorldY[slot] = worldY;
            cooldowns[slot] = stepX;
            costValues[slot] = stepDepth;
            levelValues2[slot] = stepY;
            int nearX = worldX - roadWidth;
            int nearDepth = worldDepth;
            int nearY = worldY;
            worldX += stepX >> 2;
            worldDepth += stepDepth >> 2;
            worldY += stepY >> 2;
            endX = worldX - roadWidth;
            endDepth = worldDepth;
            endY = worldY;
            // A zero width and scale mark the band as not projected. The road, tunnel and shape
            // code all test for this before using the slot.
            projScreenHeight[slot] = 0;
            posXs[slot] = 0;
            // Depth 500 is the near plane. A band whose far end is still in front of it is skipped
            // entirely.
            if (endDepth >= 500) {
                // clip the band against the near plane
                if (nearDepth < 500) {
                    nearX = (endX - nearX) * (500 - nearDepth) / (endDepth - nearDepth) + nearX;
                    nearY = (endY - nearY) * (500 - nearDepth) / (endDepth - nearDepth) + nearY;
                    nearDepth = 500;
                }
                // Perspective factor camY / depth, with 12 fractional bits. Screen x is centred on
                // 120, half the 240-pixel width.
                int scale = (camY << 12) / nearDepth;
                int screenY = horizon - ((nearY - 240) * scale >> 12);
                int screenX = 120 + (nearX * scale >> 12);
                int screenWidth = fullRoadWidth * scale >> 12;
                // Rounds up to an even row, because road images are drawn every second line. For
                // example 37 becomes 38 and 38 stays 38.
                int evenY = screenY + 1 & ~1;
                // 22 pixels is the narrowest road image, so a thinner band is widened about its
                // centre. Width 10 becomes 22 and x moves left by 6.
                if (screenWidth < 22) {
                    screenX += screenWidth - 22 >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 608) {
                    int excess = screenWidth - 608;
                    screenX += (excess >> 1) + excess * cameraPitch / (roadWidth << 1);
                    screenWidth = 608;
                }
                projScreenX[slot] = screenX;
                frameIndexes[slot] = evenY;
                projScreenHeight[slot] = screenWidth;
                posXs[slot] = scale;
            }
            segment++;
            // The track is a closed loop of mapWidth segments.
            if (segment >= mapWidth) {
                segment = 0;
            }
            yaw += angleX[segment];
            pitch = angleY[segment] - cameraOffset;
        }

        // After the loop slot is 6, so every per-band array needs at least seven entries. This
        // slot holds the far edge of band 5.
        projScreenHeight[slot] = 0;
        posXs[slot] = 0;
        // A stepDepth of 0 or less means the last step does not point away from the camera. In
        // that case the far edge stays unprojected.
        if (endDepth >= 500 && stepDepth > 0) {
            int scale = (camY << 12) / endDepth;
            int screenY = horizon - ((endY - 240) * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int screenWidth = fullRoadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            projX[slot] = worldX;
            damageValues[slot] = worldDepth;
            projWorldY[slot] = worldY;
            if (screenWidth < 22) {
                screenX += screenWidth - 22 >> 1;
                screenWidth = 22;
            }
            projScreenX[slot] = screenX;
            frameIndexes[slot] = evenY;
            projScreenHeight[slot] = screenWidth;
            posXs[slot] = scale;
        }
        fillRect(0, 0, 240, 320);
        if (isDemo) {
            graphics.setColor(colorMasks[0]);
        } else if (flagBool) {
            graphics.setColor(colorMasks[altColorIndex]);
        } else {
            graphics.setColor(colorMasks[bonusCount2]);
        }
        // The sky colour comes from colorMasks: index 0 in demo, altColorIndex when flagBool is
        // set, otherwise bonusCount2.
        Sprite.fillRect(graphics, 0, 0, 240, 320);
        fillRect(0, 0, 240, 320);

        int prevLeftTrim = 0;
        int prevRightTrim = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        boolean edgeStarted = false;
        boolean leftEdge = false;
        boolean rightEdge = false;
        int roadSegment = playerSegment;
        // clipHeight is the lowest row still free. Each drawn band lowers it, so farther bands
        // only paint above nearer ones.
        clipHeight = 320;
        int clipTop = 320;
        // The horizontal window starts as the full screen shifted by cameraShiftX, like the other
        // fills that start at 0 - cameraShiftX.
        int clipX = 0 - cameraShiftX;
        int clipW = 240;
        int clipRight = clipX + 240;
        graphics.setColor(16711680);

        // road surface, edges and ground, near to far
        for (int band = 0; band < 6; band++) {
            // A band is drawn only when both its ends were projected. The window saved for it here
            // is what its roadside objects are clipped to later.
            boolean leftDone = false;
            boolean rightDone = false;
            if (projScreenHeight[band] != 0 && projScreenHeight[band + 1] != 0) {
                clipBottom[band] = clipTop;
                clipLeft[band] = clipX;
                clipWidth[band] = clipW;
                int nearX = projScreenX[band];
                int nearY = frameIndexes[band];
                int nearWidth = projScreenHeight[band];
                int farX = projScreenX[band + 1];
                int farY = frameIndexes[band + 1];
                int farWidth = projScreenHeight[band + 1];
                // segmentFlags bits 2-3 and 4-5 count lanes removed from the left and right. Each
                // lane is width / flagBits. For example width 240, flagBits 4 and leftTrim 1 gives
                // x + 60 and width 180.
                int leftTrim = segmentFlags[roadSegment] >> 2 & 3;
                int rightTrim = segmentFlags[roadSegment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftTrim <= 0 && rightTrim <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                } else if (leftTrim + rightTrim >= flagBits) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    int nearLane = nearWidth / flagBits;
                    int farLane = farWidth / flagBits;
                    int nearShift = nearLane * leftTrim;
                    int farShift = farLane * leftTrim;
                    roadNearX = nearX + nearShift;
                    roadNearWidth = nearWidth - (nearShift + nearLane * rightTrim);
                    roadFarX = farX + farShift;
                    roadFarWidth = farWidth - (farShift + farLane * rightTrim);
                }
                // A change of trim restarts the edge run, so the next wall or side strip picks up
                // fresh edge flags.
                if (leftTrim != prevLeftTrim || rightTrim != prevRightTrim) {
                    edgeStarted = false;
                }
                prevLeftTrim = leftTrim;
                prevRightTrim = rightTrim;

                // The top two bits of cellFlags select the cell kind. 128 is a wall with left and
                // right bits 0 and 1, 64 is a side strip whose lane is the low nibble, and 192 is
                // a tunnel. Bit 0x20 ends the current edge run.
                byte cell = cellFlags[roadSegment];
                if (nearY >= 0 && farY <= 320) {
                    int depth;
                    int fog;
                    if ((depth = damageValues[band]) > fogStart) {
                        // Fog runs from 0 at fogStart to 256 at depth 6144. For example fogStart
                        // 2048 at depth 4096 gives (2048 << 8) / 4096 = 128.
                        fog = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    if ((cell & 0xc0) == 128) {
                        // Edge flags are latched at the start of a run and kept while edgeStarted
                        // holds.
                        if (!edgeStarted) {
                            leftEdge = (cell & 1) != 0;
                            rightEdge = (cell & 2) != 0;
                        }
                        int stripeColor = (roadSegment & 1) == 0 ? stripeColorEven : stripeColorOdd;
                        int shaded = blendColor(colorD, stripeColor, fog);
                        graphics.setColor(shaded);
                        int fillHeight = clipHeight;
                        if (leftEdge) {
                            int left;
                            int right;
                            if (roadNearX < roadFarX) {
                                left = roadNearX;
                                right = roadFarX;
                            } else {
                                left = roadFarX;
                                right = roadNearX;
                                // When the road bends left, this band's own window is narrowed to
                                // the road's far side as well.
                                if (roadNearX > clipX) {
                                    clipWidth[band] += clipLeft[band] - right;
                                    clipLeft[band] = right;
                                }
                            }
                            if (right > clipRight) {
                                right = clipRight;
                            }
                            if (right > clipX) {
                                // The first band, or the first band of a run, extends the wall to
                                // the screen's left edge rather than to the road.
                                if (!edgeStarted || band == 0) {
                                    left = 0 - cameraShiftX;
                                }
                                if (left < clipX) {
                                    left = clipX;
                                }
                                graphics.fillRect(left, 0, right - left, fillHeight);
                                // The shared window shrinks past the wall, so farther bands and
                                // the backdrop cannot draw over it.
                                clipW += clipX - right;
                                clipX = right;
                            }
                            leftDone = true;
                        }
                        if (rightEdge) {
                            int right = roadNearX + roadNearWidth;
                            int left;
                            if ((left = roadFarX + roadFarWidth) > right) {
                                int swap = right;
                                right = left;
                                left = swap;
                                if (swap < clipRight) {
                                    clipWidth[band] = left - clipLeft[band];
                                }
                            }
                            if (left < clipX) {
                                left = clipX;
                            }
                            if (left < clipRight) {
                                if (!edgeStarted || band == 0) {
                                    right = 240 - cameraShiftX;
                                }
                                if (right > clipRight) {
                                    right = clipRight;
                                }
                                graphics.fillRect(left, 0, right - left, fillHeight);
                                clipW = left - clipX;
                            }
                            rightDone = true;
                        }
                        edgeStarted = true;
                    }

                    // clipRight is recomputed after the walls have moved clipX and clipW.
                    clipRight = clipX + clipW;

                    // A near row above the far row means the band faces away, as beyond a crest.
                    // Only the top of the object clip is moved for it.
                    if (nearY < farY) {
                        if (nearY < clipTop) {
                            clipTop = nearY + 1;
                        }
                        clipBottom[band] = clipTop;
                    } else if (nearY >= farY) {
                        // Rows start at the near edge but never below the last drawn row
                        // (clipHeight - 2) or row 318, so nearer bands are not overdrawn.
                        int rowY = nearY;
                        if (nearY >= clipHeight) {
                            rowY = clipHeight - 2;
                        } else if (rowY >= 320) {
                            rowY = 318;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        // Nothing is drawn when the band lies wholly above the free area or its
                        // window has no width.
                        if (rowY >= farY && clipWidth[band] > 0) {
                            int groundColor = (roadSegment & 1) == 0 ? colorE : colorF;
                            int groundShaded = blendColor(colorC, groundColor, fog);
                            if ((cell & 0xc0) == 64) {
                                int lane = cell & 0xf;
                                int laneColor = laneColorIndex[lane][roadSegment & 1];
                                int laneShaded = blendColor(colorD, laneColor, fog);
                                int laneDelta = lengthDeltas[lane];
                                int farScale = posXs[band + 1];
                                if (!edgeStarted) {
                                    leftEdge = false;
                                    rightEdge = false;
                                    // mapBytes bits 0 and 1 say whether the lane strip appears on
                                    // the left or the right. Its outer edge is laneDelta scaled by
                                    // the band's perspective factor.
                                    byte laneSides = mapBytes[lane];
                                    int nearOffset = laneDelta * posXs[band] >> 12;
                                    if ((laneSides & 1) != 0) {
                                        leftEdgeX = roadNearX - nearOffset;
                                        leftEdge = true;
                                    }
                                    if ((laneSides & 2) != 0) {
                                        rightEdgeX = roadNearX + roadNearWidth + nearOffset;
                                        rightEdge = true;
                                    }
                                    edgeStarted = true;
                                }
                                int farOffset = laneDelta * farScale >> 12;
                                int leftLimit = 0;
                                if (leftEdge) {
                                    int prevEdge = leftEdgeX;
                                    int newEdge;
                                    // The far edge is kept in leftEdgeX, so the next band's strip
                                    // starts exactly where this one ended.
                                    leftEdgeX = newEdge = roadFarX - farOffset;
                                    int farEdge = newEdge;
                                    int nearEdge = prevEdge;
                                    int cutY = nearY;
                                    int fillX;
                                    int triY;
                                    int triTop;
                                    if (farEdge > nearEdge) {
                                        if (nearEdge < clipX) {
                                            // When the slanted edge crosses clipX, the row where
                                            // it crosses is interpolated along the band and the
                                            // edge is cut there.
                                            cutY = farY + (nearY - farY) * (clipX - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = clipX;
                                        }
                                        fillX = nearEdge;
                                        triY = farY;
                                        triTop = farEdge;
                                    } else {
                                        if (farEdge < clipX) {
                                            farEdge = clipX;
                                        }
                                        fillX = farEdge;
                                        triY = nearY;
                                        triTop = nearEdge;
                                    }
                                    int max;
                                    // Ground is filled only up to 4 pixels inside the road edge,
                                    // leaving the road images to cover the seam.
                                    if ((max = Math.max(roadNearX + 4, roadFarX + 4)) > clipX) {
                                        if (max > triTop) {
                                            graphics.setColor(groundShaded);
                                            Sprite.fillRect(graphics, fillX, farY, max - fillX, nearY - farY);
                                        }
                                        graphics.setColor(laneShaded);
                                        if (triTop > clipX) {
                                            drawSprite(nearEdge, cutY, farEdge, farY, fillX, triY);
                                        }
                                        if (fillX > clipX) {
                                            Sprite.fillRect(graphics, clipX, farY, fillX - clipX, nearY - farY);
                                        }
                                    }
                                    leftDone = true;
                                    leftLimit = Math.max(roadNearX, roadFarX);
                                }
                                if (rightEdge) {
                                    int prevEdge = rightEdgeX;
                                    int newEdge;
                                    rightEdgeX = newEdge = roadFarX + roadFarWidth + farOffset;
                                    int farEdge = newEdge;
                                    int nearEdge = prevEdge;
                                    int cutY = nearY;
                                    int fillX;
                                    int triTop;
                                    int triY;
                                    if (farEdge < nearEdge) {
                                        if (nearEdge > clipRight) {
                                            cutY = farY + (nearY - farY) * (clipRight - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = clipRight;
                                        }
                                        fillX = nearEdge;
                                        triTop = farEdge;
                                        triY = farY;
                                    } else {
                                        if (farEdge > clipRight) {
                                            farEdge = clipRight;
                                        }
                                        fillX = farEdge;
                                        triTop = nearEdge;
                                        triY = nearY;
                                    }
                                    int min;
                                    if ((min = Math.min(roadNearX + roadNearWidth - 4, roadFarX + roadFarWidth - 4)) < clipRight) {
                                        if (min < triTop) {
                                            graphics.setColor(groundShaded);
                                            // leftLimit keeps the right-hand ground fill from
                                            // reaching back over a strip already drawn on the
                                            // left.
                                            if (min < leftLimit) {
                                                min = leftLimit;
                                            }
                                            Sprite.fillRect(graphics, min, farY, fillX - min, nearY - farY);
                                        }
                                        graphics.setColor(laneShaded);
                                        if (triTop < clipRight) {
                                            drawSprite(nearEdge, cutY, farEdge, farY, fillX, triY);
                                        }
                                        if (fillX < clipRight) {
                                            Sprite.fillRect(graphics, fillX, farY, clipRight - fillX, nearY - farY);
                                        }
                                    }
                                    rightDone = true;
                                }
                            }
                            // Sides not covered by a strip get plain ground from the window edge
                            // to 4 pixels inside the road.
                            if (!leftDone) {
                                int min = Math.min(Math.max(roadNearX, roadFarX) + 4, clipRight);
                                if (clipX < min) {
                                    graphics.setColor(groundShaded);
                                    Sprite.fillRect(graphics, clipX, farY, min - clipX, nearY - farY);
                                }
                            }
                            if (!rightDone) {
                                int max = Math.max(Math.min(roadNearX + roadNearWidth, roadFarX + roadFarWidth) - 4, clipX);
                                if (clipRight > max) {
                                    graphics.setColor(groundShaded);
                                    Sprite.fillRect(graphics, max, farY, clipRight - max, nearY - farY);
                                }
                            }
                            // road rows in 16.16 fixed point, two lines per step
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            // This branch has nearY >= farY, so farY - nearY - 1 is at most -1 and
                            // never zero. The steps are negative per row upward, with 16
                            // fractional bits. For example dx 10 over rows 200 to 180 gives (10 <<
                            // 16) / -21.
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            // The start is advanced by (rowY - nearY) rows because rowY may have
                            // been clamped above the near edge.
                            int rowX = (nearX << 16) + (rowY - nearY) * xStep;
                            int rowWidth = (nearWidth << 16) + (rowY - nearY) * widthStep;
                            int xStep2 = xStep << 1;
                            int widthStep2 = widthStep << 1;
                            if (leftTrim + rightTrim < flagBits) {
                                Image[] images = frameImages;
                                while (rowY >= farY) {
                                    int rowPixels = rowWidth >> 16;
                                    // There is one road image per 8 pixels of width, starting at
                                    // 22: 70 pixels selects image 6. Widths are held to 22..608 at
                                    // band ends, so the index runs 0..73.
                                    int frame = rowPixels - 22 >> 3;
                                    int width = images[frame].getWidth();
                                    // Centres the image on the interpolated road span. The lane
                                    // trim then hides frameWidths[frame] pixels per trimmed lane.
                                    int drawX = (rowX >> 16) - (width - rowPixels >> 1);
                                    int trimLeft = frameWidths[frame] * leftTrim;
                                    int visibleX = drawX + trimLeft;
                                    int visibleWidth = width - (trimLeft + frameWidths[frame] * rightTrim);
                                    int overLeft;
                                    // The visible span is checked against the band's window, but
                                    // the image is still placed at its unclipped x. visibleWidth
                                    // only decides whether the row is drawn.
                                    if ((overLeft = visibleX - clipLeft[band]) < 0) {
                                        visibleWidth += overLeft;
                                        trimLeft -= overLeft;
                                        visibleX = clipLeft[band];
                                    }
                                    int overRight;
                                    if ((overRight = clipLeft[band] + clipWidth[band] - (visibleX + visibleWidth)) < 0) {
                                        visibleWidth += overRight;
                                    }
                                    if (visibleWidth > 0) {
                                        if (player.state != 6) {
                                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                            Sprite.drawImage(graphics, images[frame], visibleX - trimLeft, rowY, 20);
                                        } else {
                                            graphics.setColor(4863938);
                                            int imageWidth = images[frame].getWidth();
                                            int imageHeight = images[frame].getHeight();
                                            graphics.fillRect(visibleX - trimLeft, rowY, imageWidth, imageHeight);
                                        }
                                    }
                                    rowY -= 2;
                                    rowX -= xStep2;
                                    rowWidth -= widthStep2;
                                }
                                // rowY ends two below the last drawn row, so this sets clipHeight
                                // to that row.
                                clipHeight = rowY + 2;
                            } else {
                                // A fully trimmed road draws no rows but still claims the band's
                                // height.
                                clipHeight = farY;
                            }
                        }
                    }
                }

                roadSegment++;
                if (roadSegment >= mapWidth) {
                    roadSegment = 0;
                }
                if ((cell & 0x20) != 0) {
                    edgeStarted = false;
                }

                // white markings: centre line and both barriers
                int nearScaleL = posXs[band];
                // Both ends reuse the band's projection, with screen y nudged down by one row.
                int nearScaleR = posXs[band];
                int farScaleL = posXs[band + 1];
                int farScaleR = posXs[band + 1];
                int nearWorldYL = projWorldY[band];
                int nearWorldYR = projWorldY[band];
                int farWorldYL = projWorldY[band + 1];
                int farWorldYR = projWorldY[band + 1];
                int nearScreenYL = horizon - ((nearWorldYL - 240) * nearScaleL >> 12) + 1;
                int nearScreenYR = horizon - ((nearWorldYR - 240) * nearScaleR >> 12) + 1;
                int farScreenYL = horizon - ((farWorldYL - 240) * farScaleL >> 12) + 1;
                int farScreenYR = horizon - ((farWorldYR - 240) * farScaleR >> 12) + 1;

                // The centre line is a 100-unit strip around the band's centre x, drawn on every
                // other segment. The two three-point calls take the quad's corners near-left,
                // near-right, far-left and near-right, far-left, far-right.
                if (roadSegment % 2 == 0) {
                    int nearWorldXL = -50 + projX[band];
                    int nearWorldXR = 50 + projX[band];
                    int farWorldXL = -50 + projX[band + 1];
                    int farWorldXR = 50 + projX[band + 1];
                    int nearScreenXL = 120 + (nearWorldXL * nearScaleL >> 12);
                    int nearScreenXR = 120 + (nearWorldXR * nearScaleR >> 12);
                    int farScreenXL = 120 + (farWorldXL * farScaleL >> 12);
                    int farScreenXR = 120 + (farWorldXR * farScaleR >> 12);
                    graphics.setColor(16777215);
                    // Markings are drawn only when the far end projects above the near end.
                    if (farScreenYL < nearScreenYL && farScreenYR < nearScreenYR) {
                        drawSprite(nearScreenXL, nearScreenYL, nearScreenXR, nearScreenYR, farScreenXL, farScreenYL);
                        drawSprite(nearScreenXR, nearScreenYR, farScreenXL, farScreenYL, farScreenXR, farScreenYR);
                    }
                }

                // The left barrier spans 175 units, from -738 - roadWidth / 2 to -563 - roadWidth
                // / 2. The right barrier mirrors it.
                int leftNearWorldXL = -608 - (roadWidth >> 1) - 180 + projX[band] + 50;
                int leftNearWorldXR = -608 - (roadWidth >> 1) - 5 + projX[band] + 50;
                int leftFarWorldXL = -608 - (roadWidth >> 1) - 180 + projX[band + 1] + 50;
                int leftFarWorldXR = -608 - (roadWidth >> 1) - 5 + projX[band + 1] + 50;
                int leftNearScreenXL = 120 + (leftNearWorldXL * nearScaleL >> 12);
                int leftNearScreenXR = 120 + (leftNearWorldXR * nearScaleR >> 12);
                int leftFarScreenXL = 120 + (leftFarWorldXL * farScaleL >> 12);
                int leftFarScreenXR = 120 + (leftFarWorldXR * farScaleR >> 12);
                graphics.setColor(16777215);
                if (farScreenYL < nearScreenYL && farScreenYR < nearScreenYR) {
                    drawSprite(leftNearScreenXL, nearScreenYL, leftNearScreenXR, nearScreenYR, leftFarScreenXL, farScreenYL);
                    drawSprite(leftNearScreenXR, nearScreenYR, leftFarScreenXL, farScreenYL, leftFarScreenXR, farScreenYR);
                }

                int rightNearWorldXL = 608 + (roadWidth >> 1) + 5 + projX[band] - 50;
                int rightNearWorldXR = 608 + (roadWidth >> 1) + 180 + projX[band] - 50;
                int rightFarWorldXL = 608 + (roadWidth >> 1) + 5 + projX[band + 1] - 50;
                int rightFarWorldXR = 608 + (roadWidth >> 1) + 180 + projX[band + 1] - 50;
                int rightNearScreenXL = 120 + (rightNearWorldXL * nearScaleL >> 12);
                int rightNearScreenXR = 120 + (rightNearWorldXR * nearScaleR >> 12);
                int rightFarScreenXL = 120 + (rightFarWorldXL * farScaleL >> 12);
                int rightFarScreenXR = 120 + (rightFarWorldXR * farScaleR >> 12);
                // The right barrier reuses the white set for the left one.
                if (farScreenYL < nearScreenYL && farScreenYR < nearScreenYR) {
                    drawSprite(rightNearScreenXL, nearScreenYL, rightNearScreenXR, nearScreenYR, rightFarScreenXL, farScreenYL);
                    drawSprite(rightNearScreenXR, nearScreenYR, rightFarScreenXL, farScreenYL, rightFarScreenXR, farScreenYR);
                }
            } else {
                roadSegment++;
                if (roadSegment >= mapWidth) {
                    roadSegment = 0;
                }
            }
        }

        // Slot 6 keeps the window left after all bands. The backdrop and ground are clipped to it.
        clipLeft[6] = clipX;
        clipWidth[6] = clipW;
        clearView();

        int hudHeight = hud2.frameHeight(0);
        int groundTop = hudTop + hudHeight;
        if (groundTop == 200) groundTop = 0x113;
        // The backdrop is cut off where the road already covers the screen.
        if (groundTop > clipHeight) {
            hudHeight = clipHeight - hudTop;
            groundTop = clipHeight;
        }

        if (clipWidth[6] > 0) {
            if (hudHeight > 0) {
                int scaledHudY = hudY - cameraShiftX;
                Sprite.setClip(graphics, 0, hudTop, 480, hudHeight);

                // For these lapFlags values the backdrop frames are fixed. Otherwise they scroll
                // with hudY - cameraShiftX.
                if (lapFlags[0] == 2 || lapFlags[0] == 4 || lapFlags[0] == 6 || lapFlags[0] == 8 || lapFlags[0] == 12) {
                    hud2.drawFrame(graphics, 0, 0, hudTop, 0);
                    hud2.drawFrame(graphics, 1, 240, hudTop, 0);
                    if (lapFlags[0] == 8) hud2.drawFrame(graphics, 2, 110, hudTop, 0);
                } else {
                    hud2.drawFrame(graphics, 0, scaledHudY, hudTop, 0);
                    hud2.drawFrame(graphics, 1, scaledHudY, hudTop, 0);

                    // Extra copies of frame 0 are drawn 240 pixels apart, so any scroll offset
                    // still fills the 240-pixel width without a gap.
                    if (scaledHudY <= 0 || scaledHudY >= 240) {
                        if (scaledHudY > 240) {
                            hud2.drawFrame(graphics, 0, scaledHudY - 240, hudTop, 0);
                            hud2.drawFrame(graphics, 0, scaledHudY - 0x1e0, hudTop, 0);
                        } else if (scaledHudY == 0) {
                            hud2.drawFrame(graphics, 0, scaledHudY + 240, hudTop, 0);
                        } else if (scaledHudY == 240) {
                            hud2.drawFrame(graphics, 0, scaledHudY - 240, hudTop, 0);
                        }
                    } else {
                        hud2.drawFrame(graphics, 0, scaledHudY - 240, hudTop, 0);
                        hud2.drawFrame(graphics, 0, scaledHudY + 240, hudTop, 0);
                    }
                }
                Sprite.setClip(graphics, clipLeft[6], 0, clipWidth[6], 320);
            }

            // Ground colour fills from the backdrop's bottom down to the first row the road
            // claimed.
            if (groundTop < clipHeight) {
                graphics.setColor(colorC);
                Sprite.fillRect(graphics, 0 - cameraShiftX, groundTop, 240, clipHeight - groundTop);
            }
        }

        // Which entities take part depends on the state: cursor entities are skipped after a
        // crash, the boss and chaser in mode 4, aiCar in modes 4 and 6. The player is always
        // included.
        if (!crashed) {
            for (int i = 0; i < cursorEntities.length; i++) {
                registerEntity(cursorEntities[i]);
            }
        }
        if (gameMode != 4) registerEntity(bossEntity);
        if (gameMode != 4 && gameMode != 6) registerEntity(aiCar);
        if (gameMode != 4) registerEntity(chaserCar);
        registerEntity(player);

        int windowWidth = 0;
        int windowHeight = 0;
        int windowStepX = 0;
        int windowStepY = 0;
        // The sideways drift of the road centre over three bands, divided by 10. For example a
        // drift of 300 gives 30. It shifts the far ends of the lines drawn at the end.
        bonusCount3 = (projX[3] - projX[0]) / 10;

        // roadside objects, far to near
        for (int band = 5; band >= 0; band--) {
            // Objects are drawn far to near so nearer ones overdraw farther ones. Each band is
            // clipped to the window saved when its road was drawn.
            clearView();
            Sprite.clipRect(graphics, clipLeft[band], 0, clipWidth[band], clipBottom[band]);
            int segmentIndex = hpValues[band];
            int segX = projX[band];
            int segDepth = damageValues[band];
            int segY = projWorldY[band];
            int segScale = posXs[band];

            int fog;
            if (segDepth > fogStart) {
                fog = (segDepth - fogStart << 8) / (6144 - fogStart);
            } else {
                fog = 0;
            }

            byte cell;
            if ((cell = cellFlags[segmentIndex]) != 0 && (cell & 0xc0) == 192) {
                int left;
                int right;
                int bottom;
                // The nearest band's tunnel spans the whole screen from the top. Farther bands use
                // the band's projected width and tunnelHeight above the road.
                if (band == 0) {
                    left = 0 - cameraShiftX;
                    right = 240 - cameraShiftX;
                    bottom = 0;
                } else {
                    left = projScreenX[band];
                    right = left + projScreenHeight[band];
                    bottom = horizon - ((segY + tunnelHeight) * segScale >> 12);
                }
                // A tunnel cell between two tunnel cells is drawn as interior. Otherwise it is the
                // fogged entry face. Both use two walls and a lintel.
                if ((cellFlags[segmentIndex - 1] & 0xc0) == 192 && (cellFlags[segmentIndex + 1] & 0xc0) == 192) {
                    // Wall thickness is the band width times tunnelWallWidth / 1024.
                    int wall = (right - left) * tunnelWallWidth >> 10;
                    int floor = frameIndexes[band];
                    int top = bottom - (floor - bottom) * tunnelTopScale / tunnelHeight;
                    int tunnelColor;
                    if ((segmentIndex & 1) == 0) {
                        tunnelColor = tunnelColorEven;
                    } else {
                        tunnelColor = tunnelColorOdd;
                    }
                    graphics.setColor(tunnelColor);
                    clipAndDraw(left - wall, top, wall, floor - top);
                    clipAndDraw(right, top, wall, floor - top);
                    clipAndDraw(left, top, right - left, bottom - top);
                } else {
                    int wall = (right - left) * tunnelWallWidth >> 10;
                    int floor = frameIndexes[band];
                    int top = bottom - (floor - bottom) * tunnelTopScale / tunnelHeight;
                    int entryColor = tunnelEntryColor;
                    if (fog > 0) {
                        entryColor = blendColor(colorD, entryColor, fog);
                    }
                    graphics.setColor(entryColor);
                    clipAndDraw(left - wall, top, wall, floor - top);
                    clipAndDraw(right, top, wall, floor - top);
                    clipAndDraw(left, top, right - left, bottom - top);
                }
            }

            short decor;
            // angleTable's top nibble picks the decoration: 0x1000 sign, 0x2000 building, 0x3000
            // part shape. Bit 0x800 mirrors it to the other side, and the low 11 bits index the
            // shape.
            if ((decor = angleTable[segmentIndex]) != 0) {
                // shapes built from colour, box, triangle and line parts
                if ((decor & 0xf000) == 0x3000 && band < 0xf) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int shape = decor & 0x7ff;
                    int partColor = 0;
                    for (int partIndex = 0; partIndex < partCounts[shape]; partIndex++) {
                        short[] part;
                        // Part kind 0 sets the colour from part[1..3] as red, green and blue. It
                        // stays in effect for the parts after it.
                        if ((part = animData[shape][partIndex])[0] == 0) {
                            partColor = part[3] + (part[2] << 8) + (part[1] << 16);
                            if (fog != 0) {
                                partColor = blendColor(colorD, partColor, fog);
                            }
                        } else if (part[0] == 1) {
                            int partRight;
                            int partLeft;
                            // Mirroring negates the x offset, so the box extends leftwards from
                            // segX - part[1].
                            if (mirrored) {
                                partRight = -part[1] + segX;
                                partLeft = partRight - part[3];
                            } else {
                                partLeft = part[1] + segX;
                                partRight = partLeft + part[3];
                            }
                            int partBottom = part[2] + segY;
                            int partTop = partBottom + part[4];
                            int screenLeft = 120 + (partLeft * segScale >> 12);
                            int screenRight = 120 + (partRight * segScale >> 12);
                            int screenTop = horizon - ((partTop - 240) * segScale >> 12);
                            int screenBottom = horizon - ((partBottom - 240) * segScale >> 12);
                            graphics.setColor(partColor);
                            clipAndDraw(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (part[0] == 2) {
                            // Point y values pack a band offset in the top bits (>> 14, sign kept)
                            // and a height in the low 13 bits. This lets one shape reach into
                            // later bands.
                            int bandA = band + (part[2] >> 14);
                            int bandB = band + (part[4] >> 14);
                            int bandC = band + (part[6] >> 14);
                            // Triangles stay within bands 0-5. Lines below may use slot 6, the far
                            // edge of band 5.
                            if (bandA < 6 && bandB < 6 && bandC < 6) {
                                int scaleA = posXs[bandA];
                                int scaleB = posXs[bandB];
                                int scaleC = posXs[bandC];
                                // A zero scale means that band was not projected, so the shape is
                                // dropped.
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int worldYA = (part[2] & 0x1fff) + projWorldY[bandA];
                                    int worldYB = (part[4] & 0x1fff) + projWorldY[bandB];
                                    int worldYC = (part[6] & 0x1fff) + projWorldY[bandC];
                                    int worldXA;
                                    int worldXB;
                                    int worldXC;
                                    if (mirrored) {
                                        worldXA = -part[1] + projX[bandA];
                                        worldXB = -part[3] + projX[bandB];
                                        worldXC = -part[5] + projX[bandC];
                                    } else {
                                        worldXA = part[1] + projX[bandA];
                                        worldXB = part[3] + projX[bandB];
                                        worldXC = part[5] + projX[bandC];
                                    }
                                    int screenXA = 120 + (worldXA * scaleA >> 12);
                                    int screenXB = 120 + (worldXB * scaleB >> 12);
                                    int screenXC = 120 + (worldXC * scaleC >> 12);
                                    int screenYA = horizon - ((worldYA - 240) * scaleA >> 12);
                                    int screenYB = horizon - ((worldYB - 240) * scaleB >> 12);
                                    int screenYC = horizon - ((worldYC - 240) * scaleC >> 12);
                                    graphics.setColor(partColor);
                                    drawSprite(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (part[0] == 3) {
                            int bandA = band + (part[2] >> 14);
                            int bandB = band + (part[4] >> 14);
                            if (bandA <= 6 && bandB <= 6) {
                                int scaleA = posXs[bandA];
                                int scaleB = posXs[bandB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int worldYA = (part[2] & 0x1fff) + projWorldY[bandA];
                                    int worldYB = (part[4] & 0x1fff) + projWorldY[bandB];
                                    int worldXA;
                                    int worldXB;
                                    if (mirrored) {
                                        worldXA = -part[1] + projX[bandA];
                                        worldXB = -part[3] + projX[bandB];
                                    } else {
                                        worldXA = part[1] + projX[bandA];
                                        worldXB = part[3] + projX[bandB];
                                    }
                                    int screenXA = 120 + (worldXA * scaleA >> 12);
                                    int screenXB = 120 + (worldXB * scaleB >> 12);
                                    int screenYA = horizon - ((worldYA - 240) * scaleA >> 12);
                                    int screenYB = horizon - ((worldYB - 240) * scaleB >> 12);
                                    graphics.setColor(partColor);
                                    Sprite.drawLine(graphics, screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // building with a window grid and one visible side
                if (segDepth > 500 && (decor & 0xf000) == 0x2000) {
                    // This continue skips the rest of band 5's work, including its sign check and
                    // entity drawing.
                    if (band >= 5) {
                        continue;
                    }
                    boolean mirrored = (decor & 0x800) != 0;
                    int shape = decor & 0x7ff;
                    // The building's inner face stands roadWidth + buildingGap from the centre.
                    // When mirrored it is placed wholly on the other side.
                    int innerX = roadWidth + buildingGap;
                    short buildingWidth = paletteA[shape];
                    if (mirrored) {
                        innerX = -innerX - buildingWidth;
                    }
                    int outerX = innerX + buildingWidth;
                    int frontLeft = 120 + ((segX + innerX) * segScale >> 12);
                    int frontRight = 120 + ((segX + outerX) * segScale >> 12);
                    int frontTop = horizon - ((segY + paletteB[shape] - 240) * segScale >> 12);
                    int frontBottom = horizon - ((segY - 240) * segScale >> 12);
                    int farScale = posXs[band + 1];
                    int farWorldY = projWorldY[band + 1];
                    int backTop = horizon - ((farWorldY + paletteB[shape] - 240) * farScale >> 12);
                    int backBottom = horizon - ((farWorldY - 240) * farScale >> 12);
                    int frontColor = blendColor(palette[shape], 0, buildingShade);
                    if (fog != 0) {
                        frontColor = blendColor(colorD, frontColor, fog);
                    }
                    graphics.setColor(frontColor);
                    clipAndDraw(frontLeft, frontTop, frontRight - frontLeft, frontBottom - frontTop);
                    // There is one window column per 400 units of width and one row per 600 of
                    // height. For example 1200 × 1800 gives 3 × 3 windows, each half a step wide,
                    // inset a quarter step.
                    int columns = paletteA[shape] / 400;
                    int rows = paletteB[shape] / 600;
                    if (columns != 0) {
                        windowStepX = (frontRight - frontLeft) / columns;
                        windowWidth = windowStepX >> 1;
                    }
                    if (rows != 0) {
                        windowStepY = (frontBottom - frontTop) / rows;
                        windowHeight = windowStepY >> 1;
                    }
                    int windowColor = blendColor(3782655, 0, buildingShade);
                    if (fog != 0) {
                        windowColor = blendColor(colorD, windowColor, fog);
                    }
                    graphics.setColor(windowColor);
                    if (columns != 0 && rows != 0) {
                        for (int column = 0; column < columns; column++) {
                            for (int row = 0; row < rows; row++) {
                                clipAndDraw(frontLeft + windowStepX * column + (windowStepX >> 2), frontTop + windowStepY * row + (windowStepY >> 2), windowWidth, windowHeight);
                            }
                        }
                    }
                    int backRight = 120 + ((projX[band + 1] + outerX) * farScale >> 12);
                    int backLeft = 120 + ((projX[band + 1] + innerX) * farScale >> 12);
                    // If the back corner projects right of the front, the right side faces the
                    // camera and is lit. Otherwise the left side shows in shade.
                    if (backRight > frontRight) {
                        int sideColor = blendColor(palette[shape], 0xffffff, buildingSideLight);
                        if (fog != 0) {
                            sideColor = blendColor(colorD, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawSprite(frontRight, frontTop, backRight, backTop, frontRight, frontBottom);
                        drawSprite(backRight, backTop, frontRight, frontBottom, backRight, backBottom);
                    } else {
                        int sideColor = blendColor(palette[shape], 0, buildingSideShade);
                        if (fog != 0) {
                            sideColor = blendColor(colorD, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawSprite(backLeft, backTop, frontLeft, frontTop, backLeft, backBottom);
                        drawSprite(frontLeft, frontTop, backLeft, backBottom, frontLeft, frontBottom);
                    }
                }
                if ((decor & 0xf000) == 0x1000 && segDepth > 500) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int shape = decor & 0x7ff;
                    short signOffset = hitBoxes[shape];
                    int kind = shapeKinds[shape] & 0xff;
                    int signX = signOffset + segX;
                    int signY = ids[kind] + segY;
                    // Sign scale is (740 + cameraOffset2) / depth, capped at 4096. For example
                    // depth 1480 with offset 0 gives 2048.
                    drawFrame(kind + 13, Math.min(4096, (740 + cameraOffset2 << 12) / segDepth), 120 + (signX * segScale >> 12),
                            horizon - (signY * segScale >> 12), mirrored ? 1 : 0);
                }
            }

            if (band <= 12) {
                // drawBack runs for all of this band's bucket entries before drawFront runs for
                // its fx slots.
                PlayerState[] entries = bucketEntries[band];
                short count = bucketCounts[band];
                for (int i = 0; i < count; i++) {
                    entries[i].drawBack();
                }
                PlayerState[] fxEntries = fxSlotsA[band];
                count = attackTimers[band];
                for (int i = 0; i < count; i++) {
                    fxEntries[i].drawFront();
                }
            }
        }

        clearView();
        // This overlay is drawn only while not crashed and with player.state above 1.
        if (!crashed && player.state > 1) {
            clearView();
            int minimapX = 1;
            int minimapY = 1;
            int minimapWidth = 238;
            int minimapHeight = 318;
            Sprite.clipRect(graphics, minimapX - cameraShiftX, minimapY - cameraShiftY, minimapWidth, minimapHeight);

            for (int i = 0; i < 5; i++) {
                int checkpointX = Assets.sineTable[512 - gridCells[i][0] & 0x7ff] << 4;
                int checkpointY = Assets.sineTable[gridCells[i][0] & 0x7ff] << 4;
                int checkpointZ = (60 - horizonShift2 + gridCells[i][1]) / 10;
                // Lines with angles from 624 to 1416 of the 2048-step turn use colorG, the rest
                // colorH.
                if (gridCells[i][0] >= 624 && gridCells[i][0] <= 1416) {
                    graphics.setColor(colorG);
                } else {
                    graphics.setColor(colorH);
                }
                Sprite.drawLine(graphics, 120 + (checkpointX * 20 >> 12), 170 + horizonShift2 + (checkpointY * 20 >> 12), 120 + bonusCount3 + (checkpointX * checkpointZ >> 12), 170 + horizonShift2 + (checkpointY * checkpointZ >> 12));
            }
            if (player.state > 2) {
                // Bits 1-3 of animFlags choose one of eight index sets. Each index selects an x,
                // y, y-end triple in mountainPoints.
                int playerAngle = (animFlags >> 1) & 7;
                int[] playerSet = mountainSets[playerAngle];
                for (int i = 0; i < playerSet.length; i++) {
                    int playerSetIdx = playerSet[i] * 3;
                    int playerX = mountainPoints[playerSetIdx] + player.screenX - player.steer * 15;
                    int playerY = mountainPoints[playerSetIdx + 1] + player.screenY;
                    int playerZ = 320 - mountainPoints[playerSetIdx + 2];
                    int lineEndX;
                    // The line runs from (120, 125) through the point and is extended to row
                    // playerZ. Row 125 itself would divide by zero, so it becomes vertical. For
                    // example (100, 105) to row 65 ends at x 60.
                    if (playerY == 125) {
                        lineEndX = playerX;
                    } else {
                        lineEndX = 120 - (((120 - playerX << 12) / (125 - playerY) * (125 - playerZ)) >> 12);
                    }
                    graphics.setColor(14600869);
                    graphics.drawLine(playerX, playerY, lineEndX, playerZ);
                }
            }
        }
    }
}
