// Phone: test helper that runs the game MIDlet inside MicroEmulator 2.0.4 in this JVM, headless (set up as
// org.microemu.app.Headless does), each start() in a fresh MIDletClassLoader so the game's statics start anew,
// with file RMS in a folder the test picks. Keys go through the device's input method and reach the Canvas on
// the emulator's "event-thread", as from the real window. All static: one phone per JVM.
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.*;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.log.*;

public class Phone {
    /** Key codes of MicroEmulator's default device; getGameAction: UP=1 DOWN=6 LEFT=2 RIGHT=5 FIRE=8. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = '*', POUND = '#';
    /** The MIDlet's classes and resources: a folder or a jar (system property phone.classpath). */
    public static String classPath = System.getProperty("phone.classpath", "target/classes");
    /** How long tap() holds a key down; the longest any wait inside Phone may take. */
    public static long holdMs = 100, timeoutMs = 10000;
    /** URLs passed to platformRequest; errors: emulator error logs and exceptions that ended a thread. */
    public static final Vector urls = new Vector(), errors = new Vector();

    public interface Condition { boolean ok() throws Exception; }
    static EmulatorContext context; // one per JVM, like the device it makes; a new Common per start()
    static Common common;
    static MIDlet midlet;
    static volatile int frames;
    static volatile boolean destroyed;
    static List threadsBefore = new ArrayList();

