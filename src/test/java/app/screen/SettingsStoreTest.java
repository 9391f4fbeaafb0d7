/*
 * Checks the high-score table rules and the settings record on a started phone. Before each test
 * the stored names, scores and difficulty are copied and a known table of five entries, 50 down to
 * 10, is installed. Afterwards the copies are put back, all three sound switches are set on, and
 * everything is saved to the record store.
 */
package app.screen;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ng.Phone;

public class SettingsStoreTest {
    private String[] names;
    private int[] scores;
    private int level;

    @Before
    public void keepTheTable() throws Exception {
        // Starting the phone loads the stored settings before they are copied.
        Phone.start();
        names = (String[]) SettingsStore.names.clone();
        scores = (int[]) SettingsStore.scores.clone();
        level = SettingsStore.difficulty;
        SettingsStore.names = new String[]{"e", "d", "c", "b", "a"};
        SettingsStore.scores = new int[]{50, 40, 30, 20, 10};
    }

    @After
    public void restoreTheTable() {
        SettingsStore.names = names;
        SettingsStore.scores = scores;
        SettingsStore.difficulty = level;
        SettingsStore.musicOn = true;
        SettingsStore.sfxOn = true;
        SettingsStore.vibrationOn = true;
        // Writes the restored values back, so a later start reads them rather than this test's.
        SettingsStore.save();
    }

    @Test
    public void aHighScoreReachesTheLowestEntryAndIsNeverZero() {
        // A score equal to the lowest entry (10) counts and 9 does not. Once the lowest entry is
        // 0, a score of 0 still does not count.
        assertTrue(SettingsStore.isHighScore(10));
        assertFalse(SettingsStore.isHighScore(9));
        SettingsStore.scores[4] = 0;
        assertFalse(SettingsStore.isHighScore(0));
    }

    @Test
    public void addScorePlacesAtTopMiddleAndBottom() {
        // Each insert keeps the table sorted and drops the last entry. 60 goes first, and 45 lands
        // between 50 and 40. A tie of 30 with the last entry replaces it, name included. 29 leaves
        // the table unchanged and only sets playerName.
        SettingsStore.addScore("top", 60);
        assertArrayEquals(new int[]{60, 50, 40, 30, 20}, SettingsStore.scores);
        assertArrayEquals(new String[]{"top", "e", "d", "c", "b"}, SettingsStore.names);
        SettingsStore.addScore("mid", 45);
        assertArrayEquals(new int[]{60, 50, 45, 40, 30}, SettingsStore.scores);
        assertEquals("mid", SettingsStore.names[2]);
        SettingsStore.addScore("low", 30);
        assertArrayEquals(new int[]{60, 50, 45, 40, 30}, SettingsStore.scores);
        assertEquals("low", SettingsStore.names[4]);
        SettingsStore.addScore("no", 29);
        assertArrayEquals(new int[]{60, 50, 45, 40, 30}, SettingsStore.scores);
        assertEquals("no", SettingsStore.playerName);
    }

    @Test
    public void theFirstRunWritesDefaults() throws Exception {
        // Deleting the store makes load behave as a first run. It fills defaults: every switch on,
        // difficulty 1, two levels locked, no unlocks, empty name, zero scores and "aaa" names. It
        // writes exactly one record.
        RecordStore.deleteRecordStore("kvssettings");
        SettingsStore.musicOn = false;
        SettingsStore.difficulty = 0;
        SettingsStore.lockedLevels = 0;
        SettingsStore.load();
        assertTrue(SettingsStore.musicOn && SettingsStore.sfxOn && SettingsStore.vibrationOn);
        assertEquals(1, SettingsStore.difficulty);
        assertEquals(2, SettingsStore.lockedLevels);
        assertFalse(SettingsStore.secondLevelUnlocked || SettingsStore.thirdLevelUnlocked);
        assertEquals("", SettingsStore.playerName);
        assertArrayEquals(new int[5], SettingsStore.scores);
        assertEquals("aaa", SettingsStore.names[4]);
        RecordStore store = RecordStore.openRecordStore("kvssettings", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void saveAndLoadKeepEverySetting() {
        // Each setting is saved, then changed, then loaded again. The table installed before the
        // test comes back from the record as well.
        SettingsStore.musicOn = false;
        SettingsStore.sfxOn = true;
        SettingsStore.vibrationOn = false;
        SettingsStore.playerName = "abcd";
        SettingsStore.difficulty = 2;
        SettingsStore.lockedLevels = 1;
        SettingsStore.secondLevelUnlocked = true;
        SettingsStore.thirdLevelUnlocked = false;
        SettingsStore.save();
        SettingsStore.musicOn = true;
        SettingsStore.sfxOn = false;
        SettingsStore.playerName = "";
        SettingsStore.difficulty = 0;
        SettingsStore.lockedLevels = 2;
        SettingsStore.secondLevelUnlocked = false;
        SettingsStore.thirdLevelUnlocked = true;
        SettingsStore.names = new String[5];
        SettingsStore.scores = new int[5];
        SettingsStore.load();
        assertFalse(SettingsStore.musicOn || SettingsStore.vibrationOn);
        assertTrue(SettingsStore.sfxOn);
        assertEquals("abcd", SettingsStore.playerName);
        assertEquals(2, SettingsStore.difficulty);
        assertEquals(1, SettingsStore.lockedLevels);
        assertTrue(SettingsStore.secondLevelUnlocked);
        assertFalse(SettingsStore.thirdLevelUnlocked);
        assertArrayEquals(new String[]{"e", "d", "c", "b", "a"}, SettingsStore.names);
        assertArrayEquals(new int[]{50, 40, 30, 20, 10}, SettingsStore.scores);
    }
}
