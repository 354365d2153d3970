/**
 * The level script: the bytes of the /levels record after the objects. It beams the player's unit
 * in, then runs the level's steps one after another on the enemy clock (which stops while the
 * unit is dead): it gives the weapon, turns the unit, spawns the enemy groups, moves the unit from
 * marker to marker and at last sends it to the goal marker, where the level is won.
 *
 * Format: s8 n, then n steps of 9 bytes each:
 *   u8 wait   tenths of a second to wait after the previous step,
 *   s8 until  then also wait until: 0 nothing, 1 no enemy unit is left, 2 the player's unit
 *             stands at its marker, 3 the bonus phase has begun,
 *   s8 op     and do: 0 nothing, 1 spawn a group (type, count, marker, goal, waypoint, state),
 *             2 weapon (type, level), 3 move to a marker, 4 face a direction bit (1, 2, 4, 8),
 *             5 exit: the marker becomes the goal and the unit goes there, 6 objective mode,
 *             7 while the boss stands, go back to step a,
 *   6 × s8    the op's arguments, unused ones 0.
 * values[0] is the offset of the next step, total the length of the steps. When the special unit
 * dies the game sets values[0] to total - 18, so the last two steps are the level's finale.
 */
public class Assets2 {
   public static boolean cheatActive;
   public static int[] values = new int[1];
   public static int total;
   private static final int STEP = 9;
   private static byte[] steps;
   // 0 before the first frame, 1 before the beam-in, 2 while the unit beams in, 3 running
   private static int stage;
   // enemy-clock time of the last step done
   private static int since;

   public static void reset() {
      steps = null;
      total = 0;
      values[0] = 0;
      stage = 0;
      since = 0;
      cheatActive = false;
   }

   public static void load(int offset) {
      byte[] buffer = AppTHQdahc.buffer;
      total = buffer[offset] * STEP;
      steps = new byte[total];
      System.arraycopy(buffer, offset + 1, steps, 0, total);
   }

   public static void update() {
      if (steps == null || AppTHQdahc.levelFailed || AppTHQdahc.levelWon) {
         return;
      }
      if (stage == 0) {
         // clearTables zeroed the frame-time marks, but the game clocks keep the time of earlier
         // levels: the level's first frame only brings the marks up to date, so the beam-in
         // (a 1600 ms timer) starts on the next frame.
         stage = 1;
         return;
      }
      if (stage == 1) {
         // The player's group walks (speed of state 9); its objective text is the intro message
         // that the first beam-in shows.
         AppTHQdahc.setGroupState(0, (byte) 9, -1, true);
         AppTHQdahc.showTitle(AppTHQdahc.getEffectiveMode());
         AppTHQdahc.beamInPlayerUnit(AppTHQdahc.baseScreenX, AppTHQdahc.baseScreenY);
         stage = 2;
         return;
      }
      // Nothing happens while the unit is beaming in, dying or away.
      if (AppTHQdahc.baseSlot == -1 || AppTHQdahc.baseDying) {
         return;
      }
      int now = AppTHQdahc.enemyTime();
      if (stage == 2) {
         // Aim and fire need the unit, so input starts once it is there.
         AppTHQdahc.enableInput();
         since = now;
         stage = 3;
      }
      if (cheatActive) {
         // Cheat *5385# skips the rest of the waves: the script goes to its finale.
         cheatActive = false;
         values[0] = total - 18;
      }
      if (values[0] < 0) {
         values[0] = 0;
      }
      while (values[0] < total) {
         int at = values[0];
         if (now - since < (steps[at] & 0xff) * 100 || !ready(steps[at + 1])) {
            return;
         }
         values[0] = at + STEP;
         since = now;
         run(steps[at + 2], at + 3);
         if (values[0] != at + STEP) {
            // after a jump the next step waits for the next frame
            return;
         }
      }
   }

   private static boolean ready(int until) {
      switch (until) {
         case 1:
            for (int slot = 20; slot < 38; slot++) {
               if (AppTHQdahc.slotKind[slot] != -1 && slot != AppTHQdahc.baseSlot) {
                  return false;
               }
            }
            return true;
         case 2:
            return !AppTHQdahc.hasBaseMoved();
         case 3:
            return AppTHQdahc.bonusPhase;
         default:
            return true;
      }
   }

   private static void run(int op, int at) {
      byte[] a = steps;
      switch (op) {
         case 1:
            Events.spawnGroup(a[at], a[at + 1], a[at + 2], a[at + 3], a[at + 4], a[at + 5], true);
            break;
         case 2:
            AppTHQdahc.setWeapon(a[at], a[at + 1]);
            break;
         case 3:
            AppTHQdahc.moveToMarker(a[at]);
            break;
         case 4:
            AppTHQdahc.setOrientation(a[at]);
            break;
         case 5:
            // updateUnits wins the level when the unit comes within a tile of goalMarker.
            AppTHQdahc.goalMarker = a[at];
            AppTHQdahc.moveToMarker(a[at]);
            break;
         case 6:
            AppTHQdahc.setMode(a[at]);
            break;
         case 7:
            int boss = AppTHQdahc.bossSlot;
            if (boss != -1 && AppTHQdahc.unitIntact[boss] != 0) {
               values[0] = a[at] * STEP;
            }
            break;
         default:
            break;
      }
   }
}
