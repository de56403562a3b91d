/*
 * Records play, ad and custom-event calls inside one session and checks the actions they leave in
 * the cache. The checks cover each call's event code and order, the fields each action carries,
 * one play session id across a play sequence, and a refercode passed on as the source of play
 * actions. Calls with a missing or bad argument are expected to record nothing. One test instead
 * expects an event with its own session to reach the collector on port 80 at once.
 */
package com.youku.analytics;

import static com.youku.analytics.AgentTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.youku.analytics.data.PlayActionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import collector.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = activity();
		AnalyticsAgent.init(activity, "tracking-agent", "pid-tracking");
	}

	/** The actions that the calls leave in the cache within one session, oldest first. */
	private List<JSONObject> recorded(Runnable calls) {
		// The start and end actions frame the calls, so index 0 is always the start and the last
		// index is the end, which assertPlaySession skips.
		AnalyticsAgent.startSession(activity, "Player", "u");
		settle();
		calls.run();
		AnalyticsAgent.endSession(activity, "u");
		settle();
		List<JSONObject> actions = cachedActions(activity);
		// The cache is read newest first, so reversing it gives call order.
		Collections.reverse(actions);
		return actions;
	}

	private static HashMap<String, String> map(String key, String value) {
		HashMap<String, String> map = new HashMap<>();
		map.put(key, value);
		return map;
	}

	/**
	 * Takes the playsid from the first action after the start and expects every action up to the
	 * end to carry both it and vid1. An action in that range without these fields would fail
	 * getString.
	 */
	private static void assertPlaySession(List<JSONObject> actions) throws Exception {
		String playsid = actions.get(1).getString("playsid");
		assertEquals(32, playsid.length());
		// subList excludes its end index, so the session end is left out. With 10 actions, this
		// checks indices 1 to 8.
		for (JSONObject action : actions.subList(1, actions.size() - 1)) {
			assertEquals("vid1", action.getString("vid"));
			assertEquals(playsid, action.getString("playsid"));
		}
	}

	@Test
	public void playSequenceRecordsEachAction() throws Exception {
		// Two ad URLs, which the ad actions are expected to join with a pipe.
		final ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://ad/1", "http://ad/2"));
		List<JSONObject> actions = recorded(() -> {
			AnalyticsAgent.playRequest(activity, "vid1", "local", "u");
			AnalyticsAgent.playStart(activity, "vid1", "code1", "u", "sid", "ctype", "ev", "token", "oip");
			AnalyticsAgent.playPause(activity, "vid1", "u");
			AnalyticsAgent.playContinue(activity, "vid1", "code1", "u");
			AnalyticsAgent.playHeart(activity, "vid1", "u", "sid", "ctype", "ev", "token", "oip");
			AnalyticsAgent.adPlayStart(activity, "vid1", true, urls, "u");
			AnalyticsAgent.adPlayEnd(activity, "vid1", false, urls, "u");
			AnalyticsAgent.playEnd(activity, "vid1", true, "u", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
					"11", "12", "sid", "ctype", "ev", "token", "oip");
		});
		// One code per call, in call order: playRequest A2001, playStart A2002, playPause A2003,
		// playContinue A2004, playHeart A2008, adPlayStart A2006, adPlayEnd A2007, playEnd A2005.
		assertEquals(Arrays.asList("A1005", "A2001", "A2002", "A2003", "A2004", "A2008", "A2006", "A2007", "A2005",
				"A1006"), events(actions));
		assertPlaySession(actions);
		assertEquals("local", actions.get(1).getString("playtype"));
		assertEquals("code1", actions.get(2).getString("playcode"));
		assertEquals("oip", actions.get(2).getString("oip"));
		assertEquals("code1", actions.get(4).getString("playcode"));
		assertEquals("token", actions.get(5).getString("token"));
		// The boolean argument of the ad calls is expected as the string "1" or "0" in complete.
		assertEquals("http://ad/1|http://ad/2", actions.get(6).getString("adurl"));
		assertEquals("1", actions.get(6).getString("complete"));
		assertEquals("0", actions.get(7).getString("complete"));
		// playEnd's numbered strings fill duration fields in order: the first lands in
		// advBeforeDuration and the twelfth in playHD2Duration.
		JSONObject end = actions.get(8);
		assertEquals("1", end.getString("complete"));
		assertEquals("1", end.getString("advBeforeDuration"));
		assertEquals("12", end.getString("playHD2Duration"));
		assertEquals("sid", end.getString("sid"));
	}

	@Test
	public void builderAndShortOverloadsKeepThePlaySession() throws Exception {
		List<JSONObject> actions = recorded(() -> {
			// An empty playtype is accepted here, unlike an empty vid, which is refused in the
			// test below.
			AnalyticsAgent.playRequest(activity, "vid1", "", "u");
			// The Builder and short overloads are expected to give the same codes as the long ones
			// and to join the same playsid.
			AnalyticsAgent.playStart(activity, new PlayActionData.Builder("vid1").setPlaycode("code2"), "u");
			AnalyticsAgent.playStart(activity, "vid1", "code3", "u");
			AnalyticsAgent.playHeart(activity, new PlayActionData.Builder("vid1"), "u");
			AnalyticsAgent.playHeart(activity, "vid1", "u");
			AnalyticsAgent.playEnd(activity, new PlayActionData.Builder("vid1").setComplete("1"), "u");
			AnalyticsAgent.playEnd(activity, "vid1", false, "u", "1", "2", "3", "4", "5", "6", "7", "8", "9",
					"10", "11", "12");
		});
		assertEquals(Arrays.asList("A1005", "A2001", "A2002", "A2002", "A2008", "A2008", "A2005", "A2005", "A1006"),
				events(actions));
		assertPlaySession(actions);
		assertEquals("code2", actions.get(2).getString("playcode"));
		assertEquals("code3", actions.get(3).getString("playcode"));
		// setComplete("1") gives complete 1, while the long overload with false gives 0 and still
		// fills all twelve durations.
		assertEquals("1", actions.get(6).getString("complete"));
		assertEquals("0", actions.get(7).getString("complete"));
		assertEquals("12", actions.get(7).getString("playHD2Duration"));
	}

	@Test
	public void refercodeEventIsTheSourceOfTheNextPlayRequestOnly() throws Exception {
		List<JSONObject> actions = recorded(() -> {
			// A custom event whose map holds refercode is expected to pass that map, as a JSON
			// string, to the play actions that follow as their source.
			AnalyticsAgent.trackExtendCustomEvent(activity, "open", "Home", "Player", "u", map("refercode", "r1"));
			AnalyticsAgent.playRequest(activity, "vid1", "", "u");
			AnalyticsAgent.playStart(activity, "vid1", "code1", "u");
			AnalyticsAgent.playRequest(activity, "vid1", "", "u");
		});
		String source = new JSONObject(map("refercode", "r1")).toString();
		// Index 2 is the play request and index 3 the play start after it, and both carry the
		// source. The second request at index 4 carries none, so one request and its start use the
		// refercode up.
		assertEquals(source, actions.get(2).getString("source"));
		assertEquals(source, actions.get(3).getString("source"));
		assertFalse(actions.get(4).has("source"));
	}

	@Test
	public void customEventsCarryTheirFields() throws Exception {
		List<JSONObject> actions = recorded(() -> {
			AnalyticsAgent.trackCustomEvent(activity, "share", "Home", "SharePage", "u");
			// A null target is passed here. The test checks only name and extend, which holds the
			// map as a JSON string.
			AnalyticsAgent.trackExtendCustomEvent(activity, "like", "Home", null, "u", map("vid", "v1"));
		});
		assertEquals(Arrays.asList("A1005", "A3", "A3", "A1006"), events(actions));
		assertEquals("share", actions.get(1).getString("name"));
		assertEquals("Home", actions.get(1).getString("page"));
		assertEquals("SharePage", actions.get(1).getString("target"));
		// trackCustomEvent takes no map, so its action has no extend field.
		assertFalse(actions.get(1).has("extend"));
		assertEquals("like", actions.get(2).getString("name"));
		assertEquals("v1", new JSONObject(actions.get(2).getString("extend")).getString("vid"));
	}

	@Test
	public void eventWithSessionIsSentAtOnce() throws Exception {
		CollectorStub collector = CollectorStub.start(80);
		try {
			// Connected, so the event is posted to the collector on port 80 rather than only
			// cached.
			setConnected(activity, true);
			AnalyticsAgent.trackExtendCustomEventWithSession(activity, "push", "Home", "Detail", "u", "abc",
					map("k", "v"));
			settle();
			assertEquals(1, collector.reports().size());
			JSONObject action = collector.reports().get(0).getJSONObject("b").getJSONArray("a").getJSONObject(0);
			assertEquals("A3", action.getString("event"));
			assertEquals("push", action.getString("name"));
			// The given session "abc" is expected as a prefix, with the sent id filled out to 32
			// characters.
			assertTrue(action.getString("session").startsWith("abc"));
			assertEquals(32, action.getString("session").length());
		} finally {
			collector.stop();
		}
	}

	@Test
	public void refusedCallsLeaveNoAction() {
		// 34 characters, longer than the 32 of a session id, so this session is expected to be
		// refused, as the empty one is.
		final String longSession = "0123456789012345678901234567890123";
		List<JSONObject> actions = recorded(() -> {
			AnalyticsAgent.playRequest(null, "vid1", "", "u");
			AnalyticsAgent.playRequest(activity, "", "", "u");
			AnalyticsAgent.playStart(activity, "vid1", null, "u");
			AnalyticsAgent.playStart(activity, new PlayActionData.Builder(""), "u");
			AnalyticsAgent.playPause(activity, null, "u");
			AnalyticsAgent.playContinue(activity, "vid1", "", "u");
			AnalyticsAgent.playEnd(activity, (PlayActionData.Builder) null, "u");
			AnalyticsAgent.playHeart(activity, "", "u");
			AnalyticsAgent.adPlayStart(activity, "", true, null, "u");
			AnalyticsAgent.trackCustomEvent(null, "share", "Home", null, "u");
			AnalyticsAgent.trackExtendCustomEventWithSession(activity, "push", "Home", null, "u", "", null);
			AnalyticsAgent.trackExtendCustomEventWithSession(activity, "push", "Home", null, "u", longSession, null);
		});
		// Each call above lacks a context, a vid or a needed code, or has a bad session, so only
		// the session's start and end remain.
		assertEquals(Arrays.asList("A1005", "A1006"), events(actions));
	}
}
