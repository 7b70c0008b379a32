/*
 * Runs the app's main screen as an ActivityGroup: it embeds child activities in a tab body, shows
 * a left sliding menu and a DLNA device panel, and acts as a UPnP control point for the chosen
 * renderer. onCreate binds MainService and DLNAService. When MainService connects,
 * getDLNADeviceList registers discovery callbacks and builds the device adapter. A device is
 * chosen by a tap, by auto-picking the first entry, or by matching the friendly name saved in the
 * "Default_Device" preferences, and every path goes through setRemoteService. That method stores
 * the renderer's AVTransport and RenderingControl services and the control point in static fields,
 * which the static play, pause, volume and seek helpers read, and transport-state changes flow
 * back through the static playerCtrlListener. Screen mirroring asks for MediaProjection
 * permission, then drives the MirClient service with START and STOP actions.
 */
package com.obbetia.skypai;

import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obbetia.btcontrol.BlueSrv;
import com.obbetia.dlnacontrol.DLNAService;
import com.obbetia.dlnacontrol.DeviceListAdapter;
import com.obbetia.dlnacontrol.IService;
import com.obbetia.dlnacontrol.MainService;
import com.obbetia.icast.mobile.R;
import com.obbetia.localmedia.LocalMedia;
import com.obbetia.screenrecoder.AlertWindow;
import com.obbetia.screenrecoder.CheckIpValid;
import com.obbetia.screenrecoder.MirClient;
import com.tianci.update.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.avtransport.callback.GetMediaInfo;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.teleal.cling.support.avtransport.lastchange.AVTransportVariable;
import org.teleal.cling.support.lastchange.LastChange;
import org.teleal.cling.support.model.MediaInfo;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.SetMute;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;

