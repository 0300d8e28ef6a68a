/*
 * Static helpers that draw onto GameCanvas.graphics: a clipped region blit routed through
 * GameScreen.drawClipped, and a translucent rectangle fill. The fill keeps one cached RGB image
 * and rebuilds it only when the size or the colour changes, so the same box filled every frame
 * reuses it. init drops that cache.
 */
package engine.core.gfx;

import javax.microedition.lcdui.Image;

import engine.core.platform.GameCanvas;
import game.GameScreen;

/**
 * Drawing on GameCanvas.graphics beyond what Graphics does by itself.
 */
public final class Drawing {

    private static Image translucent;
    private static int translucentKey;

    /**
     * Forgets the cached translucent fill.
     */
    public static void init() {
        translucent = null;
    }

    /**
     * Draws a w x h region of img by clipping, so that a region past the image's edge draws
     * what there is.
     */
    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        GameScreen.drawClipped(GameCanvas.graphics, img, x, y, srcX, srcY, w, h, anchor);
    }

    /**
     * Fills a rectangle with color at alpha (0..255).
     */
    public static void fillTranslucent(int x, int y, int w, int h, int color, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int argb = alpha << 24 | color & 0xffffff;
        // The key mixes size and ARGB. Because width and height are also checked before reuse, two
        // fills of the same size share the cached image only when their colour and alpha match.
        int key = (w * 31 + h) * 31 + argb;
        if (translucent == null || translucentKey != key || translucent.getWidth() != w || translucent.getHeight() != h) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            translucent = Image.createRGBImage(pixels, w, h, true);
            translucentKey = key;
        }
        // Anchor 20 is TOP|LEFT, so (x, y) is the rectangle's top-left corner.
        GameCanvas.graphics.drawImage(translucent, x, y, 20);
    }
}
