/*
 * Receives whether a requested permission was granted, as one boolean.
 */
package com.weltaria.common.permission;

public interface PermissionCallback {
	void onResult(boolean granted);
}
