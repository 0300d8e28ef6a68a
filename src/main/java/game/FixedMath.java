/*
 * Converts degrees to radians and scales the double result by 65536, so 1.0 becomes 65536. For
 * example, sin(30) is 32767, because the cast truncates 32767.99.
 */
package game;

/**
 * Sine and cosine of whole degrees in 16.16 fixed point.
 */
public final class FixedMath {

    public static int sin(int deg) {
        return (int) (Math.sin(Math.toRadians(deg)) * 65536);
    }

    public static int cos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 65536);
    }
}
