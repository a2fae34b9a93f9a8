/*
 * Purchase reporting by sum and currency code, both as strings.
 */
package com.privotec.publishingsdk.services;

public interface Singular {
	void reportPurchase(String sum, String currencyCode);
}
