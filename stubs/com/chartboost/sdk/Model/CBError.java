/*
 * Stand-in for the Chartboost SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError {
		INTERNET_UNAVAILABLE,
		NO_AD_FOUND,
		ERROR_PLAYING_VIDEO,
		IMPRESSION_ALREADY_VISIBLE,
		WRONG_ORIENTATION
	}
}
