package com.obbetia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.common.util.MimeType;

@RunWith(RobolectricTestRunner.class)
public class DMSStoreTest {

	private DMSStore store;

	@Before
	public void setUp() throws Exception {
		// The WiFi address must be set before initialize; the URL asserted in the second test uses
		// it as host.
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		store = DMSStore.getInstance();
		store.initialize(app);
	}

	@After
	public void tearDown() {
		// Closed after each test so that the next setUp initializes the same singleton again.
		store.close();
	}

	/**
	 * The title "title " + id is what the last test reads back.
	 */
	private static Container container(String id, String pid) {
		Container c = new Container();
		c.setId(id);
		c.setParentID(pid);
		c.setTitle("title " + id);
		c.setClazz(new DIDLObject.Class("object.container"));
		return c;
	}

	/**
	 * The class string given here is what getItems matches its class prefix against.
	 */
	private static Item item(String id, String pid, String clazz) {
		Item i = new Item();
		i.setId(id);
		i.setParentID(pid);
		i.setTitle("item " + id);
		i.setClazz(new DIDLObject.Class(clazz));
		return i;
	}

	/**
	 * Every resource is audio/mpeg of 1234 bytes; its value is a path that the store hands back as
	 * a full URL.
	 */
	private static Res res(String path) {
		Res r = new Res();
		r.setProtocolInfo(new ProtocolInfo(new MimeType("audio", "mpeg")));
		r.setSize(1234L);
		r.setValue(path);
		return r;
	}

	@Test
	public void nestedContainersCountTheirChildren() {
		// Tree: 0 under -1, 1 under 0, container 2 and item a both under 1.
		store.insert(container("0", "-1"));
		store.insert(container("1", "0"));
		store.insert(container("2", "1"));
		store.insert(item("a", "1", "object.item.audioItem.musicTrack"));

		// Asking for parent "-1" returns the one top container; with these flags the result
		// carries nested containers and items two levels down.
		ArrayList<Container> roots = store.getContainers("-1", true, true, false, true);
		assertEquals(1, roots.size());
		assertEquals(1, (int) roots.get(0).getChildCount());
		Container one = roots.get(0).getContainers().get(0);
		assertEquals("1", one.getId());
		// The child count counts containers and items together: container 2 plus item a gives 2.
		assertEquals(2, (int) one.getChildCount());
		assertEquals("2", one.getContainers().get(0).getId());
		assertEquals("a", one.getItems().get(0).getId());
		assertEquals("0", store.getContainerPid("1"));

		// Deleting a container deletes its subtree and lowers its parent's count.
		store.deleteContainerById("1");
		// Container 0 had one child, 1, so its count drops to 0.
		assertEquals(0, (int) store.getContainer("0", false, false, false, false).getChildCount());
		// Lookups that find nothing return null, not an empty list.
		assertNull(store.getContainers("1", false, false, false, false));
		assertNull(store.getItems("1", false, null));
	}

	@Test
	public void itemsAreFilteredByClassPrefixAndCarryResourceUrls() {
		store.insert(container("0", "-1"));
		store.insert(item("a", "0", "object.item.audioItem.musicTrack"));
		store.insert(item("v", "0", "object.item.videoItem"));
		// Resource r1 belongs to item a and maps to the file /sdcard/a.mp3.
		store.insert(res("/audio/7"), "r1", "a", "/sdcard/a.mp3");

		// The prefix "object.item" matches both the music track and the video item; the audio
		// prefix matches only a.
		assertEquals(2, store.getItems("0", false, "object.item").size());
		ArrayList<Item> audio = store.getItems("0", true, "object.item.audioItem");
		assertEquals(1, audio.size());
		Res r = audio.get(0).getResources().get(0);
		assertEquals("http://127.0.0.1:9999/s/audio/7", r.getValue());
		assertEquals("audio", r.getProtocolInfo().getContentFormatMimeType().getType());
		assertEquals(Long.valueOf(1234), r.getSize());
		assertEquals("/sdcard/a.mp3", store.getResFileById("r1"));
		assertEquals("r1", store.getResId("/sdcard/a.mp3"));

		// Deleting by a resource deletes its item, and the parent's count drops.
		store.deleteItemByChildRes("r1");
		// Null because a was removed; the video item remains, so container 0 still counts 1.
		assertNull(store.getItems("0", false, "object.item.audioItem"));
		assertNull(store.getResFileById("r1"));
		assertEquals(1, (int) store.getContainer("0", false, false, false, false).getChildCount());
	}

	@Test
	public void closeThenInitializeOpensTheStoreAgain() throws Exception {
		// Reopening the same singleton after close must accept inserts and reads again.
		store.close();
		store.initialize(RuntimeEnvironment.getApplication());
		store.insert(container("0", "-1"));
		assertEquals("title 0", store.getContainer("0", false, false, false, false).getTitle());
	}
}
