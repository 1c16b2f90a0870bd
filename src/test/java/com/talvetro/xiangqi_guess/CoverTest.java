package com.talvetro.xiangqi_guess;

import static com.talvetro.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.talvetro.R;
import com.talvetro.play.PlayChessMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {
	ActivityController<Cover> controller;
	Cover cover;
	Userinfo guest;

	@Before
	public void startCover() throws Exception {
		ensureServer();
		controller = Robolectric.buildActivity(Cover.class).setup();
		cover = controller.get();
		Userinfo.userinfo = new Userinfo();
		guest = new Userinfo();
	}

	/** Opens the activity that the cover's button starts for a result, lets it run, and hands its result back. */
	<T extends Activity> T open(String button, Class<T> type) {
		click(cover, button);
		return Robolectric.buildActivity(type, shadowOf(cover).peekNextStartedActivityForResult().intent).setup().get();
	}

	void handBack(Activity done) {
		ShadowActivity s = shadowOf(done);
		shadowOf(cover).receiveResult(shadowOf(cover).getNextStartedActivityForResult().intent, s.getResultCode(), s.getResultIntent());
	}

	void fill(Activity form, int id, String value) {
		Utils.setEditText(form, id, value);
	}

	@Test
	public void launcherShowsCoverAndTellsServerThePhone() throws Exception {
		Activity launched = launch();
		assertTrue(launched instanceof Cover);
		assertNotNull(launched.findViewById(R.id.text_comments));
		assertTrue((launched.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(until(() -> answer("registerPhone.php") != null && answer("whichui=com.talvetro.xiangqi_guess.Cover:start") != null));
		Display display = launched.getWindowManager().getDefaultDisplay();
		for (String value : new String[] { "screenwidth=" + display.getWidth(), "screenheight=" + display.getHeight(),
				"phonebrand=" + Build.BRAND, "sdkversion=" + Build.VERSION.SDK, "version=1.0" })
			assertTrue(value, answer("registerPhone.php").contains(value));
	}
}
