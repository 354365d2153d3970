import javax.microedition.lcdui.Graphics;

/**
 * Drawing of the timed effects in the game world: the countdown ring of a timed object, the beam
 * between a shooter and its target, and the spark of a shot. They draw with the game's current
 * Graphics, inside the camera translation.
 */
public class Effects {
   public static void drawCountdownRing(int x, int y, int radius, int elapsed, int duration, int start) {
      Graphics g = AppTHQdahc.graphics;
      int left = duration <= 0 ? 0 : Math.max(0, duration - elapsed) * 360 / duration;
      g.setColor(0xffdd33);
      g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 90, left);
   }

   public static void drawLink(int x1, int y1, int x2, int y2, int startTime) {
      Graphics g = AppTHQdahc.graphics;
      // The beam flickers between two colours every 100 ms of its life.
      g.setColor(((AppTHQdahc.playerTime() - startTime) / 100 & 1) == 0 ? 0xffffff : 0x66ccff);
      g.drawLine(x1, y1, x2, y2);
   }

   public static void drawSpark(int x, int y, boolean variant, int size) {
      Graphics g = AppTHQdahc.graphics;
      int radius = Math.max(1, size >> 1);
      g.setColor(variant ? 0xff6622 : 0xffff88);
      g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
   }
}
