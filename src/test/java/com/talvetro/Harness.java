package com.talvetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Test helpers: the game server's stand-in (started when nothing answers on port 80), waiting for its answers, and the screen. */
public class Harness {
	static boolean serverAnswers() {
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized void ensureServer() throws Exception {
		if (serverAnswers())
			return;
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/game-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		for (int i = 0; i < 300 && !serverAnswers(); i++)
			Thread.sleep(100);
	}

	/** Sends a request to the game server, as another player would; returns its answer. */
	public static String get(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://chess-site.example/qipucomment/" + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A new user, registered with the given password. */
	public static String newUser(String password) throws Exception {
		String name = "u" + System.nanoTime(), encoded = URLEncoder.encode(password, StandardCharsets.UTF_8);
		get("register.php?username=" + name + "&password=" + encoded + "&password2=" + encoded + "&email=");
		return name;
	}

	/** Runs the main looper until done holds (the server's answers arrive on other threads), for at most 10 s. */
	public static boolean until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** An answer that the app logged from the game server, or null. */
	public static String answer(String containing) {
		return ShadowLog.getLogsForTag("HttpRequest").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("Result:") && m.contains(containing)).findFirst().orElse(null);
	}

	/** Starts the manifest's launcher activity, as the phone's launcher does. */
	public static Activity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talvetro");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	public static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null)
				return found;
		}
		return null;
	}

	public static void click(Activity a, String label) {
		find(a.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(label)).performClick();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types words into the open input dialog and confirms. */
	public static void say(String words) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(words);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
