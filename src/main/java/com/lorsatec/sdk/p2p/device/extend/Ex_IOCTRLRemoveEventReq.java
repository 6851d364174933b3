package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Request to remove one event (IOCTRL 108, 16 bytes, reply 109): [0..3] camera index, [4..11]
 * event time as Ex_DayTime_t in UTC, [12] event type, [13] status, [14..15] 0.
 */
public class Ex_IOCTRLRemoveEventReq {
    public static final int LEN = 16;

    public static byte[] parseConent(int camIndex, long timeMs, byte event, int status) {
        byte[] b = new byte[LEN];
        System.arraycopy(Packet.intToByteArray_Little(camIndex), 0, b, 0, 4);
        System.arraycopy(Ex_DayTime_t.toBytes(timeMs), 0, b, 4, Ex_DayTime_t.LEN);
        b[12] = event;
        b[13] = (byte) status;
        return b;
    }
}
