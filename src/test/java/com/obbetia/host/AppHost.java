package com.obbetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.android.providers.media.MediaProvider;
import com.obbetia.dlnacontrol.DLNAService;
import com.obbetia.dlnacontrol.MainService;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part of a phone, for the start and the tests: a Wi-Fi connection, the app's services
 * bound through their real binders and started services run, the media provider, a main looper
 * whose clock follows real time. No job of the app lives here.
 */
public final class AppHost {

	/**
	 * Static state across tests. finish() empties it so the next prepare() starts over.
	 */
	private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	private static final Set<String> bound = new HashSet<String>();
	private static final Map<String, ServiceController<?>> started = new HashMap<String, ServiceController<?>>();
	private static ActivityController<? extends Activity> controller;
	private static boolean servicesCreated;
	private static long clock;

	private AppHost() {
	}

	public static void prepare(File mediaFolder) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The Wi-Fi address is the loopback, so the app's server and the renderers meet on
		// 127.0.0.1.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// No folder given: an empty one in the cache dir.
		if (mediaFolder == null) {
			mediaFolder = new File(app.getCacheDir(), "media");
			mediaFolder.mkdirs();
		}
		MediaProvider.setFolder(mediaFolder);
		Robolectric.setupContentProvider(MediaProvider.class, "media");

		bind(app, MainService.class);
		bind(app, DLNAService.class);
		// step() advances the looper by real time since this mark.
		clock = System.currentTimeMillis();
	}

	/** Registers a service's binder; it is created when it is bound (createServices). */
	private static void bind(Application app, Class<? extends Service> cls) {
		Intent intent = new Intent(app, cls);
		ServiceController<? extends Service> service = Robolectric.buildService(cls, intent);
		// The binder comes from a service not yet created. bindService returns it, and
		// createServices() creates the instance later.
		IBinder binder = service.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), binder);
		services.add(service);
		bound.add(cls.getName());
	}

	/** Starts the launcher activity from the launcher intent, as the phone's home screen does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		clock = System.currentTimeMillis();
		// setup() in steps: the activity binds its services in onCreate, and the phone creates them
		// then, before the main looper delivers onServiceConnected (visible() runs the looper).
		ActivityController<T> launched = Robolectric.buildActivity(cls, intent).create();
		controller = launched;
		// This runs between create() and start(), so the services exist before the looper delivers
		// onServiceConnected.
		createServices();
		launched.start().postCreate(null).resume().visible().topActivityResumed(true);
		idle(0);
		return launched;
	}

	/**
	 * Creates the bound services, as binding with BIND_AUTO_CREATE does; launch() calls it, and a
	 * test that uses a service without the activity.
	 */
	public static void createServices() {
		// Guarded so a test's own call and launch() do not create the services twice.
		if (!servicesCreated) {
			servicesCreated = true;
			for (ServiceController<?> service : services) {
				service.create();
			}
		}
	}

	/** Runs the main looper until cond holds or timeoutMs of real time has passed. */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		// A timeout of 0 still runs one step and checks cond once.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				// The sleep lets the HTTP and UPnP threads make progress between steps.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return cond.getAsBoolean();
			}
		}
	}

	/** The instance of a service that the app started, or null before it was started. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<?> service = started.get(cls.getName());
		return service == null ? null : (T) service.get();
	}

	public static void idle(long ms) {
		// cond never holds, so this always runs the looper for the full ms.
		waitFor(() -> false, ms);
	}

	/** Moves the looper's clock on by the real time passed and runs the services started since. */
	private static void step() {
		long now = System.currentTimeMillis();
		// max(0, ...) keeps the looper still if the wall clock steps back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains every start intent queued since the last step, including ones queued by the
		// services started here.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Robolectric counts a bound service's intent as a start too: it runs already.
			if (bound.contains(name)) {
				continue;
			}
			ServiceController<?> service = started.get(name);
			if (service == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
					// Only the first start creates a service. Later starts reuse the instance, as
					// on a phone.
					service = Robolectric.buildService(cls, intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				started.put(name, service);
			}
			service.withIntent(intent).startCommand(0, started.size());
		}
		// Runs what the started services posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ends the bound services first: a phone ends them once the activity unbinds, while
	 * Robolectric's unbind tells the activity that they are gone while they still run.
	 */
	public static void finish() {
		// Delivers pending messages before anything is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		if (servicesCreated) {
			for (ServiceController<?> service : services) {
				service.destroy();
			}
		}
		// Reset even when nothing was created, so the next prepare() registers afresh.
		servicesCreated = false;
		services.clear();
		bound.clear();
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
		// Started services end after the activity.
		for (ServiceController<?> service : started.values()) {
			service.destroy();
		}
		started.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
