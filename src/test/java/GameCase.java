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

    /** From the main menu, starts the first level on the first difficulty. */
    protected void playFirstLevel() {
        choose("Play");
        waitState(34, 2000);
        Phone.tap(Phone.FIRE);
        waitState(35, 2000);
        Phone.tap(Phone.FIRE);
        waitState(11, 10000);
    }

    /** The nearest enemy unit to the player's, or -1. */
    protected int enemy() {
        int base = Phone.getInt("baseSlot");
        byte[] kind = (byte[]) Phone.get("slotKind");
        int[] timer = (int[]) Phone.get("slotTimer");
        int[] x = (int[]) Phone.get("anchorX");
        int[] y = (int[]) Phone.get("anchorY");
        int nearest = -1;
        long best = Long.MAX_VALUE;
        for (int slot = 20; base != -1 && slot < 38; slot++) {
            long dx = x[slot] - x[base];
            long dy = y[slot] - y[base];
            if (slot != base && kind[slot] != -1 && timer[slot] == Integer.MAX_VALUE && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = slot;
            }
        }
        return nearest;
    }

    /** Degrees the aim must turn, counter-clockwise, to point from the player's unit at a unit. */
    private int turnTo(int slot) {
        int base = Phone.getInt("baseSlot");
        int[] x = (int[]) Phone.get("anchorX");
        int[] y = (int[]) Phone.get("anchorY");
        int[] w = (int[]) Phone.get("slotWidth");
        int[] h = (int[]) Phone.get("slotHeight");
        double dx = x[slot] - w[slot] / 2 - (x[base] - w[base] / 2);
        double dy = y[slot] - h[slot] / 2 - (y[base] - h[base] / 2);
        int want = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
        return ((want - Phone.getInt("baseAngle")) % 360 + 540) % 360 - 180;
    }

    /** Plays as a player would, turning the aim with LEFT/RIGHT and holding FIRE, until done. */
    protected boolean playUntil(Phone.Condition done, long ms) throws Exception {
        int turning = 0;
        boolean firing = false;
        long end = System.currentTimeMillis() + ms;
        while (!done.ok() && System.currentTimeMillis() < end) {
            int target = Phone.getBoolean("active") ? enemy() : -1;
            int turn = target == -1 ? 0 : turnTo(target);
            int key = turn > 6 ? Phone.LEFT : turn < -6 ? Phone.RIGHT : 0;
            if (key != turning) {
                if (turning != 0) {
                    Phone.release(turning);
                }
                if (key != 0) {
                    Phone.press(key);
                }
                turning = key;
            }
            if (firing != (target != -1 && Math.abs(turn) < 12)) {
                firing = !firing;
                if (firing) {
                    Phone.press(Phone.FIRE);
                } else {
                    Phone.release(Phone.FIRE);
                }
            }
            Phone.sleep(50);
        }
        if (turning != 0) {
            Phone.release(turning);
        }
        if (firing) {
            Phone.release(Phone.FIRE);
        }
        return done.ok();
    }
}