public class SkyPaiActivity extends ActivityGroup implements View.OnClickListener,
		UpdateManager.CheckUpdateListener {
	public static final String DEBUG_TAG = "SkyPaiActivity" ;
	
	// 抓屏权限请求码
	private static final int REQUEST_MEDIA_PROJECTION = 1 ;
	
	/**
	 * Shared playback flag: set true on PLAYING and false on PAUSED_PLAYBACK or STOPPED.
	 * TRANSITIONING and any other state leave it unchanged.
	 */
	public static boolean isPlaying = false;
	
	/**
	 * Single listener slot, so registering a new listener replaces the previous one. Every
	 * notifier checks it for null before calling it.
	 */
	static playerCtrlListener mPlayerCtrlListener = null;

	/**
	 * Receives "play", "pause" or "stop" with empty position and duration strings from the
	 * transport-state handlers. It receives "progress" with the renderer's relative time and track
	 * duration strings from getPositionInfo.
	 */
	public static interface playerCtrlListener {
		public void playerCtrlListener(String action, String position, String duration);
	}

	public static void registerplayerCtrlListener(playerCtrlListener l) {
		mPlayerCtrlListener = l;
	}
	
	private static ContentResolver mResolver ;
	/**
	 * Static so the static ToastHandler, which has no outer instance, can build toasts. It is
	 * assigned in onCreate, so it holds this activity.
	 */
	private static Context mContext;
	private BlueSrv mBsrv;

	// DLNA queue of devices
	ArrayList<RemoteDevice> mDevices;

	/**
	 * Static so the static getPositionInfo can read its visibility. Position polling is skipped
	 * while this device panel is showing.
	 */
	private static RelativeLayout devices_gv_layout;

	// 重新连接设备
	private static final int CONNECT_DEVICE_AGAIN = 1;
	// 提示重新连接
	private static Handler ToastHandler = new Handler() {
		// Receives CONNECT_DEVICE_AGAIN from the static setAVTransportURI, including from its
		// failure callback. The toast and the share_prompt update therefore run on this handler's
		// looper rather than on the UPnP callback thread. It relies on onCreate having set
		// mContext and share_prompt.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CONNECT_DEVICE_AGAIN:
				Log.i("LBJ", "connect device again");
				Toast.makeText(mContext, R.string.connect_device_again,
						Toast.LENGTH_SHORT).show();
				share_prompt.setText(R.string.connect_device_again);
				break;
			// Other message codes are ignored.
			default:

			}

		};

	};

	/**
	 * Null until setRemoteService picks a device whose description offers AVTransport, and cleared
	 * again in onDestroy. While it is null, play, pause, seek, stop and the position queries
	 * return silently. setAVTransportURI instead posts the reconnect prompt.
	 */
	public static RemoteService mAvTransportService = null;
	/**
	 * Set together with the AVTransport service. It is null when the chosen device has no
	 * RenderingControl service, in which case the guarded volume and mute helpers do nothing.
	 */
	public static RemoteService mRenderingControlService = null;
	/**
	 * Taken from MainService's UPnP service in setRemoteService. It is null if MainService was not
	 * connected at that moment.
	 */
	public static ControlPoint mControlPoint = null;
    
    public static AlertWindow alertWindow = null;
    
	public static interface OnPositionInfoUpdated {
		public void onCurrentPositionUpdate(String currentPosition, long mediaPos);

		public void onDurationUpdated(String duration);
	}

	private static OnPositionInfoUpdated mOnPositionInfoUpdated = null;

	// Service interface bound to MainService
	private static IService mIService = null;

	// Bound DLNA service
	public static DLNAService mService = null;

	/**
	 * Static so the static ToastHandler can write to it. It shows the selected device name, the
	 * searching text or the reconnect text.
	 */
	public static TextView share_prompt;

	private TextView devices_gv_prompt;
	private TextView home_tab_homepage;
	private TextView home_tab_about;
	private TextView home_tab_control;
	private TextView home_tab_local;
	private ImageView home_tab_devices;

	/**
	 * Four bottom tabs: a click on a layout switches the tab, and tabUiUpdate swaps each icon
	 * between its on and off drawable.
	 */
	private ImageView icon_1, icon_2, icon_3, icon_4;
	private LinearLayout icon_layout_1, icon_layout_2, icon_layout_3,
			icon_layout_4;

	/**
	 * Holds the decor view of the child activity for the current tab.
	 */
	private FrameLayout mBody;
	/**
	 * Tab 1 hosts GetSupportApp, tab 2 LocalMedia and tab 3 RemoteController. Tab 4 has no body
	 * and only toggles the sliding menu.
	 */
	private Intent mTabHomePageIntent;
	private Intent mTabLocalIntent;
	private Intent mTabRemoteIntent;
    
	private ListView mDeviceList;
	private DeviceListAdapter mAdapter;

	private ImageView mHeadSearch;
	private ImageView mHeadTipsNew;

	private ImageView mSlidingImageView;

	SlidingMenu mSlidingMenu;

	// TextView field on SideBar Menu
	private TextView mSlidingMenuTextVersion;
	private TextView mSlidingMenuTextAbout;
	/**
	 * Shown or hidden by CheckUpdateListener after an update check reports its result.
	 */
	private ImageView mSlidingTipsNew;

	/**
	 * First-run overlay. onCreate hides it once the "first" preference is false, and hideGuidePage
	 * writes that value.
	 */
	private ImageView guide_page;

	/**
	 * Registered in onCreate for "com.tv.screenmirror.BROADCAST" and unregistered in onDestroy.
	 */
	MsgReceiver mReceiver = new MsgReceiver();

	/**
	 * Reads the "Action" extra and ignores broadcasts that lack it. "STOP" tells the adapter
	 * through setMirStatus(true) that mirroring ended; "STARTED" is only logged.
	 */
	private class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("Action");
			if (msg == null) {
				return;
			}
			Log.d(DEBUG_TAG, msg);
			if (msg.equals("STOP")) {
				mAdapter.setMirStatus(true);
				Log.d(DEBUG_TAG, "--->MSG:STOP");
			} else if (msg.equals("STARTED")) {
				Log.d(DEBUG_TAG, "--->MSG:STARTED");
			}
		}

	}

	/**
	 * Codes for MessageHandler. The value 1 is shared with CONNECT_DEVICE_AGAIN, but that code
	 * goes to the separate ToastHandler, so the two never mix.
	 */
	private static final int NO_DEVICE_IN_SECONDS = 0x1;
	private static final int ADD_PRIMIRIP = 0x2;
	private static final int START_PRIMIR = 0x3;
	private static final int STOP_PRIMIR = 0x4;

	private RelativeLayout mBackGroundLayout = null;

	/**
	 * Created during construction on the main thread, so callbacks from CheckIpValid and the
	 * adapter switch post here instead of touching views directly. NO_DEVICE_IN_SECONDS is a
	 * 10-second timer: it is armed in onCreate and when the panel opens, and removed when a
	 * renderer is added. If it fires, the panel hides and the reconnect prompt appears.
	 */
	private Handler MessageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case NO_DEVICE_IN_SECONDS:
				Log.i("LBJ", "In 10s no device");
				share_prompt.setText(R.string.connect_device_again);
				devices_gv_layout.setVisibility(View.INVISIBLE);
				break;
			case ADD_PRIMIRIP:
				// The obj carries the device's friendly name, taken from report's name argument,
				// not its IP. The adapter then marks that device as supporting mirroring.
				if (msg.obj != null) {
					String name = (String) msg.obj;
					mAdapter.addSupportMir(name);
				}
				break;
			case START_PRIMIR:
				// The obj here is the target IP from the adapter's switch callback.
				if (msg.obj != null) {
					String ip = (String) msg.obj;
					Log.d(DEBUG_TAG, "ipaddr=" + ip);
					startScreenCapture(ip) ;
				}

				break;
			case STOP_PRIMIR:
				stopScreenCapture() ;
				break;
			}

		};

	};

	/**
	 * Must run after mCheckObj is created, which onCreate does just before calling it. report only
	 * posts ADD_PRIMIRIP, so the adapter is changed on the main thread whatever thread report runs
	 * on.
	 */
	private void setCheckPriCallback() {
		mCheckObj.setListener(new CheckIpValid.checkListener() {

			@Override
			public void report(String ip, String name) {
				Log.d(DEBUG_TAG, "Add PriDevice IP:" + ip);

				Message msg = new Message();
				msg.what = ADD_PRIMIRIP;
				msg.obj = name;
				MessageHandler.sendMessage(msg);
			}

		});
	}

	/**
	 * Needs mAdapter, so initListView calls it right after building the adapter. Switching a row
	 * on posts START_PRIMIR with that row's IP; switching it off posts STOP_PRIMIR.
	 */
	private void setSwitchCallback() {
		mAdapter.setListener(new DeviceListAdapter.switchListener() {
			@Override
			public void mirswitch(String ip, boolean ison) {
				if (ison) {
					Message msg = new Message();
					msg.what = START_PRIMIR;
					msg.obj = ip;
					Log.d(DEBUG_TAG, "ip:" + ip);
					MessageHandler.sendMessage(msg);
				} else {
					MessageHandler.sendEmptyMessage(STOP_PRIMIR);
				}
			}
		});
	}

	/**
	 * Bottom tab bar. It stays null until initListView runs, so deviceListHide and deviceListShow
	 * null-check it.
	 */
	private LinearLayout mMenuTables = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// App上下文
		mContext = this;
		
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sky_pai);

		// The scenario type pairs with the MobclickAgent.onResume and onPause calls in the
		// lifecycle methods below.
		MobclickAgent.setScenarioType(mContext,
				MobclickAgent.EScenarioType.E_UM_NORMAL);
		
		// 媒体资源对象
		mResolver = getContentResolver() ;

		mBackGroundLayout = (RelativeLayout) findViewById(R.id.main_background);

		guide_page = (ImageView) findViewById(R.id.guide_page);
		// "first" defaults to true, so a fresh install shows the guide page until hideGuidePage
		// stores false.
		SharedPreferences sharedPreferences = getSharedPreferences("icast",
				Context.MODE_WORLD_READABLE);
		boolean flag = sharedPreferences.getBoolean("first", true);
		if (!flag) {
			guide_page.setVisibility(View.GONE);
		}

		share_prompt = (TextView) findViewById(R.id.share_prompt);
		devices_gv_prompt = (TextView) findViewById(R.id.devices_gv_prompt);
		home_tab_homepage = (TextView) findViewById(R.id.home_tab_homepage);
		home_tab_about = (TextView) findViewById(R.id.home_tab_about);
		home_tab_control = (TextView) findViewById(R.id.home_tab_control);
		home_tab_local = (TextView) findViewById(R.id.home_tab_local);

		icon_1 = (ImageView) findViewById(R.id.icon_1);
		icon_2 = (ImageView) findViewById(R.id.icon_2);
		icon_3 = (ImageView) findViewById(R.id.icon_3);
		icon_4 = (ImageView) findViewById(R.id.icon_4);
		icon_layout_1 = (LinearLayout) findViewById(R.id.icon_layout_1);
		icon_layout_2 = (LinearLayout) findViewById(R.id.icon_layout_2);
		icon_layout_3 = (LinearLayout) findViewById(R.id.icon_layout_3);
		icon_layout_4 = (LinearLayout) findViewById(R.id.icon_layout_4);
		icon_layout_1.setOnClickListener(this);
		icon_layout_2.setOnClickListener(this);
		icon_layout_3.setOnClickListener(this);
		icon_layout_4.setOnClickListener(this);

		// devices list icon
		home_tab_devices = (ImageView) findViewById(R.id.home_tab_device_list);
		home_tab_devices.setOnClickListener(this);
		// Sliding menu button
		mSlidingImageView = (ImageView) findViewById(R.id.head_slidememu);
		mSlidingImageView.setOnClickListener(this);

		devices_gv_layout = (RelativeLayout) findViewById(R.id.devices_gv_layout);
		mBody = (FrameLayout) findViewById(R.id.tab_body);
		mTabLocalIntent = new Intent(this, LocalMedia.class);
		mTabRemoteIntent = new Intent(this, RemoteController.class);
		mTabHomePageIntent = new Intent(this, GetSupportApp.class);

		// 启动DLNA服务
		bindDlnaService();
		
		// MediaProjection exists only from API 21. On older systems the manager stays null and
		// startScreenCapture does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		}

		// Both branches end with exactly one NO_DEVICE_IN_SECONDS pending 10,000 ms from now. Any
		// earlier one is removed first, so the timer restarts rather than firing twice.
		if (MessageHandler.hasMessages(NO_DEVICE_IN_SECONDS)) {
			MessageHandler.removeMessages(NO_DEVICE_IN_SECONDS);
			MessageHandler.sendEmptyMessageDelayed(NO_DEVICE_IN_SECONDS, 10000);
		} else {
			MessageHandler.sendEmptyMessageDelayed(NO_DEVICE_IN_SECONDS, 10000);
		}

		// currentId starts at 0, so this first setBody always loads tab 1.
		setBody(R.id.icon_layout_1, mTabHomePageIntent);
		tabUiUpdate(R.id.icon_layout_1);

		initSlidingMenu();

		// bindDlnaService ran earlier, but onServiceConnected is delivered on the main thread
		// after onCreate returns. By the time getDLNADeviceList reaches setRemoteService and
		// checkSupportScreen, this object and its callback already exist.
		mCheckObj = new CheckIpValid();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tv.screenmirror.BROADCAST");
		registerReceiver(mReceiver, filter);
		setCheckPriCallback();
	}
    
	/**
	 * Builds the left menu at 9/20 of the screen width. The version and about items in it are
	 * looked up only after setMenu has inflated the menu layout into the window. It also starts an
	 * update check whose result arrives in CheckUpdateListener.
	 */
	private void initSlidingMenu() {
		// RetrieveCurrentDeviceDisplayMetrics
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screen_width = metric.widthPixels;

		// Example: a 1080 px wide screen gives 1080 * 9 / 20 = 486 px for the menu.
		int sliding_width = screen_width * 9 / 20;

		// Side Bar Menu init
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);

		// 滑动触摸模式
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 滑动栏宽度
		mSlidingMenu.setBehindWidth(sliding_width);
		// 设置淡入淡出
		mSlidingMenu.setFadeDegree(0.8f);

		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		mSlidingMenu.setMenu(R.layout.slindingmenu);

		mSlidingMenuTextAbout = (TextView) findViewById(R.id.TextView_about);
		mSlidingMenuTextAbout.setOnClickListener(this);
		mSlidingMenuTextVersion = (TextView) findViewById(R.id.TextView_version);
		mSlidingMenuTextVersion.setOnClickListener(this);

		mSlidingTipsNew = (ImageView) findViewById(R.id.sliding_tips_new);
		UpdateManager.registerCheckUpdateListener(this);

		// Looks up the same TextView_about view again; the listener it sets is the same one set
		// above.
		mAbout = (TextView) findViewById(R.id.TextView_about);
		mAbout.setOnClickListener(this);
		// Update Application
		UpdateManager manager = new UpdateManager(mContext);
		manager.checkUpdate();
	}

	private TextView mAbout;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_slidememu:
			mSlidingMenu.toggle();
			break;
		// Opening or closing the panel hides the guide page for good. Closing goes through
		// deviceListHide. Opening arms the no-device timer only if none is pending, starts a new
		// search and shows the panel.
		case R.id.home_tab_device_list:
			hideGuidePage();
			if (devices_gv_layout.getVisibility() == View.VISIBLE) {
				deviceListHide();
			} else {
				share_prompt.setText(R.string.device_searching);

				if (!MessageHandler.hasMessages(NO_DEVICE_IN_SECONDS)) {
					MessageHandler
							.sendEmptyMessageDelayed(NO_DEVICE_IN_SECONDS, 10000);
				}

				refreshDLNADeviceList();
				deviceListShow();
			}
			break;
		case R.id.icon_layout_1:
			setBody(v.getId(), mTabHomePageIntent);
			tabUiUpdate(R.id.icon_layout_1);
			break;
		case R.id.icon_layout_2:
			setBody(v.getId(), mTabLocalIntent);
			tabUiUpdate(R.id.icon_layout_2);
			break;
		case R.id.icon_layout_3:
			setBody(v.getId(), mTabRemoteIntent);
			tabUiUpdate(R.id.icon_layout_3);
			break;
		// Tab 4 only highlights itself and toggles the menu; the previous child activity stays in
		// mBody.
		case R.id.icon_layout_4:
			tabUiUpdate(R.id.icon_layout_4);
			mSlidingMenu.toggle();
			break;
		case R.id.TextView_about:
			startActivity(new Intent(SkyPaiActivity.this, AboutActivity.class));
			break;
		// A manual check; its result comes back through CheckUpdateListener like the startup
		// check.
		case R.id.TextView_version:
			UpdateManager manager = new UpdateManager(mContext);
			manager.checkUpdate();
			break;
		}
	}

	/**
	 * True only when the Wi-Fi network reports connected. deviceListShow uses it to choose between
	 * the searching prompt and the Wi-Fi prompt.
	 */
	private boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	/**
	 * Persists "first" as false so onCreate hides the guide on later launches. commit writes it
	 * synchronously.
	 */
	private void hideGuidePage() {
		guide_page.setVisibility(View.GONE);
		SharedPreferences sharedPreferences = getSharedPreferences("icast",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("first", false);
		editor.commit();
	}

	/**
	 * Every tab switch first closes the device panel, which also empties the adapter. It then
	 * resets all four tabs to off and highlights only the one matching id; an unknown id leaves
	 * all four off.
	 */
	private void tabUiUpdate(int id) {
		deviceListHide();
		home_tab_about.setTextColor(getResources().getColor(
				R.color.tab_textcolor));
		home_tab_local.setTextColor(getResources().getColor(
				R.color.tab_textcolor));
		home_tab_control.setTextColor(getResources().getColor(
				R.color.tab_textcolor));
		home_tab_homepage.setTextColor(getResources().getColor(
				R.color.tab_textcolor));

		icon_1.setImageResource(R.drawable.icon_1_off);
		icon_2.setImageResource(R.drawable.icon_2_off);
		icon_3.setImageResource(R.drawable.icon_3_off);
		icon_4.setImageResource(R.drawable.icon_4_off);

		switch (id) {
		case R.id.icon_layout_1:
			icon_1.setImageResource(R.drawable.icon_1_on);
			home_tab_homepage.setTextColor(getResources().getColor(
					R.color.title_blue));
			break;
		case R.id.icon_layout_2:
			icon_2.setImageResource(R.drawable.icon_2_on);
			home_tab_local.setTextColor(getResources().getColor(
					R.color.title_blue));
			break;
		case R.id.icon_layout_3:
			icon_3.setImageResource(R.drawable.icon_3_on);
			home_tab_control.setTextColor(getResources().getColor(
					R.color.title_blue));
			break;
		case R.id.icon_layout_4:
			icon_4.setImageResource(R.drawable.icon_4_on);
			home_tab_about.setTextColor(getResources().getColor(
					R.color.title_blue));
			break;
		}
	}

	/**
	 * Null until DLNAService binds, and null again after it disconnects.
	 */
	public static DLNAService getDlnaService() {
		return mService;
	}

	/**
	 * View id of the tab whose child activity is in mBody; 0 before the first setBody.
	 */
	private int currentId;

	/**
	 * On return to this screen, re-syncs the list selection with MainService's selected device. If
	 * still nothing is selected, it picks entry 0 and pushes that choice to the service.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);

		if (mAdapter != null && mAdapter.getCount() > 0) {
			if (mIService != null) {

				setSelectDeviceByMainService(mIService.getSelectedDevice());
			}
			if (mAdapter.getSelectItem() == -1) {
				setRemoteService(0, true);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	/**
	 * Asks the renderer for its volume; the received value is only logged.
	 */
	public void getVolume() {
		Log.v("SkyPaiActivity", "getVolume");
		if (mRenderingControlService != null) {
			GetVolume getVolume = new GetVolume(mRenderingControlService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "getVolume failure");
				}

				@Override
				public void received(ActionInvocation actionInvocation,
						final int volume) {
					Log.i("SkyPaiActivity", "getVolume received" + ", "
							+ "currentVolume" + ": " + volume);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}

			};
			mControlPoint.execute(getVolume);
		}
	}

	/**
	 * Tapping the current tab does nothing, so its child activity is not restarted. The tab's view
	 * id is the LocalActivityManager key, so each tab keeps one child activity and only its decor
	 * view is swapped into mBody.
	 */
	private void setBody(int id, Intent intent) {
		if (id != currentId) {
			mBody.setVisibility(View.VISIBLE);
			mBody.removeAllViews();
			mBody.addView(getLocalActivityManager().startActivity(
					String.valueOf(id), intent).getDecorView());
			this.currentId = id;
		}
	}

	/**
	 * Runs once MainService connects, called from getDLNADeviceList. It builds the adapter from
	 * the renderer list the service already knows and wires row taps and mirroring switches. It
	 * then makes an initial device choice.
	 */
	private void initListView() {
        
		mDeviceList = (ListView) findViewById(R.id.devices_lv);
		mDeviceList.setBackgroundColor(Color.WHITE);

		mMenuTables = (LinearLayout) findViewById(R.id.home_tabs);
		// This hides the panel and shows the tab bar now that mMenuTables is set. mAdapter is
		// still null here, so nothing is cleared.
		deviceListHide();

		// Initialise with a custom adapter
		Log.i("SkyPaiActivity", "mDeviceList  :  " + mDeviceList);
		mAdapter = new DeviceListAdapter(this);
		mAdapter.addAll(mDevices);

		mDeviceList.setAdapter(mAdapter);

		setSwitchCallback();
		mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(DEBUG_TAG, "position:" + position);

				// Tapping the row that is already selected does nothing. Otherwise the new device
				// is bound through setRemoteService, any running mirroring is stopped, and its
				// friendly name is saved under "name" in "Default_Device" for automatic selection
				// when it is discovered again.
				if (mAdapter.getData() != null) {

					if (position == mAdapter.getSelectItem()) {
						return;
					}

					// adjust AVTransportService by the selected device
					mAdapter.setSelectItem(position);
					setRemoteService(position, true);

					// Cancel screen cap
					stopScreenCapture();

					// local Store the default device
					SharedPreferences defaultDevice_SP = getSharedPreferences(
							"Default_Device", SkyPaiActivity.MODE_PRIVATE);
					SharedPreferences.Editor editor = defaultDevice_SP.edit();
					editor.putString(
							"name",
							mAdapter.getDataByPosition(position).getDevice()
									.getDetails().getFriendlyName());
					editor.commit();
				}
			}
		});

		// Prefers MainService's current choice, which is applied without pushing it back. If there
		// is still no transport service or no selection, entry 0 is selected and pushed to the
		// service.
		if (mAdapter.getCount() > 0) {
			if (mIService != null) {

				setSelectDeviceByMainService(mIService.getSelectedDevice());
			}
			if (mAvTransportService == null
					|| mAdapter.getSelectItem() == -1) {
				setRemoteService(0, true);
			}
		}
	}
    
	private void startBt() {
	}
    
	private MediaProjectionManager mMediaProjectionManager ;
	/**
	 * Set by startScreenCapture before the permission dialog opens and read when the result
	 * arrives in onActivityResult.
	 */
	public String mServerIp = "" ;

	/**
	 * Handles the screen-capture permission result. On denial it shows a toast and starts nothing.
	 * On grant it keeps the projection in the static field and starts MirClient with action
	 * "START" and the saved IP as "serverip".
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        if (requestCode == REQUEST_MEDIA_PROJECTION) {  
            if (resultCode != RESULT_OK) { 
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();  
                return;  
            }  
            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);  
            Intent intent = new Intent(SkyPaiActivity.this,
                    MirClient.class);
            intent.setAction("START");
            intent.putExtra("serverip", mServerIp) ;
            startService(intent);  
        }  
    }  

	/**
	 * Holds the projection granted in onActivityResult.
	 */
	public static MediaProjection mMediaProjection ;

	/**
	 * 停止抓屏服务
	 */
	private void stopScreenCapture() {
		// Sent as a service start with action "STOP". onItemClick also calls it, so switching
		// devices ends mirroring to the old one.
		Intent intent = new Intent(SkyPaiActivity.this,
				MirClient.class);
		intent.setAction("STOP");
		startService(intent);
	}
	
	/**
	 * 开始抓屏服务
	 * @param remoteip
	 */
	private void startScreenCapture(String remoteip) {
		// Saved first because the permission result, and with it the MirClient start, arrives
		// later in onActivityResult.
		this.mServerIp = remoteip ;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
			startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
		} 
	}
	
    /**
     * 设置播放器远程控制
     * @param position
     * @param setToService
     */
	private void setRemoteService(int position, boolean setToService) {
		// position must be a valid adapter index. setToService true pushes the choice to
		// MainService and shows the name in share_prompt. Callers that received the choice from
		// MainService pass false so it is not sent back. The method then probes mirroring support,
		// rebinds the static services and control point, reads the current transport state and
		// subscribes to its changes.
		mAdapter.setSelectItem(position);
		DeviceListAdapter.DeviceInfo devinfo = mAdapter
				.getDataByPosition(position);
		Log.i("SkyPaiActivity", "setRemoteService >>> start DLNA= " + position);
		RemoteDevice dev = devinfo.getDevice();
		if (mIService != null && setToService) {
			mIService.setSelectedDevice(dev.getDetails().getFriendlyName());
			share_prompt.setText("设备：" + dev.getDetails().getFriendlyName());
			devices_gv_prompt.setText("");
		}

		checkSupportScreen(dev);

		// findService returns null when the device lacks the service, which turns the
		// transport-dependent helpers into no-ops.
		mAvTransportService = dev.findService(new UDAServiceType("AVTransport"));
		mRenderingControlService = dev.findService(new UDAServiceType(
				"RenderingControl"));
		mControlPoint = getControlPoint();
		// The one-off query gives the state right away; the event subscription below reports later
		// changes.
		getTransportInfo();
		subscribeAvTransportEvent();
	}

	/**
	 * Queries position only when a transport service is selected; getPositionInfo also skips while
	 * the device panel is visible.
	 */
	public static void updateProgress() {
		if (mAvTransportService != null) {
			getPositionInfo();
		}
	}

	private void subscribeAvTransportEvent() {
		if (mAvTransportService != null) {
			SubscriptionCallback avTransportSubscriptionCallback = new SubscriptionCallback(
					mAvTransportService, Integer.MAX_VALUE) {
				// Each retry builds a new callback object, so its flag starts false again.
				private boolean stop = false;

				@Override
				protected void failed(GENASubscription subscription,
						UpnpResponse responseStatus, Exception exception,
						String defaultMsg) {
					// Retries the subscription 5 seconds after a failure unless one has already been
					// established or received an event. Once ended() resets the flag, a later
					// failure subscribes again.
					if (!stop)
						MessageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								subscribeAvTransportEvent();
							}
						}, 5000);
				}

				@Override
				protected void eventsMissed(GENASubscription subscription,
						int numberOfMissedEvents) {
				}

				@Override
				protected void eventReceived(GENASubscription subscription) {
					// Only the LastChange variable is used. If it is absent or empty the event is
					// ignored, and a parse error is printed and dropped. Only instance 0's
					// TransportState is forwarded to onTransportStateChanged.
					stop = true;
					String lastChangeXml;
					if (subscription.getCurrentValues().get("LastChange") == null) {
						lastChangeXml = "";
					} else {
						lastChangeXml = subscription.getCurrentValues()
								.get("LastChange").toString();
					}

					if (!TextUtils.isEmpty(lastChangeXml)) {
						LastChange lastChange;
						try {
							lastChange = new LastChange(
									new AVTransportLastChangeParser(),
									lastChangeXml);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}

						AVTransportVariable.TransportState transportState = lastChange
								.getEventedValue(0,
										AVTransportVariable.TransportState.class);
						if (transportState != null) {
							onTransportStateChanged(0,
									transportState.getValue());
						}
					}
				}

				@Override
				protected void established(GENASubscription subscription) {
					Log.e("event", "avTransportSubscritionCallback established");
					stop = true;
				}

				@Override
				protected void ended(GENASubscription subscription,
						CancelReason reason, UpnpResponse responseStatus) {
					Log.e("event", "avTransportSubscritionCallback ended");
					stop = false;
				}

			};
			mControlPoint.execute(avTransportSubscriptionCallback);
		}
	}

	/**
	 * The target is a relative time string such as "00:01:30"; the outcome is only logged.
	 */
	public void seek(String relativeTimeTarget) {
		Log.v("SkyPaiActivity", "seek");
		if (mAvTransportService != null) {
			Seek callback = new Seek(mAvTransportService, relativeTimeTarget) {
				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
					Log.i("SkyPaiActivity", "seek success");
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "seek failure");
				}
			};
			mControlPoint.execute(callback);
		}

	}

	/**
	 * Returns null when MainService is not bound or has no UPnP service yet.
	 */
	public ControlPoint getControlPoint() {
		if (mIService == null || mIService.getUpnpService() == null) {
			return null;
		}
		return mIService.getUpnpService().getControlPoint();
	}

	/**
	 * Also empties the adapter, so the list refills only from renderers reported after the next
	 * search.
	 */
	private void deviceListHide() {

		devices_gv_layout.setVisibility(View.INVISIBLE);

		if (mAdapter != null) {
			mAdapter.removeAllDevice();
		}

		if (mMenuTables != null) {
			mMenuTables.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the tab bar while the panel is shown. An alpha of 200 out of 255 leaves the panel
	 * background about 78% opaque.
	 */
	private void deviceListShow() {
		if (mMenuTables != null) {
			mMenuTables.setVisibility(View.INVISIBLE);
		}

		devices_gv_layout.setVisibility(View.VISIBLE);
		devices_gv_layout.getBackground().setAlpha(200);
		if (isWifiConnected()) {
			devices_gv_prompt.setText(R.string.device_searching);
		} else {
			devices_gv_prompt.setText(R.string.wifi_connect_prompt);
		}

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Sends Play to the selected renderer; success and failure are only logged. pause below works
	 * the same way with Pause.
	 */
	public static void play() {
		if (mAvTransportService != null) {
			Play playCallback = new Play(mAvTransportService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.i("SkyPaiActivity",
							"------------------play---failure----");

				}

				@Override
				public void success(ActionInvocation invocation) {
					Log.i("SkyPaiActivity",
							"----------------play-----success----");

				}
			};

			mControlPoint.execute(playCallback);
		}
	}

	public static void pause() {
		if (mAvTransportService != null) {
			Pause pauseCallback = new Pause(mAvTransportService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.i("SkyPaiActivity",
							"------------------pause---failure----");

				}

				@Override
				public void success(ActionInvocation invocation) {
					Log.i("SkyPaiActivity",
							"----------------pause-----success----");

				}
			};

			mControlPoint.execute(pauseCallback);
		}
	}

	/**
	 * Repeats the selection rules of onRemoteRendererAdded: pick entry 0 when nothing is bound,
	 * then switch to the saved default device if this renderer carries its name.
	 */
	private void updateAdapterList(RemoteDevice renderer) {

		if (mAdapter != null && mAdapter.getCount() > 0) {
			if (mAvTransportService == null
					|| mAdapter.getSelectItem() == -1) {
				setRemoteService(0, true);

			}
		}

        SharedPreferences defaultDevice_SP = getSharedPreferences("Default_Device", SkyPaiActivity.MODE_PRIVATE);
        String name = defaultDevice_SP.getString("name", null);
		
		if (name != null
				&& name.equals(renderer.getDetails().getFriendlyName())) {
			List<DeviceListAdapter.DeviceInfo> devices = mAdapter.getData();
			for (int i = 0; i < devices.size(); i++) {
				if (name.equals(devices.get(i).getDevice().getDetails()
						.getFriendlyName())) {
					setRemoteService(i, true);
					break;
				}
			}
		}

	}
    
	private CheckIpValid mCheckObj = null;

	/**
	 * Probes mirroring only on API 21 and later, and only for friendly names ending in "-DLNA".
	 * For example, "Room-DLNA" is checked at the IP the adapter holds for it, while "Room" is
	 * skipped.
	 */
	public void checkSupportScreen(RemoteDevice device) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d(DEBUG_TAG, "Check Devices");
			if (device != null
					&& device.getDetails().getFriendlyName().endsWith("-DLNA")) {
				mCheckObj.checkIp(mAdapter.getDevIp(device), device.getDetails()
						.getFriendlyName());
			}
		} else {
			Log.d(DEBUG_TAG, "not support below lollipop");
		}
	}

	/**
	 * Needs mIService, so it is called only from onServiceConnected. It snapshots the renderers
	 * already found, registers a callback whose handlers all hop to the UI thread before touching
	 * the adapter, and then builds the list.
	 */
	private void getDLNADeviceList() {
		mDevices = mIService.getRemoteRenderers();
		IService.ICallback mIServiceCallback = new IService.ICallback() {
			@Override
			public void onUpnpServiceConnected(IService sender) {

			}

			@Override
			public void onRemoteRendererRemoved(final RemoteDevice renderer) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("SkyPaiActivity",
								"-----SkypaiActivity----onRemoteRendererRemoved");
						mAdapter.removeDevice(renderer);
					}
				});
			}

			@Override
			public void onRemoteRendererAdded(final RemoteDevice renderer) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("SkyPaiActivity",
								"----------SkypaiActivity----onRemoteRendererAdded");

						// A renderer showed up, so the pending no-device timeout is cancelled.
						if(MessageHandler.hasMessages(NO_DEVICE_IN_SECONDS)) {
							MessageHandler.removeMessages(NO_DEVICE_IN_SECONDS);
						}
						mAdapter.addDevice(renderer, false);
						// The first renderer to arrive becomes the selection if nothing is bound
						// yet.
						if (mAdapter != null && mAdapter.getCount() > 0) {
							if ((mAvTransportService == null)
									|| mAdapter.getSelectItem() == -1) {
								setRemoteService(0, true);

							}
						}

						// The saved default overrides that pick when its renderer arrives. For
						// example, with "TV-A" saved and "TV-B" found first, TV-B is selected at
						// index 0; when TV-A arrives the loop finds its index and switches to it.
						SharedPreferences defaultDevice_SP = getSharedPreferences("Default_Device", SkyPaiActivity.MODE_PRIVATE);
						String name = defaultDevice_SP.getString("name", null);
						
						// Auto connect local store device
						if (name != null
								&& name.equals(renderer.getDetails()
										.getFriendlyName())) {
							List<DeviceListAdapter.DeviceInfo> devices = mAdapter
									.getData();
							for (int i = 0; i < devices.size(); i++) {
								if (name.equals(devices.get(i).getDevice()
										.getDetails().getFriendlyName())) {
									Log.d(DEBUG_TAG, "setRemoteService");
									setRemoteService(i, true);
									break;
								}
							}
						}
					}
				});

			}

			@Override
			public void onSelectedDeviceChanged(final String deviceTitle) {

				Log.i("SkyPaiActivity",
						"--------SkypaiActivity--onSelectedDeviceChanged");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAdapter != null && mAdapter.getCount() > 0) {
							setSelectDeviceByMainService(deviceTitle);
						}
					}
				});
			}
		};
		mIService.addCallback(mIServiceCallback);
		initListView();
	}

	/**
	 * Does nothing before MainService connects. Exceptions from the search are printed, not
	 * rethrown.
	 */
	public void refreshDLNADeviceList() {
		try {
			if (mIService != null) {
				mIService.searchDevices();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores a null or empty title, and returns early when the bounds-checked current selection
	 * already has that name. Otherwise the first entry with a matching friendly name wins, and it
	 * is applied with setToService false. If no entry matches, the selection is left unchanged.
	 */
	public void setSelectDeviceByMainService(String title) {
		if (title == null || "".equals(title)) {
			return;
		}

		int selected = mAdapter.getSelectItem();

		if (selected != -1 && mAdapter.getCount() > selected
				&& title.equals(mAdapter.getDataByPosition(selected).getDevice().getDetails().getFriendlyName())) {
			return;
		}

		List<DeviceListAdapter.DeviceInfo> devices = mAdapter.getData();

		for (int i = 0; i < devices.size(); i++) {
			if (title.equals(devices.get(i).getDevice().getDetails()
					.getFriendlyName())) {
				setRemoteService(i, false);
				break;
			}
		}
	}

	/**
	 * Sends SetMute with the current static services; success and failure are only acknowledged or
	 * logged.
	 */
	public void setMute(boolean desiredMute) {
		Log.v("SkyPaiActivity", "setMute");
		SetMute setMute = new SetMute(mRenderingControlService, desiredMute) {

			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {

				Log.i("SkyPaiActivity", "setMute failure");
			}
		};
		mControlPoint.execute(setMute);
	}

	/**
	 * Does nothing while MirClient reports that it is running. Otherwise the URI push goes through
	 * setAVTransportURI.
	 */
	public static void play(String uri, String metadata) {
		if(!MirClient.getRunstatus()) {
			setAVTransportURI(uri, metadata);			
		}
	}

	/**
	 * With no transport bound, the reconnect prompt is posted instead of sending anything.
	 * Otherwise SetAVTransportURI is sent and Play follows only after it succeeds, so the renderer
	 * never gets Play before it has the new URI. A failure posts the same reconnect prompt.
	 */
	public static void setAVTransportURI(String uri, String metadata) {
		Log.v("SkyPaiActivity", "setAVTransportURI");
		if (mAvTransportService == null) {
			Message message = new Message();
			message.what = CONNECT_DEVICE_AGAIN;
			ToastHandler.sendMessage(message);

		} else {
			SetAVTransportURI setAVTransportURI = new SetAVTransportURI(
					mAvTransportService, uri, metadata) {

				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
					Log.i("SkyPaiActivity", "setAVTransportURI success");
					if (mAvTransportService != null) {
						play();
					}
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "setAVTransportURI failure");

					Message message = new Message();
					message.what = CONNECT_DEVICE_AGAIN;
					ToastHandler.sendMessage(message);

				}
			};
			mControlPoint.execute(setAVTransportURI);
		}

	}

	/**
	 * Reads the renderer's current state once and routes it through onTransportStateChanged for
	 * instance 0.
	 */
	public void getTransportInfo() {
		Log.v("SkyPaiActivity", "getTransportInfo");
		if (mAvTransportService != null) {
			GetTransportInfo getTransportInfo = new GetTransportInfo(
					mAvTransportService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "getTransportInfo failure");

				}

				@Override
				public void received(ActionInvocation invocation,
						TransportInfo transportInfo) {
					Log.i("SkyPaiActivity", "getTransportInfo received");
					if (transportInfo != null) {
						TransportState transportState = transportInfo
								.getCurrentTransportState();
						onTransportStateChanged(0, transportState);
					}

				}

			};
			mControlPoint.execute(getTransportInfo);
		}
	}

	/**
	 * The media info received is only logged.
	 */
	public void getMediaInfo(boolean isSeek) {
		Log.v("SkyPaiActivity", "getMediaInfo");
		if (mAvTransportService != null) {
			GetMediaInfo getMediaInfo = new GetMediaInfo(mAvTransportService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "getMediaInfo failure");
				}

				@Override
				public void received(ActionInvocation invocation,
						MediaInfo mediaInfo) {
					Log.i("SkyPaiActivity", "getMediaInfo received");

				}

			};
			mControlPoint.execute(getMediaInfo);
		}
	}

	/**
	 * The mute state received is only logged.
	 */
	public void getMute() {
		Log.v("SkyPaiActivity", "getMute");

		if (mRenderingControlService != null) {
			GetMute getMute = new GetMute(mRenderingControlService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "getMute failure");
				}

				@Override
				public void received(ActionInvocation actionInvocation,
						final boolean currentMute) {
					Log.i("SkyPaiActivity",
							"getMute recevied" + ", " + "currentMute" + ": "
									+ currentMute);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}
			};
			mControlPoint.execute(getMute);
		}
	}

	/**
	 * Both the one-off query and the event subscription land here. The state is handled on the UI
	 * thread; only STOPPED, PLAYING, TRANSITIONING and PAUSED_PLAYBACK have handlers, and other
	 * states are ignored.
	 */
	protected void onTransportStateChanged(final int instanceID,
			final TransportState transportState) {
		Log.i("SkyPaiActivity", "DMRController onTransportStateChanged");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (transportState) {
				case STOPPED:
					onTransportStateStopped();
					break;
				case PLAYING:
					onTransportStatePlaying();
					break;
				case TRANSITIONING:
					onTransportStateTransitioning();
					break;
				case PAUSED_PLAYBACK:
					onTransportStatePaused();
					break;
				default:
					break;
				}
			}

		});
	}

	public void onTransportStatePlaying() {
		Log.i("SkyPaiActivity", "onTransportStatePlaying");

		isPlaying = true;
		if (mPlayerCtrlListener != null) {
			mPlayerCtrlListener.playerCtrlListener("play", "", "");
		}
	}

	/**
	 * Transitioning is only logged, so isPlaying keeps its previous value.
	 */
	public void onTransportStateTransitioning() {
		Log.i("SkyPaiActivity", "onTransportStateTransitioning");
	}

	public void onTransportStatePaused() {
		Log.i("SkyPaiActivity", "onTransportStatePaused");

		isPlaying = false;
		if (mPlayerCtrlListener != null) {
			mPlayerCtrlListener.playerCtrlListener("pause", "", "");
		}
	}

	public void onTransportStateStopped() {
		Log.i("SkyPaiActivity", "onTransportStateStopped");
		isPlaying = false;
		if (mPlayerCtrlListener != null) {
			mPlayerCtrlListener.playerCtrlListener("stop", "", "");
		}
	}

	/**
	 * Sends the value as given; the remote_set_Volume helpers clamp it to 0–100 first.
	 */
	public static void setVolume(long newVolume) {
		Log.v("SkyPaiActivity", "setVolume");

		if (mRenderingControlService != null) {
			SetVolume setVolume = new SetVolume(mRenderingControlService,
					newVolume) {

				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
					Log.i("SkyPaiActivity", "success");
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "setVolume failure");
				}
			};
			mControlPoint.execute(setVolume);
		}
	}
	

	/**
	 * On connect the binder is used as IService and the device list is built. On disconnect the
	 * reference is dropped, so the null-checked calls become no-ops.
	 */
	private ServiceConnection mMainServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("SkyPaiActivity", " ***mMainServiceConnection---onServiceDisconnected ");
			mIService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIService = (IService) service;
			Log.i("SkyPaiActivity", " ***mMainServiceConnection---onServiceConnected ");
			 getDLNADeviceList();
		}
	};

	/**
	 * Both bindings are independent; their connection callbacks may arrive in either order.
	 */
	private void bindDlnaService() {

		bindService(new Intent(this, MainService.class), mMainServiceConnection,
				Context.BIND_AUTO_CREATE);
		
		bindService(new Intent(this, DLNAService.class), mDlnaServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Exposes the DLNAService instance through the static getDlnaService.
	 */
	private ServiceConnection mDlnaServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("SkyPaiActivity", "---mDlnaServiceConnection....onServiceConnected.");
			mService = ((DLNAService.ServiceBinder) service).getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("SkyPaiActivity",
					"---mDlnaServiceConnection....onServiceDisconnected.");
			mService = null;
		}
	};

	/**
	 * Unbinds both services and unregisters the broadcast receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMainServiceConnection != null) {
			Log.i("SkyPaiActivity", "unbind dlna service");
			unbindService(mMainServiceConnection);
		}
		if (mDlnaServiceConnection != null) {
			unbindService(mDlnaServiceConnection);
		}
		// Only the AVTransport reference is cleared; the transport-dependent static helpers return
		// silently from then on.
		mAvTransportService = null;
		unregisterReceiver(mReceiver);
	}

	/**
	 * Reads the current volume and then sets a new one, so it costs two round trips. Steps are 5
	 * units per started 150 px of offset, and flag true expects an upward, negative offset.
	 * Example: from 40 with flag true and offset −320, add = 2 and the volume rises by 15 to 55.
	 * From 40 with flag false and offset 200, reduce = 1 and it falls by 10 to 30. The result is
	 * clamped to 0–100.
	 */
	public static void remote_set_Volume(final boolean flag, final float offset_Y) {
		if (mRenderingControlService != null) {
			GetVolume getVolume = new GetVolume(mRenderingControlService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "getVolume failure");
				}

				@Override
				public void received(ActionInvocation actionInvocation,
						final int volume) {
					Log.i("SkyPaiActivity", "getVolume received" + ", "
							+ "currentVolume" + ": " + volume);
					int currentVolume = volume;
					if (flag) {
						int add = (int) (offset_Y / -150.0f);
						currentVolume += (add + 1) * 5;
						if (currentVolume > 100) {
							currentVolume = 100;
						}
						setVolume(currentVolume);
					}
					else {
						int reduce = (int) (offset_Y / 150.0f);
						currentVolume -= (reduce + 1) * 5;
						if (currentVolume < 0) {
							currentVolume = 0;
						}
						setVolume(currentVolume);
					}
				}
			};
			mControlPoint.execute(getVolume);
		}
	}

	/**
	 * Fixed step: reads the volume, moves it 5 units up or down, clamps it to 0–100 and sets it.
	 * For example, 98 goes to 100 and 3 goes to 0.
	 */
	public static void remote_set_Volume(final boolean flag) {
		Log.v("SkyPaiActivity", "setVolume");
		if (mRenderingControlService != null) {
			GetVolume getVolume = new GetVolume(mRenderingControlService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "getVolume failure");
				}

				@Override
				public void received(ActionInvocation actionInvocation,
						final int volume) {
					Log.i("SkyPaiActivity", "getVolume received" + ", "
							+ "currentVolume" + ": " + volume);
					int currentVolume = volume;
					if (flag) {
						currentVolume += 5;
						if (currentVolume > 100) {
							currentVolume = 100;
						}
						setVolume(currentVolume);
					}
					else {
						currentVolume -= 5;
						if (currentVolume < 0) {
							currentVolume = 0;
						}
						setVolume(currentVolume);
					}
				}
			};
			mControlPoint.execute(getVolume);
		}
	}

	/**
	 * Sends Stop to the selected renderer; the outcome is only logged.
	 */
	public static void push_end() {
		if (mAvTransportService != null) {
			Stop stop = new Stop(mAvTransportService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.i("SkyPaiActivity", "------------------stop---failure----");

				}

				@Override
				public void success(ActionInvocation invocation) {
					Log.i("SkyPaiActivity", "------------------stop---success----");
				}
			};

			mControlPoint.execute(stop);
		}
	}

	public static void remote_setMute(boolean desiredMute) {
		Log.v("SkyPaiActivity", "remote_setMute");
		if (mRenderingControlService != null) {
			SetMute setMute = new SetMute(mRenderingControlService, desiredMute) {

				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.i("SkyPaiActivity", "remote_setMute failure");
				}
			};

			mControlPoint.execute(setMute);
		}
	}

	/**
	 * Skipped while the device panel is visible. The listener gets "progress" with the renderer's
	 * relative-time and duration strings, and any exception thrown while handling the reply is
	 * printed and dropped.
	 */
	public static void getPositionInfo() {
		Log.v("SkyPaiActivity", "getPositionInfo");
		if (devices_gv_layout.getVisibility() != View.VISIBLE) {
			if (mAvTransportService != null) {
				GetPositionInfo getPositionInfo = new GetPositionInfo(
						mAvTransportService) {

					@Override
					public void failure(ActionInvocation invocation,
							UpnpResponse operation, String defaultMsg) {
						Log.e("SkyPaiActivity", "getPositionInfo failure");
					}

					@Override
					public void received(ActionInvocation invocation,
							final PositionInfo positionInfo) {
						try {
							Log.i("SkyPaiActivity",
									"getPositionInfo received"
											+ ", "
											+ "positioninfo"
											+ ": "
											+ positionInfo.toString());

							if (mPlayerCtrlListener != null) {
								mPlayerCtrlListener.playerCtrlListener(
										"progress", positionInfo.getRelTime(),
										positionInfo.getTrackDuration());
							}

							positionInfo.getTrackElapsedSeconds();
							positionInfo.getRelCount();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				mControlPoint.execute(getPositionInfo);
			}
		}
	}

	/**
	 * Seeks on the static transport service; a failure is only logged.
	 */
	public static void remote_seek(String relativeTimeTarget) {
		if (mAvTransportService != null) {
			Seek callback = new Seek(mAvTransportService, relativeTimeTarget) {
				@Override
				public void success(ActionInvocation invocation) {
					super.success(invocation);
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("totem", "seek failure");
				}
			};
			mControlPoint.execute(callback);
		}
	}

	/**
	 * Expects three colon-separated integers. Example: "01:02:03" gives 3600 + 120 + 3 = 3723.
	 * Fewer fields throw an index exception and non-digits throw NumberFormatException;
	 * remote_getPositionInfo catches both.
	 */
	private static int time_to_second(String time) {
		return Integer.parseInt(time.split(":")[0]) * 3600
				+ Integer.parseInt(time.split(":")[1]) * 60
				+ Integer.parseInt(time.split(":")[2]);
	}

	/**
	 * Reverse of time_to_second. Example: 3723 gives 62 minutes, 1 hour and 3 seconds, and minutes
	 * then becomes 2, so the result is "01:02:03".
	 */
	private static String second_to_Time(int sec) {
		int minutes = sec / 60;
		int hours = minutes / 60;
		int seconds = sec % 60;
		minutes %= 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Example: with a 600 s track at "00:05:00", forward seeks to 300 + 30 = 330 s ("00:05:30")
	 * and back seeks to 270 s. The target is clamped to 0 and the duration. Because of integer
	 * division, tracks shorter than 20 s get a step of 0.
	 */
	public static void remote_getPositionInfo(final boolean flag) {
		Log.v("SkyPaiActivity", "remote_getPositionInfo");

		if (mAvTransportService != null) {
			GetPositionInfo getPositionInfo = new GetPositionInfo(
					mAvTransportService) {

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					Log.e("SkyPaiActivity", "getPositionInfo failure");
				}

				@Override
				public void received(ActionInvocation invocation,
						final PositionInfo positionInfo) {
					try {
						Log.i("SkyPaiActivity",
								"getPositionInfo received"
										+ ", "
										+ "positioninfo"
										+ ": "
										+ positionInfo.toString());
						int currentPosition = time_to_second(positionInfo
								.getRelTime());
						Long duration = positionInfo.getTrackDurationSeconds();
						Long loop_time = 0L;
						// step by a twentieth of the track duration
						if (flag) {
							loop_time = currentPosition + duration / 20;
							if (loop_time > duration) {
								loop_time = duration;
							}
						}
						else {
							loop_time = currentPosition - duration / 20;
							if (loop_time < 0) {
								loop_time = 0L;
							}
						}
						String seek_time = second_to_Time(loop_time.intValue());
						remote_seek(seek_time);

						positionInfo.getRelCount();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			mControlPoint.execute(getPositionInfo);

		}
	}

	/**
	 * Shows the new-version mark in the sliding menu when an update is available and hides it
	 * otherwise.
	 */
	@Override
	public void CheckUpdateListener(Boolean needUpdate) {
		if (needUpdate) {
			mSlidingTipsNew.setVisibility(View.VISIBLE);
		} else {
			mSlidingTipsNew.setVisibility(View.GONE);
		}
	}
}
