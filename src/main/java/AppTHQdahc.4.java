import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
   public static int frameDuration = 130;
   public static Screen canvas;
   public static AppTHQdahc midlet;
   public static Graphics graphics;
   public static int viewWidth;
   public static int viewHeight;
   public static int counter;
   /**
    * Both arrays are indexed by string id and sized to match the 226 cleared in loadLanguage.
    */
   public static final String[] langStrings = new String[226];
   public static final int[] langOffsets = new int[226];
   public static DataInputStream resourceStream;
   public static int loadStep;
   public static int loadTotal;
   public static byte[][] resourceData;
   public static byte[][] tileData;
   public static byte[][] spriteData;
   public static Image[] images;
   public static byte[] workBuffer;
   public static int resourceCount;
   public static boolean loaded;
   public static byte[][] levelData;
   public static byte[][] scriptData;
   public static Font[] fonts;
   public static String statusText;
   public static int cursorX;
   public static int cursorY;
   public static int cursorState;
   public static int[][] table;
   private static int[] tableOffsets;
   public static int itemTotal;
   private static String currentLocale;
   public static int focusIndex;
   public static String currentLabel;
   private static final AudioPlayer[] fontEntries;
   private static short[] lineLengths;
   private static char alignMode;
   private static int maxLineWidth;
   public static int currentState;
   public static int previousState;
   public static volatile int pendingEvents;
   public static final GameTimer timer;
   public static int stateIndex;
   public static int sessionOpen;
   public static int flagsCounter;
   public static boolean active;
   public static AudioPlayer audioPlayer;
   public static boolean asentor;
   public static boolean stateEntered;
   public static boolean autstor;
   public static int[] counters;
   public static int loadingStep;

   // Binary search for the table entry lying within 572 of value << 4.
   public static final int findTableIndex(int value) {
      // Built once, on the first call: 46 ascending entries from 0 to 65536.
      if (tableOffsets == null) {
         tableOffsets = new int[]{0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536};
      }

      int target = value << 4;
      int low = 0;
      int high = tableOffsets.length - 1;
      // "+" binds tighter than ">>", so this and the later midpoint are (low + high) >> 1.
      int mid = 0 + high >> 1;
      int entry;
      int diff;
      int distance;
      // Stops at the first entry within 572 of the target or when the range closes, so the result
      // is a near entry and not always the nearest. Value 0 gives target 0, probes 22, 10, 4 and
      // 1, and returns 0.
      while ((distance = (diff = (entry = tableOffsets[mid]) - target) < 0 ? -diff : diff) >= 572) {
         if (entry > target) {
            high = mid - 1;
         } else {
            low = mid + 1;
         }

         mid = low + high >> 1;
         if (low >= high) {
            break;
         }
      }

      return mid;
   }

   public static final Image loadImage(String name) {
      try {
         return Image.createImage(name);
      } catch (Exception error) {
         return null;
      }
   }

   public static final Image loadImageBytes(byte[] data, int length) {
      return Image.createImage(data, 0, length);
   }

   public static final void drawImageRegion(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   public static final void drawTiles(Graphics graphics, int x, int y, int tileWidth, int tileHeight, Image image, int tileIndex, int transform) {
      int rowWidth;
      // Taking the larger of tile width and image width keeps tilesPerRow at least 1. A 64-wide
      // image of 16-wide tiles has 4 per row, so tile 5 is read from (16, 16). Anchor 20 is TOP |
      // LEFT.
      int tilesPerRow = (rowWidth = max(tileWidth, image.getWidth())) / tileWidth;
      graphics.drawRegion(image, tileIndex % tilesPerRow * tileWidth, tileIndex / tilesPerRow * tileHeight, tileWidth, tileHeight, transform, x, y, 20);
   }

   public static void runFrameLoop() {
      while (!hasReachedState(2)) {
         long frameStart = GameTimer.readClock();
         incrementPending();
         long updateEnd;
         // Only incrementPending is timed. refresh runs inside the wait, which counts from
         // updateEnd.
         int elapsed = (int) ((updateEnd = GameTimer.readClock()) - frameStart);
         canvas.refresh();
         // wait out the rest of the frame, but at least 10 ms
         int waitTime = max(10, frameDuration - elapsed);

         do {
            Thread.yield();
         } while (GameTimer.readClock() - updateEnd < waitTime);
      }
   }

   public static void renderFrame(Graphics graphics, int width, int height) {
      // While paused, the state does not advance, but the frame is still painted.
      if (!isPaused()) {
         timer.tick();
         if (AppTHQdahc.flagsCounter >= sessionOpen) {
            applyIndex(57);
         }

         int entry;
         // In column 0, the low byte is run every frame and the top byte once. Byte 1 of column 1
         // names a thread to start, with 255 meaning none.
         runCommand((entry = tableLookup(0, stateIndex, 0)) & 0xff);
         if (autstor) {
            if (!asentor) {
               asentor = true;
               runCommand(entry >>> 24);
            }

            if (!stateEntered) {
               stateEntered = true;
               int value;
               if ((value = tableLookup(0, stateIndex, 1) >> 8 & 0xff) != 255) {
                  startThread(value);
               }
            }
         }

         if (audioPlayer != null) {
            audioPlayer.update();
            updateSelection();
         }

         flushKeyChanges();
      }

      // Painting starts from the whole area, whatever clip the Graphics held.
      setClipRegion(graphics, 0, 0, width, height);
      paintScreen(graphics);
      commitPending();
   }

   public static String getLocaleCode() {
      return currentLocale;
   }

   public static int getLanguageIndex() {
      return focusIndex;
   }

   public static int getLanguageCount() {
      return itemTotal;
   }

   public static void loadLanguage(int index) {
      try {
         // When no locale was set before, only the choice is stored. The string index is read only
         // when switching from an existing locale.
         int firstLoad = currentLocale == null ? 1 : 0;
         setLanguage(index);
         // Saved before the file is read, so the choice is kept even if reading fails.
         saveRecord("dahcla");
         if (firstLoad == 0) {
            // Layout: three header bytes, a string count, then (id, length, bytes) records.
            DataInputStream stream;
            (stream = new DataInputStream(((Object) midlet).getClass()
                  .getResourceAsStream(new StringBuffer().append('/').append(getLocaleCode()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int entryCount = stream.readUnsignedShort();
            // 5 skips the three header bytes and the count. Each langOffsets entry points at a
            // string's length field: the first id fills bytes 5 and 6, so its offset is 7.
            int offset = 5;

            // Ids must be below 226. Any failure is passed on through rethrow.
            for (int entry = 0; entry < entryCount; ++entry) {
               int id = stream.readUnsignedShort();
               offset += 2;
               langOffsets[id] = offset;
               int length = stream.readUnsignedShort();
               stream.skipBytes(length);
               offset += 2 + length;
            }

            stream.close();

            // Cached strings are dropped so they are read again in the new language.
            for (int slot = 0; slot < 226; ++slot) {
               langStrings[slot] = null;
            }

            System.gc();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * These lists follow the order of "en,de,es,fr,it" and are picked by the current locale's place
    * in it.
    */
   public static String getResumeText() {
      return nthToken("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLocale("en,de,es,fr,it", currentLocale), ',');
   }

   public static String getPausedText() {
      return nthToken("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLocale("en,de,es,fr,it", currentLocale), ',');
   }

   public static String getExitText() {
      return nthToken("Exit,Been.,Salir,Quit.,Esci", indexOfLocale("en,de,es,fr,it", currentLocale), ',');
   }

   public static String getSelectText() {
      return nthToken("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLocale("en,de,es,fr,it", currentLocale), ',');
   }

   public static final String getLanguageName(int index) {
      // index picks a code from the configured list. The name is then found by that code's place
      // in the full list.
      return nthToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLocale("en,de,es,fr,it", nthToken(currentLabel, index, ',')), ',');
   }

   public static String[] getLanguageNames() {
      String[] names = new String[itemTotal];

      for (int index = 0; index < itemTotal; ++index) {
         names[index] = getLanguageName(index);
      }

      return names;
   }

   public static final void readLanguageOptions() {
      String appProperty;
      if ((appProperty = ((MIDlet) midlet).getAppProperty("Multi-Language-Options")) == null) {
         currentLabel = "en,de,es,fr,it";
         return;
      }

      String options;
      // Only supported codes from the property are kept, in its order. Without the property, all
      // five are offered.
      int count = countCommas(options = appProperty.trim());
      StringBuffer buffer = new StringBuffer();

      for (int index = 0; index < count; ++index) {
         String code = nthToken(options, index, ',');
         if (indexOfLocale("en,de,es,fr,it", code) != -1) {
            if (buffer.length() != 0) {
               buffer.append(",");
            }

            buffer.append(code);
         }
      }

      currentLabel = buffer.toString();
   }

   private static int indexOfLocale(String list, String code) {
      int count = countCommas(list);

      for (int index = 0; index < count; ++index) {
         String token;
         if ((token = nthToken(list, index, ',')).equals(code)) {
            return index;
         }
      }

      return -1;
   }

   // Returns the number of comma-separated tokens in the list.
   public static final int countCommas(String list) {
      int count = 0;
      int position = -1;

      do {
         // The final -1 from indexOf also counts, which adds the last token: "en,de" gives 2 and
         // an empty string 1. A comma at index 0 is not counted.
         if ((position = list.indexOf(",", position + 1)) != 0) {
            ++count;
         }
      } while (position != -1);

      return count;
   }

   public static final void selectLocaleFromSystem() {
      String systemLocale;
      if ((systemLocale = getSystemLocale()) != null) {
         for (int index = 0; index < itemTotal; ++index) {
            String code;
            if ((code = nthToken(currentLabel, index, ',')).equals(systemLocale)) {
               setLanguage(index);
               return;
            }
         }
      }

      // -1 means no language chosen, the same as resetLanguage.
      focusIndex = -1;
   }

   private static String getSystemLocale() {
      String locale = null;

      try {
         locale = System.getProperty("microedition.locale");
      } catch (Exception error) {
      }

      if (locale == null || locale.equals("")) {
         return null;
      } else {
         // A region suffix after "-" or "_" is dropped, so "de-DE" gives "de".
         int separator = locale.indexOf('-');
         if (separator == -1) {
            separator = locale.indexOf('_');
         }

         if (separator != -1) {
            locale = locale.substring(0, separator);
         }

         // This is a substring test on the list. selectLocaleFromSystem still needs an exact match
         // with a configured code.
         if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
            if (locale.equals("ml")) {
               locale = "en";
            }

            return locale;
         } else {
            return null;
         }
      }
   }

   public static void setLanguage(int index) {
      // Any negative index gives the last language, and any at or above itemTotal gives the first,
      // so stepping past either end wraps.
      if (index < 0) {
         index = itemTotal - 1;
      }

      if (index >= itemTotal) {
         index = 0;
      }

      focusIndex = index;
      currentLocale = nthToken(currentLabel, focusIndex, ',');
   }

   public static void resetLanguage() {
      focusIndex = -1;
   }

   public static int readLanguage(byte[] data, int offset) {
      // Stored as one signed byte, so -1 survives a write and a read.
      focusIndex = data[offset++];
      return offset;
   }

   public static int writeLanguage(byte[] data, int offset) {
      data[offset++] = (byte) focusIndex;
      return offset;
   }

   public static final void setClipRegion(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   public static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.clipRect(x, y, width, height);
   }

   public static final void drawLineRect(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   public static final void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   public static final void drawVerticalLine(Graphics graphics, int x, int y1, int y2) {
      graphics.drawLine(x, y1, x, y2);
   }

   public static final int packRgb(int red, int green, int blue) {
      return red << 16 | green << 8 | blue;
   }

   public static final int blendColor(int color1, int weight1, int color2, int weight2) {
      // The second colour's share is weight2 out of 256, so weights 1 and 3 give 192. Weights
      // summing to 0 throw ArithmeticException.
      return lerpRgb(color1, color2, (weight2 << 8) / (weight1 + weight2));
   }

   // Blends two RGB colours; amount runs from 0 to 256.
   public static final int lerpRgb(int from, int to, int amount) {
      // Red and blue blend in one multiply under 0xFF00FF, and green alone under 0xFF00. The top
      // byte is dropped. From 0 to 0xFF0000 at 128 gives 0x7F0000.
      return (from & 16711935) + (((to & 16711935) - (from & 16711935)) * amount >> 8) & 16711935 | (from & '\uff00') + (((to & '\uff00') - (from & '\uff00')) * amount >> 8) & '\uff00';
   }

   public static final AudioPlayer getCurrentFont() {
      int entry;
      // Only a column-2 entry whose low byte is 1 has a font entry. Byte 1 gives its slot.
      if (((entry = tableLookup(0, gameState(), 2)) & 0xff) != 1) {
         return null;
      }

      return fontEntries[entry >> 8 & 0xff];
   }

   public static final void drawCurrentText() {
      AudioPlayer player;
      setListener(player = getCurrentFont());
      int textIndex = tableLookup(0, gameState(), 2) >> 16 & 0xff;
      // Byte 2 picks the text: 0 uses describeState, and n uses text 62 + n, so 3 gives 65.
      player.setText(textIndex == 0 ? midlet.describeState() : getText(62 + textIndex));
   }

   public static final void initFontEntry(AudioPlayer entry, int slot, long bounds, int offsetX, int offsetY, int flags) {
      entry.bounds = bounds;
      entry.width = rectWidth(bounds);
      entry.height = rectHeight(bounds);
      entry.offsetX = offsetX;
      entry.offsetY = offsetY;
      // scrollPos, cursor and dirty are static, so setting up any entry resets them for all.
      AudioPlayer.scrollPos = 0;
      AudioPlayer.cursor = 0;
      AudioPlayer.dirty = true;
      entry.flags = flags;
      AudioPlayer.resetState();
      fontEntries[slot] = entry;
   }

   public static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor) {
      int reserved = 0;
      boolean softHyphens = hasSoftHyphens(text);
      int textHeight = layoutLines(width, height, text, headerFont, bodyFont);
      int position = 0;
      int font = -1;

      for (int line = 0; line < 20; ++line) {
         short length;
         if ((length = lineLengths[line]) < 0) {
            return;
         }

         int lineHeight = getFontHeight(font = selectLineFont(font, text, position, headerFont, bodyFont)) + 0;
         if (line == 0) {
            // Anchor bits 2 and 0x20 are Graphics.VCENTER and Graphics.BOTTOM. Centring shifts the
            // first line by half the block less half the text plus half a line: height 100, text
            // 40 and line 20 give y + 40.
            if ((anchor & 2) != 0) {
               y = y + (height >> 1) - (textHeight >> 1) + (lineHeight >> 1);
            } else if ((anchor & 0x20) != 0) {
               y = y + height - textHeight + lineHeight;
            }
         }

         drawTextLine(graphics, font, text, position, length, -1, x, y, anchor, softHyphens, width);
         y += lineHeight;
         position += length;
      }
   }

   // Splits the text into at most 20 lines; returns maxHeight + 1 when it does not fit.
   public static final int layoutLines(int width, int maxHeight, String text, int headerFont, int bodyFont) {
      int totalHeight = 0;
      int position = 0;
      int line = 0;
      int font = -1;
      int length = text.length();

      // Height is checked before a line is added, so the last line may overrun. With maxHeight 50
      // and lines 20 high, three lines are laid out for a total of 60.
      while (line < 20 && position < length && totalHeight < maxHeight) {
         int lineHeight = getFontHeight(font = selectLineFont(font, text, position, headerFont, bodyFont)) + 0;
         lineLengths[line] = (short) measureLineBreak(font, width, text, position);
         totalHeight += lineHeight;
         position += lineLengths[line];
         ++line;
      }

      // Reaching 20 lines counts as overflow even when the text ends on the twentieth line. The
      // table then has no -1 terminator.
      if (line >= 20) {
         return maxHeight + 1;
      }

      // -1 marks unused entries, and drawWrappedText stops at the first one.
      for (; line < 20; ++line) {
         lineLengths[line] = -1;
      }

      return totalHeight;
   }

   // Returns how many characters from start fit on one line of the given width.
   public static final int measureLineBreak(int font, int maxWidth, String text, int start) {
      int length;
      if ((length = text.length()) >= 1 && start < length) {
         int breakAt = -1;
         int forcedBreak = 0;
         int position = start;
         int scratch = 0;
         int spacing = 0;
         updateAlignMode(text, start - 2);
         // Lines under an {i} tag start 17 in, the same indent drawTextLine adds.
         int lineWidth = 'i' == alignMode ? 17 : 0;

         // Each step adds the previous character's spacing before this one's width, so the last
         // character's spacing is never counted.
         while (forcedBreak == 0 && lineWidth < maxWidth && position < length) {
            lineWidth += spacing;
            char current = text.charAt(position);
            spacing = charSpacing(font, current);
            // A "{...}" tag takes no width. A "t" inside it moves to the next multiple of 17, so
            // 40 becomes 51. The character after "}" is then measured in its place.
            if (current == '{') {
               ++position;

               for (; current != '}' && position < length; ++position) {
                  if ((current = text.charAt(position)) == 't') {
                     lineWidth = (lineWidth / 17 + 1) * 17;
                  }
               }

               if (position < length) {
                  lineWidth += spacing;
                  current = text.charAt(position);
                  spacing = charSpacing(font, current);
                  lineWidth += charWidth(font, current);
               }
            } else {
               lineWidth += charWidth(font, current);
            }

            if (current != ' ' && current != '\t') {
               // A hyphen inside a word is a break point and stays on this line.
               if (position > 0 && current == '-' && lineWidth < maxWidth) {
                  char previous;
                  if ((previous = text.charAt(position - 1)) != ' ' && previous != '}') {
                     breakAt = position;
                     if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                     }
                  }

                  ++position;
                  continue;
               }

               // A soft hyphen is a break point, but its width is taken back, so it costs nothing
               // mid-line.
               if (current == '_' && lineWidth < maxWidth) {
                  breakAt = position;
                  if (lineWidth > maxLineWidth) {
                     maxLineWidth = lineWidth;
                  }

                  ++position;
                  lineWidth -= charWidth(font, current) + spacing;
                  continue;
               }

               // "|" ends the line at once and is consumed with it.
               if (current == '|') {
                  forcedBreak = 1;
                  ++position;
                  continue;
               }

               // A character that takes the width to maxWidth or beyond is not consumed, so it
               // starts the next line.
               if (0 < lineWidth && lineWidth < maxWidth) {
                  ++position;
               }

               continue;
            }

            // A space is a break point except between two digits, as in "10 000", or before ":",
            // "?" or "!", which stay with the word before.
            if (position < length - 1) {
               char next;
               if ((next = text.charAt(position + 1)) >= '0' && next <= '9') {
                  char previous;
                  if (position > 0 && ((previous = text.charAt(position - 1)) < '0' || previous > '9')) {
                     breakAt = position;
                     if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                     }
                  }
               } else if (next != ':' && next != '?' && next != '!') {
                  breakAt = position;
                  if (lineWidth > maxLineWidth) {
                     maxLineWidth = lineWidth;
                  }
               }
            } else {
               breakAt = position;
               if (lineWidth > maxLineWidth) {
                  maxLineWidth = lineWidth;
               }
            }

            ++position;
         }

         skipSpaces: {
            if (forcedBreak == 0 && position < length) {
               char current;
               if ((current = text.charAt(position)) == ' ' || current == '\t') {
                  while (true) {
                     if (current != ' ' && current != '\t' || position >= length) {
                        break skipSpaces;
                     }

                     current = text.charAt(position);
                     ++position;
                  }
               }

               // On overflow, fall back to just after the last break point. With none, the word is
               // cut where the width ran out.
               if (breakAt > -1) {
                  position = breakAt + 1;
               }
            }
         }

         if (lineWidth < maxWidth && lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
         }

         return position - start;
      }

      return 0;
   }

   public static final void drawTextLines(Graphics graphics, int x, int y, String text, int start, short[] lengths, int visibleChars, int firstLine, int lineCount,
         int headerFont, int bodyFont, int anchor, boolean softHyphens) {
      int position = start;
      int font = -1;

      for (int line = 0; line < lineCount; ++line) {
         short length = lengths[firstLine + line];
         updateAlignMode(text, position + length - 2);
         font = selectLineFont(font, text, position, headerFont, bodyFont);
         drawTextLine(graphics, font, text, position, length, visibleChars, x, y, anchor, softHyphens, rectWidth(textBounds()));
         y = y + getFontHeight(font) + 0;
         position += length;
      }
   }

   // A line starting with "{h}" uses the header font, any other the body font.
   public static final int selectLineFont(int current, String text, int position, int headerFont, int bodyFont) {
      int length = text.length();
      // A negative font means the context is unknown. The scan goes back to the paragraph start
      // ("|" or the text start) and checks for "{h}" there.
      if (current < 0) {
         if (length - position > 2) {
            char second = text.charAt(position + 1);
            char third = text.charAt(position + 2);

            for (int index = position; index >= 0; --index) {
               char first;
               if ((first = text.charAt(index)) == '{' && second == 'h' && third == '}'
                     && (index == 0 || text.charAt(index - 1) == '|')) {
                  return headerFont;
               }

               if (first == '|') {
                  return bodyFont;
               }

               third = second;
               second = first;
            }
         }

         return bodyFont;
      }

      // A line that does not start a paragraph keeps the previous line's font.
      if (position > 0 && text.charAt(position - 1) != '|') {
         return current;
      }

      if (length - position > 2 && text.charAt(position) == '{' && text.charAt(position + 1) == 'h' && text.charAt(position + 2) == '}') {
         return headerFont;
      }

      return bodyFont;
   }

   public static final int findTag(String text, char tag, int from, int to) {
      // 123 is "{". Only tags lying wholly before "to" count.
      for (int open = text.indexOf(123, from); open >= from && open < to - 2; open = text.indexOf(123, open + 3)) {
         if (text.charAt(open + 1) == tag && text.charAt(open + 2) == '}') {
            return open;
         }
      }

      return -1;
   }

   public static final boolean hasSoftHyphens(String text) {
      // 95 is "_", the soft hyphen.
      if (text.indexOf(95) >= 0) {
         return true;
      }

      return false;
   }

   private static final void drawTextLine(Graphics graphics, int font, String text, int start, int length, int visibleChars, int x, int y, int anchor,
         boolean softHyphens, int areaWidth) {
      int fullLength = length;
      // A non-negative visibleChars draws only that many characters. fullLength keeps the whole
      // line's length, so centring does not shift as more characters are shown.
      if (visibleChars >= 0) {
         length = visibleChars;
      }

      char trailing;
      // Trailing spaces, tabs and "|" are neither drawn nor measured.
      for (; length > 0 && ((trailing = text.charAt(start + length - 1)) == ' ' || trailing == '\t' || trailing == '|'); --length) {
      }

      if (softHyphens) {
         // soft hyphens are dropped, except at the end of the line where they become '-'
         StringBuffer buffer = new StringBuffer();

         for (int index = 0; index < length; ++index) {
            char current;
            if ((current = text.charAt(start + index)) == '_') {
               if (index == length - 1) {
                  buffer.append('-');
               }
            } else {
               buffer.append(current);
            }
         }

         text = buffer.toString();
         start = 0;
         // After the rebuild, centring uses the shortened text's length.
         fullLength = length = text.length();
      }

      int end = start + length;
      int tagPosition;
      // Text from a {r} tag onward is drawn by the recursive call with anchor 24 (TOP | RIGHT) and
      // x 0, so it ends at the area's right edge.
      if ((tagPosition = findTag(text, 'r', start, end)) >= start) {
         end = tagPosition + 3;
      }

      if (alignMode != '\0') {
         // {c} forces HCENTER and clears LEFT and RIGHT. {l} and {i} force LEFT and clear HCENTER
         // and RIGHT.
         if (alignMode == 'c') {
            anchor = (anchor | 1) & ~0xc;
         } else {
            anchor = (anchor | 4) & ~9;
            if (alignMode == 'i') {
               int indexOf = text.indexOf("{i}", start);
               // The indent is skipped when {i} appears later in this line after ordinary text.
               int hasInlineIndent = start < indexOf && indexOf < start + length ? text.charAt(indexOf - 1) != '}' ? 1 : 0 : 0;
               if (hasInlineIndent == 0) {
                  x += 17;
               }
            }
         }
      }

      // Centring becomes a left-anchored start because the segments below are drawn one after
      // another from x. An area of 100 and text of 60 give x + 20.
      if ((anchor & 1) != 0) {
         x += areaWidth - substringWidth(font, text, start, fullLength) >> 1;
         anchor = anchor & ~1 | 4;
      } else if ((anchor & 8) != 0) {
         x += areaWidth;
      }

      int segmentStart = start;
      // 123 and 125 are "{" and "}". Text between tags is drawn piece by piece, and x advances by
      // what drawSubstring returns. A tag ending in "t" rounds x up to the next multiple of 17.
      for (int open = text.indexOf(123, segmentStart); open >= 0 && open < end; open = text.indexOf(123, segmentStart)) {
         x += drawSubstring(font, graphics, text, segmentStart, open - segmentStart, x, y, anchor);
         if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= end) {
            segmentStart = end;
            break;
         }

         if (text.charAt(segmentStart - 1) == 't') {
            x = (x / 17 + 1) * 17;
         }

         ++segmentStart;
      }

      drawSubstring(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
      if (end < start + length) {
         drawTextLine(graphics, font, text, end, length + start - end, visibleChars, 0, y, 24, softHyphens, areaWidth);
      }
   }

   // Finds the alignment tag ({l}, {c} or {i}) in effect for the line ending at the given index.
   private static final void updateAlignMode(String text, int from) {
      // A "|" ends the search, so an alignment tag holds only within its own paragraph.
      for (int index = from; index >= 0; --index) {
         char current;
         if ((current = text.charAt(index)) == '|') {
            alignMode = '\0';
            return;
         }

         char tag;
         if (current == '}' && index > 1 && text.charAt(index - 2) == '{'
               && ((tag = text.charAt(index - 1)) == 'l' || tag == 'c' || tag == 'i')) {
            alignMode = tag;
            return;
         }
      }

      alignMode = '\0';
   }

   public static AudioPlayer createPlaceholder() {
      AudioPlayer entry;
      (entry = new AudioPlayer(0)).placeholder = true;
      return entry;
   }
}
