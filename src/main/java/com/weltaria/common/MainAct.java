/*
 * Main activity built on BaseAct. Creation starts the app, makes this the main activity, checks
 * for updates and may show the reputation dialog, and finishing also exits the app. Menu items map
 * to BaseActivityHelper actions. The dialog's schedule is kept in shared preferences and cached in
 * fields that hold -1 until first read. onActivityResult and clickReputation finish the flow once
 * the dialog has been shown.
 */
package com.weltaria.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.weltaria.common.utils.StringUtils;

import java.util.Date;

public class MainAct extends BaseAct {

	protected static final int REQ_TIMES_LIMIT = 3;
	protected static final int COMMENT_TIMES_LIMIT = 3;
	protected boolean reputationEnabled = false;
	private int reputationReqTimes = -1;
	private int reputationTimes = -1;
	private long reputationTime = -1;
	private Dialog reputationDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startApp here always returns true, so the early return matters only to a subclass whose
		// override returns false.
		if (!startApp()) {
			return;
		}
	}

	protected boolean startApp() {
		UserApp app = UserApp.curApp();
		app.onAppStart();
		app.setMainAct(this);
		BaseActivityHelper.checkUpdate(this);
		showReputationIfNeeded();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		UserApp.curApp().doAppExit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.menu_close) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_update) {
			BaseActivityHelper.showUpdateDialog(this);
			return true;
		} else if (item.getItemId() == R.id.menu_share) {
			BaseActivityHelper.shareApp(this);
			return true;
		} else if (item.getItemId() == R.id.menu_feedback) {
			BaseActivityHelper.showFeedback(this);
			return true;
		} else if (item.getItemId() == R.id.menu_preferences) {
			BaseActivityHelper.showPreferences(this);
			return true;
		} 
		// Any item id not matched above falls through to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Requires the feature to be on, a third start since the last showing, fewer than three
	 * recorded comments, and a gap of more than a day. Example: with reputation_time 1,000,000 the
	 * limit is 87,400,000. A start at exactly 87,400,000 is refused because the test is <=, while
	 * one a millisecond later passes.
	 */
	private void showReputationIfNeeded() {
		if (!reputationEnabled)
			return;
		if (reputationReqTimes < 0) {
			reputationReqTimes = Integer.parseInt(UserApp.curApp()
					.getSharePrefParamValue(
							"reputation_req_times", "0"));
		}
		++reputationReqTimes;
		UserApp.curApp().setSharePrefParamValue(
				"reputation_req_times",
				StringUtils.toStr(reputationReqTimes));
		if (reputationReqTimes < REQ_TIMES_LIMIT) {
			return;
		}
		if (reputationTimes < 0) {
			reputationTimes = Integer.parseInt(UserApp.curApp()
					.getSharePrefParamValue(
							"reputation_times", "0"));
		}
		if (reputationTimes >= COMMENT_TIMES_LIMIT) {
			return;
		}
		if (reputationTime < 0) {
			reputationTime = Long.parseLong(UserApp.curApp()
					.getSharePrefParamValue(
							"reputation_time", "0"));
		}
		long curTime = new Date().getTime();
		// 24 * 60 * 60 * 1000 is 86,400,000, which fits in int before the addition widens it to
		// long.
		long limit = reputationTime + 24 * 60 * 60 * 1000;
		if (curTime <= limit)
			return;
		if(reputationDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View reputationView = View.inflate(this, R.layout.dialog_reputation, null);
			
			builder.setIcon(android.R.drawable.ic_dialog_info)
					.setView(reputationView)
					.setCancelable(false);
			reputationDialog = builder.create();
		}
		reputationDialog.show();
		//频率控制计数
		reputationTime = curTime;
		UserApp.curApp().setSharePrefParamValue(
						"reputation_time",
						StringUtils.toStr(reputationTime));
		// The count of comments rises only at a showing where "done_comment" is already "1".
		// Reaching COMMENT_TIMES_LIMIT stops all later showings.
		String done = UserApp.curApp().getSharePrefParamValue("done_comment", "0");
		if("1".equals(done)) {
			++reputationTimes;
			UserApp.curApp().setSharePrefParamValue(
					"reputation_times",
					StringUtils.toStr(reputationTimes));
		}
		//累计请求次数控制
		reputationReqTimes = 0;
		UserApp.curApp().setSharePrefParamValue(
				"reputation_req_times",
				StringUtils.toStr(reputationReqTimes));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result with REQUEST_COMMENT sets the flag, regardless of resultCode.
		if(reputationEnabled) {
			if(AppConstants.REQUEST_COMMENT == requestCode) {
				UserApp.curApp().setSharePrefParamValue("done_comment", "1");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void clickReputation(View v) {
		// reputationDialog must already exist, which is true once showReputationIfNeeded has shown
		// it.
		if(v.getId() == R.id.btn_reputation_yes) {
			reputationDialog.dismiss();
			BaseActivityHelper.showCommentForResult(this);
		} else {
			reputationDialog.dismiss();
		}
	}
	
}
