/*
 * Exercises the AppsFlyer service through a started SDK. Each test builds an "appsFlyer" section
 * and a global audience, waits for the first fetch, and then checks the library's start count,
 * logged events and additional data. The library object comes from getInstance and may carry calls
 * from earlier tests, so counts are compared relative to values taken before acting.
 */
package com.privotec.publishingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.analytics.Queued;
import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
	private final AppsFlyerLib lib = AppsFlyerLib.getInstance();

	/**
	 * Starts the SDK and waits for its first configuration fetch.
	 */
	private static Sdk started(JSONObject appsFlyer, String audience) throws Exception {
		// The audience goes to global.audience, where GlobalData matches it case-insensitively, so
		// "children" selects CHILDREN.
		Sdk sdk = Sdk.start(new JSONObject().put("appsFlyer", appsFlyer).put("global", new JSONObject().put("audience", audience)));
		sdk.fetch();
		return sdk;
	}

	private static JSONObject key() throws Exception {
		return new JSONObject().put("appsFlyerKey", "dev-key");
	}

	@Test
	public void configuredKeyStartsOncePerSessionAndConversionReachesAnalytics() throws Exception {
		int starts = lib.getStartCount();
		Sdk sdk = started(key(), "general");
		Sdk.waitFor(() -> lib.getStartCount() == starts + 1);
		// This is polled because it may arrive after the start; once it has, the attribution event
		// in the other queue is asserted directly.
		Sdk.waitFor(() -> Queued.events(sdk, AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS).contains("\"af_status\":\"Organic\""));
		assertTrue(Queued.events(sdk, AnalyticsImpl.PSDK_CLS_NAME_DELTA_DNA).contains("\"name\":\"attribution\""));

		// A second fetch in the same session must not start the library again.
		sdk.fetch();
		assertEquals(starts + 1, lib.getStartCount());
	}

	@Test
	public void noKeyTurnsPurchaseTrackingOff() throws Exception {
		Sdk sdk = started(key().put("appsFlyerKey", ""), "general");
		assertFalse(((AppsFlyerImpl) sdk.manager.getAppsFlyer()).shouldReportPurchase());
	}

	@Test
	public void childrenModeGatesPurchasesAndSan() throws Exception {
		// Both under-age flags with a children audience: purchases are off, san_gate is "true",
		// and events are refused.
		Sdk sdk = started(key().put("disableUnderAgeEvents", true).put("disableUnderAgeSAN", true), "children");
		AppsFlyerImpl appsFlyer = (AppsFlyerImpl) sdk.manager.getAppsFlyer();
		assertFalse(appsFlyer.shouldReportPurchase());
		assertEquals("true", lib.getAdditionalData().get("san_gate"));
		assertFalse(appsFlyer.logEvent("level", new JSONObject()));

		// A mixed_children audience without the flags restores purchases and events and leaves
		// san_gate unset.
		sdk = started(key(), "mixed_children");
		assertNull(lib.getAdditionalData().get("san_gate"));
		assertTrue(((AppsFlyerImpl) sdk.manager.getAppsFlyer()).shouldReportPurchase());
		assertTrue(sdk.manager.getAppsFlyer().logEvent("level", new JSONObject().put("n", 2)));
		assertEquals("level {n=2}", lib.getLoggedEvents().get(lib.getLoggedEvents().size() - 1));
	}

	@Test
	public void zeroAndCurrencylessPurchasesAreDropped() throws Exception {
		Sdk sdk = started(key(), "general");
		List<String> logged = lib.getLoggedEvents();
		int before = logged.size();
		// Dropped cases are a zero sum, a non-numeric sum, a null currency and an empty currency.
		// The first three go through analytics and the last goes straight to AppsFlyer, so both
		// paths must leave the count unchanged.
		sdk.analytics().reportPurchase("0", "USD", "a");
		sdk.analytics().reportPurchase("free", "USD", "b");
		sdk.analytics().reportPurchase("1.99", null, "c");
		sdk.manager.getAppsFlyer().reportPurchase("1.99", "");
		assertEquals(before, logged.size());

		// One valid purchase yields exactly one af_purchase carrying revenue and currency, and it
		// also queues a reportPurchase event with the product id.
		sdk.analytics().reportPurchase("1.99", "EUR", "gems");
		assertEquals(before + 1, logged.size());
		String purchase = logged.get(before);
		assertTrue(purchase, purchase.startsWith("af_purchase") && purchase.contains("af_revenue=1.99")
				&& purchase.contains("af_currency=EUR"));
		assertTrue(Queued.events(sdk, AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS)
				.contains("\"name\":\"reportPurchase\",\"params\":{\"Purchase sum\":\"1.99\",\"Currency code\":\"EUR\",\"Product ID\":\"gems\""));
		sdk.manager.getAppsFlyer().reportPurchase("1.99", "EUR", "gems");
		assertTrue(logged.get(before + 1).contains("af_content_id=gems"));
	}
}
