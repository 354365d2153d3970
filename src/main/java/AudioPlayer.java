import javax.microedition.lcdui.Graphics;

/**
 * The scrolling text box of the text screens (help pages, about, story, results). It wraps its
 * text into lines, shows the lines that fit its bounds, scrolls a line on UP/DOWN, and while lines
 * remain below it offers its command (flags), which turns to the next page.
 */
public class AudioPlayer {
   public static AudioPlayer current;
   public static int scrollPos;
   public static int cursor;
   public static boolean dirty;
   public static boolean enabled;
   private static int lineCount;
   private static short[] lineLengths = new short[200];
   private static int[] lineStarts = new int[200];
   private static int[] lineHeights = new int[200];
   public long bounds;
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;
   public int flags;
   public boolean placeholder;
   private String text;

   public AudioPlayer(int kind) {
   }

   public static void resetState() {
      enabled = false;
      lineCount = 0;
      current = null;
   }

   public static boolean hasLinesAbove() {
      return scrollPos > 0;
   }

   public void setText(String value) {
      text = value;
      scrollPos = 0;
      dirty = true;
      current = this;
      layout();
   }

   public void draw(Graphics g) {
      if (text == null) {
         return;
      }
      if (dirty || current != this) {
         layout();
      }
      // The area shown is the width that layout() wraps to, so centred lines centre in it.
      AppTHQdahc.applyPackedRect(bounds - ((long) offsetX << 16), offsetX, offsetY);
      if (cursor > 0) {
         AppTHQdahc.drawTextLines(g, 0, 0, text, lineStarts[scrollPos], lineLengths, -1, scrollPos, cursor, 5, 7, 20,
               AppTHQdahc.hasSoftHyphens(text));
      }
      AppTHQdahc.popTransform();
   }

   public void update() {
      int direction = AppTHQdahc.currentDirection();
      if (direction == 1 || direction == 4) {
         scroll(direction == 4 ? 1 : -1);
         AppTHQdahc.clearKeyDown();
         AppTHQdahc.markDirty(true);
      }
   }

   public int getSelection() {
      return enabled ? flags : -128;
   }

   public int getNextPageCommand() {
      return enabled ? flags : -128;
   }

   // Turns to the next page: the first hidden line comes to the top.
   public void nextPage() {
      scroll(cursor);
      AppTHQdahc.markDirty(true);
   }

   private void layout() {
      current = this;
      dirty = false;
      lineCount = 0;
      int font = -1;
      int length = text.length();
      for (int position = 0; position < length && lineCount < lineStarts.length;) {
         font = AppTHQdahc.selectLineFont(font, text, position, 5, 7);
         int count = AppTHQdahc.measureLineBreak(font, width - offsetX, text, position);
         if (count <= 0) {
            break;
         }
         lineStarts[lineCount] = position;
         lineLengths[lineCount] = (short) count;
         lineHeights[lineCount++] = AppTHQdahc.fontHeight(font);
         position += count;
      }
      scroll(0);
   }

   // Moves the window by step lines, kept within the text, and counts the lines that fit below.
   private void scroll(int step) {
      scrollPos = Math.max(0, Math.min(scrollPos + step, lineCount - 1));
      cursor = 0;
      for (int used = 0; scrollPos + cursor < lineCount && used + lineHeights[scrollPos + cursor] <= height; cursor++) {
         used += lineHeights[scrollPos + cursor];
      }
      enabled = scrollPos + cursor < lineCount;
   }
}
