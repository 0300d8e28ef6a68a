/*
 * Reads the catalogue from number lines and answers three questions about it: which image a kind
 * draws, which kind a level spawns by weighted chance, and which gold kind is closest in size to
 * another. A kind is its row index in kinds, in catalogue order.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Image;

import engine.core.platform.TextPanel;

/**
 * The catalogue of catchable things, one line a kind:
 * type value weight size image base grow, then its name. Types: 0 rock, 1 gold, 2 diamond,
 * 3 colour soul, 4 the scene's treasure (image + scene), 5 bomb. A level of id n picks a kind with
 * the chance base + grow * n among all kinds.
 */
public final class Inventory {

    public static final int TYPE = 0;
    public static final int VALUE = 1;
    public static final int WEIGHT = 2;
    public static final int SIZE = 3;
    private static final int IMAGE = 4;
    private static final int BASE = 5;
    private static final int GROW = 6;
    /**
     * One row per kept line, read through the column constants above; every row holds at least
     * seven numbers.
     */
    public final int[][] kinds;
    private final GameScreen screen;

    public Inventory(byte[] data, GameScreen screen) {
        this.screen = screen;
        int[][] lines = TextPanel.numberLines(data);
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            // Shorter lines are dropped and kept ones packed to the front of the same array, so
            // kind numbers skip dropped lines.
            if (lines[i].length >= 7) {
                lines[n++] = lines[i];
            }
        }
        kinds = new int[n][];
        System.arraycopy(lines, 0, kinds, 0, n);
    }

    public Image getImage(int kind, int scene) {
        int[] k = kinds[kind];
        // Treasure kinds (type 4) add the scene to their image index, so one row serves every
        // scene.
        return screen.getImageFor(3, 0).getImage(k[IMAGE] + (k[TYPE] == 4 ? scene : 0));
    }

    /**
     * A kind for level id, by the catalogue's chances.
     */
    public int pick(Random random, int id) {
        int total = 0;
        for (int k = 0; k < kinds.length; k++) {
            total += kinds[k][BASE] + kinds[k][GROW] * id;
        }
        // Masking the sign bit keeps r in 0..total-1; a total of zero throws ArithmeticException.
        int r = (random.nextInt() & 0x7fffffff) % total;
        int k = 0;
        // With weights 3 and 5 and r 4, the loop leaves 1 after the first kind, then -4, and
        // returns kind 1.
        while ((r -= kinds[k][BASE] + kinds[k][GROW] * id) >= 0) {
            k++;
        }
        return k;
    }

    /**
     * The gold kind nearest in size to kind.
     */
    public int goldFor(int kind) {
        int best = kind;
        for (int k = 0; k < kinds.length; k++) {
            // The first gold row always replaces kind and later ones must be strictly closer, so
            // ties keep the earlier row; with no gold, kind comes back. Size 30 against golds of
            // 10 then 40: 10 is taken, then 40 (10 < 20).
            if (kinds[k][TYPE] == 1 && (best == kind
                    || Math.abs(kinds[k][SIZE] - kinds[kind][SIZE]) < Math.abs(kinds[best][SIZE] - kinds[kind][SIZE]))) {
                best = k;
            }
        }
        return best;
    }
}
