/*
 * Initializes UmUtil and then GaUtils with this application when the process starts, and destroys
 * HMSAgent in onTerminate.
 */
package com.obvotor.gamecenter;

import android.app.Application;

import com.obvotor.um.UmUtil;
import com.huawei.android.hms.agent.HMSAgent;

public class GaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UmUtil.init(this);
        GaUtils.initGame(this);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        HMSAgent.destroy();
    }
}
