package com.privotec.publishingsdk.analytics;

import com.privotec.publishingsdk.Sdk;

/**
 * Test helper: an agent's queue, once the agent has sent what it was sending.
 */
public class Queued {
	public static String events(Sdk sdk, String agentClass) throws Exception {
		AnalyticsAgent agent = sdk.agent(agentClass);
		// Waiting on an empty task on mSender lets sends already submitted there run before the
		// queue is read.
		agent.mSender.submit(() -> { }).get();
		return sdk.analytics().mStorageManager.getEvents(agent.mName).toString();
	}
}
