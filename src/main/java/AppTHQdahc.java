import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
   public static boolean inputEnabled;
   public static int frameBudget = 130;
   public static Screen canvas;
   public static Display display;
   public static AppTHQdahc midlet;
   public static final Object lock = new Object();
   public static Graphics graphics;
   public static int screenWidth2;
   public static int screenHeight;
   public static int frameCounter;
   public static int frameCounter2;
   public static int[] cellRotations = new int[72];
   public static int menuCount;
   public static final int[] audioOffsets = new int[10];
   public static final Object[] slotObjects = new Object[10];
   public static final int[] audioParents = new int[10];
   /**
    * -1 means no sound is remembered for replay.
    */
   public static int activeSoundIndex = -1;
   public static final byte[] audioFlags = new byte[10];
   private static boolean soundOn = true;
   private static boolean soundDefaultOn = true;
   private static int pendingKey = -1;
   private static Object pendingObject;
   public static boolean paused;
   private static boolean deferred;
   private static int soundMode = 1;
   private static int savedSoundMode = 1;
   private static int RESULT_LOW = 1;
   private static int RESULT_MID = 2;
   private static int RESULT_HIGH = 3;
   public static final String[] langStrings = new String[226];
   public static final int[] langOffsets = new int[226];
   private static String resultSummary;
   public static final int[] quarterSineTable = new int[91];
   public static int[] progressCounts = new int[2];
   public static final byte[] buffer;
   public static DataInputStream input;
   public static int flagMask;
   public static int dataOffset;
   public static int cursorIndex;
   public static int imageCount;
   public static int frameCount;
   private static boolean textsLoaded;
   private static boolean imagesLoaded;
   private static boolean audioLoaded;
   private static boolean mediaReady;
   private static long lastCheckTime;
   private static boolean initialized = false;
   private static boolean forceReload;
   public static byte[][] dataBlocks = new byte[59][];
   public static byte[][] dataBlocks2;
   public static byte[][] spriteData;
   public static Image[] images;
   public static byte[] frameNeeded;
   public static int bufferLength;
   private static int imageWidth;
   private static int imageHeight;
   private static byte[] pixelBuffer;
   public static boolean confirmed;
   public static byte[][] tileData;
   public static byte[][] extraBlocks = new byte[8][];
   public static Font[] fonts = new Font[8];
   public static String hintText;
   public static int fontIndex = -1;
   public static int digitBuffer = -1;
   private static long keyState;
   private static long keyStatePending;
   private static long keyStatePos;
   private static long keyStateNeg;
   private static long keyStatePosPending;
   private static long keyStateNegPending;
   public static int tileRow;
   public static int releaseTime;
   private static int tickMark;
   public static int[][] tileMap;
   public static int[] menuCursor;
   private static int[] tableOffsets;
   public static int itemTotal;
   private static String currentLocale;
   public static int focusIndex;
   public static String currentLabel;
   private static final AudioPlayer[] fontEntries = new AudioPlayer[5];
   private static short[] lineLengths = new short[20];
   private static char tagMode;
   private static int maxLineWidth;
   public static int[] crcTable;
   private static int adlerA;
   private static int adlerLow;
   private static int adlerHigh;
   public static int gameVariant;
   public static int animTick;
   public static int animPhase;
   public static Thread[] threads = new Thread[4];
   public static Image[] images2;
   public static int clockMs;
   public static int imageTime;
   private static int threadIndex = 0;
   public static int tickCounter;
   public static volatile int gameState;
   private static boolean stateReady;
   private static long[] stateTimes = new long[65];
   public static int[] lastIndex = new int[65];
   public static final Clock timer = new Clock(null);
   public static int stateIndex;
   private static int pendingSlot = -1;
   private static int[] queueSlots = new int[6];
   public static int[] handlerIds = new int[16];
   private static int queueSize;
   public static int stateStartTime;
   public static int sessionOpen = Integer.MAX_VALUE;
   public static int flagsCounter;
   public static boolean dirty;
   private static boolean wasBusy;
   private static boolean wasPaused;
   public static AudioPlayer audioPlayer;
   private static int scrollStart;
   private static int scrollEnd;
   public static boolean flagA;
   public static boolean flagB;
   public static boolean audioEnabled;
   private static boolean busyFlag = false;
   private static int lastSelection = -128;
   private static int[] eventArgs = new int[65];
   public static boolean allLevelsUnlocked;
   public static byte difficulty;
   public static boolean cheatUnlocked;
   public static int cameraX;
   public static int mapPixelWidth;
   public static int mapHeightLimit;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int deltaX;
   public static int deltaY;
   public static int buildingSlotCount;
   // 20.12 fixed-point values: (17 * 71) / 1000 and multiples of it
   public static final int slotCapacityA = (int) (((long) (int) ((long) (17 << 12) * (71 << 12) >> 12) << 12) / (1000 << 12));
   public static final int slotCapacityB = (int) ((long) slotCapacityA * (2 << 12) >> 12);
   public static final int rowCount = (int) ((long) slotCapacityA * (4 << 12) >> 12);
   public static final int slotCapacityD = (int) ((long) slotCapacityA * (8 << 12) >> 12);
   public static final int slotCapacityE = (int) ((long) slotCapacityA * (12 << 12) >> 12);
   public static final int mainIndex = (int) ((long) slotCapacityA * (16 << 12) >> 12);
   public static final int[] colorTable = new int[]{
      0,
      0,
      0,
      0,
      0,
      (int) (((long) (int) ((long) slotCapacityA * (3 << 12) >> 12) << 12) / (4 << 12)),
      (int) (((long) (int) ((long) slotCapacityA * (3 << 12) >> 12) << 12) / (4 << 12)),
      (int) (((long) (int) ((long) slotCapacityA * (3 << 12) >> 12) << 12) / (3 << 12)),
      (int) (((long) (int) ((long) slotCapacityA * (3 << 12) >> 12) << 12) / (4 << 12)),
      (int) (((long) (int) ((long) slotCapacityA * (5 << 12) >> 12) << 12) / (3 << 12)),
      (int) (((long) (int) ((long) slotCapacityA * (3 << 12) >> 12) << 12) / (3 << 12))
   };
   public static final int[] gridX = new int[]{4290, 3510};
   public static final int[] colorTable2 = new int[]{3120, 2600};
   public static final int keyBase = 17 << 12;
   private static int activeUnits;
   public static int activeBuildings;
   private static int activeProjectiles;
   public static int activeNonTargets;
   public static byte[] bufA;
   public static int[] posX;
   public static int[] posY;
   public static int[] scratchInts;
   public static int[] advanceWidths;
   public static int[] ascentHeights;
   public static int[] slotHeight;
   private static int[] cacheA;
   private static int[] cacheB;
   public static int[] cellHealth;
   public static byte[] cellKinds;
   public static int baseSlot;
   public static int[] bufferA;
   public static byte[] buildingLevel;
   public static int[] cellStates;
   public static byte[] cellTypes;
   public static byte[] cellFlags;
   public static byte[] iconFlags;
   public static int[] iconY;
   public static byte[] buildingType;
   public static int[] buildingDeadline;
   public static int[] iconCount;
   public static int[] rallyX;
   public static int[] rallyY;
   public static int[] ownerCount;
   public static byte[] rowFlagA;
   public static byte[] rowFlagB;
   public static int[] pathXs;
   public static int[] colA;
   public static int[] bitmapIndex;
   public static int[] colC;
   public static int[] colD;
   public static int[] bonusList;
   public static int[] colF;
   public static int[] colG;
   public static int screenWidth;
   public static int cursorRow;
   public static int cursorCol;
   public static int cursorX;
   public static int cellCount;
   public static String[] labels;
   public static int bestScore;
   public static int baseScreenX;
   public static int baseScreenY;
   public static int bossX;
   public static int bossTimer;
   public static int bonusLevel;
   public static int bonusCell;
   public static boolean dialogReady;
   public static boolean dialogDirty = false;
   public static final int maxLevels = 144 << 12;
   public static int offsetBase = -1;
   public static Image backImage = null;
   public static Graphics backBuffer = null;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int bottomEdge;
   public static int originY;
   public static boolean nearBottom;
   public static int screenSlotX;
   public static int screenSlotY;
   public static int cursorGridX;
   public static int cursorGridY;
   public static int gridWidth;
   public static int gridHeight;
   public static byte[] cacheBytes = new byte[289];
   public static byte[] litFlags = new byte[289];
   public static int[] colorPalette;
   public static int[] frameDelays;
   public static int hitCount;
   public static int angleVelocity;
   public static boolean alertShown;
   private static String pendingText;
   public static boolean animating;
   public static boolean dirty2;
   private static int[] musicIds;
   public static int[] moveHistory;
   public static int historyPos;
   public static int columnCount;
   public static int backgroundColor;
   public static int gameLevel;
   public static StringBuffer textBuffer = new StringBuffer(1000);
   public static int bestScore2;
   public static int bestScore3;
   public static int[] bestScores;
   public static boolean fullScreen;
   public static final int buildNumber = 34 << 12;
   public static int bonusFlags;
   public static int rangeMax;
   public static int lastCell;
   public static int offsetY;
   public static int rowSpan;
   public static int colSpan;
   public static boolean cursorValid;
   public static boolean baseAlive;
   public static int cachedLocale;
   public static int comboCount;
   public static int lastCombo;
   public static int spriteFrame;
   public static int spriteState;
   public static int scrollStep;
   public static int lastRow;
   public static int rallyPointSlot;
   public static int elapsedTime;
   public static boolean needsRedraw;
   public static int bonusFlag;
   public static final int sinePhase = valueBetween(528, 612) << 12;
   public static int introX;
   public static int introY;
   public static int cameraX2;
   public static int cameraY;
   public static boolean active;
   public static int heldCell;
   public static int pendingCell;
   public static int queuedCell;
   public static int baseAngle;
   public static int spinSpeed;
   public static int selectedUnitSlot;
   public static int undoCount;
   public static boolean canUndo;
   public static boolean quitting;
   public static boolean hardMode;
   public static int difficulty2;
   public static String defaultMenuText;
   public static int deaths;
   public static int attempts;
   public static int successes;
   public static int combo;
   public static Clock playerSprite = new Clock(getTimer());
   public static Clock enemySprite = new Clock(getTimer());
   public static int frameCount2 = 0;
   public static boolean[] cleared;
   public static boolean[] flagsB;
   public static boolean moved;
   public static int phase;
   public static byte[] saveBuffer;
   public static int accentColor;
   public static int lastY;
   public static int prevX;
   public static int startX;
   public static int prevY;
   public static int startY;
   public static int[] randomDelays;
   public static int initTimer;
   private static int scrollPosition;
   public static int lastLevel;
   public static String gameLinkName;
   public static String gameLinkUrl;
   public static boolean gameLinkEnabled;
   public static boolean liveEnabled;
   public static int pendingFlags;
   public static int nextState;
   public static boolean liveFlag;

   static {
      // Sine table for 0..90 degrees (16.16 fixed point), built by rotating a unit vector one degree per step
      long accum = 0L;
      long amp = 16777216L;
      // coefA is 1 - cos(1°) and coefB is sin(1°), both scaled by 2^24. Each pass rotates the pair
      // (amp, accum) by one degree, starting from amp = 1.0 and accum = 0 in 8.24 fixed point.
      long coefA = 2555L;
      long coefB = 292802L;

      for(int idx = 0; idx < 90; ++idx) {
         // The accum update must use amp from before this step's change. Using the already rotated
         // value would skew every step, and the error would build up over 90 steps.
         long prevAmp = amp;
         amp -= (coefA * amp >> 24) + (coefB * accum >> 24);
         accum += (coefB * prevAmp >> 24) - (coefA * accum >> 24);
         // Shifting right by 8 turns 8.24 into 16.16, so entry 90 lands close to 65536. Entry 0 is
         // never written and stays 0, which is sin 0.
         quarterSineTable[idx + 1] = (int)(accum >> 8);
      }

      buffer = new byte[19795];
   }

   public static void runAction(String action) {
      if (action.equals("dahcla")) {
         resetLanguage();
      } else if (action.equals("dahcgd")) {
         resetState();
      }

   }

   public static int readBlockByTag(String tag, byte[] data, int offset) {
      if (tag.equals("dahcla")) {
         return readLanguage(data, offset);
      } else {
         // Unknown tags read nothing and return 0.
         return tag.equals("dahcgd") ? loadState(data, offset) : 0;
      }
   }

   public static int writeBlockByTag(String tag, byte[] data, int offset) {
      if (tag.equals("dahcla")) {
         return writeLanguage(data, offset);
      } else {
         return tag.equals("dahcgd") ? saveState(data, offset) : 0;
      }
   }

   public static final void readCheatFlag() {
      String appProperty;
      // A missing property leaves cheats off. The match is case-sensitive after trimming.
      inputEnabled = (appProperty = midlet.getAppProperty("Enable-Cheats")) != null && ("TRUE".equals(appProperty.trim()) || "TRUE".equals(appProperty.trim()));
   }

   public static final long currentClipRect() {
      int count;
      // Fewer than six entries means only the base pair is on the stack, so the whole 176x204
      // screen is returned. Otherwise the top frame's x, y, width and height are packed.
      return (count = menuCount) < 6 ? packRect(0, 0, 176, 204) : packRect(cellRotations[count - 6], cellRotations[count - 5], cellRotations[count - 2], cellRotations[count - 1]);
   }

   public static final void applyPackedRect(long packed, int x, int y) {
      int lo = (int)packed & '\uffff';
      int hi = (int)(packed >> 16) & '\uffff';
      // Packed left and top are absolute. Subtracting the running offsets makes the push relative
      // to the current transform. Keeping dx and dy adds them back to the running totals, so a
      // nested push can pack and reapply absolute rects.
      int dy = ((int)(packed >> 32) & '\uffff') - frameCounter2;
      int dx;
      pushTransform((dx = ((int)(packed >> 48) & '\uffff') - frameCounter) + x, dy + y, hi, lo, dx, dy);
   }

   public static final void popTransform() {
      menuCount -= 2;
      // After skipping the popped width and height, entries come off in reverse push order. So
      // dxValue holds the pushed dy and dyValue the pushed dx, and the subtractions below still
      // undo each counter by its own amount.
      int dxValue = cellRotations[--menuCount];
      int dyValue = cellRotations[--menuCount];
      int yValue = cellRotations[--menuCount];
      int xValue = cellRotations[--menuCount];
      // These read the width and height on top of the frame below, or the base pair when only one
      // push was active, and restore them.
      int heightValue = screenHeight = cellRotations[menuCount - 1];
      int widthValue = screenWidth2 = cellRotations[menuCount - 2];
      graphics.translate(-xValue, -yValue);
      setClipRegion(graphics, 0, 0, widthValue, heightValue);
      frameCounter -= dyValue;
      frameCounter2 -= dxValue;
   }

   public static final int drawFontTextAligned(int fontId, String text, int flags) {
      // Null text draws nothing and reports 0.
      if (text == null) {
         return 0;
      } else {
         int offsetX = 0;
         int offsetY = 0;
         // The bits are the MIDP anchor values: 8 right, 1 horizontal center, 32 bottom, 2
         // vertical center, 64 baseline. Right wins over center and bottom wins over the rest.
         if ((flags & 8) != 0) {
            offsetX += screenWidth2;
         } else if ((flags & 1) != 0) {
            offsetX += screenWidth2 >> 1;
         }

         if ((flags & 32) != 0) {
            offsetY += screenHeight;
         } else if ((flags & 2) != 0) {
            offsetY += screenHeight >> 1;
         } else if ((flags & 64) != 0) {
            offsetY += AppTHQdahc.fontBaseline(fontId);
         }

         return drawFontText(fontId, text, offsetX, offsetY, flags);
      }
   }

   // Packs four 16-bit values into one long: left, top, width, height from high to low
   public static final long packRect(int left, int top, int width, int height) {
      // width << 16 is done in int before widening. Width must stay below 32768 and height within
      // 0..65535, or sign extension overwrites the left and top fields.
      return (long)left << 48 | (long)top << 32 | (long)(width << 16) | (long)height;
   }

   public static final int unpackSecond(long packed) {
      return (int)(packed >> 16) & '\uffff';
   }

   public static final int unpackFirst(long packed) {
      return (int)packed & '\uffff';
   }

   public static void beginFrame(Graphics graphics) {
      AppTHQdahc.graphics = graphics;
      menuCount = 0;
      frameCounter = 0;
      frameCounter2 = 0;
      // The base pair records the full screen size, which popTransform restores when the last push
      // is removed.
      cellRotations[menuCount++] = screenWidth2 = 176;
      cellRotations[menuCount++] = screenHeight = 204;
      // While paused, the whole screen is cleared to black first.
      if (isPaused()) {
         graphics.setColor(0);
         fillRectangle(graphics, 0, 0, 176, 204);
      }

   }

   /**
    * Each push adds six entries in the order x, y, dx, dy, width, height, on top of the two-entry
    * base from beginFrame. The 72-entry array holds at most 11 nested pushes (2 + 11 * 6 = 68); a
    * 12th would need 74.
    */
   private static final void pushTransform(int x, int y, int width, int height, int dx, int dy) {
      cellRotations[menuCount++] = x;
      cellRotations[menuCount++] = y;
      cellRotations[menuCount++] = dx;
      cellRotations[menuCount++] = dy;
      cellRotations[menuCount++] = width;
      screenWidth2 = width;
      cellRotations[menuCount++] = height;
      screenHeight = height;
      graphics.translate(x, y);
      clipRect(graphics, 0, 0, width, height);
      frameCounter += dx;
      frameCounter2 += dy;
   }

   public static final void playSoundIndex(int index) {
      playSound(index);
   }

   public static final void dismissPending() {
      clearPendingKey();
   }

   public static final void dismissPendingAlt() {
      clearPendingKey();
   }

   public static final int currentSoundMode() {
      return isSoundActive() ? getSoundMode() : 0;
   }

   public static final void setSoundLevel(int value) {
      setSoundEnabled(value != 0);
      // setSoundEnabled(true) always forces mode 1, because soundOn is still false when
      // currentSoundMode() is checked. The requested mode must therefore be set after it.
      setSoundMode(value);
   }

   public static boolean isSoundSupported() {
      return false;
   }

   public static final void clearPendingKey() {
      if (pendingObject != null) {
         stopPlayer(pendingObject);
         pendingObject = null;
      }

      activeSoundIndex = -1;
      pendingKey = -1;
   }

   public static final void playSound(int key) {
      if (getSlotObject(key) != null) {
         if (hasLoopFlag(key)) {
            if (isPendingActive(key)) {
               return;
            }

            // A bit-1 sound that shares its data object with the running bit-1 sound takes over
            // the pending key without restarting the player.
            if (pendingKey != -1 && slotObjects[key] == slotObjects[pendingKey] && isPendingActive(pendingKey) && hasLoopFlag(pendingKey)) {
               pendingKey = key;
               return;
            }
         }

         clearPendingKey();
         // While deferred nothing starts. Only bit-2 keys are remembered, so resumePending replays
         // just those.
         if (deferred) {
            if (hasOneShotFlag(key)) {
               activeSoundIndex = key;
            }

         } else {
            // The key is recorded even when canPlayIndex refuses. This lets refreshPending start
            // it once sound is turned back on.
            pendingKey = key;
            if (canPlayIndex(key)) {
               pendingObject = midlet.startPlayer(key);
            }
         }
      }
   }

   public static final int getSoundMode() {
      return soundMode;
   }

   public static final void setSoundMode(int value) {
      if (soundMode != value) {
         soundMode = value;
      }
   }

   public static final boolean hasLoopFlag(int index) {
      return (audioFlags[index] & 1) == 1;
   }

   public static final boolean hasOneShotFlag(int index) {
      return (audioFlags[index] & 2) != 0;
   }

   public static final void setSoundEnabled(boolean enabled) {
      if (enabled != soundOn) {
         if (enabled && currentSoundMode() == 0) {
            soundMode = 1;
         }

         soundOn = enabled;
         refreshPending();
      }
   }

   public static final void setSoundOn(boolean enabled) {
      // The check is against the mode rather than soundOn, so calling this again with the same
      // value does nothing.
      if (enabled != isSoundModeSet()) {
         soundOn = enabled;
         soundDefaultOn = enabled;
         if (enabled) {
            soundMode = savedSoundMode;
         } else {
            if (soundMode != 0) {
               // The last non-zero mode is kept so that switching back on restores it. It starts
               // at 1.
               savedSoundMode = soundMode;
            }

            soundMode = 0;
         }

         refreshPending();
      }
   }

   public static final boolean isSoundActive() {
      return isSoundModeSet() && soundOn;
   }

   public static final boolean isSoundModeSet() {
      return soundMode > 0;
   }

   public static final Object getSlotObject(int index) {
      return slotObjects[index];
   }

   public static final void clearSlotObject(int index) {
      slotObjects[index] = null;
   }

   public static final void deferPending() {
      if (paused || pendingKey != -1) {
         // The key is saved before clearPendingKey resets it, so it can be released and later
         // replayed by resumePending.
         int key = pendingKey;
         Object obj = pendingObject;
         clearPendingKey();
         releasePlayer(key, obj);
         if (key != -1) {
            activeSoundIndex = key;
         }
      }

      deferred = true;
   }

   public static final void resumePending() {
      if (paused) {
         if (!deferred) {
            deferPending();
         }

         // Reloads the data released by deferPending, but only for the remembered sound's root
         // entry.
         midlet.reloadAudioSlot();
         // deferred must be cleared before playSound. Otherwise playSound would only record the
         // key again instead of starting it.
         deferred = false;
         if (activeSoundIndex != -1) {
            playSound(activeSoundIndex);
         }

         activeSoundIndex = -1;
      } else {
         deferred = false;
      }
   }

   public static final void refreshPending() {
      if (pendingKey != -1) {
         if (canPlayIndex(pendingKey)) {
            // Only bit-2 keys are restarted when they become playable. Other keys stay pending
            // with no player.
            if (hasOneShotFlag(pendingKey)) {
               int key = pendingKey;
               clearPendingKey();
               playSound(key);
            }
         } else if (pendingObject != null) {
            stopPlayer(pendingObject);
            pendingObject = null;
         }

      }
   }

   public static final boolean isSlotActive(int index) {
      // Only roots can be active. A root is active if its own table-7 bit or any child's bit
      // matches flagMask.
      if (audioParents[index] == -1) {
         if ((tableLookup(7, index, 0) & flagMask) != 0) {
            return true;
         }

         for(int idx = index + 1; idx < 10; ++idx) {
            if (audioParents[idx] == index && (tableLookup(7, idx, 0) & flagMask) != 0) {
               return true;
            }
         }
      }

      return false;
   }

   private static final boolean isPendingActive(int index) {
      if (pendingKey != index) {
         return false;
      } else {
         // A bit-2 key counts as active while its player object exists. Other keys count as active
         // only while the player is in the STARTED state.
         return pendingObject == null ? false : hasOneShotFlag(index) ? true : isPlayerStarted(pendingObject);
      }
   }

   private static final boolean canPlayIndex(int index) {
      if (!isSoundModeSet()) {
         return false;
      } else {
         // Mode 0 blocks every sound. Bit-1 keys follow soundOn, and all others follow
         // soundDefaultOn.
         return hasLoopFlag(index) ? soundOn : soundDefaultOn;
      }
   }

   public static void loadAudioTable() {
      try {
         for(int idx = 0; idx < 10; ++idx) {
            // -2 marks entries absent from the resource, -1 a root with its own data, and any
            // other value the index of the entry whose data it shares.
            audioParents[idx] = -2;
         }

         DataInputStream stream = null;
         InputStream resourceAsStream;
         if ((resourceAsStream = midlet.getClass().getResourceAsStream("/audio")) == null) {
            return;
         }

         (stream = new DataInputStream(resourceAsStream)).skipBytes(3);
         // More than 10 entries overruns the fixed arrays, and the error is rethrown.
         int count = stream.readUnsignedByte();
         // Three skipped header bytes plus the count byte.
         int offset = 4;

         for(int idx = 0; idx < count; ++idx) {
            // Each entry starts with a one-byte presence flag. Absent entries take only this byte.
            ++offset;
            if (stream.readBoolean()) {
               boolean loops = stream.readBoolean();
               int oneShot = stream.readUnsignedByte();
               // The stored byte becomes bit 1 and the boolean becomes bit 2, which are the bits
               // tested by hasLoopFlag and hasOneShotFlag.
               audioFlags[idx] = (byte)(oneShot | (loops ? 2 : 0));
               int parent = stream.readByte();
               offset += 3;
               // The recorded offset points at the length short of the root's data, which
               // reloadAudioSlot reads later. Here the data is skipped.
               audioOffsets[idx] = offset;
               if (parent == -1) {
                  int length = stream.readUnsignedShort();
                  stream.skipBytes(length);
                  offset += 2 + length;
               } else {
                  // The parent must appear earlier in the table. isSlotActive and releasePlayer
                  // also scan only higher indices for children.
                  slotObjects[idx] = slotObjects[parent];
               }

               audioParents[idx] = parent;
            }
         }

         stream.close();
         // Set only after a full read. Without the resource, resumePending merely clears the
         // deferred flag.
         paused = true;
      } catch (Throwable error) {
         throw rethrowUnchecked(error);
      }
   }

   public static Object readByteArray(DataInputStream stream, int length) {
      try {
         byte[] bytes = new byte[length];
         readFully(stream, bytes, 0, length);
         return bytes;
      } catch (Exception ignored) {
         // A short stream or any read error gives null, leaving the slot without data.
         return null;
      }
   }

   public final Object startPlayer(int index) {
      Player player;
      if ((player = createMidiPlayer(index)) != null) {
         try {
            // A failed start is ignored. The player is still returned so it can be stopped and
            // closed later.
            player.start();
         } catch (Exception ignored) {
         }
      }

      return player;
   }

   public static void stopPlayer(Object obj) {
      Player player = (Player)obj;

      try {
         // The player must be a javax.microedition.media.Player. The first exception ends the
         // stop, deallocate and close sequence silently.
         player.stop();
         player.deallocate();
         player.close();
      } catch (Exception ignored) {
      }
   }

   public static void releasePlayer(int index, Object obj) {
      if (index != -1) {
         int target;
         if ((target = audioParents[index]) == -1) {
            target = index;
         }

         clearSlotObject(target);

         for(int idx = target + 1; idx < 10; ++idx) {
            // Children always sit after their root, so scanning upward from it finds them all.
            if (audioParents[idx] == target) {
               clearSlotObject(idx);
            }
         }
      }

      if (obj != null) {
         try {
            ((Player)obj).close();
            return;
         } catch (Exception ignored) {
            return;
         }
      }

   }

   public final void reloadAudioSlot() {
      if (activeSoundIndex == -1) {
         return;
      }

      DataInputStream stream = null;

      try {
         InputStream resourceAsStream;
         if ((resourceAsStream = midlet.getClass().getResourceAsStream("/audio")) == null) {
            return;
         }

         stream = new DataInputStream(resourceAsStream);
         int index;
         if ((index = audioParents[activeSoundIndex]) == -1) {
            index = activeSoundIndex;
         }

         stream.skipBytes(audioOffsets[index]);
         slotObjects[index] = readByteArray(stream, stream.readUnsignedShort());

         // Children share the root's byte array only when their own table-7 bit matches flagMask.
         for(int idx = 9; idx > index; --idx) {
            if (audioParents[idx] == index && (tableLookup(7, idx, 0) & flagMask) != 0) {
               slotObjects[idx] = slotObjects[index];
            }
         }

         // The root's reference is dropped if its own bit is clear, but children given the array
         // above keep it.
         if ((tableLookup(7, index, 0) & flagMask) == 0) {
            clearSlotObject(index);
         }

         stream.close();
      } catch (Exception ignored) {
      }

      // Only bit-2 sounds stay remembered for replay. On a read failure the slot is left
      // unchanged.
      if (activeSoundIndex != -1 && !hasOneShotFlag(activeSoundIndex)) {
         activeSoundIndex = -1;
      }

   }

   // 400 is Player.STARTED
   public static boolean isPlayerStarted(Object obj) {
      return ((Player)obj).getState() == 400;
   }

}
