/*
 * Holds one question and one message as static state, and paint draws both each frame. ask and
 * show set opened, and the next paint reads no key, so the press that opened a dialog cannot
 * answer or close it. While a message is up it takes the key and the question waits beneath it.
 * Once the message is gone, the frame's key sets confirmed or cancelled, and these stay set until
 * acknowledge or close. Callers poll isOpen, isConfirmed and isCancelled from their input
 * handling.
 */
package engine.core.platform;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import engine.core.gfx.Drawing;
import game.GameScreen;

/**
 * The one dialog drawn over every screen: a question with two soft-key answers, and a message
 * above it that closes on a key or after its frames. A dialog does not take the key press that
 * opened it as its answer.
 */
public final class Dialog {

    private static String[] question;
    private static String yes;
    private static String no;
    private static boolean confirmed;
    private static boolean cancelled;
    private static String[] message;
    private static int messageFrames;
    private static boolean opened;

    public static void init() {
        close();
        message = null;
    }

    /**
     * Shows a message for frames paints, or until a key when frames is -1.
     */
    public static void show(String text, int frames) {
        // The text is wrapped to 184 pixels so it fits inside the 200-pixel box that box draws.
        message = TextPanel.wrap(text, '\n', 184);
        messageFrames = frames;
        opened = true;
    }

    public static void ask(String text, String yesLabel, String noLabel) {
        question = TextPanel.wrap(text, '\n', 184);
        yes = yesLabel;
        no = noLabel;
        // A new question starts with no answer, so a confirm left from an earlier question cannot
        // carry over.
        acknowledge();
        opened = true;
    }

    public static boolean isOpen() {
        return question != null || message != null;
    }

    public static boolean isConfirmed() {
        return confirmed;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Forgets the answer given.
     */
    public static void acknowledge() {
        confirmed = false;
        cancelled = false;
    }

    /**
     * Closes the question. A message shown stays until its key or frames.
     */
    public static void close() {
        question = null;
        acknowledge();
    }

    public static void paint(Graphics g) {
        int key = opened ? GameCanvas.NO_KEY : GameCanvas.keyCode;
        opened = false;
        if (question != null) {
            box(g, question);
            GameScreen.drawLeftText(yes, 16777215);
            GameScreen.drawRightText(no, 16777215);
        }
        if (message != null) {
            box(g, message);
            // A key closes the message at once. Otherwise a positive count drops by one each paint
            // and closes the message at zero, so 40 lasts 40 paints. With -1 the count is never
            // decremented, so only a key closes it.
            if (key != GameCanvas.NO_KEY || messageFrames > 0 && --messageFrames == 0) {
                message = null;
            }
        } else if (question != null && !confirmed && !cancelled) {
            // Keys -6, -5 and 5 confirm, and -7 cancels. Any other key leaves both false, so the
            // question keeps waiting; once an answer is set, further keys are ignored until it is
            // acknowledged.
            confirmed = key == -6 || key == -5 || key == Canvas.KEY_NUM5;
            cancelled = key == -7;
        }
    }

    private static void box(Graphics g, String[] lines) {
        int h = lines.length * (GameCanvas.fontHeight + 2) + 16;
        // The box is centred on y = 160. For example, two lines with font height 16 give h = 2 *
        // 18 + 16 = 52 and top = 134.
        int top = 160 - h / 2;
        Drawing.fillTranslucent(20, top, 200, h, 0x3a2000, 220);
        g.setColor(0xffd24a);
        g.drawRect(20, top, 199, h - 1);
        g.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 120, top + 8 + i * (GameCanvas.fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
