package com.obbetia.localmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.obbetia.host.AppHost;
import com.obbetia.host.Tv;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.AboutActivity;
import com.obbetia.skypai.RemoteActivity;
import com.obbetia.skypai.SkyPaiActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.support.model.TransportState;

/**
 * The local-media tab as SkyPaiActivity opens it, pushing to a TV stand-in
 * (stubs/tv-standin.sh start) from a folder of two pictures, three tracks and two videos; what
 * the renderer is given is read from its LastChange events, its state with the UPnP callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalMediaTest {
	/**
	 * Base of every pushed URI; pushes() cuts it off to get the path the server logs.
	 */
	private static final String PHONE = "http://127.0.0.1:9999";
	/**
	 * Static because listen() is static; Cling's event threads add to it while waitFor reads it,
	 * hence the copy-on-write list.
	 */
	private static final List<String> events = new CopyOnWriteArrayList<String>();
	private LocalMedia local;

	@After
	public void tearDown() {
		// Ends pushing and runs the looper for half a second before finish() destroys the services
		// and the activity.
		SkyPaiActivity.push_end();
		AppHost.idle(500);
		AppHost.finish();
	}

	@Test
	public void picturesArePushedAndSteppedRotatedAndStoppedInRemoteActivity() throws Exception {
		open(Tv.media(), true);
		AbsListView grid = list(LocalMedioPageAdapter.PAGE_PICTURE, 2);
		// Row 1 is b.jpg, id 5 under Tv.media's numbering.
		View row = grid.getAdapter().getView(1, null, grid);
		assertEquals("b", Tv.text(row, R.id.filename));
		pushes(() -> row.findViewById(R.id.thumb).performClick(), q("/s/image/5"));
		// the last picture: only previous is enabled
		View page = LocalMedia.mAdapter.getPage(LocalMedioPageAdapter.PAGE_PICTURE);
		assertEquals("[true, false]", enabled(page));

		// Robolectric only records started activities, so RemoteActivity is built by hand from the
		// recorded intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
		RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
		// a picture is shown at once: the renderer stops after each
		int[] steps = { R.id.btn_next, R.id.btn_prev, R.id.btn_prev };
		String[] shown = { "/s/image/4", "/s/image/5", "/s/image/4" };
		for (int i = 0; i < steps.length; i++) {
			assertTrue(state(TransportState.STOPPED));
			int step = steps[i];
			// fetch is false: only the event is awaited, not a GET from the phone's server.
			pushes(() -> remote.findViewById(step).performClick(), q(shown[i]), false);
		}

		// 90 degrees: id (index 0 + time) * -4 - 1, answered with image_2.jpg, a.jpg 40x30 turned
		assertTrue(state(TransportState.STOPPED));
		String uri = pushes(() -> remote.findViewById(R.id.clock_wise).performClick(), q("/s/image/-") + "\\d+");
		// Unary minus binds tighter than %, so the id is negated first: -29 (7 * -4 - 1) gives 29
		// % 4 = 1.
		assertEquals(1, -Long.parseLong(uri.substring(uri.lastIndexOf('/') + 1)) % 4);
		File copy = new File(Environment.getExternalStorageDirectory(), "image_2.jpg");
		// The rotated copy in external storage must be byte for byte what the phone serves at the
		// pushed URI.
		assertArrayEquals(Files.readAllBytes(copy.toPath()), get(uri));
		Bitmap turned = BitmapFactory.decodeFile(copy.getPath());
		// The 40x30 source turned by 90 degrees comes back 30 wide and 40 high.
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());

		// auto-play steps on after a second, then every five
		pushes(() -> remote.findViewById(R.id.push).performClick(), q("/s/image/5"), false);
		// An empty action: only the slideshow's own step to picture 4 is awaited.
		pushes(() -> { }, q("/s/image/4"), false);
		// the picture the slideshow moved to turns from upright: 90 degrees again
		uri = pushes(() -> remote.findViewById(R.id.clock_wise).performClick(), q("/s/image/-") + "\\d+", false);
		assertEquals(1, -Long.parseLong(uri.substring(uri.lastIndexOf('/') + 1)) % 4);

		// Earlier stop successes are counted so the wait below needs a new one.
		int stops = Tv.logs("SkyPaiActivity", "------------------stop---success----");
		remote.findViewById(R.id.push_end).performClick();
		assertTrue(AppHost.waitFor(() -> Tv.logs("SkyPaiActivity", "------------------stop---success----") > stops,
				10000));
		assertTrue(remote.isFinishing());

		// back on the page, previous from the last picture reaches the first: only next is enabled
		pushes(() -> page.findViewById(R.id.btn_prev).performClick(), q("/s/image/4"), false);
		assertEquals("[false, true]", enabled(page));
	}

	@Test
	public void musicIsListedPushedControlledAndPlayedInOrder() throws Exception {
		open(Tv.media(), true);
		AbsListView list = list(LocalMedioPageAdapter.PAGE_MUSIC, 3);
		View[] rows = new View[3];
		String[] seen = new String[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
			// Singer and title come from the "Artist - Title" file names, the time from each WAV's
			// length, e.g. 2 s as 00:02.
			seen[i] = Tv.text(rows[i], R.id.singer) + "/" + Tv.text(rows[i], R.id.title) + "/"
					+ Tv.text(rows[i], R.id.time);
		}
		assertArrayEquals(new String[] { "Ann/One/00:02", "Bob/Two/00:08", "Cid/Three/00:08" }, seen);
		View page = LocalMedia.mAdapter.getPage(LocalMedioPageAdapter.PAGE_MUSIC);

		pushes(() -> rows[1].findViewById(R.id.push_media).performClick(), q("/s/audio/2"));
		assertTrue(state(TransportState.PLAYING));
		// Track ids 1-3 follow file order, so next from 2 gives 3 and previous gives 2 again.
		pushes(() -> page.findViewById(R.id.btn_next).performClick(), q("/s/audio/3"));
		pushes(() -> page.findViewById(R.id.btn_prev).performClick(), q("/s/audio/2"));

		page.findViewById(R.id.play_pause).performClick();
		assertTrue(state(TransportState.PAUSED_PLAYBACK));
		page.findViewById(R.id.play_pause).performClick();
		assertTrue(state(TransportState.PLAYING));
		page.findViewById(R.id.mute).performClick();
		assertTrue(AppHost.waitFor(Tv::mute, 10000));
		page.findViewById(R.id.mute).performClick();
		assertTrue(AppHost.waitFor(() -> !Tv.mute(), 10000));
		SkyPaiActivity.setVolume(40);
		assertTrue(AppHost.waitFor(() -> Tv.volume() == 40, 10000));
		// Each volume button moves by 5: 40 up to 45, then back down to 40.
		page.findViewById(R.id.vol_up).performClick();
		assertTrue(AppHost.waitFor(() -> Tv.volume() == 45, 10000));
		page.findViewById(R.id.vol_down).performClick();
		assertTrue(AppHost.waitFor(() -> Tv.volume() == 40, 10000));

		// in order 0 the end of the 2-second first track plays the second one, not the third
		SkyPaiActivity.push_end();
		assertTrue(state(TransportState.STOPPED));
		AppHost.idle(1000);
		// A static field; the finally block restores it and clears mAutoFlag even when an
		// assertion fails.
		MusicBrowseAsyncTask.order = 0;
		try {
			pushes(() -> rows[0].findViewById(R.id.push_media).performClick(), q("/s/audio/1"));
			// Nothing is clicked: the 2-second track ends by itself and track 2 must follow.
			pushes(() -> { }, q("/s/audio/2"));
			AppHost.idle(2000);
			// Two more seconds with no event naming track 3 shows the sequence went 1 then 2 only.
			assertTrue(events.toString(), events.stream().noneMatch(e -> e.contains("/s/audio/3")));

			// stop: the TV stops and no next track follows
			page.findViewById(R.id.stop).performClick();
			assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.STOPPED, 3000));
			// Still stopped 3 s later with no track 3 event: stop halts the sequence, and the
			// button shows play again.
			AppHost.idle(3000);
			assertEquals(TransportState.STOPPED, Tv.state());
			assertTrue(events.toString(), events.stream().noneMatch(e -> e.contains("/s/audio/3")));
			assertEquals(R.drawable.play_, Tv.image(page, R.id.play_pause));
		} finally {
			MusicBrowseAsyncTask.order = 4;
			MusicBrowseAsyncTask.mAutoFlag = false;
		}
	}

	@Test
	public void videosAreListedAndPushedAndAboutPushesATypedUrl() throws Exception {
		open(Tv.media(), true);
		local.findViewById(R.id.radio3).performClick();
		AbsListView list = list(LocalMedioPageAdapter.PAGE_MOVIE, 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("clip1", Tv.text(first, R.id.filename));
		// clip1 holds a 1-second WAV of 44 + 8000 = 8044 bytes; 8044 / 1024 = 7.855, shown as
		// 7.86K.
		assertEquals("7.86K", Tv.text(first, R.id.size));
		// Videos take ids 6 and 7.
		pushes(() -> first.findViewById(R.id.push_media).performClick(), q("/s/video/6"));
		View second = list.getAdapter().getView(1, null, list);
		pushes(() -> second.findViewById(R.id.push_media).performClick(), q("/s/video/7"));
		assertTrue(state(TransportState.PLAYING));
		View page = LocalMedia.mAdapter.getPage(LocalMedioPageAdapter.PAGE_MOVIE);
		// the last video after the first: only previous is enabled
		assertEquals("[true, false]", enabled(page));
		page.findViewById(R.id.stop).performClick();
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.STOPPED, 3000));
		assertEquals(R.drawable.play_, Tv.image(page, R.id.play_pause));
		// previous from the last video reaches the first: only next is enabled
		pushes(() -> page.findViewById(R.id.btn_prev).performClick(), q("/s/video/6"), false);
		assertEquals("[false, true]", enabled(page));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		((EditText) about.findViewById(R.id.url)).setText(PHONE + "/s/audio/3");
		pushes(() -> about.findViewById(R.id.push).performClick(), q("/s/audio/3"));
	}

	@Test
	public void aRefusedMusicSubscriptionIsNotAskedAgainAtOnce() throws Exception {
		AppHost.prepare(null);
		SkyPaiActivity activity = AppHost.<SkyPaiActivity>launch().get();
		assertTrue("no renderer selected", AppHost.waitFor(Tv::chosen, 60000));
		RemoteService chosen = SkyPaiActivity.mAvTransportService;
		// a renderer whose events cannot be reached (nothing listens on port 1)
		SkyPaiActivity.mAvTransportService = new RemoteService(chosen.getServiceType(), chosen.getControlURI(),
				new URL("http://127.0.0.1:1/event"));
		try {
			activity.findViewById(R.id.icon_layout_2).performClick();
			AppHost.idle(3000);
			// Three seconds after opening the tab the subscribe attempt is logged exactly once.
			assertEquals(1, Tv.logs("TOTEM", "-----subscribeAvTransportEvent---"));
		} finally {
			// Restored even when an assertion fails.
			SkyPaiActivity.mAvTransportService = chosen;
		}
	}

	@Test
	public void anEmptyFolderSaysSoOnEachPage() throws Exception {
		// prepare(null) falls back to the app cache's media folder, and no renderer is awaited.
		open(null, false);
		int[] radios = { R.id.radio1, R.id.radio2, R.id.radio3 };
		String[] expected = { "本地无图片！", "本地无音乐！", "本地无视频！" };
		ViewPager pager = (ViewPager) local.findViewById(R.id.content);
		for (int i = 0; i < 3; i++) {
			final int page = i;
			local.findViewById(radios[i]).performClick();
			// Each radio button moves the pager to its own index; the page's message is polled
			// because it appears later.
			assertEquals(i, pager.getCurrentItem());
			assertTrue(expected[i], AppHost.waitFor(() -> LocalMedia.mAdapter.getPage(page) != null
					&& expected[page].equals(Tv.text(LocalMedia.mAdapter.getPage(page), R.id.loading_text)), 10000));
		}
		// a swipe checks its page's button
		pager.setCurrentItem(0);
		assertEquals(R.id.radio1, ((RadioGroup) local.findViewById(R.id.tabs)).getCheckedRadioButtonId());
	}

	@Test
	public void sizesAndTimesAreFormatted() {
		// computeLength divides by 1024 per unit: 1023 stays in bytes, 1536 is 1.50K and 5 << 20
		// is 5.00M. In millisTimeToDotFormat the third argument adds milliseconds, so 3723004 is
		// 01:02:03.004. The second argument adds a day field, so 90061000 is 1 day, 1 h, 1 min and
		// 1 s.
		assertEquals("0.00Byte", UtilClass.computeLength(0));
		assertEquals("1023.00Byte", UtilClass.computeLength(1023));
		assertEquals("1.50K", UtilClass.computeLength(1536));
		assertEquals("5.00M", UtilClass.computeLength(5L << 20));
		assertEquals("2.00G", UtilClass.computeLength(2L << 30));
		assertEquals("1.00T", UtilClass.computeLength(1L << 40));
		assertEquals("01:02", UtilClass.millisTimeToDotFormat(62000, false, false));
		assertEquals("01:02:03.004", UtilClass.millisTimeToDotFormat(3723004, false, true));
		assertEquals("01:02:03.123", UtilClass.millisTimeToDotFormat(3723123, false, true));
		assertEquals("01:01:01:01", UtilClass.millisTimeToDotFormat(90061000, true, false));
	}

	/**
	 * Starts the app and opens the local-media tab; with renderer, once both TVs are listed and
	 * one is chosen (opening a tab empties the device list, and a TV found after that would be
	 * chosen instead).
	 */
	private void open(File folder, boolean renderer) throws Exception {
		AppHost.prepare(folder);
		SkyPaiActivity activity = AppHost.<SkyPaiActivity>launch().get();
		if (renderer) {
			ListView devices = (ListView) activity.findViewById(R.id.devices_lv);
			assertTrue("no renderer selected", AppHost.waitFor(() -> Tv.chosen() && devices.getAdapter() != null
					&& devices.getAdapter().getCount() == 2, 60000));
			// Subscribes only after the choice, since listen() uses the chosen mAvTransportService
			// and mControlPoint.
			listen();
		}
		activity.findViewById(R.id.icon_layout_2).performClick();
		// The tab runs inside LocalActivityManager, whose current activity is the LocalMedia
		// instance.
		local = (LocalMedia) activity.getLocalActivityManager().getCurrentActivity();
	}

	/** Keeps the renderer's LastChange events in events. */
	private static void listen() {
		// 600 is the requested subscription duration in seconds.
		SkyPaiActivity.mControlPoint.execute(new SubscriptionCallback(SkyPaiActivity.mAvTransportService, 600) {
			@Override
			protected void eventReceived(GENASubscription subscription) {
				Object lastChange = subscription.getCurrentValues().get("LastChange");
				if (lastChange != null) {
					events.add(lastChange.toString());
				}
			}

			@Override
			protected void established(GENASubscription subscription) {
			}

			@Override
			protected void failed(GENASubscription s, UpnpResponse r, Exception e, String msg) {
				// Stored as text so a failed subscription shows in pushes()' assertion messages.
				events.add("failed: " + msg);
			}

			@Override
			protected void ended(GENASubscription s, CancelReason reason, UpnpResponse r) {
			}

			@Override
			protected void eventsMissed(GENASubscription s, int n) {
			}
		});
	}

	/** Whether a page's previous and next buttons are enabled. */
	private static String enabled(View page) {
		return "[" + page.findViewById(R.id.btn_prev).isEnabled() + ", " + page.findViewById(R.id.btn_next).isEnabled() + "]";
	}

	/** The list of a page once it shows count items. */
	private AbsListView list(int page, int count) {
		// A page's count can only be checked once the page exists and its list has an adapter.
		BooleanSupplier shown = () -> LocalMedia.mAdapter.getPage(page) != null
				&& ((AbsListView) LocalMedia.mAdapter.getPage(page).findViewById(R.id.list)).getAdapter() != null;
		assertTrue(AppHost.waitFor(shown, 10000));
		AbsListView list = (AbsListView) LocalMedia.mAdapter.getPage(page).findViewById(R.id.list);
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	private static String q(String path) {
		// Quoted so the URL's dots match literally; callers may append a pattern outside the
		// quote, such as \\d+.
		return Pattern.quote(PHONE + path);
	}

	private static String pushes(Runnable action, String uriRegex) {
		return pushes(action, uriRegex, true);
	}

	/**
	 * Runs action and waits until the renderer events a URI matching uriRegex as its
	 * AVTransportURI and, when fetch, fetches it from the phone's server; returns the URI.
	 */
	private static String pushes(Runnable action, String uriRegex, boolean fetch) {
		// The fetch check skips this many DLNAService entries, so a GET logged before the action
		// cannot satisfy it.
		int mark = Tv.logs("DLNAService", null);
		// Cleared before the action so only events after it can match.
		events.clear();
		action.run();
		Pattern p = Pattern.compile("AVTransportURI val=\"(" + uriRegex + ")\"");
		String[] uri = new String[1];
		assertTrue("renderer not given " + uriRegex + ": " + events, AppHost.waitFor(() -> {
			for (String e : events) {
				Matcher m = p.matcher(e);
				if (m.find()) {
					uri[0] = m.group(1);
					return true;
				}
			}
			return false;
		}, 15000));
		String get = "GET " + uri[0].substring(PHONE.length()) + " 20";
		// When fetch is false the || short-circuits and no GET is awaited.
		assertTrue("renderer did not fetch " + uri[0], !fetch || AppHost.waitFor(() -> ShadowLog.getLogsForTag("DLNAService")
				.stream().skip(mark).anyMatch(l -> l.msg.startsWith(get)), 15000));
		return uri[0];
	}

	/** Whether the renderer reaches the transport state within 10 s. */
	private static boolean state(TransportState state) {
		return AppHost.waitFor(() -> Tv.state() == state, 10000);
	}

	private static byte[] get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
