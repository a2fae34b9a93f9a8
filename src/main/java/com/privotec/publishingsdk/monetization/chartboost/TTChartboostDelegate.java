package com.privotec.publishingsdk.monetization.chartboost;

/**
 * Chartboost's callbacks as TTChartboost hands them on.
 */
public interface TTChartboostDelegate {
	void didInitialize();

	/**
	 * Every callback but didInitialize names its location, so one delegate can serve many
	 * locations.
	 */
	void didCacheInterstitial(String location);

	/**
	 * chartboostErrorCode is the ordinal of the CBError.CBImpressionError.
	 */
	void didFailToLoadInterstitial(String location, int chartboostErrorCode);

	void didDisplayInterstitial(String location);

	void didClickInterstitial(String location);

	void didCloseInterstitial(String location);

	void didDismissInterstitial(String location);
}
