/**
 * Follows a first start through splash (53), loading (40), the sound question (48) and the main
 * menu (22), checking the menu labels and soft keys and that the menu's lastIndex entry follows UP
 * and DOWN.
 */
public class LaunchTest extends GameCase {
    public void testSplashLoadingAndMainMenu() {
        Phone.start(props, rms);
        waitState(53, 5000);
        Object[] splash = (Object[]) Phone.get("splashImages");
        assertTrue("three splash images", splash[0] != null && splash[1] != null && splash[2] != null);
        waitState(40, 15000);
        waitState(48, 10000);
        assertEquals("Enable sound?", text(11));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(22, 3000);
        assertEquals("Play,Story,Options,Help,About,Portal,Exit", menu());
        assertEquals("the list is as queued", Boolean.FALSE, Phone.call("hasPendingChanges", new Object[0]));
        assertEquals("Select", Phone.call("getLeftSoftKeyText", new Object[0]));
        assertEquals("Exit", Phone.call("getRightSoftKeyText", new Object[0]));

        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(2, ((int[]) Phone.get("lastIndex"))[22]);
        Phone.tap(Phone.UP);
        assertEquals(1, ((int[]) Phone.get("lastIndex"))[22]);
        // From entry 1, UP then DOWN twice lands on entry 2, Options, which FIRE opens as state 1.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        waitState(1, 2000);
        assertEquals("one language: no language item", "Sound: {0},Reset progress,About", menu());
    }
}
