package com.obbetia.dlnacontrol;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CommonUtil {

	private static final String TAG = "CommonUtil";

	/**
	 * The phone's Wi-Fi address, which the TV uses to fetch pushed media from the phone's server;
	 * null without a context, without Wi-Fi or while no address is assigned (0).
	 */
	public static InetAddress getLocalAddress(Context context) {
		if (context == null) {
			return null;
		}
		// Without Wi-Fi hardware getSystemService may give null.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getIpAddress() == 0) {
			return null;
		}
		// WifiInfo gives the address as an int in network order read little-endian: the lowest
		// byte is the first part, so 127.0.0.1 is 0x0100007f.
		int ip = info.getIpAddress();
		// The array always has four bytes, so the result is IPv4. For example, 0x0501a8c0 gives
		// 192.168.1.5.
		byte[] bytes = new byte[] { (byte) (ip & 0xff), (byte) ((ip >> 8) & 0xff),
				(byte) ((ip >> 16) & 0xff), (byte) ((ip >> 24) & 0xff) };
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			Log.e(TAG, "bad wifi address " + ip);
			return null;
		}
	}
}
