/*
 * Narrows the ModelTypeRTS3904N answers for this model: audio, intercom, PTZ, motion mask,
 * brightness modes and several settings are turned off, while the light switch and PIR motion
 * detection are turned on.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelLC_RCM extends ModelTypeRTS3904N {
	@Override
	public boolean isSupportAudio() {
		return false;
	}

	@Override
	public boolean isSupportIntercom() {
		return false;
	}

	@Override
	public boolean isSupportLightSwitch() {
		return true;
	}

	/**
	 * PIR is reported on and software motion detection off, so motion detection is offered through
	 * PIR rather than software detection.
	 */
	@Override
	public boolean isSupportPirMotionDetect() {
		return true;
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
	public boolean isSupportSwMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportVideoBrightnessModes() {
		return false;
	}

	@Override
	public boolean isSupportMotionMask() {
		return false;
	}

	@Override
	public boolean isSupportSoftwareEnhancement() {
		return false;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return false;
	}

	@Override
	public boolean isSupportScreenOrientation() {
		return false;
	}
}
