package com.weltaria.common.cvaction;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.MapUtils;
import com.weltaria.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views carry their actions and bindings in their tag as "[KEY=value]" entries: ACTION (the
 * actions a click runs, one a line), VALUE (a text bound on refresh, placeholders resolved),
 * LIST (the name of a list of the CV's data for a ListView) with ROWTEXT (each row's text),
 * edit_target_view, item_value and CLICKDELAYTIME.
 */
public class CvViewUtil {

    public static class ViewListeners {
        public View.OnClickListener clickListener;
        public TextView.OnEditorActionListener editorListener;
    }

    /**
     * Sets the click listener on every view under root whose tag has an ACTION, and the editor
     * listener on every TextView whose tag has an edit_target_view.
     */
    public static void setListeners(View root, ViewListeners listeners) {
        if (getTagValue(root.getTag(), "ACTION") != null) {
            root.setOnClickListener(listeners.clickListener);
        }
        if (root instanceof TextView && getTagValue(root.getTag(), "edit_target_view") != null) {
            ((TextView) root).setOnEditorActionListener(listeners.editorListener);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setListeners(group.getChildAt(i), listeners);
            }
        }
    }

    /**
     * The view's own params map, kept with the view (under R.id.cv_view_params), created on
     * first use.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> viewParams(View view) {
        Map<String, Object> params = (Map<String, Object>) view.getTag(R.id.cv_view_params);
        if (params == null) {
            params = new HashMap<String, Object>();
            view.setTag(R.id.cv_view_params, params);
        }
        return params;
    }

    /**
     * The value of the "[key=value]" entry of a tag, or null. Brackets inside the value must
     * pair up, as in "[ACTION=cmd://alert/?msg=${VIEW[name]}]".
     */
    public static String getTagValue(Object tag, String key) {
        if (tag == null) {
            return null;
        }
        String text = tag.toString();
        int pos = text.indexOf("[" + key + "=");
        if (pos < 0) {
            return null;
        }
        int begin = pos + key.length() + 2;
        int depth = 0;
        for (int i = begin; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                if (depth == 0) {
                    return text.substring(begin, i);
                }
                depth--;
            }
        }
        return null;
    }

    /**
     * Replaces the "[key=...]" entry of the view's tag, or appends one.
     */
    public static void setTagValue(View view, String key, String value) {
        String text = StringUtils.toStr(view.getTag());
        String entry = "[" + key + "=" + value + "]";
        String old = getTagValue(text, key);
        if (old == null) {
            view.setTag(text + entry);
        } else {
            int pos = text.indexOf("[" + key + "=");
            view.setTag(text.substring(0, pos) + entry + text.substring(pos + key.length() + old.length() + 3));
        }
    }

    public static String resolveText(CvActivity activity, String text, CvHelper cvHelper,
            Map<String, Object> extraMap) {
        return resolveText(activity, text, cvHelper, extraMap, false);
    }

    /**
     * Replaces each "${NAME}" with the first value found in extraMap (the view's params), the
     * helper's paramValues and mainValues, the app's global params and its user props, and each
     * "${VIEW[id]}" with the current text of that view. A placeholder that finds nothing stays as
     * written, or, with nullIfUnresolved, makes the whole answer null. Null text gives null.
     */
    public static String resolveText(CvActivity activity, String text, CvHelper cvHelper,
            Map<String, Object> extraMap, boolean nullIfUnresolved) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int pos = 0;
        while (true) {
            int begin = text.indexOf("${", pos);
            int end = begin < 0 ? -1 : text.indexOf('}', begin);
            if (end < 0) {
                break;
            }
            String value = lookup(activity, text.substring(begin + 2, end), cvHelper, extraMap);
            if (value == null) {
                if (nullIfUnresolved) {
                    return null;
                }
                value = text.substring(begin, end + 1);
            }
            result.append(text, pos, begin).append(value);
            pos = end + 1;
        }
        return result.append(text.substring(pos)).toString();
    }

    @SuppressWarnings("unchecked")
    private static String lookup(CvActivity activity, String name, CvHelper cvHelper,
            Map<String, Object> extraMap) {
        if (name.startsWith("VIEW[") && name.endsWith("]")) {
            View view = findView(activity, null, name.substring(5, name.length() - 1));
            return view instanceof TextView ? ((TextView) view).getText().toString() : null;
        }
        UserApp app = UserApp.curApp();
        Map<String, Object>[] maps = new Map[] {extraMap, cvHelper.paramValues, cvHelper.mainValues,
                app.getGParamMap(), app.userProps};
        for (Map<String, Object> map : maps) {
            if (map != null && map.containsKey(name)) {
                return StringUtils.toStr(map.get(name));
            }
        }
        return null;
    }

    /**
     * A condition arrives inside an action's query, where '&' ends a parameter, so it may carry
     * percent escapes ("%26%26" for "&&"); they are decoded here. Null gives "".
     */
    public static String resolveExpr(String expr) {
        return expr == null ? "" : Uri.decode(expr);
    }

    /**
     * The view with that id name, looked for under the given view and its parents first, then in
     * the whole activity; null for none or for an empty name.
     */
    public static View findView(CvActivity activity, View near, String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        int id = activity.cvHelper.viewId(name);
        if (id == 0) {
            return null;
        }
        for (View v = near; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View found = v.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return activity.findViewById(id);
    }

    /**
     * "cmd://setview/?id=x&value=text&visible=0|1&action=cmd://..." on the view with id x (the
     * acting view without id): sets its value, shows or hides it (GONE), or gives it a new action
     * and the listeners.
     */
    public static void setView(CvActivity activity, View view, String action, CvHelper cvHelper,
            Map<String, Object> extraMap, ViewListeners listeners) {
        String id = CmdParams.getParam(action, "id");
        View target = id == null || id.length() == 0 ? view : findView(activity, view, id);
        if (target == null) {
            return;
        }
        String value = CmdParams.getParam(action, "value");
        if (value != null) {
            applyValue(activity, target, null, value, cvHelper, extraMap);
        }
        String visible = CmdParams.getParam(action, "visible");
        if (visible != null) {
            target.setVisibility("0".equals(visible) ? View.GONE : View.VISIBLE);
        }
        String newAction = CmdParams.getParam(action, "action");
        if (newAction != null) {
            setTagValue(target, "ACTION", newAction);
            setListeners(target, listeners);
        }
    }

    /**
     * "cmd://set...value/?name=N&value=V" stores V under N in destMap. The value form resolves V
     * once more, so a template stored by an *oval form ("${...}" kept as written) is evaluated
     * then; with keepValue (the *oval forms, which get the unresolved action) V is stored as
     * written and only the name is resolved.
     */
    public static void setValue(CvActivity activity, View view, String action, CvHelper cvHelper,
            Map<String, Object> extraMap, Map<String, Object> destMap, boolean keepValue) {
        String name = resolveText(activity, CmdParams.getParam(action, "name"), cvHelper, extraMap);
        if (name == null || name.length() == 0) {
            return;
        }
        String value = StringUtils.toStr(CmdParams.getParam(action, "value"));
        if (!keepValue) {
            value = resolveText(activity, value, cvHelper, extraMap);
        }
        destMap.put(name, value);
    }

    /**
     * "cmd://setshareprefvalue/?name=N&value=V" saves V under N in the app's shared preferences.
     */
    public static void setSharedPref(CvActivity activity, View view, String action, CvHelper cvHelper,
            Map<String, Object> extraMap) {
        String name = CmdParams.getParam(action, "name");
        if (name == null || name.length() == 0) {
            return;
        }
        UserApp.curApp().setSharePrefParamValue(name, StringUtils.toStr(CmdParams.getParam(action, "value")));
    }

    /**
     * Saves the text of every EditText with an id under root, by id name.
     */
    public static void collectViews(CvActivity activity, View root, Map<String, Object> savedViews) {
        if (root instanceof EditText && root.getId() != View.NO_ID) {
            savedViews.put(activity.getResources().getResourceEntryName(root.getId()),
                    ((EditText) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(activity, group.getChildAt(i), savedViews);
            }
        }
    }

    public static void restoreViews(CvActivity activity, View root, Map<String, Object> savedViews) {
        for (Map.Entry<String, Object> entry : savedViews.entrySet()) {
            View view = findView(activity, root, entry.getKey());
            if (view instanceof TextView) {
                ((TextView) view).setText(StringUtils.toStr(entry.getValue()));
            }
        }
    }

    /**
     * Puts value on the view; a null value is replaced by text resolved against the helper and
     * extraMap. A list fills a ListView through an ArrayAdapter over that same list (so a sort
     * in place needs only notifyDataSetChanged), each row showing the view's ROWTEXT resolved
     * against the row; a TextView shows the value as text.
     */
    public static void applyValue(final CvActivity activity, View view, String text, Object value,
            final CvHelper cvHelper, Map<String, Object> extraMap) {
        if (value == null) {
            value = resolveText(activity, text, cvHelper, extraMap);
        }
        if (view instanceof ListView && value instanceof List) {
            final String rowText = getTagValue(view.getTag(), "ROWTEXT");
            ((ListView) view).setAdapter(new ArrayAdapter<Map<String, Object>>(activity,
                    android.R.layout.simple_list_item_1, MapUtils.toList(value)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    if (rowText != null) {
                        row.setText(resolveText(activity, rowText, cvHelper, getItem(position)));
                    }
                    return row;
                }
            });
        } else if (view instanceof TextView && value != null) {
            ((TextView) view).setText(StringUtils.toStr(value));
        }
    }

    /**
     * The map of the CV's data under name that holds a result (RESULT_KEY with RESULT_LIST or
     * RESULT_MAP), or null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getResultMap(Map<String, Object> cvData, String name) {
        Object result = cvData.get(name);
        return result instanceof Map ? (Map<String, Object>) result : null;
    }
}
