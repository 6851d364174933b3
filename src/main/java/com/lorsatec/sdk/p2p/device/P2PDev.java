package com.lorsatec.sdk.p2p.device;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.lorsatec.sdk.p2p.device.extend.Ex_DayTime_t;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLLightSwitch;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import p2plink.P2PLink;

/**
 * One camera of the device list: its stored identity, its P2P session (through the P2P library),
 * the connection state codes, the IOCTRL requests and replies, and what the device-info reply
 * tells about it.
 * <p>
 * Connection states, reported to every AV listener as updateAVInfo(code, this, arg1, arg2) and
 * kept for getConnInfo(): 5001 connecting, 5002 no network, 5003 unknown DID, 5004 wrong
 * password, 5005 connection failed, 5006 session closed, 5008 device busy (arg1 = seconds to
 * wait), 5009 connected. Replies reach every IOCTRL listener as onRecvIOCtrlData(code, this,
 * data), on the P2P library's thread.
 */
public class P2PDev implements P2PLink.Listener {
    private static final String TAG = "P2PDev";

    public static final int CONN_INFO_CONNECTING = 5001;
    public static final int CONN_INFO_NO_NETWORK = 5002;
    public static final int CONN_INFO_UNKNOWN_DEVICE = 5003;
    public static final int CONN_INFO_WRONG_PASSWORD = 5004;
    public static final int CONN_INFO_CONNECT_FAIL = 5005;
    public static final int CONN_INFO_SESSION_CLOSED = 5006;
    public static final int CONN_INFO_WAIT = 5008;
    public static final int CONN_INFO_CONNECTED = 5009;

    /** IOCTRL codes of the requests P2PDev builds itself. */
    private static final int IOCTRL_DEVINFO_REQ = 5;
    private static final int IOCTRL_DEVINFO_RESP = 6;
    private static final int IOCTRL_ALARM_ON_OFF_REQ = 17;
    private static final int IOCTRL_ALARM_ON_OFF_RESP = 18;
    private static final int IOCTRL_ADMIN_AUTH_REQ = 47;
    private static final int IOCTRL_SENSOR_LIST_REQ = 180;
    private static final int IOCTRL_LIGHTING_SET_REQ = 210;
    private static final int IOCTRL_LIGHTING_GET_REQ = 212;
    private static final int IOCTRL_INSTANT_ALARM_GET_REQ = 213;
    private static final int IOCTRL_INSTANT_ALARM_SET_REQ = 215;
    private static final int IOCTRL_EXTEND_SETTING_REQ = 234;
    private static final int IOCTRL_DOORBELL_SOUND_REQ = 238;
    private static final int IOCTRL_SET_TIME_REQ = 250;
    private static final int IOCTRL_RELAY_TRIGGER_REQ = 254;
    private static final int IOCTRL_DOOR_CHIME_REQ = 256;
    private static final int IOCTRL_WK_LIGHTING_SET_REQ = 536;
    private static final int IOCTRL_WK_LIGHTING_GET_REQ = 538;

    /** DIDs of the Ov-series battery cameras and doorbells (the "SensorCam" devices) start so. */
    private static final String OV_SERIAL_PREFIX = "OVS";

    private static volatile boolean networkAvailable = true;

    private long _id = -1;
    private String cam_name = "";
    private String dev_id1 = "";
    private String uid = "";
    private String view_pwd = "";
    private String modelOfDevInfo = "";
    private String lowerMac = "";
    private boolean cloudBinded;
    private Bitmap snapshot;
    private volatile boolean waitApConnected;
    private volatile boolean enterLiveView;

    public ModelHelperSDK mParam = new ModelHelperSDK("");
    private Ex_IOCTRLDeviceInfoResp deviceInfo = new Ex_IOCTRLDeviceInfoResp();
    private boolean emailAlert;
    private boolean eventNotify;
    private boolean emailWithJPEG;

    private final List<IAVListener> avListeners = new CopyOnWriteArrayList<>();
    private final List<IRecvIOCtrlListener> ioCtrlListeners = new CopyOnWriteArrayList<>();

    private final Object connLock = new Object();
    private Thread connThread;
    private volatile P2PLink.Session session;
    private volatile int connInfo = 0;
    private volatile int viewPwdWrong = 0;

    private ActivityManager activityManager;
    private String packageName;
    private int backgroundSeconds;
    private Thread backgroundWatch;

    // ------------------------------------------------------------------ process-wide

    public static void initAll() {
        P2PLink.initialize();
    }

    public static void deinitAll() {
        P2PLink.deinitialize();
    }

