package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Options, delete profile: the current profile's name record store is deleted,
 *  its saved game cleared, and its slot is empty in the profile list again. */
public class OptionsDeleteProfileTest
{
    @Test
    public void deleteProfileClearsItsRecordStores() throws Exception
    {
        toMainMenu();
        newProfile(false);
        quitToMainMenu();
        assertNotNull(record("name0"));
        // Byte 2 of the game record is 1 while a game is saved.
        assertEquals(1, record("game0")[2]);

        // Options, "Delete profile" (second item): asks about the current profile
        select(2, () -> GameMenu.currentState == 13);
        press(DOWN, () -> GameMenu.cursor == 1);
        assertEquals(27, GameCanvas.gameMenu.optionsItems[GameMenu.cursor]);
        press(FIRE, () -> GameMenu.currentState == 27);
        assertEquals(0, GameMenu.cursor);
        press(FIRE, () -> GameMenu.currentState == 13);

        assertNull(record("name0"));
        // The name in memory is cleared as well: its first byte is 0.
        assertEquals(0, GameStore.names[0][0]);
        byte[] game = record("game0");
        assertEquals(0, game[2]);   // no saved game
        assertEquals(5, game[1]);   // a new game's lives

        // the first slot of the profile list is empty: picking it asks for a new name
        press(SOFT_RIGHT, () -> GameMenu.currentState == 1);
        assertEquals(0, GameMenu.cursor);
        pickProfile(0);
        // State 20 is name entry, the same as for a new profile.
        assertEquals(20, GameMenu.currentState);
    }
}
