/*
 * Interface for logging a throwable, with a shared log tag, kept from shrinking by @Keep.
 */
package com.weltaria.common.managers;

import android.support.annotation.Keep;

@Keep
public interface FireCrashManager {
    String TAG = "DBT-FireCrashManager";
    void logException(Throwable ex);
}
