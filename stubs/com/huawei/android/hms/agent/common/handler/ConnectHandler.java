/*
 * Stand-in for a handler of Huawei's HMS Agent, which no registry here serves.
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
