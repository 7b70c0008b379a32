/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: AVTransport GetTransportInfo.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.support.model.TransportInfo;

public abstract class GetTransportInfo extends ActionCallback {

	public GetTransportInfo(RemoteService service) {
		super(new ActionInvocation(service, "GetTransportInfo")
				.setInput("InstanceID", 0));
	}

	@Override
	public void success(ActionInvocation invocation) {
		received(invocation, new TransportInfo(invocation.getOutput()));
	}

	public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
