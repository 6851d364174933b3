/*
 * Decodes the 48-byte extended-settings reply into nested holder objects and encodes the smaller
 * set-request payloads from those same holder types. setData fills eight holders that are created
 * once and never replaced, so the getters hand out live objects that a later setData overwrites in
 * place. A caller can read a reply, change fields of the returned holders and pass them to the
 * static parse methods to build a set request.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Extended settings of the Ov-series cameras: reply 235 to request 234 (48 bytes), and the
 * payloads of the set requests 226 (camera), 228/230/232 (PIR, doorbell, wake-button trigger) and
 * 236 (system).
 * <pre>
 * [0..2]   day camera: contrast, brightness, saturation    [3..5] night camera
 * [6..15]  PIR trigger   [16..25] doorbell trigger   [26..35] wake-button trigger
 * [36] system alarm bits (1 enable, 2 low battery, 4 SD error, 8 SD low)   [37] time format
 * [38] battery level   [39] Wi-Fi RSSI (signed)   [40] module status   [41..43] 0
 * [44..47] hardware version (one number per byte, high first)
 * </pre>
 * A trigger is 10 bytes: [0] enable, [1] capture, [2] capture delay s, [3] reset time s, [4] LCD,
 * [5] sensitivity, [6] track, [7] volume, [8] push alarm bits, [9] module alarm bits (1 enable,
 * 2 PIR, 4 doorbell, 8 file done).
 */
public class Ex_IOCTRLSensorCamExtendSettingResp {
    public static final int LEN = 48;
    /**
     * Size of one trigger block; the three blocks sit back to back at offsets 6, 16 and 26.
     */
    private static final int TRIGGER_LEN = 10;

    public static class CameraSetting {
        public int contrast;
        public int brightness;
        public int saturation;
    }

    public static class TriggerAlarm {
        public boolean enable;
        public boolean pir;
        public boolean doorbell;
        public boolean fileDone;

        /**
         * Packs the four flags into the low bits: enable and doorbell give 1|4 = 5.
         */
        int toBits() {
            return (enable ? 1 : 0) | (pir ? 2 : 0) | (doorbell ? 4 : 0) | (fileDone ? 8 : 0);
        }

        /**
         * Only the low four bits are tested, so a sign-extended byte such as -1 sets all four
         * flags.
         */
        void fromBits(int bits) {
            enable = (bits & 1) != 0;
            pir = (bits & 2) != 0;
            doorbell = (bits & 4) != 0;
            fileDone = (bits & 8) != 0;
        }
    }

    public static class TriggerSetting {
        public boolean enable;
        public boolean enableCapture;
        public int delayCaptureTime;
        public int resetTime;
        public boolean lcd;
        public int sensitivity;
        public int track;
        public int volume;
        /**
         * The alarm holders are final and reached through getters, so callers can change their
         * flags but cannot swap the objects.
         */
        private final TriggerAlarm pushAlarm = new TriggerAlarm();
        private final TriggerAlarm moduleAlarm = new TriggerAlarm();

        public TriggerAlarm getPushAlarm() { return pushAlarm; }

        public TriggerAlarm getModuleAlarm() { return moduleAlarm; }
    }

    public static class SystemAlarm {
        public boolean enable;
        public boolean lowBattery;
        public boolean sdError;
        public boolean sdLow;
    }

    public static class SystemSetting {
        public final SystemAlarm alarm = new SystemAlarm();
        public int timeFormat;
        public int batteryLevel;
        /**
         * Set only by setData from bytes 44..47; no payload built in this class carries it.
         */
        private int hardwareVersion;

        /**
         * Passes the int read little-endian from bytes 44..47 to Packet.getVersion_big; before any
         * setData that int is 0.
         */
        public String getHardwardVersion() { return Packet.getVersion_big(hardwareVersion); }
    }

    public static class WifiSetting {
        public int rssi;
    }

    public static class ModuleSetting {
        public int status;
    }

    private final CameraSetting day = new CameraSetting();
    private final CameraSetting night = new CameraSetting();
    private final TriggerSetting pir = new TriggerSetting();
    private final TriggerSetting doorbell = new TriggerSetting();
    private final TriggerSetting wakeButton = new TriggerSetting();
    private final SystemSetting system = new SystemSetting();
    private final WifiSetting wifi = new WifiSetting();
    private final ModuleSetting module = new ModuleSetting();

