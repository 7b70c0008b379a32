/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: AVTransport Seek to a
 * relative time (REL_TIME, "H+:MM:SS").
 */
package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class Seek extends ActionCallback {

	private static final Logger log = Logger.getLogger(Seek.class.getName());

	public Seek(RemoteService service, String relativeTimeTarget) {
		super(new ActionInvocation(service, "Seek")
				.setInput("InstanceID", 0)
				.setInput("Unit", "REL_TIME")
				.setInput("Target", relativeTimeTarget));
	}

	@Override
	public void success(ActionInvocation invocation) {
		log.fine("Seek done");
	}
}
