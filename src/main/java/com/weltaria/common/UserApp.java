/*
 * Keeps a static reference to the running application, set in onCreate, and two in-memory maps:
 * userProps and the global params. saveAppInfo writes both maps to private preferences as strings,
 * replacing what was stored before. restoreAppInfo merges the stored values back, so after a
 * restart every restored value is a String. A separate SHARE_PARAMS file holds single string
 * values such as the data version. The device and version getters return "" when the system gives
 * nothing or throws; getPhoneInfo builds its text from them.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.weltaria.common.managers.DBTClient;
import com.weltaria.common.managers.UmengAnalyticManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The framework's Application: app-wide parameters, user properties and the saved app info.
 */
public class UserApp extends Application {

	public static final String TAG = "UserApp";
	/**
	 * Null until onCreate runs, so curApp() with no argument can return null very early in
	 * start-up.
	 */
	private static UserApp instance;

	public Map<String, Object> userProps = new HashMap<String, Object>();
	private final Map<String, Object> gParamMap = new HashMap<String, Object>();
	private Activity mainAct = null;
	private Activity curAct = null;

	public static UserApp curApp() {
		return instance;
	}

	/**
	 * Falls back to the context's application object when onCreate has not run yet; the cast fails
	 * if that application is not a UserApp.
	 */
	public static UserApp curApp(Context ctx) {
		if (instance == null && ctx != null) {
			instance = (UserApp) ctx.getApplicationContext();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the helpers below run, so they can already reach curApp().
		instance = this;
		AppExceptionHandler.getInstance().init(this);
		UserAppHelperTemplate.getInstance().initTemplate(this);
		// Subclasses put their defaults in initDefUserProps and their own start-up in initApp;
		// both run after the template is initialised.
		initDefUserProps();
		initApp();
	}

	public void initApp() {
	}

	public void initDefUserProps() {
		userProps.clear();
	}

	public static void LogD(String msg) {
		LogD(TAG, msg);
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static boolean isDebugVersion() {
		return AppConstants.DEBUG;
	}

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Callable from any thread: the toast is shown on the main thread.
	 */
	public static void showToastInThread(final Context ctx, final String msg, final boolean longTime) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (longTime) {
					showToastLong(ctx, msg);
				} else {
					showToast(ctx, msg);
				}
			}
		});
	}

	public static void showMessage(Context ctx, String title, String msg) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void onAppError(String msg) {
		DBTClient.getManager(UmengAnalyticManager.class).reportError(this, msg);
	}

	public void onAppStart() {
		UserAppHelperTemplate.getInstance().onAppActivate();
	}

	public void setMainAct(Activity act) {
		mainAct = act;
	}

	public void onResume(Activity act) {
		curAct = act;
	}

	/**
	 * Saves the app info and lets go of the main activity; the process itself stays.
	 */
	public void doAppExit() {
		saveAppInfo();
		// curAct is dropped too and stays null until the next onResume sets it; neither activity
		// is finished here.
		mainAct = null;
		curAct = null;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public String getSharePrefParamValue(String key, String def) {
		return getSharedPreferences("SHARE_PARAMS", MODE_PRIVATE).getString(key, def);
	}

	public void setSharePrefParamValue(String key, String value) {
		getSharedPreferences("SHARE_PARAMS", MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public Map<String, Object> getGParamMap() {
		return gParamMap;
	}

	private static void putAll(SharedPreferences sp, Map<String, Object> map) {
		// clear() makes the file match the map exactly, so keys no longer in the map are removed;
		// null values are stored as "".
		SharedPreferences.Editor editor = sp.edit().clear();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
		}
		// apply() updates the in-memory preferences at once and writes the file in the background.
		editor.apply();
	}

	/**
	 * The user props go to the "USER_INFO" preferences, which NetUserApp.loadUserInfo reads at start.
	 */
	public void saveUserInfo() {
		putAll(getSharedPreferences("USER_INFO", MODE_PRIVATE), userProps);
	}

	public void restoreUserInfo() {
		// Merges rather than replaces, so in-memory keys missing from the file survive; an Integer
		// 5 saved earlier comes back as "5".
		userProps.putAll(getSharedPreferences("USER_INFO", MODE_PRIVATE).getAll());
	}

	public void saveAppInfo() {
		saveUserInfo();
		putAll(getSharedPreferences("APP_INFO", MODE_PRIVATE), gParamMap);
	}

	public void restoreAppInfo() {
		restoreUserInfo();
		// Same merge for the global params: their restored values are Strings, whatever type they
		// had when saved.
		gParamMap.putAll(getSharedPreferences("APP_INFO", MODE_PRIVATE).getAll());
	}

	/**
	 * Only APP_INFO is cleared; the USER_INFO preferences are left as they are.
	 */
	public void clearSaveAppInfo() {
		getSharedPreferences("APP_INFO", MODE_PRIVATE).edit().clear().apply();
	}

	public int getUserId() {
		return 0;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public String getDataVersion() {
		return getSharePrefParamValue(AppConstants.DATA_VERSION, "");
	}

	public String getVersionName(Context ctx) {
		// A null context falls back to the application itself, which getPhoneInfo relies on.
		Context context = ctx == null ? this : ctx;
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public String getDeviceId(boolean orMacAddress) {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The MAC address is tried only when orMacAddress is set and ANDROID_ID is null or empty.
		if ((id == null || id.length() == 0) && orMacAddress) {
			id = getLocalMacAddress();
		}
		return id == null ? "" : id;
	}

	public String getAppType() {
		return getPackageName();
	}

	public String getLocalMacAddress() {
		try {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The "Serial" line of /proc/cpuinfo, empty where the system has none.
	 */
	public String getCpuId() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("Serial")) {
						// Returns the trimmed text after the first ':'; on a Serial line with no
						// ':', indexOf gives -1, so the whole line is returned trimmed.
						return line.substring(line.indexOf(':') + 1).trim();
					}
				}
			} finally {
				// Closed in finally, so the early return from inside the loop still releases the
				// file.
				reader.close();
			}
		} catch (Exception e) {
		}
		return "";
	}

	public String getIMEI() {
		return phoneId(false);
	}

	public String getIMSI() {
		return phoneId(true);
	}

	private String phoneId(boolean subscriber) {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Both calls can throw SecurityException without the phone-state permission; the catch
			// turns that into "".
			String id = subscriber ? tm.getSubscriberId() : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public String getPhoneInfo() {
		// Produces text such as "model=M;brand=B;os=R;sdk=N;app=" followed by the package name, a
		// space and the version name.
		return "model=" + Build.MODEL + ";brand=" + Build.BRAND + ";os=" + Build.VERSION.RELEASE
				+ ";sdk=" + Build.VERSION.SDK_INT + ";app=" + getPackageName() + " " + getVersionName(null);
	}
}
