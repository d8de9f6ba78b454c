package com.weltaria.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	/**
	 * Splits a query "a=1&b=x=y&c" into a new modifiable map: the value starts after the first
	 * '=', a name without '=' gets "", and nothing is decoded.
	 */
	public static Map<String, String> parseMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) {
			return map;
		}
		for (String part : query.split("&")) {
			if (part.length() == 0) {
				continue;
			}
			int pos = part.indexOf('=');
			if (pos < 0) {
				map.put(part, "");
			} else {
				map.put(part.substring(0, pos), part.substring(pos + 1));
			}
		}
		return map;
	}

	/**
	 * The object itself when it is a list (so changes reach the CV's data), else null.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> toList(Object obj) {
		if (obj instanceof List) {
			return (List<Map<String, Object>>) obj;
		}
		return null;
	}
}
