/*
 * Describes a device model's capabilities, mostly as constants, plus two byte tables that
 * translate between a selection index and a byte value for video quality and object-detect mode.
 * Each table has a pair of methods. One maps an index to its byte and falls back to the first
 * entry when the index is out of range. The other searches for a byte and returns its index, or -1
 * if the byte is absent. The object-detect count follows its table's length, but the video quality
 * count is a fixed 3 that must not exceed the quality table's length. The tables are protected and
 * not final, so a subclass can replace them.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeGM8136 implements ModelInterface {

    /**
     * Quality bytes in selection order: index 0 maps to 2, index 1 to 4 and index 2 to 5. The
     * array must hold at least getSupportVideoQualityModes entries (3), or the byte lookup can
     * index past its end.
     */
    protected byte[] bytesSupportVideoQualityValue = new byte[]{2, 4, 5};

    /**
     * Object-detect bytes in selection order; getSupportObjectDetectModes returns this array's
     * length, so adding an entry widens the valid index range with no other change.
     */
    protected byte[] bytesSupportObjectDetectModes = new byte[]{0, 1, 3};

    /**
     * Fixed at 3 rather than read from the table's length; if either this value or
     * bytesSupportVideoQualityValue changes, keep the two equal.
     */
    @Override
    public int getSupportVideoQualityModes() {
        return 3;
    }

    /**
     * An index from 0 to 2 selects its byte, and any other index, such as -1 or 3, falls back to
     * entry 0. For example, index 1 gives 4 and index 7 gives 2. An empty table would throw
     * instead.
     */
    @Override
    public byte getSupportVideoQualityByte(int iIndex) {
        return (iIndex >= 0 && iIndex < getSupportVideoQualityModes())
                ? bytesSupportVideoQualityValue[iIndex]
                : bytesSupportVideoQualityValue[0];
    }

    /**
     * Linear search that returns the first matching index: 5 gives 2, 4 gives 1, and an unlisted
     * byte such as 3 gives -1. Because the entries are distinct, looking up the byte at index i
     * returns i.
     */
    @Override
    public int getSupportVideoQualitySelection(byte bValue) {

        for (int i = 0; i < bytesSupportVideoQualityValue.length; i++) {

            if (bValue == bytesSupportVideoQualityValue[i]) {

                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSupportVideoBrightnessModes() {
        return 5;
    }

    @Override
    public int getSupportVideoEnvironmentModes() {
        return 3;
    }

    @Override
    public int getSupportVideoFlipModes() {
        return 4;
    }

    /**
     * Derived from the table, so it is 3 with the current entries, and the bounds check in the
     * byte lookup below follows any change to the array.
     */
    @Override
    public int getSupportObjectDetectModes() {
        return bytesSupportObjectDetectModes.length;
    }

    /**
     * Uses the same clamp rule as the quality lookup: index 2 gives 3, while -1 or 3 fall back to
     * the first entry, 0.
     */
    @Override
    public byte getSupportObjectDetectModeByte(int iIndex) {

        return iIndex >= 0 && iIndex < getSupportObjectDetectModes()
                ? bytesSupportObjectDetectModes[iIndex]
                : bytesSupportObjectDetectModes[0];
    }

    /**
     * Returns the index of the first match: byte 1 gives 1, byte 3 gives 2, and byte 2 is not
     * listed, so it gives -1.
     */
    @Override
    public int getSupportObjectDetectModeSelection(byte bValue) {

        for (int i = 0; i < bytesSupportObjectDetectModes.length; i++) {

            if (bValue == bytesSupportObjectDetectModes[i]) {

                return i;
            }
        }

        return -1;
    }

    @Override
    public String getVideoSubName() {
        return ".mp4";
    }

    @Override
    public boolean isSupportWifiSetting() {
        return true;
    }

    @Override
    public boolean isSupportVideoQuality() {
        return true;
    }

    @Override
    public int getSupportCameraCount() {
        return 1;
    }

    /**
     * A fresh empty array is returned on each call, alongside a camera count of 1.
     */
    @Override
    public byte[] getCameraChannelList() {
        return new byte[0];
    }

    @Override
    public boolean isSupportAdvancedSetting() {
        return true;
    }

    @Override
    public boolean isSupportRecordingTime() {
        return false;
    }

    @Override
    public boolean isSupportRecordNow() {
        return true;
    }

    @Override
    public boolean isSupportSchedule() {
        return false;
    }

    /**
     * Security disable is true here, unlike in the RVDP profile.
     */
    @Override
    public boolean isSupportSecurityDisable() {
        return true;
    }

    @Override
    public boolean isSupportProfileSetting() {
        return false;
    }

    @Override
    public boolean isSupportVideoSetting() {
        return true;
    }

    @Override
    public boolean isSupportTimeZone() {
        return true;
    }

    @Override
    public boolean isSupportFirmwareUpgrade() {
        return true;
    }

    @Override
    public boolean isSupportAudio() {
        return true;
    }

    /**
     * Intercom is off and recording without audio is on, the reverse of the RVDP profile's
     * settings for these two queries.
     */
    @Override
    public boolean isSupportIntercom() {
        return false;
    }

    @Override
    public boolean isSupportRecordWithoutAudio() {
        return true;
    }

    @Override
    public boolean isSupportSensorSetup() {
        return false;
    }

    @Override
    public SupportedSensorManager getSupportedSensorManager() {
        return null;
    }

    @Override
    public boolean isSupportSensitivitySetting() {
        return true;
    }

    @Override
    public boolean isSupportEnvironmentMode() {
        return true;
    }

    @Override
    public boolean isSupportAdjustVideoQuality() {
        return true;
    }

    @Override
    public boolean isSupportSDCardSetting() {
        return true;
    }

    @Override
    public boolean isSupportWifiController() {
        return false;
    }

    @Override
    public boolean isSupportNotifyEnable() {
        return true;
    }

    @Override
    public boolean isSupportRf433DoorChime() {
        return false;
    }

    @Override
    public boolean isSupportEmailSetting() {
        return true;
    }

    @Override
    public boolean isSupportModifyAdminPassword() {
        return true;
    }

    @Override
    public boolean isSupportModifyDeviceSecurityCode() {
        return true;
    }

    @Override
    public boolean isSupportMotionMask() {
        return true;
    }

    @Override
    public boolean isSupportCloud() {
        return false;
    }

    @Override
    public boolean isSupportADPCM() {
        return false;
    }

    @Override
    public boolean isSupportEmailNotify() {
        return true;
    }

    @Override
    public boolean isSupportPirMotionDetect() {
        return false;
    }

    @Override
    public boolean isSupportSmartPirMotionDetect() {
        return false;
    }

    @Override
    public boolean isSupportVideoBrightnessModes() {
        return true;
    }

    @Override
    public boolean isSupportMotionDetection() {
        return false;
    }

    @Override
    public boolean isSupportTimeStamp() {
        return true;
    }

    @Override
    public boolean isSupportMultiHD() {
        return true;
    }

    /**
     * Real multi-channel, screen orientation and software enhancement are all true here; the RVDP
     * profile returns false for all three.
     */
    @Override
    public boolean isSupportRealMultiChannel() {
        return true;
    }

    @Override
    public boolean isSupportScreenOrientation() {
        return true;
    }

    @Override
    public boolean isSupportMotionDetectionLevel() {
        return true;
    }

    @Override
    public boolean isSupportSoftwareEnhancement() {
        return true;
    }

    @Override
    public boolean isSupportLightSwitch() {
        return false;
    }

    @Override
    public boolean isSupportLightOnAuto() {
        return false;
    }

    @Override
    public boolean isSupportLightOnAlways() {
        return false;
    }

    @Override
    public boolean isSupportLightBrightnessController() {
        return false;
    }

    @Override
    public boolean isSupportFishEyeLens() {
        return false;
    }

    @Override
    public boolean isSupportWkLightModule() {
        return false;
    }

    @Override
    public boolean isSupportDeviceInformation() {
        return true;
    }

    @Override
    public boolean isSupportFirmwareAutoUpgraid() {
        return true;
    }

    /**
     * Audio notification, doorbell speaker volume, melody and both next-melody queries are all
     * false for this model.
     */
    @Override
    public boolean isSupportAudioNotification() {
        return false;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume() {
        return false;
    }

    @Override
    public boolean isSupportNextMelodyVolume() {
        return false;
    }

    @Override
    public boolean isSupportMelody() {
        return false;
    }

    @Override
    public boolean isSupportNextMelodyTrack() {
        return false;
    }

    @Override
    public String getMaxVideoMode() {
        return "1080p";
    }

    @Override
    public boolean isSupportDeviceName() {
        return true;
    }

    @Override
    public boolean isSupportOutdoorBellEnable() {
        return false;
    }

    @Override
    public boolean isSupportInstantAlarm() {
        return false;
    }

    @Override
    public boolean isSupportSwMotionDetect() {
        return true;
    }

    @Override
    public boolean isSupportObjectDetectModes() {
        return true;
    }

    /**
     * @deprecated V0.9版使用，暫時先保留
     */
    @Deprecated
    @Override
    public int getSupportObjectDetectSetupInSwMotionV09() {
        return 0;
    }

    @Override
    public boolean isSupportDeviceBatteryInfo() {
        return false;
    }

    @Override
    public boolean isCameraHub() {
        return false;
    }

    @Override
    public boolean isSupportDownloadVideoFile() {
        return true;
    }

    @Override
    public boolean isSupportCaptureLiveVideo() {
        return true;
    }

    @Override
    public boolean isSupportBiDirectionalIntercom() {
        return false;
    }

    @Override
    public boolean isSupportLocalDoorbell() {
        return false;
    }

    @Override
    public boolean isSupportExtensionDoorbell() {
        return false;
    }

    @Override
    public boolean isSupportSirenAlarm() {
        return false;
    }

    /**
     * Email snapshot attachment is true only in this profile among the three.
     */
    @Override
    public boolean isSupportEmailSnapshotAttachment() {
        return true;
    }

    @Override
    public boolean isSupportLockMode() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock1() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock2() {
        return false;
    }

    @Override
    public boolean isSupportIpdMotionDetect() {
        return false;
    }

    @Override
    public boolean isSupportRecordManually() {
        return true;
    }

    @Override
    public boolean isSupportNotificationLanguage() {
        return false;
    }

    /**
     * Both PTZ and advanced PTZ return true; no other profile here enables either.
     */
    @Override
    public boolean isSupportPTZ() {
        return true;
    }

    @Override
    public boolean isSupportPTZ_Advanced() {
        return true;
    }

    @Override
    public boolean isSupportVideoQuality_HD() {
        return true;
    }

    /**
     * Not RVDP, so callers that branch on isRVDP take the non-RVDP path for this model.
     */
    @Override
    public boolean isRVDP() {
        return false;
    }
}
