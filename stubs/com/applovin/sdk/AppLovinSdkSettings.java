/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkSettings {
	private boolean mVerboseLogging;
	private List<String> mTestDeviceAdvertisingIds;

	public void setVerboseLogging(boolean verboseLogging) {
		mVerboseLogging = verboseLogging;
	}

	public void setTestDeviceAdvertisingIds(List<String> ids) {
		mTestDeviceAdvertisingIds = ids;
	}
}
