/*
 * Asks the connected device for one remote camera's battery state and hands the parsed reply to a
 * subclass through updateBatteryLevel. Building the helper registers it as the device's IO-control
 * listener. getRemoteCameraBatteryInfo sends the request and remembers the channel, and
 * onRecvIOCtrlData decodes replies for that channel. finishHelper has to be called to unregister
 * the listener.
 */
package com.lorsatec.sdk.p2p.device.extend.CameraBatteryInformation;

import android.content.Context;
import android.util.Log;

import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;

public abstract class CameraBatteryInfoHelper  implements IRecvIOCtrlListener {
    private String TAG = CameraBatteryInfoHelper.class.getSimpleName();
    public static final int REMOTE_CAMERA_BATTERY_INFO = 0x9E00;
    private Context mContext = null;
    private P2PDev m_curCamera =null;
    /**
     * Channel of the latest request sent. A reply for any other channel is dropped, so only the
     * answer to the most recent request reaches the callback.
     */
    private int mChannel = 0;

    public CameraBatteryInfoHelper(Context pContext, P2PDev curCamera) {
        Log.d(TAG, "ScheduleHelper: ");
        mContext =pContext;
        m_curCamera = curCamera;
        regRecvIOCtrlListener();
    }

    private void regRecvIOCtrlListener(){
        Log.d(TAG, "regRecvIOCtrlListener: ");
        m_curCamera.regRecvIOCtrlListener(this);
    }

    private void unregRecvIOCtrlListener(){
        Log.d(TAG, "unregRecvIOCtrlListener: ");
        m_curCamera.unregRecvIOCtrlListener(this);
    }

    public void finishHelper(){
        Log.d(TAG, "finish: ");
        unregRecvIOCtrlListener();
    }


    public int  getRemoteCameraBatteryInfo(int channel) {
        Log.d(TAG, "getRemoteCameraBatteryInfo: channel = " +channel);
        // When the device is not both connected and authorized, this returns -5000 without sending
        // and leaves mChannel unchanged. Otherwise it returns whatever sendIOCtrl_outer reports.
        if (m_curCamera.isConnected() && m_curCamera.isAuthorized()) {
            mChannel =channel;
            byte[] cmd = new byte [16];
            Arrays.fill(cmd, (byte)0x0);
            // The request is 16 zero bytes with the channel in byte 0, so a channel above 255
            // keeps only its low 8 bits.
            cmd[0] = (byte) channel;
             return m_curCamera.sendIOCtrl_outer(REMOTE_CAMERA_BATTERY_INFO, cmd, cmd.length);
        }
        return -5000;
    }


    public abstract void updateBatteryLevel(int deviceId, boolean isCharge, int batteryLevel);
    @Override
    public void onRecvIOCtrlData(int protocol_id, Object object, byte[] data) {
        switch (protocol_id) {
            case REMOTE_CAMERA_BATTERY_INFO:
                // Replies shorter than 16 bytes are ignored before parsing, because the parser
                // reads bytes 0 to 2 without checking the length.
                if (data == null || data.length < Ex_IOCTRL_RemoteCameraBatteryInfo.LEN_HEAD) {
                    break;
                }
                Ex_IOCTRL_RemoteCameraBatteryInfo batteryInfo = new Ex_IOCTRL_RemoteCameraBatteryInfo(data);
                if(batteryInfo.getChannel() == mChannel) {
                    updateBatteryLevel(mChannel, batteryInfo.isCharging(), batteryInfo.getCapacity());
                }
                break;
            default:
                break;
        }
    }



}
