/*
 * Static state of the challenge run; only the best total is persisted, and within this class only
 * finish flushes the settings to storage.
 */
package game;

import engine.core.platform.GameCanvas;

/**
 * The challenge run: its total score and round, and the best total, kept in the settings.
 */
public final class Stats {

    private static final int KEY = 14110;
    public static int score;
    public static int level;
    public static int best;

    public static void init() {
        best = GameCanvas.readSetting(KEY, 0);
    }

    public static void reset() {
        score = 0;
        level = 0;
        // Reset clears the best too and writes the zero, but leaves saving to the caller.
        best = 0;
        GameCanvas.writeSetting(best, KEY);
    }

    public static void setScore(int n) {
        score = n;
    }

    public static void setLevel(int n) {
        level = n;
    }

    /**
     * Ends the run: a better total becomes the best and is saved.
     */
    public static void finish() {
        // Strictly greater: an equal total writes nothing.
        if (score > best) {
            best = score;
            GameCanvas.writeSetting(best, KEY);
            GameCanvas.saveSettings();
        }
    }
}
