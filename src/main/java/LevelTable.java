/**
 * Colour tables: the menu accent colours and their secondary colours, the background colours of
 * the text pages, and the progress-bar colour.
 */
public class LevelTable {
   public static final int[] primaryColors = {0x1d3a6b, 0x6b1d3a, 0x1d6b4e, 0x5a3a8c, 0x8c5a1d};
   public static final int[] secondaryColors = {0x4f7fcf, 0xcf4f7f, 0x4fcf9f, 0x9f7fe0, 0xe0a04f};
   public static final int[] levelColors = {0x203040, 0x402020, 0x204020, 0x403020, 0x302040, 0x204040, 0x404020, 0x402040,
         0x101830, 0x301018, 0x103018, 0x302810, 0x281030, 0x103030, 0x303010, 0x301030};
   public static final int[] values = {0x40a0e0};
}
