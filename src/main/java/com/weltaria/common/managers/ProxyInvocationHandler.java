/*
 * Forwards every call made on a dynamic proxy to one fixed target object, as used by
 * DBTClient.registerManager.
 */
package com.weltaria.common.managers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyInvocationHandler implements InvocationHandler {

	private Object target;

	public ProxyInvocationHandler(Object target) {
		this.target = target;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's own exception, so proxy callers see it instead of the
			// reflection wrapper.
			throw e.getCause();
		}
	}
}
