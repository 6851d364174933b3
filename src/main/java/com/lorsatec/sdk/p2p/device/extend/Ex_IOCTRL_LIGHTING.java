/*
 * Keeps one lighting state that setData fills from a reply and getBytes turns back into a 16-byte
 * payload. The setters and changeToNextMode change that state in between. Mode and schedule
 * changes live only in these fields until getBytes is called.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

/**
 * Lighting state, sent with P2PDev.sendIOCtrl_LightingControl and read from reply 211 (16 bytes):
 * [0] status (0 off, 1 on, 2 auto, 3 dimmed), [1] brightness 0-100, [2] auto mode, [3..4] on
 * time hour and minute, [5..6] off time hour and minute, [7..15] 0.
 */
public class Ex_IOCTRL_LIGHTING {
    public static final int LEN = 16;
    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;
    public static final int STATUS_AUTO = 2;

    private final P2PDev mDevice;
    private int status;
    private int brightness;
    private int autoMode;
    private int onHour, onMinute, offHour, offMinute;

    public Ex_IOCTRL_LIGHTING(P2PDev device) {
        mDevice = device;
    }

    public void setData(byte[] data) {
        // A missing reply, or one shorter than 7 bytes, keeps the current state.
        if (data == null || data.length < 7) return;
        status = data[0] & 0xFF;
        brightness = data[1] & 0xFF;
        autoMode = data[2] & 0xFF;
        onHour = data[3] & 0xFF;
        onMinute = data[4] & 0xFF;
        offHour = data[5] & 0xFF;
        offMinute = data[6] & 0xFF;
    }

    /**
     * Bytes 7 to 15 stay 0, and values above 255 keep only their low 8 bits.
     */
    public byte[] getBytes() {
        byte[] data = new byte[LEN];
        data[0] = (byte) status;
        data[1] = (byte) brightness;
        data[2] = (byte) autoMode;
        data[3] = (byte) onHour;
        data[4] = (byte) onMinute;
        data[5] = (byte) offHour;
        data[6] = (byte) offMinute;
        return data;
    }

    /**
     * Off, then on, then auto, then off again.
     */
    public void changeToNextMode() {
        // Status 3 (dimmed), or any other value outside 0 to 2, also goes to off.
        status = status == STATUS_OFF ? STATUS_ON : status == STATUS_ON ? STATUS_AUTO : STATUS_OFF;
    }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public int getBrightness() { return brightness; }

    public void setBrightness(int brightness) { this.brightness = brightness; }

    public void setAutoMode(int autoMode) { this.autoMode = autoMode; }

    /**
     * Only hour and minute are copied and the Ex_schedule object is not kept, so changing it later
     * has no effect here.
     */
    public void setScheduleOn(Ex_schedule on) {
        onHour = on.hour;
        onMinute = on.minute;
    }

    public void setScheduleOff(Ex_schedule off) {
        offHour = off.hour;
        offMinute = off.minute;
    }
}
