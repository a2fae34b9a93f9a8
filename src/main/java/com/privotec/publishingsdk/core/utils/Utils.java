/*
 * Static device helpers: a three-step banner size class derived from screen width, and a
 * connectivity check.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class Utils {
	public enum BannerSize {
		BannerSizeSmall,
		BannerSizeMedium,
		BannerSizeLarge
	}

	/**
	 * The banner size class from the screen width in dp that the orientation ("landscape" or
	 * "portrait") gives: 720 and up is large, 480 and up medium.
	 */
	public static BannerSize calculateBannerSize(Activity activity, String orientation) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Sorting the sides makes the result depend on the requested orientation, not on how the
		// device is held. Anything but "landscape", null included, uses the short side. Example:
		// 1080x1920 px at density 3 gives 360 dp portrait (Small) and 640 dp landscape (Medium).
		float widthDp = ("landscape".equalsIgnoreCase(orientation) ? longSide : shortSide) / metrics.density;
		if (widthDp >= 720) {
			return BannerSize.BannerSizeLarge;
		}
		return widthDp >= 480 ? BannerSize.BannerSizeMedium : BannerSize.BannerSizeSmall;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
