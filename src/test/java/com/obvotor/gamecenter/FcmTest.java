/*
 * Tests of the minor-protection rules in FcmUtils, reached through GaUtils and the test activity.
 * Each test starts at local noon with the default switches loaded and a fresh activity, and
 * afterwards resets the shared switch map so other classes see the defaults. Played minutes and
 * monthly spending are written straight into the gamefcm preferences under date keys, so limits
 * can be hit without waiting. A check that ends the game is observed through exitStatus, which
 * yields 0 when the process would exit and null when it carries on. Amounts are in hundredths of
 * the currency unit, as PayTest shows pay 30.00 counted as 3000.
 */
package com.obvotor.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FcmTest extends AppTest {

    private TestActivity activity;

    @Before
    public void daytimeWithDefaultSwitches() throws Exception {
        // Set before the activity exists so the night rule cannot fire whatever the hour of the
        // run.
        hour(12);
        // Also re-runs FcmUtils.init, so static switch state left by an earlier test is replaced.
        switches(DEFAULT_SWITCHES);
        activity = createActivity();
    }

    @After
    public void defaultSwitches() {
        // SWITCHES is static and shared by every test class.
        SWITCHES.put(GAME, DEFAULT_SWITCHES);
    }

    /** Has the switch server answer these switches and waits until the app holds them. */
    private void switches(String switches) throws InterruptedException {
        SWITCHES.put(GAME, switches);
        FcmUtils.init(app);
        // Joins the three private static fields with commas, so the wait ends only when they read,
        // for example, 1,1,1 exactly as asked.
        await(() -> switches.equals(ReflectionHelpers.getStaticField(FcmUtils.class, "isValidLoginGame") + ","
                + ReflectionHelpers.getStaticField(FcmUtils.class, "isValidPayGame") + ","
                + ReflectionHelpers.getStaticField(FcmUtils.class, "isHoliday")));
    }

    private void playedMinutes(int minutes) {
        // commit() writes at once, so the stored minutes are there before the next check runs.
        app.getSharedPreferences("gamefcm", 0).edit().putInt("gametime_" + now("yyyyMMdd"), minutes).commit();
    }

    private Integer verifyGameTime() {
        return exitStatus(() -> GaUtils.verifyGameTime(activity));
    }

    @Test
    public void playTimeOverLimitCertifiesUnknownAgeAndEndsMinorsGame() {
        // With age unknown, 91 minutes does not end the game but opens the certification screen
        // under request code 1000.
        playedMinutes(91);
        assertNull(verifyGameTime());
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        FcmUtils.setAge(activity, 30);
        assertNull(verifyGameTime());

        // For a 16-year-old on a normal day 90 minutes passes and 91 exits with status 0.
        FcmUtils.setAge(activity, 16);
        playedMinutes(90);
        assertNull(verifyGameTime());
        playedMinutes(91);
        assertEquals(Integer.valueOf(0), verifyGameTime());
        assertEquals("游戏时间已到限，强制退出游戏", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void minorsCannotPlayAtNight() {
        hour(2);
        FcmUtils.setAge(activity, 16);
        assertEquals(Integer.valueOf(0), verifyGameTime());
        hour(8);
        // 0 means play is allowed; the same age is refused at 2 and allowed at 8.
        assertEquals(0, FcmUtils.verifyTime(activity));
    }

    @Test
    public void holidayRaisesPlayTimeLimitAndSwitchesOffLiftTheRules() throws Exception {
        switches("1,1,1");
        FcmUtils.setAge(activity, 16);
        // On a holiday the limit is 180 minutes: 180 gives 0 and 181 gives -1.
        playedMinutes(180);
        assertEquals(0, FcmUtils.verifyTime(activity));
        playedMinutes(181);
        assertEquals(-1, FcmUtils.verifyTime(activity));

        // With every switch off, 181 minutes passes and a 7-year-old may spend again.
        switches("0,0,0");
        assertEquals(0, FcmUtils.verifyTime(activity));
        FcmUtils.setAge(activity, 7);
        assertEquals(0, FcmUtils.verifyMoney(activity, 100));
    }

    @Test
    public void spendingLimitsDependOnAge() {
        // Unknown age gives 1 rather than a plain pass or refusal.
        assertEquals(1, FcmUtils.verifyMoney(activity, 600));
        FcmUtils.setAge(activity, 7);
        assertEquals(-1, FcmUtils.verifyMoney(activity, 600));

        // With this count set, age 8 passes up to 1000 and age 16 up to 6000, each refused one
        // unit higher.
        FcmUtils.setCurPayCnt(activity, 4000);
        FcmUtils.setAge(activity, 8);
        assertEquals(0, FcmUtils.verifyMoney(activity, 1000));
        assertEquals(-1, FcmUtils.verifyMoney(activity, 1001));
        FcmUtils.setAge(activity, 16);
        assertEquals(0, FcmUtils.verifyMoney(activity, 6000));
        assertEquals(-1, FcmUtils.verifyMoney(activity, 6001));

        app.getSharedPreferences("gamefcm", 0).edit().putInt("paymonth_" + now("yyyyMM"), 39000).commit();
        // With 39000 already spent this month, age 16 is refused 1001, an amount it passed above.
        assertEquals(-1, FcmUtils.verifyMoney(activity, 1001));
        FcmUtils.setAge(activity, 15);
        assertEquals(-1, FcmUtils.verifyMoney(activity, 100));
        FcmUtils.setAge(activity, 18);
        assertEquals(0, FcmUtils.verifyMoney(activity, 1000000));
    }

    @Test
    public void payCertifiesUnknownAgeAndRefusesOverLimit() {
        activity.pay(0);
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        FcmUtils.setAge(activity, 7);
        activity.pay(0);
        assertEquals("支付已到限额，请尝试购买其他金额商品！", ShadowToast.getTextOfLatestToast());
        // The refused pay never reaches the payment service.
        assertFalse(logs().contains("HMSAgent: pay"));
    }

    @Test
    public void switchRequestCarriesImeiAndImsiOncePermitted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("864000000000017");
        telephony.setSubscriberId("460001234567890");
        FcmUtils.init(app);
        // %7C is the URL-encoded |, so both identifiers appear as separate fields of the logged
        // request.
        await(() -> logs().contains("%7C864000000000017%7C460001234567890%7C"));
    }
}
