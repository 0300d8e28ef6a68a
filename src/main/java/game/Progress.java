/*
 * Keeps the best score and half-stars per level in static arrays, loaded by init and written back
 * by store. save also flushes the settings, while reset only writes them. Within this class, pass
 * is what raises current.
 */
package game;

import engine.core.platform.GameCanvas;

/**
 * Classic mode's progress over 5 scenes of 10 levels, level id = scene * 10 + level, kept in the
 * settings from key 14000.
 */
public final class Progress {

    private static final int KEY = 14000;
    private static final int LEVELS = 50;
    /**
     * The furthest level reached.
     */
    public static int current;
    private static final int[] scores = new int[LEVELS];
    private static final int[] stars = new int[LEVELS];

    public static void init() {
        current = GameCanvas.readSetting(KEY, 0);
        for (int id = 0; id < LEVELS; id++) {
            scores[id] = GameCanvas.readSetting(KEY + 1, id);
            stars[id] = GameCanvas.readSetting(KEY + 1 + LEVELS, id);
        }
    }

    public static void save() {
        store();
        GameCanvas.saveSettings();
    }

    public static void reset() {
        current = 0;
        for (int id = 0; id < LEVELS; id++) {
            scores[id] = 0;
            stars[id] = 0;
        }
        store();
    }

    public static int getScore(int id) {
        return scores[id];
    }

    /**
     * The best half-stars, 0..10.
     */
    public static int getStars(int id) {
        return stars[id];
    }

    public static int getTarget(int id) {
        // Targets rise by 50 per level: level 0 needs 300, level 49 needs 2750.
        return 300 + id * 50;
    }

    public static boolean isUnlocked(int id) {
        return id <= current;
    }

    /**
     * Keeps the best score and half-stars of a passed level and opens the next one.
     */
    public static void pass(int id, int score) {
        scores[id] = Math.max(scores[id], score);
        // Half-stars scale with score over target, capped at 10: level 9 (target 750) scored 1000
        // gives 5000 / 750 = 6.
        stars[id] = Math.max(stars[id], Math.min(10, 5 * score / getTarget(id)));
        // The furthest level only rises, and stops at the last level, 49.
        current = Math.max(current, Math.min(id + 1, LEVELS - 1));
    }

    private static void store() {
        // current takes the base key; scores and half-stars each take a run of fifty keys after
        // it.
        GameCanvas.writeSetting(current, KEY);
        for (int id = 0; id < LEVELS; id++) {
            GameCanvas.writeSetting(scores[id], KEY + 1 + id);
            GameCanvas.writeSetting(stars[id], KEY + 1 + LEVELS + id);
        }
    }
}
