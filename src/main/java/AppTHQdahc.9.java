import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Main MIDlet. Holds the slot tables (slots 0-19, 20-37 and 38-52): placing, sorting, releasing and
// querying them, plus tile and marker lookups, input checks, label and text drawing, and the
// queued text messages.
public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
    public static AppTHQdahc midlet;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCount;
    public static int frameCounter2;
    public static final int[] soundIds = new int[10];
    public static final Object[] slotObjects = new Object[10];
    public static final int[] audioParents = new int[10];
    public static int currentSoundIndex = -1;
    public static boolean paused;
    public static final String[] langStrings = new String[226];
    public static int frameCount;
    public static byte[][] dataBlocks;
    public static byte[][] spriteData;
    public static byte[][] tileData;
    public static int levelIndex;
    public static int gameMode;
    public static int clockMs;
    public static int imageTime;
    public static final Clock timer;
    public static int stateIndex;
    public static int optionIndex;
    public static boolean dirty;
    public static AudioPlayer audioPlayer;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean audioEnabled;
    public static boolean unlockAll;
    public static byte difficulty;
    public static boolean cheatUnlocked;
    public static int cameraX;
    public static int mapPixelWidth;
    public static int mapH;
    public static int cameraTargetY;
    public static int deltaX;
    public static int deltaY;
    public static int buildingSlotCount;
    public static final int slotCapacityA;
    public static final int slotCapacityB;
    public static final int slotCapacityC;
    public static final int slotCapacityD;
    public static final int slotCapacityE;
    public static final int mainIndex;
    public static final int[] colorTable;
    public static final int[] gridX;
    public static final int[] colorTable2;
    public static final int keyBase;
    private static int slotCountA;
    public static int slotCountB;
    private static int slotCountC;
    public static int slotCountD;
    public static byte[] slotKinds;
    public static int[] posX;
    public static int[] posY;
    public static int[] anchorX;
    public static int[] anchorY;
    public static int[] slotWidth;
    public static int[] slotHeight;
    private static int[] cacheA;
    private static int[] cacheB;
    public static int[] cellHealth;
    public static byte[] cellKinds;
    public static int baseSlot;
    public static int[] renderOrder;
    public static byte[] buildingLevel;
    public static byte[] cellTypes;
    public static byte[] animRow;
    public static byte[] iconFlags;
    public static int[] iconY;
    public static byte[] buildingType;
    public static int[] buildingDeadline;
    public static int[] iconCount;
    public static int[] rallyX;
    public static int[] rallyY;
    public static int[] ownerCount;
    public static byte[] rowFlagA;
    public static byte[] rowFlagB;
    public static int[] pathXs;
    public static int[] colA;
    public static int[] colB;
    public static int[] colC;
    public static int[] colD;
    public static int[] linkedUnit;
    public static int[] colF;
    public static int[] colG;
    public static int messageSlot;
    public static String[] labels;
    public static int bestScore;
    public static int baseScreenX;
    public static int baseScreenY;
    public static int bossSlot;
    public static int bonusLevel;
    public static int bonusCell;
    public static final int messagePos;
    public static Graphics backBuffer;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int viewOriginY;
    public static int viewOriginX;
    public static boolean messageAtTop;
    public static int screenSlotX;
    public static int screenSlotY;
    public static int cursorGridX;
    public static int cursorGridY;
    public static int gridWidth;
    public static int gridHeight;
    public static byte[] tileMap;
    public static byte[] markerMap;
    public static int[] markerX;
    public static int[] markerY;
    public static boolean demoMode;
    private static String pendingText;
    public static boolean animating;
    public static boolean queueActive;
    private static int[] queuedTextIds;
    public static int[] queuedColorIds;
    public static int queuePos;
    public static int queueLength;
    public static int backgroundColor;
    public static int fadeFromColor;
    public static StringBuffer textBuffer;
    public static int bestScore2;
    public static int bestScore3;
    public static int[] bestScores;
    public static boolean baseAlive;
    public static int comboCount;
    public static int lastCombo;
    public static int rallyPointSlot;
    public static boolean active;
    public static int selectedUnitSlot;
    public static int difficulty2;
    public static String defaultMenuText;

    /**
     * Puts a unit in slots 0-19 and returns its slot, or -1 when all 20 are taken or the position
     * is off the map. The count is raised before placing because a failed placeUnit calls
     * releaseSlot, which lowers it again.
     */
    public static final int spawnUnit(int kind, int w, int h, int x, int y) {
        if (slotCountA == 20) {
            return -1;
        }
        int slot = findFreeSlot(0);
        slotCountA++;
        slotKinds[slot] = (byte) kind;
        registerSlot(slot);
        cellHealth[slot] = Integer.MAX_VALUE;
        // In effective mode 2, a unit of kind 40 or 41 becomes the rally point.
        if (getEffectiveMode() == 2 && (kind == 40 || kind == 41)) {
            rallyPointSlot = slot;
        }
        if (placeUnit(slot, x, y, w, h)) {
            // Kinds above 39 get cell kind 2 and the rest get 1; this runs only after a successful
            // placement.
            if (kind > 39) {
                cellKinds[slot] = 2;
            } else {
                cellKinds[slot] = 1;
            }
            return slot;
        }
        return -1;
    }

    /**
     * Puts a building in slots 20-37 (index = slot - 20) and returns the slot, or -1. Owner and
     * ownerCount are set before placeUnit so that releaseSlot can undo them if placement fails.
     */
    public static final int spawnBuilding(int type, int x, int y, byte owner) {
        if (slotCountB == 18) {
            return -1;
        }
        int slot = findFreeSlot(20);
        int index = slot - 20;
        buildingType[index] = (byte) tableLookup(9, type - 0, 1);
        buildingDeadline[index] = -1;
        animRow[index] = 0;
        cellTypes[index] = owner;
        cellHealth[slot] = Integer.MAX_VALUE;
        ownerCount[owner]++;
        setUnitOrder(index, (byte) 0, -1, true);
        slotCountB++;
        slotKinds[slot] = (byte) type;
        registerSlot(slot);
        // Type 0 is the base, given a deadline 5000 ms ahead. Type 10 is the bonus cell, which is
        // ordered toward the current base.
        if (type == 0) {
            baseAlive = false;
            baseSlot = slot;
            buildingDeadline[index] = currentTime() + 5000;
        } else if (type == 10) {
            bonusCell = slot;
            setUnitOrder(index, (byte) 2, baseSlot, true);
        }
        int tile = tableLookup(9, type - 0, 0);
        // The table entry is shifted left 12 bits, so a value of 2 gives a side of 8192.
        int size = tile << 12;
        if (placeUnit(slot, x, y, size, size)) {
            if (type == 0 && active) {
                scrollToTarget(true);
            } else if (type == 10) {
                // A bonus cell's level comes from the direction from its corner to the base screen
                // point.
                buildingLevel[index] = (byte) dominantAxisBits(baseScreenX - posX[slot], baseScreenY - posY[slot]);
            } else {
                buildingLevel[index] = 4;
            }
            return slot;
        }
        return -1;
    }

    /**
     * Returns the first free slot from start up to 52, or -1. The per-range caps checked by the
     * callers keep the answer inside their own range.
     */
    public static final int findFreeSlot(int start) {
        for (int slot = start; slot < 53; slot++) {
            if (slotKinds[slot] == -1) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Puts a projectile in slots 38-52 (index = slot - 38) and returns the slot, or -1. Kinds 49
     * and 50 are left out of slotCountD, and releaseSlot skips them the same way.
     */
    public static final int spawnProjectile(int kind, int size, int x, int y, int targetX, int targetY, int ownerSlot, int payloadA, int payloadB) {
        if (slotCountC == 15) {
            return -1;
        }
        int slot = findFreeSlot(38);
        int index = slot - 38;
        linkedUnit[index] = ownerSlot;
        colC[index] = payloadA;
        colD[index] = payloadB;
        colF[index] = frameTime();
        cellHealth[slot] = Integer.MAX_VALUE;
        slotCountC++;
        slotKinds[slot] = (byte) kind;
        registerSlot(slot);
        if (kind < 49 || kind > 50) {
            slotCountD++;
        }
        if (placeUnit(slot, x, y, size, size)) {
            setTargetPoint(index, targetX, targetY);
            return slot;
        }
        return -1;
    }

    /**
     * A -1 in either coordinate means no target point, and the heading is then -1.
     */
    public static final void setTargetPoint(int index, int x, int y) {
        colA[index] = x;
        colB[index] = y;
        if (x != -1 && y != -1) {
            // dx in the high word, dy in the low word
            int angle = angleOf((long) (x - anchorX[index + 38]) << 32 | y - anchorY[index + 38] & 0xffffffffL);
            colG[index] = angle + 45;
            return;
        }
        colG[index] = -1;
    }

    /**
     * The anchor is the bottom-right corner and pos is anchor minus size. A slot that cannot be
     * placed is released here, so callers must already have counted and registered it.
     */
    public static final boolean placeUnit(int slot, int x, int y, int w, int h) {
        if (x >= 0 && x - w <= mapPixelWidth && y >= 0 && y - w <= mapH) {
            anchorX[slot] = x;
            anchorY[slot] = y;
            posX[slot] = x - w;
            posY[slot] = y - h;
            slotWidth[slot] = w;
            slotHeight[slot] = h;
            return true;
        }
        releaseSlot(slot);
        return false;
    }

    /**
     * renderOrder is kept packed at the front and ended by -1. A new slot goes into the first -1
     * entry.
     */
    private static final void registerSlot(int slot) {
        for (int i = 0; i < 53; i++) {
            if (renderOrder[i] == -1) {
                renderOrder[i] = slot;
                return;
            }
        }
    }

    /**
     * Depth sort done in place. Later entries that overlap this slot's area and lie behind it are
     * moved up one place, and the slot is put after them, so it is drawn later. The key is the
     * product of the centre coordinates shifted right 12 bits, worked in long to avoid overflow.
     */
    public static final void sortRenderOrder() {
        for (int i = 0; i < 53; i++) {
            if (renderOrder[i] != -1) {
                int slot = renderOrder[i];
                int x = anchorX[slot];
                int y = anchorY[slot];
                int area = (int) ((long) (x - (slotWidth[slot] >> 1)) * (y - (slotHeight[slot] >> 1)) >> 12);
                int insert = i;
                for (int j = i + 1; j < 53 && renderOrder[j] != -1; j++) {
                    int other = renderOrder[j];
                    if (posX[other] < x && posY[other] < y && (posX[slot] > anchorX[other] || posY[slot] > anchorY[other]
                            || area > (int) ((long) (anchorX[other] - (slotWidth[other] >> 1)) * (anchorY[other] - (slotHeight[other] >> 1)) >> 12))) {
                        renderOrder[insert] = other;
                        insert = j;
                    }
                }
                renderOrder[insert] = slot;
            }
        }
    }

    /**
     * Lowers the counter of the slot's range and drops any global references to the slot. It then
     * removes the slot from renderOrder by moving later entries down one place.
     */
    public static final void releaseSlot(int slot) {
        if (slot < 20) {
            slotCountA--;
            if (slot == bossSlot) {
                bossSlot = -1;
            }
        } else if (slot < 38) {
            if (slot == baseSlot) {
                baseSlot = -1;
            }
            if (slot == bonusCell) {
                bonusCell = -1;
            }
            slotCountB--;
            int index = slot - 20;
            // ownerCount is read before it is lowered, so a value of 1 means this was the owner's
            // last building.
            if (difficulty2 == 1 && cellTypes[index] > 0 && rowFlagB[cellTypes[index]] == 9 && ownerCount[cellTypes[index]] == 1) {
                winLevel();
            }
            if (cellTypes[index] != -1) {
                ownerCount[cellTypes[index]]--;
            }
        } else {
            byte kind = slotKinds[slot];
            if (kind < 49 || kind > 50) {
                slotCountD--;
            }
            if (slot == messageSlot) {
                messageSlot = -1;
                clearMessages();
            }
            int index = slot - 38;
            // For kinds 67 and 68, linkedUnit holds a building index. That building's order is
            // reset only if the building still exists.
            if (kind == 67) {
                int target = linkedUnit[index];
                if (target != -1 && slotKinds[target] != -1) {
                    setUnitOrder(target, (byte) 0, -1, false);
                }
            } else if (kind == 68) {
                int target = linkedUnit[index];
                if (target != -1 && slotKinds[target] != -1) {
                    animRow[target] = 0;
                    if (iconFlags[target] == 1) {
                        setUnitOrder(target, (byte) 0, -1, false);
                    }
                }
            } else if (kind >= 62 && kind <= 66 && colD[index] == 0) {
                if (comboCount >= 4) {
                    lastCombo = comboCount;
                    updateComboMessage();
                }
                comboCount = 0;
            } else if (gameMode == 14 && kind == 50) {
                queueEffect(difficulty == 1 ? 75 : 50, slot);
            }
            if (selectedUnitSlot == slot) {
                selectedUnitSlot = -1;
            }
            slotCountC--;
        }
        // The kind is cleared before the shift, and the shift stops at the first -1 entry.
        slotKinds[slot] = -1;
        boolean shifting = false;
        for (int i = 0; i < 52; i++) {
            if (renderOrder[i] == slot) {
                shifting = true;
            }
            if (shifting) {
                renderOrder[i] = renderOrder[i + 1];
            }
            if (renderOrder[i] == -1) {
                break;
            }
        }
        // The loop copies only up to index 51, so the last entry is cleared here.
        renderOrder[52] = -1;
    }

    /**
     * Only for projectile slots, since linkedUnit is read at slot - 38. Checks the first 38 slots
     * and skips the projectile's own linked building. A bounding-box test comes first, then the
     * precise check for the range.
     */
    public static final boolean collidesWithAny(int slot) {
        int x1 = posX[slot];
        int y1 = posY[slot];
        int x2 = anchorX[slot];
        int y2 = anchorY[slot];
        int x3 = x1 - (cacheA[slot] >> 1);
        int y3 = y1 - (cacheB[slot] >> 1);
        int x4 = x3 - slotWidth[slot];
        int y4 = y3 - slotHeight[slot];
        for (int other = 0; other < 38; other++) {
            if (slotKinds[other] != -1 && other != slot && (other < 20 || linkedUnit[slot - 38] != other - 20)) {
                if ((x2 >= posX[other] && anchorX[other] >= x1 && y2 >= posY[other] && anchorY[other] >= y1)
                        || (x4 >= posX[other] && anchorX[other] >= x3 && y4 >= posY[other] && anchorY[other] >= y3)) {
                    if (other < 20) {
                        if (collidesWithUnit(slot, other)) {
                            return true;
                        }
                    } else if (collidesWithBuilding(slot, other)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static final int getUnitPower(int slot) {
        if (slot < 38 && slot >= 20) {
            // Level plus 13 per animation row, for example level 4 with row 2 gives 30. Slots
            // outside 20-37 give 0.
            return buildingLevel[slot - 20] + animRow[slot - 20] * 13;
        }
        return 0;
    }

    public static final boolean hasBaseMoved() {
        // With no base, it counts as moved.
        if (baseSlot == -1) {
            return true;
        }
        byte owner = cellTypes[baseSlot - 20];
        if (anchorX[baseSlot] == rallyX[owner] && anchorY[baseSlot] == rallyY[owner]) {
            return false;
        }
        return true;
    }

    /**
     * index is an owner. State 5 cannot be changed for 3000 ms after it is set, and state 10 can
     * be changed only with force.
     */
    public static final void setBuildingState(int index, byte state, int target, boolean force) {
        if ((rowFlagB[index] == 5 && currentTime() < pathXs[index] + 3000) || (rowFlagB[index] == 10 && !force)) {
            return;
        }
        rowFlagB[index] = state;
        pathXs[index] = currentTime();
        // State 7 points the owner's rally at its marker and sends its idle buildings (orders 0, 5
        // and 11) there with order 4.
        if (state == 7) {
            loadMarkerPosition(rowFlagA[index]);
            rallyX[index] = screenSlotX;
            rallyY[index] = screenSlotY;
            for (int j = 0; j < 18; j++) {
                if (cellTypes[j] == index && (iconFlags[j] == 0 || iconFlags[j] == 11 || iconFlags[j] == 5)) {
                    setUnitOrder(j, (byte) 4, -1, false);
                }
            }
        }
        if (state == 10) {
            int found = -1;
            if (target != -1) {
                found = findTargetFor(target);
            }
            if (found != -1 && found != baseSlot) {
                rallyX[index] = posX[found];
                rallyY[index] = posY[found];
            } else {
                rallyX[index] = baseScreenX;
                rallyY[index] = baseScreenY;
            }
        }
        // States 0-4 reset the animation row of every building this owner has.
        if (state <= 4) {
            for (int j = 0; j < 18; j++) {
                if (cellTypes[j] == index) {
                    animRow[j] = 0;
                }
            }
        }
    }

    /**
     * index is a building index, and -1 is ignored. A type 10 building never goes back to order 0.
     * Orders 9 and 12 can be replaced only with force.
     */
    public static final void setUnitOrder(int index, byte order, int target, boolean force) {
        if (index != -1) {
            if (slotKinds[index + 20] == 10 && order == 0) {
                return;
            }
            if (force || (iconFlags[index] != 9 && iconFlags[index] != 12)) {
                iconCount[index] = currentTime();
                iconFlags[index] = order;
                iconY[index] = target;
            }
        }
    }

    /**
     * Finds the nearest building other than the base, by Manhattan distance to its centre. Only
     * buildings whose health is still at its initial maximum count. A maxDist of -1 means no
     * limit, and -1 is returned when nothing is found.
     */
    public static final int findNearestEnemy(int x, int y, int maxDist) {
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int slot = 20; slot < 38; slot++) {
            if (slotKinds[slot] != -1 && slot != baseSlot && cellHealth[slot] >= Integer.MAX_VALUE) {
                int dxRaw = x - (anchorX[slot] - (slotWidth[slot] >> 1));
                int dx = dxRaw < 0 ? -dxRaw : dxRaw;
                int dyRaw = y - (anchorY[slot] - (slotHeight[slot] >> 1));
                int dy = dyRaw < 0 ? -dyRaw : dyRaw;
                if (dx + dy < bestDist) {
                    bestDist = dx + dy;
                    best = slot;
                }
            }
        }
        if (maxDist != -1) {
            if (bestDist <= maxDist) {
                return best;
            }
            return -1;
        }
        return best;
    }

    /**
     * The message box is a kind 48 projectile, and its health is its remaining time. While a bonus
     * level is set, only option 0 is shown.
     */
    public static final int showMessage(int option) {
        if (bonusLevel != -1 && option != 0) {
            return -1;
        }
        if (messageSlot == -1) {
            clearMessages();
            messageSlot = spawnProjectile(48, 1, messagePos, messagePos, -1, -1, -1, option, messageAtTop ? 0 : 1);
            if (messageSlot != -1) {
                cellHealth[messageSlot] = 2000;
            }
        } else if (firstMessageIndex() == option) {
            cellHealth[messageSlot] = 2000;
        }
        switch (option) {
            case 0:
                if (difficulty2 <= 1 && bestScore > remainingMoves()) {
                    setMessageText(getText(113));
                    replacePlaceholder(textBuffer, 0, String.valueOf(bestScore));
                    labels[option] = textBuffer.toString();
                } else {
                    labels[option] = defaultMenuText;
                }
                cellHealth[messageSlot] = 3000;
                break;
            case 1:
                break;
            case 2:
                updateComboMessage();
                break;
            case 3:
                setMessageText(getText(113));
                replacePlaceholder(textBuffer, 0, String.valueOf(bestScore));
                labels[option] = textBuffer.toString();
                break;
            default:
                labels[option] = getText(112 + option);
                break;
        }
        return messageSlot;
    }

    public static final void updateComboMessage() {
        setMessageText(getText(112));
        replacePlaceholder(textBuffer, 0, String.valueOf(comboCount >= 4 ? comboCount : lastCombo));
        labels[2] = textBuffer.toString();
    }

    public static final int findUnitSlot(int owner) {
        int found = -1;
        for (int j = 0; j < 18; j++) {
            if (cellTypes[j] == owner) {
                found = j + 20;
                break;
            }
        }
        return found;
    }

    public static final void clearMessages() {
        for (int i = 0; i < 5; i++) {
            labels[i] = null;
        }
    }

    public static final int firstMessageIndex() {
        for (int i = 0; i < 5; i++) {
            if (labels[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static final String getFirstMessage() {
        return labels[firstMessageIndex()];
    }

    /**
     * owner is a building index. Odd owner values attack the boss while one exists. In effective
     * mode 9, a building not of kind 9 picks the nearest kind 9 building that is closer than the
     * base. Otherwise the target is the base.
     */
    public static final int findTargetFor(int owner) {
        int target = baseSlot;
        int slot = owner + 20;
        if (bossSlot != -1 && (cellTypes[owner] & 1) == 1) {
            target = bossSlot;
        } else if (getEffectiveMode() == 9 && slotKinds[slot] != 9) {
            int dxRaw = baseScreenX - anchorX[slot];
            int dyRaw = baseScreenY - anchorY[slot];
            int bestDist = (dxRaw < 0 ? -dxRaw : dxRaw) + (dyRaw < 0 ? -dyRaw : dyRaw);
            for (int j = 0; j < 18; j++) {
                int candidate = j + 20;
                if (slotKinds[candidate] != -1 && candidate != slot && slotKinds[candidate] == 9) {
                    int dxOther = anchorX[candidate] - anchorX[slot];
                    int dyOther = anchorY[candidate] - anchorY[slot];
                    int dist = (dxOther < 0 ? -dxOther : dxOther) + (dyOther < 0 ? -dyOther : dyOther);
                    if (bestDist > dist) {
                        bestDist = dist;
                        target = candidate;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Turns the bonus cell into a kind 58 projectile that lasts 1600. The cell is released only if
     * that spawn worked.
     */
    public static final void fireRallyShot(int sourceKind) {
        int shot;
        if (bonusCell != -1 && (shot = spawnProjectile(58, 1, anchorX[bonusCell], anchorY[bonusCell], -1, -1, -1, sourceKind, -1)) != -1) {
            cellHealth[shot] = 1600;
            releaseSlot(bonusCell);
        }
    }

    public static final void clampCamera(int x, int y) {
        // x is kept between viewOriginX + 96 and viewOriginX + 110. For example, with an origin of
        // 0 an x of 50 becomes 96, giving cameraOffsetX 8.
        if (x < viewOriginX + 88 + 8) {
            x = viewOriginX + 88 + 8;
        }
        if (x > viewOriginX + 206 - 88 - 8) {
            x = viewOriginX + 206 - 88 - 8;
        }
        if (y > viewOriginY + 206 - 102 - 8) {
            y = viewOriginY + 206 - 102 - 8;
        }
        if (y < viewOriginY + 102) {
            y = viewOriginY + 102;
        }
        cameraOffsetX = x - 88;
        cameraOffsetY = y - 102;
    }

    public static final void setTile(int x, int y, byte value) {
        tileMap[y * gridWidth + x] = value;
    }

    /**
     * value is used both as the cell's marker id and as an index into markerX and markerY, so it
     * must be a valid array index. The marker keeps the pixel position of the last cell set with
     * it.
     */
    public static final void setMarker(int x, int y, byte value) {
        markerMap[y * gridWidth + x] = value;
        // pixel x in the high word, pixel y in the low word
        long packed = (long) tileToPixelX(x) << 32 | tileToPixelY(y) & 0xffffffffL;
        markerX[value] = (int) (packed >> 32);
        markerY[value] = (int) packed;
    }

    public static final byte getTile(int x, int y) {
        // Cells outside the grid read as 0.
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
            byte tile = tileMap[y * gridWidth + x];
            return tile;
        }
        return 0;
    }

    public static final void loadMarkerPosition(int index) {
        screenSlotX = markerX[index];
        screenSlotY = markerY[index];
    }

    /**
     * Scans row by row and keeps the first match. If no cell matches, the cursor stays where it
     * was.
     */
    public static final void findMarker(int type) {
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if (markerMap[y * gridWidth + x] == type) {
                    cursorGridX = x;
                    cursorGridY = y;
                    return;
                }
            }
        }
    }

    public static final void drawSpriteInView(int sprite, int x, int y, int anchor) {
        drawSprite(backBuffer, sprite, x - viewOriginX, y - viewOriginY, anchor);
    }

    /**
     * Up (1) wins over down (4), and left (8) wins over right (2), so opposite bits never appear
     * together. repeat is not used by the checks.
     */
    public static int getInputFlags(boolean repeat) {
        int flags = 0;
        if (isUpHeld(repeat)) {
            flags = 1;
        } else if (isDownHeld(repeat)) {
            flags = 4;
        }
        if (isLeftHeld(repeat)) {
            flags |= 8;
        } else if (isRightHeld(repeat)) {
            flags |= 2;
        }
        return flags;
    }

    public static boolean isDownHeld(boolean repeat) {
        // Game action or numeric key: DOWN or key 8, UP or 2, LEFT or 4, RIGHT or 6, and FIRE or 5
        // or 7.
        if (!isGameActionDown(6) && !isKeyDown(56)) {
            return false;
        }
        return true;
    }

    public static boolean isUpHeld(boolean repeat) {
        if (!isGameActionDown(1) && !isKeyDown(50)) {
            return false;
        }
        return true;
    }

    public static boolean isLeftHeld(boolean repeat) {
        if (!isGameActionDown(2) && !isKeyDown(52)) {
            return false;
        }
        return true;
    }

    public static boolean isRightHeld(boolean repeat) {
        if (!isGameActionDown(5) && !isKeyDown(54)) {
            return false;
        }
        return true;
    }

    public static boolean isFireHeld() {
        if (!isGameActionDown(8) && !isKeyDown(53) && !isKeyDown(55)) {
            return false;
        }
        return true;
    }

    public static int getLayoutMode() {
        return 3;
    }

    public static String getHelpText(int index) {
        return getText(69 + index);
    }

    public static String getTitleText() {
        return getText(58 + levelIndex);
    }

    public static final String getHintText() {
        return getText(69 + levelIndex);
    }

    public static String getStatusText() {
        return getText(58 + levelIndex);
    }

    public static final void readDemoMode() {
        // The application property must be exactly TRUE after trimming, and case matters. If it is
        // absent, demo mode is off.
        String property = ((MIDlet) midlet).getAppProperty("Demo-Mode");
        demoMode = property != null && "TRUE".equals(property.trim());
    }

    public static final int getEffectiveMode() {
        // Demo mode always reports mode 3, whatever gameMode holds.
        if (demoMode) {
            return 3;
        }
        return gameMode;
    }

    public static final int decodeInt(byte[] data, int offset) {
        return readInt(data, offset);
    }

    public static final int decodeBytes(byte[] data, int offset, int length) {
        return writeInt(data, offset, length);
    }

    public static int getTileCount() {
        return getLanguageCount();
    }

    public static String getLayerName(int index) {
        return getLanguageNames()[index];
    }

    public static int drawLabel(Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        return drawTextBlock(graphics, text, start, count, x, y, flags, 5);
    }

    public static int drawLabelCentered(Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        return drawTextBlock(graphics, text, start, count, x, y, flags, 5);
    }

    /**
     * Flag 1 centres the text and flag 8 right-aligns it with a 2 px gap. Only bits 0x32 go on to
     * the font, and bit 4 is always added. Flag 0x10 also moves the text down a quarter of the
     * font height. The returned width is the measured one, not counting the extra 1 px after each
     * character.
     */
    public static final int drawTextBlock(Graphics graphics, Object text, int start, int count, int x, int y, int flags, int fontType) {
        int step = getTimerTicks() / 3;
        int height = fontHeight(fontType);
        int width = measureText(fontType, text, start, count);
        if ((flags & 1) != 0) {
            x -= width >> 1;
        }
        if ((flags & 8) != 0) {
            x -= width + 2;
        }
        int fontFlags = 4 | (flags & 0x32);
        if ((fontFlags & 0x10) != 0) {
            y += height >> 2;
        }
        // one character at a time, each shifted vertically along a wave
        for (int line = 0; line < count; line++) {
            // The wave phase moves with the timer ticks divided by 3 and with x. Its height is one
            // sixth of the font height.
            x += drawFontObject(fontType, graphics, text, start + line, 1, x, y + sinScaled(step + x * 600 / 176, height / 6), fontFlags) + 1;
        }
        return width;
    }

    public static final void setMessageText(String text) {
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    public static final void setPendingText(String text) {
        pendingText = text;
        animating = true;
    }

    /**
     * Fades from fadeFromColor to the current entry's colour over 500 ms. For example, after 250
     * ms the ratio is 50, an even mix.
     */
    public static final void updateBackgroundColor() {
        int color = LevelTable.levelColors[queuedColorIds[queuePos]];
        if (backgroundColor != color) {
            int ratio = min(100, getElapsedTime() * 100 / 500);
            if (ratio < 100) {
                backgroundColor = blendColor(fadeFromColor, 100 - ratio, color, ratio);
                return;
            }
            backgroundColor = color;
        }
    }

    /**
     * Demo mode leaves the queue inactive. The arrays are made once with 10 entries each and are
     * reused afterwards.
     */
    public static final void resetTextQueue() {
        if (!demoMode) {
            queueActive = true;
            queuePos = 0;
            queueLength = 0;
            fadeFromColor = -1;
            if (queuedTextIds == null) {
                queuedTextIds = new int[10];
                queuedColorIds = new int[10];
            }
        }
    }

    public static final void queueText(int textId, int colorId) {
        if (!demoMode) {
            // The first queued entry sets the background at once, with no fade.
            if (queueLength == 0) {
                backgroundColor = LevelTable.levelColors[colorId];
            }
            queuedTextIds[queueLength] = textId;
            queuedColorIds[queueLength] = colorId;
            queueLength++;
        }
    }

    public static String getPendingText() {
        return pendingText;
    }

    public static String getCurrentText() {
        return buildQueuedText();
    }

    public static String getNextText() {
        return buildQueuedText();
    }

    public static String getHelpKeyText() {
        return getText(90);
    }

    public static final int getCurrentColorId() {
        return queuedColorIds[queuePos];
    }

    public static final String buildQueuedText() {
        setMessageText(getText(queuedTextIds[queuePos]));
        return textBuffer.toString();
    }

    public static String getPrevText() {
        return buildQueuedText();
    }

    public static String getLabelText() {
        return buildQueuedText();
    }

    public static final void resetCounters() {
        bestScore2 = 0;
        bestScore3 = 0;
    }

    public static String getScoreText() {
        setMessageText(getText(196));
        replacePlaceholder(textBuffer, 0, String.valueOf(bestScore3));
        return textBuffer.toString();
    }

    /**
     * Makes the 24-entry array on first use and zeroes both halves of 12.
     */
    public static final void clearHistory() {
        if (bestScores == null) {
            bestScores = new int[24];
        }
        for (int i = 0; i < 12; i++) {
            bestScores[i] = 0;
            bestScores[i + 12] = 0;
        }
    }
}
