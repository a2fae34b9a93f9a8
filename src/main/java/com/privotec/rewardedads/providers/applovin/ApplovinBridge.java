/*
 * Connects the AppLovin SDK's rewarded interstitial to the publishing SDK's rewarded-ads
 * framework. init reads the key and optional zone id from configuration, wraps the framework
 * delegate in an ApplovinDelegate, and calls requestInterstitial. requestInterstitial applies
 * consent settings, creates the SDK and interstitial only once, and preloads an ad on a new
 * thread, with the delegate as load listener. showAd plays only when isAdReady holds, passing the
 * same delegate for every callback, and onResume requests again when no ad is ready. init must run
 * first, since it sets the activity and delegate the other methods use.
 */
package com.privotec.rewardedads.providers.applovin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class ApplovinBridge extends AdsProviderBridgeImpl {
    private static final String TAG = ApplovinBridge.class.getSimpleName();

    private String mKey;
    private String mZoneId;
    private AppLovinIncentivizedInterstitial myIncent;

    private Activity mActivity = null;
    private ApplovinDelegate mApplovinDelegate;

    /**
     * Name and enabled flag are set before the key check, so a missing key still leaves mEnabled
     * true but no activity, delegate or interstitial.
     */
    @Override
    public void init(AdsProviderDelegate aDelegate, ConfigurationFetcherHelper aConfig, Activity aActivity){
        mEnabled = true;
        mKey = aConfig.getString("applovinKey");
        mZoneId = aConfig.getString("placementid");
        mName = "applovin-rv";

        // TextUtils.isEmpty treats null and "" alike, so an absent config entry ends
        // initialization here.
        if(TextUtils.isEmpty(mKey)){
            Log.d(TAG, "Initialization failed for missing keys: applovinKey");
            return;
        }

        ApplovinDelegate lDel = new ApplovinDelegate(aDelegate);
        mApplovinDelegate = lDel;
        mActivity = aActivity;
        // One object serves as both the AppLovin listener and the base class's provider delegate.
        mProviderDelegate = lDel;
        this.requestInterstitial();
    }


    /**
     * Consent is set before AppLovinSdk.getInstance so the SDK starts with it; once myIncent
     * exists, later calls skip creation and only preload again.
     */
    public void requestInterstitial(){
        if(myIncent == null){
            if(mKey != null && !mKey.isEmpty()){
                //set privacy settings
                ConsentInstructor lConsentInstructor = ServiceManager.instance().getConsentInstructor();
                AppLovinPrivacySettings.setHasUserConsent(lConsentInstructor.shouldConsent("applovin-rv"), mActivity);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(lConsentInstructor.isUAMode(), mActivity);

                AppLovinSdkSettings settings = new AppLovinSdkSettings();
                settings.setVerboseLogging(true);

                AppLovinSdk lSdk = AppLovinSdk.getInstance(mKey, settings, mActivity);
                Log.d(TAG, "Initialized with key = " + mKey);
                // Only null selects the default create; an empty zone id string still goes to the
                // zoned create.
                if(mZoneId != null){
                    myIncent = AppLovinIncentivizedInterstitial.create(mZoneId, lSdk);
                } else {
                    myIncent = AppLovinIncentivizedInterstitial.create(lSdk);
                }
            }
        }
        // nothing to preload without a key
        if(myIncent == null){
            return;
        }
        // Each call starts a fresh thread; the outcome arrives later in the delegate's adReceived
        // or failedToReceiveAd.
        new Thread(new Runnable() {
            public void run() {
                ApplovinBridge.this.myIncent.preload(ApplovinBridge.this.mApplovinDelegate);
            }
        }).start();
    }
    public boolean isAdReady(){
        // Unlike internalIsAdReady, this also requires mEnabled.
        boolean result = (mEnabled && myIncent != null && myIncent.isAdReadyToDisplay());
        Log.d(TAG, "isAdReady returned " + (result?"YES":"NO"));
        return result;
    }

    public boolean showAd(){
        if(isAdReady()) {
            // The delegate fills all four listener slots, so reward, playback, display and click
            // events all reach it.
            myIncent.show(mActivity, mApplovinDelegate, mApplovinDelegate, mApplovinDelegate, mApplovinDelegate);
            Log.d(TAG, "showAd");
            return true;
        }
        else {
            return false;
        }
    }

    public void onResume(AppLifeCycleResumeState aState) {
        Log.d(TAG, "onResume");
        // Refills after a shown ad, which the SDK no longer reports as ready.
        if(!isAdReady()){
            requestInterstitial();
        }
    }

    public void onPaused(){
        Log.d(TAG, "onPaused");
    }

    /**
     * Checks only the key, not the zone id, and needs no prior init.
     */
    public boolean validateCredentials(ConfigurationFetcherHelper aConfig) {
        String lKey = aConfig.getString("applovinKey");
        return lKey != null && !lKey.isEmpty();
    }

    public boolean internalIsAdReady(){
        return (myIncent != null && myIncent.isAdReadyToDisplay());
    }

    /**
     * Static, so consent can be set without an instance; it asks under the name "applovin", not
     * "applovin-rv".
     */
    public static void setConsent(Activity aActivity){
        //set privacy settings
        ConsentInstructor lConsentInstructor = ServiceManager.instance().getConsentInstructor();
        AppLovinPrivacySettings.setHasUserConsent(lConsentInstructor.shouldConsent("applovin"), aActivity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(lConsentInstructor.isUAMode(), aActivity);
    }

    /**
     * Returns the display name, which differs from mName set in init.
     */
    @Override
    public String getName() {
        return "Applovin";
    }
}
