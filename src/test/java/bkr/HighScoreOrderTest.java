package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The high-score rule: a score enters the table of ten only if it beats an entry,
 *  goes in below every entry it doesn't beat, and pushes the last one out;
 *  the table is kept in the "highscores" record store. */
public class HighScoreOrderTest
{
    @Test
    public void insertionKeepsDescendingOrderAndDropsTheEleventh() throws Exception
    {
        // the game up to its first menu: texts loaded (default name text 89), record stores open
        startToLanguageMenu(null);

        // A fresh in-memory store gives the default table, BKR from 10000 down to 1000.
        HighScores table = new HighScores();
        assertEquals("[10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000]", Arrays.toString(table.scores));
        // The name's bytes are padded with zeros to 16.
        byte[] zoe = Arrays.copyOf(BitmapFont.toBytes("ZOE"), 16);

        // a new best: first place, everything moves down, 1000 drops out
        assertEquals(0, table.addScore(zoe, 12000));
        assertEquals("[12000, 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000]", Arrays.toString(table.scores));
        assertEquals("ZOE", BitmapFont.bytesToString(table.names[0]));
        assertEquals("BKR", BitmapFont.bytesToString(table.names[1]));

        // equal to an entry: it goes in below it
        assertEquals(5, table.addScore(zoe, 7000));
        assertEquals("[12000, 10000, 9000, 8000, 7000, 7000, 6000, 5000, 4000, 3000]", Arrays.toString(table.scores));
        assertEquals("BKR", BitmapFont.bytesToString(table.names[4]));
        assertEquals("ZOE", BitmapFont.bytesToString(table.names[5]));

        // not better than the last: not in the table
        assertEquals(-1, table.addScore(zoe, 3000));
        assertEquals(-1, table.addScore(zoe, 10));
        // just better than the last: last place
        assertEquals(9, table.addScore(zoe, 3001));
        assertEquals("[12000, 10000, 9000, 8000, 7000, 7000, 6000, 5000, 4000, 3001]", Arrays.toString(table.scores));

        // the table as stored reads back the same
        HighScores stored = new HighScores();
        assertEquals(Arrays.toString(table.scores), Arrays.toString(stored.scores));
        for (int i = 0; i < 10; i++)
        {
            assertEquals(BitmapFont.bytesToString(table.names[i]), BitmapFont.bytesToString(stored.names[i]));
        }
    }
}
