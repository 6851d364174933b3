package com.lorsatec.sdk.general;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The PIN that locks the app when it starts. The PIN-lock screen stores it with
 * {@link #setPinCode(Context, String)} and turns the lock off with {@link #clearPinCode(Context)}.
 */
public class PinCodeManager {
	private static final String PREFERENCES = "pin_code";
	private static final String KEY_PIN = "pin";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** True while a PIN is stored. */
	public boolean isLockWhenStarting(Context context) {
		return getPreferences(context).getString(KEY_PIN, null) != null;
	}

	public boolean equalsPinCode(Context context, String pin) {
		String stored = getPreferences(context).getString(KEY_PIN, null);
		return stored != null && stored.equals(pin);
	}

	public void setPinCode(Context context, String pin) {
		getPreferences(context).edit().putString(KEY_PIN, pin).apply();
	}

	public void clearPinCode(Context context) {
		getPreferences(context).edit().remove(KEY_PIN).apply();
	}
}
