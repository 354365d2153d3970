public class LevelEndTest extends GameCase {
    private Phone.Condition atState(final int state) {
        return new Phone.Condition() {
            public boolean ok() { return state() == state; }
        };
    }

    public void testAWonLevelKeepsItsBestAndOpensTheNext() throws Exception {
        startToMenu(false);
        playFirstLevel();
        assertTrue("the level is won", playUntil(atState(25), 90000));
        assertTrue(Phone.getBoolean("canUndo"));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(59, 2000);
        int best = ((int[]) Phone.get("bestScores"))[0];
        assertTrue(best > 0);
        assertEquals(best, Phone.getInt("bestScore3"));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(50, 2000);
        assertTrue(((boolean[]) Phone.get("cleared"))[1]);
        assertEquals("Next level,Menu", menu());
        Phone.tap(Phone.FIRE);
        waitState(11, 10000);
        assertEquals(1, Phone.getInt("animTick"));
    }

    public void testALostLevelOffersARetry() throws Exception {
        startToMenu(false);
        playFirstLevel();
        assertTrue("the level is lost", Phone.waitUntil(atState(25), 120000));
        assertFalse(Phone.getBoolean("canUndo"));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(51, 2000);
        assertEquals("Retry,Menu", menu());
        assertFalse(((boolean[]) Phone.get("cleared"))[1]);
        Phone.tap(Phone.FIRE);
        waitState(11, 10000);
        assertEquals(0, Phone.getInt("animTick"));
        assertEquals(3, Phone.getInt("rowSpan"));
    }
}
