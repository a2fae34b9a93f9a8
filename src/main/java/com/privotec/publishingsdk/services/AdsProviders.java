package com.privotec.publishingsdk.services;

import android.view.View;

/**
 * A banner provider: the view a game places, and the ads it requests into it.
 */
public interface AdsProviders {
	View createAdView(AdsProvidersDelegate delegate);

	void requestAd();

	void setAdKey(String adKey, String sector);

	int getWidth();

	int getHeight();
}
