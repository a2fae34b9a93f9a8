package com.privotec.publishingsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the configuration and refreshes it from the URL that its "configurationUrl" names, at start
 * and at each new session. Every fetch ends with onConfigurationFetched on the main thread, also
 * when there is nothing to read or the read failed.
 */
public class ConfigurationFetcher extends AppLifeCycleDelegate {
	private static final String TAG = ConfigurationFetcher.class.getSimpleName();
	public static final String CONFIGURATION_URL = "configurationUrl";

	private final JSONObject mConfiguration;
	/**
	 * Top-level values only; nested sections are the same objects as in mConfiguration, so merges
	 * into them show through here.
	 */
	private final Map<String, Object> mConfigurationMap = new HashMap<String, Object>();
	private final List<ConfigurationFetcherDelegate> mDelegates = new CopyOnWriteArrayList<ConfigurationFetcherDelegate>();
	private boolean mFetching;

	public ConfigurationFetcher(JSONObject configuration) {
		mConfiguration = configuration;
		for (Iterator<String> keys = configuration.keys(); keys.hasNext();) {
			String key = keys.next();
			mConfigurationMap.put(key, configuration.opt(key));
		}
	}

	public JSONObject getConfiguration() {
		return mConfiguration;
	}

	/**
	 * The configuration's sections by name, kept up to date with every merge.
	 */
	public Map<String, Object> getConfigurationMap() {
		return mConfigurationMap;
	}

	public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate) {
		mDelegates.add(delegate);
	}

	/**
	 * Starts a fetch unless one is still running.
	 */
	public synchronized void fetch() {
		// Cleared on the main thread just before the delegates run, so a delegate may start the
		// next fetch.
		if (mFetching) {
			return;
		}
		mFetching = true;
		final String url = mConfiguration.optString(CONFIGURATION_URL, null);
		// A new thread per fetch; the guard keeps at most one running.
		new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				// A missing or empty URL reports false to the delegates without reading.
				if (url != null && !url.isEmpty()) {
					try (InputStream in = new URL(url).openStream()) {
						JSONObject fetched = new JSONObject(PublishingSDKFileUtils.readStream(in));
						// Same lock as fetch(), so the merge never overlaps the guard's changes.
						synchronized (ConfigurationFetcher.this) {
							merge(mConfiguration, fetched, mConfigurationMap);
						}
						success = true;
					} catch (Exception e) {
						ServiceManager.instance().getLogger().log(TAG, "failed to fetch " + url + " - " + e, 2);
					}
				}
				final boolean fetched = success;
				// Posted on failure too, so every fetch ends with a callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						synchronized (ConfigurationFetcher.this) {
							mFetching = false;
						}
						for (ConfigurationFetcherDelegate delegate : mDelegates) {
							delegate.onConfigurationFetched(fetched);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sections present in both are merged key by key, so holders of a section see its new values.
	 */
	private static void merge(JSONObject into, JSONObject from, Map<String, Object> sections) throws JSONException {
		for (Iterator<String> keys = from.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = from.get(key);
			Object current = into.opt(key);
			// Two objects are merged, anything else is replaced: {"a":{"x":1,"y":2}} with
			// {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
			if (current instanceof JSONObject && value instanceof JSONObject) {
				// Nested levels pass no map, so it holds only top-level keys.
				merge((JSONObject) current, (JSONObject) value, null);
			} else {
				into.put(key, value);
			}
			if (sections != null) {
				// Takes the value now in into, so the map holds the merged object itself.
				sections.put(key, into.get(key));
			}
		}
	}

	@Override
	public void onResume(AppLifeCycleResumeState state, Object origin) {
		// A same-session resume keeps the configuration as it is.
		if (state == AppLifeCycleResumeState.ALCRS_NEW_SESSION || state == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
			fetch();
		}
	}
}
