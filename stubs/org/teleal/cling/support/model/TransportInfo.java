/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the output of AVTransport GetTransportInfo.
 */
package org.teleal.cling.support.model;

import java.util.Map;

public class TransportInfo {

	private final TransportState currentTransportState;

	public TransportInfo(Map<String, String> output) {
		currentTransportState = TransportState.valueOrCustomOf(output.get("CurrentTransportState"));
	}

	public TransportState getCurrentTransportState() {
		return currentTransportState;
	}
}
