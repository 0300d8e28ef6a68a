/*
 * Creates the canvas on the first start and hands it the display; later starts, after a pause,
 * only resume the music.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import engine.core.platform.GameCanvas;

/**
 * The MIDlet: shows the game canvas and starts its loop. Pausing stops the music, and the next
 * start plays it again.
 */
public class STA extends MIDlet {

    public static STA instance;
    private GameCanvas canvas;

    protected void startApp() {
        // A later startApp follows pauseApp, so the existing canvas and its loop are reused rather
        // than built again.
        if (canvas != null) {
            GameScreen.resumeTrack();
            return;
        }
        instance = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        if (canvas.screen != null) {
            canvas.screen.pauseTrack();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopTrack();
    }
}
