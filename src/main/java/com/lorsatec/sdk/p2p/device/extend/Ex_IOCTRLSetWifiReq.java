package com.lorsatec.sdk.p2p.device.extend;

/**
 * Wi-Fi setting request 29 (68 bytes): [0..31] SSID, [32..63] password, [64] mode, [65] enctype
 * (as in Ex_SWifiAp), [66..67] 0. The reply 30 carries [0] 0-2 on success.
 */
public class Ex_IOCTRLSetWifiReq {
    public static final int LEN = 68;

    public static byte[] toBytes(byte[] ssid, byte mode, byte enctype, byte[] password) {
        byte[] data = new byte[LEN];
        System.arraycopy(ssid, 0, data, 0, Math.min(ssid.length, 32));
        System.arraycopy(password, 0, data, 32, Math.min(password.length, 32));
        data[64] = mode;
        data[65] = enctype;
        return data;
    }
}
