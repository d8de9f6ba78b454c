/*
 * Loads interstitial ads from the NGA SDK and shows them on demand. startRequestAd checks the
 * "appid,pid" pair and the Activity, initialises the SDK once through AliSdkManager and starts a
 * load with insertAdListener attached; it returns true before any result. onReadyAd caches the
 * controller and sets isloaded. isLoaded reports that flag until startShowAd shows the ad, or an
 * error, close or cache clear resets it. Each SDK callback is relayed to the matching notify
 * method of the base adapter.
 */
package com.lorlatra.adsjh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAdController;

import com.lorlatra.adsjh.config.DAUAdPlatDistribConfig;
import com.lorlatra.adsjh.config.DAUInterstitialConfig;
import com.lorlatra.adsjh.listenser.DAUInterstitialCoreListener;
import com.lorlatra.adsjh.utils.DAULogger;

public class AliInterstitialAdapter extends DAUInterstitialAdapter {

    public AliInterstitialAdapter(Context ctx, DAUInterstitialConfig adzConfig, DAUAdPlatDistribConfig adPlatConfig,
                                  DAUInterstitialCoreListener coreListener) {
        super(ctx, adzConfig, adPlatConfig, coreListener);

    }

    public static final int ADPLAT_ID = 654;

    /**
     * Set in onReadyAd and used by startShowAd to display the cached ad.
     */
    private NGAdController controller;
    /**
     * True only between a ready ad and its show, close, error or clear; each request start resets
     * it.
     */
    private boolean isloaded = false;

    @Override
    public boolean startRequestAd() {
        isloaded = false;
        DAULogger.LogDByDebug("ali 插屏广告开始");
        // Same "appid,pid" format as the banner. "123,456" splits into appid and pid, while one
        // field or an empty part returns false before any SDK call.
        String[] appIdPid = adPlatConfig.adIdVals.split(",");
        String appid = "";
        String pid = "";
        if (appIdPid.length >= 2) {
            appid = appIdPid[0];
            pid = appIdPid[1];
            DAULogger.LogDByDebug( " appid : " + appid);
            DAULogger.LogDByDebug( " pid : " + pid);


            if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(pid)) {
                return false;
            }
        } else {
            return false;
        }

        // ctx is cast to Activity for the SDK calls, so it must be one.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        AliSdkManager.getInstance().init(ctx,appid);

        NGAInsertProperties mProperties = new NGAInsertProperties(
                (Activity) ctx,
                appid,
                pid,
                null
        );
        mProperties.setListener(insertAdListener);
        NGASDK ngasdk = NGASDKFactory.getNGASDK();
        ngasdk.loadAd(mProperties);


        return true;
    }

    private NGAInsertListener insertAdListener = new NGAInsertListener() {
        @Override
        public void onErrorAd(int errorCode, String message) { //请求插屏失败。
            isloaded = false;
            DAULogger.LogDByDebug("Intertital: onErrorAd errorCode:" + errorCode + ", message:" + message);
            notifyRequestAdFail(message);
        }

        @Override
        public void onRequestAd() { //开始请求插屏。
            DAULogger.LogDByDebug("Intertital:onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T ad) {//插屏广告准备展示。
            DAULogger.LogDByDebug("Intertital:onReadyAd");

            // A ready ad that arrives after the Activity is finishing is dropped without any
            // notification.
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }

            // A null ad is reported as a failure, so the framework is not told an ad is ready when
            // startShowAd would have nothing to show.
            if (ad != null) {//仅供缓存使用
                isloaded = true;
                controller = ad;
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail("广告controller为空");
            }
        }

        @Override
        public void onShowAd() { //插屏广告展示。
            DAULogger.LogDByDebug("Intertital:onShowAd");
            notifyShowAd();
        }

        @Override
        public void onClickAd() {//插屏被点击。
            DAULogger.LogDByDebug("Intertital:onClickAd");
            notifyClickAd();
        }

        @Override
        public void onCloseAd() {//广告关闭。
            isloaded = false;
            DAULogger.LogDByDebug("Intertital:onCloseAd");
            notifyCloseAd();
        }
    };

    @Override
    public void startShowAd() {
        // Does nothing if no ad has become ready. After showing, isLoaded turns false, so the same
        // load is not offered again.
        if (controller != null) {
            controller.showAd();
            isloaded = false;
        }
    }

    @Override
    public boolean isLoaded() {

        return isloaded;
    }


    @Override
    public void onFinishClearCache() {
        // Clearing also makes isLoaded false, so the framework stops treating this adapter as
        // ready.
        isloaded = false;
        if (insertAdListener != null) {
            insertAdListener = null;
        }
    }

    @Override
    public void requestTimeOut() {
        finish();
    }
}
