package ng;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.screen.Fonts;
import app.screen.GameHost;
import app.screen.GameScreen2;
import app.screen.InfoPanel;
import app.screen.ResourceManager;
import app.screen.SettingsStore;
import sound.SoundManager;
import text.TextUtils;

/**
 * One test a job of ../shared/JOBS.md, in order, on the MIDlet as the phone runs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Compared against a screen pixel with its alpha masked off.
     */
    static final int PANEL = 12172373;

    @Test
    public void j01StartShowsSplashLoadsAndOpensTheMenu() throws Exception {
        // After start the host is marked started, at load step 15, with every sprite loaded. The
        // pixel at row 100, column 10 shows the panel colour.
        GameHost host = Phone.start();
        assertTrue(host.started);
        assertEquals(15, host.loadStep);
        for (int i = 0; i < host.sprites.length; i++) {
            assertNotNull("sprite " + i, host.sprites[i]);
        }
        assertEquals(PANEL, Phone.screen()[100 * 132 + 10] & 0xFFFFFF);
    }

    @Test
    public void j02MenuMovesBetweenPagesAndActsOnThem() throws Exception {
        Phone.start();
        // The menu opens on page 1, and RIGHT and LEFT step one page each way. SELECT there opens
        // the level list and SOFT1 returns to the menu.
        assertEquals(1, Phone.selected());
        Phone.press("RIGHT");
        assertEquals(2, Phone.selected());
        Phone.press("LEFT");
        assertEquals(1, Phone.selected());
        Phone.press("SELECT");
        Phone.waitFor("the level list", () -> Phone.panelMode() == 2);
        Phone.press("SOFT1");
        Phone.waitFor("the menu", () -> Phone.panelMode() == 1);
    }

    @Test
    public void j03OptionsCycleDifficultyAndSwitchTheMusic() throws Exception {
        GameHost host = Phone.start();
        Phone.toPage(2);
        // The music player is read directly, so its playback state can be checked against the
        // musicOn switch.
        Player music = (Player) Phone.get(SoundManager.class, host.sound, "musicPlayer");
        assertTrue(SettingsStore.musicOn);
        assertEquals(Player.STARTED, music.getState());
        int level = SettingsStore.difficulty;
        Phone.press("SELECT");
        // SELECT cycles difficulty modulo 3, so 2 goes to 0.
        Phone.waitFor("the difficulty", () -> SettingsStore.difficulty == (level + 1) % 3);
        Phone.press("DOWN");
        // DOWN moves focus to the music item, where SOFT2 switches the music and stops or restarts
        // the player.
        assertEquals(1, Phone.focus());
        Phone.press("SOFT2");
        Phone.waitFor("the music off", () -> !SettingsStore.musicOn);
        assertTrue(music.getState() != Player.STARTED);
        Phone.press("SOFT2");
        Phone.waitFor("the music on", () -> SettingsStore.musicOn && music.getState() == Player.STARTED);
        Phone.press("UP");
        // UP returns to the difficulty, and two more SELECTs complete the cycle of three back to
        // the starting value.
        Phone.press("SELECT");
        Phone.press("SELECT");
        Phone.waitFor("the difficulty back", () -> SettingsStore.difficulty == level);
    }

    @Test
    public void j04HighScoresArePaddedWithDotsAndScroll() throws Exception {
        Phone.start();
        Phone.toPage(3);
        // Each of the five rows starts with the trimmed name and two dots and ends with a dot and
        // the score. Its width is at most 126 but within one dot's width of it, which fits dots
        // being added only while another still fits.
        String[] rows = Phone.panel().scoreLines;
        assertEquals(5, rows.length);
        for (int i = 0; i < rows.length; i++) {
            assertTrue(rows[i].startsWith(SettingsStore.names[i].trim() + ".."));
            assertTrue(rows[i].endsWith("." + SettingsStore.scores[i]));
            int width = Fonts.smallFont.stringWidth(rows[i]);
            assertTrue(width <= 126 && width > 126 - Fonts.smallFont.charWidth('.'));
        }
        // The scroll offset must change on its own while the page is shown.
        int offset = ((Integer) Phone.get(InfoPanel.class, Phone.panel(), "scrollOffset")).intValue();
        Phone.waitFor("the scroll", () -> offset != ((Integer) Phone.get(InfoPanel.class, Phone.panel(), "scrollOffset")).intValue());
    }

    @Test
    public void j05HelpAndAboutAreWrappedToThePanel() throws Exception {
        GameHost host = Phone.start();
        Phone.toPage(4);
        // Each help line fits 126 pixels. Joined with single spaces, the lines equal the help text
        // with newlines turned into spaces, so wrapping drops only the breaking spaces and
        // newlines.
        String[] help = (String[]) Phone.get(InfoPanel.class, Phone.panel(), "helpLines");
        String[] about = (String[]) Phone.get(InfoPanel.class, Phone.panel(), "aboutLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < help.length; i++) {
            assertTrue(help[i], Fonts.smallFont.stringWidth(help[i]) <= 126);
            text.append(i > 0 ? " " : "").append(help[i]);
        }
        assertTrue(help.length > 1 && about.length > 1);
        assertEquals(host.resources.getHelpText().replace('\n', ' '), text.toString());
        Phone.press("RIGHT");
        assertEquals(5, Phone.selected());
    }

    @Test
    public void j06LockedLevelsShowTheInfoScreenUntilUnlocked() throws Exception {
        GameHost host = Phone.start();
        // With both levels locked, the list shows at least one pixel of colour 0x999999. SOFT2 on
        // index 1 opens the info screen (mode 3) instead of the level.
        SettingsStore.secondLevelUnlocked = false;
        SettingsStore.thirdLevelUnlocked = false;
        Phone.openLevelList();
        assertTrue(count(Phone.screen(), 0x999999) > 0);
        Phone.press("DOWN");
        Phone.press("SOFT2");
        Phone.waitFor("the info screen", () -> Phone.panelMode() == 3);
        Phone.press("SOFT1");
        Phone.waitFor("the level list", () -> Phone.panelMode() == 2);
        // After the unlock the same keys start the level with index 1 selected, and the flag is
        // cleared before leaving.
        SettingsStore.secondLevelUnlocked = true;
        Phone.press("DOWN");
        Phone.press("SOFT2");
        Phone.waitFor("the level", () -> Phone.hostState() == 3 && host.screen.state == 2);
        assertEquals(1, host.screen.itemList.getIndex());
        SettingsStore.secondLevelUnlocked = false;
        Phone.press("SOFT1");
        Phone.start();
    }

    /**
     * Counts the pixels whose RGB, ignoring alpha, equals colour.
     */
    static int count(int[] pixels, int colour) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            n += (pixels[i] & 0xFFFFFF) == colour ? 1 : 0;
        }
        return n;
    }

    @Test
    public void j07PlayJumpMoveAndRunOutOfEnergy() throws Exception {
        Phone.start();
        Phone.playLevel();
        GameScreen2 game = Phone.game();
        Phone.waitFor("the runner on the ground", () -> Phone.gameInt("state") == 0);
        // One update a 50 ms frame: about 20 in a second.
        int frame = Phone.host().screen.getFrame();
        Thread.sleep(1000);
        assertTrue(Phone.host().screen.getFrame() - frame <= 26);
        // UP raises the runner above y 120 and it then lands back in state 0. LEFT held 300 ms
        // moves it left.
        Phone.press("UP");
        Phone.waitFor("the jump", () -> Phone.gameInt("playerY") < 120);
        Phone.waitFor("the landing", () -> Phone.gameInt("state") == 0);
        int x = Phone.gameInt("playerX");
        Phone.press("LEFT", 300);
        assertTrue(Phone.gameInt("playerX") < x);
        Phone.waitFor("the energy drain", () -> Phone.gameInt("energy") < 100);
        // The HUD's energy bar, 62 px at full energy, drawn at 42,6 in the play area.
        assertEquals(0xFFDE00, Phone.screen()[(2 + 7) * 132 + 2 + 43] & 0xFFFFFF);
        // A score of 0 avoids the high-score path, and running out of energy leaves the level in
        // state 4.
        game.score = 0;
        Phone.runOutOfEnergy();
        assertEquals(4, Phone.gameInt("state"));
        Phone.press("SOFT1");
        Phone.start();
    }

    @Test
    public void j08PauseResumeBackAndContinue() throws Exception {
        // SOFT2 during play pauses the host.
        GameHost host = Phone.start();
        Phone.playLevel();
        Phone.press("SOFT2");
        Phone.waitFor("the pause", () -> host.isPaused());
        // The phone pauses and starts the MIDlet again: the same host resumes, still paused.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(host, Phone.host());
        assertTrue(host.isPaused());
        Phone.press("SOFT2");
        Phone.waitFor("the resume", () -> !host.isPaused());
        // Another screen hides the canvas: the level pauses; shown again, it offers Back and Resume.
        Displayable canvas = JungleMidlet.display.getCurrent();
        JungleMidlet.display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> host.isPaused());
        JungleMidlet.display.setCurrent(canvas);
        Phone.waitFor("the canvas", () -> canvas.isShown());
        // SOFT1 on the shown canvas goes to the menu with Continue (page 0) selected. SELECT
        // returns to the level in state 3, still paused, and SOFT2 resumes it.
        Phone.press("SOFT1");
        Phone.waitFor("the menu", () -> Phone.hostState() == 2 && Phone.panelMode() == 1);
        assertEquals(0, Phone.selected());
        Phone.press("SELECT");
        Phone.waitFor("the paused level", () -> Phone.hostState() == 3 && host.screen.state == 3);
        assertTrue(host.isPaused());
        Phone.press("SOFT2");
        Phone.waitFor("the resume", () -> !host.isPaused());
        Phone.game().score = 0;
        Phone.runOutOfEnergy();
        Phone.press("SOFT1");
        Phone.start();
    }

    @Test
    public void j09ResultsUnlockAndSaveAHighScore() throws Exception {
        GameHost host = Phone.start();
        // Two levels are locked, and 1200 clears the score needed to unlock. The results therefore
        // leave 1 level locked, set the second unlocked and raise the notice.
        SettingsStore.lockedLevels = 2;
        Phone.playLevel();
        Phone.game().score = 1200;
        Phone.runOutOfEnergy();
        assertEquals(1, SettingsStore.lockedLevels);
        assertTrue(SettingsStore.secondLevelUnlocked);
        assertTrue(host.screen.secondLevelNotice);
        Phone.press("SOFT2");
        Phone.waitFor("the name entry", () -> host.screen.state == 7);
        // On the name entry, DOWN moves slot 0 one letter, RIGHT moves on, and two DOWNs move slot
        // 1 two letters. The stored name is "bcaa".
        Phone.press("DOWN");
        Phone.press("RIGHT");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SOFT2");
        Phone.waitFor("the high scores", () -> Phone.hostState() == 2 && Phone.panelMode() == 1 && Phone.selected() == 3);
        assertEquals("bcaa", SettingsStore.names[0]);
        assertEquals(1200, SettingsStore.scores[0]);
        assertTrue(Phone.panel().scoreLines[0].startsWith("bcaa.") && Phone.panel().scoreLines[0].endsWith(".1200"));
    }

    @Test
    public void j10SoundsFollowTheirSwitches() throws Exception {
        GameHost host = Phone.start();
        Player music = (Player) Phone.get(SoundManager.class, host.sound, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        // The first pass runs with sound effects off, the second with them on. Music stops while a
        // level plays and is started again once back at the menu.
        for (int on = 0; on < 2; on++) {
            // Clip 1 was the last one played; the failure clip 0 replaces it only when sounds are on.
            Phone.set(SoundManager.class, host.sound, "currentSound", Integer.valueOf(1));
            SettingsStore.sfxOn = on == 1;
            Phone.playLevel();
            assertTrue(music.getState() != Player.STARTED);
            Phone.runOutOfEnergy();
            assertEquals(on == 1 ? 0 : 1, ((Integer) Phone.get(SoundManager.class, host.sound, "currentSound")).intValue());
            Phone.press("SOFT1");
            Phone.start();
            assertEquals(Player.STARTED, music.getState());
        }
    }

    @Test
    public void j11SettingsAreSavedOnExitAndReadOnTheNextStart() throws Exception {
        Phone.start();
        // On the options page, SELECT changes difficulty and DOWN then SOFT2 switches the music
        // off. SOFT1 ends the MIDlet, after which the host is null.
        Phone.toPage(2);
        Phone.press("SELECT");
        Phone.press("DOWN");
        Phone.press("SOFT2");
        int level = SettingsStore.difficulty;
        String name = SettingsStore.names[0];
        Phone.waitFor("the music off", () -> !SettingsStore.musicOn);
        Phone.press("SOFT1");
        Phone.waitFor("the end of the MIDlet", () -> Phone.host() == null);
        RecordStore store = RecordStore.openRecordStore("kvssettings", false);
        // Record 1 is read as a leading byte of 6, a UTF string, then the difficulty as an int.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(6, record.readByte());
        record.readUTF();
        assertEquals(level, record.readInt());
        // Changes the saved fields in memory so that equal values after the restart must come from
        // the record.
        SettingsStore.difficulty = -1;
        SettingsStore.musicOn = true;
        SettingsStore.names[0] = null;
        // The new start draws its splash with no exception in paint.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Standard error is captured during the restart and always restored, so an exception
        // printed while the splash paints fails the test.
        System.setErr(new PrintStream(log, true));
        try {
            Phone.restart();
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
        assertEquals(level, SettingsStore.difficulty);
        assertFalse(SettingsStore.musicOn);
        assertEquals(name, SettingsStore.names[0]);
        // Switches the music back on for the tests that follow.
        SettingsStore.musicOn = true;
    }

    @Test
    public void j12PackedImagesAreRebuilt() throws Exception {
        GameHost host = Phone.start();
        // Each packed resource name goes with the number of images it must yield, and every image
        // must have a positive width.
        String[] names = {"pr", "pra", "sc", "gi", "l", "p", "co", "ri", "ei"};
        int[] counts = {1, 1, 3, 13, 6, 17, 7, 2, 2};
        for (int i = 0; i < names.length; i++) {
            Image[] images = host.resources.loadImages(names[i]);
            assertEquals(names[i], counts[i], images.length);
            for (int k = 0; k < images.length; k++) {
                assertTrue(names[i] + k, images[k].getWidth() > 0);
            }
        }
        // The loaded sprites 0 and 4 must have widths 72 and 46.
        assertEquals(72, host.sprites[0].getWidth());
        assertEquals(46, host.sprites[4].getWidth());
    }
}
