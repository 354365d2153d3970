public class PagesTest extends GameCase {
    public void testHelpPageScrollsAndAboutShowsTheVersion() throws Exception {
        props.setProperty("MIDlet-Version", "2.5.1");
        startToMenu(false);
        choose("Help");
        waitState(33, 2000);
        Phone.tap(Phone.FIRE);
        waitState(37, 2000);
        assertTrue(boxText().indexOf("Controls") >= 0);
        assertTrue("more below", Phone.getBoolean("AudioPlayer.enabled"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(2, Phone.getInt("AudioPlayer.scrollPos"));
        Phone.tap(Phone.UP);
        assertEquals(1, Phone.getInt("AudioPlayer.scrollPos"));
        Phone.tap(Phone.SOFT_LEFT);
        waitState(33, 2000);
        Phone.tap(Phone.SOFT_LEFT);
        waitState(22, 2000);

        choose("About");
        waitState(24, 2000);
        assertTrue(boxText(), boxText().indexOf("Version 2.5.1") >= 0);
    }

    public void testStoryPagesFollowOneAnother() throws Exception {
        startToMenu(false);
        choose("Story");
        for (int page = 187; page <= 190; page++) {
            waitState(page % 2 == 1 ? 19 : 21, 2000);
            assertEquals(text(page), boxText());
            while (Phone.getBoolean("AudioPlayer.enabled")) {
                Phone.tap(Phone.SOFT_RIGHT);
            }
            Phone.tap(Phone.SOFT_RIGHT);
        }
        waitState(22, 2000);
    }
}
