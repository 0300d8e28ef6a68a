/*
 * Runs as one long session against a single game: tests sort by name, and each picks up the
 * screen, money and progress earlier ones left, which is why names like kz and nz slot a test in
 * after k and n. Reflection sets up what keys would take long to reach, such as the furthest level
 * or a hand-made layout, and keys play the rest.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job played by keys in the running game, in the order a player meets them. The last test
 * ends the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Catalogue kinds (raw entry 2).
     */
    static final int SMALL_ROCK = 0, BIG_GOLD = 4, BOMB = 8;

    /**
     * start is idempotent, so the game launches once for the whole class.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    /**
     * Moves the main menu's selection to the slot of an action and opens it. Slots 2 and 3 hold
     * actions 3 and 2 (GameScreen's nibble table).
     */
    static void choose(int action) throws Exception {
        // indexOf takes the character code of the action digit: action 2 gives slot 3, action 3
        // gives slot 2.
        int slot = "0132456".indexOf('0' + action);
        // Steps one row at a time toward the slot, reading menuIndex again after every press.
        while (num(gameScreen(), "menuIndex") != slot) {
            press(num(gameScreen(), "menuIndex") < slot ? DOWN : UP);
        }
        press(FIRE);
    }

    static int[] saved() throws Exception {
        // The live array, not a copy, so writing an element changes the game's saved values at
        // once.
        return (int[]) get("game.GameScene", "savedValues");
    }

    /**
     * From the menu through the map (classic) and its level view to the shop of the current level.
     */
    static void toShop() throws Exception {
        toMenu();
        choose(0);
        awaitScreen(13);
        openLevels();
        // FIRE opens the level selected on entry, the furthest level reached, as f and i check.
        press(FIRE);
        awaitScreen(14);
    }

    /**
     * From the map's scenes to the level view, once its unlock animation has played.
     */
    static void openLevels() throws Exception {
        press(FIRE);
        Thread.sleep(600);
    }

    /**
     * Lays the level out anew with the given things, the hook hanging straight down.
     */
    static void layout(int[] kinds, int[] xs, int[] ys) throws Exception {
        Object scene = scene();
        // Between the two state changes kinds is emptied before the coordinates change and set
        // last, so a frame in between sees no things rather than new positions with old kinds.
        call(scene, "setState", 2);
        set(scene, "kinds", new int[0]);
        set(scene, "thingX", xs);
        set(scene, "thingY", ys);
        set(scene, "kinds", kinds);
        set(scene, "angle", 0);
        call(scene, "setState", 1);
    }

    static void playOne(int kind) throws Exception {
        // One thing at x 120, half the 240-pixel width.
        layout(new int[]{kind}, new int[]{120}, new int[]{200});
        press(FIRE);
    }

    @Test
    public void a_introEndsOnAKeyAndOpensTheMenu() throws Exception {
        assertEquals(0, screen());
        // The intro may need several presses; up to 60 are tried.
        for (int tries = 0; screen() == 0 && tries < 60; tries++) {
            press(FIRE);
        }
        awaitScreen(2);
    }

    @Test
    public void b_menuMovesBothWaysAndOpensItsEntries() throws Exception {
        toMenu();
        int first = num(gameScreen(), "menuIndex");
        press(UP);
        // Seven slots wrap: UP from slot 0 lands on 6.
        assertEquals((first + 6) % 7, num(gameScreen(), "menuIndex"));
        press(DOWN);
        assertEquals(first, num(gameScreen(), "menuIndex"));
        choose(2);
        awaitScreen(8);
        press(RIGHT_SOFT);
        awaitScreen(2);
    }

    @Test
    public void c_helpAndAboutShowTheirTextsAndScroll() throws Exception {
        toMenu();
        choose(4);
        awaitScreen(3);
        assertTrue(num(gameScreen(), "rowTotal") > 13);
        Object canvas = get(get("game.STA", "instance"), "canvas");
        // DOWN is held 400 ms without press, which would release after one frame, so the page
        // scrolls past row 1.
        call(canvas, "keyPressed", DOWN);
        Thread.sleep(400);
        call(canvas, "keyReleased", DOWN);
        int scrolled = num(gameScreen(), "pageFirstRow");
        assertTrue(scrolled > 1);
        press(UP);
        assertTrue(num(gameScreen(), "pageFirstRow") < scrolled);
        press(RIGHT_SOFT);
        awaitScreen(2);
        choose(5);
        awaitScreen(15);
        assertEquals("星河工作室出品", call(get(gameScreen(), "helpText"), "getLine", 0));
        press(RIGHT_SOFT);
        awaitScreen(2);
    }

    @Test
    public void d_settingsToggleTheSound() throws Exception {
        toMenu();
        choose(2);
        awaitScreen(8);
        // Each FIRE toggles the volume between 0 and 50; the first turns it off.
        press(FIRE);
        assertEquals(0, num("engine.core.platform.GameCanvas", "volume"));
        press(FIRE);
        assertEquals(50, num("engine.core.platform.GameCanvas", "volume"));
        press(RIGHT_SOFT);
        awaitScreen(2);
    }

    @Test
    public void e_exitQuestionCanBeRefused() throws Exception {
        toMenu();
        choose(6);
        assertEquals("是否要退出游戏？", String.join("", (String[]) get("engine.core.platform.Dialog", "question")));
        // RIGHT_SOFT answers no and the menu stays.
        press(RIGHT_SOFT);
        Thread.sleep(200);
        assertFalse(dialogOpen());
        assertEquals(2, screen());
    }

    @Test
    public void f_mapRefusesLockedScenesAndLevelsAndOpensTheShop() throws Exception {
        // Slot 0 of the saved values is the money, as g and h check; current 3 opens levels 0 to
        // 3.
        saved()[0] = 100;
        set("game.Progress", "current", 3);
        toMenu();
        choose(0);
        // Screen 9 comes before the map, and its tip must be one of GameData.tips.
        until(() -> screen() == 9, 5000);
        String tip = String.join("", (String[]) get(gameScreen(), "tipLines"));
        assertTrue(String.join("", (String[]) get("game.GameData", "tips")).contains(tip));
        awaitScreen(13);
        // RIGHT moves to the next scene, still locked at current 3.
        press(RIGHT, FIRE);
        assertEquals("该场景还未解锁！", message());
        dismiss();
        press(LEFT);
        openLevels();
        // The level view starts on the furthest level reached.
        assertEquals(3, num("game.GameScreen", "selectedLevel"));
        press(RIGHT, FIRE);
        assertEquals("尚未解锁！", message());
        dismiss();
        // Level 6 moves the five-slot window on; back and in again shows level 4 in the first window.
        press(RIGHT, RIGHT_SOFT);
        openLevels();
        // chapterScroll 0 is the first window; FIRE then opens the shop, where g begins.
        assertEquals(0, num(gameScreen(), "chapterScroll"));
        press(FIRE);
        awaitScreen(14);
    }

    @Test
    public void g_shopSellsBooksOnceAndEquipsUnlockedHooks() throws Exception {
        // Starts where f left off, in the shop with the 100 of money f set.
        assertEquals(14, screen());
        assertEquals(100, num("game.GameScene", "money"));
        // FIRE picks the first book and LEFT_SOFT confirms; it costs 10.
        press(FIRE, LEFT_SOFT);
        assertEquals(90, num("game.GameScene", "money"));
        assertTrue(((boolean[]) get("game.PlayerData", "ownedBooks"))[0]);
        assertEquals("购买岩石鉴定书成功！", message());
        dismiss();
        // A second FIRE on an owned book is refused before any confirmation.
        press(FIRE);
        assertEquals("购买失败,岩石鉴定书不能重复购买！", message());
        dismiss();
        // Four steps right reach the fifth book, which costs more than the 90 left.
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, LEFT_SOFT);
        assertEquals("购买失败,您的元宝不足！", message());
        dismiss();
        // DOWN moves to the hook row; this hook is still locked.
        press(DOWN, FIRE);
        assertEquals("点石成金钩尚未解锁！埃及金字塔场景通关后获得。", message());
        dismiss();
        // Back to the first hook, which starts unlocked, and equip it as hook 0.
        press(LEFT, LEFT, LEFT, FIRE, LEFT_SOFT);
        assertEquals("您已成功装备初始普通钩", message());
        assertEquals(0, num("game.PlayerData", "equippedHook"));
        dismiss();
        press(RIGHT_SOFT);
        awaitScreen(13);
        // Leaving the shop charges nothing: money is still 90.
        assertEquals(90, num("game.GameScene", "money"));
    }

    @Test
    public void h_purchasesAndProgressAreThereAfterARestart() throws Exception {
        toMenu();
        choose(2);
        awaitScreen(8);
        // The start's first loading stage, run again on settings, which reads no saved value.
        set("game.GameScene", "savedValues", null);
        set("game.Progress", "current", 0);
        // Clearing both first shows that this stage refills them from the settings.
        call(gameScreen(), "loadStage", 0);
        assertEquals(3, num("game.Progress", "current"));
        // Money 90 and the book from g (slot 2 set to 1) were both read back from storage.
        assertEquals(90, saved()[0]);
        assertEquals(1, saved()[2]);
        press(RIGHT_SOFT);
        awaitScreen(2);
    }

    @Test
    public void i_levelPlayedToAPassRecordsItAndOpensTheNextLevel() throws Exception {
        set("game.Progress", "current", 9);
        saved()[2 + 1] = 1;
        toShop();
        // Id 9 is the last level of scene 0.
        assertEquals(9, num("game.GameScreen", "selectedLevel"));
        press(LEFT_SOFT);
        awaitScreen(6);
        // A single big gold is enough to reach the target of 750.
        playOne(BIG_GOLD);
        awaitScreen(13);
        assertEquals(1000, (int) (Integer) call("game.Progress", "getScore", 9));
        // 5 * 1000 / 750 = 6 half-stars; current moves on to 10.
        assertEquals(6, (int) (Integer) call("game.Progress", "getStars", 9));
        assertEquals(10, num("game.Progress", "current"));
        boolean[] hooks = (boolean[]) get("game.PlayerData", "unlockedHooks");
        // Passing level 9 unlocks hooks 1 and 2 and leaves 3 locked.
        assertTrue(hooks[1] && hooks[2] && !hooks[3]);
        assertFalse(((boolean[]) get("game.PlayerData", "ownedBooks"))[1]);
        // The level's score is added to the 90 of money left from g.
        assertEquals(90 + 1000, num("game.GameScene", "money"));
    }

    @Test
    public void j_levelPlayedToAFailKeepsTheBest() throws Exception {
        set("game.Progress", "current", 9);
        toShop();
        press(LEFT_SOFT);
        awaitScreen(6);
        playOne(SMALL_ROCK);
        // A small rock misses the target; the fail message shows before the map returns.
        until(() -> message().equals("很遗憾，没有达到目标分数！"), 15000);
        awaitScreen(13);
        // The 1000 from i is unchanged.
        assertEquals(1000, (int) (Integer) call("game.Progress", "getScore", 9));
    }

    @Test
    public void k_bombDestroysWhatIsNearAndBringsNothing() throws Exception {
        toShop();
        press(LEFT_SOFT);
        awaitScreen(6);
        // Bomb at (120, 200); one gold about 36 px away (dx 30, dy 20), the other about 141 px
        // away (dx 100, dy 100).
        layout(new int[]{BOMB, BIG_GOLD, BIG_GOLD}, new int[]{120, 150, 20}, new int[]{200, 220, 300});
        press(FIRE);
        until(() -> num(scene(), "hookState") == 0, 10000);
        // Removed things read -1: the bomb and the near gold are gone, the far gold stays, and
        // nothing scores.
        assertArrayEquals(new int[]{-1, -1, BIG_GOLD}, (int[]) get(scene(), "kinds"));
        assertEquals(0, num(scene(), "score"));
    }

    @Test
    public void kz_hooksSmashRocksOrTurnThemToGold() throws Exception {
        set("game.PlayerData", "equippedHook", (byte) 2);
        // With hook 2 the rock adds 20 to the score while caught reads -1, nothing held.
        layout(new int[]{SMALL_ROCK, BIG_GOLD}, new int[]{120, 20}, new int[]{200, 300});
        press(FIRE);
        until(() -> num(scene(), "score") == 20, 5000);
        assertEquals(-1, num(scene(), "caught"));
        // Waits for the hook to come back before laying out again.
        until(() -> num(scene(), "hookState") == 0, 10000);
        set("game.PlayerData", "equippedHook", (byte) 3);
        layout(new int[]{SMALL_ROCK, BIG_GOLD}, new int[]{120, 20}, new int[]{200, 300});
        press(FIRE);
        until(() -> num(scene(), "caught") >= 0, 5000);
        // Hook 3 holds kind 3 instead of the small rock's kind 0; hook 0 is set back afterwards
        // for later tests.
        assertEquals(3, num(scene(), "caught"));
        set("game.PlayerData", "equippedHook", (byte) 0);
    }

    @Test
    public void l_shopFromALevelReturnsToTheSameLevel() throws Exception {
        // Still inside the level that k and kz played.
        assertEquals(6, screen());
        Object kinds = get(scene(), "kinds");
        set(scene(), "timeLeft", 500);
        press(LEFT_SOFT);
        awaitScreen(14);
        press(LEFT_SOFT);
        awaitScreen(6);
        // The same kinds array shows the level was kept, not laid out again; the timer is kept
        // too, only run down by the frames spent in the shop.
        assertSame(kinds, get(scene(), "kinds"));
        int time = num(scene(), "timeLeft");
        assertTrue(time > 400 && time <= 500);
    }

    @Test
    public void m_leavingALevelAsksThenOpensTheMap() throws Exception {
        // RIGHT_SOFT asks to leave; LEFT_SOFT confirms and the map opens.
        press(RIGHT_SOFT);
        assertEquals("是否退出本关？", String.join("", (String[]) get("engine.core.platform.Dialog", "question")));
        press(LEFT_SOFT);
        awaitScreen(13);
    }

    @Test
    public void n_challengeRunAddsRoundsUpAndEndsOnAFail() throws Exception {
        toMenu();
        choose(1);
        // Challenge mode goes straight from the menu to the shop.
        awaitScreen(14);
        // Row 0 is the books, which challenge mode refuses to sell.
        while (num(gameScreen(), "selectedRow") != 0) {
            press(UP);
        }
        press(FIRE);
        assertEquals("购买失败,挑战模式不能购买鉴定书！", message());
        dismiss();
        press(LEFT_SOFT);
        awaitScreen(6);
        playOne(BIG_GOLD);
        // The first round ends with a total of 500 and Stats.level at 1.
        until(() -> message().equals("第1轮过关！总分500"), 15000);
        assertEquals(1, num("game.Stats", "level"));
        dismiss();
        playOne(SMALL_ROCK);
        // A failed round ends the run and returns to the menu, keeping 500 as the best.
        awaitScreen(2);
        assertEquals(500, num("game.Stats", "best"));
        // Sets mode 0 back for the tests after this one.
        call("game.GameScene", "setMode", 0);
    }

    @Test
    public void nz_settingsResetAsksThenClearsProgressBestAndSavedValues() throws Exception {
        toMenu();
        choose(2);
        awaitScreen(8);
        // DOWN then FIRE picks the reset entry below the sound toggle, which asks first.
        press(DOWN, FIRE);
        assertNotNull(get("engine.core.platform.Dialog", "question"));
        press(LEFT_SOFT);
        until(() -> message().equals("游戏已成功复位！"), 5000);
        assertEquals(0, num("game.Progress", "current"));
        assertEquals(0, (int) (Integer) call("game.Progress", "getScore", 9));
        assertEquals(0, num("game.Stats", "best"));
        // All 32 saved values are zero, including the money and the book from g.
        assertArrayEquals(new int[32], saved());
        dismiss();
        press(RIGHT_SOFT);
        awaitScreen(2);
    }

    @Test
    public void o_levelPastTheTrialOffersActivationAndBillingAnswersUnpaid() throws Exception {
        set("game.Progress", "current", 10);
        // Id 10 is the first level of scene 1; opening it leads to screen 126 instead of the
        // level.
        toShop();
        press(LEFT_SOFT);
        awaitScreen(126);
        press(LEFT_SOFT);
        awaitScreen(122);
        press(LEFT_SOFT);
        // Screen 121 waits for Billing, then 120 shows its answer, as ScreenHooks arranges.
        awaitScreen(121);
        awaitScreen(120);
        // Without a payment, success stays false and the message reports a failure.
        assertFalse((Boolean) get("engine.core.platform.Billing", "success"));
        assertTrue(((String) call("engine.core.platform.Billing", "getMessage")).startsWith("激活失败"));
        press(LEFT_SOFT);
        awaitScreen(126);
        // Two LEFT_SOFT presses pass 126 and 122 again on the way to the answer.
        press(LEFT_SOFT, LEFT_SOFT);
        awaitScreen(120);
        press(RIGHT_SOFT);
        awaitScreen(2);
        // The game stays unactivated after the refused payment.
        assertFalse((Boolean) call("engine.core.platform.GameCanvas", "isActivated"));
    }

    @Test
    public void p_billingSuccessActivatesAndPlaysOn() throws Exception {
        toShop();
        press(LEFT_SOFT);
        awaitScreen(126);
        press(LEFT_SOFT, LEFT_SOFT);
        // Success is forced while screen 121 is still waiting.
        awaitScreen(121);
        set("engine.core.platform.Billing", "success", true);
        awaitScreen(120);
        assertTrue((Boolean) call("engine.core.platform.GameCanvas", "isActivated"));
        // Activation is stored under setting 14193.
        assertEquals(1, (int) (Integer) call("engine.core.platform.GameCanvas", "readSetting", 14193, 0));
        press(LEFT_SOFT);
        awaitScreen(6);
        Thread.sleep(300);
        assertEquals(6, screen());
        // After activation the level itself opens and stays on screen 6 in state 1.
        assertEquals(1, num(scene(), "state"));
    }

    @Test
    public void z_exitQuestionAcceptedEndsTheProgram() throws Exception {
        toMenu();
        choose(6);
        press(LEFT_SOFT);
        // Accepting the question leads to screen 123; RIGHT_SOFT there stops the canvas's loop.
        awaitScreen(123);
        press(RIGHT_SOFT);
        until(() -> !(Boolean) get("engine.core.platform.GameCanvas", "running"), 5000);
    }
}
