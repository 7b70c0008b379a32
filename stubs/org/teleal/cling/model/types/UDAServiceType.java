/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: a service type of the UPnP Forum (schemas-upnp-org), version 1 unless given.
 */
package org.teleal.cling.model.types;

public class UDAServiceType extends ServiceType {

	public UDAServiceType(String type) {
		super("schemas-upnp-org", type, 1);
	}
}
