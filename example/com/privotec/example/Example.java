/*
 * Drives the SDK end to end inside an activity that Robolectric hosts. run() loads
 * example/config.json, points its configurationUrl at the local example/remote.json, prepares the
 * package info and a cached ir.json, and starts ServiceManager. It then works through consent,
 * AppsFlyer, analytics, banner, interstitial and rewarded calls in that fixed order, printing each
 * result. The class is itself every listener the SDK calls back, and each callback goes through
 * say(), which also records the last printed line in lastCall. Callbacks posted to the main looper
 * only run when waitFor or idle pumps it.
 */
package com.privotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adcolony.sdk.AdColony;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.rewardedads.providers.adcolony.AdColonyBridge;
import com.privotec.rewardedads.providers.applovin.ApplovinBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import analyticsserver.AnalyticsServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A game's part, hosted by Robolectric: it starts the SDK with example/config.json and uses each of
 * its jobs, printing what comes back. Run it with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements LocationInternalDelegate, AnalyticsDelegate, AdsProvidersDelegate, AdsProviderDelegate {
	/**
	 * Drives the activity's life cycle, so pause and resume on it fire the activity callbacks that
	 * AppLifeCycleMgr follows.
	 */
	private ActivityController<Activity> game;
	private Activity activity;
	private ServiceManager sdk;
	private JSONObject config;
	/**
	 * Records the requests it receives; analytics() waits on that record and run() stops the
	 * server at the end.
	 */
	private AnalyticsServer server;

	@Test
	public void run() throws Exception {
		server = new AnalyticsServer(18765);
		config = new JSONObject(new String(Files.readAllBytes(Paths.get("example/config.json")), StandardCharsets.UTF_8));
		// A file: URI lets ConfigurationFetcher read remote.json through URL.openStream without
		// any network.
		config.put("configurationUrl", new File("example/remote.json").toURI().toString());
		// The activity is only created here, so it starts and resumes after ServiceManager.start
		// and the fetch delegate are in place.
		game = Robolectric.buildActivity(Activity.class).create();
		activity = game.get();
		// The SDK reads the version name and install time from this package info, so they are set
		// before it starts.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.versionName = "1.1.4";
		info.firstInstallTime = System.currentTimeMillis();
		// Seeds ir.json in the same ttpsdk cache folder where StorageManager keeps storage.json,
		// before the SDK reads anything.
		File cache = new File(activity.getCacheDir(), "ttpsdk");
		cache.mkdirs();
		Files.write(new File(cache, "ir.json").toPath(), "{\"installer\":\"example\"}".getBytes(StandardCharsets.UTF_8));

		say("== start");
		sdk = ServiceManager.start(activity, config, this, this);
		sdk.getChartboost().setLocations(Collections.singletonMap("chartboost", new HashSet<String>(Arrays.asList("level-end", "main-menu"))));
		// ConfigurationFetcher calls this on the main thread after every fetch, with false when
		// the read failed or there was no URL.
		sdk.getConfigurationFetcher().addConfigurationFetcherDelegate(success -> say("configuration fetched: " + success
				+ ", experiment group " + sdk.getGlobalData().getExperiment().getGroup()));
		game.start().resume();
		// Pumps the looper until main-menu has loaded, and fails with an AssertionError after 10
		// seconds.
		waitFor(() -> sdk.getChartboost().isLocationReady("main-menu"));

		consent();
		appsFlyer();
		analytics();
		banner();
		interstitials();
		rewarded();
		server.stop();
	}

	private void consent() {
		say("== consent");
		ConsentInstructor consent = sdk.getConsentInstructor();
		say("version " + consent.getConsentVersion() + ", received " + consent.recievedConsent());
		printConsent(consent);
		// Shows a dialog, and the positive button below picks personalized ads; idle then lets the
		// posted work run before the consent is printed again.
		consent.manageConsent();
		say("privacy dialog displayed: " + consent.isPrivacyWebViewDisplayed() + "; the user picks personalized ads");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		printConsent(consent);
		consent.setConsent("XYZ");
		say("after setConsent(\"XYZ\"): " + consent.getConsentStr());
	}

	private void printConsent(ConsentInstructor consent) {
		// For each of the three providers, the block and consent answers are printed under the
		// current consent string.
		for (String provider : new String[] {"applovin", "adcolony", "tapjoy"}) {
			say(consent.getConsentStr() + " " + provider + ": shouldBlock " + consent.shouldBlock(provider)
					+ ", shouldConsent " + consent.shouldConsent(provider));
		}
		// AdColony options stay null until something has set them, so that case prints "nothing"
		// rather than failing.
		say("AppLovin given consent " + AppLovinPrivacySettings.hasUserConsent(activity) + ", age restricted "
				+ AppLovinPrivacySettings.isAgeRestrictedUser(activity) + "; AdColony given "
				+ (AdColony.getAppOptions() == null ? "nothing" : "consent \"" + AdColony.getAppOptions().getGDPRConsentString()
						+ "\", GDPR required " + AdColony.getAppOptions().getGDPRRequired()));
	}

	private void appsFlyer() throws Exception {
		say("== AppsFlyer");
		// Purchases are reported only after the AppsFlyer start count reads 1.
		waitFor(() -> AppsFlyerLib.getInstance().getStartCount() == 1);
		// Three cases: a normal price, a zero price and a null currency code.
		sdk.getAnalytics().reportPurchase("4.99", "USD", "gems_100");
		sdk.getAnalytics().reportPurchase("0", "USD", "gems_free");
		sdk.getAnalytics().reportPurchase("1.99", null, "gems_20");
		say("logEvent: " + sdk.getAppsFlyer().logEvent("level_achieved", new JSONObject().put("level", 3)));
		say("the stand-in received " + AppsFlyerLib.getInstance().getLoggedEvents());
	}

	private void analytics() throws Exception {
		say("== analytics (the install report and the attribution are queued already)");
		Analytics analytics = sdk.getAnalytics();
		// Flush true sends the queue at once, so level_start can reach the server without waiting
		// for a pause.
		analytics.logEvent(2L, "level_start", new JSONObject().put("level", 1), true);
		waitFor(() -> server.getReceived().toString().contains("level_start"));
		// With flush false these events are only queued; no_params covers null params.
		analytics.logEvent(4L, "level_progress", new JSONObject().put("percent", 50), false);
		analytics.logEvent(6L, "level_end", new JSONObject().put("level", 1), false);
		analytics.logEvent(6L, "no_params", null, false);
		analytics.endLogEvent("level_timer", Collections.singletonMap("seconds", "42"));
		sdk.getLanguage().setLanguage("fr");
		// with_extras is logged while both extras are set, and without_extras after removeExtras.
		analytics.addExtras(new JSONObject().put("platform", "android").put("build", "114"));
		analytics.logComplexEvent("with_extras", new JSONObject());
		analytics.removeExtras("platform;build");
		analytics.logComplexEvent("without_extras", new JSONObject());
		// requestEngagement returns false when no engage URL is configured; otherwise the answer,
		// or null after a failure, arrives later through onEngagementResponse.
		say("DeltaDNA user id " + analytics.getCustomerUserId() + ", engagement requested "
				+ analytics.requestEngagement("shop_offer", new JSONObject().put("coins", 10)));
		say("the game pauses");
		// A pause flushes every agent's queue and writes storage.json.
		game.pause();
		// lastCall must be the engagement line, so this also fails if any other say() runs after
		// the engagement answer.
		waitFor(() -> server.getReceived().toString().contains("without_extras") && lastCall.startsWith("engagement"));
		game.resume();
	}

	private void banner() {
		say("== banner");
		// Built directly rather than taken from the SDK, with this class as its listener through
		// createAdView.
		AppLovinAdsProviders banner = new AppLovinAdsProviders(activity, "example-sdk-key", "portrait");
		ViewGroup layout = (ViewGroup) banner.createAdView(this);
		say("size " + banner.getWidth() + "x" + banner.getHeight());
		// The first request is made before any zone key is set, and the second after setAdKey.
		banner.requestAd();
		idle();
		banner.setAdKey("unused", "banner-zone");
		banner.requestAd();
		idle();
		say(layout.getChildCount() + " view(s) in the layout: " + ((TextView) layout.getChildAt(0)).getText());
		layout.getChildAt(0).performClick();
		// A request made while the network is off exercises the failure path; the network is
		// switched back on afterwards.
		network(false);
		banner.requestAd();
		idle();
		network(true);
	}

	private void interstitials() {
		say("== Chartboost");
		Source chartboost = sdk.getChartboost();
		say("level-end ready: " + chartboost.isLocationReady("level-end"));
		chartboost.show("level-end");
		idle();
		// Clicks the ad text in the shown dialog, which counts as an ad click.
		adDialog().performClick();
		chartboost.show("main-menu");
		idle();
		// AppLifeCycleMgr asks its delegates in order and stops at the first that consumes the
		// press.
		say("back press consumed: " + sdk.getAppLifeCycleMgr().onBackPressed());
		idle();
		say("level-end ready again: " + chartboost.isLocationReady("level-end"));
		chartboost.show("level-end");
		idle();
		say("back press consumed: " + sdk.getAppLifeCycleMgr().onBackPressed());
		idle();
		// Moves the looper clock one minute ahead so that delayed posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		chartboost.setLocations(Collections.singletonMap("chartboost", Collections.singleton("main-menu")));
		// Both toggles broadcast CONNECTIVITY_ACTION to receivers of the connectivity change.
		network(false);
		network(true);

		say("== AppLovin interstitial");
		InterstitialsAdsProviders applovin = sdk.getAppLovinInterstitials();
		applovin.cacheAd();
		// onLocationLoaded prints "loaded ...", which ends this wait.
		waitFor(() -> lastCall.startsWith("loaded"));
		applovin.show();
		idle();
		adDialog().performClick();
		ShadowDialog.getLatestDialog().dismiss();
		idle();
	}

	private void rewarded() {
		say("== rewarded video");
		AdsProviderBridgeImpl adColony = new AdColonyBridge();
		AdsProviderBridgeImpl applovin = new ApplovinBridge();
		adColony.init(this, new ConfigurationFetcherHelper(config, "adcolony"), activity);
		applovin.init(this, new ConfigurationFetcherHelper(config, "applovin-rv"), activity);
		// Both bridges load at the same time; the wait ends only when both are ready.
		waitFor(() -> adColony.isAdReady() && applovin.isAdReady());
		for (AdsProviderBridgeImpl bridge : new AdsProviderBridgeImpl[] {adColony, applovin}) {
			say(bridge.getName() + " shows: " + bridge.showAd());
			ShadowDialog.getLatestDialog().dismiss();
			idle();
			// After each show, a same-session resume must bring the bridge back to ready before
			// the next bridge is tried.
			bridge.onResume(AppLifeCycleResumeState.ALCRS_SAME_SESSION);
			waitFor(bridge::isAdReady);
		}
		say("init with the keys missing:");
		AdsProviderBridgeImpl unconfigured = new AdColonyBridge();
		// An empty configuration gives the bridge no keys, to show how init and isAdReady behave
		// without them.
		unconfigured.init(this, new ConfigurationFetcherHelper(new JSONObject(), "adcolony"), activity);
		say("ready: " + unconfigured.isAdReady());
		// Each bridge is checked against its own section and the other's.
		for (AdsProviderBridgeImpl bridge : new AdsProviderBridgeImpl[] {adColony, applovin}) {
			say(bridge.getName() + " validateCredentials: adcolony section "
					+ bridge.validateCredentials(new ConfigurationFetcherHelper(config, "adcolony"))
					+ ", applovin-rv section " + bridge.validateCredentials(new ConfigurationFetcherHelper(config, "applovin-rv")));
		}
	}

	/**
	 * The ad's text in the stand-ins' ad dialog; a tap on it is a click.
	 */
	private static TextView adDialog() {
		// The casts expect a group as the content's first child, with the ad's TextView as that
		// group's first child; any other layout throws ClassCastException.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private void network(boolean on) {
		say("network " + (on ? "on" : "off"));
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Off means no active network (null); on is a connected Wi-Fi network.
		NetworkInfo info = on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(manager).setActiveNetworkInfo(info);
		// The broadcast makes listeners see the change, and idle delivers it before returning.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) {
		// The condition is checked before each deadline check, so a condition that is already true
		// returns at once without idling. Otherwise it idles the looper and sleeps 10 ms per round
		// until 10000 ms pass.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Starts empty so startsWith checks fail until the first say(); every say() replaces it,
	 * callbacks included.
	 */
	private String lastCall = "";

	private void say(String line) {
		lastCall = line;
		System.out.println(line);
	}

	private static String name(Object source) {
		// The greedy regex strips everything up to the last dot: "a.b.Outer$Inner" gives
		// "Outer$Inner", and null gives "null".
		return source == null ? "null" : source.getClass().getName().replaceAll(".*\\.", "");
	}

	/**
	 * The ad callbacks below print one line each, prefixed by the event and followed by the
	 * source's class name.
	 */
	public void onLocationLoaded(String location, Object source) {
		say("loaded " + location + " from " + name(source));
	}

	public void onLocationFailed(String location, PublishingSDKErrors error, Object source) {
		say("failed " + location + " " + error + " from " + name(source));
	}

	public void onShown(String location, Object source) {
		say("shown " + location + " from " + name(source));
	}

	public void onClosed(String location, Object source) {
		say("closed " + location + " from " + name(source));
	}

	public void onClicked(String location, Object source) {
		say("clicked " + location + " from " + name(source));
	}

	public void onShowFailed(String location, Object source) {
		say("show failed " + location + " from " + name(source));
	}

	/**
	 * The response is null when the engagement request failed.
	 */
	public void onEngagementResponse(String decisionPoint, JSONObject response) {
		say("engagement " + decisionPoint + ": " + response);
	}

	public void requestCompleted() {
		say("banner request completed");
	}

	public void requestFailed() {
		say("banner request failed");
	}

	public void bannerTapped() {
		say("banner tapped");
	}

	/**
	 * Rewarded-video callbacks from the bridges are all printed with a "rewarded:" prefix.
	 */
	public void registerProvider(String provider) {
		say("rewarded: registerProvider " + provider);
	}

	public void adIsReady(String provider) {
		say("rewarded: adIsReady " + provider);
	}

	public void adIsNotReady(String provider) {
		say("rewarded: adIsNotReady " + provider);
	}

	public void adWillShow(String provider) {
		say("rewarded: adWillShow " + provider);
	}

	public void adShouldReward(String provider) {
		say("rewarded: adShouldReward " + provider);
	}

	public void adShouldNotReward(String provider) {
		say("rewarded: adShouldNotReward " + provider);
	}

	public void adDidClose(String provider) {
		say("rewarded: adDidClose " + provider);
	}
}
