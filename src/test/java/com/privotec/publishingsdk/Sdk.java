/*
 * A test harness that builds a Robolectric activity, starts the SDK's ServiceManager on it, and
 * implements the delegate interfaces. Each callback appends a short string to calls, and tests
 * check that list's contents and order. Helpers switch connectivity, run a configuration fetch,
 * and pump the main looper until a condition holds, because SDK callbacks are posted there.
 */
package com.privotec.publishingsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helper: a game's activity that starts the SDK in onCreate, as a game does, and records what
 * the SDK hands to the game's delegates.
 */
public class Sdk implements LocationInternalDelegate, AnalyticsDelegate, AdsProvidersDelegate, AdsProviderDelegate {
	/**
	 * A CopyOnWriteArrayList, so callbacks from any thread can append while a test reads or clears
	 * the list.
	 */
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	public ActivityController<Activity> controller;
	public ServiceManager manager;

	public static Sdk start(JSONObject configuration) {
		Sdk sdk = new Sdk();
		// create() runs only onCreate. The SDK is started between create and start/resume so it
		// sees the activity start and resume afterwards.
		sdk.controller = Robolectric.buildActivity(Activity.class).create();
		// The version name is set to "1.0" before ServiceManager.start, so the SDK reads it from
		// package info.
		shadowOf(sdk.activity().getPackageManager()).getInternalMutablePackageInfo(sdk.activity().getPackageName()).versionName = "1.0";
		// The harness is passed twice, filling two of the delegate parameters.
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
	 * Starts a configuration fetch, unless one is running, and waits for it to reach the delegates.
	 */
	public void fetch() throws Exception {
		AtomicInteger fetched = new AtomicInteger();
		// The counter delegate is added before fetch so its completion cannot be missed. Each call
		// adds one more delegate, and the wait needs exactly one completion.
		manager.getConfigurationFetcher().addConfigurationFetcherDelegate(success -> fetched.incrementAndGet());
		manager.getConfigurationFetcher().fetch();
		waitFor(() -> fetched.get() == 1);
	}

	/**
	 * Turns the network on or off and tells the receivers.
	 */
	public void network(boolean on) {
		// A connected Wi-Fi network. Turning off sets the active network to null instead.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? info : null);
		// The connectivity broadcast makes registered receivers re-check, and the idle that
		// follows delivers it.
		activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until condition holds, for at most ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock. Each pass idles the looper, checks the condition, then
		// sleeps 10 ms so background threads can progress. A condition that holds on the last pass
		// still succeeds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	private static String name(Object source) {
		// A null source prints as "-", for example "closed null -".
		return source == null ? "-" : source.getClass().getSimpleName();
	}

	public void onLocationLoaded(String location, Object source) {
		calls.add("loaded " + location + " " + name(source));
	}

	public void onLocationFailed(String location, PublishingSDKErrors error, Object source) {
		// The error prints through its toString, giving for example "failed a PSDK_CORE_BASE_ERROR
		// ChartboostImpl".
		calls.add("failed " + location + " " + error + " " + name(source));
	}

	public void onShown(String location, Object source) {
		calls.add("shown " + location + " " + name(source));
	}

	public void onClosed(String location, Object source) {
		calls.add("closed " + location + " " + name(source));
	}

	public void onClicked(String location, Object source) {
		calls.add("clicked " + location + " " + name(source));
	}

	public void onShowFailed(String location, Object source) {
		// showFailed records no source, so its entry is just "showFailed b".
		calls.add("showFailed " + location);
	}

	public void onEngagementResponse(String decisionPoint, JSONObject response) {
		calls.add("engagement " + decisionPoint + " " + response);
	}

	public void requestCompleted() {
		calls.add("banner completed");
	}

	public void requestFailed() {
		calls.add("banner failed");
	}

	public void bannerTapped() {
		calls.add("banner tapped");
	}

	public void registerProvider(String provider) {
		calls.add("registerProvider " + provider);
	}

	public void adIsReady(String provider) {
		calls.add("adIsReady " + provider);
	}

	public void adIsNotReady(String provider) {
		calls.add("adIsNotReady " + provider);
	}

	public void adWillShow(String provider) {
		calls.add("adWillShow " + provider);
	}

	public void adShouldReward(String provider) {
		calls.add("adShouldReward " + provider);
	}

	public void adShouldNotReward(String provider) {
		calls.add("adShouldNotReward " + provider);
	}

	public void adDidClose(String provider) {
		calls.add("adDidClose " + provider);
	}
}
