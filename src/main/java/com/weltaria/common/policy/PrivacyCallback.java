/*
 * Receives a result as an int code together with a message text.
 */
package com.weltaria.common.policy;

public interface PrivacyCallback {
	void onResult(int code, String msg);
}
