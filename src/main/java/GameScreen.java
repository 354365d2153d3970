import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game paints on. It hands paints and keys to the MIDlet and pauses
 * the game when it is hidden. The phone's soft keys (-6 left, -7 right) reach the game as the
 * codes it reads, -21 and -22.
 */
public class GameScreen extends Canvas {
   public GameScreen() {
      setFullScreenMode(true);
   }

   protected void paint(Graphics g) {
      AppTHQdahc.paintFrame(g, getWidth(), getHeight());
   }

   protected void keyPressed(int keyCode) {
      AppTHQdahc.onKeyPressed(softKey(keyCode));
   }

   protected void keyReleased(int keyCode) {
      AppTHQdahc.onKeyReleased(softKey(keyCode));
   }

   protected void hideNotify() {
      AppTHQdahc.togglePause();
   }

   protected void showNotify() {
      AppTHQdahc.flushState();
   }

   // Called with the game's lock held, so it only asks for a paint and never waits for one.
   public void refresh() {
      repaint();
   }

   private static int softKey(int keyCode) {
      return keyCode == -6 ? -21 : keyCode == -7 ? -22 : keyCode;
   }
}
