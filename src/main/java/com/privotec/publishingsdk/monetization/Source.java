package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

import java.util.Map;
import java.util.Set;

/**
 * An interstitial source serving named locations; the game reaches it through ServiceManager.
 */
public abstract class Source {
	protected final PublishingSDKAppInfo mAppInfo;
	protected boolean mEnabled;
	protected boolean mFirstConfigurationFetched;

	/**
	 * ServiceManager.create builds a subclass only through a constructor taking exactly
	 * (PublishingSDKAppInfo, Map, LocationInternalDelegate).
	 */
	protected Source(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
	}

	/**
	 * locations maps a source's name to the locations it serves.
	 */
	public abstract void setLocations(Map<String, Set<String>> locations);

	public abstract void clearLocations();

	public abstract boolean isLocationReady(String location);

	public abstract boolean show(String location);

	public abstract void setDelegate(LocationInternalDelegate delegate);

	public abstract boolean close();

	public abstract boolean isClosedByBackButton();

	public abstract void onConnectivityChanged();
}
