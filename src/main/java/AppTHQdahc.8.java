import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {

    public static AppTHQdahc midlet;

    public static int screenHeight;

    public static int frameCounter;

    public static int frameCounter2;

    public static int[] cellRotations = new int[72];

    public static int menuCount;

    public static final int[] audioOffsets = new int[10];

    public static final int[] audioParents = new int[10];

    public static int activeSoundIndex = -1;

    public static final int[] langOffsets = new int[226];

    public static byte[] frameNeeded;

    public static int gameVariant;
    public static int tickCounter;

    public static int[] lastIndex;

    public static final Clock timer;

    public static int stateIndex;

    public static int[] handlerIds;

    public static int stateStartTime;

    public static int sessionOpen;

    public static boolean dirty;

    public static AudioPlayer audioPlayer;

    public static boolean flagB;

    public static boolean audioEnabled;

    public static boolean allLevelsUnlocked;
    public static byte difficulty;
    public static boolean cheatUnlocked;

    public static int mapPixelWidth;

    public static int mapHeightLimit;

    public static int cameraTargetX;

    public static int cameraTargetY;

    public static int deltaX;

    public static final int slotCapacityB;
    public static final int rowCount;
    public static final int slotCapacityD;
    public static final int slotCapacityE;
    public static final int mainIndex;
    public static final int[] colorTable;
    public static final int[] gridX;
    public static final int[] colorTable2;
    public static final int keyBase;

    public static byte[] bufA;

    public static int[] posX;

    public static int[] posY;

    public static int[] scratchInts;

    public static int[] advanceWidths;

    public static int[] ascentHeights;

    public static int[] slotHeight;

    private static int[] cacheA;

    private static int[] cacheB;

    public static int[] cellHealth;

    public static int baseSlot;

    public static byte[] buildingLevel;
    public static int[] cellStates;
    public static byte[] cellTypes;
    public static byte[] cellFlags;
    public static byte[] iconFlags;
    public static int[] iconY;
    public static int[] buildingDeadline;

    public static int[] iconCount;
    public static int[] rallyX;
    public static int[] rallyY;
    public static int[] ownerCount;
    public static byte[] rowFlagA;
    public static byte[] rowFlagB;
    public static int[] pathXs;
    public static int[] colA;
    public static int[] bitmapIndex;
    public static int[] colC;
    public static int[] colF;

    public static int[] colG;
    public static int screenWidth;
    public static int cursorRow;
    public static int cursorX;
    public static String[] labels;
    public static int bestScore;
    public static int baseScreenX;
    public static int baseScreenY;
    public static int bonusLevel;
    public static boolean dialogReady;

    public static int originY;
    public static int screenSlotX;
    public static int screenSlotY;

    public static int gridWidth;
    public static byte[] litFlags;

    public static int rowSpan;
    public static int pendingSlot;
    public static int rallyPointSlot;
    public static final int sinePhase;
    public static boolean active;
    public static int heldCell;
    public static int pendingCell;
    public static int queuedCell;
    public static int selectedUnitSlot;
    public static boolean quitting;
    public static int difficulty2;
    public static Clock enemySprite;
    public static int frameCount2;

    public static final void mainFlush() {
        int now = elapsed();

        if (active) {
            updateUnits();
            refreshCells();
        }

        // When updateRoute releases an object it returns false and the same index is visited
        // again; the loop moves on only once that slot reads -1 or updateRoute returns true.
        for (int i = 0; i < 15; i++) {
            if (bufA[i + 38] != -1 && !updateRoute(i)) {
                i--;
            }
        }

        // Paths are cleared only on odd frames.
        int i = (frameCount2 & 1) == 1 ? 1 : 0;

        // Slots 0..19 block units, 20..37 are units and 38..52 are moving objects. Handlers that
        // read colC[i4 - 38] need i4 >= 38.
        for (int i4 = 0; i4 < 53; i4++) {
            if (bufA[i4] != -1) {
                // Integer.MAX_VALUE marks an object with no expiry; it is never decremented and
                // never fires.
                if (cellHealth[i4] != Integer.MAX_VALUE) {
                    cellHealth[i4] -= now - cursorX;

                    if (cellHealth[i4] < 0) {
                        // 1 when the object was released and is skipped for the rest of this frame
                        int i2;
                        label32: {
                            byte kind = bufA[i4];
                            if (kind >= 0 && kind <= 10) {
                                computeAngles(scratchInts[i4], advanceWidths[i4]);

                                if (kind == 7) {
                                    playEffect(4, scratchInts[i4], posY[i4]);
                                } else if (kind != 0) {
                                    Particles.explode(cameraTargetX << 12, cameraTargetY << 12, 1000, 1024, i4);

                                    for (int i3_5 = 0; i3_5 < 3; i3_5++) {
                                        // Gives offsets of -7..7 if randomBelow(15) returns 0..14.
                                        int i1 = -7 + randomBelow(15);
                                        int i2_1 = -7 + randomBelow(15);

                                        drawSpriteAt(44, cameraTargetX + i1, cameraTargetY + i2_1, randomBelow(5));
                                    }
                                }
                            } else if (kind == 64) {
                                // Example: colC 45 gives 90 / 30 = 3.
                                playEffect((colC[i4 - 38] << 1) / 30, scratchInts[i4], advanceWidths[i4]);
                            } else if (kind == 53) {
                                clearBuildings();
                            } else if (kind == 49) {
                                handleSlot(colC[i4 - 38], i4);
                            } else if (kind == 71) {
                                if (rowSpan <= 0 && !quitting) {
                                    winLevel();
                                } else if (!quitting) {
                                    markCell(scratchInts[i4], advanceWidths[i4]);
                                }
                            } else if (kind == 54) {
                                spawnBuilding(0, scratchInts[i4], advanceWidths[i4], (byte) 0);
                                if (dialogReady) {
                                    int i2_1_1;
                                    if ((i2_1_1 = getEffectiveMode()) != 14 && i2_1_1 != 10) {
                                        openMenu(0);
                                    }

                                    dialogReady = false;
                                } else {
                                    enemySprite.reset();
                                }
                            } else if (kind == 55) {
                                setPendingIndex(64);
                            } else if (kind == 58) {
                                byte b2 = (byte) colC[i4 - 38];
                                loadTileCoords(b2);
                                int i3_3;
                                if ((i3_3 = spawnProjectile(57, 1, screenSlotX, screenSlotY, -1, -1, -1, b2, -1)) != -1) {
                                    cellHealth[i3_3] = 1600;
                                } else {
                                    Events.trigger(10, 1, b2, (byte) -1, (byte) -1, (byte) 10, true);
                                }
                            } else if (kind == 57) {
                                Events.trigger(10, 1, (byte) colC[i4 - 38], (byte) -1, (byte) -1, (byte) 10, true);
                            } else if (kind == 59) {
                                spawnEffect(6, scratchInts[i4], advanceWidths[i4], true);
                                loadTileCoords(81);
                                computeAngles(screenSlotX, screenSlotY);

                                cameraTargetY += 17;
                                int row = 0;
                                while (row < 8) {
                                    // row * 120 / 10 is row * 12. Rows move x and y by -12;
                                    // columns move x by +12 and y by -12, giving an 8 by 8
                                    // diamond. Sparks appear only on the first 3 rows, 24 of 64
                                    // tiles.
                                    int i1_2 = cameraTargetX - row * 120 / 10;
                                    int i2_2 = cameraTargetY - row * 120 / 10;
                                    int col = 0;
                                    while (col < 8) {
                                        int i6 = i1_2 + col * 120 / 10;
                                        int i7 = i2_2 - col * 120 / 10;

                                        drawSpriteAt(29, i6, i7, 0);

                                        if (row < 3) {
                                            int sparkX = i6 + (17 + randomBelow(17));
                                            int sparkY = i7 + (17 + randomBelow(17));

                                            Particles.emit(sparkX << 12, sparkY << 12, 2000, 9);
                                        }

                                        col++;
                                    }

                                    row++;
                                }
                            } else if (kind == 50) {
                                // The cell queue shifts one place: heldCell takes pendingCell,
                                // pendingCell takes queuedCell, and queuedCell empties.
                                if (colC[i4 - 38] == pendingCell) {
                                    if (baseSlot != -1) {
                                        byte b1 = cellTypes[baseSlot - 20];
                                        loadTileCoords(pendingCell);
                                        rallyX[b1] = screenSlotX;
                                        rallyY[b1] = screenSlotY;
                                        heldCell = pendingCell;
                                        pendingCell = queuedCell;
                                        queuedCell = -1;
                                    }

                                    // This object is kept with its timer disabled instead of
                                    // released, and it falls through to the per-frame handling
                                    // below.
                                    cellHealth[i4] = Integer.MAX_VALUE;
                                    i2 = 0;
                                    break label32;
                                }
                            }
                            // Every other expired object is released and skips the rest of this
                            // frame.
                            releaseSlot(i4);
                            i2 = 1;
                        }
                        if (i2 != 0) {
                            continue;
                        }
                    }
                }

                if (i4 >= 38) {
                    int slot = i4 - 38;
                    if (bufA[i4] >= 62 && bufA[i4] <= 69 || bufA[i4] == 14) {
                        if (i != 0) {
                            clearPath(i4);
                        }

                        collidesWithAny(i4);
                    }
                    if (bufA[i4] == 71) {
                        int iconCount2 = colF[slot];
                        // For kind 71, colC steps through 0, 1, 2. Both steps wait until 500 after
                        // colF, so step 1 runs on the next frame that qualifies.
                        if (colC[slot] == 0 && now - iconCount2 > 500) {
                            playEffect(2, scratchInts[baseSlot] - (ascentHeights[baseSlot] >> 1), advanceWidths[baseSlot] - (slotHeight[baseSlot] >> 1));

                            colC[slot]++;
                        } else if (colC[slot] == 1 && now - iconCount2 > 500 && baseSlot != -1) {
                            int i3_7;
                            if ((i3_7 = spawnProjectile(47, tableLookup(9, 0, 0), scratchInts[baseSlot], advanceWidths[baseSlot], -1, -1, -1, 0, -1)) != -1) {
                                cellHealth[i3_7] = 500;
                            }
                            // Gives the base unit a 250 expiry timer.
                            cellHealth[baseSlot] = 250;
                            colC[slot]++;
                        }
                    }
                }
            }
        }

        sortRenderOrder();
        // Must stay after the loop, because every timer above is decremented by now - cursorX, the
        // time since the previous call.
        cursorX = now;
    }

    public static final void updateUnits() {

	int i_48_ = 0;
	int i_49_ = 0;
	int i_50_ = 0;
	int i_51_ = 0;
	int i_52_ = 0;
	int i_53_ = 0;
	int i_54_ = 0;
	int i_55_ = 0;
	int i_56_ = 0;
	int i_57_ = 0;
	if (!active || baseSlot == -1 || quitting)
	    return;
	// This is the shared clock for every timestamp comparison below.
	int i_59_ = playerY();
	// Firing runs every 5th frame and order checks every 4th; the loop is skipped when neither
	// holds.
	boolean bool = frameCount2 % 5 == 0;
	boolean bool_60_ = (frameCount2 & 0x3) == 0;
	if (bool || bool_60_) {
	    for (int i_61_ = 0; i_61_ < 18; i_61_++) {
		int i_62_ = i_61_ + 20;
		if (bool_60_ && bufA[i_62_] != -1 && cellHealth[i_62_] == Integer.MAX_VALUE) {
		    if (bonusLevel != -1 && i_62_ == baseSlot) {
			loadTileCoords(bonusLevel);
			if (withinRadius(screenSlotX - (scratchInts[i_62_] - (ascentHeights[i_62_] >> 1)), screenSlotY - (advanceWidths[i_62_] - (slotHeight[i_62_] >> 1)), keyBase))
			    loseLevel();
		    }
		    if (i_62_ != baseSlot) {
			switch (iconFlags[i_61_]) {
			// Order timeouts: states 4 and 11 revert to 0 after 500 and state 5 after 5000; states
			// 12 and 9 switch to 11 after 6000 and 12000. State 2 never times out.
			case 4:
			    if (i_59_ > iconCount[i_61_] + 500) {
				setUnitOrder(i_61_, (byte) 0, -1, false);
				if (rowFlagB[cellTypes[i_61_]] != 7)
				    setBuildingState(cellTypes[i_61_], (byte) 7, i_61_, false);
			    }
			    break;
			case 11:
			    if (iconCount[i_61_] + 500 < i_59_)
				setUnitOrder(i_61_, (byte) 0, -1, false);
			    break;
			case 5:
			    if (i_59_ > iconCount[i_61_] + 5000)
				setUnitOrder(i_61_, (byte) 0, -1, false);
			    break;
			case 12:
			    if (i_59_ > iconCount[i_61_] + 6000)
				setUnitOrder(i_61_, (byte) 11, -1, true);
			    break;
			case 9:
			    if (i_59_ > iconCount[i_61_] + 12000)
				setUnitOrder(i_61_, (byte) 11, -1, true);
			    break;
			case 2:
			    break;
			default:
			    byte i_63_ = cellTypes[i_61_];
			    int i_64_ = rallyX[i_63_] - scratchInts[i_62_];
			    int i_65_ = rallyY[i_63_] - advanceWidths[i_62_];
			    // 102400 equals 25 << 12, and the 32768 below equals 8 << 12.
			    if (rowFlagB[i_63_] == 8 && withinRadius(i_64_, i_65_, 102400)) {
				setBuildingState(i_63_, (byte) 10, i_61_, false);
				break;
			    }
			    if (withinRadius(i_64_, i_65_, 32768)) {
				loadTileCoords(rowFlagA[i_63_]);
				if (rallyX[i_63_] == screenSlotX && rallyY[i_63_] == screenSlotY) {
				    releaseSlot(i_62_);
				    bestScore++;
				    // With difficulty2 above 1, reaching the goal always opens menu 3 and never
				    // wins here.
				    if (difficulty2 > 1 || bestScore <= remainingMoves())
					openMenu(3);
				    else
					winLevel();
				} else if (rowFlagB[i_63_] != 9) {
				    if (rallyPointSlot != -1) {
					i_48_ = toTileIndex(rallyX[i_63_]);
					i_49_ = toTileIndex(rallyY[i_63_]);
					// Row-major grid index.
					byte i_66_ = litFlags[i_49_ * gridWidth + i_48_];
					// The continue also skips the group handling at the bottom of the loop for
					// this index.
					if (i_66_ == 31 && canReach(i_62_))
					    continue;
				    }
				    rallyX[i_63_] = screenSlotX;
				    rallyY[i_63_] = screenSlotY;
				}
			    }
			    break;
			}
		    }
		}
		// From here i_61_ is used as a group index, the value stored in cellTypes, not as a unit
		// index.
		if (ownerCount[i_61_] > 0) {
		    // Passes only when the group is in state 2 and more than 500 has passed since pathXs;
		    // state 5 can never satisfy it.
		    if ((rowFlagB[i_61_] != 5 || pathXs[i_61_] + 5000 >= i_59_) && rowFlagB[i_61_] == 2 && pathXs[i_61_] + 500 < i_59_) {
			int i_67_ = findUnitSlot(i_61_);
			// Units of kind below 6 give state 7; the rest give state 8.
			setBuildingState(i_61_, bufA[i_67_] < 6 ? (byte) 7 : (byte) 8, i_67_ - 20, false);
		    }
		    if (bool && rowFlagB[i_61_] == 10) {
			for (int i_68_ = 0; i_68_ < 18; i_68_++) {
			    int i_69_ = i_68_ + 20;
			    if (bufA[i_69_] != -1) {
				if (cellTypes[i_68_] == i_61_) {
				    // Reload delay depends on difficulty: gridX for kinds below 8, colorTable2
				    // from 8 up.
				    i_50_ = gridX[difficulty];
				    if (bufA[i_69_] >= 8)
					i_50_ = colorTable2[difficulty];
				    if (iconFlags[i_68_] == 0) {
					cellFlags[i_68_] = 4;
					assignTarget(i_68_, findTargetFor(i_68_));
				    } else if (iconFlags[i_68_] == 2 && i_59_ > iconCount[i_68_] + i_50_) {
					cellFlags[i_68_] = 4;
					int i_70_ = iconY[i_68_];
					if (i_70_ != -1)
					    i_70_ = findTargetFor(i_68_);
					if (i_70_ != -1) {
					    int i_71_ = scratchInts[i_70_] - scratchInts[i_69_];
					    i_52_ = advanceWidths[i_70_] - advanceWidths[i_69_];
					    // Packs dx into the high 32 bits and dy into the low 32 bits; the mask
					    // keeps a negative dy from sign-extending over dx.
					    i_51_ = angleOf(((long) i_71_ << 32) | ((long) i_52_ & 0xffffffffL));
					    // Kind 10 fires three shots, at the aim angle -20, +0 and +20.
					    if (bufA[i_69_] == 10) {
						int i_72_ = i_51_ - 20;
						for (int i_73_ = 0; i_73_ < 3; i_73_++) {
						    i_53_ = 360 - i_72_;
						    // The sine of angle + 90 gives the x component; the y component is
						    // negated.
						    i_54_ = sinScaled(i_53_ + 90, sinePhase);
						    i_55_ = -sinScaled(i_53_, sinePhase);
						    i_56_ = scratchInts[i_69_] + i_54_;
						    i_57_ = advanceWidths[i_69_] + i_55_;
						    spawnProjectile(67, 2 << 12, scratchInts[i_69_], advanceWidths[i_69_], i_56_, i_57_, i_68_, -1, 0);
						    i_72_ += 20;
						}
					    } else {
						i_53_ = 360 - i_51_;
						i_54_ = sinScaled(i_53_ + 90, sinePhase);
						i_55_ = -sinScaled(i_53_, sinePhase);
						i_56_ = scratchInts[i_69_] + i_54_;
						i_57_ = advanceWidths[i_69_] + i_55_;
						spawnProjectile(67, 2 << 12, scratchInts[i_69_], advanceWidths[i_69_], i_56_, i_57_, i_68_, -1, 0);
					    }
					    // Resets the reload timer.
					    iconCount[i_68_] = i_59_;
					    int i_75_ = spawnProjectile(60, 2 << 12, scratchInts[i_69_], advanceWidths[i_69_], -1, -1, i_68_, -1, 0);
					    if (i_75_ != -1)
						cellHealth[i_75_] = 150;
					    setUnitDirection(i_68_, (byte) dominantAxisBits(posX[i_70_] - posX[i_69_], posY[i_70_] - posY[i_69_]), false);
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	}
    }

  private static final void refreshCells() {

    for (int i = 0; i < 18; i++) {
      byte b1;
      if ((b1 = bufA[i + 20]) != -1)
        if (cellHealth[i + 20] == Integer.MAX_VALUE)
          updateUnitMove(i);
    }

  }

  public static final int getRallyX(int paramInt) {
    byte b1 = cellTypes[paramInt];
    // Returns -1 while the unit has an active order; updateUnitMove treats -1 as no rally point.
    if (iconFlags[paramInt] != 0)
      return -1;
    return rallyX[b1];
  }

  public static final int getRallyY(int paramInt) {
    byte b1 = cellTypes[paramInt];
    if (iconFlags[paramInt] != 0)
      return -1;
    return rallyY[b1];
  }

  private static final void updateUnitMove(int paramInt) {
    byte b1 = cellTypes[paramInt];
    byte b2 = rowFlagB[b1];
    int i;
    // colorTable gives the speed for each group state; 0 means that state does not move.
    if ((i = colorTable[b2]) == 0 || baseSlot == -1)
      return;
    int j = paramInt + 20;
    int unitX = scratchInts[j];
    int k = advanceWidths[j];
    int b3 = 0;
    int b4 = 0;
    int m = getRallyX(paramInt);
    int n = getRallyY(paramInt);
    if (b2 > 4 && m != -1 && n != -1) {
      // Direction bits: 2 = +x, 8 = -x, 4 = +y, 1 = -y
      byte dirBits = buildingLevel[paramInt];
      // Each axis becomes +17, -17 or 0, and opposite bits cancel. Bits 0x2|0x4 give (17, 17),
      // which the next lines shift left by 12.
      b3 = ((((dirBits & 0x2) == 0) ? 0 : 1) + (((dirBits & 0x8) == 0) ? 0 : -1)) * 17;
      dirBits = buildingLevel[paramInt];
      b4 = ((((dirBits & 0x4) == 0) ? 0 : 1) + (((dirBits & 0x1) == 0) ? 0 : -1)) * 17;
      b3 <<= 12;
      b4 <<= 12;
      if (cellStates[paramInt] + 500 < playerY()) {
        // Steers straight at the rally point once more than 500 has passed since the last facing
        // change. ownerCount of the group must be nonzero here. Example: 40960 left to go with
        // ownerCount 2 gives a step of 10240.
        b3 = (m - unitX) / (ownerCount[b1] << 1);
        b4 = (n - k) / (ownerCount[b1] << 1);
      }
      if (j == baseSlot) {
        int dx = m - unitX;
        int dy = n - k;
        // The base unit snaps onto the rally point when it is within one step, so it cannot
        // overshoot and swing back and forth.
        if (((dx < 0) ? -dx : dx) <= ((b3 < 0) ? -b3 : b3) + 1)
          b3 = dx;
        if (((dy < 0) ? -dy : dy) <= ((b4 < 0) ? -b4 : b4) + 1)
          b4 = dy;
      }
    }
    // These two statics carry the step into resolveCollisions, whose pushApart calls add to them.
    // They must be set before that call and read back after it.
    screenWidth = b3;
    cursorRow = b4;
    if (((screenWidth < 0) ? -screenWidth : screenWidth) <= 0 && ((cursorRow < 0) ? -cursorRow : cursorRow) <= 0) {
      // Standing still resets the walk frame on even ticks, unless the frame is 4.
      if (cellFlags[paramInt] != 4 && (tickCounter & 1) == 0)
        cellFlags[paramInt] = 0;
      return;
    }
    boolean bool = resolveCollisions(j, unitX, k);
    int moveX = screenWidth;
    int i_30_ = cursorRow;
    int i_31_ = computeDistanceRatio(moveX, i_30_, i);
    // The division is done in long so that the << 12 cannot overflow an int.
    moveUnit(j, (int) (((long) moveX << 12) / i_31_), (int) (((long) i_30_ << 12) / i_31_), true, bool);
    // Facing follows movement only when unblocked and more than 500 after the last facing change.
    if (!bool && cellStates[paramInt] + 500 < playerY())
      setUnitDirection(paramInt, (byte) dominantAxisBits(m - unitX, n - k), false);
  }

 private static final boolean resolveCollisions(int paramInt1, int paramInt2, int paramInt3) {
    boolean bool = false;
    int i = paramInt2 - (ascentHeights[paramInt1] >> 1);
    int tileType = paramInt3 - (slotHeight[paramInt1] >> 1);
    for (int b1 = 0; b1 < 38; b1++) {
      if (bufA[b1] != -1 && b1 != paramInt1) {
        // The mover's centre is scratchInts minus half its width; the other object's centre is
        // posX plus half its width.
        int i_11_ = i - (posX[b1] + (ascentHeights[b1] >> 1));
        int i_12_ = tileType - (posY[b1] + (slotHeight[b1] >> 1));
        int i_13_ = (ascentHeights[paramInt1] + ascentHeights[b1]) >> 1;
        int i_14_ = (slotHeight[paramInt1] + slotHeight[b1]) >> 1;
        if (((i_11_ < 0) ? -i_11_ : i_11_) < i_13_)
          if (((i_12_ < 0) ? -i_12_ : i_12_) < i_14_) {
            // Slots below 20 block the mover. If the mover hits the base unit, it costs 2 damage
            // and the mover stops. If the base moves into a unit, that unit stops and no push is
            // applied.
            if (b1 < 20) {
              bool = true;
            } else if (b1 == baseSlot) {
              applyDamage(2);
              stopUnit(paramInt1, -1, true);
            } else if (paramInt1 == baseSlot && b1 >= 20) {
              applyDamage(2);
              stopUnit(b1, -1, true);
              continue;
            }
            pushApart(i_11_, i_12_, i_13_, i_14_);
          }
      }
    }
    int b2 = toTileIndex(paramInt2 - (ascentHeights[paramInt1] >> 1));
    int b3 = toTileIndex(paramInt3 - (slotHeight[paramInt1] >> 1));
    byte int_15_ = getTile(b2, b3);
    // Tiles 4 and 22 block movement, and the tile counts as 17 << 12 on each side.
    if (int_15_ == 4 || int_15_ == 22) {
      bool = true;
      int i_16_ = tileToPixel(b2);
      int i_17_ = tileToPixelAlt(b3);
      int i_18_ = i - i_16_;
      int i_19_ = tileType - i_17_;
      int i_20_ = (ascentHeights[paramInt1] + (17 << 12)) >> 1;
      int i_21_ = (slotHeight[paramInt1] + (17 << 12)) >> 1;
      pushApart(i_18_, i_19_, i_20_, i_21_);
    }
    return bool;
  }

  private static final void pushApart(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Each square is shifted back by 12 to keep the fixed-point scale. The floor of 1 avoids
    // dividing by zero when both centres coincide.
    int i = max(integerSqrt((int) ((long) paramInt1 * paramInt1 >> 12) + (int) ((long) paramInt2 * paramInt2 >> 12)), 1);
    int dirX = (int) (((long) paramInt1 << 12) / i);
    int dirY = (int) (((long) paramInt2 << 12) / i);
    // Forces the push onto a diagonal: the smaller component takes the larger one's size, and the
    // sign relation is kept. A zero component counts as having the opposite sign.
    if (((dirX < 0) ? -dirX : dirX) < ((dirY < 0) ? -dirY : dirY)) {
      if (signum(dirX) != signum(dirY)) {
        dirX = -dirY;
      } else {
        dirX = dirY;
      }
    } else if (signum(dirX) != signum(dirY)) {
      dirY = -dirX;
    } else {
      dirY = dirX;
    }
    int gapX = paramInt3 - paramInt1;
    screenWidth += (int) ((long) dirX * ((gapX < 0) ? -gapX : gapX) >> 12) / 1;
    int gapY = paramInt4 - paramInt2;
    cursorRow += (int) ((long) dirY * ((gapY < 0) ? -gapY : gapY) >> 12) / 1;
  }

  public static final boolean moveUnit(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean1, boolean paramBoolean2) {
    if (paramInt2 == 0 && paramInt3 == 0)
      return true;
    int i = posX[paramInt1] + paramInt2;
    int b1 = posY[paramInt1] + paramInt3;
    int b2 = scratchInts[paramInt1] + paramInt2;
    int b3 = advanceWidths[paramInt1] + paramInt3;
    // Leaving the map releases the object and returns false; mainFlush's route loop relies on
    // this.
    if (b2 < 0 || i > mapPixelWidth || b3 < 0 || b1 > mapHeightLimit) {
      releaseSlot(paramInt1);
      return false;
    }
    posX[paramInt1] = i;
    posY[paramInt1] = b1;
    scratchInts[paramInt1] = b2;
    advanceWidths[paramInt1] = b3;
    cacheA[paramInt1] = paramInt2;
    cacheB[paramInt1] = paramInt3;
    if (paramInt1 == baseSlot) {
      baseScreenX = b2;
      baseScreenY = b3;
      byte b4 = cellTypes[baseSlot - 20];
      // 69632 equals 17 << 12.
      if (selectedUnitSlot != -1 && cellHealth[selectedUnitSlot] == Integer.MAX_VALUE && withinRadius(rallyX[b4] - b2, rallyY[b4] - b3, 69632))
        releaseSlot(selectedUnitSlot);
      scrollToTarget(true);
    }
    if (paramBoolean1 && paramInt1 >= 20 && paramInt1 < 38) {
      int b5 = paramInt1 - 20;
      // The walk frame advances only on even ticks and wraps at 2 or 4.
      if ((tickCounter & 0x1) == 0) {
        cellFlags[b5]++;
        if ((b5 == baseSlot || bufA[b5] == 1) &&
          cellFlags[b5] >= 2) {
          cellFlags[b5] = 0;
        } else if (cellFlags[b5] >= 4) {
          cellFlags[b5] = 0;
        }
      }
      if (paramBoolean2)
        setUnitDirection(b5, (byte) dominantAxisBits(paramInt2, paramInt3), false);
    }
    return true;
  }

  public static final void setUnitDirection(int paramInt1, byte paramByte, boolean paramBoolean) {
    // While active, the base unit's facing changes only when forced.
    if (paramInt1 + 20 == baseSlot && active && !paramBoolean)
      return;
    // cellStates records when the facing last changed; the 500 checks in updateUnitMove measure
    // from it.
    if (paramByte != buildingLevel[paramInt1])
      cellStates[paramInt1] = playerY();
    if (paramInt1 + 20 == baseSlot)
      scrollToTarget(false);
    buildingLevel[paramInt1] = paramByte;
  }

  public static final boolean updateRoute(int paramInt) {
      int i = paramInt + 38;
      int m;
      int b1;
      int b2;
      int k;

      // Returns true unless the object was released. Objects with no target (-1) and kind 62 are
      // left where they are.
      if (colA[paramInt] == -1 || bufA[i] == 62) return true;
      byte b = bufA[i];
      b1 = colA[paramInt] - (posX[i] + ascentHeights[i]);
      b2 = bitmapIndex[paramInt] - (posY[i] + slotHeight[i]);
      // Kinds 63..69 are released on arrival; kind 62 has already returned above.
      if (b1 == 0 && b2 == 0 && b >= 62 && b <= 69) {
          releaseSlot(paramInt + 38);
          return false;
      }
      // Travel speed depends on the object's kind
      k = slotCapacityD;
      switch (b) {
          case 52:
              k = slotCapacityB << 1;
              break;

          case 62:
              k = slotCapacityE;
              break;

          case 63:
          case 66:
          case 68:
              k = mainIndex;
              break;

          case 64:
              k = rowCount;
              // Kind 64 slows as its timer runs out: rowCount 8 with 500 left gives 1 + 8 * 500 /
              // 1000 = 5. The leading 1 keeps the speed above zero.
              if (cellHealth[i] < 1000) {
                  k = 1 + k * cellHealth[i] / 1000;
              }
              break;

          case 67:
              k = rowCount;
              break;

          default:
              break;
      }
      m = computeDistanceRatio(b1, b2, k);
      moveUnit(i, (int) (((long) b1 << 12) / m), (int) (((long) b2 << 12) / m), true, false);
      return true;
  }

  }
