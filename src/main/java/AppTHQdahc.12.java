import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that holds the game state in static fields and draws the world, the HUD and transition
 * effects through the shared graphics field.
 */
public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
    public static int frameBudget = 130;
    public static AppTHQdahc midlet;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] slotTable = new int[72];
    public static final int[] indexTable = new int[10];
    public static final byte[] buffer;
    public static int gameMode;
    public static int animTick;
    public static int tickCounter;
    public static volatile int state;
    public static final Clock timer;
    public static int stateIndex;
    public static AudioPlayer audioPlayer;
    public static boolean toggleState;
    public static int cameraX;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static final int limitValue;
    public static final int[] lookupTable;
    public static byte[] entityTypes;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityScale;
    public static int[] entityElevation;
    public static int[] cellHealth;
    public static byte[] cellKinds;
    public static int baseSlot;
    public static int[] drawOrder;
    public static byte[] cellTypes;
    public static byte[] iconFlags;
    public static int[] buildingDeadline;
    public static int[] iconCount;
    public static byte[] rowFlagB;
    public static int[] itemTileX;
    public static int[] itemTileY;
    public static int[] itemValues;
    public static int[] itemModes;
    public static int[] itemStartTimes;
    public static int selectedItem;
    public static int bossTimer;
    public static int bonusLevel;
    public static boolean dialogDirty;
    public static Image backImage;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int backdropY;
    public static int backdropX;
    public static boolean nearBottom;
    public static int cursorGridX;
    public static int cursorGridY;
    public static int gridWidth;
    public static int gridHeight;
    public static byte[] rawData;
    public static byte[] extraData;
    public static int[] colorPalette;
    public static int[] secondaryPalette;
    public static int hitCount;
    public static int angleVelocity;
    public static boolean alertShown;
    public static int lastCell;
    public static int rowSpan;
    public static boolean baseAlive;
    public static int livesShownTime;
    public static int spriteState;
    public static int countdownMs;
    public static int markerCount;
    public static int pointerX;
    public static int pointerY;
    public static boolean active;
    public static boolean quitting;
    public static int frameCounter;
    public static int phase;
    public static byte[] saveBuffer;
    public static int accentColor;
    public static int secondaryColor;
    public static int fromAccent;
    public static int toAccent;
    public static int fromSecondary;
    public static int toSecondary;

    public static final void fillSaveBuffer() {
        // Fills the 16 frame indices used by the 4 by 4 block in drawGrid. saveBuffer must hold at
        // least 16 bytes.
        for (int k = 0; k < 16; k++)
            saveBuffer[k] = ((byte) randomBelow(5));
    }

    public static final void drawCursor(int x, int y) {
        // The cursor sprite is drawn 8 pixels above the given point.
        y -= 8;
        drawSprite(graphics, 58, x, y);
    }

    public static final void drawLives() {
        playTrack(nearBottom ? 5629933334823002L : 5629555377700954L, 0, 0);

        int px;
        // Nothing is drawn until playerX passes livesShownTime by more than 1500.
        if ((px = playerX()) > livesShownTime + 1500) {
            int lives;
            // The row of lives is centred in 136 pixels, 21 pixels per life. Shift binds looser
            // than minus, so 3 lives give (136 - 63) >> 1 = 36.
            int startX = 136 - (lives = rowSpan) * 21 >> 1;

            for (int k = 0; k < lives; k++) {
                // the last life blinks before disappearing
                if (k + 1 != lives || px < livesShownTime + 3250 || ((frameCounter & 1) == 0 &&
                        px < livesShownTime + 4250))
                    drawSprite(graphics, 12, startX, screenHeight >> 1);
                startX += 21;
            }

        }

        endFrame();
    }

    public static final void drawStatusBar() {
        // Nothing is drawn while no item is selected, which is marked by -1.
        if (selectedItem != -1) {
            playTrack(itemModes[(selectedItem - 38)] == 1 ? 5629555377700954L : 5629933334823002L, 0, 0);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, getFirstMessage(), 4, 4, 3);
            endFrame();
        }
    }

    public static final void drawGrid() {
        findTileOfType(spriteState);
        int rx = cursorGridX,
                ry = cursorGridY,
                n = 0,
                rnd = (playerX() % 500) > 450 ? 1 : 0;

        // This walks a 4 by 4 block from one cell before the cursor to two after it. n runs 0 to
        // 15, one saveBuffer entry per cell.
        for (int y = ry - 1; y <= ry + 2; y++)
            for (int x = rx - 1; x <= rx + 2; x++) {
                computeAngles(tileToPixel(x), tileToPixelAlt(y));

                if (rnd != 0 && randomBelow(100) < 30)
                    saveBuffer[n] = ((byte) randomBelow(5));
                drawSpriteAt(graphics, 56, cameraTargetX, cameraTargetY, saveBuffer[n]);

                n++;
            }
    }

    public static final void drawBeveledRect(int color, int x, int y, int size) {
        // Three overlapping fills give a square with clipped corners. Size 32 gives inset 4, a 24
        // by 24 core, and 8-wide bars through the middle.
        int inset = size >> 3,
                width = size,
                height = size - 0;

        graphics.setColor(color);

        fillRectangle(graphics, x + inset, y + inset, width - (inset << 1), height - (inset << 1));
        fillRectangle(graphics, x, y + 3 * inset, width, height - 6 * inset);
        fillRectangle(graphics, x + 3 * inset, y, width - 6 * inset, height);
    }

    public static final void drawCellSprite(Graphics graphics, int x, int y, int centerX, int centerY) {
        byte kind;

        switch (kind = getTile(x, y)) {
            case 18:
                drawSpriteAt(graphics, 13, centerX, centerY, kind - 1);
                drawSpriteAt(graphics, 13, centerX, centerY + 1, kind - 1);
                return;

            case 19:
                drawSpriteAt(graphics, 13, centerX - 2, centerY, kind - 1);
                drawSpriteAt(graphics, 13, centerX - 1, centerY, kind - 1);
                return;

            // Kind 20 falls through, so it is drawn both offset up-left and centred. Kinds 18 and
            // 19 are drawn twice, one pixel apart.
            case 20:
                drawSpriteAt(graphics, 13, centerX - 1, centerY - 1, kind - 1);

            default:
                drawSpriteAt(graphics, 13, centerX, centerY, kind - 1);
        }
    }

    public static final void drawUnitSprite(int i,
                                            int aType, int clientX, int clientY, int i4) {
        // Types above 67 have no drawing and are skipped.
        if (aType > 67)
            return;

        int px = playerX(),
                py = playerY();
        Graphics graphics = AppTHQdahc.graphics;

        computeAngles(clientX, clientY);
        int draX = cameraTargetX,
                draY = cameraTargetY,
                sx = 0,
                sy = 0;

        switch (aType) {
            case 0:
                // dialogDirty is cleared once the building deadline has passed, which ends the
                // extra overlay drawn further down.
                if (buildingDeadline[i - 20] < py)
                    dialogDirty = false;
                if (bonusLevel != -1) {
                    aType = 1;
                    drawSpriteAt(graphics, 46, draX - 2, draY - 35, 0);
                } else if (getEffectiveMode() >= 9)
                    drawSpriteAt(graphics, 46, draX - 2, draY - 27, 0);
                // continues with the common building drawing below
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                if (aType == 8)
                    aType = 1;
                // Building entities start at index 20, so slot indexes the per-building arrays.
                int slot = i - 20;
                // Only cells whose health holds the 0x7fffffff marker draw a building. Any other
                // value breaks out and draws nothing.
                if (cellHealth[i] == 0x7fffffff) {
                    boolean flag1 = false;
                    // Before the deadline the building blinks: it is drawn only when bit 1 of
                    // frameCounter is set, two frames on and two frames off.
                    if (buildingDeadline[slot] > py)
                        flag1 = true;
                    // For type 0, a dirty dialog or phase 4 stops the blink.
                    if (aType == 0 && dialogDirty | phase == 4)
                        flag1 = false;

                    int image = (30 + aType);
                    // Types 9 and 10 share image 38. Type 8 was remapped to 1 above, so it uses
                    // image 31.
                    if (aType == 9 || aType == 10)
                        image = 38;

                    if (!flag1)
                        drawSpriteAt(graphics, image, draX, draY, i4);
                    else if (((frameCounter >> 1) & 1) == 1)
                        drawSpriteAt(graphics, image, draX, draY, i4);

                    if (aType == 0 && dialogDirty) {
                        if (buildingDeadline[slot] - 2000 > py ||
                                ((px >> 1) & 1) == 1) {
                            drawSpriteAt(graphics, -1, draX, draY + 4, (frameCounter >> 1) % 3);
                        }
                    }

                    draY -= 34;

                    if (rowFlagB[cellTypes[slot]] == 2)
                        drawSpriteAt(graphics, 39, draX, draY, 0);

                    byte icon = iconFlags[slot];

                    if (icon >= 4 && icon != 12) {
                        // Icon 9 stays visible until py reaches iconCount + 8500. After that it
                        // shows only while bit 2 of px is set.
                        if (icon != 9 || py + 3500 < iconCount[slot] + 12000 || ((px >> 2) & 1) == 1)
                            drawSpriteAt(graphics, 39, draX, draY, icon == 11 ? 0 : icon - 4);
                    }
                    return;
                }
                break;
            case 7:
                int i14 = i - 20;

                if (phase != 4) {
                    if (frameCounter % 12 == 0) {
                        // Every 12th frame a pair of particles spawns 8 pixels left and right of
                        // the sprite, 25 pixels above it. Coordinates are passed shifted left by
                        // 12.
                        Assets.spawnParticle((sx = (draX + 8)) << 12, (sy = (draY - 17 - 8)) << 12, 2000, 9);
                        Assets.spawnParticle((sx = (draX - 8)) << 12, (sy = (draY - 17 - 8)) << 12, 2000, 9);
                    }

                    if (phase != 4 && buildingDeadline[i14] >= py && ((frameCounter >> 1) & 1) != 1)
                        break;

                    byte iconKind;
                    drawSpriteAt(graphics, 37, draX, draY, (iconKind = iconFlags[i14]) == 9 ||
                            iconKind == 12 ? 0 : ((tickCounter >> 1) & 1));

                    // Here icon 9 is hidden once py reaches iconCount + 10500 and bit 2 of px is
                    // clear.
                    if (iconKind < 4 || iconKind == 12 || (iconKind == 9 && (py + 1500 >=
                            iconCount[i14] + 12000) && ((px >> 2) & 1) != 1))
                        break;

                    draY -= 57;

                    drawSpriteAt(graphics, 39, draX, draY, iconKind == 11 ? 0 : iconKind - 4);
                    break;
                }
                drawSpriteAt(graphics, 37, draX, draY, 0);
                break;
            case 11:
                drawSpriteAt(graphics, 54, draX + 2, draY, 0);
                break;
            case 12:
                drawSpriteAt(graphics, 54, draX - 4, draY - 1, 1);
                break;
            case 13:
                drawSpriteAt(graphics, 57, draX, draY, ((frameCounter + i) >> 1) & 3);
                break;
            case 14:
                break;
            case 17:
                drawSpriteAt(graphics, 52, draX, draY, cellKinds[i] > 0 ? 0 : 2);
                break;
            case 18:
                drawSpriteAt(graphics, 52, draX, draY + 3, cellKinds[i] > 0 ? 3 : 5);
                break;
            case 19:
                drawSpriteAt(graphics, 52, draX, draY, cellKinds[i] > 0 ? 1 : 2);
                break;
            case 20:
                drawSpriteAt(graphics, 52, draX, draY, cellKinds[i] > 0 ? 4 : 5);
                break;
            case 21:
                drawSpriteAt(graphics, 51, draX, draY, cellKinds[i] > 0 ? 0 : 1);
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                drawSpriteAt(graphics, 14 + aType - 22, draX, draY, cellKinds[i] > 0 ? 0 : 1);
                break;
            case 31:
                drawSpriteAt(graphics, -1, draX, draY, cellKinds[i] > 0 ? 0 : 1);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                drawSpriteAt(graphics, -1 + aType - 32, draX, draY, cellKinds[i] > 0 ? 0 : 1);
                break;
            case 40:
            case 42:
            case 43:
            case 44:
                if (cellKinds[i] == 0) {
                    drawSprite(graphics, 22 + (aType - 40 & 1), draX, draY);
                    break;
                } else {
                    drawSprite(graphics, 20 + (aType - 40), draX, draY);
                    break;
                }
            case 41:
                if (cellKinds[i] == 0) {
                    drawSprite(graphics, 23, draX, draY);
                    break;
                } else {
                    drawSprite(graphics, 21, draX, draY);
                    for (int j15 = 0; j15 < markerCount; j15++)
                        drawSpriteAt(graphics, 39, draX - 7 + (j15 + 2 << 2), draY - (((j15 & 1) == 0 ? 35 : 17) + (j15 + 1 << 2)), 2);

                    break;
                }
            case 45:
                drawSprite(graphics, 49, draX, draY);
                break;
            case 46:
                drawSprite(graphics, 53, draX, draY);
                break;
            case 47:
            case 48:
                break;
            case 49:
                drawFontText(6, String.valueOf(itemValues[i - 38]), draX, draY - 8, 3);
                break;
            case 16:
                if (cellKinds[i] > 0) {
                    draY += 8;
                    int k15 = sinScaled(px >> 2, 2);
                    drawSpriteAt(graphics, 48, draX, draY - 4, (frameCounter >> 4 & 1) == 1 ? 0 : 1);
                    int l15 = sinScaled((px >> 2) + 90, 2);
                    int i16 = draY - (17 + l15);
                    graphics.setColor(7864302);
                    graphics.drawArc(draX - 9, (i16 - 9) + 1, 18, 18, 0, 360);
                    graphics.setColor(4504575);
                    graphics.drawArc(draX - 10, (i16 - 10) + 1, 20, 20, 0, 360);
                    i16 += 10;
                    drawSpriteAt(graphics, 47, draX, (i16 - 3) - l15 + k15, (frameCounter >> 2 & 1) == 1 ? 0 : 1);
                    // The sparkle fires once per 140 frames, on the frame where the remainder is
                    // 1.
                    if (frameCounter % 140 == 1) Assets.spawnSparkle(draX, i16 - 3);
                    switch (bossTimer) {
                        default:
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (frameCounter % 12 == 0)
                                Assets.spawnParticle(draX << 12, (i16 - 3) << 12, 2000, 6 + (6 - bossTimer) * 3);
                            break;
                    }
                    break;
                }
                // With no kind left in this cell, the boss draws its defeated frame 2 and the
                // shared bossDefeated flag is set.
                Assets.bossDefeated = true;
                drawSpriteAt(graphics, 47, draX, draY, 2);
                break;
            case 50:
                // For the 0x7fffffff marker this product overflows int. That case is replaced on
                // the next line by a cycling 0..4 value. Health 750 gives 250 * 204 / 500 = 102.
                int l14 = max(0, cellHealth[i] - 500) * 204 / 500;
                if (cellHealth[i] < 500 || cellHealth[i] == 0x7fffffff)
                    l14 = (frameCounter >> 1) % 5;
                drawSpriteAt(graphics, 46, draX, draY - l14, l14 > 1 ? 0 : 1);
                break;
            case 51:
                // Item entities start at index 38, so i - 38 indexes the item arrays.
                int k14 = itemStartTimes[i - 38];
                int l11 = px - k14;
                int count = itemValues[i - 38];
                // The ring stays for 300 per unit of itemValues after the item's start time.
                if (l11 < 300 * count)
                    Effects.drawCountdownRing(draX, draY, count << 3, (px - k14), 300 * count, k14);
                break;
            case 52:
                drawFontText(6, String.valueOf(itemValues[i - 38]), draX, draY, 3);
                break;
            default:
                // Types with no case of their own, including those from 62 up, go to drawOverlay.
                drawOverlay(i, aType, clientX, clientY, draX, draY);
                break;
            case 60:
            case 61:
                break;
            case 57:
            case 54:
                drawPillar(draX, draY, cellHealth[i], false);
                break;
            case 55:
            case 56:
            case 58:
                drawPillar(draX, draY, cellHealth[i], true);
                break;
        }
    }

    public static final void drawPillar(int x, int y, int value, boolean z) {
        // With z set, the value runs the other way, so a full 1600 draws like an empty one.
        if (z)
            value = 1600 - value;
        int value1 = playerX();
        Graphics graphics = AppTHQdahc.graphics;

        // value is scaled from 0..1600 to 0..1024. 800 becomes 512.
        int i16 = (value << 10) / 1600;
        int j12 = y;

        if (j12 != 0) {
            int k13;

            if (i16 > 768)
                k13 = 0 * (1024 - i16) >> 10;
            else
                k13 = 0;
            if (i16 < 256)
                k13 = k13 * i16 >> 8;

            graphics.setColor(13434879);
            fillRectangle(graphics, x - (k13 >> 1), 0, k13, j12);
            int k12 = j12 >> 3;

            if (i16 > 512) {
                int l12 = (j12 - k12 << 1) * (1024 - i16) >> 10;

                graphics.setColor(16777215);
                fillRectangle(graphics, x - (k13 >> 1), l12, k13, k12);
            }

            graphics.setColor(2293759);
            drawVerticalLine(graphics, x - (k13 >> 1), 0, j12);
            drawVerticalLine(graphics, x + (k13 >> 1), 0, j12);
            Assets.setSeed(value1);

            if (i16 > 256) {
                graphics.setColor(16777215);
                for (int j15 = 0; j15 < 30; j15++)
                    fillRectangle(graphics, x + (-k13 + Assets.nextInt((k13 << 1) + 1)), Assets.nextInt(j12), 1, 1);
            }
        }

        if (i16 < 512) {
            graphics.setColor(2293759);
            int j14 = 0;

            if (i16 < 128)
                j14 = (screenWidth / 3 * i16) >> 7;
            else if (i16 < 512 && i16 > 256)
                j14 = ((screenWidth / 3) * (256 - (i16 - 256))) >> 8;
            else if (i16 < 256)
                j14 = screenWidth / 3;

            graphics.fillArc(x - (j14 >> 1), y - j14 + (j14 >> 2), j14, j14, 0, 360);
            if (i16 < 512) drawSprite(graphics, 43, x, y - 15);
        }
    }

    public static final void drawOverlay(int i, int aType, int clientX, int clientY, int draX,
                                         int draY) {
        // kind counts from type 62. Any kind other than 0, 1, 2 and 4 gets a small fixed-colour
        // square.
        int x = i - 38;
        int kind = aType - 62;

        draY -= 8;

        Graphics graphics = AppTHQdahc.graphics;

        switch (kind) {
            default:
                graphics.setColor(16768256);
                fillRectangle(graphics, draX - 3, draY - 3, 3, 3);
                return;

            case 0:
                // computeAngles leaves its result in cameraTargetX/Y. The first point is copied
                // out before the second call overwrites it.
                computeAngles(entityX[i], entityY[i]);
                int xx = cameraTargetX,
                        yy = cameraTargetY;
                computeAngles(itemTileX[x], itemTileY[x]);
                Effects.drawLink(xx, yy, cameraTargetX, cameraTargetY, itemStartTimes[x]);
                return;

            case 1:
            case 4:
                if (baseSlot != -1) {
                    computeAngles(clientX, clientY);
                    Effects.drawSpark(cameraTargetX, cameraTargetY - shiftRight12(entityElevation[i] >> 1), kind == 4, shiftRight12(entityScale[i]));
                }
                break;

            case 2:
                graphics.setColor(0);
                drawSpriteAt(graphics, 45, draX, draY, playerX() / 200 & 1);
                break;
        }
    }

    public static final void drawSideMarkers(Graphics graphics, int type, int x, int y) {
        // Modes 2 and 13 draw no side markers.
        if (gameMode != 2 && gameMode != 13) {
            if (type == 2) {
                x -= 28;
                drawSpriteAt(graphics, 24 + type, x, y, 0);
                x += 56;
                drawSpriteAt(graphics, 24 + type, x, y, 1);
                return;
            }
            // Non-type-2 markers sit 37 pixels left and 38 right of x. Frame 0 is the left one and
            // frame 1 the right one.
            x -= 37;
            drawSpriteAt(graphics, 24 + type, x, y, 0);
            x += 75;
            drawSpriteAt(graphics, 24 + type, x, y, 1);
        }
    }

    public static final void drawGameFrame() {
        playTrack(11534540L, 0, 0);

        if (phase >= 2) {
            graphics.drawImage(backImage, backdropX - cameraOffsetX, backdropY - cameraOffsetY,
                    20);
            // World drawing is shifted by the camera offset. The translate is undone before the
            // HUD so the overlay uses screen coordinates.
            graphics.translate(-cameraOffsetX, -cameraOffsetY);

            if (spriteState != -1)
                drawGrid();

            int x2;
            // drawOrder ends at the first -1, or after 53 entries.
            for (int i = 0; i < 53 && ((x2 = (drawOrder[i])) != -1); i++) {
                int x1 = (entityX[x2]), y1 = (entityY[x2]);
                drawUnitSprite(x2, entityTypes[x2], x1, y1, getUnitPower(x2));
            }

            if (active && baseSlot != -1) {
                // With no cell under the pointer a small cross is drawn. Otherwise the cursor
                // sprite is drawn.
                if (lastCell == -1) {
                    graphics.setColor(0x660066);
                    drawLineRect(graphics, pointerX - 4, pointerY, pointerX + 4, pointerY);
                    drawLineRect(graphics, pointerX, pointerY - 4, pointerX, pointerY + 4);
                } else
                    drawCursor(pointerX, pointerY);
            }

            Assets.drawAll();

            graphics.translate(cameraOffsetX, cameraOffsetY);

            if (spriteState != -1) {
                playTrack(18577404300296219L, 0,
                        sinScaled(playerX() >> 1, 4));
                drawSprite(graphics, 55, screenWidth >> 1, screenHeight >> 1);
                drawCountdown(5, String.valueOf(countdownMs / 1000), 3);
                endFrame();
            }
        }

        // The lives row draws only while the base is alive. The status text draws once it is gone
        // or when quitting, unless the Assets overlay is up.
        if (baseAlive) {
            drawLives();
        }

        if ((!baseAlive || quitting) && !Assets.overlayVisible) {
            drawStatusBar();
        }
        endFrame();
    }

    public static final void pickNewTarget() {
        int randomIndex;
        do {
            randomIndex = randomBelow(5);
        } while (LevelTable.primaryColors[randomIndex] == fromAccent);
        toAccent = LevelTable.primaryColors[randomIndex];
        toSecondary = LevelTable.secondaryColors[randomIndex];
    }

    public static final void updateColorFade() {
        int progress;
        // The fade runs over 500 of elapsed time. 250 gives progress 50, an even blend.
        if ((progress = min(100, getElapsedTime() * 100 / 500)) < 100
                && fromAccent != toAccent) {
            accentColor = blendColor(fromAccent, 100
                            - progress,
                    toAccent, progress);
            secondaryColor = blendColor(fromSecondary, 100
                            -
                            progress,
                    toSecondary, progress);
        } else {
            // Copying the targets into the from values makes later calls do nothing until a new
            // target is picked. finishTransition therefore runs once per fade.
            if (fromAccent != toAccent) {
                finishTransition();
                fromAccent = toAccent;
                fromSecondary = toSecondary;
                accentColor = toAccent;
                secondaryColor = toSecondary;
            }
        }
    }

    public static final void drawTopWipe() {
        Graphics g = graphics;
        g.setColor(0xffffff);
        int i = 0;
        // Each row is indented by one more pixel and is two pixels shorter, which gives a
        // triangle. Width 240 gives 120 rows.
        for (int w = screenWidth - 1; w >= 0; i++, w -= 2) {
            drawLineRect(g, i, i, i + w, i);
        }
    }

    public static final void drawBottomWipe() {
        Graphics g = graphics;
        g.setColor(0xffffff);
        int i = 0;
        for (int w = screenWidth - 1; w >= 0; i++, w -= 2) {
            drawLineRect(g, i, screenHeight - i - 1, i + w, screenHeight - i - 1);
        }
    }

    public final void drawNormalBox(Graphics g, int x, int y, int width, int height, int fillGray) {
        drawPanelBox(16777215, g, x, y, width, height, fillGray);
    }

    public final void drawHighlightBox(Graphics g, int x, int y, int width, int height, int fillGray) {
        drawPanelBox(16772761, g, x, y, width, height, fillGray);
    }

    public final void drawSlider(Graphics g, int x, int y, int width, int height, int fillCount) {
        drawBarFill(g, x, y, width, height - 2, fillCount);
    }

    public final void drawMeter(Graphics g, int x, int y, int width, int height, int fillCount) {
        drawBarFill(g, x, y, width, height - 2, fillCount);
    }

    private static void drawBarFill(Graphics g, int x, int y, int width, int height, int fillCount) {
        int segW = width / 1;
        int segH = height / 5;
        int segX = x + 0 * segW;

        for (int i = 1; i > 0; --i) {
            // The single segment, one fifth of the height, turns orange only when fillCount is 1.
            g.setColor(1 == fillCount ? 0xff6600 : 0xffffff);

            int segmentH = 1 * segH;
            fillRectangle(g, segX, y + (height - segmentH), segW - 1, segmentH);
        }

    }

    private static void drawPanelBox(int borderColor, Graphics g, int x, int y, int width, int height, int fillGray) {
        // The black outline is drawn one pixel lower first, so the coloured border drawn after it
        // sits on top and leaves a shadow below.
        g.setColor(0x000000);
        g.drawRect(x, y + 1, width - 1, height - 1);

        if (fillGray != 0) {
            fillRectangle(g, x + 2, y + 3, width - 4, height - 5);
        }

        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 2);
        if (fillGray != 0) {
            fillRectangle(g, x + 2, y + 2, width - 4, height - 5);
        }
    }

    public static final void drawResultBanner() {
        int fade = sinScaled(getElapsedTime() >> 1, 2);
        Graphics g;
        int image;
        switch (getOutcome()) {
            case 0:
                playTrack(844828661186646L, 0, fade);
                g = graphics;
                image = 40;
                break;
            case 1:
            case 2:
                playTrack(30962651169226838L, 0, fade);
                g = graphics;
                image = getOutcome() == 1 ? 41 : 42;
                break;
            // Outcomes other than 0, 1 and 2 draw nothing and end no frame.
            default:
                return;
        }
        drawSprite(g, image, screenWidth >> 1, screenHeight);
        endFrame();
    }

    public static final boolean isEnabled() {
        return true;
    }
}
