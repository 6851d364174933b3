package com.lorsatec.sdk.general;

/**
 * Counts down from millisInFuture, calling {@link #onTick(long)} every countDownInterval and
 * {@link #onFinish()} at the end, on the thread (with a Looper) that created it; {@link #cancel()}
 * also works from inside onTick.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
