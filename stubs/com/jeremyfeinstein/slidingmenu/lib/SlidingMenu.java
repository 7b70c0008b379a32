/*
 * Replacement of the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves. Written for this project from SkyPaiActivity's calls: a menu laid behind the activity's
 * content, on the side the mode names and as wide as it is told, shown and hidden by toggle() or
 * by a swipe that the touch mode allows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;

	/** Only a swipe that starts at the menu's edge of the content opens it. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** The menu slides the activity's content, below any title. */
	public static final int SLIDING_CONTENT = 1;

	/** Width of the edge strip that starts a swipe in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindWidth = LayoutParams.WRAP_CONTENT;
	private float mFadeDegree = 0;
	private boolean mShowing = false;
	private float mDownX = -1;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		mMode = mode;
		layoutBehind();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		layoutBehind();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	private void layoutBehind() {
		mBehind.setLayoutParams(new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT,
				mMode == LEFT ? Gravity.LEFT : Gravity.RIGHT));
	}

	/**
	 * Moves what the activity shows into the sliding part and puts this menu in its place, so the
	 * activity's findViewById reaches the content and the menu alike.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: the content frame always slides, while the library with
		// SLIDING_WINDOW moves the whole window, title included.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			mAbove.addView(child);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mBehind, true);
	}

	public void toggle() {
		// The menu is shown and hidden at once, without the library's sliding animation.
		mShowing = !mShowing;
		mBehind.setVisibility(mShowing ? View.VISIBLE : View.GONE);
		int width = mBehindWidth > 0 ? mBehindWidth : mBehind.getWidth();
		mAbove.setTranslationX(mShowing ? (mMode == LEFT ? width : -width) : 0);
		// The content dims by the fade degree while the menu is shown.
		mAbove.setAlpha(mShowing ? 1 - mFadeDegree / 2 : 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
			boolean atEdge = mMode == LEFT ? ev.getX() < margin : ev.getX() > getWidth() - margin;
			mDownX = (mShowing || mTouchMode != TOUCHMODE_MARGIN || atEdge) ? ev.getX() : -1;
			return false;
		}
		return mDownX >= 0 && ev.getActionMasked() == MotionEvent.ACTION_MOVE && swiped(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDownX >= 0 && ev.getActionMasked() == MotionEvent.ACTION_UP && swiped(ev)) {
			mDownX = -1;
			toggle();
		}
		return true;
	}

	/** A swipe toward the menu opens it; one away from it closes it. */
	private boolean swiped(MotionEvent ev) {
		float dx = (ev.getX() - mDownX) * (mMode == LEFT ? 1 : -1);
		float slop = 24 * getResources().getDisplayMetrics().density;
		return mShowing ? dx < -slop : dx > slop;
	}
}
