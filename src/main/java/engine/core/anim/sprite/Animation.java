/*
 * Loads a frame table once from a text resource and draws one frame at a time by blitting its
 * parts through an ImageSource. The constructor parses every line of entry 0 into integer rows.
 * setFrame picks the row that getPivotX, getPivotY, drawAt and drawAligned then read. drawAligned
 * turns an anchored box position into a pivot position and hands it to drawAt, so both paths place
 * parts the same way. After release the table is gone, so none of these reads can run.
 */
package engine.core.anim.sprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.anim.source.ImageSource;
import engine.core.platform.GameCanvas;
import engine.core.platform.TextPanel;
import engine.core.res.ImagePack;

/**
 * Frames read from entry 0 of the pack "name", one line a frame:
 * width height pivotX pivotY, then item entry x y for each part. A part is entry `entry` of the
 * pack that getImageFor(3, item) names, drawn at (x, y) from the frame's top-left corner.
 */
public class Animation {

    private final ImageSource source;
    private int[][] frames;
    private int frame;

    public Animation(ImageSource source, String name, int frameCount) {
        this.source = source;
        this.frames = new int[frameCount][];
        try {
            // numberLines yields one int row per text line and only the first frameCount rows are
            // kept. If the resource cannot be read, the IOException is caught and every slot stays
            // null.
            System.arraycopy(TextPanel.numberLines(new ImagePack(name, 1, 1).readData(0)), 0, frames, 0, frameCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setFrame(int n) {
        frame = n;
    }

    public int getPivotX() {
        return frames[frame][2];
    }

    public int getPivotY() {
        return frames[frame][3];
    }

    /**
     * Draws the frame with its pivot at (x, y). flags is 0 for every caller.
     */
    public void drawAt(int x, int y, int flags) {
        int[] parts = frames[frame];
        // Parts start after the four header numbers and come in groups of four. A trailing group
        // with fewer than four numbers is skipped by the p + 3 bound.
        for (int p = 4; p + 3 < parts.length; p += 4) {
            ImagePack pack = source.getImageFor(3, parts[p]);
            Image img = pack == null ? null : pack.getImage(parts[p + 1]);
            if (img != null) {
                // With the pivot at (x, y), the frame's top-left is (x - pivotX, y - pivotY). For
                // example, pivot (10, 20) drawn at (100, 100) with a part offset of (4, 0) puts
                // the part at (94, 80). Anchor 20 is TOP|LEFT.
                GameCanvas.graphics.drawImage(img, x - parts[2] + parts[p + 2], y - parts[3] + parts[p + 3], 20);
            }
        }
    }

    /**
     * Draws the frame's width x height box at (x, y) by a Graphics anchor.
     */
    public void drawAligned(int x, int y, int anchor, int flags) {
        int[] box = frames[frame];
        // The anchor bits place the box, then the pivot is added back for drawAt. For example, a
        // box 40 wide drawn HCENTER at x = 120 gives left = 100, and drawAt receives 100 + pivotX.
        int left = (anchor & Graphics.RIGHT) != 0 ? x - box[0] : (anchor & Graphics.HCENTER) != 0 ? x - box[0] / 2 : x;
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - box[1] : (anchor & Graphics.VCENTER) != 0 ? y - box[1] / 2 : y;
        drawAt(left + box[2], top + box[3], flags);
    }

    public void release() {
        frames = null;
    }
}
