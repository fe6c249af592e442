/*
 * Boots the app from the manifest with one order left unconfirmed and checks the whole start-up in
 * one pass: the switch answer, analytics with its meta-data, connect, login, the order recheck and
 * the float window. Only the switch answer is waited for, since the stub answers every HMSAgent
 * call on the calling thread. Success ids are read twice to show that reading empties them.
 */
package com.obvotor.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void bootsFromManifestAndStartsTestActivity() throws Exception {
        assertTrue(app instanceof GaApplication);
        // an order left unconfirmed by an earlier run
        app.getSharedPreferences("pay_request_ids", 0).edit().putInt("2026121601010100000012345", 1).commit();

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        await(() -> logs().contains("verify-resp:" + DEFAULT_SWITCHES));
        String log = logs();
        assertTrue(log.contains("analytics started: appkey=5f8eb9aa5c72d2be3ea0b297 channel=huawei"));
        assertTrue(log.contains("connect result=0"));
        assertTrue(log.contains("game login: onResult: retCode=-1"));
        assertTrue(log.contains("getOrderDetail 2026121601010100000012345"));
        assertTrue(log.contains("showFloatWindow"));
        assertTrue(app.getSharedPreferences("pay_request_ids", 0).getAll().isEmpty());
        // The second read is empty, so reading takes the ids away.
        assertEquals("18,", activity.getSucPayIds());
        assertEquals("", activity.getSucPayIds());
    }

    @Test
    public void terminateDestroysTheAgent() {
        // Ending the application destroys the agent.
        app.onTerminate();
        assertTrue(logs().contains("HMSAgent: destroy"));
    }
}
