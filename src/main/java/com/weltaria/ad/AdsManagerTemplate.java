package com.weltaria.ad;

public class AdsManagerTemplate {

	/**
	 * The ad types that the statistics count. Only BANNER, INSERT and NATIVE have event names.
	 */
	public enum ADSTYPE {
		BANNER, INSERT, NATIVE, SPLASH, VIDEO
	}
}
