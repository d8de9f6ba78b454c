/*
 * Declares the privacy operations: showing the privacy dialog with a result callback, controlling
 * permission-request frequency, and reading whether the user agreed.
 */
package com.weltaria.common.managers;

import android.content.Context;
import android.support.annotation.Keep;

import com.weltaria.common.policy.PrivacyCallback;

@Keep
public interface PrivacyManager {

    /**
     * Log tag that implementations inherit.
     */
    String TAG = "DBT-PrivacyManager";
    // 展示隐私权限弹窗
    void showPrivacy(Context context, PrivacyCallback cb);
    // 清空权限申请频控时间
    void emptyPermissionFrequencyControl();
    // 重置权限申请频控开始时间
    void resetPermissionFrequencyControlStartTime();
    // 恢复权限弹窗正常流程
    void enablePermissionAlert();
    //判断用户是否点击了同意按钮
    boolean isAgreePrivacy();

}
