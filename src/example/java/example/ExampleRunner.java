/*
 * Runs ExampleActivity through a whole create-to-destroy lifecycle under Robolectric, and fails
 * unless the CollectorStub received at least one report. The collector starts before the agent is
 * touched and is stopped in finally whatever happens. The permissions and a connected network are
 * set up before the Activity exists, so the agent sees them from init on.
 */
package example;

import static com.youku.analytics.AgentTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.youku.analytics.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import collector.CollectorStub;

/**
 * The host's part for ExampleActivity under Robolectric: permissions, a connected network, the
 * collector stand-in, the Activity's lifecycle and the report timer. Not part of the test suite;
 * the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		CollectorStub collector = CollectorStub.start(80);
		try {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			setConnected(RuntimeEnvironment.getApplication(), true);

			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
			// settle runs the agent's handler threads, so the queued init, session and play calls
			// are done before the Activity is paused.
			settle();
			controller.pause().stop().destroy();
			settle();
			// One full report interval on the clock lets the delayed report task run before the
			// collector is checked.
			advance(Constants.reportInterval);

			if (collector.reports().isEmpty())
				throw new AssertionError("the collector received no report");
		} finally {
			collector.stop();
		}
	}
}
