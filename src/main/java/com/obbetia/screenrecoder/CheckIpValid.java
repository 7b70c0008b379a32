/*
 * Probes whether a device address accepts a websocket connection and reports each address that
 * does to a listener, together with its name. checkIp stores the name under the address. If the
 * address is MirClient.CurrentServerIp, it reports at once. Otherwise it starts two websocket
 * connects, one to MirClient.PORT and one to port 20100, each with a 2000 ms timeout and both
 * using one shared callback. A successful connect reports the host and closes the socket, and a
 * failed one is only logged. setListener must come before checkIp, because reports made while no
 * listener is set are dropped.
 */
package com.obbetia.screenrecoder;

import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CheckIpValid{
	
	private checkListener mListener = null;
	/**
	 * Holds the latest name per address; a second checkIp for the same address overwrites the
	 * earlier name.
	 */
	private Map<String, String> mDevNames = Collections.synchronizedMap(new HashMap<String, String>());

	public void setListener(checkListener listener){
		mListener = listener;
	}
		
	public void checkIp(final String ip,final String name){
		Log.d("SkyPaiActivity", "====> check device:" + ip);
		mDevNames.put(ip, name);
		if(ip!=null){
			// The current server needs no probe, so it is reported straight away.
			if(ip.equals(MirClient.CurrentServerIp)){				
				reportip(ip);
			}
			else{
				// Both ports are probed, so a device answering on both is reported twice.
				AsyncHttpClient.getDefaultInstance().websocket("ws://" + ip + ":" + MirClient.PORT, null, 2000 , websocketClientCallback);
				AsyncHttpClient.getDefaultInstance().websocket("ws://" + ip + ":20100", null, 2000 , websocketClientCallback);
			}			
		}
	}
	
	/**
	 * Pairs the address with the name that the latest checkIp call gave for it, so a probe that
	 * answers late keeps its own device's name.
	 */
	public void reportip(String ip){
		if(mListener != null){
			mListener.report(ip ,mDevNames.get(ip));
		}
	}
	
	private AsyncHttpClient.WebSocketConnectCallback websocketClientCallback = new AsyncHttpClient.WebSocketConnectCallback() {

        @Override
        public void onCompleted(Exception ex, WebSocket webSocket, Uri uri) {
        	if(ex!=null)
        	{
        		Log.d("SkyPaiActivity", "Check Not Support PriScreen");
		        Log.d("SkyPaiActivity", ex.toString());   	
        	}
        	else{
        		if(uri!=null){
        			// The host comes from the URI built from the ip string, so it matches the key
        			// stored in mDevNames.
        			String ip = uri.getHost();
        			if(ip!=null){
	        			Log.d("SkyPaiActivity", "IP_OK:"+ip);
        				reportip(ip);	        			
        			}
        		}
        		webSocket.setClosedCallback(new CompletedCallback() {
		            @Override
		            public void onCompleted(Exception ex) {
		   
		            }
        		});	                     
                    
            	webSocket.setStringCallback(new WebSocket.StringCallback() {
		            @Override
		            public void onStringAvailable(String s) {                         
		               
		            }
		        });  
		        // The connect alone shows support, so the socket is closed right after the report.
		        webSocket.close();
        	}       	                    	    
                    
        }
    };

    
    public interface checkListener{
    	public void report(String ip,String name);	
    }
	
}
