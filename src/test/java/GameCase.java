// GameCase: the base of the game's tests. Starts the MIDlet in the test phone with its descriptor
// properties and a record-store folder of the test's own, and reads the screen machine's state.
import java.io.File;
import java.util.Properties;
import junit.framework.TestCase;

public abstract class GameCase extends TestCase {
    protected File rms;
    protected Properties props;

    protected void setUp() throws Exception {
        rms = File.createTempFile("rms", "");
        rms.delete();
        rms.mkdirs();
        props = new Properties();
        props.setProperty("MIDlet-1", "dahc,,AppTHQdahc");
        props.setProperty("MIDlet-Name", "dahc");
        props.setProperty("MIDlet-Version", "1.0.0");
        props.setProperty("Multi-Language-Options", "en");
    }

    protected void tearDown() {
        Phone.stop();
    }

    protected int state() {
        return Phone.getInt("stateIndex");
    }

    protected void waitState(final int state, long ms) {
        boolean reached = Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return state() == state; }
        }, ms);
        assertTrue("state " + state + " not reached, at " + state() + " " + Phone.errors, reached);
    }

    /** Starts the game and answers the sound question, so that it stands in the main menu. */
    protected void startToMenu(boolean sound) {
        Phone.start(props, rms);
        waitState(48, 20000);
        Phone.tap(sound ? Phone.SOFT_RIGHT : Phone.SOFT_LEFT);
        waitState(22, 3000);
    }

    protected String text(int id) {
        return (String) Phone.call("getText", new Object[] {new Integer(id)});
    }

    /** The text in the current screen's text box. */
    protected String boxText() throws Exception {
        Object box = Phone.get("AudioPlayer.current");
        java.lang.reflect.Field text = box.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(box);
    }

    /** The labels of the list entries the current screen offers. */
    protected String menu() {
        int[] items = (int[]) Phone.get("handlerIds");
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < Phone.getInt("queueSize"); i++) {
            labels.append(i == 0 ? "" : ",").append(text(items[i]));
        }
        return labels.toString();
    }

    /** Moves the list highlight to the entry with this label and selects it. */
    protected void choose(String label) {
        String[] labels = menu().split(",");
        int at = 0;
        while (!labels[at].equals(label)) {
            at++;
        }
        int step = at - ((int[]) Phone.get("lastIndex"))[state()];
        for (; step > 0; step--) {
            Phone.tap(Phone.DOWN);
        }
        for (; step < 0; step++) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.FIRE);
    }
}
