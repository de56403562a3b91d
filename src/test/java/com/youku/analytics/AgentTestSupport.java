/*
 * Lets tests run the agent's handler loopers to rest on demand, move the clock so delayed work
 * runs, switch the network the platform reports, and read the cached actions back as objects or
 * event codes. All of it works through Robolectric shadows, so nothing waits on real time.
 */
package com.youku.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.youku.analytics.utils.StorageTools;
import com.youku.analytics.utils.Tools;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the tests and the example runner share: an Activity, the agent's threads run to rest, the
 * network state, the cache read back.
 */
public class AgentTestSupport {

	public static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the agent's handler threads until nothing is left to do now. */
	public static void settle() {
		// Three passes, because a task run on one looper can post to another already visited; work
		// more than three hops deep may be left queued.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// The main looper is not idled here, and the loopers of ended threads are skipped.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			}
		}
	}

	/** Moves the clock on, so that the tasks posted with a delay run. */
	public static void advance(long millis) {
		// Tasks due by the new time run in settle; those due later stay queued.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		settle();
	}

	public static void setConnected(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The type is always Wi-Fi; only the state follows the argument, and that state is what
		// Tools.isConnected reads.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The actions in the local cache, newest first. */
	public static List<JSONObject> cachedActions(Context context) {
		JSONArray array = DataCollection.readAction(StorageTools.getLocalCache(context, Tools.getVersionCode(context)));
		return toList(array);
	}

	public static List<JSONObject> toList(JSONArray array) {
		List<JSONObject> list = new ArrayList<>();
		// A null array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.optJSONObject(i));
		return list;
	}

	public static List<String> events(List<JSONObject> actions) {
		List<String> events = new ArrayList<>();
		for (JSONObject action : actions)
			events.add(action.optString("event"));
		return events;
	}
}
