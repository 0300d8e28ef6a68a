/*
 * Holds constant tables that the static block fills: loading tips as text, and 20 sequence slots
 * for FrameAnimation, of which only slots 18 and 19 are set.
 */
package game;

/**
 * The game's fixed data: the loading screen's tips and FrameAnimation's sequences.
 */
public final class GameData {

    public static final String[] tips = {
        "小提示：按5键或下键放出钩子，钩子碰到的第一件东西会被抓上来。",
        "小提示：越重的东西拉得越慢，小心别在岩石上浪费时间。",
        "小提示：炸药桶会炸掉周围的东西，什么也带不回来。",
        "小提示：鉴定书能让下一关同类宝物的价值翻倍，过关后用完。",
        "小提示：每个场景通关后都能获得新的钩子，快去商店装备吧！",
        "小提示：彩魂和钻石又轻又值钱，看准了再出手。"
    };

    /**
     * Sequence names, by sequence number. 18 and 19 are the shop's cursors.
     */
    public static final String[] nameTable = new String[20];

    /**
     * Frames of each sequence: interface pack entry, x, y.
     */
    public static final int[][] valueTable = new int[20][];

    static {
        nameTable[18] = "hookCursor";
        // Four frames of entry, x and y: entries 22, 23, 24 and 23 with y offsets 0, -2, -4 and
        // -2, so the looped cursor rises and falls.
        valueTable[18] = new int[]{22, 0, 0, 23, 0, -2, 24, 0, -4, 23, 0, -2};
        nameTable[19] = "bookCursor";
        valueTable[19] = new int[]{25, 0, 0, 26, 0, -2, 27, 0, -4, 26, 0, -2};
    }
}
