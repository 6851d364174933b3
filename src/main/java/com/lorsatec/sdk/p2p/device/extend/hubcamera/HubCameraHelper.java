/*
 * Manages sub-cameras behind a hub device through IO-control commands 0xA000 to 0xA005. Building
 * the helper registers it as the device's listener, and each request method sends a 16-byte
 * command carrying a channel. onRecvIOCtrlData keeps the list reply in remoteListResp, folds
 * firmware and parameter replies into that list, and then calls the subclass hooks. A list reply
 * must arrive before the lookup methods or the firmware-reply handling can use the stored list,
 * and finishHelper unregisters the listener.
 */
package com.lorsatec.sdk.p2p.device.extend.hubcamera;

import android.util.Log;

import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLMultiDeviceGetNewFwInfo;

import java.util.Arrays;
import java.util.List;

public abstract class HubCameraHelper implements IRecvIOCtrlListener {
    private String TAG = HubCameraHelper.class.getSimpleName();

    public final static int MULTI_DEVICE_ADD = 0xA000;
    public final static int MULTI_DEVICE_REMOVE = 0xA001;
    public final static int MULTI_DEVICE_GET_LIST = 0xA002;
    public final static int MULTI_DEVICE_SET_PARAMETER = 0xA003;
    public final static int MULTI_DEVICE_GET_PARAMETER = 0xA004;
    public final static int MULTI_DEVICE_GET_NEW_FW_INFO = 0xA005;

    private P2PDev m_curCamera = null;
    /**
     * Holds the latest parsed list reply. It is null until the first MULTI_DEVICE_GET_LIST answer,
     * and each later answer replaces it whole, dropping the parameters and firmware info the old
     * list held.
     */
    private Ex_IOCTRLRemoteCameraList  remoteListResp=null;

    public HubCameraHelper(P2PDev curCamera) {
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

    /**
     * Reads through remoteListResp, so it needs a list reply to have arrived first; the same holds
     * for the other accessors that use it.
     */
    public Ex_IOCTRLRemoteCameraList.MultiDeviceInfo getCameraDeviceInfo(int channel) {
        return remoteListResp.getDeviceInfo(channel);
    }

    public Ex_IOCTRLRemoteCameraParameters getCameraParameter(int channel) {
        return  remoteListResp.getParameter(channel);
    }

    public  int getHubCameraList() {
        Log.d(TAG, "getHubCameraList: ");
        return setCommandToSubCamera(0, MULTI_DEVICE_GET_LIST);
    }

    public int getRemoteCameraCount(){
        return  remoteListResp.getCount();
    }

    public Ex_IOCTRLRemoteCameraList.MultiDeviceInfo getSubCameraDeviceInfoByIndex(int index){
        return remoteListResp.getDeviceInfoByIndex(index);
    }

    public int getSubCameraNewFwInfo(int channel){
        return setCommandToSubCamera(channel, MULTI_DEVICE_GET_NEW_FW_INFO);
    }

    public int getSubCameraParameters(int channel){
        return setCommandToSubCamera(channel, MULTI_DEVICE_GET_PARAMETER);
    }

    @Override
    public void onRecvIOCtrlData(int protocol_id, Object object, byte[] data) {
        switch (protocol_id) {
            case MULTI_DEVICE_GET_NEW_FW_INFO: {
                // Firmware replies that arrive before any list reply are dropped, and the hook is
                // not called for them.
                if (remoteListResp == null) {
                    return;
                }

                Ex_IOCTRLMultiDeviceGetNewFwInfo fwInfo = new Ex_IOCTRLMultiDeviceGetNewFwInfo(data);
                remoteListResp.setNewFwInfo(fwInfo.getChannel(), fwInfo.getFwVersion(), fwInfo.getMcuVersion());
                getSubCameraNewFirmwareInfo(fwInfo);
                break;
            }
            case MULTI_DEVICE_GET_LIST: {
                remoteListResp = new Ex_IOCTRLRemoteCameraList(data);
                // The subclass receives the internal device list itself, not a copy.
                getSubCameraDataResponse(remoteListResp.getDevices());
                break;
            }
            case MULTI_DEVICE_GET_PARAMETER:{
                com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraParameters parameters =
                        new com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraParameters(data);
                // Parameters are cached only once a list exists, but the success check below runs
                // either way.
                if (remoteListResp != null) {
                    remoteListResp.addParameter(parameters);
                }
                // The hook fires only when the reply's result byte is 1; failed replies are still
                // cached.
                if (parameters.getResultSuccess()){
                    getSubCameraParametersResponse(parameters);
                }
                break;
            }
            default:
                break;
        }
    }

    public int removeSubCamera(int channel) {
        Log.d(TAG, "removeSubCamera: channel = " +channel);
        return setCommandToSubCamera(channel, MULTI_DEVICE_REMOVE);
    }

    public abstract void getSubCameraDataResponse(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> subList);

    public void getSubCameraNewFirmwareInfo(Ex_IOCTRLMultiDeviceGetNewFwInfo fwInfo){

    }
    public void getSubCameraParametersResponse(Ex_IOCTRLRemoteCameraParameters parameters){

    }

    public int  setCommandToSubCamera(int channel, int command) {
        // When the device is not both connected and authorized, this returns -5000 without
        // sending; otherwise it returns the send's own result. The payload is 16 zero bytes with
        // the channel in byte 0.
        if (m_curCamera.isConnected() && m_curCamera.isAuthorized()) {
            byte[] cmd = new byte [16];
            Arrays.fill(cmd, (byte)0x0);
            cmd[0] = (byte) channel;
            return m_curCamera.sendIOCtrl_outer(command, cmd, cmd.length);
        }
        return -5000;
    }

    public int setSubCameraParameters(Ex_IOCTRLRemoteCameraParameters parameters){
        Log.d(TAG, "setSubCameraParameters: ");
        if (m_curCamera.isConnected() && m_curCamera.isAuthorized() && parameters != null){
            // Each getData call builds a new 256-byte array, so the length passed is always 256.
            return m_curCamera.sendIOCtrl_outer(MULTI_DEVICE_SET_PARAMETER, parameters.getData(), parameters.getData().length);
        }
        return  -5000;
    }

    public void updatePirSensitivity(int channel, int sensitivityDayLevel) {
        Log.d(TAG, "updateDetectMode: channel = " +channel + "  sensitivityDayLevel = "+ sensitivityDayLevel);
        // Edits the cached parameters object in place before sending, so the cache holds the new
        // sensitivity whatever the send returns, and that result is discarded. Nothing happens
        // when no parameters are cached for the channel.
        Ex_IOCTRLRemoteCameraParameters parameters = getCameraParameter(channel);
        if (parameters != null){
            parameters.setPirSensitivityDay(sensitivityDayLevel);
            setSubCameraParameters(parameters);
        }
    }


}
