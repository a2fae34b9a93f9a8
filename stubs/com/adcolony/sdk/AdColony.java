/*
 * Stand-in for the AdColony SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.adcolony.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.StandIn;

/**
 * A request fills, later on the main looper, for a zone given to configure while the device has a
 * network connection; otherwise the zone is not filled.
 */
public class AdColony {
	private static Activity sActivity;
	private static AdColonyAppOptions sAppOptions;
	private static AdColonyRewardListener sRewardListener;
	private static final Set<String> sZoneIds = new HashSet<String>();

	/**
	 * This stub ignores the app id and always returns true; AdColony returns false when
	 * configuring fails.
	 */
	public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
		sActivity = activity;
		sAppOptions = options;
		sZoneIds.addAll(Arrays.asList(zoneIds));
		return true;
	}

	public static boolean setAppOptions(AdColonyAppOptions options) {
		sAppOptions = options;
		return true;
	}

	public static AdColonyAppOptions getAppOptions() {
		return sAppOptions;
	}

	public static boolean setRewardListener(AdColonyRewardListener listener) {
		sRewardListener = listener;
		return true;
	}

	public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
		StandIn.later(() -> {
			if (sActivity != null && sZoneIds.contains(zoneId) && StandIn.isOnline(sActivity)) {
				listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
			} else {
				listener.onRequestNotFilled(new AdColonyZone(zoneId));
			}
		});
		return true;
	}

	static Activity getActivity() {
		return sActivity;
	}

	static AdColonyRewardListener getRewardListener() {
		return sRewardListener;
	}
}
