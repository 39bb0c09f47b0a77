package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** High scores: starting a new game instead of continuing puts the profile's
 *  score into the "highscores" record store, in order among the top ten,
 *  and the high-score screen lists it. */
public class HighScoreTest
{
    @Test
    public void newGameEntersTheScoreInOrderAndTheListShowsIt() throws Exception
    {
        toMainMenu();
        newProfile(false);
        // the profile's game has 5500 points when it is saved from the pause menu
        LevelGame.score = 5500;
        quitToMainMenu();

        // the profile again: continue? no -> new game? yes -> the score goes into the table
        pickProfile(0);
        assertEquals(25, GameMenu.currentState);
        // "Continue?" no (second item), then "New game?" (state 28) yes, which leads to the level
        // select (19).
        press(DOWN, () -> GameMenu.cursor == 1);
        press(FIRE, () -> GameMenu.currentState == 28);
        assertEquals(0, GameMenu.cursor);
        press(FIRE, () -> GameMenu.currentState == 19);

        // the stored table: 16 bytes an entry, 12 name bytes and a big-endian score;
        // the defaults were BKR 10000, 9000 ... 1000
        byte[] table = record("highscores");
        assertEquals(160, table.length);
        int[] scores = new int[10];
        String[] names = new String[10];
        for (int i = 0; i < 10; i++)
        {
            // Each entry is name bytes 0..11, then the score in bytes 12..15, high byte first:
            // 5500 is 00 00 15 7C.
            scores[i] = ((table[i * 16 + 12] & 0xff) << 24) | ((table[i * 16 + 13] & 0xff) << 16)
                | ((table[i * 16 + 14] & 0xff) << 8) | (table[i * 16 + 15] & 0xff);
            names[i] = BitmapFont.bytesToString(Arrays.copyOfRange(table, i * 16, i * 16 + 12));
        }
        // 5500 beats 5000 but not 6000, so it takes place 5 and 1000 drops out.
        assertEquals("[10000, 9000, 8000, 7000, 6000, 5500, 5000, 4000, 3000, 2000]", Arrays.toString(scores));
        // "A" is the one-letter name newProfile() entered.
        assertEquals("A", names[5]);
        assertEquals("BKR", names[4]);
        assertEquals("BKR", names[6]);

        // Play, "High scores" (third item): the list screen draws this table
        press(SOFT_RIGHT, () -> GameMenu.currentState == 1);
        press(FIRE, () -> GameMenu.currentState == 31);
        select(2, () -> GameMenu.currentState == 4);
        // The list screen holds its table in the field named profileStore.
        HighScores shown = (HighScores) get(GameCanvas.gameMenu, "profileStore");
        assertTrue(Arrays.equals(scores, shown.scores));
        assertEquals("A", BitmapFont.bytesToString(shown.names[5]));
        press(SOFT_RIGHT, () -> GameMenu.currentState == 31);
    }
}
