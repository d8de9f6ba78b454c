/*
 * Serves banner ads from the NGA SDK inside the framework's banner slot. startRequestAd reads the
 * "appid,pid" pair from adPlatConfig and checks the Activity. It skips the request while the
 * cooldown after a user-closed banner is running. Otherwise, on the UI thread, it initialises the
 * SDK through AliSdkManager, loads into a new RelativeLayout and attaches that layout with
 * addAdView. bannerAdListener forwards load outcomes to the notify methods, mIsLoad ties ready and
 * show events to the current request, and onCloseAd stamps the shared close time that later
 * requests check.
 */
package com.lorlatra.adsjh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGABannerListener;
import cn.sirius.nga.properties.NGABannerProperties;
import cn.sirius.nga.properties.NGAdController;

import com.lorlatra.adsjh.config.DAUAdPlatDistribConfig;
import com.lorlatra.adsjh.config.DAUBannerConfig;
import com.lorlatra.adsjh.listenser.DAUBannerCoreListener;
import com.lorlatra.adsjh.utils.DAULogger;

public class AliBannerAdapter extends DAUBannerAdapter {

    public static final int ADPLAT_ID = 654;

    /**
     * Holder the SDK renders the banner into; a new one is made each time a request reaches the
     * UI-thread step, and onFinishClearCache drops it.
     */
    private RelativeLayout adView;// 广告条控件

    /**
     * The first onReadyAd of a request sets this, and each request start resets it. A repeated
     * ready callback therefore neither shows the ad twice nor reports success twice, and onShowAd
     * reports only shows that follow a handled ready.
     */
    private boolean mIsLoad = false;

    public AliBannerAdapter(ViewGroup adContainer, Context ctx, DAUBannerConfig adzConfig, DAUAdPlatDistribConfig adPlatConfig,
                            DAUBannerCoreListener coreListener) {
        super(adContainer, ctx, adzConfig, adPlatConfig, coreListener);

    }

    @Override
    public boolean startRequestAd() {
        DAULogger.LogDByDebug(ADPLAT_ID+"------"+"ali Banner广告开始");
        // adIdVals holds "appid,pid": "123,456" gives appid 123 and pid 456, and any extra fields
        // are ignored. "123" (one field) or ",456" (empty appid) fails the request at once.
        String[] appIdPid = adPlatConfig.adIdVals.split(",");
        String appid="";
        String pid="";
        mIsLoad=false;
        if (appIdPid.length >= 2) {
            appid = appIdPid[0];
            pid = appIdPid[1];
            DAULogger.LogDByDebug( "appid : " + appid);
            DAULogger.LogDByDebug( "pid : " + pid);

            if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(pid)) {
                return false;
            }
        } else {
            return false;
        }

        // ctx is cast to Activity here and below, so it must be an Activity; a finishing one
        // cannot host the banner.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // banCloseTime is truncated to whole seconds, and values under 15 fall back to 60: 10
        // becomes 60, 30.7 becomes 30.
        int closeTime = Double.valueOf(((DAUBannerConfig) adzConfig).banCloseTime).intValue();
        if(closeTime < 15) {
            closeTime = 60;
        }
        DAULogger.LogDByDebug("closeTime : "+(System.currentTimeMillis()-AliSdkManager.closeBannerTime));
        // Refuses the request until closeTime seconds have passed since the last user close. With
        // closeTime 60 and a close 45,000 ms ago, 45000 <= 60000, so it returns false.
        if((System.currentTimeMillis()-AliSdkManager.closeBannerTime) <= closeTime*1000.0) {
            return false;
        }

        // Effectively final copies so the anonymous Runnable can capture them.
        String finalAppid = appid;
        String finalPid = pid;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Init, view creation, loading and attaching all run on the UI thread. The method
                // returns true before any load result, which arrives through bannerAdListener.
                AliSdkManager.getInstance().init(ctx,finalAppid);

                adView = new RelativeLayout(ctx);
                NGABannerProperties mProperties = new NGABannerProperties(
                        (Activity) ctx,
                        finalAppid,
                        finalPid,
                        adView
                );
                mProperties.setListener(bannerAdListener);
                NGASDK ngasdk = NGASDKFactory.getNGASDK();
                DAULogger.LogDByDebug("Banner loadAd");
                ngasdk.loadAd(mProperties);
                addAdView(adView);
            }
        });

        return true;
    }

    private NGABannerListener bannerAdListener = new NGABannerListener() {
        @Override
        public void onErrorAd(int errorCode, String message) {
            DAULogger.LogDByDebug( "Banner onErrorAd errorCode:" + errorCode + ", message:" + message);
            notifyRequestAdFail(message);
        }

        @Override
        public void onRequestAd() {
            DAULogger.LogDByDebug( "Banner onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T ad) {
            DAULogger.LogDByDebug( "Banner onReadyAd ctx : " + ctx);
            // Shows only the first ready ad of a request, and only while the Activity is alive. A
            // null ad still sets mIsLoad but reports nothing.
            if (ctx != null && !((Activity) ctx).isFinishing() && !mIsLoad) {
                mIsLoad = true;
                if (ad != null) {
                    ad.showAd();
                    notifyRequestAdSuccess();
                }
            }

        }

        @Override
        public void onShowAd() {
            DAULogger.LogDByDebug( "Banner onShowAd");
            if (mIsLoad)
                notifyShowAd();
        }

        @Override
        public void onClickAd() {
            DAULogger.LogDByDebug( "Banner onClickAd");
            notifyClickAd();
        }

        @Override
        public void onCloseAd() {
            // Records the close time in the static field shared by every banner adapter, which
            // starts the cooldown checked in startRequestAd.
            AliSdkManager.closeBannerTime = System.currentTimeMillis();
            DAULogger.LogDByDebug( "Banner onCloseAd:"+AliSdkManager.closeBannerTime);
            notifyCloseAd();
        }

    };


    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onFinishClearCache() {
        // Releases the listener and holder view references when the adapter is cleared.
        if (bannerAdListener != null) {
            bannerAdListener = null;
        }

        if (adView != null) {
            adView = null;
        }
    }

    @Override
    public void requestTimeOut() {
        // A timed-out request ends through the base class's finish().
        finish();
    }

}
