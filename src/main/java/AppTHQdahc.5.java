import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
	public static GameScreen canvas;

	public static Display display;

	public static AppTHQdahc midlet;

	public static final Object lock = new Object();

	public static Graphics graphics;

	public static int frameCounter;

	public static int sceneCounter;

	public static int sceneValue;

	public static int[] cellRotations = new int[72];

	public static int menuCount;

	public static final Object[] slotObjects = new Object[10];

	public static final int[] langOffsets = new int[226];

	public static int[] progressCounts;

	public static final byte[] buffer;

	public static int bufferLength;

	public static int cursorValue;

	public static int stepValue;

	public static byte[][] dataBlocks;

	public static byte[][] dataBlocks2;

	public static byte[][] spriteData;

	public static Image[] images;

	public static byte[] frameNeeded;

	public static int outfitCount;

	public static byte[][] tileData;

	public static byte[][] extraBlocks;

	public static Font[] fonts;

	public static String statusText;

	public static int digitBuffer;

	public static int viewOffset;

	public static int viewWidth;

	public static int viewHeight;

	public static int[][] tileMap;

	public static int[] menuCursor;

	public static int itemTotal;

	public static int focusIndex;

	public static String labelText;

	public static int[] crcTable;

	private static int adlerA;

	private static int adlerLow;

	private static int adlerHigh;

	public static int gameVariant;

	public static int animPhase;

	public static int animTick;

	public static Thread[] threads;

	public static Image[] images2;

	public static int imageTime;

	public static int frameTime;

	private static int toggleCount;

	public static int tickCounter;

	public static volatile int gameState;

	private static boolean pauseLocked;

	public static int[] lastIndex;

	public static final Clock timer;

	public static int stateIndex;

	private static int pendingIndex;

	private static int[] softKeyActions;

	public static int[] queueSlots;

	private static int queueSize;

	public static int stateStartTime;

	public static int sessionOpen;

	public static int flagsCounter;

	public static boolean dirty;

	private static boolean fullRedraw;

	private static boolean forceOverlay;

	public static AudioPlayer audioPlayer;

	private static int rangeMax;

	private static int rowSpan;

	public static boolean flagA;

	private static boolean inTransition;

	private static int[] eventArgs;

	public static byte difficulty;

	public static int posX;

	public static int posY;

	public static final int slotCapacity;

	public static final int slotLimit;

	public static final int[] colorTable;

	public static final int baseOffset;

	public static int selectedPage;

	public static byte[] bufA;

	public static int[] scratchInts;

	public static int[] cellHealth;

	public static int[] bitmapIndex;

	public static int[] moveHistory;

	public static int[] historyValues;

	public static int slotHeight;

	public static int[] scoreTable;

	public static int baseSlot;

	public static int cursorCol;

	public static int cursorX;

	public static Graphics offscreenGraphics;

	public static int bestScore;

	public static int lastScore;

	public static int[] comboTable;

	public static boolean toggleFlag;

	public static int comboCount;

	public static int lastCombo;

	public static int rowIndex;

	public static int columnIndex;

	public static int enterCount;

	public static int exitCount;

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

	public static void initTables() {
		initFontEntry(getAudioPlayer(), 0, 4785366671622258L, 7, 0, 14);
		initFontEntry(getAudioPlayer(), 1, 5067056396304429L, 7, 0, 14);
		initFontEntry(getAudioPlayer(), 2, 4785366671622258L, 7, 0, 14);
		initFontEntry(getAudioPlayer(), 3, 1970917549080603L, 7, 0, 14);
		initFontEntry(getAudioPlayer(), 4, 19140891128430619L, 7, 0, 14);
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
			result = animPhase;
			break;
		case 38:
			result = gameVariant;
			break;
		case 62:
			return animTick;
		default:
			result = getCurrentValue();
		}
		return result;
	}

	public static final void setCounter(int i) {
		int old = getCounter();
		switch (getStateCode()) {
		case 33:
			gameVariant = i;
			break;
		case 35:
			animPhase = i;
			break;
		case 38:
			gameVariant = i;
			break;
		case 62:
			animTick = i;
			break;
		default:
			setCurrentValue(i);
		}
		if (i != old) {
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
			result = getTileCount();
			break;
		case 38:
			result = getLayoutMode();
			break;
		case 62:
			return freeSlotCount();
		default:
			result = getLength();
		}
		return result;
	}

	public static final int getItemValue(int i) {
		int result = 0;
		switch (getStateCode()) {
		case 35:
			result = 0;
			break;
		default:
			result = getCodeFlag(i);
		}
		return result;
	}

	public static final String getItemLabel(int i) {
		String result = null;
		switch (getStateCode()) {
		case 33:
			result = getHelpText(i);
			break;
		case 35:
			result = levelLabelAt(i);
			break;
		case 38:
			result = getHelpText(i);
			break;
		case 62:
			result = getLayerName(i);
			break;
		default:
			result = getLabel(i);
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
				tileData = new byte[tileCount][];
				for (int index = 0; index < tileCount; index++) {
					int len = (buffer[pos++] & 255) << 8 | buffer[pos++] & 255;
					tileData[index] = new byte[len];
					System.arraycopy(buffer, pos, tileData[index], 0, len);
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
				dataBlocks2 = new byte[outfitCount][];
				frameNeeded = new byte[outfitCount];
				images = new Image[outfitCount];
				for (int i = 0; i < outfitCount; i++) {
					byte[] head = new byte[6];
					// Only bytes 2 to 4 come from this record. Bytes 0, 1 and 5 are filled by the
					// sub-frame loop below.
					readFully(outfitStream, head, 2, 3);
					dataBlocks2[i] = head;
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
						dataBlocks2[subFrameIndex][0] = head[0];
						dataBlocks2[subFrameIndex][1] = head[1];
						dataBlocks2[subFrameIndex][5] = head[8];
					}
				}
				shortCount = outfitStream.readUnsignedShort();
				spriteData = new byte[shortCount][];
				for (int i = 0; i < shortCount; i++) {
					// Each sprite record is a 16-bit entry count times 3 bytes.
					int size = outfitStream.readUnsignedShort() * 3;
					byte[] rec = new byte[size];
					readFully(outfitStream, rec, 0, size);
					spriteData[i] = rec;
				}
				outfitStream.close();
				initTables();
				loadSpriteTables();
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
		setClipRect(graphics, 0, 0, 176, 204);
		graphics.setColor(16777215);
		fillRect(graphics, 0, 0, 176, 204);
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
		fillRect(graphics, 0, 204 - height, 176, height);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 204 - height + 2, 174, 204 - height + 2);
		graphics.setFont(getMenuFont());
		// Anchor 17 centres the text horizontally at its top edge. Anchor 40 below pins the
		// label's bottom-right corner.
		graphics.drawString(getPauseMessage(), 88, 204 - height + 6, 17);
		graphics.drawString(getSoftKeyLabel(), 174, 202, 40);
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
			restoreMenu();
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
			prepareResume();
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
			finishApp();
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
				int tileCount = buffer[3];
				tileMap = new int[tileCount][];
				menuCursor = new int[tileCount];
				for (int t = 0; t < tileCount; t++) {
					// Each table starts with a column count, then one byte width per column, then
					// a 16-bit row count.
					int byteWidths = buffer[pos++];
					byte[] byteWidths1 = new byte[byteWidths];
					for (int col = 0; col < byteWidths; col++) {
						byteWidths1[col] = buffer[pos++];
					}
					int count = (buffer[pos++] & 0xFF) << 8 | buffer[pos++] & 0xFF;
					int[] table = new int[count * byteWidths];
					int out = 0;
					for (int row = 0; row < count; row++) {
						for (int column = 0; column < byteWidths; column++) {
							int value = 0;
							// Only the first byte of a value keeps its sign.
							for (int byteIndex = 0; byteIndex < byteWidths1[column]; byteIndex++) {
								// For example, the two bytes FF 38 give -200.
								value = (value << 8) | buffer[pos++] & (byteIndex > 0 ? 0xFF : -1);
							}
							table[out++] = value;
						}
					}
					tileMap[t] = table;
					// The column count is kept so that rows of the flat table can be indexed.
					menuCursor[t] = byteWidths;
				}
				resumeGame(true);
				display.setCurrent(canvas);
				images2 = new Image[3];
				images2[0] = loadImage("/splash.png");
				for (int t = 1; t < 3; t++) {
					images2[t] = loadImage("/splash.png" + (t + 1));
				}
				resetTables();
			}
		}
	}

	public static final int getTimerTicks() {
		return timer.ticks;
	}

	public static final int getElapsedTime() {
		// The elapsed time is capped at the session length.
		return min(getTimerTicks() - stateStartTime, sessionOpen - stateStartTime);
	}

	public static final int getSessionLength() {
		return sessionOpen - stateStartTime;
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

	public static final String getLabel(int i) {
		return getText(queueSlots[i]);
	}

	public static final int getQueueSlot(int i) {
		if (queueSize <= i) {
			// Positions past the queue report -128, the no-action marker.
			return -128;
		}
		return queueSlots[i];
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

	public static final void setAudioPlayer(AudioPlayer player) {
		AppTHQdahc.audioPlayer = player;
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
		if (rangeMax > 0) {
			int previousEnd = rowSpan;
			rowSpan = stepSelectionByDirection(rowSpan, rangeMax, true);
			if (rowSpan != previousEnd) {
				markDirty(false);
				setCounter(rowSpan);
			}
		}
		// An index matching the current audio track only replays it and skips the flag handling.
		if (audioPlayer != null && audioPlayer.getTrackIndex() == index) {
			audioPlayer.play();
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
}
