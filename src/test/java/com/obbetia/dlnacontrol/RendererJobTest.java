package com.obbetia.dlnacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.host.AppHost;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;

/** Finding, choosing and driving the TV stand-ins (stubs/tv-standin.sh start) through SkyPaiActivity. */
@RunWith(RobolectricTestRunner.class)
public class RendererJobTest {

	private SkyPaiActivity activity;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare(null);
		activity = AppHost.<SkyPaiActivity>launch().get();
	}

	@After
	public void tearDown() {
		SkyPaiActivity.push_end();
		AppHost.idle(500);
		AppHost.finish();
		if (server != null) {
			server.stop(0);
		}
	}

	private String prompt() {
		return ((TextView) activity.findViewById(R.id.share_prompt)).getText().toString();
	}

	private static String name(DeviceListAdapter adapter, int position) {
		return adapter.getDataByPosition(position).getDevice().getDetails().getFriendlyName();
	}

	@Test
	public void bothRenderersAreListedOnceTheFirstIsChosenAndATappedOneRemembered() throws Exception {
		View icon = activity.findViewById(R.id.home_tab_device_list);
		ListView list = (ListView) activity.findViewById(R.id.devices_lv);
		icon.performClick();
		assertEquals(activity.getString(R.string.device_searching), prompt());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.devices_gv_layout).getVisibility());
		DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
		assertTrue(AppHost.waitFor(() -> adapter.getCount() == 2 && prompt().equals("设备：" + name(adapter, 0)), 10000));
		assertEquals(new HashSet<String>(Arrays.asList("Living-DLNA", "Bedroom")),
				new HashSet<String>(Arrays.asList(name(adapter, 0), name(adapter, 1))));
		assertEquals(0, adapter.getSelectItem());
		TextView row = (TextView) adapter.getView(0, null, list).findViewById(R.id.app_listview_item_title);
		assertEquals(name(adapter, 0), row.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.title_blue), row.getCurrentTextColor());

		String second = name(adapter, 1);
		list.performItemClick(null, 1, 1);
		assertEquals("设备：" + second, prompt());
		assertEquals(1, adapter.getSelectItem());
		assertEquals(second, activity.getSharedPreferences("Default_Device", Context.MODE_PRIVATE)
				.getString("name", null));
		assertEquals(second, SkyPaiActivity.mAvTransportService.getDevice().getDetails().getFriendlyName());

		// hiding clears the list; showing it searches again, lists each once and picks the default
		icon.performClick();
		assertEquals(0, adapter.getCount());
		icon.performClick();
		assertTrue(AppHost.waitFor(() -> adapter.getCount() == 2 && adapter.getSelectItem() >= 0
				&& name(adapter, adapter.getSelectItem()).equals(second), 10000));
		AppHost.idle(4000);
		assertEquals(2, adapter.getCount());
		assertEquals("设备：" + second, prompt());
	}

	@Test
	public void theChosenRendererPlaysPausesStopsAndReportsItsEvents() throws Exception {
		assertTrue(AppHost.waitFor(() -> SkyPaiActivity.mRenderingControlService != null, 10000));
		AppHost.idle(1000);
		List<String> told = new ArrayList<String>();
		SkyPaiActivity.registerplayerCtrlListener((action, position, duration) -> told.add(action));

		String url = serveWav(20);
		SkyPaiActivity.play(url, "");
		assertTrue(AppHost.waitFor(() -> state() == TransportState.PLAYING, 10000));
		assertTrue("events: " + told, AppHost.waitFor(() -> told.contains("play"), 5000));
		SkyPaiActivity.pause();
		assertTrue(AppHost.waitFor(() -> state() == TransportState.PAUSED_PLAYBACK, 5000));
		SkyPaiActivity.play();
		assertTrue(AppHost.waitFor(() -> state() == TransportState.PLAYING, 5000));
		told.clear();
		SkyPaiActivity.push_end();
		assertTrue(AppHost.waitFor(() -> state() == TransportState.STOPPED, 5000));
		assertTrue("events: " + told, AppHost.waitFor(() -> told.contains("stop"), 5000));

		// volume steps of 5, clamped to 0..100
		int[][] steps = { { 97, 1, 100 }, { 100, 0, 95 }, { 3, 0, 0 } };
		for (int[] s : steps) {
			SkyPaiActivity.setVolume(s[0]);
			assertTrue(AppHost.waitFor(() -> volume() == s[0], 5000));
			SkyPaiActivity.remote_set_Volume(s[1] == 1);
			assertTrue(s[0] + " -> " + s[2], AppHost.waitFor(() -> volume() == s[2], 5000));
		}
		SkyPaiActivity.remote_setMute(true);
		assertTrue(AppHost.waitFor(() -> Boolean.TRUE.equals(ask(r -> new GetMute(SkyPaiActivity.mRenderingControlService) {
			@Override
			public void received(ActionInvocation invocation, boolean mute) {
				r.set(mute);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				throw new AssertionError(msg);
			}
		})), 5000));
		SkyPaiActivity.remote_setMute(false);
	}

	/** Runs a query on the chosen renderer here and now; its failure fails the test. */
	private static Object ask(Function<AtomicReference<Object>, ActionCallback> query) {
		AtomicReference<Object> answer = new AtomicReference<Object>();
		query.apply(answer).run();
		return answer.get();
	}

	private static TransportState state() {
		return (TransportState) ask(r -> new GetTransportInfo(SkyPaiActivity.mAvTransportService) {
			@Override
			public void received(ActionInvocation invocation, TransportInfo info) {
				r.set(info.getCurrentTransportState());
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				throw new AssertionError(msg);
			}
		});
	}

	private static int volume() {
		return (Integer) ask(r -> new GetVolume(SkyPaiActivity.mRenderingControlService) {
			@Override
			public void received(ActionInvocation invocation, int volume) {
				r.set(volume);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				throw new AssertionError(msg);
			}
		});
	}

	/** Serves a silent 8 kHz 8-bit mono WAV of the given length. */
	private String serveWav(int seconds) throws Exception {
		byte[] data = new byte[8000 * seconds];
		Arrays.fill(data, (byte) 0x80);
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(data.length).put(data);
		byte[] wav = b.array();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
			ex.sendResponseHeaders(200, wav.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(wav);
			} catch (java.io.IOException e) {
				// the renderer stopped reading
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
	}
}
