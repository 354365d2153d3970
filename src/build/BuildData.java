/*
 * Turns the text sources in the source folder into the game's binary resource files, one builder
 * per resource, called in a fixed order from main. Each builder reads its source through lines,
 * which strips comments and splits each line into tokens. Each line becomes a Line, whose helpers
 * parse bounded numbers and build errors that name the file and line. Output goes through Out, a
 * big-endian byte writer, and save, which writes it into the output folder. The static src and out
 * paths are set in main before any builder runs, and buildOutfits must run before buildImages
 * because the image checks use the frames and palettes it returns.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds the game's binary resources from the readable sources in src/main/data.
 * Usage: java src/build/BuildData.java <source folder> <output folder>
 * Byte layouts: all numbers big-endian. Each source file documents its own
 * format at its top. Common rules: a line whose first character is '#' is a comment; except in
 * the locale files, " # " (a '#' after a blank and before a blank or the line end) starts a
 * comment at the end of a line, so colours like #ffffff stay; blank lines are ignored; numbers
 * may be decimal, negative or 0x-hex. Malformed input stops the build with the file and line.
 */
public class BuildData {
    /**
     * Upper bound checked for /db, for each image frame's estimated PNG and for each level record.
     */
    static final int BUFFER = 19795;            // the game's shared byte buffer
    /**
     * Set by main before any builder runs; every source is resolved against src and every output
     * against out.
     */
    static Path src, out;

