import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {

    public static AppTHQdahc midlet;
    public static Graphics g;
    public static int screenWidth2;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int[] settings = new int[72];
    public static final Object[] resourceCache = new Object[10];
    public static final int[] resourceIds = new int[10];
    public static int resourceIndex = -1;
    public static final byte[] resourceStates = new byte[10];
    public static boolean resourcesLoaded;
    public static final String[] texts = new String[226];
    public static final int[] textIds = new int[226];
    public static final int[] spriteIds = new int[91];
    public static int[] spriteFrames;
    public static boolean gameRunning;
    public static AudioPlayer audio;
    public static boolean soundOn;
    public static byte difficulty;
    public static boolean vibrationOn;
    public static int screenX;
    public static int screenY;
    public static int scoreTargetX;
    public static int scoreTargetY;
    public static int zoom;
    public static final int tileSize;
    public static final int mapColumns;
    public static final int mapRows;
    public static final int stepSize;
    public static final int[] modeIds;
    public static int queueLength;
    // Object slots: 0..19 scenery, 20..37 units, 38 and up shots
    public static byte[] objType;
    public static int[] objBaseX;
    public static int[] objBaseY;
    public static int[] objX;
    public static int[] objY;
    public static int[] objWidth;
    public static int[] objHeight;
    public static int[] objTimer;
    public static byte[] objActive;
    public static int playerIndex;
    public static byte[] unitFacing;
    public static int[] unitTargets;
    public static byte[] unitGroup;
    public static byte[] unitAnim;
    public static byte[] unitState;
    public static int[] unitPath;
    public static byte[] unitHealth;
    public static int[] unitShieldUntil;
    public static int[] groupX;
    public static int[] groupY;
    public static int[] groupTarget;
    public static int[] groupSize;
    public static byte[] groupBehavior;
    public static int[] unitSpawnTime;
    public static int[] shotPower;
    public static int[] shotCounted;
    public static int[] shotShooter;
    public static int[] groupTimers;
    public static int lastFrameTime;
    public static int bossIndex;
    public static int bossHits;
    public static int targetUnitIndex;
    public static int levelNumber;
    public static int levelTime;
    public static int cameraX;
    public static int cameraY;
    public static int levelState;
    public static int sessionScore;
    public static int score;
    public static int[] difficultyTable;
    public static final int strikeRadius;
    public static int fireCooldown;
    public static int fireDelay;
    public static int weaponType;
    public static int weaponLevel;
    public static int lives;
    public static int livesLost;
    public static boolean invulnerable;
    public static boolean dying;
    public static int deathTime;
    public static int comboCount;
    public static int killStreak;
    public static int lastKillTime;
    public static int strikeTarget;
    public static int strikeDelay;
    public static int strikeFilter;
    public static int collectorIndex;
    public static int collectedCount;
    public static boolean bonusPhase;
    public static int sharedHealth;
    public static final int shotRange;
    public static boolean inputEnabled;
    public static int menuState;
    public static int menuSelection;
    public static int menuTarget;
    public static int bonusCount;
    public static int bonusTimer;
    public static int pendingMenu;
    public static int objectiveFlag;
    public static int unitsRemaining;
    public static int shotsFired;
    public static int shotsHit;
    public static int bestCombo;
    public static Clock clock;

    public static final int getBestScoreAt(int index) {
        // difficultyTable holds 12 entries per difficulty. For example, difficulty 1 and index 3
        // read entry 15.
        return difficultyTable[index + difficulty * 12];
    }

    public static final void spawnFromSlot(int amount, int slot) {
        awardAt(amount, objBaseX[slot], objBaseY[slot]);
    }

    public static final void awardAt(int amount, int x, int y) {
        computeAngles(x, y);
        markScorePosition(screenX, 0);
        int popup;
        // The popup flies from the award point toward the score position. The score is added even
        // when no slot was free for the popup.
        if ((popup = spawnProjectile(52, 1, x, y, scoreTargetX, scoreTargetY, -1, amount, -1)) != -1) {
            objTimer[popup] = 1500;
        }
        score += amount;
    }

    public static final void resetRound() {
        weaponType = -1;
        weaponLevel = 0;
        fireCooldown = 0;
        fireDelay = -1;
        dying = false;
        deathTime = -1;
        invulnerable = false;
        livesLost = 0;
        comboCount = 0;
        killStreak = 0;
        lastKillTime = -1;
        strikeTarget = -1;
        collectorIndex = -1;
        collectedCount = 0;
        bonusPhase = false;
        // The table value is truncated to a byte.
        sharedHealth = (byte) tableLookup(9, 10, 1);
    }

    public static final void updateEvents() {
        if (fireCooldown > 0) {
            --fireCooldown;
        }
        if (strikeTarget != -1) {
            // The delay counts down by the elapsed time and is clamped at zero. A pending timer of
            // 0 makes the strike land on the next update.
            strikeDelay -= playerY() - lastFrameTime;
            strikeDelay = max(0, strikeDelay);
            if (strikeDelay == 0) {
                loadTileCoords(strikeTarget);
                // The strike centre is 8 units (8 << 12) right of and below cameraX/cameraY as
                // loadTileCoords leaves them.
                int centerX = cameraX + (8 << 12);
                int centerY = cameraY + (8 << 12);
                for (int i = 0; i < 18; ++i) {
                    int slot = i + 20;
                    byte type;
                    if ((type = objType[slot]) != -1 && type != 0) {
                        int dx = centerX - (objX[slot] - (objWidth[slot] >> 1));
                        int dy = centerY - (objY[slot] - (objHeight[slot] >> 1));
                        // A filter of -1 hits every unit type; any other value hits only that
                        // type.
                        if (strikeFilter == -1 || strikeFilter == type) {
                            // The range test is a square, not a circle: each axis is checked
                            // separately against strikeRadius.
                            if ((dx < 0 ? -dx : dx) <= strikeRadius) {
                                if ((dy < 0 ? -dy : dy) <= strikeRadius) {
                                    removeUnit(slot);
                                }
                            }
                        }
                    }
                }
                // A strike fires once; clearing the target and filter stops it from repeating.
                strikeTarget = -1;
                strikeFilter = -1;
            }
        }
    }

    public static final void setPending(int pendingTier, int pendingTimer, int pendingKind) {
        strikeTarget = pendingTier;
        strikeDelay = pendingTimer;
        strikeFilter = pendingKind;
        announceStrike();
    }

    public static final void removeUnit(int slot) {
        // Integer.MAX_VALUE in objTimer marks a live unit; all other slots are left alone.
        if (objTimer[slot] == Integer.MAX_VALUE) {
            int effect;
            if ((effect = spawnProjectile(56, 1, objX[slot], objY[slot], -1, -1, -1, -1, -1)) != -1) {
                objTimer[effect] = 1600;
            }
            if (objectiveFlag == 1) {
                int unit = slot - 20;
                // Removing the only remaining member of a behavior-9 group clears the objective
                // flag. This check runs before hitBuilding changes any group state.
                if (unitGroup[unit] > 0 && groupBehavior[unitGroup[unit]] == 9 && groupSize[unitGroup[unit]] == 1) {
                    objectiveFlag = 0;
                }
            }
            // Health is capped at 1 and the shield is cleared before hitBuilding, so its single
            // hit normally finishes the unit. Type 10 instead takes its health from sharedHealth.
            if (unitHealth[slot - 20] > 1) {
                unitHealth[slot - 20] = 1;
            }
            unitShieldUntil[slot - 20] = 0;
            hitBuilding(slot, 3, false);
            --unitsRemaining;
        }
    }

    public static final void fireSweep() {
        // The cooldown restarts before the shot, and updateEvents lowers it by one per call.
        fireCooldown = fireDelay;
        shotsFired++;
        int startX = objX[playerIndex] - (objWidth[playerIndex] >> 1);
        int startY = objY[playerIndex] - (objHeight[playerIndex] >> 1);
        int angle = currentCellIndex();
        switch (weaponType) {
            case 0: {
                int power = 30 * weaponLevel;
                // Packs the x offset into the high 32 bits and the y offset into the low 32 bits
                // of one long. The low half is masked so a negative y does not sign-extend over x;
                // (int)(offset >> 32) gives x back and (int)offset gives y.
                long offset = (long) sinScaled(angle + 90, shotRange) << 32 | (-sinScaled(angle, shotRange) & 0xFFFFFFFFL);
                int endX = startX + (int) (offset >> 32);
                launchProjectile(startX, startY, endX, startY + (int) offset, power, true);
                break;
            }
            case 1:
            case 4: {
                int power = 30 * weaponLevel;
                long offset = (long) sinScaled(angle + 90, shotRange) << 32 | (-sinScaled(angle, shotRange) & 0xFFFFFFFFL);
                int endX = startX + (int) (offset >> 32);
                spawnProjectile(62 + weaponType, tableLookup(11, weaponType, 2) << 12, startX, startY, endX, startY + (int) offset, playerIndex - 20, power, 0);
                break;
            }
            case 2: {
                long offset = (long) sinScaled(angle + 90, shotRange) << 32 | (-sinScaled(angle, shotRange) & 0xFFFFFFFFL);
                int endX = startX + (int) (offset >> 32);
                int shot;
                if ((shot = spawnProjectile(62 + weaponType, tableLookup(11, weaponType, 2) << 12, startX, startY, endX, startY + (int) offset, playerIndex - 20, 30 * weaponLevel, 0)) != -1) {
                    // Weapon 2 shots get a fixed lifetime of 6175.
                    objTimer[shot] = 6175;
                }
                break;
            }
            default:
                break;
        }
        checkNearbyBuildings(playerIndex);
    }

    public static final boolean isBonusReady() {
        if (fireCooldown == 0) {
            return true;
        }
        return false;
    }

    public static final void setSelectedCell(int cellType, int rallyRotation) {
        weaponType = cellType;
        weaponLevel = rallyRotation;

        if (weaponType != -1) {
            // The fire delay is the table value minus 2; for example, 10 gives 8.
            fireDelay = tableLookup(11, weaponType, 1) + 2 - 4;
        } else {
            fireDelay = -1;
        }
        if (inputEnabled) {
            Assets.refresh();
        }
    }

    public static final boolean tryAttack(int shot, int target) {
        byte type = objType[shot];
        // Inactive targets, type-14 shots and targets of types 11 to 13 never react.
        if (objActive[target] == 0 || type == 14 || (objType[target] >= 11 && objType[target] <= 13)) {
            return false;
        }

        // Type 68 is the unit shot spawned in tryMove. It only affects the boss and is always used
        // up.
        if (type == 68) {
            if (bossIndex != -1 && bossIndex == target) {
                showHit(shotShooter[shot - 38], (byte) 2, bossIndex, false);
            }
            removeObject(shot);
            return true;
        }
        int weapon = type - 62;
        int flags = tableLookup(11, weapon, 0);
        int power = shotPower[shot - 38];

        if (target == bossIndex) {
            // The boss ignores weapons below 5.
            if (weapon < 5) {
                return false;
            }
            killSprite(target);
            removeObject(shot);
            return true;
        }

        if (weapon == 2) {
            // Weapon 2 power is 30 * level, so the blast strength is 2 * level; for example, power
            // 60 gives strength 4.
            spawnEffect((shotPower[shot - 38] << 1) / 30, objX[shot], objY[shot]);
            removeObject(shot);
            return true;
        }

        if (weapon == 0 && power >= 50) {
            killSprite(target);
        }

        // killSprite may clear objActive, so a target already killed by the power rule above skips
        // the flag handling, and the shot is not consumed.
        if (objActive[target] != 0) {
            if ((flags & 1) == 1) {
                killSprite(target);
            }
            if ((flags & 4) == 4) {
                removeObject(shot);
                return true;
            }
        }
        return false;
    }

    public static final boolean tryInteract(int shot, int target) {
        byte type;
        if ((type = objType[shot]) == 68) {
            int shooter = shotShooter[shot - 38];
            if (target == playerIndex) {
                showHit(shooter, (byte) 2, target, false);
            }
            removeObject(shot);
            return true;
        }
        boolean consumed = false;
        if (objTimer[target] == Integer.MAX_VALUE) {
            int weapon;
            // shotCounted goes from 0 to -1, so each shot adds to shotsHit at most once.
            if ((weapon = type - 62) < 5 && shotCounted[shot - 38] == 0) {
                ++shotsHit;
                shotCounted[shot - 38] = -1;
            }
            int flags = tableLookup(11, weapon, 0);
            if (weapon == 0) {
                consumed = true;
            }
            else if (weapon == 2) {
                spawnEffect((shotPower[shot - 38] << 1) / 30, objX[shot], objY[shot]);
            }
            else if (weapon == 4) {
                showHit(target - 20, (byte) 9, -1, true);
            }
            else if (weapon == 5 && objType[target] >= 6) {
                return false;
            }

            // Flag bit 2 damages the unit and bit 8 uses up the shot.
            if ((flags & 0x2) == 0x2) {
                tryHitCell(target, shot, true);
            }
            if ((flags & 0x8) == 0x8) {
                consumed = true;
            }
        }
        if (consumed) {
            removeObject(shot);
        }
        return consumed;
    }

    public static final boolean tryMove(int unit, int target) {
        if (target != -1) {
            int slot = unit + 20;
            int x = objX[slot];
            int y = objY[slot];
            int angle = -angleOf((long) (objBaseX[target] - objBaseX[slot]) << 32 | ((objBaseY[target] - objBaseY[slot]) & 0xFFFFFFFFL));
            long offset = (long) sinScaled(angle + 90, shotRange) << 32 | (-sinScaled(angle, shotRange) & 0xFFFFFFFFL);
            int aimX = x + (int) (offset >> 32);
            int aimY = y + (int) offset;
            if (spawnProjectile(68, 3 << 12, objBaseX[slot], objBaseY[slot], aimX, aimY, unit, target, -1) != -1) {
                showHit(unit, (byte) 1, -1, false);
            }
        }
        // Always returns false, whether or not a shot was spawned.
        return false;
    }

    public static final void updateSpriteOffset(int slot) {
        if ((objType[slot] == 63 || objType[slot] == 66 || objType[slot] == 62) && playerIndex != -1) {
            computeAngles(objX[playerIndex], objY[playerIndex]);
            int playerScreenX = screenX;
            int playerScreenY = screenY;
            computeAngles(objX[slot], objY[slot]);
            int shotScreenX = screenX;
            int shotScreenY = screenY;
            int tier = getTierFor(shotPower[slot - 38]);
            int dx = shotScreenX - playerScreenX;
            int dy = shotScreenY - playerScreenY;

            int wave = sinScaled(tier, isqrt(dx * dx + dy * dy));
            // size = max(|wave| + 6, 7) in the 12-bit fixed-point scale, times zoom. For example,
            // wave 3 with zoom 4096 gives 9 << 12.
            int size = (int) ((long) (max((wave < 0 ? -wave : wave) + 6, 7) << 12) * zoom >> 12);
            // The subtraction happens before the shift, so the sprite shifts by half the
            // difference between the new size and the current size, keeping it centred.
            drawMovingTarget(slot, objX[slot] + (size - objWidth[slot] >> 1), objY[slot] + (size - objHeight[slot] >> 1), size, size);
        }
    }

    public static final int getTierFor(int level) {
        // Never below 5: a level of 30 gives 6, and a level of 10 gives 5.
        return max(level / 5, 5);
    }

    public static final int getIncomeFor(int weapon) {
        int base = 50;
        if (weapon != -1) {
            base = tableLookup(11, weapon, 3);
        }
        // With no weapon the base is 50. The combo is capped at 10 for the table lookup; for
        // example, base 50 with table value 15 gives 75.
        return base * tableLookup(10, min(comboCount, 10), 0) / 10;
    }

    public static final void spawnEffect(int strength, int x, int y) {
        int effect;
        if ((effect = spawnProjectile(51, 4, x, y, -1, -1, -1, strength, -1)) != -1) {
            objTimer[effect] = 5000;
            // Damage and the nearby alert apply only when an effect slot was free.
            damageRadius(strength, x, y, false);
            checkNearbyBuildings(effect);
        }
    }

    public static final void damageRadius(int strength, int x, int y, boolean weaken) {
        // The radius is strength * 17 in the 12-bit fixed-point scale; strength 2 gives 139264.
        int radius = (strength * 17) << 12;
        for (int i = 0; i < 38; ++i) {
            if (objType[i] != -1 && i != playerIndex && withinRadius(x - (objX[i] - (objWidth[i] >> 1)), y - (objY[i] - (objHeight[i] >> 1)), radius)) {
                if (i < 20) {
                    killSprite(i);
                } else {
                    if (weaken && unitHealth[i - 20] > 1) {
                        unitHealth[i - 20] = 1;
                    }
                    // Units hit with no source use weapon -1, so their income uses the base of 50.
                    tryHitCell(i, -1, true);
                }
            }
        }
    }

    public static final void onBaseHit() {
        // The dying flag limits each death to one lost life.
        if (dying || Assets.shieldActive || invulnerable) {
            return;
        }
        --lives;
        ++livesLost;

        int effect;
        if ((effect = spawnProjectile(71, 0, objX[playerIndex], objY[playerIndex], -1, -1, playerIndex, 0, -1)) != -1) {
            objTimer[effect] = 3000;
        }

        dying = true;
        deathTime = playerX();
        clock.pause();
    }

    public static final void killSprite(int slot) {
        if (objType[slot] < 46 && objActive[slot] != 0 && objType[slot] != 14) {
            int baseX = objBaseX[slot];
            int baseY = objBaseY[slot];
            // The explosion is placed halfway between the base and the current position.
            computeAngles(baseX - (baseX - objX[slot] >> 1), baseY - (baseY - objY[slot] >> 1));
            if (objType[slot] != 16) {
                Assets.spawnExplosion(screenX, screenY, 30000);
            }
            if (slot == bossIndex) {
                --bossHits;
                if (bossHits == 0) {
                    killSprite(slot);
                    spawnEffect(2, objX[slot], objY[slot]);
                    onBossDefeated();
                    objActive[slot] = 0;
                }
            }
            else if (objType[slot] != 14) {
                // Clearing objActive makes later calls on this slot do nothing except the
                // nearby-building check.
                objActive[slot] = 0;
            }

            if (getEffectiveMode() == 9 && (objType[slot] == 40 || objType[slot] == 41)) {
                startBonusPhase();
                Assets.spawnFlash(screenX, screenY);
            }
            if (objType[slot] >= 40 && objType[slot] <= 44) {
                spawnEffect(3, objX[slot], objY[slot]);
            }

            if (slot == collectorIndex) {
                spawnRallyWave();
                collectorIndex = -1;
            }
        }
        checkNearbyBuildings(slot);
    }

    public static final void startBonusPhase() {
        bonusPhase = true;
        for (int i = 0; i < 18; ++i) {
            int slot = i + 20;
            // Type-8 units turn into type 9 and are resized from table 9.
            if (objType[slot] != -1 && objType[slot] == 8) {
                objType[slot] = 9;
                int size = tableLookup(9, 0, 0);
                drawMovingTarget(slot, objX[slot], objY[slot], size, size);
            }
        }

        // The queue is emptied first so the three bonus tracks play alone.
        resetMusicQueue();
        queueMusic(158, 0);
        queueMusic(159, 2);
        queueMusic(160, 0);
    }

    public static final void applyDamage(int amount) {
        int unit = playerIndex - 20;
        // A shield value of -1 means no shield.
        if (unitShieldUntil[unit] == -1 || unitShieldUntil[unit] < playerY()) {
            unitHealth[unit] -= amount;
            // Health is clamped at zero and stored as a byte. Only reaching zero costs a life.
            unitHealth[unit] = (byte) max(0, unitHealth[unit]);
            if (unitHealth[unit] == 0) {
                onBaseHit();
            }
        }
    }

    public static final void tryHitCell(int slot, int source, boolean explode) {
        if (slot == playerIndex) {
            // The player ignores hits from its own weapon types 62 to 66.
            if (objType[source] > 66 || objType[source] < 62) {
                applyDamage(4);
                return;
            }
        }
        else if (objTimer[slot] == Integer.MAX_VALUE) {
            hitBuilding(slot, (source == -1) ? -1 : (objType[source] - 62), explode);
        }
    }

    public static final void hitBuilding(int slot, int weapon, boolean explode) {
        int unit = slot - 20;
        if (unitShieldUntil[unit] > playerY()) {
            return;
        }
        --unitHealth[unit];
        // Type 10 units share one health pool. Each hit lowers it and grants a 5000 shield.
        if (objType[slot] == 10) {
            --sharedHealth;
            unitHealth[unit] = (byte) sharedHealth;
            unitShieldUntil[unit] = playerY() + 5000;
        }
        else if (objType[slot] == 7) {
            unitShieldUntil[unit] = playerY() + 3000;
        }

        if (unitHealth[unit] > 0) {
            computeAngles(objX[slot], objY[slot]);
            Assets.spawnSpark(screenX + 4, screenY - 25, 120 + randomBelow(40), 10);
            Assets.spawnSpark(screenX - 4, screenY - 25, -120 + randomBelow(40), 10);
            return;
        }

        byte group = unitGroup[unit];
        if (groupSize[group] > 1 && (groupBehavior[group] == 5 || groupBehavior[group] == 4)) {
            setBuildingState(group, (byte) 2, slot - 20, false);
        }
        recordCombo();
        checkNearbyBuildings(slot);
        awardForUnit(getIncomeFor(weapon), slot);
        if (slot == targetUnitIndex) {
            spawnEffect(2, objX[slot] - (objWidth[slot] >> 1), objY[slot] - (objHeight[slot] >> 1));
            Assets2.values[0] = Assets2.total - 18;
        }

        if (explode) {
            int effect;
            if ((effect = spawnProjectile(47, tableLookup(9, objType[slot] - 0, 0), objX[slot], objY[slot], -1, -1, -1, objType[slot], -1)) != -1) {
                objTimer[effect] = 500;
            }
            // A timer other than Integer.MAX_VALUE marks the unit as dying, so tryHitCell and
            // removeUnit ignore any further hits on it.
            objTimer[slot] = 250;
            return;
        }
        removeObject(slot);
    }

    private static final void recordCombo() {
        int now;
        // Kills within 2000 of the previous one extend the combo. From the fourth such kill
        // onward, every kill opens menu 2.
        if ((now = playerX()) > lastKillTime + 2000) {
            comboCount = 1;
        }
        else if (++comboCount >= 4) {
            openMenu(2);
        }
        if (comboCount > bestCombo) {
            bestCombo = comboCount;
        }
        lastKillTime = now;
    }

    public static final void awardForUnit(int amount, int slot) {
        awardScore(amount, objX[slot], objY[slot]);
    }

    public static final void awardScore(int amount, int x, int y) {
        if (difficulty == 1) {
            // On difficulty 1, rewards are multiplied by 1.5 and rounded down; for example, 75
            // gives 112.
            amount = amount * 3 >> 1;
        }
        awardAt(amount, x, y);
    }

    public static final void checkNearbyBuildings(int slot) {
        if (slot != -1) {
            for (int i = 20; i < 38; ++i) {
                if (objType[i] != -1 && objType[i] < 6) {
                    int unit = i - 20;
                    byte group = unitGroup[unit];
                    // && binds tighter than ||. Behavior 5 reacts only 3000 after the unit
                    // spawned, while behavior 4 reacts at once. The radius 139264 is 34 << 12.
                    if ((groupBehavior[group] == 5 && playerY() > unitSpawnTime[unit] + 3000 || groupBehavior[group] == 4)
                            && unitState[unit] == 0 && groupSize[group] > 1
                            && withinRadius(objX[slot] - objX[i], objY[slot] - objY[i], 139264)) {
                        showHit(unit, (byte) 4, -1, false);
                    }
                }
            }
        }
    }

    public static final void fireRallyAtBase() {
        if (playerIndex != -1) {
            computeAngles(objBaseX[playerIndex], objBaseY[playerIndex]);
            Assets.spawnBurst(screenX, screenY);

            int effect;
            if ((effect = spawnProjectile(53, 1, objBaseX[playerIndex], objBaseY[playerIndex], -1, -1, -1, -1, -1)) != -1) {
                objTimer[effect] = 3000;
            }
        }
    }

    public static final void updateBuildings() {
        for (int i = 0; i < 18; ++i) {
            byte type;
            if ((type = objType[i + 20]) != -1) {
                switch (type) {
                    case 0:
                        break;
                    case 2:
                        showHit(i, (byte) 4, -1, true);
                        break;
                    default:
                        showHit(i, (byte) 9, -1, true);
                        break;
                }
            }
        }
    }

    public static final void showCounter(int x, int y) {
        Assets.clear();
        int counterMoneySlot;
        if ((counterMoneySlot = spawnProjectile(59, 1, x, y, -1, -1, -1, -1, -1)) != -1) {
            objTimer[counterMoneySlot] = 3000;
        }
    }

    public static final void launchProjectile(int fromX, int fromY, int toX, int toY, int power, boolean first) {
        int probe;
        // first passes 0 into shotCounted so only the first beam can add to shotsHit; chained
        // beams pass -1 and count as already scored.
        if ((probe = spawnProjectile(62, tableLookup(11, weaponType, 2) << 12, fromX, fromY, -1, -1, playerIndex - 20, power, first ? 0 : -1)) != -1) {
            int dx = toX - fromX;
            int dy = toY - fromY;
            int steps = computeDistanceRatio(dx, dy, stepSize);
            int stepX = (int) (((long) dx << 12) / steps);
            int stepY = (int) (((long) dy << 12) / steps);
            int travelX = stepX;
            int travelY = stepY;
            boolean blocked = false;
            // Walk the probe toward the target until it arrives, is stopped or hits something
            while (stepX != 0 || stepY != 0) {
                if (!stepUnit(probe, stepX, stepY, true, false)) {
                    blocked = true;
                    break;
                }
                if (collidesWithAny(probe)) {
                    blocked = true;
                    break;
                }
                int restX = toX - objX[probe];
                int restY = toY - objY[probe];
                int restSteps = computeDistanceRatio(restX, restY, stepSize);
                stepX = (int) (((long) restX << 12) / restSteps);
                stepY = (int) (((long) restY << 12) / restSteps);
                travelX += stepX;
                travelY += stepY;
            }
            // A blocked probe stays in play for collision handling; only a probe that reached its
            // target is removed.
            if (!blocked) {
                removeObject(probe);
            }
            int beam = spawnProjectile(62, tableLookup(11, weaponType, 2) << 12, fromX, fromY, fromX + travelX, fromY + travelY, playerIndex - 20, power, -1);
            computeAngles(fromX + travelX, fromY + travelY);
            Assets.spawnImpact(screenX, screenY, 10);
            if (beam != -1) {
                objTimer[beam] = 500;
                int next;
                // Strong shots chain on to the nearest enemy
                if (power > 30 && (next = findNearestEnemy(fromX + travelX, fromY + travelY, 208896)) != -1) {
                    launchProjectile(fromX + travelX, fromY + travelY, objX[next] - (objWidth[next] >> 1), objY[next] - (objHeight[next] >> 1), power - 30, false);
                    return;
                }
            }
            return;
        }
    }

    public static final boolean tryFinishRally(int shot) {
        if (collectorIndex != -1) {
            collectedCount++;
            int effect;
            if (collectedCount == 1 && (effect = spawnProjectile(61, 1, objX[collectorIndex] - (objWidth[collectorIndex] >> 1), objY[collectorIndex] - (objHeight[collectorIndex] >> 1), -1, -1, -1, -1, -1)) != -1) {
                // Only the first collected shot spawns the marker effect.
                objTimer[effect] = 10000;
            }
            removeObject(shot);
            return true;
        }
        return false;
    }

    public static final void spawnRallyWave() {
        // This must run while collectorIndex still points at the collector; killSprite clears it
        // only after this call. Each popup sits 8 more units up and left, so i = 0 is at 8 << 12
        // and i = 1 is at 16 << 12.
        for (int i = 0; i < collectedCount; ++i) {
            recordCombo();
            awardScore(getIncomeFor(2), objX[collectorIndex] - ((i + 1 << 3) << 12), objY[collectorIndex] - ((i + 1 << 3) << 12));
        }
        collectedCount = 0;
    }

    public static final void resetSession() {
        bonusCount = 0;
        // Both counters end at zero, because bonusCount is cleared first.
        sessionScore = bonusCount;
        bonusTimer = 0;
        scrollToTarget(false);
        inputEnabled = false;
        menuSelection = -1;
        menuTarget = -1;
        menuState = 2;
        pendingMenu = -1;
    }

    public static final void enableInput() {
        inputEnabled = true;
    }

    public static final void disableInput() {
        inputEnabled = false;
    }
}
