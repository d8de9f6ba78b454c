/*
 * Sends ad analytics events through BaseActivityHelper. Each public report method drops an empty
 * name, then hands a fixed suffix to a shared routine that sends one labelled event per
 * comma-separated name entry, appending any platform tail that follows "_olvn". reportShow also
 * sends a keyed event whose only parameter is the last name entry. All members are static and no
 * state is kept between calls.
 */
package com.weltaria.ad;

import android.content.Context;
import android.text.TextUtils;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;

import java.util.HashMap;

public class AdsStatistics {

    private static final String TAG = "DBTStatisticsAgent AdsAnalytics";

    private static final String SUFFIX_ALL = "_all";//渠道总数
    private static final String SUFFIX_SELECT = "_select";//广告选择
    private static final String SUFFIX_NONET = "_nonet";//网络没通的数目
    private static final String SUFFIX_NONET_PERMISSION = "_nonet_permission";//没有网络权限
    private static final String SUFFIX_SHOW = "_show";//广告展现

    private static final String LABEL_INSERT = "Insertads";//插屏广告
    private static final String LABEL_BANNER = "Bannerads";//Banner广告
    private static final String LABEL_NATIVE = "NativeAds";//原生广告

    /**
     * 多个渠道总数
     */
    public static void reportAll(Context context, AdsManagerTemplate.ADSTYPE type, String adName){
        // This null-or-empty check protects reportGameEventWithSuffix, which calls split on the
        // name and would throw on null; the same check repeats in each report method.
        if(TextUtils.isEmpty(adName)){
            UserApp.LogD(TAG, "传入的游戏标识符为空");
            return;
        }
        reportGameEventWithSuffix(context, type, SUFFIX_ALL, adName);
    }

    /**
     * 开始选择渠道
     */
    public static void reportSelect(Context context, AdsManagerTemplate.ADSTYPE type, String adName){
        if(TextUtils.isEmpty(adName)){
            UserApp.LogD(TAG, "传入的游戏标识符为空");
            return;
        }
        reportGameEventWithSuffix(context, type, SUFFIX_SELECT, adName);
    }

    /**
     * 网络没通
     */
    public static void reportNoNet(Context context, AdsManagerTemplate.ADSTYPE type, String adName){
        if(TextUtils.isEmpty(adName)){
            UserApp.LogD(TAG, "传入的游戏标识符为空");
            return;
        }
        reportGameEventWithSuffix(context, type, SUFFIX_NONET, adName);
    }

    /**
     * 没有网络权限
     */
    public static void reportNoNetPermission(Context context, AdsManagerTemplate.ADSTYPE type, String adName){
        if(TextUtils.isEmpty(adName)){
            UserApp.LogD(TAG, "传入的游戏标识符为空");
            return;
        }
        reportGameEventWithSuffix(context, type, SUFFIX_NONET_PERMISSION, adName);
    }

    /**
     * 广告展现数
     */
    public static void reportShow(Context context, AdsManagerTemplate.ADSTYPE type, String adName){
        if(TextUtils.isEmpty(adName)){
            UserApp.LogD(TAG, "传入的游戏标识符为空");
            return;
        }
        reportGameEventWithSuffix(context, type, SUFFIX_SHOW, adName);
        // Show is the only report that also sends the keyed event, e.g. key banner_show for a
        // banner.
        reportGameEvent(context, type, SUFFIX_SHOW, adName);
    }

    /**
     * Reduces the name to a single entry: the part before "_olvn", then its last comma-separated
     * entry, so "a,b_olvnX" becomes "b". A type without a prefix gives a key that is just the
     * suffix, e.g. "_show".
     */
    private static void reportGameEvent(Context context, AdsManagerTemplate.ADSTYPE adsType, String suffix, String adName) {
        String adPrefix = getAdPrefix(adsType);
        String key = adPrefix + suffix;

        if (adName != null && adName.length() > 0) {
            String[] nameAndPlat = adName.split("_olvn");
            if(nameAndPlat.length > 1) {
                adName = nameAndPlat[0];
            }
            String[] adNames = adName.split(",");
            if(adNames.length > 0) {
                adName = adNames[adNames.length - 1];
            }
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("game_name", adName);

        BaseActivityHelper.onNewEvent(key, map);
    }

    /**
     * Trace for BANNER, "_show" and "a,b_olvnX": the tail gives adPlat "_olvnX" and leaves "a,b";
     * entry a is sent under "Bannerads" as "a_show_olvnX", entry b under "Bannerads_a" as
     * "b_show_olvnX".
     */
    private static void reportGameEventWithSuffix(Context context, AdsManagerTemplate.ADSTYPE type, String suffix, String adName){

        String outLog = "%s触发%s广告的%s统计";
        UserApp.LogD(TAG, String.format(outLog, adName, type.toString(), suffix));
        String adPlat = "";
        // split takes a regex, but "_olvn" has no special characters so it matches literally; only
        // the piece right after the first marker becomes the platform part.
        String[] nameAndPlat = adName.split("_olvn");
        if (nameAndPlat.length > 1) {
            adPlat = "_olvn" + nameAndPlat[1];
            adName = nameAndPlat[0];
        }

        String[] adNames = adName.split(",");
        String firstName = adNames[0];
        String labelParent = getAdLabel(type);
        // labelParent grows once, at i == 1, so a single-entry name is sent under the bare label.
        for (int i = 0, length = adNames.length; i < length; i++) {
            if (i == 1) {
                // Every entry after the first counts under "<label>_<first entry>".
                labelParent += "_" + firstName;
            }
            sendLabelEvent(context, labelParent, adNames[i] + suffix + adPlat);
        }
    }

    private static void sendLabelEvent(Context context, String eventID, String labelID) {
        if(TextUtils.isEmpty(labelID)){
            UserApp.LogD(TAG, "labelID为空");
            return;
        }

        BaseActivityHelper.onEvent(context, eventID, labelID);
        UserApp.LogD(TAG, String.format("广告统计(%s, %s)", eventID, labelID));
    }

    /**
     * Types other than BANNER, INSERT and NATIVE get an empty event id.
     */
    private static String getAdLabel(AdsManagerTemplate.ADSTYPE type){
        String label;
        if(type == AdsManagerTemplate.ADSTYPE.BANNER){
            label = LABEL_BANNER;
        }else if(type == AdsManagerTemplate.ADSTYPE.INSERT){
            label = LABEL_INSERT;
        }else if(type == AdsManagerTemplate.ADSTYPE.NATIVE){
            label = LABEL_NATIVE;
        }else {
            label = "";
        }
        return label;
    }

    private static String getAdPrefix(AdsManagerTemplate.ADSTYPE type) {
        String prefix;
        if(type == AdsManagerTemplate.ADSTYPE.BANNER){
            prefix = "banner";
        }else if(type == AdsManagerTemplate.ADSTYPE.INSERT){
            prefix = "insert";
        }else if(type == AdsManagerTemplate.ADSTYPE.NATIVE){
            prefix = "splash";
        }else {
            prefix = "";
        }
        return prefix;
    }

}
