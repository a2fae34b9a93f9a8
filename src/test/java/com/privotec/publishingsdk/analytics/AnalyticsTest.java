/*
 * Tests analytics routing, queueing and engagement against a local AnalyticsServer. The TT
 * analytics and DeltaDNA collect URLs, and DeltaDNA's engage URL, point at that server.
 * Queued.events waits for an agent's sender to finish and then returns its stored queue, so
 * assertions read a settled queue. Each test gets a fresh server, stopped afterwards.
 */
package com.privotec.publishingsdk.analytics;

import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_DELTA_DNA;
import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.Sdk;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import analyticsserver.AnalyticsServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private AnalyticsServer server;
	private JSONObject configuration;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reports which one.
		server = new AnalyticsServer(0);
		String base = "http://127.0.0.1:" + server.getPort();
		configuration = new JSONObject()
				.put("ttanalytics", new JSONObject().put("collectUrl", base + "/ttanalytics/collect"))
				.put("deltadna", new JSONObject().put("collectUrl", base + "/deltadna/collect").put("engageUrl", base + "/deltadna/engage"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String received() {
		return server.getReceived().toString();
	}

	@Test
	public void masksRouteToTheirAgents() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		// Expected routing: mask 4 reaches DeltaDNA only, and mask 6 reaches both. The map event
		// and the language change reach only TT, the latter as "Language Code".
		sdk.analytics().logEvent(4L, "four", null, false);
		sdk.analytics().logEvent(6L, "six", null, false);
		sdk.analytics().logEvent("map", Collections.singletonMap("k", "v"), false);
		sdk.manager.getLanguage().setLanguage("fr");
		String tt = Queued.events(sdk, PSDK_CLS_NAME_TT_ANALYTICS);
		String deltaDna = Queued.events(sdk, PSDK_CLS_NAME_DELTA_DNA);
		assertTrue(deltaDna.contains("\"four\"") && deltaDna.contains("\"six\"") && !deltaDna.contains("\"map\"") && !deltaDna.contains("Language"));
		assertTrue(!tt.contains("\"four\"") && tt.contains("\"six\"") && tt.contains("\"map\"") && tt.contains("{\"Language Code\":\"fr\"}"));
	}

	@Test
	public void installReportSentOnceAndKeptWhenMalformed() throws Exception {
		// The install report lives at ttpsdk/ir.json under the cache dir. A valid one is deleted
		// and queues ApplicationInstalled for TT only.
		File report = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ttpsdk/ir.json");
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "{\"source\":\"store\"}".getBytes("UTF-8"));
		Sdk sdk = Sdk.start(configuration);
		assertFalse(report.exists());
		assertTrue(Queued.events(sdk, PSDK_CLS_NAME_TT_ANALYTICS).contains("ApplicationInstalled"));
		assertFalse(Queued.events(sdk, PSDK_CLS_NAME_DELTA_DNA).contains("ApplicationInstalled"));

		// A malformed report is left in place, and no install event is queued.
		Files.write(report.toPath(), "{broken".getBytes("UTF-8"));
		sdk = Sdk.start(configuration);
		assertTrue(report.exists());
		assertFalse(Queued.events(sdk, PSDK_CLS_NAME_TT_ANALYTICS).contains("ApplicationInstalled"));
	}

	@Test
	public void queueSurvivesNewStorageManagerAndLeavesOnlyWhenServerAnswered() throws Exception {
		// Starting and then stopping a server yields a port with nothing listening, so sends fail
		// and events stay queued.
		AnalyticsServer closed = new AnalyticsServer(0);
		closed.stop();
		configuration.getJSONObject("ttanalytics").put("collectUrl", "http://127.0.0.1:" + closed.getPort() + "/collect");
		Sdk sdk = Sdk.start(configuration);
		sdk.analytics().logEvent(2L, "kept", null, true);
		assertTrue(Queued.events(sdk, PSDK_CLS_NAME_TT_ANALYTICS).contains("\"kept\""));

		sdk.controller.pause();
		// After the pause, a fresh StorageManager on the same app info reads the queued event, so
		// the queue is stored outside the agent.
		StorageManager reread = new StorageManager(sdk.manager.getAppInfo());
		assertTrue(reread.getEvents("ttanalytics").toString().contains("\"kept\""));

		// The live configuration is switched to the running server. The next event sends both,
		// leaving the queue empty.
		configuration.getJSONObject("ttanalytics").put("collectUrl", "http://127.0.0.1:" + server.getPort() + "/collect");
		sdk.analytics().logEvent(2L, "sent", null, true);
		assertEquals("[]", Queued.events(sdk, PSDK_CLS_NAME_TT_ANALYTICS));
		assertTrue(received().contains("kept") && received().contains("sent"));
	}

	@Test
	public void extrasMergedIntoDeltaDnaEventsUntilRemoved() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		// DeltaDNA events get the extras, but an event's own keys win, so build stays 8 over 7.
		// removeExtras takes semicolon-separated names. TT events get no extras, and the caller's
		// timer object stays unchanged.
		sdk.analytics().addExtras(new JSONObject().put("platform", "android").put("build", 7));
		sdk.analytics().logComplexEvent("with", new JSONObject().put("build", 8));
		JSONObject timer = new JSONObject().put("seconds", 42);
		sdk.analytics().endLogEvent("timer", timer);
		sdk.analytics().removeExtras("platform;build");
		sdk.analytics().logComplexEvent("without", new JSONObject());
		String deltaDna = Queued.events(sdk, PSDK_CLS_NAME_DELTA_DNA);
		assertTrue(deltaDna, deltaDna.contains("\"name\":\"with\",\"params\":{\"build\":8,\"platform\":\"android\"}"));
		assertTrue(deltaDna, deltaDna.contains("\"name\":\"timer\",\"params\":{\"seconds\":42,\"platform\":\"android\",\"build\":7}"));
		assertTrue(deltaDna, deltaDna.contains("\"name\":\"without\",\"params\":{}"));
		assertTrue(deltaDna, deltaDna.contains("\"userId\":\"" + sdk.analytics().getCustomerUserId() + "\""));
		String tt = Queued.events(sdk, PSDK_CLS_NAME_TT_ANALYTICS);
		assertTrue(tt, tt.contains("\"name\":\"timer\",\"params\":{\"seconds\":42}"));
		assertEquals("{\"seconds\":42}", timer.toString());
	}

	@Test
	public void engagementAnswerReachesDelegate() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		// Succeeds while engageUrl is set, and the delegate gets the decision point with the
		// server's answer. Once engageUrl is removed, the request returns false.
		assertTrue(sdk.analytics().requestEngagement("offer", new JSONObject().put("coins", 5)));
		Sdk.waitFor(() -> sdk.calls.contains("engagement offer {\"decisionPoint\":\"offer\",\"parameters\":{}}"));
		configuration.getJSONObject("deltadna").remove("engageUrl");
		assertFalse(sdk.analytics().requestEngagement("offer", null));
	}

	@Test
	public void forgetUserDropsTtQueueAndUserId() throws Exception {
		Sdk sdk = Sdk.start(configuration);
		sdk.analytics().logEvent(2L, "before", null, false);
		String userId = sdk.agent(PSDK_CLS_NAME_TT_ANALYTICS).getCustomerUserId();
		// forgetUser is expected to empty the TT queue and give TT a new user id.
		sdk.analytics().forgetUser();
		assertEquals("[]", Queued.events(sdk, PSDK_CLS_NAME_TT_ANALYTICS));
		assertNotEquals(userId, sdk.agent(PSDK_CLS_NAME_TT_ANALYTICS).getCustomerUserId());
	}
}
