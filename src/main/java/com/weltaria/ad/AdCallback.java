/*
 * Declares three callbacks: an int code, a code with a message, and a boolean.
 */
package com.weltaria.ad;

public interface AdCallback {
	public void onCode(int code);
	public void onCodeMessage(int code,String message);
	public void onFlag(boolean isVisible);
}
