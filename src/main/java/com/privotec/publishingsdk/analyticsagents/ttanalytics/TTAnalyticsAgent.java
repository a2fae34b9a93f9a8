/*
 * Adds no behaviour to AnalyticsAgent; it only fixes the name "ttanalytics". That name selects its
 * configuration section, and so its collectUrl, and also its key in StorageManager, where its user
 * id and unsent events are kept.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Map;

/**
 * The TTAnalytics agent, configured by the "ttanalytics" section.
 */
public class TTAnalyticsAgent extends AnalyticsAgent {
	public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, StorageManager storageManager,
			AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
		super("ttanalytics", configuration, storageManager, appLifeCycleMgr, delegate);
	}
}
