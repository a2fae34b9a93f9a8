/*
 * Wraps the AppLovin SDK as a banner provider. The constructor gets an SDK instance for the given
 * key. createAdView builds a full-size RelativeLayout container and puts an AppLovinAdView in it
 * on the UI thread. requestAd then loads an ad and swaps a fresh view into that container.
 * createAdView must run before requestAd, because requestAd's callbacks use the container and the
 * delegate it stores. The caller hears of ad events only through the AdsProvidersDelegate
 * (requestCompleted, requestFailed and bannerTapped), and consent and age flags are pushed to
 * AppLovin before each load.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class AppLovinAdsProviders implements AdsProviders {
    private AppLovinAdView mAdView;
    private final Activity mActivity;
    private AdsProvidersDelegate mDelegate;
    private int mHeight;
    private final String mOrientation;
    private RelativeLayout mRelativeLayout;
    private int mWidth;
    private String mZoneId;
    private final AppLovinSdk mAppLovinSdk;

    public AppLovinAdsProviders(Activity activity, String applovinkey, String orientation) {
        this.mActivity = activity;
        this.mOrientation = orientation;
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        // The SDK instance is obtained with the given key and with verbose logging enabled; every
        // view and every load in this class goes through it.
        this.mAppLovinSdk = AppLovinSdk.getInstance(applovinkey, settings, this.mActivity);
    }

    @Override
    public View createAdView(AdsProvidersDelegate ad) {
        this.mDelegate = ad;
        this.mRelativeLayout = new RelativeLayout(this.mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.mRelativeLayout.setLayoutParams(params);
        // The reported size depends only on the banner size class computed from the activity and
        // orientation, e.g. BannerSizeLarge gives 720 by 90, and any class other than Medium or
        // Large falls back to 320 by 50. The AppLovin view itself is always created with
        // AppLovinAdSize.BANNER, so these numbers only affect what getWidth and getHeight return.
        switch (Utils.calculateBannerSize(this.mActivity, this.mOrientation)) {
        case BannerSizeMedium:
            this.mWidth = 480;
            this.mHeight = 60;
            break;
        case BannerSizeLarge:
            this.mWidth = 720;
            this.mHeight = 90;
            break;
        default:
            this.mWidth = 320;
            this.mHeight = 50;
            break;
        }
        // Views must be built on the UI thread, so from any other thread the work is posted there
        // and this thread blocks on this object's monitor until the posted task has added the view
        // and notified.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            createAppLovinAdViewOnUiThread();
        } else {
            this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AppLovinAdsProviders.this.createAppLovinAdViewOnUiThread();
                    // Notifying under the same monitor wakes the caller waiting in createAdView,
                    // and the loop there rechecks the child count, so a notify that comes before
                    // the wait starts is not lost.
                    synchronized (AppLovinAdsProviders.this) {
                        AppLovinAdsProviders.this.notify();
                    }
                }
            });
            synchronized (this) {
                try {
                    // The view may already be added before this wait begins. An interrupt ends the
                    // wait early, and the layout is then returned without the view having been
                    // added yet.
                    while (this.mRelativeLayout.getChildCount() == 0) {
                        wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        return this.mRelativeLayout;
    }

    /**
     * Creates the first banner view, attaches it to the container and forwards its taps to the
     * delegate; it depends on mRelativeLayout and mDelegate having already been set by
     * createAdView.
     */
    private void createAppLovinAdViewOnUiThread() {
        this.mAdView = new AppLovinAdView(this.mAppLovinSdk, AppLovinAdSize.BANNER, this.mActivity);
        this.mRelativeLayout.addView(this.mAdView);
        this.mAdView.setAdClickListener(new AppLovinAdClickListener() {
            public void adClicked(AppLovinAd ad) {
                AppLovinAdsProviders.this.mDelegate.bannerTapped();
            }
        });
    }

    public void requestAd() {
        // This replaces mAdView asynchronously on the UI thread; adReceived renders on the UI
        // thread after it, into the new view.
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AppLovinAdsProviders.this.mAdView = new AppLovinAdView(AppLovinAdsProviders.this.mAppLovinSdk,
                        AppLovinAdSize.BANNER, AppLovinAdsProviders.this.mActivity);
            }
        });
        // Consent for the "applovin" key and the UA-mode flag, used as age restriction, are set on
        // every request before the load starts, so they apply to this load.
        ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
        AppLovinPrivacySettings.setHasUserConsent(consentInstructor.shouldConsent("applovin"), this.mActivity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(consentInstructor.isUAMode(), this.mActivity);
        AppLovinAdLoadListener listener = new AppLovinAdLoadListener() {
            public void adReceived(final AppLovinAd ad) {
                AppLovinAdsProviders.this.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // On the UI thread the container's old view is removed, the current
                        // mAdView is added, its tap listener is attached again and the received ad
                        // is drawn into it.
                        if (AppLovinAdsProviders.this.mAdView != null) {
                            AppLovinAdsProviders.this.mRelativeLayout.removeAllViews();
                            AppLovinAdsProviders.this.mRelativeLayout.addView(AppLovinAdsProviders.this.mAdView);
                            AppLovinAdsProviders.this.mAdView.setAdClickListener(new AppLovinAdClickListener() {
                                public void adClicked(AppLovinAd ad) {
                                    AppLovinAdsProviders.this.mDelegate.bannerTapped();
                                }
                            });
                            AppLovinAdsProviders.this.mAdView.renderAd(ad);
                        }
                    }
                });
                // requestCompleted runs on the callback's own thread right after the render is
                // posted, so the delegate may hear of success before the ad is on screen.
                AppLovinAdsProviders.this.mDelegate.requestCompleted();
            }

            // The AppLovin error code is not passed on; the delegate only learns that the request
            // failed.
            public void failedToReceiveAd(int errorCode) {
                AppLovinAdsProviders.this.mDelegate.requestFailed();
            }
        };
        // With a zone id set through setAdKey, the next ad for that zone is loaded; otherwise any
        // banner-size ad is loaded.
        if (this.mZoneId != null) {
            this.mAppLovinSdk.getAdService().loadNextAdForZoneId(this.mZoneId, listener);
        } else {
            this.mAppLovinSdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, listener);
        }
    }

    /**
     * Only the second argument is kept, as the zone id used by requestAd; passing null makes
     * requestAd load by size again.
     */
    public void setAdKey(String adKey, String mSector) {
        this.mZoneId = mSector;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    /**
     * Static, so it can be called without a provider instance; it sets the same two privacy flags
     * as requestAd for the given activity.
     */
    public static void setConsent(Activity ctx) {
        ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
        AppLovinPrivacySettings.setHasUserConsent(consentInstructor.shouldConsent("applovin"), ctx);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(consentInstructor.isUAMode(), ctx);
    }
}
