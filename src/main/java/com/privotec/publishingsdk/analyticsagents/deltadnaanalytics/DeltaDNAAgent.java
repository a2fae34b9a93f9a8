package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DeltaDNA agent, configured by the "deltadna" section: merges the extras into each event and
 * asks its "engageUrl" for engagements, handing the answer to the AnalyticsDelegate.
 */
public class DeltaDNAAgent extends AnalyticsAgent {
	private static final String TAG = DeltaDNAAgent.class.getSimpleName();

	private final JSONObject mExtras = new JSONObject();

	public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, StorageManager storageManager,
			AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
		super("deltadna", configuration, storageManager, appLifeCycleMgr, delegate);
	}

	/**
	 * An event's own params win over extras of the same name. The extras go into a copy of the
	 * params, so neither the caller nor another agent sees them.
	 */
	@Override
	protected void queue(String eventName, JSONObject params) {
		// If copying fails, the event is queued with its params as they were.
		JSONObject merged = params;
		synchronized (mExtras) {
			try {
				// Copied through its text, so the caller's object is never changed.
				merged = new JSONObject(params.toString());
				for (Iterator<String> keys = mExtras.keys(); keys.hasNext();) {
					String key = keys.next();
					if (!merged.has(key)) {
						merged.put(key, mExtras.get(key));
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "failed to add extras - " + e.getMessage());
			}
		}
		// Queued outside the extras lock, so it never holds both locks.
		super.queue(eventName, merged);
	}

	@Override
	public void addExtras(JSONObject extras) {
		synchronized (mExtras) {
			for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
				String key = keys.next();
				try {
					// An extra of the same name replaces the old one.
					mExtras.put(key, extras.get(key));
				} catch (JSONException e) {
					Log.e(TAG, "failed to add extra " + key);
				}
			}
		}
	}

	@Override
	public void removeExtras(String[] names) {
		synchronized (mExtras) {
			for (String name : names) {
				// Names are trimmed, e.g. " build" removes "build".
				mExtras.remove(name.trim());
			}
		}
	}

	/**
	 * @return false when no engage URL is configured; otherwise the answer, or null when the
	 *         request failed, reaches the delegate on the main thread
	 */
	@Override
	public boolean requestEngagement(final String eventName, final JSONObject eventParams) {
		// Read on each call, so a fetched configuration applies.
		final String url = mConfig.getString("engageUrl");
		if (url == null) {
			return false;
		}
		// Shares the sender with flushes, so it waits behind any post in progress.
		mSender.execute(new Runnable() {
			public void run() {
				JSONObject response = null;
				try {
					JSONObject request = new JSONObject();
					request.put("decisionPoint", eventName);
					request.put("userId", getUserId());
					// null params are sent as an empty object.
					request.put("parameters", eventParams == null ? new JSONObject() : eventParams);
					response = new JSONObject(post(url, request));
				} catch (Exception e) {
					Log.e(TAG, "engagement " + eventName + " failed - " + e);
				}
				final JSONObject answer = response;
				// Posted even when the request failed, with a null answer.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (mDelegate != null) {
							mDelegate.onEngagementResponse(eventName, answer);
						}
					}
				});
			}
		});
		return true;
	}
}
