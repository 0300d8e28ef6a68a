/*
 * Runs one level of the hook game and holds the static packs, money and save slots that other
 * screens share. handleInput reads the frame's key, update advances the hook and the timer, and
 * paint draws the field and the HUD. begin lays out a level from a seed derived from its number.
 * update moves the hook through its swing, out and back states, grab and bringUp turn catches into
 * score, and finish settles money, progress and saved values before handing over to a menu.
 * prepare, save and store move savedValues between money, PlayerData and the settings table under
 * consecutive keys.
 */
package game;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.platform.Dialog;
import engine.core.platform.GameCanvas;
import engine.core.res.ImagePack;

/**
 * The play of a level (screen 6) and the scene's saved state. The hook swings from the top; fire
 * sends it out along its angle, it grabs the first thing it meets and reels it in, slower the
 * heavier it is. The level ends when the time is up or nothing is left.
 */
public final class GameScene {

    public static ImagePack extraPack;
    public static ImagePack hookPack;
    public static ImagePack interfacePack;
    public static ImagePack miscPack;
    public static ImagePack mapPack;
    public static ImagePack catchPack;
    public static int money;
    /**
     * 0 classic, 1 challenge.
     */
    public static int mode;
    /**
     * Kept under settings key 14225: 0 money, 1 the equipped hook, 2-6 the books owned, 7-12
     * hooks 1-6 unlocked, 14-18 the guides seen.
     */
    public static int[] savedValues;
    /**
     * savedValues[k] is kept at settings key 14225 + k.
     */
    private static final int SAVE_KEY = 14225;
    private static final int GUIDES_SEEN = 14;
    /**
     * GameCanvas draws a frame each 50 ms.
     */
    static final int FPS = 20;
    /**
     * 60 seconds at 20 frames a second gives 1200 frames.
     */
    static final int LEVEL_FRAMES = 60 * FPS;
    /**
     * The rope hangs from (120, 64), and REST is its length in pixels at rest, where reeling
     * stops.
     */
    private static final int PIVOT_X = 120;
    private static final int PIVOT_Y = 64;
    private static final int REST = 16;
    /**
     * These are the values of hookState.
     */
    private static final int SWING = 0;
    private static final int OUT = 1;
    private static final int BACK = 2;
    /**
     * These are the values of state. LOCKED waits for activation, and PAUSED stops update while
     * the shop or a result is shown.
     */
    private static final int LOCKED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;
    private static final String[] guides = {
        "按上下键选择菜单，按5键或左软键进入。",
        "按左右键选择场景，按5键进入场景。",
        "挑战模式不能购买鉴定书，一轮接一轮，看你能走多远！",
        "按方向键选择，按5键购买鉴定书或装备钩子，按左软键开始游戏。",
        "按左右键选择关卡，按5键进入商店准备。"
    };
    /**
     * The effect played when a thing of each type is brought up.
     */
    private static final String[] catchSounds = {"bad", "good", "combo", "colorsoul", "combo"};

    private final GameScreen screen;
    private int state;
    private int levelId;
    private int target;
    int score;
    int timeLeft;
    /**
     * kinds[i] is the catalogue kind of thing i, or -1 once it is taken or blown up. thingX and
     * thingY hold its centre, since it is drawn with anchor 3.
     */
    int[] kinds = new int[0];
    int[] thingX;
    int[] thingY;
    /**
     * This is a copy of ownedBooks made at level start, so books gained later count only from the
     * next level.
     */
    private final boolean[] booksInUse = new boolean[5];
    /**
     * angle is in degrees from straight down, and a positive angle puts the tip to the right
     * because tipX adds the sine.
     */
    int angle;
    private int swingDir = 1;
    int length = REST;
    int hookState;
    /**
     * caught is the kind being reeled in, or -1 for none.
     */
    int caught = -1;
    /**
     * leaving is true while the open dialog is the quit question, so handleInput acts on its
     * answer.
     */
    private boolean leaving;
    private Image backdrop;

