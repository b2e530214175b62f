package com.zalriza.android.helpers;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders song maps by the value of one key: numbers by their value, other text alphabetically.
 * descending puts the largest (newest) first.
 */
public class HashMapComparator implements Comparator<HashMap<String, String>> {
	private final String key;
	private final boolean descending;

	public HashMapComparator(String key, boolean descending) {
		this.key = key;
		this.descending = descending;
	}

	public int compare(HashMap<String, String> m1, HashMap<String, String> m2) {
		String v1 = m1.get(key);
		String v2 = m2.get(key);
		int result;
		try {
			result = Long.compare(Long.parseLong(v1), Long.parseLong(v2));
		} catch (NumberFormatException e) {
			result = String.valueOf(v1).compareTo(String.valueOf(v2));
		}
		return descending ? -result : result;
	}
}
