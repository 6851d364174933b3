/*
 * Turns listener calls from the P2P layer into Handler messages, then rebuilds each message as a
 * P2PDevData.Callback on the handler's thread and passes it to the abstract onCallback. Callers
 * post through onRecvIOCtrlData, updateAVInfo, updateAVInfo2 and updateVFrame, each packing its
 * arguments into a Message. handleMessage unpacks them into the Callback. Subclasses only
 * implement onCallback.
 */
package com.lorsatec.sdk.p2p.device;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public abstract class P2PDevHandler implements IRecvIOCtrlListener, IAVListener {

    /**
     * Created without an explicit Looper, so it binds to the constructing thread's Looper; the
     * subclass must be constructed on a thread that has one, and onCallback runs there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            P2PDevHandler.this.handleMessage(msg);
            return true;
        }
    });

    private void handleMessage(Message msg) {
        P2PDevData.Callback callback = new P2PDevData.Callback();
        callback.setCode(msg.what);

        Bundle bundle = msg.getData();
        if (null != bundle) {
            byte[] data = bundle.getByteArray("data");
            if (data != null && data.length > 0) {
                callback.setData(data);
            }

            try {
                // A bundle entry under "img" of another Parcelable type throws ClassCastException,
                // which is logged and leaves img null.
                Bitmap img = bundle.getParcelable("img");
                if (img != null) {
                    callback.setImg(img);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        if (msg.obj instanceof P2PDev) {
            callback.setDev((P2PDev) msg.obj);
        }
        // Messages from onRecvIOCtrlData and updateVFrame never set arg1 or arg2, so their err and
        // val are 0.
        callback.setErr(msg.arg1);
        callback.setVal(msg.arg2);

        Log.d("P2P_DEBUG", "handleMessage");

        onCallback(callback);
    }

    public abstract void onCallback(P2PDevData.Callback callback);

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onRecvIOCtrlData(int code, Object peer, byte[] data) {

        Log.d("P2P_DEBUG", "onRecvIOCtrlData - code: " + code + ", data: " + data);

        Message msg = mHandler.obtainMessage();
        msg.what = code;
        msg.obj = peer;
        // With null data no bundle is attached, and handleMessage leaves the Callback's data null.
        if (null != data) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        mHandler.sendMessage(msg);
    }

    @Override
    public void updateAVInfo(int code, Object obj, int arg1, int arg2) {
        Message msg = mHandler.obtainMessage();
        msg.what = code;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mHandler.sendMessage(msg);
    }

    @Override
    public void updateAVInfo2(int code, Object obj, int arg1, int arg2) {
        // Builds the same message as updateAVInfo.
        Message msg = mHandler.obtainMessage();
        msg.what = code;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    @Override
    public void updateVFrame(Bitmap bmp, Object obj) {
        Message msg = mHandler.obtainMessage();
        // Frame messages always carry code 5210, with the bitmap, if any, delivered in the
        // Callback's img.
        msg.what = 5210;
        if (bmp != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("img", bmp);
            msg.setData(bundle);
        }
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }
}
