/*
 * Runs the main activities under Robolectric against the application built from the manifest.
 * Tests build MainAct, a rating-enabled subclass, a counting fragment variant and the compat
 * example, then drive menu clicks, dialogs, lifecycle moves and permission callbacks through
 * shadows. Results are read from the app's preferences, its global parameter map and the intents
 * each activity started. The start helper keeps the activity it built in last, so a test can
 * answer the prompt on that activity.
 */
package com.weltaria.common;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;

import com.weltaria.common.net.NetUserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	/**
	 * Sets the flag in an instance initializer, which runs during construction, so it is already
	 * on before Robolectric calls onCreate.
	 */
	public static class RatedMainAct extends MainAct {
		{
			reputationEnabled = true;
		}
	}

	public static class CountingFragmentAct extends MainActFragment {
		int runs;

		@Override
		public void onStartRun() {
			runs++;
			super.onStartRun();
		}
	}

	private final NetUserApp app = NetUserApp.curApp();
	private final String market = "market://details?id=com.weltaria.common";

	/**
	 * The size check makes an extra item fail just as a missing one does.
	 */
	private static void assertMenu(Activity act) {
		Menu menu = shadowOf(act).getOptionsMenu();
		assertEquals(5, menu.size());
		for (int id : new int[] { R.id.menu_close, R.id.menu_update, R.id.menu_share, R.id.menu_feedback,
				R.id.menu_preferences })
			assertNotNull(menu.findItem(id));
	}

	/**
	 * A dismissed dialog can still be the latest one, so only a dialog that is showing counts.
	 */
	private static boolean dialogShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private Activity last;

	/**
	 * Each call builds a fresh activity through the full setup lifecycle and counts as one more
	 * start for the prompt schedule.
	 */
	private boolean start() {
		last = Robolectric.buildActivity(RatedMainAct.class).setup().get();
		return dialogShowing();
	}

	@Test
	public void appStartsFromManifest() {
		assertSame(RuntimeEnvironment.getApplication(), app);
		assertSame(AppExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertEquals("guest", app.userProps.get("USERNAME"));
		assertEquals("0", app.userProps.get("LOGGEDIN"));
		assertEquals("127.0.0.1:18765", NetUserApp.getServerAddr());
		// a saved login comes back at the next start
		app.userProps.put("USERNAME", "ann");
		app.userProps.put("SAVEPWD", "1");
		app.userProps.put("LOGGEDIN", "1");
		// With SAVEPWD and LOGGEDIN at 1, the saved name survives initDefUserProps because initApp
		// reads back what saveUserInfo wrote.
		app.saveUserInfo();
		app.initDefUserProps();
		app.initApp();
		assertEquals("ann", app.userProps.get("USERNAME"));
	}

	@Test
	public void mainActMenuItemsDoTheirPart() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainAct act = (MainAct) Robolectric.buildActivity(MainAct.class, launch).setup().get();
		ShadowActivity sa = shadowOf(act);
		assertEquals("1.0", app.getSharePrefParamValue(AppConstants.LAST_USE_VERSION, ""));
		assertMenu(act);

		sa.clickMenuItem(R.id.menu_share);
		Intent share = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		sa.clickMenuItem(R.id.menu_feedback);
		Intent mail = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		sa.clickMenuItem(R.id.menu_preferences);
		Intent prefs = sa.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, prefs.getAction());
		assertEquals("package:com.weltaria.common", prefs.getDataString());
		// Only the update dialog's positive button starts the store intent; idling the main looper
		// lets work posted by the click run before the check.
		sa.clickMenuItem(R.id.menu_update);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(market, sa.getNextStartedActivity().getDataString());

		// A global value put just before close is found in the APP_INFO preferences afterwards.
		app.getGParamMap().put("g", "1");
		sa.clickMenuItem(R.id.menu_close);
		assertTrue(act.isFinishing());
		assertEquals("1", app.getSharedPreferences("APP_INFO", 0).getString("g", null));
	}

	@Test
	public void ratingPromptOnThirdStartThenDaily() {
		// The first two starts show no prompt and the third does; its yes button closes it and
		// starts the store page for a result.
		assertFalse(start());
		assertFalse(start());
		assertTrue(start());
		Dialog dialog = ShadowDialog.getLatestDialog();
		Activity act = last;
		dialog.findViewById(R.id.btn_reputation_yes).performClick();
		assertFalse(dialog.isShowing());
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(AppConstants.REQUEST_COMMENT, req.requestCode);
		assertEquals(market, req.intent.getDataString());
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertEquals("1", app.getSharePrefParamValue("done_comment", "0"));

		// three more starts within the day: no prompt
		assertFalse(start());
		assertFalse(start());
		assertFalse(start());
		// Backdating reputation_time by a day plus one second, 86,400,000 + 1,000 ms, makes the
		// next start prompt again.
		app.setSharePrefParamValue("reputation_time",
				String.valueOf(System.currentTimeMillis() - 24 * 3600 * 1000L - 1000));
		assertTrue(start());
		assertEquals("1", app.getSharePrefParamValue("reputation_times", "0"));
	}

	@Test
	public void fragmentActSavesRestoresAndChecksPermissions() {
		ActivityController<CountingFragmentAct> c = Robolectric.buildActivity(CountingFragmentAct.class).setup();
		CountingFragmentAct act = c.get();
		assertMenu(act);
		// There are two resumes in all but only one run, so the hook does not fire on every
		// resume.
		c.pause().resume();
		assertEquals(1, act.runs);

		// The value cleared after stop comes back after recreate, so the global map travels
		// through the saved state.
		app.getGParamMap().put("g", "1");
		c.pause().stop();
		app.getGParamMap().clear();
		c.recreate();
		assertEquals("1", app.getGParamMap().get("g"));

		act = c.get();
		final boolean[] got = new boolean[2];
		// A granted camera permission answers true at once. A denied album permission leaves the
		// flag false and requests code 9912, and a grant result of 0 (PERMISSION_GRANTED) sent
		// back under that code answers true.
		shadowOf(app).grantPermissions(CAMERA);
		act.checkCameraPermission(r -> got[0] = r);
		assertTrue(got[0]);
		shadowOf(app).denyPermissions(READ_MEDIA_IMAGES);
		act.checkAlbumPermission(r -> got[1] = r);
		assertFalse(got[1]);
		assertEquals(9912, shadowOf(act).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
		act.onRequestPermissionsResult(9912, new String[] { READ_MEDIA_IMAGES }, new int[] { 0 });
		assertTrue(got[1]);
	}

	@Test
	public void compatExampleStartsAndRates() {
		// With reputation_req_times preset to 2, the prompt already shows at this test's single
		// start.
		app.setSharePrefParamValue("reputation_req_times", "2");
		ExampleMainAct act = Robolectric.buildActivity(ExampleMainAct.class).setup().get();
		assertEquals("1.0", app.getSharePrefParamValue(AppConstants.LAST_USE_VERSION, ""));
		assertMenu(act);
		assertTrue(dialogShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_reputation_yes).performClick();
		assertFalse(dialogShowing());
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		// A cancelled result marks done_comment as 1, just as RESULT_OK does.
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		assertEquals("1", app.getSharePrefParamValue("done_comment", "0"));
	}
}
