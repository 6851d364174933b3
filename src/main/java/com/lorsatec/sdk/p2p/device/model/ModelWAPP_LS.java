/*
 * Reuses the ModelTypeGM8136 profile and changes only the answers overridden here. It turns on
 * light switch, PIR motion detection and schedules, turns off audio, pan-tilt, motion mask and
 * several other features, and caps video at 720p.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelWAPP_LS extends ModelTypeGM8136 {

	@Override
	public boolean isSupportSoftwareEnhancement() {
		return false;
	}

	@Override
	public boolean isSupportAudio() {
		return false;
	}

	@Override
	public boolean isSupportLightSwitch() {
		return true;
	}

	@Override
	public boolean isSupportPirMotionDetect() {
		return true;
	}

	@Override
	public boolean isSupportSchedule() {
		return true;
	}
	
	@Override
	public boolean isSupportMotionMask() {
		return false;
	}

	@Override
	public String getMaxVideoMode() {
		return "720p";
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return false;
	}

	@Override
	public boolean isSupportPTZ() {
		return false;
	}

	@Override
	public boolean isSupportScreenOrientation() {
		return false;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return false;
	}

}
