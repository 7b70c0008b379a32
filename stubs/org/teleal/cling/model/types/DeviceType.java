/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: a device type, urn:<namespace>:device:<type>:<version>.
 */
package org.teleal.cling.model.types;

public class DeviceType {

	private final String type;

	private DeviceType(String type) {
		this.type = type;
	}

	/** Parses "urn:schemas-upnp-org:device:MediaRenderer:1"; any other text keeps its whole value as type. */
	public static DeviceType valueOf(String s) {
		String v = s == null ? "" : s.trim();
		String[] p = v.split(":");
		// Cling throws on unparsable text instead.
		return new DeviceType(p.length == 5 && "device".equals(p[2]) ? p[3] : v);
	}

	/** "MediaRenderer" of urn:schemas-upnp-org:device:MediaRenderer:1. */
	public String getType() {
		return type;
	}
}
