/*
 * Lists the device's local videos from the MediaStore and lets the user push one to a remote
 * player through the static controls on SkyPaiActivity. The constructor wires the playback buttons
 * in the given layout. The background step queries the video table and stores the rows in mList.
 * The post step then shows them in a ListView through LocalAdapter. Row thumbnails load lazily,
 * one small task per video id, into the shared soft-reference cache, and only while the list is
 * not scrolling. playMovie is the one path that sends a video, and it keeps mPosition, the
 * adapter's highlighted row and the prev/next buttons in step.
 */
package com.obbetia.localmedia;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

import com.obbetia.dlna.VideoData;
import com.obbetia.dlnacontrol.CommonUtil;
import com.obbetia.dlnacontrol.DLNAService;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiActivity;

import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MovieBrowseAsyncTask extends AsyncTask<Void, Void, List<VideoData>> {

	private Context mContext;
	private LinearLayout mView;
	private LinearLayout mLoading;
	private DLNAService mService;
	private ProgressBar loadBar;
	private TextView loadText;

	private static final int IMAGE = 1;
	private static final int VIDEO = 2;
	private static final int AUDIO = 3;

	private PopupWindow popupWindow;
	private TextView popuTextView;
	private HashMap<String, SoftReference<Bitmap>> mThumbnails;
	private final String idPrefix = "movie_";

	/**
	 * Ids with a thumbnail task in flight, so that repeated getView calls for the same row start
	 * at most one load. The list is synchronized because the tasks remove ids from a background
	 * thread.
	 */
	private List<Long> loadingItem = Collections.synchronizedList(new ArrayList<Long>());
	private Bitmap defaultBitmap = null;
	private LocalAdapter mLocalAdapter;
	private View layout;
	/**
	 * Index in mList of the video last pushed, or -1 before any push; prev and next step from it.
	 */
	private int mPosition = -1;
	private List<VideoData> mList = new ArrayList<VideoData>();
	private ImageView mPrevious, mNext, play_pause, vol_down, vol_up, stop, mute, cycle;
	private CheckBox mAutoCheckbox;
	/**
	 * Local record of whether the remote player was last told to play; it only picks the
	 * play_pause icon and is not read back from the remote side.
	 */
	private boolean isPlay = false;
	private boolean mute_flag = false;

	public MovieBrowseAsyncTask(Context context, LinearLayout view,
			DLNAService service, HashMap<String, SoftReference<Bitmap>> thumbnails) {

		mContext = context;
		mView = view;
		mService = service;
		mThumbnails = thumbnails;
		// Shown while a thumbnail is missing or loading, and cached for videos whose thumbnail
		// lookup returns null.
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.move_image);

		mPrevious = (ImageView) mView.findViewById(R.id.btn_prev);
		mNext = (ImageView) mView.findViewById(R.id.btn_next);

		play_pause = (ImageView) mView.findViewById(R.id.play_pause);
		vol_down = (ImageView) mView.findViewById(R.id.vol_down);
		vol_up = (ImageView) mView.findViewById(R.id.vol_up);
		mute = (ImageView) mView.findViewById(R.id.mute);

		cycle = (ImageView) mView.findViewById(R.id.cycle);
		// The cycle control is hidden and gets no click listener.
		cycle.setVisibility(View.GONE);

		stop = (ImageView) mView.findViewById(R.id.stop);

		mAutoCheckbox = (CheckBox) mView.findViewById(R.id.check_auto_play);

		mAutoCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});
		mPrevious.setOnClickListener(itemClick);
		mNext.setOnClickListener(itemClick);

		play_pause.setOnClickListener(itemClick);
		vol_down.setOnClickListener(itemClick);
		vol_up.setOnClickListener(itemClick);
		mute.setOnClickListener(itemClick);
		stop.setOnClickListener(itemClick);
	}

	private View.OnClickListener itemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_prev:
				// When mPosition is still -1 this asks for index -2, which playMovie rejects, so
				// prev does nothing before the first push.
				playMovie(mPosition - 1);
				break;

			case R.id.btn_next:
				playMovie(mPosition + 1);
				break;

			case R.id.vol_down:
				SkyPaiActivity.remote_set_Volume(false);
				break;

			case R.id.vol_up:
				SkyPaiActivity.remote_set_Volume(true);
				break;

			// Each press flips isPlay, so the icon shows the action the next press will take.
			case R.id.play_pause:
				if (isPlay) {
					SkyPaiActivity.pause();
					play_pause.setImageResource(R.drawable.play_);
					isPlay = false;
				} else {
					SkyPaiActivity.play();
					play_pause.setImageResource(R.drawable.pause_);
					isPlay = true;
				}
				break;

			case R.id.stop:
				SkyPaiActivity.push_end();
				play_pause.setImageResource(R.drawable.play_);
				isPlay = false;
				break;

			case R.id.mute:

				// The flag is toggled before the call so the icon and the remote mute state get
				// the same new value.
				mute_flag = !mute_flag;

				if (mute_flag) {
					mute.setImageResource(R.drawable.mute_on__);
				} else {
					mute.setImageResource(R.drawable.mute_off__);
				}
				SkyPaiActivity.remote_setMute(mute_flag);
				break;
			}
		}
	};

	private void playMovie(int position){	
		// Rejects steps past either end, and any call while mList is still empty before the query
		// finishes. With 5 videos and mPosition 4, next asks for 5 and returns here.
		if(position >= mList.size() || position < 0){
			return;
		}
		updateButtonStatus(position);
		mLocalAdapter.setSelectedItem(position);
		VideoData videoData = mList.get(position);
		// The URI is built from the phone's own address, so the remote player can fetch the file
		// from this device; getAddr gives an empty string when no address is found.
		String CurrentURI = videoData.getURI(getAddr());
		Log.i("SkyPaiActivity", "CurrentURI = " + CurrentURI);

		String CurrentURIMetaData = videoData.getMediaData(CurrentURI);

		Log.i("SkyPaiActivity", "CurrentURIMetaData = " + CurrentURIMetaData);
		SkyPaiActivity.play(CurrentURI, CurrentURIMetaData);
		// position equals the list index, as searchVideo sets it, so this is the same as storing
		// the argument.
		mPosition = videoData.position;
	}

	/**
	 * At the last item next is disabled and auto play unchecked, and prev is enabled unless the
	 * list holds one item; at the first item prev is disabled and next enabled.
	 */
	private void updateButtonStatus(int position) {
		if(position == mList.size() -1){
			mAutoCheckbox.setChecked(false);
			mNext.setEnabled(false);
			mPrevious.setEnabled(position != 0);

		}else if(position ==0 || position == -1){
			mPrevious.setEnabled(false);	
			mNext.setEnabled(true);
		}else{			
			mNext.setEnabled(true);
			mPrevious.setEnabled(true);
		}
	}

	@Override
	protected void onPreExecute() {
		// The loading container and its parts are looked up here on the UI thread, before the
		// query runs, so onPostExecute can hide or update them.
		mLoading = (LinearLayout) mView.findViewById(R.id.hpme_progressContainer);
		loadBar = (ProgressBar) mView.findViewById(R.id.loading_progress);
		loadText = (TextView) mView.findViewById(R.id.loading_text);
		super.onPreExecute();
	}

	@Override
	protected List<VideoData> doInBackground(Void... params) {
		return searchVideo(mContext, null);
	}

	@Override
	protected void onPostExecute(List<VideoData> result) {
		// With no rows, only the spinner is hidden and the container stays visible to show the
		// text message.
		if(result == null || result.size() <= 0){
			loadBar.setVisibility(View.GONE);
			loadText.setText("本地无视频！");
		}else{
			mLoading.setVisibility(View.GONE);
			ListView listView = (ListView) mView.findViewById(R.id.list);
			mLocalAdapter = new LocalAdapter(mContext, result);
			listView.setAdapter(mLocalAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
				}
			});
			listView.setOnScrollListener(listScroll);

		}
	}

	/**
	 * Thumbnail loads are held back while the list moves. Returning to idle refreshes the adapter,
	 * so visible rows bind again and start loads for the ids they skipped.
	 */
	private AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				isScroll = false;
				mLocalAdapter.notifyDataSetChanged();
			} else {
				isScroll = true;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private boolean isScroll = false;

	class MediaHolder {
		public TextView mediaTitle;
		public TextView mediaSize;
		public TextView mediaDuration;
		public ImageView mediaThumb;
		public LinearLayout pushLayout;
		public ImageView pushImageView;
	}

	private class LocalAdapter extends BaseAdapter {
		private Context mContext;
		private List<VideoData> list;
		private int mSelectedItem = -1;

		public LocalAdapter(Context context, List<VideoData> list) {
			this.mContext = context;
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void setSelectedItem(int item){
			mSelectedItem = item;
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is filled only for a newly inflated row; for a recycled row it is
			// replaced by the one stored in the view's tag.
			MediaHolder holder = new MediaHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_setting_browse_item, null);
				holder.mediaTitle = (TextView) convertView.findViewById(R.id.filename);
				holder.mediaSize = (TextView) convertView.findViewById(R.id.size);
				holder.mediaDuration = (TextView) convertView.findViewById(R.id.time);
				holder.mediaThumb = (ImageView) convertView.findViewById(R.id.thumb);

				holder.pushLayout = (LinearLayout) convertView.findViewById(R.id.push_media);
				holder.pushImageView = (ImageView) convertView.findViewById(R.id.push_image);
				convertView.setTag(holder);
			} else {
				holder = (MediaHolder) convertView.getTag();
			}

			final VideoData video = list.get(position);

			holder.mediaTitle.setText(video.title);
			holder.mediaSize.setText(UtilClass.computeLength(video.size));
			holder.mediaDuration.setText(UtilClass.millisTimeToDotFormat(video.duration,false,false));

			// The listener is set again on every bind, so a recycled row always pushes the video
			// it shows now.
			holder.pushLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					playMovie(video.position);

					// a manual push stops the music auto play
					MusicBrowseAsyncTask.mAutoFlag = false;

					play_pause.setImageResource(R.drawable.pause_);
					isPlay = true;
				}
			});

			// Both branches set the colour and icon, because recycled rows would otherwise keep
			// the highlight of the row they last showed.
			if(mSelectedItem == position){
				holder.mediaTitle.setTextColor(mContext.getResources().getColor(R.color.title_blue));
				ImageView imageView = (ImageView) holder.pushLayout.findViewById(R.id.push_image);
				imageView.setImageResource(R.drawable.pushed_icon);	
			}else{
				holder.mediaTitle.setTextColor(mContext.getResources().getColor(R.color.color_H));
				ImageView imageView = (ImageView) holder.pushLayout.findViewById(R.id.push_image);
				imageView.setImageResource(R.drawable.push_button);	
			}

			// Cache keys are idPrefix plus the MediaStore id, for example "movie_42". A soft
			// reference the collector has cleared returns null and falls through to a reload.
			SoftReference<Bitmap> softBm = mThumbnails.get(idPrefix + video.id);
			if (softBm != null) {
				Bitmap bm = softBm.get();
				if (bm != null) {
					holder.mediaThumb.setImageBitmap(bm);
					return convertView;
				}
			}
			holder.mediaThumb.setImageBitmap(defaultBitmap);
			// The load is skipped during scrolling or if one is already running for this id; the
			// idle-scroll refresh asks again later.
			if (!isScroll && !loadingItem.contains(video.id)) {
				loadingItem.add(video.id);			
				new getThumbnails().execute(video.id);			
			}
			return convertView;
		}
	}

	private class getThumbnails extends AsyncTask<Long, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Long... params) {
			boolean bmChanged = false;
			long id = params[0];
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// MICRO_KIND asks the MediaStore for its smallest thumbnail of the video with this id;
			// this blocking call is why it runs off the UI thread.
			Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(
					mContext.getContentResolver(), id,
					MediaStore.Video.Thumbnails.MICRO_KIND, options);
			if (bm != null) {
				mThumbnails.put(idPrefix + id, new SoftReference<Bitmap>(bm));
				bmChanged = true;
			} else {
				// Caching the default bitmap on failure means later binds find an entry and do not
				// retry this id.
				mThumbnails.put(idPrefix + id, new SoftReference<Bitmap>(
						defaultBitmap));
			}
			// id is a primitive long, so boxing selects remove(Object) and the id is removed by
			// value, not used as an index.
			loadingItem.remove(id);
			return bmChanged;
		}

		protected void onPostExecute(Boolean result) {
			// Only a real new thumbnail redraws the list, and not while scrolling; the idle-scroll
			// refresh covers that case.
			if (result.booleanValue() && !isScroll) {	
				if(mLocalAdapter !=null){
					mLocalAdapter.notifyDataSetChanged();
				}	
			}
		}
	}

	public List<VideoData> searchVideo(Context context,String filter) {
		List<VideoData> mResult = null;
		// Only the columns read below are fetched. Rows come sorted by date_added, newest first,
		// so index 0 is the most recently added video.
		String[] projection = new String[] { 
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DURATION, 
				MediaStore.Video.Media.SIZE, 
				MediaStore.Video.Media.MIME_TYPE,
				MediaStore.Video.Media.RESOLUTION };
		
		// A null cursor leaves mResult null, which onPostExecute treats like an empty list.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, "date_added desc");

		if (cursor != null) {
			List<VideoData> result = new ArrayList<VideoData>();
			while (cursor.moveToNext()) {
				VideoData video = new VideoData(true);
				video.id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Video.Media._ID));
				video.url = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.DATA));
				video.title = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.TITLE));
				video.duration = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Video.Media.DURATION));
				video.size = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Video.Media.SIZE));
				video.resolution = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
				// Gives each video its index in the list, which playMovie and the row push
				// listener use to pick the item.
				video.position = result.size();
				result.add(video);
			}
			if (cursor != null) {
				cursor.close();
			}
			mResult = result;
			// Sharing the list object means mList and the adapter's list hold the same entries.
			mList = result;
		}
		return mResult;
	}

	public String getAddr() {
		String addr = "";
		InetAddress ia = CommonUtil.getLocalAddress(mContext);
		if (ia != null) {
			addr = ia.getHostAddress();
		}
		return addr;
	}

	private void pushSucceed() {
	}

	private void autoHidePopup() {
		// The Handler binds to the calling thread's looper, so this must run on the UI thread. It
		// dismisses the popup 4000 ms later if it is still showing, and expects popupWindow to be
		// set by then.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		}, 4000);
	}

	private void pushFail( VideoData video) {

	}

	/**
	 * Dismisses the popup only when one exists and is showing, so it is harmless to call when no
	 * popup was ever created.
	 */
	public void onDestroy() {
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
}
