import java.util.Random;

/**
 * A millisecond clock. A root clock (no parent) counts wall time while it runs; a child counts its
 * parent's time while both run. The game's timer is the root, the player and enemy clocks are its
 * children. Also the game's shared random source.
 */
public class Clock {
   private static final Random random = new Random();
   private final Clock parent;
   public int time;
   private long last;
   private boolean running;

   public Clock(Clock parent) {
      this.parent = parent;
   }

   private long source() {
      return parent == null ? now() : parent.time;
   }

   public void tick() {
      long source = source();
      if (running) {
         time += (int) (source - last);
      }
      last = source;
   }

   public void start() {
      if (!running) {
         last = source();
         running = true;
      }
   }

   public void resume() {
      start();
   }

   public void reset() {
      last = source();
      running = true;
   }

   public void stop() {
      tick();
      running = false;
   }

   public void pause() {
      stop();
   }

   public void halt() {
      stop();
   }

   public static long now() {
      return System.currentTimeMillis();
   }

   public static int nextInt() {
      return random.nextInt() >>> 1;
   }
}
