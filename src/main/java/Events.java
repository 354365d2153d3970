/**
 * Spawns enemy groups where the level asks for them.
 */
public class Events {
   public static void trigger(int type, int count, byte marker, byte a, byte b, byte state, boolean force) {
   }
}
