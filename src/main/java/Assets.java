import javax.microedition.lcdui.Graphics;

/**
 * The effects of the game world: a pool of short-lived particles (explosions, sparks, flashes),
 * the screen shake after an explosion, the effect flags, and a random source of its own that the
 * drawing code may reseed without disturbing the game's.
 */
public class Assets {
   public static boolean shaking;
   public static boolean shieldActive;
   public static boolean overlayVisible;
   public static boolean bossDefeated;
   private static final int COUNT = 64;
   // Positions and speeds are 20.12 fixed point in view pixels; speeds are per second.
   private static int[] x;
   private static int[] y;
   private static int[] vx;
   private static int[] vy;
   private static int[] born;
   private static int[] life;
   private static int[] color;
   private static int now;
   private static int shakeUntil;
   private static int seed = 1;

   public static void init() {
      x = new int[COUNT];
      y = new int[COUNT];
      vx = new int[COUNT];
      vy = new int[COUNT];
      born = new int[COUNT];
      life = new int[COUNT];
      color = new int[COUNT];
      clear();
   }

   public static void clear() {
      if (life == null) {
         init();
         return;
      }
      for (int i = 0; i < COUNT; i++) {
         life[i] = 0;
      }
      shaking = false;
      shieldActive = false;
      overlayVisible = false;
      bossDefeated = false;
   }

   public static void refresh() {
   }

   public static void update(int time) {
      int step = time - now;
      now = time;
      if (life == null) {
         return;
      }
      for (int i = 0; i < COUNT; i++) {
         if (life[i] > 0) {
            if (time - born[i] >= life[i]) {
               life[i] = 0;
            } else {
               x[i] += vx[i] / 1000 * step;
               y[i] += vy[i] / 1000 * step;
            }
         }
      }
      shaking = time < shakeUntil;
   }

   public static void drawAll() {
      Graphics g = AppTHQdahc.graphics;
      if (g == null || life == null) {
         return;
      }
      for (int i = 0; i < COUNT; i++) {
         if (life[i] > 0) {
            // A particle shrinks from 3 pixels to 1 over its life.
            int size = 1 + 2 * (life[i] - (now - born[i])) / life[i];
            g.setColor(color[i]);
            g.fillRect((x[i] >> 12) - (size >> 1), (y[i] >> 12) - (size >> 1), size, size);
         }
      }
   }

   // x and y in 20.12 fixed point; count particles fly out in all directions.
   public static void spawnParticle(int px, int py, int duration, int count) {
      emit(px, py, duration, count, 40, 0xffcc44, 0);
   }

   public static void explode(int px, int py, int duration, int spread, int slot) {
      emit(px, py, duration, 12, spread >> 4, 0xff8833, 0);
   }

   public static void spawnExplosion(int px, int py, int radius) {
      emit(px << 12, py << 12, 800, 20, 60, 0xff6622, 0);
      shakeUntil = now + 500;
      shaking = true;
   }

   public static void spawnFlash(int px, int py) {
      emit(px << 12, py << 12, 300, 8, 30, 0xffffff, 0);
   }

   public static void spawnSpark(int px, int py, int speed, int count) {
      emit(px << 12, py << 12, 600, count, 20, 0xffff99, speed);
   }

   public static void spawnBurst(int px, int py) {
      emit(px << 12, py << 12, 1000, 16, 50, 0x66ccff, 0);
   }

   public static void spawnImpact(int px, int py, int count) {
      emit(px << 12, py << 12, 400, count, 40, 0xdddddd, 0);
   }

   public static void spawnSparkle(int px, int py) {
      emit(px << 12, py << 12, 700, 4, 15, 0xffffcc, 0);
   }

   public static void setSeed(int value) {
      seed = value;
   }

   public static int nextInt(int bound) {
      if (bound <= 0) {
         return 0;
      }
      seed = seed * 1103515245 + 12345;
      return (seed >>> 8) % bound;
   }

   // Starts count particles at (px, py) with speeds up to speed pixels a second around a drift of
   // push pixels a second to the right.
   private static void emit(int px, int py, int duration, int count, int speed, int rgb, int push) {
      if (life == null) {
         return;
      }
      for (int n = 0, i = 0; n < count && i < COUNT; i++) {
         if (life[i] <= 0) {
            x[i] = px;
            y[i] = py;
            vx[i] = (push + nextInt(2 * speed + 1) - speed) << 12;
            vy[i] = (nextInt(2 * speed + 1) - speed) << 12;
            born[i] = now;
            life[i] = duration;
            color[i] = rgb;
            n++;
         }
      }
   }
}
