/*
 * Stand-in for the AppsFlyer SDK (not reachable here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.appsflyer;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandIn;

/**
 * Each start with a dev key, unless it still waits for a customer user id, reports an organic
 * install, with the install time from the package info, later on the main looper. It keeps the
 * events logged to it and the additional data, for the stand-in's user to read.
 */
public class AppsFlyerLib {
	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	private boolean mWaitForCustomerUserId;
	private String mDevKey;
	private AppsFlyerConversionListener mListener;
	private Map<String, Object> mAdditionalData = new HashMap<String, Object>();
	private final List<String> mLoggedEvents = new ArrayList<String>();
	private int mStartCount;

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	public void waitForCustomerUserId(boolean wait) {
		mWaitForCustomerUserId = wait;
	}

	/**
	 * The customer user id is ignored and no session is logged, unlike AppsFlyer, which sets the
	 * id and logs a session.
	 */
	public void setCustomerIdAndLogSession(String customerUserId, Context context) {
		mWaitForCustomerUserId = false;
	}

	public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
		mDevKey = devKey;
		mListener = listener;
		return this;
	}

	public void setDebugLog(boolean debugLog) {
	}

	public void setAdditionalData(Map<String, Object> data) {
		mAdditionalData = data;
	}

	public void start(final Context context) {
		if (mDevKey == null || mWaitForCustomerUserId) {
			return;
		}
		mStartCount++;
		final AppsFlyerConversionListener listener = mListener;
		final boolean firstLaunch = mStartCount == 1;
		StandIn.later(() -> {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("af_status", "Organic");
			data.put("is_first_launch", firstLaunch);
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
				data.put("install_time", format.format(new Date(installed)));
			} catch (PackageManager.NameNotFoundException e) {
				listener.onConversionDataFail(e.toString());
				return;
			}
			listener.onConversionDataSuccess(data);
		});
	}

	public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
		mLoggedEvents.add(eventName + " " + eventValues);
	}

	/**
	 * Each event logged, as its name and values.
	 */
	public List<String> getLoggedEvents() {
		return mLoggedEvents;
	}

	public Map<String, Object> getAdditionalData() {
		return mAdditionalData;
	}

	public int getStartCount() {
		return mStartCount;
	}
}
