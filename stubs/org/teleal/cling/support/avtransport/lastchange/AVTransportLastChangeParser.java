/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: reads the LastChange events of AVTransport.
 */
package org.teleal.cling.support.avtransport.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;
import org.teleal.cling.support.lastchange.LastChangeParser;
import org.teleal.cling.support.model.TransportState;

public class AVTransportLastChangeParser extends LastChangeParser {

	@Override
	protected EventedValue<?> createValue(String name, String val) {
		if ("TransportState".equals(name)) {
			return new AVTransportVariable.TransportState(TransportState.valueOrCustomOf(val));
		}
		return null;
	}
}
