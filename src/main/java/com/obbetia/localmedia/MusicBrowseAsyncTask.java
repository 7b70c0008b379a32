/*
 * Loads the device's audio tracks from MediaStore on a background thread, lists them, and drives
 * playback on a remote renderer through static SkyPaiActivity calls. The track list, current
 * position, adapter, play order and auto flags are static, so the task instance, the static
 * Handler and the UPnP subscription callback all share them. A tap on a row's push area plays that
 * track and sets mAutoFlag. After that, each STOPPED transport event picks the next position by
 * `order` and posts message 2, which replays mPosition. playMusic needs mLocalAdapter, which
 * exists only after onPostExecute receives a non-empty list.
 */
package com.obbetia.localmedia;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetia.dlna.AudioData;
import com.obbetia.dlnacontrol.CommonUtil;
import com.obbetia.dlnacontrol.DLNAService;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.teleal.cling.support.avtransport.lastchange.AVTransportVariable;
import org.teleal.cling.support.lastchange.LastChange;
import org.teleal.cling.support.model.TransportState;

public class MusicBrowseAsyncTask extends AsyncTask<Void, Void, List<AudioData>>{
	private LinearLayout mView;
	private static Context mContext;
	private LinearLayout mLoading;
	private ProgressBar loadBar;
	private TextView loadText;
	private static LocalAdapter mLocalAdapter;
	/**
	 * -1 means no track has played yet, so "next" or the auto loop (mPosition + 1) starts at index
	 * 0.
	 */
	private static int mPosition = -1;
	private static List<AudioData> mList = new ArrayList<AudioData>();
	
	/**
	 * Play-order mode from 0 to 4, read when a STOPPED event arrives: 0 plays in order and wraps,
	 * 1 repeats the current track, 2 picks at random, 3 plays in order without wrapping. 4, the
	 * start value, does nothing on STOPPED.
	 */
	public static int order = 4;
	
	/**
	 * Gates all of onTransportStateChanged. A row's push sets it and the stop button clears it.
	 */
	public static boolean mAutoFlag = false ;
	
	private ImageView mPrevious;
	private ImageView mNext;
	private ImageView play_pause;
	private ImageView vol_down;
	private ImageView vol_up;
	private ImageView mute;
	private ImageView cycle;
	private ImageView stop;
	
	private TextView popuTextView;
	private PopupWindow popupWindow;
	private View layout;
	private DLNAService mService;
	private CheckBox mAutoCheckbox;
	/**
	 * Drives the 5-second loop run by handler message 1, separately from mAutoFlag and the STOPPED
	 * handling.
	 */
	private static boolean isAuto = false;
	
	/**
	 * Row whose play layout getView shows, unless isSame is true, which hides it on every row.
	 */
	private int index = -1;
	 
	private boolean isSame = false;
	/**
	 * Local play/pause state. Only the play/pause button, stop and a row's push change it, so it
	 * sets the icon shown and which call the next press makes.
	 */
	private boolean isPlay = false;
	private boolean mute_flag = false;
	private MediaPlayer mediaPlayer;
	
	private static final int IMAGE = 1;
	private static final int VIDEO = 2;
	private static final int AUDIO = 3;
	
