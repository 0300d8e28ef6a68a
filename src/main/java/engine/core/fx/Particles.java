/*
 * Keeps the six numbers of an emitter, stored by setup and dropped by release; nothing else reads
 * them.
 */
package engine.core.fx;

/**
 * A particle emitter: kind, particle count, spread and position, life in frames. The map sets
 * one up; nothing draws it.
 */
public class Particles {

    private int[] settings;

    public void setup(int kind, int count, int spread, int x, int y, int life) {
        settings = new int[]{kind, count, spread, x, y, life};
    }

    public void release() {
        settings = null;
    }
}
