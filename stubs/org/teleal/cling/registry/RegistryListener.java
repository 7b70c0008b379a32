/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: told when the registry gains or loses a device.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;

public interface RegistryListener {

	/**
	 * Cling's listener has further callbacks.
	 */
	void remoteDeviceAdded(Registry registry, RemoteDevice device);

	void remoteDeviceRemoved(Registry registry, RemoteDevice device);
}
