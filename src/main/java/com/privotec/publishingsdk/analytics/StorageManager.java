package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what the analytics agents must not lose, each agent's user id and the events it has not
 * sent yet, in the cache dir's ttpsdk folder: read when made, written when the app pauses.
 */
public class StorageManager extends AppLifeCycleDelegate {
	private static final String TAG = StorageManager.class.getSimpleName();

	private final File mFile;
	private JSONObject mState;

	public StorageManager(PublishingSDKAppInfo appInfo) {
		// One file for all agents, keyed by agent name.
		mFile = new File(appInfo.getCacheDir() + "/ttpsdk/storage.json");
		String json = new PublishingSDKFileUtils().getStringFromFile(mFile.getPath());
		// A missing or unparsable file leaves an empty state; a parse failure loses what the file
		// held.
		mState = new JSONObject();
		if (json != null) {
			try {
				mState = new JSONObject(json);
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse " + mFile + " - " + e.getMessage());
			}
		}
	}

	/**
	 * Makes an empty section on first use; only called from synchronized methods.
	 */
	private JSONObject section(String agent) throws JSONException {
		JSONObject section = mState.optJSONObject(agent);
		if (section == null) {
			section = new JSONObject().put("events", new JSONArray());
			mState.put(agent, section);
		}
		return section;
	}

	public synchronized String getUserId(String agent) {
		JSONObject section = mState.optJSONObject(agent);
		// null when the agent has no section or no id yet.
		return section == null ? null : section.optString("userId", null);
	}

	public synchronized void setUserId(String agent, String userId) throws JSONException {
		section(agent).put("userId", userId);
	}

	public synchronized void addEvent(String agent, JSONObject event) throws JSONException {
		section(agent).getJSONArray("events").put(event);
	}

	/**
	 * A copy of the agent's queued events.
	 */
	public synchronized List<Object> getEvents(String agent) throws JSONException {
		JSONArray events = section(agent).getJSONArray("events");
		List<Object> copy = new ArrayList<Object>();
		for (int i = 0; i < events.length(); i++) {
			// The list is new but its items are the queued JSONObjects themselves.
			copy.add(events.get(i));
		}
		return copy;
	}

	/**
	 * Takes the given events, as getEvents returned them, out of the agent's queue.
	 */
	public synchronized void removeEvents(String agent, List<Object> sent) throws JSONException {
		JSONArray events = section(agent).getJSONArray("events");
		// Walks backward so a removal does not shift entries not yet visited.
		for (int i = events.length() - 1; i >= 0; i--) {
			// contains() matches by equals, which JSONObject leaves as identity, so only the very
			// objects getEvents returned are removed.
			if (sent.contains(events.get(i))) {
				events.remove(i);
			}
		}
	}

	/**
	 * Drops the agent's user id and queue.
	 */
	public synchronized void clear(String agent) {
		mState.remove(agent);
	}

	@Override
	public synchronized void onPaused() {
		// The folder may not exist yet; the whole state overwrites the file.
		mFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(mFile)) {
			out.write(mState.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "failed to write " + mFile + " - " + e.getMessage());
		}
	}
}
