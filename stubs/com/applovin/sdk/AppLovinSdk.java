/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per SDK key.
 */
public class AppLovinSdk {
	private static final Map<String, AppLovinSdk> sInstances = new HashMap<String, AppLovinSdk>();

	private final AppLovinSdkSettings mSettings;
	private final AppLovinAdService mAdService;

	private AppLovinSdk(String key, AppLovinSdkSettings settings, Context context) {
		mSettings = settings;
		mAdService = new AppLovinAdService(key, context);
	}

	public static synchronized AppLovinSdk getInstance(String key, AppLovinSdkSettings settings, Context context) {
		AppLovinSdk sdk = sInstances.get(key);
		if (sdk == null) {
			sdk = new AppLovinSdk(key, settings, context.getApplicationContext());
			sInstances.put(key, sdk);
		}
		return sdk;
	}

	public AppLovinAdService getAdService() {
		return mAdService;
	}

	public AppLovinSdkSettings getSettings() {
		return mSettings;
	}
}
