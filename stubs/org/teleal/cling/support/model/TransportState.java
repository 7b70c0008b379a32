/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the AVTransport TransportState values.
 */
package org.teleal.cling.support.model;

public enum TransportState {
	STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT,
	/** A vendor-defined state. */
	CUSTOM;

	public static TransportState valueOrCustomOf(String s) {
		for (TransportState t : values()) {
			if (t.name().equals(s)) {
				return t;
			}
		}
		return CUSTOM;
	}
}
