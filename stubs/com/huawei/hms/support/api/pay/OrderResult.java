/*
 * Stand-in for the order detail of Huawei's HMS SDK, which no registry here serves; sign covers the other fields.
 */
package com.huawei.hms.support.api.pay;

public class OrderResult {
    public int returnCode;
    public String requestId;
    public String orderID;
    public String sign;

    public int getReturnCode() {
        return returnCode;
    }
}
