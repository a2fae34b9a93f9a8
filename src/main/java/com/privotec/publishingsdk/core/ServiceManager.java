/*
 * Builds the SDK's services and holds them as one process-wide instance, which each call to start
 * replaces. start publishes the new manager in sInstance before creating any service, so code run
 * during construction can reach it through instance(). The logger is created before the first
 * reflective create, because create logs its failures through it. The analytics object is held
 * untyped and cast by three getters to Analytics, AnalyticsExt and Language. A service that fails
 * to load leaves its getter returning null.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;

import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.ConsentType;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.publishingsdk.services.Singular;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.json.JSONObject;

/**
 * The start of the SDK: start() creates every service, in an order that lets each one find the
 * services it uses through instance(), and then starts the first configuration fetch. Services
 * with non-public constructors are made by reflection, and skipped with a log line when absent.
 */
public class ServiceManager {
	private static final String TAG = ServiceManager.class.getSimpleName();
	/**
	 * Class names that create loads by reflection; when a class is absent from the classpath, the
	 * matching field stays null.
	 */
	public static final String PSDK_CLS_NAME_ANALYTICS = "com.privotec.publishingsdk.analytics.AnalyticsImpl";
	public static final String PSDK_CLS_NAME_CHARTBOOST = "com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl";
	public static final String PSDK_CLS_NAME_APPLOVIN_INTERSTITIALS = "com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders";

	/**
	 * Set at the top of start, so each later start replaces it.
	 */
	private static ServiceManager sInstance;

	private PublishingSDKAppInfo mAppInfo;
	private AppLifeCycleMgr mAppLifeCycleMgr;
	private GlobalData mGlobalData;
	private Logger mLogger;
	private ConfigurationFetcher mConfigurationFetcher;
	private ConsentManager mConsentManager;
	private ConsentInstructor mConsentInstructor;
	private Object mAnalytics;
	private AppsFlyer mAppsFlyer;
	private Source mChartboost;
	private InterstitialsAdsProviders mAppLovinInterstitials;

	private ServiceManager() {
	}

	/**
	 * null until start has run.
	 */
	public static ServiceManager instance() {
		return sInstance;
	}

	/**
	 * Order matters: the app info and the lifecycle manager come first because later services take
	 * them as arguments. The configuration fetcher is registered for lifecycle callbacks before
	 * its section map is handed to the reflective services. fetch runs last, once every service
	 * exists.
	 */
	public static ServiceManager start(Activity activity, JSONObject configuration,
			LocationInternalDelegate locationDelegate, AnalyticsDelegate analyticsDelegate) {
		ServiceManager manager = new ServiceManager();
		sInstance = manager;
		manager.mAppInfo = new PublishingSDKAppInfo(activity);
		manager.mAppLifeCycleMgr = new AppLifeCycleMgr(activity);
		manager.mGlobalData = new GlobalData(configuration, manager.mAppInfo);
		manager.mLogger = new Logger();
		manager.mConfigurationFetcher = new ConfigurationFetcher(configuration);
		manager.mAppLifeCycleMgr.register(manager.mConfigurationFetcher);
		Map<String, Object> sections = manager.mConfigurationFetcher.getConfigurationMap();

		manager.mConsentManager = new ConsentManager(manager.mAppInfo, configuration);
		manager.mConsentInstructor = new ConsentInstructor(configuration, manager.mAppInfo, manager.mConsentManager);
		// The listener does not inspect the new type: every change calls
		// setConsentToAllProviders(true).
		manager.mConsentInstructor.registerToConsentStatus(new ConsentManager.ConsentListener() {
			@Override
			public void onConsentChanged(ConsentType consent) {
				manager.mConsentInstructor.setConsentToAllProviders(true);
			}
		});

		// The argument types must match the declared constructor's parameter types exactly,
		// because getDeclaredConstructor does no widening; a mismatch is logged and leaves the
		// field null.
		manager.mAnalytics = manager.create(PSDK_CLS_NAME_ANALYTICS,
				new Class<?>[] {PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class, AppLifeCycleMgr.class},
				manager.mAppInfo, sections, analyticsDelegate, manager.mAppLifeCycleMgr);
		// Built directly rather than by reflection, so once start returns it is never null.
		manager.mAppsFlyer = new AppsFlyerImpl(manager.mAppInfo, configuration, manager.mAppLifeCycleMgr);
		manager.mChartboost = (Source) manager.create(PSDK_CLS_NAME_CHARTBOOST,
				new Class<?>[] {PublishingSDKAppInfo.class, Map.class, LocationInternalDelegate.class},
				manager.mAppInfo, sections, locationDelegate);
		// With no "applovin" object, both the key and the configuration passed are null; optString
		// with a null fallback also yields null for a missing "applovinKey".
		JSONObject applovin = configuration.optJSONObject("applovin");
		manager.mAppLovinInterstitials = (InterstitialsAdsProviders) manager.create(PSDK_CLS_NAME_APPLOVIN_INTERSTITIALS,
				new Class<?>[] {Activity.class, String.class, LocationInternalDelegate.class, JSONObject.class},
				activity, applovin == null ? null : applovin.optString("applovinKey", null), locationDelegate, applovin);

		manager.mConfigurationFetcher.fetch();
		return manager;
	}

	/**
	 * Looks up the declared constructor for the given parameter types and makes it accessible, so
	 * non-public constructors work, then invokes it with args. Any exception is logged at level 3
	 * (error) and yields null. That includes a missing class, a missing constructor, or one thrown
	 * by the constructor itself.
	 */
	private Object create(String className, Class<?>[] types, Object... args) {
		try {
			Constructor<?> ctor = Class.forName(className).getDeclaredConstructor(types);
			ctor.setAccessible(true);
			return ctor.newInstance(args);
		} catch (Exception e) {
			mLogger.log(TAG, "failed to create class " + className + ". Exception - " + e, 3);
			return null;
		}
	}

	public PublishingSDKAppInfo getAppInfo() {
		return mAppInfo;
	}

	public AppLifeCycleMgr getAppLifeCycleMgr() {
		return mAppLifeCycleMgr;
	}

	public GlobalData getGlobalData() {
		return mGlobalData;
	}

	public Logger getLogger() {
		return mLogger;
	}

	public ConfigurationFetcher getConfigurationFetcher() {
		return mConfigurationFetcher;
	}

	public ConsentManager getConsentManager() {
		return mConsentManager;
	}

	public ConsentInstructor getConsentInstructor() {
		return mConsentInstructor;
	}

	/**
	 * Casting a null field gives null, so this returns null when analytics failed to load.
	 */
	public Analytics getAnalytics() {
		return (Analytics) mAnalytics;
	}

	public AnalyticsExt getAnalyticsExt() {
		return (AnalyticsExt) mAnalytics;
	}

	public Language getLanguage() {
		return (Language) mAnalytics;
	}

	public AppsFlyer getAppsFlyer() {
		return mAppsFlyer;
	}

	/**
	 * No Singular module is part of this SDK.
	 */
	public Singular getSingular() {
		return null;
	}

	public Source getChartboost() {
		return mChartboost;
	}

	public InterstitialsAdsProviders getAppLovinInterstitials() {
		return mAppLovinInterstitials;
	}
}
