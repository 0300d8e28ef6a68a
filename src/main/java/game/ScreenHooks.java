/*
 * Holds a frame counter that only the activation screen uses; leaving any screen clears it, so
 * each visit to 121 waits the full minimum again.
 */
package game;

import engine.core.platform.Billing;

/**
 * Runs around every screen change and paint. On the activation screen 121 it waits for
 * Billing's answer, then shows it on 120.
 */
final class ScreenHooks {

    /**
     * 激活中 shows at least this many frames.
     */
    private static final int MIN_WAIT = 30;
    private final GameScreen screen;
    private int frames;

    ScreenHooks(GameScreen screen) {
        this.screen = screen;
    }

    void onLeave() {
        frames = 0;
    }

    /**
     * No screen needs more on entering than GameScreen does.
     */
    void onEnter() {
    }

    void onPaint() {
        // Short-circuiting counts frames only on screen 121; the result shows once both the wait
        // and Billing's message are there.
        if (GameScreen.screenId == 121 && ++frames > MIN_WAIT && Billing.getMessage() != null) {
            screen.showActivationResult();
        }
    }
}
