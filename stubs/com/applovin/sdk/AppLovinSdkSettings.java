/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.sdk;

import java.util.List;

/**
 * Nothing in the stand-in logs or serves test ads differently, so the settings are taken and not kept.
 */
public class AppLovinSdkSettings {
	public void setVerboseLogging(boolean verboseLogging) {
	}

	public void setTestDeviceAdvertisingIds(List<String> ids) {
	}
}
