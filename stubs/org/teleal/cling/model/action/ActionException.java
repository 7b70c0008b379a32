/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the UPnP error of a failed action (errorCode and errorDescription of a SOAP fault).
 */
package org.teleal.cling.model.action;

public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** UPnP error 501, Action Failed: used when no SOAP fault says more. */
	public static final int ACTION_FAILED = 501;

	private final int errorCode;

	public ActionException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
