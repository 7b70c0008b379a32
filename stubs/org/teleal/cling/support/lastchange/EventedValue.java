/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the value of one variable in a LastChange event.
 */
package org.teleal.cling.support.lastchange;

public abstract class EventedValue<V> {

	protected final V value;

	public EventedValue(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}
}
