/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.sdk;

public class AppLovinAd {
	private final String mZoneId;

	public AppLovinAd(String zoneId) {
		mZoneId = zoneId;
	}

	@Override
	public String toString() {
		return mZoneId == null ? "AppLovin ad" : "AppLovin ad, zone " + mZoneId;
	}
}
