/*
 * Reads the settings of a battery camera or doorbell out of the device-info buffer it inherits.
 * Each getter decodes one fixed offset on each call, so the values change only when that buffer
 * does.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The settings part of device-info reply 6, as the battery cameras and doorbells of the Ov series
 * report it (layout in Ex_IOCTRLDeviceInfoResp).
 */
public class Ex_IOCTRLSensorCamDeviceInfoResp extends Ex_IOCTRLDeviceInfoResp {

    /**
     * SSID and password are fixed 32-byte text fields at offsets 56 and 88.
     */
    public String getSsid() { return Packet.byteArrayToString(data, 56, 32); }

    public String getPassword() { return Packet.byteArrayToString(data, 88, 32); }

    public int getBrightness() { return u8(120); }

    public int getSavingTime() { return u8(121); }

    public int getRing() { return u8(122); }

    public int getRecCycle() { return u8(124); }

    public int getSensorFrequency() { return u8(125); }

    public int getResolution() { return u8(126); }

    public int getDoorBellTrack() { return u8(127); }

    public int getDoorBellVolume() { return u8(128); }

    /**
     * Index 0 to 2 maps to bytes 129 to 131, so index 1 reads byte 130; any other index gives 0
     * without touching the buffer.
     */
    public int getRelayTrigger(int index) { return index >= 0 && index < 3 ? u8(129 + index) : 0; }

    public int getRF433DCTracks() { return u8(132); }

    public int getSdcardOverwrite() { return u8(133); }

    public int getRecordMode() { return u8(134); }

    /**
     * This flag and the ones below are true only for the exact value 1, so a 2 reads as false.
     */
    public boolean getWifiWakeUpSwitch() { return u8(135) == 1; }

    public boolean isNotifyEnable() { return u8(136) == 1; }

    public boolean isMotionDetect() { return u8(137) == 1; }

    public boolean isWhiteLightEnabled() { return u8(138) == 1; }

    public boolean isBlueAndRedLightEnabled() { return u8(139) == 1; }

    /**
     * Reads two bytes at 140 little-endian and masks them to 0..65535: 0x20 then 0x4E gives 20000.
     */
    public int getBitRate() { return Packet.byteArrayToShort_Little(data, 140) & 0xFFFF; }
}
