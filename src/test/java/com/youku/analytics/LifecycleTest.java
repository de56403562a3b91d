/*
 * Exercises the agent end to end under Robolectric. It covers state saved on process kill while a
 * report is in flight, the daily sequence counter, a session opened at app start and continued by
 * a resume, the location in the report header, and the rules of a few settings. Tests that change
 * a static setting put it back and end the session in finally, so the next test starts from the
 * usual values.
 */
package com.youku.analytics;

import static com.youku.analytics.AgentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.youku.analytics.utils.StorageTools;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import collector.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void killProcessSavesThePauseAndTheReportInFlight() throws Exception {
		// A server socket that accepts but never answers holds the size report open, so
		// onKillProcess runs while it is in flight; the socket timeout bounds accept to ten
		// seconds.
		ServerSocket silent = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"));
		silent.setSoTimeout(10 * 1000);
		Activity activity = activity();
		try {
			setConnected(activity, true);
			AnalyticsAgent.init(activity, "kill-agent", "pid-kill");
			// With an event size of 2, the custom event after the session start sets off the size
			// report that accept below waits for.
			AnalyticsAgent.setEventSize(2);
			AnalyticsAgent.startSession(activity, "Home", "u");
			AnalyticsAgent.trackCustomEvent(activity, "share", "Home", null, "u");
			// The size report is posted and waits for an answer that does not come.
			Socket inFlight = silent.accept();

			AnalyticsAgent.onKillProcess(activity, "u");
			// Compared as sets, since only which actions come back is checked, not their order.
			assertEquals(new HashSet<>(Arrays.asList("A1006", "A3", "A1005")),
					new HashSet<>(events(cachedActions(activity))));
			// As after a crash, the saved start time is -1.
			assertEquals(-1, StorageTools.getAgentState(activity).getLong(AnalyticsImp.START_TIME, 0));
			inFlight.close();
		} finally {
			silent.close();
			AnalyticsAgent.setEventSize(30);
			AnalyticsAgent.endSession(activity, "u");
			settle();
		}
	}

	@Test
	public void dayCounterCountsWithinADayAndSurvivesARestart() {
		Context context = RuntimeEnvironment.getApplication();
		Calendar noon = Calendar.getInstance();
		noon.set(2026, Calendar.DECEMBER, 15, 12, 0, 0);
		long today = noon.getTimeInMillis(), tomorrow = today + 24 * 60 * 60 * 1000;
		AnalyticsBase base = new AnalyticsBase();
		// The counter gives 1 and 2 within a day and 1 again the next day. A new AnalyticsBase
		// goes on at 2, so the count is kept outside the instance.
		assertEquals(1, base.setCount(context, today));
		assertEquals(2, base.setCount(context, today + 1000));
		assertEquals(1, base.setCount(context, tomorrow));
		assertEquals(2, new AnalyticsBase().setCount(context, tomorrow + 1000));
	}

	@Test
	public void appStartOpensASessionThatAResumeContinues() throws Exception {
		Activity activity = activity();
		AnalyticsAgent.init(activity, "start-agent", "pid-start");
		((AnalyticsImp) AnalyticsImp.getInstance()).onAppStart(activity, "Launch", "u");
		settle();
		SharedPreferences state = StorageTools.getAgentState(activity);
		String session = state.getString(AnalyticsImp.SESSION_ID, null);
		// 32 characters, the length of the MD5 hex that Tools.createSession returns.
		assertEquals(32, session.length());
		assertEquals(state.getLong(AnalyticsImp.START_TIME, 0), state.getLong(AnalyticsImp.END_TIME, -1));

		AnalyticsAgent.startSession(activity, "Home", "u");
		settle();
		AnalyticsAgent.endSession(activity, "u");
		settle();
		List<JSONObject> cached = cachedActions(activity);
		// Newest first, all three carry the session saved at app start, so the resume continued
		// it. The oldest, from onAppStart, keeps page Launch.
		assertEquals(Arrays.asList("A1006", "A1005", "A1005"), events(cached));
		for (JSONObject action : cached)
			assertEquals(session, action.getString("session"));
		assertEquals("Launch", cached.get(2).getString("page"));
	}

	@Test
	public void headerCarriesTheLocationOnlyWhileTracked() throws Exception {
		CollectorStub collector = CollectorStub.start(80);
		Activity activity = activity();
		try {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(31.5);
			location.setLongitude(121.25);
			location.setTime(System.currentTimeMillis());
			// A fresh fix at 31.5, 121.25 on the enabled GPS provider, which HeaderData picks up.
			shadowOf(lm).simulateLocation(location);
			setConnected(activity, true);
			AnalyticsAgent.init(activity, "location-agent", "pid-location");
			// An event size of 1 makes each tracked action send its own report, two in all here.
			AnalyticsAgent.setEventSize(1);
			AnalyticsAgent.startSession(activity, "Home", "u");
			AnalyticsAgent.trackCustomEvent(activity, "a", "Home", null, "u");
			settle();
			// Switched off between the two reports, so only the first header has a location.
			AnalyticsAgent.setTrackLocation(false);
			AnalyticsAgent.trackCustomEvent(activity, "b", "Home", null, "u");
			settle();

			List<JSONObject> reports = collector.reports();
			assertEquals(2, reports.size());
			// The header sits under h, and its values under its i object.
			JSONObject tracked = reports.get(0).getJSONObject("h").getJSONObject("i");
			assertEquals(31.5, tracked.getDouble("lat"), 0);
			assertEquals(121.25, tracked.getDouble("lng"), 0);
			assertFalse(reports.get(1).getJSONObject("h").getJSONObject("i").has("lat"));
		} finally {
			collector.stop();
			AnalyticsAgent.setTrackLocation(true);
			AnalyticsAgent.setEventSize(30);
			AnalyticsAgent.endSession(activity, "u");
			settle();
		}
	}

	@Test
	public void settingRules() {
		// 0.5 is taken while 0 and 1 are refused, so the value stays 0.5.
		AnalyticsAgent.setCachePersentage(0.5f);
		AnalyticsAgent.setCachePersentage(0f);
		AnalyticsAgent.setCachePersentage(1f);
		assertEquals(0.5f, Constants.cachePersentage, 0);
		AnalyticsAgent.setCachePersentage(0.6f);

		((AnalyticsImp) AnalyticsImp.getInstance()).setUserAgent(activity(), null);

		AnalyticsAgent.setDebugMode(false);
		// A null context logs nothing with debug off; with debug on, the same call logs context is
		// null.
		AnalyticsAgent.setPid(null, "pid");
		assertTrue(ShadowLog.getLogsForTag("AnalyticsAgent").isEmpty());
		AnalyticsAgent.setDebugMode(true);
		AnalyticsAgent.setPid(null, "pid");
		AnalyticsAgent.setDebugMode(false);
		assertEquals("context is null.", ShadowLog.getLogsForTag("AnalyticsAgent").get(0).msg);
	}
}
