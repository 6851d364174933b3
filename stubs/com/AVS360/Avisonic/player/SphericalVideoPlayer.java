// Stand-in for the vendor's 360-degree (fish-eye) video renderer, served by no registry. It is a
// plain TextureView: the decoder draws into the view's own surface, so the frames show flat,
// without the spherical projection. A tap goes to the attached handler, if any.
package com.AVS360.Avisonic.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.io.InputStream;

public class SphericalVideoPlayer extends TextureView {

    private Surface decodeSurface;
    private Handler tapHandler;
    private int tapCmd;
    private int tapIndex;

    public SphericalVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reads the lens parameters, which a flat picture does not use. */
    public void setParameter(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        while (in.read(buffer) > 0) {
        }
        in.close();
    }

    /** Makes the decode surface on the view's texture and posts what=1: ready. */
    public void startRendering(SurfaceTexture texture, int width, int height, Handler handler) {
        release();
        decodeSurface = new Surface(texture);
        handler.sendEmptyMessage(1);
    }

    public Surface getVideoDecodeSurface() {
        return decodeSurface;
    }

    public void release() {
        if (decodeSurface != null) {
            decodeSurface.release();
            decodeSurface = null;
        }
    }

    /** The flat picture fills the view at any size and ratio. */
    public void setViewSize(int width, int height) {
    }

    public void setRatio(int ratio) {
    }

    /** A tap sends what=cmd, arg1=index, arg2=1 (single tap) to the handler. */
    public void attachHandler(Handler handler, int cmd, int index) {
        tapHandler = handler;
        tapCmd = cmd;
        tapIndex = index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (tapHandler != null) {
                tapHandler.obtainMessage(tapCmd, tapIndex, 1).sendToTarget();
            } else {
                performClick();
            }
        }
        return true;
    }
}
