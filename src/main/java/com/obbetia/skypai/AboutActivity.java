/*
 * Shows the installed version and lets the user type a URL and send it for playback. onCreate
 * fills the version label, makes the back arrow finish the screen, and wires the push button. The
 * push button wraps the typed text in metadata from VideoData and passes both to
 * SkyPaiActivity.play. getSoftVersion reads versionName from the PackageManager, and getAddr
 * formats the device's local address.
 */
package com.obbetia.skypai;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.dlna.VideoData;
import com.obbetia.dlnacontrol.CommonUtil;
import com.obbetia.icast.mobile.R;

import java.net.InetAddress;

public class AboutActivity extends Activity {
	ImageView  back;
	private TextView version;
	private Context mContext;
	EditText urlEditText;
	Button push;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_about);
		version = (TextView)this.findViewById(R.id.TextView_V);
		String v = getResources().getString(R.string.version);
		// The label is the version prefix resource followed by versionName, or the prefix alone if
		// the lookup failed.
		version.setText(v+getSoftVersion());
		back = (ImageView)findViewById(R.id.about_head_return);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		urlEditText = (EditText)findViewById(R.id.url);
		push = (Button)findViewById(R.id.push);
		push.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VideoData video = new VideoData(true);
				// A typed URL carries no title, so the title is fixed to the Chinese word for
				// "unknown".
				video.title = "未知";				
				String CurrentURI = urlEditText.getText().toString();
				// VideoData builds the metadata string from the URI, and play receives the raw URI
				// together with that metadata.
				String CurrentURIMetaData = video.getMediaData(CurrentURI);
				SkyPaiActivity.play(CurrentURI, CurrentURIMetaData);
			}
		});
	}

	private String getSoftVersion() {
		
		// Stays "" when the package lookup throws, so callers never get null from the failure
		// path.
		String softVersion="";
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			softVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {			
			e.printStackTrace();
		}
		return softVersion;		
	}	
	/**
	 * Returns "" when CommonUtil finds no local address; otherwise it returns the textual host
	 * address.
	 */
	public String getAddr() {
		String addr = "";
		InetAddress ia = CommonUtil.getLocalAddress(mContext);
		if (ia != null) {
			addr = ia.getHostAddress();
		}
		return addr;
	}
}
