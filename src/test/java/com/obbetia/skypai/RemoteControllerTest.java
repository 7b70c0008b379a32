package com.obbetia.skypai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbetia.host.AppHost;
import com.obbetia.host.Tv;
import com.obbetia.icast.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.support.model.TransportState;

/**
 * The remote tab through SkyPaiActivity against a TV stand-in (stubs/tv-standin.sh start) playing
 * a 60-second WAV served here; the renderer's state is read back with the UPnP callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
	/**
	 * The seek bar's maximum equals this length, so its progress is in seconds.
	 */
	private static final int SECONDS = 60;

	@After
	public void tearDown() {
		SkyPaiActivity.push_end();
		AppHost.finish();
		Tv.stop();
	}

	@Test
	public void remoteTabDrivesTheRenderer() throws Exception {
		AppHost.prepare(null);
		SkyPaiActivity activity = AppHost.<SkyPaiActivity>launch().get();
		activity.findViewById(R.id.icon_layout_3).performClick();
		RemoteController rc = (RemoteController) activity.getLocalActivityManager().getCurrentActivity();
		// Allows up to 60 s for the app to find and choose a renderer.
		assertTrue("no renderer selected", AppHost.waitFor(Tv::chosen, 60000));

		String url = Tv.serve(Tv.wav(SECONDS));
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
		// Progress of at least 2 shows playback moved; up to 1 s of lag against the renderer is
		// allowed between polls.
		assertTrue(AppHost.waitFor(() -> bar.getMax() == SECONDS && bar.getProgress() >= 2
				&& Math.abs(bar.getProgress() - Tv.position().getTrackElapsedSeconds()) <= 1, 15000));
		// 60 s shows as 00:01:00.
		assertEquals("00:01:00", total.getText().toString());
		// The current time is the bar's progress as HH:MM:SS, e.g. 7 gives "00:00:07".
		assertEquals(String.format("00:00:%02d", bar.getProgress()), now.getText().toString());
		assertEquals(R.drawable.remote_pause, image(rc, R.id.remote_play_pause));
		// times the renderer does not know leave the views alone
		rc.playerCtrlListener("progress", "NOT_IMPLEMENTED", "NOT_IMPLEMENTED");
		assertEquals("00:01:00", total.getText().toString());

		// a tap does nothing; a drag of 320 px up raises the volume by 15
		SkyPaiActivity.setVolume(40);
		assertTrue(AppHost.waitFor(() -> Tv.volume() == 40, 5000));
		// A 10 px move counts as a tap; if it changed the volume, the later wait for 55 would
		// fail.
		drag(rc, 0, 10);
		AppHost.idle(1000);
		// Negative dy is upward: 320 px up takes 40 to 55.
		drag(rc, 0, -320);
		assertTrue(AppHost.waitFor(() -> Tv.volume() == 55, 5000));

		// play/pause pauses a playing renderer
		rc.findViewById(R.id.remote_play_pause).performClick();
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.PAUSED_PLAYBACK && !SkyPaiActivity.isPlaying,
				5000));
		assertEquals(R.drawable.remote_play, image(rc, R.id.remote_play_pause));

		// a swipe right jumps a twentieth of the track
		long from = Tv.position().getTrackElapsedSeconds();
		// Mostly horizontal, so it counts as a swipe right: 60 / 20 = 3 s ahead.
		drag(rc, 200, 20);
		assertTrue(AppHost.waitFor(() -> Tv.position().getTrackElapsedSeconds() == from + SECONDS / 20, 5000));

		// the seek bar is not moved while held, and letting go seeks there
		rc.onStartTrackingTouch(bar);
		bar.setProgress(40);
		AppHost.idle(1500);
		assertEquals(40, bar.getProgress());
		rc.onStopTrackingTouch(bar);
		assertTrue(AppHost.waitFor(() -> Tv.position().getTrackElapsedSeconds() == 40, 5000));

		// play/pause plays a paused renderer
		rc.findViewById(R.id.remote_play_pause).performClick();
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.PLAYING && SkyPaiActivity.isPlaying, 5000));
		assertEquals(R.drawable.remote_pause, image(rc, R.id.remote_play_pause));

		// mute toggles
		rc.findViewById(R.id.remote_mute).performClick();
		assertTrue(AppHost.waitFor(Tv::mute, 5000));
		assertEquals(R.drawable.mute_on_, image(rc, R.id.remote_mute));
		rc.findViewById(R.id.remote_mute).performClick();
		assertTrue(AppHost.waitFor(() -> !Tv.mute(), 5000));
		assertEquals(R.drawable.mute_off_, image(rc, R.id.remote_mute));

		// stop
		rc.findViewById(R.id.remote_stop).performClick();
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.STOPPED, 5000));
		assertEquals(R.drawable.remote_play, image(rc, R.id.remote_play_pause));

		// leaving the tab stops the polling and frees the listener slot
		assertTrue(rc.mHandler.hasMessages(RemoteController.UPDATE_PROGRESS));
		activity.findViewById(R.id.icon_layout_1).performClick();
		AppHost.idle(1500);
		assertFalse(rc.mHandler.hasMessages(RemoteController.UPDATE_PROGRESS));
		assertNotSame(rc, SkyPaiActivity.mPlayerCtrlListener);
	}

	private static int image(RemoteController rc, int id) {
		return Tv.image(rc.getWindow().getDecorView(), id);
	}

	private static void drag(RemoteController rc, float dx, float dy) {
		// Down at (100, 400), one move halfway, and up at the full offset 100 ms later.
		View pad = rc.findViewById(R.id.touch_pad);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 400 + dy / 2, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 400 + dy, 0));
	}
}
