/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

import standin.StandIn;

/**
 * A rewarded video: preload keeps the loaded ad, show uses it up; closing the video watches it to
 * the end and rewards.
 */
public class AppLovinIncentivizedInterstitial {
	private final String mZoneId;
	private final AppLovinSdk mSdk;
	private AppLovinAd mAd;

	private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
		mZoneId = zoneId;
		mSdk = sdk;
	}

	public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial(null, sdk);
	}

	public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial(zoneId, sdk);
	}

	public void preload(final AppLovinAdLoadListener listener) {
		AppLovinAdLoadListener keep = new AppLovinAdLoadListener() {
			public void adReceived(AppLovinAd ad) {
				mAd = ad;
				listener.adReceived(ad);
			}

			public void failedToReceiveAd(int errorCode) {
				listener.failedToReceiveAd(errorCode);
			}
		};
		if (mZoneId != null) {
			mSdk.getAdService().loadNextAdForZoneId(mZoneId, keep);
		} else {
			mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, keep);
		}
	}

	public boolean isAdReadyToDisplay() {
		return mAd != null;
	}

	public void show(Context context, final AppLovinAdRewardListener rewardListener,
			final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener,
			final AppLovinAdClickListener clickListener) {
		final AppLovinAd ad = mAd;
		if (ad == null) {
			return;
		}
		mAd = null;
		StandIn.showAd((Activity) context, "AppLovin rewarded video", () -> clickListener.adClicked(ad), () -> {
			playbackListener.videoPlaybackEnded(ad, 100, true);
			// This stub always verifies the reward, with an empty response map, while AppLovin
			// validates the reward with its server and can call userOverQuota, userRewardRejected
			// or validationRequestFailed instead.
			rewardListener.userRewardVerified(ad, new HashMap<String, String>());
			displayListener.adHidden(ad);
		});
		displayListener.adDisplayed(ad);
		playbackListener.videoPlaybackBegan(ad);
	}
}
