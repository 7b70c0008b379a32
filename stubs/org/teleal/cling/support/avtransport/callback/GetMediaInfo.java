/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: AVTransport GetMediaInfo.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.support.model.MediaInfo;

public abstract class GetMediaInfo extends ActionCallback {

	public GetMediaInfo(RemoteService service) {
		super(new ActionInvocation(service, "GetMediaInfo")
				.setInput("InstanceID", 0));
	}

	@Override
	public void success(ActionInvocation invocation) {
		received(invocation, new MediaInfo(invocation.getOutput()));
	}

	public abstract void received(ActionInvocation invocation, MediaInfo mediaInfo);
}
