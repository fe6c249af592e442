/*
 * Stand-in for a handler of Huawei's HMS Agent, which no registry here serves.
 */
package com.huawei.android.hms.agent.game.handler;

public interface ICheckLoginSignHandler {
    void onCheckResult(String code, String resultDesc, boolean isCheckSuccess);
}
