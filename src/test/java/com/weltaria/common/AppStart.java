package com.weltaria.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltaria.common.cvaction.CvActivity;
import com.weltaria.stubs.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the host runs it: `mvn -q test -Dtest=AppStart`. Robolectric creates the
 * Application of the manifest, the launcher intent starts the launcher activity, and then a CV
 * screen opens by its intent (cvId 100) against the stand-in server of stubs/. Prints what each
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppServer.startDefault();
		android.app.Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		show(main);
		Menu menu = shadowOf(main).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			System.out.println("  menu: " + menu.getItem(i).getTitle());
		}
		Intent cv = new Intent(app, CvActivity.class).putExtra("cvId", 100);
		CvActivity cvAct = Robolectric.buildActivity(CvActivity.class, cv).setup().get();
		// the CV's data comes from the server on a worker thread; its views are bound on the main thread
		for (int i = 0; i < 100 && !cvAct.cvHelper.hasData(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		show(cvAct);
	}

	private static void show(Activity act) {
		System.out.println("Screen " + act.getClass().getSimpleName() + ": " + act.getTitle());
		print(act.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), "    ");
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
