/*
 * Drives the agent the way a host Activity would. It calls init once on creation. On each resume
 * it opens a session on ExamplePage and tracks a play request and a play start for VID. On each
 * pause it tracks the play end and closes the session before the framework's own pause step. Every
 * call passes the same USER.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.youku.analytics.AnalyticsAgent;
import com.youku.analytics.data.PlayActionData;

/** An app's Activity as it calls the agent: a page that plays one video while it is shown. */
public class ExampleActivity extends Activity {
	static final String USER_AGENT = "ExampleApp/1.0 (Android)";
	static final String PID = "example-pid";
	private static final String USER = "example-user";
	private static final String VID = "example-vid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsAgent.init(this, USER_AGENT, PID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsAgent.startSession(this, "ExamplePage", USER);
		AnalyticsAgent.playRequest(this, VID, "net", USER);
		AnalyticsAgent.playStart(this, new PlayActionData.Builder(VID).setPlaycode("example-code"), USER);
	}

	@Override
	protected void onPause() {
		AnalyticsAgent.playEnd(this, new PlayActionData.Builder(VID).setComplete("1"), USER);
		AnalyticsAgent.endSession(this, USER);
		super.onPause();
	}
}
