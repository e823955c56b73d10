package com.baidu.yi.sdk.ubc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.ConnectionPolicyHelper;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.ubc.UBCHelper;
import com.calvilor.gamecenter.ubc.UsageStatisticsTest;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadPolicyTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    @Test
    public void mobileUploadsCountAsMobileTrafficAndStopAtTheDailyAllowance() {
        Application app = UsageStatisticsTest.start();
        UsageStatisticsTest.network(app, -1);
        Configuration registry = Configuration.getInstance(app);
        // Holder that deliver and connectUntil share, so both act on the same service instance.
        UBCService[] service = new UBCService[1];
        StorageManager storage = StorageManager.getInstance(app);

        UBCHelper.getInstance(app).submitAppListReqCount(1, 12);
        UsageStatisticsTest.deliver(app, service);
        // The record is stored first and only leaves once connectUntil brings up a network.
        TestSupport.idleUntil(() -> storage.count(1116) == 1);
        UsageStatisticsTest.connectUntil(app, ConnectivityManager.TYPE_MOBILE, service,
                () -> storage.count(1116) == 0);
        assertEquals("12", UsageStatisticsTest.received(1116, "1").get("value"));
        // the daily traffic report (metric 1007) reads the mobile bytes under smmt, Wi-Fi's under smwt
        assertTrue(registry.getLong("smmt") > 0);
        assertEquals(0, registry.getLong("smwt"));

        // the server's profile lowers the daily mobile allowance below today's traffic: the next report waits
        // on the mobile network, and goes out on Wi-Fi
        registry.setInt("mft", 1);
        UBCHelper.getInstance(app).submitAppListReqCount(3, 24);
        UsageStatisticsTest.deliver(app, service);
        TestSupport.idleUntil(() -> storage.count(1116) == 1);
        // While today's mobile traffic is over the allowance, connectionType() is 0 and the record
        // stays stored.
        assertEquals(0, ConnectionPolicyHelper.getInstance(app).connectionType());
        // Nothing for value 3 reached the server over mobile.
        assertNull(UsageStatisticsTest.received(1116, "3"));
        UsageStatisticsTest.connectUntil(app, ConnectivityManager.TYPE_WIFI, service,
                () -> storage.count(1116) == 0);
        assertEquals("24", UsageStatisticsTest.received(1116, "3").get("value"));
    }
}
