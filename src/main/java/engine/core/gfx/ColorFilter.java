/*
 * Builds recoloured copies of MIDP images from their ARGB pixels, either as a palette swap through
 * matching from/to tables or as a blend of each pixel toward a grey. Both read the pixels with
 * getRGB, edit that array and wrap it in a new RGB image with alpha, so the source image is only
 * read.
 */
package engine.core.gfx;

import javax.microedition.lcdui.Image;

/**
 * Swaps colours: each pixel of a colour in from takes the colour at the same place in to.
 */
public class ColorFilter {

    private final int[] from;
    private final int[] to;

    public ColorFilter(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    public Image apply(Image img) {
        int[] pixels = pixels(img);
        for (int p = 0; p < pixels.length; p++) {
            for (int c = 0; c < from.length; c++) {
                // Only the low 24 bits are compared, so entries of from are RGB without alpha. The
                // first match wins, to[c] must also be alpha-free, and the pixel's own alpha is
                // kept.
                if ((pixels[p] & 0xffffff) == from[c]) {
                    pixels[p] = (pixels[p] & 0xff000000) | to[c];
                    break;
                }
            }
        }
        return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
    }

    /**
     * A grey copy of a PNG.
     */
    public static Image createFaded(byte[] png) {
        return blend(Image.createImage(png, 0, png.length), -1, 100);
    }

    /**
     * Moves each pixel weight percent of the way to the grey tint (0..255), or to its own grey
     * when tint is -1. Alpha is kept.
     */
    public static Image blend(Image img, int tint, int weight) {
        int[] pixels = pixels(img);
        for (int p = 0; p < pixels.length; p++) {
            int argb = pixels[p];
            int r = argb >> 16 & 0xff;
            int g = argb >> 8 & 0xff;
            int b = argb & 0xff;
            // Luma weights are 30, 59 and 11 percent. For example, the pixel (200, 100, 0) gives
            // (6000 + 5900) / 100 = 119.
            int target = tint >= 0 ? tint : (r * 30 + g * 59 + b * 11) / 100;
            // Integer division truncates toward zero, so at weight 100 each channel lands exactly
            // on target. At weight 50, a red of 200 with target 119 becomes 200 + (-81 * 50 / 100)
            // = 200 - 40 = 160.
            r += (target - r) * weight / 100;
            g += (target - g) * weight / 100;
            b += (target - b) * weight / 100;
            pixels[p] = (argb & 0xff000000) | r << 16 | g << 8 | b;
        }
        return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
    }

    private static int[] pixels(Image img) {
        int[] pixels = new int[img.getWidth() * img.getHeight()];
        img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return pixels;
    }
}
