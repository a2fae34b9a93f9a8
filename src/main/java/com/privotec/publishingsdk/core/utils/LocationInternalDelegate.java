package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * The game's listener for interstitial locations. source is the provider that reports, a
 * TTChartboostDelegate, or null.
 */
public interface LocationInternalDelegate {
	void onLocationLoaded(String location, Object source);

	/**
	 * A failed load. Failures to show arrive through onShowFailed, which carries no error.
	 */
	void onLocationFailed(String location, PublishingSDKErrors error, Object source);

	void onShown(String location, Object source);

	void onClosed(String location, Object source);

	void onClicked(String location, Object source);

	void onShowFailed(String location, Object source);
}
