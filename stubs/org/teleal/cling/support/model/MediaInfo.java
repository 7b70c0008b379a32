/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the output of AVTransport GetMediaInfo.
 */
package org.teleal.cling.support.model;

import java.util.Map;

public class MediaInfo {

	private final Map<String, String> output;

	public MediaInfo(Map<String, String> output) {
		this.output = output;
	}

	@Override
	public String toString() {
		return "(MediaInfo) " + output;
	}
}
