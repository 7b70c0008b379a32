/*
 * Loads the device's images from MediaStore on a worker thread, newest first, and shows them in a
 * grid whose thumbnails are fetched lazily by one small task per image into a caller-supplied
 * soft-reference cache. The returned list and three parallel lists (ids, network URIs, file paths)
 * share one index, which is also each ImageData's position. Previous/next buttons, a thumbnail tap
 * and an auto-play loop driven by a Handler all go through playPicture, which moves mPosition and
 * sends the chosen picture to SkyPaiActivity.play. A thumbnail tap also opens RemoteActivity with
 * the three lists.
 */
package com.obbetia.localmedia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetia.dlna.ImageData;
import com.obbetia.dlnacontrol.CommonUtil;
import com.obbetia.dlnacontrol.DLNAService;
import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.RemoteActivity;
import com.obbetia.skypai.SkyPaiActivity;

import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Takes no parameters and hands the loaded image list from doInBackground to onPostExecute on the
 * UI thread.
 */
public class PictureBrowseAsyncTask extends AsyncTask<Void, Void, List<ImageData>> {
    // the picture grid
    GridView gridView;
    private List<ImageData> mList;
    private Context mContext;
    private LocalAdapter mLocalAdapter;
    private DLNAService mService;
    /**
     * Index of the picture last sent, or -1 before any. Prev/next and auto-play step from it, and
     * playPicture keeps it equal to a valid list index.
     */
    private int mPosition;
    /**
     * Mirrors the auto-play checkbox. The Handler loop advances only while this is true.
     */
    private boolean isAuto;
    private LinearLayout mLoading;
    private LinearLayout mView;
    private TextView loadText;
    private ProgressBar loadBar;
    private CheckBox mAutoCheckbox;

    private ImageView mPrevious;
    private ImageView mNext;

    private PopupWindow popupWindow;
    private View layout;
    private TextView popuTextView;
    private final static int IMAGE = 1;
    private final static int VIDEO = 2;
    private final static int AUDIO = 3;

    private final String idPrefix = "picture_";
    /**
     * Ids whose thumbnail task is still running, so getView does not start a second task for the
     * same image.
     */
    private List<Long> loadingItem = Collections.synchronizedList(new ArrayList<Long>());

    private Bitmap defaultBitmap = null;
    /**
     * Shared with the caller and keyed by idPrefix plus the MediaStore id. Soft references let the
     * VM reclaim bitmaps, after which getView loads them again.
     */
    private HashMap<String, SoftReference<Bitmap>> mThumbnails;

    /**
     * These three lists are filled row by row in searchPicture, so index i in each matches
     * mList.get(i). They are passed as-is to RemoteActivity.
     */
    private ArrayList<String> mIDList;
    private ArrayList<String> mAddrList;
    private ArrayList<String> mDataList;

