package com.weltaria.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * How an app uses CompatMainAct: an AppCompat theme before onCreateMain, each *Main method
 * called from its matching override, and the rating prompt switched on in a field initializer.
 */
public class ExampleMainAct extends CompatMainAct {
	{
		reputationEnabled = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		onCreateMain(savedInstanceState);
	}

	@Override
	protected void onStart() {
		onStartMain();
	}

	@Override
	protected void onResume() {
		onResumeMain();
	}

	@Override
	protected void onPause() {
		onPauseMain();
	}

	@Override
	protected void onStop() {
		onStopMain();
	}

	@Override
	protected void onDestroy() {
		onDestroyMain();
	}

	@Override
	public void finish() {
		finishMain();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return inflateMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleActivityResult(requestCode, resultCode, data);
	}
}
