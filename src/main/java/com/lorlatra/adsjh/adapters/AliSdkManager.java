/*
 * Keeps one NGA SDK initialisation shared by the Ali adapters and holds the banner close time they
 * share. Each adapter calls getInstance().init before loading. Only the first call with a non-null
 * context and a non-empty appId reaches the SDK.
 */
package com.lorlatra.adsjh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;

import com.lorlatra.adsjh.utils.DAULogger;

import java.util.HashMap;
import java.util.Map;

public class AliSdkManager {

    /**
     * Time of the last banner close in epoch milliseconds. AliBannerAdapter.onCloseAd writes it
     * and its cooldown check reads it; 0 means no close yet.
     */
    static long closeBannerTime = 0;

    private static AliSdkManager mSdkManager;
    public static AliSdkManager getInstance() {
        if (mSdkManager == null) {
            synchronized (AliSdkManager.class) {
                if (mSdkManager == null) {
                    mSdkManager = new AliSdkManager();
                }
            }
        }
        return mSdkManager;
    }


    private boolean isInit=false;

    public void init(Context ctx, String appId) {
        // isInit is set right after ngasdk.init is called, before its callback reports, so a
        // failed init is not retried by later calls.
        if(ctx==null || TextUtils.isEmpty(appId) || isInit) {
            return;
        }

        NGASDK ngasdk = NGASDKFactory.getNGASDK();
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("debugMode", false);
        // ctx must be an Activity because of this cast, and debugMode is always sent as false.
        ngasdk.init((Activity) ctx, params, new NGASDK.InitCallback() {

            @Override
            public void success() {
                DAULogger.LogDByDebug("init ali success");
            }

            @Override
            public void fail(Throwable throwable) {
                DAULogger.LogDByDebug("init ali fail");
            }
        });

        isInit=true;
    }

}
