/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: a service type, urn:<namespace>:service:<type>:<version>.
 */
package org.teleal.cling.model.types;

public class ServiceType {

	private final String namespace;
	private final String type;
	private final int version;

	public ServiceType(String namespace, String type, int version) {
		this.namespace = namespace;
		this.type = type;
		this.version = version;
	}

	/** Parses "urn:schemas-upnp-org:service:AVTransport:1"; null when it is not of that form. */
	public static ServiceType valueOf(String s) {
		String[] p = s == null ? new String[0] : s.trim().split(":");
		// Cling throws InvalidValueException here instead of returning null.
		if (p.length != 5 || !"urn".equals(p[0]) || !"service".equals(p[2])) {
			return null;
		}
		try {
			return new ServiceType(p[1], p[3], Integer.parseInt(p[4]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** True when a service of this type also offers what a service of type t offers. */
	public boolean implementsVersion(ServiceType t) {
		return namespace.equals(t.namespace) && type.equals(t.type) && version >= t.version;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":service:" + type + ":" + version;
	}
}
