package com.weltaria.common;

import android.content.Context;

/**
 * The app's environment. jniCall is the bridge to a native library that is not part of this
 * project: here it is a stand-in that loads nothing and only logs the call, so that initApp runs.
 */
public class UserAppEnv {

	public static Context appContext;
	private static UserAppEnv appEnv;

	public static synchronized UserAppEnv getAppEnv() {
		if (appEnv == null) {
			appEnv = new UserAppEnv();
		}
		return appEnv;
	}

	public String jniCall(String cmd, String param) {
		UserApp.LogD("jniCall " + cmd + "," + param + ": no native library");
		return "";
	}
}
