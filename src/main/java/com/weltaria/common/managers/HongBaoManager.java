/*
 * Interface whose calls answer through ResultCallback: two logins, reading the score and a score
 * rule, and exchanging score times for a prize. It also has two show calls and an int query.
 */
package com.weltaria.common.managers;

public interface HongBaoManager {
    void login(ResultCallback<String> cb);
    void thirdUserLogin(ResultCallback<String> cb);
    void getUserScore(ResultCallback<String> cb);
    void getScoreRule(String scoreCode, ResultCallback<String> cb);
    void exchangeScore(String scoreCode, int scoreTimes, String prizeId, ResultCallback<Integer> cb);
    void showWithDraw();
    void showInvitation();
    int hongBaoNeedOtherLogin();
}
