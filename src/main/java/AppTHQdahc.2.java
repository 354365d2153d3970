import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQdahc extends MIDlet implements PlayerListener, Runnable {

    public static AppTHQdahc midlet;
    public static Graphics graphics;
    public static int screenWidth2;
    public static int screenHeight2;
    public static int globalCounter;
    public static int[] globalTable = new int[72];
    public static int globalIndex;

    public final void playerUpdate(final Player p, final String event, final Object eventData) {
        if (PlayerListener.DEVICE_AVAILABLE.equals(event)) {
            restartAudio();
        } else if (PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
            // Wait a bit and try again
            try {
                // Sleeps on the listener's thread for two seconds before retrying.
                Thread.sleep(2000L);
            } catch (final Exception ignored) {
            }

            restartAudio();
        }
    }

    /**
     * Returns null when the data or the player cannot be made; the stream is closed right after
     * createPlayer.
     */
    private final Player createMidiPlayer(final int soundId) {
        Player player = null;

        try {
            final byte data[] = (byte[]) getSoundData(soundId);
            final ByteArrayInputStream stream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(stream, "audio/midi");
            stream.close();
            setLoopMode(player, isSoundLooping(soundId));
            player.setMediaTime(0L);
        } catch (final Exception ignored) {
        }

        return player;
    }

    private static void setLoopMode(final Player player, final boolean loop) {
        // -1 loops without end; 1 plays once.
        player.setLoopCount(loop ? -1 : 1);
    }

    public static final int[] audioOffsets = new int[10];
    public static final Object[] slotObjects = new Object[10];
    public static final int[] audioParents = new int[10];
    public static int activeSoundIndex = -1;
    public static final byte[] audioFlags = new byte[10];
    public static boolean paused;
    private static int RESULT_LOW = 1 << 0;
    private static int RESULT_MID = 1 << 1;
    /**
     * 3 is RESULT_LOW | RESULT_MID, returned when the text cannot be split to fit.
     */
    private static int RESULT_HIGH = 3;
    public static final String[] langStrings = new String[226];
    public static final int[] langOffsets = new int[226];
    private static String resultSummary;
    public static final int[] quarterSineTable = new int[91];
    public static int[] progressCounts;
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
    private static boolean initialized;
    private static boolean forceReload;
    public static byte[][] dataBlocks;
    public static byte[][] dataBlocks2;
    public static Image[] images;
    public static byte[] frameNeeded;
    public static int bufferLength;
    public static boolean confirmed;
    public static int statusValue;
    public static byte[] statusBytes;
    public static int[] dataTable;
    public static int[] indexTable;
    public static int[] countTable;
    public static boolean enabledFlag;
    public static boolean activeFlag;
    public static int pendingFlags;
    public static int nextState;

    public static final String getText(int n) {
        // Negative ids give null, which the self-check skips.
        if (n < 0) {
            return null;
        }
        return langStrings[n];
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
            requestRefresh(true);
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
        } catch (final Exception ignored) {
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
        final boolean primaryIsSpecial = getFontKind(primaryFont) == 1;

        if (primaryIsSpecial && hasUnknownChars(text, primaryFont)) {
            return RESULT_MID;
        }

        final boolean secondaryIsSpecial = getFontKind(secondaryFont) == 1;
        int wrappedHeight = 0;

        if (secondaryIsSpecial && hasUnknownChars(text, secondaryFont)) {
            return RESULT_MID;
        }

        final int fontHeight = getFontHeight(primaryFont);

        if (wrapped) {
            if (matchesPattern(text, maxWidth, secondaryFont, primaryFont)) {
                wrappedHeight = wrapText(maxWidth, maxHeight, text, secondaryFont, primaryFont);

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
            int textHeight = getFontKind(primaryFont) == 1 ? getFontAltHeight(primaryFont) : fontHeight;
            int textWidth = stringWidth(primaryFont, text);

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

            font = getCharFlag(font, text, pos, secondaryFont, primaryFont);
            segment = measureSegment(font, maxWidth, text, pos);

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
            if (start >= length - 1) {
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
                        angle = findTableIndex((int) (((long) absLow << shift) / absHigh));
                    } else {
                        angle = 90 - findTableIndex((int) (((long) absHigh << shift) / absLow));
                    }
                } else if (absHigh > absLow) {
                    angle = 360 - findTableIndex((int) (((long) absLow << shift) / absHigh));
                } else {
                    angle = 270 + findTableIndex((int) (((long) absHigh << shift) / absLow));
                }
            } else if (low > 0) {
                if (absHigh > absLow) {
                    angle = 180 - findTableIndex((int) (((long) absLow << shift) / absHigh));
                } else {
                    angle = 90 + findTableIndex((int) (((long) absHigh << shift) / absLow));
                }
            } else if (absHigh > absLow) {
                angle = 180 + findTableIndex((int) (((long) absLow << shift) / absHigh));
            } else {
                angle = 270 - findTableIndex((int) (((long) absHigh << shift) / absLow));
            }
        }

        return angle;
    }

    public static final boolean isCacheStale(final int mask) {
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

                for (index = 0; index < bufferLength; index++) {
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
                for (index = 0; index < bufferLength; index++) {
                    if (frameNeeded[index] == 0) {
                        images[index] = null;
                    } else if (images[index] == null) {
                        ++pendingImages;
                    }
                }

                // The image pass starts again from frame 0.
                dataOffset = 0;

                imagesLoaded = (pendingImages == 0);

                // Starts at 1, not 0, to count the closing audio step, which adds one more to
                // progressCounts[1] after all ten slots are passed. It also keeps audioLoaded
                // false here, so that closing step always runs and re-links shared slots.
                int pendingSounds = 1;

                for (index = 0; index < 10; index++) {
                    // Load needed slots
                    if (isSoundNeeded(index)) {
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
                        unloadSound(index);

                        for (int other = index + 1; other < 10; ++other) {
                            if (audioParents[other] == index) {
                                unloadSound(other);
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

        final int state = nextState;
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

    // Time budget in milliseconds for one loading step
    public static int frameBudget = 130;

    /**
     * Loads one unit per call, in the order images, audio, texts, flags. Returns true while it did
     * work and false once all is loaded.
     */
    private static boolean loadNextChunk() {
        try {
            if (!imagesLoaded) {
                // At most one image loads per call; the increment after loading leaves dataOffset
                // on the next frame.
                for (int loaded = 0; (dataOffset < bufferLength) && (loaded == 0); ++dataOffset) {
                    loaded = 0;

                    final int frameId = getFrameId(dataOffset);

                    // Changed frame?
                    if ((dataOffset != 0) && (frameId != getFrameId(dataOffset - 1))) {
                        confirmed = false;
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

                if (dataOffset == bufferLength) {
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
                    if (isSoundNeeded(dataOffset) && (slotObjects[dataOffset] == null)) {
                        // Skip to sound
                        input.skipBytes(audioOffsets[dataOffset] - cursorIndex);

                        // Get sound size
                        final int soundLength = input.readUnsignedShort();

                        // Read sound data
                        final Object sound = readSoundData(input, soundLength);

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
                                unloadSound(slot);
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
                        app.handleKey2(flag);

                        break;
                    }
                }

                mediaReady = (pendingFlags == 0);
                return true;
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }

        return false;
    }

    public static final void drawSprite(final Graphics g, final int n, final int x, final int y) {
        drawSpriteAt(g, n, x, y, 0);
    }

    public static final void drawSpriteAt(final Graphics g, final int spriteId, final int x, final int y, final int frame) {
        drawSpriteData(g, spriteId, dataBlocks[spriteId], x, y, frame);
    }

    public static final void drawAnchoredSprite(final Graphics g, final int n, final int x, final int y, final int width, final int height, final int frame) {
        int drawX = x;
        int drawY = y;
        // Anchor bits follow the Graphics constants. RIGHT (8) and HCENTER (1) move x into the
        // box; BOTTOM (32) and VCENTER (2) move y.
        byte anchorFlags = dataBlocks[n][2];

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

        drawSpriteData(g, n, dataBlocks[n], drawX, drawY, frame);
    }

    public static final int getSpriteWidth(final int spriteId) {
        // Unsigned, so sizes run up to 255.
        return dataBlocks[spriteId][6] & 0xFF;
    }

    public static final int getSpriteHeight(final int spriteId) {
        return dataBlocks[spriteId][7] & 0xFF;
    }

    public static final Image getFrameImage(int frame, int i) {
        final int index = getSubFrameIndex(frame, i);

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
     * unloaded ones. False once the id changes or confirmed is false.
     */
    public static final boolean isFrameReusable(final int nextFrameId, final int startFrameIndex) {
        if ((confirmed) && (startFrameIndex > 0) &&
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
        final byte data[] = dataBlocks2[index];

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
}
