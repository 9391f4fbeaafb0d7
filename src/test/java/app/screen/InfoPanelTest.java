/*
 * Walks the menu pages and the level list on the running MIDlet. It checks that LEFT and RIGHT
 * wrap over pages 1 to 5, or 0 to 5 while a paused game offers Continue as page 0. It also checks
 * that a locked third level opens the info screen until its flag is set.
 */
package app.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import ng.Phone;

public class InfoPanelTest {
    @Test
    public void pagesWrapAroundAndContinueOnlyWithAPausedGame() throws Exception {
        GameHost host = Phone.start();
        Phone.toPage(1);
        // With no paused game, LEFT from page 1 wraps to 5 and RIGHT from 5 wraps back to 1.
        Phone.press("LEFT");
        assertEquals(5, Phone.selected());
        Phone.press("RIGHT");
        assertEquals(1, Phone.selected());
        Phone.playLevel();
        Phone.press("SOFT2");
        Phone.waitFor("the pause", () -> host.isPaused());
        // SOFT1 in the pause returns to the menu with page 0 (Continue) selected, and wrapping now
        // includes it.
        Phone.press("SOFT1");
        Phone.waitFor("the menu", () -> Phone.hostState() == 2 && Phone.panelMode() == 1);
        assertEquals(0, Phone.selected());
        Phone.press("LEFT");
        assertEquals(5, Phone.selected());
        Phone.press("RIGHT");
        assertEquals(0, Phone.selected());
        // New game ends the paused one: Continue is gone.
        Phone.press("RIGHT");
        // SELECT on page 1 opens the level list and ends the paused level.
        Phone.press("SELECT");
        Phone.waitFor("the level list", () -> Phone.panelMode() == 2);
        assertTrue(host.screen.isLevelFinished());
        Phone.press("SOFT1");
        Phone.waitFor("the menu", () -> Phone.panelMode() == 1);
        // With the level finished, LEFT from page 1 reaches 5 again, so page 0 is gone.
        Phone.press("LEFT");
        assertEquals(5, Phone.selected());
    }

    @Test
    public void theThirdLevelStaysLockedUntilUnlocked() throws Exception {
        GameHost host = Phone.start();
        SettingsStore.secondLevelUnlocked = true;
        SettingsStore.thirdLevelUnlocked = false;
        Phone.openLevelList();
        // Two DOWNs select list index 2. SOFT2 on it opens the info screen (panel mode 3) while
        // the third level is locked.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SOFT2");
        Phone.waitFor("the info screen", () -> Phone.panelMode() == 3);
        Phone.press("SOFT1");
        Phone.waitFor("the level list", () -> Phone.panelMode() == 2);
        SettingsStore.thirdLevelUnlocked = true;
        // The same keys after the unlock start the level, with index 2 selected.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SOFT2");
        Phone.waitFor("the level", () -> Phone.hostState() == 3 && host.screen.state == 2);
        assertEquals(2, host.screen.itemList.getIndex());
        // Clears both unlocks and restarts so the next test sees the default state.
        SettingsStore.secondLevelUnlocked = false;
        SettingsStore.thirdLevelUnlocked = false;
        Phone.press("SOFT1");
        Phone.start();
    }
}
