/*
 * Wraps the host Activity and derives app facts from it on demand: the cache directory's absolute
 * path and the package's version name, both read again at every call.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PublishingSDKAppInfo {
	private final Activity mActivity;

	public PublishingSDKAppInfo(Activity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getCacheDir() {
		return mActivity.getCacheDir().getAbsolutePath();
	}

	/**
	 * The app's version name, null when the package manager has none.
	 */
	public String getAppVer() {
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
