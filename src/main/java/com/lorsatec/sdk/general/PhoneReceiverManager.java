package com.lorsatec.sdk.general;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

/**
 * Routes the intercom sound to the speaker or to the phone's receiver (earpiece). While the phone
 * is held to the ear (proximity sensor near) the sound goes to the receiver and the screen is off;
 * when it is taken away the user's choice is restored.
 * States given to the listener: 0 receiver, 1 speaker, 2 speaker restored after the ear.
 */
public class PhoneReceiverManager implements SensorEventListener {
	public interface OnAudioOutputChangeListener {
		void onChange(int state);
	}

	private final AudioManager mAudioManager;
	private final SensorManager mSensorManager;
	private final PowerManager.WakeLock mWakeLock;
	private OnAudioOutputChangeListener mListener = null;
	private int mAudioOutputState = 0;
	private volatile boolean mScreenOffViaProximity = false;

	public PhoneReceiverManager(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
				? pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PhoneReceiverManager:proximity") : null;
	}

	public void start(boolean speakerSelected, OnAudioOutputChangeListener listener) {
		mListener = listener;
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setAudioOutputState(speakerSelected ? 1 : 0);
		Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximity != null)
			mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
		setScreenOff(false);
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mListener = null;
	}

	/** 0 receiver, 1 speaker. */
	public void setAudioOutputState(int state) {
		mAudioOutputState = state;
		if (!mScreenOffViaProximity)
			mAudioManager.setSpeakerphoneOn(state != 0);
	}

	public boolean isScreenOffViaProximity() {
		return mScreenOffViaProximity;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean near = event.values[0] < Math.min(5f, event.sensor.getMaximumRange());
		if (near == mScreenOffViaProximity)
			return;
		setScreenOff(near);
		mAudioManager.setSpeakerphoneOn(!near && mAudioOutputState != 0);
		if (mListener != null)
			mListener.onChange(near ? 0 : (mAudioOutputState != 0 ? 2 : 0));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void setScreenOff(boolean off) {
		mScreenOffViaProximity = off;
		if (mWakeLock == null)
			return;
		if (off && !mWakeLock.isHeld())
			mWakeLock.acquire();
		else if (!off && mWakeLock.isHeld())
			mWakeLock.release();
	}
}
