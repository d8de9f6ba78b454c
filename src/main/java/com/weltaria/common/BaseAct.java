package com.weltaria.common;

/**
 * The base of MainAct and CvActivity: the same lifecycle as BaseActFragment (app info restored on
 * recreation and saved on every stop, onStartRun once, the permission checks).
 */
public class BaseAct extends BaseActFragment {
}