    public GameScene(GameScreen screen) {
        this.screen = screen;
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static boolean isChallenge() {
        return mode == 1;
    }

    /**
     * Puts the saved values in force: money and PlayerData.
     */
    public static void prepare() {
        // savedValues must already be filled. Slot 2 + k holds book k and slot 6 + k holds hook k,
        // so hooks 1..6 sit at slots 7..12.
        money = savedValues[0];
        PlayerData.equippedHook = (byte) savedValues[1];
        for (int k = 0; k < 5; k++) {
            PlayerData.ownedBooks[k] = savedValues[2 + k] != 0;
        }
        for (int k = 1; k < 7; k++) {
            PlayerData.unlockedHooks[k] = savedValues[6 + k] != 0;
        }
    }

    /**
     * Frees the play's images before the map or the shop loads.
     */
    public static void freeMenu() {
        if (extraPack != null) {
            extraPack.unload();
        }
        catchPack.unload();
    }

    public static void save() {
        savedValues[0] = money;
        savedValues[1] = PlayerData.equippedHook;
        for (int k = 0; k < 5; k++) {
            savedValues[2 + k] = PlayerData.ownedBooks[k] ? 1 : 0;
        }
        for (int k = 1; k < 7; k++) {
            savedValues[6 + k] = PlayerData.unlockedHooks[k] ? 1 : 0;
        }
        // store copies the values into the settings table, and saveSettings then writes that table
        // to RMS, so store must come first.
        store();
        GameCanvas.saveSettings();
    }

    public static void resetAll() {
        for (int k = 0; k < savedValues.length; k++) {
            savedValues[k] = 0;
        }
        // Every slot is zeroed, including the guides seen, and the zeros are put in force and into
        // the table. Nothing reaches RMS until the next save.
        prepare();
        store();
    }

    private static void store() {
        for (int k = 0; k < savedValues.length; k++) {
            GameCanvas.writeSetting(savedValues[k], SAVE_KEY + k);
        }
    }

    /**
     * Shows guide n once, when no dialog is open, and remembers that it was seen.
     */
    public static void showGuide(int n) {
        // A guide waits while another dialog is open and is tried again on a later call. Once
        // shown, its flag is saved at once, so it shows only once.
        if (Dialog.isOpen() || savedValues[GUIDES_SEEN + n] != 0) {
            return;
        }
        savedValues[GUIDES_SEEN + n] = 1;
        GameCanvas.writeSetting(1, SAVE_KEY + GUIDES_SEEN + n);
        GameCanvas.saveSettings();
        Dialog.show(guides[n], -1);
    }

    /**
     * NumberFont.drawNumber on a one-row strip.
     */
    public static void drawValue(Image img, int value, int cols, int style, int x, int y, int anchor) {
        NumberFont.drawNumber(img, value, cols, 1, style, x, y, anchor);
    }

    /**
     * NumberFont.drawDigits on a one-row strip: the number ends at x.
     */
    public static void drawValueRight(Image img, int value, int cols, int style, int x, int y, int anchor) {
        NumberFont.drawDigits(img, value, cols, 1, style, x, y, anchor);
    }

    public void init() {
        // Clearing kinds and caught means update and paint find no things until a level begins.
        state = PLAYING;
        kinds = new int[0];
        caught = -1;
    }

    public void startLevel(int id) {
        levelId = id;
        begin(id);
    }

    public void startChallenge() {
        Stats.setScore(0);
        Stats.setLevel(0);
        // The challenge starts at round 0 with a zero total.
        nextRound();
    }

    private void nextRound() {
        levelId = Stats.level;
        // Layouts stop growing at level 49, but levelId keeps the real round number for display.
        begin(Math.min(Stats.level, 49));
    }

    /**
     * Back from the shop that was opened from this level: the same things and time.
     */
    public void resume() {
        state = PLAYING;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Lays out level id: more and richer things as the levels go on. Past the first scene the
     * level waits for the activation.
     */
    private void begin(int id) {
        target = Progress.getTarget(id);
        score = 0;
        timeLeft = LEVEL_FRAMES;
        hookState = SWING;
        length = REST;
        angle = 0;
        caught = -1;
        leaving = false;
        for (int k = 0; k < 5; k++) {
            booksInUse[k] = PlayerData.ownedBooks[k];
        }
        // Level numbers 10 and above lock without activation, and update then switches to screen
        // 126 instead of playing.
        state = levelId >= 10 && !GameCanvas.isActivated() ? LOCKED : PLAYING;
        // The backdrop's colour filter cycles through backdropFilters by level number.
        GameScreen.levelIndex = id % GameScreen.backdropFilters.length;
        try {
            if (extraPack == null) {
                (extraPack = new ImagePack("scene", 5, 5)).open();
            }
            // The scene image is entry id / 10, one per group of ten levels, recoloured by this
            // level's filter. For example, level 23 uses scene 2.
            backdrop = GameScreen.backdropFilters[GameScreen.levelIndex].apply(extraPack.getImage(id / 10));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The seed depends only on id, so a level lays out the same things every time it is
        // played.
        Random random = new Random(id * 7919L + 17);
        // For example, level 0 has 8 things, level 20 has 13, and level 48 and above have 20.
        int n = Math.min(8 + id / 4, 20);
        kinds = new int[n];
        thingX = new int[n];
        thingY = new int[n];
        // All slots start empty, so thingAt during placement sees only things already placed.
        for (int i = 0; i < n; i++) {
            kinds[i] = -1;
        }
        for (int i = 0; i < n; i++) {
            int kind = GameScreen.catalogue.pick(random, id);
            // Up to 20 spots are tried for one that is 28 px beyond the reach of earlier things.
            // After 20 tries the last spot is kept even if it overlaps.
            for (int tries = 0; tries < 20; tries++) {
                // x falls in 20..219 and y in 120..299.
                thingX[i] = 20 + (random.nextInt() & 0x7fffffff) % 200;
                thingY[i] = 120 + (random.nextInt() & 0x7fffffff) % 180;
                if (thingAt(thingX[i], thingY[i], 28) < 0) {
                    break;
                }
            }
            kinds[i] = kind;
        }
    }

    public void handleInput() {
        // While a dialog is open, only the quit question's answer is handled here and keys go to
        // the dialog.
        if (Dialog.isOpen()) {
            if (leaving && Dialog.isConfirmed()) {
                Dialog.close();
                leaving = false;
                if (isChallenge()) {
                    Stats.finish();
                    screen.changeScreen(2);
                } else {
                    screen.showLevelSelect(false, -1);
                }
            } else if (leaving && Dialog.isCancelled()) {
                Dialog.close();
                leaving = false;
            }
            return;
        }
        // -7 asks whether to quit, -6 pauses and opens the shop in classic mode only, and -5, -2,
        // 5 and 8 fire the hook while it swings.
        switch (GameCanvas.keyCode) {
            case -7:
                leaving = true;
                Dialog.ask(isChallenge() ? "是否结束挑战？" : "是否退出本关？", "是", "否");
                break;
            case -6:
                if (!isChallenge() && state == PLAYING) {
                    state = PAUSED;
                    screen.openShop(true);
                }
                break;
            case -5:
            case -2:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM8:
                if (hookState == SWING && state == PLAYING) {
                    hookState = OUT;
                }
                break;
            default:
                break;
        }
    }

    public void update() {
        if (Dialog.isOpen() || state == PAUSED) {
            return;
        }
        // This is checked before the hook moves, so a locked level never plays a frame.
        if (state == LOCKED) {
            screen.changeScreen(126);
            return;
        }
        int hook = PlayerData.equippedHook;
        boolean fast = hook == 5 || hook == 6;
        switch (hookState) {
            case SWING:
                // Hooks 1 and 6 swing 3 degrees a frame and the others 2. The direction flips at
                // ±70 or beyond; for example, 68 + 3 = 71 turns back.
                angle += swingDir * (hook == 1 || hook == 6 ? 3 : 2);
                if (angle >= 70 || angle <= -70) {
                    swingDir = -swingDir;
                }
                break;
            case OUT:
                // Hooks 5 and 6 go out 16 px a frame and the others 8. Each frame the tip is
                // tested against every thing with a 6 px margin.
                length += fast ? 16 : 8;
                int x = tipX();
                int y = tipY();
                int hit = thingAt(x, y, 6);
                if (hit >= 0) {
                    grab(hit);
                } else if (x < 0 || x > 240 || y > 320) {
                    hookState = BACK;
                }
                break;
            default:
                // This is the BACK state. An empty hook or a fast hook reels in at a fixed speed,
                // and a loaded one by the weight of its kind.
                length -= reelSpeed(caught, hook);
                if (length <= REST) {
                    length = REST;
                    hookState = SWING;
                    bringUp();
                }
                break;
        }
        boolean left = false;
        for (int i = 0; i < kinds.length; i++) {
            left |= kinds[i] >= 0;
        }
        // Time runs down on every frame that gets this far. The level also ends when nothing is
        // left and the hook is swinging again, so the last catch is scored first.
        if (--timeLeft <= 0 || !left && hookState == SWING) {
            finish();
        }
    }

    /**
     * Pixels a frame that the hook comes back: fast hooks ignore the weight.
     */
    static int reelSpeed(int kind, int hook) {
        if (hook == 5 || hook == 6) {
            return 16;
        }
        // For example, weight 4 reels at 8 px a frame, weight 11 or more at 1, and an empty hook
        // at 12.
        return kind < 0 ? 12 : Math.max(1, 12 - GameScreen.catalogue.kinds[kind][Inventory.WEIGHT]);
    }

    /**
     * What a thing of this kind pays: books in use double their type, hooks 4 and 6 pay 1.2 times.
     */
    int catchValue(int kind) {
        int[] k = GameScreen.catalogue.kinds[kind];
        int value = k[Inventory.VALUE];
        // Types 0..4 match book slots, and type 5 has none. For example, a value of 100 with its
        // book and hook 6 gives 200 * 6 / 5 = 240.
        if (k[Inventory.TYPE] < 5 && booksInUse[k[Inventory.TYPE]]) {
            value *= 2;
        }
        int hook = PlayerData.equippedHook;
        return hook == 4 || hook == 6 ? value * 6 / 5 : value;
    }

    private void grab(int i) {
        int kind = kinds[i];
        int type = GameScreen.catalogue.kinds[kind][Inventory.TYPE];
        int hook = PlayerData.equippedHook;
        // The thing is removed first, so thingAt cannot hit it again while the hook returns.
        kinds[i] = -1;
        hookState = BACK;
        // Type 5 clears every thing within 60 px of it, itself included, and nothing is carried.
        // The hook returns empty, so bringUp then plays the miss sound.
        if (type == 5) {
            for (int j = 0; j < kinds.length; j++) {
                int dx = thingX[j] - thingX[i];
                int dy = thingY[j] - thingY[i];
                if (dx * dx + dy * dy < 60 * 60) {
                    kinds[j] = -1;
                }
            }
            GameScreen.playSound("bomb");
        } else if (type == 0 && hook == 2) {
            score += catchValue(kind);
            GameScreen.playSound("good");
        } else {
            // Hooks 3 and 6 carry a type-0 thing as the kind that goldFor gives, so its weight,
            // value and image apply.
            caught = type == 0 && (hook == 3 || hook == 6) ? GameScreen.catalogue.goldFor(kind) : kind;
        }
    }

    private void bringUp() {
        if (caught < 0) {
            GameScreen.playSound("miss");
            return;
        }
        score += catchValue(caught);
        // The sound is chosen by the type of the caught kind.
        GameScreen.playSound(catchSounds[GameScreen.catalogue.kinds[caught][Inventory.TYPE]]);
        caught = -1;
    }

    /**
     * Passed when the score reaches the target. The books in use are used up either way.
     */
    private void finish() {
        boolean passed = score >= target;
        // PAUSED stops update until a new level begins or the state is set again.
        state = PAUSED;
        // Books in use are spent whether the level is passed or failed.
        for (int k = 0; k < 5; k++) {
            if (booksInUse[k]) {
                PlayerData.ownedBooks[k] = false;
            }
        }
        if (isChallenge()) {
            // A passed round adds its score to the total, moves Stats to the next round and starts
            // it at once.
            if (passed) {
                Stats.setScore(Stats.score + score);
                Stats.setLevel(Stats.level + 1);
                save();
                Dialog.show("第" + Stats.level + "轮过关！总分" + Stats.score, 2 * FPS);
                nextRound();
                return;
            }
            Stats.finish();
            save();
            Dialog.show("挑战结束！总分" + Stats.score + "，最高" + Stats.best, -1);
            screen.changeScreen(2);
            return;
        }
        if (passed) {
            Progress.pass(levelId, score);
            // Clearing the tenth level of scenes 1 to 3 unlocks two hooks. For example, level 19
            // unlocks hooks 3 and 4.
            if (levelId % 10 == 9 && levelId < 30) {
                PlayerData.unlockedHooks[levelId / 10 * 2 + 1] = true;
                PlayerData.unlockedHooks[levelId / 10 * 2 + 2] = true;
            }
            // Only a passed classic level pays its score into money.
            money += score;
            Progress.save();
        }
        save();
        Dialog.show(passed ? "恭喜过关！获得" + score + "元宝。" : "很遗憾，没有达到目标分数！", -1);
        screen.showLevelSelect(false, passed ? Progress.current : -1);
    }

    private int tipX() {
        // The 16.16 sine is multiplied by length and divided back by 65536. For example, length
        // 100 at 30 degrees puts the tip 49 px right of x = 120.
        return PIVOT_X + length * FixedMath.sin(angle) / 65536;
    }

    private int tipY() {
        return PIVOT_Y + length * FixedMath.cos(angle) / 65536;
    }

    /**
     * The first thing left whose reach, its size plus margin, covers (x, y); -1 for none.
     */
    private int thingAt(int x, int y, int margin) {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] >= 0) {
                int reach = GameScreen.catalogue.kinds[kinds[i]][Inventory.SIZE] + margin;
                int dx = thingX[i] - x;
                int dy = thingY[i] - y;
                // Comparing squared distances avoids a square root. For example, a thing of size
                // 10 with margin 6 is hit within 16 px.
                if (dx * dx + dy * dy <= reach * reach) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void paint(Graphics g) {
        if (backdrop != null) {
            g.drawImage(backdrop, 0, 0, 20);
        }
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] >= 0) {
                // Things and the caught kind use the image for scene group levelId / 10 % 5.
                g.drawImage(GameScreen.catalogue.getImage(kinds[i], levelId / 10 % 5), thingX[i], thingY[i], 3);
            }
        }
        int x = tipX();
        int y = tipY();
        int hook = PlayerData.equippedHook;
        if ((hook == 1 || hook == 6) && hookState == SWING) {
            g.setColor(0xff0000);
            // Hooks 1 and 6 show a 400 px aiming line along the swing while the hook waits to
            // fire.
            g.drawLine(x, y, x + 400 * FixedMath.sin(angle) / 65536, y + 400 * FixedMath.cos(angle) / 65536);
        }
        // Anchor 33 is HCENTER|BOTTOM, so entry 0 sits with its bottom centre at the pivot.
        g.drawImage(interfacePack.getImage(0), PIVOT_X, PIVOT_Y, 33);
        g.setColor(0xe0c080);
        g.drawLine(PIVOT_X, PIVOT_Y, x, y);
        if (caught >= 0) {
            g.drawImage(GameScreen.catalogue.getImage(caught, levelId / 10 % 5), x, y, 17);
        }
        // Each hook has a block of 6 frames chosen through hookFrameOrder. Frame 0 is used while
        // swinging; otherwise frames 1..5 cycle every two frames off timeLeft.
        g.drawImage(hookPack.getImage(GameScreen.hookFrameOrder[hook] * 6 + (hookState == SWING ? 0 : 1 + timeLeft / 2 % 5)), x, y, 3);
        hud(g, "元宝", money, 4, 2);
        hud(g, "目标", target, 124, 2);
        hud(g, "得分", score, 4, 20);
        // Seconds are rounded up. For example, 1199 frames left shows 60, and 1 frame shows 1.
        hud(g, "时间", (timeLeft + FPS - 1) / FPS, 124, 20);
        // Challenge mode shows the round number, and classic mode shows scene-level; for example,
        // id 23 shows as 3-4.
        GameScreen.drawOutlinedText(g, isChallenge() ? "第" + (levelId + 1) + "轮" : (levelId / 10 + 1) + "-" + (levelId % 10 + 1), 236, 40, 24, 16777215, 0);
        if (!Dialog.isOpen()) {
            if (!isChallenge()) {
                GameScreen.drawLeftText("商店", 16777215);
            }
            GameScreen.drawRightText("退出", 16777215);
        }
    }

    private static void hud(Graphics g, String label, int value, int x, int y) {
        GameScreen.drawOutlinedText(g, label, x, y, 20, 16777215, 0);
        // This call loads entry 49 and leaves it in miscPack.image, which drawValue takes on the
        // next line.
        miscPack.getImage(49);
        // y is shifted so that a 10-pixel row of digits is centred on the label's text line.
        drawValue(miscPack.image, value, 10, 0, x + 36, y + (GameCanvas.fontHeight - 10) / 2, 20);
    }
}
