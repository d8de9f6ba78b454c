/*
 * Interface that declares no methods, so implementing it adds no obligations.
 */
package com.weltaria.common.permission;

public interface ActivityCallback {
}
