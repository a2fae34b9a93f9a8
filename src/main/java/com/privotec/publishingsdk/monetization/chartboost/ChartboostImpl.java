/*
 * Adapts the Chartboost interstitial SDK, through the static TTChartboost wrapper, into an ad
 * source that reports load, show, click, close and failure events per location to a
 * LocationInternalDelegate. Remote configuration supplies the app id, the signature and an
 * interstitial switch. Once both credentials are non-empty, onConfigurationFetched posts a message
 * whose handler runs InitializeAd, which starts the SDK and registers one TTChartboostDelegate.
 * Caching requests move to the UI thread, are skipped while the location is already in
 * mLocationsAreCaching, and are retried a minute after a load failure. A connectivity receiver
 * re-reports tracked locations as failed or loaded when the network drops or returns.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostImpl extends Source implements ConfigurationFetcherDelegate 
{

	private static final String TAG = ChartboostImpl.class.getSimpleName();
	/**
	 * Key of this source's section in the configuration map, and of its entry in the location map
	 * passed to setLocations.
	 */
	private static final String CONFIG_KEY_CHARTBOOST = "chartboost";
	private static final String CONFIG_KEY_CHARTBOOST_SIGNATURE = "chartboostSignature";
	private static final String CONFIG_KEY_CHARTBOOST_ID = "chartboostId";
	/**
	 * Read with a default of true, so interstitials stay enabled when the configuration omits this
	 * key.
	 */
	private static final String LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL = "chartboostEnableInterstitial";

	private LocationInternalDelegate mDelegate;
	private final PublishingSDKAppInfo mAppInfo;
	private String mChartboostId;
	/**
	 * After setLocations this is the very set held in the caller's map, not a copy.
	 */
	private Set<String> mChartboostLocations;
	private String mChartboostSignature;
	private final ConfigurationFetcherHelper mConfigurationFetcher;
	private boolean mEnabledInterstitial = false;
	/**
	 * Locations with a cacheInterstitial request in flight. Entries are added on the UI thread in
	 * cacheAd and removed when Chartboost reports the cache succeeded or failed, which keeps a
	 * location from being requested twice.
	 */
	private final Set<String> mLocationsAreCaching;
	/**
	 * Set only from the SDK's didInitialize callback, not when InitializeAd runs; until then
	 * cacheAd issues no requests.
	 */
	private boolean mInitialized = false;
	/**
	 * Created on the first InitializeAd and reused afterwards, so repeated initialization never
	 * registers a second listener with TTChartboost.
	 */
	private TTChartboostDelegate mTTChartboostDelegate;


//----------------------------------------------------------------------
    private ChartboostImpl(final PublishingSDKAppInfo appInfo, final Map<String, Object> config, final LocationInternalDelegate delegate) {
        super(appInfo);
        this.mDelegate = delegate;
        this.mAppInfo = appInfo;
        this.mChartboostLocations = new HashSet<String>();
        this.mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_KEY_CHARTBOOST);
        this.mLocationsAreCaching = new HashSet<String>();
        // The receiver stays registered on the activity for the lifetime of this object.
        this.mAppInfo.getActivity().registerReceiver(this.mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Subscribes to configuration updates; credentials arrive and initialization is triggered
        // in onConfigurationFetched.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

//----------------------------------------------------------------------
	protected final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {


		// When the network is lost, every tracked location is reported failed. When it returns,
		// only locations that already hold a cached interstitial are reported loaded. Nothing is
		// reported until Chartboost has finished initializing.
		public void onReceive(Context context, Intent intent) {
			boolean isNetworkUnavailable;
			
			// Same monitor the cache callbacks take when they update mLocationsAreCaching.
			synchronized (ChartboostImpl.this) {
				
				isNetworkUnavailable = !Utils.isNetworkAvailable(mAppInfo.getActivity());
				
				if (isNetworkUnavailable) {
					
					if(TTChartboost.isCharboostInitialized()) {
						for(String location : mChartboostLocations) {
							
							if ( mDelegate != null) {
								mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR, ChartboostImpl.this);
							}
						}
					}
					
				} else {
					
					if(TTChartboost.isCharboostInitialized()) {
						
						for(String location : mChartboostLocations) {
							if ((mDelegate != null) && (TTChartboost.hasInterstitial(location))) {
								mDelegate.onLocationLoaded(location, ChartboostImpl.this);
							}
							
						}
						
					}
				}
				
			}
			
		}

	};
	