    public static void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }

    public static boolean checkOvSerial(String did) {
        return did != null && did.trim().toUpperCase(Locale.US).startsWith(OV_SERIAL_PREFIX);
    }

    public static boolean checkSensorCam(String did) {
        return checkOvSerial(did);
    }

    /**
     * The Wi-Fi a camera opens while it is being set up: "HD-…" or "SensorCam-…".
     */
    public static boolean isCameraAp(String ssid) {
        return ssid != null && (ssid.startsWith("HD-") || ssid.startsWith("SensorCam-"));
    }

    // ------------------------------------------------------------------ identity

    public long get_id() { return _id; }

    public void set_id(long id) { _id = id; }

    public String getCam_name() { return cam_name; }

    public void setCam_name(String name) { cam_name = name == null ? "" : name; }

    public String getDev_id1() { return dev_id1; }

    public void setDev_id1(String did) { dev_id1 = did == null ? "" : did; }

    /**
     * Builds the id the P2P library connects to from the DID.
     */
    public void assembleUID() {
        uid = dev_id1.trim().toUpperCase(Locale.US);
    }

    public String getView_pwd() { return view_pwd; }

    public void setView_pwd(String pwd) { view_pwd = pwd == null ? "" : pwd; }

    public String getModelOfDevInfo() { return modelOfDevInfo; }

    /**
     * Sets the model string and with it the capability table.
     */
    public void setModelOfDevInfo(String model) {
        modelOfDevInfo = model == null ? "" : model;
        mParam = new ModelHelperSDK(modelOfDevInfo);
    }

    public String getLowerMac() { return lowerMac; }

    public void setCloudBinded(boolean binded) { cloudBinded = binded; }

    public Bitmap getSnapshot() { return snapshot; }

    public void setSnapshot(Bitmap bmp) { snapshot = bmp; }

    public ModelHelperSDK getParam() { return mParam; }

    public Ex_IOCTRLDeviceInfoResp getDeviceInfo() { return deviceInfo; }

    // ------------------------------------------------------------------ files

    /**
     * Folder of this camera's downloads, ending with "/".
     */
    public String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyCamera/" + dev_id1 + "/";
    }

    /**
     * File name of an event's download: "video_" and the local time yyyyMMddHHmmss.
     */
    public String parseVideoName(long utcTimeMs) {
        return "video_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(utcTimeMs));
    }

    public String getVideoSubName() {
        return mParam.getVideoSubName();
    }

    public void deleteAllDownloadFiles() {
        deleteTree(new File(getStoragePath()));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Folder of this camera's cloud downloads, without the final "/".
     */
    public String getCloudFolderPath() {
        return getStoragePath() + "cloud";
    }

    /**
     * The cloud download of an event: "photo_<time>-<n>.jpg" for photos (recordType 1),
     * "video_<time>.mp4" for videos, time as local yyyyMMddHHmmss.
     */
    public String getCloudFilePath(long time, int recordType, int photoNumber) {
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
        String name = recordType == 1 ? "photo_" + stamp + "-" + photoNumber + ".jpg" : "video_" + stamp + ".mp4";
        return getCloudFolderPath() + "/" + name;
    }

    // ------------------------------------------------------------------ listeners

    public void regAVListener(IAVListener listener) {
        if (listener != null && !avListeners.contains(listener)) avListeners.add(listener);
    }

    public void unregAVListener(IAVListener listener) {
        avListeners.remove(listener);
    }

    public void regRecvIOCtrlListener(IRecvIOCtrlListener listener) {
        if (listener != null && !ioCtrlListeners.contains(listener)) ioCtrlListeners.add(listener);
    }

    public void unregRecvIOCtrlListener(IRecvIOCtrlListener listener) {
        ioCtrlListeners.remove(listener);
    }

    private void reportAV(int code, int arg1, int arg2) {
        for (IAVListener l : avListeners) l.updateAVInfo(code, this, arg1, arg2);
    }

    /**
     * A connection state: kept for getConnInfo and reported to the AV listeners. A closed session
     * also reaches the IOCTRL listeners that are no AV listeners (ScheduleHelper waits for it).
     */
    private void reportConn(int code, int arg1) {
        connInfo = code;
        Log.d(TAG, dev_id1 + " connection " + code);
        reportAV(code, arg1, 0);
        if (code == CONN_INFO_SESSION_CLOSED) {
            for (IRecvIOCtrlListener l : ioCtrlListeners) {
                if (!(l instanceof IAVListener && avListeners.contains(l))) l.onRecvIOCtrlData(code, this, null);
            }
        }
    }

    // ------------------------------------------------------------------ connection

    /**
     * Connects on a thread of its own after delayMs; does nothing while connecting or connected.
     */
    public void startConn(final int delayMs) {
        synchronized (connLock) {
            if (isConnected() || (connThread != null && connThread.isAlive())) return;
            connThread = new Thread(() -> connect(delayMs), "P2PDev-" + dev_id1);
            connThread.start();
        }
    }

    private void connect(int delayMs) {
        reportConn(CONN_INFO_CONNECTING, 0);
        try {
            if (delayMs > 0) Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            return;
        }
        if (!networkAvailable) {
            reportConn(CONN_INFO_NO_NETWORK, 0);
            return;
        }
        if (uid.isEmpty()) assembleUID();
        P2PLink.initialize();
        P2PLink.Session s;
        try {
            s = P2PLink.connect(uid, view_pwd, this);
        } catch (P2PLink.LinkException e) {
            switch (e.getCode()) {
                case P2PLink.ER_UNKNOWN_DID:
                    reportConn(CONN_INFO_UNKNOWN_DEVICE, 0);
                    break;
                case P2PLink.ER_WRONG_PASSWORD:
                    viewPwdWrong = 1;
                    reportConn(CONN_INFO_WRONG_PASSWORD, 0);
                    break;
                case P2PLink.ER_DEVICE_BUSY:
                    reportConn(CONN_INFO_WAIT, e.getRetrySeconds());
                    break;
                default:
                    reportConn(CONN_INFO_CONNECT_FAIL, 0);
                    break;
            }
            return;
        }
        synchronized (connLock) {
            if (Thread.currentThread().isInterrupted() || connThread != Thread.currentThread()) {
                s.close();
                return;
            }
            session = s;
        }
        viewPwdWrong = 0;
        reportConn(CONN_INFO_CONNECTED, 0);
        s.start();
    }

    /**
     * Ends the session and any connection attempt. With waitForEnd the call returns only after
     * the attempt's thread has ended. The state becomes 5006 unless it tells of an error.
     */
    public void stopConn(boolean waitForEnd) {
        Thread t;
        P2PLink.Session s;
        synchronized (connLock) {
            t = connThread;
            connThread = null;
            s = session;
            session = null;
        }
        if (t != null) t.interrupt();
        if (s != null) s.close();
        if (connInfo == CONN_INFO_CONNECTING || connInfo == CONN_INFO_CONNECTED) connInfo = CONN_INFO_SESSION_CLOSED;
        if (waitForEnd && t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops a connection attempt in progress; an open session stays.
     */
    public void breakAllConnect() {
        Thread t;
        synchronized (connLock) {
            if (session != null) return;
            t = connThread;
            connThread = null;
        }
        if (t != null) t.interrupt();
        if (connInfo == CONN_INFO_CONNECTING) connInfo = CONN_INFO_SESSION_CLOSED;
    }

    /**
     * Cleans up after a session that the app found broken.
     */
    public void abnormalDisconn() {
        stopConn(false);
        connInfo = CONN_INFO_SESSION_CLOSED;
    }

    public boolean isConnected() {
        P2PLink.Session s = session;
        return s != null && !s.isClosed();
    }

    /**
     * The device accepted the view password for the open session.
     */
    public boolean isAuthorized() {
        return isConnected();
    }

    public int getConnInfo() {
        return connInfo;
    }

    /**
     * 1 when the device refused the view password at the last attempt, else 0.
     */
    public int isViewPwdOK() {
        return viewPwdWrong;
    }

    public boolean getWaitApConnected() { return waitApConnected; }

    public void setWaitApConnected(boolean wait) { waitApConnected = wait; }

    public boolean getEnterLiveView() { return enterLiveView; }

    public void setEnterLiveView(boolean enter) { enterLiveView = enter; }

    /**
     * Ends the session once the app has been in the background for the given seconds.
     */
    public void enableDisconnectInBackground(ActivityManager am, String pkg, int seconds) {
        activityManager = am;
        packageName = pkg;
        backgroundSeconds = seconds;
        synchronized (connLock) {
            if (backgroundWatch != null) return;
            backgroundWatch = new Thread(this::watchBackground, "P2PDev-bg-" + dev_id1);
            backgroundWatch.setDaemon(true);
            backgroundWatch.start();
        }
    }

    private void watchBackground() {
        int background = 0;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            background = isInBackground() && isConnected() ? background + 1 : 0;
            if (background >= backgroundSeconds) {
                stopConn(false);
                background = 0;
            }
        }
    }

    private boolean isInBackground() {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.processName.equals(packageName)) {
                return p.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ IOCTRL

    /**
     * Sends len bytes of data (data may be null with len 0). Returns the bytes sent, or -1 when
     * there is no session.
     */
    public int sendIOCtrl_outer(int type, byte[] data, int len) {
        P2PLink.Session s = session;
        if (s == null) return -1;
        byte[] payload = new byte[Math.max(0, len)];
        if (data != null) System.arraycopy(data, 0, payload, 0, Math.min(payload.length, data.length));
        return s.sendIOCtrl(type, payload);
    }

    @Override
    public void onIOCtrl(int type, byte[] data) {
        if (type == IOCTRL_DEVINFO_RESP && data != null) {
            Ex_IOCTRLDeviceInfoResp info = new Ex_IOCTRLDeviceInfoResp();
            info.setData(data, 0);
            deviceInfo = info;
            if (!info.getModel().isEmpty() && !info.getModel().equals(modelOfDevInfo)) setModelOfDevInfo(info.getModel());
            lowerMac = info.getLowerMac();
        } else if (type == IOCTRL_ALARM_ON_OFF_RESP && data != null && data.length >= 3) {
            emailAlert = data[0] == 1;
            eventNotify = data[1] == 1;
            emailWithJPEG = data[2] == 1;
        }
        for (IRecvIOCtrlListener l : ioCtrlListeners) l.onRecvIOCtrlData(type, this, data);
    }

    @Override
    public void onSessionClosed() {
        synchronized (connLock) {
            session = null;
        }
        reportConn(CONN_INFO_SESSION_CLOSED, 0);
    }

    public void requestDeviceInfo() {
        sendIOCtrl_outer(IOCTRL_DEVINFO_REQ, new byte[4], 4);
    }

    public void getExtendSetting() {
        sendIOCtrl_outer(IOCTRL_EXTEND_SETTING_REQ, new byte[4], 4);
    }

    /**
     * Sets the device clock to the phone's time (8 bytes, Ex_DayTime_t in UTC).
     */
    public void syncDateTime() {
        byte[] data = Ex_DayTime_t.toBytes(System.currentTimeMillis());
        sendIOCtrl_outer(IOCTRL_SET_TIME_REQ, data, data.length);
    }

    /**
     * Releases the advanced-settings lock that a successful admin login (47) took.
     */
    public void snedAuthenticateAdminPasswordUnlock() {
        byte[] data = new byte[40];
        data[32] = 1;
        sendIOCtrl_outer(IOCTRL_ADMIN_AUTH_REQ, data, data.length);
    }

    /**
     * E-mail and event alarms: get reads them (reply 18), otherwise they are set. The reply is
     * also kept for isEmailAlert, isEventNotify and isEmailWithJPEG.
     */
    public int sendIOCtrl_on_off(boolean get, byte emailAlarm, byte eventAlarm, boolean jpeg) {
        byte[] data = new byte[8];
        data[0] = (byte) (get ? 1 : 0);
        data[1] = emailAlarm;
        data[2] = eventAlarm;
        data[3] = (byte) (jpeg ? 1 : 0);
        return sendIOCtrl_outer(IOCTRL_ALARM_ON_OFF_REQ, data, data.length);
    }

    public int sendIOCtrl_LightControl(boolean on) {
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = (byte) (on ? 1 : 0);
        return sendIOCtrl_outer(Ex_IOCTRLLightSwitch.REQ, data, data.length);
    }

    public int sendIOCtrl_LightingControl(byte[] lighting) {
        return sendIOCtrl_outer(IOCTRL_LIGHTING_SET_REQ, lighting, lighting.length);
    }

    public void sendIOCtrl_fetchLightingSetting() {
        sendIOCtrl_outer(IOCTRL_LIGHTING_GET_REQ, new byte[8], 8);
    }

    public void sendIOCtrl_WkLightingSetting(byte[] setting) {
        sendIOCtrl_outer(IOCTRL_WK_LIGHTING_SET_REQ, setting, setting.length);
    }

    public void sendIOCtrl_fetchWkLightingSetting() {
        sendIOCtrl_outer(IOCTRL_WK_LIGHTING_GET_REQ, new byte[8], 8);
    }

    public void sendIOCtrl_fetchInstantAlarmStatus() {
        sendIOCtrl_outer(IOCTRL_INSTANT_ALARM_GET_REQ, new byte[8], 8);
    }

    public void sendIOCtrl_InstantAlarm(byte[] startOrStop) {
        sendIOCtrl_outer(IOCTRL_INSTANT_ALARM_SET_REQ, startOrStop, startOrStop.length);
    }

    public void sendIOCtrl_fetchSensorList() {
        sendIOCtrl_outer(IOCTRL_SENSOR_LIST_REQ, new byte[8], 8);
    }

    /**
     * Doorbell ringtone (1-based track) and volume; the reply is 231.
     */
    public void setDoorBellSetting(int track, int volume) {
        sendIOCtrl_outer(IOCTRL_DOORBELL_SOUND_REQ, new byte[] { (byte) track, (byte) volume, 0, 0 }, 4);
    }

    /**
     * How long the two locks and the doorbell relay switch, in seconds; the reply is 255.
     */
    public void setRelayTriggerSetting(int relay1, int relay2, int relay3) {
        sendIOCtrl_outer(IOCTRL_RELAY_TRIGGER_REQ, new byte[] { (byte) relay1, (byte) relay2, (byte) relay3, 0 }, 4);
    }

    /**
     * The tune of the RF433 door chime; the reply is 257.
     */
    public void setRF433DoorChimeTrack(int track) {
        sendIOCtrl_outer(IOCTRL_DOOR_CHIME_REQ, new byte[] { (byte) track, 0, 0, 0 }, 4);
    }

    // ------------------------------------------------------------------ capabilities

    public boolean isOvSerial() {
        return checkOvSerial(dev_id1);
    }

    public boolean isSensorCam() {
        return checkSensorCam(dev_id1);
    }

    /**
     * A doorbell: an RVDP model, or an Ov-series device whose model names a doorbell ("DDV…").
     */
    public boolean isDdv() {
        return mParam.isRVDP() || (isOvSerial() && modelOfDevInfo.toUpperCase(Locale.US).startsWith("DDV"));
    }

    /**
     * The Ov-series doorbell with trigger settings and relays ("DDV-Y…").
     */
    public boolean isYaleDdv() {
        return isOvSerial() && modelOfDevInfo.toUpperCase(Locale.US).startsWith("DDV-Y");
    }

    private boolean isOvCamera() {
        return isOvSerial() && !isDdv();
    }

    public boolean isAudioSupported() { return mParam.isSupportAudio(); }

    public boolean isBatterySupported() { return isOvSerial(); }

    public boolean isBiDirectionalIntercomSupported() {
        return mParam.isSupportBiDirectionalIntercom() || (isOvSerial() && isDdv());
    }

    public boolean isBrightnessSupported() { return isOvSerial(); }

    public boolean isChangePasswordSupported() { return mParam.isSupportModifyDeviceSecurityCode(); }

    public boolean isCloudSupported() { return isOvSerial() || mParam.isSupportCloud(); }

    public boolean isDoorbellSettingSupported() { return isOvSerial() && isDdv(); }

    public boolean isEventListSupported() { return isOvSerial() || mParam.isSupportSDCardSetting(); }

    public boolean isFirmwareUpdateSupported() { return isOvSerial() || mParam.isSupportFirmwareUpgrade(); }

    public boolean isGetExtendSettingSupported() { return isOvSerial(); }

    public boolean isMotionDetectSupported() { return isOvCamera(); }

    public boolean isMultipleChannelSupported() { return mParam.getCameraChannelList().length > 1; }

    public boolean isNightModeSupported() { return isOvCamera(); }

    public boolean isPhotoRecordSupported() { return isOvCamera(); }

    public boolean isPirSettingSupported() { return isOvCamera(); }

    public boolean isRF433DoorChimeSupported() { return isOvSerial() && isDdv(); }

    public boolean isRelayTriggerSupported() { return isYaleDdv(); }

    public boolean isRingSupported() { return isOvSerial() && isDdv(); }

    public boolean isSensorSettingSupported() { return isOvSerial(); }

    public boolean isSetupWizardSupported() { return isOvSerial(); }

    public boolean isStatusLedSupported() { return isOvSerial(); }

    public boolean isSystemSettingSupported() { return isOvSerial(); }

    public boolean isWakeButtonSettingSupported() { return isOvCamera(); }

    public boolean isWakeUpSupported() { return isOvSerial(); }

    public boolean isNewFirmware() { return deviceInfo.isNewFirmware(); }

    public boolean isEmailAlert() { return emailAlert; }

    public boolean isEventNotify() { return eventNotify; }

    public boolean isEmailWithJPEG() { return emailWithJPEG; }

    /**
     * -1 unknown (no device info yet, or no battery), 0 on battery, 1 on an adapter.
     */
    public int getBatteryMode() { return deviceInfo.getBatteryMode(); }

    /**
     * The frame rate the device is set to, 0 when it reports none.
     */
    public int getFrameRateSetting() { return deviceInfo.getFramerate(); }
}
