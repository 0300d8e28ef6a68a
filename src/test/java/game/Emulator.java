/*
 * Launches the game headless with an in-memory record store on a 240 by 320 device, then drives it
 * by calling the canvas's key handlers and watching static fields. Classes of the same name on the
 * test's own class path would be distinct types with their own statics, so every lookup goes
 * through the MIDlet's loader. Most helpers poll with until, so a stuck game surfaces as an
 * AssertionError rather than a hang.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator without a window, as the emulator loads it, and
 * plays it by keys. The game's classes live in the emulator's class loader, so its state is read
 * and set by name.
 */
final class Emulator {

    static final int NO_KEY = 268435455;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Set once start has found the MIDlet; null means start has not finished.
     */
    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        // Repeat calls return at once, so any test class can call start.
        if (loader != null) {
            return;
        }
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "game.STA"});
        until(() -> MIDletBridge.getCurrentMIDlet() != null && get("game.STA", "instance") != null, 10000);
        MIDlet midlet = (MIDlet) get("game.STA", "instance");
        loader = midlet.getClass().getClassLoader();
        // Screen 0 is the intro; start returns only when the game has reached it.
        until(() -> screen() == 0, 10000);
    }

    static Class<?> type(String name) throws Exception {
        // Before loader is set, during start, the running MIDlet's loader is used.
        return Class.forName(name, true, loader != null ? loader : MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        // getDeclaredField looks only at the class itself, not its superclasses, so owner must be
        // the declaring class.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A field of an object, or a static one when owner is a class name.
     */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    /**
     * Calls a method by name and argument count, static when owner is a class name.
     */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // The first declared method with this name and arity wins, so among overloads of equal
            // arity the order reflection returns decides; boxed arguments unbox into primitive
            // parameters.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int screen() throws Exception {
        return num("game.GameScreen", "screenId");
    }

    static Object gameScreen() throws Exception {
        return get(get(get("game.STA", "instance"), "canvas"), "screen");
    }

    static Object scene() throws Exception {
        return get(gameScreen(), "scene");
    }

    /**
     * Presses and releases a key, each seen by a frame of its own.
     */
    static void press(int key) throws Exception {
        Object canvas = get(get("game.STA", "instance"), "canvas");
        call(canvas, "keyPressed", key);
        // Waiting for pressedKey to read NO_KEY again and then sleeping keeps the release from
        // arriving before the press has been handled.
        until(() -> num("engine.core.platform.GameCanvas", "pressedKey") == NO_KEY, 2000);
        Thread.sleep(120);
        call(canvas, "keyReleased", key);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    static boolean dialogOpen() throws Exception {
        return (Boolean) call("engine.core.platform.Dialog", "isOpen");
    }

    /**
     * The message the dialog shows, its lines joined; "" for none.
     */
    static String message() throws Exception {
        String[] lines = (String[]) get("engine.core.platform.Dialog", "message");
        return lines == null ? "" : String.join("", lines);
    }

    /**
     * Closes messages and guides with a key that no screen reads.
     */
    static void dismiss() throws Exception {
        while (!message().isEmpty()) {
            // The char '0' widens to its character code.
            press('0');
        }
    }

    static void awaitScreen(int id) throws Exception {
        until(() -> screen() == id, 15000);
        // Gives the new screen time to open any message before dismiss looks for one.
        Thread.sleep(150);
        dismiss();
    }

    /**
     * From wherever the game is, back to the main menu.
     */
    static void toMenu() throws Exception {
        // At most 20 rounds; screen 6 needs its leave question confirmed with the left soft key,
        // and screen 9 is left to pass by itself.
        for (int tries = 0; screen() != 2 && tries < 20; tries++) {
            dismiss();
            if (screen() == 0) {
                press(FIRE);
            } else if (screen() == 6) {
                press(RIGHT_SOFT);
                press(LEFT_SOFT);
            } else if (screen() != 9) {
                press(RIGHT_SOFT);
            }
            Thread.sleep(300);
        }
        // Throws if the menu was not reached within the wait.
        awaitScreen(2);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void until(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms; an exception from the condition propagates at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
