package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options, language: choosing Deutsch stores language 2 and reloads the texts,
 *  so the text ids decode to the German strings. */
public class OptionsLanguageTest
{
    @Test
    public void germanReloadsTheTexts() throws Exception
    {
        toMainMenu();
        // The text ids stay fixed; only their strings change with the language.
        assertEquals("Play", BitmapFont.getText(16));

        // Options (third item), "Language" (third item) -> the language menu
        select(2, () -> GameMenu.currentState == 13);
        press(DOWN, () -> GameMenu.cursor == 1);
        press(DOWN, () -> GameMenu.cursor == 2);
        assertEquals(154, GameCanvas.gameMenu.optionsItems[GameMenu.cursor]);
        press(FIRE, () -> GameMenu.currentState == 35);

        // Deutsch (second item) -> back to the options
        press(DOWN, () -> GameMenu.cursor == 1);
        assertEquals(156, GameCanvas.gameMenu.languageItems[GameMenu.cursor]);
        press(FIRE, () -> GameMenu.currentState == 13);
        assertEquals(2, GameStore.getLanguage());
        // The choice is kept as the first byte of the "language" record.
        assertEquals(2, record("language")[0]);
        assertEquals("Spielen", BitmapFont.getText(16));
        assertEquals("Optionen", BitmapFont.getText(19));
        // A long, multi-line text shows the whole table was reloaded, not just the menu labels.
        assertEquals("Clownfisch\nEr lebt sicher zwischen den giftigen Anemonen.", BitmapFont.getText(117));
    }
}
