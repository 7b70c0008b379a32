/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: RenderingControl GetMute
 * of the Master channel.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

public abstract class GetMute extends ActionCallback {

	public GetMute(RemoteService service) {
		super(new ActionInvocation(service, "GetMute")
				.setInput("InstanceID", 0)
				.setInput("Channel", "Master"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		String mute = invocation.getOutput().get("CurrentMute");
		received(invocation, mute != null && ("1".equals(mute.trim()) || "true".equalsIgnoreCase(mute.trim())));
	}

	public abstract void received(ActionInvocation invocation, boolean currentMute);
}
