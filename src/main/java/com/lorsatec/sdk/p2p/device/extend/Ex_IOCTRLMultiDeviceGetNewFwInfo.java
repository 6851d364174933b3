package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Hub reply 0xA005, the newest firmware for a sub-camera (16 bytes): [0] channel, [1..3] 0,
 * [4..7] firmware and [8..11] MCU version, one number per byte, most significant first.
 */
public class Ex_IOCTRLMultiDeviceGetNewFwInfo {
    private int channel;
    private int fwVersion;
    private int mcuVersion;

    public Ex_IOCTRLMultiDeviceGetNewFwInfo(byte[] data) {
        if (data == null || data.length < 12) return;
        channel = data[0] & 0xFF;
        fwVersion = Packet.byteArrayToInt_Little(data, 4);
        mcuVersion = Packet.byteArrayToInt_Little(data, 8);
    }

    public int getChannel() { return channel; }

    public int getFwVersion() { return fwVersion; }

    public int getMcuVersion() { return mcuVersion; }
}
