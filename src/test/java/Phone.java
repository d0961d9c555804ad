import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The packaged MIDlet jar run in MicroEmulator in-process, started the way
 * org.microemu.app.Headless starts it, so MainMidlet is created by the host
 * and loaded by its MIDlet class loader. The game's classes live in that
 * loader, so they are reached by name.
 */
public class Phone {
    static final String DEVICE = "org/microemu/device/default/device.xml";
    /**
     * Key codes the tests send for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final Common emulator;
    MIDlet midlet;

    Phone(String... args) {
        // A context with no window. Resources are read through the running MIDlet's class, so they
        // come from the jar's loader, not the test class path.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Platform requests are always refused.
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        // MicroEmulator keeps the device of the phone before: each phone starts on a new default device
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DEVICE, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }

        // Record stores are kept in memory. Extra arguments come before the jar path, which must
        // stay last.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--quiet"));
        params.addAll(Arrays.asList(args));
        params.add("target/sniper.jar");
        emulator.initParams(params, new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet from the jar (again: the record stores stay). */
    Phone start() {
        // The MIDlet is read only after initMIDlet, since only then does the bridge hold the new
        // instance.
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        return this;
    }

    /** Closes the MIDlet as its Exit command does: destroyApp, then notifyDestroyed to the host. */
    void quit() {
        // A closed MIDlet has no current screen. Quitting twice, from a test and then from @After,
        // therefore destroys it only once.
        if (current() != null) {
            call(midlet, "destroyApp", false);
            midlet.notifyDestroyed();
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The screen shown, or null once the MIDlet is closed. */
    Displayable current() {
        // A MIDlet without a context has been destroyed. Asking its display then would fail.
        return MIDletBridge.getMIDletContext(midlet) == null ? null : display().getCurrent();
    }

    /**
     * The key stays down 80 ms and the next action waits 40 ms, so a game that reads keys per
     * frame sees both the press and the release.
     */
    void press(int key) {
        display().keyPressed(key);
        sleep(80);
        display().keyReleased(key);
        sleep(40);
    }

    /**
     * Unlike press, there is no pause after the release.
     */
    void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
    }

    /** Gives a command on the current screen and waits until the next screen is shown. */
    void command(String field) {
        Displayable before = current();
        display().commandAction((Command)get(midlet, field), before);
        waitFor("next screen", () -> current() != before);
    }

    /**
     * Selects the first entry whose label equals the given one and sends SELECT_COMMAND, as a
     * select key would. It fails if no entry matches.
     */
    void choose(String label) {
        waitFor("a list", () -> current() instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                waitFor("next screen", () -> current() != list);
                return;
            }
        }
        fail("no entry " + label);
    }

    interface Check { boolean ok() throws Exception; }

    /**
     * Polls every 10 ms for up to 15 s. Exceptions from the check, such as unboxing a field that
     * is still null, become AssertionError naming what was awaited. fail() throws an Error, so the
     * catch does not wrap it.
     */
    void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** From the loading screen, any key opens the main menu. */
    Phone toMenu() {
        // Waits until the canvas exists and its loadProgress reads 0 before a key may leave the
        // loading screen.
        waitFor("loading", () -> current() != null && canvas() != null && (Integer)get(canvas(), "loadProgress") == 0);
        press('5');
        waitFor("main menu", () -> current() == get(midlet, "mainMenu"));
        return this;
    }

    /** Play entry of the main menu: the in-game menu, or the difficulty menu the first time. */
    void play() {
        // The label is taken from the command itself, so the choice follows the current language
        // and the game's running state.
        choose(((Command)get(midlet, (Boolean)get(midlet, "gameRunning") ? "resumeCommand" : "playCommand")).getLabel());
        waitFor("game screen", () -> current() == canvas());
    }

    /** Waits for the canvas mode, then for the next frames, as a player's eye does. */
    void waitMode(int mode) {
        // The mode alone is not enough: the level must also have finished loading. The 100 ms
        // sleep lets a few frames draw.
        waitFor("mode " + mode, () -> mode() == mode && !(Boolean)get(game(), "loading"));
        sleep(100);
    }

    /** Fires once the gun is ready again (half a second after the last shot). */
    void fire() {
        // 550 ms leaves 50 ms of margin over the half second between shots.
        waitFor("gun ready", () -> gameInt("elapsed") > gameInt("lastShot") + 550);
        press('5');
    }

    Object canvas() { return get(midlet, "gameCanvas"); }
    /**
     * The game state read here is static, so the class itself is returned and get() reads its
     * static fields.
     */
    Class<?> game() { return type("GameCanvas"); }
    int mode() { return (Integer)get(game(), "mode"); }
    int gameInt(String name) { return (Integer)get(game(), name); }

    DataInputStream record(String name) {
        return (DataInputStream)call(midlet, "openRecord", name);
    }

    Class<?> type(String name) {
        try {
            // Game classes must come from the MIDlet's loader. The test's own loader would give
            // other classes or none.
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object make(String type, Object... args) {
        try {
            // Only the number of arguments is matched, and the first such constructor is taken.
            // Overloads of equal length are not told apart.
            for (Constructor<?> c : type(type).getDeclaredConstructors()) {
                if (c.getParameterCount() == args.length) {
                    c.setAccessible(true);
                    return c.newInstance(args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no constructor " + type);
    }

    /** A field of an object, or a static field when the owner is a Class. */
    static Object get(Object owner, String name) {
        try {
            // Since a Class owner means static fields, the fields of a Class object itself cannot
            // be read this way.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Object owner, String name) {
        // Walks up to the superclasses, so inherited private fields are found. The field of the
        // most derived class wins.
        for (Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls a method of an object, or a static method when the owner is a Class. */
    static Object call(Object owner, String name, Object... args) {
        // Matches by name and argument count only, taking the first found, from the most derived
        // class up.
        for (Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(owner instanceof Class ? null : owner, args);
                    } catch (Exception e) {
                        // Reflection wraps what the method threw, so its cause is reported
                        // instead.
                        throw new AssertionError(name, e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
