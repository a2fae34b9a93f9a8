/*
 * Stand-in for the AdColony SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.adcolony.sdk;

public class AdColonyReward {
	private final String mZoneID;
	private final boolean mSuccess;

	public AdColonyReward(String zoneID, boolean success) {
		mZoneID = zoneID;
		mSuccess = success;
	}

	public boolean success() {
		return mSuccess;
	}

	public String getZoneID() {
		return mZoneID;
	}
}
