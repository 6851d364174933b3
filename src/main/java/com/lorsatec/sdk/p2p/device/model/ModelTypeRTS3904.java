/*
 * Reports a fixed feature profile for one camera model through the ModelInterface queries. Each
 * boolean method says whether a feature is offered, and the int and String methods give counts,
 * names and limits. Nearly every answer is a constant, so callers can ask in any order and as
 * often as they like. Only the video-quality and object-detect queries read state, from the two
 * protected byte tables, and they translate between a list position and a device byte in both
 * directions. Position-to-byte lookups fall back to the first table entry on a bad position, while
 * byte-to-position lookups return -1 on an unknown byte.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeRTS3904 implements ModelInterface {
	/**
	 * Backs getSupportVideoFlipModes and shares its name; the value 4 is what that method returns.
	 */
	private static final int getSupportVideoFlipModes = 4;
	/**
	 * Quality bytes in list order: position i here is what getSupportVideoQualitySelection returns
	 * and what getSupportVideoQualityByte accepts. It needs at least getSupportVideoQualityModes()
	 * entries, three here, because that count bounds the index check.
	 */
	protected byte[] bytesSupportVideoQualityValue = { 0x02, 0x04, 0x05 };
	/**
	 * Object-detect mode bytes in list order; unlike the quality table, its length is itself the
	 * reported mode count, two here.
	 */
	protected byte[] bytesSupportObjectDetectModes = { 0x00, 0x03 };

	@Override
	public String getVideoSubName() {
		// Includes the leading dot.
		return ".mp4";
	}

	@Override
	public boolean isSupportRealMultiChannel() {
		return true;
	}

	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		return true;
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
	public boolean isSupportAudio() {
		return true;
	}

	@Override
	public boolean isSupportVideoQuality_HD() {
		return true;
	}

	@Override
	public boolean isSupportMotionMask() {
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
		return true;
	}

	@Override
	public boolean isSupportPTZ() {
		return false;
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
	public boolean isSupportNotificationLanguage() {
		return false;
	}

	@Override
	public boolean isSupportMotionDetection() {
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
	public boolean isSupportADPCM() {
		return false;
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

	@Override
	public boolean isSupportSoftwareEnhancement() {
		return false;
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
	public boolean isSupportSecurityDisable() {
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
	public int getSupportCameraCount() {
		// One camera; getCameraChannelList below lists no channels.
		return 1;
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
	public boolean isSupportBiDirectionalIntercom() {
		return false;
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
		// Five brightness modes, offered because isSupportVideoBrightnessModes returns true.
		return 5;
	}

	@Override
	public boolean isSupportDeviceInformation() {
		return true;
	}

	@Override
	public byte[] getCameraChannelList() {
		// A new empty array on each call, never null, so callers looping over channels simply do
		// nothing.
		return new byte[0];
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
	public boolean isSupportTimeZone() {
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
	public boolean isSupportNotifyEnable() {
		return true;
	}

	@Override
	public SupportedSensorManager getSupportedSensorManager() {
		// No sensor manager for this model, so callers must handle null here; isSupportSensorSetup
		// also returns false.
		return null;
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
		// This count bounds getSupportVideoQualityByte rather than the array length, so it must
		// not exceed the number of entries in bytesSupportVideoQualityValue.
		return 3;
	}

	@Override
	public boolean isSupportRecordingTime() {
		return false;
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
		// Valid positions map straight to the table, so 1 gives 0x04. Anything outside 0..2, such
		// as 3 or -1, yields the first entry 0x02 instead of throwing.
		if (index >= 0 && index < this.getSupportVideoQualityModes()) {
			return bytesSupportVideoQualityValue[index];
		} else {
			return bytesSupportVideoQualityValue[0];
		}
	}

	@Override
	public int getSupportVideoQualitySelection(byte input) {
		// Linear scan where the first match wins: 0x05 gives 2, while 0x03 matches nothing and
		// falls through.
		for (int i = 0; i < bytesSupportVideoQualityValue.length; i++) {
			if (input == bytesSupportVideoQualityValue[i]) {
				return i;
			}
		}

		// -1 marks a byte that is not in the table. Feeding it back to getSupportVideoQualityByte
		// gives 0x02, the first entry, not an error.
		return -1;
	}

	@Override
	public boolean isSupportEmailNotify() {
		return true;
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return false;
	}

	@Override
	public boolean isSupportObjectDetectModes() {
		return true;
	}

	@Override
	public int getSupportObjectDetectModes() {
		// Derived from the table, so replacing bytesSupportObjectDetectModes in a subclass changes
		// both this count and the bound used just below.
		return bytesSupportObjectDetectModes.length;
	}

	@Override
	public byte getSupportObjectDetectModeByte(int index) {
		// Position 1 gives 0x03; position 2 or any negative value falls back to 0x00.
		if (index >= 0 && index < this.getSupportObjectDetectModes()) {
			return bytesSupportObjectDetectModes[index];
		} else {
			return bytesSupportObjectDetectModes[0];
		}
	}

	@Override
	public int getSupportObjectDetectModeSelection(byte input) {
		// 0x03 gives 1; 0x01 is not in this table, so it returns -1.
		for (int i = 0; i < bytesSupportObjectDetectModes.length; i++) {
			if (input == bytesSupportObjectDetectModes[i]) {
				return i;
			}
		}

		return -1;
	}

}
