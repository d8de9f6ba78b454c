/*
 * Builds two lookup tables from scratch on each call: manager name to AdManager instance, and ad
 * category key to its adapter classes. Both methods are static and share no state. Exceptions
 * raised while a table is filled are swallowed, so callers get an empty or partly filled result
 * instead of an error.
 */
package com.weltaria.ad;

import com.jh.adapters.AppAdapter;
import com.jh.adapters.BannerAdapter;
import com.jh.adapters.BannerBaseAdapter;
import com.jh.adapters.InterstitialAdapter;
import com.jh.adapters.InterstitialAdapterExtra;
import com.jh.adapters.InterstitialBaseAdapter;
import com.jh.adapters.NativeAdapter;
import com.jh.adapters.SplashAdapter;
import com.jh.adapters.SplashBaseAdapter;
import com.jh.adapters.VideoAdapter;
import com.jh.adapters.VideoBaseAdapter;
import com.jh.managers.AdManager;
import com.jh.managers.DAUAdsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 新增广告 Adapter,在这里注册
 *
 */

public class AdapterRegistry {
    //注册 AdManager
    public static HashMap<String, AdManager> getAdManagers() {
        HashMap<String, AdManager> ids = new HashMap<>();
        try {
            // The constructed object is discarded; the map stores whatever getInstance returns
            // afterwards.
            new DAUAdsManager();

            String managerName = "DAUAdsManagerDBT";
            ids.put(managerName, DAUAdsManager.getInstance());

        } catch (Exception e) {
        }
        // Empty when construction or getInstance threw, since the put is then skipped.
        return ids;
    }

    //注册 Adapter
    public static HashMap<String, List<Class<?>>> getAdapterClasses() {
        HashMap<String, List<Class<?>>> classes = new HashMap<>();

        List<Class<?>> app = new ArrayList<Class<?>>();
        List<Class<?>> banner = new ArrayList<Class<?>>();
        List<Class<?>> inters = new ArrayList<Class<?>>();
        List<Class<?>> splash = new ArrayList<Class<?>>();
        List<Class<?>> video = new ArrayList<Class<?>>();
        List<Class<?>> natives = new ArrayList<Class<?>>();
        // Within each list the base adapter class comes first, then the concrete ones; app and
        // native have no base class, and inters holds two concrete classes.
        try {
            //BaseAdapter
            banner.add(BannerBaseAdapter.class);
            inters.add(InterstitialBaseAdapter.class);
            splash.add(SplashBaseAdapter.class);
            video.add(VideoBaseAdapter.class);
            //Adapter
            app.add(AppAdapter.class);
            banner.add(BannerAdapter.class);
            inters.add(InterstitialAdapter.class);
            inters.add(InterstitialAdapterExtra.class);
            splash.add(SplashAdapter.class);
            video.add(VideoAdapter.class);
            natives.add(NativeAdapter.class);
        } catch (Exception e) {
        }
        // All six keys are put even after a swallowed exception, so a lookup by any of them yields
        // a list, possibly empty.
        classes.put("app", app);
        classes.put("banner", banner);
        classes.put("inters", inters);
        classes.put("splash", splash);
        classes.put("video", video);
        classes.put("native", natives);
        return classes;
    }

}
