package com.weltaria.common.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the camera permission and the storage permission that the album needs.
 */
public class PermissionHelper {

	public static boolean hasCameraPermission(Activity act, int requestCode) {
		return has(act, Manifest.permission.CAMERA);
	}

	public static void requestCameraPermission(Activity act, int requestCode) {
		ActivityCompat.requestPermissions(act, new String[] { Manifest.permission.CAMERA }, requestCode);
	}

	public static boolean hasAlbumPermission(Activity act, int requestCode) {
		return has(act, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static void requestAlbumPermission(Activity act, int requestCode) {
		ActivityCompat.requestPermissions(act, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
	}

	private static boolean has(Activity act, String permission) {
		return ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
