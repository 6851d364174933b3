package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

/**
 * The light switch (GPIO) state. Request REQ 192 (8 bytes: [0] 0 get / 1 set, [1] 1 on), reply
 * 193 ([0] 1 on, 0 off).
 */
public class Ex_IOCTRLLightSwitch {
    public static final int REQ = 192;

    private final P2PDev mDevice;
    private int lightStatus;

    public Ex_IOCTRLLightSwitch(P2PDev device) {
        mDevice = device;
    }

    public int sendIOCtrl_fetchLightSetting() {
        return mDevice.sendIOCtrl_outer(REQ, new byte[8], 8);
    }

    public void setData(byte[] data) {
        if (data != null && data.length > 0) lightStatus = data[0] & 0xFF;
    }

    public int getLightStatus() { return lightStatus; }
}
