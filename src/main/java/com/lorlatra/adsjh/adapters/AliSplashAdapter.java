/*
 * Loads a splash ad from the NGA SDK into the Activity view alimama_layout_iv and shows it as soon
 * as it is ready. startRequestAd checks the "appid,pid" pair and the Activity, initialises the SDK
 * once through AliSdkManager and starts the load with splashAdListener. The listener relays SDK
 * events to the base adapter's notify methods. It uses adIsLoaded so that request success is
 * reported once, whether onReadyAd or onShowAd comes first.
 */
package com.lorlatra.adsjh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAWelcomeListener;
import cn.sirius.nga.properties.NGAWelcomeProperties;
import cn.sirius.nga.properties.NGAdController;

import com.lorlatra.adsjh.config.DAUAdPlatDistribConfig;
import com.lorlatra.adsjh.config.DAUSplashConfig;
import com.lorlatra.adsjh.listenser.DAUSplashCoreListener;
import com.lorlatra.adsjh.utils.DAULogger;
import com.weltaria.game.R;

public class AliSplashAdapter extends DAUSplashAdapter {

    public AliSplashAdapter(ViewGroup adContainer, Context ctx, DAUSplashConfig adzConfig, DAUAdPlatDistribConfig adPlatConfig, DAUSplashCoreListener coreListener) {
        super(adContainer, ctx, adzConfig, adPlatConfig, coreListener);

    }

    public static final int ADPLAT_ID = 654;

    /**
     * The first onReadyAd or onShowAd sets this. Nothing in this class resets it, so success is
     * reported at most once per adapter instance.
     */
    private boolean adIsLoaded = false;

    @Override
    public boolean startRequestAd() {
        DAULogger.LogDByDebug(ADPLAT_ID+"------"+"ali 开屏广告开始");
        // Expects "appid,pid"; one field or an empty part fails the request before the SDK is
        // touched.
        String[] appIdPid = adPlatConfig.adIdVals.split(",");
        String appid="";
        String pid="";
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
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        AliSdkManager.getInstance().init(ctx,appid);


        //获取开屏展示容器
        Activity activity = (Activity) ctx;
        // The container is looked up by id in the window's view tree. If the current layout lacks
        // that id, findViewById returns null and that null is passed on to the SDK as is.
        ViewGroup rootLayout = (ViewGroup) activity.getWindow().getDecorView().findViewById(R.id.alimama_layout_iv);

        NGAWelcomeProperties mProperties = new NGAWelcomeProperties(
                (Activity) ctx,
                appid,
                pid,
                rootLayout
        );
        mProperties.setListener(splashAdListener);
        NGASDK ngasdk = NGASDKFactory.getNGASDK();
        ngasdk.loadAd(mProperties);

        return true;
    }

    private NGAWelcomeListener splashAdListener = new NGAWelcomeListener() {
        @Override
        public void onErrorAd(int errorCode, String message) {
            DAULogger.LogDByDebug( "Splash:onErrorAd errorCode:" + errorCode + ", message:" + message);
            notifyRequestAdFail(message);
        }

        @Override
        public void onRequestAd() {
            DAULogger.LogDByDebug( "Splash:onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T ad) {
            DAULogger.LogDByDebug( "Splash:onReadyAd");
            // A ready ad for a finishing Activity is neither reported nor shown.
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            if(!adIsLoaded) {
                notifyRequestAdSuccess();
            }
            adIsLoaded = true;

            // The splash is shown immediately on ready, unlike the interstitial, which waits for
            // startShowAd.
            ad.showAd();
        }

        @Override
        public void onTimeTickAd(long timeUntilFinish) {

        }


        @Override
        public void onShowAd() {
            DAULogger.LogDByDebug( "Splash:onShowAd");
            // Covers a show that arrives without a handled ready first, so the framework still
            // gets success before the show.
            if(!adIsLoaded) {
                notifyRequestAdSuccess();
            }
            adIsLoaded = true;
            notifyShowAd();
        }

        @Override
        public void onClickAd() {
            DAULogger.LogDByDebug( "Splash:onClickAd");
            notifyClickAd();
        }

        @Override
        public void onCloseAd() {
            DAULogger.LogDByDebug( "Splash:onCloseAd");
            notifyCloseAd();
        }
    };

    @Override
    public void onFinishClearCache() {
        // Drops the listener reference when the adapter is cleared.
        if(splashAdListener != null) {
            splashAdListener = null;
        }
    }

    @Override
    public void requestTimeOut() {
        // On timeout the adapter ends through the base class's finish().
        finish();
    }

}
