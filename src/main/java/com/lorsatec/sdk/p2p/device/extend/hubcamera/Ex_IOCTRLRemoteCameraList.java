/*
 * Parses the hub's sub-camera list reply into MultiDeviceInfo entries and keeps per-channel
 * parameter replies alongside them. The constructor reads a little-endian count followed by fixed
 * 60-byte entries. HubCameraHelper later feeds firmware-update info, battery levels and parameter
 * objects into the same instance. Lookups go either by channel or by list index.
 */
package com.lorsatec.sdk.p2p.device.extend.hubcamera;

import android.util.Log;

import com.lorsatec.sdk.general.Packet;

import java.util.ArrayList;
import java.util.List;

public class Ex_IOCTRLRemoteCameraList {
    public final static String MODEL_RVDP_TAS ="RVDP-TAS";
    public final static String MODEL_SAPP_TAS ="SAPP-TAS";
    public final static String MODEL_OFF_LINE = "OFF-LINE";
    public final static String MODEL_NO_FRAME = "NO-FRAME";


    /**
     * Minimum reply length. A null or shorter array leaves count at 0 and the device list empty.
     */
    public final static int LEN_HEAD = 64;
    private int count = 0;
    private ArrayList<MultiDeviceInfo> mList = new ArrayList<MultiDeviceInfo>();
    private ArrayList<com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraParameters> remoteCameraParametersList
            = new ArrayList<com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraParameters> ();

    public class MultiDeviceInfo {
        /**
         * Stride of one entry. The parsed fields fill only 58 of its bytes: 1 channel, 32 name, 16
         * model, 4 firmware, 4 MCU and 1 updateable.
         */
        public final static int LEN_HEAD = 60;

        final int NAME_LENGTH_MAX = 32;
        final int MODEL_LENGTH_MAX = 16;
        private byte channel;
        private String deviceName = "";
        private String deviceModel = "";
        private int fwVersion;
        private int mcuVersion;
        private byte updateable;

        /**
         * Stays 0 until setBatteryLevel is called, since the parsed entry never sets it.
         */
        private int batteryLevel;

        /**
         * Both new-version fields stay 0 until a firmware-info reply for this channel is applied
         * through setNewFwAndMcuInfo.
         */
        private int newFwVersion;
        private int newMcuVersion;

        MultiDeviceInfo(byte[] data, int offset) {
            channel = data[offset];
            // The pre-increment skips the channel byte. For an entry at offset 4, the name spans
            // bytes 5 to 36, the model 37 to 52, firmware 53 to 56 and MCU 57 to 60, and the
            // updateable flag sits at 61.
            deviceName = Packet.byteArrayToString(data, ++offset, NAME_LENGTH_MAX);

            offset += NAME_LENGTH_MAX;
            deviceModel = Packet.byteArrayToString(data, offset, MODEL_LENGTH_MAX);
            offset += MODEL_LENGTH_MAX;
            fwVersion = Packet.byteArrayToInt_Little(data, offset);
            offset += 4;
            mcuVersion = Packet.byteArrayToInt_Little(data, offset);
            offset += 4;
            updateable = data[offset];
        }

        public int getChannel() {
            return channel & 0XFF;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getFwVersion() {
            return Packet.getVersion_big(fwVersion);
        }

        public String getMcuVersion() {
            return Packet.getVersion_big(mcuVersion);
        }

        public boolean isUpdateAble() {
            return (updateable & 0XFF) == 1;
        }

        public int getBatteryLevel() {
            return batteryLevel;
        }

        public boolean isRVDP() {
            return getDeviceModel().equals(Ex_IOCTRLRemoteCameraList.MODEL_RVDP_TAS);
        }
        void setBatteryLevel(int level) {
            batteryLevel = level;
        }

        void setNewFwAndMcuInfo(int fw, int mcu) {
            newFwVersion = fw;
            newMcuVersion = mcu;
            debug();
        }

        public String getNewFwVersion() {
            return Packet.getVersion_big(newFwVersion);
        }

        public String getNewMcuVersion() {
            return Packet.getVersion_big(newMcuVersion);
        }

        private void debug() {
            Log.d("MultiDeviceInfo", "channel=" + channel + " name=" + getDeviceName() + " model=" + getDeviceModel() +
                    " fw=" + getFwVersion() + " new fw=" + getNewFwVersion() +
                    " mcu=" + getMcuVersion() + " new mcu=" + getNewMcuVersion() +
                    " updateable=" + isUpdateAble() + "(" + updateable + ")");
        }
    }

