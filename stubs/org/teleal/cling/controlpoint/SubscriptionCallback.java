/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: a GENA subscription to a service's events
 * (UDA 1.0 section 4): SUBSCRIBE with a callback on the ControlPoint's server, renewal before the
 * granted timeout ends, NOTIFYs delivered in order to eventReceived().
 */
package org.teleal.cling.controlpoint;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.transport.Http;

public abstract class SubscriptionCallback implements Runnable {

	private static final Logger log = Logger.getLogger(SubscriptionCallback.class.getName());

	protected final RemoteService service;
	protected final int requestedDurationSeconds;

	/** Set by ControlPoint.execute. */
	ControlPoint controlPoint;
	/** The path of this subscription's CALLBACK URL on the ControlPoint's server. */
	String callbackPath;

	private Subscription subscription;
	private long nextSeq;
	private ScheduledFuture<?> renewal;

	protected SubscriptionCallback(RemoteService service, int requestedDurationSeconds) {
		this.service = service;
		this.requestedDurationSeconds = requestedDurationSeconds;
	}

	/** The SUBSCRIBE was refused or could not be sent; exception is null when the publisher answered. */
	protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception,
			String defaultMsg);

	protected abstract void established(GENASubscription subscription);

	/** reason is null when the control point ended it (UNSUBSCRIBE on shutdown). */
	protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

	/** An event came; its values are in subscription.getCurrentValues(). */
	protected abstract void eventReceived(GENASubscription subscription);

	/** The event key jumped: numberOfMissedEvents events never came. */
	protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);

	@Override
	public synchronized void run() {
		subscription = new Subscription();
		if (service == null || service.getEventSubscriptionURI() == null) {
			failed(subscription, null, null, "Subscription failed: the service has no event URL");
			return;
		}
		UpnpResponse response = null;
		try {
			// Without a ControlPoint this throws and failed() is called; Cling instead throws
			// IllegalStateException from run().
			URL callback = controlPoint.register(this);
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("CALLBACK", "<" + callback + ">");
			h.put("NT", "upnp:event");
			h.put("TIMEOUT", "Second-" + requestedDurationSeconds);
			Http.Message m = Http.send("SUBSCRIBE", service.getEventSubscriptionURI(), h, null);
			response = new UpnpResponse(m.status(), m.reason());
			String sid = m.header("SID");
			if (m.status() != 200 || sid == null) {
				controlPoint.unregister(this);
				failed(subscription, response, null, "Subscription failed: HTTP response " + response);
				return;
			}
			subscription.establish(sid);
			nextSeq = 0;
			scheduleRenewal(m.header("TIMEOUT"));
		} catch (Exception e) {
			controlPoint.unregister(this);
			failed(subscription, response, e, "Subscription failed: " + e);
			return;
		}
		log.info("Subscribed " + subscription.getSubscriptionId() + " to " + service.getEventSubscriptionURI());
		established(subscription);
	}

	/** A NOTIFY for this subscription; the HTTP status to answer it with. */
	synchronized int received(String sid, long seq, Map<String, StateVariableValue> values) {
		if (subscription == null || subscription.getSubscriptionId() == null
				|| !subscription.getSubscriptionId().equals(sid)) {
			return 412;
		}
		if (seq > nextSeq) {
			eventsMissed(subscription, (int) (seq - nextSeq));
		}
		// the event key wraps from 4294967295 to 1
		nextSeq = seq >= 4294967295L ? 1 : seq + 1;
		subscription.receive(values);
		eventReceived(subscription);
		return 200;
	}

	/** Ends an established subscription: UNSUBSCRIBE (when the device still answers), then ended(). */
	synchronized void cancel(CancelReason reason) {
		String sid = subscription == null ? null : subscription.getSubscriptionId();
		if (sid == null) {
			return;
		}
		stop();
		UpnpResponse response = null;
		try {
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("SID", sid);
			Http.Message m = Http.send("UNSUBSCRIBE", service.getEventSubscriptionURI(), h, null);
			response = new UpnpResponse(m.status(), m.reason());
		} catch (Exception e) {
			log.log(Level.FINE, "UNSUBSCRIBE " + sid + " not sent", e);
		}
		ended(subscription, reason, response);
	}

	private synchronized void renew() {
		String sid = subscription.getSubscriptionId();
		if (sid == null) {
			return;
		}
		UpnpResponse response = null;
		try {
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("SID", sid);
			h.put("TIMEOUT", "Second-" + requestedDurationSeconds);
			Http.Message m = Http.send("SUBSCRIBE", service.getEventSubscriptionURI(), h, null);
			response = new UpnpResponse(m.status(), m.reason());
			if (m.status() == 200) {
				scheduleRenewal(m.header("TIMEOUT"));
				return;
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Renewal of " + sid + " failed", e);
		}
		stop();
		ended(subscription, CancelReason.RENEWAL_FAILED, response);
	}

	private void stop() {
		subscription.establish(null);
		controlPoint.unregister(this);
		if (renewal != null) {
			renewal.cancel(false);
		}
	}

	/** Renews a minute before "Second-N" ends (at half time for short ones); never for "infinite". */
	private void scheduleRenewal(String timeout) {
		long seconds;
		try {
			seconds = Long.parseLong(timeout.trim().substring("Second-".length()));
		} catch (RuntimeException e) {
			return;
		}
		long delay = seconds > 120 ? seconds - 60 : seconds / 2;
		renewal = controlPoint.scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				renew();
			}
		}, Math.max(delay, 1), TimeUnit.SECONDS);
	}

	private static class Subscription extends GENASubscription {
		void establish(String sid) {
			subscriptionId = sid;
		}

		void receive(Map<String, StateVariableValue> values) {
			currentValues = values;
		}
	}
}
