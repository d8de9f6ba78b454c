package com.weltaria.common;

/**
 * application helper contract
 */
public interface AppHelperContract {
	
}
