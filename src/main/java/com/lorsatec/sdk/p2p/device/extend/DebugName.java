/*
 * Topic numbers double as indexes into the name table, so each constant must equal its name's
 * position there; the short overload passes an empty message to the full one, which writes
 * "cls.method msg".
 */
package com.lorsatec.sdk.p2p.device.extend;

import android.util.Log;

/**
 * Debug log topics. Debug writes one line at debug level, tagged with the topic's name.
 */
public class DebugName {
    public static final int ACTIVITY_LIFE_CYCLE = 0;
    public static final int AUDIO_NOTIFICATION = 1;
    public static final int CONNECT_INFO = 2;
    public static final int FOUR_QUADS = 3;
    public static final int GPL_Announcement = 4;
    public static final int INTERCOM = 5;
    public static final int LIGHTING = 6;
    public static final int LIGHT_SWITCH = 7;
    public static final int LONG_CLICK_TO_CENTER = 8;
    public static final int QUICK_ACTION = 9;
    public static final int SENSOR_INFO = 10;
    public static final int SENSOR_QUANT = 11;
    public static final int VIDEO_DISPLAY = 12;
    public static final int WIZARD = 13;

    /**
     * Order must match the constants above; index 4 holds "GPL_Announcement", so topic 4 logs
     * under that tag.
     */
    private static final String[] NAMES = { "ACTIVITY_LIFE_CYCLE", "AUDIO_NOTIFICATION", "CONNECT_INFO",
            "FOUR_QUADS", "GPL_Announcement", "INTERCOM", "LIGHTING", "LIGHT_SWITCH", "LONG_CLICK_TO_CENTER",
            "QUICK_ACTION", "SENSOR_INFO", "SENSOR_QUANT", "VIDEO_DISPLAY", "WIZARD" };

    public static void Debug(int topic, String method, String cls) {
        // With an empty message the line still ends in a space, e.g. "Main.onCreate ".
        Debug(topic, method, cls, "");
    }

    public static void Debug(int topic, String method, String cls, String msg) {
        // Numbers outside 0 to 13, such as -1 or 14, fall back to the tag "DEBUG" instead of
        // throwing.
        String tag = topic >= 0 && topic < NAMES.length ? NAMES[topic] : "DEBUG";
        Log.d(tag, cls + "." + method + " " + msg);
    }
}
