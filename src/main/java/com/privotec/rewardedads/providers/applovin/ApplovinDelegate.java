/*
 * Turns AppLovin SDK callbacks into framework notifications, all under the provider name
 * "applovin-rv". Load callbacks report ready or not ready. Reward callbacks only set or clear
 * mShouldReward, which adHidden reads to send a reward or no-reward notice before reporting close.
 * Playback and click callbacks only log.
 */
package com.privotec.rewardedads.providers.applovin;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Map;

public class ApplovinDelegate extends ProvidersDelegate implements AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener{
    private static final String TAG = ApplovinDelegate.class.getSimpleName();
    /**
     * True only after userRewardVerified; every rejection, quota, validation-failure or decline
     * callback sets it false, and adHidden clears it.
     */
    private boolean mShouldReward;

    /**
     * Registration happens per construction, so each new delegate registers the provider again.
     */
    public ApplovinDelegate(AdsProviderDelegate aDelegate){
        mDelegate = aDelegate;
        mEnabled = true;
        mShouldReward = false;
        mDelegate.registerProvider("applovin-rv");
    }

    public void adReceived(AppLovinAd appLovinAd) {
        mDelegate.adIsReady("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad is ready");
    }

    /**
     * The error code i is neither logged nor passed on.
     */
    public void failedToReceiveAd(int i) {
        mDelegate.adIsNotReady("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad is not ready");
    }

    /**
     * The map from the SDK is not read; only the verified flag is kept.
     */
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userRewardVerified");
        mShouldReward = true;
    }

    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userOverQuota");
        mShouldReward = false;
    }

    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userRewardRejected");
        mShouldReward = false;
    }

    /**
     * Unlike failedToReceiveAd, this logs the error code.
     */
    public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
        Log.d(TAG, "Rewarded Ads :: Applovin validationRequestFailed with error " + Integer.toString(i));
        mShouldReward = false;
    }

    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin userDeclinedToViewAd");
        mShouldReward = false;
    }

    public void adDisplayed(AppLovinAd appLovinAd) {
        mDelegate.adWillShow("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad will show");
    }

    /**
     * Order matters: not-ready first, then the reward decision, then close. mShouldReward is
     * cleared with the decision, so a later ad is not rewarded from it.
     */
    public void adHidden(AppLovinAd appLovinAd) {
        // The shown ad is spent; reporting not-ready lets the bridge's onResume see isAdReady
        // false and request a new one.
        mDelegate.adIsNotReady("applovin-rv");
        if(mShouldReward) {
            mDelegate.adShouldReward("applovin-rv");
            Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad should reward");
        }
        else {
            mDelegate.adShouldNotReward("applovin-rv");
            Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad should not reward");
        }
        mShouldReward = false;
        mDelegate.adDidClose("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad did close");
    }

    /**
     * Only logged; whether to reward comes from the reward listener, not from playback.
     */
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin videoPlaybackBegan");
    }

    /**
     * The percent watched and completion flag are ignored.
     */
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
        Log.d(TAG, "Rewarded Ads :: Applovin videoPlaybackBegan");
    }

    public void adClicked(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin adClicked");
    }
}
