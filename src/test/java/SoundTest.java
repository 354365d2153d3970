/*
 * Reads the Player held in pendingObject to check the menu music. FIRE on the options screen turns
 * the music off, and sound mode 0 survives a restart with the same rms folder. pauseApp stops the
 * music until the right soft key resumes it.
 */
import javax.microedition.media.Player;

public class SoundTest extends GameCase {
    private boolean playing() {
        Player player = (Player) Phone.get("pendingObject");
        // Only a non-null Player in the STARTED state counts as playing.
        return player != null && player.getState() == Player.STARTED;
    }

    public void testMusicFollowsTheSettingAndItIsKept() {
        startToMenu(true);
        assertTrue("menu music", playing());
        choose("Options");
        waitState(1, 2000);
        Phone.tap(Phone.FIRE);
        assertFalse(playing());
        assertEquals(0, ((Integer) Phone.call("currentSoundMode", new Object[0])).intValue());
        Phone.tap(Phone.SOFT_LEFT);
        waitState(22, 5000);
        assertFalse(playing());

        Phone.start(props, rms);
        waitState(48, 20000);
        assertEquals("restored off", 0, ((Integer) Phone.call("currentSoundMode", new Object[0])).intValue());
        Phone.tap(Phone.SOFT_LEFT);
        waitState(22, 3000);
        assertFalse(playing());
    }

    public void testPauseStopsTheMusicAndResumeBringsItBack() {
        startToMenu(true);
        assertTrue(playing());
        Phone.pause();
        assertFalse(playing());
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return playing(); }
        }, 2000));
    }
}
