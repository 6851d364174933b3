/*
 * Applies the same six light overrides as ModelLC_REM on top of ModelLC_RDM: switch, always-on,
 * auto, brightness and schedule off, Wk light module on.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelLC_RFM extends ModelLC_RDM {
	@Override
	public boolean isSupportLightBrightnessController() {
		return false;
	}

	@Override
	public boolean isSupportLightOnAlways() {
		return false;
	}

	@Override
	public boolean isSupportLightOnAuto() {
		return false;
	}

	@Override
	public boolean isSupportLightSwitch() {
		return false;
	}

	@Override
	public boolean isSupportSchedule() {
		return false;
	}

	@Override
	public boolean isSupportWkLightModule() {
		return true;
	}
}
