package com.lorsatec.sdk.decoder;

/**
 * The process-wide choice between the two video paths: hardware decoding straight into a Surface
 * (TouchedTextureView) or software decoding to Bitmaps (TouchedView). P2PDev reads it when a
 * stream starts.
 */
public class HwH264Decoder {
    private static volatile boolean useHardwareDecode;

    public static void setHardwareDecode(boolean enable) {
        useHardwareDecode = enable;
    }

    public static boolean isUseHardwareDecoer() {
        return useHardwareDecode;
    }
}
