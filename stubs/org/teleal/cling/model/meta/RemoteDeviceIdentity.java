/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: who a device on the network is and where its description is.
 */
package org.teleal.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity {

	private final String udn;
	private final URL descriptorURL;

	public RemoteDeviceIdentity(String udn, URL descriptorURL) {
		this.udn = udn;
		this.descriptorURL = descriptorURL;
	}

	/** The unique device name, "uuid:...". */
	public String getUdn() {
		return udn;
	}

	/** The LOCATION of the device description. */
	public URL getDescriptorURL() {
		return descriptorURL;
	}
}
