package com.velvalia.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application object. It keeps the app-wide settings (push notifications, hardware decoding)
 * in one preferences file, so every instance and every screen reads the same values.
 */
public class MainApplication extends Application {

    private static final String SETTINGS_FILE = "app_settings";
    private static final String KEY_GCM_NOTIFICATION = "key_gcm_notification_switch";
    private static final String KEY_HW_DECODE = "key_liveview_hw_decode_switch";
    private static final String VALUE_ON = "value_on";
    private static final String VALUE_OFF = "value_off";

    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private SharedPreferences settings() {
        return getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Never null: a key that was never saved reads "value_on" for push notifications and
     * "value_off" for everything else.
     */
    public String getSetting(String key) {
        return settings().getString(key, KEY_GCM_NOTIFICATION.equals(key) ? VALUE_ON : VALUE_OFF);
    }

    public String getPreference(String key) {
        return getSetting(key);
    }

    /**
     * Returns true once the value is written.
     */
    public boolean saveSetting(String key, String value) {
        return settings().edit().putString(key, value).commit();
    }

    public boolean isHwDecodeEnabled() {
        return getSetting(KEY_HW_DECODE).equals(VALUE_ON);
    }

    public boolean isHardwareDecodeEnabled() {
        return isHwDecodeEnabled();
    }
}
