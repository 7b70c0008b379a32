/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: AVTransport Play at normal speed.
 */
package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class Play extends ActionCallback {

	private static final Logger log = Logger.getLogger(Play.class.getName());

	public Play(RemoteService service) {
		super(new ActionInvocation(service, "Play")
				.setInput("InstanceID", 0)
				.setInput("Speed", "1"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		log.fine("Play done");
	}
}
