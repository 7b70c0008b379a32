/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: why an established subscription ended.
 */
package org.teleal.cling.model.gena;

public enum CancelReason {
	/** The publisher refused or did not answer a renewal. */
	RENEWAL_FAILED,
	/** The device stopped answering searches, or the registry was cleared. */
	DEVICE_WAS_REMOVED
}
