/*
 * Answers ModelInterface capability queries for a single-camera model with fixed values, nearly
 * all of them constants, so calls need no order or setup. Compared with ModelTypeRTS3904, it
 * reports pan-tilt control with advanced options, security disable and software enhancement, drops
 * IPD motion detection, and lists three object-detect modes instead of two. The only state is two
 * protected byte tables. The quality and object-detect lookups turn a list position into a device
 * byte, defaulting to the first entry when the position is out of range. They also turn a byte
 * back into its position, or -1 when the byte is absent.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeRTS3904N implements ModelInterface {
	/**
	 * Holds the flip-mode count, 4, returned by the same-named method getSupportVideoFlipModes.
	 */
	private static final int getSupportVideoFlipModes = 4;

	/**
	 * Quality bytes by position. Its length must reach getSupportVideoQualityModes(), three,
	 * because that count, not the array length, bounds getSupportVideoQualityByte.
	 */
	protected byte[] bytesSupportVideoQualityValue = { 0x02, 0x04, 0x05 };
	/**
	 * Three object-detect bytes. The array length is the count getSupportObjectDetectModes
	 * reports, so a subclass that swaps the table changes the count too.
	 */
	protected byte[] bytesSupportObjectDetectModes = { 0x00, 0x01, 0x03 };

	@Override
	public boolean isSupportAudio() {
		return true;
	}

	@Override
	public boolean isSupportDownloadVideoFile() {
		return true;
	}

	@Override
	public boolean isSupportWifiSetting() {
		return true;
	}

	@Override
	public boolean isSupportIpdMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportPirMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportNotificationLanguage() {
		return false;
	}

	@Override
	public boolean isSupportMotionDetectionLevel() {
		return true;
	}

	@Override
	public boolean isSupportSensitivitySetting() {
		return true;
	}

	@Override
	public boolean isSupportSwMotionDetect() {
		return true;
	}

	@Override
	public boolean isSupportMultiHD() {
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
	public boolean isSupportRecordWithoutAudio() {
		return true;
	}

	@Override
	public boolean isSupportIntercom() {
		return false;
	}

	@Override
	public boolean isSupportBiDirectionalIntercom() {
		return false;
	}

	@Override
	public boolean isSupportADPCM() {
		return false;
	}

	@Override
	public boolean isSupportExtensionDoorbell() {
		return false;
	}

	@Override
	public boolean isSupportLocalDoorbell() {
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
	public boolean isSupportSirenAlarm() {
		return false;
	}

	@Override
	public boolean isSupportFirmwareUpgrade() {
		return true;
	}

	@Override
	public boolean isSupportOutdoorBellEnable() {
		return false;
	}

	@Override
	public boolean isSupportLightSwitch() {
		return false;
	}

	@Override
	public boolean isSupportDeviceBatteryInfo() {
		return false;
	}

	@Override
	public boolean isSupportWifiController() {
		return false;
	}

	@Override
	public boolean isSupportWkLightModule() {
		return false;
	}

	@Override
	public boolean isSupportDeviceName() {
		return true;
	}

	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		return true;
	}

	@Override
	public boolean isSupportEmailSetting() {
		return true;
	}

	@Override
	public boolean isSupportEmailSnapshotAttachment() {
		return true;
	}

	@Override
	public boolean isSupportSensorSetup() {
		return false;
	}

	@Override
	public boolean isSupportScreenOrientation() {
		return true;
	}

	@Override
	public boolean isSupportTimeZone() {
		return true;
	}

	@Override
	public boolean isSupportDeviceInformation() {
		return true;
	}

	@Override
	public int getSupportCameraCount() {
		return 1;
	}

	@Override
	public byte[] getCameraChannelList() {
		// Empty array on every call, never null, in line with the single camera counted above.
		return new byte[0];
	}

	@Override
	public boolean isSupportRealMultiChannel() {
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
	public boolean isSupportVideoSetting() {
		return true;
	}

	@Override
	public boolean isSupportAdvancedSetting() {
		return true;
	}

	@Override
	public boolean isSupportVideoQuality() {
		return true;
	}

	@Override
	public boolean isSupportSDCardSetting() {
		return true;
	}

	@Override
	public boolean isSupportCaptureLiveVideo() {
		return true;
	}

	@Override
	public boolean isSupportEnvironmentMode() {
		return true;
	}

	@Override
	public boolean isSupportVideoBrightnessModes() {
		return true;
	}

	@Override
	public int getSupportVideoBrightnessModes() {
		return 5;
	}

	@Override
	public boolean isSupportLockMode() {
		return false;
	}

	@Override
	public boolean isSupportMelody() {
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
	public boolean isSupportNextMelodyTrack() {
		return false;
	}

	/**
	 * Software enhancement is offered for this model.
	 */
	@Override
	public boolean isSupportSoftwareEnhancement() {
		return true;
	}

	@Override
	public boolean isSupportRf433DoorChime() {
		return false;
	}

	@Override
	public boolean isSupportAudioNotification() {
		return false;
	}

	@Override
	public boolean isSupportRecordManually() {
		return true;
	}

	@Override
	public boolean isSupportRecordNow() {
		return true;
	}

	@Override
	public boolean isSupportMotionMask() {
		return true;
	}

	@Override
	public boolean isSupportPTZ() {
		// Pan-tilt control is on here, together with the advanced variant reported further down.
		return true;
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return true;
	}

	@Override
	public boolean isSupportCloud() {
		return false;
	}

	@Override
	public boolean isSupportInstantAlarm() {
		return false;
	}

	@Override
	public boolean isSupportMotionDetection() {
		return false;
	}

	@Override
	public boolean isSupportSmartPirMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportSchedule() {
		return false;
	}

	@Override
	public boolean isSupportProfileSetting() {
		return false;
	}

	@Override
	public boolean isSupportNotifyEnable() {
		return true;
	}

	@Override
	public boolean isSupportVideoQuality_HD() {
		return true;
	}

	@Override
	public SupportedSensorManager getSupportedSensorManager() {
		// Returns null rather than an empty manager, so callers must test for it;
		// isSupportSensorSetup also answers false.
		return null;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return true;
	}

	@Deprecated
	@Override
	public int getSupportObjectDetectSetupInSwMotionV09() {
		return 0;
	}

	@Override
	public boolean isSupportFishEyeLens() {
		return false;
	}

	@Override
	public String getMaxVideoMode() {
		return "1080p";
	}

	@Override
	public boolean isSupportLightBrightnessController() {
		return false;
	}

	@Override
	public boolean isSupportTimeStamp() {
		return true;
	}

	@Override
	public boolean isSupportRecordingTime() {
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
	public boolean isSupportAdjustVideoQuality() {
		return true;
	}

	@Override
	public int getSupportVideoQualityModes() {
		// Keep this equal to or below the quality table length, since getSupportVideoQualityByte
		// trusts this count as its upper bound.
		return 3;
	}

	@Override
	public int getSupportVideoFlipModes() {
		return getSupportVideoFlipModes;
	}

	@Override
	public int getSupportVideoEnvironmentModes() {
		return 3;
	}

	@Override
	public byte getSupportVideoQualityByte(int index) {
		// Position 2 gives 0x05. Out-of-range positions such as 3 or -5 return 0x02, the first
		// entry, so a bad position quietly selects the default quality.
		if (index >= 0 && index < getSupportVideoQualityModes()) {
			return bytesSupportVideoQualityValue[index];
		} else {
			return bytesSupportVideoQualityValue[0];
		}
	}

	@Override
	public int getSupportVideoQualitySelection(byte input) {
		// First match wins when scanning, so 0x04 gives 1. Bytes outside the table, such as 0x03,
		// reach the -1 return.
		for (int i = 0; i < bytesSupportVideoQualityValue.length; i++) {
			if (input == bytesSupportVideoQualityValue[i]) {
				return i;
			}
		}

		// Sentinel for an unknown quality byte; callers need to check for it before using the
		// result as a position.
		return -1;
	}

	@Override
	public String getVideoSubName() {
		return ".mp4";
	}

	@Override
	public boolean isSupportEmailNotify() {
		return true;
	}

	@Override
	public boolean isSupportObjectDetectModes() {
		return true;
	}

	@Override
	public int getSupportObjectDetectModes() {
		// Three here, read from the table so that the count and the lookup bounds stay in step.
		return bytesSupportObjectDetectModes.length;
	}

	@Override
	public byte getSupportObjectDetectModeByte(int index) {
		// Position 1 gives 0x01 and position 2 gives 0x03; position 3 or a negative position falls
		// back to 0x00.
		if (index >= 0 && index < this.getSupportObjectDetectModes()) {
			return bytesSupportObjectDetectModes[index];
		} else {
			return bytesSupportObjectDetectModes[0];
		}
	}

	@Override
	public int getSupportObjectDetectModeSelection(byte input) {
		// Unlike ModelTypeRTS3904, this table contains 0x01, so 0x01 yields 1; 0x02 is absent and
		// yields -1.
		for (int i = 0; i < bytesSupportObjectDetectModes.length; i++) {
			if (input == bytesSupportObjectDetectModes[i]) {
				return i;
			}
		}

		return -1;
	}

}
