/*
 * Every submit clears success and repeated, so a test that wants a paid answer must set success
 * after submit.
 */
package engine.core.platform;

import java.util.Hashtable;

/**
 * STAND-IN for the carrier's billing service, which can't be had here. It keeps the values put
 * and answers every submit unpaid, with a message. Nothing in the game sets success: only a
 * test's own call may.
 */
public final class Billing {

    public static boolean success;
    public static boolean repeated;
    private static final Hashtable values = new Hashtable();
    private static boolean answered;

    /**
     * Clears the values and the answer: getMessage() is null until submit() has answered.
     */
    public static void reset() {
        values.clear();
        success = false;
        repeated = false;
        answered = false;
    }

    public static void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static void submit() {
        success = false;
        repeated = false;
        answered = true;
    }

    public static String getMessage() {
        if (!answered) {
            return null;
        }
        return success ? "激活成功，感谢您的支持！" : "激活失败：无法连接计费服务（" + values.get("cpServiceId") + "），本次未扣费，请稍后重试。";
    }
}
