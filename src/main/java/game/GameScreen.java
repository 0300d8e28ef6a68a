/*
 * Drives every screen of the game from one object: a static current id selects what paint draws
 * and which keys it reads each frame. changeScreen only queues an id, and it routes moves to the
 * map and the shop, and moves from them back to the menu, through loading screen 9.
 * applyScreenChange then calls onLeave, frees what the old screen built, sets up the new one and
 * calls onEnter. The loading screen runs the target's staged loader as its timer rises and queues
 * the target once the timer reaches 120. Music state is static, and the play helpers close the
 * current Track before opening another.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.core.anim.source.ImageSource;
import engine.core.anim.sprite.Animation;
import engine.core.fx.Particles;
import engine.core.gfx.ColorFilter;
import engine.core.gfx.Drawing;
import engine.core.platform.Billing;
import engine.core.platform.Dialog;
import engine.core.platform.GameCanvas;
import engine.core.platform.TextPanel;
import engine.core.platform.Track;
import engine.core.res.ImagePack;

/**
 * Passed as the ImageSource to each Animation it creates (the menu, map background and effects
 * animations), so those animations get their images through getImageFor. Screen data lives in
 * instance fields, while the screen ids, music state and the chapter and level choice are static.
 */
public final class GameScreen implements ImageSource {

