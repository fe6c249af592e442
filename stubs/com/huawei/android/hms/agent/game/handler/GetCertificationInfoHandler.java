/*
 * Stand-in for a handler of Huawei's HMS Agent, which no registry here serves.
 */
package com.huawei.android.hms.agent.game.handler;

import com.huawei.hms.support.api.game.PlayerCertificationInfo;

public interface GetCertificationInfoHandler {
    void onResult(int retCode, PlayerCertificationInfo info);
}
