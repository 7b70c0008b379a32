/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: a GENA subscription to the events of a service.
 */
package org.teleal.cling.model.gena;

import java.util.Collections;
import java.util.Map;

import org.teleal.cling.model.state.StateVariableValue;

public abstract class GENASubscription {

	/** The SID the publisher gave; null until established. */
	protected String subscriptionId;
	/** The values of the last event received, by variable name. */
	protected Map<String, StateVariableValue> currentValues = Collections.emptyMap();

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public Map<String, StateVariableValue> getCurrentValues() {
		return currentValues;
	}
}
