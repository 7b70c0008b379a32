/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the AVTransport variables a LastChange event carries that the app reads.
 */
package org.teleal.cling.support.avtransport.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;

public class AVTransportVariable {

	public static class TransportState extends EventedValue<org.teleal.cling.support.model.TransportState> {
		public TransportState(org.teleal.cling.support.model.TransportState value) {
			super(value);
		}
	}
}