	/**
	 * Looks up every control inside the given layout, so that layout must contain all these ids or
	 * the listener calls below fail on null.
	 */
	public MusicBrowseAsyncTask(Context context,LinearLayout view, DLNAService mService){
		mContext = context;
		mView = view;
		this.mService = mService;
		
		mLoading = (LinearLayout) mView.findViewById(R.id.hpme_progressContainer);
		loadBar  = (ProgressBar)mView.findViewById(R.id.loading_progress);
		loadText = (TextView)mView.findViewById(R.id.loading_text);
		
		mPrevious 	= (ImageView) mView.findViewById(R.id.btn_prev);
		mNext 		= (ImageView) mView.findViewById(R.id.btn_next);
		play_pause 	= (ImageView) mView.findViewById(R.id.play_pause);
		vol_down 	= (ImageView) mView.findViewById(R.id.vol_down);
		vol_up 		= (ImageView) mView.findViewById(R.id.vol_up);
		mute 		= (ImageView) mView.findViewById(R.id.mute);
		cycle		= (ImageView) mView.findViewById(R.id.cycle);
		stop		= (ImageView) mView.findViewById(R.id.stop);
		
		mAutoCheckbox = (CheckBox) mView.findViewById(R.id.check_auto_play);
		mAutoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isAuto = isChecked;
				// When auto play is toggled on the last track, the position is reset to -1 so the
				// 5-second loop (which plays mPosition + 1) starts again at the first track instead
				// of stopping at once.
				if(mPosition == mList.size() - 1){
					mPosition = -1;
				}
				// When on, this plays the next track at once and re-posts itself. When off, the
				// handler removes pending message 1, which ends the loop.
				mHandler.sendEmptyMessage(1);
			}
		});
		
		mPrevious.setOnClickListener(itemClick);
		mNext.setOnClickListener(itemClick);
		play_pause.setOnClickListener(itemClick);
		vol_down.setOnClickListener(itemClick);
		vol_up.setOnClickListener(itemClick);
		mute.setOnClickListener(itemClick);
		cycle.setOnClickListener(itemClick);
		stop.setOnClickListener(itemClick);
		
		mediaPlayer = new MediaPlayer();
	}
	
	/**
	 * Only sets the flag. It neither updates the checkbox nor posts message 1, so the loop starts
	 * only when a message 1 is next handled.
	 */
	public void setAuto(boolean auto) {
		isAuto = auto;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	};
	@Override
	protected List<AudioData> doInBackground(Void... params) {
		return searchAudio(mContext, null);
	}
	@Override
	protected void onPostExecute(List<AudioData> result) {
		// For a null or empty result the progress bar is hidden but the loading container stays,
		// now showing the no-music text.
		if (result != null && result.size()>0) {
			mLoading.setVisibility(View.GONE);
			
			ListView listView = (ListView) mView.findViewById(R.id.list);
			// The static adapter is what playMusic highlights, so tracks can be played only after
			// this assignment.
			mLocalAdapter = new LocalAdapter(mContext, result);
			listView.setAdapter(mLocalAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				}
			});
		} else {
			loadBar.setVisibility(View.GONE);
			loadText.setText("本地无音乐！");
		}
	}
	private View.OnClickListener itemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_prev:
				// The target is relative to mPosition, and playMusic ignores out-of-range values:
				// at -1, "prev" asks for -2 and does nothing, while "next" plays index 0.
				playMusic(mPosition-1);
				break;
			case R.id.btn_next:
				playMusic(mPosition+1);
				break;
			case R.id.play_pause:
				// Uses the local isPlay rather than the renderer's state, so pause or play is sent
				// by what this screen last did.
				if(isPlay){
					SkyPaiActivity.pause();
					play_pause.setImageResource(R.drawable.play_);
					isPlay = false;
				}else{
					SkyPaiActivity.play();
					play_pause.setImageResource(R.drawable.pause_);
					isPlay = true;
				}
				break;
			case R.id.stop:
				// Stopping clears mAutoFlag, so the STOPPED event that follows pushes no next track.
				mAutoFlag = false;
				SkyPaiActivity.push_end();
				play_pause.setImageResource(R.drawable.play_);
				isPlay = false;
				break;
			case R.id.vol_down:
				SkyPaiActivity.remote_set_Volume(false);
				break;
			case R.id.vol_up:
				SkyPaiActivity.remote_set_Volume(true);
				break;
			case R.id.mute:
				mute_flag = !mute_flag;
				if (mute_flag) {
					mute.setImageResource(R.drawable.mute_on__);
				} else {
					mute.setImageResource(R.drawable.mute_off__);
				}
				SkyPaiActivity.remote_setMute(mute_flag);
				break;
			case R.id.cycle:
				// Cycles through 0 to 4 and wraps, for example 4 becomes 5 and then 0. The icon
				// switch below mirrors the new value.
				order++;
				if(order > 4){
					order = 0;
				}
				switch (order) {
				case 0:
					cycle.setImageResource(R.drawable.order_0);
					break;
				case 1:
					cycle.setImageResource(R.drawable.order_1);
					break;
				case 2:
					cycle.setImageResource(R.drawable.order_2);
					break;
				case 3:
					cycle.setImageResource(R.drawable.order_3);
					break;
				case 4:
					cycle.setImageResource(R.drawable.ic_launcher);
					break;
				default:
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * Returns an empty string when CommonUtil finds no local address. That string then goes into
	 * AudioData.getURI.
	 */
	public static String getAddr() {
		String addr = "";
		InetAddress ia = CommonUtil.getLocalAddress(mContext);
		if (ia != null) {
			addr = ia.getHostAddress();
		}
		return addr;
	}
	
	/**
	 * Queries external audio newest first (DATE_ADDED desc). The cursor indexes 0 to 5 follow the
	 * projection order, and MIME_TYPE at index 6 is not read. It replaces the static mList as a
	 * side effect and returns null when the resolver gives no cursor.
	 */
	public List<AudioData> searchAudio(Context ctx, String dignature) {
		Cursor cursor = ctx.getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media._ID,
								MediaStore.Audio.Media.DATA,
								MediaStore.Audio.Media.TITLE,
								MediaStore.Audio.Media.DURATION,
								MediaStore.Audio.Media.SIZE,
								MediaStore.Audio.Media.ARTIST,
								MediaStore.Audio.Media.MIME_TYPE },
						null, null, MediaStore.Audio.Media.DATE_ADDED + " desc");
		if (cursor != null) {
			List<AudioData> list = new ArrayList<AudioData>();
			while (cursor.moveToNext()) {

				AudioData audio = new AudioData();
				audio.id = cursor.getLong(0);
				audio.url = cursor.getString(1);
				audio.title = cursor.getString(2);
				audio.duration = cursor.getLong(3);
				audio.size = cursor.getLong(4);
				audio.singer = cursor.getString(5);
				// position equals the track's index in the list, so playMusic can store it back
				// into mPosition and mList.get(mPosition) gets the same track.
				audio.position = list.size() ;
				list.add(audio);
			}
			
			if (cursor != null) {
				cursor.close();
			}
			mList = list;
			return list;
		}
		return null;
	}
	
	/**
	 * Message 1 is the auto-play loop. Message 2 replays mPosition after onTransportStateChanged
	 * has moved it, so that playback runs on this handler's looper thread, not the subscription
	 * callback's thread.
	 */
	static Handler mHandler =new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1://如果是自动游播放
				if(isAuto){
					playMusic(mPosition + 1);
					// Advances every 5 seconds whatever the track length. Past the last track
					// playMusic rejects the index but the loop keeps re-posting, as with 2 tracks
					// at position 1, where it asks for 2 each time, until isAuto turns false.
					mHandler.sendEmptyMessageDelayed(1, 5*1000);
				}else{
					mHandler.removeMessages(1);
				}
				break;
			case 2:
				playMusic(mPosition);
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	/**
	 * Out-of-range positions return before anything changes, leaving mPosition as it was.
	 * Otherwise it highlights the row, builds the URI and DIDL metadata from this device's
	 * address, and sends them to the renderer.
	 */
	private static void playMusic(int position){
		if(position >= mList.size() || position < 0)return;
		mLocalAdapter.setSelectedItem(position);
		AudioData audioData = mList.get(position);
		String CurrentURI = audioData.getURI(getAddr());
		Log.i("SkyPaiActivity", "CurrentURI = " + CurrentURI);
		String CurrentURIMetaData = audioData.getMediaData(CurrentURI);
		Log.i("SkyPaiActivity", "CurrentURIMetaData = " + CurrentURIMetaData);
		SkyPaiActivity.play(CurrentURI, CurrentURIMetaData);
		mPosition = audioData.position;
	}
	
	/**
	 * Inner, non-static class, because setIndex and the push handler write the outer index, isPlay
	 * and play_pause.
	 */
	private class LocalAdapter extends BaseAdapter {
		private Context mContext;
		private int mSelectedItem = -1;
		private List<AudioData> list;

		public LocalAdapter(Context context, List<AudioData> list) {
			this.mContext = context;
			this.list = list;
		}

		public void setIndex(int i) {
			index = i;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectedItem(int item) {
			this.mSelectedItem = item;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, which is why every branch below sets visibility, colour and icon
			// each time instead of relying on the inflated defaults.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_music_item, null);
			}

			final AudioData audio = list.get(position);

			TextView singer = (TextView) convertView.findViewById(R.id.singer);
			singer.setText(audio.singer);

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(audio.title);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			final ImageView pushImageView = (ImageView) convertView.findViewById(R.id.push_image);
			time.setText(UtilClass.millisTimeToDotFormat(audio.duration, false,
					false));
			
			final LinearLayout pLayout = (LinearLayout)convertView.findViewById(R.id.playLayout);
			TextView view  = (TextView)convertView.findViewById(R.id.playtime);
			
			if(isSame){
				pLayout.setVisibility(View.GONE);
			}else{
				if(index == position){
					pLayout.setVisibility(View.VISIBLE);
				}else{
					pLayout.setVisibility(View.GONE);
				}
			}
			// Highlights only the row last passed to setSelectedItem, which is the row playMusic
			// last played.
			if (mSelectedItem == position) {
				title.setTextColor(mContext.getResources().getColor(
						R.color.title_blue));
				pushImageView.setImageResource(R.drawable.pushed_icon);
			} else {
				title.setTextColor(mContext.getResources().getColor(R.color.color_H));
				pushImageView.setImageResource(R.drawable.push_button);
			}
			LinearLayout push = (LinearLayout) convertView
					.findViewById(R.id.push_media);
			push.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting mAutoFlag makes later STOPPED events keep playing by `order`. The
					// icon and isPlay are set without waiting for the renderer to report.
					playMusic(audio.position);
					mAutoFlag = true;
					play_pause.setImageResource(R.drawable.pause_);
					isPlay = true;
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("totem", audio.title);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Releases the MediaPlayer, which cannot be used after this, so call it once when the screen
	 * goes away.
	 */
	public void onDestroy(){
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		mediaPlayer.release();
	}
	
	
	/**
	 * Does nothing when no AVTransport service is known, and then schedules no retry. Each call
	 * builds a new callback with its own flag and asks for a subscription of Integer.MAX_VALUE
	 * seconds.
	 */
	public static void subscribeAvTransportEvent() {//订阅播放状态变化的函数
		Log.i("TOTEM", "-----subscribeAvTransportEvent---");
		if(SkyPaiActivity.mAvTransportService != null){
		SubscriptionCallback avTransportSubscriptionCallback = new SubscriptionCallback(SkyPaiActivity.mAvTransportService, Integer.MAX_VALUE) {
				
				// Set by established() and eventReceived() and cleared by ended(), which decides
				// whether failed() resubscribes.
				private boolean stop = false;
				@Override
				protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
					// The flag is false until established() or eventReceived() runs, so a failure
					// before that re-issues the whole subscription by calling this method again,
					// 5 seconds later; once established, failures no longer trigger a resubscribe
					// until ended() clears the flag.
					if(!stop){
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								subscribeAvTransportEvent();
							}
						}, 5*1000);
					}
				}

				@Override
				protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
					Log.e("TOTEM", "avTransportSubscritionCallback eventsMissed");
				}

				@Override
				protected void eventReceived(GENASubscription subscription) {
					Log.i("TOTEM", "avTransportSC eventReceived");
					stop = true;
					String lastChangeXml = "";
					// A missing LastChange is treated like an empty one, and is only logged.
					if(subscription.getCurrentValues().get("LastChange") == null){
						lastChangeXml = "";
					}else{
						lastChangeXml = subscription.getCurrentValues().get("LastChange").toString();
					}
					if (TextUtils.isEmpty(lastChangeXml)) {
						Log.e("LBJ", "avTransportSC lastChangeXml == null");
					} else {
						LastChange changes = null;
						try {
							// A parse failure drops only this event. The subscription stays and
							// later events are still handled.
							changes =  new LastChange(new AVTransportLastChangeParser(),lastChangeXml);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						// Reads only TransportState for instance 0. The result is null when this
						// event changed other variables, and then nothing happens.
						AVTransportVariable.TransportState currentValue = changes.getEventedValue(0, AVTransportVariable.TransportState.class);
						if(currentValue != null){
							TransportState transport = currentValue.getValue();
							onTransportStateChanged(0, transport);
						}
					}
				}

				@Override
				protected void established(GENASubscription subscription) {
					Log.e("event", "avTransportSubscritionCallback established");
					stop = true;
				}

				@Override
				protected void ended( GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
					Log.e("event", "avTransportSubscritionCallback ended");
					stop = false;
				}
			};
			SkyPaiActivity.mControlPoint.execute(avTransportSubscriptionCallback);
		}
		
	}
	
	/**
	 * instanceID is not read. Only STOPPED acts, and only while mAutoFlag is set. The other states
	 * are only logged.
	 */
	private static void onTransportStateChanged(int instanceID, TransportState newState){
		if(mAutoFlag) {
			Log.i("TOTEM", "DMRController onTransportStateChanged");
			switch (newState) {
			case STOPPED:	//结束，执行循环
				Log.i("TOTEM", "STOPPED");
				switch (order) {
				case 0:	//按顺序播放
					// For example, with 3 tracks at position 2 it becomes 3, which is at least 3,
					// so it wraps to 0 and the first track plays.
					mPosition ++;
					if(mPosition >= mList.size()){
						mPosition = 0;
					}
					mHandler.sendEmptyMessage(2);
					break;
				case 1:	//单曲循环
					mHandler.sendEmptyMessage(2);
					break;
				case 2:	//随机播放
					// Gives an index from 0 to size minus 1 and may repeat the same track. For
					// example, 5 tracks and a random 0.73 give 3.
					mPosition = (int)(Math.random()*mList.size());
					mHandler.sendEmptyMessage(2);
					break;
				case 3:
					mPosition ++;
					// At the last of 3 tracks mPosition becomes 3, which is not above 3, so
					// message 2 is sent but playMusic rejects 3. The next STOPPED raises it to 4
					// and breaks here.
					if(mPosition > mList.size()){
						break;
					}
					mHandler.sendEmptyMessage(2);
					break;
				default:
					break;
				}
				break;
			case PLAYING:
				Log.i("TOTEM", "PLAYING");
				break;
			case TRANSITIONING:
				Log.i("TOTEM", "TRANSITIONING");
				break;
			case PAUSED_PLAYBACK:
				Log.i("TOTEM", "PAUSED");
				break;
			default:
				break;
			}
		}
	}

}
