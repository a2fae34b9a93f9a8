/*
 * Stand-in for the Chartboost SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

import standin.StandIn;

/**
 * didInitialize follows start; a cache fills while the device has a network connection; showing
 * uses the cached ad up, and fails for an uncached location or while an ad is visible. Once a
 * location's interstitial has been shown and closed, that location is cached again by the same
 * path, as the SDK's auto-cache does.
 */
public class Chartboost {
	private static Activity sActivity;
	private static ChartboostDelegate sDelegate;
	private static final Set<String> sCached = new HashSet<String>();
	private static Dialog sVisible;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		sActivity = activity;
		StandIn.later(() -> sDelegate.didInitialize());
	}

	/**
	 * The level is ignored in this stub, unlike Chartboost, which sets how much the SDK logs.
	 */
	public static void setLoggingLevel(CBLogging.Level level) {
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		sDelegate = delegate;
	}

	public static boolean hasInterstitial(String location) {
		return sCached.contains(location);
	}

	public static void cacheInterstitial(final String location) {
		StandIn.later(() -> {
			if (StandIn.isOnline(sActivity)) {
				sCached.add(location);
				sDelegate.didCacheInterstitial(location);
			} else {
				sDelegate.didFailToLoadInterstitial(location, CBImpressionError.INTERNET_UNAVAILABLE);
			}
		});
	}

	public static void showInterstitial(final String location) {
		if (isAnyViewVisible() || !sCached.remove(location)) {
			final CBImpressionError error = isAnyViewVisible() ? CBImpressionError.IMPRESSION_ALREADY_VISIBLE : CBImpressionError.NO_AD_FOUND;
			StandIn.later(() -> sDelegate.didFailToLoadInterstitial(location, error));
			return;
		}
		sVisible = StandIn.showAd(sActivity, "Chartboost interstitial, " + location,
				() -> sDelegate.didClickInterstitial(location), () -> {
					sVisible = null;
					sDelegate.didCloseInterstitial(location);
					sDelegate.didDismissInterstitial(location);
					cacheInterstitial(location);
				});
		sDelegate.didDisplayInterstitial(location);
	}

	public static boolean isAnyViewVisible() {
		return sVisible != null;
	}

	/**
	 * Closes the visible ad, if any.
	 */
	public static boolean onBackPressed() {
		if (sVisible == null) {
			return false;
		}
		sVisible.dismiss();
		return true;
	}
}
