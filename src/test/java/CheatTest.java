/**
 * Checks that the cheat codes act only when the Enable-Cheats property is TRUE: with it, *787# and
 * *368# each toggle a readout on and off, *1111# ends the level unwon and *3580# opens every
 * level; without it only the *368# digit preview still works.
 */
public class CheatTest extends GameCase {
    public void testCodesActOnlyWithTheProperty() {
        props.setProperty("Enable-Cheats", "TRUE");
        startToMenu(false);
        playFirstLevel();
        Phone.type("*787#");
        String summary = (String) Phone.get("resultSummary");
        assertTrue("the loading label fits, the 9 px soft-key row does not: " + summary,
                summary.indexOf("9:1") >= 0 && !summary.startsWith("1:") && summary.indexOf(" 1:") < 0);
        Phone.type("*787#");
        assertNull(Phone.get("resultSummary"));
        Phone.type("*368#");
        assertEquals("0123456789", Phone.get("hintText"));
        Phone.type("*368#");
        assertNull(Phone.get("hintText"));
        Phone.type("*1111#");
        waitState(25, 15000);
        assertFalse("the level ended failed", Phone.getBoolean("levelWon"));
        Phone.type("*3580#");
        assertTrue("all levels open", ((boolean[]) Phone.get("cleared"))[11]);

        // Without the property the same codes change nothing: after two seconds the level still
        // runs in state 11, neither won nor failed, and level 11 stays closed.
        props.remove("Enable-Cheats");
        startToMenu(false);
        playFirstLevel();
        Phone.type("*368#");
        assertEquals("the glyph preview needs no property", "0123456789", Phone.get("hintText"));
        Phone.type("*368#*787#*1111#");
        Phone.sleep(2000);
        assertNull(Phone.get("resultSummary"));
        assertEquals(11, state());
        assertFalse(Phone.getBoolean("levelFailed"));
        Phone.type("*3580#");
        assertFalse(((boolean[]) Phone.get("cleared"))[11]);
    }
}
