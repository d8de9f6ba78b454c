/*
 * AppCompatActivity main screen whose lifecycle runs through the *Main methods, which a subclass
 * calls from its own callbacks and which each forward to the superclass. Creation starts the app,
 * registers this as the main activity, checks for updates and may show the reputation dialog. The
 * dialog's schedule is stored in shared preferences and cached in fields that stay -1 until first
 * read. handleActivityResult and clickReputation complete the flow after the dialog is shown.
 */
package com.weltaria.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import com.weltaria.common.utils.StringUtils;

import java.util.Date;

/**
 * AppCompatActivity version of MainAct.
 *
 * @see MainAct
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CompatMainAct extends AppCompatActivity {

	protected static final int REQ_TIMES_LIMIT = 3;
	protected static final int COMMENT_TIMES_LIMIT = 3;
	protected boolean reputationEnabled = false;
	/**
	 * -1 means the value has not yet been loaded from preferences; the same holds for the two
	 * fields below.
	 */
	private int reputationReqTimes = -1;
	private int reputationTimes = -1;
	private long reputationTime = -1;
	private Dialog reputationDialog = null;

	public void onCreateMain(Bundle savedInstanceState) {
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

	public void onStartMain() {
		super.onStart();
	}

	public void onResumeMain() {
		super.onResume();
	}

	public void onPauseMain() {
		super.onPause();
	}

	public void onStopMain() {
		super.onStop();
	}

	public void onDestroyMain() {
		super.onDestroy();
	}

	public void finishMain() {
		super.finish();
		UserApp.curApp().doAppExit();
	}

	/**
	 * Call from onCreateOptionsMenu in your Activity
	 *
	 * @param menu
	 * @return
	 */
	public boolean inflateMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows the dialog only when all of these hold: the feature is enabled, this is at least the
	 * third start since the last showing, fewer than three comments are recorded, and more than 24
	 * hours have passed since the last showing. Example: stored req times 2 and time 0 make this
	 * call's count 3 and the limit 86,400,000 ms after the epoch, long past. The dialog shows and
	 * the counter returns to 0.
	 */
	private void showReputationIfNeeded() {
		if (!reputationEnabled)
			return;
		if (reputationReqTimes < 0) {
			// A stored value that is not a decimal number makes parseInt throw
			// NumberFormatException.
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
		// The comment count rises by one at each showing while "done_comment" is "1". Once it
		// reaches three, the check above blocks every later showing.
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

	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(reputationEnabled) {
			// Any result with this request code sets the flag, whatever resultCode says.
			if(AppConstants.REQUEST_COMMENT == requestCode) {
				UserApp.curApp().setSharePrefParamValue("done_comment", "1");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Assumes the dialog exists, which holds once showReputationIfNeeded has built it.
	 */
	public void clickReputation(View v) {
		if(v.getId() == R.id.btn_reputation_yes) {
			reputationDialog.dismiss();
			BaseActivityHelper.showCommentForResult(this);
		} else {
			reputationDialog.dismiss();
		}
	}
	
}
