/*
 * Tests the update check that SkyPaiActivity runs at launch and again when Version is tapped,
 * against a Python server started per test on PORT. serve() writes a version.txt JSON with the
 * given versionCode and waits until the port accepts connections. The app's check thread, named
 * UpdateCheck, then reads that file, and awaitCheck() waits for the thread to end before any
 * assertion. tearDown stops the server and its children and waits for the port to close, so the
 * next test's serve() finds it free.
 */
package com.tianci.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.obbetia.host.AppHost;
import com.obbetia.icast.mobile.R;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check through SkyPaiActivity, against stubs/update-server.py on the manifest's update_url port. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * The port in the manifest's update URL; APK points at the same server.
	 */
	private static final int PORT = 18765;
	private static final String APK = "http://127.0.0.1:18765/icast-1.1.apk";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Process server;

	/**
	 * A successful connection means something is listening on PORT; any exception counts as free.
	 */
	private static boolean portBusy() {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void serve(int versionCode) throws Exception {
		// A leftover server on the port would serve a stale version, so the test fails here
		// instead.
		assertFalse("port " + PORT + " already in use", portBusy());
		Files.writeString(new File(folder.getRoot(), "version.txt").toPath(),
				"{\"versionCode\":" + versionCode + ",\"versionName\":\"1.1\",\"url\":\"" + APK + "\"}");
		server = new ProcessBuilder("python3", "stubs/update-server.py",
				folder.getRoot().getPath(), String.valueOf(PORT)).redirectErrorStream(true)
				.redirectOutput(new File(folder.getRoot(), "server.log")).start();
		// Polls every 100 ms for up to 50 tries, about 5 s, and fails early if the process has
		// already exited.
		for (int i = 0; !portBusy(); i++) {
			assertTrue("update server did not start", i < 50 && server.isAlive());
			Thread.sleep(100);
		}
	}

	@After
	public void tearDown() throws Exception {
		try {
			AppHost.finish();
		} finally {
			if (server != null) {
				// python3 may be a shim that runs the interpreter as its child
				server.descendants().forEach(ProcessHandle::destroy);
				// The parent is destroyed and awaited after its children, so no interpreter is
				// left holding the port.
				server.destroy();
				server.waitFor();
				// Waits up to about 5 s for the port to stop answering, so the next test's
				// free-port check passes.
				for (int i = 0; portBusy() && i < 50; i++) {
					Thread.sleep(100);
				}
			}
		}
	}

	/** Waits until the check's thread has ended, then runs what it posted to the main thread. */
	private static void awaitCheck() {
		// The check runs on a thread named UpdateCheck; once no such thread is alive, the idle
		// lets whatever it posted to the main looper run.
		AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "UpdateCheck".equals(t.getName())), 10000);
		AppHost.idle(100);
	}

	private static int mark(Activity a) {
		return a.findViewById(R.id.sliding_tips_new).getVisibility();
	}

	@Test
	public void newerVersionShowsMarkAndDialogThatOpensPackage() throws Exception {
		serve(2);
		AppHost.prepare(null);
		Activity a = AppHost.launch().get();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		// Served versionCode 2 is newer than the installed one, so the mark is shown alongside the
		// dialog.
		assertEquals(View.VISIBLE, mark(a));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.soft_update_title), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));

		Application app = RuntimeEnvironment.getApplication();
		// Drains the activities recorded during launch, so the next read returns only what the
		// dialog's button starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// drops what the start opened
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The positive button opens the APK URL from version.txt with ACTION_VIEW.
		assertEquals(APK, view.getDataString());
	}

	@Test
	public void equalVersionKeepsMarkHiddenAndVersionTapShowsNoDialog() throws Exception {
		serve(1);
		AppHost.prepare(null);
		Activity a = AppHost.launch().get();
		awaitCheck();
		// An equal versionCode counts as not newer: no mark and no dialog.
		assertNotEquals(View.VISIBLE, mark(a));

		// A mark left from before: the Version tap's check must take it away.
		a.findViewById(R.id.sliding_tips_new).setVisibility(View.VISIBLE);
		a.findViewById(R.id.TextView_version).performClick();
		awaitCheck();
		// The check sets the mark to GONE explicitly, not merely leaving it as it was.
		assertEquals(View.GONE, mark(a));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverDownKeepsMarkHidden() throws Exception {
		// No server is started here, so the check cannot connect and must leave the mark hidden
		// without a dialog.
		assertFalse(portBusy());
		AppHost.prepare(null);
		Activity a = AppHost.launch().get();
		awaitCheck();
		assertNotEquals(View.VISIBLE, mark(a));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
