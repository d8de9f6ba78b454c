package com.weltaria.common.utils;

/**
 * Unchecked, so an action can cancel itself from any depth; CvActionHandler.runActions shows its
 * message, except for "ABORT", which ends the action silently.
 */
public class AppRuntimeCancelException extends RuntimeException {

	public AppRuntimeCancelException(String message) {
		super(message);
	}
}
