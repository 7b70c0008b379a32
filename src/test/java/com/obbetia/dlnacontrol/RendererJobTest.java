/*
 * Robolectric tests of renderer discovery, choice and control through SkyPaiActivity, against two
 * renderers that the Tv helper provides, named "Living-DLNA" and "Bedroom". Each test launches the
 * activity through AppHost; tearDown stops playback, lets that settle, finishes the host and stops
 * Tv. Discovery and UPnP actions complete asynchronously, so the tests poll with AppHost.waitFor
 * under time limits instead of asserting at once.
 */
package com.obbetia.dlnacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.host.AppHost;
import com.obbetia.host.Tv;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.support.model.TransportState;

/** Finding, choosing and driving the TV stand-ins (stubs/tv-standin.sh start) through SkyPaiActivity. */
@RunWith(RobolectricTestRunner.class)
public class RendererJobTest {

	private SkyPaiActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare(null);
		activity = AppHost.<SkyPaiActivity>launch().get();
	}

	@After
	public void tearDown() {
		// Stops playback while the activity still runs; the 500 ms idle lets the stop go out
		// before finish and Tv.stop.
		SkyPaiActivity.push_end();
		AppHost.idle(500);
		AppHost.finish();
		Tv.stop();
	}

	/**
	 * The prompt shows the chosen device's name after a fixed prefix, as the asserts build it.
	 */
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
		// The first click shows the device grid with the searching prompt.
		icon.performClick();
		assertEquals(activity.getString(R.string.device_searching), prompt());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.devices_gv_layout).getVisibility());
		DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
		// Waits up to 10 s until both devices are listed and the prompt names row 0, the one
		// chosen first.
		assertTrue(AppHost.waitFor(() -> adapter.getCount() == 2 && prompt().equals("设备：" + name(adapter, 0)), 10000));
		// Discovery order is not fixed, so the names are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("Living-DLNA", "Bedroom")),
				new HashSet<String>(Arrays.asList(name(adapter, 0), name(adapter, 1))));
		assertEquals(0, adapter.getSelectItem());
		TextView row = (TextView) adapter.getView(0, null, list).findViewById(R.id.app_listview_item_title);
		assertEquals(name(adapter, 0), row.getText().toString());
		// The selected row's title is drawn in title_blue.
		assertEquals(activity.getResources().getColor(R.color.title_blue), row.getCurrentTextColor());

		String second = name(adapter, 1);
		// Tapping row 1 changes the prompt and selection, saves the name under "name" in the
		// "Default_Device" preferences and moves the AVTransport service to that device.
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
		// After 4 more seconds the count is still 2, so repeated discovery adds no duplicates and
		// the remembered choice stays.
		AppHost.idle(4000);
		assertEquals(2, adapter.getCount());
		assertEquals("设备：" + second, prompt());
	}

	@Test
	public void aTappedTvIsChosenAgainAtTheNextLaunchAndStaysInTheTitle() throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.devices_lv);
		assertTrue(AppHost.waitFor(() -> Tv.chosen() && list.getAdapter().getCount() == 2, 10000));
		DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
		// With two rows, 1 - selected is the row not chosen: 0 gives 1, 1 gives 0.
		int other = 1 - adapter.getSelectItem();
		String tapped = name(adapter, other);
		list.performItemClick(null, other, other);

		// The preferences outlive the relaunch, so the tapped name should be chosen again.
		AppHost.finish();
		AppHost.prepare(null);
		long launched = System.currentTimeMillis();
		activity = AppHost.<SkyPaiActivity>launch().get();
		// Idles until 11 s after launch, leaving discovery time to pick the default.
		AppHost.idle(11000 - (System.currentTimeMillis() - launched));
		// Both the AVTransport and the RenderingControl service must point at the tapped renderer.
		assertEquals(tapped, SkyPaiActivity.mAvTransportService.getDevice().getDetails().getFriendlyName());
		assertEquals(tapped, SkyPaiActivity.mRenderingControlService.getDevice().getDetails().getFriendlyName());
		assertEquals("设备：" + tapped, prompt());
	}

	@Test
	public void theChosenRendererPlaysPausesStopsAndReportsItsEvents() throws Exception {
		assertTrue(AppHost.waitFor(() -> SkyPaiActivity.mRenderingControlService != null, 10000));
		AppHost.idle(1000);
		List<String> told = new ArrayList<String>();
		// Records only the action of each event; this replaces whatever listener held the static
		// slot.
		SkyPaiActivity.registerplayerCtrlListener((action, position, duration) -> told.add(action));

		// Tv.serve gives a URL for a 20-unit WAV, played with an empty second argument.
		SkyPaiActivity.play(Tv.serve(Tv.wav(20)), "");
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.PLAYING, 10000));
		assertTrue("events: " + told, AppHost.waitFor(() -> told.contains("play"), 5000));
		SkyPaiActivity.pause();
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.PAUSED_PLAYBACK, 5000));
		SkyPaiActivity.play();
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.PLAYING, 5000));
		// Cleared so that only events after the stop are checked.
		told.clear();
		SkyPaiActivity.push_end();
		assertTrue(AppHost.waitFor(() -> Tv.state() == TransportState.STOPPED, 5000));
		assertTrue("events: " + told, AppHost.waitFor(() -> told.contains("stop"), 5000));

		// volume steps of 5, clamped to 0..100
		int[][] steps = { { 97, 1, 100 }, { 100, 0, 95 }, { 3, 0, 0 } };
		for (int[] s : steps) {
			SkyPaiActivity.setVolume(s[0]);
			// The step starts only once the renderer reports the set volume, so the expected value
			// is exact.
			assertTrue(AppHost.waitFor(() -> Tv.volume() == s[0], 5000));
			SkyPaiActivity.remote_set_Volume(s[1] == 1);
			assertTrue(s[0] + " -> " + s[2], AppHost.waitFor(() -> Tv.volume() == s[2], 5000));
		}
		SkyPaiActivity.remote_setMute(true);
		assertTrue(AppHost.waitFor(Tv::mute, 5000));
		// Unmuted at the end so the renderer is not left muted.
		SkyPaiActivity.remote_setMute(false);
	}
}
