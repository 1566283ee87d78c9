/*
 * Checks that FetchFailureNotifier tells the player in chat after three failures in a row for one
 * URL, and that recordSuccess resets the count.
 */
package pers.XiaoShadiao.skydiao.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;

class FetchFailureNotifierTest {
    private static final String URL = TestHost.DATA.baseUrl() + "broken";

    private static long noticesAfter(Minecraft mc, int failures) {
        for (int i = 0; i < failures; i++) {
            FetchFailureNotifier.recordFailure(URL);
        }
        // The notice appears only after a tick. Chat keeps growing, so each call returns the total
        // count of notices for the URL so far.
        mc.tick();
        return TestHost.shownChat().stream().filter(line -> line.contains(URL)).count();
    }

    @Test
    void threeFailuresInARowTellThePlayerOnceAndASuccessResetsTheCount() {
        Minecraft mc = TestHost.joinSkyblock("hub");
        assertEquals(0, noticesAfter(mc, 2));
        FetchFailureNotifier.recordSuccess(URL);
        assertEquals(0, noticesAfter(mc, 2));
        // Two failures after the reset plus three more reach the third in a row, giving one
        // notice.
        assertEquals(1, noticesAfter(mc, 3));
        FetchFailureNotifier.recordSuccess(URL);
        // After another reset, a new run of three warns again, bringing the total to two.
        assertEquals(2, noticesAfter(mc, 3));
    }
}
