/*
 * Tests the rewarded-ad bridges for AdColony and AppLovin. Each bridge is initialised with the Sdk
 * as its delegate and a ConfigurationFetcherHelper reading one named section of a shared
 * configuration. The tests check the order of provider callbacks recorded in sdk.calls. Loads
 * finish asynchronously, so readiness is polled with Sdk.waitFor. A shown ad is a dialog whose
 * dismissal, once the looper idles, delivers the close.
 */
package com.privotec.publishingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adcolony.sdk.AdColonyInterstitial;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.rewardedads.providers.adcolony.AdColonyBridge;
import com.privotec.rewardedads.providers.applovin.ApplovinBridge;
import com.privotec.rewardedads.providers.applovin.ApplovinDelegate;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardedTest {
	private final JSONObject configuration;

	public RewardedTest() throws Exception {
		// The object is built per instance, and JUnit makes a new instance for each test, so the
		// "empty" section one test adds does not reach the others.
		configuration = new JSONObject().put("global", new JSONObject().put("store", "google"))
				.put("adcolony", new JSONObject().put("adColonyApplicationId", "app").put("adColonyZoneId", "zone"))
				.put("applovin-rv", new JSONObject().put("applovinKey", "sdk-key"));
	}

	private AdsProviderBridgeImpl init(Sdk sdk, AdsProviderBridgeImpl bridge, String section) {
		// Passing the Sdk first makes its delegate methods record this bridge's callbacks. The
		// section name selects which keys the bridge reads.
		bridge.init(sdk, new ConfigurationFetcherHelper(configuration, section), sdk.activity());
		return bridge;
	}

	private static void showAndClose(AdsProviderBridgeImpl bridge) {
		// showAd must succeed. Dismissing the latest dialog closes the ad, and idling delivers the
		// posted callbacks.
		assertTrue(bridge.showAd());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adColonyAdIsReadyShownRewardedAndClosed() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		AdsProviderBridgeImpl adColony = init(sdk, new AdColonyBridge(), "adcolony");
		Sdk.waitFor(adColony::isAdReady);
		showAndClose(adColony);
		// After closing, AdColony requests again and reports ready a second time. In its order,
		// the reward comes before adIsNotReady.
		Sdk.waitFor(adColony::isAdReady);
		assertEquals(Arrays.asList("registerProvider adcolony", "adIsReady adcolony", "adWillShow adcolony", "adShouldReward adcolony",
				"adIsNotReady adcolony", "adDidClose adcolony", "adIsReady adcolony"), sdk.calls);
	}

	@Test
	public void appLovinAdIsReadyShownRewardedAndClosed() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		AdsProviderBridgeImpl applovin = init(sdk, new ApplovinBridge(), "applovin-rv");
		Sdk.waitFor(applovin::isAdReady);
		showAndClose(applovin);
		// Unlike AdColony, AppLovin reports adIsNotReady before the reward and is not ready again
		// right after the close.
		assertFalse(applovin.isAdReady());
		assertEquals(Arrays.asList("registerProvider applovin-rv", "adIsReady applovin-rv", "adWillShow applovin-rv",
				"adIsNotReady applovin-rv", "adShouldReward applovin-rv", "adDidClose applovin-rv"), sdk.calls);
	}

	@Test
	public void missingKeysLeaveBridgesUnregisteredAndNotReady() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		// The empty section has no keys, so neither bridge registers or sends any callback.
		configuration.put("empty", new JSONObject());
		AdsProviderBridgeImpl adColony = init(sdk, new AdColonyBridge(), "empty");
		AdsProviderBridgeImpl applovin = init(sdk, new ApplovinBridge(), "empty");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(adColony.isAdReady() || applovin.isAdReady());
		assertEquals(Collections.emptyList(), sdk.calls);
		ConfigurationFetcherHelper adColonySection = new ConfigurationFetcherHelper(configuration, "adcolony");
		ConfigurationFetcherHelper applovinSection = new ConfigurationFetcherHelper(configuration, "applovin-rv");
		// Each bridge accepts its own section and rejects the other's, so validateCredentials
		// looks for keys specific to the bridge.
		assertTrue(adColony.validateCredentials(adColonySection) && !adColony.validateCredentials(applovinSection));
		assertTrue(applovin.validateCredentials(applovinSection) && !applovin.validateCredentials(adColonySection));
	}

	@Test
	public void unfilledAdColonyZoneIsRequestedAgain() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		// The network is off before init, so the first zone request goes unfilled.
		sdk.network(false);
		AdsProviderBridgeImpl adColony = init(sdk, new AdColonyBridge(), "adcolony");
		Sdk.waitFor(() -> sdk.calls.contains("adIsNotReady adcolony"));
		sdk.network(true);
		// This is a real twenty-second wait, not looper time, before polling for readiness, and
		// waitFor then allows up to ten more seconds.
		Thread.sleep(20000);
		Sdk.waitFor(adColony::isAdReady);
	}

	@Test
	public void expiredAdColonyAdIsNotReadyAndRequestedAgain() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		AdsProviderBridgeImpl adColony = init(sdk, new AdColonyBridge(), "adcolony");
		Sdk.waitFor(adColony::isAdReady);
		sdk.network(false);
		// Moving the clock on by EXPIRY_MS expires the cached ad. With the network off, the new
		// request also goes unfilled, giving a second adIsNotReady.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdColonyInterstitial.EXPIRY_MS));
		// expiring, then the new request not filled without the network
		Sdk.waitFor(() -> Collections.frequency(sdk.calls, "adIsNotReady adcolony") == 2);
		assertFalse(adColony.isAdReady());
	}

	@Test
	public void appLovinRewardsOnlyTheVerifiedAd() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		// The delegate is driven directly with null arguments. Verified, rejected, hidden gives no
		// reward. Verified, declined, hidden gives no reward. Verified, hidden gives a reward. A
		// lone hidden gives no reward. That totals three not-rewarded and one rewarded.
		ApplovinDelegate delegate = new ApplovinDelegate(sdk);
		delegate.userRewardVerified(null, null);
		delegate.userRewardRejected(null, null);
		delegate.adHidden(null);
		delegate.userRewardVerified(null, null);
		delegate.userDeclinedToViewAd(null);
		delegate.adHidden(null);
		// a later ad closed before any reward callback is not rewarded by the one before it
		delegate.userRewardVerified(null, null);
		delegate.adHidden(null);
		delegate.adHidden(null);
		assertEquals(3, Collections.frequency(sdk.calls, "adShouldNotReward applovin-rv"));
		assertEquals(1, Collections.frequency(sdk.calls, "adShouldReward applovin-rv"));
	}

	@Test
	public void resumeRequestsOnlyWhenNoAdIsReady() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		AdsProviderBridgeImpl applovin = init(sdk, new ApplovinBridge(), "applovin-rv");
		Sdk.waitFor(applovin::isAdReady);
		// An ad is already ready, so a same-session resume must not request again. The sleep and
		// idle give any stray request time to show up.
		applovin.onResume(AppLifeCycleResumeState.ALCRS_SAME_SESSION);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(sdk.calls, "adIsReady applovin-rv"));

		showAndClose(applovin);
		// After show and close no ad is ready, so this resume requests one and a second adIsReady
		// arrives.
		applovin.onResume(AppLifeCycleResumeState.ALCRS_SAME_SESSION);
		Sdk.waitFor(() -> Collections.frequency(sdk.calls, "adIsReady applovin-rv") == 2);
	}
}
