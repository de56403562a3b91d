/*
 * Checks how AnalyticsAgent keeps sessions in the local cache. The cache is cut to a share of its
 * size, keeps the newest actions and is tied to the app's version code. A session id is reused
 * when a new session starts within the continue interval and replaced once it has passed.
 */
package com.youku.analytics;

import static com.youku.analytics.AgentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.youku.analytics.utils.StorageTools;
import com.youku.analytics.utils.Tools;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@After
	public void restore() {
		// Puts back the static agent settings that the tests change, so they do not carry into
		// later tests in the same JVM.
		AnalyticsAgent.setContinueSessionMillis(30 * 1000);
		AnalyticsAgent.setCaCheSize(100 * 1024 / 2);
		AnalyticsAgent.setCachePersentage(0.6f);
	}

	@Test
	public void cacheKeepsTheNewestWithinItsSizeAndAppVersion() throws Exception {
		Activity activity = activity();
		// Kept offline so that the actions stay in the local cache for the assertions.
		setConnected(activity, false);
		AnalyticsAgent.init(activity, "test-agent", "pid-1");
		// With a size of 800 and a share of 0.5, the cached JSON is expected to stay within 400
		// characters, so three sessions cannot all fit and Page1 is dropped.
		AnalyticsAgent.setCaCheSize(800);
		AnalyticsAgent.setCachePersentage(0.5f);
		for (String page : new String[] { "Page1", "Page2", "Page3" }) {
			AnalyticsAgent.startSession(activity, page, "user-1");
			settle();
			AnalyticsAgent.endSession(activity, "user-1");
			settle();
		}
		JSONObject cache = StorageTools.getLocalCache(activity, Tools.getVersionCode(activity));
		assertTrue(cache.toString().length() <= 400);
		List<JSONObject> cached = cachedActions(activity);
		assertEquals("Page3", cached.get(0).getString("page"));
		assertFalse(cache.toString().contains("Page1"));

		// Raising the version code through Robolectric's package manager makes the same cache read
		// as empty, so actions belong to the version that wrote them.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode++;
		assertTrue(cachedActions(activity).isEmpty());
	}

	@Test
	public void sessionIsCachedAndContinuedWithinTheInterval() throws Exception {
		Activity activity = activity();
		AnalyticsAgent.init(activity, "test-agent", "pid-1");
		AnalyticsAgent.startSession(activity, "Home", "user-1");
		settle();
		AnalyticsAgent.endSession(activity, "user-1");
		settle();

		List<JSONObject> cached = cachedActions(activity);
		// Newest first: endSession's A1006 comes before startSession's A1005, and both share one
		// 32-character id.
		assertEquals(Arrays.asList("A1006", "A1005"), events(cached));
		String session = cached.get(0).getString("session");
		assertEquals(32, session.length());
		assertEquals(session, cached.get(1).getString("session"));
		assertEquals("Home", cached.get(1).getString("page"));
		assertEquals("user-1", cached.get(1).getString("user_id"));

		AnalyticsAgent.startSession(activity, "Home", "user-1");
		settle();
		AnalyticsAgent.endSession(activity, "user-1");
		settle();
		assertEquals(session, cachedActions(activity).get(0).getString("session"));

		// A 1 ms interval followed by a 10 ms sleep puts the next start outside it, so a new id is
		// expected.
		AnalyticsAgent.setContinueSessionMillis(1);
		Thread.sleep(10);
		AnalyticsAgent.startSession(activity, "Home", "user-1");
		settle();
		AnalyticsAgent.endSession(activity, "user-1");
		settle();
		assertNotEquals(session, cachedActions(activity).get(0).getString("session"));
	}
}
