/**
 * Ends the first level three ways: won by automatic play, failed by failLevel while every
 * projectile slot is taken, and lost by playing nothing. State 25 marks each end; the right soft
 * key then leads through the results page (59) to the win page (50) or the retry page (51), whose
 * first entry starts the next level or the same one again.
 */
public class LevelEndTest extends GameCase {
    private Phone.Condition atState(final int state) {
        return new Phone.Condition() {
            public boolean ok() { return state() == state; }
        };
    }

    public void testAWonLevelKeepsItsBestAndOpensTheNext() throws Exception {
        startToMenu(false);
        playFirstLevel();
        // playUntil turns the aim toward the nearest enemy and fires, for up to 90 s, until state
        // 25 comes.
        assertTrue("the level is won", playUntil(atState(25), 90000));
        assertTrue(Phone.getBoolean("levelWon"));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(59, 2000);
        int best = ((int[]) Phone.get("bestScores"))[0];
        assertTrue(best > 0);
        assertEquals(best, Phone.getInt("levelScore"));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(50, 2000);
        assertTrue(((boolean[]) Phone.get("cleared"))[1]);
        assertEquals("Next level,Menu", menu());
        Phone.tap(Phone.FIRE);
        waitState(11, 10000);
        assertEquals(1, Phone.getInt("selectedLevel"));
    }

    /**
     * Fills the projectile slots up to 15 with short-lived flashes and then fails the level,
     * checking that the level still reaches its end page.
     */
    public void testALevelEndsWithEveryProjectileSlotTaken() {
        startToMenu(false);
        playFirstLevel();
        assertTrue(Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("baseSlot") != -1 && Phone.getInt("messageSlot") == -1; }
        }, 15000)); // the level's first message is gone
        Phone.onEventThread(new Runnable() {
            public void run() {
                int base = Phone.getInt("baseSlot");
                Object[] flash = {new Integer(60), new Integer(2 << 12), new Integer(((int[]) Phone.get("anchorX"))[base]),
                        new Integer(((int[]) Phone.get("anchorY"))[base]), new Integer(-1), new Integer(-1),
                        new Integer(base - 20), new Integer(-1), new Integer(0)};
                while (Phone.getInt("activeProjectiles") < 15) { // muzzle flashes, gone in 150 ms
                    ((int[]) Phone.get("slotTimer"))[((Integer) Phone.call("spawnProjectile", flash)).intValue()] = 150;
                }
                Phone.call("failLevel", new Object[0]); // as when the last life is gone
            }
        });
        waitState(25, 10000);
        assertFalse(Phone.getBoolean("levelWon"));
    }

    public void testALostLevelOffersARetry() throws Exception {
        startToMenu(false);
        playFirstLevel();
        // With no input at all, the enemies win within 120 s.
        assertTrue("the level is lost", Phone.waitUntil(atState(25), 120000));
        assertFalse(Phone.getBoolean("levelWon"));
        Phone.tap(Phone.SOFT_RIGHT);
        // Only a new best score puts the results page before the retry page; otherwise the right
        // soft key goes straight to 51.
        if (Phone.getBoolean("newBestScore")) { // enemies that ran into the unit scored: results first
            waitState(59, 2000);
            Phone.tap(Phone.SOFT_RIGHT);
        }
        waitState(51, 2000);
        assertEquals("Retry,Menu", menu());
        assertFalse(((boolean[]) Phone.get("cleared"))[1]);
        Phone.tap(Phone.FIRE);
        // Retry starts level 0 again with the lives back at 3.
        waitState(11, 10000);
        assertEquals(0, Phone.getInt("selectedLevel"));
        assertEquals(3, Phone.getInt("livesLeft"));
    }
}
