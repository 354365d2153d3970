/**
 * Clears the first level, restarts, and checks through the cleared, bestScores and perfectLevels
 * arrays that progress was kept. It also checks that level selection opens on the highest open
 * level and skips closed ones, and that only confirming Reset progress clears the progress, also
 * across a restart.
 */
public class ProgressTest extends GameCase {
    private boolean open(int level) {
        return ((boolean[]) Phone.get("cleared"))[level];
    }

    public void testProgressSurvivesARestartAndTheResetClearsIt() throws Exception {
        startToMenu(false);
        playFirstLevel();
        assertTrue(playUntil(new Phone.Condition() {
            public boolean ok() { return state() == 25; }
        }, 90000));

        startToMenu(false);
        assertTrue("level 2 open after a restart", open(1));
        assertTrue(((int[]) Phone.get("bestScores"))[0] > 0);
        assertTrue("perfect mark", ((boolean[]) Phone.get("perfectLevels"))[0]);
        choose("Play");
        waitState(34, 2000);
        Phone.tap(Phone.FIRE);
        waitState(35, 2000);
        assertEquals("the highest open level first", 1, Phone.getInt("selectedLevel"));
        Phone.tap(Phone.LEFT);
        assertEquals(0, Phone.getInt("selectedLevel"));
        // progressText shows level 0's best score followed by " *", which matches the perfect mark
        // checked above.
        assertTrue(((String) Phone.call("progressText", new Object[0])).indexOf(((int[]) Phone.get("bestScores"))[0] + " *") > 0);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, Phone.getInt("selectedLevel"));
        Phone.tap(Phone.RIGHT);
        // From level 1 the next level, index 2, is not cleared, so RIGHT wraps to level 0.
        assertEquals("level 3 is closed: back to the first", 0, Phone.getInt("selectedLevel"));
        Phone.tap(Phone.SOFT_LEFT);
        waitState(34, 2000);
        Phone.tap(Phone.SOFT_LEFT);
        waitState(22, 2000);
        choose("Options");
        waitState(1, 2000);
        choose("Reset progress");
        waitState(8, 2000);
        // In the reset prompt, state 8, the left soft key declines and the right soft key
        // confirms.
        Phone.tap(Phone.SOFT_LEFT);
        waitState(1, 2000);
        assertTrue("no keeps it", open(1));
        choose("Reset progress");
        waitState(8, 2000);
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(1, 5000);
        assertFalse(open(1));

        startToMenu(false);
        assertFalse("still closed after a restart", open(1));
        assertTrue(open(0));
        assertEquals(0, ((int[]) Phone.get("bestScores"))[0]);
    }
}
