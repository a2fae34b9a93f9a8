package com.privotec.rewardedads.providers.adcolony;

import android.util.Log;

import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

/**
 * This class is mapping AdColony reward callbacks to methods exposed inside publishing sdk
 * This class is used as a delegate in order to apply callbacks to other classes
 */
public class AdColonyDelegate extends ProvidersDelegate implements AdColonyRewardListener {

    /**
     * Turns AdColony reward results into the reward callbacks of the publishing SDK, always under
     * the provider name "adcolony".
     */
    private static final String TAG = AdColonyDelegate.class.getSimpleName();

    public AdColonyDelegate(AdsProviderDelegate delegate)
    {
        mDelegate = delegate;
        mEnabled = true;
        // The provider is registered with the delegate as soon as the bridge is created, before
        // any ad is requested.
        mDelegate.registerProvider("adcolony");
    }

    @Override
    public void onReward(AdColonyReward reward) {
        // A reward that did not succeed is reported as adShouldNotReward, so every reward callback
        // produces exactly one outcome.
        if (reward.success()) {
            mDelegate.adShouldReward("adcolony");

            Log.d(TAG, "ad should reward for zone=" + reward.getZoneID());
        } else {
            mDelegate.adShouldNotReward("adcolony");

            Log.d(TAG, "ad should not reward for zone=" + reward.getZoneID());
        }
    }
}
