/*
 * Stand-in for a handler of Huawei's HMS Agent, which no registry here serves.
 */
package com.huawei.android.hms.agent.game.handler;

import com.huawei.hms.support.api.game.CertificateIntentResult;

public interface GetCertificationIntentHandler {
    void onResult(int retCode, CertificateIntentResult result);
}
