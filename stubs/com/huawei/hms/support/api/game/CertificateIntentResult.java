/*
 * Stand-in for the certification screen result of Huawei's HMS SDK, which no registry here serves.
 */
package com.huawei.hms.support.api.game;

import android.content.Intent;

public class CertificateIntentResult {
    private final Status status;
    private final Intent intent;

    public CertificateIntentResult(Status status, Intent intent) {
        this.status = status;
        this.intent = intent;
    }

    public Status getStatus() {
        return status;
    }

    public Intent getCertificationIntent() {
        return intent;
    }
}
