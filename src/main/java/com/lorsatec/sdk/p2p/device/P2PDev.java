package com.lorsatec.sdk.p2p.device;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.extend.AVFrameHead;
import com.lorsatec.sdk.p2p.device.extend.Ex_DayTime_t;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLLightSwitch;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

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
 * <p>
 * Audio and video (startAV): frames are queued in two FIFOs and decoded on threads of their own;
 * each video frame goes to the AV listeners as updateVFrame(bitmap, this), or with hardware
 * decoding into the Surface given by setSurface. AV codes: 5011 no frame, 5111 sessions (arg1)
 * and link (arg2: 0 direct, 1 relay), 5112 frame size (arg1 width, arg2 height), 5113 camera
 * index (arg2), 5114 SD record status (arg2: 0 idle, 1 recording, 3 no SD card), 5115 one frame
 * received, 5210 snapshot taken, 5211 playback ended, 5213 video stopped.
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

    public static final int AV_NO_FRAME = 5011;
    public static final int AV_SESSION_INFO = 5111;
    public static final int AV_FRAME_SIZE = 5112;
    public static final int AV_CAMERA_INDEX = 5113;
    public static final int AV_RECORD_STATUS = 5114;
    public static final int AV_FRAME = 5115;
    public static final int AV_SNAPSHOT = 5210;
    public static final int AV_PLAYBACK_END = 5211;
    public static final int AV_VIDEO_STOPPED = 5213;
    /** startIntercom: another phone holds the device's speaker. */
    public static final int ER_INTERCOM_BUSY = -5004;

    /** Audio and video: request 300 (16 bytes: [0] command, [1] channel, [2] quality, [3] 1 video +
     * 2 audio, [8..15] event time as Ex_DayTime_t), status 301 ([0] kind, [1] value), playback
     * and download answers 8 (Ex_IOCTRLPlayRecordResp), download data 306 ([0..3] packet, file bytes). */
    private static final int IOCTRL_AV_REQ = 300;
    private static final int IOCTRL_AV_STATUS = 301;
    private static final int IOCTRL_RECORD_PLAYCONTROL_RESP = 8;
    private static final int IOCTRL_DOWNLOAD_DATA = 306;
    private static final int AV_START_LIVE = 1;
    private static final int AV_STOP = 2;
    private static final int AV_VIDEO_ON = 3;
    private static final int AV_VIDEO_OFF = 4;
    private static final int AV_AUDIO_ON = 5;
    private static final int AV_AUDIO_OFF = 6;
    private static final int AV_SPEAK_START = 7;
    private static final int AV_SPEAK_STOP = 8;
    private static final int AV_CHANNEL = 9;
    private static final int AV_QUALITY = 10;
    private static final int AV_RECORD = 11;
    private static final int AV_PLAYBACK = 12;
    private static final int AV_DOWNLOAD = 13;
    private static final int AV_PAUSE = 14;
    private static final int AV_RESUME = 15;
    private static final int AV_CANCEL_DOWNLOAD = 16;
    private static final int STATUS_CHANNEL = 1;
    private static final int STATUS_RECORD = 2;
    private static final int STATUS_SPEAKER = 3;
    private static final int STATUS_SESSION = 4;
    private static final int MODE_LIVE = 1;
    private static final int MODE_PLAYBACK = 2;
    private static final int MODE_DOWNLOAD = 3;
    private static final int NO_FRAME_MS = 8000;
    private static final int AUDIO_RATE = 8000;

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

    private final FIFO fifoVideo = new FIFO();
    private final FIFO fifoAudio = new FIFO();
    private volatile int avMode;
    private volatile int camIndex;
    private volatile boolean hwDecode;
    private volatile Surface surface;
    private volatile boolean needDropPFrame;
    private volatile boolean soundOn = true;
    private volatile boolean videoOn;
    private volatile int audioOutputMode;
    private volatile boolean playbackPause;
    private volatile boolean playbackEnd;
    private volatile boolean getRealPic;
    private volatile boolean oneShot;
    private Thread videoThread;
    private Thread audioThread;
    private volatile long totalReceived;
    private volatile long avStartMs;
    private volatile long lastFrameMs;
    private int frameWidth;
    private int frameHeight;
    private volatile float intercomAmp = 1f;
    private volatile boolean intercomOn;
    private Thread intercomThread;
    private volatile CountDownLatch speakerAnswer;
    private volatile int speakerResult;
    private File downloadFile;
    private File downloadPart;
    private FileOutputStream downloadOut;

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
        if (type == IOCTRL_AV_STATUS) {
            onAVStatus(data);
            return;
        }
        if (type == IOCTRL_DOWNLOAD_DATA) {
            writeDownload(data);
            return;
        }
        if (type == IOCTRL_RECORD_PLAYCONTROL_RESP && data != null && data.length >= 12) {
            onPlayRecord(new Ex_IOCTRLPlayRecordResp(data, 0).getCmd());
        } else if (type == IOCTRL_DEVINFO_RESP && data != null) {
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
        endAV();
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

    // ------------------------------------------------------------------ audio and video

    /**
     * mode 1 live view of camera camIndex, 2 playback of the event recorded at startTime, 3
     * download of that event to getStoragePath() + parseVideoName(startTime) +
     * getVideoSubName(). Audio comes with playback and download.
     */
    public void startAV(int mode, int camIndex, long startTime, boolean video) {
        startAV(mode, camIndex, startTime, video, mode != MODE_LIVE);
    }

    public void startAV(int mode, int camIndex, long startTime, boolean video, boolean sound) {
        beginAV(mode, camIndex, 0, startTime, video, sound, HwH264Decoder.isUseHardwareDecoer());
    }

    /**
     * Live view of a channel; quality 0 is the full picture, 3 a smaller one for a cell of the
     * quad view. enterLiveViewType tells where the live view was opened from.
     */
    public void startAV(int streamType, int quality, byte channel, long startTime, int enterLiveViewType, boolean sound) {
        beginAV(streamType, channel, quality, startTime, true, sound, HwH264Decoder.isUseHardwareDecoer());
    }

    /**
     * As above, with the decoding path chosen by the caller (hwDecode: into the Surface).
     */
    public void startAV(int streamType, int quality, byte channel, long startTime, boolean sound, boolean hwDecode) {
        beginAV(streamType, channel, quality, startTime, true, sound, hwDecode);
    }

    private synchronized void beginAV(int mode, int channel, int quality, long time, boolean video, boolean sound, boolean hw) {
        if (!isConnected()) return;
        endAV();
        avMode = mode;
        camIndex = channel;
        hwDecode = hw;
        videoOn = video;
        playbackEnd = false;
        playbackPause = false;
        avStartMs = lastFrameMs = System.currentTimeMillis();
        totalReceived = 0;
        frameWidth = frameHeight = 0;
        if (mode == MODE_DOWNLOAD) openDownload(time);
        if (mode == MODE_DOWNLOAD && downloadOut == null) {
            avMode = 0;
            manuel_stopDownload(true); // the device's 19 ends the caller's download
            return;
        }
        videoThread = new Thread(this::videoLoop, "P2PDev-video-" + dev_id1);
        audioThread = new Thread(this::audioLoop, "P2PDev-audio-" + dev_id1);
        videoThread.start();
        audioThread.start();
        int command = mode == MODE_PLAYBACK ? AV_PLAYBACK : mode == MODE_DOWNLOAD ? AV_DOWNLOAD : AV_START_LIVE;
        sendAV(command, channel, quality, (video ? 1 : 0) | (sound ? 2 : 0), time);
    }

    public void stopAV() {
        sendAV(AV_STOP, camIndex, 0, 0, 0);
        endAV();
    }

    private synchronized void endAV() {
        avMode = 0;
        oneShot = false;
        getRealPic = false;
        if (videoThread != null) videoThread.interrupt();
        if (audioThread != null) audioThread.interrupt();
        videoThread = audioThread = null;
        fifoVideo.removeAll();
        fifoAudio.removeAll();
        closeDownload(false);
        stopIntercom(false);
    }

    private int sendAV(int command, int channel, int quality, int flags, long time) {
        byte[] data = new byte[16];
        data[0] = (byte) command;
        data[1] = (byte) channel;
        data[2] = (byte) quality;
        data[3] = (byte) flags;
        if (time > 0) System.arraycopy(Ex_DayTime_t.toBytes(time), 0, data, 8, Ex_DayTime_t.LEN);
        return sendIOCtrl_outer(IOCTRL_AV_REQ, data, data.length);
    }

    /** 1 while audio and video are started. */
    public int getAVChannelStatus() {
        return avMode != 0 ? 1 : 0;
    }

    public void startVideo() {
        videoOn = true;
        lastFrameMs = System.currentTimeMillis();
        if (connInfo == AV_VIDEO_STOPPED) connInfo = CONN_INFO_CONNECTED;
        sendAV(AV_VIDEO_ON, camIndex, 0, 0, 0);
    }

    public void stopVideo() {
        videoOn = false;
        sendAV(AV_VIDEO_OFF, camIndex, 0, 0, 0);
        connInfo = AV_VIDEO_STOPPED;
        reportAV(AV_VIDEO_STOPPED, 0, 0);
    }

    /** Plays the device's audio or keeps it silent. */
    public void setSound(boolean on) {
        soundOn = on;
    }

    public void startAudio() {
        soundOn = true;
        sendAV(AV_AUDIO_ON, camIndex, 0, 0, 0);
    }

    public void stopAudio() {
        sendAV(AV_AUDIO_OFF, camIndex, 0, 0, 0);
        fifoAudio.removeAll();
    }

    /** 0 the loudspeaker, 1 the earpiece. */
    public void setAudioOutputMode(int mode) {
        audioOutputMode = mode;
    }

    /** Hardware decoding draws into this Surface; null detaches it. */
    public void setSurface(Surface s) {
        surface = s;
    }

    /** While set, P-frames are dropped before decoding (a pan/tilt move is under way). */
    public void setNeedDropPFrame(boolean drop) {
        needDropPFrame = drop;
    }

    /** Live view of another channel (the device answers 5113); sound follows the flag. */
    public void sendIOCtrl_chgCamIndex(int index, boolean sound) {
        camIndex = index;
        lastFrameMs = System.currentTimeMillis();
        sendAV(AV_CHANNEL, index, 0, 0, 0);
        sendAV(sound ? AV_AUDIO_ON : AV_AUDIO_OFF, index, 0, 0, 0);
    }

    /** A smaller picture for a slow link: quality 0 full, 3 the smallest. */
    public void sendIOCtrl_PlayVideo(int channel, int quality, int flags) {
        sendAV(AV_QUALITY, channel, quality, flags, 0);
    }

    /** Starts or stops recording on the device's SD card (the device answers 5114). */
    public void manualRecord() {
        sendAV(AV_RECORD, camIndex, 0, 0, 0);
    }

    /** 1 pauses, 2 resumes the playback (reply 8). */
    public void sendIOCtrl_playback(int command) {
        sendAV(command == 1 ? AV_PAUSE : AV_RESUME, camIndex, 0, 0, 0);
    }

    public void setPlaybackPause(boolean pause) {
        playbackPause = pause;
    }

    /** The device has sent the whole recording: 5211 follows once the last frame is shown. */
    public void setPlaybackEnd(boolean end) {
        playbackEnd = end;
    }

    /**
     * Stops a download and drops what was written; notifyDevice also stops the device's sending
     * (it answers 8 with 19).
     */
    public void manuel_stopDownload(boolean notifyDevice) {
        if (notifyDevice) sendAV(AV_CANCEL_DOWNLOAD, camIndex, 0, 0, 0);
        closeDownload(false);
    }

    public long getTotalReceiveAvData() {
        return totalReceived;
    }

    public long getAvgReceiveAvDataBps() {
        long ms = System.currentTimeMillis() - avStartMs;
        return ms > 0 ? totalReceived * 1000 / ms : 0;
    }

    public int getFifoVideo() {
        return fifoVideo.getNum();
    }

    public int getFifoAudio() {
        return fifoAudio.getNum();
    }

    /**
     * Takes one picture for the device list: the next frame becomes getSnapshot() and 5210 is
     * reported. Without a running stream a short one is started for it.
     */
    public synchronized void startGetOnePicFromRealStream() {
        if (!isConnected()) return;
        if (avMode == 0) {
            beginAV(MODE_LIVE, 0, 3, 0, true, false, false);
            oneShot = true;
        }
        getRealPic = true;
    }

    public void stopGetOnePicFromRealStream() {
        getRealPic = false;
        if (oneShot) stopAV();
    }

    public boolean isGetRealPic() {
        return getRealPic;
    }

    @Override
    public void onVideoFrame(byte[] frame) {
        if (avMode == 0 || !videoOn) return;
        totalReceived += frame.length;
        lastFrameMs = System.currentTimeMillis();
        fifoVideo.addLast(2, frame, frame.length);
        reportAV(AV_FRAME, 0, 0);
    }

    @Override
    public void onAudioFrame(byte[] frame) {
        if (avMode == 0) return;
        totalReceived += frame.length;
        fifoAudio.addLast(1, frame, frame.length);
    }

    private void onAVStatus(byte[] data) {
        if (data == null || data.length < 3) return;
        int value = data[1] & 0xFF;
        switch (data[0]) {
            case STATUS_CHANNEL:
                camIndex = value;
                reportAV(AV_CAMERA_INDEX, 0, value);
                break;
            case STATUS_RECORD:
                reportAV(AV_RECORD_STATUS, 0, value);
                break;
            case STATUS_SPEAKER:
                speakerResult = value;
                CountDownLatch answer = speakerAnswer;
                if (answer != null) answer.countDown();
                break;
            case STATUS_SESSION:
                reportAV(AV_SESSION_INFO, value, data[2] & 0xFF);
                break;
            default:
                break;
        }
    }

    /** Reply 8: 4 the recording ended, 20 the download is complete, 19 and 240 on a failure. */
    private void onPlayRecord(int cmd) {
        if (cmd == 4) playbackEnd = true;
        else if (cmd == 20) closeDownload(true);
        else if (cmd == 19 || cmd >= 240) closeDownload(false);
    }

    private void videoLoop() {
        AVFrameHead head = new AVFrameHead();
        boolean noFrameReported = false;
        boolean endReported = false;
        while (!Thread.currentThread().isInterrupted() && avMode != 0) {
            byte[] frame = fifoVideo.removeHead();
            if (frame == null) {
                if (avMode == MODE_PLAYBACK && playbackEnd && !endReported) {
                    endReported = true;
                    reportAV(AV_PLAYBACK_END, 0, 0);
                }
                if (avMode == MODE_LIVE && videoOn && !noFrameReported
                        && System.currentTimeMillis() - lastFrameMs > NO_FRAME_MS) {
                    noFrameReported = true;
                    reportAV(AV_NO_FRAME, 0, 0);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            noFrameReported = false;
            head.setData(frame, 0);
            if (needDropPFrame && head.getFlag() != 0) continue;
            Bitmap bmp = BitmapFactory.decodeByteArray(frame, AVFrameHead.LEN_HEAD, frame.length - AVFrameHead.LEN_HEAD);
            if (bmp == null || avMode == 0) continue;
            if (bmp.getWidth() != frameWidth || bmp.getHeight() != frameHeight) {
                frameWidth = bmp.getWidth();
                frameHeight = bmp.getHeight();
                reportAV(AV_FRAME_SIZE, frameWidth, frameHeight);
            }
            if (hwDecode) {
                drawInto(surface, bmp);
            } else {
                for (IAVListener l : avListeners) l.updateVFrame(bmp, this);
            }
            if (getRealPic) {
                getRealPic = false;
                snapshot = bmp;
                if (oneShot) stopAV();
                reportAV(AV_SNAPSHOT, 0, 0);
            }
        }
    }

    private void drawInto(Surface target, Bitmap bmp) {
        if (target == null || !target.isValid()) return;
        try {
            Canvas canvas = target.lockCanvas(null);
            try {
                canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            } finally {
                target.unlockCanvasAndPost(canvas);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "surface gone: " + e);
            if (surface == target) surface = null;
        }
    }

    private void audioLoop() {
        AudioTrack track = null;
        try {
            while (!Thread.currentThread().isInterrupted() && avMode != 0) {
                byte[] frame = fifoAudio.removeHead();
                if (frame == null) {
                    Thread.sleep(10);
                    continue;
                }
                if (!soundOn) continue;
                if (track == null) {
                    int stream = audioOutputMode == 1 ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                    int size = Math.max(AudioTrack.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), 4000);
                    track = new AudioTrack(stream, AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                    track.play();
                }
                track.write(frame, AVFrameHead.LEN_HEAD, frame.length - AVFrameHead.LEN_HEAD);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            if (track != null) track.release();
        }
    }

    /**
     * Talks through the device's speaker with the phone's microphone. Returns 0 when the device
     * took the intercom, -5004 while another phone holds it, -1 without an answer or session.
     */
    public int startIntercom() {
        if (!isConnected()) return -1;
        if (intercomOn) return 0;
        if (!askSpeaker(AV_SPEAK_START, 3)) return -1;
        if (speakerResult != 0) return ER_INTERCOM_BUSY;
        intercomOn = true;
        intercomThread = new Thread(this::intercomLoop, "P2PDev-intercom-" + dev_id1);
        intercomThread.start();
        return 0;
    }

    /**
     * Ends the intercom; notifyDevice also frees the device's speaker and returns once the device
     * has answered (the end of the session or of the stream frees it anyway).
     */
    public void stopIntercom(boolean notifyDevice) {
        boolean wasOn = intercomOn;
        intercomOn = false;
        Thread t = intercomThread;
        intercomThread = null;
        if (t != null) t.interrupt();
        if (wasOn && notifyDevice) askSpeaker(AV_SPEAK_STOP, 1);
    }

    /** Sends a speaker command and waits for the device's answer; false without one. */
    private boolean askSpeaker(int command, int seconds) {
        CountDownLatch answer = new CountDownLatch(1);
        speakerAnswer = answer;
        if (sendAV(command, camIndex, 0, 0, 0) < 0) return false;
        try {
            return answer.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Gain of the phone's microphone for the intercom, e.g. 2.0 to 5.0. */
    public void setIntercomAmp(float amp) {
        intercomAmp = amp;
    }

    private void intercomLoop() {
        int size = Math.max(AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2000);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) return;
            record.startRecording();
            byte[] pcm = new byte[2000];
            while (intercomOn && !Thread.currentThread().isInterrupted()) {
                int n = record.read(pcm, 0, pcm.length);
                if (n <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                byte[] frame = new byte[AVFrameHead.LEN_HEAD + n];
                frame[0] = (byte) 0x8C;
                frame[3] = (byte) camIndex;
                System.arraycopy(Packet.intToByteArray_Little(n), 0, frame, 12, 4);
                for (int i = 0; i + 1 < n; i += 2) {
                    int v = (int) ((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8) * intercomAmp);
                    v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                    frame[AVFrameHead.LEN_HEAD + i] = (byte) v;
                    frame[AVFrameHead.LEN_HEAD + i + 1] = (byte) (v >> 8);
                }
                P2PLink.Session s = session;
                if (s == null || s.sendAudio(frame) < 0) break;
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            record.release();
        }
    }

    private synchronized void openDownload(long time) {
        File folder = new File(getStoragePath());
        folder.mkdirs();
        downloadFile = new File(folder, parseVideoName(time) + getVideoSubName());
        downloadPart = new File(folder, downloadFile.getName() + ".part");
        try {
            downloadOut = new FileOutputStream(downloadPart);
        } catch (IOException e) {
            Log.w(TAG, "download file: " + e);
            downloadOut = null;
        }
    }

    private synchronized void writeDownload(byte[] data) {
        if (downloadOut == null || data == null || data.length < 4) return;
        totalReceived += data.length;
        try {
            downloadOut.write(data, 4, data.length - 4);
        } catch (IOException e) {
            Log.w(TAG, "download write: " + e);
            manuel_stopDownload(true);
        }
    }

    /** Closes the download file; a complete one takes its name, an incomplete one is deleted. */
    private synchronized void closeDownload(boolean complete) {
        if (downloadOut == null) return;
        try {
            downloadOut.close();
        } catch (IOException e) {
            complete = false;
        }
        downloadOut = null;
        if (complete) downloadPart.renameTo(downloadFile);
        else downloadPart.delete();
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
