/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.sdk;

public enum AppLovinAdSize {
	BANNER,
	INTERSTITIAL
}
