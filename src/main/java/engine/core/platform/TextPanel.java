/*
 * Measures and breaks text with GameCanvas.font. wrap, measureLines and setBounds all walk the
 * text through lineEnd, which ends a line just after a break character or before the character
 * that would overflow the width. An instance keeps a text, wraps it when setBounds is called and
 * hands lines out by index. The static helpers serve dialogs, scroll bars and numeric tables, and
 * numberLines turns each text line into the integers found on it.
 */
package engine.core.platform;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A text wrapped into lines of GameCanvas.font that fit a width in pixels.
 */
public class TextPanel {

    public int lineCount;
    /**
     * Because the text starts empty, setBounds before setText gives zero lines.
     */
    private String text = "";
    private String[] lines = new String[0];
    private int color;
    private int style;
    private int height;

    public TextPanel() {
    }

    public TextPanel(byte[] utf8) {
        setText(decode(utf8));
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Wraps the text to width w and sets lineCount; h is the height the text is shown in.
     */
    public void setBounds(int w, int h) {
        lines = wrap(text, '\n', w);
        lineCount = lines.length;
        height = h;
    }

    public String getLine(int i) {
        // An index at or past lineCount gives an empty string, as does any index before setBounds
        // is called.
        return i < lineCount ? lines[i] : "";
    }

    /**
     * Splits text at br and wherever the next character would pass width pixels. The lines
     * leave br out.
     */
    public static String[] wrap(String text, char br, int width) {
        Vector found = new Vector();
        for (int start = 0, end; start < text.length(); start = end) {
            end = lineEnd(text, start, br, width);
            // A line keeps everything up to end but drops a trailing br. For example, "ab\ncd"
            // gives "ab" and "cd", and a br at the start of a line gives an empty line.
            found.addElement(text.substring(start, end > start && text.charAt(end - 1) == br ? end - 1 : end));
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * {line count, length of each line} for at most max lines; a length counts the line's br.
     */
    public static byte[] measureLines(String text, int width, int max) {
        byte[] result = new byte[max + 1];
        int n = 0;
        for (int start = 0, end; start < text.length() && n < max; start = end) {
            end = lineEnd(text, start, '\n', width);
            // Lengths are in characters and include the br, so adding them up gives offsets into
            // text.
            result[++n] = (byte) (end - start);
        }
        result[0] = (byte) n;
        // The result is cut to n + 1 bytes, so empty text gives {0}.
        byte[] trimmed = new byte[n + 1];
        System.arraycopy(result, 0, trimmed, 0, n + 1);
        return trimmed;
    }

    /**
     * Draws a scroll bar w x h whose thumb shows rows first..first+visible of total. x is its
     * margin from the right edge, as the text's is from the left.
     */
    public static void drawScrollBar(int x, int y, int first, int visible, int total, int w, int h) {
        int left = 240 - x - w;
        // For example, with h = 100 and 5 of 20 rows visible, the thumb is 25 pixels. With first =
        // 15 it sits at y + 75, the bottom of the bar.
        int thumb = h * visible / total;
        // Math.max keeps the divisor at 1 or more when every row is visible.
        int top = y + (h - thumb) * first / Math.max(1, total - visible);
        GameCanvas.graphics.setColor(0x6a4a20);
        GameCanvas.graphics.fillRect(left, y, w, h);
        GameCanvas.graphics.setColor(0xffe08a);
        GameCanvas.graphics.fillRect(left + 1, top, w - 2, thumb);
    }

    /**
     * The numbers of each line of a UTF-8 text, one array a line.
     */
    public static int[][] numberLines(byte[] utf8) {
        // A width of Integer.MAX_VALUE means lines break only at '\n'.
        String[] rows = wrap(decode(utf8), '\n', Integer.MAX_VALUE);
        int[][] result = new int[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            // The trailing space ends the last number, so one loop handles every number. For
            // example, "12 -3 x7" gives {12, -3, 7}.
            String line = rows[r] + " ";
            int[] values = new int[line.length()];
            int n = 0;
            for (int i = 0, start = -1; i < line.length(); i++) {
                char c = line.charAt(i);
                // A number is a run of digits and '-' characters; any other character ends it.
                if (c == '-' || c >= '0' && c <= '9') {
                    start = start < 0 ? i : start;
                } else if (start >= 0) {
                    values[n++] = Integer.parseInt(line.substring(start, i));
                    start = -1;
                }
            }
            result[r] = new int[n];
            System.arraycopy(values, 0, result[r], 0, n);
        }
        return result;
    }

    private static int lineEnd(String text, int start, char br, int width) {
        int w = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == br) {
                return i + 1;
            }
            w += GameCanvas.font.charWidth(c);
            // The i > start test forces at least one character per line, so a glyph wider than
            // width still advances and the loop ends.
            if (w > width && i > start) {
                return i;
            }
        }
        return text.length();
    }

    private static String decode(byte[] utf8) {
        try {
            return new String(utf8, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is not supported, the platform's default encoding is used instead.
            return new String(utf8);
        }
    }
}
