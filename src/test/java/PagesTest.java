/*
 * Drives the help, about and story screens with key taps and checks their text, scrolling and
 * layout. Pen is a Graphics that draws nothing and only records each string with its start and end
 * x. The layout tests run drawing methods on the event thread through Phone.call and then compare
 * the recorded pieces with the expected positions or with the text box read by reflection.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagesTest extends GameCase {
    /** Takes down each piece of text drawn and where on the screen it begins and ends. */
    private static class Pen extends Graphics {
        /**
         * Must be set through setFont before drawString runs, since drawString measures the text
         * with it.
         */
        Font font;
        Vector pieces = new Vector();
        public void setColor(int rgb) { }
        public void setFont(Font font) { this.font = font; }
        public void clipRect(int x, int y, int width, int height) { }
        public void setClip(int x, int y, int width, int height) { }
        public void drawString(String text, int x, int y, int anchor) {
            // Adds the translation so the recorded positions are in screen coordinates, the same
            // frame as the box bounds they are compared with.
            x += getTranslateX();
            pieces.addElement(new Object[] {text, new Integer(x), new Integer(x + font.stringWidth(text))});
        }
    }

    public void testHelpPageScrollsAndAboutShowsTheVersion() throws Exception {
        props.setProperty("MIDlet-Version", "2.5.1");
        startToMenu(false);
        choose("Help");
        waitState(33, 2000);
        Phone.tap(Phone.FIRE);
        waitState(37, 2000);
        assertTrue(boxText().indexOf("Controls") >= 0);
        assertTrue("more below", Phone.getBoolean("AudioPlayer.enabled"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        // Two DOWN taps from the top move scrollPos to 2, and one UP tap brings it back to 1.
        assertEquals(2, Phone.getInt("AudioPlayer.scrollPos"));
        Phone.tap(Phone.UP);
        assertEquals(1, Phone.getInt("AudioPlayer.scrollPos"));
        Phone.tap(Phone.SOFT_LEFT);
        waitState(33, 2000);
        Phone.tap(Phone.SOFT_LEFT);
        waitState(22, 2000);

        choose("About");
        waitState(24, 2000);
        assertTrue(boxText(), boxText().indexOf("Version 2.5.1") >= 0);
    }

    public void testStoryPagesFollowOneAnother() throws Exception {
        startToMenu(false);
        choose("Story");
        for (int page = 187; page <= 190; page++) {
            // Odd pages wait for state 19 and even ones for state 21: pages 187 and 189 give 19,
            // pages 188 and 190 give 21.
            waitState(page % 2 == 1 ? 19 : 21, 2000);
            assertEquals(text(page), boxText());
            // While AudioPlayer.enabled is true the right soft key stays on the same page, so the
            // extra tap after the loop is the one that moves on.
            while (Phone.getBoolean("AudioPlayer.enabled")) {
                Phone.tap(Phone.SOFT_RIGHT);
            }
            Phone.tap(Phone.SOFT_RIGHT);
        }
        waitState(22, 2000);
    }

    public void testEachParagraphOfWrappedTextKeepsItsAlignment() throws Exception {
        startToMenu(false);
        final Pen pen = new Pen();
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.call("drawWrappedText", new Object[] {pen, new Integer(0), new Integer(0), new Integer(176),
                        new Integer(100), "{c}Title|Body", new Integer(7), new Integer(7), new Integer(20)});
            }
        });
        // Index 0 is the first string drawn and index 1 the second, so the test relies on "Title"
        // being drawn before "Body".
        Object[] title = (Object[]) pen.pieces.elementAt(0), body = (Object[]) pen.pieces.elementAt(1);
        assertEquals("Title", title[0]);
        // Centred means the left x equals 176 minus the end x, within 1 pixel: a 30 pixel title at
        // x 73 ends at 103, and 176 - 103 = 73.
        assertEquals("centred", 176 - ((Integer) title[2]).intValue(), ((Integer) title[1]).intValue(), 1);
        assertEquals("Body", body[0]);
        assertEquals("on the left", 0, ((Integer) body[1]).intValue());
    }

    public void testGermanAboutLinesLieInsideTheirBox() throws Exception {
        props.setProperty("Multi-Language-Options", "de");
        startToMenu(false);
        choose("Info");
        waitState(24, 2000);
        final Pen pen = new Pen();
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.call("beginFrame", new Object[] {pen});
                Phone.call("renderPage", new Object[] {Boolean.FALSE});
            }
        });
        Object box = Phone.get("AudioPlayer.current");
        // bounds keeps x in its top 16 bits, so shifting right by 48 yields the left edge.
        int left = (int) (((Long) box.getClass().getField("bounds").get(box)).longValue() >> 48);
        int right = left + box.getClass().getField("width").getInt(box);
        // offsetX is added only after right has been set, so the accepted range starts at the
        // offset left edge but ends at bounds x plus width.
        left += box.getClass().getField("offsetX").getInt(box);
        assertEquals("Ein Spiel um die letzte Linie.", ((Object[]) pen.pieces.elementAt(1))[0]);
        for (int i = 0; i < pen.pieces.size(); i++) {
            Object[] piece = (Object[]) pen.pieces.elementAt(i);
            assertTrue(piece[0] + " at " + piece[1] + ".." + piece[2] + ", the box " + left + ".." + right,
                    ((Integer) piece[1]).intValue() >= left && ((Integer) piece[2]).intValue() <= right);
        }
    }
}
