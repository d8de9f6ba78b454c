/*
 * Implements UmengAnalyticManager by ignoring all arguments and passing the class and method name
 * to a single log helper. Nothing is recorded or sent anywhere. The only visible effect is a debug
 * log line whose wording depends on whether the app is a debug build. It is what
 * DBTClient.getManager returns when no other implementation has been registered for the interface.
 */
package com.weltaria.common.managers;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.weltaria.common.UserApp;

import java.util.HashMap;

@Keep
public class UmengAnalyticManagerTest implements UmengAnalyticManager {
    @Override
    public void initSDK(Context context) {
        log("UmengAnalyticManagerTest#initSDK");
    }

    @Override
    public void initSDKInGameAct(Activity act) {
        log("UmengAnalyticManagerTest#initSDKInGameAct");
    }

    @Override
    public void setSessionContinueMillis(long millis) {
        log("UmengAnalyticManagerTest#setSessionContinueMillis");
    }

    @Override
    public void setDebugMode(boolean mode) {
        log("UmengAnalyticManagerTest#setDebugMode");
    }

    @Override
    public void onResume(Activity act) {
        log("UmengAnalyticManagerTest#onResume");
    }

    @Override
    public void onPause(Activity act) {
        log("UmengAnalyticManagerTest#onPause");
    }

    @Override
    public void onPageStart(String pageName) {
        log("UmengAnalyticManagerTest#onPageStart");
    }

    @Override
    public void onPageEnd(String pageName) {
        log("UmengAnalyticManagerTest#onPageEnd");
    }

    @Override
    public void onLevelStart(String levelName) {
        log("UmengAnalyticManagerTest#onLevelStart");
    }

    @Override
    public void onLevelFail(String levelName) {
        log("UmengAnalyticManagerTest#onLevelFail");
    }

    @Override
    public void onLevelFinish(String levelName) {
        log("UmengAnalyticManagerTest#onLevelFinish");
    }

    @Override
    public void onBuyItem(String itemName, int amount, double price) {
        log("UmengAnalyticManagerTest#onBuyItem");
    }

    /**
     * All five onEvent overloads log the same text, so the log cannot tell them apart; the same
     * holds for the two onEventDuration overloads.
     */
    @Override
    public void onEvent(Context context, String eventId) {
        log("UmengAnalyticManagerTest#onEvent");
    }

    @Override
    public void onEvent(Context context, String eventId, String label) {
        log("UmengAnalyticManagerTest#onEvent");
    }

    @Override
    public void onEvent(Context context, String eventId, HashMap<String, Object> map) {
        log("UmengAnalyticManagerTest#onEvent");
    }

    @Override
    public void onEvent(Context context, String eventId, int du) {
        log("UmengAnalyticManagerTest#onEvent");
    }

    @Override
    public void onEvent(Context context, String eventId, String label, int du) {
        log("UmengAnalyticManagerTest#onEvent");
    }

    @Override
    public void onEventDuration(Context context, String eventId, int du) {
        log("UmengAnalyticManagerTest#onEventDuration");
    }

    @Override
    public void onEventDuration(Context context, String eventId, String label, int du) {
        log("UmengAnalyticManagerTest#onEventDuration");
    }

    @Override
    public void onEventValue(Context context, String eventId, HashMap<String, String> params, int du) {
        log("UmengAnalyticManagerTest#onEventValue");
    }

    @Override
    public void reportError(Context context, String description) {
        log("UmengAnalyticManagerTest#reportError");
    }

    @Override
    public void onKillProcess(Context context) {
        log("UmengAnalyticManagerTest#onKillProcess");
    }

    /**
     * Writes to the TAG from the interface in both branches, so the only difference between the
     * branches is the message text.
     */
    private void log(String api){
        // Debug builds log just the method name.
        if(UserApp.isDebugVersion()){
            UserApp.LogD(TAG, api);
        }else{
            // Other builds prefix the name with an error saying the analytics SDK is missing and
            // asking whether the current market includes it.
            UserApp.LogD(TAG, "Error:缺少友盟SDK, 请确定当前市场是否加入友盟SDK," + api);
        }
    }
}
