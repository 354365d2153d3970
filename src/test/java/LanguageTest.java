/**
 * With two languages offered, the first run opens the language choice (state 36), and picking the
 * second one turns the texts German.
 */
public class LanguageTest extends GameCase {
    public void testFirstRunChoiceIsRememberedAndChangedFromOptions() {
        props.setProperty("Multi-Language-Options", "en,de");
        Phone.start(props, rms);
        waitState(36, 5000);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(48, 20000);
        assertEquals("Sound einschalten?", text(11));

        // On the second start the choice is remembered, so the splash (53) leads straight to the
        // sound question.
        Phone.start(props, rms);
        waitState(53, 5000);
        waitState(48, 20000);
        assertEquals("de", Phone.call("getLocaleCode", new Object[0]));
        assertEquals("a last field of one letter", "e", Phone.call("nthToken", new Object[] {"d,e", new Integer(1), new Character(',')}));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(22, 3000);
        choose("Optionen");
        waitState(1, 2000);
        choose("Sprache");
        // Switching back to English from the options' language page is also kept, as the third
        // start's English sound question shows.
        waitState(62, 2000);
        assertEquals("English", Phone.call("getLayerName", new Object[] {new Integer(0)}));
        Phone.tap(Phone.SOFT_RIGHT);
        waitState(1, 5000);
        assertEquals("Sound: {0},Language,Reset progress,About", menu());

        Phone.start(props, rms);
        waitState(48, 25000);
        assertEquals("Enable sound?", text(11));
    }
}
