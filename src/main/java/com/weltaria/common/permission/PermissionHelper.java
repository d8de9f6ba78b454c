/*
 * Wraps ContextCompat checks and ActivityCompat requests for the camera permission and an
 * image-reading permission. The image permission is READ_MEDIA_IMAGES on API 33 and later and
 * READ_EXTERNAL_STORAGE before that. A request is asynchronous: the answer comes back to the
 * activity with the given request code.
 */
package com.weltaria.common.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the camera permission and the storage permission that the album needs.
 */
public class PermissionHelper {

	// From Android 13 on, images are read with READ_MEDIA_IMAGES
	private static final String ALBUM = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
			: Manifest.permission.READ_EXTERNAL_STORAGE;

	/**
	 * requestCode is not used; the check only reads the current grant state.
	 */
	public static boolean hasCameraPermission(Activity act, int requestCode) {
		return has(act, Manifest.permission.CAMERA);
	}

	public static void requestCameraPermission(Activity act, int requestCode) {
		ActivityCompat.requestPermissions(act, new String[] { Manifest.permission.CAMERA }, requestCode);
	}

	public static boolean hasAlbumPermission(Activity act, int requestCode) {
		return has(act, ALBUM);
	}

	public static void requestAlbumPermission(Activity act, int requestCode) {
		ActivityCompat.requestPermissions(act, new String[] { ALBUM }, requestCode);
	}

	private static boolean has(Activity act, String permission) {
		return ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
