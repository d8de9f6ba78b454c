/*
 * Holds one payment's fields with no logic, and toString prints every field in declaration order
 * for logging.
 */
package com.weltaria.ad;

/**
 * One row of PaySqliteHelper's PayInfo table.
 */
public class PayRecord {
    public String orderNum;
    public String pltOrderNum;
    public String productId;
    public float productPrice;
    public String productDesc;
    public int status;
    public int serverStatus;
    public String createTime;
    public String statusMsg;

    @Override
    public String toString() {
        // Null strings print as "null", and the price prints with Java float formatting, so 6
        // shows as 6.0.
        return "PayRecord{orderNum=" + orderNum + ", pltOrderNum=" + pltOrderNum + ", productId=" + productId
                + ", productPrice=" + productPrice + ", productDesc=" + productDesc + ", status=" + status
                + ", serverStatus=" + serverStatus + ", createTime=" + createTime + ", statusMsg=" + statusMsg + "}";
    }
}
