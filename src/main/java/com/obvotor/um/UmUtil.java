/*
 * One static call, made with any Context, that starts UMConfigure as a phone device with no push
 * secret, the two strings read through GaUtils.getMetaDataByName.
 */
package com.obvotor.um;

import android.content.Context;

import com.obvotor.gamecenter.GaUtils;
import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟统计初始化，appkey和渠道使用meta-data配置
 */
public class UmUtil {

    public static void init(Context context) {
        UMConfigure.init(context, GaUtils.getMetaDataByName(context, "UMENG_APPKEY"),
                GaUtils.getMetaDataByName(context, "UMENG_CHANNEL"), UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