//----------------------------------------------------------------------
	private void InitializeAd() {
		
		// TTChartboost.init starts the SDK at most once per process and only while the network is
		// available; initialization completes later through didInitialize.
		TTChartboost.init(this.mChartboostId, this.mChartboostSignature, this.mAppInfo.getActivity());
		
		if(this.mTTChartboostDelegate == null) {
			this.mTTChartboostDelegate = new TTChartboostDelegate() {
				
				@Override
				public void didInitialize() {
					// Once the SDK is ready, every tracked location is cached at once with delay
					// 0.
					mInitialized = true;
					for(String location : mChartboostLocations) {
						cacheChartboost(location, 0);
						
					}
				}
				
				@Override
				public void didDisplayInterstitial(String location) {
					
					// notify analytics about the Chartboost impression
					if(ServiceManager.instance().getAnalytics() != null) {
						// Two events are logged: an "adShow" event with provider details, sent
						// with first argument 4, and a "Chartboost Impression" event holding only
						// the location, sent with 3.
						JSONObject params = new JSONObject();
						try {
							params.put("location", location);
							
							JSONObject eventData = new JSONObject();
							eventData.put("adProvider", "chartboost");
							eventData.put("adProviderVersion", "NA");
							eventData. put("adType", "INTERSTITIAL");
							eventData. put("adStatus", "SHOWN");
							eventData. put("rvShown", 0);
							eventData.put("interShown", 0);
							eventData. put("bannerShown", 0);
							eventData.put("location", location);
							
							if (ServiceManager.instance().getAnalytics() != null) {
								ServiceManager.instance().getAnalytics().logEvent(4, "adShow", eventData, false, true);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						ServiceManager.instance().getAnalytics().logEvent(3, "Chartboost Impression", params, false, true);
					}
					
					Log.v(TAG, "didDisplayInterstitial, location:" + location);
					
					// Reached only for locations shown through TTChartboost.showInterstitial with
					// this listener, because TTChartboost routes display events by location.
					mDelegate.onShown(location, ChartboostImpl.this);
					
				}
				
				@Override
				public void didDismissInterstitial(String location) {
					Log.v(TAG, "didDismissInterstitial, location:" + location);
					
					// Dismiss is the event that reports the ad as closed; didCloseInterstitial
					// below only logs.
					mDelegate.onClosed(location, ChartboostImpl.this);
				}
				
				@Override
				public void didCloseInterstitial(String location) {
					Log.v(TAG, "didCloseInterstitial, location:" + location);
				}
				
				@Override
				public void didClickInterstitial(String location) {
					Log.v(TAG, "didClickInterstitial, location:" + location);
					
					mDelegate.onClicked(location, ChartboostImpl.this);
				}
				
				@Override
				public void didCacheInterstitial(String location) {
					
					synchronized(ChartboostImpl.this) {
						// Cleared first so that a later cacheAd for this location can issue a new
						// request.
						mLocationsAreCaching.remove(location);
					}
					// TTChartboost broadcasts cache results to every registered listener, so
					// results for untracked locations are ignored.
					if (mChartboostLocations.contains(location)) {
						// A cache that completes after configuration disabled the source or its
						// interstitials is reported as a failure instead of a load.
						if(mEnabled && mEnabledInterstitial) {
							Log.v(TAG, "didCacheInterstitial, location:" + location);
							mDelegate.onLocationLoaded(location, ChartboostImpl.this);
						} else {
							Log.v(TAG, "didCacheInterstitial, location:" + location + ". report failure mEnabled: " + mEnabled+", mEnabledInterstitial" +  mEnabledInterstitial);
							mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						}
					}
				}
				
				@Override
				public void didFailToLoadInterstitial(String location, int chartboostErrorCode) {
					
						synchronized(ChartboostImpl.this) {
							mLocationsAreCaching.remove(location);
						}
						
						// These three impression errors arise when showing, so they are also
						// reported as a show failure; every code for a tracked location is still
						// treated as a load failure below.
						if(chartboostErrorCode == CBError.CBImpressionError.ERROR_PLAYING_VIDEO.ordinal() || chartboostErrorCode == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE.ordinal()
								|| chartboostErrorCode == CBError.CBImpressionError.WRONG_ORIENTATION.ordinal()) {
						
							mDelegate.onShowFailed(location, this);
						}
						
						if (mChartboostLocations.contains(location)) 
						{
							Log.v(TAG, "didFailToLoadInterstitial, location:" + location + ", error: " + chartboostErrorCode);
							
							// Reported failed, then retried 60 000 ms later. The retry goes
							// through cacheAd, which checks again that the location is tracked and
							// the source is enabled.
							mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
							
							// retry caching after a minute
							cacheChartboost(location, 60 * 1000);
						}
					
					
				}
				
			};
			
			TTChartboost.addDelegate(this.mTTChartboostDelegate);

		} 
		
		// Enabled as soon as init is requested, although caching still waits for mInitialized.
		this.mEnabled = true;
	}
	
//----------------------------------------------------------------------
	public void onConfigurationFetched(boolean refreshed) {
		
		// Read again on every fetch, so the credentials and the interstitial switch can change at
		// run time.
		this.mChartboostId = this.mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_ID);
		this.mChartboostSignature = this.mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_SIGNATURE);
		this.mEnabledInterstitial = this.mConfigurationFetcher.getBool(LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL, true);
		
		boolean chartboostValid = this.mChartboostId != null && !this.mChartboostId.isEmpty() &&
				this.mChartboostSignature != null && !this.mChartboostSignature.isEmpty();
		// Three cases. If the credentials are valid and the SDK has not started, initialization is
		// posted to mInitializeAdHandler. If they are valid but the source is disabled, it is
		// re-enabled. If they are invalid after start-up, it is disabled. Example: a fetch that
		// blanks the signature after start-up sets mEnabled false, so cacheAd, show and
		// isLocationReady refuse until a valid fetch arrives.
		if(chartboostValid && !this.mInitialized) {
			this.mInitializeAdHandler.obtainMessage(1).sendToTarget();
		} else if(chartboostValid && !this.mEnabled) {
			this.mEnabled = true;
		}else if(!chartboostValid && this.mInitialized && this.mEnabled) {
			this.mEnabled = false;
		}
		
		// Only the first fetch reports every location failed; mFirstConfigurationFetched and
		// mEnabled are inherited from Source.
		boolean shouldReportFailure = !mFirstConfigurationFetched;
		mFirstConfigurationFetched = true;
		for (String location : this.mChartboostLocations) {
			if (shouldReportFailure) {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
			}
			// Later fetches re-cache every location once the SDK is up. cacheAd skips disabled
			// sources and requests already in flight.
			if(mInitialized) {
				cacheChartboost(location, 0);
			}
			
		}
	}

