/*
 * Shared static drawing data: two integer tables, a pair count derived from the second, a mutable
 * mode value, and three monospace fonts (medium bold title, small bold, small plain) that the menu
 * panel picks before it measures and draws text.
 */
package app.screen;

import javax.microedition.lcdui.Font;

public class Fonts {

    public static int mode = 8;

    public static final int[] layoutA = {
        15, 0, 24, 17, 14, 0, 23, 17, 13, 0, 27, 18, 0, -6, 46, 15, 0, 0, 46, 15, 0, 0, 43, 17, 11, -4, 28, 13,
        15, 0, 24, 17, 11, 0, 31, 18, 13, -4, 36, 13, 0, 0, 43, 17, 8, 0, 28, 17, 18, -6, 22, 15, 16, -4, 25, 13,
        2, -2, 14, 12, 2, -2, 13, 14, 2, -2, 18, 12
    };

    public static final int[] layoutB = {
        -1, 0, -2, 1, -2, 2, -1, 3, -1, 4, 0, 5, 0, 6, 0,
        -1, -1, -2, 0, -4, -1, 2, 0, 4, -1, 1, -1, -1,
        0, -1, 0, 2, -1, -1, 0, 1, 0, 0
    };
    /**
     * layoutB holds 38 values, so pairCount is 19.
     */
    public static final int pairCount = layoutB.length / 2;

    public static Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
