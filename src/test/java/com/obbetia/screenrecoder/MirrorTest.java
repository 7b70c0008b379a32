/*
 * Drives screen mirroring end to end through SkyPaiActivity against a separate receiver process,
 * which keeps its pid, a frame counter and the last JPEG frame in DIR. Each test goes through
 * open() to pick the living device in the device list. grant() answers the capture request with a
 * fake media projection so MirClient starts. Frames are produced by drawing on MirClient's virtual
 * display surface and then firing the ImageReader event by reflection. The receiver is steered
 * with kill() signals, and tearDown checks that MirClient has stopped, so every test must end with
 * mirroring off.
 */
package com.obbetia.screenrecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.view.Surface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Switch;

import com.obbetia.dlnacontrol.DeviceListAdapter;
import com.obbetia.host.AppHost;
import com.obbetia.host.Tv;
import com.obbetia.icast.mobile.R;
import com.obbetia.localmedia.LocalMedia;
import com.obbetia.localmedia.LocalMedioPageAdapter;
import com.obbetia.skypai.SkyPaiActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Screen mirroring through SkyPaiActivity to the TV stand-ins (stubs/tv-standin.sh start): the
 * renderers and the mirroring receiver (stubs/mirror-receiver.py, frames kept in DIR).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MirrorTest {
	/**
	 * Shared with the receiver process, which writes "pid", "frames" (a count as text) and
	 * "last-frame.jpg" here; setUp, frames(), kill() and the first test read them.
	 */
	private static final File DIR = new File("/tmp/mirror-receiver");
	/**
	 * Set by open(); shown() and mirSwitch() read list and adapter, so they work only after open()
	 * has run.
	 */
	private SkyPaiActivity activity;
	private ListView list;
	private DeviceListAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// Fails at once when the receiver has written no pid file, instead of letting later waits
		// run into their timeouts.
		assertTrue("no receiver: stubs/tv-standin.sh start", new File(DIR, "pid").exists());
		AppHost.prepare(Tv.media());
	}

	@After
	public void tearDown() {
		SkyPaiActivity.push_end();
		// Idles 500 ms between ending the push and finishing the app so pending main-thread work
		// can run; the assertion after finishing requires that no test leaves MirClient running.
		AppHost.idle(500);
		AppHost.finish();
		assertFalse(MirClient.getRunstatus());
	}

	@Test
	public void livingDlnaMirrorsFramesBlocksPushesAndStopsWhenTheReceiverCloses() throws Exception {
		int living = open();
		// open() waits for exactly two devices, so rows are 0 and 1 and 1 - living is the other
		// one; for example living 1 gives bedroom 0.
		int bedroom = 1 - living;
		// The switch line is expected only on the living row; the bedroom row must keep it hidden.
		assertTrue("no switch", AppHost.waitFor(() -> shown(living), 5000));
		assertFalse(shown(bedroom));

		Switch sw = mirSwitch(living);
		grant(sw);
		// Once grant() has MirClient running, its static server IP holds the living device's
		// address.
		assertEquals("127.0.1.1", MirClient.CurrentServerIp);
		assertTrue(Tv.logs(SkyPaiActivity.DEBUG_TAG, "--->MSG:STARTED") > 0);

		// Robolectric draws no screen into the virtual display and its ImageReader calls no
		// listener: the test draws a frame and posts the reader's frame event, as the platform does.
		MirClient client = AppHost.service(MirClient.class);
		// The virtual display is created asynchronously after MirClient starts, so the private
		// field is polled until it is non-null.
		assertTrue(AppHost.waitFor(() -> ReflectionHelpers.getField(client, "mVirtualDisplay") != null, 5000));
		Surface surface = ReflectionHelpers.<VirtualDisplay>getField(client, "mVirtualDisplay").getSurface();
		Canvas canvas = surface.lockCanvas(null);
		canvas.drawColor(Color.RED);
		surface.unlockCanvasAndPost(canvas);
		// The receiver's count is read before the event is posted, so the wait below demands
		// exactly one new frame.
		int before = frames();
		// Calls ImageReader's static event hook with a weak reference to MirClient's reader, which
		// makes that reader run its image-available listener as if a frame had arrived.
		ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative", ClassParameter.from(
				Object.class, new WeakReference<ImageReader>(ReflectionHelpers.getField(client, "mImageReader"))));
		assertTrue("no frame", AppHost.waitFor(() -> frames() == before + 1, 5000));
		byte[] jpeg = Files.readAllBytes(new File(DIR, "last-frame.jpg").toPath());
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The sent frame is half the screen width; for example a 1080 px wide display gives a 540
		// px wide JPEG.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, frame.getWidth());

		// while mirroring, a push from the music page does not reach the renderer
		activity.findViewById(R.id.icon_layout_2).performClick();
		// The music page and its adapter are built asynchronously, so this polls until the page's
		// list exists and holds three tracks.
		assertTrue(AppHost.waitFor(() -> music() != null && music().getAdapter() != null
				&& music().getAdapter().getCount() == 3, 10000));
		View row = music().getAdapter().getView(0, null, music());
		// The count of setAVTransportURI log lines before the push; an unchanged count afterwards
		// shows that the push never reached the renderer.
		int pushes = Tv.logs("SkyPaiActivity", "setAVTransportURI");
		row.findViewById(R.id.push_media).performClick();
		AppHost.idle(1500);
		assertEquals(pushes, Tv.logs("SkyPaiActivity", "setAVTransportURI"));

		// the receiver ends the session: MirClient stops and its STOP turns the switch off
		kill("-USR1");
		assertTrue(AppHost.waitFor(() -> !MirClient.getRunstatus() && !sw.isChecked(), 5000));
		// Stopping also clears the static server IP.
		assertEquals(null, MirClient.CurrentServerIp);
		assertTrue(Tv.logs(SkyPaiActivity.DEBUG_TAG, "--->MSG:STOP") > 0);
		// After mirroring ends, the same row's push goes through: the DLNA service logs the
		// renderer fetching the track with a status beginning with 20.
		row.findViewById(R.id.push_media).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag("DLNAService").stream()
				.anyMatch(l -> l.msg.startsWith("GET /s/audio/1 20")), 15000));
	}

	@Test
	public void aDeniedCaptureStartsNothingAndTheSwitchTurnsMirroringOff() throws Exception {
		int living = open();
		assertTrue("no switch", AppHost.waitFor(() -> shown(living), 5000));
		Switch sw = mirSwitch(living);
		// Turning the switch on starts the capture request, and answering it with RESULT_CANCELED
		// stands for the user refusing.
		sw.setChecked(true);
		AppHost.idle(0);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		// The refusal shows a toast with this exact text, and MirClient does not start.
		assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
		AppHost.idle(500);
		assertFalse(MirClient.getRunstatus());

		// its STOP resets the rows' switches; the list binds them again
		sw.setChecked(false);
		AppHost.idle(500);
		Switch again = mirSwitch(living);
		grant(again);
		// STOP lines are counted before the switch is turned off, so the wait needs a new STOP and
		// not an earlier one.
		int stops = Tv.logs(SkyPaiActivity.DEBUG_TAG, "--->MSG:STOP");
		again.setChecked(false);
		assertTrue(AppHost.waitFor(() -> !MirClient.getRunstatus()
				&& Tv.logs(SkyPaiActivity.DEBUG_TAG, "--->MSG:STOP") > stops, 5000));
	}

	@Test
	public void aReceiverThatDoesNotAnswerGetsNoSwitch() throws Exception {
		// SIGSTOP freezes the receiver so it cannot answer; the finally block sends SIGCONT so
		// later tests find it running again.
		kill("-STOP");
		try {
			int living = open();
			// the probe gives up after 2 s on each port
			AppHost.idle(3500);
			// The probe got no answer, so the living row shows no switch line.
			assertFalse(shown(living));
		} finally {
			kill("-CONT");
		}
	}

	@Test
	public void aProbeThatAnswersLateKeepsItsOwnDevicesName() throws Exception {
		// CheckIpValid is used directly here; its listener receives an ip and a name for each
		// report.
		CheckIpValid check = new CheckIpValid();
		// A CopyOnWriteArrayList lets the listener add entries from another thread while the test
		// thread polls size().
		List<String> reports = new CopyOnWriteArrayList<String>();
		check.setListener((ip, name) -> reports.add(ip + " " + name));
		check.checkIp("127.0.1.1", "Living-DLNA");
		// nothing answers on 127.0.0.1
		check.checkIp("127.0.0.1", "Other-DLNA");
		assertTrue(AppHost.waitFor(() -> reports.size() == 2, 5000));
		// Exactly two reports are expected, both pairing the first call's address with its own
		// name; no report names Other-DLNA.
		assertEquals("[127.0.1.1 Living-DLNA, 127.0.1.1 Living-DLNA]", reports.toString());
	}

	/** Starts the app, opens the device list, chooses Bedroom, then Living-DLNA: its position. */
	private int open() throws Exception {
		// Each call launches a fresh activity and replaces the fields that shown() and mirSwitch()
		// use.
		activity = AppHost.<SkyPaiActivity>launch().get();
		activity.findViewById(R.id.home_tab_device_list).performClick();
		list = (ListView) activity.findViewById(R.id.devices_lv);
		adapter = (DeviceListAdapter) list.getAdapter();
		assertTrue(AppHost.waitFor(() -> adapter.getCount() == 2, 10000));
		// The adapter's order of the two devices is not fixed, so the friendly name at position 0
		// decides which row is the living one.
		int living = "Living-DLNA".equals(adapter.getDataByPosition(0).getDevice().getDetails()
				.getFriendlyName()) ? 0 : 1;
		// The other row is clicked first and the living row 500 ms later, so the living device is
		// the last one chosen.
		list.performItemClick(null, 1 - living, 1 - living);
		AppHost.idle(500);
		list.performItemClick(null, living, living);
		return living;
	}

	/**
	 * Builds a new row view from the adapter each time, so the result reflects the adapter's
	 * current data rather than a stale view.
	 */
	private boolean shown(int position) {
		return adapter.getView(position, null, list).findViewById(R.id.app_listview_switchline)
				.getVisibility() == View.VISIBLE;
	}

	private Switch mirSwitch(int position) {
		// The switch comes from a newly built row; after STOP resets the switches, a fresh call is
		// needed to get one bound to the current state.
		return (Switch) adapter.getView(position, null, list).findViewById(R.id.app_listview_item_switch);
	}

	/**
	 * Turns the switch on and allows the capture request it makes, as the system's dialog would:
	 * its result carries a projection token (Robolectric has no projection service); then waits
	 * until MirClient runs.
	 */
	private void grant(Switch sw) {
		sw.setChecked(true);
		AppHost.idle(0);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 1 is the code the activity uses for its capture permission request.
		assertEquals(1, asked.requestCode);
		MediaProjectionManager manager = (MediaProjectionManager) activity
				.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// Matching the component of the platform's own capture intent confirms that the started
		// activity is the screen capture prompt.
		assertEquals(manager.createScreenCaptureIntent().getComponent(), asked.intent.getComponent());
		Binder token = new Binder();
		// Dynamic proxy for IMediaProjection: asBinder returns the token, applyVirtualDisplayFlags
		// returns its first argument unchanged, boolean methods return true, int methods return
		// -1, and every other method returns null.
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
				IMediaProjection.class.getClassLoader(), new Class<?>[] { IMediaProjection.class },
				(p, m, a) -> m.getName().equals("asBinder") ? token
						: m.getName().equals("applyVirtualDisplayFlags") ? a[0]
						: m.getReturnType() == boolean.class ? Boolean.TRUE
						: m.getReturnType() == int.class ? (Object) (-1) : null);
		// attachInterface makes the token's queryLocalInterface return the proxy, so the
		// projection can be obtained from the binder in-process without any projection service.
		token.attachInterface(projection, IMediaProjection.class.getName());
		Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) token);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
		// MirClient starts asynchronously once the result is delivered.
		assertTrue("not mirroring", AppHost.waitFor(MirClient::getRunstatus, 5000));
	}

	/** The music page's list, once shown. */
	private static AbsListView music() {
		// getPage is called by reflection; the result is null while the static adapter is unset or
		// the page is not built yet, which callers handle by polling.
		View page = LocalMedia.mAdapter == null ? null : ReflectionHelpers.callInstanceMethod(LocalMedia.mAdapter,
				"getPage", ClassParameter.from(int.class, LocalMedioPageAdapter.PAGE_MUSIC));
		return page == null ? null : (AbsListView) page.findViewById(R.id.list);
	}

	private static int frames() {
		try {
			// The file holds a count as text, trimmed to drop a trailing newline; a read or parse
			// failure becomes an AssertionError and fails the test, even inside a wait lambda.
			return Integer.parseInt(new String(Files.readAllBytes(new File(DIR, "frames").toPath())).trim());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sends a signal to the receiver. */
	private static void kill(String signal) throws Exception {
		// The receiver's pid is read from its pid file; exit code 0 from kill confirms that the
		// signal was delivered.
		String pid = new String(Files.readAllBytes(new File(DIR, "pid").toPath())).trim();
		assertEquals(0, new ProcessBuilder("kill", signal, pid).start().waitFor());
	}
}
