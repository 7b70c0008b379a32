package com.obbetia.skypai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbetia.host.AppHost;
import com.obbetia.icast.mobile.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;

/**
 * The remote tab through SkyPaiActivity against a TV stand-in (stubs/tv-standin.sh start) playing
 * a 60-second WAV served here; the renderer's state is read back with the UPnP callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
	private static final int SECONDS = 60;
	private HttpServer server;

	@After
	public void tearDown() {
		SkyPaiActivity.push_end();
		AppHost.finish();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void remoteTabDrivesTheRenderer() throws Exception {
		AppHost.prepare(null);
		SkyPaiActivity activity = AppHost.<SkyPaiActivity>launch().get();
		activity.findViewById(R.id.icon_layout_3).performClick();
		RemoteController rc = (RemoteController) activity.getLocalActivityManager().getCurrentActivity();
		assertTrue("no renderer selected", AppHost.waitFor(() -> SkyPaiActivity.mAvTransportService != null
				&& SkyPaiActivity.mRenderingControlService != null, 60000));

		String url = serveWav();
		SkyPaiActivity.play(url, "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>tone</dc:title>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/x-wav:*\">" + url + "</res></item></DIDL-Lite>");
		assertTrue(AppHost.waitFor(() -> SkyPaiActivity.isPlaying, 15000));

		// the times and the seek bar follow the renderer
		SeekBar bar = (SeekBar) rc.findViewById(R.id.remote_seekbar);
		TextView now = (TextView) rc.findViewById(R.id.remote_current_time);
		TextView total = (TextView) rc.findViewById(R.id.remote_total_duration);
		assertTrue(AppHost.waitFor(() -> bar.getMax() == SECONDS && bar.getProgress() >= 2
				&& Math.abs(bar.getProgress() - position().getTrackElapsedSeconds()) <= 1, 15000));
		assertEquals("00:01:00", total.getText().toString());
		assertEquals(String.format("00:00:%02d", bar.getProgress()), now.getText().toString());
		assertEquals(R.drawable.remote_pause, image(rc, R.id.remote_play_pause));
		// times the renderer does not know leave the views alone
		rc.playerCtrlListener("progress", "NOT_IMPLEMENTED", "NOT_IMPLEMENTED");
		assertEquals("00:01:00", total.getText().toString());

		// a tap does nothing; a drag of 320 px up raises the volume by 15
		SkyPaiActivity.setVolume(40);
		assertTrue(AppHost.waitFor(() -> volume() == 40, 5000));
		drag(rc, 0, 10);
		AppHost.idle(1000);
		drag(rc, 0, -320);
		assertTrue(AppHost.waitFor(() -> volume() == 55, 5000));

		// play/pause pauses a playing renderer
		rc.findViewById(R.id.remote_play_pause).performClick();
		assertTrue(AppHost.waitFor(() -> state() == TransportState.PAUSED_PLAYBACK && !SkyPaiActivity.isPlaying, 5000));
		assertEquals(R.drawable.remote_play, image(rc, R.id.remote_play_pause));

		// a swipe right jumps a twentieth of the track
		long from = position().getTrackElapsedSeconds();
		drag(rc, 200, 20);
		assertTrue(AppHost.waitFor(() -> position().getTrackElapsedSeconds() == from + SECONDS / 20, 5000));

		// the seek bar is not moved while held, and letting go seeks there
		rc.onStartTrackingTouch(bar);
		bar.setProgress(40);
		AppHost.idle(1500);
		assertEquals(40, bar.getProgress());
		rc.onStopTrackingTouch(bar);
		assertTrue(AppHost.waitFor(() -> position().getTrackElapsedSeconds() == 40, 5000));

		// play/pause plays a paused renderer
		rc.findViewById(R.id.remote_play_pause).performClick();
		assertTrue(AppHost.waitFor(() -> state() == TransportState.PLAYING && SkyPaiActivity.isPlaying, 5000));
		assertEquals(R.drawable.remote_pause, image(rc, R.id.remote_play_pause));

		// mute toggles
		rc.findViewById(R.id.remote_mute).performClick();
		assertTrue(AppHost.waitFor(() -> mute(), 5000));
		assertEquals(R.drawable.mute_on_, image(rc, R.id.remote_mute));
		rc.findViewById(R.id.remote_mute).performClick();
		assertTrue(AppHost.waitFor(() -> !mute(), 5000));
		assertEquals(R.drawable.mute_off_, image(rc, R.id.remote_mute));

		// stop
		rc.findViewById(R.id.remote_stop).performClick();
		assertTrue(AppHost.waitFor(() -> state() == TransportState.STOPPED, 5000));
		assertEquals(R.drawable.remote_play, image(rc, R.id.remote_play_pause));

		// leaving the tab stops the polling and frees the listener slot
		assertTrue(rc.mHandler.hasMessages(RemoteController.UPDATE_PROGRESS));
		activity.findViewById(R.id.icon_layout_1).performClick();
		AppHost.idle(1500);
		assertFalse(rc.mHandler.hasMessages(RemoteController.UPDATE_PROGRESS));
		assertNotSame(rc, SkyPaiActivity.mPlayerCtrlListener);
	}

	private static int image(RemoteController rc, int id) {
		return shadowOf(((ImageView) rc.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void drag(RemoteController rc, float dx, float dy) {
		View pad = rc.findViewById(R.id.touch_pad);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 400 + dy / 2, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 400 + dy, 0));
	}

	/** Runs a query on the selected renderer and waits for its answer; a failure fails the test. */
	private static Object await(AtomicReference<Object> answer) {
		AppHost.waitFor(() -> answer.get() != null, 5000);
		if (answer.get() == null || answer.get() instanceof AssertionError) {
			throw new AssertionError("renderer query: " + answer.get());
		}
		return answer.get();
	}

	private static int volume() {
		AtomicReference<Object> r = new AtomicReference<Object>();
		SkyPaiActivity.mControlPoint.execute(new GetVolume(SkyPaiActivity.mRenderingControlService) {
			@Override
			public void received(ActionInvocation invocation, int volume) {
				r.set(volume);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				r.set(new AssertionError(msg));
			}
		});
		return (Integer) await(r);
	}

	private static boolean mute() {
		AtomicReference<Object> r = new AtomicReference<Object>();
		SkyPaiActivity.mControlPoint.execute(new GetMute(SkyPaiActivity.mRenderingControlService) {
			@Override
			public void received(ActionInvocation invocation, boolean mute) {
				r.set(mute);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				r.set(new AssertionError(msg));
			}
		});
		return (Boolean) await(r);
	}

	private static TransportState state() {
		AtomicReference<Object> r = new AtomicReference<Object>();
		SkyPaiActivity.mControlPoint.execute(new GetTransportInfo(SkyPaiActivity.mAvTransportService) {
			@Override
			public void received(ActionInvocation invocation, TransportInfo info) {
				r.set(info.getCurrentTransportState());
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				r.set(new AssertionError(msg));
			}
		});
		return (TransportState) await(r);
	}

	private static PositionInfo position() {
		AtomicReference<Object> r = new AtomicReference<Object>();
		SkyPaiActivity.mControlPoint.execute(new GetPositionInfo(SkyPaiActivity.mAvTransportService) {
			@Override
			public void received(ActionInvocation invocation, PositionInfo info) {
				r.set(info);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				r.set(new AssertionError(msg));
			}
		});
		return (PositionInfo) await(r);
	}

	/** Serves a silent 8 kHz 8-bit mono WAV of SECONDS, with byte ranges (the renderer seeks by range). */
	private String serveWav() throws IOException {
		byte[] data = new byte[8000 * SECONDS];
		Arrays.fill(data, (byte) 0x80);
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(data.length).put(data);
		byte[] wav = b.array();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (range != null) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (wav.length - 1) + "/" + wav.length);
			}
			ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
			ex.sendResponseHeaders(range == null ? 200 : 206, wav.length - start);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(wav, start, wav.length - start);
			} catch (IOException e) {
				// the renderer closed the connection (stop or seek)
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
	}
}
