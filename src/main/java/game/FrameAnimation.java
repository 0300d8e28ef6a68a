/*
 * Steps through one of the shared frame tables and draws the current frame from
 * GameScene.interfacePack. loadTables must run before setSequence, which picks a table and resets
 * to frame 0. In mode 1, advance moves on one frame per call, and paint draws the current frame at
 * the given point plus that frame's own offset.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a sequence of GameData's tables. Sequence n is valueTable[n]: a frame is three numbers,
 * an entry of the interface pack and its offset x, y.
 */
public final class FrameAnimation {

    private static int[][] sequences;
    private int[] frames;
    private int frame;
    private int mode;
    private boolean loop;
    private int x;
    private int y;

    /**
     * The names only label the sequences; a sequence is picked by its number.
     */
    public static void loadTables(String[] nameTable, int[][] valueTable) {
        sequences = valueTable;
    }

    /**
     * Mode 1 plays: advance() steps through the frames. Mode 0 holds the frame shown.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setSequence(int n) {
        frames = sequences[n];
        frame = 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g, int x, int y, int anchor, int flags) {
        Image img = GameScene.interfacePack.getImage(frames[frame * 3]);
        // Offsets come from the frame itself; for example, the cursor sequences rise by 2 and then
        // 4 pixels.
        g.drawImage(img, x + frames[frame * 3 + 1], y + frames[frame * 3 + 2], anchor);
    }

    /**
     * Steps to the next frame; at the end a loop starts again and anything else stays.
     */
    public void advance() {
        // Each frame is three numbers, so frame * 3 reaching the length means one past the last
        // frame. For example, a 12-number sequence has frames 0..3, and frame 4 wraps to 0 or
        // falls back to 3.
        if (mode == 1 && ++frame * 3 >= frames.length) {
            frame = loop ? 0 : frame - 1;
        }
    }
}
