/*
 * Holds one sensor record and converts it to and from the device's byte layouts. setData reads a
 * received record into the fields and hands back its alarm byte, and getAddDevicesSetByte writes
 * the fields out as a 32-byte block, updating mEnable from the trigger flags on the way. The
 * capability checks depend only on mType, plus mEnable for the tag mode. getAddDevicesSetByte
 * assumes mSensorName is non-null, which both constructors and reset ensure as long as the caller
 * passes a name.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

import java.util.Arrays;

public class SensorInfo {
    public static final byte TYPE_BUTTON = 0x15;
    public static final byte TYPE_PIR = 0x11;
    public static final byte TYPE_REMOTE = 0x16;
    public static final byte TYPE_SMOKE_DETECTOR = 0x37;
    public static final byte TYPE_MAGNETIC = 0x10;
    public static final byte TYPE_TAG = 0x19;
    public static final byte TYPE_INDOOR_SIREN = 0x25;
    public static final byte TYPE_POWER_SWITCH = 0x26;
    public static final byte TYPE_DOORCHIME = 0x28;
    public byte[] mSensorId = new byte[4];
    public byte mNodeId;
    public byte mType;
    public byte mAlarm;
    public byte mMisc;
    public byte mEnable;
    public byte mPosition;
    public int mIndex;
    public String mSensorName;

    public SensorInfo(int index, byte[] sensorId, byte enable, byte type, byte alarm, byte nodeId, byte misc, byte position, String sensorName) {
        // Exactly four bytes are copied, so sensorId must hold at least four bytes or arraycopy
        // throws.
        System.arraycopy(sensorId, 0, this.mSensorId, 0, this.mSensorId.length);
        this.mIndex = index;
        this.mEnable = enable;
        this.mType = type;
        this.mAlarm = alarm;
        this.mNodeId = nodeId;
        this.mMisc = misc;
        this.mPosition = position;
        this.mSensorName = sensorName;
    }

    public SensorInfo(boolean isDoorChimeSupported) {
        this.reset(isDoorChimeSupported);
    }

    /**
     * Only the door-chime case changes the default: mPosition starts at 1 when supported and 0
     * otherwise. mIndex is left as the int default of 0.
     */
    private void reset(boolean isDoorChimeSupported) {
        Arrays.fill(this.mSensorId, (byte)0);
        this.mEnable = 0;
        this.mType = 0;
        this.mAlarm = 0;
        this.mNodeId = 0;
        this.mMisc = 0;
        this.mPosition = (byte)(isDoorChimeSupported ? 1 : 0);
        this.mSensorName = "";
    }

    /**
     * The layout read is bytes 0-3 sensor id, 4 node, 5 type, 6 misc, 7 alarm and 8 enable, so
     * data needs at least nine bytes. The alarm byte is returned rather than stored, so mAlarm,
     * mPosition, mIndex and the name keep their earlier values.
     */
    public byte setData(byte[] data) {
        System.arraycopy(data, 0, this.mSensorId, 0, 4);
        this.mNodeId = (byte)(data[4] & 255);
        this.mType = (byte)(data[5] & 255);
        this.mMisc = (byte)(data[6] & 255);
        byte alarm = (byte)(data[7] & 255);
        this.mEnable = (byte)(data[8] & 255);
        DebugName.Debug(DebugName.SENSOR_INFO, "setData", "SensorInfo", "\n NodeId = " + Integer.toHexString(this.mNodeId) + "\n Type = " + Integer.toHexString(this.mType) + "\n Misc = " + Integer.toHexString(this.mMisc) + "\n Enable = " + Integer.toHexString(this.mEnable));
        return alarm;
    }

    public void setDoorChimeMelodyIndex(byte index) {
        this.mPosition = index;
    }

    /**
     * Returns mPosition, like getDoorChimeMelodyIndex, and not mIndex. Byte-to-int widening keeps
     * the sign, so a stored 0x80 comes back as -128.
     */
    public int getindex() {
        return this.mPosition;
    }

    public int getDoorChimeMelodyIndex() {
        return this.mPosition;
    }

    public byte getNodeId() {
        DebugName.Debug(DebugName.SENSOR_INFO, "getNodeId", "SensorInfo", "NodeId=" + Integer.toHexString(this.mNodeId));
        return this.mNodeId;
    }

    /**
     * Returns the field array itself, so writes by the caller change this record.
     */
    public byte[] getSensorId() {
        DebugName.Debug(DebugName.SENSOR_INFO, "getSensorId", "SensorInfo", "SensorId=" + Arrays.toString(this.mSensorId));
        return this.mSensorId;
    }

    public byte getSensorType() {
        DebugName.Debug(DebugName.SENSOR_INFO, "getSensorType", "SensorInfo", "Type=" + Integer.toHexString(this.mType));
        return this.mType;
    }

    public void enablePosition(boolean enable) {
        this.mEnable = (byte)(enable ? 1 : 0);
    }

    /**
     * The block holds bytes 0-3 mIndex little-endian, 4-7 sensor id, 8 enable, 9 type, 10 alarm,
     * 11 node, 12 misc, 13 position and 14-31 the name. For a PIR sensor with trigger true, byte 8
     * and mEnable both become 1.
     */
    public byte[] getAddDevicesSetByte(boolean trigger, boolean isTriggerSupported) {
        byte[] bResult = new byte[32];
        Arrays.fill(bResult, (byte)0);
        if (this.mType == TYPE_TAG) {
            if (trigger) {
                // Tags (TYPE_TAG) encode trigger support as 17 (0x11); isSmartvestModeEnable tests
                // for this value.
                this.mEnable = (byte)(isTriggerSupported ? 17 : 1);
            } else {
                this.mEnable = 0;
            }
        } else {
            this.mEnable = (byte)(trigger ? 1 : 0);
        }

        System.arraycopy(Packet.intToByteArray_Little(this.mIndex), 0, bResult, 0, 4);
        System.arraycopy(this.mSensorId, 0, bResult, 4, this.mSensorId.length);
        bResult[8] = this.mEnable;
        bResult[9] = this.mType;
        bResult[10] = this.mAlarm;
        bResult[11] = this.mNodeId;
        bResult[12] = this.mMisc;
        bResult[13] = this.mPosition;
        // Eighteen is the room left from offset 14 to the end of the 32-byte block, so longer
        // names are cut. A 25-character name gives sl = 18.
        int sl = this.mSensorName.length() <= 18 ? this.mSensorName.length() : 18;
        System.arraycopy(this.mSensorName.getBytes(), 0, bResult, 14, sl);
        DebugName.Debug(DebugName.SENSOR_INFO, "getAddDevicesSetByte", "SensorInfo\n Type = " + Integer.toHexString(this.mType) + "\n Enable = " + Integer.toHexString(this.mEnable) + "\n Alarm = " + Integer.toHexString(this.mAlarm) + "\n NodeId = " + Integer.toHexString(this.mNodeId) + "\n Misc = " + Integer.toHexString(this.mMisc) + "\n Position = " + Integer.toHexString(this.mPosition));
        return bResult;
    }

    /**
     * Tag, button, siren, power switch and door chime types all give false here.
     */
    public boolean isSensorType() {
        return this.mType == TYPE_MAGNETIC || this.mType == TYPE_PIR || this.mType == TYPE_REMOTE || this.mType == TYPE_SMOKE_DETECTOR;
    }

    public boolean isEnable() {
        return this.mEnable != 0;
    }

    /**
     * These five checks return false for every sensor type.
     */
    public boolean isSirenTriggerSupported() {
        return false;
    }

    public boolean isPowerSwitchTriggerSupported() {
        return false;
    }

    public boolean isAdjustVolumeSupported() {
        return false;
    }

    public boolean isSensorPowerControllerSupported() {
        return false;
    }

    public boolean isMuteSoundSupported() {
        return false;
    }

    public boolean isSmartvestModeSupported() {
        return this.mType == TYPE_TAG;
    }

    /**
     * True only after a tag has had mEnable set to 17, either by getAddDevicesSetByte with both
     * flags true or by setData reading 17 in byte 8.
     */
    public boolean isSmartvestModeEnable() {
        return this.mType == TYPE_TAG && this.mEnable == 17;
    }

    public boolean isPowerSwitchLinkSupported() {
        return this.mType == TYPE_POWER_SWITCH;
    }

    /**
     * Matches isSensorType except that remotes are left out.
     */
    public boolean isPTLocateSupported() {
        return this.mType == TYPE_MAGNETIC || this.mType == TYPE_PIR || this.mType == TYPE_SMOKE_DETECTOR;
    }

    public boolean isDoorChimeMelodySupported() {
        return this.mType == TYPE_BUTTON || this.mType == TYPE_DOORCHIME;
    }
}
