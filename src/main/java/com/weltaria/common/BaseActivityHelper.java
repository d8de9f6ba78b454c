/*
 * Passes activity lifecycle and event calls to the analytics manager, and builds the intents
 * behind the shared screen actions: the market page, the share chooser, a mail draft and the app's
 * system settings page. init hands the activity to the template helper. checkUpdate only stores
 * the current version name under LAST_USE_VERSION. The static methods keep no state of their own;
 * each one reads what it needs from the activity or UserApp.curApp() when it is called.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.weltaria.common.managers.DBTClient;
import com.weltaria.common.managers.UmengAnalyticManager;

import java.util.HashMap;

/**
 * Per-activity helper and the app's shared screen actions: update, share, feedback, settings,
 * rating, and the analytics events.
 */
public class BaseActivityHelper {

	public void init(Activity act) {
		UserAppHelperTemplate.getInstance().onActivityAttach(act);
	}

	/**
	 * Looked up on every call rather than cached, so each event goes to whichever manager
	 * DBTClient holds at that moment.
	 */
	private static UmengAnalyticManager analytics() {
		return DBTClient.getManager(UmengAnalyticManager.class);
	}

	public static void onResume(Activity act) {
		analytics().onResume(act);
	}

	public static void onPause(Activity act) {
		analytics().onPause(act);
	}

	public static void onEvent(Context context, String eventId, String label) {
		analytics().onEvent(context, eventId, label);
	}

	/**
	 * Uses UserApp.curApp() instead of a passed context, so it needs UserApp.onCreate to have set
	 * the instance already.
	 */
	public static void onNewEvent(String key, HashMap<String, Object> map) {
		analytics().onEvent(UserApp.curApp(), key, map);
	}

	public static void onKillProcess(Context context) {
		analytics().onKillProcess(context);
	}

	/**
	 * Records the running version as the last one used.
	 */
	public static void checkUpdate(Activity act) {
		UserApp.curApp().setSharePrefParamValue(AppConstants.LAST_USE_VERSION,
				UserApp.curApp().getVersionName(act));
	}

	/**
	 * A market: uri for this app's own package; startActivity throws ActivityNotFoundException
	 * where no installed app handles that scheme.
	 */
	private static Intent marketIntent(Context ctx) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
	}

	public static void showUpdateDialog(final Activity act) {
		new AlertDialog.Builder(act)
				.setTitle(act.getString(R.string.menu_update))
				.setMessage(act.getString(R.string.app_name) + " " + UserApp.curApp().getVersionName(act))
				.setPositiveButton(R.string.menu_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.startActivity(marketIntent(act));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void shareApp(Activity act) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.app_name)
				+ " market://details?id=" + act.getPackageName());
		act.startActivity(Intent.createChooser(intent, act.getString(R.string.menu_share)));
	}

	public static void showFeedback(Activity act) {
		// A mailto: uri with no address restricts the chooser to mail apps; the body carries the
		// device summary from getPhoneInfo.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name) + " "
				+ UserApp.curApp().getVersionName(act));
		intent.putExtra(Intent.EXTRA_TEXT, UserApp.curApp().getPhoneInfo());
		act.startActivity(intent);
	}

	public static void showPreferences(Activity act) {
		act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + act.getPackageName())));
	}

	public static void showCommentForResult(Activity act) {
		// The outcome reaches the calling activity's onActivityResult with REQUEST_COMMENT as the
		// request code.
		act.startActivityForResult(marketIntent(act), AppConstants.REQUEST_COMMENT);
	}
}
