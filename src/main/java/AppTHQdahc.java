import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
   public static boolean inputEnabled;
   public static int frameBudget = 130;
   public static GameScreen canvas;
   public static Display display;
   public static AppTHQdahc midlet;
   public static final Object lock = new Object();
   public static Graphics graphics;
   public static int viewWidth;
   public static int viewHeight;
   public static int originX;
   public static int originY;
   public static int[] transformStack = new int[72];
   public static int transformStackSize;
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
   public static byte[][] imageHeaders;
   public static byte[][] paletteData;
   public static Image[] images;
   public static byte[] frameNeeded;
   public static int outfitCount;
   private static int pixelWidth;
   private static int pixelHeight;
   private static byte[] pixelBuffer;
   public static boolean pixelsLoaded;
   public static byte[][] glyphTables;
   public static byte[][] extraBlocks = new byte[8][];
   public static Font[] fonts = new Font[8];
   public static String hintText;
   public static int fontIndex = -1;
   public static int digitBuffer = -1;
   private static long heldActions;
   private static long pendingActionReleases;
   private static long heldKeys;
   private static long heldNegativeKeys;
   private static long pendingKeyReleases;
   private static long pendingNegativeKeyReleases;
   public static int pressTime;
   public static int releaseTime;
   private static int pressFrame;
   public static int[][] dataTables;
   public static int[] tableColumns;
   private static int[] tableOffsets;
   public static int itemTotal;
   private static String currentLocale;
   public static int focusIndex;
   public static String languageNames;
   private static final AudioPlayer[] textBoxes = new AudioPlayer[5];
   private static short[] lineLengths = new short[20];
   private static char alignMode;
   private static int maxLineWidth;
   public static int[] crcTable;
   private static int adlerA;
   private static int adlerLow;
   private static int adlerHigh;
   public static int gameVariant;
   public static int selectedLevel;
   public static int animPhase;
   public static Thread[] threads = new Thread[4];
   public static Image[] splashImages;
   public static int splashIndex;
   public static int splashTime;
   private static int toggleCount = 0;
   public static int tickCounter;
   public static volatile int gameState;
   private static boolean pauseLocked;
   private static long[] stateMask = new long[65];
   public static int[] lastIndex = new int[65];
   public static final Clock timer = new Clock(null);
   public static int stateIndex;
   private static int pendingIndex = -1;
   private static int[] softKeyActions = new int[6];
   public static int[] handlerIds = new int[16];
   private static int queueSize;
   public static int stateStartTime;
   public static int stateDeadline = Integer.MAX_VALUE;
   public static int flagsCounter;
   public static boolean dirty;
   private static boolean fullRedraw;
   private static boolean forceOverlay;
   public static AudioPlayer activeTextBox;
   private static int scrollStart;
   private static int scrollEnd;
   public static boolean flagA;
   public static boolean stateEntered;
   public static boolean audioEnabled;
   private static boolean inTransition = false;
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
   public static int zoom;
   // 20.12 fixed-point values: (17 * 71) / 1000 and multiples of it
   public static final int baseSpeed = (int) (((long) (int) ((long) (17 << 12) * (71 << 12) >> 12) << 12) / (1000 << 12));
   public static final int speedTimes2 = (int) ((long) baseSpeed * (2 << 12) >> 12);
   public static final int speedTimes4 = (int) ((long) baseSpeed * (4 << 12) >> 12);
   public static final int speedTimes8 = (int) ((long) baseSpeed * (8 << 12) >> 12);
   public static final int speedTimes12 = (int) ((long) baseSpeed * (12 << 12) >> 12);
   public static final int speedTimes16 = (int) ((long) baseSpeed * (16 << 12) >> 12);
   public static final int[] groupStateSpeeds = new int[]{
      0,
      0,
      0,
      0,
      0,
      (int) (((long) (int) ((long) baseSpeed * (3 << 12) >> 12) << 12) / (4 << 12)),
      (int) (((long) (int) ((long) baseSpeed * (3 << 12) >> 12) << 12) / (4 << 12)),
      (int) (((long) (int) ((long) baseSpeed * (3 << 12) >> 12) << 12) / (3 << 12)),
      (int) (((long) (int) ((long) baseSpeed * (3 << 12) >> 12) << 12) / (4 << 12)),
      (int) (((long) (int) ((long) baseSpeed * (5 << 12) >> 12) << 12) / (3 << 12)),
      (int) (((long) (int) ((long) baseSpeed * (3 << 12) >> 12) << 12) / (3 << 12))
   };
   public static final int[] gridX = new int[]{4290, 3510};
   public static final int[] colorTable2 = new int[]{3120, 2600};
   public static final int tileSize = 17 << 12;
   private static int activeUnits;
   public static int activeBuildings;
   private static int activeProjectiles;
   public static int activeNonTargets;
   public static byte[] slotKind;
   public static int[] posX;
   public static int[] posY;
   public static int[] anchorX;
   public static int[] anchorY;
   public static int[] slotWidth;
   public static int[] slotHeight;
   private static int[] lastStepX;
   private static int[] lastStepY;
   public static int[] slotTimer;
   public static byte[] unitIntact;
   public static int baseSlot;
   public static int[] renderOrder;
   public static byte[] buildingFacing;
   public static int[] buildingFacingTime;
   public static byte[] buildingGroup;
   public static byte[] buildingFrame;
   public static byte[] buildingOrder;
   public static int[] buildingOrderTarget;
   public static byte[] buildingHealth;
   public static int[] buildingDeadline;
   public static int[] buildingOrderTime;
   public static int[] rallyX;
   public static int[] rallyY;
   public static int[] ownerCount;
   public static byte[] groupGoalMarker;
   public static byte[] groupState;
   public static int[] groupStateTime;
   public static int[] projectileTargetX;
   public static int[] projectileTargetY;
   public static int[] projectilePayloadA;
   public static int[] projectilePayloadB;
   public static int[] linkedUnit;
   public static int[] projectileStartTime;
   public static int[] projectileHeading;
   public static int moveStepX;
   public static int moveStepY;
   public static int lastEnemyTime;
   public static int lastPlayerTime;
   public static int messageSlot;
   public static String[] labels;
   public static int bestScore;
   public static int baseScreenX;
   public static int baseScreenY;
   public static int bossSlot;
   public static int bossTimer;
   public static int goalMarker;
   public static int bonusCell;
   public static boolean dialogReady;
   public static boolean dialogDirty = false;
   public static final int messagePos = 144 << 12;
   public static int halfSpriteSize = -1;
   public static Image mapImage = null;
   public static Graphics mapGraphics = null;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int mapOriginY;
   public static int mapOriginX;
   public static boolean nearBottom;
   public static int screenSlotX;
   public static int screenSlotY;
   public static int cursorGridX;
   public static int cursorGridY;
   public static int gridWidth;
   public static int gridHeight;
   public static byte[] mapCells = new byte[289];
   public static byte[] litFlags = new byte[289];
   public static int[] markerX;
   public static int[] markerY;
   public static int hitCount;
   public static int angleVelocity;
   public static boolean demoMode;
   private static String pendingText;
   public static boolean animating;
   public static boolean queueActive;
   private static int[] queuedTextIds;
   public static int[] queuedColorIds;
   public static int queuePos;
   public static int queueLength;
   public static int backgroundColor;
   public static int fadeFromColor;
   public static StringBuffer textBuffer = new StringBuffer(1000);
   public static int scoreBeforeBonus;
   public static int levelScore;
   public static int[] bestScores;
   public static boolean newBestScore;
   public static final int strikeRadius = 34 << 12;
   public static int fireCooldown;
   public static int fireDelay;
   public static int weaponType;
   public static int weaponLevel;
   public static int livesLeft;
   public static int livesLost;
   public static boolean invulnerable;
   public static boolean baseDying;
   public static int deathTime;
   public static int comboCount;
   public static int lastCombo;
   public static int lastKillTime;
   public static int strikeTarget;
   public static int strikeDelay;
   public static int strikeFilter;
   public static int rallyPointSlot;
   public static int collectedCount;
   public static boolean bonusPhase;
   public static int sharedHealth;
   public static final int sinePhase = valueBetween(528, 612) << 12;
   public static int introX;
   public static int introY;
   public static int pointerX;
   public static int pointerY;
   public static boolean active;
   public static int heldMarker;
   public static int pendingMarker;
   public static int queuedMarker;
   public static int baseAngle;
   public static int spinSpeed;
   public static int selectedUnitSlot;
   public static int undoCount;
   public static boolean levelWon;
   public static boolean levelFailed;
   public static boolean allClearedSeen;
   public static int difficulty2;
   public static String defaultMenuText;
   public static int deaths;
   public static int attempts;
   public static int successes;
   public static int combo;
   public static Clock playerClock = new Clock(getTimer());
   public static Clock enemyClock = new Clock(getTimer());
   public static int frameCount2 = 0;
   public static boolean[] cleared;
   public static boolean[] perfectLevels;
   public static boolean moved;
   public static int phase;
   public static byte[] saveBuffer;
   public static int accentColor;
   public static int secondaryColor;
   public static int fromAccent;
   public static int toAccent;
   public static int fromSecondary;
   public static int toSecondary;
   public static int[] randomDelays;
   public static int introTime;
   private static int scrollPosition;
   public static int lastLevel;
   public static String gameLinkName;
   public static String gameLinkUrl;
   public static boolean gameLinkEnabled;
   public static boolean linkNeedsExit;
   public static int pendingFlags;
   public static int loadMode;
   public static boolean liveNeedsExit;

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
      return (count = transformStackSize) < 6 ? packRect(0, 0, 176, 204) : packRect(transformStack[count - 6], transformStack[count - 5], transformStack[count - 2], transformStack[count - 1]);
   }

   public static final void applyPackedRect(long packed, int x, int y) {
      int lo = (int)packed & 0xffff;
      int hi = (int)(packed >> 16) & 0xffff;
      // Packed left and top are absolute. Subtracting the running offsets makes the push relative
      // to the current transform. Keeping dx and dy adds them back to the running totals, so a
      // nested push can pack and reapply absolute rects.
      int dy = ((int)(packed >> 32) & 0xffff) - originY;
      int dx;
      pushTransform((dx = ((int)(packed >> 48) & 0xffff) - originX) + x, dy + y, hi, lo, dx, dy);
   }

   public static final void popTransform() {
      transformStackSize -= 2;
      // After skipping the popped width and height, entries come off in reverse push order.
      int dy = transformStack[--transformStackSize];
      int dx = transformStack[--transformStackSize];
      int yValue = transformStack[--transformStackSize];
      int xValue = transformStack[--transformStackSize];
      // These read the width and height on top of the frame below, or the base pair when only one
      // push was active, and restore them.
      int heightValue = viewHeight = transformStack[transformStackSize - 1];
      int widthValue = viewWidth = transformStack[transformStackSize - 2];
      graphics.translate(-xValue, -yValue);
      setClipRegion(graphics, 0, 0, widthValue, heightValue);
      originX -= dx;
      originY -= dy;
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
            offsetX += viewWidth;
         } else if ((flags & 1) != 0) {
            offsetX += viewWidth >> 1;
         }

         if ((flags & 32) != 0) {
            offsetY += viewHeight;
         } else if ((flags & 2) != 0) {
            offsetY += viewHeight >> 1;
         } else if ((flags & 64) != 0) {
            offsetY += AppTHQdahc.baseline(fontId);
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
      return (int)(packed >> 16) & 0xffff;
   }

   public static final int unpackFirst(long packed) {
      return (int)packed & 0xffff;
   }

   public static void beginFrame(Graphics graphics) {
      AppTHQdahc.graphics = graphics;
      transformStackSize = 0;
      originX = 0;
      originY = 0;
      // The base pair records the full screen size, which popTransform restores when the last push
      // is removed.
      transformStack[transformStackSize++] = viewWidth = 176;
      transformStack[transformStackSize++] = viewHeight = 204;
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
      transformStack[transformStackSize++] = x;
      transformStack[transformStackSize++] = y;
      transformStack[transformStackSize++] = dx;
      transformStack[transformStackSize++] = dy;
      transformStack[transformStackSize++] = width;
      viewWidth = width;
      transformStack[transformStackSize++] = height;
      viewHeight = height;
      graphics.translate(x, y);
      clipRect(graphics, 0, 0, width, height);
      originX += dx;
      originY += dy;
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
         int remembered = activeSoundIndex;
         clearPendingKey();
         releasePlayer(key, obj);
         activeSoundIndex = key != -1 ? key : remembered;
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

    public final void playerUpdate(final Player p, final String event, final Object eventData) {
        if (PlayerListener.DEVICE_AVAILABLE.equals(event)) {
            resumePending();
        } else if (PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
            // Wait a bit and try again
            try {
                // Sleeps on the listener's thread for two seconds before retrying.
                Thread.sleep(2000L);
            } catch (final Exception ignored) {
            }

            resumePending();
        }
    }

    /**
     * Returns null when the data or the player cannot be made; the stream is closed right after
     * createPlayer.
     */
    private final Player createMidiPlayer(final int soundId) {
        Player player = null;

        try {
            final byte data[] = (byte[]) getSlotObject(soundId);
            final ByteArrayInputStream stream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(stream, "audio/midi");
            player.addPlayerListener(this);
            stream.close();
            setLoopMode(player, hasOneShotFlag(soundId));
            player.setMediaTime(0L);
        } catch (final Exception ignored) {
        }

        return player;
    }

    private static void setLoopMode(final Player player, final boolean loop) {
        // -1 loops without end; 1 plays once.
        player.setLoopCount(loop ? -1 : 1);
    }

    public static final String getText(int id) {
        // Negative ids give null, which the self-check skips.
        if (id < 0) {
            return null;
        }
        return langStrings[id];
    }

    public static final String getLabel2(final int offset) {
        return langStrings[14 + offset];
    }

    public static final int countPendingTexts() {
        int unloadedCount = 0;

        for (int n = 0; n < 226; ++n) {
            // Texts outside the mask are dropped. Needed texts still missing are counted, except
            // those with offset 0.
            if ((tableLookup(5, n, 0) & AppTHQdahc.flagMask) != 0) {
                if ((langStrings[n] == null) && (langOffsets[n] != 0)) {
                    ++unloadedCount;
                }
            } else {
                langStrings[n] = null;
            }
        }

        return unloadedCount;
    }

    public static final void openResources() {
        if (input == null) {
            // The resource name is the locale code behind a slash. dataOffset starts at -1 so the
            // first advance can land on entry 0.
            input = new DataInputStream(midlet.getClass().getResourceAsStream('/' + getLocaleCode()));
            cursorIndex = 0;
            dataOffset = -1;
            advanceTextIndex();
        }
    }

    public static final boolean readNextText() {
        boolean textLoaded = false;

        while ((dataOffset < 226) && (!textLoaded)) {
            // Offsets are absolute and the stream only moves forward, so needed entries must have
            // ascending offsets. Each entry is a 2-byte length and then that many bytes. The load
            // and skip paths both end at offset + 2 + length, so the length must cover all that
            // readUTF consumes, including its own 2-byte prefix. At most one text is read per
            // call.
            try {
                // skip to current text
                input.skipBytes(langOffsets[dataOffset] - cursorIndex);

                // read text size
                final int textLength = input.readUnsignedShort();

                if (langStrings[dataOffset] == null) {
                    // load text
                    langStrings[dataOffset] = input.readUTF();
                    ++progressCounts[1];
                    textLoaded = true;
                } else {
                    // skip current text
                    input.skipBytes(textLength);
                }

                // update cursor index
                cursorIndex = langOffsets[dataOffset] + 2 + textLength;

                // advance text index
                advanceTextIndex();
            } catch (final Exception ignored) {
                // A missing resource or an offset past its end ends the load.
                dataOffset = 226;
            }
        }

        // Reached once every needed entry is read; clearing input makes the next openResources
        // reopen from the start.
        if (dataOffset == 226) {
            try {
                input.close();
            } catch (final Exception ignored) {
            }

            input = null;

            return true;
        }

        return false;
    }

    public static final void runSelfCheck() {
        // A second call while a summary is shown only clears it, so the check acts as a toggle.
        if (resultSummary != null) {
            resultSummary = null;
            markDirty(true);
            return;
        }

        final int savedMask = AppTHQdahc.flagMask;
        // -1 sets every category bit, so every text with an offset loads before checking.
        AppTHQdahc.flagMask = -1;

        // load all texts
        countPendingTexts();
        openResources();

        while (!readNextText()) {
        }

        final StringBuffer stringBuffer = new StringBuffer();

        try {
            // open checker res
            final DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/$check"));

            // Records run until a textId of -1. Each holds a width, a height, two font ids and a
            // mode byte: 1 wrapped, 2 single line, others a plain size check.
            for (short textId = stream.readShort(); textId != -1; textId = stream.readShort()) {
                // read check params
                final int maxWidth = stream.readUnsignedShort();
                final int maxHeight = stream.readUnsignedShort();
                final int primaryFont = stream.readUnsignedByte();
                final int secondaryFont = stream.readUnsignedByte();
                final byte mode = stream.readByte();
                final boolean wrapped = mode == 1;

                // get text
                final String text = getText(textId);

                if (text != null) {
                    // evaluate check result
                    final int result = evaluateEntry(text, maxWidth, maxHeight, secondaryFont, primaryFont, wrapped, mode == 2);

                    // Failures are listed as "id:result" joined by ", ", e.g. "12:1, 40:3". An
                    // empty string means every text passed.
                    if (result != 0) {
                        if (stringBuffer.length() != 0) {
                            stringBuffer.append(", ");
                        }

                        stringBuffer.append(textId);
                        stringBuffer.append(':');
                        stringBuffer.append(result);
                    }
                }
            }

            // close checker res
            stream.close();
            System.gc();

            try {
                Thread.sleep(50L);
            } catch (final Exception ignored) {
            }
        } catch (final Exception e) {
            // A missing or cut check resource, or a text id out of range, fails the check.
            stringBuffer.append(stringBuffer.length() != 0 ? ", " : "").append(e);
        }

        // Restoring the mask and reloading drops texts outside it and fetches those it needs.
        AppTHQdahc.flagMask = savedMask;

        // restore texts for the saved mask
        countPendingTexts();
        openResources();

        while (!readNextText()) {
        }

        resultSummary = stringBuffer.toString();
    }

    public static final void drawSummary(final Graphics g, final int width, final int height) {
        // Null draws nothing. An empty summary paints the top half green; failures paint the whole
        // area red with the list in white.
        if (resultSummary != null) {
            if (resultSummary.length() > 0) {
                g.setColor(0xFF0000);
                fillRectangle(g, 0, 0, width, height);

                g.setColor(0xFFFFFF);

                final int length = resultSummary.length();
                final Font font = g.getFont();
                int pos = 0;
                int line = 0;
                final int lineHeight = font.getHeight();

                while (pos < length) {
                    // measure text line
                    final int count = measureLine(font, width, resultSummary, pos);
                    g.drawSubstring(resultSummary, pos, count, 0, line * lineHeight, 0);
                    pos += count;
                    ++line;
                }
            } else {
                g.setColor(0x00FF00);
                fillRectangle(g, 0, 0, width, height >> 1);
            }
        }
    }

    /**
     * Returns how many chars from start fit one line, breaking after a space and keeping it. The
     * result is at least 1 whenever start < length, so the drawing loop ends. With no space the
     * whole rest is returned.
     */
    private static int measureLine(final Font font, final int maxWidth, final String text, final int start) {
        final int length = text.length();
        int result = length - start;
        int space = text.indexOf(' ', start);

        if (space >= 0) {
            do {
                if (font.substringWidth(text, start, space - start) < maxWidth) {
                    // continue
                    result = space - start + 1;

                    space = text.indexOf(' ', space + 1);

                    if (space < 0) {
                        space = length;

                        if (font.substringWidth(text, start, space - start) < maxWidth) {
                            // exit
                            return length - start;
                        }
                    }
                } else {
                    return result;
                }
            } while (space < length);
        }

        return result;
    }

    private static void advanceTextIndex() {
        ++dataOffset;

        // Skips entries whose table 5 category is not in flagMask and entries with offset 0, which
        // hold no text. Stops at 226.
        while ((dataOffset < 226) && (((tableLookup(5, dataOffset, 0) & flagMask) == 0) ||
                (langOffsets[dataOffset] == 0))) {
            ++dataOffset;
        }
    }

    private static final int evaluateEntry(final String text, final int maxWidth, final int maxHeight, final int secondaryFont, final int primaryFont, final boolean wrapped, final boolean singleLine) {
        // Glyph checks come first and return RESULT_MID before any size check.
        final boolean primaryIsSpecial = fontType(primaryFont) == 1;

        if (primaryIsSpecial && hasMissingGlyph(text, primaryFont)) {
            return RESULT_MID;
        }

        final boolean secondaryIsSpecial = fontType(secondaryFont) == 1;
        int wrappedHeight = 0;

        if (secondaryIsSpecial && hasMissingGlyph(text, secondaryFont)) {
            return RESULT_MID;
        }

        final int fontHeight = fontHeight(primaryFont);

        if (wrapped) {
            if (matchesPattern(text, maxWidth, secondaryFont, primaryFont)) {
                wrappedHeight = layoutLines(maxWidth, maxHeight, text, secondaryFont, primaryFont);

                if (wrappedHeight > maxHeight) {
                    return RESULT_LOW;
                }
            } else {
                return RESULT_HIGH;
            }
        } else if (singleLine) {
            if (matchesPattern(text, maxWidth, secondaryFont, primaryFont)) {
                if (fontHeight <= maxHeight) {
                } else {
                    return RESULT_LOW;
                }
            } else {
                return RESULT_HIGH;
            }
        } else {
            int textHeight = fontType(primaryFont) == 1 ? bitmapTextTop(primaryFont) : fontHeight;
            int textWidth = textWidth(primaryFont, text);

            // A limit of 0 or less turns off the check for that dimension.
            if (((textWidth > maxWidth) && (maxWidth > 0)) || ((textHeight > maxHeight) && (maxHeight > 0))) {
                return RESULT_LOW;
            }
        }

        return 0;
    }

    /**
     * True when the text can be cut into pieces measured against maxWidth, each piece but the last
     * ending in ' ', '-', '_' or '|'. The font is chosen per piece, starting from -1.
     */
    private static final boolean matchesPattern(final String text, final int maxWidth, final int secondaryFont, final int primaryFont) {
        final int length = text.length();

        int pos = 0;
        int font = -1;

        int segment;
        char separator;

        do {
            if (pos >= length) {
                break;
            }

            font = selectLineFont(font, text, pos, secondaryFont, primaryFont);
            segment = measureLineBreak(font, maxWidth, text, pos);

            if (segment != 0) {
                pos += segment;
            } else {
                break;
            }

            if (pos < length) {
                separator = text.charAt(pos - 1);

                if ((separator == ' ') || (separator == '-') || (separator == '_') || (separator == '|')) {
                    // continue
                } else {
                    return false;
                }
            }
        } while (true);

        return true;
    }

    public static final String decodeUnicodeEscapes(final String text) {
        final StringBuffer result = new StringBuffer();

        if (text != null) {
            int escapeIndex = text.indexOf("\\u");
            int lastEscape = -2;

            for (final int length = text.length(); (escapeIndex < length) && (escapeIndex >= 0); escapeIndex = text.indexOf("\\u", escapeIndex + 1)) {
                if (escapeIndex > 0) {
                    int start = 0;

                    if (lastEscape >= 0) {
                        start = lastEscape + 6;
                    }

                    result.append(text.substring(start, escapeIndex));
                }

                result.append(parseHexChar(text.substring(escapeIndex + 2, escapeIndex + 6)));
                lastEscape = escapeIndex;
            }

            // append last chars
            if (lastEscape >= 0) {
                result.append(text.substring(lastEscape + 6));
            } else if (lastEscape == -2) {
                result.append(text);
            }
        }

        return result.toString();
    }

    public static final String parseHexChar(final String hex) {
        final String trimmed = hex.trim();
        final int radix = 16;
        // Parsed as a signed short, so digits above 7FFF throw NumberFormatException.
        final short code = Short.parseShort(trimmed, radix);
        final char character = (char) code;
        String result = String.valueOf(character);

        return result;
    }

    public static final int normalizeAngle(int angle) {
        if (angle < 0) {
            // Not an else-if: -360 becomes 360 here and the next step brings it to 0. The result
            // is always 0..359, e.g. -30 gives 330.
            angle = 360 + (angle % 360);
        }

        if (angle >= 360) {
            angle = angle % 360;
        }

        return angle;
    }

    public static final int signum(final int n) {
        if (n == 0) {
            return 0;
        }

        return n < 0 ? -1 : 1;
    }

    public static final int max(final int first, final int second) {
        if (first > second) {
            return first;
        }

        return second;
    }

    public static final int min(final int first, final int second) {
        if (first < second) {
            return first;
        }

        return second;
    }

    /**
     * Floor of the square root by bit-pair trial; the first bit, 1 << 28, covers every positive
     * int. isqrt(10) is 3, and negative input gives 0.
     */
    public static final int isqrt(int value) {
        int root;
        int bit;
        int trial;

        root = 0;
        bit = 1 << 28;

        while (bit != 0) {
            trial = root + bit;
            root = root >> 1;

            if (trial <= value) {
                value -= trial;
                root += bit;
            }

            bit = bit >> 2;
        }

        return root;
    }

    public static final int sinScaled(final int angle, final int scale) {
        int degrees = angle % 360;

        long value = 0L;

        if (degrees < 0) {
            degrees = 360 + degrees;
        }

        // Mirrors the 0..90 table into the other quadrants; degrees is 0..359 here, so the default
        // never runs.
        switch (degrees / 90) {
        case 0:
            value = quarterSineTable[degrees];
            break;
        case 1:
            value = quarterSineTable[180 - degrees];
            break;
        case 2:
            value = -quarterSineTable[degrees - 180];
            break;
        case 3:
            value = -quarterSineTable[360 - degrees];
            break;
        default:
            break;
        }

        // Table entries use 1 << 16 as 1.0, and the long product keeps value * scale from
        // overflowing. If the entry for 30 is 32768, sinScaled(30, 100) gives 50.
        return (int) (value * scale >> 16);
    }

    public static final int randomBelow(final int limit) {
        // limit must be positive; zero throws ArithmeticException.
        int randomValue = Clock.nextInt();

        if (randomValue < 0) {
            randomValue = -randomValue;
        }

        return randomValue % limit;
    }

    public static final void replacePlaceholder(final StringBuffer text, final int index, final String value) {
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '{') {
                int number = 0;
                // The brace must fall within three chars of '{', so "{7}" and "{42}" match but
                // three-digit indexes do not. "{}" matches index 0.
                int end = pos + 1;

                // up to three digits followed by a closing brace
                while ((end < pos + 4) && (end < text.length())) {
                    final int digit = text.charAt(end) - '0';

                    if ((digit >= 0) && (digit < 10)) {
                        number = number * 10 + digit;
                        end++;
                        continue;
                    }

                    if ((digit == '}' - '0') && (number == index)) {
                        end++;
                        text.delete(pos, end);
                        text.insert(pos, value);
                        // Steps past the inserted value so it is not scanned again; every matching
                        // placeholder is replaced.
                        pos += value.length() - 1;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Returns the field at index, e.g. ("ab,cd,ef", 1, ',') gives "cd"; null when the text runs
     * out first.
     */
    public static final String nthToken(final String text, int index, final char separator) {
        int end;
        final int length = text.length();

        int start = 0;

        do {
            if (start >= length) {
                break;
            }

            end = text.indexOf(separator, start);

            if (end == -1) {
                end = length;
            }

            if (index == 0) {
                return text.substring(start, end);
            }

            --index;
            start = end + 1;
        } while (true);

        return null;
    }

    public static final int bitCount(final int value) {
        int count = 0;
        int bit = 1;

        // Runs 32 times, until the bit shifts out of the int.
        do {
            if (bit == 0) {
                break;
            }

            final int masked = value & bit;

            if (masked != 0) {
                count++;
            }

            bit = bit << 1;
        } while (true);

        return count;
    }

    /**
     * 8 for dx < 0, 2 for dx > 0, 1 for dy < 0, 4 for dy > 0. A zero axis sets neither bit, and
     * (-3, 5) gives 12.
     */
    public static final int quadrantBits(final int dx, final int dy) {
        int bits = 0;

        if (dx < 0) {
            bits = 8;
        } else if (dx > 0) {
            bits = 2;
        }

        if (dy < 0) {
            bits |= 1;
        } else if (dy > 0) {
            bits |= 4;
        }

        return bits;
    }

    public static final int dominantAxisBits(final int dx, final int dy) {
        final int bits = quadrantBits(dx, dy);

        int absX = 0;

        if (dx < 0) {
            absX = -dx;
        } else {
            absX = dx;
        }

        int absY = 0;

        if (dy < 0) {
            absY = -dy;
        } else {
            absY = dy;
        }

        int result = 0;

        // 10 keeps the x bits (8|2) and 5 the y bits (1|4); ties keep x. (-3, 5) gives 4.
        if (absX >= absY) {
            result = bits & 10;
        } else {
            result = bits & 5;
        }

        return result;
    }

    public static final int angleOf(final long vector) {
        // The long packs two ints. The high word is measured at 0 and 180 degrees, the low word at
        // 90 and 270. A zero vector gives 270.
        final int high = (int) (vector >> 32);
        final int low = (int) vector;

        int angle = 0;

        if (high == 0) {
            if (low > 0) {
                angle = 90;
            } else {
                angle = 270;
            }
        } else if (low == 0) {
            if (high > 0) {
                angle = 0;
            } else {
                angle = 180;
            }
        } else {
            final int shift = 12;
            int absHigh = 0;
            int absLow = 0;

            if (high < 0) {
                absHigh = -high;
            } else {
                absHigh = high;
            }

            if (low < 0) {
                absLow = -low;
            } else {
                absLow = low;
            }

            if (high > 0) {
                if (low > 0) {
                    if (absHigh > absLow) {
                        // This is the smaller magnitude over the larger in 12-bit fixed point, so
                        // the argument is 0..4096. The long shift avoids overflow for magnitudes
                        // above 2^19.
                        angle = atanDegrees((int) (((long) absLow << shift) / absHigh));
                    } else {
                        angle = 90 - atanDegrees((int) (((long) absHigh << shift) / absLow));
                    }
                } else if (absHigh > absLow) {
                    angle = 360 - atanDegrees((int) (((long) absLow << shift) / absHigh));
                } else {
                    angle = 270 + atanDegrees((int) (((long) absHigh << shift) / absLow));
                }
            } else if (low > 0) {
                if (absHigh > absLow) {
                    angle = 180 - atanDegrees((int) (((long) absLow << shift) / absHigh));
                } else {
                    angle = 90 + atanDegrees((int) (((long) absHigh << shift) / absLow));
                }
            } else if (absHigh > absLow) {
                angle = 180 + atanDegrees((int) (((long) absLow << shift) / absHigh));
            } else {
                angle = 270 - atanDegrees((int) (((long) absHigh << shift) / absLow));
            }
        }

        return angle;
    }

    public static final boolean loadAssets(final int mask) {
        final int rangeStart = -1;
        final int rangeEnd = -1;
        final boolean keepLoading = true;
        final boolean collectGarbage = false;

        // Ranges of -1 match no sprite id, so only the category mask decides which sprites are
        // needed.
        return updateState(mask, rangeStart, rangeEnd, keepLoading, collectGarbage);
    }

    public static final int getFlagMask() {
        return flagMask;
    }

    public static final void markDirty() {
        forceReload = true;
    }

    public static final int readResourceBytes(final String path) {
        int bytesRead = 0;

        try {
            final DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            // A single read, so the count can be less than the resource size, or -1 at its end; 0
            // means the open or read failed.
            bytesRead = stream.read(buffer);
            stream.close();
        } catch (final Exception ignored) {
        }

        return bytesRead;
    }

    /**
     * Each record is an unsigned-short length and then its data, and a length of 0 ends the list.
     * The chosen record goes into buffer and its length is returned, or 0 past the end. skipHeader
     * drops 3 bytes first.
     */
    public static final int readRecordBytes(final String path, final int recordIndex, final boolean skipHeader) {
        DataInputStream stream = null;
        int recordLength = 0;

        try {
            stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));

            if (skipHeader) {
                stream.skipBytes(3);
            }

            int length = stream.readUnsignedShort();
            recordLength = length;

            for (int index = 0; length > 0; index++) {
                if (index == recordIndex) {
                    stream.readFully(buffer, 0, length);

                    break;
                } else {
                    stream.skipBytes(length);
                    length = stream.readUnsignedShort();
                    recordLength = length;
                }
            }

            stream.close();
        } catch (final Exception ignored) {
        }

        return recordLength;
    }

    /**
     * Returns len so callers can add up offsets.
     */
    public static final int readFully(final DataInputStream is, byte[] dst, int off, int len) throws Exception {
        is.readFully(dst, off, len);

        return len;
    }

    /**
     * The first call records the time and pending flags. Later calls do one of three things. They
     * rebuild what is needed when the mask, the range or forceReload changed. They return true
     * once everything is loaded and at least a second has passed. Otherwise they load for up to
     * frameBudget ms. progressCounts[0] holds total steps and [1] finished ones.
     */
    private static final boolean updateState(final int mask, final int rangeStart, final int rangeEnd, final boolean keepLoading, final boolean collectGarbage) {
        if (isLoadingBlocked()) {
            // Blocked loading shows as 0 of 1.
            progressCounts[0] = 1;
            progressCounts[1] = 0;
            return false;
        }

        final long now = Clock.now();

        if (initialized) {
            if ((forceReload) || (mask != flagMask) || (rangeStart != imageCount) ||
                            (rangeEnd != frameCount)) {
                forceReload = false;
                flagMask = mask;
                imageCount = rangeStart;
                frameCount = rangeEnd;

                // Counts reset only when no flag work is pending; otherwise they keep the flag
                // count from the first call.
                if (mediaReady) {
                    progressCounts[0] = 0;
                    progressCounts[1] = 0;
                }

                int pendingImages = 0;

                int index = 0;

                for (index = 0; index < outfitCount; index++) {
                    frameNeeded[index] = 0;
                }

                // Check sprites
                for (index = 0; index < 59; index++) {
                    if (!isSpriteVisible(index)) {
                        continue;
                    }

                    int frame = 0;

                    // Check frames
                    for (int frames = getSubFrameCount(index); frame < frames; frame++) {
                        final int frameIndex = getSubFrameIndex(index, frame);

                        frameNeeded[frameIndex] = 1;
                    }
                }

                // Unload unneeded frames
                for (index = 0; index < outfitCount; index++) {
                    if (frameNeeded[index] == 0) {
                        images[index] = null;
                    } else if (images[index] == null) {
                        ++pendingImages;
                    }
                }

                // The image pass starts again from frame 0, and the shared stream is reopened
                // from its start.
                dataOffset = 0;

                try {
                    input.close();
                } catch (final Exception ignored) {
                }

                input = null;

                imagesLoaded = (pendingImages == 0);

                // Starts at 1, not 0, to count the closing audio step, which adds one more to
                // progressCounts[1] after all ten slots are passed. It also keeps audioLoaded
                // false here, so that closing step always runs and re-links shared slots.
                int pendingSounds = 1;

                for (index = 0; index < 10; index++) {
                    // Load needed slots
                    if (isSlotActive(index)) {
                        // Load from other slot
                        for (int other = index + 1; other < 10; ++other) {
                            // A needed slot takes data already held by a higher slot linked to it,
                            // saving a read.
                            if ((audioParents[other] == index) && (slotObjects[other] != null)) {
                                slotObjects[index] = slotObjects[other];
                                break;
                            }
                        }

                        if (slotObjects[index] == null) {
                            ++pendingSounds;
                        }
                    }
                    // Unload unneeded slots
                    else {
                        // A dropped slot also drops every slot linked to it.
                        clearSlotObject(index);

                        for (int other = index + 1; other < 10; ++other) {
                            if (audioParents[other] == index) {
                                clearSlotObject(other);
                            }
                        }
                    }
                }

                audioLoaded = (pendingSounds == 0);

                final int pendingTexts = countPendingTexts();

                textsLoaded = (pendingTexts == 0);
                progressCounts[0] += pendingImages + (pendingSounds) + pendingTexts;

                if (collectGarbage) {
                    System.gc();
                }

                // False after a rebuild, so any change costs at least one more call before true.
                return false;
            }
            // All resources loaded?
            else if (textsLoaded && imagesLoaded && audioLoaded && mediaReady) {
                // Wait at least a second after the first check
                if ((now - lastCheckTime) < 1000L) {
                    return false;
                }

                // Check again
                initialized = false;

                return true;
            }
            // Load next resource
            else {
                final int budget = frameBudget;

                while (loadNextChunk()) {
                    if (keepLoading && (((Clock.now()) - now) < budget)) {
                        // Restart cycle
                        continue;
                    }

                    break;
                }
            }

            return false;
        }

        // First call: collect pending flags
        lastCheckTime = now;

        final int state = loadMode;
        // Only the low 24 bits hold flags.
        int flags = state & 0x00FFFFFF;
        int pendingCount = 0;

        if (flags != 0) {
            pendingFlags |= flags;
            pendingCount += bitCount(flags);
        }

        if ((flags = getNoneValue()) != 0) {
            pendingFlags |= flags;
            pendingCount += bitCount(flags);
        }

        mediaReady = (pendingCount == 0);

        if (!mediaReady) {
            progressCounts[0] = pendingCount;
            progressCounts[1] = 0;
        }

        initialized = true;

        return false;
    }

    /**
     * Loads one unit per call, in the order images, audio, texts, flags. Returns true while it did
     * work and false once all is loaded.
     */
    private static boolean loadNextChunk() {
        try {
            if (!imagesLoaded) {
                // At most one image loads per call; the increment after loading leaves dataOffset
                // on the next frame.
                for (int loaded = 0; (dataOffset < outfitCount) && (loaded == 0); ++dataOffset) {
                    loaded = 0;

                    final int frameId = getFrameId(dataOffset);

                    // Changed frame?
                    if ((dataOffset != 0) && (frameId != getFrameId(dataOffset - 1))) {
                        pixelsLoaded = false;
                    }

                    final boolean reusable = isFrameReusable(frameId, dataOffset);

                    // Load needed frames
                    if ((frameNeeded[dataOffset] == 1) && (images[dataOffset] == null)) {
                        // Open new res if needed
                        if (!reusable) {
                            if (input != null) {
                                input.close();
                            }

                            input = new DataInputStream(midlet.getClass().getResourceAsStream("/images" + frameId));

                            // Each image resource starts with a 5-byte header.
                            input.skipBytes(5);
                        }

                        // Load image
                        images[dataOffset] = loadImage(reusable);
                        loaded = 1;
                    }
                }

                if (dataOffset == outfitCount) {
                    input.close();
                    input = null;

                    imagesLoaded = true;
                } else {
                    imagesLoaded = false;
                }

                return true;
            } else if (!audioLoaded) {
                if (input == null) {
                    input = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));

                    cursorIndex = 0;
                    dataOffset = 0;
                }

                // Audio uses the text file's layout: absolute offsets read forward, a 2-byte size,
                // then data. Offsets of needed slots must ascend, and one slot is handled per
                // call.
                if (dataOffset < 10) {
                    // Load needed slots
                    if (isSlotActive(dataOffset) && (slotObjects[dataOffset] == null)) {
                        // Skip to sound
                        input.skipBytes(audioOffsets[dataOffset] - cursorIndex);

                        // Get sound size
                        final int soundLength = input.readUnsignedShort();

                        // Read sound data
                        final Object sound = readByteArray(input, soundLength);

                        slotObjects[dataOffset] = sound;

                        // Update cursor
                        cursorIndex = audioOffsets[dataOffset] + 2 + soundLength;

                        ++progressCounts[1];
                    }

                    ++dataOffset;
                }

                if (dataOffset == 10) {
                    // Close res if needed
                    if (input != null) {
                        input.close();
                        input = null;
                    }

                    // Release unused slots and share data between linked slots
                    for (int slot = 10 - 1; slot >= 0; --slot) {
                        if ((tableLookup(7, slot, 0) & flagMask) == 0) {
                            if (audioParents[slot] == -1) {
                                clearSlotObject(slot);
                            }
                        }
                        // Load from other slot
                        else if (audioParents[slot] >= 0) {
                            slotObjects[slot] = slotObjects[audioParents[slot]];
                        }
                    }

                    // This is the extra step counted by pendingSounds starting at 1.
                    ++progressCounts[1];
                    audioLoaded = true;
                } else {
                    audioLoaded = false;
                }

                return true;
            } else if (!textsLoaded) {
                openResources();
                textsLoaded = readNextText();

                return true;
            } else if (!mediaReady) {
                final AppTHQdahc app = midlet;

                // Only the lowest pending flag is handled per call.
                for (int bitIndex = 0; bitIndex < 32; ++bitIndex) {
                    final int flag = 1 << bitIndex;

                    if (consumeFlag(flag)) {
                        app.runLoadTask(flag);

                        break;
                    }
                }

                mediaReady = (pendingFlags == 0);
                return true;
            }
        } catch (final Throwable t) {
            throw rethrowUnchecked(t);
        }

        return false;
    }

    public static final void drawSprite(final Graphics g, final int spriteId, final int x, final int y) {
        drawSpriteAt(g, spriteId, x, y, 0);
    }

    public static final void drawSpriteAt(final Graphics g, final int spriteId, final int x, final int y, final int frame) {
        drawSpriteFrame(g, spriteId, dataBlocks[spriteId], x, y, frame);
    }

    public static final void drawAnchoredSprite(final Graphics g, final int spriteId, final int x, final int y, final int width, final int height, final int frame) {
        int drawX = x;
        int drawY = y;
        // Anchor bits follow the Graphics constants. RIGHT (8) and HCENTER (1) move x into the
        // box; BOTTOM (32) and VCENTER (2) move y.
        byte anchorFlags = dataBlocks[spriteId][2];

        if ((anchorFlags & 8) > 0) {
            drawX = x + width;
        } else if ((anchorFlags & 1) > 0) {
            drawX = x + (width >> 1);
        }

        if ((anchorFlags & 32) > 0) {
            drawY = y + height;
        } else if ((anchorFlags & 2) > 0) {
            drawY = y + (height >> 1);
        }

        drawSpriteFrame(g, spriteId, dataBlocks[spriteId], drawX, drawY, frame);
    }

    public static final int getSpriteWidth(final int spriteId) {
        // Unsigned, so sizes run up to 255.
        return dataBlocks[spriteId][6] & 0xFF;
    }

    public static final int getSpriteHeight(final int spriteId) {
        return dataBlocks[spriteId][7] & 0xFF;
    }

    public static final Image getFrameImage(int frame, int subFrame) {
        final int index = getSubFrameIndex(frame, subFrame);

        return images[index];
    }

    public static final boolean isSpriteVisible(final int spriteId) {
        // A sprite is needed when its data exists and either its table 6 category is in flagMask
        // or its id lies in imageCount..frameCount.
        return (dataBlocks[spriteId] != null) &&
                        ((((tableLookup(6, spriteId, 0) & flagMask) != 0) ||
                                        ((imageCount <= spriteId) && (spriteId <= frameCount))));
    }

    /**
     * True when an earlier frame of the same resource run has an image loaded, walking back over
     * unloaded ones. False once the id changes or pixelsLoaded is false.
     */
    public static final boolean isFrameReusable(final int nextFrameId, final int startFrameIndex) {
        if ((pixelsLoaded) && (startFrameIndex > 0) &&
                        (nextFrameId == getFrameId(startFrameIndex - 1))) {
            if (images[startFrameIndex - 1] != null) {
                return true;
            } else {
                return isFrameReusable(nextFrameId, startFrameIndex - 1);
            }
        }

        return false;
    }

    public static final int getFrameId(int index) {
        final byte data[] = imageHeaders[index];

        // Big-endian id in bytes 3 and 4.
        return ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
    }

    public static final int getSubFrameCount(int spriteId) {
        final byte[] array = dataBlocks[spriteId];
        // Layout is a 10-byte header, then byte 9 entries of 4 bytes, then a big-endian sub-frame
        // count and 2-byte frame indexes. With byte 9 = 2 the count is at 18 and the first index
        // at 20.
        final int index = 10 + ((array[9] & 0xFF) << 2);

        return ((array[index] & 0xFF) << 8) | (array[index + 1] & 0xFF);
    }

    public static final int getSubFrameIndex(final int spriteId, final int subFrame) {
        final byte data[] = dataBlocks[spriteId];
        final int index = 10 + ((data[9] & 0xFF) << 2) + 2 + (subFrame << 1);

        return ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }

	public static final Image loadImage(boolean reusePixels) throws Exception {
		Object o = null;
		Image img = decodeImage(reusePixels);
		progressCounts[1]++;
		return img;
	}

	private static final Image decodeImage(boolean reusePixels) throws Exception {
		byte[] sprite = imageHeaders[dataOffset];
		// The palette index is big-endian in bytes 0 and 1.
		int paletteIndex = (sprite[0] & 0xFF) << 8 | sprite[1] & 0xFF;
		int colorMode = sprite[2] & 0xFF;
		// With reusePixels set, the dimensions and pixels of the last call made with reusePixels
		// false are reused.
		if (!reusePixels) {
			pixelWidth = input.readUnsignedShort();
			pixelHeight = input.readUnsignedShort();
			pixelBuffer = new byte[pixelWidth * pixelHeight];
			pixelsLoaded = true;
			readFully(input, pixelBuffer, 0, pixelWidth * pixelHeight);
		}
		byte[] palette = paletteData[paletteIndex];
		Image image = null;
		// Only sprites whose byte 5 is zero are built. Otherwise null is returned, yet loadImage
		// still counts the load.
		if ((sprite[5] & 0xFF) <= 0) {
			int pngLength = buildPng(buffer, pixelBuffer, pixelWidth, pixelHeight, palette, colorMode);
			image = loadImageBytes(buffer, pngLength);
		}
		return image;
	}

	private static final void drawSpriteFrame(Graphics graphics, int sprite, byte[] frame, int x, int y, int time) {
		int drawX = x + frame[4];
		int drawY = y + frame[5];
		int width = frame[6] & 0xFF;
		int height = frame[7] & 0xFF;
		byte anchor = frame[2];
		int stepCount = frame[9] & 0xFF;
		int special;
		if ((special = frame[8] & 0xFF) > 0) {
			drawPanel(special, graphics, drawX, drawY, width, height, time);
			return;
		}
		byte speed;
		int interval;
		// A set high bit scales the interval by 10, so 0x85 gives 50 time units per step.
		if (((speed = frame[3]) & 0x80) != 0) {
			interval = (speed & 0x7F) * 10;
		} else {
			interval = speed & 0x7F;
		}
		// Without steps, the time value itself is the frame index.
		int frameIndex = time;
		byte transform = 0;
		if (stepCount > 0) {
			// Each step is four bytes from offset 10: frame, transform, dx, dy. With time 120,
			// interval 50 and three steps, step 2 at offset 18 is used.
			int offset = 10 + (time / interval % stepCount << 2);
			transform = frame[1 + offset];
			drawX += frame[2 + offset];
			drawY += frame[3 + offset];
			frameIndex = frame[0 + offset];
		}
		boolean tiled = true;
		Image image = null;
		int extraX = 0;
		int extraY = 0;
		// Tiling applies only when at most five bytes follow the steps, and only when the image
		// fits the box neither as is nor turned. A zero width or height never tiles.
		if (frame.length <= 10 + (stepCount << 2) + 2 + 3) {
			int imageWidth = (image = getFrameImage(sprite, 0)).getWidth();
			int imageHeight = image.getHeight();
			if (width == 0 || height == 0 || imageWidth <= width && imageHeight <= height
					|| imageHeight <= width && imageWidth <= height) {
				tiled = false;
			}
		} else {
			tiled = false;
		}
		if (tiled) {
			// The anchor is resolved to a top-left position here from the Graphics bits RIGHT 8,
			// HCENTER 1, BOTTOM 0x20 and VCENTER 2.
			if ((anchor & 8) > 0) {
				drawX -= width;
			} else if ((anchor & 1) > 0) {
				drawX -= width >> 1;
			}
			if ((anchor & 0x20) > 0) {
				drawY -= height;
			} else if ((anchor & 2) > 0) {
				drawY -= height >> 1;
			}
			drawTiles(graphics, drawX, drawY, width, height, image, frameIndex, transform);
			return;
		}
		Image frameImage = getFrameImage(sprite, frameIndex);
		if (transform == 0) {
			graphics.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawImageRegion(graphics, frameImage, drawX, drawY, anchor, transform);
	}

	public static final Font defaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public static final int drawFontText(int fontIndex, String text, int x, int y, int anchor) {
		return drawTextAt(fontIndex, graphics, text, x, y, anchor);
	}

	public static final int drawTextRange(int fontIndex, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
		switch (extraBlocks[fontIndex][0]) {
		case 0:
			return drawSystemText(fontIndex, g, text, offset, length, x, y, anchor);
		case 1:
			return drawBitmapText(fontIndex, g, text, offset, length, x, y, anchor);
		default:
			// The font index, not the type byte, selects the renderer in dispatchText. Only
			// indices 3 and 4 draw there; any other index draws nothing and reports width 0.
			return midlet.dispatchText(fontIndex, g, text, offset, length, x, y, anchor);
		}
	}

	public static final int drawTextAt(int fontIndex, Graphics g, String s, int x, int y, int anchor) {
		return drawTextRange(fontIndex, g, s, 0, s.length(), x, y, anchor);
	}

	public static final int charWidth(int index, char character) {
		switch (extraBlocks[index][0]) {
		case 0:
			return systemCharWidth(index, character);
		case 1:
			return glyphAdvance(extraBlocks[index], character);
		default:
			// Byte 1 picks the fallback. 0 aliases the font in byte 2, and an alias cycle would
			// recurse without end. 1 uses a fixed width from byte 5.
			switch (extraBlocks[index][1]) {
			case 0:
				return charWidth(extraBlocks[index][2], character);
			case 1:
				return extraBlocks[index][5];
			default:
				return customCharWidth(index);
			}
		}
	}

	public static final int charSpacing(int index, char character) {
		switch (extraBlocks[index][0]) {
		case 0:
			return 0;
		case 1:
			return glyphSpacing(extraBlocks[index], character);
		default:
			switch (extraBlocks[index][1]) {
			case 0:
				return charSpacing(extraBlocks[index][2], character);
			default:
				return 0;
			}
		}
	}

	public static final int textWidth(int index, Object object) {
		if (object instanceof String) {
			return textRangeWidth(index, object, 0, ((String) object).length());
		}
		return textRangeWidth(index, object, 0, ((char[]) object).length);
	}

	public static final int textRangeWidth(int index, Object object, int offset, int length) {
		switch (extraBlocks[index][0]) {
		case 0: {
			if (length == 0) {
				return 0;
			}
			byte spacing = extraBlocks[index][5];
			int width;
			if (object instanceof String) {
				width = fonts[index].substringWidth((String) object, offset, length);
			} else {
				width = fonts[index].charsWidth((char[]) object, offset, length);
			}
			return width + spacing * (length - 1);
		}
		case 1:
			return bitmapTextWidth(index, object, offset, length);
		default:
			switch (extraBlocks[index][1]) {
			case 0:
				return textRangeWidth(extraBlocks[index][2], object, offset, length);
			case 1:
				return fixedTextWidth(index, length);
			default:
				return customTextWidth(index);
			}
		}
	}

	public static final int baseline(int fontIndex) {
		switch (extraBlocks[fontIndex][0]) {
		case 0:
			return fonts[fontIndex].getBaselinePosition() + extraBlocks[fontIndex][6];
		case 1:
			return bitmapBaseline(fontIndex);
		default:
			switch (extraBlocks[fontIndex][1]) {
			case 0:
				return baseline(extraBlocks[fontIndex][2]);
			default:
				return extraBlocks[fontIndex][4];
			}
		}
	}

	public static final int fontHeight(int fontIndex) {
		switch (extraBlocks[fontIndex][0]) {
		case 0:
			return fonts[fontIndex].getHeight();
		case 1:
			return bitmapFontHeight(fontIndex);
		default:
			switch (extraBlocks[fontIndex][1]) {
			case 0:
				return fontHeight(extraBlocks[fontIndex][2]);
			default:
				return extraBlocks[fontIndex][3];
			}
		}
	}

	public static final boolean hasMissingGlyph(String str, int fontIndex) {
		int length = str.length();
		for (int l = 0; l < length; l++) {
			char c;
			// Brace, bar and underscore are markup and never count as missing. Characters outside
			// the glyph range give -1 and are not missing either.
			if ((c = str.charAt(l)) != '{' && c != '}' && c != '|' && c != '_' && glyphIndex(fontIndex, c) == -2) {
				return true;
			}
		}
		return false;
	}

	public static final int fontType(int fontIndex) {
		return extraBlocks[fontIndex][0];
	}

	private static final int drawSystemText(int fontIndex, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte[] fontInfo = extraBlocks[fontIndex];
		// Bytes 2 to 4 hold the red, green and blue color.
		g.setColor((fontInfo[2] & 0xFF) << 16 | (fontInfo[3] & 0xFF) << 8 | fontInfo[4] & 0xFF);
		Font font = fonts[fontIndex];
		g.setFont(font);
		if ((anchor & 2) != 0) {
			// vertical centering is done by hand around the top edge
			anchor = (anchor ^ 2) | 0x10;
			y -= fontHeight(fontIndex) >> 1;
		}
		int drawY = y + fontInfo[6];
		boolean bStr = text instanceof String;
		byte spacing;
		// With extra spacing, characters are drawn one at a time and the trailing spacing is left
		// out of the result. Three 6-pixel characters with spacing 2 return 22.
		if ((spacing = fontInfo[5]) != 0) {
			int startX = x;
			for (; length > 0; length--) {
				char c = bStr ? ((String) text).charAt(offset) : ((char[]) text)[offset];
				g.drawChar(c, x, drawY, anchor);
				x += font.charWidth(c) + spacing;
				offset++;
			}
			return x - startX - spacing;
		}
		if (bStr) {
			String s = (String) text;
			g.drawSubstring(s, offset, length, x, drawY, anchor);
			return font.substringWidth(s, offset, length);
		}
		char[] chars = (char[]) text;
		g.drawChars(chars, offset, length, x, drawY, anchor);
		return font.charsWidth(chars, offset, length);
	}

	private static final int systemCharWidth(int fontIndex, char character) {
		return fonts[fontIndex].charWidth(character);
	}

	private static final int drawBitmapText(int index, Graphics g, Object object, int offset, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte[] fontInfo = extraBlocks[index];
		boolean bStr = object instanceof String;
		int drawY = y + fontInfo[3];
		byte glyphSprite = fontInfo[7];
		byte overlaySprite = fontInfo[9];
		boolean hasOverlay = fontInfo[8] != 0;
		int fontHeight = bitmapFontHeight(index);
		int imgWidth = getSpriteWidth(glyphSprite);
		byte spacingV = fontInfo[6];
		if ((anchor & 8) > 0) {
			x -= bitmapTextWidth(index, object, offset, length);
		} else if ((anchor & 1) > 0) {
			x -= bitmapTextWidth(index, object, offset, length) >> 1;
		}
		if ((anchor & 0x20) > 0) {
			drawY -= fontHeight;
		} else if ((anchor & 2) > 0) {
			drawY -= fontHeight >> 1;
		} else if ((anchor & 0x40) > 0) {
			// BASELINE moves the top up by the height minus byte 4.
			drawY -= fontHeight - fontInfo[4];
		}
		int startX = x;
		int spacing = 0;
		for (int i = offset; i < offset + length; i++) {
			// The spacing added here belongs to the previous character. Only a trailing character
			// without a glyph also gets its own spacing added after it.
			int tx = x + spacing;
			char tChar = bStr ? ((String) object).charAt(i) : ((char[]) object)[i];
			int glyph = glyphIndex(index, tChar);
			spacing = glyphSpacing(fontInfo, tChar);
			// -2 marks a character the font lacks and draws a red box one glyph wide. -1 draws
			// nothing, with advance 0 and spacing taken from byte 2.
			if (glyph == -2) {
				g.setColor(0xff0000);
				fillRectangle(g, tx, drawY, imgWidth, fontHeight);
			} else if (glyph != -1) {
				drawSpriteAt(g, glyphSprite, tx, drawY, glyph);
				int overlayGlyph;
				if (hasOverlay && (overlayGlyph = overlayGlyphIndex(index, tChar)) != -1) {
					drawSpriteAt(g, overlaySprite, tx, drawY + spacingV, overlayGlyph);
				}
			}
			x = tx + glyphAdvance(fontInfo, tChar);
			if (glyph == -1 && i == offset + length - 1) {
				x += spacing;
			}
		}
		if (length == 0) {
			return 0;
		}
		return x - startX;
	}

	private static final int glyphIndex(int fontIndex, char character) {
		if (character >= '!' && character <= '\u0153') {
			byte table = extraBlocks[fontIndex][11];
			return glyphTables[table][character - 33];
		}
		return -1;
	}

	private static final int overlayGlyphIndex(int fontIndex, char character) {
		if (character >= '!' && character <= '\u0153') {
			byte table = extraBlocks[fontIndex][11];
			return glyphTables[table][307 + character - 33];
		}
		return -1;
	}

	private static final int glyphAdvance(byte[] fontInfo, char character) {
		if (character >= '!' && character <= '\u0153') {
			if (fontInfo[10] != 0) {
				// With a width table, advance plus glyphSpacing equals the table entry. Sprite
				// width 8, byte 1 as 9 and entry 6 give an advance of 5 and a spacing of 1.
				return fontInfo[12 + character - 33] - fontInfo[1] + getSpriteWidth(fontInfo[7]);
			}
			return getSpriteWidth(fontInfo[7]);
		}
		return 0;
	}

	private static final int glyphSpacing(byte[] fontInfo, char character) {
		if (character >= '!' && character <= '\u0153') {
			return fontInfo[1] - getSpriteWidth(fontInfo[7]);
		}
		if (fontInfo[2] < 0) {
			return getSpriteWidth(fontInfo[7]);
		}
		return fontInfo[2];
	}

	private static final int bitmapTextWidth(int index, Object object, int offset, int length) {
		byte[] fontInfo = extraBlocks[index];
		if (length == 0) {
			return 0;
		}
		int width = 0;
		String s = null;
		char[] chars = null;
		if (object instanceof String) {
			s = (String) object;
		} else {
			chars = (char[]) object;
		}
		// Scanning backwards lets '}' skip the two characters before it. Spacing is not counted
		// for the last character.
		for (int i = length - 1; i >= 0; i--) {
			char c;
			if ((c = s != null ? s.charAt(offset + i) : chars[offset + i]) != '|') {
				if (c == '}') {
					// '}' and the two characters before it add no width
					i -= 2;
				} else {
					width += glyphAdvance(fontInfo, c);
					if (i < length - 1) {
						width += glyphSpacing(fontInfo, c);
					}
				}
			}
		}
		return width;
	}

	public static final int bitmapTextTop(int fontIndex) {
		byte[] fontInfo;
		return getSpriteHeight((fontInfo = extraBlocks[fontIndex])[7]) - fontInfo[6];
	}

	private static final int bitmapFontHeight(int fontIndex) {
		byte[] fontInfo;
		return getSpriteHeight((fontInfo = extraBlocks[fontIndex])[7]) + fontInfo[3] + fontInfo[4];
	}

	private static final int bitmapBaseline(int fontIndex) {
		byte[] fontInfo;
		return getSpriteHeight((fontInfo = extraBlocks[fontIndex])[7]) + fontInfo[3] + extraBlocks[fontIndex][5];
	}

	private static final int fixedTextWidth(int fontIndex, int length) {
		byte[] fontInfo = extraBlocks[fontIndex];
		if (length == 0) {
			return 0;
		}
		// Three characters with byte 6 as 7 and byte 5 as 9 measure 2*7+9 = 23.
		return (length - 1) * fontInfo[6] + fontInfo[5];
	}

	public static final void cycleFontLayout() {
		fontIndex++;
		if (fontIndex >= 8) {
			fontIndex = -1;
			hintText = null;
			markDirty(true);
			return;
		}
		// Only bitmap fonts whose glyph and overlay sprites are both loaded get a hint. Others are
		// skipped, and after font 7 the hint is cleared, so there are at most eight nested calls.
		if (extraBlocks[fontIndex][0] != 1) {
			cycleFontLayout();
			return;
		}
		if (getFrameImage(extraBlocks[fontIndex][7], 0) != null && getFrameImage(extraBlocks[fontIndex][9], 0) != null) {
			StringBuffer buffer = new StringBuffer();
			for (char c = '!'; c <= '\u0153'; c++) {
				int glyph;
				if ((glyph = glyphIndex(fontIndex, c)) != -1 && glyph != -2) {
					buffer.append(c);
				}
			}
			hintText = buffer.toString();
			return;
		}
		cycleFontLayout();
	}

	public static final void drawHint(Graphics g, int width, int height) {
		if (hintText != null) {
			g.setColor(0x666666);
			fillRectangle(g, 0, 0, width, height);
			drawWrappedText(g, 0, 0, width, height, hintText, fontIndex, fontIndex, 6);
		}
	}

	public final int dispatchText(int kind, Graphics graphics, Object object, int offset, int length, int x, int y, int anchor) {
		switch (kind) {
		case 3:
			return drawLabel(graphics, object, offset, length, x, y, anchor);
		case 4:
			return drawLabelCentered(graphics, object, offset, length, x, y, anchor);
		default:
			return 0;
		}
	}

	public static int customCharWidth(int index) {
		return 0;
	}

	public static int customTextWidth(int index) {
		return 0;
	}

	public static final int currentDirection() {
		// Maps the held game action to a direction bit: up 1, right 2, down 4, left 8
		if (isKeyDown(1)) { // up
			return 1;
		}
		if (isKeyDown(6)) { // down
			return 4;
		}
		if (isKeyDown(2)) { // left
			return 8;
		}
		if (isKeyDown(5)) { // right
			return 2;
		}
		return 0;
	}

	public static final boolean isRawKeyDown(int key) {
		if (key >= 0) {
			return (heldKeys & (1L << key)) > 0L;
		}
		return (heldNegativeKeys & (1L << -key)) > 0L;
	}

	public static final boolean isKeyDown(int key) {
		return (heldActions & (1L << key)) > 0L;
	}

	public static final void clearKeyDown() {
		heldActions = 0L;
	}

	public static final void clearKeyStates() {
		heldKeys = 0L;
		heldNegativeKeys = 0L;
	}

	public static final void clearKeyTimes() {
		pressTime = 0;
		releaseTime = 0;
	}

	public static final int checkPressTime(int time, int limit) {
		int now = getTimerTicks();
		int pressed = pressTime;
		int released = releaseTime;
		// A negative result means the press at time was a tap: either released since, or held for
		// fewer than limit ticks.
		if (time == pressed && (pressed < released || now - pressed < limit)) {
			return -pressed;
		}
		return pressed;
	}

	public static final void applyPendingReleases() {
		heldActions &= ~pendingActionReleases;
		pendingActionReleases = 0L;
		heldKeys &= ~pendingKeyReleases;
		pendingKeyReleases = 0L;
		heldNegativeKeys &= ~pendingNegativeKeyReleases;
		pendingNegativeKeyReleases = 0L;
	}

	public static final void onKeyPressed(int downKey) {
		synchronized (lock) {
			pressFrame = tickCounter;
			int keyCode = downKey;
			if (keyCode == 0) {
				return;
			}
			pressTime = getTimerTicks();
			// Codes 0 to 63 and -1 to -63 each own one bit. Clearing the pending release keeps a
			// quick re-press from being dropped by applyPendingReleases.
			if (keyCode >= 0 && keyCode <= 63) {
				heldKeys |= (1L << keyCode);
				pendingKeyReleases &= ~(1L << keyCode);
			} else if (keyCode < 0 && keyCode >= -63) {
				heldNegativeKeys |= (1L << -keyCode);
				pendingNegativeKeyReleases &= ~(1L << -keyCode);
			}

			int gameKey = downKey;
			boolean busy = false;
			// While paused every key is consumed and no action bits are set. Only -22 resumes.
			if (isPaused()) {
				if (gameKey == -22) {
					resumeGame(false);
				}
				busy = true;
			} else {
				if (gameKey == -22) {
					busy = triggerSoftKey(0) || triggerSoftKey(5);
				} else if (gameKey == -21) {
					busy = triggerSoftKey(1) || triggerSoftKey(3);
				} else if (gameKey == 0) {
					busy = triggerSoftKey(3);
				}
			}
			if (busy) return;

			int gameAction = mapGameAction(downKey);
			if (gameAction != 0) {
				heldActions |= (1L << gameAction);
				pendingActionReleases &= ~(1L << gameAction);
			}

			int key = downKey;
			if (key == 42) {
				digitBuffer = 0;
			} else if (key == 35) {
				handleKey(digitBuffer);
				if (digitBuffer == 1927 && getDebugText() != null) {
					runSelfCheck();
				}
				if (digitBuffer == 872) {
					cycleFontLayout();
				}
				// After '#' the buffer stays at -1, and its high one bits survive every shift, so
				// no code can match again until '*' resets it to 0.
				digitBuffer = -1;
			} else if (key >= '0' && key <= '9') {
				// Each digit fills a 4-bit nibble, so keys 1 then 2 leave 0x12 (18), not 12. After
				// eight digits the oldest ones shift out.
				digitBuffer <<= 4;
				digitBuffer |= key - '0';
			}
			if (applyPending()) return;
			if (checkSelection()) return;

			if (gameAction != 0) {
				if ((gameAction == 8 && trySoftKey(5)) ||
					(gameAction == 0 && trySoftKey(4)) ||
					applyIndex(-gameAction)) {
					return;
				}
			}
			applyIndex(58);
		}
	}

	public static final void onKeyReleased(int upKey) {
		synchronized (lock) {
			int keyCode = upKey;
			if (keyCode == 0) {
				return;
			}
			releaseTime = getTimerTicks();
			// a key released in the frame it was pressed is cleared later by applyPendingReleases
			if (tickCounter > pressFrame) {
				if (keyCode >= 0 && keyCode <= 63) {
					heldKeys &= ~(1L << keyCode);
				} else if (keyCode < 0 && keyCode >= -63) {
					heldNegativeKeys &= ~(1L << -keyCode);
				}
			} else {
				if (keyCode >= 0 && keyCode <= 63) {
					pendingKeyReleases |= (1L << keyCode);
				} else if (keyCode < 0 && keyCode >= -63) {
					pendingNegativeKeyReleases |= (1L << -keyCode);
				}
			}

			int gameAction;
			if ((gameAction = mapGameAction(upKey)) != 0) {
				if (tickCounter > pressFrame) {
					heldActions &= ~(1L << gameAction);
				} else {
					pendingActionReleases |= (1L << gameAction);
				}
			}
		}
	}

	public static final int stepSelection(int index, int count, boolean wrap,
			int step) {
		if (step == 0) {
			return index;
		}
		index += step;
		count--;
		if (index < 0) {
			index = (wrap ? count : 0);
		}
		if (index > count) {
			index = (wrap ? 0 : count);
		}
		// Clearing key state after any nonzero step makes a held key move once per press. With
		// count 5, index 4 plus 1 gives 0 with wrap and 4 without.
		clearKeyDown();
		clearKeyStates();
		return index;
	}

	public static final int stepSelectionByDirection(int index, int count,
			boolean wrap) {
		int direct = currentDirection();
		// Down steps forward and up steps back. currentDirection reports a single bit, so the two
		// never add.
		return stepSelection(index, count, wrap, ((direct & 0x4) == 0 ? 0 : 1)
				+ ((direct & 0x1) == 0 ? 0 : -1));
	}

	public static final int mapGameAction(int keyCode) {
		// Code 0 maps to FIRE (8).
		if (keyCode == 0) {
			return 8;
		}
		if (keyCode == -21) {
			return 0;
		}
		if (keyCode == -22) {
			return 0;
		}
		return canvas.getGameAction(keyCode);
	}

	public static final void loadRecord(String name) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				runAction(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				runAction(name);
				return;
			}
			RecordEnumeration enumeration;
			if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
				byte[] record;
				// Only the first enumerated record is read. A record longer than buffer throws
				// and falls back to defaults, as does a missing store.
				System.arraycopy(record = enumeration.nextRecord(), 0, buffer, 0, record.length);
			}
			readBlockByTag(name, buffer, 0);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			runAction(name);
			return;
		}
	}

	public static final void saveRecord(String name) {
		try {
			int i = 0;
			int length = writeBlockByTag(name, buffer, 0);
			RecordStore store;
			// The first enumerated record is overwritten, so the store keeps one record. Any
			// failure is ignored and nothing is saved.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
				store.addRecord(buffer, 0, length);
			} else {
				RecordEnumeration enumeration;
				if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), buffer, 0, length);
				} else {
					store.addRecord(buffer, 0, length);
				}
			}
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final int readInt(byte[] buffer, int offset) {
		// Big-endian, so bytes 00 00 01 02 read as 258. The first byte needs no mask because
		// shifting by 24 drops its sign bits.
		return buffer[offset] << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8 | buffer[offset + 3] & 0xFF;
	}

	public static final int writeInt(byte[] buffer, int offset, int data) {
		buffer[offset++] = (byte) (data >> 24);
		buffer[offset++] = (byte) (data >> 16);
		buffer[offset++] = (byte) (data >> 8);
		buffer[offset++] = (byte) data;
		// Returns the offset just past the four bytes written.
		return offset;
	}

	public static final int tableLookup(int map, int row, int column) {
		// Row-major: with width 20, row 2 and column 3 read cell 43.
		return dataTables[map][tableColumns[map] * row + column];
	}

	// Integer square root of value << 12, i.e. the root with 6 fractional bits
	public static final int fixedSqrt(int value) {
		long remainder = (long) value << 12;
		long root = 0L;
		// The loop starts at 2^42, the largest power of four not above any int shifted left by 12.
		// For value 4 the remainder is 16384 and the result is 128, which is 2 times 64. A
		// negative value gives 0.
		for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
			long trial = root + bit;
			root >>= 1;
			if (trial <= remainder) {
				remainder -= trial;
				root += bit;
			}
		}
		return (int) root;
	}

   // Binary search for the table entry lying within 572 of value << 4.
   public static final int atanDegrees(int value) {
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
      while (!isThreadReplaced(2)) {
         long frameStart = Clock.now();
         incrementPending();
         long updateEnd;
         // Only incrementPending is timed. refresh runs inside the wait, which counts from
         // updateEnd.
         int elapsed = (int) ((updateEnd = Clock.now()) - frameStart);
         canvas.refresh();
         // wait out the rest of the frame, but at least 10 ms
         int waitTime = max(10, frameBudget - elapsed);

         do {
            Thread.yield();
         } while (Clock.now() - updateEnd < waitTime);
      }
   }

   public static void renderFrame(Graphics graphics, int width, int height) {
      // While paused, the state does not advance, but the frame is still painted.
      if (!isPaused()) {
         timer.tick();
         if (AppTHQdahc.flagsCounter >= stateDeadline) {
            applyIndex(57);
         }

         int entry;
         // In column 0, the low byte is run every frame and the top byte once. Byte 1 of column 1
         // names a thread to start, with 255 meaning none.
         runCommand((entry = tableLookup(0, stateIndex, 0)) & 0xff);
         if (audioEnabled) {
            if (!flagA) {
               flagA = true;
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

         if (activeTextBox != null) {
            activeTextBox.update();
            updateSelection();
         }

         applyPendingReleases();
      }

      // Painting starts from the whole area, whatever clip the Graphics held.
      setClipRegion(graphics, 0, 0, width, height);
      paintScreen(graphics);
      applyPending();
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
            (stream = new DataInputStream(midlet.getClass()
                  .getResourceAsStream(new StringBuffer().append('/').append(getLocaleCode()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int entryCount = stream.readUnsignedShort();
            // 5 skips the three header bytes and the count. Each langOffsets entry points at a
            // string's length field: the first id fills bytes 5 and 6, so its offset is 7.
            int offset = 5;

            // Ids must be below 226. Any failure is passed on through rethrowUnchecked.
            for (int entry = 0; entry < entryCount; ++entry) {
               int id = stream.readUnsignedShort();
               offset += 2;
               langOffsets[id] = offset;
               int length = stream.readUnsignedShort();
               stream.skipBytes(length);
               offset += 2 + length;
            }

            stream.close();

            // Cached strings are dropped so they are read again in the new language, by the next
            // load, which is made to rebuild.
            for (int slot = 0; slot < 226; ++slot) {
               langStrings[slot] = null;
            }

            markDirty();

            System.gc();
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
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
      return nthToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLocale("en,de,es,fr,it", nthToken(languageNames, index, ',')), ',');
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
      if ((appProperty = midlet.getAppProperty("Multi-Language-Options")) == null) {
         languageNames = "en,de,es,fr,it";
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

      languageNames = buffer.toString();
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
            if ((code = nthToken(languageNames, index, ',')).equals(systemLocale)) {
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
      currentLocale = nthToken(languageNames, focusIndex, ',');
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
      return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * amount >> 8) & 0xff00ff | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * amount >> 8) & 0xff00;
   }

   public static final AudioPlayer getCurrentTextBox() {
      int entry;
      // Only a column-2 entry whose low byte is 1 has a font entry. Byte 1 gives its slot.
      if (((entry = tableLookup(0, getStateCode(), 2)) & 0xff) != 1) {
         return null;
      }

      return textBoxes[entry >> 8 & 0xff];
   }

   public static final void openTextBox() {
      AudioPlayer player;
      setActiveTextBox(player = getCurrentTextBox());
      int textIndex = tableLookup(0, getStateCode(), 2) >> 16 & 0xff;
      // Byte 2 picks the text: 0 uses describeState, and n uses text 62 + n, so 3 gives 65.
      player.setText(textIndex == 0 ? midlet.describeState() : getText(62 + textIndex));
   }

   public static final void initTextBox(AudioPlayer entry, int slot, long bounds, int offsetX, int offsetY, int flags) {
      entry.bounds = bounds;
      entry.width = unpackSecond(bounds);
      entry.height = unpackFirst(bounds);
      entry.offsetX = offsetX;
      entry.offsetY = offsetY;
      // scrollPos, cursor and dirty are static, so setting up any entry resets them for all.
      AudioPlayer.scrollPos = 0;
      AudioPlayer.cursor = 0;
      AudioPlayer.dirty = true;
      entry.flags = flags;
      AudioPlayer.resetState();
      textBoxes[slot] = entry;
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

         int lineHeight = fontHeight(font = selectLineFont(font, text, position, headerFont, bodyFont));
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

         updateAlignMode(text, position + length - 2);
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
         int lineHeight = fontHeight(font = selectLineFont(font, text, position, headerFont, bodyFont));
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
                     if (current != ' ' && current != '\t' || ++position >= length) {
                        break skipSpaces;
                     }

                     current = text.charAt(position);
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
         drawTextLine(graphics, font, text, position, length, visibleChars, x, y, anchor, softHyphens, unpackSecond(currentClipRect()));
         y = y + fontHeight(font);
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
         // Tags and "|" are not drawn, and trailing spaces not measured, so none of them count.
         StringBuffer shown = new StringBuffer();
         for (int index = start; index < start + fullLength; ++index) {
            char current = text.charAt(index);
            if (current == '{') {
               if ((index = text.indexOf('}', index)) < 0) {
                  break;
               }
            } else if (current != '|') {
               shown.append(current);
            }
         }

         x += areaWidth - textWidth(font, shown.toString().trim()) >> 1;
         anchor = anchor & ~1 | 4;
      } else if ((anchor & 8) != 0) {
         x += areaWidth;
      }

      int segmentStart = start;
      // 123 and 125 are "{" and "}". Text between tags is drawn piece by piece, and x advances by
      // what drawTextRange returns. A tag ending in "t" rounds x up to the next multiple of 17.
      for (int open = text.indexOf(123, segmentStart); open >= 0 && open < end; open = text.indexOf(123, segmentStart)) {
         x += drawTextRange(font, graphics, text, segmentStart, open - segmentStart, x, y, anchor);
         if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= end) {
            segmentStart = end;
            break;
         }

         if (text.charAt(segmentStart - 1) == 't') {
            x = (x / 17 + 1) * 17;
         }

         ++segmentStart;
      }

      drawTextRange(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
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

   public static AudioPlayer createTextBox() {
      AudioPlayer entry;
      (entry = new AudioPlayer(0)).placeholder = true;
      return entry;
   }

	// Writes a paletted PNG (signature, IHDR, PLTE, tRNS, stored IDAT, IEND) into out and returns its length.
	public static final int buildPng(byte[] out, byte[] image, int dimA, int dimB, byte[] payload, int pos) {
		int checksum = 0;
		boolean swapped;
		// Odd values of pos & 3 swap the two dimensions, so the PNG width and height follow that
		// swap.
		int rowWidth = ((swapped = ((pos & 3) == 1) || ((pos & 3) == 3))) ? dimB : dimA;
		int rowCount = swapped ? dimA : dimB;
		// Without the palette and pixel rows, the output takes 93 bytes, so out must hold 93 +
		// payload.length + rowCount * (rowWidth + 1) bytes.
		int headerStart = 0;
		headerStart = writeInt(out, headerStart, -1991225785);
		headerStart = writeInt(out, headerStart, 218765834);
		headerStart = writeInt(out, headerStart, 13);
		headerStart = writeInt(out, headerStart, 1229472850);
		headerStart = writeInt(out, headerStart, rowWidth);
		headerStart = writeInt(out, headerStart, rowCount);
		// This packs the bit depth, colour type, compression and filter bytes. The following zero
		// byte is the interlace method.
		headerStart = writeInt(out, headerStart, 134414336);
		out[headerStart++] = 0;
		// The CRC covers the 4-byte chunk type plus the 13 IHDR data bytes, which makes 17 bytes
		// back from here.
		headerStart = writeInt(out, headerStart, (int) crc32(out, headerStart - 17, headerStart - (headerStart - 17)));
		headerStart = writeInt(out, headerStart, payload.length);
		// The payload is written as the PLTE chunk, so its length must be a multiple of 3.
		headerStart = writeInt(out, headerStart, 1347179589);
		for (int k = 0; k < payload.length; k++) {
			out[headerStart++] = payload[k];
		}
		headerStart = writeInt(out, headerStart, (int) crc32(out, headerStart - 4 - payload.length,
				headerStart - (headerStart - 4 - payload.length)));
		// A one-entry tRNS chunk with alpha 0 makes palette index 0 fully transparent and leaves
		// the other entries opaque.
		headerStart = writeInt(out, headerStart, 1);
		headerStart = writeInt(out, headerStart, 1951551059);
		out[headerStart++] = 0;
		headerStart = writeInt(out, headerStart, (int) crc32(out, headerStart - 5, headerStart - (headerStart - 5)));
		byte[] raw = asBytes(image);
		// Each row gets a leading filter byte of 0. For a 10x4 image, rawLength is 44.
		int rawLength = ((rowWidth * rowCount) + rowCount);
		// The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the
		// 4-byte Adler-32 trailer.
		headerStart = writeInt(out, headerStart, 11 + rawLength);
		int idatStart = headerStart;
		headerStart = writeInt(out, headerStart, 1229209940);
		out[headerStart++] = 120;
		out[headerStart++] = -38;
		// This starts a single final stored (uncompressed) block. Its 16-bit LEN field limits
		// rawLength to 65535.
		out[headerStart++] = 1;
		out[headerStart++] = (byte) rawLength;
		out[headerStart++] = (byte) (rawLength >>> 8);
		// NLEN is the one's complement of LEN, as stored deflate blocks require.
		out[headerStart++] = (byte) (rawLength ^ -1);
		out[headerStart++] = (byte) ((rawLength >>> 8) ^ -1);
		int dataStart = headerStart;
		for (int row = 0; row < rowCount; row++) {
			out[headerStart++] = 0;
			// The image bytes must already be laid out in rows of rowWidth bytes.
			System.arraycopy(raw, row * rowWidth, out, headerStart, rowWidth);
			headerStart += rowWidth;
		}
		// The Adler-32 covers the uncompressed bytes, filter bytes included, not the zlib header.
		headerStart = writeInt(out, headerStart, (int) adler32(out, dataStart, headerStart - dataStart));
		// idatStart points at the chunk type, so the CRC covers the type and all of the IDAT data.
		headerStart = writeInt(out, headerStart, (int) crc32(out, idatStart, headerStart - idatStart));
		headerStart = writeInt(out, headerStart, 0);
		headerStart = writeInt(out, headerStart, 1229278788);
		headerStart = writeInt(out, headerStart, (int) crc32(out, headerStart - 4, headerStart - (headerStart - 4)));
		return headerStart;
	}

	private static byte[] asBytes(byte[] data) {
		return data;
	}

	public static long crc32(byte[] data, int offset, int length) {
		int crc = -1;
		// The lookup table is built on first use and reused by every later call.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 7; k >= 0; k--) {
					if ((c & 1) != 0) {
						// This is the reflected CRC-32 polynomial used by PNG and zlib.
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				crcTable[n] = c;
			}
		}
		while (--length >= 0) {
			crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
		}
		// The result is masked so that the unsigned 32-bit CRC fits in a positive long.
		return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
	}

	public static long updateAdler32(boolean reset, byte[] data, int offset, int length) {
		if (reset) {
			// A reset gives the standard Adler-32 start state: low sum 1, high sum 0.
			adlerA = 1;
			adlerLow = adlerA & 0xFFFF;
			adlerHigh = adlerA >>> 16;
		}
		while (length > 0) {
			// 5552 is the longest run of bytes whose sums cannot overflow an int before the
			// modulo.
			int chunk = length < 5552 ? length : 5552;
			length -= chunk;
			while (--chunk >= 0) {
				adlerLow += data[offset++] & 0xFF;
				adlerHigh += adlerLow;
			}
			// 65521 is the largest prime below 65536, as Adler-32 requires.
			adlerLow %= 65521;
			adlerHigh %= 65521;
		}
		return ((adlerHigh << 16) | adlerLow) & 0xFFFFFFFFL;
	}

	public static long adler32(byte[] data, int offset, int length) {
		return updateAdler32(true, data, offset, length);
	}

	public static void initTextBoxes() {
		initTextBox(createTextBox(), 0, 4785366671622258L, 7, 0, 14);
		initTextBox(createTextBox(), 1, 5067056396304429L, 7, 0, 14);
		initTextBox(createTextBox(), 2, 4785366671622258L, 7, 0, 14);
		initTextBox(createTextBox(), 3, 1970917549080603L, 7, 0, 14);
		initTextBox(createTextBox(), 4, 19140891128430619L, 7, 0, 14);
	}

	public final String describeState() {
		String result = null;
		switch (getStateCode()) {
		case 5:
			result = textForState5();
			break;
		case 6:
			result = textForState6();
			break;
		case 14:
			result = textForState14();
			break;
		case 16:
			result = textForState16();
			break;
		case 19:
			result = textForState19();
			break;
		case 21:
			result = textForState21();
			break;
		case 24:
			result = textForState24();
			break;
		case 25:
			result = textForState25();
			break;
		case 26:
			result = textForState26();
			break;
		case 27:
			result = textForState27();
			break;
		case 28:
			result = textForState28();
			break;
		case 29:
			result = textForState29();
			break;
		case 30:
			result = textForState30();
			break;
		case 35:
			result = textForState35();
			break;
		case 37:
			result = textForState37();
			break;
		case 39:
			result = textForState39();
			break;
		case 55:
			result = textForState55();
			break;
		case 58:
			result = textForState58();
			break;
		case 59:
			result = textForState59();
			break;
		case 60:
			result = textForState60();
			break;
		case 61:
			result = textForState61();
			break;
		}
		return result;
	}

	public static final int getCounter() {
		int result = 0;
		switch (getStateCode()) {
		case 33:
			result = gameVariant;
			break;
		case 35:
			result = selectedLevel;
			break;
		case 38:
			result = gameVariant;
			break;
		case 62:
			return animPhase;
		default:
			result = getCurrentValue();
		}
		return result;
	}

	public static final void setCounter(int value) {
		int old = getCounter();
		switch (getStateCode()) {
		case 33:
			gameVariant = value;
			break;
		case 35:
			selectedLevel = value;
			break;
		case 38:
			gameVariant = value;
			break;
		case 62:
			animPhase = value;
			break;
		default:
			setCurrentValue(value);
		}
		if (value != old) {
			finishTransition();
		}
	}

	public static final int getValue() {
		int result = 0;
		switch (getStateCode()) {
		case 33:
			result = getLayoutMode();
			break;
		case 35:
			result = freeSlotCount();
			break;
		case 38:
			result = getLayoutMode();
			break;
		case 62:
			return getTileCount();
		default:
			result = getLength();
		}
		return result;
	}

	public static final int getItemValue(int index) {
		int result = 0;
		switch (getStateCode()) {
		case 35:
			result = 0;
			break;
		default:
			result = getCodeFlag(index);
		}
		return result;
	}

	public static final String getItemLabel(int index) {
		String result = null;
		switch (getStateCode()) {
		case 33:
			result = getHelpText(index);
			break;
		case 35:
			result = levelLabelAt(index);
			break;
		case 38:
			result = getHelpText(index);
			break;
		case 62:
			result = getLayerName(index);
			break;
		default:
			result = getLabel(index);
		}
		return result;
	}

	public final void loadResources(int step) {
		try {
			// The step number is the thread slot that run() found, so slot 0 loads resources and
			// slot 2 runs the frame loop.
			switch (step) {
			case 0:
				Thread.sleep(500);
				readResourceBytes("/fnt");
				int pos = 3;
				byte[] src = buffer;
				pos++;
				// Byte 3 of the font file holds the block count. It is read signed, so at most 127
				// blocks load.
				int tileCount = src[3];
				glyphTables = new byte[tileCount][];
				for (int index = 0; index < tileCount; index++) {
					int len = (buffer[pos++] & 255) << 8 | buffer[pos++] & 255;
					glyphTables[index] = new byte[len];
					System.arraycopy(buffer, pos, glyphTables[index], 0, len);
					pos += len;
				}
				int count = buffer[pos++];
				for (int index = 0; index < count; index++) {
					int len = ((buffer[pos++] & 255) << 8) | (buffer[pos++] & 255);
					// extraBlocks is not allocated here, so it must already have room for every
					// block plus the 8 checked below.
					extraBlocks[index] = new byte[len];
					System.arraycopy(buffer, pos, extraBlocks[index], 0, len);
					pos += len;
				}
				int index = 0;
				for (; index < 8; index++) {
					if (extraBlocks[index][0] != 0) {
						continue;
					}
					int attr = extraBlocks[index][1];
					// The masks pick face, style and size bits that line up with the MIDP Font
					// constants.
					fonts[index] = Font.getFont(attr & 96, attr & 7, (attr & 24));
				}
				DataInputStream outfitStream = new DataInputStream(
						midlet.getClass().getResourceAsStream("/outfits"));
				outfitStream.skipBytes(3);
				outfitCount = outfitStream.readUnsignedShort();
				imageHeaders = new byte[outfitCount][];
				frameNeeded = new byte[outfitCount];
				images = new Image[outfitCount];
				for (int i = 0; i < outfitCount; i++) {
					byte[] head = new byte[6];
					// Only bytes 2 to 4 come from this record. Bytes 0, 1 and 5 are filled by the
					// sub-frame loop below.
					readFully(outfitStream, head, 2, 3);
					imageHeaders[i] = head;
				}
				int shortCount = outfitStream.readUnsignedShort();
				for (int i = 0; i < shortCount; i++) {
					byte[] head = new byte[9];
					readFully(outfitStream, head, 0, 9);
					// The count is read as a signed byte, so it must be 0 to 127.
					int rowCount = outfitStream.readByte();
					byte[] pal = new byte[(rowCount << 2)];
					readFully(outfitStream, pal, 0, ((rowCount) << 2));
					int wordCount = outfitStream.readUnsignedShort();
					byte[] tail = new byte[(wordCount << 1)];
					readFully(outfitStream, tail, 0, ((wordCount) << 1));
					// The layout is 9 head bytes, the count, count*4 bytes, a 2-byte big-endian
					// word count, then words. A count of 2 with 3 words gives 26 bytes.
					byte[] combined = new byte[10 + ((rowCount) << 2) + 2 + ((wordCount) << 1)];
					dataBlocks[i] = combined;
					System.arraycopy(head, 0, combined, 0, 9);
					combined[9] = (byte) rowCount;
					System.arraycopy(pal, 0, combined, 10, ((rowCount) << 2));
					combined[(10 + ((rowCount) << 2))] = (byte) (wordCount >> 8);
					combined[(10 + ((rowCount) << 2) + 1)] = (byte) wordCount;
					System.arraycopy(tail, 0, combined, (10 + ((rowCount) << 2) + 2), ((wordCount) << 1));
					int subFrameCount = getSubFrameCount(i);
					for (int sub = 0; sub < subFrameCount; sub++) {
						int subFrameIndex = getSubFrameIndex(i, sub);
						imageHeaders[subFrameIndex][0] = head[0];
						imageHeaders[subFrameIndex][1] = head[1];
						imageHeaders[subFrameIndex][5] = head[8];
					}
				}
				shortCount = outfitStream.readUnsignedShort();
				paletteData = new byte[shortCount][];
				for (int i = 0; i < shortCount; i++) {
					// Each sprite record is a 16-bit entry count times 3 bytes.
					int size = outfitStream.readUnsignedShort() * 3;
					byte[] rec = new byte[size];
					readFully(outfitStream, rec, 0, size);
					paletteData[i] = rec;
				}
				outfitStream.close();
				initTextBoxes();
				loadStartupData();
				DataInputStream localeStream = new DataInputStream(
						midlet.getClass().getResourceAsStream("/" + getLocaleCode()));
				localeStream.readUnsignedByte();
				localeStream.readUnsignedByte();
				localeStream.readUnsignedByte();
				int entryCount = localeStream.readUnsignedShort();
				// Records the offset of each string entry within the locale file.
				int cursor = 5;
				for (int i = 0; i < entryCount; i++) {
					int id = localeStream.readUnsignedShort();
					cursor += 2;
					// Ids must be below 226, the size of langOffsets.
					langOffsets[id] = cursor;
					int len = localeStream.readUnsignedShort();
					localeStream.skipBytes(len);
					cursor += 2 + len;
				}
				localeStream.close();
				// The loader waits until 9000 ticks have passed since the state started, stopping
				// once fewer than 100 remain.
				for (int wait = 9000 - getElapsedTime(); wait >= 100;
						wait = 9000 - getElapsedTime()) {
					Thread.sleep(wait);
				}
				// The state switch happens under the lock that paint and the lifecycle methods
				// also hold.
				synchronized (lock) {
					applyIndex(63);
				}
				break;
			case 1:
				return;
			case 2:
				runFrameLoop();
				break;
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	@Override
	public final void run() {
		int slot;
		synchronized (threads) {
			Thread thread = Thread.currentThread();
			slot = -1;
			// Only the first 4 slots are searched, and a thread not registered there exits without
			// work.
			for (int index = 0; index < 4; index++) {
				if (threads[index] == thread) {
					slot = index;
					break;
				}
			}
			if (slot == -1) {
				return;
			}
		}
		try {
			loadResources(slot);
		} catch (Exception ignored) {
		}
		synchronized (threads) {
			// The slot is cleared only if this thread still owns it, so a newer thread started in
			// the same slot stays registered.
			if (!isThreadReplaced(slot)) {
				clearThread(slot);
			}
		}
	}

	public static final boolean isThreadReplaced(int slot) {
		boolean stale;
		synchronized (threads) {
			stale = !(threads[slot] == Thread.currentThread());
		}
		return stale;
	}

	public static final void clearThread(int slot) {
		synchronized (threads) {
			threads[slot] = null;
		}
	}

	public static final void startThread(int slot) {
		startThreadWithPriority(slot, 1);
	}

	public static final void startThreadWithPriority(int slot, int priority) {
		Thread thread = new Thread(midlet);
		thread.setPriority(priority);
		synchronized (threads) {
			// The thread is registered before start() so that run() can find its own slot.
			threads[slot] = thread;
		}
		thread.start();
	}

	public void destroyApp(boolean unconditional) {
		quitGame();
	}

	public void startApp() {
		initGame();
	}

	public static final void clearScreen() {
		// The screen is taken as 176x204 here and in the pause overlay.
		setClipRegion(graphics, 0, 0, 176, 204);
		graphics.setColor(16777215);
		fillRectangle(graphics, 0, 0, 176, 204);
	}

	public void pauseApp() {
		synchronized (lock) {
			pauseGame();
		}
	}

	public static final void incrementPending() {
		synchronized (lock) {
			tickCounter++;
		}
	}

	public static final void flushState() {
		synchronized (lock) {
			canvas.refresh();
		}
	}

	// Pauses only on every other call.
	public static final void togglePause() {
		synchronized (lock) {
			if ((toggleCount & 1) == 0) {
				pauseGame();
			}
			toggleCount++;
		}
	}

	public static final void paintFrame(Graphics graphics, int x, int y) {
		synchronized (lock) {
			renderFrame(graphics, x, y);
			if (isPaused()) {
				drawPauseOverlay(graphics);
			}
			drawHint(graphics, x, y);
			drawSummary(graphics, x, y);
		}
	}

	private static final void drawPauseOverlay(Graphics graphics) {
		int height = scaledSize(44, 68);
		graphics.setColor(0);
		fillRectangle(graphics, 0, 204 - height, 176, height);
		graphics.setColor(13421772);
		drawLineRect(graphics, 1, 204 - height + 2, 174, 204 - height + 2);
		graphics.setFont(defaultFont());
		// Anchor 17 centres the text horizontally at its top edge. Anchor 40 below pins the
		// label's bottom-right corner.
		graphics.drawString(getPausedText(), 88, 204 - height + 6, 17);
		graphics.drawString(getResumeText(), 174, 202, 40);
	}

	public static final boolean isPaused() {
		boolean result = false;
		// gameState is 0 before initGame, 1 while running and 2 while paused.
		if (gameState == 2) {
			result = true;
		}
		return result;
	}

	public static final void resumeGame(boolean force) {
		clearKeyDown();
		clearKeyStates();
		if (gameState == 2) {
			gameState = 1;
			// The timer restarts before the slot-2 thread starts, so the new frame loop sees ticks
			// advancing.
			timer.start();
			startThread(2);
			resumePending();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void pauseGame() {
		if (pauseLocked) {
			return;
		}
		if (gameState == 1) {
			gameState = 2;
			clearKeyDown();
			clearKeyStates();
			deferPending();
			markDirty(true);
			timer.stop();
			// Clearing slot 2 makes the running frame-loop thread count as replaced by
			// isThreadReplaced.
			clearThread(2);
			canvas.refresh();
		}
	}

	public final void quitGame() {
		synchronized (lock) {
			timer.halt();
			clearThread(2);
			// In state 53 the timer is halted but the app is not finished.
			if (getStateCode() == 53) {
				return;
			}
			dismissPendingAlt();
		}
	}

	public final void initGame() {
		synchronized (lock) {
			if (gameState == 0) {
				// The state is set to paused first so that resumeGame below switches it to running
				// and starts the frame loop. The canvas must exist before then because resumeGame
				// refreshes it.
				gameState = 2;
				midlet = this;
				display = Display.getDisplay(this);
				canvas = new GameScreen();
				readResourceBytes("/db");
				int pos = 4;
				int tableCount = buffer[3];
				dataTables = new int[tableCount][];
				tableColumns = new int[tableCount];
				for (int t = 0; t < tableCount; t++) {
					// Each table starts with a column count, then one byte width per column, then
					// a 16-bit row count.
					int columnCount = buffer[pos++];
					byte[] columnWidths = new byte[columnCount];
					for (int col = 0; col < columnCount; col++) {
						columnWidths[col] = buffer[pos++];
					}
					int count = (buffer[pos++] & 0xFF) << 8 | buffer[pos++] & 0xFF;
					int[] table = new int[count * columnCount];
					int out = 0;
					for (int row = 0; row < count; row++) {
						for (int column = 0; column < columnCount; column++) {
							int value = 0;
							// Only the first byte of a value keeps its sign.
							for (int byteIndex = 0; byteIndex < columnWidths[column]; byteIndex++) {
								// For example, the two bytes FF 38 give -200.
								value = (value << 8) | buffer[pos++] & (byteIndex > 0 ? 0xFF : -1);
							}
							table[out++] = value;
						}
					}
					dataTables[t] = table;
					// The column count is kept so that rows of the flat table can be indexed.
					tableColumns[t] = columnCount;
				}
				resumeGame(true);
				display.setCurrent(canvas);
				splashImages = new Image[3];
				splashImages[0] = loadImage("/splash.png");
				for (int t = 1; t < 3; t++) {
					splashImages[t] = loadImage("/splash" + (t + 1) + ".png");
				}
				resetTables();
			}
		}
	}

	public static final int getTimerTicks() {
		return timer.time;
	}

	public static final int getElapsedTime() {
		// The elapsed time is capped at the session length.
		return min(getTimerTicks() - stateStartTime, stateDeadline - stateStartTime);
	}

	public static final int getSessionLength() {
		return stateDeadline - stateStartTime;
	}

	public static final int getStateCode() {
		return stateIndex;
	}

	public static final Clock getTimer() {
		return timer;
	}

	// -128 marks a soft key without an action.
	public static final String getLeftSoftKeyText() {
		int action;
		if ((action = softKeyActions[0]) == -128) {
			// An empty left key falls back to slot 5.
			action = softKeyActions[5];
		}
		if (action == -128) {
			return null;
		}
		return getText(action);
	}

	public static final String getRightSoftKeyText() {
		int action;
		if ((action = softKeyActions[1]) == -128) {
			// An empty right key falls back to slot 3.
			action = softKeyActions[3];
		}
		if (action == -128) {
			return null;
		}
		return getText(action);
	}

	public static final boolean triggerSoftKey(int key) {
		int action;
		if ((action = softKeyActions[key]) == -128) {
			return false;
		}
		applyIndex(action);
		return true;
	}

	public static final int getLength() {
		return queueSize;
	}

	public static final int getCurrentValue() {
		return lastIndex[stateIndex];
	}

	public static final void setCurrentValue(int value) {
		lastIndex[stateIndex] = value;
		markDirty(false);
	}

	public static final String getLabel(int index) {
		return getText(handlerIds[index]);
	}

	public static final int getQueueSlot(int index) {
		if (queueSize <= index) {
			// Positions past the queue report -128, the no-action marker.
			return -128;
		}
		return handlerIds[index];
	}

	public static final void markDirty(boolean full) {
		dirty = true;
		// A full redraw request stays set until it is consumed elsewhere.
		fullRedraw = fullRedraw || full;
	}

	public static final boolean isOverlayActive() {
		if (!forceOverlay && !isPaused()) {
			return false;
		}
		return true;
	}

	public static final void setActiveTextBox(AudioPlayer player) {
		AppTHQdahc.activeTextBox = player;
	}

	private static final void switchScreen(int target, boolean clearHistory) {
		int previous = stateIndex;
		if (!clearHistory) {
			// eventArgs holds a back link per screen. If the target is already linked, the chain
			// from the current screen back to it is unlinked, stopping at screen 0.
			if (eventArgs[target] != 0) {
				for (int node = previous; node != target;) {
					if (node == 0) {
						break;
					}
					int following = eventArgs[node];
					eventArgs[node] = 0;
					node = following;
				}
			} else {
				eventArgs[target] = previous;
			}
		} else {
			eventArgs[previous] = 0;
		}
		inTransition = true;
		exitState();
		stateIndex = target;
		enterState();
		inTransition = false;
		// A full redraw is requested only when the screen actually changes.
		markDirty(!(previous == target));
	}

	public static final boolean trySoftKey(int key) {
		if (softKeyActions[key] != -128) {
			triggerSoftKey(key);
			clearKeyStates();
			return true;
		}
		return false;
	}

	public static final void setPendingIndex(int index) {
		pendingIndex = index;
	}

	public static final boolean applyPending() {
		if (pendingIndex != -1) {
			return applyIndex(pendingIndex);
		}
		return false;
	}

	public static final boolean applyIndex(int index) {
		// The pending index is cleared first, so a stored index runs at most once.
		pendingIndex = -1;
		if (scrollStart > 0) {
			int previousEnd = scrollEnd;
			scrollEnd = stepSelectionByDirection(scrollEnd, scrollStart, true);
			if (scrollEnd != previousEnd) {
				markDirty(false);
				setCounter(scrollEnd);
			}
		}
		// An index matching the text box's next-page command only turns the page and skips the flag
		// handling.
		if (activeTextBox != null && activeTextBox.getNextPageCommand() == index) {
			activeTextBox.nextPage();
			updateSelection();
			return true;
		}
		int previousIndex = stateIndex;
		int flags;
		// The flags pack a condition in bits 0-7, a command in bits 8-15 and a code above. For
		// example, 0x00030205 gives condition 5, command 2 and code 3.
		if (!evaluateCondition((flags = getFlagValue(index)) & 255)) {
			return false;
		}
		runCommand((flags >> 8 & 255));
		// The code runs only if the command left the screen unchanged.
		if (previousIndex == stateIndex) {
			return processCode(flags >> 16);
		}
		return false;
	}

    public static final void runCommand(int command) {
        switch (command) {
            case 1:
                return;
            case 2:
                loadMode = 2;
                if (loadAssets(1)) {
                    loadMode = 0;
                    setPendingIndex(62);
                }
                return;
            case 3:
                setSoundEnabled(true);
                return;
            case 4:
                setSoundEnabled(false);
                return;
            case 5:
                return;
            case 6:
                setSoundEnabled(!isSoundActive());
                markDirty(true);
                return;
            case 7:
                // queueActive is cleared as the last page is reached, so no further step is taken
                // past queueLength - 1.
                queuePos++;
                if (queuePos == queueLength - 1) {
                    queueActive = false;
                }
                markDirty(true);
                return;
            case 8:
                queueActive = false;
                queuePos = 1;
                queueLength = 0;
                return;
            case 9:
                // The music queue is cleared first so it then holds exactly the four tracks from
                // 187 to 190.
                resetTextQueue();
                for (int track = 0; track < 4; track++) {
                    queueText(187 + track, tableLookup(12, track, 0));
                }
                return;
            case 10:
                {
                    MIDlet app = midlet;
                    String appProperty = app.getAppProperty("VF-Live-URL");
                    if (appProperty != null) {
                        try {
                            // platformRequest returns true when the MIDlet must exit before the
                            // link can be served. The result is kept for the caller, and a failed
                            // request leaves the flag unchanged.
                            liveNeedsExit = app.platformRequest(appProperty);
                        } catch (ConnectionNotFoundException ex) {
                            // the platform cannot open the link
                        }
                    }
                    break;
                }
            case 11:
                saveRecord("dahcgd");
                return;
            case 12:
                {
                    AppTHQdahc app = midlet;
                    loadLanguage(focusIndex);
                    return;
                }
            case 13:
                {
                    AppTHQdahc app = midlet;
                    int keys = currentDirection();
                    // one step forward for key bit 4, one step back for key bit 1
                    int step = ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
                    if (step != 0) {
                        setLanguage(focusIndex + step);
                        finishTransition();
                        clearInput();
                        markDirty(true);
                    }
                    return;
                }
            case 14:
                // The resets run before resetWorld, and Assets.init runs after it. The player starts
                // at start point 0, and the current and last positions are set equal so there is
                // no movement on the first frame.
                resetSession();
                resetRound();
                resetCounters();
                resetLevel();
                initObjectTables();
                randomDelays = new int[20];
                resetWorld();
                Assets.init();
                toAccent = LevelTable.primaryColors[0];
                toSecondary = LevelTable.secondaryColors[0];
                accentColor = toAccent;
                fromAccent = toAccent;
                secondaryColor = toSecondary;
                fromSecondary = toSecondary;
                // The buffer is allocated once and reused by later runs of this command.
                if (saveBuffer == null) {
                    saveBuffer = new byte[16];
                }
                scrollToTarget(true);
                // A zero introTime makes command 15 fill in the spawn delays on its first run.
                introTime = 0;
                return;
            case 15:
                {
                    AppTHQdahc app = midlet;
                    playSoundIndex(0);
                    // The spawn delays are filled only once per start, when introTime is still 0.
                    if (introTime == 0) {
                        introTime = getTimerTicks();
                        for (int index = 0; index < 20; index++) {
                            randomDelays[index] = 6 + randomBelow(3);
                        }
                    }
                    return;
                }
            case 16:
                // The loading screen is redrawn only after more than a second has passed and only
                // when a redraw is due. The command is repeated until loadAssets reports
                // completion, and only then does the state change to 62 and loadMode return to 0.
                if (getElapsedTime() > 1000 && needsRedraw()) {
                    drawLoadingScreen();
                }
                if (loadAssets(3)) {
                    loadMode = 0;
                    setPendingIndex(62);
                }
                return;
            case 17:
                if (getElapsedTime() > 1000 && needsRedraw()) {
                    drawLoadingScreen();
                }
                if (loadAssets(16)) {
                    // Collects garbage after this large load, before the next state starts.
                    System.gc();
                    loadMode = 0;
                    setPendingIndex(62);
                }
                return;
            case 18:
                dismissPending();
                return;
            case 19:
                playSoundIndex(0);
                return;
            case 20:
                {
                    int mask = getFlagMask();
                    loadMode = 32;
                    if (getElapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadAssets(mask)) {
                        loadMode = 0;
                        setPendingIndex(62);
                    }
                    return;
                }
            case 21:
                loadMode = 1;
                if (getElapsedTime() > 1000 && needsRedraw()) {
                    drawLoadingScreen();
                }
                if (loadAssets(3)) {
                    loadMode = 0;
                    setPendingIndex(62);
                }
                return;
            case 22:
                // Drops the image references so the memory can be reclaimed.
                splashImages = null;
                return;
            case 23:
                {
                    AppTHQdahc app = midlet;
                    try {
                        // The same exit rule as the live link applies, here for gameLinkUrl.
                        linkNeedsExit = app.platformRequest(gameLinkUrl);
                    } catch (ConnectionNotFoundException ex) {
                        // the platform cannot open the link
                    }
                    break;
                }
            case 24:
                drawLoadingScreen();
                return;
            case 25:
                return;
            case 26:
                {
                    AppTHQdahc app = midlet;
                    // Loading advances in steps: below stage 1 the map is loaded, below stage 2
                    // the objects, and stage 3 means objects have been updated.
                    if (phase < 2) {
                        if (phase < 1) {
                            resetWorld();
                        }
                        startLevel();
                        phase = 2;
                    }
                    finishTransition();
                    updateFrame();
                    phase = 3;
                    int halfSize = halfSpriteSize;
                    worldToView(baseScreenX - halfSize, baseScreenY - halfSize);
                    int previousX = cameraTargetX;
                    int previousY = cameraTargetY;
                    // This is decided from the player-based view, before worldToView is called
                    // again for the target and overwrites cameraTargetX and cameraTargetY.
                    nearBottom = cameraTargetY - mapOriginY <= 102;
                    worldToView(introX, introY);
                    // move the view a sixteenth of the way toward the new position
                    int nextX = previousX - (previousX - cameraTargetX >> 4);
                    int nextY = previousY - (previousY - cameraTargetY >> 4);
                    // Shaking adds a small random offset to each axis after the easing.
                    if (Assets.shaking) {
                        nextX += -1 + randomBelow(3);
                        nextY += -1 + randomBelow(3);
                    }
                    clampCamera(nextX, nextY);
                    return;
                }
            case 27:
                drawGame();
                return;
            case 28:
                stopClocks();
                phase = 4;
                return;
            case 29:
                {
                    int levelMask;
                    switch (getEffectiveMode()) {
                        case 2:
                        case 5:
                            levelMask = 2097152;
                            break;
                        case 4:
                        case 13:
                            levelMask = 16777216;
                            break;
                        case 8:
                        case 9:
                        case 12:
                            levelMask = 8388608;
                            break;
                        case 10:
                        case 14:
                        case 16:
                            levelMask = 4194304;
                            break;
                        default:
                            levelMask = 0;
                            break;
                    }
                    int mask = 5 | levelMask;
                    loadMode = 16;
                    if (getElapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadAssets(mask)) {
                        loadMode = 0;
                        setPendingIndex(62);
                    }
                    return;
                }
            case 30:
                {
                    int mask = 9 | getResourceId();
                    if (getElapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadAssets(mask)) {
                        loadMode = 0;
                        setPendingIndex(62);
                    }
                    return;
                }
            case 31:
                {
                    AppTHQdahc app = midlet;
                    saveRecord("dahcgd");
                    stopGame();
                    return;
                }
            case 32:
                return;
            case 33:
                selectedLevel++;
                return;
            case 34:
                {
                    AppTHQdahc app = midlet;
                    moved = false;
                    cheatUnlocked = false;
                    // Demo play never changes the score or best scores, but it still reaches the
                    // unlock checks below.
                    if (!demoMode) {
                        scoreBeforeBonus = levelScore;
                        int level;
                        if ((level = getEffectiveMode()) != 14) {
                            // Levels 5 and 12 are scored with the reverse time rule, and level 14
                            // uses only its special score.
                            if (level != 5 && level != 12) {
                                levelScore += timeBonus();
                            } else {
                                levelScore += timeBonus();
                            }
                            levelScore += itemScore();
                            levelScore += totalBonus();
                        } else {
                            levelScore += specialScore();
                        }
                        levelScore = max(levelScore, 0);
                        newBestScore = false;
                        // Each game mode owns 12 consecutive slots in bestScores, cleared
                        // and perfectLevels. For example, mode 1 level 3 uses slot 15.
                        int slot = getEffectiveMode() + difficulty * 12;
                        if (bestScores[slot] < levelScore) {
                            bestScores[slot] = levelScore;
                            newBestScore = true;
                        }
                    }
                    if (levelWon && !isBonusRound()) {
                        // Levels below 10 unlock the next level of the same mode. Level 10 and
                        // above unlock the bonus once, and cheatUnlocked reports it only for
                        // this result.
                        if (getEffectiveMode() < 10) {
                            cleared[getEffectiveMode() + 1 + difficulty * 12] = true;
                        } else if (!allLevelsUnlocked) {
                            allLevelsUnlocked = true;
                            cheatUnlocked = true;
                            cleared[12] = true;
                        }
                        if (livesLost == 0) {
                            perfectLevels[getEffectiveMode() + difficulty * 12] = true;
                        }
                        // The first level from 0 to 10 that is not perfect in this mode stops the
                        // check. Slot 11 of the mode unlocks only when all eleven are perfect.
                        for (int level = 0; level <= 10; level++) {
                            if (!perfectLevels[level + difficulty * 12]) {
                                return;
                            }
                        }
                        cleared[11 + difficulty * 12] = true;
                        return;
                    }
                    return;
                }
            case 35:
                {
                    int mask = 9 | getResourceId();
                    loadMode = 1;
                    if (getElapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadAssets(mask)) {
                        // The value is copied only once loading has finished.
                        progressCounts[1] = progressCounts[0];
                        loadMode = 0;
                        setPendingIndex(62);
                    }
                    return;
                }
            case 36:
                // Finds the highest level reachable from 0 without a locked level in between. A
                // locked level stops the scan even if later ones are unlocked. Level 0 is chosen
                // even when it is locked.
                selectedLevel = 0;
                for (int level = 0; level < 12; level++) {
                    if (!cleared[level + difficulty * 12]) {
                        return;
                    }
                    selectedLevel = level;
                }
                return;
            case 37:
                {
                    int nextLevel;
                    // Right is checked before left, so holding both moves right. The selection is
                    // redrawn and a sound plays only when the index actually changes.
                    if ((nextLevel = stepSelection(selectedLevel, freeSlotCount(), true, isRightHeld(false) ? 1 : isLeftHeld(false) ? -1 : 0)) != selectedLevel) {
                        selectedLevel = nextLevel;
                        finishTransition();
                        markDirty(true);
                        playSelectSound();
                    }
                    return;
                }
            case 38:
                {
                    if (mapImage == null) {
                        // The off-screen map image is created once and kept for later runs.
                        mapImage = Image.createImage(206, 206);
                        mapGraphics = mapImage.getGraphics();
                    }
                    hitCount = 0;
                    int constant = isqrt(21218);
                    // The constant is shifted into the same 12-bit fixed point used by
                    // worldToView.
                    worldToView(0, constant << 12);
                    mapOriginY = cameraTargetY + 1;
                    mapOriginX = cameraTargetX + 1;
                    halfSpriteSize = tableLookup(9, 0, 0) >> 1;
                    int columns = gridWidth;
                    int rows = gridHeight;
                    for (int row = 0; row < rows; row++) {
                        // The map is drawn as a diamond. Each column moves 12 px right and 12
                        // down, and each row moves 12 px left and 12 down. Values are kept in
                        // tenths, but every term is a multiple of ten, so the division by 10 is
                        // exact. For example, with cameraX 100, mapOriginX 5 and mapOriginY 7,
                        // row 2 column 3 gives x = 100 - 5 - 24 + 36 = 107 and y = -7 + 24 + 36 =
                        // 53.
                        int scaledY = -mapOriginY * 10 + row * 120;
                        int scaledX = cameraX * 10 - mapOriginX * 10 - row * 120;
                        for (int column = 0; column < columns; column++) {
                            int x = scaledX / 10;
                            int y = scaledY / 10;
                            drawCellSprite(mapGraphics, column, row, x, y);
                            byte cell;
                            // Cells of 80 and above are map objects numbered from cell - 80. Every
                            // such cell except 82 also gets an effect.
                            if ((cell = mapCells[row * gridWidth + column]) >= 80) {
                                drawSideMarkers(mapGraphics, cell - 80, x, y + 8);
                                if (cell != 82) {
                                    int width = 17;
                                    int height = 17;
                                    // column and row positions are packed into one long and split again
                                    long packed;
                                    // Column and row positions are packed into one long and split
                                    // again. The high 32 bits give x and the low 32 bits give y.
                                    int objectX = (int) ((packed = (long) tileToPixel(column) << 32 | tileToPixelAlt(row) & 0xffffffffL) >> 32);
                                    int offsetX = 8;
                                    long packedAgain;
                                    int objectY = (int) (packedAgain = (long) tileToPixel(column) << 32 | tileToPixelAlt(row) & 0xffffffffL);
                                    int offsetY = 8;
                                    // Sizes and positions here are 12-bit fixed point. For
                                    // example, 17 << 12 = 69632, and the effect is placed 8 px
                                    // into the cell.
                                    spawnUnit(70, width << 12, height << 12, objectX + (offsetX << 12), objectY + (offsetY << 12));
                                }
                            } else if (cell == 76) {
                                drawSprite(mapGraphics, 28, x, y);
                            } else if (cell == 75) {
                                drawSprite(mapGraphics, 50, x, y);
                            }
                            scaledX += 120;
                            scaledY += 120;
                        }
                    }
                    // cells of type 75 are drawn a second time so they lie above everything else
                    for (int row = 0; row < rows; row++) {
                        int scaledY = -mapOriginY * 10 + row * 120;
                        int scaledX = cameraX * 10 - mapOriginX * 10 - row * 120;
                        for (int column = 0; column < columns; column++) {
                            int x = scaledX / 10;
                            int y = scaledY / 10;
                            byte cell;
                            if ((cell = mapCells[row * gridWidth + column]) == 75) {
                                drawSprite(mapGraphics, 50, x, y);
                            }
                            scaledX += 120;
                            scaledY += 120;
                        }
                    }
                    // Resets the clip to the whole 206 by 206 image after the tile and sprite
                    // calls.
                    mapGraphics.setClip(0, 0, 206, 206);
                    return;
                }
            case 39:
                {
                    int track = 4;
                    // This mapping of level to track is repeated in command 43, and the two must
                    // change together. Unlisted levels use track 4.
                    switch (getEffectiveMode()) {
                        case 0:
                        case 2:
                        case 3:
                        case 13:
                            track = 8;
                            break;
                        case 1:
                        case 5:
                        case 7:
                        case 11:
                        case 15:
                            track = 6;
                            break;
                        case 8:
                        case 12:
                        case 14:
                            track = 2;
                            break;
                        default:
                            break;
                    }
                    playSoundIndex(track);
                    return;
                }
            case 40:
                difficulty = 0;
                return;
            case 41:
                difficulty = 1;
                return;
            case 42:
                {
                    AppTHQdahc app = midlet;
                    saveRecord("dahcgd");
                    dismissPending();
                    return;
                }
            case 43:
                {
                    AppTHQdahc app = midlet;
                    int track = 4;
                    switch (getEffectiveMode()) {
                        case 0:
                        case 2:
                        case 3:
                        case 13:
                            track = 8;
                            break;
                        case 1:
                        case 5:
                        case 7:
                        case 11:
                        case 15:
                            track = 6;
                            break;
                        case 8:
                        case 12:
                        case 14:
                            track = 2;
                            break;
                        default:
                            break;
                    }
                    playSoundIndex(track);
                    clearInput();
                    finishTransition();
                    return;
                }
            case 44:
                playSoundIndex(2);
                return;
            case 45:
                {
                    AppTHQdahc app = midlet;
                    loadMode = 1;
                    if (getElapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadAssets(35)) {
                        loadMode = 0;
                        setPendingIndex(62);
                    }
                    return;
                }
            case 46:
                animating = false;
                return;
            case 47:
                {
                    int mask = getFlagMask();
                    loadMode = 64;
                    if (getElapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadAssets(mask)) {
                        loadMode = 0;
                        setPendingIndex(62);
                    }
                    return;
                }
            case 48:
                {
                    int mask = getFlagMask();
                    if (getElapsedTime() > 1000 && needsRedraw()) {
                        drawLoadingScreen();
                    }
                    if (loadAssets(mask)) {
                        loadMode = 0;
                        setPendingIndex(62);
                    }
                    return;
                }
            case 49:
                clearRecords();
                return;
            case 50:
                {
                    AppTHQdahc app = midlet;
                    loadLanguage(getLanguageIndex());
                    break;
                }
            default:
                break;
        }
    }

    public static final boolean processCode(int code) {
        if (code == 0) {
            return false;
        }
        if (code == -3) {
            return true;
        }
        if (code == -2) {
            // Uses the handler recorded last for the current state.
            int index = lastIndex[stateIndex];
            applyIndex(handlerIds[index]);
        } else if (code == -1) {
            // The state is reset and the queue cleared before destroyApp. notifyDestroyed then
            // tells the platform to end the MIDlet.
            stateIndex = 0;
            clearQueue();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (code == -4) {
            switchScreen(eventArgs[stateIndex], true);
        } else {
            // Codes from 1 to 64 switch screens directly, while codes from 65 upward run a
            // conditional chain.
            if (code >= 65) {
                int entry = tableLookup(2, code - 65, 0);
                // each entry: low byte is a condition, next byte a command, the upper bits the next code
                while (true) {
                    int action;
                    if (evaluateCondition((action = tableLookup(3, entry, 0)) & 0xff)) {
                        runCommand(action >> 8 & 0xff);
                        // The upper 16 bits are read unsigned with >>> and fed back in, so one
                        // code can run a chain of commands. The chain ends when it reaches 0,
                        // which returns false, or -3, which returns true without doing anything.
                        processCode(action >>> 16);
                        return true;
                    }
                    entry++;
                }
            }
            switchScreen(code, false);
        }
        return true;
    }

    public static final boolean evaluateCondition(int condition) {
        boolean result = true;
        // An unknown condition number keeps result at true.
        switch (condition & 0x7f) {
            case 1:
                result = true;
                break;
            case 2:
                result = levelWon;
                break;
            case 3:
                // queuePos < queueLength is checked first so queuedColorIds is never indexed past the
                // count.
                result = queuePos < queueLength && queuedColorIds[queuePos] != 0;
                break;
            case 4:
                result = queuePos < queueLength && queuedColorIds[queuePos] == 0;
                break;
            case 5:
                {
                    AppTHQdahc app = midlet;
                    // The queuePos > 0 test guards the read of the previous page.
                    result = (queuePos < queueLength && queuedColorIds[queuePos] != 0) && queuePos > 0 && queuedColorIds[queuePos - 1] == queuedColorIds[queuePos];
                    break;
                }
            case 6:
                {
                    AppTHQdahc app = midlet;
                    result = (queuePos < queueLength && queuedColorIds[queuePos] == 0) && queuePos > 0 && queuedColorIds[queuePos - 1] == queuedColorIds[queuePos];
                    break;
                }
            case 7:
                result = queuePos < queueLength - 1;
                break;
            case 8:
                result = animating;
                break;
            case 9:
                result = demoMode;
                break;
            case 10:
                // True when the seen flag differs from whether slot 11 of this mode is unlocked.
                result = allClearedSeen != cleared[11 + difficulty * 12];
                break;
            case 11:
                result = getEffectiveMode() == 11;
                break;
            case 12:
                {
                    // This condition has side effects: it loads the language list and always
                    // leaves a language selected. It returns true only when the player still has
                    // to choose one.
                    readLanguageOptions();
                    itemTotal = countCommas(languageNames);
                    // Setting -1 first means a missing stored preference stays out of range and
                    // leads to the prompt.
                    focusIndex = -1;
                    boolean needsChoice;
                    if (itemTotal == 1) {
                        setLanguage(0);
                        needsChoice = false;
                    } else {
                        loadRecord("dahcla");
                        if (focusIndex >= 0 && focusIndex < itemTotal) {
                            setLanguage(focusIndex);
                            needsChoice = false;
                        } else {
                            selectLocaleFromSystem();
                            if (focusIndex == -1) {
                                setLanguage(0);
                            }
                            needsChoice = true;
                        }
                    }
                    result = needsChoice;
                    break;
                }
            case 13:
                result = gameLinkEnabled;
                break;
            case 14:
                result = getEffectiveMode() == 10;
                break;
            case 15:
                result = newBestScore;
                break;
            case 16:
                result = cleared[selectedLevel + difficulty * 12];
                break;
            case 17:
                result = levelWon && !isBonusRound();
                break;
            case 18:
                result = allLevelsUnlocked;
                break;
            case 19:
                result = cheatUnlocked;
                break;
            case 20:
                result = getLanguageCount() > 1;
                break;
            default:
                break;
        }
        // conditions above 127 are negated
        if (condition > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    // Redraws the screen of the current state when anything requires it.
    public static final void paintScreen(Graphics graphics) {
        flagsCounter = getTimerTicks();
        int alwaysRedraw = (tableLookup(0, stateIndex, 1) & 0xff) != 0 ? 1 : 0;
        // Redrawing is skipped unless the screen is marked dirty, the state's table row asks for a
        // redraw on every paint (low byte of word 1), or the game is paused.
        if ((!dirty && alwaysRedraw == 0 && !isPaused() ? 0 : 1) == 0) {
            return;
        }
        dirty = false;
        // The busy flag from the previous frame is carried into forceOverlay for this paint, then
        // cleared so the next paint starts fresh.
        forceOverlay = fullRedraw;
        fullRedraw = false;
        beginFrame(graphics);
        switch (stateIndex) {
            case 1:
                showMessage(getText(37), true, false);
                break;
            case 2:
                showAlert(getText(4), true, false);
                break;
            case 3:
                showPrompt(getText(4), true);
                break;
            case 4:
                showPrompt(getText(4), true);
                drawText(getText(4), true, getStateCode() == 35);
                break;
            case 5:
                showPrompt(getText(4), true);
                break;
            case 6:
                showPrompt(getText(4), true);
                break;
            case 7:
                showLabel(getText(1));
                break;
            case 8:
                showFooter(getText(191));
                break;
            case 9:
                prepareScreen();
                showMessage(getText(0), false, true);
                break;
            case 10:
                drawMessage(getText(37), false, false, false);
                break;
            case 11:
                prepareScreen();
                break;
            case 12:
                showHome();
                break;
            case 13:
                showSplash(true);
                break;
            case 14:
                showMenu2();
                break;
            case 15:
                showSplash(true);
                break;
            case 16:
                showMenu2();
                break;
            case 17:
                if (isInteractive()) {
                    drawMessage(null, false, false, true);
                }
                break;
            case 18:
                showIntro();
                break;
            case 19:
                showSubmenu();
                break;
            case 20:
                showIntro();
                break;
            case 21:
                showSubmenu();
                break;
            case 22:
                showMessage(null, false, false);
                break;
            case 23:
                showAlert(getText(45), true, false);
                break;
            case 24:
                showNotice(getText(45), true, false);
                break;
            case 25:
                showNotice(getText((levelWon && !canContinue() ? 1 : 0) != 0 ? 217 : 218), false, false);
                break;
            case 26:
                renderOverlay();
                break;
            case 27:
                renderOverlay();
                break;
            case 28:
                renderOverlay();
                break;
            case 29:
                renderOverlay();
                break;
            case 30:
                showTextScreen(null);
                break;
            case 31:
                showNotice(getText(214), false, false);
                break;
            case 33:
                showMessage(getText(42), true, false);
                break;
            case 34:
                showMessage(getText(215), false, false);
                break;
            case 35:
                // The message text index is offset by the effective mode, so each mode has its own
                // consecutive text entry starting at 72.
                showMessage(getText(72 + getEffectiveMode()), false, false);
                if (isInteractive() || lastLevel != selectedLevel) {
                    lastLevel = selectedLevel;
                }
                int freeSlot = firstFreeSlot();
                // The left arrow appears only when there is an earlier entry, and the right arrow
                // only when selectedLevel is below the last occupied position
                // (firstFreeSlot() - 1).
                if (selectedLevel > 0) {
                    applyPackedRect(9289155268116483L, 0, 0);
                    drawUpArrow();
                    popTransform();
                }
                if (selectedLevel < freeSlot - 1) {
                    applyPackedRect(9289464505761795L, 0, 0);
                    drawDownArrow();
                    popTransform();
                }
                // The progress text is held back until the state has been shown for more than 500
                // ms.
                if (getElapsedTime() > 500) {
                    applyPackedRect(11259265364197422L, 0, 0);
                    drawWrappedText(AppTHQdahc.graphics, 0, 0, viewWidth, viewHeight, progressText(), 5, 7, 24);
                    popTransform();
                }
                break;
            case 36:
                Graphics gfx = AppTHQdahc.graphics;
                int pad = 0;
                setClipRegion(gfx, 0, 0, 176, 204);
                // 16777215 is 0xFFFFFF (white); 4473924 below is 0x444444 (dark grey).
                gfx.setColor(16777215);
                fillRectangle(gfx, 0, 0, 176, 204);
                Font font;
                int lineHeight = (font = defaultFont()).getHeight() + 2;
                int listHeight = 204 - lineHeight;
                // Rows shrink to fit when the list is taller than the area. The itemTotal == 0
                // guard avoids a division by zero. For example, a font height of 14 gives
                // lineHeight 16 and listHeight 188; 20 items give 188 / 20 = 9, so rows become 9
                // pixels high.
                int rowHeight = min(lineHeight, listHeight / (itemTotal == 0 ? 1 : itemTotal));
                gfx.setFont(font);
                // This centres the whole list vertically within listHeight. The footer line below
                // it is excluded.
                int rowY = (listHeight >> 1) - (itemTotal * rowHeight >> 1);
                for (int row = 0; row < itemTotal; row++) {
                    String label = getLanguageName(row);
                    if (focusIndex == row) {
                        gfx.setColor(4473924);
                        fillRectangle(gfx, 0, rowY, 176, rowHeight);
                        gfx.setColor(16777215);
                    } else {
                        gfx.setColor(4473924);
                    }
                    // Anchor 17 is HCENTER | TOP. The soft-key labels below use 36 (BOTTOM | LEFT)
                    // and 40 (BOTTOM | RIGHT).
                    gfx.drawString(label, 88, rowY + 1, 17);
                    rowY += rowHeight;
                }
                gfx.setColor(4473924);
                String rightText = getSelectText();
                gfx.drawString(getExitText(), 2, 202, 36);
                gfx.drawString(rightText, 174, 202, 40);
                break;
            case 37:
                showNotice(getHelpPageTitle(), true, false);
                break;
            case 38:
                showMessage(getText(42), true, true);
                break;
            case 39:
                showTextScreen(getHelpPageTitle());
                break;
            case 40:
                showLabelAnimated(getText(1));
                break;
            case 41:
                showLabelAnimated(getText(1));
                break;
            case 42:
                showLabelAnimated(getText(5));
                break;
            case 43:
                String label = levelLabel(selectedLevel);
                setMessageText(getText(2));
                replacePlaceholder(textBuffer, 0, label);
                showLabelAnimated(textBuffer.toString());
                break;
            case 44:
                label = levelLabel(selectedLevel);
                setMessageText(getText(3));
                replacePlaceholder(textBuffer, 0, label);
                showLabelAnimated(textBuffer.toString());
                break;
            case 45:
                showLabelAnimated(getText(5));
                break;
            case 46:
                showLabelAnimated(getText(1));
                break;
            case 47:
                int color = accentColor;
                AppTHQdahc.graphics.setColor(color);
                fillRectangle(AppTHQdahc.graphics, 0, 0, viewWidth, viewHeight);
                drawHeader(false);
                break;
            case 48:
                showFooter(getText(11));
                break;
            case 49:
                showLabel(null);
                break;
            case 50:
                showMessage(getText(217), true, false);
                break;
            case 51:
                showMessage(getText(218), true, false);
                break;
            case 52:
                showFooter(getText(12));
                break;
            case 53:
                int now = getElapsedTime();
                int frame = splashIndex;
                // The splash advances one image every 3000 ms and stops at index 2, so splashImages
                // must hold at least three images.
                if (now - splashTime > 3000 && frame < 2) {
                    frame++;
                }
                // When the screen is inactive and the image has not changed, nothing is drawn.
                if (!isInteractive() && frame == splashIndex) {
                    break;
                }
                clearScreen();
                AppTHQdahc.graphics.drawImage(splashImages[frame], 88, 102, 3);
                if (splashIndex != frame) {
                    splashIndex = frame;
                    splashTime = now;
                    if (splashIndex > 0) {
                        // The previous image is released after advancing. The sequence can only
                        // move forward, because earlier entries become null.
                        splashImages[splashIndex - 1] = null;
                    }
                }
                break;
            case 54:
                progressCounts[0] = 128;
                // This is elapsed time clamped to the remaining time, scaled to 0..128. For
                // example, 1500 of 3000 ms gives (1500 << 7) / 3000 = 64.
                progressCounts[1] = (min(getElapsedTime(), getSessionLength()) << 7) / getSessionLength();
                showLabelAnimated(getText(1));
                break;
            case 55:
                showNotice(gameLinkName, false, false);
                break;
            case 56:
                showPage(null, false);
                break;
            case 57:
                showPage(null, false);
                break;
            case 58:
                showTextScreen("");
                break;
            case 59:
                setMessageText(getText(196));
                replacePlaceholder(textBuffer, 0, String.valueOf(levelScore));
                showDialog(getText(214), false, textBuffer.toString(), false);
                break;
            case 60:
                showNotice("", true, false);
                break;
            case 61:
                showNotice(getText(214), false, false);
                break;
            case 62:
                showMessage(getText(41), false, false);
                break;
            case 63:
                showLabelAnimated(getText(6));
                break;
            case 64:
                showLabelAnimated(getText(1));
                break;
        }
        // The static graphics reference is cleared once the frame is drawn, so it is only usable
        // during this paint.
        AppTHQdahc.graphics = null;
        forceOverlay = false;
        audioEnabled = true;
    }

    public static final void updateSelection() {
        if (activeTextBox != null) {
            int newSel = activeTextBox.getSelection();
            // -128 is the "no selection" marker. Slots 0 and 5 are emptied before the new
            // selection is queued, so a stale entry never stays next to the new one.
            if (lastSelection != newSel) {
                removeQueued(softKeyActions[0]);
                removeQueued(softKeyActions[5]);
                if (newSel != -128) {
                    lastSelection = newSel;
                    queueItem(newSel);
                } else {
                    lastSelection = -128;
                    finishTransition();
                }
                markDirty(true);
            }
        }
    }

    public static final void finishTransition() {
        // The queue is rebuilt only when not busy and when the available commands no longer match
        // what is queued.
        if (!inTransition) {
            if (!hasPendingChanges()) {
                return;
            }
            clearQueue();
            applyStates();
            markDirty(true);
        }
    }

    private static final void enterState() {
        flagA = false;
        audioEnabled = false;
        stateEntered = false;
        // Bits 16..23 of word 0 in the state's row hold the entry command. Bits 8..15 hold the
        // per-exit command and bits 24..31 the once-only exit command (see exitState).
        runCommand(tableLookup(0, stateIndex, 0) >> 16 & 0xff);
        int mode;
        // Mode 1 opens the state's text box. Mode 2 records the scroll range and forces the counter
        // below the start value.
        if ((mode = tableLookup(0, stateIndex, 2) & 0xff) == 1) {
            openTextBox();
        } else if (mode == 2) {
            scrollStart = getValue();
            scrollEnd = getCounter();
            if (scrollEnd >= scrollStart) {
                scrollEnd = scrollStart - 1;
                setCounter(scrollEnd);
            }
        }
        applyStates();
        timer.reset();
        stateStartTime = getTimerTicks();
        // The session deadline is set only when the condition stored under flag 57 holds. The
        // upper 16 bits of word 1 give the duration, and a zero duration means no deadline
        // (Integer.MAX_VALUE).
        if (evaluateCondition(getFlagValue(57) & 0xff)) {
            int duration;
            if ((duration = tableLookup(0, stateIndex, 1) >>> 16) > 0) {
                stateDeadline = stateStartTime + duration;
                return;
            }
            stateDeadline = Integer.MAX_VALUE;
        }
    }

    private static final void exitState() {
        int commands = tableLookup(0, stateIndex, 0);
        // flagA guards the top-byte command so it runs at most once per state, even if exitState
        // is reached again before enterState resets the flag.
        if (!flagA) {
            runCommand(commands >>> 24);
            flagA = true;
        }
        runCommand(commands >> 8 & 0xff);
        // The shared current player is cleared only when this state owned one.
        if (activeTextBox != null) {
            AudioPlayer.current = null;
        }
        activeTextBox = null;
        scrollStart = 0;
        scrollEnd = 0;
        clearQueue();
        clearKeyTimes();
    }

    public static final int getFlagValue(int index) {
        // The lookup key packs the state in the low 16 bits and the flag index in the upper bits.
        // For example, state 12 and index 57 give 12 | 57 << 16 = 3735564.
        int key = stateIndex | index << 16;
        int tableIndex = 4;
        // Table 4 is a flat array of rows whose stride is tableColumns[4]. The search is linear and
        // takes the first matching row.
        int count = dataTables[tableIndex].length / tableColumns[tableIndex];
        int row = 0;
        int found;
        while (true) {
            if (row >= count) {
                found = -1;
                break;
            }
            if (tableLookup(4, row, 0) == key) {
                found = row;
                break;
            }
            row++;
        }
        int foundCopy = found;
        // A flag with no row for this state reads as 0.
        if (found == -1) {
            return 0;
        }
        return tableLookup(4, foundCopy, 1);
    }

    // Bit n of a state's mask marks command n as available in that state.
    public static void resetTables() {
        clearQueue();
        stateMask[1] = 13086230016L;
        stateMask[2] = 0L;
        stateMask[3] = 17408L;
        stateMask[4] = 1024L;
        stateMask[5] = 8193L;
        stateMask[6] = 8193L;
        stateMask[7] = 0L;
        stateMask[8] = 192L;
        stateMask[9] = 1996490240L;
        stateMask[10] = 0L;
        stateMask[11] = 131072L;
        stateMask[12] = 0L;
        stateMask[13] = 0L;
        stateMask[14] = 24577L;
        stateMask[15] = 0L;
        stateMask[16] = 24577L;
        stateMask[17] = 0L;
        stateMask[18] = 0L;
        stateMask[19] = 24577L;
        stateMask[20] = 0L;
        stateMask[21] = 24577L;
        stateMask[22] = 294485758464L;
        stateMask[23] = 0L;
        stateMask[24] = 1024L;
        stateMask[25] = 4097L;
        stateMask[26] = 36864L;
        stateMask[27] = 69632L;
        stateMask[28] = 1L;
        stateMask[29] = 4096L;
        stateMask[30] = 1L;
        stateMask[31] = 1L;
        stateMask[32] = 0L;
        stateMask[33] = 1536L;
        stateMask[34] = 13194139534848L;
        stateMask[35] = 1536L;
        stateMask[36] = 108086391056891904L;
        stateMask[37] = 1024L;
        stateMask[38] = 1536L;
        stateMask[39] = 1024L;
        stateMask[40] = 0L;
        stateMask[41] = 0L;
        stateMask[42] = 0L;
        stateMask[43] = 0L;
        stateMask[44] = 0L;
        stateMask[45] = 0L;
        stateMask[46] = 0L;
        stateMask[47] = 0L;
        stateMask[48] = 192L;
        stateMask[49] = 0L;
        stateMask[50] = 2748779069952L;
        stateMask[51] = 3298534883840L;
        stateMask[52] = 192L;
        stateMask[53] = 0L;
        stateMask[54] = 0L;
        stateMask[55] = 1L;
        stateMask[56] = 192L;
        stateMask[57] = 192L;
        stateMask[58] = 1L;
        stateMask[59] = 1L;
        stateMask[60] = 1L;
        stateMask[61] = 1L;
        stateMask[62] = 1536L;
        stateMask[63] = 0L;
        stateMask[64] = 0L;
        switchScreen(32, false);
    }

    private static final void applyStates() {
        int index = 0;
        // Each set bit in the mask is a command index, counted from bit 0. The command is queued
        // only if the condition stored under its flag value holds for this state.
        for (long mask = stateMask[stateIndex]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && evaluateCondition(getFlagValue(index) & 0xff)) {
                queueItem(index);
            }
            index++;
        }
        int last;
        // A remembered position past the end of the new list is clamped to the last entry.
        if ((last = lastIndex[stateIndex]) > 0 && last > queueSize - 1) {
            lastIndex[stateIndex] = queueSize - 1;
        }
        // Resetting lastSelection to the -128 marker makes updateSelection treat the player's
        // current selection as a change and queue it again.
        lastSelection = -128;
        updateSelection();
    }

    public static final void queueItem(int index) {
        int slot;
        // Commands of kind 2 go into a variable-length list. Any other kind value names a single
        // fixed slot, and queueing there replaces the previous occupant.
        if ((slot = tableLookup(1, index, 0)) == 2) {
            handlerIds[queueSize++] = index;
            return;
        }
        softKeyActions[slot] = index;
    }

    public static final void removeQueued(int index) {
        if (index == -128) {
            return;
        }
        int slot;
        if ((slot = tableLookup(1, index, 0)) == 2) {
            for (int pos = 0; pos < queueSize; pos++) {
                if (handlerIds[pos] == index) {
                    // The tail is shifted left by one. The last array element is left duplicated
                    // but lies beyond queueSize.
                    System.arraycopy(handlerIds, pos + 1, handlerIds, pos, handlerIds.length - (pos + 1));
                    queueSize--;
                    return;
                }
            }
            return;
        }
        // Removing a fixed-slot command empties its slot regardless of which command currently
        // occupies it.
        softKeyActions[slot] = -128;
    }

    private static final boolean hasPendingChanges() {
        int index = 0;
        // This reports true as soon as one available command's condition disagrees with its queued
        // status. It queues nothing itself.
        for (long mask = stateMask[stateIndex]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (evaluateCondition(getFlagValue(index) & 0xff)) {
                    if (!isQueued(index)) {
                        return true;
                    }
                } else if (isQueued(index)) {
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    private static final boolean isQueued(int index) {
        int slot;
        if ((slot = tableLookup(1, index, 0)) == 2) {
            int found = 0;
            for (int pos = 0; pos < queueSize; pos++) {
                if (handlerIds[pos] == index) {
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                return true;
            }
            return false;
        }
        if (softKeyActions[slot] == index) {
            return true;
        }
        return false;
    }

    public static final void clearQueue() {
        // The list is emptied by length alone; fixed slots are reset to the -128 empty marker.
        queueSize = 0;
        for (int index = 0; index < softKeyActions.length; index++) {
            softKeyActions[index] = -128;
        }
    }

    public static final boolean checkSelection() {
        // An empty list never changes selection.
        if (getLength() == 0) {
            return false;
        }
        int current;
        int next = current = getCurrentValue();
        // Only the listed states step the selection here. In every other state the value stays and
        // false is returned.
        switch (stateIndex) {
            case 1:
            case 9:
            case 22:
            case 34:
            case 50:
            case 51:
                next = stepSelectionByDirection(getCurrentValue(), getLength(), true);
                break;
        }
        if (next != current) {
            setCurrentValue(next);
            return true;
        }
        return false;
    }

    public static final void drawPanel(int kind, Graphics graphics, int x, int y, int width, int height, int frame) {
        // Unknown kinds draw nothing.
        switch (kind) {
            case 1:
                midlet.drawNormalBox(graphics, x, y, width, height, frame);
                return;
            case 2:
                midlet.drawHighlightBox(graphics, x, y, width, height, frame);
                return;
            case 3:
                midlet.drawSlider(graphics, x, y, width, height, frame);
                return;
            case 4:
                midlet.drawMeter(graphics, x, y, width, height, frame);
                return;
            default:
                return;
        }
    }

    public static final void resetInput() {
        difficulty = 0;
        allLevelsUnlocked = false;
        cheatUnlocked = false;
    }

    public static String getTitleText2() {
        return getText(213);
    }

    public static final int shiftRight12(int value) {
        return value >> 12;
    }

    // Rotates the point by -45 degrees around the camera, in 12-bit fixed point.
    public static final void computeRotation(int x, int y) {
        int dx;
        // Only x is taken relative to the camera; y is used as given. Both are scaled by 4096, so
        // deltaX and deltaY come out in 12-bit fixed point.
        int xs = (dx = x - cameraX) << 12;
        int yCopy = y;
        int ys = y << 12;
        int xCos = sinScaled(-45 + 90, xs);
        int ySin = sinScaled(-45, ys);
        int yCos = sinScaled(-45 + 90, ys);
        int xSin = sinScaled(-45, xs);
        deltaX = xCos - ySin;
        deltaY = yCos + xSin;
    }

    // Rotates the point back by 45 degrees and converts it to screen coordinates.
    public static final void worldToView(int x, int y) {
        int xCos = sinScaled(45 + 90, x);
        int ySin = sinScaled(45, y);
        int yCos = sinScaled(45 + 90, y);
        int xSin = sinScaled(45, x);
        // The inverse step shifts back by 12 and adds cameraX back to x only, matching
        // computeRotation, which subtracts it from x only.
        cameraTargetX = shiftRight12(xCos - ySin) + cameraX;
        cameraTargetY = shiftRight12(yCos + xSin);
    }

    public static final int toTileIndex(int value) {
        // tileSize is 17 << 12 = 69632, so one tile spans 17 units in 12-bit fixed point. This
        // rounds to the nearest tile, with an exact half rounding down. For example, 110000 leaves
        // a remainder of 40368 > 34816 and gives tile 2. Negative values round toward zero.
        return value / tileSize + (value % tileSize > tileSize / 2 ? 1 : 0);
    }

    public static final int tileToPixel(int tile) {
        return tile * tileSize;
    }

    public static final int tileToPixelAlt(int tile) {
        return tile * tileSize;
    }

    // Approximates the length of (dx, dy); above the limit it returns the 12-bit fixed point ratio to it.
    public static final int computeDistanceRatio(int dx, int dy, int limit) {
        int xCopy = dx;
        int absX = dx < 0 ? -xCopy : xCopy;
        int yCopy = dy;
        int absY = dy < 0 ? -yCopy : yCopy;
        int maxVal;
        // Addition binds tighter than the shift, so this is (absX + absY) * 2.
        if ((maxVal = max((absX + absY << 1) / 3, max(absX, absY))) > limit) {
            // The shift is done in long to avoid overflow before dividing.
            return (int) (((long) maxVal << 12) / limit);
        }
        return 4096;
    }

    public static final boolean withinRadius(int dx, int dy, int radius) {
        // Squared distances are compared, so no root is needed. Each square is taken in long and
        // shifted down by 12, which keeps fixed-point values in the same scale as the squared
        // radius.
        if ((int) ((long) dx * (long) dx >> 12) + (int) ((long) dy * (long) dy >> 12) <= (int) ((long) radius * (long) radius >> 12)) {
            return true;
        }
        return false;
    }

    public static final void initObjectTables() {
        // The arrays are allocated once, the first time this runs. Every call, including later
        // ones, resets them through clearTables.
        if (slotKind == null) {
            anchorX = new int[53];
            anchorY = new int[53];
            slotKind = new byte[53];
            posX = new int[53];
            posY = new int[53];
            slotWidth = new int[53];
            slotHeight = new int[53];
            slotTimer = new int[53];
            renderOrder = new int[53];
            buildingFacing = new byte[18];
            buildingFacingTime = new int[18];
            buildingFrame = new byte[18];
            buildingGroup = new byte[18];
            buildingOrder = new byte[18];
            buildingOrderTime = new int[18];
            buildingOrderTarget = new int[18];
            buildingHealth = new byte[18];
            buildingDeadline = new int[18];
            lastStepX = new int[53];
            lastStepY = new int[53];
            rallyY = new int[18];
            rallyX = new int[18];
            ownerCount = new int[18];
            groupGoalMarker = new byte[18];
            groupState = new byte[18];
            groupStateTime = new int[18];
            projectileTargetX = new int[15];
            projectileTargetY = new int[15];
            projectilePayloadA = new int[15];
            projectilePayloadB = new int[15];
            projectileStartTime = new int[15];
            projectileHeading = new int[15];
            linkedUnit = new int[15];
            unitIntact = new byte[20];
            labels = new String[5];
        }
        clearTables();
    }

    public static final void clearTables() {
        // -1 marks an empty entry in the 53-entry tables. slotTimer starts at Integer.MAX_VALUE.
        for (int index = 0; index < 53; index++) {
            anchorX[index] = -1;
            anchorY[index] = -1;
            slotKind[index] = -1;
            posX[index] = -1;
            posY[index] = -1;
            renderOrder[index] = -1;
            slotTimer[index] = Integer.MAX_VALUE;
        }
        for (int index = 0; index < 18; index++) {
            buildingFrame[index] = 0;
            // Facings start at 1, not 0.
            buildingFacing[index] = 1;
            buildingGroup[index] = -1;
            buildingOrderTarget[index] = -1;
            ownerCount[index] = 0;
            rallyX[index] = -1;
            rallyY[index] = -1;
            buildingFacingTime[index] = 0;
            groupGoalMarker[index] = -1;
            groupState[index] = 0;
            buildingDeadline[index] = -1;
        }
        clearMessages();
        activeUnits = 0;
        activeBuildings = 0;
        activeProjectiles = 0;
        activeNonTargets = 0;
        lastPlayerTime = 0;
        lastEnemyTime = 0;
        baseSlot = -1;
        messageSlot = -1;
        bestScore = 0;
        bossSlot = -1;
        goalMarker = -1;
        bonusCell = -1;
        dialogDirty = false;
        dialogReady = true;
    }

    public static final void beamInPlayerUnit(int baseX, int baseY) {
        // spawnProjectile returns -1 when it cannot place the object. The fallback is to spawn a
        // building at the same spot and start enemyClock.
        int slot = spawnProjectile(54, 1, baseX, baseY, -1, -1, -1, -1, -1);
        baseScreenX = baseX;
        baseScreenY = baseY;
        if (slot != -1) {
            slotTimer[slot] = 1600;
            return;
        }
        spawnBuilding(0, baseX, baseY, (byte) 0);
        enemyClock.start();
    }

    public static final void beamOutPlayerUnit() {
        updateBuildings();
        // With no base slot, and likewise when the spawn fails, pending index 64 is set instead.
        if (baseSlot == -1) {
            setPendingIndex(64);
            return;
        }
        int slot;
        if ((slot = spawnProjectile(55, 1, anchorX[baseSlot], anchorY[baseSlot], -1, -1, -1, -1, -1)) != -1) {
            slotTimer[slot] = 1600;
            // The base slot is released only after its replacement was spawned at the base's
            // coordinates.
            releaseSlot(baseSlot);
            return;
        }
        setPendingIndex(64);
    }

    public static final void updateObjects() {
        int now = playerTime();

        if (active) {
            updateUnits();
            updateUnitMoves();
        }

        // When updateRoute releases an object it returns false and the same index is visited
        // again; the loop moves on only once that slot reads -1 or updateRoute returns true.
        for (int i = 0; i < 15; i++) {
            if (slotKind[i + 38] != -1 && !updateRoute(i)) {
                i--;
            }
        }

        // Paths are cleared only on odd frames.
        int oddFrame = (frameCount2 & 1) == 1 ? 1 : 0;

        // Slots 0..19 block units, 20..37 are units and 38..52 are moving objects. Handlers that
        // read projectilePayloadA[slot - 38] need slot >= 38.
        for (int slot = 0; slot < 53; slot++) {
            if (slotKind[slot] != -1) {
                // Integer.MAX_VALUE marks an object with no expiry; it is never decremented and
                // never fires.
                if (slotTimer[slot] != Integer.MAX_VALUE) {
                    slotTimer[slot] -= now - lastPlayerTime;

                    if (slotTimer[slot] < 0) {
                        // 1 when the object was released and is skipped for the rest of this frame
                        int released;
                        label32: {
                            byte kind = slotKind[slot];
                            if (kind >= 0 && kind <= 10) {
                                worldToView(anchorX[slot], anchorY[slot]);

                                if (kind == 7) {
                                    spawnEffect(4, anchorX[slot], posY[slot]);
                                } else if (kind != 0) {
                                    Assets.explode(cameraTargetX << 12, cameraTargetY << 12, 1000, 1024, slot);

                                    for (int piece = 0; piece < 3; piece++) {
                                        // Gives offsets of -7..7 if randomBelow(15) returns 0..14.
                                        int jitterX = -7 + randomBelow(15);
                                        int jitterY = -7 + randomBelow(15);

                                        drawSpriteOnMap(44, cameraTargetX + jitterX, cameraTargetY + jitterY, randomBelow(5));
                                    }
                                }
                            } else if (kind == 64) {
                                // Example: projectilePayloadA 45 gives 90 / 30 = 3.
                                spawnEffect((projectilePayloadA[slot - 38] << 1) / 30, anchorX[slot], anchorY[slot]);
                            } else if (kind == 53) {
                                updateBuildings();
                            } else if (kind == 49) {
                                awardForUnit(projectilePayloadA[slot - 38], slot);
                            } else if (kind == 71) {
                                if (livesLeft <= 0 && !levelFailed) {
                                    failLevel();
                                } else if (!levelFailed) {
                                    beamInPlayerUnit(anchorX[slot], anchorY[slot]);
                                }
                            } else if (kind == 54) {
                                spawnBuilding(0, anchorX[slot], anchorY[slot], (byte) 0);
                                if (dialogReady) {
                                    int mode;
                                    if ((mode = getEffectiveMode()) != 14 && mode != 10) {
                                        showMessageBox(0);
                                    }

                                    dialogReady = false;
                                } else {
                                    enemyClock.reset();
                                }
                            } else if (kind == 55) {
                                setPendingIndex(64);
                            } else if (kind == 58) {
                                byte marker = (byte) projectilePayloadA[slot - 38];
                                loadMarkerPosition(marker);
                                int pillar;
                                if ((pillar = spawnProjectile(57, 1, screenSlotX, screenSlotY, -1, -1, -1, marker, -1)) != -1) {
                                    slotTimer[pillar] = 1600;
                                } else {
                                    Events.spawnGroup(10, 1, marker, (byte) -1, (byte) -1, (byte) 10, true);
                                }
                            } else if (kind == 57) {
                                Events.spawnGroup(10, 1, (byte) projectilePayloadA[slot - 38], (byte) -1, (byte) -1, (byte) 10, true);
                            } else if (kind == 59) {
                                damageRadius(6, anchorX[slot], anchorY[slot], true);
                                loadMarkerPosition(81);
                                worldToView(screenSlotX, screenSlotY);

                                cameraTargetY += 17;
                                int row = 0;
                                while (row < 8) {
                                    // row * 120 / 10 is row * 12. Rows move x and y by -12;
                                    // columns move x by +12 and y by -12, giving an 8 by 8
                                    // diamond. Sparks appear only on the first 3 rows, 24 of 64
                                    // tiles.
                                    int rowX = cameraTargetX - row * 120 / 10;
                                    int rowY = cameraTargetY - row * 120 / 10;
                                    int col = 0;
                                    while (col < 8) {
                                        int cellX = rowX + col * 120 / 10;
                                        int cellY = rowY - col * 120 / 10;

                                        drawSpriteOnMap(29, cellX, cellY, 0);

                                        if (row < 3) {
                                            int sparkX = cellX + (17 + randomBelow(17));
                                            int sparkY = cellY + (17 + randomBelow(17));

                                            Assets.spawnParticle(sparkX << 12, sparkY << 12, 2000, 9);
                                        }

                                        col++;
                                    }

                                    row++;
                                }
                            } else if (kind == 50) {
                                // The marker queue shifts one place: heldMarker takes
                                // pendingMarker, pendingMarker takes queuedMarker, and queuedMarker
                                // empties.
                                if (projectilePayloadA[slot - 38] == pendingMarker) {
                                    if (baseSlot != -1) {
                                        byte group = buildingGroup[baseSlot - 20];
                                        loadMarkerPosition(pendingMarker);
                                        rallyX[group] = screenSlotX;
                                        rallyY[group] = screenSlotY;
                                        heldMarker = pendingMarker;
                                        pendingMarker = queuedMarker;
                                        queuedMarker = -1;
                                    }

                                    // This object is kept with its timer disabled instead of
                                    // released, and it falls through to the per-frame handling
                                    // below.
                                    slotTimer[slot] = Integer.MAX_VALUE;
                                    released = 0;
                                    break label32;
                                }
                            }
                            // Every other expired object is released and skips the rest of this
                            // frame.
                            releaseSlot(slot);
                            released = 1;
                        }
                        if (released != 0) {
                            continue;
                        }
                    }
                }

                if (slot >= 38) {
                    int index = slot - 38;
                    if (slotKind[slot] >= 62 && slotKind[slot] <= 69 || slotKind[slot] == 14) {
                        if (oddFrame != 0) {
                            updateSpriteOffset(slot);
                        }

                        collidesWithAny(slot);
                    }
                    if (slotKind[slot] == 71) {
                        int startTime = projectileStartTime[index];
                        // For kind 71, projectilePayloadA steps through 0, 1, 2. Both steps wait until
                        // 500 after projectileStartTime, so step 1 runs on the next frame that
                        // qualifies.
                        if (projectilePayloadA[index] == 0 && now - startTime > 500 && baseSlot != -1) {
                            spawnEffect(2, anchorX[baseSlot] - (slotWidth[baseSlot] >> 1), anchorY[baseSlot] - (slotHeight[baseSlot] >> 1));

                            projectilePayloadA[index]++;
                        } else if (projectilePayloadA[index] == 1 && now - startTime > 500 && baseSlot != -1) {
                            int effect;
                            if ((effect = spawnProjectile(47, tableLookup(9, 0, 0), anchorX[baseSlot], anchorY[baseSlot], -1, -1, -1, 0, -1)) != -1) {
                                slotTimer[effect] = 500;
                            }
                            // Gives the base unit a 250 expiry timer.
                            slotTimer[baseSlot] = 250;
                            projectilePayloadA[index]++;
                        }
                    }
                }
            }
        }

        sortRenderOrder();
        // Must stay after the loop, because every timer above is decremented by
        // now - lastPlayerTime, the time since the previous call.
        lastPlayerTime = now;
    }

    public static final void updateUnits() {

	int tileX = 0;
	int tileY = 0;
	int reloadDelay = 0;
	int aimAngle = 0;
	int targetDy = 0;
	int angle = 0;
	int stepX = 0;
	int stepY = 0;
	int aimX = 0;
	int aimY = 0;
	if (!active || baseSlot == -1 || levelFailed)
	    return;
	// This is the shared clock for every timestamp comparison below.
	int now = enemyTime();
	// Firing runs every 5th frame and order checks every 4th; the loop is skipped when neither
	// holds.
	boolean fireFrame = frameCount2 % 5 == 0;
	boolean orderFrame = (frameCount2 & 0x3) == 0;
	if (fireFrame || orderFrame) {
	    for (int i = 0; i < 18; i++) {
		int slot = i + 20;
		if (orderFrame && slotKind[slot] != -1 && slotTimer[slot] == Integer.MAX_VALUE) {
		    if (goalMarker != -1 && slot == baseSlot) {
			loadMarkerPosition(goalMarker);
			if (withinRadius(screenSlotX - (anchorX[slot] - (slotWidth[slot] >> 1)), screenSlotY - (anchorY[slot] - (slotHeight[slot] >> 1)), tileSize))
			    completeLevel();
		    }
		    if (slot != baseSlot) {
			switch (buildingOrder[i]) {
			// Order timeouts: states 4 and 11 revert to 0 after 500 and state 5 after 5000; states
			// 12 and 9 switch to 11 after 6000 and 12000. State 2 never times out.
			case 4:
			    if (now > buildingOrderTime[i] + 500) {
				setUnitOrder(i, (byte) 0, -1, false);
				if (groupState[buildingGroup[i]] != 7)
				    setGroupState(buildingGroup[i], (byte) 7, i, false);
			    }
			    break;
			case 11:
			    if (buildingOrderTime[i] + 500 < now)
				setUnitOrder(i, (byte) 0, -1, false);
			    break;
			case 5:
			    if (now > buildingOrderTime[i] + 5000)
				setUnitOrder(i, (byte) 0, -1, false);
			    break;
			case 12:
			    if (now > buildingOrderTime[i] + 6000)
				setUnitOrder(i, (byte) 11, -1, true);
			    break;
			case 9:
			    if (now > buildingOrderTime[i] + 12000)
				setUnitOrder(i, (byte) 11, -1, true);
			    break;
			case 2:
			    break;
			default:
			    byte group = buildingGroup[i];
			    int rallyDx = rallyX[group] - anchorX[slot];
			    int rallyDy = rallyY[group] - anchorY[slot];
			    // 102400 equals 25 << 12, and the 32768 below equals 8 << 12.
			    if (groupState[group] == 8 && withinRadius(rallyDx, rallyDy, 102400)) {
				setGroupState(group, (byte) 10, i, false);
				break;
			    }
			    if (withinRadius(rallyDx, rallyDy, 32768)) {
				loadMarkerPosition(groupGoalMarker[group]);
				if (rallyX[group] == screenSlotX && rallyY[group] == screenSlotY) {
				    releaseSlot(slot);
				    bestScore++;
				    // With difficulty2 above 1, reaching the goal always opens menu 3 and never
				    // wins here.
				    if (difficulty2 > 1 || bestScore <= remainingMoves())
					showMessageBox(3);
				    else
					failLevel();
				} else if (groupState[group] != 9) {
				    if (rallyPointSlot != -1) {
					tileX = toTileIndex(rallyX[group]);
					tileY = toTileIndex(rallyY[group]);
					// Row-major grid index.
					byte litFlag = litFlags[tileY * gridWidth + tileX];
					// The continue also skips the group handling at the bottom of the loop for
					// this index.
					if (litFlag == 31 && tryFinishRally(slot))
					    continue;
				    }
				    rallyX[group] = screenSlotX;
				    rallyY[group] = screenSlotY;
				}
			    }
			    break;
			}
		    }
		}
		// From here i is used as a group index, the value stored in buildingGroup, not as a unit
		// index.
		if (ownerCount[i] > 0) {
		    // Passes only when the group is in state 2 and more than 500 has passed since groupStateTime;
		    // state 5 can never satisfy it.
		    if ((groupState[i] != 5 || groupStateTime[i] + 5000 >= now) && groupState[i] == 2 && groupStateTime[i] + 500 < now) {
			int memberSlot = findUnitSlot(i);
			// Units of kind below 6 give state 7; the rest give state 8.
			setGroupState(i, slotKind[memberSlot] < 6 ? (byte) 7 : (byte) 8, memberSlot - 20, false);
		    }
		    if (fireFrame && groupState[i] == 10) {
			for (int unit = 0; unit < 18; unit++) {
			    int unitSlot = unit + 20;
			    if (slotKind[unitSlot] != -1) {
				if (buildingGroup[unit] == i) {
				    // Reload delay depends on difficulty: gridX for kinds below 8, colorTable2
				    // from 8 up.
				    reloadDelay = gridX[difficulty];
				    if (slotKind[unitSlot] >= 8)
					reloadDelay = colorTable2[difficulty];
				    if (buildingOrder[unit] == 0) {
					buildingFrame[unit] = 4;
					tryMove(unit, findTargetFor(unit));
				    } else if (buildingOrder[unit] == 2 && now > buildingOrderTime[unit] + reloadDelay) {
					buildingFrame[unit] = 4;
					int target = buildingOrderTarget[unit];
					if (target == -1)
					    target = findTargetFor(unit);
					if (target != -1) {
					    int targetDx = anchorX[target] - anchorX[unitSlot];
					    targetDy = anchorY[target] - anchorY[unitSlot];
					    // Packs dx into the high 32 bits and dy into the low 32 bits; the mask
					    // keeps a negative dy from sign-extending over dx.
					    aimAngle = angleOf(((long) targetDx << 32) | ((long) targetDy & 0xffffffffL));
					    // Kind 10 fires three shots, at the aim angle -20, +0 and +20.
					    if (slotKind[unitSlot] == 10) {
						int shotAngle = aimAngle - 20;
						for (int shot = 0; shot < 3; shot++) {
						    angle = 360 - shotAngle;
						    // The sine of angle + 90 gives the x component; the y component is
						    // negated.
						    stepX = sinScaled(angle + 90, sinePhase);
						    stepY = -sinScaled(angle, sinePhase);
						    aimX = anchorX[unitSlot] + stepX;
						    aimY = anchorY[unitSlot] + stepY;
						    spawnProjectile(67, 2 << 12, anchorX[unitSlot], anchorY[unitSlot], aimX, aimY, unit, -1, 0);
						    shotAngle += 20;
						}
					    } else {
						angle = 360 - aimAngle;
						stepX = sinScaled(angle + 90, sinePhase);
						stepY = -sinScaled(angle, sinePhase);
						aimX = anchorX[unitSlot] + stepX;
						aimY = anchorY[unitSlot] + stepY;
						spawnProjectile(67, 2 << 12, anchorX[unitSlot], anchorY[unitSlot], aimX, aimY, unit, -1, 0);
					    }
					    // Resets the reload timer.
					    buildingOrderTime[unit] = now;
					    int effect = spawnProjectile(60, 2 << 12, anchorX[unitSlot], anchorY[unitSlot], -1, -1, unit, -1, 0);
					    if (effect != -1)
						slotTimer[effect] = 150;
					    setUnitDirection(unit, (byte) dominantAxisBits(posX[target] - posX[unitSlot], posY[target] - posY[unitSlot]), false);
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	}
    }

  private static final void updateUnitMoves() {

    for (int i = 0; i < 18; i++) {
      byte kind;
      if ((kind = slotKind[i + 20]) != -1)
        if (slotTimer[i + 20] == Integer.MAX_VALUE)
          updateUnitMove(i);
    }

  }

  public static final int getRallyX(int unit) {
    byte group = buildingGroup[unit];
    // Returns -1 while the unit has an active order; updateUnitMove treats -1 as no rally point.
    if (buildingOrder[unit] != 0)
      return -1;
    return rallyX[group];
  }

  public static final int getRallyY(int unit) {
    byte group = buildingGroup[unit];
    if (buildingOrder[unit] != 0)
      return -1;
    return rallyY[group];
  }

  private static final void updateUnitMove(int unit) {
    byte group = buildingGroup[unit];
    byte state = groupState[group];
    int speed;
    // groupStateSpeeds gives the speed for each group state; 0 means that state does not move.
    if ((speed = groupStateSpeeds[state]) == 0 || baseSlot == -1)
      return;
    int slot = unit + 20;
    int unitX = anchorX[slot];
    int unitY = anchorY[slot];
    int stepX = 0;
    int stepY = 0;
    int targetX = getRallyX(unit);
    int targetY = getRallyY(unit);
    if (state > 4 && targetX != -1 && targetY != -1) {
      // Direction bits: 2 = +x, 8 = -x, 4 = +y, 1 = -y
      byte dirBits = buildingFacing[unit];
      // Each axis becomes +17, -17 or 0, and opposite bits cancel. Bits 0x2|0x4 give (17, 17),
      // which the next lines shift left by 12.
      stepX = ((((dirBits & 0x2) == 0) ? 0 : 1) + (((dirBits & 0x8) == 0) ? 0 : -1)) * 17;
      dirBits = buildingFacing[unit];
      stepY = ((((dirBits & 0x4) == 0) ? 0 : 1) + (((dirBits & 0x1) == 0) ? 0 : -1)) * 17;
      stepX <<= 12;
      stepY <<= 12;
      if (buildingFacingTime[unit] + 500 < enemyTime()) {
        // Steers straight at the rally point once more than 500 has passed since the last facing
        // change. ownerCount of the group must be nonzero here. Example: 40960 left to go with
        // ownerCount 2 gives a step of 10240.
        stepX = (targetX - unitX) / (ownerCount[group] << 1);
        stepY = (targetY - unitY) / (ownerCount[group] << 1);
      }
      if (slot == baseSlot) {
        int dx = targetX - unitX;
        int dy = targetY - unitY;
        // The base unit snaps onto the rally point when it is within one step, so it cannot
        // overshoot and swing back and forth.
        if (((dx < 0) ? -dx : dx) <= ((stepX < 0) ? -stepX : stepX) + 1)
          stepX = dx;
        if (((dy < 0) ? -dy : dy) <= ((stepY < 0) ? -stepY : stepY) + 1)
          stepY = dy;
      }
    }
    // These two statics carry the step into resolveCollisions, whose pushApart calls add to them.
    // They must be set before that call and read back after it.
    moveStepX = stepX;
    moveStepY = stepY;
    if (((moveStepX < 0) ? -moveStepX : moveStepX) <= 0 && ((moveStepY < 0) ? -moveStepY : moveStepY) <= 0) {
      // Standing still resets the walk frame on even ticks, unless the frame is 4.
      if (buildingFrame[unit] != 4 && (tickCounter & 1) == 0)
        buildingFrame[unit] = 0;
      return;
    }
    boolean blocked = resolveCollisions(slot, unitX, unitY);
    int moveX = moveStepX;
    int moveY = moveStepY;
    int ratio = computeDistanceRatio(moveX, moveY, speed);
    // The division is done in long so that the << 12 cannot overflow an int.
    moveUnit(slot, (int) (((long) moveX << 12) / ratio), (int) (((long) moveY << 12) / ratio), true, blocked);
    // Facing follows movement only when unblocked and more than 500 after the last facing change.
    if (!blocked && buildingFacingTime[unit] + 500 < enemyTime())
      setUnitDirection(unit, (byte) dominantAxisBits(targetX - unitX, targetY - unitY), false);
  }

 private static final boolean resolveCollisions(int slot, int anchorX, int anchorY) {
    boolean blocked = false;
    int centerX = anchorX - (slotWidth[slot] >> 1);
    int centerY = anchorY - (slotHeight[slot] >> 1);
    for (int other = 0; other < 38; other++) {
      if (slotKind[other] != -1 && other != slot) {
        // The mover's centre is anchorX minus half its width; the other object's centre is
        // posX plus half its width.
        int dx = centerX - (posX[other] + (slotWidth[other] >> 1));
        int dy = centerY - (posY[other] + (slotHeight[other] >> 1));
        int minDistX = (slotWidth[slot] + slotWidth[other]) >> 1;
        int minDistY = (slotHeight[slot] + slotHeight[other]) >> 1;
        if (((dx < 0) ? -dx : dx) < minDistX)
          if (((dy < 0) ? -dy : dy) < minDistY) {
            // Slots below 20 block the mover. If the mover hits the base unit, it costs 2 damage
            // and the mover stops. If the base moves into a unit, that unit stops and no push is
            // applied.
            if (other < 20) {
              blocked = true;
            } else if (other == baseSlot) {
              applyDamage(2);
              tryHitCell(slot, -1, true);
            } else if (slot == baseSlot && other >= 20) {
              applyDamage(2);
              tryHitCell(other, -1, true);
              continue;
            }
            pushApart(dx, dy, minDistX, minDistY);
          }
      }
    }
    int tileX = toTileIndex(anchorX - (slotWidth[slot] >> 1));
    int tileY = toTileIndex(anchorY - (slotHeight[slot] >> 1));
    byte tile = getTile(tileX, tileY);
    // Tiles 4 and 22 block movement, and the tile counts as tileSize on each side.
    if (tile == 4 || tile == 22) {
      blocked = true;
      int tilePixelX = tileToPixel(tileX);
      int tilePixelY = tileToPixelAlt(tileY);
      int tileDx = centerX - tilePixelX;
      int tileDy = centerY - tilePixelY;
      int tileMinDistX = (slotWidth[slot] + tileSize) >> 1;
      int tileMinDistY = (slotHeight[slot] + tileSize) >> 1;
      pushApart(tileDx, tileDy, tileMinDistX, tileMinDistY);
    }
    return blocked;
  }

  private static final void pushApart(int dx, int dy, int minDistX, int minDistY) {
    // Each square is shifted back by 12 to keep the fixed-point scale. The floor of 1 avoids
    // dividing by zero when both centres coincide.
    int distance = max(fixedSqrt((int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12)), 1);
    int dirX = (int) (((long) dx << 12) / distance);
    int dirY = (int) (((long) dy << 12) / distance);
    // Forces the push onto a diagonal: the smaller component takes the larger one's size, and the
    // sign relation is kept. A zero component counts as having the opposite sign.
    if (((dirX < 0) ? -dirX : dirX) < ((dirY < 0) ? -dirY : dirY)) {
      if (signum(dirX) != signum(dirY)) {
        dirX = -dirY;
      } else {
        dirX = dirY;
      }
    } else if (signum(dirX) != signum(dirY)) {
      dirY = -dirX;
    } else {
      dirY = dirX;
    }
    int gapX = minDistX - ((dx < 0) ? -dx : dx);
    moveStepX += (int) ((long) dirX * ((gapX < 0) ? -gapX : gapX) >> 12);
    int gapY = minDistY - ((dy < 0) ? -dy : dy);
    moveStepY += (int) ((long) dirY * ((gapY < 0) ? -gapY : gapY) >> 12);
  }

  public static final boolean moveUnit(int slot, int dx, int dy, boolean animate, boolean faceMove) {
    if (dx == 0 && dy == 0)
      return true;
    int left = posX[slot] + dx;
    int top = posY[slot] + dy;
    int right = anchorX[slot] + dx;
    int bottom = anchorY[slot] + dy;
    // Leaving the map releases the object and returns false; updateObjects' route loop relies on
    // this.
    if (right < 0 || left > mapPixelWidth || bottom < 0 || top > mapHeightLimit) {
      releaseSlot(slot);
      return false;
    }
    posX[slot] = left;
    posY[slot] = top;
    anchorX[slot] = right;
    anchorY[slot] = bottom;
    lastStepX[slot] = dx;
    lastStepY[slot] = dy;
    if (slot == baseSlot) {
      baseScreenX = right;
      baseScreenY = bottom;
      byte group = buildingGroup[baseSlot - 20];
      if (selectedUnitSlot != -1 && slotTimer[selectedUnitSlot] == Integer.MAX_VALUE && withinRadius(rallyX[group] - right, rallyY[group] - bottom, tileSize))
        releaseSlot(selectedUnitSlot);
      scrollToTarget(true);
    }
    if (animate && slot >= 20 && slot < 38) {
      int unit = slot - 20;
      // The walk frame advances only on even ticks and wraps at 2 or 4.
      if ((tickCounter & 0x1) == 0) {
        buildingFrame[unit]++;
        if ((slot == baseSlot || slotKind[slot] == 1) &&
          buildingFrame[unit] >= 2) {
          buildingFrame[unit] = 0;
        } else if (buildingFrame[unit] >= 4) {
          buildingFrame[unit] = 0;
        }
      }
      if (faceMove)
        setUnitDirection(unit, (byte) dominantAxisBits(dx, dy), false);
    }
    return true;
  }

  public static final void setUnitDirection(int unit, byte dirBits, boolean force) {
    // While active, the base unit's facing changes only when forced.
    if (unit + 20 == baseSlot && active && !force)
      return;
    // buildingFacingTime records when the facing last changed; the 500 checks in updateUnitMove
    // measure from it.
    if (dirBits != buildingFacing[unit])
      buildingFacingTime[unit] = enemyTime();
    if (unit + 20 == baseSlot)
      scrollToTarget(false);
    buildingFacing[unit] = dirBits;
  }

  public static final boolean updateRoute(int index) {
      int slot = index + 38;
      int ratio;
      int dx;
      int dy;
      int speed;

      // Returns true unless the object was released. Objects with no target (-1) and kind 62 are
      // left where they are.
      if (projectileTargetX[index] == -1 || slotKind[slot] == 62) return true;
      byte kind = slotKind[slot];
      dx = projectileTargetX[index] - (posX[slot] + slotWidth[slot]);
      dy = projectileTargetY[index] - (posY[slot] + slotHeight[slot]);
      // Kinds 63..69 are released on arrival; kind 62 has already returned above.
      if (dx == 0 && dy == 0 && kind >= 62 && kind <= 69) {
          releaseSlot(index + 38);
          return false;
      }
      // Travel speed depends on the object's kind
      speed = speedTimes8;
      switch (kind) {
          case 52:
              speed = speedTimes2 << 1;
              break;

          case 62:
              speed = speedTimes12;
              break;

          case 63:
          case 66:
          case 68:
              speed = speedTimes16;
              break;

          case 64:
              speed = speedTimes4;
              // Kind 64 slows as its timer runs out: a speed of 8 with 500 left gives
              // 1 + 8 * 500 / 1000 = 5. The leading 1 keeps the speed above zero.
              if (slotTimer[slot] < 1000) {
                  speed = 1 + speed * slotTimer[slot] / 1000;
              }
              break;

          case 67:
              speed = speedTimes4;
              break;

          default:
              break;
      }
      ratio = computeDistanceRatio(dx, dy, speed);
      moveUnit(slot, (int) (((long) dx << 12) / ratio), (int) (((long) dy << 12) / ratio), true, false);
      return true;
  }

    /**
     * Puts a unit in slots 0-19 and returns its slot, or -1 when all 20 are taken or the position
     * is off the map. The count is raised before placing because a failed placeUnit calls
     * releaseSlot, which lowers it again.
     */
    public static final int spawnUnit(int kind, int w, int h, int x, int y) {
        if (activeUnits == 20) {
            return -1;
        }
        int slot = findFreeSlot(0);
        activeUnits++;
        slotKind[slot] = (byte) kind;
        registerSlot(slot);
        slotTimer[slot] = Integer.MAX_VALUE;
        // In effective mode 2, a unit of kind 40 or 41 becomes the rally point.
        if (getEffectiveMode() == 2 && (kind == 40 || kind == 41)) {
            rallyPointSlot = slot;
        }
        if (placeUnit(slot, x, y, w, h)) {
            // Kinds above 39 get unitIntact 2 and the rest get 1; this runs only after a successful
            // placement.
            if (kind > 39) {
                unitIntact[slot] = 2;
            } else {
                unitIntact[slot] = 1;
            }
            return slot;
        }
        return -1;
    }

    /**
     * Puts a building in slots 20-37 (index = slot - 20) and returns the slot, or -1. Owner and
     * ownerCount are set before placeUnit so that releaseSlot can undo them if placement fails.
     */
    public static final int spawnBuilding(int type, int x, int y, byte owner) {
        if (activeBuildings == 18) {
            return -1;
        }
        int slot = findFreeSlot(20);
        int index = slot - 20;
        buildingHealth[index] = (byte) tableLookup(9, type, 1);
        buildingDeadline[index] = -1;
        buildingFrame[index] = 0;
        buildingGroup[index] = owner;
        slotTimer[slot] = Integer.MAX_VALUE;
        ownerCount[owner]++;
        setUnitOrder(index, (byte) 0, -1, true);
        activeBuildings++;
        slotKind[slot] = (byte) type;
        registerSlot(slot);
        // Type 0 is the base, given a deadline 5000 ms ahead. Type 10 is the bonus cell, which is
        // ordered toward the current base.
        if (type == 0) {
            baseDying = false;
            baseSlot = slot;
            buildingDeadline[index] = enemyTime() + 5000;
        } else if (type == 10) {
            bonusCell = slot;
            setUnitOrder(index, (byte) 2, baseSlot, true);
        }
        int tile = tableLookup(9, type, 0);
        // The table entry is shifted left 12 bits, so a value of 2 gives a side of 8192.
        int size = tile << 12;
        if (placeUnit(slot, x, y, size, size)) {
            if (type == 0 && active) {
                scrollToTarget(true);
            } else if (type == 10) {
                // A bonus cell's level comes from the direction from its corner to the base screen
                // point.
                buildingFacing[index] = (byte) dominantAxisBits(baseScreenX - posX[slot], baseScreenY - posY[slot]);
            } else {
                buildingFacing[index] = 4;
            }
            return slot;
        }
        return -1;
    }

    /**
     * Returns the first free slot from start up to 52, or -1. The per-range caps checked by the
     * callers keep the answer inside their own range.
     */
    public static final int findFreeSlot(int start) {
        for (int slot = start; slot < 53; slot++) {
            if (slotKind[slot] == -1) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Puts a projectile in slots 38-52 (index = slot - 38) and returns the slot, or -1. Kinds 49
     * and 50 are left out of activeNonTargets, and releaseSlot skips them the same way.
     */
    public static final int spawnProjectile(int kind, int size, int x, int y, int targetX, int targetY, int ownerSlot, int payloadA, int payloadB) {
        if (activeProjectiles == 15) {
            return -1;
        }
        int slot = findFreeSlot(38);
        int index = slot - 38;
        linkedUnit[index] = ownerSlot;
        projectilePayloadA[index] = payloadA;
        projectilePayloadB[index] = payloadB;
        projectileStartTime[index] = playerTime();
        slotTimer[slot] = Integer.MAX_VALUE;
        activeProjectiles++;
        slotKind[slot] = (byte) kind;
        registerSlot(slot);
        if (kind < 49 || kind > 50) {
            activeNonTargets++;
        }
        if (placeUnit(slot, x, y, size, size)) {
            setTargetPoint(index, targetX, targetY);
            return slot;
        }
        return -1;
    }

    /**
     * A -1 in either coordinate means no target point, and the heading is then -1.
     */
    public static final void setTargetPoint(int index, int x, int y) {
        projectileTargetX[index] = x;
        projectileTargetY[index] = y;
        if (x != -1 && y != -1) {
            // dx in the high word, dy in the low word
            int angle = angleOf((long) (x - anchorX[index + 38]) << 32 | y - anchorY[index + 38] & 0xffffffffL);
            projectileHeading[index] = angle + 45;
            return;
        }
        projectileHeading[index] = -1;
    }

    /**
     * The anchor is the bottom-right corner and pos is anchor minus size. A slot that cannot be
     * placed is released here, so callers must already have counted and registered it.
     */
    public static final boolean placeUnit(int slot, int x, int y, int w, int h) {
        if (x >= 0 && x - w <= mapPixelWidth && y >= 0 && y - h <= mapHeightLimit) {
            anchorX[slot] = x;
            anchorY[slot] = y;
            posX[slot] = x - w;
            posY[slot] = y - h;
            slotWidth[slot] = w;
            slotHeight[slot] = h;
            return true;
        }
        releaseSlot(slot);
        return false;
    }

    /**
     * renderOrder is kept packed at the front and ended by -1. A new slot goes into the first -1
     * entry.
     */
    private static final void registerSlot(int slot) {
        for (int i = 0; i < 53; i++) {
            if (renderOrder[i] == -1) {
                renderOrder[i] = slot;
                return;
            }
        }
    }

    /**
     * Depth sort done in place. Later entries that overlap this slot's area and lie behind it are
     * moved up one place, and the slot is put after them, so it is drawn later. The key is the
     * product of the centre coordinates shifted right 12 bits, worked in long to avoid overflow.
     */
    public static final void sortRenderOrder() {
        for (int i = 0; i < 53; i++) {
            if (renderOrder[i] != -1) {
                int slot = renderOrder[i];
                int x = anchorX[slot];
                int y = anchorY[slot];
                int area = (int) ((long) (x - (slotWidth[slot] >> 1)) * (y - (slotHeight[slot] >> 1)) >> 12);
                int insert = i;
                for (int j = i + 1; j < 53 && renderOrder[j] != -1; j++) {
                    int other = renderOrder[j];
                    if (posX[other] < x && posY[other] < y && (posX[slot] > anchorX[other] || posY[slot] > anchorY[other]
                            || area > (int) ((long) (anchorX[other] - (slotWidth[other] >> 1)) * (anchorY[other] - (slotHeight[other] >> 1)) >> 12))) {
                        renderOrder[insert] = other;
                        insert = j;
                    }
                }
                renderOrder[insert] = slot;
            }
        }
    }

    /**
     * Lowers the counter of the slot's range and drops any global references to the slot. It then
     * removes the slot from renderOrder by moving later entries down one place.
     */
    public static final void releaseSlot(int slot) {
        if (slot < 20) {
            activeUnits--;
            if (slot == bossSlot) {
                bossSlot = -1;
            }
        } else if (slot < 38) {
            if (slot == baseSlot) {
                baseSlot = -1;
            }
            if (slot == bonusCell) {
                bonusCell = -1;
            }
            activeBuildings--;
            int index = slot - 20;
            // ownerCount is read before it is lowered, so a value of 1 means this was the owner's
            // last building.
            if (difficulty2 == 1 && buildingGroup[index] > 0 && groupState[buildingGroup[index]] == 9 && ownerCount[buildingGroup[index]] == 1) {
                failLevel();
            }
            if (buildingGroup[index] != -1) {
                ownerCount[buildingGroup[index]]--;
            }
        } else {
            byte kind = slotKind[slot];
            if (kind < 49 || kind > 50) {
                activeNonTargets--;
            }
            if (slot == messageSlot) {
                messageSlot = -1;
                clearMessages();
            }
            int index = slot - 38;
            // For kinds 67 and 68, linkedUnit holds a building index. That building's order is
            // reset only if the building still exists.
            if (kind == 67) {
                int target = linkedUnit[index];
                if (target != -1 && slotKind[target + 20] != -1) {
                    setUnitOrder(target, (byte) 0, -1, false);
                }
            } else if (kind == 68) {
                int target = linkedUnit[index];
                if (target != -1 && slotKind[target + 20] != -1) {
                    buildingFrame[target] = 0;
                    if (buildingOrder[target] == 1) {
                        setUnitOrder(target, (byte) 0, -1, false);
                    }
                }
            } else if (kind >= 62 && kind <= 66 && projectilePayloadB[index] == 0) {
                if (comboCount >= 4) {
                    lastCombo = comboCount;
                    updateComboMessage();
                }
                comboCount = 0;
            } else if (selectedLevel == 14 && kind == 50) {
                spawnFromSlot(difficulty == 1 ? 75 : 50, slot);
            }
            if (selectedUnitSlot == slot) {
                selectedUnitSlot = -1;
            }
            activeProjectiles--;
        }
        // The kind is cleared before the shift, and the shift stops at the first -1 entry.
        slotKind[slot] = -1;
        boolean shifting = false;
        for (int i = 0; i < 52; i++) {
            if (renderOrder[i] == slot) {
                shifting = true;
            }
            if (shifting) {
                renderOrder[i] = renderOrder[i + 1];
            }
            if (renderOrder[i] == -1) {
                break;
            }
        }
        // The loop copies only up to index 51, so the last entry is cleared here.
        renderOrder[52] = -1;
    }

    /**
     * Only for projectile slots, since linkedUnit is read at slot - 38. Checks the first 38 slots
     * and skips the projectile's own linked building. A bounding-box test comes first, then the
     * precise check for the range.
     */
    public static final boolean collidesWithAny(int slot) {
        int x1 = posX[slot];
        int y1 = posY[slot];
        int x2 = anchorX[slot];
        int y2 = anchorY[slot];
        int x3 = x1 - (lastStepX[slot] >> 1);
        int y3 = y1 - (lastStepY[slot] >> 1);
        int x4 = x3 - slotWidth[slot];
        int y4 = y3 - slotHeight[slot];
        for (int other = 0; other < 38; other++) {
            if (slotKind[other] != -1 && other != slot && (other < 20 || linkedUnit[slot - 38] != other - 20)) {
                if ((x2 >= posX[other] && anchorX[other] >= x1 && y2 >= posY[other] && anchorY[other] >= y1)
                        || (x4 >= posX[other] && anchorX[other] >= x3 && y4 >= posY[other] && anchorY[other] >= y3)) {
                    if (other < 20) {
                        if (tryAttack(slot, other)) {
                            return true;
                        }
                    } else if (tryInteract(slot, other)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static final int getUnitSpriteFrame(int slot) {
        if (slot < 38 && slot >= 20) {
            // Facing plus 13 per animation row, for example facing 4 with row 2 gives 30. Slots
            // outside 20-37 give 0.
            return buildingFacing[slot - 20] + buildingFrame[slot - 20] * 13;
        }
        return 0;
    }

    public static final boolean hasBaseMoved() {
        // With no base, it counts as moved.
        if (baseSlot == -1) {
            return true;
        }
        byte owner = buildingGroup[baseSlot - 20];
        if (anchorX[baseSlot] == rallyX[owner] && anchorY[baseSlot] == rallyY[owner]) {
            return false;
        }
        return true;
    }

    /**
     * index is an owner. State 5 cannot be changed for 3000 ms after it is set, and state 10 can
     * be changed only with force.
     */
    public static final void setGroupState(int index, byte state, int target, boolean force) {
        if ((groupState[index] == 5 && enemyTime() < groupStateTime[index] + 3000) || (groupState[index] == 10 && !force)) {
            return;
        }
        groupState[index] = state;
        groupStateTime[index] = enemyTime();
        // State 7 points the owner's rally at its marker and sends its idle buildings (orders 0, 5
        // and 11) there with order 4.
        if (state == 7) {
            loadMarkerPosition(groupGoalMarker[index]);
            rallyX[index] = screenSlotX;
            rallyY[index] = screenSlotY;
            for (int j = 0; j < 18; j++) {
                if (buildingGroup[j] == index && (buildingOrder[j] == 0 || buildingOrder[j] == 11 || buildingOrder[j] == 5)) {
                    setUnitOrder(j, (byte) 4, -1, false);
                }
            }
        }
        if (state == 10) {
            int found = -1;
            if (target != -1) {
                found = findTargetFor(target);
            }
            if (found != -1 && found != baseSlot) {
                rallyX[index] = posX[found];
                rallyY[index] = posY[found];
            } else {
                rallyX[index] = baseScreenX;
                rallyY[index] = baseScreenY;
            }
        }
        // States 0-4 reset the animation row of every building this owner has.
        if (state <= 4) {
            for (int j = 0; j < 18; j++) {
                if (buildingGroup[j] == index) {
                    buildingFrame[j] = 0;
                }
            }
        }
    }

    /**
     * index is a building index, and -1 is ignored. A type 10 building never goes back to order 0.
     * Orders 9 and 12 can be replaced only with force.
     */
    public static final void setUnitOrder(int index, byte order, int target, boolean force) {
        if (index != -1) {
            if (slotKind[index + 20] == 10 && order == 0) {
                return;
            }
            if (force || (buildingOrder[index] != 9 && buildingOrder[index] != 12)) {
                buildingOrderTime[index] = enemyTime();
                buildingOrder[index] = order;
                buildingOrderTarget[index] = target;
            }
        }
    }

    /**
     * Finds the nearest building other than the base, by Manhattan distance to its centre. Only
     * buildings with no slotTimer running count. A maxDist of -1 means no
     * limit, and -1 is returned when nothing is found.
     */
    public static final int findNearestEnemy(int x, int y, int maxDist) {
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int slot = 20; slot < 38; slot++) {
            if (slotKind[slot] != -1 && slot != baseSlot && slotTimer[slot] >= Integer.MAX_VALUE) {
                int dxRaw = x - (anchorX[slot] - (slotWidth[slot] >> 1));
                int dx = dxRaw < 0 ? -dxRaw : dxRaw;
                int dyRaw = y - (anchorY[slot] - (slotHeight[slot] >> 1));
                int dy = dyRaw < 0 ? -dyRaw : dyRaw;
                if (dx + dy < bestDist) {
                    bestDist = dx + dy;
                    best = slot;
                }
            }
        }
        if (maxDist != -1) {
            if (bestDist <= maxDist) {
                return best;
            }
            return -1;
        }
        return best;
    }

    /**
     * The message box is a kind 48 projectile, and its slotTimer is its remaining time. While a
     * goal marker is set, only option 0 is shown.
     */
    public static final int showMessageBox(int option) {
        if (goalMarker != -1 && option != 0) {
            return -1;
        }
        if (messageSlot == -1) {
            clearMessages();
            messageSlot = spawnProjectile(48, 1, messagePos, messagePos, -1, -1, -1, option, nearBottom ? 0 : 1);
            if (messageSlot != -1) {
                slotTimer[messageSlot] = 2000;
            }
        } else if (firstMessageIndex() == option) {
            slotTimer[messageSlot] = 2000;
        }
        switch (option) {
            case 0:
                if (difficulty2 <= 1 && bestScore > remainingMoves()) {
                    setMessageText(getText(113));
                    replacePlaceholder(textBuffer, 0, String.valueOf(bestScore));
                    labels[option] = textBuffer.toString();
                } else {
                    labels[option] = defaultMenuText;
                }
                if (messageSlot != -1) {
                    slotTimer[messageSlot] = 3000;
                }
                break;
            case 1:
                break;
            case 2:
                updateComboMessage();
                break;
            case 3:
                setMessageText(getText(113));
                replacePlaceholder(textBuffer, 0, String.valueOf(bestScore));
                labels[option] = textBuffer.toString();
                break;
            default:
                labels[option] = getText(112 + option);
                break;
        }
        return messageSlot;
    }

    public static final void updateComboMessage() {
        setMessageText(getText(112));
        replacePlaceholder(textBuffer, 0, String.valueOf(comboCount >= 4 ? comboCount : lastCombo));
        labels[2] = textBuffer.toString();
    }

    public static final int findUnitSlot(int owner) {
        int found = -1;
        for (int j = 0; j < 18; j++) {
            if (buildingGroup[j] == owner) {
                found = j + 20;
                break;
            }
        }
        return found;
    }

    public static final void clearMessages() {
        for (int i = 0; i < 5; i++) {
            labels[i] = null;
        }
    }

    public static final int firstMessageIndex() {
        for (int i = 0; i < 5; i++) {
            if (labels[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static final String getFirstMessage() {
        return labels[firstMessageIndex()];
    }

    /**
     * owner is a building index. Odd owner values attack the boss while one exists. In effective
     * mode 9, a building not of kind 9 picks the nearest kind 9 building that is closer than the
     * base. Otherwise the target is the base.
     */
    public static final int findTargetFor(int owner) {
        int target = baseSlot;
        int slot = owner + 20;
        if (bossSlot != -1 && (buildingGroup[owner] & 1) == 1) {
            target = bossSlot;
        } else if (getEffectiveMode() == 9 && slotKind[slot] != 9) {
            int dxRaw = baseScreenX - anchorX[slot];
            int dyRaw = baseScreenY - anchorY[slot];
            int bestDist = (dxRaw < 0 ? -dxRaw : dxRaw) + (dyRaw < 0 ? -dyRaw : dyRaw);
            for (int j = 0; j < 18; j++) {
                int candidate = j + 20;
                if (slotKind[candidate] != -1 && candidate != slot && slotKind[candidate] == 9) {
                    int dxOther = anchorX[candidate] - anchorX[slot];
                    int dyOther = anchorY[candidate] - anchorY[slot];
                    int dist = (dxOther < 0 ? -dxOther : dxOther) + (dyOther < 0 ? -dyOther : dyOther);
                    if (bestDist > dist) {
                        bestDist = dist;
                        target = candidate;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Turns the bonus cell into a kind 58 projectile that lasts 1600. The cell is released only if
     * that spawn worked.
     */
    public static final void fireRallyShot(int sourceKind) {
        int shot;
        if (bonusCell != -1 && (shot = spawnProjectile(58, 1, anchorX[bonusCell], anchorY[bonusCell], -1, -1, -1, sourceKind, -1)) != -1) {
            slotTimer[shot] = 1600;
            releaseSlot(bonusCell);
        }
    }

    public static final void clampCamera(int x, int y) {
        // x is kept between mapOriginX + 96 and mapOriginX + 110. For example, with an origin of
        // 0 an x of 50 becomes 96, giving cameraOffsetX 8.
        if (x < mapOriginX + 88 + 8) {
            x = mapOriginX + 88 + 8;
        }
        if (x > mapOriginX + 206 - 88 - 8) {
            x = mapOriginX + 206 - 88 - 8;
        }
        if (y > mapOriginY + 206 - 102 - 8) {
            y = mapOriginY + 206 - 102 - 8;
        }
        if (y < mapOriginY + 102) {
            y = mapOriginY + 102;
        }
        cameraOffsetX = x - 88;
        cameraOffsetY = y - 102;
    }

    public static final void setTile(int x, int y, byte value) {
        mapCells[y * gridWidth + x] = value;
    }

    /**
     * value is used both as the cell's marker id and as an index into markerX and markerY, so it
     * must be a valid array index. The marker keeps the pixel position of the last cell set with
     * it.
     */
    public static final void setMarker(int x, int y, byte value) {
        litFlags[y * gridWidth + x] = value;
        // pixel x in the high word, pixel y in the low word
        long packed = (long) tileToPixel(x) << 32 | tileToPixelAlt(y) & 0xffffffffL;
        markerX[value] = (int) (packed >> 32);
        markerY[value] = (int) packed;
    }

    public static final byte getTile(int x, int y) {
        // Cells outside the grid read as 0.
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
            byte tile = mapCells[y * gridWidth + x];
            return tile;
        }
        return 0;
    }

    public static final void loadMarkerPosition(int index) {
        screenSlotX = markerX[index];
        screenSlotY = markerY[index];
    }

    /**
     * Scans row by row and keeps the first match. If no cell matches, the cursor stays where it
     * was.
     */
    public static final void findMarker(int type) {
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if (litFlags[y * gridWidth + x] == type) {
                    cursorGridX = x;
                    cursorGridY = y;
                    return;
                }
            }
        }
    }

    public static final void drawSpriteOnMap(int sprite, int x, int y, int anchor) {
        drawSpriteAt(mapGraphics, sprite, x - mapOriginX, y - mapOriginY, anchor);
    }

    /**
     * Up (1) wins over down (4), and left (8) wins over right (2), so opposite bits never appear
     * together. repeat is not used by the checks.
     */
    public static int getInputFlags(boolean repeat) {
        int flags = 0;
        if (isUpHeld(repeat)) {
            flags = 1;
        } else if (isDownHeld(repeat)) {
            flags = 4;
        }
        if (isLeftHeld(repeat)) {
            flags |= 8;
        } else if (isRightHeld(repeat)) {
            flags |= 2;
        }
        return flags;
    }

    public static boolean isDownHeld(boolean repeat) {
        // Game action or numeric key: DOWN or key 8, UP or 2, LEFT or 4, RIGHT or 6, and FIRE or 5
        // or 7.
        if (!isKeyDown(6) && !isRawKeyDown(56)) {
            return false;
        }
        return true;
    }

    public static boolean isUpHeld(boolean repeat) {
        if (!isKeyDown(1) && !isRawKeyDown(50)) {
            return false;
        }
        return true;
    }

    public static boolean isLeftHeld(boolean repeat) {
        if (!isKeyDown(2) && !isRawKeyDown(52)) {
            return false;
        }
        return true;
    }

    public static boolean isRightHeld(boolean repeat) {
        if (!isKeyDown(5) && !isRawKeyDown(54)) {
            return false;
        }
        return true;
    }

    public static boolean isFireHeld() {
        if (!isKeyDown(8) && !isRawKeyDown(53) && !isRawKeyDown(55)) {
            return false;
        }
        return true;
    }

    public static int getLayoutMode() {
        return 3;
    }

    public static String getHelpText(int index) {
        return getText(69 + index);
    }

    public static String getHelpPageText() {
        return getText(58 + gameVariant);
    }

    public static final String getHelpPageTitle() {
        return getText(69 + gameVariant);
    }

    public static String getStatusText() {
        return getText(58 + gameVariant);
    }

    public static final void readDemoMode() {
        // The application property must be exactly TRUE after trimming, and case matters. If it is
        // absent, demo mode is off.
        String property = midlet.getAppProperty("Demo-Mode");
        demoMode = property != null && "TRUE".equals(property.trim());
    }

    public static final int getEffectiveMode() {
        // Demo mode always reports mode 3, whatever selectedLevel holds.
        if (demoMode) {
            return 3;
        }
        return selectedLevel;
    }

    public static final int decodeInt(byte[] data, int offset) {
        return readInt(data, offset);
    }

    public static final int decodeBytes(byte[] data, int offset, int length) {
        return writeInt(data, offset, length);
    }

    public static int getTileCount() {
        return getLanguageCount();
    }

    public static String getLayerName(int index) {
        return getLanguageNames()[index];
    }

    public static int drawLabel(Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        return drawTextBlock(graphics, text, start, count, x, y, flags, 5);
    }

    public static int drawLabelCentered(Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        return drawTextBlock(graphics, text, start, count, x, y, flags, 5);
    }

    /**
     * Flag 1 centres the text and flag 8 right-aligns it with a 2 px gap. Only bits 0x32 go on to
     * the font, and bit 4 is always added. Flag 0x10 also moves the text down a quarter of the
     * font height. The returned width is the measured one, not counting the extra 1 px after each
     * character.
     */
    public static final int drawTextBlock(Graphics graphics, Object text, int start, int count, int x, int y, int flags, int fontType) {
        int step = getTimerTicks() / 3;
        int height = fontHeight(fontType);
        int width = textRangeWidth(fontType, text, start, count);
        if ((flags & 1) != 0) {
            x -= width >> 1;
        }
        if ((flags & 8) != 0) {
            x -= width + 2;
        }
        int fontFlags = 4 | (flags & 0x32);
        if ((fontFlags & 0x10) != 0) {
            y += height >> 2;
        }
        // one character at a time, each shifted vertically along a wave
        for (int line = 0; line < count; line++) {
            // The wave phase moves with the timer ticks divided by 3 and with x. Its height is one
            // sixth of the font height.
            x += drawTextRange(fontType, graphics, text, start + line, 1, x, y + sinScaled(step + x * 600 / 176, height / 6), fontFlags) + 1;
        }
        return width;
    }

    public static final void setMessageText(String text) {
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    public static final void setPendingText(String text) {
        pendingText = text;
        animating = true;
    }

    /**
     * Fades from fadeFromColor to the current entry's colour over 500 ms. For example, after 250
     * ms the ratio is 50, an even mix.
     */
    public static final void updateBackgroundColor() {
        int color = LevelTable.levelColors[queuedColorIds[queuePos]];
        if (backgroundColor != color) {
            int ratio = min(100, getElapsedTime() * 100 / 500);
            if (ratio < 100) {
                backgroundColor = blendColor(fadeFromColor, 100 - ratio, color, ratio);
                return;
            }
            backgroundColor = color;
        }
    }

    /**
     * Demo mode leaves the queue inactive. The arrays are made once with 10 entries each and are
     * reused afterwards.
     */
    public static final void resetTextQueue() {
        if (!demoMode) {
            queueActive = true;
            queuePos = 0;
            queueLength = 0;
            fadeFromColor = -1;
            if (queuedTextIds == null) {
                queuedTextIds = new int[10];
                queuedColorIds = new int[10];
            }
        }
    }

    public static final void queueText(int textId, int colorId) {
        if (!demoMode) {
            // The first queued entry sets the background at once, with no fade.
            if (queueLength == 0) {
                backgroundColor = LevelTable.levelColors[colorId];
            }
            queuedTextIds[queueLength] = textId;
            queuedColorIds[queueLength] = colorId;
            queueLength++;
        }
    }

    public static String getPendingText() {
        return pendingText;
    }

    public static String getCurrentText() {
        return buildQueuedText();
    }

    public static String getNextText() {
        return buildQueuedText();
    }

    public static String getHelpKeyText() {
        return getText(90);
    }

    public static final int getCurrentColorId() {
        return queuedColorIds[queuePos];
    }

    public static final String buildQueuedText() {
        setMessageText(getText(queuedTextIds[queuePos]));
        return textBuffer.toString();
    }

    public static String getPrevText() {
        return buildQueuedText();
    }

    public static String getLabelText() {
        return buildQueuedText();
    }

    public static final void resetCounters() {
        scoreBeforeBonus = 0;
        levelScore = 0;
    }

    public static String getScoreText() {
        setMessageText(getText(196));
        replacePlaceholder(textBuffer, 0, String.valueOf(levelScore));
        return textBuffer.toString();
    }

    /**
     * Makes the 24-entry array on first use and zeroes both halves of 12.
     */
    public static final void clearHistory() {
        if (bestScores == null) {
            bestScores = new int[24];
        }
        for (int i = 0; i < 12; i++) {
            bestScores[i] = 0;
            bestScores[i + 12] = 0;
        }
    }

    public static final int getBestScoreAt(int index) {
        // bestScores holds 12 entries per difficulty. For example, difficulty 1 and index 3
        // read entry 15.
        return bestScores[index + difficulty * 12];
    }

    public static final void spawnFromSlot(int amount, int slot) {
        awardAt(amount, posX[slot], posY[slot]);
    }

    public static final void awardAt(int amount, int x, int y) {
        worldToView(x, y);
        computeRotation(cameraTargetX, 0);
        int popup;
        // The popup flies from the award point toward the score position. The score is added even
        // when no slot was free for the popup.
        if ((popup = spawnProjectile(52, 1, x, y, deltaX, deltaY, -1, amount, -1)) != -1) {
            slotTimer[popup] = 1500;
        }
        levelScore += amount;
    }

    public static final void resetRound() {
        weaponType = -1;
        weaponLevel = 0;
        fireCooldown = 0;
        fireDelay = -1;
        baseDying = false;
        deathTime = -1;
        invulnerable = false;
        livesLost = 0;
        comboCount = 0;
        lastCombo = 0;
        lastKillTime = -1;
        strikeTarget = -1;
        rallyPointSlot = -1;
        collectedCount = 0;
        bonusPhase = false;
        // The table value is truncated to a byte.
        sharedHealth = (byte) tableLookup(9, 10, 1);
    }

    public static final void updateEvents() {
        if (fireCooldown > 0) {
            --fireCooldown;
        }
        if (strikeTarget != -1) {
            // The delay counts down by the elapsed time and is clamped at zero. A pending timer of
            // 0 makes the strike land on the next update.
            strikeDelay -= enemyTime() - lastEnemyTime;
            strikeDelay = max(0, strikeDelay);
            if (strikeDelay == 0) {
                loadMarkerPosition(strikeTarget);
                // The strike centre is 8 units (8 << 12) right of and below screenSlotX/screenSlotY as
                // loadMarkerPosition leaves them.
                int centerX = screenSlotX + (8 << 12);
                int centerY = screenSlotY + (8 << 12);
                for (int i = 0; i < 18; ++i) {
                    int slot = i + 20;
                    byte type;
                    if ((type = slotKind[slot]) != -1 && type != 0) {
                        int dx = centerX - (anchorX[slot] - (slotWidth[slot] >> 1));
                        int dy = centerY - (anchorY[slot] - (slotHeight[slot] >> 1));
                        // A filter of -1 hits every unit type; any other value hits only that
                        // type.
                        if (strikeFilter == -1 || strikeFilter == type) {
                            // The range test is a square, not a circle: each axis is checked
                            // separately against strikeRadius.
                            if ((dx < 0 ? -dx : dx) <= strikeRadius) {
                                if ((dy < 0 ? -dy : dy) <= strikeRadius) {
                                    removeUnit(slot);
                                }
                            }
                        }
                    }
                }
                // A strike fires once; clearing the target and filter stops it from repeating.
                strikeTarget = -1;
                strikeFilter = -1;
            }
        }
    }

    public static final void setPending(int pendingTier, int pendingTimer, int pendingKind) {
        strikeTarget = pendingTier;
        strikeDelay = pendingTimer;
        strikeFilter = pendingKind;
        announceStrike();
    }

    public static final void removeUnit(int slot) {
        // Integer.MAX_VALUE in slotTimer marks a live unit; all other slots are left alone.
        if (slotTimer[slot] == Integer.MAX_VALUE) {
            int effect;
            if ((effect = spawnProjectile(56, 1, anchorX[slot], anchorY[slot], -1, -1, -1, -1, -1)) != -1) {
                slotTimer[effect] = 1600;
            }
            if (difficulty2 == 1) {
                int unit = slot - 20;
                // Removing the only remaining member of a behavior-9 group clears the objective
                // flag. This check runs before hitBuilding changes any group state.
                if (buildingGroup[unit] > 0 && groupState[buildingGroup[unit]] == 9 && ownerCount[buildingGroup[unit]] == 1) {
                    difficulty2 = 0;
                }
            }
            // Health is capped at 1 and the shield is cleared before hitBuilding, so its single
            // hit normally finishes the unit. Type 10 instead takes its health from sharedHealth.
            if (buildingHealth[slot - 20] > 1) {
                buildingHealth[slot - 20] = 1;
            }
            buildingDeadline[slot - 20] = 0;
            hitBuilding(slot, 3, false);
            --deaths;
        }
    }

    public static final void fireSweep() {
        // The cooldown restarts before the shot, and updateEvents lowers it by one per call.
        fireCooldown = fireDelay;
        attempts++;
        int startX = anchorX[baseSlot] - (slotWidth[baseSlot] >> 1);
        int startY = anchorY[baseSlot] - (slotHeight[baseSlot] >> 1);
        int angle = currentCellIndex();
        switch (weaponType) {
            case 0: {
                int power = 30 * weaponLevel;
                // Packs the x offset into the high 32 bits and the y offset into the low 32 bits
                // of one long. The low half is masked so a negative y does not sign-extend over x;
                // (int)(offset >> 32) gives x back and (int)offset gives y.
                long offset = (long) sinScaled(angle + 90, sinePhase) << 32 | (-sinScaled(angle, sinePhase) & 0xFFFFFFFFL);
                int endX = startX + (int) (offset >> 32);
                launchProjectile(startX, startY, endX, startY + (int) offset, power, true);
                break;
            }
            case 1:
            case 4: {
                int power = 30 * weaponLevel;
                long offset = (long) sinScaled(angle + 90, sinePhase) << 32 | (-sinScaled(angle, sinePhase) & 0xFFFFFFFFL);
                int endX = startX + (int) (offset >> 32);
                spawnProjectile(62 + weaponType, tableLookup(11, weaponType, 2) << 12, startX, startY, endX, startY + (int) offset, baseSlot - 20, power, 0);
                break;
            }
            case 2: {
                long offset = (long) sinScaled(angle + 90, sinePhase) << 32 | (-sinScaled(angle, sinePhase) & 0xFFFFFFFFL);
                int endX = startX + (int) (offset >> 32);
                int shot;
                if ((shot = spawnProjectile(62 + weaponType, tableLookup(11, weaponType, 2) << 12, startX, startY, endX, startY + (int) offset, baseSlot - 20, 30 * weaponLevel, 0)) != -1) {
                    // Weapon 2 shots get a fixed lifetime of 6175.
                    slotTimer[shot] = 6175;
                }
                break;
            }
            default:
                break;
        }
        checkNearbyBuildings(baseSlot);
    }

    public static final boolean isWeaponReady() {
        if (fireCooldown == 0) {
            return true;
        }
        return false;
    }

    public static final void setWeapon(int type, int level) {
        weaponType = type;
        weaponLevel = level;

        if (weaponType != -1) {
            // The fire delay is the table value minus 2; for example, 10 gives 8.
            fireDelay = tableLookup(11, weaponType, 1) + 2 - 4;
        } else {
            fireDelay = -1;
        }
        if (active) {
            Assets.refresh();
        }
    }

    public static final boolean tryAttack(int shot, int target) {
        byte type = slotKind[shot];
        // Inactive targets, type-14 shots and targets of types 11 to 13 never react.
        if (unitIntact[target] == 0 || type == 14 || (slotKind[target] >= 11 && slotKind[target] <= 13)) {
            return false;
        }

        // Type 68 is the unit shot spawned in tryMove. It only affects the boss and is always used
        // up.
        if (type == 68) {
            if (bossSlot != -1 && bossSlot == target) {
                setUnitOrder(linkedUnit[shot - 38], (byte) 2, bossSlot, false);
            }
            releaseSlot(shot);
            return true;
        }
        int weapon = type - 62;
        int flags = tableLookup(11, weapon, 0);
        int power = projectilePayloadA[shot - 38];

        if (target == bossSlot) {
            // The boss ignores weapons below 5.
            if (weapon < 5) {
                return false;
            }
            killSprite(target);
            releaseSlot(shot);
            return true;
        }

        if (weapon == 2) {
            // Weapon 2 power is 30 * level, so the blast strength is 2 * level; for example, power
            // 60 gives strength 4.
            spawnEffect((projectilePayloadA[shot - 38] << 1) / 30, anchorX[shot], anchorY[shot]);
            releaseSlot(shot);
            return true;
        }

        if (weapon == 0 && power >= 50) {
            killSprite(target);
        }

        // killSprite may clear unitIntact, so a target already killed by the power rule above skips
        // the flag handling, and the shot is not consumed.
        if (unitIntact[target] != 0) {
            if ((flags & 1) == 1) {
                killSprite(target);
            }
            if ((flags & 4) == 4) {
                releaseSlot(shot);
                return true;
            }
        }
        return false;
    }

    public static final boolean tryInteract(int shot, int target) {
        byte type;
        if ((type = slotKind[shot]) == 68) {
            int shooter = linkedUnit[shot - 38];
            if (target == baseSlot) {
                setUnitOrder(shooter, (byte) 2, target, false);
            }
            releaseSlot(shot);
            return true;
        }
        boolean consumed = false;
        if (slotTimer[target] == Integer.MAX_VALUE) {
            int weapon;
            // projectilePayloadB goes from 0 to -1, so each shot adds to successes at most once.
            if ((weapon = type - 62) < 5 && projectilePayloadB[shot - 38] == 0) {
                ++successes;
                projectilePayloadB[shot - 38] = -1;
            }
            int flags = tableLookup(11, weapon, 0);
            if (weapon == 0) {
                consumed = true;
            }
            else if (weapon == 2) {
                spawnEffect((projectilePayloadA[shot - 38] << 1) / 30, anchorX[shot], anchorY[shot]);
            }
            else if (weapon == 4) {
                setUnitOrder(target - 20, (byte) 9, -1, true);
            }
            else if (weapon == 5 && slotKind[target] >= 6) {
                return false;
            }

            // Flag bit 2 damages the unit and bit 8 uses up the shot.
            if ((flags & 0x2) == 0x2) {
                tryHitCell(target, shot, true);
            }
            if ((flags & 0x8) == 0x8) {
                consumed = true;
            }
        }
        if (consumed) {
            releaseSlot(shot);
        }
        return consumed;
    }

    public static final boolean tryMove(int unit, int target) {
        if (target != -1) {
            int slot = unit + 20;
            int x = anchorX[slot];
            int y = anchorY[slot];
            int angle = -angleOf((long) (posX[target] - posX[slot]) << 32 | ((posY[target] - posY[slot]) & 0xFFFFFFFFL));
            long offset = (long) sinScaled(angle + 90, sinePhase) << 32 | (-sinScaled(angle, sinePhase) & 0xFFFFFFFFL);
            int aimX = x + (int) (offset >> 32);
            int aimY = y + (int) offset;
            if (spawnProjectile(68, 3 << 12, posX[slot], posY[slot], aimX, aimY, unit, target, -1) != -1) {
                setUnitOrder(unit, (byte) 1, -1, false);
            }
        }
        // Always returns false, whether or not a shot was spawned.
        return false;
    }

    public static final void updateSpriteOffset(int slot) {
        if ((slotKind[slot] == 63 || slotKind[slot] == 66 || slotKind[slot] == 62) && baseSlot != -1) {
            worldToView(anchorX[baseSlot], anchorY[baseSlot]);
            int playerScreenX = cameraTargetX;
            int playerScreenY = cameraTargetY;
            worldToView(anchorX[slot], anchorY[slot]);
            int shotScreenX = cameraTargetX;
            int shotScreenY = cameraTargetY;
            int tier = getTierFor(projectilePayloadA[slot - 38]);
            int dx = shotScreenX - playerScreenX;
            int dy = shotScreenY - playerScreenY;

            int wave = sinScaled(tier, isqrt(dx * dx + dy * dy));
            // size = max(|wave| + 6, 7) in the 12-bit fixed-point scale, times zoom. For example,
            // wave 3 with zoom 4096 gives 9 << 12.
            int size = (int) ((long) (max((wave < 0 ? -wave : wave) + 6, 7) << 12) * zoom >> 12);
            // The subtraction happens before the shift, so the sprite shifts by half the
            // difference between the new size and the current size, keeping it centred.
            placeUnit(slot, anchorX[slot] + (size - slotWidth[slot] >> 1), anchorY[slot] + (size - slotHeight[slot] >> 1), size, size);
        }
    }

    public static final int getTierFor(int level) {
        // Never below 5: a level of 30 gives 6, and a level of 10 gives 5.
        return max(level / 5, 5);
    }

    public static final int getIncomeFor(int weapon) {
        int base = 50;
        if (weapon != -1) {
            base = tableLookup(11, weapon, 3);
        }
        // With no weapon the base is 50. The combo is capped at 10 for the table lookup; for
        // example, base 50 with table value 15 gives 75.
        return base * tableLookup(10, min(comboCount, 10), 0) / 10;
    }

    public static final void spawnEffect(int strength, int x, int y) {
        int effect;
        if ((effect = spawnProjectile(51, 4, x, y, -1, -1, -1, strength, -1)) != -1) {
            slotTimer[effect] = 5000;
            // Damage and the nearby alert apply only when an effect slot was free.
            damageRadius(strength, x, y, false);
            checkNearbyBuildings(effect);
        }
    }

    public static final void damageRadius(int strength, int x, int y, boolean weaken) {
        // The radius is strength * 17 in the 12-bit fixed-point scale; strength 2 gives 139264.
        int radius = (strength * 17) << 12;
        for (int i = 0; i < 38; ++i) {
            if (slotKind[i] != -1 && i != baseSlot && withinRadius(x - (anchorX[i] - (slotWidth[i] >> 1)), y - (anchorY[i] - (slotHeight[i] >> 1)), radius)) {
                if (i < 20) {
                    killSprite(i);
                } else {
                    if (weaken && buildingHealth[i - 20] > 1) {
                        buildingHealth[i - 20] = 1;
                    }
                    // Units hit with no source use weapon -1, so their income uses the base of 50.
                    tryHitCell(i, -1, true);
                }
            }
        }
    }

    public static final void onBaseHit() {
        // The dying flag limits each death to one lost life.
        if (baseDying || Assets.shieldActive || invulnerable) {
            return;
        }
        --livesLeft;
        ++livesLost;

        int effect;
        if ((effect = spawnProjectile(71, 0, anchorX[baseSlot], anchorY[baseSlot], -1, -1, baseSlot, 0, -1)) != -1) {
            slotTimer[effect] = 3000;
        }

        baseDying = true;
        deathTime = playerTime();
        enemyClock.pause();
    }

    public static final void killSprite(int slot) {
        if (slotKind[slot] < 46 && unitIntact[slot] != 0 && slotKind[slot] != 14) {
            int baseX = posX[slot];
            int baseY = posY[slot];
            // The explosion is placed halfway between the base and the current position.
            worldToView(baseX - (baseX - anchorX[slot] >> 1), baseY - (baseY - anchorY[slot] >> 1));
            if (slotKind[slot] != 16) {
                Assets.spawnExplosion(cameraTargetX, cameraTargetY, 30000);
            }
            if (slot == bossSlot) {
                --bossTimer;
                if (bossTimer == 0) {
                    killSprite(slot);
                    spawnEffect(2, anchorX[slot], anchorY[slot]);
                    fireRallyAtBase();
                    unitIntact[slot] = 0;
                }
            }
            else if (slotKind[slot] != 14) {
                // Clearing unitIntact makes later calls on this slot do nothing except the
                // nearby-building check.
                unitIntact[slot] = 0;
            }

            if (getEffectiveMode() == 9 && (slotKind[slot] == 40 || slotKind[slot] == 41)) {
                startBonusPhase();
                Assets.spawnFlash(cameraTargetX, cameraTargetY);
            }
            if (slotKind[slot] >= 40 && slotKind[slot] <= 44) {
                spawnEffect(3, anchorX[slot], anchorY[slot]);
            }

            if (slot == rallyPointSlot) {
                spawnRallyWave();
                rallyPointSlot = -1;
            }
        }
        checkNearbyBuildings(slot);
    }

    public static final void startBonusPhase() {
        bonusPhase = true;
        for (int i = 0; i < 18; ++i) {
            int slot = i + 20;
            // Type-8 units turn into type 9 and are resized from table 9.
            if (slotKind[slot] != -1 && slotKind[slot] == 8) {
                slotKind[slot] = 9;
                int size = tableLookup(9, 0, 0);
                placeUnit(slot, anchorX[slot], anchorY[slot], size, size);
            }
        }

        // The queue is emptied first so the three bonus tracks play alone.
        resetTextQueue();
        queueText(158, 0);
        queueText(159, 2);
        queueText(160, 0);
    }

    public static final void applyDamage(int amount) {
        int unit = baseSlot - 20;
        // A shield value of -1 means no shield.
        if (buildingDeadline[unit] == -1 || buildingDeadline[unit] < enemyTime()) {
            buildingHealth[unit] -= amount;
            // Health is clamped at zero and stored as a byte. Only reaching zero costs a life.
            buildingHealth[unit] = (byte) max(0, buildingHealth[unit]);
            if (buildingHealth[unit] == 0) {
                onBaseHit();
            }
        }
    }

    public static final void tryHitCell(int slot, int source, boolean explode) {
        if (slot == baseSlot) {
            // The player ignores hits from its own weapon types 62 to 66.
            if (slotKind[source] > 66 || slotKind[source] < 62) {
                applyDamage(4);
                return;
            }
        }
        else if (slotTimer[slot] == Integer.MAX_VALUE) {
            hitBuilding(slot, (source == -1) ? -1 : (slotKind[source] - 62), explode);
        }
    }

    public static final void hitBuilding(int slot, int weapon, boolean explode) {
        int unit = slot - 20;
        if (buildingDeadline[unit] > enemyTime()) {
            return;
        }
        --buildingHealth[unit];
        // Type 10 units share one health pool. Each hit lowers it and grants a 5000 shield.
        if (slotKind[slot] == 10) {
            --sharedHealth;
            buildingHealth[unit] = (byte) sharedHealth;
            buildingDeadline[unit] = enemyTime() + 5000;
        }
        else if (slotKind[slot] == 7) {
            buildingDeadline[unit] = enemyTime() + 3000;
        }

        if (buildingHealth[unit] > 0) {
            worldToView(anchorX[slot], anchorY[slot]);
            Assets.spawnSpark(cameraTargetX + 4, cameraTargetY - 25, 120 + randomBelow(40), 10);
            Assets.spawnSpark(cameraTargetX - 4, cameraTargetY - 25, -120 + randomBelow(40), 10);
            return;
        }

        byte group = buildingGroup[unit];
        if (ownerCount[group] > 1 && (groupState[group] == 5 || groupState[group] == 4)) {
            setGroupState(group, (byte) 2, slot - 20, false);
        }
        recordCombo();
        checkNearbyBuildings(slot);
        awardForUnit(getIncomeFor(weapon), slot);
        if (slot == bonusCell) {
            spawnEffect(2, anchorX[slot] - (slotWidth[slot] >> 1), anchorY[slot] - (slotHeight[slot] >> 1));
            Assets2.values[0] = Assets2.total - 18;
        }

        if (explode) {
            int effect;
            if ((effect = spawnProjectile(47, tableLookup(9, slotKind[slot], 0), anchorX[slot], anchorY[slot], -1, -1, -1, slotKind[slot], -1)) != -1) {
                slotTimer[effect] = 500;
            }
            // A timer other than Integer.MAX_VALUE marks the unit as dying, so tryHitCell and
            // removeUnit ignore any further hits on it.
            slotTimer[slot] = 250;
            return;
        }
        releaseSlot(slot);
    }

    private static final void recordCombo() {
        int now;
        // Kills within 2000 of the previous one extend the combo. From the fourth such kill
        // onward, every kill opens menu 2.
        if ((now = playerTime()) > lastKillTime + 2000) {
            comboCount = 1;
        }
        else if (++comboCount >= 4) {
            showMessageBox(2);
        }
        if (comboCount > combo) {
            combo = comboCount;
        }
        lastKillTime = now;
    }

    public static final void awardForUnit(int amount, int slot) {
        awardScore(amount, anchorX[slot], anchorY[slot]);
    }

    public static final void awardScore(int amount, int x, int y) {
        if (difficulty == 1) {
            // On difficulty 1, rewards are multiplied by 1.5 and rounded down; for example, 75
            // gives 112.
            amount = amount * 3 >> 1;
        }
        awardAt(amount, x, y);
    }

    public static final void checkNearbyBuildings(int slot) {
        if (slot != -1) {
            for (int i = 20; i < 38; ++i) {
                if (slotKind[i] != -1 && slotKind[i] < 6) {
                    int unit = i - 20;
                    byte group = buildingGroup[unit];
                    // && binds tighter than ||. Behavior 5 reacts only 3000 after the unit
                    // spawned, while behavior 4 reacts at once. The radius 139264 is 34 << 12.
                    if ((groupState[group] == 5 && enemyTime() > groupStateTime[unit] + 3000 || groupState[group] == 4)
                            && buildingOrder[unit] == 0 && ownerCount[group] > 1
                            && withinRadius(anchorX[slot] - anchorX[i], anchorY[slot] - anchorY[i], 139264)) {
                        setUnitOrder(unit, (byte) 4, -1, false);
                    }
                }
            }
        }
    }

    public static final void fireRallyAtBase() {
        if (baseSlot != -1) {
            worldToView(posX[baseSlot], posY[baseSlot]);
            Assets.spawnBurst(cameraTargetX, cameraTargetY);

            int effect;
            if ((effect = spawnProjectile(53, 1, posX[baseSlot], posY[baseSlot], -1, -1, -1, -1, -1)) != -1) {
                slotTimer[effect] = 3000;
            }
        }
    }

    public static final void updateBuildings() {
        for (int i = 0; i < 18; ++i) {
            byte type;
            if ((type = slotKind[i + 20]) != -1) {
                switch (type) {
                    case 0:
                        break;
                    case 2:
                        setUnitOrder(i, (byte) 4, -1, true);
                        break;
                    default:
                        setUnitOrder(i, (byte) 9, -1, true);
                        break;
                }
            }
        }
    }

    public static final void showCounter(int x, int y) {
        Assets.clear();
        int counterMoneySlot;
        if ((counterMoneySlot = spawnProjectile(59, 1, x, y, -1, -1, -1, -1, -1)) != -1) {
            slotTimer[counterMoneySlot] = 3000;
        }
    }

    public static final void launchProjectile(int fromX, int fromY, int toX, int toY, int power, boolean first) {
        int probe;
        // first passes 0 into projectilePayloadB so only the first beam can add to successes;
        // chained beams pass -1 and count as already scored.
        if ((probe = spawnProjectile(62, tableLookup(11, weaponType, 2) << 12, fromX, fromY, -1, -1, baseSlot - 20, power, first ? 0 : -1)) != -1) {
            int dx = toX - fromX;
            int dy = toY - fromY;
            int steps = computeDistanceRatio(dx, dy, speedTimes12);
            int stepX = (int) (((long) dx << 12) / steps);
            int stepY = (int) (((long) dy << 12) / steps);
            int travelX = stepX;
            int travelY = stepY;
            boolean blocked = false;
            // Walk the probe toward the target until it arrives, is stopped or hits something
            while (stepX != 0 || stepY != 0) {
                if (!moveUnit(probe, stepX, stepY, true, false)) {
                    blocked = true;
                    break;
                }
                if (collidesWithAny(probe)) {
                    blocked = true;
                    break;
                }
                int restX = toX - anchorX[probe];
                int restY = toY - anchorY[probe];
                int restSteps = computeDistanceRatio(restX, restY, speedTimes12);
                stepX = (int) (((long) restX << 12) / restSteps);
                stepY = (int) (((long) restY << 12) / restSteps);
                travelX += stepX;
                travelY += stepY;
            }
            // A blocked probe stays in play for collision handling; only a probe that reached its
            // target is removed.
            if (!blocked) {
                releaseSlot(probe);
            }
            int beam = spawnProjectile(62, tableLookup(11, weaponType, 2) << 12, fromX, fromY, fromX + travelX, fromY + travelY, baseSlot - 20, power, -1);
            worldToView(fromX + travelX, fromY + travelY);
            Assets.spawnImpact(cameraTargetX, cameraTargetY, 10);
            if (beam != -1) {
                slotTimer[beam] = 500;
                int next;
                // Strong shots chain on to the nearest enemy
                if (power > 30 && (next = findNearestEnemy(fromX + travelX, fromY + travelY, 208896)) != -1) {
                    launchProjectile(fromX + travelX, fromY + travelY, anchorX[next] - (slotWidth[next] >> 1), anchorY[next] - (slotHeight[next] >> 1), power - 30, false);
                    return;
                }
            }
            return;
        }
    }

    public static final boolean tryFinishRally(int shot) {
        if (rallyPointSlot != -1) {
            collectedCount++;
            int effect;
            if (collectedCount == 1 && (effect = spawnProjectile(61, 1, anchorX[rallyPointSlot] - (slotWidth[rallyPointSlot] >> 1), anchorY[rallyPointSlot] - (slotHeight[rallyPointSlot] >> 1), -1, -1, -1, -1, -1)) != -1) {
                // Only the first collected shot spawns the marker effect.
                slotTimer[effect] = 10000;
            }
            releaseSlot(shot);
            return true;
        }
        return false;
    }

    public static final void spawnRallyWave() {
        // This must run while rallyPointSlot still points at the collector; killSprite clears it
        // only after this call. Each popup sits 8 more units up and left, so i = 0 is at 8 << 12
        // and i = 1 is at 16 << 12.
        for (int i = 0; i < collectedCount; ++i) {
            recordCombo();
            awardScore(getIncomeFor(2), anchorX[rallyPointSlot] - ((i + 1 << 3) << 12), anchorY[rallyPointSlot] - ((i + 1 << 3) << 12));
        }
        collectedCount = 0;
    }

    public static final void resetSession() {
        baseAngle = 0;
        // Both counters end at zero, because baseAngle is cleared first.
        hitCount = baseAngle;
        spinSpeed = 0;
        scrollToTarget(false);
        active = false;
        pendingMarker = -1;
        queuedMarker = -1;
        heldMarker = 2;
        selectedUnitSlot = -1;
    }

    public static final void enableInput() {
        active = true;
    }

    public static final void disableInput() {
        active = false;
    }

    /**
     * Turns the input bits into a damped spin. Bit 2 steers by -1 and bit 8 by +1. hitCount then
     * follows baseAngle through a second damped spring. Each step is capped at 19 degrees a frame.
     */
    public static final void updateAngle() {
        int delta = 0;
        byte kick = 31;
        byte divisor = 10;
        int inputBits = getInputFlags(false);
        delta += ((inputBits & 2) != 0 ? -1 : 0);
        delta += ((inputBits & 8) != 0 ? 1 : 0);
        // Pressing against the current spin drops it to zero at once instead of slowing it down
        // over several frames.
        if(delta != 0 && signum(AppTHQdahc.spinSpeed) == -signum(delta)) AppTHQdahc.spinSpeed = 0;
        // 31/10 in integer maths gives a kick of 3 per frame. Holding a direction from rest gives
        // 3*9/10 = 2, then (2+3)*9/10 = 4, and settles at 27, which the cap cuts to 19. After
        // release the spin decays 2 -> 1 -> 0.
        AppTHQdahc.spinSpeed += delta * kick / divisor;
        AppTHQdahc.spinSpeed = (9 * AppTHQdahc.spinSpeed) / divisor;
        baseAngle = normalizeAngle(baseAngle + min((AppTHQdahc.spinSpeed < 0 ? -AppTHQdahc.spinSpeed : AppTHQdahc.spinSpeed), 19) * signum(AppTHQdahc.spinSpeed));
        // hitCount chases baseAngle the short way round. The gap, -180..179, is added to its
        // velocity and then damped by the same 9/10.
        delta = normalizeAngle(baseAngle - hitCount + 180) - 180;
        if(delta != 0 && signum(AppTHQdahc.angleVelocity) == -signum(delta)) AppTHQdahc.angleVelocity = 0;
        AppTHQdahc.angleVelocity += delta;
        AppTHQdahc.angleVelocity = (9 * AppTHQdahc.angleVelocity) / divisor;
        hitCount += min((AppTHQdahc.angleVelocity < 0 ? -AppTHQdahc.angleVelocity : AppTHQdahc.angleVelocity), 19) * signum(AppTHQdahc.angleVelocity);
    }

    public static final void updateMotion() {
        // No motion while the level is inactive or while baseDying is set.
        if(!active || baseDying) return;
        updateAngle();
        scrollToTarget(false);
        updateTrack();
        // With a weapon set, it only fires while the fire key is held and isWeaponReady()
        // agrees.
        if(weaponType != -1) {
            if(!isFireHeld()) return;
            if(isWeaponReady()) fireSweep();
        }
    }

    /**
     * Returns early when there is no spin, unless forced. startLevel and setOrientation rely on
     * this returning early only when spinSpeed is 0.
     */
    public static final void scrollToTarget(boolean force) {
        if(!force && spinSpeed == 0) return;
        int i = AppTHQdahc.baseAngle;
        int j = AppTHQdahc.sinePhase;
        // Packs two signed 32-bit values into one long: the sinScaled of angle+90 in the high half
        // and the negated sinScaled of the angle in the low half. The mask keeps the negative low
        // half from sign-extending over the high half. The two are unpacked with >> 32 and an
        // (int) cast.
        long packed = ((long) sinScaled(i + 90, j) << 32 | (long) -sinScaled(i, j) & 0xffffffffL);
        introX = AppTHQdahc.baseScreenX + (int) (packed >> 32);
        introY = AppTHQdahc.baseScreenY + (int) packed;
        i = introX - AppTHQdahc.baseScreenX;
        j = introY - AppTHQdahc.baseScreenY;
        int absX = i < 0 ? -i : i;
        int absY = j < 0 ? -j : j;
        int diff = absX - absY;
        // snap to the dominant axis unless the direction is close to diagonal
        if((diff < 0 ? -diff : diff) > min(absX, absY) << 1) {
            if(absX > absY) j = 0;
            else i = 0;
        }
        // Building arrays are indexed by slot minus 20.
        if(baseSlot != -1) buildingFacing[baseSlot - 20] = (byte) quadrantBits(i, j);
        int baseX = AppTHQdahc.baseScreenX;
        int baseY = AppTHQdahc.baseScreenY;
        // worldToView leaves its result in cameraTargetX/Y. The value for the base is saved in
        // i/j before the second call overwrites it.
        worldToView(baseX, baseY);
        i = AppTHQdahc.cameraTargetX;
        j = AppTHQdahc.cameraTargetY;
        worldToView(introX, introY);
        // The camera moves 1/11 of the way from the base's target toward the orbit point's target.
        pointerX = i - (i - AppTHQdahc.cameraTargetX) / 11;
        pointerY = j - (j - AppTHQdahc.cameraTargetY) / 11;
    }

    public static final void trackSelectedCell() {
        if(baseSlot == -1) return;
        // The rally point is placed on the opposite side of the held marker from the facing, one
        // tile away.
        int angle = normalizeAngle(baseAngle - 180);
        int radius = tileSize;
        long packed = ((long) sinScaled(angle + 90, radius) << 32 | (long) -sinScaled(angle, radius) & 0xffffffffL);
        angle = 0;
        radius = 0;
        byte group = buildingGroup[baseSlot - 20];
        if(heldMarker != -1) {
            loadMarkerPosition(heldMarker);
            // Rally arrays are indexed by group, not by slot.
            AppTHQdahc.rallyX[group] = AppTHQdahc.screenSlotX + (int) (packed >> 32);
            AppTHQdahc.rallyY[group] = AppTHQdahc.screenSlotY + (int) packed;
        }
    }

    public static final void updateTrack() {
        if(spinSpeed == 0) return;
        trackSelectedCell();
    }

    public static final int currentCellIndex() {
        // Adds random jitter that grows with |spinSpeed|, in the direction of the spin. With no
        // spin it returns baseAngle.
        return baseAngle + randomBelow(1 + ((AppTHQdahc.spinSpeed < 0 ? -AppTHQdahc.spinSpeed : AppTHQdahc.spinSpeed))) * signum(AppTHQdahc.spinSpeed);
    }

    public static final void moveToMarker(int marker) {
        // Reselecting the held marker, or any selection once the level has failed, does nothing.
        if(heldMarker == marker || levelFailed) return;
        // With nothing held yet, the marker is only queued.
        if(heldMarker == -1) {
            AppTHQdahc.queuedMarker = marker;
            return;
        }
        if(selectedUnitSlot != -1) {
            releaseSlot(selectedUnitSlot);
        }
        if(marker != -1) {
            pendingMarker = marker;
            loadMarkerPosition(marker);
            selectedUnitSlot = spawnProjectile(50, 1, screenSlotX, screenSlotY, -1, -1, -1, marker, -1);
            // Once a unit spawns, it carries the selection. The rally point is set directly only
            // when no slot could be spawned.
            if(selectedUnitSlot != -1) {
                slotTimer[selectedUnitSlot] = 1000;
                return;
            }
            if(baseSlot != -1) {
                byte group = buildingGroup[baseSlot - 20];
                loadMarkerPosition(pendingMarker);
                AppTHQdahc.rallyX[group] = screenSlotX;
                AppTHQdahc.rallyY[group] = screenSlotY;
                heldMarker = pendingMarker;
                // The queued marker becomes the next pending one, and the queue is emptied.
                pendingMarker = AppTHQdahc.queuedMarker;
                AppTHQdahc.queuedMarker = -1;
            }
        }
    }

    public static final void cancelSelection() {
        if(pendingMarker == -1) return;
        if(heldMarker == -1) {
            queuedMarker = -1;
        } else {
            pendingMarker = -1;
            if(selectedUnitSlot != -1) {
                releaseSlot(selectedUnitSlot);
            }
        }
        finishTransition();
    }

    /**
     * Takes a single direction bit: 1, 2, 4 or 8. Any other value leaves baseAngle and spinSpeed
     * as they were but still syncs hitCount.
     */
    public static final void setOrientation(byte dirBit) {
        switch(dirBit) {
        case 1: // '\001'
            baseAngle = 90;
            // A nonzero spin is needed so that scrollToTarget(false) does not return early.
            spinSpeed = 1;
            break;

        case 2: // '\002'
            baseAngle = 0;
            spinSpeed = 1;
            break;

        case 4: // '\004'
            baseAngle = 270;
            spinSpeed = 1;
            break;

        case 8: // '\b'
            baseAngle = 180;
            spinSpeed = 1;
            break;
        }
        // Setting hitCount equal to baseAngle stops the follower spring from swinging after a
        // jump.
        hitCount = baseAngle;
        scrollToTarget(false);
    }

    public static final void showMenu() {
        initObjectTables();
    }

    public static final void startLevel() {
        levelWon = false;
        levelFailed = false;
        // The 90-entry arrays are created once and reused by later levels.
        if(markerX == null) {
            markerX = new int[90];
            markerY = new int[90];
        }
        difficulty2 = 0;
        attempts = 0;
        successes = 0;
        combo = 0;
        Assets2.reset();
        resetSession();
        readRecordBytes("/levels", getEffectiveMode(), false);
        int offset = 0;
        // Level record layout: a width byte and a height byte, then width*height tile bytes in
        // row-major order, then a count byte followed by that many (kind, x, y) triples.
        gridWidth = buffer[offset++];
        gridHeight = buffer[offset++];
        // Map size in 12-bit fixed point at 17 pixels per tile.
        mapPixelWidth = (17 * gridWidth) << 12;
        mapHeightLimit = (17 * gridHeight) << 12;
        // The height times 1/sqrt(2) in pixels. Example: height 10 gives 170*170 >> 1 = 14450,
        // whose isqrt is 120.
        cameraX = isqrt(17 * gridHeight * 17 * gridHeight >> 1);
        // Always 4096: (17 << 24) / (17 << 12).
        zoom = (int) (((long) (17 << 12 << 12)) / ((17 << 12)));
        Assets2.load(offset = readLevelCells(readGrid(offset)));
        // allClearedSeen is on once the last level of the current difficulty block (index 11) is
        // cleared.
        allClearedSeen = cleared[11 + difficulty * 12];
        resetRound();
        resetCounters();
        sortRenderOrder();
        // Difficulty 0 starts with 3 rows and the others with 2. totalBonus pays 5000 per row.
        livesLeft = difficulty == 0 ? 3 : 2;
        loadMarkerPosition(2);
        baseScreenX = screenSlotX;
        baseScreenY = screenSlotY;
        // Forced, because spinSpeed may be 0 at this point and the view still has to be placed.
        scrollToTarget(true);
        startClocks();
    }

    public static final void resetLevel() {
        initObjectTables();
        // 289 is 17*17 entries.
        for(int i = 0; i < 289; i++) {
            mapCells[i] = 0;
            litFlags[i] = 0;
        }
        Assets.clear();
        defaultMenuText = null;
    }

    public static final void failLevel() {
        // Set before cancelSelection, so moveToMarker ignores any further selection.
        levelFailed = true;
        cancelSelection();
        disableInput();
        defaultMenuText = getText(198);
        showMessageBox(0);
    }

    public static final void completeLevel() {
        // The elapsed time is carried into bestScore, which timeBonus charges at -100 per point.
        bestScore += collectedCount;
        levelWon = true;
        invulnerable = true;
        cancelSelection();
        disableInput();
        if(canContinue()) {
            defaultMenuText = getText(198);
        } else {
            defaultMenuText = getText(197);
        }
        showMessageBox(0);
    }

    private static final int readLevelCells(int offset) {
        int count = buffer[offset++];
        for(int k = 0; k < count; k++) {
            byte kind = buffer[offset++];
            // Byte coordinates are signed and scaled by 4, minus 8 pixels. *17/17 leaves the value
            // unchanged. Example: 10 gives 32 px.
            int pixelX = ((int) buffer[offset++] << 2) * 17 / 17 - 8;
            int pixelY = ((int) buffer[offset++] << 2) * 17 / 17 - 8;

            int fixedX = pixelX << 12;
            int fixedY = pixelY << 12;
            switch(kind) {
            case 75: // 'K'
                int width45 = 8;
                int height45 = 17;
                spawnUnit(45, width45 << 12, height45 << 12, fixedX, fixedY);
                // falls through: the tile is set as well

            default:
                // Rounds to the nearest tile and breaks ties downward. 32 px is 131072, which is
                // tile 1 with a remainder of 61440, more than half of tileSize (69632), so it
                // becomes tile 2. Java division truncates toward zero for negative values.
                setMarker(fixedX / tileSize + (fixedX % tileSize > tileSize / 2 ? 1 : 0), fixedY / tileSize + (fixedY % tileSize > tileSize / 2 ? 1 : 0), kind);
                break;

            case 42: // '*'
                int width13 = 8;
                int height13 = 8;
                spawnUnit(13, width13 << 12, height13 << 12, fixedX, fixedY);
                break;

            case 78: // 'N'
                int width11 = 8;
                int height11 = 17;
                spawnUnit(11, width11 << 12, height11 << 12, fixedX, fixedY);
                break;

            case 79: // 'O'
                int width12 = 17;
                int height12 = 8;
                spawnUnit(12, width12 << 12, height12 << 12, fixedX, fixedY);
                break;

            case 45: // '-'
            case 47: // '/'
            case 49: // '1'
                int width40 = 61;
                int height40 = 23;
                spawnUnit(40, width40 << 12, height40 << 12, fixedX, fixedY);
                break;

            case 46: // '.'
            case 48: // '0'
                int width41 = 20;
                int height41 = 70;
                spawnUnit(41, width41 << 12, height41 << 12, fixedX, fixedY);
                break;

            case 71: // 'G'
                int width17 = 8;
                int height17 = 8;
                spawnUnit(17, width17 << 12, height17 << 12, fixedX, fixedY);
                break;

            case 73: // 'I'
                int width19 = 8;
                int height19 = 8;
                spawnUnit(19, width19 << 12, height19 << 12, fixedX, fixedY);
                break;

            case 72: // 'H'
                int width20 = 8;
                int height20 = 8;
                spawnUnit(20, width20 << 12, height20 << 12, fixedX, fixedY);
                break;

            case 70: // 'F'
                int width18 = 8;
                int height18 = 8;
                spawnUnit(18, width18 << 12, height18 << 12, fixedX, fixedY);
                break;

            case 56: // '8'
                int width23 = 7;
                int height23 = 7;
                spawnUnit(23, width23 << 12, height23 << 12, fixedX, fixedY);
                break;

            case 74: // 'J'
                int width21 = 4;
                int height21 = 4;
                spawnUnit(21, width21 << 12, height21 << 12, fixedX, fixedY);
                break;

            case 43: // '+'
                int width70 = 17;
                int height70 = 17;
                spawnUnit(70, width70 << 12, height70 << 12, fixedX, fixedY);
                break;

            case 77: // 'M'
                int width46 = 51;
                int height46 = 51;
                spawnUnit(46, width46 << 12, height46 << 12, fixedX, fixedY);
                break;

            case 69: // 'E'
                int bossWidth = 11;
                int bossHeight = 11;
                // The boss's spawned slot is kept in bossSlot.
                bossSlot = spawnUnit(16, bossWidth << 12, bossHeight << 12, fixedX, fixedY);
                bossTimer = 5;
                break;

            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
                int width24 = 5;
                int height24 = 5;
                // Kinds '3' to '6' map to unit types 24 to 27.
                spawnUnit(24 + (kind - 51), width24 << 12, height24 << 12, fixedX, fixedY);
                break;

            // These kinds are skipped. They neither spawn a unit nor set a tile.
            case 55: // '7'
            case 57: // '9'
            case 59: // ';'
            case 60: // '<'
            case 61: // '='
            case 62: // '>'
            case 63: // '?'
            case 64: // '@'
            case 65: // 'A'
            case 66: // 'B'
            case 67: // 'C'
                break;

            case 44: // ','
                int width22 = 12;
                int height22 = 12;
                spawnUnit(22, width22 << 12, height22 << 12, fixedX, fixedY);
                break;
            }
        }

        return offset;
    }

    private static final int readGrid(int offset) {
        for(int j = 0; j < gridHeight; j++) {
            for(int k = 0; k < gridWidth; k++) {
                placeCell(k, j, buffer[offset]);
                offset++;
            }
        }

        return offset;
    }

    private static final void placeCell(int x, int y, byte tile) {
        setTile(x, y, tile);
    }

    /**
     * Returns the index within the current difficulty's block of 12, even for the hard block at
     * 12..23. Returns 12 when every level is cleared.
     */
    public static final int firstFreeSlot() {
        if(difficulty == 0) {
            for(int i = 0; i < 12; i++) {
                if(!cleared[i]) {
                    return i;
                }
            }

        } else {
            for(int j = 0; j < 12; j++) {
                if(!cleared[j + 12]) {
                    return j;
                }
            }

        }
        return 12;
    }

    public static int freeSlotCount() {
        return firstFreeSlot();
    }

    public static final String levelLabel(int level) {
        setMessageText(getText(219));
        replacePlaceholder(textBuffer, 0, String.valueOf(level + 1));
        return textBuffer.toString();
    }

    public static String levelLabelAt(int level) {
        return levelLabel(level);
    }

    public static String progressText() {
        setMessageText(getText(192));
        replacePlaceholder(textBuffer, 0, String.valueOf(getBestScoreAt(selectedLevel)));
        if(perfectLevels[selectedLevel + difficulty * 12]) {
            replacePlaceholder(textBuffer, 1, getText(193));
        } else {
            replacePlaceholder(textBuffer, 1, "");
        }
        return textBuffer.toString();
    }

    public static final void showTitle(int mode) {
        setMessageText(getText(84 + mode));
        replacePlaceholder(textBuffer, 0, String.valueOf(remainingMoves()));
        defaultMenuText = textBuffer.toString();
    }

    public static final boolean canContinue() {
        // Continuing is always allowed once the level has failed, or when no lives are left and
        // there is no base.
        if(levelFailed || livesLeft <= 0 && !baseDying && baseSlot == -1) {
            return true;
        }

        if(difficulty2 == 0 || difficulty2 == 1) {
            if(remainingMoves() < bestScore) {
                return true;
            }
        } else if(difficulty2 == 2 && deaths > 0) {
            return true;
        }

        return false;
    }

    public static final void setMode(int mode) {
        difficulty2 = mode;

        if(difficulty2 == 2) {
            // Mode 2 starts deaths at the table value, so deaths then counts down.
            deaths = remainingMoves();
        }
    }

    public static final int remainingMoves() {
        return tableLookup(8, getEffectiveMode(), difficulty == 0 ? 0 : 1);
    }

    public static String statsText() {
        return buildStatsText();
    }

    public static final String buildStatsText() {
        int i = 0;

        // Guards against dividing by zero when nothing was attempted.
        if(attempts > 0) {
            i = (successes * 100) / attempts;
        }

        setMessageText(getText(194));
        replacePlaceholder(textBuffer, 28, getText(200));
        
        int mode = getEffectiveMode();

        if(mode != 14) {
            if(mode == 5 || mode == 12) {
                replacePlaceholder(textBuffer, 20, getText(209));
                replacePlaceholder(textBuffer, 21, getText(210));
            } else {
                replacePlaceholder(textBuffer, 20, getText(201));

                if(bestScore > 0) {
                    replacePlaceholder(textBuffer, 21, getText(202));
                } else {
                    replacePlaceholder(textBuffer, 21, getText(203));
                }
            }

            replacePlaceholder(textBuffer, 22, getText(204));

            if(i >= 100) {
                replacePlaceholder(textBuffer, 23, getText(206));
            } else {
                replacePlaceholder(textBuffer, 23, getText(205));
            }

            replacePlaceholder(textBuffer, 24, getText(207));
            replacePlaceholder(textBuffer, 25, getText(208));
        } else {
            replacePlaceholder(textBuffer, 24, getText(211));
            replacePlaceholder(textBuffer, 25, getText(212));
        }

        if(livesLost == 0) {
            replacePlaceholder(textBuffer, 27, getText(193));
        } else {
            replacePlaceholder(textBuffer, 27, "");
        }
        
        replacePlaceholder(textBuffer, 12, String.valueOf(scoreBeforeBonus));
        replacePlaceholder(textBuffer, 0, String.valueOf(bestScore));
        // Placeholders 1 and 2 both show the same time bonus.
        replacePlaceholder(textBuffer, 1, String.valueOf(timeBonus()));
        replacePlaceholder(textBuffer, 2, String.valueOf(timeBonus()));
        replacePlaceholder(textBuffer, 3, String.valueOf(i));
        replacePlaceholder(textBuffer, 4, String.valueOf(efficiencyBonus()));
        replacePlaceholder(textBuffer, 5, String.valueOf(efficiencyBonus()));
        replacePlaceholder(textBuffer, 6, String.valueOf(combo));
        replacePlaceholder(textBuffer, 7, String.valueOf(comboBonus()));
        // i is reused here for the table value minus deaths.
        i = (-deaths + remainingMoves());
        replacePlaceholder(textBuffer, 8, String.valueOf(i));
        replacePlaceholder(textBuffer, 9, String.valueOf(penaltyBonus()));
        replacePlaceholder(textBuffer, 10, String.valueOf(livesLeft));
        replacePlaceholder(textBuffer, 11, String.valueOf(totalBonus()));
        replacePlaceholder(textBuffer, 26, String.valueOf(levelScore));
        return textBuffer.toString();
    }

    public static final int timeBonus() {
        // 500 when there is no recorded time, otherwise -100 per point. Example: 3 gives -300.
        if(bestScore <= 0) {
            return 500;
        } else {
            return -100 * bestScore;
        }
    }

    public static final int efficiencyBonus() {
        if(attempts == 0) {
            return 0;
        }
        int rate = 100 * successes / attempts;
        int bonus;

        // A perfect rate pays 3000. Below that, each percent above 40 pays 25. Example: 80% pays
        // 1000 and 99% pays 1475.
        if(rate >= 100) {
            bonus = 3000;
        } else {
            bonus = max(rate - 40, 0) * 25;
        }
        return bonus;
    }

    public static final int comboBonus() { return combo * 100; }

    public static final int penaltyBonus() {
        // Only negative deaths pay. Example: -2 gives 600.
        int i = deaths >= 0 ? 0 : -deaths;
        return 300 * i;
    }

    public static final int totalBonus() {
        // Example: 3 rows on difficulty 1 gives 5000*3*2 = 30000.
        return 5000 * livesLeft * (difficulty != 1 ? 1 : 2);
    }

    public static final void resetProgress() {
        if(cleared == null) {
            // There are two blocks of 12 levels, one for each difficulty.
            cleared = new boolean[24];
            perfectLevels = new boolean[24];
        }
        for(int i = 0; i < 12; i++) {
            cleared[i] = false;
            cleared[i + 12] = false;
            perfectLevels[i] = false;
            perfectLevels[i + 12] = false;
        }

        // Level 0 of the first block always starts cleared.
        cleared[0] = true;
        moved = true;
        selectedLevel = 0;
    }

    public static final void startClocks() {
        playerClock.start();
        // The enemy clock is started, stopped and resumed only while baseDying is false, but
        // updateFrame always ticks it.
        if(!baseDying) enemyClock.start();
    }

    public static final void stopClocks() {
        playerClock.stop();
        if(!baseDying) enemyClock.stop();
    }

    public static final void resumeClocks() {
        playerClock.resume();
        if(!baseDying) enemyClock.resume();
    }

    public static final void updateFrame() {
        frameCount2++;
        playerClock.tick();
        enemyClock.tick();

        // A pending 61 or 65 uses up the whole frame and skips the camera and cell updates. queueActive
        // wins over animating.
        if(!levelWon) {
            boolean frameUsed = false;

            if(queueActive) {
                setPendingIndex(61);
                queueActive = false;
                frameUsed = true;
            } else if(animating) {
                setPendingIndex(65);
                animating = false;
                frameUsed = true;
            }

            if(frameUsed) {
                sortRenderOrder();
                return;
            }
        }
        
        if(baseSlot != -1 && !baseDying && (levelFailed || levelWon) && activeNonTargets == 0) {
            beamOutPlayerUnit();
        }

        if(levelFailed && activeNonTargets == 0) {
            setPendingIndex(64);
        }

        Assets2.update();
        updateEvents();
        updateMotion();
        updateObjects();
        Assets.update(playerTime());
        int halfSize = halfSpriteSize;
        int baseX = baseScreenX - halfSize;
        int baseY = baseScreenY - halfSize;
        worldToView(baseX, baseY);
        int baseTargetX = AppTHQdahc.cameraTargetX;
        int baseTargetY = AppTHQdahc.cameraTargetY;
        // nearBottom is set when the target is within 102 of mapOriginY.
        nearBottom = AppTHQdahc.cameraTargetY - mapOriginY <= 102;
        worldToView(introX, introY);
        // The camera eases 1/16 of the way toward the orbit target. The arithmetic shift rounds
        // toward negative infinity.
        int easedX = baseTargetX - (baseTargetX - AppTHQdahc.cameraTargetX >> 4);
        int easedY = baseTargetY - (baseTargetY - AppTHQdahc.cameraTargetY >> 4);
        // While shaking, a small random offset is added to each axis.
        if(Assets.shaking) {
            easedX += -1 + randomBelow(3);
            easedY += -1 + randomBelow(3);
        }
        clampCamera(easedX, easedY);

        lastEnemyTime = enemyClock.time;
    }

    public static String titleText() { return getText(63); }

    public static String helpText() { return getText(64); }

    public static String exitText() { return getText(216); }

    public static void handleKey(int keyCode) {
        if(!inputEnabled) {
            return;
        }

        int gameState = getStateCode();

        switch(keyCode) {
        case 21381: 
            // Several codes only act when getStateCode() is 11.
            if(gameState != 11) break;
            Assets2.cheatActive = true;
            deaths = 0;
            perfectLevels[selectedLevel + difficulty * 12] = true;
            break;

        case 21573: 
            allLevelsUnlocked = true;
            cheatUnlocked = true;
            cleared[12] = true;
            break;

        case 13696: 
            for(int j = 0; j < 12; j++) {
                cleared[j] = true;
            }

            break;

        case 13697: 
            allLevelsUnlocked = true;
            cheatUnlocked = true;
            cleared[12] = true;
            for(int k = 0; k < 12; k++) {
                cleared[k + 12] = true;
            }

            break;

        // Marks levels 0 to 9 cleared and flagged, then clears the flag for level 10.
        case 13680: 
            for(int l = 0; l < 10; l++) {
                cleared[l] = true;
                perfectLevels[l] = true;
            }

            perfectLevels[10] = false;
            break;

        case 22680:
            if(bonusCell != -1) {
                sharedHealth = 1;
                // Does nothing when there is no bonus cell.
                buildingHealth[bonusCell - 20] = (byte) sharedHealth;
            }

            break;

        case 26214: 
            invulnerable = true;
            break;

        case 25463: 
            if(gameState != 11) break;
            setPendingText(getText(68));
            break;

        case 4369: 
            if(gameState != 11) break;
            failLevel();
            break;
        }
    }

    public static final int playerTime() { return playerClock.time; }

    public static final int enemyTime() { return enemyClock.time; }

    public static final void resetWorld() {
        showMenu();
        phase = 1;
    }

    public static final void resumeGame() {
        resumeClocks();
        phase = 2;
    }

    public static void stopGame() {
        // Resumes first when phase is 3 or more, so the sprites are running again before the level
        // is reset.
        if(phase >= 3) resumeGame();

        resetLevel();
        phase = 1;
    }

    public static final void fillSaveBuffer() {
        // Fills the 16 frame indices used by the 4 by 4 block in drawGrid. saveBuffer must hold at
        // least 16 bytes.
        for (int k = 0; k < 16; k++)
            saveBuffer[k] = ((byte) randomBelow(5));
    }

    public static final void drawCursor(int x, int y) {
        // The cursor sprite is drawn 8 pixels above the given point.
        y -= 8;
        drawSprite(graphics, 58, x, y);
    }

    public static final void drawLives() {
        applyPackedRect(nearBottom ? 5629933334823002L : 5629555377700954L, 0, 0);

        int px;
        // Nothing is drawn until playerTime passes deathTime by more than 1500.
        if ((px = playerTime()) > deathTime + 1500) {
            int lives;
            // The row of lives is centred in 136 pixels, 21 pixels per life. Shift binds looser
            // than minus, so 3 lives give (136 - 63) >> 1 = 36.
            int startX = 136 - (lives = livesLeft) * 21 >> 1;

            for (int k = 0; k < lives; k++) {
                // the last life blinks before disappearing
                if (k + 1 != lives || px < deathTime + 3250 || ((frameCount2 & 1) == 0 &&
                        px < deathTime + 4250))
                    drawSprite(graphics, 12, startX, viewHeight >> 1);
                startX += 21;
            }

        }

        popTransform();
    }

    public static final void drawMessageBox() {
        // Nothing is drawn while no item is selected, which is marked by -1.
        if (messageSlot != -1) {
            applyPackedRect(projectilePayloadB[(messageSlot - 38)] == 1 ? 5629555377700954L : 5629933334823002L, 0, 0);
            drawWrappedText(graphics, 0, 0, viewWidth, viewHeight, getFirstMessage(), 4, 4, 3);
            popTransform();
        }
    }

    public static final void drawGrid() {
        findMarker(strikeTarget);
        int rx = cursorGridX,
                ry = cursorGridY,
                n = 0,
                rnd = (playerTime() % 500) > 450 ? 1 : 0;

        // This walks a 4 by 4 block from one cell before the cursor to two after it. n runs 0 to
        // 15, one saveBuffer entry per cell.
        for (int y = ry - 1; y <= ry + 2; y++)
            for (int x = rx - 1; x <= rx + 2; x++) {
                worldToView(tileToPixel(x), tileToPixelAlt(y));

                if (rnd != 0 && randomBelow(100) < 30)
                    saveBuffer[n] = ((byte) randomBelow(5));
                drawSpriteAt(graphics, 56, cameraTargetX, cameraTargetY, saveBuffer[n]);

                n++;
            }
    }

    public static final void drawBeveledRect(int color, int x, int y, int size) {
        // Three overlapping fills give a square with clipped corners. Size 32 gives inset 4, a 24
        // by 24 core, and 8-wide bars through the middle.
        int inset = size >> 3,
                width = size,
                height = size;

        graphics.setColor(color);

        fillRectangle(graphics, x + inset, y + inset, width - (inset << 1), height - (inset << 1));
        fillRectangle(graphics, x, y + 3 * inset, width, height - 6 * inset);
        fillRectangle(graphics, x + 3 * inset, y, width - 6 * inset, height);
    }

    public static final void drawCellSprite(Graphics graphics, int x, int y, int centerX, int centerY) {
        byte kind;

        switch (kind = getTile(x, y)) {
            case 18:
                drawSpriteAt(graphics, 13, centerX, centerY, kind - 1);
                drawSpriteAt(graphics, 13, centerX, centerY + 1, kind - 1);
                return;

            case 19:
                drawSpriteAt(graphics, 13, centerX - 2, centerY, kind - 1);
                drawSpriteAt(graphics, 13, centerX - 1, centerY, kind - 1);
                return;

            // Kind 20 falls through, so it is drawn both offset up-left and centred. Kinds 18 and
            // 19 are drawn twice, one pixel apart.
            case 20:
                drawSpriteAt(graphics, 13, centerX - 1, centerY - 1, kind - 1);

            default:
                drawSpriteAt(graphics, 13, centerX, centerY, kind - 1);
        }
    }

    public static final void drawUnitSprite(int slot,
                                            int aType, int clientX, int clientY, int frame) {
        // Types above 67 have no drawing and are skipped.
        if (aType > 67)
            return;

        int px = playerTime(),
                py = enemyTime();
        Graphics graphics = AppTHQdahc.graphics;

        worldToView(clientX, clientY);
        int draX = cameraTargetX,
                draY = cameraTargetY,
                sx = 0,
                sy = 0;

        switch (aType) {
            case 0:
                // dialogDirty is cleared once the building deadline has passed, which ends the
                // extra overlay drawn further down.
                if (buildingDeadline[slot - 20] < py)
                    dialogDirty = false;
                if (goalMarker != -1) {
                    aType = 1;
                    drawSpriteAt(graphics, 46, draX - 2, draY - 35, 0);
                } else if (getEffectiveMode() >= 9)
                    drawSpriteAt(graphics, 46, draX - 2, draY - 27, 0);
                // continues with the common building drawing below
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                if (aType == 8)
                    aType = 1;
                // Building entities start at index 20, so unit indexes the per-building arrays.
                int unit = slot - 20;
                // Only cells whose slotTimer holds the 0x7fffffff marker draw a building. Any other
                // value breaks out and draws nothing.
                if (slotTimer[slot] == 0x7fffffff) {
                    boolean blinking = false;
                    // Before the deadline the building blinks: it is drawn only when bit 1 of
                    // frameCount2 is set, two frames on and two frames off.
                    if (buildingDeadline[unit] > py)
                        blinking = true;
                    // For type 0, a dirty dialog or phase 4 stops the blink.
                    if (aType == 0 && dialogDirty | phase == 4)
                        blinking = false;

                    int image = (30 + aType);
                    // Types 9 and 10 share image 38. Type 8 was remapped to 1 above, so it uses
                    // image 31.
                    if (aType == 9 || aType == 10)
                        image = 38;

                    if (!blinking)
                        drawSpriteAt(graphics, image, draX, draY, frame);
                    else if (((frameCount2 >> 1) & 1) == 1)
                        drawSpriteAt(graphics, image, draX, draY, frame);

                    if (aType == 0 && dialogDirty) {
                        if (buildingDeadline[unit] - 2000 > py ||
                                ((px >> 1) & 1) == 1) {
                            drawSpriteAt(graphics, -1, draX, draY + 4, (frameCount2 >> 1) % 3);
                        }
                    }

                    draY -= 34;

                    if (groupState[buildingGroup[unit]] == 2)
                        drawSpriteAt(graphics, 39, draX, draY, 0);

                    byte icon = buildingOrder[unit];

                    if (icon >= 4 && icon != 12) {
                        // Icon 9 stays visible until py reaches buildingOrderTime + 8500. After that
                        // it shows only while bit 2 of px is set.
                        if (icon != 9 || py + 3500 < buildingOrderTime[unit] + 12000 || ((px >> 2) & 1) == 1)
                            drawSpriteAt(graphics, 39, draX, draY, icon == 11 ? 0 : icon - 4);
                    }
                    return;
                }
                break;
            case 7:
                int building = slot - 20;

                if (phase != 4) {
                    if (frameCount2 % 12 == 0) {
                        // Every 12th frame a pair of particles spawns 8 pixels left and right of
                        // the sprite, 25 pixels above it. Coordinates are passed shifted left by
                        // 12.
                        Assets.spawnParticle((sx = (draX + 8)) << 12, (sy = (draY - 17 - 8)) << 12, 2000, 9);
                        Assets.spawnParticle((sx = (draX - 8)) << 12, (sy = (draY - 17 - 8)) << 12, 2000, 9);
                    }

                    if (phase != 4 && buildingDeadline[building] >= py && ((frameCount2 >> 1) & 1) != 1)
                        break;

                    byte iconKind;
                    drawSpriteAt(graphics, 37, draX, draY, (iconKind = buildingOrder[building]) == 9 ||
                            iconKind == 12 ? 0 : ((tickCounter >> 1) & 1));

                    // Here icon 9 is hidden once py reaches buildingOrderTime + 10500 and bit 2 of
                    // px is clear.
                    if (iconKind < 4 || iconKind == 12 || (iconKind == 9 && (py + 1500 >=
                            buildingOrderTime[building] + 12000) && ((px >> 2) & 1) != 1))
                        break;

                    draY -= 57;

                    drawSpriteAt(graphics, 39, draX, draY, iconKind == 11 ? 0 : iconKind - 4);
                    break;
                }
                drawSpriteAt(graphics, 37, draX, draY, 0);
                break;
            case 11:
                drawSpriteAt(graphics, 54, draX + 2, draY, 0);
                break;
            case 12:
                drawSpriteAt(graphics, 54, draX - 4, draY - 1, 1);
                break;
            case 13:
                drawSpriteAt(graphics, 57, draX, draY, ((frameCount2 + slot) >> 1) & 3);
                break;
            case 14:
                break;
            case 17:
                drawSpriteAt(graphics, 52, draX, draY, unitIntact[slot] > 0 ? 0 : 2);
                break;
            case 18:
                drawSpriteAt(graphics, 52, draX, draY + 3, unitIntact[slot] > 0 ? 3 : 5);
                break;
            case 19:
                drawSpriteAt(graphics, 52, draX, draY, unitIntact[slot] > 0 ? 1 : 2);
                break;
            case 20:
                drawSpriteAt(graphics, 52, draX, draY, unitIntact[slot] > 0 ? 4 : 5);
                break;
            case 21:
                drawSpriteAt(graphics, 51, draX, draY, unitIntact[slot] > 0 ? 0 : 1);
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                drawSpriteAt(graphics, 14 + aType - 22, draX, draY, unitIntact[slot] > 0 ? 0 : 1);
                break;
            case 31:
                drawSpriteAt(graphics, -1, draX, draY, unitIntact[slot] > 0 ? 0 : 1);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                drawSpriteAt(graphics, -1 + aType - 32, draX, draY, unitIntact[slot] > 0 ? 0 : 1);
                break;
            case 40:
            case 42:
            case 43:
            case 44:
                if (unitIntact[slot] == 0) {
                    drawSprite(graphics, 22 + (aType - 40 & 1), draX, draY);
                    break;
                } else {
                    drawSprite(graphics, 20 + (aType - 40), draX, draY);
                    break;
                }
            case 41:
                if (unitIntact[slot] == 0) {
                    drawSprite(graphics, 23, draX, draY);
                    break;
                } else {
                    drawSprite(graphics, 21, draX, draY);
                    for (int item = 0; item < collectedCount; item++)
                        drawSpriteAt(graphics, 39, draX - 7 + (item + 2 << 2), draY - (((item & 1) == 0 ? 35 : 17) + (item + 1 << 2)), 2);

                    break;
                }
            case 45:
                drawSprite(graphics, 49, draX, draY);
                break;
            case 46:
                drawSprite(graphics, 53, draX, draY);
                break;
            case 47:
            case 48:
                break;
            case 49:
                drawFontText(6, String.valueOf(projectilePayloadA[slot - 38]), draX, draY - 8, 3);
                break;
            case 16:
                if (unitIntact[slot] > 0) {
                    draY += 8;
                    int sinWobble = sinScaled(px >> 2, 2);
                    drawSpriteAt(graphics, 48, draX, draY - 4, (frameCount2 >> 4 & 1) == 1 ? 0 : 1);
                    int cosWobble = sinScaled((px >> 2) + 90, 2);
                    int ringY = draY - (17 + cosWobble);
                    graphics.setColor(7864302);
                    graphics.drawArc(draX - 9, (ringY - 9) + 1, 18, 18, 0, 360);
                    graphics.setColor(4504575);
                    graphics.drawArc(draX - 10, (ringY - 10) + 1, 20, 20, 0, 360);
                    ringY += 10;
                    drawSpriteAt(graphics, 47, draX, (ringY - 3) - cosWobble + sinWobble, (frameCount2 >> 2 & 1) == 1 ? 0 : 1);
                    // The sparkle fires once per 140 frames, on the frame where the remainder is
                    // 1.
                    if (frameCount2 % 140 == 1) Assets.spawnSparkle(draX, ringY - 3);
                    switch (bossTimer) {
                        default:
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (frameCount2 % 12 == 0)
                                Assets.spawnParticle(draX << 12, (ringY - 3) << 12, 2000, 6 + (6 - bossTimer) * 3);
                            break;
                    }
                    break;
                }
                // With no kind left in this cell, the boss draws its defeated frame 2 and the
                // shared bossDefeated flag is set.
                Assets.bossDefeated = true;
                drawSpriteAt(graphics, 47, draX, draY, 2);
                break;
            case 50:
                // For the 0x7fffffff marker this product overflows int. That case is replaced on
                // the next line by a cycling 0..4 value. A slotTimer of 750 gives
                // 250 * 204 / 500 = 102.
                int rise = max(0, slotTimer[slot] - 500) * 204 / 500;
                if (slotTimer[slot] < 500 || slotTimer[slot] == 0x7fffffff)
                    rise = (frameCount2 >> 1) % 5;
                drawSpriteAt(graphics, 46, draX, draY - rise, rise > 1 ? 0 : 1);
                break;
            case 51:
                // Item entities start at index 38, so slot - 38 indexes the item arrays.
                int startTime = projectileStartTime[slot - 38];
                int elapsed = px - startTime;
                int count = projectilePayloadA[slot - 38];
                // The ring stays for 300 per unit of projectilePayloadA after the item's start time.
                if (elapsed < 300 * count)
                    Effects.drawCountdownRing(draX, draY, count << 3, (px - startTime), 300 * count, startTime);
                break;
            case 52:
                drawFontText(6, String.valueOf(projectilePayloadA[slot - 38]), draX, draY, 3);
                break;
            default:
                // Types with no case of their own, including those from 62 up, go to drawOverlay.
                drawOverlay(slot, aType, clientX, clientY, draX, draY);
                break;
            case 60:
            case 61:
                break;
            case 57:
            case 54:
                drawPillar(draX, draY, slotTimer[slot], false);
                break;
            case 55:
            case 56:
            case 58:
                drawPillar(draX, draY, slotTimer[slot], true);
                break;
        }
    }

    public static final void drawPillar(int x, int y, int value, boolean reversed) {
        // With reversed set, the value runs the other way, so a full 1600 draws like an empty one.
        if (reversed)
            value = 1600 - value;
        int seed = playerTime();
        Graphics graphics = AppTHQdahc.graphics;

        // value is scaled from 0..1600 to 0..1024. 800 becomes 512.
        int scaled = (value << 10) / 1600;
        int height = y;

        if (height != 0) {
            int width;

            if (scaled > 768)
                width = 0 * (1024 - scaled) >> 10;
            else
                width = 0;
            if (scaled < 256)
                width = width * scaled >> 8;

            graphics.setColor(13434879);
            fillRectangle(graphics, x - (width >> 1), 0, width, height);
            int bandHeight = height >> 3;

            if (scaled > 512) {
                int bandY = (height - bandHeight << 1) * (1024 - scaled) >> 10;

                graphics.setColor(16777215);
                fillRectangle(graphics, x - (width >> 1), bandY, width, bandHeight);
            }

            graphics.setColor(2293759);
            drawVerticalLine(graphics, x - (width >> 1), 0, height);
            drawVerticalLine(graphics, x + (width >> 1), 0, height);
            Assets.setSeed(seed);

            if (scaled > 256) {
                graphics.setColor(16777215);
                for (int i = 0; i < 30; i++)
                    fillRectangle(graphics, x + (-width + Assets.nextInt((width << 1) + 1)), Assets.nextInt(height), 1, 1);
            }
        }

        if (scaled < 512) {
            graphics.setColor(2293759);
            int diameter = 0;

            if (scaled < 128)
                diameter = (viewWidth / 3 * scaled) >> 7;
            else if (scaled < 512 && scaled > 256)
                diameter = ((viewWidth / 3) * (256 - (scaled - 256))) >> 8;
            else if (scaled < 256)
                diameter = viewWidth / 3;

            graphics.fillArc(x - (diameter >> 1), y - diameter + (diameter >> 2), diameter, diameter, 0, 360);
            if (scaled < 512) drawSprite(graphics, 43, x, y - 15);
        }
    }

    public static final void drawOverlay(int slot, int aType, int clientX, int clientY, int draX,
                                         int draY) {
        // kind counts from type 62. Any kind other than 0, 1, 2 and 4 gets a small fixed-colour
        // square.
        int index = slot - 38;
        int kind = aType - 62;

        draY -= 8;

        Graphics graphics = AppTHQdahc.graphics;

        switch (kind) {
            default:
                graphics.setColor(16768256);
                fillRectangle(graphics, draX - 3, draY - 3, 3, 3);
                return;

            case 0:
                // worldToView leaves its result in cameraTargetX/Y. The first point is copied
                // out before the second call overwrites it.
                worldToView(anchorX[slot], anchorY[slot]);
                int fromX = cameraTargetX,
                        fromY = cameraTargetY;
                worldToView(projectileTargetX[index], projectileTargetY[index]);
                Effects.drawLink(fromX, fromY, cameraTargetX, cameraTargetY, projectileStartTime[index]);
                return;

            case 1:
            case 4:
                if (baseSlot != -1) {
                    worldToView(clientX, clientY);
                    Effects.drawSpark(cameraTargetX, cameraTargetY - shiftRight12(slotHeight[slot] >> 1), kind == 4, shiftRight12(slotWidth[slot]));
                }
                break;

            case 2:
                graphics.setColor(0);
                drawSpriteAt(graphics, 45, draX, draY, playerTime() / 200 & 1);
                break;
        }
    }

    public static final void drawSideMarkers(Graphics graphics, int type, int x, int y) {
        // Modes 2 and 13 draw no side markers.
        if (selectedLevel != 2 && selectedLevel != 13) {
            if (type == 2) {
                x -= 28;
                drawSpriteAt(graphics, 24 + type, x, y, 0);
                x += 56;
                drawSpriteAt(graphics, 24 + type, x, y, 1);
                return;
            }
            // Non-type-2 markers sit 37 pixels left and 38 right of x. Frame 0 is the left one and
            // frame 1 the right one.
            x -= 37;
            drawSpriteAt(graphics, 24 + type, x, y, 0);
            x += 75;
            drawSpriteAt(graphics, 24 + type, x, y, 1);
        }
    }

    public static final void drawGameFrame() {
        applyPackedRect(11534540L, 0, 0);

        if (phase >= 2) {
            graphics.drawImage(mapImage, mapOriginX - cameraOffsetX, mapOriginY - cameraOffsetY,
                    20);
            // World drawing is shifted by the camera offset. The translate is undone before the
            // HUD so the overlay uses screen coordinates.
            graphics.translate(-cameraOffsetX, -cameraOffsetY);

            if (strikeTarget != -1)
                drawGrid();

            int slot;
            // renderOrder ends at the first -1, or after 53 entries.
            for (int i = 0; i < 53 && ((slot = (renderOrder[i])) != -1); i++) {
                int x1 = (anchorX[slot]), y1 = (anchorY[slot]);
                drawUnitSprite(slot, slotKind[slot], x1, y1, getUnitSpriteFrame(slot));
            }

            if (active && baseSlot != -1) {
                // With no cell under the pointer a small cross is drawn. Otherwise the cursor
                // sprite is drawn.
                if (weaponType == -1) {
                    graphics.setColor(0x660066);
                    drawLineRect(graphics, pointerX - 4, pointerY, pointerX + 4, pointerY);
                    drawLineRect(graphics, pointerX, pointerY - 4, pointerX, pointerY + 4);
                } else
                    drawCursor(pointerX, pointerY);
            }

            Assets.drawAll();

            graphics.translate(cameraOffsetX, cameraOffsetY);

            if (strikeTarget != -1) {
                applyPackedRect(18577404300296219L, 0,
                        sinScaled(playerTime() >> 1, 4));
                drawSprite(graphics, 55, viewWidth >> 1, viewHeight >> 1);
                drawFontTextAligned(5, String.valueOf(strikeDelay / 1000), 3);
                popTransform();
            }
        }

        // The lives row draws only while the base is dying. The status text draws while it is not,
        // or once the level has failed, unless the Assets overlay is up.
        if (baseDying) {
            drawLives();
        }

        if ((!baseDying || levelFailed) && !Assets.overlayVisible) {
            drawMessageBox();
        }
        popTransform();
    }

    public static final void pickNewTarget() {
        int randomIndex;
        do {
            randomIndex = randomBelow(5);
        } while (LevelTable.primaryColors[randomIndex] == fromAccent);
        toAccent = LevelTable.primaryColors[randomIndex];
        toSecondary = LevelTable.secondaryColors[randomIndex];
    }

    public static final void updateColorFade() {
        int progress;
        // The fade runs over 500 of elapsed time. 250 gives progress 50, an even blend.
        if ((progress = min(100, getElapsedTime() * 100 / 500)) < 100
                && fromAccent != toAccent) {
            accentColor = blendColor(fromAccent, 100
                            - progress,
                    toAccent, progress);
            secondaryColor = blendColor(fromSecondary, 100
                            -
                            progress,
                    toSecondary, progress);
        } else {
            // Copying the targets into the from values makes later calls do nothing until a new
            // target is picked. finishTransition therefore runs once per fade.
            if (fromAccent != toAccent) {
                finishTransition();
                fromAccent = toAccent;
                fromSecondary = toSecondary;
                accentColor = toAccent;
                secondaryColor = toSecondary;
            }
        }
    }

    public static final void drawDownArrow() {
        Graphics g = graphics;
        g.setColor(0xffffff);
        int i = 0;
        // Each row is indented by one more pixel and is two pixels shorter, which gives a
        // triangle. Width 240 gives 120 rows.
        for (int w = viewWidth - 1; w >= 0; i++, w -= 2) {
            drawLineRect(g, i, i, i + w, i);
        }
    }

    public static final void drawUpArrow() {
        Graphics g = graphics;
        g.setColor(0xffffff);
        int i = 0;
        for (int w = viewWidth - 1; w >= 0; i++, w -= 2) {
            drawLineRect(g, i, viewHeight - i - 1, i + w, viewHeight - i - 1);
        }
    }

    public final void drawNormalBox(Graphics g, int x, int y, int width, int height, int fillGray) {
        drawPanelBox(16777215, g, x, y, width, height, fillGray);
    }

    public final void drawHighlightBox(Graphics g, int x, int y, int width, int height, int fillGray) {
        drawPanelBox(16772761, g, x, y, width, height, fillGray);
    }

    public final void drawSlider(Graphics g, int x, int y, int width, int height, int fillCount) {
        drawBarFill(g, x, y, width, height - 2, fillCount);
    }

    public final void drawMeter(Graphics g, int x, int y, int width, int height, int fillCount) {
        drawBarFill(g, x, y, width, height - 2, fillCount);
    }

    private static void drawBarFill(Graphics g, int x, int y, int width, int height, int fillCount) {
        int segH = height / 5;

        for (int i = 1; i > 0; --i) {
            // The single segment, one fifth of the height, turns orange only when fillCount is 1.
            g.setColor(1 == fillCount ? 0xff6600 : 0xffffff);

            fillRectangle(g, x, y + (height - segH), width - 1, segH);
        }

    }

    private static void drawPanelBox(int borderColor, Graphics g, int x, int y, int width, int height, int fillGray) {
        // The black outline is drawn one pixel lower first, so the coloured border drawn after it
        // sits on top and leaves a shadow below.
        g.setColor(0x000000);
        g.drawRect(x, y + 1, width - 1, height - 1);

        if (fillGray != 0) {
            fillRectangle(g, x + 2, y + 3, width - 4, height - 5);
        }

        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 2);
        if (fillGray != 0) {
            fillRectangle(g, x + 2, y + 2, width - 4, height - 5);
        }
    }

    public static final void drawResultBanner() {
        int fade = sinScaled(getElapsedTime() >> 1, 2);
        Graphics g;
        int image;
        switch (getOutcome()) {
            case 0:
                applyPackedRect(844828661186646L, 0, fade);
                g = graphics;
                image = 40;
                break;
            case 1:
            case 2:
                applyPackedRect(30962651169226838L, 0, fade);
                g = graphics;
                image = getOutcome() == 1 ? 41 : 42;
                break;
            // Outcomes other than 0, 1 and 2 draw nothing and end no frame.
            default:
                return;
        }
        drawSprite(g, image, viewWidth >> 1, viewHeight);
        popTransform();
    }

    public static final boolean isEnabled() {
        return true;
    }

    public static final void drawAnimation() {
        if (introTime != 0) {
            // Ticks since introTime was set. An introTime of 0 turns the whole animation off.
            int t = getTimerTicks() - introTime;
            applyPackedRect(11534540L, 0, 0);
            int colIdx = 0;
            // each column drops a sparkle whose shape cycles through 20 steps
            for (int x = 8; x < (viewWidth << 1); x += 17 + (colIdx + 1)) {
                int col = (x + sinScaled(t >> 1, viewWidth / 3) / 100) % viewWidth;
                int wobble = sinScaled((t >> 2) + ((x * 600) / 176), 8);
                // The divisor is colIdx * 6 for odd columns and 23 - colIdx for even ones. It is
                // never zero: odd columns give at least 6, and 23 - colIdx could only be zero at
                // colIdx 23, which is odd.
                int y = (t >> 1) / ((colIdx & 1) == 1 ? colIdx * 6 : 23 - colIdx) % (viewHeight << 1);
                // A larger shift slows this column's cycle. Patterns 0–13 draw a shape that grows
                // to a peak at 6 and shrinks back symmetrically, and 14–19 draw nothing.
                int patternIdx = ((t >> randomDelays[colIdx]) + colIdx) % 20;
                int px = col + 8 + wobble;
                int py = y - 8;
                graphics.setColor(secondaryColor);
                switch (patternIdx) {
                    case 0:
                    case 1:
                    case 11:
                    case 12:
                    case 13:
                        fillRectangle(graphics, px, py, 1, 1);
                        break;
                    case 2:
                    case 10:
                        drawLineRect(graphics, px - 1, py, px + 1, py);
                        drawLineRect(graphics, px, py - 1, px, py + 1);
                        break;
                    case 3:
                    case 9:
                        drawLineRect(graphics, px - 2, py, px + 2, py);
                        drawLineRect(graphics, px, py - 2, px, py + 2);
                        break;
                    case 4:
                    case 8:
                        drawLineRect(graphics, px - 4, py, px + 4, py);
                        drawLineRect(graphics, px, py - 4, px, py + 4);
                        fillRectangle(graphics, px - 1, py - 1, 3, 3);
                        break;
                    case 5:
                    case 7:
                        fillRectangle(graphics, px - 6, py, 12, 1);
                        fillRectangle(graphics, px, py - 6, 1, 12);
                        fillRectangle(graphics, px - 1, py - 2, 3, 5);
                        fillRectangle(graphics, px - 2, py - 1, 5, 3);
                        break;
                    case 6:
                        fillRectangle(graphics, px - 8, py, 16, 1);
                        fillRectangle(graphics, px, py - 8, 1, 16);
                        fillRectangle(graphics, px - 1, py - 4, 3, 9);
                        fillRectangle(graphics, px - 4, py - 1, 9, 3);
                        fillRectangle(graphics, px - 2, py - 2, 5, 5);
                        break;
                    default:
                        break;
                }
                // The delay is re-rolled at the end of each cycle, so each column changes speed
                // between sparkles.
                if (patternIdx == 19) {
                    randomDelays[colIdx] = 6 + randomBelow(3);
                }
                colIdx++;
            }
            popTransform();
        }
    }

    public static final void renderPage(boolean paintImages) {
        AudioPlayer player;
        // Returns before any section is opened, so the enter and leave calls stay paired.
        if ((player = getCurrentTextBox()) == null) return;
        applyPackedRect(4785366671622258L, 0, 0);
        player.draw(graphics);
        popTransform();
        if (!paintImages) return;
        applyPackedRect(9289464505761795L, 0, 0);
        if (AudioPlayer.enabled) drawDownArrow();
        popTransform();
        applyPackedRect(9288923339882499L, 0, 0);
        if (AudioPlayer.hasLinesAbove()) drawUpArrow();
        popTransform();
    }

    public static final void refreshView() {
        AudioPlayer player = getCurrentTextBox();
        if (false) {
            applyPackedRect(4785366671622258L, 0, 0);
            player.draw(graphics);
        } else {
            renderPage(false);
            applyPackedRect(9289464505761795L, 0, 0);
            if (AudioPlayer.enabled) drawDownArrow();
            popTransform();
            applyPackedRect(9288923339882499L, 0, 0);
            if (AudioPlayer.hasLinesAbove()) drawUpArrow();
        }
        // Closes the section opened inside whichever branch ran, at 173 or 180.
        popTransform();
    }

    public static String getVersionText() {
        String versionStr;
        // Falls back to a readable string when the descriptor has no version, so the placeholder
        // is always filled.
        if ((versionStr = midlet.getAppProperty("MIDlet-Version")) == null)
            versionStr = "Not available";
        StringBuffer buffer;
        replacePlaceholder(buffer = new StringBuffer(getText(68)), 0, versionStr);
        return buffer.toString();
    }

    public static int getCodeFlag(int code) {
        if (getQueueSlot(code) == 26) {
            int itemCode = getItemCode();
            // The tag takes the top 4 bits. itemCode has to fit in the low 28 bits, or it changes
            // the type drawItem reads.
            return 0x10000000 | itemCode;
        }
        return 0;
    }

    public static final void drawList(boolean highlight) {
        int total = getValue();
        // The highlight layout has room for 4 rows, the other layout for 6. The scroll clamps and
        // the down marker use the same count.
        int visible = highlight ? 4 : 6;
        int selected = getCounter();
        applyPackedRect(highlight ? 498227740717L : 498227740738L, 0, 0);
        // The three adjustments run in order and the last one wins: first keep the selection
        // visible, then stop the window from running past the last item.
        if (selected < scrollPosition) scrollPosition = selected;
        if (selected >= scrollPosition + visible) scrollPosition = selected - visible + 1;
        if (scrollPosition + visible > total) scrollPosition = max(0, total - visible);
        int rows = min(visible, total);
        int max = rows;
        int time = getElapsedTime();
        // Rows appear gradually. For example, an elapsed value of 250 with 6 rows shows 3 rows,
        // and from 500 on every row shows.
        int visibleRows = time * max / 500;
        visibleRows = min(visibleRows, max);
        for (int i = 0; i < visibleRows; i++)
            drawItem(highlight, scrollPosition + i, i);
        popTransform();
        // The up marker shows only when items are hidden above, and the down marker only when
        // items remain below the window.
        if (scrollPosition > 0) {
            applyPackedRect(9289155268116483L, 0, 0);
            drawUpArrow();
            popTransform();
        }
        if (scrollPosition < getValue() - visible) {
            applyPackedRect(highlight ? 9289387196350467L : 9289464505761795L, 0, 0);
            drawDownArrow();
            popTransform();
        }
    }

    private static final int drawItem(boolean highlight, int index, int row) {
        boolean selected = index == getCounter();
        // Rows are 9 apart. Rows after the selected one move down a further 9, so the selected row
        // takes two row heights.
        int y = (highlight ? 0 : 1) + row * 9;
        if (getCounter() < index) y += 9;
        int font = selected ? 3 : 7;
        String label = getItemLabel(index);
        setMessageText(label);
        int toggleState = currentSoundMode();
        replacePlaceholder(textBuffer, 0, getText(toggleState != 0 ? 220 : 221));
        // difficulty picks a 12-entry bank of perfectLevels, so index must stay below 12 and
        // difficulty below 2 for the 24 entries.
        if (getStateCode() == 35 && perfectLevels[index + (difficulty * 12)])
            textBuffer.append(" *");
        if ((label = textBuffer.toString()).equals(getText(48)))
            label = gameLinkName;
        int w = textWidth(font, label);
        applyPackedRect(selected ? 4222622877155346L : 4504097854062601L, 0, y);
        int currentType;
        // The high nibble tags the item type. 0x1 (the tag getCodeFlag sets) and 0x2 both widen
        // the label by 2 before the selection bands are placed.
        if ((((currentType = getItemValue(index)) & 0xF0000000)) == 0x20000000) {
            drawFontText(font, label, 0, viewHeight >> 1, 6);
            w += 2;
        } else if ((currentType & 0xF0000000) == 0x10000000) {
            drawFontText(font, label, 0, viewHeight >> 1, 6);
            w += 2;
        } else {
            drawFontText(font, label, 0, viewHeight >> 1, 6);
        }
        popTransform();
        if (selected) {
            applyPackedRect(498227740690L, 0, y);
            int fontHeight = fontHeight(5);
            int sinSize = fontHeight * 6 / 7;
            int bandWidth = sinSize + (sinSize >> 3);
            int bulletOfs = fontHeight / 5;
            int bandX = 16 + w + bulletOfs;
            // The bands fill from bandX to 176. For example, fontHeight 14 gives sinSize 12,
            // bandWidth 13 and bulletOfs 2. With w = 50, bandX = 68 and count = 1 + 108 / 13 = 9.
            int count = 1 + (176 - bandX) / bandWidth;
            int sinMax = fontHeight / 6;
            int base = getTimerTicks() / 3;
            for (int i = 0; i < count; i++) {
                // The phase depends on the band's x, so the bands form a travelling wave rather
                // than moving together.
                int off = sinScaled(base + ((bandX * 600) / 176), sinMax);
                drawBeveledRect(secondaryColor, bandX, 5 + off, sinSize);
                bandX += bandWidth;
            }
            // Bands are also drawn to the left of x = 16. With bandWidth 13 that is 1 + 16 / 13 =
            // 2 bands, at x = 2 and x = -11; the second starts off-screen.
            bandX = 16 - (bandWidth + 1);
            count = 1 + (16 / bandWidth);
            for (int i = 0; i < count; i++) {
                int off = sinScaled(base + ((bandX * 600) / 176), sinMax);
                drawBeveledRect(secondaryColor, bandX, 5 + off, sinSize);
                bandX -= bandWidth;
            }
            popTransform();
        }
        return w;
    }

    public static final void drawText(String text, boolean animate, boolean skipPrompt) {
        Graphics g = graphics;
        applyPackedRect((text == null) ? 4785126152994900L : 563014389071890L, 0, 0);
        // Null text draws the full-screen sprite instead of wrapped text.
        if (text == null) {
            drawAnchoredSprite(g, 0, 0, 0, viewWidth, viewHeight, 0);
        } else if (!skipPrompt) {
            drawWrappedText(g, 0, 0, viewWidth, viewHeight, text, 3, 3, 24);
        } else {
            int stepOffset = animate ? 5 : 0;
            drawWrappedText(g, 0, 0, viewWidth, viewHeight, text, 0, stepOffset, 24);
        }
        popTransform();
    }

    public static final void drawScore() {
        applyPackedRect(11534347L, 0, 0);
        applyPackedRect(24769810840879112L, 0, 0);
        int y = 10;
        drawFontTextAligned(6, String.valueOf(levelScore), y);
        popTransform();
        popTransform();
    }

    public static final void drawCentered(String text, boolean center) {
        applyPackedRect(center ? 5067056396304429L : 4785366671622258L, 0, 0);
        drawWrappedText(graphics, 0, 0, viewWidth, viewHeight, text, 5, 7, 17);
        popTransform();
    }

    public static final void drawScreen(boolean accent, boolean skipPrompt) {
        if (skipPrompt)
            updateBackgroundColor();
        if (accent) {
            applyPackedRect(571242184742L, 0, 0);
            int color = backgroundColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
            popTransform();
        } else {
            applyPackedRect(472457936957L, 0, 0);
            graphics.setColor(10027161);
            fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
            popTransform();
        }
        if (!skipPrompt) {
            AudioPlayer player;
            (player = getCurrentTextBox()).draw(graphics);
            if (!accent) {
                applyPackedRect(9289155268116483L, 0, 0);
                if (AudioPlayer.hasLinesAbove()) drawUpArrow();
                popTransform();
                applyPackedRect(9289387196350467L, 0, 0);
                if (AudioPlayer.enabled) drawDownArrow();
                popTransform();
            }
        }
        if (accent) drawResultBanner();
    }

    public static final void drawHeader(boolean outside) {
        applyPackedRect(828940222475L, 0, 0);
        if (outside && phase > 1 && getStateCode() != 11) {
            graphics.setColor(1118549);
            fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
        }
        applyPackedRect(1126728846606345L, 0, 0);
        int y = 6;
        String leftText = getLeftSoftKeyText();
        String rightText = getRightSoftKeyText();
        drawFontTextAligned(0, rightText, y);
        y = 10;
        drawFontTextAligned(0, leftText, y);
        popTransform();
        popTransform();
    }

    public static final void drawBar(String info) {
        applyPackedRect(6474512883384338L, 0, 0);
        drawFontTextAligned(7, info, 3);
        popTransform();
        applyPackedRect(4222622876434450L, 0, 0);
        int total;
        int progress = progressCounts[1];
        if ((total = progressCounts[0]) != 0) {
            // The +2 on both sides keeps the bar from being empty at zero progress and makes it
            // full when progress equals total. For example, width 176, progress 0 and total 8 give
            // 176 * 2 / 10 = 35. The zero check skips the bar when there is no total.
            int width = viewWidth * (progress + 2) / (total + 2);
            int color = LevelTable.values[0];
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, width, viewHeight >> 1);
        }
        popTransform();
    }

    public static final void drawTitle(String text) {
        applyPackedRect(11534347L, 0, 0);
        graphics.setColor(1118549);
        fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
        if (text != null && text.length() > 0) {
            applyPackedRect(1125899917852681L, 0, 0);
            drawFontTextAligned(0, text, 3);
            popTransform();
        }
        popTransform();
    }

    public static final void showMessage(String title, boolean accent, boolean cleared) {
        // Redraws only when input is interactive or the selection has moved. lastLevel records the
        // selection drawn last.
        if (isInteractive() || lastLevel != getCounter()) {
            drawMessage(title, accent, cleared, false);
            lastLevel = getCounter();
            drawList(cleared);
        }
    }

    public static final void drawMessage(String text, boolean center, boolean title, boolean accent) {
        beginFrame(graphics);
        if (title) {
            prepareScreen();
            drawTitle(text);
            if (!accent) {
                applyPackedRect(472457936957L, 0, 0);
                int color = accentColor;
                graphics.setColor(color);
                fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
                popTransform();
            }
        } else {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
            drawAnimation();
            int time = getElapsedTime();
            // The text appears only after an elapsed value of 500, once the background animation
            // has started.
            if (time > 500) {
                boolean skipBorder = getStateCode() == 35;
                drawText(text, center, skipBorder);
            }
            if (demoMode && getStateCode() == 22) {
                String stateText = getText(222);
                applyPackedRect(11534347L, 0, 0);
                graphics.setColor(1118549);
                fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
                drawFontTextAligned(7, stateText, 17);
                popTransform();
            }
        }
        drawHeader(title);
    }

    public static final void drawBackground(boolean center, boolean accent) {
        beginFrame(graphics);
        int color = accentColor;
        graphics.setColor(color);
        fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
        drawAnimation();
        boolean skipBorder = getStateCode() == 35;
        drawText(null, center, skipBorder);
        drawHeader(accent);
    }

    public static final void showAlert(String text, boolean animate, boolean skipPrompt) {
        if (isInteractive())
            drawMessage(text, animate, skipPrompt, false);
    }

    public static final void showNotice(String text, boolean animate, boolean skipPrompt) {
        if (isInteractive()) {
            drawMessage(text, animate, skipPrompt, false);
            int time = getElapsedTime();
            if (time > 500)
                renderPage(true);
        }
    }

    public static final void showPrompt(String text, boolean boxed) {
        if (isInteractive())
            drawMessage(text, boxed, false, false);
        refreshView();
    }

    public static final void showDialog(String text, boolean boxed, String title, boolean animate) {
        if (isInteractive())
            drawMessage(text, boxed, animate, false);
        drawCentered(title, false);
    }

    public static final void showLabel(String info) {
        if (isInteractive()) {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
        }
        drawBar(info);
    }

    public static final void showLabelAnimated(String info) {
        if (isInteractive()) {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
            drawAnimation();
        }
        drawBar(info);
    }

    public static final void prepareScreen() {
        drawGameFrame();
        drawScore();
        drawHeader(true);
    }

    public static final void showTextScreen(String title) {
        if (isInteractive()) {
            drawGameFrame();
            drawScore();
            drawTitle(title);
            drawHeader(true);
        }
        drawScreen(false, false);
    }

    public static final void showMenu2() {
        markDirty(true);
        if (isInteractive()) {
            drawGameFrame();
            drawScore();
            drawTitle("");
            drawHeader(true);
        }
        drawScreen(true, false);
    }

    public static final void showSubmenu() {
        markDirty(true);
        if (isInteractive()) {
            drawBackground(false, false);
            drawHeader(false);
        }
        drawScreen(true, false);
    }

    public static void showPage(String text, boolean animate) {
        if (isInteractive()) {
            prepareScreen();
            drawTitle("");
        }
        if (text != null) {
            drawCentered(text, true);
        } else {
            drawScreen(animate, false);
        }
    }

    public static void showHome() {
        prepareScreen();
        drawTitle("");
        if (isInteractive()) {
            drawHeader(true);
        }
    }

    public static void showSplash(boolean animate) {
        markDirty(true);
        if (animate) {
            prepareScreen();
            drawTitle("");
        } else {
            drawMessage(null, false, false, true);
        }
        drawScreen(true, true);
        drawHeader(animate);
    }

    public static void showIntro() {
        markDirty(true);
        drawBackground(false, false);
        drawScreen(true, true);
        drawHeader(false);
    }

    public static final void showFooter(String title) {
        if (isInteractive()) {
            int color = accentColor;
            graphics.setColor(color);
            fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
            drawHeader(false);

            applyPackedRect(11534540L, 0, 0);
            drawWrappedText(graphics, 0, 0, viewWidth, viewHeight, title, 0, 0, 3);
            popTransform();
        }
    }

    public static final void loadGameLink() {
        String publish;
        // Only the exact, case-sensitive value "TRUE" enables the link. Any other value or a
        // missing property disables it.
        if ((publish = midlet.getAppProperty("GameLinkEnabled")) == null || !"TRUE".equals(publish)) {
            gameLinkEnabled = false;
            return;
        }
        gameLinkEnabled = true;
        String id = getLocaleCode();
        // The URL may be null when no entry exists for this locale. The name keeps its previous
        // value unless the property is present.
        gameLinkUrl = midlet.getAppProperty("GameUrl-" + id);
        if ((id = midlet.getAppProperty("GameLinkName-" + id)) != null)
            gameLinkName = decodeUnicodeEscapes(id);
    }

    public static final int getNoneValue() {
        return 0;
    }

    public static String buildGameUrlText() {
        setMessageText(null);
        if (linkNeedsExit)
            textBuffer.append(getText(62));
        else
            textBuffer.append(getText(61));
        replacePlaceholder(textBuffer, 0, gameLinkUrl);
        // toString copies the contents, so later reuse of textBuffer does not change the returned
        // string.
        return textBuffer.toString();
    }

    public final void runLoadTask(int code) {
        switch (code) {
            case 1:
                saveRecord("dahcgd");
                return;
            case 2:
                loadRecord("dahcgd");
                return;
            case 16:
                // Pauses only when no level has been started yet. After this, phase 2 marks a
                // level as running.
                if (phase < 1) resetWorld();
                startLevel();
                phase = 2;
                return;
            case 32:
                resetState();
                // A reset is saved at once, so the cleared progress persists.
                if (true) {
                    saveRecord("dahcgd");
                    return;
                }
                break;
            case 64:
                // The link properties are keyed by locale, so they are reloaded after the language
                // changes.
                loadLanguage(animPhase);
                loadGameLink();
                break;
            case 16777216:
            case 33554432:
                return;
        }
    }

    public static boolean consumeFlag(int flag) {
        boolean result;
        if (result = (pendingFlags & flag) != 0) {
            // XOR with all ones inverts the mask, so this clears only the consumed bits. A flag
            // reports true once and then stays false until it is set in pendingFlags again.
            pendingFlags &= (flag ^ 0xFFFFFFFF);
            // Each consumed flag advances the progress that drawBar shows.
            progressCounts[1]++;
        }
        return result;
    }

    public static final void resetState() {
        resetProgress();
        resetAll();
        resetProgress();
        clearHistory();
        resetInput();
    }

    /**
     * Byte layout shared with loadState, which must read in exactly this order: 1 toggle byte, 12
     * × 4 flag bytes, 1 moved byte, 24 scores of 4 bytes each, then 12 × 2 setting bytes, for 170
     * bytes in all. buf needs room for len + 170, and cleared and perfectLevels need at least 24
     * entries.
     */
    public static final int saveState(byte[] buf, int len) {
        buf[len++] = (byte) currentSoundMode();
        for (int i = 0; i < 12; i++) {
            buf[len++] = (byte) (cleared[i] ? 1 : 0);
            buf[len++] = (byte) (cleared[i + 12] ? 1 : 0);
            buf[len++] = (byte) (perfectLevels[i] ? 1 : 0);
            buf[len++] = (byte) (perfectLevels[i + 12] ? 1 : 0);
        }
        buf[len++] = (byte) (moved ? 1 : 0);
        for (int i = 0; i < 12; i++) {
            // loadState advances 4 bytes per score, so decodeBytes has to write exactly 4 bytes
            // and return the advanced offset.
            len = decodeBytes(buf, len, bestScores[i]);
            len = decodeBytes(buf, len, bestScores[i + 12]);
        }
        for (int i = 0; i < 12; i++) {
            // Stored inverted: 0 means all levels unlocked, and loadState turns 0 back into true.
            // The same pair is written 12 times, and loadState keeps the values from the last
            // pair.
            buf[len++] = allLevelsUnlocked ? (byte) 0 : (byte) 1;
            buf[len++] = difficulty;
        }
        return len;
    }

    /**
     * Mirror of saveState. Any change to the field order or sizes there has to be repeated here,
     * or every later field is read from the wrong offset.
     */
    public static final int loadState(byte[] buf, int len) {
        setSoundLevel(buf[len++]);
        for (int i = 0; i < 12; i++) {
            cleared[i] = buf[len++] == 1;
            cleared[i + 12] = buf[len++] == 1;
            perfectLevels[i] = buf[len++] == 1;
            perfectLevels[i + 12] = buf[len++] == 1;
        }
        moved = buf[len++] == 1;
        for (int i = 0; i < 12; i++) {
            bestScores[i] = decodeInt(buf, len);
            len += 4;
            bestScores[i + 12] = decodeInt(buf, len);
            len += 4;
        }
        for (int i = 0; i < 12; i++) {
            allLevelsUnlocked = buf[len++] == 0;
            difficulty = buf[len++];
        }
        return len;
    }

    public static final int getResourceId() {
        // Each mode maps to a single bit. Some modes share a bit (1 and 11, 9 and 12, and 10, 14
        // and 16), and any other mode yields 0.
        switch (getEffectiveMode()) {
            case 0:
                return 0x80;
            case 1:
                return 0x800;
            case 2:
                return 0x400;
            case 3:
                return 0x2000;
            case 4:
                return 0x4000;
            case 5:
                return 0x8000;
            case 6:
                return 0x20000;
            case 7:
                return 0x40000;
            case 8:
                return 0x100000;
            case 9:
                return 0x10000;
            case 10:
                return 0x200;
            case 11:
                return 0x800;
            case 12:
                return 0x10000;
            case 13:
                return 0x80000;
            case 14:
                return 0x200;
            case 15:
                return 0x1000;
            case 16:
                return 0x200;
            case 17:
                return 0x100;
            default:
                break;
        }
        return 0;
    }

    public final String getLiveUrlText() {
        String urlStr;
        // Falls back to "N/A" when the property is missing, so the placeholder is never filled
        // with null.
        if ((urlStr = getAppProperty("VF-Live-URL")) == null)
            urlStr = "N/A";
        if (liveNeedsExit)
            setMessageText(getText(62));
        else
            setMessageText(getText(61));
        replacePlaceholder(textBuffer, 0, urlStr);
        return textBuffer.toString();
    }

    public final String getLiveUrlLabel() {
        return getLiveUrlText();
    }

    public static String buildHelpText() {
        setMessageText("{h}{c}");
        textBuffer.append(getText(9));
        textBuffer.append("|{h}{c}");
        textBuffer.append(getText(10));
        textBuffer.append("||{c}");
        textBuffer.append(getText(222));
        textBuffer.append("|{c}");
        textBuffer.append(getText(223));
        return textBuffer.toString();
    }

    public static String buildAboutText() {
        setMessageText("{h}{c}");
        textBuffer.append(getText(9));
        textBuffer.append("|{h}{c}");
        textBuffer.append(getText(10));
        textBuffer.append("||{c}");
        textBuffer.append(getText(225));
        textBuffer.append("|{c}");
        textBuffer.append(getText(224));
        return textBuffer.toString();
    }

    public static final void renderOverlay() {
        int color = accentColor;
        graphics.setColor(color);
        fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
        AudioPlayer player = getCurrentTextBox();
        player.draw(graphics);
        drawHeader(false);
        markDirty(true);
    }

   public static final boolean isInteractive() {
      // A state whose row repaints it every frame is animated, so it is drawn whole on every paint;
      // other states only when a full redraw is due.
      return (tableLookup(0, stateIndex, 1) & 0xff) != 0 || isOverlayActive();
   }

   public static final void drawGame() {
      // Command 27 runs before the paint, so it can only ask for a full redraw.
      markDirty(true);
   }

   public static final int scaledSize(int small, int large) {
      // The screen is always 176x204, the small size.
      return small;
   }

   public static final void drawLoadingScreen() {
      markDirty(false);
   }

   public static final boolean needsRedraw() {
      return true;
   }

   public static final int getItemCode() {
      return 0;
   }

   public static final String getDebugText() {
      // The text-fit check is a cheat; without Enable-Cheats it stays off.
      return inputEnabled ? "/$check" : null;
   }

   public static final void playSelectSound() {
      playSoundIndex(1);
   }

   public static final void loadStartupData() {
      // The one-time readers of the boot loader: sounds, descriptor switches and the game link.
      // The progress arrays are made before the saved progress is first read.
      resetState();
      loadAudioTable();
      readCheatFlag();
      readDemoMode();
      loadGameLink();
   }

   public static final void clearRecords() {
      resetState();
      saveRecord("dahcgd");
   }

   public static final void resetAll() {
      setSoundLevel(1);
   }

   public static final boolean isLoadingBlocked() {
      return false;
   }

   public static final int valueBetween(int low, int high) {
      return (low + high) >> 1;
   }

   public static final void announceStrike() {
      showMessageBox(4);
   }

   public static final int itemScore() {
      return efficiencyBonus() + comboBonus() + penaltyBonus();
   }

   public static final int specialScore() {
      return penaltyBonus() + totalBonus();
   }

   public static final boolean isBonusRound() {
      return getEffectiveMode() == 11;
   }

   public static final int getOutcome() {
      // 0 after a completed level, 1 after a failed one that may be retried, 2 otherwise; -1 while
      // no level has ended.
      if (phase != 4) {
         return -1;
      }
      return levelWon && !canContinue() ? 0 : canContinue() ? 1 : 2;
   }

   public static RuntimeException rethrowUnchecked(Throwable t) {
      if (t instanceof RuntimeException) {
         return (RuntimeException) t;
      }
      if (t instanceof Error) {
         throw (Error) t;
      }
      return new RuntimeException(t.toString());
   }

   public static final void clearInput() {
      clearKeyDown();
      clearKeyStates();
   }

   public static String textForState5() { return titleText(); }

   public static String textForState6() { return helpText(); }

   public static String textForState14() { return getCurrentText(); }

   public static String textForState16() { return getNextText(); }

   public static String textForState19() { return getPrevText(); }

   public static String textForState21() { return getLabelText(); }

   public static String textForState24() { return getVersionText(); }

   public static String textForState25() { return statsText(); }

   public static String textForState26() { return buildHelpText(); }

   public static String textForState27() { return buildAboutText(); }

   public String textForState28() { return getLiveUrlLabel(); }

   public static String textForState29() { return getTitleText2(); }

   public static String textForState30() { return ""; }

   public static String textForState35() { return progressText(); }

   public static String textForState37() { return getHelpPageText(); }

   public static String textForState39() { return getStatusText(); }

   public static String textForState55() { return buildGameUrlText(); }

   public static String textForState58() { return getPendingText(); }

   public static String textForState59() { return exitText(); }

   public static String textForState60() { return getHelpKeyText(); }

   public static String textForState61() { return getScoreText(); }
}
