/*
 * Picks one capability table from a model string in the constructor and then answers capability
 * questions by handing them to that table. The constructor also works out a family number once, by
 * testing the class of the chosen table, and getModel returns it. Two answers are worked out here
 * rather than asked of the table: wide screen comes from whether a maximum video mode exists, and
 * multi-camera from the channel count. The table never changes after construction, so one instance
 * gives the same answers for its whole life.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

/**
 * The capability table of one device, chosen from its model string (the device-info reply, saved
 * in the database column reserv1). An unknown or empty model string gets the GM8136 table, so a
 * device always has one.
 */
public class ModelHelperSDK implements ModelInterface {
	/**
	 * Set once in the constructor; every switch branch assigns it, so it is never null.
	 */
	private final ModelInterface model;
	/**
	 * Computed from model right after the table is chosen, so the two always agree.
	 */
	private final int modelType;

	/**
	 * The table is chosen only here and there is no setter, so a device whose model string changes
	 * needs a new instance.
	 */
	public ModelHelperSDK(String modelName) {
		// Trimming and upper-casing make the match ignore case and outer spaces, so " lc-rcm "
		// picks the LC-RCM table. Null becomes the empty string because a switch on a null String
		// throws NullPointerException; the empty string falls to the default table.
		String name = modelName == null ? "" : modelName.trim().toUpperCase();
		// After that step the String switch compares exactly, dash included, so "LCRCM" falls to
		// the default table.
		switch (name) {
		case "LC-RCM": model = new ModelLC_RCM(); break;
		case "LC-RDM": model = new ModelLC_RDM(); break;
		case "LC-REM": model = new ModelLC_REM(); break;
		case "LC-RFM": model = new ModelLC_RFM(); break;
		case "RVDP-D2": model = new ModelRVDP_D2(); break;
		case "RVDP-D2R": model = new ModelRVDP_D2R(); break;
		case "RVDP-JS": model = new ModelRVDP_JS(); break;
		case "RVDP-RCSR": model = new ModelRVDP_RCSR(); break;
		case "SMH-T1R": model = new ModelSMH_T1R(); break;
		case "WAPP-LS": model = new ModelWAPP_LS(); break;
		case "GM8126": model = new ModelTypeGM8126(); break;
		case "GM8126RVDP": model = new ModelTypeGM8126RVDP(); break;
		case "GM8136RVDP": model = new ModelTypeGM8136RVDP(); break;
		case "MT7688": model = new ModelTypeMT7688(); break;
		case "RTS3904": model = new ModelTypeRTS3904(); break;
		case "RTS3904N": model = new ModelTypeRTS3904N(); break;
		// Matching is exact, so a name with an extra suffix, such as "RTS3904X", also lands here.
		default: model = new ModelTypeGM8136(); break;
		}
		// Must run after the switch, because typeOf tests the class of the table just chosen.
		modelType = typeOf(model);
	}

	/**
	 * The model family number saved as system_type_num: 1 GM8126, 2 GM8136, 3 the doorbells, 16 the
	 * camera hub, 17 RTS3904, 18 RTS3904N.
	 */
	private static int typeOf(ModelInterface m) {
		// The tests run in order and the first match wins, so a class that passed more than one
		// test would get the number of the earliest.
		if (m instanceof ModelTypeGM8126) return 1;
		// Both doorbell classes are tested before ModelTypeGM8136, so they get 3 even if they were
		// also instances of that class.
		if (m instanceof ModelTypeGM8126RVDP || m instanceof ModelTypeGM8136RVDP) return 3;
		if (m instanceof ModelTypeGM8136) return 2;
		if (m instanceof ModelTypeMT7688) return 16;
		if (m instanceof ModelTypeRTS3904) return 17;
		// Any table that passes none of the tests above gets 18.
		return 18;
	}

	/**
	 * Returns the number stored by the constructor; nothing is worked out per call.
	 */
	public int getModel() {
		return modelType;
	}

