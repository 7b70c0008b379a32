/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the protocolInfo of a DIDL-Lite resource (only its content format is kept).
 */
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

public class ProtocolInfo {

	private final MimeType contentFormatMimeType;

	public ProtocolInfo(MimeType contentFormatMimeType) {
		this.contentFormatMimeType = contentFormatMimeType;
	}

	public MimeType getContentFormatMimeType() {
		return contentFormatMimeType;
	}
}
