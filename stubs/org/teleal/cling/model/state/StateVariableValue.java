/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the value of an evented state variable; toString() is the value.
 */
package org.teleal.cling.model.state;

public class StateVariableValue {

	private final String value;

	public StateVariableValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
