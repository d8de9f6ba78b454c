package com.weltaria.common.cvaction;

import android.app.Activity;

import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtils;
import com.weltaria.common.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One CV (cvId, itemId, extraParams) and its data, as the server's cvData.do answers it: a JSON
 * object that becomes maps and lists of maps with text values. Its "MAIN" map is mainValues;
 * lists are read by name (or with the DataBand_ / DROPDOWNSQL_ prefixes), result maps hold
 * RESULT_KEY with RESULT_LIST or RESULT_MAP.
 */
public class CvHelper {

    public int cvId;
    public int itemId;
    public String extraParams = "";
    /** Sent with the load's parameters when set (cvcellclick's "CellClick"). */
    public String ctAction;
    public Map<String, Object> mainValues = new HashMap<String, Object>();
    /** Values set by actions (set*value, selectitem results); kept across reloads. */
    public Map<String, Object> paramValues = new HashMap<String, Object>();
    /** Sent as parameters with every load; the server stores them into MAIN. */
    public Map<String, Object> postFields;
    /** The input views saved when a cvpost left this CV, restored by return. */
    public Map<String, Object> savedViews;

    private Map<String, Object> data;
    private CvDataListener dataListener;
    private Activity activity;

    /**
     * Takes cvId, itemId, extraParams and ctAction from params where present; the listener's
     * events run on the activity's main thread.
     */
    public static void apply(CvHelper helper, Activity activity, Map<String, String> params) {
        helper.activity = activity;
        if (params.get("cvId") != null) {
            helper.cvId = StringUtils.toInt(params.get("cvId"));
        }
        if (params.get("itemId") != null) {
            helper.itemId = StringUtils.toInt(params.get("itemId"));
        }
        if (params.get("extraParams") != null) {
            helper.extraParams = params.get("extraParams");
        }
        if (params.get("ctAction") != null) {
            helper.ctAction = params.get("ctAction");
        }
    }

    /**
     * The data of the last load; empty before one.
     */
    public Map<String, Object> getData() {
        return data != null ? data : new HashMap<String, Object>();
    }

    public boolean hasData() {
        return data != null;
    }

    public void setCvtDataEvt(CvDataListener listener) {
        this.dataListener = listener;
    }

    public int viewId(String name) {
        return CmdParams.resolveId("res://id/" + name);
    }

    /**
     * Loads from the server: the app's url cache entry of this load is removed first.
     */
    public void fetchRemote(int itemId) {
        this.itemId = itemId;
        fetch(true);
    }

    /**
     * Loads from the app's url cache when it holds this load, else from the server.
     */
    public void fetchCached(int itemId) {
        this.itemId = itemId;
        fetch(false);
    }

    /**
     * Called on the main thread: onStart runs at once, NetUserApp.getCvData on a new thread,
     * then onLoaded (after the data is taken) or onError, and onFinish, on the main thread.
     */
    private void fetch(final boolean remote) {
        final CvDataListener listener = dataListener;
        final NetUserApp app = NetUserApp.curApp();
        final int loadCvId = cvId;
        final String params = urlParams();
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable done;
                try {
                    if (remote) {
                        // the key getCvData caches under
                        app.removeFromCache(NetUtils.URL_CACHE_TABLE,
                                app.getSystemUrl("CV") + "&cvId=" + loadCvId + "&" + params, null);
                    }
                    final Map<String, Object> result = (Map<String, Object>) fromJson(
                            app.getCvData(loadCvId, params));
                    done = new Runnable() {
                        @Override
                        public void run() {
                            setData(result);
                            listener.onLoaded(CvHelper.this);
                        }
                    };
                } catch (final Exception e) {
                    done = new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage());
                        }
                    };
                }
                final Runnable result = done;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.run();
                        listener.onFinish();
                    }
                });
            }
        }).start();
    }

    /**
     * "itemId=N", then extraParams, ctAction and the url-encoded post fields.
     */
    private String urlParams() {
        StringBuilder params = new StringBuilder("itemId=").append(itemId);
        if (extraParams.length() > 0) {
            params.append('&').append(extraParams);
        }
        if (ctAction != null) {
            params.append("&ctAction=").append(NetUtils.urlEncode(ctAction));
        }
        if (postFields != null) {
            for (Map.Entry<String, Object> entry : postFields.entrySet()) {
                params.append('&').append(entry.getKey()).append('=')
                        .append(NetUtils.urlEncode(StringUtils.toStr(entry.getValue())));
            }
        }
        return params.toString();
    }

    @SuppressWarnings("unchecked")
    private void setData(Map<String, Object> result) {
        data = result;
        Object main = result.get("MAIN");
        mainValues = main instanceof Map ? (Map<String, Object>) main : new HashMap<String, Object>();
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value.toString();
    }
}
