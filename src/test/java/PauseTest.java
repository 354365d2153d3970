/**
 * Reads the level clock through playerTime to check that both the in-game menu and a phone pause
 * freeze the level. After pauseApp, only the right soft key brings the level back.
 */
public class PauseTest extends GameCase {
    private int levelTime() {
        return ((Integer) Phone.call("playerTime", new Object[0])).intValue();
    }

    public void testInGameMenuAndPhonePauseKeepTheLevelWhereItWas() {
        startToMenu(false);
        playFirstLevel();
        Phone.sleep(1000);
        Phone.tap(Phone.SOFT_LEFT);
        waitState(9, 2000);
        assertEquals("Continue,Restart level,Sound: {0},Help,Main menu,Exit game", menu());
        int time = levelTime();
        Phone.sleep(1500);
        choose("Continue");
        waitState(11, 2000);
        // 1500 ms passed in the menu, so a gain under 500 ms shows that the clock stood still.
        assertTrue("the level's time stood still", levelTime() - time < 500);

        Phone.pause();
        assertEquals(2, Phone.getInt("gameState"));
        time = levelTime();
        Phone.sleep(1500);
        Phone.tap(Phone.FIRE);
        assertEquals("only the right soft key resumes", 2, Phone.getInt("gameState"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.getInt("gameState"));
        assertEquals(11, state());
        assertTrue(levelTime() - time < 500);
        Phone.sleep(1000);
        // Another 1000 ms after resuming must move the clock past the 500 ms mark, which shows
        // that it restarted.
        assertTrue("and runs again", levelTime() - time > 500);

        Phone.tap(Phone.SOFT_LEFT);
        waitState(9, 2000);
        choose("Main menu");
        waitState(22, 5000);
    }
}
