package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Options from the main menu: the sound toggle, the three-way aim speed option and the
 *  language list; leaving the options saves them, and a load at the next start gets them back. */
public class OptionsTest extends OnlineTest
{
    @Test
    public void optionsChangeAndSurviveARestart() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.IncaQ"});
        assertTrue(waitFor(() -> onScreen(13), 20000));
        press(LEFT_SOFT, () -> onScreen(11));   // English
        press(RIGHT_SOFT, () -> onScreen(0));   // no sound
        select(2, 1);                           // options: language, sound, aim speed, reset progress
        assertEquals(4, Engine.menu.itemCount);
        String englishAim = Engine.getText(70);

        press(DOWN, () -> Engine.menu.selected == 1);
        press(FIRE, () -> Engine.soundOn);      // sound on
        press(DOWN, () -> Engine.menu.selected == 2);
        press(FIRE, () -> Engine.optionLevel == 1); // aim speed: slow -> normal -> fast -> slow -> normal
        press(FIRE, () -> Engine.optionLevel == 2);
        press(FIRE, () -> Engine.optionLevel == 0);
        press(FIRE, () -> Engine.optionLevel == 1);

        // language: French, back in the options with French texts
        press(UP, () -> Engine.menu.selected == 1);
        press(UP, () -> Engine.menu.selected == 0);
        press(FIRE, () -> onScreen(13));
        select(3, 1);
        assertEquals("FR", Engine.language);
        assertFalse(englishAim.equals(Engine.getText(70)));
        assertTrue(Engine.soundOn);
        assertEquals(1, Engine.optionLevel);
        press(RIGHT_SOFT, () -> onScreen(0));   // back saves

        // what the next start loads from the record store
        Engine.language = "EN";
        Engine.optionLevel = 0;
        Engine.soundOn = false;
        Method load = Engine.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals("FR", Engine.language);
        assertEquals(1, Engine.optionLevel);
        assertTrue(Engine.soundOn);
    }
}
