package com.weltaria.common.cvaction;

/**
 * Events of one CvHelper load; all four are called on the main thread.
 */
public interface CvDataListener {

    void onStart();

    void onLoaded(CvHelper cvHelper);

    void onError(String errorMsg);

    void onFinish();
}
