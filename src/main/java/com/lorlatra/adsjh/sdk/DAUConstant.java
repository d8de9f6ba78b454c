/*
 * Holds ad type names, the report server's domain, address and port, and the SDK version, and
 * sends report data to that server on a background thread.
 */
package com.lorlatra.adsjh.sdk;

import com.weltaria.common.net.NetUtil;

public class DAUConstant {

    public enum ADS_TYPE {
        BANNER,
        INTERSTITIAL,
        SPLASH,
        FEED,
        VIDEO
    }

    //数据上报服务器
    public static final String Reprot_Server_Domain = "adsup.example";
    public static final String Reprot_Server_Ip = "203.0.113.10";
    public static final int Reprot_Server_Port = 7001;
    public static final double SDK_VER = 2.19;



    /**
     * Each call starts a new thread and returns at once, so the caller gets no result or error
     * from the send.
     */
    public static void reportSever(String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetUtil.sendDataByDbtClient(data, Reprot_Server_Domain, Reprot_Server_Ip, Reprot_Server_Port);
            }
        }).start();
    }

}
