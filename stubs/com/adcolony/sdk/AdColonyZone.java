/*
 * Stand-in for the AdColony SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.adcolony.sdk;

public class AdColonyZone {
	private final String mZoneID;

	AdColonyZone(String zoneID) {
		mZoneID = zoneID;
	}

	public String getZoneID() {
		return mZoneID;
	}
}
