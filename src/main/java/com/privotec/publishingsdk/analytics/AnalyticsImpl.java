/*
 * Sends analytics calls to up to two reporting agents, which are loaded by class name during
 * construction and kept in a set. The constructor builds one shared StorageManager and passes it
 * to each agent's constructor, together with the app info, configuration, delegate and lifecycle
 * manager. It then registers the storage manager for lifecycle events and replays any cached
 * install report. Event calls carry a bit mask that chooses the agents: bit 4 selects the
 * PSDK_CLS_NAME_DELTA_DNA agent and bit 2 selects the PSDK_CLS_NAME_TT_ANALYTICS agent.
 * Engagement, extras, user and attribution calls look an agent up by class name and skip the work
 * when that agent did not load.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl implements Analytics, AnalyticsExt, Language {

	public static final String PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";
	public static final String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
	
	public static final String TAG = AnalyticsImpl.class.getSimpleName();
	
	protected PublishingSDKAppInfo mAppInfo;
	protected String mPsdkLanguage;
	protected StorageManager mStorageManager;
	protected AppLifeCycleMgr mAppLifeCycleMgr;
	/**
	 * Holds each agent that createAgent managed to build. Additions happen under this object's
	 * lock, and getAgent finds entries by their runtime class name.
	 */
	protected Set<AnalyticsAgent> mAgents;
	protected AnalyticsDelegate mDelegate;
	/**
	 * Reported as Geo in purchase events, with "NA" sent while it is null.
	 */
	protected String mGeoCode;
	
	/**
	 * Leaves every field null. A subclass using it must set mAgents before any agent call, because
	 * getAgent iterates over it.
	 */
	protected AnalyticsImpl() {
		
	}
	
	protected AnalyticsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration,
			AnalyticsDelegate delegate, AppLifeCycleMgr appLifecycleMgr) {
		mAppInfo = appInfo;
		mAppLifeCycleMgr = appLifecycleMgr;
		// These fields are assigned before the agents are created because createAgent passes
		// mAppInfo, mAppLifeCycleMgr and mDelegate into each agent's constructor.
		mDelegate = delegate;
		
		// storage manager
		mStorageManager = new StorageManager(mAppInfo);
		
		// agents
		mAgents = new HashSet<AnalyticsAgent>();
		
		// create deltadna agent
		createAgent(PSDK_CLS_NAME_DELTA_DNA, configuration);
		
		// create ttanalytics agent
		createAgent(PSDK_CLS_NAME_TT_ANALYTICS, configuration);
		
		// register to life cycle events
		mAppLifeCycleMgr.register(mStorageManager);
		
		// App gets installed report
		PublishingSDKFileUtils writer = new PublishingSDKFileUtils();
		// The install report is read only after both agents have been attempted, so its replay can
		// reach the agent selected by bit 2. The file lives at <cache dir>/ttpsdk/ir.json.
		String cacheDir = mAppInfo.getCacheDir() + "/ttpsdk";
		String cacheFile = cacheDir + "/ir.json";
		if(writer.isFileExist(cacheFile)){
			String jsonString = writer.getStringFromFile(cacheFile);
			if(jsonString != null && !jsonString.isEmpty()){
				try {
					JSONObject installReportJson = new JSONObject(jsonString);
					// Mask 2 sends the report only to the PSDK_CLS_NAME_TT_ANALYTICS agent, marked
					// internal. The file is deleted only after a successful parse and log, so an
					// empty or unparsable file stays in place and is read again on the next
					// construction.
					logEvent(2L, "ApplicationInstalled", installReportJson, false, true);
					writer.removeFile(cacheFile);
				} catch (JSONException e) {
					Log.e(TAG, "failed to parse json in - " + cacheFile + ". exception - " + jsonString);
				}
			}
		}
	
		Log.d(TAG, "PSDK FULL VERSION 4.20.1.935.9");
	}
	
	/**
	 * Loads the class by name and calls its public constructor taking (PublishingSDKAppInfo, Map,
	 * StorageManager, AppLifeCycleMgr, AnalyticsDelegate); the result must implement
	 * AnalyticsAgent. Any failure, including an exception thrown inside the agent's constructor or
	 * a failed cast, is logged and leaves the set unchanged, so the SDK runs without that agent.
	 */
	public void createAgent(String classNameStr, Map<String, Object> configuration) {
		Class<?> classInstance;
		AnalyticsAgent agent = null;
		
		try {
			classInstance = Class.forName(classNameStr);		
			Constructor<?> ctor = classInstance.getConstructor(PublishingSDKAppInfo.class, 
					Map.class, StorageManager.class, 
					AppLifeCycleMgr.class, AnalyticsDelegate.class);
			agent = (AnalyticsAgent) ctor.newInstance(
					mAppInfo, configuration, mStorageManager,
					mAppLifeCycleMgr, mDelegate);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "failed to create class " + classNameStr + ". Exception - " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "failed to create class " + classNameStr + ". Exception - " + e.getMessage());
		} catch (InstantiationException e) {
			Log.e(TAG, "failed to create class " + classNameStr + ". Exception - " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "failed to create class " + classNameStr + ". Exception - " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "failed to create class " + classNameStr + ". Exception - " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "failed to create class " + classNameStr + ". Exception - " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "failed to create class " + classNameStr + ". Exception - " + e.getMessage());
		}
		
		if (null != agent) {
			synchronized (this) {
				mAgents.add(agent);
			}
		}
	}
	
	@Override
	public void logEvent(long analytics, String eventName, JSONObject jsonParams, boolean flush){
		// Same as the five-argument form with internal set to false.
		logEvent(analytics, eventName, jsonParams, flush, false);
	}

	@Override
	public void logEvent(long analytics, String eventName, JSONObject jsonParams, boolean flush, boolean internal) {
		
		try {
			// Masks can combine. A mask of 6 reaches both agents, while 3 gives 3 & 4 = 0 and 3 &
			// 2 = 2, so it reaches only the PSDK_CLS_NAME_TT_ANALYTICS agent.
			if((analytics & 4L) == 4L) {
				AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
				if(agent != null) {
					// A null payload is replaced with an empty object, so agents always receive a
					// non-null JSONObject.
					if(jsonParams == null){
						jsonParams = new JSONObject();
					}
					
					// duplicate object for delta dna flow
					JSONObject params = new JSONObject(jsonParams.toString());
					// Each agent gets its own copy, re-parsed from the JSON text. Neither agent
					// sees changes the other makes, and the caller's object is never handed to an
					// agent.
					agent.logEvent(eventName, params, flush, internal);
				}
			}
				
			if((analytics & 2L) == 2L) {
				AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
				
				if(agent != null) {
					if(jsonParams == null) {
						jsonParams = new JSONObject();
					}
					agent.logEvent(eventName, new JSONObject(jsonParams.toString()), flush, internal);
				}
			}
		} catch (JSONException e) {
			// A JSON error in the bit-4 branch also skips the bit-2 branch, since both share this
			// one catch.
			Log.e(TAG, "failed to log event due to json exception - " + e.getMessage());
		}
	}

	@Override
	public void endLogEvent(String eventName, Object params) {
		if (!(params instanceof JSONObject) && !(params instanceof Map<?, ?>)) {
			Log.e(TAG, "params received in endLogEvent are neither a json object" +
						" or a map - will not include params for this event.");
		}
		
		// treat request according to param type
		if (params instanceof JSONObject) {
			// A JSONObject goes to every loaded agent's endTimedEvent, with no mask filtering as
			// in logEvent.
			for(AnalyticsAgent agent : mAgents) {
				agent.endTimedEvent(eventName, (JSONObject) params);
			}
		}
		
		// for simplicity we allow a null to be sent for map
		else if ((params instanceof Map<?, ?>) || (null == params)) {
			try {
				// A Map or null is turned into a JSONObject and passed back into this method,
				// which then takes the JSONObject branch. Any other type matches neither branch,
				// so nothing is ended; runtime errors from the conversion or the agents are
				// printed.
				endLogEvent(eventName, (null == params) ? new JSONObject() : new JSONObject((Map<?, ?>) params));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean requestEngagement(String eventName, JSONObject eventParams) {
		// Only the PSDK_CLS_NAME_DELTA_DNA agent handles engagement requests. Returns false when
		// it is not loaded.
		AnalyticsAgent analyticsAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(analyticsAgent != null) {
			return analyticsAgent.requestEngagement(eventName, eventParams);
		}

		return false;
	}

	@Override
	public void setLanguage(String language) {
		// The language is stored even when no analytics service is registered. The event is sent
		// through ServiceManager's analytics rather than this instance, with mask 3, so only the
		// bit-2 agent receives it.
		mPsdkLanguage = language;
		if(ServiceManager.instance().getAnalytics() != null){
			try {
				JSONObject eventParams = new JSONObject();
				eventParams.put("Language Code", mPsdkLanguage);
				ServiceManager.instance().getAnalytics().logEvent(3L, "Selected App Language", eventParams, false, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void logEvent(String eventName, Map<String, String> params, boolean flush) {
		// The string map becomes the JSON payload. Mask 3 means only the bit-2 agent receives it.
		logEvent(3L, eventName, new JSONObject(params), flush);
	}
	
	@Override
	public void logComplexEvent(String eventName, JSONObject params) {
	    // Mask 4 routes complex events to the PSDK_CLS_NAME_DELTA_DNA agent only.
	    this.logEvent(4L, eventName, params, false);
	}

	/**
	 * Linear scan comparing each agent's runtime class name exactly with agentName. Returns null
	 * when none matches, and each caller here treats null as "skip".
	 */
	public AnalyticsAgent getAgent(String agentName) {
		for (AnalyticsAgent agent : mAgents) {
			if (agent.getClass().getName().equals(agentName)) {
				return agent;
			}
		}
		return null;
	}

	@Override
	public String getCustomerUserId(){
		AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(agent != null) {
			return agent.getCustomerUserId();
		}
		
		return null;
	}

	@Override
	public void reportPurchase(final String sum, final String currencyCode, final String productId) {
		report("reportPurchase", sum, currencyCode, productId);
	}

	@Override
	public void reportValidPurchase(final String sum, final String currencyCode, final String productId) {
		report("reportValidPurchase", sum, currencyCode, productId);
	}

	/**
	 * Missing inputs are sent as "NA" so every key is present, and the event goes out with mask 3
	 * (bit-2 agent only) marked internal. AppsFlyer and the getSingular() service then receive
	 * only the sum and currency; they are called even if building the JSON failed.
	 */
	public void report(final String type, final String sum, final String currencyCode, final String productId) {
		try {
			JSONObject jsonTTAParams = new JSONObject();

			jsonTTAParams.put("Purchase sum", sum != null ? sum :"NA");
			jsonTTAParams.put("Currency code", currencyCode != null ? currencyCode : "NA");
			jsonTTAParams.put("Product ID", productId != null ? productId : "NA");
			jsonTTAParams.put("Geo", mGeoCode != null ? mGeoCode : "NA");
			// Both values come from ServiceManager's global data experiment. Only a null group or
			// name is mapped to "NA".
			String group = getExperimentGroup();
			String test = getExperimentName();
			jsonTTAParams.put("Test Name", test != null ? test : "NA");
			jsonTTAParams.put("Test Group", group != null ? group : "NA");
			logEvent(3L, type, jsonTTAParams, false, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(ServiceManager.instance().getAppsFlyer() != null) {
			ServiceManager.instance().getAppsFlyer().reportPurchase(sum, currencyCode);
		}

		if(ServiceManager.instance().getSingular() != null){
			ServiceManager.instance().getSingular().reportPurchase(sum, currencyCode);
		}
	}

	@Override
	public void reportPurchaseStatus(String sum, String currencyCode, String pID, String verificationStatus) {
		
		try {
			JSONObject jsonTTAParams = new JSONObject();

			jsonTTAParams.put("Purchase sum", sum != null ? sum : "NA");
			jsonTTAParams.put("Currency code", currencyCode != null ? currencyCode : "NA");
			jsonTTAParams.put("Product ID", pID != null ? pID : "NA");
			jsonTTAParams.put("Geo", mGeoCode != null ? mGeoCode : "NA");
			// verificationStatus is stored as given. With org.json a null value removes the key,
			// so Status is then absent rather than "NA". Unlike report, nothing is forwarded to
			// AppsFlyer or Singular.
			jsonTTAParams.put("Status", verificationStatus);
			logEvent(3L, "receiptStatus", jsonTTAParams, false, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addExtras(JSONObject extras) {

		// Extras reach only the PSDK_CLS_NAME_DELTA_DNA agent. The call is skipped when that agent
		// is absent.
		AnalyticsAgent analyticsAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(analyticsAgent != null) {
			analyticsAgent.addExtras(extras);
		}
	}

	@Override
	public void removeExtras(String commaSeparatedNames) {

		AnalyticsAgent analyticsAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(analyticsAgent != null && commaSeparatedNames != null) {
			// Names are split on ';', so "a;b" removes the extras a and b. A null string does
			// nothing.
			analyticsAgent.removeExtras(commaSeparatedNames.split(";"));
		}
	}

	/**
	 * Overridable lookup used by report. Each call walks ServiceManager's global data to the
	 * current experiment.
	 */
	protected String getExperimentGroup() {
		return ServiceManager.instance().getGlobalData().getExperiment().getGroup();
	}

	protected String getExperimentName() {
		return ServiceManager.instance().getGlobalData().getExperiment().getName();
	}

	@Override
	public void reportAttributionEvent(Map<String, String> attributionMap) {
		Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 1");
		// The same attribution map goes to both agents, and each is skipped on its own if absent.
		AnalyticsAgent analyticsAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(analyticsAgent != null) {
			Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 2");
			analyticsAgent.reportAttributionEvent(attributionMap);
		}

		analyticsAgent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
		Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 3");
		if(analyticsAgent != null) {
			Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 4");
			analyticsAgent.reportAttributionEvent(attributionMap);
		}
	}

	@Override
	public void forgetUser() {
		// Only the PSDK_CLS_NAME_TT_ANALYTICS agent is told to forget the user.
		AnalyticsAgent analyticsAgent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);

		if(analyticsAgent != null) {
			analyticsAgent.forgetUser();
		}
	}
}
