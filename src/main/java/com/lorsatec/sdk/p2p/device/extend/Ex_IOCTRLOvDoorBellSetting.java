package com.lorsatec.sdk.p2p.device.extend;

/**
 * Reply 231 of a doorbell to its ringtone setting: [0] track (1-based), [1] volume.
 */
public class Ex_IOCTRLOvDoorBellSetting {
    public int track;
    public int volume;

    public static Ex_IOCTRLOvDoorBellSetting setByte(byte[] data) {
        Ex_IOCTRLOvDoorBellSetting setting = new Ex_IOCTRLOvDoorBellSetting();
        if (data != null && data.length >= 2) {
            setting.track = data[0] & 0xFF;
            setting.volume = data[1] & 0xFF;
        }
        return setting;
    }
}
