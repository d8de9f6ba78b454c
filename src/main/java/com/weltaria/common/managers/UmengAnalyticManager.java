/*
 * Declares the analytics calls the app makes: SDK setup from a Context or an Activity, session and
 * debug settings, activity resume and pause, page and level tracking, purchases, events in several
 * overloads, error reports and process shutdown. Implementations are looked up through DBTClient
 * by this interface.
 */
package com.weltaria.common.managers;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import java.util.HashMap;

@Keep
public interface UmengAnalyticManager {
    /**
     * Log tag that implementations inherit; UmengAnalyticManagerTest logs every call under it.
     */
    String TAG = "DBT-UmengAnalyticManager";
    void initSDK(Context context);
    void initSDKInGameAct(Activity act);
    void setSessionContinueMillis(long millis);
    void setDebugMode(boolean mode);
    void onResume(Activity act);
    void onPause(Activity act);
    void onPageStart(String pageName);
    void onPageEnd(String pageName);
    void onLevelStart(String levelName);
    void onLevelFail(String levelName);
    void onLevelFinish(String levelName);
    void onBuyItem(String itemName, int amount, double price);
    void onEvent(Context context, String eventId);
    void onEvent(Context context, String eventId, String label);
    void onEvent(Context context, String eventId, HashMap<String, Object> map);
    void onEvent(Context context, String eventId, int du);
    void onEvent(Context context, String eventId, String label, int du);
    void onEventDuration(Context context, String eventId, int du);
    void onEventDuration(Context context, String eventId, String label, int du);
    void onEventValue(Context context, String eventId, HashMap<String, String> params, int du);
    void reportError(Context context, String description);
    void onKillProcess(Context context);
}
