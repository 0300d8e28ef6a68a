/*
 * Static slots for equipment and purchases, read and written directly with no instance.
 */
package game;

/**
 * What the player has: the hook in use, the five books (rock, gold, diamond, colour soul,
 * treasure) and the seven hooks. GameScene keeps them in its saved values.
 */
public final class PlayerData {

    public static byte equippedHook;
    public static boolean[] ownedBooks = new boolean[5];
    /**
     * Only the first hook starts unlocked.
     */
    public static boolean[] unlockedHooks = {true, false, false, false, false, false, false};
    public static int selection;
}
