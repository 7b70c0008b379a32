/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: a (root) device found on the network; equal when its UDN is.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;

public class RemoteDevice {

	private final RemoteDeviceIdentity identity;
	private final DeviceType type;
	private final DeviceDetails details;
	private final RemoteService[] services;

	public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details,
			RemoteService[] services) {
		this.identity = identity;
		this.type = type;
		this.details = details;
		this.services = services;
		for (RemoteService s : services) {
			s.setDevice(this);
		}
	}

	public RemoteDeviceIdentity getIdentity() {
		return identity;
	}

	public DeviceType getType() {
		return type;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	/** The first service implementing serviceType (same or newer version), or null. */
	public RemoteService findService(ServiceType serviceType) {
		// Root services only; Cling also searches embedded devices.
		for (RemoteService s : services) {
			if (s.getServiceType().implementsVersion(serviceType)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RemoteDevice
				&& identity.getUdn().equals(((RemoteDevice) o).identity.getUdn());
	}

	@Override
	public int hashCode() {
		return identity.getUdn().hashCode();
	}

	@Override
	public String toString() {
		return "(RemoteDevice) " + details.getFriendlyName() + " " + identity.getUdn() + " "
				+ identity.getDescriptorURL();
	}
}
