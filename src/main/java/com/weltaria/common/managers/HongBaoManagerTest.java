/*
 * Implements HongBaoManager by only logging each call under a "test-" prefix. Methods with a
 * callback report failure with code "-1" and message "test", the show methods do nothing more, and
 * hongBaoNeedOtherLogin returns -1.
 */
package com.weltaria.common.managers;

import com.weltaria.common.UserApp;

public class HongBaoManagerTest implements HongBaoManager {

    @Override
    public void login(ResultCallback<String> cb) {
        logCall("login");
        // The callback is called before login returns and without a null check, so cb must be
        // non-null; the other callback methods follow the same pattern.
        cb.onFailure("-1", "test");
    }

    @Override
    public void thirdUserLogin(ResultCallback<String> cb) {
        logCall("thirdUserLogin");
        cb.onFailure("-1", "test");
    }

    @Override
    public void getUserScore(ResultCallback<String> cb) {
        logCall("getUserScore");
        cb.onFailure("-1", "test");
    }

    @Override
    public void getScoreRule(String scoreCode, ResultCallback<String> cb) {
        logCall("getScoreRule---scoreCode:" + scoreCode);
        cb.onFailure("-1", "test");
    }

    @Override
    public void exchangeScore(String scoreCode, int scoreTimes, String prizeId, ResultCallback<Integer> cb) {
        logCall("exchangeScore---scoreCode:" + scoreCode + ",scoreTimes:" + scoreTimes + ",taskId:" + prizeId);
        cb.onFailure("-1", "test");
    }

    @Override
    public void showWithDraw() {
        logCall("showWithDraw");
    }

    /**
     * Every entry is logged under the DBT-HongBaoManager tag.
     */
    private void logCall(String methodName) {
        UserApp.LogD("DBT-HongBaoManager", "test-" + methodName);
    }

    @Override
    public void showInvitation() {
        logCall("showInvitation");
    }

    @Override
    public int hongBaoNeedOtherLogin() {
        logCall("hongBaoNeedOtherLogin");
        return -1;
    }
}
