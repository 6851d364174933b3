package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Device-info reply 6 (144 bytes), sent for request 5 and once unasked after a connection:
 * <pre>
 * [0..15]   model, e.g. "LC-RCM"          [16..31]  device type, e.g. "IPCAM", "SC", "DDV"
 * [32..35]  firmware version              [36..39]  MCU version (one number per byte, high first)
 * [40..43]  SD card total MB              [44..47]  SD card free MB
 * [48..53]  MAC address                   [54]      power: 0 battery, 1 adapter, 0xFF none
 * [55]      1 when newer firmware exists  [56..87]  Wi-Fi SSID   [88..119] Wi-Fi password
 * [120] brightness 0-255  [121] power-saving time s  [122] ring  [123] frame rate
 * [124] recording cycle min  [125] sensor frequency  [126] resolution  [127] doorbell track
 * [128] doorbell volume  [129..131] relay triggers  [132] RF433 chime track  [133] SD overwrite
 * [134] record mode  [135] Wi-Fi wake-up  [136] notify  [137] motion detect  [138] white light
 * [139] blue/red light  [140..141] bit rate kbps  [142..143] 0
 * </pre>
 * Strings are NUL-padded ASCII; numbers little-endian. Ex_IOCTRLSensorCamDeviceInfoResp reads the
 * settings part.
 */
public class Ex_IOCTRLDeviceInfoResp {
    public static final int LEN = 144;

    protected byte[] data = new byte[LEN];

    public void setData(byte[] buf, int offset) {
        data = new byte[LEN];
        if (buf != null && buf.length > offset) {
            System.arraycopy(buf, offset, data, 0, Math.min(LEN, buf.length - offset));
        }
    }

    protected int u8(int index) {
        return data[index] & 0xFF;
    }

    public String getModel() {
        return Packet.byteArrayToString(data, 0, 16);
    }

    public String getDeviceType() {
        return Packet.byteArrayToString(data, 16, 16);
    }

    public String getFWVersion() {
        return Packet.getVersion_big(Packet.byteArrayToInt_Little(data, 32));
    }

    public String getMcuVersion() {
        return Packet.getVersion_big(Packet.byteArrayToInt_Little(data, 36));
    }

    public int getTotal() {
        return Packet.byteArrayToInt_Little(data, 40);
    }

    public int getFree() {
        return Packet.byteArrayToInt_Little(data, 44);
    }

    public long getTotalSDCardCapacity() {
        return getTotal();
    }

    /**
     * The MAC as twelve lower-case hex digits, "" when the reply had none.
     */
    public String getLowerMac() {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (int i = 48; i < 54; i++) {
            sb.append(String.format("%02x", data[i] & 0xFF));
            any |= data[i] != 0;
        }
        return any ? sb.toString() : "";
    }

    /**
     * 0 on battery, 1 on an adapter, -1 when the device reports no battery or no reply came yet.
     */
    public int getBatteryMode() {
        return u8(54) == 0xFF || getModel().isEmpty() ? -1 : u8(54);
    }

    public boolean isNewFirmware() {
        return u8(55) == 1;
    }

    public int getFramerate() {
        return u8(123);
    }
}
