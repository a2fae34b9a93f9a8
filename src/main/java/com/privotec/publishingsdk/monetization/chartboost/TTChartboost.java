/*
 * Wraps the static Chartboost SDK so that several listeners can share its single delegate. init
 * starts the SDK once per process, and only while the network is available. It installs one
 * ChartboostDelegate and registers a back-button hook with the app life-cycle manager.
 * Initialization and cache results go to every listener added through addDelegate; display, click,
 * close and dismiss events go only to listeners that showInterstitial attached to that location.
 * All state is static, so callers use the class without creating an instance.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTChartboost 
{
    private static TTChartboost instance = null;
    private static final String TAG = TTChartboost.class.getSimpleName();
    /**
     * Listeners for initialization and cache events. init creates the list, so addDelegate called
     * before the first init drops its argument.
     */
    private static List<TTChartboostDelegate> mDelegates;
    private static boolean mRegisterdALCM = false;
    /**
     * Cleared after the first successful start, so later init calls never restart the SDK with
     * other credentials.
     */
    private static boolean shouldInit = true;
    private static final Object lock = new Object();
    private static Activity mActivity;
    /**
     * Per-location listeners for display-related events, filled by showInterstitial and emptied on
     * dismiss.
     */
    private static final Map<String, List<TTChartboostDelegate>> delegateToLocationsMap = new HashMap<String, List<TTChartboostDelegate>>();
    /**
     * Location of the most recently displayed interstitial, written in didDisplayInterstitial.
     */
    private static String mLocation;
    /**
     * Becomes true in the SDK's didInitialize; isCharboostInitialized reads it.
     */
    private static Boolean chartboostDidInitialize = false;
    
//----------------------------------------------------
    protected TTChartboost() {

    	mLocation = null;
    }
    
//----------------------------------------------------
    public static void init(String id, String signature, Activity activity)
    {
    	Log.v(TAG, "init called - id: "+id);
		
    	{
			// Only the first activity passed is kept; later calls reuse it even if they pass a
			// different one.
			if(mActivity == null)
			{
				mActivity = activity;
			}
			
			if(mDelegates == null)
			{
				mDelegates = new ArrayList<TTChartboostDelegate>();
			}
			
			// Ensures the life-cycle hook is registered only once.
			if ( mRegisterdALCM == false )
			{
				ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
					@Override
					public void onStop() {
					}
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onResume(AppLifeCycleResumeState state, Object origin) {

					}
					
					@Override
					public void onPaused() {

					}
					
					@Override
					public boolean onBackPressed() {
						 // Back presses are offered to Chartboost, and its result is returned to
						 // the life-cycle manager.
						 return Chartboost.onBackPressed();
					}
					
					@Override
					public void onDestroy() {

					}
				});

				mRegisterdALCM = true;
			}
			
			// Makes checking and clearing shouldInit atomic across threads.
			synchronized (lock) 
			{
				
				// Without network nothing starts and shouldInit stays true, so a later init call
				// can retry.
				if (Utils.isNetworkAvailable(mActivity)) {
					if ( shouldInit )
					{
						Chartboost.startWithAppId(mActivity,id,signature);
						Chartboost.setLoggingLevel(CBLogging.Level.ALL);
						Chartboost.setDelegate(new ChartboostDelegate() 
						{
								@Override
							    public void didInitialize() 
							    {
									chartboostDidInitialize = true;
									// mDelegates is non-null here because init creates it before
									// starting the SDK.
									for(TTChartboostDelegate delegate : mDelegates)
									{
										delegate.didInitialize();
									}
									super.didInitialize();
							    }
			
								@Override
							    public void didCacheInterstitial(String location) 
							    {
									for(TTChartboostDelegate delegate : mDelegates)
									{
										delegate.didCacheInterstitial(location);
									}	
									
							        super.didCacheInterstitial(location);
							    }
								
								@Override
							    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) 
							    {
									for(TTChartboostDelegate delegate : mDelegates)
									{
										// The error enum is passed as its ordinal; ChartboostImpl
										// compares it against CBImpressionError ordinals.
										delegate.didFailToLoadInterstitial(location, error.ordinal());
									}	
									
									super.didFailToLoadInterstitial(location, error);
							    }
			
								@Override
								public void didDismissInterstitial(String location) {
									// Locations never shown through showInterstitial get an empty
									// list, so the event reaches no listener.
									List<TTChartboostDelegate> delegates = delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>();
									for(TTChartboostDelegate delegate : delegates)
									{
										delegate.didDismissInterstitial(location);
									}			
									if ( delegateToLocationsMap.containsKey(location) )
									{
										// Because the list is cleared on dismiss, the next
										// showInterstitial must attach its listener again.
										delegateToLocationsMap.get(location).clear();
									}
									super.didDismissInterstitial(location);
								}
								
								@Override
								public void didCloseInterstitial(String location) {
									List<TTChartboostDelegate> delegates = delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>();
									for(TTChartboostDelegate delegate : delegates)
									{
										delegate.didCloseInterstitial(location);
									}
									super.didCloseInterstitial(location);
								}
									
								@Override
								public void didClickInterstitial(String location) {
									List<TTChartboostDelegate> delegates = delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>();
									for(TTChartboostDelegate delegate : delegates)
									{
										delegate.didClickInterstitial(location);
									}	
									super.didClickInterstitial(location);
								}
								
								@Override
								public void didDisplayInterstitial(String location) {
									mLocation = location;
									List<TTChartboostDelegate> delegates = delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>();
									for(TTChartboostDelegate delegate : delegates)
									{
										delegate.didDisplayInterstitial(location);
									}	
									super.didDisplayInterstitial(location);
								}
			
								
						});
						shouldInit = false;
					} 		
				} else {
					Log.v(TAG, "init : TTChartboost was already initiated - will not intiate again (if you are using multiple instances of CB it will show from the first key that was introduced)");
				}
			}
    	}
    }
    
//----------------------------------------------------
    public static boolean hasInterstitial(String location)
    {
			return Chartboost.hasInterstitial(location);
    }
	
//----------------------------------------------------
    public static void cacheInterstitial(String location)
    {
    	Chartboost.cacheInterstitial(location);
    }
	
//----------------------------------------------------
    public static void showInterstitial(String location, TTChartboostDelegate delegate)
    {
    	// Creates the location's listener list on its first show.
    	if ( !delegateToLocationsMap.containsKey(location) )
    	{
    		delegateToLocationsMap.put(location, new ArrayList<TTChartboostDelegate>());
    	}
    	
    	// A delegate is added once per location. The list is cleared only on dismiss, so a show
    	// without a dismiss leaves it registered.
    	if ( !delegateToLocationsMap.get(location).contains(delegate) )
    	{
    		delegateToLocationsMap.get(location).add(delegate);
    	}
    	Chartboost.showInterstitial(location);
    }
	
//----------------------------------------------------
    public static void addDelegate(TTChartboostDelegate delegate)
    {
    	// Silently ignored until init has created the list.
    	if ( mDelegates != null )
    	{
    		mDelegates.add(delegate);
    	}
    }
	
//----------------------------------------------------
    public static void removeDelegate(TTChartboostDelegate delegate)
    {
    	if ( mDelegates != null )
    	{
    		mDelegates.remove(delegate);
    	}
    }
	
//----------------------------------------------------
    public static boolean isAnyViewVisible()
    {
		return Chartboost.isAnyViewVisible();
    }
    
//----------------------------------------------------
    public static boolean isCharboostInitialized() {
    	return chartboostDidInitialize;
    }
    
}