    /**
     * Expects exactly the source and output folders. The first malformed source throws, and any
     * outputs already saved stay written.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: BuildData <source dir> <output dir>");
        // Set before buildSplash creates a BufferedImage and calls ImageIO, so AWT does not look
        // for a display.
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(args[0]);
        // createDirectories also makes missing parent folders and does not fail when the folder
        // already exists.
        out = Files.createDirectories(Paths.get(args[1]));
        buildDb();
        buildLocales();
        buildFonts();
        // buildOutfits runs first because its frame and palette lists feed the image checks.
        buildImages(buildOutfits());
        buildSplash();
        buildAudio();
        buildLevels();
        // check.txt is optional; every other source must exist, or lines throws
        // FileNotFoundException.
        if (Files.exists(src.resolve("check.txt"))) buildCheck();
    }

    // ------------------------------------------------------------------ input and output helpers
    record Line(String file, int no, String text, String[] t) {
        /**
         * Returns rather than throws, so callers write throw l.err(...). The message carries the
         * file, the line number and the trimmed source line on its own row.
         */
        RuntimeException err(String msg) { return fail(file + ":" + no + ": " + msg + "\n    " + text.trim()); }
        /**
         * Field indexes are zero-based but reported one-based, so a missing t[3] is reported as
         * missing field 4.
         */
        String tok(int i) { check(i < t.length, "missing field " + (i + 1)); return t[i]; }
        long num(int i, long min, long max) { return parse(this, tok(i), min, max); }
        /**
         * Exact count: extra trailing fields are rejected as well as missing ones.
         */
        void end(int n) { check(t.length == n, "expected " + n + " fields, found " + t.length); }
        void check(boolean ok, String msg) { if (!ok) throw err(msg); }
        /** Field i must be the expected number: lists are numbered 0, 1, ... in file order. */
        void next(int i, long expected, String what) {
            // For example, the third frame line must carry 2, and a skipped or repeated number
            // stops the build; the value is first range-checked to 0..65535.
            check(num(i, 0, 65535) == expected, what + " must be numbered in order without gaps; expected " + expected);
        }
    }

    /** The non-comment lines of a source file; verbatim keeps " # " inside lines (locale files). */
    static List<Line> lines(String name, boolean verbatim) throws IOException {
        Path p = src.resolve(name);
        // A missing source is an IOException rather than a line error, since there is no line to
        // point at.
        if (!Files.exists(p)) throw new FileNotFoundException(p + ": source file missing");
        List<String> all = Files.readAllLines(p, StandardCharsets.UTF_8);
        List<Line> r = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            // Drops a UTF-8 byte order mark, which readAllLines would otherwise keep as the first
            // character of the first line.
            String s = all.get(i).replaceFirst("^\uFEFF", "");
            // Removes a whitespace character and '#' followed by either the line end or whitespace
            // and the rest. So 'go 3 # next' loses ' # next', but 'c #ffffff' keeps its colour
            // because that '#' is followed by a letter.
            if (!verbatim) s = s.replaceAll("\\s#(\\s.*)?$", "");
            // A line whose first non-blank character is '#' is dropped whole, even in verbatim
            // mode; text keeps the line for error messages and t holds its whitespace-separated
            // tokens.
            if (!s.isBlank() && !s.strip().startsWith("#")) r.add(new Line(name, i + 1, s, s.trim().split("\\s+")));
        }
        return r;
    }

    /** Splits lines into blocks that start with the keyword head; block 0 holds the lines before the first. */
    static List<List<Line>> blocks(List<Line> lines, String head) {
        // Block 0 always exists, so callers can test bl.get(0) for stray lines and count heads as
        // the size minus one.
        List<List<Line>> r = new ArrayList<>(List.of(new ArrayList<>()));
        for (Line l : lines) {
            // The head line itself becomes the first line of its new block.
            if (l.t[0].equals(head)) r.add(new ArrayList<>());
            r.get(r.size() - 1).add(l);
        }
        return r;
    }

    static long parse(Line l, String s, long min, long max) {
        // At most 15 hex or 18 decimal digits, so Long.parseLong cannot overflow before the range
        // check; '+', inner spaces and '0X' are refused.
        l.check(s.matches("-?(0x[0-9a-fA-F]{1,15}|\\d{1,18})"), "not a number: " + s);
        String m = s.replaceFirst("^-", "");
        // The sign is stripped and reapplied, so it also works for hex: '-0x1F' gives -31.
        long v = (s.startsWith("-") ? -1 : 1) * (m.startsWith("0x") ? Long.parseLong(m.substring(2), 16) : Long.parseLong(m));
        l.check(v >= min && v <= max, s + " is out of range " + min + ".." + max);
        return v;
    }

    /** "<w>x<h>", both in min..max. */
    static int[] size(Line l, String s, int min, int max) {
        // '16x8' gives {16, 8}; hex cannot be used here because its 'x' would split as well.
        String[] p = s.split("x");
        l.check(p.length == 2, "expected <width>x<height>, found " + s);
        return new int[] {(int) parse(l, p[0], min, max), (int) parse(l, p[1], min, max)};
    }

    static int rgb(Line l, String s) {
        // Exactly six hex digits after '#': '#ff8800' yields 0xff8800, and short forms or colour
        // names are rejected.
        l.check(s.matches("#[0-9a-fA-F]{6}"), "expected a colour #rrggbb, found " + s);
        return Integer.parseInt(s.substring(1), 16);
    }

    /** Keyword-value pairs such as "if !9 cmd 3 go 22", each keyword at most once. */
    static Map<String, String> pairs(Line l, String s) {
        // A blank string yields an empty map, and callers supply their defaults through
        // getOrDefault.
        String[] t = s.isBlank() ? new String[0] : s.trim().split("\\s+");
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < t.length; i += 2) {
            // Tokens are read in pairs, so an odd count leaves a keyword without a value and fails
            // here.
            l.check(t[i].matches("if|cmd|go") && i + 1 < t.length, "expected if <cond>, cmd <c> or go <code>: " + s);
            if (m.put(t[i], t[i + 1]) != null) throw l.err(t[i] + " given twice");
        }
        return m;
    }

    /** Big-endian byte output. */
    static class Out extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so b(-1) and b(255) both write
         * 0xFF, and larger values are cut rather than rejected.
         */
        Out b(long v) { write((int) v); return this; }
        /**
         * s writes the low 16 bits, high byte first, and i writes the low 32 bits as two such
         * halves: i(0x01020304) writes 01 02 03 04.
         */
        Out s(long v) { return b(v >> 8).b(v); }
        Out i(long v) { return s(v >> 16).s(v); }
        /**
         * Writes the low width bytes, most significant first: n(0x1234, 2) writes 12 34, and width
         * 0 writes nothing.
         */
        Out n(long v, int width) { for (int k = width - 1; k >= 0; k--) b(v >> 8 * k); return this; }
        Out bytes(byte[] a) { write(a, 0, a.length); return this; }
        Out zeros(int n) { return bytes(new byte[n]); }
    }

    static void save(String name, Out data) throws IOException {
        // Replaces any existing file of that name.
        Files.write(out.resolve(name), data.toByteArray());
        System.out.println("BuildData: " + name + " " + data.size() + " bytes");
    }

    /**
     * Returns the exception so that callers throw it, matching Line.err.
     */
    static RuntimeException fail(String msg) { return new IllegalArgumentException(msg); }

    // ------------------------------------------------------------------ /db
    /** Least rows and columns of tables 5..12, so that no lookup of the code runs past the end. */
    static final int[][] MIN_SHAPE = {{226, 1}, {59, 1}, {10, 1}, {18, 2}, {11, 2}, {11, 1}, {6, 4}, {4, 1}};

    static long cond(Line l, String s) {
        // '!9' gives 128 + 9 = 137, so negation sets the top bit and limits the index to 0..127; a
        // plain number may use the whole byte 0..255.
        return s.startsWith("!") ? 128 + parse(l, s.substring(1), 0, 127) : parse(l, s, 0, 255);
    }

    static void buildDb() throws IOException {
        // Indexed by state 0..64; a state never given is written as all zero except thread 255.
        long[][] states = new long[65][];
        // -1 marks an item not yet given; items that are never given are written as 2.
        int[] items = new int[57];
        Arrays.fill(items, -1);
        // chainStart holds the index in steps of each chain's first step; bindings holds two words
        // per on line.
        List<Long> chainStart = new ArrayList<>(), steps = new ArrayList<>(), bindings = new ArrayList<>();
        // Go targets are checked after the whole file is read, since a step may name a chain
        // defined later. LinkedHashMap keeps file order, so the first bad line is reported.
        Map<Line, Long> stepGo = new LinkedHashMap<>(), bindGo = new LinkedHashMap<>();
        int[][] widths = new int[13][];
        List<List<long[]>> rows = new ArrayList<>(Collections.nCopies(13, null));
        // The table whose row and repeat lines follow; any other keyword resets it to -1, which
        // closes the table.
        int table = -1;
        for (Line l : lines("db.txt", false)) {
            String kw = l.t[0];
            if (!kw.matches("row|repeat")) table = -1;
            switch (kw) {
                case "state" -> {
                    int n = (int) l.num(1, 0, 64);
                    if (states[n] != null) throw l.err("state " + n + " given twice");
                    Map<String, Long> f = new HashMap<>();
                    for (int i = 2; i < l.t.length; i++) {
                        String[] kv = l.t[i].split("=", 2);
                        // A bare field must be repaint; every other field needs key=value with one
                        // of the listed keys.
                        l.check(kv.length == 1 ? kv[0].equals("repaint")
                                : kv[0].matches("every|exit|entry|once|thread|duration|mode|slot|text"), "unknown " + l.t[i]);
                        long max = kv[0].equals("duration") ? 65535 : kv[0].equals("text") ? 163 : 255;   // text 62+n <= 225
                        long v = kv.length == 1 ? 1 : parse(l, kv[1], 0, max);
                        if (f.put(kv[0], v) != null) throw l.err(kv[0] + " given twice");
                    }
                    // Packs the fields into three 32-bit words, the first key of each group in the
                    // lowest byte: once=2 exit=7 alone gives a first word of 0x02000700.
                    states[n] = new long[] {
                        get(f, "every", 0) | get(f, "exit", 0) << 8 | get(f, "entry", 0) << 16 | get(f, "once", 0) << 24,
                        get(f, "repaint", 0) | get(f, "thread", 255) << 8 | get(f, "duration", 0) << 16,
                        get(f, "mode", 0) | get(f, "slot", 0) << 8 | get(f, "text", 0) << 16};
                }
                case "item" -> {
                    l.end(3);
                    int id = (int) l.num(1, 0, 56);
                    if (items[id] >= 0) throw l.err("item " + id + " given twice");
                    items[id] = (int) l.num(2, 0, 5);
                }
                case "chain" -> {
                    // The code before ':' is checked as the next chain number; the part after it
                    // is split on ';' into steps, each a pairs list.
                    String[] parts = l.text.split(":", 2), head = parts[0].trim().split("\\s+");
                    l.check(parts.length == 2 && head.length == 2, "expected chain <code> : <step> ; <step> ...");
                    l.check(parse(l, head[1], 65, 65535) == 65 + chainStart.size(),
                            "chains must be numbered 65, 66, ... in order; expected " + (65 + chainStart.size()));
                    // The chain's first step index is recorded before its steps are appended.
                    chainStart.add((long) steps.size());
                    String[] list = parts[1].split(";");
                    for (int k = 0; k < list.length; k++) {
                        Map<String, String> f = pairs(l, list[k]);
                        if (!f.containsKey("go")) throw l.err("step " + (k + 1) + " has no 'go <next>'");
                        // A step without if gets condition 1.
                        long c = f.containsKey("if") ? cond(l, f.get("if")) : 1, next = parse(l, f.get("go"), 0, 65535);
                        // Conditions 0 and 1 count as unconditional; any other value, including
                        // '!0' = 128, is refused on the last step.
                        l.check(k < list.length - 1 || c <= 1, "the last step of a chain must be unconditional");
                        // A copy of the line with the step number appended, so that an error about
                        // its go names the step.
                        stepGo.put(new Line(l.file, l.no, l.text + "   (step " + (k + 1) + ")", l.t), next);
                        // The step word holds the condition in bits 0..7, the command in 8..15 and
                        // the next code in 16..31: 'if !9 cmd 3 go 22' packs to 0x00160389.
                        steps.add(c | parse(l, f.getOrDefault("cmd", "0"), 0, 255) << 8 | next << 16);
                    }
                }
                case "on" -> {
                    long state = l.num(1, 0, 64), event = l.num(2, -32768, 32767);
                    Map<String, String> f = pairs(l, String.join(" ", Arrays.copyOfRange(l.t, 3, l.t.length)));
                    long code = parse(l, f.getOrDefault("go", "0"), -32768, 32767);
                    bindGo.put(l, code);
                    // The state goes in the low 16 bits and the event in the high 16, masked to 32
                    // bits so that a negative event stays there: state 3 with event -1 gives
                    // 0xFFFF0003.
                    bindings.add(state + (event << 16) & 0xFFFFFFFFL);
                    long cmd = parse(l, f.getOrDefault("cmd", "0"), 0, 255);
                    // Laid out like a chain step word, except that a missing if gives 0 and go may
                    // be negative; i keeps only the low 32 bits.
                    bindings.add(cond(l, f.getOrDefault("if", "0")) | cmd << 8 | code << 16);
                }
                case "table" -> {
                    // Only the user tables 5..12 are declared here; tables 0..4 come from the
                    // state, item, chain and on lines.
                    table = (int) l.num(1, 5, 12);
                    if (widths[table] != null) throw l.err("table " + table + " given twice");
                    if (l.t.length < 3) throw l.err("a table needs at least one column width");
                    widths[table] = new int[l.t.length - 2];
                    for (int c = 0; c < widths[table].length; c++) widths[table][c] = (int) l.num(c + 2, 0, 4);
                    rows.set(table, new ArrayList<>());
                }
                case "row", "repeat" -> {
                    if (table < 0) throw l.err(kw + " outside a table");
                    // A row line gives its values from field 1; repeat N gives them from field 2
                    // and adds the same row N times.
                    int first = kw.equals("row") ? 1 : 2, times = first == 1 ? 1 : (int) l.num(1, 1, 65535);
                    int[] w = widths[table];
                    l.end(first + w.length);
                    long[] row = new long[w.length];
                    for (int c = 0; c < w.length; c++) {      // must read back the same: signed, or any 32 bits
                        // Width w allows -2^(8w-1) to 2^(8w-1)-1, such as -128..127 for one byte.
                        // Width 4 allows up to 0xFFFFFFFF, and width 0 allows only 0.
                        long lim = w[c] == 0 ? 0 : 1L << 8 * w[c] - 1;
                        row[c] = l.num(first + c, -lim, w[c] == 4 ? 0xFFFFFFFFL : Math.max(lim - 1, 0));
                    }
                    // All repeats share one array, which is only read afterwards.
                    for (int k = 0; k < times; k++) rows.get(table).add(row);
                    if (rows.get(table).size() > 65535) throw l.err("more than 65535 rows");
                }
                default -> throw l.err("unknown keyword " + kw);
            }
        }
        // Valid targets are the codes below 65 plus the number of chains. A step may go to
        // 0..codes-1, and a binding also to -4..-1.
        int codes = 65 + chainStart.size();        // states are 1..64, chains 65.. as defined
        stepGo.forEach((l, v) -> { if (v >= codes) throw l.err("go " + v + ": no such chain"); });
        bindGo.forEach((l, v) -> { if (v < -4 || v >= codes) throw l.err("go " + v + ": no such code or chain"); });
        if (steps.size() > 65535) throw fail("db.txt: more than 65535 chain steps");
        // After three zero bytes and a table count of 13, each table is written as its column
        // count, one width byte per column, a u16 row count and then the rows. Tables 0..4 are the
        // states, items, chain starts, steps and bindings.
        Out o = new Out().zeros(3).b(13);
        o.b(3).b(4).b(4).b(4).s(65);
        for (long[] s : states) for (long v : s == null ? new long[] {0, 255 << 8, 0} : s) o.i(v);
        o.b(1).b(1).s(57);
        for (int v : items) o.b(v < 0 ? 2 : v);
        // Chain starts take one byte each, unless one of them exceeds 127; then the whole column
        // widens to two bytes.
        int w2 = chainStart.stream().anyMatch(v -> v > 127) ? 2 : 1;
        o.b(1).b(w2).s(chainStart.size());
        for (long v : chainStart) o.n(v, w2);
        o.b(1).b(4).s(steps.size());
        for (long v : steps) o.i(v);
        // Bindings are two 32-bit columns, so the row count is half the list length.
        o.b(2).b(4).b(4).s(bindings.size() / 2);
        for (long v : bindings) o.i(v);
        for (int t = 5; t <= 12; t++) {
            int[] min = MIN_SHAPE[t - 5];
            if (widths[t] == null) throw fail("db.txt: table " + t + " is missing");
            // A table may be larger than its MIN_SHAPE but not smaller.
            if (rows.get(t).size() < min[0] || widths[t].length < min[1])
                throw fail("db.txt: table " + t + " needs at least " + min[0] + " rows of " + min[1] + " columns");
            o.b(widths[t].length);
            for (int w : widths[t]) o.b(w);
            o.s(rows.get(t).size());
            for (long[] row : rows.get(t)) for (int c = 0; c < row.length; c++) o.n(row[c], widths[t][c]);
        }
        // Checked after assembly, because the size depends on every table.
        if (o.size() > BUFFER) throw fail("db.txt: /db is " + o.size() + " bytes, more than " + BUFFER);
        save("db", o);
    }

    static long get(Map<String, Long> f, String key, long def) { return f.getOrDefault(key, def); }

    // ------------------------------------------------------------------ /<locale>
    // Every <code>.txt with a 2-letter code, except db.txt, becomes /<code>.
    static void buildLocales() throws IOException {
        // db.txt also matches two letters, so it is excluded by name; any other such file, for
        // example en.txt, becomes /en.
        String[] names = src.toFile().list((d, n) -> n.matches("[a-z]{2}\\.txt") && !n.equals("db.txt"));
        if (names == null || names.length == 0) throw new FileNotFoundException(src + ": no locale file <code>.txt");
        // File.list gives no defined order, so sorting fixes the order of builds and log lines.
        Arrays.sort(names);
        for (String name : names) {
            String[] texts = new String[226];
            // Verbatim lines keep ' # ' as text, though a line starting with '#' is still a
            // comment.
            for (Line l : lines(name, true)) {
                // The id is split from the text at the first blank or tab, so any further leading
                // blanks belong to the text; a bare id gives an empty text.
                String[] p = l.text.replaceFirst("^\\s+", "").split("[ \t]", 2);
                int id = (int) parse(l, p[0], 0, 225);
                if (texts[id] != null) throw l.err("text " + id + " given twice");
                texts[id] = p.length > 1 ? p[1] : "";
            }
            List<Integer> missing = new ArrayList<>();
            for (int id = 0; id < 226; id++) if (texts[id] == null) missing.add(id);
            // Every id 0..225 must be present, and all missing ids are reported together.
            if (!missing.isEmpty()) throw fail(name + ": missing text ids " + missing);
            // Three zero bytes, the count 226, and then each text as a u16 id, a u16 length and
            // the writeUTF bytes.
            Out o = new Out().zeros(3).s(226);
            for (int id = 0; id < 226; id++) {
                ByteArrayOutputStream utf = new ByteArrayOutputStream();
                // For 'Hi', writeUTF gives 00 02 48 69, so the record is the id, 00 04 and those
                // four bytes. A text over 65535 encoded bytes makes writeUTF throw.
                new DataOutputStream(utf).writeUTF(texts[id]);      // u16 n + modified UTF-8
                o.s(id).s(utf.size()).bytes(utf.toByteArray());
            }
            save(name.substring(0, 2), o);
        }
    }

    // ------------------------------------------------------------------ /fnt
    static void buildFonts() throws IOException {
        // The list positions are the encoded values: face 0..2, size 0..2, and style bits bold 1,
        // italic 2 and underline 4.
        List<String> faces = List.of("system", "monospace", "proportional"), sizes = List.of("medium", "small", "large");
        List<String> styles = List.of("bold", "italic", "underline");
        Out fonts = new Out(), tables = new Out();
        int tableCount = 0;
        List<Line> ls = lines("fnt.txt", false);
        for (int n = 0; n < ls.size(); n++) {
            Line l = ls.get(n);
            // Lines must read font 0, font 1 and so on in order; a ninth line fails here because 8
            // is out of range.
            l.check(l.t[0].equals("font") && l.num(1, 0, 7) == n, "expected font " + n + " (fonts 0..7 in order)");
            if (l.t[2].equals("bitmap")) {                   // type 1: glyphs are the sub-frames of a sprite
                l.end(6);
                int sprite = (int) l.num(3, 0, 58), advance = (int) l.num(4, 0, 127);
                byte[] font = new byte[12 + 307], table = new byte[2 * 307];
                font[0] = 1; font[1] = (byte) advance; font[2] = (byte) advance;
                // Bytes 1 and 2 take the advance, bytes 7 and 9 the sprite, and byte 11 this
                // font's index among the tables written; tableCount counts the bitmap fonts.
                font[7] = (byte) sprite; font[9] = (byte) sprite; font[11] = (byte) tableCount++;
                // 0xFF marks a character without a glyph.
                Arrays.fill(table, (byte) -1);
                String chars = l.t[5];
                for (int i = 0; i < chars.length(); i++) {
                    l.check(chars.charAt(i) >= '!' && chars.charAt(i) <= '\u0153', "glyphs are ! .. \\u0153");
                    // For chars 'AB', 'A' (65) sets position 32 to 0 and 'B' sets position 33 to
                    // 1.
                    table[chars.charAt(i) - 33] = (byte) i;     // glyph i is sub-frame i of the sprite
                }
                tables.s(table.length).bytes(table);
                fonts.s(font.length).bytes(font);
                continue;
            }
            // A system font line reads: font n face style size #rrggbb x y.
            l.end(8);
            int face = faces.indexOf(l.t[2]), size = sizes.indexOf(l.t[4]), style = 0;
            if (face < 0 || size < 0) throw l.err("face must be one of " + faces + ", size one of " + sizes);
            // plain gives no bits; 'bold+underline' gives 1 | 4 = 5.
            for (String s : l.t[3].equals("plain") ? new String[0] : l.t[3].split("\\+")) {
                if (!styles.contains(s)) throw l.err("style must be plain or a '+' list of " + styles);
                style |= 1 << styles.indexOf(s);
            }
            int c = rgb(l, l.t[5]);
            // A seven-byte record: type 0, the packed face, size and style byte, red, green, blue,
            // then two signed bytes. Monospace, bold+underline, large packs to 1*32 | 2*8 | 5 =
            // 53.
            fonts.s(7).b(0).b(face * 32 | size * 8 | style).b(c >> 16).b(c >> 8).b(c);
            fonts.b(l.num(6, -128, 127)).b(l.num(7, -128, 127));
        }
        // Extra fonts already fail in the loop, so this check catches fewer than eight.
        if (ls.size() != 8) throw fail("fnt.txt: exactly 8 fonts are needed, found " + ls.size());
        // The bitmap tables come first, each prefixed by its u16 length, then the count 8 and the
        // font records in order.
        save("fnt", new Out().zeros(3).b(tableCount).bytes(tables.toByteArray()).b(8).bytes(fonts.toByteArray()));
    }

    // ------------------------------------------------------------------ /outfits
    static class Outfits {
        List<int[]> frames = new ArrayList<>();     // {mode, image id}
        /**
         * The defining line of each frame, kept so that an error about its missing image can point
         * at it.
         */
        List<Line> frameLines = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();   // 0xrrggbb values
        int[] framePal;         // palette of the last sprite listing the frame; -1 = not listed, -2 = special sprite
    }

    static Outfits buildOutfits() throws IOException {
        Outfits f = new Outfits();
        // Block 0 holds the frame and palette lines; each later block is one sprite line followed
        // by its step lines.
        List<List<Line>> bl = blocks(lines("outfits.txt", false), "sprite");
        for (Line l : bl.get(0)) {
            if (l.t[0].equals("frame")) {
                l.next(1, f.frames.size(), "frames");
                l.check(l.t.length == 3 || l.t.length == 5 && l.t[3].equals("mode"), "expected frame <n> <id> [mode <m>]");
                // Mode defaults to 0; each frame is stored as {mode, image id}.
                f.frames.add(new int[] {l.t.length == 5 ? (int) l.num(4, 0, 255) : 0, (int) l.num(2, 0, 65535)});
                f.frameLines.add(l);
            } else if (l.t[0].equals("palette")) {
                l.next(1, f.palettes.size(), "palettes");
                l.check(l.t.length >= 3 && l.t.length <= 258, "a palette has 1..256 colours");
                f.palettes.add(Arrays.stream(l.t, 2, l.t.length).mapToInt(s -> rgb(l, s)).toArray());
            } else throw l.err("expected frame or palette (sprites come last)");
        }
        // blocks adds block 0, so 59 sprites give 60 blocks.
        if (bl.size() != 60) throw fail("outfits.txt: exactly 59 sprites (0..58) are needed, found " + (bl.size() - 1));
        f.framePal = new int[f.frames.size()];
        Arrays.fill(f.framePal, -1);
        // Three zero bytes, a u16 frame count, then a mode byte and a u16 image id per frame;
        // after that u16 59 and the sprites, then the palettes.
        Out o = new Out().zeros(3).s(f.frames.size());
        for (int[] fr : f.frames) o.b(fr[0]).s(fr[1]);
        o.s(59);
        for (int n = 0; n < 59; n++) {
            Line l = bl.get(n + 1).get(0);
            l.next(1, n, "sprites");
            int pal = -1, w = -1, h = 0, anchor = 3, interval = 1, dx = 0, dy = 0, special = 0;
            List<Integer> subs = new ArrayList<>();
            // i advances inside each case, so each keyword consumes its own value tokens.
            for (int i = 2; i < l.t.length; ) {
                switch (l.t[i++]) {
                    // The range ends at the last palette, so with no palettes any pal value fails.
                    case "pal" -> pal = (int) l.num(i++, 0, f.palettes.size() - 1);
                    case "box" -> { int[] s = size(l, l.tok(i++), 0, 255); w = s[0]; h = s[1]; }
                    case "anchor" -> anchor = (int) l.num(i++, 0, 255);
                    case "interval" -> interval = (int) l.num(i++, 0, 255);
                    case "offset" -> { dx = (int) l.num(i++, -128, 127); dy = (int) l.num(i++, -128, 127); }
                    case "special" -> special = (int) l.num(i++, 0, 255);
                    case "sub" -> {
                        // Numbers are taken until a token that does not start like a number, so
                        // another keyword can follow the sub list.
                        while (i < l.t.length && l.t[i].matches("-?\\d.*"))
                            subs.add((int) l.num(i++, 0, f.frames.size() - 1));
                    }
                    default -> throw l.err("unknown sprite field " + l.t[i - 1]);
                }
            }
            if (pal < 0 || w < 0 || subs.isEmpty()) throw l.err("a sprite needs pal, box and sub");
            List<int[]> steps = new ArrayList<>();
            for (Line s : bl.get(n + 1).subList(1, bl.get(n + 1).size())) {
                if (!s.t[0].equals("step")) throw s.err("expected step (frames and palettes come before the sprites)");
                // 'step none' is accepted only as a sprite's single step line, and it gives zero
                // steps.
                if (s.t.length == 2 && s.t[1].equals("none") && bl.get(n + 1).size() == 2) continue;
                s.end(5);
                steps.add(new int[] {(int) s.num(1, 0, 127), (int) s.num(2, 0, 7), (int) s.num(3, -128, 127),
                    (int) s.num(4, -128, 127)});
            }
            if (bl.get(n + 1).size() == 1) steps.add(new int[4]);      // default: one step, always sub-frame 0
            if (steps.size() > 127) throw l.err("more than 127 steps");
            // With bit 7 set, the low seven bits count tens: interval 0x85 gives 50 and a plain 5
            // gives 5, while 0 and 0x80 both give 0.
            int time = (interval & 0x80) != 0 ? (interval & 0x7F) * 10 : interval;
            l.check(steps.isEmpty() || time >= 1, "a sprite with steps needs an interval of at least 1");
            // Record layout: u16 palette, then anchor, interval, the two offsets, box width, box
            // height, special and step count as bytes, then four bytes per step.
            o.s(pal).b(anchor).b(interval).b(dx).b(dy).b(w).b(h).b(special).b(steps.size());
            for (int[] s : steps) o.b(s[0]).b(s[1]).b(s[2]).b(s[3]);
            o.s(subs.size());
            // Each listed frame takes the palette of the last sprite that lists it, or -2 for a
            // special sprite, which the image checks skip.
            for (int s : subs) { o.s(s); f.framePal[s] = special > 0 ? -2 : pal; }
        }
        // Each palette is written as a u16 count and three bytes per colour.
        o.s(f.palettes.size());
        for (int[] p : f.palettes) {
            o.s(p.length);
            for (int c : p) o.b(c >> 16).b(c >> 8).b(c);
        }
        save("outfits", o);
        return f;
    }

    // ------------------------------------------------------------------ /images<N>
    static void buildImages(Outfits f) throws IOException {
        Set<Integer> done = new HashSet<>();
        for (Line l : lines("images.txt", false)) {
            // Fields are image N WxH fill i [border i]; tok checks the 'fill' field, so a short
            // line names the missing field.
            l.check(l.t[0].equals("image") && l.tok(3).equals("fill") && (l.t.length == 5 || l.t.length == 7
                    && l.t[5].equals("border")), "expected image <N> <w>x<h> fill <index> [border <index>]");
            int n = (int) l.num(1, 0, 65535), fill = (int) l.num(4, 0, 255);
            // Without a border the edge uses the fill; top is the largest index in the image, and
            // it is the one checked against the palettes.
            int border = l.t.length == 7 ? (int) l.num(6, 0, 255) : fill, top = Math.max(fill, border);
            int[] s = size(l, l.t[2], 1, 65535);
            if (!done.add(n)) throw l.err("image " + n + " given twice");
            // One palette index per pixel, row by row; an image one pixel wide or high is all
            // border.
            byte[] px = new byte[s[0] * s[1]];
            for (int y = 0; y < s[1]; y++)
                for (int x = 0; x < s[0]; x++)
                    px[y * s[0] + x] = (byte) (x == 0 || y == 0 || x == s[0] - 1 || y == s[1] - 1 ? border : fill);
            for (int fr = 0; fr < f.frames.size(); fr++) {       // check every frame the game will build from it
                // Frames of other images, and frames with framePal -1 or -2, are skipped.
                int pal = f.framePal[fr], e = pal < 0 ? 0 : f.palettes.get(pal).length;
                if (f.frames.get(fr)[1] != n || pal < 0) continue;
                String at = "frame " + fr + " (palette " + pal + " of " + e + " colours): ";
                l.check(top < e, at + "colour index " + top + " is not in the palette");
                // Mode bit 0 swaps width and height for these checks, so rw is the row width and
                // rc the row count.
                boolean swap = (f.frames.get(fr)[0] & 1) == 1;
                int rw = swap ? s[1] : s[0], rc = swap ? s[0] : s[1];
                // For a 16x8 image in mode 0 with a 4-colour palette, the sum is 93 + 3*4 +
                // 8*(16+1) = 241 bytes.
                l.check(93 + 3 * e + rc * (rw + 1) <= BUFFER, at + "the PNG built by the game would exceed " + BUFFER + " B");
                // The game sums its Adler-32 in signed ints: safe within one 4103-byte run, or with indexes <= 115.
                l.check(rc * (rw + 1) <= 4103 || top <= 115, at + "the game's Adler-32 overflows: use indexes <= 115");
            }
            // Five zero bytes, a u16 width, a u16 height, then the pixels.
            save("images" + n, new Out().zeros(5).s(s[0]).s(s[1]).bytes(px));
        }
        // Every frame listed by a sprite, special sprites included, must use an image defined in
        // images.txt.
        for (int fr = 0; fr < f.frames.size(); fr++)
            if (f.framePal[fr] != -1 && !done.contains(f.frames.get(fr)[1]))
                throw f.frameLines.get(fr).err("image " + f.frames.get(fr)[1] + " is not in images.txt");
    }

    // ------------------------------------------------------------------ splash PNGs
    static void buildSplash() throws IOException {
        Set<String> names = new HashSet<>();
        for (Line l : lines("splash.txt", false)) {
            l.end(4);
            // Names are limited to letters, digits, '.', '_' and '-', so each becomes a plain file
            // in the output folder.
            l.check(l.t[0].equals("png") && l.t[1].matches("[A-Za-z0-9._-]+"), "expected png <name> <w>x<h> #rrggbb");
            l.check(names.add(l.t[1]), l.t[1] + " given twice");
            int[] s = size(l, l.t[2], 1, 4096);
            int c = rgb(l, l.t[3]);
            BufferedImage img = new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_RGB);
            // Every pixel gets the same colour, giving a solid image.
            for (int y = 0; y < s[1]; y++) for (int x = 0; x < s[0]; x++) img.setRGB(x, y, c);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            save(l.t[1], new Out().bytes(png.toByteArray()));
        }
        // All three names must be listed; other names are allowed as well.
        for (String n : List.of("splash.png", "splash2.png", "splash3.png"))
            if (!names.contains(n)) throw fail("splash.txt: " + n + " is missing (the game draws all three)");
    }

    // ------------------------------------------------------------------ /audio
    static void buildAudio() throws IOException {
        // One entry per slot 0..9; a slot never given, or given as none, stays null and is written
        // as a single 0 byte.
        Out[] entry = new Out[10];                  // null = absent
        Set<Integer> given = new HashSet<>(), roots = new HashSet<>();
        for (Line l : lines("audio.txt", false)) {
            int n = (int) l.num(0, 0, 9);
            if (!given.add(n)) throw l.err("slot " + n + " given twice");
            if (l.tok(1).equals("none")) { l.end(2); continue; }
            if (!l.t[1].matches("loop|once")) throw l.err("expected none, loop or once");
            // Every present entry begins with 1, then the loop flag, then 1.
            entry[n] = new Out().b(1).b(l.t[1].equals("loop") ? 1 : 0).b(1);      // present, loop, flag 1
            if (l.tok(2).equals("same")) {
                l.end(4);
                // The range 0..n-1 means a slot may only share a lower-numbered slot, and slot 0
                // cannot share at all.
                int k = (int) l.num(3, 0, n - 1);
                // roots holds the slots already built with their own notes, so the shared slot
                // must appear earlier in the file and must not be a share itself.
                if (!roots.contains(k)) throw l.err("slot " + k + " has no notes of its own to share");
                entry[n].b(k);
                continue;
            }
            // An optional ticks=T sets every note's length, 96 by default; values up to 16383 fit
            // in two 7-bit bytes.
            int i = 2, ticks = l.t[2].startsWith("ticks=") ? (int) parse(l, l.t[i++].substring(6), 1, 16383) : 96;
            if (i >= l.t.length) throw l.err("no notes given");
            Out track = new Out();
            for (; i < l.t.length; i++) {           // note on at once, note off after ticks (a variable-length number)
                long note = l.num(i, 0, 127);
                // Each note starts with delta 0 and a note on for channel 0 at velocity 100.
                track.b(0).b(0x90).b(note).b(100);
                // The delta is a MIDI variable-length number: ticks=200 gives 0x81 then 0x48,
                // since 1*128 + 72 = 200, while 96 fits in one byte.
                if (ticks > 127) track.b(0x80 | ticks >> 7);
                track.b(ticks & 0x7F).b(0x80).b(note).b(64);
            }
            track.b(0).b(0xFF).b(0x2F).b(0);       // end of track
            // A standard MIDI file: a six-byte header with format 0, one track and 96 ticks per
            // quarter note, then the track chunk with its length.
            Out smf = new Out().bytes("MThd".getBytes()).i(6).s(0).s(1).s(96).bytes("MTrk".getBytes()).i(track.size());
            smf.bytes(track.toByteArray());
            // 0xFF and the u16 file length mark a slot with its own notes; a shared slot has a
            // slot number in this position.
            entry[n].b(-1).s(smf.size()).bytes(smf.toByteArray());
            roots.add(n);
        }
        Out o = new Out().zeros(3).b(10);
        for (Out e : entry) if (e == null) o.b(0); else o.bytes(e.toByteArray());
        save("audio", o);
    }

    // ------------------------------------------------------------------ /levels
    static void buildLevels() throws IOException {
        List<List<Line>> bl = blocks(lines("levels.txt", false), "level");
        // A line before the first level lands in block 0 and is rejected.
        if (!bl.get(0).isEmpty()) throw bl.get(0).get(0).err("expected 'level 0' first");
        // At least 18 levels are needed; more are accepted and written.
        if (bl.size() < 19) throw fail("levels.txt: levels 0..17 are needed, found " + (bl.size() - 1));
        Out file = new Out();
        for (int n = 0; n + 1 < bl.size(); n++) {
            List<Line> b = bl.get(n + 1);
            // If a block holds only its level line, grid falls back to that line, so the grid
            // check reports it.
            Line head = b.get(0), grid = b.size() > 1 ? b.get(1) : head;
            head.end(2);
            head.next(1, n, "levels");
            if (!grid.t[0].equals("grid")) throw grid.err("expected grid <W> <H> after the level line");
            grid.end(3);
            int w = (int) grid.num(1, 1, 17), h = (int) grid.num(2, 1, 17);
            if (b.size() < 2 + h) throw grid.err("the grid has " + h + " rows, found " + (b.size() - 2));
            // The record holds width, height, the cells, the object count, the objects as kind, x
            // and y, and then the data bytes.
            Out rec = new Out().b(w).b(h), objects = new Out(), data = new Out();
            for (Line r : b.subList(2, 2 + h)) {
                // Each row line has exactly W signed cell bytes.
                r.end(w);
                for (int x = 0; x < w; x++) rec.b(r.num(x, -128, 127));
            }
            boolean base = false;
            for (Line l : b.subList(2 + h, b.size())) {
                if (l.t[0].equals("data")) {
                    // data lines may appear anywhere after the grid; their bytes, -128..255, are
                    // appended in order.
                    for (int i = 1; i < l.t.length; i++) data.b(l.num(i, -128, 255));
                    continue;
                }
                l.end(3);
                // A quoted character such as 'A' gives its code, 65; because of the 0..89 check
                // below, only characters up to 'Y' pass.
                int kind = l.t[0].matches("'.'") ? l.t[0].charAt(1) : (int) l.num(0, 0, 89);
                int x = (int) l.num(1, -128, 127), y = (int) l.num(2, -128, 127), tx = tile(x), ty = tile(y);
                if (kind > 89) throw l.err("kind " + kind + " is 90 or more (the game keeps 90 markers)");
                // Positions are checked by the tile that tile maps them to.
                l.check(tx >= 0 && ty >= 0 && tx < w && ty < h, "tile (" + tx + "," + ty + ") is outside the grid");
                // Checked before adding, so at most 127 objects reach the count byte.
                if (objects.size() == 3 * 127) throw l.err("more than 127 objects");
                objects.b(kind).b(x).b(y);
                base |= kind == 2;
            }
            if (!base) throw head.err("the level has no marker 2 (the player's base): add a line '2 <x> <y>'");
            rec.b(objects.size() / 3).bytes(objects.toByteArray()).bytes(data.toByteArray());
            if (rec.size() > BUFFER) throw head.err("the record is " + rec.size() + " bytes, more than " + BUFFER);
            file.s(rec.size()).bytes(rec.toByteArray());
        }
        // A zero length ends the list of records.
        save("levels", file.s(0));
    }

    /** The game's tile of a position byte: pixel 4*c - 8, rounded to 17-pixel tiles (readLevelCells). */
    static int tile(int c) {
        // The pixel position in 20.12 fixed point; 69632 is 17 << 12, one tile, and 34816 is half
        // a tile.
        int p = (c * 4 - 8) << 12;
        // Rounds to the nearest tile, with halves going down. c = 10 gives 32 pixels, which is
        // tile 1 with 15 pixels left over, so the result is tile 2. c = 0 gives -8, which
        // truncates to 0 with a negative remainder, so the result is tile 0.
        return p / 69632 + (p % 69632 > 34816 ? 1 : 0);
    }

    // ------------------------------------------------------------------ /$check
    static void buildCheck() throws IOException {
        Out o = new Out();
        for (Line l : lines("check.txt", false)) {
            l.end(6);
            // Six fields per line: a text id 0..225, two u16 values, two values 0..7 and a signed
            // byte, giving 9 bytes per entry.
            o.s(l.num(0, 0, 225)).s(l.num(1, 0, 65535)).s(l.num(2, 0, 65535));
            o.b(l.num(3, 0, 7)).b(l.num(4, 0, 7)).b(l.num(5, -128, 127));
        }
        // 0xFFFF after the last entry ends the list; it cannot be a text id, since those stop at
        // 225.
        save("$check", o.s(0xFFFF));
    }
}
