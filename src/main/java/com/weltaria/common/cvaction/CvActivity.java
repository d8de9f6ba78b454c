package com.weltaria.common.cvaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.weltaria.common.BaseAct;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CV screen, opened by an intent with the extras cvId (int), itemId (int), extraParams
 * (String) and layout (a layout name; R.layout.cv_activity without it). Its views carry their
 * actions and bindings in their tag (see CvViewUtil); the actions run through actionHandler.
 */
public class CvActivity extends BaseAct {

    public CvHelper cvHelper = new CvHelper();
    /** The history: cvpost pushes the current helper, return pops it. */
    public ArrayList<CvHelper> cvHelperStack = new ArrayList<CvHelper>();
    protected CvActionHandler actionHandler;

    private final CvDataListener dataListener = new CvDataListener() {
        @Override
        public void onStart() {
        }

        /**
         * Shows the values, then runs the queued watch expressions. A load that is no longer the
         * current helper's (the screen moved on) is not shown.
         */
        @Override
        public void onLoaded(CvHelper helper) {
            if (helper != cvHelper) {
                return;
            }
            refreshView();
            while (actionHandler.processWatchQueue()) {
            }
        }

        @Override
        public void onError(String errorMsg) {
            if (!CmdParams.handleError(CvActivity.this, errorMsg)) {
                UserApp.showMessage(CvActivity.this, "错误", errorMsg);
            }
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int layoutId = CmdParams.resolveId("res://layout/" + intent.getStringExtra("layout"));
        setContentView(layoutId != 0 ? layoutId : R.layout.cv_activity);
        Map<String, String> params = new HashMap<String, String>();
        params.put("cvId", Integer.toString(intent.getIntExtra("cvId", 0)));
        params.put("itemId", Integer.toString(intent.getIntExtra("itemId", 0)));
        params.put("extraParams", intent.getStringExtra("extraParams"));
        CvHelper.apply(cvHelper, this, params);
        actionHandler = new CvActionHandler(this);
        CvViewUtil.setListeners(getRootView(), actionHandler.viewListeners);
    }

    @Override
    public void onStartRun() {
        super.onStartRun();
        loadData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionHandler.resumeTimers();
    }

    @Override
    protected void onPause() {
        actionHandler.stopAllTimers(false);
        super.onPause();
    }

    /**
     * From the server when forced or when the helper holds no data yet, else through the app's
     * url cache.
     */
    public void loadData(boolean force) {
        cvHelper.setCvtDataEvt(dataListener);
        if (force || !cvHelper.hasData()) {
            cvHelper.fetchRemote(cvHelper.itemId);
        } else {
            cvHelper.fetchCached(cvHelper.itemId);
        }
    }

    /**
     * Binds the current helper's values to the views: a tag's LIST names a list of the data (no
     * rows when the data has no list of that name), its VALUE a text to resolve.
     */
    public void refreshView() {
        bindView(getRootView());
    }

    private void bindView(View view) {
        String list = CvViewUtil.getTagValue(view.getTag(), "LIST");
        String value = CvViewUtil.getTagValue(view.getTag(), "VALUE");
        if (list != null) {
            Object rows = cvHelper.getData().get(list);
            CvViewUtil.applyValue(this, view, null, rows instanceof List ? rows : new ArrayList<Object>(), cvHelper, null);
        } else if (value != null) {
            CvViewUtil.applyValue(this, view, value, null, cvHelper, CvViewUtil.viewParams(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindView(group.getChildAt(i));
            }
        }
    }

    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Runs the actions of the view's ACTION tag.
     */
    public void doViewClick(View v) {
        actionHandler.runActions(v, CvViewUtil.getTagValue(v.getTag(), "ACTION"));
    }
}
