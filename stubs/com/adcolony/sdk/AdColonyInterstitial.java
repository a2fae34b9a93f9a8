/*
 * Stand-in for the AdColony SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

import standin.StandIn;

/**
 * A filled ad: it expires EXPIRY_MS after the fill unless shown first, and a shown ad is used up.
 * Closing it watches it to the end, which rewards.
 */
public class AdColonyInterstitial {
	public static final long EXPIRY_MS = 60 * 60 * 1000;

	private final String mZoneID;
	private final AdColonyInterstitialListener mListener;
	private boolean mExpired;
	private boolean mShown;

	AdColonyInterstitial(String zoneID, AdColonyInterstitialListener listener) {
		mZoneID = zoneID;
		mListener = listener;
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (!mShown) {
				mExpired = true;
				mListener.onExpiring(this);
			}
		}, EXPIRY_MS);
	}

	public boolean isExpired() {
		return mExpired || mShown;
	}

	public boolean show() {
		if (isExpired()) {
			return false;
		}
		mShown = true;
		StandIn.showAd(AdColony.getActivity(), "AdColony video, zone " + mZoneID, () -> { }, () -> {
			if (AdColony.getRewardListener() != null) {
				AdColony.getRewardListener().onReward(new AdColonyReward(mZoneID, true));
			}
			mListener.onClosed(this);
		});
		mListener.onOpened(this);
		return true;
	}
}
