package com.velvalia.sensor;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of the given animation once and calls onAnimationComplete when their total
 * duration has passed. stop() cancels the pending completion; reset() also rewinds to the first
 * frame.
 */
abstract class PairingAnimation extends AnimationDrawable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable completion = () -> onAnimationComplete();
	private int totalDuration = 0;

	PairingAnimation(AnimationDrawable frames) {
		for (int i = 0; i < frames.getNumberOfFrames(); i++) {
			addFrame(frames.getFrame(i), frames.getDuration(i));
			totalDuration += frames.getDuration(i);
		}
		setOneShot(true);
	}

	@Override
	public void start() {
		super.start();
		handler.removeCallbacks(completion);
		handler.postDelayed(completion, totalDuration);
	}

	@Override
	public void stop() {
		super.stop();
		handler.removeCallbacks(completion);
	}

	void reset() {
		stop();
		selectDrawable(0);
	}

	abstract void onAnimationComplete();
}
