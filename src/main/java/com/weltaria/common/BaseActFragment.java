/*
 * Base FragmentActivity that restores shared app info when recreated from saved state and saves it
 * on stop. It reports resume and pause to BaseActivityHelper and calls onStartRun on the first
 * resume. Camera and album permission checks share one callback, answered either at once or later
 * from onRequestPermissionsResult.
 */
package com.weltaria.common;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.weltaria.common.permission.ActivityCallback;
import com.weltaria.common.permission.PermissionCallback;
import com.weltaria.common.permission.PermissionHelper;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BaseActFragment extends FragmentActivity {

	protected BaseActivityHelper activityHelper = null;

	protected boolean started = false;
	private PermissionCallback permissionCallback;
	private ActivityCallback resultListener;
	private int lastResult;
	private int lastCode;
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Runs before super.onCreate, so the app info is back in place before the superclass
			// does its own restore work.
			UserApp.curApp().restoreAppInfo();
		}
		super.onCreate(savedInstanceState);
		setupHelper();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		UserApp.curApp().restoreAppInfo();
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
		// onStartRun sets started, so it runs on the first resume only. An override that does not
		// call super.onStartRun will run again on every resume.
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

	public void checkCameraPermission(PermissionCallback callback) {
		// Only one callback is kept, so a second check made before the first answer arrives
		// replaces it.
		this.permissionCallback = callback;
		boolean gotPermission = PermissionHelper.hasCameraPermission(this, 9911);
		// Below Android M no request is made and the callback gets the current check at once. The
		// code 9911 is how onRequestPermissionsResult recognises the answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !gotPermission) {
			PermissionHelper.requestCameraPermission(this, 9911);
		} else if (callback != null) {
			callback.onResult(gotPermission);
		}
	}
	
	public void checkAlbumPermission(PermissionCallback callback) {
		this.permissionCallback = callback;
		boolean gotPermission = PermissionHelper.hasAlbumPermission(this, 9912);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !gotPermission) {
			PermissionHelper.requestAlbumPermission(this, 9912);
		} else if (callback != null) {
			callback.onResult(gotPermission);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if ((requestCode == 9911 || requestCode == 9912) && permissionCallback != null) {
			// An empty grantResults, as happens when the request is cancelled, reports false.
			permissionCallback.onResult(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}
	
}
