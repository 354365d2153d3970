import java.io.DataInputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point. All game state is held in static fields, and screen flow is driven by
 * numeric codes, conditions and commands.
 */
public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
    public static AppTHQdahc midlet;
    public static Graphics screenGraphics;
    public static int displayWidth;
    public static int displayHeight;
    public static int[] configValues = new int[72];
    public static final int[] slotIds = new int[10];
    public static final Object[] slotObjects = new Object[10];
    public static final int[] slotValues = new int[10];
    public static final byte[] slotFlags = new byte[10];
    public static final int[] lookupTable = new int[226];
    public static final int[] sinTable = new int[91];
    public static int[] savedValues;
    public static DataInputStream dataInputStream;
    public static int streamPosition;
    public static int streamLength;
    public static byte[][] cacheHeaders;
    public static byte[][] cacheData;
    public static boolean cacheLoaded;
    public static byte[][] textData;
    public static Font[] fonts;
    public static int languageCount;
    public static int languageIndex;
    public static String languageNames;
    public static int menuSelection;
    public static int selectedLevel;
    public static int menuOffset;
    public static Thread[] threads;
    public static Image[] images;
    public static int frameTime;
    public static int frameDelta;
    public static int[] lastIndex;
    public static final Engine engine;
    public static int stateIndex;
    public static int[] handlerIds;
    public static Scene scene;
    public static boolean suspended;
    private static int[] eventArgs;
    public static boolean bonusUnlocked;
    public static byte gameMode;
    public static boolean bonusJustUnlocked;
    public static int mapOffsetX;
    public static int viewX;
    public static int viewY;
    public static final int[] keyMap;
    public static final int[] actionMap;
    public static int keyState;
    public static int[] tileData;
    public static int[] objectData;
    public static int itemCount;
    public static int stageState;
    public static int playerX;
    public static int playerY;
    public static int elapsedTicks;
    public static int itemsCollected;
    public static int enemiesHit;
    public static int comboCount;
    public static boolean showGrid;
    public static boolean showHud;
    public static final int baseSpeed;
    public static int halfSpriteSize;
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static int mapOriginY;
    public static int mapOriginX;
    public static boolean mapVisible;
    public static int cursorX;
    public static int cursorY;
    public static int mapColumns;
    public static int mapRows;
    public static byte[] mapCells;
    public static int mapTimer;
    public static boolean demoMode;
    public static boolean messagePending;
    public static boolean hasMorePages;
    public static int[] pageTypes;
    public static int pageIndex;
    public static int pageCount;
    public static int previousScore;
    public static int score;
    public static int[] bestScores;
    public static boolean newBestScore;
    public static int bonusMask;
    public static int mistakeCount;
    public static int targetX;
    public static int targetY;
    public static boolean levelCompleted;
    public static boolean allClearedSeen;
    /**
     * levelUnlocked and levelPerfect are indexed as level + gameMode * 12.
     */
    public static boolean[] levelUnlocked;
    public static boolean[] levelPerfect;
    public static boolean resultPending;
    public static int loadStage;
    public static byte[] stateBuffer;
    public static int lastX;
    public static int lastY;
    public static int currentX;
    public static int startX;
    public static int currentY;
    public static int startY;
    public static int[] spawnDelays;
    public static int introTime;
    public static String linkUrl;
    public static boolean linkAvailable;
    public static boolean linkNeedsExit;
    public static int loadMode;
    public static boolean liveNeedsExit;

    public static final void runCommand(int command) {
        switch (command) {
            case 1:
                return;
            case 2:
                loadMode = 2;
                if (loadResources(1)) {
                    loadMode = 0;
                    changeState(62);
                }
                return;
            case 3:
                setSoundEnabled(true);
                return;
            case 4:
                setSoundEnabled(false);
                return;
            case 5:
                return;
            case 6:
                setSoundEnabled(!isSoundEnabled());
                invalidate(true);
                return;
            case 7:
                // hasMorePages is cleared as the last page is reached, so no further step is taken
                // past pageCount - 1.
                pageIndex++;
                if (pageIndex == pageCount - 1) {
                    hasMorePages = false;
                }
                invalidate(true);
                return;
            case 8:
                hasMorePages = false;
                pageIndex = 1;
                pageCount = 0;
                return;
            case 9:
                // The music queue is cleared first so it then holds exactly the four tracks from
                // 187 to 190.
                clearMusicQueue();
                for (int track = 0; track < 4; track++) {
                    queueMusic(187 + track, tableLookup(12, track, 0));
                }
                return;
            case 10:
                {
                    MIDlet app = midlet;
                    String appProperty = app.getAppProperty("VF-Live-URL");
                    if (appProperty != null) {
                        try {
                            // platformRequest returns true when the MIDlet must exit before the
                            // link can be served. The result is kept for the caller, and a failed
                            // request leaves the flag unchanged.
                            liveNeedsExit = app.platformRequest(appProperty);
                        } catch (ConnectionNotFoundException ex) {
                            // the platform cannot open the link
                        }
                    }
                    break;
                }
            case 11:
                saveSettings();
                return;
            case 12:
                {
                    AppTHQdahc app = midlet;
                    applyLanguage(languageIndex);
                    return;
                }
            case 13:
                {
                    AppTHQdahc app = midlet;
                    int keys = getKeyState();
                    // one step forward for key bit 4, one step back for key bit 1
                    int step = ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
                    if (step != 0) {
                        selectLanguage(languageIndex + step);
                        refreshText();
                        resetInput();
                        invalidate(true);
                    }
                    return;
                }
            case 14:
                // The resets run before loadMap, and World.init runs after it. The player starts
                // at start point 0, and the current and last positions are set equal so there is
                // no movement on the first frame.
                resetGame();
                resetPlayer();
                resetCounters();
                resetLevel();
                resetObjects();
                spawnDelays = new int[20];
                loadMap();
                World.init();
                startX = StartPoints.x[0];
                startY = StartPoints.y[0];
                lastX = startX;
                currentX = startX;
                lastY = startY;
                currentY = startY;
                // The buffer is allocated once and reused by later runs of this command.
                if (stateBuffer == null) {
                    stateBuffer = new byte[16];
                }
                resetCamera();
                // A zero introTime makes command 15 fill in the spawn delays on its first run.
                introTime = 0;
                return;
            case 15:
                {
                    AppTHQdahc app = midlet;
                    playMusic(0);
                    // The spawn delays are filled only once per start, when introTime is still 0.
                    if (introTime == 0) {
                        introTime = currentTime();
                        for (int index = 0; index < 20; index++) {
                            spawnDelays[index] = 6 + randomInt(3);
                        }
                    }
                    return;
                }
            case 16:
                // The loading screen is redrawn only after more than a second has passed and only
                // when a redraw is due. The command is repeated until loadResources reports
                // completion, and only then does the state change to 62 and loadMode return to 0.
                if (elapsedTime() > 1000 && needsRedraw()) {
                    drawLoadingScreen();
                }
                if (loadResources(3)) {
                    loadMode = 0;
                    changeState(62);
                }
                return;
            case 17:
                if (elapsedTime() > 1000 && needsRedraw()) {
                    drawLoadingScreen();
                }
                if (loadResources(16)) {
                    // Collects garbage after this large load, before the next state starts.
                    System.gc();
                    loadMode = 0;
                    changeState(62);
                }
                return;
            case 18:
                stopSounds();
                return;
            case 19:
                playMusic(0);
                return;
            case 20:
                {
                    int mask = levelResourceMask();
                    loadMode = 32;
                    if (elapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadResources(mask)) {
                        loadMode = 0;
                        changeState(62);
                    }
                    return;
                }
            case 21:
                loadMode = 1;
                if (elapsedTime() > 1000 && needsRedraw()) {
                    drawLoadingScreen();
                }
                if (loadResources(3)) {
                    loadMode = 0;
                    changeState(62);
                }
                return;
            case 22:
                // Drops the image references so the memory can be reclaimed.
                images = null;
                return;
            case 23:
                {
                    AppTHQdahc app = midlet;
                    try {
                        // The same exit rule as the live link applies, here for linkUrl.
                        linkNeedsExit = app.platformRequest(linkUrl);
                    } catch (ConnectionNotFoundException ex) {
                        // the platform cannot open the link
                    }
                    break;
                }
            case 24:
                drawLoadingScreen();
                return;
            case 25:
                return;
            case 26:
                {
                    AppTHQdahc app = midlet;
                    // Loading advances in steps: below stage 1 the map is loaded, below stage 2
                    // the objects, and stage 3 means objects have been updated.
                    if (loadStage < 2) {
                        if (loadStage < 1) {
                            loadMap();
                        }
                        loadObjects();
                        loadStage = 2;
                    }
                    resetInput();
                    refreshText();
                    updateObjects();
                    loadStage = 3;
                    int halfSize = halfSpriteSize;
                    computeView(playerX - halfSize, playerY - halfSize);
                    int previousX = viewX;
                    int previousY = viewY;
                    // This is decided from the player-based view, before computeView is called
                    // again for the target and overwrites viewX and viewY.
                    mapVisible = viewY - mapOriginY <= 102;
                    computeView(targetX, targetY);
                    // move the view a sixteenth of the way toward the new position
                    int nextX = previousX - (previousX - viewX >> 4);
                    int nextY = previousY - (previousY - viewY >> 4);
                    // Shaking adds a small random offset to each axis after the easing.
                    if (World.shaking) {
                        nextX += -1 + randomInt(3);
                        nextY += -1 + randomInt(3);
                    }
                    setView(nextX, nextY);
                    return;
                }
            case 27:
                drawGame();
                return;
            case 28:
                finishLevel();
                loadStage = 4;
                return;
            case 29:
                {
                    int levelMask;
                    switch (currentLevel()) {
                        case 2:
                        case 5:
                            levelMask = 2097152;
                            break;
                        case 4:
                        case 13:
                            levelMask = 16777216;
                            break;
                        case 8:
                        case 9:
                        case 12:
                            levelMask = 8388608;
                            break;
                        case 10:
                        case 14:
                        case 16:
                            levelMask = 4194304;
                            break;
                        default:
                            levelMask = 0;
                            break;
                    }
                    int mask = 5 | levelMask;
                    loadMode = 16;
                    if (elapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadResources(mask)) {
                        loadMode = 0;
                        changeState(62);
                    }
                    return;
                }
            case 30:
                {
                    int mask = 9 | bonusResourceMask();
                    if (elapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadResources(mask)) {
                        loadMode = 0;
                        changeState(62);
                    }
                    return;
                }
            case 31:
                {
                    AppTHQdahc app = midlet;
                    saveProgress();
                    exitToMenu();
                    return;
                }
            case 32:
                return;
            case 33:
                selectedLevel++;
                return;
            case 34:
                {
                    AppTHQdahc app = midlet;
                    resultPending = false;
                    bonusJustUnlocked = false;
                    // Demo play never changes the score or best scores, but it still reaches the
                    // unlock checks below.
                    if (!demoMode) {
                        previousScore = score;
                        int level;
                        if ((level = currentLevel()) != 14) {
                            // Levels 5 and 12 are scored with the reverse time rule, and level 14
                            // uses only its special score.
                            if (level != 5 && level != 12) {
                                score += timeScore();
                            } else {
                                score += reverseTimeScore();
                            }
                            score += itemScore();
                            score += lifeScore();
                        } else {
                            score += specialScore();
                        }
                        score = clampScore(score, 0);
                        newBestScore = false;
                        // Each game mode owns 12 consecutive slots in bestScores, levelUnlocked
                        // and levelPerfect. For example, mode 1 level 3 uses slot 15.
                        int slot = currentLevel() + gameMode * 12;
                        if (bestScores[slot] < score) {
                            bestScores[slot] = score;
                            newBestScore = true;
                        }
                    }
                    if (levelCompleted && !isBonusRound()) {
                        // Levels below 10 unlock the next level of the same mode. Level 10 and
                        // above unlock the bonus once, and bonusJustUnlocked reports it only for
                        // this result.
                        if (currentLevel() < 10) {
                            levelUnlocked[currentLevel() + 1 + gameMode * 12] = true;
                        } else if (!bonusUnlocked) {
                            bonusUnlocked = true;
                            bonusJustUnlocked = true;
                            levelUnlocked[12] = true;
                        }
                        if (mistakeCount == 0) {
                            levelPerfect[currentLevel() + gameMode * 12] = true;
                        }
                        // The first level from 0 to 10 that is not perfect in this mode stops the
                        // check. Slot 11 of the mode unlocks only when all eleven are perfect.
                        for (int level = 0; level <= 10; level++) {
                            if (!levelPerfect[level + gameMode * 12]) {
                                return;
                            }
                        }
                        levelUnlocked[11 + gameMode * 12] = true;
                        return;
                    }
                    return;
                }
            case 35:
                {
                    int mask = 9 | bonusResourceMask();
                    loadMode = 1;
                    if (elapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadResources(mask)) {
                        // The value is copied only once loading has finished.
                        savedValues[1] = savedValues[0];
                        loadMode = 0;
                        changeState(62);
                    }
                    return;
                }
            case 36:
                // Finds the highest level reachable from 0 without a locked level in between. A
                // locked level stops the scan even if later ones are unlocked. Level 0 is chosen
                // even when it is locked.
                selectedLevel = 0;
                for (int level = 0; level < 12; level++) {
                    if (!levelUnlocked[level + gameMode * 12]) {
                        return;
                    }
                    selectedLevel = level;
                }
                return;
            case 37:
                {
                    int nextLevel;
                    // Right is checked before left, so holding both moves right. The selection is
                    // redrawn and a sound plays only when the index actually changes.
                    if ((nextLevel = cycleIndex(selectedLevel, levelCount(), true, isRightPressed(false) ? 1 : isLeftPressed(false) ? -1 : 0)) != selectedLevel) {
                        selectedLevel = nextLevel;
                        refreshText();
                        invalidate(true);
                        playSelectSound();
                    }
                    return;
                }
            case 38:
                {
                    if (mapImage == null) {
                        // The off-screen map image is created once and kept for later runs.
                        mapImage = Image.createImage(206, 206);
                        mapGraphics = mapImage.getGraphics();
                    }
                    mapTimer = 0;
                    int constant = loadConstant(21218);
                    // The constant is shifted into the same 12-bit fixed point used by
                    // computeView.
                    computeView(0, constant << 12);
                    mapOriginY = viewY + 1;
                    mapOriginX = viewX + 1;
                    halfSpriteSize = tableLookup(9, 0, 0) >> 1;
                    int columns = mapColumns;
                    int rows = mapRows;
                    for (int row = 0; row < rows; row++) {
                        // The map is drawn as a diamond. Each column moves 12 px right and 12
                        // down, and each row moves 12 px left and 12 down. Values are kept in
                        // tenths, but every term is a multiple of ten, so the division by 10 is
                        // exact. For example, with mapOffsetX 100, mapOriginX 5 and mapOriginY 7,
                        // row 2 column 3 gives x = 100 - 5 - 24 + 36 = 107 and y = -7 + 24 + 36 =
                        // 53.
                        int scaledY = -mapOriginY * 10 + row * 120;
                        int scaledX = mapOffsetX * 10 - mapOriginX * 10 - row * 120;
                        for (int column = 0; column < columns; column++) {
                            int x = scaledX / 10;
                            int y = scaledY / 10;
                            drawMapTile(mapGraphics, column, row, x, y);
                            byte cell;
                            // Cells of 80 and above are map objects numbered from cell - 80. Every
                            // such cell except 82 also gets an effect.
                            if ((cell = mapCells[row * mapColumns + column]) >= 80) {
                                drawMapObject(mapGraphics, cell - 80, x, y + 8);
                                if (cell != 82) {
                                    int width = 17;
                                    int height = 17;
                                    // column and row positions are packed into one long and split again
                                    long packed;
                                    // Column and row positions are packed into one long and split
                                    // again. The high 32 bits give x and the low 32 bits give y.
                                    int objectX = (int) ((packed = (long) columnToX(column) << 32 | rowToY(row) & 0xffffffffL) >> 32);
                                    int offsetX = 8;
                                    long packedAgain;
                                    int objectY = (int) (packedAgain = (long) columnToX(column) << 32 | rowToY(row) & 0xffffffffL);
                                    int offsetY = 8;
                                    // Sizes and positions here are 12-bit fixed point. For
                                    // example, 17 << 12 = 69632, and the effect is placed 8 px
                                    // into the cell.
                                    addEffect(70, width << 12, height << 12, objectX + (offsetX << 12), objectY + (offsetY << 12));
                                }
                            } else if (cell == 76) {
                                drawSprite(mapGraphics, 28, x, y);
                            } else if (cell == 75) {
                                drawSprite(mapGraphics, 50, x, y);
                            }
                            scaledX += 120;
                            scaledY += 120;
                        }
                    }
                    // cells of type 75 are drawn a second time so they lie above everything else
                    for (int row = 0; row < rows; row++) {
                        int scaledY = -mapOriginY * 10 + row * 120;
                        int scaledX = mapOffsetX * 10 - mapOriginX * 10 - row * 120;
                        for (int column = 0; column < columns; column++) {
                            int x = scaledX / 10;
                            int y = scaledY / 10;
                            byte cell;
                            if ((cell = mapCells[row * mapColumns + column]) == 75) {
                                drawSprite(mapGraphics, 50, x, y);
                            }
                            scaledX += 120;
                            scaledY += 120;
                        }
                    }
                    // Resets the clip to the whole 206 by 206 image after the tile and sprite
                    // calls.
                    mapGraphics.setClip(0, 0, 206, 206);
                    return;
                }
            case 39:
                {
                    int track = 4;
                    // This mapping of level to track is repeated in command 43, and the two must
                    // change together. Unlisted levels use track 4.
                    switch (currentLevel()) {
                        case 0:
                        case 2:
                        case 3:
                        case 13:
                            track = 8;
                            break;
                        case 1:
                        case 5:
                        case 7:
                        case 11:
                        case 15:
                            track = 6;
                            break;
                        case 8:
                        case 12:
                        case 14:
                            track = 2;
                            break;
                        default:
                            break;
                    }
                    playMusic(track);
                    return;
                }
            case 40:
                gameMode = 0;
                return;
            case 41:
                gameMode = 1;
                return;
            case 42:
                {
                    AppTHQdahc app = midlet;
                    saveSettings();
                    stopSounds();
                    return;
                }
            case 43:
                {
                    AppTHQdahc app = midlet;
                    int track = 4;
                    switch (currentLevel()) {
                        case 0:
                        case 2:
                        case 3:
                        case 13:
                            track = 8;
                            break;
                        case 1:
                        case 5:
                        case 7:
                        case 11:
                        case 15:
                            track = 6;
                            break;
                        case 8:
                        case 12:
                        case 14:
                            track = 2;
                            break;
                        default:
                            break;
                    }
                    playMusic(track);
                    resetInput();
                    refreshText();
                    return;
                }
            case 44:
                playMusic(2);
                return;
            case 45:
                {
                    AppTHQdahc app = midlet;
                    loadMode = 1;
                    if (elapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadResources(35)) {
                        loadMode = 0;
                        changeState(62);
                    }
                    return;
                }
            case 46:
                messagePending = false;
                return;
            case 47:
                {
                    int mask = levelResourceMask();
                    loadMode = 64;
                    if (elapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadResources(mask)) {
                        loadMode = 0;
                        changeState(62);
                    }
                    return;
                }
            case 48:
                {
                    int mask = levelResourceMask();
                    if (elapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadResources(mask)) {
                        loadMode = 0;
                        changeState(62);
                    }
                    return;
                }
            case 49:
                clearRecords();
                return;
            case 50:
                {
                    AppTHQdahc app = midlet;
                    applyStoredSetting(readStoredSetting());
                    break;
                }
            default:
                break;
        }
    }

    public static final boolean processCode(int code) {
        if (code == 0) {
            return false;
        }
        if (code == -3) {
            return true;
        }
        if (code == -2) {
            // Uses the handler recorded last for the current state.
            int index = lastIndex[stateIndex];
            applyIndex(handlerIds[index]);
        } else if (code == -1) {
            // The state is reset and the queue cleared before destroyApp. notifyDestroyed then
            // tells the platform to end the MIDlet.
            stateIndex = 0;
            clearQueue();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (code == -4) {
            switchScreen(eventArgs[stateIndex], true);
        } else {
            // Codes from 1 to 64 switch screens directly, while codes from 65 upward run a
            // conditional chain.
            if (code >= 65) {
                int entry = tableLookup(2, code - 65, 0);
                // each entry: low byte is a condition, next byte a command, the upper bits the next code
                while (true) {
                    int action;
                    if (evaluateCondition((action = tableLookup(3, entry, 0)) & 0xff)) {
                        runCommand(action >> 8 & 0xff);
                        // The upper 16 bits are read unsigned with >>> and fed back in, so one
                        // code can run a chain of commands. The chain ends when it reaches 0,
                        // which returns false, or -3, which returns true without doing anything.
                        processCode(action >>> 16);
                        return true;
                    }
                    entry++;
                }
            }
            switchScreen(code, false);
        }
        return true;
    }

    public static final boolean evaluateCondition(int condition) {
        boolean result = true;
        // An unknown condition number keeps result at true.
        switch (condition & 0x7f) {
            case 1:
                result = true;
                break;
            case 2:
                result = levelCompleted;
                break;
            case 3:
                // pageIndex < pageCount is checked first so pageTypes is never indexed past the
                // count.
                result = pageIndex < pageCount && pageTypes[pageIndex] != 0;
                break;
            case 4:
                result = pageIndex < pageCount && pageTypes[pageIndex] == 0;
                break;
            case 5:
                {
                    AppTHQdahc app = midlet;
                    // The pageIndex > 0 test guards the read of the previous page.
                    result = (pageIndex < pageCount && pageTypes[pageIndex] != 0) && pageIndex > 0 && pageTypes[pageIndex - 1] == pageTypes[pageIndex];
                    break;
                }
            case 6:
                {
                    AppTHQdahc app = midlet;
                    result = (pageIndex < pageCount && pageTypes[pageIndex] == 0) && pageIndex > 0 && pageTypes[pageIndex - 1] == pageTypes[pageIndex];
                    break;
                }
            case 7:
                result = pageIndex < pageCount - 1;
                break;
            case 8:
                result = messagePending;
                break;
            case 9:
                result = demoMode;
                break;
            case 10:
                // True when the seen flag differs from whether slot 11 of this mode is unlocked.
                result = allClearedSeen != levelUnlocked[11 + gameMode * 12];
                break;
            case 11:
                result = currentLevel() == 11;
                break;
            case 12:
                {
                    // This condition has side effects: it loads the language list and always
                    // leaves a language selected. It returns true only when the player still has
                    // to choose one.
                    loadLanguages();
                    languageCount = countEntries(languageNames);
                    // Setting -1 first means a missing stored preference stays out of range and
                    // leads to the prompt.
                    languageIndex = -1;
                    boolean needsChoice;
                    if (languageCount == 1) {
                        selectLanguage(0);
                        needsChoice = false;
                    } else {
                        loadPreferences("dahcla");
                        if (languageIndex >= 0 && languageIndex < languageCount) {
                            selectLanguage(languageIndex);
                            needsChoice = false;
                        } else {
                            promptLanguage();
                            if (languageIndex == -1) {
                                selectLanguage(0);
                            }
                            needsChoice = true;
                        }
                    }
                    result = needsChoice;
                    break;
                }
            case 13:
                result = linkAvailable;
                break;
            case 14:
                result = currentLevel() == 10;
                break;
            case 15:
                result = newBestScore;
                break;
            case 16:
                result = levelUnlocked[selectedLevel + gameMode * 12];
                break;
            case 17:
                result = levelCompleted && !isBonusRound();
                break;
            case 18:
                result = bonusUnlocked;
                break;
            case 19:
                result = bonusJustUnlocked;
                break;
            case 20:
                result = languageOptionCount() > 1;
                break;
            default:
                break;
        }
        // conditions above 127 are negated
        if (condition > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }
}
