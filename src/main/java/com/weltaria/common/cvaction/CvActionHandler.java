package com.weltaria.common.cvaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.AppRuntimeCancelException;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.MapComparator;
import com.weltaria.common.utils.MapUtils;
import com.weltaria.common.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the per-activity state shared by the command handlers: the click debounce, the watch queue,
 * the timer slots and the listeners handed to views. It keeps a reference to the activity, so one
 * instance serves exactly one CvActivity.
 */
public class CvActionHandler {

    private CvActivity activity;
    /**
     * The id and time of the most recent click, whether it was accepted or dropped. The click
     * listener compares each new click against these two values.
     */
    private int lastClickedId = 0;
    private long lastClickTime = 0;
    /**
     * Default debounce window in milliseconds for repeated clicks on the same view. setClickDelay
     * replaces it, and a per-view tag can override it for a single click.
     */
    private int clickDelay = 1000;
    /**
     * Built once in the constructor and bound to the main looper, so timer messages are always
     * handled on the UI thread, whichever thread posts them.
     */
    private final RefreshHandler refreshHandler;

    protected ExprWatcher  exprWatcher = new ExprWatcher();
    /**
     * Timer slots. A slot's position in this list equals its TimerEntry.index and the Message.what
     * its ticks carry, so entries are cleared in place rather than removed while other timers may
     * still be running.
     */
    protected ArrayList<TimerEntry> timerTasks = new ArrayList<TimerEntry>();
    /**
     * Listener set passed to CvViewUtil.setView, so that views built by commands get the same
     * debounced click handling and editor handling.
     */
    protected CvViewUtil.ViewListeners viewListeners;

