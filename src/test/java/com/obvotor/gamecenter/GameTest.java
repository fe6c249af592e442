/*
 * Tests of sign-in, certification, the float window with its play-time timer, the Unity log bridge
 * and quitting, driven through TestActivity. The HMSAgent stub answers not signed in and not
 * certified unless a test first calls signIn or certify, which set the answer for the next call
 * only. Timer state is checked by reading the private static FcmUtils field mTimer.
 */
package com.obvotor.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.hms.support.api.entity.game.GameUserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class GameTest extends AppTest {

    @Test
    public void authenticatedPlayerReachesLoginSignCheck() {
        GameUserData player = new GameUserData();
        // An authenticated player makes the app go on to check the login sign after login.
        player.isAuth = 1;
        HMSAgent.Game.signIn(player);
        createActivity();
        // The stub's sign check answers -1 and false, and both reach the log.
        assertTrue(logs().contains("game login check sign: onResult: retCode=-1"));
        assertTrue(logs().contains("isCheckSuccess=false"));
    }

    @Test
    public void certificationSetsAgeOrStartsCertificationScreen() {
        TestActivity activity = createActivity();
        // Certified adult gives age 30 and certified minor gives 16.
        HMSAgent.Game.certify(1);
        GaUtils.getCertificationInfo(activity);
        assertEquals(30, FcmUtils.getAge(activity));
        HMSAgent.Game.certify(0);
        GaUtils.getCertificationInfo(activity);
        assertEquals(16, FcmUtils.getAge(activity));
        // No certify call before this one, so the stub answers -1 and the certification screen
        // opens under request code 1000.
        GaUtils.getCertificationInfo(activity);
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void resumeShowsFloatWindowAndCountsPlayTimeOfNonAdultsUntilPause() {
        FcmUtils.setAge(app, 30);
        // setup() runs create, start and resume; an adult ends up with no timer.
        Robolectric.buildActivity(TestActivity.class).setup().pause();
        assertNull(ReflectionHelpers.getStaticField(FcmUtils.class, "mTimer"));
        // Age 0 is treated as not adult, so resuming starts the timer and pausing clears it.
        FcmUtils.setAge(app, 0);
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        assertTrue(logs().contains("showFloatWindow"));
        assertNotNull(ReflectionHelpers.getStaticField(FcmUtils.class, "mTimer"));
        controller.pause();
        assertTrue(logs().contains("hideFloatWindow"));
        assertNull(ReflectionHelpers.getStaticField(FcmUtils.class, "mTimer"));
    }

    @Test
    public void logFromUnityReachesTheLog() {
        createActivity().log("hello from Unity");
        // The message lands under the GameCenter tag, the same one LogUtil uses.
        assertTrue(logs().contains("GameCenter: hello from Unity"));
    }

    @Test
    public void exitGameFinishesAndEndsTheProcess() {
        TestActivity activity = createActivity();
        // exitGame finishes the activity and then calls System.exit(0).
        assertEquals(Integer.valueOf(0), exitStatus(activity::exitGame));
        assertTrue(activity.isFinishing());
    }
}
