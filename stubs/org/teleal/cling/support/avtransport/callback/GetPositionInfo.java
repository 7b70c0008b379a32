/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: AVTransport GetPositionInfo.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends ActionCallback {

	public GetPositionInfo(RemoteService service) {
		super(new ActionInvocation(service, "GetPositionInfo")
				.setInput("InstanceID", 0));
	}

	@Override
	public void success(ActionInvocation invocation) {
		received(invocation, new PositionInfo(invocation.getOutput()));
	}

	public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
