package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * 16-byte head in front of every audio or video frame: [0..1] codec, [2] flag (0 I-frame, 1
 * P-frame), [3] camera index, [4] online users, [5..7] 0, [8..11] timestamp in ms (unsigned),
 * [12..15] payload length. All numbers little-endian.
 */
public class AVFrameHead {
    public static final int LEN_HEAD = 16;

    private int flag;
    private long timeStamp;

    public void setData(byte[] data, int offset) {
        flag = data[offset + 2] & 0xFF;
        timeStamp = Packet.byteArrayToInt_Little(data, offset + 8) & 0xFFFFFFFFL;
    }

    public int getFlag() { return flag; }

    public long getTimeStamp() { return timeStamp; }
}
