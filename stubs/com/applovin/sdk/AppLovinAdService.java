/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.sdk;

import android.content.Context;

import standin.StandIn;

/**
 * A load fills, later on the main looper, when the SDK has a key and the device a network
 * connection; otherwise it fails with NO_FILL.
 */
public class AppLovinAdService {
	public static final int NO_FILL = 204;

	private final String mKey;
	private final Context mContext;

	AppLovinAdService(String key, Context context) {
		mKey = key;
		mContext = context;
	}

	/**
	 * Size ignored here; AppLovin loads an ad of that size.
	 */
	public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
		load(null, listener);
	}

	public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
		load(zoneId, listener);
	}

	private void load(final String zoneId, final AppLovinAdLoadListener listener) {
		StandIn.later(() -> {
			if (mKey != null && !mKey.isEmpty() && StandIn.isOnline(mContext)) {
				listener.adReceived(new AppLovinAd(zoneId));
			} else {
				listener.failedToReceiveAd(NO_FILL);
			}
		});
	}
}
