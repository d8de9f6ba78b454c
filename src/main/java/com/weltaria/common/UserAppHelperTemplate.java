/*
 * Supplies the app helper. getInstance looks up com.weltaria.common.UserAppHelper by reflection
 * and returns its getInstance result; otherwise it returns one shared template whose hooks only
 * log or do nothing.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Method;

public class UserAppHelperTemplate implements AppHelperContract {
	
	private static UserAppHelperTemplate instance;
	public synchronized static UserAppHelperTemplate getInstance() {
		try {
			Class<?> clazz = Class
					.forName("com.weltaria.common.UserAppHelper");
			Method getInstance = clazz.getMethod("getInstance");
			// Any failure, such as a missing class, a missing method or a result of the wrong
			// type, is swallowed and leads to the fallback. The lookup repeats on every call.
			return (UserAppHelperTemplate) getInstance.invoke(null);
		} catch (Exception e) {
		}
		if (instance == null) {
			instance = new UserAppHelperTemplate();
		}
		return instance;
	}
	
	public String getClassName() {
		return UserAppHelperTemplate.class.getName();
	}
	
	public void initTemplate(Application app) {
		UserApp.LogD("UserAppHelperTemplate init");
		
	}
	
	public void onAppActivate() {
		UserApp.LogD("app onActivate");
	}
	
	public void onActivityAttach(Activity act) {
		
	}
	
	public void onActivityDetach(Activity act) {
		
	}
}
