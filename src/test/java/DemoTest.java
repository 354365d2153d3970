/**
 * Plays the one level of demo mode: the menu has no Story entry, the level runs in effective mode
 * 3, and a win goes to state 56 showing text 66 instead of the results page.
 */
public class DemoTest extends GameCase {
    public void testTheDemoPlaysItsLevelAndKeepsNothing() throws Exception {
        props.setProperty("Demo-Mode", "TRUE");
        startToMenu(false);
        assertEquals("no story in the demo", "Play,Options,Help,About,Portal,Exit", menu());
        choose("Play");
        waitState(43, 2000);
        waitState(11, 10000);
        assertEquals(3, ((Integer) Phone.call("getEffectiveMode", new Object[0])).intValue());
        assertTrue(playUntil(new Phone.Condition() {
            public boolean ok() { return state() == 25 || state() == 56; }
        }, 90000));
        assertTrue("won", Phone.getBoolean("levelWon"));
        assertEquals("no results page, whose score the demo does not work out", 56, state());
        Phone.sleep(500);
        assertEquals(text(66), boxText());
        Phone.tap(Phone.SOFT_LEFT);
        waitState(22, 5000);

        // A fresh start reads the record store back, so these checks show that the demo win saved
        // no cleared level, best score or perfect mark.
        startToMenu(false);
        assertFalse(((boolean[]) Phone.get("cleared"))[4]);
        assertEquals(0, ((int[]) Phone.get("bestScores"))[3]);
        assertFalse(((boolean[]) Phone.get("perfectLevels"))[3]);
    }
}
