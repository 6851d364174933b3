package com.lorsatec.sdk.p2p.device;

import android.graphics.Bitmap;

/**
 * Connection and audio/video events of a P2PDev, called on the P2P library's thread. obj is the
 * reporting P2PDev.
 */
public interface IAVListener {

    void updateAVInfo(int code, Object obj, int arg1, int arg2);

    void updateAVInfo2(int code, Object obj, int arg1, int arg2);

    void updateVFrame(Bitmap bmp, Object obj);
}
