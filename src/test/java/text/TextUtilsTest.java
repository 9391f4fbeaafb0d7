/*
 * Checks TextUtils line wrapping, line splitting and dot padding against the small font's real
 * widths. Each test starts the MIDlet first so the emulator is running before the font is read.
 */
package text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import app.screen.Fonts;
import ng.Phone;

public class TextUtilsTest {
    @Test
    public void wrapBreaksAtTheWidthAndAtNewLines() throws Exception {
        Phone.start();
        Font font = Fonts.smallFont;
        // The width fits exactly "aaa bbb", so "cc" must move to the next line.
        int width = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[]{"aaa bbb", "cc"}, TextUtils.wrap("aaa bbb cc", font, width));
        // The newline breaks the line even though "aaa bbb" would fit.
        assertArrayEquals(new String[]{"aaa", "bbb cc"}, TextUtils.wrap("aaa\nbbb cc", font, width));
        // A word wider than the limit stays whole on a line of its own.
        assertArrayEquals(new String[]{"a", "bbbbbbbbbb", "c"}, TextUtils.wrap("a bbbbbbbbbb c", font, width));
        assertArrayEquals(new String[]{"name", "value"}, TextUtils.splitLines("name\nvalue"));
    }

    @Test
    public void padBetweenFillsAsManyDotsAsFit() throws Exception {
        Phone.start();
        Font font = Fonts.smallFont;
        int dot = font.charWidth('.');
        // This leaves room for three dots, one pixel short of a fourth, so exactly three are
        // inserted.
        int width = font.stringWidth("ab9") + 3 * dot + dot - 1;
        assertEquals("ab...9", TextUtils.padBetween("ab", "9", width, font, '.'));
        // With no room left over, no dots are inserted.
        assertEquals("ab9", TextUtils.padBetween("ab", "9", font.stringWidth("ab9"), font, '.'));
    }
}
