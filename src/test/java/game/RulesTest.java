/*
 * Checks one rule per test for text wrapping and measuring, index stepping, digit drawing, faded
 * images, dialog keys, level progress, saved settings and catch payouts. The emulator starts once
 * before any test. Tests then call the static methods directly, pointing GameCanvas.graphics at an
 * off-screen image when they draw. They share static state in GameCanvas, PlayerData, Progress and
 * GameScene, so each test resets or sets outright whatever it asserts on.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.core.gfx.Drawing;
import engine.core.platform.Dialog;
import engine.core.platform.GameCanvas;
import engine.core.platform.TextPanel;
import engine.core.res.ImagePack;

/**
 * The rules that the jobs rest on, called directly once the emulator's device is up.
 */
public class RulesTest {

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
    }

    /**
     * Reads the whole image with a scan length equal to its width, so pixel (x, y) sits at y *
     * width + x and the first row is indices 0 to width - 1.
     */
    private static int[] pixels(Image img) {
        int[] argb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return argb;
    }

    @Test
    public void textWrapsWithinTheWidthAndAtNewlinesAndMeasuresToTheWholeText() {
        String text = "岩石鉴定书:使下一关抓到的岩石价值翻倍。\n短";
        // The text holds one newline before the last character, so more than two lines means width
        // 100 also broke the long first part.
        String[] lines = TextPanel.wrap(text, '\n', 100);
        assertTrue(lines.length > 2);
        assertEquals("短", lines[lines.length - 1]);
        for (String line : lines) {
            assertTrue(GameCanvas.font.stringWidth(line) <= 100);
        }
        // Element 0 is the line count and the rest are per-line character counts; they must add up
        // to the full text length, so the newline is counted in some line.
        byte[] measured = TextPanel.measureLines(text, 100, 20);
        assertEquals(lines.length, measured[0]);
        int sum = 0;
        for (int i = 1; i < measured.length; i++) {
            sum += measured[i];
        }
        assertEquals(text.length(), sum);
        // With a limit of 2, the count stops at 2 even though the text wraps to more lines.
        assertEquals(2, TextPanel.measureLines(text, 100, 2)[0]);
    }

    @Test
    public void nextAndPreviousWrapOrStopAtTheEnds() {
        // With wrapping on, stepping past the last of 7 entries (index 6) returns 0; with it off,
        // it stays at 6.
        assertEquals(0, GameCanvas.next(6, 7, true));
        assertEquals(6, GameCanvas.next(6, 7, false));
        assertEquals(6, GameCanvas.previous(0, 7, true));
        assertEquals(0, GameCanvas.previous(0, 7, false));
    }

    @Test
    public void numbersStartOrEndAtXAndRegionsPastTheImageDrawWhatThereIs() {
        Image strip = Image.createImage(80, 10);
        Graphics s = strip.getGraphics();
        s.setColor(0xff0000);
        s.fillRect(0, 0, 80, 10);
        Image canvas = Image.createImage(100, 20);
        GameCanvas.graphics = canvas.getGraphics();
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(0, 0, 100, 20);
        // The expected ink below implies 8 pixels per digit: 123 is 24 pixels ending at x 50 (26
        // to 49), and 7 starts at x 60 and covers 60 to 67.
        NumberFont.drawDigits(strip, 123, 10, 1, 0, 50, 0, 20);
        NumberFont.drawNumber(strip, 7, 10, 1, 0, 60, 0, 20);
        int[] row = pixels(canvas);
        for (int x = 0; x < 100; x++) {
            boolean inked = (row[x] & 0xffffff) == 0xff0000;
            assertEquals("x " + x, x >= 26 && x < 50 || x >= 60 && x < 68, inked);
        }
        // No assertion follows, so this case passes only if the call does not throw.
        Drawing.drawRegion(strip, 120, 0, 0, 81, 93, 27, 17);
    }

    @Test
    public void fadedCopiesAreGrey() {
        for (int argb : pixels(new ImagePack("misc", 112, 112).getFaded(42, (byte) 100))) {
            // Equal red, green and blue in every pixel means the faded copy is grey.
            assertEquals(argb >> 16 & 0xff, argb & 0xff);
            assertEquals(argb >> 8 & 0xff, argb & 0xff);
        }
    }

    @Test
    public void aDialogIgnoresTheKeyThatOpenedItAndCloseKeepsAMessage() {
        Image screen = Image.createImage(240, 320);
        GameCanvas.graphics = screen.getGraphics();
        Dialog.init();
        // The soft key is already down when the dialog opens, so the first paint must not confirm;
        // only the second paint does.
        GameCanvas.keyCode = -6;
        Dialog.ask("?", "是", "否");
        Dialog.paint(GameCanvas.graphics);
        assertFalse(Dialog.isConfirmed());
        Dialog.paint(GameCanvas.graphics);
        assertTrue(Dialog.isConfirmed());
        Dialog.show("好", -1);
        // close() does not drop a shown message at once: the dialog stays open through one more
        // paint and closes on the next.
        Dialog.close();
        assertTrue(Dialog.isOpen());
        Dialog.paint(GameCanvas.graphics);
        assertTrue(Dialog.isOpen());
        Dialog.paint(GameCanvas.graphics);
        assertFalse(Dialog.isOpen());
        // Clears the key so that later tests do not see it pressed.
        GameCanvas.keyCode = GameCanvas.NO_KEY;
    }

    @Test
    public void progressUnlocksUpToCurrentKeepsTheBestAndResets() {
        Progress.reset();
        assertTrue(Progress.isUnlocked(0));
        assertFalse(Progress.isUnlocked(1));
        // Passing twice keeps the higher score, and twice the target earns 10 stars.
        Progress.pass(0, Progress.getTarget(0) * 2);
        Progress.pass(0, Progress.getTarget(0));
        assertEquals(Progress.getTarget(0) * 2, Progress.getScore(0));
        assertEquals(10, Progress.getStars(0));
        assertTrue(Progress.isUnlocked(1));
        assertTrue(Progress.getTarget(1) > Progress.getTarget(0));
        Progress.reset();
        assertEquals(0, Progress.getScore(0));
        assertEquals(0, Progress.getStars(0));
        assertFalse(Progress.isUnlocked(1));
    }

    @Test
    public void savedValuesSurviveLoadSettingsAfterSaveSettings() {
        GameCanvas.loadSettings();
        GameScene.savedValues = new int[32];
        GameScene.money = 77;
        PlayerData.ownedBooks[3] = true;
        GameScene.save();
        Progress.pass(4, 999);
        Progress.save();
        GameCanvas.writeSetting(0, 14000);
        GameCanvas.loadSettings();
        Progress.init();
        // Money is read back at slot 0 and book flags start at slot 2, so book 3 is slot 5.
        assertEquals(77, GameCanvas.readSetting(14225, 0));
        assertEquals(1, GameCanvas.readSetting(14225, 2 + 3));
        assertEquals(999, Progress.getScore(4));
        // Passing level 4 makes level 5 current after reloading.
        assertEquals(5, Progress.current);
    }

    @Test
    public void catchesPayByHookAndBookAndHeavyThingsReelSlower() throws Exception {
        GameScreen.catalogue = new Inventory(new ImagePack("raw", 3, 3).readData(2), null);
        PlayerData.ownedBooks = new boolean[]{false, true, false, false, false};
        GameScene scene = new GameScene(null);
        scene.startLevel(0);
        int rock = 0, bigGold = 4;
        // Hooks 4 and 6 pay 20% more: 24 instead of 20 for a rock and 1200 instead of 1000 for big
        // gold.
        int[] rockPays = {20, 20, 20, 20, 24, 20, 24};
        for (byte hook = 0; hook < 7; hook++) {
            PlayerData.equippedHook = hook;
            assertEquals(rockPays[hook], scene.catchValue(rock));
            assertEquals(hook == 4 || hook == 6 ? 1200 : 1000, scene.catchValue(bigGold));
        }
        // -1 reels fastest and big gold slowest at 0, but at 5 big gold reels as fast as -1.
        assertTrue(GameScene.reelSpeed(bigGold, 0) < GameScene.reelSpeed(rock, 0));
        assertTrue(GameScene.reelSpeed(rock, 0) < GameScene.reelSpeed(-1, 0));
        assertEquals(GameScene.reelSpeed(-1, 5), GameScene.reelSpeed(bigGold, 5));
        assertEquals(1, GameScreen.catalogue.kinds[GameScreen.catalogue.goldFor(rock)][Inventory.TYPE]);
    }
}
