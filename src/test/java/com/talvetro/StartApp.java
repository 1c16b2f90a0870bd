package com.talvetro;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host: the manifest's launcher activity, against the game server's stand-in,
 * and prints what the screen shows once the server's answers have arrived.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Harness.ensureServer();
		Activity activity = Harness.launch();
		// the cover sends four requests: registerPhone, startUsing, the guestbook and the scores
		Harness.until(() -> ShadowLog.getLogsForTag("HttpRequest").stream()
				.filter(l -> l.msg.startsWith("Result:") || l.msg.startsWith("error:")).count() >= 4);
		System.out.println("== " + activity.getClass().getName());
		Harness.find(activity.getWindow().getDecorView(), v -> {
			if (v instanceof TextView && v.isShown())
				System.out.println(((TextView) v).getText());
			return false;
		});
	}
}
