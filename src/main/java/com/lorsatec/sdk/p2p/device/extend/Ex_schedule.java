package com.lorsatec.sdk.p2p.device.extend;

/**
 * A time of day at which the lighting turns on or off.
 */
public class Ex_schedule {
    public int hour;
    public int minute;

    public Ex_schedule(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }
}
