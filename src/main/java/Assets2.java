/**
 * The level script.
 */
public class Assets2 {
   public static boolean cheatActive;
   public static int[] values = new int[1];
   public static int total;

   public static void reset() {
   }

   public static void load(int offset) {
   }

   public static void update() {
   }
}
