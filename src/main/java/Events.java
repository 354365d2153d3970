/**
 * Spawns an enemy group: count units of one type at a marker, as a new group in the given group
 * state, heading for its waypoint marker b and then for its goal marker a, where a unit escapes.
 * A waypoint of -1 heads straight for the goal; a goal of -1 (the special unit) makes the spawn
 * marker the goal. Group 0 is the player's; the others are numbered from 1 in spawn order,
 * reusing groups that have no unit left (odd groups go for the boss while there is one).
 */
public class Events {
   public static void spawnGroup(int type, int count, byte marker, byte a, byte b, byte state, boolean force) {
      int group = 1;
      while (group < 18 && AppTHQdahc.ownerCount[group] > 0) {
         group++;
      }
      if (group == 18) {
         return;
      }
      AppTHQdahc.groupGoalMarker[group] = a == -1 ? marker : a;
      // A fresh group has no state yet, so no earlier lock holds the new one back.
      AppTHQdahc.groupState[group] = 0;
      AppTHQdahc.rallyX[group] = -1;
      AppTHQdahc.rallyY[group] = -1;
      int route = b != -1 ? b : a;
      if (route != -1) {
         AppTHQdahc.loadMarkerPosition(route);
         AppTHQdahc.rallyX[group] = AppTHQdahc.screenSlotX;
         AppTHQdahc.rallyY[group] = AppTHQdahc.screenSlotY;
      }
      AppTHQdahc.loadMarkerPosition(marker);
      int x = AppTHQdahc.screenSlotX;
      int y = AppTHQdahc.screenSlotY;
      for (int i = 0; i < count; i++) {
         // 8 px apart: units on one spot would never be pushed apart.
         AppTHQdahc.spawnBuilding(type, x + (i * 8 << 12), y, (byte) group);
      }
      if (AppTHQdahc.ownerCount[group] > 0) {
         AppTHQdahc.setGroupState(group, state, -1, force);
      }
   }
}
