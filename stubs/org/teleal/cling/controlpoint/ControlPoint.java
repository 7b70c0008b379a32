/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: runs actions, subscriptions and searches on
 * background threads, and serves the subscriptions' CALLBACK URLs (GENA NOTIFY) on the local address.
 */
package org.teleal.cling.controlpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.transport.Http;
import org.teleal.cling.transport.Ssdp;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ControlPoint {

	private static final Logger log = Logger.getLogger(ControlPoint.class.getName());

	private final InetAddress localAddress;
	private final Registry registry;
	final ExecutorService executor;
	final ScheduledExecutorService scheduler;
	/** The established (or establishing) subscriptions by callback path. */
	private final Map<String, SubscriptionCallback> subscriptions = new ConcurrentHashMap<String, SubscriptionCallback>();
	private ServerSocket server;
	private int lastPath;

	/** localAddress null: nothing is searched nor subscribed (there is no interface to use). */
	public ControlPoint(InetAddress localAddress, Registry registry, ExecutorService executor,
			ScheduledExecutorService scheduler) {
		this.localAddress = localAddress;
		this.registry = registry;
		this.executor = executor;
		this.scheduler = scheduler;
		registry.addListener(new RegistryListener() {
			@Override
			public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			}

			@Override
			public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
				for (final SubscriptionCallback s : subscriptions.values()) {
					if (device.equals(s.service.getDevice())) {
						submit(new Runnable() {
							@Override
							public void run() {
								s.cancel(CancelReason.DEVICE_WAS_REMOVED);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Nothing is returned here, while Cling's execute gives back a Future.
	 */
	public void execute(ActionCallback callback) {
		submit(callback);
	}

	/**
	 * Nothing is returned here either, unlike Cling's execute.
	 */
	public void execute(SubscriptionCallback callback) {
		callback.controlPoint = this;
		submit(callback);
	}

	/** Multicasts an M-SEARCH for all devices; the answering ones reach the registry. */
	public void search() {
		// Without the property no search is sent at all, while Cling searches on the interfaces it
		// found itself.
		if (localAddress == null) {
			log.warning("upnp.local.address is not set: no search");
			return;
		}
		submit(new Runnable() {
			@Override
			public void run() {
				try {
					Ssdp.search(localAddress, "ssdp:all", 3, registry);
				} catch (IOException e) {
					log.log(Level.WARNING, "Search from " + localAddress + " failed", e);
				}
			}
		});
	}

	/** Ends the subscriptions (UNSUBSCRIBE) and closes the callback server; blocks, run it off the UI thread. */
	public void shutdown() {
		for (SubscriptionCallback s : new ArrayList<SubscriptionCallback>(subscriptions.values())) {
			s.cancel(null);
		}
		synchronized (this) {
			if (server != null) {
				try {
					server.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
	}

	private void submit(Runnable r) {
		try {
			executor.execute(r);
		} catch (RejectedExecutionException e) {
			log.warning("The UPnP service is shut down: " + r + " not run");
		}
	}

	/** Gives the subscription its CALLBACK URL, starting the server at the first one. */
	synchronized URL register(SubscriptionCallback s) throws IOException {
		if (localAddress == null) {
			throw new IOException("upnp.local.address is not set");
		}
		if (server == null) {
			final ServerSocket ss = new ServerSocket(0, 50, localAddress);
			server = ss;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					accept(ss);
				}
			}, "gena-callback");
			t.setDaemon(true);
			t.start();
		}
		s.callbackPath = "/gena/" + (++lastPath);
		subscriptions.put(s.callbackPath, s);
		return new URL("http", localAddress.getHostAddress(), server.getLocalPort(), s.callbackPath);
	}

	void unregister(SubscriptionCallback s) {
		if (s.callbackPath != null) {
			subscriptions.remove(s.callbackPath);
		}
	}

	private void accept(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				final Socket c = ss.accept();
				submit(new Runnable() {
					@Override
					public void run() {
						answer(c);
					}
				});
			} catch (IOException e) {
				if (!ss.isClosed()) {
					log.log(Level.WARNING, "GENA callback server stops", e);
				}
				return;
			}
		}
	}

	/** Answers one NOTIFY: 200 when its subscription took it, 412 when none of ours. */
	private void answer(Socket c) {
		try {
			c.setSoTimeout(Http.TIMEOUT_MS);
			Http.Message m = Http.read(c.getInputStream(), false);
			String[] line = m.startLine.split(" ");
			SubscriptionCallback s = line.length > 1 ? subscriptions.get(line[1]) : null;
			int status = 412;
			if (s != null && "NOTIFY".equals(line[0]) && m.header("SEQ") != null) {
				try {
					status = s.received(m.header("SID"), Long.parseLong(m.header("SEQ")), values(m.body));
				} catch (Exception e) {
					log.log(Level.WARNING, "Event not handled", e);
					status = 200;
				}
			}
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Precondition Failed")
					+ "\r\nCONTENT-LENGTH: 0\r\nCONNECTION: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (IOException e) {
			log.log(Level.FINE, "NOTIFY not read", e);
		} finally {
			try {
				c.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** The variables of an e:propertyset, by name; their text unescaped (LastChange is escaped XML). */
	private static Map<String, StateVariableValue> values(String xml) throws Exception {
		Map<String, StateVariableValue> values = new LinkedHashMap<String, StateVariableValue>();
		for (Element p : Http.children(Http.parseXml(xml).getDocumentElement(), "property")) {
			NodeList vars = p.getChildNodes();
			for (int i = 0; i < vars.getLength(); i++) {
				Node v = vars.item(i);
				if (v.getNodeType() == Node.ELEMENT_NODE) {
					values.put(v.getLocalName(), new StateVariableValue(v.getTextContent()));
				}
			}
		}
		return values;
	}
}
