/*
 * Delivers either a typed result or a failure code with a message.
 */
package com.weltaria.common.managers;

public interface ResultCallback<T> {
    void onResult(T data);
    void onFailure(String code, String message);
}
