/*
 * Checks how cached actions leave the device as POSTs to the collector on port 80. A report is
 * expected from the report timer, from the number of collected actions, and when the cache passes
 * its share of its size. A cache too big for one post is split in two, and failed posts keep their
 * actions in the cache. Test mode sends plain JSON and saves a copy to external storage. setUp
 * starts a new collector and a 60-second interval for each test.
 */
package com.youku.analytics;

import static com.youku.analytics.AgentTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import collector.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private static final long INTERVAL = 60 * 1000;
	private CollectorStub collector;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		collector = CollectorStub.start(80);
		activity = activity();
		setConnected(activity, true);
		AnalyticsAgent.init(activity, "upload-agent", "pid-upload");
		AnalyticsAgent.setReportInterval(INTERVAL);
	}

	@After
	public void tearDown() {
		collector.stop();
		// Puts back the static settings and the public Constants.SEND_MAX_SIZE that tests change,
		// so they do not carry into other test classes.
		AnalyticsAgent.setReportInterval(300 * 1000);
		AnalyticsAgent.setEventSize(30);
		AnalyticsAgent.setCaCheSize(100 * 1024 / 2);
		AnalyticsAgent.setCachePersentage(0.6f);
		AnalyticsAgent.setTest(false);
		Constants.SEND_MAX_SIZE = 100 * 1024 / 4;
	}

	private void session(String page) {
		AnalyticsAgent.startSession(activity, page, "u");
		settle();
		AnalyticsAgent.endSession(activity, "u");
		settle();
	}

	/**
	 * Gathers event codes across all reports, in the order the reports arrived, reading each body
	 * through DataCollection.readAction.
	 */
	private List<String> receivedEvents() {
		List<String> events = new ArrayList<>();
		for (JSONObject report : collector.reports())
			events.addAll(events(toList(DataCollection.readAction(report.optJSONObject("b")))));
		return events;
	}

	@Test
	public void timerSendsTheCacheWithItsHeader() throws Exception {
		session("Home");
		// Ending a session alone is not expected to trigger a report with these settings.
		assertTrue(collector.reports().isEmpty());

		// advance is expected to pass one interval, so exactly one report goes out and the cache
		// is left empty.
		advance(INTERVAL);
		assertEquals(1, collector.reports().size());
		JSONObject report = collector.reports().get(0);
		assertEquals("upload-agent", report.getString("ua"));
		assertTrue(report.getBoolean("encrypted"));
		JSONObject header = report.getJSONObject("h").getJSONObject("i");
		assertEquals("pid-upload", header.getString("pid"));
		assertEquals(32, header.getString("guid").length());
		assertEquals(32, header.getString("gdid").length());
		assertTrue(header.has("brand") && header.has("os_ver") && header.has("wt"));
		assertEquals(Arrays.asList("A1006", "A1005"), receivedEvents());
		assertTrue(cachedActions(activity).isEmpty());
	}

	@Test
	public void collectionSizeTriggersAReport() {
		// With an event size of 3, the start action and two custom events reach the limit, so a
		// report goes out before endSession, newest first.
		AnalyticsAgent.setEventSize(3);
		AnalyticsAgent.startSession(activity, "Home", "u");
		AnalyticsAgent.trackCustomEvent(activity, "a", "Home", null, "u");
		AnalyticsAgent.trackCustomEvent(activity, "b", "Home", null, "u");
		settle();
		assertEquals(Arrays.asList("A3", "A3", "A1005"), receivedEvents());
		AnalyticsAgent.endSession(activity, "u");
		settle();
	}

	@Test
	public void failedSizeReportCachesItsActionsUnderTheAgentLock() throws Exception {
		collector.stop();
		AnalyticsAgent.setEventSize(3);
		// A raw socket on port 80 takes the size-triggered POST, so the test decides when the 500
		// answer arrives.
		try (ServerSocket server = new ServerSocket(80)) {
			server.setSoTimeout(10000);
			AnalyticsAgent.startSession(activity, "Home", "u");
			AnalyticsAgent.trackCustomEvent(activity, "a", "Home", null, "u");
			AnalyticsAgent.trackCustomEvent(activity, "b", "Home", null, "u");
			Socket post = server.accept();
			// While the test holds the AnalyticsImp lock, the cache is expected to stay empty for
			// 500 ms after the failure. This shows that caching the failed actions waits for that
			// lock.
			synchronized (AnalyticsImp.getInstance()) {
				post.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes());
				post.shutdownOutput();
				Thread.sleep(500);
				assertTrue(cachedActions(activity).isEmpty());
			}
			settle();
			// Once the lock is released, the three actions are expected back in the cache.
			assertEquals(Arrays.asList("A3", "A3", "A1005"), events(cachedActions(activity)));
			post.close();
		}
		AnalyticsAgent.endSession(activity, "u");
		settle();
	}

	@Test
	public void cacheShareTriggersAReport() {
		// 4000 × 0.05 gives a threshold of 200, which one session's start and end are expected to
		// pass, so a report goes out without the timer.
		AnalyticsAgent.setCaCheSize(4000);
		AnalyticsAgent.setCachePersentage(0.05f);
		session("Home");
		assertEquals(Arrays.asList("A1006", "A1005"), receivedEvents());
	}

	@Test
	public void largeCacheGoesInTwoPosts() {
		// A maximum of 600 is expected to split the six actions into exactly two posts, keeping
		// newest-first order across them.
		Constants.SEND_MAX_SIZE = 600;
		AnalyticsAgent.startSession(activity, "Home", "u");
		settle();
		for (int i = 0; i < 4; i++)
			AnalyticsAgent.trackCustomEvent(activity, "event" + i, "Home", null, "u");
		AnalyticsAgent.endSession(activity, "u");
		settle();

		advance(INTERVAL);
		assertEquals(2, collector.reports().size());
		assertEquals(Arrays.asList("A1006", "A3", "A3", "A3", "A3", "A1005"), receivedEvents());
		assertTrue(cachedActions(activity).isEmpty());
	}

	@Test
	public void failedPostsKeepTheActionsForTheNextReport() throws Exception {
		session("Home");
		// With no connection, and then with no server, each tick leaves both actions cached. A new
		// collector on the same port then receives them on the next tick.
		setConnected(activity, false);
		advance(INTERVAL);
		assertEquals(Arrays.asList("A1006", "A1005"), events(cachedActions(activity)));

		setConnected(activity, true);
		collector.stop();
		advance(INTERVAL);
		assertEquals(Arrays.asList("A1006", "A1005"), events(cachedActions(activity)));

		collector = CollectorStub.start(80);
		advance(INTERVAL);
		assertEquals(Arrays.asList("A1006", "A1005"), receivedEvents());
		assertTrue(cachedActions(activity).isEmpty());
	}

	@Test
	public void testModeSendsPlainAndSavesToDisk() throws Exception {
		AnalyticsAgent.setTest(true);
		session("Home");
		advance(INTERVAL);
		assertFalse(collector.reports().get(0).getBoolean("encrypted"));
		// Test mode writes what it sent to a file whose name ends in Analytics_Send. The file
		// holds the user agent between tabs and the event codes as JSON strings.
		File[] sent = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith("Analytics_Send"));
		String saved = new String(Files.readAllBytes(sent[0].toPath()), "utf-8");
		assertTrue(saved.contains("\tupload-agent\t"));
		assertTrue(saved.contains("\"A1005\""));
	}
}
