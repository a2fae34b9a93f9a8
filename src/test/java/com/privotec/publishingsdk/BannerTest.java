/*
 * Drives AppLovinAdsProviders with a started SDK passed as the banner delegate, whose calls list
 * records each callback in order. Main-looper work runs only when the Robolectric looper is idled,
 * so each test idles it before asserting.
 */
package com.privotec.publishingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	@Test
	public void requestedAdsAreRenderedInOneViewAndTapsReachDelegate() throws Exception {
		Sdk sdk = Sdk.start(new JSONObject());
		AppLovinAdsProviders banner = new AppLovinAdsProviders(sdk.activity(), "sdk-key", "portrait");
		ViewGroup layout = (ViewGroup) banner.createAdView(sdk);
		banner.requestAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AppLovin ad", ((TextView) layout.getChildAt(0)).getText().toString());

		// Setting a zone changes the rendered text; the next request replaces the single child
		// view rather than adding a second one.
		banner.setAdKey("ignored", "banner-zone");
		banner.requestAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, layout.getChildCount());
		assertEquals("AppLovin ad, zone banner-zone", ((TextView) layout.getChildAt(0)).getText().toString());
		layout.getChildAt(0).performClick();
		// Both completed requests and the tap are reported, in that order.
		assertEquals(Arrays.asList("banner completed", "banner completed", "banner tapped"), sdk.calls);
	}

	@Test
	public void viewCreatedOffTheMainThreadIsReturnedWithTheAdView() throws Exception {
		Sdk sdk = Sdk.start(new JSONObject());
		AppLovinAdsProviders banner = new AppLovinAdsProviders(sdk.activity(), "sdk-key", "portrait");
		AtomicReference<View> created = new AtomicReference<View>();
		Thread caller = new Thread(() -> created.set(banner.createAdView(sdk)));
		// A daemon, so a caller stuck in createAdView cannot keep the test JVM alive.
		caller.setDaemon(true);
		// the view is built on the main thread before the caller can begin to wait for it
		synchronized (banner) {
			caller.start();
			// Waits until the caller is BLOCKED on the monitor held here and main-looper work is
			// queued; idling then runs that work while the caller still cannot proceed.
			while (caller.getState() != Thread.State.BLOCKED || shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		Sdk.waitFor(() -> !caller.isAlive());
		assertEquals(1, ((ViewGroup) created.get()).getChildCount());
	}

	@Test
	public void requestWithoutNetworkFails() throws Exception {
		Sdk sdk = Sdk.start(new JSONObject());
		AppLovinAdsProviders banner = new AppLovinAdsProviders(sdk.activity(), "sdk-key", "landscape");
		banner.createAdView(sdk);
		// The network is turned off only after the view exists, so only the request fails, with a
		// single callback.
		sdk.network(false);
		banner.requestAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("banner failed"), sdk.calls);
	}

	@Test
	public void sizeClassFollowsWidthForOrientation() {
		// At w480dp-h800dp, landscape uses the 800 dp long side, at or above the 720 Large
		// threshold of calculateBannerSize; the expected size is 720 by 90.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		Activity tablet = Robolectric.buildActivity(Activity.class).setup().get();
		AppLovinAdsProviders banner = new AppLovinAdsProviders(tablet, "sdk-key", "landscape");
		// Null because this test checks only the size, not callbacks.
		banner.createAdView(null);
		assertTrue(banner.getWidth() == 720 && banner.getHeight() == 90);
	}
}
