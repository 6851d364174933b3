package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply 181, the stored positions and paired sensors: [0..3] count, then 32-byte entries from
 * offset 4: [0..3] sensor id, [4] node id, [5] type, [6] misc, [7] alarm, [8] enable, [9]
 * position or melody, [10..13] 0, [14..31] name. Entries 0 to 2 are the PTZ preset points, the
 * sensors follow. The limits per sensor type count the sensors of the last list read.
 */
public class Ex_IOCTRLSensorSetup {
    public static final int ENTRY_LEN = 32;
    private static final int MAX_POWER_SWITCH = 2;
    private static final int MAX_INDOOR_SIREN = 2;
    private static final int MAX_SMOKE_DETECTOR = 4;
    private static final int MAX_REMOTER = 4;

    private List<SensorInfo> mList = new ArrayList<>();

    public List<SensorInfo> getStoredPositionList(byte[] data) {
        List<SensorInfo> list = new ArrayList<>();
        if (data != null && data.length >= 4) {
            int count = Math.min(Packet.byteArrayToInt_Little(data, 0), (data.length - 4) / ENTRY_LEN);
            for (int i = 0; i < count; i++) {
                int o = 4 + i * ENTRY_LEN;
                byte[] id = new byte[4];
                System.arraycopy(data, o, id, 0, 4);
                list.add(new SensorInfo(i, id, data[o + 8], data[o + 5], data[o + 7], data[o + 4], data[o + 6],
                        data[o + 9], Packet.byteArrayToString(data, o + 14, 18)));
            }
        }
        mList = list;
        return list;
    }

    private int count(byte type) {
        int n = 0;
        for (SensorInfo info : mList) if (info.mType == type) n++;
        return n;
    }

    public int getMaxPowerSwitchQuantities() { return MAX_POWER_SWITCH; }

    public int getMaxIndoorSirenQuantities() { return MAX_INDOOR_SIREN; }

    public int getMaxSmokeDetectorQuantities() { return MAX_SMOKE_DETECTOR; }

    public int getMaxRemoterQuantities() { return MAX_REMOTER; }

    public boolean isMaxPowerSwitchQuantitiesReached() { return count(SensorInfo.TYPE_POWER_SWITCH) >= MAX_POWER_SWITCH; }

    public boolean isMaxIndoorSirenQuantitiesReached() { return count(SensorInfo.TYPE_INDOOR_SIREN) >= MAX_INDOOR_SIREN; }

    public boolean isMaxSmokeDetectorQuantitiesReached() { return count(SensorInfo.TYPE_SMOKE_DETECTOR) >= MAX_SMOKE_DETECTOR; }

    public boolean isMaxRemoterQuantitiesReached() { return count(SensorInfo.TYPE_REMOTE) >= MAX_REMOTER; }
}
