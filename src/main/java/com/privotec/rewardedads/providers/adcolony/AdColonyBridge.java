/*
 * Adapts the AdColony SDK to the publishing SDK's rewarded-ad bridge: init reads credentials from
 * configuration, applies GDPR options from the ConsentInstructor, configures AdColony and starts
 * the first interstitial request. Each request runs on a new thread with a listener that stores
 * the filled ad in mAd. The listener reports readiness, close and expiry to the
 * AdsProviderDelegate held by the AdColonyDelegate, which also receives reward callbacks. Requests
 * repeat after each close or expiry, 20 seconds after an unfilled request, and on resume when no
 * ad is held.
 */
package com.privotec.rewardedads.providers.adcolony;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Timer;
import java.util.TimerTask;

public class AdColonyBridge extends AdsProviderBridgeImpl {
    private static final String TAG = AdColonyBridge.class.getSimpleName();

    /**
     * Empty until init copies adColonyZoneId; used for every request and log line.
     */
    private String mZoneId = "";
    /**
     * Created only when init finds all four values; its mDelegate receives the ready, not-ready,
     * show and close events from the request listener.
     */
    private AdColonyDelegate mAdColonyDelegate = null;
    /**
     * Written from the listener callbacks and read by isAdReady and showAd; null means no ad is
     * held.
     */
    private AdColonyInterstitial mAd;

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configurationFetcherHelper, Activity activity) {
        mAd = null;
        // Set before the key check, so the bridge counts as enabled even when init fails;
        // isAdReady still returns false then because mAd stays null.
        mEnabled = true;
        mName = "adcolony";

        String bundleId = ServiceManager.instance().getGlobalData().getStore();
        String appVersion = ServiceManager.instance().getGlobalData().getAppInfo().getAppVer();
        String applicationId = configurationFetcherHelper.getString("adColonyApplicationId");
        mZoneId = configurationFetcherHelper.getString("adColonyZoneId");
        // All four values must be non-empty; if any is empty, configuration is skipped entirely
        // and the failure is only logged.
        if (!TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(mZoneId) && (!TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(appVersion))) {
            mAdColonyDelegate = new AdColonyDelegate(delegate);
            mProviderDelegate = mAdColonyDelegate;

            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
            // The consent string is "1" only when the table action for "adcolony" is CONSENT, so
            // NPA mode gives "0"; GDPR is marked required for every mode except NE.
            AdColonyAppOptions appOptions = new AdColonyAppOptions()
                    .setGDPRConsentString(consentInstructor.shouldConsent("adcolony") ? "1" : "0")
                    .setGDPRRequired(consentInstructor.isInEU());
            AdColony.setAppOptions(appOptions);

            AdColony.configure(activity, appOptions, applicationId, mZoneId);
            AdColony.setRewardListener(mAdColonyDelegate);

            Log.d(TAG, "Initialized with applicationId=" + applicationId + " zoneID=" + mZoneId);

            requestInterstitial();
            return;
        }
        Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
    }

    private void requestInterstitial(){
        // Each call starts a fresh thread that only issues the request; results come back through
        // the listener.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AdColonyInterstitialListener listener;
                listener = new AdColonyInterstitialListener(){
                    @Override
                    public void onRequestFilled(AdColonyInterstitial ad){
                        // Stores the new ad before announcing readiness, so an isAdReady check
                        // prompted by adIsReady already sees it.
                        mAd = ad;

                        mAdColonyDelegate.mDelegate.adIsReady("adcolony");
                    }

                    @Override
                    public void onRequestNotFilled(AdColonyZone zone){
                        super.onRequestNotFilled(zone);

                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");

                        Log.d(TAG, "ad request failed for zone=" + mZoneId);

                        // retry the request after 20 seconds
                        final Timer timer = new Timer();
                        // The Timer is cancelled once its retry runs, which ends its thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                requestInterstitial();
                            }
                        }, 20000);
                    }

                    @Override
                    public void onOpened(AdColonyInterstitial ad){
                        super.onOpened(ad);

                        mAdColonyDelegate.mDelegate.adWillShow("adcolony");

                        Log.d(TAG, "ad will show for zone=" + mZoneId);
                    }

                    @Override
                    public void onClosed(AdColonyInterstitial ad){
                        super.onClosed(ad);

                        // Readiness is withdrawn before the close is reported, so the listener
                        // never sees a closed ad as ready. The shown ad is dropped from mAd.
                        mAd = null;
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        mAdColonyDelegate.mDelegate.adDidClose("adcolony");

                        Log.d(TAG, "ad did close");

                        requestInterstitial();
                    }

                    @Override
                    public void onExpiring(AdColonyInterstitial ad){
                        super.onExpiring(ad);

                        // mAd keeps the expiring ad, so isAdReady relies on isExpired to report
                        // false until the new request fills.
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        requestInterstitial();
                    }

                };

                AdColony.requestInterstitial(mZoneId, listener);
            }});

        t.start();
    }

    @Override
    public boolean isAdReady() {
        // All three must hold: a disabled bridge, no held ad or an expired ad each give false.
        boolean isReady = (mEnabled && mAd != null && !mAd.isExpired());

        Log.d(TAG, "isAdReady for zone=" + mZoneId + " returned " + ((isReady) ?  "YES": "NO"));

        return isReady;
    }

    @Override
    public boolean showAd() {
        // Checking readiness first keeps show from being called on null or an expired ad; the ad
        // is cleared later by onClosed, not here.
        if (isAdReady()) {
            mAd.show();
            Log.d(TAG, "showAd for zone=" + mZoneId);
            return true;
        }
        return false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState state){
        Log.d(TAG, "onResume");

        // This only requests when no ad is held: none was filled yet, or the shown one closed. An
        // expired ad stays in mAd and is handled by the listener's own re-request.
        if (mAd == null) {
            requestInterstitial();
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper configurationFetcherHelper) {
        // Checks only the two AdColony keys; store and app version, which init also requires, are
        // not validated here.
        String applicationId = configurationFetcherHelper.getString("adColonyApplicationId");
        String zoneId = configurationFetcherHelper.getString("adColonyZoneId");

        return applicationId != null && !applicationId.isEmpty() &&
                zoneId != null && !zoneId.isEmpty();
    }
    @Override
    public boolean internalIsAdReady(){
        // Same test as isAdReady, but it ignores mEnabled and does not log.
        return mAd != null && !mAd.isExpired();
    }

    /**
     * Found and invoked by ConsentInstructor.setConsentToAllProviders through reflection, so the
     * name, static modifier and Activity parameter must stay; the activity is not used. It
     * rebuilds the same options as init from the current consent mode.
     */
    public static void setConsent(Activity activity) {
        ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
        AdColony.setAppOptions(new AdColonyAppOptions()
                .setGDPRConsentString(consentInstructor.shouldConsent("adcolony") ? "1" : "0")
                .setGDPRRequired(consentInstructor.isInEU()));
    }

    @Override
    public String getName() {
        // Display name only; the lowercase "adcolony" used in mName and the callbacks is what the
        // consent table and delegate match on.
        return "AdColony";
    }
}
