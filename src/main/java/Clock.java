import java.util.Random;

/**
 * A millisecond clock. The root clock (no parent) counts wall time while it runs and is ticked once
 * a frame; a child is ticked by its owner and then counts the time of its parent's last tick, while
 * both run. So the game's player and enemy clocks advance only in the frames that play the level.
 * Also the game's shared random source.
 */
public class Clock {
   private static final Random random = new Random();
   private final Clock parent;
   public int time;
   private int step;
   private long last;
   private boolean running;

   public Clock(Clock parent) {
      this.parent = parent;
   }

   public void tick() {
      if (parent == null) {
         long now = now();
         step = running ? (int) (now - last) : 0;
         last = now;
      } else {
         step = running ? parent.step : 0;
      }
      time += step;
   }

   public void start() {
      if (!running) {
         reset();
      }
   }

   public void resume() {
      start();
   }

   public void reset() {
      last = now();
      running = true;
   }

   public void stop() {
      if (parent == null) {
         tick();
      }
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
