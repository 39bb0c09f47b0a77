/*
 * Checks that one save and one load carry every progress value: story, temples, survival, shop and
 * statistics. The test sets each field to a distinct value, saves, clears the in-memory state with
 * both resets, then loads and compares each field. It ends by checking that the IncaQ store holds
 * a single record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving and loading progress: what a quit saves to the record store (story, temples, survival,
 *  shop, records) is what the next start loads, in one record. */
public class PauseSavedProgressTest extends CheatsOnTest
{
    @Test
    public void everyProgressValueComesBackFromTheRecordStore() throws Exception
    {
        startGame();
        // Distinct non-default values, so a field that is not saved, or is read back into the
        // wrong place, fails its own assertion.
        Engine.chapter = 3;
        Engine.stage = 7;
        Engine.unlockedChapters = 4;
        Engine.stagesCleared[2] = true;
        Engine.lives = 5;
        Engine.storyScore = 1234;
        Engine.storyHighScore = 2000;
        Engine.gameCompleted = true;
        Engine.templeIndex = 2;
        Engine.adventureStage = 3;
        Engine.templeProgress = 13;
        Engine.adventureLives = 1;
        Engine.adventureScore = 777;
        Engine.adventureHighScore = 888;
        // The two arrays differ in their last element, so a load that filled one from the other
        // would be caught.
        Engine.slots = new int[] {4, 0, 9};
        Engine.startItems = new int[] {4, 0, 0};
        Engine.coins = 321;
        Engine.shamanLevel = 2;
        Engine.unlockedSurvival = 3;
        Engine.shamanHighScore = 999;
        Engine.statGames = 6;
        Engine.statTime = 400000;
        Engine.save();

        Engine.resetProgress(true);
        Engine.resetRecords();
        // Set to zero after the resets, so only the load can bring back the 3 checked below.
        Engine.unlockedSurvival = 0;
        load();

        assertEquals(3, Engine.chapter);
        assertEquals(7, Engine.stage);
        assertEquals(4, Engine.unlockedChapters);
        assertTrue(Engine.stagesCleared[2]);
        assertEquals(5, Engine.lives);
        assertEquals(1234, Engine.storyScore);
        assertEquals(2000, Engine.storyHighScore);
        assertTrue(Engine.gameCompleted);
        assertEquals(2, Engine.templeIndex);
        assertEquals(3, Engine.adventureStage);
        assertEquals(13, Engine.templeProgress);
        assertEquals(1, Engine.adventureLives);
        assertEquals(777, Engine.adventureScore);
        assertEquals(888, Engine.adventureHighScore);
        assertArrayEquals(new int[] {4, 0, 9}, Engine.slots);
        assertArrayEquals(new int[] {4, 0, 0}, Engine.startItems);
        assertEquals(321, Engine.coins);
        assertEquals(2, Engine.shamanLevel);
        assertEquals(3, Engine.unlockedSurvival);
        assertEquals(999, Engine.shamanHighScore);
        assertEquals(6, Engine.statGames);
        assertEquals(400000, Engine.statTime);

        // Opened with createIfNecessary false, so the call throws if the save never created the
        // store; one record means all the values above share it.
        RecordStore store = RecordStore.openRecordStore("IncaQ", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
