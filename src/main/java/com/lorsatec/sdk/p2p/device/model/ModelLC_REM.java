/*
 * Keeps every ModelLC_RCM answer except the light features: switch, always-on, auto, brightness
 * control and schedule are reported off, and the Wk light module is reported on instead.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelLC_REM extends ModelLC_RCM {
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
