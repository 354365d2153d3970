import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Application entry point and shared static state for resource loading, sprite and text drawing,
 * key tracking, record storage and fixed-point math. Key handlers synchronize on lock.
 */
public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {
	public static Screen canvas;
	public static AppTHQdahc midlet;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int mode;
	public static final int[] slotValues = new int[10];
	public static boolean enabled;
	public static final String[] langStrings = new String[226];
	public static int[] loadCounters;
	public static final byte[] dataBuffer;
	public static DataInputStream input;
	public static int loadStep;
	public static int spriteIndex;
	public static int loadCount;
	public static int loadTotal;
	public static int loadPhase;
	public static byte[][] resourceData;
	public static byte[][] spriteData;
	public static byte[][] paletteData;
	public static Image[] images;
	public static byte[] frameNeeded;
	private static int pixelWidth;
	private static int pixelHeight;
	private static byte[] pixelBuffer;
	public static boolean pixelsLoaded;
	public static byte[][] glyphTables;
	public static byte[][] hintIndex;
	public static Font[] fonts;
	public static String hintText;
	public static int fontIndex;
	public static int digitBuffer;
	// kd holds game actions, led and kdPE raw key codes (negative codes in kdPE);
	// the *Ad fields hold releases that applyPendingReleases applies later
	private static long kd;
	private static long kdAd;
	private static long led;
	private static long kdPE;
	private static long ledAd;
	private static long kdPEAd;
	public static int pressTime;
	public static int releaseTime;
	private static int pressFrame;
	public static int[][] maps;
	public static int[] mapWidths;
	public static int[] intValues;
	public static int subMode;
	public static int auxCount;
	public static int frameCount;
	public static int auxIndex;
	public static boolean auxFlag;
	public static final int configValue;
	public static int[] primaryTable;
	public static int[] secondaryTable;
	public static int[] extraTable;
	public static int extraCount;

	public static final Image loadImage(boolean flag) throws Exception {
		Object o = null;
		Image img = decodeImage(flag);
		loadCounters[1]++;
		return img;
	}

	private static final Image decodeImage(boolean flag) throws Exception {
		byte[] sprite = spriteData[spriteIndex];
		// The palette index is big-endian in bytes 0 and 1.
		int paletteIndex = (sprite[0] & 0xFF) << 8 | sprite[1] & 0xFF;
		int colorMode = sprite[2] & 0xFF;
		// With flag set, the dimensions and pixels of the last call made with flag false are
		// reused.
		if (!flag) {
			pixelWidth = input.readUnsignedShort();
			pixelHeight = input.readUnsignedShort();
			pixelBuffer = new byte[pixelWidth * pixelHeight];
			pixelsLoaded = true;
			readFully(input, pixelBuffer, 0, pixelWidth * pixelHeight);
		}
		byte[] palette = paletteData[paletteIndex];
		Image _Image3111 = null;
		// Only sprites whose byte 5 is zero are built. Otherwise null is returned, yet loadImage
		// still counts the load.
		if ((sprite[5] & 0xFF) <= 0) {
			int pngLength = buildPng(dataBuffer, pixelBuffer, pixelWidth, pixelHeight, palette, colorMode);
			_Image3111 = loadImageBytes(dataBuffer, pngLength);
		}
		return _Image3111;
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
			drawSpecialFrame(special, graphics, drawX, drawY, width, height, time);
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
			int imageWidth = (image = getSpriteImage(sprite, 0)).getWidth();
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
			drawTiledImage(graphics, drawX, drawY, width, height, image, frameIndex, transform);
			return;
		}
		Image frameImage = getSpriteImage(sprite, frameIndex);
		if (transform == 0) {
			graphics.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawTransformed(graphics, frameImage, drawX, drawY, anchor, transform);
	}

	public static final Font defaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public static final int drawText(int fontIndex, String text, int x, int y, int anchor) {
		return drawTextAt(fontIndex, graphics, text, x, y, anchor);
	}

	public static final int drawTextRange(int fontIndex, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
		switch (hintIndex[fontIndex][0]) {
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
		switch (hintIndex[index][0]) {
		case 0:
			return systemCharWidth(index, character);
		case 1:
			return glyphAdvance(hintIndex[index], character);
		default:
			// Byte 1 picks the fallback. 0 aliases the font in byte 2, and an alias cycle would
			// recurse without end. 1 uses a fixed width from byte 5.
			switch (hintIndex[index][1]) {
			case 0:
				return charWidth(hintIndex[index][2], character);
			case 1:
				return hintIndex[index][5];
			default:
				return customCharWidth(index);
			}
		}
	}

	public static final int charSpacing(int index, char character) {
		switch (hintIndex[index][0]) {
		case 0:
			return 0;
		case 1:
			return glyphSpacing(hintIndex[index], character);
		default:
			switch (hintIndex[index][1]) {
			case 0:
				return charSpacing(hintIndex[index][2], character);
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
		switch (hintIndex[index][0]) {
		case 0: {
			if (length == 0) {
				return 0;
			}
			byte spacing = hintIndex[index][5];
			int width;
			if (object instanceof String) {
				width = fonts[index].substringWidth((String) object, offset, length) + length * hintIndex[index][5];
			} else {
				width = fonts[index].charsWidth((char[]) object, offset, length) + length * hintIndex[index][5];
			}
			return width + spacing * (length - 1);
		}
		case 1:
			return bitmapTextWidth(index, object, offset, length);
		default:
			switch (hintIndex[index][1]) {
			case 0:
				return textRangeWidth(hintIndex[index][2], object, offset, length);
			case 1:
				return fixedTextWidth(index, length);
			default:
				return customTextWidth(index);
			}
		}
	}

	public static final int baseline(int fontIndex) {
		switch (hintIndex[fontIndex][0]) {
		case 0:
			return fonts[fontIndex].getBaselinePosition() + hintIndex[fontIndex][6];
		case 1:
			return bitmapBaseline(fontIndex);
		default:
			switch (hintIndex[fontIndex][1]) {
			case 0:
				return baseline(hintIndex[fontIndex][2]);
			default:
				return hintIndex[fontIndex][4];
			}
		}
	}

	public static final int fontHeight(int fontIndex) {
		switch (hintIndex[fontIndex][0]) {
		case 0:
			return fonts[fontIndex].getHeight();
		case 1:
			return bitmapFontHeight(fontIndex);
		default:
			switch (hintIndex[fontIndex][1]) {
			case 0:
				return fontHeight(hintIndex[fontIndex][2]);
			default:
				return hintIndex[fontIndex][3];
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
		return hintIndex[fontIndex][0];
	}

	private static final int drawSystemText(int fontIndex, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte[] fontInfo = hintIndex[fontIndex];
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
		byte[] fontInfo = hintIndex[index];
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
		int tempX = x;
		int tempSpacing = 0;
		for (int i = offset; i < offset + length; i++) {
			// The spacing added here belongs to the previous character. Only a trailing character
			// without a glyph also gets its own spacing added after it.
			int tx = x + tempSpacing;
			char tChar = bStr ? ((String) object).charAt(i) : ((char[]) object)[i];
			int tUnicode = glyphIndex(index, tChar);
			tempSpacing = glyphSpacing(fontInfo, tChar);
			// -2 marks a character the font lacks and draws a red box one glyph wide. -1 draws
			// nothing, with advance 0 and spacing taken from byte 2.
			if (tUnicode == -2) {
				g.setColor(0xff0000);
				fillBox(g, tx, drawY, imgWidth, fontHeight);
			} else if (tUnicode != -1) {
				blitSprite(g, glyphSprite, tx, drawY, tUnicode);
				int tUnicodeE;
				if (hasOverlay && (tUnicodeE = overlayGlyphIndex(index, tChar)) != -1) {
					blitSprite(g, overlaySprite, tx, drawY + spacingV, tUnicodeE);
				}
			}
			x = tx + glyphAdvance(fontInfo, tChar);
			if (tUnicode == -1 && i == offset + length - 1) {
				x += tempSpacing;
			}
		}
		if (length == 0) {
			return 0;
		}
		return x - tempX;
	}

	private static final int glyphIndex(int fontIndex, char character) {
		if (character >= '!' && character <= '\u0153') {
			byte table = hintIndex[fontIndex][11];
			return glyphTables[table][character - 33];
		}
		return -1;
	}

	private static final int overlayGlyphIndex(int fontIndex, char character) {
		if (character >= '!' && character <= '\u0153') {
			byte table = hintIndex[fontIndex][11];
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
		byte[] fontInfo = hintIndex[index];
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
		return getSpriteHeight((fontInfo = hintIndex[fontIndex])[7]) - fontInfo[6];
	}

	private static final int bitmapFontHeight(int fontIndex) {
		byte[] fontInfo;
		return getSpriteHeight((fontInfo = hintIndex[fontIndex])[7]) + fontInfo[3] + fontInfo[4];
	}

	private static final int bitmapBaseline(int fontIndex) {
		byte[] fontInfo;
		return getSpriteHeight((fontInfo = hintIndex[fontIndex])[7]) + fontInfo[3] + hintIndex[fontIndex][5];
	}

	private static final int fixedTextWidth(int fontIndex, int length) {
		byte[] fontInfo = hintIndex[fontIndex];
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
		if (hintIndex[fontIndex][0] != 1) {
			cycleFontLayout();
			return;
		}
		if (getSpriteImage(hintIndex[fontIndex][7], 0) != null && getSpriteImage(hintIndex[fontIndex][9], 0) != null) {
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
			fillBox(g, 0, 0, width, height);
			drawTextBox(g, 0, 0, width, height, hintText, fontIndex, fontIndex, 6);
		}
	}

	public final int dispatchText(int kind, Graphics graphics, Object object, int offset, int length, int x, int y, int anchor) {
		switch (kind) {
		case 3:
			return drawCustomText(graphics, object, offset, length, x, y, anchor);
		case 4:
			return drawCustomTextVariant(graphics, object, offset, length, x, y, anchor);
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
			return (led & (1L << key)) > 0L;
		}
		return (kdPE & (1L << -key)) > 0L;
	}

	public static final boolean isKeyDown(int key) {
		return (kd & (1L << key)) > 0L;
	}

	public static final void clearKeyDown() {
		kd = 0L;
	}

	public static final void clearKeyStates() {
		led = 0L;
		kdPE = 0L;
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
		kd &= ~kdAd;
		kdAd = 0L;
		led &= ~ledAd;
		ledAd = 0L;
		kdPE &= ~kdPEAd;
		kdPEAd = 0L;
	}

	public static final void onKeyPressed(int downKey) {
		synchronized (lock) {
			pressFrame = frameCount;
			int keyCode = downKey;
			if (keyCode == 0) {
				return;
			}
			pressTime = getTimerTicks();
			// Codes 0 to 63 and -1 to -63 each own one bit. Clearing the pending release keeps a
			// quick re-press from being dropped by applyPendingReleases.
			if (keyCode >= 0 && keyCode <= 63) {
				led |= (1L << keyCode);
				ledAd &= ~(1L << keyCode);
			} else if (keyCode < 0 && keyCode >= -63) {
				kdPE |= (1L << -keyCode);
				kdPEAd &= ~(1L << -keyCode);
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
					busy = selectIndex(0) || selectIndex(5);
				} else if (gameKey == -21) {
					busy = selectIndex(1) || selectIndex(3);
				} else if (gameKey == 0) {
					busy = selectIndex(3);
				}
			}
			if (busy) return;

			int _action_ = mapGameAction(downKey);
			if (_action_ != 0) {
				kd |= (1L << _action_);
				kdAd &= ~(1L << _action_);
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
			if (commitPending()) return;
			if (checkSelection()) return;

			if (_action_ != 0) {
				if ((_action_ == 8 && selectAndClear(5)) ||
					(_action_ == 0 && selectAndClear(4)) ||
					applyIndex(-_action_)) {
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
			if (frameCount > pressFrame) {
				if (keyCode >= 0 && keyCode <= 63) {
					led &= ~(1L << keyCode);
				} else if (keyCode < 0 && keyCode >= -63) {
					kdPE &= ~(1L << -keyCode);
				}
			} else {
				if (keyCode >= 0 && keyCode <= 63) {
					ledAd |= (1L << keyCode);
				} else if (keyCode < 0 && keyCode >= -63) {
					kdPEAd |= (1L << -keyCode);
				}
			}

			int _action_;
			if ((_action_ = mapGameAction(upKey)) != 0) {
				if (frameCount > pressFrame) {
					kd &= ~(1L << _action_);
				} else {
					kdAd |= (1L << _action_);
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
		return ((Canvas) canvas).getGameAction(keyCode);
	}

	public static final void loadRecord(String name) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				initRecordDefaults(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				initRecordDefaults(name);
				return;
			}
			RecordEnumeration enumeration;
			if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
				byte[] record;
				// Only the first enumerated record is read. A record longer than dataBuffer throws
				// and falls back to defaults, as does a missing store.
				System.arraycopy(record = enumeration.nextRecord(), 0, dataBuffer, 0, record.length);
			}
			readRecordData(name, dataBuffer, 0);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			initRecordDefaults(name);
			return;
		}
	}

	public static final void saveRecord(String name) {
		try {
			int i = 0;
			int length = writeRecordData(name, dataBuffer, 0);
			RecordStore store;
			// The first enumerated record is overwritten, so the store keeps one record. Any
			// failure is ignored and nothing is saved.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
				store.addRecord(dataBuffer, 0, length);
			} else {
				RecordEnumeration enumeration;
				if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), dataBuffer, 0, length);
				} else {
					store.addRecord(dataBuffer, 0, length);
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

	public static final int getMapCell(int map, int row, int column) {
		// Row-major: with width 20, row 2 and column 3 read cell 43.
		return maps[map][mapWidths[map] * row + column];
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
}
