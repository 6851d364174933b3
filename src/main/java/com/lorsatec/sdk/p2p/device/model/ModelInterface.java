/*
 * Declares the capability contract for a device model: callers ask a model object which features
 * it has through boolean queries, and read a few fixed values such as camera count, maximum video
 * mode and recording file suffix. Two groups each pair a count with a lookup from list position to
 * stored byte and a reverse lookup from byte to position: one for object detection modes and one
 * for video quality. Implementations answer with constants. Model classes refine one another by
 * overriding only the answers that differ, so a model's result is the nearest override up its
 * class chain.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public interface ModelInterface {

	public boolean isSupportIntercom();

	public boolean isSupportAudio();

	public boolean isSupportADPCM();

	public boolean isSupportBiDirectionalIntercom();

	public boolean isSupportVideoQuality();

	public boolean isSupportVideoQuality_HD();

	public boolean isSupportCloud();

	public boolean isSupportEmailNotify();

	public boolean isSupportEmailSetting();

	public boolean isSupportEmailSnapshotAttachment();

	public boolean isSupportExtensionDoorbell();

	public boolean isSupportMultiHD();

	public boolean isSupportRealMultiChannel();

	public boolean isSupportVideoSetting();

	public boolean isSupportAdjustVideoQuality();

	public boolean isSupportTimeZone();

	public boolean isSupportIpdMotionDetect();

	public boolean isSupportSmartPirMotionDetect();

	public boolean isSupportPirMotionDetect();

	public boolean isSupportSwMotionDetect();

	public boolean isSupportMotionDetection();

	public boolean isSupportMotionDetectionLevel();

	public boolean isSupportNotifyEnable();

	public boolean isSupportLocalDoorbell();

	public boolean isSupportModifyAdminPassword();

	public boolean isSupportModifyDeviceSecurityCode();

	public boolean isSupportDeviceBatteryInfo();

	public boolean isSupportDeviceInformation();

	public boolean isSupportDeviceName();

	public boolean isSupportSDCardSetting();

	public boolean isSupportMelody();

	public boolean isSupportDoorbellSpeakerVolume();

	public boolean isSupportNextMelodyVolume();

	public boolean isSupportNextMelodyTrack();

	public boolean isSupportOutdoorBellEnable();

	public boolean isSupportAudioNotification();

	public boolean isSupportFirmwareUpgrade();

	public boolean isSupportFirmwareAutoUpgraid();

	public boolean isSupportRecordingTime();

	public boolean isSupportEnvironmentMode();

	public boolean isSupportLightOnAlways();

	public boolean isSupportSchedule();

	public boolean isSupportLightOnAuto();

	public boolean isSupportLightSwitch();

	public boolean isSupportWkLightModule();

	public boolean isSupportLightBrightnessController();

	public boolean isSupportCaptureLiveVideo();

	public boolean isSupportRecordNow();

	public boolean isSupportRecordManually();

	public boolean isSupportDownloadVideoFile();

	public boolean isSupportPTZ();

	public boolean isSupportPTZ_Advanced();

	public boolean isSupportInstantAlarm();

	public boolean isSupportSirenAlarm();

	public boolean isSupportDoorLock1();

	public boolean isSupportMotionMask();

	public boolean isSupportObjectDetectModes();

	/**
	 * The count bounds the index accepted by getSupportObjectDetectModeByte. In ModelTypeGM8126 it
	 * is the length of the backing array, and getSupportObjectDetectModeSelection returns -1 for a
	 * byte that is not listed.
	 */
	public int getSupportObjectDetectModes();

	public byte getSupportObjectDetectModeByte(int index);

	public int getSupportObjectDetectModeSelection(byte value);

	@Deprecated
	public int getSupportObjectDetectSetupInSwMotionV09();

	/**
	 * getSupportCameraCount and getCameraChannelList are separate answers: ModelTypeGM8126 reports
	 * one camera with an empty channel list.
	 */
	public byte[] getCameraChannelList();

	public int getSupportCameraCount();

	public boolean isSupportSoftwareEnhancement();

	public boolean isSupportSensitivitySetting();

	public boolean isSupportScreenOrientation();

	public boolean isSupportNotificationLanguage();

	public boolean isSupportRf433DoorChime();

	public boolean isSupportFishEyeLens();

	public boolean isSupportSecurityDisable();

	public boolean isSupportSensorSetup();

	/**
	 * May return null, as ModelTypeGM8126 does, so check for null before use; isSupportSensorSetup
	 * is answered separately.
	 */
	public SupportedSensorManager getSupportedSensorManager();

	public boolean isSupportAdvancedSetting();

	public boolean isSupportDoorLock2();

	public boolean isSupportLockMode();

	public boolean isSupportProfileSetting();

	public boolean isSupportWifiSetting();

	public boolean isSupportWifiController();

	public boolean isSupportTimeStamp();

	public boolean isSupportRecordWithoutAudio();

	public String getVideoSubName();

	public boolean isRVDP();

	public boolean isCameraHub();

	/**
	 * In ModelTypeGM8126 an index outside 0 to getSupportVideoQualityModes()-1 falls back to the
	 * first listed byte rather than failing, so the result cannot tell a bad index from index 0.
	 */
	public byte getSupportVideoQualityByte(int index);

	public int getSupportVideoQualityModes();

	public int getSupportVideoQualitySelection(byte value);

	public int getSupportVideoFlipModes();

	public int getSupportVideoEnvironmentModes();

	public int getSupportVideoBrightnessModes();

	public boolean isSupportVideoBrightnessModes();

	public String getMaxVideoMode();
}
