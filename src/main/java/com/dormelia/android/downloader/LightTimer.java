package com.dormelia.android.downloader;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer on the main thread: after startTimer(ms), run(this) is called every ms
 * milliseconds until stop().
 */
public abstract class LightTimer {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mInterval;
	private boolean mRunning;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) {
				return;
			}
			LightTimer.this.run(LightTimer.this);
			// run() may have called stop(); checking again keeps a stopped timer from posting
			// itself anew.
			if (mRunning) {
				mHandler.postDelayed(this, mInterval);
			}
		}
	};

	public abstract void run(LightTimer timer);

	/**
	 * Starts, or restarts, the timer; the first run comes after one interval.
	 */
	public void startTimer(long interval) {
		// Drops a pending tick so that a restart never leaves two chains running.
		mHandler.removeCallbacks(mTick);
		mInterval = interval;
		mRunning = true;
		mHandler.postDelayed(mTick, interval);
	}

	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mTick);
	}
}
