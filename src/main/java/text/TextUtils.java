package text;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Line breaking and padding for the text drawn on the panels.
 */
public class TextUtils {

    /**
     * Breaks the text into lines no wider than width, at spaces and at '\n'. A word wider than
     * width gets a line of its own.
     */
    public static String[] wrap(String text, Font font, int width) {
        // Each '\n' starts a paragraph of its own, and every paragraph gives at least one line.
        Vector lines = new Vector();
        String[] paragraphs = splitLines(text);
        for (int p = 0; p < paragraphs.length; ++p) {
            String line = "";
            String rest = paragraphs[p];
            while (rest.length() > 0) {
                int space = rest.indexOf(' ');
                String word = space < 0 ? rest : rest.substring(0, space);
                rest = space < 0 ? "" : rest.substring(space + 1);
                // The first word of a line is taken at any width, so a word wider than width still
                // gets a line of its own.
                if (line.length() == 0) {
                    line = word;
                } else if (font.stringWidth(line + ' ' + word) <= width) {
                    line = line + ' ' + word;
                } else {
                    lines.addElement(line);
                    line = word;
                }
            }
            // Added even when empty, so "a\n\nb" keeps a blank line between "a" and "b".
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Always returns at least one string: "" gives {""}, and "a\n" gives {"a", ""}.
     */
    public static String[] splitLines(String text) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Puts as many fill characters between left and right as fit in width.
     */
    public static String padBetween(String left, String right, int width, Font font, char fill) {
        StringBuffer line = new StringBuffer(left);
        int free = width - font.stringWidth(left) - font.stringWidth(right);
        // A fill goes in only if its whole width fits in free, so a negative free adds none. Free
        // 10 with a fill 3 px wide gives 3 fills.
        for (int used = font.charWidth(fill); used <= free; used += font.charWidth(fill)) {
            line.append(fill);
        }
        return line.append(right).toString();
    }
}
