/*
 * Drives the cover screen through Robolectric against the game server that ensureServer starts on
 * port 80. Each test clicks a button, waits with until for the server's answer to reach the main
 * looper, and then checks the screen, the toasts, the saved preferences or the shared
 * Userinfo.userinfo. Robolectric does not run started activities by itself, so the login and
 * register forms are built from the intent the cover asked to start, and their result is handed
 * back by hand.
 */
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
		// This is replaced after setup, so whatever the cover's start left in the static
		// Userinfo.userinfo is dropped and each test begins with an empty user; guest stays a
		// separate empty one for the logged-out case.
		Userinfo.userinfo = new Userinfo();
		guest = new Userinfo();
	}

	/** Clicks the cover's button and starts the activity that it asks for, for a result. */
	<T extends Activity> T open(String button, Class<T> type) {
		click(cover, button);
		// peek leaves the request queued, and handBack later takes it with
		// getNextStartedActivityForResult, so open must come before handBack and each handBack
		// uses up one request.
		return Robolectric.buildActivity(type, shadowOf(cover).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands the finished activity's result back to the cover. */
	void handBack(Activity done) {
		ShadowActivity s = shadowOf(done);
		// The started intent is passed back in so that the cover gets the result under the request
		// it made.
		shadowOf(cover).receiveResult(shadowOf(cover).getNextStartedActivityForResult().intent, s.getResultCode(), s.getResultIntent());
	}

	@Test
	public void launcherShowsCoverAndTellsServerThePhone() throws Exception {
		Activity launched = launch();
		assertTrue(launched instanceof Cover);
		assertNotNull(launched.findViewById(R.id.text_comments));
		assertTrue((launched.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The server answers registerPhone.php and startUsing.php with "recorded" plus the query
		// it received, so the logged answers show which parameters the app sent, such as the
		// screen size checked below.
		assertTrue(until(() -> answer("registerPhone.php") != null && answer("whichui=com.talvetro.xiangqi_guess.Cover:start") != null));
		Display display = launched.getWindowManager().getDefaultDisplay();
		for (String value : new String[] { "screenwidth=" + display.getWidth(), "screenheight=" + display.getHeight(),
				"phonebrand=" + Build.BRAND, "sdkversion=" + Build.VERSION.SDK, "version=1.0" })
			assertTrue(value, answer("registerPhone.php").contains(value));
	}

	@Test
	public void resumeShowsGuestbookAndScores() throws Exception {
		// Seeds a guestbook comment under qipuid -1 and a passed stage-3 score of 1234, which the
		// server lists as "<user> 第3关 1234分 过关"; the pause and resume make the cover fetch both
		// again.
		String user = newUser("pw");
		get("submitQipuComment.php?username=" + user + "&password=pw&qipuid=-1&stepindex=0&comment=hello" + user);
		get("submitScore.php?score=1234&passed=true&stage=3&username=" + user + "&password=pw");
		controller.pause().resume();
		assertTrue(until(() -> text(cover, R.id.text_comments).contains("hello" + user)
				&& text(cover, R.id.text_scores).contains(user + " 第3关 1234分 过关")));
	}

	@Test
	public void saySomethingReachesGuestbookOnlyWhenLoggedIn() throws Exception {
		// A password containing a space checks that it survives being sent in a request.
		String user = newUser("pass 1");
		Userinfo.userinfo.setUsernameAndPassword(user, "pass 1");
		click(cover, "留言");
		say("nice game, " + user);
		assertTrue(until(() -> "留言成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("留言已保存", text(cover, R.id.text_result));
		controller.pause().resume();
		assertTrue(until(() -> text(cover, R.id.text_comments).contains("nice game, " + user)));

		Userinfo.userinfo = guest;
		click(cover, "留言");
		say("who am I");
		// Without a known user the server refuses the comment: the toast shows the app's generic
		// connection error, while the result line shows the server's own message.
		assertTrue(until(() -> "连接错误, 请再试一遍".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("用户名或密码错误, 请先注册或登录", text(cover, R.id.text_result));
	}

	@Test
	public void registerSavesUserAndRefusesPasswordsThatDiffer() throws Exception {
		String user = "r" + System.nanoTime();
		RegisterActivity form = open("注册", RegisterActivity.class);
		Utils.setEditText(form, R.id.edittext_username, user);
		Utils.setEditText(form, R.id.edittext_password, "secret");
		Utils.setEditText(form, R.id.edittext_password2, "other");
		click(form, "提交");
		// With mismatched passwords the form shows the server's refusal and stays open; only an
		// accepted registration finishes it and saves the user.
		assertTrue(until(() -> text(form, R.id.text_register_result).equals("两次输入的密码不一致")));
		assertFalse(form.isFinishing());

		Utils.setEditText(form, R.id.edittext_password2, "secret");
		click(form, "提交");
		assertTrue(until(form::isFinishing));
		assertEquals(user, cover.getSharedPreferences("userinfo", 0).getString("username", ""));
		assertEquals("secret", Userinfo.userinfo.getPassword());
		handBack(form);
		assertEquals("注册成功，打谱时可以留言了。", text(cover, R.id.text_result));
	}

	@Test
	public void loginShowsSavedUserAndSavesRightPassword() throws Exception {
		String user = newUser("pw");
		Userinfo.userinfo.setUsernameAndPassword(user, "wrong");
		LoginActivity form = open("登录", LoginActivity.class);
		// The form is filled from Userinfo.userinfo, so the saved wrong password is what gets
		// submitted first.
		assertEquals(user, text(form, R.id.edittext_username));
		assertEquals("wrong", text(form, R.id.edittext_password));
		click(form, "提交");
		assertTrue(until(() -> text(form, R.id.text_register_result).equals("用户名或密码错误")));
		assertFalse(form.isFinishing());

		Utils.setEditText(form, R.id.edittext_password, "pw");
		click(form, "提交");
		assertTrue(until(form::isFinishing));
		assertEquals("pw", cover.getSharedPreferences("userinfo", 0).getString("password", ""));
		handBack(form);
		assertEquals("登录成功，打谱时可以留言了。", text(cover, R.id.text_result));
	}

	@Test
	public void forumOpensInBrowser() {
		click(cover, "论坛");
		Intent intent = shadowOf(cover).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tieba.baidu.com", Uri.parse(intent.getDataString()).getHost());
	}

	@Test
	public void playChessOpensPlayScreenThatTellsServer() throws Exception {
		click(cover, "下棋");
		Intent intent = shadowOf(cover).getNextStartedActivity();
		PlayChessMainActivity play = Robolectric.buildActivity(PlayChessMainActivity.class, intent).setup().get();
		assertNotNull(play.findViewById(R.id.text_comments));
		assertTrue(until(() -> answer("whichui=com.talvetro.play.PlayChessMainActivity:start") != null));
	}
}
