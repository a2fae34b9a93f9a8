package com.privotec.publishingsdk.rewardedads;

/**
 * Base of the bridges' delegates, which hand a provider's callbacks on to the game's delegate.
 */
public abstract class ProvidersDelegate {
	public AdsProviderDelegate mDelegate;
	protected boolean mEnabled;
}
