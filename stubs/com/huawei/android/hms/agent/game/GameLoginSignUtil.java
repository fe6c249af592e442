/*
 * Stand-in for the login sign check of Huawei's HMS Agent, which no registry here serves. The sign-in
 * server that checks the sign is not here, so it answers not checked.
 */
package com.huawei.android.hms.agent.game;

import com.huawei.android.hms.agent.game.handler.ICheckLoginSignHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;

public class GameLoginSignUtil {

    public static void checkLoginSign(String appId, String cpId, String privateKey, String publicKey,
                                      GameUserData userData, ICheckLoginSignHandler handler) {
        handler.onCheckResult("-1", "no sign-in server here: login sign not checked", false);
    }
}
