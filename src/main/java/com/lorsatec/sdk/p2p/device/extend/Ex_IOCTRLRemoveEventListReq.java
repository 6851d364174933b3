package com.lorsatec.sdk.p2p.device.extend;

/**
 * Request to remove every event of a time range (IOCTRL 106, reply 107), with the layout of
 * Ex_IOCTRLListEventReq.
 */
public class Ex_IOCTRLRemoveEventListReq {

    public static byte[] parseConent(int camIndex, long startMs, long endMs, byte event, byte status) {
        return Ex_IOCTRLListEventReq.parseConent(camIndex, startMs, endMs, event, status);
    }
}
