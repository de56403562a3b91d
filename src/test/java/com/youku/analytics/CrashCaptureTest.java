/*
 * Checks three things: an uncaught exception on any thread is saved to the cache as an error
 * action inside the open session, the saved start time becomes -1, and the exception still reaches
 * the default handler set before init.
 */
package com.youku.analytics;

import static com.youku.analytics.AgentTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.youku.analytics.utils.StorageTools;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On its own in its class (each class runs in a JVM of its own): the handler that the agent's
 * first task installs keeps the context of the test that ran it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

	@Test
	public void uncaughtExceptionIsSavedAndHandedOn() throws Exception {
		final AtomicReference<Throwable> handedOn = new AtomicReference<>();
		// Set before init; the last assertion shows the crash is passed on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
		Activity activity = activity();
		AnalyticsAgent.init(activity, "crash-agent", "pid-crash");
		AnalyticsAgent.startSession(activity, "Home", "u");
		settle();

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash-test");
		});
		crashing.start();
		// join returns only after the thread has died, by which point its uncaught-exception
		// handling has run.
		crashing.join();

		List<JSONObject> cached = cachedActions(activity);
		// Newest first, the error action A02 sits between the other two.
		assertEquals(Arrays.asList("A1006", "A02", "A1005"), events(cached));
		assertTrue(cached.get(1).getString("error").contains("IllegalStateException: crash-test"));
		assertEquals(-1, StorageTools.getAgentState(activity).getLong(AnalyticsImp.START_TIME, 0));
		assertEquals("crash-test", handedOn.get().getMessage());
	}
}
