/*
 * Keeps one shared instance per interface in a static map, and every access synchronizes on that
 * map. registerManager loads a class by its full name, wraps it in a dynamic proxy of the
 * interface and stores it. getManager returns the stored object, or falls back to a Test class. An
 * entry that is already present is never replaced, so registration must come before the first
 * getManager for that interface, and unregisterManager frees the slot for a new one.
 */
package com.weltaria.common.managers;

import android.support.annotation.Keep;
import android.util.Log;

import com.weltaria.common.UserApp;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK IOC容器、全局唯一实例
 */
@Keep
public class DBTClient {

    private static final Map<Class<?>, Object> managerCache = new HashMap<>();

    /**
     * 获取对应接口的实现类实例
     * 未注册时使用接口名 + Test，如IAPManagerTest
     */
    public static <T> T getManager(Class<T> clazz){
        if (!clazz.isInterface()) {
            throw new IllegalArgumentException("clazz must be interface");
        }
        synchronized (managerCache){
            Object obj = managerCache.get(clazz);
            if (obj == null) {
                // With nothing registered, the class named after the interface plus "Test" is
                // built, e.g. PrivacyManager gives PrivacyManagerTest; it is cached without a
                // proxy and reused on later calls.
                obj = newInstance(clazz.getName() + "Test");
                if (obj == null) {
                    throw new IllegalArgumentException(clazz.getName() + " miss Test class");
                }
                managerCache.put(clazz, obj);
            }
            return (T) obj;
        }
    }

    public static <T> void registerManager(Class<T> clazz, String pkgPath) {
        if (!clazz.isInterface()) {
            throw new IllegalArgumentException("clazz must be interface");
        }
        synchronized (managerCache){
            Object obj = managerCache.get(clazz);
            if (obj == null) {
                obj = newInstance(pkgPath);
                if (obj != null) {
                    obj = Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, new ProxyInvocationHandler(obj));
                    managerCache.put(clazz, obj);
                }else{
                    Log.d("DBT-Client", "没有配置：" + pkgPath);
                }
            }
        }
    }

    public static <T> void unregisterManager(Class<T> clazz) {
        synchronized (managerCache){
            managerCache.remove(clazz);
        }
    }

    /**
     * The class needs a public no-argument constructor; any failure to load or build it is logged
     * and returned as null.
     */
    private static Object newInstance(String pkgPath) {
        try {
            Class<?> clazz = Class.forName(pkgPath);
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            UserApp.LogD("该类不存在：" + pkgPath);
            return null;
        }
    }
}
