/*
 * Keeps the agent's state in two SharedPreferences files, and the unsent actions in one private
 * cache file: a JSON object holding the app's version code and an action array. The cache methods
 * are synchronized on the class, so the read-merge-write of readAndWriteToLocal cannot interleave
 * with another write, read or delete. Every write stamps the current version code and
 * getLocalCache checks it, so a cache left by another version reads as null.
 */
package com.youku.analytics.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.youku.analytics.Constants;
import com.youku.analytics.DataCollection;
import com.youku.analytics.common.Log;
import com.youku.analytics.data.ActionBaseData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The agent's session state and header values (SharedPreferences), the day counter's file name,
 * and the local cache of unsent actions, newest first.
 */
public class StorageTools {
	private static final String AGENT_STATE = "analytics_agent_state";
	private static final String HEADER = "analytics_header";
	private static final String COUNTER_FILE = "analytics_counter";
	private static final String CACHE_FILE = "analytics_cache";
	/** The test-mode copy of each cache write, on external storage. */
	private static final String TEST_CACHE_FILE = "Analytics_Cache";
	private static final String VERSION_CODE = "version_code";

	public static SharedPreferences getAgentState(Context context) {
		return context.getSharedPreferences(AGENT_STATE, Context.MODE_PRIVATE);
	}

	public static void savePreference(Context context, String key, String value) {
		// commit writes synchronously, so getHeaderPreference reads the value back at once, on any
		// thread.
		context.getSharedPreferences(HEADER, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getHeaderPreference(Context context, String key) {
		return context.getSharedPreferences(HEADER, Context.MODE_PRIVATE).getString(key, null);
	}

	public static String getCounterFile(Context context) {
		return COUNTER_FILE;
	}

	/**
	 * Replaces the cache with the actions of json.
	 */
	public static synchronized void writeToLocal(Context context, JSONObject json, boolean isTest) {
		write(context, DataCollection.readAction(json), isTest);
	}

	/**
	 * Puts the actions of json back into the cache: before the cached ones when isNewer (actions
	 * from memory, newer than any saved), after them otherwise (actions taken from the cache, older
	 * than any saved since).
	 */
	public static synchronized void readAndWriteToLocal(Context context, JSONObject json, boolean isNewer,
			boolean isTest) {
		JSONArray actions = DataCollection.readAction(json);
		if (actions == null)
			return;
		JSONArray cached = DataCollection.readAction(getLocalCache(context, Tools.getVersionCode(context)));
		// With no cached array, the given actions are written alone.
		if (cached != null) {
			// With isNewer, memory actions [m1, m2] and cached [c1] become [m1, m2, c1]; otherwise
			// cached [c1] and taken [t1] become [c1, t1].
			actions = isNewer ? append(actions, cached) : append(cached, actions);
		}
		write(context, actions, isTest);
	}

	private static JSONArray append(JSONArray first, JSONArray second) {
		JSONArray ret = new JSONArray();
		for (int i = 0; i < first.length(); i++)
			ret.put(first.opt(i));
		for (int i = 0; i < second.length(); i++)
			ret.put(second.opt(i));
		return ret;
	}

	/**
	 * Writes the actions with the app's version code. A cache over Constants.cacheSize loses its
	 * oldest actions, down to cacheSize * cachePersentage; the caller's array stays whole.
	 */
	private static void write(Context context, JSONArray actions, boolean isTest) {
		if (actions == null)
			return;
		OutputStream out = null;
		try {
			JSONObject json = new JSONObject();
			json.put(VERSION_CODE, Tools.getVersionCode(context));
			DataCollection.writeAction(json, actions);
			// The size is counted in characters of the JSON text, not in bytes of its UTF-8 form.
			int length = json.toString().length();
			if (length > Constants.cacheSize) {
				int keep = actions.length();
				// Actions are dropped from the end, the oldest, until the estimate is at most
				// cacheSize * cachePersentage. For example, with cacheSize 1000, a cachePersentage
				// of 0.6 and 100-character actions, a 1200-character cache drops six: 1200, 1099,
				// 998, 897, 796 and 695 are above 600, and 594 is not. keep > 0 stops at an empty
				// array.
				while (keep > 0 && length > Constants.cacheSize * Constants.cachePersentage) {
					keep--;
					// the action and its comma
					length -= actions.opt(keep).toString().length() + 1;
				}
				JSONArray kept = new JSONArray();
				for (int i = 0; i < keep; i++)
					kept.put(actions.opt(i));
				DataCollection.writeAction(json, kept);
				Log.e("cache beyond " + Constants.cacheSize + ", " + keep + " actions kept");
			}
			String text = json.toString();
			// MODE_PRIVATE without append truncates the file, so each write replaces the whole
			// cache. An exception thrown before this line leaves the old cache as it was.
			out = context.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE);
			out.write(text.getBytes("utf-8"));
			if (isTest) {
				// The test copy is appended with a blank line after each write, so it grows with
				// every cache state written.
				FileOperation.appendWrite(new File(Environment.getExternalStorageDirectory(), TEST_CACHE_FILE),
						text + "\n\n");
			}
		} catch (Exception e) {
			Log.e("Fail to write cache: " + e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The cached actions, or null when there are none or they were written under another version
	 * code.
	 */
	public static synchronized JSONObject getLocalCache(Context context, int versionCode) {
		InputStream in = null;
		try {
			in = context.openFileInput(CACHE_FILE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			JSONObject json = new JSONObject(bytes.toString("utf-8"));
			// A missing version code reads as -1, so an unstamped cache matches no code but -1.
			if (json.optInt(VERSION_CODE, -1) != versionCode) {
				Log.e("cache of another version code");
				return null;
			}
			return json;
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			// Malformed content also reads as null, but the file stays until the next write or
			// deleteCache.
			Log.e("Fail to read cache: " + e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized void deleteCache(Context context) {
		context.deleteFile(CACHE_FILE);
	}

	/**
	 * Both arrays' actions in one, newest first by time; of equal times, a's go first.
	 */
	public static JSONArray sortJSONArray(JSONArray a, JSONArray b) {
		List<JSONObject> actions = new ArrayList<JSONObject>();
		for (JSONArray array : new JSONArray[] { a, b }) {
			for (int i = 0; i < array.length(); i++) {
				if (array.optJSONObject(i) != null)
					actions.add(array.optJSONObject(i));
			}
		}
		// Collections.sort is stable, so equal times keep list order. An action without a time
		// reads as 0 and sorts to the end.
		Collections.sort(actions, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject x, JSONObject y) {
				long tx = x.optLong(ActionBaseData.TIME), ty = y.optLong(ActionBaseData.TIME);
				// Comparing rather than subtracting avoids the overflow of casting a long
				// difference to int; the larger time sorts first.
				return tx == ty ? 0 : (tx > ty ? -1 : 1);
			}
		});
		return new JSONArray(actions);
	}
}
