/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: a service of a device found on the network, with its absolute control and event URLs.
 */
package org.teleal.cling.model.meta;

import java.net.URL;

import org.teleal.cling.model.types.ServiceType;

public class RemoteService {

	private final ServiceType serviceType;
	private final URL controlURI;
	private final URL eventSubscriptionURI;
	private RemoteDevice device;

	public RemoteService(ServiceType serviceType, URL controlURI, URL eventSubscriptionURI) {
		this.serviceType = serviceType;
		this.controlURI = controlURI;
		this.eventSubscriptionURI = eventSubscriptionURI;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	/**
	 * Absolute here; Cling returns the description's relative URIs.
	 */
	public URL getControlURI() {
		return controlURI;
	}

	public URL getEventSubscriptionURI() {
		return eventSubscriptionURI;
	}

	public RemoteDevice getDevice() {
		return device;
	}

	void setDevice(RemoteDevice device) {
		this.device = device;
	}
}