//----------------------------------------------------------------------
	public void setLocations(final Map<String, Set<String>> locations) {
		
		// A map without a chartboost entry leaves the current locations untouched.
		Set<String> locationsSet = locations.get(CONFIG_KEY_CHARTBOOST);
		if (locationsSet == null) {
			return;
		}

		// Locations missing from the new set are reported obsolete before the set is replaced. New
		// locations are not cached here but on the next configuration fetch or SDK initialization.
		for (String location : this.mChartboostLocations) {
			if (!locationsSet.contains(location)) {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR, this);
			}
			
		}
		
		this.mChartboostLocations = locationsSet;
	}

//----------------------------------------------------------------------
	public void clearLocations() {
		for (String location : this.mChartboostLocations) {
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
		}

		// Because the set may be the one taken from setLocations' map, this clear also empties
		// that map entry.
		this.mChartboostLocations.clear();
	}

//----------------------------------------------------------------------
	private void cacheChartboost(final String location, final long delay) {
		// Always moves to the UI thread first, so the Handler for a delayed retry is bound to the
		// main looper.
		this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (delay <= 0) {
					cacheAd(location);
				} else {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							cacheAd(location);
						}
					}, delay);
				}
			}
		});
	}

//----------------------------------------------------------------------
	private boolean cacheAd(final String location) {
		Log.v(TAG, "cacheAd, location:" + location + ", mInitialized: " + mInitialized + ", mEnabled: " + mEnabled + ", mEnabledInterstitial: " + mEnabledInterstitial);
		// Returns true only when a request was handed to the UI thread. It returns false when the
		// location is untracked, the source is not ready, or the network is down; the last case
		// also reports failure.
		if (this.mChartboostLocations.contains(location) && this.mInitialized && this.mEnabled && this.mEnabledInterstitial) {
			
			boolean result = Utils.isNetworkAvailable(this.mAppInfo.getActivity());
			if(result) {
				this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Log.v(TAG, "cacheAd on ui thread, location:" + location);
						
						// If an interstitial is already cached, no new request is made: the
						// location is reported loaded, or failed if the source was disabled in the
						// meantime.
						if(mInitialized && !TTChartboost.hasInterstitial(location)) {
							// In-flight guard: a second call before the cache callback arrives
							// does nothing.
							if(!ChartboostImpl.this.mLocationsAreCaching.contains(location)) {
								ChartboostImpl.this.mLocationsAreCaching.add(location);
								TTChartboost.cacheInterstitial(location);
							}
						} else if(mEnabled && mEnabledInterstitial) {
							mDelegate.onLocationLoaded(location, ChartboostImpl.this);
						} else {
							mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						}
					}
				});
				
				return true;
			} else {
				this.mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
		}
		return false;
	}

