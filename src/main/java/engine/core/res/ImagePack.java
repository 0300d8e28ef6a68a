/*
 * Serves the numbered resources of one folder as raw bytes or as Images. Each Image is cached per
 * entry number, and each greyed or blended copy per entry, tint and weight. getImage, getFaded and
 * getBlended all also set the public image field, which callers can read right after the call.
 * unload empties both caches while the pack stays usable, and dispose drops them for good. path
 * checks every index against count before any resource is opened.
 */
package engine.core.res;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import engine.core.gfx.ColorFilter;

/**
 * A pack of numbered entries shipped as resources: entry i of pack "name" is the resource
 * /name/i. Images are loaded on first use and cached until unload().
 */
public class ImagePack {

    /**
     * The image that the last get call returned.
     */
    public Image image;
    private final String name;
    private final int count;
    private Image[] images;
    /**
     * Copies are keyed by entry, tint and weight as text, so each distinct blend is built once and
     * reused.
     */
    private Hashtable copies = new Hashtable();

    /**
     * count is the number of entries, cacheSize the number of cached image slots.
     */
    public ImagePack(String name, int count, int cacheSize) {
        this.name = name;
        this.count = count;
        this.images = new Image[cacheSize];
    }

    /**
     * Checks that the pack is shipped.
     */
    public void open() throws IOException {
        InputStream in = getClass().getResourceAsStream(path(0));
        if (in == null) {
            throw new IOException("missing pack " + name);
        }
        in.close();
    }

    public byte[] readData(int i) throws IOException {
        InputStream in = getClass().getResourceAsStream(path(i));
        if (in == null) {
            throw new IOException("missing " + path(i));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The resource is read in 1 KB pieces until read returns no more bytes, and the whole of
        // it is returned.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public Image getImage(int i) {
        // A failed load leaves the slot null, so it is tried again on the next call.
        if (images[i] == null) {
            try {
                images[i] = Image.createImage(path(i));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image = images[i];
    }

    /**
     * A copy greyed by level percent, cached like the image itself.
     */
    public Image getFaded(int i, byte level) {
        // level goes straight in as the blend weight with tint -1, so each pixel moves toward its
        // own grey.
        return image = copy(i, -1, level);
    }

    /**
     * A copy that keeps percent of each pixel and mixes in the rest of the grey tint (0..255).
     */
    public Image getBlended(int i, byte tint, int percent) {
        // tint is made unsigned by & 0xff, so byte -1 means 255, not the own-grey case. The weight
        // is 100 - percent, so percent 70 moves each pixel 30% toward the tint.
        return image = copy(i, tint & 0xff, 100 - percent);
    }

    private Image copy(int i, int tint, int weight) {
        String key = i + "/" + tint + "/" + weight;
        Image copy = (Image) copies.get(key);
        // getImage loads and caches the source first. If it cannot be loaded, null is returned and
        // nothing is cached.
        if (copy == null && getImage(i) != null) {
            copy = ColorFilter.blend(images[i], tint, weight);
            copies.put(key, copy);
        }
        return copy;
    }

    /**
     * Drops the cached images. A later get loads them again.
     */
    public void unload() {
        // A new array of the same size keeps every entry index that getImage accepts valid.
        images = new Image[images.length];
        copies.clear();
    }

    /**
     * Frees the pack: it serves nothing afterwards.
     */
    public void dispose() {
        images = null;
        copies = null;
        image = null;
    }

    private String path(int i) {
        // An entry outside 0..count-1 is rejected before any resource is opened; for example,
        // count 5 accepts 0 to 4.
        if (i < 0 || i >= count) {
            throw new IllegalArgumentException(name + " has no entry " + i);
        }
        return "/" + name + "/" + i;
    }
}
