/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: RenderingControl GetVolume
 * of the Master channel.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class GetVolume extends ActionCallback {

	public GetVolume(RemoteService service) {
		super(new ActionInvocation(service, "GetVolume")
				.setInput("InstanceID", 0)
				.setInput("Channel", "Master"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		received(invocation, Integer.parseInt(invocation.getOutput().get("CurrentVolume").trim()));
	}

	public abstract void received(ActionInvocation invocation, int currentVolume);
}
