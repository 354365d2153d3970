public class PlayTest extends GameCase {
    private int enemies() {
        byte[] kind = (byte[]) Phone.get("bufA");
        int count = 0;
        for (int slot = 20; slot < 38; slot++) {
            if (kind[slot] != -1 && slot != Phone.getInt("baseSlot")) {
                count++;
            }
        }
        return count;
    }

    public void testNewGameLoadsTheFirstLevel() {
        startToMenu(false);
        playFirstLevel();
        assertEquals(0, Phone.getInt("animTick"));
        assertEquals(17, Phone.getInt("gridWidth"));
        assertTrue("the unit beams in", Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("baseSlot") != -1 && Phone.getBoolean("active"); }
        }, 5000));
        assertTrue("enemies come", Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return enemies() > 0; }
        }, 8000));
    }

    public void testFireKillsForScoreAndAHitCostsALife() throws Exception {
        startToMenu(false);
        playFirstLevel();
        assertEquals(3, Phone.getInt("rowSpan"));
        assertTrue("a kill scores", playUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("bestScore3") > 0; }
        }, 20000));
        assertTrue("a hit costs a life", Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("rowSpan") == 2; }
        }, 40000));
    }
}
