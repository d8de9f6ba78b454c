package com.weltaria.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity twin of BaseActFragment: restores shared app info when recreated, saves it on every
 * stop, and runs onStartRun once per instance on the first resume.
 */
public class BaseAct extends Activity {

	protected BaseActivityHelper activityHelper = null;

	protected boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			UserApp.curApp().restoreAppInfo();
		}
		super.onCreate(savedInstanceState);
		setupHelper();
	}

	protected void setupHelper() {
		onPreInit();
		activityHelper = new BaseActivityHelper();
		activityHelper.init(this);
	}

	protected void onPreInit() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		UserApp.curApp().onResume(this);
		BaseActivityHelper.onResume(this);
		if (!started) {
			onStartRun();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivityHelper.onPause(this);
	}

	@Override
	protected void onStop() {
		UserApp.curApp().saveAppInfo();
		super.onStop();
	}

	public void onStartRun() {
		started = true;
	}

	public void finishAct() {
		finish();
	}
}
