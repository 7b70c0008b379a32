package com.obbetia.dlnacontrol;

import java.util.ArrayList;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.RemoteDevice;

/**
 * What MainService's binder offers: the UPnP service, the DLNA renderers found so far, a new
 * search, and the device chosen (by friendly name), shared by everyone bound.
 */
public interface IService {

	/** Told on UPnP threads; move to the UI thread before touching views. */
	public static interface ICallback {
		/**
		 * MainService's addCallback calls this at once, even for a callback added before.
		 */
		public void onUpnpServiceConnected(IService sender);

		public void onRemoteRendererAdded(RemoteDevice renderer);

		public void onRemoteRendererRemoved(RemoteDevice renderer);

		public void onSelectedDeviceChanged(String deviceTitle);
	}

	public UpnpService getUpnpService();

	/** A copy of the renderers known now, in the order they were found. */
	public ArrayList<RemoteDevice> getRemoteRenderers();

	/**
	 * A callback already added is not added twice.
	 */
	public void addCallback(ICallback callback);

	/** Forgets the devices found and searches again: each one that answers is added anew. */
	public void searchDevices();

	public String getSelectedDevice();

	/**
	 * null or the current name changes nothing and tells nobody.
	 */
	public void setSelectedDevice(String deviceTitle);
}
