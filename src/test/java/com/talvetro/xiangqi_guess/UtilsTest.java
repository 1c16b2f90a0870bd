/*
 * Checks two helpers in Utils. The first, uriToPath, turns a content Uri into a file path through
 * a content provider. The second, startDoHttpPost, sends form fields and files as
 * multipart/form-data to a local HttpServer that echoes back what it got, and the answer arrives
 * through a Handler on the main looper. PickedFiles plays the provider, answering a query with one
 * row built from the Uri.
 */
package com.talvetro.xiangqi_guess;

import static com.talvetro.Harness.until;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void uploadSendsFieldsAndFilesAsMultipartAndHandsBackTheAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// the server answers with the content type and the body that it got
		server.createContext("/upload", ex -> {
			byte[] answer = (ex.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		File chosen = File.createTempFile("board", ".txt");
		Files.write(chosen.toPath(), "红车 9 0".getBytes(StandardCharsets.UTF_8));
		// the file is chosen as a content Uri, as a picker hands it back
		Robolectric.buildContentProvider(PickedFiles.class).create("picked");
		File file = new File(Utils.uriToPath(Robolectric.buildActivity(Activity.class).get(), Uri.parse("content://picked" + chosen.getPath())));
		String[] answer = new String[1];
		// A Handler made without a looper binds to the test thread's main looper, which until
		// idles, so handleMessage runs.
		Utils.startDoHttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
				Collections.singletonMap("player", "red one"), new File[] { file }, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						answer[0] = (String) msg.obj;
					}
				});
		assertTrue(until(() -> answer[0] != null));
		server.stop(0);
		// The expected body holds the field part and then the file part, sent as field "myfile"
		// under the file's name; each part ends in CRLF, and the closing boundary carries two
		// trailing dashes.
		String boundary = "---------7d4a6d158c9";
		assertEquals("multipart/form-data; boundary=" + boundary + "\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"player\"\r\n\r\nred one\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data;name=\"myfile\";filename=\"" + file.getName() + "\"\r\n\r\n红车 9 0\r\n"
				+ "--" + boundary + "--\r\n", answer[0]);
	}

	/** Answers a chosen file's row as a media provider does: its id, its name and its path. */
	public static class PickedFiles extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_display_name", "_data" });
			// The projection and selection are ignored: each query gets one row with id 1, the
			// Uri's last segment as the name and its path as _data.
			cursor.addRow(new Object[] { 1, uri.getLastPathSegment(), uri.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
