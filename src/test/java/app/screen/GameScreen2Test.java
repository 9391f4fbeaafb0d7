/*
 * Builds one level of GameScreen2 on a freshly started phone and drives it directly, rendering
 * into a 128x156 off-screen image. Each test sets private fields through Phone.set, places pieces
 * or bonuses in a table, then calls update(time, frame) or render(graphics). It then reads the
 * results back with Phone.get. The setup's cache loading, reset and initLevel run before the
 * tables are replaced, so a test sees only the entries it writes itself.
 */
package app.screen;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ng.Phone;
import sound.SoundManager;

/**
 * A level of its own, built from the running host's resources and driven frame by frame.
 */
public class GameScreen2Test {
    private GameHost host;
    private GameScreen2 game;
    private Graphics graphics;

    @Before
    public void buildAnEmptyTrack() throws Exception {
        host = Phone.start();
        // The level draws into this off-screen image, so render can run without the phone's canvas
        // being shown.
        graphics = Image.createImage(128, 156).getGraphics();
        ImageCache cache = new ImageCache(host);
        // Cache slots 0 to 6 are loaded before loadImages and initLevel read from the cache.
        for (int i = 0; i < 7; i++) {
            cache.load(i);
        }
        game = new GameScreen2(host.screen);
        game.loadImages(cache);
        game.reset();
        // After the level is built, its sprite table (256 rows of 6 shorts) and bonus table (256
        // rows of 3) are swapped for all-zero arrays. State and effectType are set to 0, so only
        // rows a test fills take part.
        game.initLevel(cache);
        set("spriteData", new short[256 * 6]);
        set("bonusData", new short[256 * 3]);
        set("state", Integer.valueOf(0));
        set("effectType", Integer.valueOf(0));
    }

    /**
     * Presses RIGHT and then LEFT on the phone after every test.
     */
    @After
    public void giveTheMenuItsCommandsBack() throws Exception {
        Phone.press("RIGHT");
        Phone.press("LEFT");
    }

    /**
     * Writes a private field of the level under test by name.
     */
    private void set(String name, Object value) throws Exception {
        Phone.set(GameScreen2.class, game, name, value);
    }

    /**
     * Reads a private int field; the cast means it suits only fields that come back as Integer.
     */
    private int get(String name) throws Exception {
        return ((Integer) Phone.get(GameScreen2.class, game, name)).intValue();
    }

    /** The column, 0..18, that is drawn over the player's hit box. */
    private int columnAtPlayer() throws Exception {
        // Row r's column position is wave[r * 9]. The player's span starts at playerX + layoutA[0]
        // and is taken from left + 8 to left + layoutA[2]. The first row of 0..18 inside it wins.
        // For instance, with left 12 and layoutA[2] 20, a column at 20..32 matches. If none
        // matches, the test fails.
        short[] wave = (short[]) Phone.get(GameScreen2.class, game, "waveTable");
        int left = get("playerX") + Fonts.layoutA[0];
        for (int row = 0; row <= 18; row++) {
            if (wave[row * 9] >= left + 8 && wave[row * 9] <= left + Fonts.layoutA[2]) {
                return row;
            }
        }
        throw new AssertionError("no column over the player");
    }

    @Test
    public void energyDrainsEachSecondAndTheRunFailsAtZero() throws Exception {
        set("energy", Integer.valueOf(2));
        // With 2 energy, update at 999 ms drains nothing and 1000 ms drains one. At 2000 ms the
        // energy reaches 0, and state becomes 3 while the level is not yet finished.
        game.update(999, 0);
        assertEquals(2, get("energy"));
        game.update(1000, 1);
        assertEquals(1, get("energy"));
        game.update(2000, 2);
        assertEquals(3, get("state"));
        assertFalse(game.isFinished());
        // A last hit can leave the energy below zero; the next run still starts full.
        set("energy", Integer.valueOf(-2));
        // Reset sets energy back to 100 even from a negative value.
        game.reset();
        assertEquals(100, get("energy"));
    }

    @Test
    public void aPieceCaughtOnTheGroundGivesEnergyAndScore() throws Exception {
        // Fills row row of the sprite table: field 0 is 120, field 2 is 1, field 4 is 10, field 5
        // is 1. One render catches the piece: energy goes from 50 to 58, score to 5, and field 5
        // is cleared.
        int row = columnAtPlayer();
        short[] pieces = (short[]) Phone.get(GameScreen2.class, game, "spriteData");
        pieces[row * 6] = 120;
        pieces[row * 6 + 2] = 1;
        pieces[row * 6 + 4] = 10;
        pieces[row * 6 + 5] = 1;
        set("energy", Integer.valueOf(50));
        game.render(graphics);
        assertEquals(58, get("energy"));
        assertEquals(5, game.score);
        assertEquals(0, pieces[row * 6 + 5]);
    }

    @Test
    public void theLevelRisesEveryFortySecondsUpToItsMaximum() throws Exception {
        int level = get("level");
        // At exactly 40000 ms the level stays; at 40001 it rises, so the bound is strictly over
        // forty seconds. At maxLevel a later rise is capped.
        game.update(40000, 0);
        assertEquals(level, get("level"));
        game.update(40001, 1);
        assertEquals(level + 1, get("level"));
        set("level", Integer.valueOf(get("maxLevel")));
        game.update(80002, 2);
        assertEquals(get("maxLevel"), get("level"));
    }

    @Test
    public void aHitCostsEnergyOnceDuringTheFlash() throws Exception {
        int row = columnAtPlayer();
        short[] bonuses = (short[]) Phone.get(GameScreen2.class, game, "bonusData");
        // Sound effects are switched on so the played clip shows up in currentSound.
        SettingsStore.sfxOn = true;
        // Runs kinds 1 and 4, the step of 3 skipping 2 and 3. Each pass resets energy, effect,
        // knockback and the last clip before placing the bonus at 120 in the player's column.
        for (int kind = 1; kind <= 4; kind += 3) {
            set("energy", Integer.valueOf(100));
            set("effectType", Integer.valueOf(0));
            set("velocityX", Integer.valueOf(0));
            Phone.set(SoundManager.class, host.sound, "currentSound", Integer.valueOf(0));
            bonuses[row * 3] = 120;
            bonuses[row * 3 + 1] = (short) kind;
            // The first render takes 5 energy and starts effect 1. The second render, with the
            // effect still set, takes nothing more.
            game.render(graphics);
            assertEquals(95, get("energy"));
            assertEquals(1, get("effectType"));
            game.render(graphics);
            assertEquals(95, get("energy"));
            // Kind 4 stands on the ground: it neither knocks back nor plays clip 1.
            assertEquals(kind == 4 ? 0 : -3, get("velocityX"));
            assertEquals(kind == 4 ? 0 : 1, ((Integer) Phone.get(SoundManager.class, host.sound, "currentSound")).intValue());
        }
    }
}
