package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Session report 101 that a camera sends after a connection (32 bytes): [0..3] most users it
 * serves, [4..7] users connected now, rest 0.
 */
public class Ex_IOCTRLGetOnetDevInfoResp {
    public static final int LEN = 32;

    private final int user_active;

    public Ex_IOCTRLGetOnetDevInfoResp(byte[] data, int offset) {
        user_active = Packet.byteArrayToInt_Little(data, offset + 4);
    }

    public int getUser_active() { return user_active; }
}
