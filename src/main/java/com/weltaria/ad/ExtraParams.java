/*
 * Carries an int type (default 0) and an optional parameter map stored by reference; getString
 * returns a key's value through toString, or an empty string when the map, key or value is
 * missing.
 */
package com.weltaria.ad;

import java.util.HashMap;

public class ExtraParams {
    public int type = 0;
    public HashMap<String, Object> params;

    public ExtraParams() {
    }

    public String getString(String key) {
        String value = "";
        if (params != null) {
            Object object = params.get(key);
            if (object != null) {
                value = object.toString();
            }
        }
        return value;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }
}
