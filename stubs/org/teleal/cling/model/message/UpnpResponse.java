/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the status of an HTTP response to a UPnP request.
 */
package org.teleal.cling.model.message;

public class UpnpResponse {

	private final int statusCode;
	private final String statusMessage;

	public UpnpResponse(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String toString() {
		return statusCode + " " + statusMessage;
	}
}