    public void setData(byte[] buf, int offset) {
        // A null buffer or fewer than 48 bytes from offset leaves every holder as it was.
        if (buf == null || buf.length - offset < LEN) return;
        readCamera(buf, offset, day);
        readCamera(buf, offset + 3, night);
        readTrigger(buf, offset + 6, pir);
        readTrigger(buf, offset + 16, doorbell);
        readTrigger(buf, offset + 26, wakeButton);
        // The byte is sign-extended, but only the low four bits are tested, so the sign does not
        // matter.
        int bits = buf[offset + 36];
        system.alarm.enable = (bits & 1) != 0;
        system.alarm.lowBattery = (bits & 2) != 0;
        system.alarm.sdError = (bits & 4) != 0;
        system.alarm.sdLow = (bits & 8) != 0;
        system.timeFormat = buf[offset + 37] & 0xFF;
        system.batteryLevel = buf[offset + 38] & 0xFF;
        // Kept signed, unlike the other bytes: 0xC4 reads as -60.
        wifi.rssi = buf[offset + 39];
        module.status = buf[offset + 40] & 0xFF;
        system.hardwareVersion = Packet.byteArrayToInt_Little(buf, offset + 44);
    }

    private static void readCamera(byte[] b, int o, CameraSetting s) {
        s.contrast = b[o] & 0xFF;
        s.brightness = b[o + 1] & 0xFF;
        s.saturation = b[o + 2] & 0xFF;
    }

    private static void readTrigger(byte[] b, int o, TriggerSetting t) {
        // Only 1 counts as on; 2 or 255 read as off.
        t.enable = b[o] == 1;
        t.enableCapture = b[o + 1] == 1;
        t.delayCaptureTime = b[o + 2] & 0xFF;
        t.resetTime = b[o + 3] & 0xFF;
        t.lcd = b[o + 4] == 1;
        t.sensitivity = b[o + 5] & 0xFF;
        t.track = b[o + 6] & 0xFF;
        t.volume = b[o + 7] & 0xFF;
        t.pushAlarm.fromBits(b[o + 8]);
        t.moduleAlarm.fromBits(b[o + 9]);
    }

    /**
     * Builds six bytes, day then night, in the order of reply bytes 0..5. Values above 255 keep
     * only their low 8 bits, so 256 is sent as 0.
     */
    public static byte[] parseCameraSetting(CameraSetting day, CameraSetting night) {
        return new byte[] { (byte) day.contrast, (byte) day.brightness, (byte) day.saturation,
                (byte) night.contrast, (byte) night.brightness, (byte) night.saturation };
    }

    /**
     * Builds ten bytes in the order readTrigger reads them. A trigger read from a reply and
     * written back unchanged gives the same bytes, except that flag bytes other than 0 or 1 come
     * back as 0 and alarm bits above the low four are dropped.
     */
    public static byte[] parseTriggerSetting(TriggerSetting t) {
        byte[] b = new byte[TRIGGER_LEN];
        b[0] = (byte) (t.enable ? 1 : 0);
        b[1] = (byte) (t.enableCapture ? 1 : 0);
        b[2] = (byte) t.delayCaptureTime;
        b[3] = (byte) t.resetTime;
        b[4] = (byte) (t.lcd ? 1 : 0);
        b[5] = (byte) t.sensitivity;
        b[6] = (byte) t.track;
        b[7] = (byte) t.volume;
        b[8] = (byte) t.pushAlarm.toBits();
        b[9] = (byte) t.moduleAlarm.toBits();
        return b;
    }

    /**
     * Builds two bytes matching reply bytes 36 and 37: the alarm bits, then the time format.
     * Enable with sdLow gives bits 9. Battery level, RSSI and module status are only read, never
     * sent.
     */
    public static byte[] parseSystemSetting(SystemSetting s) {
        int bits = (s.alarm.enable ? 1 : 0) | (s.alarm.lowBattery ? 2 : 0) | (s.alarm.sdError ? 4 : 0)
                | (s.alarm.sdLow ? 8 : 0);
        return new byte[] { (byte) bits, (byte) s.timeFormat };
    }

    public CameraSetting getDayCameraSetting() { return day; }

    public CameraSetting getNightCameraSetting() { return night; }

    public TriggerSetting getPirSetting() { return pir; }

    public TriggerSetting getDoorbellSetting() { return doorbell; }

    public TriggerSetting getWakeButtonSetting() { return wakeButton; }

    public SystemSetting getSystemSetting() { return system; }

    public WifiSetting getWifiSetting() { return wifi; }

    public ModuleSetting getModuleSetting() { return module; }
}
