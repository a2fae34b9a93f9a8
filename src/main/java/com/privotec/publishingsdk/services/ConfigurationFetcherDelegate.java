package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
	/**
	 * Called on the main thread after each fetch; success is false when nothing new was read.
	 */
	void onConfigurationFetched(boolean success);
}
