package com.weltaria.common.utils;

import com.weltaria.common.cvaction.CvActionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MapComparator {

	/**
	 * Orders the maps by one field, numbers as numbers (CvActionHandler.MapValueComparator). With
	 * copy false the list itself is sorted; with true a sorted copy is returned and list stays.
	 */
	public static List<Map<String, Object>> sort(List<Map<String, Object>> list, String field,
			boolean copy, boolean asc) {
		List<Map<String, Object>> target = copy ? new ArrayList<Map<String, Object>>(list) : list;
		Collections.sort(target, new CvActionHandler.MapValueComparator(field, !asc));
		return target;
	}
}
