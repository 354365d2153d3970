import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable
{
    public static AppTHQdahc midlet;
    public static Graphics graphics;
    public static int screenWidth2;
    public static int screenHeight;
    public static int x0;
    public static int y0;
    public static int[] pressedKeys = new int[72];
    public static int frameCounter;
    public static final int[] audioOffsets = new int[10];
    public static final Object[] slotObjects = new Object[10];
    public static final int[] audioParents = new int[10];
    public static int activeSoundIndex = -1;
    public static boolean paused;
    public static int[] progressCounts;
    public static int cursorIndex;
    public static int bufferLength;
    public static boolean confirmed;
    public static byte[][] tileData;
    public static Font[] fonts;
    public static int digitBuffer;
    public static int[][] tileMap;
    public static int[] menuCursor;
    public static int itemTotal;
    public static int focusIndex;
    public static int gameVariant;
    public static int animTick;
    public static int tableIndex;
    public static Image[] images2;
    public static int clockMs;
    public static int imageTime;
    public static int tickCounter;
    public static volatile int gameState;
    private static long[] stateMask;
    public static int[] lastIndex;
    public static final Clock timer;
    public static int stateIndex;
    private static int[] queueSlots;
    public static int[] handlerIds;
    private static int queueSize;
    public static int stateStartTime;
    public static int sessionOpen;
    public static int flagsCounter;
    public static boolean dirty;
    private static boolean wasBusy;
    private static boolean wasPaused;
    public static AudioPlayer audioPlayer;
    private static int scrollStart;
    private static int scrollEnd;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean audioEnabled;
    private static boolean busyFlag;
    private static int lastSelection;
    public static boolean allowCheats;
    public static byte difficulty;
    public static boolean cheatUnlocked;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int deltaX;
    public static int deltaY;
    public static int messageCount;
    public static final int tileset;
    public static final int[] fixedValues;
    private static int activeUnits;
    public static int activeBuildings;
    private static int activeProjectiles;
    public static int activeNonTargets;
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
    public static byte[] cellKinds;
    public static int baseSlot;
    public static int[] bufferA;
    public static byte[] buildingLevel;
    public static int[] cellStates;
    public static byte[] cellTypes;
    public static byte[] cellFlags;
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
    public static int[] bitmapIndex;
    public static int[] colC;
    public static int[] colD;
    public static int[] bonusList;
    public static int[] colF;
    public static int[] colG;
    public static int totalSlots;
    public static int cursorCol;
    public static int cursorX;
    public static int cellCount;
    public static String[] labels;
    public static int bestScore;
    public static int baseScreenX;
    public static int baseScreenY;
    public static int bossX;
    public static int bonusLevel;
    public static int bonusCell;
    public static boolean dialogReady;
    public static boolean dialogDirty;
    public static int[] valueTable;
    public static int valueCount;
    public static boolean pendingUpdate;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int scrollStep;
    public static StringBuffer textBuffer;
    public static int textLength;
    public static int bestScore3;
    public static int tickLimit;
    public static int rectX;
    public static int rectY;
    public static int rectWidth;
    public static int rectHeight;
    public static boolean canUndo;
    public static Clock enemySprite;
    public static int accentColor;
    public static int lastLevel;
    public static String gameLinkName;

    // Redraws the screen of the current state when anything requires it.
    public static final void paintScreen(Graphics graphics) {
        flagsCounter = getTimerTicks();
        int flag = (tableLookup(0, stateIndex, 1) & 0xff) != 0 ? 1 : 0;
        // Redrawing is skipped unless the screen is marked dirty, the state's table row asks for a
        // redraw on every paint (low byte of word 1), or the game is paused.
        if ((!dirty && flag == 0 && !isPaused() ? 0 : 1) == 0) {
            return;
        }
        dirty = false;
        // The busy flag from the previous frame is carried into wasPaused for this paint, then
        // cleared so the next paint starts fresh.
        wasPaused = wasBusy;
        wasBusy = false;
        drawFrame(graphics);
        switch (stateIndex) {
            case 1:
                showMessage(getText(37), true, false);
                break;
            case 2:
                showAlert(getText(4), true, false);
                break;
            case 3:
                showPrompt(getText(4), true);
                break;
            case 4:
                showPrompt(getText(4), true);
                drawText(getText(4), true, getStateCode() == 35);
                break;
            case 5:
                showPrompt(getText(4), true);
                break;
            case 6:
                showPrompt(getText(4), true);
                break;
            case 7:
                showLabel(getText(1));
                break;
            case 8:
                showFooter(getText(191));
                break;
            case 9:
                prepareScreen();
                showMessage(getText(0), false, true);
                break;
            case 10:
                drawMessage(getText(37), false, false, false);
                break;
            case 11:
                prepareScreen();
                break;
            case 12:
                show_scrHome();
                break;
            case 13:
                showSplash(true);
                break;
            case 14:
                show_scrMenu2();
                break;
            case 15:
                showSplash(true);
                break;
            case 16:
                show_scrMenu2();
                break;
            case 17:
                if (isActive()) {
                    drawMessage(null, false, false, true);
                }
                break;
            case 18:
                show_scrIntro();
                break;
            case 19:
                show_scrSubmenu();
                break;
            case 20:
                show_scrIntro();
                break;
            case 21:
                show_scrSubmenu();
                break;
            case 22:
                showMessage(null, false, false);
                break;
            case 23:
                showAlert(getText(45), true, false);
                break;
            case 24:
                showNotice(getText(45), true, false);
                break;
            case 25:
                showNotice(getText((canUndo && !canContinue() ? 1 : 0) != 0 ? 217 : 218), false, false);
                break;
            case 26:
                renderOverlay();
                break;
            case 27:
                renderOverlay();
                break;
            case 28:
                renderOverlay();
                break;
            case 29:
                renderOverlay();
                break;
            case 30:
                showTextScreen(null);
                break;
            case 31:
                showNotice(getText(214), false, false);
                break;
            case 33:
                showMessage(getText(42), true, false);
                break;
            case 34:
                showMessage(getText(215), false, false);
                break;
            case 35:
                // The message text index is offset by the effective mode, so each mode has its own
                // consecutive text entry starting at 72.
                showMessage(getText(72 + getEffectiveMode()), false, false);
                if (hasAlert() || lastLevel != animTick) {
                    lastLevel = animTick;
                }
                int freeSlot = firstFreeSlot();
                // The left arrow appears only when there is an earlier entry, and the right arrow
                // only when animTick is below the last occupied position (firstFreeSlot() - 1).
                if (animTick > 0) {
                    scheduleEvent(9289155268116483L, 0, 0);
                    moveLeft();
                    flushEvents();
                }
                if (animTick < freeSlot - 1) {
                    scheduleEvent(9289464505761795L, 0, 0);
                    moveRight();
                    flushEvents();
                }
                // The progress text is held back until the state has been shown for more than 500
                // ms.
                if (getElapsedTime() > 500) {
                    scheduleEvent(11259265364197422L, 0, 0);
                    drawGridCell(AppTHQdahc.graphics, 0, 0, screenWidth2, screenHeight, progressText(), 5, 7, 24);
                    flushEvents();
                }
                break;
            case 36:
                Graphics gfx = AppTHQdahc.graphics;
                int pad = 0;
                setClipRegion(gfx, 0, 0, 176, 204);
                // 16777215 is 0xFFFFFF (white); 4473924 below is 0x444444 (dark grey).
                gfx.setColor(16777215);
                fillRectangle(gfx, 0, 0, 176, 204);
                Font font;
                int lineHeight = (font = defaultFont()).getHeight() + 2;
                int listHeight = 204 - lineHeight;
                // Rows shrink to fit when the list is taller than the area. The itemTotal == 0
                // guard avoids a division by zero. For example, a font height of 14 gives
                // lineHeight 16 and listHeight 188; 20 items give 188 / 20 = 9, so rows become 9
                // pixels high.
                int rowHeight = min(lineHeight, listHeight / (itemTotal == 0 ? 1 : itemTotal));
                gfx.setFont(font);
                // This centres the whole list vertically within listHeight. The footer line below
                // it is excluded.
                int rowY = (listHeight >> 1) - (itemTotal * rowHeight >> 1);
                for (int row = 0; row < itemTotal; row++) {
                    String label = getLanguageName(row);
                    if (focusIndex == row) {
                        gfx.setColor(4473924);
                        fillRectangle(gfx, 0, rowY, 176, rowHeight);
                        gfx.setColor(16777215);
                    } else {
                        gfx.setColor(4473924);
                    }
                    // Anchor 17 is HCENTER | TOP. The soft-key labels below use 36 (BOTTOM | LEFT)
                    // and 40 (BOTTOM | RIGHT).
                    gfx.drawString(label, 88, rowY + 1, 17);
                    rowY += rowHeight;
                }
                gfx.setColor(4473924);
                String rightText = getSelectText();
                gfx.drawString(getExitText(), 2, 202, 36);
                gfx.drawString(rightText, 174, 202, 40);
                break;
            case 37:
                showNotice(getHintText(), true, false);
                break;
            case 38:
                showMessage(getText(42), true, true);
                break;
            case 39:
                showTextScreen(getHintText());
                break;
            case 40:
                showLabelAnimated(getText(1));
                break;
            case 41:
                showLabelAnimated(getText(1));
                break;
            case 42:
                showLabelAnimated(getText(5));
                break;
            case 43:
                String label = levelLabel(animTick);
                setMessageText(getText(2));
                replacePlaceholder(textBuffer, 0, label);
                showLabelAnimated(textBuffer.toString());
                break;
            case 44:
                label = levelLabel(animTick);
                setMessageText(getText(3));
                replacePlaceholder(textBuffer, 0, label);
                showLabelAnimated(textBuffer.toString());
                break;
            case 45:
                showLabelAnimated(getText(5));
                break;
            case 46:
                showLabelAnimated(getText(1));
                break;
            case 47:
                int color = accentColor;
                AppTHQdahc.graphics.setColor(color);
                fillRectangle(AppTHQdahc.graphics, 0, 0, screenWidth2, screenHeight);
                drawHeader(false);
                break;
            case 48:
                showFooter(getText(11));
                break;
            case 49:
                showLabel(null);
                break;
            case 50:
                showMessage(getText(217), true, false);
                break;
            case 51:
                showMessage(getText(218), true, false);
                break;
            case 52:
                showFooter(getText(12));
                break;
            case 53:
                int now = getElapsedTime();
                int frame = clockMs;
                // The splash advances one image every 3000 ms and stops at index 2, so images2
                // must hold at least three images.
                if (now - imageTime > 3000 && frame < 2) {
                    frame++;
                }
                // When the screen is inactive and the image has not changed, nothing is drawn.
                if (!isActive() && frame == clockMs) {
                    break;
                }
                drawBackground();
                AppTHQdahc.graphics.drawImage(images2[frame], 88, 102, 3);
                if (clockMs != frame) {
                    clockMs = frame;
                    imageTime = now;
                    if (clockMs > 0) {
                        // The previous image is released after advancing. The sequence can only
                        // move forward, because earlier entries become null.
                        images2[clockMs - 1] = null;
                    }
                }
                break;
            case 54:
                progressCounts[0] = 128;
                // This is elapsed time clamped to the remaining time, scaled to 0..128. For
                // example, 1500 of 3000 ms gives (1500 << 7) / 3000 = 64.
                progressCounts[1] = (min(getElapsedTime(), getRemainingTime()) << 7) / getRemainingTime();
                showLabelAnimated(getText(1));
                break;
            case 55:
                showNotice(gameLinkName, false, false);
                break;
            case 56:
                showPage(null, false);
                break;
            case 57:
                showPage(null, false);
                break;
            case 58:
                showTextScreen("");
                break;
            case 59:
                setMessageText(getText(196));
                replacePlaceholder(textBuffer, 0, String.valueOf(bestScore3));
                showDialog(getText(214), false, textBuffer.toString(), false);
                break;
            case 60:
                showNotice("", true, false);
                break;
            case 61:
                showNotice(getText(214), false, false);
                break;
            case 62:
                showMessage(getText(41), false, false);
                break;
            case 63:
                showLabelAnimated(getText(6));
                break;
            case 64:
                showLabelAnimated(getText(1));
                break;
        }
        // The static graphics reference is cleared once the frame is drawn, so it is only usable
        // during this paint.
        AppTHQdahc.graphics = null;
        wasPaused = false;
        audioEnabled = true;
    }

    public static final void updateSelection() {
        if (audioPlayer != null) {
            int newSel = audioPlayer.getSelection();
            // -128 is the "no selection" marker. Slots 0 and 5 are emptied before the new
            // selection is queued, so a stale entry never stays next to the new one.
            if (lastSelection != newSel) {
                removeQueued(queueSlots[0]);
                removeQueued(queueSlots[5]);
                if (newSel != -128) {
                    lastSelection = newSel;
                    queueItem(newSel);
                } else {
                    lastSelection = -128;
                    finishTransition();
                }
                markDirty(true);
            }
        }
    }

    public static final void finishTransition() {
        // The queue is rebuilt only when not busy and when the available commands no longer match
        // what is queued.
        if (!busyFlag) {
            if (!hasPendingChanges()) {
                return;
            }
            clearQueue();
            applyStates();
            markDirty(true);
        }
    }

    private static final void enterState() {
        flagA = false;
        audioEnabled = false;
        flagB = false;
        // Bits 16..23 of word 0 in the state's row hold the entry command. Bits 8..15 hold the
        // per-exit command and bits 24..31 the once-only exit command (see exitState).
        runCommand(tableLookup(0, stateIndex, 0) >> 16 & 0xff);
        int mode;
        // Mode 1 draws the current text. Mode 2 records the scroll range and forces the counter
        // below the start value.
        if ((mode = tableLookup(0, stateIndex, 2) & 0xff) == 1) {
            drawCurrentText();
        } else if (mode == 2) {
            scrollStart = getValue();
            scrollEnd = getCounter();
            if (scrollEnd >= scrollStart) {
                scrollEnd = scrollStart - 1;
                setCounter(scrollEnd);
            }
        }
        applyStates();
        timer.reset();
        stateStartTime = getTimerTicks();
        // The session deadline is set only when the condition stored under flag 57 holds. The
        // upper 16 bits of word 1 give the duration, and a zero duration means no deadline
        // (Integer.MAX_VALUE).
        if (evaluateCondition(getFlagValue(57) & 0xff)) {
            int duration;
            if ((duration = tableLookup(0, stateIndex, 1) >>> 16) > 0) {
                sessionOpen = stateStartTime + duration;
                return;
            }
            sessionOpen = Integer.MAX_VALUE;
        }
    }

    private static final void exitState() {
        int commands = tableLookup(0, stateIndex, 0);
        // flagA guards the top-byte command so it runs at most once per state, even if exitState
        // is reached again before enterState resets the flag.
        if (!flagA) {
            runCommand(commands >>> 24);
            flagA = true;
        }
        runCommand(commands >> 8 & 0xff);
        // The shared current player is cleared only when this state owned one.
        if (audioPlayer != null) {
            AudioPlayer.current = null;
        }
        audioPlayer = null;
        scrollStart = 0;
        scrollEnd = 0;
        clearQueue();
        resetPressTimes();
    }

    public static final int getFlagValue(int index) {
        // The lookup key packs the state in the low 16 bits and the flag index in the upper bits.
        // For example, state 12 and index 57 give 12 | 57 << 16 = 3735564.
        int key = stateIndex | index << 16;
        int tableIndex = 4;
        // Table 4 is a flat array of rows whose stride is menuCursor[4]. The search is linear and
        // takes the first matching row.
        int count = tileMap[tableIndex].length / menuCursor[tableIndex];
        int row = 0;
        int found;
        while (true) {
            if (row >= count) {
                found = -1;
                break;
            }
            if (tableLookup(4, row, 0) == key) {
                found = row;
                break;
            }
            row++;
        }
        int foundCopy = found;
        // A flag with no row for this state reads as 0.
        if (found == -1) {
            return 0;
        }
        return tableLookup(4, foundCopy, 1);
    }

    // Bit n of a state's mask marks command n as available in that state.
    public static void resetTables() {
        clearQueue();
        stateMask[1] = 13086230016L;
        stateMask[2] = 0L;
        stateMask[3] = 17408L;
        stateMask[4] = 1024L;
        stateMask[5] = 8193L;
        stateMask[6] = 8193L;
        stateMask[7] = 0L;
        stateMask[8] = 192L;
        stateMask[9] = 1996490240L;
        stateMask[10] = 0L;
        stateMask[11] = 131072L;
        stateMask[12] = 0L;
        stateMask[13] = 0L;
        stateMask[14] = 24577L;
        stateMask[15] = 0L;
        stateMask[16] = 24577L;
        stateMask[17] = 0L;
        stateMask[18] = 0L;
        stateMask[19] = 24577L;
        stateMask[20] = 0L;
        stateMask[21] = 24577L;
        stateMask[22] = 294485758464L;
        stateMask[23] = 0L;
        stateMask[24] = 1024L;
        stateMask[25] = 4097L;
        stateMask[26] = 36864L;
        stateMask[27] = 69632L;
        stateMask[28] = 1L;
        stateMask[29] = 4096L;
        stateMask[30] = 1L;
        stateMask[31] = 1L;
        stateMask[32] = 0L;
        stateMask[33] = 1536L;
        stateMask[34] = 13194139534848L;
        stateMask[35] = 1536L;
        stateMask[36] = 108086391056891904L;
        stateMask[37] = 1024L;
        stateMask[38] = 1536L;
        stateMask[39] = 1024L;
        stateMask[40] = 0L;
        stateMask[41] = 0L;
        stateMask[42] = 0L;
        stateMask[43] = 0L;
        stateMask[44] = 0L;
        stateMask[45] = 0L;
        stateMask[46] = 0L;
        stateMask[47] = 0L;
        stateMask[48] = 192L;
        stateMask[49] = 0L;
        stateMask[50] = 2748779069952L;
        stateMask[51] = 3298534883840L;
        stateMask[52] = 192L;
        stateMask[53] = 0L;
        stateMask[54] = 0L;
        stateMask[55] = 1L;
        stateMask[56] = 192L;
        stateMask[57] = 192L;
        stateMask[58] = 1L;
        stateMask[59] = 1L;
        stateMask[60] = 1L;
        stateMask[61] = 1L;
        stateMask[62] = 1536L;
        stateMask[63] = 0L;
        stateMask[64] = 0L;
        switchScreen(32, false);
    }

    private static final void applyStates() {
        int index = 0;
        // Each set bit in the mask is a command index, counted from bit 0. The command is queued
        // only if the condition stored under its flag value holds for this state.
        for (long mask = stateMask[stateIndex]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && evaluateCondition(getFlagValue(index) & 0xff)) {
                queueItem(index);
            }
            index++;
        }
        int last;
        // A remembered position past the end of the new list is clamped to the last entry.
        if ((last = lastIndex[stateIndex]) > 0 && last > queueSize - 1) {
            lastIndex[stateIndex] = queueSize - 1;
        }
        // Resetting lastSelection to the -128 marker makes updateSelection treat the player's
        // current selection as a change and queue it again.
        lastSelection = -128;
        updateSelection();
    }

    public static final void queueItem(int index) {
        int slot;
        // Commands of kind 2 go into a variable-length list. Any other kind value names a single
        // fixed slot, and queueing there replaces the previous occupant.
        if ((slot = tableLookup(1, index, 0)) == 2) {
            handlerIds[queueSize++] = index;
            return;
        }
        queueSlots[slot] = index;
    }

    public static final void removeQueued(int index) {
        if (index == -128) {
            return;
        }
        int slot;
        if ((slot = tableLookup(1, index, 0)) == 2) {
            for (int pos = 0; pos < queueSize; pos++) {
                if (handlerIds[pos] == index) {
                    // The tail is shifted left by one. The last array element is left duplicated
                    // but lies beyond queueSize.
                    System.arraycopy(handlerIds, pos + 1, handlerIds, pos, handlerIds.length - (pos + 1));
                    queueSize--;
                    return;
                }
            }
            return;
        }
        // Removing a fixed-slot command empties its slot regardless of which command currently
        // occupies it.
        queueSlots[slot] = -128;
    }

    private static final boolean hasPendingChanges() {
        int index = 0;
        // This reports true as soon as one available command's condition disagrees with its queued
        // status. It queues nothing itself.
        for (long mask = stateMask[stateIndex]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (evaluateCondition(getFlagValue(index) & 0xff)) {
                    if (!isQueued(index)) {
                        return true;
                    }
                } else if (isQueued(index)) {
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    private static final boolean isQueued(int index) {
        int slot;
        if ((slot = tableLookup(1, index, 0)) == 2) {
            int found = 0;
            for (int pos = 0; pos < queueSize; pos++) {
                if (handlerIds[pos] == index) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                return true;
            }
            return false;
        }
        if (queueSlots[slot] == index) {
            return true;
        }
        return false;
    }

    public static final void clearQueue() {
        // The list is emptied by length alone; fixed slots are reset to the -128 empty marker.
        queueSize = 0;
        for (int index = 0; index < queueSlots.length; index++) {
            queueSlots[index] = -128;
        }
    }

    public static final boolean checkSelection() {
        // An empty list never changes selection.
        if (getLength() == 0) {
            return false;
        }
        int current;
        int next = current = getCurrentValue();
        // Only the listed states step the selection here. In every other state the value stays and
        // false is returned.
        switch (stateIndex) {
            case 1:
            case 9:
            case 22:
            case 34:
            case 50:
            case 51:
                next = stepSelectionByDirection(getCurrentValue(), getLength(), true);
                break;
        }
        if (next != current) {
            setCurrentValue(next);
            return true;
        }
        return false;
    }

    public static final void drawPanel(int kind, Graphics graphics, int x, int y, int width, int height, int frame) {
        // Unknown kinds draw nothing.
        switch (kind) {
            case 1:
                midlet.drawGradient(graphics, x, y, width, height, frame);
                return;
            case 2:
                midlet.drawBorder(graphics, x, y, width, height, frame);
                return;
            case 3:
                midlet.drawShadow(graphics, x, y, width, height, frame);
                return;
            case 4:
                midlet.drawGlow(graphics, x, y, width, height, frame);
                return;
            default:
                return;
        }
    }

    public static final void resetInput() {
        difficulty = 0;
        allowCheats = false;
        cheatUnlocked = false;
    }

    public static String getTitleText2() {
        return getText(213);
    }

    public static final int shiftRight12(int value) {
        return value >> 12;
    }

    // Rotates the point by -45 degrees around the camera, in 12-bit fixed point.
    public static final void computeRotation(int x, int y) {
        int dx;
        // Only x is taken relative to the camera; y is used as given. Both are scaled by 4096, so
        // deltaX and deltaY come out in 12-bit fixed point.
        int xs = (dx = x - cameraX) << 12;
        int yCopy = y;
        int ys = y << 12;
        int xCos = sinScaled(-45 + 90, xs);
        int ySin = sinScaled(-45, ys);
        int yCos = sinScaled(-45 + 90, ys);
        int xSin = sinScaled(-45, xs);
        deltaX = xCos - ySin;
        deltaY = yCos + xSin;
    }

    // Rotates the point back by 45 degrees and converts it to screen coordinates.
    public static final void computeAngles(int x, int y) {
        int xCos = sinScaled(45 + 90, x);
        int ySin = sinScaled(45, y);
        int yCos = sinScaled(45 + 90, y);
        int xSin = sinScaled(45, x);
        // The inverse step shifts back by 12 and adds cameraX back to x only, matching
        // computeRotation, which subtracts it from x only.
        cameraTargetX = shiftRight12(xCos - ySin) + cameraX;
        cameraTargetY = shiftRight12(yCos + xSin);
    }

    public static final int toTileIndex(int value) {
        // 69632 is 17 << 12, so one tile spans 17 units in 12-bit fixed point. This rounds to the
        // nearest tile, with an exact half rounding down. For example, 110000 leaves a remainder
        // of 40368 > 34816 and gives tile 2. Negative values round toward zero.
        return value / 69632 + (value % 69632 > 34816 ? 1 : 0);
    }

    public static final int tileToPixel(int tile) {
        return tile * 69632;
    }

    public static final int tileToPixelAlt(int tile) {
        return tile * 69632;
    }

    // Approximates the length of (dx, dy); above the limit it returns the 12-bit fixed point ratio to it.
    public static final int computeDistanceRatio(int dx, int dy, int limit) {
        int xCopy = dx;
        int absX = dx < 0 ? -xCopy : xCopy;
        int yCopy = dy;
        int absY = dy < 0 ? -yCopy : yCopy;
        int maxVal;
        // Addition binds tighter than the shift, so this is (absX + absY) * 2.
        if ((maxVal = max((absX + absY << 1) / 3, max(absX, absY))) > limit) {
            // The shift is done in long to avoid overflow before dividing.
            return (int) (((long) maxVal << 12) / limit);
        }
        return 4096;
    }

    public static final boolean withinRadius(int dx, int dy, int radius) {
        // Squared distances are compared, so no root is needed. Each square is taken in long and
        // shifted down by 12, which keeps fixed-point values in the same scale as the squared
        // radius.
        if ((int) ((long) dx * (long) dx >> 12) + (int) ((long) dy * (long) dy >> 12) <= (int) ((long) radius * (long) radius >> 12)) {
            return true;
        }
        return false;
    }

    public static final void initTables2() {
        // The arrays are allocated once, the first time this runs. Every call, including later
        // ones, resets them through clearTables.
        if (bufA == null) {
            scratchInts = new int[53];
            advanceWidths = new int[53];
            bufA = new byte[53];
            posX = new int[53];
            posY = new int[53];
            ascentHeights = new int[53];
            slotHeight = new int[53];
            cellHealth = new int[53];
            bufferA = new int[53];
            buildingLevel = new byte[18];
            cellStates = new int[18];
            cellFlags = new byte[18];
            cellTypes = new byte[18];
            iconFlags = new byte[18];
            iconCount = new int[18];
            iconY = new int[18];
            buildingType = new byte[18];
            buildingDeadline = new int[18];
            cacheA = new int[53];
            cacheB = new int[53];
            rallyY = new int[18];
            rallyX = new int[18];
            ownerCount = new int[18];
            rowFlagA = new byte[18];
            rowFlagB = new byte[18];
            pathXs = new int[18];
            colA = new int[15];
            bitmapIndex = new int[15];
            colC = new int[15];
            colD = new int[15];
            colF = new int[15];
            colG = new int[15];
            bonusList = new int[15];
            cellKinds = new byte[20];
            labels = new String[5];
        }
        clearTables();
    }

    public static final void clearTables() {
        // -1 marks an empty entry in the 53-entry tables. cellHealth starts at Integer.MAX_VALUE.
        for (int index = 0; index < 53; index++) {
            scratchInts[index] = -1;
            advanceWidths[index] = -1;
            bufA[index] = -1;
            posX[index] = -1;
            posY[index] = -1;
            bufferA[index] = -1;
            cellHealth[index] = Integer.MAX_VALUE;
        }
        for (int index = 0; index < 18; index++) {
            cellFlags[index] = 0;
            // Building levels start at 1, not 0.
            buildingLevel[index] = 1;
            cellTypes[index] = -1;
            iconY[index] = -1;
            ownerCount[index] = 0;
            rallyX[index] = -1;
            rallyY[index] = -1;
            cellStates[index] = 0;
            rowFlagA[index] = -1;
            rowFlagB[index] = 0;
            buildingDeadline[index] = -1;
        }
        clearMessages();
        activeUnits = 0;
        activeBuildings = 0;
        activeProjectiles = 0;
        activeNonTargets = 0;
        cursorX = 0;
        cursorCol = 0;
        baseSlot = -1;
        cellCount = -1;
        bestScore = 0;
        bossX = -1;
        bonusLevel = -1;
        bonusCell = -1;
        dialogDirty = false;
        dialogReady = true;
    }

    public static final void markCell(int baseX, int baseY) {
        // spawnProjectile returns -1 when it cannot place the object. The fallback is to spawn a
        // building at the same spot and start enemySprite.
        int slot = spawnProjectile(54, 1, baseX, baseY, -1, -1, -1, -1, -1);
        baseScreenX = baseX;
        baseScreenY = baseY;
        if (slot != -1) {
            cellHealth[slot] = 1600;
            return;
        }
        spawnBuilding(0, baseX, baseY, (byte) 0);
        enemySprite.start();
    }

    public static final void activateRow() {
        refreshOwners();
        // With no base slot, and likewise when the spawn fails, pending index 64 is set instead.
        if (baseSlot == -1) {
            setPendingIndex(64);
            return;
        }
        int slot;
        if ((slot = spawnProjectile(55, 1, scratchInts[baseSlot], advanceWidths[baseSlot], -1, -1, -1, -1, -1)) != -1) {
            cellHealth[slot] = 1600;
            // The base slot is released only after its replacement was spawned at the base's
            // coordinates.
            releaseSlot(baseSlot);
            return;
        }
        setPendingIndex(64);
    }
}
