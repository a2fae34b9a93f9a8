package com.privotec.publishingsdk.services;

/**
 * The game's banner listener.
 */
public interface AdsProvidersDelegate {
	void requestCompleted();

	void requestFailed();

	void bannerTapped();
}
