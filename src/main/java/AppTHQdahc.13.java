import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
    public static AppTHQdahc midlet;
    public static Graphics graphics;
    public static int screenWidth2;
    public static int screenHeight;
    public static int frameCounter;
    public static int frameCounter2;
    public static int[] cellRotations = new int[72];
    public static int rootObject;
    public static final int[] audioOffsets = new int[10];
    public static final Object[] slotObjects = new Object[10];
    public static final int[] audioParents = new int[10];
    public static int activeSoundIndex = -1;
    public static boolean paused;
    public static int[] progressCounts;
    public static DataInputStream input;
    public static byte[][] dataBlocks;
    public static boolean confirmed;
    public static String hintText;
    public static int fontIndex;
    public static int[][] tileMap;
    public static int[] menuCursor;
    public static int itemTotal;
    public static String currentLabel;
    public static int animPhase;
    public static int clockMs;
    public static int imageTime;
    public static volatile int gameState;
    public static final Clock timer;
    public static int stateIndex;
    public static int sessionOpen;
    public static boolean allLevelsUnlocked;
    public static byte difficulty;
    public static final int[] colorTable;
    public static int activeBuildings;
    public static int activeNonTargets;
    public static byte[] bufA;
    public static int[] bufferA;
    public static int[] bitmapIndex;
    public static int[] bonusList;
    public static boolean dialogReady;
    public static boolean nearBottom;
    public static byte[] cacheBytes;
    public static int[] colorPalette;
    public static int[] frameDelays;
    public static int hitCount;
    public static int angleVelocity;
    public static boolean alertShown;
    public static boolean animating;
    public static boolean dirty2;
    public static int[] moveHistory;
    public static int historyPos;
    public static int columnCount;
    public static int backgroundColor;
    public static int gameLevel;
    public static StringBuffer textBuffer;
    public static int bestScore2;
    public static int bestScore3;
    public static int[] bestScores;
    public static boolean optionEnabled;
    public static final int buildNumber;
    public static int bonusFlags;
    public static int rangeMax;
    public static int lastCell;
    public static int offsetY;
    public static int rowSpan;
    public static int colSpan;
    public static boolean[] cleared;
    public static boolean[] flagsB;
    public static boolean moved;
    public static int phase;
    public static int accentColor;
    public static int lastY;
    public static int[] randomDelays;
    public static int initTimer;
    private static int scrollPosition;
    public static int lastLevel;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    public static boolean liveEnabled;
    public static int pendingFlags;
    public static boolean liveFlag;

    public static final void drawAnimation() {
        if (initTimer != 0) {
            // Ticks since initTimer was set. An initTimer of 0 turns the whole animation off.
            int t = getTimerTicks() - initTimer;
            enterSection(11534540L, 0, 0);
            int colIdx = 0;
            // each column drops a sparkle whose shape cycles through 20 steps
            for (int x = 8; x < (screenWidth2 << 1); x += 17 + (colIdx + 1)) {
                int col = (x + sinScaled(t >> 1, screenWidth2 / 3) / 100) % screenWidth2;
                int wobble = sinScaled((t >> 2) + ((x * 600) / 176), 8);
                // The divisor is colIdx * 6 for odd columns and 23 - colIdx for even ones. It is
                // never zero: odd columns give at least 6, and 23 - colIdx could only be zero at
                // colIdx 23, which is odd.
                int y = (t >> 1) / ((colIdx & 1) == 1 ? colIdx * 6 : 23 - colIdx) % (screenHeight << 1);
                // A larger shift slows this column's cycle. Patterns 0–13 draw a shape that grows
                // to a peak at 6 and shrinks back symmetrically, and 14–19 draw nothing.
                int patternIdx = ((t >> randomDelays[colIdx]) + colIdx) % 20;
                int px = col + 8 + wobble;
                int py = y - 8;
                graphics.setColor(lastY);
                switch (patternIdx) {
                    case 0:
                    case 1:
                    case 11:
                    case 12:
                    case 13:
                        fillRectangle(graphics, px, py, 1, 1);
                        break;
                    case 2:
                    case 10:
                        drawLineRect(graphics, px - 1, py, px + 1, py);
                        drawLineRect(graphics, px, py - 1, px, py + 1);
                        break;
                    case 3:
                    case 9:
                        drawLineRect(graphics, px - 2, py, px + 2, py);
                        drawLineRect(graphics, px, py - 2, px, py + 2);
                        break;
                    case 4:
                    case 8:
                        drawLineRect(graphics, px - 4, py, px + 4, py);
                        drawLineRect(graphics, px, py - 4, px, py + 4);
                        fillRectangle(graphics, px - 1, py - 1, 3, 3);
                        break;
                    case 5:
                    case 7:
                        fillRectangle(graphics, px - 6, py, 12, 1);
                        fillRectangle(graphics, px, py - 6, 1, 12);
                        fillRectangle(graphics, px - 1, py - 2, 3, 5);
                        fillRectangle(graphics, px - 2, py - 1, 5, 3);
                        break;
                    case 6:
                        fillRectangle(graphics, px - 8, py, 16, 1);
                        fillRectangle(graphics, px, py - 8, 1, 16);
                        fillRectangle(graphics, px - 1, py - 4, 3, 9);
                        fillRectangle(graphics, px - 4, py - 1, 9, 3);
                        fillRectangle(graphics, px - 2, py - 2, 5, 5);
                        break;
                    default:
                        break;
                }
                // The delay is re-rolled at the end of each cycle, so each column changes speed
                // between sparkles.
                if (patternIdx == 19) {
                    randomDelays[colIdx] = 6 + randomBelow(3);
                }
                colIdx++;
            }
            leaveSection();
        }
    }

    public static final void renderPage(boolean paintImages) {
        AudioPlayer player;
        // Returns before any section is opened, so the enter and leave calls stay paired.
        if ((player = getCurrentFont()) == null) return;
        enterSection(4785366671622258L, 0, 0);
        player.draw(graphics);
        leaveSection();
        if (!paintImages) return;
        enterSection(9289464505761795L, 0, 0);
        if (AudioPlayer.enabled) playFirstSound();
        leaveSection();
        enterSection(9288923339882499L, 0, 0);
        if (AudioPlayer.isPlaying()) playSecondSound();
        leaveSection();
    }

    public static final void refreshView() {
        AudioPlayer player = getCurrentFont();
        if (false) {
            enterSection(4785366671622258L, 0, 0);
            player.draw(graphics);
        } else {
            renderPage(false);
            enterSection(9289464505761795L, 0, 0);
            if (AudioPlayer.enabled) playFirstSound();
            leaveSection();
            enterSection(9288923339882499L, 0, 0);
            if (AudioPlayer.isPlaying()) playSecondSound();
        }
        // Closes the section opened inside whichever branch ran, at 173 or 180.
        leaveSection();
    }

    public static String getVersionText() {
        String versionStr;
        // Falls back to a readable string when the descriptor has no version, so the placeholder
        // is always filled.
        if ((versionStr = midlet.getAppProperty("MIDlet-Version")) == null)
            versionStr = "Not available";
        StringBuffer buffer;
        replacePlaceholder(buffer = new StringBuffer(getText(68)), 0, versionStr);
        return buffer.toString();
    }

    public static int getCodeFlag(int code) {
        if (getOptional(code) == 26) {
            int itemCode = getItemCode();
            // The tag takes the top 4 bits. itemCode has to fit in the low 28 bits, or it changes
            // the type drawItem reads.
            return 0x10000000 | itemCode;
        }
        return 0;
    }

    public static final void drawList(boolean highlight) {
        int total = getValue();
        // The highlight layout has room for 4 rows, the other layout for 6. The scroll clamps and
        // the down marker use the same count.
        int visible = highlight ? 4 : 6;
        int selected = getCounter();
        enterSection(highlight ? 498227740717L : 498227740738L, 0, 0);
        // The three adjustments run in order and the last one wins: first keep the selection
        // visible, then stop the window from running past the last item.
        if (selected < scrollPosition) scrollPosition = selected;
        if (selected >= scrollPosition + visible) scrollPosition = selected - visible + 1;
        if (scrollPosition + visible > total) scrollPosition = tableLookup(0, total - visible);
        int rows = min(visible, total);
        int max = rows;
        int time = getElapsedTime();
        // Rows appear gradually. For example, an elapsed value of 250 with 6 rows shows 3 rows,
        // and from 500 on every row shows.
        int visibleRows = time * max / 500;
        visibleRows = min(visibleRows, max);
        for (int i = 0; i < visibleRows; i++)
            drawItem(highlight, scrollPosition + i, i);
        leaveSection();
        // The up marker shows only when items are hidden above, and the down marker only when
        // items remain below the window.
        if (scrollPosition > 0) {
            enterSection(9289155268116483L, 0, 0);
            playSecondSound();
            leaveSection();
        }
        if (scrollPosition < getValue() - visible) {
            enterSection(highlight ? 9289387196350467L : 9289464505761795L, 0, 0);
            playFirstSound();
            leaveSection();
        }
    }

    private static final int drawItem(boolean highlight, int index, int row) {
        boolean selected = index == getCounter();
        // Rows are 9 apart. Rows after the selected one move down a further 9, so the selected row
        // takes two row heights.
        int y = (highlight ? 0 : 1) + row * 9;
        if (getCounter() < index) y += 9;
        int x = selected ? 3 : 7;
        String label = getItemLabel(index);
        setMessageText(label);
        int toggleState = getToggleState();
        replacePlaceholder(textBuffer, 0, getText(toggleState != 0 ? 220 : 221));
        // difficulty picks a 12-entry bank of flagsB, so index must stay below 12 and difficulty
        // below 2 for the 24 entries.
        if (getStateCode() == 35 && flagsB[index + (difficulty * 12)])
            textBuffer.append(" *");
        if ((label = textBuffer.toString()).equals(getText(48)))
            label = gameLinkName;
        int w = textWidth(x, label);
        enterSection(selected ? 4222622877155346L : 4504097854062601L, 0, y);
        int currentType;
        // The high nibble tags the item type. 0x1 (the tag getCodeFlag sets) and 0x2 both widen
        // the label by 2 before the selection bands are placed.
        if ((((currentType = getItemValue(index)) & 0xF0000000)) == 0x20000000) {
            drawFontText(x, label, 0, screenHeight >> 1, 6);
            w += 2;
        } else if ((currentType & 0xF0000000) == 0x10000000) {
            drawFontText(x, label, 0, screenHeight >> 1, 6);
            w += 2;
        } else {
            drawFontText(x, label, 0, screenHeight >> 1, 6);
        }
        leaveSection();
        if (selected) {
            enterSection(498227740690L, 0, y);
            int fontHeight = fontHeight(5);
            int sinSize = fontHeight * 6 / 7;
            int bandWidth = sinSize + (sinSize >> 3);
            int bulletOfs = fontHeight / 5;
            int x2 = 16 + w + bulletOfs;
            // The bands fill from x2 to 176. For example, fontHeight 14 gives sinSize 12,
            // bandWidth 13 and bulletOfs 2. With w = 50, x2 = 68 and count = 1 + 108 / 13 = 9.
            int count = 1 + (176 - x2) / bandWidth;
            int sinMax = fontHeight / 6;
            int base = getTimerTicks() / 3;
            for (int i = 0; i < count; i++) {
                // The phase depends on the band's x, so the bands form a travelling wave rather
                // than moving together.
                int off = sinScaled(base + ((x2 * 600) / 176), sinMax);
                drawSegment(lastY, x2, 5 + off, sinSize);
                x2 += bandWidth;
            }
            // Bands are also drawn to the left of x = 16. With bandWidth 13 that is 1 + 16 / 13 =
            // 2 bands, at x = 2 and x = -11; the second starts off-screen.
            x2 = 16 - (bandWidth + 1);
            count = 1 + (16 / bandWidth);
            for (int i = 0; i < count; i++) {
                int off = sinScaled(base + ((x2 * 600) / 176), sinMax);
                drawSegment(lastY, x2, 5 + off, sinSize);
                x2 -= bandWidth;
            }
            leaveSection();
        }
        return w;
    }

    public static final void drawText(String text, boolean animate, boolean skipPrompt) {
        Graphics g = graphics;
        enterSection((text == null) ? 4785126152994900L : 563014389071890L, 0, 0);
        // Null text draws the full-screen sprite instead of wrapped text.
        if (text == null) {
            drawAnchoredSprite(g, 0, 0, 0, screenWidth2, screenHeight, 0);
        } else if (!skipPrompt) {
            drawWrappedText(g, 0, 0, screenWidth2, screenHeight, text, 3, 3, 24);
        } else {
            int stepOffset = animate ? 5 : 0;
            drawWrappedText(g, 0, 0, screenWidth2, screenHeight, text, 0, stepOffset, 24);
        }
        leaveSection();
    }

    public static final void drawScore() {
        enterSection(11534347L, 0, 0);
        enterSection(24769810840879112L, 0, 0);
        int y = 10;
        drawTextLine(6, String.valueOf(bestScore3), y);
        leaveSection();
        leaveSection();
    }

    public static final void drawCentered(String text, boolean center) {
        enterSection(center ? 5067056396304429L : 4785366671622258L, 0, 0);
        drawWrappedText(graphics, 0, 0, screenWidth2, screenHeight, text, 5, 7, 17);
        leaveSection();
    }

    public static final void drawScreen(boolean accent, boolean skipPrompt) {
        if (skipPrompt)
            updateMusicTrack();
        if (accent) {
            enterSection(571242184742L, 0, 0);
            int color = backgroundColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
            leaveSection();
        } else {
            enterSection(472457936957L, 0, 0);
            graphics.setColor(10027161);
            fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
            leaveSection();
        }
        if (!skipPrompt) {
            AudioPlayer player;
            (player = getCurrentFont()).draw(graphics);
            if (!accent) {
                enterSection(9289155268116483L, 0, 0);
                if (AudioPlayer.isPlaying()) playSecondSound();
                leaveSection();
                enterSection(9289387196350467L, 0, 0);
                if (AudioPlayer.enabled) playFirstSound();
                leaveSection();
            }
        }
        if (accent) drawBorder();
    }

    public static final void drawHeader(boolean outside) {
        enterSection(828940222475L, 0, 0);
        if (outside && phase > 1 && getStateCode() != 11) {
            graphics.setColor(1118549);
            fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
        }
        enterSection(1126728846606345L, 0, 0);
        int y = 6;
        String text = getFirstLabel();
        String text2 = getSecondLabel();
        drawTextLine(0, text2, y);
        y = 10;
        drawTextLine(0, text, y);
        leaveSection();
        leaveSection();
    }

    public static final void drawBar(String info) {
        enterSection(6474512883384338L, 0, 0);
        drawTextLine(7, info, 3);
        leaveSection();
        enterSection(4222622876434450L, 0, 0);
        int total;
        int progress = progressCounts[1];
        if ((total = progressCounts[0]) != 0) {
            // The +2 on both sides keeps the bar from being empty at zero progress and makes it
            // full when progress equals total. For example, width 176, progress 0 and total 8 give
            // 176 * 2 / 10 = 35. The zero check skips the bar when there is no total.
            int width = screenWidth2 * (progress + 2) / (total + 2);
            int color = LevelTable.values[0];
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, width, screenHeight >> 1);
        }
        leaveSection();
    }

    public static final void drawTitle(String text) {
        enterSection(11534347L, 0, 0);
        graphics.setColor(1118549);
        fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
        if (text != null && text.length() > 0) {
            enterSection(1125899917852681L, 0, 0);
            drawTextLine(0, text, 3);
            leaveSection();
        }
        leaveSection();
    }

    public static final void showMessage(String title, boolean accent, boolean cleared) {
        // Redraws only when input is interactive or the selection has moved. lastLevel records the
        // selection drawn last.
        if (isInteractive() || lastLevel != getCounter()) {
            drawMessage(title, accent, cleared, false);
            lastLevel = getCounter();
            drawList(cleared);
        }
    }

    public static final void drawMessage(String text, boolean center, boolean title, boolean accent) {
        beginFrame();
        if (title) {
            prepareScreen();
            drawTitle(text);
            if (!accent) {
                enterSection(472457936957L, 0, 0);
                int color = accentColor;
                graphics.setColor(color);
                fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
                leaveSection();
            }
        } else {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
            drawAnimation();
            int time = getElapsedTime();
            // The text appears only after an elapsed value of 500, once the background animation
            // has started.
            if (time > 500) {
                boolean skipBorder = getStateCode() == 35;
                drawText(text, center, skipBorder);
            }
            if (alertShown && getStateCode() == 22) {
                String stateText = getText(222);
                enterSection(11534347L, 0, 0);
                graphics.setColor(1118549);
                fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
                drawTextLine(7, stateText, 17);
                leaveSection();
            }
        }
        drawHeader(title);
    }

    public static final void drawBackground(boolean center, boolean accent) {
        beginFrame();
        int color = accentColor;
        graphics.setColor(color);
        fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
        drawAnimation();
        boolean skipBorder = getStateCode() == 35;
        drawText(null, center, skipBorder);
        drawHeader(accent);
    }

    public static final void showAlert(String text, boolean animate, boolean skipPrompt) {
        if (isInteractive())
            drawMessage(text, animate, skipPrompt, false);
    }

    public static final void showNotice(String text, boolean animate, boolean skipPrompt) {
        if (isInteractive()) {
            drawMessage(text, animate, skipPrompt, false);
            int time = getElapsedTime();
            if (time > 500)
                renderPage(true);
        }
    }

    public static final void showPrompt(String text, boolean boxed) {
        if (isInteractive())
            drawMessage(text, boxed, false, false);
        refreshView();
    }

    public static final void showDialog(String text, boolean boxed, String title, boolean animate) {
        if (isInteractive())
            drawMessage(text, boxed, animate, false);
        drawCentered(title, false);
    }

    public static final void showLabel(String info) {
        if (isInteractive()) {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
        }
        drawBar(info);
    }

    public static final void showLabelAnimated(String info) {
        if (isInteractive()) {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
            drawAnimation();
        }
        drawBar(info);
    }

    public static final void prepareScreen() {
        clearCache();
        drawScore();
        drawHeader(true);
    }

    public static final void showTextScreen(String title) {
        if (isInteractive()) {
            clearCache();
            drawScore();
            drawTitle(title);
            drawHeader(true);
        }
        drawScreen(false, false);
    }

    public static final void showMenu2() {
        markDirty(true);
        if (isActive()) {
            clearCache();
            drawScore();
            drawTitle("");
            drawHeader(true);
        }
        drawScreen(true, false);
    }

    public static final void showSubmenu() {
        markDirty(true);
        if (isActive()) {
            drawBackground(false, false);
            drawHeader(false);
        }
        drawScreen(true, false);
    }

    public static void showPage(String text, boolean animate) {
        if (isActive()) {
            prepareScreen();
            drawTitle("");
        }
        if (text != null) {
            drawCentered(text, true);
        } else {
            drawScreen(animate, false);
        }
    }

    public static void showHome() {
        prepareScreen();
        drawTitle("");
        if (isActive()) {
            drawHeader(true);
        }
    }

    public static void showSplash(boolean animate) {
        markDirty(true);
        if (animate) {
            prepareScreen();
            drawTitle("");
        } else {
            drawMessage(null, false, false, true);
        }
        drawScreen(true, true);
        drawHeader(animate);
    }

    public static void showIntro() {
        markDirty(true);
        drawBackground(false, false);
        drawScreen(true, true);
        drawHeader(false);
    }

    public static final void showFooter(String title) {
        if (isInteractive()) {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
            drawHeader(false);

            enterSection(11534540L, 0, 0);
            drawWrappedText(graphics, 0, 0, screenWidth2, screenHeight, title, 0, 0, 3);
            leaveSection();
        }
    }

    public static final void loadGameLink() {
        String publish;
        // Only the exact, case-sensitive value "TRUE" enables the link. Any other value or a
        // missing property disables it.
        if ((publish = midlet.getAppProperty("GameLinkEnabled")) == null || !"TRUE".equals(publish)) {
            gameLinkEnabled = false;
            return;
        }
        gameLinkEnabled = true;
        String id = getLocaleCode();
        // The URL may be null when no entry exists for this locale. The name keeps its previous
        // value unless the property is present.
        gameLinkUrl = midlet.getAppProperty("GameUrl-" + id);
        if ((id = midlet.getAppProperty("GameLinkName-" + id)) != null)
            gameLinkName = decodeUnicodeEscapes(id);
    }

    public static final int getNoneValue() {
        return 0;
    }

    public static String buildGameUrlText() {
        setMessageText(null);
        if (liveEnabled)
            textBuffer.append(getText(62));
        else
            textBuffer.append(getText(61));
        replacePlaceholder(textBuffer, 0, gameLinkUrl);
        // toString copies the contents, so later reuse of textBuffer does not change the returned
        // string.
        return textBuffer.toString();
    }

    public final void handleKey2(int code) {
        switch (code) {
            case 1:
                saveRecord("dahcgd");
                return;
            case 2:
                loadRecord("dahcgd");
                return;
            case 16:
                // Pauses only when no level has been started yet. After this, phase 2 marks a
                // level as running.
                if (phase < 1) pauseGame2();
                startLevel();
                phase = 2;
                return;
            case 32:
                resetState();
                // A reset is saved at once, so the cleared progress persists.
                if (true) {
                    saveRecord("dahcgd");
                    return;
                }
                break;
            case 64:
                // The link properties are keyed by locale, so they are reloaded after the language
                // changes.
                loadLanguage(animPhase);
                loadGameLink();
                break;
            case 16777216:
            case 33554432:
                return;
        }
    }

    public static boolean consumeFlag(int flag) {
        boolean result;
        if (result = (pendingFlags & flag) != 0) {
            // XOR with all ones inverts the mask, so this clears only the consumed bits. A flag
            // reports true once and then stays false until it is set in pendingFlags again.
            pendingFlags &= (flag ^ 0xFFFFFFFF);
            // Each consumed flag advances the progress that drawBar shows.
            progressCounts[1]++;
        }
        return result;
    }

    public static final void resetState() {
        resetProgress();
        resetAll();
        resetProgress();
        clearHistory();
        resetInput();
    }

    /**
     * Byte layout shared with loadState, which must read in exactly this order: 1 toggle byte, 12
     * × 4 flag bytes, 1 moved byte, 24 scores of 4 bytes each, then 12 × 2 setting bytes, for 170
     * bytes in all. buf needs room for len + 170, and cleared and flagsB need at least 24 entries.
     */
    public static final int saveState(byte[] buf, int len) {
        buf[len++] = (byte) getToggleState();
        for (int i = 0; i < 12; i++) {
            buf[len++] = (byte) (cleared[i] ? 1 : 0);
            buf[len++] = (byte) (cleared[i + 12] ? 1 : 0);
            buf[len++] = (byte) (flagsB[i] ? 1 : 0);
            buf[len++] = (byte) (flagsB[i + 12] ? 1 : 0);
        }
        buf[len++] = (byte) (moved ? 1 : 0);
        for (int i = 0; i < 12; i++) {
            // loadState advances 4 bytes per score, so decodeBytes has to write exactly 4 bytes
            // and return the advanced offset.
            len = decodeBytes(buf, len, bestScores[i]);
            len = decodeBytes(buf, len, bestScores[i + 12]);
        }
        for (int i = 0; i < 12; i++) {
            // Stored inverted: 0 means all levels unlocked, and loadState turns 0 back into true.
            // The same pair is written 12 times, and loadState keeps the values from the last
            // pair.
            buf[len++] = allLevelsUnlocked ? (byte) 0 : (byte) 1;
            buf[len++] = difficulty;
        }
        return len;
    }

    /**
     * Mirror of saveState. Any change to the field order or sizes there has to be repeated here,
     * or every later field is read from the wrong offset.
     */
    public static final int loadState(byte[] buf, int len) {
        setToggleState(buf[len++]);
        for (int i = 0; i < 12; i++) {
            cleared[i] = buf[len++] == 1;
            cleared[i + 12] = buf[len++] == 1;
            flagsB[i] = buf[len++] == 1;
            flagsB[i + 12] = buf[len++] == 1;
        }
        moved = buf[len++] == 1;
        for (int i = 0; i < 12; i++) {
            bestScores[i] = decodeInt(buf, len);
            len += 4;
            bestScores[i + 12] = decodeInt(buf, len);
            len += 4;
        }
        for (int i = 0; i < 12; i++) {
            allLevelsUnlocked = buf[len++] == 0;
            difficulty = buf[len++];
        }
        return len;
    }

    public static final int getResourceId() {
        // Each mode maps to a single bit. Some modes share a bit (1 and 11, 9 and 12, and 10, 14
        // and 16), and any other mode yields 0.
        switch (getEffectiveMode()) {
            case 0:
                return 0x80;
            case 1:
                return 0x800;
            case 2:
                return 0x400;
            case 3:
                return 0x2000;
            case 4:
                return 0x4000;
            case 5:
                return 0x8000;
            case 6:
                return 0x20000;
            case 7:
                return 0x40000;
            case 8:
                return 0x100000;
            case 9:
                return 0x10000;
            case 10:
                return 0x200;
            case 11:
                return 0x800;
            case 12:
                return 0x10000;
            case 13:
                return 0x80000;
            case 14:
                return 0x200;
            case 15:
                return 0x1000;
            case 16:
                return 0x200;
            case 17:
                return 0x100;
            default:
                break;
        }
        return 0;
    }

    public final String getLiveUrlText() {
        String urlStr;
        // Falls back to "N/A" when the property is missing, so the placeholder is never filled
        // with null.
        if ((urlStr = getAppProperty("VF-Live-URL")) == null)
            urlStr = "N/A";
        if (liveFlag)
            setMessageText(getText(62));
        else
            setMessageText(getText(61));
        replacePlaceholder(textBuffer, 0, urlStr);
        return textBuffer.toString();
    }

    public final String getLiveUrlLabel() {
        return getLiveUrlText();
    }

    public static String buildHelpText() {
        setMessageText("{h}{c}");
        textBuffer.append(getText(9));
        textBuffer.append("|{h}{c}");
        textBuffer.append(getText(10));
        textBuffer.append("||{c}");
        textBuffer.append(getText(222));
        textBuffer.append("|{c}");
        textBuffer.append(getText(223));
        return textBuffer.toString();
    }

    public static String buildAboutText() {
        setMessageText("{h}{c}");
        textBuffer.append(getText(9));
        textBuffer.append("|{h}{c}");
        textBuffer.append(getText(10));
        textBuffer.append("||{c}");
        textBuffer.append(getText(225));
        textBuffer.append("|{c}");
        textBuffer.append(getText(224));
        return textBuffer.toString();
    }

    public static final void renderOverlay() {
        int color = accentColor;
        graphics.setColor(color);
        fillRectangle(graphics, 0, 0, screenWidth2, screenHeight);
        AudioPlayer player = getCurrentFont();
        player.draw(graphics);
        drawHeader(false);
        markDirty(true);
    }
}