//----------------------------------------------------------------------
	public boolean isLocationReady(String location) {
		boolean result = Utils.isNetworkAvailable(this.mAppInfo.getActivity());
		if(result) {
			// Needs network, initialization, both enable flags and a cached ad. Unlike show, it
			// does not check that the location is tracked.
			return  this.mInitialized && this.mEnabled && this.mEnabledInterstitial && TTChartboost.hasInterstitial(location);
		}
		return false;
	}

//----------------------------------------------------------------------
	public boolean show(String location) {
		boolean result = Utils.isNetworkAvailable(this.mAppInfo.getActivity());
		if(result && this.mChartboostLocations.contains(location) && this.mInitialized && this.mEnabled && this.mEnabledInterstitial) {
			// Passing the listener attaches it to this location's display, click, close and
			// dismiss events in TTChartboost.
			TTChartboost.showInterstitial(location, this.mTTChartboostDelegate);
			// the shown ad is used up, so the location is reported as no longer loaded
			this.mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, this);
			return true;
		}
		return false;
	}

//----------------------------------------------------------------------
	public void setDelegate(final LocationInternalDelegate delegate) {
		this.mDelegate = delegate;
	}

//----------------------------------------------------------------------
	public boolean close() {
		return false;
	}

//----------------------------------------------------------------------
	public boolean isClosedByBackButton() {
		return false;
	}

//----------------------------------------------------------------------
	public void onConnectivityChanged() {
		
	}
	
//----------------------------------------------------------------------
	public final Handler mInitializeAdHandler = new Handler() {
		
		// The no-argument Handler binds to the looper of the thread that constructs this object,
		// so InitializeAd runs on that thread.
		public void handleMessage(Message msg) {
			Log.v(TAG, "InitializeAd handler");
			InitializeAd();
			
		}
	};
	
	

}
