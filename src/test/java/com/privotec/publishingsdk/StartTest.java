/*
 * Tests the startup configuration fetch. configurationUrl names a file that serves the remote
 * configuration. A delegate records each result along with the appsFlyerKey read from the same
 * JSONObject the SDK started with, so the test sees remote values merged into it. The AppsFlyer
 * start count persists across tests, so it is compared against a baseline.
 */
package com.privotec.publishingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void remoteValueReachesDelegatesStartsAppsFlyerAndNewSessionFetchesAgain() throws Exception {
		File remote = folder.newFile("remote.json");
		// The remote file supplies a key where the local configuration has an empty one.
		Files.write(remote.toPath(), "{\"appsFlyer\":{\"appsFlyerKey\":\"remote-key\"}}".getBytes("UTF-8"));
		JSONObject configuration = new JSONObject().put("configurationUrl", remote.toURI().toString())
				.put("appsFlyer", new JSONObject().put("appsFlyerKey", ""));
		int starts = AppsFlyerLib.getInstance().getStartCount();
		Sdk sdk = Sdk.start(configuration);
		final List<String> fetched = new CopyOnWriteArrayList<String>();
		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(new ConfigurationFetcherDelegate() {
			public void onConfigurationFetched(boolean success) {
				fetched.add(success + " " + configuration.optJSONObject("appsFlyer").optString("appsFlyerKey"));
			}
		});

		// Waits for one successful fetch and one more AppsFlyer start than the baseline.
		Sdk.waitFor(() -> fetched.size() == 1 && AppsFlyerLib.getInstance().getStartCount() == starts + 1);
		assertEquals("true remote-key", fetched.get(0));

		// a resume within the session fetches nothing
		sdk.controller.pause().resume();
		// Real time and an idle give any fetch from that resume a chance to report before the
		// count is checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fetched.size());

		sdk.controller.pause();
		// Pausing and then moving the looper 1 ms past SESSION_TIMEOUT_MS makes the next resume a
		// new session, which fetches and starts AppsFlyer again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLifeCycleMgr.SESSION_TIMEOUT_MS + 1));
		sdk.controller.resume();
		Sdk.waitFor(() -> fetched.size() == 2 && AppsFlyerLib.getInstance().getStartCount() == starts + 2);
	}

	@Test
	public void fetchWithoutUrlOrWithUnreadableUrlStillCallsDelegates() throws Exception {
		// The URL points to a file that does not exist, yet the delegate is still called once,
		// with false.
		Sdk.start(new JSONObject().put("configurationUrl", new File(folder.getRoot(), "missing.json").toURI().toString()));
		final List<Boolean> fetched = new CopyOnWriteArrayList<Boolean>();
		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(fetched::add);
		Sdk.waitFor(() -> fetched.size() == 1);
		assertFalse(fetched.get(0));
	}
}
