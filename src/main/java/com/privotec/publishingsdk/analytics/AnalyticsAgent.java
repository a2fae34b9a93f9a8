package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics agent: queues its events (name, params, time, user id) in the StorageManager and
 * sends the queue as JSON by HTTP POST to the "collectUrl" of its configuration section when an
 * event asks to flush and when the app pauses, off the main thread. Events leave the queue once
 * the server answered.
 */
public abstract class AnalyticsAgent extends AppLifeCycleDelegate {
	private static final String TAG = AnalyticsAgent.class.getSimpleName();

	protected final String mName;
	protected final ConfigurationFetcherHelper mConfig;
	protected final StorageManager mStorageManager;
	protected final AnalyticsDelegate mDelegate;
	/** One request at a time, so a queue is never sent twice over. */
	protected final ExecutorService mSender = Executors.newSingleThreadExecutor();

	/**
	 * mConfig reads the section named by name; registering makes onPaused flush the queue.
	 */
	protected AnalyticsAgent(String name, Map<String, Object> configuration, StorageManager storageManager,
			AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
		mName = name;
		mConfig = new ConfigurationFetcherHelper(configuration, name);
		mStorageManager = storageManager;
		mDelegate = delegate;
		appLifeCycleMgr.register(this);
	}

	/**
	 * internal is not used by this base class.
	 */
	public void logEvent(String eventName, JSONObject params, boolean flush, boolean internal) {
		queue(eventName, params);
		if (flush) {
			flush();
		}
	}

	public void endTimedEvent(String eventName, JSONObject params) {
		queue(eventName, params);
	}

	public void reportAttributionEvent(Map<String, String> attributionMap) {
		queue("attribution", new JSONObject(attributionMap));
	}

	/**
	 * No engagement unless a subclass overrides; DeltaDNAAgent does.
	 */
	public boolean requestEngagement(String eventName, JSONObject eventParams) {
		return false;
	}

	public void addExtras(JSONObject extras) {
	}

	public void removeExtras(String[] names) {
	}

	public String getCustomerUserId() {
		return getUserId();
	}

	/**
	 * Drops the queue and the user id; the next event gets a new id.
	 */
	public void forgetUser() {
		mStorageManager.clear(mName);
	}

	@Override
	public void onPaused() {
		flush();
	}

	/**
	 * Locks the StorageManager, whose own methods lock the same object, so the check and the set
	 * are one step and two threads never make two ids. If the id cannot be kept, it is returned
	 * anyway and the next call makes another.
	 */
	protected String getUserId() {
		synchronized (mStorageManager) {
			String userId = mStorageManager.getUserId(mName);
			if (userId == null) {
				userId = UUID.randomUUID().toString();
				try {
					mStorageManager.setUserId(mName, userId);
				} catch (JSONException e) {
					Log.e(TAG, "failed to keep user id - " + e.getMessage());
				}
			}
			return userId;
		}
	}

	protected void queue(String eventName, JSONObject params) {
		try {
			JSONObject event = new JSONObject();
			event.put("name", eventName);
			// A null params removes the key, so such an event has no "params".
			event.put("params", params);
			event.put("time", System.currentTimeMillis());
			event.put("userId", getUserId());
			mStorageManager.addEvent(mName, event);
		} catch (JSONException e) {
			Log.e(TAG, "failed to queue " + eventName + " - " + e.getMessage());
		}
	}

	protected void flush() {
		// Read on each flush, so a fetched configuration takes effect; with no collectUrl the
		// events stay queued.
		final String url = mConfig.getString("collectUrl");
		if (url == null) {
			return;
		}
		mSender.execute(new Runnable() {
			public void run() {
				try {
					// Read on the sender thread, so events queued until it runs go out too.
					List<Object> events = mStorageManager.getEvents(mName);
					if (!events.isEmpty()) {
						post(url, new JSONObject().put("events", new JSONArray(events)));
						// Only after a 2xx answer; a failure leaves the events for the next flush,
						// and events queued during the post stay.
						mStorageManager.removeEvents(mName, events);
					}
				} catch (IOException | JSONException e) {
					Log.e(TAG, mName + " failed to send events to " + url + " - " + e);
				}
			}
		});
	}

	/**
	 * @return the response body of a 2xx answer
	 */
	protected static String post(String url, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 10-second limits on connecting and on reading.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// e.g. 204/100 = 2 passes; 301/100 = 3 throws.
		if (connection.getResponseCode() / 100 != 2) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return PublishingSDKFileUtils.readStream(in);
		}
	}
}
