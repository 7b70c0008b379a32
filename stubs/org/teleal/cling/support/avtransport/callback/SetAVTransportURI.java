/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: AVTransport
 * SetAVTransportURI with its DIDL-Lite metadata.
 */
package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class SetAVTransportURI extends ActionCallback {

	private static final Logger log = Logger.getLogger(SetAVTransportURI.class.getName());

	public SetAVTransportURI(RemoteService service, String uri, String metadata) {
		super(new ActionInvocation(service, "SetAVTransportURI")
				.setInput("InstanceID", 0)
				.setInput("CurrentURI", uri)
				.setInput("CurrentURIMetaData", metadata == null ? "" : metadata));
	}

	@Override
	public void success(ActionInvocation invocation) {
		log.fine("SetAVTransportURI done");
	}
}
