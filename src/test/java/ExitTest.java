/**
 * Checks that leaving asks first: the question (state 52) returns to the menu on the left soft key
 * and destroys the MIDlet on the right.
 */
public class ExitTest extends GameCase {
    public void testExitAsksFirst() {
        startToMenu(false);
        Phone.tap(Phone.SOFT_LEFT);
        waitState(52, 2000);
        Phone.tap(Phone.SOFT_LEFT);
        waitState(22, 2000);
        assertFalse(Phone.destroyed());
        choose("Exit");
        waitState(52, 2000);
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return Phone.destroyed(); }
        }, 3000));
    }
}
