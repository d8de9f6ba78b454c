/*
 * Single-method callback that hands back one result of type T.
 */
package com.weltaria.ad;

public interface ResultCallback<T> {
	public void result(T result);
}
