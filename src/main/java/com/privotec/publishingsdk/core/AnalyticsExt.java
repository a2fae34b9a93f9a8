package com.privotec.publishingsdk.core;

import java.util.Map;

/**
 * Analytics calls made by other services rather than by the game.
 */
public interface AnalyticsExt {
	/**
	 * AnalyticsAgent queues the map as one "attribution" event without flushing.
	 */
	void reportAttributionEvent(Map<String, String> attributionMap);
}
