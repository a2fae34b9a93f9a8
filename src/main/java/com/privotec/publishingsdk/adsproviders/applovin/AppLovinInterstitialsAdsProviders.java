/*
 * Wraps the AppLovin SDK as an interstitial provider that reports to a LocationInternalDelegate.
 * cacheAd loads an ad on a new background thread, keeps it in mCachedAd and reports
 * onLocationLoaded or onLocationFailed. show then presents that cached ad in an AppLovin dialog
 * and reports onShown, onClicked and onClosed. show depends on an earlier successful cacheAd,
 * since it renders whatever mCachedAd holds. Every delegate call passes null as its first
 * argument.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinInterstitialsAdsProviders implements InterstitialsAdsProviders {
    private static final String TAG = AppLovinInterstitialsAdsProviders.class.getSimpleName();
    /**
     * Set when the showing ad is tapped and reset when an ad is displayed; adHidden reads it to
     * choose what to pass to onClosed.
     */
    private boolean mAdWasClicked;
    /**
     * Holds the last ad received through cacheAd; it is written on the SDK callback thread and
     * read by show.
     */
    private AppLovinAd mCachedAd;
    private final Activity mActivity;
    private final LocationInternalDelegate mDelegate;
    private final AppLovinSdk mSdk;
    private String mZoneId;

    private AppLovinInterstitialsAdsProviders(Activity ctx, String sdkKey, LocationInternalDelegate locationDelegate,
            JSONObject parameters) {
        Log.v(TAG, "interstitial create AppLovinInterstitialsAdsProviders");
        this.mDelegate = locationDelegate;
        this.mActivity = ctx;
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        this.mSdk = AppLovinSdk.getInstance(sdkKey, settings, ctx);
        // In test mode the SDK settings are given a list of test advertising ids before any ad is
        // loaded.
        if (ServiceManager.instance().getGlobalData().getTestMode()) {
            this.mSdk.getSettings().setTestDeviceAdvertisingIds(Arrays.asList("YOUR_GAID_HERE"));
        }
        // The zone id comes from the optional "placementid" parameter. If parameters is null,
        // lacks that key or the value can't be read as a string, mZoneId stays null and loads fall
        // back to any interstitial-size ad.
        try {
            if (parameters != null && parameters.has("placementid")) {
                this.mZoneId = parameters.getString("placementid");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The load runs on a newly started thread and true is returned at once, before any result,
     * with success or failure arriving later through the delegate. Each call starts another load,
     * and a later success overwrites mCachedAd.
     */
    public boolean cacheAd() {
        new Thread(new Runnable() {
            public void run() {
                AppLovinAdLoadListener listener = new AppLovinAdLoadListener() {
                    public void adReceived(AppLovinAd ad) {
                        Log.v(AppLovinInterstitialsAdsProviders.TAG, "interstitial complete");
                        AppLovinInterstitialsAdsProviders.this.mCachedAd = ad;
                        AppLovinInterstitialsAdsProviders.this.mDelegate.onLocationLoaded(null,
                                AppLovinInterstitialsAdsProviders.this);
                    }

                    // The error code is only logged; the delegate always gets the generic
                    // PSDK_CORE_BASE_ERROR.
                    public void failedToReceiveAd(int errorCode) {
                        Log.v(AppLovinInterstitialsAdsProviders.TAG,
                                "interstitial failed: " + Integer.toString(errorCode));
                        AppLovinInterstitialsAdsProviders.this.mDelegate.onLocationFailed(null,
                                PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AppLovinInterstitialsAdsProviders.this);
                    }
                };
                // Consent for "applovin" and the UA-mode age flag are set before every load so
                // that they apply to it.
                ConsentInstructor consentInstructor = ServiceManager.instance()
                        .getConsentInstructor();
                AppLovinPrivacySettings.setHasUserConsent(consentInstructor.shouldConsent("applovin"),
                        AppLovinInterstitialsAdsProviders.this.mActivity);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(consentInstructor.isUAMode(),
                        AppLovinInterstitialsAdsProviders.this.mActivity);
                if (AppLovinInterstitialsAdsProviders.this.mZoneId != null) {
                    AppLovinInterstitialsAdsProviders.this.mSdk.getAdService()
                            .loadNextAdForZoneId(AppLovinInterstitialsAdsProviders.this.mZoneId, listener);
                } else {
                    AppLovinInterstitialsAdsProviders.this.mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL,
                            listener);
                }
            }
        }).start();
        return true;
    }

    public void show() {
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(this.mSdk, this.mActivity);
        // On a tap the click is recorded so adHidden can report it, and the delegate receives
        // onClosed with this provider.
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            public void adClicked(AppLovinAd ad) {
                Log.v(AppLovinInterstitialsAdsProviders.TAG, "interstitial adClicked");
                AppLovinInterstitialsAdsProviders.this.mAdWasClicked = true;
                AppLovinInterstitialsAdsProviders.this.mDelegate.onClosed(null, AppLovinInterstitialsAdsProviders.this);
            }
        });
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            // When the dialog hides, onClosed receives this provider only if the ad was tapped
            // since it was displayed, and null otherwise; e.g. display, tap, hide passes this,
            // while display, hide passes null.
            public void adHidden(AppLovinAd ad) {
                Log.v(AppLovinInterstitialsAdsProviders.TAG,
                        "interstitial close mAdWasClicked: " + AppLovinInterstitialsAdsProviders.this.mAdWasClicked);
                AppLovinInterstitialsAdsProviders.this.mDelegate.onClosed(null,
                        AppLovinInterstitialsAdsProviders.this.mAdWasClicked ? AppLovinInterstitialsAdsProviders.this
                                : null);
            }

            public void adDisplayed(AppLovinAd ad) {
                Log.v(AppLovinInterstitialsAdsProviders.TAG, "interstitial adDisplayed");
                // Resetting here keeps a tap from an earlier showing from changing how this
                // showing's close is reported.
                AppLovinInterstitialsAdsProviders.this.mAdWasClicked = false;
                AppLovinInterstitialsAdsProviders.this.mDelegate.onShown(null, AppLovinInterstitialsAdsProviders.this);
            }
        });
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            public void adClicked(AppLovinAd ad) {
                AppLovinInterstitialsAdsProviders.this.mDelegate.onClicked(null, AppLovinInterstitialsAdsProviders.this);
            }
        });
        // Renders the ad stored by cacheAd in a dialog created anew on each call.
        dialog.showAndRender(this.mCachedAd);
    }

    /**
     * This name is the same string as the key used for the consent lookups in cacheAd.
     */
    public String getName() {
        return "applovin";
    }

    public void stopAds() {
    }
}
