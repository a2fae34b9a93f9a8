/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

import standin.StandIn;

/**
 * Keeps one click and one display listener; the last one set is the one called.
 */
public class AppLovinInterstitialAdDialog {
	private final Activity mActivity;
	private AppLovinAdClickListener mClickListener;
	private AppLovinAdDisplayListener mDisplayListener;

	AppLovinInterstitialAdDialog(Activity activity) {
		mActivity = activity;
	}

	public void setAdClickListener(AppLovinAdClickListener listener) {
		mClickListener = listener;
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		mDisplayListener = listener;
	}

	/**
	 * Shows nothing without an ad.
	 */
	public void showAndRender(final AppLovinAd ad) {
		if (ad == null) {
			return;
		}
		StandIn.showAd(mActivity, ad.toString(), () -> mClickListener.adClicked(ad), () -> mDisplayListener.adHidden(ad));
		mDisplayListener.adDisplayed(ad);
	}
}
