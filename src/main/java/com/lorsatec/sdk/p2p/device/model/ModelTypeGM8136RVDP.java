/*
 * Makes a GM8136 model report itself as a doorbell by overriding its parent's feature answers with
 * constants, so each query gives the same answer every time. Features not overridden here keep the
 * parent's answer, and subclasses such as ModelRVDP_RCSR inherit all of these.
 */
package com.lorsatec.sdk.p2p.device.model;

/**
 * The GM8136 table turned into a doorbell (RVDP): the doorbell, melody and door-lock features of
 * ModelTypeGM8126RVDP are on, PTZ is off.
 */
public class ModelTypeGM8136RVDP extends ModelTypeGM8136 {
	@Override
	public boolean isRVDP() {
		return true;
	}

	@Override
	public boolean isSupportIntercom() {
		return true;
	}

	/**
	 * Both PTZ queries return false, whatever the parent answers.
	 */
	@Override
	public boolean isSupportPTZ() {
		return false;
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return false;
	}

	@Override
	public boolean isSupportExtensionDoorbell() {
		return true;
	}

	@Override
	public boolean isSupportDoorbellSpeakerVolume() {
		return true;
	}

	@Override
	public boolean isSupportMelody() {
		return true;
	}

	@Override
	public boolean isSupportNextMelodyVolume() {
		return true;
	}

	@Override
	public boolean isSupportNextMelodyTrack() {
		return true;
	}

	@Override
	public boolean isSupportAudioNotification() {
		return true;
	}

	@Override
	public boolean isSupportOutdoorBellEnable() {
		return true;
	}

	@Override
	public boolean isSupportDoorLock1() {
		return true;
	}

	@Override
	public boolean isSupportDoorLock2() {
		return true;
	}
}
