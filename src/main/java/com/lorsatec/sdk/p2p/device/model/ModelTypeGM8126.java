/*
 * Serves as a complete base model that answers every capability query with a constant, and
 * subclasses define a model by overriding only the answers that differ. The two protected byte
 * arrays back the lookups that turn a list position into a stored byte and a byte back into a
 * position. Out-of-range positions fall back to the first entry, and unknown bytes map to -1.
 * Because the fallback reads the first entry, neither array may be empty.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeGM8126 implements ModelInterface {
	/**
	 * Video quality bytes in list order. getSupportVideoQualityModes returns a fixed 4 rather than
	 * this length. A subclass that shrinks the array must therefore keep that count no larger than
	 * the new length, or lookups past the end will throw.
	 */
	protected byte[] bytesSupportVideoQualityValue = new byte[] { 2, 4, 6, 5 };
	/**
	 * Object detection mode bytes in list order. Its count is this array's length, so resizing it
	 * needs no other change.
	 */
	protected byte[] bytesSupportObjectDetectModes = new byte[] { 0, 3 };

	/**
	 * Returns the byte at index when 0 <= index < getSupportObjectDetectModes(), otherwise the
	 * first entry. For example, index 1 gives 3, while -1 or 2 gives 0. An empty array makes every
	 * call throw, because the fallback still reads element 0.
	 */
	@Override
	public byte getSupportObjectDetectModeByte(int index) {
		return (index >= 0 && index < getSupportObjectDetectModes()) ? bytesSupportObjectDetectModes[index]
				: bytesSupportObjectDetectModes[0];
	}

	/**
	 * Linear search that returns the first matching position, so a duplicate byte maps to its
	 * earliest index. For example, 3 gives 1, and an unlisted byte such as 7 gives -1, which must
	 * be checked before it is used as an index.
	 */
	@Override
	public int getSupportObjectDetectModeSelection(byte value) {
		for (int i = 0; i < bytesSupportObjectDetectModes.length; i++) {
			if (value == bytesSupportObjectDetectModes[i]) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSupportObjectDetectModes() {
		return bytesSupportObjectDetectModes.length;
	}

	/**
	 * Uses the same fallback rule as the object detection lookup but is bounded by the fixed count
	 * of 4. For example, index 2 gives 6, and index 4 or -1 gives 2.
	 */
	@Override
	public byte getSupportVideoQualityByte(int index) {
		return (index >= 0 && index < getSupportVideoQualityModes()) ? bytesSupportVideoQualityValue[index]
				: bytesSupportVideoQualityValue[0];
	}

	/**
	 * Reverse of getSupportVideoQualityByte: 5 gives 3, 2 gives 0, and an unlisted byte gives -1.
	 */
	@Override
	public int getSupportVideoQualitySelection(byte value) {
		for (int i = 0; i < bytesSupportVideoQualityValue.length; i++) {
			if (value == bytesSupportVideoQualityValue[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Answers the deprecated interface method with a constant 0.
	 */
	@Override
	@Deprecated
	public int getSupportObjectDetectSetupInSwMotionV09() {
		return 0;
	}

	@Override
	public boolean isSupportVideoQuality() {
		return true;
	}

	@Override
	public int getSupportVideoQualityModes() {
		return 4;
	}

	@Override
	public int getSupportVideoEnvironmentModes() {
		return 3;
	}

	@Override
	public int getSupportVideoFlipModes() {
		return 4;
	}

	@Override
	public int getSupportVideoBrightnessModes() {
		return 5;
	}

	@Override
	public boolean isSupportVideoBrightnessModes() {
		return true;
	}

	@Override
	public String getMaxVideoMode() {
		return "720p";
	}

	@Override
	public boolean isSupportAdjustVideoQuality() {
		return true;
	}

	@Override
	public boolean isRVDP() {
		return false;
	}

	@Override
	public boolean isCameraHub() {
		return false;
	}

	@Override
	public boolean isSupportIntercom() {
		return true;
	}

	@Override
	public boolean isSupportAudio() {
		return true;
	}

	@Override
	public boolean isSupportADPCM() {
		return false;
	}

	@Override
	public boolean isSupportBiDirectionalIntercom() {
		return false;
	}

	@Override
	public boolean isSupportVideoQuality_HD() {
		return true;
	}

	@Override
	public boolean isSupportVideoSetting() {
		return true;
	}

	@Override
	public boolean isSupportIpdMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportSmartPirMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportPirMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportSwMotionDetect() {
		return true;
	}

	@Override
	public boolean isSupportMotionDetection() {
		return false;
	}

	@Override
	public boolean isSupportLocalDoorbell() {
		return false;
	}

	@Override
	public boolean isSupportCloud() {
		return false;
	}

	@Override
	public boolean isSupportDeviceBatteryInfo() {
		return false;
	}

	@Override
	public boolean isSupportExtensionDoorbell() {
		return false;
	}

	@Override
	public boolean isSupportEmailNotify() {
		return true;
	}

	@Override
	public boolean isSupportMultiHD() {
		return true;
	}

	@Override
	public boolean isSupportDoorbellSpeakerVolume() {
		return false;
	}

	@Override
	public boolean isSupportMelody() {
		return false;
	}

	@Override
	public boolean isSupportNextMelodyVolume() {
		return false;
	}

	@Override
	public boolean isSupportAudioNotification() {
		return false;
	}

	@Override
	public boolean isSupportNextMelodyTrack() {
		return false;
	}

	@Override
	public boolean isSupportOutdoorBellEnable() {
		return false;
	}

	@Override
	public boolean isSupportEnvironmentMode() {
		return true;
	}

	@Override
	public boolean isSupportWkLightModule() {
		return false;
	}

	@Override
	public boolean isSupportCaptureLiveVideo() {
		return true;
	}

	@Override
	public boolean isSupportRecordNow() {
		return true;
	}

	@Override
	public boolean isSupportDownloadVideoFile() {
		return true;
	}

	/**
	 * Suffix for recorded video files, including the leading dot.
	 */
	@Override
	public String getVideoSubName() {
		return ".avi";
	}

	@Override
	public boolean isSupportFirmwareUpgrade() {
		return true;
	}

	@Override
	public boolean isSupportWifiSetting() {
		return true;
	}

	@Override
	public boolean isSupportWifiController() {
		return false;
	}

	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		return true;
	}

	@Override
	public boolean isSupportRecordManually() {
		return true;
	}

	@Override
	public boolean isSupportProfileSetting() {
		return true;
	}

	@Override
	public boolean isSupportPTZ() {
		return true;
	}

	@Override
	public boolean isSupportSDCardSetting() {
		return true;
	}

	@Override
	public boolean isSupportAdvancedSetting() {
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
	public boolean isSupportInstantAlarm() {
		return false;
	}

	@Override
	public boolean isSupportLightSwitch() {
		return false;
	}

	@Override
	public boolean isSupportLightOnAlways() {
		return false;
	}

	@Override
	public boolean isSupportSchedule() {
		return false;
	}

	@Override
	public boolean isSupportLightOnAuto() {
		return false;
	}

	@Override
	public boolean isSupportLightBrightnessController() {
		return false;
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return false;
	}

	@Override
	public boolean isSupportDoorLock1() {
		return false;
	}

	@Override
	public boolean isSupportMotionMask() {
		return false;
	}

	@Override
	public boolean isSupportObjectDetectModes() {
		return true;
	}

	@Override
	public boolean isSupportSoftwareEnhancement() {
		return false;
	}

	@Override
	public boolean isSupportRf433DoorChime() {
		return false;
	}

	@Override
	public boolean isSupportFishEyeLens() {
		return false;
	}

	@Override
	public boolean isSupportSirenAlarm() {
		return false;
	}

	@Override
	public boolean isSupportDoorLock2() {
		return false;
	}

	@Override
	public boolean isSupportLockMode() {
		return false;
	}

	@Override
	public boolean isSupportNotifyEnable() {
		return true;
	}

	@Override
	public boolean isSupportRealMultiChannel() {
		return false;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return false;
	}

	@Override
	public boolean isSupportEmailSetting() {
		return true;
	}

	@Override
	public boolean isSupportEmailSnapshotAttachment() {
		return false;
	}

	@Override
	public boolean isSupportDeviceName() {
		return true;
	}

	@Override
	public boolean isSupportDeviceInformation() {
		return true;
	}

	@Override
	public boolean isSupportRecordWithoutAudio() {
		return false;
	}

	@Override
	public boolean isSupportMotionDetectionLevel() {
		return true;
	}

	/**
	 * Reports one camera while getCameraChannelList returns no channels, so channel bytes cannot
	 * be derived from this count.
	 */
	@Override
	public int getSupportCameraCount() {
		return 1;
	}

	/**
	 * Returns a new empty array on each call, so a caller that modifies it affects no other
	 * caller.
	 */
	@Override
	public byte[] getCameraChannelList() {
		return new byte[] {};
	}

	@Override
	public boolean isSupportSensorSetup() {
		return false;
	}

	/**
	 * Null here, paired with isSupportSensorSetup false. ModelRVDP_JS overrides the two together,
	 * so a subclass that enables setup should also supply a manager.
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
	public boolean isSupportScreenOrientation() {
		return true;
	}

	@Override
	public boolean isSupportNotificationLanguage() {
		return false;
	}

	@Override
	public boolean isSupportTimeStamp() {
		return false;
	}

	@Override
	public boolean isSupportRecordingTime() {
		return false;
	}

	@Override
	public boolean isSupportTimeZone() {
		return true;
	}
}
