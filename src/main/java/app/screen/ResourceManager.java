/*
 * Reads strings and images packaged as resources at the root of the application jar. loadResources
 * must run before getString, which otherwise returns null; the "res" strings are held in a static
 * array shared by every instance. Single images come from name.png files and image sets from
 * name.img files decoded by ImageSequenceLoader, whose state unloadResources resets. Read failures
 * surface as runtime exceptions carrying the cause's text.
 */
package app.screen;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import imaging.ImageSequenceLoader;

public class ResourceManager {

    private final ImageSequenceLoader loader = new ImageSequenceLoader();

    /**
     * 27 entries: the 26 lowercase letters in order, then a space.
     */
    public static final String[] letters = {
        "a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
        "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
        "u", "v", "w", "x", "y", "z", " "
    };
    private static String[] resNames;

    public ResourceManager(MIDlet midlet) {
    }

    public final void loadResources() {
        resNames = readStrings("res"); //NOI18N
    }

    public final void unloadResources() {
        loader.reset();
    }

    public final String getHelpText() {
        return readStrings("hlp")[0]; //NOI18N
    }

    public final String getString(int i) {
        // An index outside the table, or a call before loadResources, is caught and yields null.
        try {
            return resNames[i];
        } catch (Exception e) {
            return null;
        }
    }

    public final Image loadImage(String name) {
        try {
            // For example, getBackgroundImage(2) loads /bg_2.png; a missing file becomes an
            // IllegalArgumentException.
            return Image.createImage("/" + name + ".png"); //NOI18N
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public final Image getPrimaryImage() {
        return loadImages("pr")[0]; //NOI18N
    }

    public final Image getPrimaryAltImage() {
        return loadImages("pra")[0]; //NOI18N
    }

    public final Image getSpImage() {
        return loadImage("sp"); //NOI18N
    }

    public final Image getBackgroundImage(int i) {
        return loadImage("bg_" + i);
    }

    public final Image getTreeImage(int i) {
        return loadImage("tree_" + i);
    }

    public final Image[] getCoImages() {
        return loadImages("co"); //NOI18N
    }

    public final Image[] getRiEiImages(int i) {
        String prefix = null;
        // Only 1 and 2 map to a set; any other index returns null without reading anything.
        if (i == 1) {
            prefix = "ri";
        } else if (i == 2) {
            prefix = "ei";
        }
        return prefix != null ? loadImages(prefix) : null;
    }

    public final Image createBlankImage(int i, int i1) {
        return Image.createImage(i, i1);
    }

    public final Image[] getLImages() {
        return loadImages("l"); //NOI18N
    }

    public final Image[] getGiImages() {
        return loadImages("gi"); //NOI18N
    }

    public final Image[] getPImages() {
        return loadImages("p"); //NOI18N
    }

    public final Image[] loadImages(String name) {
        try {
            return loader.load(getClass().getResourceAsStream("/" + name + ".img"), null); //NOI18N
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Resource layout: a big-endian int count, then that many strings in DataInputStream's
     * modified UTF-8 form; getHelpText uses the first string of "hlp".
     */
    private final String[] readStrings(String name) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/" + name)); //NOI18N
            String s[] = new String[dis.readInt()];
            for (int i = 0; i < s.length; ++i) {
                s[i] = dis.readUTF();
            }
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        } finally {
            try {
                // Close failures are swallowed so they never replace the returned array or the
                // thrown exception.
                dis.close();
            } catch (Exception e) {
            }
        }
    }
}
