/*
 * Attribution reporting: purchases, with or without an in-app product id, and named events with
 * parameters.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface AppsFlyer {
	void reportPurchase(String sum, String currencyCode);

	void reportPurchase(String sum, String currencyCode, String inAppID);

	boolean logEvent(String eventName, JSONObject params);
}
