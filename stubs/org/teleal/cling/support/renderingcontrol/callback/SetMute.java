/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: RenderingControl SetMute
 * of the Master channel.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class SetMute extends ActionCallback {

	private static final Logger log = Logger.getLogger(SetMute.class.getName());

	public SetMute(RemoteService service, boolean desiredMute) {
		super(new ActionInvocation(service, "SetMute")
				.setInput("InstanceID", 0)
				.setInput("Channel", "Master")
				.setInput("DesiredMute", desiredMute ? "1" : "0"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		log.fine("SetMute done");
	}
}