	/**
	 * 16:9 video for every model that names a maximum video mode, 4:3 otherwise.
	 */
	public boolean isSupportWideScreen() {
		// Any non-null string counts, even an empty one, since only null is tested.
		return model.getMaxVideoMode() != null;
	}

	/**
	 * More than one camera channel to choose from.
	 */
	public boolean isSupportMultiCamera() {
		// A list of 0 or 1 channel gives false, and two channels give true.
		return model.getCameraChannelList().length > 1;
	}

	/**
	 * This method and the ones that follow pass the call to the chosen table and return its answer
	 * unchanged, adding no check or default of their own.
	 */
	@Override
	public boolean isSupportIntercom() {
		return model.isSupportIntercom();
	}

	@Override
	public boolean isSupportAudio() {
		return model.isSupportAudio();
	}

	@Override
	public boolean isSupportADPCM() {
		return model.isSupportADPCM();
	}

	@Override
	public boolean isSupportBiDirectionalIntercom() {
		return model.isSupportBiDirectionalIntercom();
	}

	@Override
	public boolean isSupportVideoQuality() {
		return model.isSupportVideoQuality();
	}

	@Override
	public boolean isSupportVideoQuality_HD() {
		return model.isSupportVideoQuality_HD();
	}

	@Override
	public boolean isSupportCloud() {
		return model.isSupportCloud();
	}

	@Override
	public boolean isSupportEmailNotify() {
		return model.isSupportEmailNotify();
	}

	@Override
	public boolean isSupportEmailSetting() {
		return model.isSupportEmailSetting();
	}

	@Override
	public boolean isSupportEmailSnapshotAttachment() {
		return model.isSupportEmailSnapshotAttachment();
	}

	@Override
	public boolean isSupportExtensionDoorbell() {
		return model.isSupportExtensionDoorbell();
	}

	@Override
	public boolean isSupportMultiHD() {
		return model.isSupportMultiHD();
	}

	@Override
	public boolean isSupportRealMultiChannel() {
		return model.isSupportRealMultiChannel();
	}

	@Override
	public boolean isSupportVideoSetting() {
		return model.isSupportVideoSetting();
	}

	@Override
	public boolean isSupportAdjustVideoQuality() {
		return model.isSupportAdjustVideoQuality();
	}

	@Override
	public boolean isSupportTimeZone() {
		return model.isSupportTimeZone();
	}

	@Override
	public boolean isSupportIpdMotionDetect() {
		return model.isSupportIpdMotionDetect();
	}

	@Override
	public boolean isSupportSmartPirMotionDetect() {
		return model.isSupportSmartPirMotionDetect();
	}

	@Override
	public boolean isSupportPirMotionDetect() {
		return model.isSupportPirMotionDetect();
	}

	@Override
	public boolean isSupportSwMotionDetect() {
		return model.isSupportSwMotionDetect();
	}

	@Override
	public boolean isSupportMotionDetection() {
		return model.isSupportMotionDetection();
	}

	@Override
	public boolean isSupportMotionDetectionLevel() {
		return model.isSupportMotionDetectionLevel();
	}

	@Override
	public boolean isSupportNotifyEnable() {
		return model.isSupportNotifyEnable();
	}

	@Override
	public boolean isSupportLocalDoorbell() {
		return model.isSupportLocalDoorbell();
	}

	@Override
	public boolean isSupportModifyAdminPassword() {
		return model.isSupportModifyAdminPassword();
	}

	@Override
	public boolean isSupportModifyDeviceSecurityCode() {
		return model.isSupportModifyDeviceSecurityCode();
	}

	@Override
	public boolean isSupportDeviceBatteryInfo() {
		return model.isSupportDeviceBatteryInfo();
	}

	@Override
	public boolean isSupportDeviceInformation() {
		return model.isSupportDeviceInformation();
	}

