/*
 * Test activity that connects to HMSAgent at creation, seeds one fake successful order, exposes
 * methods for Unity to call, and shows or hides the float window and play-time tracking on resume
 * and pause.
 */
package com.obvotor.gamecenter;

import android.os.Bundle;

import com.huawei.android.hms.agent.HMSAgent;

/**
 * 测试用Activity
 */
public class TestActivity extends GaBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //连接华为服务
        GaUtils.connect(this);
        //模拟一个成功订单
        testPay();
    }

    /**
     * Unity调用，输出日志
     */
    public void log(String con){
        LogUtil.i(con);
    }

    public void exitGame() {
        GaUtils.exit(this);
    }

    /**
     * Unity调用，接收购买中的id信息
     */
    public void pay(int payId) {
        GaUtils.pay(this, payId);
    }

    /**
     * Unity调用，获取成功支付的商品ID串
     */
    public String getSucPayIds() {
        // With only the seeded entry present, the first call returns "18," and later calls return
        // "".
        return GaUtils.getSucPayIds(this);
    }

    //模拟成功订单，用于测试
    private void testPay() {
        //模拟订单1
        GaUtils.addSucRequestIdToCache(this, "1-12123123", 18);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The float window is shown while the activity is visible and hidden in onPause.
        HMSAgent.Game.showFloatWindow(this);
        GaUtils.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        HMSAgent.Game.hideFloatWindow(this);
        GaUtils.onPause(this);
    }
}
