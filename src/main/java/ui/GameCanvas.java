/*
 * Full-screen canvas that draws its own soft key bar: it keeps one command per soft key, turns the
 * two soft key codes into commandAction calls on the listener, and passes every other key and each
 * release to the host. paint clears the screen, lets the host draw, then overlays the soft key
 * icons when painting is on. loadImages must run before the first paint with painting on, since
 * icons is read there.
 */
package ui;

import app.screen.GameHost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    /**
     * Key codes of the right and left soft keys; other codes go to the host.
     */
    private static int RIGHT_KEY_CODE = -4;
    private static int LEFT_KEY_CODE = -1;

    private final GameHost host;
    private CommandListener listener;
    private Command rightSoftKey;
    private Command leftSoftKey;
    private Image[] icons;
    private int iconY;
    private int leftIconIndex;
    private boolean painting;

    public GameCanvas(GameHost host) {
        this.host = host;
        setFullScreenMode(true);
    }

    public final void loadImages() {
        icons = host.resources.loadImages("sc");
        iconY = 160;
    }

    public final void setPainting(boolean painting) {
        this.painting = painting;
    }

    /**
     * Holds one command per soft key: OK takes the right key; any other type replaces the left
     * key. EXIT shows icon 1, other types show no left icon.
     */
    public final void addCommand(Command command) {
        if (command.getCommandType() == Command.OK) {
            rightSoftKey = command;
        } else if (command.getCommandType() == Command.EXIT) {
            leftSoftKey = command;
            leftIconIndex = 1;
        } else {
            leftSoftKey = command;
            leftIconIndex = -1;
        }
    }

    public final void removeCommand(Command command) {
        // Clears at most one slot per call, checking the right key first.
        if (rightSoftKey != null && rightSoftKey == command) {
            rightSoftKey = null;
        } else if (leftSoftKey != null && leftSoftKey == command) {
            leftSoftKey = null;
        }
    }

    public final int getStatusBarHeight() {
        // A fixed 16 pixels; the icon row starts at y 160, 16 above the bottom of the 176-pixel
        // screen.
        return 16;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == RIGHT_KEY_CODE) {
            commandAction(rightSoftKey);
        } else if (keyCode == LEFT_KEY_CODE) {
            commandAction(leftSoftKey);
        } else {
            host.pressKey(keyCode);
        }
    }

    private final void commandAction(Command command) {
        // A soft key with no command, or no listener set, does nothing.
        if (command != null && listener != null) {
            listener.commandAction(command, this);
        }
    }

    protected final void keyReleased(int keyCode) {
        host.releaseKey(keyCode);
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(5592405);
        graphics.fillRect(0, 0, 132, 176);
        host.render(graphics);
        // Icons are drawn after the host so they sit on top. The clip is reset because host.render
        // may leave a narrower clip.
        if (painting) {
            graphics.setClip(0, 0, 132, 176);
            // Icon 0 is always drawn at the right edge; icon 2 is drawn over it when the right key
            // has no command, and at the left edge when the left key has none. Anchor 24 is
            // right-top, 20 is left-top.
            graphics.drawImage(icons[0], 130, iconY, 24);
            if (rightSoftKey == null) {
                graphics.drawImage(icons[2], 130, iconY, 24);
            }
            if (leftSoftKey == null) {
                graphics.drawImage(icons[2], 2, iconY, 20);
            } else if (leftIconIndex > 0) {
                graphics.drawImage(icons[leftIconIndex], 2, iconY, 20);
            }
        }
    }

    public final void showNotify() {
        host.showNotify();
    }

    protected final void hideNotify() {
        host.hideNotify();
    }

    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }
}
