/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the devices found on the network. A device is
 * added once its description is read, kept while it answers searches, and removed when its max-age
 * passes without an answer (or all are removed).
 */
package org.teleal.cling.registry;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.transport.Http;
import org.teleal.cling.transport.Ssdp;
import org.w3c.dom.Element;

/**
 * Cling's Registry is an interface; here one class also runs discovery.
 */
public class Registry implements Ssdp.Listener {

	private static final Logger log = Logger.getLogger(Registry.class.getName());

	private final ExecutorService executor;
	private final Map<String, RemoteDevice> devices = new LinkedHashMap<String, RemoteDevice>();
	private final Map<String, Long> expiries = new HashMap<String, Long>();
	/** When a device is to be searched again: half its max-age after its last answer. */
	private final Map<String, Long> refreshes = new HashMap<String, Long>();
	private final Set<String> pending = new HashSet<String>();
	private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

	public Registry(ExecutorService executor) {
		this.executor = executor;
	}

	public void addListener(RegistryListener listener) {
		listeners.add(listener);
	}

	/** Forgets every device (listeners are told); a search finds them again. */
	public void removeAllRemoteDevices() {
		for (String udn : udns()) {
			remove(udn);
		}
	}

	@Override
	public void alive(final String udn, final URL location, final int maxAgeSeconds) {
		synchronized (this) {
			if (devices.containsKey(udn)) {
				seen(udn, maxAgeSeconds);
				return;
			}
			if (!pending.add(udn)) {
				return;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				RemoteDevice d = null;
				try {
					d = describe(udn, location);
				} catch (Exception e) {
					log.log(Level.WARNING, "Unreadable device description " + location, e);
				}
				synchronized (Registry.this) {
					pending.remove(udn);
					if (d == null) {
						return;
					}
					devices.put(udn, d);
					seen(udn, maxAgeSeconds);
				}
				log.info("Device added: " + d);
				for (RegistryListener l : listeners) {
					l.remoteDeviceAdded(Registry.this, d);
				}
			}
		});
	}

	private void seen(String udn, int maxAgeSeconds) {
		long now = System.currentTimeMillis();
		expiries.put(udn, now + maxAgeSeconds * 1000L);
		refreshes.put(udn, now + maxAgeSeconds * 500L);
	}

	/** Removes the devices whose max-age has passed; true when one is due to be searched again. */
	public boolean maintain() {
		long now = System.currentTimeMillis();
		boolean refresh = false;
		for (String udn : udns()) {
			Long expiry;
			synchronized (this) {
				expiry = expiries.get(udn);
				Long r = refreshes.get(udn);
				if (r != null && r < now) {
					refresh = true;
					refreshes.put(udn, expiry);
				}
			}
			if (expiry != null && expiry < now) {
				remove(udn);
			}
		}
		return refresh;
	}

	private synchronized List<String> udns() {
		return new ArrayList<String>(devices.keySet());
	}

	private void remove(String udn) {
		RemoteDevice d;
		synchronized (this) {
			d = devices.remove(udn);
			expiries.remove(udn);
			refreshes.remove(udn);
		}
		if (d != null) {
			log.info("Device removed: " + d);
			for (RegistryListener l : listeners) {
				l.remoteDeviceRemoved(this, d);
			}
		}
	}

	/** Reads the root device of the description at location; URLs resolve against URLBase or location. */
	private static RemoteDevice describe(String udn, URL location) throws Exception {
		Http.Message m = Http.send("GET", location, null, null);
		if (m.status() != 200) {
			throw new Exception("HTTP " + m.startLine);
		}
		Element root = Http.parseXml(m.body).getDocumentElement();
		String urlBase = Http.childText(root, "URLBase");
		URL base = urlBase == null || urlBase.length() == 0 ? location : new URL(urlBase);
		// Only the root device is read; embedded devices, which Cling keeps, are dropped.
		Element device = Http.children(root, "device").get(0);
		List<RemoteService> services = new ArrayList<RemoteService>();
		for (Element list : Http.children(device, "serviceList")) {
			for (Element s : Http.children(list, "service")) {
				ServiceType type = ServiceType.valueOf(Http.childText(s, "serviceType"));
				String control = Http.childText(s, "controlURL");
				String event = Http.childText(s, "eventSubURL");
				if (type != null && control != null) {
					services.add(new RemoteService(type, new URL(base, control),
							event == null || event.length() == 0 ? null : new URL(base, event)));
				}
			}
		}
		String descUdn = Http.childText(device, "UDN");
		return new RemoteDevice(new RemoteDeviceIdentity(descUdn == null ? udn : descUdn, location),
				DeviceType.valueOf(Http.childText(device, "deviceType")),
				new DeviceDetails(Http.childText(device, "friendlyName")),
				services.toArray(new RemoteService[services.size()]));
	}
}
