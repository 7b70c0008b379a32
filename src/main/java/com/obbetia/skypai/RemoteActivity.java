/*
 * Remote-control screen for media pushed to another device: the launching Intent's "type" extra
 * selects image, video or audio mode, and init followed by layout_init hides the controls that
 * mode doesn't use and loads a thumbnail through ThumbnailTask. Clicks in onClick become calls on
 * SkyPaiActivity: play with a URI and metadata, pause, volume, mute or end. In image mode the user
 * can step through three parallel lists, run a timed slideshow driven by mHandler, or rotate the
 * current picture. Rotating decodes a downsampled bitmap, rotates it, writes it to one of four
 * JPEG files chosen by rotation, and pushes a URI whose negative id encodes that rotation. onPause
 * deletes those four files and onDestroy cancels the slideshow.
 */
package com.obbetia.skypai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.dlna.ImageData;
import com.obbetia.dlnacontrol.CommonUtil;
import com.obbetia.icast.mobile.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class RemoteActivity extends Activity implements View.OnClickListener {

	/** image data */
	private ArrayList<String> mIDList;
	/**
	 * In image mode the id, address and data lists are read from the Intent and indexed together
	 * by mIndex: media-store ids for thumbnails, addresses sent to play, and local file paths
	 * decoded for rotation.
	 */
	private ArrayList<String> mAddrList;
	private ArrayList<String> mDataList;
	/**
	 * Position in the three lists; prev, next and the slideshow wrap it, so with 5 images next
	 * from 4 goes to 0 and prev from 0 goes to 4.
	 */
	private int mIndex;
	private static final int IMAGE = 1;
	/** video data */
	private static final int VIDEO = 2;	
	/** audio data */
	private static final int AUDIO = 3;
	private String mID;
	private String mAddr;
	private Long mDuration;
	/**
	 * Seconds since midnight UTC at creation, from 0 to 86399; set once and added to mIndex in
	 * push when building ids.
	 */
	private Long mCurTime;
	/**
	 * Accumulated rotation in steps of 90 that may go negative or past 360; it is reset to 0
	 * whenever a different image is shown, and push and saveToLocal reduce it with the remainder
	 * operator.
	 */
	private int mRotationDegree = 0;
	/**
	 * Tracks whether the remote is taken to be playing and picks the play_pause icon; play, push_
	 * and navigation set it to true.
	 */
	private boolean play_pause_flag = false;
	private boolean mute_flag = false;
	/**
	 * True while the slideshow runs; the push button toggles it, and navigation, rotation and
	 * onDestroy clear it.
	 */
	private boolean isAuto = false;

	/**
	 * UI control
	 */
	private ImageView thumb;
	private LinearLayout push_end;
	private ImageView btn_prev;
	private ImageView btn_next;
	private ImageView anti_clock_wise;  
	private ImageView clock_wise;  
	private ImageView push;
	/** audio control */
	private ImageView vol_down;
	private ImageView vol_up;
	private ImageView play_pause;
	private ImageView ff;
	private ImageView fr;
	private ImageView push_;
	private ImageView mute;
	/** title bar */
	private ImageView head_slidememu;
	private TextView head_title;
	
	private int mType;
	
	private String TAG = "Remote_TAG";
	private Context mContext;
	
	private String mCurrentURI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_layout);
		initBaseNum();
		init();
	}
	
	private void initBaseNum()
	{
		// For example 90061 seconds after the epoch gives 90061 % 86400 = 3661.
		mCurTime = System.currentTimeMillis()/1000%86400;
		Log.d(TAG, "CurTime:"+mCurTime);
	}
	
	public void onDestroy() {
		isAuto = false;
		// Message 11 reschedules itself, so it must be removed here or it would keep firing after
		// the activity is gone.
		mHandler.removeMessages(11);
		super.onDestroy();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onPause() {
		super.onPause();
		// The rotated copies are removed each time the screen leaves the foreground; Rotate writes
		// them again on the next rotation.
		DeleteImageFile();		
	}
	
	private void DeleteImageFile()
	{
		// These four names match saveToLocal's choice: image_1 for 0 degrees, image_2 for 90,
		// image_3 for 180, and image_4 for 270 or -90.
		String[] imagePathStrings = {
				Environment.getExternalStorageDirectory().toString() + "/image_1.jpg",
				Environment.getExternalStorageDirectory().toString() + "/image_2.jpg",
				Environment.getExternalStorageDirectory().toString() + "/image_3.jpg",
				Environment.getExternalStorageDirectory().toString() + "/image_4.jpg"
		};

		
		for (int i = 0; i < imagePathStrings.length; i++) {		
			File file = new File(imagePathStrings[i]);	
			if(file.exists())
				file.delete();
		}
	}
	
	private void init() 
	{
		Intent intent = getIntent();
		// A missing extra gives 0, which matches no case in layout_init, so every control stays
		// visible and no media data is loaded.
		mType = intent.getIntExtra("type", 0);
		push_end = (LinearLayout)findViewById(R.id.push_end);
		btn_prev = (ImageView)findViewById(R.id.btn_prev);
		btn_next = (ImageView)findViewById(R.id.btn_next);
		thumb = (ImageView)findViewById(R.id.thumb);
		anti_clock_wise = (ImageView)findViewById(R.id.anti_clock_wise);
		clock_wise = (ImageView)findViewById(R.id.clock_wise);
		push = (ImageView)findViewById(R.id.push);
		vol_down  = (ImageView)findViewById(R.id.vol_down);
		vol_up = (ImageView)findViewById(R.id.vol_up);
		play_pause = (ImageView)findViewById(R.id.play_pause);
		ff = (ImageView)findViewById(R.id.ff);
		fr = (ImageView)findViewById(R.id.fr);
		push_ = (ImageView)findViewById(R.id.push_);
		mute = (ImageView)findViewById(R.id.mute);
		head_slidememu = (ImageView)findViewById(R.id.head_slidememu);
		head_title = (TextView)findViewById(R.id.head_title);
		
		push_end.setOnClickListener(this);
		push.setOnClickListener(this);
		btn_prev.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		anti_clock_wise.setOnClickListener(this);
		clock_wise.setOnClickListener(this);
		vol_down.setOnClickListener(this);
		vol_up.setOnClickListener(this);
		play_pause.setOnClickListener(this);
		ff.setOnClickListener(this);
		fr.setOnClickListener(this);
		push_.setOnClickListener(this);
		mute.setOnClickListener(this);
		head_slidememu.setOnClickListener(this);
		
		// Must run after the views are looked up, because it hides some of them and sets the
		// title.
		layout_init(intent, mType);
	}

	

	// layout init,bind the data thumb
	private void layout_init(Intent intent, int type) {
		switch (type) {
		case IMAGE:
			head_title.setText(R.string.remote_image);
			mIndex = intent.getIntExtra("index", 0);
			mIDList = intent.getStringArrayListExtra("id_list");
			mAddrList = intent.getStringArrayListExtra("addr_list");
			mDataList = intent.getStringArrayListExtra("data_list");
			vol_down.setVisibility(View.GONE);
			vol_up.setVisibility(View.GONE);
			play_pause.setVisibility(View.GONE);
			ff.setVisibility(View.GONE);
			fr.setVisibility(View.GONE);
			push_.setVisibility(View.GONE);
			mute.setVisibility(View.GONE);
			// get is called directly on the lists, so the Intent must supply all three lists with
			// "index" inside their range.
			mCurrentURI = mAddrList.get(mIndex);
			push.setImageResource(R.drawable.remote_play);
			getThumbnails(mIndex);
			break;
		case VIDEO:
			head_title.setText(R.string.remote_movie);
			mID = intent.getStringExtra("id");
			mAddr = intent.getStringExtra("addr");
			// Long.parseLong throws NumberFormatException when the duration extra is missing or
			// not a decimal number; the value is only logged here.
			mDuration = Long.parseLong(intent.getStringExtra("duration"));
			Log.i("totem", "mDuration="+mDuration);
			btn_prev.setVisibility(View.GONE);
			btn_next.setVisibility(View.GONE);
			clock_wise.setVisibility(View.GONE);
			anti_clock_wise.setVisibility(View.GONE);
			push.setVisibility(View.GONE);
			mCurrentURI = mAddr;
			// The "id" extra is parsed the same way and ThumbnailTask looks it up among video
			// thumbnails.
			new ThumbnailTask().execute(Long.parseLong(mID));
			break;
		case AUDIO:
			head_title.setText(R.string.remote_music);
			// The placeholder is set synchronously because ThumbnailTask has no audio branch,
			// returns false, and leaves this image in place.
			thumb.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.music_default));
			mID = intent.getStringExtra("id");
			mAddr = intent.getStringExtra("addr");
			mDuration = Long.parseLong(intent.getStringExtra("duration"));
			Log.i("totem", "mDuration="+mDuration);
			btn_prev.setVisibility(View.GONE);
			btn_next.setVisibility(View.GONE);
			clock_wise.setVisibility(View.GONE);
			anti_clock_wise.setVisibility(View.GONE);
			push.setVisibility(View.GONE);
			mCurrentURI = mAddr;
			new ThumbnailTask().execute(Long.parseLong(mID));
			break;
		default:
			break;
		}
	}

	// rotate the image
	
	
	private Bitmap Rotate(int degree)
	{
		Bitmap oldBmp = null;
		Bitmap newBmp = null;
		// Rotation works from the full file at mDataList, not the thumbnail; tryGetBitmap has no
		// side limit and caps the decode near 2073600 pixels, and a null result makes Rotate
		// return before touching the view, the files or the remote.
		String path = mDataList.get(mIndex);
		oldBmp = tryGetBitmap(path, -1,2073600);
		if (oldBmp == null)
			return null;
		
		android.graphics.Matrix matrix = new android.graphics.Matrix();   

		matrix.postRotate(degree);
		
		int width = oldBmp.getWidth();
		int height = oldBmp.getHeight(); 
		// The rotation is applied to the whole bitmap with filtering on; for 90 or 270 degrees
		// createBitmap gives a result with width and height swapped.
		newBmp = Bitmap.createBitmap(oldBmp,0,0,width,height,matrix,true);
		thumb.setImageBitmap(newBmp);
		// The bitmap is first shown locally, then saved, then the new URI is pushed.
		saveToLocal(newBmp,degree);
		push(degree);
		return newBmp;
	}

	// push the rotated image, encoding the rotation in the id
	private void push(int degree) {	
		
		ImageData imageData = new ImageData();
		  
		// Each image gets four ids, one per quarter turn; with mIndex 2 and mCurTime 1000 the base
		// is -4008, so 90 degrees gives -4009, 180 gives -4010, and 270 or -90 gives -4011.
		if(degree%360==0)
		{
			imageData.id = (mIndex + mCurTime)*(-4);
		}
		else if((degree-90)%360==0)
		{
			imageData.id = (mIndex + mCurTime)*(-4)-1;
		}
		else if((degree-180)%360==0)
		{
			imageData.id = (mIndex + mCurTime)*(-4)-2;
		}
		else if((degree+90)%360==0)
		{
			imageData.id = (mIndex + mCurTime)*(-4)-3;
		}
			
		// getAddr returns an empty string when no local address is found, and that string goes
		// into getURI as it is.
		mCurrentURI = imageData.getURI(getAddr());
		String metaData = imageData.getMediaData(mCurrentURI);
		SkyPaiActivity.play(mCurrentURI,metaData);
	}
	
	private String getAddr()
	{
		String addr = "";
	    InetAddress ia = CommonUtil.getLocalAddress(mContext);
	    if(ia != null)
		    addr = ia.getHostAddress();
	    
	    return addr;
	}
  /**
   * Returns null for an empty path, an unreadable file, a failed decode or OutOfMemoryError, so
   * callers only need a null check.
   */
  private Bitmap tryGetBitmap(String imgFile, int minSideLength, int maxNumOfPixels) {
        Bitmap bmp = null;
        if (imgFile == null || imgFile.length() == 0) {
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(imgFile);
            FileDescriptor fd = fis.getFD();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions through the descriptor; the second pass
            // decodes the pixels with the sample size derived from them.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            fis.close();
            options.inSampleSize = computeSampleSize(options, minSideLength,
                    maxNumOfPixels);
            try {
                options.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(imgFile, options);
                if (bmp == null) {
                    return null;
                }
            } catch (OutOfMemoryError oom) {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }

        return bmp;
    }

    private  int computeSampleSize(BitmapFactory.Options options, int minSideLength,
            int maxNumOfPixels) {
        // Small factors are rounded up to a power of two and larger ones to a multiple of 8: for
        // instance 3 becomes 4, 5 becomes 8, and 10 becomes 16.
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private  int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is the smallest factor that keeps the pixel count under the cap: 4000x3000 is
        // 12000000 pixels, divided by 2073600 gives about 5.79, the square root is about 2.41, and
        // the ceiling is 3. That 3 is rounded to 4, decoding at 1000x750.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));
        // Passing -1 turns either limit off; with no side limit upperBound is fixed at 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                .floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the two limits conflict, the pixel cap wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
	private void saveToLocal(Bitmap bitmap,int degree)
	{
		String path = "";
		// Java's remainder keeps the sign of degree, so -90 fails the first three tests and
		// matches only (-90+90)%360 == 0, choosing image_4 just as 270 does.
		if(degree%360==0)
		{
			path=Environment.getExternalStorageDirectory().toString() + "/image_1.jpg";
		}
		else if((degree-90)%360==0)
		{
			path=Environment.getExternalStorageDirectory().toString() + "/image_2.jpg";
		}
		else if((degree-180)%360==0)
		{
			path=Environment.getExternalStorageDirectory().toString() + "/image_3.jpg";
		}
		else if((degree+90)%360==0)
		{
			path=Environment.getExternalStorageDirectory().toString() + "/image_4.jpg";
		}
		BufferedOutputStream os = null;
		try {
			File file = new File(path);
			file.createNewFile();
			os = new BufferedOutputStream(new FileOutputStream(file));
			// JPEG at quality 100; an IOException is printed and ignored, so Rotate still goes on
			// to push.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
	}

	private void getThumbnails(int index) {
		// Each call starts a new task; the id string must parse as a long.
		new ThumbnailTask()
				.execute(Long.parseLong(mIDList.get(index)));
	}

	/**
	 * Message 11 drives the slideshow. Each time it advances to the next image, wrapping to 0
	 * after the last, pushes it unrotated, and schedules itself again in 5 seconds until
	 * removeMessages(11) stops it.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				// The slideshow always sends the image unrotated and resets the rotation to match.
				mRotationDegree=0;
				mIndex++;
				if(mIndex > mIDList.size()-1)
					mIndex = 0;
		
				mCurrentURI = mAddrList.get(mIndex);
				getThumbnails(mIndex);	
				ImageData imageData = new ImageData();
				String metaData = imageData.getMediaData(mCurrentURI);
				SkyPaiActivity.play(mCurrentURI,metaData);
				// The next step is scheduled only after this one has finished, giving one slide
				// every 5 seconds.
				mHandler.sendEmptyMessageDelayed(11, 5000);
				break;
			default:
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// for a plain Handler.
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.push_end:
			// Before ending the remote session the icon is set back to play, then the screen
			// closes.
			play_pause_flag = false;
			play_pause.setImageResource(R.drawable.remote_play);
			SkyPaiActivity.push_end();
			
			finish();
			break;
			
		case R.id.head_slidememu:
			finish();
			break;
			
		case R.id.btn_prev:
			// Manual navigation stops the slideshow first so a pending step can't skip past the
			// chosen image.
			isAuto = false;
			mHandler.removeMessages(11);
			push.setImageResource(R.drawable.remote_play);
			mRotationDegree=0;
			mIndex--;
			if(mIndex < 0)
				mIndex = mIDList.size()-1;
			getThumbnails(mIndex);
			mCurrentURI = mAddrList.get(mIndex);
			play_pause_flag = true;
			// Showing a new image counts as playing, so the play_pause icon switches to pause.
			play_pause.setImageResource(R.drawable.remote_pause);
			ImageData imageData = new ImageData();
			String metaData = imageData.getMediaData(mCurrentURI);
			SkyPaiActivity.play(mCurrentURI,metaData);
			break;
			
		case R.id.btn_next:
			isAuto = false;
			mHandler.removeMessages(11);
			push.setImageResource(R.drawable.remote_play);
			mRotationDegree=0;
			mIndex++;
			if(mIndex > mIDList.size()-1)
				mIndex = 0;
			getThumbnails(mIndex);
			mCurrentURI = mAddrList.get(mIndex);
			play_pause_flag = true;
			play_pause.setImageResource(R.drawable.remote_pause);
			ImageData imageData1 = new ImageData();
			String metaData1 = imageData1.getMediaData(mCurrentURI);
			SkyPaiActivity.play(mCurrentURI,metaData1);
			break;
			
		case R.id.anti_clock_wise:
			isAuto = false;
			mHandler.removeMessages(11);
			// Each click subtracts a quarter turn from the total; two clicks give -180, which
			// Rotate saves as image_3.
			mRotationDegree -= 90;
			Rotate(mRotationDegree);
			break;
		case R.id.clock_wise:
			isAuto = false;
			mHandler.removeMessages(11);
			mRotationDegree += 90;
			Rotate(mRotationDegree);
			break;
		case R.id.push:
			play_pause_flag = true;
			// The first slide comes after 1 second and later ones every 5; the same button stops
			// them.
			isAuto = !isAuto;
			if (isAuto) 
			{
				mHandler.sendEmptyMessageDelayed(11, 1000);
				push.setImageResource(R.drawable.remote_pause);
			}
			else
			{
				mHandler.removeMessages(11);
				push.setImageResource(R.drawable.remote_play);
			}
			break;
			
		case R.id.push_:
			// Sends the current URI again; after a rotation that is the rotated URI built in push.
			play_pause_flag = true;
			play_pause.setImageResource(R.drawable.remote_pause);
			ImageData mImageData = new ImageData();
			String mCurrentURIMetaData = mImageData.getMediaData(mCurrentURI);
			SkyPaiActivity.play(mCurrentURI,mCurrentURIMetaData);
			break;
			
		case R.id.vol_down:
			// Volume down passes false and volume up passes true, both with 0 as the second
			// argument.
			SkyPaiActivity.remote_set_Volume(false,0);
			break;
			
		case R.id.vol_up:
			SkyPaiActivity.remote_set_Volume(true,0);
			break;
			
		case R.id.play_pause:
			// Icon and remote command follow the new state: pause icon with play(), play icon with
			// pause().
			play_pause_flag = !play_pause_flag;
			if(play_pause_flag)
			{
				play_pause.setImageResource(R.drawable.remote_pause);
				SkyPaiActivity.play();
			}
			else
			{
				play_pause.setImageResource(R.drawable.remote_play);
				SkyPaiActivity.pause();
			}
			break;
			
		case R.id.mute:
			// The mute icon reflects the new state before it is sent.
			mute_flag = !mute_flag;
			if(mute_flag)
				mute.setImageResource(R.drawable.mute_on_);
			else
				mute.setImageResource(R.drawable.mute_off_);
			SkyPaiActivity.remote_setMute(mute_flag);
			break;
		}
	}
	 
	/**
	 * thumb
	 */
	private class ThumbnailTask extends AsyncTask<Long, Void, Boolean> {
		private Bitmap currBitmap;

		/**
		 * Runs off the UI thread. The bitmap is handed to onPostExecute through this task's own
		 * currBitmap field.
		 */
		@Override
		protected Boolean doInBackground(Long... params) {
			Long id = params[0];
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bm = null;
			// mType selects the media-store table; audio has no branch, so bm stays null.
			if (mType == IMAGE) {
				bm = MediaStore.Images.Thumbnails.getThumbnail(mContext
						.getContentResolver(), id,
						MediaStore.Images.Thumbnails.MINI_KIND, options);
			} else if (mType == VIDEO) {
				bm = MediaStore.Video.Thumbnails.getThumbnail(mContext
						.getContentResolver(), id,
						MediaStore.Video.Thumbnails.MINI_KIND, options);
			}
			
			boolean bmChanged = false;
			if (bm != null) {
				currBitmap = bm;
				bmChanged = true;
			} else {
				currBitmap = BitmapFactory.decodeResource(
						mContext.getResources(),
						R.drawable.photo_image);
			}  
			
			return bmChanged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a real thumbnail replaces the shown image; when none is found the earlier
			// picture or audio placeholder stays and the fallback in currBitmap is not displayed.
			if (result) {
				thumb.setImageBitmap(currBitmap);
			}
		}
	}
}
