package com.privotec.publishingsdk.rewardedads;

/**
 * The game's rewarded-ads listener; provider is the name the bridge reports under.
 */
public interface AdsProviderDelegate {
	void registerProvider(String provider);

	void adIsReady(String provider);

	void adIsNotReady(String provider);

	void adWillShow(String provider);

	/**
	 * One of these two follows a shown ad, telling the game whether to grant the reward.
	 */
	void adShouldReward(String provider);

	void adShouldNotReward(String provider);

	void adDidClose(String provider);
}
