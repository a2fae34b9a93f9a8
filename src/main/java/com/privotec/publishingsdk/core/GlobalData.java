/*
 * Gives typed access to the configuration's "global" section plus the app info it was built with.
 * Every getter reads through one ConfigurationFetcherHelper at call time, so nothing is cached
 * here. Audience and Experiment are inner views over that same helper, and a fresh one is returned
 * on each request.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import org.json.JSONObject;

/**
 * The configuration's "global" section: test mode, store, audience and experiment.
 */
public class GlobalData {
	public enum AudienceMode {
		GENERAL,
		CHILDREN,
		MIXED_CHILDREN,
		MIXED_ADULTS
	}

	public class Audience {
		/**
		 * The "audience" value by name, GENERAL when it is missing or unknown.
		 */
		public AudienceMode getAudienceMode() {
			// getString gives null for a missing key, and equalsIgnoreCase(null) is false for
			// every mode, so the loop falls through to GENERAL; "mixed_children" matches
			// MIXED_CHILDREN.
			String audience = mConfig.getString("audience");
			for (AudienceMode mode : AudienceMode.values()) {
				if (mode.name().equalsIgnoreCase(audience)) {
					return mode;
				}
			}
			return AudienceMode.GENERAL;
		}
	}

	public class Experiment {
		public String getName() {
			return mConfig.getString("experimentName");
		}

		public String getGroup() {
			return mConfig.getString("experimentGroup");
		}
	}

	private final ConfigurationFetcherHelper mConfig;
	private final PublishingSDKAppInfo mAppInfo;

	public GlobalData(JSONObject configuration, PublishingSDKAppInfo appInfo) {
		mConfig = new ConfigurationFetcherHelper(configuration, "global");
		mAppInfo = appInfo;
	}

	public boolean getTestMode() {
		return mConfig.getBool("testMode", false);
	}

	public String getStore() {
		return mConfig.getString("store");
	}

	public Audience getAudience() {
		return new Audience();
	}

	public Experiment getExperiment() {
		return new Experiment();
	}

	public PublishingSDKAppInfo getAppInfo() {
		return mAppInfo;
	}
}
