/*
 * Connects the SDK to the AppsFlyer library. It waits for the remote configuration; then, on the
 * UI thread, it applies the under-age SAN gate, initializes the library with the configured dev
 * key and starts it. Lifecycle callbacks clear mReported on a new session or app restart, so the
 * next configuration fetch runs that start path again, while other fetches only refresh the SAN
 * gate. Purchases and custom events pass gates built from configuration flags and the global
 * audience mode. Conversion data from the library is forwarded to the analytics extension, with
 * timed retries while ServiceManager is unavailable.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AppsFlyerImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, AppsFlyer {

    private static final String TAG = AppsFlyerImpl.class.getSimpleName();
    private static final String APPSFLYER = "appsFlyer";
    private static final String APPSFLYER_DEVKEY = "appsFlyerKey";
    private static final String GCM_PROJECT_NUMBER = "gcmProjectNumber";
    private static final String ENABLE_PURCHASE_TRACKING = "enablePurchaseTracking";
    private static final String DISABLE_UNDERAGE_EVENTS = "disableUnderAgeEvents";
	private static final String DISABLE_UNDERAGE_SAN = "disableUnderAgeSAN";


    /**
     * Counts retries made by scheduleAttributionReport across all calls. It is read and written on
     * Timer threads.
     */
    private int reportAttrAttempts = 0;

    private final PublishingSDKAppInfo mAppInfo;
    private final ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * True once a start has been queued for the current session. onResume clears it for a new
     * session or app restart.
     */
    private boolean mReported;
    /**
     * Set on the UI thread just before the library is initialized. logEvent refuses to send until
     * then.
     */
    private boolean mInitialized;
    /**
     * Starts false, so purchases are dropped until a fetch with a non-empty key sets it from
     * configuration (default true).
     */
    private boolean mEnablePurchaseTracking = false;
    private boolean mDisableUnderAgeEvents;
    private boolean mDisableUnderAgeSAN;

    /**
     * Registers for lifecycle callbacks first and reads both under-age flags with false defaults.
     * It then asks the library to hold its launch until a customer user id arrives;
     * onConfigurationFetched supplies that id through setCustomerIdAndLogSession.
     */
    public AppsFlyerImpl(PublishingSDKAppInfo appInfo, JSONObject appsFlyerConfig, AppLifeCycleMgr appLifecycleMgr) {
    	// life cycle management
    	appLifecycleMgr.register(this);
    	
    	mAppInfo = appInfo;
    	mConfigurationFetcher = new ConfigurationFetcherHelper(appsFlyerConfig, APPSFLYER);
    	mReported = false;
    	mInitialized = false;
        mDisableUnderAgeEvents = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_EVENTS, false);
        mDisableUnderAgeSAN = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_SAN, false);

        AppsFlyerLib.getInstance().waitForCustomerUserId(true);

        Log.d(TAG, "4.20.1.935.9");

    	// Registering as a configuration delegate comes last, after every field is assigned.
    	ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    /**
     * Outside children modes the result is just the tracking flag. In CHILDREN or MIXED_CHILDREN
     * it also needs mDisableUnderAgeEvents to be false. Example: tracking on, MIXED_CHILDREN, flag
     * true gives !true || !true = false, so nothing is sent.
     */
    public boolean shouldReportPurchase() {
        if(!mEnablePurchaseTracking) {
            return false;
        }

        GlobalData.AudienceMode audienceMode = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
        boolean isChildrenMode = (audienceMode == GlobalData.AudienceMode.CHILDREN ||
                audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);

        return !isChildrenMode || !mDisableUnderAgeEvents;
    }

    @Override
    public void reportPurchase(String sum, String currencyCode) {
    	// Reports without a content id, so af_content_id is left out of the event.
    	reportPurchase(sum, currencyCode, null);
    }

    @Override
    public void reportPurchase(final String sum, final String currencyCode, final String inAppID) {
        if(!shouldReportPurchase()) {
            return;
        }

        // A null or unparsable sum leaves price at 0, and the purchase is dropped below. For
        // example "4.99" parses to 4.99f and passes.
        float price = 0f;
        if(sum != null) {
            try {
                price = Float.parseFloat(sum);
            } catch(NumberFormatException e) {
                Log.d(TAG, "PSDKAppsFlyer Exception: " + e.getLocalizedMessage());
            }
        }

        if(price == 0f) {
            ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called with price zero", 1);
            return;
        }

        if(currencyCode == null || currencyCode.isEmpty()) {
            ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", 1);
            return;
        }

        // The event is sent from the UI thread. af_revenue carries the original sum string, not
        // the parsed float.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_revenue", sum);
                eventValue.put("af_currency", currencyCode);
                if(inAppID != null){
                    eventValue.put("af_content_id", inAppID);
                }
                AppsFlyerLib.getInstance().logEvent(mAppInfo.getActivity().getApplicationContext(),"af_purchase",eventValue);
                Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
            }
        });
    }

    /**
     * True only in CHILDREN or MIXED_CHILDREN mode with the SAN flag set. logEvent uses the same
     * test to block events.
     */
    private boolean shouldSetSanGate(boolean disableUnderAgeSAN) {
        GlobalData.AudienceMode audienceMode = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
        boolean isChildrenMode = (audienceMode == GlobalData.AudienceMode.CHILDREN ||
                audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);
        return (isChildrenMode && disableUnderAgeSAN);
    }

    /**
     * Runs on every fetch, so a change in audience mode or flag is applied again each time.
     * Outside the gate, an empty map is passed in place of san_gate.
     */
    private void setSanGateParameter(boolean disableUnderAgeSAN) {
        if (shouldSetSanGate(disableUnderAgeSAN)) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("san_gate", "true");
            AppsFlyerLib.getInstance().setAdditionalData(data);

            Log.d(TAG, "PSDKAppsFlyer setting san_gate-true");
        }
        else {
            AppsFlyerLib.getInstance().setAdditionalData(new HashMap<String, Object>());
            Log.d(TAG, "PSDKAppsFlyer resetting san_gate");
        }
    }


    @Override
    public void onConfigurationFetched(boolean success) {
    	// A null or empty dev key ends processing with purchase tracking off. The flag updates at
    	// the end of this method are then skipped and mReported is left as it is.
    	final String appsFlyerKey = mConfigurationFetcher.getString(APPSFLYER_DEVKEY);
        mConfigurationFetcher.getString(GCM_PROJECT_NUMBER);
    	// The SAN flag is refreshed before the branch so either UI runnable applies the latest
    	// value.
    	mDisableUnderAgeSAN = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_SAN, false);

    	// in case no key is provided - disable reporting
    	if (null == appsFlyerKey || 0 == appsFlyerKey.length()) {
            mEnablePurchaseTracking = false;
            return;
    	// trigger only if session is if not paused (wake up) or if the session was just started
    	} else if (!mReported) {
    		// Set on the fetch thread before the runnable is queued, so a repeated fetch in
    		// between takes the SAN-only branch instead of starting twice.
    		mReported = true;

			// trigger report on ui thread after reciving config file
    		mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// set san
					setSanGateParameter(mDisableUnderAgeSAN);

					// The gate is applied before init so the additional data is in place when the
					// library starts. mInitialized is raised here, ahead of init, which lets
					// logEvent through from this point on.
					mInitialized = true;

					// init
					AppsFlyerLib.getInstance().setCustomerIdAndLogSession("", mAppInfo.getActivity().getApplicationContext());
					// init follows setCustomerIdAndLogSession, whose empty customer id releases
					// the wait requested in the constructor. Of the listener callbacks, only
					// conversion data success does any work.
					AppsFlyerLib.getInstance().init(appsFlyerKey, new AppsFlyerConversionListener() {
						@Override
						public void onAppOpenAttribution(Map<String, String> attributionData) {}

						@Override
						public void onAttributionFailure(String s) {}
						@Override
						public void onConversionDataSuccess(Map<String, Object> data) {
							Log.d(TAG, "onConversionDataSuccess was called");
							// Each value is converted to its string form so reportAttributionEvent
							// receives a String map. An empty or null map is ignored.
							if(data != null && !data.isEmpty()){
								Map<String , String > extras = new HashMap<>();
								for (Map.Entry<String, Object> entry: data.entrySet()) {
									// A null value in the conversion data stays null.
									extras.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
								}

								// Without a ServiceManager the report is retried on a timer. With
								// a ServiceManager but no analytics extension, the data is
								// dropped.
								if(ServiceManager.instance() == null){
									//	Wait a bit and give it another try
									scheduleAttributionReport(extras);
								}else if(ServiceManager.instance().getAnalyticsExt() != null){
									ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(extras);
								}
							}
						}

						@Override
						public void onConversionDataFail(String errorMessage) {

						}
					}, mAppInfo.getActivity());

					AppsFlyerLib.getInstance().setDebugLog(true);

					AppsFlyerLib.getInstance().start(mAppInfo.getActivity().getApplication());
					Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
				}
			});
		// this is a case where we don't report, but we do want to manage the SAN state
		} else {
			// trigger report on ui thread after reciving config file
			mAppInfo.getActivity().runOnUiThread(new Runnable() {
				// A session that was already started only re-applies the SAN gate with the
				// refreshed flag.
				@Override
				public void run() {
					// set san
					setSanGateParameter(mDisableUnderAgeSAN);
				}
				});
		}

        // Reached only when a dev key exists. Tracking is on unless configured off, and under-age
        // events are allowed unless configured off.
        mEnablePurchaseTracking = mConfigurationFetcher.getBool(ENABLE_PURCHASE_TRACKING, true);
        mDisableUnderAgeEvents = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_EVENTS, false);
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState, Object o) {
    	// if we are still in previous session, do nothing
		if (AppLifeCycleResumeState.ALCRS_NEW_SESSION == appLifeCycleResumeState ||
				AppLifeCycleResumeState.ALCRS_RESTART_APP == appLifeCycleResumeState) {
			// Only a new session or an app restart clears mReported. The next
			// onConfigurationFetched then runs init and start again, while other resumes keep the
			// current state.
			mReported = false;
		}
    }

	/**
	 * Retries every 2 s until the ServiceManager exists. The attempt counter is shared and never
	 * reset, so at most 5 retries happen over the object's lifetime. Each try makes a new Timer,
	 * cancelled once its task runs.
	 */
	private void scheduleAttributionReport(final Map<String, String> extras){
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling first ends this Timer's thread after its single task.
				timer.cancel();
				// Once five retries have been used, later schedules do nothing and the attribution
				// data is lost.
				if(reportAttrAttempts < 5){
					reportAttrAttempts++;
					if(ServiceManager.instance() != null) {
						if(ServiceManager.instance().getAnalyticsExt() != null) {
							ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(extras);
						}
					}else{
						scheduleAttributionReport(extras);
					}
				}
			}
		},2000);
	}

    @Override
    public void onConnectivityChanged() {

    }

    @Override
    public boolean logEvent(String eventName, JSONObject params) {
        // Events are refused in children modes when the SAN flag is set, using the flag refreshed
        // on each fetch.
        if(shouldSetSanGate(mDisableUnderAgeSAN)){
            Log.d(TAG, "Cant log event since we are in children mode");
            return false;
        }

        // Also refused until the start runnable has set mInitialized, or when no activity context
        // is available. A false result tells the caller nothing was sent.
        if(!mInitialized || mAppInfo == null || mAppInfo.getActivity() == null || mAppInfo.getActivity().getApplicationContext() == null){
            Log.d(TAG, "cant log event since appsflyer sdk is not initialized");
            return false;
        }

        HashMap<String, Object> values = null;
        if(params != null) {
            // Non-null JSON params are turned into a map by ConfigurationFetcherHelper.getMap.
            // Null params send the event with a null value map.
            ConfigurationFetcherHelper appsFlyerEventParams = new ConfigurationFetcherHelper(params, null);
            values = (HashMap<String, Object>) appsFlyerEventParams.getMap();
        }

        Log.d(TAG, "logEvent eventName: "+eventName+" params: "+(values != null ? values.toString() : "none"));

        AppsFlyerLib.getInstance().logEvent(mAppInfo.getActivity().getApplicationContext(),eventName,values);
        // True only means the event was handed to the library.
        return true;
    }
}
