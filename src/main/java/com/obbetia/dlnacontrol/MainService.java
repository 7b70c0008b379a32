/*
 * Keeps a UPnP control point and the list of MediaRenderers it finds. onCreate starts the UPnP
 * service with mRegistryListener and searches. The listener adds or removes renderers and tells
 * each callback. The binder (IService) hands out copies of the list, new searches and the selected
 * device name. mRenderers is locked because registry events and binder calls reach it from
 * different threads.
 */
package com.obbetia.dlnacontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

/**
 * Owns the UPnP service and its control point while bound. Keeps the MediaRenderers the registry
 * finds, tells every ICallback when one comes or goes, and keeps the selected device's name.
 */
public class MainService extends Service {

	private static final String TAG = "MainService";
	private static final String RENDERER_TYPE = "MediaRenderer";

	private UpnpService mUpnpService;
	private final ArrayList<RemoteDevice> mRenderers = new ArrayList<RemoteDevice>();
	/**
	 * Copy-on-write lets callbacks be added while the listener iterates them on another thread.
	 */
	private final List<IService.ICallback> mCallbacks = new CopyOnWriteArrayList<IService.ICallback>();
	private String mSelectedDevice;
	private final IBinder mBinder = new ServiceBinder();

	private final RegistryListener mRegistryListener = new RegistryListener() {

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			// Only devices of type MediaRenderer are kept; a MediaServer, for example, is logged
			// and ignored.
			if (!RENDERER_TYPE.equals(device.getType().getType())) {
				Log.d(TAG, "not a renderer: " + device);
				return;
			}
			synchronized (mRenderers) {
				// A device reported again is not added twice, and no callback fires.
				if (mRenderers.contains(device)) {
					return;
				}
				mRenderers.add(device);
			}
			Log.i(TAG, "renderer added: " + device.getDetails().getFriendlyName());
			for (IService.ICallback callback : mCallbacks) {
				callback.onRemoteRendererAdded(device);
			}
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			synchronized (mRenderers) {
				// Removing a device that was never kept returns here without a callback.
				if (!mRenderers.remove(device)) {
					return;
				}
			}
			Log.i(TAG, "renderer removed: " + device.getDetails().getFriendlyName());
			for (IService.ICallback callback : mCallbacks) {
				callback.onRemoteRendererRemoved(device);
			}
		}
	};

	private class ServiceBinder extends Binder implements IService {

		@Override
		public UpnpService getUpnpService() {
			return mUpnpService;
		}

		@Override
		public ArrayList<RemoteDevice> getRemoteRenderers() {
			synchronized (mRenderers) {
				// Callers get a copy made under the lock, so they can iterate it while the
				// listener changes the list.
				return new ArrayList<RemoteDevice>(mRenderers);
			}
		}

		@Override
		public void addCallback(ICallback callback) {
			if (!mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
			// Runs on every addCallback, even for a callback already registered, so a client that
			// binds again is told again.
			callback.onUpnpServiceConnected(this);
		}

		@Override
		public void searchDevices() {
			// The registry is emptied before the search, so devices that answer are registered
			// afresh.
			mUpnpService.getRegistry().removeAllRemoteDevices();
			mUpnpService.getControlPoint().search();
		}

		@Override
		public String getSelectedDevice() {
			return mSelectedDevice;
		}

		@Override
		public void setSelectedDevice(String deviceTitle) {
			// A null or unchanged name is ignored, so callbacks hear only real changes.
			if (deviceTitle == null || deviceTitle.equals(mSelectedDevice)) {
				return;
			}
			mSelectedDevice = deviceTitle;
			for (ICallback callback : mCallbacks) {
				callback.onSelectedDeviceChanged(deviceTitle);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mUpnpService = new UpnpServiceImpl(mRegistryListener);
		mUpnpService.getControlPoint().search();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Callbacks are cleared first, so no client is told anything during shutdown.
		mCallbacks.clear();
		mUpnpService.shutdown();
		super.onDestroy();
	}
}
