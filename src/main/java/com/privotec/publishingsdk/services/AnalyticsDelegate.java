package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/**
 * The game's analytics listener.
 */
public interface AnalyticsDelegate {
	/**
	 * The answer to requestEngagement, on the main thread; response is null when the request
	 * failed.
	 */
	void onEngagementResponse(String decisionPoint, JSONObject response);
}
