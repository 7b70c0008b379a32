package com.obbetia.localmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obbetia.icast.mobile.R;
import com.obbetia.skypai.SkyPaiActivity;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * The three pages of the local-media tab: pictures, music, videos. Each page is built once, the
 * first time the pager asks for it, and runs its browse task; later requests reuse it.
 */
public class LocalMedioPageAdapter extends PagerAdapter {

	public static final int PAGE_PICTURE = 0;
	public static final int PAGE_MUSIC = 1;
	public static final int PAGE_MOVIE = 2;

	private Context mContext;
	/**
	 * Indexed by PAGE_*; getCount is its length, 3.
	 */
	private View[] mPages = new View[3];
	private PictureBrowseAsyncTask mPictureTask;
	private MusicBrowseAsyncTask mMusicTask;
	private MovieBrowseAsyncTask mMovieTask;
	/** One thumbnail cache for all pages; keys carry each task's prefix. */
	private HashMap<String, SoftReference<Bitmap>> mThumbnails = new HashMap<String, SoftReference<Bitmap>>();

	public LocalMedioPageAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return mPages.length;
	}

	/** The page at position, null until the pager has asked for it. */
	View getPage(int position) {
		return mPages[position];
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the View itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A page is kept after destroyItem, so its list and task are not rebuilt.
		if (mPages[position] == null) {
			mPages[position] = createPage(container, position);
		}
		// destroyItem detached it, so it has no parent here.
		container.addView(mPages[position]);
		return mPages[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private View createPage(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout page;
		switch (position) {
		case PAGE_PICTURE:
			page = (LinearLayout) inflater.inflate(R.layout.list_activity_pic, container, false);
			mPictureTask = new PictureBrowseAsyncTask(mContext, page,
					SkyPaiActivity.getDlnaService(), mThumbnails);
			mPictureTask.execute();
			break;
		case PAGE_MUSIC:
			page = (LinearLayout) inflater.inflate(R.layout.list_activity, container, false);
			mMusicTask = new MusicBrowseAsyncTask(mContext, page, SkyPaiActivity.getDlnaService());
			mMusicTask.execute();
			// Renderer events tell the music page when a track has ended.
			MusicBrowseAsyncTask.subscribeAvTransportEvent();
			break;
		// Any position other than 0 and 1 builds the movie page.
		default:
			page = (LinearLayout) inflater.inflate(R.layout.list_activity, container, false);
			mMovieTask = new MovieBrowseAsyncTask(mContext, page,
					SkyPaiActivity.getDlnaService(), mThumbnails);
			mMovieTask.execute();
			break;
		}
		return page;
	}

	/** Ends what the pages started (auto-play, popups, the music player). */
	public void onDestroy() {
		// A task is null for a page never built.
		if (mPictureTask != null) {
			mPictureTask.onDestroy();
		}
		if (mMusicTask != null) {
			mMusicTask.onDestroy();
		}
		if (mMovieTask != null) {
			mMovieTask.onDestroy();
		}
	}
}
