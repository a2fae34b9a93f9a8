/*
 * Tests interstitial sources, Chartboost locations and AppLovin interstitials, through Sdk. Each
 * load, show, click, close and failure lands in sdk.calls as a string naming the location, the
 * error if any, and the source class. A shown ad is a dialog whose text view counts a tap as a
 * click, and dismissing the dialog or pressing back closes it. Callbacks are posted to the main
 * looper, so tests idle it before comparing the recorded list.
 */
package com.privotec.publishingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest {
	private static JSONObject applovin() throws Exception {
		// The placement id "inter-zone" is the zone that later appears in the shown ad's text.
		return new JSONObject().put("applovin", new JSONObject().put("applovinKey", "sdk-key").put("placementid", "inter-zone"));
	}

	/** The ad's text in the stand-ins' ad dialog; a tap on it is a click. */
	private static TextView shownAd() {
		// The content view's first child is the ad's layout, and that layout's first child is the
		// text.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private static void idle() {
		// Runs main-looper tasks that are already due, without moving the looper clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The Chartboost SDK starts once in a process, so its cases run in one test, in order, and no
	 * other test configures Chartboost.
	 */
	@Test
	public void chartboostLocationsThroughTheirLifeCycle() throws Exception {
		// Kept in a local so the test can later blank chartboostId in this same object and fetch
		// again.
		JSONObject configuration = new JSONObject()
				.put("chartboost", new JSONObject().put("chartboostId", "app-id").put("chartboostSignature", "signature"));
		Sdk sdk = Sdk.start(configuration);
		Source chartboost = sdk.manager.getChartboost();
		// The map key selects the chartboost entry, and its set {"a", "b"} makes both locations
		// load.
		chartboost.setLocations(Collections.singletonMap("chartboost", new HashSet<String>(Arrays.asList("a", "b"))));
		Sdk.waitFor(() -> sdk.calls.contains("loaded a ChartboostImpl") && sdk.calls.contains("loaded b ChartboostImpl"));
		// The first recorded callback is a base-error failure for a, which comes from the first
		// fetch and arrives before the loads.
		assertEquals("failed a PSDK_CORE_BASE_ERROR ChartboostImpl", sdk.calls.get(0));

		// the job: loaded, shown, clicked, closed by the back key, then loaded again
		assertTrue(chartboost.isLocationReady("a"));
		// Cleared so the next assertion sees only this show cycle's calls.
		sdk.calls.clear();
		assertTrue(chartboost.show("a"));
		shownAd().performClick();
		// an impression error is also a show failure
		chartboost.show("b");
		idle();
		// onBackPressed returns true while an ad is up: the back key closes a, and the close
		// starts a's reload.
		assertTrue(sdk.manager.getAppLifeCycleMgr().onBackPressed());
		idle();
		assertEquals(Arrays.asList("shown a ChartboostImpl", "failed a PSDK_CHARTBOOST_SERVICE_USED_ERROR ChartboostImpl",
				"clicked a ChartboostImpl", "failed b PSDK_CHARTBOOST_SERVICE_USED_ERROR ChartboostImpl", "showFailed b",
				"failed b PSDK_CORE_BASE_ERROR ChartboostImpl", "closed a ChartboostImpl", "loaded a ChartboostImpl"), sdk.calls);

		// shown again and closed without the network: that load fails, and is retried a minute later
		sdk.calls.clear();
		assertTrue(chartboost.show("a"));
		// The network goes off while a is on screen, so a's reload after closing fails with
		// no-internet, as does b.
		sdk.network(false);
		// Because of the short-circuit, show("b") runs only when b is not ready, and it must also
		// return false.
		assertFalse(chartboost.isLocationReady("b") || chartboost.show("b"));
		assertTrue(sdk.manager.getAppLifeCycleMgr().onBackPressed());
		idle();
		// The network returns before a is shown uncached. b reloads, and a's show reports failed
		// loads rather than showFailed.
		sdk.network(true);
		// showing an uncached location is a failed load, not a show failure
		chartboost.show("a");
		idle();
		assertEquals(Arrays.asList("shown a ChartboostImpl", "failed a PSDK_CHARTBOOST_SERVICE_USED_ERROR ChartboostImpl",
				"failed a PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR ChartboostImpl",
				"failed b PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR ChartboostImpl", "closed a ChartboostImpl",
				"failed a PSDK_CORE_BASE_ERROR ChartboostImpl", "loaded b ChartboostImpl",
				"failed a PSDK_CHARTBOOST_SERVICE_USED_ERROR ChartboostImpl", "failed a PSDK_CORE_BASE_ERROR ChartboostImpl"), sdk.calls);
		// Moving the looper clock on by one minute runs the retry scheduled for a's failed load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(sdk.calls.contains("loaded a ChartboostImpl"));
		// shown once more after that uncached show: each callback comes once
		sdk.calls.clear();
		assertTrue(chartboost.show("a"));
		assertTrue(sdk.manager.getAppLifeCycleMgr().onBackPressed());
		idle();
		// Each count must be exactly 1, showing that the earlier uncached show left no duplicate
		// callbacks.
		assertEquals(Arrays.asList(1, 1), Arrays.asList(Collections.frequency(sdk.calls, "shown a ChartboostImpl"),
				Collections.frequency(sdk.calls, "closed a ChartboostImpl")));

		// only the first fetch reports every location failed
		sdk.calls.clear();
		// Locations are loaded by now, so this fetch must record no failure.
		sdk.fetch();
		assertFalse(sdk.calls.toString(), sdk.calls.toString().contains("failed"));

		sdk.calls.clear();
		chartboost.setLocations(Collections.singletonMap("chartboost", new HashSet<String>(Arrays.asList("b"))));
		// b is kept and a is dropped. a is reported obsolete, and b, cleared, is reported with a
		// base error.
		chartboost.clearLocations();
		assertEquals(Arrays.asList("failed a PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR ChartboostImpl",
				"failed b PSDK_CORE_BASE_ERROR ChartboostImpl"), sdk.calls);

		// chartboostId is blanked in the live configuration, so the next fetch leaves b not ready.
		configuration.getJSONObject("chartboost").put("chartboostId", "");
		sdk.fetch();
		assertFalse(chartboost.isLocationReady("b"));
	}

	@Test
	public void appLovinInterstitialFromPlacementIsLoadedShownClickedAndClosed() throws Exception {
		Sdk sdk = Sdk.start(applovin());
		InterstitialsAdsProviders applovin = sdk.manager.getAppLovinInterstitials();
		// cacheAd returns true once a request starts. Interstitials report their location as null.
		assertTrue(applovin.cacheAd());
		Sdk.waitFor(() -> sdk.calls.contains("loaded null AppLovinInterstitialsAdsProviders"));
		applovin.show();
		assertEquals("AppLovin ad, zone inter-zone", shownAd().getText().toString());
		shownAd().performClick();
		// Dismissing the dialog is the close, and it is recorded with a null source, printed as
		// "-".
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertEquals(Arrays.asList("loaded null AppLovinInterstitialsAdsProviders", "shown null AppLovinInterstitialsAdsProviders",
				"clicked null AppLovinInterstitialsAdsProviders", "closed null -"), sdk.calls);
	}

	@Test
	public void appLovinInterstitialFailsWithoutNetwork() throws Exception {
		Sdk sdk = Sdk.start(applovin());
		InterstitialsAdsProviders applovin = sdk.manager.getAppLovinInterstitials();
		// The first request runs with the network on. The second runs with it off and is expected
		// to fail with a base error.
		applovin.cacheAd();
		Sdk.waitFor(() -> !sdk.calls.isEmpty());
		sdk.network(false);
		applovin.cacheAd();
		Sdk.waitFor(() -> sdk.calls.size() == 2);
		assertEquals("failed null PSDK_CORE_BASE_ERROR AppLovinInterstitialsAdsProviders", sdk.calls.get(1));
	}
}
