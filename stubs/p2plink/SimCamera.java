package p2plink;

import java.util.ArrayList;
import java.util.List;

/**
 * One simulated camera of the stand-in network and everything it keeps: identity, passwords,
 * Wi-Fi, SD card events, schedules, arm state, lights, sensors, settings and, for a hub, its
 * sub-cameras. SimRequests answers requests from this state; access is synchronized on the camera.
 */
public class SimCamera {
    public static final int MAX_SESSIONS = 4;

    public static final String KIND_CAMERA = "camera";
    public static final String KIND_OV = "ov";
    public static final String KIND_DOORBELL = "doorbell";
    public static final String KIND_HUB = "hub";

    public final String did;
    public final String model;
    public final String kind;
    public String password;
    public String adminPassword;
    public String name;
    public boolean online;
    public final int width;
    public final int height;

    public int fwVersion = 0x01020304;
    public int mcuVersion = 0x01000002;
    public boolean newFirmware;
    /** Firmware update: the size and MD5 that 85 announced, the image 87 brought, ready once whole. */
    public int fwSize;
    public String fwMd5;
    public java.io.ByteArrayOutputStream fwImage;
    public boolean fwReady;
    /** Cloud storage plan: category, events kept, overwrite, expiry date. */
    public String cloudCategory = "Basic";
    public int cloudReserveEvents = 30;
    public boolean cloudOverwrite = true;
    public String cloudExpiry = "2030-12-31";
    public final byte[] mac = new byte[6];
    public int sdTotalMb = 29800;
    public int sdFreeMb = 18420;
    public String wifiSsid = "FarmNet";
    public String wifiPassword = "barn-door-7";
    /** Access points the camera sees: SSID, enctype (as in Ex_SWifiAp), signal. */
    public final List<Object[]> wifiAps = new ArrayList<>();

    public static class Event {
        public int channel;
        public long time;
        public int type;
        public int status;
        /** Length of the recording in seconds. */
        public int seconds;

        public Event(int channel, long time, int type, int seconds) {
            this.channel = channel;
            this.time = time;
            this.type = type;
            this.seconds = seconds;
        }
    }

    public final List<Event> events = new ArrayList<>();

    /** Schedule records, 52 bytes each as the app sends them; the id is in bytes 0 to 3. */
    public final List<byte[]> schedules = new ArrayList<>();
    public int nextScheduleId = 1;

    public boolean armed;
    public int sirenDuring = 1;
    public int sirenVolume = 2;
    public boolean lightOn;
    public final byte[] lighting = { 2, 60, 1, 18, 0, 6, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public final byte[] wkLighting = { 2, 80, 3, 0, 1, 0, 3, 5, 2, 0, 0, 0, 0, 0, 0, 0 };
    public boolean alarming;
    public int lockMode;
    public boolean emailAlert;
    public boolean eventNotify = true;
    public boolean emailJpeg;
    /** Camera clock minus phone clock, set by a time sync. */
    public long clockOffsetMs;
    /** 32-byte entries of reply 181: three PTZ presets, then the paired sensors. */
    public final List<byte[]> sensors = new ArrayList<>();
    /** Whether a new sensor answers the camera's pairing call (false: out of range, 183 refuses). */
    public boolean newSensorAnswers = true;
    /** Pan/tilt moves since the camera was last sent home (calibrate). */
    public final List<Integer> ptMoves = new ArrayList<>();

    /** Ov series: the settings part of the device info, offsets 120 to 143 of reply 6. */
    public final byte[] ovSettings = new byte[24];
    /** Ov series: the extended settings of reply 235. */
    public final byte[] extend = new byte[48];
    /** Ov series: the door chime is busy (ringing) and refuses a new track, 257 with 0xFF. */
    public boolean doorChimeBusy;

    /** Advanced settings of the other cameras: video flip and environment mode (23, 25), brightness
     *  (128, 130), time zone and daylight saving (54, 56), motion sensitivity and alarm interval as
     *  sent, 100 less the slider (75, 77), and the doorbell's outdoor bell (156, 159). */
    public int videoFlip;
    public int environmentMode = 1;
    public int brightness = 128;
    public String timeZone = "GMT+01:00";
    public boolean daylightSaving;
    public int motionSensitivity = 40;
    public int motionInterval = 70;
    public boolean outdoorBell = true;

    /** Device-side recording to the SD card (manual record). */
    public boolean recording;
    /** The session whose intercom audio the speaker plays, and the audio bytes it received. */
    public P2PLink.Session speaker;
    public long intercomBytes;

    /** Requests with no effect of their own, kept as last sent. */
    public final java.util.Map<Integer, byte[]> settings = new java.util.HashMap<>();

    public static class SubCamera {
        public int channel;
        public String model;
        public int fwVersion = 0x01000003;
        public int mcuVersion = 0x01000001;
        public int battery;
        public boolean charging;
        /** An off or unreachable camera sends no pictures. */
        public boolean online = true;
        /** The 256-byte parameter block of 0xA004; the name is at 8 to 39. */
        public final byte[] params = new byte[256];
    }

    public final List<SubCamera> subCameras = new ArrayList<>();

    final List<P2PLink.Session> sessions = new ArrayList<>();
    /** The session that holds the advanced-settings lock (admin login 47), or null. */
    public P2PLink.Session adminLock;

    SimCamera(String did, String password, String adminPassword, String model, String kind, String name,
              int width, int height) {
        this.did = did;
        this.password = password;
        this.adminPassword = adminPassword;
        this.model = model;
        this.kind = kind;
        this.name = name;
        this.width = width;
        this.height = height;
        this.online = true;
        for (int i = 0; i < 6; i++) mac[i] = (byte) (did.hashCode() >>> (i * 5));
        mac[0] = 0x02;
    }

    public boolean isOv() {
        return KIND_OV.equals(kind);
    }

    public boolean isHub() {
        return KIND_HUB.equals(kind);
    }

    void onSessionEnd(P2PLink.Session session) {
        if (adminLock == session) adminLock = null;
        if (speaker == session) speaker = null;
    }

    /**
     * Ends every session, as a reboot or power loss does.
     */
    public synchronized void dropSessions() {
        for (P2PLink.Session s : new ArrayList<>(sessions)) s.drop();
    }

    /**
     * A hub's camera loses its radio link: it sends no more pictures, and every session gets the
     * event notification 12 with event type 176 for its channel.
     */
    public synchronized void loseSubCamera(int channel) {
        synchronized (subCameras) { // pictures stop before the notice below goes out
            for (SubCamera s : subCameras) if (s.channel == channel) s.online = false;
        }
        byte[] b = new byte[16];
        SimRequests.le(b, 0, channel);
        SimRequests.le(b, 4, 176);
        for (P2PLink.Session s : sessions) s.send(12, b);
    }
}