    public PictureBrowseAsyncTask(Context context, LinearLayout view,
            DLNAService service, HashMap<String, SoftReference<Bitmap>> map) {
        mPosition = -1;
        mList = new ArrayList<ImageData>();
        mIDList = new ArrayList<String>();
        mAddrList = new ArrayList<String>();
        mDataList = new ArrayList<String>();
        mContext = context;
        mView = view;
        mService = service;
        mThumbnails = map;

        mLoading = (LinearLayout) view.findViewById(R.id.hpme_progressContainer);
        loadBar = (ProgressBar) view.findViewById(R.id.loading_progress);
        loadText = (TextView) view.findViewById(R.id.loading_text);

        mPrevious = (ImageView) view.findViewById(R.id.btn_prev);
        mNext = (ImageView) view.findViewById(R.id.btn_next);

        mAutoCheckbox = (CheckBox) view.findViewById(R.id.check_auto_play);
        mAutoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAuto = isChecked;
                // At the last picture the position is reset to -1, so the handler's mPosition+1
                // restarts auto-play at index 0.
                if(mPosition == mList.size()-1)
                    mPosition = -1;
                // Runs the handler at once: a check starts the loop, an uncheck clears any pending
                // delayed message.
                mHandler.sendEmptyMessage(1);
            }
        });

        mPrevious.setOnClickListener(itemClick);
        mNext.setOnClickListener(itemClick);
        
        defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.photo_image);
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_prev:
                playPicture(mPosition - 1);
                break;
            case R.id.btn_next:
                playPicture(mPosition + 1);
                break;
            }
        }
    };

    // 刷新上一张/下一张按钮
    private void updateButtonStatus(int position) {
        // With 5 pictures, position 4 unchecks auto-play, disables next and enables previous
        // because 4 != 0. With a single picture, position 0 lands here and disables both buttons.
        if (position == mList.size() - 1) {
            mAutoCheckbox.setChecked(false);
            mNext.setEnabled(false);
            mPrevious.setEnabled(position != 0);
        } else if (position == 0 || position == -1) {
            mPrevious.setEnabled(false);
            mNext.setEnabled(true);
        } else {
            mNext.setEnabled(true);
            mPrevious.setEnabled(true);
        }
    }

    private void playPicture(int position) {
        // Also absorbs clicks and auto-play ticks before loading finishes. mList is then empty, so
        // any index fails here before the still-null adapter is touched.
        if (position >= mList.size() || position < 0) {
            return;
        }
        updateButtonStatus(position);
        mLocalAdapter.setSelectedItem(position);

        ImageData imageData = mList.get(position);
        // The URI embeds the current local address, which is read again on every play.
        String CurrentURI = imageData.getURI(getAddr());
        Log.i("SkyPaiActivity", "CurrentURI = " + CurrentURI);
        String CurrentURIMetaData = imageData.getMediaData(CurrentURI);
        Log.i("SkyPaiActivity", "CurrentURIMetaData = " + CurrentURIMetaData);
        SkyPaiActivity.play(CurrentURI, CurrentURIMetaData);

        // position was set to the list index in searchPicture, so this equals the position
        // argument.
        mPosition = imageData.position;
        Log.d("zhll", "^^^^^^^ --- mPosition = " + mPosition + "---size = " + mList.size());
    }

    @Override
    protected List<ImageData> doInBackground(Void... params) {
        // Runs off the UI thread and fills mList and the parallel lists as a side effect.
        return searchPicture(mContext);
    }

    @Override
    protected void onPostExecute(List<ImageData> list) {
        // A null list means the query gave no cursor, and an empty one means no images. Both leave
        // the grid unset and show the loading text's message.
        if (list != null && list.size() > 0) {
            mLoading.setVisibility(View.GONE);

            gridView = (GridView) mView.findViewById(R.id.list);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    
                }
            });
            
            // The adapter holds the same list object that searchPicture stored in mList.
            mLocalAdapter = new LocalAdapter(mContext, list);
            gridView.setAdapter(mLocalAdapter);
            gridView.setOnScrollListener(listScroll);
            
            // With mPosition still -1 this disables the previous button and enables next.
            updateButtonStatus(mPosition);
        } else {
            loadBar.setVisibility(View.GONE);
            loadText.setText("本地无图片！");
        }
    }

    /**
     * Returns an empty string when CommonUtil finds no local address.
     */
    public String getAddr() {
        String addr = "";
        InetAddress ia = CommonUtil.getLocalAddress(mContext);
        if (ia != null) {
            addr = ia.getHostAddress();
        }
        return addr;
    }

    private List<ImageData> searchPicture(Context context) {// method choices to search the
                                                   // images
        List<ImageData> list = null;
        ImageData image;
        String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE
        };

        // Sorting by DATE_ADDED descending puts the newest image at index 0.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
            list = new ArrayList<ImageData>();
            mIDList = new ArrayList<String>();
            while (cursor.moveToNext()) {
                image = new ImageData();
                image.data = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                image.id = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                image.title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                image.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                // Taken before the add, so the first row gets 0, the second 1, and so on.
                image.position = list.size();
                list.add(image);
                mIDList.add(image.id+"");
                // The network URI is computed once per image at load time with the address current
                // then.
                mAddrList.add(image.getURI(getAddr()));
                mDataList.add(image.data);
            }
            if (cursor != null) {
                cursor.close();
            }
            this.mList = list;
        }

        return list;
    }

    private class LocalAdapter extends BaseAdapter {
        private Context mContext;
        private List<ImageData> list;
        /**
         * Row drawn in the highlight color, or -1 for none.
         */
        private int mSelectedItem = -1;

        public LocalAdapter(Context context, List<ImageData> list) {
            this.mContext = context;
            this.list = list;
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
            // The id is just the row index.
            return position;
        }

        public void setSelectedItem(int item) {
            this.mSelectedItem = item;
            // Redraws the visible rows so the highlight moves to the new item.
            this.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below, including the click listener and the
            // thumbnail, is reset on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_image_browse_item, null);
            }
            final ImageData imageData = list.get(position);

            TextView text = (TextView) convertView.findViewById(R.id.filename);
            text.setText(imageData.title);
            if (mSelectedItem == position) {
                text.setTextColor(mContext.getResources().getColor(R.color.blue_color));
            } else {
                text.setTextColor(mContext.getResources().getColor(R.color.color_B));
            }

            TextView size = (TextView) convertView.findViewById(R.id.size);
            size.setText(UtilClass.computeLength(imageData.size));

            final ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
            LinearLayout mPush = (LinearLayout) convertView.findViewById(R.id.push_media);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears MusicBrowseAsyncTask's auto flag, plays this picture, then opens
                    // RemoteActivity as an image session at this index with the three parallel
                    // lists.
                    MusicBrowseAsyncTask.mAutoFlag = false;
                    playPicture(imageData.position);
                    Intent intent = new Intent(mContext, RemoteActivity.class);
                    intent.putExtra("type", IMAGE);
                    intent.putExtra("index", imageData.position);
                    intent.putStringArrayListExtra("id_list", mIDList);
                    intent.putStringArrayListExtra("addr_list", mAddrList);
                    intent.putStringArrayListExtra("data_list", mDataList);
                    mContext.startActivity(intent);
                }
            });

            // A cache hit with a still-live bitmap is shown directly and needs no load.
            SoftReference<Bitmap> softBm = mThumbnails.get(idPrefix + imageData.id);
            if (softBm != null) {
                Bitmap bm = softBm.get();
                if (bm != null) {
                    thumb.setImageBitmap(bm);
                    return convertView;
                }
            }

            // The default image shows until a load finishes. Loads start only when idle, and when
            // scrolling stops notifyDataSetChanged re-runs getView for the visible rows to start
            // them.
            thumb.setImageBitmap(defaultBitmap);
            if (!isScroll && !loadingItem.contains(imageData.id)) {
                loadingItem.add(imageData.id);
                new getThumbnails().execute(imageData.id);
            }
            return convertView;
        }
    }
    
    private boolean isScroll = false;
    @SuppressWarnings("deprecation")
    private AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle: allow loads again and refresh so visible rows without thumbnails request them.
            if (scrollState == SCROLL_STATE_IDLE) {
                isScroll = false;
                mLocalAdapter.notifyDataSetChanged();
            } else {
                isScroll = true;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }
    };
    
    private class getThumbnails extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... param) {
            // id stays a primitive long, so loadingItem.remove(id) boxes it and removes by value.
            // An int here would select remove(int index) instead.
            long id = param[0];
            boolean bmChanged = false;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                    id, MediaStore.Images.Thumbnails.MINI_KIND, options);
            if (bm != null) {
                mThumbnails.put(idPrefix + id, new SoftReference<Bitmap>(bm));
                bmChanged = true;
            } else {
                // A missing thumbnail is cached as the default bitmap, so getView does not start a
                // new task for that id while the reference lives.
                mThumbnails.put(idPrefix + id, new SoftReference<Bitmap>(defaultBitmap));
            }
            // Removal happens on the worker thread while getView reads and adds on the UI thread,
            // so loadingItem is a synchronized list.
            loadingItem.remove(id);
            return bmChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Refreshes only when a real bitmap arrived and the grid is idle. Otherwise the next
            // idle refresh picks it up from the cache.
            if (result && !isScroll && mLocalAdapter != null) {
                mLocalAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Message 1 plays the next picture and re-posts itself every 5000 ms. At the last picture,
     * updateButtonStatus unchecks the box. The listener then clears isAuto and queues message 1,
     * which runs after this handler's delayed post and removes it, ending the loop.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(isAuto) {
                playPicture(mPosition+1);
                mHandler.sendEmptyMessageDelayed(1, 5000);
            } else
                mHandler.removeMessages(1);
            return false;
        }
    });
    
    private void autoHidePopup() {
        
    }
    
    public void onDestroy() {
        // The next queued message then sees isAuto false and clears the pending ones instead of
        // advancing.
        isAuto = false;
    }
}
