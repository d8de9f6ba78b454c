/*
 * Main activity built on BaseActFragment, so it inherits app info restore and save, the activity
 * helper and permission callbacks. Creation starts the app, makes this the main activity, checks
 * for updates and may show the reputation dialog, and finishing exits the app. The menu routes to
 * BaseActivityHelper actions. The dialog's schedule sits in shared preferences behind fields
 * cached at -1 until read. onActivityResult and clickReputation finish the flow after the dialog
 * is shown.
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

public class MainActFragment extends BaseActFragment {

	protected static final int REQ_TIMES_LIMIT = 3;
	protected static final int COMMENT_TIMES_LIMIT = 3;
	protected boolean reputationEnabled = false;
	private int reputationReqTimes = -1;
	private int reputationTimes = -1;
	private long reputationTime = -1;
	private Dialog reputationDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate restores app info when recreated and sets up activityHelper, both before
		// startApp runs.
		super.onCreate(savedInstanceState);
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
		// Runs after every finish, including the close menu item, so finishing this activity ends
		// the app as well.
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
		// Item ids not handled above go to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * On a first run with empty preferences, req times goes from 0 to 1, is stored, and the method
	 * returns. Only the third start passes that check, and then the comment count and the 24-hour
	 * gap must also pass before the dialog shows.
	 */
	private void showReputationIfNeeded() {
		if (!reputationEnabled)
			return;
		if (reputationReqTimes < 0) {
			// Parsing throws NumberFormatException if the stored text is not a decimal number.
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
		// Adds one day in milliseconds, 86,400,000, to the last showing time. The test below needs
		// the current time to be strictly later.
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
		// The comment count rises only at a showing where "done_comment" is "1". At
		// COMMENT_TIMES_LIMIT the earlier check blocks every later showing.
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
		if(reputationEnabled) {
			// The flag is set for any result with this request code, whatever resultCode is.
			if(AppConstants.REQUEST_COMMENT == requestCode) {
				UserApp.curApp().setSharePrefParamValue("done_comment", "1");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void clickReputation(View v) {
		// Assumes reputationDialog has been built, which happens the first time the dialog is
		// shown.
		if(v.getId() == R.id.btn_reputation_yes) {
			reputationDialog.dismiss();
			BaseActivityHelper.showCommentForResult(this);
		} else {
			reputationDialog.dismiss();
		}
	}
	
}
