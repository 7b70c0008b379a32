/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: RenderingControl SetVolume
 * of the Master channel.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class SetVolume extends ActionCallback {

	private static final Logger log = Logger.getLogger(SetVolume.class.getName());

	public SetVolume(RemoteService service, long newVolume) {
		super(new ActionInvocation(service, "SetVolume")
				.setInput("InstanceID", 0)
				.setInput("Channel", "Master")
				.setInput("DesiredVolume", newVolume));
	}

	@Override
	public void success(ActionInvocation invocation) {
		log.fine("SetVolume done");
	}
}
