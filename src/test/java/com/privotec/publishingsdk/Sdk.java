package com.privotec.publishingsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: a game's activity that starts the SDK in onCreate, as a game does, and records what
 * the SDK hands to the game's delegates.
 */
public class Sdk implements LocationInternalDelegate, AnalyticsDelegate {
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	public ActivityController<Activity> controller;
	public ServiceManager manager;

	public static Sdk start(JSONObject configuration) {
		Sdk sdk = new Sdk();
		sdk.controller = Robolectric.buildActivity(Activity.class).create();
		sdk.manager = ServiceManager.start(sdk.controller.get(), configuration, sdk, sdk);
		sdk.controller.start().resume();
		return sdk;
	}

	public Activity activity() {
		return controller.get();
	}

	public AnalyticsImpl analytics() {
		return (AnalyticsImpl) manager.getAnalytics();
	}

	public AnalyticsAgent agent(String className) {
		return analytics().getAgent(className);
	}

	/**
	 * Runs the main looper until condition holds, for at most ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void onLocationLoaded(String location, Object source) {
		calls.add("loaded " + location);
	}

	public void onLocationFailed(String location, PublishingSDKErrors error, Object source) {
		calls.add("failed " + location + " " + error);
	}

	public void onShown(String location, Object source) {
		calls.add("shown " + location);
	}

	public void onClosed(String location, Object source) {
		calls.add("closed " + location);
	}

	public void onClicked(String location, Object source) {
		calls.add("clicked " + location);
	}

	public void onShowFailed(String location, Object source) {
		calls.add("showFailed " + location);
	}

	public void onEngagementResponse(String decisionPoint, JSONObject response) {
		calls.add("engagement " + decisionPoint + " " + response);
	}
}
