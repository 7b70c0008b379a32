package com.obbetia.localmedia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.obbetia.icast.mobile.R;

/**
 * The local-media tab: pictures, music and videos of the phone in a pager, switched by the radio
 * buttons above it or by swiping.
 */
public class LocalMedia extends Activity {

	/**
	 * Static: holds the adapter of the last LocalMedia created.
	 */
	public static LocalMedioPageAdapter mAdapter;

	/**
	 * The order matches the pages: PAGE_PICTURE, PAGE_MUSIC, PAGE_MOVIE.
	 */
	private static final int[] TAB_IDS = { R.id.radio1, R.id.radio2, R.id.radio3 };

	private RadioGroup mTabs;
	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_medio);
		mTabs = (RadioGroup) findViewById(R.id.tabs);
		mPager = (ViewPager) findViewById(R.id.content);

		mAdapter = new LocalMedioPageAdapter(this);
		mPager.setAdapter(mAdapter);

		mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id not in TAB_IDS leaves the pager where it is.
				for (int i = 0; i < TAB_IDS.length; i++) {
					if (TAB_IDS[i] == checkedId) {
						mPager.setCurrentItem(i);
					}
				}
			}
		});
		// A swipe checks the page's radio button, which then asks for the page already shown.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTabs.check(TAB_IDS[position]);
			}
		});
		// Goes through the listener above and shows page 0.
		mTabs.check(TAB_IDS[0]);
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.onDestroy();
		}
		super.onDestroy();
	}
}
