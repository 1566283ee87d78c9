/*
 * Waits until PriceDataManager reports an NPC sell update time other than 0, which the test takes
 * to mean the first full refresh is done. It then checks the bazaar, lowest BIN, 1-day and 3-day
 * averages and NPC prices against the test data server, TestHost.DATA. Next it waits for a second
 * bazaar GET and checks that only that second request sent If-None-Match, carrying the server's
 * ETag. The bazaar price must still be there after the server answers that request.
 */
package pers.XiaoShadiao.skydiao.utils.itemprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.URLConnection;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import pers.XiaoShadiao.skydiao.TestHost;
import standin.DataServer.Request;

class PriceDataManagerTest {

    /**
     * Lists every request the data server recorded for the bazaar path; the test treats index 0 as
     * the first one.
     */
    private static List<Request> bazaarGets() {
        return TestHost.DATA.requests().stream().filter(r -> r.target().equals("/prices/api/bazaar")).toList();
    }

    @Test
    void refreshFillsEveryPriceAndTheNextBazaarRefreshKeepsItOn304() throws Exception {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (PriceDataManager.getNpcSellUpdatedAt() == 0) Thread.sleep(50);
        });
        assertEquals(50000.0, PriceDataManager.getBazaarProduct("UMBER_KEY").bestBid());
        assertEquals(1765800000000L, PriceDataManager.getBazaarUpdatedAt());
        assertEquals(950000000.0, PriceDataManager.getLowestBin("HYPERION"));
        assertEquals(900000000.0, PriceDataManager.getAverage1Day("HYPERION"));
        assertEquals(920000000.0, PriceDataManager.getAverage3Day("HYPERION"));
        assertEquals(100000.0, PriceDataManager.getNpcSellPrice("HYPERION"));

        // The manager's next refresh makes the second bazaar GET, and the test allows up to 75 s
        // for it.
        assertTimeoutPreemptively(Duration.ofSeconds(75), () -> {
            while (bazaarGets().size() < 2) Thread.sleep(200);
        });
        // This connection reads the ETag the server sends now. The server records it too, but
        // after indexes 0 and 1.
        URLConnection bazaar = URI.create(TestHost.DATA.baseUrl() + "prices/api/bazaar").toURL().openConnection();
        assertNull(bazaarGets().get(0).headers().getFirst("If-None-Match"));
        assertEquals(bazaar.getHeaderField("ETag"), bazaarGets().get(1).headers().getFirst("If-None-Match"));
        // Gives the second refresh time to handle its answer before the price is read again.
        Thread.sleep(500);
        assertEquals(50000.0, PriceDataManager.getBazaarProduct("UMBER_KEY").bestBid());
    }
}
