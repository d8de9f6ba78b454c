package com.weltaria.common.cvaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.AppRuntimeCancelException;

/**
 * Reads the parameters of an action "scheme://path/?name=value&name2=value2". Values are taken
 * as written: nothing is decoded, and a value ends at the next '&'.
 */
public class CmdParams {

    /**
     * The text after the first '?', or "" without one.
     */
    public static String getQuery(String action) {
        int pos = action.indexOf('?');
        return pos < 0 ? "" : action.substring(pos + 1);
    }

    /**
     * The value of the first parameter called name: "" when it is present but empty (or has no
     * '='), null when it is absent.
     */
    public static String getParam(String action, String name) {
        for (String part : getQuery(action).split("&")) {
            int pos = part.indexOf('=');
            String key = pos < 0 ? part : part.substring(0, pos);
            if (key.equals(name)) {
                return pos < 0 ? "" : part.substring(pos + 1);
            }
        }
        return null;
    }

    /**
     * The action without the first parameter called name (and its '&'); the rest is unchanged.
     */
    public static String getRemainder(String action, String name) {
        int pos = action.indexOf('?');
        if (pos < 0) {
            return action;
        }
        StringBuilder result = new StringBuilder(action.substring(0, pos + 1));
        boolean removed = false;
        boolean first = true;
        for (String part : action.substring(pos + 1).split("&", -1)) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            if (!removed && key.equals(name)) {
                removed = true;
                continue;
            }
            if (!first) {
                result.append('&');
            }
            result.append(part);
            first = false;
        }
        return result.toString();
    }

    public static void showMessage(Context context, String title, String msg) {
        UserApp.showMessage(context, title, msg.replaceAll("0x0D,0x0A", "\n"));
    }

    /**
     * True when the error needs no message of its own: "ABORT" is a cancel that was dealt with,
     * as runActions treats it.
     */
    public static boolean handleError(Context context, String errorMsg) {
        return "ABORT".equals(errorMsg);
    }

    /**
     * "res://type/name" to the app's resource id; 0 for anything unknown or in another form.
     */
    public static int resolveId(String uri) {
        if (uri == null || !uri.startsWith("res://")) {
            return 0;
        }
        String rest = uri.substring("res://".length());
        int pos = rest.indexOf('/');
        if (pos < 0) {
            return 0;
        }
        UserApp app = UserApp.curApp();
        return app.getResources().getIdentifier(rest.substring(pos + 1), rest.substring(0, pos),
                app.getPackageName());
    }

    /**
     * The actions that CvActionHandler does not handle itself: a plain url opens with
     * ACTION_VIEW; a "cmd://" command it does not know throws AppRuntimeCancelException, whose
     * message runActions shows.
     */
    public static void execCmd(Activity activity, View view, String action) {
        if (action.startsWith("cmd://")) {
            throw new AppRuntimeCancelException("不支持的命令");
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
    }
}
