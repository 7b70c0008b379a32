/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the UPnP stack on the address that the system
 * property upnp.local.address names (the phone's Wi-Fi address; 127.0.1.1 in runs and tests here).
 * Without it nothing is sent anywhere.
 */
package org.teleal.cling;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

public class UpnpServiceImpl implements UpnpService {

	private static final Logger log = Logger.getLogger(UpnpServiceImpl.class.getName());

	private static final String LOCAL_ADDRESS_PROPERTY = "upnp.local.address";

	private final ExecutorService executor;
	private final ScheduledExecutorService scheduler;
	private final Registry registry;
	private final ControlPoint controlPoint;

	public UpnpServiceImpl(RegistryListener... listeners) {
		ThreadFactory daemons = new ThreadFactory() {
			private int n;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "cling-" + (++n));
				t.setDaemon(true);
				return t;
			}
		};
		executor = Executors.newCachedThreadPool(daemons);
		scheduler = Executors.newSingleThreadScheduledExecutor(daemons);
		registry = new Registry(executor);
		for (RegistryListener l : listeners) {
			registry.addListener(l);
		}
		// Unlike Cling, which binds the usable network interfaces it finds, this stub uses just
		// the one address named by the property, or null.
		InetAddress local = localAddress();
		controlPoint = new ControlPoint(local, registry, executor, scheduler);
		// Cling searches only when asked to; this stub also sends a search every five seconds
		// whenever registry.maintain() returns true.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (registry.maintain()) {
					controlPoint.search();
				}
			}
		}, 5, 5, TimeUnit.SECONDS);
	}

	private static InetAddress localAddress() {
		String a = System.getProperty(LOCAL_ADDRESS_PROPERTY);
		if (a == null || a.trim().length() == 0) {
			log.warning(LOCAL_ADDRESS_PROPERTY + " is not set: UPnP stays off the network");
			return null;
		}
		try {
			return InetAddress.getByName(a.trim());
		} catch (IOException e) {
			log.log(Level.WARNING, "Bad " + LOCAL_ADDRESS_PROPERTY + " " + a, e);
			return null;
		}
	}

	@Override
	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	@Override
	public Registry getRegistry() {
		return registry;
	}

	@Override
	public void shutdown() {
		try {
			Future<?> f = executor.submit(new Runnable() {
				@Override
				public void run() {
					controlPoint.shutdown();
				}
			});
			f.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			log.log(Level.WARNING, "UPnP shutdown incomplete", e);
		}
		scheduler.shutdownNow();
		executor.shutdownNow();
	}
}
