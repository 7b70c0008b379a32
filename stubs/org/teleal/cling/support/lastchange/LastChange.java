/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the variables of a LastChange event, by instance.
 */
package org.teleal.cling.support.lastchange;

import java.util.List;
import java.util.Map;

public class LastChange {

	private final Map<Integer, List<EventedValue<?>>> instances;

	/** Throws when xml is not a LastChange Event document. */
	public LastChange(LastChangeParser parser, String xml) throws Exception {
		instances = parser.parse(xml);
	}

	/** The value of the variable of class type in instance instanceID, or null when the event has none. */
	public <EV extends EventedValue<?>> EV getEventedValue(int instanceID, Class<EV> type) {
		List<EventedValue<?>> values = instances.get(instanceID);
		if (values != null) {
			for (EventedValue<?> v : values) {
				if (type.isInstance(v)) {
					return type.cast(v);
				}
			}
		}
		return null;
	}
}
