/*
 * Tests the consent flow through the SDK's consent instructor. Each test starts the SDK with a
 * consent section in a given mode, drives the instructor, and checks three things: what reaches
 * the ad libraries' privacy settings, what a later consent manager reads back, and how the
 * analytics identity is reset. The AppLovin and AdColony flags are set through static library
 * calls, so one test's values carry into the next. For that reason a test first sets a flag to the
 * opposite of the value it expects.
 */
package com.privotec.publishingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.ConsentType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
	/**
	 * Only a consent section is present. The mode string is the starting consent mode, and the
	 * version is fixed at "3".
	 */
	private static JSONObject configuration(String mode) throws Exception {
		return new JSONObject().put("consent", new JSONObject().put("mode", mode).put("version", "3"));
	}

	@Test
	public void choiceInPrivacyDialogReachesProvidersAndIsKept() throws Exception {
		// With NPA as the starting mode and no choice made, applovin is expected to be blocked.
		Sdk sdk = Sdk.start(configuration("NPA"));
		ConsentInstructor consent = sdk.manager.getConsentInstructor();
		assertTrue(consent.shouldBlock("applovin"));
		// The privacy web view must be showing before its dialog has a positive button to click.
		consent.manageConsent();
		assertTrue(consent.isPrivacyWebViewDisplayed());

		// the stand-ins' flags start from the other value, whatever an earlier test left there
		AppLovinPrivacySettings.setHasUserConsent(false, sdk.activity());
		AdColony.setAppOptions(new AdColonyAppOptions());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click closes the view through posted work, so the main looper is pumped until the
		// view is gone before any flag is read.
		Sdk.waitFor(() -> !consent.isPrivacyWebViewDisplayed());

		assertTrue(AppLovinPrivacySettings.hasUserConsent(sdk.activity()));
		assertEquals("1", AdColony.getAppOptions().getGDPRConsentString());
		assertTrue(AdColony.getAppOptions().getGDPRRequired());
		// A new manager is built from the same app info and again configured as NPA, yet it
		// reports PA with consent. This shows the dialog's choice was stored and is preferred over
		// the configured mode.
		ConsentManager again = new ConsentManager(sdk.manager.getAppInfo(), configuration("NPA"));
		assertEquals(ConsentType.PA, again.getConsentMode());
		assertTrue(again.hasConsent());
	}

	@Test
	public void tablePerModeAndUnknownNames() throws Exception {
		ConsentInstructor consent = Sdk.start(configuration("NE")).manager.getConsentInstructor();
		// Each row pairs a mode with whether applovin-rv should get consent: NE and PA expect
		// true, NPA and UA expect false. AdColony is expected unblocked and tapjoy blocked and
		// unconsented in all four modes.
		String[][] expected = {{"NE", "true"}, {"PA", "true"}, {"NPA", "false"}, {"UA", "false"}};
		for (String[] row : expected) {
			consent.setConsent(row[0]);
			assertFalse(row[0], consent.shouldBlock("AdColony"));
			assertEquals(row[0], Boolean.parseBoolean(row[1]), consent.shouldConsent("applovin-rv"));
			assertTrue(row[0], consent.shouldBlock("tapjoy"));
			assertFalse(row[0], consent.shouldConsent("tapjoy"));
		}
		// UA is the last mode the loop set, so UA mode and in-EU are both expected true.
		assertTrue(consent.isUAMode());
		assertTrue(consent.isInEU());
		// An unrecognised mode string is expected to fall back to UA.
		consent.setConsent("unknown");
		assertEquals("UA", consent.getConsentStr());
		consent.setConsent(ConsentType.NE);
		assertFalse(consent.isInEU());
	}

	@Test
	public void providersNotBlockedOutsideEuBeforeAnyChoice() throws Exception {
		assertFalse(Sdk.start(configuration("NE")).manager.getConsentInstructor().shouldBlock("applovin"));
	}

	@Test
	public void consentDistributedOnceUnlessForced() throws Exception {
		Sdk sdk = Sdk.start(configuration("PA"));
		// A second instructor shares the manager's consent manager. The first unforced
		// distribution sends PA's consent to AppLovin. A second unforced call leaves the reset
		// flag false, and only force=true sends it again.
		ConsentInstructor consent = new ConsentInstructor(null, sdk.manager.getAppInfo(), sdk.manager.getConsentManager());
		AppLovinPrivacySettings.setHasUserConsent(false, sdk.activity());
		consent.setConsentToAllProviders(false);
		assertTrue(AppLovinPrivacySettings.hasUserConsent(sdk.activity()));

		AppLovinPrivacySettings.setHasUserConsent(false, sdk.activity());
		consent.setConsentToAllProviders(false);
		assertFalse(AppLovinPrivacySettings.hasUserConsent(sdk.activity()));
		consent.setConsentToAllProviders(true);
		assertTrue(AppLovinPrivacySettings.hasUserConsent(sdk.activity()));
	}

	@Test
	public void forgetUserClearsChoiceAndAnalyticsUser() throws Exception {
		Sdk sdk = Sdk.start(configuration("NPA"));
		ConsentInstructor consent = sdk.manager.getConsentInstructor();
		consent.setConsent(ConsentType.PA);
		// The user id is captured to prove that forgetUser replaces it.
		String userId = sdk.agent(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS).getCustomerUserId();

		consent.forgetUser();

		assertEquals(ConsentType.NPA, consent.getConsent());
		assertFalse(consent.recievedConsent());
		assertNotEquals(userId, sdk.agent(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS).getCustomerUserId());
	}
}
