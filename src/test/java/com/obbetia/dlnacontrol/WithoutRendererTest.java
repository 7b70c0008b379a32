/*
 * Runs the app with the UPnP local address property removed, so no TV is found. It checks the
 * device tab's prompts and the toast that a push gets. It also checks how the app seeks and fails
 * against a local HTTP server that answers as an AVTransport. fakeRenderer is called only by the
 * position test; it points the app's static control point and AVTransport service at that server.
 * The server thread writes seeks and reads relTime while the test thread does the opposite, hence
 * the copy-on-write list and the volatile field.
 */
package com.obbetia.dlnacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obbetia.host.AppHost;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;

/**
 * The app with no TV to find (no UPnP local address), and its rules against a fake AVTransport that
 * answers GetPositionInfo with a set position, takes Seek, and refuses SetAVTransportURI (error 716).
 */
@RunWith(RobolectricTestRunner.class)
public class WithoutRendererTest {

	private static final String ADDRESS = "upnp.local.address";

	private String address;
	private SkyPaiActivity activity;
	private HttpServer server;
	private UpnpService upnp;
	private volatile String relTime;
	private final List<String> seeks = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Saved so tearDown can restore it, and cleared before prepare and launch so the app
		// starts without it.
		address = System.getProperty(ADDRESS);
		System.clearProperty(ADDRESS);
		AppHost.prepare(null);
		activity = AppHost.<SkyPaiActivity>launch().get();
	}

	@After
	public void tearDown() {
		AppHost.finish();
		System.setProperty(ADDRESS, address);
		// Only the position test creates the server and the UPnP service, so only then are they
		// shut down.
		if (server != null) {
			server.stop(0);
			upnp.shutdown();
		}
	}

	private String prompt() {
		return ((TextView) activity.findViewById(R.id.share_prompt)).getText().toString();
	}

	@Test
	public void withNoTvTheListAsksToConnectAgainAfterTenSecondsAndAPushToo() {
		activity.findViewById(R.id.home_tab_device_list).performClick();
		assertEquals(activity.getString(R.string.device_searching), prompt());
		// The prompt must still be the searching text and the grid shown at 8 s, and must turn to
		// connect-again with the grid hidden by about 12 s.
		AppHost.idle(8000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.devices_gv_layout).getVisibility());
		String again = activity.getString(R.string.connect_device_again);
		assertTrue(AppHost.waitFor(() -> again.equals(prompt()), 4000));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.devices_gv_layout).getVisibility());

		// With no TV chosen, a push is answered by the same connect-again text, as a toast.
		SkyPaiActivity.play("http://127.0.0.1:9999/s/audio/1", "");
		AppHost.idle(100);
		assertEquals(again, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void positionJumpsATwentiethWithinTheTrackAndAFaultReachesFailure() throws Exception {
		fakeRenderer();
		// Each row holds the RelTime reported, the flag passed to remote_getPositionInfo and the
		// Seek target expected. With a 1:00:00 track a twentieth is 3 minutes: 10:00 forward gives
		// 13:00, 59:00 forward stops at 1:00:00, and 1:00 back stops at 0:00:00.
		String[][] jumps = { { "0:10:00", "true", "00:13:00" }, { "0:59:00", "true", "01:00:00" },
				{ "0:01:00", "false", "00:00:00" } };
		for (String[] j : jumps) {
			relTime = j[0];
			// Cleared per row so the single Seek awaited belongs to this row.
			seeks.clear();
			SkyPaiActivity.remote_getPositionInfo(Boolean.parseBoolean(j[1]));
			assertTrue(j[0], AppHost.waitFor(() -> seeks.size() == 1, 5000));
			assertEquals(j[2], seeks.get(0));
		}

		AtomicReference<String> failure = new AtomicReference<String>();
		// Run directly on this thread; the override records error code, HTTP status and message
		// from the fake's 500 fault.
		new SetAVTransportURI(SkyPaiActivity.mAvTransportService, "http://127.0.0.1:9/a.wav", "") {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				failure.set(invocation.getFailure().getErrorCode() + " " + operation.getStatusCode() + " " + defaultMsg);
			}
		}.run();
		assertEquals("716 500 Error: Resource not found (UPnP error 716)", failure.get());
		// the app's failure(): the reconnect toast and prompt
		SkyPaiActivity.play("http://127.0.0.1:9/a.wav", "");
		String again = activity.getString(R.string.connect_device_again);
		assertTrue(AppHost.waitFor(() -> again.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(again, prompt());
	}

	private void fakeRenderer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/avt", ex -> {
			// The header ends in #Action inside quotes; only the action name, such as Seek, is
			// kept.
			String action = ex.getRequestHeaders().getFirst("SOAPACTION").replaceAll(".*#(\\w+)\"", "$1");
			String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String out = "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">";
			int status = 200;
			if (action.equals("GetPositionInfo")) {
				out += "<Track>1</Track><TrackDuration>1:00:00</TrackDuration><RelTime>" + relTime
						+ "</RelTime><RelCount>2147483647</RelCount>";
			} else if (action.equals("Seek")) {
				// (?s) lets .* cross line breaks, so only the Target text, such as 00:13:00, is
				// kept.
				seeks.add(in.replaceAll("(?s).*<Target>(.*)</Target>.*", "$1"));
			} else {
				// Any other action, SetAVTransportURI included, gets a fault and no response
				// element, so no closing tag is added below.
				status = 500;
				out = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
						+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>716</errorCode>"
						+ "<errorDescription>Resource not found</errorDescription></UPnPError></detail></s:Fault>";
			}
			if (status == 200) {
				out += "</u:" + action + "Response>";
			}
			byte[] b = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<s:Body>" + out + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		server.start();
		upnp = new UpnpServiceImpl();
		SkyPaiActivity.mControlPoint = upnp.getControlPoint();
		SkyPaiActivity.mAvTransportService = new RemoteService(new UDAServiceType("AVTransport"),
				new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/avt"), null);
	}
}
