package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

/**
 * Base of the rewarded-video bridges that a game creates, initializes with its delegate and its
 * configuration section, and tells of its app's resume and pause.
 */
public abstract class AdsProviderBridgeImpl {
	protected boolean mEnabled;
	protected String mName;
	protected ProvidersDelegate mProviderDelegate;

	/**
	 * The helper reads the section at each call, so values fetched after init are still seen.
	 */
	public abstract void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configurationFetcherHelper, Activity activity);

	public abstract boolean isAdReady();

	public abstract boolean showAd();

	public abstract void onResume(AppLifeCycleResumeState state);

	public abstract void onPaused();

	/**
	 * Receives the same kind of helper as init, reading the bridge's section at call time.
	 */
	public abstract boolean validateCredentials(ConfigurationFetcherHelper configurationFetcherHelper);

	/**
	 * Whether the provider holds an ad, whether or not the bridge is enabled.
	 */
	public abstract boolean internalIsAdReady();

	public abstract String getName();
}
