package com.obbetia.skypai;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbetia.icast.mobile.R;

/**
 * The remote-control tab. While it is shown it asks the selected renderer for its position every
 * second and shows it; the touch pad changes the volume (vertical drag) or jumps a twentieth of
 * the track (horizontal swipe), and the buttons play/pause, stop and mute the renderer.
 */
public class RemoteController extends Activity implements View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		SkyPaiActivity.playerCtrlListener {

	private String TAG = "RemoteController";

	static final int UPDATE_PROGRESS = 1;
	private static final int UPDATE_DELAY = 1000;
	// A shorter move than this on the touch pad is a tap and does nothing.
	private static final int TOUCH_SLOP = 30;

	private View touch_pad;
	private SeekBar remote_seekbar;
	private TextView remote_current_time;
	private TextView remote_total_duration;
	private ImageView remote_play_pause;
	private ImageView remote_stop;
	private ImageView remote_mute;

	private boolean mute_flag = false;
	// While the user holds the seek bar, progress reports do not move it.
	private boolean mTracking = false;
	private float mDownX;
	private float mDownY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_controller);

		touch_pad = (View)findViewById(R.id.touch_pad);
		remote_seekbar = (SeekBar)findViewById(R.id.remote_seekbar);
		remote_current_time = (TextView)findViewById(R.id.remote_current_time);
		remote_total_duration = (TextView)findViewById(R.id.remote_total_duration);
		remote_play_pause = (ImageView)findViewById(R.id.remote_play_pause);
		remote_stop = (ImageView)findViewById(R.id.remote_stop);
		remote_mute = (ImageView)findViewById(R.id.remote_mute);

		touch_pad.setOnTouchListener(this);
		remote_seekbar.setOnSeekBarChangeListener(this);
		remote_play_pause.setOnClickListener(this);
		remote_stop.setOnClickListener(this);
		remote_mute.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: start polling");
		SkyPaiActivity.registerplayerCtrlListener(this);
		setPlayState(SkyPaiActivity.isPlaying);
		// Each UPDATE_PROGRESS message schedules the next one, so a second message would start a
		// second chain polling twice a second. Clearing first keeps exactly one chain running.
		mHandler.removeMessages(UPDATE_PROGRESS);
		mHandler.sendEmptyMessage(UPDATE_PROGRESS);
	}

	@Override
	public void onPause() {
		// Leaving the tab stops the polling and gives up the listener slot.
		super.onPause();
		Log.d(TAG, "onPause: stop polling");
		mHandler.removeMessages(UPDATE_PROGRESS);
		// Unregisters only if this activity still holds the slot, so a listener registered later
		// by another screen keeps it.
		if (SkyPaiActivity.mPlayerCtrlListener == this) {
			SkyPaiActivity.registerplayerCtrlListener(null);
		}
	}

	/**
	 * Message UPDATE_PROGRESS asks the renderer for its position, and schedules itself again in a
	 * second until onPause removes it.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				SkyPaiActivity.updateProgress();
				// This is the loop's only rescheduling. It ends only when onPause removes the
				// pending message.
				mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, UPDATE_DELAY);
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * "progress" comes from a UPnP callback thread, so the views are changed on the UI thread.
	 * The state actions come on the UI thread already.
	 */
	@Override
	public void playerCtrlListener(final String action, final String position,
			final String duration) {
		// runOnUiThread runs the block at once when already on the UI thread, so the state actions
		// are not delayed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("progress".equals(action)) {
					showProgress(position, duration);
				} else if ("play".equals(action)) {
					setPlayState(true);
				} else if ("pause".equals(action) || "stop".equals(action)) {
					setPlayState(false);
				}
			}
		});
	}

	/**
	 * Times the renderer does not know (e.g. "NOT_IMPLEMENTED") leave the views as they are.
	 */
	private void showProgress(String position, String duration) {
		int pos, total;
		// Both times are parsed before any view changes, so a bad duration leaves the current time
		// as it was too.
		try {
			pos = time_to_second(position);
			total = time_to_second(duration);
		} catch (Exception e) {
			Log.w(TAG, "progress not shown: " + position + " / " + duration);
			return;
		}
		remote_current_time.setText(second_to_Time(pos));
		remote_total_duration.setText(second_to_Time(total));
		if (!mTracking) {
			// The maximum is set before the progress because SeekBar clamps progress to the
			// current maximum. An older, shorter maximum would otherwise cut pos.
			remote_seekbar.setMax(total);
			remote_seekbar.setProgress(pos);
		}
	}

	// playing shows the pause image, anything else the play image
	private void setPlayState(boolean playing) {
		remote_play_pause.setImageResource(playing ? R.drawable.remote_pause
				: R.drawable.remote_play);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remote_play_pause:
			// The icon changes at once, before the renderer answers. A later "play", "pause" or
			// "stop" callback sets it to the renderer's real state.
			if (SkyPaiActivity.isPlaying) {
				setPlayState(false);
				SkyPaiActivity.pause();
			} else {
				setPlayState(true);
				SkyPaiActivity.play();
			}
			break;
		case R.id.remote_stop:
			setPlayState(false);
			SkyPaiActivity.push_end();
			break;
		case R.id.remote_mute:
			// The flag and image follow only the taps made here. They start unmuted for each new
			// activity, whatever the renderer reports.
			mute_flag = !mute_flag;
			if(mute_flag)
				remote_mute.setImageResource(R.drawable.mute_on_);
			else
				remote_mute.setImageResource(R.drawable.mute_off_);
			SkyPaiActivity.remote_setMute(mute_flag);
			break;
		}
	}

	/**
	 * The gesture is judged when the finger is lifted: the larger of the two moves decides. A
	 * vertical drag passes its offset to remote_set_Volume (negative is up, louder); a horizontal
	 * swipe jumps a twentieth of the track forward (right) or back (left).
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			// Both axes must stay under the slop for a tap, so a 40 px move along either one
			// counts as a gesture.
			if (Math.max(Math.abs(dx), Math.abs(dy)) < TOUCH_SLOP) {
				break;
			}
			// A diagonal with equal moves counts as a volume drag.
			if (Math.abs(dy) >= Math.abs(dx)) {
				Log.d(TAG, "volume drag " + dy);
				SkyPaiActivity.remote_set_Volume(dy < 0, dy);
			} else {
				Log.d(TAG, "seek swipe " + dx);
				SkyPaiActivity.remote_getPositionInfo(dx > 0);
			}
			break;
		}
		// Returning true on ACTION_DOWN is what makes the view send the later ACTION_UP. Returning
		// false would end the gesture there.
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags rewrite the label. setProgress from showProgress has already set it.
		if (fromUser) {
			remote_current_time.setText(second_to_Time(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mTracking = false;
		Log.d(TAG, "seek to " + seekBar.getProgress());
		// The position is sent as "HH:MM:SS", e.g. progress 3723 becomes "01:02:03".
		SkyPaiActivity.remote_seek(second_to_Time(seekBar.getProgress()));
	}

	/**
	 * "H:MM:SS" (seconds may carry a fraction) into seconds. Example: "1:02:03.5" gives 3723.
	 */
	private static int time_to_second(String time) {
		String[] t = time.split(":");
		// The fraction of the seconds is cut off, not rounded. Fewer than three fields throws an
		// index exception, which showProgress catches.
		return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60
				+ (int) Float.parseFloat(t[2]);
	}

	private static String second_to_Time(int sec) {
		// Hours do not wrap at 24: 90000 gives "25:00:00".
		return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}
}
