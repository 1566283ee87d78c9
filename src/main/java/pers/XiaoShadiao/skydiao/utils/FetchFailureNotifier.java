/*
 * Counts consecutive fetch failures per URL in a shared concurrent map and prints one chat warning
 * when a URL reaches three; recordSuccess clears that URL's count so a later run of failures can
 * warn again.
 */
package pers.XiaoShadiao.skydiao.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/** Tells the player once when one URL has failed three times in a row; a success resets the count. */
public final class FetchFailureNotifier {
    private static final int NOTIFY_AFTER = 3;
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();

    private FetchFailureNotifier() {
    }

    /**
     * ConcurrentHashMap.merge adds one atomically, so failures recorded on several threads at once
     * are each counted and only one caller sees exactly 3.
     */
    public static void recordFailure(String url) {
        // Only the third failure notifies, so a URL that keeps failing is reported once.
        if (FAILURES.merge(url, 1, Integer::sum) == NOTIFY_AFTER) {
            // The chat print is queued on the client thread with mc.execute, so the chat is only
            // touched from there whatever thread records the failure.
            ToolList.mc.execute(() -> ToolList.printChatMessage(
                    Component.literal("§a[小助手] §c数据获取连续失败 " + NOTIFY_AFTER + " 次: §7" + url)));
        }
    }

    public static void recordSuccess(String url) {
        FAILURES.remove(url);
    }
}