    /** Starts the MIDlet named in props' MIDlet-1 (default AppTHQdahc); props are its JAD/manifest attributes. */
    public static void start(final Properties props, final File rmsDir) {
        stop();
        init();
        urls.clear(); errors.clear(); destroyed = false; frames = 0;
        threadsBefore = new ArrayList(Thread.getAllStackTraces().keySet());
        String cls = props.getProperty("MIDlet-1", ",,AppTHQdahc");
        cls = cls.substring(cls.lastIndexOf(',') + 1).trim();
        common = new Common(context) {
            { for (Enumeration e = props.propertyNames(); e.hasMoreElements();) { // what getAppProperty answers
                String k = (String) e.nextElement();
                jad.getMainAttributes().putValue(k, props.getProperty(k));
            } }
            public void notifyDestroyed(MIDletContext c) { destroyed = true; super.notifyDestroyed(c); }
        };
        common.setRecordStoreManager(new FileRecordStoreManager() { // instead of ~/.microemulator/suite-NAME
            protected File getSuiteFolder() { return rmsDir; }
        });
        List args = new ArrayList(Arrays.asList(new String[] {"--appclasspath", classPath, cls}));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true); // loads cls in a new MIDletClassLoader, runs startApp() on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet instanceof Launcher || !errors.isEmpty()) {
            throw new IllegalStateException("MIDlet " + cls + " did not start: " + errors);
        }
        sync();
    }

    /** Destroys the running MIDlet with destroyApp(true), as the emulator does, and waits for its threads. */
    public static void stop() {
        if (common == null) return;
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        try { if (c != null) c.getMIDletAccess().destroyApp(true); } catch (Exception e) { errors.add(e); }
        long end = System.currentTimeMillis() + Math.min(timeoutMs, 3000);
        Thread[] all = (Thread[]) Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
        for (int i = 0; i < all.length; i++) {
            if (!(all[i] instanceof MIDletThread) || threadsBefore.contains(all[i])) continue;
            try {
                all[i].join(200);
                all[i].interrupt(); // wakes a thread stuck in serviceRepaints() on the closed display
                all[i].join(Math.max(end - System.currentTimeMillis(), 1));
            } catch (InterruptedException e) { }
            if (all[i].isAlive()) System.err.println("Phone.stop: MIDlet thread " + all[i].getName() + " still runs");
        }
        MIDletBridge.clear(); // as the emulator does before it opens another MIDlet
        common = null; midlet = null;
    }

    static void init() {
        if (context != null) return;
        System.setProperty("java.awt.headless", "true");
        MIDletThread.graceTerminationPeriod = 1000; // then the emulator interrupts MIDlet threads still running
        Logger.addAppender(new LoggerAppender() { public void append(LoggingEvent e) {
            Throwable t = e.getThrowable();
            if (e.getLevel() == LoggingEvent.ERROR || t != null && "MIDletThread throws".equals(e.getMessage())) {
                errors.add(t == null ? (Object) e.getMessage() : t);
            }
        } });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) { // e.g. keyPressed threw: the event thread ends
                errors.add(e);
                System.err.print("Exception in thread " + t.getName() + ": "); e.printStackTrace();
            } });
        final NoUiDisplayComponent screen = new NoUiDisplayComponent(); // paints into an offscreen image
        screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) { frames++; } });
        context = new EmulatorContext() {
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n);
            }
            public boolean platformRequest(String url) { urls.add(url); return false; } // false, as the emulator
        };
    }

    static RuntimeException wrap(Throwable e) {
        if (e instanceof InvocationTargetException) e = e.getCause();
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    /** The MIDlet class (name null) or another game class, e.g. "Events", as loaded for the running MIDlet. */
    public static Class cls(String name) {
        try {
            return name == null ? midlet.getClass() : Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (Exception e) { throw wrap(e); }
    }
    static Field field(String name) throws Exception {
        int dot = name.lastIndexOf('.');
        Field f = cls(dot < 0 ? null : name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** A static field of the MIDlet class ("score") or of another game class ("Events.queue"). */
    public static Object get(String name) {
        try { return field(name).get(null); } catch (Exception e) { throw wrap(e); }
    }
    public static int getInt(String name) { // of a byte, short, int, long or char field
        Object v = get(name);
        return v instanceof Character ? ((Character) v).charValue() : ((Number) v).intValue();
    }
    public static boolean getBoolean(String name) { return ((Boolean) get(name)).booleanValue(); }
    public static void set(String name, Object value) {
        try { field(name).set(null, value); } catch (Exception e) { throw wrap(e); }
    }

    /** Calls a static method ("name" or "Class.name") that has args.length parameters, on this thread. */
    public static Object call(String name, Object[] args) {
        int dot = name.lastIndexOf('.');
        Method[] ms = cls(dot < 0 ? null : name.substring(0, dot)).getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (!ms[i].getName().equals(name.substring(dot + 1)) || ms[i].getParameterCount() != args.length) continue;
            ms[i].setAccessible(true);
            try { return ms[i].invoke(null, args); } catch (Exception e) { throw wrap(e); }
        }
        throw new IllegalArgumentException("no static method " + name + " with " + args.length + " parameters");
    }
    static DisplayAccess access() { // of the current MIDlet: the game, or the launcher after notifyDestroyed
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }
    static J2SEButton button(int key) {
        for (Iterator it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
            J2SEButton b = (J2SEButton) it.next();
            if (b.getKeyCode() == key) return b;
        }
        return null;
    }
    static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    /** Presses a key as the emulator window does; returns once keyPressed has run (keyRepeated if already down). */
    public static void press(int key) {
        J2SEButton b = button(key);
        if (b != null) input().buttonPressed(b, (char) 0);
        else if (access() != null) access().keyPressed(key);
        sync();
    }

    /** Releases a key; the device delays releases by 50 ms, so this waits until keyReleased has run. */
    public static void release(int key) {
        J2SEButton b = button(key);
        if (b == null && access() != null) access().keyReleased(key);
        if (b != null) input().buttonReleased(b, (char) 0);
        if (b != null && DeviceFactory.getDevice().hasRepeatEvents()) {
            try { // the delayed release runs on this timer: wait for a later task on it
                Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                f.setAccessible(true);
                final CountDownLatch done = new CountDownLatch(1);
                ((Timer) f.get(input())).schedule(new TimerTask() { public void run() { done.countDown(); } }, 60);
                await(done, null);
            } catch (Exception e) { throw wrap(e); }
        }
        sync();
    }

    /** Holds a key down for ms milliseconds and until a frame has been painted (1 s at most), then releases it. */
    public static void hold(int key, long ms) {
        press(key);
        final int f = frames + 1; // paints run on the event thread, so this one starts after keyPressed
        sleep(ms);
        waitUntil(new Condition() { public boolean ok() { return frames >= f; } }, 1000);
        release(key);
    }
    public static void tap(int key) { hold(key, holdMs); }

    public static void type(String keys) { for (int i = 0; i < keys.length(); i++) tap(keys.charAt(i)); } // "12*#"

    /** Waits for l; fails at once if an error is reported meanwhile (an exception ends the event thread). */
    static void await(CountDownLatch l, DisplayAccess da) {
        int n = errors.size();
        try {
            for (long end = System.currentTimeMillis() + timeoutMs; !l.await(20, TimeUnit.MILLISECONDS);) {
                if (da != null && access() != da) return; // the MIDlet ended, and its event thread with it
                if (errors.size() > n || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("emulator stuck, errors: " + errors);
                }
            }
        } catch (InterruptedException e) { throw wrap(e); }
    }

    /** Runs r on the event thread after all key and paint events queued so far, and waits for it. */
    public static void onEventThread(final Runnable r) {
        DisplayAccess da = access();
        if (da == null) return;
        final CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(new Runnable() {
            public void run() { try { r.run(); } finally { done.countDown(); } }
        });
        await(done, da);
    }
    public static void sync() { onEventThread(new Runnable() { public void run() { } }); }

    /** A copy of the whole display, 176x220 (a Canvas not in full-screen mode is at y=22); null before any paint. */
    public static BufferedImage screen() {
        final BufferedImage[] out = new BufferedImage[1];
        onEventThread(new Runnable() {
            public void run() {
                J2SEMutableImage img = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
                if (img == null) return;
                out[0] = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                out[0].getGraphics().drawImage(img.getImage(), 0, 0, null);
            }
        });
        return out[0];
    }

    public static int rgb(int x, int y) { return screen().getRGB(x, y) & 0xFFFFFF; } // 0xRRGGBB at (x, y) of screen()

    public static int frames() { return frames; } // paints since start(); repaint requests pending together merge

    public static void repaint() { if (access() != null) access().repaint(); sync(); } // as after setCurrent()
    public static Displayable current() { return access() == null ? null : access().getCurrent(); }

    /** pauseApp(), then startApp() again: what the emulator window does when minimised and restored. */
    public static void pause() { MIDletBridge.getMIDletAccess(midlet).pauseApp(); sync(); }
    public static void resume() {
        try { MIDletBridge.getMIDletAccess(midlet).startApp(); sync(); } catch (Exception e) { throw wrap(e); }
    }

    public static boolean destroyed() { return destroyed; } // notifyDestroyed() called; the launcher list shows
    public static String lastUrl() { return urls.isEmpty() ? null : (String) urls.lastElement(); }

    /** Polls c every 10 ms until it holds (true) or ms pass (false). */
    public static boolean waitUntil(Condition c, long ms) {
        try {
            for (long end = System.currentTimeMillis() + ms; !c.ok(); Thread.sleep(10)) {
                if (System.currentTimeMillis() > end) return false;
            }
            return true;
        } catch (Exception e) { throw wrap(e); }
    }

    /** Waits until String.valueOf(get(name)) equals String.valueOf(value). */
    public static boolean waitField(final String name, final Object value, long ms) {
        return waitUntil(new Condition() {
            public boolean ok() { return String.valueOf(get(name)).equals(String.valueOf(value)); }
        }, ms);
    }

    /** Waits until n more frames have been painted. */
    public static boolean waitFrames(int n, long ms) {
        final int target = frames + n;
        return waitUntil(new Condition() { public boolean ok() { return frames >= target; } }, ms);
    }
    public static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw wrap(e); } }
}
