package com.obbetia.localmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetia.host.AppHost;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.AboutActivity;
import com.obbetia.skypai.RemoteActivity;
import com.obbetia.skypai.SkyPaiActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.teleal.cling.model.meta.RemoteService;

/**
 * The local-media tab as SkyPaiActivity opens it, pushing to a TV stand-in
 * (stubs/tv-standin.sh start) from a folder of two pictures, three tracks and two videos; what
 * the renderer plays is read back from it with SOAP calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalMediaTest {
	private static final String PHONE = "http://127.0.0.1:9999";
	private LocalMedia local;

	@After
	public void tearDown() {
		SkyPaiActivity.push_end();
		AppHost.idle(500);
		AppHost.finish();
	}

	@Test
	public void picturesArePushedAndSteppedRotatedAndStoppedInRemoteActivity() throws Exception {
		open(media(), true);
		AbsListView grid = list(LocalMedioPageAdapter.PAGE_PICTURE, 2);
		View row = grid.getAdapter().getView(1, null, grid);
		assertEquals("b", text(row, R.id.filename));
		row.findViewById(R.id.thumb).performClick();
		assertPlays(PHONE + "/s/image/5");
		assertTrue(fetched("/s/image/5"));

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
		RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
		remote.findViewById(R.id.btn_next).performClick();
		assertPlays(PHONE + "/s/image/4");
		remote.findViewById(R.id.btn_prev).performClick();
		assertPlays(PHONE + "/s/image/5");
		remote.findViewById(R.id.btn_prev).performClick();
		assertPlays(PHONE + "/s/image/4");
		remote.findViewById(R.id.btn_prev).performClick();
		assertPlays(PHONE + "/s/image/5");

		// 90 degrees: id (index 1 + time) * -4 - 1, answered with image_2.jpg, 40x30 turned to 30x40
		remote.findViewById(R.id.clock_wise).performClick();
		File copy = new File(Environment.getExternalStorageDirectory(), "image_2.jpg");
		assertTrue(AppHost.waitFor(() -> current().matches(".*/s/image/-\\d+") && fetched(current()), 15000));
		long id = Long.parseLong(current().substring(current().lastIndexOf('/') + 1));
		assertEquals(1, -id % 4);
		assertArrayEquals(Files.readAllBytes(copy.toPath()), get(current()));
		Bitmap turned = android.graphics.BitmapFactory.decodeFile(copy.getPath());
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());

		// auto-play steps on after a second, then every five
		remote.findViewById(R.id.push).performClick();
		assertPlays(PHONE + "/s/image/4");
		assertPlays(PHONE + "/s/image/5");

		remote.findViewById(R.id.push_end).performClick();
		assertTrue(AppHost.waitFor(() -> "STOPPED".equals(av("GetTransportInfo", "CurrentTransportState")), 10000));
		assertTrue(remote.isFinishing());
	}

	@Test
	public void musicIsListedPushedControlledAndPlayedInOrder() throws Exception {
		open(media(), true);
		AbsListView list = list(LocalMedioPageAdapter.PAGE_MUSIC, 3);
		View[] rows = new View[3];
		String[] seen = new String[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
			seen[i] = text(rows[i], R.id.singer) + "/" + text(rows[i], R.id.title) + "/" + text(rows[i], R.id.time);
		}
		assertArrayEquals(new String[] { "Ann/One/00:02", "Bob/Two/00:08", "Cid/Three/00:08" }, seen);
		View page = LocalMedia.mAdapter.getPage(LocalMedioPageAdapter.PAGE_MUSIC);

		rows[1].findViewById(R.id.push_media).performClick();
		assertPlays(PHONE + "/s/audio/2");
		assertTrue(fetched("/s/audio/2"));
		assertTrue(AppHost.waitFor(() -> "PLAYING".equals(av("GetTransportInfo", "CurrentTransportState")), 10000));
		page.findViewById(R.id.btn_next).performClick();
		assertPlays(PHONE + "/s/audio/3");
		page.findViewById(R.id.btn_prev).performClick();
		assertPlays(PHONE + "/s/audio/2");

		page.findViewById(R.id.play_pause).performClick();
		assertTrue(AppHost.waitFor(() -> "PAUSED_PLAYBACK".equals(av("GetTransportInfo", "CurrentTransportState")), 10000));
		page.findViewById(R.id.play_pause).performClick();
		assertTrue(AppHost.waitFor(() -> "PLAYING".equals(av("GetTransportInfo", "CurrentTransportState")), 10000));
		page.findViewById(R.id.mute).performClick();
		assertTrue(AppHost.waitFor(() -> "1".equals(rc("GetMute", "CurrentMute")), 10000));
		page.findViewById(R.id.mute).performClick();
		assertTrue(AppHost.waitFor(() -> "0".equals(rc("GetMute", "CurrentMute")), 10000));
		SkyPaiActivity.setVolume(40);
		assertTrue(AppHost.waitFor(() -> "40".equals(rc("GetVolume", "CurrentVolume")), 10000));
		page.findViewById(R.id.vol_up).performClick();
		assertTrue(AppHost.waitFor(() -> "45".equals(rc("GetVolume", "CurrentVolume")), 10000));
		page.findViewById(R.id.vol_down).performClick();
		assertTrue(AppHost.waitFor(() -> "40".equals(rc("GetVolume", "CurrentVolume")), 10000));

		// in order 0 the end of the 2-second first track plays the second one, not the third
		SkyPaiActivity.push_end();
		assertTrue(AppHost.waitFor(() -> "STOPPED".equals(av("GetTransportInfo", "CurrentTransportState")), 10000));
		AppHost.idle(1000);
		MusicBrowseAsyncTask.order = 0;
		try {
			rows[0].findViewById(R.id.push_media).performClick();
			assertPlays(PHONE + "/s/audio/1");
			assertTrue(AppHost.waitFor(() -> current().endsWith("/s/audio/2"), 15000));
			AppHost.idle(2000);
			assertEquals(PHONE + "/s/audio/2", current());
		} finally {
			MusicBrowseAsyncTask.order = 4;
			MusicBrowseAsyncTask.mAutoFlag = false;
		}
	}

	@Test
	public void videosAreListedAndPushedAndAboutPushesATypedUrl() throws Exception {
		open(media(), true);
		local.findViewById(R.id.radio3).performClick();
		AbsListView list = list(LocalMedioPageAdapter.PAGE_MOVIE, 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("clip1", text(first, R.id.filename));
		assertEquals("3.00K", text(first, R.id.size));
		first.findViewById(R.id.push_media).performClick();
		assertPlays(PHONE + "/s/video/6");
		assertTrue(fetched("/s/video/6"));
		list.getAdapter().getView(1, null, list).findViewById(R.id.push_media).performClick();
		assertPlays(PHONE + "/s/video/7");
		assertTrue(fetched("/s/video/7"));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		((EditText) about.findViewById(R.id.url)).setText(PHONE + "/s/audio/3");
		about.findViewById(R.id.push).performClick();
		assertPlays(PHONE + "/s/audio/3");
		assertTrue(fetched("/s/audio/3"));
	}

	@Test
	public void anEmptyFolderSaysSoOnEachPage() throws Exception {
		open(null, false);
		local.findViewById(R.id.radio3).performClick();
		String[] expected = { "本地无图片！", "本地无音乐！", "本地无视频！" };
		for (int i = 0; i < 3; i++) {
			final int page = i;
			assertTrue(expected[i], AppHost.waitFor(() -> LocalMedia.mAdapter.getPage(page) != null
					&& expected[page].equals(text(LocalMedia.mAdapter.getPage(page), R.id.loading_text)), 10000));
		}
		assertEquals(2, ((android.support.v4.view.ViewPager) local.findViewById(R.id.content)).getCurrentItem());
		local.findViewById(R.id.radio1).performClick();
		assertEquals(0, ((android.support.v4.view.ViewPager) local.findViewById(R.id.content)).getCurrentItem());
	}

	@Test
	public void sizesAndTimesAreFormatted() {
		assertEquals("0.00Byte", UtilClass.computeLength(0));
		assertEquals("1023.00Byte", UtilClass.computeLength(1023));
		assertEquals("1.50K", UtilClass.computeLength(1536));
		assertEquals("5.00M", UtilClass.computeLength(5L << 20));
		assertEquals("2.00G", UtilClass.computeLength(2L << 30));
		assertEquals("1.00Byte", UtilClass.computeLength(1L << 40));
		assertEquals("01:02", UtilClass.millisTimeToDotFormat(62000, false, false));
		assertEquals("01:02:03.04", UtilClass.millisTimeToDotFormat(3723004, false, true));
		assertEquals("01:02:03.123", UtilClass.millisTimeToDotFormat(3723123, false, true));
		assertEquals("01:01:01:01", UtilClass.millisTimeToDotFormat(90061000, true, false));
	}

	/** Starts the app, waits for the renderer when asked, and opens the local-media tab. */
	private void open(File folder, boolean renderer) throws Exception {
		AppHost.prepare(folder);
		SkyPaiActivity activity = AppHost.<SkyPaiActivity>launch().get();
		if (renderer) {
			assertTrue("no renderer selected", AppHost.waitFor(() -> SkyPaiActivity.mAvTransportService != null
					&& SkyPaiActivity.mRenderingControlService != null, 60000));
		}
		activity.findViewById(R.id.icon_layout_2).performClick();
		local = (LocalMedia) activity.getLocalActivityManager().getCurrentActivity();
	}

	/** The list of a page once it shows count items. */
	private AbsListView list(int page, int count) {
		BooleanSupplier shown = () -> LocalMedia.mAdapter.getPage(page) != null
				&& ((AbsListView) LocalMedia.mAdapter.getPage(page).findViewById(R.id.list)).getAdapter() != null;
		assertTrue(AppHost.waitFor(shown, 10000));
		AbsListView list = (AbsListView) LocalMedia.mAdapter.getPage(page).findViewById(R.id.list);
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void assertPlays(String uri) {
		assertTrue("renderer plays " + current() + ", not " + uri, AppHost.waitFor(() -> uri.equals(current()), 15000));
	}

	/** Whether the phone's server has answered a GET of path (the renderer fetched it). */
	private static boolean fetched(String path) {
		String p = path.startsWith("http") ? path.substring(PHONE.length()) : path;
		return AppHost.waitFor(() -> ShadowLog.getLogsForTag("DLNAService").stream()
				.anyMatch(l -> l.msg.startsWith("GET " + p + " 20")), 15000);
	}

	private static String current() {
		return av("GetMediaInfo", "CurrentURI");
	}

	private static String av(String action, String field) {
		return soap(SkyPaiActivity.mAvTransportService, action, "", field);
	}

	private static String rc(String action, String field) {
		return soap(SkyPaiActivity.mRenderingControlService, action, "<Channel>Master</Channel>", field);
	}

	/** One SOAP action on the renderer; the text of field in its answer. */
	private static String soap(RemoteService service, String action, String args, String field) {
		String type = service.getServiceType().toString();
		String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
				+ " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action
				+ "></s:Body></s:Envelope>";
		try {
			HttpURLConnection c = (HttpURLConnection) service.getControlURI().openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
			c.getOutputStream().write(body.getBytes("UTF-8"));
			String xml;
			try (InputStream in = c.getInputStream()) {
				xml = new String(in.readAllBytes(), "UTF-8");
			}
			Matcher m = Pattern.compile("<" + field + ">([^<]*)</" + field + ">").matcher(xml);
			return m.find() ? m.group(1).replace("&amp;", "&") : "";
		} catch (IOException e) {
			throw new AssertionError(action, e);
		}
	}

	private static byte[] get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Two pictures, three tracks ("Artist - Title", 2, 8 and 8 seconds) and two videos; each file
	 * a second older than the one before, so the lists (newest first) keep this order. Their ids
	 * go by name: the tracks 1-3, the pictures 4-5, the videos 6-7.
	 */
	public static File media() throws IOException {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
		dir.mkdirs();
		ArrayList<File> files = new ArrayList<File>();
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bm.eraseColor(name.startsWith("a") ? Color.RED : Color.BLUE);
			File f = new File(dir, name);
			try (OutputStream out = new FileOutputStream(f)) {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			files.add(f);
		}
		files.add(wav(new File(dir, "Ann - One.wav"), 2));
		files.add(wav(new File(dir, "Bob - Two.wav"), 8));
		files.add(wav(new File(dir, "Cid - Three.wav"), 8));
		for (String name : new String[] { "clip1.mp4", "clip2.mkv" }) {
			File f = new File(dir, name);
			Files.write(f.toPath(), new byte[3072]);
			files.add(f);
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < files.size(); i++) {
			files.get(i).setLastModified(now - i * 1000L);
		}
		return dir;
	}

	/** A silent 8 kHz 8-bit mono WAV of seconds. */
	private static File wav(File f, int seconds) throws IOException {
		byte[] data = new byte[8000 * seconds];
		Arrays.fill(data, (byte) 0x80);
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(data.length).put(data);
		Files.write(f.toPath(), b.array());
		return f;
	}
}
