package com.lorsatec.sdk.p2p.device.extend;

/**
 * The device brightness values behind the five brightness positions of the settings screen.
 */
public class Ex_IOCTRLGetVideoBrightnessResp {
    private static final int[] BRIGHTNESS = { 0, 64, 128, 192, 255 };

    /**
     * The value for a position; a position out of range gives the middle value.
     */
    public int getBrightnessArrayValue(int uiIndex) {
        return uiIndex >= 0 && uiIndex < BRIGHTNESS.length ? BRIGHTNESS[uiIndex] : BRIGHTNESS[2];
    }
}
