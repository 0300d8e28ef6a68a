/*
 * Both public methods share one routine that turns the value into decimal text and draws one
 * equal-sized cell per character, the column from the digit and the row from the style. They
 * differ only in whether x is the left or the right edge.
 */
package game;

import javax.microedition.lcdui.Image;

import engine.core.gfx.Drawing;

/**
 * Numbers drawn from a digit strip of cols columns (the digits 0-9) and rows rows (the styles).
 */
public final class NumberFont {

    /**
     * Draws value starting at x.
     */
    public static void drawNumber(Image img, int value, int cols, int rows, int style, int x, int y, int anchor) {
        draw(img, value, cols, rows, style, x, y, anchor, false);
    }

    /**
     * Draws value so that it ends at x.
     */
    public static void drawDigits(Image img, int value, int cols, int rows, int style, int x, int y, int anchor) {
        draw(img, value, cols, rows, style, x, y, anchor, true);
    }

    private static void draw(Image img, int value, int cols, int rows, int style, int x, int y, int anchor, boolean endAtX) {
        String digits = String.valueOf(value);
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        if (endAtX) {
            // Right alignment: 305 with 8-pixel cells and x 100 starts drawing at 76.
            x -= digits.length() * w;
        }
        for (int i = 0; i < digits.length(); i++) {
            Drawing.drawRegion(img, x + i * w, y, (digits.charAt(i) - '0') * w, style * h, w, h, anchor);
        }
    }
}
