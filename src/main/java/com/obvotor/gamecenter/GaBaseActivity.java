package com.obvotor.gamecenter;

import android.app.Activity;

/**
 * 游戏Activity基类
 */
public class GaBaseActivity extends Activity {
}
