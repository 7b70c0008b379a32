/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: AVTransport Pause.
 */
package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class Pause extends ActionCallback {

	private static final Logger log = Logger.getLogger(Pause.class.getName());

	public Pause(RemoteService service) {
		super(new ActionInvocation(service, "Pause")
				.setInput("InstanceID", 0));
	}

	@Override
	public void success(ActionInvocation invocation) {
		log.fine("Pause done");
	}
}