    public Ex_IOCTRLRemoteCameraList(byte[] data) {
        if (data == null || data.length < LEN_HEAD)
            return;

        int offset = 0;
        count = Packet.byteArrayToInt_Little(data, offset);
        offset += 4;

        // The loop follows count but stops when the next entry would run past the array, so
        // getCount can exceed getDevices().size(). For example, a 124-byte reply holds entries at
        // offsets 4 and 64, and a third entry at 124 would need 184 bytes.
        for (int i = 0; i < count; i++) {
            if (offset + MultiDeviceInfo.LEN_HEAD > data.length)
                break;
            mList.add(new MultiDeviceInfo(data, offset));
            offset += MultiDeviceInfo.LEN_HEAD;
        }
        Log.d("RemoteCameraList", "count=" + count + " raw=" + Packet.byteArrayToHex(data, 4) + " data lenght=" + data.length);
    }

    public void addParameter(Ex_IOCTRLRemoteCameraParameters parameters) {
        // The parameters class defines no equals, so contains compares references and skips only
        // the very same object. A second reply for the same channel is appended, and getParameter
        // keeps returning the first one.
        if (!remoteCameraParametersList.contains(parameters)) {
            remoteCameraParametersList.add(parameters);
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the first entry whose unsigned channel matches, or null when none does.
     */
    public MultiDeviceInfo getDeviceInfo(int channel) {
        for (MultiDeviceInfo info : this.mList) {
            if (info.getChannel() == channel) {
                return info;
            }
        }
        return null;
    }

    public MultiDeviceInfo getDeviceInfoByIndex(int index) {
        return index >= 0 && index < this.mList.size() ? this.mList.get(index) : null;
    }

    public List<MultiDeviceInfo> getDevices() {
        // Returns the internal list object itself, so changes a caller makes show up in later
        // lookups.
        return this.mList;
    }

    public String getModel(int channel) {
        return getDeviceInfo(channel) == null ? null : getDeviceInfo(channel).deviceModel;
    }

    public Ex_IOCTRLRemoteCameraParameters getParameter(int channel) {
        for (Ex_IOCTRLRemoteCameraParameters it : this.remoteCameraParametersList) {
            if (it.getChannel() == channel) {
                return it;
            }
        }
        return null;
    }

    /**
     * Checks for an exact, case-sensitive match with "RVDP-TAS", and returns false when the
     * channel is unknown.
     */
    public boolean isRvdp(int channel) {
        return getDeviceInfo(channel) != null ? getDeviceInfo(channel).getDeviceModel().equals(MODEL_RVDP_TAS) : false;
    }

    public void setBatteryLevel(int channel, int level) {
        // Updates every entry that has this channel, whereas getDeviceInfo stops at the first
        // match; setNewFwInfo does the same.
        for (Ex_IOCTRLRemoteCameraList.MultiDeviceInfo info : this.mList) {
            if (info.getChannel() == channel) {
                info.setBatteryLevel(level);
            }
        }
    }

    public void setNewFwInfo(int channel, int fw, int mcu) {
        for (Ex_IOCTRLRemoteCameraList.MultiDeviceInfo info : this.mList) {
            if (info.getChannel() == channel) {
                info.setNewFwAndMcuInfo(fw, mcu);
            }
        }
    }
}
