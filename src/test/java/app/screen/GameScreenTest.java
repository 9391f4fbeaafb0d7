/*
 * Plays a whole level through the Phone helper and checks two result paths. One is entering a name
 * after a new top score, with letters and cursor slots wrapping. The other is which level
 * showStats unlocks for a given locked count, level played and score.
 */
package app.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import ng.Phone;

public class GameScreenTest {
    @Test
    public void nameEntryLettersAndSlotsWrapAround() throws Exception {
        GameHost host = Phone.start();
        // The test writes a new top entry, so the table is copied here and put back at the end.
        String[] names = (String[]) SettingsStore.names.clone();
        int[] scores = (int[]) SettingsStore.scores.clone();
        SettingsStore.lockedLevels = 0;
        Phone.playLevel();
        // One point over the current top score makes the result a high score, so SOFT2 leads to
        // the name entry (state 7).
        Phone.game().score = SettingsStore.scores[0] + 1;
        Phone.runOutOfEnergy();
        SettingsStore.playerName = "";
        Phone.press("SOFT2");
        Phone.waitFor("the name entry", () -> host.screen.state == 7);
        int[] letters = (int[]) Phone.get(GameScreen.class, host.screen, "letterIndices");
        // UP from letter 0 wraps to the last letter and DOWN wraps back to 0.
        Phone.press("UP");
        assertEquals(ResourceManager.letters.length - 1, letters[0]);
        Phone.press("DOWN");
        assertEquals(0, letters[0]);
        // LEFT from slot 0 wraps to slot 3, and RIGHT from 3 returns to 0, so there are four
        // slots. The UP on slot 3 gives the fourth character of the saved "aaa ".
        Phone.press("LEFT");
        assertEquals(3, ((Integer) Phone.get(GameScreen.class, host.screen, "cursor")).intValue());
        Phone.press("UP");
        Phone.press("RIGHT");
        assertEquals(0, ((Integer) Phone.get(GameScreen.class, host.screen, "cursor")).intValue());
        Phone.press("SOFT2");
        Phone.waitFor("the high scores", () -> Phone.panelMode() == 1 && Phone.selected() == 3);
        assertEquals("aaa ", SettingsStore.names[0]);
        SettingsStore.names = names;
        SettingsStore.scores = scores;
    }

    @Test
    public void onCheckUnlocksOnlyTheLevelAfterTheOnePlayed() throws Exception {
        GameHost host = Phone.start();
        Phone.playLevel();
        Phone.game().score = 0;
        Phone.runOutOfEnergy();
        // lockedLevels, level played, score -> lockedLevels after, secondLevelUnlocked, thirdLevelUnlocked
        int[][] cases = {{2, 0, 1000, 1, 1, 0}, {2, 0, 999, 2, 0, 0}, {1, 1, 1000, 0, 0, 1}, {1, 0, 1000, 1, 0, 0},
            {2, 1, 1000, 2, 0, 0}};
        for (int i = 0; i < cases.length; i++) {
            SettingsStore.lockedLevels = cases[i][0];
            SettingsStore.secondLevelUnlocked = false;
            SettingsStore.thirdLevelUnlocked = false;
            // Selects the level counted as played before showStats evaluates the score.
            host.screen.onItemChanged(cases[i][1]);
            Phone.game().score = cases[i][2];
            host.screen.showStats();
            assertEquals("case " + i, cases[i][3], SettingsStore.lockedLevels);
            assertEquals("case " + i, cases[i][4] == 1, SettingsStore.secondLevelUnlocked);
            assertEquals("case " + i, cases[i][5] == 1, SettingsStore.thirdLevelUnlocked);
        }
        // Clears the unlock and scores 0 before leaving the level, then restarts so later tests
        // begin at the menu.
        SettingsStore.thirdLevelUnlocked = false;
        Phone.game().score = 0;
        host.screen.showStats();
        Phone.press("SOFT1");
        Phone.start();
    }
}