	@Override
	public boolean isSupportDeviceName() {
		return model.isSupportDeviceName();
	}

	@Override
	public boolean isSupportSDCardSetting() {
		return model.isSupportSDCardSetting();
	}

	@Override
	public boolean isSupportMelody() {
		return model.isSupportMelody();
	}

	@Override
	public boolean isSupportDoorbellSpeakerVolume() {
		return model.isSupportDoorbellSpeakerVolume();
	}

	@Override
	public boolean isSupportNextMelodyVolume() {
		return model.isSupportNextMelodyVolume();
	}

	@Override
	public boolean isSupportNextMelodyTrack() {
		return model.isSupportNextMelodyTrack();
	}

	@Override
	public boolean isSupportOutdoorBellEnable() {
		return model.isSupportOutdoorBellEnable();
	}

	@Override
	public boolean isSupportAudioNotification() {
		return model.isSupportAudioNotification();
	}

	@Override
	public boolean isSupportFirmwareUpgrade() {
		return model.isSupportFirmwareUpgrade();
	}

	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		return model.isSupportFirmwareAutoUpgraid();
	}

	@Override
	public boolean isSupportRecordingTime() {
		return model.isSupportRecordingTime();
	}

	@Override
	public boolean isSupportEnvironmentMode() {
		return model.isSupportEnvironmentMode();
	}

	@Override
	public boolean isSupportLightOnAlways() {
		return model.isSupportLightOnAlways();
	}

	@Override
	public boolean isSupportSchedule() {
		return model.isSupportSchedule();
	}

	@Override
	public boolean isSupportLightOnAuto() {
		return model.isSupportLightOnAuto();
	}

	@Override
	public boolean isSupportLightSwitch() {
		return model.isSupportLightSwitch();
	}

	@Override
	public boolean isSupportWkLightModule() {
		return model.isSupportWkLightModule();
	}

	@Override
	public boolean isSupportLightBrightnessController() {
		return model.isSupportLightBrightnessController();
	}

	@Override
	public boolean isSupportCaptureLiveVideo() {
		return model.isSupportCaptureLiveVideo();
	}

	@Override
	public boolean isSupportRecordNow() {
		return model.isSupportRecordNow();
	}

	@Override
	public boolean isSupportRecordManually() {
		return model.isSupportRecordManually();
	}

	@Override
	public boolean isSupportDownloadVideoFile() {
		return model.isSupportDownloadVideoFile();
	}

	@Override
	public boolean isSupportPTZ() {
		return model.isSupportPTZ();
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return model.isSupportPTZ_Advanced();
	}

	@Override
	public boolean isSupportInstantAlarm() {
		return model.isSupportInstantAlarm();
	}

	@Override
	public boolean isSupportSirenAlarm() {
		return model.isSupportSirenAlarm();
	}

	@Override
	public boolean isSupportDoorLock1() {
		return model.isSupportDoorLock1();
	}

	@Override
	public boolean isSupportMotionMask() {
		return model.isSupportMotionMask();
	}

	@Override
	public boolean isSupportObjectDetectModes() {
		return model.isSupportObjectDetectModes();
	}

	/**
	 * Returns the table's count of object-detect modes; this class checks no link between this
	 * count and the byte lookup below.
	 */
	@Override
	public int getSupportObjectDetectModes() {
		return model.getSupportObjectDetectModes();
	}

	/**
	 * The index is passed through as given, with no range check in this class.
	 */
	@Override
	public byte getSupportObjectDetectModeByte(int index) {
		return model.getSupportObjectDetectModeByte(index);
	}

	/**
	 * The byte goes to the table as given, so the result for an unknown byte is whatever the table
	 * returns.
	 */
	@Override
	public int getSupportObjectDetectModeSelection(byte value) {
		return model.getSupportObjectDetectModeSelection(value);
	}

	@Override
	public int getSupportObjectDetectSetupInSwMotionV09() {
		return model.getSupportObjectDetectSetupInSwMotionV09();
	}

	/**
	 * Returns the array the table gives, with no copy made here. isSupportMultiCamera counts the
	 * entries of this same table call.
	 */
	@Override
	public byte[] getCameraChannelList() {
		return model.getCameraChannelList();
	}

	/**
	 * Taken from the table, not from the length of getCameraChannelList, so the two are not tied
	 * together in this class.
	 */
	@Override
	public int getSupportCameraCount() {
		return model.getSupportCameraCount();
	}

	@Override
	public boolean isSupportSoftwareEnhancement() {
		return model.isSupportSoftwareEnhancement();
	}

	@Override
	public boolean isSupportSensitivitySetting() {
		return model.isSupportSensitivitySetting();
	}

	@Override
	public boolean isSupportScreenOrientation() {
		return model.isSupportScreenOrientation();
	}

	@Override
	public boolean isSupportNotificationLanguage() {
		return model.isSupportNotificationLanguage();
	}

	@Override
	public boolean isSupportRf433DoorChime() {
		return model.isSupportRf433DoorChime();
	}

	@Override
	public boolean isSupportFishEyeLens() {
		return model.isSupportFishEyeLens();
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return model.isSupportSecurityDisable();
	}

	@Override
	public boolean isSupportSensorSetup() {
		return model.isSupportSensorSetup();
	}

	/**
	 * Hands back whatever sensor manager the table holds; this class creates none.
	 */
	@Override
	public SupportedSensorManager getSupportedSensorManager() {
		return model.getSupportedSensorManager();
	}

	@Override
	public boolean isSupportAdvancedSetting() {
		return model.isSupportAdvancedSetting();
	}

	@Override
	public boolean isSupportDoorLock2() {
		return model.isSupportDoorLock2();
	}

	@Override
	public boolean isSupportLockMode() {
		return model.isSupportLockMode();
	}

	@Override
	public boolean isSupportProfileSetting() {
		return model.isSupportProfileSetting();
	}

	@Override
	public boolean isSupportWifiSetting() {
		return model.isSupportWifiSetting();
	}

	@Override
	public boolean isSupportWifiController() {
		return model.isSupportWifiController();
	}

	@Override
	public boolean isSupportTimeStamp() {
		return model.isSupportTimeStamp();
	}

	@Override
	public boolean isSupportRecordWithoutAudio() {
		return model.isSupportRecordWithoutAudio();
	}

	@Override
	public String getVideoSubName() {
		return model.getVideoSubName();
	}

	/**
	 * isRVDP and isCameraHub come from the table; they are not derived from the family number that
	 * getModel returns.
	 */
	@Override
	public boolean isRVDP() {
		return model.isRVDP();
	}

	@Override
	public boolean isCameraHub() {
		return model.isCameraHub();
	}

	/**
	 * The index is passed through unchanged, as with the object-detect byte lookup.
	 */
	@Override
	public byte getSupportVideoQualityByte(int index) {
		return model.getSupportVideoQualityByte(index);
	}

	@Override
	public int getSupportVideoQualityModes() {
		return model.getSupportVideoQualityModes();
	}

	@Override
	public int getSupportVideoQualitySelection(byte value) {
		return model.getSupportVideoQualitySelection(value);
	}

	@Override
	public int getSupportVideoFlipModes() {
		return model.getSupportVideoFlipModes();
	}

	@Override
	public int getSupportVideoEnvironmentModes() {
		return model.getSupportVideoEnvironmentModes();
	}

	@Override
	public int getSupportVideoBrightnessModes() {
		return model.getSupportVideoBrightnessModes();
	}

	@Override
	public boolean isSupportVideoBrightnessModes() {
		return model.isSupportVideoBrightnessModes();
	}

	@Override
	public String getMaxVideoMode() {
		// The same value that isSupportWideScreen tests for null.
		return model.getMaxVideoMode();
	}
}
