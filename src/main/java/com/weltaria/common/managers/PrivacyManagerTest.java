/*
 * Implements PrivacyManager without showing anything. showPrivacy reports a result at once,
 * isAgreePrivacy always answers true, and the frequency-control and alert methods only log under
 * the TAG inherited from the interface.
 */
package com.weltaria.common.managers;

import android.content.Context;
import android.support.annotation.Keep;

import com.weltaria.common.UserApp;
import com.weltaria.common.policy.PrivacyCallback;

@Keep
public class PrivacyManagerTest implements PrivacyManager {

    @Override
    public void showPrivacy(Context context, PrivacyCallback cb) {
        // A null callback is skipped; otherwise it receives code 1 before showPrivacy returns.
        if(cb != null){
            cb.onResult(1, "PrivacyManagerTest");
        }
    }

    @Override
    public void emptyPermissionFrequencyControl() {
        UserApp.LogD(TAG, "PrivacyManagerTest#emptyPermissionFrequencyControl");
    }

    @Override
    public void resetPermissionFrequencyControlStartTime() {
        UserApp.LogD(TAG, "PrivacyManagerTest#resetPermissionFrequencyControlStartTime");
    }

    @Override
    public void enablePermissionAlert() {
        UserApp.LogD(TAG, "PrivacyManagerTest#enablePermissionAlert");
    }

    @Override
    public boolean isAgreePrivacy() {
        return true;
    }
}
