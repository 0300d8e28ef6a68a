/*
 * Subclasses the MIDP GameCanvas and runs the game on its own thread. start spawns run, which
 * loads the GameScreen in stages and then loops, applying any pending screen change and painting
 * once per 50 ms frame. Key events arrive on the UI thread and are latched into pressedKey; run
 * copies that into keyCode at the top of each frame, so a press is seen for one frame, while
 * repeatKey follows the key held until release. The class also keeps the shared Graphics and font,
 * index and random helpers, and a Hashtable of int settings that loadSettings and saveSettings
 * move to and from one RMS record.
 */
package engine.core.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import engine.core.gfx.Drawing;
import game.GameScreen;
import game.STA;

/**
 * The full-screen canvas and its frame loop. It holds the one Graphics every screen draws on,
 * the key of each frame and the settings store kept in RMS.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

    /**
     * keyCode and repeatKey hold this when no key is pressed or held.
     */
    public static final int NO_KEY = 268435455;
    /**
     * This is the target frame length; the loop sleeps for whatever is left of it.
     */
    private static final int FRAME_MILLIS = 50;
    private static final String STORE_NAME = "settings";
    public static Font font;
    public static int fontHeight;
    public static Graphics graphics;
    public static int keyCode = NO_KEY;
    public static int repeatKey = NO_KEY;
    public static int volume = 50;
    private static int pressedKey = NO_KEY;
    private static boolean running;
    private static boolean activated;
    private static final Hashtable settings = new Hashtable();
    private static final Random random = new Random();
    public GameScreen screen;

    static {
        // These are set in the static initializer, so font and fontHeight are ready before any
        // canvas or screen is built.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
    }

    public GameCanvas() {
        // Passing false keeps keyPressed and keyReleased events coming, and the frame loop reads
        // its keys from them.
        super(false);
        setFullScreenMode(true);
        // One Graphics serves the whole run. Everything draws into the off-screen buffer, and
        // flushGraphics shows it.
        graphics = getGraphics();
        graphics.setFont(font);
    }

    public final void start() {
        running = true;
        // The loop runs on its own thread, so key events on the UI thread still reach keyPressed
        // while it paints.
        new Thread(this).start();
    }

    /**
     * Runs the loading stages once, opens the intro, then draws a frame every 50 ms. The key
     * pressed since the last frame is this frame's keyCode.
     */
    public final void run() {
        screen = new GameScreen(this);
        try {
            // There are ten stages, 0 to 90 in steps of 10. An IOException stops the remaining
            // stages, but the intro still opens.
            for (int stage = 0; stage <= 90; stage += 10) {
                screen.loadStage(stage);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        screen.changeScreen(0);
        while (running) {
            long start = System.currentTimeMillis();
            // Taking and clearing pressedKey here makes a press visible for a single frame. A
            // second press within the same frame replaces the first.
            keyCode = pressedKey;
            pressedKey = NO_KEY;
            screen.applyScreenChange();
            screen.paint(graphics);
            flushGraphics();
            // For example, a frame that took 30 ms sleeps 20 ms, and one that took 48 ms or more
            // still sleeps 5 ms.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected final void keyPressed(int key) {
        pressedKey = key;
        repeatKey = key;
    }

    protected final void keyReleased(int key) {
        repeatKey = NO_KEY;
    }

    /**
     * Clearing all three keys means a press made before this call cannot act on the next frame.
     */
    public static void resetKeys() {
        keyCode = NO_KEY;
        repeatKey = NO_KEY;
        pressedKey = NO_KEY;
    }

    /**
     * Stops the frame loop and ends the MIDlet.
     */
    public static void quit() {
        // Once the loop is stopped, further calls do nothing, so the MIDlet is notified only once.
        if (!running) {
            return;
        }
        running = false;
        GameScreen.stopTrack();
        STA.instance.notifyDestroyed();
    }

    public static void clear(int color) {
        graphics.setColor(color);
        // 240 x 320 is the screen size that all drawing in the game uses.
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void drawMirrored(Image img, int x, int y, int anchor) {
        drawTransformed(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawPart(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        Drawing.drawRegion(img, x, y, srcX, srcY, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With wrap, i + 1 in 0..n-1 wrapping round to 0; without, it stops at n - 1.
     */
    public static int next(int i, int n, boolean wrap) {
        // For example, with n = 5, next(4) is 0 with wrap and stays 4 without it.
        return i + 1 < n ? i + 1 : (wrap ? 0 : n - 1);
    }

    /**
     * With wrap, i - 1 in 0..n-1 wrapping round to n - 1; without, it stops at 0.
     */
    public static int previous(int i, int n, boolean wrap) {
        return i > 0 ? i - 1 : (wrap ? n - 1 : 0);
    }

    /**
     * A whole number from lo to hi, both included.
     */
    public static int random(int lo, int hi) {
        // Masking the sign bit keeps the remainder non-negative. For example, random(1, 6) takes a
        // value mod 6 and adds 1.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    public static void setActivated(boolean value) {
        activated = value;
    }

    public static boolean isActivated() {
        return activated;
    }

    /**
     * Reads the store back from RMS. The full version counts as activated when a billing success
     * was saved under 14193 or 14209.
     */
    public static void loadSettings() {
        settings.clear();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                // The record layout is a count followed by that many key/value int pairs, all held
                // in record 1.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int n = in.readInt(); n > 0; n--) {
                    settings.put(new Integer(in.readInt()), new Integer(in.readInt()));
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after the table is refilled, so the activation flag follows the stored values
        // and is false when the store was empty.
        activated = readSetting(14193, 0) == 1 || readSetting(14209, 0) == 1;
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The table is written whole, in the layout that loadSettings reads back.
            out.writeInt(settings.size());
            for (Enumeration keys = settings.keys(); keys.hasMoreElements(); ) {
                Integer key = (Integer) keys.nextElement();
                out.writeInt(key.intValue());
                out.writeInt(((Integer) settings.get(key)).intValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Record 1 is replaced when it exists and created otherwise, so the store keeps a
            // single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value stored at key + index, 0 when none is.
     */
    public static int readSetting(int key, int index) {
        // Keys are flat ints, so a block of values lives at key, key + 1 and so on. For example,
        // readSetting(14225, 3) reads key 14228.
        Integer value = (Integer) settings.get(new Integer(key + index));
        return value == null ? 0 : value.intValue();
    }

    public static void writeSetting(int value, int key) {
        // Only the in-memory table changes; nothing is persisted until saveSettings.
        settings.put(new Integer(key), new Integer(value));
    }
}
