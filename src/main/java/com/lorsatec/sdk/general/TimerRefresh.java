package com.lorsatec.sdk.general;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls {@link IUpdate#onTimerUpdate()} on the main thread every period, from one period after
 * {@link #startTimer(int)} until {@link #stopTimer()}, which may be called from any thread.
 */
public class TimerRefresh {
	public interface IUpdate {
		void onTimerUpdate();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final IUpdate mUpdate;
	private volatile Runnable mTick = null;

	public TimerRefresh(IUpdate update) {
		mUpdate = update;
	}

	public synchronized void startTimer(final int periodMs) {
		stopTimer();
		mTick = new Runnable() {
			@Override
			public void run() {
				if (mTick != this)
					return;
				mHandler.postDelayed(this, periodMs);
				mUpdate.onTimerUpdate();
			}
		};
		mHandler.postDelayed(mTick, periodMs);
	}

	public synchronized void stopTimer() {
		if (mTick != null) {
			mHandler.removeCallbacks(mTick);
			mTick = null;
		}
	}
}
