/*
 * Holds a parsed server reply: a success flag, a user-facing message, and a multimap from each key
 * to every value received for it, kept in arrival order.
 */
package com.alsaro.net;

import com.alsaro.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApiResponse {
	private HashMap<String, List<String>> pairs = new HashMap<String, List<String>>();
	public boolean success = false;
	public String message = "";


	/**
	 * Returns the earliest value added under the name, or null when the name was never added.
	 */
	public String getFirstValue(String name) {
		List<String> values = pairs.get(name);
		if (values != null)
			return values.get(0);
		else
			return null;
	}


	public boolean hasValue(String name) {
		return AppUtil.parseBoolean(getFirstValue(name));
	}

	
	public List<String> getValues(String name) {
		return pairs.get(name);
	}
	
	
	public void addValue(String name, String value) {
		List<String> values = pairs.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			pairs.put(name, values);
		}
		values.add(value);
	}
	


}
