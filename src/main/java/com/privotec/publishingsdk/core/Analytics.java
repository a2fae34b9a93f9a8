/*
 * Declares the analytics calls a game makes: events with JSON or string-map params, ends of timed
 * events, engagement requests, purchase reports, and extras that apply to later events. In
 * AnalyticsAgent, flush sends the queue at once rather than at the next pause.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

/**
 * The game's analytics API, served by AnalyticsImpl.
 */
public interface Analytics {
	void logEvent(long analytics, String eventName, JSONObject jsonParams, boolean flush);

	void logEvent(long analytics, String eventName, JSONObject jsonParams, boolean flush, boolean internal);

	void logEvent(String eventName, Map<String, String> params, boolean flush);

	void logComplexEvent(String eventName, JSONObject params);

	void endLogEvent(String eventName, Object params);

	boolean requestEngagement(String eventName, JSONObject eventParams);

	String getCustomerUserId();

	void reportPurchase(String sum, String currencyCode, String productId);

	void reportValidPurchase(String sum, String currencyCode, String productId);

	void reportPurchaseStatus(String sum, String currencyCode, String pID, String verificationStatus);

	void addExtras(JSONObject extras);

	void removeExtras(String commaSeparatedNames);

	/**
	 * AnalyticsAgent's forgetUser drops its queue and its user id.
	 */
	void forgetUser();
}
