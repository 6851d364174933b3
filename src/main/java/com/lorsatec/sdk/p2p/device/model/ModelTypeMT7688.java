/*
 * Describes a device model's capabilities. Its video quality, brightness, environment, flip and
 * object-detect counts are all 0, so none of those option lists is offered, and the index and byte
 * lookups return 0 for any input. Five flags and the video file suffix come from private fields
 * that are set once at construction and never reassigned in this class, so each still acts as a
 * constant. The model reports itself as a camera hub with a camera count of 0 but a two-entry
 * channel list, supports battery info and PIR motion detect, and returns null for both the sensor
 * manager and the maximum video mode.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeMT7688 implements ModelInterface {

    /**
     * Backing value for isSupportCloud; being true makes this the only one of the three profiles
     * that reports cloud support.
     */
    private boolean bSupportCloud = true;
    private boolean bSupportFirmwareAutoUpgraid = true;
    private boolean bSupportMotionMask = true;
    private boolean bSupportRealMultiChannel = true;
    private boolean bSupportTimeStamp = true;
    /**
     * Suffix returned by getVideoSubName, the same .mp4 value the other profiles return as a
     * literal.
     */
    private String downloadSubName = ".mp4";
    private boolean bSupportSensorBinding = false;

    /**
     * Zero modes means a loop up to this count does nothing, and isSupportVideoQuality below
     * answers false to match.
     */
    @Override
    public int getSupportVideoQualityModes() {
        return 0;
    }

    @Override
    public byte getSupportVideoQualityByte(int iIndex) {
        return 0;
    }

    /**
     * Returns 0 for every byte rather than the -1 that GM8136 returns on a miss, so this value
     * alone cannot show whether a byte was recognised.
     */
    @Override
    public int getSupportVideoQualitySelection(byte bValue) {
        return 0;
    }

    @Override
    public int getSupportVideoBrightnessModes() {
        return 0;
    }

    @Override
    public int getSupportVideoEnvironmentModes() {
        return 0;
    }

    @Override
    public int getSupportVideoFlipModes() {
        return 0;
    }

    @Override
    public int getSupportObjectDetectModes() {
        return 0;
    }

    @Override
    public byte getSupportObjectDetectModeByte(int iIndex) {
        return 0;
    }

    /**
     * Likewise returns 0 for any byte, the same value as a real match at index 0.
     */
    @Override
    public int getSupportObjectDetectModeSelection(byte bValue) {
        return 0;
    }

    @Override
    public String getVideoSubName() {
        return downloadSubName;
    }

    @Override
    public boolean isSupportWifiSetting() {
        return true;
    }

    @Override
    public boolean isSupportVideoQuality() {
        return false;
    }

    /**
     * The camera count is 0 while the channel list holds two entries, so code that needs the
     * channels should read getCameraChannelList rather than size a loop by this count.
     */
    @Override
    public int getSupportCameraCount() {
        return 0;
    }

    /**
     * Builds a new array holding 0 and 1 on each call, so changing the returned array does not
     * change later results.
     */
    @Override
    public byte[] getCameraChannelList() {
        return new byte[]{0, 1};
    }

    @Override
    public boolean isSupportAdvancedSetting() {
        return true;
    }

    @Override
    public boolean isSupportRecordingTime() {
        return true;
    }

    @Override
    public boolean isSupportRecordNow() {
        return true;
    }

    @Override
    public boolean isSupportSchedule() {
        return true;
    }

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
        return false;
    }

    @Override
    public boolean isSupportTimeZone() {
        return true;
    }

    @Override
    public boolean isSupportFirmwareUpgrade() {
        return false;
    }

    @Override
    public boolean isSupportAudio() {
        return true;
    }

    @Override
    public boolean isSupportIntercom() {
        return true;
    }

    @Override
    public boolean isSupportRecordWithoutAudio() {
        return true;
    }

    @Override
    public boolean isSupportSensorSetup() {
        return false;
    }

    /**
     * Null, consistent with sensor setup being false; callers must check for null before use.
     */
    @Override
    public SupportedSensorManager getSupportedSensorManager() {
        return null;
    }

    @Override
    public boolean isSupportSensitivitySetting() {
        return false;
    }

    @Override
    public boolean isSupportEnvironmentMode() {
        return false;
    }

    @Override
    public boolean isSupportAdjustVideoQuality() {
        return false;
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
        return bSupportMotionMask;
    }

    @Override
    public boolean isSupportCloud() {
        return bSupportCloud;
    }

    @Override
    public boolean isSupportADPCM() {
        return false;
    }

    @Override
    public boolean isSupportEmailNotify() {
        return true;
    }

    /**
     * Only this profile of the three answers true for PIR motion detect, while smart PIR stays
     * false.
     */
    @Override
    public boolean isSupportPirMotionDetect() {
        return true;
    }

    @Override
    public boolean isSupportSmartPirMotionDetect() {
        return false;
    }

    @Override
    public boolean isSupportVideoBrightnessModes() {
        return false;
    }

    @Override
    public boolean isSupportMotionDetection() {
        return false;
    }

    @Override
    public boolean isSupportTimeStamp() {
        return bSupportTimeStamp;
    }

    @Override
    public boolean isSupportMultiHD() {
        return true;
    }

    @Override
    public boolean isSupportRealMultiChannel() {
        return bSupportRealMultiChannel;
    }

    @Override
    public boolean isSupportScreenOrientation() {
        return false;
    }

    @Override
    public boolean isSupportMotionDetectionLevel() {
        return false;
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
        return bSupportFirmwareAutoUpgraid;
    }

    @Override
    public boolean isSupportAudioNotification() {
        return true;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume() {
        return true;
    }

    /**
     * Next melody volume is off while melody and next melody track are on, so each is checked
     * separately.
     */
    @Override
    public boolean isSupportNextMelodyVolume() {
        return false;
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
     * Returns null instead of a mode string such as the other profiles' 1080p; callers must check
     * for null before comparing or displaying it.
     */
    @Override
    public String getMaxVideoMode() {
        return null;
    }

    @Override
    public boolean isSupportDeviceName() {
        return false;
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
        return false;
    }

    /**
     * Returns 0 like the other profiles, but without the deprecated marking they carry.
     */
    @Override
    public int getSupportObjectDetectSetupInSwMotionV09() {
        return 0;
    }

    /**
     * Battery info and camera hub, just below, are true only in this profile among the three.
     */
    @Override
    public boolean isSupportDeviceBatteryInfo() {
        return true;
    }

    @Override
    public boolean isCameraHub() {
        return true;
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

    @Override
    public boolean isSupportEmailSnapshotAttachment() {
        return false;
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
        return false;
    }

    @Override
    public boolean isRVDP() {
        return false;
    }
}
