package com.privotec.publishingsdk.core.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the values of one service's section of a configuration, a JSONObject or a Map, at the
 * time of each call, so values merged in by a later fetch are seen. With a null service name the
 * configuration itself is the section.
 */
public class ConfigurationFetcherHelper {
	private final Object mConfig;
	private final String mServiceName;

	public ConfigurationFetcherHelper(Object config, String serviceName) {
		mConfig = config;
		mServiceName = serviceName;
	}

	/**
	 * A container that is neither a JSONObject nor a Map, null included, reads every key as absent
	 * instead of throwing.
	 */
	private static Object get(Object container, String key) {
		if (container instanceof JSONObject) {
			return ((JSONObject) container).opt(key);
		}
		return container instanceof Map ? ((Map<?, ?>) container).get(key) : null;
	}

	private Object section() {
		return mServiceName == null ? mConfig : get(mConfig, mServiceName);
	}

	public String getString(String key) {
		Object value = get(section(), key);
		// JSONObject.NULL counts as missing. Other values become their text, so the number 3 gives
		// "3".
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	public boolean getBool(String key, boolean defaultValue) {
		Object value = get(section(), key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Only "true", in any case, parses as true. "yes" and "1" are false, and numbers give the
		// default.
		return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
	}

	/**
	 * A new HashMap of the section's top-level entries, empty when the section is missing. Nested
	 * values are the same objects, and a null Map key becomes "null".
	 */
	public Map<String, Object> getMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Object section = section();
		if (section instanceof JSONObject) {
			for (Iterator<String> keys = ((JSONObject) section).keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, ((JSONObject) section).opt(key));
			}
		} else if (section instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
				map.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		return map;
	}
}
