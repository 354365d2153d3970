/**
 * Checks that the link attributes set in props add "More games" and "Portal" to the main menu, and
 * that the right soft key on either screen passes its configured URL to platformRequest. Phone
 * records each URL in order, so lastUrl() returns the newest one.
 */
public class LinkTest extends GameCase {
    public void testMoreGamesAndPortalHandTheirUrlsToThePhone() {
        props.setProperty("GameLinkEnabled", "TRUE");
        props.setProperty("GameUrl-en", "http://example.com/games");
        props.setProperty("GameLinkName-en", "Top Games");
        props.setProperty("VF-Live-URL", "http://example.com/live");
        startToMenu(false);
        assertEquals("Play,Story,Options,More games,Help,About,Portal,Exit", menu());
        assertEquals("Top Games", Phone.get("gameLinkName"));
        choose("More games");
        waitState(55, 2000);
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(22, 2000);
        assertEquals("http://example.com/games", Phone.lastUrl());
        choose("Portal");
        waitState(28, 2000);
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(22, 2000);
        assertEquals("http://example.com/live", Phone.lastUrl());
    }
}