    public CvActionHandler(CvActivity activity) {
        this.activity = activity;
        this.refreshHandler = new RefreshHandler(this);
        viewListeners = new CvViewUtil.ViewListeners();
        // Debounce: a second click on the same view inside the delay window is dropped. Clicks on
        // a different view are always accepted.
        viewListeners.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                long delayTime = clickDelay;
                // The per-view override is read only when the same view is clicked again and it
                // has a tag. A tag containing "[CLICKDELAYTIME=300]" makes the window 300 ms for
                // that click. A non-numeric value makes Long.parseLong throw.
                if(lastClickedId == v.getId() && v.getTag()!=null){
                    String params = v.getTag().toString();
                    int beginPos = params.indexOf("[CLICKDELAYTIME=");
                    if (beginPos >= 0) {
                        int endPos = params.indexOf("]", beginPos);
                        if (endPos > -1) {
                            String delayStr = params.substring(
                                    beginPos + "[CLICKDELAYTIME=".length(), endPos);
                            delayTime = Long.parseLong(delayStr);
                        }
                    }
                }
                // A dropped click still moves lastClickTime forward, so steady tapping keeps
                // extending the block. With a 1000 ms delay and clicks at 0, 600 and 1200 ms, both
                // later clicks are dropped, because each is measured against the one before it.
                if(lastClickedId == v.getId() &&  (curTime - lastClickTime) < delayTime){
                    lastClickedId = v.getId();
                    lastClickTime = curTime;
                    return;
                }
                lastClickedId = v.getId();
                lastClickTime = curTime;
                UserApp.LogD("Andrce", Long.toString(lastClickTime));
                onViewClicked(v);
            }
        };
        // The IME action key on a text field clicks another view. The target id comes from the
        // field's "edit_target_view" tag value, with placeholders resolved against the field's own
        // parameters.
        viewListeners.editorListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                String actionTargetId = CvViewUtil.getTagValue(v.getTag(),"edit_target_view");
                if (actionTargetId != null && actionTargetId.length() > 0) {

                    Map<String, Object> extraMap = CvViewUtil.viewParams(v);
                    actionTargetId = CvViewUtil.resolveText(activity, actionTargetId, activity.cvHelper,
                            extraMap);

                    View targetView = CvViewUtil.findView(activity, v, actionTargetId);
                    if (targetView != null) {
                        onViewClicked(targetView);
                    }
                }
                // Returning false lets the platform carry on with its default handling of the
                // editor action.
                return false;
            }
        };

    }

    /**
     * Every programmatic click (clickview, alert targets, timers, selections) funnels through
     * here, so overriding this changes all of them at once.
     */
    public void onViewClicked(View v) {
        this.activity.doViewClick(v);
    }

    /**
     * Runs a block of actions line by line, in order. After trim a newline can never be at index
     * 0, so the check only asks whether there is more than one line. Each line goes to runAction
     * on its own.
     */
    public void runActions(View view, String action) {
        if (action == null) {
            return;
        }
        try {
            action = action.trim();
            if (action.indexOf('\n') > 0) {
                String[] actionArray = action.split("\n");
                for (String a : actionArray) {
                    runAction(view, a);
                }
            } else {
                runAction(view, action);
            }
        } catch (AppRuntimeCancelException err) {
            if ("ABORT".equals(err.getMessage())) {
                return;
            }
            err.printStackTrace();
            UserApp.showMessage(activity, "URL执行出错", action + "\n\n" + err.getMessage());
        }
    }
    /**
     * Pipeline for one action: the watch command first, then placeholder resolution, then the
     * gates (checkLogin, cv_checkviews, cv_confirm, cv_tip, cv_execwhen), then dispatch by prefix.
     * Each gate can end the action early. The confirm and tip gates re-enter this method with
     * their own key removed.
     */
    protected void runAction(final View view, String action) {
        if (action == null) {
            return;
        }
        action = action.trim();
        // the *oval commands work on the action before placeholders are resolved
        String unresolvedAction = action;
        // Watch actions are handled before resolution, so the expressions they register keep their
        // placeholders. One action may both add an expr and remove an unexpr.
        if (action.startsWith("cmd://watch/")) {
            String execValue = CmdParams.getParam(action, "expr");
            if (execValue!=null && execValue.length() > 0) {
                this.exprWatcher.addExpr(execValue);
            }
            String unexecValue = CmdParams.getParam(action, "unexpr");
            if (unexecValue != null && unexecValue .length() > 0) {
                this.exprWatcher.removeExpr(unexecValue);
            }
            return;
        }
        Map<String, Object> extraMap = CvViewUtil.viewParams(view);
        action = CvViewUtil.resolveText(activity, action, this.activity.cvHelper, extraMap, true);
        // A null result from resolution cancels the action. So does a resolved text without "://",
        // which is not treated as a command at all.
        if (action == null) {
            return;
        }
        if (action.indexOf("://") < 0) {
            return;
        }
        if (action.startsWith("cmd://")) {
            String checkLogin = CmdParams.getParam(action, "checkLogin");
            if (checkLogin != null && checkLogin.length() > 0) {
                if (!NetUserApp.curApp().isLoggedIn()) {
                    CmdParams.showMessage(activity, null,checkLogin);
                    return;
                }
            }
        }
        // The required-field check runs for every scheme. A missing cv_checkviews parameter
        // reaches checkRequiredFields as null, which passes.
        String checkviews = CmdParams.getParam(action, "cv_checkviews");
        if (!checkRequiredFields(checkviews)) {
            return;
        }
        String confirmKey = CmdParams.getParam(action, "cv_confirm");
        if (confirmKey != null && confirmKey.length() > 0) {
            // The remainder is the action without cv_confirm. Running it again after OK repeats
            // resolution and the remaining gates, and it cannot ask for confirmation a second
            // time. The literal sequence "0x0D,0x0A" in the message becomes a line break.
            final String confirmAction = CmdParams.getRemainder(action, "cv_confirm");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(confirmKey.replaceAll("0x0D,0x0A", "\n"));
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                    runAction(view, confirmAction);
                }
            });
            // Cancel has no listener, so choosing it discards the action.
            builder.setNegativeButton("取消", null);
            builder.show();
            return;
        }
        String tipKey = CmdParams.getParam(action, "cv_tip");
        if (tipKey != null && tipKey.length() > 0) {
            // Same as cv_confirm but with only an OK button. The action without cv_tip runs after
            // the user acknowledges the message.
            final String tipAction = CmdParams.getRemainder(action, "cv_tip");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(tipKey.replaceAll("0x0D,0x0A", "\n"));
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                    runAction(view, tipAction);
                }
            });
            builder.show();
            return;
        }
        // A present cv_execwhen, even an empty one, is evaluated through ConditionChecker. A false
        // result stops the action silently.
        String cv_execwhen = CmdParams.getParam(action, "cv_execwhen");
        if (cv_execwhen != null) {
            boolean runCond = ConditionChecker.check(CvViewUtil.resolveExpr(cv_execwhen));
            if (!runCond) {
                return;
            }
        }
        // An alert without a non-empty msg shows nothing. The optional clickTargetView is clicked
        // once the user presses OK.
        if (action.startsWith("cmd://alert/")) {
            String msg = CmdParams.getParam(action, "msg");
            String title =  CmdParams.getParam(action, "title");
            String targetViewId = CmdParams.getParam(action, "clickTargetView");
            if(msg !=null && msg.length() >0){
                showAlert(title, msg.replaceAll("0x0D,0x0A", "\n"), view, targetViewId);
            }
            return;
        } else if (action.startsWith("cmd://dialing/")) {
            return;
        } else if (action.startsWith("cmd://clearhistory/")) {
            this.activity.cvHelperStack.clear();
            return;
        } else if (action.startsWith("cmd://return/")) {
            if (this.activity.cvHelperStack.size()==0) {
                activity.finishAct();
            } else {
                goBack();
            }
            return;
        } else if (action.startsWith("cmd://refresh/")) {
            this.activity.loadData(true);
            return;
        } else if (action.startsWith("cmd://reload/")) {
            String baseParams = CmdParams.getParam(action, "extraParams");
            if (baseParams == null) {
                baseParams = this.activity.cvHelper.extraParams;
            }
            String rest = CmdParams.getRemainder(action, "extraParams");

            StringBuilder newParams = new StringBuilder(baseParams);
            // The loop ends only when getParam finds no more addparam in rest. Each value read is
            // appended as "addparam=value". For a base of "a=1" and reads of x and then y, the
            // result is "a=1&addparam=x&addparam=y"; an empty base gives "addparam=x&addparam=y".
            while (true) {
                String param = CmdParams.getParam(rest, "addparam");
                if (param == null) {
                    break;
                }
                if (newParams.length() > 0) {
                    newParams.append("&");
                }
                newParams.append("addparam=").append(param);
                rest = CmdParams.getRemainder(rest, "addparam");
            }
            // An empty result leaves the helper's extraParams unchanged.
            if (newParams.length() > 0) {
                this.activity.cvHelper.extraParams = newParams.toString();
            }
            // refresh=1 reloads with loadData(true); any other value, or none, uses
            // loadData(false).
            boolean noHistory = "1".equals(CmdParams.getParam(rest, "refresh"));
            if (noHistory) {
                this.activity.loadData(true);
            } else {
                this.activity.loadData(false);
            }
            return;
        } else if (action.startsWith("cmd://refreshview/")) {
            this.activity.refreshView();
            return;
        }  else if (action.startsWith("cmd://setview/")) {
            CvViewUtil.setView(activity, view, action, activity.cvHelper, extraMap, viewListeners);
            return;
        } else if (action.startsWith("cmd://focusview/")) {
            String idvalue = CmdParams.getParam(action, "id");
            if (idvalue != null && idvalue.length() > 0) {
                View targetView = CvViewUtil.findView(activity, view, idvalue);
                if (targetView != null) {
                    targetView.requestFocus();
                }
            }
            return;
        } else if (action.startsWith("cmd://hidekeyboard/?id=")) {
            String idvalue = CmdParams.getParam(action, "id");
            if (idvalue != null && idvalue.length() > 0) {
                View targetView = CvViewUtil.findView(activity, view, idvalue);
                if (targetView != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
                }
            }
            return;
        } else if (action.startsWith("cmd://clickview/")) {
            String idvalue = CmdParams.getParam(action, "id");
            if (idvalue != null && idvalue.length() > 0) {
                View targetView = CvViewUtil.findView(activity, view, idvalue);
                if (targetView != null) {
                    onViewClicked(targetView);
                }
            }
            return;
        } else if (action.startsWith("cmd://setmapvalue/")) {
            CvViewUtil.setValue(activity, view, action, this.activity.cvHelper, extraMap,extraMap,false);
            return;
        } else if (action.startsWith("cmd://setmainvalue/")) {
            CvViewUtil.setValue(activity, view, action, this.activity.cvHelper, extraMap,this.activity.cvHelper.mainValues,false);
            return;
        } else if (action.startsWith("cmd://setparamvalue/")) {
            CvViewUtil.setValue(activity, view, action, this.activity.cvHelper, extraMap,this.activity.cvHelper.paramValues,false);
            return;
        } else if (action.startsWith("cmd://setgparamvalue/")) {
            CvViewUtil.setValue(activity, view, action, this.activity.cvHelper, extraMap, UserApp.curApp().getGParamMap(),false);
            return;
        } else if (action.startsWith("cmd://setshareprefvalue/")) {
            CvViewUtil.setSharedPref(activity, view, action, this.activity.cvHelper, extraMap);
            return;
        } else if (action.startsWith("cmd://setmapoval/")) {
            CvViewUtil.setValue(activity, view, unresolvedAction, this.activity.cvHelper, extraMap,extraMap,true);
            return;
        } else if (action.startsWith("cmd://setmainoval/")) {
            CvViewUtil.setValue(activity, view, unresolvedAction, this.activity.cvHelper, extraMap,this.activity.cvHelper.mainValues, true);
            return;
        } else if (action.startsWith("cmd://setparamoval/")) {
            CvViewUtil.setValue(activity, view, unresolvedAction, this.activity.cvHelper, extraMap,this.activity.cvHelper.paramValues, true);
            return;
        } else if (action.startsWith("cmd://setgparamoval/")) {
            CvViewUtil.setValue(activity, view, unresolvedAction, this.activity.cvHelper, extraMap,UserApp.curApp().getGParamMap(), true);
            return;
        } else if (action.startsWith("cmd://selectitem/")) {
            showSelectItem(view, action);
            return;
        } else if (action.startsWith("cmd://sort/")) {
            handleSort(view, action);
            return;
        }
        if (action.startsWith("cmd://cvpost/")) {
            handlePost(view, action);
        } else if (action.startsWith("cmd://cvadd/")) {
            handleCvAdd(view, action);
        } else if (action.startsWith("cmd://cvcellclick/")) {
            handleCellClick(view, action);
        } else if (action.startsWith("cmd://addthread/")) {
            startTimerTask(view, action);
        } else if (action.startsWith("cmd://stopthread/")) {
            stopTimerTask(view, action);
        } else {
            CmdParams.execCmd(this.activity,view,action);
        }
    }



    /**
     * A cell click is a cvadd request. cvId and itemId default to the current helper's values, and
     * ctAction is forced. The loaded values land in the current helper's mainValues under
     * "CellClick_Res".
     */
    private void handleCellClick(final View view, String action) {
        Map<String, String> params = MapUtils.parseMap(CmdParams.getQuery(action));
        if (!params.containsKey("cvId")) {
            params.put("cvId", Integer.toString(this.activity.cvHelper.cvId));
        }
        if (!params.containsKey("itemId")) {
            params.put("itemId", Integer.toString(this.activity.cvHelper.itemId));
        }
        params.put("ctAction", "CellClick");
        params.put("targetMapName", "CellClick_Res");
        handleCvAddWithParams(view, params);
    }
    /**
     * The target view is looked up when the dialog is built, not when OK is pressed. A null or
     * unknown id means OK only closes the dialog.
     */
    private void showAlert(String title,String msg ,final View currentView
            ,final String clickedViewId ){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        if(title !=null && title.length() >0){
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        final  View targetView = CvViewUtil.findView(this.activity, currentView, clickedViewId);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                if(targetView != null ){
                    onViewClicked(targetView);
                }
            }
        });
        builder.show();
    }
    /**
     * Sorts a list from the helper's data in place, then asks the matching ListView to redraw. The
     * order parameter must be exactly "asc" or "desc"; any other value, like a missing list or
     * field name, does nothing.
     */
    private void handleSort(View view, String action) {
        String listName = CmdParams.getParam(action, "list");
        String fieldName = CmdParams.getParam(action, "field");
        String sortOrder = CmdParams.getParam(action, "order");

        if(!"desc".equals(sortOrder) && !"asc".equals(sortOrder)){
            return;
        }

        if (listName == null || fieldName == null) {
            return;
        }
        Map<String, Object> cvData = this.activity.cvHelper.getData();
        Object target = cvData.get(listName);
        // The "DataBand_" prefixed key is tried only when the plain name is missing, so a plain
        // key always wins.
        if (target == null && cvData.containsKey("DataBand_" + listName)) {
            target = cvData.get("DataBand_" + listName);
        }
        List<Map<String, Object>> targetList = MapUtils.toList(target);
        if (targetList == null) {
            return;
        }
        MapComparator.sort(targetList, fieldName, false,
                "asc".equals(sortOrder));
        // The list view defaults to the list's own name, and its id is resolved through the
        // helper's viewId.
        String listViewName  = CmdParams.getParam(action, "listview");
        if(listViewName == null || listViewName.length() == 0){
            listViewName = listName;
        }
        int targetViewId = this.activity.cvHelper.viewId(listViewName);
        View listView = this.activity.findViewById(targetViewId);
        if (listView instanceof ListView) {
            ListAdapter adapter = ((ListView)listView).getAdapter();
            // Only an ArrayAdapter is notified of the change; other adapters are left as they are.
            if (adapter instanceof ArrayAdapter) {
                ((ArrayAdapter)adapter).notifyDataSetChanged();
            }
        }
    }
    /**
     * Undoes one handlePost step. The last helper on the stack becomes current again, the view is
     * redrawn from it, and then the view values it captured before leaving are put back.
     */
    public void goBack() {
        if (this.activity.cvHelperStack.size() ==0) {
            return ;
        }
        activity.cvHelper = this.activity.cvHelperStack.remove(this.activity.cvHelperStack.size()-1);
        this.activity.refreshView();
        // The restore runs after refreshView, so the captured values are applied on top of the
        // redrawn views. A helper that captured nothing stores null here and skips the restore.
        if (this.activity.cvHelper.savedViews != null) {
            CvViewUtil.restoreViews(activity, this.activity.getRootView(), this.activity.cvHelper.savedViews);
        }
    }
    /**
     * Opens a new screen within the same activity. The current helper is pushed on the history
     * stack with a snapshot of its views, and a fresh helper is configured from the query and
     * loaded. With useCurCvHelper=1 the current helper is reconfigured in place and no history
     * entry is made.
     */
    private void handlePost(View view, String action) {
        String query = CmdParams.getQuery(action);
        Map<String, String> params = MapUtils.parseMap(query);

        //分析后POST参数
        String postParams = params.get("postfields");
        Map<String, Object> fromPostFields = new HashMap<String, Object>();
        // Either flag seeds the new post fields with the current helper's fields. parseParams then
        // adds to or overrides them by key.
        if ("1".equals(params.get("useCurCvHelper")) || "1".equals(params.get("usePrevPostFields"))) {
            if (this.activity.cvHelper.postFields != null) {
                fromPostFields.putAll(this.activity.cvHelper.postFields);
            }
        }
        Map<String, Object> postFields = parseParams(fromPostFields, postParams);
        if (!"1".equals(params.get("useCurCvHelper"))) {
            Map<String, Object> savedViews = new HashMap<String, Object>();
            CvViewUtil.collectViews(this.activity, this.activity.getRootView(), savedViews);
            // An empty snapshot is stored as null, which makes goBack skip the restore step.
            if (savedViews.size()==0) {
                savedViews = null;
            }
            this.activity.cvHelper.savedViews = savedViews;
            this.activity.cvHelperStack.add(this.activity.cvHelper);
            this.activity.cvHelper = new CvHelper()  ;
        }
        CvHelper.apply(this.activity.cvHelper, this.activity, params);

        // New post fields always force a remote refresh; otherwise only forceRefresh=1 does.
        boolean needRefresh = "1".equals(params.get("forceRefresh"));
        if (postFields.size() > 0) {
            this.activity.cvHelper.postFields = postFields;
            needRefresh = true;
        }
        this.activity.loadData( needRefresh);
    }
    /**
     * The query of the cvadd action becomes the parameter map used by handleCvAddWithParams.
     */
    private void handleCvAdd(View view, String action) {
        String query = CmdParams.getQuery(action);
        Map<String, String> params = MapUtils.parseMap(query);
        handleCvAddWithParams(view, params);
    }
    /**
     * Loads a second CvHelper without leaving the current screen and copies its mainValues into
     * the current helper's mainValues under targetMapName. With no targetMapName the key is
     * "CV_ADD_MAP_" plus the cvId, e.g. "CV_ADD_MAP_12" for cvId 12. clickTargetView is clicked
     * once the values are in place.
     */
    private void handleCvAddWithParams(final View view, Map<String, String> params) {
        String postParams = params.get("postfields");
        Map<String, Object> fromPostFields = new HashMap<String, Object>();
        if ("1".equals(params.get("usePrevPostFields"))) {
            if (this.activity.cvHelper.postFields != null) {
                fromPostFields.putAll(this.activity.cvHelper.postFields);
            }
        }
        Map<String, Object> postFields = parseParams(fromPostFields, postParams);
        CvHelper cvHelper = new CvHelper();
        CvHelper.apply(cvHelper, this.activity, params);

        boolean needRefresh = "1".equals(params.get("forceRefresh"));
        if (postFields.size() > 0) {
            cvHelper.postFields = postFields;
            needRefresh = true;
        }

        String targetMapName = params.get("targetMapName");
        if (targetMapName == null || targetMapName.length() == 0) {
            targetMapName = "CV_ADD_MAP_"+Integer.toString(cvHelper.cvId);
        }
        final  String clickedViewId  = params.get("clickTargetView");

        // Loading is asynchronous when a refresh is forced or the helper has no data yet. It reads
        // remotely when needRefresh is set and from the cache otherwise, and the early return
        // leaves the rest to the listener.
        if(needRefresh || !cvHelper.hasData()){
            final String targetName = targetMapName;
            final CvHelper targetHelper = cvHelper;
            cvHelper.setCvtDataEvt(new CvDataListener() {
                @Override
                public void onError(String errorMsg) {
                    // CmdParams.handleError returning true means the error was dealt with there;
                    // otherwise a plain error dialog is shown.
                    if (CmdParams.handleError(CvActionHandler.this.activity, errorMsg)) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(CvActionHandler.this.activity);
                    builder.setTitle("错误");
                    builder.setMessage(errorMsg);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                        }
                    });
                    builder.show();

                }

                @Override
                public void onStart() {
                }

                @Override
                public void onLoaded(CvHelper cvHelper) {

                    // The current helper is read when loading finishes, so the values go into
                    // whichever helper is current at that moment.
                    CvActionHandler.this.activity.cvHelper.mainValues.put(targetName,
                            targetHelper.mainValues);
                    if (clickedViewId != null && clickedViewId.length() > 0 ) {
                        View targetView = CvViewUtil.findView(CvActionHandler.this.activity, view, clickedViewId);
                        if (targetView != null) {
                            onViewClicked(targetView);
                        }
                    }
                }

                @Override
                public void onFinish() {
                }

            });
            if (needRefresh) {
                cvHelper.fetchRemote(cvHelper.itemId);
            } else {
                cvHelper.fetchCached(cvHelper.itemId);
            }
            return;
        }
        // Synchronous path, taken when the helper already has data and no refresh is needed.
        this.activity.cvHelper.mainValues.put(targetMapName,
                cvHelper.mainValues);
        if (clickedViewId != null && clickedViewId.length() > 0) {
            View targetView = CvViewUtil.findView(this.activity, view, clickedViewId);
            if (targetView != null) {
                onViewClicked(targetView);
            }
        }
    }

    /**
     * Parses a comma separated list of key=value or key:value entries into destMap, creating the
     * map when it is null. '=' is looked for first, so in "a:b=c" the key is "a:b". Entries
     * without either delimiter are skipped, and a later duplicate key overwrites an earlier one.
     */
    public Map<String, Object> parseParams(Map<String, Object> destMap, String params) {
        if (destMap == null) {
            destMap = new HashMap<String, Object>();
        }
        if (params != null && params.length() > 0) {
            String paramSlice = params;
            String nextSlice;
            // An empty entry is skipped: for "a=1,,b=2" a and b are stored, and a trailing comma
            // adds nothing.
            while (paramSlice != null && (!"".equals(paramSlice))) {
                int nextDelimPos = paramSlice.indexOf(',');
                if (nextDelimPos >= 0) {
                    nextSlice = paramSlice.substring(nextDelimPos + 1);
                    paramSlice = paramSlice.substring(0, nextDelimPos);
                } else {
                    nextSlice = null;
                }
                int delimPos = paramSlice.indexOf('=');
                if (delimPos < 0) {
                    delimPos = paramSlice.indexOf(':');
                }
                if (delimPos >= 0) {
                    String key = paramSlice.substring(0, delimPos);
                    String value = paramSlice.substring(delimPos + 1);
                    // Each value is tried as an expression by wrapping it in ${...}. Given
                    // "name=USER_NAME", name gets whatever ${USER_NAME} resolves to.
                    String resolved = CvViewUtil.resolveText(activity,"${" + value + "}", activity.cvHelper, null);
                    // keep the raw value when the expression is left unresolved
                    if (!("${" + value + "}").equals(resolved)) {
                        value = resolved;
                    }
                    destMap.put(key, value);
                }
                paramSlice = nextSlice;
            }
        }
        return destMap;
    }

    /**
     * Checks comma separated "viewId=label" entries against the current text of each view, read
     * through ${VIEW[viewId]}. It stops at the first empty view, shows a toast and returns false.
     * A null or empty list passes.
     */
    public boolean checkRequiredFields(String params) {
        if (params != null && params.length() > 0) {
            String paramSlice = params;
            String nextSlice;
            while (paramSlice != null && (!"".equals(paramSlice))) {
                int nextDelimPos = paramSlice.indexOf(',');
                if (nextDelimPos >= 0) {
                    nextSlice = paramSlice.substring(nextDelimPos + 1);
                    paramSlice = paramSlice.substring(0, nextDelimPos);
                } else {
                    nextSlice = null;
                }
                int delimPos = paramSlice.indexOf('=');
                if (delimPos < 0) {
                    delimPos = paramSlice.indexOf(':');
                }
                if (delimPos >= 0) {
                    String key = paramSlice.substring(0, delimPos);
                    String value = paramSlice.substring(delimPos + 1);

                    String viewValue = CvViewUtil.resolveText(activity, "${VIEW[" + key + "]}", activity.cvHelper, null);

                    // A plain label gives the toast "请填写" + label + "的内容". Labels starting with
                    // "[" are checked only by the two prefixes below, so any other bracketed label
                    // is never enforced.
                    if (! value.startsWith("[") && (viewValue == null || viewValue.length() == 0)) {

                        UserApp.showToast(activity,"请填写" + value + "的内容");
                        return  false;
                    }
                    // "[NOTNULL]Name" strips the prefix and uses the same toast as a plain label.
                    // "[NOTNULL_MSG]" does not start with "[NOTNULL]", because the ninth character
                    // differs, so the two prefixes never overlap.
                    if(value.startsWith("[NOTNULL]") && (viewValue == null
                            || viewValue.length() == 0)){
                        UserApp.showToast(activity,"请填写" + value.substring("[NOTNULL]".length()) + "的内容");
                        return  false;
                    }
                    if(value.startsWith("[NOTNULL_MSG]") && (viewValue == null
                            || viewValue.length() == 0)){
                        // With [NOTNULL_MSG] the text after the prefix is shown as the whole
                        // toast.
                        UserApp.showToast(activity,value.substring("[NOTNULL_MSG]".length()));
                        return  false;
                    }
                }
                paramSlice = nextSlice;
            }
        }
        return true;
    }

    /**
     * Shows a pick-one dialog and writes the choice back to a view. Items come from an inline
     * "{...}" literal or from a named entry in the helper's data. The current selection is matched
     * through the view's "item_value" tag, and after a pick the tag, the optional result map entry
     * and the target view are updated.
     */
    protected void showSelectItem(final View view, String action) {
        String listValue = CmdParams.getParam(action, "itemlist");
        final String onclickstr = CmdParams.getParam(action, "target");
        String textField = CmdParams.getParam(action, "textfield");
        String valueField = CmdParams.getParam(action, "valuefield");
        final String iconField = CmdParams.getParam(action, "imagefield");
        String strNeedTrim = CmdParams.getParam(action, "needtrim");
        final String beginUpdateValue = CmdParams.getParam(action, "setvalue");
        final String resultKey = CmdParams.getParam(action, "result");
        boolean needTrim = false;
        if (strNeedTrim != null && strNeedTrim.equals("1")) {
            needTrim = true;
        }
        List<Map<String, Object>> list = null;
        if (listValue != null && listValue.length() > 0) {
            // Inline form. "{a=Apple,b=Banana}" yields items {VALUE:a, TEXT:Apple} and {VALUE:b,
            // TEXT:Banana}. "{Apple,Banana}" yields TEXT only, and valueField stays "TEXT", so
            // each value equals its label.
            if (listValue.startsWith("{") && listValue.endsWith("}")) {
                list = new ArrayList<Map<String, Object>>();
                String listSlice = listValue.substring(1, listValue.length() - 1);
                valueField = "TEXT";
                String nextListSlice;
                while (listSlice != null && (!"".equals(listSlice))) {
                    int nextDelimPos = listSlice.indexOf(',');
                    if (nextDelimPos >= 0) {
                        nextListSlice = listSlice.substring(nextDelimPos + 1);
                        listSlice = listSlice.substring(0, nextDelimPos);
                    } else {
                        nextListSlice = null;
                    }
                    String iconValue = "";
                    int delimPos = listSlice.indexOf('=');
                    if (delimPos < 0) {
                        delimPos = listSlice.indexOf(':');
                    }
                    String value = null;
                    if (delimPos >= 0) {
                        value = listSlice.substring(0, delimPos);
                        listSlice = listSlice.substring(delimPos + 1);
                        // With an imagefield, the text part may carry ":icon". "a=Apple:star"
                        // gives value a, text Apple and icon star. "a:Apple:star" gives the same
                        // result, because the first ':' is taken as the value delimiter.
                        if (iconField != null && !iconField.equals("")){
                            int iconPos = listSlice.indexOf(':');
                            if(iconPos >= 0) {
                                iconValue = listSlice.substring(iconPos + 1);
                                listSlice = listSlice.substring(0,iconPos);
                            }
                        }
                    }
                    Map<String, Object> listItem = new HashMap<String, Object>();
                    if (!needTrim || listSlice == null) {
                        listItem.put("TEXT", listSlice);
                    } else {
                        listItem.put("TEXT", listSlice.trim());
                    }
                    if (iconValue != null && !iconValue.equals("")){
                        listItem.put(iconField,iconValue);
                    }
                    // One entry with a delimiter switches valueField to "VALUE" for the whole
                    // list. Entries without one then have no VALUE, and the loop below falls back
                    // to their index as the value.
                    if (delimPos >= 0) {
                        if (!needTrim || value == null) {
                            listItem.put("VALUE", value);
                        } else {
                            listItem.put("VALUE", value.trim());
                        }
                        valueField = "VALUE";
                    }
                    // needtrim=1 drops entries whose value and text are both blank. Without it, an
                    // empty slot such as the middle one in "{a,,b}" becomes an item with empty
                    // text.
                    if (needTrim) {
                        if ((value == null || value.trim().equals(""))
                                && (listSlice == null || listSlice.trim().equals(""))) {
                            //目前只处理空字符串
                        }else {
                            list.add(listItem);
                        }
                    }else {
                        list.add(listItem);
                    }
                    listSlice = nextListSlice;
                }
                textField = "TEXT";
            } else {
                // Named lookup tries, in order, the plain name, "DROPDOWNSQL_" + name, "DataBand_"
                // + name, and finally a result map. That map's RESULT_LIST is used first, or else
                // the entry of RESULT_MAP under RESULT_KEY when that entry is a List.
                Map<String, Object> cvData = this.activity.cvHelper.getData();
                Object listObject = cvData.get(listValue);
                list = MapUtils.toList(listObject);
                if (list == null) {
                    listObject = cvData.get("DROPDOWNSQL_" + listValue);
                    list = MapUtils.toList(listObject);
                }
                if (list == null) {
                    listObject = cvData.get("DataBand_" + listValue);
                    list = MapUtils.toList(listObject);
                }
                if (list == null) {
                    Map<String, Object> resultObject = CvViewUtil.getResultMap(cvData, listValue);
                    if(resultObject != null){
                        String resultKeyValue = (String)resultObject.get("RESULT_KEY");
                        List<Map<String, Object>> resultListObject = (List<Map<String, Object>>)resultObject.get(
                                "RESULT_LIST");
                        Map<String, Object> resultMapObject = (Map<String, Object>)resultObject.get(
                                "RESULT_MAP");
                        if(resultListObject !=null){
                            list = MapUtils.toList(resultListObject);
                        } else if(resultMapObject != null){
                            Object keyedObject = resultMapObject.get(resultKeyValue);
                            if(keyedObject instanceof List){
                                list = MapUtils.toList(keyedObject);
                            }
                        }
                    }
                }
            }
        }
        // An empty or missing list never opens a dialog. It shows the emptyHint toast when one is
        // given.
        if (list == null || list.size() == 0) {
            String emptyHint = CmdParams.getParam(action, "emptyHint");
            if (emptyHint != null && emptyHint.length() > 0) {
                UserApp.showToast(this.activity, emptyHint);
            }
            return;
        }
        if (textField == null || textField.length() == 0) {
            textField = "TEXT";
        }
        // Without an explicit value field, the first item decides: "VALUE" if it has that key,
        // otherwise the text field.
        if (valueField == null || valueField.length() == 0) {
            if (list.get(0).containsKey("VALUE")) {
                valueField = "VALUE";
            } else {
                valueField = textField;
            }
        }
        // The view's "item_value" tag picks the preselected row. The first row whose value equals
        // it is chosen, and row 0 is used when nothing matches.
        String curValue = CvViewUtil.getTagValue(view.getTag(),"item_value");
        curValue = CvViewUtil.resolveText(this.activity, curValue, this.activity.cvHelper, null);
        if (curValue == null) {
            curValue = "";
        }
        final String[] values = new String[list.size()];
        final String[] labels  = new String[list.size()];
        int selIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> listItem = list.get(i);
            labels[i] = StringUtils.asString(listItem.get(textField));
            // Missing labels display as "index:null" and missing values become the index, so every
            // row can still be shown and selected.
            if (labels[i] == null) {
                labels[i] = Integer.toString(i) + ":null";
            }
            values[i] =  StringUtils.asString(listItem.get(valueField));
            if (values[i] == null) {
                values[i] = Integer.toString(i);
            }
            if (selIndex < 0 && curValue.equals(values[i])) {
                selIndex = i;
            }
        }
        if (selIndex < 0) {
            selIndex = 0;
        }

        final String clickTargetView = CmdParams.getParam(action, "clickTargetView");
        String title = CmdParams.getParam(action, "title");
        String cancelButton = CmdParams.getParam(action, "cancelButton");
        final List<Map<String, Object>> choices = list;
        // which is the row index, shared by values, labels and choices, so the three arrays must
        // stay in list order.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                String value = values[which];
                String text = labels[which];
                if(resultKey !=null && resultKey.length() >0){
                    // The whole chosen item map, not just its value, is stored in paramValues
                    // under the result key.
                    CvActionHandler.this.activity.cvHelper.paramValues.put(resultKey, choices.get(which));
                }
                CvViewUtil.setTagValue(view, "item_value", value);
                View targetView = null;
                if (onclickstr != null && onclickstr.length() > 0) {
                    // target is resolved as a resource id first, then with a "ct_field_" prefix.
                    // Without target, the clicked view itself is updated when it is a TextView;
                    // EditText and Button are TextView subclasses, so the TextView test alone
                    // covers them.
                    int targetViewId = CmdParams.resolveId("res://id/" + onclickstr);
                    if (targetViewId <=0) {
                        targetViewId = CmdParams.resolveId("res://id/ct_field_" + onclickstr);
                    }
                    if (targetViewId > 0) {
                        targetView = CvActionHandler.this.activity.findViewById(targetViewId);
                    }
                } else if (view instanceof TextView
                        || view instanceof EditText
                        || view instanceof Button) {
                    targetView = view;
                }

                if (targetView != null) {
                    // setvalue=1 writes the item's value into the target; otherwise its label is
                    // written.
                    if (beginUpdateValue != null && beginUpdateValue.equals("1")) {
                        CvViewUtil.applyValue(CvActionHandler.this.activity, targetView, null,
                                value, CvActionHandler.this.activity.cvHelper, null);
                    } else {
                        CvViewUtil.applyValue(CvActionHandler.this.activity, targetView, null,
                                text, CvActionHandler.this.activity.cvHelper, null);
                    }
                }
                if(clickTargetView !=null && clickTargetView.length() >0){
                    View targetActionView = CvViewUtil.findView(CvActionHandler.this.activity,
                            view, clickTargetView);
                    if(targetActionView !=null){
                        onViewClicked(targetActionView);
                    }
                }
            }

        };
        // Icon mode uses the custom adapter. It has no preselection and ignores hideRadioBox, and
        // its cancel button text is fixed rather than taken from cancelButton.
        if(iconField!=null && !iconField.equals("")){
           int customBackgroundResource = 0;
           String customBackground = CmdParams.getParam(action, "backGroundResource");
            if(customBackground !=null && !customBackground.equals("")){
                // backGroundResource accepts "0x" hex or a decimal number. If parsing throws, the
                // text is resolved as a resource reference instead. The adapter keeps its default
                // background when the result is not positive.
                try {
                    if (customBackground.startsWith("0x"))
                        customBackgroundResource = Integer.parseInt(customBackground.substring(2), 16);
                    else
                        customBackgroundResource = StringUtils.toInt(customBackground);
                } catch (Throwable t) {
                    customBackgroundResource = CmdParams.resolveId(customBackground);
                }
            }
            showListDialog(this.activity,title,textField,valueField,clickTargetView,iconField,list,
                    cancelButton!=null && cancelButton.length() > 0,clickListener,customBackgroundResource);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        if (title !=null && title.length() >0) {
            builder.setTitle(title);
        }
        String hideRadioBox = CmdParams.getParam(action, "hideRadioBox");
        // hideRadioBox=1 shows plain rows with no checked state; otherwise single-choice rows
        // start on selIndex.
        if("1".equals(hideRadioBox)){
            builder.setItems(labels, clickListener);
        }else {
            builder.setSingleChoiceItems(labels, selIndex, clickListener);
        }
        if (cancelButton != null && cancelButton.length() > 0) {
            builder.setNegativeButton(cancelButton, null);
        }
        builder.show();
    }

    /**
     * Each row's label comes from labelKey (the text field) and its value from valueKey (the value
     * field). context must be an Activity for the adapter cast.
     */
    public  void showListDialog(Context context,String title,String labelKey
            ,String valueKey,String targetViewText,String iconKey,
            List<Map<String, Object>> items,  boolean hasNegativeButton
            ,DialogInterface.OnClickListener clickListener,int selectBackground
    )
    {
        // Labels and values are cast to String, so these fields must hold strings. Each icon is
        // parsed as "0x" hex, then as an integer, and falls back to CmdParams.resolveId when
        // parsing throws.
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        for(Map<String, Object> item : items){
            ListItem listItem = new ListItem();
            listItem.label = (String)item.get(labelKey);
            listItem.value = (String)item.get(valueKey);
            String iconValue  = (String)item.get(iconKey);
            try {
                if (iconValue.startsWith("0x"))
                    listItem.iconResId = Integer.parseInt(iconValue.substring(2), 16);
                else
                    listItem.iconResId = StringUtils.toInt(iconValue);
            } catch (Throwable t) {
                listItem.iconResId = CmdParams.resolveId(iconValue);
            }
            list.add(listItem);
        }

        ItemAdapter adapter = new ItemAdapter((Activity)context,list,selectBackground);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only a null title falls back to "请选择"; an empty title is shown as given.
        if(title ==null){
            builder.setTitle("请选择");
        } else {
            builder.setTitle(title);
        }
        builder.setAdapter(adapter, clickListener);
        if(hasNegativeButton){
            // The cancel listener does nothing itself; pressing a dialog button closes the dialog.
            builder.setNegativeButton("取消" ,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    return;
                }
            }
            );
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles at most one watch entry per call and returns whether one was pending. A non-empty
     * entry is run as actions against the content root. An empty or null one is discarded and the
     * data is reloaded with loadData(false).
     */
    public boolean processWatchQueue(){
        if (this.exprWatcher.hasPending()) {
            String action = this.exprWatcher.peekExpr();
            if (action != null && action.length() > 0) {
                this.exprWatcher.popExpr();
                runActions(this.activity.findViewById(android.R.id.content), action);
                return  true;
            }
            this.exprWatcher.popExpr();
            this.activity.loadData(false);
            return true;
        }
        return  false;
    }

    /**
     * Starts a named repeating tick that clicks clickTargetView every delay ms. A name that is
     * already running is ignored. A slot freed by stopTimerTask is reused before the list grows,
     * so indices stay stable. delay goes through Integer.parseInt, so a missing or non-numeric
     * value throws.
     */
    protected void startTimerTask(View view, String action) {
        String actionName = CmdParams.getParam(action, "name");
        for (int i = 0; i < this.timerTasks.size(); i++) {
            TimerEntry te = this.timerTasks.get(i);
            if (te.name.equals(actionName)) {
                return;
            }
        }
        for (int i = 0; i < this.timerTasks.size(); i++) {
            TimerEntry te = this.timerTasks.get(i);
            // A free slot keeps its position i as its index, because RefreshHandler looks the
            // entry up by Message.what.
            if (te.name.equals("")) {
                te.name = actionName;
                String delay = CmdParams.getParam(action, "delay");
                te.delay = Integer.parseInt(delay);
                String targetViewId = CmdParams.getParam(action, "clickTargetView");
                te.clickTargetView = targetViewId;
                te.index = i;

                final TimerEntry entry = te;
                // The first run happens on the new thread. It sends the slot's message and reposts
                // itself on the main-looper handler, so later ticks run on the main thread every
                // delay ms until removeCallbacks, or until a run finds its entry stopped.
                te.runnable = new Runnable() {
                  @Override
                  public void run() {
                      if (entry.runnable != this) return; // stopped before this run
                      Message msg = new Message();
                      msg.what = entry.index;
                      CvActionHandler.this.refreshHandler.sendMessage(msg);
                      CvActionHandler.this.refreshHandler.postDelayed(this, entry.delay);
                  }
                };
                te.view = view;
                te.thread = new Thread(te.runnable);
                // startTick is recorded once per start and is given to each tick as
                // NAME_STARTTICK.
                te.startTick = System.currentTimeMillis();
                te.thread.start();
                return;
            }
        }
        // No free slot: append a new one. Its index is the list size before the add, i.e. its own
        // position.
        TimerEntry te = new TimerEntry();
        te.name = actionName;
        String delay = CmdParams.getParam(action, "delay");
        te.delay = Integer.parseInt(delay);
        String targetViewId = CmdParams.getParam(action, "clickTargetView");
        te.clickTargetView = targetViewId;
        te.index = this.timerTasks.size();
        this.timerTasks.add(te);
        final TimerEntry entry = te;
        te.runnable = new Runnable() {
            @Override
            public void run() {
                if (entry.runnable != this) return; // stopped before this run
                Message msg = new Message();
                msg.what = entry.index;
                CvActionHandler.this.refreshHandler.sendMessage(msg);
                CvActionHandler.this.refreshHandler.postDelayed(this, entry.delay);
            }
        };
        te.view = view;
        te.thread = new Thread(te.runnable);
        te.startTick = System.currentTimeMillis();
        te.thread.start();
    }

    /**
     * all=1 stops every timer and clears the slots. Otherwise only the timer with a matching name
     * is stopped, and an unknown name does nothing.
     */
    protected void stopTimerTask(View view, String action) {
        String all = CmdParams.getParam(action, "all");
        if(all!=null && all.equals("1")){
            stopAllTimers(true);
            return;
        }
        String targetName = CmdParams.getParam(action, "name");
        for (int i = 0; i < this.timerTasks.size(); i++) {
            TimerEntry te = this.timerTasks.get(i);
            if (te.name.equals(targetName)) {
                if (this.refreshHandler != null && te.runnable != null) {
                    this.refreshHandler.removeCallbacks(te.runnable);
                }
                // Blanking the name frees the slot for reuse and keeps resumeTimers from
                // restarting it. Nulling runnable makes any run that is already queued exit
                // through its identity check.
                te.name = "";
                te.runnable = null;
                te.thread = null;
                return;
            }
        }
    }

    /**
     * With destroyEntities false, names are kept, so the timers count as paused and resumeTimers
     * can restart them. With true, the names are blanked and all slots are removed. Slots with
     * empty names are left untouched either way.
     */
    public void stopAllTimers(boolean destroyEntities) {
        for (int i = 0; i < this.timerTasks.size(); i++) {
            TimerEntry te = this.timerTasks.get(i);
            if (!te.name.equals("")) {
                if (this.refreshHandler != null && te.runnable != null) {
                    this.refreshHandler.removeCallbacks(te.runnable);
                }
                if (destroyEntities) {
                    te.name = "";
                }
                te.runnable = null;
                te.thread = null;

            }
        }
        // Clearing the list makes any tick message still queued fall outside the bounds check in
        // RefreshHandler, where it is ignored.
        if (destroyEntities) {
            this.timerTasks.clear();
        }
    }

    /**
     * Restarts only the timers paused by stopAllTimers(false): a non-empty name with both runnable
     * and thread null. startTick is not reset, so the start tick given to ticks stays the original
     * one.
     */
    public void resumeTimers() {
        for (int i = 0; i < this.timerTasks.size(); i++) {
            TimerEntry te = this.timerTasks.get(i);
            if (!te.name.equals("") && te.runnable == null && te.thread == null) {
                final TimerEntry entry = te;
                te.runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (entry.runnable != this) return; // stopped before this run
                        Message msg = new Message();
                        msg.what = entry.index;
                        CvActionHandler.this.refreshHandler.sendMessage(msg);
                        CvActionHandler.this.refreshHandler.postDelayed(this, entry.delay);
                    }
                };
                te.thread = new Thread(te.runnable);
                te.thread.start();
            }
        }
    }

    public void setClickDelay(int delay) {
        this.clickDelay = delay;
    }

    /**
     * One timer slot. An empty name marks the slot as free; index is both its position in
     * timerTasks and the Message.what of its ticks.
     */
    public static class TimerEntry {
        public String name;
        public int delay;
        public String clickTargetView;
        public Thread thread;
        /**
         * Volatile because the first run reads it on the new thread and later runs read it on the
         * main thread. Each run compares it to itself to detect a stop.
         */
        public volatile Runnable runnable;
        /**
         * The view the timer was started from. Tick handling uses it for view lookup and for its
         * parameter map.
         */
        public View view;
        public long startTick;
        public int index;

    }

    /**
     * Row adapter for the icon variant of the selection dialog. Each row is an icon on the left
     * with its label to the right.
     */
    public static class ItemAdapter extends ArrayAdapter<ListItem> {
        private List<ListItem> items;
        private Activity activity;
        // default row background drawable resource
        private int backgroundResId = R.drawable.list_item_bg;
        /**
         * Only a positive background id replaces the default row drawable.
         */
        public ItemAdapter(Activity activity, List<ListItem> list, int background) {
            super(activity,0,list);
            this.activity = activity;
            this.items = list;
            if(background > 0){
                this.backgroundResId = background;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem  item = this.items.get(position);
            RelativeLayout relativeLayout = new RelativeLayout(this.activity);
            relativeLayout.setBackgroundResource(backgroundResId);

            ImageView imageView = new ImageView(this.activity);
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            imageLayoutParams.leftMargin = CommonUtil.dip2px(this.activity,10);
            imageLayoutParams.topMargin = CommonUtil.dip2px(this.activity,30);
            imageLayoutParams.bottomMargin = CommonUtil.dip2px(this.activity,30);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setBackgroundResource(item.iconResId);
            // The icon's resource id doubles as the ImageView's view id, so the label's RIGHT_OF
            // rule can place the label next to it.
            imageView.setId(item.iconResId);
            relativeLayout.addView(imageView,imageLayoutParams);

            TextView labelView = new TextView(this.activity);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(RelativeLayout.RIGHT_OF,imageView.getId());
            labelParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            labelParams.leftMargin = CommonUtil.dip2px(this.activity,10);
            labelView.setLayoutParams(labelParams);
            labelView.setTextColor(Color.BLACK);
            // The single-argument setTextSize takes scaled pixels, so the label is 18sp.
            labelView.setTextSize(18);
            labelView.setText(item.label);
            relativeLayout.addView(labelView,labelParams);

            return relativeLayout;
        }
    }
    /**
     * One row of the icon list dialog: the text shown, the icon drawable id and the item's value.
     */
    public static class ListItem{
        public String label;
        public int iconResId;
        public String value;
    }

    public static class MapValueComparator implements Comparator<Object> {
        private String key;
        private boolean descending;

        public MapValueComparator(String key, boolean descending) {
            this.key = key;
            this.descending = descending;
        }

        @Override
        public int compare(Object o1, Object o2) {
            String val1;
            String val2;
            try {
                // A missing value counts as "". A non-String value makes the cast throw, and the
                // pair is then treated as equal.
                if (((Map<String, Object>)o1).get(key) == null) {
                    val1 = "";
                } else {
                    val1 = (String)((Map<String, Object>)o1).get(key);
                }
                if (((Map<String, Object>)o2).get(key) == null) {
                    val2 = "";
                } else {
                    val2 = (String)((Map<String, Object>)o2).get(key);
                }
            } catch (Exception t) {
                return 0;
            }
            try {
                // Numeric comparison puts "9" before "10", which a plain string comparison would
                // reverse.
                double doubleVal1 = StringUtils.toDouble(val1);
                double doubleVal2 = StringUtils.toDouble(val2);
                int result;
                if (doubleVal1 > doubleVal2) {
                    result = 1;
                } else {
                    result = doubleVal1 < doubleVal2 ? -1 : 0;
                }
                if (descending) {
                    result = -result;
                }
                return result;
            } catch (Exception t) {
                int result = val1.compareTo(val2);
                if (descending) {
                    result = -result;
                }
                return result;
            }
        }
    }

    /**
     * Turns timer messages into view clicks on the UI thread. The owner is held weakly, so once it
     * is gone, queued messages are dropped.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<CvActionHandler> owner;

        public RefreshHandler(CvActionHandler handler) {
            super(Looper.getMainLooper());
            owner = new WeakReference<CvActionHandler>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (owner.get() == null) {
                return;
            }
            CvActionHandler cvActionHandler = owner.get();
            // Message.what is a slot index. Anything outside the current list, such as a message
            // left over after the slots were cleared, is ignored.
            if (msg.what < 0 || msg.what>= cvActionHandler.timerTasks.size()) {
                return;
            }
            TimerEntry te = cvActionHandler.timerTasks.get(msg.what);
            View targetView = CvViewUtil.findView(cvActionHandler.activity, te.view, te.clickTargetView);
            if (targetView != null) {
                // NAME_STARTTICK and NAME_CURTICK are put into the map viewParams returns for the
                // timer's view just before the click. A timer named "poll" gets poll_STARTTICK and
                // poll_CURTICK.
                Map<String, Object> extraParams = CvViewUtil.viewParams(te.view);
                extraParams.put(te.name + "_STARTTICK", Long.toString(te.startTick));
                long curTick = System.currentTimeMillis();
                extraParams.put(te.name + "_CURTICK", Long.toString(curTick));
                cvActionHandler.onViewClicked(targetView);
            }
        }
    }





}
