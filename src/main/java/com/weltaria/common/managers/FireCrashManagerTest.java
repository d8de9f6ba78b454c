/*
 * FireCrashManager that only passes the throwable's text, with the interface's TAG, to
 * UserApp.LogD.
 */
package com.weltaria.common.managers;

import android.support.annotation.Keep;

import com.weltaria.common.UserApp;

@Keep
public class FireCrashManagerTest implements FireCrashManager {

    @Override
    public void logException(Throwable ex) {
        UserApp.LogD(TAG, "FireCrashManagerTest#logException " + ex);
    }
}
