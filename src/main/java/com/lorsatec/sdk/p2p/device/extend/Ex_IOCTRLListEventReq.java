package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Event-list request (IOCTRL 10, 24 bytes): [0..3] camera index, [4..11] start and [12..19] end
 * as Ex_DayTime_t in UTC, [20] event type, [21] status, [22..23] 0. The reply is 11.
 */
public class Ex_IOCTRLListEventReq {
    public static final int LEN = 24;

    public static byte[] parseConent(int camIndex, long startMs, long endMs, byte event, byte status) {
        byte[] b = new byte[LEN];
        System.arraycopy(Packet.intToByteArray_Little(camIndex), 0, b, 0, 4);
        System.arraycopy(Ex_DayTime_t.toBytes(startMs), 0, b, 4, Ex_DayTime_t.LEN);
        System.arraycopy(Ex_DayTime_t.toBytes(endMs), 0, b, 12, Ex_DayTime_t.LEN);
        b[20] = event;
        b[21] = status;
        return b;
    }
}
