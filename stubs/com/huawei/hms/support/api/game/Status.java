/*
 * Stand-in for the status of a Huawei HMS SDK result, which no registry here serves.
 */
package com.huawei.hms.support.api.game;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
