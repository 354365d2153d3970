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

    public void testBonusPagesReadInTheirPanel() throws Exception {
        startToMenu(false);
        playFirstLevel();
        Runnable bonus = new Runnable() {
            public void run() { Phone.call("startBonusPhase", new Object[0]); } // as the wall falls
        };
        Phone.onEventThread(bonus);
        for (int page = 158; page <= 160; page++) {
            waitState(page == 159 ? 16 : 14, 5000);
            assertEquals(text(page), boxText());
            assertFalse("the whole page shows", Phone.getBoolean("AudioPlayer.enabled"));
            Object box = Phone.get("AudioPlayer.current");
            long bounds = box.getClass().getField("bounds").getLong(box);
            int x = (int) (bounds >> 48) + box.getClass().getField("offsetX").getInt(box);
            int y = (int) (bounds >> 32 & 0xFFFF) + box.getClass().getField("offsetY").getInt(box);
            int w = (int) (bounds >> 16 & 0xFFFF), h = (int) (bounds & 0xFFFF);
            // the panel of drawScreen(true, false): 571242184742L, 0,133 176x38
            assertTrue("box " + x + "," + y + " " + w + "x" + h + " in the panel",
                    x >= 0 && y >= 133 && x + w <= 176 && y + h <= 171);
            Phone.tap(Phone.SOFT_RIGHT);
        }
        waitState(11, 2000);
        Phone.onEventThread(bonus);
        waitState(14, 5000);
        Phone.tap(Phone.SOFT_LEFT);
        waitState(11, 2000);
    }
}
