/*
 * Describes one device model's fixed capability profile by answering each ModelInterface query
 * with a constant: counts of video quality, brightness, environment and flip modes, and true or
 * false for each optional feature. The class keeps no fields, so each answer is the same on every
 * call and every instance, and callers may query in any order. The profile reports itself as RVDP
 * and as a single camera with an empty channel list. It has no sensor manager (null) and turns on
 * doorbell speaker volume, melody, outdoor bell enable and both door locks.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeGM8126RVDP implements ModelInterface {

    /**
     * Reports three quality modes, but the byte and selection lookups below do not read any table,
     * so mapping between an index and a byte always yields 0 or -1 whatever is passed.
     */
    @Override
    public int getSupportVideoQualityModes() {
        return 3;
    }

    /**
     * Returns 0 for every index, including negative or out-of-range ones; unlike the GM8136
     * profile, no byte table backs this lookup.
     */
    @Override
    public byte getSupportVideoQualityByte(int iIndex) {
        return 0;
    }

    /**
     * Returns -1 for every byte, the value the GM8136 lookup gives when a byte is not in its
     * table, so no byte maps back to a selection index here.
     */
    @Override
    public int getSupportVideoQualitySelection(byte bValue) {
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
     * A count of zero means a loop from 0 up to this count runs no times; the byte lookup below
     * returns 0 and the selection lookup returns -1 for any input.
     */
    @Override
    public int getSupportObjectDetectModes() {
        return 0;
    }

    @Override
    public byte getSupportObjectDetectModeByte(int iIndex) {
        return 0;
    }

    @Override
    public int getSupportObjectDetectModeSelection(byte bValue) {
        return -1;
    }

    /**
     * Every video file for this model gets the .mp4 suffix, the same as the other two profiles.
     */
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
     * A new empty array is built on each call, so a caller may change the returned array without
     * affecting later calls, even though the camera count above is 1.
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

    @Override
    public boolean isSupportSecurityDisable() {
        return false;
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
     * Intercom is on while bidirectional intercom further down is off; the two are separate
     * queries and callers must check each one.
     */
    @Override
    public boolean isSupportIntercom() {
        return true;
    }

    @Override
    public boolean isSupportRecordWithoutAudio() {
        return false;
    }

    @Override
    public boolean isSupportSensorSetup() {
        return false;
    }

    /**
     * Returns null, consistent with isSupportSensorSetup returning false; callers must check for
     * null before using the manager.
     */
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

    @Override
    public boolean isSupportRealMultiChannel() {
        return false;
    }

    @Override
    public boolean isSupportScreenOrientation() {
        return false;
    }

    @Override
    public boolean isSupportMotionDetectionLevel() {
        return true;
    }

    @Override
    public boolean isSupportSoftwareEnhancement() {
        return false;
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

    @Override
    public boolean isSupportAudioNotification() {
        return true;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume() {
        return true;
    }

    @Override
    public boolean isSupportNextMelodyVolume() {
        return true;
    }

    @Override
    public boolean isSupportMelody() {
        return true;
    }

    @Override
    public boolean isSupportNextMelodyTrack() {
        return true;
    }

    /**
     * The maximum mode is the string 1080p here, while the MT7688 profile returns null, so shared
     * caller code must handle both a string and null.
     */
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
        return true;
    }

    @Override
    public boolean isSupportInstantAlarm() {
        return false;
    }

    @Override
    public boolean isSupportSwMotionDetect() {
        return true;
    }

    /**
     * Answers true while getSupportObjectDetectModes returns 0, so the flag and the count have to
     * be read separately.
     */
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
        // Returns 0, the same value the other two profiles give for this query.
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
        return true;
    }

    @Override
    public boolean isSupportSirenAlarm() {
        return false;
    }

    @Override
    public boolean isSupportEmailSnapshotAttachment() {
        return false;
    }

    @Override
    public boolean isSupportLockMode() {
        return false;
    }

    /**
     * Both door lock flags are true here, whereas the other two profiles return false for both.
     */
    @Override
    public boolean isSupportDoorLock1() {
        return true;
    }

    @Override
    public boolean isSupportDoorLock2() {
        return true;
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

    @Override
    public boolean isSupportPTZ() {
        return false;
    }

    @Override
    public boolean isSupportPTZ_Advanced() {
        return false;
    }

    @Override
    public boolean isSupportVideoQuality_HD() {
        return true;
    }

    /**
     * Of the three profiles, only this one answers true; GM8136 and MT7688 both return false.
     */
    @Override
    public boolean isRVDP() {
        return true;
    }
}
