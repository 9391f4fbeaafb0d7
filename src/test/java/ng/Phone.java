/*
 * Drives the game's MIDlet from tests inside MicroEmulator's headless runner. It launches it once,
 * waits on conditions by polling, and presses named device buttons through the J2SE input method.
 * It reads and writes private fields of the game's classes by reflection. Navigation helpers build
 * on each other: openLevelList, then openLevel, then playLevel. Each waits for the state it
 * expects before returning, so later steps can rely on it.
 */
package ng;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import app.screen.GameHost;
import app.screen.GameScreen;
import app.screen.GameScreen2;
import app.screen.InfoPanel;

/**
 * Test support: starts the MIDlet once in MicroEmulator's headless runner, as the phone does, and
 * drives it with the device's buttons.
 */
public final class Phone {
    /**
     * Guarded by the class lock through the synchronized start, so Headless.main runs at most once
     * per VM, even across restart.
     */
    private static boolean started;

    public static synchronized GameHost start() throws Exception {
        if (!started) {
            started = true;
            // On later calls this is skipped, and start only waits for the menu again.
            Headless.main(new String[]{"--usesystemclassloader", "--device", "jungle/device.xml", "ng.JungleMidlet"});
        }
        // The host() != null test comes first because panel() and hostState() read instance fields
        // of host(), and a null owner there makes Field.get throw.
        waitFor("the menu", () -> host() != null && hostState() == 2 && panelMode() == 1);
        return host();
    }

    /** Starts the MIDlet again after it ended, as a new VM on the phone would. */
    public static GameHost restart() throws Exception {
        // Waits until the previous run has fully ended before reinitialising, then clears the
        // static display so the new run sets it again.
        waitFor("the launcher", () -> host() == null && !(MIDletBridge.getCurrentMIDlet() instanceof JungleMidlet));
        JungleMidlet.display = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // started is already true, so this only waits for the new run's menu.
        return start();
    }

    public static GameScreen2 game() throws Exception {
        // The screen's "game" field is declared in GameScreen, and getDeclaredField does not
        // search superclasses.
        return (GameScreen2) get(GameScreen.class, host().screen, "game");
    }

    public static GameHost host() throws Exception {
        // A null owner works because host is read as a static field of JungleMidlet.
        return (GameHost) get(JungleMidlet.class, null, "host");
    }

    public static InfoPanel panel() throws Exception {
        return (InfoPanel) get(GameHost.class, host(), "infoPanel");
    }

    public static int panelMode() throws Exception {
        // Returns -1 when there is no panel.
        return panel() == null ? -1 : panel().mode;
    }

    public static int hostState() throws Exception {
        // The state field holds a Byte, widened here to int.
        return ((Byte) get(GameHost.class, host(), "state")).intValue();
    }

    public static int selected() throws Exception {
        return ((Integer) get(InfoPanel.class, panel(), "selected")).intValue();
    }

    public static int focus() throws Exception {
        return ((Integer) get(InfoPanel.class, panel(), "focus")).intValue();
    }

    public static int gameInt(String name) throws Exception {
        return ((Integer) get(GameScreen2.class, game(), name)).intValue();
    }

    public static void toPage(int page) throws Exception {
        // Each RIGHT press already waits 200 ms, so no extra wait is needed before selected() is
        // read again.
        while (selected() != page) {
            press("RIGHT");
        }
    }

    /** From the menu: New game, which opens the level list. */
    public static void openLevelList() throws Exception {
        toPage(1);
        press("SELECT");
        waitFor("the level list", () -> panelMode() == 2);
    }

    /** From the menu: the level list, then the level at the list's focus, up to its title screen. */
    public static void openLevel(int level) throws Exception {
        openLevelList();
        // Moves the focus down once per step from where the list opens, so level counts moves, not
        // an index.
        for (int i = 0; i < level; i++) {
            press("DOWN");
        }
        press("SOFT2");
        waitFor("the title screen", () -> hostState() == 3 && host().screen.state == 2);
    }

    public static void playLevel() throws Exception {
        openLevel(0);
        press("SELECT");
        waitFor("the running level", () -> host().screen.state == 3);
    }

    public static void runOutOfEnergy() throws Exception {
        set(GameScreen2.class, game(), "energy", Integer.valueOf(1));
        waitFor("the results", () -> host().screen.state == 4);
    }

    /**
     * Presses and releases a button by its name in the device descriptor: SOFT1, SOFT2, UP, DOWN,
     * LEFT, RIGHT, SELECT or a digit. The stand-in's own buttons come after the ones it inherits.
     */
    public static void press(String name) throws Exception {
        press(name, 60);
    }

    public static void press(String name, int holdMillis) throws Exception {
        Device device = DeviceFactory.getDevice();
        Vector buttons = device.getButtons();
        J2SEButton button = null;
        // There is no break, so the last button with a matching name is used.
        for (int i = 0; i < buttons.size(); i++) {
            if (((J2SEButton) buttons.elementAt(i)).getName().equals(name)) {
                button = (J2SEButton) buttons.elementAt(i);
            }
        }
        J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
        input.buttonPressed(button, '\0');
        Thread.sleep(holdMillis);
        input.buttonReleased(button, '\0');
        // Gives the MIDlet time to handle the release before the caller checks its state.
        Thread.sleep(140);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The check runs before the first sleep, so a condition that already holds returns at
        // once; exceptions from the check propagate.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Paints the current canvas into an image, as the phone does, and returns its pixels. */
    public static int[] screen() throws Exception {
        Canvas canvas = (Canvas) JungleMidlet.display.getCurrent();
        Image image = Image.createImage(132, 176);
        // Canvas declares paint as protected, so access is opened first; invoke still dispatches
        // to the game canvas's own override.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] pixels = new int[132 * 176];
        // Row-major with a scanline of 132: the pixel at (x, y) is at y * 132 + x.
        image.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        return pixels;
    }

    public static Object get(Class type, Object owner, String name) throws Exception {
        // The field must be declared in type itself; pass null as owner for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void set(Class type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