    /**
     * Notified on each applied change that runs setup: onLeave before the old screen is freed and
     * onEnter after the new one is set up. It is also notified once per paint call through
     * onPaint, before the dialog is drawn.
     */
    private ScreenHooks screenHooks;
    private GameCanvas canvas;
    /**
     * Created in loading stage 0. On screen 6, each paint runs the scene's input, update and paint
     * in that order, and the shop starts, resumes or challenges through it.
     */
    public GameScene scene;
    /**
     * Opened in loading stage 1 and read for the inventory data and for the help and about texts.
     * Every readData call on it in this class is followed by another open call.
     */
    private static ImagePack rawPack;
    /**
     * Id of the screen that paint draws. It is -1 from construction until the first queued change
     * is applied, and paint has no case for -1, so until then only the hooks and the dialog are
     * painted.
     */
    public static int screenId;
    /**
     * Id queued by setScreen, where -1 means no change is waiting. A second queue call before
     * applyScreenChange runs overwrites the first, so the last request in a frame wins.
     */
    private static int pendingScreenId = -1;
    /**
     * Screen that was current before the last applied change. The back key on the help, about and
     * settings screens returns to it.
     */
    public static int lastScreenId = -1;
    /**
     * Reset to 0 on each applied change that runs setup. The intro masks it to 0..7, and the
     * loading screen starts it at -2 and tests only its parity. The menu, map and shop let it grow
     * and test it with modulo for blinking.
     */
    public static int frameCounter;
    private static String pausedTrackName = "";
    private static Track track;
    private static String trackName = "";
    /**
     * When false, applyScreenChange swaps the ids but skips the old screen's cleanup, the new
     * screen's setup and both hooks, and then sets it back to true. setScreen sets it to true on
     * every queue.
     */
    private static boolean screenReady = true;
    private Animation backgroundMenu;
    public static ImagePack uiImages;
    /**
     * Frame of the menu animation and phase counter of the intro. On the menu it cycles between 58
     * and 59, so the animation loops its last frames.
     */
    private int introTimer = 0;
    /**
     * Vertical position of the intro title group. It starts at 320, the screen height, and moves
     * up in steps of introStep.
     */
    private int introY = 320;
    /**
     * Vertical position of the three-icon menu block. The intro slides it up to 200, and the menu
     * screen then lays out its icons, label and arrows from this value.
     */
    private int introBannerY = 320;
    /**
     * Pixels moved per intro tick. After the first key press the title moves by twice this value
     * on each tick.
     */
    private int introStep = 24;
    private boolean introDone = false;
    /**
     * helpPack image ids for the two settings rows: volume first, reset second. Row 0 also draws
     * an on or off image beside it.
     */
    private static final int[] settingsRowImages = {3, 2};
    private int settingsRow;
    private TextPanel helpText;
    private ImagePack helpPack;
    /**
     * Text paging shared by the help, about and purchase screens, with 12 rows visible.
     * pageFirstRow is the first row shown and scrolls up to rowTotal - 12. pageCount is lines / 12
     * rounded up, so 25 lines give 3, and it is computed on entry, while paint works from rowTotal
     * and pageFirstRow.
     */
    private int pageCount;
    private int pageFirstRow;
    private int rowTotal;
    /**
     * Selected menu slot, 0..6. Up and down wrap around, and cursorOffset is added to it when the
     * slot's action and label are looked up.
     */
    private int menuIndex;
    private String titleText = "";
    private int cursorOffset = 0;
    private boolean menuActive = true;
    /**
     * The centre icon is picked by menuIndex % 3 and the pointers above and below by (menuIndex +
     * 1) % 3 and (menuIndex + 2) % 3, so all three ids change as the selection moves. For
     * menuIndex 4 the block shows 42 above, 44 in the centre and 45 below.
     */
    private static final int[] centreIconIds = {41, 44, 46};
    private static final int[] pointerIconIds = {45, 43, 42};
    /**
     * Bounce offsets in pixels. Each is set to 4 on a key press and lowered by 2 on each painted
     * frame, which gives a two-frame nudge of the icons or arrows.
     */
    private int selectBounce = 0;
    private int scrollUpBounce = 0;
    private int scrollDownBounce = 0;
    /**
     * Set while the menu's exit question is open. The menu answers an open dialog only while this
     * is set.
     */
    private boolean exitPending = false;
    /**
     * Shared offset for drawShakingImage. Together with shakeStep it swings from -1 to 4 and back,
     * one pixel per call.
     */
    private static int shakeX = 0;
    private static int shakeStep = 1;
    /**
     * pickPending plays the level-pick effect on the selected slot and blocks map input until the
     * effect ends. forcedPick hides that effect and is cleared during the chapter icon loop of the
     * same frame.
     */
    private boolean pickPending = false;
    private boolean forcedPick = false;
    private Animation effectsAnimation;
    private int effectFrame = 0;
    private Animation mapBackground;
    /**
     * On the map screen, true shows the chapter wheel overview and false shows the ten levels of
     * selectedChapter, five at a time.
     */
    private boolean overview = true;
    /**
     * Static, so the map choice survives leaving the screen. A level's id is selectedChapter * 10
     * + selectedLevel: chapter 2, level 3 is id 23.
     */
    private static int selectedChapter = 0;
    private static int selectedLevel = 0;
    /**
     * First level shown in the five-slot window, so slot s shows level s + chapterScroll.
     */
    private int chapterScroll;
    /**
     * Wheel rotation in degrees still to play. It is set to 72 or -72 when the chapter changes and
     * moves toward 0 by 24 a frame, so 72, 48, 24, 0 over three frames.
     */
    private int sceneScrollOffset = 0;
    private int sceneScrollDir = 1;
    /**
     * Vertical bob of the selected chapter icon in the overview. It steps by bannerDir and
     * reverses once its size exceeds 3, so it ranges from -4 to 4.
     */
    private int bannerOffset = 0;
    private int bannerDir = 1;
    /**
     * Pairs of (first frame, count) that loadMapStage stage 9 steps the map background through.
     */
    private int[][] preloadFrameRanges = {{5, 4}, {14, 1}, {10, 4}, {15, 1}, {16, 4}};
    /**
     * Thresholds for the unlock animation. While it plays, slot s of the level list is drawn only
     * once unlockFrame has reached unlockFrames[s], and the slot loop stops at the first slot
     * still below its threshold.
     */
    private int[] unlockFrames = {6, 13, 19, 26, 34};
    private int unlockFrame = 0;
    private boolean unlockAnimating = false;
    private Particles particleSystem;
    private int selectedCol = 0;
    private int selectedRow = 0;
    /**
     * Shop grid by row: row 0 holds book ids and rows 1 and 2 hold hook ids. -1 marks an empty
     * cell that drawing skips and navigation steps over. The id also picks the 21-px name strip,
     * and for hooks it picks the ownership flag and the frame.
     */
    private final int[][] shopGridIds = {{8, 9, 7, 10, 11}, {0, 1, 2, 3}, {-1, 4, 5, 6}};
    /**
     * Prices laid out like shopGridIds. The shop draws and charges the row 0 prices, and a -1
     * entry draws no price.
     */
    private final int[][] shopPrices = {{10, 30, 50, 70, 100}, {-1, 20, 30, 50}, {-1, 80, 100, -1}};
    /**
     * Maps a hook id to its place in the hook pack. Multiplying that place by 6 gives the frame
     * drawn in the shop.
     */
    public static final int[] hookFrameOrder = {0, 2, 4, 1, 3, 6, 5};
    /**
     * Descriptions laid out like shopGridIds and wrapped at 220 px when the selection changes. The
     * text before the first ':' of the first line is redrawn in a second colour as a heading.
     */
    private String[][] shopDescriptions = {
        {"岩石鉴定书:使下一关抓到的岩石价值翻倍。", "金矿鉴定书:使下一关抓到的金矿价值翻倍。", "钻石鉴定书:使下一关抓到的钻石价值翻倍。", "彩魂鉴定书:使下一关抓到的彩魂价值翻倍。", "宝物鉴定书:使下一关抓到的场景宝物价值翻倍。"},
        {"初始普通钩:初始配备的最普通钩子。", "激光瞄准钩:会有一条激光红线贯穿到底，并且钩子摆动速度加快", "穿山碎甲钩:可以击碎岩石并获得金币", "点石成金钩:将抓到的石头变为金矿"},
        {"", "恭喜发财钩:抓到的东西可以兑换1.2倍金币", "疾风火影钩:钩子可以快速的伸出与拉回，无视物体的重量", "超级赛亚钩:拥有除穿山碎甲钩以外所有钩子的能力，最强大的钩子"}
    };
    /**
     * Names used in the shop's ask and result dialogs, in the same layout as shopGridIds.
     */
    private String[][] shopNames = {
        {"岩石鉴定书", "金矿鉴定书", "钻石鉴定书", "彩魂鉴定书", "宝物鉴定书"},
        {"初始普通钩", "激光瞄准钩", "穿山碎甲钩", "点石成金钩"},
        {"", "恭喜发财钩", "疾风火影钩", "超级赛亚钩"}
    };
    /**
     * Wrapped description of the selected shop cell. descriptionScroll is its vertical offset in
     * pixels inside the 40-px panel.
     */
    private String[] descriptionLines = null;
    private int descriptionScroll;
    /**
     * Looping cursors for the shop: lowerCursor over hook cells and upperCursor over book cells.
     * Each advances on even frames.
     */
    private FrameAnimation lowerCursor;
    private FrameAnimation upperCursor;
    /**
     * Slide-in offset of the shop's description panel and footer. It is set to 100 after a
     * selection change and lowered by 20 each frame to 0.
     */
    private int hintOffset = 100;
    /**
     * Coins spent in the current shop visit. Purchases add to it and the back key clears it.
     */
    private int coinsSpent = 0;
    /**
     * Set by openShop. When true, the start key resumes the scene instead of starting a level.
     * Leaving the shop and entering the map both clear it.
     */
    private boolean shopFromLevel = false;
    /**
     * Screen that the loading screen queues when its timer reaches 120, and whose staged loader it
     * calls.
     */
    private int loadingTarget;
    /**
     * Loading progress. It starts at -1 on entering screen 9 and grows by 5 when frameCounter is
     * even. It sets both the loader stage, timer / 10, and the colour reveal.
     */
    private static int loadingTimer = 0;
    private String loadingDots = "";
    private Image splashImage;
    private Image splashFaded;
    private String[] tipLines;
    public static Inventory catalogue;
    public static int levelIndex;
    /**
     * Four colour filters with the same source pair. The last one maps that pair to itself.
     */
    public static ColorFilter[] backdropFilters = {
        new ColorFilter(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
        new ColorFilter(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
        new ColorFilter(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
        new ColorFilter(new int[]{10812, 4892}, new int[]{10812, 4892})
    };
    /**
     * The price 12 is joined into both texts when the object is built. Screen 126 scrolls this
     * text, and screen 122 measures it into lineLengths.
     */
    private String purchaseText = "想成为亿万富豪吗？那就快来体验全新的黄金矿工吧！获得《新黄金矿工》完整版，只须激活费用"
            + 12
            + "元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";
    /**
     * Shown by screen 122 through scrollingText.
     */
    private String confirmText = "尊敬的用户，您即将购买：\n游戏名称：新黄金矿工\n服务提供商：星河工作室\n资费说明："
            + 12
            + "元\n\n点击“确认”按钮确认购买。\n中国移动。";

    private Image exitImage;
    /**
     * Read on screen 120 after a successful activation: 2 returns to the menu, and any other value
     * starts game screen 6 in state 1.
     */
    private static byte pendingAction = -1;
    /**
     * Set to 1 when a first, non-repeated activation succeeds, and to 0 when the user retries
     * after a failure.
     */
    private static byte retryFlag = 0;
    /**
     * Line table for screen 120's message, produced by measureLines with width 230.
     */
    private byte[] lineLengths;

    /**
     * Drives the activation dots: it counts 0..29, and activationTick / 5 dots are shown.
     */
    private int activationTick = 0;
    /**
     * Text panel for screens 122 and 126. Its lineCount sets rowTotal on those screens.
     */
    private TextPanel scrollingText = new TextPanel();
    private boolean aboutPending;
    private boolean exitRequested;

    static {
        // The returned width is discarded. The call runs once, on the shared font, when the class
        // is initialised.
        GameCanvas.font.stringWidth("正");
    }

    /**
     * screenId -1 means nothing is drawn until a change is applied. isOverlayScreen also reads
     * screenId, so the first change to the menu goes straight to it.
     */
    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        screenId = -1;
        this.screenHooks = new ScreenHooks(this);
    }

    /**
     * Only group 3 yields packs. Items 1 to 6 return the matching GameScene pack or uiImages, 7
     * and 9 return null, and every other item, including 0 and 8, returns the catch pack. The
     * fields are read on each call, so an Animation sees a pack opened after the Animation was
     * built.
     */
    public final ImagePack getImageFor(int group, int item) {
        switch (group) {
            case 3:
                switch (item) {
                    case 1:
                        return GameScene.extraPack;
                    case 2:
                        return GameScene.hookPack;
                    case 3:
                        return GameScene.interfacePack;
                    case 4:
                        return GameScene.miscPack;
                    case 5:
                        return GameScene.mapPack;
                    case 6:
                        return uiImages;
                    case 7:
                        return null;
                    case 9:
                        return null;
                    default:
                        return GameScene.catchPack;
                }
            default:
                return null;
        }
    }

    /**
     * Loading is staged by step / 10. Stage 0 builds the scene and loads settings. Stage 1 reads
     * the inventory from the raw pack. Stages 4-6 open packs.
     */
    public final void loadStage(int step) throws IOException {
        // The stage is step / 10, so steps 0 to 9 all run stage 0. Stages 2, 7 and 8 do nothing,
        // stage 3 prepares drawing and dialogs, and stage 9 loads the frame tables. Stages 4 to 6
        // open packs that later screens read through GameScene.
        switch (step / 10) {
            case 0:
                this.scene = new GameScene(this);
                GameCanvas.loadSettings();
                this.scene.init();
                Progress.init();
                Stats.init();
                // The 32 saved values are read from setting 14225 only when none are held yet, so
                // running this stage again keeps the values already in memory.
                if (GameScene.savedValues == null) {
                    GameScene.savedValues = new int[32];
                    for (int k = 0; k < 32; ++k) {
                        GameScene.savedValues[k] = GameCanvas.readSetting(14225, k);
                    }
                    return;
                }
                break;
            case 1:
                // The inventory is built from entry 2 of the raw pack. The pack is opened before
                // the read and opened again after it, as with every other read in this class.
                rawPack = new ImagePack("raw", 3, 3);
                rawPack.open();
                catalogue = new Inventory(rawPack.readData(2), this);
                rawPack.open();
                return;
            case 2:
                return;
            case 3:
                Drawing.init();
                Dialog.init();
                return;
            case 4:
                (GameScene.miscPack = new ImagePack("misc", 112, 112)).open();
                return;
            case 5:
                (GameScene.catchPack = new ImagePack("catchthing", 96, 96)).open();
                return;
            case 6:
                (GameScene.mapPack = new ImagePack("zbigmap", 43, 43)).open();
                return;
            case 9:
                FrameAnimation.loadTables(GameData.nameTable, GameData.valueTable);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a looping track unless sound is off, the name is null or empty, or that name is
     * already recorded as playing. Otherwise the current track is closed first.
     */
    public static void playTrack(String name) {
        if (GameCanvas.volume == 0) {
            return;
        }
        if (name == null || name.equals("")) {
            return;
        }
        // Re-entering a screen that plays the same name keeps the music running without a restart.
        if (trackName.equals(name)) {
            return;
        }
        stopTrack();
        try {
            track = new Track(name);
            track.prepare();
            track.loop();
            // The name is recorded only after the track has started. If it fails to start,
            // trackName stays "", so the next playTrack with the same name tries again.
            trackName = name;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays once and never records trackName. trackName stays "" after stopTrack, so a later
     * playTrack of any name restarts music.
     */
    public static void playSound(String name) {
        if (GameCanvas.volume == 0) {
            return;
        }
        // The current music is closed first, so a sound replaces it, and the music does not come
        // back on its own.
        stopTrack();
        try {
            track = new Track(name);
            track.prepare();
            track.playOnce();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With volume 0 this returns before clearing trackName. A name recorded while sound was on
     * survives a mute.
     */
    public static void stopTrack() {
        if (GameCanvas.volume == 0) {
            return;
        }
        // Close errors are ignored, and the field is cleared either way.
        if (track != null) {
            try {
                track.close();
            } catch (Exception ignored) {
            }
            track = null;
        }
        trackName = "";
    }

    public static void resumeTrack() {
        // An empty paused name makes playTrack return at once, so resuming after a pause during
        // silence plays nothing.
        playTrack(pausedTrackName);
    }

    public final void pauseTrack() {
        pausedTrackName = trackName;
        // pausedTrackName keeps the name for resumeTrack.
        stopTrack();
    }

    /**
     * Returns 0..9 for the number keys, from their offset to KEY_NUM0. It returns 10 for star, 11
     * for pound, 12 to 18 for the seven negative codes listed, and -1 for any other key.
     */
    public static int keyToDigit(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key - Canvas.KEY_NUM0;
        }
        switch (key) {
            default:
                return -1;
            case -6:
                return 12;
            case -7:
                return 13;
            case -5:
                return 14;
            case -3:
                return 15;
            case -4:
                return 16;
            case -1:
                return 17;
            case -2:
                return 18;
            case Canvas.KEY_STAR:
                return 10;
            case Canvas.KEY_POUND:
                return 11;
        }
    }

    public final void applyScreenChange() {
        // With nothing queued, the call returns before touching any state.
        if (pendingScreenId < 0) {
            return;
        }
        // The old id is kept so back keys can return to it. The queued slot is cleared before any
        // setup runs, so a change queued during setup is applied on the next call.
        lastScreenId = screenId;
        screenId = pendingScreenId;
        pendingScreenId = -1;
        if (!screenReady) {
            screenReady = true;
            return;
        }
        // The frame counter restarts at 0 for the new screen unless that screen's setup sets
        // another value, as the loading screen does.
        frameCounter = 0;
        GameCanvas.resetKeys();
        this.screenHooks.onLeave();

        // The first switch frees what the screen being left created, keyed on the old id.
        switch (lastScreenId) {
            case 0:
                GameCanvas.resetKeys();
                uiImages.unload();
                GameScene.mapPack.unload();
                GameScene.miscPack.unload();
                GameScene.catchPack.unload();
                break;
            case 2:
                // Leaving the menu resets its animation phase. The packs and the menu animation
                // are freed here only when the screen entered is 13 or 14, because
                // isOverlayScreen(2) is false while screenId is 2.
                this.menuActive = false;
                this.introTimer = 59;
                if (isOverlayScreen(screenId)) {
                    uiImages.unload();
                    GameScene.mapPack.unload();
                    GameScene.miscPack.unload();
                    GameScene.catchPack.unload();
                    if (this.backgroundMenu != null) {
                        this.backgroundMenu.release();
                    }
                    this.backgroundMenu = null;
                }
                break;
            case 8:
                // The title track keeps playing only when going back to menu 2. That screen's
                // playTrack("title") is then a no-op, because the name is unchanged.
                if (screenId != 2) stopTrack();
                // helpPack is created on entering screens 3, 8 and 15, so each of them disposes it
                // on leaving and nulls it for the next entry.
                if (this.helpPack != null) {
                    this.helpPack.dispose();
                    this.helpPack = null;
                }
                break;
            case 15:
            case 3:
                if (screenId != 2) stopTrack();
                if (this.helpPack != null) {
                    this.helpPack.dispose();
                    this.helpPack = null;
                }
                break;
            case 9:
                // The tip lines, both splash images and the dots string are dropped when the
                // loading screen is left.
                if (this.tipLines != null) {
                    for (int idx = 0; idx < this.tipLines.length; idx++) {
                        this.tipLines[idx] = null;
                    }
                }
                this.tipLines = null;
                this.splashFaded = null;
                this.splashImage = null;
                this.loadingDots = null;
                break;
            case 13:
                // The particle system and the map background are built by loadMapStage on each
                // visit, so they are released here.
                GameScene.mapPack.unload();
                if (this.particleSystem != null) {
                    this.particleSystem.release();
                }
                if (this.mapBackground != null) {
                    this.mapBackground.release();
                }
                this.mapBackground = null;
                break;
            case 14:
                // Leaving the shop clears shopFromLevel and unloads the three packs the shop drew
                // from.
                this.shopFromLevel = false;
                GameScene.interfacePack.unload();
                GameScene.miscPack.unload();
                GameScene.hookPack.unload();
                if (this.mapBackground != null) {
                    this.mapBackground.release();
                }
                this.mapBackground = null;
                break;
        }

        // The second switch prepares the activation, purchase and exit screens, which paint
        // handles in its first switch.
        switch (screenId) {
            case 2:
                this.aboutPending = false;
                this.exitImage = null;
                break;
            case 120:
                // On success, a different stored flag is written for a first and for a repeated
                // activation. Both are saved, and the game is marked activated before the message
                // is measured.
                if (Billing.success) {
                    if (!Billing.repeated) {
                        retryFlag = 1;
                        GameCanvas.writeSetting((byte) 1, 14193);
                    } else {
                        GameCanvas.writeSetting((byte) 1, 14209);
                    }
                    GameCanvas.saveSettings();
                    GameCanvas.setActivated(true);
                }
                this.lineLengths = TextPanel.measureLines(Billing.getMessage(), 230, 6);
                break;
            case 121:
                // The billing parameters are filled after a reset and then submitted. The 'key'
                // value is read with getAppProperty. activationTick restarts the dots.
                Billing.reset();
                Billing.put("sender", "202");
                Billing.put("cpId", "YOUR_CP_ID");
                Billing.put("cpServiceId", "YOUR_CP_SERVICE_ID");
                Billing.put("fid", "1000");
                Billing.put("key", STA.instance.getAppProperty("key"));
                Billing.submit();
                this.activationTick = 0;
                break;
            case 122:
                GameCanvas.setActivated(false);
                // Screen 122 clears activation, measures the purchase text into lineLengths and
                // loads confirmText into the scrolling panel. pageCount rounds up, so 25 lines
                // give 2 full pages plus 1.
                this.lineLengths = TextPanel.measureLines(this.purchaseText, 230, 6);
                this.mapBackground = new Animation(this, "zbigmapdata", 30);
                this.introTimer = 0;
                this.scrollingText.setText(this.confirmText);
                this.scrollingText.setColor(16777215);
                this.scrollingText.setStyle(8);
                this.scrollingText.setBounds(168, 219);
                this.rowTotal = this.scrollingText.lineCount;
                this.pageCount = this.scrollingText.lineCount / 12;
                if (this.rowTotal % 12 != 0) {
                    this.pageCount++;
                }
                this.pageFirstRow = 0;
                break;
            case 123:
                // The exit image is loaded once and kept across visits. A failed load leaves it
                // null, and paint then skips it.
                if (this.exitImage == null) {
                    try {
                        this.exitImage = Image.createImage("/last.png");
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 125:
                // Entering 125 stops the music, clears activation and ends the application within
                // this call. The menu's action 3 applies this change in the same frame.
                stopTrack();
                GameCanvas.setActivated(false);
                this.exitGame();
                break;
            case 126:
                GameCanvas.setActivated(false);
                this.mapBackground = new Animation(this, "zbigmapdata", 30);
                this.introTimer = 0;
                this.scrollingText.setText(this.purchaseText);
                this.scrollingText.setColor(16777215);
                this.scrollingText.setStyle(8);
                this.scrollingText.setBounds(168, 219);
                this.rowTotal = this.scrollingText.lineCount;
                this.pageCount = this.scrollingText.lineCount / 12;
                if (this.rowTotal % 12 != 0) {
                    this.pageCount++;
                }
                this.pageFirstRow = 0;
                break;
        }

        // The third switch sets up the screen being entered: music, packs, animations and
        // per-screen counters.
        switch (screenId) {
            case 0:
                playTrack("title");
                this.backgroundMenu = new Animation(this, "zmenudata", 61);
                try {
                    uiImages = new ImagePack("zmainmenu", 54, 54);
                    uiImages.open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                playTrack("title");
                this.exitPending = false;
                // The menu animation is reused while it is still present and rebuilt after a load
                // stage has released it.
                if (this.backgroundMenu == null) {
                    this.backgroundMenu = new Animation(this, "zmenudata", 61);
                }
                // introTimer 59 starts the loop on its last frames. overview true sends the next
                // map visit to the chapter wheel.
                this.menuActive = false;
                this.introTimer = 59;
                this.overview = true;
                break;
            case 3:
            case 15:
                playTrack("title");
                try {
                    // Screen 15 reads raw entry 0 and screen 3 reads entry 1. paint picks helpPack
                    // image 1 or 0 for the title in the same way.
                    this.helpText = new TextPanel(rawPack.readData(screenId == 15 ? 0 : 1));
                    rawPack.open();
                    this.helpPack = new ImagePack("znhelp", 7, 7);
                    this.helpPack.open();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.helpText.setStyle(0);
                this.helpText.setBounds(176, 219);
                this.rowTotal = this.helpText.lineCount;
                this.pageCount = this.helpText.lineCount / 12;
                if (this.rowTotal % 12 != 0) {
                    this.pageCount++;
                }
                // Above 13 lines, one extra row is counted, so the scroll range rowTotal - 12
                // reaches one row further: 20 lines give rowTotal 21 and a first row of up to 9.
                if (this.rowTotal > 13) {
                    this.rowTotal++;
                }
                this.mapBackground = new Animation(this, "zbigmapdata", 30);
                this.introTimer = 0;
                this.pageFirstRow = 0;
                break;
            case 8:
                playTrack("title");
                this.settingsRow = 0;
                try {
                    this.helpPack = new ImagePack("znhelp", 7, 7);
                    this.helpPack.open();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.mapBackground = new Animation(this, "zbigmapdata", 30);
                this.introTimer = 0;
                break;
            case 9: {
                stopTrack();
                String tip;
                // At least one tips entry must be non-null for this loop to finish. A null entry
                // leads to another random draw.
                while ((tip = GameData.tips[GameCanvas.random(0, GameData.tips.length - 1)]) == null) {
                }
                this.tipLines = TextPanel.wrap(tip, '\n', 180);
                this.loadingDots = "";
                // The loading screen starts its frame count at -2.
                frameCounter = -2;
                loadingTimer = -1;
                // The whole resource is read into one array sized by available(). It is then
                // decoded twice: once as the colour image, and once through
                // ColorFilter.createFaded for the faded copy that the reveal draws over.
                InputStream is = "".getClass().getResourceAsStream("/gold_l_main.png");
                try {
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    is.close();
                    this.splashImage = Image.createImage(data, 0, data.length);
                    this.splashFaded = ColorFilter.createFaded(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 13:
                playTrack("map");
                // The map resets the selection to the saved progress on each entry and clears
                // shopFromLevel.
                GameScene.prepare();
                this.shopFromLevel = false;
                this.resetChapterSelection();
                this.sceneScrollOffset = 0;
                this.sceneScrollDir = 1;
                this.introTimer = 0;
                this.menuIndex = 0;
                break;
            case 14:
                playTrack("map");
                GameScene.prepare();
                // Challenge mode clears score and level on each shop entry. The selected cell and
                // its description carry over between visits, because selectedRow and selectedCol
                // are not reset here.
                if (GameScene.isChallenge()) {
                    Stats.setScore(0);
                    Stats.setLevel(0);
                }
                PlayerData.selection = -1;
                this.coinsSpent = 0;
                this.hintOffset = 100;
                this.menuIndex = 0;
                // Two looping cursors, with sequences 18 and 19, and the shop's interface and hook
                // packs are built on every entry. Leaving the shop unloads those packs.
                this.lowerCursor = new FrameAnimation();
                this.lowerCursor.setMode(1);
                this.lowerCursor.setLoop(true);
                this.lowerCursor.setSequence(18);
                this.lowerCursor.setPosition(37, 28);
                this.upperCursor = new FrameAnimation();
                this.upperCursor.setMode(1);
                this.upperCursor.setLoop(true);
                this.upperCursor.setSequence(19);
                this.upperCursor.setPosition(91, 77);
                try {
                    GameScene.interfacePack = new ImagePack("interface", 31, 31);
                    GameScene.interfacePack.open();
                    GameScene.hookPack = new ImagePack("hook", 42, 42);
                    GameScene.hookPack.open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.descriptionLines = TextPanel.wrap(this.shopDescriptions[this.selectedRow][this.selectedCol], '\n', 220);
                this.descriptionScroll = 0;
                break;
        }

        // Called after setup, so the hooks run with the new screen's fields already set.
        screenHooks.onEnter();
    }

    /**
     * Moves to the map (13) or shop (14), and back to the menu from either, pass through the
     * loading screen 9. The target is kept in loadingTarget. Every other move only queues the id
     * for applyScreenChange.
     */
    public final void changeScreen(int id) {
        // showLoading queues id 9, and 9 is not an overlay id, so this routing never recurses.
        if (isOverlayScreen(id)) {
            this.showLoading(id);
            return;
        }
        setScreen(id, true);
    }

    private static void setScreen(int id, boolean load) {
        // This only queues the id. The switch happens when applyScreenChange runs.
        screenReady = true;
        pendingScreenId = id;
    }

    /**
     * Soft-key labels sit at y 300. Anchor 20 is TOP|LEFT at x 6 and anchor 24 is TOP|RIGHT at x
     * 234, each 6 px from an edge.
     */
    public static void drawLeftText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 6, 300, 20);
    }

    public static void drawRightText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 234, 300, 24);
    }

    private static void drawLeftButton(String text, int color, int outline) {
        // Same positions as drawLeftText and drawRightText, drawn with the one-pixel halo of
        // drawOutlinedText.
        drawOutlinedText(GameCanvas.graphics, text, 6, 300, 20, outline, color);
    }

    private static void drawRightButton(String text, int color, int outline) {
        drawOutlinedText(GameCanvas.graphics, text, 234, 300, 24, outline, color);
    }

    public static void drawRightImage(Image img, String text, int color, int outline) {
        if (img != null) {
            // With an image, its top is placed at 320 - height - 2, so its bottom edge sits 2 px
            // above the bottom of the screen. Without an image, the text label is drawn instead.
            GameCanvas.graphics.drawImage(img, 234, 320 - img.getHeight() - 2, 24);
        } else {
            drawRightButton(text, color, outline);
        }
    }

    public static void drawLeftImage(Image img, String text, int color, int outline) {
        if (img != null) {
            GameCanvas.graphics.drawImage(img, 6, 320 - img.getHeight() - 2, 20);
        } else {
            drawLeftButton(text, color, outline);
        }
    }

    public final void paint(Graphics graphics) {
        // The first switch paints and handles the activation, purchase and exit screens, and the
        // second handles the game screens. Both switch on the same id, and no id has a case in
        // both.
        switch (screenId) {
            case 120: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                String message = Billing.getMessage();
                graphics.setFont(GameCanvas.font);
                graphics.setColor(16777215);
                int startIdx = 0;
                // lineLengths[0] is the line count, and lineLengths[k] for k >= 1 is the length of
                // line k-1. Line r starts at the sum of entries 1..r. For example, {3, 5, 4, ...}
                // draws message characters 0..5, then 5..9, and the last line always runs to the
                // end of the message. Byte entries cap each line at 127 characters.
                for (int row = 0; row < this.lineLengths[0]; row++) {
                    if (row == 0) {
                        startIdx = 0;
                    } else {
                        startIdx += this.lineLengths[row];
                    }
                    int endIdx;
                    if (row + 1 >= this.lineLengths[0]) {
                        endIdx = message.length();
                    } else {
                        endIdx = startIdx + this.lineLengths[row + 1];
                    }
                    if (endIdx >= message.length()) {
                        endIdx = message.length();
                    }
                    if (startIdx < endIdx) {
                        graphics.drawString(message.substring(startIdx, endIdx), 120, 140 + row * 18, 17);
                    }
                }
                if (Billing.success) {
                    drawLeftText("继续", 16777215);
                } else {
                    drawLeftText("重试", 16777215);
                    drawRightText("返回", 16777215);
                }
                // On failure, -7 returns to the menu through loading, and -6 clears retryFlag and
                // reopens purchase screen 126. On success only -6 acts, going to the menu or to
                // the game depending on pendingAction.
                switch (GameCanvas.keyCode) {
                    case -7:
                        if (!Billing.success) {
                            this.showLoading(2);
                        }
                        break;
                    case -6:
                        if (Billing.success) {
                            GameCanvas.setActivated(true);
                            if (pendingAction == 2) {
                                this.changeScreen(2);
                                break;
                            }
                            this.changeScreen(6);
                            this.scene.setState(1);
                            break;
                        }
                        retryFlag = 0;
                        this.changeScreen(126);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 121: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                int fontHeight = GameCanvas.fontHeight;
                int ly = 160 - fontHeight;
                graphics.drawString("激活中", 120, ly, 17);
                // activationTick runs 0..29, so 0 to 5 dots are drawn 8 px apart from x 103. At
                // tick 17, three dots sit at 103, 111 and 119.
                this.activationTick++;
                this.activationTick %= 30;
                for (int tick = 0; tick < this.activationTick / 5; tick++) {
                    graphics.fillRect(103 + (tick << 3), ly + fontHeight + 5, 2, 2);
                }
                break;
            }
            case 122:
            case 126: {
                // The soft keys chain the purchase flow. -6 moves 126 on to 122 and 122 on to
                // activation screen 121, while -7 steps back from 122 to 126 and from 126 to the
                // menu through loading.
                switch (GameCanvas.keyCode) {
                    case -7:
                        switch (screenId) {
                            case 122:
                                this.changeScreen(126);
                                break;
                            case 126:
                                this.showLoading(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                        switch (screenId) {
                            case 122:
                                this.changeScreen(121);
                                break;
                            case 126:
                                this.changeScreen(122);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                switch (GameCanvas.repeatKey) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Scrolling is enabled only when the text has more than the 12 visible
                        // rows.
                        if (this.rowTotal > 12) {
                            this.pageFirstRow = GameCanvas.next(this.pageFirstRow, this.rowTotal - 12, false);
                            this.scrollDownBounce = 4;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.rowTotal > 12) {
                            this.pageFirstRow = GameCanvas.previous(this.pageFirstRow, this.rowTotal - 12, false);
                            this.scrollUpBounce = 4;
                        }
                        break;
                    default:
                        break;
                }
                graphics.setColor(16777185);
                graphics.fillRect(0, 0, 240, 320);
                this.mapBackground.setFrame(0);
                this.mapBackground.drawAt(120, 160, 0);
                int lineY = 75;
                int line = this.pageFirstRow;
                // Up to 12 rows are drawn from pageFirstRow, 18 px apart from y 75, stopping early
                // at rowTotal.
                for (int shown = 0; shown < 12 && line < this.rowTotal; shown++, line++) {
                    drawOutlinedText(graphics, this.scrollingText.getLine(line), 32, lineY, 20, 16776957, 4789249);
                    lineY += 18;
                }
                if (this.rowTotal > 12) {
                    TextPanel.drawScrollBar(32, 75, this.pageFirstRow, 12, this.rowTotal, 8, 216);
                }
                if (this.scrollUpBounce > 0) {
                    this.scrollUpBounce -= 2;
                }
                if (this.scrollDownBounce > 0) {
                    this.scrollDownBounce -= 2;
                }
                drawLeftButton("确认", 0, 16777215);
                drawRightButton("返回", 0, 16777215);
                break;
            }
            case 123: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.exitImage != null) {
                    graphics.drawImage(this.exitImage, 120, 160, 3);
                }
                graphics.setColor(16777215);
                graphics.drawString("   ", 120, 161, 17);
                graphics.drawString("尽在游戏频道", 120, 133, 17);
                graphics.drawString("更多精彩游戏", 120, 115, 17);
                drawLeftText("确认", 16777215);
                drawRightText("退出", 16777215);
                // -7 quits through the canvas. The other keys set aboutPending and go to 125,
                // whose setup ends the application.
                switch (GameCanvas.keyCode) {
                    case -7:
                        GameCanvas.quit();
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.aboutPending = true;
                        this.changeScreen(125);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 124: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("确认退出？", 120, 151, 17);
                drawLeftText("是", 16777215);
                drawRightText("否", 16777215);
                // -7 returns to the menu. The select keys go on to exit image screen 123.
                switch (GameCanvas.keyCode) {
                    case -7:
                        this.changeScreen(2);
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        this.changeScreen(123);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

        switch (screenId) {
            case 0: {
                // Any key ends the intro. It counts only after introTimer reaches 58, so early key
                // presses are ignored.
                if (GameCanvas.keyCode != GameCanvas.NO_KEY && this.introTimer >= 58 && !this.introDone) {
                    this.introDone = true;
                }
                // The frame images are drawn on every frame: image 23 and its mirror across the
                // top, with image 22 below them.
                GameCanvas.clear(16242622);
                uiImages.getImage(23);
                GameCanvas.graphics.drawImage(uiImages.image, 0, 0, 20);
                GameCanvas.drawMirrored(uiImages.image, 120, 0, 20);
                int topY = uiImages.image.getHeight();
                uiImages.getImage(22);
                GameCanvas.graphics.drawImage(uiImages.image, 0, topY, 20);
                this.backgroundMenu.setFrame(this.introTimer);
                this.backgroundMenu.drawAligned(120 - this.backgroundMenu.getPivotX(), 160 - this.backgroundMenu.getPivotY(), 20, 0);
                // Until introTimer reaches 55, the menu animation plays one frame per paint. From
                // 55 on, the timer grows only on frames where frameCounter % 3 is 0, and after
                // reaching 60 it drops back to 58, so the animation then loops its last frames.
                if (this.introTimer >= 55) {
                    uiImages.getImage(45);
                    // The title rises without bobbing until introY is at most 246. After that it
                    // is shifted 4 px on frames where frameCounter % 7 is 4, 5 or 6, which with
                    // the 0..7 counter is three frames in every eight.
                    GameCanvas.graphics.drawImage(uiImages.image, 120, this.introY > 246 ? this.introY : this.introY + (frameCounter % 7 > 3 ? 4 : 0), 17);
                    int titleHeight = uiImages.image.getHeight();
                    uiImages.getImage(37);
                    GameCanvas.graphics.drawImage(uiImages.image, 120,
                            (this.introY > 246 ? this.introY : this.introY + (frameCounter % 7 > 3 ? 4 : 0)) + (titleHeight - uiImages.image.getHeight()) / 2,
                            17);
                    uiImages.getImage(40);
                    GameCanvas.graphics.drawImage(uiImages.image, 120,
                            this.introY > 246 ? this.introY + titleHeight - 3 : this.introY + (frameCounter % 7 > 3 ? 4 : 0) + titleHeight - 3, 17);
                    if (this.introDone) {
                        // The menu block starts at 320 and rises into place below the title. The
                        // frameCounter % 3 jitter is added only once the block is at or above y
                        // 210.
                        int bannerY = this.introBannerY + (this.introBannerY > 210 ? 0 : frameCounter % 3);
                        uiImages.getBlended(43, (byte) -1, 75);
                        GameCanvas.graphics.drawImage(uiImages.image, 120, bannerY, 17);
                        uiImages.getBlended(42, (byte) -1, 75);
                        GameCanvas.graphics.drawImage(uiImages.image, 120, bannerY + 40 + 8, 17);
                        uiImages.getImage(41);
                        GameCanvas.graphics.drawImage(uiImages.image, 120, bannerY + 17, 17);
                        uiImages.getImage(47);
                        Drawing.drawRegion(uiImages.image, 120, bannerY + 30, 0, 0, 93, 27, 17);
                    }
                    // Ticks fall where frameCounter % 3 is 0, which for 0..7 means at 0, 3 and 6.
                    // Before the key the title rises 24 px a tick, from 320 to 224. After the key
                    // the block rises to 200 and the title goes 176, 128, 80, 32, -16, -64, so the
                    // next tick switches to the menu with the block already at 200.
                    if (frameCounter % 3 == 0) {
                        this.introTimer++;
                        if (this.introDone) {
                            if (this.introBannerY > 210) {
                                this.introBannerY -= this.introStep;
                            }
                            if (this.introY > -2 * this.introStep) {
                                this.introY -= 2 * this.introStep;
                            } else {
                                this.changeScreen(2);
                            }
                        } else if (this.introY > 246) {
                            this.introY -= this.introStep;
                        }
                    }
                } else if (this.introTimer < 58) {
                    this.introTimer++;
                } else if ((frameCounter & 3) == 0) {
                    this.introTimer++;
                }
                if (this.introTimer >= 60) {
                    this.introTimer = 58;
                }
                // Masking keeps the intro counter in 0..7, while the menu and map screens let it
                // grow.
                frameCounter = (frameCounter + 1) & 7;
                drawBottomBanner(GameCanvas.graphics, 120, 319, 33);
                break;
            }
            case 2: {
                // The menu is marked active on every frame it paints, so the flag cleared on entry
                // lasts only until the first frame.
                this.menuActive = true;
                GameCanvas.clear(16242622);
                uiImages.getImage(23);
                GameCanvas.graphics.drawImage(uiImages.image, 0, 0, 20);
                GameCanvas.drawMirrored(uiImages.image, 120, 0, 20);
                int topY = uiImages.image.getHeight();
                uiImages.getImage(22);
                GameCanvas.graphics.drawImage(uiImages.image, 0, topY, 20);
                // The animation shows frame introTimer + 1, and the timer alternates between 58
                // and 59 on every third frame, so frames 59 and 60 alternate.
                this.backgroundMenu.setFrame(this.introTimer + 1);
                this.backgroundMenu.drawAt(120, 160, 0);
                if (frameCounter % 3 == 0) {
                    this.introTimer++;
                    if (this.introTimer >= 60) {
                        this.introTimer = 58;
                    }
                }
                drawBottomBanner(GameCanvas.graphics, 120, 319, 33);
                GameScene.showGuide(0);
                int action = -1;
                // While a dialog is open, only the exit question is handled. Confirming stops the
                // music and goes to screen 123, and cancelling restarts the title track that was
                // stopped when the question opened.
                if (Dialog.isOpen()) {
                    if (this.exitPending) {
                        if (Dialog.isConfirmed()) {
                            this.exitPending = false;
                            GameCanvas.resetKeys();
                            stopTrack();
                            this.changeScreen(123);
                            Dialog.close();
                        } else if (Dialog.isCancelled()) {
                            Dialog.close();
                            this.exitPending = false;
                            playTrack("title");
                        }
                    }
                } else if (this.menuActive) {
                    // Down and up wrap over the 7 slots. Reaching slot 0 going down, or slot 6
                    // going up, resets cursorOffset to 0.
                    switch (GameCanvas.keyCode) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            action = this.menuIndex;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            this.scrollDownBounce = 4;
                            this.selectBounce = 4;
                            this.menuIndex = GameCanvas.next(this.menuIndex, 7, true);
                            if (this.menuIndex == 0) {
                                this.cursorOffset = 0;
                                break;
                            }
                            if (this.menuIndex >= this.cursorOffset + 7) {
                                this.cursorOffset++;
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            this.selectBounce = 4;
                            this.scrollUpBounce = 4;
                            this.menuIndex = GameCanvas.previous(this.menuIndex, 7, true);
                            if (this.menuIndex == 6) {
                                this.cursorOffset = 0;
                                break;
                            }
                            if (this.cursorOffset > 0 && this.cursorOffset > this.menuIndex) {
                                this.cursorOffset--;
                            }
                            break;
                        default:
                            break;
                    }
                    // The shift binds after the addition, so this reads the nibble at position
                    // cursorOffset + action. With offset 0, slot 2 reads bits 8 to 11.
                    if (action >= 0) {
                        // menu slots map to actions through a table packed in 4-bit nibbles
                        action = (int) (106177296L >> (this.cursorOffset + action << 2) & 0xfL);
                        System.out.println(action);
                    }
                    // Actions 0..6 follow the menu's label order: classic, challenge, settings,
                    // more games, help, about, exit.
                    switch (action) {
                        case 0:
                            // Both modes go through the loading screen, because the map and the
                            // shop are overlay ids.
                            GameScene.setMode(0);
                            this.changeScreen(13);
                            break;
                        case 1:
                            GameScene.setMode(1);
                            this.openShop(false);
                            break;
                        case 2:
                            this.changeScreen(8);
                            break;
                        case 3:
                            stopTrack();
                            // Screen 125 is applied in this frame rather than the next, so its
                            // setup ends the application at once.
                            this.changeScreen(125);
                            this.applyScreenChange();
                            break;
                        case 4:
                            this.changeScreen(3);
                            break;
                        case 5:
                            this.changeScreen(15);
                            break;
                        case 6:
                            // The music stops while the exit question is shown. The answer is read
                            // on later frames in the dialog branch above.
                            this.exitPending = true;
                            stopTrack();
                            Dialog.ask("是否要退出游戏？", "是", "否");
                            break;
                        default:
                            break;
                    }
                }
                frameCounter++;
                graphics.setColor(16777215);
                graphics.drawString(this.titleText, 120, 0, 17);
                if (this.menuActive) {
                    // The label and centre icon jitter by frameCounter % 3 once the block is at or
                    // above y 210, as in the intro. After the intro the block sits at 200, so they
                    // shake by up to 2 px, while the pointers use baseY without jitter.
                    int labelY = this.introBannerY + (this.introBannerY > 210 ? 0 : frameCounter % 3);
                    int baseY = this.introBannerY;
                    uiImages.getBlended(pointerIconIds[(this.menuIndex + 1) % 3], (byte) -1, 75);
                    GameCanvas.graphics.drawImage(uiImages.image, 120, baseY + this.selectBounce, 17);
                    uiImages.getBlended(pointerIconIds[(this.menuIndex + 2) % 3], (byte) -1, 75);
                    // selectBounce pushes the upper pointer down and the lower one up by the same
                    // amount. It decays by 2 per frame and is held at 0 once it would go below.
                    GameCanvas.graphics.drawImage(uiImages.image, 120, baseY + 40 + 8 - this.selectBounce, 17);
                    uiImages.getImage(centreIconIds[this.menuIndex % 3]);
                    GameCanvas.graphics.drawImage(uiImages.image, 120, labelY + 17, 17);
                    if (this.selectBounce > 0) {
                        this.selectBounce -= 2;
                        if (this.selectBounce < 0) {
                            this.selectBounce = 0;
                        }
                    }
                    // The label uses the same nibble table, with menuIndex, and picks the
                    // 27-px-tall row of image 47 that starts at labelIndex * 27.
                    int labelIndex = (int) (106177296L >> (this.cursorOffset + this.menuIndex << 2) & 0xfL);
                    uiImages.getImage(47);
                    Drawing.drawRegion(uiImages.image, 120, labelY + 30, 0, labelIndex * 27, 93, 27, 17);
                    GameScene.mapPack.getImage(1);
                    // The arrows sit 18 px above and 88 px below the block's top. The bounces push
                    // them outward for two frames after a key press.
                    int upArrowY = this.introBannerY - this.scrollUpBounce - 18;
                    GameCanvas.drawTransformed(GameScene.mapPack.image, 120, upArrowY, 17, Sprite.TRANS_ROT270);
                    GameScene.mapPack.getImage(1);
                    int downArrowY = this.introBannerY + this.scrollDownBounce + 88;
                    GameCanvas.drawTransformed(GameScene.mapPack.image, 120, downArrowY, 17, Sprite.TRANS_ROT90);
                    if (this.scrollUpBounce > 0) {
                        this.scrollUpBounce -= 2;
                    }
                    if (this.scrollDownBounce > 0) {
                        this.scrollDownBounce -= 2;
                    }
                }
                break;
            }
            case 3:
            case 15: {
                switch (GameCanvas.keyCode) {
                    case -7:
                        // Back returns to the screen the help was opened from. From the menu this
                        // is a direct change, since isOverlayScreen(2) is false while on 3 or 15.
                        this.changeScreen(lastScreenId);
                        break;
                    default:
                        break;
                }
                switch (GameCanvas.repeatKey) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.rowTotal > 12) {
                            this.pageFirstRow = GameCanvas.next(this.pageFirstRow, this.rowTotal - 12, false);
                            this.scrollDownBounce = 4;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.rowTotal > 12) {
                            this.pageFirstRow = GameCanvas.previous(this.pageFirstRow, this.rowTotal - 12, false);
                            this.scrollUpBounce = 4;
                        }
                        break;
                    default:
                        break;
                }
                this.mapBackground.setFrame(0);
                this.mapBackground.drawAt(120, 160, 0);
                this.helpPack.getImage(screenId == 15 ? 1 : 0);
                // Anchor 33 is BOTTOM|HCENTER, so the title's bottom edge meets y 75, where the
                // first text row starts.
                graphics.drawImage(this.helpPack.image, 120, 75 - this.helpPack.image.getHeight(), 33);
                int lineY = 75;
                int line = this.pageFirstRow;
                for (int shown = 0; shown < 12 && line < this.rowTotal; shown++, line++) {
                    drawOutlinedText(graphics, this.helpText.getLine(line), 32, lineY, 20, 16776957, 4789249);
                    lineY += 18;
                }
                if (this.rowTotal > 12) {
                    // The up arrow shows while rows are hidden above. The down arrow shows while
                    // pageFirstRow is below rowTotal - 13, one row short of the scroll limit.
                    if (this.pageFirstRow > 0) {
                        GameScene.mapPack.getImage(1);
                        GameCanvas.drawTransformed(GameScene.mapPack.image, 120, 57 - this.scrollUpBounce, 17, Sprite.TRANS_ROT270);
                    }
                    if (this.pageFirstRow < this.rowTotal - 12 - 1) {
                        GameScene.mapPack.getImage(1);
                        GameCanvas.drawTransformed(GameScene.mapPack.image, 120, lineY + 2 + this.scrollDownBounce, 17, Sprite.TRANS_ROT90);
                    }
                }
                if (this.scrollUpBounce > 0) {
                    this.scrollUpBounce -= 2;
                }
                if (this.scrollDownBounce > 0) {
                    this.scrollDownBounce -= 2;
                }
                drawRightImage(GameScene.mapPack.getImage(10), "返回", 16448422, 1336422);
                break;
            }
            case 6:
                // The game screen hands each frame to the scene: input first, then update, then
                // paint.
                this.scene.handleInput();
                this.scene.update();
                this.scene.paint(graphics);
                break;
            case 8: {
                graphics.setColor(16777185);
                graphics.fillRect(0, 0, 240, 320);
                this.mapBackground.setFrame(0);
                this.mapBackground.drawAt(120, 160, 0);
                this.helpPack.getImage(4);
                graphics.drawImage(this.helpPack.image, 120, 75 - this.helpPack.image.getHeight(), 33);
                // Rows are 40 px apart from y 120. Row 0 also draws image 5 when volume is above 0
                // and image 6 when it is 0, with its right edge at x 166, centred in a 21-px row.
                for (int row = 0; row < 2; row++) {
                    this.helpPack.getImage(settingsRowImages[row]);
                    graphics.drawImage(this.helpPack.image, 70, 120 + row * 40, 20);
                    if (row == 0) {
                        this.helpPack.getImage(GameCanvas.volume > 0 ? 5 : 6);
                        graphics.drawImage(this.helpPack.image, 170 - this.helpPack.image.getWidth() - 4,
                                120 + row * 40 + (21 - this.helpPack.image.getHeight()) / 2, 20);
                    }
                    if (row == this.settingsRow) {
                        graphics.drawImage(GameScene.mapPack.getImage(1), 38, 120 + row * 40, 20);
                    }
                }
                drawLeftImage(GameScene.mapPack.getImage(9), "确定", 16448422, 1336422);
                drawRightImage(GameScene.mapPack.getImage(10), "返回", 16448422, 1336422);
                if (Dialog.isOpen()) {
                    // Only the reset question is answered here. Confirming with row 1 selected
                    // clears stats, progress and scene data, saves and shows a notice, while any
                    // other answer just closes the dialog.
                    if (Dialog.isConfirmed()) {
                        Dialog.acknowledge();
                        Dialog.close();
                        if (this.settingsRow == 1) {
                            Stats.reset();
                            Progress.reset();
                            GameScene.resetAll();
                            GameCanvas.saveSettings();
                            Dialog.show("游戏已成功复位！", -1);
                        }
                        break;
                    }
                    if (Dialog.isCancelled()) {
                        Dialog.close();
                    }
                    break;
                }
                // Keys are read only when no dialog is open, because the dialog branch above
                // breaks out first.
                switch (GameCanvas.keyCode) {
                    case -7:
                        this.changeScreen(lastScreenId);
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch (this.settingsRow) {
                            case 0:
                                stopTrack();
                                // stopTrack must run while volume is still above zero, because
                                // stopTrack returns early at zero. The track therefore stops
                                // before the mute is stored. Volume toggles between 0 and 50.
                                if ((GameCanvas.volume = GameCanvas.volume > 0 ? 0 : 50) != 0) {
                                    playTrack("title");
                                }
                                break;
                            case 1:
                                Dialog.ask("游戏复位会清除游戏积分，确定要复位游戏？", "确定", "取消");
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Up and down wrap between the two rows.
                        this.settingsRow = GameCanvas.next(this.settingsRow, 2, true);
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.settingsRow = GameCanvas.previous(this.settingsRow, 2, true);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9: {
                GameCanvas.clear(0);
                // The dots string grows when frameCounter is even: '', '.', '..', '...', and then
                // back to empty.
                if (frameCounter % 2 == 0) {
                    if (this.loadingDots.length() < 3) {
                        this.loadingDots += ".";
                    } else {
                        this.loadingDots = "";
                    }
                }
                GameCanvas.graphics.setColor(16763904);
                int textY = 190;
                // A one-line tip is centred at y 190. Longer tips are left-aligned at x 30, 20 px
                // per line.
                if (this.tipLines.length == 1) {
                    GameCanvas.graphics.drawString(this.tipLines[0], 120, 190, 17);
                } else {
                    for (int lineIdx = 0; lineIdx < this.tipLines.length; lineIdx++) {
                        GameCanvas.graphics.drawString(this.tipLines[lineIdx], 30, textY, 20);
                        textY += 20;
                    }
                }
                int imgW = this.splashImage.getWidth();
                int imgH = this.splashImage.getHeight();
                // Subtraction binds before the shift, so this is (240 - imgW) / 2: an image 100 px
                // wide starts at x 70. imgY is centred the same way.
                int imgX = 240 - imgW >> 1;
                int imgY = 320 - imgH >> 1;
                // Reveals the coloured splash from the bottom up over the grey copy. With imgH 80
                // and loadingTimer 50, the bottom 40 px are coloured. At 100 or more the whole
                // image shows. The first value, -1, gives a negative height and so an empty clip.
                int visibleH = (loadingTimer > 100 ? 100 : loadingTimer) * imgH / 100;
                GameCanvas.graphics.drawImage(this.splashFaded, imgX, imgY, 20);
                // The clip keeps only the bottom visibleH rows of the colour copy, and the faded
                // copy underneath fills the rest.
                GameCanvas.graphics.setClip(imgX, imgY + imgH - visibleH, imgW, imgH);
                GameCanvas.graphics.drawImage(this.splashImage, imgX, imgY, 20);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                if (frameCounter % 2 == 0) {
                    try {
                        // loadingTimer starts at -1 and grows by 5, so the even values seen here
                        // are 4, 14, 24 ... 114. Each loader switches on timer / 10, so each of
                        // its cases runs exactly once, in order 0..11.
                        if (loadingTimer % 2 == 0) {
                            switch (this.loadingTarget) {
                                case 2:
                                    this.loadMenuStage(loadingTimer);
                                    break;
                                case 13:
                                    this.loadMapStage(loadingTimer);
                                    break;
                                case 14:
                                    this.loadShopStage(loadingTimer);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The timer passes 120 at 124. From -1 in steps of 5 that takes 25 steps, after
                // all loader stages have run. The jump goes through setScreen, so it does not
                // re-enter showLoading.
                if (loadingTimer >= 120) {
                    setScreen(this.loadingTarget, true);
                }
                if (frameCounter % 2 == 0) {
                    // The timer is advanced under the same parity test as the loader call and
                    // after it, so each loader sees the timer value from before the step.
                    loadingTimer += 5;
                }
                break;
            }
            case 13: {
                GameScene.showGuide(1);
                GameScene.showGuide(4);
                GameCanvas.clear(0);
                this.mapBackground.setFrame(0);
                this.mapBackground.drawAt(120, 160, 0);
                // The overview draws the blinking header, the shaking arrows and row
                // selectedChapter * 20 of image 38 as the chapter name. The level list draws that
                // name higher up, plus the level's score, number, stars, target and the five
                // slots.
                if (this.overview) {
                    if (frameCounter % 7 > 3) {
                        GameScene.mapPack.getImage(37);
                        graphics.drawImage(GameScene.mapPack.image, 120, 16, 17);
                    }
                    GameScene.mapPack.getImage(1);
                    drawShakingImage(graphics, GameScene.mapPack.image, 172, 52, 116, 20, 20);
                    GameScene.mapPack.getImage(11);
                    graphics.drawImage(GameScene.mapPack.image, 40, 50, 20);
                    GameCanvas.drawMirrored(GameScene.mapPack.image, 158, 50, 20);
                    GameScene.mapPack.getImage(12);
                    for (int tile = 0; tile < 4; tile++) {
                        graphics.drawImage(GameScene.mapPack.image, 80 + tile * 22, 57, 20);
                    }
                    GameScene.mapPack.getImage(38);
                    Drawing.drawRegion(GameScene.mapPack.image, 120, 64, 0, selectedChapter * 20, 83, 20, 17);
                } else {
                    GameScene.mapPack.getImage(11);
                    graphics.drawImage(GameScene.mapPack.image, 40, 2, 20);
                    GameCanvas.drawMirrored(GameScene.mapPack.image, 158, 2, 20);
                    GameScene.mapPack.getImage(12);
                    for (int tile = 0; tile < 4; tile++) {
                        graphics.drawImage(GameScene.mapPack.image, 80 + tile * 22, 9, 20);
                    }
                    GameScene.mapPack.getImage(38);
                    Drawing.drawRegion(GameScene.mapPack.image, 120, 16, 0, selectedChapter * 20, 83, 20, 17);
                    GameScene.mapPack.getImage(1);
                    drawShakingImage(graphics, GameScene.mapPack.image, 208, 16, 77, 20, 20);
                    GameScene.mapPack.getImage(39);
                    GameCanvas.drawPart(GameScene.mapPack.image, 24, 49, 0, 0, 49, 15);
                    GameScene.mapPack.getImage(40);
                    NumberFont.drawNumber(GameScene.mapPack.image, Progress.getScore(selectedChapter * 10 + selectedLevel), 10, 5, 1, 28, 65, 20);
                    // Numbers are shown 1-based: chapter index 0 with level index 4 reads 1-5.
                    NumberFont.drawNumber(GameScene.mapPack.image, selectedChapter + 1, 10, 5, 4, 104, 49, 20);
                    graphics.setColor(4657152);
                    graphics.fillRect(116, 53, 8, 2);
                    NumberFont.drawNumber(GameScene.mapPack.image, selectedLevel + 1, 10, 5, 4, 128, 49, 20);
                    int stars = Progress.getStars(selectedChapter * 10 + selectedLevel);
                    // Stars count in halves. starSlots rounds stars / 2 up, so 5 stars fill 3
                    // slots, the third clipped to its left 7 px. All five faded stars are drawn
                    // underneath first.
                    int starSlots = stars / 2 + (stars % 2 != 0 ? 1 : 0);
                    for (int star = 0; star < 5; star++) {
                        GameScene.mapPack.getFaded(13, (byte) 100);
                        graphics.drawImage(GameScene.mapPack.image, 77 + star * 17, 63, 20);
                        if (star < starSlots) {
                            GameScene.mapPack.getImage(13);
                            if (stars % 2 != 0 && star == starSlots - 1) {
                                // an odd count shows the last star half filled
                                graphics.setClip(77 + star * 17, 0, 7, 320);
                                graphics.drawImage(GameScene.mapPack.image, 77 + star * 17, 63, 20);
                                graphics.setClip(0, 0, 240, 320);
                            } else {
                                graphics.drawImage(GameScene.mapPack.image, 77 + star * 17, 63, 20);
                            }
                        }
                    }
                    GameScene.mapPack.getImage(39);
                    GameCanvas.drawPart(GameScene.mapPack.image, 160, 49, 0, 15, 49, 15);
                    GameScene.mapPack.getImage(40);
                    NumberFont.drawNumber(GameScene.mapPack.image, Progress.getTarget(selectedChapter * 10 + selectedLevel), 10, 5, 1, 164, 65, 20);
                    // Without the unlock animation, all five slots draw. During it, the loop ends
                    // at the first slot whose threshold unlockFrame has not reached.
                    for (int slot = 0; slot < 5 && (!this.unlockAnimating || this.unlockFrame >= this.unlockFrames[slot]); slot++) {
                        // The highlight behind the selected slot blinks on frames where
                        // frameCounter % 7 is below 4, and it is hidden during a pick.
                        if (frameCounter % 7 < 4 && slot + this.chapterScroll == selectedLevel && !this.pickPending) {
                            GameScene.mapPack.getImage(15);
                            graphics.drawImage(GameScene.mapPack.image, 48 + slot * 27 - 2, 79, 20);
                        }
                        if (this.pickPending && slot + this.chapterScroll == selectedLevel) {
                            GameScene.mapPack.getFaded(14, (byte) 100);
                        } else if (Progress.isUnlocked(slot + this.chapterScroll + selectedChapter * 10)) {
                            GameScene.mapPack.getImage(14);
                        } else {
                            GameScene.mapPack.getFaded(14, (byte) 100);
                        }
                        graphics.drawImage(GameScene.mapPack.image, 48 + slot * 27, 81, 20);
                        GameScene.mapPack.getImage(40);
                        int digitStyle = 2;
                        if (slot + this.chapterScroll == selectedLevel) {
                            if (frameCounter % 7 > 3) {
                                digitStyle = 0;
                            } else {
                                digitStyle = 2;
                            }
                        }
                        // Digits sit 9 px into the slot, and level number 10 is drawn 4 px further
                        // right.
                        NumberFont.drawDigits(GameScene.mapPack.image, slot + this.chapterScroll + 1, 10, 5, digitStyle,
                                48 + slot * 27 + 9 + (slot + this.chapterScroll + 1 == 10 ? 4 : 0), 87, 20);
                        // The pick effect plays frames 100 to 103 of the effects animation, one on
                        // every third frame. When effectFrame reaches 4, the pick ends and map
                        // input resumes.
                        if (!this.forcedPick && this.pickPending && slot + this.chapterScroll == selectedLevel) {
                            this.effectsAnimation.setFrame(100 + this.effectFrame);
                            this.effectsAnimation.drawAt(48 + slot * 27 + 13, 93, 0);
                            if (frameCounter % 3 == 0) {
                                this.effectFrame++;
                                if (this.effectFrame >= 4) {
                                    this.pickPending = false;
                                }
                            }
                        }
                    }
                    if (this.unlockAnimating) {
                        // The unlock animation draws map background frames 20 to 28 over the list,
                        // one per painted frame, and then stops.
                        this.mapBackground.setFrame(20 + this.unlockFrame);
                        this.mapBackground.drawAt(120, 160, 0);
                        this.unlockFrame++;
                        if (this.unlockFrame >= 9) {
                            this.unlockAnimating = false;
                            this.unlockFrame = 0;
                        }
                    }
                }
                int firstChapter = selectedChapter;
                Image selArrow = GameScene.mapPack.getImage(16 + selectedChapter);
                // chapter icons sit on a circle, 72 degrees apart
                for (int chapter = firstChapter; chapter < firstChapter + 5; chapter++) {
                    int iconIndex = chapter % 5;
                    // A chapter icon is full when the chapter's first level is unlocked, and faded
                    // otherwise.
                    if (Progress.isUnlocked(iconIndex * 10)) {
                        GameScene.mapPack.getImage(iconIndex + 4);
                    } else {
                        GameScene.mapPack.getFaded(iconIndex + 4, (byte) 100);
                    }
                    int angle = 180 - ((chapter - firstChapter) * 72 + this.sceneScrollOffset);
                    int px = 120 + 60 * FixedMath.cos(angle) / 65536;
                    int py = 210 + 60 * FixedMath.sin(angle) / 65536;
                    int imgX = px - GameScene.mapPack.image.getWidth() / 2;
                    int imgY = py - GameScene.mapPack.image.getHeight() / 2;
                    // Only the first pass matches selectedChapter, since the loop starts there. In
                    // the list view its selection frame blinks on frames where frameCounter % 10
                    // is above 5, and in the overview the icon bobs.
                    if (chapter == selectedChapter && !this.overview && frameCounter % 10 > 5) {
                        graphics.drawImage(selArrow, imgX - 3, imgY - 3, 20);
                    }
                    if (chapter == selectedChapter && this.overview) {
                        this.bannerOffset += this.bannerDir;
                        imgY += this.bannerOffset;
                        if (Math.abs(this.bannerOffset) > 3) {
                            this.bannerDir = -this.bannerDir;
                        }
                    }
                    graphics.drawImage(GameScene.mapPack.image, imgX, imgY, 20);
                    // Cleared inside the loop, after the level slots have read it, so forcedPick
                    // affects only the first frame painted after it is set.
                    this.forcedPick = false;
                }
                if (this.sceneScrollOffset != 0) {
                    // Each frame moves the rotation 24 degrees toward 0 in sceneScrollDir's
                    // direction: 72, 48, 24, 0 or -72, -48, -24, 0.
                    this.sceneScrollOffset -= this.sceneScrollDir * 24;
                }
                frameCounter++;
                drawLeftImage(GameScene.mapPack.getImage(9), "确定", 16448422, 1336422);
                drawRightImage(GameScene.mapPack.getImage(10), "返回", 16448422, 1336422);
                // Keys are ignored while a dialog is open or the pick effect is playing.
                if (!Dialog.isOpen() && !this.pickPending) {
                    switch (GameCanvas.keyCode) {
                        case -7:
                            // In the overview, back goes to the menu through loading, since screen
                            // 13 makes 2 an overlay id. In the list it returns to the overview,
                            // restoring the saved level in the progress chapter and level 0 in any
                            // other chapter.
                            if (this.overview) {
                                this.changeScreen(2);
                                break;
                            }
                            this.overview = true;
                            if (selectedChapter == Progress.current / 10) {
                                this.resetChapterSelection();
                                break;
                            }
                            this.chapterScroll = 0;
                            selectedLevel = 0;
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // A select press first skips a running unlock animation. In the
                            // overview it opens the level list only if the chapter's first level
                            // is unlocked, and in the list it opens the shop for an unlocked
                            // level.
                            if (this.unlockAnimating) {
                                this.unlockAnimating = false;
                                this.unlockFrame = 0;
                                break;
                            }
                            if (this.overview) {
                                if (Progress.isUnlocked(selectedChapter * 10)) {
                                    this.unlockAnimating = true;
                                    this.unlockFrame = 0;
                                    this.overview = false;
                                    break;
                                }
                                Dialog.show("该场景还未解锁！", -1);
                                break;
                            }
                            if (Progress.isUnlocked(selectedChapter * 10 + selectedLevel)) {
                                this.openShop(false);
                                break;
                            }
                            Dialog.show("尚未解锁！", -1);
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            if (this.overview) {
                                // In the overview, right moves to the next chapter with wrap. On
                                // the progress chapter it selects the saved level and shows the
                                // second half of the window when that level is above 4; elsewhere
                                // it selects level 0. The wheel then turns from 72 degrees.
                                if ((selectedChapter = GameCanvas.next(selectedChapter, 5, true)) == Progress.current / 10) {
                                    if ((selectedLevel = Progress.current % 10) > 4) {
                                        this.chapterScroll = 5;
                                    }
                                } else {
                                    this.chapterScroll = 0;
                                    selectedLevel = 0;
                                }
                                this.sceneScrollOffset = 72;
                                this.sceneScrollDir = 1;
                                break;
                            }
                            // In the list, right wraps from level 9 to 0 and resets the window.
                            // Otherwise the window slides once the selection passes its right
                            // edge, so going from level 4 to 5 with window 0 shows levels 1 to 5.
                            if ((selectedLevel = GameCanvas.next(selectedLevel, 10, true)) == 0) {
                                this.chapterScroll = 0;
                                break;
                            }
                            if (selectedLevel >= this.chapterScroll + 5) {
                                this.chapterScroll++;
                            }
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (this.overview) {
                                if ((selectedChapter = GameCanvas.previous(selectedChapter, 5, true)) == Progress.current / 10) {
                                    if ((selectedLevel = Progress.current % 10) > 4) {
                                        this.chapterScroll = 5;
                                    }
                                } else {
                                    this.chapterScroll = 0;
                                    selectedLevel = 0;
                                }
                                this.sceneScrollOffset = -72;
                                this.sceneScrollDir = -1;
                                break;
                            }
                            // Left wraps from level 0 to 9 and shows levels 5 to 9. Otherwise the
                            // window slides left once the selection passes its left edge.
                            if ((selectedLevel = GameCanvas.previous(selectedLevel, 10, true)) == 9) {
                                this.chapterScroll = 5;
                                break;
                            }
                            if (this.chapterScroll > 0 && this.chapterScroll > selectedLevel) {
                                this.chapterScroll--;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 14:
                paintShop(graphics);
                break;
            default:
                break;
        }
        screenHooks.onPaint();
        Dialog.paint(graphics);
    }

    private void loadMenuStage(int timer) throws IOException {
        // Stage 2 opens the menu pack only when it is absent, stage 6 decodes all 54 of its
        // images, and stage 9 rebuilds the menu animation after it has been released.
        switch (timer / 10) {
            case 2:
                if (uiImages == null) {
                    uiImages = new ImagePack("zmainmenu", 54, 54);
                    uiImages.open();
                    return;
                }
                break;
            case 6:
                for (int frame = 0; frame < 54; ++frame) {
                    uiImages.getImage(frame);
                }
                return;
            case 9:
                if (this.backgroundMenu == null) {
                    this.backgroundMenu = new Animation(this, "zmenudata", 61);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws image 25 with its bottom at y 319, centred on x 120.
     */
    private static void drawBottomBanner(Graphics g, int x, int y, int anchor) {
        uiImages.getImage(25);
        g.drawImage(uiImages.image, 120, 319, 33);
    }

    private static void drawShakingImage(Graphics g, Image img, int leftX, int rightX, int y, int width, int height) {
        // Both copies are drawn 5 px below y and move apart and together with shakeX: at shakeX 3,
        // the left one sits 3 px left of leftX and the mirrored one 3 px right of rightX. The
        // static offset advances on each call and is shared by every caller.
        y += 5;
        g.drawImage(img, leftX - shakeX, y, 20);
        GameCanvas.drawMirrored(img, rightX + shakeX, y, 20);
        shakeX += shakeStep;
        if (shakeX > 3 || shakeX < 0) {
            shakeStep = -shakeStep;
        }
    }

    private void loadMapStage(int timer) {
        // Stage 2 frees the menu, and stage 3 builds the particles and the two animations. Stages
        // 4, 6 and 8 decode ahead the images the map screen draws, and stage 9 walks the
        // background frames.
        switch (timer / 10) {
            case 2:
                if (this.backgroundMenu != null) {
                    this.backgroundMenu.release();
                    this.backgroundMenu = null;
                }
                uiImages.unload();
                GameScene.freeMenu();
                return;
            case 3:
                if (this.particleSystem != null) {
                    this.particleSystem.release();
                }
                this.particleSystem = new Particles();
                this.particleSystem.setup(2, 4, 40, 160, 160, 100);
                this.mapBackground = new Animation(this, "zbigmapdata", 30);
                this.effectsAnimation = new Animation(this, "effects", 244);
                // effectFrame is reset here, so each map visit starts the pick effect at frame
                // 100.
                this.effectFrame = 0;
                return;
            case 4:
                GameScene.mapPack.getImage(30);
                GameScene.mapPack.getImage(31);
                GameScene.mapPack.getImage(32);
                GameScene.mapPack.getImage(41);
                GameScene.mapPack.getImage(37);
                GameScene.mapPack.getImage(1);
                GameScene.mapPack.getImage(11);
                GameScene.mapPack.getImage(12);
                return;
            case 6:
                GameScene.mapPack.getImage(38);
                GameScene.mapPack.getImage(1);
                GameScene.mapPack.getImage(39);
                GameScene.mapPack.getImage(40);
                GameScene.mapPack.getImage(13);
                GameScene.mapPack.getImage(15);
                GameScene.mapPack.getImage(14);
                GameScene.mapPack.getFaded(14, (byte) 100);
                GameScene.mapPack.getImage(40);
                return;
            case 8:
                for (int j = 0; j < 5; ++j) {
                    GameScene.mapPack.getImage(j + 16);
                    // Selection frames 16 to 20 and chapter icons 4 to 8.
                    GameScene.mapPack.getImage(4 + j % 5);
                }
                GameScene.mapPack.getImage(9);
                GameScene.mapPack.getImage(10);
                return;
            case 9: {
                this.mapBackground.setFrame(0);
                int idx = 0;
                for (int group = 0; group < 5; group++) {
                    do {
                        // A do-while runs each range at least once. Each preloadFrameRanges pair
                        // is (first frame, count), so {5, 4} touches frames 5..8.
                        this.mapBackground.setFrame(this.preloadFrameRanges[group][0] + idx);
                        ++idx;
                    } while (idx < this.preloadFrameRanges[group][1]);
                    idx = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void resetChapterSelection() {
        // Progress.current holds chapter * 10 + level, so 17 selects chapter 1, level 7 and window
        // 5, which shows levels 5 to 9.
        this.chapterScroll = 0;
        selectedChapter = Progress.current / 10;
        selectedLevel = Progress.current % 10;
        if (selectedLevel > 4) {
            this.chapterScroll = 5;
        }
    }

    public final void showLevelSelect(boolean force, int level) {
        // Only the sign of level is used: any value of 0 or more marks a pick as pending. The map
        // is reached through loading, whose map stage resets effectFrame.
        this.pickPending = false;
        if (level >= 0) {
            this.pickPending = true;
        }
        this.forcedPick = force;
        System.out.println(forcedPick + " >>>>>>>>>>>  " + level + " <<<<<<<<<<<<<< " + pickPending);
        this.changeScreen(13);
    }

    private void paintShop(Graphics g) {
        // The shop paints first, then answers an open dialog, then reads keys. The returns in the
        // dialog branch leave keys unread while a dialog is open.
        ++frameCounter;
        GameScene.miscPack.getImage(55);
        g.drawImage(GameScene.miscPack.image, 0, 0, 20);
        GameScene.miscPack.getImage(42);
        g.drawImage(GameScene.miscPack.image, 237, 3, 24);
        GameScene.miscPack.getImage(49);
        GameScene.drawValue(GameScene.miscPack.image, GameScene.money, 10, 0, 210, 3, 20);
        GameScene.interfacePack.getImage(10);
        g.drawImage(GameScene.interfacePack.image, 120, 56, 17);
        GameScene.miscPack.getImage(58);
        // Name strip of the selected cell: id * 21 selects a 21-px row of image 58.
        Drawing.drawRegion(GameScene.miscPack.image, 120, 61, 0, shopGridIds[selectedRow][selectedCol] * 21, 93, 21, 17);
        for (int i = 0; i < shopGridIds.length; ++i) {
            for (int k = 0; k < shopGridIds[i].length; ++k) {
                if (shopGridIds[i][k] != -1) {
                    if (i == 0) {
                        // A book is drawn in full colour only when it is unowned and the game is
                        // outside challenge mode. The faded copy marks owned books and every book
                        // in challenge mode. Each book's bottom sits at y 117, 40 px apart from x
                        // 36.
                        Image itemImage = !PlayerData.ownedBooks[k] && !GameScene.isChallenge()
                                ? GameScene.miscPack.getImage(k + 43)
                                : GameScene.miscPack.getFaded(k + 43, (byte) 100);
                        int itemX = 36 + k * 40;
                        int itemY = 117 - GameScene.miscPack.image.getHeight();
                        g.drawImage(GameScene.miscPack.image, itemX, itemY, 20);
                        if (i == selectedRow && k == selectedCol) {
                            Image frameImage = GameScene.miscPack.getImage(92);
                            // The highlight frame is centred on the book by half the difference in
                            // width and height.
                            g.drawImage(frameImage, 36 + k * 40 - (frameImage.getWidth() - itemImage.getWidth()) / 2,
                                    117 - itemImage.getHeight() - (frameImage.getHeight() - itemImage.getHeight()) / 2, 20);
                            upperCursor.paint(g, 36 + k * 40 - (frameImage.getWidth() - itemImage.getWidth()) / 2,
                                    117 - itemImage.getHeight() - (frameImage.getHeight() - itemImage.getHeight()) / 2, 20, 0);
                            if (frameCounter % 2 == 0) {
                                upperCursor.advance();
                            }
                        }
                        // The price and coin icon are drawn under the book only when it can still
                        // be bought.
                        if (shopPrices[i][k] != -1 && !PlayerData.ownedBooks[k] && !GameScene.isChallenge()) {
                            GameScene.miscPack.getImage(49);
                            GameScene.drawValueRight(GameScene.miscPack.image, shopPrices[i][k], 10, 0, itemX + 17, 117, 20);
                            GameScene.miscPack.getImage(42);
                            g.drawImage(GameScene.miscPack.image, itemX, 117, 20);
                        }
                    } else {
                        Image slotImage = GameScene.miscPack.getImage(50);
                        int itemX = 36 + k * 44;
                        // Hook cells are 44 px apart from x 36, and rows are 46 px apart. The hook
                        // image is centred in a 40 x 42 area of the slot.
                        int itemY = 117 - GameScene.miscPack.image.getHeight() + i * 46 + 8;
                        g.drawImage(GameScene.miscPack.image, itemX, itemY, 20);
                        if (i == selectedRow && k == selectedCol) {
                            Image frameImage = GameScene.miscPack.getImage(51);
                            g.drawImage(GameScene.miscPack.image, 36 + k * 44 - 6, 125 - GameScene.miscPack.image.getHeight() + i * 46 + 6, 20);
                            lowerCursor.paint(g, 36 + k * 44 - 6, 125 - frameImage.getHeight() + i * 46 + 6, 20, 0);
                            if (frameCounter % 2 == 0) {
                                lowerCursor.advance();
                            }
                        }
                        if (PlayerData.unlockedHooks[shopGridIds[i][k]]) {
                            // Hook frames are six apart and ordered by hookFrameOrder. For example,
                            // hook id 4 maps to hookFrameOrder[4] = 3, which is frame 18.
                            GameScene.hookPack.getImage(hookFrameOrder[shopGridIds[i][k]] * 6);
                        } else {
                            GameScene.hookPack.getFaded(hookFrameOrder[shopGridIds[i][k]] * 6, (byte) 100);
                        }
                        g.drawImage(GameScene.hookPack.image, 36 + k * 44 + (40 - GameScene.hookPack.image.getWidth()) / 2,
                                125 - slotImage.getHeight() + i * 46 + (42 - GameScene.hookPack.image.getHeight()) / 2, 20);
                        // The equipped hook gets marker image 19 in the cell's bottom-right
                        // corner.
                        if (PlayerData.equippedHook == shopGridIds[i][k]) {
                            GameScene.interfacePack.getImage(19);
                            g.drawImage(GameScene.interfacePack.image, 36 + k * 44 + (40 - GameScene.interfacePack.image.getWidth()),
                                    125 - slotImage.getHeight() + i * 46 + (42 - GameScene.interfacePack.image.getHeight()), 20);
                        }
                    }
                }
            }
        }

        // The panel slides up with hintOffset: it starts 100 px low and reaches y 220 after five
        // frames of 20 px.
        int hintY = 220 + this.hintOffset;
        drawFrame(g, 0, hintY, 39372, 80);
        hintY += 14;
        // The 40-px clip shows two 20-px lines, and longer text scrolls through it.
        g.setClip(0, hintY, 240, 40);
        for (int lineIdx = 0; lineIdx < this.descriptionLines.length; lineIdx++) {
            drawOutlinedText(g, this.descriptionLines[lineIdx], 10, hintY + this.descriptionScroll, 20, 17493, 16777215);
            if (lineIdx == 0) {
                // indexOf returns -1 when the line has no ':', and substring(0, 0) then draws
                // nothing.
                drawOutlinedText(g, this.descriptionLines[lineIdx].substring(0, this.descriptionLines[lineIdx].indexOf(":") + 1), 10,
                        hintY + this.descriptionScroll, 20, 5312261, 16777215);
            }
            hintY += 20;
        }

        // Text longer than two lines scrolls up 1 px when frameCounter is even, and it restarts at
        // 40 once the scroll passes 20 * lines - 1. With 3 lines it runs from 40 down to -60 and
        // then back to 40.
        if (this.descriptionLines.length > 2 && frameCounter % 2 == 0) {
            --this.descriptionScroll;
            if (-this.descriptionScroll > 20 * this.descriptionLines.length - 1) {
                this.descriptionScroll = 40;
            }
        }

        g.setClip(0, 0, 240, 320);
        if (!Dialog.isOpen()) {
            // The footer slides in with the panel. Both buttons use image 11, and the labels are
            // centred on them.
            int footerY = 317 + this.hintOffset;
            Image button = GameScene.interfacePack.getImage(11);
            int buttonW = button.getWidth();
            int buttonH = button.getHeight();
            g.drawImage(button, 3, footerY - buttonH, 20);
            g.drawImage(button, 237, footerY - buttonH, 24);
            Image rightLabel = GameScene.miscPack.getImage(64);
            int rightLabelW = rightLabel.getWidth();
            int rightLabelH = rightLabel.getHeight();
            g.drawImage(GameScene.miscPack.getImage(61), 3 + (buttonW - GameScene.miscPack.image.getWidth()) / 2,
                    footerY - buttonH + (buttonH - rightLabelH) / 2, 20);
            g.drawImage(rightLabel, 237 - (buttonW - rightLabelW) / 2, footerY - buttonH + (buttonH - rightLabelH) / 2, 24);
            if ((frameCounter & 7) < 4) {
                g.setColor(0);
                // The prompt blinks on half of each 8-frame cycle. It asks to equip on hook rows
                // and to buy on the book row, and shows nothing on the book row in challenge mode.
                drawOutlinedText(g, selectedRow > 0 ? "按5键装备" : (GameScene.isChallenge() ? "" : "按5键购买"), 120, footerY - 3 - 18, 17, 16711680, 0);
            }
        }

        if (GameScene.isChallenge()) {
            GameScene.showGuide(2);
        }
        GameScene.showGuide(3);
        if (this.hintOffset > 0) {
            this.hintOffset -= 20;
            if (this.hintOffset <= 0) {
                this.hintOffset = 0;
            }
        }

        if (Dialog.isOpen()) {
            // A confirmed hook row equips the hook and saves. A confirmed book is bought only when
            // money covers its price: the price is deducted and added to coinsSpent, the book is
            // marked owned, and progress and scene data are saved. Otherwise a shortage notice is
            // shown.
            if (Dialog.isConfirmed()) {
                if (selectedRow > 0) {
                    PlayerData.equippedHook = (byte) shopGridIds[selectedRow][selectedCol];
                    GameScene.save();
                    Dialog.show("您已成功装备" + shopNames[selectedRow][selectedCol], -1);
                } else if (GameScene.money >= shopPrices[selectedRow][selectedCol]) {
                    GameScene.money -= shopPrices[selectedRow][selectedCol];
                    coinsSpent += shopPrices[selectedRow][selectedCol];
                    PlayerData.ownedBooks[selectedCol] = true;
                    Dialog.show("购买" + shopNames[selectedRow][selectedCol] + "成功！", -1);
                    Progress.save();
                    GameScene.save();
                } else {
                    Dialog.show("购买失败,您的元宝不足！", -1);
                }
                Dialog.close();
                return;
            }
            if (Dialog.isCancelled()) {
                Dialog.close();
                return;
            }
            return;
        }

        switch (GameCanvas.keyCode) {
            case -7:
                // Back clears the visit's spending and saves. Classic mode returns to the map and
                // challenge mode to the menu, both through loading because 14 is the current
                // screen.
                coinsSpent = 0;
                GameScene.save();
                switch (GameScene.mode) {
                    case 0:
                        changeScreen(13);
                        return;
                    case 1:
                        changeScreen(2);
                        break;
                    default:
                        break;
                }
                return;
            case -6:
                // Classic mode resumes the running level when the shop was opened from one, and
                // otherwise starts level selectedChapter * 10 + selectedLevel. Challenge mode
                // starts the challenge. Game screen 6 is queued after the switch.
                switch (GameScene.mode) {
                    case 0:
                        if (shopFromLevel) {
                            shopFromLevel = false;
                            scene.resume();
                            break;
                        }
                        scene.startLevel(selectedChapter * 10 + selectedLevel);
                        break;
                    case 1:
                        scene.startChallenge();
                        break;
                    default:
                        break;
                }
                changeScreen(6);
                return;
            case -5:
            case Canvas.KEY_NUM5:
                // On hook rows, an unlocked hook asks to equip, and a locked one names the area
                // that earns it, with hook ids paired 1-2, 3-4 and 5-6 to three areas. The book
                // row refuses in challenge mode and for owned books, and otherwise asks to buy at
                // the listed price.
                if (selectedRow > 0) {
                    if (PlayerData.unlockedHooks[shopGridIds[selectedRow][selectedCol]]) {
                        Dialog.ask("要装备" + shopNames[selectedRow][selectedCol] + "吗？", "装备", "取消");
                        return;
                    }
                    String areaName;
                    switch (shopGridIds[selectedRow][selectedCol]) {
                        case 1:
                        case 2:
                            areaName = "沉睡的遗迹";
                            break;
                        case 3:
                        case 4:
                            areaName = "埃及金字塔";
                            break;
                        case 5:
                        case 6:
                            areaName = "秦始皇陵墓";
                            break;
                        default:
                            areaName = "";
                            break;
                    }
                    Dialog.show(shopNames[selectedRow][selectedCol] + "尚未解锁！\n" + areaName + "场景通关后获得。", -1);
                    return;
                }
                if (GameScene.isChallenge()) {
                    Dialog.show("购买失败,挑战模式不能购买鉴定书！", -1);
                    return;
                }
                if (PlayerData.ownedBooks[selectedCol]) {
                    Dialog.show("购买失败," + shopNames[selectedRow][selectedCol] + "不能重复购买！", -1);
                    return;
                }
                Dialog.ask("购买" + shopNames[selectedRow][selectedCol] + "需要花费" + shopPrices[selectedRow][selectedCol] + "元宝,是否确认购买?", "购买", "取消");
                return;
            case -4:
            case Canvas.KEY_NUM6:
                // Columns wrap and skip -1 cells. On row 2, {-1, 4, 5, 6}, moving right from
                // column 3 wraps to column 0, which is empty, and lands on column 1.
                selectedCol = GameCanvas.next(selectedCol, shopGridIds[selectedRow].length, true);
                while (shopGridIds[selectedRow][selectedCol] == -1) {
                    selectedCol = GameCanvas.next(selectedCol, shopGridIds[selectedRow].length, true);
                }
                this.descriptionLines = TextPanel.wrap(shopDescriptions[selectedRow][selectedCol], '\n', 220);
                // Long text starts 20 * (lines - 1) px low and scrolls up, while short text starts
                // at 0. The panel slides in again.
                this.descriptionScroll = this.descriptionLines.length > 2 ? 20 * (this.descriptionLines.length - 1) : 0;
                this.hintOffset = 100;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                selectedCol = GameCanvas.previous(selectedCol, shopGridIds[selectedRow].length, true);
                while (shopGridIds[selectedRow][selectedCol] == -1) {
                    selectedCol = GameCanvas.previous(selectedCol, shopGridIds[selectedRow].length, true);
                }
                this.descriptionLines = TextPanel.wrap(shopDescriptions[selectedRow][selectedCol], '\n', 220);
                this.descriptionScroll = this.descriptionLines.length > 2 ? 20 * (this.descriptionLines.length - 1) : 0;
                this.hintOffset = 100;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                // After the row moves, rows whose cell in the current column is -1 are skipped.
                // From row 1, column 0, moving down lands on row 0, since row 2, column 0 is
                // empty.
                selectedRow = GameCanvas.next(selectedRow, shopGridIds.length, true);
                if (selectedCol > shopGridIds.length) {
                    selectedCol = GameCanvas.previous(selectedCol, shopGridIds[selectedRow].length, true);
                    while (shopGridIds[selectedRow][selectedCol] == -1) {
                        selectedCol = GameCanvas.previous(selectedCol, shopGridIds[selectedRow].length, true);
                    }
                }
                while (shopGridIds[selectedRow][selectedCol] == -1) {
                    selectedRow = GameCanvas.next(selectedRow, shopGridIds.length, true);
                }
                this.descriptionLines = TextPanel.wrap(shopDescriptions[selectedRow][selectedCol], '\n', 220);
                this.descriptionScroll = this.descriptionLines.length > 2 ? 20 * (this.descriptionLines.length - 1) : 0;
                this.hintOffset = 100;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                selectedRow = GameCanvas.previous(selectedRow, shopGridIds.length, true);
                // Moving up clamps the column to the new row's last index, then skips rows that
                // are empty at that column. From row 0, column 4, moving up wraps to row 2, column
                // 3.
                if (selectedCol >= shopGridIds[selectedRow].length) {
                    selectedCol = shopGridIds[selectedRow].length - 1;
                }
                while (shopGridIds[selectedRow][selectedCol] == -1) {
                    selectedRow = GameCanvas.previous(selectedRow, shopGridIds.length, true);
                }
                this.descriptionLines = TextPanel.wrap(shopDescriptions[selectedRow][selectedCol], '\n', 220);
                this.descriptionScroll = this.descriptionLines.length > 2 ? 20 * (this.descriptionLines.length - 1) : 0;
                this.hintOffset = 100;
                return;
            default:
                break;
        }
    }

    public final void openShop(boolean fromLevel) {
        // The flag is set before the change is queued. Entering the shop keeps it, while leaving
        // the shop or entering the map clears it.
        this.shopFromLevel = fromLevel;
        changeScreen(14);
    }

    /**
     * Same staging as loadMapStage, for the shop's images.
     */
    private void loadShopStage(int timer) {
        switch (timer / 10) {
            // Stages 2, 4, 5, 7 and 9 run. Stage 9 decodes each grid cell's images, faded for
            // owned books and for locked hooks.
            case 2:
                if (this.backgroundMenu != null) {
                    this.backgroundMenu.release();
                    this.backgroundMenu = null;
                }
                uiImages.unload();
                GameScene.freeMenu();
                return;
            case 4:
                GameScene.miscPack.getImage(55);
                GameScene.miscPack.getImage(42);
                GameScene.miscPack.getImage(49);
                GameScene.interfacePack.getImage(10);
                GameScene.miscPack.getImage(58);
                return;
            case 5:
                GameScene.miscPack.getImage(52);
                GameScene.miscPack.getImage(53);
                GameScene.miscPack.getImage(56);
                GameScene.interfacePack.getImage(21);
                GameScene.miscPack.getImage(57);
                GameScene.interfacePack.getImage(11);
                return;
            case 7:
                this.mapBackground = new Animation(this, "zbigmapdata", 30);
                return;
            case 9:
                for (int row = 0; row < shopGridIds.length; ++row) {
                    for (int col = 0; col < shopGridIds[row].length; ++col) {
                        if (shopGridIds[row][col] != -1) {
                            if (row == 0) {
                                if (PlayerData.ownedBooks[col]) {
                                    GameScene.miscPack.getFaded(col + 43, (byte) 100);
                                } else {
                                    GameScene.miscPack.getImage(col + 43);
                                }
                                GameScene.miscPack.getImage(92);
                                GameScene.miscPack.getImage(49);
                                GameScene.miscPack.getImage(42);
                            } else {
                                GameScene.miscPack.getImage(50);
                                GameScene.miscPack.getImage(51);
                                if (PlayerData.unlockedHooks[shopGridIds[row][col]]) {
                                    GameScene.hookPack.getImage(hookFrameOrder[shopGridIds[row][col]] * 6);
                                } else {
                                    GameScene.hookPack.getFaded(hookFrameOrder[shopGridIds[row][col]] * 6, (byte) 100);
                                }
                                if (PlayerData.equippedHook == shopGridIds[row][col]) {
                                    GameScene.interfacePack.getImage(19);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static boolean isOverlayScreen(int id) {
        // 13 and 14 always load first. 2 loads first only when the current screen is 13 or 14, so
        // returns to the menu from help or settings are direct.
        switch (id) {
            case 2:
                return screenId == 13 || screenId == 14;
            default:
                return false;
            case 13:
            case 14:
                return true;
        }
    }

    public final void showLoading(int target) {
        // The target is stored before 9 is queued. The loading screen reads it both for its loader
        // and for its final switch.
        this.loadingTarget = target;
        changeScreen(9);
    }

    public static void drawFrame(Graphics g, int x, int y, int color, int alpha) {
        // Draws a translucent fill inset 2 px inside the frame image, then the frame, then
        // ornament image 57, 15 px right of and 7 px above the top-left corner, when that image is
        // loaded.
        Image img = GameScene.interfacePack.getImage(21);
        Drawing.fillTranslucent(x + 2, y + 2, img.getWidth() - 4, img.getHeight() - 4, color, alpha);
        g.drawImage(img, x, y, 20);
        GameScene.miscPack.getImage(57);
        if (GameScene.miscPack.image != null) {
            g.drawImage(GameScene.miscPack.image, x + 15, y - 7, 20);
        }
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int align, int outlineColor, int fillColor) {
        // The colour passed as fillColor is drawn at four 1-px offsets as a halo, and outlineColor
        // is drawn last, on top, as the text face.
        g.setColor(fillColor);
        g.drawString(text, x - 1, y, align);
        g.drawString(text, x + 1, y, align);
        g.drawString(text, x, y - 1, align);
        g.drawString(text, x, y + 1, align);
        g.setColor(outlineColor);
        g.drawString(text, x, y, align);
    }

    public final void showActivationResult() {
        // The result screen's setup reads Billing's outcome and saves the activation flags when
        // the change is applied.
        this.changeScreen(120);
    }

    private void exitGame() {
        // exitRequested is false during the platform request and true once the request returns or
        // throws. The canvas quits before the application is destroyed.
        this.exitRequested = false;
        try {
            STA.instance.platformRequest("  ");
        } catch (Exception ignored) {
        }
        this.exitRequested = true;
        GameCanvas.quit();
        STA.instance.notifyDestroyed();
    }

    /**
     * Afterwards the clip is reset to the full 240x320 screen, not to the caller's clip.
     */
    public static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        int drawX = x;
        int drawY = y;
        // Anchor bits shift the box: RIGHT moves it left by w, BOTTOM up by h, HCENTER by w / 2
        // and VCENTER by h / 2. The image is drawn at the box minus (srcX, srcY), so that source
        // region lands in the clipped box. For x 120, HCENTER, w 40 and srcX 80, the box starts at
        // x 100 and the image at x 20.
        if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            drawY = y - h;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= w >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            drawY -= h >> 1;
        }
        g.setClip(drawX, drawY, w, h);
        g.drawImage(img, drawX - srcX, drawY - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }
}
