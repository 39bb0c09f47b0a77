package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Profiles: a new profile's name typed with the multi-tap keys is kept in its record
 *  store, and the named profile is picked again from the profile list. */
public class ProfileTest
{
    private static void type(int key, String expected) throws Exception
    {
        press(key, () -> get(GameMenu.class, "inputBuffer").toString().equals(expected));
    }

    @Test
    public void newProfileNameIsTypedStoredAndSelected() throws Exception
    {
        toMainMenu();
        press(FIRE, () -> GameMenu.currentState == 31);
        press(FIRE, () -> GameMenu.currentState == 17);
        for (int i = 0; i < 3; i++)
        {
            assertEquals(0, GameStore.names[i][0]);
        }

        // the second slot is empty: the name entry
        press(DOWN, () -> GameMenu.cursor == 1);
        press(FIRE, () -> GameMenu.currentState == 20);
        assertEquals(1, GameStore.currentSlot);

        // 9 four times cycles W X Y Z; another key starts the next letter; clear deletes
        // the letter, and the same key then starts a new one
        type(Canvas.KEY_NUM9, "W");
        type(Canvas.KEY_NUM9, "X");
        type(Canvas.KEY_NUM9, "Y");
        type(Canvas.KEY_NUM9, "Z");
        type(Canvas.KEY_NUM6, "ZM");
        type(Canvas.KEY_NUM6, "ZN");
        type(Canvas.KEY_NUM6, "ZO");
        type(Canvas.KEY_NUM3, "ZOD");
        type(CLEAR, "ZO");
        type(Canvas.KEY_NUM3, "ZOD");
        type(Canvas.KEY_NUM3, "ZOE");

        // down to OK: the name is stored and level 1 starts
        press(DOWN, () -> GameMenu.cursor == 1);
        press(FIRE, () -> GameCanvas.state == 1);
        assertEquals("ZOE", BitmapFont.bytesToString(record("name1")));
        assertNull(record("name0"));
        assertEquals(0, game().levelIndex);

        // back in the menus the profile list shows the stored name, and picking it
        // selects the profile and offers its saved game
        closeTip();
        quitToMainMenu();
        pickProfile(1);
        assertEquals(25, GameMenu.currentState);
        assertEquals(1, GameStore.currentSlot);
        assertEquals("ZOE", BitmapFont.bytesToString(GameStore.currentName()));
        assertEquals(0, GameStore.names[0][0]);
        assertTrue(GameStore.hasSavedGame());
    }
}
