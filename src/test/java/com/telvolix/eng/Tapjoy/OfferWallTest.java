/*
 * Checks the Tapjoy wrapper. After start it is connected, has the Download placement, has fetched
 * a zero balance and loaded content once. Dismissing content fetches the balance and loads content
 * again. Calls are counted from Tapjoy's log lines, read through Robolectric's log shadow.
 */
package com.telvolix.eng.Tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    private static List<String> tapjoyLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapjoy")) messages.add(item.msg);
        return messages;
    }

    private static int contentReady() {
        return Collections.frequency(tapjoyLog(), "onContentReady");
    }

    @Test
    public void startConnectsTheOfferWallAndDismissRefreshesBalanceAndContent() {
        assertTrue(MyTapjoy.isconnected);
        assertEquals("Download", MyTapjoy.downloadPlacement.getName());
        assertTrue(tapjoyLog().contains("getCurrencyBalance returned Coins:0"));
        assertEquals(1, contentReady());

        // The test balance is reset to 0 in finally, so other tests see 0 coins.
        Tapjoy.setCurrencyBalanceForTest(5);
        try {
            MyTapjoy.getTapjoy().onContentDismiss(MyTapjoy.downloadPlacement);
            assertEquals(5, MyTapjoy.coins);
            assertEquals(2, contentReady());

            // A cost above the balance is refused and leaves 5 coins; spending 3 then takes the
            // balance to 2.
            MyTapjoy.getTapjoy().spendCurrency(6);
            assertEquals(5, MyTapjoy.coins);
            MyTapjoy.getTapjoy().spendCurrency(3);
            assertEquals(2, MyTapjoy.coins);
        } finally {
            Tapjoy.setCurrencyBalanceForTest(0);
        }
    }
}
