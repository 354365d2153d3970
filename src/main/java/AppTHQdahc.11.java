import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
    public static boolean inputEnabled;
    public static int screenHeight;
    public static int frameCounter;
    public static int frameCounter2;
    public static int[] cellRotations = new int[72];
    public static int menuCount;
    public static final int[] audioOffsets = new int[10];
    public static final Object[] slotObjects = new Object[10];
    public static final int[] audioParents = new int[10];
    public static final byte[] buffer;
    public static int gameVariant;
    public static int animTick;
    public static volatile int gameState;
    public static boolean dirty;
    public static AudioPlayer audioPlayer;
    public static boolean flagB;
    public static boolean allLevelsUnlocked;
    public static byte difficulty;
    public static boolean cheatUnlocked;
    public static int cameraX;
    public static int mapPixelWidth;
    public static int mapHeightLimit;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int buildingSlotCount;
    public static final int rowCount;
    public static final int slotCapacityE;
    public static final int mainIndex;
    public static final int[] colorTable;
    public static final int[] gridX;
    public static final int[] colorTable2;
    public static final int keyBase;
    public static int activeNonTargets;
    public static int[] cellHealth;
    public static byte[] cellKinds;
    public static int baseSlot;
    public static int[] bufferA;
    public static byte[] buildingLevel;
    public static int[] cellStates;
    public static byte[] buildingType;
    public static byte[] cellTypes;
    public static byte[] cellFlags;
    public static int[] rallyX;
    public static int[] rallyY;
    public static int[] ownerCount;
    public static byte[] rowFlagA;
    public static byte[] rowFlagB;
    public static int[] pathXs;
    public static int[] colA;
    public static int[] bitmapIndex;
    public static int[] colC;
    public static int[] colD;
    public static int[] bonusList;
    public static int[] colF;
    public static int[] colG;
    public static int screenWidth;
    public static int cursorRow;
    public static int cursorCol;
    public static int cursorX;
    public static int cellCount;
    public static String[] labels;
    public static int bestScore;
    public static int baseScreenX;
    public static int baseScreenY;
    public static int bossX;
    public static int bossTimer;
    public static int bonusLevel;
    public static int bonusCell;
    public static boolean dialogReady;
    public static boolean dialogDirty;
    public static final int maxLevels;
    public static int offsetBase;
    public static Image backImage;
    public static Graphics backBuffer;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int bottomEdge;
    public static int originY;
    public static boolean nearBottom;
    public static int screenSlotX;
    public static int screenSlotY;
    public static int gridWidth;
    public static int gridHeight;
    public static byte[] cacheBytes;
    public static byte[] litFlags;
    public static int[] colorPalette;
    public static int[] frameDelays;
    public static int hitCount;
    public static int angleVelocity;
    public static boolean animating;
    public static boolean dirty2;
    public static StringBuffer textBuffer;
    public static int bestScore2;
    public static int bestScore3;
    public static int lastCell;
    public static int rowSpan;
    public static int colSpan;
    public static boolean cursorValid;
    public static boolean baseAlive;
    public static int elapsedTime;
    public static int bonusFlag;
    public static final int sinePhase;

    public static int introX;
    public static int introY;
    public static int cameraX2;
    public static int cameraY;
    public static boolean active;
    public static int heldCell;
    public static int pendingCell;
    public static int queuedCell;
    public static int baseAngle;
    public static int spinSpeed;
    public static int selectedUnitSlot;
    public static boolean canUndo;
    public static boolean quitting;
    public static boolean hardMode;
    public static int difficulty2;
    public static String defaultMenuText;
    public static int deaths;
    public static int attempts;
    public static int successes;
    public static int combo;
    public static Clock playerSprite;
    public static Clock enemySprite;
    public static int frameCount2;
    public static boolean[] cleared;
    public static boolean[] flagsB;
    public static boolean moved;
    public static int phase;

    /**
     * Turns the input bits into a damped spin. Bit 2 steers by -1 and bit 8 by +1. hitCount then
     * follows baseAngle through a second damped spring. Each step is capped at 19 degrees a frame.
     */
    public static final void updateAngle() {
        int i = 0;
        byte b1 = 31;
        byte b2 = 10;
        int j = getInputFlags(false);
        i += ((j & 2) != 0 ? -1 : 0);
        i += ((j & 8) != 0 ? 1 : 0);
        // Pressing against the current spin drops it to zero at once instead of slowing it down
        // over several frames.
        if(i != 0 && signum(AppTHQdahc.spinSpeed) == -signum(i)) AppTHQdahc.spinSpeed = 0;
        // 31/10 in integer maths gives a kick of 3 per frame. Holding a direction from rest gives
        // 3*9/10 = 2, then (2+3)*9/10 = 4, and settles at 27, which the cap cuts to 19. After
        // release the spin decays 2 -> 1 -> 0.
        AppTHQdahc.spinSpeed += i * b1 / b2;
        AppTHQdahc.spinSpeed = (9 * AppTHQdahc.spinSpeed) / b2;
        baseAngle = normalizeAngle(baseAngle + min((AppTHQdahc.spinSpeed < 0 ? -AppTHQdahc.spinSpeed : AppTHQdahc.spinSpeed), 19) * signum(AppTHQdahc.spinSpeed));
        // hitCount chases baseAngle. The gap is added to its velocity and then damped by the same
        // 9/10.
        i = baseAngle - hitCount;
        if(i != 0 && signum(AppTHQdahc.angleVelocity) == -signum(i)) AppTHQdahc.angleVelocity = 0;
        AppTHQdahc.angleVelocity += i;
        AppTHQdahc.angleVelocity = (9 * AppTHQdahc.angleVelocity) / b2;
        hitCount += min((AppTHQdahc.angleVelocity < 0 ? -AppTHQdahc.angleVelocity : AppTHQdahc.angleVelocity), 19) * signum(AppTHQdahc.angleVelocity);
    }

    public static final void updateMotion() {
        // No motion while the level is inactive or while baseAlive is set.
        if(!active || baseAlive) return;
        updateAngle();
        scrollToTarget(false);
        updateTrack();
        // With a last cell set, the cell only advances while a key is held and isCellReady()
        // agrees.
        if(lastCell != -1) {
            if(!isAnyKeyHeld()) return;
            if(isCellReady()) updateCell();
        }
    }

    /**
     * Returns early when there is no spin, unless forced. startLevel and setOrientation rely on
     * this returning early only when spinSpeed is 0.
     */
    public static final void scrollToTarget(boolean force) {
        if(!force && spinSpeed == 0) return;
        int i = AppTHQdahc.baseAngle;
        int j = AppTHQdahc.sinePhase;
        // Packs two signed 32-bit values into one long: the sinScaled of angle+90 in the high half
        // and the negated sinScaled of the angle in the low half. The mask keeps the negative low
        // half from sign-extending over the high half. The two are unpacked with >> 32 and an
        // (int) cast.
        long l = ((long) sinScaled(i + 90, j) << 32 | (long) -sinScaled(i, j) & 4294967295L);
        introX = AppTHQdahc.baseScreenX + (int) (l >> 32);
        introY = AppTHQdahc.baseScreenY + (int) l;
        i = introX - AppTHQdahc.baseScreenX;
        j = introY - AppTHQdahc.baseScreenY;
        int absX = i < 0 ? -i : i;
        int absY = j < 0 ? -j : j;
        int diff = absX - absY;
        // snap to the dominant axis unless the direction is close to diagonal
        if((diff < 0 ? -diff : diff) > min(absX, absY) << 1) {
            if(absX > absY) j = 0;
            else i = 0;
        }
        // Building arrays are indexed by slot minus 20.
        if(baseSlot != -1) buildingLevel[baseSlot - 20] = (byte) quadrantBits(i, j);
        int k = AppTHQdahc.baseScreenX;
        int m = AppTHQdahc.baseScreenY;
        // computeAngles leaves its result in cameraTargetX/Y. The value for the base is saved in
        // i/j before the second call overwrites it.
        computeAngles(k, m);
        i = AppTHQdahc.cameraTargetX;
        j = AppTHQdahc.cameraTargetY;
        computeAngles(introX, introY);
        // The camera moves 1/11 of the way from the base's target toward the orbit point's target.
        cameraX2 = i - (i - AppTHQdahc.cameraTargetX) / 11;
        cameraY = j - (j - AppTHQdahc.cameraTargetY) / 11;
    }

    public static final void trackSelectedCell() {
        if(baseSlot == -1) return;
        // The rally point is placed on the opposite side of the held cell from the facing. 69632
        // is 17 << 12, one tile in 12-bit fixed point.
        int j = normalizeAngle(baseAngle - 180);
        int k = 69632;
        long l = ((long) sinScaled(j + 90, k) << 32 | (long) -sinScaled(j, k) & 4294967295L);
        j = 0;
        k = 0;
        byte b1 = buildingType[baseSlot - 20];
        if(heldCell != -1) {
            loadTileCoords(heldCell);
            // Rally arrays are indexed by building type, not by slot.
            AppTHQdahc.rallyX[b1] = AppTHQdahc.screenSlotX + (int) (l >> 32);
            AppTHQdahc.rallyY[b1] = AppTHQdahc.screenSlotY + (int) l;
        }
    }

    public static final void updateTrack() {
        if(spinSpeed == 0) return;
        trackSelectedCell();
    }

    public static final int currentCellIndex() {
        // Adds random jitter that grows with |spinSpeed|, in the direction of the spin. With no
        // spin it returns baseAngle.
        return baseAngle + randomBelow(1 + ((AppTHQdahc.spinSpeed < 0 ? -AppTHQdahc.spinSpeed : AppTHQdahc.spinSpeed))) * signum(AppTHQdahc.spinSpeed);
    }

    public static final void selectCell(int i) {
        // Reselecting the held cell, or any selection while quitting, does nothing.
        if(heldCell == i || quitting) return;
        // With nothing held yet, the cell is only queued.
        if(heldCell == -1) {
            AppTHQdahc.queuedCell = i;
            return;
        }
        if(selectedUnitSlot != -1) {
            releaseSlot(selectedUnitSlot);
        }
        if(i != -1) {
            pendingCell = i;
            loadTileCoords(i);
            selectedUnitSlot = spawnProjectile(50, 1, screenSlotX, screenSlotY, -1, -1, -1, i, -1);
            // Once a unit spawns, it carries the selection. The rally point is set directly only
            // when no slot could be spawned.
            if(selectedUnitSlot != -1) {
                cellHealth[selectedUnitSlot] = 1000;
                return;
            }
            if(baseSlot != -1) {
                byte b1 = buildingType[baseSlot - 20];
                loadTileCoords(pendingCell);
                AppTHQdahc.rallyX[b1] = screenSlotX;
                AppTHQdahc.rallyY[b1] = screenSlotY;
                heldCell = pendingCell;
                // The queued cell becomes the next pending one, and the queue is emptied.
                pendingCell = AppTHQdahc.queuedCell;
                AppTHQdahc.queuedCell = -1;
            }
        }
    }

    public static final void cancelSelection() {
        if(pendingCell == -1) return;
        if(heldCell == -1) {
            queuedCell = -1;
        } else {
            pendingCell = -1;
            if(selectedUnitSlot != -1) {
                releaseSlot(selectedUnitSlot);
            }
        }
        finishTransition();
    }

    /**
     * Takes a single direction bit: 1, 2, 4 or 8. Any other value leaves baseAngle and spinSpeed
     * as they were but still syncs hitCount.
     */
    public static final void setOrientation(byte i) {
        switch(i) {
        case 1: // '\001'
            baseAngle = 90;
            // A nonzero spin is needed so that scrollToTarget(false) does not return early.
            spinSpeed = 1;
            break;

        case 2: // '\002'
            baseAngle = 0;
            spinSpeed = 1;
            break;

        case 4: // '\004'
            baseAngle = 270;
            spinSpeed = 1;
            break;

        case 8: // '\b'
            baseAngle = 180;
            spinSpeed = 1;
            break;
        }
        // Setting hitCount equal to baseAngle stops the follower spring from swinging after a
        // jump.
        hitCount = baseAngle;
        scrollToTarget(false);
    }

    public static final void showMenu() {
        initTables2();
    }

    public static final void startLevel() {
        canUndo = false;
        quitting = false;
        // The 90-entry arrays are created once and reused by later levels.
        if(colorPalette == null) {
            colorPalette = new int[90];
            frameDelays = new int[90];
        }
        difficulty2 = 0;
        attempts = 0;
        successes = 0;
        combo = 0;
        Assets2.reset();
        loadBuildings();
        readRecordBytes("/levels", getEffectiveMode(), false);
        int i = 0;
        // Level record layout: a width byte and a height byte, then width*height tile bytes in
        // row-major order, then a count byte followed by that many (kind, x, y) triples.
        gridWidth = buffer[i++];
        gridHeight = buffer[i++];
        // Map size in 12-bit fixed point at 17 pixels per tile.
        mapPixelWidth = (17 * gridWidth) << 12;
        mapHeightLimit = (17 * gridHeight) << 12;
        // The height times 1/sqrt(2) in pixels. Example: height 10 gives 170*170 >> 1 = 14450,
        // whose isqrt is 120.
        cameraX = isqrt(17 * gridHeight * 17 * gridHeight >> 1);
        // Always 4096: (17 << 24) / (17 << 12).
        buildingSlotCount = (int) (((long) (17 << 12 << 12)) / ((17 << 12)));
        Assets2.load(i = readLevelCells(readGrid(i)));
        // hardMode is on once the last level of the current difficulty block (index 11) is
        // cleared.
        hardMode = cleared[11 + difficulty * 12];
        resetRally();
        resetCounters();
        sortRenderOrder();
        // Difficulty 0 starts with 3 rows and the others with 2. totalBonus pays 5000 per row.
        rowSpan = difficulty == 0 ? 3 : 2;
        loadTileCoords(2);
        baseScreenX = screenSlotX;
        baseScreenY = screenSlotY;
        // Forced, because spinSpeed may be 0 at this point and the view still has to be placed.
        scrollToTarget(true);
    }

    public static final void resetLevel() {
        initTables2();
        // 289 is 17*17 entries.
        for(int i = 0; i < 289; i++) {
            cacheBytes[i] = 0;
            litFlags[i] = 0;
        }
        Assets.clear();
        defaultMenuText = null;
    }

    public static final void winLevel() {
        // Set before cancelSelection, so selectCell ignores any further selection.
        quitting = true;
        cancelSelection();
        clearBoard();
        defaultMenuText = getText(198);
        openMenu(0);
    }

    public static final void loseLevel() {
        // The elapsed time is carried into bestScore, which timeBonus charges at -100 per point.
        bestScore += elapsedTime;
        canUndo = true;
        cursorValid = true;
        cancelSelection();
        clearBoard();
        if(canContinue()) {
            defaultMenuText = getText(198);
        } else {
            defaultMenuText = getText(197);
        }
        openMenu(0);
    }

    private static final int readLevelCells(int i) {
        int j = buffer[i++];
        for(int k = 0; k < j; k++) {
            byte b1 = buffer[i++];
            // Byte coordinates are signed and scaled by 4, minus 8 pixels. *17/17 leaves the value
            // unchanged. Example: 10 gives 32 px.
            int l = ((int) buffer[i++] << 2) * 17 / 17 - 8;
            int i1 = ((int) buffer[i++] << 2) * 17 / 17 - 8;

            int k1 = l << 12;
            int l1 = i1 << 12;
            switch(b1) {
            case 75: // 'K'
                int k10 = 8;
                int l10 = 17;
                spawnUnit(45, k10 << 12, l10 << 12, k1, l1);
                // falls through: the tile is set as well

            default:
                // Rounds to the nearest tile and breaks ties downward. 32 px is 131072, which is
                // tile 1 with a remainder of 61440, more than half of 69632, so it becomes tile 2.
                // Java division truncates toward zero for negative values.
                setTileIndex(k1 / 69632 + (k1 % 69632 > 34816 ? 1 : 0), l1 / 69632 + (l1 % 69632 > 34816 ? 1 : 0), b1);
                break;

            case 42: // '*'
                int j1 = 8;
                int l2 = 8;
                spawnUnit(13, j1 << 12, l2 << 12, k1, l1);
                break;

            case 78: // 'N'
                int i2 = 8;
                int i3 = 17;
                spawnUnit(11, i2 << 12, i3 << 12, k1, l1);
                break;

            case 79: // 'O'
                int j2 = 17;
                int j3 = 8;
                spawnUnit(12, j2 << 12, j3 << 12, k1, l1);
                break;

            case 45: // '-'
            case 47: // '/'
            case 49: // '1'
                int k2 = 61;
                int k3 = 23;
                spawnUnit(40, k2 << 12, k3 << 12, k1, l1);
                break;

            case 46: // '.'
            case 48: // '0'
                int l3 = 20;
                int l4 = 70;
                spawnUnit(41, l3 << 12, l4 << 12, k1, l1);
                break;

            case 71: // 'G'
                int i4 = 8;
                int i5 = 8;
                spawnUnit(17, i4 << 12, i5 << 12, k1, l1);
                break;

            case 73: // 'I'
                int j4 = 8;
                int j5 = 8;
                spawnUnit(19, j4 << 12, j5 << 12, k1, l1);
                break;

            case 72: // 'H'
                int k4 = 8;
                int k5 = 8;
                spawnUnit(20, k4 << 12, k5 << 12, k1, l1);
                break;

            case 70: // 'F'
                int l5 = 8;
                int j6 = 8;
                spawnUnit(18, l5 << 12, j6 << 12, k1, l1);
                break;

            case 56: // '8'
                int j7 = 7;
                int j8 = 7;
                spawnUnit(23, j7 << 12, j8 << 12, k1, l1);
                break;

            case 74: // 'J'
                int j9 = 4;
                int k9 = 4;
                spawnUnit(21, j9 << 12, k9 << 12, k1, l1);
                break;

            case 43: // '+'
                int w = 17;
                int x = 17;
                spawnUnit(70, w << 12, x << 12, k1, l1);
                break;

            case 77: // 'M'
                int y = 51;
                int z = 51;
                spawnUnit(46, y << 12, z << 12, k1, l1);
                break;

            case 69: // 'E'
                int l11 = 11;
                int i12 = 11;
                // The boss's spawned slot is kept in bossX.
                bossX = spawnUnit(16, l11 << 12, i12 << 12, k1, l1);
                bossTimer = 5;
                break;

            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
                int j12 = 5;
                int k12 = 5;
                // Kinds '3' to '6' map to unit types 24 to 27.
                spawnUnit(24 + (b1 - 51), j12 << 12, k12 << 12, k1, l1);
                break;

            // These kinds are skipped. They neither spawn a unit nor set a tile.
            case 55: // '7'
            case 57: // '9'
            case 59: // ';'
            case 60: // '<'
            case 61: // '='
            case 62: // '>'
            case 63: // '?'
            case 64: // '@'
            case 65: // 'A'
            case 66: // 'B'
            case 67: // 'C'
                break;

            case 44: // ','
                int l12 = 12;
                int i13 = 12;
                spawnUnit(22, l12 << 12, i13 << 12, k1, l1);
                break;
            }
        }

        return i;
    }

    private static final int readGrid(int i) {
        for(int j = 0; j < gridHeight; j++) {
            for(int k = 0; k < gridWidth; k++) {
                placeCell(k, j, buffer[i]);
                i++;
            }
        }

        return i;
    }

    private static final void placeCell(int i, int j, byte b1) {
        setTile(i, j, b1);
    }

    /**
     * Returns the index within the current difficulty's block of 12, even for the hard block at
     * 12..23. Returns 12 when every level is cleared.
     */
    public static final int firstFreeSlot() {
        if(difficulty == 0) {
            for(int i = 0; i < 12; i++) {
                if(!cleared[i]) {
                    return i;
                }
            }

        } else {
            for(int j = 0; j < 12; j++) {
                if(!cleared[j + 12]) {
                    return j;
                }
            }

        }
        return 12;
    }

    public static int freeSlotCount() {
        return firstFreeSlot();
    }

    public static final String levelLabel(int i) {
        setMessageText(getText(219));
        replacePlaceholder(textBuffer, 0, String.valueOf(i + 1));
        return textBuffer.toString();
    }

    public static String levelLabelAt(int i) {
        return levelLabel(i);
    }

    public static String progressText() {
        setMessageText(getText(192));
        replacePlaceholder(textBuffer, 0, String.valueOf(levelValue(animTick)));
        if(flagsB[animTick + difficulty * 12]) {
            replacePlaceholder(textBuffer, 1, getText(193));
        } else {
            replacePlaceholder(textBuffer, 1, "");
        }
        return textBuffer.toString();
    }

    public static final void showTitle(int i) {
        setMessageText(getText(84 + i));
        replacePlaceholder(textBuffer, 0, String.valueOf(remainingMoves()));
        defaultMenuText = textBuffer.toString();
    }

    public static final boolean canContinue() {
        // Continuing is always allowed while quitting, or when no rows are left and there is no
        // base.
        if(quitting || rowSpan <= 0 && !baseAlive && baseSlot == -1) {
            return true;
        }

        if(difficulty2 == 0 || difficulty2 == 1) {
            if(remainingMoves() < bestScore) {
                return true;
            }
        } else if(difficulty2 == 2 && deaths > 0) {
            return true;
        }

        return false;
    }

    public static final void setMode(int i) {
        difficulty2 = i;

        if(difficulty2 == 2) {
            // Mode 2 starts deaths at the table value, so deaths then counts down.
            deaths = remainingMoves();
        }
    }

    public static final int remainingMoves() {
        return tableLookup(8, getEffectiveMode(), difficulty == 0 ? 0 : 1);
    }

    public static String statsText() {
        return buildStatsText();
    }

    public static final String buildStatsText() {
        int i = 0;

        // Guards against dividing by zero when nothing was attempted.
        if(attempts > 0) {
            i = (successes * 100) / attempts;
        }

        setMessageText(getText(194));
        replacePlaceholder(textBuffer, 28, getText(200));
        
        int mode = getEffectiveMode();

        if(mode != 14) {
            if(mode == 5 || mode == 12) {
                replacePlaceholder(textBuffer, 20, getText(209));
                replacePlaceholder(textBuffer, 21, getText(210));
            } else {
                replacePlaceholder(textBuffer, 20, getText(201));

                if(bestScore > 0) {
                    replacePlaceholder(textBuffer, 21, getText(202));
                } else {
                    replacePlaceholder(textBuffer, 21, getText(203));
                }
            }

            replacePlaceholder(textBuffer, 22, getText(204));

            if(i >= 100) {
                replacePlaceholder(textBuffer, 23, getText(206));
            } else {
                replacePlaceholder(textBuffer, 23, getText(205));
            }

            replacePlaceholder(textBuffer, 24, getText(207));
            replacePlaceholder(textBuffer, 25, getText(208));
        } else {
            replacePlaceholder(textBuffer, 24, getText(211));
            replacePlaceholder(textBuffer, 25, getText(212));
        }

        if(colSpan == 0) {
            replacePlaceholder(textBuffer, 27, getText(193));
        } else {
            replacePlaceholder(textBuffer, 27, "");
        }
        
        replacePlaceholder(textBuffer, 12, String.valueOf(bestScore2));
        replacePlaceholder(textBuffer, 0, String.valueOf(bestScore));
        // Placeholders 1 and 2 both show the same time bonus.
        replacePlaceholder(textBuffer, 1, String.valueOf(timeBonus()));
        replacePlaceholder(textBuffer, 2, String.valueOf(timeBonus()));
        replacePlaceholder(textBuffer, 3, String.valueOf(i));
        replacePlaceholder(textBuffer, 4, String.valueOf(efficiencyBonus()));
        replacePlaceholder(textBuffer, 5, String.valueOf(efficiencyBonus()));
        replacePlaceholder(textBuffer, 6, String.valueOf(combo));
        replacePlaceholder(textBuffer, 7, String.valueOf(comboBonus()));
        // i is reused here for the table value minus deaths.
        i = (-deaths + remainingMoves());
        replacePlaceholder(textBuffer, 8, String.valueOf(i));
        replacePlaceholder(textBuffer, 9, String.valueOf(penaltyBonus()));
        replacePlaceholder(textBuffer, 10, String.valueOf(rowSpan));
        replacePlaceholder(textBuffer, 11, String.valueOf(totalBonus()));
        replacePlaceholder(textBuffer, 26, String.valueOf(bestScore3));
        return textBuffer.toString();
    }

    public static final int timeBonus() {
        // 500 when there is no recorded time, otherwise -100 per point. Example: 3 gives -300.
        if(bestScore <= 0) {
            return 500;
        } else {
            return -100 * bestScore;
        }
    }

    public static final int efficiencyBonus() {
        if(attempts == 0) {
            return 0;
        }
        int i = 100 * successes / attempts;
        int k;

        // A perfect rate pays 3000. Below that, each percent above 40 pays 25. Example: 80% pays
        // 1000 and 99% pays 1475.
        if(i >= 100) {
            k = 3000;
        } else {
            k = max(i - 40, 0) * 25;
        }
        return k;
    }

    public static final int comboBonus() { return combo * 100; }

    public static final int penaltyBonus() {
        // Only negative deaths pay. Example: -2 gives 600.
        int i = deaths >= 0 ? 0 : -deaths;
        return 300 * i;
    }

    public static final int totalBonus() {
        // Example: 3 rows on difficulty 1 gives 5000*3*2 = 30000.
        return 5000 * rowSpan * (difficulty != 1 ? 1 : 2);
    }

    public static final void resetProgress() {
        if(cleared == null) {
            // There are two blocks of 12 levels, one for each difficulty.
            cleared = new boolean[24];
            flagsB = new boolean[24];
        }
        for(int i = 0; i < 12; i++) {
            cleared[i] = false;
            cleared[i + 12] = false;
            flagsB[i] = false;
            flagsB[i + 12] = false;
        }

        // Level 0 of the first block always starts cleared.
        cleared[0] = true;
        moved = true;
        animTick = 0;
    }

    public static final void stepSprites() {
        playerSprite.start();
        // The enemy sprite is started, stopped and resumed only while baseAlive is false, but
        // updateFrame always ticks it.
        if(!baseAlive) enemySprite.start();
    }

    public static final void moveSprites() {
        playerSprite.stop();
        if(!baseAlive) enemySprite.stop();
    }

    public static final void animateSprites() {
        playerSprite.resume();
        if(!baseAlive) enemySprite.resume();
    }

    public static final void updateFrame() {
        frameCount2++;
        playerSprite.tick();
        enemySprite.tick();

        // A pending 61 or 65 uses up the whole frame and skips the camera and cell updates. dirty2
        // wins over animating.
        if(!canUndo) {
            boolean flag = false;

            if(dirty2) {
                setPendingIndex(61);
                dirty2 = false;
                flag = true;
            } else if(animating) {
                setPendingIndex(65);
                animating = false;
                flag = true;
            }

            if(flag) {
                sortRenderOrder();
                return;
            }
        }
        
        if(baseSlot != -1 && !baseAlive && (quitting || canUndo) && activeNonTargets == 0) {
            activateRow();
        }

        if(quitting && activeNonTargets == 0) {
            setPendingIndex(64);
        }

        Assets2.update();
        updateView();
        updateMotion();
        updateCells();
        Assets.update(playerX());
        int k = offsetBase;
        int l = baseScreenX - k;
        int i1 = baseScreenY - k;
        computeAngles(l, i1);
        int j1 = AppTHQdahc.cameraTargetX;
        int k1 = AppTHQdahc.cameraTargetY;
        // nearBottom is set when the target is within 102 of bottomEdge.
        nearBottom = AppTHQdahc.cameraTargetY - bottomEdge <= 102;
        computeAngles(introX, introY);
        // The camera eases 1/16 of the way toward the orbit target. The arithmetic shift rounds
        // toward negative infinity.
        int l1 = j1 - (j1 - AppTHQdahc.cameraTargetX >> 4);
        int i2 = k1 - (k1 - AppTHQdahc.cameraTargetY >> 4);
        // While shaking, a small random offset is added to each axis.
        if(Assets.shaking) {
            l1 += -1 + randomBelow(3);
            i2 += -1 + randomBelow(3);
        }
        clampCamera(l1, i2);

        cursorCol = enemySprite.time;
    }

    public static String titleText() { return getText(63); }

    public static String helpText() { return getText(64); }

    public static String exitText() { return getText(216); }

    public static void handleKey(int keyCode) {
        if(!inputEnabled) {
            return;
        }

        int gameState = getStateCode();

        switch(keyCode) {
        case 21381: 
            // Several codes only act when getStateCode() is 11.
            if(gameState != 11) break;
            Assets2.cheatActive = true;
            deaths = 0;
            flagsB[animTick] = true;
            break;

        case 21573: 
            allLevelsUnlocked = true;
            cheatUnlocked = true;
            cleared[12] = true;
            break;

        case 13696: 
            for(int j = 0; j < 12; j++) {
                cleared[j] = true;
            }

            break;

        case 13697: 
            allLevelsUnlocked = true;
            cheatUnlocked = true;
            cleared[12] = true;
            for(int k = 0; k < 12; k++) {
                cleared[k + 12] = true;
            }

            break;

        // Marks levels 0 to 9 cleared and flagged, then clears the flag for level 10.
        case 13680: 
            for(int l = 0; l < 10; l++) {
                cleared[l] = true;
                flagsB[l] = true;
            }

            flagsB[10] = false;
            break;

        case 22680:
            if(bonusCell != -1) {
                bonusFlag = 1;
                // Does nothing when there is no bonus cell.
                cellFlags[bonusCell - 20] = (byte) bonusFlag;
            }

            break;

        case 26214: 
            cursorValid = true;
            break;

        case 25463: 
            if(gameState != 11) break;
            setPendingText(getText(68));
            break;

        case 4369: 
            if(gameState != 11) break;
            winLevel();
            break;
        }
    }

    public static final int playerX() { return playerSprite.time; }

    public static final int playerY() { return enemySprite.time; }

    public static final void pauseGame2() {
        showMenu();
        phase = 1;
    }

    public static final void resumeGame() {
        animateSprites();
        phase = 2;
    }

    public static void stopGame() {
        // Resumes first when phase is 3 or more, so the sprites are running again before the level
        // is reset.
        if(phase >= 3) resumeGame();

        resetLevel();
        phase = 1;
    }
}
