/*
 * Stand-in for the real-name certification info of Huawei's HMS SDK, which no registry here serves.
 */
package com.huawei.hms.support.api.game;

public class PlayerCertificationInfo {
    private final Status status;
    private final int adult;

    public PlayerCertificationInfo(Status status, int adult) {
        this.status = status;
        this.adult = adult;
    }

    public Status getStatus() {
        return status;
    }

    /** 1 adult, 0 minor, -1 not certified */
    public int hasAdault() {
        return adult;
    }
}
