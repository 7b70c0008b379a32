/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the UPnP stack of the app: registry and control point.
 */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Fewer methods than Cling's UpnpService.
 */
public interface UpnpService {

	ControlPoint getControlPoint();

	Registry getRegistry();

	/** Ends the subscriptions and stops every thread and socket. */
	void shutdown();
}
