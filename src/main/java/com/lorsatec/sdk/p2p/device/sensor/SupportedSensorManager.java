/*
 * Answers whether a sensor type is among the type codes given at construction: each isSupport
 * method passes one SensorInfo constant to a linear search of the stored array. The array is
 * cloned, so later changes to the caller's array leave the answers unchanged. A null array throws
 * at construction, and an empty one makes every answer false.
 */
package com.lorsatec.sdk.p2p.device.sensor;

import com.lorsatec.sdk.p2p.device.extend.SensorInfo;

/**
 * The sensor types a model can pair, from the type codes of SensorInfo.
 */
public class SupportedSensorManager {
    private final byte[] supportedTypes;

    public SupportedSensorManager(byte[] supportedTypes) {
        this.supportedTypes = supportedTypes.clone();
    }

    private boolean isSupport(byte type) {
        // Duplicates are harmless because the search stops at the first match; for example, codes
        // {2, 5} asked for 5 return true at the second element.
        for (byte b : supportedTypes) if (b == type) return true;
        return false;
    }

    public boolean isSupportMagnetic() { return isSupport(SensorInfo.TYPE_MAGNETIC); }

    public boolean isSupportPir() { return isSupport(SensorInfo.TYPE_PIR); }

    public boolean isSupportButton() { return isSupport(SensorInfo.TYPE_BUTTON); }

    public boolean isSupportRemote() { return isSupport(SensorInfo.TYPE_REMOTE); }

    public boolean isSupportTag() { return isSupport(SensorInfo.TYPE_TAG); }

    public boolean isSupportIndoorSiren() { return isSupport(SensorInfo.TYPE_INDOOR_SIREN); }

    public boolean isSupportPowerSwitch() { return isSupport(SensorInfo.TYPE_POWER_SWITCH); }

    public boolean isSupportDoorchime() { return isSupport(SensorInfo.TYPE_DOORCHIME); }

    public boolean isSupportSmokeDetector() { return isSupport(SensorInfo.TYPE_SMOKE_DETECTOR); }
}
