/*
 * Stand-in for the pay result of Huawei's HMS SDK, which no registry here serves; sign covers the other fields.
 */
package com.huawei.hms.support.api.pay;

public class PayResultInfo {
    public int returnCode;
    public String orderID;
    public String amount;
    public String sign;
}
