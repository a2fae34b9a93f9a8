/*
 * An interstitial provider that caches an ad, shows it, and stops ads.
 */
package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders {
	boolean cacheAd();

	void show();

	String getName();

	void stopAds();
}
